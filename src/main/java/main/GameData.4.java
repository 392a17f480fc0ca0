/*
 * Runs the per-frame input state machines of play: updateState advances a dialog-driven sub-state
 * held in action2, and updateTurn walks a post-battle sequence chosen by dead and, for each
 * target, by armour. That sequence moves pending points from counts into cityStats row 1 and turns
 * them into levels in row 0, capped at 20. It then either rolls a random reward or offers each
 * entry of targetList a choice, and finally pages through eventList pairs before dispatchOrders.
 * Every dialog stage follows one pattern: advance Display on a key press, and only when it is
 * inactive on its last line, clear the script and move on.
 */
package main;

import unnamed.ArrayUtil;
import unnamed.KeyInput;
import unnamed.MidiPlayer;
import unnamed.Viewport;

public final class GameData {
    Display screen;
    Viewport inputState;
    protected static MidiPlayer helper = new MidiPlayer();
    protected static byte state;
    private static byte cancelCode;
    protected static byte homeState;
    protected static byte chapter;
    protected static short actionBuffer;
    protected byte secondTick;
    protected static boolean dirty;
    protected static int cursorCol;
    protected static boolean paused = false;
    protected static byte kind;
    protected static int fatigueBase;
    protected static byte lastItem;
    protected static int gold;
    protected static int exp;
    /**
     * Indexes 5, 7, 14, 15 and 16 are read in updateState; a zero there in chapter 0 lets the
     * matching beginTurn run.
     */
    protected static byte[] flags = new byte[23];
    protected static byte commandRow;
    protected static byte commandCol;
    TurnState battle;
    Battle battleModel;
    static short battleTimer;
    static byte action2;
    static int battleCounter;
    byte coins;
    private static int currentTrack;

    /**
     * State that case 10 of updateState returns to once its dialog has ended.
     */
    private byte action;
    protected static byte pendingState2;
    byte attackPower;
    /**
     * Stage of updateTurn: 0 start, 1 point transfer, 2 level-up, 3 level-up pages, 4 per-target
     * choices, 5 and 6 event pages, 7 to 10 results of rollOutcome.
     */
    protected byte dead = 0;
    int moveCounter;
    int randomRate;
    /**
     * Filled in stage 2 together with cityCursor: position n holds a slot that gained a level
     * here, and the level it had before is at the same position there; pathPos pages through them
     * in stage 3.
     */
    byte[] cityOrder;
    byte[] cityCursor;
    byte pathPos;
    /**
     * A row is picked by neighbour count minus one, capped at the last row. Each row holds the
     * percent band that removes a candidate, then the width of the band that adds it to
     * targetList.
     */
    private byte[][] cityChoices = new byte[][]{{40, 60}, {30, 60}, {20, 50}, {10, 40}, {10, 30}, {0, 20}};
    /**
     * Targets awaiting a decision; rebuilt empty by buildCandidates each time it runs.
     */
    byte[] targetList;
    /**
     * Index into targetList of the target whose choice is open; advanceStep moves it forward.
     */
    byte exp2;
    /**
     * Sub-stage while dead is 4: 0 wait, 1 three-way choice, 2 and 3 answer dialogs, 4 two-way
     * choice, 5 closing dialog, 6 timed pause.
     */
    byte armour;
    byte cursorX;
    private boolean useItem;
    /**
     * Flattened (kind, value) pairs; cursorY counts pairs, not bytes.
     */
    byte[] eventList;
    byte cursorY;
    static byte gradeJ;
    static byte gradeK;
    protected byte battleStep = 0;
    protected static byte currentTile;
    protected static byte[] equipSlots;
    protected static int attackerHp;
    protected static boolean hurt = false;
    protected static byte[] candidateTargets;
    static boolean inBattle;
    protected static General activeGroup;
    protected static General[] groups;
    /**
     * Targets sent through the last option of either choice menu; each choice appends once, and
     * duplicates are not checked.
     */
    private static byte[] blocked = new byte[0];
    /**
     * Row 0 holds each slot's level and row 1 its accumulated points.
     */
    protected static int[][] cityStats;
    byte[] eventPairs;
    /**
     * Points still pending per slot; they are drained into cityStats row 1 by updateMoveCounter or
     * all at once in stage 1.
     */
    static int[] counts;
    /**
     * Indexed by event kind: a pair is kept only when its value is above this weight, so kind 0
     * needs 2 or more, while kind 2 needs only 1.
     */
    static byte[] baseWeights = {1, 1, 0, 0, 0, 0};
    byte[] lootTable;
    protected byte confirmState;
    protected byte confirmKind;
    protected byte confirmChoice;
    /**
     * Both entries are set to 24 just before confirm state 51 is entered.
     */
    private byte[] choiceFlags = new byte[2];
    private static byte allyFlag;

