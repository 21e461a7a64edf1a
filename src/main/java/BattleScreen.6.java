import java.util.Vector;

public class BattleScreen extends GameScreen {
	public Mission[] frameSets;
	public Vector activeIds = new Vector();
	public byte phase = -1;
	public short[][] dialogTable;
	public short dialogIndex = -1;
	public Vector activeEffects = new Vector();
	public Vector effects = new Vector();
	public boolean shaking;
	public short dialogTimer;
	public int columns;
	public boolean decreasing;
	public static Cursor gameState;
	public static int[] drawOrder;
	
	public void loadLevel(boolean randomPos, boolean advanceForward, int pH, int pv, int turn, int maxE, short[] types) {
		int typeCount = types.length;
		int batch;
		// In random placement, batch is drawn at random from 1 to 3 unless maxE is given, and
		// actors take shuffled slots. Otherwise slots are filled in order from the entries of
		// types that are not -1, and maxE must be at least their count.
		if (!randomPos) {
			batch = maxE == -1 ? Renderer.randomInt(1, 3) : maxE;
			owner.events.actors = new Actor[batch];
			int[] slots = Renderer.randomPermutation(owner.events.actors.length);
			// Sorting descending moves the negative (empty) entries to the end. After typeCount
			// drops by one for each of them, randomInt(0, typeCount - 1) only picks real types. If
			// every entry is negative, typeCount becomes 0.
			for (int i = 0; i < types.length - 1; i++) {
				for (int k = 0; k < types.length - 1 - i; k++) {
					if (types[k] < types[k+1]) {
						short interim = types[k]; types[k] = types[k+1]; types[k+1] = interim;
					}
				}
			}
			for (int i = 0; i < types.length; i++) {
				if (types[i] < 0) {
					typeCount--;
				}
			}
			int i;
			for (i = 0; i < owner.events.actors.length; i++) {
				owner.events.actors[i] = new Actor();
				// The shuffled values are used as 1-based here. Subtracting 1 gives a 0-based
				// index into startPositions.
				owner.events.actors[i].slot = (byte)(slots[i] - 1);
				owner.events.actors[i].place(Background.startPositions[owner.events.actors.length - 1][owner.events.actors[i].slot][0], Background.startPositions[owner.events.actors.length - 1][owner.events.actors[i].slot][1]);
				owner.events.actors[i].startX = owner.events.actors[i].homeX;
				owner.events.actors[i].startY = owner.events.actors[i].homeY;
				owner.events.actors[i].kind = types[Renderer.randomInt(0, typeCount - 1)];
			}
			// Reordering by slot keeps the actor array in position order. Background.sortedSpawn
			// records that this order holds.
			for (i = 0; i < owner.events.actors.length - 1; i++) {
				for (int k = 0; k < owner.events.actors.length - 1 - i; k++) {
					if (owner.events.actors[k].slot > owner.events.actors[k+1].slot) {
						Actor oh = owner.events.actors[k];
						owner.events.actors[k] = owner.events.actors[k+1];
						owner.events.actors[k+1] = oh;
					}
				}
			}
			Background.sortedSpawn = true;
		} else {
			int oh = 0;
			batch = maxE;
			owner.events.actors = new Actor[batch];
			for (int bread = 0; bread < types.length; bread++) {
				if (types[bread] != -1) {
					owner.events.actors[oh] = new Actor();
					owner.events.actors[oh].slot = (byte)oh;
					owner.events.actors[oh].place(Background.startPositions[owner.events.actors.length - 1][oh][0], Background.startPositions[owner.events.actors.length - 1][oh][1]);
					owner.events.actors[oh].startX = owner.events.actors[oh].homeX;
					owner.events.actors[oh].startY = owner.events.actors[oh].homeY;
					owner.events.actors[oh].kind = types[bread];
					oh++;
				}
			}
			Background.sortedSpawn = false;
		}
		owner.events.spawnX = (short)pH;
		owner.events.spawnY = (short)pv;
		owner.events.turn = (byte)turn;
		owner.events.party = new Camera[partySize];
		int counter = 0;
		for (int batch2 = 0; batch2 < rosterSize; batch2++) {
			if (heroes[gold[batch2]].playable) {
				// With a party of exactly three, members are rotated by two steps. This relies on
				// rosterSize being 3 and all members being playable.
				if (owner.events.party.length == 3) {
					owner.events.party[counter] = heroes[gold[(batch2 + 2) % 3]];
				} else {
					owner.events.party[counter] = heroes[gold[batch2]];
				}
				owner.events.party[counter].slot = (byte)counter;
				owner.events.party[counter].place(Background.partyPositions[partySize - 1][counter][0], Background.partyPositions[partySize - 1][counter][1]);
				owner.events.party[counter].startX = owner.events.party[counter].homeX;
				owner.events.party[counter].startY = owner.events.party[counter].homeY;
				counter++;
			}
		}
		// drawLevel is synced before either branch enters the battle, so the first frame draws the
		// loaded level.
		gameState.drawLevel = gameState.level;
		if (advanceForward) {
			parseEvents(selectedIndex, (byte)7);
		} else {
			owner.layout.enter(this, owner.events, (byte)0, true);
		}
	}
	
