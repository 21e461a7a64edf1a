import java.util.Vector;

public class BattleScreen extends GameScreen {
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
}
