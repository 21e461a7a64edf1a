import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Missions on the map: the start mission fires from its area and pays, the quest log, world map,
 * hint replay and drop list open and close, a choice mission leads on to the field, and the pay
 * gate keeps a mission shut while the full game is unpaid. The tests run in name order on one
 * game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
    static BattleScreen map;

    static void waitSub(int sub) {
        assertTrue("waiting for sub-state " + sub + ", at " + GameScreen2.game.selectedIndex,
                Emulator.waitFor(() -> GameScreen2.game == map && map.selectedIndex == sub, 10000));
    }

    /** Skips the running mission script (-6, the skip button) and waits for the map. */
    static void skipScript() {
        Emulator.press(-6);
        waitSub(0);
        assertTrue(Emulator.waitFor(() -> map.phase == -1, 3000));
    }

    /** Holds an arrow key until the leader stands wholly on tile column (-3/-4) or row target (it
     *  moves by pixels; areas test its corner), or a script, menu or the pay screen takes over. */
    static void walk(int key, int target) {
        Emulator.canvas.keyPressed(key);
        boolean ok = Emulator.waitFor(() -> (key < -2 ? GameScreen.heroes[GameScreen.activeHero].posX
                : GameScreen.heroes[GameScreen.activeHero].posY) == target * 16
                || map.selectedIndex != 0 || GameScreen.payMode, 15000);
        Emulator.canvas.keyReleased(key);
        Emulator.ticks(3);
        assertTrue("walking with key " + key + " to " + target, ok);
    }

    static void ring(int turns) {
        Emulator.press(-7);
        for (int i = 0; i <= turns; i++) {
            assertTrue(Emulator.waitFor(() -> map.cursorPos[0] == 0, 3000));
            Emulator.press(i < turns ? -3 : -6);
        }
    }

    @Test
    public void a_startMissionFiresFromItsAreaAndPays() throws Exception {
        GameScreen2 canvas = Emulator.newGame();
        map = canvas.missions;
        waitSub(0);
        assertEquals("[0]", map.activeIds.toString());
        int gold = Camera.gold;
        int potions = GameScreen.countItem(0);
        walk(-2, 10); // south, into mission 0's area
        waitSub(4); // its script's first dialog
        assertEquals(4, map.phase); // results applied: the link has activated mission 1
        assertEquals("[0, 1]", map.activeIds.toString());
        skipScript();
        assertEquals(gold + 100, Camera.gold);
        assertEquals(potions + 2, GameScreen.countItem(0));
        assertEquals(0, map.frameSets[0].active);
        assertEquals("[1]", map.activeIds.toString());
        assertEquals(1, map.activeRects.size());
    }

    @Test
    public void b_questLogWorldMapHintAndDropListOpenAndClose() {
        ring(2); // the ring's fifth entry, two turns back: the quest log
        waitSub(71);
        assertArrayEquals(new short[] { 1 }, map.itemIds);
        Emulator.press(-7);
        waitSub(33);
        Emulator.press(-7);
        waitSub(0);
        Emulator.press(49);
        waitSub(28);
        assertEquals(2, map.sceneLabels.size()); // mission 1's marker
        Emulator.press(49);
        waitSub(0);
        assertTrue(map.sceneLabels.isEmpty());
        Emulator.press(55);
        waitSub(30); // mission 1's hint
        for (int i = 0; i < 6 && map.selectedIndex == 30; i++) {
            Emulator.press(-6);
        }
        waitSub(0);
        Emulator.press(48);
        waitSub(26);
        assertTrue(map.filteredItems.isEmpty()); // no monsters in the village
        Emulator.press(-7);
        waitSub(0);
    }

    @Test
    public void c_choiceMissionLeadsToTheFieldWithItsDropList() {
        walk(-4, 15); // east along row 11, clear of the records at (8,8), (9,7) and (10,5)
        walk(-1, 7); // up to the signpost
        waitSub(2);
        assertEquals(1, BattleScreen.activeLayer);
        Emulator.press(48); // takes row 0: mission 2, and hero 2 joins
        waitSub(4);
        skipScript();
        assertEquals(3, GameScreen.partySize);
        assertEquals("[2]", map.activeIds.toString());
        walk(-2, 10); // down to the path
        walk(-4, 38); // east, out of the village
        waitSub(4);
        skipScript();
        assertEquals(1, BattleScreen.gameState.stageKey);
        assertEquals("[3]", map.activeIds.toString());
        Emulator.press(48);
        waitSub(26);
        assertEquals(4, map.filteredItems.size()); // the slime's and the bat's drops
        Emulator.press(-2);
        Emulator.press(-6);
        waitSub(27);
        assertEquals(8, map.currentPlayer.id); // the herb, second in the list
        Emulator.press(-6);
        waitSub(26);
        Emulator.press(-7);
        waitSub(0);
    }

    @Test
    public void d_payGateKeepsAMissionShutWhileUnpaid() {
        map.hiddenUnlocked = true; // as mission 11's activation sets it (the data has 4 missions)
        int gold = Camera.gold;
        walk(-4, 20); // east into mission 3's area
        assertTrue(Emulator.waitFor(() -> GameScreen.payMode, 5000));
        assertEquals(1, GameScreen.payItem);
        Emulator.press(-6); // buy: the send fails
        assertTrue(Emulator.waitFor(() -> GameScreen.payState == 3, 5000));
        for (int i = 0; i < 5 && GameScreen.payMode; i++) {
            Emulator.press(-7);
        }
        assertFalse(GameScreen.payMode);
        assertFalse(GameData.flags[1]);
        waitSub(0);
        assertEquals(-1, map.phase);
        assertEquals(1, map.frameSets[3].active);
        assertEquals(gold, Camera.gold);
    }
}