	private void updateObjects() {
		for (int i = 0; i < gameState.level.blocks.length; i++) {
			// Mode 0 fires whenever the block is passable. Mode 1 also needs the block to be
			// active, and otherwise recharges it. Firing only happens while both timer and count
			// are positive.
			if ((gameState.level.blocks[i].mode == 0 && Block.passable[gameState.level.blocks[i].kind]) || (gameState.level.blocks[i].mode == 1 && Block.passable[gameState.level.blocks[i].kind] && gameState.level.blocks[i].active)) {
				if (gameState.level.blocks[i].timer > 0 && gameState.level.blocks[i].count > 0) {
					gameState.level.blocks[i].fire();
				}
			} else if (gameState.level.blocks[i].mode == 1 && Block.passable[gameState.level.blocks[i].kind] && !gameState.level.blocks[i].active) {
				gameState.level.blocks[i].recharge();
			}
		}
	}
	
	private void advanceTurn() {
		if (!Camera.followHero) {
			if (heroes[activeHero].state == 1) {
				// Five empty slots are passed through each hero in turn, so each one sees the
				// targets already picked before it.
				short[] order = new short[]{-1,-1,-1,-1,-1};
				for (int i = 0; i < rosterSize; i++) {
					order = heroes[gold[i]].selectTargets(order);
				}
			} else {
				// This starts at 1, so the hero at gold[0] is skipped here.
				for (int i = 1; i < rosterSize; i++) {
					heroes[gold[i]].act((byte)0, true);
				}
			}
		}
	}
	
	private void adjustMeter() {
		if (decreasing) {
			// Steps of 6 move toward the bound, and the value is clamped to stay within 0..100.
			columns -= 3 << 1;
			columns = Math.max(0, columns);
		} else {
			columns += 3 << 1;
			columns = Math.min(100, columns);
		}
	}
	
