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
   * Returns the first unit whose state is not 3. A result of 0 means either unit 0 is still free
   * or every unit is finished, so callers that have already finished unit 0 read 0 as "all done".
   */
  protected static byte findFreeUnitIndex() {
    for (byte i = 0; i < Registry.units.length; i++){
      if (Registry.units[i].state != 3) {
        return i;
      }
    }

    return 0;
  }

  protected static void setUnitState(Unit unit, byte state) {
    unit.state = state;
  }

  /**
   * Starts a new turn. Every unit returns to state 0 and soloMode is set, so unit 0 always acts
   * alone before any other unit. turnCount goes up here, so the first turn after starting from 0
   * sees turnCount 1.
   */
  protected static void resetState() {
    for(byte i = 0; i < Registry.units.length; i++) {
      Unit unit = Registry.units[i];

      setUnitState(unit, (byte)0);
    }

    activeUnit = 0;
    stageIndex = 0;
    pendingFlag = false;
    plannedAction = null;

    Registry.roundLocked = false;
    soloMode = true;
    Registry.retreatAllowed = false;

    turnCount++;
  }

  /**
   * Steps the active unit's state machine once per call. State 0 picks an event or a move, 1 plays
   * an event, 2 plays a planned move, and 3 hands control to the next unfinished unit.
   */
  protected static void update() {
    if (!soloMode) {
      Unit unit = Registry.units[activeUnit];

    switch (unit.state) {
      case 0:
        Scenario.selectEvent(unit, turnCount, (byte)1);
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

        if (phase == 5) {
          Scenario.consumeSelected();

          // pendingFlag ends this unit's turn after the event instead of letting it also plan a
          // move.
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
          switch (plannedAction[0]) {
          case 4:
            setUnitState(unit, (byte)3);

            stageIndex++;
            Registry.advance();
            Registry.changeScene((byte)9);
            return;
          }

          setUnitState(unit, (byte)3);
        }
        return;
      case 3:
        plannedAction = null;

        activeUnit = findFreeUnitIndex();
        // Index 0 here means no unit is left, because unit 0 already finished during the solo
        // step.
        if (activeUnit == 0) {
          TurnState.setReady(true);

          Registry.changeScene((byte)13);
        }
        return;
      }
    } else {
      Unit unit = Registry.units[0];

      switch (unit.state) {
      case 0:
        Scenario.selectEvent(unit, turnCount, (byte)1);

        if (retreatFlag == 1) {
          plannedAction = null;

          Scenario.buildMessage(Scenario.eventActions[Scenario.selectedIndex]);

          setUnitState(unit, (byte)1);
        } else {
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
        // Leaves solo mode only when some other unit is still unfinished.
        if (activeUnit > 0) {
          soloMode = false;
          Registry.changeScene((byte)36);
        }
        return;
      }
    }
  }

  private static void planMove(Unit unit) {
    if (Registry.stage != 0 || Registry.currentLevel >= 3) {
      if (ArrayUtil.randomInt(100) < 50) {
        // These are four parallel arrays: action kind, acting unit id, target unit id (-1 for an
        // empty cell), and cell. A cell reached through several neighbors is added once per route,
        // which makes it more likely to be picked.
        byte[][] pool = new byte[4][0];
        for (byte i = 0; i < unit.neighbors.length; i++) {
          for (byte j = 0; j < TurnState.moveTable.length; j++) {
            if (TurnState.moveTable[j][unit.neighbors[i]] != -1) {
              Unit target = Registry.unitAt(TurnState.moveTable[j][unit.neighbors[i]]);
              if (target != null) {
                if ((target.equals(unit)) || (target.equals(Registry.playerUnit))) {
                  continue;
                }

                if (target.equals(Registry.units[0])) {
                  if (target.neighbors.length <= 1 || stageIndex >= 2) {
                    continue;
                  }

                  byte count = 0;
                  // avg holds the larger of the two player stats. A nearby stat counts if it is at
                  // most 5 above that value, for example 45 counts against 40 and 46 does not.
                  int avg = Registry.stats[0][Registry.statIndex[0]];
                  if (avg < Registry.stats[0][Registry.statIndex[1]]) {
                    avg = Registry.stats[0][Registry.statIndex[1]];
                  }
                  for (byte k = 0; k < unit.adjacentIds.length; k++) {
                    if (Registry.stats[0][unit.adjacentIds[k]] - avg <= 5) {
                      count++;
                    }
                  }
                  if (count >= 1) {
                    pool[0] = ArrayUtil.appendByte((byte)4, pool[0]);
                    pool[1] = ArrayUtil.appendByte(Registry.unitId(unit), pool[1]);
                    pool[2] = ArrayUtil.appendByte(Registry.unitId(target), pool[2]);
                    pool[3] = ArrayUtil.appendByte(TurnState.moveTable[j][unit.neighbors[i]], pool[3]);
                  }
                } else if (target.neighbors.length > 1 && Registry.costs[TurnState.moveTable[j][unit.neighbors[i]]] <= 1300) {
                  pool[0] = ArrayUtil.appendByte((byte)5, pool[0]);
                  pool[1] = ArrayUtil.appendByte(Registry.unitId(unit), pool[1]);
                  pool[2] = ArrayUtil.appendByte(Registry.unitId(target), pool[2]);
                  pool[3] = ArrayUtil.appendByte(TurnState.moveTable[j][unit.neighbors[i]], pool[3]);
                }
              } else {
                if (Registry.costs[TurnState.moveTable[j][unit.neighbors[i]]] > 1300)
                {
                  continue;
                }
                pool[0] = ArrayUtil.appendByte((byte)6, pool[0]);
                pool[1] = ArrayUtil.appendByte(Registry.unitId(unit), pool[1]);
                pool[2] = ArrayUtil.appendByte((byte)-1, pool[2]);
                pool[3] = ArrayUtil.appendByte(TurnState.moveTable[j][unit.neighbors[i]], pool[3]);
              }
            }
          }
        }

        byte pick;
        if (pool[0].length > 0) {
          pick = (byte)ArrayUtil.randomInt(pool[0].length);
          plannedAction = new byte[] { pool[0][pick], pool[1][pick], pool[2][pick], pool[3][pick] };
        } else {
          plannedAction = null;
        }
      } else {
        plannedAction = null;
      }
    } else if (Registry.currentLevel == 2 && Registry.stage == 0 && !specialUsed && Registry.stepStates[9] == 4) {
      // Scripted move on the third level of the first stage, used only once.
      plannedAction = new byte[] { 4, 3, 4, 9 };
      specialUsed = true;
    } else {
      plannedAction = null;
    }

    if (plannedAction != null) {
      switch (plannedAction[0]) {
      case 4:
        Scenario.buildMessage(new byte[] { plannedAction[1], plannedAction[2], plannedAction[3], -1 });

        setUnitState(unit, (byte)2);
        return;
      case 5:
        // Only this kind sends a fourth value, taken from plannedAction at index randomBetween(1,
        // 2). The other kinds send -1.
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
    setUnitState(unit, (byte)3);
  }

  protected static void setStatus(byte code, String status) {
    lastCode = code;
    statusText = status;
    // A negative code skips the readiness wait and goes straight to showing the status.
    if (code < 0) {
      phase = 3;
      return;
      }

    TurnState.setReady(lastCode, true);
    
    phase = 1;
  }

  /**
   * Phases run 1 to 5: wait for TurnState.ready to clear, wait 10 ticks, show the text and apply
   * pendingData once, then wait for the display to finish. Phase 5 stays until setStatus restarts
   * the sequence.
   */
  private static void advancePhase()
  {
    switch(phase) {
      case 1:
        if (!TurnState.ready) {
          phase = 2;
          TurnState.waitTicks = 0;
        }
        break;
      case 2:
        if (TurnState.waitTicks >= 10) {
          phase = 3;
        }
        break;
      case 3:
        TurnState.waitTicks = 0;
        phase = 4;

        LocationNames.show(statusText);

        if (pendingData != null){
          Scenario.applyEffects(pendingData);
        }
        break;
      case 4:
        if (!LocationNames.busy) {
          phase = 5;
        }
        break;
    }
  }

  protected static void selectTiming(byte timing) {
    // This array is rebuilt on every call, so changes from advanceTiming never carry into the next
    // selectTiming. timing 3–5 maps to 0–2, and any other value outside 0–2 throws.
    int[][] codes = { { 207, 9 }, { 189, 12 }, { 195, 10 } };
    byte idx = timing;
    if (timing >= 3) {
      idx = (byte)(timing - 3);
    }

    timingPair = codes[idx];
  }

  protected static void advanceTiming() {
    // The second value runs from 1 to 12 and then carries over, for example {189, 12} becomes
    // {190, 1}.
    timingPair[1]++;
    if (timingPair[1] >= 13) {
      timingPair[0]++;
      timingPair[1] = 1;
    }
  }

  private static void finishTurn() {
    switch (Registry.stage) {
      case 0:
      case 1:
      case 2:
        TurnState.setReady(true);
        if (turnCount <= 1) {
          LocationNames.show(Registry.levelNames[Registry.currentLevel]);

          Registry.changeScene((byte)6);
        } else {
          Registry.bonusLevel = 0;
          Registry.bonusTier = 0;
          if ((Registry.stage == 0) && (Registry.currentLevel == 0) && (Registry.eventFlags[0] == 0)) {
            Registry.setScene((byte)0, false);
            TurnState.setReady((byte)6, true);
          } else if ((Registry.stage == 0) && (Registry.currentLevel == 1) && (Registry.eventFlags[9] == 0)) {
            Registry.setScene((byte)9, true);
          } else if ((Registry.stage == 0) && (Registry.currentLevel == 2) && (Registry.eventFlags[13] == 0)) {
            Registry.setScene((byte)13, true);
            TurnState.setReady((byte)8, true);
          } else if ((Registry.stage == 0) && (Registry.currentLevel == 3) && (Registry.eventFlags[22] == 0)) {
            Registry.setScene((byte)22, true);
          } else {
              // The tier bound check keeps tier + 1 inside tierTable. Either stat reaching the
              // next tier's threshold sets the bonus.
              if ((Registry.tier < Registry.tierTable.length - 1) && ((Registry.stats[0][Registry.statIndex[0]] >= Registry.tierTable[(Registry.tier + 1)][1]) || (Registry.stats[0][Registry.statIndex[1]] >= Registry.tierTable[(Registry.tier + 1)][1]))) {
                Registry.bonusLevel = 2;
              }

              TurnState.setReady(true);
          }
          Registry.changeScene((byte)7);
        }
        break;
      default:
        Registry.bonusLevel = 0;
        Registry.bonusTier = 0;
        if ((Registry.tier < Registry.tierTable.length - 1) && ((Registry.stats[0][Registry.statIndex[0]] >= Registry.tierTable[(Registry.tier + 1)][1]) || (Registry.stats[0][Registry.statIndex[1]] >= Registry.tierTable[(Registry.tier + 1)][1]))) {
          Registry.bonusLevel = 2;
        }

        TurnState.setReady(true);
        Registry.changeScene((byte)7);
    }
  }
}
