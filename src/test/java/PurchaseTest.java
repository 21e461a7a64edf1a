import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The purchase pages as the map opens them: the new-area board (record 530, above the tile left
 * of the start) asks for purchase 4, and the east road sign (record 15, two tiles left of the
 * start) leads to map 5 through the full-game gate (purchase 1). Run in name order, in one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    /** On the map of a new game, or of the game the test before left there. */
    private static void onMap() throws Exception {
        GameScreen2 canvas = Emulator.boot();
        if (GameScreen2.game == canvas.missions) {
            return;
        }
        Emulator.newGame();
        Emulator.hold(-3, 8); // to (9, 8)
    }

    /** Talks to the board the hero faces; its purchase page opens with item. */
    private static void talkToGate(int item) {
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> GameScreen.payMode, 3000));
        assertEquals(0, GameScreen.payState);
        assertEquals(item, GameScreen.payItem);
    }

    /** Paid: the new area is unlocked (unlockStage), the success page shows, and the board then talks. */
    @Test
    public void paidNewAreaIsGranted() throws Exception {
        onMap();
        Emulator.hold(-1, 8); // the board at (9, 7) stops the hero
        talkToGate(4);
        PaymentHelper.paid = true;
        try {
            Emulator.press(-6);
            assertTrue(Emulator.waitFor(() -> GameScreen.payState == 4, 2000));
        } finally {
            PaymentHelper.paid = false;
        }
        assertTrue(GameData.unlocked[2]);
        assertTrue(GameData.flags[4]);
        assertTrue(PaymentHelper.saved.contains("04"));
        Emulator.tap(620, 345); // the right soft key's box leaves the success page
        assertFalse(GameScreen.payMode);
        Emulator.press(-5); // the board's own script (a talk) now runs
        assertTrue(Emulator.waitFor(() -> GameScreen2.game.selectedIndex == 4, 2000));
        assertFalse(GameScreen.payMode);
        for (int i = 0; i < 10 && GameScreen2.game.selectedIndex != 0; i++) {
            Emulator.press(-5);
        }
    }

    /** Unpaid: confirming (the left soft key's touch box) shows the failure page, then the party goes on to map 5, still without the full game. */
    @Test
    public void unpaidFullGameGateFailsAndTheGameGoesOn() throws Exception {
        onMap();
        Emulator.hold(-3, 8); // the sign at (8, 8) stops the hero
        talkToGate(1);
        Emulator.press(-5); // not a key of the pages
        Emulator.press(-4); // one page of text: paging stays on it
        assertEquals(0, GameScreen.payState);
        assertEquals(0, GameScreen.rankBonus);
        Emulator.tap(20, 345);
        assertTrue(Emulator.waitFor(() -> GameScreen.payState == 3, 2000));
        assertTrue(Emulator.waitFor(() -> !GameScreen.payMode, 3000));
        assertTrue(Emulator.waitFor(() -> GameScreen2.game == Emulator.canvas.missions
                && BattleScreen.gameState.stageKey == 5 && GameScreen2.game.selectedIndex == 0, 10000));
        assertFalse(GameData.flags[1]);
        assertFalse(PaymentHelper.saved.contains("01"));
        // the east road is smaller than the screen both ways: its four edge images are loaded
        assertTrue(GameScreen.buttonImage != null && GameScreen.panelImage != null
                && GameScreen.bgImage != null && GameScreen.overlayImage != null);
    }

    /** Walks the leader with the arrow key until its row or column is at, or the map screen gives way. */
    private static void walkTo(int key, int at) {
        Camera h = GameScreen.heroes[GameScreen.activeHero];
        Emulator.canvas.keyPressed(key);
        Emulator.waitFor(() -> (key == -3 || key == -4 ? h.tileX : h.tileY) == at
                || GameScreen2.game.selectedIndex != 0, 15000);
        Emulator.canvas.keyReleased(key);
        Emulator.ticks(8);
    }

    /**
     * Unpaid, in a battle (the slime pack on map 5): flight, the wheel's centre, shows its
     * message instead of opening the flight purchase (triggerEvent 10), and the wheel comes back.
     */
    @Test
    public void unpaidInBattleFlightShowsTheMessage() throws Exception {
        onMap();
        walkTo(-4, 12);
        walkTo(-1, 10);
        Emulator.hold(-1, 8); // the slime pack at (12, 9)
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> GameScreen2.game instanceof Battle, 5000));
        for (int i = 0; i < 20 && GameScreen2.game.selectedIndex != 4; i++) {
            Emulator.press(-5);
        }
        assertEquals(4, GameScreen2.game.selectedIndex);
        Emulator.tap(320, 140);
        assertEquals(9, GameScreen2.game.selectedIndex);
        assertFalse(GameScreen.payMode);
        Emulator.press(-5);
        assertEquals(4, GameScreen2.game.selectedIndex);
        assertFalse(GameScreen.payMode);
    }
}