	private void renderScene() {
		// Levels smaller than the 640x360 screen are centred. Larger levels start at 0 and scroll
		// with Camera.
		int oX = Math.max(0, (640 - gameState.level.width) / 2);
		int oY = Math.max(0, (360 - gameState.level.height) / 2);
		if (GameData.stageInfo[gameState.stage][6] % 7 == 5) {
			Renderer.fillRect(graphics, 0, 0, 0, 640, 360, 0x00);
		} else {
			Renderer.fillRect(graphics, 0x070302, 0, 0, 640, 360, 0x00);
		}
		graphics.translate(oX, oY);
		Vector tempVector = new Vector();
		Vector behindVector = new Vector();
		for (int i = 0; i < gameState.level.blocks.length; i++) {
			// Blocks more than two 16-pixel tiles outside the view only get their front layer
			// drawn, after the sorted pass.
			if (gameState.level.blocks[i].x < Camera.x - 2 * 16 || gameState.level.blocks[i].x >= Camera.x + 640 + 2 * 16) {
				behindVector.addElement(gameState.level.blocks[i]);
			} else if (gameState.level.blocks[i].y < Camera.y - 2 * 16 || gameState.level.blocks[i].y >= Camera.y + 360 + 2 * 16) {
				behindVector.addElement(gameState.level.blocks[i]);
			} else {
				tempVector.addElement(gameState.level.blocks[i]);
			}
		}
		Block[] blockIndex = new Block[tempVector.size()];
		tempVector.copyInto(blockIndex);
		tempVector.removeAllElements();
		tempVector = null;
		Vector frontVector = new Vector();
		Vector backVector = new Vector();
		for (int i = 0; i < gameState.level.enemyRows.length; i++) {
			if (gameState.level.enemyRows[i] != null) {
				for (int k = 0; k < gameState.level.enemyRows[i].length; k++) {
					if (isOnScreen(gameState.level.enemyRows[i][k])) {
						if (i == 0) {
							frontVector.addElement(gameState.level.enemyRows[i][k]);
						} else {
							backVector.addElement(gameState.level.enemyRows[i][k]);
						}
					}
				}
			}
		}
		Enemy[] enemyIndex = new Enemy[backVector.size()];
		backVector.copyInto(enemyIndex);
		backVector.removeAllElements();
		backVector = null;
		// Sort key: index in the last three digits, kind (0 block, 1 hero, 2 effect, 3 enemy) in the thousands, then x and y
		drawOrder = new int[blockIndex.length + enemyIndex.length + heroes.length + activeEffects.size()];
		int i = 0;
		for (int k = 0; k < blockIndex.length; k++) {
			drawOrder[i] = k + blockIndex[k].x * 10000 + blockIndex[k].y * 1000000;
			i++;
		}
		for (int k = 0; k < heroes.length; k++) {
			drawOrder[i] = k + 1000 + heroes[k].x * 10000 + heroes[k].y * 1000000;
			if (k == activeHero && !Camera.followHero) {
				// Adding 100 marks the active hero while the camera is not following it. This
				// raises its key so it sorts after the others on the same x and y. The mark is
				// stripped again before the index is decoded.
				drawOrder[i] += 100;
			}
			i++;
		}
		for (int k = 0; k < activeEffects.size(); k++) {
			drawOrder[i] = k + 2000 + ((Bullet)activeEffects.elementAt(k)).tileX * 10000 + ((Bullet)activeEffects.elementAt(k)).tileY * 1000000;
			i++;
		}
		for (int k = 0; k < enemyIndex.length; k++) {
			// Enemies store tile coordinates, so they are scaled by 16 here to share the pixel
			// scale used by blocks and heroes.
			drawOrder[i] = k + 3000 + (enemyIndex[k].tileX * 16) * 10000 + (enemyIndex[k].tileY * 16) * 1000000;
			i++;
		}
		// The sort runs ascending, so entries with a smaller y draw first and end up behind. This
		// gives back-to-front layering.
		insertionSort(drawOrder);
		if (GameData.stageInfo[gameState.stage][6] >= 7) {
			if (owner.frameCounter % 4 == 0) {
				// A stage value of 7 or more jitters the scene by 2 pixels in a four-frame cycle.
				// The translate after drawing applies the exact opposite offset, so the net
				// translation stays at (oX, oY).
				graphics.translate(-2, -2);
			} else if (owner.frameCounter % 4 == 1) {
				graphics.translate(2, 2);
			} else if (owner.frameCounter % 4 == 2) {
				graphics.translate(2, -2);
			} else {
				graphics.translate(-2, 2);
			}
		}
		// The stage value mod 7 selects the variant. Case 5 draws nothing, and case 6 falls into
		// default only on odd frames, which makes the backdrop flicker.
		switch (GameData.stageInfo[gameState.stage][6] % 7) {
		case 5:
			break;
		case 6:
			if (owner.frameCounter % 2 == 0) {
				break;
			}
		default:
			if (gameState.levelEffect != null) {
				gameState.scrollTo((int)Camera.x, (int)Camera.y);
			}
			if (gameState.level.width < 640) {
				if (GameScreen.buttonImage != null) {
					Renderer.drawTiled(graphics, GameScreen.buttonImage, 0 - oX, 0 - (int)Camera.y, oX, gameState.level.height, 0, 0);
				} else {
					Renderer.fillRect(graphics, 0x070302, 0 - oX, 0, oX, 360, 0x00);
				}
				if (GameScreen.panelImage != null) {
					Renderer.drawTiled(graphics, GameScreen.panelImage, 640 - oX * 2, 0 - (int)Camera.y, oX, gameState.level.height, 0, 0);
				} else {
					Renderer.fillRect(graphics, 0x070302, 640 - oX * 2, 0, oX * 2, 360, 0x00);
				}
			}
			if (gameState.level.height < 360) {
				if (GameScreen.bgImage != null) {
					Renderer.drawTiled(graphics, GameScreen.bgImage, 0 - (int)Camera.x, 0 - oY, gameState.level.width, oY, 0, 0);
				} else {
					Renderer.fillRect(graphics, 0x070302, 0, 0 - oY, 640, oY, 0x00);
				}
				if (GameScreen.overlayImage != null) {
					Renderer.drawTiled(graphics, GameScreen.overlayImage, 0 - (int)Camera.x, 360 - oY * 2, gameState.level.width, oY, 0, 0);
				} else {
					Renderer.fillRect(graphics, 0x070302, 0, 360 - oY * 2, 640, oY, 0x00);
				}
			}
		}
		switch (GameData.stageInfo[gameState.stage][6] % 7) {
		case 5:
			break;
		case 6:
			if (owner.frameCounter % 2 == 1) {
				for (int i2 = 0; i2 < frontVector.size(); i2++) {
					((Enemy)frontVector.elementAt(i2)).draw();
				}
			}
			break;
		default:
			for (int i2 = 0; i2 < frontVector.size(); i2++) {
				((Enemy)frontVector.elementAt(i2)).draw();
			}
		}
		frontVector.removeAllElements();
		frontVector = null;
		for (int k = 0; k < drawOrder.length; k++) {
			if (drawOrder[k]/1000 % 10 == 3) {
				switch (GameData.stageInfo[gameState.stage][6] % 7) {
				case 5:
					break;
				case 6:
					if (owner.frameCounter % 2 == 1) {
						enemyIndex[drawOrder[k] % 1000].draw();
					}
					break;
				default:
					enemyIndex[drawOrder[k] % 1000].draw();
				}
			} else if (drawOrder[k]/1000 % 10 == 2) {
				((Bullet)activeEffects.elementAt(drawOrder[k] % 1000)).draw(false);
			} else if (drawOrder[k]/1000 % 10 == 1) {
				// This removes the active-hero mark added when the key was built, so that % 1000
				// yields the hero index again.
				if (drawOrder[k] % 1000 >= 100) {
					drawOrder[k] -= 100;
				}
				// While following, the active hero is skipped here and drawn last below, so it
				// always sits on top.
				if (!(drawOrder[k] % 1000 == activeHero && Camera.followHero)) {
					heroes[drawOrder[k] % 1000].draw();
				}
			} else if (drawOrder[k]/1000 % 10 == 0) {
				blockIndex[drawOrder[k] % 1000].drawBack();
			}
		}
		if (Camera.followHero) {
			heroes[activeHero].draw();
		}
		backVector = null;
		tempVector = null;
		for (int i2 = 0; i2 < behindVector.size(); i2++) {
			((Block)behindVector.elementAt(i2)).drawFront();
		}
		if (GameData.stageInfo[gameState.stage][6] >= 7) {
			if (owner.frameCounter % 4 == 0) {
				graphics.translate(2, 2);
			} else if (owner.frameCounter % 4 == 1) {
				graphics.translate(-2, -2);
			} else if (owner.frameCounter % 4 == 2) {
				graphics.translate(-2, 2);
			} else {
				graphics.translate(2, -2);
			}
		}
		switch (GameData.stageInfo[gameState.stage][1]) {
		case 1:
			runFlashEffect();
			break;
		case 2:
			runShakeEffect();
			break;
		case 3:
			runFadeEffect();
			break;
		case 4:
			runStageEffect(20);
			break;
		}
		for (int i2 = 0; i2 < effects.size(); i2++) {
			((Bullet)effects.elementAt(i2)).draw(true);
		}
		graphics.translate(-oX, -oY);
		switch (GameData.stageInfo[gameState.stage][6] % 7) {
		case 1:
		case 2:
		case 3:
			if (owner.frameCounter % 5 == 0 || owner.frameCounter % 5 == 2) {
				Renderer.drawImage(graphics, GameData.titleImages[GameData.stageInfo[gameState.stage][6] % 7 - 1], 0, 0, 640, 360, 0);
			}
			break;
		case 4:
			if (owner.frameCounter % 2 == 1) {
				graphics.setClip(0, 0, 640, 360);
				graphics.drawRegion(uiImages[28], 0, 0, uiImages[28].getWidth(), uiImages[28].getHeight(), 0, 0, 0, 0);
				graphics.drawRegion(uiImages[28], 0, 0, uiImages[28].getWidth(), uiImages[28].getHeight(), 2, 640 - uiImages[28].getWidth(), 0, 0);
				graphics.drawRegion(uiImages[28], 0, 0, uiImages[28].getWidth(), uiImages[28].getHeight(), 1, 0, 360 - uiImages[28].getHeight(), 0);
				graphics.drawRegion(uiImages[28], 0, 0, uiImages[28].getWidth(), uiImages[28].getHeight(), 3, 640 - uiImages[28].getWidth(), 360 - uiImages[28].getHeight(), 0);
			}
			break;
		}
		if (shaking) {
			// The black bars are offset by 15 pixels so that dialogTimer 15 shows an edge exactly
			// at the border. Larger values grow the bars inward.
			Renderer.fillRect(graphics, 0x000000, 0, 0 - 15, 640, dialogTimer, 0x00);
			Renderer.fillRect(graphics, 0x000000, 0, 360 - dialogTimer + 15, 640, dialogTimer, 0x00);
			int limit = 6;
			for (int i2 = 0; i2 < limit; i2++) {
				Renderer.drawTiled(graphics, uiImages[24], i2 * uiImages[24].getWidth(), dialogTimer - 15, uiImages[24].getWidth(), 45, 0, 0);
				graphics.setClip(0, 0, 640, 360);
				graphics.drawRegion(uiImages[24], 0, 0, uiImages[24].getWidth(), 45, 3, i2 * uiImages[24].getWidth(), 360 - 45 - dialogTimer + 15, 0);
			}
		}
		if (heroIndex > 0) {
			heroIndex--;
		}
		drawOrder = null;
	}
	
