/*
 * Builds the game's shared data when the canvas is constructed, reading fixed-layout binary
 * resources into static tables on GameData, Actor, EquipmentData, BattleScreen and GameScreen,
 * then hands play to a MainScreen stored in the static game field. A thread started from
 * showNotify calls tick roughly every 40 ms. Each tick consumes the key and pointer events that
 * the input callbacks only buffered in fields, lets the game advance, and repaints. When
 * GameScreen.payMode is set, keys and touches skip those buffers and drive a payment state machine
 * kept in GameScreen.payState, whose screens are drawn by drawFrame and advanced by
 * periodicUpdate.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Main canvas: loads the data tables, runs the game loop, routes key and
 * pointer input and draws the SMS payment screens.
 */
public class GameScreen2 extends FullCanvas implements Runnable {
    /**
     * Owner passed in at construction; tick calls its notifyDestroyed after an exit request, and
     * sendPayment hands it to PaymentHelper.
     */
    GameAppBase app;
    final boolean ready = false;
    /**
     * Set only by requestExit and checked at the end of every tick, so an exit takes effect after
     * the current update has run.
     */
    boolean exitRequested = false;
    // current game instance
    public static GameScreen game = null;
    /**
     * run keeps looping only while the running thread is the one stored here; stopThread nulls it
     * so the loop ends after its current pass, and showNotify starts a new thread only when it is
     * null.
     */
    Thread gameThread = null;
    /**
     * Together with elapsedTime, the pair is converted back and forth by startThread, showNotify
     * and stopThread: elapsed is now minus pauseStartTime, and on stop pauseStartTime becomes now
     * minus elapsed.
     */
    private long pauseStartTime;
    private long elapsedTime;
    private long lastTickTime = -1;
    /**
     * Counts ticks and wraps to 0 once it passes 10000; hideNotify and the payment transitions
     * reset it so that periodicUpdate's 30-tick timing and the three-tick resume delay in
     * handleKeyInput count from those points.
     */
    public int frameCounter;
    /**
     * The same BattleScreen instance is also stored in missionManager, so both fields see the
     * tables that loadMissions and loadMissionHints fill.
     */
    BattleScreen missions = null;
    /** MapObject's and MapView's name for missions. */
    BattleScreen missionManager = null;
    Battle events = null;
    MainScreen controller = null;
    LoadingScreen layout = null;
    /**
     * False after hideNotify; while false, paint draws the pause screen and the next key or touch
     * sets it back to true and restarts the music.
     */
    public boolean running;
    private boolean visible;
    /**
     * Zero means no press is waiting; keyPressed overwrites it, so only the latest press between
     * two ticks is kept, and handleKeyInput clears it once consumed.
     */
    int pendingKeyCode;
    /**
     * Zero means no release is waiting; handleKeyInput looks at it only on ticks when no press is
     * pending, except in mode 28.
     */
    int releasedKeyCode;
    int pointerX;
    int pointerY;
    /**
     * The three pointer flags are set by the callbacks on the event thread and cleared by
     * handlePointerInput on the game thread; a press is checked before a drag, and a drag before a
     * release.
     */
    boolean pointerDown;
    boolean pointerMoved;
    boolean pointerUp;
    /**
     * In mode 28 a true value keeps pointerDown set for one more tick so that onDrag is called
     * again; handlePointerInput resets it to false each time it does so.
     */
    static boolean touchConsumed;
    public String appName;
    Class loadedClass;
    public static String inputText;
    public static String inputBuffer;

    /**
     * The load order matters: loadGaData must run before loadSkillGroups because readSkillGroup
     * sizes its level table from GameData.gameArgs[10], missions must exist before loadMissions
     * and loadMissionHints fill it, and Renderer.loader and GameScreen.sprites must exist before
     * loadStrings.
     */
    protected GameScreen2(GameAppBase app) {
        this.appName = "GameAppBase";
        this.app = app;
        loadGeneralData();
        loadMatrixData();
        loadGaData();
        loadShopData();
        loadLevelUpData();
        loadInsertData();
        this.controller = new MainScreen();
        this.layout = new LoadingScreen();
        this.missions = new BattleScreen();
        // Both names refer to one object, so no second set of mission tables is built.
        this.missionManager = this.missions;
        this.events = new Battle();
        loadMissions();
        loadMissionHints();
        loadMonsters();
        loadEquipment();
        loadSkillBooks();
        loadSuits();
        loadSkillGroups();
        loadSkills();
        loadAdvance();
        GameScreen.uiImages = new Image[59];
        GameScreen.titleText = new Image[1];
        GameScreen.iconImages = new Image[5];
        GameScreen.bannerImages = new Image[17];
        GameScreen.backgroundImages = new Image[7];
        GameScreen.frameImages = new Image[1];
        Renderer.loader = new ResourceLoader();
        GameScreen.sprites = new int[26][][][];
        loadStrings();
        this.controller.attach(this);
        this.controller.setMode((byte) -128, (byte) 0);
        // game is assigned before running becomes true; tick returns at once while game is still
        // null, so the loop never touches a half-built controller.
        game = this.controller;
        this.running = true;
    }

    // init
    public void loadGeneralData() {
        // Layout is a short record count, a short that is read and ignored, then one 97-byte
        // record per entry: 4 skipped bytes, the kept short, and 91 skipped bytes. Any exception
        // is printed and leaves the rows that were already filled.
        DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/bin/general.bin"));
        try {
            short count = dataIn.readShort();
            GameData.generalValues = new int[count];
            dataIn.readShort();
            for (int idx = 0; idx < count; idx++) {
                dataIn.skipBytes(4);
                GameData.generalValues[idx] = dataIn.readShort();
                // Skips the rest of the record so that the next iteration starts on a record
                // boundary; 4 + 2 + 91 bytes give the 97-byte stride.
                dataIn.skipBytes(91);
            }
            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
            dataIn = null;
            e.printStackTrace();
        }
    }

    // init
    public void loadMatrixData() {
        DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/bin/nF.bin"));
        try {
            // The row count comes from the first header short, and each row holds 6 shorts, each
            // narrowed to a byte; the second header short is read only to move past it.
            GameData.nfDefaults = new byte[dataIn.readShort()][6];
            // nfValues gets 8 columns per row, but the loop below fills only the first 6, so
            // columns 6 and 7 start at 0.
            GameData.nfValues = new byte[GameData.nfDefaults.length][8];
            dataIn.readShort();
            for (int row = 0; row < GameData.nfDefaults.length; row++) {
                for (int col = 0; col < GameData.nfDefaults[row].length; col++) {
                    // The same narrowed value goes into both tables, so nfDefaults keeps the
                    // loaded values while nfValues can be changed elsewhere; for example, a stored
                    // short of 300 becomes the byte 44 in both.
                    GameData.nfValues[row][col] = GameData.nfDefaults[row][col] = (byte) dataIn.readShort();
                }
            }
            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
            dataIn = null;
            e.printStackTrace();
        }
    }

    // init
    public void loadGaData() {
        DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/bin/gA.bin"));
        try {
            // Both header shorts are ignored, because the table size is fixed at 24 entries rather
            // than read from the file.
            dataIn.readShort();
            dataIn.readShort();
            GameData.gameArgs = new short[24];
            // levelThreshold is the same array as gameArgs, so a write through either name shows
            // in both.
            GameData.levelThreshold = GameData.gameArgs;
            for (int idx = 0; idx < GameData.gameArgs.length; idx++) {
                GameData.gameArgs[idx] = dataIn.readShort();
            }
            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
            dataIn = null;
            e.printStackTrace();
        }
    }

    // init
    public void loadShopData() {
        DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/bin/shop.bin"));
        try {
            // Rows vary in length: the header gives the row count and then the fixed row size in
            // bytes, and each row starts with its own count of shorts.
            GameData.shopItems = new short[dataIn.readShort()][];
            short rowSize = dataIn.readShort();
            for (int idx = 0; idx < GameData.shopItems.length; idx++) {
                GameData.shopItems[idx] = new short[dataIn.readShort()];
                for (int col = 0; col < GameData.shopItems[idx].length; col++) {
                    GameData.shopItems[idx][col] = dataIn.readShort();
                }
                // Skips the padding after the used entries; for example, with a row size of 20
                // bytes and 3 entries, 2 + 6 bytes are read and 12 are skipped, which puts the
                // stream at the next row.
                dataIn.skipBytes(rowSize - 2 - GameData.shopItems[idx].length * 2);
            }
            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
            dataIn = null;
            e.printStackTrace();
        }
    }

