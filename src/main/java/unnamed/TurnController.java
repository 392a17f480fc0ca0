/*
 * Drives one round as a static state machine: the player's unit 0 acts first, then each other unit
 * in index order. A status byte per unit moves 0 (fresh) to 1 (event sequence) or 2 (planned
 * action) to 3 (finished). findActiveUnit selects the next unit. advancePhase steps the banner,
 * wait and song sequence set up by startEvent, and each tick drives it. finishTurn and advanceStep
 * then choose the next game state from the mode, chapter and hp values.
 */
package unnamed;

public final class TurnController {
	public static byte activeIndex;
	public static int round;
	public static boolean playerPhase;
	/**
	 * Two values: the first goes up by one each time the second wraps from 12 back to 1.
	 */
	public static int[] clock;
	public static byte pending;
	public static boolean awaitingCommand;
	/**
	 * Holds four entries: action type (4, 5 or 6), source tile, target tile and destination tile.
	 */
	public static byte[] plannedAction;
	/**
	 * Once this reaches 2, chooseTargets stops offering type 4 until resetTurn.
	 */
	public static byte attackCount;
	public static boolean specialUsed;
	public static byte phase;
	private static String pendingSong;
	public static byte[] pendingEffects;
	public static byte eventId;

	static {
		specialUsed = false;
	}

	public static final byte findActiveUnit() {
		for (byte i = 0; i < Game.units.length; i++) {
			if (Game.units[i].status != 3) {
				return i;
			}
		}
		// This also returns 0 when every unit has finished, so callers read 0 as the end of the AI
		// phase.
		return 0;
	}

	public static final void setStatus(Unit unit, byte status) {
		unit.status = status;
	}

	public static final void resetTurn() {
		for (byte i = 0; i < Game.units.length; i++) {
			setStatus(Game.units[i], (byte) 0);
		}
		activeIndex = 0;
		attackCount = 0;
		awaitingCommand = false;
		plannedAction = null;
		Game.paused = false;
		playerPhase = true;
		Game.battleEnded = false;
		// resetTurn leaves specialUsed unchanged.
		round++;
	}

	public static final void runTurn() {
		if (!playerPhase) {
			updateAi(Game.units[activeIndex]);
		} else {
			updateUnit(Game.units[0]);
		}
	}

	private static void updateUnit(Unit unit) {
		switch (unit.status) {
		case 0:
			EventScript.triggerEvents(unit, round, (byte) 1);
			// Only the value of pending after triggerEvents decides the branch. If no event
			// matches, the player's turn ends at once.
			if (pending == 1) {
				plannedAction = null;
				EventScript.removeTag(EventScript.effects[EventScript.matchedIndex]);
				setStatus(unit, (byte) 1);
			} else {
				setStatus(unit, (byte) 3);
				finishTurn();
			}
			break;
		case 3:
			plannedAction = null;
			activeIndex = findActiveUnit();
			// If every unit is already finished, activeIndex is 0 and the player phase stays in
			// place.
			if (activeIndex > 0) {
				playerPhase = false;
				Game.setState((byte) 36);
			}
			break;
		case 1:
			advancePhase();
			if (phase == 5) {
				EventScript.commitTrigger();
				setStatus(unit, (byte) 3);
				finishTurn();
			}
			break;
		default:
		}
	}

	private static void updateAi(Unit unit) {
		switch (unit.status) {
		case 0:
			EventScript.triggerEvents(unit, round, (byte) 1);
			if (pending == 1) {
				plannedAction = null;
				EventScript.removeTag(EventScript.effects[EventScript.matchedIndex]);
				setStatus(unit, (byte) 1);
			} else {
				planMove(unit);
			}
			break;
		case 1:
			advancePhase();
			if (phase == 5) {
				EventScript.commitTrigger();
				// awaitingCommand lets an event end the unit's turn instead of going on to plan a
				// move.
				if (!awaitingCommand) {
					planMove(unit);
				} else {
					awaitingCommand = false;
					setStatus(unit, (byte) 3);
				}
			}
			break;
		case 2:
			advancePhase();
			if (phase == 5 && plannedAction != null) {
				switch (plannedAction[0]) {
				case 4:
					setStatus(unit, (byte) 3);
					attackCount++;
					Game.beginBattle();
					Game.setState((byte) 9);
					break;
				default:
					setStatus(unit, (byte) 3);
				}
			}
			break;
		case 3:
			plannedAction = null;
			activeIndex = findActiveUnit();
			// When index 0 comes back, no AI unit is left, so control passes to state 13.
			if (activeIndex == 0) {
				Screen.setBusy(true);
				Game.setState((byte) 13);
			}
			break;
		default:
		}
	}

