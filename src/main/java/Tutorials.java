/**
 * The tutorial guide: a bubble with one line of the tutorial's texts that the canvas draws over
 * every screen while step is not Tables.steps[0][0]. A script event starts a tutorial (kind,
 * goal and dialog); the screens move it on with setStep, and a key or tap on a step that waits
 * for one is handled by the canvas.
 */
public class Tutorials {
    /** The line shown, or Tables.steps[0][0] for none. */
    public short step = Tables.steps[0][0];
    /** The tutorial kind: 0 equipment, 1 level shop, 2 crafting, 3 bag. */
    public byte stage;
    /** The dialog id the texts came from, -1 for none. */
    public short mapId = -1;
    /** The goal: {item id or hero index, count or level or item}. */
    public short[] target = new short[2];
    /** True until the goal is met. */
    public boolean active;
    /** The tutorial's lines, one text per step. */
    public int[][][] texts = new int[0][][];

    /** Stops any tutorial: no line shown, no goal. */
    public void reset() {
        step = Tables.steps[0][0];
        stage = 0;
        active = false;
        target = new short[2];
    }

    /** Takes the lines of a loaded dialog. */
    public void setTexts(int[][][] lines, short id) {
        texts = lines != null ? lines : new int[0][][];
        mapId = id;
    }

    /**
     * Shows line s. A line the texts do not hold closes the bubble instead, since the canvas
     * draws texts[step] on every frame.
     */
    /** The screens' other names for setStep. */
    public void show(short s) {
        setStep(s);
    }

    public void showMessage(short s) {
        setStep(s);
    }

    public void configure(short s) {
        setStep(s);
    }

    public void setStep(short s) {
        if (s < 0 || texts == null || s >= texts.length) {
            step = Tables.steps[0][0];
        } else {
            step = s;
        }
        GameScreen.ended = true;
    }
}
