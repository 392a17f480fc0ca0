/*
 * Input handlers for a run of menu screens: chapter and slot selection, equipment assignment,
 * dialog, a shop, list pickers, the main and camp menus, and level-up. Each handler polls
 * KeyInput.isPressed with fixed key masks, changes cursor and sub-state bytes, and moves to
 * another screen through setGameState with a numeric state code. Screens that open a child screen
 * store their own code in returnState so the child's cancel key goes back to them. Static fields
 * such as stage, level, balance, generals, shopItems, expTable and defGrowth carry progress
 * between screens. In every small sub-state machine (selectState, pendingAction, shopState,
 * campState, levelUpState), 0 means browsing and other values are prompts.
 */
package unnamed;

public final class Game {
    /**
     * Handlers read and write its cursor fields (chapter, fullScreen, confirmed, scrollOffset,
     * gold, descScroll, heroIndex2) and its id arrays (slotIndexes, rowIds, itemIds).
     */
    public SoundManager display;
    public static MidiPlayer midiPlayer = new MidiPlayer();
    /**
     * Set by the screen that opens a child screen; the child's cancel key passes it to
     * setGameState.
     */
    public static byte returnState;
    /**
     * Target of the main menu's first entry and of its cancel key.
     */
    public static byte previousState;
    public static byte stage;
    public static byte gameMode;
    public byte auxByte;
    public static boolean auxEnabled;
    public static byte currentItem;
    public static byte campY;
    public static byte level;
    public static int balance;
    /**
     * finishDialog checks indices 0, 9, 13 and 22; a zero there means that event has not yet been
     * played.
     */
    public static byte[] eventFlags = new byte[23];
    public static byte auxState;
    public BattleController battleController;
    public byte auxValue;
    private static byte[] baseValues = {3, 4, 3, 2, 4, 5};
    public byte pendingState;
    public static byte fadeState;
    public boolean cooldownActive;
    public int cooldownCounter;
    public byte selectState;
    public byte pendingAction;
    public byte slotChoice;
    public static String[][][] dialogA;
    public static String[][][] dialogB;
    public static String[][][] dialogC;
    public static String[][][] dialogD;
    public static byte shopIndex;
    public static byte shopState;
    public static boolean purchaseDone;
    public static byte[] bonusTargets;
    public byte listIndex;
    public byte listScroll;
    public byte selectedIndex;
    public byte entryIndex;
    public byte entryScroll;
    public byte entrySelected;
    public static byte menuScroll;
    public static byte menuIndex;
    public static byte campIndex;
    public static byte campScroll;
    public static byte campState;
    public byte levelUpState;
    public static byte campaignIndex;
    public static byte[] equipped;
    public static byte[] defGrowth;
    public static byte[] menuOptions;
    public static byte[] savedMenuOptions;
    public static byte auxFlag;
    public static byte auxIndex;
    public static byte auxCount;
    public static byte auxMode;
    public static int goldCap;
    public static int displayHp;
    public static int attack;
    public static int displayAttack;
    public static byte auxRow;
    public static byte auxColumn;
    public static byte auxLevel;
    public static byte promptState;
    public static byte buyMode;
    public static boolean campActive;
    public static General[] generals;
    public static byte[] entries = new byte[55];
    public static int[][] expTable;
    public static byte[] shopItems;
    /**
     * One row per level, so level runs 0 to 4. Column 1 is the experience compared with expTable
     * and column 2 is the gold charged when moving to that row. Example: going from level 0 to 1
     * needs experience of at least 5 and a balance of at least 10000.
     */
    public static short[][] levelTable = {{10, 1, 0, 500, 500}, {15, 5, 10000, 750, 500}, {23, 9, 17000, 1150, 500},
            {35, 13, 20000, 1750, 500}, {53, 17, 30000, 2650, 500}};
    public byte equipRowIndex;
    /**
     * One entry per chapter. 0 means the chapter is locked, 1 leads straight to assignment, and
     * any other positive value asks which of the two slots to use.
     */
    public byte[] cursorPos = {1, 0, 0};
    /**
     * Each of the three chapters owns two entries, index chapter and index chapter + 3.
     */
    public byte[] equipSlots = new byte[6];
    /**
     * Indexed by a slot code and by the same code plus slotIndexes.length, so those sums must stay
     * below 12.
     */
    public byte[] enabledSlots = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public byte[] capturedFlags;
    public boolean clockRunning;
    public static byte cursorCol;
    public static byte hoverIndex;
    public byte stepCount;
    public byte battlePhase;
    public byte battleAction;
    public byte battleSubAction;
    /**
     * Before a handler enters state 51, it writes its own screen code into both entries: 14 for
     * the shop and 46 for level-up.
     */
    public byte[] inputDigits = new byte[2];
    public byte battleOutcome;

