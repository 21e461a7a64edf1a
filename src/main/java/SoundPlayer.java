import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Despite its name this is the store of the /s/<id>.otr animations (units, effects, markers and
 * the world-map table 396), kept by animation id. One object, SoundPlayer.sounds, serves all
 * screens, so an animation loaded by the loading screen is the one the map and battle draw.
 *
 * An animation has actions (sequences) and frames:
 * - sequences[id][action] = {x, y, w, h, stride, entries...}: a bounding box, then the stride of
 *   the frame list that starts at index 5 (0: one short per frame, the frame index; otherwise
 *   two: the frame index and its delay in ticks).
 * - frames[id][frame] = {partCount, hit, parts...}: hit > 0 marks a frame on which a battle
 *   effect lands; each part is 7 shorts {srcX, srcY, w, h, offsetX, offsetY, transform}, cut from
 *   the animation's sheet and drawn relative to the anchor point.
 *
 * The .otr file (big-endian) holds: short sheet (0 = no sheet, 1 = /s/<id>.png), short
 * actionCount, then per action {short n; n x short}, short frameCount, then per frame
 * {short n; n x short}.
 */
public class SoundPlayer {
	/** The shared animation store. */
	public static SoundPlayer sounds = new SoundPlayer();
	// the same store under the names the screens use for it
	public static final SoundPlayer instance = sounds, player = sounds, animation = sounds;
	/** LoadingScreen's name for the store. */
	public static final SoundPlayer loader = sounds;

	/** Animation ids run from 0 to 1023. */
	static final int MAX_ID = 1024;

	public short sequences[][][] = new short[MAX_ID][][];

	public short frames[][][] = new short[MAX_ID][][];

	/** Per animation and action, the number of frame entries whose frame is a hit frame. */
	public short hitCounts[][] = new short[MAX_ID][];

	/** The sheet each animation is cut from; null for blank art. */
	public Image sheets[] = new Image[MAX_ID];

