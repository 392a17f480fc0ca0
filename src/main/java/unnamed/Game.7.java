/*
 * Runs the per-frame logic for several game states and keeps their shared data in static fields.
 * Handlers read key presses, update counters such as menuRow, buyMode, frameCount and animState,
 * and move on through setGameState. A menu choice fills TurnController.plannedAction.
 * handleAttackAction turns that action into dialog and a pendingMove, and updateBattleState then
 * steps through the animation, applies the tag and waits for the dialog to end before picking the
 * next state. initRegions must run before any of this, because nearly every handler reads
 * generals, and element 0 of that array is the one whose tags and neighbors drive stage progress.
 */
package unnamed;

public final class Game {
    public SoundManager sound;
    public static byte gameMode;
    public static byte defaultMenuItem;
    public static byte stage;
    public static byte battleState;
    public static short frameCount;
    public static int turnCount;
    public static boolean seExists;
    public static boolean gameInited = false;
    public static byte language;
    public static byte cursorRow;
    public static byte currentItem;
    public static byte rank;
    public static int balance;
    /**
     * One entry per event id; startEvent is only called for an id whose entry is still 0 (ids 8
     * and 10 here).
     */
    public static byte[] eventFlags = new byte[23];
    public static byte tutorialStep;
    public static byte commandLevel;
    public static boolean eventRepeat;
    public Screen hud;
    public static short stageFlags;
    public byte hasSaveData;
    public static byte selectMode;
    public byte count;
    public byte[] cellTypes;
    private boolean pausedFlag;
    public static String[][][] dialogB;
    public static String[][][] dialogC;
    public static String[][][] dialogD;
    public static byte[] menuOptions;
    public static byte menuRow;
    public static byte buyMode;
    public byte equipSlot;
    /**
     * Gaps between the rounds on which applyTerrainBonus fires; the running sums are 1, 2, 3, 4,
     * 5, 7, 9, 11, 13, 15, 18, 21, 25, 29, 34, 39, 45, 51 and 58.
     */
    public byte[] levelUpBonus = new byte[]{1,1,1,1,1,2,2,2,2,2,3,3,4,4,5,5,6,6,7};
    public static byte animState;
    /**
     * Either null or the pair {pattern index, target}, which updateBattleState uses once in
     * animState 2 and then clears.
     */
    private static byte[] pendingMove;
    public byte animTimer;
    public static byte candidateIndex;
    public static byte candidateCost;
    public static boolean battleOver2;
    public static byte subState;
    public static Unit group0;
    public static Unit forestRegion;
    public static Unit group2;
    public static Unit group3;
    public static Unit bossScene;
    public static Unit bridgeRegion;
    public static Unit cityRegion;
    public static Unit fortRegion;
    public static Unit baseRegion;
    public static Unit[] generals;
    public static int[][] expTable;
    public static byte[][] stageTargets;
    /**
     * Rows are chosen by combatEnv and columns by the tier that getDamageValue computes; row 1
     * gives 10 in every tier.
     */
    public static short[][] costTable = new short[][]{
    	{12,14,17,10},{10,10,10,10}};
    public byte[] matches;
    public byte cursorCol;
    public byte checksumSeed = 41;
    /**
     * Indexed by stage % 3; the end-of-battle branch of updateBattleState raises entries to 1 and
     * then to 2.
     */
    public byte[] cursorPos = new byte[]{1,0,0};
    public byte[] bonusSlots = new byte[3];
    public boolean clockRunning;
    /**
     * Six -1 entries; initRegions resets the array to this same pattern.
     */
    public byte[] blockedTiles = new byte[]{-1,-1,-1,-1,-1,-1};
    public byte lastAction;
    public static byte hoverIndex;
    public static byte endPhase;
    public byte stepCount;
    public byte battlePhase;
    public byte battleAction;
    public byte battleSubAction;
    public byte[] inputDigits = new byte[2];
    public byte battleOutcome;
    /**
     * Indexed by stage % 3; a non-zero entry stops the one-time state-51 event in
     * updateBattleState.
     */
    public static byte[] bonusTurns = new byte[3];
    /**
     * Read as pairs; the state-51 event needs at least one full pair, so an empty or one-byte
     * array skips it.
     */
    public static byte[] monsterIds = new byte[0];
    public static byte eventTriggered;
    public static byte bonusFlag;

