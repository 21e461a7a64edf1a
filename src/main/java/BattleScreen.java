import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;


/**
 * Field map state holder; onRepeat, stop2 and reset each dispatch on selectedIndex, so a state
 * number must be handled consistently across input, drawing and per-tick update.
 */
public class BattleScreen extends GameScreen {
	public byte turnSide;
	public Mission[] frameSets;
	public Vector pendingEvents = new Vector<>();
	public Vector pendingActions = new Vector<>();
	public int selectedSlot = -1;
	public static Slot[] loadedSprites = new Slot[GameData.gameArgs[7]];
	// one bit per loaded sprite entry, 31 entries per int
	public static int[] spriteFlags = new int[GameData.gameArgs[7] / 31 + (GameData.gameArgs[7] % 31 == 0 ? 0 : 1)];
	public static short activeLayer = -1;
	boolean waiting;
	public byte stepIndex;
	public byte targetIndex = -1;
	public short[] unitIds;
	public short[][] unitTable;
	public short currentUnitId = -1;
	public UnitGroup[] groups;
	public byte[] groupStates;
	public static short eventCounter;
	public static boolean battleActive;
	public static byte turnPhase;
	public static boolean skipAnimation;
	public static boolean exitPending;
	public static boolean hasTarget;
	public Vector effectQueue = new Vector<>();
	public Vector messageQueue = new Vector<>();
	public boolean[] activeTimers = new boolean[2];
	public boolean shaking;
	public boolean hovering;
	public short dialogId;
	public byte fadeCounter;
	public boolean dragging;
	public byte effectType;
	public byte endFrame;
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
	public Vector sceneObjects = new Vector<>();
	public Vector sceneLabels = new Vector<>();
	public short[] statValues = new short[5];
	public short[][] statTable;
	public short[] statBonus;
	public int[] cursorPos = new int[2];
	public int columns;
	public boolean moved;
	public static Block currentBoard;
	public static MapView gameState;
	public static byte facingDirection;
	public static byte attackRange;
	public static byte costLevel;
	public static byte subPhase;
	public static byte unitIndex;
	public static byte elementType;
	public static byte weatherType;
	public static int[] directionOrder = {1, 2, 3, 0, 4, 5};
	/**
	 * Pixel offsets paired by index with directionOrder; both arrays hold six entries and must
	 * stay the same length.
	 */
	public static int[][] directionOffsets = {{113, 2}, {8, 2}, {2, 45}, {8, 88}, {119, 45}, {113, 88}};
	public static byte lastCommand;
	public static boolean buttonArmed;
	public static int[] turnOrder;
	private boolean exiting;
	public boolean victory;
	public boolean defeat;
	public short rewardGold;
	public short rewardExp;
	public byte rewardItem;
	public boolean rewardShown = false;
	public int scrollX;
	public int scrollY;
	public boolean scrolling;

	public BattleScreen() {
		gameState = new MapView(this);
		state = 0;
	}

	public void onRelease(int key) {
		switch (selectedIndex) {
			case 0:
				handleButton(key);
				break;
			default:
				break;
		}
	}

	public void onRepeat(int key) {
		switch (selectedIndex) {
			case 0:
				onKeyAction(key);
				break;
			case 2:
				onMapKey(key);
				break;
			case 3:
				onUpdateIdle(key);
				break;
			case 4:
				onMapStep(key);
				break;
			case 5:
				onMapAdvance(key);
				break;
			case 6:
				onScrollCycle(key);
				break;
			case 9:
				onExitRequest(key);
				break;
			case 10:
				onListScroll(key);
				break;
			case 11:
				onQuantityChange(key);
				break;
			case 12:
				onConfirmSimple(key);
				break;
			case 13:
				onCancelSimple(key);
				break;
			case 14:
				onShopCommand(key);
				break;
			case 15:
				onSlotLeftCommand(key);
				break;
			case 16:
				onSlotRightCommand(key);
				break;
			case 17:
				onSimpleAccept(key);
				break;
			case 18:
				onTradeCommand(key);
				break;
			case 19:
				onSimpleWarn(key);
				break;
			case 20:
				onPurchaseConfirm(key);
				break;
			case 21:
				onSellCommand(key);
				break;
			case 22:
				onCloseCommand(key);
				break;
			case 23:
				onItemKey(key);
				break;
			case 24:
				onSlotKey(key);
				break;
			case 25:
				onPageKey(key);
				break;
			case 26:
				onRecordKey(key);
				break;
			case 27:
				onStepKey(key);
				break;
			case 28:
				onTurnKey(key);
				break;
			case 29:
				onUnitKey(key);
				break;
			case 30:
				onRangeKey(key);
				break;
			case 31:
				onFocusKey(key);
				break;
			case 32:
				onPickKey(key);
				break;
			case 33:
				onTargetKey(key);
				break;
			case 34:
				onGridKey(key);
				break;
			case 35:
				onMenuKey(key);
				break;
			case 36:
				onLevelKey(key);
				break;
			case 37:
				onPauseKey(key);
				break;
			case 38:
				onDialogKey(key);
				break;
			case 39:
				onRecipeKey(key);
				break;
			case 40:
				onHeroKey(key);
				break;
			case 41:
				onMissionKey(key);
				break;
			case 42:
				handleSelectionKey(key);
				break;
			case 43:
				handleModeKey(key);
				break;
			case 44:
				handleIdleKey(key);
				break;
			case 45:
				handleQuantityKey(key);
				break;
			case 46:
				handleConfirmKey(key);
				break;
			case 47:
				handleHintKey(key);
				break;
			case 48:
				handleMessageKey(key);
				break;
			case 49:
				handleUnitSelectKey(key);
				break;
			case 50:
				handleStatusKey(key);
				break;
			case 51:
				handleInfoKey(key);
				break;
			case 52:
				handleMoveConfirmKey(key);
				break;
			case 53:
				handleAttackKey(key);
				break;
			case 54:
				handleDialogKey(key);
				break;
			case 55:
				onUseUnavailableKey(key);
				break;
			case 56:
				onNoChargesKey(key);
				break;
			case 57:
				onUseConfirmKey(key);
				break;
			case 58:
				onUseDoneKey(key);
				break;
			case 60:
				onRecoveryShownKey(key);
				break;
			case 61:
				onJobMismatchKey(key);
				break;
			case 62:
				onAlreadyLearnedKey(key);
				break;
			case 63:
				onLearnResultKey(key);
				break;
			case 64:
				handleUnitMenu(key);
				break;
			case 65:
				handleWaitConfirm(key);
				break;
			case 66:
				handleAttackTargets(key);
				break;
			case 68:
				handleMoveConfirm(key);
				break;
			case 69:
				handleAttackConfirm(key);
				break;
			case 70:
				handleEndTurnPrompt(key);
				break;
			case 71:
				handleItemSelect(key);
				break;
			case 72:
				handlePageCycle(key);
				break;
			case 73:
				handleRecruitList(key);
				break;
			case 74:
				handleRecruitBack(key);
				break;
			case 77:
				handleRecruitChoice(key);
				break;
			case 78:
				handleTeamSave(key);
				break;
			case 79:
				handleSaveConfirm(key);
				break;
			case 80:
				handleAutoToggle(key);
				break;
			case 81:
				handleSlotLoad(key);
				break;
			case 82:
				handleNameEntry(key);
				break;
			case 83:
				handleStartGame(key);
				break;
		}
	}

	public void stop2() {
		if (ended) {
			refreshBackground();
			ended = false;
		}
		switch (selectedIndex) {
			case 0:
				drawMainView(columns);
				break;
			case 2:
				// Panel height is two 16-pixel rows per cell plus 10, centred vertically in the
				// 360-pixel screen; with 3 cells the height is 106 and the top is 127.
				drawLayerPanel(248, (360 - ((frameSets[activeLayer].cells.length * 2) * 16 + 10)) / 2, 144, (frameSets[activeLayer].cells.length * 2) * 16 + 10);
				break;
			case 3:
				drawMapScreen(exitPending, hasTarget);
				break;
			case 4:
				drawMapOverlay(exitPending);
				break;
			case 5:
				drawStoryScreen(exitPending, story.sceneLines[story.sceneIndex]);
				break;
			case 6:
				drawScrollScreen(exitPending);
				break;
			case 7:
				drawTransition();
				break;
			case 8:
				drawDialogs();
				break;
			case 9:
				drawIdleScreen(exiting);
				break;
			case 10:
				drawShopList(175, 22, true);
				break;
			case 11:
				drawShopList(175, 22, false);
				drawQuantityBox(232, 139, 176, 82, 1);
				break;
			case 12:
			case 13:
				drawShopList(175, 22, false);
				loadRecord(sprites[7][level]);
				break;
			case 14:
				drawShopCommands(175, 22, buttonArmed ? -1 : (int) lastCommand, false);
				break;
			case 15:
			case 16:
				drawShopCommands(175, 22, -1, true);
				break;
			case 17:
			case 18:
			case 19:
			case 20:
				drawShopCommands(175, 22, buttonArmed ? -1 : (int) lastCommand, false);
				loadRecord(sprites[7][level]);
				break;
			case 21:
				drawSellList(175, 22);
				break;
			case 22:
				drawSellList(175, 22);
				loadRecord(sprites[7][level]);
				break;
			case 23:
				drawItemList(175, 22);
				break;
			case 24:
			case 25:
				drawItemList(175, 22);
				loadRecord(sprites[7][level]);
				break;
			case 26:
				drawRecordList(175, 22, false);
				break;
			case 27:
				drawRecordList(175, 22, true);
				break;
			case 28:
				drawScene(0, 0, 640, 360, dialogX, dialogY, clipLeft, clipRight, clipTop, clipBottom, cursorX2, cursorY2, anchorX, anchorY, sceneObjects, sceneLabels);
				break;
			case 29:
			case 31:
			case 70:
			case 82:
				drawMainView(columns);
				loadRecord(sprites[7][level]);
				break;
			case 30:
				drawMapOverlay(false);
				break;
			case 32:
				drawPickList(175, 22);
				break;
			case 33:
				drawDirectionPicker(cursorPos[0], cursorPos[1], (int) facingDirection);
				break;
			case 34:
				// The pending-load flag is only passed through on the map whose id equals
				// Tables.ids[0][0]; elsewhere the option is always drawn as false.
				drawUnitMenu(175, 22, unitIndex, mapState.mapId != Tables.ids[0][0] ? false : hasPendingLoad);
				break;
			case 35:
			case 36:
				drawUnitMenu(175, 22, unitIndex, false);
				loadRecord(sprites[7][level]);
				break;
			case 37:
				drawUnitMenu(175, 22, unitIndex, false);
				drawRangeBox(240, 109, 160, 140, attackRange, 0);
				break;
			case 38:
				drawUnitMenu(175, 22, unitIndex, false);
				drawHeroDetail(274, 116, 92, 126, levelData, heroes[partyOrder[unitIndex]]);
				break;
			case 39:
				drawUnitPanel(175, 22, unitIndex, mapState.mapId == Tables.ids[0][0]);
				break;
			case 40:
				drawUnitPanel(175, 22, unitIndex, false);
				loadRecord(sprites[7][level]);
				break;
			case 41:
				drawUnitPanel(175, 22, unitIndex, false);
				drawHeroDetail(274, 116, 92, 126, levelData, heroes[partyOrder[unitIndex]]);
				break;
			case 42:
				drawCommandPanel(175, 22, mapState.mapId != Tables.ids[0][0] ? false : hasPendingLoad);
				break;
			case 43:
				drawCommandPanel(175, 22, false);
				drawModeBox(240, 109, 160, 140, attackRange, subPhase);
				break;
			case 44:
			case 46:
			case 47:
			case 48:
			case 50:
			case 51:
			case 54:
			case 55:
			case 56:
			case 58:
			case 60:
			case 61:
			case 62:
			case 63:
				drawCommandPanel(175, 22, false);
				loadRecord(sprites[7][level]);
				break;
			case 45:
				drawCommandPanel(175, 22, false);
				drawQuantityBox(232, 139, 176, 82, 1);
				break;
			case 49:
				drawCommandPanel(175, 22, false);
				// Picker height is 18 plus 64 per party member, centred in 360 pixels; a party of
				// 4 gives height 274 and top 43.
				drawUnitPicker(231, (360 - (18 + partySize * 64)) / 2, 178, 18 + partySize * 64, unitIndex, (int[][][]) null);
				break;
			case 52:
				drawCommandPanel(175, 22, false);
				drawHeroDetail(274, 116, 92, 126, levelData, heroes[partyOrder[unitIndex]]);
				break;
			case 53:
				drawCommandPanel(175, 22, false);
				// Kind 11 passes -1 so no unit is highlighted.
				drawTargetPicker(231, (360 - (18 + partySize * 64)) / 2, 178, 18 + partySize * 64, currentPlayer.type == 11 ? -1 : (int) unitIndex,
						(int[][][]) null);
				break;
			case 57:
				drawCommandPanel(175, 22, false);
				drawHeroDetail(274, 116, 92, 126, levelData, heroes[partyOrder[unitIndex]]);
				break;
			case 59:
				drawCommandPanel(175, 22, false);
				drawTargetPicker(231, (360 - (18 + partySize * 64)) / 2, 178, 18 + partySize * 64, currentPlayer.type == 11 ? -1 : (int) unitIndex, mapTiles);
				break;
			case 64:
				drawSkillMenu(175, 22, heroes[partyOrder[unitIndex]], availableIndexes, true);
				break;
			case 65:
				drawSkillMenu(175, 22, heroes[partyOrder[unitIndex]], availableIndexes, true);
				loadRecord(sprites[7][level]);
				break;
			case 66:
				drawSkillMenu(175, 22, heroes[partyOrder[unitIndex]], availableIndexes, true);
				drawTargetPicker(231, (360 - (18 + partySize * 64)) / 2, 178, 18 + partySize * 64,
						GameData.skillGroups[heroes[partyOrder[unitIndex]].waypoints[availableIndexes[selectedItem]][0]].targetMode == 1 ? -1 : (int) elementType, (int[][][]) null);
				break;
			case 67:
				drawSkillMenu(175, 22, heroes[partyOrder[unitIndex]], availableIndexes, true);
				drawTargetPicker(231, (360 - (18 + partySize * 64)) / 2, 178, 18 + partySize * 64,
						GameData.skillGroups[heroes[partyOrder[unitIndex]].waypoints[availableIndexes[selectedItem]][0]].targetMode == 1 ? -1 : (int) elementType, mapTiles);
				break;
			case 68:
			case 69:
				loadRecord(sprites[7][level]);
				break;
			case 71:
				drawItemSelect(175, 22);
				break;
			case 72:
				drawPageView(175, 22);
				break;
			case 73:
				drawRecruitList(175, 22, false);
				break;
			case 74:
			case 75:
			case 76:
				drawRecruitList(175, 22, false);
				loadRecord(sprites[7][level]);
				break;
			case 77:
				drawRecruitList(175, 22, true);
				break;
			case 78:
				drawRecruitList(175, 22, true);
				loadRecord(sprites[7][level]);
				break;
			case 79:
				drawSaveSlots(175, 22, costLevel);
				break;
			case 80:
				drawAutoPanel(175, 22, costLevel);
				break;
			case 81:
				// State 81 feeds a stored key value back into onRelease from inside drawing, so it
				// only acts while selectedIndex is 0.
				loadRecord(sprites[24][34]);
				break;
			case 83:
				Renderer.fillRect(graphics, 11765876, 0, 0, 640, 360, 0);
				Renderer.drawWindow(graphics, 0, GameScreen.uiImages[0], 0, 0, 640, 360, 13395507, 15052160, 15052160);
				owner.drawWrappedText(new String[] { "已有部分角色等级超过96级或到达99级，是否继续购买？" }, 0, 0, 13, 0, 614, 360, 17);
				Renderer.drawString(graphics, "是", 0, GameData.font, 7, 360 - GameData.fontHeight - 7, 0);
				Renderer.drawString(graphics, "否", 0, GameData.font, 633 - GameData.buttonWidth, 360 - GameData.fontHeight - 7, 0);
				break;
		}
	}

	public void reset() {
		// Per-tick update; most branches set ended so stop2 refreshes the background on the next
		// draw.
		switch (selectedIndex) {
			case 0:
				processTurn();
				break;
			case 1:
				playFrame();
				break;
			case 2:
				tickPanel(true, selectedItem, 2);
				break;
			case 3:
				finishAnimation();
				break;
			case 4:
			case 30:
				advanceCounter();
				break;
			case 5:
			case 29:
			case 31:
			case 68:
			case 69:
			case 70:
				markRedraw();
				break;
			case 6:
				scrollMap();
				break;
			case 7:
				transitionAfterDelay();
				break;
			case 8:
				animateDialogs();
				break;
			case 9:
				checkIdleTimeout();
				break;
			case 10:
				tickPanel(true, 0, 4);
				break;
			case 11:
			case 18:
			case 24:
			case 38:
			case 41:
			case 45:
			case 57:
			case 74:
			case 78:
			case 81:
				ended = true;
				break;
			case 14:
				tickPanel(true, 0, 2);
				break;
			case 15:
			case 16:
				tickPanel(true, 0, 4);
				break;
			case 21:
			case 23:
				ended = true;
				tickPanel(true, 0, 2);
				break;
			case 27:
				tickPanel(true, 0, 4);
				break;
			case 33:
				rotateDirection();
				break;
			case 34:
				tickPanel(mapState.mapId != Tables.ids[0][0] ? false : hasPendingLoad, 0, 4);
				break;
			case 39:
				tickPanel(mapState.mapId == Tables.ids[0][0], 0, 4);
				break;
			case 42:
				tickPanel(mapState.mapId != Tables.ids[0][0] ? false : hasPendingLoad, 0, 4);
				break;
			case 59:
				processStep();
				break;
			case 64:
			case 71:
				tickPanel(true, 0, 2);
				break;
			case 67:
				processIdle();
				break;
			case 75:
				advanceFrame();
				break;
			case 76:
				advanceFrameQuiet();
				break;
			case 79:
				tickPanel(true, costLevel, 2);
				break;
			case 82:
				ended = true;
				// Waits 41 ticks, then moves to state 32 and restarts the counter.
				if (++frameCount >= 41) {
					frameCount = 0;
					changeState(selectedIndex, (byte) 32);
				}
				break;
		}
	}

	/**
	 * Runs the active hero's turn: objects are updated and input applied before any board trigger
	 * is checked, and advanceTurn and adjustMeter run last whatever branch was taken.
	 */
	private void processTurn() {
		ended = true;
		updateObjects();
		heroes[activeHero].applyInput(0);
		if (currentBoard != null) {
			if (heroes[activeHero].controlType == 1 && heroes[activeHero].status == 2) {
				// A trigger id equal to limits[21] means no trigger, so move selection opens
				// instead of a sprite lookup.
				if (currentBoard.mapId != GameData.gameArgs[21]) {
					// A non-negative player index creates a player; otherwise the sprite's stored
					// command and argument are run.
					if (loadedSprites[currentBoard.mapId].getPlayerIndex() >= 0) {
						createPlayer(loadedSprites[currentBoard.mapId].getPlayerIndex());
					} else {
						requestMove(loadedSprites[currentBoard.mapId].getCommand(), loadedSprites[currentBoard.mapId].getArgument());
					}
				} else {
					setupMoveSelection(0);
				}
			}
			// In auto battle a hero with control type 1 ends its turn with no target rather than
			// waiting for an action.
			if (Camera.autoBattle && heroes[activeHero].controlType == 1) {
				heroes[activeHero].setTarget((byte) -1, (byte) -1);
				heroes[activeHero].finishTurn();
			} else {
				heroes[activeHero].setAction((byte) 0, true);
				// The leader stands facing the board but stays engaged (state 1, held by canMove),
				// so a released key or a lifted finger still leaves the confirm key and the talk
				// button (both test state 1 and the board) able to talk to it.
				heroes[activeHero].state = 1;
			}
		} else {
			// Off the board, a control type 1 hero runs a queued action if one exists, otherwise
			// finishes with no target.
			if (heroes[activeHero].controlType == 1) {
				if (heroes[activeHero].hasPendingAction()) {
					heroes[activeHero].runPendingAction();
				} else {
					heroes[activeHero].setTarget((byte) -1, (byte) -1);
					heroes[activeHero].finishTurn();
				}
			}
		}
		advanceTurn();
		adjustMeter();
	}

	private void playFrame() {
		ended = true;
		stepPhase(activeLayer);
	}

	private void finishAnimation() {
		ended = true;
		updateState();
		stepScriptWalkers();
	}

	private void advanceCounter() {
		ended = true;
		// Counter 1 climbs one step per tick and stops at counter 0, never passing it.
		if (Renderer.revealProgress[0][1] < Renderer.revealProgress[0][0]) {
			Renderer.revealProgress[0][1]++;
		}
	}

	private void markRedraw() {
		ended = true;
	}

	/**
	 * selectedRow[0] swings between +(frames-1) and -(frames-1); selectedRow[1] gives the
	 * direction (0 up, 1 down) and selectedRow[2] marks a completed bounce.
	 */
	private void scrollMap() {
		if (selectedRow[1] == 0 && selectedRow[0] < ResourceLoader.frames.length - 1) {
			selectedRow[0]++;
		} else if (selectedRow[1] == 1 && selectedRow[0] > -(ResourceLoader.frames.length - 1)) {
			selectedRow[0]--;
		} else {
			// Once the swing limit is reached the panel ticks instead of moving.
			tickPanel(true, 0, 2);
		}
		// In mode 2 the animation advances one frame per frame delay and holds on the last frame
		// of the sequence.
		if (mode == 2 && this.animCounter >= SoundPlayer.animation.frameDelay(stageIndex, animTick)) {
			if (animTick < SoundPlayer.animation.sequences[stageIndex].length - 1) {
				animTick++;
			}
			this.animCounter = 0;
		}
		// After seed extra ticks at the limit, the direction flips and a bounce is marked.
		if (this.seed > 0) {
			if (this.choice < this.seed) {
				this.choice++;
			} else if (selectedRow[0] >= ResourceLoader.frames.length - 1) {
				selectedRow[1] = 1;
				selectedRow[2] = 1;
			} else if (selectedRow[0] <= -(ResourceLoader.frames.length - 1)) {
				selectedRow[1] = 0;
				selectedRow[2] = 1;
			}
		}
		// A bounce ends only when the swing returns to 0; then the next story line is shown, or
		// after the last line the story resets and state 3 follows.
		if (selectedRow[0] == 0 && selectedRow[2] == 1) {
			this.choice = 0;
			if (story.sceneIndex >= story.sceneLines.length - 1) {
				story.finish();
				changeState(selectedIndex, (byte) 3);
			} else {
				story.sceneIndex++;
				// Text y is 10 rows of 16 pixels (160) in mode 0, otherwise 6 rows (96).
				Renderer.formatText(1, (int[][]) null, story.sceneLines[story.sceneIndex], 0, (mode == 0 ? 10 : 6) * 16);
			}
			selectedRow[2] = 0;
		}
	}

	private void transitionAfterDelay() {
		ended = true;
		// Shows the events layout after 6 ticks, then restarts the count.
		if (++frameCount > 5) {
			frameCount = 0;
			owner.layout.enter(this, owner.events, (byte) 0, true);
		}
	}

	private void animateDialogs() {
		ended = true;
		// Timer 0 fades toward 10 while hovering and back to 0 otherwise; reaching 10 while
		// hovering turns on shaking.
		if (activeTimers[0]) {
			if (hovering) {
				if (fadeCounter < 10) {
					fadeCounter++;
				} else {
					shaking = true;
					activeTimers[0] = false;
				}
			} else {
				shaking = false;
				if (fadeCounter > 0) {
					fadeCounter--;
				} else {
					activeTimers[0] = false;
				}
			}
		}
		if (activeTimers[1]) {
			// Effects 1 and 3 run to frame 35, effects 2 and 4 to frame 20; dragging counts up,
			// releasing counts down to 0. Other effect types never clear timer 1.
			switch (effectType) {
				case 1:
					if (dragging) {
						if (endFrame < 35) {
							endFrame++;
						} else {
							activeTimers[1] = false;
						}
					} else {
						if (endFrame > 0) {
							endFrame--;
						} else {
							activeTimers[1] = false;
						}
					}
					break;
				case 2:
					if (dragging) {
						if (endFrame < 20) {
							endFrame++;
						} else {
							activeTimers[1] = false;
						}
					} else {
						if (endFrame > 0) {
							endFrame--;
						} else {
							activeTimers[1] = false;
						}
					}
					break;
				case 3:
					if (dragging) {
						if (endFrame < 35) {
							endFrame++;
						} else {
							activeTimers[1] = false;
						}
					} else {
						if (endFrame > 0) {
							endFrame--;
						} else {
							activeTimers[1] = false;
						}
					}
					break;
				case 4:
					if (dragging) {
						if (endFrame < 20) {
							endFrame++;
						} else {
							activeTimers[1] = false;
						}
					} else {
						if (endFrame > 0) {
							endFrame--;
						} else {
							activeTimers[1] = false;
						}
					}
					break;
			}
		}
		// Leaves for state 3 only once both timers have stopped.
		if (!(activeTimers[0] || activeTimers[1])) {
			changeState(selectedIndex, (byte) 3);
		}
	}

	private void checkIdleTimeout() {
		// Timeout grows with the sprite list: 12 ticks per entry plus 100, so 5 entries give 160.
		// Counted here: nothing else advances frameCount while the ending rolls.
		frameCount++;
		if (frameCount > sprites[19].length * 12 + 100) {
			exiting = true;
		}
	}

	/**
	 * cursorPos[0] selects the rotation: negative runs 10 steps and changes nothing, 1 turns one
	 * step back and 2 one step forward on the six directions; cursorPos[1] counts steps.
	 */
	private void rotateDirection() {
		ended = true;
		int value = 0;
		int limit = 0;
		if (this.cursorPos[0] < 0) {
			limit = 10;
		} else if (this.cursorPos[0] > 0) {
			limit = 4;
			if (this.cursorPos[0] == 1) {
				// Adding 5 modulo 6 is one step back without going negative: direction 0 becomes
				// 5.
				value = (facingDirection + 5) % 6;
			} else if (this.cursorPos[0] == 2) {
				value = (facingDirection + 1) % 6;
			}
		}
		if (this.cursorPos[0] < 0 && this.cursorPos[1] < limit) {
			this.cursorPos[1]++;
		} else if (this.cursorPos[0] < 0 && this.cursorPos[1] >= limit) {
			this.cursorPos[1] = this.cursorPos[0] = 0;
		} else if (this.cursorPos[0] > 0 && this.cursorPos[1] < limit) {
			this.cursorPos[1]++;
		} else if (this.cursorPos[0] > 0 && this.cursorPos[1] >= limit) {
			// The new facing applies only after all 4 steps, and the cursor resets to 0 in both
			// completion branches.
			facingDirection = (byte) value;
			this.cursorPos[1] = this.cursorPos[0] = 0;
		}
	}

	/**
	 * Each tile first raises field 2 up to field 1, then raises field 3 up to 10; when no tile
	 * moved in a pass the tiles are dropped and true is returned. Null tiles return false.
	 */
	private boolean advanceCounters() {
		if (mapTiles != null) {
			int allDone = 1;
			for (int row = 0; row < mapTiles.length; row++) {
				for (int col = 0; col < mapTiles[row].length; col++) {
					if (mapTiles[row][col][2] < mapTiles[row][col][1]) {
						mapTiles[row][col][2]++;
						// ANDing with 0 clears the flag; any tile still moving keeps the set
						// alive.
						allDone &= 0;
					} else if (mapTiles[row][col][3] < 10) {
						mapTiles[row][col][3]++;
						allDone &= 0;
					}
				}
			}
			if (allDone != 0) {
				mapTiles = (int[][][]) null;
				return true;
			}
		}
		return false;
	}

	public byte direction;


