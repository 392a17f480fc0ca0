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
package main;

import unnamed.ArrayUtil;
import unnamed.KeyInput;
import unnamed.MidiPlayer;
import unnamed.Viewport;

/**
 * GameData 保存游戏世界的主要状态与逻辑：城池、势力、武将分配与存档等。
 * 该类采用大量 protected static 变量以便跨组件访问。
 */
final public class GameData {

    /** 显示相关对象 */
    Display screen;

    Viewport inputState;

    /** 音频播放对象 */
    protected static MidiPlayer player = new MidiPlayer();

    protected static byte state;

    /** 当前关卡/章节索引（0..） */
    protected static byte chapter;

    protected static byte mode;

    protected static short timer;

    protected static int baseMorale;

    protected static boolean enabled;

    protected static boolean paused = false;

    protected static int moraleBase;

    protected static byte selection;

    protected static int fatigueBase;

    protected static int amount;

    /** 最近在 cityGrid 中选中的城市 */
    protected static byte selectedCity;

    /** 当前活动势力索引 */
    protected static byte activeIndex;

    protected static int gold;

    protected static byte cityLevel;

    protected static int exp;

    /**
     * Its 23 bytes go to record 17 on save; saveState writes a zero array of the same length
     * there.
     */
    protected static byte[] flags = new byte[23];

    protected static boolean battleStarted;

    Sensor battle;

    Model battleModel;

    static short offset;

    byte[] cityOrder;

    byte dialogState;

    byte choiceState;

    byte ammo;

    private static String[][][] afterWarKnight;

    /** 可供选择的城市列表 */
    protected static byte[] cityGrid;

    /** 当前选中城市在 cityGrid 的索引 */
    private static byte cityIndex;

    /** 当前选中城池在 Model.cities 中的索引 */
    protected static byte cityId;

    static byte menuCursor;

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
     * indexOfGroup gives it number 8. Its officers array has one slot per toSlot index, and
     * assignCard treats only values >= 0 as a filled slot.
     */
    protected static Unit activeGroup;

    /**
     * addGroup and removeGroup replace this array rather than resizing it, so a reference held
     * from before a change goes stale.
     */
    protected static Unit[] groups;

    /**
     * Holds 55 bytes, one per officer id, and is saved as record 31.
     */
    protected static byte[] buffer = new byte[55];

    /** 分配武将时要排除的武将列表 */
    private static byte[] blocked = new byte[0];

    /**
     * Row 0 and row 1 are indexed by officer id. assignCard sets row 0 to the getCardWeight result
     * and row 1 to 0, and saveGame writes the rows to records 14 and 15.
     */
    protected static int[][] cityStats;

    /**
     * loadRequiredCards sets one row per faction for the chapter, or null from chapter 3 on. When
     * it is null, hasRequiredCards returns false.
     */
    protected static byte[][] requiredCards;

    /**
     * assignCard keeps these officer ids out of its pool; null skips that filter.
     */
    protected static byte[] blockedCards;

    /** 按城池数值档位取值的数值表 */
    private static short[][] costTable = {{12, 14, 17, 10}, {10, 10, 10, 10}};

    /** 势力君主名称表 */
    protected static String[] heroNames = {"董卓", "刘表", "袁绍", "曹操", "刘备", "马腾", "孙权", "张鲁", "山寨"};

    /** 每关的城池配对（用于事件触发） */
    private byte[][] pairs;

    /**
     * buildDescription rebuilds it and adds two entries for each matching pair.
     */
    byte[] eventPairs;

    static int[] counts;

    /**
     * Written to record 1. saveGame sets it to 1, so any saveState call after that also writes 1.
     */
    private byte cityOwnedFlag;

    private byte seed = 41;

    private byte[] flagsA = {1, 0, 0};

    private byte[] bonusData = new byte[3];

    /**
     * One entry per chapter; saveGame sets the current chapter's entry to 1.
     */
    byte[] gridA = new byte[6];

    /**
     * Has 12 entries, addressed in saveGame by a cityOrder entry plus a chapter-block offset.
     */
    byte[] availability = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * buildDescription compares against the entry at (chapter % 3) * 2; the array is saved as
     * record 21.
     */
    static byte[] baseWeights = {1, 1, 0, 0, 0, 0};

    byte[] lootTable;

    int[] counters;

    /**
     * saveGame rebuilds it on every save as a city-id-to-owner table.
     */
    static byte[] itemIds;

    private byte[] freeOwners;

    private byte[] groupOwners;

    /**
     * Starts as six empty (-1) slots and is written to record 13 by saveState. After saveGame it
     * is the same array as activeGroup.officers.
     */
    private byte[] poolOwners = {-1, -1, -1, -1, -1, -1};