    // init
    public void loadLevelUpData() {
        DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/bin/LvlUp.bin"));
        try {
            // Count rows of 8 shorts each; the second header short is skipped.
            GameData.levelUpTable = new short[dataIn.readShort()][8];
            dataIn.readShort();
            for (int row = 0; row < GameData.levelUpTable.length; row++) {
                for (int col = 0; col < GameData.levelUpTable[row].length; col++) {
                    GameData.levelUpTable[row][col] = dataIn.readShort();
                }
            }
            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
            dataIn = null;
            e.printStackTrace();
        }
    }

    // init
    public void loadInsertData() {
        DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/bin/insert.bin"));
        try {
            // Java evaluates the two dimension expressions left to right, so the first short is
            // the row count and the second is the row size in bytes, halved to give shorts per
            // row; for example, a row size of 12 gives 6 columns.
            GameData.insertTable = new short[dataIn.readShort()][dataIn.readShort() / 2];
            for (int row = 0; row < GameData.insertTable.length; row++) {
                for (int col = 0; col < GameData.insertTable[row].length; col++) {
                    GameData.insertTable[row][col] = dataIn.readShort();
                }
            }
            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
            dataIn = null;
            e.printStackTrace();
        }
    }

    private void loadMissions() {
        // Each record holds fixed-size slot areas for three conditions, three results, three
        // result conditions, three markers and three sprite changes. After reading the used slots,
        // the code skips the unused ones so that the next record starts at the right offset.
        DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/bin/mission.bin"));
        try {
            short count = dataIn.readShort();
            this.missions.frameSets = new Mission[count];
            dataIn.readShort();
            for (int idx = 0; idx < this.missions.frameSets.length; idx++) {
                this.missions.frameSets[idx] = new Mission();
                Mission mission = this.missions.frameSets[idx];
                Mission mission2 = this.missions.frameSets[idx];
                Mission mission3 = this.missions.frameSets[idx];
                // id, sourceId and displayId all hold the record's index; the three locals are the
                // same object.
                short idxShort = (short) idx;
                mission3.displayId = idxShort;
                mission2.sourceId = idxShort;
                mission.id = idxShort;
                // kind and type come first, followed by a short that is read and discarded.
                this.missions.frameSets[idx].kind = dataIn.readByte();
                this.missions.frameSets[idx].type = dataIn.readByte();
                dataIn.readShort();
                this.missions.frameSets[idx].autoStart = dataIn.readByte();
                // Missions whose flag byte equals 1 are queued by index in GameData.startMissions,
                // in file order.
                if (this.missions.frameSets[idx].autoStart == 1) {
                    Integer integer = new Integer(idx);
                    GameData.startMissions.addElement(integer);
                }
                this.missions.frameSets[idx].conditionCount = dataIn.readByte();
                // A negative count byte is clamped to 0, so the array below is empty rather than
                // causing a NegativeArraySizeException.
                if (this.missions.frameSets[idx].conditionCount < 0) {
                    this.missions.frameSets[idx].conditionCount = 0;
                }
                // Each condition slot is one byte followed by five shorts, 11 bytes in all, stored
                // widened into a row of 6 shorts.
                this.missions.frameSets[idx].conditions = new short[this.missions.frameSets[idx].conditionCount][6];
                for (int row = 0; row < this.missions.frameSets[idx].conditions.length; row++) {
                    this.missions.frameSets[idx].conditions[row][0] = (short) dataIn.readByte();
                    for (int col = 1; col < 6; col++) {
                        this.missions.frameSets[idx].conditions[row][col] = dataIn.readShort();
                    }
                }
                // Skips the unused condition slots; with 1 condition used, (3 - 1) * 11 = 22 bytes
                // are skipped.
                dataIn.skipBytes((3 - this.missions.frameSets[idx].conditionCount) * 11);
                this.missions.frameSets[idx].spriteId = dataIn.readShort();
                this.missions.frameSets[idx].mapId = dataIn.readShort();
                this.missions.frameSets[idx].stateValue = dataIn.readByte();
                this.missions.frameSets[idx].moveUnit = dataIn.readShort();
                this.missions.frameSets[idx].moveTarget = dataIn.readByte();
                this.missions.frameSets[idx].threshold = dataIn.readByte();
                this.missions.frameSets[idx].resultMode = dataIn.readByte();
                this.missions.frameSets[idx].spawnCount = dataIn.readByte();
                if (this.missions.frameSets[idx].spawnCount < 0) {
                    this.missions.frameSets[idx].spawnCount = 0;
                }
                // Each result slot is two shorts and a byte, 5 bytes; the byte is widened into the
                // third column.
                this.missions.frameSets[idx].results = new short[this.missions.frameSets[idx].spawnCount][3];
                for (int row = 0; row < this.missions.frameSets[idx].results.length; row++) {
                    for (int col = 0; col < 2; col++) {
                        this.missions.frameSets[idx].results[row][col] = dataIn.readShort();
                    }
                    this.missions.frameSets[idx].results[row][2] = (short) dataIn.readByte();
                }
                // BattleScreen's choice panels read the same rows as cells, parts and entries.
                mission.cells = mission.parts = mission.entries = mission.results;
                // Skips the unused result slots at 5 bytes each, so 2 used results skip 5 bytes.
                dataIn.skipBytes((3 - this.missions.frameSets[idx].spawnCount) * 5);
                // Result conditions exist only when resultMode is above 1. They use one row per
                // result (a byte and two shorts, 5 bytes); otherwise the whole 15-byte area for
                // three slots is skipped and resultConditions stays unset.
                if (this.missions.frameSets[idx].resultMode > 1) {
                    this.missions.frameSets[idx].resultConditions = new short[this.missions.frameSets[idx].spawnCount][3];
                    for (int row = 0; row < this.missions.frameSets[idx].resultConditions.length; row++) {
                        this.missions.frameSets[idx].resultConditions[row][0] = (short) dataIn.readByte();
                        for (int col = 1; col < 3; col++) {
                            this.missions.frameSets[idx].resultConditions[row][col] = dataIn.readShort();
                        }
                    }
                    dataIn.skipBytes((3 - this.missions.frameSets[idx].spawnCount) * 5);
                } else {
                    dataIn.skipBytes(15);
                }
                this.missions.frameSets[idx].markerCount = dataIn.readByte();
                if (this.missions.frameSets[idx].markerCount < 0) {
                    this.missions.frameSets[idx].markerCount = 0;
                }
                // Each marker slot is two shorts, 4 bytes, with three slots in the record.
                this.missions.frameSets[idx].markers = new short[this.missions.frameSets[idx].markerCount][2];
                for (int row = 0; row < this.missions.frameSets[idx].markers.length; row++) {
                    for (int col = 0; col < 2; col++) {
                        this.missions.frameSets[idx].markers[row][col] = dataIn.readShort();
                    }
                }
                dataIn.skipBytes((3 - this.missions.frameSets[idx].markerCount) * 4);
                this.missions.frameSets[idx].dropCount = dataIn.readByte();
                if (this.missions.frameSets[idx].dropCount < 0) {
                    this.missions.frameSets[idx].dropCount = 0;
                }
                // Each slot is three shorts and a byte, 7 bytes; the row has 4 columns so that the
                // byte sits in column 3.
                this.missions.frameSets[idx].spriteChanges = new short[this.missions.frameSets[idx].dropCount][4];
                for (int row = 0; row < this.missions.frameSets[idx].spriteChanges.length; row++) {
                    for (int col = 0; col < 3; col++) {
                        this.missions.frameSets[idx].spriteChanges[row][col] = dataIn.readShort();
                    }
                    this.missions.frameSets[idx].spriteChanges[row][3] = (short) dataIn.readByte();
                }
                // Skips the unused slots, after which the stream is at the next mission record.
                dataIn.skipBytes((3 - this.missions.frameSets[idx].dropCount) * 7);
            }
            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
            dataIn = null;
            e.printStackTrace();
        }
    }

