import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts on its title screen, and a new game reaches the map with the party on it. */
public class GameStartTest {
    @Test
    public void newGameReachesTheMap() throws Exception {
        GameScreen2 canvas = Emulator.boot();
        assertTrue(Emulator.waitFor(() -> GameScreen2.game instanceof MainScreen, 5000));
        assertEquals(1, GameScreen2.game.state);
        Emulator.press(-5); // the opening page gives way to the menu
        Emulator.press(-5); // "new game", the first row
        assertTrue(Emulator.waitFor(() -> GameScreen2.game == canvas.missions, 10000));
        assertEquals(0, GameScreen2.game.state);
        assertEquals(0, GameScreen2.game.selectedIndex);
        assertTrue(GameScreen.partySize > 0);
        Camera leader = GameScreen.heroes[GameScreen.activeHero];
        assertTrue(leader.active);
        assertNotNull(BattleScreen.gameState.map);
        assertEquals(GameData.spawnData[2], leader.tileX);
    }
}