    /**
     * Moves display.chapter through slotIndexes. Confirming either shows a locked notice
     * (selectState 1) or sets up a new campaign and fades into state 3.
     */
    private void handleArmorInput() {
        if (selectState == 0) {
            // Keys are read only while fullScreen is false. Each move sets it to true, so only one
            // move is accepted until it is cleared again. confirmed records the direction.
            if (!display.fullScreen) {
                if (KeyInput.isPressed(4100)) {
                    display.confirmed = false;
                    display.fullScreen = true;
                    display.scrollOffset = 0;
                    // This can drop to -1 for a moment; the wrap at the end of the method repairs
                    // it.
                    display.chapter--;
                    display.gold = display.lineHeight;
                } else if (KeyInput.isPressed(8448)) {
                    display.confirmed = true;
                    display.fullScreen = true;
                    display.scrollOffset = 0;
                    display.chapter++;
                    display.gold = display.lineHeight;
                } else if (KeyInput.isPressed(327712)) {
                    // The chosen code is checked against cursorPos through isSlotAvailable; a
                    // locked pair only shows the notice.
                    if (!isSlotAvailable(display.slotIndexes[display.chapter])) {
                        selectState = 1;
                    } else {
                        currentItem = display.slotIndexes[display.chapter];
                        // Only game mode 2 starts the displayed stats at 100; mode 1 and every
                        // other mode start at 0.
                        if (gameMode == 1) {
                            displayAttack = 0;
                            displayHp = 0;
                        } else if (gameMode == 2) {
                            displayAttack = 100;
                            displayHp = 100;
                        } else {
                            displayAttack = 0;
                            displayHp = 0;
                        }

                        goldCap = 100;
                        attack = 100;
                        // Must be set before buildMenuOptions, which puts campaignIndex first in
                        // the menu.
                        campaignIndex = currentItem;
                        buildMenuOptions();
                        playTrack(currentItem);
                        battleController.initParty();
                        battleController.initEnemies();
                        // The queued state and the fade flag are set before the switch to state 3,
                        // so they are already in place when that state runs.
                        pendingState = 22;
                        fadeState = 1;
                        setGameState((byte) 3);
                    }
                } else if (KeyInput.isPressed(131072)) {
                    setGameState((byte) 27);
                }
            }
        } else if (selectState == 1) {
            if (KeyInput.isPressed(458784)) {
                selectState = 0;
            }
        }

        // Runs every frame and keeps chapter in range. Example with six codes: -1 becomes (-1 + 6)
        // % 6 = 5, and 6 becomes 0.
        display.chapter = (byte) ((display.chapter + display.slotIndexes.length) % display.slotIndexes.length);
    }

