import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The data of one map, read from its manifest /man/<map>.ff and its layout /man/<layout>.npc.
 * MapView keeps it as `map`; MapObject reads its size and passability.
 *
 * The .ff manifest (big-endian):
 *   byte columns; byte rows; short tileSize (16)            (LoadingScreen skips these)
 *   short sheetCount; sheetCount x short imageId             (/mg/<imageId>.png)
 *   short frameCount; frameCount x {byte n; n x short}       ({sheet, x, y, w, h, transform})
 *   short typeCount; typeCount x {byte frames; frames x {byte parts; parts x 3 short}}
 *                                                            (decoration types: {rect, dx, dy})
 *   rows x columns x byte tile                               (frame index, 255 = none)
 *   rows x columns x byte walk                               (1 = walkable)
 *   short layerCount; layerCount x {short n; n x {short type, short tileX, short tileY}}
 *                                                            (layer 0 lies under everything)
 * LoadingScreen reads the same file up to the frames, so that prefix must keep its layout.
 *
 * The .npc layout: short unitCount, then per unit
 *   short id; short animation; short tileX; short tileY; byte direction; byte category;
 *   byte mode; byte kind; byte team; short idleTicks; byte idleTurns; short script;
 *   byte scriptFile; byte monsterCount; monsterCount x short monster record.
 */
public class MapData {
	/**
	 * The sheet whose frames are cut out once as tile images; the sheet itself is dropped after
	 * the cut.
	 */
	public static final int EMPTY_SHEET = 0;

	/** Size in pixels. */
	public int width;

	public int height;

	/** Size in tiles; bytes, so a map has at most 127 tiles a side. */
	public byte rows;

	public byte columns;

	/** Tile ids by [row][column]; 255 draws nothing. */
	public short tiles[][];

	/** Walkable cells by row * columns + column. */
	public boolean passable[];

	/** The people and objects of the layout. */
	public Block units[];

	/** The same array as units (the scripts' name for it); the layout is read once, here. */
	public final Block objects[];

	/** Decorations by layer. */
	public Decoration enemyRows[][];

	public MapData(String ffPath, String npcPath) {
		loadManifest(ffPath);
		loadLayout(npcPath);
		this.objects = this.units;
	}

	private static DataInputStream open(String path) {
		InputStream in = MapData.class.getResourceAsStream(path);
		if (in == null) {
			System.out.println("missing map file " + path);
			return null;
		}
		return new DataInputStream(in);
	}

