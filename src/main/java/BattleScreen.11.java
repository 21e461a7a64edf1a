/**
 * Touch handling for the menu screens: each handler maps a tap to the key codes
 * that the matching key handler already understands.
 */
public class BattleScreen extends ScreenBase {
    public short[] itemIds;
    public boolean hasSpell;
    public boolean needsRedraw;
    public int heroIndex;
    public int hoverIndex;
    public int previousHoverIndex;
    public int activeCursor;
    public int[] cursorPos = new int[2];
    public int cursorRow;
    public static byte facingDirection;
    public static byte attackRange;
    public static byte costLevel;
    public static byte unitIndex;
    public static byte elementType;
    public static byte menuIndex;
    /** Order in which the six equipment cells are walked. */
    public static int[] cellOrder = {1, 2, 3, 0, 4, 5};
    /** Cell positions relative to the equipment panel. */
    public static int[][] cellOffsets = {{113, 2}, {8, 2}, {2, 45}, {8, 88}, {119, 45}, {113, 88}};
    public static byte lastCommand;
    public static boolean buttonArmed;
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