    private void handleMenuInput() {
        // During tutorial step 0 at command level 1, only the select key moves the tutorial to
        // level 2; any key press first locks input until SoundManager.waitTimer reaches 30.
        if (battleState == 3 && tutorialStep == 0 && commandLevel == 1) {
            if (eventRepeat) {
                if (SoundManager.waitTimer >= 30) {
                    eventRepeat = false;
                    SoundManager.waitTimer = 0;
                }
                return;
            }
            if (KeyInput.isPressed(327712)) {//cmd:On select
                commandLevel = 2;
                eventRepeat = true;
                SoundManager.waitTimer = 0;
            } else if (KeyInput.isPressed(-1)) {
                eventRepeat = true;
                SoundManager.waitTimer = 0;
                return;
            }
        }
        switch (menuRow) {
        case 0:
            hud.processInput();

            return;
        case 2:
            if (KeyInput.isPressed(327712)) {//cmd:On select
                menuRow = 0;
                defaultMenuItem = 7;
                setGameState((byte) 46);

                return;
            } else if (KeyInput.isPressed(131072)) {//cmd:On clear
                menuRow = 3;

                return;
            }

            break;
        case 3:
            if (KeyInput.isPressed(131072)) {//cmd:On clear
                menuRow = 0;
            }

            break;
        case 1:
            if (KeyInput.isPressed(4100)) {//cmd:On up
                buyMode--;
            } else if (KeyInput.isPressed(8448)) {//cmd:On down
                buyMode++;
            } else {
                if (KeyInput.isPressed(327712)) {//cmd:On select
                    // The action comes from the value stored in Screen.menuItems at the cursor,
                    // not from the cursor position itself.
                    switch (Screen.menuItems[buyMode]) {
                    case 4:
                    case 8:
                        if(Screen.menuItems[buyMode]==4)
                        {
                            // Layout is {kind, pattern index of generals[0], pattern index of the
                            // target's region, target unit}; kind 2 below puts a fixed 8 in the
                            // third slot.
                            TurnController.plannedAction = new byte[]{1,indexOfPattern(generals[0]), indexOfPattern(findRegionOf(Screen.selectedUnit)), Screen.selectedUnit};
                            // In the tutorial this shows the help text for the current step.
                            // Otherwise, on stage 0, a kind-1 action aimed at unit 5 starts event
                            // 10 the first time.
                            if(battleState==3 && tutorialStep == 0 && commandLevel == 2) {
                                eventRepeat = true;
                                String[][] data = new String[1][2];
                                data[0][0] = String.valueOf(1);
                                data[0][1] = sound.helpTexts2[tutorialStep][commandLevel];
                                SoundManager.startDialog(data);
                            }else if( stage == 0 && TurnController.plannedAction[0] == 1 && TurnController.plannedAction[3] == 5 && eventFlags[10] ==0) { startEvent((byte) 10, true); }
                        }
                        else TurnController.plannedAction = new byte[]{2,indexOfPattern(generals[0]),8,Screen.selectedUnit};
                        // Kinds 1 and 2 both set up the battle before switching state; kind 3 goes
                        // straight to handleAttackAction with -1 as its region.
                        initBattle();setGameState((byte) 9);
                        break;
                    case 5:
                        TurnController.plannedAction = new byte[]{3,indexOfPattern(generals[0]), -1, Screen.selectedUnit};
                        handleAttackAction();
                        break;
                    case 6:
                        setGameState((byte) 20);
                        break;
                    case 7:
                        equipSlot = 0;
                        setGameState((byte) 41);
                        break;
                    default:
                        break;
                    }

                    // Every select press, including one on a value with no case, closes the list
                    // and puts the cursor back on the first entry.
                    buyMode = 0;
                    menuRow = 0;
                } else if (KeyInput.isPressed(131072)) {//cmd:On clear
                    buyMode = 0;
                    menuRow = 0;
                }
            }

            // Wraps the cursor at both ends: with 4 entries, -1 becomes (-1+4)%4 = 3 and 4 becomes
            // 0.
            buyMode = (byte) ((buyMode+Screen.menuItems.length)%Screen.menuItems.length);

            return;
        default:
            return;
        }
    }

    /**
     * On the clear key, returns to state 7 with the menu closed.
     */
    private void resetMenu() {
        if (KeyInput.isPressed(131072)) {//cmd:On clear
            menuRow = 0;
            buyMode = 0;
            setGameState((byte) 7);
        }

    }

