/*
 * Holds shared, mostly static game state plus the rules that fill it for each stage. Loaders keyed
 * by stage or by the player's hopStep fill stageTargets, pairs, difficultyTable, expTable and
 * levelExp. refreshChosen and replaceOne draw random free codes from 0–54 after removing codes
 * already in use, then reset those codes' entries in expTable and levelExp, so initTables must run
 * first. generals is a list that addPattern and removePattern grow and shrink by copying. The
 * pricing functions map a machine code and a level through battleTable rows, and computeScore
 * turns weights into levelExp totals and a balance bonus.
 */
package unnamed;

public final class Game {
    /**
     * Entries that are zero or more are indexes into levelExp that computeScore also sets to the
     * score total; negative entries are skipped.
     */
    public static byte[] equipped;
    /**
     * collectMatches reads this at stage % 3 * 2, so only indexes 0, 2 and 4 matter: stage 0 gets
     * 1, and stages 1 and 2 get 0.
     */
    public static byte[] defaultActive = {1, 1, 0, 0, 0, 0};
    public byte battleAction;
    public static Unit bridgeRegion, cityRegion, fortRegion, baseRegion;
    public byte battleSubAction, battleOutcome;
    /**
     * Any code listed here is removed from the candidates in refreshChosen and replaceOne; while
     * it is empty, nothing is removed.
     */
    public static byte[] emptyBuffer = new byte[0];

    public static int balance;

    /**
     * Set by loadPairs as rows of flattened (code, value) pairs, or null when the stage has none.
     */
    private byte[][] pairs;
    public static Unit group0, forestRegion, group2, group3, bossScene;

    public byte count;
    public byte mapCol;
    public byte[] statFlags;
    public static byte[] chosen;

    /**
     * Keeps one of three per-stage code lists in stageTargets; an index of 3 or more clears it,
     * and a negative index would throw ArrayIndexOutOfBoundsException.
     */
    private void loadTileCodes(byte stageIndex) {
        if (stageIndex >= 3) {
            stageTargets = null;
            return;
        }
        // All three stage tables are built on every call, but only the row for stageIndex is kept.
        byte[][][] codes = new byte[3][][];
        codes[0] = new byte[][] {{6}, {5}, {9, 10, 12, 17}, {16, 21, 25, 30, 18}, {14, 19, 20, 15, 13, 7}, {26, 37, 27, 38, 31}};
        codes[1] = new byte[][] {{21, 17, 16, 9, 18, 12, 10}, {23, 33, 29, 24}, {2, 0, 5}, {3, 6, 4}, {20, 27, 38, 26, 37, 19, 31}};
        codes[2] = new byte[][] {{27, 20, 37, 19}, {31, 36, 35, 34}, {30, 25}, {21, 17, 18, 16, 10}, {9, 6, 2, 4, 5, 3}};
        stageTargets = codes[stageIndex];
    }

    public static String[][][] dialogB;

    public static int maxProgress, bonus;

    public static boolean dialogOpen;

    public static byte mode;
    public static byte stage;
    public static byte campaignIndex;

    public byte rank;
    public static boolean finished;
    public static byte currentItem;
    public byte[][] menuLayout = new byte[][] {{0, 2, 3, 4, 5, 6, 7, 9, 8}, {0, 1, 2, 3, 4, 5, 6, 7, 9, 8}};

    public BattleController battleController;

    public static byte[] activeIndices;

    public static byte commandLevel;

    public static Unit[] generals;

    public static byte commandState;

    public static byte[][] stageTargets;

    public static byte[] eventFlags = new byte[23];

    public static byte[] difficultyTable;

    public byte[] matches;

