import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The field map as a player drives it, one game through the ordered steps: walking (keys, digits,
 * the pad), walls and solid objects, the camera, talking to an NPC, the hill path's map change and
 * the map's screen keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldMapTest {
    static GameScreen2 canvas;

    static Camera leader() {
        return GameScreen.heroes[GameScreen.activeHero];
    }

    /** Holds a key until the condition holds (or 8 s pass), then lets it go; false if it never did. */
    static boolean walk(int key, BooleanSupplier until) {
        canvas.keyPressed(key);
        boolean reached = Emulator.waitFor(until, 8000);
        canvas.keyReleased(key);
        Emulator.ticks(4);
        return reached;
    }

    static boolean onMap() {
        return GameScreen2.game == canvas.missions && GameScreen2.game.selectedIndex == 0;
    }

    @Test
    public void a_walksByKeysDigitsAndPadAndStopsAtTheWall() throws Exception {
        canvas = Emulator.newGame();
        assertTrue(Emulator.waitFor(FieldMapTest::onMap, 10000));
        assertEquals(10, leader().tileX);
        assertTrue(walk(-4, () -> leader().tileX == 13));
        Camera follower = GameScreen.heroes[GameScreen.partyOrder[1]];
        // The follower keeps to the trail one tile behind the leader.
        assertEquals(12, follower.tileX);
        assertEquals(8, follower.tileY);
        // Released, the party stands.
        short x = leader().posX;
        Emulator.ticks(10);
        assertEquals(x, leader().posX);
        assertTrue(walk(52, () -> leader().tileX == 11)); // digit 4 walks left
        // Held on the pad's upper part, the leader walks up until row 0's wall stops it.
        canvas.pointerPressed(97, 230);
        Emulator.ticks(60);
        canvas.pointerReleased(97, 230);
        Emulator.ticks(4);
        assertEquals(16, leader().posY);
        assertEquals(0, Camera.cameraY);
        assertEquals(1, follower.tileY - leader().tileY);
    }

    @Test
    public void b_talksToTheVillagerItWalksInto() {
        Emulator.hold(-3, 60); // column 0 is wall too
        assertEquals(16, leader().posX);
        assertTrue(walk(-2, () -> leader().tileY == 12));
        Emulator.hold(-4, 30); // stopped by the villager (record 10) standing at (6, 12)
        assertEquals(5, leader().tileX);
        assertEquals(10, BattleScreen.currentBoard.mapId);
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> GameScreen2.game.selectedIndex == 4, 3000)); // its dialog
        for (int i = 0; i < 20 && !onMap(); i++) {
            Emulator.press(-5);
        }
        assertTrue(Emulator.waitFor(FieldMapTest::onMap, 5000));
    }

    @Test
    public void c_hillPathBoardChangesTheMapAndTheCameraFollows() {
        Emulator.hold(-3, 30);
        Emulator.hold(-1, 60);
        assertTrue(walk(-4, () -> leader().tileX == 10));
        Emulator.hold(-2, 20); // down to the hill path (record 14) at (10, 5), which stops the party
        assertEquals(4, leader().tileY);
        assertEquals(14, BattleScreen.currentBoard.mapId);
        Emulator.press(-5); // its script: event 13 to map 1, through the loading screen
        assertTrue(Emulator.waitFor(() -> onMap() && BattleScreen.gameState.stageKey == 1, 10000));
        assertEquals(2, leader().tileX);
        assertEquals(12, leader().tileY);
        assertEquals(0, Camera.cameraX);
        // The field is 64 tiles wide: the camera follows past the middle, then stops at the edge.
        assertTrue(walk(54, () -> leader().tileX == 30));
        assertEquals(leader().posX - 312, Camera.cameraX, 4);
        Emulator.hold(-4, 150);
        assertEquals(62, leader().tileX);
        assertEquals(64 * 16 - 640, Camera.cameraX);
    }

    @Test
    public void d_mapKeysOpenTheirScreens() {
        int[][] keyAndState = { { 48, 26 }, { 49, 28 }, { 55, 30 }, { 57, 31 }, { -7, 33 }, { -6, 32 } };
        for (int[] k : keyAndState) {
            Emulator.press(k[0]);
            assertTrue("key " + k[0], Emulator.waitFor(() -> GameScreen2.game.selectedIndex == k[1], 2000));
            for (int i = 0; i < 8 && !onMap(); i++) {
                Emulator.press(k[1] == 30 || k[1] == 31 ? -5 : -7);
            }
            assertTrue("back from " + k[1], onMap());
        }
    }
}