    private void scrollList() {
        if (KeyInput.isPressed(4100)) {//cmd:On up
            equipSlot--;
        } else if (KeyInput.isPressed(8448)) {//cmd:On down
            equipSlot++;
        } else if (KeyInput.isPressed(131072)) {//cmd:On clear
            equipSlot = 0;
            menuRow = 0;
            buyMode = 0;
            setGameState((byte) 7);
        }

        // matches holds two bytes per entry, so the list has matches.length/2 rows; with 6 bytes
        // (3 rows), -1 wraps to 2 and 3 wraps to 0.
        equipSlot = (byte) ((equipSlot+matches.length/2)%(matches.length/2));
    }

	private void updateIntro() {
		hud.update();

		// The frame counter stops while the screen transition runs, so the timed steps below
		// always happen after it ends.
		if (Screen.transitionActive) {
			return;
		}

        frameCount++;

        // For all three steps to run, frameCount must be below 10 on entry. Frames 10, 14 and 18
        // each run one step, and frame 20 resets the turn and moves on to state 5.
        if (frameCount < 20) {
            switch (frameCount) {
            case 10:
                balance += sumCosts(generals[0]);
                break;
            case 14:
                refreshChosen();
            	break;
            case 18:
            	rebuildAssignment();
            	break;
            default:
                break;
            }

            return;
        }
        TurnController.resetTurn();
        setGameState((byte) 5);
	}

	/**
	 * Counts up to 20 frames, then returns to state 5 with battleState cleared.
	 */
	private void tickAnimation() {
		frameCount++;

        if (frameCount >= 20) {
            setGameState((byte) 5);
            battleState = 0;
        }

    }

	private void updateTurnTimer() {
		hud.update();

		if (Screen.transitionActive) {
			return;
		}

        frameCount++;
        if (frameCount < 20) {
            switch (frameCount) {
            case 10:
                // When every target of the current rank is tagged, this frame skips the clock tick
                // and the attackCount reset. The skip happens even at the last rank, where rank
                // does not grow.
                if (canAdvanceStage()) {
                	if(rank < stageTargets.length - 1)
                	{
                		rank ++;
                        // Only the showStage call depends on stage 0 and rank 3; the round reset
                        // and the event reload run on every rank increase.
                        if(stage == 0 && rank == 3)
                    	Screen.showStage(stage);
                		TurnController.round = 0;
                        EventScript.loadEvents(stage, rank);
                	}break;
                   }
                TurnController.tickClock();
                TurnController.attackCount = 0;
                Screen.setPending(true);

                break;
            // Frame 14 may raise expTable values when the current round matches one of the
            // levelUpBonus sums.
            case 14:
                applyTerrainBonus();
               break;
            default:
                break;
            }

            return;
        }

        if (Screen.transitionActive) {
            return;
        }
        // The record is saved before the next state is chosen, so both exits below start from
        // saved data.
        saveFullRecord();
        // On stage 0, a third rank with battleOutcome 0 goes to state 51 instead of state 4, after
        // battle fields, selectMode and inputDigits (3, 4) have been set up.
        if(stage == 0 && rank == 3 && battleOutcome == 0) {
        	battleSubAction = 0;battlePhase=0;battleAction=0;selectMode = 2;inputDigits[0] = 3; inputDigits[1] = 4;
            setGameState((byte) 51);
            return;
        }
        setGameState((byte) 4);
	}

	private void applyTerrainBonus() {
        // Only stages from 3 up gain the bonus.
        if (stage >= 3) {
            int targetRound = 0;

            // Stops at the first running sum equal to the current round, so one call raises each
            // entry by at most one.
            for (int bonusIndex = 0; bonusIndex < levelUpBonus.length; bonusIndex++) {
                targetRound += levelUpBonus[bonusIndex];
                if (targetRound == TurnController.round) {
                    // Starts from every index 0 to 54 and passes the list through
                    // MathUtil.mergeInto once for each entry in generals[0].neighbors.
                    byte[] chosenCities = new byte[55];

                    for (byte city = 0; city < chosenCities.length; city++) {
                        chosenCities[city] = city;
                    }

                    for (byte pattern = 0; pattern < generals[0].neighbors.length; pattern++) {
                    	chosenCities = MathUtil.mergeInto(generals[0].neighbors[pattern], chosenCities);
                    }

                    if (chosenCities.length > 0) {
                        for (byte city = 0; city < chosenCities.length; city++) {
                            expTable[0][chosenCities[city]]++;

                            // Each listed index gains 1 and is capped at 20: 19 becomes 20, and 20
                            // stays 20.
                            if (expTable[0][chosenCities[city]] > 20) {
                                expTable[0][chosenCities[city]] = 20;
                            }
                        }

                        return;
                    }

                    return;
                }
            }
        }
    }

