/*
 * Keeps a strategy campaign's state, mostly in static fields, and moves it to and from numbered
 * record slots through ArrayUtil. loadState restores the slots. When slot 1 holds 1, it also
 * rebuilds the chapter's unit groups from the saved owner arrays. initLevel instead seeds a fresh
 * chapter from hard-coded per-chapter tables. beginTurn and finishRound bracket a command phase
 * through mode, commandRow and flags. sendReport sends a confirmation message for the chosen
 * confirmKind, and handleMenuAction then applies the matching change and writes back only the
 * slots it touched, each sequence opened by saveState() and closed by ArrayUtil.finish().
 */
package main;

import unnamed.ArrayUtil;
import unnamed.AssetLoader;
import unnamed.MidiPlayer;
import unnamed.Viewport;

public final class GameData {
    Display screen;
    Viewport inputState;
    protected static MidiPlayer helper = new MidiPlayer();
    protected static byte state;
    protected static byte chapter;
    protected static byte mode;
    protected static short actionBuffer;
    protected static int baseMorale;
    protected static boolean dirty;
    protected static int cursorCol;
    protected static byte kind;
    protected static byte lastItem;
    protected static byte activeIndex;
    protected static int gold;
    protected static byte cityLevel;
    protected static int exp;
    /**
     * One byte per command row, set to 1 by finishRound; loadState replaces it with slot 17, so
     * its length is whatever was stored there.
     */
    protected static byte[] flags = new byte[23];
    protected static byte commandRow;
    protected static byte commandCol;
    protected static boolean battleStarted;
    Battle battleModel;
    static short battleTimer;
    static byte action2;
    static int battleCounter;
    private static byte[] damageTable = {3, 4, 3, 2, 4, 5};
    byte attackPower;
    byte canAct;
    protected byte attackBase;
    protected byte cancelWait;
    int moveCounter;
    byte exp2;
    byte armour;
    byte cursorY;
    byte choiceState;
    byte ammo;
    protected static byte recruitState;
    protected static byte[] cityUnits;
    protected static byte[] cityIndexes;
    protected static byte[] cityGrid;
    private static byte[] backupBuffer;
    protected static int battleResult;
    static boolean inBattle;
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
     * Fifty-five marks indexed by the ids in a group's adjacentIds; initLevel sets the first
     * group's ids to 1, so those ids must stay below 55.
     */
    protected static byte[] buffer = new byte[55];
    /**
     * Kept as an empty array rather than null; loadState substitutes an empty array when slot 30
     * yields null.
     */
    private static byte[] blocked = new byte[0];
    /**
     * Two rows of 57 ints: row 0 holds per-city values set by initLevel and raised by menu
     * rewards, and row 1 starts at zero; they persist in slots 14 and 15.
     */
    protected static int[][] cityStats;
    /**
     * Five rows indexed by cityLevel; the reward that raises cityLevel stops at levelTable.length
     * - 1, which is 4.
     */
    protected static short[][] levelTable = {{10, 1, 0, 500, 500}, {15, 5, 10000, 750, 500}, {23, 9, 17000, 1150, 500},
            {35, 13, 20000, 1750, 500}, {53, 17, 30000, 2650, 500}};
    protected static String[] heroNames = {"\u8463\u5353", "\u5218\u8868", "\u8881\u7ecd", "\u66f9\u64cd", "\u5218\u5907",
            "\u9a6c\u817e", "\u5b59\u6743", "\u5f20\u9c81", "\u5c71\u5be8"};
    static int[] counts;
    private byte cityOwnedFlag;
    byte[] gridA = new byte[6];
    private byte[] flagsA = {1, 0, 0};
    private byte[] bonusData = new byte[3];
    /**
     * Indexed by a cityOrder value plus cityOrder.length times (chapter / 3), so it spans one
     * block of cityOrder.length entries per group of three chapters.
     */
    byte[] availability = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static byte[] baseWeights = {1, 1, 0, 0, 0, 0};
    byte[] lootTable;
    int[] counters;
    static byte[] itemIds;
    /**
     * freeOwners, groupOwners and poolOwners hold group codes per position, with -1 or any
     * negative value meaning no owner.
     */
    private byte[] freeOwners;
    private byte[] groupOwners;
    private byte[] poolOwners = {-1, -1, -1, -1, -1, -1};
    private main.Connection connection = null;
    private boolean busy;
    protected byte confirmState;
    protected byte confirmKind;
    /**
     * codesA and codesB are indexed by confirmKind and appended to the outgoing report, so both
     * need at least as many entries as there are kinds.
     */
    private String[] codesA = {"01", "02", "03", "04", "05", "06", "07", "08"};
    private String[] codesB = {"01", "06", "02", "04", "13", "17", "17", "15"};
    private int[] cityStatsTmp;
    private int[] idsB;
    private String account;
    private byte difficultyLevel;
    private byte hasAlly;
    private static byte[] guardFlags = new byte[3];
    /**
     * Flat pairs of (baseWeights index, new value), applied and emptied when confirmKind 3 is
     * accepted; kept non-null by loadState.
     */
    static byte[] pending = new byte[0];
    private static byte eventFlag;
    /**
     * cooldowns and levels have one entry per chapter and are written only by the confirmKind 5
     * reward.
     */
    private static byte[] cooldowns = new byte[6];
    private static int[] levels = new int[6];
    private static byte allyFlag;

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
            gold = ArrayUtil.readInt(7);
            exp = ArrayUtil.readInt(8);
            cityLevel = ArrayUtil.readByte(9);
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
            // A non-negative entry names the owning group code, which findGroup resolves; the loop
            // index is the position handed to Scenario.
            for (byte index = 0; index < copy.freeOwners.length; index++) {
                if (copy.freeOwners[index] >= 0) {
                    Scenario.attachFree(findGroup(copy.freeOwners[index]), index);
                }
            }
            for (byte index = 0; index < itemIds.length; index++) {
                if (itemIds[index] >= 0) {
                    Scenario.attachItem(findGroup(itemIds[index]), index);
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
        // The campaign counters reset: the scenario starts at index 0, gold and cityLevel are 0,
        // and exp starts at 5000.
        activeIndex = 0;
        Planner.turnCount = 0;
        Scenario.loadScenario(GameData.chapter, activeIndex);
        blocked = new byte[0];
        gold = 0;
        cityLevel = 0;
        exp = 5000;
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
            connection.send(strings[1], report, null);
            confirmState = 1;
        } else {
            // On other platforms the ready-made info for idsB[confirmKind] supplies both the
            // address and the message.
            String[] strings = screen.assetLoader.loadInfo(idsB[confirmKind], 58);
            connection.send(strings[1], strings[0], null);
            confirmState = 1;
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
                    ArrayUtil.writeIntArray(cityStats[0], 14, cityStats[0].length);
                    ArrayUtil.writeIntArray(cityStats[1], 15, cityStats[1].length);
                    ArrayUtil.finish();
                    return;
                case 1:
                    // Adds 300000 to exp and writes only slot 8.
                    exp += 300000;
                    game.confirmState = 4;
                    copy = game;
                    game.saveState();
                    ArrayUtil.writeInt(exp, 8);
                    ArrayUtil.finish();
                    return;
                case 2:
                    // cityGrid gets a copy of backupBuffer, so later edits to cityGrid leave the
                    // backup unchanged for another restore.
                    cityGrid = new byte[backupBuffer.length];
                    System.arraycopy(backupBuffer, 0, cityGrid, 0, backupBuffer.length);

                    // Each enemy's invincibleTimer and animTimer are reset from spareR and spareS,
                    // and its ammo is set to 5.
                    for(byte index = 0; index < Battle.enemyActors.length; ++index) {
                        Battle.enemyActors[index].invincibleTimer = Battle.enemyActors[index].spareR;
                        Battle.enemyActors[index].ammo = 5;
                        Battle.enemyActors[index].animTimer = Battle.enemyActors[index].spareS;
                    }

                    for(byte index = 0; index < Battle.partyActors.length; ++index) {
                        Battle.partyActors[index].spareX = 0;
                    }

                    game.battleModel.opponent.spareX = 0;
                    game.battleModel.regenerate(lastItem);
                    game.battleModel.resetOpponent();
                    battleCounter = 0;
                    action2 = 3;
                    battleTimer = 60;
                    Battle.activeActor.spareJ3 = 0;
                    game.battleModel.opponent.spareJ3 = 0;
                    game.busy = false;
                    // Scaled to 0..90 by multiplying before dividing: invincibleTimer 50 with
                    // spareR 100 gives 90 * 50 / 100 = 45.
                    game.screen.cameraX = 90 * Battle.activeActor.invincibleTimer / Battle.activeActor.spareR;
                    game.screen.cameraY = 90 * game.battleModel.opponent.invincibleTimer / game.battleModel.opponent.spareR;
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

                    SkillEffects.applyAllyFlags(Battle.activeActor, game.battleModel.opponent);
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
                    gold += 50000;
                    // cooldowns counts how many times this reward was taken in the current
                    // chapter.
                    cooldowns[chapter]++;
                    if (cityLevel < levelTable.length - 1) {
                        cityLevel++;
                    }

                    // From gold 10000: the first use gives gold 60000 and count 1, so levels =
                    // 50000 + 60000 - 50000 = 60000. A second use gives gold 110000 and count 2,
                    // so levels = 100000 + 110000 - 50000 = 160000.
                    levels[chapter] = cooldowns[chapter] * 50000 + gold - 50000;
                    game.confirmState = 4;
                    copy = game;
                    game.saveState();
                    ArrayUtil.writeInt(gold, 7);
                    ArrayUtil.writeByte(cityLevel, 9);
                    ArrayUtil.writeBytes(cooldowns, 38);
                    ArrayUtil.writeIntArray(levels, 39, levels.length);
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
