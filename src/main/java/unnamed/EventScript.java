/*
 * Runs scripted story events. loadEvents puts one scenario phase's condition and effect rows into
 * shared static arrays. triggerEvents tests each unfired row for the given unit's side, and
 * matchingEvent records the first match in matchedIndex and TurnController.pending. announceEvent
 * shows that event's text, or text built from TurnController.plannedAction when nothing matched,
 * and leaves a command in TurnController.commands in the layout applyEffects reads. commitTrigger
 * then marks the event fired; within this class, loadEvents is the only method that resets those
 * flags.
 */
package unnamed;

public final class EventScript {
	/**
	 * Index into conditions, effects and descriptions of the event matched by the last
	 * triggerEvents call; -1 when none matched.
	 */
	public static byte matchedIndex = -1;
	/**
	 * One flag per condition row, set to 1 by commitTrigger so that triggerEvents skips that row
	 * afterwards.
	 */
	public static byte[] triggered = null;
	/**
	 * Each row is [type, side, operands...]: type selects the test in matchingEvent, and side is
	 * compared with Game.sideOf of the unit given to triggerEvents.
	 */
	public static byte[][] conditions = null;
	/**
	 * Row i is the command for condition i, as [kind, unit, values...].
	 */
	public static byte[][] effects = null;

	/**
	 * Laid out as [group][stage][event]; the entry counts match the condition rows in loadEvents,
	 * e.g. 3 and 4 texts in the first group's last two stages for scenario 0's phases 3 and 4. '*'
	 * opens a unit name, '&' opens a place name and '#' closes either, the same markers
	 * announceEvent writes.
	 */
	public static String[][][] descriptions = {
			{
					{},
					{},
					{},
					{
							"*孙权，曹操#爆发&赤壁之战#，*孙权#获胜。",
							"*孙权，曹操#&濡须口#之战，*孙权#获胜。",
							"*诸葛亮#娶*月英#为妻,*月英#加入刘备。",
					},
					{
							"*刘备#在西川称帝，国号为蜀。",
							"*孙权#东吴称帝，国号为吴。",
							"吴太子孙与孙霸争权。",
							"*孙权#废太子孙为庶人，赐孙霸死，立孙亮为太子。"
					}
					},

			{
					{
							"王允使美人计，献*貂蝉#于*董卓#，*貂蝉#加入*董卓#。",
					},
					{
							"*孙权#建都&建业。",
							"*小乔#与*周瑜#成亲。",
							"*司马懿#举孝廉入仕，*司马懿#加入*曹操#。",
							"曹军查抄袁绍府邸，*曹丕#趁乱纳*甄姬。",
							"*刘备#封为汉中王。占据&汉中#。"
					},
					{
							"*刘备#三顾茅庐，*诸葛亮#与*刘备#隆中对。*诸葛亮#加入*刘备#。",
							"*孙权#占据&江夏，加快争夺荆州的步伐。",
							"*曹操#在渤海滨碣石，赋诗《观沧海》。",
					},
					{
							"*曹操#兴修淮河水利。",
							"魏国人马钧制造司南车和水转百戏。",
							"吴太子孙与孙霸争权。",
							"日本邪马台女王卑弥呼派使者到魏，魏封卑弥呼为“亲魏倭王”。",
							"*孙权#废太子孙为庶人，赐孙霸死，立孙亮为太子。",
					},
			},

			{
					{
							"*刘备#三顾茅庐，*诸葛亮#与*刘备#隆中对，*诸葛亮#加入*刘备#势力。",
							"*司马懿#跟随*曹操。",
					},
					{
							"刘备封汉中王。",
							"*刘备#在西川称帝，国号为蜀。",
					},
					{
							"西凉*马腾#举义，进攻&长安#讨伐*曹操#，获得胜利。",
					},
					{
							"*孙权#派兵进军海南岛。",
							"*孙权#派卫温、诸葛直航海到夷洲（今台湾）。",
							"魏国人马钧制造司南车和水转百戏。",
							"日本邪马台女王卑弥呼派使者到魏，魏封卑弥呼为“亲魏倭王”。",
					},
			},
	};

