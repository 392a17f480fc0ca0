/*
 * Runs the title menu, help, volume and post-battle screens, reading KeyInput presses on each call
 * and switching screens through numbered setGameState values. The menu handlers move a cursor and
 * wrap it with modulo arithmetic. updateBattleState2 is a state machine keyed by battleState2,
 * and, inside state 4, by defenseBonus. It hands out pending experience, lists level-ups, rolls
 * encounter targets, walks through dialog for each target, then offers items or falls through to
 * handleAttackAction. The static arrays expTable, levelExp, equipped and campaignIndex carry unit
 * data between these steps, and each SoundManager dialog must reach its last stage before the flow
 * moves on.
 */
package unnamed;

public final class Game {
    public SoundManager display;
    /**
     * Its volume is kept between 0 and 4 by handleListCursor and pushed to the player through
     * applyVolume.
     */
    public static MidiPlayer cursor = new MidiPlayer();

    public static byte defaultMenuItem;
    public static byte mode;
    public static byte stage;
    public static byte battleState;
    public static byte commandLevel;
    public static byte currentItem;
    public static byte rank;
    public static int currentHp;
    public static int balance;
    public static byte[] eventFlags = new byte[23];
    public BattleController battleController;
    public byte count;
    /**
     * Set to -1 whenever the volume is at or below zero, before any key is handled.
     */
    private static int currentTrack;
    public byte heroIndex;
    public static byte fadeState;
    public byte column;
    public byte flagB;

    // main menu entries shown in each layout, by entry id
    public byte[][] menuLayout = new byte[][]{
            {0, 2, 3, 4, 5, 6, 7, 9, 8},
            {0, 1, 2, 3, 4, 5, 6, 7, 9, 8}};
    public byte hasSaveData;
    public byte battleState2;
    public int damageDealt;
    public int lootRoll;
    public byte[] cellTypes;
    public byte[] enemyAtk;
    public byte buffCount;
    /**
     * Rows are tiers picked in rollEncounterTargets. A roll below the first value removes a mark,
     * and a roll below first plus second plus bonus adds the index to defenseTable. With tier 0
     * and no bonus, rolls 0..39 remove and 40..99 add. With tier 5, nothing is removed and rolls
     * 0..19 add.
     */
    private byte[][] chanceTable =
            new byte[][]{{40, 60}, {30, 60},
                    {20, 50}, {10, 40},
                    {10, 30}, {0, 20}};
    public byte[] defenseTable;
    public byte animFrame;
    public byte defenseBonus;
    public byte critChance;
    public boolean attackFlag;
    public byte[] eventOptions;
    public byte optionCursor;
    private boolean pausedFlag;
    public boolean cooldownActive;
    public int cooldownCounter;

    public byte armorLevel;


    public byte pendingAction;

    public byte accessory;

    public static String[][][] dialogB;
    public static byte phaseFlag;
    public static byte secondaryFlag;
    public static byte[] bonusTargets;

    public byte hp;

    public byte armorSlot;

    public byte agi;
    public byte campY;

    public static byte campaignIndex;
    public static byte[] equipped;
    public static int goldCap;
    public static byte[] activeIndices;
    public static Unit baseRegion;
    public static Unit[] generals;
    public static byte[] emptyBuffer = new byte[0];
    /**
     * Row 0 holds each unit id's level, clamped at 20 wherever it is raised here. Row 1 holds
     * banked experience that advanceLevel spends, and levelExp holds pending experience that is
     * moved into row 1.
     */
    public static int[][] expTable;

    public byte[] matches;
    public static int[] levelExp;
    public byte checksumSeed = 0x29;
    /**
     * Per-item current value, indexed by item id. buildOptionList only offers pairs whose value
     * exceeds it, and confirmChoice writes the chosen value back.
     */
    public static byte[] defaultActive = new byte[]{1, 1, 0, 0, 0, 0};
    public byte[] capturedFlags;
    public boolean clockRunning;
    public byte battlePhase;
    public byte battleAction;
    public byte battleSubAction;
    public byte[] inputDigits = new byte[2];

