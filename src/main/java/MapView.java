import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The current map: its data (map), the wrapping tile buffer that the visible part is copied from
 * as the view scrolls, and the placing of the party when a map is entered.
 */
public class MapView {
	public short stageKey;

	public short mapIndex;

	public MapData map;

	public MapData overlayMap;

	public Image tileImage;

	Graphics bufferGraphics;

	public int pixels[];

	public int tileStartX;

	public int tileStartY;

	public int tileEndX;

	public int tileEndY;

	public boolean needsReload;

	// The map left by moveUnitTo, kept so a move that stays on it can take it back, and so the
	// screen can release its units' animations when it is left.
	public MapData previousMap;

	// The layout last asked for; loadNpc may have replaced it with a mission's layout.
	private short requestedLayout;

	public Image overlayImage;

	private final BattleScreen game;

	public MapView(BattleScreen game) {
		this.game = game;
		// Every record's script slot exists from the start, because a mission can tie a record
		// whose map was never loaded.
		for (int i = 0; i < BattleScreen.loadedSprites.length; i++) {
			if (BattleScreen.loadedSprites[i] == null) {
				BattleScreen.loadedSprites[i] = new Slot((short) i);
			}
		}
	}

	/**
	 * Moves to map x with layout y and loads it at once, placing the records a script moved; the
	 * loading screen readies the tiles again once the party is placed. A move to the map that is
	 * still held (or x < 0, stay) takes it back, so a mission that runs on the current map keeps
	 * it as it is.
	 */
	public void setPosition(short x, short y) {
		if ((this.previousMap != null)
				&& ((x < 0) || ((x == this.stageKey) && (y == this.requestedLayout)))) {
			this.map = this.previousMap;
			this.previousMap = null;
			return;
		}
		this.map = null;
		loadNpc(x, y);
		for (int i = 0; i < this.map.units.length; i++) {
			Block b = this.map.units[i];
			if ((b.mapId >= 0) && (b.mapId < Block.anchors.length) && (Block.anchors[b.mapId][0] == this.stageKey)) {
				b.setTile(Block.anchors[b.mapId][1], Block.anchors[b.mapId][2]);
				b.setDirection(Block.facing[b.mapId]);
				b.setAnimation((byte) -1, (byte) -1);
			}
		}
		// The tile buffer is made for the new map at once too, since a mission may move the party
		// without the loading screen.
		reloadTiles();
	}

	public void loadNpc(short npcId, short spriteId) {
		this.stageKey = npcId;
		this.requestedLayout = spriteId;
		boolean spriteFound = false;
		// Active missions are searched from last to first, and the first entry matching npcId
		// overrides the given spriteId.
		for (int missionIdx = GameScreen.game.missionManager.activeIds
				.size() - 1; missionIdx >= 0; missionIdx--) {
			int missionId = ((Integer) GameScreen.game.missionManager.activeIds
					.elementAt(missionIdx)).intValue();
			for (int i = 0; i < GameScreen.game.missions.frameSets[missionId].markers.length;
					i++) {
				if (GameScreen.game.missions.frameSets[missionId].markers[i][0] != 
						this.stageKey) {
					continue;
				}
				this.mapIndex = GameScreen.game.missions.frameSets[missionId].markers[i][1];
				spriteFound = true;
				break;
			}
			if (spriteFound) {
				break;
			}
		}
		if (!spriteFound) {
			this.mapIndex = spriteId;
		}
		// The tile map is loaded only once, so later calls with another npcId keep the first map.
		if (this.map == null) {
			this.map = new MapData("/man/" + this.stageKey + ".ff",
					"/man/" + this.mapIndex + ".npc");
		}
		// Maps smaller than the 640x360 view get extra stage images: _1/_2 for narrow maps, _3/_4
		// for short ones.
		if (BattleScreen.gameState.map.width < 640) {
			GameScreen.buttonImage = Renderer
					.loadImage("/uh/"
							+ BattleScreen.gameState.stageKey + "_1.png");
			GameScreen.panelImage = Renderer
					.loadImage("/uh/" + BattleScreen.gameState.stageKey + "_2.png");
		}
		if (BattleScreen.gameState.map.height < 360) {
			GameScreen.bgImage = Renderer
					.loadImage("/uh/" + BattleScreen.gameState.stageKey + "_3.png");
			GameScreen.overlayImage = Renderer.loadImage("/uh/"
					+ BattleScreen.gameState.stageKey + "_4.png");
		}
	}