	public static final void loadEvents(byte sp, byte phase) {
		switch (sp) {
			case 0: {
				// Index [0] holds the condition rows per phase and [1] the effect rows, with equal
				// counts per phase. E.g. {1, 3, 3, 18, 6, 20} is for side 3 and holds when unit 3
				// has tag 18 and unit 6 has tag 20; its effect {1, 19} is a kind applyEffects does
				// not act on.
				byte[][][][] eventTypeArray = { { {}, {}, {},
						{ { 1, 3, 3, 18, 6, 20 }, { 1, 6, 3, 30, 6, 37 }, { 2, 4, 4, -1 } },
						{ { 2, 3, 4, 2 }, { 2, 6, 6, 2 }, { 2, 6, 6, -1 }, { 2, 6, 6, -1 } } },
						{ {}, {}, {}, { { 1, 19 }, { 1, 31 }, { 3, 4, 52 } },
								{ { 1, -1 }, { 1, -1 }, { 1, -1 }, { 1, -1 } } } };
				// A phase past the table, or one with no rows, leaves both tables null, so
				// triggerEvents returns at once.
				if (phase <= eventTypeArray[0].length - 1) {
					if (eventTypeArray[0][phase].length == 0) {
						conditions = null;
						effects = null;
					} else {
						conditions = eventTypeArray[0][phase];
						effects = eventTypeArray[1][phase];
					}
				} else {
					conditions = null;
					effects = null;
				}
				break;
			}
			case 1: {
				byte[][][][] eventTypeArray = { { { { 2, 0, 0, -1 } },
						{ { 2, 6, 6, -1 }, { 2, 6, 6, -1 }, { 2, 3, 3, -1 }, { 4, 3, 3, 23 },
								{ 3, 4, 4, 4, 6 } },
						{ { 2, 4, 4, -1 }, { 3, 6, 6, 6, 20 }, { 2, 3, 3, -1 } },
						{ { 2, 3, 3, -1 }, { 2, 3, 3, -1 }, { 2, 6, 6, -1 }, { 2, 3, 3, -1 },
								{ 2, 6, 6, -1 } } },
						{ { { 3, 0, 54 } }, { { 1, -1 }, { 3, 6, 50, 51 }, { 3, 3, 41 }, { 3, 3, 53 },
								{ 2, 4, 6 } }, { { 3, 4, 1, 52 }, { 2, 6, 20 }, { 1, -1 } },
								{ { 1, -1 }, { 1, -1 }, { 1, -1 }, { 1, -1 }, { 1, -1 } } } };
				if (phase <= eventTypeArray[0].length - 1) {
					if (eventTypeArray[0][phase].length == 0) {
						conditions = null;
						effects = null;
					} else {
						conditions = eventTypeArray[0][phase];
						effects = eventTypeArray[1][phase];
					}
				} else {
					conditions = null;
					effects = null;
				}
				break;
			}
			case 2: {
				byte[][][][] eventTypeArray = { { { { 2, 4, 4, -1 }, { 2, 3, 3, 1 } },
						{ { 3, 4, 4, 6, 6 }, { 2, 4, 4, 2 } },
						{ { 1, 5, 5, 2, 3, 9 } }, { { 2, 6, 6, -1 },
								{ 2, 6, 6, -1 }, { 2, 3, 3, -1 }, { 2, 3, 3, -1 } } }, { { { 3, 4, 1 },
						{ 3, 3, 41 } }, { { 2, 4, 6 }, { 1, -1 } }, { { 2, 5, 9 } },
						{ { 1, -1 }, { 1, -1 }, { 1, -1 }, { 1, -1 } } } };
				if (phase <= eventTypeArray[0].length - 1) {
					if (eventTypeArray[0][phase].length == 0) {
						conditions = null;
						effects = null;
					} else {
						conditions = eventTypeArray[0][phase];
						effects = eventTypeArray[1][phase];
					}
				} else {
					conditions = null;
					effects = null;
				}
				break;
			}
			default:
				conditions = null;
				effects = null;
		}
		// A nonzero TurnController.restoreMode keeps the existing flags, so events that already
		// fired stay fired; otherwise every event starts unfired.
		if (conditions != null && TurnController.restoreMode == 0)
			triggered = new byte[conditions.length];
	}

	public static final void triggerEvents(Unit unit, int turn, byte target) {
		// Both are cleared first so that a match from an earlier call cannot be announced.
		TurnController.pending = 0;
		matchedIndex = -1;
		if (conditions == null)
			return;
		for (byte i = 0; i < conditions.length; i++) {
			if (triggered[i] == 0)
				if (Game.sideOf(unit) == conditions[i][1]) {
					matchingEvent(i, turn, target);// ID in array
					// Stops at the first match and leaves pending and matchedIndex set for
					// announceEvent and commitTrigger; a miss resets pending so the next row
					// starts clean.
					if (TurnController.pending == target) {
						return;
					} else
						TurnController.pending = 0;
				}
		}
	}

