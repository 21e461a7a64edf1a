import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Cursor {
	public short npcId;

	public short spriteId;

	public Constants tileMap;

	public Constants overlayMap;

	public Image tileImage;

	Graphics bufferGraphics;

	public int pixels[];

	public int tileStartX;

	public int tileStartY;

	public int tileEndX;

	public int tileEndY;

	public boolean needsReload;

	public Image overlayImage;

	private final BattleScreen game;

	public Cursor(BattleScreen game) {
		this.game = game;
	}

	public void loadNpc(short npcId, short spriteId) {
		this.npcId = npcId;
		boolean spriteFound = false;
		// Active missions are searched from last to first, and the first entry matching npcId
		// overrides the given spriteId.
		for (int missionIdx = GameScreen.game.missionManager.activeIds
				.size() - 1; missionIdx >= 0; missionIdx--) {
			int missionId = ((Integer) GameScreen.game.missionManager.activeIds
					.elementAt(missionIdx)).intValue();
			for (int i = 0; i < GameScreen.game.missionManager.frameSets[missionId].entries.length;
					i++) {
				if (GameScreen.game.missionManager.frameSets[missionId].entries[i][0] != 
						this.npcId) {
					continue;
				}
				this.spriteId = GameScreen.game.missionManager.frameSets[missionId].entries[i][1];
				spriteFound = true;
				break;
			}
			if (spriteFound) {
				break;
			}
		}
		if (!spriteFound) {
			this.spriteId = spriteId;
		}
		// The tile map is loaded only once, so later calls with another npcId keep the first map.
		if (this.tileMap == null) {
			this.tileMap = new Constants("/man/" + this.npcId + ".ff",
					"/man/" + this.spriteId + ".npc");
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
		// The buffer is built only when the sprite table flag is 1; otherwise tileImage stays
		// null.
		if (GameData.spriteTable[this.spriteId][4] == 1) {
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
		System.gc();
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
		for (int y = startRow; (y <= endRow) && (y < this.tileMap.tiles.length); y++) {
			int currentX = drawY;
			for (int x = startCol; (x <= endCol) && (x < this.tileMap.tiles[y].length);
					x++) {
				short tileId = this.tileMap.tiles[y][x];
				// Tile id 255 is skipped and not drawn.
				if (tileId != 255) {
					this.bufferGraphics.drawImage(Enemy.tileImages[tileId],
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