	private boolean isOnScreen(Enemy e) {
		// Each frame entry is a triple of part, offsetX and offsetY. The enemy counts as visible
		// as soon as any part overlaps the 640x360 view. As a side effect, the enemy's draw fields
		// are left set to the last part tested.
		for (int k = 0; k < Enemy.frameTable[e.typeId][e.frame].length / 3; k++) {
			e.partIndex = Enemy.frameTable[e.typeId][e.frame][k * 3];
			e.offsetX = Enemy.frameTable[e.typeId][e.frame][k * 3 + 1];
			e.offsetY = Enemy.frameTable[e.typeId][e.frame][k * 3 + 2];
			e.srcX = Enemy.boxTable[e.partIndex][0];
			e.srcY = Enemy.boxTable[e.partIndex][1];
			e.srcW = Enemy.boxTable[e.partIndex][2];
			e.width = Enemy.boxTable[e.partIndex][3];
			e.height = Enemy.boxTable[e.partIndex][4];
			e.screenX = e.tileX * 16 - e.width/2 + e.offsetX + 8;
			e.screenY = e.tileY * 16 - e.height/2 + e.offsetY + 8;
			if (!(e.screenX <= Camera.x - e.width || e.screenX >= Camera.x + 640 || e.screenY <= Camera.y - e.height || e.screenY >= Camera.y + 360)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This is a stable ascending in-place sort. For the small arrays built each frame it runs in
	 * close to linear time when the input is nearly sorted.
	 */
	public void insertionSort(int[] array) {
		for (int i = 1; i < array.length; i++) {
			int temp = array[i];
			for (int k = i - 1; k >= 0; k--) {
				if (temp >= array[k]) {
					array[k + 1] = temp;
					break;
				} else {
					array[k + 1] = array[k];
					if (k == 0) {
						array[0] = temp;
					}
				}
			}
		}
	}
	
	private void showDialog() {
		Vector vector = new Vector();
		for (int i = 0; i < activeIds.size(); i++) {
			int id = ((Integer)activeIds.elementAt(i)).intValue();
			// Only missions with status 1 and progress 0 can trigger a dialog.
			if (frameSets[id].status == 1 && frameSets[id].progress == 0) {
				vector.addElement(new Integer(id));
			}
		}
		if (vector.isEmpty()) {
			return;
		}
		int[] array = new int[vector.size()];
		for (int k = 0; k < array.length; k++) {
			array[k] = ((Integer)vector.elementAt(k)).intValue();
		}
		vector.removeAllElements();
		vector = null;
		// An out-of-range index is reset to the last eligible entry. Each call then steps
		// backwards, so dialogs play from last to first.
		dialogIndex = (short)((dialogIndex >= 0 && dialogIndex < array.length) ? dialogIndex : array.length - 1);
		playStory(story, dialogTable[array[dialogIndex]][1], new StringBuffer().append("/bin/dialog").append(dialogTable[array[dialogIndex]][2]).append(".bin").toString());
		resetDialog();
		parseEvents(selectedIndex, (byte)30);
		dialogIndex--;
	}
	
	private void handleButton(int keyCode) {
		switch (keyCode) {
		case -3:
		case -2:
		case -1:
		case -4:
			byte check = 0;
			// Check becomes 1 only when the key matches the direction the hero is facing. A
			// pointer release also triggers an action, so both conditions together can make the
			// hero act twice.
			switch (heroes[activeHero].facing) {
			case 0:
				check = (byte)((keyCode == -1) ? 1 : 0);
				break;
			case 1:
				check = (byte)((keyCode == -4) ? 1 : 0);
				break;
			case 2:
				check = (byte)((keyCode == -2) ? 1 : 0);
				break;
			case 3:
				check = (byte)((keyCode == -3) ? 1 : 0);
				break;
			default:
			}
			if (owner.pointerUp) {
				heroes[activeHero].act((byte)0, true);
			}
			if (check == 1) {
				heroes[activeHero].act((byte)0, true);
			}
			break;
		default:
		}
	}
}
