import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;


/**
 * Battle screen state holder; onRepeat, stop2 and reset each dispatch on selectedIndex, so a state
 * number must be handled consistently across input, drawing and per-tick update.
 */
public class BattleScreen extends GameScreen {
	public byte turnSide;
	public Mission[] frameSets;
	public Vector pendingEvents = new Vector<>();
	public Vector pendingActions = new Vector<>();
	public int selectedSlot = -1;
	public static Slot[] loadedSprites = new Slot[GameData.limits[7]];
	// one bit per loaded sprite entry, 31 entries per int
	public static int[] spriteFlags = new int[GameData.limits[7] / 31 + (GameData.limits[7] % 31 == 0 ? 0 : 1)];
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
	public static Cursor gameState;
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
		gameState = new Cursor(this);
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
				handleNoticeKey(key);
				break;
			case 56:
				handleCastleKey(key);
				break;
			case 57:
				handleRecruitKey(key);
				break;
			case 58:
				handleTargetConfirmKey(key);
				break;
			case 60:
				handlePromptKey(key);
				break;
			case 61:
				handleAlertKey(key);
				break;
			case 62:
				handleWarningKey(key);
				break;
			case 63:
				handleEndTurnKey(key);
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
				drawStoryScreen(exitPending, story.lines[story.index]);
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
				drawTargetPicker(231, (360 - (18 + partySize * 64)) / 2, 178, 18 + partySize * 64, currentPlayer.kind == 11 ? -1 : (int) unitIndex,
						(int[][][]) null);
				break;
			case 57:
				drawCommandPanel(175, 22, false);
				drawHeroDetail(274, 116, 92, 126, levelData, heroes[partyOrder[unitIndex]]);
				break;
			case 59:
				drawCommandPanel(175, 22, false);
				drawTargetPicker(231, (360 - (18 + partySize * 64)) / 2, 178, 18 + partySize * 64, currentPlayer.kind == 11 ? -1 : (int) unitIndex, mapTiles);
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
						GameData.skillData[heroes[partyOrder[unitIndex]].skills[availableIndexes[selectedItem]][0]].targetMode == 1 ? -1 : (int) elementType, (int[][][]) null);
				break;
			case 67:
				drawSkillMenu(175, 22, heroes[partyOrder[unitIndex]], availableIndexes, true);
				drawTargetPicker(231, (360 - (18 + partySize * 64)) / 2, 178, 18 + partySize * 64,
						GameData.skillData[heroes[partyOrder[unitIndex]].skills[availableIndexes[selectedItem]][0]].targetMode == 1 ? -1 : (int) elementType, mapTiles);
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
				onRelease(sprites[24][34]);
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
		heroes[activeHero].applyInput(gameState.input.keyState);
		if (currentBoard != null) {
			if (heroes[activeHero].controlType == 1 && heroes[activeHero].status == 2) {
				// A trigger id equal to limits[21] means no trigger, so move selection opens
				// instead of a sprite lookup.
				if (currentBoard.triggerId != GameData.limits[21]) {
					// A non-negative player index creates a player; otherwise the sprite's stored
					// command and argument are run.
					if (loadedSprites[currentBoard.triggerId].getPlayerIndex() >= 0) {
						createPlayer(loadedSprites[currentBoard.triggerId].getPlayerIndex());
					} else {
						handleCommand(loadedSprites[currentBoard.triggerId].getCommand(), loadedSprites[currentBoard.triggerId].getArgument());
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
	}

	private void advanceCounter() {
		ended = true;
		// Counter 1 climbs one step per tick and stops at counter 0, never passing it.
		if (Renderer.counters[0][1] < Renderer.counters[0][0]) {
			Renderer.counters[0][1]++;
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
			if (story.index >= story.lines.length - 1) {
				story.reset();
				changeState(selectedIndex, (byte) 3);
			} else {
				story.index++;
				// Text y is 10 rows of 16 pixels (160) in mode 0, otherwise 6 rows (96).
				Renderer.showText(1, (int[][]) null, story.lines[story.index], 0, (mode == 0 ? 10 : 6) * 16);
			}
			selectedRow[2] = 0;
		}
	}

	private void transitionAfterDelay() {
		ended = true;
		// Shows the events layout after 6 ticks, then restarts the count.
		if (++frameCount > 5) {
			frameCount = 0;
			owner.layout.show(this, owner.events, (byte) 0, true);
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

	// ---- from piece 2 ----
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
			if (!containsItem(currentItem))
			{
				filterItemsByKind(0);
				Renderer.initList(1, 230, 273, GameData.listBounds[0], GameData.listBounds[1], filteredItems.size());
				selectedItem = 0;
				selectedGroup = 0;
				scrollStep = 0;
				if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size())
				{
					currentItem = (Item)filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
					Renderer.setPanel(0, sprites[6][currentItem.iconId], (int[][][])null, 0, 84);
				}
				else
				{
					currentItem = null;
				}
			}
			if (mapState.pending)
			{
				// Leaves the pending state only once the position is inside; otherwise the other
				// message keeps showing.
				if (Renderer.isInside(mapState.position[0], mapState.position[1], 0))
				{
					mapState.pending = false;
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
            level = GameData.levelTable[7];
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
            SoundPlayer.instance.release(heroes[i].x);
        }
        if (gameState.extraLayer != null)
        {
            for (int i = 0; i < gameState.extraLayer.units.length; i++)
            {
                SoundPlayer.instance.release(gameState.extraLayer.units[i].x);
            }
            gameState.extraLayer = null;
        }
        gameState.layerData = null;
        gameState.layerCache = null;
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
                SoundPlayer.instance.release(story.soundId);
                story.soundId = -1;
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
                Renderer.setPanel(1, (int[][])null, story.pages[story.current], 0, (mode == 0 ? 10 : 6) * 16);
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
                playSound((short)(301 + story.info[story.current][2]));
                Renderer.begin(1);
                Renderer.showMessage(story.pages[story.current][story.page], 616, 32, 0);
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
					if (param2 && frameSets[param1].conditions[i][1] == gameState.mapId && currentBoard != null && frameSets[param1].conditions[i][2] == currentBoard.spriteId)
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
				hiddenTriggered = true;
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
			handleCommand(loadedSprites[currentBoard.spriteId].eventId(), loadedSprites[currentBoard.spriteId].eventArg());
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

				if (gameState.mapId == frameSets[param1].mapId)
				{
					for (int _loc2_ = 0; _loc2_ < gameState.scene.units.length; _loc2_++)
					{
						if (gameState.scene.units[_loc2_].spriteId == frameSets[param1].spriteId)
						{
							gameState.scene.units[_loc2_].stateIndex = -1;
							gameState.scene.units[_loc2_].timer = 0;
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

				if (gameState.mapId == frameSets[id].mapId)
				{
					for (int k = 0; k < gameState.scene.units.length; k++)
					{
						if (gameState.scene.units[k].spriteId == frameSets[id].spriteId)
						{
							gameState.scene.units[k].stateIndex = (byte)(frameSets[id].stateValue - 1);
							gameState.scene.units[k].timer = 0;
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
						if (gameState.mapId == frameSets[param2].mapId)
						{
							for (var _loc3_ = 0; _loc3_ < gameState.scene.units.length; _loc3_++)
							{
								if (gameState.scene.units[_loc3_].spriteId == frameSets[param2].spriteId)
								{
									gameState.scene.units[_loc3_].stateIndex = (byte)(frameSets[param2].stateValue - 1);
									gameState.scene.units[_loc3_].timer = 0;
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
			// Script state is reset before onTap so the new script starts from its first step.
			phase2 = 1;
			advancePending = false;
			exitPending = false;
			changeState(selectedIndex, (byte)3);
			return true;
		}
	}

	// ---- from piece 3 ----
	public Controller[] actors;
	public byte[] actorStates;


	// Reads the event records of the given event out of its event file and builds one Controller per record.
	private void parseEvents(short main, byte sub)
	{
		loadEventData(main, sub);

		// Records are read back to back from the loaded buffer: short type, short index, boolean
		// flag, then type-specific arguments.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(actorStates));
		Vector vec = new Vector();
		int next = 0;

		try
		{	
			while(next < actorStates.length)
			{	
				Controller a = new Controller();

				a.type = dis.readShort();
				a.index = dis.readShort();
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

			actors = new Controller[vec.size()];
			for(int i = 0; i < actors.length; i++)
				actors[i] = ((Controller)vec.elementAt(i));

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
			dis.read(actorStates);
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

	// ---- from piece 4 ----
    public int pendingIndex = -1;
    public static short frameCounter;
    public Vector activeEffects = new Vector<>();
    public Vector effects = new Vector<>();
    public short dialogTimer;
    public byte mode2;
    public boolean hintShown = false;

    // Runs one step of a scripted event; sets event.done once the event has finished.
    private void runEvent(Controller event) {
        MapObject actor = null;
        int i;
        switch(event.type) {
            case 0:
                if (event.args[0] != 0) {
                    for(i = 0; i < gameState.map.objects.length; ++i) {
                        if (gameState.map.objects[i].id == event.args[1]) {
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
                    actor.setAction((byte)event.args[8], false);
                    actor.setDirection((byte)event.args[2]);
                    if (event.args[3] == 0) {
                        actor.setState((byte)0, false);
                        if (actor.scriptTimer == 0 && actor.frame == 0) {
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

                    actor.setAction(actor.defaultAction, false);
                    actor.scriptTimer = -1;
                    if (actor.repeatMode == 0) {
                        actor.setAnimation((byte)-1, (byte)-1);
                    } else {
                        actor.setAnimation((byte)event.args[4], (byte)event.args[6]);
                        actor.frame = SoundPlayer.instance.animationLength(actor.spriteId, actor.animId) - 1;
                    }
                } else {
                    event.done = true;
                }
                break;
            case 1:
                if (event.args[0] != 0) {
                    for(i = 0; i < gameState.map.objects.length; ++i) {
                        if (gameState.map.objects[i].id == event.args[1]) {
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
                        if (actor.kind == 0 && actor.id == activeHero) {
                            // Center the view on the leader, clamped to the map
                            Camera.viewX = (short)(actor.px - 320 + 8);
                            if (Camera.viewX < 0) {
                                Camera.viewX = 0;
                            } else if (Camera.viewX + 640 > gameState.map.width) {
                                Camera.viewX = (short)Math.max(0, gameState.map.width - 640);
                            }

                            Camera.viewY = (short)(actor.py - 180 + 8);
                            if (Camera.viewY < 0) {
                                Camera.viewY = 0;
                            } else if (Camera.viewY + 360 > gameState.map.height) {
                                Camera.viewY = (short)Math.max(0, gameState.map.height - 360);
                            }
                        }

                        actor.setAction(actor.defaultAction, false);
                        actor.setDirection((byte)event.args[4]);
                        actor.setState((byte)0, true);
                        actor.path = (int[][])null;
                        event.done = true;
                    } else if (actor.path == null) {
                        if (actor.isAt(actor.tileX * 16, actor.tileY * 16)) {
                            actor.setAction((byte)event.args[5], false);
                            actor.setDestination((short)event.args[2], (short)event.args[3]);
                            actor.findPath();
                            actor.setState((byte)1, true);
                        }
                    } else if (actor.pathStep >= actor.path.length) {
                        actor.setAction(actor.defaultAction, false);
                        actor.setDirection((byte)event.args[4]);
                        actor.setState((byte)0, true);
                        actor.path = (int[][])null;
                        event.done = true;
                        return;
                    } else {
                        actor.setDirection((byte)actor.path[actor.pathStep][2]);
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
                        if (gameState.map.objects[i].id == event.args[1]) {
                            actor = gameState.map.objects[i];
                            break;
                        }
                    }
                } else {
                    if (!heroes[event.args[1]].visible) {
                        if (!heroes[event.args[1]].inParty) {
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
                    if (actor.scriptTimer == 0 && actor.frame == 0) {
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
                            actor.frame = SoundPlayer.instance.animationLength(actor.spriteId, actor.animId) - 1;
                        }
                    }
                } else {
                    event.done = true;
                }
                break;
            case 3:
                if (event.args[0] == 0) {
                    if (heroes[event.args[1]].visible) {
                        if (!heroes[event.args[1]].inParty) {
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
                short leaderX = heroes[activeHero].px;
                short leaderY = heroes[activeHero].py;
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
                    heroes[partyOrder[member]].px = leaderX;
                    heroes[partyOrder[member]].py = leaderY;
                    heroes[partyOrder[member]].setDirection((byte)leaderDirection);
                    heroes[partyOrder[member]].setState((byte)0, true);
                    heroes[partyOrder[member]].resetFollow();
                }

                event.done = true;
                break;
            case 5:
                if (!heroes[event.args[0]].inParty) {
                    partyOrder[partySize] = (short)event.args[0];
                    heroes[partyOrder[partySize]].inParty = heroes[partyOrder[partySize]].joined = true;
                    if (!heroes[partyOrder[partySize]].visible) {
                        SoundPlayer.instance.load("/s/" + heroes[partyOrder[partySize]].spriteId + ".otr", heroes[partyOrder[partySize]].spriteId);
                    }

                    // Place the new member on the last member's trail, or on the last member itself
                    if (heroes[partyOrder[partySize - 1]].trail[heroes[partyOrder[partySize - 1]].trailIndex][1] != -1) {
                        heroes[partyOrder[partySize]].px = heroes[partyOrder[partySize - 1]].trail[heroes[partyOrder[partySize - 1]].trailIndex][1];
                        heroes[partyOrder[partySize]].py = heroes[partyOrder[partySize - 1]].trail[heroes[partyOrder[partySize - 1]].trailIndex][2];
                        heroes[partyOrder[partySize]].setDirection((byte)heroes[partyOrder[partySize - 1]].trail[heroes[partyOrder[partySize - 1]].trailIndex][0]);
                        heroes[partyOrder[partySize]].tileX = (short)(heroes[partyOrder[partySize]].px / 16);
                        heroes[partyOrder[partySize]].tileY = (short)(heroes[partyOrder[partySize]].py / 16);
                    } else {
                        heroes[partyOrder[partySize]].tileX = heroes[partyOrder[partySize - 1]].tileX;
                        heroes[partyOrder[partySize]].tileY = heroes[partyOrder[partySize - 1]].tileY;
                        heroes[partyOrder[partySize]].px = heroes[partyOrder[partySize - 1]].px;
                        heroes[partyOrder[partySize]].py = heroes[partyOrder[partySize - 1]].py;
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
                        heroes[partyOrder[slot]].inParty = heroes[partyOrder[slot]].joined = false;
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
                heroes[event.args[0]].applyStatus((byte)event.args[1], 5);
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
                    pageIndex = (byte)event.args[2];
                    matchIndex = (short)event.args[3];
                    arena = (short)event.args[4];
                    maType = 0;
                    ac_init = 0;
                    animFrame = 0;
                    this.selectedRow[2] = this.selectedRow[1] = this.selectedRow[0] = 0;
                    Renderer.instance.setPalette(new int[]{0, 2039583, 3355443, 4671303, 6052956, 7368816, 8750469, 10066329, 11382189, 12763842, 14079702, 16777215});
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
                    event.state[0] = Camera.viewX;
                    event.state[1] = Camera.viewY;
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
                            event.state[1] += event.state[2] * GameData.dy[event.args[0]];
                            if (event.state[1] >= 0 && event.state[1] <= gameState.map.height - 360) {
                                Camera.viewY = (short)event.state[1];
                            }

                            event.state[3] -= Math.abs(event.state[2] * GameData.dy[event.args[0]]);
                            break;
                        case 1:
                        case 3:
                            event.state[0] += event.state[2] * GameData.dx[event.args[0]];
                            if (event.state[0] >= 0 && event.state[0] <= gameState.map.width - 640) {
                                Camera.viewX = (short)event.state[0];
                            }

                            event.state[3] -= Math.abs(event.state[2] * GameData.dx[event.args[0]]);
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
                    heroes[partyOrder[member]].warpTo((short)event.args[2], (short)event.args[3], (short)-1, (short)-1, (byte)event.args[4]);
                }

                heroes[activeHero].target = -1;
                app.controller.show(this, app.brandedApp, (byte)3, !hasTarget);
                event.done = true;
                GameScreen.buttonImage = null;
                GameScreen.containerImage = null;
                GameScreen.backgroundImage = null;
                GameScreen.panelImage = null;
                break;
            case '\u000e':
                int conditionMap = event.args[4] == -1 ? gameState.mapIndex : event.args[4];
                if (heroIndex == -1) {
                    GameData.mapStates[conditionMap][6] = (byte)((event.args[0] == 1 ? 7 : 0) + event.args[1]);
                    if (GameData.mapStates[conditionMap][6] % 7 >= 5) {
                        GameData.mapStates[conditionMap][7] = (byte)event.args[2];
                    } else if (GameData.mapStates[conditionMap][6] % 7 >= 4 && conditionMap == gameState.mapIndex) {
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
                    GameData.mapStates[conditionMap][6] = 0;
                    heroIndex = -1;
                } else {
                    if (heroIndex == 0) {
                        event.done = true;
                    }

                    if (event.done) {
                        GameData.mapStates[conditionMap][6] = 0;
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
                    previousIndex = this.selectedIndex;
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
                            Camera.money = Camera.money - event.args[2] < 0 ? 0 : Camera.money - event.args[2];
                        } else {
                            Camera.money += event.args[2];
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
                    if (GameData.mapStates[targetMap][2] != event.args[1]) {
                        GameData.mapStates[targetMap][2] = (byte)event.args[1];
                        if (this.soundEnabled && targetMap == gameState.mapIndex) {
                            this.musicIndex = GameData.mapStates[targetMap][2];
                            this.playTrack(this.musicIndex, -1);
                        }
                    }
                } else if (GameData.mapStates[targetMap][1] != event.args[1]) {
                    SoundPlayer.instance.unload(397);
                    unloadImages(uiImages, new int[]{7, 9, 29});
                    GameData.mapStates[targetMap][1] = (byte)event.args[1];
                    switch(GameData.mapStates[gameState.mapIndex][1]) {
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
                        if (((Camera)heroes[event.args[0]]).level < GameData.limits[22]) {
                            heroes[event.args[0]].levelUp();
                        }
                    }
                } else {
                    for(i = 0; i < heroes.length; ++i) {
                        for(int j = 0; j < event.args[1]; ++j) {
                            if (((Camera)heroes[i]).level < GameData.limits[22]) {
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
                Renderer.instance.setPalette(new int[]{0, 2039583, 3355443, 4671303, 6052956, 7368816, 8750469, 10066329, 11382189, 12763842, 14079702, 16777215});
                this.changeState(this.selectedIndex, (byte)9);
                event.done = true;
                break;
            case '\u0015':
                if (event.args[0] != 0) {
                    for(i = 0; i < gameState.map.objects.length; ++i) {
                        if (gameState.map.objects[i].id == event.args[1]) {
                            actor = gameState.map.objects[i];
                            break;
                        }
                    }
                } else {
                    actor = heroes[event.args[1]];
                }

                if (actor != null) {
                    actor.emoteType = (byte)(event.args[2] + -1);
                    if (actor.emoteTimer == -1) {
                        actor.emoteFrame = 0;
                        actor.emoteTimer = (short)event.args[3];
                        if (actor.emoteTimer == -1) {
                            event.done = true;
                            return;
                        }
                    }

                    if (actor.emoteTimer == 0 && actor.emoteFrame == 0) {
                        event.done = true;
                    }

                    if (!hasTarget && !event.done) {
                        return;
                    }

                    if (hasTarget) {
                        event.done = true;
                    }

                    actor.emoteType = -1;
                    actor.emoteFrame = 0;
                    actor.emoteTimer = -1;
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
                        hero.rank = (byte)(sign * event.args[3]);
                        if (hero.rank < 0) {
                            hero.rank = 0;
                        }
                        break;
                    case 1:
                        hero.level += sign * event.args[3];
                        hero.level = (byte)Math.max(0, Math.min(hero.level, GameData.limits[22]));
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
                        hero.exp += sign * event.args[3];
                        if (hero.exp < 0) {
                            hero.exp = 0;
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
                            Block.active[gameState.map.objects[i].id] = true;
                            Block.blocking[gameState.map.objects[i].id] = true;
                        }
                    }
                } else {
                    for(i = 0; i < gameState.map.objects.length; ++i) {
                        if (gameState.map.objects[i].category == 1) {
                            Block.active[gameState.map.objects[i].id] = false;
                            Block.blocking[gameState.map.objects[i].id] = false;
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
                    event.state[0] = Camera.viewX;
                    event.state[1] = Camera.viewY;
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
                    Camera.viewX = (short)event.state[3];
                    Camera.viewY = (short)event.state[4];
                    event.done = true;
                    return;
                }

                int offsetX = event.state[0] - event.state[3];
                int offsetY = event.state[1] - event.state[4];
                if (offsetX == 0 && offsetY == 0) {
                    Camera.viewX = (short)event.state[3];
                    Camera.viewY = (short)event.state[4];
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
                        Camera.viewX = (short)(event.state[0] + 640 > gameState.map.width ? gameState.map.width - 640 : event.state[0]);
                    }

                    if (offsetY != 0) {
                        event.state[1] += deltaY;
                        event.state[1] = event.state[1] < 0 ? 0 : event.state[1];
                        Camera.viewY = (short)(event.state[1] + 360 > gameState.map.height ? gameState.map.height - 360 : event.state[1]);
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
                    Camera.partyMerged = false;
                    heroes[activeHero].setAction((byte)4, true);
                    heroes[activeHero].setDirection(heroes[activeHero].direction);
                    if (event.args[1] == 0) {
                        for(i = 0; i < partySize; ++i) {
                            if (partyOrder[i] != activeHero) {
                                heroes[partyOrder[i]].visible = true;
                                heroes[partyOrder[i]].setDirection(heroes[activeHero].direction);
                                heroes[partyOrder[i]].tileX = heroes[activeHero].tileX;
                                heroes[partyOrder[i]].tileY = heroes[activeHero].tileY;
                                heroes[partyOrder[i]].px = heroes[activeHero].px;
                                heroes[partyOrder[i]].py = heroes[activeHero].py;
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
                    Camera.partyMerged = true;
                    heroes[activeHero].setAction((byte)8, true);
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
                    mapState.kind = (byte)event.args[0];
                    mapState.params = new short[2];
                    mapState.params[0] = (short)event.args[1];
                    mapState.params[1] = (short)event.args[2];
                    this.loadDialog(mapState, (short)event.args[3], "/bin/dialog" + event.args[4] + ".bin");
                    previousIndex = this.selectedIndex;
                    mapState.active = true;
                    switch(mapState.kind) {
                        case 0:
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

	// ---- from piece 5 ----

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

	public short dialogTable[][];
	public static boolean confirmed;
	public short savedState[] = new short[5];
	public short savedPositions[][];
	public short reachableIndices[];
	public static byte menuIndex;
	public boolean bonusUnlocked;
	public boolean blocked;
	public short moveY;

	public void updateState() {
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

	public void requestMove(short moveY, byte mode) {
		this.moveY = moveY;
		mode2 = mode;
		// While the bonus is unlocked and setting 1 is off, the move is bypassed and a battle
		// starts instead.
		if (bonusUnlocked && !GameData.settings[1]) {
			blocked = false;
			startBattle((byte)1);
		} else if (applyMove(moveY, mode)) { heroes[activeHero].setState((byte)0, true); }
	}


	// ---- from piece 6 ----
	public short dialogIndex = -1;
	public boolean decreasing;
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
			changeState(selectedIndex, (byte)7);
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

	// ---- from piece 7 ----
    public short[] targetList;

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
                    if (loadedSprites[currentBoard.npcId].getSpriteId() >= 0) {
                        System.out.println("s_currentNPC.m_s_ID=" + currentBoard.npcId);
                        // NPC ids 530 through 566 inclusive start battle 4 while flag 4 is unset,
                        // whether or not the slot has a sprite id; the id is tested in both
                        // branches so this rule wins over the sprite and position handlers.
                        if ((currentBoard.npcId >= 530) && (currentBoard.npcId <= 566) && !GameData.flags[4]) {
                            System.out.println("s_currentNPC.m_s_ID222222=" + currentBoard.npcId);
                            startBattle((byte) 4);
                        } else {
                            createPlayer(loadedSprites[currentBoard.npcId].getSpriteId());
                        }
                    } else if ((currentBoard.npcId >= 530) && (currentBoard.npcId <= 566) && !GameData.flags[4]) {
                        startBattle((byte) 4);
                    } else {
                        handleCommand(loadedSprites[currentBoard.npcId].getX(), loadedSprites[currentBoard.npcId].getY());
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
                if (GameData.costTable[gameState.mapY][3] < 0) {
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
                if (!GameData.visited[1]) {
                    level = GameData.texts[38];
                    changeState(selectedIndex, (byte) 31);
                    heroes[activeHero].setAnimation((byte) 0, true);
                } else if (gameState.mapX == GameData.limits[17] && gameState.mapY == GameData.limits[18]) {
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
                selectedItem = drawTabs(key, renderer.listTop, renderer.listHeight, selectedItem);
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
            story.reset();
            renderer.tileSets = (int[][][][]) null;
            changeState(selectedIndex, (byte) 3);
        } else if (command != 0) {
            // The second flag mirrors the first; a frame only advances on a call where they
            // already match. So while the first flag is non-zero, the animation steps on every
            // other call.
            if (renderer.frameFlags[0][1] != renderer.frameFlags[0][0]) {
                renderer.frameFlags[0][1] = renderer.frameFlags[0][0];
            } else {
                renderer.frameIndex[0] += renderer.frameStep[0];
                renderer.frameFlags[0][1] = 0;
                // When the frame runs past the current tile set, the story moves to the next
                // block, then to the next page, and ends after the last block of the last page.
                if (renderer.frameIndex[0] >= renderer.tileSets[0].length) {
                    if (story.blockIndex >= story.pages[story.pageIndex].length - 1) {
                        if (story.pageIndex >= story.pages.length - 1) {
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
                                story.reset();
                                // Tile sets are dropped after the reset, so later frame checks
                                // must not run until an animation is loaded again.
                                renderer.tileSets = (int[][][][]) null;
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
                        story.pageIndex++;
                        story.blockIndex = 0;
                        stopMusic();
                        // Each new page restarts the music, using 301 plus the page's third flag
                        // as the track id.
                        playMusic((short) (301 + story.flags[story.pageIndex][2]));
                    } else {
                        story.blockIndex++;
                    }
                    renderer.loadAnimation(story.pages[story.pageIndex][story.blockIndex], 616, 32, 0);
                }
                renderer.advanceFrame(0);
            }
        }
    }

    private void onMapAdvance(int command) {
        if (!hasTarget && exitPending && owner.pendingKeyCode == -6) {
            setVerbose(true);
            story.reset();
            changeState(selectedIndex, (byte) 3);
        } else if (command != 0) {
            if (story.pageIndex >= story.pages.length - 1) {
                if (pendingTutorial && GameData.flags[1] && !GameData.flags[15]) {
                    pendingTutorial = false;
                    startBattle((byte) 15);
                } else {
                    story.reset();
                    changeState(selectedIndex, (byte) 3);
                }
            } else {
                story.pageIndex++;
            }
        }
    }

    private void onScrollCycle(int command) {
        if (!hasTarget && exitPending && owner.pendingKeyCode == -6) {
            setVerbose(true);
            story.reset();
            changeState(selectedIndex, (byte) 3);
        } else if (pendingCount == -1 && command != 0) {
            // The scroll is clamped at plus or minus (layouts.length - 1), and the two flags
            // record which end was reached.
            if (selectedRow[0] >= ResourceLoader.layouts.length - 1) {
                selectedRow[1] = 1;
                selectedRow[2] = 1;
            } else if (selectedRow[0] <= -(ResourceLoader.layouts.length - 1)) {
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
            gameState.savedX = gameState.baseX;
            clearSelection();
            resetGame();
            owner.layout.switchScreen(this, owner.controller, (byte) 1, true);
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
                selectedGroup = (short) (++selectedGroup % renderer.columnCount);
                // The flat list index is row * columnCount + column, e.g. row 2, column 1 with 3
                // columns gives 7. A cell past the end of filteredItems clears currentPlayer, so
                // later steps see null rather than a stale item.
                if (selectedItem * renderer.columnCount + selectedGroup < filteredItems.size()) {
                    currentPlayer = (Item) filteredItems.elementAt(selectedItem * renderer.columnCount + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -3:
                // Adding columnCount - 1 instead of subtracting 1 keeps the operand non-negative,
                // so the modulo never yields a negative column; with 3 columns, 0 becomes 2.
                selectedGroup = (short) ((selectedGroup + (renderer.columnCount - 1)) % renderer.columnCount);
                if (selectedItem * renderer.columnCount + selectedGroup < filteredItems.size()) {
                    currentPlayer = (Item) filteredItems.elementAt(selectedItem * renderer.columnCount + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -2:
                selectedItem = drawTabs(command, renderer.listTop, renderer.listHeight, selectedItem);
                if (selectedItem * renderer.columnCount + selectedGroup < filteredItems.size()) {
                    currentPlayer = (Item) filteredItems.elementAt(selectedItem * renderer.columnCount + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -1:
                selectedItem = drawTabs(command, renderer.listTop, renderer.listHeight, selectedItem);
                if (selectedItem * renderer.columnCount + selectedGroup < filteredItems.size()) {
                    currentPlayer = (Item) filteredItems.elementAt(selectedItem * renderer.columnCount + selectedGroup);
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
                    returnState = 11;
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
                            renderer.setupList(1, 246, 98, GameData.panelPos[0], GameData.panelPos[1], filteredItems.size());
                            if (selectedItem * renderer.columnCount + selectedGroup < filteredItems.size()) {
                                currentPlayer = (Item) filteredItems.elementAt(selectedItem * renderer.columnCount + selectedGroup);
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
                            renderer.setupList(1, 246, 98, GameData.panelPos[0], GameData.panelPos[1], filteredItems.size());
                            if (selectedItem * renderer.columnCount + selectedGroup < filteredItems.size()) {
                                currentPlayer = (Item) filteredItems.elementAt(selectedItem * renderer.columnCount + selectedGroup);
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
                selectedGroup = (short) (++selectedGroup % renderer.columnCount);
                if (selectedItem * renderer.columnCount + selectedGroup < filteredItems.size()) {
                    currentPlayer = (Item) filteredItems.elementAt(selectedItem * renderer.columnCount + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -3:
                selectedGroup = (short) ((selectedGroup + (renderer.columnCount - 1)) % renderer.columnCount);
                if (selectedItem * renderer.columnCount + selectedGroup < filteredItems.size()) {
                    currentPlayer = (Item) filteredItems.elementAt(selectedItem * renderer.columnCount + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -2:
                selectedItem = drawTabs(command, renderer.listTop, renderer.listHeight, selectedItem);
                if (selectedItem * renderer.columnCount + selectedGroup < filteredItems.size()) {
                    currentPlayer = (Item) filteredItems.elementAt(selectedItem * renderer.columnCount + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -1:
                selectedItem = drawTabs(command, renderer.listTop, renderer.listHeight, selectedItem);
                if (selectedItem * renderer.columnCount + selectedGroup < filteredItems.size()) {
                    currentPlayer = (Item) filteredItems.elementAt(selectedItem * renderer.columnCount + selectedGroup);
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
                selectedGroup = (short) (++selectedGroup % renderer.columnCount);
                if (selectedItem * renderer.columnCount + selectedGroup < filteredItems.size()) {
                    currentPlayer = (Item) filteredItems.elementAt(selectedItem * renderer.columnCount + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -3:
                selectedGroup = (short) ((selectedGroup + (renderer.columnCount - 1)) % renderer.columnCount);
                if (selectedItem * renderer.columnCount + selectedGroup < filteredItems.size()) {
                    currentPlayer = (Item) filteredItems.elementAt(selectedItem * renderer.columnCount + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -2:
                selectedItem = drawTabs(command, renderer.listTop, renderer.listHeight, selectedItem);
                if (selectedItem * renderer.columnCount + selectedGroup < filteredItems.size()) {
                    currentPlayer = (Item) filteredItems.elementAt(selectedItem * renderer.columnCount + selectedGroup);
                    renderer.loadPreview(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
                } else {
                    currentPlayer = null;
                }
                break;
            case -1:
                selectedItem = drawTabs(command, renderer.listTop, renderer.listHeight, selectedItem);
                if (selectedItem * renderer.columnCount + selectedGroup < filteredItems.size()) {
                    currentPlayer = (Item) filteredItems.elementAt(selectedItem * renderer.columnCount + selectedGroup);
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
                    returnState = 18;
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
                    if (renderer.isStepDone(mapState.positions[0], mapState.positions[1], 1)) {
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
                if (targetList != null) {
                    // Only the first entry proceeds to the animation; any other entry shows a
                    // message instead.
                    if (selectedItem == 0) {
                        renderer.loadAnimation(sprites[23][targetList[selectedItem]], 206, 176, 0);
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
                if (targetList != null) {
                    selectedItem = drawTabs(command, renderer.listTop, renderer.listHeight, selectedItem);
                }
                break;
            case -1:
                if (targetList != null) {
                    selectedItem = drawTabs(command, renderer.listTop, renderer.listHeight, selectedItem);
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

	// ---- from piece 8 ----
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
                    Renderer.setPreview(0, sprites[6][currentPlayer.iconId], (int[][][]) null, 0, 84);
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
                    selectedItem = moveCursor(-2, Renderer.gridRows, Renderer.visibleRows, selectedItem);
                    currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem);
                    break;
                } else {
                    return;
                }
            case -1:
                if (!filteredItems.isEmpty()) {
                    selectedItem = moveCursor(-1, Renderer.gridRows, Renderer.visibleRows, selectedItem);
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
            if (Renderer.textDelays[0][1] != Renderer.textDelays[0][0]) {
                Renderer.textDelays[0][1] = Renderer.textDelays[0][0];
            } else {
                int[] offsets = Renderer.textOffsets;
                offsets[0] = offsets[0] + Renderer.textSteps[0];
                Renderer.textDelays[0][1] = 0;
                // A line is finished once the offset passes its length; only then does the script
                // move to the next line, then the next scene, then close.
                if (Renderer.textOffsets[0] >= Renderer.textLines[0].length) {
                    if (story.line >= story.lines[story.scene].length - 1) {
                        if (story.scene >= story.lines.length - 1) {
                            // The owner is told the script is done before story.end(), so its
                            // effectType and nextPhase are set while the story still refers to it.
                            if (story.owner != null) {
                                story.owner.effectType = -1;
                                story.owner.nextPhase = 0;
                            }
                            story.end();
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
                        story.scene++;
                        story.line = 0;
                        resetScene();
                        // Music id is the scene's third data entry offset by 301, so a value of 4
                        // plays track 305.
                        playMusic((short) (story.sceneData[story.scene][2] + 301));
                    } else {
                        story.line++;
                    }
                    // Loads the text for the new line or scene; this runs only after line or scene
                    // was advanced above.
                    Renderer.setText(story.lines[story.scene][story.line], 616, 32, 0);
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
                this.pendingPhase = 31;
                // Compares by reference, so only the exact GameData.messages[47] instance triggers
                // event 17, and only while flag 17 is unset.
                if (this.message == GameData.messages[47] && !GameData.flags[17]) {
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
                        this.message = GameData.messages[25];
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
                        Renderer.setupGrid(1, 234, 90, GameData.gridSize[0], GameData.gridSize[1], this.filteredItems.size());
                        // Index into the list is row * gridColumns + column; a position past the
                        // list end leaves currentPlayer null, such as an empty list.
                        if ((this.selectedItem * Renderer.gridColumns) + this.selectedGroup < this.filteredItems.size()) {
                            this.currentPlayer = (EquipmentData) this.filteredItems.elementAt((this.selectedItem * Renderer.gridColumns) + this.selectedGroup);
                            Renderer.setPreview(0, sprites[6][this.currentPlayer.iconId], (int[][][]) null, 0, 84);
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
                    this.message = GameData.messages[34];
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
                        Renderer.setupGrid(1, 234, 90, GameData.gridSize[0], GameData.gridSize[1], this.filteredItems.size());
                        if ((this.selectedItem * Renderer.gridColumns) + this.selectedGroup < this.filteredItems.size()) {
                            this.currentPlayer = (EquipmentData) this.filteredItems.elementAt((this.selectedItem * Renderer.gridColumns) + this.selectedGroup);
                            Renderer.setPreview(0, sprites[6][this.currentPlayer.iconId], (int[][][]) null, 0, 84);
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
                        learned.load(heroes[partyOrder[unitIndex]].baseItemIds[cellOrder[menuIndex]]);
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
                learned.load(heroes[partyOrder[unitIndex]].baseItemIds[cellOrder[menuIndex]]);
                // Confirming restores the slot's base item by equipping a newly loaded copy.
                heroes[partyOrder[unitIndex]].equip(learned);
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
                    this.message = GameData.messages[26];
                    changeState(selectedIndex, (byte) 40);
                    return;
                }
                return;
            case -4:
                // Columns wrap with modulo gridColumns; stepping left adds gridColumns - 1 so
                // column 0 goes to the last one.
                this.selectedGroup = (short) (++this.selectedGroup % Renderer.gridColumns);
                // After every move currentPlayer is refreshed or set to null when the cell lies
                // past the list end, so confirm never uses a stale item.
                if ((this.selectedItem * Renderer.gridColumns) + this.selectedGroup < this.filteredItems.size()) {
                    this.currentPlayer = (EquipmentData) this.filteredItems.elementAt((this.selectedItem * Renderer.gridColumns) + this.selectedGroup);
                    Renderer.setPreview(0, sprites[6][this.currentPlayer.iconId], (int[][][]) null, 0, 84);
                    return;
                }
                this.currentPlayer = null;
                return;
            case -3:
                this.selectedGroup = (short) ((this.selectedGroup + (Renderer.gridColumns - 1)) % Renderer.gridColumns);
                if ((this.selectedItem * Renderer.gridColumns) + this.selectedGroup < this.filteredItems.size()) {
                    this.currentPlayer = (EquipmentData) this.filteredItems.elementAt((this.selectedItem * Renderer.gridColumns) + this.selectedGroup);
                    Renderer.setPreview(0, sprites[6][this.currentPlayer.iconId], (int[][][]) null, 0, 84);
                    return;
                }
                this.currentPlayer = null;
                return;
            case -2:
                this.selectedItem = moveCursor(-2, Renderer.gridRows, Renderer.visibleRows, this.selectedItem);
                if ((this.selectedItem * Renderer.gridColumns) + this.selectedGroup < this.filteredItems.size()) {
                    this.currentPlayer = (EquipmentData) this.filteredItems.elementAt((this.selectedItem * Renderer.gridColumns) + this.selectedGroup);
                    Renderer.setPreview(0, sprites[6][this.currentPlayer.iconId], (int[][][]) null, 0, 84);
                    return;
                }
                this.currentPlayer = null;
                return;
            case -1:
                this.selectedItem = moveCursor(-1, Renderer.gridRows, Renderer.visibleRows, this.selectedItem);
                if ((this.selectedItem * Renderer.gridColumns) + this.selectedGroup < this.filteredItems.size()) {
                    this.currentPlayer = (EquipmentData) this.filteredItems.elementAt((this.selectedItem * Renderer.gridColumns) + this.selectedGroup);
                    Renderer.setPreview(0, sprites[6][this.currentPlayer.iconId], (int[][][]) null, 0, 84);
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
                                        this.message = GameData.messages[38];
                                        this.frameCount = 0;
                                        changeState(selectedIndex, (byte) 31);
                                        return;
                                    }
                                    this.message = GameData.messages[44];
                                    this.frameCount = 0;
                                    changeState(selectedIndex, (byte) 82);
                                    return;
                                }
                                this.message = GameData.messages[43];
                                this.frameCount = 0;
                                changeState(selectedIndex, (byte) 82);
                                return;
                            }
                            int result = 0;
                            int i = 0;
                            // Only the first party member's level is checked.
                            if (i < this.partySize) {
                                if (((Camera) heroes[partyOrder[i]]).level == GameData.levelTable[21] || ((Camera) heroes[partyOrder[i]]).level > 96) {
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
                                this.message = GameData.messages[46];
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
                if (Camera.gold >= GameData.prices[this.reachableIndices[this.selectedItem]][0]) {
                    Camera.gold -= GameData.prices[this.reachableIndices[this.selectedItem]][0];
                    heroes[0].restore();
                    this.message = GameData.messages[18];
                    changeState(selectedIndex, (byte) 25);
                    return;
                }
                // On insufficient gold nextPhase 23 is set before showing message 16.
                this.nextPhase = 23;
                this.message = GameData.messages[16];
                changeState(selectedIndex, (byte) 24);
                return;
            default:
                return;
        }
    }


	// ---- from piece 9 ----
    public static byte actionChoice;
    public static byte useMode;
    public static byte memberIndex;

    // Item list: the soft keys and fire move focus between the category bar and the entries
    private void onItemListKey(int keyCode) {
        switch (keyCode) {
            // -7 first leaves list focus and goes back to the category bar; only a second press,
            // from the bar, leaves the screen, unless the tutorial is running, in which case it
            // only shows a hint.
            case -7:
                if (!listFocused) {
                    if (tutorial.active) {
                        tutorial.show(Tutorials.steps[4][1]);
                        break;
                    }
                    setScreen(screen, previousScreen);
                    break;
                }
                listFocused = false;
                if (tutorial.active) {
                    tutorial.show(Tutorials.steps[4][2]);
                }
                break;
            case -6:
            case -5:
                if (!listFocused) {
                    listFocused = true;
                    // The entry index is page times pageSize plus row; with a page size of 6, page
                    // 2 and row 3 give index 15, and an index past the end means the row is blank
                    // and nothing is selected.
                    if (page * Ui.pageSize + row < items.size()) {
                        selectedItem = (Item) items.elementAt(page * Ui.pageSize + row);
                        Ui.setPreview(0, images[6][selectedItem.id], (int[][][]) null, 0, 84);
                    } else {
                        selectedItem = null;
                    }
                    if (tutorial.active) {
                        tutorial.show(Tutorials.steps[4][3]);
                    }
                    break;
                }
                // Fire on a blank row does nothing, so the action screen never opens with a null
                // item.
                if (selectedItem != null) {
                    actionChoice = 0;
                    // Category 0 (the equipment list) uses the equip path; every other category
                    // uses the use path.
                    useMode = (byte) (category == 0 ? 0 : 1);
                    setScreen(screen, (byte) 43);
                }
                break;
            case -4:
                if (!listFocused) {
                    listFocused = true;
                    if (page * Ui.pageSize + row < items.size()) {
                        selectedItem = (Item) items.elementAt(page * Ui.pageSize + row);
                        Ui.setPreview(0, images[6][selectedItem.id], (int[][][]) null, 0, 84);
                    } else {
                        selectedItem = null;
                    }
                    if (tutorial.active) {
                        tutorial.show(Tutorials.steps[4][3]);
                    }
                    break;
                }
                // Row wraps inside the page; with a page size of 6, row 5 becomes 0, and the row
                // may land past the end of a short last page.
                row = (short) (++row % Ui.pageSize);
                if (page * Ui.pageSize + row < items.size()) {
                    selectedItem = (Item) items.elementAt(page * Ui.pageSize + row);
                    Ui.setPreview(0, images[6][selectedItem.id], (int[][][]) null, 0, 84);
                    break;
                }
                selectedItem = null;
                break;
            case -3:
                if (listFocused) {
                    // Adding pageSize minus 1 steps back one row without going negative; row 0
                    // becomes pageSize minus 1.
                    row = (short) ((row + (Ui.pageSize - 1)) % Ui.pageSize);
                    if (page * Ui.pageSize + row < items.size()) {
                        selectedItem = (Item) items.elementAt(page * Ui.pageSize + row);
                        Ui.setPreview(0, images[6][selectedItem.id], (int[][][]) null, 0, 84);
                        break;
                    }
                    selectedItem = null;
                }
                break;
            case -2:
                if (!listFocused) {
                    // Position is reset before switching category so the old page and row cannot
                    // index into the new list.
                    page = 0;
                    row = 0;
                    scroll = 0;
                    // Categories cycle through 0..4; the list is rebuilt and laid out again
                    // because each category holds different items.
                    category = (byte) (++category % 5);
                    switch (category) {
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
                    Ui.layoutList(1, 230, 273, GameData.listPosition[0], GameData.listPosition[1], items.size());
                    break;
                }
                // When the list has focus, -2 and -1 turn pages instead of changing category; row
                // is kept, so the selection is checked again against the new page.
                page = turnPage(-2, Ui.pageCount, Ui.lastPage, page);
                if (page * Ui.pageSize + row < items.size()) {
                    selectedItem = (Item) items.elementAt(page * Ui.pageSize + row);
                    Ui.setPreview(0, images[6][selectedItem.id], (int[][][]) null, 0, 84);
                    break;
                }
                selectedItem = null;
                break;
            case -1:
                if (!listFocused) {
                    page = 0;
                    row = 0;
                    scroll = 0;
                    // Adding 4 before the modulo steps back one category without going negative; 0
                    // becomes 4.
                    category = (byte) ((category + 4) % 5);
                    switch (category) {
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
                    Ui.layoutList(1, 230, 273, GameData.listPosition[0], GameData.listPosition[1], items.size());
                    break;
                }
                page = turnPage(-1, Ui.pageCount, Ui.lastPage, page);
                if (page * Ui.pageSize + row < items.size()) {
                    selectedItem = (Item) items.elementAt(page * Ui.pageSize + row);
                    Ui.setPreview(0, images[6][selectedItem.id], (int[][][]) null, 0, 84);
                    break;
                }
                selectedItem = null;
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
                    tutorial.show(Tutorials.steps[4][3]);
                }
                setScreen(screen, (byte) 42);
                break;
            case -6:
            case -5:
                switch (actionChoice) {
                    case 0:
                        switch (useMode) {
                            case 0:
                                memberIndex = 0;
                                setScreen(screen, (byte) 49);
                                break;
                            case 1:
                                switch (category) {
                                    case 1:
                                    case 2:
                                        // Types 14 and 19 cannot be used here and only show a
                                        // notice; other consumables and specials go on to choosing
                                        // a party member.
                                        switch (selectedItem.type) {
                                            case 14:
                                            case 19:
                                                message = GameData.texts[41];
                                                setScreen(screen, (byte) 48);
                                                break;
                                            default:
                                                memberIndex = 0;
                                                // The tutorial moves on only when the chosen item is
                                                // its target item.
                                                if (tutorial.active && selectedItem.id == tutorial.target[0]) {
                                                    tutorial.show(Tutorials.steps[4][4]);
                                                }
                                                setScreen(screen, (byte) 53);
                                                break;
                                        }
                                        break;
                                    // Materials and key items cannot be used at all.
                                    case 3:
                                    case 4:
                                        message = GameData.texts[2];
                                        setScreen(screen, (byte) 47);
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
                        if (selectedItem.sellable) {
                            quantity = 1;
                            totalPrice = selectedItem.price;
                            setScreen(screen, (byte) 45);
                            break;
                        }
                        message = GameData.texts[29];
                        setScreen(screen, (byte) 44);
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            case -1:
                // There are only two choices, so the two direction keys toggle between them the
                // same way.
                actionChoice = (byte) (++actionChoice % 2);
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
                setScreen(screen, (byte) 43);
                break;
            default:
                break;
        }
    }

    private void onSellQuantityKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (tutorial.active) {
                    tutorial.show(Tutorials.steps[4][3]);
                }
                setScreen(screen, (byte) 42);
                break;
            case -6:
            case -5:
                message = GameData.texts[11];
                Hero.gold += totalPrice;
                // Gold is credited before the copies are removed; totalPrice was kept at price
                // times quantity by the -4 and -3 keys, so with a price of 30 and a quantity of 3
                // the sale adds 90.
                for (int sold = 0; sold < quantity; sold++) {
                    removeItem(selectedItem.id);
                }
                setScreen(screen, (byte) 46);
                break;
            case -4:
                // Quantity wraps from the item's count back to 1, so it always stays within
                // 1..count; with a count of 4, pressing -4 at 4 gives 1.
                if (quantity < selectedItem.count) {
                    quantity++;
                } else {
                    quantity = 1;
                }
                // totalPrice is recomputed after every quantity change so the confirm key never
                // credits a stale amount.
                totalPrice = selectedItem.price * quantity;
                break;
            case -3:
                // Stepping below 1 wraps to the full count, the reverse of the -4 key.
                if (quantity > 1) {
                    quantity--;
                } else {
                    quantity = selectedItem.count;
                }
                totalPrice = selectedItem.price * quantity;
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
                if (!hasItem(selectedItem)) {
                    switch (category) {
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
                    Ui.layoutList(1, 230, 273, GameData.listPosition[0], GameData.listPosition[1], items.size());
                    // Page, row and scroll are reset after the rebuild because the old position
                    // may point past the end of the shorter list.
                    page = 0;
                    row = 0;
                    scroll = 0;
                    // After a reset this is the first entry; an empty list leaves selectedItem
                    // null.
                    if (page * Ui.pageSize + row < items.size()) {
                        selectedItem = (Item) items.elementAt(page * Ui.pageSize + row);
                        Ui.setPreview(0, images[6][selectedItem.id], (int[][][]) null, 0, 84);
                    } else {
                        selectedItem = null;
                    }
                }
                if (tutorial.active) {
                    tutorial.show(Tutorials.steps[4][3]);
                }
                setScreen(screen, (byte) 42);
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
                setScreen(screen, (byte) 43);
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
                setScreen(screen, (byte) 43);
                break;
            default:
                break;
        }
    }

    private void onEquipTargetKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (tutorial.active) {
                    tutorial.show(Tutorials.steps[4][3]);
                }
                setScreen(screen, (byte) 42);
                break;
            case -6:
            case -5:
                {
                    int slot = -1;
                    // The item fits the first slot of the chosen member whose type matches the
                    // item's type; -1 means no slot accepts it.
                    for (int s = 0; s < combatants[partySelection[memberIndex]].slotTypes.length; s++) {
                        if (selectedItem.type == combatants[partySelection[memberIndex]].slotTypes[s]) {
                            slot = s;
                            break;
                        }
                    }
                    if (slot != -1) {
                        // Slot fit is checked before level, so a member without a matching slot
                        // gets the cannot-equip notice even when the level is also too low.
                        if (((Hero) combatants[partySelection[memberIndex]]).level >= selectedItem.requiredLevel) {
                            // The confirm screen is given the currently equipped item and the new
                            // one so both can be shown.
                            openConfirm(0, combatants[partySelection[memberIndex]].equipped[slot], selectedItem);
                            setScreen(screen, (byte) 52);
                            break;
                        }
                        message = GameData.texts[26];
                        setScreen(screen, (byte) 51);
                        break;
                    }
                    message = GameData.texts[8];
                    setScreen(screen, (byte) 50);
                    break;
                }
            case -2:
                // Member selection wraps around the party; adding partySize minus 1 steps back
                // without going negative.
                memberIndex = (byte) ((memberIndex + 1) % partySize);
                break;
            case -1:
                memberIndex = (byte) ((memberIndex + partySize - 1) % partySize);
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
                setScreen(screen, (byte) 49);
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
                setScreen(screen, (byte) 49);
                break;
            default:
                break;
        }
    }

    private void onEquipConfirmKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (tutorial.active) {
                    tutorial.show(Tutorials.steps[4][3]);
                }
                setScreen(screen, (byte) 42);
                break;
            case -6:
            case -5:
                // The list is refreshed only if equipping used up the last copy; a missing item
                // forces a reset to the first entry.
                combatants[partySelection[memberIndex]].equip(selectedItem);
                if (!hasItem(selectedItem)) {
                    listEquipment(-1, null);
                    Ui.layoutList(1, 230, 273, GameData.listPosition[0], GameData.listPosition[1], items.size());
                    page = 0;
                    row = 0;
                    scroll = 0;
                    if (page * Ui.pageSize + row < items.size()) {
                        selectedItem = (Item) items.elementAt(page * Ui.pageSize + row);
                        Ui.setPreview(0, images[6][selectedItem.id], (int[][][]) null, 0, 84);
                    } else {
                        selectedItem = null;
                    }
                }
                if (tutorial.active) {
                    tutorial.show(Tutorials.steps[4][3]);
                }
                setScreen(screen, (byte) 42);
                break;
            default:
                break;
        }
    }

    private void onUseTargetKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (tutorial.active) {
                    tutorial.show(Tutorials.steps[4][3]);
                }
                setScreen(screen, (byte) 42);
                break;
            case -6:
            case -5:
                switch (selectedItem.type) {
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        {
                            // The level check comes first for all four types, before any
                            // type-specific check.
                            if (((Hero) combatants[partySelection[memberIndex]]).level < selectedItem.requiredLevel) {
                                message = GameData.texts[27];
                                setScreen(screen, (byte) 54);
                                return;
                            }
                            // Type 12 needs an active target and at least one charge, and then
                            // goes to its own confirm screen instead of being applied here.
                            if (selectedItem.type == 12) {
                                if (!combatants[partySelection[memberIndex]].active) {
                                    message = GameData.texts[17];
                                    setScreen(screen, (byte) 55);
                                    return;
                                }
                                if (Hero.charges < 1) {
                                    // returnScreen is set to this screen so the no-charges flow
                                    // knows where to come back to.
                                    returnScreen = 53;
                                    message = GameData.texts[16];
                                    setScreen(screen, (byte) 56);
                                    return;
                                }
                            }
                            if (selectedItem.type == 12) {
                                openConfirm(1, selectedItem, null);
                                setScreen(screen, (byte) 57);
                                break;
                            }
                            // type 11 affects the whole party, the others only the chosen member
                            Vector targets = new Vector<>();
                            if (selectedItem.type == 11) {
                                for (int m = 0; m < partySize; m++) {
                                    targets.addElement(combatants[partySelection[m]]);
                                }
                            } else {
                                targets.addElement(combatants[partySelection[memberIndex]]);
                            }
                            // HP and MP are taken before and after applyItem so the recovery
                            // display can show the change against the maximums.
                            int[][] before = new int[targets.size()][2];
                            int[][] after = new int[targets.size()][2];
                            int[][] limits = new int[targets.size()][2];
                            for (int t = 0; t < before.length; t++) {
                                Hero hero = (Hero) targets.elementAt(t);
                                before[t][0] = hero.hp;
                                before[t][1] = hero.mp;
                            }
                            applyItem(targets, selectedItem);
                            for (int t = 0; t < after.length; t++) {
                                Hero hero = (Hero) targets.elementAt(t);
                                after[t][0] = hero.hp;
                                after[t][1] = hero.mp;
                                limits[t][0] = hero.maxHp;
                                limits[t][1] = hero.maxMp;
                            }
                            // When a recovery display is shown, the list refresh and tutorial step
                            // below are skipped here.
                            if (showRecovery(before, after, limits)) {
                                setScreen(screen, (byte) 59);
                                break;
                            }
                            if (!hasItem(selectedItem)) {
                                listConsumables(0);
                                Ui.layoutList(1, 230, 273, GameData.listPosition[0], GameData.listPosition[1], items.size());
                                page = 0;
                                row = 0;
                                scroll = 0;
                                if (page * Ui.pageSize + row < items.size()) {
                                    selectedItem = (Item) items.elementAt(page * Ui.pageSize + row);
                                    Ui.setPreview(0, images[6][selectedItem.id], (int[][][]) null, 0, 84);
                                } else {
                                    selectedItem = null;
                                }
                            }
                            if (tutorial.active) {
                                // Reaching the tutorial target ends the tutorial and shows its
                                // closing step; otherwise it goes back to the list hint.
                                if (Ui.reached(tutorial.target[0], tutorial.target[1], 0)) {
                                    tutorial.active = false;
                                    tutorial.show(Tutorials.steps[4][0]);
                                } else {
                                    tutorial.show(Tutorials.steps[4][3]);
                                }
                            }
                            setScreen(screen, (byte) 42);
                            break;
                        }
                    case 16:
                        {
                            int entry = -1;
                            int found = 0;
                            // The learn table row for this item holds one entry per job; column 0
                            // is the job, 1 the skill slot, 2 the required current value (negative
                            // means none), and 3 the value taught.
                            for (int e = 0; e < GameData.learnTable[selectedItem.learnIndex].length; e++) {
                                if (GameData.learnTable[selectedItem.learnIndex][e][0] == combatants[partySelection[memberIndex]].jobId) {
                                    entry = e;
                                    found = 1;
                                    break;
                                }
                            }
                            // A member whose job has no entry gets the item's hint text instead.
                            if (found == 0) {
                                message = GameData.texts[GameData.learnHints[selectedItem.learnIndex][0]];
                                setScreen(screen, (byte) 60);
                                return;
                            }
                            if (((Hero) combatants[partySelection[memberIndex]]).level < selectedItem.requiredLevel) {
                                message = GameData.texts[27];
                                setScreen(screen, (byte) 54);
                                return;
                            }
                            // If the skill slot already holds the taught value, the item is not
                            // used up.
                            if (GameData.learnTable[selectedItem.learnIndex][entry][3] == combatants[partySelection[memberIndex]].skills[GameData.learnTable[selectedItem.learnIndex][entry][1]][0]) {
                                message = GameData.texts[28];
                                setScreen(screen, (byte) 61);
                                return;
                            }
                            int canLearn = 0;
                            // Without a prerequisite the skill is always learnable; otherwise the
                            // slot must hold the prerequisite value and the slot's level
                            // requirement must not exceed the hero's level.
                            if (GameData.learnTable[selectedItem.learnIndex][entry][2] < 0) {
                                canLearn = 1;
                            } else if (GameData.learnTable[selectedItem.learnIndex][entry][2] == combatants[partySelection[memberIndex]].skills[GameData.learnTable[selectedItem.learnIndex][entry][1]][0]
                                    && combatants[partySelection[memberIndex]].skills[GameData.learnTable[selectedItem.learnIndex][entry][1]][1] <= ((Hero) combatants[partySelection[memberIndex]]).level) {
                                canLearn = 1;
                            }
                            if (canLearn != 0) {
                                combatants[partySelection[memberIndex]].skills[GameData.learnTable[selectedItem.learnIndex][entry][1]][0] = GameData.learnTable[selectedItem.learnIndex][entry][3];
                                // The item is used up only on success; a failed prerequisite
                                // leaves it in the bag.
                                removeItem(selectedItem.id);
                                message = GameData.texts[23];
                                setScreen(screen, (byte) 63);
                                break;
                            }
                            message = GameData.texts[33];
                            setScreen(screen, (byte) 62);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case -2:
                memberIndex = (byte) ((memberIndex + 1) % partySize);
                break;
            case -1:
                memberIndex = (byte) ((memberIndex + partySize - 1) % partySize);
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
                setScreen(screen, (byte) 53);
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
                setScreen(screen, (byte) 53);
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
                setScreen(screen, (byte) 53);
                break;
            default:
                break;
        }
    }

    private void onUseConfirmKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (tutorial.active) {
                    tutorial.show(Tutorials.steps[4][3]);
                }
                setScreen(screen, (byte) 42);
                break;
            case -6:
            case -5:
                {
                    // The confirmed item is applied only to the chosen member.
                    Vector targets = new Vector<>();
                    targets.addElement(combatants[partySelection[memberIndex]]);
                    applyItem(targets, selectedItem);
                    if (!hasItem(selectedItem)) {
                        listConsumables(0);
                        Ui.layoutList(1, 230, 273, GameData.listPosition[0], GameData.listPosition[1], items.size());
                        page = 0;
                        row = 0;
                        scroll = 0;
                        if (page * Ui.pageSize + row < items.size()) {
                            selectedItem = (Item) items.elementAt(page * Ui.pageSize + row);
                            Ui.setPreview(0, images[6][selectedItem.id], (int[][][]) null, 0, 84);
                        } else {
                            selectedItem = null;
                        }
                    }
                    message = GameData.texts[42];
                    setScreen(screen, (byte) 58);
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
                    if (Ui.reached(tutorial.target[0], tutorial.target[1], 0)) {
                        tutorial.active = false;
                        tutorial.show(Tutorials.steps[4][0]);
                    } else {
                        tutorial.show(Tutorials.steps[4][3]);
                    }
                }
                setScreen(screen, (byte) 42);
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
                setScreen(screen, (byte) 53);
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
                setScreen(screen, (byte) 53);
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
                setScreen(screen, (byte) 53);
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
                if (!hasItem(selectedItem)) {
                    listSpecials();
                    Ui.layoutList(1, 230, 273, GameData.listPosition[0], GameData.listPosition[1], items.size());
                    page = 0;
                    row = 0;
                    scroll = 0;
                    if (page * Ui.pageSize + row < items.size()) {
                        selectedItem = (Item) items.elementAt(page * Ui.pageSize + row);
                        Ui.setPreview(0, images[6][selectedItem.id], (int[][][]) null, 0, 84);
                    } else {
                        selectedItem = null;
                    }
                }
                if (tutorial.active) {
                    if (Ui.reached(tutorial.target[0], tutorial.target[1], 0)) {
                        tutorial.active = false;
                        tutorial.show(Tutorials.steps[4][0]);
                    } else {
                        tutorial.show(Tutorials.steps[4][3]);
                    }
                }
                setScreen(screen, (byte) 42);
                break;
            default:
                break;
        }
    }

	// ---- from piece 10 ----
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
                navigateTo(pageIndex, (byte) 0x21);
                break;
            case -5:
            case -6:
                // Only skills with range 1 go on to target selection. Other skills, or having no
                // skill list, ignore the key, because the return skips the break.
                if (skillIds != null && GameData.items[heroes[reservedZoneStart[unitIndex]].skillSlots[skillIds[listOffset]][0]].range == 1) {
                    // not enough hp for this skill
                    if (((Hero) heroes[reservedZoneStart[unitIndex]]).hp
                            < GameData.items[heroes[reservedZoneStart[unitIndex]].skillSlots[skillIds[listOffset]][0]].healAmount) {
                        pendingClassId = GameData.labelIndices[1];
                        navigateTo(pageIndex, (byte) 0x41);
                        return;
                    }
                    // Target choice starts at the first party member.
                    elementType = 0;
                    navigateTo(pageIndex, (byte) 0x42);
                } else {
                    return;
                }
                break;

            case -4: // next unit
                // The list is reset to its top before the new unit is shown, so listOffset indexes
                // into the new unit's skillIds.
                listOffset = 0;
                itemScroll = 0;
                // unitIndex cycles through 0..battleHeroCount-1. It wraps from the last hero back
                // to 0. A battleHeroCount of 0 would throw on the modulo.
                unitIndex = (byte) ((unitIndex + 1) % battleHeroCount);

                showUnit(heroes[reservedZoneStart[unitIndex]]);
                // The list is rebuilt with the new unit's skill count, or 0 when it has none. The
                // preview is only set when skills exist, because it reads skillIds[listOffset].
                Renderer.initScrollList(0, 248, 146, 248, 48,
                        skillIds != null ? skillIds.length : 0);
                if (skillIds != null) {
                    Renderer.setCellImage(sprites[3][heroes[reservedZoneStart[unitIndex]].skillSlots[skillIds[listOffset]][0]],
                        248, 58, 0);
                }
                break;
            case -3: // previous unit
                listOffset = 0;
                itemScroll = 0;
                // Adding battleHeroCount before subtracting keeps the value non-negative, so 0
                // wraps to battleHeroCount-1. For example, 0 with 3 heroes gives 2.
                unitIndex = (byte) ((unitIndex + battleHeroCount - 1) % battleHeroCount);
                showUnit(heroes[reservedZoneStart[unitIndex]]);
                Renderer.initScrollList(0, 248, 146, 248, 48,
                        skillIds != null ? skillIds.length : 0);

                if (skillIds != null) {
                    Renderer.setCellImage(sprites[3][heroes[reservedZoneStart[unitIndex]].skillSlots[skillIds[listOffset]][0]],
                        248, 58, 0);
                }
                break;

            case -2: // scroll skill list
                if (skillIds != null) {
                    // drawTabs returns the new list position. The preview image is then refreshed
                    // for the skill at that position.
                    listOffset = drawTabs(-2, Renderer.visibleRows, Renderer.cellSize, listOffset);
                    Renderer.setCellImage(sprites[3][heroes[reservedZoneStart[unitIndex]].skillSlots[skillIds[listOffset]][0]],
                        248, 58, 0);
                }
                break;
            case -1: // scroll skill list
                if (skillIds != null) {
                    listOffset = drawTabs(-1, Renderer.visibleRows, Renderer.cellSize, listOffset);
                    Renderer.setCellImage(sprites[3][heroes[reservedZoneStart[unitIndex]].skillSlots[skillIds[listOffset]][0]],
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
                navigateTo(pageIndex, (byte) 0x40);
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
                if (GameData.items[heroes[reservedZoneStart[unitIndex]].skillSlots[skillIds[listOffset]][0]].type == 1) {
                    // all party members
                    for (int i1 = 0; i1 < battleHeroCount; i1++) {
                        oldFrames.addElement(heroes[reservedZoneStart[i1]]);
                    }
                } else {
                    // the chosen party member only
                    oldFrames.addElement(heroes[reservedZoneStart[elementType]]);
                }
                // Each snapshot row is [posX, hp] per target, taken before and after applySkill.
                // computeGridDiff compares them, together with each target's targetX/targetY, to
                // pick the next page.
                int[][] before = new int[oldFrames.size()][2];
                int[][] after = new int[oldFrames.size()][2];
                int[][] targets = new int[oldFrames.size()][2];

                for (int id = 0; id < before.length; id++) {
                    Hero hero = (Hero) oldFrames.elementAt(id);
                    before[id][0] = hero.posX;
                    before[id][1] = hero.hp;
                }

                applySkill(heroes[reservedZoneStart[unitIndex]], oldFrames, heroes[reservedZoneStart[unitIndex]].skillSlots[skillIds[listOffset]][0]);

                for (int index = 0; index < after.length; index++) {
                    Hero hero = (Hero) oldFrames.elementAt(index);
                    after[index][0] = hero.posX;
                    after[index][1] = hero.hp;
                    targets[index][0] = hero.targetX;
                    targets[index][1] = hero.targetY;
                }
                // A detected change leads to page 0x43. Otherwise the flow goes back to page 0x40.
                if (computeGridDiff(before, after, targets)) {
                    navigateTo(pageIndex, (byte) 0x43);
                } else {
                    navigateTo(pageIndex, (byte) 0x40);
                }
                break;
            }
            case -2: // cycle target
                // elementType cycles through the party in 0..battleHeroCount-1, wrapping in both
                // directions.
                elementType = (byte) ((elementType + 1) % battleHeroCount);
                break;
            case -1:
                elementType = (byte) ((elementType + battleHeroCount - 1) % battleHeroCount);
                break;
            case -7:
                navigateTo(pageIndex, (byte) 0x40);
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
                navigateTo(pageIndex, (byte) 0x21);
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
                navigateTo(pageIndex, (byte) 0x21);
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
                navigateTo(pageIndex, (byte) 0x00);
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
                navigateTo(pageIndex, (byte) 0x21);
                break;
            case -2: // scroll items
                // An empty item list leaves listOffset unchanged, because itemIds[listOffset]
                // would have no entry.
                if (itemIds.length > 0) {
                    listOffset = drawTabs(-2, Renderer.visibleRows, Renderer.cellSize, listOffset);
                    Renderer.setCellImage(sprites[20][itemIds[listOffset]], 235, 78, 0);
                }
                break;
            case -1: // scroll items
                if (itemIds.length > 0) {
                    listOffset = drawTabs(-1, Renderer.visibleRows, Renderer.cellSize, listOffset);
                    Renderer.setCellImage(sprites[20][itemIds[listOffset]], 235, 78, 0);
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
            navigateTo(pageIndex, (byte) 0x21);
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
                navigateTo(pageIndex, (byte) 0x48);
                break;
            case -6:
            case -5:
                // A slot flag above -1 marks an occupied slot, and its prompt comes from
                // labelIndices[36]. An empty slot shows labelIndices[6] on page 0x4B instead.
                if (MainScreen.slotFlags[focusedRow] > -1) {
                    pendingClassId = GameData.labelIndices[36];
                    navigateTo(pageIndex, (byte) 0x4A);
                } else {
                    pendingClassId = GameData.labelIndices[6];
                    navigateTo(pageIndex, (byte) 0x4B);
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
                navigateTo(pageIndex, (byte) 0x49);
                break;
            case -5:
            case -6:
                pendingClassId = GameData.labelIndices[6];
                navigateTo(pageIndex, (byte) 0x4B);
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
                navigateTo(pageIndex, (byte) 0x48);
                break;
            case -5:
            case -6:
                // Only an occupied slot can be chosen here. An empty slot ignores confirm.
                if (MainScreen.slotFlags[focusedRow] > -1) {
                    pendingClassId = GameData.labelIndices[35];
                    navigateTo(pageIndex, (byte) 0x4E);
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
                navigateTo(pageIndex, (byte) 0x4D);
                break;
            case -5:
            case -6:
                // The record for the focused slot is loaded before the tracks are released and the
                // missions screen is shown.
                loadRecord((int) focusedRow);
                for (int i = 0; i < GameData.trackIds.length; i++) {
                    SoundPlayer.player.release(GameData.trackIds[i]);
                }
                GameScreen.game.layout.switchScreen(this, GameScreen.game.missions,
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
                navigateTo(pageIndex, (byte) 0x48);
                break;
            default:
                break;
        }
    }

    private void handleAutoToggle(int k) {
        switch (k) {
            case -7:
                navigateTo(pageIndex, (byte) 0x48);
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
                        musicIndex = getSkillCost(gameState.stage);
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
                navigateTo(pageIndex, (byte) 0x48);
                break;
            case -5:
            case -6: {
                // The cursor state is reset to its default before the missions screen clears its
                // selection and game data and the controller screen is shown.
                gameState.currentState = gameState.defaultState;
                GameScreen.game.missions.clearSelection();
                GameScreen.game.missions.resetGame();
                GameScreen.game.layout.switchScreen(this, GameScreen.game.controller, (byte) 1, true);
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
                activeZoneVal = 0;
                navigateTo(pageIndex, (byte) 0x20);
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
                activeZoneVal = 0;
                navigateTo(pageIndex, (byte) 0x20);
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
        heroes[currentIndex].state = -1;
        frameCounter = 0;
        confirmed = false;
        setActive(false);
        actors = null;
        currentBoard = null;
        Hero.fading = false;
    }
    /**
     * Clears per-game state: hero count, gold, scroll and shake, and the enemy and equipment
     * lists.
     */
    public void resetGame() {
        phase = -1;
        battleHeroCount = 0;
        gold = 0;
        Hero.scrollX = 0;
        Hero.scrollY = 0;
        Hero.shakeTicks = 0;
        Hero.locked = false;
        enemies.removeAllElements();
        visibleEquipItems.removeAllElements();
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
        switch (pageIndex) {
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
            heroes[currentIndex].setDirection((byte) 0, true);
        }
    }

    /**
     * Sends a drag to the handler for the current page. Pages with no case ignore it.
     */
    public void onDrag(int x, int y) {
        switch (pageIndex) {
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
            case 36: handleSlotPanel(x, y); break;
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
            case 55: handleHeroButton(x, y); break;
            case 56: handleScoreButton(x, y); break;
            case 57: handleBossPanel(x, y); break;
            case 58: handleRankButton(x, y); break;
            case 60: handleGearGrid(x, y); break;
            case 61: handleTeamButton(x, y); break;
            case 62: handleGuildButton(x, y); break;
            case 63: handleMailPanel(x, y); break;
            case 64: handleRecruitGrid(x, y); break;
            case 65: handleDuelButton(x, y); break;
            case 66: handleEquipSlotGrid(x, y); break;
            case 68: handleChatButton(x, y); break;
            case 69: handleFriendPanel(x, y); break;
            case 70: handleAchievementButton(x, y); break;
            case 71: handleSkinGrid(x, y); break;
            case 72: handleMusicButton(x, y); break;
            case 73: handleSpeedButton(x, y); break;
            case 74: handleDifficultyButton(x, y); break;
            case 77: handleUpgradeGrid(x, y); break;
            case 78: handleRewardButton(x, y); break;
            case 79: handleAbilityGrid(x, y); break;
            case 80: handleGraphicsButton(x, y); break;
            case 81: handleControlsButton(x, y); break;
            case 82: handleExitButton(x, y); break;
            case 83: handleNavigationButton(x, y); break;
            default: break;
        }
    }

    private void handleMainMenuClick(int x, int y) {
        // While the hero is in state 1 on a board, only the confirm button responds. All other
        // buttons and the d-pad are ignored.
        if (heroes[currentIndex].state == 1 && currentBoard != null) {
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
                clearArea();
                navigateTo(pageIndex, (byte) 0x20);
                heroes[currentIndex].setDirection((byte) 0, true);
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
                returnPage = pageIndex;
                prepareCategory(GameData.defaultCategory);
                navigateTo(pageIndex, (byte) 0x0a);
                heroes[currentIndex].setDirection((byte) 0, true);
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
            heroes[currentIndex].setDirection((byte) 0, true);
        }
    }

    private void handleTeamSelectClick(int x, int y) {
        // The list is centred vertically on the 360-pixel-high screen, with 32 pixels per entry.
        // For example, 4 entries give (360 - 128) / 2 = 116.
        int gTop2 = (360 - frameSets[activeLayer].entries.length * 2 * 16) / 2;
        int selected = pickListItem(x, y, 252, gTop2, 136, 32 * Renderer.cellSize, Renderer.cellSize, true);
        prevRow = listOffset;
        drawSelection(Renderer.cellSize, selected, Renderer.visibleRows, listOffset, true, 48);
        // Cell images are reloaded only when the list scrolled.
        if (prevRow != listOffset) {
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
                handleEndTurnKey(-6);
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
            handleCancelKey(-6);
            GameScreen.game.pendingKeyCode = 0;
            return;
        }
        handleCancelKey(-6);
    }

    private void handleAttackClick(int x, int y) {
        handleAttackKey(-6);
    }

    private void handleUnitMenuClick(int x, int y) {
        // item grid — region 179,62 to 413,330
        int[] itemRect = pickGrid(x, y, 179, 62, 234, 268, Renderer.cellSize, Renderer.gridCols);
        if (itemRect != null) {
            prevRow = listOffset;
            prevColumn = windowY;
            drawGrid(Renderer.cellSize, itemRect, Renderer.visibleRows, listOffset, windowY);
            // The preview is rebuilt only when the row or the column changed.
            if (prevRow != listOffset || prevColumn != windowY) {
                if (listOffset * Renderer.gridCols + windowY < visibleEquipItems.size()) {
                    selectedItem = (ItemTemplate) visibleEquipItems.elementAt(listOffset * Renderer.gridCols + windowY);
                    Renderer.setPreview(0, sprites[6][selectedItem.techTypeId], (int[][][]) null, 0, 84);
                } else {
                    selectedItem = null;
                }
            }
        }

        // Arrow boxes scroll the grid up (-1) or down (-2), and the lower-right box goes back
        // (-7).
        if (inRect(x, y, 423, 51, 34, 30)) handleUnitMenuKey(-1);
        if (inRect(x, y, 423, 299, 34, 30)) handleUnitMenuKey(-2);

        if (inRect(x, y, 530, 271, 110, 40)) handleUnitMenuKey(-7);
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
        handleHelpKey(-6); // any tap dismisses
    }

    private void handleSaveClick(int x, int y) {
        handleSaveKey(-6);
    }


	// ---- from piece 11 ----
	/**
	 * Touch handling for the menu screens: each handler maps a tap to the key codes
	 * that the matching key handler already understands.
	 */
    public boolean hasSpell;
    public boolean needsRedraw;
    public int heroIndex;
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
        int[] hits = pickGrid(pointX, pointY, 197, 226, 246, 98, MenuView.scale, MenuView.rows);
        // The old cursor is saved so a changed selection can be detected after drawGrid moves
        // selectedItem and selectedGroup.
        windowX = selectedItem;
        windowY = selectedGroup;
        drawGrid(MenuView.scale, hits, MenuView.offsetY, selectedItem, selectedGroup);

        if (windowX != selectedItem || windowY != selectedGroup) {
            // The flat index is column * rows + row; for example, with 3 rows, column 2 row 1
            // gives 7. A cell past the end of filteredItems clears currentPlayer rather than
            // indexing out of range.
            if (selectedItem * MenuView.rows + selectedGroup < filteredItems.size()) {
                currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * MenuView.rows + selectedGroup);
                MenuView.drawSprite(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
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
        int[] hits = pickGrid(pointX, pointY, 197, 226, 246, 98, MenuView.scale, MenuView.rows);
        windowX = selectedItem;
        windowY = selectedGroup;
        drawGrid(MenuView.scale, hits, MenuView.offsetY, selectedItem, selectedGroup);

        if (windowX != selectedItem || windowY != selectedGroup) {
            if (selectedItem * MenuView.rows + selectedGroup < filteredItems.size()) {
                currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * MenuView.rows + selectedGroup);
                MenuView.drawSprite(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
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
        int pickIdx = pickIndex(pointX, pointY, 227, 158, 186, 46 * MenuView.scale, MenuView.scale, true);
        drawList(MenuView.scale, pickIdx, MenuView.offsetY, selectedItem, true, -6);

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
        onSpellPick(-6);
    }

    private void handleHelpButton(int pointX, int pointY) {
        onPauseCommand(-6);
    }

    /**
     * Only selectedItem is compared, because this list is one-dimensional.
     */
    private void handleQuestList(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 195, 80, 210, 44 * MenuView.scale, MenuView.scale, true);
        windowX = selectedItem;
        drawList(MenuView.scale, pickIdx, MenuView.offsetY, selectedItem, true, -6);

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
        onTabChange(-6);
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
        onLoadCommand(-6);
    }

    private void handleQuitButton(int pointX, int pointY) {
        onBuyCommand(-6);
    }

    private void handleStatsPanel(int pointX, int pointY) {
        onSellPanelCommand(-6);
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
                if (mapState.soundOn) mapState.playSound(Tables.sounds[1][2]);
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
                    if (heroes[partyOrder[unitIndex]].skills[cellOrder[menuIndex]] != -1) {
                        MenuView.drawSprite(0, sprites[6][heroes[partyOrder[unitIndex]].skills[cellOrder[menuIndex]]],
                            (int[][][]) null, 0, 84);
                    }
                    if (mapState.soundOn) mapState.playSound(Tables.sounds[1][3]);
                } else if (menuIndex != i) {
                    menuIndex = (byte) i;
                    if (heroes[partyOrder[unitIndex]].skills[cellOrder[menuIndex]] != -1) {
                        MenuView.drawSprite(0, sprites[6][heroes[partyOrder[unitIndex]].skills[cellOrder[menuIndex]]],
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
        onMenuCommand(-6);
    }

    private void handleStatusButton(int pointX, int pointY) {
        onStatusCommand(-6);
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
        int[] hits = pickGrid(pointX, pointY, 223, 236, 234, 90, MenuView.scale, MenuView.rows);
        windowX = selectedItem;
        windowY = selectedGroup;
        drawGrid(MenuView.scale, hits, MenuView.offsetY, selectedItem, selectedGroup);

        if (windowX != selectedItem || windowY != selectedGroup) {
            if (selectedItem * MenuView.rows + selectedGroup < filteredItems.size()) {
                currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * MenuView.rows + selectedGroup);
                MenuView.drawSprite(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
            } else {
                currentPlayer = null;
            }
        }

        if (hitTest(pointX, pointY, 129, 41, 34, 30)) onRecipePick(-1);
        if (hitTest(pointX, pointY, 129, 289, 34, 30)) onRecipePick(-2);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) onRecipePick(-7);
    }

    private void handleBuyButton(int pointX, int pointY) {
        onUnitCommand(-6);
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
                    if (mapState.soundOn) mapState.playSound(Tables.sounds[4][2]);
                }

                selectedItem = 0;
                selectedGroup = 0;
                scrollStep = 0;
                tabIndex = (byte) pickIdx;
                switch (tabIndex) {
                case 0: loadTab(-1, null); break;
                case 1: openItemTab(0); break;
                case 2: openStatTab(); break;
                case 3: openSpellTab(); break;
                case 4: openQuestTab(); break;
                }
                // The window is rebuilt from filteredItems.size(), so it must follow the tab
                // loader that refills filteredItems.
                MenuView.drawWindow(1, 230, 273, GameData.panelSize[0], GameData.panelSize[1], filteredItems.size());
            } else if (!hasPendingLoad) {
                handleSelectionKey(-6);
            }
        }

        // With no pending load, a tap on cell (0, 0) confirms. Any other cell first enters the
        // pending state, and the tap then moves the cursor.
        int[] hits = pickGrid(pointX, pointY, 221, 53, 230, 273, MenuView.scale, MenuView.rows);
        if (hits != null) {
            if (!hasPendingLoad && hits[0] == 0 && hits[1] == 0) {
                handleSelectionKey(-6);
            } else {
                if (!hasPendingLoad) {
                    hasPendingLoad = true;
                    if (mapState.soundOn) mapState.playSound(Tables.sounds[4][3]);
                }

                windowX = selectedItem;
                windowY = selectedGroup;
                drawGrid(MenuView.scale, hits, MenuView.offsetY, selectedItem, selectedGroup);

                if (windowX != selectedItem || windowY != selectedGroup) {
                    if (selectedItem * MenuView.rows + selectedGroup < filteredItems.size()) {
                        currentPlayer = (EquipmentData) filteredItems.elementAt(selectedItem * MenuView.rows + selectedGroup);
                        MenuView.drawSprite(0, sprites[6][currentPlayer.id], (int[][][]) null, 0, 84);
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
            if (currentPlayer.kind == 11) {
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
        handleMapKey(-6);
    }

    private void handleJournalButton(int pointX, int pointY) {
        handleJournalKey(-6);
    }

    private void handleMusicButton(int pointX, int pointY) {
        if (hitTest(pointX, pointY, 20, 286, 85, 85)) handleAttackConfirm(-6);
        if (hitTest(pointX, pointY, 530, 271, 110, 40)) handleAttackConfirm(-7);
    }

    private void handleResultButton(int pointX, int pointY) {
        handleResultKey(-6);
    }

    private void handleRewardButton(int pointX, int pointY) {
        handleRewardKey(-6);
    }

    private void handleSettingsButton(int pointX, int pointY) {
        handleSettingsKey(-6);
    }

    private void handleRecruitButton(int pointX, int pointY) {
        handleRecruitKey(-6);
    }

    private void handleSummaryButton(int pointX, int pointY) {
        handleSummaryKey(-6);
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

                MenuView.drawWindow(0, 248, 146, 248, 48, availableIndexes != null ? availableIndexes.length : 0);

                if (availableIndexes != null) {
                    MenuView.drawImage(sprites[3][heroes[partyOrder[unitIndex]].spellRows[availableIndexes[selectedItem]][0]], 248, 58, 0);
                }
            } else {
                handleUnitMenu(-6);
            }
        }

        // The spell list and its icon are only touched when availableIndexes exists, because the
        // icon lookup indexes it with selectedItem.
        if (availableIndexes != null) {
            pickIdx = pickIndex(pointX, pointY, 196, 97,
                216, 52 * MenuView.scale, MenuView.scale, true);
            windowX = selectedItem;
            drawList(MenuView.scale, pickIdx, MenuView.offsetY, selectedItem, true, -6);

            if (windowX != selectedItem) {
                MenuView.drawImage(sprites[3][heroes[partyOrder[unitIndex]].spellRows[availableIndexes[selectedItem]][0]],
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
            if (GameData.spells[heroes[partyOrder[unitIndex]].spellRows[availableIndexes[selectedItem]][0]].targetType == 1) {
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
        handleSaveKey(-6);
    }

    private void handleContinueButton(int pointX, int pointY) {
        handleContinueKey(-6);
    }

    /**
     * The list starts MenuView.topMargin pixels lower. A change of selection redraws the preview
     * from itemIds.
     */
    private void handleHeroButton(int pointX, int pointY) {
        int pickIdx = pickIndex(pointX, pointY, 214, 59 + MenuView.topMargin,
            180, 47 * MenuView.scale, MenuView.scale, true);
        windowX = selectedItem;
        drawList(MenuView.scale, pickIdx, MenuView.offsetY, selectedItem, true, -6);

        if (windowX != selectedItem) {
            MenuView.drawImage(sprites[20][itemIds[selectedItem]], 211, 78, 0);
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
        handleTargetConfirmKey(-6);
    }
}
