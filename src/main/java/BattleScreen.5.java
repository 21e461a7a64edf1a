import java.util.Vector;

public class BattleScreen extends GameScreen {

	private void advanceQueue() { if (actors != null) {
		if (advancePending) {
			// A grouped step is finished only when every one of its phase2 actors starting at
			// frameCounter is done; one still running holds back the whole group.
			boolean done = true; for (int i = 0; i < phase2; ++i) { done &= actors[frameCounter + i].done; }
			if (done) {
				for (int i = 0; i < activeEffects.size(); ++i) {
					Bullet bullet = (Bullet)activeEffects.elementAt(i);
					GameCanvas.loader.release(bullet.sprite);
				}
				for (int i = 0; i < effects.size(); ++i) {
					Bullet bullet = (Bullet)effects.elementAt(i);
					GameCanvas.loader.release(bullet.sprite);
				}
				activeEffects.removeAllElements();
				effects.removeAllElements();
				// Skips the whole group at once, so frameCounter always lands on the first actor
				// after the group.
				frameCounter += phase2;
			}
			// Resets to a single-actor group whether or not the group finished; the scan loop
			// below regrows phase2 from the current position.
			phase2 = 1;
			advancePending = false;
		} else if (actors[frameCounter].done) {
			// Bullet sprites go back to the loader before the lists are emptied; removing the
			// elements first would drop the only references to them.
			for (int i = 0; i < activeEffects.size(); ++i) {
				Bullet bullet = (Bullet)activeEffects.elementAt(i);
				GameCanvas.loader.release(bullet.sprite);
			}
			for (int i = 0; i < effects.size(); ++i) {
				Bullet bullet = (Bullet)effects.elementAt(i);
				GameCanvas.loader.release(bullet.sprite);
			}
			activeEffects.removeAllElements();
			effects.removeAllElements();
			++frameCounter;
		}
		// Running past the last actor marks the whole queue as confirmed, and update() then leaves
		// the battle screen through clearSelection and startCommand.
		if (frameCounter >= actors.length) {
			BattleScreen.confirmed = true;
			return;
		}
		// Scans forward from frameCounter, ticking each actor until its delay is reached and then
		// running it, and widens the group while the next actor's delay is not negative.
		while (frameCounter < actors.length) {
			// frameCounter + phase2 - 1 is the newest actor taken into the current group; with
			// phase2 at 1 it is frameCounter itself.
			if (!actors[frameCounter + phase2 - 1].done) {
				if (actors[frameCounter + phase2 - 1].counter >= actors[frameCounter + phase2 - 1].delay) {
					BattleScreen.exitPending = actors[frameCounter + phase2 - 1].flag;
					if (BattleScreen.hasTarget) { setVerbose(BattleScreen.exitPending); }
					runCommand(actors[frameCounter + phase2 - 1]);
				} else {
					++actors[frameCounter + phase2 - 1].counter;
				}
			}
			// A negative delay marks an actor that starts a new step, so it ends the group. The
			// length check comes first so the index frameCounter + phase2 stays inside the array.
			if (frameCounter + phase2 == actors.length || actors[frameCounter + phase2].delay < 0) { break; }
			++phase2;
			// Tells the next call to check the whole group instead of only actors[frameCounter].
			advancePending = true;
		}
	} }