	/**
	 * Reads the manifest: the map's graphics into Decoration's statics, then the tile grid, the
	 * walk grid and the decorations. A missing file leaves an empty 40x23 map, so the screen keeps
	 * running.
	 */
	public void loadManifest(String path) {
		this.columns = 40;
		this.rows = 23;
		this.tiles = new short[0][0];
		this.enemyRows = new Decoration[0][];
		DataInputStream dis = open(path);
		try {
			if (dis != null) {
				this.columns = dis.readByte();
				this.rows = dis.readByte();
				dis.readShort();
				readGraphics(dis);
				short types[][][] = new short[dis.readShort()][][];
				for (int t = 0; t < types.length; t++) {
					types[t] = new short[dis.readByte()][];
					for (int f = 0; f < types[t].length; f++) {
						types[t][f] = new short[dis.readByte() * 3];
						for (int k = 0; k < types[t][f].length; k++) {
							types[t][f][k] = dis.readShort();
						}
					}
				}
				Decoration.frameTable = types;
				this.tiles = new short[this.rows][this.columns];
				for (int r = 0; r < this.rows; r++) {
					for (int c = 0; c < this.columns; c++) {
						this.tiles[r][c] = (short) (dis.readByte() & 0xFF);
					}
				}
			}
			this.passable = new boolean[this.rows * this.columns];
			for (int i = 0; i < this.passable.length; i++) {
				this.passable[i] = (dis == null) || (dis.readByte() == 1);
			}
			if (dis != null) {
				this.enemyRows = new Decoration[dis.readShort()][];
				for (int l = 0; l < this.enemyRows.length; l++) {
					this.enemyRows[l] = new Decoration[dis.readShort()];
					for (int k = 0; k < this.enemyRows[l].length; k++) {
						this.enemyRows[l][k] = new Decoration(dis.readShort(), dis.readShort(), dis.readShort());
					}
				}
				dis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		dis = null;
		this.width = this.columns * 16;
		this.height = this.rows * 16;
	}

	/**
	 * Reads the sheets and frame rectangles and cuts the tile frames. Called again by MapView when
	 * a menu dropped the graphics while the map itself was kept.
	 */
	public static void readGraphics(DataInputStream dis) throws java.io.IOException {
		Decoration.sheets = new Image[dis.readShort()];
		for (int i = 0; i < Decoration.sheets.length; i++) {
			Decoration.sheets[i] = Renderer.loadImage("/mg/" + dis.readShort() + ".png");
		}
		Decoration.frameRects = new short[dis.readShort()][6];
		Decoration.frames = new Image[Decoration.frameRects.length];
		for (int i = 0; i < Decoration.frameRects.length; i++) {
			byte n = dis.readByte();
			for (int k = 0; k < n; k++) {
				short v = dis.readShort();
				if (k < 6) {
					Decoration.frameRects[i][k] = v;
				}
			}
			Image sheet = (Decoration.frameRects[i][0] < Decoration.sheets.length) ? Decoration.sheets[Decoration.frameRects[i][0]] : null;
			if ((Decoration.frameRects[i][0] == EMPTY_SHEET) && (sheet != null)
					&& (Decoration.frameRects[i][1] + Decoration.frameRects[i][3] <= sheet.getWidth())
					&& (Decoration.frameRects[i][2] + Decoration.frameRects[i][4] <= sheet.getHeight())) {
				// A sub-image keeps the sheet's transparency, unlike a mutable copy.
				Decoration.frames[i] = Image.createImage(sheet, Decoration.frameRects[i][1], Decoration.frameRects[i][2],
						Decoration.frameRects[i][3], Decoration.frameRects[i][4], Decoration.frameRects[i][5]);
			}
		}
		if (EMPTY_SHEET < Decoration.sheets.length) {
			Decoration.sheets[EMPTY_SHEET] = null;
		}
	}

	/**
	 * Reads the layout's units. Each unit's script slot takes the layout's script unless a
	 * mission already changed it, and its marker shows the slot's mission state.
	 */
	public void loadLayout(String path) {
		this.units = new Block[0];
		DataInputStream dis = open(path);
		if (dis == null) {
			return;
		}
		try {
			Block read[] = new Block[dis.readShort()];
			for (int i = 0; i < read.length; i++) {
				Block b = new Block();
				b.mapId = dis.readShort();
				b.spriteId = dis.readShort();
				short tx = dis.readShort();
				short ty = dis.readShort();
				byte dir = dis.readByte();
				b.category = dis.readByte();
				b.mode = dis.readByte();
				b.kind = dis.readByte();
				b.team = dis.readByte();
				b.idleTicks = dis.readShort();
				b.idleTurns = dis.readByte();
				short script = dis.readShort();
				byte file = dis.readByte();
				short monsters[] = new short[dis.readByte()];
				for (int k = 0; k < monsters.length; k++) {
					monsters[k] = dis.readShort();
				}
				b.placeAt(tx, ty, dir);
				if ((b.mapId >= 0) && (b.mapId < Block.blockTiles.length)) {
					Block.blockTiles[b.mapId] = monsters;
				}
				if ((b.mapId >= 0) && (b.mapId < BattleScreen.loadedSprites.length)
						&& (BattleScreen.loadedSprites[b.mapId] != null)) {
					BattleScreen.loadedSprites[b.mapId].init(script, file);
					b.effect = BattleScreen.loadedSprites[b.mapId].state;
				}
				read[i] = b;
			}
			this.units = read;
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dis = null;
	}
}
