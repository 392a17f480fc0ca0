/*
 * Advances the game by one frame through a state machine kept in static fields. The byte state
 * picks a branch of update2, actionState counts frames inside that branch, and setState moves to
 * the next state. Long asset loads and releases are spread over many frames by tying each step to
 * one actionState value. In state 3, img_runningIdx picks one of four load or release sequences,
 * and action names the state that follows. During a fight, action2 holds a sub-state that steps
 * through talk, countdown, fighting, knockout and result. Most shared data is static and is read
 * and written together with Display, Battle, Sensor, Planner, Scenario and SkillEffects.
 */
package main;

import unnamed.ArrayUtil;
import unnamed.MidiPlayer;
import unnamed.Viewport;

/**
 * Holds both game-wide static progress fields and per-instance menu and battle fields; update2 is
 * the per-frame entry point that reads and writes them.
 */
public final class GameData {

	/**
	 * Owns images and drawing state; the staged sequences in update2 call its load and release
	 * methods one step per frame.
	 */
	Display screen;
	/**
	 * Reset to (0, 0), together with its origin, every time the sensor is started or stopped; it
	 * is also passed to the battle model's update and centerView.
	 */
	Viewport inputState;
	/**
	 * Created once, when the class is loaded, and shared by every instance.
	 */
	protected static MidiPlayer helper = new MidiPlayer();
	/**
	 * Current top-level state, dispatched by the switch in update2 and changed through setState.
	 */
	protected static byte state;
	protected static byte previousState;
	protected static byte chapter;
	/**
	 * Game mode. In the shown code, 0 takes the campaign path with skills, 1 and 2 take a path
	 * with a 99 timer, and 3 skips state 28 entirely.
	 */
	protected static byte mode;
	/**
	 * Frame counter within the current state. Staged loaders run one case per value and finish
	 * once it reaches 20; the logo states use 35 and 20, and state 25 uses 15.
	 */
	protected static short actionState;
	protected static int attackBase;
	/**
	 * When true, state 11 skips the battle, popup and effect updates for that frame.
	 */
	protected static boolean dirty;
	/**
	 * Frames left in a hold. State 11 counts it down, and only at zero does it clear dirty so
	 * updates resume.
	 */
	protected static int damageDelay;
	/**
	 * When true, state 11 still updates screen effects but not the battle model, damage popups or
	 * particles.
	 */
	protected static boolean paused = false;
	protected static int cursorCol;
	protected static byte hitFlag;
	protected static boolean ready;
	protected static byte hitKind;
	protected static int bonusPoints;
	protected static boolean resultShown;
	protected static int resultTimer;
	/**
	 * Id of the player's fighter; it is passed to loadPlayer, searched for in cityGrid and removed
	 * from it after a lost round.
	 */
	protected static byte hpX;
	/**
	 * Index into requiredCards for the current scenario step; state 13 advances it once groups[0]
	 * holds every attribute listed for it.
	 */
	protected static byte activeIndex;
	/**
	 * Lowered in release sequence 3 by prevX minus attackerMorale and clamped at 0.
	 */
	protected static int gold;
	/**
	 * Accumulates amounts scaled by 100: the group income in state 4 and the battle reward in
	 * release sequence 3.
	 */
	protected static int hurt;
	/**
	 * One-shot event flags indexed by event number; state 11 checks entries 5, 7, 14, 15 and 16
	 * before calling beginTurn with the same number.
	 */
	protected static byte[] flags = new byte[23];
	protected static byte menuIndex;
	Sensor battle;
	Battle battleModel;
	/**
	 * Fight countdown. It starts at 60, or at 99 in modes 1 and 2, drops by one every 12 fighting
	 * frames except in mode 2, and never goes below 0.
	 */
	static short battleTimer;
	/**
	 * Fighting-frame counter. Every 12th frame it lowers battleTimer, grants experience and starts
	 * again at 0.
	 */
	private byte msgCount;
	static byte action2;
	/**
	 * Frame counter for the timed waits inside the action2 sub-states; it is reset to 0 on every
	 * sub-state change.
	 */
	static int battleCounter;
	byte selection;
	private static int frameCount;
	private static byte[] chapterLengths = {3, 4, 3, 2, 4, 5};
	/**
	 * State entered when load sequence 1 ends; the fight result path sets it to 3, 22 or 42.
	 */
	private byte action;
	private static byte lastSelect;
	/**
	 * Picks the sequence that state 3 runs: 0 is the initial load, 1 loads for the state in
	 * action, 2 releases a fight and reloads the menus, and 3 releases a fight and then tallies a
	 * reward or calls handleDefeat.
	 */
	protected static byte img_runningIdx;
	byte rankCursor;
	byte subSelection;
	byte[][] menuOrders = {{0, 2, 3, 4, 5, 6, 7, 9, 8}, {0, 1, 2, 3, 4, 5, 6, 7, 9, 8}};
	/**
	 * Set to 1 on the first clear of chapter 0 and to 2 once all three bonusData entries are set;
	 * a non-zero value resets rankCursor when release sequence 2 ends.
	 */
	protected byte clearRank;
	protected byte rewardIndex;
	int scrollY;
	byte menuPage;
	byte menuItem;
	byte menuTop;
	private boolean eventSkipped;
	boolean animate;
	int offsetY;
	byte listOffset;
	byte listSize;
	byte listCursor;
	private static String[][][] dialogTexts;
	private static String[][][] stageTexts;
	protected static byte helpPage;
	protected byte statAttack;
	protected byte statDefense;
	protected byte statSpeed;
	protected byte statLuck;
	protected byte statMorale;
	protected byte statLevel;
	static byte optionSound;
	static byte optionVibrate;
	static byte optionSpeed;
	static byte optionHelp;
	static byte optionLanguage;
	protected static byte currentTile;
	/**
	 * City indexes that receive the same experience total as currentTile after a run; negative
	 * entries are skipped.
	 */
	protected static byte[] equipSlots;
	/**
	 * Pair of indexes chosen by chapter in load sequence 1.
	 */
	protected static byte[] cityIndexes;
	/**
	 * List of fighter ids for the current run. Winning rounds look up hpX in it; losing rounds
	 * remove hpX, and once the list is empty the run ends through release sequence 3.
	 */
	protected static byte[] cityGrid;
	protected static byte mapRow;
	protected static byte mapCol;
	protected static byte mapLayer;
	/**
	 * Active actor's money saved after every mode 0 result and copied back into the new actor in
	 * state 23, so money carries from one fight to the next.
	 */
	protected static int attackerMorale;
	private static int prevX;
	protected static byte unitType;
	protected static int score;
	protected static boolean soundOn = false;
	protected static byte volume;
	protected static byte vibration;
	protected byte tabIndex;
	protected byte tabCount;
	private String[] messages;
	/**
	 * City ids of the fight run. pendingAction walks through it, and release sequence 3 sums the
	 * required experience over all of its entries.
	 */
	protected static byte[] routeMap;
	/**
	 * Position in routeMap; it is advanced after each qualifying result and passed to
	 * loadOpponent.
	 */
	protected static byte pendingAction;
	static byte infoPage;
	static byte infoCount;
	/**
	 * Turn step table read by state 13, which adds its first element repeatedly until the sum
	 * matches Planner.turnCount.
	 */
	private byte[] spawnSteps = {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7};
	/**
	 * Sub-step of state 28, running from 0 to 6.
	 */
	protected static byte pendingState;
	/**
	 * Group index and attribute pair granted in state 28 step 2, then set to null so it is applied
	 * only once.
	 */
	private static byte[] lastOrder;
	/**
	 * Frame counter for state 28 steps 5 and 6; each step lasts 11 frames because the test is
	 * waitTick > 10.
	 */
	private byte waitTick;
	private static byte cityIndex;
	protected static byte cityId;
	/**
	 * Set when a mode 0 round ends with the active actor's lastEncounter at least 1, cleared after
	 * a lost round; release sequence 3 reads it to choose between reward and defeat.
	 */
	static boolean inBattle;
	/**
	 * Sub-step of state 21: 0 waits on the sensor, 1 waits 10 sensor frames.
	 */
	static byte captureState;
	private static Group allyGroup;
	private static Group enemyGroup;
	private static Group neutralGroup;
	protected static Group activeGroup;
	/**
	 * groups[0] is treated as the player's group: its income, adjacentIds and attributes are what
	 * the code checks, and groups.length <= 1 counts as a cleared chapter.
	 */
	protected static Group[] groups;
	/**
	 * City ids always removed from the state 4 random pick.
	 */
	private static byte[] blocked = new byte[0];
	/**
	 * Two per-city rows indexed by city id (0 to 54); row 0 feeds expRequired and is capped at 20
	 * when state 13 raises it.
	 */
	protected static int[][] cityStats;
	protected static byte[][] requiredCards;
	/**
	 * Up to three city ids drawn at random in state 4, or null when none qualify; each has its
	 * stats and count reset.
	 */
	protected static byte[] blockedCards;
	/**
	 * Thirty-nine slots indexed by neighbor id; each holds -1 or a city id drawn from that group's
	 * adjacentIds.
	 */
	protected byte[] cardAssignments;
	static int[] counts;
	protected static int reward;
	/**
	 * Per-chapter clear markers for chapters 0 to 2, saved to record 19; all three become 2 once
	 * every bonus is earned.
	 */
	private byte[] flagsA = {1, 0, 0};
	/**
	 * Set to 1 for chapters 0 to 2 as each clear meets the flagsA conditions; saved to record 22.
	 */
	private byte[] bonusData = new byte[3];
	byte[] gridA = new byte[6];
	byte[] availability = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	static byte[] baseWeights = {1, 1, 0, 0, 0, 0};
	/**
	 * Three state ids chosen from the active actor's spareC4 level in state 23; -1 marks an unused
	 * slot.
	 */
	protected static byte[] phase;
	/**
	 * Play time as {hours, minutes, seconds}; it advances only while moraleAlt is true.
	 */
	int[] weapons;
	/**
	 * Frames counted toward the next second; 12 frames make one second.
	 */
	private int tickCounter;
	/**
	 * Gates the play clock. It is cleared during release sequence 2 and after a chapter clear.
	 */
	private boolean moraleAlt;
	/**
	 * Makes the state 51 prompt after the last lost round appear only once; on the next pass it is
	 * cleared and the removal goes ahead.
	 */
	private boolean busy;
	protected byte confirmState;
	/**
	 * Set before each entry to state 51: 0 from state 13, 2 after the last lost round, and 3 for
	 * the chapter event offer.
	 */
	protected byte confirmKind;
	protected byte choiceState;
	/**
	 * Pair of values set with every entry to state 51.
	 */
	private byte[] rescueFlags = new byte[2];
	private String dialogTitle;
	/**
	 * Compared with 0 and 1 to decide whether the state 51 prompts appear.
	 */
	private byte difficulty;
	/**
	 * When 1, each route city's required experience counts three times in the tally.
	 */
	private byte tripleExp;
	private static byte[] chapterEvents = new byte[3];
	/**
	 * Flat list read in pairs; pending.length / 2 > 0 means at least one pair is present.
	 */
	static byte[] pending = new byte[0];
	private static byte eventFlag;

