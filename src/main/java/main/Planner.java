/*
 * Runs the computer side's turn as a state machine that update() advances once per call, with one
 * state byte on each Unit in GameData.groups. resetState sets every unit to state 0 and switches
 * on solo mode, where only group 0 is processed; finishTurn then moves the game to state 6 or 7.
 * Once group 0 is in state 3, update picks the first unfinished group and leaves solo mode. From
 * then on, each active unit may plan a move with planMove, and states 1 and 2 wait until
 * advancePhase reaches phase 5. setStatus restarts the phase sequence, and phase, statusText,
 * pendingData and plannedAction are shared by all these methods.
 */
package main;

import unnamed.ArrayUtil;

public final class Planner {
  protected static byte activeUnit;
  protected static int turnCount;
  private static boolean soloMode;

  protected static int[] timingPair;

  protected static byte retreatFlag;
  protected static boolean pendingFlag;

  protected static byte[] plannedAction;
  protected static byte stageIndex;
  
  private static boolean specialUsed = false;
  protected static byte phase;
  private static String statusText;
  protected static byte[] pendingData;
  protected static byte lastCode;

  /**
   * Returns the first group whose state is not 3, or 0 if none is found. Group 0 is already in
   * state 3 whenever this is called, so a result of 0 means every unit has finished.
   */
  protected static byte findFreeUnitIndex() {
    for (byte i = 0; i < GameData.groups.length; i++){
      if (GameData.groups[i].state != 3) {
        return i;
      }
    }

    return 0;
  }

  protected static void setUnitState(Unit unit, byte state) {
    unit.state = state;
  }

  /**
   * Put every unit back to state 0 and clear the per-turn planning data; turnCount counts the
   * calls.
   */
  protected static void resetState() {
    for(byte i = 0; i < GameData.groups.length; i++) {
      Unit unit = GameData.groups[i];

      setUnitState(unit, (byte)0);
    }

    activeUnit = 0;
    stageIndex = 0;
    pendingFlag = false;
    plannedAction = null;

    // One general may be recruited each turn (GameData state 14).
    GameData.shopUsed = false;
    // Solo mode makes update handle group 0 by itself before any other group gets a turn.
    soloMode = true;
    GameData.busy = false;

    turnCount++;
  }

  protected static void update() {
    if (!soloMode) {
      Unit unit = GameData.groups[activeUnit];

    // Unit states: 0 is about to act, 1 shows an event message, 2 shows a planned action, and 3 is
    // finished.
    switch (unit.state) {
      case 0:
        Scenario.selectEvent(unit, turnCount, (byte)1);
        // When retreatFlag is 1 after selectEvent, the chosen event's message is shown and no move
        // is planned.
        if (retreatFlag == 1) {
          plannedAction = null;

          Scenario.buildMessage(Scenario.eventActions[Scenario.selectedIndex]);

          setUnitState(unit, (byte)1);
          return;
        }
        planMove(unit);
        return;
      case 1:
        advancePhase();

        // Phase 5 means the dialog started in phase 3 has closed.
        if (phase == 5) {
          Scenario.consumeSelected();

          // pendingFlag ends the unit's turn right after the event, so it makes no move this turn.
          if (pendingFlag) {
            pendingFlag = false;

            setUnitState(unit, (byte)3);

            return;
          }

          planMove(unit);
        }
        return;
      case 2:
        advancePhase();

        if (phase == 5 && plannedAction != null) {
          // Code 4, the move against group 0, also ends the stage: stageIndex rises, the units are
          // rebuilt and the game switches to state 9.
          switch (plannedAction[0]) {
          case 4:
            setUnitState(unit, (byte)3);

            stageIndex++;
            GameData.initUnits();
            GameData.setState((byte)9);
            return;
          }

          setUnitState(unit, (byte)3);
        }
        return;
      case 3:
        plannedAction = null;

        activeUnit = findFreeUnitIndex();
        // No unit is left to act, so the turn is handed on to game state 13.
        if (activeUnit == 0) {
          Sensor.setReady(true);

          GameData.setState((byte)13);
        }
        return;
      }
    } else {
      Unit unit = GameData.groups[0];

      switch (unit.state) {
      case 0:
        Scenario.selectEvent(unit, turnCount, (byte)1);

        if (retreatFlag == 1) {
          plannedAction = null;

          Scenario.buildMessage(Scenario.eventActions[Scenario.selectedIndex]);

          setUnitState(unit, (byte)1);
        } else {
          // With no event to show, group 0 finishes at once and the turn closes through
          // finishTurn.
          setUnitState(unit, (byte)3);

          finishTurn();
        }
        return;
      case 1:
        advancePhase();
        if (phase == 5) {
          Scenario.consumeSelected();

          setUnitState(unit, (byte)3);
          
          finishTurn();
        }
        return;
      case 3:
        plannedAction = null;
        activeUnit = findFreeUnitIndex();
        // Another group still has to act, so leave solo mode and switch to game state 36.
        if (activeUnit > 0) {
          soloMode = false;
          GameData.setState((byte)36);
        }
        return;
      }
    }
  }

