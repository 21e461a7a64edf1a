/**
 * A dialog script: scenes of text lines, as GameScreen.loadStory reads them from a dialog file.
 * The map and battle screens show it a line at a time; sceneInfo[scene][2] + 301 is the
 * animation played with a scene.
 */
public class Story {
    public int[][][][] sceneLines = new int[0][][][];
    public short[][] sceneInfo = new short[0][3];
    public int sceneIndex;
    public int lineIndex;
    // The scene animation that is loaded, -1 for none.
    public short loadedAnim = -1;
    // The board that started the dialog, if any; its effect stops when the dialog ends.
    public Block block;

    /** Closes the script: back to the first line, and the board's effect stopped. */
    public void finish() {
        sceneIndex = 0;
        lineIndex = 0;
        if (block != null) {
            block.effect = -1;
            block.timer = 0;
            block = null;
        }
    }

    /** Moves to the next line, then to the next scene; after the last line it finishes. */
    public void advance() {
        if (sceneIndex < sceneLines.length && lineIndex < sceneLines[sceneIndex].length - 1) {
            lineIndex++;
        } else if (sceneIndex < sceneLines.length - 1) {
            sceneIndex++;
            lineIndex = 0;
        } else {
            finish();
        }
    }
}
