/*
 * Holds the campaign state (chapter, gold, exp, event flags, groups, city stats) in static fields
 * and the menu state for one screen in instance fields, and runs the command menu shown before a
 * battle, the bag picker that fills two equip slots, and the item confirmation step. initUnits
 * prepares a round: it picks the lead unit, derives bonusLevel and the attack figures from
 * Planner.plannedAction, caps attackerMorale at attackerHp, and merges deferred weight pairs into
 * menuCursor2. The handle methods read KeyInput once per frame and move between menuState values
 * or call setState to change screen. When mode is 3 and a scripted round is running, they only
 * advance dialog or wait on Display.panelCounter before calling finishRound.
 */
package main;

import unnamed.ArrayUtil;
import unnamed.KeyInput;
import unnamed.MidiPlayer;

public final class GameData {
	Display screen;
	protected static MidiPlayer helper = new MidiPlayer();

	protected static byte chapter;
	protected static byte mode;
	protected static boolean dirty;
	protected static byte lastItem;
	protected static byte activeIndex;
	protected static int gold;
	protected static byte cityLevel;
	protected static int exp;
	/**
	 * One entry per scripted event id; the handlers fire beginTurn(n) only while flags[n] is still
	 * 0, so each event runs once until its flag is reset.
	 */
	protected static byte[] flags = new byte[23];
	protected static byte commandRow;
	protected static byte commandCol;
	protected static boolean battleStarted;
	Sensor battle;
	Battle battleModel;
	static short battleTimer;
	private static int currentTrack;
	private byte action;
	protected static byte pendingState2;
	byte attackPower;
	byte canAct;
	protected byte attackBase;
	protected byte cancelWait;
	byte exp2;
	byte armour;
	byte cursorX;
	byte[] eventList;
	byte cursorY;
	private boolean dirty2;
	boolean battleEnded;
	int offsetY;
	byte ammo;
	protected static String[][][] meetingTexts;
	private static String[][][] afterWarKnight;
	private static String[][][] afterWarCavalry;
	private static String[][][] afterWarLord;
	protected static byte[] cityUnits;
	protected byte selA;
	protected byte selB;
	/**
	 * Set to lastItem when the menu is left and always stored first in cityGrid.
	 */
	protected static byte currentTile;
	/**
	 * Two slots where -1 means empty; the bag picker writes slot menuCursor - 3, so menu rows 3
	 * and 4 map to slots 0 and 1.
	 */
	protected static byte[] equipSlots;
	protected static byte[] bagList;
	protected static byte[] cityIndexes;
	protected static byte[] cityGrid;
	private static byte[] backupBuffer;
	/**
	 * Working copy of baseWeights, so pending overrides applied in initUnits never change
	 * baseWeights itself.
	 */
	protected static byte[] menuCursor2;
	protected static byte partyIndex;
	/**
	 * Sub-screen of the command menu: 0 icon row, 1 unit choice, 2 amount slider, 3 not enough
	 * exp, 4 info, 5 and 6 confirmations, 7 timed panel.
	 */
	protected static byte menuState;
	protected static byte menuCursor;
	protected static byte menuSub;
	/**
	 * attackerHp is the ceiling for the slider; attackerMorale is always kept at min(gold,
	 * attackerHp) after any change here.
	 */
	protected static int attackerHp;
	protected static int tempHp;
	protected static int attackerMorale;
	protected static int atkValue;
	protected static int damage;
	private static int prevX;
	protected static byte bonusLevel;
	protected static int battleResult;
	protected static boolean hurt = false;
	protected static byte bagCursor;
	protected static byte bagSub;
	protected byte itemMenu;
	protected byte itemSub;
	private String[] itemNames;
	private boolean lastItemLost;
	private int attackerLoss;
	private int bonusB;
	private byte actionStep;
	protected static byte[] candidateTargets;
	static byte menuAction;
	static byte menuSelect;
	protected static Unit[] groups;
	protected static int[][] cityStats;
	/**
	 * Rows are indexed by cityLevel: column 1 is the stat threshold used by initUnits, and columns
	 * 3 and 4 give the exp-per-gold rate of the slider, so row 0 trades 1:1 and row 1 costs
	 * 750/500 exp per gold.
	 */
	protected static short[][] levelTable = { { 10, 1, 0, 500, 500 },
			{ 15, 5, 10000, 750, 500 }, { 23, 9, 17000, 1150, 500 },
			{ 35, 13, 20000, 1750, 500 }, { 53, 17, 30000, 2650, 500 } };
	/**
	 * Numerator and denominator applied to that rate: {1,1} without skill 26, otherwise 9/10 down
	 * to 6/10 as the skill value rises.
	 */
	protected static byte[] moraleMul = new byte[2];
	/**
	 * Read by hasRole; roles come in pairs per entry.
	 */
	private byte[] flagsA = { 1, 0, 0 };
	static byte[] baseWeights = { 1, 1, 0, 0, 0, 0 };
	byte[] lootTable;
	private boolean battleFlag;
	protected byte confirmState;
	protected byte confirmKind;
	protected byte confirmChoice;
	private byte[] choiceFlags = new byte[2];
	private byte difficultyLevel;
	private static byte[] guardFlags = new byte[3];
	/**
	 * Flat (index, value) pairs deferred from showVictoryText and written over menuCursor2 by
	 * initUnits.
	 */
	static byte[] pending = new byte[0];
	private static byte eventFlag;
	/**
	 * Per chapter; while cooldowns[chapter] is positive, initUnits replaces attackerHp with
	 * levels[chapter].
	 */
	private static byte[] cooldowns = new byte[6];
	private static int[] levels = new int[6];