  private static void planMove(Unit unit) {
    // Random planning applies outside chapter 0 and from level index 3 on; the earlier levels get
    // at most the scripted move below.
    if (GameData.chapter != 0 || GameData.activeIndex >= 3) {
      // Each unit has a 50% chance of trying a move at all.
      if (ArrayUtil.random(100) < 50) {
        // Four parallel lists, one entry per candidate: action code, own group index, target group
        // index (-1 for an empty cell) and cell id.
        byte[][] pool = new byte[4][0];
        for (byte i = 0; i < unit.neighbors.length; i++) {
          for (byte j = 0; j < Sensor.moveTable.length; j++) {
            // A -1 in moveTable means there is no reachable cell for that slot.
            if (Sensor.moveTable[j][unit.neighbors[i]] != -1) {
              Unit target = GameData.findGroupOf(Sensor.moveTable[j][unit.neighbors[i]]);
              if (target != null) {
                if ((target.equals(unit)) || (target.equals(GameData.activeGroup))) {
                  continue;
                }

                // Group 0 can be targeted only while stageIndex is below 2, only if it holds more
                // than one cell, and only if one of this unit's adjacent stats is at most 5 above
                // the larger of group 0's two city stats.
                if (target.equals(GameData.groups[0])) {
                  if (target.neighbors.length <= 1 || stageIndex >= 2) {
                    continue;
                  }

                  byte count = 0;
                  // For example, with city stats 40 and 52, avg is 52, so an adjacent stat of 57
                  // counts and one of 58 does not.
                  int avg = GameData.cityStats[0][GameData.cityIndexes[0]];
                  if (avg < GameData.cityStats[0][GameData.cityIndexes[1]]) {
                    avg = GameData.cityStats[0][GameData.cityIndexes[1]];
                  }
                  for (byte k = 0; k < unit.adjacentIds.length; k++) {
                    if (GameData.cityStats[0][unit.adjacentIds[k]] - avg <= 5) {
                      count++;
                    }
                  }
                  if (count >= 1) {
                    pool[0] = ArrayUtil.append((byte)4, pool[0]);
                    pool[1] = ArrayUtil.append(GameData.indexOfGroup(unit), pool[1]);
                    pool[2] = ArrayUtil.append(GameData.indexOfGroup(target), pool[2]);
                    pool[3] = ArrayUtil.append(Sensor.moveTable[j][unit.neighbors[i]], pool[3]);
                  }
                } else if (target.neighbors.length > 1 && GameData.priceTable[Sensor.moveTable[j][unit.neighbors[i]]] <= 1300) {
                  pool[0] = ArrayUtil.append((byte)5, pool[0]);
                  pool[1] = ArrayUtil.append(GameData.indexOfGroup(unit), pool[1]);
                  pool[2] = ArrayUtil.append(GameData.indexOfGroup(target), pool[2]);
                  pool[3] = ArrayUtil.append(Sensor.moveTable[j][unit.neighbors[i]], pool[3]);
                }
              } else {
                // Unowned cells priced above 1300 are skipped; cheaper ones become a code 6
                // candidate.
                if (GameData.priceTable[Sensor.moveTable[j][unit.neighbors[i]]] > 1300)
                {
                  continue;
                }
                pool[0] = ArrayUtil.append((byte)6, pool[0]);
                pool[1] = ArrayUtil.append(GameData.indexOfGroup(unit), pool[1]);
                pool[2] = ArrayUtil.append((byte)-1, pool[2]);
                pool[3] = ArrayUtil.append(Sensor.moveTable[j][unit.neighbors[i]], pool[3]);
              }
            }
          }
        }

        byte pick;
        if (pool[0].length > 0) {
          // Candidates are picked uniformly, so a cell reached from several neighbors is more
          // likely to be chosen.
          pick = (byte)ArrayUtil.random(pool[0].length);
          plannedAction = new byte[] { pool[0][pick], pool[1][pick], pool[2][pick], pool[3][pick] };
        } else {
          plannedAction = null;
        }
      } else {
        plannedAction = null;
      }
    } else if (GameData.activeIndex == 2 && GameData.chapter == 0 && !specialUsed && GameData.itemIds[9] == 4) {
      // Scripted move on the third level of the first stage, used only once.
      plannedAction = new byte[] { 4, 3, 4, 9 };
      specialUsed = true;
    } else {
      plannedAction = null;
    }

    // Each code turns into a four-byte message of unit, target and cell, with a fourth byte that
    // depends on the code, and puts the unit into state 2 until the dialog closes.
    if (plannedAction != null) {
      switch (plannedAction[0]) {
      case 4:
        Scenario.buildMessage(new byte[] { plannedAction[1], plannedAction[2], plannedAction[3], -1 });

        setUnitState(unit, (byte)2);
        return;
      case 5:
        // For code 5 the fourth byte is one of the group indexes, picked by randomBetween(1, 2).
        Scenario.buildMessage(new byte[] { plannedAction[1], plannedAction[2], plannedAction[3], plannedAction[ArrayUtil.randomBetween(1, 2)] });

        setUnitState(unit, (byte)2);
        return;
      case 6:
        Scenario.buildMessage(new byte[] { plannedAction[1], plannedAction[2], plannedAction[3], -1 });

        setUnitState(unit, (byte)2);
        return;
      }
      return;
    }
    // No action planned, so the unit has finished.
    setUnitState(unit, (byte)3);
  }