	private void handleAttackAction() {
		// plannedAction[0] picks the branch. Every branch ends in state 28, with animState 0 when
		// a move must be animated and 2 when only the dialog is left.
		switch (TurnController.plannedAction[0]) {
        case 1:
            if (battleOver2) {
                // On stages 0 to 2, the last dialogB entry is used when generals has two elements
                // and generals[1] holds exactly one position. Otherwise dialogB[rank] is used when
                // this target completes the rank's set, and a random dialogC entry in any other
                // case.
                if (stage == 0 || stage == 1 || stage == 2) {
                    if ((generals.length == 2) && (generals[1].positions.length == 1)) {
                    	showBattleMessage(dialogB[dialogB.length - 1], (byte)0);
                    }
                    else if (isStageRegionOwned(TurnController.plannedAction[3])) {
                    	showBattleMessage(dialogB[rank], (byte)0);
                    } else {
                    	showBattleMessage(dialogC[MathUtil.randomIndex(dialogC[0].length)],(byte)0);
                    }
                }
                else if ((generals.length == 2) && (generals[1].positions.length == 1)) {
                	showBattleMessage(dialogB[dialogB.length - 1], (byte)0);

                } else {
                	showBattleMessage(dialogC[MathUtil.randomIndex(dialogC[0].length)],(byte)0);
                }

                // The tag for the target is not added here; updateBattleState adds it after the
                // cursor animation.
                pendingMove = new byte[]{TurnController.plannedAction[1], TurnController.plannedAction[3]};
                animState = 0;

                Screen.setTarget(TurnController.plannedAction[3],true);

            } else {
            	// When battleOver2 is false, a random dialogD entry plays with no move, and
            	// animState 2 skips the cursor animation.
            	SoundManager.startDialog(dialogD[MathUtil.randomIndex(dialogD.length)]);
                pendingMove = null;
                animState = 2;
            }

            setGameState((byte) 28);

            break;
        case 2:
            if (battleOver2) {
            	SoundManager.startDialog(dialogC[MathUtil.randomIndex(dialogC.length)]);
            } else {
            	SoundManager.startDialog(dialogD[MathUtil.randomIndex(dialogD.length)]);
            }

            animState = 2;
            pendingMove = null;
            setGameState((byte) 28);

            break;
        case 3:
            if (stage == 0 || stage == 1 || stage == 2) {
                // The final dialog is chosen when generals[0] holds one position fewer than
                // Screen.stageCount.
                if (generals[0].positions.length == Screen.stageCount - 1) {
                	showBattleMessage(dialogB[dialogB.length - 1], (byte)0);
                }
                else if (isStageRegionOwned(TurnController.plannedAction[3])) {
                	showBattleMessage(dialogB[rank], (byte)0);
                } else {
                	showBattleMessage(dialogC[MathUtil.randomIndex(dialogC[0].length)],(byte)0);
                }
            } else {
                if (generals[0].positions.length == Screen.stageCount - 1) {
                	showBattleMessage(dialogB[dialogB.length - 1], (byte)0);
                }  else {
                	showBattleMessage(dialogC[MathUtil.randomIndex(dialogC[0].length)],(byte)0);
                }
            }

            pendingMove = new byte[]{TurnController.plannedAction[1], TurnController.plannedAction[3]};
            animState = 0;
            // eventId is set so that the cursor target and later code follow the same unit.
            TurnController.eventId = TurnController.plannedAction[3];

            Screen.setTarget(TurnController.eventId,true);
            setGameState((byte) 28);

            break;
        case 4:
            if (battleOver2) {
            	SoundManager.startDialog(dialogC[MathUtil.randomIndex(dialogC.length)]);
                pendingMove = null;
                animState = 2;
            } else {
            	// Mode 1 gives the second message prefix, and the move is still applied after the
            	// animation.
            	showBattleMessage(dialogD[MathUtil.randomIndex(dialogD.length)], (byte)1);
                pendingMove = new byte[]{TurnController.plannedAction[1], TurnController.plannedAction[3]};
                animState = 0;
            }

            setGameState((byte) 28);

            break;
        default:
            break;
        }
	}

