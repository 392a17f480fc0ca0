/*
 * Runs the pre-battle preparation screen: initBattle seeds per-battle state, and the handler
 * methods turn key presses into changes of that state. Almost all state is static and shared with
 * TurnController, SoundManager, EventScript and BattleController. initBattle must run before the
 * handlers, since they read equipped, defGrowth-derived currentItem, goldCap and multiplier.
 * handleMenuInput dispatches on the sub-state stageLocked and moves to game states 10, 43, 7, 51
 * or 21. handleItemMenu and handleActionMenu drive states 10 and 43 and hand control back through
 * setGameState. Tutorial events fire only on stage 0, once per eventFlags entry.
 */
package unnamed;

public final class Game {
	public SoundManager display;
	public static byte stage;
	public static byte battleState;
	public static byte cursorRow2;
	public static int tierLevel;
	public static byte currentItem;
	public static byte rank;
	public static int currentHp;
	/** levelTable 的行号 */
	public static byte lives;
	public static int balance;
	/** 各事件是否已触发 */
	public static byte[] eventFlags = new byte[23];
	public static byte cursor2;
	public static byte col;
	public static boolean eventRepeat;
	public BattleController battleController;
	public byte count;
	public byte[][] menuLayout = {
			{0, 2, 3, 4, 5, 6, 7, 9, 8},
			{0, 1, 2, 3, 4, 5, 6, 7, 9, 8}
	};
	public byte[] cellTypes;
	public static byte campaignIndex;
	/** 两个已装配的槽位，-1 为空 */
	public static byte[] equipped;
	/** 槽位可选项列表，首项 -1 表示清空 */
	public static byte[] atkGrowth;
	public static byte[] defGrowth;
	public static byte[] menuOptions;
	public static byte[] activeSlots;
	public static byte itemCursor;
	/** 主菜单子状态 */
	public static byte stageLocked;
	/** 主菜单光标 */
	public static byte eventFlag;
	/** 主菜单可见行内的光标位置 */
	public static byte bossFlag;
	public static int goldCap;
	public static int maxTicks;
	public static int displayHp;
	public static int attack;
	public static int displayAttack;
	public static int lastHp;
	public static byte enemyLevel;
	public static int hpBefore;
	public static boolean finished2 = false;
	/** 槽位选择菜单光标 */
	public static byte bgmId;
	/** 槽位选择菜单可见行内的光标位置 */
	public static byte sfxId;
	public byte subState;
	public byte subCursor;
	public String[] labels;
	public boolean isLast;
	public int lostHp;
	public int enemyLosses;
	public byte bonusTurns2;
	public static byte[] activeIndices;
	public static byte menuFlag;
	public static byte menuRow;
	public static byte buyMode;
	public static Unit[] generals;
	public static int[][] expTable;
	/** 每档：[1]=等级门槛，[3]/[4]=HP 价格比例 */
	public static short[][] levelTable = new short[][]{
		{10, 1, 0, 500, 500},
		{15, 5, 10000, 750, 500},
		{23, 9, 17000, 1150, 500},
		{35, 13, 20000, 1750, 500},
		{53, 17, 30000, 2650, 500}
	};
	/** 价格倍率 (分子, 分母) */
	public static byte[] multiplier = new byte[2];
	/**
	 * Template for activeSlots; initBattle copies it each battle, so monsterIds overrides never
	 * change the template itself.
	 */
	public static byte[] defaultActive = {1, 1, 0, 0, 0, 0};
	public byte[] capturedFlags;
	public byte battlePhase;
	public byte battleAction;
	public byte battleSubAction;
	public byte[] inputDigits = new byte[2];
	public byte battleOutcome;
	/**
	 * Indexed by stage % 3; a non-zero entry stops initBattle from applying the monsterIds
	 * overrides.
	 */
	public static byte[] bonusTurns = new byte[3];
	/** 成对保存 (槽位, 值) */
	public static byte[] monsterIds = new byte[0];
	public static byte eventTriggered;
	/**
	 * When hasBonus[stage] > 0, levelCaps[stage] replaces the computed goldCap in initBattle.
	 */
	public static byte[] hasBonus = new byte[6];
	public static int[] levelCaps = new int[6];