    /**
     * pendingAction drives the prompts: 0 browses the three chapters, 1 is a locked notice, 2
     * picks one of the two slots, 3 confirms clearing a chapter, and 4 confirms when equipRowIndex
     * is 1.
     */
    private void handleEquipInput() {
        if (pendingAction == 0) {
            if (!display.fullScreen) {
                if (KeyInput.isPressed(16400)) {
                    display.confirmed = false;
                    display.fullScreen = true;
                    display.scrollOffset = 0;
                    display.chapter--;
                    display.gold = display.lineHeight;
                } else if (KeyInput.isPressed(32832)) {
                    display.confirmed = true;
                    display.fullScreen = true;
                    display.scrollOffset = 0;
                    display.chapter++;
                    display.gold = display.lineHeight;
                } else if (KeyInput.isPressed(327712)) {
                    // A zero cursorPos marks the chapter as locked, so confirm only opens notice
                    // 1.
                    if (cursorPos[display.chapter] > 0) {
                        if (equipRowIndex == 1) {
                            pendingAction = 4;
                        } else if (cursorPos[display.chapter] == 1) {
                            stage = display.chapter;
                            startAssignment((byte) 1);
                        } else {
                            pendingAction = 2;
                            slotChoice = 0;
                        }
                    } else {
                        pendingAction = 1;
                    }
                } else if (KeyInput.isPressed(1)) {
                    // Clearing is offered only when one of the chapter's two slots holds 1.
                    if (equipSlots[display.chapter] == 1 || equipSlots[display.chapter + 3] == 1) {
                        pendingAction = 3;
                    }
                } else if (KeyInput.isPressed(131072)) {
                    setGameState((byte) 27);
                }
            }
        } else if (pendingAction == 1) {
            if (KeyInput.isPressed(458784)) {
                pendingAction = 0;
            }
        } else if (pendingAction == 2) {
            if (KeyInput.isPressed(4100)) {
                slotChoice--;
            } else if (KeyInput.isPressed(8448)) {
                slotChoice++;
            } else if (KeyInput.isPressed(327712)) {
                if (slotChoice == 0) {
                    stage = display.chapter;
                    startAssignment((byte) 1);
                } else {
                    // The second slot of a chapter is chapter + 3, which matches the equipSlots
                    // layout.
                    stage = (byte) (display.chapter + 3);
                    startAssignment((byte) 1);
                }
            } else if (KeyInput.isPressed(131072)) {
                pendingAction = 0;
                slotChoice = 0;
            }

            // Keeps the choice at 0 or 1: -1 becomes 1 and 2 becomes 0.
            slotChoice = (byte) ((slotChoice + 2) % 2);
        } else if (pendingAction == 3) {
            if (KeyInput.isPressed(327712)) {
                pendingAction = 0;
                equipSlots[display.chapter] = 0;
                equipSlots[display.chapter + 3] = 0;
                // Re-enables the chapter's two slot codes, taken from slotIndexes[chapter*2] and
                // slotIndexes[chapter*2+1], and also their entries offset by slotIndexes.length.
                // Example: chapter 1 uses slotIndexes[2] and slotIndexes[3].
                enabledSlots[display.slotIndexes[display.chapter * 2]] = 1;
                enabledSlots[display.slotIndexes[display.chapter * 2 + 1]] = 1;
                enabledSlots[display.slotIndexes[display.chapter * 2] + display.slotIndexes.length] = 1;
                enabledSlots[display.slotIndexes[display.chapter * 2 + 1] + display.slotIndexes.length] = 1;
                resetState((byte) 0);
                saveFullRecord();
                // The slots are set to zero again after the reset and the save, so both read 0
                // when this branch ends.
                equipSlots[display.chapter] = 0;
                equipSlots[display.chapter + 3] = 0;
            } else if (KeyInput.isPressed(131072)) {
                pendingAction = 0;
            }
        } else if (pendingAction == 4) {
            if (KeyInput.isPressed(327712)) {
                if (cursorPos[display.chapter] == 1) {
                    stage = display.chapter;
                    startAssignment((byte) 1);
                } else {
                    pendingAction = 2;
                    slotChoice = 0;
                }
            } else if (KeyInput.isPressed(131072)) {
                pendingAction = 0;
            }
        }

        // Three chapters, so -1 wraps to 2 and 3 wraps to 0.
        display.chapter = (byte) ((display.chapter + 3) % 3);
    }

    /**
     * Callers must set stage first. It resets state, saves the record, restarts the clock with the
     * cooldown cleared, then queues state 35 behind a fade into state 3.
     */
    private void startAssignment(byte state) {
        resetState(state);
        saveFullRecord();
        clockRunning = true;
        cooldownActive = false;
        cooldownCounter = 0;
        pendingState = 35;
        fadeState = 1;
        setGameState((byte) 3);
    }

    /**
     * Codes come in pairs tied to one cursorPos entry: 0–1 to index 0, 2–3 to index 1, 4–5 to
     * index 2. Any other code returns false. Example: code 3 with cursorPos {1, 0, 0} returns
     * false.
     */
    public final boolean isSlotAvailable(byte code) {
        switch (code) {
            case 0:
            case 1:
                if (cursorPos[0] > 0) {
                    return true;
                }
                break;
            case 2:
            case 3:
                if (cursorPos[1] > 0) {
                    return true;
                }
                break;
            case 4:
            case 5:
                if (cursorPos[2] > 0) {
                    return true;
                }
        }

        return false;
    }