	/**
	 * Returns true when every target of the current rank is either the given region or already
	 * tagged on generals[0]. With targets {3, 7} and only 7 tagged, region 3 gives true and region
	 * 5 gives false. A null table gives false, and an empty rank row gives true.
	 */
	private boolean isStageRegionOwned(byte region) {
        if (stageTargets == null) {
            return false;
        }

        for (byte index = 0; index < stageTargets[rank].length; index++) {
            if ((stageTargets[rank][index] != region) && !EventScript.hasTag(generals[0], stageTargets[rank][index])) {
                return false;
            }
        }

        return true;
    }

    private void showBattleMessage(String[][] baseMessages, byte mode) {
        // One extra row is added at the front for the headline, and the given rows follow it.
        String[][] messages = new String[baseMessages.length + 1][2];

        // Stages that differ by 3 share a code in the first column; other stages leave it null.
        switch (stage) {
        case 0:
        case 3:
            messages[0][0] = String.valueOf(64);
            break;
        case 1:
        case 4:
            messages[0][0] = String.valueOf(63);
            break;
        case 2:
        case 5:
            messages[0][0] = String.valueOf(66);
            break;
        default:
            break;
        }

        if (mode == 0) {
            // The text is a fixed prefix, picked by mode, followed by the name of the target city
            // from plannedAction[3].
            messages[0][1] = (new StringBuffer()).append("我军占领&").append(SoundManager.cityNames[TurnController.plannedAction[3]]).append("。").toString();
        } else {
            messages[0][1] = (new StringBuffer()).append("我军失守&").append(SoundManager.cityNames[TurnController.plannedAction[3]]).append("。").toString();
        }

        for (byte index = 1; index < messages.length; index++) {
            // Rows are the same arrays as in baseMessages, so changing a row here would also
            // change the dialog table.
            messages[index] = baseMessages[index - 1];
        }

        SoundManager.startDialog(messages);
    }

    private void updateBattleState() {
        // Stops completely in battleState 3, so the tutorial holds the animation.
        if (battleState == 3) {
            return;
        }

        hud.update();

        // animState runs 0 (wait for the transition), 1 (wait 10 step ticks), 2 (apply the pending
        // tag), 3 (wait for the dialog) and then either 4, where it stays idle, or the end
        // sequence 5 to 6.
        switch (animState) {
        case 0:
            if (!Screen.transitionActive) {
            	Screen.stepTicks = 0;
                animState = 1;
            }

            return;
        case 1:
            if (Screen.stepTicks < 10) {
                break;
            }

            animState = 2;

            return;
        case 2:
            animState = 3;
            if (pendingMove == null) {
                return;
            }
            EventScript.addTag(patternAt(pendingMove[0]), pendingMove[1]);

            pendingMove = null;
            return;
        case 3:
            // Waits until no dialog is active and the script has reached its last entry.
            if (SoundManager.dialogActive || SoundManager.currentStage != SoundManager.dialogScript.length - 1)
            {
                break;
            }
            else {
                SoundManager.unloadDialogImages();
                animState = 4;
                TurnController.plannedAction = null;
                SoundManager.dialogScript = null;
                // When only one element is left in generals, the end sequence starts instead of
                // normal play.
                if(generals.length <= 1) {
                    // Finishing stage 0 for the first time marks its bonus slot, sets entries 1
                    // and 2 of cursorPos to 1 and sets count to 1. Stages 1 and 2 mark their slot
                    // only when their cursorPos entry is already 1.
                    if(stage == 0 && cursorPos[1] == 0 && cursorPos[2] == 0) {bonusSlots[0] = 1; cursorPos[1] = 1; cursorPos[2] = 1; count = 1; }
                    else if(stage == 1 && cursorPos[1] == 1) bonusSlots[1] = 1;
                    else if(stage == 2 && cursorPos[2] == 1) bonusSlots[2] = 1;
                    // Once all three slots are marked, every cursorPos entry becomes 2 and count
                    // becomes 2, unless the current stage's entry is already 2.
                    if(bonusSlots[0]==1 && bonusSlots[1] == 1 && bonusSlots[2] == 1 && cursorPos[stage % 3] != 2){ cursorPos = new byte[] {2,2,2}; count = 2;}
                    clockRunning = false;animTimer = 0;animState = 5;return;
                }
                // The break after event 8 skips the state choice below and leaves pausedFlag as it
                // is.
                if(stage == 0 && eventFlags[8] == 0 &&  EventScript.hasTag(generals[0], (byte)6)) {startEvent((byte) 8, true);break;}
                // The state-51 event runs at most once, because eventTriggered is set when it
                // starts. It also needs pausedFlag to be false, no bonus turns for this stage and
                // at least one monsterIds pair; otherwise play returns to state 5.
                if(pausedFlag || bonusTurns[stage % 3] != 0 || monsterIds.length/2 <= 0 || eventTriggered != 0) { setGameState((byte) 5); }
                else { eventTriggered = 1;
                    inputDigits[0] = 5;inputDigits[1] = 5;battleSubAction = 0;battlePhase=0;battleAction=3;setGameState((byte) 51);
                }pausedFlag = false;return;
            }
        case 5:
            // Each of states 5 and 6 lasts 11 frames (animTimer must go past 10). After that the
            // lite record is saved and the game moves to state 29.
            animTimer++;
            if(animTimer > 10)
            {
            	animTimer = 0;animState = 6;
            }
            break;
        case 6:
            animTimer++;
            if(animTimer > 10)
            {
            	animTimer = 0;clockRunning = false;
                saveLiteRecord();
                battleState = 0;setGameState((byte) 29);
            }
            break;
        default:
            break;
        }
    }

