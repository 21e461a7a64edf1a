import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A decoration of the current map (a tree, a torch, a roof) built from parts of the map's sheets,
 * and the static store of those sheets. All statics belong to the map last loaded from its
 * /man/<map>.ff manifest (MapData fills them; LoadingScreen rebuilds them after a battle).
 */
public class Decoration {
	/** The map's sheets /mg/<id>.png in manifest order. */
	public static Image sheets[];

	/**
	 * The manifest's frame rectangles, each {sheet, srcX, srcY, w, h, transform}. The frames of
	 * sheet MapData.EMPTY_SHEET are the 16x16 tiles.
	 */
	public static short frameRects[][];

	/**
	 * The frames of sheet MapData.EMPTY_SHEET cut out as images (null for other sheets). A tile
	 * id is the index of its frame here.
	 */
	public static Image frames[];

	/**
	 * Per decoration type, per animation frame, the parts as triples {frame rect, offsetX,
	 * offsetY}, relative to the centre of the decoration's tile.
	 */
	public static short frameTable[][][];

	/** Ticks each decoration frame stays. */
	static final int FRAME_TICKS = 4;

	public short typeId;

	public short tileX;

	public short tileY;

	public int frame;

	/** Draw values of the part last measured (BattleScreen.isOnScreen fills them). */
	public short partIndex;

	public short offsetX;

	public short offsetY;

	public short srcX;

	public short srcY;

	public short srcW;

	public short width;

	public short height;

	public int screenX;

	public int screenY;

	private int ticks;

	public Decoration(short typeId, short tileX, short tileY) {
		this.typeId = typeId;
		this.tileX = tileX;
		this.tileY = tileY;
	}

	/**
	 * Draws every part of the current frame around the tile's centre, shifted by the camera, then
	 * moves to the next frame every FRAME_TICKS draws.
	 */
	public void draw() {
		Graphics g = GameScreen.graphics;
		if ((g == null) || (frameTable == null) || (this.typeId < 0) || (this.typeId >= frameTable.length)
				|| (frameTable[this.typeId].length == 0)) {
			return;
		}
		short parts[] = frameTable[this.typeId][this.frame % frameTable[this.typeId].length];
		for (int k = 0; k + 2 < parts.length; k += 3) {
			short rect[] = frameRects[parts[k]];
			int x = this.tileX * 16 - rect[3] / 2 + parts[k + 1] + 8 - Camera.cameraX;
			int y = this.tileY * 16 - rect[4] / 2 + parts[k + 2] + 8 - Camera.cameraY;
			if ((frames != null) && (parts[k] < frames.length) && (frames[parts[k]] != null)) {
				g.drawImage(frames[parts[k]], x, y, Graphics.TOP | Graphics.LEFT);
			} else if ((sheets != null) && (rect[0] < sheets.length) && (sheets[rect[0]] != null)
					&& (rect[1] + rect[3] <= sheets[rect[0]].getWidth())
					&& (rect[2] + rect[4] <= sheets[rect[0]].getHeight())) {
				g.drawRegion(sheets[rect[0]], rect[1], rect[2], rect[3], rect[4],
						rect.length > 5 ? rect[5] : 0, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		this.ticks++;
		if (this.ticks >= FRAME_TICKS) {
			this.ticks = 0;
			this.frame = (this.frame + 1) % frameTable[this.typeId].length;
		}
	}
}