    /**
     * Stages 0 to 2 load the meeting table and three after-war tables from the folder numbered by
     * stage. Higher stages reuse the after-war tables of folder stage - 3 (stage 4 reads folder 1)
     * and leave dialogA as it was.
     */
    private void loadDialogs() {
        switch (stage) {
            case 0:
            case 1:
            case 2:
                dialogA = MathUtil.loadStringTable("/meetingStr/" + stage + "/meetingStr.thumb");
                if (stage == 0) {
                    // For stage 0, these entries are overwritten after loading, which assumes the
                    // loaded table is at least this deep.
                    dialogA[1][3][1] = "诸葛亮：我已算过，我命犯于此，而且此战曹军司马懿，夏侯惇皆来镇守。亮若遭遇不测……";
                    dialogA[1][2][1] = "刘备：军师何出此言？";
                }

                dialogB = MathUtil.loadStringTable("/meetingStr/" + stage + "/afterWar_k.thumb");
                dialogC = MathUtil.loadStringTable("/meetingStr/" + stage + "/afterWar_c.thumb");
                dialogD = MathUtil.loadStringTable("/meetingStr/" + stage + "/afterWar_l.thumb");
                if (stage == 0) {
                    dialogD[3][0][1] = "诸葛亮：看来这次是失算了！";
                }
                break;
            default:
                dialogB = MathUtil.loadStringTable("/meetingStr/" + (stage - 3) + "/afterWar_k.thumb");
                dialogC = MathUtil.loadStringTable("/meetingStr/" + (stage - 3) + "/afterWar_c.thumb");
                dialogD = MathUtil.loadStringTable("/meetingStr/" + (stage - 3) + "/afterWar_l.thumb");
        }
    }

    /**
     * Confirm only forwards to SoundManager.updateDialog; nothing here ends the dialog.
     */
    private void advanceDialog() {
        if (KeyInput.isPressed(262176)) {
            SoundManager.updateDialog();
        }
    }

    /**
     * Ignores input while Turn.suspended is set. The dialog ends once it is inactive on the last
     * script stage: the script and images are released, and the next screen is chosen before
     * switching to state 7.
     */
    private void finishDialog() {
        if (KeyInput.isPressed(262176) && !Turn.suspended) {
            SoundManager.updateDialog();
            if (!SoundManager.dialogActive && SoundManager.currentStage == SoundManager.dialogScript.length - 1) {
                SoundManager.dialogScript = (String[][]) null;
                SoundManager.unloadDialogImages();
                promptState = 0;
                buyMode = 0;
                // In stage 0, each campY value has one one-time event, which plays only while its
                // eventFlags entry is still zero.
                if (stage == 0 && campY == 0 && eventFlags[0] == 0) {
                    playEvent((byte) 0, false);
                    Turn.showScene((byte) 6, true);
                } else if (stage == 0 && campY == 1 && eventFlags[9] == 0) {
                    playEvent((byte) 9, true);
                } else if (stage == 0 && campY == 2 && eventFlags[13] == 0) {
                    playEvent((byte) 13, true);
                    Turn.showScene((byte) 8, true);
                } else if (stage == 0 && campY == 3 && eventFlags[22] == 0) {
                    playEvent((byte) 22, true);
                } else {
                    // Raises the level-up prompt if either hero in defGrowth has reached the next
                    // row's experience. Example: at level 0 the requirement is 5, so experience 6
                    // sets promptState to 2. At level 4 this check is skipped.
                    if (level < levelTable.length - 1
                            && (expTable[0][defGrowth[0]] >= levelTable[level + 1][1] || expTable[0][defGrowth[1]] >= levelTable[level + 1][1])) {
                        promptState = 2;
                    }

                    Turn.showScene(true);
                }

                setGameState((byte) 7);
            }
        }
    }