    /**
     * Maps hopStep 0–5 to three entries, where -1 marks an unused slot; each step either fills a
     * slot or raises one entry by one. Any other hopStep leaves the previous table in place.
     */
    private void loadSteps() {
        if (BattleController.player.hopStep == 0) {
            Game.difficultyTable = new byte[] {24, -1, -1};
            return;
        }
        if (BattleController.player.hopStep == 1) {
            Game.difficultyTable = new byte[] {24, 26, -1};
            return;
        }
        if (BattleController.player.hopStep == 2) {
            Game.difficultyTable = new byte[] {24, 26, 28};
            return;
        }
        if (BattleController.player.hopStep == 3) {
            Game.difficultyTable = new byte[] {25, 26, 28};
            return;
        }
        if (BattleController.player.hopStep == 4) {
            Game.difficultyTable = new byte[] {25, 27, 28};
            return;
        }
        if (BattleController.player.hopStep == 5) {
            Game.difficultyTable = new byte[] {25, 27, 29};
            return;
        }
    }

    /**
     * Both rows are the same for each stage; for stage 0 they hold the pairs (9,2), (16,3), (14,4)
     * and (15,5). Any other index leaves pairs null.
     */
    private void loadPairs(byte stageIndex) {
        pairs = null;
        switch (stageIndex) {
        case 0:
            pairs = new byte[2][];
            pairs[0] = new byte[] {9, 2, 16, 3, 14, 4, 15, 5};
            pairs[1] = new byte[] {9, 2, 16, 3, 14, 4, 15, 5};
            break;
        case 1:
            pairs = new byte[2][];
            pairs[0] = new byte[] {9, 1, 29, 2, 0, 3, 6, 4, 27, 5};
            pairs[1] = new byte[] {9, 1, 29, 2, 0, 3, 6, 4, 27, 5};
            break;
        case 2:
            pairs = new byte[2][];
            pairs[0] = new byte[] {27, 1, 34, 2, 25, 3, 16, 4, 6, 5};
            pairs[1] = new byte[] {27, 1, 34, 2, 25, 3, 16, 4, 6, 5};
            break;
        }
    }

    /**
     * Rebuilds matches from an empty array each call, adding a slot index and a value for every
     * pair whose code matches. For example, at stage 0 with code 9, each row has (9,2) and 2
     * differs from defaultActive[0]=1, so the result gets display.slotIndexes[0] and [1], each
     * with 2. If pairs is null, matches stays empty.
     */
    public final void collectMatches(byte code) {
        matches = new byte[0];

        if (pairs != null) {
            for (byte row = 0; row < pairs.length; ++row) {
                // each row holds (code, value) pairs
                for (byte col = 0; col < pairs[row].length; col += 2) {
                    // col + 1 is always in range because every row has an even length; a pair
                    // whose value equals the stage's defaultActive entry is ignored.
                    if (code == pairs[row][col] && pairs[row][col + 1] != defaultActive[stage % 3 * 2]) {
                        matches = MathUtil.append(display.slotIndexes[2 * stage + row], matches);
                        matches = MathUtil.append(pairs[row][col + 1], matches);
                    }
                }
            }
        }
    }

    /**
     * Removes entries equal to unit by shifting the rest left in the old array, then copying all
     * but the last slot into an array one shorter. The loop reads generals.length again each time,
     * so it stays within the shorter array. If nothing matches, generals is left as the same
     * array.
     */
    public static final void removePattern(Unit unit) {
        for (byte index = 0; index < generals.length; ++index) {
            if (generals[index] != null && generals[index].equals(unit)) {
                Unit[] old = generals;
                System.arraycopy(old, index + 1, old, index, old.length - index - 1);

                generals = null;
                generals = new Unit[old.length - 1];
                System.arraycopy(old, 0, generals, 0, old.length - 1);
                --index;
            }
        }
    }

    /**
     * Appends unit by copying into an array one longer; generals must not be null.
     */
    public static final void addPattern(Unit unit) {
        Unit[] grown = new Unit[generals.length + 1];
        System.arraycopy(generals, 0, grown, 0, generals.length);
        generals = null;
        grown[grown.length - 1] = unit;
        generals = grown;
    }

    /**
     * Returns the named Unit static for indexes 0–8 and null for any other index; it is the
     * inverse of indexOfPattern.
     */
    public static final Unit patternAt(byte index) {
        if (index == 0) {
            return group0;
        } else if (index == 1) {
            return forestRegion;
        } else if (index == 2) {
            return group2;
        } else if (index == 3) {
            return group3;
        } else if (index == 4) {
            return bossScene;
        } else if (index == 5) {
            return bridgeRegion;
        } else if (index == 6) {
            return cityRegion;
        } else if (index == 7) {
            return fortRegion;
        } else if (index == 8) {
            return baseRegion;
        }
        return null;
    }