	/**
	 * Runs one frame: first the play clock, then the branch for state. Most branches return at
	 * once, while states 8, 25, 35 and 40 may break out of the switch instead, which ends the
	 * method the same way.
	 */
	public final void update2() {
		// play time counter: hours, minutes, seconds
		if (weapons != null && moraleAlt) {
			// At 12 frames a second, 720 frames add one minute. Each carry is tested every frame,
			// so seconds roll into minutes and minutes into hours on the same frame they reach 60.
			tickCounter++;
			if (tickCounter >= 12) {
				tickCounter = 0;
				weapons[2]++;
			}
			if (weapons[2] >= 60) {
				weapons[2] = 0;
				weapons[1]++;
			}
			if (weapons[1] >= 60) {
				weapons[1] = 0;
				weapons[0]++;
			}
		}

		switch (state) {
			case 0: {
				// The counter is tested before it is incremented, so the logo switches on the
				// frame where it already reads 35.
				if (actionState >= 35) {
					screen.unloadLogoFirst();
					screen.loadLogoSecond();
					setState((byte) 1);
				}
				actionState++;
				return;
			}
			case 1: {
				// Pre-increment here, so the second logo ends on the frame the counter reaches 20.
				if (++actionState >= 20) {
					screen.unloadLogoSecond();
					setState((byte) 2);
				}
				return;
			}
			case 3: {
				// staged loading, one step per frame
				actionState++;
				// Numbers with no case, such as 3, 9 or 11, give a frame with no work, which
				// spreads the heavy loads. At 20 the title wait state 25 follows.
				switch (img_runningIdx) {
					case 0:
						if (actionState < 20) {
							switch (actionState) {
								case 1:
									// Battle here, and Sensor at step 10, are built with this
									// object as their owner. restoreState at step 19 runs last,
									// after every image and the AI table are in place.
									battleModel = new Battle(this);
									break;
								case 2:
									screen.loadTitleImages();
									break;
								case 4:
									screen.loadMenuImages2();
									break;
								case 5:
									Display.boxImage = ArrayUtil.loadImage("/dialogName/9.png");
									break;
								case 6:
									screen.loadModeImages();
									break;
								case 7:
									screen.loadPlayerImages();
									break;
								case 8:
									screen.loadSurfaceImages();
									break;
								case 10:
									battle = new Sensor(this);
									screen.loadNameImages();
									break;
								case 12:
									screen.loadVsHeads();
									screen.loadHeads();
									break;
								case 14:
									screen.loadNumberImages();
									screen.digitImages = ArrayUtil.loadImage("/money", 11);
									break;
								case 16:
									screen.loadOtherInterfaceImages();
									break;
								case 18:
									Battle.loadAiTable("/actors/ai.dat");
									break;
								case 19:
									restoreState();
									break;
								default:
									break;
							}
						} else {
							setState((byte) 25);
						}
						break;
					// Loads only what the state in action needs: weapon images for 35 or 4, the
					// mode image only for 35, and city and soldier names plus the sensor stop only
					// outside modes 1 and 2.
					case 1:
						if (actionState < 20) {
							switch (actionState) {
								case 1:
									screen.loadMenuImages2Alt();
									break;
								case 2:
									screen.unloadModeImages();
									break;
								case 4:
									screen.unloadPlayerImages();
									break;
								case 6:
									screen.unloadSurfaceImages();
									break;
								case 8:
									if (mode != 1 && mode != 2) {
										battle.stopSensor();
									}
									inputState.reset(0, 0);
									inputState.resetOrigin(0, 0);
									break;
								case 12:
									if (action == 35 || action == 4) {
										screen.loadWeaponImages();
									}
									break;
								case 14:
									if (mode != 1 && mode != 2) {
										screen.loadCityNameImages();
										screen.loadSoldierNameImages();
									}
									break;
								case 16:
									if (action == 35) {
										screen.loadModeImage();
									}
									break;
								case 18:
									// Chapters 3 to 5 reuse the pairs of chapters 0 to 2 (chapter
									// modulo 3); any other value leaves cityIndexes unchanged.
									switch (chapter) {
										case 0:
										case 3:
											cityIndexes = new byte[] { 0, 1 };
											break;
										case 1:
										case 4:
											cityIndexes = new byte[] { 2, 3 };
											break;
										case 2:
										case 5:
											cityIndexes = new byte[] { 4, 5 };
											break;
										default:
											break;
									}
									break;
								default:
									break;
							}
						} else {
							// Ends in the state held in action rather than in a fixed one.
							setState(action);
						}
						break;
					case 2:
						// Clearing moraleAlt stops the play clock for the whole release sequence.
						moraleAlt = false;
						if (actionState < 20) {
							switch (actionState) {
								case 1:
									screen.releaseCityNameImages();
									screen.releaseSoldierNameImages();
									break;
								case 2:
									screen.releaseWeaponImages();
									Battle.releasePlayerAssets();
									// References are dropped right after the assets are released,
									// so nothing here still points at them when collectGarbage
									// runs at step 9.
									Battle.activeActor = null;
									Battle.releaseEnemies();
									break;
								case 4:
									battleModel.releaseOpponentAssets();
									battleModel.opponent = null;
									Battle.releasePlayers();
									break;
								case 5:
									screen.releaseCloudImages();
									screen.releaseFollowImage();
									break;
								case 7:
									screen.releaseStage();
									break;
								case 8:
									screen.unloadFightImages();
									break;
								case 9:
									screen.releaseRoleClouds();
									screen.releaseEffectImages();
									screen.releaseWeaponImages();
									screen.fightResultImage = null;
									ArrayUtil.collectGarbage();
									break;
								case 11:
									SkillEffects.activeSkill = null;
									screen.unloadActionImages();
									// Only column 0 of each damageGrid row is cleared, together
									// with attackPhase and missCount, so the next fight starts
									// without leftover hit state.
									for (byte i = 0; i < screen.damageGrid.length; i++) {
										screen.damageGrid[i][0] = 0;
									}
									screen.attackPhase = 0;
									screen.missCount = 0;
									break;
								case 12:
									screen.releaseAlphaBuffer();
									screen.releaseRoleClouds();
									inputState.reset(0, 0);
									inputState.resetOrigin(0, 0);
									// The viewport goes back to the origin before the sensor
									// restarts, as it does at every other sensor start or stop.
									battle.startSensor();
									break;
								case 13:
									screen.loadMenuImages2();
									break;
								case 14:
									screen.loadModeImages();
									break;
								case 16:
									screen.loadPlayerImages();
									break;
								case 18:
									screen.loadSurfaceImages();
									break;
								case 19:
									// Saved progress is restored only in mode 0.
									if (mode == 0) {
										restoreState();
									}
									break;
								default:
									break;
							}
						} else {
							// A non-zero clearRank puts the rank cursor back on its first entry
							// before state 27.
							if (clearRank != 0) {
								rankCursor = 0;
							}
							// With no planned action left, state 27 starts with nothing pending.
							Planner.plannedAction = null;
							setState((byte) 27);
						}
						break;
					case 3:
						if (actionState < 20) {
							switch (actionState) {
								case 1:
									// Gold drops by prevX minus attackerMorale. For example, prevX
									// 500 and attackerMorale 200 take away 300, and a negative
									// result is clamped to 0; if attackerMorale is larger, gold
									// rises instead.
									if ((gold -= prevX - attackerMorale) < 0) {
										gold = 0;
									}
									break;
								case 2:
									Battle.releasePlayerAssets();
									Battle.activeActor = null;
									Battle.releaseEnemies();
									break;
								case 4:
									battleModel.releaseOpponentAssets();
									battleModel.opponent = null;
									Battle.releasePlayers();
									break;
								case 6:
									screen.releaseRoleClouds();
									screen.releaseStage();
									break;
								case 8:
									screen.releaseCloudImages();
									screen.releaseFollowImage();
									break;
								case 10:
									screen.unloadFightImages();
									screen.releaseAlphaBuffer();
									break;
								case 12:
									screen.releaseEffectImages();
									screen.unloadActionImages();
									screen.releaseRoleClouds();
									for (byte i = 0; i < screen.damageGrid.length; i++) {
										screen.damageGrid[i][0] = 0;
									}
									screen.attackPhase = 0;
									screen.missCount = 0;
									SkillEffects.activeSkill = null;
									break;
								case 14:
									screen.loadCityNameImages();
									break;
								case 15:
									screen.loadSoldierNameImages();
									break;
								case 16:
									screen.loadWeaponImages();
									break;
								case 18:
									battle.stopSensor();
									inputState.reset(0, 0);
									inputState.resetOrigin(0, 0);
									break;
								default:
									break;
							}
						} else if (inBattle) {
							rewardIndex = 0;
							int expSum = 0;
							for (byte index = 0; index < routeMap.length; index++) {
								// For example, two route cities whose expRequired values are 40
								// and 60 give 100, or 300 with tripleExp set.
								if (tripleExp == 1) {
									expSum += expRequired((byte) cityStats[0][routeMap[index]]) * 3;
								} else {
									expSum += expRequired((byte) cityStats[0][routeMap[index]]);
								}
							}
							counts[currentTile] = expSum;
							for (byte index = 0; index < equipSlots.length; index++) {
								if (equipSlots[index] >= 0) {
									counts[equipSlots[index]] = expSum;
								}
							}
							reward = 0;
							// The reward depends on the target's price: 1300 gives 1000, 1700
							// gives 1600, 2500 gives 2000, and any other price gives 1000. It is
							// then added to hurt times 100, so 1600 adds 160000.
							switch (priceTable[Planner.plannedAction[3]]) {
								case 1300:
									reward += 1000;
									break;
								case 1700:
									reward += 1600;
									break;
								case 2500:
									reward += 2000;
									break;
								default:
									reward += 1000;
									break;
							}
							SkillEffects.applyPendingSkills();
							hurt += reward * 100;
							setState((byte) 24);
						} else {
							handleDefeat();
						}
						break;
					default:
						break;
				}
				return;
			}
			case 4: {
				// Sensor.tick runs every frame, but the staged work advances only while
				// Sensor.done is false, so the sequence pauses whenever it is true.
				Sensor.tick();
				if (!Sensor.done) {
					if (++actionState < 20) {
						switch (actionState) {
							case 10:
								// The player group's income, scaled by 100 like every other
								// addition to hurt.
								hurt += groupIncome(groups[0]) * 100;
								break;
							case 14: {
								// cities excluded from the random pick in this chapter
								byte[] excluded;
								switch (chapter) {
									case 0:
										excluded = new byte[] { 52, 6, 7, 9, 10, 11, 42, 43, 44, 46, 49 };
										break;
									case 1:
										excluded = new byte[] { 54, 50, 51, 41, 53, 1, 52, 12 };
										break;
									case 2:
										excluded = new byte[] { 1, 41, 6, 17, 49 };
										break;
									default:
										excluded = null;
										break;
								}
								// Starts from all 55 city ids, then removes every id held by any
								// group, the blocked ids, this chapter's exclusions, ids adjacent
								// to activeGroup and ids whose skillFlags entry is 1.
								byte[] cityIds = new byte[55];
								for (byte index = 0; index < cityIds.length; index++) {
									cityIds[index] = index;
								}
								byte[] owned = new byte[0];
								for (byte index1 = 0; index1 < groups.length; index1++) {
									for (byte index2 = 0; index2 < groups[index1].adjacentIds.length; index2++) {
										owned = ArrayUtil.appendByte(groups[index1].adjacentIds[index2], owned);
									}
								}
								for (byte index = 0; index < owned.length; index++) {
									cityIds = ArrayUtil.removeByte(owned[index], cityIds);
								}
								for (byte index = 0; index < blocked.length; index++) {
									for (byte index2 = 0; index2 < cityIds.length; index2++) {
										if (cityIds[index2] == blocked[index]) {
											cityIds = ArrayUtil.removeByte(blocked[index], cityIds);
										}
									}
								}
								if (excluded != null) {
									for (byte index1 = 0; index1 < excluded.length; index1++) {
										for (byte index2 = 0; index2 < cityIds.length; index2++) {
											if (cityIds[index2] == excluded[index1]) {
												cityIds = ArrayUtil.removeByte(excluded[index1], cityIds);
											}
										}
									}
								}
								for (byte index = 0; index < activeGroup.adjacentIds.length; index++) {
									if (activeGroup.adjacentIds[index] >= 0) {
										for (byte index2 = 0; index2 < cityIds.length; index2++) {
											if (activeGroup.adjacentIds[index] == cityIds[index2]) {
												cityIds = ArrayUtil.removeByte(activeGroup.adjacentIds[index], cityIds);
											}
										}
									}
								}
								for (byte index = 0; index < SkillEffects.skillFlags.length; index++) {
									if (SkillEffects.skillFlags[index] == 1) {
										for (byte index2 = 0; index2 < cityIds.length; index2++) {
											// Here the city id being removed is the skillFlags
											// index itself.
											if (index == cityIds[index2]) {
												cityIds = ArrayUtil.removeByte(index, cityIds);
											}
										}
									}
								}
								// If nothing is left, blockedCards becomes null. Otherwise up to
								// three ids are drawn without repeats; for example, five
								// candidates give three picks and two candidates give two.
								if (cityIds.length < 1) {
									blockedCards = null;
								} else {
									if (cityIds.length > 3) {
										blockedCards = new byte[3];
									} else {
										blockedCards = new byte[cityIds.length];
									}
									for (byte index = 0; index < blockedCards.length; index++) {
										blockedCards[index] = cityIds[ArrayUtil.randomInt(cityIds.length)];
										cityIds = ArrayUtil.removeByte(blockedCards[index], cityIds);
									}
									// Each chosen city gets 1 in stat row 0, 0 in row 1 and a
									// count of 0.
									for (byte index = 0; index < blockedCards.length; index++) {
										cityStats[0][blockedCards[index]] = 1;
										cityStats[1][blockedCards[index]] = 0;
										counts[blockedCards[index]] = 0;
									}
								}
								ArrayUtil.collectGarbage();
								break;
							}
							case 18: {
								// Every slot starts at -1. For each group after groups[0], each
								// neighbor slot gets a random adjacent id of that group, which is
								// then removed from the pool so no id repeats within a group.
								// Neighbors beyond the pool size keep -1.
								cardAssignments = null;
								cardAssignments = new byte[39];
								for (byte index = 0; index < cardAssignments.length; index++) {
									cardAssignments[index] = -1;
								}
								for (byte index = 1; index < groups.length; index++) {
									byte[] available = new byte[groups[index].adjacentIds.length];
									System.arraycopy(groups[index].adjacentIds, 0, available, 0,
											groups[index].adjacentIds.length);
									for (byte ix = 0; ix < groups[index].neighbors.length; ix++) {
										if (available.length > 0) {
											cardAssignments[groups[index].neighbors[ix]] = available[ArrayUtil
													.randomInt(available.length)];
											available = ArrayUtil.removeByte(
													cardAssignments[groups[index].neighbors[ix]], available);
										}
									}
								}
								break;
							}
							default:
								break;
						}
					} else {
						// After 20 frames the planner is reset before planning state 5 begins.
						Planner.reset();
						setState((byte) 5);
					}
				}
				return;
			}
			case 5:
				// The planner updates before the sensor tick in every planning frame.
				Planner.update();
				Sensor.tick();
				return;
			case 6:
				Sensor.tick();
				return;
			case 7:
				Sensor.tick();
				return;
			case 8:
				// backdropImage grows by 15 a frame; from 0 it reaches 60 on the fourth frame,
				// which passes 50 and ends the effect.
				if (screen.battleActive) {
					screen.backdropImage += 15;
					if (screen.backdropImage >= 50) {
						screen.battleActive = false;
						return;
					}
				}
				break;
			case 11: {
				// The hold is released only once damageDelay has run out, so a delay set elsewhere
				// freezes the updates below for that many frames.
				if (damageDelay > 0) {
					damageDelay--;
				} else {
					damageDelay = 0;
					dirty = false;
				}
				if (!dirty) {
					if (!paused) {
						battleModel.update(inputState);
						Display.fadeDamagePopups();
						screen.updateParticles();
					}
					screen.updateEffects();
					// Sub-states run as follows: 0 (talk or tile action), 3 (wait, then
					// startFight), 4 (wait), 5 (fighting), then 6, 7 and 8 for knockout and
					// result, with 9 sending both fighters to state 0 first. Values 1, 2, 10 and
					// 11 have no branch here, so action2 stays unchanged while it holds them.
					switch (action2) {
						case 0: {
							boolean talked;
							// Talk happens only when the opponent's chapterId is under 6 and
							// gridLinks holds a non-negative dialogue index for the pair. The
							// first meeting plays that dialogue and marks cellMap in both
							// directions; later meetings show two lines prefixed with each hero's
							// name and a full-width colon.
							if (battleModel.opponent.chapterId < 6
									&& screen.gridLinks[Battle.activeActor.chapterId][0][battleModel.opponent.chapterId] >= 0) {
								if (screen.cellMap[Battle.activeActor.chapterId][battleModel.opponent.chapterId] == 0) {
									Display.startDialog(screen.dialogue[screen.gridLinks[Battle.activeActor.chapterId][0][battleModel.opponent.chapterId]]);
									screen.cellMap[Battle.activeActor.chapterId][battleModel.opponent.chapterId] = 1;
									screen.cellMap[battleModel.opponent.chapterId][Battle.activeActor.chapterId] = 1;
								} else {
									final String events[][] = new String[2][2];
									events[0][0] = String.valueOf(Battle.activeActor.chapterId);
									events[0][1] = Display.heroNames[Battle.activeActor.chapterId] + "\uFF1A"
											+ screen.dialogLines[0];
									events[1][0] = String.valueOf(battleModel.opponent.chapterId);
									events[1][1] = Display.heroNames[battleModel.opponent.chapterId] + "\uFF1A"
											+ screen.dialogLines[1];
									Display.setDialog(events);
								}
								talked = true;
							} else {
								talked = false;
							}
							// Dialogue comes first, then a non-zero applyTileAction result;
							// otherwise the fight goes ahead at 3. In chapter 0, one of the unseen
							// events 5, 7, 14, 15 or 16 may start first and park action2 at 11.
							if (talked) {
								action2 = 1;
							} else if (applyTileAction() != 0) {
								action2 = 2;
							} else {
								action2 = 3;
								if (chapter == 0 && flags[5] == 0 && Planner.plannedAction != null
										&& Planner.plannedAction[0] == 1 && Planner.plannedAction[3] == 6) {
									beginTurn((byte) 5, true);
									action2 = 11;
								} else if (chapter == 0 && flags[7] == 0 && Planner.plannedAction != null) {
									beginTurn((byte) 7, true);
									action2 = 11;
								} else if (chapter == 0 && flags[14] == 0 && Planner.plannedAction != null
										&& Planner.plannedAction[0] == 1
										&& priceTable[Planner.plannedAction[3]] > 0) {
									beginTurn((byte) 14, true);
									action2 = 11;
								} else if (chapter == 0 && flags[15] == 0 && Planner.plannedAction != null
										&& Planner.plannedAction[0] == 4
										&& priceTable[Planner.plannedAction[3]] > 0) {
									beginTurn((byte) 15, true);
									action2 = 11;
								} else if (chapter == 0 && flags[16] == 0 && Planner.plannedAction != null
										&& (Planner.plannedAction[0] == 1 || Planner.plannedAction[0] == 4)
										&& priceTable[Planner.plannedAction[3]] <= 0) {
									beginTurn((byte) 16, true);
									action2 = 11;
								}
							}
							battleCounter = 0;
							return;
						}
						case 3:
							// Counts 0 to 4, then starts the fight on the sixth frame in this
							// sub-state.
							if (battleCounter < 5) {
								battleCounter++;
								return;
							}
							battleCounter = 0;
							action2 = 4;
							screen.startFight();
							return;
						case 4:
							// Twenty more frames pass before fighting begins at sub-state 5.
							if (battleCounter < 20) {
								battleCounter++;
								return;
							}
							battleCounter = 0;
							action2 = 5;
							return;
						case 5:
							// In mode 0, turn skills apply every frame while the active actor's
							// money is 0 or less.
							if (mode == 0 && Battle.activeActor.money <= 0) {
								SkillEffects.applyTurnSkills(Battle.activeActor, battleModel.opponent);
							}
							msgCount++;
							// With the timer at 60 and one drop per 12 frames, it runs out after
							// 720 fighting frames; in mode 2 it never drops.
							if (msgCount >= 12) {
								if (mode != 2) {
									battleTimer--;
								}
								msgCount = 0;
								if (battleTimer <= 0) {
									battleTimer = 0;
								}
								Display.grantExperience((byte) -1, Battle.activeActor, battleModel.opponent);
							}
							battleModel.updateFight();
							if (mode == 2) {
								// In mode 2, an opponent hit is resolved every frame.
								Battle.resolveHit(battleModel.opponent);
							}
							break;
						case 6:
							battleCounter++;
							// A finished active actor moves on only when it is in state 0, 1, 2 or
							// 18 and the opponent has reached the last frame of its state 18 move
							// table; the active actor then gets animFrame 275 and state 23.
							if (Battle.activeActor.battleEnded) {
								if ((Battle.activeActor.state == 0 || Battle.activeActor.state == 1
										|| Battle.activeActor.state == 2 || Battle.activeActor.state == 18)
										&& battleModel.opponent.state == 18
										&& battleModel.opponent.moveIndex >= battleModel.opponent.moveTable[18].length - 1) {
									action2 = 7;
									battleCounter = 0;
									Battle.activeActor.animFrame = 275;
									Battle.activeActor.changeState((byte) 23);
								}
								break;
							}
							// The same check with the roles swapped, for a finished opponent.
							if (battleModel.opponent.battleEnded
									&& (battleModel.opponent.state == 0 || battleModel.opponent.state == 1
											|| battleModel.opponent.state == 2)
									&& Battle.activeActor.state == 18
									&& Battle.activeActor.moveIndex >= Battle.activeActor.moveTable[18].length - 1) {
								action2 = 7;
								battleCounter = 0;
								battleModel.opponent.animFrame = 275;
								battleModel.opponent.changeState((byte) 23);
							}
							break;
						case 7:
							// After 15 frames the result image is dropped and collectGarbage runs
							// before the 30-frame wait of sub-state 8.
							if (battleCounter < 15) {
								battleCounter++;
								return;
							}
							action2 = 8;
							battleCounter = 0;
							screen.fightResultImage = null;
							ArrayUtil.collectGarbage();
							return;
						case 8:
							if (battleCounter < 30) {
								battleCounter++;
								return;
							}
							switch (mode) {
								case 0:
									// With lastEncounter at least 1, the run goes on to the next
									// routeMap entry; at the last entry it ends through release
									// sequence 3 with inBattle set.
									if (Battle.activeActor.lastEncounter >= 1) {
										inBattle = true;
										if (pendingAction < routeMap.length - 1) {
											pendingAction++;
											// With more than one cityGrid entry, cityIndex becomes
											// the position of hpX (0 if hpX is absent) and action
											// becomes 42; otherwise action is 22.
											if (cityGrid.length > 1) {
												cityIndex = 0;
												for (byte i = 0; i < cityGrid.length; i++) {
													if (hpX == cityGrid[i]) {
														cityIndex = i;
														break;
													}
												}
												cityId = findCityIndex(cityGrid[cityIndex]);
												action = 42;
											} else {
												action = 22;
											}
											// Bouncing is raised to at least 10, then copied with
											// spareR, ammo, animTimer and spareS into the enemy
											// actor that shares the active actor's chapterId, so
											// that entry keeps the values from this fight.
											if (Battle.activeActor.bouncing <= 0) {
												Battle.activeActor.bouncing = 10;
											}
											for (byte i = 0; i < Battle.enemyActors.length; i++) {
												if (Battle.activeActor.chapterId == Battle.enemyActors[i].chapterId) {
													Battle.enemyActors[i].bouncing = Battle.activeActor.bouncing;
													Battle.enemyActors[i].spareR = Battle.activeActor.spareR;
													Battle.enemyActors[i].ammo = Battle.activeActor.ammo;
													Battle.enemyActors[i].animTimer = Battle.activeActor.animTimer;
													Battle.enemyActors[i].spareS = Battle.activeActor.spareS;
													break;
												}
											}
										} else {
											img_runningIdx = 3;
											action = 3;
										}
										// A non-zero pendingEventCode defers the state change:
										// action2 becomes 10 and action keeps the target state.
										if (pendingEventCode() != 0) {
											action2 = 10;
										} else {
											setState(action);
										}
									} else {
										// On the first pass, with one cityGrid entry left and
										// difficulty 1, a state 51 prompt is shown; busy makes the
										// next pass skip it and carry on below.
										if (cityGrid.length == 1 && !busy && difficulty == 1) {
											busy = true;
											choiceState = 0;
											confirmState = 0;
											confirmKind = 2;
											rescueFlags[0] = 11;
											rescueFlags[1] = 11;
											setState((byte) 51);
											return;
										}
										busy = false;
										// hpX leaves cityGrid. If entries remain, action becomes
										// 42 with cityIndex and cityId at 0, and the opponent's
										// values are copied into the matching party actor with
										// bouncing at least 1 and money at least 0.
										cityGrid = ArrayUtil.removeByte(hpX, cityGrid);
										inBattle = false;
										if (cityGrid.length > 0) {
											cityIndex = 0;
											cityId = 0;
											action = 42;
											for (byte i = 0; i < Battle.partyActors.length; i++) {
												if (battleModel.opponent.chapterId == Battle.partyActors[i].chapterId) {
													Battle.partyActors[i].bouncing = battleModel.opponent.bouncing;
													Battle.partyActors[i].spareR = battleModel.opponent.spareR;
													Battle.partyActors[i].money = battleModel.opponent.money;
													Battle.partyActors[i].reserve = battleModel.opponent.reserve;
													if (Battle.partyActors[i].bouncing <= 0) {
														Battle.partyActors[i].bouncing = 1;
													}
													if (Battle.partyActors[i].money < 0) {
														Battle.partyActors[i].money = 0;
													}
													Battle.partyActors[i].ammo = battleModel.opponent.ammo;
													Battle.partyActors[i].animTimer = battleModel.opponent.animTimer;
													Battle.partyActors[i].spareS = battleModel.opponent.spareS;
													break;
												}
											}
										} else {
											img_runningIdx = 3;
											action = 3;
										}
										if (pendingEventCode() != 0) {
											action2 = 10;
										} else {
											setState(action);
										}
									}
									// Saves the money carried into the next fight; state 23 step 4
									// copies it back.
									if (Battle.activeActor != null) {
										attackerMorale = Battle.activeActor.money;
									}
									break;
								case 1:
									// Mode 1 uses a threshold of 2. The active actor reaching it
									// advances pendingAction, wrapping to 0 after the last
									// routeMap entry; the opponent reaching it leads to state 38.
									// Otherwise both fighters reload and a new round starts at
									// sub-state 3 with the timer back at 99.
									if (Battle.activeActor.lastEncounter >= 2) {
										if (pendingAction < routeMap.length - 1) {
											pendingAction++;
											setState((byte) 22);
										} else {
											pendingAction = 0;
											setState((byte) 22);
										}
									} else if (battleModel.opponent.lastEncounter >= 2) {
										setState((byte) 38);
									} else {
										battleModel.loadPlayer(hpX);
										battleModel.loadOpponent(pendingAction);
										// Each camera value is 90 times bouncing divided by
										// spareR, using integer division; bouncing 50 with spareR
										// 100 gives 45.
										screen.cameraX = 90 * Battle.activeActor.bouncing / Battle.activeActor.spareR;
										screen.cameraY = 90 * battleModel.opponent.bouncing / battleModel.opponent.spareR;
										battleCounter = 0;
										action2 = 3;
										battleTimer = 99;
										// A fighter with ammo has clearedFlag set and spareI4
										// zeroed at the start of every round.
										if (Battle.activeActor.ammo > 0) {
											Battle.activeActor.clearedFlag = true;
											Battle.activeActor.spareI4 = 0;
										}
										if (battleModel.opponent.ammo > 0) {
											battleModel.opponent.clearedFlag = true;
											battleModel.opponent.spareI4 = 0;
										}
										battleModel.centerView(inputState);
									}
									break;
								default:
									break;
							}
							battleCounter = 0;
							break;
						case 9:
							// Fighters in state 1 or 2 are sent to state 0. Once both are at 0,
							// the one marked battleEnded gets animFrame 275 and state 23, with the
							// active actor checked first.
							if (Battle.activeActor.state == 1 || Battle.activeActor.state == 2) {
								Battle.activeActor.changeState((byte) 0);
							}
							if (battleModel.opponent.state == 1 || battleModel.opponent.state == 2) {
								battleModel.opponent.changeState((byte) 0);
							}
							if (Battle.activeActor.state == 0 && battleModel.opponent.state == 0) {
								action2 = 7;
								battleCounter = 0;
								if (Battle.activeActor.battleEnded) {
									Battle.activeActor.animFrame = 275;
									Battle.activeActor.changeState((byte) 23);
								} else if (battleModel.opponent.battleEnded) {
									battleModel.opponent.animFrame = 275;
									battleModel.opponent.changeState((byte) 23);
								}
							}
							break;
						default:
							break;
					}
				}
				return;
			}
			case 13: {
				Sensor.tick();
				if (!Sensor.done) {
					// Same staged pattern as state 4: work happens at counts 10 and 14, and only
					// while Sensor.done is false.
					if (++actionState < 20) {
						switch (actionState) {
							case 10: {
								boolean overLevels;
								// The step counts as met only when requiredCards exists and
								// groups[0] holds every attribute listed for activeIndex; an empty
								// list counts as met.
								if (requiredCards != null) {
									overLevels = true;
									for (byte i = 0; i < requiredCards[activeIndex].length; i++) {
										if (!Scenario.hasAttribute(groups[0], requiredCards[activeIndex][i])) {
											overLevels = false;
											break;
										}
									}
								} else {
									overLevels = false;
								}
								if (overLevels) {
									// When met, the next scenario step loads with turnCount back
									// at 0, unless activeIndex is already the last step; chapter 0
									// step 3 also calls setChapter. When not met, planner status
									// and priority are cleared and the sensor is locked.
									if (activeIndex < requiredCards.length - 1) {
										activeIndex++;
										if (chapter == 0 && activeIndex == 3) {
											Sensor.setChapter(chapter);
										}
										Planner.turnCount = 0;
										Scenario.loadScenario(chapter, activeIndex);
									}
								} else {
									Planner.clearStatus();
									Planner.priority = 0;
									Sensor.setLocked(true);
								}
								break;
							}
							case 14: {
								// From chapter 3 on, spawnSteps[0] is added to turn until the sum
								// equals Planner.turnCount, and an empty table returns from
								// update2 at once. Every city not adjacent to groups[0] then gains
								// one in stat row 0, capped at 20.
								if (chapter >= 3) {
									int turn = 0;
									do {
										if (spawnSteps.length <= 0) {
											return;
										}
									} while ((turn += spawnSteps[0]) != Planner.turnCount);
									byte[] freeCities = new byte[55];
									for (byte i = 0; i < freeCities.length; i++) {
										freeCities[i] = i;
									}
									for (byte ix = 0; ix < groups[0].adjacentIds.length; ix++) {
										freeCities = ArrayUtil.removeByte(groups[0].adjacentIds[ix], freeCities);
									}
									if (freeCities.length > 0) {
										for (byte index = 0; index < freeCities.length; index++) {
											cityStats[0][freeCities[index]]++;
											if (cityStats[0][freeCities[index]] > 20) {
												cityStats[0][freeCities[index]] = 20;
											}
										}
									}
								}
								break;
							}
							default:
								break;
						}
					} else if (!Sensor.done) {
						// When the 20 frames end, progress is saved first. Chapter 0 step 3 on
						// difficulty 0 shows a state 51 prompt with img_runningIdx preset to 2;
						// otherwise the flow returns to state 4.
						saveState();
						if (chapter == 0 && activeIndex == 3 && difficulty == 0) {
							choiceState = 0;
							confirmState = 0;
							confirmKind = 0;
							img_runningIdx = 2;
							rescueFlags[0] = 3;
							rescueFlags[1] = 4;
							setState((byte) 51);
							return;
						}
						setState((byte) 4);
					}
				}
				return;
			}
			case 21: {
				// Step 0 waits for Sensor.done to become false, stores Sensor.code in
				// Planner.lastCode and restarts Sensor.frames; step 1 waits until Sensor.frames
				// reaches 10, then goes to state 22.
				switch (captureState) {
					case 0:
						Sensor.tick();
						if (!Sensor.done) {
							Sensor.frames = 0;
							captureState = 1;
							Planner.lastCode = Sensor.code;
						}
						break;
					case 1:
						if (Sensor.frames >= 10) {
							Sensor.frames = 0;
							captureState = 0;
							setState((byte) 22);
						}
						break;
					default:
						break;
				}
				return;
			}
			case 22: {
				// Waits until the screen's frameTick reaches 5, resets it, and starts the fight
				// load in state 23.
				if (screen.frameTick >= 5) {
					screen.frameTick = 0;
					setState((byte) 23);
				}
				return;
			}
			case 23: {
				// Fight load over 20 frames: the old fighters and images are released first, then
				// new Player objects are loaded for hpX and pendingAction, followed by the stage,
				// images and HUD.
				if (++actionState < 20) {
					switch (actionState) {
						case 1:
							screen.releaseWeaponImages();
							if (battleModel.opponent != null) {
								battleModel.releaseOpponentAssets();
								battleModel.opponent = null;
							}
							if (Battle.activeActor != null) {
								Battle.releasePlayerAssets();
								Battle.activeActor = null;
							}
							SkillEffects.activeSkill = null;
							screen.unloadActionImages();
							for (byte i = 0; i < screen.damageGrid.length; i++) {
								screen.damageGrid[i][0] = 0;
							}
							screen.attackPhase = 0;
							screen.missCount = 0;
							resultShown = false;
							resultTimer = 0;
							ArrayUtil.collectGarbage();
							break;
						case 2:
							screen.releaseRoleClouds();
							screen.releaseFollowImage();
							break;
						case 3:
							screen.releaseCityNameImages();
							screen.releaseSoldierNameImages();
							battle.startSensor();
							inputState.reset(0, 0);
							inputState.resetOrigin(0, 0);
							break;
						case 4:
							Battle.activeActor = new Player();
							battleModel.loadPlayer(hpX);
							// Money is restored from attackerMorale and clamped at 0.
							Battle.activeActor.money = attackerMorale;
							if (Battle.activeActor.money < 0) {
								Battle.activeActor.money = 0;
							}
							break;
						case 6:
							battleModel.opponent = new Player();
							battleModel.loadOpponent(pendingAction);
							break;
						case 8: {
							if (Planner.plannedAction != null) {
								if (screen.menu == null) {
									// With a planned action, the stage follows the owner of the
									// target city; owner 0 uses stage 0 when r is below 50 and
									// stage 2 otherwise. Without a planned action, a random stage
									// is used.
									if (Display.cityOwners[Planner.plannedAction[3]] == 0) {
										final byte r = (byte) ArrayUtil.randomInt(100);
										if (r < 50) {
											screen.startStage((byte) 0);
										} else {
											screen.startStage((byte) 2);
										}
									} else {
										screen.startStage(Display.cityOwners[Planner.plannedAction[3]]);
									}
								}
							} else {
								screen.startStage((byte) ArrayUtil.randomInt(6));
							}
							// screen.menu must be set by this point, because its layoutId is read
							// on every path.
							lastSelect = screen.menu.layoutId;
							break;
						}
						case 10:
							screen.loadVsImages();
							attackBase = 0;
							paused = false;
							hitFlag = 0;
							cursorCol = 0;
							ready = false;
							hitKind = 0;
							break;
						case 12:
							screen.loadEffectImages();
							break;
						case 14:
							screen.loadFightImages();
							break;
						case 16:
							screen.loadFollowImage();
							break;
						case 18:
							screen.loadBattleHud();
							// The timer starts at 60 except in modes 1 and 2, where it starts at
							// 99.
							if (mode != 1 && mode != 2) {
								battleTimer = 60;
							} else {
								battleTimer = 99;
							}
							msgCount = 0;
							if (mode == 0) {
								SkillEffects.applyCounterSkills(Battle.activeActor, battleModel.opponent);
							}
							break;
						case 19:
							if (mode == 0 && SkillEffects.activeSkill != null && SkillEffects.pendingList != null
									&& SkillEffects.pendingList.length > 0) {
								screen.loadActionImages();
							}
							// spareC4 values 0 to 5 each upgrade one slot; for example, 3 gives
							// {25, 26, 28}. Any other value leaves phase as it was.
							if (Battle.activeActor.spareC4 == 0) {
								phase = new byte[] { 24, -1, -1 };
							} else if (Battle.activeActor.spareC4 == 1) {
								phase = new byte[] { 24, 26, -1 };
							} else if (Battle.activeActor.spareC4 == 2) {
								phase = new byte[] { 24, 26, 28 };
							} else if (Battle.activeActor.spareC4 == 3) {
								phase = new byte[] { 25, 26, 28 };
							} else if (Battle.activeActor.spareC4 == 4) {
								phase = new byte[] { 25, 27, 28 };
							} else if (Battle.activeActor.spareC4 == 5) {
								phase = new byte[] { 25, 27, 29 };
							}
							break;
						default:
							break;
					}
				} else {
					// After 20 frames both fighters' end flags and lastEncounter are cleared, the
					// hold is lifted and the fight begins. Mode 0 starts at sub-state 0 with the
					// talk check; other modes go straight to the wait at 3.
					screen.actionId = 240;
					screen.rightX = 0;
					if (mode == 0) {
						action2 = 0;
					} else {
						action2 = 3;
					}
					battleCounter = 0;
					Battle.activeActor.battleEnded = false;
					battleModel.opponent.battleEnded = false;
					Battle.activeActor.lastEncounter = 0;
					battleModel.opponent.lastEncounter = 0;
					dirty = false;
					damageDelay = 0;
					Display.gameMode();
					screen.cameraX = 90 * Battle.activeActor.bouncing / Battle.activeActor.spareR;
					screen.cameraY = 90 * battleModel.opponent.bouncing / battleModel.opponent.spareR;
					if (Battle.activeActor.ammo > 0) {
						Battle.activeActor.clearedFlag = true;
						Battle.activeActor.spareI4 = 0;
					}
					if (battleModel.opponent.ammo > 0) {
						battleModel.opponent.clearedFlag = true;
						battleModel.opponent.spareI4 = 0;
					}
					battleModel.centerView(inputState);
					setState((byte) 11);
				}
				return;
			}
			case 24:
				updateMoveCounter();
				return;
			case 25: {
				// After 15 frames the title screen loads and state 26 follows.
				if (++actionState >= 15) {
					screen.loadTitleScreen();
					setState((byte) 26);
				}
				break;
			}
			case 28: {
				// Skipped entirely in mode 3. The steps are: wait for Sensor.done to become false,
				// wait 10 sensor frames, apply lastOrder, wait for the last dialogue line to
				// close, then, after a chapter clear, two 11-frame waits and a save.
				if (mode != 3) {
					Sensor.tick();
					switch (pendingState) {
						case 0:
							if (!Sensor.done) {
								Sensor.frames = 0;
								pendingState = 1;
							}
							break;
						case 1:
							if (Sensor.frames >= 10) {
								pendingState = 2;
							}
							break;
						case 2:
							pendingState = 3;
							if (lastOrder != null) {
								Scenario.giveAttribute(groupByIndex(lastOrder[0]), lastOrder[1]);
								lastOrder = null;
							}
							break;
						case 3:
							// Moves on only when no dialogue is active and the index sits on the
							// final line of dialogScript.
							if (!Display.active && Display.dialogIndex == Display.dialogScript.length - 1) {
								Display.unloadDialogImages();
								pendingState = 4;
								Planner.plannedAction = null;
								Display.dialogScript = null;
								// One group or fewer left counts as a cleared chapter.
								if (groups.length <= 1) {
									// chapter cleared: record completion per chapter
									if (chapter == 0 && flagsA[1] == 0 && flagsA[2] == 0) {
										bonusData[0] = 1;
										flagsA[1] = 1;
										flagsA[2] = 1;
										clearRank = 1;
									} else if (chapter == 1 && flagsA[1] == 1) {
										bonusData[1] = 1;
									} else if (chapter == 2 && flagsA[2] == 1) {
										bonusData[2] = 1;
									}
									if (bonusData[0] == 1 && bonusData[1] == 1 && bonusData[2] == 1
											&& flagsA[chapter % 3] != 2) {
										flagsA = new byte[] { 2, 2, 2 };
										clearRank = 2;
									}
									moraleAlt = false;
									waitTick = 0;
									pendingState = 5;
								} else if (chapter == 0 && flags[8] == 0 && Scenario.hasAttribute(groups[0], (byte) 6)) {
									beginTurn((byte) 8, true);
								} else {
									// The event offer (state 51, kind 3) appears once per
									// eventFlag, only when not skipped, when this chapter's event
									// entry is 0 and pending holds at least one pair; eventSkipped
									// is cleared either way.
									if (!eventSkipped && chapterEvents[chapter % 3] == 0 && pending.length / 2 > 0
											&& eventFlag == 0) {
										eventFlag = 1;
										rescueFlags[0] = 5;
										rescueFlags[1] = 5;
										choiceState = 0;
										confirmState = 0;
										confirmKind = 3;
										setState((byte) 51);
									} else {
										setState((byte) 5);
									}
									eventSkipped = false;
								}
							}
							break;
						case 5:
							waitTick++;
							if (waitTick > 10) {
								waitTick = 0;
								pendingState = 6;
							}
							break;
						case 6:
							waitTick++;
							if (waitTick > 10) {
								waitTick = 0;
								moraleAlt = false;
								// The game and records 18 to 22 are written before saveRecords is
								// called; mode returns to 0 before state 29.
								saveGame();
								ArrayUtil.writeArray(gridA, 18);
								ArrayUtil.writeArray(flagsA, 19);
								ArrayUtil.writeArray(availability, 20);
								ArrayUtil.writeArray(baseWeights, 21);
								ArrayUtil.writeArray(bonusData, 22);
								ArrayUtil.saveRecords();
								mode = 0;
								setState((byte) 29);
							}
							break;
						default:
							break;
					}
				}
				return;
			}
			case 35: {
				int length;
				// Chapters 0 and 3 stop 55 units from the bottom, others 10. offsetY rises by 2 a
				// frame until 260 - offsetY is no longer above length, then snaps to 260 - length
				// (205 for 55) and animate becomes true.
				if (chapter % 3 == 0) {
					length = 55;
				} else {
					length = 10;
				}
				// 260 is the screen height
				if (260 - offsetY > length) {
					offsetY += 2;
					animate = false;
					break;
				}
				offsetY = 260 - length;
				animate = true;
				return;
			}
			case 36:
				// After 20 frames planning resumes in state 5 with mode back at 0.
				if (++actionState >= 20) {
					setState((byte) 5);
					mode = 0;
				}
				return;
			case 40:
				// Like state 8 but faster and to a higher limit: from 0 it reaches 120 on the
				// fourth frame, which passes 100.
				if (screen.battleActive) {
					screen.backdropImage += 30;
					if (screen.backdropImage >= 100) {
						screen.battleActive = false;
						return;
					}
				}
				break;
			default:
				break;
		}
	}
}