    /**
     * shopState 0 browses, 1 shows a timed message once a purchase has been made, 2 confirms a
     * buy, and 3 reports that the balance is too low.
     */
    private void handlePurchaseMenu() {
        if (shopState == 0) {
            if (KeyInput.isPressed(4100)) {
                shopIndex--;
                display.descScroll = display.lineHeight;
            } else if (KeyInput.isPressed(8448)) {
                shopIndex++;
                display.descScroll = display.lineHeight;
            } else if (KeyInput.isPressed(327712)) {
                // After a purchase, confirm only starts the 30-tick message and does not buy
                // again.
                if (purchaseDone) {
                    shopState = 1;
                    SoundManager.messageTimer = 0;
                } else if (shopItems != null && shopItems.length > shopIndex) {
                    shopState = 2;
                }
            } else if (KeyInput.isPressed(131072)) {
                setGameState(returnState);
            }

            // An empty shop is held as null, so the index is pinned to 0 and the modulo below,
            // which would divide by zero, is skipped.
            if (shopItems == null) {
                shopIndex = 0;
                return;
            }

            shopIndex = (byte) ((shopIndex + shopItems.length) % shopItems.length);
        } else if (shopState == 1) {
            if (SoundManager.messageTimer >= 30) {
                SoundManager.messageTimer = 0;
                shopState = 0;
            }
        } else if (shopState == 2) {
            if (KeyInput.isPressed(327712)) {
                // A buy charges the cost, flags the item as captured, adds it to
                // generals[0].neighbors and removes it from the stock. An empty stock becomes null
                // so browsing handles it.
                int cost = baseAmountFor(shopItems[shopIndex]);
                if (balance >= cost) {
                    balance -= cost;
                    capturedFlags[shopItems[shopIndex]] = 1;
                    generals[0].neighbors = MathUtil.appendByte(shopItems[shopIndex], generals[0].neighbors);
                    shopItems = MathUtil.removeByte(shopItems[shopIndex], shopItems);
                    if (shopItems.length <= 0) {
                        shopItems = null;
                    }

                    shopIndex = 0;
                    shopState = 0;
                    purchaseDone = true;
                    display.descScroll = display.lineHeight;
                } else {
                    shopState = 3;
                }
            } else if (KeyInput.isPressed(131072)) {
                shopState = 0;
            }
        } else if (shopState == 3) {
            if (KeyInput.isPressed(327712)) {
                // Only when battleOutcome is 1 does a failed buy lead on to state 51, tagged with
                // the shop's code 14.
                if (battleOutcome == 1) {
                    shopState = 0;
                    battleSubAction = 0;
                    battlePhase = 0;
                    battleAction = 1;
                    inputDigits[0] = 14;
                    inputDigits[1] = 14;
                    setGameState((byte) 51);
                } else {
                    shopState = 0;
                }
            } else if (KeyInput.isPressed(131072)) {
                shopState = 0;
            }
        }
    }

    /**
     * Lists the valid entries of generals[0].neighbors with currentItem first. Negative entries
     * are skipped. Example: neighbors {3, -1, 5, 1} with currentItem 5 gives {5, 3, 1}. Only one
     * copy of currentItem is taken.
     */
    private void buildBonusTargets() {
        bonusTargets = null;
        bonusTargets = new byte[0];

        // the current general comes first, followed by the others
        for (byte idx = 0; idx < generals[0].neighbors.length; idx++) {
            if (generals[0].neighbors[idx] >= 0 && generals[0].neighbors[idx] == currentItem) {
                bonusTargets = MathUtil.appendByte(generals[0].neighbors[idx], bonusTargets);
                break;
            }
        }

        for (byte idx = 0; idx < generals[0].neighbors.length; idx++) {
            if (generals[0].neighbors[idx] >= 0 && generals[0].neighbors[idx] != currentItem) {
                bonusTargets = MathUtil.appendByte(generals[0].neighbors[idx], bonusTargets);
            }
        }

        listIndex = 0;
        listScroll = 0;
    }