	public void reloadTiles() {
		this.needsReload = true;
		this.tileImage = null;
		// A battle or a menu drops the tile images while the map is kept; they are cut again
		// from the map's manifest.
		if (graphicsDropped()) {
			try {
				java.io.DataInputStream dis = new java.io.DataInputStream(
						getClass().getResourceAsStream("/man/" + this.stageKey + ".ff"));
				dis.readShort();
				dis.readShort();
				MapData.readGraphics(dis);
				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The buffer is built only when the sprite table flag is 1; otherwise tileImage stays
		// null.
		if (GameData.nfValues[this.mapIndex][4] == 1) {
			this.tileImage = Image.createImage(672, 384);
			this.bufferGraphics = this.tileImage.getGraphics();
		}
		// A hero at tile (0,0) counts as unplaced, so the whole party is put at the spawn point.
		if ((GameScreen.heroes[GameScreen.activeHero].tileX == 0)
				&& (GameScreen.heroes[GameScreen.activeHero].tileY == 0)) {
			for (int heroIdx = 0; heroIdx < GameScreen.partySize; heroIdx++) {
				GameScreen.heroes[GameScreen.partyOrder[heroIdx]].placeAt(
						GameData.spawnData[2],
						GameData.spawnData[3], (short) -1, (short) -1,
						(byte) GameData.spawnData[4]);
			}
		}
		if (BattleScreen.gameState.map.width < 640) {
			GameScreen.buttonImage = Renderer
					.loadImage("/uh/"
							+ BattleScreen.gameState.stageKey + "_1.png");
			GameScreen.panelImage = Renderer
					.loadImage("/uh/" + BattleScreen.gameState.stageKey + "_2.png");
		}
		if (BattleScreen.gameState.map.height < 360) {
			GameScreen.bgImage = Renderer
					.loadImage("/uh/" + BattleScreen.gameState.stageKey + "_3.png");
			GameScreen.overlayImage = Renderer.loadImage("/uh/"
					+ BattleScreen.gameState.stageKey + "_4.png");
		}
		// The view starts centred on the leader, within the map.
		MapObject leader = GameScreen.heroes[GameScreen.activeHero];
		Camera.cameraX = (short) Math.max(0, Math.min(Math.max(0, this.map.width - 640), leader.posX + 8 - 320));
		Camera.cameraY = (short) Math.max(0, Math.min(Math.max(0, this.map.height - 360), leader.posY + 8 - 180));
		System.gc();
	}

	// True when a tile frame of the map has no image, as after the loading screen dropped them.
	private boolean graphicsDropped() {
		if ((Decoration.frames == null) || (Decoration.frameRects == null)) {
			return true;
		}
		for (int i = 0; i < Decoration.frames.length; i++) {
			if ((Decoration.frameRects[i][0] == MapData.EMPTY_SHEET) && (Decoration.frames[i] == null)) {
				return true;
			}
		}
		return false;
	}

	// The 672x384 buffer wraps around; only newly exposed tile rows and
	// columns are redrawn, then the visible part is copied in up to four pieces.
	public void updateView(int cameraX, int cameraY) {
		int newStartX = cameraX / 16;
		int newStartY = cameraY / 16;
		// End tiles are inclusive: camera 0 covers columns 0..40 and rows 0..22, i.e. 656x368 px,
		// which fits the 672x384 buffer.
		int newEndX = (cameraX + 640) / 16;
		int newEndY = (cameraY + 360) / 16;
		if (this.needsReload) {
			this.needsReload = false;
			drawTiles(newStartX, newStartY, newEndX, newEndY);
			this.tileStartX = newStartX;
			this.tileStartY = newStartY;
			this.tileEndX = newEndX;
			this.tileEndY = newEndY;
		}
		if ((newStartX != this.tileStartX) || (newEndX != this.tileEndX)) {
			if (newEndX > this.tileEndX) {
				drawTiles(this.tileEndX + 1, newStartY, newEndX, newEndY);
			} else if (newStartX < this.tileStartX) {
				drawTiles(newStartX, newStartY, this.tileStartX - 1,
						newEndY);
			}
			this.tileStartX = newStartX;
			this.tileEndX = newEndX;
		}
		// Rows use the updated X range, so the corner exposed by a diagonal move is drawn as well.
		if ((newStartY != this.tileStartY) || (newEndY != this.tileEndY)) {
			if (newEndY > this.tileEndY) {
				drawTiles(newStartX, this.tileEndY + 1, newEndX,
						newEndY);
			} else if (newStartY < this.tileStartY) {
				drawTiles(newStartX, newStartY, newEndX,
						this.tileStartY - 1);
			}
			this.tileStartY = newStartY;
			this.tileEndY = newEndY;
		}
		int srcX = cameraX % 672;
		int srcY = cameraY % 384;
		int destX = (cameraX + 640) % 672;
		int destY = (cameraY + 360) % 384;
		// If the end offset is not past the start, the view wraps across the buffer edge. With
		// cameraX 100 the end is 740 % 672 = 68, so 572 px come from 100..671 and 68 px from 0.
		if (destX > srcX) {
			if (destY > srcY) {
				drawRegion(srcX, srcY, 640, 360, 0, 0);
			} else {
				drawRegion(srcX, srcY, 640, 360 - destY, 0, 0);
				drawRegion(srcX, 0, 640, destY, 0, 360 - destY);
			}
		} else if (destY > srcY) {
			drawRegion(srcX, srcY, 640 - destX, 360, 0, 0);
			drawRegion(0, srcY, destX, 360, 640 - destX, 0);
		} else {
			drawRegion(srcX, srcY, 640 - destX, 360 - destY, 0, 0);
			drawRegion(srcX, 0, 640 - destX, destY, 0, 360 - destY);
			drawRegion(0, srcY, destX, 360 - destY, 640 - destX, 0);
			drawRegion(0, 0, destX, destY, 640 - destX, 360 - destY);
		}
	}

	public void drawTiles(int startCol, int startRow, int endCol, int endRow) {
		// drawY holds the buffer x offset and drawX the buffer y offset; both wrap modulo the
		// buffer size.
		int drawY = (startCol * 16) % 672;
		int drawX = (startRow * 16) % 384;
		for (int y = startRow; (y <= endRow) && (y < this.map.tiles.length); y++) {
			int currentX = drawY;
			for (int x = startCol; (x <= endCol) && (x < this.map.tiles[y].length);
					x++) {
				short tileId = this.map.tiles[y][x];
				// Tile id 255 is skipped and not drawn.
				if ((tileId != 255) && (tileId < Decoration.frames.length) && (Decoration.frames[tileId] != null)) {
					this.bufferGraphics.drawImage(Decoration.frames[tileId],
							currentX, drawX, 0);
				}
				currentX += 16;
				if (currentX >= 672) {
					currentX -= 672;
				}
				
			}
			drawX += 16;
			if (drawX >= 384) {
				drawX -= 384;
			}
		}
	}

	public void drawRegion(int srcX, int srcY, int width, int height,
			int destX, int destY) {
		Renderer.copyRegion(GameScreen.graphics, this.tileImage, destX, destY,
				width, height, srcX, srcY);
	}
}