	private void handleTurnInput() {
		// At tutorial step 8, the event finishes once SoundManager.waitTimer reaches 30 and play
		// returns to state 5; no other input is read.
		if(battleState == 3 && tutorialStep == 8)
		{
			if(SoundManager.waitTimer >= 30) {finishEvent();setGameState((byte) 5);}
			return;
		}
		// Dialog only moves forward while updateBattleState is waiting in animState 3.
		if(animState == 3 &&  KeyInput.isPressed(262176)) SoundManager.updateDialog();
	}

	private void handleUnitSelect() {
		// While an event repeats, only the key with mask 1 is checked, and it finishes the event.
		if(battleState == 3 && eventRepeat)
		{
			if(KeyInput.isPressed(1))
			{
				finishEvent();
			}
			return;
		}
		if (KeyInput.isPressed(4100)) {//cmd:On up
            candidateIndex--;
        } else if (KeyInput.isPressed(8448)) {//cmd:On down
        	candidateIndex++;
        }else if(KeyInput.isPressed(327712)){//cmd:On select
        	currentItem = menuOptions[candidateIndex];
        	setGameState((byte) 22);
        }

        // Wraps like the other lists, then stores in candidateCost the party index whose stance
        // matches the highlighted option.
        candidateIndex = (byte) ((candidateIndex + menuOptions.length) % menuOptions.length);
        candidateCost = findTypeIndex(menuOptions[candidateIndex]);

	}

    /**
     * Returns the first party member whose stance equals type. When none matches it returns 0,
     * which looks the same as a match at index 0.
     */
    private byte findTypeIndex(byte type) {
        for (byte index = 0; index < BattleManager.party.length; index++) {
            if (BattleManager.party[index].stance == type) {
                return index;
            }
        }

        return 0;
    }

    private boolean canAdvanceStage() {
        return allRegionsOwned();
    }

    /**
     * True only when generals[0] carries a tag for every target of the current rank. A null table
     * gives false, and an empty rank row gives true.
     */
    private boolean allRegionsOwned() {
        if (stageTargets == null) {
            return false;
        }

        for (byte index = 0; index < stageTargets[rank].length; index++) {
            if (!EventScript.hasTag(generals[0], stageTargets[rank][index])) {
                return false;
            }
        }

        return true;
    }

    private void tickTimer() {
		hud.update();
	}

    /**
     * Resets subState so that updateSelection starts by waiting for the cursor move that this
     * starts.
     */
    private void startBattle(byte target)
    {
        subState = 0;
        Screen.setTarget(target, true);
    }

