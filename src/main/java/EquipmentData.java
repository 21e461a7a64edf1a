/**
 * One item: equipment, consumable, skill book or key item. The records stay in one flat byte
 * array (data, recordSize bytes each, loaded from /bin/equipment.bin by GameScreen2) and init
 * copies record id into the fields. The same object is an entry of the bag lists, the shop lists
 * and the battle loot, where count says how many of it there are.
 */
public class EquipmentData {
    public static short recordSize;
    public static byte[] data;

    /** Record index: also the text index into sprites[5] (name) and sprites[6] (description). */
    public short id;
    /**
     * 0..9 equipment kinds (the slot types of a hero), 10 restores one unit, 11 the whole party,
     * 12 needs a confirmation, 13 revives, 14 casts a skill, 16 skill book, 19 used without a
     * target.
     */
    public short type;
    public int price;
    /** Crafting fee. */
    public int cost;
    public boolean sellable;
    /** 0 aims at the user's opponents, any other value at the user's own side. */
    public byte targetSide;
    /** 1 hits every eligible unit of the target side, otherwise one chosen unit. */
    public byte targetMode;
    public int requiredLevel;
    /**
     * Amounts for the eight stats. Equipment adds them to the wearer; consumables restore hp/mp
     * by them (types 10, 11 and 13 read them as a percent of the maximum).
     */
    public int hpAmount;
    public int mpAmount;
    public int attackAmount;
    public int defenseAmount;
    public int magicAmount;
    public int resistAmount;
    public int speedAmount;
    public int luckAmount;
    /** Status applied after use, as for skills; type 6 means none. */
    public byte statusType;
    public byte statusChance;
    public byte statusTurns;
    public short statusValue;
    /** Row of GameData.learnTable for a skill book, or -1. */
    public short learnIndex;
    /** Crafting matrix row and column, or -1 when the item takes no part in crafting. */
    public short rowIndex;
    public short columnIndex;
    /** How many of this item a list entry stands for. */
    public int count = 1;

    public EquipmentData() {
        id = -1;
        learnIndex = rowIndex = columnIndex = -1;
    }

    /**
     * Fills the fields from record id. An id outside the table leaves the item empty (id -1), so
     * a bad drop or shop entry shows nothing instead of reading another record.
     */
    public void init(short id) {
        if (data == null || recordSize <= 0 || id < 0 || (id + 1) * recordSize > data.length) {
            this.id = -1;
            return;
        }
        this.id = id;
        int o = id * recordSize;
        type = readShort(o);
        price = readShort(o + 2);
        cost = readShort(o + 4);
        sellable = data[o + 6] == 1;
        targetSide = data[o + 7];
        targetMode = data[o + 8];
        requiredLevel = data[o + 9];
        hpAmount = readShort(o + 10);
        mpAmount = readShort(o + 12);
        attackAmount = readShort(o + 14);
        defenseAmount = readShort(o + 16);
        magicAmount = readShort(o + 18);
        resistAmount = readShort(o + 20);
        speedAmount = readShort(o + 22);
        luckAmount = readShort(o + 24);
        statusType = data[o + 26];
        statusChance = data[o + 27];
        statusTurns = data[o + 28];
        statusValue = readShort(o + 29);
        learnIndex = readShort(o + 31);
        rowIndex = readShort(o + 33);
        columnIndex = readShort(o + 35);
        count = 1;
    }

    // Big-endian, as DataOutputStream writes the table.
    private static short readShort(int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }
}
