/*
 * Holds the game's shared state, mostly as static fields and fixed lookup tables, and changes the
 * game state with matching background music. The constructor opens a message connection, sizes the
 * viewport, prepares the engine and enters state 0 through setState. setState is the one path for
 * a state change shown here: it stores the value, clears actionState, runs the Display hooks for
 * states 3 and 22, picks music through playStateMusic and playTrack, may start a turn for state
 * 42, and resets Input. Because state, currentTrack and the player are static, every instance and
 * caller sees the same current state and music.
 */
package main;

import unnamed.SmsSender;
import unnamed.MidiPlayer;
import unnamed.Camera;
import unnamed.ArrayUtil;
import unnamed.KeyInput;
import unnamed.AssetLoader;

public final class GameData {
    /**
     * Screen object that owns the cursors, scroll values, menus and pages that this input code
     * edits and the drawing code reads.
     */
    /**
     * Owns images and drawing state; the staged sequences in update2 call its load and release
     * methods one step per frame.
     */
    /** 显示相关对象 */
    Display screen;
    /**
     * Passed to Battle.centerView when a duel starts in state 38; nothing else here reads or
     * writes it.
     */
    /**
     * Reset to (0, 0), together with its origin, every time the sensor is started or stopped; it
     * is also passed to the battle model's update and centerView.
     */
    Camera inputState;
    /**
     * One player shared by every static music call; playTrack reads its player field to tell
     * whether anything is loaded.
     */
    /**
     * One shared player used for music: state 2 sets its volume, states 34 and 53 and the
     * interrupted branch call applyVolume, play or close on it.
     */
    /**
     * Created once, when the class is loaded, and shared by every instance.
     */
    /** 音频播放对象 */
    protected static MidiPlayer helper = new MidiPlayer();
    /**
     * Current game state, written in this code only by setState; playStateMusic switches on it.
     */
    /**
     * Current screen id that update() switches on; it is changed only through setState in this
     * code.
     */
    /**
     * Current top-level state, dispatched by the switch in update2 and changed through setState.
     */
    protected static byte state;
    /**
     * Screen to go back to when a sub-screen exits with mask 131072. Callers set it just before
     * setState, for example 19 before the shop, 18 or 27 before the list, help and speed screens.
     * Checked first in state 32: the value 27 selects track 0 before homeState is looked at.
     */
    private static byte returnState;
    /**
     * Checked in state 32 only when returnState is not 27: the value 11 reuses the state 11 track
     * from damageTable.
     */
    /**
     * Screen that the pause menu (state 18) returns to, both from its first entry and from mask
     * 131072.
     */
    protected static byte homeState;
    /**
     * Chapter number. State 40 sets it to a slot 0..2 or to that slot plus 3, so it runs 0..5, and
     * guardFlags is indexed by chapter % 3 to fold both forms onto one slot.
     */
    /** 当前关卡/章节索引（0..） */
    protected static byte chapter;
    /**
     * Game mode: 0 for the chapter path and state 39, 1 and 2 for the two hero-select entries of
     * the main menu, and 3 for a scripted sequence driven by commandRow and commandCol.
     */
    /**
     * Game mode. In the shown code, 0 takes the campaign path with skills, 1 and 2 take a path
     * with a 99 timer, and 3 skips state 28 entirely.
     */
    protected static byte mode;
    protected byte secondTick;
    protected static int baseMorale;
    /**
     * When true, state 11 skips the battle, popup and effect updates for that frame.
     */
    protected static boolean dirty;
    protected static int cursorCol;
    /**
     * When true, state 11 still updates screen effects but not the battle model, damage popups or
     * particles.
     */
    protected static boolean paused = false;
    protected static int moraleBase;
    protected static byte flag;
    protected static boolean ready;
    protected static byte kind;
    protected static int fatigueBase;
    protected static int bonus;
    /**
     * Hero id picked in state 8; it is also passed to battleModel.loadEnemy in state 38.
     */
    /**
     * Id of the player's fighter; it is passed to loadEnemy, searched for in cityGrid and removed
     * from it after a lost round.
     */
    /** 最近在 cityGrid 中选中的城市 */
    protected static byte lastItem;
    /**
     * Position within chapter 0 that picks which scripted event fires after a dialog (values 0..3
     * in state 6), and that keeps the city shop locked below 3.
     */
    /**
     * Index into requiredCards for the current scenario step; state 13 advances it once groups[0]
     * holds every attribute listed for it.
     */
    /** 当前活动势力索引 */
    protected static byte activeIndex;
    /**
     * Lowered in release sequence 3 by prevX minus battleTroops and clamped at 0.
     */
    protected static int troops;
    /**
     * Row of levelTable reached so far; an upgrade in state 46 raises it by one up to
     * levelTable.length - 1.
     */
    protected static byte troopLevel;
    /**
     * Currency spent on shop items (baseCost) and on city upgrades (levelTable column 2); every
     * deduction here is made only after checking money is at least the cost, so it never goes
     * negative through this code.
     */
    /**
     * Accumulates the group income in state 4 and the battle reward in release sequence 3, each
     * as the screen shows it.
     */
    protected static int money;
    /**
     * 23 entries; setState reads flags[17], which must be 0 for the state 42 turn start.
     */
    /**
     * One byte per scripted event. Indices 0, 9, 10, 13 and 22 are tested for zero here just
     * before beginTurn is called with that same index, so a nonzero entry keeps the event from
     * firing again.
     */
    /**
     * One-shot event flags indexed by event number; state 11 checks entries 5, 7, 14, 15 and 16
     * before calling beginTurn with the same number.
     */
    /**
     * Indexes 5, 7, 14, 15 and 16 are read in updateState; a zero there in chapter 0 lets the
     * matching beginTurn run.
     */
    /**
     * One entry per scripted event id; the handlers fire beginTurn(n) only while flags[n] is still
     * 0, so each event runs once until its flag is reset.
     */
    /**
     * Its 23 bytes go to record 17 on save; saveState writes a zero array of the same length
     * there.
     */
    /**
     * One byte per command row, set to 1 by finishRound; loadState replaces it with slot 17, so
     * its length is whatever was stored there.
     */
    protected static byte[] flags = new byte[23];
    /**
     * With commandCol, the step of the mode 3 script: row 0 column 1 waits for the command key,
     * row 0 column 2 shows a hint when an attack is chosen, and row 8 advances the script in state
     * 28.
     */
    protected static byte commandRow;
    protected static byte commandCol;
    /**
     * Set while a timed panel is showing in the mode 3 script; state 7 ignores other input until
     * Display.panelCounter reaches 30 and then clears it.
     */
    protected static boolean battleStarted;
    Sensor battle;
    Battle battleModel;
    /**
     * Fight countdown. It starts at 60, or at 99 in modes 1 and 2, drops by one every 12 fighting
     * frames except in mode 2, and never goes below 0.
     */
    static short battleTimer;
    private byte animTick;
    static byte action2;
    /**
     * Frame counter for the timed waits inside the action2 sub-states; it is reset to 0 on every
     * sub-state change.
     */
    static int battleCounter;
    /**
     * Screen restored when state 34 is left with mask 131072.
     */
    byte coins;
    /**
     * Starts at 0, so the first request for track 0 plays only if the player has nothing loaded.
     */
    /**
     * Track passed to playTrack whenever music resumes, from state 34 or from the interrupted
     * branch.
     */
    private static int currentTrack;
    // Music track per entry, picked by lastSelect
    private static byte[] damageTable = {3, 4, 3, 2, 4, 5};
    /**
     * Value set before a load through state 3: 22 after a hero is chosen in state 8, 4 when state
     * 39 starts play.
     */
    /**
     * State entered when load sequence 1 ends; the fight result path sets it to 3, 22 or 42.
     */
    /**
     * State that case 10 of updateState returns to once its dialog has ended.
     */
    private byte action;
    private static byte lastSelect;
    /**
     * Tells state 3 what to load: 0 from the volume screen (state 2), 1 when a game starts (states
     * 8 and 39), 2 from the pause menu, states 29, 37 and 38.
     */
    /**
     * Picks the sequence that state 3 runs: 0 is the initial load, 1 loads for the state in
     * action, 2 releases a fight and reloads the menus, and 3 releases a fight and then tallies a
     * reward or calls dispatchOrders.
     */
    protected static byte pendingState2;
    byte attackPower;
    byte canAct;
    /**
     * The second layout holds ten ids against nine and differs from the first only by adding id 1.
     */
    /**
     * Main menu rows of action codes that state 27 switches on. Row 0 has nine entries and no code
     * 1; row 1 adds code 1 (state 39) at index 1, which is why state 26 puts the cursor at 1 for
     * that row.
     */
    byte[][] menuLayout = {{0, 2, 3, 4, 5, 6, 7, 9, 8}, {0, 1, 2, 3, 4, 5, 6, 7, 9, 8}};
    protected byte attackBase;
    /**
     * Stage of updateTurn: 0 start, 1 point transfer, 2 level-up, 3 level-up pages, 4 per-target
     * choices, 5 and 6 event pages, 7 to 10 results of rollOutcome.
     */
    protected byte screenState;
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
    private byte[][] cityChoices = {{40, 60}, {30, 60}, {20, 50}, {10, 40}, {10, 30}, {0, 20}};
    /**
     * Entries given to Scenario.giveSkill in state 51, chosen by exp2; armour is set to
     * 4 or 6 there.
     */
    /**
     * Targets awaiting a decision; rebuilt empty by buildCandidates each time it runs.
     */
    byte[] targetList;
    /**
     * Index into targetList of the target whose choice is open; advanceStep moves it forward.
     */
    byte exp2;
    /**
     * Sub-stage while screenState is 4: 0 wait, 1 three-way choice, 2 and 3 answer dialogs, 4 two-way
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
    private boolean dirty2;
    /**
     * Six rows of three sequences with six values each; every sequence rises from left to right,
     * the first always starting at 6 and the others at 0.
     */
    static int[][][] statTable = {{{6, 10, 70, 120, 130, 135}, {0, 10, 14, 20, 29, 35}, {0, 5, 10, 15, 25, 30}},
            {{6, 10, 40, 90, 100, 110}, {0, 10, 12, 16, 22, 27}, {0, 10, 15, 20, 25, 30}},
            {{6, 40, 51, 69, 87, 129}, {0, 8, 18, 24, 31, 45}, {0, 5, 15, 20, 25, 30}},
            {{6, 40, 60, 81, 103, 153}, {0, 7, 16, 22, 27, 40}, {0, 5, 15, 20, 25, 30}},
            {{6, 55, 69, 93, 117, 129}, {0, 11, 22, 29, 36, 40}, {0, 5, 15, 20, 25, 30}},
            {{6, 72, 81, 110, 139, 153}, {0, 12, 24, 33, 41, 45}, {0, 5, 15, 20, 25, 30}}};
    int offsetY;
    /**
     * State 8 sub-state: 0 browses heroes, 1 shows the unavailable-hero notice until mask 458784.
     */
    byte dialogState;
    /**
     * State 40 sub-state: 0 browse, 1 locked-slot notice, 2 pick between slot and slot + 3, 3
     * delete-save prompt, 4 prompt shown when cityOwnedFlag is 1.
     */
    byte choiceState;
    byte ammo;
    protected static String[][][] meetingTexts;
    /**
     * Dialog tables used by dispatchOrders; afterWarKnight rows are taken by activeIndex or as the
     * last row, and afterWarLord by a random first index.
     */
    private static String[][][] afterWarKnight;
    private static String[][][] afterWarCavalry;
    private static String[][][] afterWarLord;
    protected static byte unitCursorB;
    protected static boolean recruitReady;
    /**
     * Unit ids listed in states 15, 16 and 49, filled by buildTargetList; ids index cityStats[0] and
     * lootTable.
     */
    protected static byte[] cityUnits;
    /**
     * selA is the absolute index into cityUnits; selB is its row in a visible window of six rows
     * (0..5), moved together so the window scrolls only at its edges.
     */
    protected byte selA;
    protected byte selB;
    protected byte slot3;
    /**
     * listIndex is the absolute entry of the state 48 list over buffer, listScroll its row in a
     * six-row window; itemIndex is the entry shown in state 47.
     */
    protected byte listIndex;
    protected byte listScroll;
    protected byte itemIndex;
    protected byte battleStep;
    /**
     * Set to lastItem when the menu is left and always stored first in cityGrid.
     */
    protected static byte currentTile;
    /**
     * City indexes that receive the same experience total as currentTile after a run; negative
     * entries are skipped.
     */
    /**
     * Two slots where -1 means empty; the bag picker writes slot menuCursor - 3, so menu rows 3
     * and 4 map to slots 0 and 1.
     */
    protected static byte[] equipSlots;
    protected static byte[] bagList;
    /**
     * Pair of indexes chosen by chapter in load sequence 1.
     */
    protected static byte[] cityIndexes;
    /**
     * List of fighter ids for the current run. Winning rounds look up lastItem in it; losing rounds
     * remove lastItem, and once the list is empty the run ends through release sequence 3.
     */
    /** 可供选择的城市列表 */
    protected static byte[] cityGrid;
    private static byte[] backupBuffer;
    /**
     * Working copy of baseWeights, so pending overrides applied in initUnits never change
     * baseWeights itself.
     */
    protected static byte[] menuCursor2;
    protected static byte partyIndex;
    protected static byte spareR;
    protected static byte menuCursor;
    protected static byte menuSub;
    /**
     * Values set when a hero is chosen in state 8; damage and battleTroops are also cut and
     * clamped at zero by the loss steps of state 44.
     */
    /**
     * troopCap is the ceiling for the slider; battleTroops is always kept at min(troops,
     * troopCap) after any change here.
     */
    protected static int troopCap;
    protected static int tempHp;
    /**
     * Active actor's troops (energy) saved after every mode 0 result and copied back into the new
     * actor in state 23, so troops carry from one fight to the next.
     */
    protected static int battleTroops;
    protected static int atkValue;
    protected static int damage;
    private static int prevX;
    protected static byte bonusLevel;
    protected static int battleResult;
    protected static boolean hurt = false;
    protected static byte bagCursor;
    protected static byte bagSub;
    /**
     * Messages shown by state 44; only entries 2 and 3 are read here.
     */
    private String[] content;
    /**
     * True when the enemy accepted the duel in the last buildReport.
     */
    private boolean intercept;
    /**
     * Losses that state 44 applies in two parts, 30 percent and then 50 percent, to battleTroops
     * and damage.
     */
    private int attackerLoss;
    private int defenderLoss;
    /**
     * Static, so the ratios from the last buildReport can still be read after it returns; a
     * numerator below its denominator marks a wounded leader.
     */
    static byte[] squadSizes = {1, 1, 1, 1};
    /**
     * Step of the state 44 sequence: 0 and 1 apply a share of the losses, 2 applies damage and
     * leaves for state 21.
     */
    private byte actionStep;
    /**
     * City ids of the fight run. pendingAction walks through it, and release sequence 3 sums the
     * required experience over all of its entries.
     */
    /**
     * Output of selectTargets; it stays null when the planned action kind has no branch.
     */
    protected static byte[] candidateTargets;
    /**
     * Passed to battleModel.loadOpponent as the opponent id when a duel starts in state 38.
     */
    /**
     * Position in candidateTargets; it is advanced after each qualifying result and passed to
     * loadOpponent.
     */
    protected static byte pendingAction;
    /**
     * Map menu mode in state 7: 0 idle (Sensor.reset each frame), 1 command menu over
     * Sensor.menuIds, 2 level-up prompt, 3 prompt dismissed until mask 131072.
     */
    static byte menuAction;
    static byte menuSelect;
    protected byte subCursor;
    /**
     * Turn step table read by state 13, which adds its first element repeatedly until the sum
     * matches Planner.turnCount.
     */
    private byte[] spawnSteps = {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7};
    /**
     * When this is 3, state 28 lets mask 262176 advance the dialog.
     */
    /**
     * Sub-step of state 28, running from 0 to 6.
     */
    protected static byte pendingState;
    /**
     * Group index and attribute pair granted in state 28 step 2, then set to null so it is applied
     * only once.
     */
    /**
     * Group and target of the last dispatched order, or null when the order showed only a dialog.
     */
    private static byte[] lastOrder;
    /**
     * Frame counter for state 28 steps 5 and 6; each step lasts 11 frames because the test is
     * waitTick > 10.
     */
    private byte waitTick;
    /** 当前选中城市在 cityGrid 的索引 */
    private static byte cityIndex;
    /** 当前选中城池在 Battle.enemyActors 中的索引 */
    protected static byte cityId;
    /**
     * Set when a mode 0 round ends with the active actor's roundsWon at least 1, cleared after
     * a lost round; release sequence 3 reads it to choose between reward and defeat.
     */
    static boolean inBattle;
    static byte menuMode;
    /**
     * This field and the seven named group fields below hold the Units that indexOfGroup numbers 0
     * to 7. The saved ownership tables refer to groups by these fixed numbers, not by their
     * position in groups.
     */
    private static Unit groupOne;
    private static Unit cavalryGroup;
    private static Unit archerGroup;
    private static Unit groupFour;
    private static Unit groupFive;
    private static Unit groupSix;
    private static Unit groupSeven;
    private static Unit groupEight;
    /**
     * indexOfGroup gives it number 8. Its adjacentIds array has one slot per toSlot index, and
     * assignCard treats only values >= 0 as a filled slot.
     */
    protected static Unit activeGroup;
    /**
     * Unit groups; groups[0] is the group that orders are issued for, that buys skills and that
     * gets Scenario.giveSkill.
     */
    /**
     * groups[0] is treated as the player's group: its income, adjacentIds and attributes are what
     * the code checks, and groups.length <= 1 counts as a cleared chapter.
     */
    /**
     * addGroup and removeGroup replace this array rather than resizing it, so a reference held
     * from before a change goes stale.
     */
    protected static Unit[] groups;
    /**
     * 55 entries, the same length as worldTypes, terrainTable and each of the five unitTable rows.
     */
    /**
     * Fixed 55-entry table that the list of state 48 and the detail of state 47 walk over, so both
     * lists always have 55 rows.
     */
    /**
     * Holds 55 bytes, one per officer id, and is saved as record 31.
     */
    /**
     * Fifty-five marks indexed by the ids in a group's adjacentIds; initLevel sets the first
     * group's ids to 1, so those ids must stay below 55.
     */
    protected static byte[] buffer = new byte[55];
    /**
     * The generals that hold a 武将计, the skill id being the general id (SkillEffects.skillNames):
     * ids 0 to 54; the camp fighters 55 and 56 hold none.
     */
    static byte[] heroIds = new byte[55];
    static {
        for (byte i = 0; i < heroIds.length; i++) heroIds[i] = i;
    }
    /**
     * City ids always removed from the state 4 random pick.
     */
    /**
     * Targets sent through the last option of either choice menu; each choice appends once, and
     * duplicates are not checked.
     */
    /** 分配武将时要排除的武将列表 */
    /**
     * Kept as an empty array rather than null; loadState substitutes an empty array when slot 30
     * yields null.
     */
    private static byte[] blocked = new byte[0];
    /**
     * cityStats[0] is indexed by unit id; it is compared with levelTable column 1 for the two ids
     * in cityIndexes and with 20 in tab 27 of state 49.
     */
    /**
     * Two per-city rows indexed by city id (0 to 54); row 0 feeds expRequired and is capped at 20
     * when state 13 raises it.
     */
    /**
     * Row 0 holds each slot's level and row 1 its accumulated points.
     */
    /**
     * Row 0 and row 1 are indexed by officer id. assignCard sets row 0 to the getCardWeight result
     * and row 1 to 0, and saveGame writes the rows to records 14 and 15.
     */
    /**
     * Two rows of 57 ints: row 0 holds per-city values set by initLevel and raised by menu
     * rewards, and row 1 starts at zero; they persist in slots 14 and 15.
     */
    protected static int[][] cityStats;
    /**
     * loadRequiredCards sets one row per faction for the chapter, or null from chapter 3 on. When
     * it is null, hasRequiredCards returns false.
     */
    protected static byte[][] requiredCards;
    /**
     * Up to three city ids drawn at random in state 4, or null when none qualify; each has its
     * stats and count reset.
     */
    /**
     * assignCard keeps these officer ids out of its pool; null skips that filter.
     */
    protected static byte[] blockedCards;
    /**
     * 39 entries, each one of 0, 1300, 1700 or 2500.
     */
    protected static short[] priceTable = {1700, 0, 1300, 0, 2500, 0, 1700, 1300, 0, 2500, 0, 0, 1700, 0, 1700, 1300,
            2500, 1700, 1700, 0, 1700, 2500, 0, 1700, 0, 1700, 1300, 1300, 0, 1300, 1300, 0, 0, 1300, 1700, 1700, 1700,
            2500, 1300};
    /**
     * In every row the fourth value is 50 times the first, so 23 gives 1150, the second value
     * rises by 4 per row from 1 to 17, and the fifth is always 500.
     */
    /**
     * One row per city level. Column 1 is the stat one of the two tracked units must reach and
     * column 2 the money cost of reaching that row. From level 0 the next row needs a stat of 5 and
     * 10000 money; level 4 is the top.
     */
    /**
     * Rows are indexed by troopLevel: column 1 is the stat threshold used by initUnits, and columns
     * 3 and 4 give the money-per-troop rate of the slider, so row 0 trades 1:1 and row 1 costs
     * 750/500 money per troop.
     */
    /**
     * One row per level, indexed by troopLevel or bonusLevel, so both must stay in 0..4;
     * buildReport reads only column 0, as a side's fighter count.
     */
    /**
     * Five rows indexed by troopLevel; the reward that raises troopLevel stops at levelTable.length
     * - 1, which is 4.
     */
    protected static short[][] levelTable = {{10, 1, 0, 500, 500}, {15, 5, 10000, 750, 500},
            {23, 9, 17000, 1150, 500}, {35, 13, 20000, 1750, 500}, {53, 17, 30000, 2650, 500}};
    /**
     * Numerator and denominator applied to that rate: {1,1} without skill 26, otherwise 9/10 down
     * to 6/10 as the skill value rises.
     */
    protected static byte[] moraleMul = new byte[2];
    /** 按城池数值档位取值的数值表 */
    private static short[][] costTable = {{12, 14, 17, 10}, {10, 10, 10, 10}};
    /**
     * Nine names stored as Unicode escapes.
     */
    /**
     * Nine names; none is read by this code.
     */
    /** 势力君主名称表 */
    protected static String[] heroNames = {"\u8463\u5353", "\u5218\u8868", "\u8881\u7ecd", "\u66f9\u64cd",
            "\u5218\u5907", "\u9a6c\u817e", "\u5b59\u6743", "\u5f20\u9c81", "\u5c71\u5be8"};
    /** 每关的城池配对（用于事件触发） */
    private byte[][] pairs;
    /**
     * Read as pairs: state 41 wraps subCursor over eventPairs.length / 2 entries.
     */
    /**
     * buildDescription rebuilds it and adds two entries for each matching pair.
     */
    byte[] eventPairs;
    protected byte[] routeMap;
    /**
     * Starts with 0 to 5 at indexes 0 to 5, just as terrainTable does; the two tables then differ.
     */
    static byte[] worldTypes = {0, 1, 2, 3, 4, 5, 11, 11, 9, 10, 9, 9, 8, 8, 8, 10, 10, 11, 10, 11, 10, 7, 7, 8, 8, 8, 8, 9,
            9, 9, 9, 9, 8, 7, 7, 8, 7, 7, 8, 8, 7, 8, 11, 11, 7, 8, 8, 9, 7, 8, 6, 6, 6, 6, 6};
    byte[] terrainTable = {0, 1, 2, 3, 4, 5, 8, 6, 10, 8, 8, 8, 9, 9, 6, 8, 10, 6, 6, 8, 8, 6, 6, 9, 9, 9, 9, 10, 10,
            10, 10, 10, 9, 8, 10, 9, 8, 8, 6, 9, 8, 9, 8, 8, 8, 9, 6, 10, 6, 9, 7, 7, 7, 7, 7};
    /**
     * Points still pending per slot; they are drained into cityStats row 1 by updateMoveCounter or
     * all at once in stage 1.
     */
    static int[] counts;
    private static byte[][] unitTable = {{0, 2, 1, 0, 0, 1, 2, 2, 0, 2, 2, 2, 2, 2, 2, 1, 0, 0, 1, 1, 1, 2, 1, 2, 2, 1,
            1, 1, 1, 1, 0, 0, 1, 1, 0, 2, 1, 1, 1, 0, 0, 1, 1, 1, 0, 1, 0, 1, 0, 0, 2, 1, 1, 1, 1},
            {3, 2, 1, 0, 1, 0, 1, 1, 2, 2, 1, 1, 2, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1,
            0, 0, 1, 2, 0, 0, 1, 2, 2, 2, 2, 2, 1, 1, 1, 2, 1, 2, 0},
            {0, 2, 0, 1, 1, 0, 2, 2, 1, 2, 2, 2, 1, 2, 2, 1, 1, 1, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 2, 0, 1, 0, 1, 2,
            1, 1, 1, 1, 1, 0, 2, 1, 2, 1, 2, 0, 1, 1, 2, 2, 2, 1, 1},
            {1, 3, 1, 2, 3, 1, 2, 1, 2, 2, 2, 2, 1, 2, 0, 1, 1, 1, 1, 2, 1, 0, 1, 0, 0, 0, 0, 1, 1, 1, 2, 1, 0, 1, 1, 0,
            1, 1, 0, 0, 1, 0, 2, 2, 2, 0, 0, 2, 1, 2, 2, 1, 2, 0, 1},
            {3, 3, 2, 3, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2,
            2, 2, 2, 0, 3, 3, 0, 0, 0, 1, 1, 0, 2, 2, 0, 0, 0, 1, 1}};
    protected static int reward;
    /**
     * When 1, the main menu uses its second layout and chapter select routes through the prompt in
     * choiceState 4.
     */
    /**
     * Written to record 1. saveGame sets it to 1, so any saveState call after that also writes 1.
     */
    private byte cityOwnedFlag;
    private byte seed = 41;
    /**
     * One entry per chapter slot: 0 locked, 1 starts that chapter directly, any other positive
     * value offers the choice between the slot and the slot plus 3.
     */
    /**
     * Per-chapter clear markers for chapters 0 to 2, saved to record 19; all three become 2 once
     * every bonus is earned.
     */
    /**
     * Read by hasRole; roles come in pairs per entry.
     */
    private byte[] flagsA = {1, 0, 0};
    /**
     * Set to 1 for chapters 0 to 2 as each clear meets the flagsA conditions; saved to record 22.
     */
    private byte[] bonusData = new byte[3];
    /**
     * Save markers for the six chapters, index i for slot i and i + 3 for its second form; state
     * 40 offers deletion if either is 1.
     */
    /**
     * One entry per chapter; saveGame sets the current chapter's entry to 1.
     */
    byte[] gridA = new byte[6];
    /**
     * Hero availability; state 40 writes it both at a hero id and at that id plus
     * cityOrder.length, so it holds two groups of entries.
     */
    /**
     * Has 12 entries, addressed in saveGame by a cityOrder entry plus a chapter-block offset.
     */
    /**
     * Indexed by a cityOrder value plus cityOrder.length times (chapter / 3), so it spans one
     * block of cityOrder.length entries per group of three chapters.
     */
    byte[] availability = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Indexed by event kind: a pair is kept only when its value is above this weight, so kind 0
     * needs 2 or more, while kind 2 needs only 1.
     */
    /**
     * buildDescription compares against the entry at (chapter % 3) * 2; the array is saved as
     * record 21.
     */
    static byte[] baseWeights = {1, 1, 0, 0, 0, 0};
    protected static byte[] cursorFrames;
    /**
     * Marks an id as new: set on purchase and on a granted skill, cleared when a unit's detail
     * page is shown.
     */
    byte[] lootTable;
    /**
     * Play time as {hours, minutes, seconds}; it advances only while battleFlag is true.
     */
    int[] counters;
    private int secTick;
    /**
     * Gates the play clock. It is cleared during release sequence 2 and after a chapter clear.
     */
    private boolean battleFlag;
    /**
     * saveGame rebuilds it on every save as a city-id-to-owner table.
     */
    static byte[] itemIds;
    /**
     * freeOwners, groupOwners and poolOwners hold group codes per position, with -1 or any
     * negative value meaning no owner.
     */
    private byte[] freeOwners;
    private byte[] groupOwners;
    /**
     * Six owner slots that all start at -1.
     */
    /**
     * Starts as six empty (-1) slots and is written to record 13 by saveState. After saveGame it
     * is the same array as activeGroup.adjacentIds.
     */
    private byte[] poolOwners = {-1, -1, -1, -1, -1, -1};
    private SmsSender connection = null;
    /**
     * Cursor over the pairs in pending for state 50.
     */
    byte armyIndex;
    /**
     * Cursor and its row in a five-row window for the tab list of state 49.
     */
    static byte tabScroll;
    static byte tabIndex;
    /**
     * State 49 sub-state: 0 browse tabs, 1 to 3 show a notice that mask 458784 dismisses.
     */
    protected byte subMenuState;
    /**
     * Makes the state 51 prompt after the last lost round appear only once; on the next pass it is
     * cleared and the removal goes ahead.
     */
    static boolean busy;
    /**
     * Confirm screen (state 51) data: its sub-state, a kind code chosen by the caller (0, 1, 3, 4,
     * 5, 6 or 7) that changes how keys act, and a 0/1 toggle used by kind 3.
     */
    protected byte confirmState;
    /**
     * Set before each entry to state 51: 0 from state 13, 2 after the last lost round, and 3 for
     * the chapter event offer.
     */
    protected byte confirmKind;
    protected byte confirmChoice;
    /**
     * Return screens for state 51: entry 0 is used when it is left early or cancelled, entry 1
     * after it finishes in confirmState 4; callers set both before setState(51).
     */
    /**
     * Pair of values set with every entry to state 51.
     */
    /**
     * Both entries are set to 24 just before confirm state 51 is entered.
     */
    private byte[] choiceFlags = new byte[2];
    /**
     * codesA and codesB hold eight two-character strings each, matching the eight entries the
     * constructor gives cityStatsTmp and idsB.
     */
    /**
     * codesA and codesB are indexed by confirmKind and appended to the outgoing report, so both
     * need at least as many entries as there are kinds.
     */
    private String[] codesA = {"01", "02", "03", "04", "05", "06", "07", "08"};
    private String[] codesB = {"01", "06", "02", "04", "13", "17", "17", "15"};
    private int[] cityStatsTmp;
    private int[] idsB;
    private String account;
    /**
     * When 1, extra paths open: the tab menu from the city menu and confirm screens after a failed
     * purchase or upgrade; when 0, state 39 asks first in one chapter 0 case.
     */
    /**
     * Compared with 0 and 1 to decide whether the state 51 prompts appear.
     */
    private byte difficultyLevel;
    /**
     * When 1, tab 26 of state 49 only shows a notice.
     */
    /**
     * When 1, each route city's required experience counts three times in the tally.
     */
    private byte hasAlly;
    /**
     * Indexed by chapter % 3; a 1 makes tab 24 of state 49 show a notice instead of the army list.
     */
    private static byte[] guardFlags = new byte[3];
    /**
     * Pairs of bytes for the army list of state 50; starts empty, and state 50 is entered only
     * when it holds at least one pair.
     */
    /**
     * Flat list read in pairs; pending.length / 2 > 0 means at least one pair is present.
     */
    /**
     * Flat (index, value) pairs deferred from showVictoryText and written over menuCursor2 by
     * initUnits.
     */
    /**
     * Flat pairs of (baseWeights index, new value), applied and emptied when confirmKind 3 is
     * accepted; kept non-null by loadState.
     */
    static byte[] pending = new byte[0];
    private static byte eventFlag;
    /**
     * Per chapter; while cooldowns[chapter] is positive, initUnits replaces troopCap with
     * levels[chapter].
     */
    /**
     * cooldowns and levels have one entry per chapter and are written only by the confirmKind 5
     * reward.
     */
    private static byte[] cooldowns = new byte[6];
    private static int[] levels = new int[6];
    /**
     * Read only in state 51: when 1 and the confirm kind is 6, finishing grants the targeted
     * skill.
     */
    private static byte allyFlag;

