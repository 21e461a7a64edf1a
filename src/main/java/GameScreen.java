import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Base of the four screens (0 map, 1 title, 2 battle, 3 loading). The host canvas calls the hooks:
 * onRepeat is a key press, onRelease a key release, onDrag a pointer press, onTap a pointer drag,
 * stop2 paints, reset runs one tick and update releases the screen before it is left. The statics
 * are shared by every screen: the image sets, the text tables, the party and the purchase state.
 */
public class GameScreen {
    // The host canvas. MainScreen.attach sets it before anything reads it.
    public static GameScreen2 game;

    public static Image[] uiImages;
    public static Image[] titleText;
    public static Image[] iconImages;
    public static Image[] bannerImages;
    public static Image[] backgroundImages;
    public static Image[] frameImages;
    // Edge images of a map smaller than the 640x360 view: _1/_2 at the sides, _3/_4 above and below.
    public static Image buttonImage;
    public static Image panelImage;
    public static Image bgImage;
    public static Image overlayImage;
    // The text tables, by GameScreen2.loadStrings slot. A string is int[][], one int[] per character.
    public static int[][][][] sprites;

    // The whole cast and the party: partyOrder holds hero indices, the first partySize are in the party.
    public static Camera[] heroes;
    public static short activeHero;
    public static int partySize;
    public static short[] partyOrder;
    // The bag: one EquipmentData per item id with its copy count, kept in id order.
    public static Vector bag = new Vector();
    // The two crafting inputs.
    public static EquipmentData[] equipSlots = new EquipmentData[2];

    // The Graphics of the paint in progress; null outside paint.
    public static Graphics graphics;
    // dirty asks for a repaint this tick; ended asks the screen to redraw its background.
    public static boolean dirty;
    public static boolean ended = true;
    public static long playTime;

    public static boolean soundEnabled = true;
    public static int currentTrack = -1;
    public static int trackLoops;
    // The track the screens last chose; -1 so the first choice always starts it.
    public static int musicIndex = -1;
    private static Player player;

    // The SMS purchase pages. While payMode is set the canvas paints and routes input to them.
    public static boolean payMode;
    public static int payState;
    public static int payItem;
    public static boolean paySucceeded;
    public static final boolean payFailResult = false;
    public static boolean smsToggle;
    // The page of the wrapped purchase text and the page count of the last wrapped text.
    public static int rankBonus;
    public static int pageCount = 1;
    // The product text of each purchase, by payItem.
    public static String[] skillNames = {
        "", "开启完整游戏，继续后面的冒险旅程。", "获得一件珍贵道具。", "全队伍完全恢复。", "开启新的区域。",
        "", "", "", "", "战斗失败时全员复活，继续战斗。", "在战斗中使用特殊技能。", "", "",
        "增加五十次道具使用次数。", "", "获得六千金币。", "", "开启特殊场所的功能。"
    };

    // The tutorial guide. The canvas reads it on every paint, so it is never null.
    public static Tutorials mapState = new Tutorials();

    // Screen kind: 0 map, 1 title, 2 battle, 3 loading.
    public byte state;
    // The sub-state of the screen.
    public byte selectedIndex;
    // The host, as the subclasses call it.
    public GameScreen2 app;
    public GameScreen2 owner;
    // The dialog script shown by the map and battle screens.
    public Story story = new Story();
    // Where the purchase pages send the screen back after a shortage or a missing charge.
    public int storyStep;
    public int eventId;
    public int sceneId;
    // Ticks counted by the screen's own timed waits.
    public int frameCount;

