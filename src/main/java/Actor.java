/**
 * An enemy in battle. Its values come from one record of the flat monster table (data, stride
 * bytes per record, loaded from /bin/monster.bin by GameScreen2): a 36-byte header, then the skill
 * rows {skillId, weightPercent}, then three drop rows {itemId, percent}. BattleScreen places the
 * actor and sets mapId (the monster kind); LoadingScreen then calls preload(mapId).
 */
public class Actor extends MapObject {
    public static short stride;
    /** GameScreen2's name for stride; loadMonsters sets both to the value it reads. */
    public static short recordSize;
    public static byte[] data;

    /** Items dropped in this battle, rolled at victory and granted on the reward screen. */
    public static EquipmentData[] lootList;
    /** Gold and per-hero experience of the won battle, granted on the reward screens. */
    public static int goldReward;
    public static int expReward;

    /** Rows of {itemId, percent chance}; an item id of -1 never drops. */
    public short[][] drops;
    /** Experience and gold this enemy is worth. */
    public int expValue;
    public int goldValue;

    public Actor() {
        // Code 2 marks the enemy side throughout Battle.
        side = 2;
        drops = new short[0][2];
        waypoints = new short[0][2];
        viewDistance = -1;
    }

    /**
     * Reads monster record kind into the unit: sprite, level, stats (hp and mp start full), the
     * basic attack (viewDistance), the skill table (waypoints) and the drops. A kind outside the
     * table leaves the defaults.
     */
    public void preload(int kind) {
        if (data == null || stride < 48 || kind < 0 || (kind + 1) * stride > data.length) {
            return;
        }
        mapId = (short) kind;
        int o = kind * stride;
        spriteId = readShort(o);
        level = (byte) readShort(o + 2);
        maxHp = readShort(o + 4);
        maxMp = readShort(o + 6);
        attack = readShort(o + 8);
        defense = readShort(o + 10);
        magic = readShort(o + 12);
        resist = readShort(o + 14);
        agility = readShort(o + 16);
        luck = readShort(o + 18);
        expValue = readShort(o + 20);
        goldValue = readShort(o + 22);
        viewDistance = readShort(o + 24);
        // isMoving is read by Battle as immunity to status types 4 and 5.
        isMoving = data[o + 26] == 1;
        hp = maxHp;
        mp = maxMp;
        // The skill rows fill the record between the header and the three drop rows.
        int skillCount = (stride - 36 - 12) / 4;
        int n = 0;
        for (int i = 0; i < skillCount; i++) {
            if (readShort(o + 36 + i * 4) >= 0) {
                n++;
            }
        }
        waypoints = new short[n][2];
        n = 0;
        for (int i = 0; i < skillCount; i++) {
            if (readShort(o + 36 + i * 4) >= 0) {
                waypoints[n][0] = readShort(o + 36 + i * 4);
                waypoints[n][1] = readShort(o + 36 + i * 4 + 2);
                n++;
            }
        }
        drops = new short[3][2];
        for (int i = 0; i < 3; i++) {
            drops[i][0] = readShort(o + 36 + skillCount * 4 + i * 4);
            drops[i][1] = readShort(o + 36 + skillCount * 4 + i * 4 + 2);
        }
    }

    // Big-endian, as DataOutputStream writes the table.
    private static short readShort(int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }
}