    /**
     * Calls unit.equals, so a null unit throws NullPointerException; the first named static that
     * matches wins, and -1 means none matched.
     */
    public static final byte indexOfPattern(Unit unit) {
        if (unit.equals(group0)) {
            return 0;
        } else if (unit.equals(forestRegion)) {
            return 1;
        } else if (unit.equals(group2)) {
            return 2;
        } else if (unit.equals(group3)) {
            return 3;
        } else if (unit.equals(bossScene)) {
            return 4;
        } else if (unit.equals(bridgeRegion)) {
            return 5;
        } else if (unit.equals(cityRegion)) {
            return 6;
        } else if (unit.equals(fortRegion)) {
            return 7;
        } else if (unit.equals(baseRegion)) {
            return 8;
        }
        return -1;
    }

    // picks up to three random free codes that no unit, stage or skill already uses
    private void refreshChosen() {
        // Stage-specific codes that may never be drawn; for a stage outside 0–2, excluded stays
        // null and this step is skipped.
        byte[] excluded = null;
        switch (stage) {
        case 0:
            excluded = new byte[] {52, 6, 7, 9, 10, 11, 42, 43, 44, 46, 49};
            break;
        case 1:
            excluded = new byte[] {54, 50, 51, 41, 53, 1, 52, 12};
            break;
        case 2:
            excluded = new byte[] {1, 41, 6, 17, 49};
            break;
        }
        // Starts with every code 0–54 as a candidate; 55 fits in a byte.
        byte[] candidates = new byte[55];
        byte i;

        for (i = 0; i < candidates.length; ++i) {
            candidates[i] = i;
        }

        byte[] taken = new byte[0];

        // Every general, from index 0 on, gives up its neighbor codes, so each entry of generals
        // must not be null.
        for (i = 0; i < generals.length; ++i) {
            byte j;

            for (j = 0; j < generals[i].neighbors.length; ++j) {
                taken = MathUtil.append(generals[i].neighbors[j], taken);
            }
        }

        for (i = 0; i < taken.length; ++i) {
            candidates = MathUtil.removeValue(taken[i], candidates);
        }

        // Membership is checked before each removal, and the inner loop bound reads the shortened
        // candidates array.
        for (i = 0; i < emptyBuffer.length; ++i) {
            for (byte j = 0; j < candidates.length; ++j) {
                if (candidates[j] == emptyBuffer[i]) {
                    candidates = MathUtil.removeValue(emptyBuffer[i], candidates);
                }
            }
        }

        if (excluded != null) {
            for (i = 0; i < excluded.length; ++i) {
                for (byte j = 0; j < candidates.length; ++j) {
                    if (candidates[j] == excluded[i]) {
                        candidates = MathUtil.removeValue(excluded[i], candidates);
                    }
                }
            }
        }

        byte k;

        // Negative neighbor entries mark empty slots of baseRegion, so they exclude nothing.
        for (i = 0; i < baseRegion.neighbors.length; ++i) {
            if (baseRegion.neighbors[i] >= 0) {
                for (k = 0; k < candidates.length; ++k) {
                    if (baseRegion.neighbors[i] == candidates[k]) {
                        candidates = MathUtil.removeValue(baseRegion.neighbors[i], candidates);
                    }
                }
            }
        }

        // A skill's index doubles as a code here: every enabled skill removes the matching
        // candidate.
        for (i = 0; i < SkillEffects.skillEnabled.length; ++i) {
            if (SkillEffects.skillEnabled[i] == 1) {
                for (k = 0; k < candidates.length; ++k) {
                    if (i == candidates[k]) {
                        candidates = MathUtil.removeValue(i, candidates);
                    }
                }
            }
        }

        // When no candidate is left, chosen becomes null and no table entry is reset.
        if (candidates.length < 1) {
            chosen = null;
        } else {
            // Draws at most three codes, and each drawn code is removed, so chosen never holds a
            // duplicate.
            if (candidates.length > 3) {
                chosen = new byte[3];
            } else {
                chosen = new byte[candidates.length];
            }

            for (i = 0; i < chosen.length; ++i) {
                k = candidates[MathUtil.randomIndex(candidates.length)];
                chosen[i] = k;
                candidates = MathUtil.removeValue(k, candidates);
            }

            for (i = 0; i < chosen.length; ++i) {
                // Sets each chosen code's weight to 1 and clears its second row and levelExp; the
                // arrays from initTables have 57 entries, which covers codes up to 54.
                expTable[0][chosen[i]] = 1;
                expTable[1][chosen[i]] = 0;
                levelExp[chosen[i]] = 0;
            }
        }
        // The random source is reseeded once all draws are done.
        MathUtil.reseed();
    }

