public class BattleScreen extends GameScreen {
    public Mission[] frameSets;
    public static Slot[] loadedSprites = new Slot[GameData.limits[7]];
    public static short activeLayer = -1;
    public Controller[] actors;
    public static byte phase2;
    public static boolean exitPending;
    public static boolean hasTarget;
    public boolean hovering;
    public boolean dragging;
    public byte effectType;
    public int cursorX2;
    public int cursorY2;
    public int anchorX;
    public int anchorY;
    public short[] targetList;
    public int[] cursorPos = new int[2];
    public int columns;
    public static Block currentBoard;
    public static Cursor gameState;
    public static byte facingDirection;
    public static byte menuIndex;
    public static byte lastCommand;
    public static boolean buttonArmed;
    private boolean exiting;
    public byte mode2;

    private void onKeyAction(int key) {
        switch (key) {
            case -7:
                facingDirection = 0;
                // The cursor is parked at column -1 before leaving, so no cell stays selected.
                cursorPos[0] = -1;
                cursorPos[1] = 0;
                // Actions that open another state reset the hero to animation 0; turning uses
                // animation 1 instead.
                parseEvents(selectedIndex, (byte) 33);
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
                    parseEvents(selectedIndex, (byte) 32);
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
                    parseEvents(selectedIndex, (byte) 29);
                } else {
                    parseEvents(selectedIndex, (byte) 28);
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
                    parseEvents(selectedIndex, (byte) 31);
                    heroes[activeHero].setAnimation((byte) 0, true);
                } else if (gameState.mapX == GameData.limits[17] && gameState.mapY == GameData.limits[18]) {
                    level = GameData.texts[32];
                    parseEvents(selectedIndex, (byte) 70);
                    heroes[activeHero].setAnimation((byte) 0, true);
                } else if (GameData.flags[1]) {
                    if (!GameData.flags[17]) {
                        level = GameData.texts[47];
                        // frameCount is reset so the message starts from its first frame.
                        frameCount = 0;
                        parseEvents(selectedIndex, (byte) 31);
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
                parseEvents(selectedIndex, (byte) 1);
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
            parseEvents(selectedIndex, (byte) 3);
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
                                    parseEvents(selectedIndex, (byte) 3);
                                } else {
                                    parseEvents(selectedIndex, (byte) 0);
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
            parseEvents(selectedIndex, (byte) 3);
        } else if (command != 0) {
            if (story.pageIndex >= story.pages.length - 1) {
                if (pendingTutorial && GameData.flags[1] && !GameData.flags[15]) {
                    pendingTutorial = false;
                    startBattle((byte) 15);
                } else {
                    story.reset();
                    parseEvents(selectedIndex, (byte) 3);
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
            parseEvents(selectedIndex, (byte) 3);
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
                parseEvents(selectedIndex, pageIndex);
                break;
            case -6:
            case -5:
                // Without a highlighted item, confirm does nothing; otherwise the quantity picker
                // starts at one unit of the item's price.
                if (currentPlayer != null) {
                    itemKind = 1;
                    itemCount = currentPlayer.price;
                    parseEvents(selectedIndex, (byte) 11);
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
                parseEvents(selectedIndex, (byte) 10);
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
                    parseEvents(selectedIndex, (byte) 13);
                } else {
                    // returnState records state 11 so the shortage message can return to the
                    // quantity picker.
                    returnState = 11;
                    level = GameData.texts[10];
                    parseEvents(selectedIndex, (byte) 12);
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
                    parseEvents(selectedIndex, (byte) 10);
                }
                break;
        }
    }

    private void onCancelSimple(int command) {
        switch (command) {
            case -7:
            case -6:
            case -5:
                parseEvents(selectedIndex, (byte) 10);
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
                    parseEvents(selectedIndex, pageIndex);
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
                            parseEvents(selectedIndex, (byte) 15);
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
                            parseEvents(selectedIndex, (byte) 16);
                            break;
                    }
                } else if (selectedEquip == null) {
                    level = GameData.texts[24];
                    parseEvents(selectedIndex, (byte) 17);
                } else {
                    level = GameData.texts[14];
                    parseEvents(selectedIndex, (byte) 18);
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
                parseEvents(selectedIndex, (byte) 14);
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
                    parseEvents(selectedIndex, (byte) 14);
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
                parseEvents(selectedIndex, (byte) 14);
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
                    parseEvents(selectedIndex, (byte) 14);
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
                parseEvents(selectedIndex, (byte) 14);
                break;
        }
    }

    private void onTradeCommand(int command) {
        switch (command) {
            case -7:
                parseEvents(selectedIndex, (byte) 14);
                break;
            case -6:
            case -5:
                // Both slots are read without a null check, so this state must only be reached
                // with both equip slots filled; the price is their summed cost, e.g. 30 + 50 = 80
                // gold.
                if (Camera.gold < equipSlots[0].cost + equipSlots[1].cost) {
                    returnState = 18;
                    level = GameData.texts[10];
                    parseEvents(selectedIndex, (byte) 19);
                } else {
                    Camera.gold -= equipSlots[0].cost + equipSlots[1].cost;
                    level = GameData.texts[15];
                    parseEvents(selectedIndex, (byte) 20);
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
                    parseEvents(selectedIndex, (byte) 14);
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
                parseEvents(selectedIndex, (byte) 14);
                break;
        }
    }

    private void onSellCommand(int command) {
        switch (command) {
            case -7:
                if (mapState.active) {
                    mapState.showMessage(Tables.labels[2][1]);
                } else {
                    parseEvents(selectedIndex, pageIndex);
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
                        parseEvents(selectedIndex, (byte) 23);
                    } else {
                        level = GameData.texts[13];
                        parseEvents(selectedIndex, (byte) 22);
                    }
                } else {
                    parseEvents(selectedIndex, pageIndex);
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
                parseEvents(selectedIndex, (byte) 21);
                break;
        }
    }
}