	private void handlePhase() { switch (BattleScreen.facingDirection) {
		case 0: {
			pageIndex = selectedIndex;
			resetSelection();
			startCommand(selectedIndex, (byte)34);
			BattleScreen.facingDirection = 0;
		} break;
		case 1: {
			BattleScreen.unitIndex = 0;
			selectedItem = 0;
			scrollStep = 0;
			selectHero(heroes[partyOrder[BattleScreen.unitIndex]]);
			renderer.setupList(0, 248, 146, 248, 48, availableIndexes != null ? availableIndexes.length : 0);
			renderer.prepareSlots(1);
			if (availableIndexes != null) { renderer.setSlotImage(sprites[3][heroes[partyOrder[BattleScreen.unitIndex]].skills[availableIndexes[selectedItem]][0]], 248, 58, 0); }
			startCommand(selectedIndex, (byte)64);
			BattleScreen.facingDirection = 0;
		} break;
		case 2: {
			pageIndex = selectedIndex;
			startTabs();
			startCommand(selectedIndex, (byte)42);
			BattleScreen.facingDirection = 0;
		} break;
		case 3: {
			if (!GameData.flags[2]) {
				level = GameData.levelIds[39];
				startCommand(selectedIndex, (byte)68);
			} else if (BattleScreen.gameState.x == GameData.constants[17] && BattleScreen.gameState.y == GameData.constants[18]) {
				// Repeats the condition just tested in the else-if above, so in this branch it
				// always holds.
				if (BattleScreen.gameState.x == GameData.constants[17] && BattleScreen.gameState.y == GameData.constants[18]) {
					setupMoveSelection(0);
				}
			} else {
				setupMoveSelection(1);
			}
			BattleScreen.facingDirection = 0;
		} break;
		case 4: {
			selectedItem = 0;
			scrollStep = 0;
			sortActive();
			// The count passed is itemIds.length, because a length is never negative.
			renderer.setupList(0, 211, 164, 211, 47, itemIds.length > 0 ? itemIds.length : 0);
			renderer.prepareSlots(1);
			if (itemIds.length > 0) { renderer.setSlotImage(sprites[20][itemIds[selectedItem]], 235, 78, 0); }
			startCommand(selectedIndex, (byte)71);
			BattleScreen.facingDirection = 0;
		} break;
		case 5: {
			BattleScreen.attackRange = 0;
			startCommand(selectedIndex, (byte)72);
			BattleScreen.facingDirection = 0;
		} break;
	} }

	private void handleSubPhase() { switch (BattleScreen.attackRange) {
		case 0: { startCommand(selectedIndex, (byte)0); } break;
		case 1: {
			loadClassData();
			focusedRow = 0;
			for (int i = 0; i < GameData.fileNames.length; ++i) {
				GameCanvas.loader.load(new StringBuffer().append("/s/").append(GameData.fileNames[i]).append(".otr").toString(), GameData.fileNames[i]);
			}
			startCommand(selectedIndex, (byte)73);
		} break;
		case 2: {
			loadClassData();
			focusedRow = 0;
			for (int i = 0; i < GameData.fileNames.length; ++i) {
				GameCanvas.loader.load(new StringBuffer().append("/s/").append(GameData.fileNames[i]).append(".otr").toString(), GameData.fileNames[i]);
			}
			startCommand(selectedIndex, (byte)77);
		} break;
		case 3: {
			BattleScreen.costLevel = 0;
			renderer.prepareSlots(1);
			// Only odd i passes the test, so with i below 2 exactly one image is set:
			// sprites[17][7], in slot 0.
			for (int i = 0; i < 2; ++i) { if (i % 2 != 0) {
				renderer.setSlotImage(sprites[17][i + 6], 242, 190, i / 2);
			} }
			startCommand(selectedIndex, (byte)79);
		} break;
		case 4: {
			BattleScreen.costLevel = 0;
			startCommand(selectedIndex, (byte)80);
		} break;
		case 5: { startCommand(selectedIndex, (byte)81); } break;
	} }