    private void updateSelection() {

		switch (subState) {
		// wait for the cursor transition to finish
		case 0:
			hud.update();
			if (!Screen.transitionActive) {
				Screen.stepTicks = 0;
				subState = 1;
				// eventId is taken only after the transition has ended, so it matches the unit the
				// cursor stopped on.
				TurnController.eventId = Screen.selectedUnit;
			}
			break;

		case 1:
			// After 10 further step ticks, the sub-state resets for the next use and the game
			// moves to state 22.
			if (Screen.stepTicks >= 10) {
				Screen.stepTicks = 0;
				subState = 0;
				setGameState((byte) 22);
			}
			break;
		default:
			break;
		}
	}

    public static final Unit findRegionOf(byte unitId) {
        // Searches generals in array order and returns the first that holds the unit. baseRegion,
        // which is not in generals, is checked last, and null means no region holds the unit.
        for (byte c = 0; c < generals.length; c++) {
            for (byte i = 0; i < generals[c].positions.length; i++) {
                if (generals[c].positions[i] == unitId) {
                    return generals[c];
                }
            }
        }

        for (byte i = 0; i < baseRegion.positions.length; i++) {
            if (baseRegion.positions[i] == unitId) {
                return baseRegion;
            }
        }

        return null;
    }

    // picks the cost tier of an item from its gold cost
    public static final short getDamageValue(byte idx, byte combatEnv) {
        // Costs up to 1300 give tier 0, up to 1700 tier 1 and up to 2500 tier 2; above 2500 stays
        // 0. A cost of 1500 with combatEnv 0 gives costTable[0][1] = 14. A non-positive cost gives
        // tier 3 only for the seven listed indices, and 0 for any other.
        int goldIndex = 0;

        if (goldCost[idx] <= 0) {
            if ((idx == 3) || (idx == 5) || (idx == 10) || (idx == 13) || (idx == 19)
                    || (idx == 24) || (idx == 31)) {
                goldIndex = 3;
            }
        } else if (goldCost[idx] <= 1300) {
            goldIndex = 0;
        } else if (goldCost[idx] <= 1700) {
            goldIndex = 1;
        } else if (goldCost[idx] <= 2500) {
            goldIndex = 2;
        }

        return costTable[combatEnv][goldIndex];
    }