	/**
	 * Reads /s/<id>.otr once; a later load of an id that is still held does nothing, so the
	 * loading screen can load the party's animations on every visit.
	 */
	public void load(String path, int id) {
		if ((id < 0) || (id >= MAX_ID) || (this.sequences[id] != null)) {
			return;
		}
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			System.out.println("missing animation " + path);
			return;
		}
		DataInputStream dis = new DataInputStream(in);
		try {
			short sheet = dis.readShort();
			short seq[][] = new short[dis.readShort()][];
			for (int a = 0; a < seq.length; a++) {
				seq[a] = new short[dis.readShort()];
				for (int k = 0; k < seq[a].length; k++) {
					seq[a][k] = dis.readShort();
				}
			}
			short frm[][] = new short[dis.readShort()][];
			for (int f = 0; f < frm.length; f++) {
				frm[f] = new short[dis.readShort()];
				for (int k = 0; k < frm[f].length; k++) {
					frm[f][k] = dis.readShort();
				}
			}
			// Hit frames are counted once here, since the battle divides damage by them.
			short hits[] = new short[seq.length];
			for (int a = 0; a < seq.length; a++) {
				int n = countEntries(seq[a]);
				for (int e = 0; e < n; e++) {
					int f = seq[a][5 + e * stride(seq[a])];
					if ((f >= 0) && (f < frm.length) && (frm[f].length > 1) && (frm[f][1] > 0)) {
						hits[a]++;
					}
				}
			}
			this.frames[id] = frm;
			this.hitCounts[id] = hits;
			this.sheets[id] = (sheet == 1) ? Renderer.loadImage("/s/" + id + ".png") : null;
			this.sequences[id] = seq;
			dis.close();
			dis = null;
		} catch (Exception e) {
			dis = null;
			e.printStackTrace();
		}
	}

	/** Drops an animation; drawing a released id draws nothing. */
	public void release(int id) {
		if ((id < 0) || (id >= MAX_ID)) {
			return;
		}
		this.sequences[id] = null;
		this.frames[id] = null;
		this.hitCounts[id] = null;
		this.sheets[id] = null;
	}

	/** release under the name the battle screen uses. */
	public void unload(int id) {
		release(id);
	}

	private static int stride(short seq[]) {
		return (seq[4] == 0) ? 1 : 2;
	}

	private static int countEntries(short seq[]) {
		if (seq.length <= 5) {
			return 0;
		}
		return (seq.length - 5) / stride(seq);
	}

	private short[] sequence(int id, int action) {
		if ((id < 0) || (id >= MAX_ID) || (this.sequences[id] == null) || (action < 0)
				|| (action >= this.sequences[id].length)) {
			return null;
		}
		return this.sequences[id][action];
	}

	/** The number of frame entries of an action; 0 when it is not loaded. */
	public int frameCount(int id, int action) {
		short seq[] = sequence(id, action);
		return (seq == null) ? 0 : countEntries(seq);
	}

	/** The delay in ticks of entry `frame` of action 0; 1 when the list has no delays. */
	public int frameDelay(int id, int frame) {
		short seq[] = sequence(id, 0);
		if ((seq == null) || (stride(seq) == 1) || (frame < 0) || (frame >= countEntries(seq))) {
			return 1;
		}
		return seq[5 + frame * 2 + 1];
	}

	/** The frame record shown at entry `entry` of an action, or null. */
	private short[] frameAt(int id, int action, int entry) {
		short seq[] = sequence(id, action);
		if (seq == null) {
			return null;
		}
		int n = countEntries(seq);
		if (n == 0) {
			return null;
		}
		entry = ((entry % n) + n) % n;
		int f = seq[5 + entry * stride(seq)];
		if ((f < 0) || (f >= this.frames[id].length)) {
			return null;
		}
		return this.frames[id][f];
	}

	/**
	 * Draws entry `frame` of an action with its anchor at (x, y) on GameScreen.graphics, mirrored
	 * when flip is set, and returns the next entry: 0 once the action has run through, which is
	 * how callers see that a cycle ended.
	 */
	public int drawAnim(int x, int y, int id, int action, int frame, boolean flip) {
		int n = frameCount(id, action);
		if (n == 0) {
			return 0;
		}
		frame = ((frame % n) + n) % n;
		short frm[] = frameAt(id, action, frame);
		Image sheet = this.sheets[id];
		Graphics g = GameScreen.graphics;
		if ((frm != null) && (sheet != null) && (g != null)) {
			for (int p = 0; (p < frm[0]) && (2 + p * 7 + 6 < frm.length); p++) {
				int k = 2 + p * 7;
				int w = frm[k + 2];
				int h = frm[k + 3];
				// A part that does not lie inside the sheet is skipped, as drawRegion would throw.
				if ((w <= 0) || (h <= 0) || (frm[k] < 0) || (frm[k + 1] < 0)
						|| (frm[k] + w > sheet.getWidth()) || (frm[k + 1] + h > sheet.getHeight())) {
					continue;
				}
				int transform = frm[k + 6];
				int dx = x + frm[k + 4];
				if (flip) {
					// Mirroring flips the part about the anchor's vertical line.
					dx = x - frm[k + 4] - w;
					transform = (transform == Sprite.TRANS_MIRROR) ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
				}
				g.drawRegion(sheet, frm[k], frm[k + 1], w, h, transform, dx, y + frm[k + 5],
						Graphics.TOP | Graphics.LEFT);
			}
		}
		return (frame + 1 >= n) ? 0 : frame + 1;
	}

	/**
	 * The parts of one frame as a table of 4 shorts each {offsetX, offsetY, w, h}. The world
	 * map (396) keeps the rectangle of every map this way.
	 */
	public short[] readTable(int id, int action, int frame) {
		short frm[] = frameAt(id, action, frame);
		if (frm == null) {
			return new short[0];
		}
		short table[] = new short[frm[0] * 4];
		for (int p = 0; p < frm[0]; p++) {
			int k = 2 + p * 7;
			table[p * 4] = frm[k + 4];
			table[p * 4 + 1] = frm[k + 5];
			table[p * 4 + 2] = frm[k + 2];
			table[p * 4 + 3] = frm[k + 3];
		}
		return table;
	}

	/** The box {x, y, w, h} around all parts of one frame, relative to its anchor. */
	public short[] getBounds(int id, int action, int frame) {
		short table[] = readTable(id, action, frame);
		if (table.length == 0) {
			return new short[4];
		}
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (int p = 0; p < table.length; p += 4) {
			minX = Math.min(minX, table[p]);
			minY = Math.min(minY, table[p + 1]);
			maxX = Math.max(maxX, table[p] + table[p + 2]);
			maxY = Math.max(maxY, table[p + 1] + table[p + 3]);
		}
		return new short[] { (short) minX, (short) minY, (short) (maxX - minX), (short) (maxY - minY) };
	}
}