    private void loadMissionHints() {
        DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/bin/missionHint.bin"));
        try {
            short count = dataIn.readShort();
            dataIn.readShort();
            // The header gives the row count; each row is three shorts, and the second header
            // short is skipped.
            this.missions.dialogTable = new short[count][3];
            for (int row = 0; row < this.missions.dialogTable.length; row++) {
                for (int col = 0; col < this.missions.dialogTable[row].length; col++) {
                    this.missions.dialogTable[row][col] = dataIn.readShort();
                }
            }
            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
            dataIn = null;
            e.printStackTrace();
        }
    }

    private void loadMonsters() {
        DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/bin/monster.bin"));
        try {
            short count = dataIn.readShort();
            // Records are kept as one raw byte array of count * recordSize bytes, so record i
            // starts at byte i * stride; stride is set equal to recordSize. Only IOException is
            // caught here.
            Actor.recordSize = dataIn.readShort();
            Actor.stride = Actor.recordSize;
            Actor.data = new byte[count * Actor.recordSize];
            dataIn.readFully(Actor.data, 0, Actor.data.length);
            dataIn.close();
            dataIn = null;
        } catch (IOException e) {
            dataIn = null;
            e.printStackTrace();
        }
    }

    private void loadEquipment() {
        DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/bin/equipment.bin"));
        try {
            short count = dataIn.readShort();
            // Same raw layout as the monster table: record size in bytes from the header and all
            // records read in one block.
            EquipmentData.recordSize = dataIn.readShort();
            EquipmentData.data = new byte[count * EquipmentData.recordSize];
            dataIn.readFully(EquipmentData.data, 0, EquipmentData.data.length);
            dataIn.close();
            dataIn = null;
        } catch (IOException e) {
            dataIn = null;
            e.printStackTrace();
        }
    }

    private void loadSkillBooks() {
        DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/bin/skBook.bin"));
        try {
            // Each record of the fixed row size holds one type byte, an entry-count byte, then
            // that many entries of four shorts (8 bytes each), followed by padding.
            GameData.skillBookEntries = new short[dataIn.readShort()][][];
            GameData.skillBookTypes = new byte[GameData.skillBookEntries.length][1];
            short rowSize = dataIn.readShort();
            for (int idx = 0; idx < GameData.skillBookEntries.length; idx++) {
                // skillBookTypes rows have a single column, so exactly one type byte is read per
                // record.
                for (int col = 0; col < GameData.skillBookTypes[idx].length; col++) {
                    GameData.skillBookTypes[idx][col] = dataIn.readByte();
                }
                GameData.skillBookEntries[idx] = new short[dataIn.readByte()][4];
                for (int col = 0; col < GameData.skillBookEntries[idx].length; col++) {
                    GameData.skillBookEntries[idx][col][0] = dataIn.readShort();
                    GameData.skillBookEntries[idx][col][1] = dataIn.readShort();
                    GameData.skillBookEntries[idx][col][2] = dataIn.readShort();
                    GameData.skillBookEntries[idx][col][3] = dataIn.readShort();
                }
                // The 2 covers the type and count bytes; for example, a row size of 34 with 2
                // entries reads 2 + 16 bytes and skips 16.
                dataIn.skipBytes(rowSize - 2 - GameData.skillBookEntries[idx].length * 8);
            }
            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
            dataIn = null;
            e.printStackTrace();
        }
    }

    private void loadSuits() {
        DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/bin/suit.bin"));
        try {
            GameData.suitTable = new short[dataIn.readShort()][3];
            dataIn.readShort();
            for (int row = 0; row < GameData.suitTable.length; row++) {
                for (int col = 0; col < GameData.suitTable[row].length; col++) {
                    GameData.suitTable[row][col] = dataIn.readShort();
                }
            }
            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
            dataIn = null;
            e.printStackTrace();
        }
    }

    private void loadSkillGroups() {
        DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/bin/skillGroup.bin"));
        try {
            short count = dataIn.readShort();
            // skills is the same array as skillGroups, so both names index the same parsed groups.
            GameData.skillGroups = new SkillGroup[count];
            GameData.skills = GameData.skillGroups;
            // Every record has the fixed size given in the header. Each record is read whole into
            // this buffer and parsed from a separate stream, so the file stream always advances by
            // exactly one record even if the parser reads fewer bytes.
            byte[] buffer = new byte[dataIn.readShort()];
            for (int idx = 0; idx < count; idx++) {
                dataIn.readFully(buffer);
                GameData.skillGroups[idx] = new SkillGroup();
                readSkillGroup(buffer, GameData.skillGroups[idx]);
            }
            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
            dataIn = null;
            e.printStackTrace();
        }
    }

    /**
     * Parses one group from its record buffer. It reads 6 header bytes, a level table of
     * GameData.gameArgs[10] rows of 4 shorts, then 7 bytes of status fields, which totals 13 + 8 *
     * rows bytes (93 for 10 rows). A buffer shorter than that throws EOFException, which
     * loadSkillGroups catches and prints.
     */
    private void readSkillGroup(byte[] buffer, SkillGroup group) throws IOException {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
        DataInputStream dataIn = new DataInputStream(byteIn);
        group.id = dataIn.readShort();
        group.stepCount = dataIn.readByte();
        group.targetSide = dataIn.readByte();
        group.targetMode = dataIn.readByte();
        group.element = dataIn.readByte();
        group.levels = new short[GameData.gameArgs[10]][4];
        // frames is the same array as levels.
        group.frames = group.levels;
        for (int row = 0; row < group.levels.length; row++) {
            for (int col = 0; col < group.levels[row].length; col++) {
                group.levels[row][col] = dataIn.readShort();
            }
        }
        group.mpCost = dataIn.readShort();
        group.statusType = dataIn.readByte();
        group.statusChance = dataIn.readByte();
        group.statusValue = dataIn.readShort();
        group.statusTurns = dataIn.readByte();
        dataIn.close();
        dataIn = null;
        byteIn.close();
        byteIn = null;
    }

    private void loadSkills() {
        DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/bin/skill.bin"));
        try {
            short count = dataIn.readShort();
            GameData.moves = new Skill[count];
            byte[] buffer = new byte[dataIn.readShort()];
            for (int idx = 0; idx < count; idx++) {
                dataIn.readFully(buffer);
                GameData.moves[idx] = new Skill();
                // The id is the record's index, set before parsing because readSkill does not read
                // an id from the record.
                GameData.moves[idx].id = (short) idx;
                readSkill(buffer, GameData.moves[idx]);
            }
            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
            dataIn = null;
            e.printStackTrace();
        }
    }

    /**
     * Reads 10 bytes from the record in fixed order; any extra bytes in the buffer are ignored.
     */
    private void readSkill(byte[] buffer, Skill skill) throws IOException {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
        DataInputStream dataIn = new DataInputStream(byteIn);
        skill.command = dataIn.readByte();
        // Only a byte equal to 1 counts as true; any other value gives false.
        skill.hasCounter = dataIn.readByte() == 1;
        skill.primaryEffect = dataIn.readShort();
        skill.effectKind = dataIn.readByte();
        skill.secondaryEffect = dataIn.readShort();
        skill.targetScope = dataIn.readByte();
        skill.resultPhase = dataIn.readByte();
        skill.primaryPlacement = dataIn.readByte();
        dataIn.close();
        dataIn = null;
        byteIn.close();
        byteIn = null;
    }

    private void loadAdvance() {
        DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/bin/advance.bin"));
        try {
            // Each row starts with a short that is discarded, followed by the 9 shorts that are
            // kept; the second header short is also discarded.
            GameData.advanceTable = new short[dataIn.readShort()][9];
            dataIn.readShort();
            for (int row = 0; row < GameData.advanceTable.length; row++) {
                dataIn.readShort();
                for (int col = 0; col < GameData.advanceTable[row].length; col++) {
                    GameData.advanceTable[row][col] = dataIn.readShort();
                }
            }
            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
            dataIn = null;
            e.printStackTrace();
        }
    }

