import java.util.Vector;

/**
 * Battle screen state holder; onRepeat, stop2 and reset each dispatch on selectedIndex, so a state
 * number must be handled consistently across input, drawing and per-tick update.
 */
public class BattleScreen extends GameScreen {
	public byte turnSide;
	public FrameSet[] frameSets;
	public Vector pendingEvents = new Vector<>();
	public Vector pendingActions = new Vector<>();
	public int selectedSlot = -1;
	public static SpriteRecord[] loadedSprites = new SpriteRecord[GameData.limits[7]];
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
	public static Board currentBoard;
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
}
