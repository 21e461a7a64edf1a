/**
 * A hero: the party member walking on the map and the unit fighting on the right side of a
 * battle. The statics hold what belongs to the whole party or to the view (camera position,
 * riding, gold). Base stats live in stats[]; recalculate adds the equipment and writes the
 * effective values (maxHp, maxMp, attack ... luck) that Battle and BattleFormulas read.
 */
public class Camera extends MapObject {
    /** Top-left of the map view in pixels, moved by scrollCamera as the active hero walks. */
    public static short cameraX;
    public static short cameraY;
    /** The party rides: the active hero walks at speed 8 on frame sets +6 and never collides. */
    public static boolean mounted;
    public static int gold;
    public static short points;
    public static int sharedPoints;
    /** While set, a route-following leader on a board ends its turn without a target. */
    public static boolean autoBattle;
    /** While set, the board the hero talks to plays its animation 0 first. */
    public static boolean musicOn;
    /** Uses left for type-12 items. */
    public static int charges;
    /** View effects, cleared when a game starts. */
    public static boolean fading;
    public static boolean locked;
    public static int shakeTicks;

    /** Walking speed in pixels per tick on foot and when riding; both divide 16. */
    static final byte WALK_SPEED = 4;
    static final byte RIDE_SPEED = 8;
    /** Length of the follow trail: one tile's worth of steps at the slowest speed (16 / 4 * 2). */
    static final int TRAIL_LENGTH = 8;

    public byte rank;
    /**
     * Base stats before equipment: {maxHp, maxMp, attack, defense, magic, resist, agility, luck}.
     * Level-ups and script events change these; recalculate derives the effective values.
     */
    public int[] stats = new int[8];
    public int experience;
    public short jobId;
    /** Equipped item id per slot (-1 empty), the item records, and the item type each slot takes. */
    public short[] itemIds = { -1, -1, -1, -1, -1, -1 };
    public short[] baseItemIds = { -1, -1, -1, -1, -1, -1 };
    public EquipmentData[] equipment = new EquipmentData[6];
    public byte[] slotTypes = { 0, 1, 2, 3, 4, 5 };
    /** In the party (its sprite stays loaded, it can be the target of party items). */
    public boolean active;
    /**
     * Drawn on the map. This is kept apart from isVisible, which the battle clears for a hidden
     * unit: a follower hidden while the party rides must still be seen when it fights.
     */
    public boolean visible;
    /** May be put into a battle party. */
    public boolean playable = true;
    /** Board (NPC) the hero is heading for, or -1. */
    public short target = -1;
    /** 0 steered by keys, 1 following a route set by setTarget; status 2 means it arrived. */
    public byte controlType;
    public byte status;
    public byte moveCount;
    /** Map status timers set by script event 7, and the movement lock of status 5. */
    public int slowTimer;
    public int silenceTimer;
    public int blindTimer;
    public boolean canMove = true;
    /**
     * Positions this hero left, {direction, x, y} (-1 unused). trail[trailIndex] is the point one
     * tile behind it, where the next party member stands.
     */
    public short[][] trail = new short[TRAIL_LENGTH][3];
    public int trailIndex;
    private int trailHead;
    /** Route destination tile for controlType 1, or -1. */
    private short routeX = -1;
    private short routeY = -1;

    /**
     * Hero id: the index into GameScreen.heroes and into the hero texts (sprites[0]). The level-1
     * values and growth come from GameData.levelUpTable rows 2*id and 2*id+1, the sprite from
     * GameData.generalValues[id] and the skill table from GameData.insertTable[id] ({basic attack
     * skill, then skillId, learnLevel pairs}).
     */
    public Camera(int id) {
        side = 0;
        mapId = (short) id;
        // Each hero has a job of its own, numbered as the heroes; skill books list their entries by it.
        jobId = (short) id;
        level = 1;
        if (GameData.generalValues != null && id < GameData.generalValues.length) {
            spriteId = (short) GameData.generalValues[id];
        }
        if (GameData.levelUpTable != null && id * 2 < GameData.levelUpTable.length) {
            for (int i = 0; i < stats.length; i++) {
                stats[i] = GameData.levelUpTable[id * 2][i];
            }
        }
        viewDistance = -1;
        waypoints = new short[0][2];
        if (GameData.insertTable != null && id < GameData.insertTable.length) {
            short[] row = GameData.insertTable[id];
            viewDistance = row.length > 0 ? row[0] : -1;
            int n = 0;
            for (int i = 1; i + 1 < row.length; i += 2) {
                if (row[i] >= 0) {
                    n++;
                }
            }
            waypoints = new short[n][2];
            n = 0;
            for (int i = 1; i + 1 < row.length; i += 2) {
                if (row[i] >= 0) {
                    waypoints[n][0] = row[i];
                    waypoints[n][1] = row[i + 1];
                    n++;
                }
            }
        }
        recalculate();
        hp = maxHp;
        mp = maxMp;
        setSpeed(WALK_SPEED, true);
        resetFollow();
    }