  /**
   * A negative code skips Sensor.setReady and the wait phases: phase 3 shows the text on the next
   * advancePhase call.
   */
  protected static void setStatus(byte code, String status) {
    lastCode = code;
    statusText = status;
    if (code < 0) {
      phase = 3;
      return;
      }

    Sensor.setReady(lastCode, true);
    
    phase = 1;
  }

  /**
   * Phases run 1 to 5: wait for Sensor.done to clear, wait 10 ticks, show the text and apply
   * pendingData once, then wait for the display to finish. Phase 5 stays until setStatus restarts
   * the sequence.
   */
  private static void advancePhase()
  {
    switch(phase) {
      case 1:
        if (!Sensor.done) {
          phase = 2;
          Sensor.frames = 0;
        }
        break;
      case 2:
        if (Sensor.frames >= 10) {
          phase = 3;
        }
        break;
      case 3:
        Sensor.frames = 0;
        phase = 4;

        Display.startDialog(statusText);

        if (pendingData != null){
          Scenario.applyEffects(pendingData);
        }
        break;
      case 4:
        if (!Display.active) {
          phase = 5;
        }
        break;
    }
  }

  protected static void selectTiming(byte timing) {
    // A timing value of 3 to 5 reuses the entries for 0 to 2, so a timing of 4 gives {189, 12}.
    // The table is built anew on each call, so changes made by advanceTiming never carry into a
    // later selection.
    int[][] codes = { { 207, 9 }, { 189, 12 }, { 195, 10 } };
    byte idx = timing;
    if (timing >= 3) {
      idx = (byte)(timing - 3);
    }

    timingPair = codes[idx];
  }

  /**
   * The second value runs from 1 to 12 and then rolls over into the first, so {189, 12} becomes
   * {190, 1}. selectTiming must have run first, or timingPair is null.
   */
  protected static void advanceTiming() {
    timingPair[1]++;
    if (timingPair[1] >= 13) {
      timingPair[0]++;
      timingPair[1] = 1;
    }
  }

  /**
   * Closes group 0's turn. In chapters 0 to 2, the first turn shows the level's meeting text and
   * the game goes to state 6. Later turns go to state 7, and on chapter 0 levels 0 to 3 a scripted
   * turn runs if its flag is still 0.
   */
  private static void finishTurn() {
    switch (GameData.chapter) {
      case 0:
      case 1:
      case 2:
        Sensor.setReady(true);
        if (turnCount <= 1) {
          Display.setDialog(GameData.meetingTexts[GameData.activeIndex]);

          GameData.setState((byte)6);
        } else {
          GameData.menuAction = 0;
          GameData.menuSelect = 0;
          // Each early level has its own flag, and beginTurn is given the same index as the flag.
          if ((GameData.chapter == 0) && (GameData.activeIndex == 0) && (GameData.flags[0] == 0)) {
            GameData.beginTurn((byte)0, false);
            Sensor.setReady((byte)6, true);
          } else if ((GameData.chapter == 0) && (GameData.activeIndex == 1) && (GameData.flags[9] == 0)) {
            GameData.beginTurn((byte)9, true);
          } else if ((GameData.chapter == 0) && (GameData.activeIndex == 2) && (GameData.flags[13] == 0)) {
            GameData.beginTurn((byte)13, true);
            Sensor.setReady((byte)8, true);
          } else if ((GameData.chapter == 0) && (GameData.activeIndex == 3) && (GameData.flags[22] == 0)) {
            GameData.beginTurn((byte)22, true);
          } else {
              // The troopLevel bound check keeps troopLevel + 1 inside levelTable. Either stat
              // reaching the next tier's threshold sets the bonus.
              if ((GameData.troopLevel < GameData.levelTable.length - 1) && ((GameData.cityStats[0][GameData.cityIndexes[0]] >= GameData.levelTable[(GameData.troopLevel + 1)][1]) || (GameData.cityStats[0][GameData.cityIndexes[1]] >= GameData.levelTable[(GameData.troopLevel + 1)][1]))) {
                GameData.menuAction = 2;
              }

              Sensor.setReady(true);
          }
          GameData.setState((byte)7);
        }
        break;
      default:
        GameData.menuAction = 0;
        GameData.menuSelect = 0;
        // Same level-up check as above: if troopLevel is 1 and either city stat reaches
        // levelTable[2][1], menuAction becomes 2.
        if ((GameData.troopLevel < GameData.levelTable.length - 1) && ((GameData.cityStats[0][GameData.cityIndexes[0]] >= GameData.levelTable[(GameData.troopLevel + 1)][1]) || (GameData.cityStats[0][GameData.cityIndexes[1]] >= GameData.levelTable[(GameData.troopLevel + 1)][1]))) {
          GameData.menuAction = 2;
        }

        Sensor.setReady(true);
        GameData.setState((byte)7);
    }
  }
}