	// Mode 1 saves the current position and moves the party to the fixed spot; any other mode restores the saved position.
	private void setupMoveSelection(int mode) {
		if (mode == 1) {
			if (Progress.moveLocked) {
				level = GameData.levelIds[31];
				startCommand(selectedIndex, (byte)69);
			} else {
				// Saved in the order cursor x, cursor y, hero tile x, hero tile y, direction. The
				// restore branch reads them back in that same order.
				savedState[0] = BattleScreen.gameState.x;
				savedState[1] = BattleScreen.gameState.y;
				savedState[2] = heroes[activeHero].tileX;
				savedState[3] = heroes[activeHero].tileY;
				savedState[4] = (short)heroes[activeHero].direction;
				savedPositions = new short[BattleScreen.gameState.map.units.length][2];
				for (int i = 0; i < savedPositions.length; ++i) {
					savedPositions[i][0] = BattleScreen.gameState.map.units[i].posX;
					savedPositions[i][1] = BattleScreen.gameState.map.units[i].posY;
				}
				engine.cursor.setPosition(GameData.constants[17], GameData.constants[18]);
				for (int i = 0; i < partySize; ++i) {
					heroes[partyOrder[i]].placeAt(GameData.constants[19], GameData.constants[20], (short)-1, (short)-1, (byte)2);
				}
				engine.transition.start(this, engine.cursor, (byte)0, true);
			}
		} else {
			engine.cursor.setPosition(savedState[0], savedState[1]);
			for (int i = 0; i < partySize; ++i) {
				heroes[partyOrder[i]].placeAt(savedState[2], savedState[3], (short)-1, (short)-1, (byte)savedState[4]);
			}
			for (int i = 0; i < savedPositions.length; ++i) {
				BattleScreen.gameState.map.units[i].posX = savedPositions[i][0];
				BattleScreen.gameState.map.units[i].posY = savedPositions[i][1];
				// Tile coordinates are derived from pixel position with 16-pixel tiles; for
				// example posX 40 gives tileX 2.
				BattleScreen.gameState.map.units[i].tileX = (short)(BattleScreen.gameState.map.units[i].posX / 16);
				BattleScreen.gameState.map.units[i].tileY = (short)(BattleScreen.gameState.map.units[i].posY / 16);
			}
			engine.transition.start(this, engine.cursor, (byte)0, true);
		}
	}

	private void resetSelection() {
		hasPendingLoad = false;
		BattleScreen.unitIndex = 0;
		BattleScreen.menuIndex = 0;
		renderer.initCursor(1);
	}

	private void startTabs() {
		hasPendingLoad = false;
		selectedItem = 0;
		selectedGroup = 0;
		scrollStep = 0;
		tabIndex = 0;
		buildItemList(-1, null);
		renderer.setupList(1, 230, 273, GameData.panelSize[0], GameData.panelSize[1], filteredItems.size());
		renderer.initCursor(1);
	}

	private void filterItemsByKind(int i) {
		selectedItem = 0;
		selectedGroup = 0;
		scrollStep = 0;
		collectItemsOfKind(i);
		renderer.setupList(1, 234, 268, GameData.panelSize[0], GameData.panelSize[1], filteredItems.size());
		renderer.initCursor(1);
		if (selectedItem * renderer.columns + selectedGroup < filteredItems.size()) {
			currentPlayer = (EquipmentData)filteredItems.elementAt(selectedItem * renderer.columns + selectedGroup);
			renderer.showPreview(0, sprites[6][currentPlayer.id], (int[][][])null, 0, 84);
		} else { currentPlayer = null; }
	}

	private void clearMoveState() {
		BattleScreen.lastCommand = 0;
		BattleScreen.buttonArmed = false;
		// Empties both equipment slots so that updateCursorTile does nothing until both are chosen
		// again.
		for (int i = 0; i < equipSlots.length; ++i) { equipSlots[i] = null; }
		selectedEquip = null;
		renderer.prepareSlots(1);
	}

	private void initMovementRange() {
		selectedItem = 0;
		scrollStep = 0;
		buildReachableList(true);
	}