    /**
     * Fills the baseRegion neighbor slot for code, but only when that slot is empty. Unlike
     * refreshChosen, it also skips codes already in chosen, ignores enabled skills, and takes its
     * weight from lookupWeight. Codes that indexForCode does not know map to slot 0.
     */
    public static final void replaceOne(byte code) {
        byte slot = (byte) indexForCode(code);

        // A slot that is already filled returns at once, without reseeding.
        if (baseRegion.neighbors[slot] >= 0) {
            return;
        } else {
            byte[] excluded = null;
            byte j;

            switch (stage) {
            case 0:
                excluded = new byte[] {52, 6, 7, 9, 10, 11, 42, 43, 44, 46, 49};
                break;
            case 1:
                excluded = new byte[] {54, 50, 51, 41,
                        53, 1, 52, 12};
                break;
            case 2:
                excluded = new byte[] {1, 41, 6, 17, 49};
                break;
            }
            byte[] candidates = new byte[55];
            byte i;

            for (i = 0; i < candidates.length; ++i) {
                candidates[i] = i;
            }

            byte[] taken = new byte[0];

            for (i = 0; i < generals.length; ++i) {
                for (j = 0; j < generals[i].neighbors.length; ++j) {
                    taken = MathUtil.append(generals[i].neighbors[j], taken);
                }
            }

            for (i = 0; i < taken.length; ++i) {
                candidates = MathUtil.removeValue(taken[i], candidates);
            }

            for (i = 0; i < emptyBuffer.length; ++i) {
                for (j = 0; j < candidates.length; ++j) {
                    if (emptyBuffer[i] == candidates[j]) {
                        candidates = MathUtil.removeValue(emptyBuffer[i], candidates);
                    }
                }
            }

            if (excluded != null) {
                for (i = 0; i < excluded.length; ++i) {
                    for (byte k = 0; k < candidates.length; ++k) {
                        if (candidates[k] == excluded[i]) {
                            candidates = MathUtil.removeValue(excluded[i], candidates);
                        }
                    }
                }
            }

            if (chosen != null) {
                for (i = 0; i < chosen.length; ++i) {
                    for (j = 0; j < candidates.length; ++j) {
                        if (candidates[j] == chosen[i]) {
                            candidates = MathUtil.removeValue(chosen[i], candidates);
                        }
                    }
                }
            }

            for (i = 0; i < baseRegion.neighbors.length; ++i) {
                if (baseRegion.neighbors[i] >= 0) {
                    for (j = 0; j < candidates.length; ++j) {
                        if (candidates[j] == baseRegion.neighbors[i]) {
                            candidates = MathUtil.removeValue(baseRegion.neighbors[i], candidates);
                        }
                    }
                }
            }

            // If no candidate is left, the slot stays negative, but the reseed still happens.
            if (candidates.length > 0) {
                j = candidates[MathUtil.randomIndex(candidates.length)];
                baseRegion.neighbors[slot] = j;
                // lookupWeight maps the same code to the same slot; for example, at stage 0 code
                // 11 gives slot 2 and the range {9, 11}.
                expTable[0][baseRegion.neighbors[slot]] = lookupWeight(code);
                expTable[1][baseRegion.neighbors[slot]] = 0;
                levelExp[baseRegion.neighbors[slot]] = 0;
            }
            MathUtil.reseed();
        }
    }