	private static void planMove(Unit unit) {
		// Outside mode 0, or from chapter 3 on, moves are planned at random. In chapters 0 to 2 of
		// mode 0, only the scripted chapter 2 action happens.
		if (Game.mode != 0 || Game.chapter >= 3) {
			chooseTargets(unit);
		} else if (Game.chapter == 2 && Game.mode == 0 && !specialUsed
				&& Game.eventStates[9] == 4) {
			// scripted one-time action in chapter 2
			plannedAction = new byte[] {
					4,
					3,
					4,
					9
			};
			specialUsed = true;
		} else {
			plannedAction = null;
		}
		if (plannedAction != null) {
			switch (plannedAction[0]) {
			case 4:
				EventScript
						.announceEvent(new byte[] {
								plannedAction[1],
								plannedAction[2],
								plannedAction[3],
								-1
						});
				setStatus(unit, (byte) 2);
				break;
			case 5:
				// The fourth entry picks either the source or the target tile at random through
				// randomRange(1, 2).
				EventScript
						.announceEvent(new byte[] {
								plannedAction[1],
								plannedAction[2],
								plannedAction[3],
								plannedAction[MathUtil.randomRange(1, 2)]
						});
				setStatus(unit, (byte) 2);
				break;
			case 6:
				EventScript
						.announceEvent(new byte[] {
								plannedAction[1],
								plannedAction[2],
								plannedAction[3],
								-1
						});
				setStatus(unit, (byte) 2);
				break;
			}
		} else {
			setStatus(unit, (byte) 3);
		}
	}

	private static void chooseTargets(Unit unit) {
		// The unit skips its move on roughly half of the calls.
		if (MathUtil.random(100) >= 50) {
			plannedAction = null;
			return;
		}
		// parallel lists: action type, source tile, target tile, destination
		byte[][] candidates = new byte[4][0];
		// Each of the unit's positions is checked against every row of tileMap. An entry of -1
		// means nothing there, and the four candidate lists grow side by side.
		for (byte i = 0; i < unit.positions.length; i++) {
			for (byte t = 0; t < Screen.tileMap.length; t++) {
				if (Screen.tileMap[t][unit.positions[i]] == -1) {
					continue;
				}
				Unit target;
				if ((target = Game.findUnit(Screen.tileMap[t][unit.positions[i]])) != null) {
					if (!target.equals(unit) && !target.equals(Game.selected)) {
						// Attacks on the player unit need at least one neighbor whose hp is at
						// most 5 above the higher hp of the two player slots. For example, with
						// slot hp values 40 and 52, the threshold is 52 and a neighbor at 57
						// counts.
						if (target.equals(Game.units[0])) {
							if (target.positions.length > 1 && attackCount < 2) {
								byte count = 0;
								int threshold;
								if ((threshold = Game.hp[0][Game.slots[0]]) < Game.hp[0][Game.slots[1]]) {
									threshold = Game.hp[0][Game.slots[1]];
								}
								for (byte k = 0; k < unit.neighbors.length; k++) {
									if (Game.hp[0][unit.neighbors[k]] - threshold <= 5) {
										count++;
									}
								}
								if (count >= 1) {
									candidates[0] = MathUtil.append((byte) 4,
											candidates[0]);
									candidates[1] = MathUtil.append(
											Game.tileOf(unit), candidates[1]);
									candidates[2] = MathUtil.append(
											Game.tileOf(target), candidates[2]);
									candidates[3] = MathUtil
											.append(
													Screen.tileMap[t][unit.positions[i]],
													candidates[3]);
								}
							}
						} else if (target.positions.length > 1
								&& Game.costs[Screen.tileMap[t][unit.positions[i]]] <= 1300) {
							// Other units are candidates only where the destination cost is at
							// most 1300.
							candidates[0] = MathUtil.append((byte) 5,
									candidates[0]);
							candidates[1] = MathUtil.append(Game.tileOf(unit),
									candidates[1]);
							candidates[2] = MathUtil.append(
									Game.tileOf(target), candidates[2]);
							candidates[3] = MathUtil
									.append(Screen.tileMap[t][unit.positions[i]],
											candidates[3]);
						}
					}
				} else if (Game.costs[Screen.tileMap[t][unit.positions[i]]] <= 1300) {
					// Empty tiles have no target, so -1 is stored in the target list.
					candidates[0] = MathUtil.append((byte) 6, candidates[0]);
					candidates[1] = MathUtil.append(Game.tileOf(unit),
							candidates[1]);
					candidates[2] = MathUtil.append((byte) -1, candidates[2]);
					candidates[3] = MathUtil.append(
							Screen.tileMap[t][unit.positions[i]],
							candidates[3]);
				}
			}
		}
		if (candidates[0].length > 0) {
			// One index is drawn and used across all four lists, so the chosen entries belong to
			// the same candidate.
			byte i = (byte) MathUtil.random(candidates[0].length);
			plannedAction = new byte[] {
					candidates[0][i],
					candidates[1][i],
					candidates[2][i],
					candidates[3][i]
			};
		} else {
			plannedAction = null;
		}
	}

