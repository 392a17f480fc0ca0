/*
 * Holds the game's global state and drives it one frame at a time. updateGame reads the keys and
 * dispatches on gameState to a per-screen input handler, and updateState advances the timers and
 * animations for the same state. Every state change should go through setGameState, because it
 * resets stateTicks, runs the per-state side effects such as music selection and image or tip
 * loading, and then calls MathUtil.resetRandom. Most fields are static and shared with
 * TurnController, BattleController and SoundManager, and large constant tables hold stats, costs
 * and levels. Stage play runs a second state machine on phase, stepped by handleStageInput and
 * updateTransition.
 */
package unnamed;

public final class Game {

    public SoundManager midlet;
    public Camera canvas;
    /**
     * A single static player shared by every state, so playTrack, the pause menu and the resume
     * paths all stop, load and restart this one instance.
     */
    public static MidiPlayer music = new MidiPlayer();
    public static byte gameState;
    public static byte prevState;
    public static byte mode;
    public static byte stage;
    public static byte battleState;
    /**
     * Reset to 0 by every setGameState call, so per-state counters such as tickCountdown measure
     * frames since the current state was entered.
     */
    public static short stateTicks;
    public byte clockSeconds;
    public static int frameCount;
    public static boolean battleOver;
    /**
     * Frames left before updateTransition clears battleOver. It is decremented once per frame
     * while gameState is 11.
     */
    public static int delayTicks;
    public static boolean paused = false;
    public static int cursorIndex2;
    public static byte cursorRow2;
    public static boolean finished;
    public static byte commandLevel;
    public static int pickTier;
    public static int maxProgress;
    public static boolean dialogOpen;
    public static int scrollOffset;
    public static byte currentItem;
    public static byte rank;
    public static int currentHp;
    public static byte lives;
    public static int balance;
    /**
     * Indexed by event number. handleStageInput reads entries 5, 7, 14, 15 and 16, and
     * setGameState reads entry 17, so valid indices run from 0 to 22.
     */
    public static byte[] eventFlags = new byte[23];
    public static byte currentEvent;
    public static byte col;
    public static boolean eventRepeat;
    public Screen hud;
    public BattleController battleController;
    public static short countdown;
    public byte count;
    /**
     * Sub-state of stage play, read by handleStageInput. Phases 1 and 2 step through dialog, 5
     * takes battle input, 10 closes a dialog and switches to state heroIndex, and 11 waits for a
     * started event to end.
     */
    public static byte phase;
    /**
     * Set back to 0 every time handleStageInput moves phase on, so it counts frames within the
     * current phase.
     */
    public static int phaseTicks;
    /**
     * State to return to when the menu opened from handleStageInput with key 131072 is closed in
     * state 34.
     */
    public byte savedState;
    /**
     * Last id passed to playTrack. Because it starts at 0, a first request for track 0 loads only
     * if music.resourcePath is null.
     */
    private static int currentTrack;
    /**
     * Indexed by nextEncounter for states 11 and 32, so nextEncounter must stay within 0 to 5. For
     * example, nextEncounter 2 gives id 3, and playTrack loads /sound/03.mid.
     */
    private static byte[] soundIds = {3, 4, 3, 2, 4, 5};
    public byte heroIndex;
    public static byte nextEncounter;
    public static byte fadeState;
    public byte column;
    public byte flagB;
    /**
     * Two layouts of 9 and 10 entries. The second is the first with a 1 inserted after the leading
     * 0.
     */
    public byte[][] menuLayout = {{0, 2, 3, 4, 5, 6, 7, 9, 8}, {0, 1, 2, 3, 4, 5, 6, 7, 9, 8}};
    public byte hasSaveData;
    public byte battleState2;
    public int damageDealt;
    public int lootRoll;
    public byte[] cellTypes;
    public byte[] enemyAtk;
    public byte buffCount;
    /**
     * Six pairs. The first value falls from 40 to 0 and the second from 60 to 20 as the row index
     * rises.
     */
    private byte[][] chanceTable = {{40, 60}, {30, 60}, {20, 50}, {10, 40}, {10, 30}, {0, 20}};
    public byte[] defenseTable;
    public byte animFrame;
    public byte defenseBonus;
    public byte critChance;
    public boolean attackFlag;
    public byte[] eventOptions;
    public byte optionCursor;
    private boolean pausedFlag;
    /**
     * Six blocks, each holding three rows of six values. Every first row starts at 6, and the
     * second and third rows start at 0 and then rise.
     */
    public static int[][][] statTable = {{{6, 10, 70, 120, 130, 135}, {0, 10, 14, 20, 29, 35}, {0, 5, 10, 15, 25, 30}},
            {{6, 10, 40, 90, 100, 110}, {0, 10, 12, 16, 22, 27}, {0, 10, 15, 20, 25, 30}},
            {{6, 40, 51, 69, 87, 129}, {0, 8, 18, 24, 31, 45}, {0, 5, 15, 20, 25, 30}},
            {{6, 40, 60, 81, 103, 153}, {0, 7, 16, 22, 27, 40}, {0, 5, 15, 20, 25, 30}},
            {{6, 55, 69, 93, 117, 129}, {0, 11, 22, 29, 36, 40}, {0, 5, 15, 20, 25, 30}},
            {{6, 72, 81, 110, 139, 153}, {0, 12, 24, 33, 41, 45}, {0, 5, 15, 20, 25, 30}}};
    public boolean cooldownActive;
    public int cooldownCounter;
    public byte armorLevel;
    public byte pendingAction;
    public byte accessory;
    public static String[][][] dialogA;
    public static String[][][] dialogB;
    public static String[][][] dialogC;
    public static String[][][] dialogD;
    public static byte phaseFlag;
    public static byte secondaryFlag;
    public static boolean tutorialDone;
    public static byte[] bonusTargets;
    public byte hp;
    public byte armorSlot;
    public byte battleSpeed;
    public byte agi;
    public byte campY;
    public byte luck;
    public static byte goldReward;
    public static byte expReward;
    public static byte confirmFlag;
    public static byte itemDrop;
    public static byte rewardCount;
    public byte moveCost;
    public static byte campaignIndex;
    public static byte[] equipped;
    public static byte[] atkGrowth;
    public static byte[] defGrowth;
    public static byte[] menuOptions;
    public static byte[] dialogIndex;
    public static byte[] activeSlots;
    public static byte itemCursor;
    public static byte stageLocked;
    public static byte eventFlag;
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
    public static byte bgmId;
    public static byte sfxId;
    public byte slotCount;
    public byte unitCount;
    public String[] labels;
    public boolean isLast;
    public int lostHp;
    public int enemyLosses;
    public static byte[] formationStrength = {1, 1, 1, 1};
    public byte bonusTurns2;
    public static byte[] activeIndices;
    public static byte rivalIndex;
    public static byte menuRow;
    public static byte buyMode;
    public byte equipSlot;
    /**
     * Nineteen entries that never decrease, running from 1 up to 7.
     */
    public byte[] levelUpBonus = {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7};
    public static byte animState;
    private static byte[] eventIndex;
    public byte animTimer;
    public static byte candidateIndex;
    public static byte candidateCost;
    public static boolean battleOver2;
    public static byte subState;
    public static Unit group0;
    public static Unit forestRegion;
    public static Unit group2;
    public static Unit group3;
    public static Unit bossScene;
    public static Unit bridgeRegion;
    public static Unit cityRegion;
    public static Unit fortRegion;
    public static Unit baseRegion;
    public static Unit[] allUnits;
    /**
     * Fifty-five bytes, the same length as unitTypes, unitLevels and each row of battleTable.
     */
    public static byte[] rngState = new byte[55];
    public static byte[] animFrames = new byte[0];
    public static int[][] expTable;
    public static byte[][] stageTargets;
    public static byte[] chosen;
    /**
     * Thirty-nine entries indexed by TurnController.plannedAction[3] in handleStageInput, so that
     * index must lie in 0 to 38. A zero entry selects event 16, while 1300, 1700 or 2500 select
     * event 14 or 15.
     */
    public static short[] goldCost = {1700, 0, 1300, 0, 2500, 0, 1700, 1300, 0, 2500, 0, 0, 1700, 0, 1700, 1300, 2500, 1700,
            1700, 0, 1700, 2500, 0, 1700, 0, 1700, 1300, 1300, 0, 1300, 1300, 0, 0, 1300, 1700, 1700, 1700, 2500, 1300};
    /**
     * Five rows of five shorts. In every row except the first, the first four columns rise, and
     * the last column is 500 throughout.
     */
    public static short[][] levelTable = {{10, 1, 0, 500, 500}, {15, 5, 10000, 750, 500}, {23, 9, 17000, 1150, 500},
            {35, 13, 20000, 1750, 500}, {53, 17, 30000, 2650, 500}};
    public static byte[] multiplier = new byte[2];
    /**
     * Two rows of four costs, and the second row is a flat 10.
     */
    public static short[][] costTable = {{12, 14, 17, 10}, {10, 10, 10, 10}};
    /**
     * Nine names stored as Unicode escapes so the source stays ASCII.
     */
    public static String[] heroNames = {"\u8463\u5353", "\u5218\u8868", "\u8881\u7ecd", "\u66f9\u64cd", "\u5218\u5907",
            "\u9a6c\u817e", "\u5b59\u6743", "\u5f20\u9c81", "\u5c71\u5be8"};
    private byte[][] pairs;
    public byte[] matches;
    public byte[] assignment;
    /**
     * Fifty-five type codes in the range 0 to 11. Unlike unitLevels, this array is static.
     */
    public static byte[] unitTypes = {0, 1, 2, 3, 4, 5, 11, 11, 9, 10, 9, 9, 8, 8, 8, 10, 10, 11, 10, 11, 10, 7, 7, 8, 8, 8,
            8, 9, 9, 9, 9, 9, 8, 7, 7, 8, 7, 7, 8, 8, 7, 8, 11, 11, 7, 8, 8, 9, 7, 8, 6, 6, 6, 6, 6};
    /**
     * Fifty-five per-instance values, matching unitTypes in length. The first six are 0 to 5, like
     * unitTypes.
     */
    public byte[] unitLevels = {0, 1, 2, 3, 4, 5, 8, 6, 10, 8, 8, 8, 9, 9, 6, 8, 10, 6, 6, 8, 8, 6, 6, 9, 9, 9, 9, 10, 10, 10,
            10, 10, 9, 8, 10, 9, 8, 8, 6, 9, 8, 9, 8, 8, 8, 9, 6, 10, 6, 9, 7, 7, 7, 7, 7};
    public static int[] levelExp;
    /**
     * Five rows of 55 values each, all in the range 0 to 3.
     */
    public static byte[][] battleTable = {{0, 2, 1, 0, 0, 1, 2, 2, 0, 2, 2, 2, 2, 2, 2, 1, 0, 0, 1, 1, 1, 2, 1, 2, 2, 1, 1, 1,
            1, 1, 0, 0, 1, 1, 0, 2, 1, 1, 1, 0, 0, 1, 1, 1, 0, 1, 0, 1, 0, 0, 2, 1, 1, 1, 1},
            {3, 2, 1, 0, 1, 0, 1, 1, 2, 2, 1, 1, 2, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1,
            0, 0, 1, 2, 0, 0, 1, 2, 2, 2, 2, 2, 1, 1, 1, 2, 1, 2, 0},
            {0, 2, 0, 1, 1, 0, 2, 2, 1, 2, 2, 2, 1, 2, 2, 1, 1, 1, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 2, 0, 1, 0, 1, 2,
            1, 1, 1, 1, 1, 0, 2, 1, 2, 1, 2, 0, 1, 1, 2, 2, 2, 1, 1},
            {1, 3, 1, 2, 3, 1, 2, 1, 2, 2, 2, 2, 1, 2, 0, 1, 1, 1, 1, 2, 1, 0, 1, 0, 0, 0, 0, 1, 1, 1, 2, 1, 0, 1, 1, 0,
            1, 1, 0, 0, 1, 0, 2, 2, 2, 0, 0, 2, 1, 2, 2, 1, 2, 0, 1},
            {3, 3, 2, 3, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2,
            2, 2, 2, 0, 3, 3, 0, 0, 0, 1, 1, 0, 2, 2, 0, 0, 0, 1, 1}};
    public static int bonus;
    public byte cursorCol;
    public byte checksumSeed = 41;
    public byte[] cursorPos = {1, 0, 0};
    public byte[] bonusSlots = new byte[3];
    public byte[] equipSlots2 = new byte[6];
    public byte[] enabledSlots = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static byte[] defaultActive = {1, 1, 0, 0, 0, 0};
    public static byte[] difficultyTable;
    public byte[] capturedFlags;
    public int[] clockHms;
    public int clickCount;
    public boolean clockRunning;
    public static byte[] colGroups;
    public byte[] rowGroups;
    public byte[] groupTypes;
    /**
     * All six slots start at -1.
     */
    public byte[] blockedTiles = {-1, -1, -1, -1, -1, -1};
    /**
     * Stays null until the constructor assigns it, and stays null if creating it throws.
     */
    public SmsSender smsSender = null;
    public byte lastAction;
    public static byte hoverIndex;
    public static byte endPhase;
    public byte stepCount;
    public boolean battleEnded;
    public byte battlePhase;
    public byte battleAction;
    public byte battleSubAction;
    public byte[] inputDigits = new byte[2];
    public boolean actionSucceeded = false;
    public byte battleOutcome;
    public byte mapCol;
    public static byte[] bonusTurns = new byte[3];
    public static byte[] monsterIds = new byte[0];
    public static byte eventTriggered;
    public static byte[] hasBonus = new byte[6];
    public static int[] levelCaps = new int[6];
    public static byte bonusFlag;
    // SMS purchase prompts with their billing codes
    public String[][] paymentItems = {
            {"开启正版验证,仅需2元。", "65", "161", "01", "01"},
            {"购买金钱30万，仅需2元。", "65", "161", "02", "01"},
            {"原地复活，仅需2元。", "65", "161", "03", "01"},
            {"购买武器，仅需2元。", "65", "161", "04", "01"},
            {"三倍经验，仅需2元。", "65", "161", "05", "01"},
            {"购买兵力5万，仅需2元。", "65", "161", "06", "01"},
            {"开通获得精英武将，仅需2元。", "65", "161", "07", "01"},
            {"所拥有的武将连升五级，仅需2元。", "65", "161", "08", "01"}
    };
    /**
     * Eight entries, one for each row of paymentItems.
     */
    public int[] actionCosts = {20, 20, 20, 20, 20, 20, 20, 20};