    /**
     * Effective values from base stats plus every equipped item. hp and mp are kept within the new
     * maxima, so taking off an hp item can lower hp but never raises it.
     */
    public void recalculate() {
        int[] sum = new int[8];
        for (int i = 0; i < 8; i++) {
            sum[i] = stats[i];
        }
        for (int i = 0; i < equipment.length; i++) {
            EquipmentData e = equipment[i];
            if (e != null && e.id >= 0) {
                sum[0] += e.hpAmount;
                sum[1] += e.mpAmount;
                sum[2] += e.attackAmount;
                sum[3] += e.defenseAmount;
                sum[4] += e.magicAmount;
                sum[5] += e.resistAmount;
                sum[6] += e.speedAmount;
                sum[7] += e.luckAmount;
            }
        }
        maxHp = Math.max(1, sum[0]);
        maxMp = Math.max(0, sum[1]);
        attack = sum[2];
        defense = sum[3];
        magic = sum[4];
        resist = sum[5];
        agility = sum[6];
        luck = sum[7];
        hp = Math.min(hp, maxHp);
        mp = Math.min(mp, maxMp);
    }

    /** Battle's name for levelUp. */
    public void resetFlagsForHero() {
        levelUp();
    }

    /** GameScreen2's name for setState: after a pause the hero stands (setAction((byte) 0, true)). */
    public void setAction(byte state, boolean store) {
        setState(state, store);
    }

    /**
     * One level gained: the growth row is added to the base stats, and hp and mp rise by what
     * their maxima gained. Callers check the level cap first.
     */
    public void levelUp() {
        level++;
        if (GameData.levelUpTable != null && mapId * 2 + 1 < GameData.levelUpTable.length) {
            for (int i = 0; i < stats.length; i++) {
                stats[i] += GameData.levelUpTable[mapId * 2 + 1][i];
            }
        }
        int oldMaxHp = maxHp;
        int oldMaxMp = maxMp;
        recalculate();
        hp = Math.min(maxHp, hp + maxHp - oldMaxHp);
        mp = Math.min(maxMp, mp + maxMp - oldMaxMp);
    }

    /**
     * The level shop's purchase (its one caller, state 23 with message "level up"): one level
     * gained, then full hp and mp and every status slot cleared.
     */
    public void restore() {
        levelUp();
        hp = maxHp;
        mp = maxMp;
        resetSlots();
        slowTimer = silenceTimer = blindTimer = 0;
        canMove = true;
    }

    /**
     * Puts a copy of the item into the first slot that takes its type. The bag holds the spare
     * copies: one copy of the new item leaves it and the item taken off goes back, while the
     * slot's base item (id -1 being none) is never in the bag, so putting it back only takes off.
     */
    public void equip(EquipmentData item) {
        for (int i = 0; i < slotTypes.length; i++) {
            if (slotTypes[i] == item.type) {
                if (item.id >= 0 && item.id != baseItemIds[i]) {
                    GameScreen.removeItem(item.id);
                }
                if (itemIds[i] >= 0 && itemIds[i] != baseItemIds[i]) {
                    GameScreen.grantItems(itemIds[i]);
                }
                equipment[i] = new EquipmentData();
                equipment[i].init(item.id);
                itemIds[i] = item.id;
                recalculate();
                return;
            }
        }
    }

    /**
     * Clears what one battle left on the hero: the chosen command, the defend pose, the walk
     * position and the animation, so the next battle starts from rest.
     */
    public void resetTargets() {
        walkSpeed = 0;
        isAnimating = false;
        frozen = false;
        canCollide = true;
        targetX = homeX;
        targetY = homeY;
        setFrame((byte) 0);
    }

    /**
     * Places the hero on a tile facing dir, standing, with the given animation set and variant
     * (-1, -1 picks it from state and direction), back at walking speed, with an empty trail.
     */
    public void placeAt(short tileX, short tileY, short set, short variant, byte dir) {
        setTile(tileX, tileY);
        setSpeed((mounted && mapId == GameScreen.activeHero) ? RIDE_SPEED : WALK_SPEED, true);
        setDirection(dir);
        setState((byte) 0, false);
        setAnimation((byte) set, (byte) variant);
        resetFollow();
    }

    /** Forgets the trail, so a follower snaps to this hero instead of walking an old path. */
    public void resetFollow() {
        for (int i = 0; i < trail.length; i++) {
            trail[i][0] = direction;
            trail[i][1] = -1;
            trail[i][2] = -1;
        }
        trailHead = 0;
        trailIndex = 0;
    }

    /**
     * Notes the spot being left. The follow point is the entry 16 / speed steps back, which is
     * exactly one tile behind at any speed that divides 16.
     */
    void recordStep() {
        trail[trailHead][0] = direction;
        trail[trailHead][1] = posX;
        trail[trailHead][2] = posY;
        trailHead = (trailHead + 1) % trail.length;
        int back = Math.min(trail.length, 16 / Math.max(1, speed));
        trailIndex = (trailHead - back + trail.length) % trail.length;
    }