    // List cursor: row, column and scroll of the list or grid on screen.
    public int selectedItem;
    public short selectedGroup;
    public int scrollStep;
    public Vector filteredItems = new Vector();
    // The highlighted item of the list and the crafting result.
    public EquipmentData currentPlayer;
    public EquipmentData selectedEquip;
    // Purchase quantity and total price.
    public int itemKind;
    public int itemCount;
    // The list cursor saved before a touch, to see whether the touch moved it (the battle and the
    // map menus keep it under two names).
    public int previousIndex;
    public int previousGroup;
    public int windowX;
    public int windowY;
    // The states the store goes back to after an event or a purchase.
    public int nextDelay;
    public int nextPhase;
    public int pendingDelay;
    // Row indexes of the skills the chosen hero can use; null when there are none.
    public int[] availableIndexes;
    // The message shown in a message box, an index into the tip table sprites[7].
    public int level;
    // The state to return to after a shop, a tutorial or a picture.
    public byte pageIndex;
    // The save-slot cursor, 0..2.
    public byte focusedRow;
    // The bag tab, 0..4, and whether the focus is on the list rather than the tab bar.
    public byte tabIndex;
    public boolean hasPendingLoad;
    // The stat changes the detail box shows, and the bar animation of hp/mp changes.
    public int[] levelData;
    public int[][][] mapTiles;
    // Picture screen: mode 0 text, 1 a CG image, 2 an animation; stageIndex is the picture or
    // animation id, animTick and animCounter its frame and the ticks on that frame.
    public int mode;
    public int stageIndex;
    public int animTick;
    public int animCounter;
    // The fade swing of the picture screen: seed is the hold at each end (-1: driven by keys),
    // choice counts up to it, selectedRow holds {level, direction, bounce done}.
    public int seed;
    public int choice;
    public int[] selectedRow = new int[3];
    // A translucent 640x52 strip behind dialog text.
    public int[] screenBuffer;
    // Members who joined or left the party since the game began.
    public int gold;
    // The per-game list resetGame empties.
    public Vector enemies = new Vector();
    // The state the store goes back to after a purchase.
    public int pendingMode;
    // A tutorial battle is still owed once the story ends.
    public boolean pendingTutorial;
    // The store's command list: entry 0 is the shop, entry i > 0 sells purchase sortedOrder[i - 1].
    public byte[] sortedOrder = {1, 15, 13, 4, 2, 17};
    public int[] sortedOffsets = new int[sortedOrder.length + 1];
    // Missions whose failure resets the hint timer.
    public short[] watchedMissions = new short[0];
    public int watchTimer;
    public boolean watchFlag;

    public GameScreen() {
    }

    // ---- hooks the canvas calls; the screens override them ----

    /** A key press, already normalised by the canvas. */
    public void onRepeat(int key) {
    }

    /** A key release; a pointer release arrives as -2. */
    public void onRelease(int key) {
    }

    /** A pointer press. */
    public void onDrag(int x, int y) {
    }

    /** A pointer drag. */
    public void onTap(int x, int y) {
    }

    /** Paints the screen into graphics. */
    public void stop2() {
    }

    /** One tick of logic. */
    public void reset() {
    }

    /** Releases what the screen holds before another screen takes over. */
    public void update() {
    }

    /** Gives the screen its host when it becomes current. */
    public void setHost(GameScreen2 host) {
        app = host;
        owner = host;
    }

    /** The per-state resource swap of a state switch. */
    public void onKeyInput(byte prev, byte next) {
    }

    /** The canvas cleared its text input. */
    public void onInputCleared() {
    }

    /**
     * Switches the sub-state: the resources are swapped first, so the entry work still sees the
     * previous state, then the new state is stored and a full redraw is asked for.
     */
    public void changeState(byte prev, byte next) {
        onKeyInput(prev, next);
        selectedIndex = next;
        ended = true;
        dirty = false;
    }

    /** GameScreen2's names for changeState (the pay pages' returns). */
    public void startEvent(byte prev, byte next) {
        changeState(prev, next);
    }

    public void trigger(byte prev, byte next) {
        changeState(prev, next);
    }

    public void setMode(byte prev, byte next) {
        changeState(prev, next);
    }

    // ---- images ----