    /**
     * Clears all 39 positions to -1, then gives each general's positions distinct neighbor codes
     * drawn at random. generals[0] is skipped, and positions beyond the size of a general's pool
     * stay as they were.
     */
    private void rebuildAssignment() {
        assignment = null;
        assignment = new byte[39];
        byte i;

        for (i = 0; i < assignment.length; ++i) {
            assignment[i] = -1;
        }

        for (i = 1; i < generals.length; ++i) {
            byte[] pool = new byte[generals[i].neighbors.length];

            System.arraycopy(generals[i].neighbors, 0, pool, 0, generals[i].neighbors.length);

            for (byte j = 0; j < generals[i].positions.length; ++j) {
                if (pool.length > 0) {
                    // Every positions entry must be in 0–38 to index assignment.
                    assignment[generals[i].positions[j]] = pool[MathUtil.randomIndex(pool.length)];
                    pool = MathUtil.removeValue(assignment[generals[i].positions[j]], pool);
                }
            }
        }

    }

    /**
     * 57 entries, indexed both by codes 0–54 and by campaignIndex.
     */
    public static int[] levelExp;

    /**
     * Sets codes 2 and 3 to 7 and 8, the same values that initTables uses for stage 0 when
     * battleOutcome is 1.
     */
    private void setFixedWeights() {
        Game.expTable[0][2] = 7;
        expTable[0][3] = 8;
    }

    /**
     * Row 0 holds a weight for each code and row 1 starts all zeros, each with 57 entries.
     */
    public static int[][] expTable;