    /**
     * Wires the game to its two collaborators, sizes the canvas and enters state 1.
     */
    public Game(SoundManager param1, Camera param2) {
        // The SmsSender is built before anything else. A ClassNotFoundException ends construction
        // at this point, so midlet, canvas and the initial state are not set on that path.
        try {
            this.smsSender = new SmsSender(this);
            // Scheme prefixed to addresses the sender uses, which is the URL form for SMS
            // connections.
            this.smsSender.addressPrefix = "sms://";
        } catch (ClassNotFoundException param3) {
            return;
        }

        this.midlet = param1;
        this.canvas = param2;

        // The canvas geometry is set before midlet.initDisplay runs.
        this.canvas.setBounds(0, 0, 480, 300);
        this.canvas.setSize(240, 320);
        this.canvas.setPosition(0, 0);
        this.canvas.setOffset(0, 0);
        midlet.initDisplay();
        // With state 1 just set, the splash branch below is the one normally taken. The state 0
        // branch loads the logo instead.
        setGameState((byte) 1);
        if (gameState == 0) {
            midlet.loadLogo();
            return;
        }
        if (gameState == 1) {
            midlet.loadSplash();
        }
    }

    /**
     * The single entry point for state changes. Hooks that read gameState run only after the new
     * value is stored and stateTicks is cleared.
     */
    public static final void setGameState(byte param1) {
        gameState = param1;
        stateTicks = 0;
        if (gameState == 3) {
            SoundManager.pickTip();
        }
        // These two must follow the assignment above because they switch on the new gameState.
        handleStateTwentyTwo();
        playStateSound();
        // Entering state 42 in stage 0 starts event 20 automatically when eventFlags[17] is still
        // 0 and the planned action has type 1 with plannedAction[3] equal to 10. The null check
        // guards the array reads.
        if (gameState == 42 && eventFlags[17] == 0 && stage == 0 && TurnController.plannedAction != null && TurnController.plannedAction[0] == 1 && TurnController.plannedAction[3] == 10) {
            startEvent((byte) 20, true);
        }
        // Runs last, after any event start, on every state change.
        MathUtil.resetRandom();
    }