    /**
     * Loads the images ids of set prefix ("n" UI, "b" battle banners, "cg" pictures, "l" loading
     * bar, "sm" title icons) into dst[id] from /<prefix><id>.png. A slot already loaded is kept.
     */
    public void loadImages(Image[] dst, int[] ids, String prefix) {
        for (int i = 0; i < ids.length; i++) {
            if (dst[ids[i]] == null) {
                try {
                    dst[ids[i]] = Renderer.loadImage("/" + prefix + ids[i] + ".png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Frees the images ids of dst. */
    public void clearImages(Image[] dst, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            dst[ids[i]] = null;
        }
    }

    public void unloadImages(Image[] dst, int[] ids) {
        clearImages(dst, ids);
    }

    // ---- music ----

    /**
     * Plays track from /mu/<track>.mid; loops -1 repeats it for ever. The track is remembered even
     * when it cannot be played, so a resume asks for the same one. A missing file or audio device
     * leaves the game silent.
     */
    public void playTrack(int track, int loops) {
        stopAllPlayers();
        currentTrack = track;
        trackLoops = loops;
        if (!soundEnabled || track < 0) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream("/mu/" + track + ".mid");
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            // MIDP takes -1 for endless play and does not accept 0.
            player.setLoopCount(loops == -1 ? -1 : Math.max(1, loops));
            player.start();
        } catch (Throwable t) {
            player = null;
        }
    }

    /** Stops the music; currentTrack is kept so showNotify can start it again. */
    public void stopAllPlayers() {
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Throwable t) {
            }
            player = null;
        }
    }

    /** The music track of map row levelIndex (column 2 of GameData.nfValues). */
    public int getSkillCost(int levelIndex) {
        if (GameData.nfValues == null || levelIndex < 0 || levelIndex >= GameData.nfValues.length) {
            return 1;
        }
        return GameData.nfValues[levelIndex][2];
    }

    // ---- input helpers ----

    /** True when point (px, py) lies inside the rectangle x, y, w, h. */
    public boolean drawFrame(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * Moves a list cursor one row for key -1 (up) or -2 (down), wrapping at both ends, and returns
     * the new row. total is the row count; visible and the scroll are kept in scrollStep so the
     * cursor row stays on screen.
     */
    public int drawTabs(int key, int total, int visible, int cur) {
        if (total <= 0) {
            return 0;
        }
        if (key == -1) {
            cur = cur > 0 ? cur - 1 : total - 1;
        } else if (key == -2) {
            cur = cur < total - 1 ? cur + 1 : 0;
        }
        if (visible > 0) {
            if (cur < scrollStep) {
                scrollStep = cur;
            } else if (cur >= scrollStep + visible) {
                scrollStep = cur - visible + 1;
            }
        }
        return cur;
    }

    // ---- the SMS purchase pages ----

    /** Sends the purchase message; it returns only when the send is done. */
    public void sendMessage(MessageConnection connection, TextMessage message) throws java.io.IOException {
        connection.send(message);
        paySucceeded = true;
    }

    /**
     * Opens the purchase page of item: the canvas then paints the pages and routes the keys to
     * them until resetFlags.
     */
    public void startBattle(byte item) {
        if (payMode) {
            return;
        }
        payItem = item;
        payState = 0;
        rankBonus = 0;
        paySucceeded = false;
        pageCount = 1;
        payMode = true;
        ended = true;
        // The pages take the keys, so the release of a walking arrow never reaches the map: the
        // leader stops here, or on leaving the pages it would walk on into the same gated area.
        if (state == 0 && selectedIndex == 0 && heroes != null && heroes[activeHero] != null) {
            heroes[activeHero].setState((byte) 0, true);
        }
    }

    /** Battle's name for startBattle. */
    public void triggerEvent(byte item) {
        startBattle(item);
    }

    /** Leaves the purchase pages; the screen redraws itself on its next paint. */
    public void resetFlags() {
        payMode = false;
        payState = 0;
        rankBonus = 0;
        ended = true;
        dirty = true;
    }

    /**
     * Called when the purchase pages are done. A paid item is recorded in GameData.flags, which is
     * what every offer tests; on the map the screen goes back to sub-state sub.
     */
    public void returnToGame(int sub) {
        if (paySucceeded && payItem >= 0 && payItem < GameData.flags.length) {
            GameData.flags[payItem] = true;
        }
        if (state == 0 && selectedIndex != sub) {
            changeState(selectedIndex, (byte) sub);
        }
        ended = true;
    }

    /** Purchase 1: the full game. */
    public void addGold() {
        GameData.flags[1] = true;
    }

    /** Adds one copy of item id to the bag, which stays in id order. */
    public static void grantItems(int id) {
        int at = bag.size();
        for (int i = 0; i < bag.size(); i++) {
            EquipmentData e = (EquipmentData) bag.elementAt(i);
            if (e.id == id) {
                e.count++;
                return;
            }
            if (e.id > id) {
                at = i;
                break;
            }
        }
        EquipmentData e = new EquipmentData();
        e.init((short) id);
        e.count = 1;
        bag.insertElementAt(e, at);
    }

    /** Takes one copy of item id out of the bag; the entry goes when its count reaches 0. */
    public static void removeItem(short id) {
        for (int i = 0; i < bag.size(); i++) {
            EquipmentData it = (EquipmentData) bag.elementAt(i);
            if (it.id == id) {
                if (--it.count <= 0) {
                    bag.removeElementAt(i);
                }
                return;
            }
        }
    }

    /** The copies of item id in the bag. */
    public static int countItem(int id) {
        for (int i = 0; i < bag.size(); i++) {
            EquipmentData e = (EquipmentData) bag.elementAt(i);
            if (e.id == id) {
                return e.count;
            }
        }
        return 0;
    }

    /** Purchase 3: grants the listed items, or with null restores the whole cast. */
    public void applyReward(int[] ids) {
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                grantItems(ids[i]);
            }
            return;
        }
        for (int i = 0; heroes != null && i < heroes.length; i++) {
            heroes[i].hp = heroes[i].maxHp;
            heroes[i].mp = heroes[i].maxMp;
        }
    }