    /**
     * Fills all 26 slots of GameScreen.sprites, which the constructor sizes to match; other code
     * looks up a table by its slot number, so the order here fixes those numbers. A garbage
     * collection is requested after the loading.
     */
    private void loadStrings() {
        GameScreen.sprites[0] = Renderer.loader.loadTable("/bin/generalName");
        GameScreen.sprites[1] = Renderer.loader.loadTable("/bin/monsterName");
        GameScreen.sprites[2] = Renderer.loader.loadTable("/bin/skillGroupName");
        GameScreen.sprites[3] = Renderer.loader.loadTable("/bin/skillGroupDiscription");
        GameScreen.sprites[4] = Renderer.loader.loadTable("/bin/eqType");
        GameScreen.sprites[5] = Renderer.loader.loadTable("/bin/equipmentName");
        GameScreen.sprites[6] = Renderer.loader.loadTable("/bin/equipmentDiscription");
        GameScreen.sprites[7] = Renderer.loader.loadTable("/bin/tip");
        GameScreen.sprites[8] = Renderer.loader.loadTable("/bin/dialogName");
        GameScreen.sprites[9] = Renderer.loader.loadTable("/bin/properties");
        GameScreen.sprites[10] = Renderer.loader.loadTable("/bin/state");
        GameScreen.sprites[11] = Renderer.loader.loadTable("/bin/switch");
        GameScreen.sprites[12] = Renderer.loader.loadTable("/bin/missionTitle");
        GameScreen.sprites[13] = Renderer.loader.loadTable("/bin/pageMenu");
        GameScreen.sprites[14] = Renderer.loader.loadTable("/bin/systemMenu");
        GameScreen.sprites[15] = Renderer.loader.loadTable("/bin/music");
        GameScreen.sprites[16] = Renderer.loader.loadTable("/bin/about");
        GameScreen.sprites[17] = Renderer.loader.loadTable("/bin/help");
        GameScreen.sprites[18] = Renderer.loader.loadTable("/bin/lHelp");
        GameScreen.sprites[19] = Renderer.loader.loadTable("/bin/over");
        GameScreen.sprites[20] = Renderer.loader.loadTable("/bin/missionDiscription");
        GameScreen.sprites[21] = Renderer.loader.loadTable("/bin/mapName");
        GameScreen.sprites[22] = Renderer.loader.loadTable("/bin/advanceName");
        GameScreen.sprites[23] = Renderer.loader.loadTable("/bin/advanceDiscription");
        GameScreen.sprites[24] = Renderer.loader.loadTable("/bin/sundry");
        GameScreen.sprites[25] = Renderer.loader.loadTable("/bin/sMStore");
        System.gc();
    }

    // proc view was shown
    protected void showNotify() {
        // The visible flag gates the work in run, so the loop resumes ticking as soon as it is
        // set.
        this.visible = true;
        this.elapsedTime = System.currentTimeMillis() - this.pauseStartTime;
        // A thread is started only if none is stored, so repeated show events do not start a
        // second loop.
        if (this.gameThread == null) {
            startThread();
        }
        // Music resumes only when sound is on, a track is selected and that track was set to loop
        // with -1.
        if (GameScreen.soundEnabled && GameScreen.currentTrack >= 0 && GameScreen.trackLoops == -1) {
            game.playTrack(GameScreen.currentTrack, GameScreen.trackLoops);
        }
    }

    // proc view was hidden
    protected void hideNotify() {
        // Clearing running makes paint show the pause screen. Resetting frameCounter makes a
        // key-based resume wait at least three ticks after the canvas is shown again.
        this.visible = false;
        game.stopAllPlayers();
        this.running = false;
        this.frameCounter = 0;
    }