    /**
     * Handles one frame of input for the action2 sub-state. Dialog cases page text on a key and
     * act only once the script has finished. Two global keys are then checked every frame, even on
     * a frame where a case has already changed state.
     */
    private void updateState() {
        switch (action2) {
            case 1:
                if (KeyInput.isPressed(262176)) {
                    Display.updateDialogState();
                    if (Display.active == false) {
                        // Acting only on the last line lets earlier lines be paged by
                        // updateDialogState alone.
                        if (Display.dialogIndex == Display.dialogScript.length - 1) {
                            Display.dialogScript = null;
                            Display.dialogIndex = 0;
                            Display.unloadDialogImages();
                            // showBanner returns 1 when it queued choice text, which needs the
                            // second dialog stage of case 2.
                            if (this.showBanner() != 0) {
                                this.action2 = 2;
                            } else {
                                this.action2 = 3;
                            }
                            // battleCounter is reset on every sub-state change, so each new stage
                            // counts from zero.
                            battleCounter = 0;
                        }
                    }
                }
                break;
            case 2:
                if (KeyInput.isPressed(262176)) {
                    Display.updateDialogState();
                    if (Display.active == false) {
                        if (Display.dialogIndex == Display.dialogScript.length - 1) {
                            Display.dialogScript = null;
                            Stage.dialogText = null;
                            Display.unloadDialogImages();
                            this.action2 = 3;
                            battleCounter = 0;

                            // The checks run in order, so at most one tutorial turn starts. Each
                            // needs chapter 0, its flag still zero and a planned action, and state
                            // 11 then waits for its panel. When none match, action2 stays at 3.
                            if (GameData.chapter == 0 && GameData.flags[5] == 0 && Planner.plannedAction != null && Planner.plannedAction[0] == 1 && Planner.plannedAction[3] == 6) {
                                this.beginTurn((byte) 5, true);
                                this.action2 = 11;
                            } else if (GameData.chapter == 0 && GameData.flags[7] == 0 && Planner.plannedAction != null) {
                                this.beginTurn((byte) 7, true);
                                this.action2 = 11;
                            } else if (GameData.chapter == 0 && GameData.flags[14] == 0 && Planner.plannedAction != null && Planner.plannedAction[0] == 1 && priceTable[Planner.plannedAction[3]] > 0) {
                                this.beginTurn((byte) 14, true);
                                this.action2 = 11;
                            } else if (GameData.chapter == 0 && GameData.flags[15] == 0 && Planner.plannedAction != null && Planner.plannedAction[0] == 4 && priceTable[Planner.plannedAction[3]] > 0) {
                                this.beginTurn((byte) 15, true);
                                this.action2 = 11;
                            } else if (GameData.chapter == 0 && GameData.flags[16] == 0 && Planner.plannedAction != null && (Planner.plannedAction[0] == 1 || Planner.plannedAction[0] == 4) && priceTable[Planner.plannedAction[3]] <= 0) {
                                this.beginTurn((byte) 16, true);
                                this.action2 = 11;
                            }
                        }
                    }
                    break;
                }

                break;
            case 5:
                if (!paused && !dirty) {
                    battleModel.updateActorControl();
                }
                break;
            case 10:
                if (KeyInput.isPressed(262176)) {
                    Display.updateDialogState();
                    if (Display.active == false) {
                        if (Display.dialogIndex == Display.dialogScript.length - 1) {
                            Display.dialogScript = null;
                            Display.dialogIndex = 0;
                            Display.unloadDialogImages();
                            battleCounter = 0;
                            GameData.setState(this.action);
                        }
                    }
                }
                break;
            case 11:
                // Waits until panelCounter reaches 30. commandRow then picks the next sub-state,
                // and any value not listed leaves action2 at 11 while finishRound still runs.
                if (Display.panelCounter >= 30) {
                    if (GameData.commandRow == 5 || GameData.commandRow == 14 || GameData.commandRow == 15 || GameData.commandRow == 16) {
                        this.action2 = 3;
                    } else if (GameData.commandRow == 6 || GameData.commandRow == 21) {
                        this.action2 = 5;
                    } else if (GameData.commandRow == 7) {
                        this.action2 = 3;
                    }

                    battleCounter = 0;
                    finishRound();
                }
                break;
        }

        // The first key resets both grades and opens state 18 with homeState 11 for the return.
        if (KeyInput.isPressed(65536)) {
            GameData.homeState = 11;
            GameData.gradeK = 0;
            GameData.gradeJ = 0;
            GameData.setState((byte) 18);
        } else if (KeyInput.isPressed(131072)) {
            // Saves the current state in coins before switching to menu state 34.
            this.coins = GameData.state;
            this.screen.menuVisible = true;
            helper.close();
            GameData.setState((byte) 34);
        }
    }