    /**
     * listScroll is the cursor's row inside a six-row window (0 to 5). Moving up from the top
     * jumps to the last entry with the row set to min(5, index). Example: with 8 targets, up at 0
     * gives index 7 and row 5.
     */
    private void handleBonusPicker() {
        if (KeyInput.isPressed(4100)) {
            if (listIndex > 0) {
                listIndex--;
                if (listScroll > 0) {
                    listScroll--;
                }
            } else {
                listIndex = (byte) (bonusTargets.length - 1);
                // With an empty list, length - 1 is -1, so the index is held at 0. The bound check
                // on confirm then blocks selection.
                if (listIndex < 0) {
                    listIndex = 0;
                }

                listScroll = 5;
                if (listIndex < 5) {
                    listScroll = listIndex;
                }
            }
        } else if (KeyInput.isPressed(8448)) {
            if (listIndex >= bonusTargets.length - 1) {
                listIndex = 0;
                listScroll = 0;
            } else {
                listIndex++;
                if (listScroll < 5) {
                    listScroll++;
                }
            }
        } else if (KeyInput.isPressed(327712)) {
            if (listIndex < bonusTargets.length) {
                selectedIndex = listIndex;
                display.heroIndex2 = 0;
                setGameState((byte) 16);
            }
        } else if (KeyInput.isPressed(131072)) {
            listIndex = 0;
            listScroll = 0;
            setGameState(returnState);
        }
    }

    /**
     * Needs a non-empty bonusTargets, because the wrap divides by its length. The second pair of
     * keys switches heroIndex2 only when the shown target is one of the defGrowth heroes.
     */
    private void handleBonusSelect() {
        if (KeyInput.isPressed(16400) && (bonusTargets[selectedIndex] == defGrowth[0] || bonusTargets[selectedIndex] == defGrowth[1])) {
            display.heroIndex2 = 0;
        } else if (KeyInput.isPressed(32832) && (bonusTargets[selectedIndex] == defGrowth[0] || bonusTargets[selectedIndex] == defGrowth[1])) {
            display.heroIndex2 = 1;
        } else if (KeyInput.isPressed(4100)) {
            display.heroIndex2 = 0;
            selectedIndex--;
        } else if (KeyInput.isPressed(8448)) {
            display.heroIndex2 = 0;
            selectedIndex++;
        } else if (KeyInput.isPressed(131072)) {
            display.heroIndex2 = 0;
            selectedIndex = 0;
            setGameState((byte) 15);
        }

        selectedIndex = (byte) ((selectedIndex + bonusTargets.length) % bonusTargets.length);
        // Runs every frame and clears the captured flag of whichever target is currently shown.
        capturedFlags[bonusTargets[selectedIndex]] = 0;
    }

    /**
     * Same six-row list logic as the bonus picker, but over the fixed 55-entry entries array. Up
     * at the top gives index 54 and row 5, and confirm opens state 47.
     */
    private void handleRngList() {
        if (KeyInput.isPressed(4100)) {
            if (entryIndex > 0) {
                entryIndex--;
                if (entryScroll > 0) {
                    entryScroll--;
                }
            } else {
                entryIndex = (byte) (entries.length - 1);
                if (entryIndex < 0) {
                    entryIndex = 0;
                }

                entryScroll = 5;
                if (entryIndex < 5) {
                    entryScroll = entryIndex;
                }
            }
        } else if (KeyInput.isPressed(8448)) {
            if (entryIndex >= entries.length - 1) {
                entryIndex = 0;
                entryScroll = 0;
            } else {
                entryIndex++;
                if (entryScroll < 5) {
                    entryScroll++;
                }
            }
        } else if (KeyInput.isPressed(327712)) {
            if (entryIndex < entries.length) {
                entrySelected = entryIndex;
                setGameState((byte) 47);
            }
        } else if (KeyInput.isPressed(131072)) {
            entryIndex = 0;
            entryScroll = 0;
            setGameState(returnState);
        }
    }

    /**
     * Steps through the 55 entries with wrap. Cancel goes back to list state 48, not to
     * returnState.
     */
    private void handleLuckSelect() {
        if (KeyInput.isPressed(4100)) {
            entrySelected--;
        } else if (KeyInput.isPressed(8448)) {
            entrySelected++;
        } else if (KeyInput.isPressed(131072)) {
            entrySelected = 0;
            setGameState((byte) 48);
        }

        entrySelected = (byte) ((entrySelected + entries.length) % entries.length);
    }

    /**
     * Only the cancel key is read, and it goes back to whichever screen opened this one.
     */
    private void handleCancel() {
        if (KeyInput.isPressed(131072)) {
            setGameState(returnState);
        }
    }

