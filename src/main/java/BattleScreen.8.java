/**
 * Screen-state key handlers for battle and party menus; each handler receives one key code and
 * either moves a cursor or calls changeState with the next state number.
 */
public class BattleScreen extends GameScreen {
    public int activeRectIndex = -1;
    public Controller[] actors;
    public byte effectType;
    public int dialogX;
    public int dialogY;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    public short[] reachableIndices;
    public int[] cursorPos = new int[2];
    public static byte facingDirection;
    public static byte attackRange;
    public static byte unitIndex;
    public static byte menuIndex;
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

}