    public GameData(Display screen, Camera inputState) {
        cityStatsTmp = new int[]{2, 1, 2, 2, 2, 2, 2, 2};
        idsB = new int[]{1, 4, 2, 2, 3, 2, 2, 3};
        account = "071";
        // If SmsSender cannot be loaded, connection stays null and the rest of the setup
        // still runs.
        try {
            this.connection = new SmsSender(this);
            this.connection.urlPrefix = "sms://";
        } catch (ClassNotFoundException e) {
            this.connection = null;
        }
        this.screen = screen;
        this.inputState = inputState;
        this.inputState.boundsX = 0;
        this.inputState.boundsY = 0;
        // The viewport bounds span 480 by 300 against a 240 by 320 screen; position and offset both start at the origin.
        this.inputState.boundsWidth = 480;
        this.inputState.boundsHeight = 300;
        this.inputState.width = 240;
        this.inputState.height = 320;
        this.inputState.setPosition(0, 0);
        this.inputState.setOffset(0, 0);
        this.screen.loadLoadingImages();
        // State 0 matches no case in playStateMusic, so no track starts here; the checks below
        // read whatever state setState leaves.
        setState((byte) 0);
        if (state == 0) {
            this.screen.loadLogoFirst();
            return;
        }
        if (state == 1) {
            this.screen.loadLogoSecond();
        }
    }

    protected static void setState(byte state) {
        GameData.state = state;
        // Reset before the hooks run, so they always see an empty buffer.
        actionState = 0;
        if (GameData.state == 3) {
            Display.pickRandomTip();
        }
        if (GameData.state == 22) {
            Display.loadVsImages();
        }
        // Runs after the Display hooks and reads state, lastSelect, returnState and homeState as
        // they stand at that point.
        playStateMusic();
        // Starts turn 20 only when entering state 42 in chapter 0 with flags[17] clear and a
        // planned action whose first element is 1 and fourth is 10; the null test comes first so
        // the index reads cannot fail before any plan exists.
        if (GameData.state == 42 && flags[17] == 0 && chapter == 0 && Planner.plannedAction != null
                && Planner.plannedAction[0] == 1 && Planner.plannedAction[3] == 10) {
            beginTurn((byte) 20, true);
        }
        // Runs on every call and comes last, after beginTurn when that fires.
        ArrayUtil.cleanUp();
    }

    private static void playStateMusic() {
        // Any state without a case here, such as 0, leaves the current music playing as it is.
        switch (state) {
            case 3:
            case 22:
            case 23:
            case 34:
            case 35:
                // These states silence the music; currentTrack keeps its value.
                helper.stop();
                return;
            case 4:
            case 13:
            case 24:
            case 36:
                playTrack(1);
                break;
            case 11:
                // Example: lastSelect 4 gives damageTable[4] = 4 and loads /sound/04.mid.
                playTrack((int) damageTable[lastSelect]);
                return;
            case 25:
            case 27:
                playTrack(0);
                return;
            case 32:
                // State 32 tries returnState first, then homeState, and falls back to track 1.
                if (returnState == 27) {
                    playTrack(0);
                    return;
                }
                if (homeState == 11) {
                    playTrack((int) damageTable[lastSelect]);
                    return;
                }
                playTrack(1);
                return;
            default:
                break;
        }
    }

    // Reloads only when the track changes or no player is loaded
    private static void playTrack(int track) {
        // The test reduces to a changed track or a null player, so a loaded track asked for again
        // is not reloaded.
        if (track != currentTrack || track == currentTrack && helper.player == null) {
            currentTrack = track;
            // Only tracks 0 to 9 give a two-digit name; track 1 loads /sound/01.mid, while track
            // 10 would load /sound/010.mid.
            helper.load(new StringBuffer().append("/sound/0").append(track).append(".mid").toString());
        }
    }

    /*
     * Runs the per-frame input handling of a screen-driven game. update() samples the keys once, then
     * switches on the static byte state and runs that screen's block, which moves cursors, edits
     * shared fields and calls setState to pick the next screen. Most data is static and shared with
     * Display, Sensor, Planner, Battle and Scenario. A block therefore often fills returnState,
     * pendingState2, confirmKind or choiceFlags just before setState, and the next screen reads them.
     * Cursors are stepped freely and then wrapped with modulo or clamped, and while the screen is
     * interrupted no state block runs at all.
     */
    /**
     * Index into menuLayout[mainMenuLayout], wrapped to that row's length at the end of state 27.
     */
    byte mainMenuCursor;
    /**
     * Row of menuLayout in use: 1 when cityOwnedFlag is 1, else 0 (chosen in state 26).
     */
    byte mainMenuLayout;
    /**
     * While nonzero, state 27 shows a popup and only key mask 32 clears it; the menu cursor does
     * not move meanwhile. Set to 1 on the first clear of chapter 0 and to 2 once all three
     * bonusData entries are set; a non-zero value resets mainMenuCursor when release sequence 2
     * ends.
     */
    protected byte menuPopup;
    byte choiceCursor;
    /**
     * Shop cursor, shop sub-state (0 browse, 1 timed notice, 2 confirm purchase, 3 not enough money)
     * and a flag set after a purchase that turns later confirms into the timed notice.
     */
    protected static byte shopCursor;
    protected static byte shopState;
    protected static boolean shopUsed;
    protected byte detailIndex;
    /**
     * Pause menu cursor and its row in a five-row window; the cursor is wrapped modulo 5 in state
     * 18, so the code assumes five entries.
     */
    static byte pauseMenuScroll;
    static byte pauseMenuCursor;
    /**
     * City menu cursor, its row in a five-row window, and the sub-state of state 19: 0 browse, 1
     * leave-city prompt, 2 locked notice.
     */
    static byte cityMenuCursor;
    static byte cityMenuScroll;
    static byte cityMenuState;
    /**
     * State 46 sub-state: 0 prompt, 1 no tracked stat high enough, 2 not enough money, 3 upgraded.
     */
    protected byte upgradeState;
    protected static byte[] cityMarks;