    /**
     * Behaves the same as handleCancel.
     */
    private void handleCancelAlt() {
        if (KeyInput.isPressed(131072)) {
            setGameState(returnState);
        }
    }

    /**
     * Five fixed entries: resume, entry list, two sub-screens and a fade-out. Every child screen
     * is told to return to state 18.
     */
    private void handleMainMenu() {
        if (KeyInput.isPressed(4100)) {
            menuIndex--;
            if (menuScroll > 0) {
                menuScroll--;
            } else {
                // Runs only when menuScroll is already 0, and sets the cursor to the last row with
                // the window row capped at 4.
                menuIndex = (byte) (display.rowIds.length - 1);
                if (menuIndex < 0) {
                    menuIndex = 0;
                }

                menuScroll = 4;
                if (menuIndex < 4) {
                    menuScroll = menuIndex;
                }
            }
        } else if (KeyInput.isPressed(8448)) {
            if (menuIndex < display.rowIds.length - 1) {
                menuIndex++;
                if (menuScroll < 4) {
                    menuScroll++;
                }
            } else {
                menuIndex = 0;
                menuScroll = 0;
            }
        } else if (KeyInput.isPressed(327712)) {
            switch (menuIndex) {
                case 0:
                    setGameState(previousState);
                    break;
                case 1:
                    entryIndex = 0;
                    entryScroll = 0;
                    returnState = 18;
                    setGameState((byte) 48);
                    break;
                case 2:
                    returnState = 18;
                    setGameState((byte) 30);
                    break;
                case 3:
                    returnState = 18;
                    setGameState((byte) 32);
                    break;
                case 4:
                    // No pendingState is set here, so state 3 runs with whatever value was queued
                    // last.
                    fadeState = 2;
                    setGameState((byte) 3);
            }
        } else if (KeyInput.isPressed(131072)) {
            menuIndex = 0;
            setGameState(previousState);
        }

        // Wraps over a fixed count of five, whatever the length of rowIds is.
        menuIndex = (byte) ((menuIndex + 5) % 5);
    }

    /**
     * campState 0 browses display.itemIds in a five-row window (scroll 0 to 4), 1 confirms leaving
     * camp, and 2 shows a notice. The action depends on the item id under the cursor, not on its
     * position.
     */
    private void handleSubMenu() {
        if (campState == 0) {
            if (KeyInput.isPressed(4100)) {
                if (campIndex > 0) {
                    campIndex--;
                    if (campScroll > 0) {
                        campScroll--;
                    }
                } else {
                    campIndex = (byte) (display.itemIds.length - 1);
                    if (campIndex < 0) {
                        campIndex = 0;
                    }

                    campScroll = 4;
                    if (campIndex < 4) {
                        campScroll = campIndex;
                    }
                }
            } else if (KeyInput.isPressed(8448)) {
                if (campIndex >= display.itemIds.length - 1) {
                    campIndex = 0;
                    campScroll = 0;
                } else {
                    campIndex++;
                    if (campScroll < 4) {
                        campScroll++;
                    }
                }
            } else if (KeyInput.isPressed(327712)) {
                switch (display.itemIds[campIndex]) {
                    case 0:
                        // In stage 0 with campY below 3 this item only shows notice 2. Otherwise
                        // the shop opens with its cursor, state and description scroll reset.
                        if (stage == 0 && campY < 3) {
                            campState = 2;
                        } else {
                            returnState = 19;
                            shopIndex = 0;
                            shopState = 0;
                            display.descScroll = display.lineHeight;
                            setGameState((byte) 14);
                        }
                        break;
                    case 1:
                        returnState = 19;
                        levelUpState = 0;
                        setGameState((byte) 46);
                        break;
                    case 2:
                        returnState = 19;
                        setGameState((byte) 17);
                        break;
                    case 3:
                        returnState = 19;
                        // The target list must be rebuilt before state 15, because the picker
                        // indexes into it.
                        buildBonusTargets();
                        setGameState((byte) 15);
                        break;
                    case 4:
                        returnState = 19;
                        setGameState((byte) 33);
                        break;
                    case 5:
                        campState = 1;
                        break;
                    case 22:
                        // With any battleOutcome other than 1, this item only shows the notice.
                        if (battleOutcome == 1) {
                            stepCount = 0;
                            hoverIndex = 0;
                            cursorCol = 0;
                            returnState = 19;
                            setGameState((byte) 49);
                        } else {
                            campState = 2;
                        }
                }
            } else if (KeyInput.isPressed(131072)) {
                setGameState((byte) 7);
            }
        } else if (campState == 1) {
            // Leaving clears the camp cursor and campActive, sets status 3 on generals[0], and
            // switches to state 5.
            if (KeyInput.isPressed(65536)) {
                campState = 0;
                campIndex = 0;
                campScroll = 0;
                campActive = false;
                ArrayOps.setStatus(generals[0], (byte) 3);
                setGameState((byte) 5);
            } else if (KeyInput.isPressed(131072)) {
                campState = 0;
            }
        } else if (campState == 2) {
            if (KeyInput.isPressed(458784)) {
                campState = 0;
            }
        }
    }