    private static void handleStateTwentyTwo() {
        if (gameState == 22) {
            SoundManager.loadVsImages();
        }
    }

    /**
     * Picks music for the newly entered state. States 3, 22, 23, 34 and 35 stop the music, and
     * states not listed leave the current music unchanged.
     */
    private static void playStateSound() {
        switch (gameState) {
            case 3:
            case 22:
            case 23:
            case 34:
            case 35:
                // Stopping does not clear currentTrack. A later request for the same id therefore
                // replays the loaded track without reloading it, as the resume paths in updateGame
                // rely on.
                music.stop();
                return;
            case 4:
            case 13:
            case 24:
            case 36:
                playTrack(1);
                break;
            case 11:
                playTrack(soundIds[nextEncounter]);
                return;
            case 25:
            case 27:
                playTrack(0);
                return;
            // State 32 chooses by origin. Coming from 27 plays track 0, in mode 11 it plays the
            // encounter track, and otherwise it plays track 1.
            case 32:
                if (prevState == 27) {
                    playTrack(0);
                    return;
                }
                if (mode == 11) {
                    playTrack(soundIds[nextEncounter]);
                    return;
                }
                playTrack(1);
                return;
            default:
                break;
        }
    }

    // Reloads only when the track changes or nothing is loaded yet
    private static void playTrack(int trackId) {
        // The second half of the test reduces to resourcePath being null. For example, with
        // currentTrack 1, another request for 1 does nothing while a path is loaded, but a request
        // for 3 stores 3 and loads /sound/03.mid.
        if (trackId != currentTrack || (trackId == currentTrack && music.resourcePath == null)) {
            currentTrack = trackId;
            // The name is padded with a single 0, so ids 0 to 9 map to /sound/00.mid through
            // /sound/09.mid. The shown ids are 0 to 5.
            music.load("/sound/0" + trackId + ".mid");
        }
    }

