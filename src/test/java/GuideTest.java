import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tutorial guide (mission 0's script ends with the items tutorial, event 31) and the ending
 * (mission 3's script ends with event 20). Run in name order, in one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuideTest {
    private static Tutorials guide() {
        return GameScreen.mapState;
    }

    private static int sub() {
        return GameScreen2.game.selectedIndex;
    }

    /** Presses key until the condition holds, at most max times. */
    private static boolean pressUntil(int key, java.util.function.BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            Emulator.press(key);
        }
        return done.getAsBoolean();
    }

    /** Pages the script's dialogs on (state 4) until the script is over and the map is back. */
    private static void finishScript() {
        for (int i = 0; i < 60 && !(sub() == 0 && GameScreen2.game == Emulator.canvas.missions); i++) {
            if (sub() == 4) {
                Emulator.press(-5);
            } else {
                Emulator.ticks(5);
            }
        }
        assertEquals(0, sub());
    }

    /** Walks the leader with the arrow key until its row or column is at, or a script takes over the map. */
    private static void walkTo(int key, int at) {
        Camera h = GameScreen.heroes[GameScreen.activeHero];
        Emulator.canvas.keyPressed(key);
        Emulator.waitFor(() -> (key == -3 || key == -4 ? h.tileX : h.tileY) == at || sub() != 0, 15000);
        Emulator.canvas.keyReleased(key);
        Emulator.ticks(8);
    }

    @Test
    public void guideOverTheBagAdvancesAndCloses() throws Exception {
        Emulator.newGame();
        walkTo(-2, 10); // onto mission 0's row: its script talks, gives potions, then event 31
        assertTrue(pressUntil(-5, () -> sub() == 42, 20));
        assertEquals(3, guide().stage);
        assertEquals(Tables.steps[4][2], guide().step);
        assertTrue(guide().active);
        Emulator.tap(320, 180); // a tap on a line that waits for nothing closes it, and is used up
        assertEquals(Tables.steps[0][0], guide().step);
        assertEquals(42, sub());
        Emulator.press(-7); // leaving during the tutorial only shows its opening line
        assertEquals(Tables.steps[4][1], guide().step);
        Emulator.press(-5); // the opening line's key moves on to the prompt
        assertEquals(Tables.steps[4][2], guide().step);
        assertEquals(42, sub());
        Emulator.press(-5); // and the next one closes it
        assertEquals(Tables.steps[0][0], guide().step);
        Emulator.press(-2); // the potions' tab
        Emulator.press(-5); // into the list: the hint
        assertEquals(Tables.steps[4][3], guide().step);
        Emulator.press(-5);
        Emulator.press(-5); // the potion's actions
        assertEquals(43, sub());
        Emulator.press(-5); // "use": the target item was chosen, so the next line
        assertEquals(53, sub());
        assertEquals(Tables.steps[4][4], guide().step);
        Emulator.press(-5);
        Emulator.press(-5); // drunk by the first hero: the goal line, and the tutorial is over
        assertEquals(42, sub());
        assertEquals(Tables.steps[4][0], guide().step);
        assertFalse(guide().active);
        assertEquals(1, GameScreen.countItem(0));
        Emulator.press(-5);
        assertEquals(Tables.steps[0][0], guide().step);
    }

    /**
     * After the guide: the signpost's first row (hero 2 joins, then the equipment tutorial: the
     * sword into the weapon slot), the east exit, the field, and the beast: its battle won with
     * the confirm key, the script plays the ending, and after it a key returns to the title.
     */
    @Test
    public void heroesReachTheEndingAndTheTitle() throws Exception {
        GameScreen2 canvas = Emulator.boot();
        assertTrue(pressUntil(-7, () -> sub() == 0, 5)); // out of the bag
        walkTo(-4, 14);
        walkTo(-1, 6); // the signpost's choice
        assertEquals(2, sub());
        Emulator.press(48);
        assertTrue(pressUntil(-5, () -> sub() == 34, 10)); // the equipment tutorial
        for (int k : new int[] {-5, -5, -5, -2, -2, -2, -5, -5, -5, -5}) {
            Emulator.press(k);
        }
        assertFalse(guide().active);
        assertTrue(pressUntil(-7, () -> sub() == 0, 4));
        walkTo(-2, 10);
        walkTo(-4, 38); // the east exit: to the field
        finishScript();
        assertEquals(1, BattleScreen.gameState.stageKey);
        walkTo(-4, 20); // the beast
        for (int i = 0; i < 700 && !(GameScreen2.game == canvas.missions && sub() == 9); i++) {
            if (GameScreen2.game instanceof Battle || sub() == 4) {
                Emulator.press(-5);
            } else {
                Emulator.ticks(5);
            }
        }
        assertEquals(9, sub());
        assertTrue(GameScreen.sprites[19].length > 0);
        Emulator.press(-5); // the ending rolls before a key counts
        assertEquals(9, sub());
        Emulator.ticks(GameScreen.sprites[19].length * 12 + 110);
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> GameScreen2.game instanceof MainScreen, 10000));
        assertEquals(1, GameScreen2.game.state);
    }
}