	private void showVictoryText() {
		dirty2 = true;
		// With a nonzero difficulty and the guard for chapter % 3 not equal to 1, the whole
		// eventList is deferred into pending; otherwise only the pair at cursorY is applied now,
		// e.g. cursorY 1 writes eventList[3] into baseWeights[eventList[2]].
		if (difficultyLevel != 0 && guardFlags[chapter % 3] != 1) {
			pending = new byte[eventList.length];
			System.arraycopy(eventList, 0, pending, 0, eventList.length);
			eventFlag = 0;
		} else {
			baseWeights[eventList[(cursorY << 1)]] = eventList[(cursorY << 1) + 1];
			pending = new byte[0];
		}
		String[][] arr;
		(arr = new String[2][2])[0][0] = String
				.valueOf(indexOfGroup(groups[0]) + 60);
		arr[1][0] = String.valueOf(eventList[(cursorY << 1)]);
		arr[0][1] = "\u6b64\u57ce\u5b9d\u7269\u6b63\u9002\u5408\u5c06\u519b,\u4eca\u65e5\u5c06\u6b64\u7269\u8d60\u4e0e\u4f60\uff0c\u8fd8\u671b\u5c06\u519b\u7b11\u7eb3!";
		arr[1][1] = "\u591a\u8c22\u4e3b\u516c\uff0c\u6b64\u6b66\u5668\u679c\u7136\u540d\u4e0d\u865a\u4f20!";
		Display.setDialog(arr);
		cancelWait = 5;
	}

	private void resetBattle(byte mode) {
		// The level is reset and the game saved before the battle flags are cleared; the screen
		// then moves to state 3 with action 35.
		initLevel((byte) 1);
		saveGame();
		battleFlag = true;
		battleEnded = false;
		offsetY = 0;
		action = 35;
		pendingState2 = 1;
		setState((byte) 3);
	}

