/*
 * Runs the per-frame input handling of a screen-driven game. update() samples the keys once, then
 * switches on the static byte state and runs that screen's block, which moves cursors, edits
 * shared fields and calls setState to pick the next screen. Most data is static and shared with
 * Display, Sensor, Planner, Battle and Scenario. A block therefore often fills returnState,
 * loadTarget, confirmKind or choiceFlags just before setState, and the next screen reads them.
 * Cursors are stepped freely and then wrapped with modulo or clamped, and while the screen is
 * interrupted no state block runs at all.
 */
package main;

import unnamed.ArrayUtil;
import unnamed.KeyInput;
import unnamed.MidiPlayer;
import unnamed.Viewport;

// This part of GameData holds its state fields and the per-frame update that reads input for each
// screen state.
public final class GameData {
    /**
     * Screen object that owns the cursors, scroll values, menus and pages that this input code
     * edits and the drawing code reads.
     */
    Display screen;
    /**
     * Passed to Battle.centerView when a duel starts in state 38; nothing else here reads or
     * writes it.
     */
    Viewport inputState;
    /**
     * One shared player used for music: state 2 sets its volume, states 34 and 53 and the
     * interrupted branch call applyVolume, play or close on it.
     */
    protected static MidiPlayer helper = new MidiPlayer();
    /**
     * Current screen id that update() switches on; it is changed only through setState in this
     * code.
     */
    protected static byte state;
    /**
     * Screen to go back to when a sub-screen exits with mask 131072. Callers set it just before
     * setState, for example 19 before the shop, 18 or 27 before the list, help and speed screens.
     */
    private static byte returnState;
    /**
     * Screen that the pause menu (state 18) returns to, both from its first entry and from mask
     * 131072.
     */
    protected static byte homeState;
    /**
     * Chapter number. State 40 sets it to a slot 0..2 or to that slot plus 3, so it runs 0..5, and
     * guardFlags is indexed by chapter % 3 to fold both forms onto one slot.
     */
    protected static byte chapter;
    /**
     * Game mode: 0 for the chapter path and state 39, 1 and 2 for the two hero-select entries of
     * the main menu, and 3 for a scripted sequence driven by commandRow and commandCol.
     */
    protected static byte mode;
    protected static short actionBuffer;
    protected static int baseMorale;
    protected static boolean dirty;
    protected static int cursorCol;
    protected static boolean paused = false;
    protected static byte kind;
    /**
     * Hero id picked in state 8; it is also passed to battleModel.loadPlayer in state 38.
     */
    protected static byte selectedHero;
    /**
     * Position within chapter 0 that picks which scripted event fires after a dialog (values 0..3
     * in state 6), and that keeps the city shop locked below 3.
     */
    protected static byte activeIndex;
    /**
     * Row of levelTable reached so far; an upgrade in state 46 raises it by one up to
     * levelTable.length - 1.
     */
    protected static byte cityLevel;
    /**
     * Currency spent on shop items (itemCost) and on city upgrades (levelTable column 2); every
     * deduction here is made only after checking exp is at least the cost, so it never goes
     * negative through this code.
     */
    protected static int exp;
    /**
     * One byte per scripted event. Indices 0, 9, 10, 13 and 22 are tested for zero here just
     * before startEvent is called with that same index, so a nonzero entry keeps the event from
     * firing again.
     */
    protected static byte[] flags = new byte[23];
    /**
     * With commandCol, the step of the mode 3 script: row 0 column 1 waits for the command key,
     * row 0 column 2 shows a hint when an attack is chosen, and row 8 advances the script in state
     * 28.
     */
    protected static byte commandRow;
    protected static byte commandCol;
    /**
     * Set while a timed panel is showing in the mode 3 script; state 7 ignores other input until
     * Display.panelCounter reaches 30 and then clears it.
     */
    protected static boolean battleStarted;
    Battle battleModel;
    static short battleTimer;
    static byte battlePhase;
    static int battleCounter;
    /**
     * Screen restored when state 34 is left with mask 131072.
     */
    byte pausedState;
    /**
     * Track passed to playTrack whenever music resumes, from state 34 or from the interrupted
     * branch.
     */
    private static int currentTrack;
    /**
     * Value set before a load through state 3: 22 after a hero is chosen in state 8, 4 when state
     * 39 starts play.
     */
    private byte action;
    /**
     * Tells state 3 what to load: 0 from the volume screen (state 2), 1 when a game starts (states
     * 8 and 39), 2 from the pause menu, states 29, 37 and 38.
     */
    protected static byte loadTarget;
    /**
     * Index into menuLayout[mainMenuLayout], wrapped to that row's length at the end of state 27.
     */
    byte mainMenuCursor;
    /**
     * Row of menuLayout in use: 1 when cityOwnedFlag is 1, else 0 (chosen in state 26).
     */
    byte mainMenuLayout;
    /**
     * Main menu rows of action codes that state 27 switches on. Row 0 has nine entries and no code
     * 1; row 1 adds code 1 (state 39) at index 1, which is why state 26 puts the cursor at 1 for
     * that row.
     */
    byte[][] menuLayout = {{0, 2, 3, 4, 5, 6, 7, 9, 8}, {0, 1, 2, 3, 4, 5, 6, 7, 9, 8}};
    /**
     * While nonzero, state 27 shows a popup and only key mask 32 clears it; the menu cursor does
     * not move meanwhile.
     */
    protected byte menuPopup;
    protected byte cancelWait;
    int moveCounter;
    byte[] cityOrder;
    byte[] cityCursor;
    private byte[][] cityChoices = {{40, 60}, {30, 60}, {20, 50}, {10, 40}, {10, 30}, {0, 20}};
    /**
     * Entries given to Scenario.giveSkill in state 51, chosen by targetIndex; targetStep is set to
     * 4 or 6 there.
     */
    byte[] targetList;
    byte targetIndex;
    byte targetStep;
    byte cursorX;
    byte cursorY;
    /**
     * Set when a battle has ended; state 35 waits for it and mask 1 before resetting view and
     * going to state 4.
     */
    boolean battleEnded;
    int offsetY;
    /**
     * State 8 sub-state: 0 browses heroes, 1 shows the unavailable-hero notice until mask 458784.
     */
    byte dialogState;
    /**
     * State 40 sub-state: 0 browse, 1 locked-slot notice, 2 pick between slot and slot + 3, 3
     * delete-save prompt, 4 prompt shown when cityOwnedFlag is 1.
     */
    byte choiceState;
    byte choiceCursor;
    private static String[][][] afterWarKnight;
    private static String[][][] afterWarLord;
    /**
     * Shop cursor, shop sub-state (0 browse, 1 timed notice, 2 confirm purchase, 3 not enough exp)
     * and a flag set after a purchase that turns later confirms into the timed notice.
     */
    protected static byte shopCursor;
    protected static byte shopState;
    protected static boolean shopUsed;
    /**
     * Unit ids listed in states 15, 16 and 49, filled by buildUnitList; ids index cityStats[0] and
     * newFlags.
     */
    protected static byte[] cityUnits;
    /**
     * selA is the absolute index into cityUnits; selB is its row in a visible window of six rows
     * (0..5), moved together so the window scrolls only at its edges.
     */
    protected byte selA;
    protected byte selB;
    protected byte detailIndex;
    /**
     * listIndex is the absolute entry of the state 48 list over buffer, listScroll its row in a
     * six-row window; itemIndex is the entry shown in state 47.
     */
    protected byte listIndex;
    protected byte listScroll;
    protected byte itemIndex;
    /**
     * Pause menu cursor and its row in a five-row window; the cursor is wrapped modulo 5 in state
     * 18, so the code assumes five entries.
     */
    static byte pauseMenuScroll;
    static byte pauseMenuCursor;
    /**
     * City menu cursor, its row in a five-row window, and the sub-state of state 19: 0 browse, 1
     * leave-city prompt, 2 locked notice.
     */
    static byte cityMenuCursor;
    static byte cityMenuScroll;
    static byte cityMenuState;
    /**
     * State 46 sub-state: 0 prompt, 1 no tracked stat high enough, 2 not enough exp, 3 upgraded.
     */
    protected byte upgradeState;
    protected static byte startHero;
    protected static byte[] cityIndexes;
    protected static byte[] cityGrid;
    protected static byte[] cityMarks;
    /**
     * Values set when a hero is chosen in state 8; damage and attackerMorale are also cut and
     * clamped at zero by the loss steps of state 44.
     */
    protected static int attackerHp;
    protected static int attackerMorale;
    protected static int atkValue;
    protected static int damage;
    protected static int battleResult;
    protected static boolean hurt = false;
    /**
     * Messages shown by state 44; only entries 2 and 3 are read here.
     */
    private String[] itemNames;
    /**
     * Losses that state 44 applies in two parts, 30 percent and then 50 percent, to attackerMorale
     * and damage.
     */
    private int attackerLoss;
    private int defenderLoss;
    static byte[] squadSizes = {1, 1, 1, 1};
    /**
     * Step of the state 44 sequence: 0 and 1 apply a share of the losses, 2 applies damage and
     * leaves for state 21.
     */
    private byte actionStep;
    /**
     * Passed to battleModel.loadOpponent as the opponent id when a duel starts in state 38.
     */
    protected static byte pendingAction;
    /**
     * Map menu mode in state 7: 0 idle (Sensor.reset each frame), 1 command menu over
     * Sensor.menuOrder, 2 level-up prompt, 3 prompt dismissed until mask 131072.
     */
    static byte menuAction;
    static byte menuSelect;
    protected byte subCursor;
    /**
     * When this is 3, state 28 lets mask 262176 advance the dialog.
     */
    protected static byte pendingState;
    static boolean inBattle;
    /**
     * Unit groups; groups[0] is the group that orders are issued for, that buys skills and that
     * gets Scenario.giveSkill.
     */
    protected static Unit[] groups;
    /**
     * Fixed 55-entry table that the list of state 48 and the detail of state 47 walk over, so both
     * lists always have 55 rows.
     */
    protected static byte[] buffer = new byte[55];
    /**
     * cityStats[0] is indexed by unit id; it is compared with levelTable column 1 for the two ids
     * in cityIndexes and with 20 in tab 27 of state 49.
     */
    protected static int[][] cityStats;
    /**
     * Item ids for sale; set to null once the last is bought, and the shop treats null as an empty
     * list with the cursor held at 0.
     */
    protected static byte[] shopItems;
    /**
     * One row per city level. Column 1 is the stat one of the two tracked units must reach and
     * column 2 the exp cost of reaching that row. From level 0 the next row needs a stat of 5 and
     * 10000 exp; level 4 is the top.
     */
    protected static short[][] levelTable = {{10, 1, 0, 500, 500}, {15, 5, 10000, 750, 500}, {23, 9, 17000, 1150, 500},
            {35, 13, 20000, 1750, 500}, {53, 17, 30000, 2650, 500}};
    /**
     * Nine names; none is read by this code.
     */
    protected static String[] heroNames = {"\u8463\u5353", "\u5218\u8868", "\u8881\u7ecd", "\u66f9\u64cd", "\u5218\u5907",
            "\u9a6c\u817e", "\u5b59\u6743", "\u5f20\u9c81", "\u5c71\u5be8"};
    /**
     * Read as pairs: state 41 wraps subCursor over eventPairs.length / 2 entries.
     */
    byte[] eventPairs;
    /**
     * When 1, the main menu uses its second layout and chapter select routes through the prompt in
     * choiceState 4.
     */
    private byte cityOwnedFlag;
    /**
     * One entry per chapter slot: 0 locked, 1 starts that chapter directly, any other positive
     * value offers the choice between the slot and the slot plus 3.
     */
    private byte[] chapterStates = {1, 0, 0};
    /**
     * Save markers for the six chapters, index i for slot i and i + 3 for its second form; state
     * 40 offers deletion if either is 1.
     */
    byte[] chapterSaves = new byte[6];
    /**
     * Hero availability; state 40 writes it both at a hero id and at that id plus
     * heroOrder.length, so it holds two groups of entries.
     */
    byte[] availability = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Marks an id as new: set on purchase and on a granted skill, cleared when a unit's detail
     * page is shown.
     */
    byte[] newFlags;
    private boolean battleFlag;
    /**
     * Cursor over the pairs in pending for state 50.
     */
    byte armyIndex;
    /**
     * Cursor and its row in a five-row window for the tab list of state 49.
     */
    static byte tabScroll;
    static byte tabIndex;
    /**
     * State 49 sub-state: 0 browse tabs, 1 to 3 show a notice that mask 458784 dismisses.
     */
    protected byte subMenuState;
    /**
     * Confirm screen (state 51) data: its sub-state, a kind code chosen by the caller (0, 1, 3, 4,
     * 5, 6 or 7) that changes how keys act, and a 0/1 toggle used by kind 3.
     */
    protected byte confirmState;
    protected byte confirmKind;
    protected byte confirmChoice;
    /**
     * Return screens for state 51: entry 0 is used when it is left early or cancelled, entry 1
     * after it finishes in confirmState 4; callers set both before setState(51).
     */
    private byte[] choiceFlags = new byte[2];
    private int[] cityStatsTmp;
    /**
     * When 1, extra paths open: the tab menu from the city menu and confirm screens after a failed
     * purchase or upgrade; when 0, state 39 asks first in one chapter 0 case.
     */
    private byte difficultyLevel;
    /**
     * When 1, tab 26 of state 49 only shows a notice.
     */
    private byte hasAlly;
    /**
     * Indexed by chapter % 3; a 1 makes tab 24 of state 49 show a notice instead of the army list.
     */
    private static byte[] guardFlags = new byte[3];
    /**
     * Pairs of bytes for the army list of state 50; starts empty, and state 50 is entered only
     * when it holds at least one pair.
     */
    static byte[] pending = new byte[0];
    /**
     * Read only in state 51: when 1 and the confirm kind is 6, finishing grants the targeted
     * skill.
     */
    private static byte allyFlag;

