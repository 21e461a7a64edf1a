import java.util.Vector;

/**
 * Battle screen state plus the key and pointer handlers for each page. Key handlers take a key
 * code from keyTyped; each maps it to a page change with navigateTo or to a change of selection
 * state.
 */
public class BattleScreen extends GameScreen {
    public MissionStep frameSets[];

    public int activeRectIndex = -1;
    public static short activeLayer = -1;
    public byte phase = -1;
    public short itemIds[];

    public Actor actors[];

    public static short stepCounter;
    public static boolean confirmed;
    public static byte phase2;
    public static boolean exitPending;
    public static boolean hasTarget;

    public boolean shaking;
    public boolean hovering;
    public short dialogTimer;

    public boolean waiting;
    public int pendingItemIndex;
    public int cursorX;
    public int cursorY;
    public int animFrame;
    public int animTimer;

    public static Board currentBoard;
    public static Cursor gameState;
    public static byte attackRange;
    public static byte costLevel;
    public static byte unitIndex;
    public static byte elementType;
    public static byte menuIndex;
    public static byte savedState;
    public byte lastCommand;

    // last pointer position inside the d-pad area
    public int elapsedTicks;
    public int lastMouseY;
    public boolean dragging;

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
        stepCounter = 0;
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

}