    /**
     * Called once per frame. Every path through the switch ends in return or in a break followed
     * by return, so the interrupted branch at the bottom runs only when screen.confirmed is set.
     */
    public final void update() {
        // Keys are refreshed or rescanned before any state logic so that every isPressed call
        // below sees the same sample this frame.
        if (KeyInput.changed) {
            KeyInput.refresh();
        } else {
            KeyInput.scan();
        }

        // While interrupted, no screen reacts to input; only the resume check after this block
        // runs.
        if (!screen.confirmed) {
            switch (state) {
                // Volume choice screen: one key mask sets volume 2, the other 0, then both go to
                // the load screen with pendingState2 0.
                case 2:
                    if (KeyInput.isPressed(65536)) {
                        pendingState2 = 0;
                        helper.volume = 2;
                        helper.applyVolume();
                        setState((byte) 3);
                        return;
                    }
                    if (KeyInput.isPressed(131072)) {
                        pendingState2 = 0;
                        helper.volume = 0;
                        helper.applyVolume();
                        setState((byte) 3);
                        return;
                    }
                    break;
                // Dialog-only screen: mask 262176 advances the dialog and nothing else happens.
                case 5:
                    if (KeyInput.isPressed(262176)) {
                        Display.updateDialogState();
                    }
                    return;
                case 6:
                    // Input waits while Sensor.done is set. The chapter-level checks run only once
                    // the last line of the script has been shown and Display.active is cleared.
                    if (KeyInput.isPressed(262176) && !Sensor.done) {
                        Display.updateDialogState();
                        if (!Display.active && Display.dialogIndex == Display.dialogScript.length - 1) {
                            // The script reference is dropped and its images unloaded before any
                            // follow-up event, so a new event starts from an empty dialog.
                            Display.dialogScript = null;
                            Display.unloadDialogImages();
                            menuAction = 0;
                            menuSelect = 0;
                            // Chapter 0 scripted events are checked in activeIndex order and each
                            // fires only while its flag is 0. Events 0 and 13 also move Sensor to
                            // a given state.
                            if (chapter == 0 && activeIndex == 0 && flags[0] == 0) {
                                beginTurn((byte) 0, false);
                                Sensor.setReady((byte) 6, true);
                            } else if (chapter == 0 && activeIndex == 1 && flags[9] == 0) {
                                beginTurn((byte) 9, true);
                            } else if (chapter == 0 && activeIndex == 2 && flags[13] == 0) {
                                beginTurn((byte) 13, true);
                                Sensor.setReady((byte) 8, true);
                            } else if (chapter == 0 && activeIndex == 3 && flags[22] == 0) {
                                beginTurn((byte) 22, true);
                            } else {
                                // No event fired, so the level-up prompt (menuAction 2) is offered
                                // when a next row exists and either tracked unit's stat has
                                // reached its column 1 value. Example at troopLevel 1: a stat of 9
                                // or more opens the prompt.
                                if (troopLevel < levelTable.length - 1 && (cityStats[0][cityIndexes[0]] >= levelTable[troopLevel + 1][1] ||
                                        cityStats[0][cityIndexes[1]] >= levelTable[troopLevel + 1][1])) {
                                    menuAction = 2;
                                }

                                Sensor.setReady(true);
                            }

                            // Every path out of a finished dialog lands on the map screen, state
                            // 7.
                            setState((byte) 7);
                            return;
                        }
                    }
                    return;
                case 7: {
                    // Mode 3 script at row 0 column 1: only the command key moves it on to column
                    // 2; any other key shows the panel again at the same step. While the panel is
                    // up, the rest of state 7 is skipped.
                    if (mode == 3 && commandRow == 0 && commandCol == 1) {
                        if (battleStarted) {
                            if (Display.panelCounter >= 30) {
                                battleStarted = false;
                                Display.panelCounter = 0;
                            }
                            break;
                        }

                        if (KeyInput.isPressed(327712)) {
                            commandCol = 2;
                            battleStarted = true;
                            Display.panelCounter = 0;
                        } else if (KeyInput.isPressed(-1)) {
                            battleStarted = true;
                            Display.panelCounter = 0;
                            break;
                        }
                    }

                    switch (menuAction) {
                        case 0:
                            Sensor.reset();
                            break;
                        case 1:
                            // menuSelect is stepped freely here and wrapped after the branches.
                            if (KeyInput.isPressed(4100)) {
                                menuSelect = (byte) (menuSelect - 1);
                            } else if (KeyInput.isPressed(8448)) {
                                menuSelect = (byte) (menuSelect + 1);
                            } else if (KeyInput.isPressed(327712)) {
                                // The chosen entry's code, not its position, decides the action,
                                // because Sensor.menuIds maps positions to codes.
                                switch (Sensor.menuIds[menuSelect]) {
                                    case 4:
                                    case 8:
                                        if (Sensor.menuIds[menuSelect] == 4) {
                                            // plannedAction is {kind, own group index, target
                                            // group index, sensor id}; kind 1 targets the group
                                            // that owns the sensor.
                                            Planner.plannedAction = new byte[]{1, indexOfGroup(groups[0]),
                                                    indexOfGroup(findGroupOf(Sensor.sensorId)), Sensor.sensorId};
                                            // At mode 3 row 0 column 2 the attack is followed by a
                                            // one-row hint dialog whose text comes from
                                            // hintMessages for the current script step.
                                            if (mode == 3 && commandRow == 0 && commandCol == 2) {
                                                battleStarted = true;
                                                String[][] hint = new String[1][2];
                                                hint[0][0] = String.valueOf(1);
                                                hint[0][1] = this.screen.hintMessages[commandRow][commandCol];
                                                Display.setDialog(hint);
                                            } else if (chapter == 0 && Planner.plannedAction[0] == 1 && Planner.plannedAction[3] == 5 &&
                                                    flags[10] == 0) {
                                                beginTurn((byte) 10, true);
                                            }
                                        } else {
                                            // Code 8 builds kind 2 with a target group index of 8,
                                            // then takes the same command path as code 4.
                                            Planner.plannedAction = new byte[]{2, indexOfGroup(groups[0]), 8, Sensor.sensorId};
                                        }

                                        initUnits();
                                        setState((byte) 9);
                                        break;
                                    case 5:
                                        // Kind 3 has no target group (-1) and is sent at once
                                        // through dispatchOrders instead of the command screen.
                                        Planner.plannedAction = new byte[]{3, indexOfGroup(groups[0]), -1, Sensor.sensorId};
                                        this.dispatchOrders();
                                        break;
                                    case 6:
                                        setState((byte) 20);
                                        break;
                                    case 7:
                                        this.subCursor = 0;
                                        setState((byte) 41);
                                        break;
                                    default:
                                        break;
                                }

                                // Any confirmed entry closes the menu, even a code with no action.
                                menuSelect = 0;
                                menuAction = 0;
                            } else if (KeyInput.isPressed(131072)) {
                                menuSelect = 0;
                                menuAction = 0;
                            }

                            // Wraps the cursor: with four entries, stepping up from 0 gives -1,
                            // and (-1 + 4) % 4 = 3, the last entry.
                            menuSelect = (byte) ((menuSelect + Sensor.menuIds.length) % Sensor.menuIds.length);
                            break;
                        case 2:
                            // Level-up prompt: the command key opens the upgrade screen with state
                            // 7 as its return, while mask 131072 moves to menuAction 3, which only
                            // that mask clears.
                            if (KeyInput.isPressed(327712)) {
                                menuAction = 0;
                                returnState = 7;
                                setState((byte) 46);
                                break;
                            }
                            if (KeyInput.isPressed(131072)) {
                                menuAction = 3;
                                break;
                            }
                            return;
                        case 3:
                            if (KeyInput.isPressed(131072)) {
                                menuAction = 0;
                            }
                            return;
                        default:
                            return;
                    }
                    break;
                }
                case 8:
                    // Hero list: up and down are taken only when no scroll animation is running;
                    // each starts one with scrollY set to a full lineHeight and moves
                    // selectedIndex the same way.
                    if (this.dialogState == 0) {
                        if (!this.screen.scrolling) {
                            if (KeyInput.isPressed(4100)) {
                                this.screen.scrollForward = false;
                                this.screen.scrolling = true;
                                this.screen.scrollStep = 0;
                                this.screen.selectedIndex = (byte) (this.screen.selectedIndex - 1);
                                this.screen.scrollY = this.screen.lineHeight;
                            } else if (KeyInput.isPressed(8448)) {
                                this.screen.scrollForward = true;
                                this.screen.scrolling = true;
                                this.screen.scrollStep = 0;
                                this.screen.selectedIndex = (byte) (this.screen.selectedIndex + 1);
                                this.screen.scrollY = this.screen.lineHeight;
                            } else if (KeyInput.isPressed(327712)) {
                                // An unavailable hero only shows the notice of dialogState 1.
                                if (!this.hasRole(this.screen.cityOrder[this.screen.selectedIndex])) {
                                    this.dialogState = 1;
                                } else {
                                    lastItem = this.screen.cityOrder[this.screen.selectedIndex];
                                    // damage and battleTroops start at 100 only in mode 2; in
                                    // every other mode they start at 0.
                                    if (mode != 1 && mode == 2) {
                                        damage = 100;
                                        battleTroops = 100;
                                    } else {
                                        damage = 0;
                                        battleTroops = 0;
                                    }

                                    troopCap = 100;
                                    atkValue = 100;
                                    currentTile = lastItem;
                                    // The game is reset, then the chosen hero and both battle
                                    // sides are set up, before the load screen is entered with
                                    // pendingState2 1.
                                    buildSavedList();
                                    selectTargets(lastItem);
                                    playTrack(lastItem);
                                    Battle.initEnemies();
                                    Battle.initPlayers();
                                    this.action = 22;
                                    pendingState2 = 1;
                                    setState((byte) 3);
                                }
                            } else if (KeyInput.isPressed(131072)) {
                                setState((byte) 27);
                            }
                        }
                    } else if (this.dialogState == 1 && KeyInput.isPressed(458784)) {
                        this.dialogState = 0;
                    }

                    // Runs each frame in both dialog states: index -1 becomes cityOrder.length -
                    // 1, and index cityOrder.length becomes 0.
                    this.screen.selectedIndex = (byte) ((this.screen.selectedIndex + this.screen.cityOrder.length) % this.screen.cityOrder.length);
                    return;
                case 9:
                    handleMainMenuInput();
                    return;
                case 10:
                    handleBagInput();
                    return;
                case 11:
                    updateState();
                    return;
                case 14:
                    // Browse: the cursor moves and scroll is reset to a full line. Confirm goes to
                    // the timed notice once shopUsed is set, or to the purchase step only when the
                    // cursor is on an item. Back returns to returnState.
                    if (shopState == 0) {
                        if (KeyInput.isPressed(4100)) {
                            shopCursor = (byte) (shopCursor - 1);
                            this.screen.descScroll = this.screen.lineHeight;
                        } else if (KeyInput.isPressed(8448)) {
                            shopCursor = (byte) (shopCursor + 1);
                            this.screen.descScroll = this.screen.lineHeight;
                        } else if (KeyInput.isPressed(327712)) {
                            if (shopUsed) {
                                shopState = 1;
                                Display.panelCounter = 0;
                            } else if (blockedCards != null && blockedCards.length > shopCursor) {
                                shopState = 2;
                            }
                        } else if (KeyInput.isPressed(131072)) {
                            setState(returnState);
                        }

                        // blockedCards is null once emptied, so the cursor is pinned to 0 rather than
                        // wrapped by a length.
                        if (blockedCards == null) {
                            shopCursor = 0;
                        } else {
                            shopCursor = (byte) ((shopCursor + blockedCards.length) % blockedCards.length);
                        }
                    } else if (shopState == 1) {
                        // The notice lasts until Display.panelCounter reaches 30, then browsing
                        // resumes.
                        if (Display.panelCounter >= 30) {
                            Display.panelCounter = 0;
                            shopState = 0;
                        }
                    } else if (shopState == 2) {
                        if (KeyInput.isPressed(327712)) {
                            // Reached only from browse with the cursor inside blockedCards, so the
                            // index is valid. Example: 1200 money and a cost of 1000 leave 200 money.
                            int cost = baseCost(blockedCards[shopCursor]);
                            if (money >= cost) {
                                money -= cost;
                                this.lootTable[blockedCards[shopCursor]] = 1;
                                // The bought id is added to groups[0].adjacentIds and removed from
                                // the stock, so it cannot be bought twice from this list.
                                groups[0].adjacentIds = ArrayUtil.append(blockedCards[shopCursor], groups[0].adjacentIds);
                                blockedCards = ArrayUtil.remove(blockedCards[shopCursor], blockedCards);
                                if (blockedCards.length <= 0) {
                                    blockedCards = null;
                                }

                                shopCursor = 0;
                                shopState = 0;
                                shopUsed = true;
                                this.screen.descScroll = this.screen.lineHeight;
                                return;
                            }

                            // Not enough money: shopState 3 shows a notice.
                            shopState = 3;
                        } else if (KeyInput.isPressed(131072)) {
                            shopState = 0;
                        }
                    } else if (shopState == 3) {
                        if (KeyInput.isPressed(327712)) {
                            // With difficultyLevel 1, confirming the notice opens confirm kind 1
                            // returning to the shop (14) both ways; otherwise it just goes back to
                            // browsing.
                            if (this.difficultyLevel == 1) {
                                shopState = 0;
                                this.confirmChoice = 0;
                                this.confirmState = 0;
                                this.confirmKind = 1;
                                this.choiceFlags[0] = 14;
                                this.choiceFlags[1] = 14;
                                setState((byte) 51);
                            } else {
                                shopState = 0;
                            }
                        } else if (KeyInput.isPressed(131072)) {
                            shopState = 0;
                        }
                    }
                    return;
                case 15:
                    // Up at the top jumps to the last unit with the window row at min(last index,
                    // 5). With 9 units that gives selA 8 and selB 5. With no units selA is clamped
                    // to 0.
                    if (KeyInput.isPressed(4100)) {
                        if (this.selA > 0) {
                            this.selA = (byte) (this.selA - 1);
                            if (this.selB > 0) {
                                this.selB = (byte) (this.selB - 1);
                            }
                        } else {
                            this.selA = (byte) (cityUnits.length - 1);
                            if (this.selA < 0) {
                                this.selA = 0;
                            }

                            this.selB = 5;
                            if (this.selA < 5) {
                                this.selB = this.selA;
                            }
                        }
                    } else if (KeyInput.isPressed(8448)) {
                        // Down past the last unit wraps both the index and the window row to 0.
                        if (this.selA < cityUnits.length - 1) {
                            this.selA = (byte) (this.selA + 1);
                            if (this.selB < 5) {
                                this.selB = (byte) (this.selB + 1);
                            }
                        } else {
                            this.selA = 0;
                            this.selB = 0;
                        }
                    } else if (KeyInput.isPressed(327712)) {
                        // Guard keeps the detail screen from opening on an empty list, so state 16
                        // can rely on cityUnits having at least one entry.
                        if (this.selA < cityUnits.length) {
                            this.detailIndex = this.selA;
                            this.screen.subState = 0;
                            setState((byte) 16);
                        }
                    } else if (KeyInput.isPressed(131072)) {
                        this.selA = 0;
                        this.selB = 0;
                        setState(returnState);
                    }
                    return;
                case 16:
                    // The second page (subState 1) can be chosen only for the two units whose ids
                    // are in cityIndexes; other units stay on page 0.
                    if (KeyInput.isPressed(16400) && (cityUnits[this.detailIndex] == cityIndexes[0] || cityUnits[this.detailIndex] == cityIndexes[1])) {
                        this.screen.subState = 0;
                    } else if (KeyInput.isPressed(32832) && (cityUnits[this.detailIndex] == cityIndexes[0] || cityUnits[this.detailIndex] == cityIndexes[1])) {
                        this.screen.subState = 1;
                    } else if (KeyInput.isPressed(4100)) {
                        this.screen.subState = 0;
                        this.detailIndex = (byte) (this.detailIndex - 1);
                    } else if (KeyInput.isPressed(8448)) {
                        this.screen.subState = 0;
                        this.detailIndex = (byte) (this.detailIndex + 1);
                    } else if (KeyInput.isPressed(131072)) {
                        this.screen.subState = 0;
                        this.detailIndex = 0;
                        setState((byte) 15);
                    }

                    // Wraps the index over the unit list, then clears the new mark of the unit now
                    // shown, so viewing a unit's detail always clears its mark.
                    this.detailIndex = (byte) ((this.detailIndex + cityUnits.length) % cityUnits.length);
                    this.lootTable[cityUnits[this.detailIndex]] = 0;
                    return;
                case 17:
                    if (KeyInput.isPressed(131072)) {
                        setState(returnState);
                    }
                    return;
                case 18:
                    if (KeyInput.isPressed(4100)) {
                        // Pause menu over a five-row window; confirm switches on the cursor value
                        // 0..4, not on a menu table.
                        pauseMenuCursor = (byte) (pauseMenuCursor - 1);
                        if (pauseMenuScroll > 0) {
                            pauseMenuScroll = (byte) (pauseMenuScroll - 1);
                        } else {
                            pauseMenuCursor = (byte) (this.screen.bonusIds.length - 1);
                            if (pauseMenuCursor < 0) {
                                pauseMenuCursor = 0;
                            }

                            pauseMenuScroll = 4;
                            if (pauseMenuCursor < 4) {
                                pauseMenuScroll = pauseMenuCursor;
                            }
                        }
                    } else if (KeyInput.isPressed(8448)) {
                        if (pauseMenuCursor < this.screen.bonusIds.length - 1) {
                            pauseMenuCursor = (byte) (pauseMenuCursor + 1);
                            if (pauseMenuScroll < 4) {
                                pauseMenuScroll = (byte) (pauseMenuScroll + 1);
                            }
                        } else {
                            pauseMenuCursor = 0;
                            pauseMenuScroll = 0;
                        }
                    } else if (KeyInput.isPressed(327712)) {
                        // 0 resumes homeState, 1 opens the list (48), 2 help (30), 3 speed (32),
                        // and 4 reloads with pendingState2 2; each sub-screen returns here through
                        // returnState 18.
                        switch (pauseMenuCursor) {
                            case 0:
                                setState(homeState);
                                break;
                            case 1:
                                this.listIndex = 0;
                                this.listScroll = 0;
                                returnState = 18;
                                setState((byte) 48);
                                break;
                            case 2:
                                returnState = 18;
                                setState((byte) 30);
                                break;
                            case 3:
                                returnState = 18;
                                setState((byte) 32);
                                break;
                            case 4:
                                pendingState2 = 2;
                                setState((byte) 3);
                                break;
                            default:
                                break;
                        }
                    } else if (KeyInput.isPressed(131072)) {
                        pauseMenuCursor = 0;
                        setState(homeState);
                    }

                    // Wraps the cursor over five entries, so -1 becomes 4 and 5 becomes 0.
                    pauseMenuCursor = (byte) ((pauseMenuCursor + 5) % 5);
                    return;
                case 19:
                    // City menu: entries are action codes from screen.cityMenu, and every screen
                    // opened from it returns to 19 through returnState.
                    if (cityMenuState == 0) {
                        if (KeyInput.isPressed(4100)) {
                            if (cityMenuCursor > 0) {
                                cityMenuCursor = (byte) (cityMenuCursor - 1);
                                if (cityMenuScroll > 0) {
                                    cityMenuScroll = (byte) (cityMenuScroll - 1);
                                }
                            } else {
                                cityMenuCursor = (byte) (this.screen.cityIds.length - 1);
                                if (cityMenuCursor < 0) {
                                    cityMenuCursor = 0;
                                }

                                cityMenuScroll = 4;
                                if (cityMenuCursor < 4) {
                                    cityMenuScroll = cityMenuCursor;
                                }
                            }
                        } else if (KeyInput.isPressed(8448)) {
                            if (cityMenuCursor < this.screen.cityIds.length - 1) {
                                cityMenuCursor = (byte) (cityMenuCursor + 1);
                                if (cityMenuScroll < 4) {
                                    cityMenuScroll = (byte) (cityMenuScroll + 1);
                                }
                            } else {
                                cityMenuCursor = 0;
                                cityMenuScroll = 0;
                            }
                        } else if (KeyInput.isPressed(327712)) {
                            switch (this.screen.cityIds[cityMenuCursor]) {
                                case 0:
                                    // In chapter 0 the shop stays locked until activeIndex reaches
                                    // 3 and only shows the notice of cityMenuState 2.
                                    if (chapter == 0 && activeIndex < 3) {
                                        cityMenuState = 2;
                                        return;
                                    }
                                    // Opening the shop resets its cursor, sub-state and scroll so
                                    // it always starts at the first item.
                                    returnState = 19;
                                    shopCursor = 0;
                                    shopState = 0;
                                    this.screen.descScroll = this.screen.lineHeight;
                                    setState((byte) 14);
                                    return;
                                case 1:
                                    returnState = 19;
                                    this.upgradeState = 0;
                                    setState((byte) 46);
                                    return;
                                case 2:
                                    returnState = 19;
                                    setState((byte) 17);
                                    return;
                                case 3:
                                    returnState = 19;
                                    this.buildTargetList();
                                    setState((byte) 15);
                                    return;
                                case 4:
                                    returnState = 19;
                                    setState((byte) 33);
                                    return;
                                case 5:
                                    // Code 5 only asks first; leaving happens in cityMenuState 1.
                                    cityMenuState = 1;
                                    break;
                                case 22:
                                    // Code 22 opens the tab menu (49) only with difficultyLevel 1;
                                    // otherwise it shows the notice.
                                    if (this.difficultyLevel == 1) {
                                        this.subMenuState = 0;
                                        tabIndex = 0;
                                        tabScroll = 0;
                                        returnState = 19;
                                        setState((byte) 49);
                                        return;
                                    }
                                    cityMenuState = 2;
                                    return;
                                default:
                                    break;
                            }
                        } else if (KeyInput.isPressed(131072)) {
                            setState((byte) 7);
                        }
                    } else if (cityMenuState == 1) {
                        // Leaving the city sets the player group to unit state 3, clears inBattle,
                        // resets the menu cursors and goes to the dialog screen (5).
                        if (KeyInput.isPressed(65536)) {
                            cityMenuState = 0;
                            cityMenuCursor = 0;
                            cityMenuScroll = 0;
                            inBattle = false;
                            Planner.setUnitState(groups[0], (byte) 3);
                            setState((byte) 5);
                        } else if (KeyInput.isPressed(131072)) {
                            cityMenuState = 0;
                        }
                    } else if (cityMenuState == 2 && KeyInput.isPressed(458784)) {
                        cityMenuState = 0;
                    }
                    return;
                case 20:
                    if (KeyInput.isPressed(131072)) {
                        menuAction = 0;
                        menuSelect = 0;
                        setState((byte) 7);
                    }
                    return;
                case 24:
                    updateTurn();
                    return;
                case 26:
                    // Key mask 32 enters the main menu, with the layout and start cursor picked by
                    // cityOwnedFlag.
                    if (KeyInput.isPressed(32)) {
                        if (this.cityOwnedFlag == 1) {
                            this.mainMenuLayout = 1;
                            this.mainMenuCursor = 1;
                        } else {
                            this.mainMenuLayout = 0;
                            this.mainMenuCursor = 0;
                        }

                        setState((byte) 27);
                        return;
                    }
                    break;
                case 27:
                    // While a popup is up, other main menu input is ignored until key mask 32
                    // clears it.
                    if (this.menuPopup != 0) {
                        if (KeyInput.isPressed(32)) {
                            this.menuPopup = 0;
                        }
                        break;
                    }

                    if (KeyInput.isPressed(16400)) {
                        this.mainMenuCursor = (byte) (this.mainMenuCursor - 1);
                    } else if (KeyInput.isPressed(32832)) {
                        this.mainMenuCursor = (byte) (this.mainMenuCursor + 1);
                    } else if (KeyInput.isPressed(327712)) {
                        // The code at the cursor decides the action, so the same position does
                        // different things in the two layouts.
                        switch (this.menuLayout[this.mainMenuLayout][this.mainMenuCursor]) {
                            case 0:
                                // Codes 0, 2 and 3 set the mode and reset the scroll list before
                                // opening chapter select (40) or hero select (8).
                                mode = 0;
                                this.screen.scrolling = false;
                                this.screen.selectedIndex = 0;
                                this.choiceState = 0;
                                this.screen.scrollY = this.screen.lineHeight;
                                setState((byte) 40);
                                break;
                            case 1:
                                setState((byte) 39);
                                break;
                            case 2:
                                mode = 1;
                                this.screen.scrolling = false;
                                this.screen.selectedIndex = 0;
                                this.dialogState = 0;
                                this.screen.scrollY = this.screen.lineHeight;
                                setState((byte) 8);
                                break;
                            case 3:
                                mode = 2;
                                this.screen.scrolling = false;
                                this.screen.selectedIndex = 0;
                                this.dialogState = 0;
                                this.screen.scrollY = this.screen.lineHeight;
                                setState((byte) 8);
                                break;
                            case 4:
                                this.listIndex = 0;
                                this.listScroll = 0;
                                returnState = 27;
                                setState((byte) 48);
                                break;
                            case 5:
                                returnState = 27;
                                setState((byte) 32);
                                break;
                            case 6:
                                returnState = 27;
                                setState((byte) 30);
                                break;
                            case 7:
                                returnState = 27;
                                setState((byte) 31);
                                break;
                            case 8:
                                this.screen.halt();
                                break;
                            case 9:
                                // Opens the address stored in an application property.
                                this.screen.openUrl(this.screen.getAppProperty("GameCenterUrl"));
                                break;
                            default:
                                break;
                        }
                    } else if (KeyInput.isPressed(131072)) {
                        // Mask 131072 does not go back here; it loads the promo images and opens state 53.
                        this.screen.loadPromo();
                        setState((byte) 53);
                    }

                    // Wraps the cursor over the current layout row: 9 or 10 entries.
                    this.mainMenuCursor = (byte) ((this.mainMenuCursor + this.menuLayout[this.mainMenuLayout].length) % this.menuLayout[this.mainMenuLayout].length);
                    return;
                case 28:
                    // In the mode 3 script at row 8 the script advances once the panel counter
                    // reaches 30, then the dialog screen takes over.
                    if (mode == 3 && commandRow == 8) {
                        if (Display.panelCounter >= 30) {
                            finishRound();
                            setState((byte) 5);
                        }
                        break;
                    }

                    if (pendingState == 3 && KeyInput.isPressed(262176)) {
                        Display.updateDialogState();
                    }
                    return;
                case 29:
                    // Confirm reloads with pendingState2 2, as state 37 does with mask 262176.
                    if (KeyInput.isPressed(327712)) {
                        pendingState2 = 2;
                        setState((byte) 3);
                        return;
                    }
                    break;
                case 30:
                    moveCursor();
                    return;
                case 31:
                    if (KeyInput.isPressed(131072)) {
                        setState(returnState);
                    }
                    return;
                case 32:
                    // adjustSpeed runs every frame of this screen and handles its own keys.
                    adjustSpeed();
                    break;
                case 33:
                    if (KeyInput.isPressed(131072)) {
                        setState(returnState);
                    }
                    return;
                case 34:
                    if (KeyInput.isPressed(131072)) {
                        // Hides the menu, restores the saved screen and restarts currentTrack with
                        // the same three calls as the interrupted branch.
                        this.screen.menuVisible = false;
                        setState(this.coins);
                        playTrack(currentTrack);
                        helper.applyVolume();
                        helper.play();
                        return;
                    }
                    break;
                case 35:
                    // Only after animate is set does mask 1 reset the view offset, return to
                    // mode 0, disable Sensor and go to state 4.
                    if (this.animate && KeyInput.isPressed(1)) {
                        this.animate = false;
                        this.offsetY = 0;
                        mode = 0;
                        Sensor.setReady(false);
                        setState((byte) 4);
                    }
                    return;
                case 37:
                    if (KeyInput.isPressed(262176)) {
                        pendingState2 = 2;
                        setState((byte) 3);
                        return;
                    }
                    break;
                case 38:
                    // Starts a duel: loads the chosen hero and the opponent given by
                    // pendingAction, resets the counters and phase, and sets the timer to 99.
                    if (KeyInput.isPressed(65536)) {
                        this.battleModel.loadEnemy(lastItem);
                        this.battleModel.loadOpponent(pendingAction);
                        battleCounter = 0;
                        action2 = 3;
                        battleTimer = 99;
                        Battle.activeActor.roundsWon = 0;
                        this.battleModel.opponent.roundsWon = 0;
                        // Bars are scaled to 0..90 by multiplying before dividing so integer
                        // division keeps precision: hp 45 of 60 gives 90 * 45 / 60 = 67.
                        this.screen.cameraX = 90 * Battle.activeActor.hp / Battle.activeActor.maxHp;
                        this.screen.cameraY = 90 * this.battleModel.opponent.hp / this.battleModel.opponent.maxHp;
                        // A side starts firing at once only if it has ammo.
                        if (Battle.activeActor.ammo > 0) {
                            Battle.activeActor.clearedFlag = true;
                            Battle.activeActor.spareI4 = 0;
                        }

                        if (this.battleModel.opponent.ammo > 0) {
                            this.battleModel.opponent.clearedFlag = true;
                            this.battleModel.opponent.spareI4 = 0;
                        }

                        // The view is centered before state 11, whose per-frame logic is
                        // updateState.
                        this.battleModel.centerView(this.inputState);
                        setState((byte) 11);
                        return;
                    }
                    if (KeyInput.isPressed(131072)) {
                        pendingState2 = 2;
                        setState((byte) 3);
                        return;
                    }
                    break;
                case 39:
                    if (KeyInput.isPressed(327712)) {
                        // In chapter 0 at activeIndex 3 with difficultyLevel 0, starting goes
                        // through confirm kind 0 first, returning to this screen either way.
                        if (chapter == 0 && activeIndex == 3 && this.difficultyLevel == 0) {
                            this.confirmChoice = 0;
                            this.confirmState = 0;
                            this.confirmKind = 0;
                            this.choiceFlags[0] = 39;
                            this.choiceFlags[1] = 39;
                            setState((byte) 51);
                            break;
                        }

                        // Otherwise play starts directly: battleFlag set, mode 0, Sensor disabled,
                        // action 4 and a load with pendingState2 1.
                        this.battleFlag = true;
                        mode = 0;
                        Sensor.setReady(false);
                        this.action = 4;
                        pendingState2 = 1;
                        setState((byte) 3);
                        break;
                    }
                    if (KeyInput.isPressed(131072)) {
                        setState((byte) 27);
                    }
                    return;
                case 40:
                    // Chapter select over three slots; up and down are only read while no scroll
                    // animation runs, as in state 8.
                    if (this.choiceState == 0) {
                        if (!this.screen.scrolling) {
                            if (KeyInput.isPressed(16400)) {
                                this.screen.scrollForward = false;
                                this.screen.scrolling = true;
                                this.screen.scrollStep = 0;
                                this.screen.selectedIndex = (byte) (this.screen.selectedIndex - 1);
                                this.screen.scrollY = this.screen.lineHeight;
                            } else if (KeyInput.isPressed(32832)) {
                                this.screen.scrollForward = true;
                                this.screen.scrolling = true;
                                this.screen.scrollStep = 0;
                                this.screen.selectedIndex = (byte) (this.screen.selectedIndex + 1);
                                this.screen.scrollY = this.screen.lineHeight;
                            } else if (KeyInput.isPressed(327712)) {
                                // A slot with flagsA 0 only shows the locked notice. Value
                                // 1 starts the slot's own chapter, any other positive value opens
                                // the choice between the slot and the slot plus 3, and
                                // cityOwnedFlag 1 always asks first.
                                if (this.flagsA[this.screen.selectedIndex] > 0) {
                                    if (this.cityOwnedFlag == 1) {
                                        this.choiceState = 4;
                                    } else if (this.flagsA[this.screen.selectedIndex] == 1) {
                                        chapter = this.screen.selectedIndex;
                                        this.resetBattle((byte) 1);
                                    } else {
                                        this.choiceState = 2;
                                        this.choiceCursor = 0;
                                    }
                                } else {
                                    this.choiceState = 1;
                                }
                            } else if (KeyInput.isPressed(1)) {
                                // The delete prompt opens only if either save of this slot exists.
                                if (this.gridA[this.screen.selectedIndex] == 1 || this.gridA[this.screen.selectedIndex + 3] == 1) {
                                    this.choiceState = 3;
                                }
                            } else if (KeyInput.isPressed(131072)) {
                                setState((byte) 27);
                            }
                        }
                    } else if (this.choiceState == 1) {
                        if (KeyInput.isPressed(458784)) {
                            this.choiceState = 0;
                        }
                    } else if (this.choiceState == 2) {
                        if (KeyInput.isPressed(4100)) {
                            this.choiceCursor = (byte) (this.choiceCursor - 1);
                        } else if (KeyInput.isPressed(8448)) {
                            this.choiceCursor = (byte) (this.choiceCursor + 1);
                        } else if (KeyInput.isPressed(327712)) {
                            // Choice 0 starts chapter i and choice 1 starts chapter i + 3, so slot
                            // 1 gives chapter 1 or 4.
                            if (this.choiceCursor == 0) {
                                chapter = this.screen.selectedIndex;
                                this.resetBattle((byte) 1);
                            } else {
                                chapter = (byte) (this.screen.selectedIndex + 3);
                                this.resetBattle((byte) 1);
                            }
                        } else if (KeyInput.isPressed(131072)) {
                            this.choiceState = 0;
                            this.choiceCursor = 0;
                        }

                        // Two options, so -1 wraps to 1 and 2 wraps to 0.
                        this.choiceCursor = (byte) ((this.choiceCursor + 2) % 2);
                    } else if (this.choiceState == 3) {
                        if (KeyInput.isPressed(327712)) {
                            // Deleting slot i clears both saves, marks the slot's heroes
                            // cityOrder[2i] and cityOrder[2i + 1] available in both groups of
                            // availability, resets the level and saves.
                            this.choiceState = 0;
                            this.gridA[this.screen.selectedIndex] = 0;
                            this.gridA[this.screen.selectedIndex + 3] = 0;
                            this.availability[this.screen.cityOrder[this.screen.selectedIndex << 1]] = 1;
                            this.availability[this.screen.cityOrder[(this.screen.selectedIndex << 1) + 1]] = 1;
                            this.availability[this.screen.cityOrder[this.screen.selectedIndex << 1] + this.screen.cityOrder.length] = 1;
                            this.availability[this.screen.cityOrder[(this.screen.selectedIndex << 1) + 1] + this.screen.cityOrder.length] = 1;
                            this.initLevel((byte) 0);
                            this.saveGame();
                            // The markers are cleared again after saveGame, so they are 0 in
                            // memory whatever saveGame did to them.
                            this.gridA[this.screen.selectedIndex] = 0;
                            this.gridA[this.screen.selectedIndex + 3] = 0;
                        } else if (KeyInput.isPressed(131072)) {
                            this.choiceState = 0;
                        }
                    } else if (this.choiceState == 4) {
                        if (KeyInput.isPressed(327712)) {
                            // Same start rule as in choiceState 0, reached after the cityOwnedFlag
                            // prompt is confirmed.
                            if (this.flagsA[this.screen.selectedIndex] == 1) {
                                chapter = this.screen.selectedIndex;
                                this.resetBattle((byte) 1);
                            } else {
                                this.choiceState = 2;
                                this.choiceCursor = 0;
                            }
                        } else if (KeyInput.isPressed(131072)) {
                            this.choiceState = 0;
                        }
                    }

                    // Wraps the slot index to 0..2, three chapter slots.
                    this.screen.selectedIndex = (byte) ((this.screen.selectedIndex + 3) % 3);
                    return;
                case 41:
                    if (KeyInput.isPressed(4100)) {
                        this.subCursor = (byte) (this.subCursor - 1);
                    } else if (KeyInput.isPressed(8448)) {
                        this.subCursor = (byte) (this.subCursor + 1);
                    } else if (KeyInput.isPressed(131072)) {
                        this.subCursor = 0;
                        menuAction = 0;
                        menuSelect = 0;
                        setState((byte) 7);
                    }

                    // Wraps subCursor over eventPairs.length / 2 pairs; with eight bytes, four
                    // pairs, -1 becomes 3.
                    this.subCursor = (byte) ((this.subCursor + this.eventPairs.length / 2) % (this.eventPairs.length / 2));
                    return;
                case 42:
                    this.handleInput();
                    return;
                case 43:
                    this.handleItemInput();
                    return;
                case 44:
                    if (KeyInput.isPressed(262176)) {
                        Display.updateDialogState();
                    }

                    // Each step runs only when no dialog is active, so each loss message is read
                    // before the next step.
                    if (!Display.active) {
                        switch (this.actionStep) {
                            case 0:
                                Display.startDialog(this.content[2]);
                                this.actionStep = 1;
                                // First step removes 30 percent of each loss with integer
                                // division, then clamps at 0. A loss of 40 from morale 50 takes
                                // off 12, leaving 38.
                                battleTroops -= this.attackerLoss * 30 / 100;
                                damage -= this.defenderLoss * 30 / 100;
                                if (battleTroops < 0) {
                                    battleTroops = 0;
                                }

                                if (damage < 0) {
                                    damage = 0;
                                }
                                break;
                            case 1:
                                Display.startDialog(this.content[3]);
                                this.actionStep = 2;
                                // Second step removes a further 50 percent: with the same loss of
                                // 40, morale 38 drops by 20 to 18. The two steps together take 80
                                // percent before rounding.
                                battleTroops -= this.attackerLoss * 50 / 100;
                                damage -= this.defenderLoss * 50 / 100;
                                if (battleTroops < 0) {
                                    battleTroops = 0;
                                }

                                if (damage < 0) {
                                    damage = 0;
                                }
                                break;
                            case 2:
                                // Damage is applied to the target sensor of the last
                                // plannedAction, then both battle sides are set up again before
                                // state 21.
                                openMenu(Planner.plannedAction[3]);
                                Battle.initEnemies();
                                Battle.initPlayers();
                                Battle.applyScreenScale();
                                setState((byte) 21);
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                case 46:
                    if (this.upgradeState == 0) {
                        if (KeyInput.isPressed(327712)) {
                            // At the top level (troopLevel 4) confirm does nothing. Otherwise one
                            // tracked stat must reach the next row's column 1 and money must cover
                            // its column 2.
                            if (troopLevel < levelTable.length - 1) {
                                if (cityStats[0][cityIndexes[0]] < levelTable[troopLevel + 1][1] &&
                                        cityStats[0][cityIndexes[1]] < levelTable[troopLevel + 1][1]) {
                                    this.upgradeState = 1;
                                } else if (money >= levelTable[troopLevel + 1][2]) {
                                    this.upgradeState = 3;
                                    // troopLevel is raised first, so levelTable[troopLevel][2] is
                                    // the cost of the row just reached. From level 0 with 12000
                                    // money this leaves level 1 and 2000 money.
                                    troopLevel++;
                                    money -= levelTable[troopLevel][2];
                                } else {
                                    this.upgradeState = 2;
                                }
                            }
                        } else if (KeyInput.isPressed(131072)) {
                            setState(returnState);
                        }
                    } else if (this.upgradeState == 1) {
                        if (KeyInput.isPressed(458784)) {
                            this.upgradeState = 0;
                        }
                    } else if (this.upgradeState == 2) {
                        if (KeyInput.isPressed(327712)) {
                            // As in the shop, difficultyLevel 1 turns the not-enough-money notice
                            // into confirm kind 1, returning here (46).
                            if (this.difficultyLevel == 1) {
                                this.confirmChoice = 0;
                                this.confirmState = 0;
                                this.confirmKind = 1;
                                this.choiceFlags[0] = 46;
                                this.choiceFlags[1] = 46;
                                this.upgradeState = 0;
                                setState((byte) 51);
                            } else {
                                this.upgradeState = 0;
                            }
                        } else if (KeyInput.isPressed(131072)) {
                            this.upgradeState = 0;
                        }
                    } else if (this.upgradeState == 3 && KeyInput.isPressed(458784)) {
                        this.upgradeState = 0;
                    }
                    return;
                case 47:
                    if (KeyInput.isPressed(4100)) {
                        this.itemIndex = (byte) (this.itemIndex - 1);
                    } else if (KeyInput.isPressed(8448)) {
                        this.itemIndex = (byte) (this.itemIndex + 1);
                    } else if (KeyInput.isPressed(131072)) {
                        this.itemIndex = 0;
                        setState((byte) 48);
                    }

                    // Wraps the item over all 55 entries of buffer.
                    this.itemIndex = (byte) ((this.itemIndex + buffer.length) % buffer.length);
                    return;
                case 48:
                    if (KeyInput.isPressed(4100)) {
                        // Same six-row window logic as the unit list in state 15, over buffer
                        // instead of cityUnits.
                        if (this.listIndex > 0) {
                            this.listIndex = (byte) (this.listIndex - 1);
                            if (this.listScroll > 0) {
                                this.listScroll = (byte) (this.listScroll - 1);
                            }
                        } else {
                            this.listIndex = (byte) (buffer.length - 1);
                            if (this.listIndex < 0) {
                                this.listIndex = 0;
                            }

                            this.listScroll = 5;
                            if (this.listIndex < 5) {
                                this.listScroll = this.listIndex;
                            }
                        }
                    } else if (KeyInput.isPressed(8448)) {
                        if (this.listIndex < buffer.length - 1) {
                            this.listIndex = (byte) (this.listIndex + 1);
                            if (this.listScroll < 5) {
                                this.listScroll = (byte) (this.listScroll + 1);
                            }
                        } else {
                            this.listIndex = 0;
                            this.listScroll = 0;
                        }
                    } else if (KeyInput.isPressed(327712)) {
                        // Confirm opens the entry in state 47, whose back key returns here.
                        if (this.listIndex < buffer.length) {
                            this.itemIndex = this.listIndex;
                            setState((byte) 47);
                        }
                    } else if (KeyInput.isPressed(131072)) {
                        this.listIndex = 0;
                        this.listScroll = 0;
                        setState(returnState);
                    }
                    return;
                case 49:
                    if (this.subMenuState == 0) {
                        if (KeyInput.isPressed(4100)) {
                            tabIndex = (byte) (tabIndex - 1);
                            if (tabScroll > 0) {
                                tabScroll = (byte) (tabScroll - 1);
                            } else {
                                tabIndex = (byte) (this.screen.frameDelays.length - 1);
                                if (tabIndex < 0) {
                                    tabIndex = 0;
                                }

                                tabScroll = 4;
                                if (tabIndex < 4) {
                                    tabScroll = tabIndex;
                                }
                            }
                        } else if (KeyInput.isPressed(8448)) {
                            if (tabIndex < this.screen.frameDelays.length - 1) {
                                tabIndex = (byte) (tabIndex + 1);
                                if (tabScroll < 4) {
                                    tabScroll = (byte) (tabScroll + 1);
                                }
                            } else {
                                tabIndex = 0;
                                tabScroll = 0;
                            }
                        } else if (KeyInput.isPressed(327712)) {
                            // Tab codes 23 to 27 each open either a notice (subMenuState 1..3) or
                            // confirm screen 51 with a kind code. Every confirm returns to 49
                            // through choiceFlags.
                            switch (this.screen.frameDelays[tabIndex]) {
                                case 23:
                                    this.confirmChoice = 0;
                                    this.confirmState = 0;
                                    this.confirmKind = 1;
                                    this.choiceFlags[0] = 49;
                                    this.choiceFlags[1] = 49;
                                    setState((byte) 51);
                                    break;
                                case 24:
                                    // Tab 24 opens the army list only when this chapter's guard
                                    // flag is clear and pending holds at least one pair. This is
                                    // what keeps the pair count nonzero for the wrap in state 50.
                                    if (guardFlags[chapter % 3] == 1) {
                                        this.subMenuState = 1;
                                        break;
                                    }

                                    if (pending.length / 2 <= 0) {
                                        this.subMenuState = 2;
                                        break;
                                    }

                                    this.choiceFlags[0] = 49;
                                    this.choiceFlags[1] = 49;
                                    this.armyIndex = 0;
                                    setState((byte) 50);
                                    break;
                                case 25:
                                    this.confirmChoice = 0;
                                    this.confirmState = 0;
                                    this.confirmKind = 5;
                                    this.choiceFlags[0] = 49;
                                    this.choiceFlags[1] = 49;
                                    setState((byte) 51);
                                    break;
                                case 26:
                                    if (this.hasAlly == 1) {
                                        this.subMenuState = 1;
                                        break;
                                    }

                                    this.confirmChoice = 0;
                                    this.confirmState = 0;
                                    this.confirmKind = 4;
                                    this.choiceFlags[0] = 49;
                                    this.choiceFlags[1] = 49;
                                    setState((byte) 51);
                                    break;
                                case 27: {
                                    // Tab 27 rebuilds the unit list and asks through confirm kind
                                    // 7 only if some unit's stat is below 20; if none is, notice 3
                                    // is shown.
                                    this.buildTargetList();
                                    int weakFound = 0;

                                    for (int i = 0; i < cityUnits.length; i++) {
                                        if (cityStats[0][cityUnits[i]] < 20) {
                                            weakFound = 1;
                                        }
                                    }

                                    if (weakFound != 0) {
                                        this.confirmChoice = 0;
                                        this.confirmState = 0;
                                        this.confirmKind = 7;
                                        this.choiceFlags[0] = 49;
                                        this.choiceFlags[1] = 49;
                                        setState((byte) 51);
                                        break;
                                    }

                                    this.subMenuState = 3;
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else if (KeyInput.isPressed(131072)) {
                            tabIndex = 0;
                            setState(returnState);
                        }

                        // Wraps the tab cursor over screen.tabItems; the break skips the notice
                        // check below, which only runs in notice states.
                        tabIndex = (byte) ((tabIndex + this.screen.frameDelays.length) % this.screen.frameDelays.length);
                        break;
                    }

                    if (KeyInput.isPressed(458784)) {
                        this.subMenuState = 0;
                    }
                    return;
                case 50:
                    // Army list: the cursor moves over the pairs of pending; confirm opens confirm
                    // kind 3 and back returns to choiceFlags[0].
                    if (KeyInput.isPressed(4100)) {
                        this.armyIndex = (byte) (this.armyIndex - 1);
                    } else if (KeyInput.isPressed(8448)) {
                        this.armyIndex = (byte) (this.armyIndex + 1);
                    } else if (KeyInput.isPressed(327712)) {
                        this.confirmChoice = 0;
                        this.confirmState = 0;
                        this.confirmKind = 3;
                        setState((byte) 51);
                    } else if (KeyInput.isPressed(131072)) {
                        this.armyIndex = 0;
                        setState(this.choiceFlags[0]);
                    }

                    // pending.length / 2 is at least 1 here because state 49 checked it before
                    // entering.
                    this.armyIndex = (byte) ((this.armyIndex + pending.length / 2) % (pending.length / 2));
                    return;
                case 51:
                    switch (this.confirmState) {
                        case 0:
                        case 3:
                            if (KeyInput.isPressed(4100)) {
                                // Up and down page through screen.pageTable, clamped to the first and
                                // last page.
                                this.screen.currentPage--;
                                this.screen.currentPage = this.screen.currentPage < 0 ? 0 : this.screen.currentPage;
                            } else if (KeyInput.isPressed(8448)) {
                                this.screen.currentPage++;
                                this.screen.currentPage = this.screen.currentPage > this.screen.pageTable.length - 1 ?
                                        this.screen.pageTable.length - 1 : this.screen.currentPage;
                            }

                            if (KeyInput.isPressed(65536)) {
                                // For kind 3 with the toggle at 1, mask 65536 leaves. For other
                                // kinds it turns the page, and on the last page it resets to page
                                // 0 and calls sendReport.
                                if (this.confirmKind == 3 && this.confirmChoice == 1) {
                                    setState(this.choiceFlags[0]);
                                } else if (this.screen.currentPage < this.screen.pageTable.length - 1 && this.confirmState != 2) {
                                    this.screen.currentPage++;
                                } else {
                                    this.screen.currentPage = 0;
                                    this.sendReport();
                                }
                            } else if (KeyInput.isPressed(131072)) {
                                this.screen.currentPage = 0;
                                // For kind 3, mask 131072 only flips the toggle between 0 and 1;
                                // for kind 6 it leaves and sets armour 4; any other kind
                                // leaves to choiceFlags[0].
                                if (this.confirmKind == 3) {
                                    if (this.confirmChoice == 0) {
                                        this.confirmChoice = 1;
                                    } else if (this.confirmChoice == 1) {
                                        this.confirmChoice = 0;
                                    }
                                } else if (this.confirmKind == 6) {
                                    setState(this.choiceFlags[0]);
                                    this.armour = 4;
                                } else {
                                    setState(this.choiceFlags[0]);
                                }
                            }
                            break;
                        case 2:
                            // In confirmState 2, mask 65536 calls sendReport again without paging.
                            if (KeyInput.isPressed(65536)) {
                                this.sendReport();
                            } else if (KeyInput.isPressed(131072)) {
                                if (this.confirmKind == 6) {
                                    setState(this.choiceFlags[0]);
                                    this.armour = 4;
                                } else {
                                    setState(this.choiceFlags[0]);
                                }
                            }
                            break;
                        case 4:
                            if (KeyInput.isPressed(131072)) {
                                // On finish, kind 6 with allyFlag 1 grants the targeted skill to
                                // groups[0], marks it new, sets armour 6 and resets the panel
                                // counter. Every kind then goes to choiceFlags[1].
                                if (this.confirmKind == 6 && allyFlag == 1) {
                                    Scenario.giveSkill(groups[0], this.targetList[this.exp2]);
                                    this.lootTable[this.targetList[this.exp2]] = 1;
                                    this.armour = 6;
                                    Display.panelCounter = 0;
                                }

                                setState(this.choiceFlags[1]);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case 53:
                    // Any of the masks in the first test steps selectedItem down, any in the
                    // second steps it up, both wrapping over 0..2; masks 2, 4 and 8 select 0, 1 or
                    // 2 directly.
                    if (!KeyInput.isPressed(16) && !KeyInput.isPressed(16400) && !KeyInput.isPressed(4100)) {
                        if (!KeyInput.isPressed(32832) && !KeyInput.isPressed(64) && !KeyInput.isPressed(8448)
                                && !KeyInput.isPressed(128) && !KeyInput.isPressed(256) && !KeyInput.isPressed(512)
                                && !KeyInput.isPressed(1) && !KeyInput.isPressed(2048) && !KeyInput.isPressed(1024)) {
                            if (KeyInput.isPressed(2)) {
                                this.screen.menuIndex = 0;
                                this.screen.selectedItem = 0;
                            } else if (KeyInput.isPressed(4)) {
                                this.screen.menuIndex = 0;
                                this.screen.selectedItem = 1;
                            } else if (KeyInput.isPressed(8)) {
                                this.screen.menuIndex = 0;
                                this.screen.selectedItem = 2;
                            }
                        } else {
                            this.screen.menuIndex = 0;
                            if (this.screen.selectedItem < 2) {
                                this.screen.selectedItem++;
                            } else {
                                this.screen.selectedItem = 0;
                            }
                        }
                    } else {
                        this.screen.menuIndex = 0;
                        if (this.screen.selectedItem > 0) {
                            this.screen.selectedItem--;
                        } else {
                            this.screen.selectedItem = 2;
                        }
                    }

                    // Without one of the activation masks, only mask 131072 is acted on: it resets
                    // the selection, unloads the images and returns to the main menu.
                    if (!KeyInput.isPressed(262176) && !KeyInput.isPressed(32) && !KeyInput.isPressed(65536)) {
                        if (KeyInput.isPressed(131072)) {
                            this.screen.menuIndex = 0;
                            this.screen.selectedItem = 0;
                            this.screen.releasePromo();
                            setState((byte) 27);
                        }
                        return;
                    }

                    // Activation opens the address stored in the application property for the
                    // selected item, then closes the player and stops the screen.
                    if (this.screen.selectedItem == 0) {
                        this.screen.openUrl(this.screen.getAppProperty("Tj1Url"));
                    } else if (this.screen.selectedItem == 1) {
                        this.screen.openUrl(this.screen.getAppProperty("Tj2Url"));
                    } else if (this.screen.selectedItem == 2) {
                        this.screen.openUrl(this.screen.getAppProperty("Tj3Url"));
                    }

                    helper.stop();
                    this.screen.stop();
                    break;
                default:
                    break;
            }
            return;
        }

        // While the screen is interrupted, only the back key resumes it.
        if (KeyInput.isPressed(131072)) {
            // The interrupted flag is cleared first, so the state switch runs again next frame;
            // currentTrack then restarts with the same three calls that state 34 uses.
            screen.confirmed = false;
            playTrack(currentTrack);
            helper.applyVolume();
            helper.play();
        }
    }

    /*
     * Advances the game by one frame through a state machine kept in static fields. The byte state
     * picks a branch of update2, actionState counts frames inside that branch, and setState moves to
     * the next state. Long asset loads and releases are spread over many frames by tying each step to
     * one actionState value. In state 3, pendingState2 picks one of four load or release sequences,
     * and action names the state that follows. During a fight, action2 holds a sub-state that steps
     * through talk, countdown, fighting, knockout and result. Most shared data is static and is read
     * and written together with Display, Battle, Sensor, Planner, Scenario and SkillEffects.
     */
	protected static byte previousState;
	/**
	 * Frame counter within the current state. Staged loaders run one case per value and finish
	 * once it reaches 20; the logo states use 35 and 20, and state 25 uses 15. Cleared to 0 by
	 * every setState call, so nothing in it survives a state change.
	 */
	protected static short actionState;
	/**
	 * Frames left in a hold. State 11 counts it down, and only at zero does it clear dirty so
	 * updates resume.
	 */
	protected static int damageDelay;
	protected static byte hitFlag;
	protected static byte hitKind;
	protected static int bonusPoints;
	protected static boolean resultShown;
	protected static int resultTimer;
	protected static byte menuIndex;
	/**
	 * Fighting-frame counter. Every 12th frame it lowers battleTimer, grants experience and starts
	 * again at 0.
	 */
	private byte msgCount;
	byte selection;
	private static int frameCount;
	byte subSelection;
	protected byte rewardIndex;
	int scrollY;
	byte menuPage;
	byte menuItem;
	byte menuTop;
	private boolean eventSkipped;
	/**
	 * Set when the chapter intro has finished scrolling; state 35 waits for it and mask 1 before
	 * resetting view and going to state 4.
	 */
	boolean animate;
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
	protected static byte mapRow;
	protected static byte mapCol;
	protected static byte mapLayer;
	protected static byte unitType;
	protected static int score;
	protected static boolean soundOn = false;
	protected static byte volume;
	protected static byte vibration;
	protected byte tabCount;
	private String[] messages;
	static byte infoPage;
	static byte infoCount;
	/**
	 * Sub-step of state 21: 0 waits on the sensor, 1 waits 10 sensor frames.
	 */
	static byte captureState;
	private static Unit allyGroup;
	private static Unit enemyGroup;
	private static Unit neutralGroup;
	/**
	 * Thirty-nine slots indexed by neighbor id; each holds -1 or a city id drawn from that group's
	 * adjacentIds.
	 */
	protected byte[] cardAssignments;
	/**
	 * Three state ids chosen from the active actor's spareC4 level in state 23; -1 marks an unused
	 * slot.
	 */
	protected static byte[] comboKeys;
	/**
	 * Frames counted toward the next second; 12 frames make one second.
	 */
	private int tickCounter;
	private String dialogTitle;

	/**
	 * Runs one frame: first the play clock, then the branch for state. Most branches return at
	 * once, while states 8, 25, 35 and 40 may break out of the switch instead, which ends the
	 * method the same way.
	 */
	public final void update2() {
		// play time counter: hours, minutes, seconds
		if (counters != null && battleFlag) {
			// At 12 frames a second, 720 frames add one minute. Each carry is tested every frame,
			// so seconds roll into minutes and minutes into hours on the same frame they reach 60.
			tickCounter++;
			if (tickCounter >= 12) {
				tickCounter = 0;
				counters[2]++;
			}
			if (counters[2] >= 60) {
				counters[2] = 0;
				counters[1]++;
			}
			if (counters[1] >= 60) {
				counters[1] = 0;
				counters[0]++;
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
				switch (pendingState2) {
					case 0:
						if (actionState < 20) {
							switch (actionState) {
								case 1:
									// Battle here, and Sensor at step 10, are built with this
									// object as their owner. loadState at step 19 runs last,
									// after every image and the AI table are in place.
									battleModel = new Battle(this);
									break;
								case 2:
									screen.loadInterfaceImages();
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
									screen.digitImages = ArrayUtil.loadImages("/money", 11);
									break;
								case 16:
									screen.loadOtherInterfaceImages();
									break;
								case 18:
									Battle.setStage("/actors/ai.dat");
									break;
								case 19:
									loadState();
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
									screen.unloadMenuImages2();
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
									inputState.setPosition(0, 0);
									inputState.setOffset(0, 0);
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
						// Clearing battleFlag stops the play clock for the whole release sequence.
						battleFlag = false;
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
									ArrayUtil.releaseImages();
									break;
								case 11:
									SkillEffects.skillTexts = null;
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
									inputState.setPosition(0, 0);
									inputState.setOffset(0, 0);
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
										loadState();
									}
									break;
								default:
									break;
							}
						} else {
							// A pending menuPopup puts the menu cursor back on its first entry
							// before state 27.
							if (menuPopup != 0) {
								mainMenuCursor = 0;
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
									// Troops drop by prevX minus battleTroops. For example, prevX
									// 500 and battleTroops 200 take away 300, and a negative
									// result is clamped to 0; if battleTroops is larger, troops
									// rise instead.
									if ((troops -= prevX - battleTroops) < 0) {
										troops = 0;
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
									SkillEffects.skillTexts = null;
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
									inputState.setPosition(0, 0);
									inputState.setOffset(0, 0);
									break;
								default:
									break;
							}
						} else if (inBattle) {
							rewardIndex = 0;
							int expSum = 0;
							for (byte index = 0; index < candidateTargets.length; index++) {
								// For example, two route cities whose expRequired values are 40
								// and 60 give 100, or 300 with hasAlly set.
								if (hasAlly == 1) {
									expSum += expRequired((byte) cityStats[0][candidateTargets[index]]) * 3;
								} else {
									expSum += expRequired((byte) cityStats[0][candidateTargets[index]]);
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
							// then added to money as it is.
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
							SkillEffects.applyGlobalBonuses();
							money += reward;
							setState((byte) 24);
						} else {
							dispatchOrders();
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
								// The player group's income, the amount the screen shows.
								money += totalRating(groups[0]);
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
										owned = ArrayUtil.append(groups[index1].adjacentIds[index2], owned);
									}
								}
								for (byte index = 0; index < owned.length; index++) {
									cityIds = ArrayUtil.remove(owned[index], cityIds);
								}
								for (byte index = 0; index < blocked.length; index++) {
									for (byte index2 = 0; index2 < cityIds.length; index2++) {
										if (cityIds[index2] == blocked[index]) {
											cityIds = ArrayUtil.remove(blocked[index], cityIds);
										}
									}
								}
								if (excluded != null) {
									for (byte index1 = 0; index1 < excluded.length; index1++) {
										for (byte index2 = 0; index2 < cityIds.length; index2++) {
											if (cityIds[index2] == excluded[index1]) {
												cityIds = ArrayUtil.remove(excluded[index1], cityIds);
											}
										}
									}
								}
								for (byte index = 0; index < activeGroup.adjacentIds.length; index++) {
									if (activeGroup.adjacentIds[index] >= 0) {
										for (byte index2 = 0; index2 < cityIds.length; index2++) {
											if (activeGroup.adjacentIds[index] == cityIds[index2]) {
												cityIds = ArrayUtil.remove(activeGroup.adjacentIds[index], cityIds);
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
												cityIds = ArrayUtil.remove(index, cityIds);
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
										blockedCards[index] = cityIds[ArrayUtil.random(cityIds.length)];
										cityIds = ArrayUtil.remove(blockedCards[index], cityIds);
									}
									// Each chosen city gets 1 in stat row 0, 0 in row 1 and a
									// count of 0.
									for (byte index = 0; index < blockedCards.length; index++) {
										cityStats[0][blockedCards[index]] = 1;
										cityStats[1][blockedCards[index]] = 0;
										counts[blockedCards[index]] = 0;
									}
								}
								ArrayUtil.releaseImages();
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
													.random(available.length)];
											available = ArrayUtil.remove(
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
						Planner.resetState();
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
				// scrollStep grows by 15 a frame; from 0 it reaches 60 on the fourth frame,
				// which passes 50 and ends the effect.
				if (screen.scrolling) {
					screen.scrollStep += 15;
					if (screen.scrollStep >= 50) {
						screen.scrolling = false;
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
					// resetEffects), 4 (wait), 5 (fighting), then 6, 7 and 8 for knockout and
					// result, with 9 sending both fighters to state 0 first. Values 1, 2, 10 and
					// 11 have no branch here, so action2 stays unchanged while it holds them.
					switch (action2) {
						case 0: {
							boolean talked;
							// Talk happens only when the opponent's spareByte is under 6 and
							// gridLinks holds a non-negative dialogue index for the pair. The
							// first meeting plays that dialogue and marks cellMap in both
							// directions; later meetings show two lines prefixed with each hero's
							// name and a full-width colon.
							if (battleModel.opponent.spareByte < 6
									&& screen.gridLinks[Battle.activeActor.spareByte][0][battleModel.opponent.spareByte] >= 0) {
								if (screen.cellMap[Battle.activeActor.spareByte][battleModel.opponent.spareByte] == 0) {
									Display.setDialog(screen.dialogue[screen.gridLinks[Battle.activeActor.spareByte][0][battleModel.opponent.spareByte]]);
									screen.cellMap[Battle.activeActor.spareByte][battleModel.opponent.spareByte] = 1;
									screen.cellMap[battleModel.opponent.spareByte][Battle.activeActor.spareByte] = 1;
								} else {
									final String events[][] = new String[2][2];
									events[0][0] = String.valueOf(Battle.activeActor.spareByte);
									events[0][1] = Display.heroNames[Battle.activeActor.spareByte] + "\uFF1A"
											+ screen.dialog1[0];
									events[1][0] = String.valueOf(battleModel.opponent.spareByte);
									events[1][1] = Display.heroNames[battleModel.opponent.spareByte] + "\uFF1A"
											+ screen.dialog1[1];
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
							screen.resetEffects();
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
							// energy is 0 or less.
							if (mode == 0 && Battle.activeActor.energy <= 0) {
								SkillEffects.applyStartEffects(Battle.activeActor, battleModel.opponent);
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
							battleModel.checkRoundEnd();
							if (mode == 2) {
								// In mode 2, the opponent regenerates every frame.
								Battle.regenerate(battleModel.opponent);
							}
							break;
						case 6:
							battleCounter++;
							// A finished active actor moves on only when it is in state 0, 1, 2 or
							// 18 and the opponent has reached the last frame of its state 18 move
							// table; the active actor then gets y 275 and state 23.
							if (Battle.activeActor.wasSolid) {
								if ((Battle.activeActor.state == 0 || Battle.activeActor.state == 1
										|| Battle.activeActor.state == 2 || Battle.activeActor.state == 18)
										&& battleModel.opponent.state == 18
										&& battleModel.opponent.frame >= battleModel.opponent.animations[18].length - 1) {
									action2 = 7;
									battleCounter = 0;
									Battle.activeActor.y = 275;
									Battle.activeActor.changeState((byte) 23);
								}
								break;
							}
							// The same check with the roles swapped, for a finished opponent.
							if (battleModel.opponent.wasSolid
									&& (battleModel.opponent.state == 0 || battleModel.opponent.state == 1
											|| battleModel.opponent.state == 2)
									&& Battle.activeActor.state == 18
									&& Battle.activeActor.frame >= Battle.activeActor.animations[18].length - 1) {
								action2 = 7;
								battleCounter = 0;
								battleModel.opponent.y = 275;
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
							ArrayUtil.releaseImages();
							return;
						case 8:
							if (battleCounter < 30) {
								battleCounter++;
								return;
							}
							switch (mode) {
								case 0:
									// With roundsWon at least 1, the run goes on to the next
									// candidateTargets entry; at the last entry it ends through release
									// sequence 3 with inBattle set.
									if (Battle.activeActor.roundsWon >= 1) {
										inBattle = true;
										if (pendingAction < candidateTargets.length - 1) {
											pendingAction++;
											// With more than one cityGrid entry, cityIndex becomes
											// the position of lastItem (0 if lastItem is absent) and action
											// becomes 42; otherwise action is 22.
											if (cityGrid.length > 1) {
												cityIndex = 0;
												for (byte i = 0; i < cityGrid.length; i++) {
													if (lastItem == cityGrid[i]) {
														cityIndex = i;
														break;
													}
												}
												cityId = findCityIndex(cityGrid[cityIndex]);
												action = 42;
											} else {
												action = 22;
											}
											// hp is raised to at least 10, then copied with
											// maxHp, ammo, animTimer and spareS into the enemy
											// actor that shares the active actor's spareByte, so
											// that entry keeps the values from this fight.
											if (Battle.activeActor.hp <= 0) {
												Battle.activeActor.hp = 10;
											}
											for (byte i = 0; i < Battle.enemyActors.length; i++) {
												if (Battle.activeActor.spareByte == Battle.enemyActors[i].spareByte) {
													Battle.enemyActors[i].hp = Battle.activeActor.hp;
													Battle.enemyActors[i].maxHp = Battle.activeActor.maxHp;
													Battle.enemyActors[i].ammo = Battle.activeActor.ammo;
													Battle.enemyActors[i].animTimer = Battle.activeActor.animTimer;
													Battle.enemyActors[i].spareS = Battle.activeActor.spareS;
													break;
												}
											}
										} else {
											pendingState2 = 3;
											action = 3;
										}
										// A non-zero applyTileAction defers the state change:
										// action2 becomes 10 and action keeps the target state.
										if (applyTileAction() != 0) {
											action2 = 10;
										} else {
											setState(action);
										}
									} else {
										// On the first pass, with one cityGrid entry left and
										// difficultyLevel 1, a state 51 prompt is shown; busy makes the
										// next pass skip it and carry on below.
										if (cityGrid.length == 1 && !busy && difficultyLevel == 1) {
											busy = true;
											confirmChoice = 0;
											confirmState = 0;
											confirmKind = 2;
											choiceFlags[0] = 11;
											choiceFlags[1] = 11;
											setState((byte) 51);
											return;
										}
										busy = false;
										// lastItem leaves cityGrid. If entries remain, action becomes
										// 42 with cityIndex and cityId at 0, and the opponent's
										// values are copied into the matching party actor with
										// hp at least 1 and energy at least 0.
										cityGrid = ArrayUtil.remove(lastItem, cityGrid);
										inBattle = false;
										if (cityGrid.length > 0) {
											cityIndex = 0;
											cityId = 0;
											action = 42;
											for (byte i = 0; i < Battle.partyActors.length; i++) {
												if (battleModel.opponent.spareByte == Battle.partyActors[i].spareByte) {
													Battle.partyActors[i].hp = battleModel.opponent.hp;
													Battle.partyActors[i].maxHp = battleModel.opponent.maxHp;
													Battle.partyActors[i].energy = battleModel.opponent.energy;
													Battle.partyActors[i].animTimer = battleModel.opponent.animTimer;
													if (Battle.partyActors[i].hp <= 0) {
														Battle.partyActors[i].hp = 1;
													}
													if (Battle.partyActors[i].energy < 0) {
														Battle.partyActors[i].energy = 0;
													}
													Battle.partyActors[i].ammo = battleModel.opponent.ammo;
													Battle.partyActors[i].animTimer = battleModel.opponent.animTimer;
													Battle.partyActors[i].spareS = battleModel.opponent.spareS;
													break;
												}
											}
										} else {
											pendingState2 = 3;
											action = 3;
										}
										if (applyTileAction() != 0) {
											action2 = 10;
										} else {
											setState(action);
										}
									}
									// Saves the troops carried into the next fight; state 23 step 4
									// copies it back.
									if (Battle.activeActor != null) {
										battleTroops = Battle.activeActor.energy;
									}
									break;
								case 1:
									// Mode 1 uses a threshold of 2. The active actor reaching it
									// advances pendingAction, wrapping to 0 after the last
									// candidateTargets entry; the opponent reaching it leads to state 38.
									// Otherwise both fighters reload and a new round starts at
									// sub-state 3 with the timer back at 99.
									if (Battle.activeActor.roundsWon >= 2) {
										if (pendingAction < candidateTargets.length - 1) {
											pendingAction++;
											setState((byte) 22);
										} else {
											pendingAction = 0;
											setState((byte) 22);
										}
									} else if (battleModel.opponent.roundsWon >= 2) {
										setState((byte) 38);
									} else {
										battleModel.loadEnemy(lastItem);
										battleModel.loadOpponent(pendingAction);
										// Each camera value is 90 times hp divided by
										// maxHp, using integer division; hp 50 with maxHp
										// 100 gives 45.
										screen.cameraX = 90 * Battle.activeActor.hp / Battle.activeActor.maxHp;
										screen.cameraY = 90 * battleModel.opponent.hp / battleModel.opponent.maxHp;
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
							// the one marked wasSolid gets y 275 and state 23, with the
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
								if (Battle.activeActor.wasSolid) {
									Battle.activeActor.y = 275;
									Battle.activeActor.changeState((byte) 23);
								} else if (battleModel.opponent.wasSolid) {
									battleModel.opponent.y = 275;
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
									// and stageIndex are cleared and the sensor is locked.
									if (activeIndex < requiredCards.length - 1) {
										activeIndex++;
										if (chapter == 0 && activeIndex == 3) {
											Sensor.prepare(chapter);
										}
										Planner.turnCount = 0;
										Scenario.loadScenario(chapter, activeIndex);
									}
								} else {
									Planner.advanceTiming();
									Planner.stageIndex = 0;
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
										freeCities = ArrayUtil.remove(groups[0].adjacentIds[ix], freeCities);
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
						// difficultyLevel 0 shows a state 51 prompt with pendingState2 preset to 2;
						// otherwise the flow returns to state 4.
						saveGame();
						if (chapter == 0 && activeIndex == 3 && difficultyLevel == 0) {
							confirmChoice = 0;
							confirmState = 0;
							confirmKind = 0;
							pendingState2 = 2;
							choiceFlags[0] = 3;
							choiceFlags[1] = 4;
							setState((byte) 51);
							return;
						}
						setState((byte) 4);
					}
				}
				return;
			}
			case 21: {
				// Step 0 waits for Sensor.done to become false, stores Sensor.sensorId in
				// Planner.lastCode and restarts Sensor.frames; step 1 waits until Sensor.frames
				// reaches 10, then goes to state 22.
				switch (captureState) {
					case 0:
						Sensor.tick();
						if (!Sensor.done) {
							Sensor.frames = 0;
							captureState = 1;
							Planner.lastCode = Sensor.sensorId;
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
				// new Player objects are loaded for lastItem and pendingAction, followed by the stage,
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
							SkillEffects.skillTexts = null;
							screen.unloadActionImages();
							for (byte i = 0; i < screen.damageGrid.length; i++) {
								screen.damageGrid[i][0] = 0;
							}
							screen.attackPhase = 0;
							screen.missCount = 0;
							resultShown = false;
							resultTimer = 0;
							ArrayUtil.releaseImages();
							break;
						case 2:
							screen.releaseRoleClouds();
							screen.releaseFollowImage();
							break;
						case 3:
							screen.releaseCityNameImages();
							screen.releaseSoldierNameImages();
							battle.startSensor();
							inputState.setPosition(0, 0);
							inputState.setOffset(0, 0);
							break;
						case 4:
							Battle.activeActor = new Player();
							battleModel.loadEnemy(lastItem);
							// Energy (the troops) is restored from battleTroops and clamped at 0.
							Battle.activeActor.energy = battleTroops;
							if (Battle.activeActor.energy < 0) {
								Battle.activeActor.energy = 0;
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
										final byte r = (byte) ArrayUtil.random(100);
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
								screen.startStage((byte) ArrayUtil.random(6));
							}
							// screen.menu must be set by this point, because its layoutId is read
							// on every path.
							lastSelect = screen.menu.layoutId;
							break;
						}
						case 10:
							screen.loadCloudImages();
							attackBase = 0;
							paused = false;
							hitFlag = 0;
							cursorCol = 0;
							ready = false;
							hitKind = 0;
							break;
						case 12:
							screen.loadRoleClouds();
							break;
						case 14:
							screen.loadFightImages();
							break;
						case 16:
							screen.loadFollowImage();
							break;
						case 18:
							screen.loadEffectImages();
							// The timer starts at 60 except in modes 1 and 2, where it starts at
							// 99.
							if (mode != 1 && mode != 2) {
								battleTimer = 60;
							} else {
								battleTimer = 99;
							}
							msgCount = 0;
							if (mode == 0) {
								SkillEffects.applyBattleSkills(Battle.activeActor, battleModel.opponent);
							}
							break;
						case 19:
							if (mode == 0 && SkillEffects.skillTexts != null && SkillEffects.triggeredSkills != null
									&& SkillEffects.triggeredSkills.length > 0) {
								screen.loadActionImages();
							}
							// spareC4 values 0 to 5 each upgrade one slot; for example, 3 gives
							// {25, 26, 28}. Any other value leaves comboKeys as it was.
							if (Battle.activeActor.spareC4 == 0) {
								comboKeys = new byte[] { 24, -1, -1 };
							} else if (Battle.activeActor.spareC4 == 1) {
								comboKeys = new byte[] { 24, 26, -1 };
							} else if (Battle.activeActor.spareC4 == 2) {
								comboKeys = new byte[] { 24, 26, 28 };
							} else if (Battle.activeActor.spareC4 == 3) {
								comboKeys = new byte[] { 25, 26, 28 };
							} else if (Battle.activeActor.spareC4 == 4) {
								comboKeys = new byte[] { 25, 27, 28 };
							} else if (Battle.activeActor.spareC4 == 5) {
								comboKeys = new byte[] { 25, 27, 29 };
							}
							break;
						default:
							break;
					}
				} else {
					// After 20 frames both fighters' end flags and roundsWon are cleared, the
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
					Battle.activeActor.wasSolid = false;
					battleModel.opponent.wasSolid = false;
					Battle.activeActor.roundsWon = 0;
					battleModel.opponent.roundsWon = 0;
					dirty = false;
					damageDelay = 0;
					Display.unloadVsImages();
					screen.cameraX = 90 * Battle.activeActor.hp / Battle.activeActor.maxHp;
					screen.cameraY = 90 * battleModel.opponent.hp / battleModel.opponent.maxHp;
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
				// After 15 frames the fade buffer is released and state 26 follows.
				if (++actionState >= 15) {
					screen.releaseAlphaBuffer();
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
										menuPopup = 1;
									} else if (chapter == 1 && flagsA[1] == 1) {
										bonusData[1] = 1;
									} else if (chapter == 2 && flagsA[2] == 1) {
										bonusData[2] = 1;
									}
									if (bonusData[0] == 1 && bonusData[1] == 1 && bonusData[2] == 1
											&& flagsA[chapter % 3] != 2) {
										flagsA = new byte[] { 2, 2, 2 };
										menuPopup = 2;
									}
									battleFlag = false;
									waitTick = 0;
									pendingState = 5;
								} else if (chapter == 0 && flags[8] == 0 && Scenario.hasAttribute(groups[0], (byte) 6)) {
									beginTurn((byte) 8, true);
								} else {
									// The event offer (state 51, kind 3) appears once per
									// eventFlag, only when not skipped, when this chapter's event
									// entry is 0 and pending holds at least one pair; eventSkipped
									// is cleared either way.
									if (!eventSkipped && guardFlags[chapter % 3] == 0 && pending.length / 2 > 0
											&& eventFlag == 0) {
										eventFlag = 1;
										choiceFlags[0] = 5;
										choiceFlags[1] = 5;
										confirmChoice = 0;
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
								battleFlag = false;
								// Records 18 to 22 are written over the open store before saveRecords
								// is called; mode returns to 0 before state 29.
								saveState();
								ArrayUtil.writeBytes(gridA, 18);
								ArrayUtil.writeBytes(flagsA, 19);
								ArrayUtil.writeBytes(availability, 20);
								ArrayUtil.writeBytes(baseWeights, 21);
								ArrayUtil.writeBytes(bonusData, 22);
								ArrayUtil.finish();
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
				if (screen.scrolling) {
					screen.scrollStep += 30;
					if (screen.scrollStep >= 100) {
						screen.scrolling = false;
						return;
					}
				}
				break;
			default:
				break;
		}
	}

    /*
     * Runs the per-frame input state machines of play: updateState advances a dialog-driven sub-state
     * held in action2, and updateTurn walks a post-battle sequence chosen by screenState and, for each
     * target, by armour. That sequence moves pending points from counts into cityStats row 1 and turns
     * them into levels in row 0, capped at 20. It then either rolls a random reward or offers each
     * entry of targetList a choice, and finally pages through eventList pairs before dispatchOrders.
     * Every dialog stage follows one pattern: advance Display on a key press, and only when it is
     * inactive on its last line, clear the script and move on.
     */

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
                            SkillEffects.skillTexts = null;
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

        // The first key resets the system menu's cursor and opens state 18 with homeState 11 for the return.
        if (KeyInput.isPressed(65536)) {
            GameData.homeState = 11;
            GameData.pauseMenuCursor = 0;
            GameData.pauseMenuScroll = 0;
            GameData.setState((byte) 18);
        } else if (KeyInput.isPressed(131072)) {
            // Saves the current state in coins before switching to menu state 34.
            this.coins = GameData.state;
            this.screen.menuVisible = true;
            helper.stop();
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
     * Queues SkillEffects.skillTexts and draws the choice labels for the current dialog line, returning 1
     * only when SkillEffects has triggered skills. One label is drawn at x 120, two at x 90 and 150, all at
     * y 210, and zero labels draw nothing but still return 1.
     */
    private byte showBanner() {
        if (SkillEffects.triggeredSkills != null && SkillEffects.triggeredSkills.length > 0) {
            Display.setDialog(SkillEffects.skillTexts);
            byte count;
            if ((count = (byte) SkillEffects.skillInputs[SkillEffects.triggeredSkills[Display.dialogIndex]].length) > 0) {
                if (count == 1) {
                    this.screen.spawnParticle(SkillEffects.skillInputs[SkillEffects.triggeredSkills[Display.dialogIndex]][0], 120, 210);
                } else {
                    this.screen.spawnParticle(SkillEffects.skillInputs[SkillEffects.triggeredSkills[Display.dialogIndex]][0], 90, 210);
                    this.screen.spawnParticle(SkillEffects.skillInputs[SkillEffects.triggeredSkills[Display.dialogIndex]][1], 150, 210);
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
     * returnState.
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
            GameData.setState(GameData.returnState);
        }

        // wrap both cursor coordinates around the help text table
        this.screen.mapType = (byte) ((this.screen.mapType + this.screen.hintMessages.length) % this.screen.hintMessages.length);
        // This must follow the section wrap, because the entry count comes from the section that
        // was just chosen.
        this.screen.alertLevel = (byte) ((this.screen.alertLevel + this.screen.hintMessages[this.screen.mapType].length) % this.screen.hintMessages[this.screen.mapType].length);
    }

    /**
     * Steps helper.volume within 0 to 4, replays state music after each step, and applies the
     * volume on every call; cancel returns to state returnState.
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
            GameData.setState(GameData.returnState);
        }
    }

    /**
     * Advances the post-battle sequence one stage per key press, using screenState as the stage. Stages
     * 0, 2 and 3 end in the same chain: buildCandidates, then rollOutcome when plannedAction[0] is
     * 2, stage 4 when targets exist, event pages when eventList has pairs, or else dispatchOrders.
     */
    private void updateTurn() {
        if (screenState == 0) {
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
                    screenState = 1;
                } else {
                    buildCandidates();
                    if (Planner.plannedAction[0] == 2) {
                        rollOutcome();
                    } else if (targetList.length > 0) {
                        screenState = 4;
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
        } else if (screenState == 1) {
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
                screenState = 2;
                return;
            }
        } else if (screenState == 2) {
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
                    screenState = 3;
                    return;
                }

                buildCandidates();
                if (Planner.plannedAction[0] == 2) {
                    rollOutcome();
                    return;
                }

                if (targetList.length > 0) {
                    screenState = 4;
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
        } else if (screenState == 3) {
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
                        screenState = 4;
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
        } else if (screenState == 4) {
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
                            if (SkillEffects.isFlagSet(targetList[exp2]) && allyFlag != 1) {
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
        } else if (screenState == 5) {
            if (KeyInput.isPressed(327712)) {
                Display.updateDialogState();
                if (Display.active == false && Display.dialogIndex == Display.dialogScript.length - 1) {
                    Display.dialogScript = null;
                    Display.dialogIndex = 0;
                    Display.unloadDialogImages();
                    screenState = 6;
                    return;
                }
            }
        } else if (screenState == 6) {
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
        } else if (screenState <= 10 && KeyInput.isPressed(327712)) {
            dispatchOrders();
            return;
        }
    }

    /**
     * Picks one reward with percent weights: 10, 50, 20 and 20 when targets exist, or 10, 60, 30
     * and 0 when they do not. The chosen outcome sets screenState to the matching result stage, from 7 to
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
        int roll = ArrayUtil.random(100);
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
                screenState = 7;
                if (cityStats[0][currentTile] > 20) {
                    cityStats[0][currentTile] = 20;
                    moveCounter = ArrayUtil.randomBetween(2000, 5000);
                    money += moveCounter;
                    screenState = 9;
                }
                break;
            case 1:
                randomRate = ArrayUtil.randomBetween(1000, 10000);
                // Troops are capped at troopCap, so a roll that would pass it sets troops to exactly
                // that value.
                if (troops + randomRate > troopCap) {
                    troops = troopCap;
                } else {
                    troops += randomRate;
                }

                screenState = 8;
                return;
            case 2:
                moveCounter = ArrayUtil.randomBetween(2000, 5000);
                money += moveCounter;
                screenState = 9;
                return;
            case 3:
                // Only reachable when targets exist, because its weight is 0 otherwise; it
                // recruits the first target outright.
                Scenario.giveSkill(groups[0], targetList[0]);
                lootTable[targetList[0]] = 1;
                screenState = 10;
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
        if (screenState == 1) {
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
                screenState = 2;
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
                    Unit group = groupByIndex(Planner.plannedAction[2]);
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
                        bonus = bonuses[SkillEffects.levelTier(cityStats[0][54])];
                    }

                    for (byte i = 0; i < candidateTargets.length; ++i) {
                        // In chapter 0, only candidates with an id above 5 are rolled.
                        if (chapter != 0 || candidateTargets[i] > 5) {
                            byte roll;
                            if ((roll = (byte) ArrayUtil.random(100)) < cityChoices[intel][0]) {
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
                            targetList = ArrayUtil.remove(targetList[ArrayUtil.random(targetList.length)], targetList);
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

    /*
     * Holds the campaign state (chapter, troops, money, event flags, groups, city stats) in static fields
     * and the menu state for one screen in instance fields, and runs the command menu shown before a
     * battle, the bag picker that fills two equip slots, and the item confirmation step. initUnits
     * prepares a round: it picks the lead unit, derives bonusLevel and the attack figures from
     * Planner.plannedAction, caps battleTroops at troopCap, and merges deferred weight pairs into
     * menuCursor2. The handle methods read KeyInput once per frame and move between menuState values
     * or call setState to change screen. When mode is 3 and a scripted round is running, they only
     * advance dialog or wait on Display.panelCounter before calling finishRound.
     */
	/**
	 * Sub-screen of the command menu: 0 icon row, 1 unit choice, 2 amount slider, 3 not enough
	 * money, 4 info, 5 and 6 confirmations, 7 timed panel.
	 */
	protected static byte menuState;
	protected byte itemMenu;
	protected byte itemSub;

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
		screenState = 5;
	}

	private void resetBattle(byte mode) {
		// The level is reset and the game saved before the battle flags are cleared; the screen
		// then moves to state 3 with action 35.
		initLevel((byte) 1);
		saveGame();
		battleFlag = true;
		animate = false;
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
		troopCap = totalCapacity(groups[0]);
		if (Scenario.hasSkill(groups[0], (byte) 45)) {
			// Raises troopCap by 10 to 40 percent by skill tier, e.g. 1000 at tier index 2
			// becomes 1300.
			byte[] bonus = { 10, 20, 30, 40 };
			troopCap += bonus[SkillEffects.levelTier(cityStats[0][45])]
					* troopCap / 100;
		}
		// Both branches give battleTroops = min(troops, troopCap); the cooldown branch only
		// swaps in the stored ceiling first.
		if (cooldowns[chapter] > 0) {
			troopCap = levels[chapter];
			battleTroops = troops;
			if (troops > troopCap) {
				battleTroops = troopCap;
			}
		} else {
			battleTroops = troops;
			if (troops > troopCap) {
				battleTroops = troopCap;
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
					// The slider starts at the current troops; hurt and battleResult are cleared
					// until the fill key sets them.
					tempHp = troops;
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
				prevX = battleTroops;
				if (chapter == 0 && Planner.plannedAction != null
						&& Planner.plannedAction[0] == 1
						&& Planner.plannedAction[3] == 6 && battleTroops <= 0) {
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
			// Pressed or held keys move the slider by 500 every frame, clamped to 0..troopCap.
			if (!KeyInput.isPressed(16400) && !KeyInput.held(16400)) {
				if (!KeyInput.isPressed(32832) && !KeyInput.held(32832)) {
					if (KeyInput.isPressed(327712)) {
						if (tempHp > troops) {
							// Raising troops costs (tempHp - troops) * col3 * m0 / (col4 * m1) money;
							// e.g. at troopLevel 1 without skill 26, going from 1000 to 2000 costs
							// 1500 money. If money is short, menuState 3 explains and troops stay
							// unchanged.
							if ((tempHp - troops) * levelTable[troopLevel][3]
									* moraleMul[0]
									/ (levelTable[troopLevel][4] * moraleMul[1]) > money) {
								menuState = 3;
							} else {
								money -= (tempHp - troops)
										* levelTable[troopLevel][3]
										* moraleMul[0]
										/ (levelTable[troopLevel][4] * moraleMul[1]);
								troops = tempHp;
								menuState = 0;
							}
						} else {
							if (tempHp < troops) {
								// Lowering refunds money at the same rate, truncated by integer
								// division.
								money += (troops - tempHp)
										* levelTable[troopLevel][3]
										* moraleMul[0]
										/ (levelTable[troopLevel][4] * moraleMul[1]);
								troops = tempHp;
							}
							menuState = 0;
						}
						if (troops > troopCap) {
							battleTroops = troopCap;
						} else {
							battleTroops = troops;
						}
						return;
					}
					if (KeyInput.isPressed(1)) {
						// The fill key records the prior troops in battleResult; if money cannot cover
						// the gap to troopCap, all money is spent and money * col4 * m1 / (col3 *
						// m0) troops are added, else troops reach troopCap.
						hurt = true;
						battleResult = troops;
						if (troopCap > battleTroops) {
							if ((troopCap - battleTroops)
									* levelTable[troopLevel][3] * moraleMul[0]
									/ (levelTable[troopLevel][4] * moraleMul[1]) > money) {
								troops += (money * levelTable[troopLevel][4] * moraleMul[1] / (levelTable[troopLevel][3] * moraleMul[0]));
								money = 0;
							} else {
								money -= (troopCap - battleTroops)
										* levelTable[troopLevel][3]
										* moraleMul[0]
										/ (levelTable[troopLevel][4] * moraleMul[1]);
								troops = troopCap;
							}
							if (troops > troopCap) {
								battleTroops = troopCap;
							} else {
								battleTroops = troops;
							}
							tempHp = troops;
							return;
						}
						tempHp = battleTroops;
						return;
					}
					if (KeyInput.isPressed(131072)) {
						menuState = 0;
						return;
					}
				} else if (tempHp < troopCap
						&& ((tempHp += 500) > troopCap)) {
					tempHp = troopCap;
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
						// buildReport runs before content, attackerLoss and defenderLoss are read;
						// morale and damage each lose 20 percent of those losses, clamped at 0,
						// e.g. attackerLoss 1000 removes 200.
						buildReport();
						actionStep = 0;
						Display.startDialog(content[1]);
						battleTroops -= (attackerLoss * 20 / 100);
						damage -= (defenderLoss * 20 / 100);
						if (battleTroops < 0) {
							battleTroops = 0;
						}
						if (damage < 0) {
							damage = 0;
						}
						setState((byte) 44);
					} else if (itemSub == 1) {
						buildReport();
						itemMenu = 2;
						Display.startDialog(content[0]);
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
					// When intercept, the battle starts at once with morale, damage and prevX
					// all zero, skipping the 20 percent penalty.
					if (intercept) {
						openMenu(Planner.plannedAction[3]);
						prevX = 0;
						battleTroops = 0;
						damage = 0;
						Battle.initEnemies();
						Battle.initPlayers();
						setState((byte) 21);
						return;
					}
					actionStep = 0;
					Display.startDialog(content[1]);
					battleTroops -= (attackerLoss * 20 / 100);
					damage -= (defenderLoss * 20 / 100);
					if (battleTroops < 0) {
						battleTroops = 0;
					}
					if (damage < 0) {
						damage = 0;
					}
					setState((byte) 44);
				}
			}
		}
	}

    /*
     * Works out a battle's outcome text, the list of targets on offer, and the dialog that follows an
     * action, with all of it shared through static fields. buildReport reads the morale statics, the
     * level table and Planner.plannedAction, applies general skills, and turns the odds into losses, a
     * duel chance and four report lines. selectTargets fills candidateTargets, either at random by
     * mode or from neighbours filtered by the planned action's kind. dispatchOrders then shows a
     * report or dialog for that action, records lastOrder and pendingState, and moves to state 28.
     * Planner.plannedAction must be set before any of these run; index 0 holds the action kind and
     * index 3 the target city.
     */
	protected static boolean turnEnded;
	protected static int roundCount;
	protected static byte stage;
	byte cx,cy;
	/**
	 * Resolves one clash from the static morale values and levels without writing them back;
	 * results go to content, intercept, attackerLoss, defenderLoss and squadSizes.
	 */
	private void buildReport(){
		this.intercept=false;
		this.content=new String[4];
		String[] skillNotes=new String[4];
		int attMorale=GameData.battleTroops;
		int attFighters=GameData.levelTable[GameData.troopLevel][0];
		int defMorale=GameData.damage;
		short defFighters=GameData.levelTable[GameData.bonusLevel][0];
		// Prices stay 1 for any action other than 1 or 4, and the flag passed to getCost swaps
		// between the sides when attacking (1) and defending (4).
		int attPrice=1,defPrice=1;
		if(Planner.plannedAction[0]==1)
		{
			attPrice=getCost(Planner.plannedAction[3],(byte)1);
			defPrice=getCost(Planner.plannedAction[3],(byte)0);
		}
		else if(Planner.plannedAction[0]==4){
			attPrice=getCost(Planner.plannedAction[3],(byte)0);
			defPrice=getCost(Planner.plannedAction[3],(byte)1);
		}
		// Random skill rolls for both sides; defSkill is used as a divisor below, so its draw must
		// never be zero.
		byte attSkill=(byte)ArrayUtil.randomBetween(10, 15);
		byte defSkill=(byte)ArrayUtil.randomBetween(10, 15);
		//陆逊
		if(SkillEffects.hasSkill((byte)25)){
			// These four-entry tables are indexed by SkillEffects.levelTier, which must therefore
			// return 0..3.
			byte[] rates={10,20,30,40};
			int loss=defMorale*rates[SkillEffects.levelTier(cityStats[0][25])]/100;
			defMorale-=loss;
			skillNotes[1]="陆逊施展*"+SkillEffects.skillNames[25]+"#，敌军损失兵力"+loss+"！";
		}
		//程普
		if(Planner.plannedAction[0]==1){
			if(SkillEffects.hasSkill((byte)48)){
				byte[] cuts={2,4,6,8};
				defPrice-=cuts[SkillEffects.levelTier(cityStats[0][48])];
				// Clamped at 1 because defPrice divides in the odds formula; a cut of 8 from a
				// price of 5 would otherwise leave a negative price.
				if(defPrice<1)defPrice=1;
				skillNotes[2]="程普施展*"+SkillEffects.skillNames[48]+"#，";
			}
		}
		else if(Planner.plannedAction[0]==4&&SkillEffects.hasSkill((byte)44)){
			byte[] boosts={2,3,4,5};
			attPrice+=boosts[SkillEffects.levelTier(cityStats[0][44])];
			skillNotes[2]="程普施展*"+SkillEffects.skillNames[44]+"#，";
		}
		//马岱
		if(SkillEffects.hasSkill((byte)36)){
			byte[] boosts={20,30,40,50};
			attFighters+=attFighters*boosts[SkillEffects.levelTier(cityStats[0][36])]/100;
			skillNotes[3]="马岱施展*"+SkillEffects.skillNames[36]+"#，我军兵力已更为精锐！";
		}
		// Reset on every call because squadSizes is static. The bands below then mark wounded
		// leaders: 1 over 3 in slots 0-1 for our side, and 1 over 3 or 2 over 3 in slots 2-3 for
		// the enemy.
		squadSizes=new byte[]{1,1,1,1};
		int tally=0;
		int bsRatio;
		int duelChance;
		int defRemaining;
		// Odds are a product of three integer-divided ratios, each scaled by 10, so even sides
		// give about 1000. Example: morale 500 and 10 fighters on each side give 50000/5010=9,
		// equal skills give 10 and equal prices give 10, so bsRatio=900, which lands in the second
		// band.
		if((bsRatio=attMorale*attFighters*10/(defMorale*defFighters+10)*(attSkill*10/defSkill)*(attPrice*10/defPrice))<=200)
		{
			// At 200 or below, our side keeps no morale and the enemy loses at most a small
			// percentage.
			squadSizes[0]=1;
			squadSizes[1]=3;
			duelChance=0;
			attMorale=0;
			defRemaining=defMorale-defMorale*ArrayUtil.randomBetween(0, 1)/100;
		}
		else if(bsRatio<=1900){
			// With 900 this gives duelChance=45; our morale drops to 500*5*900/10000=225 and the
			// enemy keeps 500*(10000-4500)/10000=275.
			duelChance=bsRatio*5/100;
			attMorale=attMorale*5*bsRatio/10000;
			defRemaining=defMorale*(10000-bsRatio*5)/10000;
		}
		else if(bsRatio<=5000){
			// Above 1900 the enemy keeps nothing and a duel is certain; the higher bands change
			// only our morale loss and the enemy leader's wound.
			duelChance=100;
			attMorale-=attMorale*ArrayUtil.randomBetween(3, 5)/100;
			defRemaining=0;
		}
		else if(bsRatio<=10000){
			squadSizes[2]=2;
			squadSizes[3]=3;
			duelChance=100;
			attMorale-=attMorale*ArrayUtil.randomBetween(1, 3)/100;
			defRemaining=0;
		}
		else {
			// Above 10000 attMorale is left as it was, so attackerLoss comes out zero.
			squadSizes[2]=1;
			squadSizes[3]=3;
			duelChance=100;
			defRemaining=0;
		}
		//姜维
		if(SkillEffects.hasSkill((byte)20)){
			byte[] boosts={40,60,80,100};
			// Added after the bands, so it can push duelChance past 100, which makes the duel
			// certain.
			duelChance+=boosts[SkillEffects.levelTier(cityStats[0][20])];
			skillNotes[0]="姜维施展*"+SkillEffects.skillNames[20]+"#成功！";
		}
		// A draw under duelChance means the duel is accepted; the skill note is put in front only
		// in that case.
		if(ArrayUtil.random(100)<duelChance){
			intercept=true;
			this.content[0]="敌军将领接受单挑，已出阵迎敌！";
			if(skillNotes[0]!=null){
				this.content[0]=skillNotes[0]+this.content[0];
			}
		}
		else{
			intercept=false;
			this.content[0]="敌方将领不接受单挑，只有挥兵出战决一胜负了！";
		}
		// Losses are measured against the unchanged static morale values and floored at zero.
		attackerLoss=GameData.battleTroops-attMorale;
		defenderLoss=GameData.damage-defRemaining;
		if(attackerLoss<0)attackerLoss=0;
		if(defenderLoss<0)defenderLoss=0;
		byte omen;
		// Integer quotient of the two skill rolls: below 1 when attSkill is smaller, 1 or more
		// otherwise, which picks the omen text.
		if((omen=(byte)(attSkill/defSkill))>1){
			content[1]="失星当值，利兴师！敌军因此损失"+(20*defenderLoss/100)+"人，我军仅损失"+(20*attackerLoss/100)+"人。";
		}
		else if(omen<1){
			content[1]="西方流星陨落，气象不利，忌出师。我军因此损失"+(20*attackerLoss/100)+"人，敌军损失"+(20*defenderLoss/100)+"人。";
		}
		else{
			content[1]="天相未见明显征兆，我军因此损失"+(20*attackerLoss/100)+"人，敌军损失"+(20*defenderLoss/100)+"人。";
		}
		if(skillNotes[1]!=null){
			content[1]=skillNotes[1]+content[1];
		}
		// Terrain text depends on the target city's defense; the wording differs between attacking
		// (action 1) and defending (action 4).
		if(priceTable[Planner.plannedAction[3]]<=0){
			content[2]="我军与敌军在战场兵戎相见，所占地势势均力敌！";
		}
		else if(priceTable[Planner.plannedAction[3]]<=1700){
			if(Planner.plannedAction[0]==1){
				content[2]="敌军城防坚固，易守难攻，";
			}
			else if(Planner.plannedAction[0]==4){
				content[2]="我军城防坚固，敌军难以攻破，";
			}
		}
		else if(priceTable[Planner.plannedAction[3]]<=2500){
			if(Planner.plannedAction[0]==1){
				content[2]="敌军城防如铜墙铁壁，我军久攻不下！损失惨重，";
			}
			else if(Planner.plannedAction[0]==4){
				content[2]="我军城防坚不可摧，攻城敌军苦不堪言！";
			}
		}
		// A skill note replaces the terrain text here instead of being put in front of it.
		if(skillNotes[2]!=null){
			content[2]=skillNotes[2]+"敌军因此损失"+(30*defenderLoss/100)+"人，我军损失"+(30*attackerLoss/100)+"人。";
		}
		else{
			content[2]=content[2]+"敌军因此损失"+(30*defenderLoss/100)+"人，我军损失"+(30*attackerLoss/100)+"人。";
		}
		int balance=0;
		byte ratio;
		// Zero strengths are handled first so the division below never divides by zero: both zero
		// counts as even (1), only ours zero as losing (0), and only theirs zero as winning (2).
		if(attFighters*attMorale==0&&defFighters*defRemaining==0){
			ratio=1;
		}
		else if(attFighters*attMorale==0&&defFighters*defRemaining!=0){
			ratio=0;
		}
		else if(attFighters*attMorale!=0&&defFighters*defRemaining==0){
			ratio=2;
		}
		else ratio=(byte)(attFighters*attMorale/(defFighters*defRemaining));
		String ren=null;
		if(ratio>1){
			content[3]="我军兵多将广，皆精锐部队，各个奋勇向前，占据上风！";
			// Integer division: 1/3 or 2/3 gives 0, so the wounded-enemy line appears only in the
			// bands above 5000.
			if(squadSizes[2]/squadSizes[3]<1){
				ren="现敌将皆已身负重伤，血量不多难于抵挡！";
			}
		}
		else if (ratio<1){
			content[3]="敌军兵力胜于我军，我军将士已难以抵挡，已占下风！";
			// Only the band at 200 or below sets slots 0 and 1 to 1 and 3, so this line fires only
			// there.
			if(squadSizes[0]/squadSizes[1]<1){
				ren="我军主将已身负重伤，血量仅有三成，战事危急！";
			}
		}
		else{
			content[3]="敌我两军短兵相接，场面难分胜负，";
			if(squadSizes[0]/squadSizes[1]<1){
				ren="我军主将已身负重伤，血量仅有三成，战事危急！";
			}
		}
		if(skillNotes[3]!=null){
			content[3]=skillNotes[3]+"敌军损失"+(50*defenderLoss/100)+"人，我军损失"+(50*attackerLoss/100)+"人！两名主将已针锋相对，冲出阵营，单挑决胜！";
		}
		else{
			content[3]=content[3]+"敌军损失"+(50*defenderLoss/100)+"人，我军损失"+(50*attackerLoss/100)+"人！两名主将已针锋相对，冲出阵营，单挑决胜！";
		}
		if(ren!=null){
			content[3]=content[3]+ren;
		}
	}
	/**
	 * Fills candidateTargets. Modes 1 and 2 ignore the planned action; any other mode chooses
	 * targets by Planner.plannedAction[0].
	 */
	private static void selectTargets(byte excluded){
		pendingAction=0;
		candidateTargets=null;
		switch(mode){
		case 1:
		{
			candidateTargets=new byte[]{-1,-1,-1,-1,-1};
			int found=0;
			byte passCount=0;
			while(passCount<candidateTargets.length){
				// A value that was already taken, or that equals excluded, is thrown away and
				// drawn again, so the loop ends once five distinct values are stored.
				int ranA=ArrayUtil.random(candidateTargets.length+1);
				byte loop;
				for(loop=0;loop<passCount;++loop){
					// a repeated pick marks the draw as rejected
					if(ranA==candidateTargets[loop]){
						// Setting loop to -1 makes it differ from passCount, which the test below
						// reads as a rejection.
						loop=-1;
						break;
					}
				}
				if(loop==passCount&&ranA!=excluded){
					candidateTargets[passCount]=(byte)ranA;
					++passCount;
				}
			}
			return;
		}
		case 2:
		{
			candidateTargets=new byte[]{-1};
			int found=0;
			// Draws again until the value differs from excluded.
			while(found==0){
				int tar;
				if((tar=ArrayUtil.random(6))!=excluded){
					candidateTargets[0]=(byte)tar;
					found=1;
				}
			}
			return;
		}
		default:
		{
			int std=0;
			switch(Planner.plannedAction[0]){
			case 1:
			{
				// Defense up to 1300, 1700 or 2500 allows 3, 4 or 5 candidates; above 2500, std
				// stays 0.
				if(priceTable[Planner.plannedAction[3]]<=1300){//low
					std=3;
				}
				else if(priceTable[Planner.plannedAction[3]]<=1700){//middle
					std=4;
				}
				else if(priceTable[Planner.plannedAction[3]]<=2500){//high
					std=5;
				}
				Unit u=groupByIndex(Planner.plannedAction[2]);
				// Early chapter-0 turns offer only neighbours whose first stat is below 5.
				if(GameData.chapter==0&&GameData.activeIndex<3){
					byte[] tru=new byte[0];
					for(byte loop=0;loop<u.adjacentIds.length;++loop){
						if(cityStats[0][u.adjacentIds[loop]]<5){
							tru=ArrayUtil.append(u.adjacentIds[loop], tru);
						}
					}
					if(tru.length<=std){
						candidateTargets=new byte[tru.length];
						for(byte loop=0;loop<candidateTargets.length;++loop){
							candidateTargets[loop]=tru[loop];
						}
					}
					else{
						candidateTargets=new byte[std];
						for(byte loop=0;loop<candidateTargets.length;++loop){
							// Each pick indexes the current array, which is then replaced by
							// ArrayUtil.remove's result for the picked value.
							byte ran=(byte)ArrayUtil.random(tru.length);
							candidateTargets[loop]=tru[ran];
							tru=ArrayUtil.remove(tru[ran], tru);
						}
					}
					// When attacking city 5 on this turn, city 3 is made one of the choices by
					// overwriting the last slot if it is missing.
					if(GameData.activeIndex==1&&GameData.chapter==0&&Planner.plannedAction!=null&&Planner.plannedAction[0]==1&&Planner.plannedAction[3]==5){
						byte trueAmount=0;
						for(byte ob=0;ob<candidateTargets.length;++ob){
							if(candidateTargets[ob]==3){
								++trueAmount;
							}
						}
						if(trueAmount==0){
							candidateTargets[candidateTargets.length-1]=3;
						}
						// This break leaves only the inner switch and reaches the return at the
						// end of the default case, so the check below is skipped.
						break;
					}
					// Same rule for city 2 when attacking city 9.
					if(GameData.activeIndex==2&&GameData.chapter==0&&Planner.plannedAction!=null&&Planner.plannedAction[0]==1&&Planner.plannedAction[3]==9){
						byte trueAmount=0;
						for(byte ob=0;ob<candidateTargets.length;++ob){
							if(candidateTargets[ob]==2){
								++trueAmount;
							}
						}
						if(trueAmount==0){
							candidateTargets[candidateTargets.length-1]=2;
						}
					}
					return;
				}
				if(u.adjacentIds.length<=std){
					candidateTargets=new byte[u.adjacentIds.length];
					for(byte loop=0;loop<candidateTargets.length;++loop){
						candidateTargets[loop]=u.adjacentIds[loop];
					}
					return;
				}
				// Sampling works on a copy t, so the group's own adjacentIds array is never the
				// one reassigned.
				byte[] t=new byte[u.adjacentIds.length];
				System.arraycopy(u.adjacentIds, 0, t, 0, u.adjacentIds.length);
				candidateTargets=new byte[std];
				for(byte loop=0;loop<candidateTargets.length;++loop){
					byte ran=(byte)ArrayUtil.random(t.length);
					candidateTargets[loop]=t[ran];
					t=ArrayUtil.remove(t[ran], t);
				}
				return;
			}
			case 2:
			{
				// A negative adjacentIds entry at this slot leads to an offer of only 55 and 56.
				byte ind=(byte) toSlot(Planner.plannedAction[3]);
				if(GameData.activeGroup.adjacentIds[ind]>=0){
					candidateTargets=new byte[]{GameData.activeGroup.adjacentIds[ind],55,56};
					// Besides choosing targets, this branch resets the chosen neighbour: its first
					// stat comes from getCardWeight, and its second stat and count become zero.
					GameData.cityStats[0][GameData.activeGroup.adjacentIds[ind]]=getCardWeight(Planner.plannedAction[3]);
					GameData.cityStats[1][GameData.activeGroup.adjacentIds[ind]]=0;
					GameData.counts[GameData.activeGroup.adjacentIds[ind]]=0;
					return;
				}
				candidateTargets=new byte[]{55,56};
				break;
			}
			case 4:
			{
				// Upper limit on how many qualifying neighbours are offered.
				byte u1=(byte) (ArrayUtil.random(5)+1);
				Unit group=groupByIndex(Planner.plannedAction[1]);
				byte[] targets=new byte[0];
				int com1;
				// com1 becomes the larger first stat of the two cities in cityIndexes; neighbours
				// at most 5 above it qualify.
				if((com1=cityStats[0][cityIndexes[0]])<cityStats[0][cityIndexes[1]])
					com1=cityStats[0][cityIndexes[1]];
				for(byte loop=0;loop<group.adjacentIds.length;++loop){
					if(cityStats[0][group.adjacentIds[loop]]-com1<=5){
						targets=ArrayUtil.append(group.adjacentIds[loop], targets);
					}
				}
				if (targets.length<=u1) {
					candidateTargets=new byte[targets.length];
					for (byte loop=0; loop<candidateTargets.length; ++loop) {
						candidateTargets[loop]=targets[loop];
					}
					return;
				}
				candidateTargets=new byte[u1];
				for(byte loop=0;loop<candidateTargets.length;++loop){
					byte ran=(byte)ArrayUtil.random(targets.length);
					candidateTargets[loop]=targets[ran];
					targets=ArrayUtil.remove(targets[ran], targets);
				}
				return;
			}
			default:
				break;
			}
			return;
		}
		}
	}
	/**
	 * For actions 1 to 4 this always ends in state 28, and other kinds change nothing.
	 * pendingState 0 is always set together with a recorded lastOrder, and pendingState 2 with a
	 * null one.
	 */
	private void dispatchOrders(){
		switch(Planner.plannedAction[0]){
		case 1:
			if(GameData.inBattle){
				// Chapters beyond 2 skip the hasRequiredCards check.
				if(GameData.chapter!=0&&GameData.chapter!=1&&GameData.chapter!=2){
					// Exactly two groups, with the second having one neighbour, selects the last
					// afterWarKnight row.
					if(GameData.groups.length==2&&GameData.groups[1].neighbors.length==1){
						showBattleReport(afterWarKnight[afterWarKnight.length-1],(byte)0);
					}
					else{
						showBattleReport(afterWarCavalry[ArrayUtil.random(afterWarCavalry[0].length)],(byte)0);
					}
				}
				else if(GameData.groups.length==2&&GameData.groups[1].neighbors.length==1){
					showBattleReport(afterWarKnight[afterWarKnight.length-1],(byte)0);
				}
				else if(hasRequiredCards(Planner.plannedAction[3])){
					showBattleReport(afterWarKnight[GameData.activeIndex],(byte) 0);
				}
				else{
					showBattleReport(afterWarCavalry[ArrayUtil.random(afterWarCavalry[0].length)],(byte)0);
				}
				lastOrder=new byte[]{Planner.plannedAction[1],Planner.plannedAction[3]};
				pendingState=0;
				// Sensor.setTarget is called only on the path that showed a report.
				Sensor.setReady(Planner.plannedAction[3], true);
			}
			else {
				Display.setDialog(afterWarLord[ArrayUtil.random(afterWarLord.length)]);
				lastOrder=null;
				pendingState=2;
			}
			setState((byte)28);
			return;
		case 2:
			if(GameData.inBattle){
				Display.setDialog(afterWarCavalry[ArrayUtil.random(afterWarCavalry.length)]);
			}
			else {
				Display.setDialog(afterWarLord[ArrayUtil.random(afterWarLord.length)]);
			}
			pendingState=2;
			lastOrder=null;
			setState((byte)28);
			return;
		case 3:
			if(GameData.chapter!=0&&GameData.chapter!=1&&GameData.chapter!=2){
				// Here the last-row test compares group 0's neighbour count with Sensor.count-1.
				if(GameData.groups[0].neighbors.length==Sensor.count-1){
					showBattleReport(afterWarKnight[afterWarKnight.length-1],(byte)0);
				}
				else{
					showBattleReport(afterWarCavalry[ArrayUtil.random(afterWarCavalry[0].length)],(byte)0);
				}
			}
			else if(GameData.groups[0].neighbors.length==Sensor.count-1){
				showBattleReport(afterWarKnight[afterWarKnight.length-1],(byte)0);
			}
			else if(hasRequiredCards(Planner.plannedAction[3])){
				showBattleReport(afterWarKnight[GameData.activeIndex],(byte) 0);
			}
			else{
				showBattleReport(afterWarCavalry[ArrayUtil.random(afterWarCavalry[0].length)],(byte)0);
			}
			lastOrder=new byte[]{Planner.plannedAction[1],Planner.plannedAction[3]};
			pendingState=0;
			// Also stores the target in Planner.lastCode.
			Sensor.setReady(Planner.lastCode=Planner.plannedAction[3], true);
			setState((byte)28);
			break;
		case 4:
			if(GameData.inBattle){
				Display.setDialog(afterWarCavalry[ArrayUtil.random(afterWarCavalry.length)]);
				lastOrder=null;
				pendingState=2;
			}
			else {
				// Defending reverses action 1: the report appears outside battle, with 1 as the
				// second argument instead of 0.
				showBattleReport(afterWarLord[ArrayUtil.random(afterWarLord.length)],(byte) 1);
				lastOrder=new byte[]{Planner.plannedAction[1],Planner.plannedAction[3]};
				pendingState=0;
			}
			setState((byte)28);
			return;
		default:
			break;
		}
	}

    /*
     * Holds the campaign's shared state in static fields and applies the rules that move cities and
     * officers between Unit groups. Factions live in groups plus activeGroup, and findGroupOf,
     * indexOfGroup and groupByIndex translate between city ids, Unit references and the fixed indices
     * 0 to 8 that the save records use. assignCard fills an empty activeGroup slot with a random free
     * officer and seeds that officer's cityStats and counts entries. The stat and cost helpers turn a
     * category from unitTable plus a level into a number using tables of a base value and a per-level
     * step. saveGame calls saveState to open the store and write default records, then overwrites
     * those records with live data and closes the store.
     */

    protected static short timer;

    protected static boolean enabled;

    protected static int amount;

    static short offset;


    /**
     * 检查当前势力所需的城池条件是否满足
     */
    private static boolean hasRequiredCards(byte cardId) {
        // requiredCards starts as null and becomes null again from chapter 3 on, so the check
        // fails when no table is loaded.
        if (requiredCards == null) {
            return false;
        }
        // activeIndex picks the current faction's row. It must be below the number of rows loaded:
        // 6 in chapter 0, 5 in chapters 1 and 2.
        for (byte i = 0; i < requiredCards[activeIndex].length; i++) {
            // The city being asked about is skipped, so only the other prerequisites must belong
            // to groups[0]. Example: with row {9, 10, 12, 17} and cardId 10, the result is true
            // when groups[0] owns 9, 12 and 17.
            if (requiredCards[activeIndex][i] != cardId) {
                if (!Scenario.hasAttribute(groups[0], requiredCards[activeIndex][i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 处理战后占领/失守的战报文本
     */
    private static void showBattleReport(String[][] reports, byte side) {
        // Row 0 is reserved for the header and the reports follow in order, so an empty reports
        // array gives a log with only the header.
        String[][] warLog = new String[reports.length + 1][2];

        // Chapters three apart get the same value in column 0, and any chapter above 5 leaves that
        // column null.
        switch (chapter) {
            case 0:
            case 3:
                warLog[0][0] = String.valueOf(64);
                break;
            case 1:
            case 4:
                warLog[0][0] = String.valueOf(63);
                break;
            case 2:
            case 5:
                warLog[0][0] = String.valueOf(66);
                break;
            default:
                break;
        }

        // side 0 reports a capture and any other value a loss. In both cases the city name is read
        // from Planner.plannedAction[3], so that entry must be set before this call.
        if (side == 0) {
            warLog[0][1] = new StringBuffer().append("我军占领&").append(Display.cityNames[Planner.plannedAction[3]]).append("。").toString();
        } else {
            warLog[0][1] = new StringBuffer().append("我军失守&").append(Display.cityNames[Planner.plannedAction[3]]).append("。").toString();
        }

        for (byte i = 1; i < warLog.length; i++) {
            // Each report row replaces the preallocated two-element array by reference, so rows of
            // any length pass through unchanged.
            warLog[i] = reports[i - 1];
        }

        Display.setDialog(warLog);
    }

    /**
     * 主循环中处理用户输入
     */
    private void handleInput() {

        // While a battle runs in mode 3 only one key is checked and city navigation is skipped, so
        // cityIndex and cityId keep their values.
        if (mode == 3 && battleStarted) {

            if (KeyInput.isPressed(1)) {
                finishRound();
            }
            return;
        }

        // Only the first matching branch runs, so each call makes at most one move or one
        // selection.
        if (KeyInput.isPressed(4100)) {
            cityIndex--;

        } else if (KeyInput.isPressed(8448)) {
            cityIndex++;

        } else if (KeyInput.isPressed(327712)) {

            // Records the city id under the cursor, then hands control to state 22.
            lastItem = cityGrid[cityIndex];

            setState((byte) 22);
        }

        // Adding the length before the modulo keeps the index non-negative. With 5 cities, -1
        // becomes (-1 + 5) % 5 = 4 and 5 becomes 0. This needs a non-empty cityGrid and steps of
        // one.
        cityIndex = (byte) ((cityIndex + cityGrid.length) % cityGrid.length);
        // cityId is recomputed on every call, so it follows the cursor even when no key was
        // pressed.
        cityId = findCityIndex(cityGrid[cityIndex]);
    }

    /**
     * 根据城市 id 查找 Battle.enemyActors 中对应城池索引
     */
    private static byte findCityIndex(byte id) {
        // Returns the first position with a matching id. An id with no match also returns 0, which
        // looks the same as a real match at position 0.
        for (byte i = 0; i < Battle.enemyActors.length; i++) {
            if (Battle.enemyActors[i].spareByte == id) {
                return i;
            }
        }

        return 0;
    }

    /**
     * 打开一个游戏菜单
     */
    private static void openMenu(byte menuId) {
        // The cursor is set to 0 before opening, so a new menu starts at its first row.
        captureState = 0;
        Sensor.setReady(menuId, true);
    }

    /**
     * 在所有势力及 activeGroup 中查找包含给定城池 id 的 Unit 引用
     */
    protected static Unit findGroupOf(byte cardId) {
        // Faction groups are searched before activeGroup, so a city id present in both resolves to
        // the faction. null means no group holds the city.
        for (byte i = 0; i < groups.length; i++) {
            for (byte j = 0; j < groups[i].neighbors.length; j++) {
                if (groups[i].neighbors[j] == cardId) {
                    return groups[i];
                }
            }
        }

        for (byte i = 0; i < activeGroup.neighbors.length; i++) {
            if (activeGroup.neighbors[i] == cardId) {
                return activeGroup;
            }
        }

        return null;
    }

    /**
     * 按城池在 priceTable 中的数值档位从 costTable 取值
     */
    protected static short getCost(byte cardId, byte costMode) {
        byte costIndex = 0;
        // Values up to 1300 give tier 0, up to 1700 tier 1, and up to 2500 tier 2. Non-positive
        // values give tier 3 only for the listed ids, and all other non-positive values, as well
        // as values above 2500, stay at tier 0. Example: price 1500 with costMode 0 returns
        // costTable[0][1] = 14.
        if (priceTable[cardId] <= 0) {
            if (cardId == 3 || cardId == 5 || cardId == 10 || cardId == 13 || cardId == 19 || cardId == 24 || cardId == 31) {
                costIndex = 3;
            }
        } else if (priceTable[cardId] <= 1300) {
            costIndex = 0;

        } else if (priceTable[cardId] <= 1700) {
            costIndex = 1;

        } else if (priceTable[cardId] <= 2500) {
            costIndex = 2;
        }

        // costMode picks the row and must be 0 or 1.
        return costTable[costMode][costIndex];
    }

    /**
     * 载入每章的事件城池配对
     */
    private void loadScenarioMap(byte scenario) {
        // pairs is cleared first, so an unknown scenario leaves no table from an earlier chapter.
        pairs = null;

        switch (scenario) {
            case 0:
                pairs = new byte[2][];
                // Each row is read as (city id, event value) pairs. Both rows are identical, but
                // buildDescription pairs row i with a different cityOrder entry.
                pairs[0] = new byte[]{(byte) 9, (byte) 2, (byte) 16, (byte) 3, (byte) 14, (byte) 4, (byte) 15, (byte) 5};
                pairs[1] = new byte[]{(byte) 9, (byte) 2, (byte) 16, (byte) 3, (byte) 14, (byte) 4, (byte) 15, (byte) 5};
                break;
            case 1:
                pairs = new byte[2][];
                pairs[0] = new byte[]{(byte) 9, (byte) 1, (byte) 29, (byte) 2, (byte) 0, (byte) 3, (byte) 6, (byte) 4, (byte) 27, (byte) 5};
                pairs[1] = new byte[]{(byte) 9, (byte) 1, (byte) 29, (byte) 2, (byte) 0, (byte) 3, (byte) 6, (byte) 4, (byte) 27, (byte) 5};
                break;
            case 2:
                pairs = new byte[2][];
                pairs[0] = new byte[]{(byte) 27, (byte) 1, (byte) 34, (byte) 2, (byte) 25, (byte) 3, (byte) 16, (byte) 4, (byte) 6, (byte) 5};
                pairs[1] = new byte[]{(byte) 27, (byte) 1, (byte) 34, (byte) 2, (byte) 25, (byte) 3, (byte) 16, (byte) 4, (byte) 6, (byte) 5};
                break;
            default:
                pairs = null;
                break;
        }
    }

    /**
     * 根据给定城市，收集匹配的事件配对
     */
    protected final void buildDescription(byte cityId) {
        // Reset on every call, so the result reflects only the given city; with pairs null it
        // stays empty.
        eventPairs = new byte[0];
        if (pairs != null) {

            for (byte i = 0; i < pairs.length; i++) {
                for (byte j = 0; j < pairs[i].length; j += 2) {
                    // A pair matches when its city equals cityId and its value differs from
                    // baseWeights[(chapter % 3) * 2]; for chapter 4 that is baseWeights[2]. Each
                    // match adds the cityOrder entry at chapter * 2 + i together with the pair's
                    // value.
                    if (cityId == pairs[i][j] && pairs[i][j + 1] != baseWeights[((chapter) % 3) << 1]) {
                        eventPairs = ArrayUtil.append(screen.cityOrder[(chapter) * 2 + i], eventPairs);
                        eventPairs = ArrayUtil.append(pairs[i][j + 1], eventPairs);
                    }
                }
            }
        }
    }

    /**
     * 从 groups 中移除指定 Unit（通过 equals 判断并重建数组）
     */
    protected static void removeGroup(Unit group) {
        for (byte i = 0; i < groups.length; i++) {
            if (groups[i] != null && groups[i].equals(group)) {
                Unit[] unit = null;
                // The copy within the same array shifts the later entries one place left over slot
                // i. Copying all but the last element then drops the duplicated tail. Example:
                // removing B from [A, B, C] gives [A, C, C], then [A, C].
                System.arraycopy(unit = groups, i + 1, unit, i, unit.length - i - 1);
                groups = null;
                groups = new Unit[unit.length - 1];
                System.arraycopy(unit, 0, groups, 0, unit.length - 1);
                i--;
            }
        }
    }

    /**
     * 向 groups 中追加一个新的 Unit
     */
    private static void addGroup(Unit group) {
        // The new Unit goes last in a copy that is one element longer.
        Unit[] unit = new Unit[groups.length + 1];
        System.arraycopy(groups, 0, unit, 0, groups.length);
        groups = null;
        unit[unit.length - 1] = group;
        groups = unit;
    }

    /**
     * 返回给定 Unit 的固定索引（8 表示 activeGroup，未找到为 -1）
     */
    protected static byte indexOfGroup(Unit group) {
        // This order fixes the numbering used in the save tables. The first equal match wins, and
        // group must be non-null because equals is called on it.
        if (group.equals(groupOne)) {
            return 0;
        } else if (group.equals(cavalryGroup)) {
            return 1;
        } else if (group.equals(archerGroup)) {
            return 2;
        } else if (group.equals(groupFour)) {
            return 3;
        } else if (group.equals(groupFive)) {
            return 4;
        } else if (group.equals(groupSix)) {
            return 5;
        } else if (group.equals(groupSeven)) {
            return 6;
        } else if (group.equals(groupEight)) {
            return 7;
        } else if (group.equals(activeGroup)) {
            return 8;
        }

        return -1;
    }

    /**
     * indexOfGroup 的反向操作：通过索引获取 Unit 引用
     */
    protected static Unit groupByIndex(byte index) {
        // Any index outside 0 to 8, including the -1 that indexOfGroup returns for unknown groups,
        // gives null.
        if (index == 0) {
            return groupOne;
        } else if (index == 1) {
            return cavalryGroup;
        } else if (index == 2) {
            return archerGroup;
        } else if (index == 3) {
            return groupFour;
        } else if (index == 4) {
            return groupFive;
        } else if (index == 5) {
            return groupSix;
        } else if (index == 6) {
            return groupSeven;
        } else if (index == 7) {
            return groupEight;
        } else if (index == 8) {
            return activeGroup;
        }

        return null;
    }

    /**
     * 为 activeGroup 的空槽位随机分配一名未被占用的武将
     */
    protected static void assignCard(byte cardId) {
        // The slot comes from toSlot. An occupied slot ends the call before any pool work and
        // before ArrayUtil.cleanUp runs.
        byte idx = (byte) toSlot(cardId);
        if (activeGroup.adjacentIds[idx] >= 0) {
            return;
        }

        byte[] heroGroup = null;

        // Officer ids reserved for the chapter are kept out of the pool; chapters 3 and above
        // reserve none.
        switch (chapter) {
            case 0:
                heroGroup = new byte[]{(byte) 52, (byte) 6, (byte) 7, (byte) 9, (byte) 10, (byte) 11, (byte) 42, (byte) 43, (byte) 44, (byte) 46, (byte) 49};
                break;
            case 1:
                heroGroup = new byte[]{(byte) 54, (byte) 50, (byte) 51, (byte) 41, (byte) 53, (byte) 1, (byte) 52, (byte) 12};
                break;
            case 2:
                heroGroup = new byte[]{(byte) 1, (byte) 41, (byte) 6, (byte) 17, (byte) 49};
                break;
            default:
                heroGroup = null;
                break;
        }
        // The pool starts with every officer id from 0 to 54.
        byte[] unassigned = new byte[55];

        for (byte i = 0; i < unassigned.length; i++) {
            unassigned[i] = i;
        }

        byte[] assigned = new byte[0];
        // Every value in every faction's officer slots is collected, then removed from the pool by
        // the next loop.
        for (byte i = 0; i < groups.length; i++) {
            for (byte j = 0; j < groups[i].adjacentIds.length; j++) {
                assigned = ArrayUtil.append(groups[i].adjacentIds[j], assigned);
            }
        }

        // 从全表中移除已 assigned 的成员
        for (byte i = 0; i < assigned.length; i++) {
            unassigned = ArrayUtil.remove(assigned[i], unassigned);
        }

        // 移除 blocked 中的武将
        for (byte i = 0; i < blocked.length; i++) {
            for (byte j = 0; j < unassigned.length; j++) {
                if (blocked[i] == unassigned[j]) {
                    unassigned = ArrayUtil.remove(blocked[i], unassigned);
                }
            }
        }

        // 移除本章节 heroGroup 中的武将
        if (heroGroup != null) {
            for (byte i = 0; i < heroGroup.length; i++) {
                for (byte j = 0; j < unassigned.length; j++) {
                    if (unassigned[j] == heroGroup[i]) {
                        unassigned = ArrayUtil.remove(heroGroup[i], unassigned);
                    }
                }
            }
        }

        // 移除 blockedCards 中的武将
        if (blockedCards != null) {
            for (byte i = 0; i < blockedCards.length; i++) {
                for (byte j = 0; j < unassigned.length; j++) {
                    if (unassigned[j] == blockedCards[i]) {
                        unassigned = ArrayUtil.remove(blockedCards[i], unassigned);
                    }
                }
            }
        }

        // Removing activeGroup's own adjacentIds stops the pick from repeating one that already fills
        // another slot.
        for (byte i = 0; i < activeGroup.adjacentIds.length; i++) {
            if (activeGroup.adjacentIds[i] >= 0) {
                for (byte j = 0; j < unassigned.length; j++) {
                    if (unassigned[j] == activeGroup.adjacentIds[i]) {
                        unassigned = ArrayUtil.remove(activeGroup.adjacentIds[i], unassigned);
                    }
                }
            }
        }

        // If every id was filtered out, the slot stays empty and no stats change.
        if (unassigned.length > 0) {
            // The chosen id then indexes cityStats and counts, so both must have at least 55
            // entries.
            activeGroup.adjacentIds[idx] = unassigned[ArrayUtil.random(unassigned.length)];
            // 同步设置权值与其他属性（getCardWeight）
            cityStats[0][activeGroup.adjacentIds[idx]] = getCardWeight(cardId);
            // Row 1 and counts start again at 0, so the newly placed officer carries nothing over
            // from an earlier assignment.
            cityStats[1][activeGroup.adjacentIds[idx]] = 0;
            counts[activeGroup.adjacentIds[idx]] = 0;
        }
        ArrayUtil.cleanUp();
    }

    /**
     * 根据章节与槽位返回基础权重
     */
    protected static int getCardWeight(byte cardId) {
        // Rows are chapters 0 to 2 plus a shared row for later chapters, and columns are the six
        // toSlot slots. An empty entry keeps weight 1, a single value is used as is, and two
        // values are passed to randomBetween as bounds.
        byte[][][] heroGroup = {{new byte[]{3, 5}, new byte[]{1, 3}, new byte[]{9, 11}, new byte[0], new byte[0], new byte[]{12, 14}},
                {new byte[]{11, 13}, new byte[0], new byte[]{2, 4}, new byte[]{5, 7}, new byte[0], new byte[]{15, 17}},
                {new byte[]{16}, new byte[0], new byte[]{12, 14}, new byte[]{13, 15}, new byte[]{9, 11}, new byte[]{1, 3}},
                {new byte[]{1}, new byte[]{1}, new byte[]{1}, new byte[]{1}, new byte[]{1}, new byte[]{1}}};

        byte idx = (byte) toSlot(cardId);

        int weight = 1;

        byte chap = chapter;
        // Example: chapter 5 uses row 3, so every card gets weight 1.
        if (chap >= 3) {
            chap = 3;
        }

        if (heroGroup[chap][idx].length > 0) {
            if (heroGroup[chap][idx].length == 1) {
                weight = heroGroup[chap][idx][0];
            } else {
                // Example: in chapter 0, card 8 maps to slot 1, whose entry {1, 3} gives
                // randomBetween(1, 3). Card 22 maps to slot 3, which is empty, so its weight is 1.
                weight = ArrayUtil.randomBetween(heroGroup[chap][idx][0], heroGroup[chap][idx][1]);
            }
        }

        return weight;
    }

    /**
     * 将 id 转为槽位索引（0..5）
     */
    private static int toSlot(byte id) {
        // Any id outside these six maps to slot 0, the same slot as id 1.
        if (id == 1) {
            return 0;
        } else if (id == 8) {
            return 1;
        } else if (id == 11) {
            return 2;
        } else if (id == 22) {
            return 3;
        } else if (id == 28) {
            return 4;
        } else if (id == 32) {
            return 5;
        }

        return 0;
    }

    /**
     * 根据等级算出对应的阈值（二次递增）
     */
    static int levelThreshold(int level) {
        // Level 1 gives 50, level 2 gives 20 + 45 + 50 = 115, and level 3 gives 80 + 90 + 50 =
        // 220.
        return 20 * (level - 1) * (level - 1) + 45 * (level - 1) + 50;
    }

    /**
     * 按 unitTable[4] 的类别取基础费用
     */
    protected static int baseCost(byte unitId) {
        // unitTable[4] must hold a category from 0 to 3; category 2 returns 10000.
        int[] energyTable = new int[]{5000, 7000, 10000, 15000};
        return energyTable[unitTable[4][unitId]];
    }

    /**
     * 基于兵种类别与等级计算属性值：基础值 + 每级增量 * (等级 - 1)
     */
    protected static int statValue(byte tableIndex, byte unitId, int level) {
        byte[][][] table = {
                {{28, 12}, {26, 10}, {24, 8}, {30, 14}},
                {{80, 50}, {46, 26}, {44, 24}, {100, 65}}
        };

        // Example: tableIndex 0, category 1 and level 3 give 26 + 10 * 2 = 46. Units 55 and 56
        // ignore tableIndex, so at level 3 they give 44 + 24 * 2 = 92.
        int cal = 0;

        if (unitId == 55 || unitId == 56) {
            // 特殊兵种 55/56 固定使用第二张表的类别 2
            cal = table[1][2][0] + table[1][2][1] * (level - 1);
        } else {
            // 普通兵种：按 unitTable[1] 的类别取基础值与每级增量
            cal = table[tableIndex][unitTable[1][unitId]][0] + table[tableIndex][unitTable[1][unitId]][1] * (level - 1);
        }

        return cal;
    }

    /**
     * 按 unitTable[2] 的类别与等级计算属性值
     */
    protected static int calcDefense(byte unitId, int level) {
        // All categories start at 20 and differ only in the step. Example: category 0 at level 4
        // gives 20 + 7 * 3 = 41.
        short[][] table = {{20, 7}, {20, 6}, {20, 5}, {20, 8}};

        int lev = 0;

        if (unitId == 55 || unitId == 56) {
            // 特殊兵种 55/56 固定使用类别 2
            lev = table[2][0] + table[2][1] * (level - 1);
        } else {
            lev = table[unitTable[2][unitId]][0] + table[unitTable[2][unitId]][1] * (level - 1);
        }

        return lev;
    }

    /**
     * 按 unitTable[3] 的类别与等级计算属性值
     */
    protected static int calcMoveRange(byte unitId, int level) {
        // Start and step are equal in each row, so the result is start * level. Example: category
        // 3 at level 2 gives 10, and units 55 and 56 give 2 * level.
        short[][] table = {{4, 4}, {3, 3}, {2, 2}, {5, 5}};

        int lev = 0;

        if (unitId == 55 || unitId == 56) {
            lev = table[2][0] + table[2][1] * (level - 1);
        } else {
            lev = table[unitTable[3][unitId]][0] + table[unitTable[3][unitId]][1] * (level - 1);
        }

        return lev;
    }

    /**
     * 按 unitTable[0] 的类别与等级计算花费
     */
    protected static int calcCost(byte tableIndex, byte unitId, int level) {
        // Rows are tableIndex 0 or 1 and columns are the unitTable[0] category. Each entry is
        // {cost at level 1, increase per level}.
        short[][][] table = {{{7000, 560}, {6300, 490}, {5600, 350}, {7700, 630}},
                {{10000, 800}, {9000, 700}, {8000, 500}, {11000, 900}}};

        byte classIndex = 0;
        int lev = 0;

        if (unitId == 55 || unitId == 56) {

            classIndex = 2;
        } else {

            classIndex = unitTable[0][unitId];
        }

        // Example: tableIndex 1, category 3 and level 2 give 11000 + 900 = 11900.
        lev = table[tableIndex][classIndex][0] + (level - 1) * table[tableIndex][classIndex][1];

        return lev;
    }

    /**
     * 计算 Unit 所有城池的 ratingBonus 之和，上限 30000
     */
    protected static int totalCapacity(Unit unit) {
        int count = 0;
        for (byte i = 0; i < unit.neighbors.length; i++) {
            // A city adds to the sum only if its price is exactly 1300, 1700 or 2500.
            count += ratingBonus(unit.neighbors[i]);
        }

        // The cap is applied after summing. Example: eleven cities with bonus 3000 give 33000,
        // which is clamped to 30000.
        if (count > 30000) {
            count = 30000;
        }

        return count;
    }

    /**
     * 聚合 Unit 所有城池在 priceTable 中的数值
     */
    protected static int totalRating(Unit unit) {
        int totalEnergy = 0;
        for (byte i = 0; i < unit.neighbors.length; i++) {
            // Adds raw prices with no cap.
            totalEnergy += priceTable[unit.neighbors[i]];
        }

        return totalEnergy;
    }

    /**
     * 将城池数值档位转换为对应加成
     */
    protected static int ratingBonus(byte id) {
        // Only exact tier values earn a bonus. A price of 1500, which getCost puts in tier 1, gets
        // 0 here.
        switch (priceTable[id]) {
            case 1300:
                return 1600;
            case 1700:
                return 2200;
            case 2500:
                return 3000;
            default:
                return 0;
        }
    }

    /**
     * 返回给定等级的经验门槛
     */
    private static int expRequired(byte level) {
        // Indexed by level - 1, so level must be at least 1; level 1 needs 25.
        int[] expTable = {25, 38, 73, 91, 110, 129, 149, 168, 188, 208, 227, 228, 231, 236, 242, 249, 256, 264, 272, 280};

        // 超出表范围时返回最高级阈值
        if (level - 1 < expTable.length) {
            // Example: level 20 reads 280, and level 21 and above also return 280.
            return expTable[level - 1];
        } else {
            return expTable[expTable.length - 1];
        }
    }

    /**
     * 载入当前章节各势力的城池前置条件表
     */
    private static void loadRequiredCards(byte chapterIndex) {
        // 章节 3 及以后没有前置条件
        if (chapterIndex >= 3) {
            requiredCards = null;
            return;
        }
        byte[][][] reqTable;

        // 每章、每个势力的前置城池数组
        reqTable = new byte[][][]{{{6}, {5}, {9, 10, 12, 17}, {16, 21, 25, 30, 18}, {14, 19, 20, 15, 13, 7}, {26, 37, 27, 38, 31}},
                {{21, 17, 16, 9, 18, 12, 10}, {23, 33, 29, 24}, {2, 0, 5}, {3, 6, 4}, {20, 27, 38, 26, 37, 19, 31}},
                {{27, 20, 37, 19}, {31, 36, 35, 34}, {30, 25}, {21, 17, 18, 16, 10}, {9, 6, 2, 4, 5, 3}}
            };
        // The chosen row has one entry per faction, so activeIndex must stay below its length.
        requiredCards = reqTable[chapterIndex];
    }

    /**
     * Writes default or current values to records 1 to 40, except record 34, and leaves the store
     * open for saveGame to overwrite and close.
     */
    private void saveState() {

        // The store name and the seed field go to openStore, and any result other than 1 returns
        // before anything is written.
        if (ArrayUtil.openStore("ZWSG_SMS", seed) != 1) {
            return;
        }

        ArrayUtil.writeByte(cityOwnedFlag, 1);

        ArrayUtil.writeByte(chapter, 2);

        ArrayUtil.writeByte(activeIndex, 3);

        ArrayUtil.writeInt(Planner.turnCount, 4);

        ArrayUtil.writeBytes(new byte[]{0}, 5);

        ArrayUtil.writeInts(new int[2], 6, 2);

        ArrayUtil.writeInt(troops, 7);
        ArrayUtil.writeInt(money, 8);
        ArrayUtil.writeByte(troopLevel, 9);

        ArrayUtil.writeBytes(new byte[]{-1}, 10);

        ArrayUtil.writeBytes(new byte[]{-1}, 11);

        ArrayUtil.writeBytes(new byte[]{-1}, 12);

        ArrayUtil.writeBytes(poolOwners, 13);

        // Records 14 to 16 get zero-filled int arrays of the given lengths.
        ArrayUtil.writeInts(new int[57], 14, 57);

        ArrayUtil.writeInts(new int[57], 15, 57);

        ArrayUtil.writeInts(new int[3], 16, 3);
        ArrayUtil.writeBytes(new byte[flags.length], 17);

        ArrayUtil.writeBytes(gridA, 18);

        ArrayUtil.writeBytes(flagsA, 19);

        ArrayUtil.writeBytes(availability, 20);

        ArrayUtil.writeBytes(baseWeights, 21);

        ArrayUtil.writeBytes(bonusData, 22);

        ArrayUtil.writeBytes(new byte[6], 23);
        ArrayUtil.writeBytes(new byte[6], 24);
        ArrayUtil.writeBytes(new byte[6], 25);
        ArrayUtil.writeBytes(new byte[6], 26);
        ArrayUtil.writeBytes(new byte[6], 27);
        ArrayUtil.writeBytes(new byte[6], 28);

        ArrayUtil.writeBytes(new byte[55], 29);

        ArrayUtil.writeBytes(new byte[]{0}, 30);

        // Zero bytes the length of buffer, the same size that saveGame later writes to record 31.
        ArrayUtil.writeBytes(new byte[buffer.length], 31);

        ArrayUtil.writeByte(difficultyLevel, 32);

        ArrayUtil.writeByte(hasAlly, 33);

        ArrayUtil.writeByte(eventFlag, 35);

        ArrayUtil.writeBytes(new byte[3], 36);

        ArrayUtil.writeBytes(new byte[]{0}, 37);

        ArrayUtil.writeBytes(cooldowns, 38);

        ArrayUtil.writeInts(levels, 39, levels.length);

        ArrayUtil.writeByte(allyFlag, 40);

    }

    /**
     * Records 32, 33, 36 and 40 are not rewritten here, so they keep the values saveState wrote.
     */
    private void saveGame() {
        // 先写入默认记录
        saveState();

        // 以下保存当前的玩家与游戏数据，写入与 saveState() 相同的记录编号
        cityOwnedFlag = 1;

        ArrayUtil.writeByte(cityOwnedFlag, 1);

        ArrayUtil.writeByte(chapter, 2);

        ArrayUtil.writeByte(activeIndex, 3);

        ArrayUtil.writeInt(Planner.turnCount, 4);

        // A null usedFlags falls back to the same single zero byte that saveState writes.
        if (Scenario.usedFlags != null) {
            ArrayUtil.writeBytes(Scenario.usedFlags, 5);
        } else {
            ArrayUtil.writeBytes(new byte[]{0}, 5);
        }

        ArrayUtil.writeInts(Planner.timingPair, 6, 2);

        ArrayUtil.writeInt(troops, 7);
        ArrayUtil.writeInt(money, 8);
        ArrayUtil.writeByte(troopLevel, 9);

        GameData self = this;

        // groupOwners[i] is the fixed number of groups[i], so the tables below name owners
        // independently of array position, which shifts as groups are added or removed.
        self.groupOwners = new byte[groups.length];
        for (byte i = 0; i < self.groupOwners.length; i++) {
            self.groupOwners[i] = indexOfGroup(groups[i]);
        }
        // Maps each of 39 city ids to its owner's number; -1 marks a city no faction holds.
        itemIds = new byte[39];
        for (byte i = 0; i < itemIds.length; i++) {
            itemIds[i] = -1;
        }

        self.freeOwners = new byte[55];
        for (byte i = 0; i < self.freeOwners.length; i++) {
            self.freeOwners[i] = -1;
        }

        for (byte i = 0; i < groups.length; i++) {
            for (byte j = 0; j < groups[i].neighbors.length; j++) {
                // City ids must be below 39 and officer ids from 0 to 54 to index these tables.
                itemIds[groups[i].neighbors[j]] = self.groupOwners[i];
            }

            for (byte j = 0; j < groups[i].adjacentIds.length; j++) {
                self.freeOwners[groups[i].adjacentIds[j]] = self.groupOwners[i];
            }
        }

        // Shares the activeGroup.adjacentIds array, so record 13 stores activeGroup's slots.
        self.poolOwners = activeGroup.adjacentIds;

        ArrayUtil.writeBytes(itemIds, 10);

        ArrayUtil.writeBytes(freeOwners, 11);

        ArrayUtil.writeBytes(groupOwners, 12);

        ArrayUtil.writeBytes(poolOwners, 13);

        ArrayUtil.writeInts(cityStats[0], 14, cityStats[0].length);

        ArrayUtil.writeInts(cityStats[1], 15, cityStats[1].length);

        ArrayUtil.writeInts(counters, 16, 3);

        ArrayUtil.writeBytes(flags, 17);

        gridA[chapter] = 1;

        for (byte i = 0; i < 2; i++) {
            // For each of the chapter's two cityOrder entries, (chapter % 3) << 1 selects the pair
            // and chapter / 3 adds blocks of cityOrder.length. Example: chapter 4 reads positions
            // 2 and 3 and adds one block. The officer's weight is narrowed to a byte.
            availability[(screen.cityOrder[(chapter % 3 << 1) + i] + (screen.cityOrder.length) * (chapter / 3))] = (byte) cityStats[0][screen.cityOrder[(chapter % 3 << 1) + i]];
        }

        ArrayUtil.writeBytes(gridA, 18);

        ArrayUtil.writeBytes(flagsA, 19);

        ArrayUtil.writeBytes(availability, 20);

        ArrayUtil.writeBytes(baseWeights, 21);

        ArrayUtil.writeBytes(bonusData, 22);

        // The six cellMap rows replace the zero rows that saveState wrote to records 23 to 28.
        ArrayUtil.writeBytes(screen.cellMap[0], 23);
        ArrayUtil.writeBytes(screen.cellMap[1], 24);
        ArrayUtil.writeBytes(screen.cellMap[2], 25);
        ArrayUtil.writeBytes(screen.cellMap[3], 26);
        ArrayUtil.writeBytes(screen.cellMap[4], 27);
        ArrayUtil.writeBytes(screen.cellMap[5], 28);

        ArrayUtil.writeBytes(lootTable, 29);

        ArrayUtil.writeBytes(blocked, 30);

        ArrayUtil.writeBytes(buffer, 31);

        ArrayUtil.writeByte(eventFlag, 35);

        ArrayUtil.writeBytes(pending, 37);

        ArrayUtil.writeBytes(cooldowns, 38);

        ArrayUtil.writeInts(levels, 39, levels.length);

        // This is the only close; saveState leaves the store open.
        ArrayUtil.finish();
    }

    /*
     * Keeps a strategy campaign's state, mostly in static fields, and moves it to and from numbered
     * record slots through ArrayUtil. loadState restores the slots. When slot 1 holds 1, it also
     * rebuilds the chapter's unit groups from the saved owner arrays. initLevel instead seeds a fresh
     * chapter from hard-coded per-chapter tables. beginTurn and finishRound bracket a command phase
     * through mode, commandRow and flags. sendReport sends a confirmation message for the chosen
     * confirmKind, and handleMenuAction then applies the matching change and writes back only the
     * slots it touched, each sequence opened by saveState() and closed by ArrayUtil.finish().
     */

    // Restores the saved game; slot 1 tells whether a campaign is in progress.
    private void loadState() {
        // Every slot access in this class begins with saveState() and ends with
        // ArrayUtil.finish(), and loading follows the same pattern.
        saveState();
        cityOwnedFlag = ArrayUtil.readByte(1);
        // Slots 2 to 17 and 23 to 30 are read only for a campaign in progress; otherwise those
        // fields keep the values they had before this call.
        if (cityOwnedFlag == 1) {
            chapter = ArrayUtil.readByte(2);
            activeIndex = ArrayUtil.readByte(3);
            Planner.turnCount = ArrayUtil.readInt(4);
            Scenario.usedFlags = ArrayUtil.readBytes(5);
            Planner.timingPair = ArrayUtil.readIntArray(6, 2);
            troops = ArrayUtil.readInt(7);
            money = ArrayUtil.readInt(8);
            troopLevel = ArrayUtil.readByte(9);
            itemIds = ArrayUtil.readBytes(10);
            freeOwners = ArrayUtil.readBytes(11);
            groupOwners = ArrayUtil.readBytes(12);
            poolOwners = ArrayUtil.readBytes(13);
            (cityStats = new int[2][])[0] = ArrayUtil.readIntArray(14, 57);
            cityStats[1] = ArrayUtil.readIntArray(15, 57);
            counters = ArrayUtil.readIntArray(16, 3);
            flags = ArrayUtil.readBytes(17);
            // The six map rows sit in consecutive slots 23 to 28, so screen.cellMap must already
            // have at least six rows.
            screen.cellMap[0] = ArrayUtil.readBytes(23);
            screen.cellMap[1] = ArrayUtil.readBytes(24);
            screen.cellMap[2] = ArrayUtil.readBytes(25);
            screen.cellMap[3] = ArrayUtil.readBytes(26);
            screen.cellMap[4] = ArrayUtil.readBytes(27);
            screen.cellMap[5] = ArrayUtil.readBytes(28);
            lootTable = ArrayUtil.readBytes(29);
            // A null from slot 30 is replaced with an empty array, so code reading blocked.length
            // does not meet null.
            if ((blocked = ArrayUtil.readBytes(30)) == null) {
                blocked = new byte[0];
            }
        }
        // Slots 18 to 22 and 31 to 40 are read on every load, whether or not slot 1 marks a
        // campaign.
        gridA = ArrayUtil.readBytes(18);
        flagsA = ArrayUtil.readBytes(19);
        availability = ArrayUtil.readBytes(20);
        baseWeights = ArrayUtil.readBytes(21);
        bonusData = ArrayUtil.readBytes(22);
        buffer = ArrayUtil.readBytes(31);
        difficultyLevel = ArrayUtil.readByte(32);
        hasAlly = ArrayUtil.readByte(33);
        eventFlag = ArrayUtil.readByte(35);
        guardFlags = ArrayUtil.readBytes(36);
        if ((pending = ArrayUtil.readBytes(37)) == null) {
            pending = new byte[0];
        }
        cooldowns = ArrayUtil.readBytes(38);
        // The read length comes from the current levels array, six entries as first allocated.
        levels = ArrayUtil.readIntArray(39, levels.length);
        allyFlag = ArrayUtil.readByte(40);
        if (cityOwnedFlag == 1) {
            // Each chapter owns two cities at cityOrder positions (chapter % 3) * 2 and the next.
            // For chapter 4, these are positions 2 and 3, and their availability entries are
            // offset by cityOrder.length * 1. The restored row 0 values of those two cities are
            // overwritten.
            for (byte index = 0; index < 2; index++) {
                cityStats[0][screen.cityOrder[(chapter % 3 << 1) + index]] = availability[screen.cityOrder[(chapter % 3 << 1) + index]
                        + screen.cityOrder.length * (chapter / 3)];
            }
            // canAct and attackPower are 1 only after a campaign has been restored, and 0
            // otherwise.
            canAct = 1;
            attackPower = 1;
            GameData game = this;
            // Art, map, cards and sensor data are prepared before Scenario.loadScenario, in the
            // same order initLevel uses.
            loadMeetingArt();
            game.loadScenarioMap(chapter);
            loadRequiredCards(chapter);
            Sensor.prepare(chapter);
            counts = new int[57];
            Scenario.loadScenario(chapter, activeIndex);
            GameData copy = game;
            // Groups are rebuilt in saved order: codes 0 to 7 each create their matching group
            // with empty neighbors and adjacentIds, and any other code is skipped. Unlike
            // initLevel, no neighbor lists are restored here.
            groups = new Unit[0];
            for (byte index = 0; index < copy.groupOwners.length; index++) {
                if (copy.groupOwners[index] == 0) {
                    (groupOne = new Unit()).neighbors = new byte[0];
                    groupOne.adjacentIds = new byte[0];
                    addGroup(groupOne);
                } else if (copy.groupOwners[index] == 1) {
                    (cavalryGroup = new Unit()).neighbors = new byte[0];
                    cavalryGroup.adjacentIds = new byte[0];
                    addGroup(cavalryGroup);
                } else if (copy.groupOwners[index] == 2) {
                    (archerGroup = new Unit()).neighbors = new byte[0];
                    archerGroup.adjacentIds = new byte[0];
                    addGroup(archerGroup);
                } else if (copy.groupOwners[index] == 3) {
                    (groupFour = new Unit()).neighbors = new byte[0];
                    groupFour.adjacentIds = new byte[0];
                    addGroup(groupFour);
                } else if (copy.groupOwners[index] == 4) {
                    (groupFive = new Unit()).neighbors = new byte[0];
                    groupFive.adjacentIds = new byte[0];
                    addGroup(groupFive);
                } else if (copy.groupOwners[index] == 5) {
                    (groupSix = new Unit()).neighbors = new byte[0];
                    groupSix.adjacentIds = new byte[0];
                    addGroup(groupSix);
                } else if (copy.groupOwners[index] == 6) {
                    (groupSeven = new Unit()).neighbors = new byte[0];
                    groupSeven.adjacentIds = new byte[0];
                    addGroup(groupSeven);
                } else if (copy.groupOwners[index] == 7) {
                    (groupEight = new Unit()).neighbors = new byte[0];
                    groupEight.adjacentIds = new byte[0];
                    addGroup(groupEight);
                }
            }
            (activeGroup = new Unit()).adjacentIds = copy.poolOwners;
            activeGroup.neighbors = new byte[]{1, 8, 11, 22, 28, 32};
            // A non-negative entry names the owning group code, which groupByIndex resolves; the loop
            // index is the position handed to Scenario.
            for (byte index = 0; index < copy.freeOwners.length; index++) {
                if (copy.freeOwners[index] >= 0) {
                    Scenario.giveSkill(groupByIndex(copy.freeOwners[index]), index);
                }
            }
            for (byte index = 0; index < itemIds.length; index++) {
                if (itemIds[index] >= 0) {
                    Scenario.giveAttribute(groupByIndex(itemIds[index]), index);
                }
            }
        } else {
            // Without a saved campaign, both action flags are cleared.
            canAct = 0;
            attackPower = 0;
        }
        ArrayUtil.finish();
    }

    /**
     * When flag is 1, the chapter's two cities take their availability values after the tables are
     * built, as in loadState.
     */
    private void initLevel(byte flag) {
        loadMeetingArt();
        loadScenarioMap(GameData.chapter);
        loadRequiredCards(GameData.chapter);
        Sensor.prepare(GameData.chapter);
        byte chapter = GameData.chapter;
        GameData game = this;
        int[][] stats = new int[2][];
        // The two chapter-0 tables differ only at indices 2 and 3 (7 and 8 against 5 and 4). These
        // are the same two entries the confirmKind 0 reward sets.
        if (chapter == 0) {
            if (game.difficultyLevel == 1) {
                stats[0] = new int[]{1, 1, 7, 8, 15, 15, 1, 1, 1, 1, 1, 1, 1, 6, 1, 4, 2, 1, 10, 9, 1, 1, 9, 10, 5, 14, 8,
                        3, 14, 3, 2, 11, 5, 6, 1, 1, 1, 8, 4, 1, 1, 7, 1, 1, 1, 1, 1, 1, 13, 1, 12, 11, 1, 8, 3, 1, 1};
            } else {
                stats[0] = new int[]{1, 1, 5, 4, 15, 15, 1, 1, 1, 1, 1, 1, 1, 6, 1, 4, 2, 1, 10, 9, 1, 1, 9, 10, 5, 14, 8,
                        3, 14, 3, 2, 11, 5, 6, 1, 1, 1, 8, 4, 1, 1, 7, 1, 1, 1, 1, 1, 1, 13, 1, 12, 11, 1, 8, 3, 1, 1};
            }
        } else if (chapter == 1) {
            stats[0] = new int[]{16, 16, 1, 1, 20, 20, 2, 1, 1, 1, 5, 6, 1, 1, 1, 1, 1, 3, 19, 1, 15, 9, 18, 18, 1, 16, 3,
                    1, 17, 1, 1, 16, 5, 5, 13, 2, 11, 5, 1, 2, 14, 1, 8, 7, 7, 8, 6, 4, 16, 4, 17, 17, 14, 5, 3, 1, 1};
        } else if (chapter == 2) {
            stats[0] = new int[]{19, 20, 16, 16, 1, 1, 1, 1, 2, 2, 6, 6, 1, 15, 1, 9, 9, 1, 1, 1, 1, 17, 1, 1, 14, 1, 12,
                    13, 1, 14, 13, 1, 10, 11, 17, 3, 17, 8, 15, 3, 18, 15, 4, 5, 7, 4, 7, 1, 1, 1, 1, 1, 18, 5, 1, 1, 1};
        } else {
            stats[0] = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 2,
                    1, 2, 2, 3, 1, 3, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 2, 2, 1, 2, 1, 1, 1};
        }
        stats[1] = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Both rows are fresh arrays, so values from a previous chapter are discarded.
        cityStats = stats;
        counts = new int[57];
        Planner.selectTiming(GameData.chapter);
        byte chapterIndex = GameData.chapter;
        GameData copy = this;
        // Each chapter builds its own groups with neighbors and adjacentIds. The order of the
        // groups array matters, because groups[0] marks buffer below. Chapters 3 to 5 share group
        // definitions and differ only in which group comes first.
        switch(chapterIndex) {
            case 0:
                (groupFive = new Unit()).neighbors = new byte[]{4};
                groupFive.adjacentIds = new byte[]{0, 1, 34, 40};
                (groupSeven = new Unit()).neighbors = new byte[]{14, 15, 19, 20, 26, 27, 31, 37, 38, 13};
                groupSeven.adjacentIds = new byte[]{4, 5, 18, 19, 22, 23, 25, 28, 31, 48, 50, 51};
                (groupFour = new Unit()).neighbors = new byte[]{5, 9, 10, 12, 16, 17, 18, 21, 25, 30};
                groupFour.adjacentIds = new byte[]{2, 3, 13, 15, 16, 24, 27, 29, 30, 32, 33, 37, 38, 41, 53, 54, 26};
                (groupEight = new Unit()).neighbors = new byte[]{6};
                groupEight.adjacentIds = new byte[]{12, 21};
                groups = new Unit[]{groupFive, groupSeven, groupFour, groupEight};
                break;
            case 1:
                (groupFour = new Unit()).neighbors = new byte[]{25};
                groupFour.adjacentIds = new byte[]{2, 3, 15, 16};
                (groupFive = new Unit()).neighbors = new byte[]{4, 3};
                groupFive.adjacentIds = new byte[]{0, 20, 34, 40};
                (groupSeven = new Unit()).neighbors = new byte[]{20, 19, 26, 27, 31, 37, 38};
                groupSeven.adjacentIds = new byte[]{4, 5, 18, 22, 23, 25, 28, 31, 48};
                (groupOne = new Unit()).neighbors = new byte[]{9, 10, 16, 17};
                groupOne.adjacentIds = new byte[]{6, 17, 26, 32, 33, 47, 49};
                (archerGroup = new Unit()).neighbors = new byte[]{23, 24, 29, 33};
                archerGroup.adjacentIds = new byte[]{10, 11, 37, 53, 42, 43, 44, 45, 46};
                (groupSix = new Unit()).neighbors = new byte[]{5, 0, 2};
                groupSix.adjacentIds = new byte[]{21, 36};
                (cavalryGroup = new Unit()).neighbors = new byte[]{12, 18};
                cavalryGroup.adjacentIds = new byte[]{8, 9, 19, 35, 39};
                groups = new Unit[]{groupFour, groupFive, groupSeven, groupOne, archerGroup, groupSix, cavalryGroup};
                break;
            case 2:
                (groupSeven = new Unit()).neighbors = new byte[]{26};
                groupSeven.adjacentIds = new byte[]{4, 5, 22, 23};
                (groupFour = new Unit()).neighbors = new byte[]{30, 25, 21, 17, 18, 16, 9, 10};
                groupFour.adjacentIds = new byte[]{2, 3, 13, 15, 16, 24, 26, 27, 29, 30, 32, 33, 38};
                (groupFive = new Unit()).neighbors = new byte[]{4, 3, 5};
                groupFive.adjacentIds = new byte[]{0, 34, 40, 52};
                (archerGroup = new Unit()).neighbors = new byte[]{36, 35, 34, 31};
                archerGroup.adjacentIds = new byte[]{10, 11, 37, 42, 43, 44, 45, 46, 53};
                (groupSix = new Unit()).neighbors = new byte[]{2};
                groupSix.adjacentIds = new byte[]{21, 36};
                (cavalryGroup = new Unit()).neighbors = new byte[]{20, 19, 27};
                cavalryGroup.adjacentIds = new byte[]{8, 9, 19, 20, 35, 39};
                groups = new Unit[]{groupSeven, groupFour, groupFive, archerGroup, groupSix, cavalryGroup};
                break;
            default:
                (groupFive = new Unit()).neighbors = new byte[]{5, 3, 14};
                groupFive.adjacentIds = new byte[]{0, 1, 34, 40, 52, 20};
                (groupFour = new Unit()).neighbors = new byte[]{25, 21, 18};
                groupFour.adjacentIds = new byte[]{2, 3, 16, 15, 27, 29, 24, 38};
                (groupSeven = new Unit()).neighbors = new byte[]{26, 27, 36, 37, 38, 31};
                groupSeven.adjacentIds = new byte[]{4, 5, 22, 23, 51, 50, 31, 48};
                (groupOne = new Unit()).neighbors = new byte[]{2, 9, 16, 17};
                groupOne.adjacentIds = new byte[]{32, 33, 26, 49, 6, 17};
                (groupSix = new Unit()).neighbors = new byte[]{0};
                groupSix.adjacentIds = new byte[]{21, 36};
                (groupEight = new Unit()).neighbors = new byte[]{6};
                groupEight.adjacentIds = new byte[]{12};
                (cavalryGroup = new Unit()).neighbors = new byte[]{12, 20, 15, 4, 7, 13, 19};
                cavalryGroup.adjacentIds = new byte[]{19, 9, 8, 35, 39};
                (archerGroup = new Unit()).neighbors = new byte[]{34, 29, 30, 23, 33, 35, 24};
                archerGroup.adjacentIds = new byte[]{37, 53, 10, 11, 46, 44, 43, 42, 45};
                switch(chapterIndex) {
                    case 3:
                        groups = new Unit[]{groupFive, groupFour, groupSeven, groupOne, groupSix, groupEight, cavalryGroup, archerGroup};
                        break;
                    case 4:
                        groups = new Unit[]{groupFour, groupFive, groupSeven, groupOne, groupSix, groupEight, cavalryGroup, archerGroup};
                        break;
                    case 5:
                        groups = new Unit[]{groupSeven, groupFive, groupFour, groupOne, groupSix, groupEight, cavalryGroup, archerGroup};
                }
        }

        (activeGroup = new Unit()).adjacentIds = new byte[]{-1, -1, -1, -1, -1, -1};
        activeGroup.neighbors = new byte[]{1, 8, 11, 22, 28, 32};
        copy.poolOwners = new byte[]{-1, -1, -1, -1, -1, -1};
        // The campaign counters reset: the scenario starts at index 0, troops and troopLevel are 0,
        // and money starts at 5000.
        activeIndex = 0;
        Planner.turnCount = 0;
        Scenario.loadScenario(GameData.chapter, activeIndex);
        blocked = new byte[0];
        troops = 0;
        troopLevel = 0;
        money = 5000;
        counters = new int[3];
        // Six empty rows of six cells, matching the six map slots loadState reads.
        screen.cellMap = new byte[6][6];
        // flags is cleared in place, so it keeps its current length.
        for(byte index = 0; index < flags.length; ++index) {
            flags[index] = 0;
        }

        // Fifty-five entries, the same size as buffer.
        lootTable = new byte[55];
        cityOwnedFlag = 0;
        pending = new byte[0];
        eventFlag = 0;
        // Only this chapter's gridA entry is cleared; gridA has six entries, one per chapter.
        gridA[GameData.chapter] = 0;
        if (flag == 1) {
            for(byte index = 0; index < 2; ++index) {
                cityStats[0][screen.cityOrder[(GameData.chapter % 3 << 1) + index]] = availability[screen.cityOrder[(GameData.chapter % 3 << 1) + index] + screen.cityOrder.length * (GameData.chapter / 3)];
            }
        }

        // Only entries for the first group's ids become 1, and marks from earlier chapters stay.
        // In chapter 0 the first group is groupFive, which marks 0, 1, 34 and 40.
        for(byte index = 0; index < groups[0].adjacentIds.length; ++index) {
            buffer[groups[0].adjacentIds[index]] = 1;
        }

    }

    /**
     * Mode 3 opens the command phase for the given row, starting at column 0, and resets the panel
     * counter.
     */
    protected static void beginTurn(byte row, boolean started) {
        mode = 3;
        GameData.commandRow = row;
        commandCol = 0;
        GameData.battleStarted = started;
        Display.panelCounter = 0;
    }

    /**
     * The finished row is marked in flags, and mode returns to 0 with the row, column and battle
     * flag cleared.
     */
    protected static void finishRound() {
        flags[commandRow] = 1;
        commandRow = 0;
        commandCol = 0;
        battleStarted = false;
        mode = 0;
        Display.panelCounter = 0;
    }

    /**
     * confirmKind picks the entry used from cityStatsTmp or idsB and from both code arrays. After
     * sending, confirmState 1 records that a request is out.
     */
    private void sendReport() {
        if (AssetLoader.getPlatform() == 0) {
            String[] strings = screen.getInfoStrings(cityStatsTmp[confirmKind]);
            // The message text is built from the info strings, account and the two kind codes, and
            // it goes to the address in strings[1].
            String report = (new StringBuffer()).append(strings[0]).append(" 58 ").append(account).append(" Z600 ").append(strings[2]).append(" ").append(strings[3]).append(" ").append(strings[4]).append(" ").append(strings[5]).append(" ").append(strings[8]).append(" ").append(codesB[confirmKind]).append(" ").append(codesA[confirmKind]).append(" Z600").toString();
            confirmState = 1;
            connection.send(strings[1], report, null);
        } else {
            // On other platforms the ready-made info for idsB[confirmKind] supplies both the
            // address and the message.
            String[] strings = screen.assetLoader.loadInfo(idsB[confirmKind], 58);
            confirmState = 1;
            connection.send(strings[1], strings[0], null);
        }
    }

    /**
     * confirmState is 2 when declined; when accepted it is 3 during handling and 4 once the kind's
     * change is applied. Kinds 0 to 6 each save only the slots they alter.
     */
    public final void handleMenuAction(boolean confirmed) {
        if (confirmed) {
            confirmState = 3;
            GameData game = this;
            switch(confirmKind) {
                case 0:
                    // Difficulty 1 raises cities 2 and 3 to 7 and 8, as in initLevel's
                    // difficulty-1 chapter-0 table, then writes slots 32, 21, 14 and 15.
                    game.difficultyLevel = 1;
                    game.confirmState = 4;
                    cityStats[0][2] = 7;
                    cityStats[0][3] = 8;
                    GameData copy = game;
                    game.saveState();
                    ArrayUtil.writeByte(copy.difficultyLevel, 32);
                    ArrayUtil.writeBytes(baseWeights, 21);
                    ArrayUtil.writeInts(cityStats[0], 14, cityStats[0].length);
                    ArrayUtil.writeInts(cityStats[1], 15, cityStats[1].length);
                    ArrayUtil.finish();
                    return;
                case 1:
                    // Adds 300000 to money and writes only slot 8.
                    money += 300000;
                    game.confirmState = 4;
                    copy = game;
                    game.saveState();
                    ArrayUtil.writeInt(money, 8);
                    ArrayUtil.finish();
                    return;
                case 2:
                    // cityGrid gets a copy of backupBuffer, so later edits to cityGrid leave the
                    // backup unchanged for another restore.
                    cityGrid = new byte[backupBuffer.length];
                    System.arraycopy(backupBuffer, 0, cityGrid, 0, backupBuffer.length);

                    // Each enemy's hp and animTimer are reset from maxHp and spareS,
                    // and its ammo is set to 5.
                    for(byte index = 0; index < Battle.enemyActors.length; ++index) {
                        Battle.enemyActors[index].hp = Battle.enemyActors[index].maxHp;
                        Battle.enemyActors[index].ammo = 5;
                        Battle.enemyActors[index].animTimer = Battle.enemyActors[index].spareS;
                    }

                    for(byte index = 0; index < Battle.partyActors.length; ++index) {
                        Battle.partyActors[index].energy = 0;
                    }

                    game.battleModel.opponent.energy = 0;
                    game.battleModel.loadEnemy(lastItem);
                    game.battleModel.resetOpponent();
                    battleCounter = 0;
                    action2 = 3;
                    battleTimer = 60;
                    Battle.activeActor.roundsWon = 0;
                    game.battleModel.opponent.roundsWon = 0;
                    game.busy = false;
                    // Scaled to 0..90 by multiplying before dividing: hp 50 with
                    // maxHp 100 gives 90 * 50 / 100 = 45.
                    game.screen.cameraX = 90 * Battle.activeActor.hp / Battle.activeActor.maxHp;
                    game.screen.cameraY = 90 * game.battleModel.opponent.hp / game.battleModel.opponent.maxHp;
                    // An actor that still has ammo gets clearedFlag set and spareI4 zeroed; the
                    // same check is then applied to the opponent.
                    if (Battle.activeActor.ammo > 0) {
                        Battle.activeActor.clearedFlag = true;
                        Battle.activeActor.spareI4 = 0;
                    }

                    if (game.battleModel.opponent.ammo > 0) {
                        game.battleModel.opponent.clearedFlag = true;
                        game.battleModel.opponent.spareI4 = 0;
                    }

                    SkillEffects.applyBattleSkills(Battle.activeActor, game.battleModel.opponent);
                    // This kind changes only battle state and writes no slot.
                    game.confirmState = 4;
                    return;
                case 3:
                    // Marks the guard flag for this chapter's group of three and sets eventFlag.
                    guardFlags[chapter % 3] = 1;
                    eventFlag = 1;

                    // Pairs are applied in order: pending {2, 1, 4, 1} sets baseWeights[2] and
                    // baseWeights[4] to 1; a later pair for the same index wins.
                    for(byte index = 0; index < pending.length; index += 2) {
                        baseWeights[pending[index]] = pending[index + 1];
                    }

                    // pending is emptied before it is written, so slot 37 then stores an empty
                    // array.
                    pending = new byte[0];
                    game.confirmState = 4;
                    copy = game;
                    game.saveState();
                    ArrayUtil.writeBytes(baseWeights, 21);
                    ArrayUtil.writeByte(eventFlag, 35);
                    ArrayUtil.writeBytes(guardFlags, 36);
                    ArrayUtil.writeBytes(pending, 37);
                    ArrayUtil.finish();
                    return;
                case 4:
                    // Sets the ally marker and writes only slot 33.
                    game.hasAlly = 1;
                    game.confirmState = 4;
                    copy = game;
                    game.saveState();
                    ArrayUtil.writeByte(copy.hasAlly, 33);
                    ArrayUtil.finish();
                    return;
                case 5:
                    troops += 50000;
                    // cooldowns counts how many times this reward was taken in the current
                    // chapter.
                    cooldowns[chapter]++;
                    if (troopLevel < levelTable.length - 1) {
                        troopLevel++;
                    }

                    // From troops 10000: the first use gives troops 60000 and count 1, so levels =
                    // 50000 + 60000 - 50000 = 60000. A second use gives troops 110000 and count 2,
                    // so levels = 100000 + 110000 - 50000 = 160000.
                    levels[chapter] = cooldowns[chapter] * 50000 + troops - 50000;
                    game.confirmState = 4;
                    copy = game;
                    game.saveState();
                    ArrayUtil.writeInt(troops, 7);
                    ArrayUtil.writeByte(troopLevel, 9);
                    ArrayUtil.writeBytes(cooldowns, 38);
                    ArrayUtil.writeInts(levels, 39, levels.length);
                    ArrayUtil.finish();
                    return;
                case 6:
                    // Sets allyFlag and writes only slot 40.
                    allyFlag = 1;
                    game.confirmState = 4;
                    copy = game;
                    game.saveState();
                    ArrayUtil.writeByte(allyFlag, 40);
                    ArrayUtil.finish();
                    return;
                case 7:
                    // buildTargetList runs first, and cityUnits is then read as the list of cities
                    // to raise.
                    game.buildTargetList();
                    game.confirmState = 4;

                    for(int i = 0; i < cityUnits.length; ++i) {
                        // Each listed city gains 5 in row 0, capped at 20: 12 becomes 17 and 17
                        // becomes 20. A city listed twice gains twice.
                        cityStats[0][cityUnits[i]] = cityStats[0][cityUnits[i]] + 5 >= 20 ? 20 : cityStats[0][cityUnits[i]] + 5;
                    }

                    // Saved through saveGame rather than slot-by-slot writes.
                    game.saveGame();
                    return;
            }
        } else {
            // Declining only records state 2 and changes no game data.
            confirmState = 2;
        }

    }
}