    public byte battleOutcome;
    public static byte[] bonusTurns = new byte[3];
    public static byte[] monsterIds = new byte[0];
    public static byte eventTriggered;
    public static byte bonusFlag;

    /**
     * While hasSaveData is nonzero, only key mask 32 is checked (it clears the flag), and the
     * cursor is neither moved nor wrapped on that call.
     */
    private void handleMainMenu() {
        if (hasSaveData != 0) {
            if (KeyInput.isPressed(32)) {
                hasSaveData = 0;
            }
            return;
        }
        if (KeyInput.isPressed(16400)) {
            column--;
        } else if (KeyInput.isPressed(32832)) {
            column++;
        } else if (KeyInput.isPressed(327712)) {
            // The switch runs on the entry id stored in the layout, not on the column. Layout 0
            // has no id 1, so column 1 there selects id 2.
            switch (menuLayout[flagB][column]) {
                case 0:
                    battleState = 0;
                    display.fullScreen = false;
                    display.chapter = 0;
                    pendingAction = 0;
                    // Entries 0, 2 and 3 leave full-screen mode, reset chapter and copy lineHeight
                    // into gold before changing state, so the next screen starts from the same
                    // display values.
                    display.gold = display.lineHeight;
                    setGameState((byte) 40);
                    break;

                case 1:
                    setGameState((byte) 39);
                    break;

                case 2:
                    battleState = 1;
                    display.fullScreen = false;
                    display.chapter = 0;
                    armorLevel = 0;
                    display.gold = display.lineHeight;
                    setGameState((byte) 8);
                    break;

                case 3:
                    battleState = 2;
                    display.fullScreen = false;
                    display.chapter = 0;
                    armorLevel = 0;
                    display.gold = display.lineHeight;
                    setGameState((byte) 8);
                    break;

                case 4:
                    agi = 0;
                    campY = 0;
                    defaultMenuItem = 27;
                    setGameState((byte) 48);
                    break;

                case 5:
                    defaultMenuItem = 27;
                    setGameState((byte) 32);
                    break;

                case 6:
                    defaultMenuItem = 27;
                    setGameState((byte) 30);
                    break;

                case 7:
                    defaultMenuItem = 27;
                    setGameState((byte) 31);
                    break;

                case 8:
                    display.halt();
                    break;

                case 9:
                    // Any exception from platformRequest is only printed, and display.halt runs in
                    // either case.
                    try {
                        SoundManager.midlet.platformRequest("http://g.example");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    display.halt();
                    break;
                default:
                    break;
            }
        }

        // Adding the length before the modulo keeps a step below zero in range. For example, in
        // layout 0 (length 9) a column of -1 becomes (-1 + 9) % 9 = 8.
        column = (byte) ((column + menuLayout[flagB].length) % menuLayout[flagB].length);
    }

    private void handleActionKey() {
        if (KeyInput.isPressed(327712)) {
            // Stage 0, rank 3 with no battleOutcome goes to state 51 with both input digits set to
            // 39, instead of starting the clock and entering state 3.
            if (stage == 0 && rank == 3 && battleOutcome == 0) {
                battleSubAction = 0;
                battlePhase = 0;
                battleAction = 0;
                inputDigits[0] = 39;
                inputDigits[1] = 39;
                setGameState((byte) 51);
                return;
            }
            clockRunning = true;
            battleState = 0;
            Screen.setActive(false);
            heroIndex = 4;
            fadeState = 1;
            setGameState((byte) 3);
        } else if (KeyInput.isPressed(131072)) {
            setGameState((byte) 27);
        }
    }

    /**
     * difficulty is the column within helpTexts[pageRow]. Changing the row resets the column to 0
     * so it stays valid when rows differ in length.
     */
    private void handleGridCursor() {
        if (KeyInput.isPressed(4100)) {
            display.difficulty--;
        } else if (KeyInput.isPressed(8448)) {
            display.difficulty++;
        } else if (KeyInput.isPressed(16400)) {
            display.pageRow--;
            display.difficulty = 0;
        } else if (KeyInput.isPressed(32832)) {
            display.pageRow++;
            display.difficulty = 0;
        } else if (KeyInput.isPressed(131072)) {
            display.pageRow = 0;
            display.difficulty = 0;
            setGameState(defaultMenuItem);
        }
        // The row is wrapped first because the next line indexes helpTexts with it. An empty
        // helpTexts or an empty row would make the modulo divide by zero.
        display.pageRow = (byte) ((display.pageRow + display.helpTexts.length) % display.helpTexts.length);
        display.difficulty = (byte) ((display.difficulty + display.helpTexts[display.pageRow].length) % display.helpTexts[display.pageRow].length);
    }

    private void handleBackKey() {
        if (KeyInput.isPressed(131072)) {
            setGameState(defaultMenuItem);
        }
    }

    private void handleListCursor() {
        if (cursor.volume <= 0) {
            currentTrack = -1;
        }
        // playStateSound runs even when the volume is already at its bound and does not change.
        if (KeyInput.isPressed(16400)) {
            if (cursor.volume > 0) {
                cursor.volume--;
            }
            playStateSound();
        } else if (KeyInput.isPressed(32832)) {
            if (cursor.volume < 4) {
                cursor.volume++;
            }
            playStateSound();
        }
        // Called on every frame, whether or not a key changed the volume.
        cursor.applyVolume();
        if (KeyInput.isPressed(131072)) {
            setGameState(defaultMenuItem);
        }
    }

    /**
     * battleState2 values: 0 start, 1 hand out experience, 2 build level-ups, 3 page level-ups, 4
     * per-target choices, 5 item dialog, 6 next item, 7..10 outcome screens that wait for a key.
     * After states 0, 2 and 3, the same tail runs: roll targets, then rollBattleOutcome for action
     * 2, else state 4 if targets exist, else item options or the attack action.
     */
    private void updateBattleState2() {
        if (battleState2 == 0) {
            if (KeyInput.isPressed(327712)) {
                int found = 0;
                // Index 0 stands for campaignIndex, and indices 1..n for equipped[index - 1]. A
                // negative id marks an empty slot and is skipped.
                for (byte index = 0; index < equipped.length + 1; index++) {
                    int unused = 0;
                    byte value;
                    if (index == 0) {
                        value = campaignIndex;
                    } else {
                        value = equipped[index - 1];
                    }
                    // Any present unit below level 20 sends the flow to experience handling (state
                    // 1). When every unit is at 20, the experience steps are skipped.
                    if (value >= 0 && expTable[0][value] < 20) {
                        found = 1;
                    }
                }

                if (found != 0) {
                    battleState2 = 1;
                } else {
                    rollEncounterTargets();
                    if (TurnController.plannedAction[0] == 2) {
                        rollBattleOutcome();
                    } else if (defenseTable.length > 0) {
                        battleState2 = 4;
                    } else {
                        buildOptionList();
                        if (eventOptions.length / 2 > 0) {
                            confirmChoice();
                        } else {
                            handleAttackAction();
                        }
                    }
                }
                return;
            }
        } else if (battleState2 == 1) {
            if (KeyInput.isPressed(327712)) {
                // A key press in state 1 moves all pending experience at once.
                // updateTrainingProgress moves it one point per call and also ends in state 2.
                expTable[1][campaignIndex] += levelExp[campaignIndex];
                levelExp[campaignIndex] = 0;
                for (byte index = 0; index < equipped.length; index++) {
                    if (equipped[index] >= 0 && levelExp[equipped[index]] > 0) {
                        expTable[1][equipped[index]] += levelExp[equipped[index]];
                        levelExp[equipped[index]] = 0;
                    }
                }
                battleState2 = 2;
                return;
            }
        } else if (battleState2 == 2) {
            if (KeyInput.isPressed(327712)) {
                // A non-empty level-up list is paged one entry per press through buffCount before
                // the shared tail runs.
                buildLevelUpList();
                if (cellTypes.length > 0) {
                    battleState2 = 3;
                    return;
                }
                rollEncounterTargets();
                if (TurnController.plannedAction[0] == 2) {
                    rollBattleOutcome();
                    return;
                } else if (defenseTable.length > 0) {
                    battleState2 = 4;
                    return;
                }
                buildOptionList();
                if (eventOptions.length / 2 > 0) {
                    confirmChoice();
                    return;
                }
                handleAttackAction();
                return;
            }
        } else if (battleState2 == 3) {
            if (KeyInput.isPressed(327712)) {
                // buffCount reaching length - 1 means the last entry has been shown.
                if (buffCount == cellTypes.length - 1) {
                    rollEncounterTargets();
                    if (TurnController.plannedAction[0] == 2) {
                        rollBattleOutcome();
                        return;
                    } else if (defenseTable.length > 0) {
                        battleState2 = 4;
                        return;
                    }
                    buildOptionList();
                    if (eventOptions.length / 2 > 0) {
                        confirmChoice();
                        return;
                    }
                    handleAttackAction();
                    return;
                }
                buffCount++;
                return;
            }
        } else if (battleState2 == 4) {
            // defenseBonus sub-states: 0 waits for a key, 1 is a three-way choice, 2, 3 and 5 page
            // dialog, 4 is a two-way choice, and 6 waits for lastSelection to reach 30.
            if (defenseBonus == 0) {
                if (KeyInput.isPressed(327712)) {
                    defenseBonus = 1;
                    critChance = 0;
                    return;
                } else {
                    return;
                }
            } else if (defenseBonus == 1) {
                if (KeyInput.isPressed(4100)) {
                    critChance--;
                } else if (KeyInput.isPressed(8448)) {
                    critChance++;
                } else if (KeyInput.isPressed(327712)) {
                    switch (critChance) {
                        case 0:
                            // attackFlag is cleared here and set again only on the dialog path
                            // below. If the skill check passes and bonusFlag is not 1, the flow
                            // leaves for state 51 with digits 24.
                            attackFlag = false;
                            int found = 0;
                            if (EventScript.hasMark(generals[0], (byte) 50)) {
                                byte[] thresholds = new byte[]{20, 40, 60, 80};
                                Object placeholder = null;
                            }

                            int unused = 0;
                            Object placeholder = null;
                            if (SkillEffects.isSkillEnabled(defenseTable[animFrame]) && bonusFlag != 1) {
                                battleSubAction = 0;
                                battlePhase = 0;
                                battleAction = 6;
                                inputDigits[0] = 24;
                                inputDigits[1] = 24;
                                setGameState((byte) 51);
                            } else {
                                attackFlag = true;
                                showMessage((byte) 2, defenseTable[animFrame]);
                                defenseBonus = 2;
                            }
                            break;
                        case 1:
                            // Choice 1 shows message 1 and removes the mark. Choice 2 shows
                            // message 0, removes the mark and also appends the id to emptyBuffer.
                            // Both end in dialog state 5.
                            showMessage((byte) 1, defenseTable[animFrame]);
                            EventScript.removeMark(defenseTable[animFrame]);
                            defenseBonus = 5;
                            break;
                        case 2:
                            showMessage((byte) 0, defenseTable[animFrame]);
                            EventScript.removeMark(defenseTable[animFrame]);
                            emptyBuffer = MathUtil.append(defenseTable[animFrame], emptyBuffer);
                            defenseBonus = 5;
                            break;
                        default:
                            break;
                    }
                }
                // Wraps the three-way choice, so -1 becomes 2 and 3 becomes 0.
                critChance = (byte) ((critChance + 3) % 3);
                return;
            } else if (defenseBonus == 2) {
                // Each press advances the dialog. Only once it is inactive and on its final stage
                // is the script cleared, its images unloaded and the next sub-state entered; the
                // same pattern repeats in sub-states 3 and 5 and in battleState2 5.
                if (KeyInput.isPressed(262176)) {
                    SoundManager.updateDialog();
                    if (!SoundManager.dialogActive) {
                        if (SoundManager.currentStage == SoundManager.dialogScript.length - 1) {
                            SoundManager.dialogScript = (String[][]) null;
                            SoundManager.currentStage = 0;
                            SoundManager.unloadDialogImages();
                            // With attackFlag set, the target answers with message 3 and is marked
                            // on generals[0] and flagged in capturedFlags. Otherwise message 4
                            // follows and the two-way choice is offered next.
                            if (attackFlag) {
                                showMessage((byte) 3, defenseTable[animFrame]);
                                EventScript.addMark(generals[0], defenseTable[animFrame]);
                                capturedFlags[defenseTable[animFrame]] = 1;
                            } else {
                                showMessage((byte) 4, defenseTable[animFrame]);
                            }
                            defenseBonus = 3;
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if (defenseBonus == 3) {
                if (KeyInput.isPressed(262176)) {
                    SoundManager.updateDialog();
                    if (!SoundManager.dialogActive) {
                        if (SoundManager.currentStage == SoundManager.dialogScript.length - 1) {
                            SoundManager.dialogScript = (String[][]) null;
                            SoundManager.currentStage = 0;
                            SoundManager.unloadDialogImages();
                            // When attackFlag is set, lastSelection is reset so sub-state 6 can
                            // wait for it to count to 30 before moving on.
                            if (attackFlag) {
                                defenseBonus = 6;
                                SoundManager.lastSelection = 0;
                                return;
                            }
                            defenseBonus = 4;
                            critChance = 0;
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if (defenseBonus == 4) {
                if (KeyInput.isPressed(4100)) {
                    critChance--;
                } else if (KeyInput.isPressed(8448)) {
                    critChance++;
                } else if (KeyInput.isPressed(327712)) {
                    switch (critChance) {
                        case 0:
                            showMessage((byte) 1, defenseTable[animFrame]);
                            EventScript.removeMark(defenseTable[animFrame]);
                            defenseBonus = 5;
                            break;
                        case 1:
                            showMessage((byte) 0, defenseTable[animFrame]);
                            EventScript.removeMark(defenseTable[animFrame]);
                            emptyBuffer = MathUtil.append(defenseTable[animFrame], emptyBuffer);
                            defenseBonus = 5;
                            break;
                        default:
                            break;
                    }
                }
                // Wraps the two-way choice between 0 and 1.
                critChance = (byte) ((critChance + 2) % 2);
                return;
            } else if (defenseBonus == 5) {
                if (KeyInput.isPressed(262176)) {
                    SoundManager.updateDialog();
                    if (!SoundManager.dialogActive) {
                        if (SoundManager.currentStage == SoundManager.dialogScript.length - 1) {
                            SoundManager.dialogScript = (String[][]) null;
                            SoundManager.currentStage = 0;
                            SoundManager.unloadDialogImages();
                            // Moves to the next defenseTable entry, or ends the target phase after
                            // the last one.
                            nextTarget();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if (defenseBonus == 6) {
                if (SoundManager.lastSelection >= 30) {
                    SoundManager.lastSelection = 0;
                    nextTarget();
                }
                return;
            } else {
                return;
            }
        } else if (battleState2 == 5) {
            if (KeyInput.isPressed(327712)) {
                SoundManager.updateDialog();
                if (!SoundManager.dialogActive) {
                    if (SoundManager.currentStage == SoundManager.dialogScript.length - 1) {
                        SoundManager.dialogScript = (String[][]) null;
                        SoundManager.currentStage = 0;
                        SoundManager.unloadDialogImages();
                        battleState2 = 6;
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (battleState2 == 6) {
            if (KeyInput.isPressed(327712)) {
                // eventOptions holds flattened pairs, so length / 2 is the option count. Each
                // press confirms the next pair until all pairs are used, then the attack action
                // runs.
                if (optionCursor + 1 < eventOptions.length / 2) {
                    optionCursor++;
                    confirmChoice();
                    return;
                }
                handleAttackAction();
                return;
            }
            return;
        } else if (battleState2 <= 10) {
            if (KeyInput.isPressed(327712)) {
                handleAttackAction();
                return;
            }
            return;
        } else {
            return;
        }
    }
    /**
     * Weighted pick. Each weight is added to a running total until the roll falls below it. With
     * targets, the weights 10/50/20/20 give bounds 10, 60, 80 and 100, so a roll of 65 picks
     * outcome 2. Without targets the fourth weight stays 0, so outcome 3 cannot be reached.
     */
    private void rollBattleOutcome() {
        byte[] weights = new byte[4];
        if (defenseTable.length > 0) {
            weights[0] = 10;
            weights[1] = 50;
            weights[2] = 20;
            weights[3] = 20;
        } else {
            weights[0] = 10;
            weights[1] = 60;
            weights[2] = 30;
        }
        int roll = MathUtil.randomInt(100);
        int total = 0;
        byte outcome = 0;
        for (byte index = 0; index < weights.length; index++) {
            total += weights[index];
            if (roll < total) {
                outcome = index;
                break;
            }
        }
        switch (outcome) {
            case 0:
                // The level is raised before the check, so a unit already at 20 reaches 21, is
                // clamped back to 20, and the result becomes a balance gain (state 9) instead of
                // state 7.
                expTable[0][campaignIndex]++;
                battleState2 = 7;
                if (expTable[0][campaignIndex] > 20) {
                    expTable[0][campaignIndex] = 20;
                    damageDealt = MathUtil.randomRange(2000, 5000);
                    balance += damageDealt;
                    battleState2 = 9;
                    return;
                }
                break;
            case 1:
                // currentHp is raised by MathUtil.randomRange(1000, 10000) but never above
                // goldCap.
                lootRoll = MathUtil.randomRange(1000, 10000);
                if (currentHp + lootRoll > goldCap) {
                    currentHp = goldCap;
                } else {
                    currentHp += lootRoll;
                }
                battleState2 = 8;
                return;
            case 2:
                damageDealt = MathUtil.randomRange(2000, 5000);
                balance += damageDealt;
                battleState2 = 9;
                return;
            case 3:
                // Only reachable when defenseTable is non-empty, so defenseTable[0] exists.
                EventScript.addMark(generals[0], defenseTable[0]);
                capturedFlags[defenseTable[0]] = 1;
                battleState2 = 10;
                return;
            default:
                return;
        }
    }

    /**
     * For an empty defenseTable, length - 1 is -1, so the first branch runs. Otherwise animFrame
     * steps to the next entry and defenseBonus returns to 0 to wait for a key.
     */
    private void nextTarget() {
        if (animFrame >= defenseTable.length - 1) {
            buildOptionList();
            if (eventOptions.length / 2 > 0) {
                confirmChoice();
                return;
            }
            handleAttackAction();
            return;
        }
        animFrame++;
        defenseBonus = 0;
    }

    /**
     * Builds a one-page dialog as {speaker id text, line}. Types 0 to 2 use
     * indexOfPattern(generals[0]) + 60 as the speaker, types 3 and 4 use the given speaker, and
     * any other type leaves both cells null.
     */
    private void showMessage(byte messageType, byte speaker) {
        String[][] lines = new String[1][2];
        if (messageType == 0) {
            lines[0][0] = String.valueOf(indexOfPattern(generals[0]) + 60);
            lines[0][1] = "此人若不早除必有后患，斩其首级以除后患！";
        } else if (messageType == 1) {
            lines[0][0] = String.valueOf(indexOfPattern(generals[0]) + 60);
            lines[0][1] = "我念将军真英雄，放将军回营，只盼日后回心转意！";
        } else if (messageType == 2) {
            lines[0][0] = String.valueOf(indexOfPattern(generals[0]) + 60);
            lines[0][1] = "我仰慕将军很久，若能得将军相助，必能成就大事！";
        } else if (messageType == 3) {
            lines[0][0] = String.valueOf(speaker);
            lines[0][1] = "败军之将，能蒙此错爱，诚惶诚恐。日后必全力以赴。";
        } else if (messageType == 4) {
            lines[0][0] = String.valueOf(speaker);
            lines[0][1] = "多说无益，大丈夫怎能背信弃义，弃主求荣！";
        }

        SoundManager.startDialog(lines);
    }

    /**
     * Called repeatedly, this moves one point of pending experience per unit per call. With 3
     * pending points, three calls transfer them, and the fourth finds nothing to move and sets
     * state 2.
     */
    private void updateTrainingProgress() {
        if (battleState2 == 1) {
            int idle = 1;
            if (levelExp[campaignIndex] > 0) {
                levelExp[campaignIndex]--;
                expTable[1][campaignIndex]++;
                idle = 0;
            }

            for (byte index = 0; index < equipped.length; index++) {
                if (equipped[index] >= 0 && levelExp[equipped[index]] > 0) {
                    levelExp[equipped[index]]--;
                    expTable[1][equipped[index]]++;
                    idle = 0;
                }
            }
            if (idle != 0) {
                battleState2 = 2;
                return;
            }
        }
    }

    /**
     * Builds two parallel lists of equal length: cellTypes holds each unit id whose level rose,
     * and enemyAtk holds that unit's level before the rise, ready for state 3 to page through.
     */
    public final void buildLevelUpList() {
        cellTypes = new byte[0];
        enemyAtk = new byte[0];
        buffCount = 0;
        for (byte index = 0; index < equipped.length + 1; index++) {
            int unused = 0;
            byte id;
            if (index == 0) {
                id = campaignIndex;
            } else {
                id = equipped[index - 1];
            }
            if (id >= 0) {
                // The level before advancing, kept so a rise can be detected and reported.
                byte oldValue = (byte) expTable[0][id];
                advanceLevel(id);
                if (expTable[0][id] > oldValue) {
                    if (expTable[0][id] > 20) {
                        expTable[0][id] = 20;
                    }
                    enemyAtk = MathUtil.append(oldValue, enemyAtk);
                    cellTypes = MathUtil.append(id, cellTypes);
                }
            }
        }
    }

    private void advanceLevel(byte slot) {
        // Starting at the current level, costForLevel(lvl) is spent from banked experience until
        // it can no longer be paid, and the unpaid level becomes the new level. For example, with
        // level 3, 250 experience and costs 100 and 200, it pays 100 and stops at level 4 with 150
        // left. At level 0 the loop does not run.
        for (int lvl = expTable[0][slot]; lvl > 0; lvl++) {
            int cost = costForLevel(lvl);
            if (expTable[1][slot] < cost) {
                expTable[0][slot] = lvl;
                return;
            }
            expTable[1][slot] -= cost;
        }
    }

    private void applyDailyBonus() {
        for (int i = 0; i < bonusTargets.length; i++) {
            // Each listed unit gains 5 levels, capped at 20, so 17 becomes 20.
            expTable[0][bonusTargets[i]] =
                    expTable[0][bonusTargets[i]] + 5 >= 20
                            ? 20
                            : expTable[0][bonusTargets[i]] + 5;
        }
    }

    /**
     * Clears the target list and the per-target cursor and sub-state first. With no planned
     * action, the list stays empty.
     */
    private void rollEncounterTargets() {
        defenseTable = new byte[0];
        animFrame = 0;
        defenseBonus = 0;
        critChance = 0;
        if (TurnController.plannedAction != null) {
            switch (TurnController.plannedAction[0]) {
                case 1:
                    Unit region;
                    byte tier;
                    // The tier is the region's position count minus one, kept within 0..5. For
                    // example, 3 positions give tier 2: rolls 0..19 remove a mark and 20..69 (plus
                    // bonus) add a target.
                    if ((tier = (region = patternAt(TurnController.plannedAction[2])).positions.length - 1 < chanceTable.length
                            ? (byte) (region.positions.length - 1) : (byte) (chanceTable.length - 1)) < 0) {
                        tier = 0;
                    }

                    byte bonus = 0;
                    if (EventScript.hasMark(generals[0], (byte) 54)) {
                        byte[] bonusValues = new byte[]{10, 20, 30, 40};
                        // The bonus depends on the level of id 54, mapped through
                        // SkillEffects.toLevel onto 10, 20, 30 or 40.
                        bonus = bonusValues[SkillEffects.toLevel(expTable[0][54])];
                    }

                    for (byte idx = 0; idx < activeIndices.length; idx++) {
                        // On stage 0, indices 5 and below are never rolled.
                        if (stage == 0 && activeIndices[idx] <= 5) {
                            continue;
                        }
                        byte roll;
                        if ((roll = (byte) MathUtil.randomInt(100)) < chanceTable[tier][0]) {
                            // A mark is removed only when the region has more than one neighbor.
                            if (region.neighbors.length > 1) {
                                EventScript.removeMark(activeIndices[idx]);
                            }
                        } else if (roll < chanceTable[tier][0] + chanceTable[tier][1] + bonus) {
                            defenseTable = MathUtil.append(activeIndices[idx], defenseTable);
                        }
                    }

                    // When the targets equal or outnumber the region's neighbors, one target
                    // picked at random is dropped.
                    if (region.neighbors.length - defenseTable.length <= 0) {
                        if (defenseTable.length > 0) {
                            defenseTable = MathUtil.removeValue(defenseTable[MathUtil.randomInt(defenseTable.length)], defenseTable);
                            return;
                        }
                        defenseTable = new byte[0];
                        return;
                    }
                    return;
                case 2:
                    // For action 2, one neighbor of baseRegion, chosen by
                    // indexForCode(plannedAction[3]), becomes the only target when its id is not
                    // negative.
                    byte code = (byte) indexForCode(TurnController.plannedAction[3]);
                    if (baseRegion.neighbors[code] >= 0) {
                        defenseTable = MathUtil.append(baseRegion.neighbors[code], defenseTable);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Only action 1 yields options. collectMatches fills matches with (item id, value) pairs, and
     * only pairs whose value is above that item's defaultActive value are copied into eventOptions
     * in the same flattened form.
     */
    private void buildOptionList() {
        eventOptions = new byte[0];
        optionCursor = 0;
        if (TurnController.plannedAction != null && TurnController.plannedAction[0] == 1) {
            collectMatches(TurnController.plannedAction[3]);
            if (matches.length / 2 > 0) {
                for (byte index = 0; index < matches.length; index += 2) {
                    if (matches[index + 1] > defaultActive[matches[index]]) {
                        eventOptions = MathUtil.append(matches[index], eventOptions);
                        eventOptions = MathUtil.append(matches[index + 1], eventOptions);
                    }
                }
                return;
            }
            return;
        }
    }

    private void confirmChoice() {
        pausedFlag = true;
        // When battleOutcome is set and bonusTurns for this stage mod 3 is not 1, all options are
        // copied into monsterIds and nothing is applied. Otherwise the current pair's value is
        // stored in defaultActive.
        if (battleOutcome != 0 && bonusTurns[stage % 3] != 1) {
            monsterIds = new byte[eventOptions.length];
            System.arraycopy(eventOptions, 0, monsterIds, 0, eventOptions.length);
            eventTriggered = 0;
        } else {
            defaultActive[eventOptions[optionCursor * 2]] = eventOptions[optionCursor * 2 + 1];
            monsterIds = new byte[0];
        }
        // Two dialog pages: the first is spoken by indexOfPattern(generals[0]) + 60, the second by
        // the chosen item id.
        String[][] lines = new String[2][2];
        lines[0][0] = String.valueOf(indexOfPattern(generals[0]) + 60);
        lines[1][0] = String.valueOf(eventOptions[optionCursor * 2]);
        lines[0][1] = "此城宝物正适合将军,今日将此物赠与你，还望将军笑纳!";
        lines[1][1] = "多谢主公，此武器果然名不虚传!";
        SoundManager.startDialog(lines);
        battleState2 = 5;
    }

    private void resumeFromPause() {
        // Acts only after updateCooldown has set cooldownActive. Key mask 1 then clears the
        // cooldown, resets the view and enters state 4.
        if (cooldownActive && KeyInput.isPressed(1)) {
            cooldownActive = false;
            cooldownCounter = 0;
            display.resetView();
            battleState = 0;
            Screen.setActive(false);
            setGameState((byte) 4);
        }
    }

    // advances the counter by 2 until it reaches 260 minus the stage's limit
    private void updateCooldown() {
        // For example, on stage 3 the limit is 55. Counting by 2 from 0, at 204 the gap is 56,
        // which is above 55, so the counter becomes 206. On the next call the gap is 54, so the
        // counter is pinned at 205 and cooldownActive turns on.
        int limit;
        if (stage % 3 == 0) {
            limit = 55;
        } else {
            limit = 10;
        }

        if (260 - cooldownCounter > limit) {
            cooldownCounter += 2;
            cooldownActive = false;
            return;
        }
        cooldownCounter = 260 - limit;
        cooldownActive = true;
    }
}