    /**
     * levelUpState 0 waits for confirm, 1 means too little experience, 2 means too little gold,
     * and 3 means success. At the last level, confirm does nothing.
     */
    private void handleLevelUp() {
        if (levelUpState == 0) {
            if (KeyInput.isPressed(327712)) {
                if (level < levelTable.length - 1) {
                    // Fails only when both defGrowth heroes are below the next row's requirement;
                    // one qualifying hero is enough.
                    if (expTable[0][defGrowth[0]] < levelTable[level + 1][1] && expTable[0][defGrowth[1]] < levelTable[level + 1][1]) {
                        levelUpState = 1;
                    } else if (balance >= levelTable[level + 1][2]) {
                        levelUpState = 3;
                        // level is raised before the charge, so levelTable[level][2] is the new
                        // row's cost. Example: level 1, balance 20000 and experience 10 (at least
                        // 9) give level 2 and a balance of 3000.
                        level++;
                        balance -= levelTable[level][2];
                    } else {
                        levelUpState = 2;
                    }
                }
            } else if (KeyInput.isPressed(131072)) {
                setGameState(returnState);
            }
        } else if (levelUpState == 1) {
            if (KeyInput.isPressed(458784)) {
                levelUpState = 0;
            }
        } else if (levelUpState == 2) {
            if (KeyInput.isPressed(327712)) {
                // When battleOutcome is 1, a gold shortfall leads on to state 51, tagged with
                // level-up's code 46.
                if (battleOutcome == 1) {
                    battleSubAction = 0;
                    battlePhase = 0;
                    battleAction = 1;
                    inputDigits[0] = 46;
                    inputDigits[1] = 46;
                    levelUpState = 0;
                    setGameState((byte) 51);
                } else {
                    levelUpState = 0;
                }
            } else if (KeyInput.isPressed(131072)) {
                levelUpState = 0;
            }
        } else if (levelUpState == 3 && KeyInput.isPressed(458784)) {
            levelUpState = 0;
        }
    }

    /**
     * Stages s and s + 3 share the hero pair {2s, 2s+1}. Any other stage leaves defGrowth
     * unchanged.
     */
    private static void loadDefGrowth() {
        switch (stage) {
            case 0:
            case 3:
                defGrowth = new byte[]{0, 1};
                break;
            case 1:
            case 4:
                defGrowth = new byte[]{2, 3};
                break;
            case 2:
            case 5:
                defGrowth = new byte[]{4, 5};
        }
    }

    /**
     * campaignIndex always comes first. In game mode 0, entries of equipped in 0..5 follow, so
     * equipped must not be null. Example: campaignIndex 2 and equipped {4, -1, 7, 0} give {2, 4,
     * 0}.
     */
    private static void buildMenuOptions() {
        menuOptions = new byte[0];
        menuOptions = MathUtil.appendByte(campaignIndex, menuOptions);
        if (gameMode == 0) {
            for (byte idx = 0; idx < equipped.length; idx++) {
                if (equipped[idx] >= 0 && equipped[idx] <= 5) {
                    menuOptions = MathUtil.appendByte(equipped[idx], menuOptions);
                }
            }
        }

        // Only mode 0 refreshes the saved copy; other modes leave savedMenuOptions as it was.
        if (gameMode == 0) {
            savedMenuOptions = new byte[menuOptions.length];
            System.arraycopy(menuOptions, 0, savedMenuOptions, 0, menuOptions.length);
        }
    }
}