    /** Purchase 4: opens map area n. */
    public void unlockStage(int n) {
        GameData.unlocked[n] = true;
    }

    /** Purchase 9: the defeated party rises again and the battle goes on. */
    public void unlockOne() {
        game.events.setupBattle();
    }

    /** Purchase 10: the leading hero casts the purchased battle skill. */
    public void unlockTwo() {
        game.events.startSkill();
    }

    /** Purchase 13: n more uses of the charged items. */
    public void addTime(int n) {
        Camera.charges += n;
    }

    /** Purchase 15: n gold. */
    public void addCoins(int n) {
        Camera.gold += n;
    }

    /** Purchase 17: switches the special place's service. */
    public void toggleFlag() {
        GameData.flags[17] = !GameData.flags[17];
    }

    /** The soft-key labels of the purchase pages: confirm on the left, back on the right. */
    public void drawButtons() {
        Renderer.drawLabel(graphics, "确定", 0, GameData.font, 6, 360 - GameData.fontHeight - 6, 0);
        Renderer.drawLabel(graphics, "返回", 0, GameData.font, 640 - 6 - 2 * GameData.charWidth,
                360 - GameData.fontHeight - 6, 0);
    }

    // ---- drawing shared by the screens ----

    /** The tutorial bubble: a framed box across the bottom of the screen with the step's text. */
    public void drawGuide(int[][] text) {
        if (text == null) {
            return;
        }
        graphics.setClip(0, 0, 640, 360);
        graphics.setColor(0x202020);
        graphics.fillRect(40, 270, 560, 70);
        graphics.setColor(0xEBC151);
        graphics.drawRect(40, 270, 559, 69);
        Renderer.font.drawString(text, 320, 294, 2, -1, -1, 0xFFFFFF, null, -1, true);
    }