    /**
     * Stage 0 has two tables that differ only at entries 2 and 3 (7,8 when battleOutcome is 1,
     * otherwise 5,4). Any index above 2 uses the small default weights. levelExp is always
     * replaced with zeros.
     */
    private void initTables(byte stageIndex) {
        int[][] tables = new int[2][];

        if (stageIndex == 0) {
            if (battleOutcome == 1) {
                tables[0] = new int[] {1, 1, 7, 8, 15, 15, 1, 1, 1, 1, 1, 1, 1,
                        6, 1, 4, 2, 1, 10, 9, 1, 1, 9, 10, 5, 14, 8, 3, 14, 3, 2, 11, 5, 6, 1, 1,
                        1, 8, 4, 1, 1, 7, 1, 1, 1, 1, 1, 1, 13, 1, 12, 11, 1, 8, 3, 1, 1};
            } else {
                tables[0] = new int[] {1, 1, 5, 4, 15, 15, 1, 1, 1, 1, 1, 1, 1,
                        6, 1, 4, 2, 1, 10, 9, 1, 1, 9, 10, 5, 14, 8, 3, 14, 3, 2, 11, 5, 6, 1, 1,
                        1, 8, 4, 1, 1, 7, 1, 1, 1, 1, 1, 1, 13, 1, 12, 11, 1, 8, 3, 1, 1};
            }
        } else if (stageIndex == 1) {
            tables[0] = new int[] {16, 16, 1, 1, 20, 20, 2, 1, 1, 1, 5, 6, 1, 1, 1, 1, 1, 3, 19, 1, 15, 9, 18, 18, 1, 16, 3,
                    1, 17, 1, 1, 16, 5, 5, 13, 2, 11, 5, 1, 2, 14, 1, 8, 7, 7, 8, 6, 4, 16, 4, 17, 17, 14, 5, 3, 1, 1};
        } else if (stageIndex == 2) {
            tables[0] = new int[] {19, 20, 16, 16, 1, 1, 1, 1, 2, 2, 6, 6, 1, 15, 1, 9, 9, 1, 1, 1, 1, 17, 1, 1, 14, 1, 12,
                    13, 1, 14, 13, 1, 10, 11, 17, 3, 17, 8, 15, 3, 18, 15, 4, 5, 7, 4, 7, 1, 1, 1, 1, 1, 18, 5, 1, 1, 1};
        } else {
            tables[0] = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 2,
                    1, 2, 2, 3, 1, 3, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 2, 2, 1, 2, 1, 1, 1};
        }
        tables[1] = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        expTable = tables;
        levelExp = new int[57];
    }

    /**
     * Takes row = stage capped at 3, then slot from indexForCode. An empty range gives 1, one
     * value is used as is, and two values go to MathUtil.randomInRange. For example, stage 2 with
     * code 1 gives 16, and stage 1 with code 8 gives 1. A negative stage would throw.
     */
    public static final int lookupWeight(byte code) {
        byte[][][] ranges = new byte[][][] {{{3, 5}, {1, 3}, {9, 11}, {}, {}, {12, 14}}, {{11, 13}, {}, {2, 4}, {5, 7}, {}, {15, 17}}, {{16}, {}, {12, 14}, {13, 15}, {9, 11}, {1, 3}}, {{1}, {1}, {1}, {1}, {1}, {1}}};
        byte slot = (byte) indexForCode(code);
        int weight = 1;

        byte row;
        if ((row = stage) >= 3) {
            row = 3;
        }

        if (ranges[row][slot].length > 0) {
            if (ranges[row][slot].length == 1) {
                weight = ranges[row][slot][0];
            } else {
                weight = MathUtil.randomInRange((int) ranges[row][slot][0], (int) ranges[row][slot][1]);
            }
        }
        return weight;
    }

    /**
     * Maps codes 1, 8, 11, 22, 28 and 32 to slots 0–5; every other code also returns 0, so it
     * shares code 1's slot.
     */
    public static final int indexForCode(byte code) {
        if (code == 1) {
            return 0;
        } else if (code == 8) {
            return 1;
        } else if (code == 11) {
            return 2;
        } else if (code == 22) {
            return 3;
        } else if (code == 28) {
            return 4;
        } else if (code == 32) {
            return 5;
        } else {
            return 0;
        }

    }

    /**
     * battleTable row 4 turns kind into a tier from 0 to 3, which selects 5000, 7000, 10000 or
     * 15000.
     */
    public static final int baseAmountFor(byte kind) {
        int[] amounts = new int[] {5000, 7000, 10000, 15000};
        kind = battleTable[4][kind];
        return amounts[kind];
    }

    /**
     * Returns 20(level-1)² + 45(level-1) + 50; level 1 gives 50 and level 3 gives 80+90+50 = 220.
     */
    public static final int costForLevel(int level) {
        return 20 * (level - 1) * (level - 1) + 45 * (level - 1) + 50;
    }

    /**
     * Returns base + step × (level-1), with the tier from battleTable[1]. For example, kind 0,
     * tier 0, level 3 gives 28+12×2 = 52. Machines 55 and 56 always use kind 1 tier 2 (44 + 24 per
     * level), whatever kind is passed.
     */
    public static final int computeTotalPrice(byte kind, byte machine, int level) {
        byte[][][] prices = new byte[][][] {{{28, 12}, {26, 10}, {24, 8}, {30, 14}}, {{80, 50}, {46, 26}, {44, 24}, {100, 65}}};
        return machine != 55 && machine != 56 ? prices[kind][battleTable[1][machine]][0] + prices[kind][battleTable[1][machine]][1] * (level - 1) : prices[1][2][0] + prices[1][2][1] * (level - 1);
    }

    /**
     * Returns base + (level-1) × step, with the tier from battleTable[0]. For example, kind 1,
     * tier 3, level 2 gives 11000+900 = 11900. Machines 55 and 56 force tier 2 but keep the kind
     * passed in.
     */
    public static final int computeFeeFor(byte kind, byte machine, int level) {
        short[][][] fees = new short[][][] {{{7000, 560}, {6300, 490}, {5600, 350}, {7700, 630}}, {{10000, 800}, {9000, 700}, {8000, 500}, {11000, 900}}};
        byte tier;
        if (machine != 55 && machine != 56) {
            tier = battleTable[0][machine];
        } else {
            tier = 2;
        }

        return fees[kind][tier][0] + (level - 1) * fees[kind][tier][1];
    }

    /**
     * Every tier starts at 20 and adds 5 to 8 per level after the first, with the tier from
     * battleTable[2]; machines 55 and 56 use the step of 5.
     */
    public static final int computeAltPrice(byte machine, int level) {
        short[][] prices = new short[][] {{20, 7}, {20, 6}, {20, 5}, {20, 8}};
        return machine != 55 && machine != 56 ? prices[battleTable[2][machine]][0] + prices[battleTable[2][machine]][1] * (level - 1) : prices[2][0] + prices[2][1] * (level - 1);
    }

    /**
     * Both numbers in each tier are equal, so the result is simply that number times level;
     * machines 55 and 56 give 2 × level.
     */
    public static final int computeBasePrice(byte machine, int level) {
        short[][] prices = new short[][] {{4, 4}, {3, 3}, {2, 2}, {5, 5}};
        return machine != 55 && machine != 56 ? prices[battleTable[3][machine]][0] + prices[battleTable[3][machine]][1] * (level - 1) : prices[2][0] + prices[2][1] * (level - 1);
    }

    /**
     * Adds the goldCost of each position the unit holds.
     */
    public static final int sumCosts(Unit unit) {
        int total = 0;

        for (byte i = 0; i < unit.positions.length; ++i) {
            total += goldCost[unit.positions[i]];
        }
        return total;
    }

    /**
     * Adds rewardFor over the unit's positions and caps the sum at 30000.
     */
    public static final int sumValues(Unit unit) {
        int total = 0;

        for (byte i = 0; i < unit.positions.length; ++i) {
            total += rewardFor(unit.positions[i]);
        }
        if (total > 30000) total = 30000;
        return total;
    }

    /**
     * Only the costs 1300, 1700 and 2500 pay 1600, 2200 and 3000; any other cost gives 0.
     */
    public static final int rewardFor(byte position) {
        switch (goldCost[position]) {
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
     * Sums pointsFor of each active code's weight, tripled when rank is 1, and stores the total in
     * levelExp for campaignIndex and for every equipped code. It then sets bonus from the gold
     * cost of plannedAction[3], and adds it to balance only after SkillEffects.applyTroopBonuses
     * has run.
     */
    public final void computeScore() {
        byte weight;
        int total = 0;

        for (byte i = 0; i < activeIndices.length; ++i) {
            if (rank == 1) {
                // The weight is narrowed to byte, which suits the weights in the tables, all of
                // which are 20 or less.
                weight = (byte) expTable[0][activeIndices[i]];
                total += pointsFor(weight) * 3;
            } else {
                weight = (byte) expTable[0][activeIndices[i]];
                total += pointsFor(weight);
            }
        }

        levelExp[campaignIndex] = total;

        // weight is reused here as the loop counter over equipped.
        for (weight = 0; weight < equipped.length; ++weight) {
            if (equipped[weight] >= 0) {
                levelExp[equipped[weight]] = total;
            }
        }

        bonus = 0;
        // Costs 1300, 1700 and 2500 give 1000, 1600 and 2000; any other cost falls back to 1000.
        switch (goldCost[TurnController.plannedAction[3]]) {
        case 1300:
            bonus += 1000;
            break;
        case 1700:
            bonus += 1600;
            break;
        case 2500:
            bonus += 2000;
            break;
        default:
            bonus += 1000;
            break;
        }
        SkillEffects.applyTroopBonuses();
        balance += bonus;
    }

    /**
     * Weight 1 gives 25 and each weight of 20 or more gives 280; a weight of 0 or less makes
     * weight - 1 negative and throws.
     */
    public static final int pointsFor(byte weight) {
        int[] points = new int[] {25, 38, 73,
                91, 110, 129, 149,
                168, 188, 208,
                227, 228, 231, 236, 242, 249, 256, 264, 272, 280};
        return weight - 1 < points.length ? points[weight - 1] : points[points.length - 1];
    }

    /**
     * Filled by rebuildAssignment with 39 entries, one code per position, where -1 means none.
     */
    public byte[] assignment;
    public Screen screen;

    /**
     * Its slotIndexes supply the first value of each pair that collectMatches adds, at index 2 ×
     * stage + row.
     */
    public SoundManager display;
}
