import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The title screen (state 1). Sub-state 0 is the opening page, 1 the main menu, 2 the save slots
 * to load from, 3 the help pages, 4 the about page and 5 the sound setting. The other screens come
 * back to it with sub-state 1. The menu rows are the text table pageMenu (sprites[13]): new game,
 * continue, sound, help, about, exit.
 */
public class MainScreen extends GameScreen {
    // Per save slot: above -1 when the slot holds a save.
    public static byte[] slotFlags = { -1, -1, -1 };

    // The main-menu rows, in the order of sprites[13].
    static final int ITEM_NEW = 0;
    static final int ITEM_LOAD = 1;
    static final int ITEM_SOUND = 2;
    static final int ITEM_HELP = 3;
    static final int ITEM_ABOUT = 4;
    static final int ITEM_EXIT = 5;
    static final int MENU_X = 220;
    static final int MENU_Y = 150;
    static final int ROW_H = 30;

    // The column of the moving light band on the title picture.
    private int shine;

    public MainScreen() {
        state = 1;
    }

    /**
     * Takes the host before anything else reads GameScreen.game, and loads what the first page
     * needs: this screen is not entered through the loading screen the first time.
     */
    public void attach(GameScreen2 host) {
        game = host;
        setHost(host);
        loadTitleAssets();
        if (soundEnabled) {
            musicIndex = 0;
            playTrack(musicIndex, -1);
        }
    }

    /** The title icons and pictures, as the loading screen loads them for this screen. */
    private void loadTitleAssets() {
        loadImages(iconImages, new int[] { 0, 1, 2, 3, 4 }, "sm");
        if (iconImages[3] != null) {
            Renderer.imageWidth = iconImages[3].getWidth();
            Renderer.imageHeight = iconImages[3].getHeight();
            Renderer.pixels = new int[Renderer.imageWidth * Renderer.imageHeight];
            Renderer.backup = new int[Renderer.imageWidth * Renderer.imageHeight];
            iconImages[3].getRGB(Renderer.pixels, 0, Renderer.imageWidth, 0, 0, Renderer.imageWidth,
                    Renderer.imageHeight);
            clearImages(iconImages, new int[] { 3 });
        }
        loadImages(uiImages, new int[] { 9, 29 }, "n");
    }