    private byte difficultyLevel;

    private byte hasAlly;


    static byte[] pending = new byte[0];

    private static byte eventFlag;

    private static byte[] cooldowns = new byte[6];

    private static int[] levels = new int[6];

    private static byte allyFlag;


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
                if (!Scenario.ownsCity(groups[0], requiredCards[activeIndex][i])) {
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

        Display.showMessages(warLog);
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
            selectedCity = cityGrid[cityIndex];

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
     * 根据城市 id 查找 Model 中对应城池索引
     */
    private static byte findCityIndex(byte id) {
        // Returns the first position with a matching id. An id with no match also returns 0, which
        // looks the same as a real match at position 0.
        for (byte i = 0; i < Model.cities.length; i++) {
            if (Model.cities[i].id == id) {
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
        menuCursor = 0;
        Sensor.open(menuId, true);
    }

    /**
     * 在所有势力及 activeGroup 中查找包含给定城池 id 的 Unit 引用
     */
    protected static Unit findGroupOf(byte cardId) {
        // Faction groups are searched before activeGroup, so a city id present in both resolves to
        // the faction. null means no group holds the city.
        for (byte i = 0; i < groups.length; i++) {
            for (byte j = 0; j < groups[i].cities.length; j++) {
                if (groups[i].cities[j] == cardId) {
                    return groups[i];
                }
            }
        }

        for (byte i = 0; i < activeGroup.cities.length; i++) {
            if (activeGroup.cities[i] == cardId) {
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
        if (activeGroup.officers[idx] >= 0) {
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
            for (byte j = 0; j < groups[i].officers.length; j++) {
                assigned = ArrayUtil.append(groups[i].officers[j], assigned);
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

        // Removing activeGroup's own officers stops the pick from repeating one that already fills
        // another slot.
        for (byte i = 0; i < activeGroup.officers.length; i++) {
            if (activeGroup.officers[i] >= 0) {
                for (byte j = 0; j < unassigned.length; j++) {
                    if (unassigned[j] == activeGroup.officers[i]) {
                        unassigned = ArrayUtil.remove(activeGroup.officers[i], unassigned);
                    }
                }
            }
        }

        // If every id was filtered out, the slot stays empty and no stats change.
        if (unassigned.length > 0) {
            // The chosen id then indexes cityStats and counts, so both must have at least 55
            // entries.
            activeGroup.officers[idx] = unassigned[ArrayUtil.randomBelow(unassigned.length)];
            // 同步设置权值与其他属性（getCardWeight）
            cityStats[0][activeGroup.officers[idx]] = getCardWeight(cardId);
            // Row 1 and counts start again at 0, so the newly placed officer carries nothing over
            // from an earlier assignment.
            cityStats[1][activeGroup.officers[idx]] = 0;
            counts[activeGroup.officers[idx]] = 0;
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
        for (byte i = 0; i < unit.cities.length; i++) {
            // A city adds to the sum only if its price is exactly 1300, 1700 or 2500.
            count += ratingBonus(unit.cities[i]);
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
        for (byte i = 0; i < unit.cities.length; i++) {
            // Adds raw prices with no cap.
            totalEnergy += priceTable[unit.cities[i]];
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

        ArrayUtil.writeInt(Planner.progress, 4);

        ArrayUtil.writeBytes(new byte[]{0}, 5);

        ArrayUtil.writeInts(new int[2], 6, 2);

        ArrayUtil.writeInt(gold, 7);
        ArrayUtil.writeInt(exp, 8);
        ArrayUtil.writeInt(cityLevel, 9);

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

        ArrayUtil.writeInt(Planner.progress, 4);

        // A null saveData falls back to the same single zero byte that saveState writes.
        if (Scenario.saveData != null) {
            ArrayUtil.writeBytes(Scenario.saveData, 5);
        } else {
            ArrayUtil.writeBytes(new byte[]{0}, 5);
        }

        ArrayUtil.writeInts(Planner.progressData, 6, 2);

        ArrayUtil.writeInt(gold, 7);
        ArrayUtil.writeInt(exp, 8);
        ArrayUtil.writeByte(cityLevel, 9);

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
            for (byte j = 0; j < groups[i].cities.length; j++) {
                // City ids must be below 39 and officer ids from 0 to 54 to index these tables.
                itemIds[groups[i].cities[j]] = self.groupOwners[i];
            }

            for (byte j = 0; j < groups[i].officers.length; j++) {
                self.freeOwners[groups[i].officers[j]] = self.groupOwners[i];
            }
        }

        // Shares the activeGroup.officers array, so record 13 stores activeGroup's slots.
        self.poolOwners = activeGroup.officers;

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
        ArrayUtil.closeStore();
    }


}