	private void computeUnitBounds() {
		GameCanvas.loader.load("/s/396.otr", 396);
		int ids[] = { 6, 21 };
		loadImages(uiImages, ids, "n");
		dialogY = 0;
		dialogX = 0;
		short data[] = GameCanvas.loader.readTable(396, 0, 0);
		// Each entry in table 396 is four shorts: x, y, width, height. The cursor offset is minus
		// the centre of the entry, so x 10 with width 40 gives -30.
		cursorX2 = -(data[GameData.unitData[BattleScreen.gameState.y][3] * 4] + data[GameData.unitData[BattleScreen.gameState.y][3] * 4 + 2] / 2);
		cursorY2 = -(data[GameData.unitData[BattleScreen.gameState.y][3] * 4 + 1] + data[GameData.unitData[BattleScreen.gameState.y][3] * 4 + 3] / 2);
		// Scales the hero's map position into the entry's width and centres it. For example, width
		// 80, posX 160 on a 320-wide map gives 80*160/320 - 40 = 0.
		anchorX = data[GameData.unitData[BattleScreen.gameState.y][3] * 4 + 2] * heroes[activeHero].posX / BattleScreen.gameState.map.width - data[GameData.unitData[BattleScreen.gameState.y][3] * 4 + 2] / 2;
		anchorY = data[GameData.unitData[BattleScreen.gameState.y][3] * 4 + 3] * heroes[activeHero].posY / BattleScreen.gameState.map.height - data[GameData.unitData[BattleScreen.gameState.y][3] * 4 + 3] / 2;
		short bounds[] = GameCanvas.loader.getBounds(396, 0, 0);
		clipLeft = bounds[0] - cursorX2;
		clipRight = bounds[0] + bounds[2] - cursorX2;
		clipTop = bounds[1] - cursorY2;
		clipBottom = bounds[1] + bounds[3] - cursorY2;
		for (int i = 0; i < activeIds.size(); ++i) {
			// activeIds holds Integers, and each one is unboxed here to index frameSets and
			// dialogTable.
			int rectId = (Integer)activeIds.elementAt(i);
			if (frameSets[rectId].kind == 1) {
				if (frameSets[rectId].type == 0) {
					short id = dialogTable[rectId][0];
					if (id >= 0) {
						// Each object adds two elements, its centre x and then its centre y, so
						// the vectors always have even length.
						sceneObjects.addElement(new Integer(data[id * 4] + data[id * 4 + 2] / 2));
						sceneObjects.addElement(new Integer(data[id * 4 + 1] + data[id * 4 + 3] / 2));
					}
				} else {
					short id = dialogTable[rectId][0];
					if (id >= 0) {
						sceneLabels.addElement(new Integer(data[id * 4] + data[id * 4 + 2] / 2));
						sceneLabels.addElement(new Integer(data[id * 4 + 1] + data[id * 4 + 3] / 2));
					}
				}
			}
		}
	}

	/**
	 * Undoes computeUnitBounds: it releases table 396, the same image ids 6 and 21, and both
	 * vectors of centres.
	 */
	private void releaseBounds() {
		GameCanvas.loader.release(396);
		int ids[] = { 6, 21 };
		clearImages(uiImages, ids);
		sceneObjects.removeAllElements();
		sceneLabels.removeAllElements();
	}

	private void collectAttackTargets() {
		filteredItems.removeAllElements();
		for (int i = 0; i < BattleScreen.gameState.map.units.length; ++i) { if (BattleScreen.gameState.map.units[i].team == 1) {
			if (Block.blockFlags[BattleScreen.gameState.map.units[i].heroIndex]) { for (int j = 0; j < Block.blockTiles[BattleScreen.gameState.map.units[i].heroIndex].length; ++j) {
				short equipId = Block.blockTiles[BattleScreen.gameState.map.units[i].heroIndex][j];
				// Each equipment record holds three (item, count) short pairs after a 36-byte
				// header and GameData.constants[9] four-byte entries. An item is taken only when
				// its count is positive.
				if (equipId >= 0) { for (int k = 0; k < 3; ++k) { if (renderer.readShort(Actor.data, equipId * Actor.stride + 36 + GameData.constants[9] * 2 * 2 + (k * 2 + 1) * 2) > 0) {
					short itemId = renderer.readShort(Actor.data, equipId * Actor.stride + 36 + GameData.constants[9] * 2 * 2 + k * 2 * 2);
					boolean canAdd = true;
					// Skips item ids that are already listed, so each item shows up only once
					// however many units carry it.
					for (int p = 0; p < filteredItems.size(); ++p) { if (itemId == ((EquipmentData)filteredItems.elementAt(p)).id) {
						canAdd = false;
						break;
					} }
					if (canAdd) {
						EquipmentData ptr = new EquipmentData();
						ptr.load((short)itemId);
						filteredItems.addElement(ptr);
					}
				} } }
			} }
		} }
		selectedItem = 0;
		scrollStep = 0;
		renderer.setupList(0, 268, 247, 268, 44, filteredItems.size());
		renderer.initCursor(1);
		if (!filteredItems.isEmpty()) { currentPlayer = (EquipmentData)filteredItems.elementAt(0); }
		else { currentPlayer = null; }
		startCommand(selectedIndex, (byte)26);
	}