    /**
     * Called once per frame for input. It refreshes the key state first, then dispatches to the
     * handler for gameState.
     */
    public final void updateGame() {
        // Keys are read before any handler runs, so every wasPressed call in this frame sees the
        // same snapshot.
        if (KeyInput.dirty) {
            KeyInput.flush();
        } else {
            KeyInput.poll();
        }
        // While autoPlay is set, all state input is skipped and only key 131072 is checked, in the
        // else branch below, to resume.
        if (!midlet.autoPlay) {
            byte variable = gameState;
            switch (variable) {
                // The first key choice sets music volume 2 and the other sets 0. Both then clear
                // fadeState and go to state 3.
                case 2:
                    if (KeyInput.wasPressed(65536)) {
                        fadeState = 0;
                        music.volume = 2;
                        music.applyVolume();
                        setGameState((byte) 3);
                        break;
                    } else if (KeyInput.wasPressed(131072)) {
                        fadeState = 0;
                        music.volume = 0;
                        music.applyVolume();
                        setGameState((byte) 3);
                        break;
                    }
                    break;
                case 5:
                    handleTitleInput();
                    break;
                case 6:
                    handleOptionsInput();
                    break;
                case 7:
                    handleMenuInput();
                    break;
                case 8:
                    handleSaveInput();
                    break;
                case 9:
                    handleHelpInput();
                    break;
                case 10:
                    handleConfirmInput();
                    break;
                case 11:
                    handleStageInput();
                    break;
                default:
                    // Each default hands the state on to the next nested switch. States 0, 1, 3,
                    // 4, 12, 13, 21, 22, 23, 25, 36 and 45 fall through every switch and take no
                    // input here.
                    switch (variable) {
                        case 14:
                            handleDialogInput();
                            break;
                        case 15:
                            handleRewardInput();
                            break;
                        case 16:
                            handleResultInput();
                            break;
                        case 17:
                            handleEndingInput();
                            break;
                        case 18:
                            handleLevelInput();
                            break;
                        case 19:
                            handleTutorialInput();
                            break;
                        case 20:
                            handlePauseInput();
                            break;
                        case 24:
                            handleTrainingInput();
                            break;
                        case 26:
                            // Copies the two-way choice in cursorCol into both flagB and column. A
                            // value of 1 selects 1, and any other value selects 0.
                            if (KeyInput.wasPressed(32)) {
                                if (cursorCol == 1) {
                                    flagB = 1;
                                    column = 1;
                                } else {
                                    flagB = 0;
                                    column = 0;
                                }
                                setGameState((byte) 27);
                                break;
                            }
                            break;
                        case 27:
                            handleTransitionInput();
                            break;
                        case 28:
                            handleTurnInput();
                            break;
                        case 29:
                            if (KeyInput.wasPressed(327712)) {
                                fadeState = 2;
                                setGameState((byte) 3);
                                break;
                            }
                            break;
                        case 30:
                            handleGridCursor();
                            break;
                        case 31:
                            handleBackKey();
                            break;
                        case 32:
                            handleListCursor();
                            break;
                        case 33:
                            handleStageSelect();
                            break;
                        case 34:
                            // Closes the pause menu opened by handleStageInput. It restores
                            // savedState, then reloads if needed and restarts the last track with
                            // the current volume.
                            if (KeyInput.wasPressed(131072)) {
                                midlet.menuOpen = false;
                                setGameState(savedState);
                                playTrack(currentTrack);
                                music.applyVolume();
                                music.play();
                                break;
                            }
                            break;
                        case 35:
                            handleCooldownInput();
                            break;
                        case 37:
                            if (KeyInput.wasPressed(262176)) {
                                fadeState = 2;
                                setGameState((byte) 3);
                                break;
                            }
                            break;
                        case 38:
                            if (KeyInput.wasPressed(65536)) {
                                // Sets up a duel. It loads the player and rival, enters battle
                                // phase 3 with a countdown of 99, and resets both weapons to 0.
                                battleController.loadPlayer(currentItem);
                                battleController.spawnRival(rivalIndex);
                                phaseTicks = 0;
                                phase = 3;
                                countdown = 99;
                                BattleController.player.weapon = 0;
                                battleController.rival.weapon = 0;
                                // The bars scale health to a width of 90 using integer division.
                                // For example, health 60 with damage 120 gives 45. Damage must be
                                // non-zero or the division throws.
                                midlet.ownHpBar = 90 * BattleController.player.health / BattleController.player.damage;
                                midlet.opponentHpBar = 90 * battleController.rival.health / battleController.rival.damage;
                                // A fighter that starts with ammo is marked stunned and reset to
                                // slot 0.
                                if (BattleController.player.ammo > 0) {
                                    BattleController.player.stunned = true;
                                    BattleController.player.slot = 0;
                                }
                                if (battleController.rival.ammo > 0) {
                                    battleController.rival.stunned = true;
                                    battleController.rival.slot = 0;
                                }
                                // The camera is centered before state 11 begins, so the first
                                // frame of updateTransition already draws from the centered
                                // position.
                                battleController.centerCamera(canvas);
                                setGameState((byte) 11);
                                break;
                            } else if (KeyInput.wasPressed(131072)) {
                                fadeState = 2;
                                setGameState((byte) 3);
                                break;
                            }
                            break;
                        case 39:
                            handleSelectInput();
                            break;
                        case 40:
                            handleShopInput();
                            break;
                        case 41:
                            handleFormationInput();
                            break;
                        case 42:
                            handleUnitSelect();
                            break;
                        case 43:
                            handleActionMenu();
                            break;
                        case 44:
                            runPhase();
                            break;
                        default:
                            switch (variable) {
                                case 46:
                                    handleItemInput();
                                    break;
                                case 47:
                                    handleEquipInput();
                                    break;
                                case 48:
                                    handleBattleInput();
                                    break;
                                case 49:
                                    handleSpecialInput();
                                    break;
                                case 50:
                                    handleMainMenuInput();
                                    break;
                                case 51:
                                    handleBattleResultInput();
                                    break;
                                default:
                                    break;
                            }
                    }
            }
        } else {
            // Leaving auto-play goes through the same path as closing the menu. playTrack reloads
            // only if needed, then volume is applied and play restarts.
            if (KeyInput.wasPressed(131072)) {
                midlet.autoPlay = false;
                playTrack(currentTrack);
                music.applyVolume();
                music.play();
            }
        }
    }

