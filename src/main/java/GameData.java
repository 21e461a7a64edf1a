import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The game's static tables and settings. GameScreen2's loaders fill the /bin tables (general,
 * nF, gA, shop, LvlUp, insert, skBook, suit, skillGroup, skill, advance); the rest is fixed here.
 */
public class GameData {
    // ---- tables loaded by GameScreen2 ----
    /** general.bin: one value per hero, its animation id. */
    public static int[] generalValues = new int[0];
    /** nF.bin as read, one row per map: [0] battle background, [1] weather, [2] music track,
     * [3] world-map rectangle, [4] 1 = tile ring buffer, [5] spare. */
    public static byte[][] nfDefaults = new byte[0][6];
    /**
     * The per-map table the game changes: nfDefaults plus [6] the screen effect (kind + 7 with a
     * shake) and [7] its parameter, both 0 at the start.
     */
    public static byte[][] nfValues = new byte[0][8];
    /**
     * gA.bin, 24 settings: [7] map record count, [9] skill entries per monster record, [10] steps
     * per skill group, [11] item skill, [12] skill of type-14 items, [13] revival skill, [14] skill
     * of startSkill, [17] [18] the special place (map pair), [19] [20] its tile, [21] the sentinel
     * board record, [22] the level cap.
     */
    public static short[] gameArgs = new short[24];
    /** Battle's and BattleFormulas' name for gameArgs; loadGaData sets both to the table it reads. */
    public static short[] levelThreshold = gameArgs;
    /** shop.bin: the item ids of each shop. */
    public static short[][] shopItems = new short[0][];
    /** LvlUp.bin: row 2h hero h at level 1, row 2h+1 its gain per level. */
    public static short[][] levelUpTable = new short[0][8];
    /** insert.bin: each hero's skill row. */
    public static short[][] insertTable = new short[0][];
    /** skBook.bin: per skill book, the entries {job, skill slot, required skill, taught skill}. */
    public static short[][][] skillBookEntries = new short[0][][];
    /** skBook.bin: per skill book, the message shown when no entry fits the hero's job. */
    public static byte[][] skillBookTypes = new byte[0][1];
    /** suit.bin: the crafting table, [row of input A][column of input B] = result item, -1 none. */
    public static short[][] suitTable = new short[0][3];
    /** skillGroup.bin: the skills a unit uses, in steps. */
    public static SkillGroup[] skillGroups = new SkillGroup[0];
    /** Battle's name for skillGroups; loadSkillGroups sets both to the table it reads. */
    public static SkillGroup[] skills = skillGroups;
    /** skill.bin: the move steps the skill groups name. */
    public static Skill[] moves = new Skill[0];
    /** advance.bin: the level shop, [level][0] the price of that level; the length - 1 is the top level. */
    public static short[][] advanceTable = new short[0][9];
    /** The missions that start active (autoStart 1), by index, queued by loadMissions. */
    public static Vector startMissions = new Vector();

    // ---- fixed data ----
    /**
     * Message ids, indexes into the tip table (sprites[7]). The table is the identity: the callers
     * name a message by its number, and tip row n holds message n.
     */
    public static short[] texts = new short[64];
    /** Battle's name for texts (the same array, never replaced). */
    public static final short[] soundIds = texts;
    /** Done and bought flags by number: [1] the full game is bought (the pay gate). */
    public static boolean[] flags = new boolean[32];
    /** [0] equipment may be changed, [1] the world map is open. */
    public static boolean[] unlocked = new boolean[4];
    /** Story switches set by scripts (event 28). */
    public static boolean[] switches = new boolean[64];
    /** Blocks script event 2 while set. */
    public static boolean questFlag;
    /** Steps of the directions 0 up, 1 right, 2 down, 3 left. */
    public static byte[] dirDx = { 0, 1, 0, -1 };
    public static byte[] dirDy = { -1, 0, 1, 0 };
    /** The new game's start: map pair (x, y), the party's tile (x, y) and direction. */
    public static short[] spawnData = { 0, 0, 10, 8, 2 };
    /** Cell width and height of the item grids. */
    public static int[] panelSize = { 46, 45 };
    /** Battle's name for panelSize (the same array, never replaced). */
    public static final int[] listOrigin = panelSize;
    /** The shop opened from the store menu. */
    public static int defaultSelection = 0;
    /** The bag category the battle purchase list shows (1 consumables). */
    public static byte lastChoice = 1;
    /** Animations (/s/<id>.otr) loaded for the save and load lists and released after them. */
    public static short[] trackIds = new short[0];
    /** Screen flash colours of battle effects 1 to 3. */
    public static int[] flashColors = { 0xFFFFFF, 0xFF3020, 0xFFF080 };
    /** Full-screen overlays of map effects 1 to 3; a missing one is skipped. */
    public static Image[] titleImages = new Image[3];
    /** Bytes of a script record of each event type, its 5-byte header included. */
    public static byte[] eventSizes = { 16, 14, 18, 9, 11, 7, 7, 8, 8, 13, 8, 9, 17, 14, 12, 15, 7, 13, 9, 11, 5, 11,
            14, 6, 15, 14, 10, 8, 7, 7, 7, 13 };
    /** Arguments of each event type. */
    public static byte[] eventArgCounts = { 9, 6, 9, 3, 3, 1, 1, 2, 2, 5, 2, 3, 7, 5, 5, 6, 2, 4, 3, 2, 0, 4, 4, 1, 6,
            5, 3, 3, 2, 2, 2, 5 };

    // ---- texts of the canvas (pause and purchase pages) ----
    /** [1] the text of the pause screen. */
    public static String[] systemTexts = { "", "Paused - press any key" };
    /** What each purchase (payItem) charges for. */
    public static String[] chargeNames = { "", "Full game", "Item pack", "", "New area", "", "", "", "", "Revival",
            "Escape", "", "", "Travel charges", "", "6000 gold", "", "Fast travel" };
    /** Messages sent and still needed for each purchase. */
    public static int[] smsSent = new int[18];
    public static int[] smsRemaining = { 0, 1, 1, 0, 1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 1, 0, 1 };

    // ---- the system font ----
    public static Font font;
    public static int fontHeight = 16;
    /** Line pitch of the purchase pages. */
    public static int lineHeight = 18;
    /** At least the widest glyph, so the purchase pages' line fitting always ends. */
    public static int charWidth = 16;
    /** Width of the right soft-key label. */
    public static int buttonWidth = 16;

    static {
        for (int i = 0; i < texts.length; i++) {
            texts[i] = (short) i;
        }
        // The font needs the device; without one (a bare JVM) the defaults above stay.
        try {
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            int height = f.getHeight();
            int widest = f.charWidth('\u56FD');
            for (char c = ' '; c <= '~'; c++) {
                widest = Math.max(widest, f.charWidth(c));
            }
            charWidth = widest;
            buttonWidth = Math.max(f.stringWidth("\u5426"), f.stringWidth("No"));
            fontHeight = height;
            lineHeight = height + 2;
            font = f;
        } catch (Throwable t) {
            System.out.println("no device font: " + t);
        }
    }
}