    /**
     * The shop grid: the items of filteredItems in cells of GameData.panelSize size, the cursor
     * on cell (selectedItem, selectedGroup) when focus is set, the gold and the description of the
     * highlighted item below.
     */
    public void drawShopList(int x, int y, boolean focus) {
        int w = 640 - 2 * x;
        int h = 360 - 2 * y;
        int cellW = Math.max(1, GameData.panelSize[0]);
        int cellH = Math.max(1, GameData.panelSize[1]);
        int cols = Math.max(1, 234 / cellW);
        int rows = Math.max(1, 200 / cellH);
        graphics.setClip(0, 0, 640, 360);
        // The panel has no fill of its own: the dark ground keeps the white cursor and the
        // white description readable over the map.
        graphics.setColor(0x1E1A2E);
        graphics.fillRect(x, y, w, h);
        Renderer.drawPanel(graphics, 0, null, x, y, w, h, 0xEBC151, 0xA9965B, 0xA9965B);
        int gx = x + (w - cols * cellW) / 2;
        int gy = y + 12;
        int first = scrollStep * cols;
        for (int i = first; i < filteredItems.size() && i < first + rows * cols; i++) {
            EquipmentData item = (EquipmentData) filteredItems.elementAt(i);
            int cx = gx + (i % cols) * cellW;
            int cy = gy + (i / cols - scrollStep) * cellH;
            graphics.setColor(0x3A2A1A);
            graphics.fillRect(cx + 1, cy + 1, cellW - 2, cellH - 2);
            if (item.id >= 0 && item.id < sprites[5].length) {
                Renderer.font.drawString(sprites[5][item.id], cx + cellW / 2, cy + 2, 2, -1, -1, 0xFFFFFF, null, -1, true);
            }
            graphics.setColor(0xFFCC33);
            graphics.drawString(String.valueOf(item.price), cx + cellW - 2, cy + cellH - 2,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
        if (focus) {
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(gx + selectedGroup * cellW, gy + (selectedItem - scrollStep) * cellH, cellW - 1, cellH - 1);
        }
        graphics.setColor(0xFFCC33);
        graphics.drawString(String.valueOf(Camera.gold), x + w - 10, y + h - 10, Graphics.RIGHT | Graphics.BOTTOM);
        if (currentPlayer != null && currentPlayer.id >= 0 && currentPlayer.id < sprites[6].length) {
            Renderer.font.drawString(sprites[6][currentPlayer.id], x + 12, gy + rows * cellH + 8, 0, -1, -1, 0xFFFFFF, null, -1, true);
        }
    }

    /**
     * The panel of one battle unit: its name, level and hp/mp bars in a 216x114 box. highlight
     * draws the frame in the cursor colour.
     */
    public void drawUnitPanel(int x, int y, MapObject unit, boolean highlight) {
        if (unit == null) {
            return;
        }
        graphics.setClip(0, 0, 640, 360);
        graphics.setColor(0x1A1410);
        graphics.fillRect(x + 2, y + 2, 212, 110);
        graphics.setColor(highlight ? 0xEBC151 : 0xA9965B);
        graphics.drawRect(x + 1, y + 1, 213, 111);
        int[][] name = unitName(unit);
        if (name != null) {
            Renderer.font.drawString(name, x + 10, y + 8, 0, -1, -1, 0xFFCC33, null, -1, true);
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawString("Lv " + unit.level, x + 206, y + 8, Graphics.RIGHT | Graphics.TOP);
        drawBar(x + 10, y + 40, 196, unit.hp, unit.maxHp, 0xD03030);
        drawBar(x + 10, y + 72, 196, unit.mp, unit.maxMp, 0x3050D0);
    }

    /**
     * The status page of party member unitIndex (a slot of partyOrder): the unit panel on top,
     * then its stats.
     */
    public void drawUnitPanel(int x, int y, int unitIndex, boolean highlight) {
        if (unitIndex < 0 || unitIndex >= partySize) {
            return;
        }
        Camera hero = heroes[partyOrder[unitIndex]];
        int w = 640 - 2 * x;
        int h = 360 - 2 * y;
        graphics.setClip(0, 0, 640, 360);
        Renderer.drawPanel(graphics, 0, null, x, y, w, h, 0xEBC151, 0xA9965B, 0xA9965B);
        drawUnitPanel(x + (w - 216) / 2, y + 10, hero, highlight);
        int[] values = { hero.attack, hero.defense, hero.magic, hero.resist, hero.agility, hero.luck };
        for (int i = 0; i < values.length; i++) {
            int row = y + 140 + (i / 2) * 28;
            int col = x + 24 + (i % 2) * (w / 2);
            if (sprites[9] != null && i < sprites[9].length) {
                Renderer.font.drawString(sprites[9][i], col, row, 0, -1, -1, 0xFFCC33, null, -1, true);
            }
            graphics.setColor(0xFFFFFF);
            graphics.drawString(String.valueOf(values[i]), col + w / 2 - 40, row, Graphics.RIGHT | Graphics.TOP);
        }
    }

    // The name of a unit: heroes from the general names, monsters from the monster names.
    private int[][] unitName(MapObject unit) {
        int[][][] table = sprites[unit.side == 0 ? 0 : 1];
        if (table == null || unit.mapId < 0 || unit.mapId >= table.length) {
            return null;
        }
        return table[unit.mapId];
    }

    // A value bar with its numbers.
    private void drawBar(int x, int y, int w, int value, int max, int color) {
        graphics.setColor(0x404040);
        graphics.fillRect(x, y, w, 10);
        if (max > 0) {
            graphics.setColor(color);
            graphics.fillRect(x, y, w * Math.max(0, Math.min(value, max)) / max, 10);
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawString(value + "/" + max, x + w, y + 12, Graphics.RIGHT | Graphics.TOP);
    }

    // ---- dialogs ----

    /**
     * Loads dialog slot of the dialog file path into story. The file holds: short slotCount; per
     * slot short sceneCount; per scene three info shorts (speaker row of sprites[8], a spare, the
     * scene animation - 301), short lineCount and the lines as UTF strings. Slots before the wanted
     * one are read through and dropped.
     */
    public void loadStory(Story target, short slot, String path) {
        loadDialog(target, slot, path);
    }

    public void loadDialog(Story target, short slot, String path) {
        target.finish();
        target.sceneLines = new int[0][][][];
        target.sceneInfo = new short[0][3];
        DataInputStream dataIn = null;
        try {
            dataIn = new DataInputStream(getClass().getResourceAsStream(path));
            int slots = dataIn.readShort();
            for (int s = 0; s < slots && s <= slot; s++) {
                int scenes = dataIn.readShort();
                int[][][][] lines = new int[scenes][][][];
                short[][] info = new short[scenes][3];
                for (int i = 0; i < scenes; i++) {
                    for (int j = 0; j < 3; j++) {
                        info[i][j] = dataIn.readShort();
                    }
                    lines[i] = new int[dataIn.readShort()][][];
                    for (int j = 0; j < lines[i].length; j++) {
                        lines[i][j] = toText(dataIn.readUTF());
                    }
                }
                if (s == slot) {
                    target.sceneLines = lines;
                    target.sceneInfo = info;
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
     * Loads dialog slot of path into the tutorial guide: every line of every scene, in order, is
     * one guide text, so a guide step is a line index.
     */
    public void loadDialog(Tutorials guide, short slot, String path) {
        Story lines = new Story();
        loadDialog(lines, slot, path);
        int count = 0;
        for (int i = 0; i < lines.sceneLines.length; i++) {
            count += lines.sceneLines[i].length;
        }
        int[][][] texts = new int[count][][];
        count = 0;
        for (int i = 0; i < lines.sceneLines.length; i++) {
            for (int j = 0; j < lines.sceneLines[i].length; j++) {
                texts[count++] = lines.sceneLines[i][j];
            }
        }
        guide.setTexts(texts, slot);
    }

    // A string in the text-table form: one int[] {char code} per character.
    private static int[][] toText(String line) {
        int[][] text = new int[line.length()][];
        for (int i = 0; i < text.length; i++) {
            text[i] = new int[] { line.charAt(i) };
        }
        return text;
    }
}
