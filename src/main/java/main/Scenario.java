/*
 * Runs scripted story events in this order: loadScenario picks a list of condition rows and a
 * parallel list of effect rows for the given scenario and turn. selectEvent tests the unused
 * conditions against the current GameData groups and records the first match in selectedIndex and
 * Planner.retreatFlag. buildMessage turns that event, or else Planner.plannedAction, into a status
 * text and Planner.pendingData. applyEffects grants attributes and skills, and consumeSelected
 * marks the event as used. All state is static and shared with Planner, GameData and Sensor, so
 * loadScenario must run before selectEvent, and selectEvent before buildMessage and
 * consumeSelected.
 */
package main;

import unnamed.ArrayUtil;

// 剧本
public final class Scenario {
	/**
	 * One flag per row of events, set to 1 by consumeSelected so selectEvent skips that row from
	 * then on.
	 */
	protected static byte[] usedFlags;//是否已用事件
	/**
	 * Condition rows for the loaded turn, or null when the turn has none: element 0 is the
	 * condition type, element 1 the group index the city must have, and the rest depend on the
	 * type.
	 */
	private static byte[][] events;
	/**
	 * Effect rows parallel to events with the same index; element 0 picks the case in applyEffects
	 * and element 1 is the target group.
	 */
	protected static byte[][] eventActions;
	//选中事件
	protected static byte selectedIndex = -1;
	/**
	 * Event texts looked up as messages[GameData.chapter][GameData.activeIndex][selectedIndex];
	 * '*' or '&' opens a hero or city name and '#' closes it, the same markers buildMessage
	 * writes.
	 */
	private static String[][][] messages = {
		{
			{},
			{},
			{},
			{"*孙权，曹操#爆发&赤壁之战#，*孙权#获胜。", "*孙权，曹操#&濡须口#之战，*孙权#获胜。", "*诸葛亮#娶*月英#为妻,*月英#加入刘备。"},
			{"*刘备#在西川称帝，国号为蜀。", "*孙权#东吴称帝，国号为吴。", "吴太子孙与孙霸争权。", "*孙权#废太子孙为庶人，赐孙霸死，立孙亮为太子。"}
		},
		{
			{"王允使美人计，献*貂蝉#于*董卓#，*貂蝉#加入*董卓#。"},
			{"*孙权#建都&建业。", "*小乔#与*周瑜#成亲。", "*司马懿#举孝廉入仕，*司马懿#加入*曹操#。", "曹军查抄袁绍府邸，*曹丕#趁乱纳*甄姬。", "*刘备#封为汉中王。占据&汉中#。"},
			{"*刘备#三顾茅庐，*诸葛亮#与*刘备#隆中对。*诸葛亮#加入*刘备#。", "*孙权#占据&江夏，加快争夺荆州的步伐。", "*曹操#在渤海滨碣石，赋诗《观沧海》。"},
			{"*曹操#兴修淮河水利。", "魏国人马钧制造司南车和水转百戏。", "吴太子孙与孙霸争权。", "日本邪马台女王卑弥呼派使者到魏，魏封卑弥呼为“亲魏倭王”。", "*孙权#废太子孙为庶人，赐孙霸死，立孙亮为太子。"}
		},
		{
			{"*刘备#三顾茅庐，*诸葛亮#与*刘备#隆中对，*诸葛亮#加入*刘备#势力。", "*司马懿#跟随*曹操。"},
			{"刘备封汉中王。", "*刘备#在西川称帝，国号为蜀。"},
			{"西凉*马腾#举义，进攻&长安#讨伐*曹操#，获得胜利。"},
			{"*孙权#派兵进军海南岛。", "*孙权#派卫温、诸葛直航海到夷洲（今台湾）。", "魏国人马钧制造司南车和水转百戏。", "日本邪马台女王卑弥呼派使者到魏，魏封卑弥呼为“亲魏倭王”。"}
		}
	};
	//载入剧本
	protected static void loadScenario(byte scenarioIndex, byte turnCount) {
		// Each case builds a table whose [0] holds conditions and [1] holds effects, both indexed
		// by turn.
		switch (scenarioIndex) {
			case 0:
				byte[][][][] scenario0 = {
					{//条件
						{},
						{},
						{},
						{{1, 3, 3, 18, 6, 20}, {1, 6, 3, 30, 6, 37}, {2, 4, 4, -1}},//孙权打赢赤壁之战，诸葛亮与月英结婚
						{{2, 3, 4, 2}, {2, 6, 6, 2}, {2, 6, 6, -1}, {2, 6, 6, -1}}
					},
					{//作用
						{},
						{},
						{},
						{{1, 19}, {1, 31}, {3, 4, 52}},
						{{1, -1}, {1, -1}, {1, -1}, {1, -1}}
					}
				};
				// A turn past the end of the table, or one with an empty row, leaves events null
				// so selectEvent returns at once; in scenario 0, turns 0 to 2 are empty.
				if (turnCount <= scenario0[0].length - 1 && scenario0[0][turnCount].length != 0) {
					events = scenario0[0][turnCount];
					eventActions = scenario0[1][turnCount];
				} else {
					events = null;
					eventActions = null;
				}
				break;
			case 1:
				byte[][][][] scenario1 = {
					{//条件
						{{2, 0, 0, -1}},//王允使美人计，献*貂蝉#于*董卓#，*貂蝉#加入*董卓#。
						{{2, 6, 6, -1}, {2, 6, 6, -1}, {2, 3, 3, -1}, {4, 3, 3, 23}, {3, 4, 4, 4, 6}},
						{{2, 4, 4, -1}, {3, 6, 6, 6, 20}, {2, 3, 3, -1}},
						{{2, 3, 3, -1}, {2, 3, 3, -1}, {2, 6, 6, -1}, {2, 3, 3, -1}, {2, 6, 6, -1}}
					},
					{//作用
						{{3, 0, 54}},
						{{1, -1}, {3, 6, 50, 51}, {3, 3, 41}, {3, 3, 53}, {2, 4, 6}},
						{{3, 4, 1, 52}, {2, 6, 20}, {1, -1}},
						{{1, -1}, {1, -1}, {1, -1}, {1, -1}, {1, -1}}
					}
				};
				if (turnCount <= scenario1[0].length - 1 && scenario1[0][turnCount].length != 0) {
					events = scenario1[0][turnCount];
					eventActions = scenario1[1][turnCount];
				} else {
					events = null;
					eventActions = null;
				}
				break;
			case 2:
				byte[][][][] scenario2 = {
					{//条件
						{{2, 4, 4, -1}, {2, 3, 3, 1}},
						{{3, 4, 4, 6, 6}, {2, 4, 4, 2}},
						{{1, 5, 5, 2, 3, 9}},
						{{2, 6, 6, -1}, {2, 6, 6, -1}, {2, 3, 3, -1}, {2, 3, 3, -1}}
					},
					{//作用
						{{3, 4, 1}, {3, 3, 41}},
						{{2, 4, 6}, {1, -1}},
						{{2, 5, 9}},
						{{1, -1}, {1, -1}, {1, -1}, {1, -1}}
					}
				};
				if (turnCount <= scenario2[0].length - 1 && scenario2[0][turnCount].length != 0) {
					events = scenario2[0][turnCount];
					eventActions = scenario2[1][turnCount];
				} else {
					events = null;
					eventActions = null;
				}
				break;
			default:
				events = null;
				eventActions = null;
				break;
		}
		if (events != null) {
			// usedFlags is reallocated only while Planner.turnCount is 0; on later calls the
			// existing flags are kept, so their length must cover the new events.
			if (Planner.turnCount == 0) {
				usedFlags = new byte[events.length];
			}
		}
	}
	//选择符合条件的事件
	protected static void selectEvent(Unit city, int turnCount, byte teamIndex) {
		// Both outputs are reset first, so a call that finds nothing leaves retreatFlag 0 and
		// selectedIndex -1.
		Planner.retreatFlag = 0;
		selectedIndex = -1;
		if (events == null) return;//不存在,剧本事件直接返回
		for (byte i = 0; i < events.length; i++) {
			//符合条件
			if (usedFlags[i] == 0 && GameData.indexOfGroup(city) == events[i][1]) {
				// Type 1 needs group [2] to hold attribute [3] and group [4] to hold attribute
				// [5]; scenario 0 turn 3 row {1,3,3,18,6,20} fires when the city is group 3, group
				// 3 holds 18 and group 6 holds 20.
				switch (events[i][0]) {
					case 1:
						if (hasAttribute(GameData.groupByIndex(events[i][2]), events[i][3])
								&& hasAttribute(GameData.groupByIndex(events[i][4]), events[i][5])) {
							Planner.retreatFlag = 1;
						}
						break;
					// Type 2 needs group [2] to be in GameData.groups, with [3] either -1 (any
					// turn) or equal to turnCount.
					case 2:
						if (containsGeneral(GameData.groupByIndex(events[i][2]))) {
							if (events[i][3] == -1) {
								Planner.retreatFlag = 1;
							} else if (events[i][3] == turnCount) {
								Planner.retreatFlag = 1;
							}
						}
						break;
					// Type 3 needs group [2] present and group [3] lacking attribute [4]; scenario
					// 1 turn 1 pairs {3,4,4,4,6} with effect {2,4,6}, which grants that attribute,
					// so the condition fails afterward.
					case 3:
						if (containsGeneral(GameData.groupByIndex(events[i][2]))
								&& !hasAttribute(GameData.groupByIndex(events[i][3]), events[i][4])) {
							Planner.retreatFlag = 1;
						}
						break;
					// Type 4 needs group [2] to hold attribute [3].
					case 4:
						if (hasAttribute(GameData.groupByIndex(events[i][2]), events[i][3])) {
							Planner.retreatFlag = 1;
						}
						break;
					default:
						break;
				}
				//判定
				if (Planner.retreatFlag == 1) {
					// The first matching row wins: its index is kept and the loop returns, while a
					// failed row resets the flag before the next one.
					selectedIndex = i;
				}
				if (Planner.retreatFlag == 1) {
					return;
				}
				Planner.retreatFlag = 0;
			}
		}
	}
	// 生成事件信息
	protected static void buildMessage(byte[] data) {
		// Cleared up front, so pendingData stays null when neither branch sets it.
		Planner.pendingData = null;
		if (Planner.retreatFlag != 0) {//事件
			byte city = -1;
			Planner.pendingFlag = false;
			// The type picks which element names the city shown: element 1 for type 1 and element
			// 2 for types 2 and 4, while other types leave -1. pendingFlag is set only while
			// Planner.activeUnit is not 0.
			switch (data[0]) {//条件类型
				case 1:
					city = data[1];
					if (Planner.activeUnit != 0) {
						if (city != -1) {
							Planner.pendingFlag = true;//待执行
						}
					}
					break;
				case 2:
					city = data[2];
					if (Planner.activeUnit != 0) {
						Planner.pendingFlag = true;//待执行
					}
					break;
				case 4:
					city = data[2];
					if (Planner.activeUnit != 0) {
						Planner.pendingFlag = true;//待执行
					}
					break;
				default:
					break;
			}
			// The text comes from messages, and the effect row at the same index becomes
			// pendingData.
			Planner.setStatus(city, messages[GameData.chapter][GameData.activeIndex][selectedIndex]);
			if (selectedIndex != -1) {
				Planner.pendingData = eventActions[selectedIndex];
			}
		} else if (Planner.plannedAction != null) {//事件
			String t = null;
			// plannedAction holds the kind at [0], the acting hero at [1], the opposing hero at
			// [2] and the city at [3].
			switch (Planner.plannedAction[0]) {
				// 无战斗侵略占领
				case 3:
					t = "*" + GameData.heroNames[Planner.plannedAction[1]] + "#占领了&"
							+ Display.cityNames[Planner.plannedAction[3]] + "#。";
					// {2, hero, city} has the layout applyEffects reads as type 2, adding the city
					// index as an attribute of group hero.
					Planner.pendingData = new byte[]{2, Planner.plannedAction[1], Planner.plannedAction[3]};
					break;
				// 出征
				case 4:
					t = "*" + GameData.heroNames[Planner.plannedAction[1]] + "#进攻我方&"
							+ Display.cityNames[Planner.plannedAction[3]] + "#，速速筹备兵马，出战迎敌!";
					Planner.pendingData = new byte[]{1, Planner.plannedAction[3]};
					break;
				//战斗
				case 5:
					// The winner index is read from data[3], not from plannedAction, and is also
					// the group placed in pendingData.
					t = "*" + GameData.heroNames[Planner.plannedAction[1]] + "#与*"
							+ GameData.heroNames[Planner.plannedAction[2]] + "#于&"
							+ Display.cityNames[Planner.plannedAction[3]] + "#交战,"
							+ GameData.heroNames[data[3]] + "#获胜。";
					Planner.pendingData = new byte[]{2, data[3], Planner.plannedAction[3]};
					break;
				
				case 6:
					//无战斗侵略占领
					t = "*" + GameData.heroNames[Planner.plannedAction[1]] + "#占领了&"
							+ Display.cityNames[Planner.plannedAction[3]] + "#。";
					Planner.pendingData = new byte[]{2, Planner.plannedAction[1], Planner.plannedAction[3]};
					break;
				default:
					break;
			}
			Planner.setStatus(Planner.plannedAction[3], t);
		}
	}
	//施加事件作用
	protected static void applyEffects(byte[] data) {
		// Element 1 names the target group: type 2 adds each later element as an attribute, type 3
		// adds each later element as a skill, and type 4 adds one attribute at [2] and one skill
		// at [3]. Rows such as {1,-1} change nothing here.
		switch (data[0]) {
			case 2:
				//添加属性
				for (byte i = 2; i < data.length; i++) {
					giveAttribute(GameData.groupByIndex(data[1]), data[i]);
				}
				break;
			case 3:
				//添加技能
				for (byte i = 2; i < data.length; i++) {
					giveSkill(GameData.groupByIndex(data[1]), data[i]);
				}
				break;
			case 4:
				//添加属性
				giveAttribute(GameData.groupByIndex(data[1]), data[2]);
				//添加技能
				giveSkill(GameData.groupByIndex(data[1]), data[3]);
				break;
		}
		// Runs for every type, including rows with no effect.
		Planner.activeUnit = Planner.findFreeUnitIndex();
	}
	//消耗选中的事件
	protected static void consumeSelected() {
		// Only an event found by selectEvent is consumed; the used flag keeps it from firing again
		// until usedFlags is reallocated.
		if (Planner.retreatFlag != 0) {
			if (selectedIndex != -1) {
				Planner.retreatFlag = 0;
				Sensor.state = 0;
				usedFlags[selectedIndex] = 1;
			}
		}
	}
	//判断是否存在指定武将在城市
	private static boolean containsGeneral(Unit city) {
		// Compares with equals against every group and returns true as soon as one matches.
		for (byte i = 0; i < GameData.groups.length; i++) {
			if (GameData.groups[i].equals(city)) {
				return true;
			}
		}
		return false;
	}
	//判断是否存在指定属性
	protected static boolean hasAttribute(Unit city, byte attribute) {
		// Attributes live in the neighbors array of the first group equal to city; a city not
		// among the groups has none.
		for (byte i = 0; i < GameData.groups.length; i++) {
			if (GameData.groups[i].equals(city)) {
				for (byte j = 0; j < GameData.groups[i].neighbors.length; j++) {
					if (GameData.groups[i].neighbors[j] == attribute) {
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}
	//判断是否存在指定技能
	protected static boolean hasSkill(Unit city, byte skill) {
		// Same lookup as hasAttribute, but over adjacentIds, which holds skills.
		for (byte i = 0; i < GameData.groups.length; i++) {
			if (GameData.groups[i].equals(city)) {
				for (byte j = 0; j < GameData.groups[i].adjacentIds.length; j++) {
					if (GameData.groups[i].adjacentIds[j] == skill) {
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}
	//添加属性
	protected static void giveAttribute(Unit city, byte attribute) {
		// An attribute is held by at most one group: it is first stripped from every group that
		// has it, and a group left with no attributes is removed, then it is appended to city. If
		// city is not among the groups, the value is only removed.
		if (!hasAttribute(city, attribute)) {
			// 元素属性保证唯一性
			byte t = attribute;
			for (byte i = 0; i < GameData.groups.length; i++) {
				for (byte j = 0; j < GameData.groups[i].neighbors.length; j++) {
					if (GameData.groups[i].neighbors[j] == t) {
						GameData.groups[i].neighbors = ArrayUtil.remove(t, GameData.groups[i].neighbors);
						if (GameData.groups[i].neighbors.length <= 0) {
							GameData.removeGroup(GameData.groups[i]);
						}
						break;
					}
				}
			}
			for (byte i = 0; i < GameData.groups.length; i++) {
				if (GameData.groups[i].equals(city)) {
					GameData.groups[i].neighbors = ArrayUtil.append(attribute, GameData.groups[i].neighbors);
					return;
				}
			}
		}
	}
	//添加技能
	protected static void giveSkill(Unit city, byte skill) {
		//如果不存在
		if (!hasSkill(city, skill)) {
			//删除原技能
			removeSkill(skill);
			//查找并添加
			for (byte i = 0; i < GameData.groups.length; i++) {
				// Same pattern as giveAttribute: removeSkill first clears the skill from wherever
				// it is, then the first group equal to city gets it appended.
				if (GameData.groups[i].equals(city)) {
					GameData.groups[i].adjacentIds = ArrayUtil.append(skill, GameData.groups[i].adjacentIds);
					return;
				}
			}
		}
	}
	//删除技能
	protected static void removeSkill(byte skill) {
		//城市中存在则移除
		boolean exists = false;
		// Groups are checked first; each group holding the skill loses it, and a group left with
		// no skills is removed.
		for (byte i = 0; i < GameData.groups.length; i++) {
			for (byte j = 0; j < GameData.groups[i].adjacentIds.length; j++) {
				if (GameData.groups[i].adjacentIds[j] == skill) {
					GameData.groups[i].adjacentIds = ArrayUtil.remove(skill, GameData.groups[i].adjacentIds);
					if (GameData.groups[i].adjacentIds.length <= 0) {
						GameData.removeGroup(GameData.groups[i]);
					}
					exists = true;
					break;
				}
			}
		}
		//武将中存在则移除
		if (!exists) {
			// Checked only when no group held the skill: the active group's slot is set to -1
			// rather than shrinking the array, so its length stays fixed.
			for (byte i = 0; i < GameData.activeGroup.adjacentIds.length; i++) {
				if (GameData.activeGroup.adjacentIds[i] == skill) {
					GameData.activeGroup.adjacentIds[i] = -1;
					exists = true;
					break;
				}
			}
		}
		//库中存在则移除
		if (!exists) {
			// As a last fallback, the skill is cut from blockedCards by shifting the tail left and
			// copying into an array one shorter; {5,7,9} without 7 becomes {5,9,9} in place, then
			// {5,9}.
			if (GameData.blockedCards == null) return;
			for (byte i = 0; i < GameData.blockedCards.length; i++) {
				if (GameData.blockedCards[i] == skill) {
					byte[] old = GameData.blockedCards;
					System.arraycopy(old, i + 1, old, i, old.length - i - 1);
					GameData.blockedCards = null;
					GameData.blockedCards = new byte[old.length - 1];
					System.arraycopy(old, 0, GameData.blockedCards, 0, old.length - 1);
				}
			}
		}
	}
}