    /** Marks the slots that hold a save: record 1 of store "save<n>" begins with a byte >= 0. */
    public static void readSlotFlags() {
        for (int i = 0; i < slotFlags.length; i++) {
            slotFlags[i] = -1;
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("save" + i, false);
                if (store.getNumRecords() > 0) {
                    byte[] data = store.getRecord(1);
                    if (data != null && data.length > 0 && data[0] >= 0) {
                        slotFlags[i] = data[0];
                    }
                }
            } catch (Exception e) {
                // No store: the slot is empty.
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void setHost(GameScreen2 host) {
        super.setHost(host);
        // Coming back from a game: the saves may have changed.
        readSlotFlags();
        selectedItem = 0;
        scrollStep = 0;
    }

    /** Leaving for a game: the title pictures are freed. */
    public void update() {
        clearImages(iconImages, new int[] { 0, 1, 2, 3, 4 });
        clearImages(uiImages, new int[] { 9, 29 });
        Renderer.pixels = null;
        Renderer.backup = null;
        System.gc();
    }

    public void onKeyInput(byte prev, byte next) {
        selectedItem = 0;
        scrollStep = 0;
        if (next == 1 && iconImages[0] == null) {
            loadTitleAssets();
        }
    }

    // ---- input ----

    public void onRepeat(int key) {
        ended = true;
        switch (selectedIndex) {
            case 0:
                changeState(selectedIndex, (byte) 1);
                break;
            case 1:
                onMenuKey(key);
                break;
            case 2:
                onSlotKey(key);
                break;
            case 3:
            case 4:
                onTextKey(key);
                break;
            case 5:
                onSoundKey(key);
                break;
        }
    }

    private int menuCount() {
        return sprites[13] != null ? Math.min(sprites[13].length, ITEM_EXIT + 1) : ITEM_EXIT + 1;
    }

    private void onMenuKey(int key) {
        switch (key) {
            case -1:
            case -2:
                selectedItem = drawTabs(key, menuCount(), 0, selectedItem);
                break;
            case -6:
                choose(selectedItem);
                break;
            case -7:
                selectedItem = ITEM_EXIT;
                break;
        }
    }

    private void choose(int item) {
        switch (item) {
            case ITEM_NEW:
                newGame();
                break;
            case ITEM_LOAD:
                changeState(selectedIndex, (byte) 2);
                break;
            case ITEM_SOUND:
                changeState(selectedIndex, (byte) 5);
                break;
            case ITEM_HELP:
                changeState(selectedIndex, (byte) 3);
                break;
            case ITEM_ABOUT:
                changeState(selectedIndex, (byte) 4);
                break;
            case ITEM_EXIT:
                stopAllPlayers();
                game.requestExit();
                break;
        }
    }

    private void onSlotKey(int key) {
        switch (key) {
            case -1:
            case -2:
                selectedItem = drawTabs(key, slotFlags.length, 0, selectedItem);
                break;
            case -6:
                // Only a used slot can be loaded.
                if (slotFlags[selectedItem] > -1) {
                    loadGame(selectedItem);
                }
                break;
            case -7:
                changeState(selectedIndex, (byte) 1);
                break;
        }
    }

    private void onTextKey(int key) {
        int[][][] table = selectedIndex == 3 ? sprites[17] : sprites[16];
        int rows = table != null ? table.length : 0;
        switch (key) {
            case -1:
                if (scrollStep > 0) {
                    scrollStep--;
                }
                break;
            case -2:
                if (scrollStep < rows - textRows()) {
                    scrollStep++;
                }
                break;
            case -6:
            case -7:
                changeState(selectedIndex, (byte) 1);
                break;
        }
    }

    private void onSoundKey(int key) {
        switch (key) {
            case -1:
            case -2:
            case -3:
            case -4:
                selectedItem = 1 - selectedItem;
                break;
            case -6:
                setSound(selectedItem == 0);
                changeState(selectedIndex, (byte) 1);
                break;
            case -7:
                changeState(selectedIndex, (byte) 1);
                break;
        }
    }

    private void setSound(boolean on) {
        soundEnabled = on;
        if (on) {
            musicIndex = 0;
            playTrack(musicIndex, -1);
        } else {
            stopAllPlayers();
        }
    }

    /** A tap picks the row under it; a tap on the picked row confirms it. */
    public void onDrag(int x, int y) {
        ended = true;
        switch (selectedIndex) {
            case 0:
                changeState(selectedIndex, (byte) 1);
                return;
            case 1:
            case 2: {
                int count = selectedIndex == 1 ? menuCount() : slotFlags.length;
                for (int i = 0; i < count; i++) {
                    if (drawFrame(x, y, MENU_X, MENU_Y + i * ROW_H, 640 - 2 * MENU_X, ROW_H)) {
                        if (i == selectedItem) {
                            onRepeat(-6);
                        } else {
                            selectedItem = i;
                        }
                        return;
                    }
                }
                break;
            }
            case 5:
                for (int i = 0; i < 2; i++) {
                    if (drawFrame(x, y, MENU_X, MENU_Y + i * ROW_H, 640 - 2 * MENU_X, ROW_H)) {
                        selectedItem = i;
                        onRepeat(-6);
                        return;
                    }
                }
                break;
            default:
                break;
        }
        // The soft-key corners: back on the right, confirm on the left.
        if (drawFrame(x, y, 600, 330, 40, 30)) {
            onRepeat(-7);
        } else if (drawFrame(x, y, 0, 330, 40, 30)) {
            onRepeat(-6);
        }
    }

    // ---- starting a game ----

    /**
     * A new game: the cast is built from the tables, the first two heroes form the party at the
     * start map's spawn point, the start missions are made active and the map screen is entered.
     */
    private void newGame() {
        BattleScreen map = game.missions;
        map.resetGame();
        bag.removeAllElements();
        equipSlots[0] = null;
        equipSlots[1] = null;
        Camera.gold = 0;
        int count = GameData.generalValues != null ? GameData.generalValues.length : 0;
        heroes = new Camera[count];
        partyOrder = new short[count];
        for (int i = 0; i < count; i++) {
            heroes[i] = new Camera(i);
            partyOrder[i] = (short) i;
        }
        partySize = Math.min(2, count);
        for (int i = 0; i < partySize; i++) {
            heroes[i].active = true;
            heroes[i].visible = true;
        }
        activeHero = partyOrder[0];
        // Only the missions flagged to start with the game are active.
        for (int i = 0; i < map.frameSets.length; i++) {
            map.frameSets[i].active = 0;
            map.frameSets[i].counter = 0;
        }
        // A game quit to the title leaves its story behind; the new one starts without it.
        java.util.Arrays.fill(GameData.switches, false);
        Camera.points = 0;
        Camera.sharedPoints = 0;
        map.hiddenUnlocked = false;
        map.activeIds.removeAllElements();
        map.activeRects.removeAllElements();
        for (int i = 0; i < GameData.startMissions.size(); i++) {
            map.drawRecordPreview(((Integer) GameData.startMissions.elementAt(i)).intValue());
        }
        // The start map, after the missions because an active mission may replace its layout. A
        // hero left on tile (0,0) is placed at the spawn point when the map is set up.
        BattleScreen.gameState.map = null;
        BattleScreen.gameState.loadNpc((short) GameData.spawnData[0], (short) GameData.spawnData[1]);
        game.layout.enter(this, map, (byte) 0, true);
    }

    /** Loads save slot and enters the map screen where the save was made. */
    private void loadGame(int slot) {
        game.missions.loadRecord(slot);
        game.layout.enter(this, game.missions, (byte) 0, true);
    }

    // ---- tick and paint ----

    public void reset() {
        frameCount++;
        // The light band crosses the title picture, then waits a second before the next pass.
        shine += 6;
        if (shine > Renderer.imageWidth + 25 * 6) {
            shine = -40;
        }
    }

    public void stop2() {
        graphics.setClip(0, 0, 640, 360);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 640, 360);
        if (uiImages[29] != null) {
            graphics.drawImage(uiImages[29], 320, 180, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawTitle();
        switch (selectedIndex) {
            case 0:
                // A blinking marker asks for any key.
                if (frameCount / 10 % 2 == 0) {
                    graphics.setColor(0xEBC151);
                    graphics.fillTriangle(312, 280, 328, 280, 320, 292);
                }
                break;
            case 1:
                drawMenu(sprites[13], menuCount());
                break;
            case 2:
                drawSlots();
                break;
            case 3:
                drawText(sprites[17]);
                break;
            case 4:
                drawText(sprites[16]);
                break;
            case 5:
                drawMenu(sprites[15], 2);
                break;
        }
    }

    /**
     * The title picture from the pixels of icon 3, with a light band that brightens the columns it
     * passes.
     */
    private void drawTitle() {
        int w = Renderer.imageWidth;
        int h = Renderer.imageHeight;
        if (Renderer.pixels == null || w <= 0 || h <= 0) {
            if (uiImages[9] != null) {
                graphics.drawImage(uiImages[9], 320, 20, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        for (int i = 0; i < Renderer.pixels.length; i++) {
            int p = Renderer.pixels[i];
            int col = i % w - (i / w) / 2;
            if (col >= shine && col < shine + 16 && (p >>> 24) != 0) {
                p = (p & 0xFF000000) | ((p & 0xFEFEFE) >> 1) + 0x7F7F7F;
            }
            Renderer.backup[i] = p;
        }
        graphics.drawRGB(Renderer.backup, 0, w, (640 - w) / 2, 20, w, h, true);
    }

    private void drawMenu(int[][][] rows, int count) {
        for (int i = 0; i < count; i++) {
            int y = MENU_Y + i * ROW_H;
            if (i == selectedItem) {
                graphics.setColor(0x6A4A2A);
                graphics.fillRect(MENU_X, y, 640 - 2 * MENU_X, ROW_H - 4);
                graphics.setColor(0xEBC151);
                graphics.drawRect(MENU_X, y, 640 - 2 * MENU_X - 1, ROW_H - 5);
            }
            if (i < iconImages.length && iconImages[i] != null && selectedIndex == 1) {
                graphics.drawImage(iconImages[i], MENU_X + 8, y + (ROW_H - 4) / 2, Graphics.LEFT | Graphics.VCENTER);
            }
            if (rows != null && i < rows.length) {
                Renderer.font.drawString(rows[i], 320, y + 4, 2, -1, -1, i == selectedItem ? 0xFFCC33 : 0xFFFFFF,
                        null, -1, true);
            }
        }
    }

    /** The save slots: a used slot shows its marker value, an empty one a dash. */
    private void drawSlots() {
        for (int i = 0; i < slotFlags.length; i++) {
            int y = MENU_Y + i * ROW_H;
            graphics.setColor(i == selectedItem ? 0x6A4A2A : 0x2A1A0A);
            graphics.fillRect(MENU_X, y, 640 - 2 * MENU_X, ROW_H - 4);
            graphics.setColor(i == selectedItem ? 0xEBC151 : 0xA9965B);
            graphics.drawRect(MENU_X, y, 640 - 2 * MENU_X - 1, ROW_H - 5);
            graphics.setColor(slotFlags[i] > -1 ? 0xFFFFFF : 0x808080);
            graphics.drawString((i + 1) + ".  " + (slotFlags[i] > -1 ? "Lv " + slotFlags[i] : "----"), 320, y + 4,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Rows of text that fit the text page.
    private int textRows() {
        return (340 - MENU_Y) / 20;
    }

    private void drawText(int[][][] table) {
        if (table == null) {
            return;
        }
        for (int i = 0; i < textRows() && scrollStep + i < table.length; i++) {
            Renderer.font.drawString(table[scrollStep + i], 60, MENU_Y - 20 + i * 20, 0, -1, -1, 0xFFFFFF, null, -1,
                    true);
        }
    }
}