	protected final boolean hasRole(byte role) {
		// Roles 0-1 read flagsA[0], 2-3 flagsA[1], 4-5 flagsA[2]; any other role is false, so with
		// the default {1,0,0} only roles 0 and 1 pass.
		switch (role) {
		case 0:
		case 1:
			if (flagsA[0] > 0) {
				return true;
			}
			break;
		case 2:
		case 3:
			if (flagsA[1] > 0) {
				return true;
			}
			break;
		case 4:
		case 5:
			if (flagsA[2] > 0) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	private static void loadMeetingArt() {
		switch (chapter) {
		case 0:
		case 1:
		case 2:
			meetingTexts = (ArrayUtil.loadTextArrays("/meetingStr/" + chapter
					+ "/meetingStr.thumb"));
			// These overrides must follow the load, since loadTextArrays replaces the whole array.
			if (chapter == 0) {
				meetingTexts[1][3][1] = "\u8bf8\u845b\u4eae\uff1a\u6211\u5df2\u7b97\u8fc7\uff0c\u6211\u547d\u72af\u4e8e\u6b64\uff0c\u800c\u4e14\u6b64\u6218\u66f9\u519b\u53f8\u9a6c\u61ff\uff0c\u590f\u4faf\u60c7\u7686\u6765\u9547\u5b88\u3002\u4eae\u82e5\u906d\u9047\u4e0d\u6d4b\u2026\u2026";
				meetingTexts[1][2][1] = "\u5218\u5907\uff1a\u519b\u5e08\u4f55\u51fa\u6b64\u8a00\uff1f";
			}
			afterWarKnight = (ArrayUtil.loadTextArrays("/meetingStr/"
					+ chapter + "/afterWar_k.thumb"));
			afterWarCavalry = (ArrayUtil.loadTextArrays("/meetingStr/"
					+ chapter + "/afterWar_c.thumb"));
			afterWarLord = (ArrayUtil.loadTextArrays("/meetingStr/" + chapter
					+ "/afterWar_l.thumb"));
			if (chapter == 0) {
				afterWarLord[3][0][1] = "\u8bf8\u845b\u4eae\uff1a\u770b\u6765\u8fd9\u6b21\u662f\u5931\u7b97\u4e86\uff01";
			}
			break;
		default:
			// later chapters reuse the texts of the first three
			afterWarKnight = (ArrayUtil.loadTextArrays("/meetingStr/"
					+ (chapter - 3) + "/afterWar_k.thumb"));
			afterWarCavalry = (ArrayUtil.loadTextArrays("/meetingStr/"
					+ (chapter - 3) + "/afterWar_c.thumb"));
			afterWarLord = (ArrayUtil.loadTextArrays("/meetingStr/"
					+ (chapter - 3) + "/afterWar_l.thumb"));
		}
	}

	private void buildTargetList() {
		cityUnits = null;
		cityUnits = new byte[0];
		// Negative ids are skipped; lastItem is added at most once, before every other id, thanks
		// to the break.
		for (byte idx = 0; idx < groups[0].adjacentIds.length; idx++) {
			if (groups[0].adjacentIds[idx] >= 0
					&& groups[0].adjacentIds[idx] == lastItem) {
				cityUnits = (ArrayUtil.append(groups[0].adjacentIds[idx],
						cityUnits));
				break;
			}
		}
		for (byte idx = 0; idx < groups[0].adjacentIds.length; idx++) {
			if (groups[0].adjacentIds[idx] >= 0
					&& groups[0].adjacentIds[idx] != lastItem) {
				cityUnits = (ArrayUtil.append(groups[0].adjacentIds[idx],
						cityUnits));
			}
		}
		selA = 0;
		selB = 0;
	}

	private static void buildSavedList() {
		cityGrid = new byte[0];
		// Example: currentTile 2 with equipSlots {-1, 4} gives {2, 4} in mode 0; the range check
		// drops the -1 empty slots.
		cityGrid = (ArrayUtil.append(currentTile, cityGrid));
		if (mode == 0) {
			for (byte idx = 0; idx < equipSlots.length; idx++) {
				if (equipSlots[idx] >= 0 && equipSlots[idx] <= 5) {
					cityGrid = (ArrayUtil.append(equipSlots[idx], cityGrid));
				}
			}
		}
		// Only mode 0 refreshes backupBuffer, so in other modes it keeps the previous snapshot.
		if (mode == 0) {
			backupBuffer = new byte[cityGrid.length];
			System.arraycopy(cityGrid, 0, backupBuffer, 0, cityGrid.length);
		}
	}

	protected static void initUnits() {
		equipSlots = new byte[] { -1, -1 };
		cityGrid = new byte[0];
		menuState = 0;
		menuCursor = 0;
		menuSub = 0;
		partyIndex = 0;
		selectTargets(lastItem = cityIndexes[partyIndex]);
		byte level;
		// highest level table row reached by the strongest candidate
		search: {
			if (Planner.plannedAction != null
					&& Planner.plannedAction[0] != 2
					&& candidateTargets != null) {
				// best starts at 1, so it never falls below row 0's threshold and the downward
				// scan always breaks; e.g. best 14 fails row 4 (17) and stops at row 3 (13).
				// Without a planned action, with kind 2 or with no candidates, level is 0.
				byte best = 1;
				for (byte idx = 0; idx < candidateTargets.length; idx++) {
					if (best < cityStats[0][candidateTargets[idx]]) {
						best = ((byte) cityStats[0][candidateTargets[idx]]);
					}
				}
				for (byte idx = (byte) (levelTable.length - 1); idx >= 0; idx--) {
					if (best >= levelTable[idx][1]) {
						level = idx;
						break search;
					}
				}
			}
			level = 0;
		}
		bonusLevel = level;
		if (Planner.plannedAction != null) {
			switch (Planner.plannedAction[0]) {
			case 1:
				// Kind 1 sizes the attack from the group in slot 2 and kind 4 from slot 1: twice
				// its capacity, capped at 40000, forced to 2000 early in chapter 0; damage starts
				// equal to atkValue. With no planned action both keep their previous values.
				if ((atkValue = 2 * totalCapacity(groupByIndex(Planner.plannedAction[2]))) > 40000) {
					atkValue = 40000;
				}
				if (chapter == 0 && activeIndex < 3) {
					atkValue = 2000;
				}
				damage = atkValue;
				if (chapter == 0 && flags[17] == 0
						&& Planner.plannedAction[3] == 10) {
					beginTurn((byte) 17, true);
				}
				break;
			case 4:
				if ((atkValue = 2 * totalCapacity(groupByIndex(Planner.plannedAction[1]))) > 40000) {
					atkValue = 40000;
				}
				if (chapter == 0 && activeIndex < 3) {
					atkValue = 2000;
				}
				damage = atkValue;
				break;
			default:
				atkValue = 100;
				damage = 0;
				break;
			}
		}
		attackerHp = totalCapacity(groups[0]);
		if (Scenario.hasSkill(groups[0], (byte) 45)) {
			// Raises attackerHp by 10 to 40 percent by skill tier, e.g. 1000 at tier index 2
			// becomes 1300.
			byte[] bonus = { 10, 20, 30, 40 };
			attackerHp += bonus[SkillEffects.tierIndex(cityStats[0][45])]
					* attackerHp / 100;
		}
		// Both branches give attackerMorale = min(gold, attackerHp); the cooldown branch only
		// swaps in the stored ceiling first.
		if (cooldowns[chapter] > 0) {
			attackerHp = levels[chapter];
			attackerMorale = gold;
			if (gold > attackerHp) {
				attackerMorale = attackerHp;
			}
		} else {
			attackerMorale = gold;
			if (gold > attackerHp) {
				attackerMorale = attackerHp;
			}
		}
		if (Scenario.hasSkill(groups[0], (byte) 26)) {
			if (cityStats[0][26] <= 5) {
				moraleMul[0] = 9;
				moraleMul[1] = 10;
			} else if (cityStats[0][26] <= 10) {
				moraleMul[0] = 8;
				moraleMul[1] = 10;
			} else if (cityStats[0][26] <= 15) {
				moraleMul[0] = 7;
				moraleMul[1] = 10;
			} else {
				moraleMul[0] = 6;
				moraleMul[1] = 10;
			}
		} else {
			moraleMul[0] = 1;
			moraleMul[1] = 1;
		}
		menuCursor2 = new byte[baseWeights.length];
		System.arraycopy(baseWeights, 0, menuCursor2, 0, baseWeights.length);
		// pending.length / 2 > 0 needs at least one whole pair before any override is written.
		if (guardFlags[chapter % 3] == 0 && eventFlag == 0
				&& pending.length / 2 > 0) {
			for (byte idx = 0; idx < pending.length; idx += 2) {
				menuCursor2[pending[idx]] = pending[idx + 1];
			}
		}
	}

	private void handleMainMenuInput() {
		// During a scripted round, input only advances the dialog at row 0, column 2; when the
		// last line closes, the dialog is cleared, the round finished and event 1 started.
		// Elsewhere it waits 30 panel ticks.
		if (mode == 3 && battleStarted) {
			if (commandRow == 0 && commandCol == 2) {
				if (KeyInput.isPressed(262176)) {
					Display.updateDialogState();
					if (!Display.active
							&& Display.dialogIndex == Display.dialogScript.length - 1) {
						Display.dialogScript = null;
						Display.unloadDialogImages();
						finishRound();
						beginTurn((byte) 1, true);
						return;
					}
				}
			} else if (Display.panelCounter >= 30) {
				finishRound();
			}
			return;
		}
		if (menuState == 0) {
			if (KeyInput.isPressed(4100)) {
				// menuSub is the highlighted row inside a five-row window (0..4); moving up from
				// the top jumps to the last icon with the window row at min(last, 4).
				if (menuCursor > 0) {
					menuCursor--;
					if (menuSub > 0) {
						menuSub--;
					}
				} else {
					if ((menuCursor = ((byte) (screen.actionIcons.length - 1))) < 0) {
						menuCursor = 0;
					}
					menuSub = 4;
					byte tmp = menuCursor;
					if (tmp < 4) {
						menuSub = menuCursor;
					}
				}
			} else if (KeyInput.isPressed(8448)) {
				if (menuCursor < screen.actionIcons.length - 1) {
					menuCursor++;
					byte tmp = menuSub;
					if (tmp < 4) {
						menuSub++;
					}
				} else {
					menuCursor = 0;
					menuSub = 0;
				}
			} else if (KeyInput.isPressed(262176)) {
				switch (menuCursor) {
				case 0:
					menuState = 1;
					// If lastItem is not in cityIndexes, partyIndex keeps its old value.
					for (byte idx = 0; idx < cityIndexes.length; idx++) {
						if (lastItem == cityIndexes[idx]) {
							partyIndex = idx;
							break;
						}
					}
					if (chapter == 0
							&& flags[18] == 0
							&& Planner.plannedAction != null
							&& Planner.plannedAction[0] == 1
							&& Planner.plannedAction[3] == 10) {
						beginTurn((byte) 18, true);
					}
					break;
				case 1:
					hurt = false;
					battleResult = 0;
					// The slider starts at the current gold; hurt and battleResult are cleared
					// until the fill key sets them.
					tempHp = gold;
					menuState = 2;
					if (chapter == 0 && flags[2] == 0
							&& Planner.plannedAction != null
							&& Planner.plannedAction[0] == 1
							&& Planner.plannedAction[3] == 6) {
						beginTurn((byte) 2, true);
					}
					break;
				case 2:
					menuState = 4;
					break;
				case 3:
				case 4:
					bagCursor = 0;
					bagSub = 0;
					screen.level = screen.lineHeight;
					(bagList = new byte[1])[0] = -1;
					for (byte idx = 0; idx < groups[0].adjacentIds.length; idx++) {
						if (groups[0].adjacentIds[idx] != lastItem
								&& groups[0].adjacentIds[idx] != equipSlots[0]
								&& groups[0].adjacentIds[idx] != equipSlots[1]) {
							bagList = (ArrayUtil.append(
									groups[0].adjacentIds[idx], bagList));
						}
					}
					setState((byte) 10);
					if (chapter == 0 && Planner.plannedAction[0] == 1
							&& Planner.plannedAction[3] == 5
							&& flags[11] == 0) {
						beginTurn((byte) 11, true);
					}
					break;
				}
			} else if (KeyInput.isPressed(65536)) {
				currentTile = lastItem;
				prevX = attackerMorale;
				if (chapter == 0 && Planner.plannedAction != null
						&& Planner.plannedAction[0] == 1
						&& Planner.plannedAction[3] == 6 && attackerMorale <= 0) {
					flags[3] = 0;
					beginTurn((byte) 3, true);
				} else if (chapter == 0 && Planner.plannedAction != null
						&& Planner.plannedAction[0] == 1
						&& Planner.plannedAction[3] == 10 && lastItem != 1) {
					flags[19] = 0;
					beginTurn((byte) 19, true);
				} else {
					// The lineup snapshot is taken before leaving, so cityGrid matches currentTile
					// and the equip slots at this moment.
					buildSavedList();
					if (Planner.plannedAction[0] == 2) {
						menuState = 6;
					} else {
						itemMenu = 0;
						setState((byte) 43);
						if (chapter == 0
								&& flags[4] == 0
								&& Planner.plannedAction != null
								&& Planner.plannedAction[0] == 1
								&& Planner.plannedAction[3] == 6) {
							beginTurn((byte) 4, true);
						}
					}
				}
			} else if (KeyInput.isPressed(131072)) {
				if (Planner.plannedAction != null
						&& Planner.plannedAction[0] != 4) {
					if (chapter == 0 && activeIndex == 0
							&& Planner.plannedAction[0] == 1
							&& Planner.plannedAction[3] == 6) {
						menuState = 7;
						Display.panelCounter = 0;
					} else {
						menuState = 5;
					}
				}
			}
			// Keeps the cursor in 0..4 whichever branch ran.
			menuCursor = ((byte) ((menuCursor + 5) % 5));
			return;
		}
		if (menuState == 1) {
			if (KeyInput.isPressed(4100)) {
				partyIndex--;
			} else if (KeyInput.isPressed(8448)) {
				partyIndex++;
			} else if (KeyInput.isPressed(327712)) {
				lastItem = cityIndexes[partyIndex];
				// The new lead is taken out of any equip slot, so no unit is both lead and
				// equipped.
				for (byte idx = 0; idx < equipSlots.length; idx++) {
					if (equipSlots[idx] == lastItem) {
						equipSlots[idx] = -1;
					}
				}
				menuState = 0;
			} else if (KeyInput.isPressed(131072)) {
				menuState = 0;
			}
			// Wraps in both directions, e.g. -1 with three units becomes 2.
			partyIndex = ((byte) ((partyIndex + cityIndexes.length) % cityIndexes.length));
			return;
		}
		if (menuState == 2) {
			// Pressed or held keys move the slider by 500 every frame, clamped to 0..attackerHp.
			if (!KeyInput.isPressed(16400) && !KeyInput.isHeld(16400)) {
				if (!KeyInput.isPressed(32832) && !KeyInput.isHeld(32832)) {
					if (KeyInput.isPressed(327712)) {
						if (tempHp > gold) {
							// Raising gold costs (tempHp - gold) * col3 * m0 / (col4 * m1) exp;
							// e.g. at cityLevel 1 without skill 26, going from 1000 to 2000 costs
							// 1500 exp. If exp is short, menuState 3 explains and gold stays
							// unchanged.
							if ((tempHp - gold) * levelTable[cityLevel][3]
									* moraleMul[0]
									/ (levelTable[cityLevel][4] * moraleMul[1]) > exp) {
								menuState = 3;
							} else {
								exp -= (tempHp - gold)
										* levelTable[cityLevel][3]
										* moraleMul[0]
										/ (levelTable[cityLevel][4] * moraleMul[1]);
								gold = tempHp;
								menuState = 0;
							}
						} else {
							if (tempHp < gold) {
								// Lowering refunds exp at the same rate, truncated by integer
								// division.
								exp += (gold - tempHp)
										* levelTable[cityLevel][3]
										* moraleMul[0]
										/ (levelTable[cityLevel][4] * moraleMul[1]);
								gold = tempHp;
							}
							menuState = 0;
						}
						if (gold > attackerHp) {
							attackerMorale = attackerHp;
						} else {
							attackerMorale = gold;
						}
						return;
					}
					if (KeyInput.isPressed(1)) {
						// The fill key records the prior gold in battleResult; if exp cannot cover
						// the gap to attackerHp, all exp is spent and exp * col4 * m0 / (col3 *
						// m1) gold is added, else gold reaches attackerHp.
						hurt = true;
						battleResult = gold;
						if (attackerHp > attackerMorale) {
							if ((attackerHp - attackerMorale)
									* levelTable[cityLevel][3] * moraleMul[0]
									/ (levelTable[cityLevel][4] * moraleMul[1]) > exp) {
								gold += (exp * levelTable[cityLevel][4] * moraleMul[0] / (levelTable[cityLevel][3] * moraleMul[1]));
								exp = 0;
							} else {
								exp -= (attackerHp - attackerMorale)
										* levelTable[cityLevel][3]
										* moraleMul[0]
										/ (levelTable[cityLevel][4] * moraleMul[1]);
								gold = attackerHp;
							}
							if (gold > attackerHp) {
								attackerMorale = attackerHp;
							} else {
								attackerMorale = gold;
							}
							tempHp = gold;
							return;
						}
						tempHp = attackerMorale;
						return;
					}
					if (KeyInput.isPressed(131072)) {
						menuState = 0;
						return;
					}
				} else if (tempHp < attackerHp
						&& ((tempHp += 500) > attackerHp)) {
					tempHp = attackerHp;
					return;
				}
			} else if (((tempHp -= 500) < 0)) {
				tempHp = 0;
				return;
			}
		} else if (menuState == 3) {
			if (KeyInput.isPressed(327712)) {
				// On difficulty 1 the shortfall also opens confirmation state 51, with kind 1 and
				// both choice flags set to 9.
				if (difficultyLevel == 1) {
					menuState = 2;
					confirmChoice = 0;
					confirmState = 0;
					confirmKind = 1;
					choiceFlags[0] = 9;
					choiceFlags[1] = 9;
					setState((byte) 51);
					return;
				}
				menuState = 2;
				return;
			}
			if (KeyInput.isPressed(131072)) {
				menuState = 2;
				return;
			}
		} else if (menuState == 4) {
			if (KeyInput.isPressed(131072)) {
				menuState = 0;
				return;
			}
		} else if (menuState == 5) {
			if (KeyInput.isPressed(327712)) {
				menuState = 0;
				menuCursor = 0;
				menuSelect = 0;
				menuAction = 0;
				setState((byte) 7);
				return;
			}
			if (KeyInput.isPressed(131072)) {
				menuState = 0;
				return;
			}
		} else if (menuState == 6) {
			if (KeyInput.isPressed(327712)) {
				// The menu for the planned target opens before enemies and then players are set
				// up, and only then does the battle state 21 start.
				openMenu(Planner.plannedAction[3]);
				Battle.initEnemies();
				Battle.initPlayers();
				setState((byte) 21);
				menuState = 0;
				return;
			}
			if (KeyInput.isPressed(131072)) {
				menuState = 0;
				return;
			}
		} else if (menuState == 7 && Display.panelCounter >= 30) {
			menuState = 0;
			Display.panelCounter = 0;
		}
	}

	private void handleBagInput() {
		if (mode == 3 && commandRow == 11) {
			if (Display.panelCounter >= 30) {
				finishRound();
			}
			return;
		}
		if (KeyInput.isPressed(4100)) {
			if (bagCursor > 0) {
				bagCursor--;
				if (bagSub > 0) {
					bagSub--;
				}
			} else {
				// Same five-row windowing as the command menu; every move also resets screen.level
				// to lineHeight.
				if ((bagCursor = ((byte) (bagList.length - 1))) < 0) {
					bagCursor = 0;
				}
				bagSub = 4;
				if (bagCursor < 4) {
					bagSub = bagCursor;
				}
			}
			screen.level = screen.lineHeight;
			return;
		}
		if (KeyInput.isPressed(8448)) {
			if (bagCursor < bagList.length - 1) {
				bagCursor++;
				if (bagSub < 4) {
					bagSub++;
				}
			} else {
				bagCursor = 0;
				bagSub = 0;
			}
			screen.level = screen.lineHeight;
			return;
		}
		if (KeyInput.isPressed(327712)) {
			// Index 0 is the -1 entry, so it empties the slot; other picks clear the lootTable
			// mark for that id and equip it.
			if (bagCursor == 0) {
				equipSlots[menuCursor - 3] = -1;
			} else {
				if (lootTable[bagList[bagCursor]] != 0) {
					lootTable[bagList[bagCursor]] = 0;
				}
				equipSlots[menuCursor - 3] = bagList[bagCursor];
				if (chapter == 0 && Planner.plannedAction[0] == 1
						&& Planner.plannedAction[3] == 5 && flags[12] == 0) {
					beginTurn((byte) 12, true);
				}
			}
			setState((byte) 9);
			return;
		}
		if (KeyInput.isPressed(131072)) {
			setState((byte) 9);
		}
	}

	private void handleItemInput() {
		if (mode == 3 && battleStarted) {
			if (Display.panelCounter >= 30 && commandRow == 4) {
				finishRound();
			}
			return;
		}
		if (itemMenu == 0) {
			if (KeyInput.isPressed(327712)) {
				itemMenu = 1;
				itemSub = 0;
				return;
			}
			if (KeyInput.isPressed(131072)) {
				menuState = 0;
				setState((byte) 9);
				return;
			}
		} else {
			if (itemMenu == 1) {
				if (KeyInput.isPressed(4100)) {
					// Two options, so itemSub wraps modulo 2 after any key.
					itemSub--;
				} else if (KeyInput.isPressed(8448)) {
					itemSub++;
				} else if (KeyInput.isPressed(327712)) {
					if (itemSub == 0) {
						// buildReport runs before itemNames, attackerLoss and bonusB are read;
						// morale and damage each lose 20 percent of those losses, clamped at 0,
						// e.g. attackerLoss 1000 removes 200.
						buildReport();
						actionStep = 0;
						Display.startDialog(itemNames[1]);
						attackerMorale -= (attackerLoss * 20 / 100);
						damage -= (bonusB * 20 / 100);
						if (attackerMorale < 0) {
							attackerMorale = 0;
						}
						if (damage < 0) {
							damage = 0;
						}
						setState((byte) 44);
					} else if (itemSub == 1) {
						buildReport();
						itemMenu = 2;
						Display.startDialog(itemNames[0]);
					}
				} else if (KeyInput.isPressed(131072)) {
					itemMenu = 0;
					itemSub = 0;
				}
				itemSub = ((byte) ((itemSub + 2) % 2));
				return;
			}
			if (itemMenu == 2 && KeyInput.isPressed(262176)) {
				Display.updateDialogState();
				if (!Display.active) {
					// When lastItemLost, the battle starts at once with morale, damage and prevX
					// all zero, skipping the 20 percent penalty.
					if (lastItemLost) {
						openMenu(Planner.plannedAction[3]);
						prevX = 0;
						attackerMorale = 0;
						damage = 0;
						Battle.initEnemies();
						Battle.initPlayers();
						setState((byte) 21);
						return;
					}
					actionStep = 0;
					Display.startDialog(itemNames[1]);
					attackerMorale -= (attackerLoss * 20 / 100);
					damage -= (bonusB * 20 / 100);
					if (attackerMorale < 0) {
						attackerMorale = 0;
					}
					if (damage < 0) {
						damage = 0;
					}
					setState((byte) 44);
				}
			}
		}
	}
}
