import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The turn-based battle, entered from the map by the shipped battle scripts the way a board
 * starts them (BattleScreen.requestMove), and driven by keys and touches to its ends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static GameScreen2 canvas;
    static int shakeTicks;

    /** A new game's map, then the script started as a board starts it; waits for the battle. */
    static Battle startBattle(int script) throws Exception {
        if (canvas == null) {
            canvas = Emulator.newGame();
        }
        assertTrue(Emulator.waitFor(() -> GameScreen2.game == canvas.missions && canvas.missions.selectedIndex == 0, 10000));
        synchronized (canvas) {
            canvas.missions.requestMove((short) script, (byte) 0);
        }
        // Script 5 talks first: its dialog pages are turned by the confirm key. The ticks in which
        // the map shakes (event 14, which script 11 runs before its battle) are counted.
        shakeTicks = 0;
        assertTrue(Emulator.waitFor(() -> {
            if (GameScreen2.game == canvas.missions && canvas.missions.selectedIndex == 4) {
                Emulator.press(-5);
            }
            if (GameData.nfValues[BattleScreen.gameState.mapIndex][6] == 7) {
                shakeTicks++;
            }
            return GameScreen2.game == canvas.events && canvas.events.selectedIndex == 1;
        }, 20000));
        return canvas.events;
    }

    /** Confirms through the hero's choices (hero, attack, target) until the battle reaches sub-state want. */
    static void attackUntil(Battle b, int want) {
        assertTrue(Emulator.waitFor(() -> {
            int sub = b.selectedIndex;
            if (GameScreen2.game == b && b.heroTurn && (sub == 1 || sub == 4 || sub == 10)) {
                Emulator.press(-5);
            }
            return GameScreen2.game == b && b.selectedIndex == want;
        }, 90000));
    }

    /** Victory, rewards and level screens are confirmed until the map is back. */
    static void toMap(Battle b) {
        assertTrue(Emulator.waitFor(() -> {
            if (GameScreen2.game == b) {
                Emulator.press(-5);
            }
            return GameScreen2.game == canvas.missions;
        }, 10000));
    }

    @Test
    public void a_battleWonByAttackAndSkillRewardsLevelsAndReturnsToTheMap() throws Exception {
        Battle b = startBattle(9);
        assertEquals(2, b.enemies.length);
        Camera aren = b.heroes[0], mira = b.heroes[1];
        Emulator.press(-5); // Aren acts
        assertEquals(4, b.selectedIndex);
        Emulator.press(-5); // attack
        assertEquals(10, b.selectedIndex);
        Emulator.press(-5); // the first enemy
        assertTrue(Emulator.waitFor(() -> b.selectedIndex == 1, 10000));
        assertTrue(b.currentUnit == mira);
        Emulator.press(-5);
        Emulator.press(-4); // the wheel turns from attack to skill
        Emulator.press(-5);
        assertEquals(5, b.selectedIndex);
        int hpBefore = b.enemies[0].hp + b.enemies[1].hp;
        Emulator.press(-5); // Fire
        assertEquals(10, b.selectedIndex);
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> b.selectedIndex == 2 || !b.heroTurn, 10000));
        assertEquals(25, mira.mp); // Fire costs 5
        assertTrue(b.enemies[0].hp + b.enemies[1].hp < hpBefore);
        attackUntil(b, 17); // the enemies' turns come between, until both slimes fall
        assertTrue(aren.hp < aren.maxHp || mira.hp < mira.maxHp); // the slimes hit back
        Emulator.press(-5);
        assertEquals(20, b.selectedIndex);
        assertEquals(Actor.goldReward, Camera.gold); // gold is paid on the reward panel
        assertTrue(Camera.gold > 0);
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> b.selectedIndex == 19, 3000));
        assertEquals(2, aren.level); // 40 experience each reaches level 2
        assertEquals(40, aren.experience);
        toMap(b);
        assertEquals(2, mira.level);
        assertTrue(Emulator.waitFor(() -> canvas.missions.selectedIndex == 0, 5000)); // the script ends
    }

    /** Buy, flee and the messages by touch: with too little gold nothing is bought; fleeing is refused. */
    @Test
    public void b_touchWheelBuyWithoutGoldAndFleeAreRefused() throws Exception {
        Battle b = startBattle(9);
        Camera.gold = 5;
        int bagSize = GameScreen.bag.size();
        Emulator.tap(100, 300); // the first hero's panel (the only one ready) opens its wheel
        assertEquals(4, b.selectedIndex);
        Emulator.tap(585, 61); // buy
        assertEquals(7, b.selectedIndex);
        Emulator.press(-5); // Potion, 20 gold
        assertEquals(8, b.selectedIndex);
        Emulator.tap(350, 180); // quantity 2: 40 gold
        assertEquals(2, b.itemKind);
        assertEquals(40, b.itemCount);
        Emulator.press(-5);
        assertEquals(9, b.selectedIndex);
        assertEquals(GameData.soundIds[10], b.messageId); // not enough gold
        assertEquals(5, Camera.gold);
        assertEquals(bagSize, GameScreen.bag.size());
        Emulator.tap(300, 300);
        assertEquals(7, b.selectedIndex);
        Emulator.tap(580, 290); // back
        assertEquals(4, b.selectedIndex);
        Emulator.tap(319, 140); // flee
        assertEquals(9, b.selectedIndex);
        Emulator.tap(300, 300);
        assertEquals(4, b.selectedIndex);
        attackUntil(b, 17);
        toMap(b);
    }

    /**
     * The golem's script first shakes the map for its 25 ticks; losing to the golem (kind 53)
     * keeps the script's phase 0: the title, then a new game.
     */
    @Test
    public void c_lostToTheGolemRestoresTheSaveAndGoesToTheTitle() throws Exception {
        Battle b = startBattle(11);
        assertTrue(shakeTicks >= 10);
        assertEquals(0, GameData.nfValues[BattleScreen.gameState.mapIndex][6]);
        assertEquals(53, b.enemies[0].mapId);
        attackUntil(b, 21);
        assertEquals(0, b.phase);
        assertEquals(GameData.soundIds[4], b.messageId);
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> GameScreen2.game == canvas.controller, 5000));
        assertEquals(1, canvas.controller.selectedIndex); // the title's menu
        Emulator.press(-5); // a new game, for the next test
    }

    /**
     * Losing to the beast (no boss id) offers the revival (phase 2), which raises the party. Its
     * script asks for random placement: two enemies drawn from its pool, the Gray Wolf alone.
     */
    @Test
    public void d_lostBattleEndsInTheDefeatFlow() throws Exception {
        Battle b = startBattle(5);
        assertEquals(2, b.enemies.length);
        for (Actor wolf : b.enemies) {
            assertEquals(2, wolf.mapId);
        }
        attackUntil(b, 21);
        assertEquals(2, b.phase);
        for (Camera h : b.heroes) {
            assertEquals(0, h.hp);
        }
        assertTrue(Emulator.waitFor(() -> b.frameCount > 17, 3000));
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> b.heroes[0].hp > 0 && b.heroes[1].hp > 0, 5000));
        assertTrue(b.heroes[0].isSolid && b.heroes[1].isSolid);
    }

    /**
     * Defend by key and by touch, and Venom Vials bought in battle and thrown at both slimes (each
     * throw takes one from the bag): the poison (slot 2) takes half their health at each enemy turn
     * start (state 3) and fells them (state 16), which wins the battle.
     */
    @Test
    public void b2_defendAndPoisonWinTheBattle() throws Exception {
        Battle b = startBattle(9);
        Camera.gold = 100;
        Emulator.press(-5); // Aren acts
        Emulator.tap(585, 61); // buy
        Emulator.press(-3); // the row wraps to its last cell, the Venom Vial
        assertEquals(12, b.currentPlayer.id);
        Emulator.press(-5);
        Emulator.press(-4); // 2 vials
        Emulator.press(-5);
        assertEquals(GameData.soundIds[11], b.messageId); // bought
        assertEquals(40, Camera.gold);
        Emulator.press(-5);
        Emulator.press(-7); // back to the wheel
        for (int hero = 0; hero < 2; hero++) {
            if (hero == 1) {
                Emulator.press(-5); // Mira acts
            }
            Emulator.tap(230, 70); // item
            assertEquals(6, b.selectedIndex);
            for (int i = 0; i < 5 && (b.currentPlayer == null || b.currentPlayer.id != 12); i++) {
                Emulator.press(-4); // along the row to the vials
            }
            assertEquals(12, b.currentPlayer.id);
            Emulator.press(-5);
            assertEquals(10, b.selectedIndex);
            if (hero == 1) {
                Emulator.press(-2); // the other slime
            }
            Emulator.press(-5);
            assertEquals(1 - hero, GameScreen.countItem(12)); // each throw spends one vial
            assertTrue(Emulator.waitFor(() -> b.selectedIndex == 1 || b.selectedIndex == 2, 10000));
        }
        assertTrue(Emulator.waitFor(() -> b.heroTurn && b.selectedIndex == 1, 30000));
        for (Actor slime : b.enemies) {
            assertEquals(15, slime.resetCounter);
            assertEquals(15, slime.hp); // the first enemy turn took 15 of 30
        }
        Emulator.press(-5); // Aren defends by keys: the wheel turns attack, skill, defend
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-5);
        assertTrue(b.heroes[0].isAnimating);
        assertEquals(1, b.selectedIndex);
        Emulator.press(-5); // Mira defends by touch
        Emulator.tap(240, 218);
        assertTrue(Emulator.waitFor(() -> !b.heroTurn, 3000));
        assertTrue(b.heroes[0].isAnimating && b.heroes[1].isAnimating);
        assertTrue(Emulator.waitFor(() -> b.selectedIndex == 17, 30000)); // the poison fells both
        toMap(b);
        assertEquals(0, GameScreen.countItem(12));
    }

    /**
     * The last heroes felled by poison (slot 2) at the start of their turn (states 3 and 16) are
     * offered the revival, as after a defeat by blows; the slimes then fall to poison in turn.
     */
    @Test
    public void c2_heroesFelledByPoisonAreOfferedTheRevival() throws Exception {
        Battle b = startBattle(9);
        assertEquals(0, b.phase);
        poison(b.heroes);
        attackUntil(b, 21);
        assertEquals(2, b.phase);
        assertTrue(Emulator.waitFor(() -> b.frameCount > 17, 3000));
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> b.heroes[0].hp > 0 && b.heroes[1].hp > 0, 5000));
        poison(b.enemies);
        attackUntil(b, 17);
        toMap(b);
    }

    /** Poisons each unit as a Venom Vial does, for one turn and more than its health. */
    static void poison(MapObject[] units) {
        synchronized (canvas) {
            for (MapObject u : units) {
                u.setSlot((byte) 3, 1);
                u.resetCounter = u.maxHp;
            }
        }
    }
}
