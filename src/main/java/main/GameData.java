/*
 * Holds the game's shared state, mostly as static fields and fixed lookup tables, and changes the
 * game state with matching background music. The constructor opens a message connection, sizes the
 * viewport, prepares the engine and enters state 0 through setState. setState is the one path for
 * a state change shown here: it stores the value, clears actionBuffer, runs the Engine hooks for
 * states 3 and 22, picks music through playStateMusic and playTrack, may start a turn for state
 * 42, and resets Input. Because state, currentTrack and the player are static, every instance and
 * caller sees the same current state and music.
 */
package main;

import unnamed.Input;
import unnamed.MessageConnection;
import unnamed.MidiPlayer;
import unnamed.Viewport;

public final class GameData {
    Engine engine;
    Viewport viewport;
    /**
     * One player shared by every static music call; playTrack reads its player field to tell
     * whether anything is loaded.
     */
    protected static MidiPlayer helper = new MidiPlayer();
    /**
     * Current game state, written in this code only by setState; playStateMusic switches on it.
     */
    protected static byte state;
    /**
     * Checked first in state 32: the value 27 selects track 0 before homeState is looked at.
     */
    private static byte cancelCode;
    /**
     * Checked in state 32 only when cancelCode is not 27: the value 11 reuses the state 11 track
     * from damageTable.
     */
    protected static byte homeState;
    protected static byte chapter;
    protected static byte mode;
    /**
     * Cleared to 0 by every setState call, so nothing in it survives a state change.
     */
    protected static short actionBuffer;
    protected byte secondTick;
    protected static int baseMorale;
    protected static boolean dirty;
    protected static int cursorCol;
    protected static boolean paused = false;
    protected static int moraleBase;
    protected static byte flag;
    protected static boolean ready;
    protected static byte kind;
    protected static int fatigueBase;
    protected static int bonus;
    protected static boolean loaded;
    protected static int index;
    protected static byte lastItem;
    protected static byte activeIndex;
    protected static int gold;
    protected static byte cityLevel;
    protected static int exp;
    /**
     * 23 entries; setState reads flags[17], which must be 0 for the state 42 turn start.
     */
    protected static byte[] flags = new byte[23];
    protected static byte commandRow;
    protected static byte commandCol;
    protected static boolean battleStarted;
    Planner battle;
    Battle battleModel;
    static short battleTimer;
    private byte animTick;
    static byte action2;
    static int battleCounter;
    byte coins;
    /**
     * Starts at 0, so the first request for track 0 plays only if the player has nothing loaded.
     */
    private static int currentTrack;
    // Music track per entry, picked by lastSelect
    private static byte[] damageTable = {3, 4, 3, 2, 4, 5};
    private byte action;
    private static byte lastSelect;
    protected static byte pendingState2;
    byte attackPower;
    byte canAct;
    /**
     * The second layout holds ten ids against nine and differs from the first only by adding id 1.
     */
    byte[][] menuLayout = {{0, 2, 3, 4, 5, 6, 7, 9, 8}, {0, 1, 2, 3, 4, 5, 6, 7, 9, 8}};
    protected byte attackBase;
    protected byte cancelWait;
    int moveCounter;
    int randomRate;
    byte[] cityOrder;
    byte[] cityCursor;
    byte pathPos;
    private byte[][] cityChoices = {{40, 60}, {30, 60}, {20, 50}, {10, 40}, {10, 30}, {0, 20}};
    byte[] targetList;
    byte exp2;
    byte armour;
    byte cursorX;
    private boolean useItem;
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
    boolean battleEnded;
    int offsetY;
    byte dialogState;
    byte choiceState;
    byte ammo;
    protected static String[][][] meetingTexts;
    private static String[][][] afterWarKnight;
    private static String[][][] afterWarCavalry;
    private static String[][][] afterWarLord;
    protected static byte unitCursorB;
    protected static byte recruitState;
    protected static boolean recruitReady;
    protected static byte[] cityUnits;
    protected byte selA;
    protected byte selB;
    protected byte slot3;
    protected byte listIndex;
    protected byte listScroll;
    protected byte itemIndex;
    static byte gradeJ;
    static byte gradeK;
    static byte gradeL;
    static byte gradeM;
    static byte gradeN;
    protected byte battleStep;
    protected static byte currentTile;
    protected static byte[] equipSlots;
    protected static byte[] bagList;
    protected static byte[] cityIndexes;
    protected static byte[] cityGrid;
    private static byte[] backupBuffer;
    protected static byte[] menuCursor2;
    protected static byte partyIndex;
    protected static byte spareR;
    protected static byte menuCursor;
    protected static byte menuSub;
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
    protected byte hpX;
    protected byte hpY;
    private String[] itemNames;
    private boolean lastItemLost;
    private int attackerLoss;
    private int bonusB;
    static byte[] squadSizes = {1, 1, 1, 1};
    private byte actionStep;
    protected static byte[] candidateTargets;
    protected static byte pendingAction;
    static byte menuAction;
    static byte menuSelect;
    protected byte subCursor;
    private byte[] spawnSteps = {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7};
    protected static byte pendingState;
    private static byte[] lastOrder;
    private byte waitTick;
    private static byte cityIndex;
    protected static byte cityId;
    static boolean inBattle;
    static byte menuMode;
    private static Unit groupOne;
    private static Unit cavalryGroup;
    private static Unit archerGroup;
    private static Unit groupFour;
    private static Unit groupFive;
    private static Unit groupSix;
    private static Unit groupSeven;
    private static Unit groupEight;
    protected static Unit activeGroup;
    protected static Unit[] groups;
    /**
     * 55 entries, the same length as dead, terrainTable and each of the five unitTable rows.
     */
    protected static byte[] buffer = new byte[55];
    private static byte[] blocked = new byte[0];
    protected static int[][] cityStats;
    protected static byte[][] requiredCards;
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
    protected static short[][] levelTable = {{10, 1, 0, 500, 500}, {15, 5, 10000, 750, 500},
            {23, 9, 17000, 1150, 500}, {35, 13, 20000, 1750, 500}, {53, 17, 30000, 2650, 500}};
    protected static byte[] moraleMul = new byte[2];
    private static short[][] costTable = {{12, 14, 17, 10}, {10, 10, 10, 10}};
    /**
     * Nine names stored as Unicode escapes.
     */
    protected static String[] heroNames = {"\u8463\u5353", "\u5218\u8868", "\u8881\u7ecd", "\u66f9\u64cd",
            "\u5218\u5907", "\u9a6c\u817e", "\u5b59\u6743", "\u5f20\u9c81", "\u5c71\u5be8"};
    private byte[][] pairs;
    byte[] eventPairs;
    protected byte[] routeMap;
    /**
     * Starts with 0 to 5 at indexes 0 to 5, just as terrainTable does; the two tables then differ.
     */
    static byte[] dead = {0, 1, 2, 3, 4, 5, 11, 11, 9, 10, 9, 9, 8, 8, 8, 10, 10, 11, 10, 11, 10, 7, 7, 8, 8, 8, 8, 9,
            9, 9, 9, 9, 8, 7, 7, 8, 7, 7, 8, 8, 7, 8, 11, 11, 7, 8, 8, 9, 7, 8, 6, 6, 6, 6, 6};
    byte[] terrainTable = {0, 1, 2, 3, 4, 5, 8, 6, 10, 8, 8, 8, 9, 9, 6, 8, 10, 6, 6, 8, 8, 6, 6, 9, 9, 9, 9, 10, 10,
            10, 10, 10, 9, 8, 10, 9, 8, 8, 6, 9, 8, 9, 8, 8, 8, 9, 6, 10, 6, 9, 7, 7, 7, 7, 7};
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
    private byte cityOwnedFlag;
    private byte seed = 41;
    private byte[] flagsA = {1, 0, 0};
    private byte[] bonusData = new byte[3];
    byte[] gridA = new byte[6];
    byte[] availability = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static byte[] baseWeights = {1, 1, 0, 0, 0, 0};
    protected static byte[] cursorFrames;
    byte[] lootTable;
    int[] counters;
    private int secTick;
    private boolean battleFlag;
    static byte[] itemIds;
    private byte[] freeOwners;
    private byte[] groupOwners;
    /**
     * Six owner slots that all start at -1.
     */
    private byte[] poolOwners = {-1, -1, -1, -1, -1, -1};
    private MessageConnection connection = null;
    byte armyIndex;
    static byte tabScroll;
    static byte tabIndex;
    protected byte subMenuState;
    private boolean busy;
    protected byte confirmState;
    protected byte confirmKind;
    protected byte confirmChoice;
    private byte[] choiceFlags = new byte[2];
    /**
     * codesA and codesB hold eight two-character strings each, matching the eight entries the
     * constructor gives cityStatsTmp and idsB.
     */
    private String[] codesA = {"01", "02", "03", "04", "05", "06", "07", "08"};
    private String[] codesB = {"01", "06", "02", "04", "13", "17", "17", "15"};
    private int[] cityStatsTmp;
    private int[] idsB;
    private String account;
    private byte difficultyLevel;
    private byte hasAlly;
    private static byte[] guardFlags = new byte[3];
    static byte[] pending = new byte[0];
    private static byte eventFlag;
    private static byte[] cooldowns = new byte[6];
    private static int[] levels = new int[6];
    private static byte allyFlag;