    /**
     * One map tick of the active hero: turns to a held direction (keyState is the held key code,
     * -1 up, -2 down, -3 left, -4 right, 0 none), counts down the map status timers and, while
     * walking and not blocked, steps and fires the trigger rectangles it enters.
     */
    public void applyInput(int keyState) {
        if (slowTimer > 0) {
            slowTimer--;
        }
        if (silenceTimer > 0) {
            silenceTimer--;
        }
        if (blindTimer > 0) {
            blindTimer--;
        }
        if (state == 1 && keyState <= -1 && keyState >= -4) {
            byte dir = keyState == -1 ? (byte) 0 : keyState == -4 ? (byte) 1 : keyState == -2 ? (byte) 2 : (byte) 3;
            if (dir != direction) {
                setDirection(dir);
                setAnimation((byte) -1, (byte) -1);
            }
        }
        if (state != 1 || !canMove) {
            return;
        }
        // A slowed hero steps every other tick.
        if (slowTimer > 0 && slowTimer % 2 == 0) {
            return;
        }
        // MapObject.canMove is true when the next step runs into a blocked tile.
        if (!canMove()) {
            recordStep();
            updateWithTriggers();
            if (moveCount < 127) {
                moveCount++;
            }
        }
    }

    /**
     * Follower step. order lists the hero ids already handled this tick (-1 free); this hero
     * takes the next free entry and stands on the trail point of the hero before it. The leader
     * (first entry) only records itself. Returns order for the next member.
     */
    public short[] selectTargets(short[] order) {
        int k = 0;
        while (k < order.length && order[k] != -1) {
            k++;
        }
        if (k >= order.length) {
            return order;
        }
        order[k] = mapId;
        if (k == 0 || !active) {
            return order;
        }
        Camera ahead = GameScreen.heroes[order[k - 1]];
        short[] spot = ahead.trail[ahead.trailIndex];
        if (spot[1] == -1) {
            return order;
        }
        if (spot[1] != posX || spot[2] != posY) {
            recordStep();
            posX = spot[1];
            posY = spot[2];
            tileX = (short) (posX / 16);
            tileY = (short) (posY / 16);
            if (direction != spot[0] || state != 1) {
                setDirection((byte) spot[0]);
                setState((byte) 1, true);
            }
        } else if (state != 0) {
            setState((byte) 0, true);
        }
        return order;
    }

    /** Draws the hero's map sprite at its place in the view, while it is shown. */
    public void draw() {
        if (!visible) {
            return;
        }
        // The sprite's anchor is the tile's bottom centre; variant 1 is the mirrored side view.
        int next = SoundPlayer.sounds.drawAnim(posX - cameraX + 8, posY - cameraY + 16, spriteId,
                frameSet, frameTicks, frameVariant == 1);
        // As Block.drawBack: a script hold (event 0 or 2) runs down once per finished cycle, and
        // repeatMode holds the last frame; then the emote balloon of event 21 runs over the hero.
        if (next == 0) {
            if (scriptTimer > 0) {
                scriptTimer--;
            }
            if (repeatMode != 0) {
                next = frameTicks;
            }
        }
        frameTicks = next;
        checkCollision(routeId);
    }

    /**
     * Key 9 on the map: gets on or off the mount. Riding doubles the speed and hides the other
     * members behind the leader; getting off shows them again on the leader's spot.
     */
    public void interact() {
        mounted = !mounted;
        setSpeed(mounted ? RIDE_SPEED : WALK_SPEED, true);
        setDirection(direction);
        setState((byte) 0, true);
        for (int i = 0; i < GameScreen.partySize; i++) {
            Camera member = GameScreen.heroes[GameScreen.partyOrder[i]];
            if (member != this) {
                member.visible = !mounted;
                member.setTile(tileX, tileY);
                member.posX = posX;
                member.posY = posY;
                member.setDirection(direction);
                member.setState((byte) 0, true);
            }
            member.resetFollow();
        }
    }

    /**
     * Sets the route destination tile and switches to route following; (-1, -1) clears it, so
     * the hero goes back to key control when its turn is finished.
     */
    public void setTarget(byte tileX, byte tileY) {
        routeX = tileX;
        routeY = tileY;
        if (tileX >= 0 && tileY >= 0) {
            findPath(tileX, tileY);
            copyPath();
            controlType = 1;
            status = 1;
        } else {
            path = null;
        }
    }

    /** True while a route is set and its last node is not reached yet. */
    public boolean hasPendingAction() {
        return path != null && pathIndex < path.length && routeX >= 0;
    }

    /** Walks one step along the route; at its end the hero stands with status 2 (arrived). */
    public void runPendingAction() {
        if (state != 1 || direction != path[pathIndex][2]) {
            setDirection((byte) path[pathIndex][2]);
            setState((byte) 1, true);
        }
        recordStep();
        updateAlongPath();
        if (pathIndex >= path.length) {
            setState((byte) 0, true);
            status = 2;
        }
    }

    /** Ends route following: back to key control, standing. */
    public void finishTurn() {
        controlType = 0;
        status = 0;
        path = null;
        routeX = routeY = -1;
        setState((byte) 0, true);
    }
}