	public Vector activeIds   = new Vector();	// 已激活的任务索引列表
	public Vector activeRects = new Vector();	// 碰撞检测区域列表
	public int activeRectIndex = -1;


	
	boolean keepActive;		// 结果指向自身时保留任务的激活状态
	public byte conditionIndex;
	public byte phase = -1;	// 当前执行阶段
	public short[] itemIds;					// 排序后的已激活任务ID列表
	public static byte phase2;
	public static boolean advancePending;
	public byte action;
	public int eventIndex;
	public boolean hostAssigned;
	public boolean hiddenUnlocked;
	public boolean hiddenTriggered; // 是否触发了隐藏任务的标志
	private void processStep()
	{
		if (advanceCounters())
		{
			// When the current item no longer exists, the list is rebuilt and the selection
			// returns to the first cell, or to null when the list is empty.
			if (!containsItem(currentPlayer))
			{
				filterItemsByKind(0);
				Renderer.setupList(1, 230, 273, GameData.panelSize[0], GameData.panelSize[1], filteredItems.size());
				selectedItem = 0;
				selectedGroup = 0;
				scrollStep = 0;
				if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size())
				{
					currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
					Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][])null, 0, 84);
				}
				else
				{
					currentPlayer = null;
				}
			}
			if (mapState.active)
			{
				// Leaves the pending state only once the position is inside; otherwise the other
				// message keeps showing.
				if (Renderer.isInside(mapState.target[0], mapState.target[1], 0))
				{
					mapState.active = false;
                    mapState.show(Tables.entries[4][0]);
				}
				else
				{
                    mapState.show(Tables.entries[4][3]);
				}
			}
			changeState(selectedIndex, (byte)42);
		}
	}
	private void processIdle()
	{
		if (advanceCounters())
		{
			changeState(selectedIndex, (byte)64);
		}
	}
	private void advanceFrame()
	{
		ended = true;
        // direction counts 0 to 21, so the event fires on every 22nd call and the count starts
        // over.
        if (++direction > 21)
		{
            direction = 0;
            // The record is saved before level is replaced and the next event is raised.
            saveRecord(focusedRow);
            level = GameData.texts[7];
			changeState(selectedIndex, (byte)76);
		}
	}

	private void advanceFrameQuiet() {
		ended = true;
        if (++direction > 21)
		{
            direction = 0;
			changeState(selectedIndex, (byte)73);
		}
	}
	/**
	 * Resets eventIndex so the new host starts from its first event.
	 */
	public void setHost(GameScreen2 param1)
	{
		owner = param1;
        eventIndex = 0;
		hostAssigned = true;
	}
	/**
	 * Releases the sounds and images this screen holds, then asks for collection so the next
	 * screen has room to load.
	 */
	public void update()
    {
        for (int i = 0; i < heroes.length; i++)
        {
            SoundPlayer.instance.release(heroes[i].spriteId);
        }
        if (gameState.previousMap != null)
        {
            for (int i = 0; i < gameState.previousMap.units.length; i++)
            {
                SoundPlayer.instance.release(gameState.previousMap.units[i].spriteId);
            }
            gameState.previousMap = null;
        }
        gameState.bufferGraphics = null;
        gameState.tileImage = null;
        SoundPlayer.instance.release(399);
        int[] ids = {7, 9, 19, 22, 27, 28, 29, 38, 39};
        clearImages(uiImages, ids);
        SoundPlayer.instance.release(397);
        SoundPlayer.instance.release(393);
        System.gc();
    }
	/**
	 * Events in the listed set release their previous resources before finishEvent loads the new
	 * ones; the others only load.
	 */
	public void onKeyInput(byte event, byte param2)
    {
        switch (param2)
        {
            case 0:
            case 1:
            case 3:
            case 10:
            case 32:
            case 33:
            case 34:
            case 42:
            case 64:
            case 71:
            case 72:
                this.beginEvent(event);
        }
        this.finishEvent(param2);
    }

    public void beginEvent(byte event)
    {
        int[] ids;
        switch (event)
        {
            case 6:
                switch (mode)
                {
                    case 1:
                        ids = new int[]{stageIndex};
                        this.clearImages(backgroundImages, ids);
                        break;
                    case 2:
                        SoundPlayer.instance.release(stageIndex);
                        break;
                    default:
                        break;
                }
                break;
            case 33:
                ids = new int[]{38, 39};
                this.clearImages(uiImages, ids);
                break;
            case 72:
                ids = new int[]{27, 53, 54};
                this.clearImages(uiImages, ids);
                break;
            case 32:
                ids = new int[]{27, 55, 56};
                this.clearImages(uiImages, ids);
                break;
            case 10:
                ids = new int[]{4, 5, 10, 19, 27, 32};
                this.clearImages(uiImages, ids);
                break;
            case 42:
                ids = new int[]{4, 5, 10, 19, 25, 27, 32};
                this.clearImages(uiImages, ids);
                break;
            case 4:
            case 30:
                this.screenBuffer = null;
                ids = new int[]{34};
                this.clearImages(uiImages, ids);
                // The id is cleared to -1 so the sound is not released twice.
                SoundPlayer.instance.release(story.loadedAnim);
                story.loadedAnim = -1;
                break;
            case 34:
                ids = new int[]{4, 5, 10, 17, 19, 20, 27, 31, 32, 33, 48, 49};
                this.clearImages(uiImages, ids);
                break;
            case 64:
                ids = new int[]{1, 4, 5, 11, 19, 27, 31, 32};
                this.clearImages(uiImages, ids);
                break;
            case 2:
                ids = new int[]{13, 35};
                this.clearImages(uiImages, ids);
                break;
            case 71:
                ids = new int[]{27, 30};
                this.clearImages(uiImages, ids);
                break;
            case 77:
            case 73:
                ids = new int[]{19, 22};
                this.clearImages(uiImages, ids);
                break;
            case 21:
                ids = new int[]{19, 27};
                this.clearImages(uiImages, ids);
                break;
            case 14:
                ids = new int[]{4, 5, 10, 19, 23, 27, 32, 36, 37};
                this.clearImages(uiImages, ids);
                break;
            case 26:
                ids = new int[]{4, 5, 10, 19, 27, 32};
                this.clearImages(uiImages, ids);
                break;
            case 28:
                this.releaseBounds();
                break;
        }
    }

    public void finishEvent(byte event)
    {
        int[] ids;
        var i = 0;
        switch (event)
        {
            case 6:
                switch (mode)
                {
                    case 1:
                        ids = new int[]{stageIndex};
                        this.loadImages(backgroundImages, ids, "cg");
                        break;
                    case 2:
                        SoundPlayer.instance.load(new StringBuffer().append("/s/").append(stageIndex).append(".otr").toString(), stageIndex);
                        break;
                    default:
                        break;
                }
                // The panel is reset before new story pages are set; in mode 0 the text starts at
                // 160 instead of 96.
                Renderer.resetPanel(1);
                Renderer.formatText(1, (int[][])null, story.sceneLines[story.sceneIndex], 0, (mode == 0 ? 10 : 6) * 16);
                break;
            case 32:
                ids = new int[]{27, 55, 56};
                this.loadImages(uiImages, ids, "n");
                break;
            case 72:
                ids = new int[]{27, 53, 54};
                this.loadImages(uiImages, ids, "n");
                break;
            case 33:
                ids = new int[]{38, 39};
                this.loadImages(uiImages, ids, "n");
                break;
            case 10:
                ids = new int[]{4, 5, 10, 19, 27, 32};
                this.loadImages(uiImages, ids, "n");
                break;
            case 42:
                ids = new int[]{4, 5, 10, 19, 25, 27, 32};
                this.loadImages(uiImages, ids, "n");
                break;
            case 4:
            case 30:
                // 半透明黑色遮罩
                this.screenBuffer = new int[33280];
                for (i = 0; i < this.screenBuffer.length; i++)
                {
                    this.screenBuffer[i] = -872415232;
                }
                ids = new int[]{34};
                this.loadImages(uiImages, ids, "n");
                // Sound id is 301 plus the speaker column of the current story entry.
                playMusic((short)(301 + story.sceneInfo[story.sceneIndex][2]));
                Renderer.begin(1);
                Renderer.setText(story.sceneLines[story.sceneIndex][story.lineIndex], 616, 32, 0);
                Renderer.setState(1);
                Renderer.setCursor(0);
                break;
            case 34:
                ids = new int[]{4, 5, 10, 17, 19, 20, 27, 31, 32, 33, 48, 49};
                this.loadImages(uiImages, ids, "n");
                break;
            case 64:
                ids = new int[]{1, 4, 5, 11, 19, 27, 31, 32};
                this.loadImages(uiImages, ids, "n");
                break;
            case 2:
                ids = new int[]{13, 35};
                this.loadImages(uiImages, ids, "n");
                break;
            case 71:
                ids = new int[]{27, 30};
                this.loadImages(uiImages, ids, "n");
                break;
            case 73:
            case 77:
                ids = new int[]{19, 22};
                this.loadImages(uiImages, ids, "n");
                break;
            case 21:
                ids = new int[]{19, 27};
                this.loadImages(uiImages, ids, "n");
                break;
            case 14:
                ids = new int[]{4, 5, 10, 19, 23, 27, 32, 36, 37};
                this.loadImages(uiImages, ids, "n");
                break;
            case 26:
                ids = new int[]{4, 5, 10, 19, 27, 32};
                this.loadImages(uiImages, ids, "n");
                break;
            case 28:
                this.computeUnitBounds();
                break;
        }
    }

    public void drawRecordPreview(int param1)
	{
		int[] _loc2_ = null;
		// Marks the mission active and registers it; the matching removal happens in
		// finishMission, so both must stay in step.
		frameSets[param1].active = (byte)1;
		activeIds.addElement(new Integer(param1));
		for (int i = 0; i < frameSets[param1].conditions.length; i++)
		{
			if ((int)frameSets[param1].conditions[i][0] == (int)1)
			{
				// Condition type 1 stores an area in 16-pixel tiles; the box is widened by one
				// tile on every side. For x=3, w=2: left = 3*16-16 = 32, right = 32+2*16+16 = 80.
				int _loc3_ = frameSets[param1].conditions[i][2] * 16 - 16;
				int _loc4_ = frameSets[param1].conditions[i][3] * 16 - 16;
				int _loc5_ = _loc3_ + frameSets[param1].conditions[i][4] * 16 + 16;
				int _loc6_ = _loc4_ + frameSets[param1].conditions[i][5] * 16 + 16;
				// Rect layout is [condition arg, left, top, right, bottom, mission index];
				// activeRectIndex points into activeRects by position.
				_loc2_ = new int[6];
				_loc2_[0] = frameSets[param1].conditions[i][1];
				_loc2_[1] = _loc3_;
				_loc2_[2] = _loc4_;
				_loc2_[3] = _loc5_;
				_loc2_[4] = _loc6_;
				_loc2_[5] = param1;
				activeRects.addElement(_loc2_);
			}
		}
	}
	/**
	 * A negative argument tests every active mission and stops at the first that fires; otherwise
	 * only the given mission is tested, with board (type 0) conditions allowed.
	 */
	public void createPlayer(int param1)
	{
		int i;
		if (param1 < 0)
		{
			for (i = 0; i < activeIds.size(); i++)
			{
				if (this.checkTrigger(((Integer)activeIds.elementAt(i)).intValue(), false))
				{
					heroes[activeHero].setState((byte)0, true);
					return;
				}
			}
		}
		else
		{
			if (checkTrigger(param1, true))
			{
				heroes[activeHero].setState((byte)0, true);
			}
		}
	}
	private void setPhase(byte type)
	{
		phase = type;
	}
	public short lastTrigger;//最近检查的任务索引
	/**
	 * A mission fires only when every condition counts as met; the count must reach
	 * conditions.length, so a mission with no conditions fires at once.
	 */
	private boolean checkTrigger(int param1, boolean param2)
	{
		var _loc3_ = 0;
		lastTrigger = (short)param1;
		var i = 0;
		while (i < frameSets[param1].conditions.length)
		{
			switch (frameSets[param1].conditions[i][0])
			{
				// Board conditions only count when param2 is true, so a scan of all active
				// missions can never satisfy them.
				case 0:
					if (param2 && frameSets[param1].conditions[i][1] == gameState.stageKey && currentBoard != null && frameSets[param1].conditions[i][2] == currentBoard.mapId)
					{
						_loc3_++;
					}
					break;
				case 1://是否在激活区域内
					// Any entered area counts; this does not check which rect activeRectIndex
					// refers to.
					if (activeRectIndex >= 0)
					{
						_loc3_++;
					}
					break;
				case 2:
					if (Renderer.isUnitAt(heroes[frameSets[param1].conditions[i][1]], frameSets[param1].conditions[i][2], frameSets[param1].conditions[i][3]))
					{
						_loc3_++;
					}
					break;
				case 3:
					if (Renderer.isInside(frameSets[param1].conditions[i][1], frameSets[param1].conditions[i][2], frameSets[param1].conditions[i][3]))
					{
						_loc3_++;
					}
					break;
			}
			i++;
		}
		if (_loc3_ >= frameSets[param1].conditions.length)//全部满足触发事件
		{
			// While the hidden mission is unlocked and the flag is unset, the mission is not
			// started and a battle begins instead; false keeps the caller from changing the hero
			// state.
			if (hiddenUnlocked && !GameData.flags[1])
			{
				blocked = true;
			startBattle((byte)1);
				return false;
			}
			else
			{
				// activeLayer and phase 0 hand the mission to stepPhase.
				activeLayer = (short)param1;
			setPhase((byte)0);
				changeState(selectedIndex, (byte)1);
				return true;
			}
		}
		else if (param2 && heroes[activeHero].moveCount >= (byte)1 && currentBoard != null)
		{
			requestMove(loadedSprites[currentBoard.spriteId].getCommand(), loadedSprites[currentBoard.spriteId].getArgument());
		}
		// The area hit is consumed whether or not the mission fired, so it must be re-entered to
		// count again.
		if (activeRectIndex >= 0)
		{
			activeRectIndex = -1;
		}
		return false;
	}
	/**
	 * Returns true when some result links back to this mission, which keeps it active in
	 * finishMission.
	 */
	private boolean applyResults(int index)
	{
		boolean _loc1_ = false;
		switch (frameSets[index].resultMode)
		{
			case 0:
				for (int i = 0; i < frameSets[index].results.length; i++)
				{
					conditionIndex = (byte)i;
					if (advanceLinked(index, frameSets[index].results[i][0]))
					{
						_loc1_ = true;
					}
				}
				break;
			case 1:
				// Mode 1 takes the player's choice as the result row, then clears the choice for
				// the next menu.
				conditionIndex = (byte)selectedItem;
				if (this.advanceLinked(index, frameSets[index].results[selectedItem][0]))
				{
					_loc1_ = true;
				}
				selectedItem = 0;
				break;
			case 2:
				// Mode 2 applies every result whose condition holds; conditionIndex ends on the
				// last match, and that row drives start2 in phase 3.
				for (int i = 0; i < frameSets[index].resultConditions.length; i++)
				{
					switch (frameSets[index].resultConditions[i][0])
					{
						case 0:
						case 1:
							// Types 0 and 1 are area tests and pass their type as the third
							// argument; higher types select hero (type - 2).
							if (Renderer.isInside(frameSets[index].resultConditions[i][1], frameSets[index].resultConditions[i][2], frameSets[index].resultConditions[i][0]))
							{
								conditionIndex = (byte)i;
								if (this.advanceLinked(index, frameSets[index].results[i][0]))
								{
									_loc1_ = true;
								}
							}
							break;
						default:
							if (Renderer.isUnitAt(heroes[frameSets[index].resultConditions[i][0] - 2], frameSets[index].resultConditions[i][1], frameSets[index].resultConditions[i][2]))
							{
								conditionIndex = (byte)i;
								if (this.advanceLinked(index, frameSets[index].results[i][0]))
								{
									_loc1_ = true;
								}
							}
					}
				}
				break;
			case 3:
				// 从后往前检查，只执行第一个满足的结果
				var _loc2_ = false;
				// Checking from the end gives later rows priority; _loc2_ stops the loop after the
				// first match.
				for (var i = frameSets[index].resultConditions.length - 1; i >= 0; i--)
				{
					switch (frameSets[index].resultConditions[i][0])
					{
						case 0:
						case 1:
							if (Renderer.isInside(frameSets[index].resultConditions[i][1], frameSets[index].resultConditions[i][2], frameSets[index].resultConditions[i][0]))
							{
								_loc2_ = true;
								conditionIndex = (byte)i;
								if (this.advanceLinked(index, frameSets[index].results[i][0]))
								{
									_loc1_ = true;
								}
							}
							break;
						default:
							if (Renderer.isUnitAt(heroes[frameSets[index].resultConditions[i][0] - 2], frameSets[index].resultConditions[i][1], frameSets[index].resultConditions[i][2]))
							{
								_loc2_ = true;
								conditionIndex = (byte)i;
								if (this.advanceLinked(index, frameSets[index].results[i][0]))
								{
									_loc1_ = true;
								}
								break;
							}
							// Reached only when the unit test fails for this row.
							for (var k = 0; k < watchedMissions.length; k++)
							{
								if (index == watchedMissions[k])
								{
									System.out.println("11111111111");
									watchTimer = 0;
									watchFlag = true;
								}
							}
							break;
					}
					if (_loc2_)
					{
						break;
					}
				}
		}
		return _loc1_;
	}
	private void finishMission(int param1)
	{
		if (!keepActive)
		{
			frameSets[param1].active = (byte)0;	// 清除激活状态

			if (frameSets[param1].spriteId >= 0)
			{
				// Clears the sprite's link to this mission before any other active mission may
				// reclaim it below.
				loadedSprites[frameSets[param1].spriteId].assign(frameSets[param1].spriteId, frameSets[param1].mapId, (short) -1, (byte)-1);

				if (gameState.stageKey == frameSets[param1].mapId)
				{
					for (int _loc2_ = 0; _loc2_ < gameState.map.units.length; _loc2_++)
					{
						if (gameState.map.units[_loc2_].mapId == frameSets[param1].spriteId)
						{
							gameState.map.units[_loc2_].effect = -1;
							gameState.map.units[_loc2_].timer = 0;
							break;
						}
					}
				}
			}

			// Removes only the first match; the active rect removed is the one last entered, not
			// one looked up by mission index.
			for (int i = 0; i < activeIds.size(); i++)
			{
				if (((Integer)activeIds.elementAt(i)).intValue() != param1)
					continue;

				activeIds.removeElementAt(i);

				if (activeRectIndex >= 0)
				{
					activeRects.removeElementAt(activeRectIndex);
					activeRectIndex = -1;
				}
				break;
			}

			// 由仍激活的同一图片任务恢复其状态
			for (int i = activeIds.size() - 1; i >= 0; i--)
			{
				int id = ((Integer) activeIds.elementAt(i));

				if (frameSets[id].spriteId < 0 ||
						frameSets[id].mapId != frameSets[param1].mapId ||
						frameSets[id].spriteId != frameSets[param1].spriteId)
					continue;

				// stateValue is stored one-based; subtracting 1 gives the unit's state index, so 0
				// gives -1, the same as the cleared value.
				loadedSprites[frameSets[id].spriteId].assign(frameSets[id].spriteId, frameSets[id].mapId, (short) id, (byte)(frameSets[id].stateValue - 1));

				if (gameState.stageKey == frameSets[id].mapId)
				{
					for (int k = 0; k < gameState.map.units.length; k++)
					{
						if (gameState.map.units[k].mapId == frameSets[id].spriteId)
						{
							gameState.map.units[k].effect = (byte)(frameSets[id].stateValue - 1);
							gameState.map.units[k].timer = 0;
							break;
						}
					}
				}
				break;
			}

			// Rows with -1 in column 1 mean no sprite change.
			for (int i = 0; i < frameSets[param1].spriteChanges.length; i++)
			{
				if (frameSets[param1].spriteChanges[i][1] != -1)
				{
					loadedSprites[frameSets[param1].spriteChanges[i][1]].change(frameSets[param1].spriteChanges[i][1],
							frameSets[param1].spriteChanges[i][0],
							frameSets[param1].spriteChanges[i][2],
							(byte)frameSets[param1].spriteChanges[i][3]);
				}
			}
		}
		else
		{
			// Kept missions stay listed, but the area hit is still consumed.
			activeRectIndex = -1;
		}
	}
	/**
	 * Phases run in order 0 move, 1/2 apply results, 3 start the linked script, 4 finish; each
	 * call advances one step and phase -1 means idle.
	 */
	public void stepPhase(int index)
	{
		switch (phase)
		{
			case 0://移动特定位置
			moveUnitTo(frameSets[index].moveUnit, frameSets[index].moveTarget);
				// Only choice missions (mode 1) stop at phase 1 to show a menu first.
				if (frameSets[index].resultMode != 1)
				{
					setPhase((byte)2);
				}
				else
				{
					setPhase((byte)1);
					if (selectedIndex == 1)
					{
						prepareChoice();
						changeState(selectedIndex, (byte)2);
					}
				}
				break;
			case 1:
			case 2:
				// keepActive must be set here, before finishMission reads it in phase 4.
				keepActive = applyResults(index);
				setPhase((byte)3);
				break;
			case 3:
				// conditionIndex selects the row set by applyResults; it is reset so the next
				// mission starts at row 0.
				if (frameSets[index].results.length > 0)
				{
					this.start2(frameSets[index].results[conditionIndex][1], (byte)frameSets[index].results[conditionIndex][2]);
					conditionIndex = 0;
				}
				setPhase((byte)4);
				break;
			case 4:
				finishMission(index);
				keepActive = false;
				activeLayer = -1;
				phase = -1;
				changeState(selectedIndex, (byte)0);
				break;
		}
	}
	/**
	 * Negative target means no link; a self-link returns true so the mission stays active; any
	 * other target only counts toward its own activation.
	 */
	private boolean advanceLinked(int param1,int param2)
	{
		if (param2 < 0)
		{
			return false;
		}
		else if (param2 == param1)
		{
			return true;
		}
		else
		{
			// Targets already active are not counted again.
			if (frameSets[param2].active == 0)
			{
				frameSets[param2].counter++;
				if (frameSets[param2].counter >= frameSets[param2].threshold)
				{
					if (param2 == 11)
					{
						hiddenUnlocked = true;
					}
					// Counter restarts so a later activation needs the full threshold again.
					frameSets[param2].counter = 0;
					drawRecordPreview(param2);
					if (frameSets[param2].spriteId >= 0)
					{
						loadedSprites[frameSets[param2].spriteId].assign(frameSets[param2].spriteId, frameSets[param2].mapId, (short)param2, (byte)(frameSets[param2].stateValue - 1));
						if (gameState.stageKey == frameSets[param2].mapId)
						{
							for (var _loc3_ = 0; _loc3_ < gameState.map.units.length; _loc3_++)
							{
								if (gameState.map.units[_loc3_].mapId == frameSets[param2].spriteId)
								{
									gameState.map.units[_loc3_].effect = (byte)(frameSets[param2].stateValue - 1);
									gameState.map.units[_loc3_].timer = 0;
									break;
								}
							}
						}
					}
				}
			}
			return false;
		}
	}
	/**
	 * Builds itemIds from active missions that are both listed and enabled, in ascending id order;
	 * the first pass sizes the array exactly.
	 */
	private void sortActive()
	{
		int _loc1_ = 0;
		for (int i = 0; i < activeIds.size(); i++)
		{
			int _loc2_ = (Integer)activeIds.elementAt(i);
			if ((int)frameSets[_loc2_].listed == (int)1 && (int)frameSets[_loc2_].enabled == (int)1)
			{
				_loc1_++;
			}
		}
		itemIds = new short[_loc1_];
		var _loc3_ = 0;
		for (int i = 0; i < activeIds.size(); i++)
		{
			int _loc2_ = (Integer)activeIds.elementAt(i);
			if ((int)frameSets[_loc2_].listed == (int)1 && (int)frameSets[_loc2_].enabled == (int)1 && itemIds.length > 0)
			{
				itemIds[_loc3_] = (short)_loc2_;
				_loc3_++;
			}
		}
		// 插入排序
		for (int i = 1; i < itemIds.length; i++)
		{
			short _loc2_ = itemIds[i];
			// Shifts larger ids right until the slot for _loc2_ is found; j == 0 places it at the
			// front when it is the smallest.
			for (int j = i - 1; j >= 0; j--)
			{
				if ((int)_loc2_ >= (int)itemIds[j])
				{
					itemIds[j + 1] = _loc2_;
					break;
				}
				itemIds[j + 1] = itemIds[j];
				if (j == 0)
				{
					itemIds[0] = _loc2_;
				}
			}
		}
	}
	/**
	 * -1 in either argument means the result has no script; nothing starts and false is returned.
	 */
	public boolean start2(short param1,byte param2)
	{
		if (param1 == -1 || param2 == -1)
		{
			return false;
		}
		else
		{
			this.parseEvents(param1,param2);
			// An event missing from its file leaves no actors, so nothing starts.
			if (actors == null)
			{
				return false;
			}
			// Script state is reset before onTap so the new script starts from its first step.
			phase2 = 1;
			advancePending = false;
			exitPending = false;
			changeState(selectedIndex, (byte)3);
			return true;
		}
	}

	public ScriptEvent[] actors;
	public byte[] actorStates;


	// Reads the event records of the given event out of its event file and builds one ScriptEvent per record.
	private void parseEvents(short main, byte sub)
	{
		loadEventData(main, sub);

		// Records are read back to back from the loaded buffer: short type, short index, boolean
		// flag, then type-specific arguments.
		DataInputStream dis = null;
		Vector vec = new Vector();
		int next = 0;

		try
		{	
			dis = new DataInputStream(new ByteArrayInputStream(actorStates));
			while(next < actorStates.length)
			{	
				ScriptEvent a = new ScriptEvent();

				a.type = dis.readShort();
				a.delay = dis.readShort();
				a.flag = dis.readBoolean();

				// Types with a zero count leave args null, so every case below must belong to a
				// type whose count covers its highest index.
				if(GameData.eventArgCounts[a.type] > 0)
					a.args = new int[GameData.eventArgCounts[a.type]];


				// A type without a case, such as 20, reads no arguments; its eventSizes entry must
				// then be 5 or the stream falls out of step with the cursor.
				switch(a.type)
				{
					case 0:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readByte();
						a.args[3] = dis.readByte();
						a.args[4] = dis.readByte();
						a.args[5] = dis.readShort();
						a.args[6] = dis.readByte();
						a.args[7] = dis.readByte();
						a.args[8] = dis.readByte();
					break;
					case 1:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readShort();
						a.args[3] = dis.readShort();
						a.args[4] = dis.readByte();
						a.args[5] = dis.readByte();
					break;
					case 2:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readShort();
						a.args[3] = dis.readShort();
						a.args[4] = dis.readByte();
						a.args[5] = dis.readShort();
						a.args[6] = dis.readByte();
						a.args[7] = dis.readByte();
						a.args[8] = dis.readByte();
					break;
					case 3:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readByte();
					break;
					case 4:
						a.args[0] = dis.readShort(); // message group
						a.args[1] = dis.readShort(); // first message
						a.args[2] = dis.readShort(); // last message
					break;
					case 5:
						a.args[0] = dis.readShort(); // action group
					break;
					case 6:
						a.args[0] = dis.readShort(); // action group
					break;
					case 7:
						a.args[0] = dis.readShort();
						a.args[1] = dis.readByte();
					break;
					case 8:
						a.args[0] = dis.readShort();
						a.args[1] = dis.readByte();
					break;
					case 9:
						a.args[0] = dis.readShort(); // branch condition group
						a.args[1] = dis.readByte(); // condition number
						a.args[2] = dis.readByte(); // condition
						a.args[3] = dis.readShort(); // value
						a.args[4] = dis.readShort(); // points to
					break;
					case 10:
						a.args[0] = dis.readShort();
						a.args[1] = dis.readByte();
					break;
					case 11:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
						a.args[2] = dis.readShort(); // time in ticks
					break;
					case 12:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readShort();
						a.args[3] = dis.readShort();
						a.args[4] = dis.readShort();
						a.args[5] = dis.readShort();
						a.args[6] = dis.readByte();
					break;
					case 13:
						a.args[0] = dis.readShort();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readShort();
						a.args[3] = dis.readShort();
						a.args[4] = dis.readByte();
					break;
					case 14:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
						a.args[2] = dis.readByte();
						a.args[3] = dis.readShort();
						a.args[4] = dis.readShort();
					break;
					case 15:
						a.args[0] = dis.readShort();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readShort();
						a.args[3] = dis.readByte();
						a.args[4] = dis.readShort();
						a.args[5] = dis.readByte();
					break;
					case 16:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
					break;
					case 17:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
						a.args[2] = dis.readInt();
						
						a.args[3] = dis.readShort();
					break;
					case 18:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
						a.args[2] = dis.readShort();
					break;
					case 19:
						a.args[0] = dis.readShort(); // champ health percentage
						a.args[1] = dis.readInt();
					break;
					case 21:
						a.args[0] = dis.readByte(); // bol target
						a.args[1] = dis.readShort(); // mat to lock
						a.args[2] = dis.readByte(); // lock to state
						a.args[3] = dis.readShort(); // lock frame
					break;
					case 22:
						a.args[0] = dis.readByte(); // bol target
						a.args[1] = dis.readShort(); // value hp
						a.args[2] = dis.readShort(); // value other
						a.args[3] = dis.readInt();
					break;
					case 23:
						a.args[0] = dis.readByte(); // turn dir
					break;
					case 24:
						a.args[0] = dis.readShort();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readShort();
						a.args[3] = dis.readByte();
						a.args[4] = dis.readShort();
						a.args[5] = dis.readByte();
					break;
					case 25:
						a.args[0] = dis.readShort();
						a.args[1] = dis.readShort();
						a.args[2] = dis.readShort();
						a.args[3] = dis.readShort();
						a.args[4] = dis.readByte();
					break;
					case 26:
						a.args[0] = dis.readShort(); // grid id from rpc
						a.args[1] = dis.readShort(); // offset x
						a.args[2] = dis.readByte(); // if 1 then offset into local side
					break;
					case 27:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
						a.args[2] = dis.readByte();
					break;
					case 28:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
					break;
					case 29:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
					break;
					case 30:
						a.args[0] = dis.readByte();
						a.args[1] = dis.readByte();
					break;
					case 31:
						a.args[0] = dis.readByte(); // tp target
						a.args[1] = dis.readShort(); // frame
						a.args[2] = dis.readShort(); // offset x
						a.args[3] = dis.readShort(); // offset y
						a.args[4] = dis.readByte();
					break;
					
				}

				// The cursor advances by the table size for the type, not by the bytes actually
				// read, so eventSizes must equal 5 header bytes plus the sum of the reads in the
				// matching case, or later records are misparsed while the loop still ends on the
				// table total.
				next += GameData.eventSizes[a.type];

				vec.addElement(a);
			}

			dis.close();
			dis = null;

			actors = new ScriptEvent[vec.size()];
			for(int i = 0; i < actors.length; i++)
				actors[i] = ((ScriptEvent)vec.elementAt(i));

			vec.removeAllElements();
			vec = null;
		} catch(Exception e) {
			dis = null;
		} finally {
			// The raw buffer is dropped on both success and failure; parsing the same event again
			// needs a fresh load.
			actorStates = null;
		}
	}

	// Looks the event up in the index of the event file and reads its raw bytes.
	private void loadEventData(short main, byte sub)
	{
		// Event data lives in one resource per sub id, "/bin/event<sub>.bin", which starts with a
		// short entry count followed by 8-byte index entries for each main id.
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(
			new StringBuffer().append("/bin/event").append(sub).append(".bin").toString()));

		try
		{
			short length = dis.readShort();
			for(int i = 0; i < length; i++)
			{
				// Each index entry is a short id, an int byte length and an int offset; the offset
				// is counted from the end of the index entry being read, so skipping it lands on
				// the record bytes.
				if(main == (int)dis.readShort())
				{
					actorStates = new byte[dis.readInt()];
					dis.skip(dis.readInt());

					break;
				}

				// A non-matching entry has its short id consumed already, so skipping 8 passes
				// over its length and offset ints.
				dis.skip(8);
			}

			// If no entry matches, actorStates is left as it was, and any exception here is
			// swallowed, so the caller must cope with stale or absent data.
			dis.readFully(actorStates);
			dis.close();
			dis = null;
		} catch(Exception e) {
			dis = null;
		}
	}

	/**
	 * The static field is shared by every BattleScreen instance.
	 */
	private void setVerbose(boolean flag) {hasTarget = flag;}

    public int pendingIndex = -1;
    public static short frameCounter;
    public Vector activeEffects = new Vector<>();
    public Vector effects = new Vector<>();
    public short dialogTimer;
    public byte mode2;
    public boolean hintShown = false;

    // Runs one step of a scripted event; sets event.done once the event has finished.
    private void runEvent(ScriptEvent event) {
        MapObject actor = null;
        int i;
        switch(event.type) {
            case 0:
                if (event.args[0] != 0) {
                    for(i = 0; i < gameState.map.objects.length; ++i) {
                        if (gameState.map.objects[i].mapId == event.args[1]) {
                            actor = gameState.map.objects[i];
                            break;
                        }
                    }
                } else {
                    actor = heroes[event.args[1]];
                }

                if (actor != null) {
                    if (actor.scriptTimer == -1) {
                        actor.scriptTimer = (short)event.args[5];
                    }

                    actor.repeatMode = (byte)event.args[7];
                    actor.setSpeed((byte)event.args[8], false);
                    actor.setDirection((byte)event.args[2]);
                    if (event.args[3] == 0) {
                        actor.setState((byte)0, false);
                        if (actor.scriptTimer == 0 && actor.frameTicks == 0) {
                            event.done = true;
                        } else if (actor.scriptTimer == -1) {
                            event.done = true;
                        }
                    } else if (actor.state != 1) {
                        actor.setState((byte)1, false);
                    } else {
                        actor.refreshState();
                    }

                    if (!hasTarget && !event.done) {
                        actor.setAnimation((byte)event.args[4], (byte)event.args[6]);
                        break;
                    }

                    if (hasTarget) {
                        // Skipping: walk the whole distance at once
                        for(i = 0; i < event.args[3]; ++i) {
                            if (16 / actor.speed <= 0) {
                                actor.step();
                            } else {
                                for(int j = 0; j < 16 / actor.speed; ++j) {
                                    actor.step();
                                }
                            }
                        }

                        actor.setState((byte)0, false);
                        event.done = true;
                    }

                    actor.setSpeed(actor.storedSpeed, false);
                    actor.scriptTimer = -1;
                    if (actor.repeatMode == 0) {
                        actor.setAnimation((byte)-1, (byte)-1);
                    } else {
                        actor.setAnimation((byte)event.args[4], (byte)event.args[6]);
                        actor.frameTicks = SoundPlayer.instance.frameCount(actor.spriteId, actor.frameSet) - 1;
                    }
                } else {
                    event.done = true;
                }
                break;
            case 1:
                if (event.args[0] != 0) {
                    for(i = 0; i < gameState.map.objects.length; ++i) {
                        if (gameState.map.objects[i].mapId == event.args[1]) {
                            actor = gameState.map.objects[i];
                            break;
                        }
                    }
                } else {
                    actor = heroes[event.args[1]];
                }

                if (actor != null) {
                    if (hasTarget) {
                        actor.setPosition((short)event.args[2], (short)event.args[3]);
                        if (actor.side == 0 && actor.mapId == activeHero) {
                            // Center the view on the leader, clamped to the map
                            Camera.cameraX = (short)(actor.posX - 320 + 8);
                            if (Camera.cameraX < 0) {
                                Camera.cameraX = 0;
                            } else if (Camera.cameraX + 640 > gameState.map.width) {
                                Camera.cameraX = (short)Math.max(0, gameState.map.width - 640);
                            }

                            Camera.cameraY = (short)(actor.posY - 180 + 8);
                            if (Camera.cameraY < 0) {
                                Camera.cameraY = 0;
                            } else if (Camera.cameraY + 360 > gameState.map.height) {
                                Camera.cameraY = (short)Math.max(0, gameState.map.height - 360);
                            }
                        }

                        actor.setSpeed(actor.storedSpeed, false);
                        actor.setDirection((byte)event.args[4]);
                        actor.setState((byte)0, true);
                        actor.path = (int[][])null;
                        event.done = true;
                    } else if (actor.path == null) {
                        if (actor.isAt(actor.tileX * 16, actor.tileY * 16)) {
                            actor.setSpeed((byte)event.args[5], false);
                            actor.setDestination((short)event.args[2], (short)event.args[3]);
                            actor.findPath((short)event.args[2], (short)event.args[3]); actor.copyPath();
                            actor.setState((byte)1, true);
                        }
                    } else if (actor.pathIndex >= actor.path.length) {
                        actor.setSpeed(actor.storedSpeed, false);
                        actor.setDirection((byte)event.args[4]);
                        actor.setState((byte)0, true);
                        actor.path = (int[][])null;
                        event.done = true;
                        return;
                    } else {
                        actor.setDirection((byte)actor.path[actor.pathIndex][2]);
                        actor.setAnimation((byte)-1, (byte)-1);
                        actor.followPath();
                    }
                } else {
                    event.done = true;
                }
                break;
            case 2:
                if (event.args[0] != 0) {
                    Block.active[event.args[1]] = true;
                    if (event.args[8] == 1) {
                        Block.blocking[event.args[1]] = true;
                    } else {
                        Block.blocking[event.args[1]] = false;
                    }

                    for(i = 0; i < gameState.map.objects.length; ++i) {
                        if (gameState.map.objects[i].mapId == event.args[1]) {
                            actor = gameState.map.objects[i];
                            break;
                        }
                    }
                } else {
                    if (!heroes[event.args[1]].visible) {
                        if (!heroes[event.args[1]].active) {
                            SoundPlayer.instance.load("/s/" + heroes[event.args[1]].spriteId + ".otr", heroes[event.args[1]].spriteId);
                        }

                        heroes[event.args[1]].visible = true;
                    }

                    actor = heroes[event.args[1]];
                    if (event.args[2] == -1 || event.args[3] == -1) {
                        event.done = true;
                        return;
                    }
                }

                if (actor != null) {
                    actor.setPosition((short)event.args[2], (short)event.args[3]);
                    if (actor.scriptTimer == -1) {
                        actor.scriptTimer = (short)event.args[5];
                    }

                    actor.repeatMode = (byte)event.args[7];
                    if (actor.scriptTimer == 0 && actor.frameTicks == 0) {
                        event.done = true;
                    } else if (actor.scriptTimer == -1) {
                        event.done = true;
                    }

                    if (!hasTarget && !event.done) {
                        actor.setAnimation((byte)event.args[4], (byte)event.args[6]);
                    } else {
                        if (hasTarget) {
                            event.done = true;
                        }

                        actor.scriptTimer = -1;
                        if (actor.repeatMode == 0) {
                            actor.setAnimation((byte)-1, (byte)-1);
                        } else {
                            actor.setAnimation((byte)event.args[4], (byte)event.args[6]);
                            actor.frameTicks = SoundPlayer.instance.frameCount(actor.spriteId, actor.frameSet) - 1;
                        }
                    }
                } else {
                    event.done = true;
                }
                break;
            case 3:
                if (event.args[0] == 0) {
                    if (heroes[event.args[1]].visible) {
                        if (!heroes[event.args[1]].active) {
                            SoundPlayer.instance.unload(heroes[event.args[1]].spriteId);
                        }

                        heroes[event.args[1]].visible = false;
                    }
                } else {
                    Block.active[event.args[1]] = false;
                    if (event.args[2] == 1) {
                        Block.blocking[event.args[1]] = true;
                    } else {
                        Block.blocking[event.args[1]] = false;
                    }
                }

                event.done = true;
                break;
            case 4:
                short leaderTileX = heroes[activeHero].tileX;
                short leaderTileY = heroes[activeHero].tileY;
                short leaderX = heroes[activeHero].posX;
                short leaderY = heroes[activeHero].posY;
                short leaderDirection = (short)heroes[activeHero].direction;
                i = 0;

                for(int argIndex = 0; argIndex < event.args.length; ++argIndex) {
                    if (event.args[argIndex] >= 0) {
                        partyOrder[i] = (short)event.args[argIndex];
                        ++i;
                        if (i >= partySize) {
                            break;
                        }
                    }
                }

                activeHero = partyOrder[0];
                heroes[activeHero].target = -1;
                if (!heroes[activeHero].visible) {
                    heroes[activeHero].visible = true;
                }

                for(int member = 0; member < partySize; ++member) {
                    heroes[partyOrder[member]].tileX = leaderTileX;
                    heroes[partyOrder[member]].tileY = leaderTileY;
                    heroes[partyOrder[member]].posX = leaderX;
                    heroes[partyOrder[member]].posY = leaderY;
                    heroes[partyOrder[member]].setDirection((byte)leaderDirection);
                    heroes[partyOrder[member]].setState((byte)0, true);
                    heroes[partyOrder[member]].resetFollow();
                }

                event.done = true;
                break;
            case 5:
                if (!heroes[event.args[0]].active) {
                    partyOrder[partySize] = (short)event.args[0];
                    heroes[partyOrder[partySize]].active = heroes[partyOrder[partySize]].active = true;
                    if (!heroes[partyOrder[partySize]].visible) {
                        SoundPlayer.instance.load("/s/" + heroes[partyOrder[partySize]].spriteId + ".otr", heroes[partyOrder[partySize]].spriteId);
                    }

                    // Place the new member on the last member's trail, or on the last member itself
                    if (heroes[partyOrder[partySize - 1]].trail[heroes[partyOrder[partySize - 1]].trailIndex][1] != -1) {
                        heroes[partyOrder[partySize]].posX = heroes[partyOrder[partySize - 1]].trail[heroes[partyOrder[partySize - 1]].trailIndex][1];
                        heroes[partyOrder[partySize]].posY = heroes[partyOrder[partySize - 1]].trail[heroes[partyOrder[partySize - 1]].trailIndex][2];
                        heroes[partyOrder[partySize]].setDirection((byte)heroes[partyOrder[partySize - 1]].trail[heroes[partyOrder[partySize - 1]].trailIndex][0]);
                        heroes[partyOrder[partySize]].tileX = (short)(heroes[partyOrder[partySize]].posX / 16);
                        heroes[partyOrder[partySize]].tileY = (short)(heroes[partyOrder[partySize]].posY / 16);
                    } else {
                        heroes[partyOrder[partySize]].tileX = heroes[partyOrder[partySize - 1]].tileX;
                        heroes[partyOrder[partySize]].tileY = heroes[partyOrder[partySize - 1]].tileY;
                        heroes[partyOrder[partySize]].posX = heroes[partyOrder[partySize - 1]].posX;
                        heroes[partyOrder[partySize]].posY = heroes[partyOrder[partySize - 1]].posY;
                        heroes[partyOrder[partySize]].setDirection(heroes[partyOrder[partySize - 1]].direction);
                    }

                    heroes[partyOrder[partySize]].setState((byte)0, true);
                    ++partySize;
                    ++gold;
                }

                event.done = true;
                break;
            case 6:
                int slot = 0;

                while(slot < partySize) {
                    if (partyOrder[slot] == event.args[0]) {
                        heroes[partyOrder[slot]].resetFollow();
                        heroes[partyOrder[slot]].active = heroes[partyOrder[slot]].active = false;
                        if (!heroes[partyOrder[slot]].visible) {
                            SoundPlayer.instance.unload(heroes[partyOrder[slot]].spriteId);
                        }

                        --gold;
                        if (slot < partySize - 1) {
                            for(int j = slot; j < partySize - 1; ++j) {
                                partyOrder[j] = partyOrder[j + 1];
                            }
                        }

                        --partySize;
                        break;
                    }

                    ++slot;
                }

                activeHero = partyOrder[0];
                event.done = true;
                break;
            case 7:
                heroes[event.args[0]].setSlot((byte)event.args[1], 5);
                switch(event.args[1]) {
                    case 1:
                        heroes[event.args[0]].slowTimer = 100;
                        break;
                    case 2:
                        heroes[event.args[0]].silenceTimer = 100;
                        break;
                    case 3:
                        heroes[event.args[0]].blindTimer = 100;
                        break;
                    case 4:
                    default:
                        break;
                    case 5:
                        heroes[event.args[0]].canMove = false;
                }

                event.done = true;
                break;
            case 8:
                if (!hasTarget) {
                    this.loadDialog(story, (short)event.args[0], "/bin/dialog" + event.args[1] + ".bin");
                    this.beginDialog();
                    this.changeState(this.selectedIndex, (byte)4);
                }

                event.done = true;
                break;
            case 9:
                if (!hasTarget) {
                    this.loadDialog(story, (short)event.args[0], "/bin/dialog" + event.args[1] + ".bin");
                    mode = (byte)event.args[2];
                    stageIndex = (short)event.args[3];
                    seed = (short)event.args[4];
                    choice = 0;
                    animTick = 0;
                    animCounter = 0;
                    this.selectedRow[2] = this.selectedRow[1] = this.selectedRow[0] = 0;
                    Renderer.setPalette(new int[]{0, 2039583, 3355443, 4671303, 6052956, 7368816, 8750469, 10066329, 11382189, 12763842, 14079702, 16777215});
                    this.changeState(this.selectedIndex, (byte)6);
                }

                event.done = true;
                break;
            case 10:
                if (!hasTarget) {
                    this.loadDialog(story, (short)event.args[0], "/bin/dialog" + event.args[1] + ".bin");
                    this.changeState(this.selectedIndex, (byte)5);
                }

                event.done = true;
                break;
            case 11:
                if (event.args[2] <= 0) {
                    event.done = true;
                    return;
                }

                // Without a speed this is a plain wait of args[2] steps
                if (event.args[1] <= 0) {
                    if (hasTarget) {
                        event.done = true;
                        return;
                    }

                    --event.args[2];
                    if (event.args[2] <= 0) {
                        event.done = true;
                    }

                    return;
                }

                if (event.firstRun) {
                    event.state[0] = Camera.cameraX;
                    event.state[1] = Camera.cameraY;
                    event.state[2] = event.args[1];
                    event.state[3] = event.state[2] * event.args[2];
                    event.firstRun = false;
                }

                if (!hasTarget && event.state[3] <= 0) {
                    event.done = true;
                    return;
                }

                // Scroll the view in the given direction, slowing down near the end
                while(event.state[3] > 0) {
                    if (event.state[3] <= event.args[1] * 2) {
                        event.state[2] -= event.state[2] / 2;
                    }

                    switch(event.args[0]) {
                        case 0:
                        case 2:
                            event.state[1] += event.state[2] * GameData.dirDy[event.args[0]];
                            if (event.state[1] >= 0 && event.state[1] <= gameState.map.height - 360) {
                                Camera.cameraY = (short)event.state[1];
                            }

                            event.state[3] -= Math.abs(event.state[2] * GameData.dirDy[event.args[0]]);
                            break;
                        case 1:
                        case 3:
                            event.state[0] += event.state[2] * GameData.dirDx[event.args[0]];
                            if (event.state[0] >= 0 && event.state[0] <= gameState.map.width - 640) {
                                Camera.cameraX = (short)event.state[0];
                            }

                            event.state[3] -= Math.abs(event.state[2] * GameData.dirDx[event.args[0]]);
                            break;
                    }

                    if (!hasTarget) {
                        return;
                    }
                }

                event.done = true;
                break;
            case 12:
                short[] levelArgs = new short[3];

                for(int k = 0; k < levelArgs.length; ++k) {
                    levelArgs[k] = (short)event.args[k + 1];
                }

                this.loadLevel(true, !hasTarget, event.args[4], event.args[5], event.args[6], event.args[0], levelArgs);
                event.done = true;
                break;
            case 13:
                this.moveUnitTo((short)event.args[0], (short)event.args[1]);
                if (!this.hintShown && event.args[0] == 5 && !GameData.flags[1]) {
                    this.hintShown = true;
                    this.startBattle((byte)1);
                }

                for(int member = 0; member < partySize; ++member) {
                    heroes[partyOrder[member]].placeAt((short)event.args[2], (short)event.args[3], (short)-1, (short)-1, (byte)event.args[4]);
                }

                heroes[activeHero].target = -1;
                owner.layout.enter(this, this, (byte)3, !hasTarget);
                event.done = true;
                GameScreen.buttonImage = null;
                GameScreen.bgImage = null;
                GameScreen.overlayImage = null;
                GameScreen.panelImage = null;
                break;
            case '\u000e':
                int conditionMap = event.args[4] == -1 ? gameState.mapIndex : event.args[4];
                if (heroIndex == -1) {
                    GameData.nfValues[conditionMap][6] = (byte)((event.args[0] == 1 ? 7 : 0) + event.args[1]);
                    if (GameData.nfValues[conditionMap][6] % 7 >= 5) {
                        GameData.nfValues[conditionMap][7] = (byte)event.args[2];
                    } else if (GameData.nfValues[conditionMap][6] % 7 >= 4 && conditionMap == gameState.mapIndex) {
                        loadImages(uiImages, new int[]{28}, "n");
                    }

                    heroIndex = event.args[3];
                    if (heroIndex == -1) {
                        event.done = true;
                        return;
                    }
                }

                if (hasTarget) {
                    event.done = true;
                    GameData.nfValues[conditionMap][6] = 0;
                    heroIndex = -1;
                } else {
                    if (heroIndex == 0) {
                        event.done = true;
                    }

                    if (event.done) {
                        GameData.nfValues[conditionMap][6] = 0;
                        heroIndex = -1;
                    }
                }
                break;
            case '\u000f':
                if (hasTarget) {
                    event.done = true;
                    return;
                }

                if (event.firstRun) {
                    Bullet newEffect = new Bullet();
                    newEffect.id = (short)(frameCounter + phase2 + -1);
                    this.activeEffects.addElement(newEffect);
                    newEffect.x = (short)(event.args[0] * 16);
                    newEffect.y = (short)(event.args[1] * 16);
                    newEffect.spriteId = (short)event.args[2];
                    newEffect.animId = (byte)event.args[3];
                    newEffect.duration = (short)event.args[4];
                    newEffect.layer = (byte)event.args[5];
                    SoundPlayer.instance.load("/s/" + newEffect.spriteId + ".otr", newEffect.spriteId);
                    newEffect.active = true;
                    event.firstRun = false;
                }

                for(int k = 0; k < this.activeEffects.size(); ++k) {
                    Bullet effect = (Bullet)this.activeEffects.elementAt(k);
                    if (frameCounter + phase2 + -1 == effect.id) {
                        if (effect.duration == 0) {
                            event.done = true;
                        }

                        if (event.done) {
                            effect.active = false;
                        }

                        return;
                    }
                }

                return;
            case '\u0010':
                if (!hasTarget) {
                    pageIndex = this.selectedIndex;
                    switch(event.args[0]) {
                        case 0:
                            selectItemAt(event.args[1]);
                            this.changeState(this.selectedIndex, (byte)10);
                            break;
                        case 1:
                            this.clearMoveState();
                            this.changeState(this.selectedIndex, (byte)14);
                            break;
                        case 2:
                            this.initMovementRange();
                            this.changeState(this.selectedIndex, (byte)21);
                    }
                }

                event.done = true;
                break;
            case '\u0011':
                switch(event.args[1]) {
                    case 0:
                        if (event.args[0] == 0) {
                            Camera.gold = Camera.gold - event.args[2] < 0 ? 0 : Camera.gold - event.args[2];
                        } else {
                            Camera.gold += event.args[2];
                        }
                        break;
                    case 1:
                        if (event.args[0] == 0) {
                            for(i = 0; i < event.args[2]; ++i) {
                                this.removeItem((short)event.args[3]);
                            }
                        } else {
                            for(i = 0; i < event.args[2]; ++i) {
                                this.addItem((short)event.args[3]);
                            }
                        }
                        break;
                    case 2:
                        if (event.args[0] == 0) {
                            Camera.points = (short)(Camera.points - event.args[2] < 0 ? 0 : Camera.points - event.args[2]);
                        } else {
                            Camera.points += event.args[2];
                        }
                }

                event.done = true;
                break;
            case '\u0012':
                int targetMap = event.args[2] == -1 ? gameState.mapIndex : event.args[2];
                if (event.args[0] == 0) {
                    if (GameData.nfValues[targetMap][2] != event.args[1]) {
                        GameData.nfValues[targetMap][2] = (byte)event.args[1];
                        if (this.soundEnabled && targetMap == gameState.mapIndex) {
                            this.musicIndex = GameData.nfValues[targetMap][2];
                            this.playTrack(this.musicIndex, -1);
                        }
                    }
                } else if (GameData.nfValues[targetMap][1] != event.args[1]) {
                    SoundPlayer.instance.unload(397);
                    unloadImages(uiImages, new int[]{7, 9, 29});
                    GameData.nfValues[targetMap][1] = (byte)event.args[1];
                    switch(GameData.nfValues[gameState.mapIndex][1]) {
                        case 1:
                            SoundPlayer.instance.load("/s/397.otr", 397);
                            break;
                        case 2:
                            loadImages(uiImages, new int[]{7}, "n");
                            break;
                        case 3:
                            loadImages(uiImages, new int[]{9}, "n");
                            break;
                        case 4:
                            loadImages(uiImages, new int[]{29}, "n");
                    }
                }

                event.done = true;
                break;
            case '\u0013':
                if (event.args[0] >= 0) {
                    for(i = 0; i < event.args[1]; ++i) {
                        if (((Camera)heroes[event.args[0]]).level < GameData.gameArgs[22]) {
                            heroes[event.args[0]].levelUp();
                        }
                    }
                } else {
                    for(i = 0; i < heroes.length; ++i) {
                        for(int j = 0; j < event.args[1]; ++j) {
                            if (((Camera)heroes[i]).level < GameData.gameArgs[22]) {
                                heroes[i].levelUp();
                            }
                        }
                    }
                }

                event.done = true;
                break;
            case '\u0014':
                this.playTrack(1, -1);
                frameCount = 0;
                Renderer.setPalette(new int[]{0, 2039583, 3355443, 4671303, 6052956, 7368816, 8750469, 10066329, 11382189, 12763842, 14079702, 16777215});
                this.changeState(this.selectedIndex, (byte)9);
                event.done = true;
                break;
            case '\u0015':
                if (event.args[0] != 0) {
                    for(i = 0; i < gameState.map.objects.length; ++i) {
                        if (gameState.map.objects[i].mapId == event.args[1]) {
                            actor = gameState.map.objects[i];
                            break;
                        }
                    }
                } else {
                    actor = heroes[event.args[1]];
                }

                if (actor != null) {
                    actor.routeId = (byte)(event.args[2] + -1);
                    if (actor.stuckTimer == -1) {
                        actor.collisionResult = 0;
                        actor.stuckTimer = (short)event.args[3];
                        if (actor.stuckTimer == -1) {
                            event.done = true;
                            return;
                        }
                    }

                    if (actor.stuckTimer == 0 && actor.collisionResult == 0) {
                        event.done = true;
                    }

                    if (!hasTarget && !event.done) {
                        return;
                    }

                    if (hasTarget) {
                        event.done = true;
                    }

                    actor.routeId = -1;
                    actor.collisionResult = 0;
                    actor.stuckTimer = -1;
                } else {
                    event.done = true;
                }
                break;
            case '\u0016':
                byte sign = -1;
                if (event.args[0] == 0) {
                    sign = -1;
                } else {
                    sign = 1;
                }

                Camera hero = heroes[event.args[1]];
                switch(event.args[2]) {
                    case 0:
                        hero.rank += sign * event.args[3];
                        if (hero.rank < 0) {
                            hero.rank = 0;
                        }
                        break;
                    case 1:
                        hero.level += sign * event.args[3];
                        hero.level = (byte)Math.max(0, Math.min(hero.level, GameData.gameArgs[22]));
                        break;
                    case 2:
                        hero.hp += sign * event.args[3];
                        hero.hp = Math.max(0, Math.min(hero.hp, hero.maxHp));
                        break;
                    case 3:
                        hero.mp += sign * event.args[3];
                        hero.mp = Math.max(0, Math.min(hero.mp, hero.maxMp));
                        break;
                    case 4:
                        hero.stats[2] += sign * event.args[3];
                        break;
                    case 5:
                        hero.stats[3] += sign * event.args[3];
                        break;
                    case 6:
                        hero.stats[4] += sign * event.args[3];
                        break;
                    case 7:
                        hero.stats[5] += sign * event.args[3];
                        break;
                    case 8:
                        hero.stats[6] += sign * event.args[3];
                        break;
                    case 9:
                        hero.stats[7] += sign * event.args[3];
                        break;
                    case 10:
                        hero.experience += sign * event.args[3];
                        if (hero.experience < 0) {
                            hero.experience = 0;
                        }
                        break;
                    case 11:
                        Camera.sharedPoints += sign * event.args[3];
                        if (Camera.sharedPoints < 0) {
                            Camera.sharedPoints = 0;
                        }
                }

                hero.recalculate();
                event.done = true;
                break;
            case '\u0017':
                if (event.args[0] == 1) {
                    for(i = 0; i < gameState.map.objects.length; ++i) {
                        if (gameState.map.objects[i].category == 1) {
                            Block.active[gameState.map.objects[i].mapId] = true;
                            Block.blocking[gameState.map.objects[i].mapId] = true;
                        }
                    }
                } else {
                    for(i = 0; i < gameState.map.objects.length; ++i) {
                        if (gameState.map.objects[i].category == 1) {
                            Block.active[gameState.map.objects[i].mapId] = false;
                            Block.blocking[gameState.map.objects[i].mapId] = false;
                        }
                    }
                }

                event.done = true;
                break;
            case '\u0018':
                if (hasTarget) {
                    event.done = true;
                    return;
                }

                if (event.firstRun) {
                    Bullet newMarker = new Bullet();
                    newMarker.id = (short)(frameCounter + phase2 + -1);
                    this.effects.addElement(newMarker);
                    newMarker.x = (short)(event.args[0] * 16 + 8);
                    newMarker.y = (short)(event.args[1] * 16 + 8);
                    newMarker.spriteId = (short)event.args[2];
                    newMarker.animId = (byte)event.args[3];
                    newMarker.duration = (short)event.args[4];
                    newMarker.layer = (byte)event.args[5];
                    SoundPlayer.instance.load("/s/" + newMarker.spriteId + ".otr", newMarker.spriteId);
                    newMarker.active = true;
                    event.firstRun = false;
                }

                for(i = 0; i < this.effects.size(); ++i) {
                    Bullet marker = (Bullet)this.effects.elementAt(i);
                    if (frameCounter + phase2 + -1 == marker.id) {
                        if (marker.duration == 0) {
                            event.done = true;
                        }

                        if (event.done) {
                            marker.active = false;
                        }

                        return;
                    }
                }

                return;
            case '\u0019':
                for(i = 0; i < 3; ++i) {
                    Block.anchors[event.args[0]][i] = (short)event.args[i + 1];
                }

                Block.facing[event.args[0]] = (byte)event.args[4];
                event.done = true;
                break;
            case '\u001a':
                // Pan the view towards a tile, clamped to the map
                if (event.firstRun) {
                    event.state[0] = Camera.cameraX;
                    event.state[1] = Camera.cameraY;
                    event.state[2] = event.args[2];
                    int targetX = event.args[0] * 16 + 8;
                    int targetY = event.args[1] * 16 + 8;
                    event.state[3] = targetX - 320 < 0 ? 0 : targetX - 320;
                    event.state[4] = targetY - 180 < 0 ? 0 : targetY - 180;
                    if (gameState.map.width >= 640) {
                        event.state[3] = event.state[3] + 640 > gameState.map.width ? gameState.map.width - 640 : event.state[3];
                    } else {
                        event.state[3] = event.state[3] + 640 > gameState.map.width ? 0 : event.state[3];
                    }

                    if (gameState.map.height >= 360) {
                        event.state[4] = event.state[4] + 360 > gameState.map.height ? gameState.map.height - 360 : event.state[4];
                    } else {
                        event.state[4] = event.state[4] + 360 > gameState.map.height ? 0 : event.state[4];
                    }

                    event.firstRun = false;
                }

                if (hasTarget) {
                    Camera.cameraX = (short)event.state[3];
                    Camera.cameraY = (short)event.state[4];
                    event.done = true;
                    return;
                }

                int offsetX = event.state[0] - event.state[3];
                int offsetY = event.state[1] - event.state[4];
                if (offsetX == 0 && offsetY == 0) {
                    Camera.cameraX = (short)event.state[3];
                    Camera.cameraY = (short)event.state[4];
                    event.done = true;
                } else {
                    int signX = offsetX < 0 ? 1 : -1;
                    int signY = offsetY < 0 ? 1 : -1;
                    int moveX = signX * event.state[2] * Math.abs(offsetX) / Renderer.sqrt(offsetX * offsetX + offsetY * offsetY);
                    int moveY = signY * event.state[2] * Math.abs(offsetY) / Renderer.sqrt(offsetX * offsetX + offsetY * offsetY);
                    if (offsetX != 0) {
                        moveX = signX * Math.max(1, Math.abs(moveX));
                    }

                    if (offsetY != 0) {
                        moveY = signY * Math.max(1, Math.abs(moveY));
                    }

                    int deltaX = (byte)signX * Math.min(Math.abs(moveX), Math.abs(offsetX));
                    int deltaY = (byte)signY * Math.min(Math.abs(moveY), Math.abs(offsetY));
                    if (offsetX != 0) {
                        event.state[0] += deltaX;
                        event.state[0] = event.state[0] < 0 ? 0 : event.state[0];
                        Camera.cameraX = (short)(event.state[0] + 640 > gameState.map.width ? gameState.map.width - 640 : event.state[0]);
                    }

                    if (offsetY != 0) {
                        event.state[1] += deltaY;
                        event.state[1] = event.state[1] < 0 ? 0 : event.state[1];
                        Camera.cameraY = (short)(event.state[1] + 360 > gameState.map.height ? gameState.map.height - 360 : event.state[1]);
                    }
                }
                break;
            case '\u001b':
                if (event.args[1] == 0) {
                    this.shaking = event.args[0] == 0;
                    if (this.shaking) {
                        this.dialogTimer = (short)(360 / event.args[2]);
                    }
                } else if (hasTarget) {
                    this.shaking = event.args[0] == 0;
                    if (this.shaking) {
                        this.dialogTimer = (short)(360 / event.args[2]);
                    }
                } else {
                    this.activeTimers[0] = true;
                    this.hovering = event.args[0] == 0;
                    this.fadeCounter = (byte)(this.hovering ? 0 : 11);
                    this.dialogTimer = (short)(360 / event.args[2]);
                    this.changeState(this.selectedIndex, (byte)8);
                }

                event.done = true;
                break;
            case '\u001c':
                GameData.switches[event.args[0]] = event.args[1] == 1;
                event.done = true;
                break;
            case '\u001d':
                if (!hasTarget) {
                    this.activeTimers[1] = true;
                    this.dragging = event.args[0] == 0;
                    this.effectType = (byte)event.args[1];
                    if (this.effectType == 0) {
                        this.effectType = (byte)Renderer.random(1, 4);
                    }

                    switch(this.effectType) {
                        case 1:
                            this.endFrame = (byte)(this.dragging ? 0 : 36);
                            break;
                        case 2:
                            this.endFrame = (byte)(this.dragging ? 0 : 21);
                            break;
                        case 3:
                            this.endFrame = (byte)(this.dragging ? 0 : 36);
                            break;
                        case 4:
                            this.endFrame = (byte)(this.dragging ? 0 : 21);
                    }

                    this.changeState(this.selectedIndex, (byte)8);
                }

                event.done = true;
                break;
            case '\u001e':
                if (event.args[0] == 0) {
                    Camera.mounted = false;
                    heroes[activeHero].setSpeed((byte)4, true);
                    heroes[activeHero].setDirection(heroes[activeHero].direction);
                    if (event.args[1] == 0) {
                        for(i = 0; i < partySize; ++i) {
                            if (partyOrder[i] != activeHero) {
                                heroes[partyOrder[i]].visible = true;
                                heroes[partyOrder[i]].setDirection(heroes[activeHero].direction);
                                heroes[partyOrder[i]].tileX = heroes[activeHero].tileX;
                                heroes[partyOrder[i]].tileY = heroes[activeHero].tileY;
                                heroes[partyOrder[i]].posX = heroes[activeHero].posX;
                                heroes[partyOrder[i]].posY = heroes[activeHero].posY;
                                heroes[partyOrder[i]].setState((byte)0, true);
                            }

                            heroes[partyOrder[i]].resetFollow();
                        }
                    } else {
                        for(i = 0; i < partySize; ++i) {
                            heroes[partyOrder[i]].resetFollow();
                        }
                    }
                } else {
                    Camera.mounted = true;
                    heroes[activeHero].setSpeed((byte)8, true);
                    heroes[activeHero].setDirection(heroes[activeHero].direction);
                    if (event.args[1] == 0) {
                        for(i = 0; i < partySize; ++i) {
                            if (partyOrder[i] != activeHero) {
                                heroes[partyOrder[i]].visible = false;
                            }
                        }
                    }
                }

                heroes[activeHero].setAnimation((byte)-1, (byte)-1);
                event.done = true;
                break;
            case '\u001f':
                if (!hasTarget) {
                    mapState.reset();
                    mapState.stage = (byte)event.args[0];
                    mapState.target = new short[2];
                    mapState.target[0] = (short)event.args[1];
                    mapState.target[1] = (short)event.args[2];
                    this.loadDialog(mapState, (short)event.args[3], "/bin/dialog" + event.args[4] + ".bin");
                    pageIndex = this.selectedIndex;
                    mapState.active = true;
                    switch(mapState.stage) {
                        case 0:
                            // The equipment tutorial is where changing equipment opens (the status
                            // menu answers message 25 before it): its goal is an equip.
                            GameData.unlocked[0] = true;
                            mapState.configure(Tables.rows[1][2]);
                            this.initTradeMenu();
                            this.changeState(this.selectedIndex, (byte)34);
                            break;
                        case 1:
                            mapState.configure(Tables.rows[2][2]);
                            this.initMovementRange();
                            this.changeState(this.selectedIndex, (byte)21);
                            break;
                        case 2:
                            mapState.configure(Tables.rows[3][2]);
                            this.clearMoveState();
                            this.changeState(this.selectedIndex, (byte)14);
                            break;
                        case 3:
                            mapState.configure(Tables.rows[4][2]);
                            this.initPickMenu();
                            this.changeState(this.selectedIndex, (byte)42);
                    }
                }

                event.done = true;
        }

    }


	private void advanceQueue() { if (actors != null) {
		if (advancePending) {
			// A grouped step is finished only when every one of its phase2 actors starting at
			// frameCounter is done; one still running holds back the whole group.
			boolean done = true; for (int i = 0; i < phase2; ++i) { done &= actors[frameCounter + i].done; }
			if (done) {
				for (int i = 0; i < activeEffects.size(); ++i) {
					Bullet bullet = (Bullet)activeEffects.elementAt(i);
					SoundPlayer.instance.release(bullet.spriteId);
				}
				for (int i = 0; i < effects.size(); ++i) {
					Bullet bullet = (Bullet)effects.elementAt(i);
					SoundPlayer.instance.release(bullet.spriteId);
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
				SoundPlayer.instance.release(bullet.spriteId);
			}
			for (int i = 0; i < effects.size(); ++i) {
				Bullet bullet = (Bullet)effects.elementAt(i);
				SoundPlayer.instance.release(bullet.spriteId);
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
			if (availableIndexes != null) { Renderer.setText(sprites[3][heroes[partyOrder[BattleScreen.unitIndex]].waypoints[availableIndexes[selectedItem]][0]], 248, 58, 0); }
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
				level = GameData.texts[39];
				startCommand(selectedIndex, (byte)68);
			} else if (BattleScreen.gameState.stageKey == GameData.gameArgs[17] && BattleScreen.gameState.mapIndex == GameData.gameArgs[18]) {
				// Repeats the condition just tested in the else-if above, so in this branch it
				// always holds.
				if (BattleScreen.gameState.stageKey == GameData.gameArgs[17] && BattleScreen.gameState.mapIndex == GameData.gameArgs[18]) {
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
			for (int i = 0; i < GameData.trackIds.length; ++i) {
				SoundPlayer.instance.load(new StringBuffer().append("/s/").append(GameData.trackIds[i]).append(".otr").toString(), GameData.trackIds[i]);
			}
			startCommand(selectedIndex, (byte)73);
		} break;
		case 2: {
			loadClassData();
			focusedRow = 0;
			for (int i = 0; i < GameData.trackIds.length; ++i) {
				SoundPlayer.instance.load(new StringBuffer().append("/s/").append(GameData.trackIds[i]).append(".otr").toString(), GameData.trackIds[i]);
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
				level = GameData.texts[31];
				startCommand(selectedIndex, (byte)69);
			} else {
				// Saved in the order cursor x, cursor y, hero tile x, hero tile y, direction. The
				// restore branch reads them back in that same order.
				savedState[0] = BattleScreen.gameState.stageKey;
				savedState[1] = BattleScreen.gameState.mapIndex;
				savedState[2] = heroes[activeHero].tileX;
				savedState[3] = heroes[activeHero].tileY;
				savedState[4] = (short)heroes[activeHero].direction;
				savedPositions = new short[BattleScreen.gameState.map.units.length][2];
				for (int i = 0; i < savedPositions.length; ++i) {
					savedPositions[i][0] = BattleScreen.gameState.map.units[i].posX;
					savedPositions[i][1] = BattleScreen.gameState.map.units[i].posY;
				}
				moveUnitTo(GameData.gameArgs[17], GameData.gameArgs[18]);
				for (int i = 0; i < partySize; ++i) {
					heroes[partyOrder[i]].placeAt(GameData.gameArgs[19], GameData.gameArgs[20], (short)-1, (short)-1, (byte)2);
				}
				owner.layout.enter(this, this, (byte)0, true);
			}
		} else {
			moveUnitTo(savedState[0], savedState[1]);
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
			owner.layout.enter(this, this, (byte)0, true);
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
		SoundPlayer.instance.load("/s/396.otr", 396);
		int ids[] = { 6, 21 };
		loadImages(uiImages, ids, "n");
		dialogY = 0;
		dialogX = 0;
		short data[] = SoundPlayer.instance.readTable(396, 0, 0);
		// Each entry in table 396 is four shorts: x, y, width, height. The cursor offset is minus
		// the centre of the entry, so x 10 with width 40 gives -30.
		cursorX2 = -(data[GameData.nfValues[BattleScreen.gameState.mapIndex][3] * 4] + data[GameData.nfValues[BattleScreen.gameState.mapIndex][3] * 4 + 2] / 2);
		cursorY2 = -(data[GameData.nfValues[BattleScreen.gameState.mapIndex][3] * 4 + 1] + data[GameData.nfValues[BattleScreen.gameState.mapIndex][3] * 4 + 3] / 2);
		// Scales the hero's map position into the entry's width and centres it. For example, width
		// 80, posX 160 on a 320-wide map gives 80*160/320 - 40 = 0.
		anchorX = data[GameData.nfValues[BattleScreen.gameState.mapIndex][3] * 4 + 2] * heroes[activeHero].posX / BattleScreen.gameState.map.width - data[GameData.nfValues[BattleScreen.gameState.mapIndex][3] * 4 + 2] / 2;
		anchorY = data[GameData.nfValues[BattleScreen.gameState.mapIndex][3] * 4 + 3] * heroes[activeHero].posY / BattleScreen.gameState.map.height - data[GameData.nfValues[BattleScreen.gameState.mapIndex][3] * 4 + 3] / 2;
		short bounds[] = SoundPlayer.instance.getBounds(396, 0, 0);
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
		SoundPlayer.instance.release(396);
		int ids[] = { 6, 21 };
		clearImages(uiImages, ids);
		sceneObjects.removeAllElements();
		sceneLabels.removeAllElements();
	}

	private void collectAttackTargets() {
		filteredItems.removeAllElements();
		for (int i = 0; i < BattleScreen.gameState.map.units.length; ++i) { if (BattleScreen.gameState.map.units[i].team == 1) {
			if (Block.active[BattleScreen.gameState.map.units[i].mapId]) { for (int j = 0; j < Block.blockTiles[BattleScreen.gameState.map.units[i].mapId].length; ++j) {
				short equipId = Block.blockTiles[BattleScreen.gameState.map.units[i].mapId][j];
				// Each equipment record holds three (item, count) short pairs after a 36-byte
				// header and GameData.constants[9] four-byte entries. An item is taken only when
				// its count is positive.
				if (equipId >= 0) { for (int k = 0; k < 3; ++k) { if (Renderer.readShort(Actor.data, equipId * Actor.stride + 36 + GameData.gameArgs[9] * 2 * 2 + (k * 2 + 1) * 2) > 0) {
					short itemId = Renderer.readShort(Actor.data, equipId * Actor.stride + 36 + GameData.gameArgs[9] * 2 * 2 + k * 2 * 2);
					boolean canAdd = true;
					// Skips item ids that are already listed, so each item shows up only once
					// however many units carry it.
					for (int p = 0; p < filteredItems.size(); ++p) { if (itemId == ((EquipmentData)filteredItems.elementAt(p)).id) {
						canAdd = false;
						break;
					} }
					if (canAdd) {
						EquipmentData ptr = new EquipmentData();
						ptr.init((short)itemId);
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
		// An empty slot (null, as slot 5 or a slot without a base item) compares as no stats.
		a = a != null ? a : new EquipmentData();
		switch (kind) {
			case 0: {
				levelData[0] = b.attackAmount - a.attackAmount;
				levelData[1] = b.defenseAmount - a.defenseAmount;
				levelData[2] = b.magicAmount - a.magicAmount;
				levelData[3] = b.resistAmount - a.resistAmount;
				levelData[4] = b.hpAmount - a.hpAmount;
				levelData[5] = b.mpAmount - a.mpAmount;
			} break;
			case 1: {
				levelData[0] = a.attackAmount;
				levelData[1] = a.defenseAmount;
				levelData[2] = a.magicAmount;
				levelData[3] = a.resistAmount;
				levelData[4] = a.hpAmount;
				levelData[5] = a.mpAmount;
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
			if (equipSlots[0].rowIndex >= 0 && equipSlots[1].columnIndex >= 0 && GameData.suitTable[equipSlots[0].rowIndex][equipSlots[1].columnIndex] >= 0) {
				selectedEquip = new EquipmentData();
				selectedEquip.init(GameData.suitTable[equipSlots[0].rowIndex][equipSlots[1].columnIndex]);
				renderer.setSlotImage(sprites[6][selectedEquip.id], 144, 46, 0);
			} else {
				selectedEquip = null;
				Renderer.setText(sprites[7][GameData.texts[12]], 144, 46, 0);
			}
			if (forced) { BattleScreen.buttonArmed = true; }
		}
	}

	private void buildReachableList(boolean clear) {
		if (clear) { renderer.prepareSlots(1); }
		// Lists every level above the lead hero's. For example, with a table of length 10 and
		// level 6 it lists 7, 8 and 9.
		if (heroes[0].level < GameData.advanceTable.length - 1) {
			reachableIndices = new short[GameData.advanceTable.length - 1 - heroes[0].level];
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

	public short dialogTable[][];
	public static boolean confirmed;
	public short savedState[] = new short[5];
	public short savedPositions[][];
	public short reachableIndices[];
	public static byte menuIndex;
	public boolean blocked;
	public short moveY;

	public void updateState() {
		advanceQueue();
		// Index 9 only discards leftover effects and skips the confirmation handling below.
		if (selectedIndex == 9) {
			for (int i = 0; i < activeEffects.size(); ++i) {
				Bullet bullet = (Bullet)activeEffects.elementAt(i);
				SoundPlayer.instance.release(bullet.spriteId);
			}
			for (int i = 0; i < effects.size(); ++i) {
				Bullet bullet = (Bullet)effects.elementAt(i);
				SoundPlayer.instance.release(bullet.spriteId);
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

	public void requestMove(short moveY, byte mode) {
		this.moveY = moveY;
		mode2 = mode;
		// While the bonus is unlocked and setting 1 is off, the move is bypassed and a battle
		// starts instead.
		if (hiddenUnlocked && !GameData.flags[1]) {
			blocked = false;
			startBattle((byte)1);
		} else if (applyMove(moveY, mode)) { heroes[activeHero].setState((byte)0, true); }
	}


	public short dialogIndex = -1;
	public boolean decreasing;
	public static int[] drawOrder;
	
	public void loadLevel(boolean randomPos, boolean advanceForward, int pH, int pv, int turn, int maxE, short[] types) {
		int typeCount = types.length;
		int batch;
		// In random placement, batch is drawn at random from 1 to 3 unless maxE is given, and
		// actors take shuffled slots. Otherwise slots are filled in order from the entries of
		// types that are not -1, and maxE must be at least their count.
		if (randomPos) {
			batch = maxE == -1 ? Renderer.randomInt(1, 3) : maxE;
			owner.events.enemies = new Actor[batch];
			int[] slots = Renderer.randomPermutation(owner.events.enemies.length);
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
			for (i = 0; i < owner.events.enemies.length; i++) {
				owner.events.enemies[i] = new Actor();
				// The shuffled values are used as 1-based here. Subtracting 1 gives a 0-based
				// index into startPositions.
				owner.events.enemies[i].dirLock = (byte)(slots[i] - 1);
				owner.events.enemies[i].place(Battle.leftSlotPos[owner.events.enemies.length - 1][owner.events.enemies[i].dirLock][0], Battle.leftSlotPos[owner.events.enemies.length - 1][owner.events.enemies[i].dirLock][1]);
				owner.events.enemies[i].spawnX = owner.events.enemies[i].homeX;
				owner.events.enemies[i].spawnY = owner.events.enemies[i].homeY;
				owner.events.enemies[i].mapId = types[Renderer.randomInt(0, typeCount - 1)];
			}
			// Reordering by slot keeps the actor array in position order. Battle.sortedSpawn
			// records that this order holds.
			for (i = 0; i < owner.events.enemies.length - 1; i++) {
				for (int k = 0; k < owner.events.enemies.length - 1 - i; k++) {
					if (owner.events.enemies[k].dirLock > owner.events.enemies[k+1].dirLock) {
						Actor oh = owner.events.enemies[k];
						owner.events.enemies[k] = owner.events.enemies[k+1];
						owner.events.enemies[k+1] = oh;
					}
				}
			}
			Battle.sortedSpawn = true;
		} else {
			int oh = 0;
			batch = maxE;
			owner.events.enemies = new Actor[batch];
			for (int bread = 0; bread < types.length; bread++) {
				if (types[bread] != -1) {
					owner.events.enemies[oh] = new Actor();
					owner.events.enemies[oh].dirLock = (byte)oh;
					owner.events.enemies[oh].place(Battle.leftSlotPos[owner.events.enemies.length - 1][oh][0], Battle.leftSlotPos[owner.events.enemies.length - 1][oh][1]);
					owner.events.enemies[oh].spawnX = owner.events.enemies[oh].homeX;
					owner.events.enemies[oh].spawnY = owner.events.enemies[oh].homeY;
					owner.events.enemies[oh].mapId = types[bread];
					oh++;
				}
			}
			Battle.sortedSpawn = false;
		}
		owner.events.phase = (short)pH;
		owner.events.dialogSlot = (short)pv;
		owner.events.dialogNumber = (byte)turn;
		owner.events.heroes = new Camera[partySize];
		int counter = 0;
		for (int batch2 = 0; batch2 < partySize; batch2++) {
			if (heroes[partyOrder[batch2]].playable) {
				// With a party of exactly three, members are rotated by two steps. This relies on
				// rosterSize being 3 and all members being playable.
				if (owner.events.heroes.length == 3) {
					owner.events.heroes[counter] = heroes[partyOrder[(batch2 + 2) % 3]];
				} else {
					owner.events.heroes[counter] = heroes[partyOrder[batch2]];
				}
				owner.events.heroes[counter].dirLock = (byte)counter;
				owner.events.heroes[counter].place(Battle.rightSlotPos[partySize - 1][counter][0], Battle.rightSlotPos[partySize - 1][counter][1]);
				owner.events.heroes[counter].spawnX = owner.events.heroes[counter].homeX;
				owner.events.heroes[counter].spawnY = owner.events.heroes[counter].homeY;
				counter++;
			}
		}
		// drawLevel is synced before either branch enters the battle, so the first frame draws the
		// loaded level.
		gameState.previousMap = gameState.map;
		if (advanceForward) {
			changeState(selectedIndex, (byte)7);
		} else {
			owner.layout.enter(this, owner.events, (byte)0, true);
		}
	}
	
	private void updateObjects() {
		for (int i = 0; i < gameState.map.units.length; i++) {
			// Mode 0 fires whenever the block is passable. Mode 1 also needs the block to be
			// active, and otherwise recharges it. Firing only happens while both timer and count
			// are positive.
			if ((gameState.map.units[i].mode == 0 && Block.passable[gameState.map.units[i].kind]) || (gameState.map.units[i].mode == 1 && Block.passable[gameState.map.units[i].kind] && gameState.map.units[i].isShown())) {
				if (gameState.map.units[i].timer > 0 && gameState.map.units[i].count > 0) {
					gameState.map.units[i].fire();
				}
			} else if (gameState.map.units[i].mode == 1 && Block.passable[gameState.map.units[i].kind] && !gameState.map.units[i].isShown()) {
				gameState.map.units[i].recharge();
			}
		}
	}
	
	private void advanceTurn() {
		if (!Camera.mounted) {
			if (heroes[activeHero].state == 1) {
				// Five empty slots are passed through each hero in turn, so each one sees the
				// targets already picked before it.
				short[] order = new short[]{-1,-1,-1,-1,-1};
				for (int i = 0; i < partySize; i++) {
					order = heroes[partyOrder[i]].selectTargets(order);
				}
			} else {
				// This starts at 1, so the hero at gold[0] is skipped here.
				for (int i = 1; i < partySize; i++) {
					heroes[partyOrder[i]].setState((byte)0, true);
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
		int oX = Math.max(0, (640 - gameState.map.width) / 2);
		int oY = Math.max(0, (360 - gameState.map.height) / 2);
		if (GameData.nfValues[gameState.mapIndex][6] % 7 == 5) {
			Renderer.fillRect(graphics, 0, 0, 0, 640, 360, 0x00);
		} else {
			Renderer.fillRect(graphics, 0x070302, 0, 0, 640, 360, 0x00);
		}
		graphics.translate(oX, oY);
		Vector tempVector = new Vector();
		Vector behindVector = new Vector();
		for (int i = 0; i < gameState.map.units.length; i++) {
			// Blocks more than two 16-pixel tiles outside the view only get their front layer
			// drawn, after the sorted pass.
			if (gameState.map.units[i].posX < Camera.cameraX - 2 * 16 || gameState.map.units[i].posX >= Camera.cameraX + 640 + 2 * 16) {
				behindVector.addElement(gameState.map.units[i]);
			} else if (gameState.map.units[i].posY < Camera.cameraY - 2 * 16 || gameState.map.units[i].posY >= Camera.cameraY + 360 + 2 * 16) {
				behindVector.addElement(gameState.map.units[i]);
			} else {
				tempVector.addElement(gameState.map.units[i]);
			}
		}
		Block[] blockIndex = new Block[tempVector.size()];
		tempVector.copyInto(blockIndex);
		tempVector.removeAllElements();
		tempVector = null;
		Vector frontVector = new Vector();
		Vector backVector = new Vector();
		for (int i = 0; i < gameState.map.enemyRows.length; i++) {
			if (gameState.map.enemyRows[i] != null) {
				for (int k = 0; k < gameState.map.enemyRows[i].length; k++) {
					if (isOnScreen(gameState.map.enemyRows[i][k])) {
						if (i == 0) {
							frontVector.addElement(gameState.map.enemyRows[i][k]);
						} else {
							backVector.addElement(gameState.map.enemyRows[i][k]);
						}
					}
				}
			}
		}
		Decoration[] enemyIndex = new Decoration[backVector.size()];
		backVector.copyInto(enemyIndex);
		backVector.removeAllElements();
		backVector = null;
		// Sort key: index in the last three digits, kind (0 block, 1 hero, 2 effect, 3 enemy) in the thousands, then x and y
		drawOrder = new int[blockIndex.length + enemyIndex.length + heroes.length + activeEffects.size()];
		int i = 0;
		for (int k = 0; k < blockIndex.length; k++) {
			drawOrder[i] = k + blockIndex[k].posX * 10000 + blockIndex[k].posY * 1000000;
			i++;
		}
		for (int k = 0; k < heroes.length; k++) {
			drawOrder[i] = k + 1000 + heroes[k].posX * 10000 + heroes[k].posY * 1000000;
			if (k == activeHero && !Camera.mounted) {
				// Adding 100 marks the active hero while the camera is not following it. This
				// raises its key so it sorts after the others on the same x and y. The mark is
				// stripped again before the index is decoded.
				drawOrder[i] += 100;
			}
			i++;
		}
		for (int k = 0; k < activeEffects.size(); k++) {
			drawOrder[i] = k + 2000 + ((Bullet)activeEffects.elementAt(k)).x * 10000 + ((Bullet)activeEffects.elementAt(k)).y * 1000000;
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
		if (GameData.nfValues[gameState.mapIndex][6] >= 7) {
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
		switch (GameData.nfValues[gameState.mapIndex][6] % 7) {
		case 5:
			break;
		case 6:
			if (owner.frameCounter % 2 == 0) {
				break;
			}
		default:
			if (gameState.tileImage != null) {
				gameState.updateView((int)Camera.cameraX, (int)Camera.cameraY);
			}
			if (gameState.map.width < 640) {
				if (GameScreen.buttonImage != null) {
					Renderer.drawTiled(graphics, GameScreen.buttonImage, 0 - oX, 0 - (int)Camera.cameraY, oX, gameState.map.height, 0, 0);
				} else {
					Renderer.fillRect(graphics, 0x070302, 0 - oX, 0, oX, 360, 0x00);
				}
				if (GameScreen.panelImage != null) {
					Renderer.drawTiled(graphics, GameScreen.panelImage, 640 - oX * 2, 0 - (int)Camera.cameraY, oX, gameState.map.height, 0, 0);
				} else {
					Renderer.fillRect(graphics, 0x070302, 640 - oX * 2, 0, oX * 2, 360, 0x00);
				}
			}
			if (gameState.map.height < 360) {
				if (GameScreen.bgImage != null) {
					Renderer.drawTiled(graphics, GameScreen.bgImage, 0 - (int)Camera.cameraX, 0 - oY, gameState.map.width, oY, 0, 0);
				} else {
					Renderer.fillRect(graphics, 0x070302, 0, 0 - oY, 640, oY, 0x00);
				}
				if (GameScreen.overlayImage != null) {
					Renderer.drawTiled(graphics, GameScreen.overlayImage, 0 - (int)Camera.cameraX, 360 - oY * 2, gameState.map.width, oY, 0, 0);
				} else {
					Renderer.fillRect(graphics, 0x070302, 0, 360 - oY * 2, 640, oY, 0x00);
				}
			}
		}
		switch (GameData.nfValues[gameState.mapIndex][6] % 7) {
		case 5:
			break;
		case 6:
			if (owner.frameCounter % 2 == 1) {
				for (int i2 = 0; i2 < frontVector.size(); i2++) {
					((Decoration)frontVector.elementAt(i2)).draw();
				}
			}
			break;
		default:
			for (int i2 = 0; i2 < frontVector.size(); i2++) {
				((Decoration)frontVector.elementAt(i2)).draw();
			}
		}
		frontVector.removeAllElements();
		frontVector = null;
		for (int k = 0; k < drawOrder.length; k++) {
			if (drawOrder[k]/1000 % 10 == 3) {
				switch (GameData.nfValues[gameState.mapIndex][6] % 7) {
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
				if (!(drawOrder[k] % 1000 == activeHero && Camera.mounted)) {
					heroes[drawOrder[k] % 1000].draw();
				}
			} else if (drawOrder[k]/1000 % 10 == 0) {
				blockIndex[drawOrder[k] % 1000].drawBack();
			}
		}
		if (Camera.mounted) {
			heroes[activeHero].draw();
		}
		backVector = null;
		tempVector = null;
		for (int i2 = 0; i2 < behindVector.size(); i2++) {
			((Block)behindVector.elementAt(i2)).drawFront();
		}
		if (GameData.nfValues[gameState.mapIndex][6] >= 7) {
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
		switch (GameData.nfValues[gameState.mapIndex][1]) {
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
		switch (GameData.nfValues[gameState.mapIndex][6] % 7) {
		case 1:
		case 2:
		case 3:
			if (owner.frameCounter % 5 == 0 || owner.frameCounter % 5 == 2) {
				Renderer.drawImage(graphics, GameData.titleImages[GameData.nfValues[gameState.mapIndex][6] % 7 - 1], 0, 0, 640, 360, 0);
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
	
	private boolean isOnScreen(Decoration e) {
		// Each frame entry is a triple of part, offsetX and offsetY. The enemy counts as visible
		// as soon as any part overlaps the 640x360 view. As a side effect, the enemy's draw fields
		// are left set to the last part tested.
		for (int k = 0; k < Decoration.frameTable[e.typeId][e.frame].length / 3; k++) {
			e.partIndex = Decoration.frameTable[e.typeId][e.frame][k * 3];
			e.offsetX = Decoration.frameTable[e.typeId][e.frame][k * 3 + 1];
			e.offsetY = Decoration.frameTable[e.typeId][e.frame][k * 3 + 2];
			e.srcX = Decoration.frameRects[e.partIndex][0];
			e.srcY = Decoration.frameRects[e.partIndex][1];
			e.srcW = Decoration.frameRects[e.partIndex][2];
			e.width = Decoration.frameRects[e.partIndex][3];
			e.height = Decoration.frameRects[e.partIndex][4];
			e.screenX = e.tileX * 16 - e.width/2 + e.offsetX + 8;
			e.screenY = e.tileY * 16 - e.height/2 + e.offsetY + 8;
			if (!(e.screenX <= Camera.cameraX - e.width || e.screenX >= Camera.cameraX + 640 || e.screenY <= Camera.cameraY - e.height || e.screenY >= Camera.cameraY + 360)) {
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
			if (frameSets[id].active == 1 && frameSets[id].counter == 0) {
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
		changeState(selectedIndex, (byte)30);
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
			switch (heroes[activeHero].direction) {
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


    private void onKeyAction(int key) {
        switch (key) {
            case -7:
                facingDirection = 0;
                // The cursor is parked at column -1 before leaving, so no cell stays selected.
                cursorPos[0] = -1;
                cursorPos[1] = 0;
                // Actions that open another state reset the hero to animation 0; turning uses
                // animation 1 instead.
                changeState(selectedIndex, (byte) 33);
                heroes[activeHero].setAnimation((byte) 0, true);
                break;
            case -6:
                // Talking to a board only happens in hero state 1 with a current board; otherwise
                // confirm only proceeds while the owner's pending key is also -6.
                if (heroes[activeHero].state == 1 && currentBoard != null) {
                    if (Camera.musicOn) {
                        currentBoard.startAnimation((byte) 0, true);
                    }
                    currentBoard.effect = -1;
                    currentBoard.timer = 0;
                    // A non-negative sprite id creates a player from it; otherwise the slot's
                    // position is handed to handleCommand.
                    if (loadedSprites[currentBoard.mapId].getPlayerIndex() >= 0) {
                        System.out.println("s_currentNPC.m_s_ID=" + currentBoard.mapId);
                        // NPC ids 530 through 566 inclusive start battle 4 while flag 4 is unset,
                        // whether or not the slot has a sprite id; the id is tested in both
                        // branches so this rule wins over the sprite and position handlers.
                        if ((currentBoard.mapId >= 530) && (currentBoard.mapId <= 566) && !GameData.flags[4]) {
                            System.out.println("s_currentNPC.m_s_ID222222=" + currentBoard.mapId);
                            startBattle((byte) 4);
                        } else {
                            createPlayer(loadedSprites[currentBoard.mapId].getPlayerIndex());
                        }
                    } else if ((currentBoard.mapId >= 530) && (currentBoard.mapId <= 566) && !GameData.flags[4]) {
                        startBattle((byte) 4);
                    } else {
                        requestMove(loadedSprites[currentBoard.mapId].getCommand(), loadedSprites[currentBoard.mapId].getArgument());
                    }
                } else if (owner.pendingKeyCode == -6) {
                    updateParty();
                    changeState(selectedIndex, (byte) 32);
                    heroes[activeHero].setAnimation((byte) 0, true);
                }
                break;
            // Arrow keys turn the hero
            case -4:
                heroes[activeHero].setDirection((byte) 1);
                heroes[activeHero].setAnimation((byte) 1, false);
                break;
            case -3:
                heroes[activeHero].setDirection((byte) 3);
                heroes[activeHero].setAnimation((byte) 1, false);
                break;
            case -2:
                heroes[activeHero].setDirection((byte) 2);
                heroes[activeHero].setAnimation((byte) 1, false);
                break;
            case -1:
                heroes[activeHero].setDirection((byte) 0);
                heroes[activeHero].setAnimation((byte) 1, false);
                break;
            case 48:
                collectAttackTargets();
                heroes[activeHero].setAnimation((byte) 0, true);
                break;
            case 49:
                // A negative fourth cost entry for the current map row selects the alternate
                // message and state 29.
                if (GameData.nfValues[gameState.mapIndex][3] < 0) {
                    level = GameData.texts[37];
                    changeState(selectedIndex, (byte) 29);
                } else {
                    changeState(selectedIndex, (byte) 28);
                }
                heroes[activeHero].setAnimation((byte) 0, true);
                break;
            case 55:
                showDialog();
                heroes[activeHero].setAnimation((byte) 0, true);
                break;
            case 57:
                // Checks run in order: the unvisited area first, then the fixed map position from
                // limits 17 and 18, then flags 1 and 17, before falling back to interact.
                if (!GameData.unlocked[1]) {
                    level = GameData.texts[38];
                    changeState(selectedIndex, (byte) 31);
                    heroes[activeHero].setAnimation((byte) 0, true);
                } else if (gameState.stageKey == GameData.gameArgs[17] && gameState.mapIndex == GameData.gameArgs[18]) {
                    level = GameData.texts[32];
                    changeState(selectedIndex, (byte) 70);
                    heroes[activeHero].setAnimation((byte) 0, true);
                } else if (GameData.flags[1]) {
                    if (!GameData.flags[17]) {
                        level = GameData.texts[47];
                        // frameCount is reset so the message starts from its first frame.
                        frameCount = 0;
                        changeState(selectedIndex, (byte) 31);
                    } else {
                        heroes[activeHero].interact();
                    }
                } else {
                    heroes[activeHero].interact();
                }
                break;
            default:
                break;
        }
    }

    private void onMapKey(int key) {
        switch (key) {
            case -2:
            case -1:
                selectedItem = drawTabs(key, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                for (int i = 0; i < frameSets[activeLayer].cells.length; i++) {
                    short aFx = frameSets[activeLayer].cells[i][0];
                    // A non-negative cell other than the active layer uses sprite set 12. The
                    // active layer itself takes frame 0 of set 11, and a negative cell takes frame
                    // abs(value) - 1, e.g. -3 maps to frame 2.
                    if (aFx >= 0 && aFx != activeLayer) {
                        renderer.loadAnimation(sprites[12][aFx], 124, 32, i);
                    } else {
                        renderer.loadAnimation(sprites[11][aFx == activeLayer ? 0 : Math.abs(aFx) - 1], 124, 32, i);
                    }
                }
                break;
            case 48:
                changeState(selectedIndex, (byte) 1);
                break;
            default:
                break;
        }
    }

    private void onUpdateIdle(int command) {
        // The same skip rule is used by the story handlers: no target, an exit pending, and the
        // owner's last key -6.
        if (!hasTarget && exitPending && owner.pendingKeyCode == -6) {
            setVerbose(true);
        }
    }

    private void onMapStep(int command) {
        // With actors present, skipping also stops the current block's effect before the story is
        // reset.
        if (actors != null && !hasTarget && exitPending && owner.pendingKeyCode == -6) {
            setVerbose(true);
            if (story.block != null) {
                story.block.effect = -1;
                story.block.timer = 0;
            }
            story.finish();
            Renderer.textLines = (int[][][][]) null;
            changeState(selectedIndex, (byte) 3);
        } else if (command != 0) {
            // The second flag mirrors the first; a frame only advances on a call where they
            // already match. So while the first flag is non-zero, the animation steps on every
            // other call.
            if (Renderer.revealProgress[0][1] != Renderer.revealProgress[0][0]) {
                Renderer.revealProgress[0][1] = Renderer.revealProgress[0][0];
            } else {
                Renderer.pageStart[0] += Renderer.pageLines[0];
                Renderer.revealProgress[0][1] = 0;
                // When the frame runs past the current tile set, the story moves to the next
                // block, then to the next page, and ends after the last block of the last page.
                if (Renderer.pageStart[0] >= Renderer.textLines[0].length) {
                    if (story.lineIndex >= story.sceneLines[story.sceneIndex].length - 1) {
                        if (story.sceneIndex >= story.sceneLines.length - 1) {
                            if (story.block != null) {
                                story.block.effect = -1;
                                story.block.timer = 0;
                            }
                            // A pending tutorial takes priority over ending the story, and only
                            // while flag 1 is set and flag 15 is not; clearing pendingTutorial
                            // first keeps it from firing twice.
                            if (pendingTutorial && GameData.flags[1] && !GameData.flags[15]) {
                                pendingTutorial = false;
                                startBattle((byte) 15);
                            } else {
                                story.finish();
                                // Tile sets are dropped after the reset, so later frame checks
                                // must not run until an animation is loaded again.
                                Renderer.textLines = (int[][][][]) null;
                                if (actors != null) {
                                    changeState(selectedIndex, (byte) 3);
                                } else {
                                    changeState(selectedIndex, (byte) 0);
                                }
                            }
                            // Return here so no animation is loaded or advanced after the story
                            // has been reset and the tile sets dropped.
                            return;
                        }
                        story.sceneIndex++;
                        story.lineIndex = 0;
                        stopMusic();
                        // Each new page restarts the music, using 301 plus the page's third flag
                        // as the track id.
                        playMusic((short) (301 + story.sceneInfo[story.sceneIndex][2]));
                    } else {
                        story.lineIndex++;
                    }
                    Renderer.setText(story.sceneLines[story.sceneIndex][story.lineIndex], 616, 32, 0);
                }
                renderer.advanceFrame(0);
            }
        }
    }

    private void onMapAdvance(int command) {
        if (!hasTarget && exitPending && owner.pendingKeyCode == -6) {
            setVerbose(true);
            story.finish();
            changeState(selectedIndex, (byte) 3);
        } else if (command != 0) {
            if (story.sceneIndex >= story.sceneLines.length - 1) {
                if (pendingTutorial && GameData.flags[1] && !GameData.flags[15]) {
                    pendingTutorial = false;
                    startBattle((byte) 15);
                } else {
                    story.finish();
                    changeState(selectedIndex, (byte) 3);
                }
            } else {
                story.sceneIndex++;
            }
        }
    }

    private void onScrollCycle(int command) {
        if (!hasTarget && exitPending && owner.pendingKeyCode == -6) {
            setVerbose(true);
            story.finish();
            changeState(selectedIndex, (byte) 3);
        } else if (seed == -1 && command != 0) {
            // The scroll is clamped at plus or minus (layouts.length - 1), and the two flags
            // record which end was reached.
            if (selectedRow[0] >= ResourceLoader.frames.length - 1) {
                selectedRow[1] = 1;
                selectedRow[2] = 1;
            } else if (selectedRow[0] <= -(ResourceLoader.frames.length - 1)) {
                selectedRow[1] = 0;
                selectedRow[2] = 1;
            }
        }
    }

    private void onExitRequest(int command) {
        // exiting is cleared before the screen switch, so a repeated command cannot trigger the
        // reset and switch twice.
        if (command != 0 && exiting) {
            exiting = false;
            frameCount = 0;
            // The saved position is restored from the base position before the game is reset.
            reloadLevel();
            clearSelection();
            resetGame();
            owner.layout.enter(this, owner.controller, (byte) 1, true);
        }
    }

    private void onListScroll(int command) {
        switch (command) {
            case -7:
                changeState(selectedIndex, pageIndex);
                break;
            case -6:
            case -5:
                // Without a highlighted item, confirm does nothing; otherwise the quantity picker
                // starts at one unit of the item's price.
                if (currentPlayer != null) {
                    itemKind = 1;
                    itemCount = currentPlayer.price;
                    changeState(selectedIndex, (byte) 11);
                }
                break;
            case -4:
                // Pre-increment then modulo wraps the column to the right, e.g. with 3 columns 2
                // becomes 0.
                selectedGroup = (short) (++selectedGroup % Renderer.columns);
                // The flat list index is row * columnCount + column, e.g. row 2, column 1 with 3
                // columns gives 7. A cell past the end of filteredItems clears currentPlayer, so
                // later steps see null rather than a stale item.
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -3:
                // Adding columnCount - 1 instead of subtracting 1 keeps the operand non-negative,
                // so the modulo never yields a negative column; with 3 columns, 0 becomes 2.
                selectedGroup = (short) ((selectedGroup + (Renderer.columns - 1)) % Renderer.columns);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -2:
                selectedItem = drawTabs(command, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -1:
                selectedItem = drawTabs(command, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            default:
                break;
        }
    }

    private void onQuantityChange(int command) {
        switch (command) {
            case -7:
                changeState(selectedIndex, (byte) 10);
                break;
            case -6:
            case -5:
                // Gold is deducted once for the whole total, and then one item is added per unit
                // of quantity.
                if (Camera.gold >= itemCount) {
                    Camera.gold -= itemCount;
                    for (int i = 0; i < itemKind; i++) {
                        addItem(currentPlayer.id);
                    }
                    level = GameData.texts[11];
                    changeState(selectedIndex, (byte) 13);
                } else {
                    // returnState records state 11 so the shortage message can return to the
                    // quantity picker.
                    storyStep = 11;
                    level = GameData.texts[10];
                    changeState(selectedIndex, (byte) 12);
                }
                break;
            case -4:
                // Quantity stays in 1..99 and wraps at both ends, so itemCount is always a whole
                // multiple of the price.
                if (itemKind < 99) {
                    itemKind++;
                } else {
                    itemKind = 1;
                }
                // Recomputed on every step so the total matches the quantity, e.g. price 40 at
                // quantity 5 gives 200.
                itemCount = currentPlayer.price * itemKind;
                break;
            case -3:
                if (itemKind > 1) {
                    itemKind--;
                } else {
                    itemKind = 99;
                }
                itemCount = currentPlayer.price * itemKind;
                break;
        }
    }

    private void onConfirmSimple(int command) {
        switch (command) {
            case -7:
            case -6:
            case -5:
                // If flag 1 is set and flag 15 is not, battle 15 starts instead of returning to
                // state 10.
                if (GameData.flags[1] && !GameData.flags[15]) {
                    startBattle((byte) 15);
                } else {
                    changeState(selectedIndex, (byte) 10);
                }
                break;
        }
    }

    private void onCancelSimple(int command) {
        switch (command) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 10);
                break;
        }
    }

    private void onShopCommand(int command) {
        switch (command) {
            case -7:
                if (mapState.active) {
                    mapState.showMessage(Tables.labels[3][1]);
                } else {
                    // Backing out returns every occupied slot's item to the inventory.
                    for (int i = 0; i < equipSlots.length; i++) {
                        if (equipSlots[i] != null) {
                            addItem(equipSlots[i].id);
                        }
                    }
                    changeState(selectedIndex, pageIndex);
                }
                break;
            case -6:
            case -5:
                // While the button is not armed, confirm opens one of two lists chosen by
                // lastCommand. Once armed, it goes to one of two prompts depending on whether
                // selectedEquip exists.
                if (!buttonArmed) {
                    switch (lastCommand) {
                        case 0:
                            selectedItem = 0;
                            selectedGroup = 0;
                            scrollStep = 0;
                            filterItems(-1, null);
                            // The list is rebuilt from scratch with the cursor at its first cell,
                            // and the preview follows the same bounds rule as scrolling.
                            Renderer.setupList(1, 246, 98, GameData.panelSize[0], GameData.panelSize[1], filteredItems.size());
                            if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                                currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                                renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                            } else {
                                currentPlayer = null;
                            }
                            if (mapState.active) {
                                mapState.showMessage(Tables.labels[3][4]);
                            }
                            changeState(selectedIndex, (byte) 15);
                            break;
                        case 1:
                            selectedItem = 0;
                            selectedGroup = 0;
                            scrollStep = 0;
                            filterItemsRank();
                            Renderer.setupList(1, 246, 98, GameData.panelSize[0], GameData.panelSize[1], filteredItems.size());
                            if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                                currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                                renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                            } else {
                                currentPlayer = null;
                            }
                            if (mapState.active) {
                                mapState.showMessage(Tables.labels[3][5]);
                            }
                            changeState(selectedIndex, (byte) 16);
                            break;
                    }
                } else if (selectedEquip == null) {
                    level = GameData.texts[24];
                    changeState(selectedIndex, (byte) 17);
                } else {
                    level = GameData.texts[14];
                    changeState(selectedIndex, (byte) 18);
                }
                break;
            case -4:
            case -3:
                // With only two choices, both left and right simply toggle lastCommand between 0
                // and 1.
                lastCommand = (byte) (++lastCommand % 2);
                break;
            case -2:
                // The button can only be armed or disarmed while both equip slots are filled.
                if (equipSlots[0] != null && equipSlots[1] != null) {
                    buttonArmed = true;
                }
                break;
            case -1:
                if (equipSlots[0] != null && equipSlots[1] != null) {
                    buttonArmed = false;
                }
                break;
            default:
                break;
        }
    }

    private void onSlotLeftCommand(int command) {
        switch (command) {
            case -7:
                updateCursorTile(false);
                if (mapState.active) {
                    if (equipSlots[0] != null && equipSlots[1] != null) {
                        mapState.showMessage(Tables.labels[3][3]);
                    } else {
                        mapState.showMessage(Tables.labels[3][2]);
                    }
                }
                changeState(selectedIndex, (byte) 14);
                break;
            case -6:
            case -5:
                if (currentPlayer != null) {
                    // The item already in the slot goes back to the inventory before the new one
                    // is taken out, so swapping never loses an item.
                    if (equipSlots[0] != null) {
                        addItem(equipSlots[0].id);
                    }
                    removeItem(currentPlayer.id);
                    equipSlots[0] = currentPlayer;
                    updateCursorTile(true);
                    if (mapState.active) {
                        // The hint depends on whether both slots are now filled.
                        if (equipSlots[0] != null && equipSlots[1] != null) {
                            mapState.showMessage(Tables.labels[3][3]);
                        } else {
                            mapState.showMessage(Tables.labels[3][2]);
                        }
                    }
                    changeState(selectedIndex, (byte) 14);
                }
                break;
            case -4:
                selectedGroup = (short) (++selectedGroup % Renderer.columns);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -3:
                selectedGroup = (short) ((selectedGroup + (Renderer.columns - 1)) % Renderer.columns);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -2:
                selectedItem = drawTabs(command, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -1:
                selectedItem = drawTabs(command, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            default:
                break;
        }
    }

    private void onSlotRightCommand(int command) {
        switch (command) {
            case -7:
                updateCursorTile(false);
                if (mapState.active) {
                    if (equipSlots[0] != null && equipSlots[1] != null) {
                        mapState.showMessage(Tables.labels[3][3]);
                    } else {
                        mapState.showMessage(Tables.labels[3][2]);
                    }
                }
                changeState(selectedIndex, (byte) 14);
                break;
            case -6:
            case -5:
                if (currentPlayer != null) {
                    // This mirrors the left slot using slot 1: the old item is returned first,
                    // then the chosen one is removed and equipped.
                    if (equipSlots[1] != null) {
                        addItem(equipSlots[1].id);
                    }
                    removeItem(currentPlayer.id);
                    equipSlots[1] = currentPlayer;
                    updateCursorTile(true);
                    if (mapState.active) {
                        if (equipSlots[0] != null && equipSlots[1] != null) {
                            mapState.showMessage(Tables.labels[3][3]);
                        } else {
                            mapState.showMessage(Tables.labels[3][2]);
                        }
                    }
                    changeState(selectedIndex, (byte) 14);
                }
                break;
            case -4:
                selectedGroup = (short) (++selectedGroup % Renderer.columns);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -3:
                selectedGroup = (short) ((selectedGroup + (Renderer.columns - 1)) % Renderer.columns);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -2:
                selectedItem = drawTabs(command, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -1:
                selectedItem = drawTabs(command, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            default:
                break;
        }
    }

    private void onSimpleAccept(int command) {
        switch (command) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 14);
                break;
        }
    }

    private void onTradeCommand(int command) {
        switch (command) {
            case -7:
                changeState(selectedIndex, (byte) 14);
                break;
            case -6:
            case -5:
                // Both slots are read without a null check, so this state must only be reached
                // with both equip slots filled; the price is their summed cost, e.g. 30 + 50 = 80
                // gold.
                if (Camera.gold < equipSlots[0].cost + equipSlots[1].cost) {
                    storyStep = 18;
                    level = GameData.texts[10];
                    changeState(selectedIndex, (byte) 19);
                } else {
                    Camera.gold -= equipSlots[0].cost + equipSlots[1].cost;
                    level = GameData.texts[15];
                    changeState(selectedIndex, (byte) 20);
                }
                break;
        }
    }

    private void onSimpleWarn(int command) {
        switch (command) {
            case -7:
            case -6:
            case -5:
                if (GameData.flags[1] && !GameData.flags[15]) {
                    startBattle((byte) 15);
                } else {
                    changeState(selectedIndex, (byte) 14);
                }
                break;
        }
    }

    private void onPurchaseConfirm(int command) {
        switch (command) {
            case -7:
            case -6:
            case -5:
                // The crafted item is added, then both slots and the selection are cleared and the
                // menu flags reset. This gives the next visit a fresh starting state.
                addItem(selectedEquip.id);
                for (int i = 0; i < equipSlots.length; i++) {
                    equipSlots[i] = null;
                }
                selectedEquip = null;
                lastCommand = 0;
                buttonArmed = false;
                if (mapState.active) {
                    // The guided map state ends once its step at the stored position is done;
                    // otherwise it keeps showing the slot hint.
                    if (Renderer.isInside(mapState.target[0], mapState.target[1], 1)) {
                        mapState.active = false;
                        mapState.showMessage(Tables.labels[3][0]);
                    } else {
                        mapState.showMessage(Tables.labels[3][2]);
                    }
                }
                changeState(selectedIndex, (byte) 14);
                break;
        }
    }

    private void onSellCommand(int command) {
        switch (command) {
            case -7:
                if (mapState.active) {
                    mapState.showMessage(Tables.labels[2][1]);
                } else {
                    changeState(selectedIndex, pageIndex);
                }
                break;
            case -6:
            case -5:
                // With no target list, confirm simply goes back to the previous page.
                if (reachableIndices != null) {
                    // Only the first entry proceeds to the animation; any other entry shows a
                    // message instead.
                    if (selectedItem == 0) {
                        Renderer.setText(sprites[23][reachableIndices[selectedItem]], 206, 176, 0);
                        if (mapState.active) {
                            mapState.showMessage(Tables.labels[2][3]);
                        }
                        changeState(selectedIndex, (byte) 23);
                    } else {
                        level = GameData.texts[13];
                        changeState(selectedIndex, (byte) 22);
                    }
                } else {
                    changeState(selectedIndex, pageIndex);
                }
                break;
            case -2:
                // Scrolling is ignored while there is no target list.
                if (reachableIndices != null) {
                    selectedItem = drawTabs(command, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                }
                break;
            case -1:
                if (reachableIndices != null) {
                    selectedItem = drawTabs(command, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                }
                break;
        }
    }

    private void onCloseCommand(int command) {
        switch (command) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 21);
                break;
        }
    }

	/**
	 * Screen-state key handlers for battle and party menus; each handler receives one key code and
	 * either moves a cursor or calls changeState with the next state number.
	 */
    public static int[] cellOrder = {1, 2, 3, 0, 4, 5};

    private void handleScrollKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
            case 49:
                changeState(selectedIndex, (byte) 0);
                break;
            case -4:
                this.dialogX -= 5;
                // Each arrow moves the view by 5 and clamps to the clip bounds, so dialogX stays
                // within clipLeft..clipRight and dialogY within clipTop..clipBottom.
                this.dialogX = Math.max(this.clipLeft, this.dialogX);
                break;
            case -3:
                this.dialogX += 5;
                this.dialogX = Math.min(this.clipRight, this.dialogX);
                break;
            case -2:
                this.dialogY -= 5;
                this.dialogY = Math.max(this.clipTop, this.dialogY);
                break;
            case -1:
                this.dialogY += 5;
                this.dialogY = Math.min(this.clipBottom, this.dialogY);
                break;
        }
    }

    private void handleCancelKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 26);
                break;
        }
    }

    private void handleRosterKey(int key) {
        switch (key) {
            case -7:
            case 48:
                changeState(selectedIndex, (byte) 0);
                break;
            case -6:
            case -5:
                if (currentPlayer != null) {
                    // Requires currentPlayer non-null, as its iconId selects the preview sprite.
                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                    changeState(selectedIndex, (byte) 27);
                    break;
                } else {
                    changeState(selectedIndex, (byte) 0);
                    break;
                }
            case -2:
                // With an empty list the up/down keys return without touching currentPlayer, since
                // elementAt would have no valid index.
                if (!filteredItems.isEmpty()) {
                    selectedItem = drawTabs(-2, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem);
                    break;
                } else {
                    return;
                }
            case -1:
                if (!filteredItems.isEmpty()) {
                    selectedItem = drawTabs(-1, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem);
                    break;
                } else {
                    return;
                }
        }
    }

    // Steps the scripted text forward; at the end of the last scene the script is closed.
    private void advanceTextStep(int key) {
        if (key != 0) {
            // The first key press while text is still revealing completes the current step at
            // once; only a second press advances the offset.
            if (Renderer.revealProgress[0][1] != Renderer.revealProgress[0][0]) {
                Renderer.revealProgress[0][1] = Renderer.revealProgress[0][0];
            } else {
                int[] offsets = Renderer.pageStart;
                offsets[0] = offsets[0] + Renderer.pageLines[0];
                Renderer.revealProgress[0][1] = 0;
                // A line is finished once the offset passes its length; only then does the script
                // move to the next line, then the next scene, then close.
                if (Renderer.pageStart[0] >= Renderer.textLines[0].length) {
                    if (story.lineIndex >= story.sceneLines[story.sceneIndex].length - 1) {
                        if (story.sceneIndex >= story.sceneLines.length - 1) {
                            // The owner is told the script is done before story.end(), so its
                            // effectType and nextPhase are set while the story still refers to it.
                            if (story.block != null) {
                                story.block.effect = -1;
                                story.block.timer = 0;
                            }
                            story.finish();
                            // textLines is cleared after the script ends; the next state depends
                            // on whether battle actors exist (3) or not (0).
                            Renderer.textLines = (int[][][][]) null;
                            if (this.actors != null) {
                                changeState(selectedIndex, (byte) 3);
                            } else {
                                changeState(selectedIndex, (byte) 0);
                            }
                            return;
                        }
                        story.sceneIndex++;
                        story.lineIndex = 0;
                        resetScene();
                        // Music id is the scene's third data entry offset by 301, so a value of 4
                        // plays track 305.
                        playMusic((short) (story.sceneInfo[story.sceneIndex][2] + 301));
                    } else {
                        story.lineIndex++;
                    }
                    // Loads the text for the new line or scene; this runs only after line or scene
                    // was advanced above.
                    Renderer.setText(story.sceneLines[story.sceneIndex][story.lineIndex], 616, 32, 0);
                }
                Renderer.updateText(0);
            }
        }
    }

    private void handleGateKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                // pendingPhase is set before branching so both the event path and the direct
                // return to state 0 see it.
                sceneId = 31;
                // Compares by reference, so only the exact GameData.messages[47] instance triggers
                // event 17, and only while flag 17 is unset.
                if (this.level == GameData.texts[47] && !GameData.flags[17]) {
                    startEvent((byte) 17);
                    break;
                } else {
                    changeState(selectedIndex, (byte) 0);
                    break;
                }
        }
    }

    private void handleExitKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 0);
                break;
        }
    }

    private void handleTurnKey(int key) {
        // Input is taken only when cursorPos[0] is 0; any other value ignores all keys here.
        if (this.cursorPos[0] == 0) {
            switch (key) {
                case -7:
                    changeState(selectedIndex, (byte) 0);
                    return;
                case -6:
                case -5:
                    handlePhase();
                    return;
                case -4:
                // Left and up both set the cursor to 2, right and down both to 1.
                case -2:
                    this.cursorPos[0] = 2;
                    return;
                case -3:
                case -1:
                    this.cursorPos[0] = 1;
                    return;
                default:
                    return;
            }
        }
    }

    private void handleUnitMenuKey(int key) {
        switch (key) {
            case -7:
                // hasPendingLoad marks whether the slot cursor of the selected unit is open; back
                // first closes that cursor and only a second back leaves to pageIndex.
                if (!this.hasPendingLoad) {
                    if (mapState.active) {
                        mapState.show(Tables.tutorialTexts[1][1]);
                        break;
                    }
                    changeState(selectedIndex, this.pageIndex);
                    break;
                }
                this.hasPendingLoad = false;
                if (mapState.active) {
                    mapState.show(Tables.tutorialTexts[1][2]);
                }
                break;
            case -6:
            case -5:
                if (!this.hasPendingLoad) {
                    this.hasPendingLoad = true;
                    menuIndex = 0;
                    // cellOrder maps menu positions to equipment slots; an item id of -1 means an
                    // empty slot and leaves the preview unchanged.
                    if (heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]] != -1) {
                        Renderer.setPreview(0, sprites[6][heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]]], (int[][][]) null, 0, 84);
                    }
                    if (mapState.active) {
                        mapState.show(Tables.tutorialTexts[1][3]);
                    }
                    break;
                }
                // Slots below 5 go to item selection; slot 5 is handled separately and only shows
                // a message when that equipment is absent.
                if (cellOrder[menuIndex] < 5) {
                    if (!GameData.unlocked[0]) {
                        this.level = GameData.texts[25];
                        changeState(selectedIndex, (byte) 36);
                        break;
                    }
                    // When the slot still holds its base item the item list opens directly;
                    // otherwise state 37 offers a choice, starting at option 0.
                    if (heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]] == heroes[partyOrder[unitIndex]].baseItemIds[cellOrder[menuIndex]]) {
                        this.selectedItem = 0;
                        this.selectedGroup = 0;
                        this.scrollStep = 0;
                        buildItemList(cellOrder[menuIndex], heroes[partyOrder[unitIndex]]);
                        Renderer.setupList(1, 234, 90, GameData.panelSize[0], GameData.panelSize[1], this.filteredItems.size());
                        // Index into the list is row * gridColumns + column; a position past the
                        // list end leaves currentPlayer null, such as an empty list.
                        if ((this.selectedItem * Renderer.columns) + this.selectedGroup < this.filteredItems.size()) {
                            this.currentPlayer = (EquipmentData) this.filteredItems.elementAt((this.selectedItem * Renderer.columns) + this.selectedGroup);
                            Renderer.formatText(0, sprites[6][this.currentPlayer.id], (int[][][]) null, 0, 84);
                        } else {
                            this.currentPlayer = null;
                        }
                        if (mapState.active) {
                            mapState.show(Tables.tutorialTexts[1][4]);
                        }
                        changeState(selectedIndex, (byte) 39);
                        break;
                    }
                    attackRange = 0;
                    changeState(selectedIndex, (byte) 37);
                    break;
                }
                if (heroes[partyOrder[unitIndex]].equipment[5] == null) {
                    this.level = GameData.texts[34];
                    changeState(selectedIndex, (byte) 35);
                }
                break;
            case -4:
                if (!this.hasPendingLoad) {
                    // Left and right cycle through party members with wraparound; adding partySize
                    // - 1 steps back without a negative remainder, for example 0 goes to partySize
                    // - 1.
                    unitIndex = (byte) ((unitIndex + 1) % this.partySize);
                    return;
                }
                // In slot mode left and right jump by 3 of the 6 positions, toggling between the
                // two columns, for example 1 to 4 and 4 to 1.
                menuIndex = (byte) ((menuIndex + 3) % 6);
                if (heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]] != -1) {
                    Renderer.setPreview(0, sprites[6][heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]]], (int[][][]) null, 0, 84);
                    return;
                }
                return;
            case -3:
                if (!this.hasPendingLoad) {
                    unitIndex = (byte) ((unitIndex + (this.partySize - 1)) % this.partySize);
                    return;
                }
                menuIndex = (byte) ((menuIndex + 3) % 6);
                if (heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]] != -1) {
                    Renderer.setPreview(0, sprites[6][heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]]], (int[][][]) null, 0, 84);
                    return;
                }
                return;
            case -2:
                if (!this.hasPendingLoad) {
                    this.hasPendingLoad = true;
                    menuIndex = 0;
                    if (heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]] != -1) {
                        Renderer.setPreview(0, sprites[6][heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]]], (int[][][]) null, 0, 84);
                    }
                    if (mapState.active) {
                        mapState.show(Tables.tutorialTexts[1][3]);
                    }
                    return;
                }
                // Down moves forward one slot, and up moves back one by adding 5 modulo 6, so 0
                // goes to 5.
                menuIndex = (byte) (++menuIndex % 6);
                if (heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]] != -1) {
                    Renderer.setPreview(0, sprites[6][heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]]], (int[][][]) null, 0, 84);
                    return;
                }
                return;
            // Up does nothing until the slot cursor is open, unlike down which opens it.
            case -1:
                if (this.hasPendingLoad) {
                    menuIndex = (byte) ((menuIndex + 5) % 6);
                    if (heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]] != -1) {
                        Renderer.setPreview(0, sprites[6][heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]]], (int[][][]) null, 0, 84);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void handleUnitKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 39);
                return;
            default:
                return;
        }
    }

    private void handleEquipKey(int key) {
        switch (key) {
            case -7:
                if (mapState.active) {
                    mapState.show(Tables.tutorialTexts[1][4]);
                }
                changeState(selectedIndex, (byte) 39);
                return;
            case -6:
            case -5:
                // Equips the highlighted item, then previews from itemIds so the shown sprite is
                // the slot's new contents.
                heroes[partyOrder[unitIndex]].equip(this.currentPlayer);
                Renderer.setPreview(0, sprites[6][heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]]], (int[][][]) null, 0, 84);
                if (mapState.active) {
                    // In tutorial mode the goal check decides whether the tutorial ends here or
                    // gives the next hint.
                    if (Renderer.checkGoal(heroes[mapState.target[0]], 15, mapState.target[1])) {
                        mapState.active = false;
                        mapState.show(Tables.tutorialTexts[1][0]);
                    } else {
                        mapState.show(Tables.tutorialTexts[1][3]);
                    }
                }
                changeState(selectedIndex, (byte) 34);
                return;
            default:
                return;
        }
    }

    private void handleItemKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 34);
                return;
            default:
                return;
        }
    }

    private void handleSkillKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 34);
                return;
            default:
                return;
        }
    }

    private void handleSpellKey(int key) {
        switch (key) {
            case -7:
                if (mapState.active) {
                    mapState.show(Tables.tutorialTexts[1][3]);
                }
                changeState(selectedIndex, (byte) 34);
                return;
            case -6:
            case -5:
                // attackRange is a two-option toggle: 0 opens the item list, 1 compares current
                // equipment with the base item before returning it to the slot.
                switch (attackRange) {
                    case 0:
                        this.selectedItem = 0;
                        this.selectedGroup = 0;
                        this.scrollStep = 0;
                        buildItemList(cellOrder[menuIndex], heroes[partyOrder[unitIndex]]);
                        Renderer.setupList(1, 234, 90, GameData.panelSize[0], GameData.panelSize[1], this.filteredItems.size());
                        if ((this.selectedItem * Renderer.columns) + this.selectedGroup < this.filteredItems.size()) {
                            this.currentPlayer = (EquipmentData) this.filteredItems.elementAt((this.selectedItem * Renderer.columns) + this.selectedGroup);
                            Renderer.formatText(0, sprites[6][this.currentPlayer.id], (int[][][]) null, 0, 84);
                        } else {
                            this.currentPlayer = null;
                        }
                        if (mapState.active) {
                            mapState.show(Tables.tutorialTexts[1][4]);
                        }
                        changeState(selectedIndex, (byte) 39);
                        return;
                    case 1:
                        EquipmentData learned = new EquipmentData();
                        // A fresh EquipmentData built from baseItemIds is compared against the
                        // current equipment of the same slot.
                        learned.init(heroes[partyOrder[unitIndex]].baseItemIds[cellOrder[menuIndex]]);
                        showComparison(0, heroes[partyOrder[unitIndex]].equipment[cellOrder[menuIndex]], learned);
                        changeState(selectedIndex, (byte) 38);
                        return;
                    default:
                        return;
                }
            case -2:
            case -1:
                // Up and down both flip between 0 and 1.
                attackRange = (byte) (++attackRange % 2);
                return;
            default:
                return;
        }
    }

    private void handleLearnKey(int key) {
        switch (key) {
            case -7:
                changeState(selectedIndex, (byte) 37);
                return;
            case -6:
            case -5:
                EquipmentData learned = new EquipmentData();
                learned.init(heroes[partyOrder[unitIndex]].baseItemIds[cellOrder[menuIndex]]);
                // With no base item (-1) the copy is empty; its type names the slot to clear.
                learned.type = heroes[partyOrder[unitIndex]].slotTypes[cellOrder[menuIndex]];
                // Confirming restores the slot's base item by equipping a newly loaded copy.
                heroes[partyOrder[unitIndex]].equip(learned);
                // A slot left empty has no picture to preview.
                if (learned.id >= 0)
                Renderer.setPreview(0, sprites[6][heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]]], (int[][][]) null, 0, 84);
                if (mapState.active) {
                    mapState.show(Tables.tutorialTexts[1][3]);
                }
                changeState(selectedIndex, (byte) 34);
                return;
            default:
                return;
        }
    }

    private void handleRecipeKey(int key) {
        switch (key) {
            case -7:
                if (heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]] != -1) {
                    Renderer.setPreview(0, sprites[6][heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]]], (int[][][]) null, 0, 84);
                }
                if (mapState.active) {
                    mapState.show(Tables.tutorialTexts[1][3]);
                }
                changeState(selectedIndex, (byte) 34);
                return;
            case -6:
            case -5:
                if (this.currentPlayer != null) {
                    // Only items whose requiredLevel the hero meets reach the comparison; others
                    // show message 26. A null currentPlayer ignores the key.
                    if (((Camera) heroes[partyOrder[unitIndex]]).level >= this.currentPlayer.requiredLevel) {
                        showComparison(0, heroes[partyOrder[unitIndex]].equipment[cellOrder[menuIndex]], this.currentPlayer);
                        changeState(selectedIndex, (byte) 41);
                        return;
                    }
                    this.level = GameData.texts[26];
                    changeState(selectedIndex, (byte) 40);
                    return;
                }
                return;
            case -4:
                // Columns wrap with modulo gridColumns; stepping left adds gridColumns - 1 so
                // column 0 goes to the last one.
                this.selectedGroup = (short) (++this.selectedGroup % Renderer.columns);
                // After every move currentPlayer is refreshed or set to null when the cell lies
                // past the list end, so confirm never uses a stale item.
                if ((this.selectedItem * Renderer.columns) + this.selectedGroup < this.filteredItems.size()) {
                    this.currentPlayer = (EquipmentData) this.filteredItems.elementAt((this.selectedItem * Renderer.columns) + this.selectedGroup);
                    Renderer.formatText(0, sprites[6][this.currentPlayer.id], (int[][][]) null, 0, 84);
                    return;
                }
                this.currentPlayer = null;
                return;
            case -3:
                this.selectedGroup = (short) ((this.selectedGroup + (Renderer.columns - 1)) % Renderer.columns);
                if ((this.selectedItem * Renderer.columns) + this.selectedGroup < this.filteredItems.size()) {
                    this.currentPlayer = (EquipmentData) this.filteredItems.elementAt((this.selectedItem * Renderer.columns) + this.selectedGroup);
                    Renderer.formatText(0, sprites[6][this.currentPlayer.id], (int[][][]) null, 0, 84);
                    return;
                }
                this.currentPlayer = null;
                return;
            case -2:
                this.selectedItem = drawTabs(-2, Renderer.listItemCount, Renderer.visibleRows, this.selectedItem);
                if ((this.selectedItem * Renderer.columns) + this.selectedGroup < this.filteredItems.size()) {
                    this.currentPlayer = (EquipmentData) this.filteredItems.elementAt((this.selectedItem * Renderer.columns) + this.selectedGroup);
                    Renderer.formatText(0, sprites[6][this.currentPlayer.id], (int[][][]) null, 0, 84);
                    return;
                }
                this.currentPlayer = null;
                return;
            case -1:
                this.selectedItem = drawTabs(-1, Renderer.listItemCount, Renderer.visibleRows, this.selectedItem);
                if ((this.selectedItem * Renderer.columns) + this.selectedGroup < this.filteredItems.size()) {
                    this.currentPlayer = (EquipmentData) this.filteredItems.elementAt((this.selectedItem * Renderer.columns) + this.selectedGroup);
                    Renderer.formatText(0, sprites[6][this.currentPlayer.id], (int[][][]) null, 0, 84);
                    return;
                }
                this.currentPlayer = null;
                return;
            default:
                return;
        }
    }

    private void handleCommandMenu(int key) {
        switch (key) {
            case -7:
                changeState(selectedIndex, (byte) 0);
                return;
            case -6:
            case -5:
                // pendingDelay is set before dispatch so every confirm branch leaves with it at
                // 32.
                this.pendingDelay = 32;
                // facingDirection 0 is the first menu entry; other values index sortedOrder at
                // facingDirection - 1 to pick an event id.
                switch (facingDirection) {
                    case 0:
                        this.pageIndex = selectedIndex;
                        selectItemAt(GameData.defaultSelection);
                        changeState(selectedIndex, (byte) 10);
                        return;
                    default:
                        // Entries whose event flag is already set do nothing on confirm.
                        if (!GameData.flags[sortedOrder[facingDirection - 1]]) {
                            // Until flag 1 is set, entries only show messages; event 17
                            // additionally depends on unlocked[1].
                            if (!GameData.flags[1]) {
                                if (sortedOrder[facingDirection - 1] == 17) {
                                    if (!GameData.unlocked[1]) {
                                        this.level = GameData.texts[38];
                                        this.frameCount = 0;
                                        changeState(selectedIndex, (byte) 31);
                                        return;
                                    }
                                    this.level = GameData.texts[44];
                                    this.frameCount = 0;
                                    changeState(selectedIndex, (byte) 82);
                                    return;
                                }
                                this.level = GameData.texts[43];
                                this.frameCount = 0;
                                changeState(selectedIndex, (byte) 82);
                                return;
                            }
                            int result = 0;
                            int i = 0;
                            // Only the first party member's level is checked.
                            if (i < this.partySize) {
                                if (((Camera) heroes[partyOrder[i]]).level == GameData.gameArgs[22] || ((Camera) heroes[partyOrder[i]]).level > 96) {
                                    result = 1;
                                } else {
                                    result = 0;
                                }
                            }
                            // Event 2 is blocked by questFlag, and with the level condition met it
                            // goes to state 83 instead of starting the event.
                            if (sortedOrder[facingDirection - 1] == 2) {
                                if (!GameData.questFlag) {
                                    if (result == 1) {
                                        this.nextDelay = 32;
                                        changeState(selectedIndex, (byte) 83);
                                        return;
                                    }
                                    this.nextDelay = 32;
                                    this.nextPhase = 32;
                                    this.pendingDelay = 32;
                                    startEvent(sortedOrder[facingDirection - 1]);
                                    return;
                                }
                                this.level = GameData.texts[46];
                                this.frameCount = 0;
                                changeState(selectedIndex, (byte) 82);
                                return;
                            }
                            this.nextDelay = 32;
                            this.nextPhase = 32;
                            this.pendingDelay = 32;
                            startEvent(sortedOrder[facingDirection - 1]);
                            // Only this general path resets the menu cursor to the first entry
                            // after starting an event.
                            facingDirection = 0;
                            return;
                        }
                        return;
                }
            case -2:
                // Up and down wrap over sortedOffsets.length entries; down from 0 goes to the last
                // entry.
                facingDirection = (byte) (++facingDirection % sortedOffsets.length);
                return;
            case -1:
                facingDirection = (byte) (((facingDirection + sortedOffsets.length) - 1) % sortedOffsets.length);
                return;
            default:
                return;
        }
    }

    private void handleMapKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                // Reachable list is rebuilt and cursor reset before entering state 21, so
                // selectedItem indexes the new reachableIndices.
                buildReachableList(false);
                this.selectedItem = 0;
                this.scrollStep = 0;
                if (mapState.active) {
                    if (Renderer.checkGoal(heroes[mapState.target[0]], 14, mapState.target[1])) {
                        mapState.active = false;
                        mapState.show(Tables.tutorialTexts[2][0]);
                    } else {
                        mapState.show(Tables.tutorialTexts[2][2]);
                    }
                }
                changeState(selectedIndex, (byte) 21);
                return;
            default:
                return;
        }
    }

    private void handleCommandKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                // Event 13 runs once, only after flag 1 is set; later confirms go to state 23.
                if (GameData.flags[1] && !GameData.flags[13]) {
                    startEvent((byte) 13);
                    return;
                } else {
                    changeState(selectedIndex, (byte) 23);
                    return;
                }
            default:
                return;
        }
    }

    private void handleBuyKey(int key) {
        switch (key) {
            case -7:
                if (mapState.active) {
                    mapState.show(Tables.tutorialTexts[2][2]);
                }
                changeState(selectedIndex, (byte) 21);
                return;
            case -6:
            case -5:
                // Price is read from column 0 of the row selected by reachableIndices; gold is
                // deducted only when it covers the price, and restore then applies to heroes[0]
                // alone.
                if (Camera.gold >= GameData.advanceTable[this.reachableIndices[this.selectedItem]][0]) {
                    Camera.gold -= GameData.advanceTable[this.reachableIndices[this.selectedItem]][0];
                    heroes[0].restore();
                    this.level = GameData.texts[18];
                    changeState(selectedIndex, (byte) 25);
                    return;
                }
                // On insufficient gold nextPhase 23 is set before showing message 16.
                eventId = 23;
                this.level = GameData.texts[16];
                changeState(selectedIndex, (byte) 24);
                return;
            default:
                return;
        }
    }



    // Item list: the soft keys and fire move focus between the category bar and the entries
    private void onItemListKey(int keyCode) {
        switch (keyCode) {
            // -7 first leaves list focus and goes back to the category bar; only a second press,
            // from the bar, leaves the screen, unless the tutorial is running, in which case it
            // only shows a hint.
            case -7:
                if (!hasPendingLoad) {
                    if (tutorial.active) {
                        mapState.setStep(Tables.steps[4][1]);
                        break;
                    }
                    changeState(selectedIndex, pageIndex);
                    break;
                }
                hasPendingLoad = false;
                if (tutorial.active) {
                    mapState.setStep(Tables.steps[4][2]);
                }
                break;
            case -6:
            case -5:
                if (!hasPendingLoad) {
                    hasPendingLoad = true;
                    // The entry index is page times pageSize plus row; with a page size of 6, page
                    // 2 and row 3 give index 15, and an index past the end means the row is blank
                    // and nothing is selected.
                    if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                        currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                        Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                    } else {
                        currentPlayer = null;
                    }
                    if (tutorial.active) {
                        mapState.setStep(Tables.steps[4][3]);
                    }
                    break;
                }
                // Fire on a blank row does nothing, so the action screen never opens with a null
                // item.
                if (currentPlayer != null) {
                    attackRange = 0;
                    // Category 0 (the equipment list) uses the equip path; every other category
                    // uses the use path.
                    subPhase = (byte) (tabIndex == 0 ? 0 : 1);
                    changeState(selectedIndex, (byte) 43);
                }
                break;
            case -4:
                if (!hasPendingLoad) {
                    hasPendingLoad = true;
                    if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                        currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                        Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                    } else {
                        currentPlayer = null;
                    }
                    if (tutorial.active) {
                        mapState.setStep(Tables.steps[4][3]);
                    }
                    break;
                }
                // Row wraps inside the page; with a page size of 6, row 5 becomes 0, and the row
                // may land past the end of a short last page.
                selectedGroup = (short) (++selectedGroup % Renderer.columns);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                    break;
                }
                currentPlayer = null;
                break;
            case -3:
                if (hasPendingLoad) {
                    // Adding pageSize minus 1 steps back one row without going negative; row 0
                    // becomes pageSize minus 1.
                    selectedGroup = (short) ((selectedGroup + (Renderer.columns - 1)) % Renderer.columns);
                    if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                        currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                        Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                        break;
                    }
                    currentPlayer = null;
                }
                break;
            case -2:
                if (!hasPendingLoad) {
                    // Position is reset before switching category so the old page and row cannot
                    // index into the new list.
                    selectedItem = 0;
                    selectedGroup = 0;
                    scrollStep = 0;
                    // Categories cycle through 0..4; the list is rebuilt and laid out again
                    // because each category holds different items.
                    tabIndex = (byte) (++tabIndex % 5);
                    switch (tabIndex) {
                        case 0:
                            listEquipment(-1, null);
                            break;
                        case 1:
                            listConsumables(0);
                            break;
                        case 2:
                            listSpecials();
                            break;
                        case 3:
                            listMaterials();
                            break;
                        case 4:
                            listKeyItems();
                            break;
                        default:
                            break;
                    }
                    Renderer.setupList(1, 230, 273, GameData.panelSize[0], GameData.panelSize[1], filteredItems.size());
                    break;
                }
                // When the list has focus, -2 and -1 turn pages instead of changing category; row
                // is kept, so the selection is checked again against the new page.
                selectedItem = drawTabs(-2, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                    break;
                }
                currentPlayer = null;
                break;
            case -1:
                if (!hasPendingLoad) {
                    selectedItem = 0;
                    selectedGroup = 0;
                    scrollStep = 0;
                    // Adding 4 before the modulo steps back one category without going negative; 0
                    // becomes 4.
                    tabIndex = (byte) ((tabIndex + 4) % 5);
                    switch (tabIndex) {
                        case 0:
                            listEquipment(-1, null);
                            break;
                        case 1:
                            listConsumables(0);
                            break;
                        case 2:
                            listSpecials();
                            break;
                        case 3:
                            listMaterials();
                            break;
                        case 4:
                            listKeyItems();
                            break;
                        default:
                            break;
                    }
                    Renderer.setupList(1, 230, 273, GameData.panelSize[0], GameData.panelSize[1], filteredItems.size());
                    break;
                }
                selectedItem = drawTabs(-1, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                    break;
                }
                currentPlayer = null;
                break;
            default:
                break;
        }
    }

    /**
     * Action menu for the selected item: actionChoice 0 uses or equips it, 1 sells it.
     */
    private void onItemActionKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (tutorial.active) {
                    mapState.setStep(Tables.steps[4][3]);
                }
                changeState(selectedIndex, (byte) 42);
                break;
            case -6:
            case -5:
                switch (attackRange) {
                    case 0:
                        switch (subPhase) {
                            case 0:
                                unitIndex = 0;
                                changeState(selectedIndex, (byte) 49);
                                break;
                            case 1:
                                switch (tabIndex) {
                                    case 1:
                                    case 2:
                                        // Types 14 and 19 cannot be used here and only show a
                                        // notice; other consumables and specials go on to choosing
                                        // a party member.
                                        switch (currentPlayer.type) {
                                            case 14:
                                            case 19:
                                                level = GameData.texts[41];
                                                changeState(selectedIndex, (byte) 48);
                                                break;
                                            default:
                                                unitIndex = 0;
                                                // The tutorial moves on only when the chosen item is
                                                // its target item.
                                                if (mapState.active && currentPlayer.id == mapState.target[0]) {
                                                    mapState.setStep(Tables.steps[4][4]);
                                                }
                                                changeState(selectedIndex, (byte) 53);
                                                break;
                                        }
                                        break;
                                    // Materials and key items cannot be used at all.
                                    case 3:
                                    case 4:
                                        level = GameData.texts[2];
                                        changeState(selectedIndex, (byte) 47);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        // Selling starts at a quantity of 1 priced at one unit.
                        if (currentPlayer.sellable) {
                            itemKind = 1;
                            itemCount = currentPlayer.price;
                            changeState(selectedIndex, (byte) 45);
                            break;
                        }
                        level = GameData.texts[29];
                        changeState(selectedIndex, (byte) 44);
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            case -1:
                // There are only two choices, so the two direction keys toggle between them the
                // same way.
                attackRange = (byte) (++attackRange % 2);
                break;
            default:
                break;
        }
    }

    private void onNotSellableKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 43);
                break;
            default:
                break;
        }
    }

    private void onSellQuantityKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (tutorial.active) {
                    mapState.setStep(Tables.steps[4][3]);
                }
                changeState(selectedIndex, (byte) 42);
                break;
            case -6:
            case -5:
                level = GameData.texts[11];
                Camera.gold += itemCount;
                // Gold is credited before the copies are removed; totalPrice was kept at price
                // times quantity by the -4 and -3 keys, so with a price of 30 and a quantity of 3
                // the sale adds 90.
                for (int sold = 0; sold < itemKind; sold++) {
                    removeItem(currentPlayer.id);
                }
                changeState(selectedIndex, (byte) 46);
                break;
            case -4:
                // Quantity wraps from the item's count back to 1, so it always stays within
                // 1..count; with a count of 4, pressing -4 at 4 gives 1.
                if (itemKind < currentPlayer.count) {
                    itemKind++;
                } else {
                    itemKind = 1;
                }
                // totalPrice is recomputed after every quantity change so the confirm key never
                // credits a stale amount.
                itemCount = currentPlayer.price * itemKind;
                break;
            case -3:
                // Stepping below 1 wraps to the full count, the reverse of the -4 key.
                if (itemKind > 1) {
                    itemKind--;
                } else {
                    itemKind = currentPlayer.count;
                }
                itemCount = currentPlayer.price * itemKind;
                break;
            default:
                break;
        }
    }

    private void onSoldKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                // The list is rebuilt only when the last copy is gone; otherwise the page and row
                // are kept so focus stays on the same entry.
                if (!containsItem(currentPlayer)) {
                    switch (tabIndex) {
                        case 0:
                            listEquipment(-1, null);
                            break;
                        case 1:
                            listConsumables(0);
                            break;
                        case 2:
                            listSpecials();
                            break;
                        case 3:
                            listMaterials();
                            break;
                        case 4:
                            listKeyItems();
                            break;
                        default:
                            break;
                    }
                    Renderer.setupList(1, 230, 273, GameData.panelSize[0], GameData.panelSize[1], filteredItems.size());
                    // Page, row and scroll are reset after the rebuild because the old position
                    // may point past the end of the shorter list.
                    selectedItem = 0;
                    selectedGroup = 0;
                    scrollStep = 0;
                    // After a reset this is the first entry; an empty list leaves selectedItem
                    // null.
                    if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                        currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                        Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                    } else {
                        currentPlayer = null;
                    }
                }
                if (tutorial.active) {
                    mapState.setStep(Tables.steps[4][3]);
                }
                changeState(selectedIndex, (byte) 42);
                break;
            default:
                break;
        }
    }

    private void onUnusableKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 43);
                break;
            default:
                break;
        }
    }

    private void onItemNoticeKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 43);
                break;
            default:
                break;
        }
    }

    private void onEquipTargetKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (tutorial.active) {
                    mapState.setStep(Tables.steps[4][3]);
                }
                changeState(selectedIndex, (byte) 42);
                break;
            case -6:
            case -5:
                {
                    int slot = -1;
                    // The item fits the first slot of the chosen member whose type matches the
                    // item's type; -1 means no slot accepts it.
                    for (int s = 0; s < heroes[partyOrder[unitIndex]].slotTypes.length; s++) {
                        if (currentPlayer.type == heroes[partyOrder[unitIndex]].slotTypes[s]) {
                            slot = s;
                            break;
                        }
                    }
                    if (slot != -1) {
                        // Slot fit is checked before level, so a member without a matching slot
                        // gets the cannot-equip notice even when the level is also too low.
                        if (((Camera) heroes[partyOrder[unitIndex]]).level >= currentPlayer.requiredLevel) {
                            // The confirm screen is given the currently equipped item and the new
                            // one so both can be shown.
                            computeDelta(0, heroes[partyOrder[unitIndex]].equipment[slot], currentPlayer);
                            changeState(selectedIndex, (byte) 52);
                            break;
                        }
                        level = GameData.texts[26];
                        changeState(selectedIndex, (byte) 51);
                        break;
                    }
                    level = GameData.texts[8];
                    changeState(selectedIndex, (byte) 50);
                    break;
                }
            case -2:
                // Member selection wraps around the party; adding partySize minus 1 steps back
                // without going negative.
                unitIndex = (byte) ((unitIndex + 1) % partySize);
                break;
            case -1:
                unitIndex = (byte) ((unitIndex + partySize - 1) % partySize);
                break;
            default:
                break;
        }
    }

    private void onCannotEquipKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 49);
                break;
            default:
                break;
        }
    }

    private void onEquipLevelTooLowKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 49);
                break;
            default:
                break;
        }
    }

    private void onEquipConfirmKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (tutorial.active) {
                    mapState.setStep(Tables.steps[4][3]);
                }
                changeState(selectedIndex, (byte) 42);
                break;
            case -6:
            case -5:
                // The list is refreshed only if equipping used up the last copy; a missing item
                // forces a reset to the first entry.
                heroes[partyOrder[unitIndex]].equip(currentPlayer);
                if (!containsItem(currentPlayer)) {
                    listEquipment(-1, null);
                    Renderer.setupList(1, 230, 273, GameData.panelSize[0], GameData.panelSize[1], filteredItems.size());
                    selectedItem = 0;
                    selectedGroup = 0;
                    scrollStep = 0;
                    if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                        currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                        Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                    } else {
                        currentPlayer = null;
                    }
                }
                if (tutorial.active) {
                    mapState.setStep(Tables.steps[4][3]);
                }
                changeState(selectedIndex, (byte) 42);
                break;
            default:
                break;
        }
    }

    private void onUseTargetKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (tutorial.active) {
                    mapState.setStep(Tables.steps[4][3]);
                }
                changeState(selectedIndex, (byte) 42);
                break;
            case -6:
            case -5:
                switch (currentPlayer.type) {
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        {
                            // The level check comes first for all four types, before any
                            // type-specific check.
                            if (((Camera) heroes[partyOrder[unitIndex]]).level < currentPlayer.requiredLevel) {
                                level = GameData.texts[27];
                                changeState(selectedIndex, (byte) 54);
                                return;
                            }
                            // Type 12 needs an active target and at least one charge, and then
                            // goes to its own confirm screen instead of being applied here.
                            if (currentPlayer.type == 12) {
                                if (!heroes[partyOrder[unitIndex]].active) {
                                    level = GameData.texts[17];
                                    changeState(selectedIndex, (byte) 55);
                                    return;
                                }
                                if (Camera.charges < 1) {
                                    // returnScreen is set to this screen so the no-charges flow
                                    // knows where to come back to.
                                    eventId = 53;
                                    level = GameData.texts[16];
                                    changeState(selectedIndex, (byte) 56);
                                    return;
                                }
                            }
                            if (currentPlayer.type == 12) {
                                computeDelta(1, currentPlayer, null);
                                changeState(selectedIndex, (byte) 57);
                                break;
                            }
                            // type 11 affects the whole party, the others only the chosen member
                            Vector targets = new Vector<>();
                            if (currentPlayer.type == 11) {
                                for (int m = 0; m < partySize; m++) {
                                    targets.addElement(heroes[partyOrder[m]]);
                                }
                            } else {
                                targets.addElement(heroes[partyOrder[unitIndex]]);
                            }
                            // HP and MP are taken before and after applyItem so the recovery
                            // display can show the change against the maximums.
                            int[][] before = new int[targets.size()][2];
                            int[][] after = new int[targets.size()][2];
                            int[][] limits = new int[targets.size()][2];
                            for (int t = 0; t < before.length; t++) {
                                Camera hero = (Camera) targets.elementAt(t);
                                before[t][0] = hero.hp;
                                before[t][1] = hero.mp;
                            }
                            applyItem(targets, currentPlayer);
                            for (int t = 0; t < after.length; t++) {
                                Camera hero = (Camera) targets.elementAt(t);
                                after[t][0] = hero.hp;
                                after[t][1] = hero.mp;
                                limits[t][0] = hero.maxHp;
                                limits[t][1] = hero.maxMp;
                            }
                            // When a recovery display is shown, the list refresh and tutorial step
                            // below are skipped here.
                            if (showRecovery(before, after, limits)) {
                                changeState(selectedIndex, (byte) 59);
                                break;
                            }
                            if (!containsItem(currentPlayer)) {
                                listConsumables(0);
                                Renderer.setupList(1, 230, 273, GameData.panelSize[0], GameData.panelSize[1], filteredItems.size());
                                selectedItem = 0;
                                selectedGroup = 0;
                                scrollStep = 0;
                                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                                } else {
                                    currentPlayer = null;
                                }
                            }
                            if (tutorial.active) {
                                // Reaching the tutorial target ends the tutorial and shows its
                                // closing step; otherwise it goes back to the list hint.
                                if (Renderer.isInside(mapState.target[0], mapState.target[1], 0)) {
                                    tutorial.active = false;
                                    mapState.setStep(Tables.steps[4][0]);
                                } else {
                                    mapState.setStep(Tables.steps[4][3]);
                                }
                            }
                            changeState(selectedIndex, (byte) 42);
                            break;
                        }
                    case 16:
                        {
                            int entry = -1;
                            int found = 0;
                            // The learn table row for this item holds one entry per job; column 0
                            // is the job, 1 the skill slot, 2 the required current value (negative
                            // means none), and 3 the value taught.
                            for (int e = 0; e < GameData.skillBookEntries[currentPlayer.learnIndex].length; e++) {
                                if (GameData.skillBookEntries[currentPlayer.learnIndex][e][0] == heroes[partyOrder[unitIndex]].jobId) {
                                    entry = e;
                                    found = 1;
                                    break;
                                }
                            }
                            // A member whose job has no entry gets the item's hint text instead.
                            if (found == 0) {
                                level = GameData.texts[GameData.skillBookTypes[currentPlayer.learnIndex][0]];
                                changeState(selectedIndex, (byte) 60);
                                return;
                            }
                            if (((Camera) heroes[partyOrder[unitIndex]]).level < currentPlayer.requiredLevel) {
                                level = GameData.texts[27];
                                changeState(selectedIndex, (byte) 54);
                                return;
                            }
                            // If the skill slot already holds the taught value, the item is not
                            // used up.
                            if (GameData.skillBookEntries[currentPlayer.learnIndex][entry][3] == heroes[partyOrder[unitIndex]].waypoints[GameData.skillBookEntries[currentPlayer.learnIndex][entry][1]][0]) {
                                level = GameData.texts[28];
                                changeState(selectedIndex, (byte) 61);
                                return;
                            }
                            int canLearn = 0;
                            // Without a prerequisite the skill is always learnable; otherwise the
                            // slot must hold the prerequisite value and the slot's level
                            // requirement must not exceed the hero's level.
                            if (GameData.skillBookEntries[currentPlayer.learnIndex][entry][2] < 0) {
                                canLearn = 1;
                            } else if (GameData.skillBookEntries[currentPlayer.learnIndex][entry][2] == heroes[partyOrder[unitIndex]].waypoints[GameData.skillBookEntries[currentPlayer.learnIndex][entry][1]][0]
                                    && heroes[partyOrder[unitIndex]].waypoints[GameData.skillBookEntries[currentPlayer.learnIndex][entry][1]][1] <= ((Camera) heroes[partyOrder[unitIndex]]).level) {
                                canLearn = 1;
                            }
                            if (canLearn != 0) {
                                heroes[partyOrder[unitIndex]].waypoints[GameData.skillBookEntries[currentPlayer.learnIndex][entry][1]][0] = GameData.skillBookEntries[currentPlayer.learnIndex][entry][3];
                                // The item is used up only on success; a failed prerequisite
                                // leaves it in the bag.
                                removeItem(currentPlayer.id);
                                level = GameData.texts[23];
                                changeState(selectedIndex, (byte) 63);
                                break;
                            }
                            level = GameData.texts[33];
                            changeState(selectedIndex, (byte) 62);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case -2:
                unitIndex = (byte) ((unitIndex + 1) % partySize);
                break;
            case -1:
                unitIndex = (byte) ((unitIndex + partySize - 1) % partySize);
                break;
            default:
                break;
        }
    }

    private void onUseLevelTooLowKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 53);
                break;
            default:
                break;
        }
    }

    private void onUseUnavailableKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 53);
                break;
            default:
                break;
        }
    }

    private void onNoChargesKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                // While flag 1 is set and flag 13 is not, dismissing the no-charges notice starts
                // event 13 instead of going back to target selection.
                if (GameData.flags[1] && !GameData.flags[13]) {
                    startEvent((byte) 13);
                    return;
                }
                changeState(selectedIndex, (byte) 53);
                break;
            default:
                break;
        }
    }

    private void onUseConfirmKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (tutorial.active) {
                    mapState.setStep(Tables.steps[4][3]);
                }
                changeState(selectedIndex, (byte) 42);
                break;
            case -6:
            case -5:
                {
                    // The confirmed item is applied only to the chosen member.
                    Vector targets = new Vector<>();
                    targets.addElement(heroes[partyOrder[unitIndex]]);
                    applyItem(targets, currentPlayer);
                    if (!containsItem(currentPlayer)) {
                        listConsumables(0);
                        Renderer.setupList(1, 230, 273, GameData.panelSize[0], GameData.panelSize[1], filteredItems.size());
                        selectedItem = 0;
                        selectedGroup = 0;
                        scrollStep = 0;
                        if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                            currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                            Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                        } else {
                            currentPlayer = null;
                        }
                    }
                    level = GameData.texts[42];
                    changeState(selectedIndex, (byte) 58);
                    break;
                }
            default:
                break;
        }
    }

    private void onUseDoneKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                if (tutorial.active) {
                    if (Renderer.isInside(mapState.target[0], mapState.target[1], 0)) {
                        tutorial.active = false;
                        mapState.setStep(Tables.steps[4][0]);
                    } else {
                        mapState.setStep(Tables.steps[4][3]);
                    }
                }
                changeState(selectedIndex, (byte) 42);
                break;
            default:
                break;
        }
    }

    private void onRecoveryShownKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 53);
                break;
            default:
                break;
        }
    }

    private void onJobMismatchKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 53);
                break;
            default:
                break;
        }
    }

    private void onAlreadyLearnedKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte) 53);
                break;
            default:
                break;
        }
    }

    private void onLearnResultKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                // A learned skill item is used up, so the specials list is refreshed once no
                // copies remain.
                if (!containsItem(currentPlayer)) {
                    listSpecials();
                    Renderer.setupList(1, 230, 273, GameData.panelSize[0], GameData.panelSize[1], filteredItems.size());
                    selectedItem = 0;
                    selectedGroup = 0;
                    scrollStep = 0;
                    if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                        currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                        Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                    } else {
                        currentPlayer = null;
                    }
                }
                if (tutorial.active) {
                    if (Renderer.isInside(mapState.target[0], mapState.target[1], 0)) {
                        tutorial.active = false;
                        mapState.setStep(Tables.steps[4][0]);
                    } else {
                        mapState.setStep(Tables.steps[4][3]);
                    }
                }
                changeState(selectedIndex, (byte) 42);
                break;
            default:
                break;
        }
    }

	/**
	 * Battle screen state plus the key and pointer handlers for each page. Key handlers take a key
	 * code from keyTyped; each maps it to a page change with navigateTo or to a change of selection
	 * state.
	 */





    public int pendingItemIndex;
    public int cursorX;
    public int cursorY;
    public int animFrame;
    public int animTimer;


    // last pointer position inside the d-pad area
    public int elapsedTicks;
    public int lastMouseY;

    private void handleUnitMenu(int k) {
        switch (k) {
            case -7:
                changeState(selectedIndex, (byte) 0x21);
                break;
            case -5:
            case -6:
                // Only skills with range 1 go on to target selection. Other skills, or having no
                // skill list, ignore the key, because the return skips the break.
                if (availableIndexes != null && GameData.skillGroups[heroes[partyOrder[unitIndex]].waypoints[availableIndexes[selectedItem]][0]].targetSide == 1) {
                    // not enough hp for this skill
                    if (((Camera) heroes[partyOrder[unitIndex]]).mp
                            < GameData.skillGroups[heroes[partyOrder[unitIndex]].waypoints[availableIndexes[selectedItem]][0]].mpCost) {
                        level = GameData.texts[1];
                        changeState(selectedIndex, (byte) 0x41);
                        return;
                    }
                    // Target choice starts at the first party member.
                    elementType = 0;
                    changeState(selectedIndex, (byte) 0x42);
                } else {
                    return;
                }
                break;

            case -4: // next unit
                // The list is reset to its top before the new unit is shown, so listOffset indexes
                // into the new unit's skillIds.
                selectedItem = 0;
                scrollStep = 0;
                // unitIndex cycles through 0..battleHeroCount-1. It wraps from the last hero back
                // to 0. A battleHeroCount of 0 would throw on the modulo.
                unitIndex = (byte) ((unitIndex + 1) % partySize);

                selectHero(heroes[partyOrder[unitIndex]]);
                // The list is rebuilt with the new unit's skill count, or 0 when it has none. The
                // preview is only set when skills exist, because it reads skillIds[listOffset].
                Renderer.initScrollList(0, 248, 146, 248, 48,
                        availableIndexes != null ? availableIndexes.length : 0);
                if (availableIndexes != null) {
                    Renderer.setText(sprites[3][heroes[partyOrder[unitIndex]].waypoints[availableIndexes[selectedItem]][0]],
                        248, 58, 0);
                }
                break;
            case -3: // previous unit
                selectedItem = 0;
                scrollStep = 0;
                // Adding battleHeroCount before subtracting keeps the value non-negative, so 0
                // wraps to battleHeroCount-1. For example, 0 with 3 heroes gives 2.
                unitIndex = (byte) ((unitIndex + partySize - 1) % partySize);
                selectHero(heroes[partyOrder[unitIndex]]);
                Renderer.initScrollList(0, 248, 146, 248, 48,
                        availableIndexes != null ? availableIndexes.length : 0);

                if (availableIndexes != null) {
                    Renderer.setText(sprites[3][heroes[partyOrder[unitIndex]].waypoints[availableIndexes[selectedItem]][0]],
                        248, 58, 0);
                }
                break;

            case -2: // scroll skill list
                if (availableIndexes != null) {
                    // drawTabs returns the new list position. The preview image is then refreshed
                    // for the skill at that position.
                    selectedItem = drawTabs(-2, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                    Renderer.setText(sprites[3][heroes[partyOrder[unitIndex]].waypoints[availableIndexes[selectedItem]][0]],
                        248, 58, 0);
                }
                break;
            case -1: // scroll skill list
                if (availableIndexes != null) {
                    selectedItem = drawTabs(-1, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                    Renderer.setText(sprites[3][heroes[partyOrder[unitIndex]].waypoints[availableIndexes[selectedItem]][0]],
                        248, 58, 0);
                }
                break;
            default:
                break;
        }
    }

    private void handleWaitConfirm(int k) {
        switch (k) {
            case -5:
            case -6:
            case -7:
                changeState(selectedIndex, (byte) 0x40);
                break;
            default:
                break;
        }
    }

    private void handleAttackTargets(int k) {
        switch (k) {
            case -5:
            case -6: { // select target
                Vector oldFrames = new Vector();
                // Item type 1 hits the whole party. Any other type hits only the party member
                // chosen with elementType. Every target is cast to Hero, so heroes here must be
                // Hero instances.
                if (GameData.skillGroups[heroes[partyOrder[unitIndex]].waypoints[availableIndexes[selectedItem]][0]].targetMode == 1) {
                    // all party members
                    for (int i1 = 0; i1 < partySize; i1++) {
                        oldFrames.addElement(heroes[partyOrder[i1]]);
                    }
                } else {
                    // the chosen party member only
                    oldFrames.addElement(heroes[partyOrder[elementType]]);
                }
                // Each snapshot row is [posX, hp] per target, taken before and after applySkill.
                // computeGridDiff compares them, together with each target's targetX/targetY, to
                // pick the next page.
                int[][] before = new int[oldFrames.size()][2];
                int[][] after = new int[oldFrames.size()][2];
                int[][] targets = new int[oldFrames.size()][2];

                for (int id = 0; id < before.length; id++) {
                    Camera hero = (Camera) oldFrames.elementAt(id);
                    before[id][0] = hero.hp;
                    before[id][1] = hero.mp;
                }

                applySkill(heroes[partyOrder[unitIndex]], oldFrames, heroes[partyOrder[unitIndex]].waypoints[availableIndexes[selectedItem]][0]);

                for (int index = 0; index < after.length; index++) {
                    Camera hero = (Camera) oldFrames.elementAt(index);
                    after[index][0] = hero.hp;
                    after[index][1] = hero.mp;
                    targets[index][0] = hero.maxHp;
                    targets[index][1] = hero.maxMp;
                }
                // A detected change leads to page 0x43. Otherwise the flow goes back to page 0x40.
                if (computeGridDiff(before, after, targets)) {
                    changeState(selectedIndex, (byte) 0x43);
                } else {
                    changeState(selectedIndex, (byte) 0x40);
                }
                break;
            }
            case -2: // cycle target
                // elementType cycles through the party in 0..battleHeroCount-1, wrapping in both
                // directions.
                elementType = (byte) ((elementType + 1) % partySize);
                break;
            case -1:
                elementType = (byte) ((elementType + partySize - 1) % partySize);
                break;
            case -7:
                changeState(selectedIndex, (byte) 0x40);
                break;
            default:
                break;
        }
    }

    private void handleMoveConfirm(int k) {
        switch (k) {
            case -5:
            case -6:
            case -7:
                changeState(selectedIndex, (byte) 0x21);
                break;
            default:
                break;
        }
    }

    private void handleAttackConfirm(int k) {
        switch (k) {
            case -5:
            case -6:
            case -7:
                changeState(selectedIndex, (byte) 0x21);
                break;
            default:
                break;
        }
    }


    private void handleEndTurnPrompt(int k) {
        switch (k) {
            case -5:
            case -6:
            case -7:
                changeState(selectedIndex, (byte) 0x00);
                break;
            default:
                break;
        }
    }

    private void handleItemSelect(int k) {
        switch (k) {
            case -5:
            case -6:
            case -7:
                changeState(selectedIndex, (byte) 0x21);
                break;
            case -2: // scroll items
                // An empty item list leaves listOffset unchanged, because itemIds[listOffset]
                // would have no entry.
                if (itemIds.length > 0) {
                    selectedItem = drawTabs(-2, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                    Renderer.setText(sprites[20][itemIds[selectedItem]], 235, 78, 0);
                }
                break;
            case -1: // scroll items
                if (itemIds.length > 0) {
                    selectedItem = drawTabs(-1, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                    Renderer.setText(sprites[20][itemIds[selectedItem]], 235, 78, 0);
                }
                break;
            default:
                break;
        }
    }



    private void handlePageCycle(int k) {
        switch (k) {
        case -5:
        case -6:
            confirmSelection();
            break;
        case -2:
            // attackRange stays in 0..5. Adding 5 then taking modulo 6 steps back one without
            // going negative, so 0 becomes 5.
            attackRange++;
            attackRange %= 6;
            break;
        case -1:
            attackRange += 5;
            attackRange %= 6;
            break;
        case -7:
            changeState(selectedIndex, (byte) 0x21);
            break;
        default:
            break;
        }
    }

    private void handleRecruitList(int k) {
        switch (k) {
            case -7:
                // All tracks in GameData.trackIds are released before leaving to page 0x48.
                for (int i = 0; i < GameData.trackIds.length; i++) {
                    SoundPlayer.player.release(GameData.trackIds[i]);
                }
                changeState(selectedIndex, (byte) 0x48);
                break;
            case -6:
            case -5:
                // A slot flag above -1 marks an occupied slot, and its prompt comes from
                // labelIndices[36]. An empty slot shows labelIndices[6] on page 0x4B instead.
                if (MainScreen.slotFlags[focusedRow] > -1) {
                    level = GameData.texts[36];
                    changeState(selectedIndex, (byte) 0x4A);
                } else {
                    level = GameData.texts[6];
                    changeState(selectedIndex, (byte) 0x4B);
                }
                break;
            case -2: // next slot
                // focusedRow wraps within the three slots 0..2.
                focusedRow++;
                if (focusedRow > 2) focusedRow = 0;
                break;
            case -1: // previous slot
                focusedRow--;
                if (focusedRow < 0) focusedRow = 2;
                break;
            default:
                break;
        }
    }

    private void handleRecruitBack(int k) {
        switch (k) {
            case -7:
                changeState(selectedIndex, (byte) 0x49);
                break;
            case -5:
            case -6:
                level = GameData.texts[6];
                changeState(selectedIndex, (byte) 0x4B);
                break;
            default:
                break;
        }
    }

    private void handleRecruitChoice(int k) {
        switch (k) {
            case -7:
                for (int i = 0; i < GameData.trackIds.length; i++) {
                    SoundPlayer.player.release(GameData.trackIds[i]);
                }
                changeState(selectedIndex, (byte) 0x48);
                break;
            case -5:
            case -6:
                // Only an occupied slot can be chosen here. An empty slot ignores confirm.
                if (MainScreen.slotFlags[focusedRow] > -1) {
                    level = GameData.texts[35];
                    changeState(selectedIndex, (byte) 0x4E);
                }
                break;
            case -2: // next slot
                focusedRow++;
                if (focusedRow > 2) focusedRow = 0;
                break;
            case -1: // previous slot
                focusedRow--;
                if (focusedRow < 0) focusedRow = 2;
                break;
            default:
                break;
        }
    }

    private void handleTeamSave(int k) {
        switch (k) {
            case -7:
                changeState(selectedIndex, (byte) 0x4D);
                break;
            case -5:
            case -6:
                // The record for the focused slot is loaded before the tracks are released and the
                // missions screen is shown.
                loadRecord((int) focusedRow);
                for (int i = 0; i < GameData.trackIds.length; i++) {
                    SoundPlayer.player.release(GameData.trackIds[i]);
                }
                GameScreen.game.layout.enter(this, GameScreen.game.missions,
                        (byte) 0, true);
                break;
            default:
                break;
        }
    }


    private void handleSaveConfirm(int k) {
        switch (k) {
            case -7:
            case -5:
            case -6:
                changeState(selectedIndex, (byte) 0x48);
                break;
            default:
                break;
        }
    }

    private void handleAutoToggle(int k) {
        switch (k) {
            case -7:
                changeState(selectedIndex, (byte) 0x48);
                break;
            case -5:
            case -6:
                // A costLevel of 0 turns sound on, and any other value turns it off. Music
                // restarts only when sound was off, so confirming again does not restart the
                // track.
                if (costLevel == 0) {
                    if (!soundEnabled) {
                        soundEnabled = true;
                        // start the music for the current stage
                        musicIndex = getSkillCost(gameState.mapIndex);
                        playTrack(musicIndex, -1);
                    }
                } else {
                    soundEnabled = false;
                    stopAllPlayers();
                }
                break;
            case -2:
            case -1: // toggle
                // costLevel toggles between 0 and 1. Both scroll keys do the same thing.
                costLevel = (byte) (++costLevel % 2);
                break;
            default:
                break;
        }
    }

    private void handleSlotLoad(int k) {
        switch (k) {
            case -7:
                changeState(selectedIndex, (byte) 0x48);
                break;
            case -5:
            case -6: {
                // The cursor state is reset to its default before the missions screen clears its
                // selection and game data and the controller screen is shown.
                gameState.map = null;
                GameScreen.game.missions.clearSelection();
                GameScreen.game.missions.resetGame();
                GameScreen.game.layout.enter(this, GameScreen.game.controller, (byte) 1, true);
                break;
            }
            default:
                break;
        }
    }

    private void handleStartGame(int k) {
        switch (k) {
            case -7:
                // activeZoneVal is cleared before going back to page 0x20.
                facingDirection = 0;
                changeState(selectedIndex, (byte) 0x20);
                break;
            // Only -6 starts the game. -5 does nothing on this page.
            case -6:
                pendingMode = 32;
                changeMode((byte) 2);
                break;
            default:
                break;
        }
    }

    private void handleNameEntry(int k) {
        switch (k) {
            case -7:
            case -5:
            case -6:
                facingDirection = 0;
                changeState(selectedIndex, (byte) 0x20);
                break;
            default:
                break;
        }
    }
    /**
     * Resets the current hero to state -1 and drops the actors and the board. This ends the battle
     * selection.
     */
    public void clearSelection() {
        heroes[activeHero].state = -1;
        frameCounter = 0;
        confirmed = false;
        setActive(false);
        actors = null;
        currentBoard = null;
        Camera.fading = false;
    }
    /**
     * Clears per-game state: hero count, gold, scroll and shake, and the enemy and equipment
     * lists.
     */
    public void resetGame() {
        phase = -1;
        partySize = 0;
        gold = 0;
        Camera.cameraX = 0;
        Camera.cameraY = 0;
        Camera.shakeTicks = 0;
        Camera.locked = false;
        enemies.removeAllElements();
        filteredItems.removeAllElements();
        if (SlotPool.slots != null) {
            // Every slot entry is cleared before the array itself is dropped. The count and id
            // counter are then reset, so new slots start again from id 0.
            for (int i1 = 0; i1 < SlotPool.slots.length; i1++) {
                SlotPool.slots[i1] = null;
            }
            SlotPool.slots = null;
        }
        SlotPool.count = 0;
        SlotPool.nextId = 0;
        shaking = false;
        dialogTimer = 0;
    }

    /**
     * Taps only act on page 0, where they drive the d-pad.
     */
    public void onTap(int x, int y) {
        switch (selectedIndex) {
            case 0:
                updateHover(x, y);
                break;
            default:
                break;
        }
    }

    private void updateHover(int x, int y) {
        // d-pad region: x in [0..197], y in [176..359], centred on (97, 287)
        int dx = 0, dy = 0, dZone = 0;
        // Tap inside the d-pad is turned into one direction key. The axis with the larger distance
        // from the centre wins, and a tie counts as horizontal. For example, a tap at (150, 300)
        // gives dx = 53 and dy = 13, so it is horizontal and sends -4. A tap exactly on the centre
        // sends no key.
        boolean _ok = inRect(x, y, 0, 176, 198, 184);
        int hx, hy;
        if (_ok) {
            dragging = true;
            hx = 97;
            hy = 287;
            dx = (int) Math.abs(hx - x);
            dy = (int) Math.abs(hy - y);
            dZone = (dx >= dy) ? 1 : 0; // 0=vertical, 1=horizontal
            if (dZone != 0) {
                if (x > hx) {
                    keyTyped(-4);
                } else if (x < hx) {
                    keyTyped(-3);
                }
            } else {
                if (y > hy) {
                    keyTyped(-2);
                } else if (y < hy) {
                    keyTyped(-1);
                }
            }
            // elapsedTicks holds the last x inside the d-pad, not a tick count. Together with
            // lastMouseY it keeps the last pointer position.
            elapsedTicks = x;
            lastMouseY = y;
        } else {
            // Leaving the d-pad area stops the drag and resets the hero direction, so movement
            // does not continue after release.
            dragging = false;
            heroes[activeHero].setState((byte) 0, true);
        }
    }

    /**
     * Sends a drag to the handler for the current page. Pages with no case ignore it.
     */
    public void onDrag(int x, int y) {
        switch (selectedIndex) {
            case 0:  handleMainMenuClick(x, y); break;
            case 2:  handleTeamSelectClick(x, y); break;
            case 3:  handleEndTurnClick(x, y); break;
            case 4:  handleBackClick(x, y); break;
            case 5:  handleOptionsClick(x, y); break;
            case 6:  handleCancelClick(x, y); break;
            case 9:  handleAttackClick(x, y); break;
            case 10: handleUnitMenuClick(x, y); break;
            case 11: handleShopClick(x, y); break;
            case 12: handleHelpClick(x, y); break;
            case 13: handleSaveClick(x, y); break;
            case 14: handleToggleButtons(x, y); break;
            case 15: handleMapGrid(x, y); break;
            case 16: handleInventoryGrid(x, y); break;
            case 17: handleBackButton(x, y); break;
            case 18: handleSkillPanel(x, y); break;
            case 19: handleCancelButton(x, y); break;
            case 20: handleCloseButton(x, y); break;
            case 21: handleEquipGrid(x, y); break;
            case 22: handleConfirmButton(x, y); break;
            case 23: handleTradePanel(x, y); break;
            case 24: handleOptionsButton(x, y); break;
            case 25: handleHelpButton(x, y); break;
            case 26: handleQuestList(x, y); break;
            case 27: handleRetryButton(x, y); break;
            case 28: handleDirectionPad(x, y); break;
            case 29: handleResumeButton(x, y); break;
            case 30: handleQuitButton(x, y); break;
            case 31: handleStatsPanel(x, y); break;
            case 32: handleClassList(x, y); break;
            case 33: handleShopPanel(x, y); break;
            case 34: handleSpellList(x, y); break;
            case 35: handlePauseButton(x, y); break;
            case 36: handleStatusButton(x, y); break;
            case 37: handleTabBar(x, y); break;
            case 38: handleArrowPad(x, y); break;
            case 39: handleLoadButton(x, y); break;
            case 40: handleBuyButton(x, y); break;
            case 41: handleSellPanel(x, y); break;
            case 42: handleItemGrid(x, y); break;
            case 43: handleTargetList(x, y); break;
            case 44: handleRuneButton(x, y); break;
            case 45: handleMenuGrid(x, y); break;
            case 46: handleAudioButton(x, y); break;
            case 47: handleVideoButton(x, y); break;
            case 48: handleLanguageButton(x, y); break;
            case 49: handleRecipeGrid(x, y); break;
            case 50: handleUnitButton(x, y); break;
            case 51: handleMissionPanel(x, y); break;
            case 52: handleBagGrid(x, y); break;
            case 53: handleCraftGrid(x, y); break;
            case 54: handleFactionButton(x, y); break;
            case 55: handleMapButton(x, y); break;
            case 56: handleJournalButton(x, y); break;
            case 57: handleMusicButton(x, y); break;
            case 58: handleResultButton(x, y); break;
            case 60: handleRewardButton(x, y); break;
            case 61: handleSettingsButton(x, y); break;
            case 62: handleRecruitButton(x, y); break;
            case 63: handleSummaryButton(x, y); break;
            case 64: handleEquipSlotGrid(x, y); break;
            case 65: handleChatButton(x, y); break;
            case 66: handleFriendPanel(x, y); break;
            case 68: handleAchievementButton(x, y); break;
            case 69: handleSaveButton(x, y); break;
            case 70: handleContinueButton(x, y); break;
            case 71: handleHeroButton(x, y); break;
            case 72: handleScoreButton(x, y); break;
            case 73: handleBossPanel(x, y); break;
            case 74: handleRankButton(x, y); break;
            case 77: handleGearGrid(x, y); break;
            case 78: handleTeamButton(x, y); break;
            case 79: handleGuildButton(x, y); break;
            case 80: handleMailPanel(x, y); break;
            case 81: handleRecruitGrid(x, y); break;
            case 82: handleDuelButton(x, y); break;
            case 83: handleEdgeButtons(x, y); break;
            default: break;
        }
    }

    private void handleMainMenuClick(int x, int y) {
        // While the hero is in state 1 on a board, only the confirm button responds. All other
        // buttons and the d-pad are ignored.
        if (heroes[activeHero].state == 1 && currentBoard != null) {
            if (inRect(x, y, 533, 152, 86, 59)) keyTyped(-6);

            return;
        }

        // Menu buttons are checked only when no drag is in progress. This keeps a drag across the
        // screen from triggering a button it passes over.
        if (!GameScreen.game.missions.dragging) {
            if (inRect(x, y, 1, 123, 104, 34)) {
                keyTyped(-7);
                return;
            }
            if (inRect(x, y, 555, 262, 65, 37)) {
                updateParty();
                changeState(selectedIndex, (byte) 0x20);
                heroes[activeHero].setState((byte) 0, true);
                return;
            }
            if (inRect(x, y, 1, 65, 165, 34)) {
                keyTyped(48);
                return;
            }
            if (inRect(x, y, 1, 7, 100, 34)) {
                keyTyped(49);
                return;
            }
            if (inRect(x, y, 530, 16, 110, 34)) {
                keyTyped(55);
                return;
            }
            if (inRect(x, y, 476, 74, 164, 43)) {
                keyTyped(57);
                return;
            }

            if (inRect(x, y, 536, 325, 100, 28)) {
                pageIndex = selectedIndex;
                selectItemAt(GameData.defaultSelection);
                changeState(selectedIndex, (byte) 0x0a);
                heroes[activeHero].setState((byte) 0, true);
                return;
            }
        }

        // Same d-pad mapping as updateHover. It is reached only when none of the buttons above
        // took the tap, or when the missions screen is dragging.
        int dx = 0, dy = 0, dZone = 0;
        boolean _ok = inRect(x, y, 0, 176, 198, 184);
        int hx, hy;
        if (_ok) {
            dragging = true;
            hx = 97;
            hy = 287;
            dx = (int) Math.abs(hx - x);
            dy = (int) Math.abs(hy - y);
            dZone = (dx >= dy) ? 1 : 0; // 0=vertical, 1=horizontal
            if (dZone != 0) {
                if (x > hx) {
                    keyTyped(-4);
                } else if (x < hx) {
                    keyTyped(-3);
                }
            } else {
                if (y > hy) {
                    keyTyped(-2);
                } else if (y < hy) {
                    keyTyped(-1);
                }
            }
            elapsedTicks = x;
            lastMouseY = y;
        } else {
            dragging = false;
            heroes[activeHero].setState((byte) 0, true);
        }
    }

    private void handleTeamSelectClick(int x, int y) {
        // The list is centred vertically on the 360-pixel-high screen, with 32 pixels per entry.
        // For example, 4 entries give (360 - 128) / 2 = 116.
        int gTop2 = (360 - frameSets[activeLayer].entries.length * 2 * 16) / 2;
        int selected = pickIndex(x, y, 252, gTop2, 136, 32 * Renderer.visibleRows, Renderer.visibleRows, true);
        windowX = selectedItem;
        drawList(Renderer.visibleRows, selected, Renderer.listItemCount, selectedItem, true, 48);
        // Cell images are reloaded only when the list scrolled.
        if (windowX != selectedItem) {
            for (int ii3 = 0; ii3 < frameSets[activeLayer].entries.length; ii3++) {
                short entryId = frameSets[activeLayer].entries[ii3][0];
                // Other non-negative ids use set 12. The active layer uses image 0 of set 11. A
                // negative id -n uses image n-1 of set 11.
                if (entryId >= 0 && entryId != activeLayer) {
                    Renderer.setCellImage(sprites[12][entryId], 124, 32, ii3);
                } else {
                    Renderer.setCellImage(sprites[11][entryId == activeLayer ? 0 : Math.abs(entryId) - 1], 124, 32, ii3);
                }
            }
        }
    }

    private void handleEndTurnClick(int x, int y) {
        if (!hasTarget && exitPending) {
            // Box: x=5, y=5, w=50, h=16
            if (inRect(x, y, 5, 5, 50, 16)) {
                // pendingKeyCode is set to -6 only for the duration of the handler call and then
                // cleared back to 0.
                GameScreen.game.pendingKeyCode = -6;
                onUpdateIdle(-6);
                GameScreen.game.pendingKeyCode = 0;
            }
        }
    }

    private void handleBackClick(int x, int y) {
        // Box: x=5, y=5, w=50, h=16
        if (actors != null && !hasTarget && exitPending && inRect(x, y, 5, 5, 50, 16)) {
            GameScreen.game.pendingKeyCode = -6;
            handleBackKey(-6);
            GameScreen.game.pendingKeyCode = 0;
            return;
        }
        handleBackKey(-6);
    }

    private void handleOptionsClick(int x, int y) {
        // Box: x=5, y=5, w=50, h=16
        if (!hasTarget && exitPending && inRect(x, y, 5, 5, 50, 16)) {
            GameScreen.game.pendingKeyCode = -6;
            handleOptionsKey(-6);
            GameScreen.game.pendingKeyCode = 0;
            return;
        }
        handleOptionsKey(-6);
    }

    private void handleCancelClick(int x, int y) {
        // Box: x=5, y=5, w=50, h=16
        if (!hasTarget && exitPending && inRect(x, y, 5, 5, 50, 16)) {
            GameScreen.game.pendingKeyCode = -6;
            onScrollCycle(-6);
            GameScreen.game.pendingKeyCode = 0;
            return;
        }
        onScrollCycle(-6);
    }

    private void handleAttackClick(int x, int y) {
        onExitRequest(-6);
    }

    private void handleUnitMenuClick(int x, int y) {
        // item grid — region 179,62 to 413,330
        int[] itemRect = pickGrid(x, y, 179, 62, 234, 268, Renderer.visibleRows, Renderer.columns);
        if (itemRect != null) {
            windowX = selectedItem;
            windowY = selectedGroup;
            drawGrid(Renderer.visibleRows, itemRect, Renderer.listItemCount, selectedItem, selectedGroup);
            // The preview is rebuilt only when the row or the column changed.
            if (windowX != selectedItem || windowY != selectedGroup) {
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
            }
        }

        // Arrow boxes scroll the grid up (-1) or down (-2), and the lower-right box goes back
        // (-7).
        if (drawFrame(x, y, 423, 51, 34, 30)) onListScroll(-1);
        if (drawFrame(x, y, 423, 299, 34, 30)) onListScroll(-2);

        if (drawFrame(x, y, 530, 271, 110, 40)) onListScroll(-7);
    }

    private void handleShopClick(int x, int y) {
        // The left and right arrows switch units. The large lower-left box confirms, and the
        // lower-right box goes back.
        if (inRect(x, y, 241, 168, 29, 32)) handleShopKey(-3);
        if (inRect(x, y, 336, 168, 29, 32)) handleShopKey(-4);
        if (inRect(x, y, 20, 286, 85, 85)) handleShopKey(-6);
        if (inRect(x, y, 530, 271, 110, 40)) handleShopKey(-7);
    }
    private void handleHelpClick(int x, int y) {
        onConfirmSimple(-6); // any tap dismisses
    }

    private void handleSaveClick(int x, int y) {
        onCancelSimple(-6);
    }


	/**
	 * Touch handling for the menu screens: each handler maps a tap to the key codes
	 * that the matching key handler already understands.
	 */
    public boolean hasSpell;
    public boolean needsRedraw;
    public int heroIndex = -1;
    public int hoverIndex;
    public int previousHoverIndex;
    public int activeCursor;
    public int cursorRow;
    /** Order in which the six equipment cells are walked. */
    /** Cell positions relative to the equipment panel. */
    public static int[][] cellOffsets = {{113, 2}, {8, 2}, {2, 45}, {8, 88}, {119, 45}, {113, 88}};
    public byte buttonCursor;

    /**
     * Each tap is replayed as a key code through the shop command handler (-6 confirms, -7 backs
     * out). The two side toggles choose lastCommand 0 or 1. Tapping the side already chosen
     * confirms, but only when buttonArmed is false.
     */
    private void handleToggleButtons(int pointX, int pointY) {
        if (hitTest(pointX, pointY, 221, 64, 34, 34)) {
            // An armed state is always disarmed first, so the first tap on a side button never
            // confirms while armed.
            if (buttonArmed) {
                buttonArmed = false;
                if (lastCommand != 0) lastCommand = 0;
            } else if (lastCommand != 0) {
                lastCommand = 0;
            } else {
                onShopCommand(-6);
            }
        }

        if (hitTest(pointX, pointY, 389, 64, 34, 34)) {
            if (buttonArmed) {
                buttonArmed = false;
                if (lastCommand != 1) lastCommand = 1;
            } else if (lastCommand != 1) {
                lastCommand = 1;
            } else {
                onShopCommand(-6);
            }
        }

        // The middle button only reacts when both equipSlots entries are non-null. Its first tap
        // arms buttonArmed and a second tap confirms.
        if (equipSlots[0] != null && equipSlots[1] != null
                && hitTest(pointX, pointY, 270, 66, 90, 30)) {
            if (!buttonArmed) {
                buttonArmed = true;
            } else {
                onShopCommand(-6);
            }
        }

        if (hitTest(pointX, pointY, 530, 271, 110, 40)) onShopCommand(-7);
    }

    /**
     * Hit areas and selection handling match handleInventoryGrid and handleLoadButton; only the
     * command handler differs.
     */
    private void handleMapGrid(int pointX, int pointY) {
        int[] hits = pickGrid(pointX, pointY, 197, 226, 246, 98, Renderer.visibleRows, Renderer.columns);
        // The old cursor is saved so a changed selection can be detected after drawGrid moves
        // selectedItem and selectedGroup.
        windowX = selectedItem;
        windowY = selectedGroup;
        drawGrid(Renderer.visibleRows, hits, Renderer.listItemCount, selectedItem, selectedGroup);

        if (windowX != selectedItem || windowY != selectedGroup) {
            // The flat index is column * rows + row; for example, with 3 rows, column 2 row 1
            // gives 7. A cell past the end of filteredItems clears currentPlayer rather than
            // indexing out of range.
            if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
            } else {
                currentPlayer = null;
            }
        }

        // The same two arrow areas send -1 and -2, and the corner area sends -7.
        if (hitTest(pointX, pointY, 129, 41, 34, 30)) onSlotLeftCommand(-1);
        if (hitTest(pointX, pointY, 129, 289, 34, 30)) onSlotLeftCommand(-2);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) onSlotLeftCommand(-7);
    }

    private void handleInventoryGrid(int pointX, int pointY) {
        int[] hits = pickGrid(pointX, pointY, 197, 226, 246, 98, Renderer.visibleRows, Renderer.columns);
        windowX = selectedItem;
        windowY = selectedGroup;
        drawGrid(Renderer.visibleRows, hits, Renderer.listItemCount, selectedItem, selectedGroup);

        if (windowX != selectedItem || windowY != selectedGroup) {
            if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
            } else {
                currentPlayer = null;
            }
        }

        if (hitTest(pointX, pointY, 129, 41, 34, 30)) onSlotRightCommand(-1);
        if (hitTest(pointX, pointY, 129, 289, 34, 30)) onSlotRightCommand(-2);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) onSlotRightCommand(-7);
    }

    private void handleBackButton(int pointX, int pointY) {
        onSimpleAccept(-6);
    }

    private void handleSkillPanel(int pointX, int pointY) {
        if (hitTest(pointX, pointY, 20, 286, 85, 85)) onTradeCommand(-6);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) onTradeCommand(-7);
    }

    private void handleCancelButton(int pointX, int pointY) {
        onSimpleWarn(-6);
    }

    private void handleCloseButton(int pointX, int pointY) {
        onPurchaseConfirm(-6);
    }

    private void handleEquipGrid(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 227, 158, 186, 46 * Renderer.visibleRows, Renderer.visibleRows, true);
        drawList(Renderer.visibleRows, pickIdx, Renderer.listItemCount, selectedItem, true, -6);

        if (hitTest(pointX, pointY, 414, 171, 34, 30)) onSellCommand(-1);
        if (hitTest(pointX, pointY, 414, 271, 34, 30)) onSellCommand(-2);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) onSellCommand(-7);
    }

    private void handleConfirmButton(int pointX, int pointY) {
        onCloseCommand(-6);
    }

    private void handleTradePanel(int pointX, int pointY) {
        if (hitTest(pointX, pointY, 20, 286, 86, 59)) onSlotPick(-6);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) onSlotPick(-7);
    }

    private void handleOptionsButton(int pointX, int pointY) {
        handleCommandKey(-6);
    }

    private void handleHelpButton(int pointX, int pointY) {
        handleMapKey(-6);
    }

    /**
     * Only selectedItem is compared, because this list is one-dimensional.
     */
    private void handleQuestList(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 195, 80, 210, 44 * Renderer.visibleRows, Renderer.visibleRows, true);
        windowX = selectedItem;
        drawList(Renderer.visibleRows, pickIdx, Renderer.listItemCount, selectedItem, true, -6);

        // The index is used without a size check, so drawList must keep selectedItem inside
        // filteredItems.
        if (windowX != selectedItem) {
            currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem);
        }

        if (hitTest(pointX, pointY, 419, 96, 32, 29)) onInventoryCommand(-1);
        if (hitTest(pointX, pointY, 419, 277, 32, 29)) onInventoryCommand(-2);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) onInventoryCommand(-7);
    }

    private void handleRetryButton(int pointX, int pointY) {
        handleCancelKey(-6);
    }

    /**
     * Tapping an arrow also sets GameScreen2.touchConsumed so the tap is not handled twice. The -7
     * area does not set it.
     */
    private void handleDirectionPad(int pointX, int pointY) {
        if (hitTest(pointX, pointY, 18, 163, 34, 30)) { onArrowCommand(-3); GameScreen2.touchConsumed = true; }
        if (hitTest(pointX, pointY, 588, 163, 34, 30)) { onArrowCommand(-4); GameScreen2.touchConsumed = true; }
        if (hitTest(pointX, pointY, 305, 11, 30, 34)) { onArrowCommand(-1); GameScreen2.touchConsumed = true; }
        if (hitTest(pointX, pointY, 305, 319, 30, 34)) { onArrowCommand(-2); GameScreen2.touchConsumed = true; }
        if (hitTest(pointX, pointY, 575, 327, 63, 31)) onArrowCommand(-7);
    }

    private void handleResumeButton(int pointX, int pointY) {
        handleExitKey(-6);
    }

    private void handleQuitButton(int pointX, int pointY) {
        advanceTextStep(-6);
    }

    private void handleStatsPanel(int pointX, int pointY) {
        handleGateKey(-6);
    }

    /**
     * The list is centred vertically in a 216-pixel band. With 4 entries it is 140 tall and starts
     * at 71 + (216 - 140) / 2 = 109.
     */
    private void handleClassList(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 205, 71 + (216 - 35 * sortedOffsets.length) / 2,
            230, 35 * sortedOffsets.length, sortedOffsets.length, true);
        // The first tap on a row selects it, and a tap on the row already selected confirms it.
        // Most list handlers below follow this pattern.
        if (pickIdx >= 0) {
            if (facingDirection != pickIdx) {
                facingDirection = (byte) pickIdx;
            } else {
                onItemPick(-6);
            }
        }

        if (hitTest(pointX, pointY, 530, 271, 110, 40)) onItemPick(-7);
    }

    private void handleShopPanel(int pointX, int pointY) {
        int[][] hits = {
            { 289, 263 }, { 387, 206 }, { 387, 92 },
            { 289, 35 }, { 190, 91 }, { 190, 205 }
        };

        // Hexagon slots only respond while cursorPos[0] is 0. Any tap on a slot both selects it
        // and confirms it.
        if (cursorPos[0] == 0) {
            for (int i = 0; i < 6; i++) {
                if (hitTest(pointX, pointY, hits[i][0], hits[i][1], 63, 63)) {
                    if (facingDirection != i) {
                        facingDirection = (byte) i;
                        onTargetPick(-6);
                    } else {
                        onTargetPick(-6);
                    }
                }
            }

            if (hitTest(pointX, pointY, 530, 286, 63, 31)) onTargetPick(-7);
        }
    }

    /**
     * The unit strip lays out partySize cells of 93 pixels each, side by side.
     */
    private void handleSpellList(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 182, 44, 93 * partySize, 41, partySize, false);
        if (pickIdx >= 0) {
            // With no pending load, a second tap on the same unit confirms. With a load pending,
            // tapping another unit switches to it and cancels the load, and tapping the same unit
            // does nothing.
            if (!hasPendingLoad) {
                if (unitIndex != pickIdx) unitIndex = (byte) pickIdx;
                else onRuneCommand(-6);
            } else if (unitIndex != pickIdx) {
                hasPendingLoad = false;
                unitIndex = (byte) pickIdx;
                if (mapState.active) mapState.setStep(Tables.steps[1][2]);
            }
        }

        // Cell i of the touch order maps to equipment cell cellOrder[i]. The cell is laid out at
        // the panel origin (195, 89) plus its offset, and the hit box is widened to start 4 pixels
        // earlier on each axis.
        for (int i = 0; i < 6; i++) {
            if (hitTest(pointX, pointY, 195 + cellOffsets[cellOrder[i]][0] - 4,
                    89 + cellOffsets[cellOrder[i]][1] - 4, 30, 30)) {
                // The first cell tap starts a pending load. A different cell then only moves the
                // cursor, and tapping the same cell again confirms.
                if (!hasPendingLoad) {
                    hasPendingLoad = true;
                    menuIndex = (byte) i;
                    // A value of -1 in skills marks an empty cell, which has no sprite to show.
                    if (heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]] != -1) {
                        Renderer.formatText(0, sprites[6][heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]]],
                            (int[][][]) null, 0, 84);
                    }
                    if (mapState.active) mapState.setStep(Tables.steps[1][3]);
                } else if (menuIndex != i) {
                    menuIndex = (byte) i;
                    if (heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]] != -1) {
                        Renderer.formatText(0, sprites[6][heroes[partyOrder[unitIndex]].itemIds[cellOrder[menuIndex]]],
                            (int[][][]) null, 0, 84);
                    }
                } else {
                    onRuneCommand(-6);
                }
                // The loop stops after one hit, so overlapping cells never trigger twice.
                break;
            }
        }

        if (hitTest(pointX, pointY, 530, 271, 110, 40)) onRuneCommand(-7);
    }

    private void handlePauseButton(int pointX, int pointY) {
        handleItemKey(-6);
    }

    private void handleStatusButton(int pointX, int pointY) {
        handleSkillKey(-6);
    }

    /**
     * Both rows of the two-row list confirm at once; the row is stored first so the handler sees
     * the new attackRange.
     */
    private void handleTabBar(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 280, 121, 80, 116, 2, true);
        if (pickIdx >= 0) {
            if (attackRange != pickIdx) {
                attackRange = (byte) pickIdx;
                onAudioCommand(-6);
            } else {
                onAudioCommand(-6);
            }
        }

        if (hitTest(pointX, pointY, 530, 271, 110, 40)) onAudioCommand(-7);
    }

    private void handleArrowPad(int pointX, int pointY) {
        if (hitTest(pointX, pointY, 20, 286, 85, 85)) onVideoCommand(-6);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) onVideoCommand(-7);
    }

    private void handleLoadButton(int pointX, int pointY) {
        int[] hits = pickGrid(pointX, pointY, 223, 236, 234, 90, Renderer.visibleRows, Renderer.columns);
        windowX = selectedItem;
        windowY = selectedGroup;
        drawGrid(Renderer.visibleRows, hits, Renderer.listItemCount, selectedItem, selectedGroup);

        if (windowX != selectedItem || windowY != selectedGroup) {
            if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
            } else {
                currentPlayer = null;
            }
        }

        if (hitTest(pointX, pointY, 129, 41, 34, 30)) onRecipePick(-1);
        if (hitTest(pointX, pointY, 129, 289, 34, 30)) onRecipePick(-2);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) onRecipePick(-7);
    }

    private void handleBuyButton(int pointX, int pointY) {
        handleUnitKey(-6);
    }

    private void handleSellPanel(int pointX, int pointY) {
        if (hitTest(pointX, pointY, 20, 286, 86, 59)) onMissionCommand(-6);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) onMissionCommand(-7);
    }

    /**
     * The tab column lays out five 56-pixel rows in 280 pixels. Switching tabs resets selection
     * and scroll and cancels any pending load before the new tab is built.
     */
    private void handleItemGrid(int pointX, int pointY) {

        int pickIdx = pickIndex(pointX, pointY, 181, 49, 42, 280, 5, true);
        if (pickIdx >= 0) {
            if (tabIndex != pickIdx) {
                if (hasPendingLoad) {
                    hasPendingLoad = false;
                    if (mapState.active) mapState.setStep(Tables.steps[4][2]);
                }

                selectedItem = 0;
                selectedGroup = 0;
                scrollStep = 0;
                tabIndex = (byte) pickIdx;
                switch (tabIndex) {
                case 0: listEquipment(-1, null); break;
                case 1: listConsumables(0); break;
                case 2: listSpecials(); break;
                case 3: listMaterials(); break;
                case 4: listKeyItems(); break;
                }
                // The window is rebuilt from filteredItems.size(), so it must follow the tab
                // loader that refills filteredItems.
                Renderer.setupList(1, 230, 273, GameData.panelSize[0], GameData.panelSize[1], filteredItems.size());
            } else if (!hasPendingLoad) {
                handleSelectionKey(-6);
            }
        }

        // With no pending load, a tap on cell (0, 0) confirms. Any other cell first enters the
        // pending state, and the tap then moves the cursor.
        int[] hits = pickGrid(pointX, pointY, 221, 53, 230, 273, Renderer.visibleRows, Renderer.columns);
        if (hits != null) {
            if (!hasPendingLoad && hits[0] == 0 && hits[1] == 0) {
                handleSelectionKey(-6);
            } else {
                if (!hasPendingLoad) {
                    hasPendingLoad = true;
                    if (mapState.active) mapState.setStep(Tables.steps[4][3]);
                }

                windowX = selectedItem;
                windowY = selectedGroup;
                drawGrid(Renderer.visibleRows, hits, Renderer.listItemCount, selectedItem, selectedGroup);

                if (windowX != selectedItem || windowY != selectedGroup) {
                    if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size()) {
                        currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                        Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                    } else {
                        currentPlayer = null;
                    }
                }
            }
        }

        // The scroll arrows only work while a load is pending.
        if (hasPendingLoad && hitTest(pointX, pointY, 129, 41, 34, 30)) handleSelectionKey(-1);
        if (hasPendingLoad && hitTest(pointX, pointY, 129, 289, 34, 30)) handleSelectionKey(-2);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleSelectionKey(-7);
    }

    private void handleTargetList(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 280, 121, 80, 116, 2, true);
        if (pickIdx >= 0) {
            if (attackRange != pickIdx) {
                attackRange = (byte) pickIdx;
                handleModeKey(-6);
            } else {
                handleModeKey(-6);
            }
        }

        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleModeKey(-7);
    }

    private void handleRuneButton(int pointX, int pointY) {
        handleIdleKey(-6);
    }

    private void handleMenuGrid(int pointX, int pointY) {
        if (hitTest(pointX, pointY, 241, 168, 29, 32)) handleQuantityKey(-3);
        if (hitTest(pointX, pointY, 336, 168, 29, 32)) handleQuantityKey(-4);
        if (hitTest(pointX, pointY, 20, 286, 85, 85)) handleQuantityKey(-6);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleQuantityKey(-7);
    }

    private void handleAudioButton(int pointX, int pointY) {
        handleConfirmKey(-6);
    }

    private void handleVideoButton(int pointX, int pointY) {
        handleHintKey(-6);
    }

    private void handleLanguageButton(int pointX, int pointY) {
        handleMessageKey(-6);
    }

    /**
     * The list is partySize rows of 64 pixels, centred in 360 pixels with an 18-pixel border and a
     * 4-pixel nudge. With 3 rows it starts at (360 - 210) / 2 + 4 = 79.
     */
    private void handleRecipeGrid(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 237,
            (360 - (18 + partySize * 64)) / 2 + 4, 166, partySize * 64, partySize, true);
        if (pickIdx >= 0) {
            if (unitIndex != pickIdx) {
                unitIndex = (byte) pickIdx;
            } else {
                handleUnitSelectKey(-6);
            }
        }

        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleUnitSelectKey(-7);
    }

    private void handleUnitButton(int pointX, int pointY) {
        handleStatusKey(-6);
    }

    private void handleMissionPanel(int pointX, int pointY) {
        handleInfoKey(-6);
    }

    private void handleBagGrid(int pointX, int pointY) {
        if (hitTest(pointX, pointY, 20, 286, 85, 85)) handleMoveConfirmKey(-6);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleMoveConfirmKey(-7);
    }

    private void handleCraftGrid(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 237,
            (360 - (18 + partySize * 64)) / 2 + 4, 166, partySize * 64, partySize, true);
        if (pickIdx >= 0) {
            // When currentPlayer.kind is 11, any row tap confirms without changing unitIndex.
            // currentPlayer must be non-null here.
            if (currentPlayer.type == 11) {
                handleAttackKey(-6);
            } else if (unitIndex != pickIdx) {
                unitIndex = (byte) pickIdx;
            } else {
                handleAttackKey(-6);
            }
        }

        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleAttackKey(-7);
    }

    private void handleFactionButton(int pointX, int pointY) {
        handleDialogKey(-6);
    }

    private void handleMapButton(int pointX, int pointY) {
        onUseUnavailableKey(-6);
    }

    private void handleJournalButton(int pointX, int pointY) {
        onNoChargesKey(-6);
    }

    private void handleMusicButton(int pointX, int pointY) {
        if (drawFrame(pointX, pointY, 20, 286, 85, 85)) onUseConfirmKey(-6);
        if (drawFrame(pointX, pointY, 530, 271, 110, 40)) onUseConfirmKey(-7);
    }

    private void handleResultButton(int pointX, int pointY) {
        onUseDoneKey(-6);
    }

    private void handleRewardButton(int pointX, int pointY) {
        onRecoveryShownKey(-6);
    }

    private void handleSettingsButton(int pointX, int pointY) {
        onJobMismatchKey(-6);
    }

    private void handleRecruitButton(int pointX, int pointY) {
        onAlreadyLearnedKey(-6);
    }

    private void handleSummaryButton(int pointX, int pointY) {
        onLearnResultKey(-6);
    }

    /**
     * Choosing a new unit resets the list and scroll, reloads that hero, and resizes the window to
     * availableIndexes. A null availableIndexes gives an empty window and no icon.
     */
    private void handleEquipSlotGrid(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 182, 44, partySize * 93, 41, partySize, false);
        if (pickIdx >= 0) {
            if (unitIndex != pickIdx) {
                selectedItem = 0;
                scrollStep = 0;
                unitIndex = (byte) pickIdx;
                selectHero(heroes[partyOrder[unitIndex]]);

                Renderer.setupList(0, 248, 146, 248, 48, availableIndexes != null ? availableIndexes.length : 0);

                if (availableIndexes != null) {
                    Renderer.setText(sprites[3][heroes[partyOrder[unitIndex]].waypoints[availableIndexes[selectedItem]][0]], 248, 58, 0);
                }
            } else {
                handleUnitMenu(-6);
            }
        }

        // The spell list and its icon are only touched when availableIndexes exists, because the
        // icon lookup indexes it with selectedItem.
        if (availableIndexes != null) {
            pickIdx = pickIndex(pointX, pointY, 196, 97,
                216, 48 * Renderer.visibleRows, Renderer.visibleRows, true);
            windowX = selectedItem;
            drawList(Renderer.visibleRows, pickIdx, Renderer.listItemCount, selectedItem, true, -6);

            if (windowX != selectedItem) {
                Renderer.setText(sprites[3][heroes[partyOrder[unitIndex]].waypoints[availableIndexes[selectedItem]][0]],
                    248, 58, 0);
            }
        }

        if (hitTest(pointX, pointY, 419, 99, 34, 30)) handleUnitMenu(-1);
        if (hitTest(pointX, pointY, 419, 201, 34, 30)) handleUnitMenu(-2);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleUnitMenu(-7);
    }

    private void handleChatButton(int pointX, int pointY) {
        handleWaitConfirm(-6);
    }

    private void handleFriendPanel(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 237,
            (360 - (18 + partySize * 64)) / 2 + 4, 166, partySize * 64, partySize, true);
        if (pickIdx >= 0) {
            // A spell with targetType 1 confirms on any row tap, skipping the choice of
            // elementType. This reads availableIndexes[selectedItem], so it must be non-null.
            if (GameData.skillGroups[heroes[partyOrder[unitIndex]].waypoints[availableIndexes[selectedItem]][0]].targetMode == 1) {
                handleAttackTargets(-6);
            } else if (elementType != pickIdx) {
                elementType = (byte) pickIdx;
            } else {
                handleAttackTargets(-6);
            }
        }

        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleAttackTargets(-7);
    }

    private void handleAchievementButton(int pointX, int pointY) {
        handleMoveConfirm(-6);
    }

    private void handleSaveButton(int pointX, int pointY) {
        handleAttackConfirm(-6);
    }

    private void handleContinueButton(int pointX, int pointY) {
        handleEndTurnPrompt(-6);
    }

    /**
     * The list starts MenuView.topMargin pixels lower. A change of selection redraws the preview
     * from itemIds.
     */
    private void handleHeroButton(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 214, 59 + Renderer.listTopMargin,
            180, 47 * Renderer.visibleRows, Renderer.visibleRows, true);
        windowX = selectedItem;
        drawList(Renderer.visibleRows, pickIdx, Renderer.listItemCount, selectedItem, true, -6);

        if (windowX != selectedItem) {
            Renderer.setText(sprites[20][itemIds[selectedItem]], 211, 78, 0);
        }

        if (hitTest(pointX, pointY, 421, 65, 34, 30)) handleItemListKey(-1);
        if (hitTest(pointX, pointY, 421, 153, 34, 30)) handleItemListKey(-2);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleItemListKey(-7);
    }

    private void handleScoreButton(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 219, 44,
            202, 288, 6, true);
        if (pickIdx >= 0) {
            if (attackRange != pickIdx) {
                attackRange = (byte) pickIdx;
            } else {
                handlePageCycle(-6);
            }
        }

        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handlePageCycle(-7);
    }

    private void handleBossPanel(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 193, 62, 253, 273, 3, true);
        if (pickIdx >= 0) {
            if (focusedRow != pickIdx) {
                focusedRow = (byte) pickIdx;
            } else {
                handleRecruitList(-6);
            }
        }

        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleRecruitList(-7);
    }

    private void handleRankButton(int pointX, int pointY) {
        if (hitTest(pointX, pointY, 20, 271, 85, 85)) handleRecruitBack(-6);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleRecruitBack(-7);
    }

    private void handleGearGrid(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 193, 62, 253, 273, 3, true);
        if (pickIdx >= 0) {
            if (focusedRow != pickIdx) {
                focusedRow = (byte) pickIdx;
            } else {
                handleRecruitChoice(-6);
            }
        }

        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleRecruitChoice(-7);
    }

    private void handleTeamButton(int pointX, int pointY) {
        if (hitTest(pointX, pointY, 20, 271, 85, 85)) handleTeamSave(-6);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleTeamSave(-7);
    }

    private void handleGuildButton(int pointX, int pointY) {
        if (hitTest(pointX, pointY, 270, 49, 10, 12)) handleSaveConfirm(-3);
        if (hitTest(pointX, pointY, 357, 49, 10, 12)) handleSaveConfirm(-4);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleSaveConfirm(-7);
    }

    private void handleMailPanel(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 227, 107, 186, 160, 2, true);
        if (pickIdx >= 0) {
            if (costLevel != pickIdx) {
                costLevel = (byte) pickIdx;
            } else {
                handleAutoToggle(-6);
            }
        }

        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleAutoToggle(-7);
    }

    private void handleRecruitGrid(int pointX, int pointY) {
        if (hitTest(pointX, pointY, 20, 271, 85, 85)) handleSlotLoad(-6);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleSlotLoad(-7);
    }

    /**
     * These are two corner soft keys, with the left one checked first. Because of else-if, only
     * one key code is sent per tap.
     */
    private void handleEdgeButtons(int pointX, int pointY) {
        if (hitTest(pointX, pointY, 0, 330, 40, 30)) {
            handleEdgeKey(-6);
        } else if (hitTest(pointX, pointY, 600, 330, 40, 30)) {
            handleEdgeKey(-7);
        }
    }

    private void handleDuelButton(int pointX, int pointY) {
        handleNameEntry(-6);
    }

	// ---- members only this screen calls: list and touch helpers, draw helpers, bag, save/load ----

	/** Highlight pulse of the focused list; tickPanel flips it every few ticks. */
	private boolean pulseOn = true;
	private int pulseTicks;

	/**
	 * Per-tick step of a list or panel state. The screen is redrawn each tick and, while the panel
	 * has the focus, the cursor highlight flips every 4 * speed ticks; the selected row is kept in
	 * the visible window so a scroll made by a key handler shows at once.
	 */
	private void tickPanel(boolean focused, int sel, int speed) {
		ended = true;
		if (sel >= 0 && sel < scrollStep) {
			scrollStep = sel;
		}
		if (focused && speed > 0 && ++pulseTicks >= speed * 4) {
			pulseTicks = 0;
			pulseOn = !pulseOn;
		} else if (!focused) {
			pulseOn = true;
		}
	}

	/** Index of the row or column hit in a strip of count equal cells, or -1 outside it. */
	private int pickIndex(int x, int y, int left, int top, int w, int h, int count, boolean vertical) {
		if (count <= 0 || !drawFrame(x, y, left, top, w, h)) {
			return -1;
		}
		int i = vertical ? (y - top) * count / h : (x - left) * count / w;
		return Math.max(0, Math.min(count - 1, i));
	}

	/** {row, column} of the visible grid cell hit, or null outside the grid. */
	private int[] pickGrid(int x, int y, int left, int top, int w, int h, int rows, int cols) {
		if (rows <= 0 || cols <= 0 || !drawFrame(x, y, left, top, w, h)) {
			return null;
		}
		return new int[] { Math.min(rows - 1, (y - top) * rows / h), Math.min(cols - 1, (x - left) * cols / w) };
	}

	/**
	 * Moves the grid cursor (selectedItem row, selectedGroup column) to the tapped cell. hit holds
	 * the visible row, so the window top scrollStep is added; rows past total are ignored. A tap
	 * on the cell already under the cursor (row, col) confirms it, as the key -6 does, the way
	 * drawList confirms a list row: the grids have no confirm box of their own.
	 */
	private void drawGrid(int visible, int[] hit, int total, int row, int col) {
		if (hit == null) {
			return;
		}
		int r = scrollStep + hit[0];
		if (r == row && hit[1] == col) {
			onRepeat(-6);
		} else if (r < Math.max(1, total)) {
			selectedItem = r;
			selectedGroup = (short) hit[1];
		}
	}

	/**
	 * Moves the list cursor to the tapped visible row; a tap on the row already selected sends key
	 * (the confirm of the page) when confirm is set.
	 */
	private void drawList(int visible, int picked, int total, int cur, boolean confirm, int key) {
		if (picked < 0) {
			return;
		}
		int r = scrollStep + picked;
		if (r >= total) {
			return;
		}
		if (r == cur) {
			if (confirm) {
				onRepeat(key);
			}
		} else {
			selectedItem = r;
		}
	}

	/** Keeps sel inside a window of visible rows that starts at scrollStep and returns the top. */
	private int listTop(int sel, int visible) {
		if (visible < 1) {
			visible = 1;
		}
		if (sel < scrollStep) {
			scrollStep = sel;
		} else if (sel >= scrollStep + visible) {
			scrollStep = sel - visible + 1;
		}
		if (scrollStep < 0) {
			scrollStep = 0;
		}
		return scrollStep;
	}

	private void drawBox(int x, int y, int w, int h) {
		graphics.setClip(0, 0, 640, 360);
		graphics.setColor(0x1E1A2E);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(0xC8A060);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
	}

	/** Draws one encoded text (one int[] per character) with the game's text renderer. */
	private void drawText(int[][] text, int x, int y) {
		if (text != null) {
			Renderer.font.drawString(text, x, y, 0, -1, 0, 0xFFFFFF, null, -1, true);
		}
	}

	/** Text row i of table t, or nothing when the table is not loaded or too short. */
	private void drawTableText(int t, int i, int x, int y) {
		if (sprites[t] != null && i >= 0 && i < sprites[t].length) {
			drawText(sprites[t][i], x, y);
		}
	}

	private void drawLabel(String s, int x, int y, int color) {
		graphics.setClip(0, 0, 640, 360);
		graphics.setColor(color);
		if (GameData.font != null) {
			graphics.setFont(GameData.font);
		}
		graphics.drawString(s, x, y, 20);
	}

	private void drawCursor(int x, int y, int w, int h) {
		graphics.setClip(0, 0, 640, 360);
		graphics.setColor(pulseOn ? 0xFFE060 : 0xB08020);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/** The confirm box (20,286) and the back box (530,271) that the touch handlers test. */
	private void drawSoftKeys(boolean confirm) {
		if (confirm) {
			drawBox(20, 286, 85, 59);
			drawLabel("确定", 42, 306, 0xFFFFFF);
		}
		drawBox(530, 271, 110, 40);
		drawLabel("返回", 568, 283, 0xFFFFFF);
	}

	/** A value over its maximum as a filled bar with the numbers beside it. */
	private void drawBar(int x, int y, int w, int value, int max, int color) {
		graphics.setColor(0x404040);
		graphics.fillRect(x, y, w, 6);
		graphics.setColor(color);
		graphics.fillRect(x, y, max > 0 ? Math.max(0, Math.min(w, value * w / max)) : 0, 6);
		drawLabel(value + "/" + max, x + w + 4, y - 6, 0xFFFFFF);
	}

	/** Bag tab of an item, from its type: 0 equipment, 1 consumable, 2 special, 3 material, 4 key item. */
	private int bagTab(EquipmentData it) {
		if (it.type <= 9) {
			return 0;
		}
		if (it.type <= 13) {
			return 1;
		}
		if (it.type < 20) {
			return 2;
		}
		return it.type == 20 ? 3 : 4;
	}

	/** The shared grid of filteredItems: name and count per cell, cursor on the selected cell. */
	private void drawItemGrid(int x, int y, int w, int h, boolean focused) {
		int cw = GameData.panelSize != null && GameData.panelSize[0] > 0 ? GameData.panelSize[0] : w;
		int ch = GameData.panelSize != null && GameData.panelSize[1] > 0 ? GameData.panelSize[1] : 30;
		int cols = Math.max(1, w / cw);
		int rows = Math.max(1, h / ch);
		int top = listTop(selectedItem, rows);
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int i = (top + r) * cols + c;
				if (filteredItems == null || i >= filteredItems.size()) {
					continue;
				}
				EquipmentData it = (EquipmentData) filteredItems.elementAt(i);
				drawTableText(5, it.id, x + c * cw + 4, y + r * ch + 4);
				if (it.count > 1) {
					drawLabel("x" + it.count, x + c * cw + cw - 30, y + r * ch + ch - 18, 0xFFFFFF);
				}
				if (focused && top + r == selectedItem && c == selectedGroup) {
					drawCursor(x + c * cw, y + r * ch, cw, ch);
				}
			}
		}
		if (currentPlayer != null) {
			drawBox(175, 300, 290, 58);
			drawTableText(6, currentPlayer.id, 183, 306);
		}
	}

	/** One row per party member with name, level and hp/mp bars; bars animates a recovery. */
	private void drawPartyRows(int x, int y, int w, int h, int sel, int[][][] bars) {
		drawBox(x, y, w, h);
		for (int i = 0; i < partySize; i++) {
			Camera hero = heroes[partyOrder[i]];
			int ry = y + 9 + i * 64;
			drawTableText(0, partyOrder[i], x + 8, ry + 4);
			drawLabel("Lv" + hero.level, x + w - 50, ry + 4, 0xFFFFFF);
			int hp = hero.hp;
			int mp = hero.mp;
			if (bars != null && i < bars.length) {
				// The bar climbs from the old value to the new one as step goes up to steps.
				hp -= bars[i][0][0] * (bars[i][0][1] - bars[i][0][2]) / Math.max(1, bars[i][0][1]);
				mp -= bars[i][1][0] * (bars[i][1][1] - bars[i][1][2]) / Math.max(1, bars[i][1][1]);
			}
			drawBar(x + 8, ry + 28, 90, hp, hero.maxHp, 0xE03030);
			drawBar(x + 8, ry + 44, 90, mp, hero.maxMp, 0x3060E0);
			if (sel < 0 || sel == i) {
				drawCursor(x + 3, ry, w - 6, 62);
			}
		}
	}

	/** The party as a strip of name cells (182,44), 93 pixels each, with the chosen one marked. */
	private void drawUnitStrip(int unit) {
		for (int i = 0; i < partySize; i++) {
			drawBox(182 + i * 93, 44, 93, 41);
			drawTableText(0, partyOrder[i], 188 + i * 93, 54);
			if (i == unit) {
				drawCursor(182 + i * 93, 44, 93, 41);
			}
		}
	}

	/**
	 * Field-map HUD over the scene. meter (0..100, adjustMeter) slides the buttons out while the
	 * hero walks and back in when it stands; the boxes are the ones handleMainMenuClick tests.
	 */
	private void drawMainView(int meter) {
		// The meter (adjustMeter) climbs while the leader walks and drains while it stands, so the
		// buttons slide off the screen's sides as the party walks and come back when it stops.
		int off = meter * 2;
		drawBox(1 - off, 7, 100, 34);
		drawLabel("地图", 30 - off, 15, 0xFFFFFF);
		drawBox(1 - off, 65, 165, 34);
		drawLabel("掉落", 60 - off, 73, 0xFFFFFF);
		drawBox(1 - off, 123, 104, 34);
		drawLabel("菜单", 32 - off, 131, 0xFFFFFF);
		drawBox(530 + off, 16, 110, 34);
		drawLabel("任务", 565 + off, 24, 0xFFFFFF);
		drawBox(476 + off, 74, 164, 43);
		drawLabel("行动", 540 + off, 86, 0xFFFFFF);
		drawBox(536 + off, 325, 100, 28);
		drawLabel("商城", 570 + off, 331, 0xFFFFFF);
		drawBox(555 + off, 262, 65, 37);
		drawLabel("指令", 570 + off, 272, 0xFFFFFF);
		if (currentBoard != null) {
			drawBox(533, 152, 86, 59);
			drawLabel("对话", 558, 172, 0xFFFFFF);
		}
		// d-pad centred on (97, 287); it stays put, as the finger that walks the party is on it
		graphics.setColor(0x303048);
		graphics.fillArc(97 - 80, 287 - 80, 160, 160, 0, 360);
		graphics.setColor(0xC8A060);
		graphics.drawArc(97 - 80, 287 - 80, 160, 160, 0, 360);
	}

	/** Mission choice panel (state 2): one 32-pixel row per choice cell. */
	private void drawLayerPanel(int x, int y, int w, int h) {
		drawBox(x, y, w, h);
		short[][] cells = frameSets[activeLayer].cells;
		for (int i = 0; i < cells.length; i++) {
			int id = cells[i][0];
			if (id >= 0 && id != activeLayer) {
				drawTableText(12, id, x + 10, y + 5 + i * 32 + 8);
			} else {
				drawTableText(11, id == activeLayer ? 0 : Math.abs(id) - 1, x + 10, y + 5 + i * 32 + 8);
			}
			if (i == selectedItem) {
				drawCursor(x + 4, y + 5 + i * 32, w - 8, 32);
			}
		}
	}

	/** Script running (state 3): the skip box (5,5,50,16) while the event may be skipped. */
	private void drawMapScreen(boolean skippable, boolean skipping) {
		if (skipping) {
			drawLabel(">>", 10, 6, 0xFFE060);
		} else if (skippable) {
			drawBox(5, 5, 50, 16);
			drawLabel("跳过", 14, 4, 0xFFFFFF);
		}
	}

	/** Dialog (states 4 and 30): the dark strip, the speaker's name and the current line. */
	private void drawMapOverlay(boolean skippable) {
		graphics.setClip(0, 0, 640, 360);
		if (screenBuffer != null) {
			graphics.drawRGB(screenBuffer, 0, 640, 0, 308, 640, 52, true);
		} else {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 308, 640, 52);
		}
		if (story.sceneLines != null && story.sceneIndex < story.sceneLines.length) {
			if (story.sceneInfo != null && story.sceneIndex < story.sceneInfo.length) {
				drawTableText(8, story.sceneInfo[story.sceneIndex][2], 12, 290);
			}
			// The line was laid out into text slot 0 on entry; it shows as far as it is revealed.
			Renderer.drawBox(12, 316, 616, 32, 0, 0, -1, -1, 0xFFFFFF, null, -1, true);
		}
		drawMapScreen(skippable, hasTarget);
	}

	/** Story screen (state 5): the lines of the current page on black. */
	private void drawStoryScreen(boolean skippable, int[][][] page) {
		Renderer.fillRect(graphics, 0, 0, 0, 640, 360, 0);
		for (int i = 0; page != null && i < page.length; i++) {
			drawText(page[i], 40, 60 + i * 24);
		}
		drawMapScreen(skippable, hasTarget);
	}

	/**
	 * Picture screen (state 6): mode 1 a CG, mode 2 the animation stageIndex, mode 0 text only;
	 * the text sits at 160 (mode 0) or 96, and the swing selectedRow[0] dims the picture.
	 */
	private void drawScrollScreen(boolean skippable) {
		Renderer.fillRect(graphics, 0, 0, 0, 640, 360, 0);
		if (mode == 1 && backgroundImages[stageIndex] != null) {
			graphics.drawImage(backgroundImages[stageIndex], 320, 180, 3);
		} else if (mode == 2) {
			SoundPlayer.instance.drawAnim(320, 180, stageIndex, 0, animTick, false);
			animCounter++;
		}
		int range = ResourceLoader.frames.length - 1;
		if (range > 0 && selectedRow[0] != 0) {
			// The farther the swing, the darker the screen, as a stipple of black lines.
			graphics.setColor(0x000000);
			int step = Math.max(1, range + 1 - Math.abs(selectedRow[0]));
			for (int yy = 0; yy < 360; yy += step) {
				graphics.drawLine(0, yy, 640, yy);
			}
		}
		int[][][] page = story.sceneLines != null && story.sceneIndex < story.sceneLines.length ? story.sceneLines[story.sceneIndex] : null;
		for (int i = 0; page != null && i < page.length; i++) {
			drawText(page[i], 12, (mode == 0 ? 10 : 6) * 16 + i * 24);
		}
		drawMapScreen(skippable, hasTarget);
	}

	/** Battle transition (state 7): black bars close in over the 6 ticks before the battle. */
	private void drawTransition() {
		int h = (frameCount + 1) * 30;
		Renderer.fillRect(graphics, 0, 0, 0, 640, h, 0);
		Renderer.fillRect(graphics, 0, 0, 360 - h, 640, h, 0);
	}

	/**
	 * Screen effects (state 8): timer 0 slides the letterbox in or out with fadeCounter (0..10);
	 * timer 1 draws transition effectType at endFrame (1 left wipe, 2 top wipe, 3 right wipe,
	 * 4 closing box; 1 and 3 run 35 frames, 2 and 4 run 20).
	 */
	private void drawDialogs() {
		if (activeTimers[0] || shaking) {
			int h = fadeCounter * dialogTimer / 10;
			Renderer.fillRect(graphics, 0, 0, 0, 640, h, 0);
			Renderer.fillRect(graphics, 0, 0, 360 - h, 640, h, 0);
		}
		if (activeTimers[1] || endFrame > 0) {
			switch (effectType) {
				case 1:
					Renderer.fillRect(graphics, 0, 0, 0, 640 * endFrame / 35, 360, 0);
					break;
				case 2:
					Renderer.fillRect(graphics, 0, 0, 0, 640, 360 * endFrame / 20, 0);
					break;
				case 3:
					Renderer.fillRect(graphics, 0, 640 - 640 * endFrame / 35, 0, 640 * endFrame / 35, 360, 0);
					break;
				case 4:
					int bw = 320 * endFrame / 20;
					int bh = 180 * endFrame / 20;
					Renderer.fillRect(graphics, 0, 0, 0, 640, bh, 0);
					Renderer.fillRect(graphics, 0, 0, 360 - bh, 640, bh, 0);
					Renderer.fillRect(graphics, 0, 0, 0, bw, 360, 0);
					Renderer.fillRect(graphics, 0, 640 - bw, 0, bw, 360, 0);
					break;
			}
		}
	}

	/** Ending (state 9): the lines of sprites[19] roll up two pixels a tick, 12 ticks a line. */
	private void drawIdleScreen(boolean canLeave) {
		Renderer.fillRect(graphics, 0, 0, 0, 640, 360, 0);
		for (int i = 0; sprites[19] != null && i < sprites[19].length; i++) {
			int y = 360 - frameCount * 2 + i * 24;
			if (y > -24 && y < 360) {
				drawText(sprites[19][i], 80, y);
			}
		}
		if (canLeave) {
			drawLabel("按任意键返回", 260, 330, 0xFFFFFF);
		}
	}

	/** Quantity box: itemKind copies for itemCount gold, arrows at (241,168) and (336,168). */
	private void drawQuantityBox(int x, int y, int w, int h, int mode) {
		drawBox(x, y, w, h);
		drawLabel("<", 250, 172, 0xFFE060);
		drawLabel(">", 345, 172, 0xFFE060);
		drawLabel("数量 " + itemKind, x + 50, y + 12, 0xFFFFFF);
		drawLabel("金额 " + itemCount + " / " + Camera.gold, x + 30, y + 50, 0xFFFFFF);
		drawSoftKeys(true);
	}

	/**
	 * Crafting (states 14-20): the two input slots (221,64) and (389,64), the craft button
	 * (270,66) and the result; with listMode the item grid for the chosen slot below.
	 */
	private void drawShopCommands(int x, int y, int hl, boolean listMode) {
		drawBox(x, y, 290, 316);
		for (int i = 0; i < 2; i++) {
			int sx = i == 0 ? 221 : 389;
			drawBox(sx, 64, 34, 34);
			if (equipSlots[i] != null) {
				drawTableText(5, equipSlots[i].id, sx - 20, 102);
			}
			if (hl == i) {
				drawCursor(sx, 64, 34, 34);
			}
		}
		drawBox(270, 66, 90, 30);
		drawLabel("合成", 300, 72, buttonArmed ? 0xFFE060 : 0x909090);
		if (buttonArmed) {
			drawCursor(270, 66, 90, 30);
		}
		if (selectedEquip != null) {
			drawTableText(5, selectedEquip.id, 260, 140);
			drawLabel("费用 " + ((equipSlots[0] != null ? equipSlots[0].cost : 0) + (equipSlots[1] != null ? equipSlots[1].cost : 0)), 260, 170, 0xFFFFFF);
		}
		if (listMode) {
			drawItemGrid(197, 226, 246, 98, true);
		}
		drawSoftKeys(false);
	}

	/** Level shop (states 21-22): the levels above the leader's, 46-pixel rows, with prices. */
	private void drawSellList(int x, int y) {
		drawBox(x, y, 290, 316);
		if (reachableIndices == null) {
			drawTableText(23, 0, x + 20, y + 100);
		} else {
			int top = listTop(selectedItem, 3);
			for (int r = 0; r < 3 && top + r < reachableIndices.length; r++) {
				int lvl = reachableIndices[top + r];
				drawLabel("Lv " + lvl, 235, 170 + r * 46, 0xFFFFFF);
				if (GameData.advanceTable != null && lvl < GameData.advanceTable.length) {
					drawLabel("" + GameData.advanceTable[lvl][0], 330, 170 + r * 46, 0xFFE060);
				}
				if (top + r == selectedItem) {
					drawCursor(227, 158 + r * 46, 186, 46);
				}
			}
		}
		drawLabel("金钱 " + Camera.gold, x + 20, y + 30, 0xFFFFFF);
		drawSoftKeys(false);
	}

	/** Level purchase confirmation (states 23-25): the level's description, price and money. */
	private void drawItemList(int x, int y) {
		drawBox(x, y, 290, 316);
		if (reachableIndices != null && selectedItem < reachableIndices.length) {
			int lvl = reachableIndices[selectedItem];
			drawTableText(23, lvl, x + 16, y + 60);
			if (GameData.advanceTable != null && lvl < GameData.advanceTable.length) {
				drawLabel("价格 " + GameData.advanceTable[lvl][0], x + 16, y + 200, 0xFFE060);
			}
		}
		drawLabel("金钱 " + Camera.gold, x + 16, y + 230, 0xFFFFFF);
		drawSoftKeys(true);
	}

	/** Drop list of this map (state 26) and the chosen item's description (27). */
	private void drawRecordList(int x, int y, boolean detail) {
		drawBox(x, y, 290, 316);
		int top = listTop(selectedItem, 5);
		for (int r = 0; r < 5 && top + r < filteredItems.size(); r++) {
			drawTableText(5, ((EquipmentData) filteredItems.elementAt(top + r)).id, 203, 90 + r * 44);
			if (top + r == selectedItem) {
				drawCursor(195, 80 + r * 44, 210, 44);
			}
		}
		if (detail && currentPlayer != null) {
			drawBox(200, 120, 240, 120);
			drawTableText(6, currentPlayer.id, 208, 128);
		}
		drawSoftKeys(false);
	}

	/**
	 * World map (state 28): the map picture (uiImages[6]) placed so that the current map's entry
	 * sits at the centre, moved by the pan (px, py) and clipped to (clipL..clipR, clipT..clipB);
	 * the party marker at the anchor and the mission hints (objs markers, labels uiImages[21]).
	 */
	private void drawScene(int x, int y, int w, int h, int px, int py, int clipL, int clipR, int clipT, int clipB,
			int centreX, int centreY, int markX, int markY, Vector objs, Vector labels) {
		Renderer.fillRect(graphics, 0, x, y, w, h, 0);
		int ox = x + w / 2 + centreX + Math.max(clipL, Math.min(clipR, px));
		int oy = y + h / 2 + centreY + Math.max(clipT, Math.min(clipB, py));
		graphics.setClip(x, y, w, h);
		if (uiImages[6] != null) {
			// Table 396's frame is centred on its anchor (the clamp in computeUnitBounds needs
			// that), so the world image is centred there too.
			graphics.drawImage(uiImages[6], ox, oy, 3);
		}
		for (int i = 0; i + 1 < objs.size(); i += 2) {
			graphics.setColor(0xFF4040);
			graphics.fillArc(ox + ((Integer) objs.elementAt(i)).intValue() - 5, oy + ((Integer) objs.elementAt(i + 1)).intValue() - 5, 10, 10, 0, 360);
		}
		for (int i = 0; i + 1 < labels.size(); i += 2) {
			int lx = ox + ((Integer) labels.elementAt(i)).intValue();
			int ly = oy + ((Integer) labels.elementAt(i + 1)).intValue();
			if (uiImages[21] != null) {
				graphics.drawImage(uiImages[21], lx, ly, 3);
			} else {
				graphics.setColor(0xFFE060);
				graphics.drawRect(lx - 6, ly - 6, 12, 12);
			}
		}
		int hx = x + w / 2 + Math.max(clipL, Math.min(clipR, px)) + markX;
		int hy = y + h / 2 + Math.max(clipT, Math.min(clipB, py)) + markY;
		if (pulseOn || owner.frameCounter % 8 < 4) {
			graphics.setColor(0x40FF40);
			graphics.fillArc(hx - 4, hy - 4, 8, 8, 0, 360);
		}
		graphics.setClip(0, 0, 640, 360);
		drawBox(575, 327, 63, 31);
		drawLabel("返回", 590, 333, 0xFFFFFF);
	}

	/** Command list (state 32): the item shop, then the pay pages in sortedOrder. */
	private void drawPickList(int x, int y) {
		drawBox(x, y, 290, 316);
		int n = sortedOffsets != null ? sortedOffsets.length : 1;
		int top = 71 + (216 - 35 * n) / 2;
		for (int i = 0; i < n; i++) {
			String s = i == 0 ? "道具商店" : (GameScreen.skillNames != null && sortedOrder[i - 1] < GameScreen.skillNames.length ? GameScreen.skillNames[sortedOrder[i - 1]] : "");
			drawLabel(s, 215, top + i * 35 + 8, GameData.flags[i == 0 ? 0 : sortedOrder[i - 1]] && i > 0 ? 0x808080 : 0xFFFFFF);
			if (i == facingDirection) {
				drawCursor(205, top + i * 35, 230, 35);
			}
		}
		drawSoftKeys(false);
	}

	/** Ring-menu entries in the order handlePhase reads facingDirection. */
	private static final String[] RING_LABELS = { "装备", "技能", "物品", "传送", "任务", "系统" };
	/** Slot of each entry, the hexagon that handleShopPanel tests. */
	private static final int[][] RING_SLOTS = { { 289, 263 }, { 387, 206 }, { 387, 92 }, { 289, 35 }, { 190, 91 }, { 190, 205 } };

	/**
	 * Ring menu (state 33). rot -1 opens it (10 steps of growing from the centre), 1 and 2 turn it
	 * one entry back or forward over 4 steps; sel is the entry under the cursor.
	 */
	private void drawDirectionPicker(int rot, int step, int sel) {
		for (int i = 0; i < 6; i++) {
			int sx = RING_SLOTS[i][0];
			int sy = RING_SLOTS[i][1];
			if (rot < 0) {
				sx = 289 + (sx - 289) * step / 10;
				sy = 149 + (sy - 149) * step / 10;
			} else if (rot > 0) {
				int[] to = RING_SLOTS[(i + (rot == 1 ? 1 : 5)) % 6];
				sx += (to[0] - sx) * step / 4;
				sy += (to[1] - sy) * step / 4;
			}
			drawBox(sx, sy, 63, 63);
			drawLabel(RING_LABELS[i], sx + 14, sy + 22, 0xFFFFFF);
			if (i == sel && rot == 0) {
				drawCursor(sx, sy, 63, 63);
			}
		}
		drawBox(530, 286, 63, 31);
		drawLabel("返回", 545, 292, 0xFFFFFF);
	}

	/**
	 * Equipment (states 34-38): the party strip, the six slots of the chosen hero at the panel
	 * origin (195,89) plus cellOffsets, the hero's values; pending marks the open slot cursor.
	 */
	private void drawUnitMenu(int x, int y, int unit, boolean pending) {
		drawBox(x, y, 290, 316);
		drawUnitStrip(unit);
		Camera hero = heroes[partyOrder[unit]];
		for (int i = 0; i < 6; i++) {
			int cx = 195 + directionOffsets[cellOrder[i]][0];
			int cy = 89 + directionOffsets[cellOrder[i]][1];
			drawBox(cx - 4, cy - 4, 30, 30);
			if (hero.itemIds[cellOrder[i]] != -1) {
				drawTableText(5, hero.itemIds[cellOrder[i]], cx - 2, cy + 6);
			}
			if (hasPendingLoad && i == menuIndex) {
				drawCursor(cx - 4, cy - 4, 30, 30);
			}
		}
		drawLabel("Lv " + hero.level, 200, 200, 0xFFFFFF);
		drawBar(200, 222, 120, hero.hp, hero.maxHp, 0xE03030);
		drawBar(200, 238, 120, hero.mp, hero.maxMp, 0x3060E0);
		if (hasPendingLoad && hero.itemIds[cellOrder[menuIndex]] != -1) {
			drawBox(175, 300, 290, 58);
			drawTableText(6, hero.itemIds[cellOrder[menuIndex]], 183, 306);
		}
		if (pending) {
			drawCursor(x, y, 290, 316);
		}
		drawSoftKeys(false);
	}

	/** Two choices (state 37): other item or the slot's default, rows at (280,121) 58 high. */
	private void drawRangeBox(int x, int y, int w, int h, int sel, int mode) {
		drawBox(x, y, w, h);
		drawLabel("更换装备", 290, 140, 0xFFFFFF);
		drawLabel("恢复默认", 290, 198, 0xFFFFFF);
		drawCursor(280, 121 + sel * 58, 80, 58);
	}

	/** Stat changes of an equipment swap (levelData from computeDelta) for the hero. */
	private void drawHeroDetail(int x, int y, int w, int h, int[] deltas, Camera hero) {
		drawBox(x, y, w, h);
		String[] names = { "攻", "防", "魔", "抗", "HP", "MP" };
		for (int i = 0; i < 6; i++) {
			int d = deltas != null && i < deltas.length ? deltas[i] : 0;
			drawLabel(names[i] + (d >= 0 ? " +" : " ") + d, x + 8, y + 4 + i * 20, d > 0 ? 0x60FF60 : (d < 0 ? 0xFF6060 : 0xFFFFFF));
		}
		drawSoftKeys(true);
	}

	/**
	 * Bag (states 42-63): five tabs at (181,49), 56 pixels each, then the item grid of the chosen
	 * tab at (221,53); focused marks that the list, not the tab bar, has the cursor.
	 */
	private void drawCommandPanel(int x, int y, boolean focused) {
		drawBox(x, y, 290, 316);
		String[] tabs = { "装", "药", "特", "材", "宝" };
		for (int i = 0; i < 5; i++) {
			drawBox(181, 49 + i * 56, 42, 56);
			drawLabel(tabs[i], 193, 65 + i * 56, i == tabIndex ? 0xFFE060 : 0xFFFFFF);
			if (!hasPendingLoad && i == tabIndex) {
				drawCursor(181, 49 + i * 56, 42, 56);
			}
		}
		drawItemGrid(221, 53, 230, 273, hasPendingLoad || focused);
		drawSoftKeys(false);
	}

	/** Item action (state 43): use or equip / sell, rows at (280,121) 58 high. */
	private void drawModeBox(int x, int y, int w, int h, int sel, int useMode) {
		drawBox(x, y, w, h);
		drawLabel(useMode == 0 ? "装备" : "使用", 300, 140, 0xFFFFFF);
		drawLabel("出售", 300, 198, 0xFFFFFF);
		drawCursor(280, 121 + sel * 58, 80, 58);
	}

	/** Party member to equip the item (state 49). */
	private void drawUnitPicker(int x, int y, int w, int h, int sel, int[][][] bars) {
		drawPartyRows(x, y, w, h, sel, bars);
	}

	/** Target of an item or a skill (states 53, 59, 66, 67); sel -1 marks the whole party. */
	private void drawTargetPicker(int x, int y, int w, int h, int sel, int[][][] bars) {
		drawPartyRows(x, y, w, h, sel, bars);
	}

	/**
	 * Skills (states 64-67): the party strip, the usable skill rows of the hero (rows indexes
	 * hero.skills), three 48-pixel rows at (196,97), with mp cost and the description.
	 */
	private void drawSkillMenu(int x, int y, Camera hero, int[] rows, boolean focused) {
		drawBox(x, y, 290, 316);
		drawUnitStrip(unitIndex);
		if (rows != null) {
			int top = listTop(selectedItem, 3);
			for (int r = 0; r < 3 && top + r < rows.length; r++) {
				int skill = hero.waypoints[rows[top + r]][0];
				drawTableText(2, skill, 204, 105 + r * 48);
				drawLabel("MP " + GameData.skillGroups[skill].mpCost, 350, 105 + r * 48, 0x80A0FF);
				if (focused && top + r == selectedItem) {
					drawCursor(196, 97 + r * 48, 216, 48);
				}
			}
			if (selectedItem < rows.length) {
				drawBox(175, 250, 290, 88);
				drawTableText(3, hero.waypoints[rows[selectedItem]][0], 183, 258);
			}
		}
		drawLabel("MP " + hero.mp + "/" + hero.maxMp, 200, 232, 0xFFFFFF);
		drawSoftKeys(false);
	}

	/** Quest log (state 71): titles of the listed active missions, the chosen one's text. */
	private void drawItemSelect(int x, int y) {
		drawBox(x, y, 290, 316);
		int top = listTop(selectedItem, 2);
		for (int r = 0; r < 2 && top + r < itemIds.length; r++) {
			drawTableText(12, itemIds[top + r], 222, 69 + r * 47);
			if (top + r == selectedItem) {
				drawCursor(214, 59 + r * 47, 180, 47);
			}
		}
		if (selectedItem < itemIds.length) {
			drawBox(175, 160, 290, 178);
			// The description laid out (wrapped at 235) in text slot 0 by the ring menu and by
			// handleItemSelect on each move.
			Renderer.drawBox(183, 168, 275, 160, 0, 0, -1, -1, 0xFFFFFF, null, -1, true);
		}
		drawSoftKeys(false);
	}

	/** System menu (state 72): six 48-pixel rows at (219,44); attackRange is the cursor. */
	private void drawPageView(int x, int y) {
		drawBox(x, y, 290, 316);
		String[] names = { "返回游戏", "保存进度", "读取进度", "帮助", "声音", "返回标题" };
		for (int i = 0; i < 6; i++) {
			if (sprites[14] != null && i < sprites[14].length) {
				drawText(sprites[14][i], 235, 58 + i * 48);
			} else {
				drawLabel(names[i], 235, 58 + i * 48, 0xFFFFFF);
			}
			if (i == attackRange) {
				drawCursor(219, 44 + i * 48, 202, 48);
			}
		}
		drawSoftKeys(false);
	}

	/** Save (loading false) or load slots (states 73-78): three 91-pixel rows at (193,62). */
	private void drawRecruitList(int x, int y, boolean loading) {
		drawBox(x, y, 290, 316);
		drawLabel(loading ? "读取进度" : "保存进度", x + 110, y + 12, 0xFFE060);
		for (int i = 0; i < 3; i++) {
			boolean used = MainScreen.slotFlags != null && MainScreen.slotFlags[i] > -1;
			drawLabel("存档" + (i + 1) + "  " + (used ? "Lv " + MainScreen.slotFlags[i] : "空"), 210, 92 + i * 91, used ? 0xFFFFFF : 0x909090);
			if (i == focusedRow) {
				drawCursor(193, 62 + i * 91, 253, 91);
			}
		}
		drawSoftKeys(false);
	}

	/** Help (state 79): the help text from sprites[17]. */
	private void drawSaveSlots(int x, int y, int sel) {
		drawBox(x, y, 290, 316);
		for (int i = 0; sprites[17] != null && i < sprites[17].length && i < 12; i++) {
			drawText(sprites[17][i], x + 12, y + 12 + i * 24);
		}
		drawSoftKeys(false);
	}

	/** Sound option (state 80): on / off rows at (227,107), 80 high. */
	private void drawAutoPanel(int x, int y, int sel) {
		drawBox(x, y, 290, 316);
		drawLabel("声音  开", 260, 137, 0xFFFFFF);
		drawLabel("声音  关", 260, 217, 0xFFFFFF);
		drawCursor(227, 107 + sel * 80, 186, 80);
		drawSoftKeys(true);
	}

	/** Message box with one encoded text, centred low on the screen. */
	private void loadRecord(int[][] text) {
		drawBox(120, 240, 400, 100);
		drawText(text, 136, 256);
	}

	/** True while the bag still holds a copy of the item's id. */
	private boolean containsItem(EquipmentData item) {
		if (item == null) {
			return false;
		}
		for (int i = 0; i < bag.size(); i++) {
			if (((EquipmentData) bag.elementAt(i)).id == item.id) {
				return true;
			}
		}
		return false;
	}

	/** Refills filteredItems with the bag entries of one tab; type >= 0 keeps only that type. */
	private void collectTab(int tab, int type) {
		if (filteredItems == null) {
			filteredItems = new Vector();
		}
		filteredItems.removeAllElements();
		for (int i = 0; i < bag.size(); i++) {
			EquipmentData it = (EquipmentData) bag.elementAt(i);
			if (bagTab(it) == tab && (type < 0 || it.type == type)) {
				filteredItems.addElement(it);
			}
		}
	}

	/**
	 * Equipment in the bag. With a hero and a slot (0..5) only the items that slot takes (the
	 * hero's slotTypes) are listed; slot -1 lists all equipment.
	 */
	private void listEquipment(int slot, Camera hero) {
		collectTab(0, slot >= 0 && hero != null ? hero.slotTypes[slot] : -1);
	}

	/** Consumables; type 0 lists all of them, another value only items of that type. */
	private void listConsumables(int type) {
		collectTab(1, type == 0 ? -1 : type);
	}

	private void listSpecials() {
		collectTab(2, -1);
	}

	private void listMaterials() {
		collectTab(3, -1);
	}

	private void listKeyItems() {
		collectTab(4, -1);
	}

	/**
	 * Items that fit the first crafting slot (state 15): every bag item with a crafting row, as
	 * filterItemsRank lists the columns. The call passes no slot or hero (-1, null).
	 */
	private void filterItems(int slot, Camera hero) {
		if (filteredItems == null) {
			filteredItems = new Vector();
		}
		filteredItems.removeAllElements();
		for (int i = 0; i < bag.size(); i++) {
			EquipmentData it = (EquipmentData) bag.elementAt(i);
			if (it.rowIndex >= 0) {
				filteredItems.addElement(it);
			}
		}
	}

	/** Items that fit the second crafting slot: every bag item with a crafting column. */
	private void filterItemsRank() {
		if (filteredItems == null) {
			filteredItems = new Vector();
		}
		filteredItems.removeAllElements();
		for (int i = 0; i < bag.size(); i++) {
			EquipmentData it = (EquipmentData) bag.elementAt(i);
			if (it.columnIndex >= 0) {
				filteredItems.addElement(it);
			}
		}
	}

	/** The shop list of state 10: every item of GameData.shopItems[shopId], cursor on the first. */
	private void selectItemAt(int shopId) {
		if (filteredItems == null) {
			filteredItems = new Vector();
		}
		filteredItems.removeAllElements();
		if (GameData.shopItems != null && shopId >= 0 && shopId < GameData.shopItems.length) {
			for (int i = 0; i < GameData.shopItems[shopId].length; i++) {
				EquipmentData it = new EquipmentData();
				it.init(GameData.shopItems[shopId][i]);
				filteredItems.addElement(it);
			}
		}
		selectedItem = 0;
		selectedGroup = 0;
		scrollStep = 0;
		Renderer.setupList(1, 234, 268, GameData.panelSize[0], GameData.panelSize[1], filteredItems.size());
		Renderer.resetScroll(1);
		currentPlayer = filteredItems.isEmpty() ? null : (EquipmentData) filteredItems.elementAt(0);
	}

	/** The skill rows a hero can use now: learned (id >= 0) and within the hero's level. */
	private void selectHero(Camera hero) {
		int n = 0;
		for (int i = 0; hero.waypoints != null && i < hero.waypoints.length; i++) {
			if (hero.waypoints[i][0] >= 0 && hero.waypoints[i][1] <= hero.level) {
				n++;
			}
		}
		if (n == 0) {
			availableIndexes = null;
			return;
		}
		availableIndexes = new int[n];
		n = 0;
		for (int i = 0; i < hero.waypoints.length; i++) {
			if (hero.waypoints[i][0] >= 0 && hero.waypoints[i][1] <= hero.level) {
				availableIndexes[n++] = i;
			}
		}
	}

	/**
	 * Uses one copy of a consumable on the targets. Types 10, 11 and 13 restore hp and mp by
	 * hpAmount/mpAmount percent of the maxima (13 also raises a fallen hero); type 12 spends one
	 * charge. The copy is taken from the bag.
	 */
	private void applyItem(Vector targets, EquipmentData item) {
		for (int t = 0; t < targets.size(); t++) {
			Camera hero = (Camera) targets.elementAt(t);
			if (item.type != 13 && hero.hp <= 0) {
				continue;
			}
			hero.hp = Math.min(hero.maxHp, hero.hp + Math.max(item.type == 13 ? 1 : 0, hero.maxHp * item.hpAmount / 100));
			hero.mp = Math.min(hero.maxMp, hero.mp + hero.maxMp * item.mpAmount / 100);
		}
		if (item.type == 12 && Camera.charges > 0) {
			Camera.charges--;
		}
		removeItem(item.id);
	}

	/**
	 * Casts a field skill: the caster pays its mp cost (healAmount) and every target regains the
	 * power of the skill's first step, as a percent of maxHp when that step's formula is 2.
	 */
	private void applySkill(Camera caster, Vector targets, int skillId) {
		caster.mp = Math.max(0, caster.mp - GameData.skillGroups[skillId].mpCost);
		short[][] steps = GameData.skillGroups[skillId].frames;
		int power = steps != null && steps.length > 0 ? steps[0][1] : 0;
		for (int t = 0; t < targets.size(); t++) {
			Camera hero = (Camera) targets.elementAt(t);
			int amount = steps != null && steps.length > 0 && steps[0][2] == 2 ? hero.maxHp * power / 100 : power;
			hero.hp = Math.min(hero.maxHp, hero.hp + amount);
		}
	}

	/**
	 * Command list (state 32): entry 0 is the item shop, entries 1..n start the pay pages in
	 * sortedOrder (one-off ones do nothing once their flag is set); the cursor starts on the shop.
	 */
	private void updateParty() {
		sortedOffsets = new int[sortedOrder.length + 1];
		facingDirection = 0;
	}




	/** Starts the loaded dialog from its first line, spoken by the board in front of the hero. */
	private void beginDialog() {
		story.sceneIndex = 0;
		story.lineIndex = 0;
		story.block = currentBoard;
	}

	/** Gets a mission-hint dialog (state 30) ready: first line, no board attached. */
	private void resetDialog() {
		story.sceneIndex = 0;
		story.lineIndex = 0;
		story.block = null;
		Renderer.setText(story.sceneLines[0][0], 616, 32, 0);
	}

	/** Loads the speaker resource /s/<id>.otr of a dialog page and remembers it in the story. */
	private void playMusic(short id) {
		SoundPlayer.instance.load("/s/" + id + ".otr", id);
		story.loadedAnim = id;
	}

	/** Releases the previous page's speaker resource before a new one loads. */
	private void stopMusic() {
		if (story.loadedAnim >= 0) {
			SoundPlayer.instance.release(story.loadedAnim);
		}
		story.loadedAnim = -1;
	}

	/** Weather 1: the rain animation (.otr 397) over the view, in a 3 x 2 pattern. */
	private void runFlashEffect() {
		for (int i = 0; i < 6; i++) {
			SoundPlayer.instance.drawAnim(107 + (i % 3) * 213, 90 + (i / 3) * 180, 397, 0, owner.frameCounter % Math.max(1, SoundPlayer.instance.frameCount(397, 0)), false);
		}
	}

	/** Weather 2: uiImages[7] tiled and falling 4 pixels a frame. */
	private void runShakeEffect() {
		drawWeatherTiles(uiImages[7], 0, owner.frameCounter * 4);
	}

	/** Weather 3: uiImages[9] tiled and drifting sideways 1 pixel a frame. */
	private void runFadeEffect() {
		drawWeatherTiles(uiImages[9], owner.frameCounter, 0);
	}

	/** Weather 4: count copies of uiImages[29] drifting down and across the view. */
	private void runStageEffect(int count) {
		if (uiImages[29] == null) {
			return;
		}
		graphics.setClip(0, 0, 640, 360);
		for (int i = 0; i < count; i++) {
			// Each piece has its own fixed start and speed, taken from its index.
			int x = (i * 137 + owner.frameCounter * (1 + i % 3)) % 680 - 20;
			int y = (i * 71 + owner.frameCounter * (2 + i % 2)) % 400 - 20;
			graphics.drawImage(uiImages[29], x, y, 20);
		}
	}

	private void drawWeatherTiles(javax.microedition.lcdui.Image img, int dx, int dy) {
		if (img == null) {
			return;
		}
		graphics.setClip(0, 0, 640, 360);
		int w = img.getWidth();
		int h = img.getHeight();
		for (int y = -h + dy % h; y < 360; y += h) {
			for (int x = -w + dx % w; x < 640; x += w) {
				graphics.drawImage(img, x, y, 20);
			}
		}
	}

	/** Sets the mission being run (activeLayer); -1 clears it and its phase. */
	public void setCurrentMission(int index) {
		activeLayer = (short) index;
		if (index < 0) {
			phase = -1;
		}
	}

	/** Puts the map back on its starting state, for a new game from the title. */
	public void reloadLevel() {
		gameState.map = null;
	}

	/** Drops what the lost game left running (script, board, per-game lists) before the title. */
	public void restoreSave() {
		clearSelection();
		resetGame();
	}

	/** Fills MainScreen.slotFlags from the saves: the leader's level, or -1 for an empty slot. */
	private void loadClassData() {
		for (int slot = 0; slot < 3; slot++) {
			MainScreen.slotFlags[slot] = -1;
			javax.microedition.rms.RecordStore rs = null;
			try {
				rs = javax.microedition.rms.RecordStore.openRecordStore("save" + slot, false);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				MainScreen.slotFlags[slot] = in.readByte();
				in.close();
			} catch (Exception e) {
				// No record store means an empty slot.
			}
			closeStore(rs);
		}
	}

	private static void closeStore(javax.microedition.rms.RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the game to record store "save<slot>", record 1: leader level byte (the slot summary), map
	 * pair, leader tile and direction, money, party, every hero (level, exp, hp, mp, party flags,
	 * equipped ids, skill ids), the bag, mission counters, active missions, switches.
	 */
	private void saveRecord(int slot) {
		javax.microedition.rms.RecordStore rs = null;
		try {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
			out.writeByte(heroes[partyOrder[0]].level);
			out.writeShort(gameState.stageKey);
			out.writeShort(gameState.mapIndex);
			out.writeShort(heroes[activeHero].tileX);
			out.writeShort(heroes[activeHero].tileY);
			out.writeByte(heroes[activeHero].direction);
			out.writeInt(Camera.gold);
			out.writeShort(Camera.points);
			out.writeInt(Camera.sharedPoints);
			out.writeByte(partySize);
			// The whole order: the heroes out of the party keep their places too.
			for (int i = 0; i < partyOrder.length; i++) {
				out.writeShort(partyOrder[i]);
			}
			out.writeShort(activeHero);
			out.writeByte(heroes.length);
			for (int h = 0; h < heroes.length; h++) {
				Camera hero = heroes[h];
				out.writeByte(hero.level);
				out.writeInt(hero.experience);
				out.writeInt(hero.hp);
				out.writeInt(hero.mp);
				out.writeBoolean(hero.active);
				out.writeBoolean(hero.visible);
				// Base stats grow with level-ups and script events; the tables cannot give them back.
				out.writeByte(hero.rank);
				for (int s = 0; s < 8; s++) {
					out.writeInt(hero.stats[s]);
				}
				for (int s = 0; s < 6; s++) {
					out.writeShort(hero.itemIds[s]);
				}
				int rows = hero.waypoints != null ? hero.waypoints.length : 0;
				out.writeByte(rows);
				for (int r = 0; r < rows; r++) {
					out.writeShort(hero.waypoints[r][0]);
				}
			}
			out.writeShort(bag.size());
			for (int i = 0; i < bag.size(); i++) {
				EquipmentData it = (EquipmentData) bag.elementAt(i);
				out.writeShort(it.id);
				out.writeShort(it.count);
			}
			out.writeShort(frameSets.length);
			for (int i = 0; i < frameSets.length; i++) {
				out.writeByte(frameSets[i].counter);
			}
			out.writeShort(activeIds.size());
			for (int i = 0; i < activeIds.size(); i++) {
				out.writeShort(((Integer) activeIds.elementAt(i)).intValue());
			}
			out.writeShort(GameData.switches.length);
			for (int i = 0; i < GameData.switches.length; i++) {
				out.writeBoolean(GameData.switches[i]);
			}
			out.writeBoolean(hiddenUnlocked);
			out.close();
			byte[] data = bytes.toByteArray();
			rs = javax.microedition.rms.RecordStore.openRecordStore("save" + slot, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			MainScreen.slotFlags[slot] = (byte) heroes[partyOrder[0]].level;
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeStore(rs);
	}

	/**
	 * Reads record store "save<slot>" back in the order saveRecord wrote it, re-activates the
	 * saved missions and asks the map for the saved map pair with the party on the saved tile.
	 */
	public void loadRecord(int slot) {
		javax.microedition.rms.RecordStore rs = null;
		try {
			rs = javax.microedition.rms.RecordStore.openRecordStore("save" + slot, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			in.readByte();
			short mapX = in.readShort();
			short mapY = in.readShort();
			short tileX = in.readShort();
			short tileY = in.readShort();
			byte dir = in.readByte();
			Camera.gold = in.readInt();
			Camera.points = in.readShort();
			Camera.sharedPoints = in.readInt();
			// A load from the title just after start-up finds no cast yet, and a loaded game keeps
			// nothing of the one before: the cast is built anew, as for a new game.
			heroes = new Camera[GameData.generalValues.length];
			partyOrder = new short[heroes.length];
			for (int h = 0; h < heroes.length; h++) {
				heroes[h] = new Camera(h);
			}
			partySize = in.readByte();
			for (int i = 0; i < partyOrder.length; i++) {
				partyOrder[i] = in.readShort();
			}
			activeHero = in.readShort();
			int count = in.readByte();
			for (int h = 0; h < count && h < heroes.length; h++) {
				Camera hero = heroes[h];
				hero.level = in.readByte();
				hero.experience = in.readInt();
				int hp = in.readInt();
				int mp = in.readInt();
				hero.active = in.readBoolean();
				hero.visible = in.readBoolean();
				hero.rank = in.readByte();
				for (int s = 0; s < 8; s++) {
					hero.stats[s] = in.readInt();
				}
				for (int s = 0; s < 6; s++) {
					hero.itemIds[s] = in.readShort();
					hero.equipment[s] = null;
					if (hero.itemIds[s] >= 0) {
						hero.equipment[s] = new EquipmentData();
						hero.equipment[s].init(hero.itemIds[s]);
					}
				}
				int rows = in.readByte();
				for (int r = 0; r < rows; r++) {
					short skill = in.readShort();
					if (hero.waypoints != null && r < hero.waypoints.length) {
						hero.waypoints[r][0] = skill;
					}
				}
				hero.recalculate();
				hero.hp = Math.min(hp, hero.maxHp);
				hero.mp = Math.min(mp, hero.maxMp);
			}
			bag.removeAllElements();
			count = in.readShort();
			for (int i = 0; i < count; i++) {
				EquipmentData it = new EquipmentData();
				it.init(in.readShort());
				it.count = in.readShort();
				bag.addElement(it);
			}
			count = in.readShort();
			for (int i = 0; i < count; i++) {
				byte counter = in.readByte();
				if (i < frameSets.length) {
					frameSets[i].counter = counter;
					frameSets[i].active = 0;
				}
			}
			activeIds.removeAllElements();
			activeRects.removeAllElements();
			activeRectIndex = -1;
			count = in.readShort();
			for (int i = 0; i < count; i++) {
				drawRecordPreview(in.readShort());
			}
			count = in.readShort();
			for (int i = 0; i < count; i++) {
				boolean on = in.readBoolean();
				if (i < GameData.switches.length) {
					GameData.switches[i] = on;
				}
			}
			hiddenUnlocked = in.readBoolean();
			in.close();
			clearSelection();
			activeLayer = -1;
			phase = -1;
			moveUnitTo(mapX, mapY);
			for (int i = 0; i < partySize; i++) {
				heroes[partyOrder[i]].placeAt(tileX, tileY, (short) -1, (short) -1, dir);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeStore(rs);
	}

	// Second names of members, kept for the lines that call them by these names. Each does
	// exactly what the call it names does.
	static final Renderer renderer = Renderer.font;

	static final Tutorials tutorial = mapState;

	private boolean hitTest(int px, int py, int x, int y, int w, int h) { return drawFrame(px, py, x, y, w, h); }
	private boolean inRect(int px, int py, int x, int y, int w, int h) { return drawFrame(px, py, x, y, w, h); }
	private void startCommand(byte prev, byte next) { changeState(prev, next); }
	private void keyTyped(int key) { onRepeat(key); }
	private void addItem(int id) { grantItems(id); }
	private void startEvent(byte item) { startBattle(item); }
	private void buildItemList(int slot, Camera hero) { listEquipment(slot, hero); }
	private void collectItemsOfKind(int type) { listConsumables(type); }
	private void showComparison(int kind, EquipmentData a, EquipmentData b) { computeDelta(kind, a, b); }
	private void playStory(Story target, short slot, String path) { loadDialog(target, slot, path); }
	private void handleSelectionKey(int key) { onItemListKey(key); }
	private void handleQuantityKey(int key) { onSellQuantityKey(key); }
	private void handleAttackKey(int key) { onUseTargetKey(key); }
	private void handleModeKey(int key) { onItemActionKey(key); }
	private void handleShopKey(int key) { onQuantityChange(key); }
	private void handleUnitSelectKey(int key) { onEquipTargetKey(key); }
	private void handleMoveConfirmKey(int key) { onEquipConfirmKey(key); }
	private void onArrowCommand(int key) { handleScrollKey(key); }
	private void onInventoryCommand(int key) { handleRosterKey(key); }
	private void onTargetPick(int key) { handleTurnKey(key); }
	private void onRuneCommand(int key) { handleUnitMenuKey(key); }
	private void onAudioCommand(int key) { handleSpellKey(key); }
	private void onRecipePick(int key) { handleRecipeKey(key); }
	private void handleItemListKey(int key) { handleItemSelect(key); }
	private void handleIdleKey(int key) { onNotSellableKey(key); }
	private void handleConfirmKey(int key) { onSoldKey(key); }
	private void handleHintKey(int key) { onUnusableKey(key); }
	private void handleMessageKey(int key) { onItemNoticeKey(key); }
	private void handleStatusKey(int key) { onCannotEquipKey(key); }
	private void handleInfoKey(int key) { onEquipLevelTooLowKey(key); }
	private void handleDialogKey(int key) { onUseLevelTooLowKey(key); }
	private void handleBackKey(int key) { onMapStep(key); }
	private void handleOptionsKey(int key) { onMapAdvance(key); }
	private void onSlotPick(int key) { handleBuyKey(key); }
	private void onItemPick(int key) { handleCommandMenu(key); }
	private void onVideoCommand(int key) { handleLearnKey(key); }
	private void onMissionCommand(int key) { handleEquipKey(key); }
	private void handleEdgeKey(int key) { handleStartGame(key); }
	private void onItemKey(int key) { handleBuyKey(key); }
	private void onSlotKey(int key) { handleCommandKey(key); }
	private void onPageKey(int key) { handleMapKey(key); }
	private void onRecordKey(int key) { handleRosterKey(key); }
	private void onStepKey(int key) { handleCancelKey(key); }
	private void onTurnKey(int key) { handleScrollKey(key); }
	private void onUnitKey(int key) { handleExitKey(key); }
	private void onRangeKey(int key) { advanceTextStep(key); }
	private void onFocusKey(int key) { handleGateKey(key); }
	private void onPickKey(int key) { handleCommandMenu(key); }
	private void onTargetKey(int key) { handleTurnKey(key); }
	private void onGridKey(int key) { handleUnitMenuKey(key); }
	private void onMenuKey(int key) { handleItemKey(key); }
	private void onLevelKey(int key) { handleSkillKey(key); }
	private void onPauseKey(int key) { handleSpellKey(key); }
	private void onDialogKey(int key) { handleLearnKey(key); }
	private void onRecipeKey(int key) { handleRecipeKey(key); }
	private void onHeroKey(int key) { handleUnitKey(key); }
	private void onMissionKey(int key) { handleEquipKey(key); }
	private void refreshBackground() { renderScene(); }
	private void prepareChoice() { drawFrameSet(); }
	private void initTradeMenu() { resetSelection(); }
	private void initPickMenu() { startTabs(); }
	private void runCommand(ScriptEvent event) { runEvent(event); }
	private boolean applyMove(short moveY, byte mode) { return start2(moveY, mode); }
	private void resetScene() { stopMusic(); }
	private boolean showRecovery(int[][] a, int[][] b, int[][] c) { return computeGridDiff(a, b, c); }
	private void confirmSelection() { handleSubPhase(); }
	private void changeMode(byte item) { startBattle(item); }
	private void setActive(boolean flag) { setVerbose(flag); }

	/**
	 * While a script runs (state 3), the actor of each walk (type 0) of the running group takes
	 * one step per tick, as the map turn steps the leader; updateWithTriggers counts the walk's
	 * tiles down in args[3]. Script walks go where the script sends them, blocked or not. The
	 * party follows a walking leader.
	 */
	private void stepScriptWalkers() {
		for (int i = 0; selectedIndex == 3 && actors != null && i < phase2 && frameCounter + i < actors.length; ++i) {
			ScriptEvent event = actors[frameCounter + i];
			if (event.type != 0 || event.done || event.args[3] <= 0) { continue; }
			MapObject walker = event.args[0] == 0 ? heroes[event.args[1]] : null;
			for (int k = 0; walker == null && k < gameState.map.objects.length; ++k) {
				if (gameState.map.objects[k].mapId == event.args[1]) { walker = gameState.map.objects[k]; }
			}
			if (walker == null || walker.state != 1) { continue; }
			if (walker == heroes[activeHero]) { heroes[activeHero].recordStep(); }
			walker.updateWithTriggers();
			if (walker == heroes[activeHero]) { advanceTurn(); }
		}
	}
}