	/**
	 * Kind 0 stores the stat gain of b over a, kind 1 stores a's stats unchanged, and any other
	 * kind leaves all six values at zero.
	 */
	private void computeDelta(int kind, EquipmentData a, EquipmentData b) {
		levelData = new int[6];
		switch (kind) {
			case 0: {
				levelData[0] = b.attack - a.attack;
				levelData[1] = b.defense - a.defense;
				levelData[2] = b.magic - a.magic;
				levelData[3] = b.resist - a.resist;
				levelData[4] = b.hp - a.hp;
				levelData[5] = b.mp - a.mp;
			} break;
			case 1: {
				levelData[0] = a.attack;
				levelData[1] = a.defense;
				levelData[2] = a.magic;
				levelData[3] = a.resist;
				levelData[4] = a.hp;
				levelData[5] = a.mp;
			} break;
		}
	}

	/**
	 * Both loops take their bounds from terrain, so level and speed must be at least that size.
	 * Every speed entry used must be nonzero.
	 */
	private boolean computeGridDiff(int[][] level, int[][] terrain, int[][] speed) {
		mapTiles = (int[][][])null;
		boolean same = true;
		for (int i = 0; i < terrain.length; ++i) { for (int j = 0; j < terrain[i].length; ++j) {
			same &= terrain[i][j] - level[i][j] == 0;
		} }
		if (!same) {
			// The second dimension is fixed at 2, so this branch assumes every row of terrain has
			// exactly two columns.
			mapTiles = new int[level.length][2][4];
			for (int i = 0; i < mapTiles.length; ++i) { for (int j = 0; j < mapTiles[i].length; ++j) {
				mapTiles[i][j][0] = terrain[i][j] - level[i][j];
				// Converts each difference into steps at 15 per speed unit. For example, 30
				// against 0 at speed 5 gives 90 - 0 = 90.
				int delta = terrain[i][j] * 15 / speed[i][j] - level[i][j] * 15 / speed[i][j];
				// A change that rounds to zero steps still takes one step.
				mapTiles[i][j][1] = delta != 0 ? Math.abs(delta) : 1;
				mapTiles[i][j][2] = 0;
				mapTiles[i][j][3] = 0;
			} }
		}
		return !same;
	}

	private void updateCursorTile(boolean forced) {
		if (equipSlots[0] != null && equipSlots[1] != null) {
			// The matrix is indexed by the first slot's row and the second slot's column, and a
			// negative entry means the pair has no result.
			if (equipSlots[0].rowIndex >= 0 && equipSlots[1].columnIndex >= 0 && GameData.itemMatrix[equipSlots[0].rowIndex][equipSlots[1].columnIndex] >= 0) {
				selectedEquip = new EquipmentData();
				selectedEquip.load(GameData.itemMatrix[equipSlots[0].rowIndex][equipSlots[1].columnIndex]);
				renderer.setSlotImage(sprites[6][selectedEquip.id], 144, 46, 0);
			} else {
				selectedEquip = null;
				renderer.setSlotImage(sprites[7][GameData.levelIds[12]], 144, 46, 0);
			}
			if (forced) { BattleScreen.buttonArmed = true; }
		}
	}

	private void buildReachableList(boolean clear) {
		if (clear) { renderer.prepareSlots(1); }
		// Lists every level above the lead hero's. For example, with a table of length 10 and
		// level 6 it lists 7, 8 and 9.
		if (heroes[0].level < GameData.levelTable.length - 1) {
			reachableIndices = new short[GameData.levelTable.length - 1 - heroes[0].level];
			for (int i = 0; i < reachableIndices.length; ++i) {
				reachableIndices[i] = (short)(heroes[0].level + 1 + i);
			}
		} else {
			reachableIndices = null;
			renderer.setSlotImage(sprites[23][0], 144, 104, 0);
		}
		renderer.setupList(0, 268, 148, 154, 46, reachableIndices != null ? reachableIndices.length : 0);
	}

