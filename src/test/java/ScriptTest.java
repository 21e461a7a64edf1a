import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Scripts on the map, played from a new game in one run: the villager's talk (a dialog that
 * pages, then the villager walks a tile west and back), the same talk skipped by the skip key,
 * the first mission's script (dialog, the leader's walk, potions, gold and a rank, the bag
 * tutorial), and a script missing from the event file.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    static int villagerMinX;

    static BattleScreen map() throws Exception {
        Emulator.boot();
        if (!(GameScreen2.game instanceof BattleScreen)) {
            Emulator.newGame();
        }
        return (BattleScreen) GameScreen2.game;
    }

    static Camera leader() {
        return GameScreen.heroes[GameScreen.activeHero];
    }

    static Block villager() {
        for (Block b : BattleScreen.gameState.map.units) {
            if (b.mapId == 10) {
                return b;
            }
        }
        throw new AssertionError("no villager");
    }

    /** Holds a key until the condition holds. */
    static void walk(int key, java.util.function.BooleanSupplier until) {
        Emulator.canvas.keyPressed(key);
        assertTrue(Emulator.waitFor(until, 5000));
        Emulator.canvas.keyReleased(key);
        Emulator.ticks(3);
    }

    /** A key press, watching the villager's x tick by tick until the screen has settled. */
    static void pressWatching(int key) {
        Emulator.canvas.keyPressed(key);
        for (int t = 0; t < 24; t++) {
            if (t == 3) {
                Emulator.canvas.keyReleased(key);
            }
            villagerMinX = Math.min(villagerMinX, villager().posX);
            Emulator.ticks(1);
        }
    }

    /** Walks from the start to the villager (record 10 at tile 6,12), around the mission areas. */
    static void talkToVillager(BattleScreen screen) {
        if (BattleScreen.currentBoard == null) {
            walk(-4, () -> leader().posX >= 224);
            walk(-2, () -> leader().posY >= 192);
            walk(-3, () -> BattleScreen.currentBoard != null);
        }
        assertEquals(10, BattleScreen.currentBoard.mapId);
        villagerMinX = villager().posX;
        pressWatching(-5);
        assertEquals(4, screen.selectedIndex);
    }

    @Test
    public void a_villagerTalkPagesThenWalks() throws Exception {
        BattleScreen screen = map();
        talkToVillager(screen);
        int homeX = villager().posX;
        int presses = 0;
        int lastLine = 0;
        while (screen.selectedIndex == 4 && presses++ < 10) {
            lastLine = Math.max(lastLine, screen.story.lineIndex);
            pressWatching(-5);
        }
        assertEquals(1, lastLine); // the second line of the villager's page was shown
        assertTrue(presses >= 3); // reveal, next line, close
        assertTrue(Emulator.waitFor(() -> screen.selectedIndex == 0, 3000));
        assertEquals(homeX - 16, villagerMinX); // it walked a tile west, then back
        assertEquals(homeX, villager().posX);
    }

    @Test
    public void b_skipKeyEndsTheTalkAtOnce() throws Exception {
        BattleScreen screen = map();
        talkToVillager(screen);
        int homeX = villager().posX;
        assertTrue(BattleScreen.exitPending); // the talk may be skipped
        pressWatching(-6);
        // no further key: the dialog is dropped and both walks are done at once
        assertEquals(0, screen.selectedIndex);
        assertEquals(homeX, villager().posX);
        assertTrue(!BattleScreen.hasTarget);
    }

    @Test
    public void c_firstMissionScriptGivesItemsThenTheTutorial() throws Exception {
        BattleScreen screen = map();
        int gold = Camera.gold;
        int potions = GameScreen.countItem(0);
        GameScreen.heroes[0].rank = 2; // a rank earned before: the script's rank +1 adds to it
        // back into mission 0's area (tiles 8..12 of row 10), from the south
        walk(-4, () -> leader().posX >= 160);
        walk(-1, () -> screen.selectedIndex != 0);
        assertTrue(Emulator.waitFor(() -> screen.selectedIndex == 4, 1000));
        int startY = leader().posY;
        for (int i = 0; i < 10 && screen.selectedIndex == 4; i++) {
            Emulator.press(-5);
        }
        // the leader walks two tiles south, then the reward and the second dialog
        assertTrue(Emulator.waitFor(() -> screen.selectedIndex == 4, 3000));
        assertEquals(startY + 32, leader().posY);
        assertEquals(gold + 100, Camera.gold);
        assertEquals(potions + 2, GameScreen.countItem(0));
        assertEquals(3, GameScreen.heroes[0].rank);
        for (int i = 0; i < 10 && screen.selectedIndex == 4; i++) {
            Emulator.press(-5);
        }
        // the last event opens the bag with the item tutorial on the potion
        assertTrue(Emulator.waitFor(() -> screen.selectedIndex == 42, 3000));
        assertTrue(GameScreen.mapState.active);
        assertEquals(3, GameScreen.mapState.stage);
        assertEquals(0, GameScreen.mapState.target[0]);
    }

    /** A board whose script has no entry in the event file starts an empty script: the map goes on. */
    @Test
    public void b2_missingScriptEndsAtOnce() throws Exception {
        BattleScreen screen = map();
        assertTrue(Emulator.waitFor(() -> screen.selectedIndex == 0, 3000));
        synchronized (Emulator.canvas) {
            screen.requestMove((short) 99, (byte) 0);
        }
        assertTrue(Emulator.waitFor(() -> screen.selectedIndex == 0, 3000));
        int x = leader().posX;
        walk(-4, () -> leader().posX > x);
    }
}
