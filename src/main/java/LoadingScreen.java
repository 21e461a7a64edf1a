/*
 * Runs the transition between two game screens while their assets load. enter records the source
 * and target screens, makes this screen the current one and, when leaving a state 2 screen for
 * anything other than state 1, rebuilds the map's edge and decoration images from a manifest. Each
 * later reset call runs one numbered load step chosen by the target's state, while stop2 draws a
 * progress bar or a dotted text line. When no step is left, reset zeroes the counter, hands
 * control and music to the target and frees the title image.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class LoadingScreen extends GameScreen {

    GameScreen fromScreen;
    GameScreen toScreen;
    /**
     * Count of preload steps already run for the current target; drawProgress scales the bar by it
     * and reset puts it back to 0 after the last step.
     */
    int step;
    /**
     * Chooses the progress bar (true) or the text line with animated dots (false) in drawProgress.
     */
    boolean showTitle;
    int bgIndex;

    final static String[] letters = { "A", "B", "C", "D", "E", "F", "G", "X", "Y", "Z" };

    public LoadingScreen() {
        // State 3 lies outside the 0, 1 and 2 that preloadStep and drawProgress branch on for the
        // target screen.
        state = 3;
    }

    public void setHost(GameScreen2 h) {
        game = h;
    }

    /** Battle's name for enter. */
    public boolean switchScreen(GameScreen from, GameScreen to, byte arg, boolean initAssets) {
        return enter(from, to, arg, initAssets);
    }

    public boolean enter(GameScreen from, GameScreen to, byte arg, boolean initAssets) {
        if (to == null) {
            return false;
        } else {
            fromScreen = from;
            toScreen = to;
            // The argument travels on the target screen; updateMusic clears the current mission
            // when a state 0 target gets 0 here.
            toScreen.selectedIndex = arg;
            showTitle = initAssets;

            loadImages(titleText, new int[] { 0 }, "l");
            GameScreen2.game = this;
            // Picks the index of an entry in sprites[18] for drawing, then reseeds the generator
            // with the fixed value 1.
            bgIndex = Renderer.randomInt(0, sprites[18].length - 1);
            Renderer.seedRandom(1);
            Renderer.drawText(sprites[18][bgIndex], 144, 96, 0);

            if (fromScreen != null) {
                fromScreen.update();
                // Manifest work happens only when leaving a state 2 screen for a target whose
                // state isn't 1.
                if (fromScreen.state == 2 && toScreen.state != 1) {
                    // Rebuild the map's edge images and frame images from its manifest
                    DataInputStream lcl_is = new DataInputStream(getClass().getResourceAsStream("/man/" + BattleScreen.gameState.stageKey + ".ff"));

                    buttonImage = null;
                    panelImage = null;
                    bgImage = null;
                    overlayImage = null;

                    // Edge images load only for maps narrower than 640 (left and right pairs) or
                    // shorter than 360 (top and bottom pairs), the screen size drawProgress fills;
                    // otherwise they stay null.
                    if (BattleScreen.gameState.map.width < 640) {
                        buttonImage = Renderer.loadImage("/uh/" + BattleScreen.gameState.stageKey + "_1.png");
                        panelImage = Renderer.loadImage("/uh/" + BattleScreen.gameState.stageKey + "_2.png");
                    }
                    if (BattleScreen.gameState.map.height < 360) {
                        bgImage = Renderer.loadImage("/uh/" + BattleScreen.gameState.stageKey + "_3.png");
                        overlayImage = Renderer.loadImage("/uh/" + BattleScreen.gameState.stageKey + "_4.png");
                    }
                    try {
                        // Skips a two-byte and one-short header before the sheet count.
                        lcl_is.readByte();
                        lcl_is.readByte();
                        lcl_is.readShort();
                        short lcl_imageCount = lcl_is.readShort();
                        // Dropping the old array first lets it be collected before the new one is
                        // allocated.
                        Decoration.sheets = null;
                        Decoration.sheets = new Image[lcl_imageCount];
                        for (int i = 0; i < lcl_imageCount; i++) {
                            short lcl_imgIdx = lcl_is.readShort();

                            Decoration.sheets[i] = Renderer.loadImage("/mg/" + lcl_imgIdx + ".png");
                        }
                        lcl_imageCount = lcl_is.readShort();
                        Decoration.frames = null;
                        Decoration.frames = new Image[lcl_imageCount];
                        for (int i = 0; i < lcl_imageCount; i++) {
                            // Each frame record starts with a count of shorts that are skipped
                            // here; the count is kept only to decide below whether a transform
                            // applies.
                            byte lcl_cnt = lcl_is.readByte();
                            for (int j = 0; j < lcl_cnt; j++) {
                                lcl_is.readShort();
                            }
                            // Only frames whose sheet index equals EMPTY_SHEET get their own
                            // image; all others are left null in the new array.
                            if (Decoration.frameRects[i][0] != MapData.EMPTY_SHEET) {
                                continue;
                            }
                            // frameRects columns are sheet index, source x, source y, width,
                            // height and, for records of six or more values, the transform; the
                            // region is copied to the new image's top-left corner.
                            Decoration.frames[i] = Image.createImage(Decoration.frameRects[i][3],
                                    Decoration.frameRects[i][4]);
                            Decoration.frames[i].getGraphics().drawRegion(Decoration.sheets[Decoration.frameRects[i][0]],
                                    Decoration.frameRects[i][1],
                                    Decoration.frameRects[i][2], Decoration.frameRects[i][3], Decoration.frameRects[i][4],
                                    lcl_cnt < 6 ? 0 : (int) Decoration.frameRects[i][5], 0, 0, 0);
                        }
                        // That sheet's pixels now live in the cut-out frames, so the sheet is
                        // released.
                        Decoration.sheets[MapData.EMPTY_SHEET] = null;
                        lcl_is.close();
                        lcl_is = null;
                    } catch (IOException e) {
                        lcl_is = null;
                        e.printStackTrace();
                    }
                }
            }
            dirty = false;
            return true;
        }
    }

    /**
     * step is raised before it is tested, so the first call runs step 1. It returns true while a
     * step ran and false once step passes the last one for the target state (4 for state 0, 7 for
     * state 2, 3 for state 1), the same totals drawProgress divides by.
     */
    private boolean preloadStep() {
        step++;
        if (toScreen.state == 0) {
            if (step == 1) {
                for (int i = 0; i < heroes.length; i++) {
                    // Sounds load only for heroes that are active or visible.
                    if (heroes[i].active || heroes[i].visible) {
                        SoundPlayer.sounds.load("/s/" + heroes[i].spriteId + ".otr", heroes[i].spriteId);
                    }
                }
                return true;
            } else if (step == 2) {
                BattleScreen.gameState.reloadTiles();
                // Column 1 of the map's row selects one extra sound or image; any other value
                // loads nothing.
                switch (GameData.nfValues[BattleScreen.gameState.mapIndex][1]) {
                    case 1:
                        SoundPlayer.loader.load("/s/397.otr", 397);
                        break;
                    case 2:
                        loadImages(uiImages, new int[] { 7 }, "n");
                        break;
                    case 3:
                        loadImages(uiImages, new int[] { 9 }, "n");
                        break;
                    case 4:
                        loadImages(uiImages, new int[] { 29 }, "n");
                        break;
                }
                // Column 6 taken modulo 7 selects image 28; for example 11 gives 11 % 7 = 4 and
                // loads it.
                switch (GameData.nfValues[BattleScreen.gameState.mapIndex][6] % 7) {
                    case 4:
                        loadImages(uiImages, new int[] { 28 }, "n");
                        break;
                }
                SoundPlayer.loader.load("/s/393.otr", 393);
                return true;
            } else if (step == 3) {
                if (BattleScreen.gameState.map != null) {
                    for (int i = 0; i < BattleScreen.gameState.map.units.length; i++) {
                        SoundPlayer.sounds.load("/s/" + BattleScreen.gameState.map.units[i].spriteId + ".otr",
                                BattleScreen.gameState.map.units[i].spriteId);
                    }
                }
                return true;
            } else if (step == 4) {
                SoundPlayer.loader.load("/s/399.otr", 399);
                SoundPlayer.loader.load("/s/395.otr", 395);
                return true;
            }
            // Reached only after step 4, when a state 0 target has nothing left to load.
            System.gc();
        } else if (toScreen.state == 2) {
            if (step == 1) {
                // Unlike the state 1 branch, this one has no null check, so both arrays must exist
                // here.
                for (int i = 0; i < Decoration.sheets.length; i++) {
                    Decoration.sheets[i] = null;
                }
                for (int i = 0; i < Decoration.frames.length; i++) {
                    Decoration.frames[i] = null;
                }
                buttonImage = null;
                panelImage = null;
                bgImage = null;
                overlayImage = null;
                return true;
            } else if (step == 2) {
                runAll(game.events.enemies);
                return true;
            } else if (step == 3) {
                preloadSounds();
                return true;
            } else if (step == 4) {
                loadImages(bannerImages, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, "b");
                return true;
            } else if (step == 5) {
                loadImages(uiImages, new int[] { 5, 19, 28 }, "n");
                return true;
            } else if (step == 6) {
                SoundPlayer.loader.load("/s/300.otr", 300);
                SoundPlayer.loader.load("/s/398.otr", 398);
                return true;
            } else if (step == 7) {
                // The background is loaded only when none is held already.
                if (Battle.battleBackground == null) {
                    Battle.battleBackground = Renderer
                            .loadImage("/bg/" + GameData.nfValues[BattleScreen.gameState.mapIndex][0] + ".png");
                }
                return true;
            }
        } else if (toScreen.state == 1) {
            if (step == 1) {
                if (Decoration.sheets != null) {
                    for (int i = 0; i < Decoration.sheets.length; i++) {
                        Decoration.sheets[i] = null;
                    }
                }
                if (Decoration.frames != null) {
                    for (int i = 0; i < Decoration.frames.length; i++) {
                        Decoration.frames[i] = null;
                    }
                }
                buttonImage = null;
                panelImage = null;
                bgImage = null;
                overlayImage = null;
                return true;
            } else if (step == 2) {
                // Image 3 is copied into Renderer.pixels and a backup array of the same size, then
                // freed; a 100 by 50 image gives two arrays of 5000 ints.
                loadImages(iconImages, new int[] { 0, 1, 2, 3, 4 }, "sm");
                Renderer.imageWidth = iconImages[3].getWidth();
                Renderer.imageHeight = iconImages[3].getHeight();
                Renderer.pixels = new int[Renderer.imageWidth * Renderer.imageHeight];
                Renderer.backup = new int[Renderer.imageWidth * Renderer.imageHeight];
                iconImages[3].getRGB(Renderer.pixels, 0, Renderer.imageWidth, 0, 0, Renderer.imageWidth, Renderer.imageHeight);
                clearImages(iconImages, new int[] { 3 });
                return true;
            } else if (step == 3) {
                loadImages(uiImages, new int[] { 9, 29 }, "n");
                return true;
            }
        }
        return false;
    }

    /**
     * Each actor preloads with its own mapId.
     */
    private void runAll(Actor[] actors) {
        for (int i = 0; i < actors.length; i++) {
            actors[i].preload(actors[i].mapId);
        }
    }

    /**
     * Loads one sound per hero and enemy of the host's events, keyed by sprite id, then asks for a
     * collection.
     */
    public void preloadSounds() {
        for (int i = 0; i < game.events.heroes.length; i++) {
            SoundPlayer.sounds.load("/s/" + game.events.heroes[i].spriteId + ".otr", game.events.heroes[i].spriteId);
        }
        for (int i = 0; i < game.events.enemies.length; i++) {
            SoundPlayer.sounds.load("/s/" + game.events.enemies[i].spriteId + ".otr", game.events.enemies[i].spriteId);
        }
        System.gc();
    }

    public void stop2() {
        drawProgress(showTitle);
    }

    /**
     * Called once per tick; each call loads one step. After the last step, control passes to the
     * target before the title image is freed.
     */
    public void reset() {
        if (!preloadStep()) {
            step = 0;
            updateMusic();
            clearImages(titleText, new int[] { 0 });
        }
    }

    public void update() {

    }

    public void onKeyInput(byte lcl_keyCode, byte action) {

    }

    public void onTap(int x, int y) {

    }

    public void onDrag(int x, int y) {

    }

    public void onRepeat(int lcl_keyCode) {

    }

    public void onRelease(int lcl_keyCode) {

    }

    private void drawProgress(boolean title) {
        Renderer.fillArea(graphics, 0, 0, 0, 640, 360, 0);

        if (title) {
            Renderer.drawBox(248, 132, 144, 96, 0, 2, -1,
                    -1, 16777215, null, -1, true);
            // The two calls differ only in width and last argument, so the full-width 136 strip is
            // drawn first and a partial strip over it grows with step.
            Renderer.drawImageRegion(graphics, titleText[0], 501, 289, 136, 65, 0, 65);

            int stepValue = 0;
            switch (toScreen.state) {
                case 0:
                    stepValue = 4;
                    break;
                case 1:
                    stepValue = 3;
                    break;
                case 2:
                    stepValue = 7;
                    break;
            }
            // Integer division sets the filled width; a state 2 target at step 3 gives 136 * 3 / 7
            // = 58.
            Renderer.drawImageRegion(graphics, titleText[0], 501, 289, 136 * step / stepValue, 65, 0, 0);
        } else {
            Renderer.font.drawString(sprites[24][1], 320,
                    174, 2, -1, -1, 16777215, null, -1, true);
            // frameCounter / 3 % 4 gives 0 to 3 dots, changing every three frames; frame 7 gives
            // 2.
            for (int i = 0; i < game.frameCounter / 3 % 4; i++) {
                // Dots start 10 pixels past the text end, reckoned at 12 pixels per character
                // around centre 320; 10 characters put the first dot at (640 + 120) / 2 + 10 =
                // 390, the next ones 2 pixels apart.
                Renderer.fillArea(graphics, 16777215,
                        (640 + sprites[24][1].length * 12) / 2 + 10 + i * 2,
                        184, 1, 1, 0);
            }
        }
    }

    /**
     * The target becomes the current screen and gets the host, then the track is chosen by its
     * state: 4 for state 2, the map's getSkillCost value for state 0, 0 for state 1.
     */
    private void updateMusic() {
        if (toScreen != null) {
            toScreen.setHost(game);
            GameScreen2.game = toScreen;
            if (GameScreen2.game.state == 0 && GameScreen2.game.selectedIndex == 0) {
                game.missions.setCurrentMission(-1);
            }
            dirty = false;
        }

        if (soundEnabled) {
            if (GameScreen2.game.state == 2) {
                // The track restarts only when its index changes, so the same music keeps playing
                // through the load.
                if (musicIndex != 4) {
                    musicIndex = 4;
                    playTrack(musicIndex, -1);
                }
            } else if (GameScreen2.game.state == 0) {
                if (musicIndex != getSkillCost(BattleScreen.gameState.mapIndex)) {
                    musicIndex = getSkillCost(BattleScreen.gameState.mapIndex);
                    playTrack(musicIndex, -1);
                }
            } else if (GameScreen2.game.state == 1) {
                if (musicIndex != 0) {
                    musicIndex = 0;
                    playTrack(musicIndex, -1);
                }
            }
        }
    }

}