	public void moveUnitTo(short x, short y) {
		// Keeps the last real map in previousMap, so that two moves in a row do not overwrite it
		// with null.
		if (BattleScreen.gameState.map != null) { BattleScreen.gameState.previousMap = BattleScreen.gameState.map; }
		BattleScreen.gameState.map = null;
		BattleScreen.gameState.setPosition(x, y);
		heroes[activeHero].setState((byte)0, true);
	}

	public State frameSets[];
	public Vector activeIds = new Vector();
	public int activeRectIndex = -1;
	public static short activeLayer = (short)-1;
	public byte phase = (byte)-1;
	public short itemIds[];
	public short dialogTable[][];
	public Controller actors[];
	public static short frameCounter;
	public static boolean confirmed;
	public static byte phase2;
	public static boolean advancePending;
	public static boolean exitPending;
	public static boolean hasTarget;
	public Vector activeEffects = new Vector();
	public Vector effects = new Vector();
	public boolean hovering;
	public int dialogX;
	public int dialogY;
	public int clipLeft;
	public int clipRight;
	public int clipTop;
	public int clipBottom;
	public int cursorX2;
	public int cursorY2;
	public int anchorX;
	public int anchorY;
	public Vector sceneObjects = new Vector();
	public Vector sceneLabels = new Vector();
	public short savedState[] = new short[5];
	public short savedPositions[][];
	public short reachableIndices[];
	public static Cursor gameState;
	public static byte facingDirection;
	public static byte attackRange;
	public static byte costLevel;
	public static byte unitIndex;
	public static byte menuIndex;
	public static byte lastCommand;
	public static boolean buttonArmed;
	public boolean bonusUnlocked;
	public boolean blocked;
	public short moveY;
	public byte mode2;

	public void update() {
		advanceQueue();
		// Index 9 only discards leftover effects and skips the confirmation handling below.
		if (selectedIndex == 9) {
			for (int i = 0; i < activeEffects.size(); ++i) {
				Bullet bullet = (Bullet)activeEffects.elementAt(i);
				GameCanvas.loader.release(bullet.sprite);
			}
			for (int i = 0; i < effects.size(); ++i) {
				Bullet bullet = (Bullet)effects.elementAt(i);
				GameCanvas.loader.release(bullet.sprite);
			}
			activeEffects.removeAllElements();
			effects.removeAllElements();
			return;
		}
		if (BattleScreen.confirmed) {
			clearSelection();
			if (phase != (byte)-1) { switch (phase) {
				case 1: {
					drawFrameSet();
					startCommand(selectedIndex, (byte)2);
				} break;
				default: { startCommand(selectedIndex, (byte)1); } break;
			} }
			else { startCommand(selectedIndex, (byte)0); }
		}
	}

	private void drawFrameSet() {
		selectedItem = 0;
		scrollStep = 0;
		renderer.setupList(0, 136, frameSets[activeLayer].parts.length * 2 * 16, 136, 32, frameSets[activeLayer].parts.length);
		renderer.prepareSlots(frameSets[activeLayer].parts.length);
		for (int i = 0; i < frameSets[activeLayer].parts.length; ++i) {
			short id = frameSets[activeLayer].parts[i][0];
			// A non-negative id other than the layer's own takes an image from set 12. The layer
			// itself uses image 0 of set 11, and a negative id uses image -id-1 of set 11.
			if (id >= 0 && id != activeLayer) { renderer.setSlotImage(sprites[12][id], 124, 32, i); }
			else { renderer.setSlotImage(sprites[11][id == activeLayer ? 0 : Math.abs(id) - 1], 124, 32, i); }
		}
	}

	public void start2(short moveY, byte mode) {
		this.moveY = moveY;
		mode2 = mode;
		// While the bonus is unlocked and setting 1 is off, the move is bypassed and a battle
		// starts instead.
		if (bonusUnlocked && !GameData.settings[1]) {
			blocked = false;
			startBattle((byte)1);
		} else if (applyMove(moveY, mode)) { heroes[activeHero].setState((byte)0, true); }
	}

}