    /**
     * The parameter hides the static gameMode field. Each mode creates its own Unit objects, and
     * any Unit a mode does not create keeps the object from an earlier call. The order of generals
     * sets which Unit becomes element 0.
     */
    private void initRegions(byte gameMode) {
        switch (gameMode)
        {
        case 0:

            bossScene = new Unit();
         	bossScene.positions = new byte[] {4};
            bossScene.neighbors = new byte[]{0, 1,34,40};
            cityRegion = new Unit();
         	cityRegion.positions = new byte[] {14, 15, 19, 20, 26, 27, 31, 37, 38,13};
            cityRegion.neighbors = new byte[] {4, 5, 18,19,22,23, 25, 28, 31,48,50,51};
        	group3 = new Unit();
         	group3.positions = new byte[] {5, 9, 10, 12, 16, 17,18,21,25,30};
         	group3.neighbors = new byte[]{2,3,13,15,16,24,27,29,30,32,33,37,38,41,53,54,26};
        	fortRegion = new Unit();
            fortRegion.positions = new byte[] {6};
             	fortRegion.neighbors = new byte[]{12,21};
             	generals        = new Unit[]{
                                bossScene,
                                cityRegion,
                             	group3,
                             	fortRegion
             						};
            break;

        case 1:
             group3 = new Unit();
          	group3.positions = new byte[] {25};
          	group3.neighbors = new byte[]{2,3,15,16};
            bossScene = new Unit();
         	bossScene.positions = new byte[] {4,3};
            bossScene.neighbors = new byte[]{0,20,34,40};
            cityRegion = new Unit();
         	cityRegion.positions = new byte[] {20,19,26,27,31,37,38};
            cityRegion.neighbors = new byte[] {4, 5, 18, 22,23, 25, 28, 31,48};
         	group0 = new Unit();
            group0.positions = new byte[] {9, 10, 16,17};
             	group0.neighbors = new byte[]{6, 17, 26, 32, 33,47,49};
            group2 = new Unit();
         	group2.positions = new byte[] {23,24, 29,33};
         	group2.neighbors = new byte[]{10, 11, 37, 53, 42,43,44,45,46};
         	bridgeRegion = new Unit();
            bridgeRegion.positions = new byte[] {5,0,2};
             	bridgeRegion.neighbors = new byte[]{21, 36};
            forestRegion = new Unit();
            forestRegion.positions = new byte[] {12,18};
             	forestRegion.neighbors = new byte[]{8, 9, 19, 35, 39};
             	generals        = new Unit[]{
                             	group3,
                                bossScene,
                                cityRegion,
                             	group0,
             					group2,
             					bridgeRegion,
             					forestRegion
             						};

             break;

        case 2:
            cityRegion = new Unit();
         	cityRegion.positions = new byte[] {26};
            cityRegion.neighbors = new byte[] {4, 5,22,23};
        	group3 = new Unit();
         	group3.positions = new byte[] {30, 25, 21, 17, 18, 16, 9, 10};
         	group3.neighbors = new byte[]{2,3,13,15,16,24,26,27,29,30,32,33,38};
         	bossScene = new Unit();
         	bossScene.positions = new byte[] {4,3,5};
         	bossScene.neighbors = new byte[]{0,34,40,52};
            group2 = new Unit();
         	group2.positions = new byte[] {36, 35, 34, 31};
            group2.neighbors = new byte[]{10, 11, 37, 42,43,44,45,46, 53};
            bridgeRegion = new Unit();
             	bridgeRegion.positions = new byte[] {2};
             	bridgeRegion.neighbors = new byte[]{21, 36};
            forestRegion = new Unit();
            forestRegion.positions = new byte[] {20,19, 27};
             	forestRegion.neighbors = new byte[]{8, 9, 19,20, 35, 39};
             	generals       = new Unit[]{
									cityRegion,
                             	 group3,
                                bossScene,
             					 group2,
             					bridgeRegion,
             					forestRegion
             						};

            break;

        // Any mode above 2 builds all eight groups; modes 3, 4 and 5 differ only in order, and any
        // other value leaves generals as it was.
        default:

        	bossScene = new Unit();
         	bossScene.positions = new byte[] {5,3,14};
            bossScene.neighbors = new byte[]{0,1,34,40,52,20};

        	group3 = new Unit();
         	group3.positions = new byte[] {25, 21, 18};
         	group3.neighbors = new byte[]{2,3,16,15,27,29,24,38};

        	cityRegion = new Unit();
         	cityRegion.positions = new byte[] {26, 27, 36, 37, 38, 31};
            cityRegion.neighbors = new byte[] {4, 5, 22, 23,51,50,31,48};

        	group0 = new Unit();
         	group0.positions = new byte[] {2,9,16, 17};
             	group0.neighbors = new byte[]{32, 33,26,49,6,17};

        	bridgeRegion = new Unit();
         	bridgeRegion.positions = new byte[] {0};
            bridgeRegion.neighbors = new byte[]{21, 36};

        	fortRegion = new Unit();
         	fortRegion.positions = new byte[] {6};
         	fortRegion.neighbors = new byte[]{12};

        	forestRegion = new Unit();
         	forestRegion.positions = new byte[] {12, 20, 15,4,7, 13, 19};
         	forestRegion.neighbors = new byte[]{19,9, 8, 35, 39};

        	group2 = new Unit();
         	group2.positions = new byte[] {34, 29, 30, 23, 33,35,24};
         	group2.neighbors = new byte[]{37, 53, 10, 11,46,44,43,42, 45};

        	switch (gameMode) {
        	case 3:
             	generals        = new Unit[]{
                                bossScene,
                             	group3,
                                cityRegion,
                             	group0,
             					bridgeRegion,
             					fortRegion,
             					forestRegion,
             					group2
             						};
        		break;

        	case 4:
        		generals        = new Unit[]{
                             	group3,
                                bossScene,
                             	cityRegion,
                             	group0,
             					bridgeRegion,
             					fortRegion,
             					forestRegion,
             					group2
             						};
        		break;

        	case 5:
        		generals        = new Unit[]{
                                cityRegion,
                                bossScene,
                             	group3,
                             	group0,
             					bridgeRegion,
             					fortRegion,
             					forestRegion,
             					group2
             						};
        		break;
        	default:
        		break;
        	}
        	break;
        }

        // Every mode rebuilds baseRegion with the same six positions and six -1 neighbors and
        // clears blockedTiles, so findRegionOf can always fall back on it.
        baseRegion = new Unit();
      	baseRegion.neighbors = new byte[] {-1,-1,-1,-1,-1,-1};
      	baseRegion.positions = new byte[] {1, 8,11,22,28,32};
      	blockedTiles = new byte[] {-1,-1,-1,-1,-1,-1};
	}
}
