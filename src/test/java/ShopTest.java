import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shops of the village as a player uses them: the item shop of the command list (key -6),
 * the smith's crafting (script 7) and the trainer's level shop (script 8). The tests share one
 * game; each starts on the map and gives the party the gold it needs.
 */
public class ShopTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Emulator.newGame();
        assertTrue(Emulator.waitFor(() -> sub() == 0, 10000));
    }

    static int sub() {
        return GameScreen2.game.selectedIndex;
    }

    static Camera leader() {
        return GameScreen.heroes[GameScreen.activeHero];
    }

    static int count(int id) {
        for (int i = 0; i < GameScreen.bag.size(); i++) {
            EquipmentData e = (EquipmentData) GameScreen.bag.elementAt(i);
            if (e.id == id) {
                return e.count;
            }
        }
        return 0;
    }

    /** Holds an arrow until the leader's pixel position reaches the tile's edge. */
    static void walk(int key, java.util.function.BooleanSupplier there) {
        if (there.getAsBoolean()) {
            return;
        }
        Emulator.canvas.keyPressed(key);
        Emulator.waitFor(there, 8000);
        Emulator.canvas.keyReleased(key);
        Emulator.ticks(4);
    }

    /** Walks on row 8 (clear of the missions' areas) to column x, then down to the person below. */
    static void talkTo(int x, int y) {
        walk(-1, () -> leader().posY <= 8 * 16);
        if (leader().posX < x * 16) {
            walk(-4, () -> leader().posX >= x * 16);
        } else {
            walk(-3, () -> leader().posX <= x * 16);
        }
        walk(-2, () -> BattleScreen.currentBoard != null || leader().tileY >= y);
        Emulator.canvas.keyPressed(-2);
        Emulator.ticks(4);
        Emulator.press(-6);
        Emulator.canvas.keyReleased(-2);
    }

    /** Pages through the person's dialog until its script opens the screen. */
    static void until(int state) {
        for (int i = 0; i < 20 && sub() != state; i++) {
            Emulator.press(-5);
        }
        assertEquals(state, sub());
    }

    static void keys(int... codes) {
        for (int k : codes) {
            Emulator.press(k);
        }
    }

    /** Shop 0 from the command list: Potion is the first cell, Salve (80 gold) the third. */
    @Test
    public void shopSellsByQuantityAndRefusesWhenShort() {
        Camera.gold = 100;
        int salves = count(2);
        keys(-6);
        assertEquals(32, sub());
        keys(-5, -4, -4);
        assertEquals(10, sub());
        keys(-5, -3); // quantity 1 wraps down to 99
        assertEquals(11, sub());
        keys(-5);
        assertEquals(12, sub()); // 99 x 80 is more than 100: "not enough gold", nothing paid
        assertEquals(100, Camera.gold);
        keys(-5, -5, -4); // back on the list, quantity 1 up to 2: 160 is still too much
        keys(-5);
        assertEquals(12, sub());
        keys(-5, -5, -5);
        assertEquals(13, sub()); // one salve: "bought"
        assertEquals(20, Camera.gold);
        assertEquals(salves + 1, count(2));
        keys(-5, -7);
        assertEquals(32, sub()); // the shop goes back to the command list, and it to the map
        keys(-7);
        assertEquals(0, sub());
    }

    /** Ore (row 0) + herb (column 0) makes the steel sword; ore + potion (column 1) nothing. */
    @Test
    public void smithCraftsFromTwoItemsForTheirFee() {
        Camera.gold = 100;
        // ore is cell 8 and herb cell 9 of the 5-column shop grid; a potion is cell 0
        keys(-6, -5, -5, -5, -5, -2, -4, -4, -4, -5, -5, -5, -4, -5, -5, -5, -7, -7);
        assertEquals(0, sub());
        assertEquals(65, Camera.gold);
        int swords = count(10);
        talkTo(18, 12);
        until(14);
        keys(-5, -5); // slot 0: the ore, the only item with a crafting row
        assertEquals(14, sub());
        assertEquals(0, count(7));
        keys(-4, -5, -5); // slot 1: the potion, first of the items with a column
        keys(-5);
        assertEquals(17, sub()); // "no recipe"
        keys(-5, -1, -5, -5); // disarm, pick the herb (now first) instead; the potion goes back
        assertEquals(14, sub());
        assertEquals(0, count(8));
        assertEquals(1, count(0));
        Camera.gold = 29;
        keys(-5, -5);
        assertEquals(19, sub()); // the fee is 20 + 10
        keys(-5);
        Camera.gold = 30;
        keys(-5, -5);
        assertEquals(20, sub()); // "crafted"
        assertEquals(0, Camera.gold);
        keys(-5);
        assertEquals(14, sub());
        assertEquals(swords + 1, count(10));
        keys(-7);
        assertEquals(0, sub());
    }

    /** The trainer lists the levels above the leader's; only the next one is sold. */
    @Test
    public void trainerSellsTheNextLevel() {
        int level = GameScreen.heroes[0].level;
        int price = GameData.advanceTable[level + 1][0];
        Camera.gold = price + 1;
        talkTo(24, 9);
        until(21);
        keys(-2, -5);
        assertEquals(22, sub()); // a later level: "levels must be bought in order"
        keys(-5, -1, -5, -5);
        assertEquals(25, sub());
        assertEquals(level + 1, GameScreen.heroes[0].level);
        assertEquals(1, Camera.gold);
        keys(-5, -5, -5);
        assertEquals(24, sub()); // the level after costs more than 1 gold
        assertEquals(level + 1, GameScreen.heroes[0].level);
        keys(-5, -7, -7);
        assertEquals(0, sub());
    }

    /** Unpaid, the command list's offers only show a message, which closes itself. */
    @Test
    public void commandListOffersAnswerUnpaid() {
        keys(-6, -2, -5);
        assertEquals(82, sub());
        assertTrue(Emulator.waitFor(() -> sub() == 32, 3000));
        assertTrue(!GameData.flags[1] && !GameScreen.payMode);
        keys(-7);
        assertEquals(0, sub());
    }
}