	/**
	 * Sets TurnController.pending to 1 when row i holds; matchedIndex is recorded when pending
	 * then equals target.
	 */
	private static final void matchingEvent(byte i, int turn, byte target) {
		switch (conditions[i][0]) {
			case 1:// both units hold the given tags
				if (hasTag(Game.unitAt(conditions[i][2]), conditions[i][3])) {
					if (hasTag(Game.unitAt(conditions[i][4]), conditions[i][5])) {
						TurnController.pending = 1;
					}
				}
				break;
			case 2:// unit present, on any turn (-1) or on the given turn
				if (hasEntry(Game.unitAt(conditions[i][2]))) {
					// E.g. {2, 6, 6, -1} holds as soon as unit 6 is in Game.units, whatever the
					// turn.
					if (conditions[i][3] == -1) {
						TurnController.pending = 1;
					} else if (conditions[i][3] == turn) {
						TurnController.pending = 1;
					}
				}
				break;
			case 3:// unit present and the other unit lacks the tag
				if (hasEntry(Game.unitAt(conditions[i][2]))) {
					// E.g. {3, 4, 4, 4, 6}: unit 4 must be present, and unit 4 must not hold tag
					// 6.
					if (!hasTag(Game.unitAt(conditions[i][3]), conditions[i][4])) {
						TurnController.pending = 1;
					}
				}
				break;
			case 4:// unit holds the tag
				if (hasTag(Game.unitAt(conditions[i][2]), conditions[i][3])) {
					TurnController.pending = 1;
				}
				break;
			default:
		}
		if (TurnController.pending == target)
			matchedIndex = i;
	}

	public static final void announceEvent(byte[] command) {

		// Cleared so that nothing from an earlier announcement stays queued when no case below
		// sets it.
		TurnController.commands = null;
		if (TurnController.pending == 0) {
			if (TurnController.plannedAction != null) {
				String text = null;
				switch (TurnController.plannedAction[0]) {
					case 3:
						// The planned action reads as [type, actor, other unit, place]; types 3
						// and 6 produce the same capture text and a kind 2 command that gives the
						// place tag to the actor.
						text = "*" + Game.unitNames[TurnController.plannedAction[1]]
								+ "#占领了&" + SoundManager.placeNames[TurnController.plannedAction[3]] + "#。";
						TurnController.commands = new byte[] { 2, TurnController.plannedAction[1],
								TurnController.plannedAction[3] };
						break;
					case 4:
						text = "*" + Game.unitNames[TurnController.plannedAction[1]]
								+ "#进攻我方&" + SoundManager.placeNames[TurnController.plannedAction[3]]
								+ "#，速速筹备兵马，出战迎敌!";
						TurnController.commands = new byte[] { 1, TurnController.plannedAction[3] };
						break;
					case 5:
						text = "*" + Game.unitNames[TurnController.plannedAction[1]]
								+ "#与*" + Game.unitNames[TurnController.plannedAction[2]]
								+ "#于&" + SoundManager.placeNames[TurnController.plannedAction[3]] + "#交战,"
								+ Game.unitNames[command[3]] + "#获胜。";
						// The winner is taken from command[3] rather than from the planned action,
						// and the place tag goes to the winner.
						TurnController.commands = new byte[] { 2, command[3], TurnController.plannedAction[3] };
						break;
					case 6:
						text = "*" + Game.unitNames[TurnController.plannedAction[1]]
								+ "#占领了&" + SoundManager.placeNames[TurnController.plannedAction[3]] + "#。";
						TurnController.commands = new byte[] { 2, TurnController.plannedAction[1],
								TurnController.plannedAction[3] };
						break;
					default:
						break;
				}
				// For any other action type, text and commands both stay null.
				TurnController.beginEvent(TurnController.plannedAction[3], text);
			}
			return;
		}
		byte objectivePlayerID = -1;
		TurnController.commanding = false;
		// The command decides whose event this is: command[1] for kind 1 and command[2] for kinds
		// 2 and 4; commanding is set only when TurnController.activeIndex is not 0.
		switch (command[0]) {
			case 1:
				objectivePlayerID = command[1];
				if (TurnController.activeIndex != 0)
					if (objectivePlayerID != -1)
						TurnController.commanding = true;
				break;
			case 2:
			case 4:
				objectivePlayerID = command[2];
				if (TurnController.activeIndex != 0)
					TurnController.commanding = true;
				break;
			default:
		}

		TurnController.beginEvent(objectivePlayerID, descriptions[Game.chapter][Game.stage][matchedIndex]);

		// The matched effect row becomes the queued command.
		if (matchedIndex != -1)
			TurnController.commands = effects[matchedIndex];
		return;
	}

	/**
	 * Kind 2 gives every value from index 2 onward to unit command[1] as a tag, kind 3 gives them
	 * as marks, and kind 4 gives one tag and one mark. E.g. {3, 4, 52} moves mark 52 to unit 4.
	 */
	public static final void applyEffects(byte[] command) {
		switch (command[0]) {
			case 2:
				for (byte i = 2; i < command.length; i++) {
					addTag(Game.unitAt(command[1]), command[i]);
				}
				break;
			case 3:
				for (byte i = 2; i < command.length; i++) {
					addMark(Game.unitAt(command[1]), command[i]);
				}
				break;
			case 4:
				addTag(Game.unitAt(command[1]), command[2]);
				addMark(Game.unitAt(command[1]), command[3]);
				break;
			default:
		}
		// Taking a unit's last tag or mark removes that unit from the game, so the active index is
		// recomputed afterwards.
		TurnController.activeIndex = TurnController.findActiveUnit();// refresh the active player ID
	}