    public void startThread() {
        this.elapsedTime = System.currentTimeMillis() - this.pauseStartTime;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * The thread is not interrupted; it notices the null field when its loop condition is next
     * checked.
     */
    public void stopThread() {
        this.pauseStartTime = System.currentTimeMillis() - this.elapsedTime;
        this.gameThread = null;
    }

    public void requestExit() {
        this.exitRequested = true;
    }

    /**
     * One frame: update runs first, and only afterwards is an exit request acted on, so the last
     * frame's input is still processed.
     */
    public void tick() {
        if (game == null)
            return;
        update();
        if (this.exitRequested) {
            stopThread();
            this.app.notifyDestroyed();
        }
        this.frameCounter++;
        // frameCounter runs from 0 to 10000; the tick that would reach 10001 wraps it to 0.
        if (this.frameCounter > 10000)
            this.frameCounter = 0;
    }

    /**
     * In pay mode the key drives the payment screens at once on the event thread; otherwise it is
     * only buffered for the next tick.
     */
    protected void keyPressed(int keyCode) {
        if (GameScreen.payMode) {
            handleNavigation(keyCode);
        } else {
            this.pendingKeyCode = keyCode;
        }
    }

    protected void keyReleased(int keyCode) {
        this.releasedKeyCode = keyCode;
    }

    // key input processing
    private void handleKeyInput() {
        // While a guide step is showing (any step other than Tables.steps[0][0]), a key only
        // advances the guide. For stages 0 to 3, step [stage+1][1] moves to [stage+1][2]; stage 2
        // instead moves to [3][3] when both equipSlots 0 and 1 are filled. Any other step returns
        // to [0][0], and the key is consumed.
        if (this.pendingKeyCode != 0 && game.mapState.step != Tables.steps[0][0]) {
            GameScreen.ended = true;
            if (game.mapState.stage == 0 && game.mapState.step == Tables.steps[1][1]) {
                game.mapState.setStep(Tables.steps[1][2]);
            } else if (game.mapState.stage == 1 && game.mapState.step == Tables.steps[2][1]) {
                game.mapState.setStep(Tables.steps[2][2]);
            } else if (game.mapState.stage == 2 && game.mapState.step == Tables.steps[3][1]) {
                if (GameScreen.equipSlots[0] != null && GameScreen.equipSlots[1] != null)
                    game.mapState.setStep(Tables.steps[3][3]);
                else {
                    game.mapState.setStep(Tables.steps[3][2]);
                }
            } else if (game.mapState.stage == 3 && game.mapState.step == Tables.steps[4][1]) {
                game.mapState.setStep(Tables.steps[4][2]);
            } else {
                game.mapState.setStep(Tables.steps[0][0]);
            }
            this.pendingKeyCode = 0;
            return;
        }
        // Mode 28 of the missions screen uses the repeat-friendly branch below; every other mode
        // handles one press or one release per tick.
        if (GameScreen.game.missions.selectedIndex != 28) {
            if (this.pendingKeyCode != 0) {
                GameScreen.ended = true;
                // While paused, a key resumes play only once frameCounter has reached 3. Earlier
                // presses are left pending, so they resume play on a later tick and are not lost.
                if (!this.running) {
                    if (this.frameCounter >= 3) {
                        this.running = true;
                        if (GameScreen.soundEnabled) {
                            game.playTrack(GameScreen.currentTrack, -1);
                        }
                        this.pendingKeyCode = 0;
                        // On resuming in state 0 with selection 0, the active hero's action is
                        // reset to 0.
                        if (game.state == 0 && game.selectedIndex == 0) {
                            GameScreen.heroes[GameScreen.activeHero].setAction((byte) 0, true);
                        }
                    }
                } else {
                    game.onRepeat(normalizeKey(this.pendingKeyCode));
                    this.pendingKeyCode = 0;
                }
            } else if (this.releasedKeyCode != 0) {
                game.onRelease(normalizeKey(this.releasedKeyCode));
                this.releasedKeyCode = 0;
            }
        } else {
            if (this.pendingKeyCode != 0) {
                game.onRepeat(normalizeKey(this.pendingKeyCode));
                // After normalizing, the directions -1 to -4 stay pending, so onRepeat fires on
                // every tick until the release clears them; any other key fires once. For example,
                // '2' normalizes to -1 and repeats.
                switch (normalizeKey(this.pendingKeyCode)) {
                    case -1:
                    case -2:
                    case -3:
                    case -4:
                        break;
                    default:
                        this.pendingKeyCode = 0;
                        break;
                }
            }
            if (this.releasedKeyCode != 0) {
                game.onRelease(normalizeKey(this.releasedKeyCode));
                this.releasedKeyCode = 0;
                // A release also clears the pending press, which stops the repeat started above.
                this.pendingKeyCode = 0;
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        // In pay mode a touch goes straight to the soft-key hit test and is not buffered.
        if (GameScreen.payMode) {
            handleTouch(x, y);
        } else {
            this.pointerX = x;
            this.pointerY = y;
            this.pointerDown = true;
        }
    }

    protected void pointerDragged(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
        this.pointerMoved = true;
    }

    protected void pointerReleased(int x, int y) {
        this.pointerMoved = false;
        // The position is set to -1 and dragging is cleared on the missions screen, so no stale
        // coordinates survive the release.
        this.pointerX = -1;
        this.pointerY = -1;
        this.missions.dragging = false;
        this.pointerUp = true;
    }

    // pointer input handling
    private void handlePointerInput() {
        // Same guide handling as in handleKeyInput, but triggered by a press; the press is
        // consumed.
        if (this.pointerDown && game.mapState.step != Tables.steps[0][0]) {
            GameScreen.ended = true;
            if (game.mapState.stage == 0 && game.mapState.step == Tables.steps[1][1]) {
                game.mapState.setStep(Tables.steps[1][2]);
            } else if (game.mapState.stage == 1 && game.mapState.step == Tables.steps[2][1]) {
                game.mapState.setStep(Tables.steps[2][2]);
            } else if (game.mapState.stage == 2 && game.mapState.step == Tables.steps[3][1]) {
                if (GameScreen.equipSlots[0] != null && GameScreen.equipSlots[1] != null)
                    game.mapState.setStep(Tables.steps[3][3]);
                else {
                    game.mapState.setStep(Tables.steps[3][2]);
                }
            } else if (game.mapState.stage == 3 && game.mapState.step == Tables.steps[4][1]) {
                game.mapState.setStep(Tables.steps[4][2]);
            } else {
                game.mapState.setStep(Tables.steps[0][0]);
            }
            this.pointerDown = false;
            return;
        }
        if (GameScreen.game.missions.selectedIndex != 28) {
            if (this.pointerDown) {
                GameScreen.ended = true;
                // Unlike a key, a touch resumes play without waiting three ticks, and the resuming
                // touch is not passed on to the game.
                if (this.pointerDown && !this.running) {
                    this.running = true;
                    if (GameScreen.soundEnabled) {
                        game.playTrack(GameScreen.currentTrack, -1);
                    }
                    if (game.state == 0 && game.selectedIndex == 0)
                        GameScreen.heroes[GameScreen.activeHero].setAction((byte) 0, true);
                } else {
                    // A press while running clears any buffered key and passes the press position
                    // to game.onDrag; a drag position goes to game.onTap.
                    this.pendingKeyCode = 0;
                    game.onDrag(this.pointerX, this.pointerY);
                }
                this.pointerDown = false;
            } else if (this.pointerMoved) {
                GameScreen.ended = true;
                game.onTap(this.pointerX, this.pointerY);
                this.pointerMoved = false;
            } else if (this.pointerUp) {
                // A pointer release reaches the game as a release of the down direction, -2.
                game.onRelease(normalizeKey(-2));
                this.pointerUp = false;
            }
        } else {
            if (this.pointerDown) {
                game.onDrag(this.pointerX, this.pointerY);
                // onDrag decides through touchConsumed whether the press repeats: a false value
                // ends it now, while a true value is reset and keeps the press for another tick.
                if (!touchConsumed) {
                    this.pointerDown = false;
                } else {
                    touchConsumed = false;
                }
            } else if (this.pointerMoved) {
                GameScreen.ended = true;
                game.onTap(this.pointerX, this.pointerY);
                this.pointerMoved = false;
            }
            // In mode 28 a release is checked even on ticks with a press or drag, and it also ends
            // any press that is being held.
            if (this.pointerUp) {
                game.onRelease(normalizeKey(-2));
                this.pointerUp = false;
                this.pointerDown = false;
            }
        }
    }

    // normalizes input
    private int normalizeKey(int keyCode) {
        // Maps the keypad digits onto directions ('2' to -1, '8' to -2, '4' to -3, '6' to -4) and
        // '5' and fire onto -6, the same code as the left soft key. Other listed keys and all
        // unlisted codes pass through unchanged; for example, '4' becomes -3, which
        // handleNavigation treats as the previous page.
        switch (keyCode) {
            case -7: // SOFT_RIGHT
                return -7;
            case -6: // SOFT_LEFT
                return -6;
            case 53: // '5'
                return -6; // center -> -6
            case 54: // '6'
                return -4; // right -> -4
            case -5: // FIRE
                return -6; // fire -> -6
            case -4: // RIGHT
                return -4; // right -> -4
            case -3: // LEFT
                return -3; // left -> -3
            case -2: // DOWN
                return -2; // down -> -2
            case 56: // '8'
                return -2; // down -> -2
            case -1: // UP
                return -1; // up -> -1
            case 50: // '2'
                return -1; // up -> -1
            case 48: // '0'
                return 48; // 0 -> 48
            case 49: // '1'
                return 49; // 1 -> 49
            case 51: // '3'
                return 51; // 3 -> 51
            case 52: // '4'
                return -3; // 4 -> -3 (left)
            case 55: // '7'
                return 55; // 7 -> 55
            case 57: // '9'
                return 57; // 9 -> 57
            default:
                return keyCode;
        }
    }

    /**
     * Any failure, including a checked ClassNotFoundException, is rethrown unchanged through
     * sneakyThrow, so the method needs no throws clause.
     */
    public void loadClass(String className) {
        try {
            this.loadedClass = Class.forName(className);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    protected void paint(Graphics g) {
        // GameScreen.graphics is valid only during paint; the drawing helpers below use it and it
        // is cleared at the end.
        GameScreen.graphics = g;
        if (GameScreen.payMode) {
            renderFrame();
        } else if (!this.running) {
            // Pause screen: black over the full 640 by 360 area, with system text 1 centered
            // horizontally; anchor 17 is HCENTER | TOP.
            g.setClip(0, 0, 640, 360);
            g.setColor(0);
            g.fillRect(0, 0, 640, 360);
            g.setColor(16777215);
            g.drawString(GameData.systemTexts[1], 320, (360 - GameData.fontHeight) / 2, 17);
        } else {
            game.stop2();
        }
        // The guide text is drawn over whichever screen was painted above, in pay mode as well, as
        // long as a guide step is active.
        if (game.mapState.step != Tables.steps[0][0]) {
            game.drawGuide(game.mapState.texts[game.mapState.step]);
        }
        GameScreen.graphics = null;
    }

    public void run() {
        // Holding the current thread lets the loop end once stopThread or startThread replaces
        // gameThread.
        Thread thread = Thread.currentThread();
        try {
            while (thread == this.gameThread) {
                if (this.visible) {
                    // playTime counts visible ticks, not milliseconds.
                    GameScreen.playTime = GameScreen.playTime + 1L;
                    long startTime = System.currentTimeMillis();
                    tick();
                    long elapsed = System.currentTimeMillis() - startTime;
                    // Targets 40 ms per tick: a 15 ms tick sleeps 25 ms, while a tick of 40 ms or
                    // more still sleeps 10 ms so that other threads get time.
                    if (elapsed < 40L)
                        Thread.sleep(40L - elapsed);
                    else
                        Thread.sleep(10L);
                }
            }
        } catch (InterruptedException e) {
        }
    }

    private void handleTouch(int x, int y) {
        // Only these states draw the two soft-key buttons. game.drawFrame is called with the touch
        // point and a rectangle: the 40 by 30 area at the bottom left acts as -6 and the one at
        // the bottom right (x 600) acts as -7.
        if (GameScreen.payState == 0 || GameScreen.payState == 4 || GameScreen.payState == 2
                || GameScreen.payState == 5) {
            if (game.drawFrame(x, y, 0, 330, 40, 30)) {
                handleNavigation(-6);
            } else if (game.drawFrame(x, y, 600, 330, 40, 30)) {
                handleNavigation(-7);
            }
        }
    }

    private void dispatchCommand(int command) {
        // Rewards are granted only after a successful payment; items not listed in the switch
        // grant nothing.
        if (GameScreen.paySucceeded) {
            switch (command) {
                case 1:
                    game.addGold();
                    break;
                case 2:
                    game.grantItems(3);
                    break;
                case 3:
                    game.applyReward((int[]) null);
                    break;
                case 4:
                    game.unlockStage(2);
                    break;
                case 9:
                    game.unlockOne();
                    break;
                case 10:
                    game.unlockTwo();
                    break;
                case 13:
                    game.addTime(50);
                    break;
                case 15:
                    game.addCoins(6000);
                    break;
                case 17:
                    game.toggleFlag();
                    break;
            }
        }
    }

    public void update() {
        // The pay-mode path always repaints. In the normal path, dirty is set again after input
        // handling and before game.reset, and a repaint happens only if it is still true
        // afterwards.
        GameScreen.dirty = true;
        if (GameScreen.payMode) {
            // running is forced to true here so that leaving pay mode does not land on the pause
            // screen.
            periodicUpdate();
            this.running = true;
            repaint();
            // serviceRepaints waits until paint has finished, so each tick's frame is drawn before
            // the thread sleeps.
            serviceRepaints();
        } else {
            handleKeyInput();
            handlePointerInput();
            GameScreen.dirty = true;
            if (this.running) {
                game.reset();
            }
            if (GameScreen.dirty) {
                repaint();
                serviceRepaints();
            }
        }
    }

    public void periodicUpdate() {
        // The sending state 1 is serviced on the next tick. Every other state is serviced only on
        // ticks 29, 59 and so on (every 30th tick), which at about 40 ms per tick is roughly every
        // 1.2 seconds.
        if (1 == GameScreen.payState || this.frameCounter % 30 == 29) {
            updateState();
        }
    }

    // state update logic
    private void updateState() {
        updateStateSwitch();
    }

    // state update switch
    private void updateStateSwitch() {
        GameScreen.ended = true;
        switch (GameScreen.payState) {
            case 0:
                GameScreen.ended = true;
                break;
            case 1:
                // sendPayment moves payState to 3 or 4 before returning, so this case runs once
                // per confirmation.
                startPayment();
                break;
            // While payState stays 3, this block runs on every 30th tick. It starts the item's
            // follow-up event; items 9 and 10 and story step 8 trigger Battle events with codes
            // that differ from those used in handleSelection.
            case 3:
                switch (GameScreen.payItem) {
                    case 9:
                        GameScreen.ended = true;
                        this.events.trigger(game.selectedIndex, (byte) 21);
                        break;
                    case 10:
                        GameScreen.ended = true;
                        this.events.trigger(game.selectedIndex, (byte) 4);
                        break;
                    case 13:
                        GameScreen.ended = true;
                        if (game.eventId == 23) {
                            game.startEvent(game.selectedIndex, (byte) 23);
                        } else if (game.eventId == 53) {
                            game.startEvent(game.selectedIndex, (byte) 53);
                        }
                        break;
                    case 15:
                        GameScreen.ended = true;
                        if (game.storyStep == 11) {
                            game.startEvent(game.selectedIndex, (byte) 11);
                        } else if (game.storyStep == 18) {
                            game.startEvent(game.selectedIndex, (byte) 18);
                        } else if (game.storyStep == 0) {
                            game.story.advance();
                            game.startEvent(game.selectedIndex, (byte) 3);
                        } else if (game.storyStep == 8) {
                            this.events.trigger(game.selectedIndex, (byte) 8);
                        }
                        break;
                    case 17:
                        if (game.sceneId == 31) {
                            game.startEvent(game.selectedIndex, (byte) 0);
                            break;
                        }
                        break;
                }
                game.resetFlags();
                break;
            case 5:
                // While the cancel prompt is shown, scrollStep is held at 0.
                game.scrollStep = 0;
                break;
        }
    }

    // navigation handler
    private void handleNavigation(int key) {
        // In states 0 and 2, left and right move through the pages set by drawWrappedText,
        // wrapping at both ends; for example, with pageCount 3, left from page 0 gives (0 + 3 - 1)
        // % 3 = 2.
        if (key == -3) {
            switch (GameScreen.payState) {
                case 0:
                case 2:
                    GameScreen.rankBonus = (GameScreen.rankBonus + GameScreen.pageCount - 1) % GameScreen.pageCount;
                    break;
            }
        } else if (key == -4) {
            switch (GameScreen.payState) {
                case 0:
                case 2:
                    GameScreen.rankBonus = (GameScreen.rankBonus + 1) % GameScreen.pageCount;
                    break;
            }
        } else if (key == -6 || key == -7) {
            handleSelection(key);
        }
    }

    // selection handler
    private void handleSelection(int key) {
        // Keys -6 and -7 normalize to themselves, so action equals the soft key that was pressed
        // or emulated by handleTouch.
        int action = normalizeKey(key);
        if (action == -6) {
            switch (GameScreen.payState) {
                // Confirming on the offer page enters the sending state and resets frameCounter,
                // so periodicUpdate starts the payment on the next tick.
                case 0:
                    GameScreen.payState = 1;
                    this.frameCounter = 0;
                    GameScreen.rankBonus = 0;
                    break;
                case 2:
                    // In state 2, confirming grants the reward (only if paySucceeded is set),
                    // shows the success screen, runs the item's follow-up, and resets the sent
                    // count for that item.
                    dispatchCommand(GameScreen.payItem);
                    GameScreen.ended = true;
                    GameScreen.payState = 4;
                    this.frameCounter = 0;
                    // The follow-up switch appears in several branches: item 1 resets the hero and
                    // requests a move when no hint is shown and nothing is blocked, item 13 starts
                    // event 23 or 53, item 15 picks an event from storyStep, and item 17 starts
                    // event 0 in scene 31.
                    switch (GameScreen.payItem) {
                        case 1:
                            if (!GameScreen.game.missions.hintShown && !GameScreen.game.missions.blocked) {
                                GameScreen.heroes[GameScreen.activeHero].setAction((byte) 0, true);
                                GameScreen.game.missions.requestMove(GameScreen.game.missions.moveY,
                                        GameScreen.game.missions.mode2);
                            }
                            break;
                        case 13:
                            GameScreen.ended = true;
                            if (game.eventId == 23) {
                                game.startEvent(game.selectedIndex, (byte) 23);
                            } else if (game.eventId == 53) {
                                game.startEvent(game.selectedIndex, (byte) 53);
                            }
                            break;
                        case 15:
                            GameScreen.ended = true;
                            if (game.storyStep == 11) {
                                game.startEvent(game.selectedIndex, (byte) 11);
                            } else if (game.storyStep == 18) {
                                game.startEvent(game.selectedIndex, (byte) 18);
                            } else if (game.storyStep == 0) {
                                game.story.advance();
                                game.startEvent(game.selectedIndex, (byte) 3);
                            } else if (game.storyStep == 8) {
                                this.events.trigger(game.selectedIndex, (byte) 7);
                            }
                            break;
                        case 17:
                            if (game.sceneId == 31) {
                                game.startEvent(game.selectedIndex, (byte) 0);
                            }
                            break;
                        default:
                            break;
                    }
                    GameData.smsSent[GameScreen.payItem] = 0;
                    GameScreen.rankBonus = 0;
                    break;
                case 3:
                    switch (GameScreen.payItem) {
                        case 1:
                            if (!GameScreen.game.missions.hintShown && !GameScreen.game.missions.blocked) {
                                GameScreen.heroes[GameScreen.activeHero].setAction((byte) 0, true);
                                GameScreen.game.missions.requestMove(GameScreen.game.missions.moveY,
                                        GameScreen.game.missions.mode2);
                            }
                            break;
                        case 13:
                            GameScreen.ended = true;
                            if (game.eventId == 23) {
                                game.startEvent(game.selectedIndex, (byte) 23);
                            } else if (game.eventId == 53) {
                                game.startEvent(game.selectedIndex, (byte) 53);
                            }
                            break;
                        case 15:
                            GameScreen.ended = true;
                            if (game.storyStep == 11) {
                                game.startEvent(game.selectedIndex, (byte) 11);
                            } else if (game.storyStep == 18) {
                                game.startEvent(game.selectedIndex, (byte) 18);
                            } else if (game.storyStep == 0) {
                                game.story.advance();
                                game.startEvent(game.selectedIndex, (byte) 3);
                            } else if (game.storyStep == 8) {
                                this.events.trigger(game.selectedIndex, (byte) 7);
                            }
                            break;
                        case 17:
                            if (game.sceneId == 31) {
                                game.startEvent(game.selectedIndex, (byte) 0);
                            }
                            break;
                        default:
                            break;
                    }
                    // resetFlags runs before and after returnToGame in this state.
                    game.resetFlags();
                    GameScreen.ended = true;
                    if (GameScreen.payItem != 9 || GameScreen.payItem != 10) {
                        game.returnToGame(0);
                    }
                    game.resetFlags();
                    break;
                case 4:
                    GameScreen.ended = true;
                    if (GameScreen.payItem != 9 || GameScreen.payItem != 10) {
                        game.returnToGame(0);
                    }
                    switch (GameScreen.payItem) {
                        case 1:
                            if (!GameScreen.game.missions.hintShown && !GameScreen.game.missions.blocked) {
                                GameScreen.heroes[GameScreen.activeHero].setAction((byte) 0, true);
                                GameScreen.game.missions.requestMove(GameScreen.game.missions.moveY,
                                        GameScreen.game.missions.mode2);
                            }
                            break;
                        case 13:
                            GameScreen.ended = true;
                            if (game.eventId == 23) {
                                game.startEvent(game.selectedIndex, (byte) 23);
                            } else if (game.eventId == 53) {
                                game.startEvent(game.selectedIndex, (byte) 53);
                            }
                            break;
                        case 15:
                            GameScreen.ended = true;
                            if (game.storyStep == 11) {
                                game.startEvent(game.selectedIndex, (byte) 11);
                            } else if (game.storyStep == 18) {
                                game.startEvent(game.selectedIndex, (byte) 18);
                            } else if (game.storyStep == 0) {
                                game.story.advance();
                                game.startEvent(game.selectedIndex, (byte) 3);
                            } else if (game.storyStep == 8) {
                                this.events.trigger(game.selectedIndex, (byte) 7);
                            }
                            break;
                        case 17:
                            if (game.sceneId == 31) {
                                game.startEvent(game.selectedIndex, (byte) 0);
                            }
                            break;
                        default:
                            break;
                    }
                    game.resetFlags();
                    break;
                // From the cancel prompt, the left key returns to state 0 and replays as a right
                // key there, running the state-0 cancel path below.
                case 5:
                    GameScreen.payState = 0;
                    handleNavigation(-7);
                    break;
            }
        } else if (action == -7) {
            switch (GameScreen.payState) {
                case 0:
                    // Declining on the offer page still runs the item's follow-up event (item 1
                    // excepted) and resets the page and flags, so the game continues without the
                    // purchase.
                    switch (GameScreen.payItem) {
                        case 13:
                            GameScreen.ended = true;
                            if (game.eventId == 23) {
                                game.startEvent(game.selectedIndex, (byte) 23);
                            } else if (game.eventId == 53) {
                                game.startEvent(game.selectedIndex, (byte) 53);
                            }
                            break;
                        case 15:
                            GameScreen.ended = true;
                            if (game.storyStep == 11) {
                                game.startEvent(game.selectedIndex, (byte) 11);
                            } else if (game.storyStep == 18) {
                                game.startEvent(game.selectedIndex, (byte) 18);
                            } else if (game.storyStep == 0) {
                                game.story.advance();
                                game.startEvent(game.selectedIndex, (byte) 3);
                            } else if (game.storyStep == 8) {
                                this.events.trigger(game.selectedIndex, (byte) 7);
                            }
                            break;
                        case 17:
                            if (game.sceneId == 31) {
                                game.startEvent(game.selectedIndex, (byte) 0);
                            }
                            break;
                        default:
                            break;
                    }
                    GameScreen.rankBonus = 0;
                    game.resetFlags();
                    break;
                case 2:
                    GameScreen.rankBonus = 0;
                    // Declining while sending is in progress opens the cancel prompt instead of
                    // leaving.
                    GameScreen.payState = 5;
                    break;
                case 4:
                    GameScreen.ended = true;
                    if (GameScreen.payItem != 9 || GameScreen.payItem != 10) {
                        game.returnToGame(0);
                    }
                    switch (GameScreen.payItem) {
                        case 1:
                            if (!GameScreen.game.missions.hintShown && !GameScreen.game.missions.blocked) {
                                GameScreen.heroes[GameScreen.activeHero].setAction((byte) 0, true);
                                GameScreen.game.missions.requestMove(GameScreen.game.missions.moveY,
                                        GameScreen.game.missions.mode2);
                            }
                            break;
                        case 13:
                            GameScreen.ended = true;
                            if (game.eventId == 23) {
                                game.startEvent(game.selectedIndex, (byte) 23);
                            } else if (game.eventId == 53) {
                                game.startEvent(game.selectedIndex, (byte) 53);
                            }
                            break;
                        case 15:
                            GameScreen.ended = true;
                            if (game.storyStep == 11) {
                                game.startEvent(game.selectedIndex, (byte) 11);
                            } else if (game.storyStep == 18) {
                                game.startEvent(game.selectedIndex, (byte) 18);
                            } else if (game.storyStep == 0) {
                                game.story.advance();
                                game.startEvent(game.selectedIndex, (byte) 3);
                            } else if (game.storyStep == 8) {
                                this.events.trigger(game.selectedIndex, (byte) 7);
                            }
                            break;
                        case 17:
                            if (game.sceneId == 31) {
                                game.startEvent(game.selectedIndex, (byte) 0);
                            }
                            break;
                        default:
                            break;
                    }
                    game.resetFlags();
                    break;
                case 5:
                    // From the cancel prompt, the right key goes back to state 2 and replays as a
                    // confirm, which grants the reward when paySucceeded is set and shows the
                    // success screen.
                    GameScreen.payState = 2;
                    handleNavigation(-6);
                    break;
            }
        }
    }

    private void renderFrame() {
        drawFrame();
    }

    // main draw frame routine
    private void drawFrame() {
        // Every payment screen first fills the full 640 by 360 area and draws the panel, so
        // nothing from the game frame shows through.
        Renderer.fillBackground(GameScreen.graphics, 11765876, 0, 0, 640, 360, 0);
        Renderer.drawPanel(GameScreen.graphics, 0, null, 0, 0, 640, 360, 15450449, 11114075, 11114075);
        switch (GameScreen.payState) {
            case 0:
                drawShopPage();
                break;
            case 1:
                drawText("发送中...", 0, 320, (360 - GameData.fontHeight) / 2, 17);
                break;
            case 3:
                Renderer.drawLabel(GameScreen.graphics, "短信发送失败", 0, GameData.font, 320, 180, 1);
                break;
            case 2:
                drawSent();
                break;
            case 4:
                String[] msg = { "购买成功，请注意存盘！" };
                drawWrappedText(msg, 0, 0, 13, 0, 614, 360, 17);
                // The right-hand label's x is 640 - 6 - 2 * charWidth, which leaves room for two
                // characters inside the 6-pixel margin.
                Renderer.drawLabel(GameScreen.graphics, "确定", 0, GameData.font, 0 + 6,
                        360 - GameData.fontHeight - 6, 0);
                Renderer.drawLabel(GameScreen.graphics, "返回", 0, GameData.font, 640 - 6 - 2 * GameData.charWidth,
                        360 - GameData.fontHeight - 6, 0);
                break;
            case 5:
                drawPaymentCancel();
                break;
            case 6:
                drawText("联网中...", 0, 320, (360 - GameData.fontHeight) / 2, 17);
                break;
        }
    }

    private void drawShopPage() {
        drawShopConfirm();
    }

    private void drawShopConfirm() {
        // A sent count of 0 shows the offer details; any other count shows progress instead.
        if (GameData.smsSent[GameScreen.payItem] == 0) {
            // The item text starts below the five fixed lines, which are spaced by lineHeight from
            // y 16. It is paged with rankBonus inside a box of width 614 whose height leaves room
            // for the buttons.
            int y = 16 + GameData.lineHeight * 5;
            String[] msg = { GameScreen.skillNames[GameScreen.payItem] };
            drawText("尊敬的客户，您即将购买：", 0, 13, 16, 0);
            drawText("游戏名称：诛仙玄兵神雕破苍穹", 0, 13, 16 + GameData.lineHeight, 0);
            drawText(new StringBuffer().append("计费内容：").append(GameData.chargeNames[GameScreen.payItem]).toString(),
                    0, 13, 16 + GameData.lineHeight * 2, 0);
            drawText("服务提供商：示例游戏", 0, 13, 16 + GameData.lineHeight * 3, 0);
            drawText("工作室", 0, 13, 16 + GameData.lineHeight * 4, 0);
            drawWrappedText(msg, GameScreen.rankBonus, 0, 13, y, 614, 360 - (GameData.charWidth) - 32, 0);
            game.drawButtons();
        } else {
            drawSent();
        }
    }

    private void drawSent() {
        drawSentStatus();
    }

    private void drawSentStatus() {
        int y = 16;
        // Reports the sent count, the remaining count, and the sent count plus one as the number
        // to confirm next; for example, with 1 sent and 2 remaining it asks for the second
        // message.
        String msg = new StringBuffer().append("已成功发送").append(GameData.smsSent[GameScreen.payItem]).append("条，")
                .append("还需发送").append(GameData.smsRemaining[GameScreen.payItem]).append("条。").append("请点击确认第")
                .append(GameData.smsSent[GameScreen.payItem] + 1).append("条。").toString();
        drawWrappedText(new String[] { msg }, GameScreen.rankBonus, 0, 13, y, 614, 360 - (GameData.charWidth) - 32, 0);
        game.drawButtons();
    }

    private void startPayment() {
        startPaymentFlow();
    }

    private void startPaymentFlow() {
        sendPayment();
    }

    /**
     * inputBuffer is emptied before the game is notified, so onInputCleared sees an empty buffer.
     */
    public void clearInput() {
        inputText = inputText;
        inputBuffer = "";
        game.onInputCleared();
    }

    public void reset() {
        clearInput();
    }

    void drawText(String s, int color, int x, int y, int align) {
        GameScreen.graphics.setFont(GameData.font);
        GameScreen.graphics.setColor(color);
        // The clip is reset to the full screen because drawWrappedText narrows it.
        GameScreen.graphics.setClip(0, 0, 640, 360);
        GameScreen.graphics.drawString(s, x, y, align);
    }

    /**
     * synchronized allows only one send at a time through this canvas. The catch returns after
     * recording payFailResult, but the finally block still closes the connection, flips smsToggle
     * on success and failure alike, and calls showNotify if play is paused.
     */
    public synchronized void sendSms(String destAddr, String message) {
        String address = destAddr;
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(address);
            TextMessage sms = (TextMessage) connection.newMessage("text");
            sms.setPayloadText(message);
            game.sendMessage(connection, sms);
        } catch (Throwable t) {
            // Any failure while opening, building or sending replaces paySucceeded with
            // payFailResult.
            GameScreen.paySucceeded = GameScreen.payFailResult;
            return;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
            connection = null;
            GameScreen.smsToggle = !GameScreen.smsToggle;
            if (!this.running) {
                showNotify();
            }
        }
    }

    private void drawPaymentCancel() {
        String[] msg = { "你还未完成付费，建议您继续付费。" };
        drawWrappedText(msg, 0, 0, 13, 0, 614, 360, 17);
        Renderer.drawLabel(GameScreen.graphics, "退出", 0, GameData.font, 0 + 6, 360 - GameData.fontHeight - 6, 0);
        Renderer.drawLabel(GameScreen.graphics, "付费", 0, GameData.font, 640 - 6 - 2 * GameData.charWidth,
                360 - GameData.fontHeight - 6, 0);
    }

    private void sendPayment() {
        // The item's 1-based position in this list becomes a two-digit code; for example, item 13
        // is third, giving "03", and an item not in the list keeps index 0, giving "00".
        int[] preIndex = { 1, 15, 13, 4, 2, 17, 10, 9 };
        String code = "";
        int index = 0;
        for (int i = 0; i < preIndex.length; i++) {
            if (preIndex[i] == GameScreen.payItem) {
                index = i + 1;
            }
        }
        if (index < 10) {
            code = new StringBuffer().append(code).append("0").append(index).toString();
        } else {
            code = new StringBuffer().append(code).append(index).toString();
        }
        // The last argument is 40 for item 1 and 20 for every other item.
        GameScreen.paySucceeded = PaymentHelper.requestPayment(app, this,
                GameScreen.skillNames[GameScreen.payItem], "187", "10", code, "01",
                (GameScreen.payItem == 1) ? 40 : 20);
        if (GameScreen.paySucceeded) {
            dispatchCommand(GameScreen.payItem);
            // These are the same eight items as preIndex, so every item with a listed code has its
            // code saved after success.
            if (GameScreen.payItem == 2 || GameScreen.payItem == 9 || GameScreen.payItem == 10
                    || GameScreen.payItem == 15 || GameScreen.payItem == 1 || GameScreen.payItem == 4
                    || GameScreen.payItem == 17 || GameScreen.payItem == 13) {
                String sendNum = code;
                PaymentHelper.savePayment(sendNum, 0);
            }
            game.returnToGame(0);
            GameScreen.payState = 4;
        } else {
            GameScreen.payState = 3;
        }
        // Resetting frameCounter makes the next periodicUpdate on the result screen happen 30
        // ticks later.
        this.frameCounter = 0;
    }

    /**
     * Draws messages wrapped to the box width and paged by msgIndex. It also sets
     * GameScreen.pageCount, which handleNavigation uses to wrap page changes.
     */
    public int drawWrappedText(String[] msgs, int msgIndex, int color, int x, int y, int width, int height, int flags) {
        int lineCount = 0;
        int result = 0;
        // Lines are spaced by charWidth + 1. For example, with charWidth 12, a 614-wide box fits
        // 51 characters per line, and a 360-high box gives 360 / 13 - 1 = 26 lines per page, with
        // one line kept back for the page indicator.
        int lineH = GameData.charWidth + 1;
        int msgsCount = msgs.length;
        int charsPerLine = width / GameData.charWidth;
        int linesPerScreen = height / lineH - 1;
        int skipLines = linesPerScreen * msgIndex;
        int carryover = 0;
        int text = 0;
        int trimCount = 0;
        int trimBase = 0;
        int flag3 = 0;
        boolean lineComplete = false;

        GameScreen.graphics.setClip(x, y, width, height);
        GameScreen.graphics.setColor(color);
        GameScreen.graphics.setFont(GameData.font);

        // A single message drawn with anchor 17 (HCENTER | TOP) is centered vertically when its
        // estimated line count fits on one page; for example, 2 lines of height 13 start at y =
        // (360 - 26) / 2 = 167, with x moved to the screen center 320.
        if (msgsCount == 1 && flags == 17) {
            int estimated = msgs[0].length() / charsPerLine;
            if (estimated < linesPerScreen) {
                y = (360 - (lineH * estimated)) / 2;
                x = 320;
            }
        }

        int i = 0;
        while (i < msgsCount) {
            int remaining = msgs[i].length();
            int cursor = 0;
            while (remaining > cursor) {
                int roomLeft = remaining - cursor;
                int chunkSize = charsPerLine < roomLeft ? charsPerLine : roomLeft;
                // Fits a line: starting from at most charsPerLine characters, it shrinks while the
                // text is wider than the box, and grows while it is narrower than the box minus
                // one character and the message has not ended.
                while (!lineComplete) {
                    int measure = GameData.font.substringWidth(msgs[i], cursor, chunkSize);
                    if (measure > width) {
                        chunkSize -= 1;
                        continue;
                    }
                    boolean atBoundary = measure <= width && measure >= width - GameData.charWidth;
                    boolean atEnd = (cursor + chunkSize) == remaining;
                    if (atBoundary || atEnd) {
                        lineComplete = true;
                        continue;
                    }
                    chunkSize += 1;
                }

                // Only lines on the requested page are drawn, with the clip opened to the full
                // screen; text counts the lines drawn so the page stops at linesPerScreen.
                if (lineCount - skipLines >= 0 && text < linesPerScreen) {
                    GameScreen.graphics.setClip(0, 0, 640, 360);
                    GameScreen.graphics.drawSubstring(msgs[i], cursor, chunkSize, x, y + lineH * text, flags);
                    text++;
                }
                lineCount++;
                cursor += chunkSize;
                lineComplete = false;
            }
            i++;
        }
        // Counts every wrapped line, drawn or not; for example, 30 lines at 26 per page give 30 /
        // 26 + 1 = 2 pages, and exactly 26 lines also give 2.
        GameScreen.pageCount = lineCount / linesPerScreen + 1;
        if (GameScreen.pageCount > 1) {
            // The page indicator "<page/total>" is centered in the last line of the box and
            // appears only when more than one page exists.
            GameScreen.graphics.drawString(
                    new StringBuffer().append("<").append(msgIndex + 1).append("/").append(GameScreen.pageCount)
                            .append(">").toString(),
                    x + width / 2, y + height - lineH, 17);
        }
        return result;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