    /**
     * Looks up a dialog in gridLinks, with the active actor's spareByte as row and the opponent's
     * as column. It uses table 1 when the actor wasSolid and table 2 otherwise, and a negative
     * entry means no dialog. It returns 1 only when a dialog was set, and opponents with spareByte
     * 6 or more never get one.
     */
    private byte applyTileAction() {
        if (battleModel.opponent.spareByte < 6) {
            if (Battle.activeActor.wasSolid) {
                if (this.screen.gridLinks[Battle.activeActor.spareByte][1][battleModel.opponent.spareByte] >= 0) {
                    Display.setDialog(this.screen.dialogue[this.screen.gridLinks[Battle.activeActor.spareByte][1][battleModel.opponent.spareByte]]);
                    return 1;
                }
            } else if (this.screen.gridLinks[Battle.activeActor.spareByte][2][battleModel.opponent.spareByte] >= 0) {
                Display.setDialog(this.screen.dialogue[this.screen.gridLinks[Battle.activeActor.spareByte][2][battleModel.opponent.spareByte]]);
                return 1;
            }
        }

        return 0;
    }

    /**
     * Queues Stage.dialogText and draws the choice labels for the current dialog line, returning 1
     * only when Stage has choice indices. One label is drawn at x 120, two at x 90 and 150, all at
     * y 210, and zero labels draw nothing but still return 1.
     */
    private byte showBanner() {
        if (Stage.choiceIndices != null && Stage.choiceIndices.length > 0) {
            Display.setDialog(Stage.dialogText);
            byte count;
            if ((count = (byte) Stage.choiceTexts[Stage.choiceIndices[Display.dialogIndex]].length) > 0) {
                if (count == 1) {
                    this.screen.drawText(Stage.choiceTexts[Stage.choiceIndices[Display.dialogIndex]][0], 120, 210);
                } else {
                    this.screen.drawText(Stage.choiceTexts[Stage.choiceIndices[Display.dialogIndex]][0], 90, 210);
                    this.screen.drawText(Stage.choiceTexts[Stage.choiceIndices[Display.dialogIndex]][1], 150, 210);
                }
            }
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Cycles 0 to 59: the step from 59 to 60 resets to 0, so the byte never overflows.
     */
    protected final void tickSecond() {
        this.secondTick++;
        if (this.secondTick > 59) {
            this.secondTick = 0;
        }
    }

    /**
     * Moves the help cursor: two key masks change the entry within the current section, and two
     * change the section and reset the entry to 0. Cancel resets both and returns to state
     * cancelCode.
     */
    private void moveCursor() {
        if (KeyInput.isPressed(4100)) {
            this.screen.alertLevel--;
        } else if (KeyInput.isPressed(8448)) {
            this.screen.alertLevel++;
        } else if (KeyInput.isPressed(16400)) {
            this.screen.mapType--;
            this.screen.alertLevel = 0;
        } else if (KeyInput.isPressed(32832)) {
            this.screen.mapType++;
            this.screen.alertLevel = 0;
        } else if (KeyInput.isPressed(131072)) {
            this.screen.mapType = 0;
            this.screen.alertLevel = 0;
            GameData.setState(GameData.cancelCode);
        }

        // wrap both cursor coordinates around the help text table
        this.screen.mapType = (byte) ((this.screen.mapType + this.screen.helpTexts.length) % this.screen.helpTexts.length);
        // This must follow the section wrap, because the entry count comes from the section that
        // was just chosen.
        this.screen.alertLevel = (byte) ((this.screen.alertLevel + this.screen.helpTexts[this.screen.mapType].length) % this.screen.helpTexts[this.screen.mapType].length);
    }

    /**
     * Steps helper.volume within 0 to 4, replays state music after each step, and applies the
     * volume on every call; cancel returns to state cancelCode.
     */
    private static void adjustSpeed() {
        // Checked before the keys, so on a frame where volume rises from zero, playStateMusic
        // still sees currentTrack at -1.
        if (helper.volume <= 0) {
            currentTrack = -1;
        }

        if (KeyInput.isPressed(16400)) {
            if (helper.volume > 0) {
                helper.volume--;
            }
            playStateMusic();
        } else if (KeyInput.isPressed(32832)) {
            if (helper.volume < 4) {
                helper.volume++;
            }
            playStateMusic();
        }

        helper.applyVolume();

        if (KeyInput.isPressed(131072)) {
            GameData.setState(GameData.cancelCode);
        }
    }

    /**
     * Advances the post-battle sequence one stage per key press, using dead as the stage. Stages
     * 0, 2 and 3 end in the same chain: buildCandidates, then rollOutcome when plannedAction[0] is
     * 2, stage 4 when targets exist, event pages when eventList has pairs, or else dispatchOrders.
     */
    private void updateTurn() {
        if (dead == 0) {
            if (KeyInput.isPressed(327712)) {
                int done = 0;

                for (byte i = 0; i < equipSlots.length + 1; ++i) {
                    byte index;
                    if (i == 0) {
                        index = currentTile;
                    } else {
                        index = equipSlots[i - 1];
                    }

                    // A slot below level 20 means points could still turn into levels, so the
                    // transfer stage runs; when all slots are at 20, transfer and level-up are
                    // skipped.
                    if (index >= 0 && cityStats[0][index] < 20) {
                        done = 1;
                    }
                }

                if (done != 0) {
                    dead = 1;
                } else {
                    buildCandidates();
                    if (Planner.plannedAction[0] == 2) {
                        rollOutcome();
                    } else if (targetList.length > 0) {
                        dead = 4;
                    } else {
                        buildEventList();
                        if (eventList.length / 2 > 0) {
                            showVictoryText();
                        } else {
                            dispatchOrders();
                        }
                    }
                }
            }
        } else if (dead == 1) {
            if (KeyInput.isPressed(327712)) {
                // A key press here finishes the transfer at once, moving every remaining count
                // rather than the one point per call that updateMoveCounter moves.
                cityStats[1][currentTile] += counts[currentTile];
                counts[currentTile] = 0;
                for (byte i = 0; i < equipSlots.length; ++i) {
                    if (equipSlots[i] >= 0 && counts[equipSlots[i]] > 0) {
                        cityStats[1][equipSlots[i]] += counts[equipSlots[i]];
                        counts[equipSlots[i]] = 0;
                    }
                }
                dead = 2;
                return;
            }
        } else if (dead == 2) {
            if (KeyInput.isPressed(327712)) {
                GameData self = this;
                self.cityOrder = new byte[0];
                self.cityCursor = new byte[0];
                self.pathPos = 0;

                for (byte i = 0; i < equipSlots.length + 1; ++i) {
                    int found = 0;
                    byte index;
                    if (i == 0) {
                        index = currentTile;
                    } else {
                        index = equipSlots[i - 1];
                    }

                    if (index >= 0) {
                        // The level before the upgrade, compared afterwards to tell whether this
                        // slot gained anything.
                        byte last = (byte) cityStats[0][index];
                        byte slot = index;
                        int level = cityStats[0][slot];

                        // spend accumulated points on levels until a threshold is not met
                        while (level > 0) {
                            // Each pass pays the threshold for the current level and moves up one.
                            // If levelThreshold(3) were 100 and levelThreshold(4) 200, then 250
                            // points at level 3 would end at level 4 with 150 left. A level of 0
                            // or less never enters the loop.
                            int requirement = levelThreshold(level);
                            if (cityStats[1][slot] < requirement) {
                                cityStats[0][slot] = level;
                                break;
                            }

                            cityStats[1][slot] -= requirement;
                            level++;
                        }

                        // The cap at 20 is applied after the loop, so points already paid for
                        // levels above 20 stay spent.
                        if (cityStats[0][index] > last) {
                            if (cityStats[0][index] > 20) {
                                cityStats[0][index] = 20;
                            }

                            // Both appends happen together, which keeps cityCursor and cityOrder
                            // aligned by position.
                            self.cityCursor = ArrayUtil.append(last, self.cityCursor);
                            self.cityOrder = ArrayUtil.append(index, self.cityOrder);
                        }
                    }
                }

                // Any level gain shows its pages first; the candidate chain runs from stage 3
                // after the last page.
                if (cityOrder.length > 0) {
                    dead = 3;
                    return;
                }

                buildCandidates();
                if (Planner.plannedAction[0] == 2) {
                    rollOutcome();
                    return;
                }

                if (targetList.length > 0) {
                    dead = 4;
                    return;
                }

                buildEventList();
                if (eventList.length / 2 > 0) {
                    showVictoryText();
                } else {
                    dispatchOrders();
                }

                return;
            }
        } else if (dead == 3) {
            if (KeyInput.isPressed(327712)) {
                // Pages by pathPos, and the candidate chain runs only once the last recorded slot
                // has been shown.
                if (pathPos == cityOrder.length - 1) {
                    buildCandidates();
                    if (Planner.plannedAction[0] == 2) {
                        rollOutcome();
                        return;
                    }

                    if (targetList.length > 0) {
                        dead = 4;
                        return;
                    }

                    buildEventList();
                    if (eventList.length / 2 > 0) {
                        showVictoryText();
                        return;
                    }

                    dispatchOrders();
                    return;
                }

                ++pathPos;
                return;
            }
        } else if (dead == 4) {
            if (armour == 0) {
                if (KeyInput.isPressed(327712)) {
                    armour = 1;
                    cursorX = 0;
                }
            } else if (armour == 1) {
                if (KeyInput.isPressed(4100)) {
                    --cursorX;
                } else if (KeyInput.isPressed(8448)) {
                    ++cursorX;
                } else if (KeyInput.isPressed(327712)) {
                    // Option 0 tries to recruit the target, option 1 releases it, and option 2
                    // releases it and also adds it to blocked.
                    switch (cursorX) {
                        case 0:
                            useItem = false;

                            if (Scenario.hasSkill(groups[0], (byte) 50)) {
                                byte[] bonuses = {20, 40, 60, 80};
                            }

                            // An unlocked target goes to confirm screen 51 with kind 6, unless
                            // allyFlag is 1. Otherwise the recruit dialog starts and useItem marks
                            // it as accepted for stage 3.
                            if (Stage.isUnlocked(targetList[exp2]) && allyFlag != 1) {
                                confirmChoice = 0;
                                confirmState = 0;
                                confirmKind = 6;
                                choiceFlags[0] = 24;
                                choiceFlags[1] = 24;
                                GameData.setState((byte) 51);
                            } else {
                                useItem = true;
                                showMessage((byte) 2, targetList[exp2]);
                                armour = 2;
                            }
                            break;
                        case 1:
                            showMessage((byte) 1, targetList[exp2]);
                            Scenario.removeSkill(targetList[exp2]);
                            armour = 5;
                            break;
                        case 2:
                            showMessage((byte) 0, targetList[exp2]);
                            Scenario.removeSkill(targetList[exp2]);
                            blocked = ArrayUtil.append(targetList[exp2], blocked);
                            armour = 5;
                    }
                }

                // Wraps the three options, so -1 becomes 2 and 3 becomes 0.
                cursorX = (byte) ((cursorX + 3) % 3);
                return;
            } else if (armour == 2) {
                if (KeyInput.isPressed(262176)) {
                    Display.updateDialogState();
                    if (Display.active == false && Display.dialogIndex == Display.dialogScript.length - 1) {
                        Display.dialogScript = null;
                        Display.dialogIndex = 0;
                        Display.unloadDialogImages();
                        byte message;
                        // When useItem is true, the target joins groups[0] and is marked in
                        // lootTable; otherwise the refusal message is queued.
                        if (useItem) {
                            message = 3;
                            showMessage(message, targetList[exp2]);
                            Scenario.giveSkill(groups[0], targetList[exp2]);
                            lootTable[targetList[exp2]] = 1;
                        } else {
                            message = 4;
                            showMessage(message, targetList[exp2]);
                        }

                        armour = 3;
                    }
                }
            } else if (armour == 3) {
                if (KeyInput.isPressed(262176)) {
                    Display.updateDialogState();
                    if (Display.active == false && Display.dialogIndex == Display.dialogScript.length - 1) {
                        Display.dialogScript = null;
                        Display.dialogIndex = 0;
                        Display.unloadDialogImages();
                        // An accepted target ends with a timed pause; a refusal leaves only the
                        // release and block choices.
                        if (useItem) {
                            armour = 6;
                            Display.panelCounter = 0;
                        } else {
                            armour = 4;
                            cursorX = 0;
                        }
                    }
                }
            } else if (armour == 4) {
                if (KeyInput.isPressed(4100)) {
                    --cursorX;
                } else if (KeyInput.isPressed(8448)) {
                    ++cursorX;
                } else if (KeyInput.isPressed(327712)) {
                    switch (cursorX) {
                        case 0:
                            showMessage((byte) 1, targetList[exp2]);
                            Scenario.removeSkill(targetList[exp2]);
                            armour = 5;
                            break;
                        case 1:
                            showMessage((byte) 0, targetList[exp2]);
                            Scenario.removeSkill(targetList[exp2]);
                            blocked = ArrayUtil.append(targetList[exp2], blocked);
                            armour = 5;
                    }
                }

                // Same wrap as above over two options, so -1 becomes 1.
                cursorX = (byte) ((cursorX + 2) % 2);
                return;
            } else if (armour == 5) {
                if (KeyInput.isPressed(262176)) {
                    Display.updateDialogState();
                    if (Display.active == false && Display.dialogIndex == Display.dialogScript.length - 1) {
                        Display.dialogScript = null;
                        Display.dialogIndex = 0;
                        Display.unloadDialogImages();
                        advanceStep();
                        return;
                    }
                }
            } else if (armour == 6 && Display.panelCounter >= 30) {
                Display.panelCounter = 0;
                advanceStep();
                return;
            }

            return;
        } else if (dead == 5) {
            if (KeyInput.isPressed(327712)) {
                Display.updateDialogState();
                if (Display.active == false && Display.dialogIndex == Display.dialogScript.length - 1) {
                    Display.dialogScript = null;
                    Display.dialogIndex = 0;
                    Display.unloadDialogImages();
                    dead = 6;
                    return;
                }
            }
        } else if (dead == 6) {
            if (KeyInput.isPressed(327712)) {
                // cursorY counts pairs: an eventList of 6 bytes gives pages 0, 1 and 2, and the
                // third key press after the last page dispatches.
                if (cursorY + 1 < eventList.length / 2) {
                    ++cursorY;
                    showVictoryText();
                } else {
                    dispatchOrders();
                }
            }
        } else if (dead <= 10 && KeyInput.isPressed(327712)) {
            dispatchOrders();
            return;
        }
    }

    /**
     * Picks one reward with percent weights: 10, 50, 20 and 20 when targets exist, or 10, 60, 30
     * and 0 when they do not. The chosen outcome sets dead to the matching result stage, from 7 to
     * 10.
     */
    private void rollOutcome() {
        byte[] bonuses = new byte[4];
        if (targetList.length > 0) {
            bonuses[0] = 10;
            bonuses[1] = 50;
            bonuses[2] = 20;
            bonuses[3] = 20;
        } else {
            bonuses[0] = 10;
            bonuses[1] = 60;
            bonuses[2] = 30;
        }

        // pick an outcome by cumulative percentage weights
        int roll = ArrayUtil.nextInt(100);
        int sum = 0;
        byte outcome = 0;

        for (byte i = 0; i < bonuses.length; ++i) {
            sum += bonuses[i];
            if (roll < sum) {
                outcome = i;
                break;
            }
        }

        switch (outcome) {
            case 0:
                // A level gain; once a slot is already at 20, the gain is turned into experience
                // and shown as result 9.
                ++cityStats[0][currentTile];
                dead = 7;
                if (cityStats[0][currentTile] > 20) {
                    cityStats[0][currentTile] = 20;
                    moveCounter = ArrayUtil.nextInt(2000, 5000);
                    exp += moveCounter;
                    dead = 9;
                }
                break;
            case 1:
                randomRate = ArrayUtil.nextInt(1000, 10000);
                // Gold is capped at attackerHp, so a roll that would pass it sets gold to exactly
                // that value.
                if (gold + randomRate > attackerHp) {
                    gold = attackerHp;
                } else {
                    gold += randomRate;
                }

                dead = 8;
                return;
            case 2:
                moveCounter = ArrayUtil.nextInt(2000, 5000);
                exp += moveCounter;
                dead = 9;
                return;
            case 3:
                // Only reachable when targets exist, because its weight is 0 otherwise; it
                // recruits the first target outright.
                Scenario.giveSkill(groups[0], targetList[0]);
                lootTable[targetList[0]] = 1;
                dead = 10;
        }
    }

    /**
     * After the last target's choice, the sequence moves on to event pages or dispatch. Otherwise
     * the next target opens with its choice menu reset to sub-stage 0.
     */
    private void advanceStep() {
        if (exp2 >= targetList.length - 1) {
            buildEventList();
            if (eventList.length / 2 > 0) {
                showVictoryText();
            } else {
                dispatchOrders();
            }
        } else {
            ++exp2;
            armour = 0;
        }
    }

    /**
     * Queues a single-line dialog. Kinds 0 to 2 are spoken by groups[0], using its index plus 60
     * as the speaker key, and kinds 3 and 4 are spoken by value itself. Any other kind queues a
     * line whose fields stay null.
     */
    private static void showMessage(byte messageKind, byte value) {
        String[][] dialog = new String[1][2];
        if (messageKind == 0) {
            dialog[0][0] = String.valueOf(indexOfGroup(groups[0]) + 60);
            dialog[0][1] = "此人若不早除必有后患，斩其首级以除后患！";
        } else if (messageKind == 1) {
            dialog[0][0] = String.valueOf(indexOfGroup(groups[0]) + 60);
            dialog[0][1] = "我念将军真英雄，放将军回营，只盼日后回心转意！";
        } else if (messageKind == 2) {
            dialog[0][0] = String.valueOf(indexOfGroup(groups[0]) + 60);
            dialog[0][1] = "我仰慕将军很久，若能得将军相助，必能成就大事！";
        } else if (messageKind == 3) {
            dialog[0][0] = String.valueOf(value);
            dialog[0][1] = "败军之将，能蒙此错爱，诚惶诚恐。日后必全力以赴。";
        } else if (messageKind == 4) {
            dialog[0][0] = String.valueOf(value);
            dialog[0][1] = "多说无益，大丈夫怎能背信弃义，弃主求荣！";
        }

        Display.setDialog(dialog);
    }

    /**
     * Called repeatedly during stage 1 and moves at most one point per slot per call, so the
     * transfer shows as a count-up. When no slot had anything left, it moves to stage 2.
     */
    private void updateMoveCounter() {
        if (dead == 1) {
            int done = 1;
            if (counts[currentTile] > 0) {
                --counts[currentTile];
                ++cityStats[1][currentTile];
                done = 0;
            }

            for (byte i = 0; i < equipSlots.length; ++i) {
                if (equipSlots[i] >= 0 && counts[equipSlots[i]] > 0) {
                    --counts[equipSlots[i]];
                    ++cityStats[1][equipSlots[i]];
                    done = 0;
                }
            }

            if (done != 0) {
                dead = 2;
            }
        }
    }

    /**
     * Rebuilds targetList from the planned action and resets the per-target choice state. Action 1
     * rolls each candidate against a cityChoices row, and action 2 takes the single neighbour in
     * the planned direction. Any other action, or no plan, leaves the list empty.
     */
    private void buildCandidates() {
        targetList = new byte[0];
        exp2 = 0;
        armour = 0;
        cursorX = 0;
        if (Planner.plannedAction != null) {
            switch (Planner.plannedAction[0]) {
                case 1:
                    General group = groupByIndex(Planner.plannedAction[2]);
                    // For example, 3 neighbours give row 2, {20, 50}: rolls below 20 remove the
                    // candidate, and rolls from 20 up to 69 plus any bonus add it.
                    byte intel = group.neighbors.length - 1 < cityChoices.length ? (byte) (group.neighbors.length - 1) : (byte) (cityChoices.length - 1);
                    if (intel < 0) {
                        intel = 0;
                    }

                    byte bonus = 0;
                    if (Scenario.hasSkill(groups[0], (byte) 54)) {
                        byte[] bonuses = {10, 20, 30, 40};
                        // Holding skill 54 widens the add band by 10 to 40 points, chosen by the
                        // tier of stat 54's level.
                        bonus = bonuses[Stage.tierOf(cityStats[0][54])];
                    }

                    for (byte i = 0; i < candidateTargets.length; ++i) {
                        // In chapter 0, only candidates with an id above 5 are rolled.
                        if (chapter != 0 || candidateTargets[i] > 5) {
                            byte roll;
                            if ((roll = (byte) ArrayUtil.nextInt(100)) < cityChoices[intel][0]) {
                                // Removal only happens when the group has more than one adjacent
                                // id.
                                if (group.adjacentIds.length > 1) {
                                    Scenario.removeSkill(candidateTargets[i]);
                                }
                            } else if (roll < cityChoices[intel][0] + cityChoices[intel][1] + bonus) {
                                targetList = ArrayUtil.append(candidateTargets[i], targetList);
                            }
                        }
                    }

                    // When targets reach or exceed the group's adjacent ids, one random target is
                    // dropped, so at least one adjacent id always stays unlisted.
                    if (group.adjacentIds.length - targetList.length <= 0) {
                        if (targetList.length > 0) {
                            targetList = ArrayUtil.removeValue(targetList[ArrayUtil.nextInt(targetList.length)], targetList);
                        } else {
                            targetList = new byte[0];
                        }
                    }
                    break;
                case 2:
                    // The planned value is turned into a slot of activeGroup's adjacent ids, and a
                    // negative id there means no target.
                    byte slot = (byte) toSlot(Planner.plannedAction[3]);
                    if (activeGroup.adjacentIds[slot] >= 0) {
                        targetList = ArrayUtil.append(activeGroup.adjacentIds[slot], targetList);
                    }
                    break;
            }

        }
    }

    /**
     * Collects the event pages for action 1 only. buildDescription fills eventPairs, and each
     * (kind, value) pair above its base weight is copied in the same order.
     */
    private void buildEventList() {
        eventList = new byte[0];
        cursorY = 0;
        if (Planner.plannedAction != null) {
            if (Planner.plannedAction[0] == 1) {
                buildDescription(Planner.plannedAction[3]);
                if (eventPairs.length / 2 > 0) {
                    // keep only the (kind, value) pairs above their base weight
                    for (byte i = 0; i < eventPairs.length; i += 2) {
                        if (eventPairs[i + 1] > baseWeights[eventPairs[i]]) {
                            eventList = ArrayUtil.append(eventPairs[i], eventList);
                            eventList = ArrayUtil.append(eventPairs[i + 1], eventList);
                        }
                    }
                }
            }
        }
    }

}