	public static final void startEvent(byte id, String songName) {
		eventId = id;
		pendingSong = songName;
		// A negative id skips the banner and wait, so the song starts on the next advancePhase.
		if (id < 0) {
			phase = 3;
		} else {
			Screen.showBanner(eventId, true);
			phase = 1;
		}
	}

	// phases: 1 banner shown, 2 waiting, 3 start song, 4 song playing, 5 done
	private static void advancePhase() {
		// Phases 0 and 5 do nothing, so status 1 or 2 units wait here until phase reaches 5.
		switch (phase) {
		case 1:
			if (!Screen.transitioning) {
				phase = 2;
				Screen.waitTicks = 0;
			}
			break;
		case 2:
			if (Screen.waitTicks >= 10) {
				phase = 3;
			}
			break;
		case 3:
			Screen.waitTicks = 0;
			phase = 4;
			SoundManager.playSong(pendingSong);
			if (pendingEffects != null) {
				EventScript.applyEffects(pendingEffects);
			}
			break;
		case 4:
			if (!SoundManager.playing) {
				phase = 5;
			}
			break;
		default:
			break;
		}
	}

	public static final void initClock(byte chapter) {
		int[][] table = new int[][] {
				{ 207, 9 },
				{ 189, 12 },
				{ 195, 10 }
		};
		byte index = chapter;
		// Chapters from 3 on reuse the rows; for example, chapter 4 gives {189, 12}.
		if (chapter >= 3) {
			index -= 3;
		}
		clock = table[index];
	}

	public static final void tickClock() {
		clock[1]++;
		// Worked case: {207, 12} becomes {208, 1}.
		if (clock[1] >= 13) {
			clock[0]++;
			clock[1] = 1;
		}
	}

	public static final void finishTurn() {
		switch (Game.mode) {
		case 0:
		case 1:
		case 2:
			advanceStep();
			break;
		default:
			Game.warning = 0;
			Game.warnCount = 0;
			// The warning is raised when either slot's hp reaches the hp needed for the next
			// stage. There is no next stage to check on the last one.
			if (Game.stage < Game.stages.length - 1
					&& (Game.hp[0][Game.slots[0]] >= Game.stages[Game.stage + 1][1] || Game.hp[0][Game.slots[1]] >= Game.stages[Game.stage + 1][1])) {
				Game.warning = 2;
			}
			Screen.setBusy(true);
			Game.setState((byte) 7);
			break;
		}
	}

	private static void advanceStep() {
		Screen.setBusy(true);
		// On the first round, the chapter song plays and the method returns early, so state 7 is
		// skipped.
		if (round <= 1) {
			SoundManager.playSong(Game.songs[Game.chapter]);
			Game.setState((byte) 6);
			return;
		} else {
			Game.warning = 0;
			Game.warnCount = 0;
			// In mode 0, the first unseen chapter stage loads instead, and the stage warning check
			// is skipped.
			if (Game.mode == 0 && Game.chapter == 0 && Game.seen[0] == 0) {
				Game.loadStage((byte) 0, false);
				Screen.showBanner((byte) 6, true);
			} else if (Game.mode == 0 && Game.chapter == 1
					&& Game.seen[9] == 0) {
				Game.loadStage((byte) 9, true);
			} else if (Game.mode == 0 && Game.chapter == 2
					&& Game.seen[13] == 0) {
				Game.loadStage((byte) 13, true);
				Screen.showBanner((byte) 8, true);
			} else if (Game.mode == 0 && Game.chapter == 3
					&& Game.seen[22] == 0) {
				Game.loadStage((byte) 22, true);
			} else {
				if (Game.stage < Game.stages.length - 1
						&& (Game.hp[0][Game.slots[0]] >= Game.stages[Game.stage + 1][1] || Game.hp[0][Game.slots[1]] >= Game.stages[Game.stage + 1][1])) {
					Game.warning = 2;
				}
				Screen.setBusy(true);
			}
		}
		Game.setState((byte) 7);
	}
}