    /**
     * Called once per frame. Every path through the switch ends in return or in a break followed
     * by return, so the interrupted branch at the bottom runs only when screen.interrupted is set.
     */
    public final void update() {
        // Keys are refreshed or rescanned before any state logic so that every isPressed call
        // below sees the same sample this frame.
        if (KeyInput.changed) {
            KeyInput.refresh();
        } else {
            KeyInput.scan();
        }

        // While interrupted, no screen reacts to input; only the resume check after this block
        // runs.
        if (!screen.interrupted) {
            switch (state) {
                // Volume choice screen: one key mask sets volume 2, the other 0, then both go to
                // the load screen with loadTarget 0.
                case 2:
                    if (KeyInput.isPressed(65536)) {
                        loadTarget = 0;
                        helper.volume = 2;
                        helper.applyVolume();
                        setState((byte) 3);
                        return;
                    }
                    if (KeyInput.isPressed(131072)) {
                        loadTarget = 0;
                        helper.volume = 0;
                        helper.applyVolume();
                        setState((byte) 3);
                        return;
                    }
                    break;
                // Dialog-only screen: mask 262176 advances the dialog and nothing else happens.
                case 5:
                    if (KeyInput.isPressed(262176)) {
                        Display.updateDialogState();
                    }
                    return;
                case 6:
                    // Input waits while Sensor.busy is set. The chapter-level checks run only once
                    // the last line of the script has been shown and Display.active is cleared.
                    if (KeyInput.isPressed(262176) && !Sensor.busy) {
                        Display.updateDialogState();
                        if (!Display.active && Display.dialogIndex == Display.dialogScript.length - 1) {
                            // The script reference is dropped and its images unloaded before any
                            // follow-up event, so a new event starts from an empty dialog.
                            Display.dialogScript = null;
                            Display.unloadDialogImages();
                            menuAction = 0;
                            menuSelect = 0;
                            // Chapter 0 scripted events are checked in activeIndex order and each
                            // fires only while its flag is 0. Events 0 and 13 also move Sensor to
                            // a given state.
                            if (chapter == 0 && activeIndex == 0 && flags[0] == 0) {
                                startEvent((byte) 0, false);
                                Sensor.enterState((byte) 6, true);
                            } else if (chapter == 0 && activeIndex == 1 && flags[9] == 0) {
                                startEvent((byte) 9, true);
                            } else if (chapter == 0 && activeIndex == 2 && flags[13] == 0) {
                                startEvent((byte) 13, true);
                                Sensor.enterState((byte) 8, true);
                            } else if (chapter == 0 && activeIndex == 3 && flags[22] == 0) {
                                startEvent((byte) 22, true);
                            } else {
                                // No event fired, so the level-up prompt (menuAction 2) is offered
                                // when a next row exists and either tracked unit's stat has
                                // reached its column 1 value. Example at cityLevel 1: a stat of 9
                                // or more opens the prompt.
                                if (cityLevel < levelTable.length - 1 && (cityStats[0][cityIndexes[0]] >= levelTable[cityLevel + 1][1] ||
                                        cityStats[0][cityIndexes[1]] >= levelTable[cityLevel + 1][1])) {
                                    menuAction = 2;
                                }

                                Sensor.setEnabled(true);
                            }

                            // Every path out of a finished dialog lands on the map screen, state
                            // 7.
                            setState((byte) 7);
                            return;
                        }
                    }
                    return;
                case 7: {
                    // Mode 3 script at row 0 column 1: only the command key moves it on to column
                    // 2; any other key shows the panel again at the same step. While the panel is
                    // up, the rest of state 7 is skipped.
                    if (mode == 3 && commandRow == 0 && commandCol == 1) {
                        if (battleStarted) {
                            if (Display.panelCounter >= 30) {
                                battleStarted = false;
                                Display.panelCounter = 0;
                            }
                            break;
                        }

                        if (KeyInput.isPressed(327712)) {
                            commandCol = 2;
                            battleStarted = true;
                            Display.panelCounter = 0;
                        } else if (KeyInput.isPressed(-1)) {
                            battleStarted = true;
                            Display.panelCounter = 0;
                            break;
                        }
                    }

                    switch (menuAction) {
                        case 0:
                            Sensor.reset();
                            break;
                        case 1:
                            // menuSelect is stepped freely here and wrapped after the branches.
                            if (KeyInput.isPressed(4100)) {
                                menuSelect = (byte) (menuSelect - 1);
                            } else if (KeyInput.isPressed(8448)) {
                                menuSelect = (byte) (menuSelect + 1);
                            } else if (KeyInput.isPressed(327712)) {
                                // The chosen entry's code, not its position, decides the action,
                                // because Sensor.menuOrder maps positions to codes.
                                switch (Sensor.menuOrder[menuSelect]) {
                                    case 4:
                                    case 8:
                                        if (Sensor.menuOrder[menuSelect] == 4) {
                                            // plannedAction is {kind, own group index, target
                                            // group index, sensor id}; kind 1 targets the group
                                            // that owns the sensor.
                                            Planner.plannedAction = new byte[]{1, indexOfGroup(groups[0]),
                                                    indexOfGroup(findGroupOf(Sensor.sensorId)), Sensor.sensorId};
                                            // At mode 3 row 0 column 2 the attack is followed by a
                                            // one-row hint dialog whose text comes from
                                            // hintMessages for the current script step.
                                            if (mode == 3 && commandRow == 0 && commandCol == 2) {
                                                battleStarted = true;
                                                String[][] hint = new String[1][2];
                                                hint[0][0] = String.valueOf(1);
                                                hint[0][1] = this.screen.hintMessages[commandRow][commandCol];
                                                Display.showDialog(hint);
                                            } else if (chapter == 0 && Planner.plannedAction[0] == 1 && Planner.plannedAction[3] == 5 &&
                                                    flags[10] == 0) {
                                                startEvent((byte) 10, true);
                                            }
                                        } else {
                                            // Code 8 builds kind 2 with a target group index of 8,
                                            // then takes the same command path as code 4.
                                            Planner.plannedAction = new byte[]{2, indexOfGroup(groups[0]), 8, Sensor.sensorId};
                                        }

                                        prepareCommand();
                                        setState((byte) 9);
                                        break;
                                    case 5:
                                        // Kind 3 has no target group (-1) and is sent at once
                                        // through dispatchOrders instead of the command screen.
                                        Planner.plannedAction = new byte[]{3, indexOfGroup(groups[0]), -1, Sensor.sensorId};
                                        this.dispatchOrders();
                                        break;
                                    case 6:
                                        setState((byte) 20);
                                        break;
                                    case 7:
                                        this.subCursor = 0;
                                        setState((byte) 41);
                                        break;
                                    default:
                                        break;
                                }

                                // Any confirmed entry closes the menu, even a code with no action.
                                menuSelect = 0;
                                menuAction = 0;
                            } else if (KeyInput.isPressed(131072)) {
                                menuSelect = 0;
                                menuAction = 0;
                            }

                            // Wraps the cursor: with four entries, stepping up from 0 gives -1,
                            // and (-1 + 4) % 4 = 3, the last entry.
                            menuSelect = (byte) ((menuSelect + Sensor.menuOrder.length) % Sensor.menuOrder.length);
                            break;
                        case 2:
                            // Level-up prompt: the command key opens the upgrade screen with state
                            // 7 as its return, while mask 131072 moves to menuAction 3, which only
                            // that mask clears.
                            if (KeyInput.isPressed(327712)) {
                                menuAction = 0;
                                returnState = 7;
                                setState((byte) 46);
                                break;
                            }
                            if (KeyInput.isPressed(131072)) {
                                menuAction = 3;
                                break;
                            }
                            return;
                        case 3:
                            if (KeyInput.isPressed(131072)) {
                                menuAction = 0;
                            }
                            return;
                        default:
                            return;
                    }
                    break;
                }
                case 8:
                    // Hero list: up and down are taken only when no scroll animation is running;
                    // each starts one with scrollY set to a full lineHeight and moves
                    // selectedIndex the same way.
                    if (this.dialogState == 0) {
                        if (!this.screen.scrolling) {
                            if (KeyInput.isPressed(4100)) {
                                this.screen.scrollForward = false;
                                this.screen.scrolling = true;
                                this.screen.scrollStep = 0;
                                this.screen.selectedIndex = (byte) (this.screen.selectedIndex - 1);
                                this.screen.scrollY = this.screen.lineHeight;
                            } else if (KeyInput.isPressed(8448)) {
                                this.screen.scrollForward = true;
                                this.screen.scrolling = true;
                                this.screen.scrollStep = 0;
                                this.screen.selectedIndex = (byte) (this.screen.selectedIndex + 1);
                                this.screen.scrollY = this.screen.lineHeight;
                            } else if (KeyInput.isPressed(327712)) {
                                // An unavailable hero only shows the notice of dialogState 1.
                                if (!this.isHeroAvailable(this.screen.heroOrder[this.screen.selectedIndex])) {
                                    this.dialogState = 1;
                                } else {
                                    selectedHero = this.screen.heroOrder[this.screen.selectedIndex];
                                    // damage and attackerMorale start at 100 only in mode 2; in
                                    // every other mode they start at 0.
                                    if (mode != 1 && mode == 2) {
                                        damage = 100;
                                        attackerMorale = 100;
                                    } else {
                                        damage = 0;
                                        attackerMorale = 0;
                                    }

                                    attackerHp = 100;
                                    atkValue = 100;
                                    startHero = selectedHero;
                                    // The game is reset, then the chosen hero and both battle
                                    // sides are set up, before the load screen is entered with
                                    // loadTarget 1.
                                    resetProgress();
                                    loadHero(selectedHero);
                                    Battle.initEnemies();
                                    Battle.initPlayers();
                                    this.action = 22;
                                    loadTarget = 1;
                                    setState((byte) 3);
                                }
                            } else if (KeyInput.isPressed(131072)) {
                                setState((byte) 27);
                            }
                        }
                    } else if (this.dialogState == 1 && KeyInput.isPressed(458784)) {
                        this.dialogState = 0;
                    }

                    // Runs each frame in both dialog states: index -1 becomes heroOrder.length -
                    // 1, and index heroOrder.length becomes 0.
                    this.screen.selectedIndex = (byte) ((this.screen.selectedIndex + this.screen.heroOrder.length) % this.screen.heroOrder.length);
                    return;
                case 9:
                    handleCommandInput();
                    return;
                case 10:
                    handleBagInput();
                    return;
                case 11:
                    updateBattle();
                    return;
                case 14:
                    // Browse: the cursor moves and scroll is reset to a full line. Confirm goes to
                    // the timed notice once shopUsed is set, or to the purchase step only when the
                    // cursor is on an item. Back returns to returnState.
                    if (shopState == 0) {
                        if (KeyInput.isPressed(4100)) {
                            shopCursor = (byte) (shopCursor - 1);
                            this.screen.shopScrollY = this.screen.lineHeight;
                        } else if (KeyInput.isPressed(8448)) {
                            shopCursor = (byte) (shopCursor + 1);
                            this.screen.shopScrollY = this.screen.lineHeight;
                        } else if (KeyInput.isPressed(327712)) {
                            if (shopUsed) {
                                shopState = 1;
                                Display.panelCounter = 0;
                            } else if (shopItems != null && shopItems.length > shopCursor) {
                                shopState = 2;
                            }
                        } else if (KeyInput.isPressed(131072)) {
                            setState(returnState);
                        }

                        // shopItems is null once emptied, so the cursor is pinned to 0 rather than
                        // wrapped by a length.
                        if (shopItems == null) {
                            shopCursor = 0;
                        } else {
                            shopCursor = (byte) ((shopCursor + shopItems.length) % shopItems.length);
                        }
                    } else if (shopState == 1) {
                        // The notice lasts until Display.panelCounter reaches 30, then browsing
                        // resumes.
                        if (Display.panelCounter >= 30) {
                            Display.panelCounter = 0;
                            shopState = 0;
                        }
                    } else if (shopState == 2) {
                        if (KeyInput.isPressed(327712)) {
                            // Reached only from browse with the cursor inside shopItems, so the
                            // index is valid. Example: 1200 exp and a cost of 1000 leave 200 exp.
                            int cost = itemCost(shopItems[shopCursor]);
                            if (exp >= cost) {
                                exp -= cost;
                                this.newFlags[shopItems[shopCursor]] = 1;
                                // The bought id is added to groups[0].skillIds and removed from
                                // the stock, so it cannot be bought twice from this list.
                                groups[0].skillIds = ArrayUtil.addValue(shopItems[shopCursor], groups[0].skillIds);
                                shopItems = ArrayUtil.removeValue(shopItems[shopCursor], shopItems);
                                if (shopItems.length <= 0) {
                                    shopItems = null;
                                }

                                shopCursor = 0;
                                shopState = 0;
                                shopUsed = true;
                                this.screen.shopScrollY = this.screen.lineHeight;
                                return;
                            }

                            // Not enough exp: shopState 3 shows a notice.
                            shopState = 3;
                        } else if (KeyInput.isPressed(131072)) {
                            shopState = 0;
                        }
                    } else if (shopState == 3) {
                        if (KeyInput.isPressed(327712)) {
                            // With difficultyLevel 1, confirming the notice opens confirm kind 1
                            // returning to the shop (14) both ways; otherwise it just goes back to
                            // browsing.
                            if (this.difficultyLevel == 1) {
                                shopState = 0;
                                this.confirmChoice = 0;
                                this.confirmState = 0;
                                this.confirmKind = 1;
                                this.choiceFlags[0] = 14;
                                this.choiceFlags[1] = 14;
                                setState((byte) 51);
                            } else {
                                shopState = 0;
                            }
                        } else if (KeyInput.isPressed(131072)) {
                            shopState = 0;
                        }
                    }
                    return;
                case 15:
                    // Up at the top jumps to the last unit with the window row at min(last index,
                    // 5). With 9 units that gives selA 8 and selB 5. With no units selA is clamped
                    // to 0.
                    if (KeyInput.isPressed(4100)) {
                        if (this.selA > 0) {
                            this.selA = (byte) (this.selA - 1);
                            if (this.selB > 0) {
                                this.selB = (byte) (this.selB - 1);
                            }
                        } else {
                            this.selA = (byte) (cityUnits.length - 1);
                            if (this.selA < 0) {
                                this.selA = 0;
                            }

                            this.selB = 5;
                            if (this.selA < 5) {
                                this.selB = this.selA;
                            }
                        }
                    } else if (KeyInput.isPressed(8448)) {
                        // Down past the last unit wraps both the index and the window row to 0.
                        if (this.selA < cityUnits.length - 1) {
                            this.selA = (byte) (this.selA + 1);
                            if (this.selB < 5) {
                                this.selB = (byte) (this.selB + 1);
                            }
                        } else {
                            this.selA = 0;
                            this.selB = 0;
                        }
                    } else if (KeyInput.isPressed(327712)) {
                        // Guard keeps the detail screen from opening on an empty list, so state 16
                        // can rely on cityUnits having at least one entry.
                        if (this.selA < cityUnits.length) {
                            this.detailIndex = this.selA;
                            this.screen.subState = 0;
                            setState((byte) 16);
                        }
                    } else if (KeyInput.isPressed(131072)) {
                        this.selA = 0;
                        this.selB = 0;
                        setState(returnState);
                    }
                    return;
                case 16:
                    // The second page (subState 1) can be chosen only for the two units whose ids
                    // are in cityIndexes; other units stay on page 0.
                    if (KeyInput.isPressed(16400) && (cityUnits[this.detailIndex] == cityIndexes[0] || cityUnits[this.detailIndex] == cityIndexes[1])) {
                        this.screen.subState = 0;
                    } else if (KeyInput.isPressed(32832) && (cityUnits[this.detailIndex] == cityIndexes[0] || cityUnits[this.detailIndex] == cityIndexes[1])) {
                        this.screen.subState = 1;
                    } else if (KeyInput.isPressed(4100)) {
                        this.screen.subState = 0;
                        this.detailIndex = (byte) (this.detailIndex - 1);
                    } else if (KeyInput.isPressed(8448)) {
                        this.screen.subState = 0;
                        this.detailIndex = (byte) (this.detailIndex + 1);
                    } else if (KeyInput.isPressed(131072)) {
                        this.screen.subState = 0;
                        this.detailIndex = 0;
                        setState((byte) 15);
                    }

                    // Wraps the index over the unit list, then clears the new mark of the unit now
                    // shown, so viewing a unit's detail always clears its mark.
                    this.detailIndex = (byte) ((this.detailIndex + cityUnits.length) % cityUnits.length);
                    this.newFlags[cityUnits[this.detailIndex]] = 0;
                    return;
                case 17:
                    if (KeyInput.isPressed(131072)) {
                        setState(returnState);
                    }
                    return;
                case 18:
                    if (KeyInput.isPressed(4100)) {
                        // Pause menu over a five-row window; confirm switches on the cursor value
                        // 0..4, not on a menu table.
                        pauseMenuCursor = (byte) (pauseMenuCursor - 1);
                        if (pauseMenuScroll > 0) {
                            pauseMenuScroll = (byte) (pauseMenuScroll - 1);
                        } else {
                            pauseMenuCursor = (byte) (this.screen.pauseMenu.length - 1);
                            if (pauseMenuCursor < 0) {
                                pauseMenuCursor = 0;
                            }

                            pauseMenuScroll = 4;
                            if (pauseMenuCursor < 4) {
                                pauseMenuScroll = pauseMenuCursor;
                            }
                        }
                    } else if (KeyInput.isPressed(8448)) {
                        if (pauseMenuCursor < this.screen.pauseMenu.length - 1) {
                            pauseMenuCursor = (byte) (pauseMenuCursor + 1);
                            if (pauseMenuScroll < 4) {
                                pauseMenuScroll = (byte) (pauseMenuScroll + 1);
                            }
                        } else {
                            pauseMenuCursor = 0;
                            pauseMenuScroll = 0;
                        }
                    } else if (KeyInput.isPressed(327712)) {
                        // 0 resumes homeState, 1 opens the list (48), 2 help (30), 3 speed (32),
                        // and 4 reloads with loadTarget 2; each sub-screen returns here through
                        // returnState 18.
                        switch (pauseMenuCursor) {
                            case 0:
                                setState(homeState);
                                break;
                            case 1:
                                this.listIndex = 0;
                                this.listScroll = 0;
                                returnState = 18;
                                setState((byte) 48);
                                break;
                            case 2:
                                returnState = 18;
                                setState((byte) 30);
                                break;
                            case 3:
                                returnState = 18;
                                setState((byte) 32);
                                break;
                            case 4:
                                loadTarget = 2;
                                setState((byte) 3);
                                break;
                            default:
                                break;
                        }
                    } else if (KeyInput.isPressed(131072)) {
                        pauseMenuCursor = 0;
                        setState(homeState);
                    }

                    // Wraps the cursor over five entries, so -1 becomes 4 and 5 becomes 0.
                    pauseMenuCursor = (byte) ((pauseMenuCursor + 5) % 5);
                    return;
                case 19:
                    // City menu: entries are action codes from screen.cityMenu, and every screen
                    // opened from it returns to 19 through returnState.
                    if (cityMenuState == 0) {
                        if (KeyInput.isPressed(4100)) {
                            if (cityMenuCursor > 0) {
                                cityMenuCursor = (byte) (cityMenuCursor - 1);
                                if (cityMenuScroll > 0) {
                                    cityMenuScroll = (byte) (cityMenuScroll - 1);
                                }
                            } else {
                                cityMenuCursor = (byte) (this.screen.cityMenu.length - 1);
                                if (cityMenuCursor < 0) {
                                    cityMenuCursor = 0;
                                }

                                cityMenuScroll = 4;
                                if (cityMenuCursor < 4) {
                                    cityMenuScroll = cityMenuCursor;
                                }
                            }
                        } else if (KeyInput.isPressed(8448)) {
                            if (cityMenuCursor < this.screen.cityMenu.length - 1) {
                                cityMenuCursor = (byte) (cityMenuCursor + 1);
                                if (cityMenuScroll < 4) {
                                    cityMenuScroll = (byte) (cityMenuScroll + 1);
                                }
                            } else {
                                cityMenuCursor = 0;
                                cityMenuScroll = 0;
                            }
                        } else if (KeyInput.isPressed(327712)) {
                            switch (this.screen.cityMenu[cityMenuCursor]) {
                                case 0:
                                    // In chapter 0 the shop stays locked until activeIndex reaches
                                    // 3 and only shows the notice of cityMenuState 2.
                                    if (chapter == 0 && activeIndex < 3) {
                                        cityMenuState = 2;
                                        return;
                                    }
                                    // Opening the shop resets its cursor, sub-state and scroll so
                                    // it always starts at the first item.
                                    returnState = 19;
                                    shopCursor = 0;
                                    shopState = 0;
                                    this.screen.shopScrollY = this.screen.lineHeight;
                                    setState((byte) 14);
                                    return;
                                case 1:
                                    returnState = 19;
                                    this.upgradeState = 0;
                                    setState((byte) 46);
                                    return;
                                case 2:
                                    returnState = 19;
                                    setState((byte) 17);
                                    return;
                                case 3:
                                    returnState = 19;
                                    this.buildUnitList();
                                    setState((byte) 15);
                                    return;
                                case 4:
                                    returnState = 19;
                                    setState((byte) 33);
                                    return;
                                case 5:
                                    // Code 5 only asks first; leaving happens in cityMenuState 1.
                                    cityMenuState = 1;
                                    break;
                                case 22:
                                    // Code 22 opens the tab menu (49) only with difficultyLevel 1;
                                    // otherwise it shows the notice.
                                    if (this.difficultyLevel == 1) {
                                        this.subMenuState = 0;
                                        tabIndex = 0;
                                        tabScroll = 0;
                                        returnState = 19;
                                        setState((byte) 49);
                                        return;
                                    }
                                    cityMenuState = 2;
                                    return;
                                default:
                                    break;
                            }
                        } else if (KeyInput.isPressed(131072)) {
                            setState((byte) 7);
                        }
                    } else if (cityMenuState == 1) {
                        // Leaving the city sets the player group to unit state 3, clears inBattle,
                        // resets the menu cursors and goes to the dialog screen (5).
                        if (KeyInput.isPressed(65536)) {
                            cityMenuState = 0;
                            cityMenuCursor = 0;
                            cityMenuScroll = 0;
                            inBattle = false;
                            Planner.setUnitState(groups[0], (byte) 3);
                            setState((byte) 5);
                        } else if (KeyInput.isPressed(131072)) {
                            cityMenuState = 0;
                        }
                    } else if (cityMenuState == 2 && KeyInput.isPressed(458784)) {
                        cityMenuState = 0;
                    }
                    return;
                case 20:
                    if (KeyInput.isPressed(131072)) {
                        menuAction = 0;
                        menuSelect = 0;
                        setState((byte) 7);
                    }
                    return;
                case 24:
                    updateTurn();
                    return;
                case 26:
                    // Key mask 32 enters the main menu, with the layout and start cursor picked by
                    // cityOwnedFlag.
                    if (KeyInput.isPressed(32)) {
                        if (this.cityOwnedFlag == 1) {
                            this.mainMenuLayout = 1;
                            this.mainMenuCursor = 1;
                        } else {
                            this.mainMenuLayout = 0;
                            this.mainMenuCursor = 0;
                        }

                        setState((byte) 27);
                        return;
                    }
                    break;
                case 27:
                    // While a popup is up, other main menu input is ignored until key mask 32
                    // clears it.
                    if (this.menuPopup != 0) {
                        if (KeyInput.isPressed(32)) {
                            this.menuPopup = 0;
                        }
                        break;
                    }

                    if (KeyInput.isPressed(16400)) {
                        this.mainMenuCursor = (byte) (this.mainMenuCursor - 1);
                    } else if (KeyInput.isPressed(32832)) {
                        this.mainMenuCursor = (byte) (this.mainMenuCursor + 1);
                    } else if (KeyInput.isPressed(327712)) {
                        // The code at the cursor decides the action, so the same position does
                        // different things in the two layouts.
                        switch (this.menuLayout[this.mainMenuLayout][this.mainMenuCursor]) {
                            case 0:
                                // Codes 0, 2 and 3 set the mode and reset the scroll list before
                                // opening chapter select (40) or hero select (8).
                                mode = 0;
                                this.screen.scrolling = false;
                                this.screen.selectedIndex = 0;
                                this.choiceState = 0;
                                this.screen.scrollY = this.screen.lineHeight;
                                setState((byte) 40);
                                break;
                            case 1:
                                setState((byte) 39);
                                break;
                            case 2:
                                mode = 1;
                                this.screen.scrolling = false;
                                this.screen.selectedIndex = 0;
                                this.dialogState = 0;
                                this.screen.scrollY = this.screen.lineHeight;
                                setState((byte) 8);
                                break;
                            case 3:
                                mode = 2;
                                this.screen.scrolling = false;
                                this.screen.selectedIndex = 0;
                                this.dialogState = 0;
                                this.screen.scrollY = this.screen.lineHeight;
                                setState((byte) 8);
                                break;
                            case 4:
                                this.listIndex = 0;
                                this.listScroll = 0;
                                returnState = 27;
                                setState((byte) 48);
                                break;
                            case 5:
                                returnState = 27;
                                setState((byte) 32);
                                break;
                            case 6:
                                returnState = 27;
                                setState((byte) 30);
                                break;
                            case 7:
                                returnState = 27;
                                setState((byte) 31);
                                break;
                            case 8:
                                this.screen.exitGame();
                                break;
                            case 9:
                                // Opens the address stored in an application property.
                                this.screen.openPlatformUrl(this.screen.getAppProperty("GameCenterUrl"));
                                break;
                            default:
                                break;
                        }
                    } else if (KeyInput.isPressed(131072)) {
                        // Mask 131072 does not go back here; it loads an image and opens state 53.
                        this.screen.loadModeImage();
                        setState((byte) 53);
                    }

                    // Wraps the cursor over the current layout row: 9 or 10 entries.
                    this.mainMenuCursor = (byte) ((this.mainMenuCursor + this.menuLayout[this.mainMenuLayout].length) % this.menuLayout[this.mainMenuLayout].length);
                    return;
                case 28:
                    // In the mode 3 script at row 8 the script advances once the panel counter
                    // reaches 30, then the dialog screen takes over.
                    if (mode == 3 && commandRow == 8) {
                        if (Display.panelCounter >= 30) {
                            advanceScript();
                            setState((byte) 5);
                        }
                        break;
                    }

                    if (pendingState == 3 && KeyInput.isPressed(262176)) {
                        Display.updateDialogState();
                    }
                    return;
                case 29:
                    // Confirm reloads with loadTarget 2, as state 37 does with mask 262176.
                    if (KeyInput.isPressed(327712)) {
                        loadTarget = 2;
                        setState((byte) 3);
                        return;
                    }
                    break;
                case 30:
                    handleHelpInput();
                    return;
                case 31:
                    if (KeyInput.isPressed(131072)) {
                        setState(returnState);
                    }
                    return;
                case 32:
                    // adjustSpeed runs every frame of this screen and handles its own keys.
                    adjustSpeed();
                    break;
                case 33:
                    if (KeyInput.isPressed(131072)) {
                        setState(returnState);
                    }
                    return;
                case 34:
                    if (KeyInput.isPressed(131072)) {
                        // Hides the menu, restores the saved screen and restarts currentTrack with
                        // the same three calls as the interrupted branch.
                        this.screen.menuVisible = false;
                        setState(this.pausedState);
                        playTrack(currentTrack);
                        helper.applyVolume();
                        helper.play();
                        return;
                    }
                    break;
                case 35:
                    // Only after battleEnded is set does mask 1 reset the view offset and
                    // rectangle, return to mode 0, disable Sensor and go to state 4.
                    if (this.battleEnded && KeyInput.isPressed(1)) {
                        this.battleEnded = false;
                        this.offsetY = 0;
                        this.screen.setRect();
                        mode = 0;
                        Sensor.setEnabled(false);
                        setState((byte) 4);
                    }
                    return;
                case 37:
                    if (KeyInput.isPressed(262176)) {
                        loadTarget = 2;
                        setState((byte) 3);
                        return;
                    }
                    break;
                case 38:
                    // Starts a duel: loads the chosen hero and the opponent given by
                    // pendingAction, resets the counters and phase, and sets the timer to 99.
                    if (KeyInput.isPressed(65536)) {
                        this.battleModel.loadPlayer(selectedHero);
                        this.battleModel.loadOpponent(pendingAction);
                        battleCounter = 0;
                        battlePhase = 3;
                        battleTimer = 99;
                        Battle.activeActor.turnCounter = 0;
                        this.battleModel.opponent.turnCounter = 0;
                        // Bars are scaled to 0..90 by multiplying before dividing so integer
                        // division keeps precision: hp 45 of 60 gives 90 * 45 / 60 = 67.
                        this.screen.playerHpBar = 90 * Battle.activeActor.hp / Battle.activeActor.maxHp;
                        this.screen.enemyHpBar = 90 * this.battleModel.opponent.hp / this.battleModel.opponent.maxHp;
                        // A side starts firing at once only if it has ammo.
                        if (Battle.activeActor.ammo > 0) {
                            Battle.activeActor.firing = true;
                            Battle.activeActor.fireTimer = 0;
                        }

                        if (this.battleModel.opponent.ammo > 0) {
                            this.battleModel.opponent.firing = true;
                            this.battleModel.opponent.fireTimer = 0;
                        }

                        // The view is centered before state 11, whose per-frame logic is
                        // updateBattle.
                        this.battleModel.centerView(this.inputState);
                        setState((byte) 11);
                        return;
                    }
                    if (KeyInput.isPressed(131072)) {
                        loadTarget = 2;
                        setState((byte) 3);
                        return;
                    }
                    break;
                case 39:
                    if (KeyInput.isPressed(327712)) {
                        // In chapter 0 at activeIndex 3 with difficultyLevel 0, starting goes
                        // through confirm kind 0 first, returning to this screen either way.
                        if (chapter == 0 && activeIndex == 3 && this.difficultyLevel == 0) {
                            this.confirmChoice = 0;
                            this.confirmState = 0;
                            this.confirmKind = 0;
                            this.choiceFlags[0] = 39;
                            this.choiceFlags[1] = 39;
                            setState((byte) 51);
                            break;
                        }

                        // Otherwise play starts directly: battleFlag set, mode 0, Sensor disabled,
                        // action 4 and a load with loadTarget 1.
                        this.battleFlag = true;
                        mode = 0;
                        Sensor.setEnabled(false);
                        this.action = 4;
                        loadTarget = 1;
                        setState((byte) 3);
                        break;
                    }
                    if (KeyInput.isPressed(131072)) {
                        setState((byte) 27);
                    }
                    return;
                case 40:
                    // Chapter select over three slots; up and down are only read while no scroll
                    // animation runs, as in state 8.
                    if (this.choiceState == 0) {
                        if (!this.screen.scrolling) {
                            if (KeyInput.isPressed(16400)) {
                                this.screen.scrollForward = false;
                                this.screen.scrolling = true;
                                this.screen.scrollStep = 0;
                                this.screen.selectedIndex = (byte) (this.screen.selectedIndex - 1);
                                this.screen.scrollY = this.screen.lineHeight;
                            } else if (KeyInput.isPressed(32832)) {
                                this.screen.scrollForward = true;
                                this.screen.scrolling = true;
                                this.screen.scrollStep = 0;
                                this.screen.selectedIndex = (byte) (this.screen.selectedIndex + 1);
                                this.screen.scrollY = this.screen.lineHeight;
                            } else if (KeyInput.isPressed(327712)) {
                                // A slot with chapterStates 0 only shows the locked notice. Value
                                // 1 starts the slot's own chapter, any other positive value opens
                                // the choice between the slot and the slot plus 3, and
                                // cityOwnedFlag 1 always asks first.
                                if (this.chapterStates[this.screen.selectedIndex] > 0) {
                                    if (this.cityOwnedFlag == 1) {
                                        this.choiceState = 4;
                                    } else if (this.chapterStates[this.screen.selectedIndex] == 1) {
                                        chapter = this.screen.selectedIndex;
                                        this.startChapter((byte) 1);
                                    } else {
                                        this.choiceState = 2;
                                        this.choiceCursor = 0;
                                    }
                                } else {
                                    this.choiceState = 1;
                                }
                            } else if (KeyInput.isPressed(1)) {
                                // The delete prompt opens only if either save of this slot exists.
                                if (this.chapterSaves[this.screen.selectedIndex] == 1 || this.chapterSaves[this.screen.selectedIndex + 3] == 1) {
                                    this.choiceState = 3;
                                }
                            } else if (KeyInput.isPressed(131072)) {
                                setState((byte) 27);
                            }
                        }
                    } else if (this.choiceState == 1) {
                        if (KeyInput.isPressed(458784)) {
                            this.choiceState = 0;
                        }
                    } else if (this.choiceState == 2) {
                        if (KeyInput.isPressed(4100)) {
                            this.choiceCursor = (byte) (this.choiceCursor - 1);
                        } else if (KeyInput.isPressed(8448)) {
                            this.choiceCursor = (byte) (this.choiceCursor + 1);
                        } else if (KeyInput.isPressed(327712)) {
                            // Choice 0 starts chapter i and choice 1 starts chapter i + 3, so slot
                            // 1 gives chapter 1 or 4.
                            if (this.choiceCursor == 0) {
                                chapter = this.screen.selectedIndex;
                                this.startChapter((byte) 1);
                            } else {
                                chapter = (byte) (this.screen.selectedIndex + 3);
                                this.startChapter((byte) 1);
                            }
                        } else if (KeyInput.isPressed(131072)) {
                            this.choiceState = 0;
                            this.choiceCursor = 0;
                        }

                        // Two options, so -1 wraps to 1 and 2 wraps to 0.
                        this.choiceCursor = (byte) ((this.choiceCursor + 2) % 2);
                    } else if (this.choiceState == 3) {
                        if (KeyInput.isPressed(327712)) {
                            // Deleting slot i clears both saves, marks the slot's heroes
                            // heroOrder[2i] and heroOrder[2i + 1] available in both groups of
                            // availability, resets the level and saves.
                            this.choiceState = 0;
                            this.chapterSaves[this.screen.selectedIndex] = 0;
                            this.chapterSaves[this.screen.selectedIndex + 3] = 0;
                            this.availability[this.screen.heroOrder[this.screen.selectedIndex << 1]] = 1;
                            this.availability[this.screen.heroOrder[(this.screen.selectedIndex << 1) + 1]] = 1;
                            this.availability[this.screen.heroOrder[this.screen.selectedIndex << 1] + this.screen.heroOrder.length] = 1;
                            this.availability[this.screen.heroOrder[(this.screen.selectedIndex << 1) + 1] + this.screen.heroOrder.length] = 1;
                            this.initLevel((byte) 0);
                            this.saveGame();
                            // The markers are cleared again after saveGame, so they are 0 in
                            // memory whatever saveGame did to them.
                            this.chapterSaves[this.screen.selectedIndex] = 0;
                            this.chapterSaves[this.screen.selectedIndex + 3] = 0;
                        } else if (KeyInput.isPressed(131072)) {
                            this.choiceState = 0;
                        }
                    } else if (this.choiceState == 4) {
                        if (KeyInput.isPressed(327712)) {
                            // Same start rule as in choiceState 0, reached after the cityOwnedFlag
                            // prompt is confirmed.
                            if (this.chapterStates[this.screen.selectedIndex] == 1) {
                                chapter = this.screen.selectedIndex;
                                this.startChapter((byte) 1);
                            } else {
                                this.choiceState = 2;
                                this.choiceCursor = 0;
                            }
                        } else if (KeyInput.isPressed(131072)) {
                            this.choiceState = 0;
                        }
                    }

                    // Wraps the slot index to 0..2, three chapter slots.
                    this.screen.selectedIndex = (byte) ((this.screen.selectedIndex + 3) % 3);
                    return;
                case 41:
                    if (KeyInput.isPressed(4100)) {
                        this.subCursor = (byte) (this.subCursor - 1);
                    } else if (KeyInput.isPressed(8448)) {
                        this.subCursor = (byte) (this.subCursor + 1);
                    } else if (KeyInput.isPressed(131072)) {
                        this.subCursor = 0;
                        menuAction = 0;
                        menuSelect = 0;
                        setState((byte) 7);
                    }

                    // Wraps subCursor over eventPairs.length / 2 pairs; with eight bytes, four
                    // pairs, -1 becomes 3.
                    this.subCursor = (byte) ((this.subCursor + this.eventPairs.length / 2) % (this.eventPairs.length / 2));
                    return;
                case 42:
                    this.handleInput();
                    return;
                case 43:
                    this.handleItemInput();
                    return;
                case 44:
                    if (KeyInput.isPressed(262176)) {
                        Display.updateDialogState();
                    }

                    // Each step runs only when no dialog is active, so each loss message is read
                    // before the next step.
                    if (!Display.active) {
                        switch (this.actionStep) {
                            case 0:
                                Display.showMessage(this.itemNames[2]);
                                this.actionStep = 1;
                                // First step removes 30 percent of each loss with integer
                                // division, then clamps at 0. A loss of 40 from morale 50 takes
                                // off 12, leaving 38.
                                attackerMorale -= this.attackerLoss * 30 / 100;
                                damage -= this.defenderLoss * 30 / 100;
                                if (attackerMorale < 0) {
                                    attackerMorale = 0;
                                }

                                if (damage < 0) {
                                    damage = 0;
                                }
                                break;
                            case 1:
                                Display.showMessage(this.itemNames[3]);
                                this.actionStep = 2;
                                // Second step removes a further 50 percent: with the same loss of
                                // 40, morale 38 drops by 20 to 18. The two steps together take 80
                                // percent before rounding.
                                attackerMorale -= this.attackerLoss * 50 / 100;
                                damage -= this.defenderLoss * 50 / 100;
                                if (attackerMorale < 0) {
                                    attackerMorale = 0;
                                }

                                if (damage < 0) {
                                    damage = 0;
                                }
                                break;
                            case 2:
                                // Damage is applied to the target sensor of the last
                                // plannedAction, then both battle sides are set up again before
                                // state 21.
                                applyDamage(Planner.plannedAction[3]);
                                Battle.initEnemies();
                                Battle.initPlayers();
                                Battle.applyScreenScale();
                                setState((byte) 21);
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                case 46:
                    if (this.upgradeState == 0) {
                        if (KeyInput.isPressed(327712)) {
                            // At the top level (cityLevel 4) confirm does nothing. Otherwise one
                            // tracked stat must reach the next row's column 1 and exp must cover
                            // its column 2.
                            if (cityLevel < levelTable.length - 1) {
                                if (cityStats[0][cityIndexes[0]] < levelTable[cityLevel + 1][1] &&
                                        cityStats[0][cityIndexes[1]] < levelTable[cityLevel + 1][1]) {
                                    this.upgradeState = 1;
                                } else if (exp >= levelTable[cityLevel + 1][2]) {
                                    this.upgradeState = 3;
                                    // cityLevel is raised first, so levelTable[cityLevel][2] is
                                    // the cost of the row just reached. From level 0 with 12000
                                    // exp this leaves level 1 and 2000 exp.
                                    cityLevel++;
                                    exp -= levelTable[cityLevel][2];
                                } else {
                                    this.upgradeState = 2;
                                }
                            }
                        } else if (KeyInput.isPressed(131072)) {
                            setState(returnState);
                        }
                    } else if (this.upgradeState == 1) {
                        if (KeyInput.isPressed(458784)) {
                            this.upgradeState = 0;
                        }
                    } else if (this.upgradeState == 2) {
                        if (KeyInput.isPressed(327712)) {
                            // As in the shop, difficultyLevel 1 turns the not-enough-exp notice
                            // into confirm kind 1, returning here (46).
                            if (this.difficultyLevel == 1) {
                                this.confirmChoice = 0;
                                this.confirmState = 0;
                                this.confirmKind = 1;
                                this.choiceFlags[0] = 46;
                                this.choiceFlags[1] = 46;
                                this.upgradeState = 0;
                                setState((byte) 51);
                            } else {
                                this.upgradeState = 0;
                            }
                        } else if (KeyInput.isPressed(131072)) {
                            this.upgradeState = 0;
                        }
                    } else if (this.upgradeState == 3 && KeyInput.isPressed(458784)) {
                        this.upgradeState = 0;
                    }
                    return;
                case 47:
                    if (KeyInput.isPressed(4100)) {
                        this.itemIndex = (byte) (this.itemIndex - 1);
                    } else if (KeyInput.isPressed(8448)) {
                        this.itemIndex = (byte) (this.itemIndex + 1);
                    } else if (KeyInput.isPressed(131072)) {
                        this.itemIndex = 0;
                        setState((byte) 48);
                    }

                    // Wraps the item over all 55 entries of buffer.
                    this.itemIndex = (byte) ((this.itemIndex + buffer.length) % buffer.length);
                    return;
                case 48:
                    if (KeyInput.isPressed(4100)) {
                        // Same six-row window logic as the unit list in state 15, over buffer
                        // instead of cityUnits.
                        if (this.listIndex > 0) {
                            this.listIndex = (byte) (this.listIndex - 1);
                            if (this.listScroll > 0) {
                                this.listScroll = (byte) (this.listScroll - 1);
                            }
                        } else {
                            this.listIndex = (byte) (buffer.length - 1);
                            if (this.listIndex < 0) {
                                this.listIndex = 0;
                            }

                            this.listScroll = 5;
                            if (this.listIndex < 5) {
                                this.listScroll = this.listIndex;
                            }
                        }
                    } else if (KeyInput.isPressed(8448)) {
                        if (this.listIndex < buffer.length - 1) {
                            this.listIndex = (byte) (this.listIndex + 1);
                            if (this.listScroll < 5) {
                                this.listScroll = (byte) (this.listScroll + 1);
                            }
                        } else {
                            this.listIndex = 0;
                            this.listScroll = 0;
                        }
                    } else if (KeyInput.isPressed(327712)) {
                        // Confirm opens the entry in state 47, whose back key returns here.
                        if (this.listIndex < buffer.length) {
                            this.itemIndex = this.listIndex;
                            setState((byte) 47);
                        }
                    } else if (KeyInput.isPressed(131072)) {
                        this.listIndex = 0;
                        this.listScroll = 0;
                        setState(returnState);
                    }
                    return;
                case 49:
                    if (this.subMenuState == 0) {
                        if (KeyInput.isPressed(4100)) {
                            tabIndex = (byte) (tabIndex - 1);
                            if (tabScroll > 0) {
                                tabScroll = (byte) (tabScroll - 1);
                            } else {
                                tabIndex = (byte) (this.screen.tabItems.length - 1);
                                if (tabIndex < 0) {
                                    tabIndex = 0;
                                }

                                tabScroll = 4;
                                if (tabIndex < 4) {
                                    tabScroll = tabIndex;
                                }
                            }
                        } else if (KeyInput.isPressed(8448)) {
                            if (tabIndex < this.screen.tabItems.length - 1) {
                                tabIndex = (byte) (tabIndex + 1);
                                if (tabScroll < 4) {
                                    tabScroll = (byte) (tabScroll + 1);
                                }
                            } else {
                                tabIndex = 0;
                                tabScroll = 0;
                            }
                        } else if (KeyInput.isPressed(327712)) {
                            // Tab codes 23 to 27 each open either a notice (subMenuState 1..3) or
                            // confirm screen 51 with a kind code. Every confirm returns to 49
                            // through choiceFlags.
                            switch (this.screen.tabItems[tabIndex]) {
                                case 23:
                                    this.confirmChoice = 0;
                                    this.confirmState = 0;
                                    this.confirmKind = 1;
                                    this.choiceFlags[0] = 49;
                                    this.choiceFlags[1] = 49;
                                    setState((byte) 51);
                                    break;
                                case 24:
                                    // Tab 24 opens the army list only when this chapter's guard
                                    // flag is clear and pending holds at least one pair. This is
                                    // what keeps the pair count nonzero for the wrap in state 50.
                                    if (guardFlags[chapter % 3] == 1) {
                                        this.subMenuState = 1;
                                        break;
                                    }

                                    if (pending.length / 2 <= 0) {
                                        this.subMenuState = 2;
                                        break;
                                    }

                                    this.choiceFlags[0] = 49;
                                    this.choiceFlags[1] = 49;
                                    this.armyIndex = 0;
                                    setState((byte) 50);
                                    break;
                                case 25:
                                    this.confirmChoice = 0;
                                    this.confirmState = 0;
                                    this.confirmKind = 5;
                                    this.choiceFlags[0] = 49;
                                    this.choiceFlags[1] = 49;
                                    setState((byte) 51);
                                    break;
                                case 26:
                                    if (this.hasAlly == 1) {
                                        this.subMenuState = 1;
                                        break;
                                    }

                                    this.confirmChoice = 0;
                                    this.confirmState = 0;
                                    this.confirmKind = 4;
                                    this.choiceFlags[0] = 49;
                                    this.choiceFlags[1] = 49;
                                    setState((byte) 51);
                                    break;
                                case 27: {
                                    // Tab 27 rebuilds the unit list and asks through confirm kind
                                    // 7 only if some unit's stat is below 20; if none is, notice 3
                                    // is shown.
                                    this.buildUnitList();
                                    int weakFound = 0;

                                    for (int i = 0; i < cityUnits.length; i++) {
                                        if (cityStats[0][cityUnits[i]] < 20) {
                                            weakFound = 1;
                                        }
                                    }

                                    if (weakFound != 0) {
                                        this.confirmChoice = 0;
                                        this.confirmState = 0;
                                        this.confirmKind = 7;
                                        this.choiceFlags[0] = 49;
                                        this.choiceFlags[1] = 49;
                                        setState((byte) 51);
                                        break;
                                    }

                                    this.subMenuState = 3;
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else if (KeyInput.isPressed(131072)) {
                            tabIndex = 0;
                            setState(returnState);
                        }

                        // Wraps the tab cursor over screen.tabItems; the break skips the notice
                        // check below, which only runs in notice states.
                        tabIndex = (byte) ((tabIndex + this.screen.tabItems.length) % this.screen.tabItems.length);
                        break;
                    }

                    if (KeyInput.isPressed(458784)) {
                        this.subMenuState = 0;
                    }
                    return;
                case 50:
                    // Army list: the cursor moves over the pairs of pending; confirm opens confirm
                    // kind 3 and back returns to choiceFlags[0].
                    if (KeyInput.isPressed(4100)) {
                        this.armyIndex = (byte) (this.armyIndex - 1);
                    } else if (KeyInput.isPressed(8448)) {
                        this.armyIndex = (byte) (this.armyIndex + 1);
                    } else if (KeyInput.isPressed(327712)) {
                        this.confirmChoice = 0;
                        this.confirmState = 0;
                        this.confirmKind = 3;
                        setState((byte) 51);
                    } else if (KeyInput.isPressed(131072)) {
                        this.armyIndex = 0;
                        setState(this.choiceFlags[0]);
                    }

                    // pending.length / 2 is at least 1 here because state 49 checked it before
                    // entering.
                    this.armyIndex = (byte) ((this.armyIndex + pending.length / 2) % (pending.length / 2));
                    return;
                case 51:
                    switch (this.confirmState) {
                        case 0:
                        case 3:
                            if (KeyInput.isPressed(4100)) {
                                // Up and down page through screen.pages, clamped to the first and
                                // last page.
                                this.screen.currentPage--;
                                this.screen.currentPage = this.screen.currentPage < 0 ? 0 : this.screen.currentPage;
                            } else if (KeyInput.isPressed(8448)) {
                                this.screen.currentPage++;
                                this.screen.currentPage = this.screen.currentPage > this.screen.pages.length - 1 ?
                                        this.screen.pages.length - 1 : this.screen.currentPage;
                            }

                            if (KeyInput.isPressed(65536)) {
                                // For kind 3 with the toggle at 1, mask 65536 leaves. For other
                                // kinds it turns the page, and on the last page it resets to page
                                // 0 and calls sendReport.
                                if (this.confirmKind == 3 && this.confirmChoice == 1) {
                                    setState(this.choiceFlags[0]);
                                } else if (this.screen.currentPage < this.screen.pages.length - 1 && this.confirmState != 2) {
                                    this.screen.currentPage++;
                                } else {
                                    this.screen.currentPage = 0;
                                    this.sendReport();
                                }
                            } else if (KeyInput.isPressed(131072)) {
                                this.screen.currentPage = 0;
                                // For kind 3, mask 131072 only flips the toggle between 0 and 1;
                                // for kind 6 it leaves and sets targetStep 4; any other kind
                                // leaves to choiceFlags[0].
                                if (this.confirmKind == 3) {
                                    if (this.confirmChoice == 0) {
                                        this.confirmChoice = 1;
                                    } else if (this.confirmChoice == 1) {
                                        this.confirmChoice = 0;
                                    }
                                } else if (this.confirmKind == 6) {
                                    setState(this.choiceFlags[0]);
                                    this.targetStep = 4;
                                } else {
                                    setState(this.choiceFlags[0]);
                                }
                            }
                            break;
                        case 2:
                            // In confirmState 2, mask 65536 calls sendReport again without paging.
                            if (KeyInput.isPressed(65536)) {
                                this.sendReport();
                            } else if (KeyInput.isPressed(131072)) {
                                if (this.confirmKind == 6) {
                                    setState(this.choiceFlags[0]);
                                    this.targetStep = 4;
                                } else {
                                    setState(this.choiceFlags[0]);
                                }
                            }
                            break;
                        case 4:
                            if (KeyInput.isPressed(131072)) {
                                // On finish, kind 6 with allyFlag 1 grants the targeted skill to
                                // groups[0], marks it new, sets targetStep 6 and resets the panel
                                // counter. Every kind then goes to choiceFlags[1].
                                if (this.confirmKind == 6 && allyFlag == 1) {
                                    Scenario.giveSkill(groups[0], this.targetList[this.targetIndex]);
                                    this.newFlags[this.targetList[this.targetIndex]] = 1;
                                    this.targetStep = 6;
                                    Display.panelCounter = 0;
                                }

                                setState(this.choiceFlags[1]);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case 53:
                    // Any of the masks in the first test steps selectedItem down, any in the
                    // second steps it up, both wrapping over 0..2; masks 2, 4 and 8 select 0, 1 or
                    // 2 directly.
                    if (!KeyInput.isPressed(16) && !KeyInput.isPressed(16400) && !KeyInput.isPressed(4100)) {
                        if (!KeyInput.isPressed(32832) && !KeyInput.isPressed(64) && !KeyInput.isPressed(8448)
                                && !KeyInput.isPressed(128) && !KeyInput.isPressed(256) && !KeyInput.isPressed(512)
                                && !KeyInput.isPressed(1) && !KeyInput.isPressed(2048) && !KeyInput.isPressed(1024)) {
                            if (KeyInput.isPressed(2)) {
                                this.screen.menuIndex = 0;
                                this.screen.selectedItem = 0;
                            } else if (KeyInput.isPressed(4)) {
                                this.screen.menuIndex = 0;
                                this.screen.selectedItem = 1;
                            } else if (KeyInput.isPressed(8)) {
                                this.screen.menuIndex = 0;
                                this.screen.selectedItem = 2;
                            }
                        } else {
                            this.screen.menuIndex = 0;
                            if (this.screen.selectedItem < 2) {
                                this.screen.selectedItem++;
                            } else {
                                this.screen.selectedItem = 0;
                            }
                        }
                    } else {
                        this.screen.menuIndex = 0;
                        if (this.screen.selectedItem > 0) {
                            this.screen.selectedItem--;
                        } else {
                            this.screen.selectedItem = 2;
                        }
                    }

                    // Without one of the activation masks, only mask 131072 is acted on: it resets
                    // the selection, unloads the image and returns to the main menu.
                    if (!KeyInput.isPressed(262176) && !KeyInput.isPressed(32) && !KeyInput.isPressed(65536)) {
                        if (KeyInput.isPressed(131072)) {
                            this.screen.menuIndex = 0;
                            this.screen.selectedItem = 0;
                            this.screen.unloadModeImage();
                            setState((byte) 27);
                        }
                        return;
                    }

                    // Activation opens the address stored in the application property for the
                    // selected item, then closes the player and stops the screen.
                    if (this.screen.selectedItem == 0) {
                        this.screen.openPlatformUrl(this.screen.getAppProperty("Tj1Url"));
                    } else if (this.screen.selectedItem == 1) {
                        this.screen.openPlatformUrl(this.screen.getAppProperty("Tj2Url"));
                    } else if (this.screen.selectedItem == 2) {
                        this.screen.openPlatformUrl(this.screen.getAppProperty("Tj3Url"));
                    }

                    helper.close();
                    this.screen.stop();
                    break;
                default:
                    break;
            }
            return;
        }

        // While the screen is interrupted, only the back key resumes it.
        if (KeyInput.isPressed(131072)) {
            // The interrupted flag is cleared first, so the state switch runs again next frame;
            // currentTrack then restarts with the same three calls that state 34 uses.
            screen.interrupted = false;
            playTrack(currentTrack);
            helper.applyVolume();
            helper.play();
        }
    }

}
