/*
 * Runs one turn-based battle as a state machine keyed by selectedIndex. changeState does each
 * state's entry work and swaps image sets, reset advances the current state once per tick, and
 * stop2 draws it. onRepeat and onDrag send keys and touches to handlers, but only during the
 * heroes' turn. Heroes and enemies act side by side in rounds tracked by pendingCount, doneCount
 * and the frozen flag. A chosen move walks the unit to a point, plays effect animations whose hit
 * frames spawn number popups and change hp, then walks it back; victory leads to loot and level
 * screens, defeat to one of three phase flows.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Uses inherited GameScreen members such as selectedIndex, app, graphics, sprites, the image arrays,
 * the list selection fields and currentPlayer. heroes and enemies must be filled in before
 * setHost, because setHost builds every per-battle list from them.
 */
public class Battle
        extends GameScreen
{

    public Actor[] enemies;
    public Camera[] heroes;
    /**
     * Living units per side. Each drops by one when a unit's hp reaches 0 during a hit or a slot-2
     * tick, and the battle result is decided when either one is at or below zero.
     */
    public int enemyCount;
    public int heroCount;
    /**
     * Units of the acting side that may still act this round, kept in step by adjustCount.
     * doneCount counts those that finished, and once doneCount reaches pendingCount,
     * selectNextUnit reports the round as over.
     */
    public int pendingCount;
    public int doneCount;
    /**
     * Holds every unit: heroes first in array order, then enemies sorted by spawnY from largest to
     * smallest. Afterwards only the removal of dead units changes it.
     */
    public Vector allUnits;
    /**
     * The same units sorted by targetY ascending, with the attacker placed after its equals.
     * drawScene walks it in order, so later entries paint over earlier ones, and it is re-sorted
     * every tick while a unit walks.
     */
    public Vector battleOrder;
    public int unitIndex;
    /**
     * The unit whose turn or action is being handled. selectNextUnit, the hero cycling keys and
     * panel touches move it, and the menus and status bars read from it.
     */
    public MapObject currentUnit;
    public boolean heroTurn;
    /**
     * The unit carrying out the current action, copied from currentUnit when selectTargets runs on
     * entering state 10.
     */
    public MapObject attacker;
    /**
     * targets holds the units hit by the current move step and is rebuilt in state 11 for each
     * step. selectedTargets holds the units the player or enemy logic picked, and these receive
     * the final status effect.
     */
    public Vector targets;
    public Vector selectedTargets;
    /**
     * Units that took slot-2 damage in state 3. handlePoisonAction waits for each of them to
     * finish its hurt animation before counting down their slot.
     */
    public Vector movedUnits;
    /**
     * skillId indexes GameData.skills, and skillStep is the step within that skill's frames table.
     * Column 0 of frames[skillStep] names the GameData.moves entry that currentMove holds for that
     * step.
     */
    public short skillId;
    public byte skillStep;
    public Skill currentMove;
    /**
     * Three lists of floating number popups. Hits file a popup under the target's dirLock, slot-2
     * ticks file one under a running count of affected units, and removeFinishedProjectiles drops
     * each popup once its age reaches 8.
     */
    public Vector[] projectiles;
    /**
     * Result of BattleFormulas.rollCritical for the current action. It is passed to the damage
     * formulas and makes each popup draw an extra banner above its number; for command 0 it also
     * replaces the screen effect with type 1.
     */
    public boolean bonusFlag;
    /**
     * For a command-0 action, one entry per target saying whether BattleFormulas.rollEvade
     * succeeded. A blocked target gets a value of -1, which skips its hp change and draws the
     * alternate popup image. It is null for every other action.
     */
    public boolean[] targetBlocked;
    /**
     * Each list holds the first (front) or last (back) unit in battleOrder of a row sharing one
     * targetY. Layer 0 of an effect is drawn just before the front unit and layer 1 just after the
     * back unit, so effects sit behind or over the whole row.
     */
    public Vector frontUnits;
    public Vector frontTargets;
    public Vector backUnits;
    public Vector backTargets;
    /**
     * Completion flags for the four effect layers. firstSideDone and secondSideDone cover layers 1
     * and 0 of the primary effect; firstTargetsDone and secondTargetsDone cover layers 1 and 0 of
     * the secondary effect. A layer with zero frames starts out done.
     */
    public boolean firstSideDone;
    public boolean firstTargetsDone;
    public boolean secondSideDone;
    public boolean secondTargetsDone;
    /**
     * Set once the secondary effect may begin. That happens at once for moves without a primary
     * effect, otherwise when a running primary layer reaches a frame whose entry has a positive
     * second field.
     */
    public boolean hasSecondTarget;
    /**
     * Frame counters for the same four layers, advanced in drawScene after each drawn state-13
     * frame while the matching layer is not done. firstSideCount and sideZeroCount serve primary
     * layers 1 and 0; sideOneCount and secondSideCount serve secondary layers 1 and 0.
     */
    public int firstSideCount;
    public int sideOneCount;
    public int sideZeroCount;
    public int secondSideCount;
    /**
     * Frame counter for animation 301, which replaces the sprite of units being removed in states
     * 15 and 16. It grows by one per drawn frame, and removal waits until it reaches that
     * animation's frame count.
     */
    public int elapsedFrames;
    /**
     * Per-hit change for each entry of targets, already divided by the number of hit frames. A
     * value of -1 means a miss: no hp change and the alternate popup.
     */
    public int[] damageValues;
    /**
     * During enemy turns, marks which entries of currentUnit.waypoints the unit has enough mp for.
     * handleDefendAction rolls only among the marked entries.
     */
    public boolean[] canChooseTarget;
    /**
     * The point the walking unit heads for in state 12. It is set by setupTargetCursor,
     * handleMoveEndAction and handleDeadEnemyAction.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Approach point stored by a damaging single-target step. Later steps with a wider scope reuse
     * it while cursorSaved is true, and each new action clears cursorSaved.
     */
    public int savedCursorX;
    public int savedCursorY;
    public boolean cursorSaved;
    /**
     * Selects the defeat flow of state 21. Phase 0 shows a message with music, and a key restores
     * a save. Phase 1 ends the battle after 17 ticks. Phase 2 shows a message after 16 ticks, and
     * a key after 17 runs setupBattle.
     */
    public short phase;
    /**
     * Screen points indexed as [number of units - 1][slot][x or y]. Cursor placement and
     * whole-field effects use [2][1], the middle of the three-unit layout, and [0][0][1] supplies
     * the common row height of 210.
     */
    public static short[][][] leftSlotPos = {
            {{ 185, 210}},
            {{ 195, 200}, { 175, 230}},
            {{ 205, 170}, { 185, 210}, { 165, 250}}
    };
    public static short[][][] rightSlotPos = {
            {{ 450, 210}},
            {{ 440, 200}, { 460, 230}},
            {{ 430, 170}, { 450, 210}, { 470, 250}}
    };
    /**
     * Bottom panel corner per slot, indexed like leftSlotPos. Touch code treats each one as a 216
     * by 142 rectangle starting 78 pixels above the listed y.
     */
    public static short[][][] heroSlotPos = {
            {{   0, 296}},
            {{   0, 296}, { 216, 296}},
            {{   0, 296}, { 216, 296}, { 432, 296}}
    };
    public static short[][][] enemySlotPos = {
            {{   0, 296}},
            {{   0, 296}, { 216, 296}},
            {{   0, 296}, { 216, 296}, { 432, 296}}
    };
    /**
     * Top-left corners of the four 67 by 67 command buttons that drawMenuArea draws and
     * handleOptionTouch hit-tests.
     */
    public static int[][] menuButtonPos = new int[][] {
            {206,  49},
            {367,  49},
            {206, 184},
            {367, 184}
    };
    /**
     * When neither value is -1 at state 0, the battle first opens /bin/dialog<dialogNumber>.bin in
     * state 22. Both are reset to -1 once loaded, so the next state 0 goes on to the fight.
     */
    public short dialogSlot;
    public byte dialogNumber;
    /**
     * Static loot state. lootItems merges drops by id with a count, and lootArray is the array
     * copy shown by the reward list. lootEnumerator and lootCursor are scratch references used
     * while scanning.
     */
    public static Vector lootItems;
    public static Enumeration lootEnumerator;
    public static EquipmentData lootCursor;
    public static EquipmentData[] lootArray;
    /**
     * Level screens still owed to the hero at unitIndex, taken from BattleFormulas.expForLevel.
     * Each dismissal of state 19 subtracts one.
     */
    public int repeatCount;
    /**
     * Skill id from the hero's waypoints whose level column equals the hero's level, or -1 if
     * none. When one is found, the level screen counts to 36 instead of 30.
     */
    public int targetSkill;
    /**
     * Command wheel state. [0] is the turning direction (0 idle, 1 back, 2 forward), [1] is the
     * ticks spent turning, and [2] is the selected command from 0 to 5, later copied into
     * walkSpeed.
     */
    public int[] menuSelection = new int[3];
    /**
     * Ticks shown on the level screen, counted up to stepLimit by handleHeroStepAction. A key
     * press jumps straight to the limit.
     */
    public int currentStep;
    public int stepLimit;
    /**
     * Holds the mapId of the last enemy in enemies, because every loop that sets it overwrites it
     * once per enemy. The ids 53 and 64 change the escape and defeat flows.
     */
    int bossId = 0;
    /**
     * When false, the next advanceToNextUnit neither counts a finished unit nor moves on; it only
     * sets this back to true. setupBattle clears it, so the hero that casts the setup skill is
     * still the one to act.
     */
    public boolean turnPending = true;
    /**
     * Screen effect read by drawScene and drawBackground: 1 to 3 flash a color, 4 overlays corner
     * images, and 7 shakes the view. effectTimer counts down once per frame, and state 13 resets
     * the effect to 0 when the timer reaches 0.
     */
    public byte effectType = 0;
    public static Image battleBackground;
    /**
     * Read in state 9 after an item is confirmed. When true, the item goes through applySkill and
     * dismissing the message ends the battle.
     */
    public static boolean itemUsable;
    /**
     * Set by BattleScreen.loadLevel: true when the enemies array is already in slot order. Nothing
     * in the battle needs to re-sort by slot, since dirLock is the slot index.
     */
    public static boolean sortedSpawn;
    /**
     * Ticks left of the screen effect in effectType; set to 9 or 6 on each hit and counted down
     * once per drawScene.
     */
    public int effectTimer;
    /** Multiplier on the experience of a won battle (Actor.expReward). */
    public int levelBonus = 1;
    /** Frame and sequence of the command-wheel animation 398 drawn by drawMenuArea. */
    public int menuAnimFrame;
    public int menuAnimSet;
    /** Text id into sprites[7] of the message shown in states 9, 17 and 21. */
    public int messageId;
    /**
     * State 9 returns here when its message is dismissed (-128 ends the battle); state 12 keeps
     * the state that started the walk.
     */
    public byte scrollOffset;
    /** x offsets of the bobbing cursor, one per 4 frames. */
    public int[] sidePos = { 0, 2, 4, 2 };
    
    
    public Battle()
    {
        state = 2;
    }
    
    /**
     * Entry point for every state switch. It runs the entry work for newState, then lets
     * onKeyInput unload and load images, and only then stores newState in selectedIndex; any code
     * run during entry work still sees the previous selectedIndex.
     */
    @Override
    public void changeState(byte prevState, byte newState)
    {
        switch (newState)
        {
            case 2:
                // Gives the turn to the other side and zeroes both round counters.
                // handleSkipAction, the state-2 tick, then recounts pendingCount for the new side.
                toggleSide();
                break;
            case 3:
                // State 3 applies slot-2 damage to every unit of the acting side whose slot 2 is
                // active, before anyone acts.
                movedUnits = null;
                movedUnits = new Vector();
                {
                    int n = 0;
                    for (int i = 0; i < allUnits.size(); i++)
                    {
                        MapObject unit = (MapObject)allUnits.elementAt(i);
                        // Throughout this class, side 0 marks heroes and side 2 marks enemies.
                        if ((heroTurn ? unit.side == 0 : unit.side == 2) && unit.slots[2][0] == 1)
                        {
                            // Frame 2 with canCollide false marks the hurt animation as running.
                            // drawScene restores canCollide and frame 0 when the animation's
                            // returned tick is 0, and handlePoisonAction waits for that.
                            unit.setFrame((byte)2);
                            unit.canCollide = false;
                            NumberPopup proj = new NumberPopup();
                            proj.x = unit.targetX;
                            proj.y = unit.targetY;
                            // The angle in radians falls between about 105 and 180 degrees or
                            // between 0 and 75 degrees, so popups fly off to either side and never
                            // straight up.
                            proj.angle = Renderer.randomInt(0, 1) < 1 ? Renderer.randomDouble(1.832595714594046, 3.141592653589793) : Renderer.randomDouble(0.0, 1.3089969389957472);
                            proj.speed = Renderer.randomInt(1, 6);
                            proj.mirrored = false;
                            proj.kind = 0;
                            proj.value = unit.resetCounter;
                            proj.age = 0;
                            // n counts the affected units, and each one takes the next of the
                            // three popup lists.
                            projectiles[n++].addElement(proj);
                            // hp is clamped at 0 here. The death count is made later in
                            // handlePoisonAction, once the animations finish.
                            unit.hp = Math.max(0, unit.hp - unit.resetCounter);
                            movedUnits.addElement(unit);
                        }
                    }
                }
                break;
            case 4:
                // The wheel starts on command 0, or on command 2 when the unit's slot 3 is active.
                // In that case drawMenuArea swaps the first two icons and handleOptionTouch
                // disables buttons 1 and 3.
                menuSelection[2] = 0;
                if (((MapObject)currentUnit).slots[3][0] == 1)
                {
                    menuSelection[2] = 2;
                }
                if (!heroTurn)
                {
                    // Enemies pick their move in the state-4 tick, so only skills whose mpCost
                    // fits the unit's current mp are marked usable here.
                    canChooseTarget = new boolean[currentUnit.waypoints.length];
                    for (int i = 0; i < currentUnit.waypoints.length; i++)
                    {
                        if (GameData.skills[currentUnit.waypoints[i][0]].mpCost <= ((MapObject)currentUnit).mp)
                        {
                            canChooseTarget[i] = true;
                        }
                    }
                }
                else
                {
                    // A hero's wheel starts at rest.
                    menuSelection[1] = 0;
                    menuSelection[0] = 0;
                }
                break;
            case 5:
                selectedItem = 0;
                scrollStep = 0;
                // setupMoveSelection fills availableIndexes, which is read as indexes into
                // currentUnit.waypoints. When it is null the list is empty and no description text
                // is set.
                setupMoveSelection((Camera)currentUnit);
                Renderer.setupList(0, 248, 146, 248, 48, availableIndexes != null ? availableIndexes.length : 0);
                Renderer.resetText(1);
                if (availableIndexes != null)
                {
                    Renderer.setText(sprites[3][currentUnit.waypoints[availableIndexes[selectedItem]][0]], 144, 36, 0);
                }
                break;
            case 6:
                selectedItem = 0;
                selectedGroup = 0;
                scrollStep = 0;
                drawTabs(1);
                // Items sit in a grid with Renderer.columns cells per row, so the cell is
                // selectedItem * columns + selectedGroup; with 4 columns, row 2 and column 1 give
                // item 9. A cell past the end leaves currentPlayer null, which blocks
                // confirmation.
                Renderer.setupList(1, 234, 268, GameData.listOrigin[0], GameData.listOrigin[1], filteredItems.size());
                Renderer.resetScroll(1);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size())
                {
                    currentPlayer = (EquipmentData)filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][])null, 0, 84);
                }
                else
                {
                    currentPlayer = null;
                }
                break;
            case 7:
                // The list is rebuilt only when arriving from the command wheel. Returning from
                // the quantity screen keeps the current row, column and item.
                if (prevState == 4)
                {
                    selectedItem = 0;
                    selectedGroup = 0;
                    scrollStep = 0;
                    filterItemsByKind((int)GameData.lastChoice);
                    Renderer.setupList(1, 234, 268, GameData.listOrigin[0], GameData.listOrigin[1], filteredItems.size());
                    Renderer.resetScroll(1);
                    if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size())
                    {
                        currentPlayer = (EquipmentData)filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                        Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][])null, 0, 84);
                    }
                    else
                    {
                        currentPlayer = null;
                    }
                }
                break;
            case 8:
                // Quantity starts at 1. itemCount holds the total price, which handleQuantityKey
                // keeps equal to price times quantity.
                itemKind = 1;
                itemCount = currentPlayer.price;
                break;
            case 9:
                // State 9 shows one message chosen by how it was reached. scrollOffset holds the
                // state that dismissal returns to, and -128 means end the battle instead.
                switch (prevState)
                {
                    case 4:
                        scrollOffset = prevState;
                        // walkSpeed holds the chosen command code here, not a speed. Code 5 picks
                        // its message from flags[1] and bossId.
                        if (currentUnit.walkSpeed == 5)
                        {
                            if (!GameData.flags[1])
                            {
                                messageId = GameData.soundIds[43];
                                // This loop leaves bossId set to the last enemy's mapId.
                                for (int i = 0; i < enemies.length; i++)
                                {
                                    bossId = enemies[i].mapId;
                                }
                            }
                            else if (bossId == 53 || bossId == 64)
                            {
                                messageId = GameData.soundIds[45];
                            }
                        }
                        break;
                    case 5:
                        scrollOffset = prevState;
                        messageId = GameData.soundIds[1];
                        break;
                    case 6:
                        // The unit's level must be at least requiredLevel. Otherwise a message is
                        // shown, and dismissing it returns to the item list.
                        if (((MapObject)currentUnit).level >= currentPlayer.requiredLevel)
                        {
                            if (itemUsable)
                            {
                                // -128 makes handleTitleKey end the battle after this message
                                // instead of returning to a state.
                                scrollOffset = -128;
                                applySkill(null, currentPlayer);
                                removeItem(currentPlayer.id);
                                messageId = GameData.soundIds[0];
                            }
                            else
                            {
                                scrollOffset = prevState;
                                messageId = GameData.soundIds[40];
                            }
                        }
                        else
                        {
                            scrollOffset = prevState;
                            messageId = GameData.soundIds[27];
                        }
                        break;
                    case 8:
                        // After a purchase, or a refusal for lack of gold, dismissing the message
                        // returns to list state 7.
                        scrollOffset = 7;
                        // Gold is taken only when it covers the whole total. grantItems then runs
                        // once per unit of quantity, so quantity 3 calls it three times for the
                        // same id.
                        if (Camera.gold >= itemCount)
                        {
                            Camera.gold -= itemCount;
                            for (int i = 0; i < itemKind; i++)
                            {
                                grantItems(currentPlayer.id);
                            }
                            messageId = GameData.soundIds[11];
                        }
                        else
                        {
                            storyStep = 8;
                            messageId = GameData.soundIds[10];
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                selectTargets();
                break;
            case 12:
                // Remembers the state that started the walk. On arrival, handleSkillConfirmAction
                // uses it to choose between starting the move (11), ending the action (14) and
                // checking the result (15).
                scrollOffset = prevState;
                currentUnit.setFrame((byte)1);
                break;
            case 13:
                applyMoveEffects();
                break;
            case 14:
                // Entering state 14 restarts the attacker's animation-done flag and clears any
                // screen effect before handleMoveEndAction runs.
                attacker.canCollide = false;
                effectType = 0;
                effectTimer = 0;
                break;
            case 15:
            case 16:
                elapsedFrames = 0;
                // Animation 301 is drawn in place of each dying unit while elapsedFrames runs.
                // handleDeadEnemyAction or handleDeadHeroAction unloads it again.
                SoundPlayer.sounds.load("/s/301.otr", 301);
                for (int i = 0; i < battleOrder.size(); i++)
                {
                    MapObject unit = (MapObject)battleOrder.elementAt(i);
                    // Only units still marked solid are processed, so each dead unit is handled
                    // once. setVisible comes before adjustCount, so a hidden unit is counted back
                    // and then removed, and pendingCount ends correct either way.
                    if (unit.hp <= 0 && unit.isSolid)
                    {
                        unit.isSolid = false;
                        unit.resetSlots();
                        setVisible(true, unit);
                        adjustCount(false, unit);
                        unit.setFrame((byte)3);
                        // Dead enemies are marked isDead, which is what the removal in states 15
                        // and 16 looks for. Heroes keep whatever flag they had.
                        if (unit.side == 2)
                        {
                            unit.isDead = true;
                        }
                    }
                }
                break;
            case 17:
                messageId = GameData.soundIds[3];
                musicIndex = 2;
                playTrack(musicIndex, 1);
                for (int i = 0; i < enemies.length; i++)
                {
                    for (int j = 0; j < enemies[i].drops.length; j++)
                    {
                        short dropId = -1;
                        // Each drop row holds an item id and a percent. A roll from 1 to 100 at or
                        // below the percent wins, so a percent of 25 wins on 1 through 25 and 0
                        // never wins. Every win appends one entry to Actor.lootList.
                        if (Renderer.randomInt(1, 100) <= enemies[i].drops[j][1] && enemies[i].drops[j][1] > 0)
                        {
                            dropId = enemies[i].drops[j][0];
                        }
                        if (dropId >= 0)
                        {
                            if (Actor.lootList == null)
                            {
                                Actor.lootList = new EquipmentData[1];
                                Actor.lootList[0] = new EquipmentData();
                                Actor.lootList[0].init(dropId);
                            }
                            else
                            {
                                // Arrays cannot grow, so the list is copied into one a slot longer
                                // and the new drop is placed last.
                                EquipmentData[] list = new EquipmentData[Actor.lootList.length + 1];
                                System.arraycopy(Actor.lootList, 0, list, 0, Actor.lootList.length);
                                list[list.length - 1] = new EquipmentData();
                                list[list.length - 1].init(dropId);
                                Actor.lootList = null;
                                Actor.lootList = list;
                            }
                        }
                    }
                }
                // Rewards are worked out now but granted later: gold in state 20 and experience
                // per hero in state 18.
                Actor.goldReward = BattleFormulas.totalReward(heroes, enemies);
                Actor.expReward = levelBonus * BattleFormulas.calcPartySteps(enemies, heroCount);
                // Hands the round back to the heroes and unfreezes every unit before the reward
                // screens.
                resetRound();
                break;
            case 18:
                // Skips heroes that are not solid or whose level has reached
                // GameData.levelThreshold[22]. unitIndex may end past the last hero, which
                // handleHeroTurnAction treats as the end of the battle.
                while (unitIndex < heroes.length && (!heroes[unitIndex].isSolid || ((Camera)heroes[unitIndex]).level >= GameData.levelThreshold[22]))
                {
                    unitIndex++;
                }
                break;
            case 19:
                // Finds the first waypoints row with a valid skill id whose level column equals
                // the hero's current level.
                heroes[unitIndex].resetFlagsForHero();
                currentStep = 0;
                targetSkill = -1;
                for (int i = 0; i < heroes[unitIndex].waypoints.length; i++)
                {
                    if (heroes[unitIndex].waypoints[i][0] >= 0 && heroes[unitIndex].waypoints[i][1] == ((Camera)heroes[unitIndex]).level)
                    {
                        targetSkill = heroes[unitIndex].waypoints[i][0];
                        break;
                    }
                }
                // A learned skill gives the level screen six extra ticks.
                if (targetSkill >= 0)
                {
                    stepLimit = 36;
                }
                else
                {
                    stepLimit = 30;
                }
                break;
            case 20:
                if (Actor.lootList != null)
                {
                    // Each drop is granted and merged into lootItems. The array is rebuilt after
                    // every merge, so only the last build reaches the list.
                    for (int i = 0; i < Actor.lootList.length; i++)
                    {
                        grantItems(Actor.lootList[i].id);
                        addLootItem(Actor.lootList[i]);
                        buildLootArray();
                    }
                }
                // The reward list is set up with 0 entries when nothing dropped.
                Camera.gold += Actor.goldReward;
                selectedItem = 0;
                scrollStep = 0;
                Renderer.setupList(0, 154, 48, 154, 16, lootArray != null ? lootArray.length : 0);
                break;
            case 21:
                // Defeat entry. Phase 0 shows a message and plays track 3, phase 1 resets the tick
                // counter, and phase 2 resets it and sets the message drawn once the count passes
                // 16.
                switch (phase)
                {
                    case 0:
                        messageId = GameData.soundIds[4];
                        musicIndex = 3;
                        playTrack(musicIndex, 1);
                        break;
                    case 1:
                        frameCount = 0;
                        break;
                    case 2:
                        frameCount = 0;
                        messageId = GameData.soundIds[30];
                        break;
                    default:
                        break;
                }
                resetRound();
                break;
            case 22:
                // Loads the dialog file named by dialogNumber into story at dialogSlot; for
                // example, number 2 reads /bin/dialog2.bin.
                loadStory(story, dialogSlot, new StringBuffer().append("/bin/dialog").append(dialogNumber).append(".bin").toString());
                dialogNumber = -1;
                dialogSlot = (short)-1;
                // The 16-tick countdown blocks dialog keys until handleDialogAction runs it down
                // to 0.
                frameCount = 16;
                break;
            default:
                break;
        }
        // Image sets are swapped after the entry work, then selectedIndex is set. dirty is cleared
        // on every switch.
        onKeyInput(prevState, newState);
        selectedIndex = newState;
        dirty = false;
    }
    
    @Override
    public void onRelease(int key)
    {
    }
    
    /**
     * Keys reach the handlers only during the heroes' turn; enemy turns advance on their own
     * ticks.
     */
    @Override
    public void onRepeat(int key)
    {
        if (!heroTurn)
        {
            return;
        }
        switch (selectedIndex)
        {
            case 1:
                handleHeroMenu(key);
                break;
            case 4:
                handleSelectPointerKey(key);
                break;
            case 5:
                handleTargetKey(key);
                break;
            case 6:
                handleItemKey(key);
                break;
            case 7:
                handleItemGroupKey(key);
                break;
            case 8:
                handleQuantityKey(key);
                break;
            case 9:
                handleTitleKey(key);
                break;
            case 10:
                handleSkillKey(key);
                break;
            case 17:
                handleVictoryKey(key);
                break;
            case 19:
                handleStepKey(key);
                break;
            case 20:
                handleLootKey(key);
                break;
            case 21:
                handleEndKey(key);
                break;
            case 22:
                handleDialogKey(key);
                break;
            default:
                break;
        }
    }
    
    /**
     * Per-tick logic for the current state. States missing from this switch simply wait for input.
     */
    @Override
    public void reset()
    {
        switch (selectedIndex)
        {
            case 0:
                handleStartAction();
                break;
            case 1:
                handleMoveAction();
                break;
            case 2:
                handleSkipAction();
                break;
            case 3:
                handlePoisonAction();
                break;
            case 4:
                handleDefendAction();
                break;
            case 5:
                moveToTargetOrder(true, 0, 2);
                break;
            case 6:
            case 7:
                moveToTargetOrder(true, 0, 4);
                break;
            case 10:
                handleSkillAction();
                break;
            case 11:
                handleSkillSelectAction();
                break;
            case 12:
                handleSkillConfirmAction();
                break;
            case 13:
                handleSkillEndAction();
                break;
            case 14:
                handleMoveEndAction();
                break;
            case 15:
                handleDeadEnemyAction();
                break;
            case 16:
                handleDeadHeroAction();
                break;
            case 18:
                handleHeroTurnAction();
                break;
            case 19:
                handleHeroStepAction();
                break;
            case 21:
                handleEndAction();
                break;
            case 22:
                handleDialogAction();
                break;
            default:
                break;
        }
    }
    
    /**
     * Draws the current state. In states that test ended, the scene is drawn only when ended is
     * set, and the flag is then cleared; the overlays are drawn on every call.
     */
    @Override
    public void stop2()
    {
        switch (selectedIndex)
        {
            case 0:
            case 1:
                if (ended)
                {
                    drawScene();
                    ended = false;
                }
                drawUnitStatus(currentUnit);
                if (currentUnit.side == 0)
                {
                    drawUnitHighlight(currentUnit);
                }
                break;
            case 2:
            case 12:
                if (ended)
                {
                    drawScene();
                    ended = false;
                }
                drawUnitStatus(currentUnit);
                break;
            case 3:
                drawScene();
                drawUnitStatus(currentUnit);
                break;
            case 4:
                if (ended)
                {
                    drawScene();
                    ended = false;
                }
                drawUnitStatus(currentUnit);
                drawUnitHighlight(currentUnit);
                if (heroTurn)
                {
                    drawMenuArea(menuSelection[0], menuSelection[1], menuSelection[2]);
                }
                break;
            case 5:
                if (ended)
                {
                    drawScene();
                    ended = false;
                }
                drawUnitStatus(currentUnit);
                drawUnitHighlight(currentUnit);
                drawSkillList(175, 22, currentUnit, availableIndexes, false);
                break;
            case 6:
                if (ended)
                {
                    drawScene();
                    ended = false;
                }
                drawUnitStatus(currentUnit);
                drawUnitHighlight(currentUnit);
                drawUnitBars(175, 22);
                break;
            case 7:
                if (ended)
                {
                    drawScene();
                    ended = false;
                }
                drawUnitStatus(currentUnit);
                drawUnitHighlight(currentUnit);
                drawShopList(175, 22, true);
                break;
            case 8:
                if (ended)
                {
                    drawScene();
                    ended = false;
                }
                drawUnitStatus(currentUnit);
                drawUnitHighlight(currentUnit);
                drawShopList(175, 22, false);
                drawCommandBox(232, 139, 176, 82, 0);
                break;
            case 9:
                drawScene();
                drawUnitStatus(currentUnit);
                drawUnitHighlight(currentUnit);
                drawMenuItem(sprites[7][messageId]);
                break;
            case 10:
                drawScene();
                drawUnitStatus((MapObject)selectedTargets.elementAt(0));
                drawUnitHighlight((MapObject)selectedTargets.elementAt(0));
                Renderer.drawRegion(graphics, uiImages[47], 524, 234, 116, 16, 0, 0);
                Renderer.drawRegion(graphics, uiImages[44], 563, 216, 63, 31, 0, 0);
                break;
            case 13:
            case 15:
            case 16:
                drawScene();
                drawUnitStatus(currentUnit);
                break;
            case 17:
                drawScene();
                drawUnitStatus(currentUnit);
                drawUnitHighlight(currentUnit);
                drawMenuItem(sprites[7][messageId]);
                break;
            case 19:
                if (ended)
                {
                    drawScene();
                    ended = false;
                }
                drawUnitStatus(heroes[unitIndex]);
                drawUnitHighlight(heroes[unitIndex]);
                drawStatusPanel(238, 105, 164, 122, 26, heroes[unitIndex]);
                break;
            case 20:
                if (ended)
                {
                    drawScene();
                    ended = false;
                }
                drawUnitStatus(currentUnit);
                drawUnitHighlight(currentUnit);
                // The reward panel is centered in 360 pixels of height. It is 96 tall alone or 176
                // with a loot list, which puts its top at 132 or 92.
                drawRewardPanel(175, (360 - (96 + ((lootArray != null) ? 80 : 0))) / 2, 290, 96, (lootArray != null) ? 80 : 0, GameScreen.heroes);
                break;
            case 21:
                switch (phase)
                {
                    case 0:
                        drawScene();
                        drawUnitStatus(currentUnit);
                        drawUnitHighlight(currentUnit);
                        drawMenuItem(sprites[7][messageId]);
                        return;
                    case 1:
                        drawScene();
                        drawUnitStatus(currentUnit);
                        drawUnitHighlight(currentUnit);
                        return;
                    case 2:
                        drawScene();
                        drawUnitStatus(currentUnit);
                        drawUnitHighlight(currentUnit);
                        // The message appears once the count passes 16, one tick before
                        // handleEndKey accepts a key.
                        if (frameCount > 16)
                        {
                            drawMenuItem(sprites[7][messageId]);
                        }
                        return;
                    default:
                        return;
                }
            case 22:
                drawScene();
                // The fade is drawn once the dialog countdown has reached 0.
                if (frameCount <= 0)
                {
                    drawFade(false);
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Sets up the battle: one popup list per slot, both unit orders built from heroes and enemies,
     * and the first turn given to the heroes. It then selects the middle hero of three, or
     * otherwise the first.
     */
    public void setHost(GameScreen2 app)
    {
        this.app = app;
        projectiles = new Vector[3];
        for (int i = 0; i < projectiles.length; i++)
        {
            projectiles[i] = new Vector();
        }
        initBattleOrder();
        resetRound();
        currentUnit = heroes.length == 3 ? heroes[1] : heroes[0];
    }

    /**
     * Builds allUnits and battleOrder from heroes and enemies, clears their frozen flags and
     * frames, and sets heroCount and enemyCount to the full array lengths.
     */
    private void initBattleOrder()
    {
        MapObject[] order = new MapObject[enemies.length + heroes.length];
        heroCount = (byte)heroes.length;
        for (int i = 0; i < heroes.length; i++)
        {
            heroes[i].frozen = false;
            heroes[i].isAnimating = false;
            heroes[i].setFrame((byte)0);
            order[i] = heroes[i];
        }
        enemyCount = enemies.length;
        for (int i = 0; i < enemies.length; i++)
        {
            enemies[i].frozen = false;
            enemies[i].setFrame((byte)0);
            order[heroes.length + i] = enemies[i];
        }
        int swapped = 0;
        // Bubble sort over the enemy part only, offset by heroes.length; passes run from
        // heroes.length up to length - 2, which is enemies.length - 1 passes. For example, enemy
        // spawnY values 10, 30, 20 end as 30, 20, 10.
        for (int pass = heroes.length; pass < order.length - 1; pass++)
        {
            for (int i = 0; i < order.length - pass - 1; i++)
            {
                if (order[i + heroes.length].spawnY < order[i + heroes.length + 1].spawnY)
                {
                    swapped = 1;
                }
                if (swapped != 0)
                {
                    MapObject tmp = order[i + heroes.length];
                    order[i + heroes.length] = order[i + heroes.length + 1];
                    order[i + heroes.length + 1] = tmp;
                    swapped = 0;
                }
            }
        }
        allUnits = new Vector();
        for (int i = 0; i < order.length; i++)
        {
            allUnits.addElement(order[i]);
        }
        // sortByX sorts the array in place, after allUnits has already copied the spawnY order.
        sortByX(order);
        battleOrder = new Vector();
        for (int i = 0; i < order.length; i++)
        {
            battleOrder.addElement(order[i]);
        }
    }

    /**
     * Re-sorts battleOrder by targetY in place. It runs every tick of state 12 because the walking
     * unit's row changes.
     */
    private void resortBattleOrder()
    {
        MapObject[] order = new MapObject[battleOrder.size()];
        for (int i = 0; i < battleOrder.size(); i++)
        {
            order[i] = (MapObject)battleOrder.elementAt(i);
        }
        sortByX(order);
        for (int i = 0; i < order.length; i++)
        {
            battleOrder.setElementAt(order[i], i);
        }
    }

    /**
     * Bubble sort by targetY ascending, despite the name. On a tie the attacker is moved after the
     * equal unit, so it is drawn on top of its row.
     */
    private void sortByX(MapObject[] order)
    {
        int swapped = 0;
        for (int i = 0; i < order.length - 1; i++)
        {
            for (int j = 0; j < order.length - i - 1; j++)
            {
                // Swapping the attacker on a tie carries it past each equal neighbour in turn;
                // rows of attacker at 210 and B at 210 become B, then attacker.
                if (order[j].targetY > order[j + 1].targetY)
                {
                    swapped = 1;
                }
                else if (order[j] == attacker && order[j].targetY == order[j + 1].targetY)
                {
                    swapped = 1;
                }
                if (swapped != 0)
                {
                    MapObject tmp = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = tmp;
                    swapped = 0;
                }
            }
        }
    }

    /**
     * Ends the current unit's action. It returns true when the side's round is over, so state 2
     * changes sides, and false when state 1 should go on with currentUnit.
     */
    private boolean advanceToNextUnit()
    {
        if (turnPending)
        {
            doneCount++;
            return selectNextUnit(false);
        }
        else
        {
            turnPending = true;
            return false;
        }
    }

    /**
     * Chooses the next unit of the acting side. When first is true it starts from the middle hero
     * of three or from index 0; otherwise it starts after currentUnit and wraps. It returns true,
     * changing nothing, once every pending unit is done.
     */
    private boolean selectNextUnit(boolean first)
    {
        if (doneCount >= pendingCount)
        {
            return true;
        }
        if (heroTurn)
        {
            unitIndex = first ? (heroes.length == 3 ? 1 : 0) : (indexOf(heroes, currentUnit) + 1);
            // Skips units that are not solid, are hidden, or are frozen, wrapping by the modulo in
            // each test. The loop only stops on an eligible unit, so pendingCount must never
            // exceed the number of units that qualify.
            while (!heroes[unitIndex %= heroes.length].isSolid || !heroes[unitIndex %= heroes.length].isVisible || heroes[unitIndex %= heroes.length].frozen)
            {
                unitIndex++;
            }
            currentUnit = heroes[unitIndex];
            return false;
        }
        unitIndex = first ? 0 : (indexOf(enemies, currentUnit) + 1);
        while (!enemies[unitIndex %= enemies.length].isSolid || !enemies[unitIndex %= enemies.length].isVisible || enemies[unitIndex %= enemies.length].frozen)
        {
            unitIndex++;
        }
        currentUnit = enemies[unitIndex];
        return false;
    }

    /**
     * Unfreezes the side that just acted, gives the turn to the other side and zeroes both
     * counters. pendingCount stays 0 until handleSkipAction recounts it.
     */
    private void toggleSide()
    {
        if (heroTurn)
        {
            for (int i = 0; i < heroes.length; i++)
            {
                heroes[i].frozen = false;
            }
        }
        else
        {
            for (int i = 0; i < enemies.length; i++)
            {
                enemies[i].frozen = false;
            }
        }
        heroTurn = !heroTurn;
        pendingCount = doneCount = 0;
    }

    /**
     * Gives the turn to the heroes, unfreezes every unit and counts solid, visible heroes as
     * pending. It runs at battle start and again after the battle is decided.
     */
    private void resetRound()
    {
        heroTurn = true;
        pendingCount = 0;
        for (int i = 0; i < heroes.length; i++)
        {
            heroes[i].frozen = false;
            if (heroes[i].isSolid && heroes[i].isVisible)
            {
                pendingCount++;
            }
        }
        for (int i = 0; i < enemies.length; i++)
        {
            enemies[i].frozen = false;
        }
        doneCount = 0;
    }

    /**
     * Changes visibility only when it actually flips, keeping pendingCount in step through
     * adjustCount, so calling it again with the same value changes nothing.
     */
    private void setVisible(boolean visible, MapObject unit)
    {
        if (visible)
        {
            if (!unit.isVisible)
            {
                unit.isVisible = true;
                adjustCount(true, unit);
            }
        }
        else if (unit.isVisible)
        {
            unit.isVisible = false;
            adjustCount(false, unit);
        }
    }

    /**
     * Counts only units of the acting side that have not acted yet. For example, hiding an enemy
     * during the heroes' turn leaves pendingCount alone.
     */
    private void adjustCount(boolean up, MapObject unit)
    {
        if (((heroTurn && unit.side == 0) || (!heroTurn && unit.side == 2)) && !unit.frozen)
        {
            if (up)
            {
                pendingCount++;
            }
            else
            {
                pendingCount--;
            }
        }
    }

    /**
     * Drops popups that have already been drawn 8 or more times.
     */
    private void removeFinishedProjectiles()
    {
        for (int i = 0; i < projectiles.length; i++)
        {
            for (int j = 0; j < projectiles[i].size(); j++)
            {
                NumberPopup proj = (NumberPopup)projectiles[i].elementAt(j);
                if (proj.age >= 8)
                {
                    projectiles[i].removeElement(proj);
                }
            }
        }
    }

    /**
     * Runs each state-13 tick for moves with a primary effect. It marks a primary layer done once
     * its counter reaches that layer's frame count. Until the secondary effect starts, it checks
     * whether either running layer sits on a trigger frame.
     */
    private void checkFirstSide()
    {
        if (firstSideCount >= SoundPlayer.sounds.frameCount(currentMove.primaryEffect, 1))
        {
            firstSideDone = true;
        }
        if (sideZeroCount >= SoundPlayer.sounds.frameCount(currentMove.primaryEffect, 0))
        {
            secondSideDone = true;
        }
        if (hasSecondTarget || (firstSideDone && secondSideDone))
        {
            return;
        }
        boolean found = false;
        if (!firstSideDone)
        {
            short soundIdx;
            // Field 4 of a layer's sequence sets the stride of the frame table that begins at
            // field 5: one entry per frame when it is 0, otherwise two. At a counter of 3, a
            // stride of 2 reads entry 11.
            if (SoundPlayer.sounds.sequences[currentMove.primaryEffect][1][4] == 0)
            {
                soundIdx = SoundPlayer.sounds.sequences[currentMove.primaryEffect][1][firstSideCount * 1 + 5];
            }
            else
            {
                soundIdx = SoundPlayer.sounds.sequences[currentMove.primaryEffect][1][firstSideCount * 2 + 5];
            }
            // A positive second field in that frame's entry starts the secondary effect.
            if (SoundPlayer.sounds.frames[currentMove.primaryEffect][soundIdx][1] > 0)
            {
                found = true;
            }
        }
        if (!secondSideDone)
        {
            short soundIdx;
            if (SoundPlayer.sounds.sequences[currentMove.primaryEffect][0][4] == 0)
            {
                soundIdx = SoundPlayer.sounds.sequences[currentMove.primaryEffect][0][sideZeroCount * 1 + 5];
            }
            else
            {
                soundIdx = SoundPlayer.sounds.sequences[currentMove.primaryEffect][0][sideZeroCount * 2 + 5];
            }
            if (SoundPlayer.sounds.frames[currentMove.primaryEffect][soundIdx][1] > 0)
            {
                found = true;
            }
        }
        if (found)
        {
            hasSecondTarget = true;
        }
    }

    /**
     * Runs each state-13 tick once the secondary effect has started. It marks the secondary layers
     * done at their frame counts. On every frame whose entry has a positive second field, it
     * applies one hit to all targets.
     */
    private void checkSecondSide()
    {
        if (sideOneCount >= SoundPlayer.sounds.frameCount(currentMove.secondaryEffect, 1))
        {
            firstTargetsDone = true;
        }
        if (secondSideCount >= SoundPlayer.sounds.frameCount(currentMove.secondaryEffect, 0))
        {
            secondTargetsDone = true;
        }
        if (firstTargetsDone && secondTargetsDone)
        {
            return;
        }
        boolean found = false;
        if (!firstTargetsDone)
        {
            short soundIdx;
            if (SoundPlayer.sounds.sequences[currentMove.secondaryEffect][1][4] == 0)
            {
                soundIdx = SoundPlayer.sounds.sequences[currentMove.secondaryEffect][1][sideOneCount * 1 + 5];
            }
            else
            {
                soundIdx = SoundPlayer.sounds.sequences[currentMove.secondaryEffect][1][sideOneCount * 2 + 5];
            }
            if (SoundPlayer.sounds.frames[currentMove.secondaryEffect][soundIdx][1] > 0)
            {
                found = true;
            }
        }
        if (!secondTargetsDone)
        {
            short soundIdx;
            if (SoundPlayer.sounds.sequences[currentMove.secondaryEffect][0][4] == 0)
            {
                soundIdx = SoundPlayer.sounds.sequences[currentMove.secondaryEffect][0][secondSideCount * 1 + 5];
            }
            else
            {
                soundIdx = SoundPlayer.sounds.sequences[currentMove.secondaryEffect][0][secondSideCount * 2 + 5];
            }
            if (SoundPlayer.sounds.frames[currentMove.secondaryEffect][soundIdx][1] > 0)
            {
                found = true;
            }
        }
        if (!found)
        {
            return;
        }
        // Command 3 applies its effect through useItemOn instead of the hp change below. Type-13
        // items first count every non-solid target back into heroCount and pendingCount.
        if (attacker.walkSpeed == 3)
        {
            if (currentPlayer.type == 13)
            {
                for (int i = 0; i < targets.size(); i++)
                {
                    MapObject unit = (MapObject)targets.elementAt(i);
                    if (!unit.isSolid)
                    {
                        heroCount++;
                        adjustCount(true, unit);
                    }
                }
            }
            useItemOn(targets, currentPlayer);
        }
        // Every hit spawns one popup per target, filed under the target's dirLock and carrying
        // that target's per-hit value.
        for (int i = 0; i < targets.size(); i++)
        {
            NumberPopup proj = new NumberPopup();
            proj.x = ((MapObject)targets.elementAt(i)).targetX;
            proj.y = ((MapObject)targets.elementAt(i)).targetY;
            proj.angle = Renderer.randomInt(0, 1) < 1 ? Renderer.randomDouble(1.832595714594046, 3.141592653589793) : Renderer.randomDouble(0.0, 1.3089969389957472);
            proj.speed = Renderer.randomInt(1, 6);
            proj.mirrored = bonusFlag;
            proj.kind = currentMove.effectKind;
            proj.value = damageValues[i];
            proj.age = 0;
            projectiles[((MapObject)targets.elementAt(i)).dirLock].addElement(proj);
            // effectKind 0 plays the hurt animation on each target, and effectKind 1 resets every
            // target except the attacker to frame 0. canCollide false marks the animation as
            // running until drawScene sees it end.
            if (currentMove.effectKind == 0)
            {
                ((MapObject)targets.elementAt(i)).canCollide = false;
                ((MapObject)targets.elementAt(i)).setFrame((byte)2);
            }
            else if (currentMove.effectKind == 1 && (MapObject)targets.elementAt(i) != attacker)
            {
                ((MapObject)targets.elementAt(i)).canCollide = false;
                ((MapObject)targets.elementAt(i)).setFrame((byte)0);
            }
            if (attacker.walkSpeed != 3)
            {
                // Targets already at 0 hp and misses (-1) get no change. So a dead unit is never
                // healed and is not counted twice.
                if (((MapObject)targets.elementAt(i)).hp <= 0 || damageValues[i] == -1)
                {
                    continue;
                }
                // effectKind 0 subtracts the value; anything else adds it and caps at maxHp, so 40
                // of 50 hp healed by 25 ends at 50.
                if (currentMove.effectKind == 0)
                {
                    ((MapObject)targets.elementAt(i)).hp -= damageValues[i];
                }
                else
                {
                    ((MapObject)targets.elementAt(i)).hp += damageValues[i];
                    ((MapObject)targets.elementAt(i)).hp = Math.min(((MapObject)targets.elementAt(i)).hp, ((MapObject)targets.elementAt(i)).maxHp);
                }
            }
            // A unit brought to 0 or below is clamped to 0 and taken off its side's living count.
            if (((MapObject)targets.elementAt(i)).hp <= 0)
            {
                ((MapObject)targets.elementAt(i)).hp = 0;
                if (((MapObject)targets.elementAt(i)).side == 2)
                {
                    enemyCount--;
                }
                else
                {
                    heroCount--;
                }
            }
        }
        // Sets this hit's screen effect: type 4 lasts 9 ticks and every other type 6. A critical
        // from command 0 always shows type 1 for 6 ticks instead.
        effectType = currentMove.resultPhase;
        switch (effectType)
        {
            case 4:
                effectTimer = 9;
                break;
            default:
                effectTimer = 6;
                break;
        }
        if (bonusFlag && attacker.walkSpeed == 0)
        {
            effectType = 1;
            effectTimer = 6;
        }
    }

    /**
     * Picks the default targets from the item's or skill's targetSide and targetMode. Mode 1 takes
     * every eligible unit on that side; otherwise one unit is taken, the first eligible for heroes
     * or from a random start for enemies. Eligible means solid, or any unit for a type-13 item.
     */
    private void selectTargets()
    {
        attacker = currentUnit;
        attacker.canCollide = false;
        selectedTargets = null;
        selectedTargets = new Vector();
        byte side;
        byte mode;
        if (attacker.walkSpeed == 3)
        {
            side = currentPlayer.targetSide;
            mode = currentPlayer.targetMode;
        }
        else
        {
            side = GameData.skills[skillId].targetSide;
            mode = GameData.skills[skillId].targetMode;
        }
        // targetSide 0 picks the opponents of the acting side, and any other value picks its own
        // side.
        MapObject[] list = pickUnitArray(side == 0);
        if (mode == 1)
        {
            for (int i = 0; i < list.length; i++)
            {
                if (list[i].isSolid || (attacker.walkSpeed == 3 && currentPlayer.type == 13))
                {
                    selectedTargets.addElement(list[i]);
                }
            }
            return;
        }
        int start = 0;
        if (!heroTurn)
        {
            start = Renderer.randomInt(0, list.length - 1);
        }
        for (int i = 0; i < list.length; i++)
        {
            if (list[(i + start) % list.length].isSolid || (attacker.walkSpeed == 3 && currentPlayer.type == 13))
            {
                selectedTargets.addElement(list[(i + start) % list.length]);
                // Returns after the first match, so a single target is chosen. When no unit
                // qualifies, selectedTargets stays empty.
                return;
            }
        }
    }

    /**
     * During the heroes' turn, true gives enemies and false gives heroes; during the enemies' turn
     * it is the reverse. So first means the opposing side.
     */
    private MapObject[] pickUnitArray(boolean first)
    {
        if (heroTurn ^ first)
        {
            return heroes;
        }
        return enemies;
    }

    /**
     * Position of unit in list, compared by identity, or -1 when absent.
     */
    private int indexOf(MapObject[] list, MapObject unit)
    {
        int found = -1;
        for (int i = 0; i < list.length; i++)
        {
            if (list[i] != unit)
            {
                continue;
            }
            found = i;
            break;
        }
        return found;
    }

    /**
     * Returns the next solid, visible, unfrozen hero after currentUnit, wrapping around, or
     * currentUnit when no other hero qualifies. With three heroes and currentUnit at index 2, it
     * checks 0 and then 1.
     */
    private MapObject nextAliveHero()
    {
        int cur = indexOf(heroes, currentUnit);
        for (int i = (cur + 1) % heroes.length; i != cur; i++, i %= heroes.length)
        {
            if (heroes[i].isSolid && heroes[i].isVisible && !heroes[i].frozen)
            {
                return heroes[i];
            }
        }
        return currentUnit;
    }

    /**
     * The same search run backwards, wrapping from index 0 to the last hero.
     */
    private MapObject prevAliveHero()
    {
        int cur = indexOf(heroes, currentUnit);
        int i = cur - 1;
        while (true)
        {
            if (i < 0)
            {
                i = heroes.length - 1;
            }
            if (i == cur)
            {
                return currentUnit;
            }
            if (heroes[i].isSolid && heroes[i].isVisible && !heroes[i].frozen)
            {
                return heroes[i];
            }
            i--;
        }
    }

    /**
     * Returns the next targetable unit after unit in list, wrapping around, or unit itself when no
     * other qualifies. Targetable means solid, or any unit for a type-13 item.
     */
    private MapObject nextTargetAfter(MapObject[] list, MapObject unit)
    {
        int cur = indexOf(list, unit);
        for (int i = (cur + 1) % list.length; i != cur; i++, i %= list.length)
        {
            if (list[i].isSolid || (attacker.walkSpeed == 3 && currentPlayer.type == 13))
            {
                return list[i];
            }
        }
        return unit;
    }

    /**
     * Backward counterpart of nextTargetAfter, wrapping from index 0 to the end.
     */
    private MapObject prevTargetBefore(MapObject[] list, MapObject unit)
    {
        int cur = indexOf(list, unit);
        int i = cur - 1;
        while (true)
        {
            if (i < 0)
            {
                i = list.length - 1;
            }
            if (i == cur)
            {
                return unit;
            }
            if (list[i].isSolid || (attacker.walkSpeed == 3 && currentPlayer.type == 13))
            {
                return list[i];
            }
            i--;
        }
    }

    /**
     * Sets where the attacker walks for this step, chosen by currentMove.command, and enters state
     * 12. Because it is called from state 11, arriving at the point starts the move.
     */
    private void setupTargetCursor(int step)
    {
        switch (step)
        {
            case 0:
                // Command 0 stays at, or returns to, the attacker's home point.
                cursorX = attacker.homeX;
                cursorY = attacker.homeY;
                changeState(selectedIndex, (byte)12);
                break;
            case 1:
                if (currentMove.targetScope == 0)
                {
                    // This tests heroTurn XOR (effectKind == 0), because == binds before ^. A hero
                    // attacking or an enemy supporting stands 48 pixels right of the first target;
                    // an enemy attacking or a hero supporting stands 48 left.
                    if (heroTurn ^ currentMove.effectKind == 0)
                    {
                        cursorX = ((MapObject)targets.elementAt(0)).targetX - 48;
                    }
                    else
                    {
                        cursorX = ((MapObject)targets.elementAt(0)).targetX + 48;
                    }
                    cursorY = ((MapObject)targets.elementAt(0)).targetY;
                    // Only damaging single-target steps store their point for reuse.
                    if (currentMove.effectKind == 0)
                    {
                        cursorSaved = true;
                        savedCursorX = cursorX;
                        savedCursorY = cursorY;
                    }
                }
                else if (cursorSaved)
                {
                    // A wider-scope step after a saved approach reuses that point. Without one,
                    // the unit stands 48 from the middle slot of the three-unit row, on the side
                    // the same XOR picks, at row height 210.
                    cursorX = savedCursorX;
                    cursorY = savedCursorY;
                }
                else
                {
                    if (heroTurn ^ currentMove.effectKind == 0)
                    {
                        cursorX = rightSlotPos[2][1][0] - 48;
                    }
                    else
                    {
                        cursorX = leftSlotPos[2][1][0] + 48;
                    }
                    cursorY = leftSlotPos[0][0][1];
                }
                changeState(selectedIndex, (byte)12);
                break;
            // Commands 2 and 3 walk to x 320: command 2 at row height 210, command 3 at the first
            // target's row.
            case 2:
                cursorX = 320;
                cursorY = leftSlotPos[0][0][1];
                changeState(selectedIndex, (byte)12);
                break;
            case 3:
                cursorX = 320;
                cursorY = ((MapObject)targets.elementAt(0)).targetY;
                changeState(selectedIndex, (byte)12);
                break;
            default:
                break;
        }
    }

    /**
     * Starts one move step. It poses the attacker, loads the effect animations, works out each
     * target's per-hit value, resets the layer flags and counters, and builds the row lists used
     * to layer the effects.
     */
    private void applyMoveEffects()
    {
        // Command 0 uses frame 4. Skills and items use the frame in column 3 of the current skill
        // step.
        switch (currentUnit.walkSpeed)
        {
            case 0:
                currentUnit.setFrame((byte)4);
                break;
            case 1:
            case 3:
                currentUnit.setFrame((byte)GameData.skills[skillId].frames[skillStep][3]);
                break;
            default:
                break;
        }
        // Each effect animation is loaded from /s/<id>.otr under its own id and unloaded in
        // handleMoveEndAction.
        if (currentMove.hasCounter)
        {
            SoundPlayer.sounds.load(new StringBuffer().append("/s/").append(currentMove.primaryEffect).append(".otr").toString(), currentMove.primaryEffect);
        }
        SoundPlayer.sounds.load(new StringBuffer().append("/s/").append(currentMove.secondaryEffect).append(".otr").toString(), currentMove.secondaryEffect);
        damageValues = new int[targets.size()];
        for (int i = 0; i < damageValues.length; i++)
        {
            int value = 0;
            if (attacker.walkSpeed != 3)
            {
                // Column 2 of the step picks the formula and column 1 gives its power. 0 is
                // physical, or -1 if evaded; 1 is scaled; 2 is a percent of the target; 3 is
                // magic; 99 and 100 give the target's full maxHp.
                switch (GameData.skills[skillId].frames[skillStep][2])
                {
                    case 0:
                        if (!targetBlocked[i])
                        {
                            value = BattleFormulas.physicalDamage(attacker, (MapObject)targets.elementAt(i), bonusFlag);
                        }
                        else
                        {
                            value = -1;
                        }
                        break;
                    case 1:
                        value = BattleFormulas.scaledDamage(attacker, (MapObject)targets.elementAt(i), GameData.skills[skillId].frames[skillStep][1], bonusFlag);
                        break;
                    case 2:
                        value = BattleFormulas.percentOf((MapObject)targets.elementAt(i), GameData.skills[skillId].frames[skillStep][1]);
                        break;
                    case 3:
                        value = BattleFormulas.magicDamage(attacker, (MapObject)targets.elementAt(i), GameData.skills[skillId].frames[skillStep][1], bonusFlag);
                        break;
                    case 99:
                    case 100:
                        value = ((MapObject)targets.elementAt(i)).maxHp;
                        break;
                    default:
                        break;
                }
            }
            else if (currentPlayer.hpAmount > 0)
            {
                // Items take the first positive amount in the order hp, mp, attack, defense,
                // magic, resist, speed, luck. For hp and mp, types 10, 11 and 13 read the amount
                // as a percent of the target's maximum, so 30 with maxHp 250 gives 75.
                switch (currentPlayer.type)
                {
                    case 10:
                    case 11:
                    case 13:
                        value = currentPlayer.hpAmount * ((MapObject)targets.elementAt(i)).maxHp / 100;
                        break;
                    default:
                        value = currentPlayer.hpAmount;
                        break;
                }
            }
            else if (currentPlayer.mpAmount > 0)
            {
                switch (currentPlayer.type)
                {
                    case 10:
                    case 11:
                    case 13:
                        value = currentPlayer.mpAmount * ((MapObject)targets.elementAt(i)).maxMp / 100;
                        break;
                    default:
                        value = currentPlayer.mpAmount;
                        break;
                }
            }
            else if (currentPlayer.attackAmount > 0)
            {
                value = currentPlayer.attackAmount;
            }
            else if (currentPlayer.defenseAmount > 0)
            {
                value = currentPlayer.defenseAmount;
            }
            else if (currentPlayer.magicAmount > 0)
            {
                value = currentPlayer.magicAmount;
            }
            else if (currentPlayer.resistAmount > 0)
            {
                value = currentPlayer.resistAmount;
            }
            else if (currentPlayer.speedAmount > 0)
            {
                value = currentPlayer.speedAmount;
            }
            else if (currentPlayer.luckAmount > 0)
            {
                value = currentPlayer.luckAmount;
            }
            // spread the total over the hit frames of the animation
            if (SoundPlayer.sounds.hitCounts[currentMove.secondaryEffect][1] + SoundPlayer.sounds.hitCounts[currentMove.secondaryEffect][0] > 0)
            {
                // The total is split evenly over the hit frames of both secondary layers and never
                // drops below 1: 75 over 3 hits gives 25, and 2 over 3 gives 1. A total of 0 or
                // less becomes -1, a miss. With no hit frames at all, the value stays 0.
                if (value > 0)
                {
                    damageValues[i] = value / (SoundPlayer.sounds.hitCounts[currentMove.secondaryEffect][1] + SoundPlayer.sounds.hitCounts[currentMove.secondaryEffect][0]);
                    damageValues[i] = Math.max(damageValues[i], 1);
                }
                else
                {
                    damageValues[i] = -1;
                }
            }
        }
        // Without a primary effect, both primary layers count as done and the secondary effect
        // starts at once.
        if (currentMove.hasCounter)
        {
            firstSideDone = SoundPlayer.sounds.frameCount(currentMove.primaryEffect, 1) == 0;
            secondSideDone = SoundPlayer.sounds.frameCount(currentMove.primaryEffect, 0) == 0;
            hasSecondTarget = false;
        }
        else
        {
            secondSideDone = true;
            firstSideDone = true;
            hasSecondTarget = true;
        }
        // Secondary layers with no frames start out done.
        firstTargetsDone = SoundPlayer.sounds.frameCount(currentMove.secondaryEffect, 1) == 0;
        secondTargetsDone = SoundPlayer.sounds.frameCount(currentMove.secondaryEffect, 0) == 0;
        secondSideCount = sideZeroCount = sideOneCount = firstSideCount = 0;
        frontUnits = new Vector();
        backUnits = new Vector();
        frontTargets = new Vector();
        backTargets = new Vector();
        // The attacker's row lists are built only when there is a primary effect to layer.
        if (currentMove.hasCounter)
        {
            buildFrontLists();
        }
        buildTargetLists();
    }

    /**
     * Finds the row of battleOrder that shares the attacker's targetY; it is contiguous because
     * the list is sorted by targetY. Its first unit goes into frontUnits and its last into
     * backUnits.
     */
    private void buildFrontLists()
    {
        MapObject first = null;
        MapObject last = null;
        frontUnits.removeAllElements();
        backUnits.removeAllElements();
        int found = 0;
        for (int i = 0; i < battleOrder.size(); i++)
        {
            MapObject unit = (MapObject)battleOrder.elementAt(i);
            if (found == 0)
            {
                if (unit.targetY != attacker.targetY)
                {
                    continue;
                }
                last = unit;
                first = unit;
                found = 1;
                continue;
            }
            if (unit.targetY != attacker.targetY)
            {
                frontUnits.addElement(first);
                backUnits.addElement(last);
                return;
            }
            last = unit;
        }
        if (found != 0)
        {
            frontUnits.addElement(first);
            backUnits.addElement(last);
        }
    }

    /**
     * Does the same as buildFrontLists for each target's row, adding a front and back pair
     * whenever a matching run ends before the list does. The check after each scan adds the pair
     * of a run that reaches the end of the list.
     */
    private void buildTargetLists()
    {
        MapObject first = null;
        MapObject last = null;
        frontTargets.removeAllElements();
        backTargets.removeAllElements();
        int found = 0;
        for (int i = 0; i < targets.size(); i++)
        {
            found = 0;
            for (int j = 0; j < battleOrder.size(); j++)
            {
                MapObject unit = (MapObject)battleOrder.elementAt(j);
                if (found == 0)
                {
                    if (unit.targetY != ((MapObject)targets.elementAt(i)).targetY)
                    {
                        continue;
                    }
                    last = unit;
                    first = unit;
                    found = 1;
                    continue;
                }
                if (unit.targetY != ((MapObject)targets.elementAt(i)).targetY)
                {
                    frontTargets.addElement(first);
                    backTargets.addElement(last);
                    found = 0;
                    continue;
                }
                last = unit;
            }
            if (found != 0)
            {
                frontTargets.addElement(first);
                backTargets.addElement(last);
            }
        }
    }

    /**
     * Releases each unit's sprite animation by its spriteName.
     */
    private void unloadSprites()
    {
        for (int i = 0; i < heroes.length; i++)
        {
            SoundPlayer.sounds.unload(heroes[i].spriteId);
        }
        for (int i = 0; i < enemies.length; i++)
        {
            SoundPlayer.sounds.unload(enemies[i].spriteId);
        }
    }

    /**
     * Drops all per-battle references, loot and rewards. setHost must run again before the next
     * battle.
     */
    private void resetState()
    {
        unitIndex = 0;
        currentUnit = null;
        currentMove = null;
        allUnits.removeAllElements();
        battleOrder.removeAllElements();
        heroes = null;
        enemies = null;
        for (int i = 0; i < projectiles.length; i++)
        {
            projectiles[i] = null;
        }
        projectiles = null;
        if (Actor.lootList != null)
        {
            for (int i = 0; i < Actor.lootList.length; i++)
            {
                Actor.lootList[i] = null;
            }
            Actor.lootList = null;
        }
        if (lootArray != null)
        {
            for (int i = 0; i < lootArray.length; i++)
            {
                lootArray[i] = null;
            }
            lootArray = null;
        }
        lootItems = null;
        Actor.expReward = 0;
        Actor.goldReward = 0;
    }
    
    /**
     * Releases the battle's banner and UI images, the unit sprites and the slot animation 300,
     * then clears all battle state.
     */
    @Override
    public void update()
    {
        battleBackground = null;
        int[] ids = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        unloadImages(bannerImages, ids);
        int[] uiIds = new int[]{5, 19, 28};
        unloadImages(uiImages, uiIds);
        unloadSprites();
        SoundPlayer.sounds.unload(300);
        resetState();
    }
    
    /**
     * Entering state 0, 4 or 10 unloads the images of the state being left; every switch then
     * loads the images the new state needs.
     */
    @Override
    public void onKeyInput(byte prevState, byte newState)
    {
        switch (newState)
        {
            case 0:
            case 4:
            case 10:
                releaseStateData(prevState);
                break;
            default:
                break;
        }
        initStateData(newState);
    }
    
    /**
     * Unloads the images loaded for state st: the skill list (5), the item lists (6 and 7) or the
     * dialog (22). The dialog case also frees its screen buffer and its scene animation.
     */
    public void releaseStateData(byte st)
    {
        switch (st)
        {
            case 5:
            {
                int[] ids = new int[]{1, 4, 11, 27, 32};
                unloadImages(uiImages, ids);
                break;
            }
            case 6:
            case 7:
            {
                int[] ids = new int[]{4, 10, 27, 32};
                unloadImages(uiImages, ids);
                break;
            }
            case 22:
            {
                screenBuffer = null;
                int[] ids = new int[]{34};
                unloadImages(uiImages, ids);
                SoundPlayer.sounds.unload(story.loadedAnim);
                story.loadedAnim = -1;
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Loads the images state st needs. For the dialog, it also fills a screen buffer with one
     * fixed value, loads the scene's item table and lays out the first line of text.
     */
    public void initStateData(byte st)
    {
        switch (st)
        {
            case 5:
            {
                int[] ids = new int[]{1, 4, 11, 27, 32};
                loadImages(uiImages, ids, "n");
                break;
            }
            case 6:
            case 7:
            {
                int[] ids = new int[]{4, 10, 27, 32};
                loadImages(uiImages, ids, "n");
                break;
            }
            case 22:
            {
                screenBuffer = new int[33280];
                for (int i = 0; i < screenBuffer.length; i++)
                {
                    screenBuffer[i] = -872415232;
                }
                int[] ids = new int[]{34};
                loadImages(uiImages, ids, "n");
                // The table id is 301 plus the third sceneInfo field of the current scene.
                loadItemTable((short)(301 + story.sceneInfo[story.sceneIndex][2]));
                Renderer.resetText(1);
                Renderer.setText(story.sceneLines[story.sceneIndex][story.lineIndex], 616, 32, 0);
                Renderer.setTextStyle(1);
                Renderer.startPage(0);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Leaves the battle. Dead heroes are counted back in, and every hero's targets, speed, frame
     * and slots are reset and the hero shown. The party lines up behind the leader, then the
     * screen switches to app.missions with mode 3 when missions are active, else mode 0.
     */
    private void endBattle()
    {
        for (int i = 0; i < heroes.length; i++)
        {
            if (!heroes[i].isSolid)
            {
                adjustCount(true, heroes[i]);
            }
            heroes[i].resetTargets();
            heroes[i].setSpeed((byte)0, true);
            heroes[i].frameTicks = 0;
            heroes[i].resetSlots();
            setVisible(true, heroes[i]);
        }
        for (int i = 0; i < partySize; i++)
        {
            GameScreen.heroes[partyOrder[i]].placeAt(GameScreen.heroes[GameScreen.activeHero].tileX, GameScreen.heroes[GameScreen.activeHero].tileY, GameScreen.heroes[GameScreen.activeHero].frameSet, GameScreen.heroes[GameScreen.activeHero].frameVariant, GameScreen.heroes[GameScreen.activeHero].direction);
        }
        if (app.missions.actors != null)
        {
            app.layout.switchScreen(this, app.missions, (byte)3, true);
        }
        else
        {
            app.layout.switchScreen(this, app.missions, (byte)0, true);
        }
    }
    
    /**
     * Revival run from defeat phase 2. Every hero becomes solid at 10 percent of maxHp (250 gives
     * 25) with full mp. The middle or first hero then casts skill GameData.levelThreshold[13], and
     * clearing turnPending keeps that hero as the one to act.
     */
    public void setupBattle()
    {
        skillId = GameData.levelThreshold[13];
        skillStep = 0;
        currentMove = GameData.moves[GameData.skills[skillId].frames[skillStep][0]];
        for (int i = 0; i < heroes.length; i++)
        {
            heroes[i].isSolid = true;
            adjustCount(true, heroes[i]);
            // Integer division rounds down, so a maxHp below 10 leaves 0 hp.
            heroes[i].hp = ((Camera)heroes[i]).maxHp * 10 / 100;
            ((Camera)heroes[i]).mp = ((Camera)heroes[i]).maxMp;
            heroes[i].setFrame((byte)0);
        }
        // Consumed by the first advanceToNextUnit after the revival cast.
        turnPending = false;
        currentUnit = heroes.length == 3 ? heroes[1] : heroes[0];
        heroCount = heroes.length;
        currentUnit.walkSpeed = 1;
        selectTargets();
        cursorSaved = false;
        changeState(selectedIndex, (byte)11);
    }

    /**
     * Makes currentUnit cast skill GameData.levelThreshold[14] on the default targets through the
     * skill path, skipping the menus.
     */
    public void startSkill()
    {
        skillId = GameData.levelThreshold[14];
        skillStep = 0;
        currentMove = GameData.moves[GameData.skills[skillId].frames[skillStep][0]];
        currentUnit.walkSpeed = 1;
        selectTargets();
        cursorSaved = false;
        changeState(selectedIndex, (byte)11);
    }

    /**
     * State 1 keys. A confirm key marks the hero as having acted and opens the command wheel; -2
     * and -1 cycle through heroes that may still act.
     */
    private void handleHeroMenu(int key)
    {
        switch (key)
        {
            case -6:
            case -5:
                currentUnit.frozen = true;
                changeState(selectedIndex, (byte)4);
                break;
            case -2:
                currentUnit = nextAliveHero();
                break;
            case -1:
                currentUnit = prevAliveHero();
                break;
            default:
                break;
        }
    }

    /**
     * State 4 keys, ignored while the wheel is turning. -7 unfreezes the hero and goes back; a
     * confirm key stores the wheel's command in walkSpeed and branches on it; -4 or -2 turn the
     * wheel forward and -3 or -1 turn it back.
     */
    private void handleSelectPointerKey(int key)
    {
        if (menuSelection[0] != 0)
        {
            return;
        }
        switch (key)
        {
            case -7:
                currentUnit.frozen = false;
                changeState(selectedIndex, (byte)1);
                break;
            case -6:
            case -5:
                currentUnit.walkSpeed = (byte)menuSelection[2];
                switch (currentUnit.walkSpeed)
                {
                    // Command 0 uses the unit's viewDistance as its skill id and goes straight to
                    // targeting; command 1 opens the skill list.
                    case 0:
                        skillId = currentUnit.viewDistance;
                        skillStep = 0;
                        currentMove = GameData.moves[GameData.skills[skillId].frames[skillStep][0]];
                        changeState(selectedIndex, (byte)10);
                        break;
                    case 1:
                        changeState(selectedIndex, (byte)5);
                        break;
                    // Command 2 shows pose 5 and ends the unit's action. The round ends when no
                    // unit is still pending.
                    case 2:
                        currentUnit.isAnimating = true;
                        currentUnit.setFrame((byte)5);
                        if (advanceToNextUnit())
                        {
                            changeState(selectedIndex, (byte)2);
                        }
                        else
                        {
                            changeState(selectedIndex, (byte)1);
                        }
                        break;
                    // Command 3 opens the item grid, and command 4 opens the purchase list.
                    case 3:
                        changeState(selectedIndex, (byte)6);
                        break;
                    case 4:
                        changeState(selectedIndex, (byte)7);
                        break;
                    // Command 5 shows a message unless flags[1] is set and the last enemy's mapId
                    // is neither 53 nor 64; in that case it triggers event 10.
                    case 5:
                        for (int i = 0; i < enemies.length; i++)
                        {
                            bossId = enemies[i].mapId;
                        }
                        if (!GameData.flags[1])
                        {
                            changeState(selectedIndex, (byte)9);
                        }
                        else if (bossId != 53 && bossId != 64)
                        {
                            triggerEvent((byte)10);
                        }
                        else
                        {
                            changeState(selectedIndex, (byte)9);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -4:
            case -2:
                menuSelection[0] = 2;
                break;
            case -3:
            case -1:
                menuSelection[0] = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses the state-9 message. The not-enough-gold message triggers event 15 when flags[1]
     * is set and flags[15] is not; otherwise -128 ends the battle and any other scrollOffset is
     * the state to return to.
     */
    private void handleTitleKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                if (GameData.flags[1] && messageId == GameData.soundIds[10] && !GameData.flags[15])
                {
                    triggerEvent((byte)15);
                    return;
                }
                if (scrollOffset == -128)
                {
                    endBattle();
                }
                else
                {
                    changeState(selectedIndex, scrollOffset);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Skill list keys. Confirm checks mp before targeting, and a shortfall shows a message that
     * returns here. Skill mp is only spent when the target is confirmed in state 10.
     */
    private void handleTargetKey(int key)
    {
        switch (key)
        {
            case -7:
                changeState(selectedIndex, (byte)4);
                break;
            case -6:
            case -5:
                if (availableIndexes != null)
                {
                    if (((MapObject)currentUnit).mp < GameData.skillGroups[currentUnit.waypoints[availableIndexes[selectedItem]][0]].mpCost)
                    {
                        changeState(selectedIndex, (byte)9);
                        break;
                    }
                    skillId = currentUnit.waypoints[availableIndexes[selectedItem]][0];
                    skillStep = 0;
                    currentMove = GameData.moves[GameData.skills[skillId].frames[skillStep][0]];
                    changeState(selectedIndex, (byte)10);
                }
                break;
            case -2:
                if (availableIndexes != null)
                {
                    selectedItem = indexOfKey(-2, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                    Renderer.setText(sprites[3][currentUnit.waypoints[availableIndexes[selectedItem]][0]], 144, 36, 0);
                }
                break;
            case -1:
                if (availableIndexes != null)
                {
                    selectedItem = indexOfKey(-1, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                    Renderer.setText(sprites[3][currentUnit.waypoints[availableIndexes[selectedItem]][0]], 144, 36, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Target keys for state 10. Cancel returns to the screen for the current command. Confirm
     * spends mp for skills and starts the move. -2 and -1 move a single target and do nothing in
     * mode 1, where every eligible unit is already selected.
     */
    private void handleSkillKey(int key)
    {
        byte side;
        byte mode;
        if (currentUnit.walkSpeed == 3)
        {
            side = currentPlayer.targetSide;
            mode = currentPlayer.targetMode;
        }
        else
        {
            side = GameData.skills[skillId].targetSide;
            mode = GameData.skills[skillId].targetMode;
        }
        MapObject[] list = pickUnitArray(side == 0);
        switch (key)
        {
            case -7:
                switch (currentUnit.walkSpeed)
                {
                    case 0:
                        changeState(selectedIndex, (byte)4);
                        break;
                    case 1:
                        changeState(selectedIndex, (byte)5);
                        break;
                    case 3:
                        changeState(selectedIndex, (byte)6);
                        break;
                    default:
                        break;
                }
                break;
            case -6:
            case -5:
                switch (currentUnit.walkSpeed)
                {
                    case 0:
                        cursorSaved = false;
                        changeState(selectedIndex, (byte)11);
                        break;
                    // Skill mp comes from attacker, which selectTargets set to currentUnit on
                    // entering state 10.
                    case 1:
                        ((MapObject)attacker).mp -= GameData.skills[skillId].mpCost;
                        cursorSaved = false;
                        changeState(selectedIndex, (byte)11);
                        break;
                    case 3:
                        removeItem(currentPlayer.id);
                        cursorSaved = false;
                        changeState(selectedIndex, (byte)11);
                        break;
                    default:
                        break;
                }
                break;
            case -2:
                {
                    if (mode == 1)
                    {
                        return;
                    }
                    MapObject unit = nextTargetAfter(list, (MapObject)selectedTargets.elementAt(0));
                    selectedTargets.removeAllElements();
                    selectedTargets.addElement(unit);
                }
                break;
            case -1:
                {
                    if (mode == 1)
                    {
                        return;
                    }
                    MapObject unit = prevTargetBefore(list, (MapObject)selectedTargets.elementAt(0));
                    selectedTargets.removeAllElements();
                    selectedTargets.addElement(unit);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Item grid keys. -4 and -3 move across columns with wraparound, -2 and -1 move rows, and each
     * move refreshes currentPlayer and its text. Confirm checks the level and starts the item
     * through its animation skill.
     */
    private void handleItemKey(int key)
    {
        switch (key)
        {
            case -7:
                changeState(selectedIndex, (byte)4);
                break;
            case -6:
            case -5:
                if (currentPlayer == null)
                {
                    return;
                }
                if (((MapObject)currentUnit).level >= currentPlayer.requiredLevel)
                {
                    switch (currentPlayer.type)
                    {
                        // Type 14 uses skill GameData.levelThreshold[12], type 19 goes straight to
                        // the state-9 checks, and every other type uses
                        // GameData.levelThreshold[11].
                        case 14:
                            skillId = GameData.levelThreshold[12];
                            skillStep = 0;
                            currentMove = GameData.moves[GameData.skills[skillId].frames[skillStep][0]];
                            changeState(selectedIndex, (byte)10);
                            return;
                        case 19:
                            changeState(selectedIndex, (byte)9);
                            return;
                        default:
                            skillId = GameData.levelThreshold[11];
                            skillStep = 0;
                            currentMove = GameData.moves[GameData.skills[skillId].frames[skillStep][0]];
                            changeState(selectedIndex, (byte)10);
                            return;
                    }
                }
                changeState(selectedIndex, (byte)9);
                break;
            case -4:
                // With 3 columns, moving right from column 2 gives 0, and moving left from 0 adds
                // columns - 1 to give 2.
                selectedGroup = (short)(++selectedGroup % Renderer.columns);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size())
                {
                    currentPlayer = (EquipmentData)filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][])null, 0, 84);
                }
                else
                {
                    currentPlayer = null;
                }
                break;
            case -3:
                selectedGroup = (short)((selectedGroup + (Renderer.columns - 1)) % Renderer.columns);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size())
                {
                    currentPlayer = (EquipmentData)filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][])null, 0, 84);
                }
                else
                {
                    currentPlayer = null;
                }
                break;
            case -2:
                selectedItem = indexOfKey(-2, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size())
                {
                    currentPlayer = (EquipmentData)filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][])null, 0, 84);
                }
                else
                {
                    currentPlayer = null;
                }
                break;
            case -1:
                selectedItem = indexOfKey(-1, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size())
                {
                    currentPlayer = (EquipmentData)filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][])null, 0, 84);
                }
                else
                {
                    currentPlayer = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys for list state 7. Movement matches the item grid; confirm opens the quantity screen
     * only when the selected cell holds an item.
     */
    private void handleItemGroupKey(int key)
    {
        switch (key)
        {
            case -7:
                changeState(selectedIndex, (byte)4);
                break;
            case -6:
            case -5:
                if (currentPlayer != null)
                {
                    changeState(selectedIndex, (byte)8);
                }
                break;
            case -4:
                selectedGroup = (short)(++selectedGroup % Renderer.columns);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size())
                {
                    currentPlayer = (EquipmentData)filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][])null, 0, 84);
                }
                else
                {
                    currentPlayer = null;
                }
                break;
            case -3:
                selectedGroup = (short)((selectedGroup + (Renderer.columns - 1)) % Renderer.columns);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size())
                {
                    currentPlayer = (EquipmentData)filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][])null, 0, 84);
                }
                else
                {
                    currentPlayer = null;
                }
                break;
            case -2:
                selectedItem = indexOfKey(-2, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size())
                {
                    currentPlayer = (EquipmentData)filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][])null, 0, 84);
                }
                else
                {
                    currentPlayer = null;
                }
                break;
            case -1:
                selectedItem = indexOfKey(-1, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size())
                {
                    currentPlayer = (EquipmentData)filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][])null, 0, 84);
                }
                else
                {
                    currentPlayer = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Quantity keys. -4 and -3 step the count through 1 to 99 with wraparound and reprice it, so
     * price 15 at quantity 3 costs 45. Confirm buys in state 9, and -7 returns to the list.
     */
    private void handleQuantityKey(int key)
    {
        switch (key)
        {
            case -7:
                changeState(selectedIndex, (byte)7);
                break;
            case -6:
            case -5:
                changeState(selectedIndex, (byte)9);
                break;
            case -4:
                if (itemKind < 99)
                {
                    itemKind++;
                }
                else
                {
                    itemKind = 1;
                }
                itemCount = currentPlayer.price * itemKind;
                break;
            case -3:
                if (itemKind > 1)
                {
                    itemKind--;
                }
                else
                {
                    itemKind = 99;
                }
                itemCount = currentPlayer.price * itemKind;
                break;
            default:
                break;
        }
    }

    /**
     * Any confirm or cancel closes the reward list and starts the per-hero experience loop at the
     * first hero.
     */
    private void handleLootKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                unitIndex = 0;
                changeState(selectedIndex, (byte)18);
                break;
            case -2:
                if (lootArray != null)
                {
                    selectedItem = indexOfKey(-2, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                }
                break;
            case -1:
                if (lootArray != null)
                {
                    selectedItem = indexOfKey(-1, Renderer.listItemCount, Renderer.visibleRows, selectedItem);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Level screen keys. The first press skips the counter to its limit. Later presses use up one
     * owed level and show another, or move to the next hero, ending the battle after the last one.
     */
    private void handleStepKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                if (currentStep >= stepLimit)
                {
                    repeatCount--;
                    if (repeatCount <= 0 || ((Camera)heroes[unitIndex]).level >= GameData.levelThreshold[22])
                    {
                        unitIndex++;
                        if (unitIndex >= heroes.length)
                        {
                            endBattle();
                        }
                        else
                        {
                            changeState(selectedIndex, (byte)18);
                        }
                    }
                    else
                    {
                        changeState(selectedIndex, (byte)19);
                    }
                }
                else
                {
                    currentStep = stepLimit;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Defeat keys. Phase 0 restores the save and reloads the level, then switches to
     * app.controller. Phase 2 waits until the count passes 17, then runs setupBattle. Phase 1
     * ignores keys.
     */
    private void handleEndKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                switch (phase)
                {
                    case 0:
                        app.missions.restoreSave();
                        app.missions.reloadLevel();
                        app.layout.switchScreen(this, app.controller, (byte)1, true);
                        return;
                    case 2:
                        if (frameCount > 17)
                        {
                            frameCount = 0;
                            setupBattle();
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private void handleVictoryKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                changeState(selectedIndex, (byte)20);
                break;
            default:
                break;
        }
    }

    /**
     * Dialog keys, ignored during the opening countdown and for key 0. A press while the page is
     * still appearing shows it all. Otherwise the next page starts, moving on to the next line or
     * scene when the text runs out, and the end of the last scene returns to state 0.
     */
    private void handleDialogKey(int key)
    {
        if (frameCount > 0 || key == 0)
        {
            return;
        }
        // first press reveals the whole page, the next one turns it
        if (Renderer.revealProgress[0][1] != Renderer.revealProgress[0][0])
        {
            Renderer.revealProgress[0][1] = Renderer.revealProgress[0][0];
            return;
        }
        Renderer.pageStart[0] += Renderer.pageLines[0];
        Renderer.revealProgress[0][1] = 0;
        if (Renderer.pageStart[0] >= Renderer.textLines[0].length)
        {
            // Moving to a new scene also loads that scene's item table, as initStateData does.
            if (story.lineIndex >= story.sceneLines[story.sceneIndex].length - 1)
            {
                if (story.sceneIndex >= story.sceneLines.length - 1)
                {
                    story.finish();
                    Renderer.textLines = (int[][][][])null;
                    changeState(selectedIndex, (byte)0);
                    return;
                }
                story.sceneIndex++;
                story.lineIndex = 0;
                loadItemTable((short)(301 + story.sceneInfo[story.sceneIndex][2]));
            }
            else
            {
                story.lineIndex++;
            }
            Renderer.setText(story.sceneLines[story.sceneIndex][story.lineIndex], 616, 32, 0);
        }
        Renderer.startPage(0);
    }

    /**
     * State 0 tick. A pending dialog is shown first. Otherwise it runs slot-2 damage when any
     * solid hero has slot 2 active, or else picks the first hero to act.
     */
    private void handleStartAction()
    {
        ended = true;
        if (dialogSlot != -1 && dialogNumber != -1)
        {
            changeState(selectedIndex, (byte)22);
        }
        else
        {
            boolean found = false;
            for (int i = 0; i < heroes.length; i++)
            {
                if (!heroes[i].isSolid)
                {
                    continue;
                }
                for (int j = 0; j < ((Camera)heroes[i]).slots.length; j++)
                {
                    if (((Camera)heroes[i]).slots[j][0] != 0 && j == 2)
                    {
                        found = true;
                    }
                }
            }
            if (found)
            {
                changeState(selectedIndex, (byte)3);
            }
            else if (selectNextUnit(true))
            {
                changeState(selectedIndex, (byte)2);
            }
            else
            {
                changeState(selectedIndex, (byte)1);
            }
        }
    }

    /**
     * State 1 tick. An enemy goes straight to the command state, and so does the only hero when
     * partySize is 1; otherwise the state waits for input.
     */
    private void handleMoveAction()
    {
        ended = true;
        if (!heroTurn)
        {
            currentUnit.frozen = true;
            changeState(selectedIndex, (byte)4);
        }
        else if (partySize == 1)
        {
            currentUnit.frozen = true;
            changeState(selectedIndex, (byte)4);
        }
    }

    /**
     * State 2 tick, run after toggleSide. It recounts pendingCount from the new side's solid,
     * visible units. It counts down that side's slots 0 and 1 and the opponents' slots 3 and 4. It
     * then starts slot-2 damage, a new round or the first unit.
     */
    private void handleSkipAction()
    {
        ended = true;
        boolean found = false;
        MapObject[] own;
        MapObject[] other;
        if (heroTurn)
        {
            own = heroes;
            other = enemies;
        }
        else
        {
            own = enemies;
            other = heroes;
        }
        for (int i = 0; i < own.length; i++)
        {
            if (!own[i].isSolid)
            {
                continue;
            }
            if (own[i].isVisible)
            {
                pendingCount++;
            }
            own[i].isAnimating = false;
            own[i].setFrame((byte)0);
            for (int j = 0; j < ((MapObject)own[i]).slots.length; j++)
            {
                if (((MapObject)own[i]).slots[j][0] == 0)
                {
                    continue;
                }
                // Each slot holds an active flag and a remaining count, so {1, 2} clears after two
                // turn starts. Slots 0 and 1 also zero their effect value when they clear.
                switch (j)
                {
                    case 0:
                        ((MapObject)own[i]).slots[j][1]--;
                        if (((MapObject)own[i]).slots[j][1] == 0)
                        {
                            ((MapObject)own[i]).slots[j][0] = 0;
                            own[i].fallbackX = 0;
                        }
                        break;
                    case 1:
                        ((MapObject)own[i]).slots[j][1]--;
                        if (((MapObject)own[i]).slots[j][1] == 0)
                        {
                            ((MapObject)own[i]).slots[j][0] = 0;
                            own[i].fallbackY = 0;
                        }
                        break;
                    case 2:
                        found = true;
                        break;
                    default:
                        break;
                }
            }
        }
        for (int i = 0; i < other.length; i++)
        {
            if (!other[i].isSolid)
            {
                continue;
            }
            for (int j = 0; j < ((MapObject)other[i]).slots.length; j++)
            {
                if (((MapObject)other[i]).slots[j][0] == 0)
                {
                    continue;
                }
                switch (j)
                {
                    case 3:
                        ((MapObject)other[i]).slots[j][1]--;
                        if (((MapObject)other[i]).slots[j][1] == 0)
                        {
                            ((MapObject)other[i]).slots[j][0] = 0;
                        }
                        break;
                    // When slot 4 runs out, the unit is shown again through setVisible.
                    case 4:
                        ((MapObject)other[i]).slots[j][1]--;
                        if (((MapObject)other[i]).slots[j][1] == 0)
                        {
                            ((MapObject)other[i]).slots[j][0] = 0;
                            setVisible(true, other[i]);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (found)
        {
            changeState(selectedIndex, (byte)3);
        }
        else if (selectNextUnit(true))
        {
            changeState(selectedIndex, (byte)2);
        }
        else
        {
            changeState(selectedIndex, (byte)1);
        }
    }

    /**
     * State 3 tick. It waits until every damaged unit has finished its hurt animation and all
     * popups are gone. It then counts down slot 2, removing its per-turn damage when the slot
     * expires, and sends any death to state 16.
     */
    private void handlePoisonAction()
    {
        removeFinishedProjectiles();
        boolean ready = true;
        for (int i = 0; i < movedUnits.size(); i++)
        {
            MapObject unit = (MapObject)movedUnits.elementAt(i);
            ready = ready && unit.canCollide;
        }
        if (!ready)
        {
            return;
        }
        for (int i = 0; i < projectiles.length; i++)
        {
            ready = ready && projectiles[i].size() == 0;
        }
        if (!ready)
        {
            return;
        }
        boolean died = false;
        for (int i = 0; i < movedUnits.size(); i++)
        {
            MapObject unit = (MapObject)movedUnits.elementAt(i);
            unit.slots[2][1]--;
            if (unit.slots[2][1] == 0)
            {
                unit.slots[2][0] = 0;
                unit.resetCounter = 0;
            }
            if (unit.hp <= 0 && unit.isSolid)
            {
                died = true;
                if (unit.side == 2)
                {
                    enemyCount--;
                }
                else
                {
                    heroCount--;
                }
            }
        }
        if (died)
        {
            changeState(selectedIndex, (byte)16);
        }
        else if (selectNextUnit(true))
        {
            changeState(selectedIndex, (byte)2);
        }
        else
        {
            changeState(selectedIndex, (byte)1);
        }
    }

    /**
     * State 4 tick. For enemies it picks the action with a weighted roll; for heroes it animates
     * the command wheel turning.
     */
    private void handleDefendAction()
    {
        ended = true;
        if (!heroTurn)
        {
            // enemy picks a skill by weighted roll; the last one is kept for low health
            short chosen = -1;
            int roll = Renderer.randomInt(1, 100);
            int length;
            // The last skill joins the roll only when hp is at or below a tenth of maxHp; for
            // maxHp of 10 or less, the limit is 1 hp.
            if (currentUnit.hp <= (((MapObject)currentUnit).maxHp <= 10 ? 1 : ((MapObject)currentUnit).maxHp / 10))
            {
                length = currentUnit.waypoints.length;
            }
            else
            {
                length = currentUnit.waypoints.length - 1;
            }
            // Column 1 weights are used up in order. With weights 40 and 30, a roll of 25 picks
            // the first skill and 55 picks the second. Unaffordable skills are skipped without
            // using up any of the roll. No pick falls back to command 0 with viewDistance.
            for (int i = 0; i < length; i++)
            {
                if (canChooseTarget[i])
                {
                    if (roll <= currentUnit.waypoints[i][1])
                    {
                        currentUnit.walkSpeed = 1;
                        chosen = currentUnit.waypoints[i][0];
                        break;
                    }
                    roll -= currentUnit.waypoints[i][1];
                }
            }
            if (chosen == -1)
            {
                currentUnit.walkSpeed = 0;
                chosen = currentUnit.viewDistance;
            }
            skillId = chosen;
            skillStep = 0;
            currentMove = GameData.moves[GameData.skills[skillId].frames[skillStep][0]];
            // An enemy's mp is spent here, since no confirm key runs for it.
            if (currentUnit.walkSpeed == 1)
            {
                ((MapObject)currentUnit).mp -= GameData.skills[skillId].mpCost;
            }
            changeState(selectedIndex, (byte)10);
        }
        else
        {
            int step = 0;
            int dir = 0;
            // With slot 3 active, turning between commands 2 and 5 passes over 0 and 1 and takes
            // 12 ticks. Otherwise each turn moves one command and takes 4 ticks; turning back from
            // 0 gives 5.
            if (((MapObject)currentUnit).slots[3][0] == 1)
            {
                if (menuSelection[0] == 1)
                {
                    if (menuSelection[2] == 2)
                    {
                        step = 5;
                        dir = 12;
                    }
                    else
                    {
                        step = (menuSelection[2] + 5) % 6;
                        dir = 4;
                    }
                }
                else if (menuSelection[0] == 2)
                {
                    if (menuSelection[2] == 5)
                    {
                        step = 2;
                        dir = 12;
                    }
                    else
                    {
                        step = (menuSelection[2] + 1) % 6;
                        dir = 4;
                    }
                }
            }
            else
            {
                if (menuSelection[0] == 1)
                {
                    step = (menuSelection[2] + 5) % 6;
                }
                else if (menuSelection[0] == 2)
                {
                    step = (menuSelection[2] + 1) % 6;
                }
                dir = 4;
            }
            // Counts ticks while the wheel turns. When the count reaches the limit, the new
            // command is set and the wheel stops.
            if (menuSelection[0] > 0 && menuSelection[1] < dir)
            {
               menuSelection[1] += 1;
            }
            else if (menuSelection[0] > 0 && menuSelection[1] >= dir)
            {
                menuSelection[2] = step;
                menuSelection[1] = 0;
                menuSelection[0] = 0;
            }
        }
    }

    /**
     * State 10 tick. Only enemies skip target confirmation.
     */
    private void handleSkillAction()
    {
        if (heroTurn)
        {
            return;
        }
        cursorSaved = false;
        changeState(selectedIndex, (byte)11);
    }

    /**
     * State 11 tick. It builds targets for the current step, rolls critical and evasion, and sets
     * the walk point.
     */
    private void handleSkillSelectAction()
    {
        targets = null;
        targets = new Vector();
        if (attacker.walkSpeed == 3)
        {
            bonusFlag = false;
            targetBlocked = null;
            targets = selectedTargets;
            setupTargetCursor(currentMove.command);
            return;
        }
        // The picked targets are reused when the step hits the same side with a matching scope. (x
        // + 1) / 2 separates scope 0 from scopes 1 and 2; for example, scope 2 and mode 1 both
        // give 1. Otherwise targets are picked again for this step.
        if (currentMove.effectKind == GameData.skills[skillId].targetSide && (currentMove.targetScope + 1) / 2 == (GameData.skills[skillId].targetMode + 1) / 2)
        {
            targets = selectedTargets;
        }
        else
        {
            MapObject[] list = pickUnitArray(currentMove.effectKind == 0);
            if (currentMove.targetScope != 0)
            {
                for (int i = 0; i < list.length; i++)
                {
                    if (list[i].isSolid)
                    {
                        targets.addElement(list[i]);
                    }
                }
            }
            else if (currentMove.effectKind != 1)
            {
                // A single hostile target is picked from a random start, and a single support step
                // targets the attacker itself.
                int start = Renderer.randomInt(0, list.length - 1);
                for (int i = 0; i < list.length; i++)
                {
                    if (list[(start + i) % list.length].isSolid)
                    {
                        targets.addElement(list[(start + i) % list.length]);
                        break;
                    }
                }
            }
            else
            {
                targets.addElement(attacker);
            }
        }
        // Command 0 rolls a critical, and only without one does it roll evasion for each target.
        // Damaging skills roll a critical only.
        if (attacker.walkSpeed == 0)
        {
            bonusFlag = BattleFormulas.rollCritical(attacker);
            targetBlocked = new boolean[targets.size()];
            if (!bonusFlag)
            {
                for (int i = 0; i < targetBlocked.length; i++)
                {
                    targetBlocked[i] = BattleFormulas.rollEvade((MapObject)targets.elementAt(i));
                }
            }
        }
        else if (attacker.walkSpeed == 1 && currentMove.effectKind == 0)
        {
            bonusFlag = BattleFormulas.rollCritical(attacker);
            targetBlocked = null;
        }
        else
        {
            bonusFlag = false;
            targetBlocked = null;
        }
        setupTargetCursor(currentMove.command);
    }

    /**
     * State 12 tick. It walks currentUnit one step toward the cursor and re-sorts the draw order.
     * When moveToward reports arrival, it acts on the state that started the walk.
     */
    private void handleSkillConfirmAction()
    {
        ended = true;
        removeFinishedProjectiles();
        boolean found = false;
        if (currentUnit.moveTowardTarget(cursorX, cursorY))
        {
            found = true;
        }
        resortBattleOrder();
        if (found)
        {
            switch (scrollOffset)
            {
                case 11:
                    changeState(selectedIndex, (byte)13);
                    break;
                // Back home after a move, which ends the unit's action.
                case 14:
                    currentUnit.setFrame((byte)0);
                    if (advanceToNextUnit())
                    {
                        changeState(selectedIndex, (byte)2);
                    }
                    else
                    {
                        changeState(selectedIndex, (byte)1);
                    }
                    break;
                // Checks for victory (all enemies gone) or defeat (all heroes gone); otherwise the
                // action ends as usual.
                case 15:
                    if (enemyCount <= 0)
                    {
                        // all enemies defeated
                        currentUnit.setFrame((byte)0);
                        changeState(selectedIndex, (byte)17);
                        return;
                    }
                    if (heroCount <= 0)
                    {
                        // all heroes defeated
                        currentUnit.setFrame((byte)0);
                        // With flags[1] set, phase 0 without flags[9] triggers event 9 instead of
                        // the defeat screen. Without flags[1], a last enemy mapId other than 53 or
                        // 64 selects phase 2.
                        if (GameData.flags[1])
                        {
                            if (phase == 0 && !GameData.flags[9])
                            {
                                triggerEvent((byte)9);
                                return;
                            }
                        }
                        else
                        {
                            for (int i = 0; i < enemies.length; i++)
                            {
                                bossId = enemies[i].mapId;
                            }
                            if (bossId != 53 && bossId != 64)
                            {
                                phase = 2;
                            }
                        }
                        changeState(selectedIndex, (byte)21);
                        return;
                    }
                    currentUnit.setFrame((byte)0);
                    if (advanceToNextUnit())
                    {
                        changeState(selectedIndex, (byte)2);
                    }
                    else
                    {
                        changeState(selectedIndex, (byte)1);
                    }
                    break;
                default:
                    break;
            }
        }
        dirty = true;
    }

    /**
     * State 13 tick. It clears the screen effect when its timer hits 0 and runs the effect checks.
     * It enters state 14 once all four layers are done and the attacker's animation has finished;
     * non-support moves also wait for each target's hurt animation, and items and last steps wait
     * for all popups to go.
     */
    private void handleSkillEndAction()
    {
        if (effectTimer == 0)
        {
            effectType = 0;
        }
        removeFinishedProjectiles();
        if (currentMove.hasCounter)
        {
            checkFirstSide();
        }
        if (hasSecondTarget)
        {
            checkSecondSide();
        }
        if (firstSideDone && firstTargetsDone && secondSideDone && secondTargetsDone && attacker.canCollide)
        {
            boolean ok = true;
            if (currentMove.effectKind != 1)
            {
                for (int i = 0; i < targets.size(); i++)
                {
                    ok = ok && ((MapObject)targets.elementAt(i)).canCollide;
                }
            }
            if (currentUnit.walkSpeed == 3 || skillStep == GameData.skills[skillId].stepCount - 1)
            {
                for (int i = 0; i < projectiles.length; i++)
                {
                    ok = ok && projectiles[i].size() == 0;
                }
                if (!ok)
                {
                    return;
                }
            }
            if (ok)
            {
                changeState(selectedIndex, (byte)14);
            }
        }
    }

    /**
     * Applies a status to every unit in units when chance beats a roll from 0 to 99, so a chance
     * of 0 never applies. Type 6 never applies.
     */
    private void applyStatusEffect(Vector units, byte type, byte chance, byte turns, short value)
    {
        if (type != 6 && chance > Renderer.randomInt(0, 99))
        {
            for (int i = 0; i < units.size(); i++)
            {
                MapObject unit = (MapObject)units.elementAt(i);
                // Types 4 and 5 skip units whose isMoving flag is set.
                if ((type != 4 && type != 5) || !unit.isMoving)
                {
                    unit.setSlot(type, (int) turns);
                    switch (type)
                    {
                        case 0:
                            setVisible(true, unit);
                            break;
                        case 1:
                            unit.fallbackX = value;
                            break;
                        case 2:
                            unit.fallbackY = value;
                            break;
                        case 3:
                            // Type 3 stores, in resetCounter, the amount that state 3 takes each
                            // turn while slot 2 is active.
                            unit.resetCounter = BattleFormulas.applyLevelGain(value, unit);
                            break;
                        case 5:
                            setVisible(false, unit);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * State 14 tick. It unloads the step's effects, then either starts the skill's next step in
     * state 11 or applies the final status. After that it goes to death handling or walks the
     * attacker home.
     */
    private void handleMoveEndAction()
    {
        SoundPlayer.sounds.unload(currentMove.primaryEffect);
        SoundPlayer.sounds.unload(currentMove.secondaryEffect);
        currentMove = null;
        if (currentUnit.walkSpeed == 3)
        {
            applyStatusEffect(selectedTargets, currentPlayer.statusType, currentPlayer.statusChance, currentPlayer.statusTurns, currentPlayer.statusValue);
        }
        else
        {
            skillStep++;
            if (skillStep < GameData.skills[skillId].stepCount)
            {
                currentMove = GameData.moves[GameData.skills[skillId].frames[skillStep][0]];
                changeState(selectedIndex, (byte)11);
                return;
            }
            applyStatusEffect(selectedTargets, GameData.skills[skillId].statusType, GameData.skills[skillId].statusChance, GameData.skills[skillId].statusTurns, GameData.skills[skillId].statusValue);
        }
        boolean found = false;
        // Any unit still solid with hp at or below 0 sends the battle to state 15.
        for (int i = 0; i < battleOrder.size(); i++)
        {
            if (((MapObject)battleOrder.elementAt(i)).hp <= 0 && ((MapObject)battleOrder.elementAt(i)).isSolid)
            {
                found = true;
            }
        }
        if (found)
        {
            changeState(selectedIndex, (byte)15);
            return;
        }
        cursorX = attacker.homeX;
        cursorY = attacker.homeY;
        changeState(selectedIndex, (byte)12);
    }

    /**
     * State 15 tick. Once animation 301 has played through, it removes units marked isDead
     * from both lists, stepping i back after each removal. When only staying units remain, it
     * walks the unit home with scrollOffset 15.
     */
    private void handleDeadEnemyAction()
    {
        for (int i = 0; i < battleOrder.size(); i++)
        {
            MapObject unit = (MapObject)battleOrder.elementAt(i);
            if (elapsedFrames >= SoundPlayer.sounds.frameCount(301, 0) && unit.isDead)
            {
                battleOrder.removeElement(unit);
                allUnits.removeElement(unit);
                i--;
            }
        }
        boolean all = true;
        for (int i = 0; i < battleOrder.size(); i++)
        {
            MapObject unit = (MapObject)battleOrder.elementAt(i);
            all = all && !unit.isDead;
        }
        if (all)
        {
            SoundPlayer.sounds.unload(301);
            cursorX = currentUnit.homeX;
            cursorY = currentUnit.homeY;
            changeState(selectedIndex, (byte)12);
        }
    }

    /**
     * State 16 tick. It removes units as in state 15, then decides victory, defeat or the next
     * unit at once, because slot-2 damage involves no walk.
     */
    private void handleDeadHeroAction()
    {
        for (int i = 0; i < battleOrder.size(); i++)
        {
            MapObject unit = (MapObject)battleOrder.elementAt(i);
            if (elapsedFrames >= SoundPlayer.sounds.frameCount(301, 0) && unit.isDead)
            {
                battleOrder.removeElement(unit);
                allUnits.removeElement(unit);
                i--;
            }
        }
        boolean all = true;
        for (int i = 0; i < battleOrder.size(); i++)
        {
            MapObject unit = (MapObject)battleOrder.elementAt(i);
            all = all && !unit.isDead;
        }
        if (!all)
        {
            return;
        }
        SoundPlayer.sounds.unload(301);
        if (enemyCount <= 0)
        {
            // all enemies defeated
            changeState(selectedIndex, (byte)17);
        }
        else if (heroCount <= 0)
        {
            // all heroes defeated: event 9 or the phase is chosen as for a defeat in state 12
            if (GameData.flags[1])
            {
                if (phase == 0 && !GameData.flags[9])
                {
                    triggerEvent((byte)9);
                    return;
                }
            }
            else
            {
                for (int i = 0; i < enemies.length; i++)
                {
                    bossId = enemies[i].mapId;
                }
                if (bossId != 53 && bossId != 64)
                {
                    phase = 2;
                }
            }
            changeState(selectedIndex, (byte)21);
        }
        else if (selectNextUnit(true))
        {
            changeState(selectedIndex, (byte)2);
        }
        else
        {
            changeState(selectedIndex, (byte)1);
        }
    }

    /**
     * State 18 tick. It adds the experience reward to the hero at unitIndex and takes the number
     * of level screens from expForLevel. If none are owed, it moves to the next hero.
     */
    private void handleHeroTurnAction()
    {
        if (unitIndex >= heroes.length)
        {
            endBattle();
        }
        else
        {
            heroes[unitIndex].experience += Actor.expReward;
            repeatCount = BattleFormulas.expForLevel(heroes[unitIndex]);
            if (repeatCount <= 0)
            {
                unitIndex++;
                if (unitIndex >= heroes.length)
                {
                    endBattle();
                }
                else
                {
                    changeState(selectedIndex, (byte)18);
                }
            }
            else
            {
                changeState(selectedIndex, (byte)19);
            }
        }
    }

    private void handleHeroStepAction()
    {
        if (currentStep < stepLimit)
        {
            currentStep++;
        }
    }

    /**
     * State 21 tick. Phase 1 ends the battle once the count passes 16; phase 2 only counts, for
     * the message drawing and key checks.
     */
    private void handleEndAction()
    {
        switch (phase)
        {
            case 1:
                frameCount++;
                if (frameCount > 16)
                {
                    frameCount = 0;
                    endBattle();
                }
                break;
            case 2:
                frameCount++;
                break;
            default:
                break;
        }
    }

    /**
     * Dialog tick. It runs down the opening countdown, then reveals one more step of the page per
     * tick.
     */
    private void handleDialogAction()
    {
        if (frameCount > 0)
        {
            frameCount--;
        }
        else if (Renderer.revealProgress[0][1] < Renderer.revealProgress[0][0])
        {
            Renderer.revealProgress[0][1]++;
        }
    }

    /**
     * Draws the field: background, each unit in battleOrder with its effect layers slotted in by
     * row, health bars and slot icons, cursors, then popups. It also advances the effect and death
     * counters.
     */
    private void drawScene()
    {
        // Type 7 shifts the view by 4 pixels in a four-frame cycle, and the matching undo runs at
        // the end. On frame 5, for example, it moves by +4,+4 and later by -4,-4.
        if (effectType == 7)
        {
            // shake the screen
            Renderer.fillRect(graphics, 0, 0, 0, 640, 360, 0);
            if (app.frameCounter % 4 == 0)
            {
                graphics.translate(-4, -4);
            }
            else if (app.frameCounter % 4 == 1)
            {
                graphics.translate(4, 4);
            }
            else if (app.frameCounter % 4 == 2)
            {
                graphics.translate(4, -4);
            }
            else
            {
                graphics.translate(-4, 4);
            }
        }
        drawBackground();
        if (selectedIndex == 13)
        {
            drawBattleLayer();
        }
        // idx pairs row effects with targets. It advances after the back unit of each target's
        // row, so the k-th such row drawn uses targets.elementAt(k).
        int idx = 0;
        for (int i = 0; i < battleOrder.size(); i++)
        {
            MapObject unit = (MapObject)battleOrder.elementAt(i);
            if (selectedIndex == 13)
            {
                drawTargetProjectiles(unit, idx);
            }
            if (selectedIndex != 15 && selectedIndex != 16)
            {
                // The tick returned by drawAnim is stored back, and a returned 0 is read below as
                // the animation having finished.
                unit.frameTicks = SoundPlayer.sounds.drawAnim(unit.targetX, unit.targetY, unit.spriteId, unit.frameSet, unit.frameTicks, unit.side == 0);
            }
            else if (!unit.isDead)
            {
                unit.frameTicks = SoundPlayer.sounds.drawAnim(unit.targetX, unit.targetY, unit.spriteId, unit.frameSet, unit.frameTicks, unit.side == 0);
                drawHealthBar(unit);
            }
            else
            {
                // Units being removed show animation 301 at elapsedFrames instead of their own
                // sprite.
                SoundPlayer.sounds.drawAnim(unit.targetX, unit.targetY, 301, 0, elapsedFrames, false);
            }
            if (selectedIndex == 3)
            {
                // In state 3, a damaged unit whose animation has finished gets canCollide back and
                // returns to frame 0.
                if (movedUnits.contains(unit) && unit.frameTicks == 0 && !unit.canCollide)
                {
                    unit.canCollide = true;
                    unit.setFrame((byte)0);
                }
            }
            else if (selectedIndex == 13)
            {
                // In state 13, a finished target returns to pose 5 if it is animating, else to
                // idle frame 0.
                if (targets.contains(unit) && unit.frameTicks == 0 && !unit.canCollide)
                {
                    unit.canCollide = true;
                    if (unit.isAnimating)
                    {
                        unit.setFrame((byte)5);
                    }
                    else
                    {
                        unit.setFrame((byte)0);
                    }
                }
                drawTargetsFirst(unit, idx);
                // Applies only to row effects still running; whole-field effects with scope 2 are
                // drawn separately.
                if (hasSecondTarget && (!secondTargetsDone || !firstTargetsDone) && currentMove.targetScope != 2 && backTargets.contains(unit))
                {
                    idx++;
                }
            }
            if (selectedIndex != 13)
            {
                if (selectedIndex != 15 && selectedIndex != 16)
                {
                    drawHealthBar(unit);
                }
                for (int j = 0; j < unit.slots.length; j++)
                {
                    if (unit.slots[j][0] == 1)
                    {
                        // Each active slot draws animation 300 with set j, and the returned tick
                        // is kept in slots[j][2].
                        unit.slots[j][2] = (byte)SoundPlayer.sounds.drawAnim(unit.targetX, unit.targetY, 300, j, unit.slots[j][2], unit.side == 0);
                    }
                }
            }
            if (selectedIndex == 1)
            {
                if (currentUnit == unit && unit.side == 0)
                {
                    drawHeroCursor(unit.targetX + (unit.side == 2 ? 10 : -35), unit.targetY - 75, unit.side != 2);
                }
            }
            else if (selectedIndex == 10 && selectedTargets.contains(unit))
            {
                drawHeroCursor(unit.targetX + (unit.side == 2 ? 10 : -35), unit.targetY - 75, unit.side != 2);
                if (heroTurn)
                {
                    if (unit.side == 2)
                    {
                        // Target marker for the heroes' turn: a banner and strip placed from the
                        // target's panel x, chosen by its dirLock.
                        Renderer.drawRegion(graphics, bannerImages[14], enemySlotPos[enemies.length - 1][unit.dirLock][0] + 52 + 72, 266, 112, 31, 0, 0);
                        Renderer.drawStrip(graphics, app.frameCounter, uiImages[45], 1, enemySlotPos[enemies.length - 1][unit.dirLock][0] + 52 + 14 + 30, 267, 0, 16, true);
                    }
                    else
                    {
                        Renderer.drawRegion(graphics, bannerImages[14], heroSlotPos[heroes.length - 1][unit.dirLock][0] + 52 + 72, 266, 112, 31, 0, 0);
                        Renderer.drawStrip(graphics, app.frameCounter, uiImages[45], 1, heroSlotPos[heroes.length - 1][unit.dirLock][0] + 52 + 14 + 30, 267, 0, 16, true);
                    }
                }
            }
        }
        if (selectedIndex == 1 && heroTurn)
        {
            Renderer.drawRegion(graphics, bannerImages[14], heroSlotPos[heroes.length - 1][heroes[currentUnit.dirLock].dirLock][0] + 52 + 72, 266, 112, 31, 0, 0);
            Renderer.drawStrip(graphics, app.frameCounter, uiImages[45], 1, heroSlotPos[heroes.length - 1][heroes[currentUnit.dirLock].dirLock][0] + 52 + 14 + 30, 267, 0, 16, true);
        }
        if (selectedIndex == 13)
        {
            // Once the attacker's action animation has finished, it returns to idle.
            if (attacker.frameTicks == 0 && !attacker.canCollide)
            {
                attacker.canCollide = true;
                attacker.setFrame((byte)0);
            }
            drawProjectilesAll();
            for (int i = 0; i < projectiles.length; i++)
            {
                for (int j = 0; j < projectiles[i].size(); j++)
                {
                    NumberPopup proj = (NumberPopup)projectiles[i].elementAt(j);
                    drawProjectile(proj);
                    proj.age++;
                }
            }
            // Counters advance only for layers still running.
            if (currentMove.hasCounter)
            {
                if (!firstSideDone)
                {
                    firstSideCount++;
                }
                if (!secondSideDone)
                {
                    sideZeroCount++;
                }
            }
            if (hasSecondTarget)
            {
                if (!firstTargetsDone)
                {
                    sideOneCount++;
                }
                if (!secondTargetsDone)
                {
                    secondSideCount++;
                }
            }
        }
        else if (selectedIndex != 12 && selectedIndex != 3)
        {
            if (selectedIndex == 15 || selectedIndex == 16)
            {
                elapsedFrames++;
            }
        }
        else
        {
            // States 12 and 3 also draw and age popups, so popups go on flying during the walk
            // back and the slot-2 tick.
            for (int i = 0; i < projectiles.length; i++)
            {
                for (int j = 0; j < projectiles[i].size(); j++)
                {
                    NumberPopup proj = (NumberPopup)projectiles[i].elementAt(j);
                    drawProjectile(proj);
                    proj.age++;
                }
            }
        }
        if (effectType == 7)
        {
            if (app.frameCounter % 4 == 0)
            {
                graphics.translate(4, 4);
            }
            else if (app.frameCounter % 4 == 1)
            {
                graphics.translate(-4, -4);
            }
            else if (app.frameCounter % 4 == 2)
            {
                graphics.translate(-4, 4);
            }
            else
            {
                graphics.translate(4, -4);
            }
        }
        // Counts the effect timer down by one per drawn frame, stopping at 0.
        effectTimer = Math.max(0, --effectTimer);
    }

    /**
     * The bar is 16 pixels wide, scaled by hp over maxHp with integer math; 30 of 120 hp fills 4
     * pixels.
     */
    private void drawHealthBar(MapObject unit)
    {
        Renderer.fillRect(graphics, 0, unit.targetX + (unit.side == 0 ? -15 : -3), unit.targetY + 5, 18, 3, 0);
        Renderer.fillRect(graphics, 16711680, unit.targetX + (unit.side == 0 ? -14 : -2), unit.targetY + 6, 16 * unit.hp / unit.maxHp, 1, 0);
    }

    /**
     * Whole-field layer 0: the primary effect when primaryPlacement is 2, and the secondary when
     * its scope is 2. Each is centered on the middle slot of one side.
     */
    private void drawBattleLayer()
    {
        if (currentMove.hasCounter && !secondSideDone && currentMove.primaryPlacement == 2)
        {
            SoundPlayer.sounds.drawAnim(heroTurn ? (int)rightSlotPos[2][1][0] : (int)leftSlotPos[2][1][0], heroTurn ? (int)rightSlotPos[2][1][1] : (int)leftSlotPos[2][1][1], currentMove.primaryEffect, 0, sideZeroCount, !heroTurn);
        }
        if (hasSecondTarget && !secondTargetsDone && currentMove.targetScope == 2)
        {
            SoundPlayer.sounds.drawAnim(heroTurn ^ currentMove.effectKind == 0 ? (int)rightSlotPos[2][1][0] : (int)leftSlotPos[2][1][0], heroTurn ^ currentMove.effectKind == 0 ? (int)rightSlotPos[2][1][1] : (int)leftSlotPos[2][1][1], currentMove.secondaryEffect, 0, secondSideCount, !heroTurn);
        }
    }

    /**
     * Whole-field layer 1, drawn after all units so it appears over them.
     */
    private void drawProjectilesAll()
    {
        if (currentMove.hasCounter && !firstSideDone && currentMove.primaryPlacement == 2)
        {
            SoundPlayer.sounds.drawAnim(heroTurn ? (int)rightSlotPos[2][1][0] : (int)leftSlotPos[2][1][0], heroTurn ? (int)rightSlotPos[2][1][1] : (int)leftSlotPos[2][1][1], currentMove.primaryEffect, 1, firstSideCount, !heroTurn);
        }
        if (hasSecondTarget && !firstTargetsDone && currentMove.targetScope == 2)
        {
            SoundPlayer.sounds.drawAnim(heroTurn ^ currentMove.effectKind == 0 ? (int)rightSlotPos[2][1][0] : (int)leftSlotPos[2][1][0], heroTurn ^ currentMove.effectKind == 0 ? (int)rightSlotPos[2][1][1] : (int)leftSlotPos[2][1][1], currentMove.secondaryEffect, 1, sideOneCount, !heroTurn);
        }
    }

    /**
     * Layer 0 of row effects, drawn before the front unit of a row: the primary effect at the
     * attacker and the secondary effect at that row's target.
     */
    private void drawTargetProjectiles(MapObject unit, int idx)
    {
        if (frontUnits.contains(unit) && currentMove.primaryPlacement != 2 && currentMove.hasCounter && !secondSideDone)
        {
            SoundPlayer.sounds.drawAnim(attacker.targetX, attacker.targetY, currentMove.primaryEffect, 0, sideZeroCount, !heroTurn);
        }
        if (frontTargets.contains(unit) && currentMove.targetScope != 2 && hasSecondTarget && !secondTargetsDone)
        {
            SoundPlayer.sounds.drawAnim(((MapObject)targets.elementAt(idx)).targetX, ((MapObject)targets.elementAt(idx)).targetY, currentMove.secondaryEffect, 0, secondSideCount, !heroTurn);
        }
    }

    /**
     * Layer 1 of row effects, drawn after the back unit of a row.
     */
    private void drawTargetsFirst(MapObject unit, int idx)
    {
        if (backUnits.contains(unit) && !firstSideDone && currentMove.hasCounter && currentMove.primaryPlacement != 2)
        {
            SoundPlayer.sounds.drawAnim(attacker.targetX, attacker.targetY, currentMove.primaryEffect, 1, firstSideCount, !heroTurn);
        }
        if (backTargets.contains(unit) && currentMove.targetScope != 2 && hasSecondTarget && !firstTargetsDone)
        {
            SoundPlayer.sounds.drawAnim(((MapObject)targets.elementAt(idx)).targetX, ((MapObject)targets.elementAt(idx)).targetY, currentMove.secondaryEffect, 1, sideOneCount, !heroTurn);
        }
    }

    /**
     * Draws a number popup along a short arc. x moves speed * cos(angle) per tick. y rises by
     * speed * sin(angle) + 2.5 per tick and falls by age squared / 2. At speed 2, angle 0 and age
     * 4, it sits 8 pixels right and 2 up.
     */
    private void drawProjectile(NumberPopup proj)
    {
        int age = proj.age;
        int dx = (int)(proj.speed * (Math.cos(proj.angle) * 10.0) * age / 10.0);
        int dy = (int)(-1.0 * (proj.speed * (Math.sin(proj.angle) * 10.0) * age - 5 * age * age + age * 25) / 10.0);
        // Values of 0 or more draw as digits; -1 draws the single image in bannerImages[3]. From
        // age 5 on, the second half of each image is used.
        if (proj.value >= 0)
        {
            int digits = Renderer.digitCount(proj.value);
            int imageIndex = proj.kind * 2 + 4;
            int divisor = 1;
            // A critical also draws bannerImages[8] above the number, kept inside the 640-pixel
            // width.
            if (proj.mirrored)
            {
                int left = proj.x;
                int width = bannerImages[8].getWidth();
                int height = bannerImages[8].getHeight() / 2;
                if (left - width / 2 < 0)
                {
                    left = width / 2;
                }
                else if (left + width / 2 > 640)
                {
                    left = 640 - width / 2;
                }
                int drawX = left + dx;
                int drawY = proj.y - 56 - height + dy;
                Renderer.drawRegion(graphics, bannerImages[8], drawX - width / 2, drawY, width, height, 0, (age < 5 ? 0 : 1) * height);
            }
            int left = proj.x;
            // The digit strip has 11 cells: digits 0 to 9 plus cell 10, which is drawn before the
            // number. The whole string is kept on screen, and a value of 125 draws 5, 2 and 1 from
            // right to left.
            int digitWidth = bannerImages[imageIndex].getWidth() / 11;
            int digitHeight = bannerImages[imageIndex].getHeight() / 2;
            if (left - (digits + 1) * digitWidth / 2 < 0)
            {
                left = (digits + 1) * digitWidth / 2;
            }
            else if (left + (digits + 1) * digitWidth / 2 > 640)
            {
                left = 640 - (digits + 1) * digitWidth / 2;
            }
            int drawX = left + dx;
            int drawY = proj.y - 56 + dy;
            for (int i = 0; i < digits; i++)
            {
                int digit = proj.value / divisor % 10;
                divisor *= 10;
                Renderer.drawRegion(graphics, bannerImages[imageIndex], drawX + (digits + 1) * digitWidth / 2 - (i + 1) * digitWidth, drawY, digitWidth, digitHeight, digit * digitWidth, (age < 5 ? 0 : 1) * digitHeight);
            }
            Renderer.drawRegion(graphics, bannerImages[imageIndex], drawX - (digits + 1) * digitWidth / 2, drawY, digitWidth, digitHeight, 10 * digitWidth, (age < 5 ? 0 : 1) * digitHeight);
        }
        else
        {
            int left = proj.x;
            int width = bannerImages[3].getWidth();
            int height = bannerImages[3].getHeight() / 2;
            if (left - width / 2 < 0)
            {
                left = width / 2;
            }
            else if (left + width / 2 > 640)
            {
                left = 640 - width / 2;
            }
            int drawX = left + dx;
            int drawY = proj.y - 56 + dy;
            Renderer.drawRegion(graphics, bannerImages[3], drawX - width / 2, drawY, width, height, 0, (age < 5 ? 0 : 1) * height);
        }
    }

    /**
     * Draws the battle background, or on even frames of effects 1 to 3 a full flash color from
     * GameData.flashColors. Effect 4 also draws uiImages[28] into the four corners, mirrored to
     * fit each one, on odd frames.
     */
    private void drawBackground()
    {
        Renderer.fillRect(graphics, 0, 0, 0, 640, 360, 0);
        if (effectType != 1 && effectType != 2 && effectType != 3)
        {
            if (effectType == 4)
            {
                Renderer.drawRegion(graphics, battleBackground, 0, 0, battleBackground.getWidth(), battleBackground.getHeight(), 0, 0);
                if (app.frameCounter % 2 == 1)
                {
                    graphics.setClip(0, 0, 640, 360);
                    graphics.drawRegion(uiImages[28], 0, 0, uiImages[28].getWidth(), uiImages[28].getHeight(), 0, 0, 0, 0);
                    graphics.drawRegion(uiImages[28], 0, 0, uiImages[28].getWidth(), uiImages[28].getHeight(), 2, 640 - uiImages[28].getWidth(), 0, 0);
                    graphics.drawRegion(uiImages[28], 0, 0, uiImages[28].getWidth(), uiImages[28].getHeight(), 1, 0, 360 - uiImages[28].getHeight(), 0);
                    graphics.drawRegion(uiImages[28], 0, 0, uiImages[28].getWidth(), uiImages[28].getHeight(), 3, 640 - uiImages[28].getWidth(), 360 - uiImages[28].getHeight(), 0);
                }
            }
            else
            {
                Renderer.drawRegion(graphics, battleBackground, 0, 0, battleBackground.getWidth(), battleBackground.getHeight(), 0, 0);
            }
        }
        else if (app.frameCounter % 2 == 0)
        {
            Renderer.fillRect(graphics, GameData.flashColors[effectType - 1], 0, 0, 640, 360, 0);
        }
        else
        {
            Renderer.drawRegion(graphics, battleBackground, 0, 0, battleBackground.getWidth(), battleBackground.getHeight(), 0, 0);
        }
    }

    private void drawUnitHighlight(MapObject unit)
    {
        drawUnitBar(unit);
    }

    /**
     * Draws the top strip with the unit's label and level number.
     */
    private void drawUnitStatus(MapObject unit)
    {
        // top bar
        Renderer.drawStrip(graphics, -1, bannerImages[0], 1, 0, 0, 640, 12, true);
        drawUnitLabel(292, 6, 2, 16763955, unit);
        Renderer.textRenderer.drawString(sprites[24][0], 336, 6, 0, -1, 0, 16762113, null, -1, true);
        Renderer.drawNumber(graphics, unit.level, 363, 6, 0, uiImages[19]);
    }

    /**
     * Draws two 88-pixel gauges, hp on top and mp 22 pixels lower, each with a value/max readout.
     */
    private void drawTopBar(int x, int y, MapObject unit)
    {
        Renderer.drawRegion(graphics, bannerImages[7], x, y, 21, 40, 0, 0);
        Renderer.fillRect(graphics, 16777215, x + 21, y + 10, 90, 8, 0);
        Renderer.fillRect(graphics, 16777215, x + 21, y + 11, 90, 1, 0);
        Renderer.fillRect(graphics, 16777215, x + 21, y + 12, 90, 1, 0);
        Renderer.fillRect(graphics, 5440001, x + 22, y + 11, 88, 6, 0);
        Renderer.drawGauge(graphics, x + 22, y + 11, unit.hp, unit.maxHp, null, 16711680, 6684672, 88, 6, -1);
        Renderer.fillRect(graphics, 16777215, x + 21, y + 10 + 22, 90, 8, 0);
        Renderer.fillRect(graphics, 16777215, x + 21, y + 11 + 22, 90, 1, 0);
        Renderer.fillRect(graphics, 16777215, x + 21, y + 12 + 22, 90, 1, 0);
        Renderer.fillRect(graphics, 5440001, x + 22, y + 11 + 22, 88, 6, 0);
        Renderer.drawGauge(graphics, x + 22, y + 11 + 22, unit.mp, unit.maxMp, null, 3381759, 3355647, 88, 6, -1);
        for (int i = 0; i < 2; i++)
        {
            Renderer.drawFraction(graphics, x + 66, y - 3 + i * 22, 2, uiImages[19], uiImages[5], 2, -1, 3, i == 0 ? unit.hp : unit.mp, i == 0 ? unit.maxHp : unit.maxMp);
        }
    }

    /**
     * Draws bottom panels only during the heroes' turn: the heroes' panels when unit is a hero,
     * with a lone hero drawn from unit itself, or else every solid enemy's panel. Active slots
     * show 19-pixel icons from bannerImages[11], each picked by slot index.
     */
    private void drawUnitBar(MapObject unit)
    {
        if (heroTurn)
        {
            if (unit.side == 0)
            {
                for (int i = 0; i < partySize; i++)
                {
                    Renderer.drawRegion(graphics, bannerImages[1], 0 + i * 216, 286, 154, 74, 0, 0);
                }
                for (int i = 0; i < partySize; i++)
                {
                    if (partySize == 1)
                    {
                        drawUnitPanel(0 + i * 216, 246, unit, true);
                        drawTopBar(93 + i * 216 - 16, 317, unit);
                        int col1 = 0;
                        int col2 = 0;
                        for (int k = 0; k < unit.slots.length; k++)
                        {
                            if (unit.slots[k][0] == 1)
                            {
                                Renderer.drawRegion(graphics, bannerImages[11], 102 + (k < 2 ? col1 : col2) * 20 + i * 216, 293, 19, 19, 0, k * 19);
                                if (k < 2)
                                {
                                    col1++;
                                }
                                else
                                {
                                    col2++;
                                }
                            }
                        }
                    }
                    else
                    {
                        drawUnitPanel(0 + i * 216, 246, heroes[i], true);
                        drawTopBar(93 + i * 216 - 16, 317, heroes[i]);
                        int col1 = 0;
                        int col2 = 0;
                        for (int k = 0; k < ((Camera)heroes[i]).slots.length; k++)
                        {
                            if (((Camera)heroes[i]).slots[k][0] == 1)
                            {
                                Renderer.drawRegion(graphics, bannerImages[11], 102 + (k < 2 ? col1 : col2) * 20 + i * 216, 293, 19, 19, 0, k * 19);
                                if (k < 2)
                                {
                                    col1++;
                                }
                                else
                                {
                                    col2++;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                for (int i = 0; i < enemies.length; i++)
                {
                    if (enemies[i].isSolid)
                    {
                        Renderer.drawRegion(graphics, bannerImages[1], 0 + i * 216, 286, 154, 74, 0, 0);
                    }
                }
                for (int i = 0; i < enemies.length; i++)
                {
                    if (enemies[i].isSolid)
                    {
                        drawUnitPanel(0 + i * 216, 246, enemies[i], true);
                        drawTopBar(93 + i * 216 - 16, 317, enemies[i]);
                        int col1 = 0;
                        int col2 = 0;
                        for (int k = 0; k < ((Actor)enemies[i]).slots.length; k++)
                        {
                            if (((Actor)enemies[i]).slots[k][0] == 1)
                            {
                                Renderer.drawRegion(graphics, bannerImages[11], 102 + (k < 2 ? col1 : col2) * 20 + i * 216, 293, 19, 19, 0, k * 19);
                                if (k < 2)
                                {
                                    col1++;
                                }
                                else
                                {
                                    col2++;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the command wheel from one quarter image mirrored into four, then the four buttons,
     * the labels and animation 398, which restarts from 0 after its last frame.
     */
    private void drawMenuArea(int direction, int step, int selected)
    {
        Renderer.drawRegion(graphics, bannerImages[15], 202, 32, 118, 118, 0, 0);
        graphics.setClip(0, 0, 640, 360);
        graphics.drawRegion(bannerImages[15], 0, 0, 118, 118, 2, 320, 32, 0);
        graphics.setClip(0, 0, 640, 360);
        graphics.drawRegion(bannerImages[15], 0, 0, 118, 118, 1, 202, 150, 0);
        graphics.setClip(0, 0, 640, 360);
        graphics.drawRegion(bannerImages[15], 0, 0, 118, 118, 3, 320, 150, 0);
        for (int i = 0; i < 4; i++)
        {
            Renderer.drawRegion(graphics, bannerImages[12], menuButtonPos[i][0], menuButtonPos[i][1], 67, 67, 0, 0);
            int iconIndex;
            // With slot 3 active, the first two buttons show icons 4 and 5.
            if (((MapObject)currentUnit).slots[3][0] == 1)
            {
                if (i < 2)
                {
                    iconIndex = i + 4;
                }
                else
                {
                    iconIndex = i;
                }
            }
            else
            {
                iconIndex = i;
            }
            Renderer.drawRegion(graphics, bannerImages[13], menuButtonPos[i][0] + 1, menuButtonPos[i][1] + 4, 66, 59, 66 * iconIndex, 0);
        }
        Renderer.drawRegion(graphics, uiImages[47], 495, 62, 145, 16, 0, 0);
        Renderer.drawRegion(graphics, uiImages[43], 535, 47, 100, 28, 0, 0);
        Renderer.drawRegion(graphics, uiImages[47], 524, 234, 116, 16, 0, 0);
        Renderer.drawRegion(graphics, uiImages[44], 563, 216, 63, 31, 0, 0);
        if (menuAnimFrame >= SoundPlayer.sounds.frameCount(398, 0))
        {
            menuAnimFrame = 0;
        }
        else
        {
            menuAnimFrame = SoundPlayer.sounds.drawAnim(284, 86, 398, menuAnimSet, menuAnimFrame, false);
        }
    }

    /**
     * Draws the bobbing cursor, shifted by sidePos every 4 frames, and mirrored when flip is true.
     */
    private void drawHeroCursor(int x, int y, boolean flip)
    {
        if (!flip)
        {
            graphics.setClip(x + sidePos[app.frameCounter / 4 % 4], y, bannerImages[2].getWidth(), bannerImages[2].getHeight());
            graphics.drawImage(bannerImages[2], x + sidePos[app.frameCounter / 4 % 4], y, 0);
        }
        else
        {
            graphics.setClip(x + sidePos[app.frameCounter / 4 % 4], y, bannerImages[2].getWidth(), bannerImages[2].getHeight());
            graphics.drawRegion(bannerImages[2], 0, 0, bannerImages[2].getWidth(), bannerImages[2].getHeight(), 2, x + sidePos[app.frameCounter / 4 % 4], y, 0);
        }
    }

    /**
     * Merges item into lootItems by id. A known id adds one to the stored entry's count; a new id
     * is stored with a count of 1.
     */
    private void addLootItem(EquipmentData item)
    {
        boolean found = true;
        if (lootItems != null)
        {
            lootEnumerator = lootItems.elements();
            while (lootEnumerator.hasMoreElements())
            {
                lootCursor = (EquipmentData)lootEnumerator.nextElement();
                if (item.id == lootCursor.id)
                {
                    found = false;
                    lootCursor.count++;
                    break;
                }
            }
            if (found)
            {
                item.count = 1;
                lootItems.addElement(item);
            }
        }
        else
        {
            lootItems = new Vector();
            item.count = 1;
            lootItems.addElement(item);
        }
        lootCursor = null;
    }

    /**
     * Copies lootItems into a fresh lootArray; nothing changes while there are no loot items.
     */
    private void buildLootArray()
    {
        if (lootItems != null)
        {
            lootArray = new EquipmentData[lootItems.size()];
            lootEnumerator = lootItems.elements();
            for (int i = 0; lootEnumerator.hasMoreElements(); i++)
            {
                lootArray[i] = (EquipmentData)lootEnumerator.nextElement();
            }
        }
    }

    
    public void onPointerRelease(int x, int y)
    {
    }

    
    /**
     * Touches, like keys, are handled only during the heroes' turn.
     */
    public void onDrag(int x, int y)
    {
        if (!heroTurn)
        {
            return;
        }
        switch (selectedIndex)
        {
            case 1:
                handleNavTouch(x, y);
                break;
            case 4:
                handleOptionTouch(x, y);
                break;
            case 5:
                handleSelectTouch(x, y);
                break;
            case 6:
                handleBackTouch(x, y);
                break;
            case 7:
                handleMenuTouch(x, y);
                break;
            case 8:
                handleMapTouch(x, y);
                break;
            case 9:
                handleListTouch(x, y);
                break;
            case 10:
                handleSkillTouch(x, y);
                break;
            case 17:
                handleSlotTouch(x, y);
                break;
            case 19:
                handleStepTouch(x, y);
                break;
            case 20:
                handleLootTouch(x, y);
                break;
            case 21:
                handleEndTouch(x, y);
                break;
            case 22:
                handleDialogTouch(x, y);
                break;
            default:
                break;
        }
    }

    /**
     * A touch on a hero's panel selects that hero if it may act. It opens the wheel if that hero
     * is already selected or is the only hero.
     */
    private void handleNavTouch(int x, int y)
    {
        for (byte slot = 0; slot < heroes.length; slot++)
        {
            if (isInside(x, y, heroSlotPos[heroes.length - 1][slot][0], heroSlotPos[heroes.length - 1][slot][1] - 78, 216, 142))
            {
                if (heroes.length == 1)
                {
                    handleHeroMenu(-6);
                }
                else if (currentUnit != heroes[slot] && heroes[slot].isSolid && heroes[slot].isVisible && !heroes[slot].frozen)
                {
                    currentUnit = heroes[slot];
                }
                else if (currentUnit == heroes[slot])
                {
                    handleHeroMenu(-6);
                }
                break;
            }
        }
    }

    /**
     * Maps wheel touches straight to commands. Buttons 3 and 1 give commands 0 and 1 and are
     * ignored while slot 3 is active; buttons 0 and 2 give commands 3 and 2.
     */
    private void handleOptionTouch(int x, int y)
    {
        if (((MapObject)currentUnit).slots[3][0] != 1)
        {
            if (isInside(x, y, menuButtonPos[3][0], menuButtonPos[3][1], 67, 67))
            {
                currentUnit.walkSpeed = 0;
                skillId = currentUnit.viewDistance;
                skillStep = 0;
                currentMove = GameData.moves[GameData.skills[skillId].frames[skillStep][0]];
                changeState(selectedIndex, (byte)10);
                return;
            }
            if (isInside(x, y, menuButtonPos[1][0], menuButtonPos[1][1], 67, 67))
            {
                currentUnit.walkSpeed = 1;
                changeState(selectedIndex, (byte)5);
                return;
            }
        }
        if (isInside(x, y, menuButtonPos[0][0], menuButtonPos[0][1], 67, 67))
        {
            currentUnit.walkSpeed = 3;
            changeState(selectedIndex, (byte)6);
            return;
        }
        if (isInside(x, y, menuButtonPos[2][0], menuButtonPos[2][1], 67, 67))
        {
            currentUnit.walkSpeed = 2;
            currentUnit.isAnimating = true;
            currentUnit.setFrame((byte)5);
            if (advanceToNextUnit())
            {
                changeState(selectedIndex, (byte)2);
            }
            else
            {
                changeState(selectedIndex, (byte)1);
            }
            return;
        }
        // The wheel's center area gives command 5, with the same checks as the key path.
        if (isInside(x, y, 284, 86, 71, 108))
        {
            currentUnit.walkSpeed = 5;
            for (int i = 0; i < enemies.length; i++)
            {
                bossId = enemies[i].mapId;
            }
            if (!GameData.flags[1])
            {
                changeState(selectedIndex, (byte)9);
            }
            else if (bossId != 53 && bossId != 64)
            {
                triggerEvent((byte)10);
            }
            else
            {
                changeState(selectedIndex, (byte)9);
            }
            return;
        }
        // The label area gives command 4, and the area below it cancels as key -7 does.
        if (isInside(x, y, 535, 47, 100, 28))
        {
            currentUnit.walkSpeed = 4;
            changeState(selectedIndex, (byte)7);
            return;
        }
        if (isInside(x, y, 563, 216, 63, 31))
        {
            handleSelectPointerKey(-7);
            return;
        }
    }

    /**
     * Any touch dismisses the message.
     */
    private void handleListTouch(int x, int y)
    {
        handleTitleKey(-6);
    }

    /**
     * Rows are 52 pixels tall from y 97, and applyListTouch selects or confirms the touched row.
     * The description text is refreshed only when the row changed, and the arrow and back areas
     * act as keys.
     */
    private void handleSelectTouch(int x, int y)
    {
        if (availableIndexes != null)
        {
            int idx = hitListRow(x, y, 196, 97, 216, 52 * Renderer.visibleRows, Renderer.visibleRows, true);
            previousIndex = selectedItem;
            applyListTouch(Renderer.visibleRows, idx, Renderer.listItemCount, selectedItem, true, -6);
            if (previousIndex != selectedItem)
            {
                Renderer.setText(sprites[3][currentUnit.waypoints[availableIndexes[selectedItem]][0]], 248, 58, 0);
            }
        }
        if (isInside(x, y, 419, 99, 34, 30))
        {
            handleTargetKey(-1);
        }
        if (isInside(x, y, 419, 201, 34, 30))
        {
            handleTargetKey(-2);
        }
        if (isInside(x, y, 530, 271, 110, 40))
        {
            handleTargetKey(-7);
        }
    }

    private void handleBackTouch(int x, int y)
    {
        // A touch on the grid changes the selected cell; the item and its text refresh only when
        // the cell actually changed.
        int[] idx = hitGridCell(x, y, 183, 52, 234, 268, Renderer.visibleRows, Renderer.columns);
        if (idx != null)
        {
            previousIndex = selectedItem;
            previousGroup = selectedGroup;
            applyGridTouch(Renderer.visibleRows, idx, Renderer.listItemCount, selectedItem, selectedGroup);
            if (previousIndex != selectedItem || previousGroup != selectedGroup)
            {
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size())
                {
                    currentPlayer = (EquipmentData)filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][])null, 0, 84);
                }
                else
                {
                    currentPlayer = null;
                }
            }
        }
        if (isInside(x, y, 421, 51, 34, 30))
        {
            handleItemKey(-1);
        }
        if (isInside(x, y, 421, 299, 34, 30))
        {
            handleItemKey(-2);
        }
        if (isInside(x, y, 530, 271, 110, 40))
        {
            handleItemKey(-7);
        }
    }

    private void handleMenuTouch(int x, int y)
    {
        int[] idx = hitGridCell(x, y, 183, 52, 234, 268, Renderer.visibleRows, Renderer.columns);
        if (idx != null)
        {
            previousIndex = selectedItem;
            previousGroup = selectedGroup;
            applyGridTouch(Renderer.visibleRows, idx, Renderer.listItemCount, selectedItem, selectedGroup);
            if (previousIndex != selectedItem || previousGroup != selectedGroup)
            {
                if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size())
                {
                    currentPlayer = (EquipmentData)filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
                    Renderer.formatText(0, sprites[6][currentPlayer.id], (int[][][])null, 0, 84);
                }
                else
                {
                    currentPlayer = null;
                }
            }
        }
        if (isInside(x, y, 421, 51, 34, 30))
        {
            handleItemGroupKey(-1);
        }
        if (isInside(x, y, 421, 299, 34, 30))
        {
            handleItemGroupKey(-2);
        }
        if (isInside(x, y, 530, 271, 110, 40))
        {
            handleItemGroupKey(-7);
        }
    }

    /**
     * Minus, plus, confirm and back areas of the quantity screen.
     */
    private void handleMapTouch(int x, int y)
    {
        if (isInside(x, y, 241, 168, 29, 32))
            handleQuantityKey(-3);
        if (isInside(x, y, 336, 168, 29, 32))
            handleQuantityKey(-4);
        if (isInside(x, y, 20, 286, 85, 85))
            handleQuantityKey(-6);
        if (isInside(x, y, 530, 271, 110, 40))
            handleQuantityKey(-7);
    }

    /**
     * Target touches in state 10. The back area cancels. For single targets, touching another
     * eligible unit's panel selects it and touching the selected one confirms. In mode 1, touching
     * any panel confirms.
     */
    private void handleSkillTouch(int x, int y)
    {
        byte side;
        byte mode;
        if (currentUnit.walkSpeed == 3)
        {
            side = currentPlayer.targetSide;
            mode = currentPlayer.targetMode;
        }
        else
        {
            side = GameData.skills[skillId].targetSide;
            mode = GameData.skills[skillId].targetMode;
        }
        MapObject[] list = pickUnitArray(side == 0);
        short[][][] pos = (list[0].side == 0 ? rightSlotPos : leftSlotPos);
        if (isInside(x, y, 563, 216, 63, 31))
        {
            handleSkillKey(-7);
            return;
        }
        if (mode != 1)
        {
            for (byte slot = 0; slot < list.length; slot++)
            {
                if (list[0].side == 0)
                {
                    if (!isInside(x, y, heroSlotPos[list.length - 1][slot][0], heroSlotPos[list.length - 1][slot][1] - 78, 216, 142))
                        continue;
                    if (list.length == 1)
                    {
                        handleSkillKey(-6);
                        return;
                    }
                    MapObject unit = (MapObject)selectedTargets.elementAt(0);
                    if (unit != list[slot] && (list[slot].isSolid || (attacker.walkSpeed == 3 && currentPlayer.type == 13)))
                    {
                        selectedTargets.removeAllElements();
                        selectedTargets.addElement(list[slot]);
                        return;
                    }
                    else if (unit == list[slot])
                    {
                        handleSkillKey(-6);
                    }
                    return;
                }
                else
                {
                    if (!isInside(x, y, enemySlotPos[list.length - 1][slot][0], enemySlotPos[list.length - 1][slot][1] - 78, 216, 142))
                        continue;
                    if (list.length == 1)
                    {
                        handleSkillKey(-6);
                        return;
                    }
                    MapObject unit = (MapObject)selectedTargets.elementAt(0);
                    if (unit != list[slot] && (list[slot].isSolid || (attacker.walkSpeed == 3 && currentPlayer.type == 13)))
                    {
                        selectedTargets.removeAllElements();
                        selectedTargets.addElement(list[slot]);
                        return;
                    }
                    else if (unit == list[slot])
                    {
                        handleSkillKey(-6);
                    }
                    return;
                }
            }
        }
        else
        {
            for (byte slot = 0; slot < list.length; slot++)
            {
                if (list[0].side == 0)
                {
                    if (!isInside(x, y, heroSlotPos[list.length - 1][slot][0], heroSlotPos[list.length - 1][slot][1] - 78, 216, 142))
                    {
                        continue;
                    }
                    handleSkillKey(-6);
                }
                else
                {
                    if (!isInside(x, y, enemySlotPos[list.length - 1][slot][0], enemySlotPos[list.length - 1][slot][1] - 78, 216, 142))
                    {
                        continue;
                    }
                    handleSkillKey(-6);
                }
            }
        }
    }

    private void handleStepTouch(int x, int y)
    {
        handleStepKey(-6);
    }

    private void handleSlotTouch(int x, int y)
    {
        handleVictoryKey(-6);
    }

    /**
     * Rows are 16 pixels tall from y 211. With items present, a row touch selects, the arrows
     * scroll, and anywhere else continues; an empty list always continues.
     */
    private void handleLootTouch(int x, int y)
    {
        int idx = hitListRow(x, y, 182, 211, 154, 16 * Renderer.visibleRows, Renderer.visibleRows, true);
        if (Renderer.listItemCount > 0)
        {
            if (idx >= 0)
            {
                applyListTouch(Renderer.visibleRows, idx, Renderer.listItemCount, selectedItem, true, -6);
            }
            else if (isInside(x, y, 338, 210, 7, 7))
            {
                handleLootKey(-1);
            }
            else if (isInside(x, y, 338, 253, 7, 7))
            {
                handleLootKey(-2);
            }
            else
            {
                handleLootKey(-6);
            }
        }
        else
        {
            handleLootKey(-6);
        }
    }

    private void handleEndTouch(int x, int y)
    {
        handleEndKey(-6);
    }

    private void handleDialogTouch(int x, int y)
    {
        handleDialogKey(-6);
    }

    /**
     * Fills availableIndexes with the rows of the hero's skill table (waypoints) that it has
     * learned: a valid skill id whose learn level is at or below the hero's level. The basic
     * attack is not listed, since command 0 uses it. null means the list is empty.
     */
    public void setupMoveSelection(Camera hero)
    {
        int n = 0;
        for (int i = 0; i < hero.waypoints.length; i++)
        {
            if (hero.waypoints[i][0] >= 0 && hero.waypoints[i][0] != hero.viewDistance && hero.waypoints[i][1] <= hero.level)
            {
                n++;
            }
        }
        if (n == 0)
        {
            availableIndexes = null;
            return;
        }
        availableIndexes = new int[n];
        n = 0;
        for (int i = 0; i < hero.waypoints.length; i++)
        {
            if (hero.waypoints[i][0] >= 0 && hero.waypoints[i][0] != hero.viewDistance && hero.waypoints[i][1] <= hero.level)
            {
                availableIndexes[n++] = i;
            }
        }
    }

    /**
     * Fills filteredItems for the battle item grid from the bag. Kind 1 is the consumables tab:
     * types 10 to 14 and 19, the ones the battle knows how to use; any other kind lists the items
     * of that type. Each bag entry already carries its count.
     */
    public void drawTabs(int kind)
    {
        filteredItems.removeAllElements();
        for (int i = 0; i < bag.size(); i++)
        {
            EquipmentData item = (EquipmentData)bag.elementAt(i);
            boolean usable = kind == 1 ? (item.type >= 10 && item.type <= 14) || item.type == 19 : item.type == kind;
            if (usable && item.count > 0)
            {
                filteredItems.addElement(item);
            }
        }
    }

    /**
     * Fills filteredItems with what the shop of this kind sells (GameData.shopItems[kind]); the
     * caller sets up the grid.
     */
    public void filterItemsByKind(int kind)
    {
        filteredItems.removeAllElements();
        if (GameData.shopItems == null || kind < 0 || kind >= GameData.shopItems.length)
        {
            return;
        }
        for (int i = 0; i < GameData.shopItems[kind].length; i++)
        {
            EquipmentData item = new EquipmentData();
            item.init(GameData.shopItems[kind][i]);
            if (item.id >= 0)
            {
                filteredItems.addElement(item);
            }
        }
    }

    /**
     * Uses an item that needs no target (type 19) from the item grid. With a null target it acts
     * on the whole battle party, as the item's effect names no single unit; its hp and mp amounts
     * restore every living hero.
     */
    public void applySkill(MapObject target, EquipmentData item)
    {
        Vector units = new Vector();
        if (target != null)
        {
            units.addElement(target);
        }
        else
        {
            for (int i = 0; i < heroes.length; i++)
            {
                if (heroes[i].isSolid)
                {
                    units.addElement(heroes[i]);
                }
            }
        }
        for (int i = 0; i < units.size(); i++)
        {
            MapObject unit = (MapObject)units.elementAt(i);
            unit.hp = Math.min(unit.maxHp, unit.hp + Math.max(0, item.hpAmount));
            unit.mp = Math.min(unit.maxMp, unit.mp + Math.max(0, item.mpAmount));
        }
    }

    /**
     * One hit frame of an item: each target gets its share in damageValues of the item's first
     * positive amount (hp, mp, then a stat for the rest of the battle). A type-13 item revives:
     * the target becomes solid and alive again with at least 1 hp.
     */
    public void useItemOn(Vector units, EquipmentData item)
    {
        for (int i = 0; i < units.size(); i++)
        {
            MapObject unit = (MapObject)units.elementAt(i);
            int value = (damageValues != null && i < damageValues.length) ? Math.max(0, damageValues[i]) : 0;
            if (item.type == 13 && !unit.isSolid)
            {
                unit.isSolid = true;
                unit.isDead = false;
                unit.setFrame((byte)0);
                unit.hp = Math.max(1, unit.hp);
            }
            if (item.hpAmount > 0)
            {
                unit.hp = Math.min(unit.maxHp, unit.hp + value);
            }
            else if (item.mpAmount > 0)
            {
                unit.mp = Math.min(unit.maxMp, unit.mp + value);
            }
            else if (item.attackAmount > 0)
            {
                unit.attack += value;
            }
            else if (item.defenseAmount > 0)
            {
                unit.defense += value;
            }
            else if (item.magicAmount > 0)
            {
                unit.magic += value;
            }
            else if (item.resistAmount > 0)
            {
                unit.resist += value;
            }
            else if (item.speedAmount > 0)
            {
                unit.agility += value;
            }
            else if (item.luckAmount > 0)
            {
                unit.luck += value;
            }
        }
    }

    /**
     * Loads the dialog scene's speaker animation /s/<id>.otr and records it in story.loadedAnim,
     * which leaving state 22 unloads. The previous scene's one is released first, so only one is
     * held at a time.
     */
    public void loadItemTable(short id)
    {
        if (story.loadedAnim >= 0 && story.loadedAnim != id)
        {
            SoundPlayer.sounds.unload(story.loadedAnim);
        }
        SoundPlayer.sounds.load(new StringBuffer().append("/s/").append(id).append(".otr").toString(), id);
        story.loadedAnim = id;
    }

    /**
     * New list row for key -2 (down) or -1 (up), wrapping at both ends: with 5 rows, down from 4
     * gives 0 and up from 0 gives 4. The scroll keeps the row among the visible rows.
     */
    public int indexOfKey(int key, int count, int visibleRows, int current)
    {
        if (count <= 0)
        {
            return 0;
        }
        if (key == -2)
        {
            current = (current + 1) % count;
        }
        else if (key == -1)
        {
            current = (current - 1 + count) % count;
        }
        if (current < scrollStep)
        {
            scrollStep = current;
        }
        else if (current >= scrollStep + visibleRows)
        {
            scrollStep = current - visibleRows + 1;
        }
        return current;
    }

    /**
     * List tick: moves the first visible row (scrollStep) toward the window that holds
     * selectedItem, by at most step rows per tick, and asks for a redraw while it moves.
     */
    public void moveToTargetOrder(boolean redraw, int list, int step)
    {
        int rows = Math.max(1, Renderer.visibleRows);
        int target = scrollStep;
        if (selectedItem < scrollStep)
        {
            target = selectedItem;
        }
        else if (selectedItem >= scrollStep + rows)
        {
            target = selectedItem - rows + 1;
        }
        if (target != scrollStep)
        {
            scrollStep += Math.max(-step, Math.min(step, target - scrollStep));
            if (redraw)
            {
                ended = true;
            }
        }
    }

    /** True when (px, py) lies in the rectangle; the right and bottom edges are outside. */
    public boolean isInside(int px, int py, int x, int y, int w, int h)
    {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * Visible row touched in a list of rows equal rows filling the rectangle, or -1 outside it.
     * When scrolled is true the list's scroll is added, giving the list index.
     */
    public int hitListRow(int px, int py, int x, int y, int w, int h, int rows, boolean scrolled)
    {
        if (rows <= 0 || !isInside(px, py, x, y, w, h))
        {
            return -1;
        }
        int row = (py - y) / Math.max(1, h / rows);
        return scrolled ? row + scrollStep : row;
    }

    /**
     * Applies a touched list index: a touch on the current row acts as key (confirm) when confirm
     * is set, any other valid row becomes selectedItem.
     */
    public void applyListTouch(int rows, int idx, int count, int current, boolean confirm, int key)
    {
        if (idx < 0 || idx >= count)
        {
            return;
        }
        if (idx == current && confirm)
        {
            onRepeat(key);
        }
        else
        {
            selectedItem = idx;
        }
    }

    /**
     * Cell {row, column} touched in a grid of rows by cols cells filling the rectangle, with the
     * scroll added to the row, or null outside it.
     */
    public int[] hitGridCell(int px, int py, int x, int y, int w, int h, int rows, int cols)
    {
        if (rows <= 0 || cols <= 0 || !isInside(px, py, x, y, w, h))
        {
            return null;
        }
        return new int[] { (py - y) / Math.max(1, h / rows) + scrollStep, (px - x) / Math.max(1, w / cols) };
    }

    /** Makes the touched cell the selected one when its row exists. */
    public void applyGridTouch(int rows, int[] cell, int count, int row, int col)
    {
        if (cell == null || cell[0] < 0 || cell[0] >= count)
        {
            return;
        }
        selectedItem = cell[0];
        selectedGroup = (short)cell[1];
    }

    /** The unit's name: heroes from sprites[0] and enemies from sprites[1], by mapId. */
    public void drawUnitLabel(int x, int y, int anchor, int color, MapObject unit)
    {
        int[][][] names = sprites[unit.side == 0 ? 0 : 1];
        if (names != null && unit.mapId >= 0 && unit.mapId < names.length)
        {
            Renderer.textRenderer.drawString(names[unit.mapId], x, y, anchor, -1, 0, color, null, -1, true);
        }
    }

    /** Draws the laid-out text of slot 0 (a description or a dialog page), 20 pixels a line. */
    private void drawTextLines(int x, int y, int first, int count, int color)
    {
        if (Renderer.textLines == null || Renderer.textLines[0] == null)
        {
            return;
        }
        for (int i = first; i < Renderer.textLines[0].length && i < first + count; i++)
        {
            Renderer.textRenderer.drawString(Renderer.textLines[0][i], x, y + (i - first) * 20, 0, -1, 0, color, null, -1, true);
        }
    }

    /**
     * State-5 panel: the skill rows (52 pixels each from y 97) with name and mp cost, the selected
     * row framed, and the selected skill's description below. Rows the unit cannot pay for are
     * drawn grey.
     */
    public void drawSkillList(int x, int y, MapObject unit, int[] idx, boolean compact)
    {
        Renderer.fillRect(graphics, 0x1A1A33, x + 14, y + 68, 290, 180, 0);
        Renderer.drawRegion(graphics, uiImages[4], 419, 99, 34, 30, 0, 0);
        Renderer.drawRegion(graphics, uiImages[4], 419, 201, 34, 30, 0, 30);
        Renderer.drawRegion(graphics, uiImages[32], 530, 271, 110, 40, 0, 0);
        if (idx == null)
        {
            return;
        }
        for (int r = 0; r < Renderer.visibleRows && scrollStep + r < idx.length; r++)
        {
            int i = scrollStep + r;
            short id = unit.waypoints[idx[i]][0];
            int rowY = 97 + r * 52;
            if (i == selectedItem)
            {
                Renderer.fillRect(graphics, 0x665522, 196, rowY, 216, 50, 0);
            }
            int color = unit.mp >= GameData.skillGroups[id].mpCost ? 0xFFFFFF : 0x888888;
            Renderer.textRenderer.drawString(sprites[2][id], 204, rowY + 16, 0, -1, 0, color, null, -1, true);
            Renderer.drawNumber(graphics, GameData.skillGroups[id].mpCost, 400, rowY + 16, 1, uiImages[19]);
        }
        if (!compact)
        {
            drawTextLines(196, 260, 0, 3, 0xFFFFFF);
        }
    }

    /**
     * State-6 panel, despite the name: the grid of usable items (Renderer.columns per row, cells
     * of GameData.listOrigin) with names and counts, the selected cell framed, and the selected
     * item's description.
     */
    public void drawUnitBars(int x, int y)
    {
        Renderer.fillRect(graphics, 0x1A1A33, 183, 52, 234, 268, 0);
        Renderer.drawRegion(graphics, uiImages[4], 421, 51, 34, 30, 0, 0);
        Renderer.drawRegion(graphics, uiImages[4], 421, 299, 34, 30, 0, 30);
        Renderer.drawRegion(graphics, uiImages[32], 530, 271, 110, 40, 0, 0);
        int cols = Math.max(1, Renderer.columns);
        int cellW = GameData.listOrigin[0];
        int cellH = GameData.listOrigin[1];
        for (int r = 0; r < Renderer.visibleRows; r++)
        {
            for (int c = 0; c < cols; c++)
            {
                int i = (scrollStep + r) * cols + c;
                if (i >= filteredItems.size())
                {
                    break;
                }
                EquipmentData item = (EquipmentData)filteredItems.elementAt(i);
                int cx = 183 + c * cellW;
                int cy = 52 + r * cellH;
                if (scrollStep + r == selectedItem && c == selectedGroup)
                {
                    Renderer.fillRect(graphics, 0x665522, cx, cy, cellW, cellH, 0);
                }
                Renderer.textRenderer.drawString(sprites[5][item.id], cx + 4, cy + 4, 0, -1, 0, 0xFFFFFF, null, -1, true);
                Renderer.drawNumber(graphics, item.count, cx + cellW - 4, cy + cellH - 14, 1, uiImages[19]);
            }
        }
        if (currentPlayer != null)
        {
            drawTextLines(430, 90, 0, 8, 0xFFFFFF);
        }
    }

    /**
     * State-8 quantity box: minus and plus buttons, the quantity (itemKind) between them and the
     * total price (itemCount) below; the confirm button sits at the lower left.
     */
    public void drawCommandBox(int x, int y, int w, int h, int style)
    {
        Renderer.fillRect(graphics, 0xFFFFFF, x, y, w, h, 0);
        Renderer.fillRect(graphics, 0x1A1A33, x + 1, y + 1, w - 2, h - 2, 0);
        Renderer.drawRegion(graphics, uiImages[10], 241, 168, 29, 32, style * 29, 0);
        Renderer.drawRegion(graphics, uiImages[10], 336, 168, 29, 32, style * 29 + 29, 0);
        Renderer.drawNumber(graphics, itemKind, 303, 178, 2, uiImages[19]);
        Renderer.drawNumber(graphics, itemCount, x + w / 2, y + h - 18, 2, uiImages[19]);
        Renderer.drawRegion(graphics, uiImages[27], 20, 286, 85, 85, 0, 0);
    }

    /** A centred message box holding text. */
    public void drawMenuItem(int[][] text)
    {
        Renderer.fillRect(graphics, 0xFFFFFF, 160, 150, 320, 60, 0);
        Renderer.fillRect(graphics, 0x1A1A33, 161, 151, 318, 58, 0);
        if (text != null)
        {
            Renderer.textRenderer.drawString(text, 320, 172, 2, -1, 0, 0xFFFFFF, null, -1, true);
        }
    }

    /**
     * State-19 level-up panel: name and level, then one row of rowH pixels per value (maxHp,
     * maxMp, attack, defense, magic, resist, agility, luck) revealed as currentStep counts up; a
     * skill learned at this level is named once the count passes 30.
     */
    public void drawStatusPanel(int x, int y, int w, int h, int rowH, Camera hero)
    {
        Renderer.fillRect(graphics, 0xFFFFFF, x, y, w, h, 0);
        Renderer.fillRect(graphics, 0x1A1A33, x + 1, y + 1, w - 2, h - 2, 0);
        drawUnitLabel(x + 8, y + 6, 0, 0xFFCC33, hero);
        Renderer.drawNumber(graphics, hero.level, x + w - 8, y + 6, 1, uiImages[19]);
        int[] values = { hero.maxHp, hero.maxMp, hero.attack, hero.defense, hero.magic, hero.resist, hero.agility, hero.luck };
        // Two columns of four rows below the name, one more value every 4 ticks.
        for (int i = 0; i < values.length && i * 4 <= currentStep; i++)
        {
            Renderer.drawNumber(graphics, values[i], x + (i < 4 ? w / 2 - 8 : w - 8), y + rowH + (i % 4) * (rowH - 4) + 4, 1, uiImages[19]);
        }
        if (targetSkill >= 0 && currentStep > 30)
        {
            Renderer.textRenderer.drawString(sprites[2][targetSkill], x + w / 2, y + h + 8, 2, -1, 0, 0xFFCC33, null, -1, true);
        }
    }

    /**
     * State-20 panel: gold won and experience per hero, the party members' names, and, when
     * listH is not 0, the loot list of 16-pixel rows from (182,211) with counts and the selected
     * row marked.
     */
    public void drawRewardPanel(int x, int y, int w, int h, int listH, Camera[] party)
    {
        Renderer.fillRect(graphics, 0xFFFFFF, x, y, w, h + listH, 0);
        Renderer.fillRect(graphics, 0x1A1A33, x + 1, y + 1, w - 2, h + listH - 2, 0);
        Renderer.drawNumber(graphics, Actor.goldReward, x + w - 10, y + 12, 1, uiImages[19]);
        Renderer.drawNumber(graphics, Actor.expReward, x + w - 10, y + 36, 1, uiImages[19]);
        for (int i = 0; i < partySize && i < 3; i++)
        {
            Camera member = party[partyOrder[i]];
            if (member != null)
            {
                drawUnitLabel(x + 10, y + 12 + i * 24, 0, member.isSolid ? 0xFFFFFF : 0x888888, member);
            }
        }
        if (listH > 0 && lootArray != null)
        {
            for (int r = 0; r < Renderer.visibleRows && scrollStep + r < lootArray.length; r++)
            {
                EquipmentData item = lootArray[scrollStep + r];
                if (scrollStep + r == selectedItem)
                {
                    Renderer.fillRect(graphics, 0x665522, 182, 211 + r * 16, 154, 16, 0);
                }
                Renderer.textRenderer.drawString(sprites[5][item.id], 184, 211 + r * 16, 0, -1, 0, 0xFFFFFF, null, -1, true);
                Renderer.drawNumber(graphics, item.count, 330, 211 + r * 16, 1, uiImages[19]);
            }
        }
    }

    /**
     * State-22 dialog: the translucent band (screenBuffer, 640x52 at the bottom) with the frame
     * image over it and the current page of text. With dim set, the whole field is darkened
     * first.
     */
    public void drawFade(boolean dim)
    {
        if (dim)
        {
            for (int row = 0; row < 360; row += 52)
            {
                graphics.drawRGB(screenBuffer, 0, 640, 0, row, 640, Math.min(52, 360 - row), true);
            }
        }
        graphics.setClip(0, 0, 640, 360);
        graphics.drawRGB(screenBuffer, 0, 640, 0, 308, 640, 52, true);
        Renderer.drawRegion(graphics, uiImages[34], 0, 296, 640, 12, 0, 0);
        drawTextLines(12, 314, Renderer.pageStart[0], Renderer.pageLines[0], 0xFFFFFF);
    }

}
