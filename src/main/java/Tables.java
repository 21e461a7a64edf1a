/**
 * Step tables of the tutorial guide. A step is a line number of the tutorial's texts
 * (Tutorials.texts); steps[0][0] is the "no guide" value.
 *
 * Row k + 1 belongs to tutorial kind k (0 equipment, 1 level shop, 2 crafting, 3 bag):
 * [0] the goal is met, [1] the opening line that waits for a key, [2] the line it moves on to
 * (also where the tutorial starts), [3] the hint shown while the goal is not met, [4] and [5]
 * further lines of the screens on the way (crafting: [3] after both slots are filled).
 */
public class Tables {
    public static short[][] steps = {
            { -1 },
            { 0, 1, 2, 3, 4, 5 },
            { 0, 1, 2, 3, 4, 5 },
            { 0, 1, 2, 3, 4, 5 },
            { 0, 1, 2, 3, 4, 5 },
    };

    /**
     * ids[0][0]: the dialog id of the tutorial during which the status and item menus are
     * highlighted (Tutorials.mapId).
     */
    public static short[][] ids = { { 7 } };

    /** The same table under the names the map screen reads it by (never reassigned). */
    public static final short[][] tutorialTexts = steps, labels = steps, rows = steps, entries = steps;
}