    public GameData(Engine engine, Viewport viewport) {
        cityStatsTmp = new int[]{2, 1, 2, 2, 2, 2, 2, 2};
        idsB = new int[]{1, 4, 2, 2, 3, 2, 2, 3};
        account = "071";
        // If MessageConnection cannot be loaded, the constructor returns from the catch, before
        // engine and viewport are stored and before any state is set.
        try {
            this.connection = new MessageConnection(this);
            this.connection.open("sms://");
        } catch (ClassNotFoundException e) {
            return;
        }
        this.engine = engine;
        this.viewport = viewport;
        this.viewport.x = 0;
        this.viewport.y = 0;
        // The viewport spans 480 by 300 against a 320 by 240 screen, 160 columns and 60 rows
        // larger; position and offset both start at the origin.
        this.viewport.width = 480;
        this.viewport.height = 300;
        this.viewport.screenHeight = 240;
        this.viewport.screenWidth = 320;
        this.viewport.setPosition(0, 0);
        this.viewport.setOffset(0, 0);
        this.engine.prepare();
        // State 0 matches no case in playStateMusic, so no track starts here; the checks below
        // read whatever state setState leaves.
        setState((byte) 0);
        if (state == 0) {
            this.engine.startState0();
            return;
        }
        if (state == 1) {
            this.engine.startState1();
        }
    }

    protected static void setState(byte state) {
        GameData.state = state;
        // Reset before the hooks run, so they always see an empty buffer.
        actionBuffer = 0;
        if (GameData.state == 3) {
            Engine.enterState3();
        }
        if (GameData.state == 22) {
            Engine.enterState22();
        }
        // Runs after the Engine hooks and reads state, lastSelect, cancelCode and homeState as
        // they stand at that point.
        playStateMusic();
        // Starts turn 20 only when entering state 42 in chapter 0 with flags[17] clear and a
        // planned action whose first element is 1 and fourth is 10; the null test comes first so
        // the index reads cannot fail before any plan exists.
        if (GameData.state == 42 && flags[17] == 0 && chapter == 0 && Events.plannedAction != null
                && Events.plannedAction[0] == 1 && Events.plannedAction[3] == 10) {
            beginTurn((byte) 20, true);
        }
        // Runs on every call and comes last, after beginTurn when that fires.
        Input.reset();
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
                // State 32 tries cancelCode first, then homeState, and falls back to track 1.
                if (cancelCode == 27) {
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
            helper.play(new StringBuffer().append("/sound/0").append(track).append(".mid").toString());
        }
    }
}
