import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The system menu of the map's ring menu (sub-state 72): save into a slot of the record store,
 * load it back from the title and from the system menu, sound, help, quit to the title, pause,
 * and the title's exit. Tests run in name order; the last one ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    static GameScreen2 canvas;

    static void waitSub(GameScreen screen, int sub) {
        assertTrue("waiting for sub-state " + sub + ", at " + GameScreen2.game.selectedIndex,
                Emulator.waitFor(() -> GameScreen2.game == screen && GameScreen2.game.selectedIndex == sub, 10000));
    }

    /** From the title, or from the map through the system menu's quit, to a new game's map. */
    static void newGame() throws Exception {
        canvas = Emulator.boot();
        assertTrue(Emulator.waitFor(() -> GameScreen2.game != null && GameScreen2.game.state != 3, 10000));
        if (GameScreen2.game == canvas.missions) {
            quitToTitle();
        } else if (GameScreen2.game.selectedIndex == 0) {
            Emulator.press(-5); // the opening page gives way to the menu
        }
        waitSub(canvas.controller, 1);
        Emulator.press(-6); // new game, the first row
        waitSub(canvas.missions, 0);
    }

    /** Opens the ring menu (-7), turns back to its last entry (system, 5) and moves to an entry. */
    static void systemMenu(int... keys) {
        Emulator.press(-7);
        for (int k : new int[] { -3, -6 }) {
            // The ring takes keys once it has opened or ended its turn.
            assertTrue(Emulator.waitFor(() -> canvas.missions.cursorPos[0] == 0, 3000));
            Emulator.press(k);
        }
        waitSub(canvas.missions, 72);
        for (int k : keys) {
            Emulator.press(k);
        }
        Emulator.press(-6);
    }

    /** Saves into slot (0..2) through the system menu and goes back to the map. */
    static void save(int slot, boolean used) {
        systemMenu(-2);
        waitSub(canvas.missions, 73);
        for (int i = 0; i < slot; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-6);
        if (used) {
            waitSub(canvas.missions, 74); // asks before overwriting
            Emulator.press(-6);
        }
        waitSub(canvas.missions, 73); // saving (75), saved (76), back to the slots
        Emulator.press(-7);
        Emulator.press(-7);
        Emulator.press(-7);
        waitSub(canvas.missions, 0);
    }

    static String snapshot() {
        Camera leader = GameScreen.heroes[GameScreen.activeHero];
        StringBuilder sb = new StringBuilder("gold " + Camera.gold + " map " + BattleScreen.gameState.mapIndex
                + " at " + leader.tileX + "," + leader.tileY + " party");
        for (int i = 0; i < GameScreen.partySize; i++) {
            Camera h = GameScreen.heroes[GameScreen.partyOrder[i]];
            sb.append(" ").append(GameScreen.partyOrder[i]).append(":L").append(h.level).append("/").append(h.hp)
                    .append(java.util.Arrays.toString(h.stats));
        }
        sb.append(" bag");
        for (int i = 0; i < GameScreen.bag.size(); i++) {
            EquipmentData it = (EquipmentData) GameScreen.bag.elementAt(i);
            sb.append(" ").append(it.id).append("x").append(it.count);
        }
        return sb + " missions " + canvas.missions.activeIds + " switches " + java.util.Arrays.toString(GameData.switches);
    }

    /** Walks right; gold, a herb, a wound and a story switch come on top. */
    static void change() {
        Emulator.hold(-4, 8);
        Camera.gold += 777;
        canvas.missions.grantItems(8);
        GameScreen.heroes[GameScreen.partyOrder[0]].levelUp();
        GameScreen.heroes[GameScreen.partyOrder[0]].hp -= 7;
        GameData.switches[5] = !GameData.switches[5];
    }

    @Test
    public void a_gameSavedInSlot2ComesBackFromTheTitle() throws Exception {
        newGame();
        change();
        save(1, MainScreen.slotFlags[1] > -1);
        assertTrue(MainScreen.slotFlags[1] > -1);
        String saved = snapshot();
        change();
        assertFalse(saved.equals(snapshot()));
        quitToTitle();
        GameScreen.heroes = null; // as after a restart of the phone: the title has no cast yet
        GameScreen.partyOrder = null;
        Emulator.press(-2); // continue
        Emulator.press(-6);
        waitSub(canvas.controller, 2);
        Emulator.press(-2); // slot 2
        Emulator.press(-6);
        waitSub(canvas.missions, 0);
        assertEquals(saved, snapshot());
    }

    @Test
    public void b_usedSlotAsksAndTheSystemMenuLoadsIt() throws Exception {
        newGame();
        save(0, MainScreen.slotFlags[0] > -1);
        change();
        save(0, true); // the slot is used now: it asks (74) before it is overwritten
        String saved = snapshot();
        change();
        systemMenu(-2, -2); // load
        waitSub(canvas.missions, 77);
        Emulator.press(-6);
        waitSub(canvas.missions, 78); // load?
        Emulator.press(-6);
        waitSub(canvas.missions, 0);
        assertEquals(saved, snapshot());
    }

    /** The system menu's last entry: quit to the title's menu. */
    static void quitToTitle() {
        systemMenu(-1);
        waitSub(canvas.missions, 81);
        Emulator.press(-6);
        waitSub(canvas.controller, 1);
    }

    @Test
    public void c_soundOffAndOnStopsAndStartsTheMusic() throws Exception {
        newGame();
        assertFalse(GameData.switches[5]); // b's game, quit with switch 5 on, left nothing behind
        int mapTrack = canvas.missions.getSkillCost(BattleScreen.gameState.mapIndex);
        assertEquals(mapTrack, GameScreen.currentTrack);
        systemMenu(-2, -2, -2, -2);
        waitSub(canvas.missions, 80);
        Emulator.press(-2); // off
        Emulator.press(-6);
        assertFalse(GameScreen.soundEnabled);
        Emulator.press(-7);
        Emulator.press(-7);
        Emulator.press(-7);
        waitSub(canvas.missions, 0);
        quitToTitle();
        assertEquals(mapTrack, GameScreen.currentTrack); // silent: the title's music did not start
        Emulator.press(-2);
        Emulator.press(-2); // the title's sound row
        Emulator.press(-6);
        waitSub(canvas.controller, 5);
        Emulator.press(-6); // on
        waitSub(canvas.controller, 1);
        assertTrue(GameScreen.soundEnabled);
        assertEquals(0, GameScreen.currentTrack);
        newGame();
        assertEquals(mapTrack, GameScreen.currentTrack);
    }

    @Test
    public void d_helpPageAndPause() throws Exception {
        newGame();
        systemMenu(-2, -2, -2);
        waitSub(canvas.missions, 79);
        Emulator.press(-6);
        waitSub(canvas.missions, 72);
        Emulator.press(-7);
        Emulator.press(-7);
        waitSub(canvas.missions, 0);
        canvas.hideNotify(); // the phone hides the canvas (a call comes in)
        canvas.showNotify();
        Emulator.ticks(5);
        assertFalse(canvas.running);
        Emulator.press(-6); // a key resumes and does nothing else
        assertTrue(canvas.running);
        assertEquals(0, canvas.missions.selectedIndex);
        canvas.hideNotify();
        canvas.showNotify();
        Emulator.ticks(5);
        assertFalse(canvas.running);
        Emulator.tap(320, 20);
        assertTrue(canvas.running);
    }

    @Test
    public void e_titleExitEndsTheMidlet() throws Exception {
        newGame();
        quitToTitle();
        Emulator.press(-7); // the exit row
        Emulator.press(-6);
        assertTrue(Emulator.waitFor(() -> canvas.gameThread == null, 3000));
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameAppBase);
    }
}