	/**
	 * Clears pending and Screen.turnFlag, and marks the announced event fired so triggerEvents
	 * skips it until the next loadEvents.
	 */
	public static final void commitTrigger() {
		if (TurnController.pending != 0)
			if (matchedIndex != -1) {
				TurnController.pending = 0;
				Screen.turnFlag = 0;
				triggered[matchedIndex] = 1;
			}
	}

	// ----------------------------------------------------------------------------------
	public static final boolean hasEntry(Unit unit) {
		for (byte i = 0; i < Game.units.length; i++) {
			if (Game.units[i].equals(unit)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tags are read from the positions array of the equal entry in Game.units, so a unit that is
	 * not listed has no tags.
	 */
	public static final boolean hasTag(Unit unit, byte tag) {
		for (byte i = 0; i < Game.units.length; i++) {
			if (Game.units[i].equals(unit)) {
				for (byte j = 0; j < Game.units[i].positions.length; j++) {
					if (Game.units[i].positions[j] == tag)
						return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Works like hasTag, but over the neighbors array.
	 */
	public static final boolean hasMark(Unit unit, byte tag) {
		for (byte i = 0; i < Game.units.length; i++) {
			if (Game.units[i].equals(unit)) {
				for (byte j = 0; j < Game.units[i].neighbors.length; j++) {
					if (Game.units[i].neighbors[j] == tag)
						return true;
				}
				return false;
			}
		}
		return false;
	}

	public static final void addTag(Unit u, byte tag) {
		if (hasTag(u, tag))
			return;
		// A tag goes to at most one listed unit: it is first taken from whoever holds it and then
		// appended to u. If u is not listed, nobody ends up holding the tag.
		removeTag(tag);
		for (int i = 0; i < Game.units.length; i++) {
			if (Game.units[i].equals(u)) {
				Game.units[i].positions = MathUtil.append(tag, Game.units[i].positions);
				return;
			}
		}
	}

	public static final void addMark(Unit u, byte mark) {
		if (hasMark(u, mark))
			return;
		// Moves the mark in the same way; removeMark also searches Game.sharedUnit and
		// Game.reserves.
		removeMark(mark);
		for (int i = 0; i < Game.units.length; i++) {
			if (Game.units[i].equals(u)) {
				Game.units[i].neighbors = MathUtil.append(mark, Game.units[i].neighbors);
				return;
			}
		}
	}

	public static final void removeTag(byte tag) {
		for (int i = 0; i < Game.units.length; i++) {
			for (int j = 0; j < Game.units[i].positions.length; j++) {
				if (Game.units[i].positions[j] == tag) {
					Game.units[i].positions = MathUtil.removeValue(tag, Game.units[i].positions);
					if (Game.units[i].positions.length <= 0)
						Game.removeUnit(Game.units[i]);
					// Each unit is scanned only until its first copy of the tag; removeValue does
					// the actual removal.
					break;
				}
			}
		}
	}

	public static final void removeMark(byte mark) {
		boolean found = false;
		for (int i = 0; i < Game.units.length; i++) {
			for (int j = 0; j < Game.units[i].neighbors.length; j++) {
				if (Game.units[i].neighbors[j] == mark) {
					Game.units[i].neighbors = MathUtil.removeValue(mark, Game.units[i].neighbors);
					if (Game.units[i].neighbors.length <= 0)
						Game.removeUnit(Game.units[i]);
					found = true;
					break;
				}
			}
		}
		// The search falls through in order: listed units, then sharedUnit, whose slot is set to
		// -1 so its array keeps its length, then reserves.
		if (!found) {
			for (int i = 0; i < Game.sharedUnit.neighbors.length; i++) {
				if (Game.sharedUnit.neighbors[i] == mark) {
					Game.sharedUnit.neighbors[i] = -1;
					found = true;
					break;
				}
			}
		}
		if (!found) {
			if (Game.reserves == null)
				return;
			for (int i = 0; i < Game.reserves.length; i++) {
				if (Game.reserves[i] == mark) {

					byte[] temp = null;
					// Shifts the tail left by one in place, then copies all but the last element
					// into a shorter array; e.g. {5, 8, 9} without 8 becomes {5, 9, 9} and then
					// {5, 9}.
					System.arraycopy(temp = Game.reserves, i + 1, temp, i,
							temp.length - i - 1);
					Game.reserves = null;
					Game.reserves = new byte[temp.length - 1];
					System.arraycopy(temp, 0, Game.reserves, 0, temp.length - 1);
				}
			}
		}
	}

}