    /**
     * Called once per frame for logic. tickClock always runs, and then states with per-frame work
     * are updated. States that return at once have no timed behaviour.
     */
    public final void updateState() {
        tickClock();
        switch (gameState) {
            case 0:
                runFadeStep();
                return;
            case 1:
                runWaitStep();
                return;
            case 2:
                return;
            case 3:
                runSceneStep();
                return;
            case 4:
                updateIntro();
                return;
            case 5:
                TurnController.runTurn();
                hud.refresh();
                return;
            case 6:
                tickTimer();
                return;
            case 7:
                hud.refresh();
                return;
            case 8:
                // Scrolls 15 per frame until the offset reaches 50. Starting from 0, the fourth
                // frame reaches 60 and turns fullScreen off.
                if (midlet.fullScreen) {
                    midlet.scrollOffset += 15;
                    if (midlet.scrollOffset >= 50) {
                        midlet.fullScreen = false;
                        return;
                    }
                }
                return;
            case 9:
                return;
            case 10:
                return;
            case 11:
                updateTransition();
                return;
            case 12:
                return;
            case 13:
                updateTurnTimer();
                return;
            case 14:
                return;
            case 15:
                return;
            case 16:
                return;
            case 17:
                return;
            case 18:
                return;
            case 19:
                return;
            case 20:
                return;
            case 21:
                updateSelection();
                return;
            case 22:
                checkResultScreen();
                return;
            case 23:
                runResetStep();
                return;
            case 24:
                updateTrainingProgress();
                return;
            case 25:
                tickCountdown();
                return;
            case 26:
                return;
            case 27:
                return;
            case 28:
                updateBattleState();
                return;
            case 29:
                return;
            case 30:
                return;
            case 31:
                return;
            case 32:
                return;
            case 33:
                return;
            case 34:
                return;
            case 35:
                updateCooldown();
                return;
            case 36:
                tickAnimation();
                return;
            case 37:
                return;
            case 38:
                return;
            case 39:
                return;
            case 40:
                // Same scrolling pattern at 30 per frame up to 100. Starting from 0, the fourth
                // frame reaches 120 and stops it.
                if (midlet.fullScreen) {
                    midlet.scrollOffset += 30;
                    if (midlet.scrollOffset >= 100) {
                        midlet.fullScreen = false;
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Counts 15 frames from entering state 25, because setGameState zeroed stateTicks, then
     * releases the fade and moves to state 26.
     */
    private void tickCountdown() {
        stateTicks++;
        if (stateTicks >= 15) {
            midlet.releaseFade();
            setGameState((byte) 26);
        }
    }

    /**
     * Input for stage play in state 11. It first handles the current phase, then checks the menu
     * and level keys on every frame regardless of phase.
     */
    private void handleStageInput() {
        int currentPhase = phase;
        switch (currentPhase) {
            case 1:
                if (KeyInput.wasPressed(262176)) {
                    SoundManager.updateDialog();
                    // A dialog counts as finished only when SoundManager reports it inactive and
                    // it is on the last entry of dialogScript. Until then, each confirm press just
                    // advances it.
                    if (!SoundManager.dialogActive && SoundManager.currentStage == SoundManager.dialogScript.length - 1) {
                        SoundManager.dialogScript = (String[][]) null;
                        SoundManager.currentStage = 0;
                        SoundManager.unloadDialogImages();
                        // A non-zero result from showPartyMenu inserts phase 2, which plays a
                        // second dialog. Otherwise play goes straight to phase 3.
                        if (showPartyMenu() != 0) {
                            phase = 2;
                        } else {
                            phase = 3;
                        }
                        phaseTicks = 0;
                        break;
                    }
                }
                break;
            case 2:
                if (KeyInput.wasPressed(262176)) {
                    SoundManager.updateDialog();
                    if (!SoundManager.dialogActive && SoundManager.currentStage == SoundManager.dialogScript.length - 1) {
                        SoundManager.dialogScript = (String[][]) null;
                        SkillEffects.logLines = (String[][]) null;
                        SoundManager.unloadDialogImages();
                        phase = 3;
                        phaseTicks = 0;
                        // The checks run in order and only the first match starts an event and
                        // switches to phase 11. If none match, phase stays 3.
                        if (stage == 0 && eventFlags[5] == 0 && TurnController.plannedAction != null && TurnController.plannedAction[0] == 1 && TurnController.plannedAction[3] == 6) {
                            startEvent((byte) 5, true);
                            phase = 11;
                            break;
                        } else if (stage == 0 && eventFlags[7] == 0 && TurnController.plannedAction != null) {
                            startEvent((byte) 7, true);
                            phase = 11;
                            break;
                        } else if (stage == 0 && eventFlags[14] == 0 && TurnController.plannedAction != null && TurnController.plannedAction[0] == 1 && goldCost[TurnController.plannedAction[3]] > 0) {
                            startEvent((byte) 14, true);
                            phase = 11;
                            break;
                        } else if (stage == 0 && eventFlags[15] == 0 && TurnController.plannedAction != null && TurnController.plannedAction[0] == 4 && goldCost[TurnController.plannedAction[3]] > 0) {
                            startEvent((byte) 15, true);
                            phase = 11;
                            break;
                        } else if (stage == 0 && eventFlags[16] == 0 && TurnController.plannedAction != null && (TurnController.plannedAction[0] == 1 || TurnController.plannedAction[0] == 4) && goldCost[TurnController.plannedAction[3]] <= 0) {
                            startEvent((byte) 16, true);
                            phase = 11;
                            break;
                        }
                    }
                }
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                // Battle input is ignored while paused or while battleOver is held.
                // updateTransition clears battleOver once delayTicks runs out.
                if (!paused && !battleOver) {
                    battleController.handleInput();
                    break;
                }
                break;
            default:
                switch (currentPhase) {
                    case 10:
                        if (KeyInput.wasPressed(262176)) {
                            SoundManager.updateDialog();
                            if (!SoundManager.dialogActive && SoundManager.currentStage == SoundManager.dialogScript.length - 1) {
                                SoundManager.dialogScript = (String[][]) null;
                                SoundManager.currentStage = 0;
                                SoundManager.unloadDialogImages();
                                phaseTicks = 0;
                                setGameState(heroIndex);
                                break;
                            }
                        }
                        break;
                    case 11:
                        // Waits until SoundManager.lastSelection reaches 30 before closing the
                        // event.
                        if (SoundManager.lastSelection >= 30) {
                            // Events 5, 7, 14, 15 and 16 resume at phase 3, and events 6 and 21
                            // resume at phase 5. Any other event keeps phase at 11, and
                            // finishEvent is called in every case.
                            if (currentEvent != 5 && currentEvent != 14 && currentEvent != 15 && currentEvent != 16) {
                                if (currentEvent != 6 && currentEvent != 21) {
                                    if (currentEvent == 7) {
                                        phase = 3;
                                    }
                                } else {
                                    phase = 5;
                                }
                            } else {
                                phase = 3;
                            }
                            phaseTicks = 0;
                            finishEvent();
                            break;
                        }
                        break;
                }
        }
        // Checked after the phase logic on every frame in this state. This key clears both
        // rewards, sets mode 11 (which state 32 later uses to pick the encounter track) and opens
        // state 18.
        if (KeyInput.wasPressed(65536)) {
            mode = 11;
            expReward = 0;
            goldReward = 0;
            setGameState((byte) 18);
        } else {
            // Opens the pause menu. It remembers the state, stops the music and enters state 34,
            // whose handler in updateGame undoes these steps.
            if (KeyInput.wasPressed(131072)) {
                savedState = gameState;
                midlet.menuOpen = true;
                music.stop();
                setGameState((byte) 34);
            }
        }
    }

    /**
     * Per-frame update for state 11. It counts down delayTicks, and once the count is spent it
     * clears battleOver so battle frames run again.
     */
    private void updateTransition() {
        // For example, with delayTicks 3 and battleOver set, three frames only decrement the
        // counter. On the fourth frame battleOver is cleared and the battle updates run in that
        // same frame.
        if (delayTicks > 0) {
            delayTicks--;
        } else {
            delayTicks = 0;
            battleOver = false;
        }
        if (!battleOver) {
            // Pausing freezes the camera, damage numbers and effects, but updateBattle still runs
            // whenever battleOver is clear.
            if (!paused) {
                battleController.updateFrame(canvas);
                midlet.updateDamageNumbers();
                midlet.updateEffects2();
            }
            updateBattle();
        }
    }

}