	/**
	 * Resets both equipment slots and the menu cursors, then derives attack, goldCap, displayHp,
	 * the price multiplier and activeSlots from the planned action and the first general.
	 */
	public static final void initBattle() {
		equipped = new byte[]{-1, -1};
		menuOptions = new byte[0];
		stageLocked = 0;
		eventFlag = 0;
		bossFlag = 0;
		itemCursor = 0;
		// The selection starts at the first entry of defGrowth, and the targets are chosen for it
		// right away.
		currentItem = defGrowth[itemCursor];
		chooseTargets(currentItem);
		enemyLevel = pickTier();

		// Action kinds 1 and 4 read the pattern from different plannedAction indices (2 and 1).
		// Any other kind gets a fixed attack of 100 with nothing displayed.
		if (TurnController.plannedAction != null) {
			switch (TurnController.plannedAction[0]) {
				case 1:
					// Twice the pattern's value sum, capped at 40000. On stage 0 with rank below 3
					// it is forced to 2000, so a sum of 25000 still yields 2000 there.
					attack = 2 * sumValues( patternAt(TurnController.plannedAction[2]) );
					if (attack > 40000) {
						attack = 40000;
					}
					if (stage == 0 && rank < 3) {
						attack = 2000;
					}
					displayAttack = attack;
					if (stage == 0 && eventFlags[17] == 0 &&
							TurnController.plannedAction[3] == 10) {

						startEvent((byte) 17, true);
					}
					break;
				case 4:
					attack = 2 * sumValues( patternAt(TurnController.plannedAction[1]) );
					if (attack > 40000) {
						attack = 40000;
					}
					if (stage == 0 && rank < 3) {
						attack = 2000;
					}
					displayAttack = attack;
					break;
				default :
					attack = 100;
					displayAttack = 0;
					break;
			}
		}
		// goldCap is the first general's value sum, raised by 10, 20, 30 or 40 percent when it
		// carries mark 45; e.g. 5000 at index 2 gives 5000 + 30*5000/100 = 6500.
		goldCap = sumValues(generals[0]);
		if ( EventScript.hasMark(generals[0], (byte) 45)) {
			byte[] m = new byte[]{10, 20, 30, 40};
			goldCap += m[SkillEffects.isSkillEnabled(expTable[0][45])]*goldCap/100;
		}
		// Both branches clamp displayHp to goldCap, but here the cap comes from levelCaps instead.
		if (hasBonus[stage] > 0) {
			goldCap = levelCaps[stage];
			displayHp = currentHp;
			if (currentHp > goldCap) {
				displayHp = goldCap;
			}
		} else {
			displayHp = currentHp;
			if (currentHp > goldCap) {
				displayHp = goldCap;
			}
		}
		// Mark 26 gives a price discount chosen by its level: up to 5 gives 9/10, up to 10 gives
		// 8/10, up to 15 gives 7/10, above that 6/10. Without the mark the ratio is 1/1.
		if (EventScript.hasMark(generals[0], (byte) 26)) {
			if (expTable[0][26] <= 5) {
				multiplier[0] = 9;
				multiplier[1] = 10;
			} else if (expTable[0][26] <= 10) {
				multiplier[0] = 8;
				multiplier[1] = 10;
			} else if (expTable[0][26] <= 15) {
				multiplier[0] = 7;
				multiplier[1] = 10;
			} else {
				multiplier[0] = 6;
				multiplier[1] = 10;
			}
		} else {
			multiplier[0] = 1;
			multiplier[1] = 1;
		}
		activeSlots = new byte[defaultActive.length];
		System.arraycopy(defaultActive, 0, activeSlots, 0, defaultActive.length);
		// monsterIds holds (slot, value) pairs, so an array of length 4 overwrites two slots. An
		// odd trailing entry would index past the array.
		if (bonusTurns[stage % 3] == 0 && eventTriggered == 0 && monsterIds.length / 2 > 0) {
			for (byte i = 0; i < monsterIds.length; i += 2) {
				activeSlots[monsterIds[i]] = monsterIds[i + 1];
			}
		}
	}
	/**
	 * Takes the largest expTable[0] value over activeIndices (at least 1) and returns the highest
	 * levelTable row whose [1] threshold it reaches. E.g. a maximum of 12 passes 1, 5 and 9 but
	 * not 13, giving row 2. It returns 0 when there is no plan, when the plan kind is 2, or when
	 * activeIndices is null.
	 */
	private static byte pickTier() {
		if (TurnController.plannedAction != null && TurnController.plannedAction[0] != 2 && activeIndices != null) {
			byte maxCatId = 1;
			for (byte i = 0; i < activeIndices.length; i++) {
				if (maxCatId < expTable[0][activeIndices[i]]) {
					maxCatId = (byte) expTable[0][activeIndices[i]];
				}
			}
			// Scanning from the top row down makes the first match the highest tier reached.
			for (byte i = (byte) (levelTable.length - 1); i >= 0; i--) {
				if (maxCatId >= levelTable[i][1]) {
					return i;
				}
			}
		}
		return 0;
	}
	/**
	 * Rebuilds the slot choices: a leading -1 (clear the slot), followed by each neighbor of the
	 * first general that is neither the current item nor already in either slot. This keeps one
	 * unit out of two places.
	 */
	private void buildItemList() {
		atkGrowth = new byte[1];
		atkGrowth[0] = -1;
		for (byte bt = 0; bt < generals[0].neighbors.length; bt++) {
			if (generals[0].neighbors[bt] != currentItem &&
					generals[0].neighbors[bt] != equipped[0] &&
					generals[0].neighbors[bt] != equipped[1]) {
				atkGrowth = MathUtil.appendValue(generals[0].neighbors[bt], atkGrowth);
			}
		}
	}
	/** 主菜单输入处理 */
	private void handleMenuInput() {
		// While an event runs (battleState 3 with eventRepeat), keys only advance its dialog. When
		// the last dialog line ends, event 1 is chained; otherwise the event closes once
		// lastSelection reaches 30.
		if (battleState == 3 && eventRepeat) {
			if (cursor2 == 0 && col == 2) {
				if (KeyInput.isPressed(262176)) {
					SoundManager.updateDialog();
					if (!SoundManager.dialogActive && SoundManager.currentStage == SoundManager.dialogScript.length - 1) {
						SoundManager.dialogScript = null;
						SoundManager.unloadDialogImages();
						finishEvent();
						startEvent((byte) 1, true);
						return;
					}
				}
			} else {
				if (SoundManager.lastSelection >= 30) {
					finishEvent();
				}
			}
			return;
		}
		if (stageLocked == 0) {
			if (KeyInput.isPressed(4100)) { // Up key
				if (eventFlag > 0) {
					eventFlag--;
					if (bossFlag > 0) {
						bossFlag--;
					}
				} else {
					// Wrapping up from the top jumps to the last hero row. The visible-row cursor
					// is capped at 4, so a list of 3 puts it at 2 and a longer list puts it at 4.
					eventFlag = (byte) (display.heroLevels.length - 1);
					if (eventFlag < 0) {
						eventFlag = 0;
					}
					bossFlag = 4;
					if (eventFlag < 4) {
						bossFlag = eventFlag;
					}
				}
			} else if (KeyInput.isPressed(8448)) { // Down key
				if (eventFlag < display.heroLevels.length - 1) {
					eventFlag++;
					if (bossFlag < 4) {
						bossFlag++;
					}
				} else {
					eventFlag = 0;
					bossFlag = 0;
				}
			} else if (KeyInput.isPressed(262176)) {
				switch (eventFlag) {
					case 0:
						stageLocked = 1;
						// Positions the item list cursor on the entry matching the current item,
						// so the list opens at the present choice.
						for (byte il = 0; il < defGrowth.length; il++) {
							if (currentItem == defGrowth[il]) {
								itemCursor = il;
								break;
							}
						}
						if (stage == 0 && eventFlags[18] == 0 &&
								TurnController.plannedAction != null &&
								TurnController.plannedAction[0] == 1 &&
								TurnController.plannedAction[3] == 10) {

							startEvent((byte) 18, true);
						}
						break;
					case 1:
						finished2 = false;
						hpBefore = 0;
						// maxTicks is the HP target being edited in sub-state 2. It starts at the
						// current HP, so confirming without changes costs nothing.
						maxTicks = currentHp;
						stageLocked = 2;
						if (stage == 0 && eventFlags[2] == 0 &&
								TurnController.plannedAction != null &&
								TurnController.plannedAction[0] == 1 &&
								TurnController.plannedAction[3] == 6) {

							startEvent((byte) 2, true);
						}
						break;
					case 2:
						stageLocked = 4;
						break;
					case 3:
					case 4:
						bgmId = 0;
						sfxId = 0;
						display.cursorRow2 = display.lineHeight;
						// The slot list must be rebuilt before state 10, because handleItemMenu
						// indexes atkGrowth with bgmId.
						buildItemList();
						setGameState((byte) 10);
						if (stage == 0 && TurnController.plannedAction[0] == 1 &&
								TurnController.plannedAction[3] == 5 && eventFlags[11] == 0) {

							startEvent((byte) 11, true);
						}
						break;
					default:
						break;
				}
			} else if (KeyInput.isPressed(65536)) {
				campaignIndex = currentItem;
				lastHp = displayHp;
				if (stage == 0 && TurnController.plannedAction != null &&
						TurnController.plannedAction[0] == 1 &&
						TurnController.plannedAction[3] == 6 &&
						displayHp <= 0) {
					eventFlags[3] = 0;
					startEvent((byte) 3, true);
				} else if (stage == 0 && TurnController.plannedAction != null &&
						TurnController.plannedAction[0] == 1 &&
						TurnController.plannedAction[3] == 10 &&
						currentItem != 1) {
					eventFlags[19] = 0;
					startEvent((byte) 19, true);
				} else {
					// Plan kind 2 asks for confirmation in sub-state 6; every other kind goes to
					// the action menu in state 43.
					resetSelections();
					if (TurnController.plannedAction[0] == 2) {
						stageLocked = 6;
					} else {
						subState = 0;
						setGameState((byte) 43);
						if (stage == 0 && eventFlags[4] == 0 &&
								TurnController.plannedAction != null &&
								TurnController.plannedAction[0] == 1 &&
								TurnController.plannedAction[3] == 6) {

							startEvent((byte) 4, true);
						}
					}
				}
			} else if (KeyInput.isPressed(131072)) {
				if (TurnController.plannedAction != null && TurnController.plannedAction[0] != 4) {
					if (stage == 0 && rank == 0 && TurnController.plannedAction[0] == 1 &&
							TurnController.plannedAction[3] == 6) {
						stageLocked = 7;
						SoundManager.lastSelection = 0;
					} else {
						stageLocked = 5;
					}
				}
			}
			// Keeps the main cursor in 0..4 after any move.
			eventFlag = (byte) ((eventFlag + 5) % 5);
			return;
		}
		if (stageLocked == 1) {
			if (KeyInput.isPressed(4100)) {
				itemCursor--;
			} else if (KeyInput.isPressed(8448)) {
				itemCursor++;
			} else if (KeyInput.isPressed(327712)) {
				currentItem = defGrowth[itemCursor];
				// Whichever slot held the newly chosen item is emptied, so the item never appears
				// both as the current item and as equipped.
				for (byte b = 0; b < equipped.length; b++) {
					if (equipped[b] == currentItem) {
						equipped[b] = -1;
					}
				}
				stageLocked = 0;
			} else if (KeyInput.isPressed(131072)) {
				stageLocked = 0;
			}
			// Wraps the cursor over defGrowth; e.g. -1 becomes length-1.
			itemCursor = (byte) ((itemCursor + defGrowth.length) % defGrowth.length);
			return;
		}
		if (stageLocked == 2) {
			// Steps the target by 500 per press or while held, kept within 0..goldCap.
			if (KeyInput.isPressed(16400) || KeyInput.isHeld(16400)) {
				maxTicks -= 500;
				if (maxTicks < 0) {
					maxTicks = 0;
				}
			} else if (KeyInput.isPressed(32832) || KeyInput.isHeld(32832)) {
				if (maxTicks < goldCap) {
					maxTicks += 500;
					if (maxTicks > goldCap) {
						maxTicks = goldCap;
					}
				}
			} else if (KeyInput.isPressed(327712)) {
				// 按档位价格与倍率折算差额
				if (maxTicks > currentHp) {
					// Cost = difference * row[3] * mult[0] / (row[4] * mult[1]). Raising HP by
					// 1000 on row 1 at 1/1 costs 1000*750/500 = 1500, or 1200 at 8/10. If the
					// balance falls short, the shortfall popup (sub-state 3) opens.
					if ((maxTicks - currentHp) * levelTable[lives][3] * multiplier[0] /
							(levelTable[lives][4] * multiplier[1]) <= balance) {
						balance -= (maxTicks - currentHp) * levelTable[lives][3] * multiplier[0] /
								(levelTable[lives][4] * multiplier[1]);
						currentHp = maxTicks;
						stageLocked = 0;
					} else {
						stageLocked = 3;
					}
				} else if (maxTicks < currentHp) {
					// Lowering HP refunds by the same formula, so selling back what was bought at
					// the same tier and ratio returns the full amount, up to integer truncation.
					balance += (currentHp - maxTicks) * levelTable[lives][3] * multiplier[0] /
							(levelTable[lives][4] * multiplier[1]);
					currentHp = maxTicks;
					stageLocked = 0;
				} else {
					stageLocked = 0;
				}
				// displayHp always shows HP clamped to goldCap, even when currentHp is above it.
				if (currentHp > goldCap) {
					displayHp = goldCap;
				} else {
					displayHp = currentHp;
				}
			} else if (KeyInput.isPressed(1)) {
				finished2 = true;
				hpBefore = currentHp;
				if (goldCap > displayHp) {
					if ((goldCap - displayHp) * levelTable[lives][3] * multiplier[0] /
							(levelTable[lives][4] * multiplier[1]) > balance) {
						// Converts the whole balance into HP with the row ratio inverted; e.g.
						// balance 300 on row 1 at 1/1 adds 300*500/750 = 200.
						currentHp += (balance * levelTable[lives][4] * multiplier[1] /
								(levelTable[lives][3] * multiplier[0]));
						balance = 0;
					} else {
						balance -= (goldCap - displayHp) * levelTable[lives][3] * multiplier[0] /
								(levelTable[lives][4] * multiplier[1]);
						currentHp = goldCap;
					}
					if (currentHp > goldCap) {
						displayHp = goldCap;
					} else {
						displayHp = currentHp;
					}
					maxTicks = currentHp;
				} else {
					maxTicks = displayHp;
				}
			} else if (KeyInput.isPressed(131072)) {
				stageLocked = 0;
			}
			return;
		}
		if (stageLocked == 3) {
			if (KeyInput.isPressed(327712)) {
				// 交易缺口弹窗
				if (battleOutcome == 1) {
					stageLocked = 2;
					battleSubAction = 0;
					battlePhase = 0;
					battleAction = 1;
					inputDigits[0] = 9;
					inputDigits[1] = 9;
					setGameState((byte) 51);
				} else {
					stageLocked = 2;
				}
				return;
			}
			if (KeyInput.isPressed(131072)) {
				stageLocked = 2;
				return;
			}
			return;
		}
		if (stageLocked == 4) {
			if (KeyInput.isPressed(131072)) {
				stageLocked = 0;
				return;
			}
			return;
		}
		// Confirming sub-state 5 resets the main cursor and the buy-menu fields before entering
		// state 7.
		if (stageLocked == 5) {
			if (KeyInput.isPressed(327712)) {
				stageLocked = 0;
				eventFlag = 0;
				buyMode = 0;
				menuRow = 0;
				setGameState((byte) 7);
				return;
			}
			if (KeyInput.isPressed(131072)) {
				stageLocked = 0;
				return;
			}
			return;
		}
		// Starts the planned battle directly; the party and enemies must be set up before state 21
		// runs.
		if (stageLocked == 6) {
			if (KeyInput.isPressed(327712)) {
				startBattle(TurnController.plannedAction[3]);
				battleController.initParty();
				battleController.initEnemies();
				setGameState((byte) 21);
				stageLocked = 0;
				return;
			}
			if (KeyInput.isPressed(131072)) {
				stageLocked = 0;
				return;
			}
			return;
		}
		// Waits for lastSelection to reach 30, then clears it for the next use.
		if (stageLocked == 7) {
			if (SoundManager.lastSelection >= 30) {
				stageLocked = 0;
				SoundManager.lastSelection = 0;
			}
			return;
		}
		return;
	}
	/** 处理槽位选择 */
	private void handleItemMenu() {
		// During event 11 this menu only waits for lastSelection to reach 30 before closing the
		// event.
		if (battleState == 3 && cursor2 == 11) {
			if (SoundManager.lastSelection >= 30) {
				finishEvent();
			}
			return;
		}
		if (KeyInput.isPressed(4100)) {
			if (bgmId > 0) {
				bgmId--;
				if (sfxId > 0) {
					sfxId--;
				}
			} else {
				// Same wrap rule as the main menu: jump to the last entry, with the visible row
				// capped at 4.
				bgmId = (byte) (atkGrowth.length - 1);
				if (bgmId < 0) {
					bgmId = 0;
				}
				sfxId = 4;
				if (bgmId < 4) {
					sfxId = bgmId;
				}
			}
			display.cursorRow2 = display.lineHeight;
		} else if (KeyInput.isPressed(8448)) {
			if (bgmId < atkGrowth.length - 1) {
				bgmId++;
				if (sfxId < 4) {
					sfxId++;
				}
			} else {
				bgmId = 0;
				sfxId = 0;
			}
			display.cursorRow2 = display.lineHeight;
		} else if (KeyInput.isPressed(327712)) {
			// 主菜单第 3、4 项对应槽位 0、1
			if (bgmId == 0) {
				equipped[eventFlag - 3] = -1;
			} else {
				// Choosing a unit for a slot also clears its capturedFlags entry.
				if (capturedFlags[atkGrowth[bgmId]] != 0) {
					capturedFlags[atkGrowth[bgmId]] = 0;
				}
				equipped[eventFlag - 3] = atkGrowth[bgmId];
				if (stage == 0 && TurnController.plannedAction[0] == 1 &&
						TurnController.plannedAction[3] == 5 && eventFlags[12] == 0) {

					startEvent((byte) 12, true);
				}
			}
			setGameState((byte) 9);
		} else if (KeyInput.isPressed(131072)) {
			setGameState((byte) 9);
		}
	}
	/** 行动确认菜单输入处理 */
	private void handleActionMenu() {
		if (battleState == 3 && eventRepeat) {
			if (SoundManager.lastSelection >= 30 && cursor2 == 4) {
				finishEvent();
			}
			return;
		}
		// Cancelling here also resets the main sub-state, so state 9 resumes at the top-level
		// menu.
		if (subState == 0) {
			if (KeyInput.isPressed(327712)) {
				subState = 1;
				subCursor = 0;
			} else if (KeyInput.isPressed(131072)) {
				stageLocked = 0;
				setGameState((byte) 9);
			}
		} else {
			if (subState == 1) {
				if (KeyInput.isPressed(4100)) {
					subCursor--;
				} else if (KeyInput.isPressed(8448)) {
					subCursor++;
				} else if (KeyInput.isPressed(327712)) {
					if (subCursor == 0) {
						planBattle();
						bonusTurns2 = 0;
						SoundManager.setDialogText(labels[1]);
						// The shown values drop by 20 percent of the losses, never below 0; e.g.
						// lostHp 1500 lowers displayHp by 300.
						displayHp -= lostHp * 20 / 100;
						displayAttack -= enemyLosses * 20 / 100;
						if (displayHp < 0) {
							displayHp = 0;
						}
						if (displayAttack < 0) {
							displayAttack = 0;
						}
						setGameState((byte) 44);
					} else if (subCursor == 1) {
						planBattle();
						subState = 2;
						SoundManager.setDialogText(labels[0]);
					}
				} else if (KeyInput.isPressed(131072)) {
					subState = 0;
					subCursor = 0;
				}
				// Keeps the option cursor in 0..1.
				subCursor = (byte) ((subCursor + 2) % 2);
			} else if (subState == 2) {
				if (KeyInput.isPressed(262176)) {
					SoundManager.updateDialog();
					if (!SoundManager.dialogActive) {
						// After the dialog, isLast starts the battle with all shown values zeroed.
						// Otherwise it falls back to the same reduced-value path as option 0.
						if (isLast) {
							startBattle(TurnController.plannedAction[3]);
							lastHp = 0;
							displayHp = 0;
							displayAttack = 0;
							battleController.initParty();
							battleController.initEnemies();
							setGameState((byte) 21);
						} else {
							bonusTurns2 = 0;
							SoundManager.setDialogText(labels[1]);
							displayHp -= lostHp * 20 / 100;
							displayAttack -= enemyLosses * 20 / 100;
							if (displayHp < 0) {
								displayHp = 0;
							}
							if (displayAttack < 0) {
								displayAttack = 0;
							}
							setGameState((byte) 44);
						}
					}
				}
			}
		}
	}
}
