import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The ring menu (key -7 on the map) and its party menus, driven by keys and taps on one game: the
 * arrival script's bag tutorial, selling, equipment, skills, skill books and travel.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyMenuTest {
    static Camera aren;
    static Camera mira;

    /** A new game; the leader walks south into mission 0, whose script gives 2 Potions and 100 gold. */
    @BeforeClass
    public static void arrive() throws Exception {
        Emulator.newGame();
        Emulator.hold(-2, 20);
        for (int i = 0; i < 40 && sub() != 42; i++) {
            Emulator.press(-5); // through the dialogs up to the bag tutorial
            Emulator.ticks(10);
        }
        assertEquals(42, sub());
        aren = GameScreen.heroes[GameScreen.partyOrder[0]];
        mira = GameScreen.heroes[GameScreen.partyOrder[1]];
    }

    static int sub() {
        return GameScreen2.game.selectedIndex;
    }

    /** A guide bubble of a tutorial takes the next key or tap for itself; this one closes it. */
    static void closeGuide() {
        for (int i = 0; i < 4 && GameScreen.mapState.step != Tables.steps[0][0]; i++) {
            Emulator.press(-5);
        }
    }

    static void keys(int... codes) {
        for (int k : codes) {
            closeGuide();
            Emulator.press(k);
        }
        Emulator.ticks(30); // bar animations (59, 67) and the ring's turn run out
    }

    static void taps(int... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            closeGuide();
            Emulator.tap(xy[i], xy[i + 1]);
        }
        Emulator.ticks(30);
    }

    /** Back to the map with -7, then the ring menu by key or by its box on the map. */
    static void ring(boolean byTap) {
        for (int i = 0; i < 6 && sub() != 0; i++) {
            keys(-7);
        }
        assertEquals(0, sub());
        if (byTap) {
            taps(50, 140);
        } else {
            keys(-7);
        }
        assertEquals(33, sub());
    }

    @Test
    public void a_potionUsedInTheBagTutorialByKeys() {
        assertEquals(2, GameScreen.countItem(0));
        assertEquals(100, Camera.gold);
        aren.hp = 10; // hurt, as after a fight
        keys(-2, -6, -6, -6); // consumables tab, the Potion, "use", Aren
        assertEquals(53, sub());
        keys(-6);
        assertEquals(42, sub());
        assertEquals(1, GameScreen.countItem(0));
        assertEquals(10 + aren.maxHp / 2, aren.hp);
        assertTrue(!GameScreen.mapState.active); // the tutorial's goal is met
    }

    @Test
    public void b_potionSoldByTaps() {
        ring(true);
        taps(400, 110); // the bag
        assertEquals(42, sub());
        taps(200, 120, 250, 70, 250, 70); // consumables tab, the Potion twice (select, confirm)
        assertEquals(43, sub());
        taps(320, 200); // "sell"
        assertEquals(45, sub());
        taps(40, 300); // confirm one
        assertEquals(46, sub());
        assertEquals(120, Camera.gold);
        assertEquals(0, GameScreen.countItem(0));
        taps(300, 300);
        assertEquals(42, sub());
    }

    @Test
    public void c_swordEquippedAndBaseRestoredByKeys() {
        GameScreen.grantItems(4); // the Short sword script 2 gives with the equipment tutorial
        int attack = aren.attack;
        ring(false);
        keys(-6, -6, -4, -6); // equipment, slot cursor, weapon slot, confirm
        assertEquals(36, sub()); // changes stay closed before the equipment tutorial
        GameData.unlocked[0] = true; // what that tutorial (event 31 kind 0) opens
        keys(-6, -6);
        assertEquals(39, sub());
        keys(-6); // the sword: level check, comparison
        assertEquals(41, sub());
        keys(-6);
        assertEquals(34, sub());
        assertEquals(4, aren.itemIds[0]);
        assertEquals(attack + 6, aren.attack);
        assertEquals(0, GameScreen.countItem(4));
        keys(-6, -2, -6, -6); // choice: restore the base item (none), confirm
        assertEquals(34, sub());
        assertEquals(-1, aren.itemIds[0]);
        assertEquals(attack, aren.attack);
        assertEquals(1, GameScreen.countItem(4));
    }

    @Test
    public void d_equipFromTheBagByTapsWithTheLevelCheck() {
        GameScreen.grantItems(6); // the Ring needs level 2
        ring(true);
        taps(400, 110, 250, 70, 250, 70, 320, 140); // bag, the sword twice, "equip"
        assertEquals(49, sub());
        taps(300, 140); // Aren, already chosen: confirm
        assertEquals(52, sub());
        taps(40, 300);
        assertEquals(42, sub());
        assertEquals(4, aren.itemIds[0]);
        assertEquals(0, GameScreen.countItem(4));
        taps(250, 70, 320, 140, 300, 140); // the Ring (now first, under the cursor), "equip", Aren
        assertEquals(51, sub()); // level too low
        assertEquals(1, GameScreen.countItem(6));
    }

    @Test
    public void e_fieldSkillWithItsMpCheck() {
        aren.hp = 10;
        mira.mp = 5;
        ring(false);
        keys(-4, -6); // skills
        assertEquals(64, sub());
        keys(-4, -2, -6); // Mira, Heal
        assertEquals(66, sub());
        keys(-6); // on Aren
        assertEquals(64, sub());
        assertEquals(40, aren.hp);
        assertEquals(1, mira.mp);
        keys(-6); // 1 MP left, Heal costs 4
        assertEquals(65, sub());
        keys(-6);
        assertEquals(64, sub());
    }

    @Test
    public void f_skillBookChecksTheJob() {
        GameScreen.grantItems(11); // the Tome teaches Heal to job 0 only
        ring(false);
        keys(-4, -4, -6, -2, -2, -6, -6, -6, -2); // bag, specials tab, the Tome, "use", Mira
        assertEquals(53, sub());
        keys(-6);
        assertEquals(60, sub()); // not for Mira's job
        assertEquals(GameData.texts[48], GameScreen2.game.level); // "This hero cannot learn from this book."
        keys(-6, -1, -6);
        assertEquals(63, sub());
        assertEquals(2, aren.waypoints[1][0]);
        assertEquals(0, GameScreen.countItem(11));
    }

    @Test
    public void g_travelLockedWithoutTheSpecialPlace() {
        ring(false);
        keys(-4, -4, -4, -6);
        assertEquals(68, sub());
        keys(-6);
        assertEquals(33, sub());
        assertEquals(0, BattleScreen.gameState.stageKey);
    }

    /** The skill rows are 48 px high, as drawn: a tap near the top of Mira's second row is Heal. */
    @Test
    public void h_healChosenByTaps() {
        aren.hp = 10;
        mira.mp = 5;
        ring(false);
        keys(-4, -6);
        taps(315, 60, 300, 147, 300, 147); // Mira, then her second row twice (select, confirm)
        assertEquals(66, sub());
        keys(-6);
        assertEquals(40, aren.hp);
    }
}
