/*
 * Turns the skills of the lead general and deputies listed in BattleState2 into stat changes for
 * one fight between two General2 objects, and into text describing those changes. buildReport is
 * the entry point. It resets the shared static fields, gathers skill ids through
 * collectActiveSkills, runs applySkill for each id, and builds battleAlerts from the ids that took
 * effect. applyStartOfBattle reads the same activeSkills list and runs once per report, while
 * applyTroopBonuses works on BattleState2 alone. Numbers come from small per-tier tables indexed
 * by levelTier or from linear helper formulas, and describeSkill reuses them so the displayed
 * numbers match the applied ones.
 */
package unnamed;

/**
 * All fields and methods are static, so one set of lists and flags is shared by every caller, and
 * each buildReport replaces what the previous one left.
 */
public final class SkillEffects {

    /** Skill enabled flags (55 entries, indices 0..54). */
    public static byte[] skillEnabled = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 1,
        1, 1, 1, 1, 0, 1, 0, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 0, 1, 1, 1, 1, 1,
        1, 0, 1, 0, 0, 1, 0, 1, 0
    };

    /** Per-skill parameter table (55 entries). */
    public static byte[][] skillTargets = {
        {1}, {}, {1, 2}, {2}, {-3}, {1, 2}, {1}, {}, {1, 7}, {2},
        {-2}, {-1, -2}, {}, {-4}, {3}, {-5}, {2, 7}, {-1}, {-2}, {2},
        {}, {1, 3}, {2, 3}, {-1}, {5}, {}, {}, {1, 7}, {1, 4}, {3},
        {2, 7}, {2, 3}, {4}, {-2}, {2, 3}, {6}, {}, {2},
        {6}, {-3}, {1, 2}, {1, 4}, {2}, {1}, {}, {}, {}, {-1, -2},
        {}, {}, {}, {-2}, {2, 3}, {-1}, {}
    };

    /** Skill name strings (55 entries). */
    public static final String[] skillNames = {
        "\u5355\u9a91", "\u9526\u56ca", "\u5927\u5c06\u519b", "\u5fe0\u809d\u4e49\u80c6", "\u706b\u6d77",
        "\u5dfe\u5e3c", "\u65a9\u5c06", "\u793c\u8d24", "\u72c2\u66b4", "\u636e\u5b88",
        "\u5236\u8fdc", "\u5947\u88ad", "\u5584\u653f", "\u7981\u8a00", "\u795e\u533b",
        "\u901f\u6218", "\u8fdc\u5f81", "\u8346\u68d8", "\u66b4\u8d77", "\u575a\u97e7",
        "\u6311\u8845", "\u5f6a\u608d", "\u82e6\u8089\u8ba1", "\u606f\u6012", "\u6301\u4e45",
        "\u706b\u70e7\u8fde\u8425", "\u8001\u8c0b", "\u547d\u95e8", "\u594b\u7b14", "\u91d1\u949f\u7f69",
        "\u8d64\u818a", "\u91d1\u8eab", "\u52e4\u52c9", "\u6b63\u76f4", "\u559d\u9000",
        "\u63fd\u58eb", "\u9aa0\u9a91", "\u6301\u4e45", "\u535a\u5b66", "\u4f0f\u51fb",
        "\u5f25\u575a", "\u767e\u9b3c", "\u52c7\u731b", "\u4e09\u5c16", "\u56f0\u5b88",
        "\u521a\u76f4", "\u7bb4\u8a00", "\u9b3c\u529b", "\u94c1\u810a", "\u8bc6\u7834",
        "\u503e\u57ce", "\u7edd\u8272", "\u8d24\u5185", "\u7f8e\u8272", "\u9b45\u60d1"
    };

    /**
     * Skill ids that count for the current fight, rebuilt by collectActiveSkills on each
     * buildReport. It is null until the first report, so isSkillActive and applyStartOfBattle must
     * run after buildReport.
     */
    public static byte[] activeSkills;
    /**
     * Ids whose applySkill call set applied, in the order they were applied. buildReport empties
     * it first, and row k of battleAlerts describes entry k.
     */
    public static byte[] triggeredSkills;
    /**
     * One two-element row per triggered skill: [0] is the skill id as decimal text and [1] is the
     * message built for it. It stays null when no skill took effect, so readers must test for
     * null.
     */
    public static String[][] battleAlerts;
    /**
     * Zeroed by buildReport. Skill 49 in applyStartOfBattle overwrites it with 5, 10, 15 or 20 by
     * tier rather than adding to it.
     */
    public static byte battleDegreee = 0;
    /**
     * Set by applyStartOfBattle when it finishes and cleared by buildReport, so the
     * start-of-battle bonuses are added at most once per report, however often that method is
     * called.
     */
    public static boolean battleCallbackSetStat = false;

    public static final int[][] iconPositions = {
        {15, 15, 50, 50, 215, 215, 180, 180},
        {95, 115, 95, 115, 95, 115, 95, 115}
    };

    /**
     * Only the stored value 1 counts as enabled. An id below 0 or above 54 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final boolean isSkillEnabled(byte skillId) {
        return skillEnabled[skillId] == 1;
    }

    // ============ Battle logic ============

    public static final void buildReport(General2 attacker, General2 defender) {
        // Resets every per-report field first so a new attacker and defender pair starts clean.
        // Clearing the guard flag here lets applyStartOfBattle run again for this report.
        // applySkill changes the General2 objects in place, so calling buildReport twice on the
        // same objects applies the bonuses twice.
        battleDegreee = 0;
        battleCallbackSetStat = false;
        triggeredSkills = null;
        // Starts empty rather than null because applySkill grows it with MathUtil.appendByte and
        // the alert loop below reads its length.
        triggeredSkills = new byte[0];
        // Must come before the loop, because the loop walks activeSkills and isSkillActive later
        // reads the same list.
        collectActiveSkills();
        // Skills are applied in the order collectActiveSkills produced them. Order matters because
        // skills 42 and 43 take a percentage of whatever earlier skills already added. For
        // example, attack 100 plus 40 from skill 6, then 15 percent from skill 43, gives 161; the
        // reverse order gives 155.
        for (byte i = 0; i < activeSkills.length; ++i) {
            applySkill(activeSkills[i], attacker, defender);
        }
        // Cleared before rebuilding so that a report with no triggered skills leaves null instead
        // of the previous report's alerts.
        battleAlerts = null;
        if (triggeredSkills.length >= 1) {
            battleAlerts = new String[triggeredSkills.length][];
            // Rows line up with triggeredSkills by index. The counter is a byte, so the loop
            // relies on fewer than 128 triggered skills.
            for (byte k = 0; k < battleAlerts.length; ++k) {
                battleAlerts[k] = new String[2];
                // Column 0 is the id in decimal, for example "39".
                battleAlerts[k][0] = String.valueOf((int)triggeredSkills[k]);
                // Skill 39 gets its own message because it also names the opposing general, read
                // through UnitInfo.units at BattleState2.enemyUnitIndex. The skill is only in the
                // list if its random roll in applySkill succeeded.
                if (triggeredSkills[k] == 39) {
                    // Uses the same level row and tier as applySkill case 39, and percentages39
                    // repeats that case's table, so the two must change together. For example,
                    // level 12 gives tier 2 and 70 in the text.
                    byte level39 = levelTier(BattleState2.skillLevels[0][39]);
                    byte[] percentages39 = {50, 60, 70, 80};
                    // Both message forms start with the PlaceNames.generalNames entry at the skill
                    // id itself, then the skillNames entry. The '*' and '#' characters that
                    // bracket the inserted names are kept in the string unchanged.
                    battleAlerts[k][1] = new StringBuffer().append(PlaceNames.generalNames[triggeredSkills[k]]).append("\uff1a\u770b\u6211\u7684*").append(skillNames[triggeredSkills[k]]).append("#\uff01").append("\u8ba9\u5bf9\u65b9*").append(PlaceNames.generalNames[UnitInfo.units[BattleState2.enemyUnitIndex].generalId]).append("#\u51fa\u6218\u65f6\u8840\u91cf\u4e0b\u964d&\u524a\u5f31").append(percentages39[level39]).append("%#\u8840\u91cf").toString();
                    // Skips the generic message below, which would otherwise overwrite this one.
                    continue;
                }
                // Other skills take their tail text from describeSkill, which computes its numbers
                // with the same helpers that applySkill used a moment earlier.
                battleAlerts[k][1] = new StringBuffer().append(PlaceNames.generalNames[triggeredSkills[k]]).append("\uff1a\u770b\u6211\u7684*").append(skillNames[triggeredSkills[k]]).append("#\uff01").append(describeSkill(triggeredSkills[k])).toString();
            }
        }
    }

    /**
     * Builds activeSkills from the lead general and the deputies. The combined index list goes to
     * MathUtil.collectSkills along with BattleState2.generalSkills. Each returned id is then kept
     * or dropped by the unlock rule below.
     */
    private static void collectActiveSkills() {
        activeSkills = new byte[0];
        // The lead general goes first. Negative deputy slots are skipped, so the list length is
        // one plus the number of filled deputy slots.
        byte[] ties = new byte[1];
        ties[0] = BattleState2.leadGeneral;
        for (byte m = 0; m < BattleState2.deputyGenerals.length; ++m) {
            if (BattleState2.deputyGenerals[m] < 0) continue;
            ties = MathUtil.appendByte(BattleState2.deputyGenerals[m], ties);
        }
        // Ids are appended in the order this array holds them, and that order becomes the
        // application order in buildReport.
        byte[] warIds = MathUtil.collectSkills(BattleState2.generalSkills, ties);
        if (warIds.length > 0) {
            for (byte k = 0; k < warIds.length; ++k) {
                // skills 0..5 only count when they are unlocked
                if (warIds[k] <= 5) {
                    // Appends once per matching entry. An id listed twice in unlockedSkills
                    // therefore appears twice in activeSkills, and its applySkill case runs twice.
                    for (byte p = 0; p < BattleState2.unlockedSkills.length; ++p) {
                        if (warIds[k] != BattleState2.unlockedSkills[p]) continue;
                        activeSkills = MathUtil.appendByte(warIds[k], activeSkills);
                    }
                    // Stops the unconditional append below from adding a low id that found no
                    // unlock match.
                    continue;
                }
                // Ids above 5 need no unlock and are kept as returned.
                activeSkills = MathUtil.appendByte(warIds[k], activeSkills);
            }
        }
    }

    /**
     * Linear scan of activeSkills, which buildReport must already have filled. Before the first
     * report the field is null and the loop throws NullPointerException.
     */
    public static final boolean isSkillActive(byte skillId) {
        for (byte i = 0; i < activeSkills.length; ++i) {
            if (activeSkills[i] != skillId) continue;
            return true;
        }
        return false;
    }

    /**
     * Applies one skill directly to the two General2 objects or to BattleState2, clamps the
     * defender, and records the id in triggeredSkills only when its case set applied. Ids 7, 12,
     * 20, 25, 26, 36, 44, 45, 48, 50 and 54 have no case here, so they change nothing and are not
     * recorded.
     */
    public static final void applySkill(byte skillId, General2 attacker, General2 defender) {
        boolean applied = false;
        switch (skillId) {
            // Skills 0, 3, 13, 14, 23, 31, 33, 41 and 49 only mark themselves applied in this
            // method. Their stat changes are made in applyStartOfBattle, which checks
            // isSkillActive for each.
            case 0: {
                applied = true;
                break;
            }
            case 1: {
                applied = true;
                // Adds 1 to 4 rage by tier, capped at 5; see addRage.
                addRage(attacker, skillId);
                break;
            }
            case 2: {
                // Takes effect only when BattleState.battleType exists and its first entry is 4.
                // Otherwise break leaves applied false, so the skill is neither applied nor
                // reported.
                if (BattleState.battleType == null || BattleState.battleType[0] != 4) break;
                applied = true;
                // Row 0 of attackBonus is 20 plus 10 per level above 1, so 40 at level 3. Row 0 of
                // defenseBonus is 16 plus 7 per level, so 30 at level 3.
                attacker.attack += attackBonus(skillId, (byte)0);
                attacker.defense += defenseBonus(skillId, (byte)0);
                break;
            }
            case 3: {
                applied = true;
                break;
            }
            case 4: {
                applied = true;
                int[] levels4 = {5, 10, 15, 20};
                byte level4 = levelTier(BattleState2.skillLevels[0][4]);
                // Removes 5, 10, 15 or 20 percent of the defender's current hp by tier.
                // Multiplying before dividing keeps integer precision: hp 1000 at tier 0 becomes
                // 95*1000/100 = 950.
                defender.hp = (100 - levels4[level4]) * defender.hp / 100;
                break;
            }
            case 5: {
                // Same rule as skill 2, but the first battleType entry must be 1.
                if (BattleState.battleType == null || BattleState.battleType[0] != 1) break;
                applied = true;
                attacker.attack += attackBonus(skillId, (byte)0);
                attacker.defense += defenseBonus(skillId, (byte)0);
                break;
            }
            case 6: {
                applied = true;
                // Row 0 of attackBonus, for example 30 at level 2.
                attacker.attack += attackBonus(skillId, (byte)0);
                break;
            }
            case 8: {
                applied = true;
                // Row 2 of attackBonus is 3 plus 1 per level above 1. burstRate gets a flat 15
                // from row 0 of burstDamage, whatever the level.
                attacker.attack += attackBonus(skillId, (byte)2);
                attacker.burstRate += burstDamage((byte)0);
                break;
            }
            case 9: {
                applied = true;
                // Row 1 of defenseBonus is 1 plus 2 per level above 1, so 5 at level 3.
                attacker.defense += defenseBonus(skillId, (byte)1);
                break;
            }
            case 10: {
                applied = true;
                // Row 2 of reduceEnemyDefense is 3 plus 1 per level above 1. A result that drives
                // defense to zero or below is raised to 1 by the clamp after the switch.
                defender.defense -= reduceEnemyDefense(skillId, (byte)2);
                break;
            }
            case 11: {
                applied = true;
                // Row 2 of reduceEnemyAttack is 3 plus 3 per level above 1, so 9 at level 3.
                defender.attack -= reduceEnemyAttack(skillId, (byte)2);
                defender.defense -= reduceEnemyDefense(skillId, (byte)2);
                break;
            }
            case 13: {
                applied = true;
                break;
            }
            case 14: {
                applied = true;
                break;
            }
            case 15: {
                applied = true;
                int[] levels15 = {15, 20, 25, 30};
                byte level15 = levelTier(BattleState2.skillLevels[0][15]);
                // Subtracts 15, 20, 25 or 30 from BattleState2.battleTime by tier. This method
                // applies no floor to battleTime.
                BattleState2.battleTime -= levels15[level15];
                break;
            }
            case 16: {
                applied = true;
                attacker.defense += defenseBonus(skillId, (byte)1);
                // Row 1 of burstDamage is a flat 10.
                attacker.burstRate += burstDamage((byte)1);
                break;
            }
            case 17: {
                applied = true;
                // Row 0 of reduceEnemyAttack is 40 plus 20 per level above 1, so 60 at level 2.
                defender.attack -= reduceEnemyAttack(skillId, (byte)0);
                break;
            }
            case 18: {
                applied = true;
                // Row 0 of reduceEnemyDefense is 4 plus 4 per level above 1.
                defender.defense -= reduceEnemyDefense(skillId, (byte)0);
                break;
            }
            case 19: {
                applied = true;
                attacker.defense += defenseBonus(skillId, (byte)0);
                break;
            }
            case 21: {
                applied = true;
                attacker.attack += attackBonus(skillId, (byte)1);
                // Scales current hp by the same factor as the new maximum, so the hp fraction is
                // kept. With maxHp 1000, hp 500 and level 1 (row 1 gives 2100), hp becomes
                // 3100*500/1000 = 1550, then maxHp becomes 3100. maxHp must be nonzero.
                // scaledValue is called twice with the same inputs, so both steps add the same
                // amount.
                attacker.hp = (attacker.maxHp + scaledValue(skillId, (byte)1)) * attacker.hp / attacker.maxHp;
                General2 general2 = attacker;
                general2.maxHp += scaledValue(skillId, (byte)1);
                // The remaining lines run only when hp ended above the new maximum, for example
                // when hp already exceeded maxHp. A non-positive hp is first set to 100, then
                // maxHp is raised to match hp.
                if (attacker.hp <= attacker.maxHp) break;
                if (attacker.hp <= 0) {
                    attacker.hp = 100;
                }
                attacker.maxHp = attacker.hp;
                break;
            }
            case 22: {
                applied = true;
                attacker.defense += defenseBonus(skillId, (byte)1);
                // Same proportional growth of hp and maxHp as skill 21, paired with a defense
                // bonus instead of an attack bonus.
                attacker.hp = (attacker.maxHp + scaledValue(skillId, (byte)1)) * attacker.hp / attacker.maxHp;
                General2 general22 = attacker;
                general22.maxHp += scaledValue(skillId, (byte)1);
                if (attacker.hp <= attacker.maxHp) break;
                if (attacker.hp <= 0) {
                    attacker.hp = 100;
                }
                attacker.maxHp = attacker.hp;
                break;
            }
            case 23: {
                applied = true;
                break;
            }
            case 24: {
                applied = true;
                int[] levels24 = {30, 40, 50, 60};
                byte level24 = levelTier(BattleState2.skillLevels[0][24]);
                // Adds 30 to 60 to battleTime by tier. Skill 15 subtracts from the same field, so
                // with both active at tier 0 the net change is +15.
                BattleState2.battleTime += levels24[level24];
                break;
            }
            case 27: {
                applied = true;
                attacker.attack += attackBonus(skillId, (byte)1);
                // Flat 10 from row 1 of burstDamage.
                attacker.burstRate += burstDamage((byte)1);
                break;
            }
            case 28: {
                applied = true;
                attacker.attack += attackBonus(skillId, (byte)1);
                // Row 1 of critBonus is 2 plus 1 per level above 1.
                attacker.critRate += critBonus(skillId, (byte)1);
                break;
            }
            case 29: {
                applied = true;
                // Row 0 of scaledValue is 2800 plus 210 per level above 1, so 3010 at level 2. hp
                // grows in proportion, as in skill 21.
                attacker.hp = (attacker.maxHp + scaledValue(skillId, (byte)0)) * attacker.hp / attacker.maxHp;
                General2 general29 = attacker;
                general29.maxHp += scaledValue(skillId, (byte)0);
                if (attacker.hp <= attacker.maxHp) break;
                if (attacker.hp <= 0) {
                    attacker.hp = 100;
                }
                attacker.maxHp = attacker.hp;
                break;
            }
            case 30: {
                applied = true;
                attacker.defense += defenseBonus(skillId, (byte)1);
                attacker.burstRate += burstDamage((byte)1);
                break;
            }
            case 31: {
                applied = true;
                break;
            }
            case 32: {
                applied = true;
                int[] levels32 = {25, 50, 75, 100};
                byte level32 = levelTier(BattleState2.skillLevels[0][32]);
                // Adds 25, 50, 75 or 100 straight to critRate by tier, without the level formula
                // that the other crit skills use.
                attacker.critRate += levels32[level32];
                break;
            }
            case 33: {
                applied = true;
                break;
            }
            case 34: {
                applied = true;
                attacker.defense += defenseBonus(skillId, (byte)0);
                // Row 0 of scaledValue grows maxHp and scales hp with it, as in skill 29.
                attacker.hp = (attacker.maxHp + scaledValue(skillId, (byte)0)) * attacker.hp / attacker.maxHp;
                General2 general34 = attacker;
                general34.maxHp += scaledValue(skillId, (byte)0);
                if (attacker.hp <= attacker.maxHp) break;
                if (attacker.hp <= 0) {
                    attacker.hp = 100;
                }
                attacker.maxHp = attacker.hp;
                break;
            }
            case 35: {
                applied = true;
                break;
            }
            case 37: {
                applied = true;
                // Row 3 of defenseBonus is 18 plus 9 per level above 1, so 27 at level 2.
                attacker.defense += defenseBonus(skillId, (byte)3);
                break;
            }
            case 38: {
                applied = true;
                break;
            }
            case 39: {
                // chances39 is the success percentage and percentages39 is the share of hp
                // removed. Both are picked by the same tier, and at tier 3 the chance is 100.
                int[] chances39 = {30, 50, 70, 100};
                int[] percentages39 = {50, 60, 70, 80};
                byte level39 = levelTier(BattleState2.skillLevels[0][skillId]);
                // The skill fails, and stays out of triggeredSkills, when MathUtil.random(100)
                // returns at least the chance, so only lower results succeed.
                if (MathUtil.random(100) >= chances39[level39]) break;
                applied = true;
                // Removes a share of current hp: hp 1000 at tier 0 loses 500. The floor of 1 below
                // keeps the defender above zero, so the later clamp to 2 does not reach this case.
                defender.hp -= defender.hp * percentages39[level39] / 100;
                if (defender.hp > 0) break;
                defender.hp = 1;
                break;
            }
            case 40: {
                applied = true;
                // Row 1 of attackBonus (4 plus 2 per level) and row 1 of defenseBonus (1 plus 2
                // per level).
                attacker.attack += attackBonus(skillId, (byte)1);
                attacker.defense += defenseBonus(skillId, (byte)1);
                break;
            }
            case 41: {
                applied = true;
                break;
            }
            case 42: {
                applied = true;
                int[] levels42 = {15, 30, 45, 60};
                byte level42 = levelTier(BattleState2.skillLevels[0][42]);
                // Takes a percentage of the attacker's defense as it stands now, so defense added
                // by skills applied earlier in the loop is scaled too. For example, defense 200 at
                // tier 1 gains 60.
                attacker.defense += levels42[level42] * attacker.defense / 100;
                break;
            }
            case 43: {
                applied = true;
                int[] levels43 = {15, 30, 45, 60};
                byte level43 = levelTier(BattleState2.skillLevels[0][43]);
                // Same as skill 42 but on attack. Attack 100 at tier 3 gains 60.
                attacker.attack += levels43[level43] * attacker.attack / 100;
                break;
            }
            case 46: {
                applied = true;
                int[] levels46 = {30, 40, 50, 60};
                byte level46 = levelTier(BattleState2.skillLevels[0][46]);
                // Cuts defender.guard by 30 to 60 percent by tier and resets guardLeft to the new
                // value. Guard 200 at tier 0 becomes 140. If the result is zero or less, both
                // fields are set to 10.
                defender.guard = (100 - levels46[level46]) * defender.guard / 100;
                defender.guardLeft = defender.guard;
                if (defender.guard > 0) break;
                defender.guard = 10;
                defender.guardLeft = 10;
                break;
            }
            case 47: {
                applied = true;
                // Row 1 of reduceEnemyAttack (20 plus 10 per level) and row 1 of
                // reduceEnemyDefense (3 plus 2 per level).
                defender.attack -= reduceEnemyAttack(skillId, (byte)1);
                defender.defense -= reduceEnemyDefense(skillId, (byte)1);
                break;
            }
            case 49: {
                applied = true;
                break;
            }
            case 51: {
                applied = true;
                // Row 0 of reduceEnemyDefense, so 8 at level 2.
                defender.defense -= reduceEnemyDefense(skillId, (byte)0);
                break;
            }
            case 52: {
                applied = true;
                attacker.defense += defenseBonus(skillId, (byte)2);
                // Row 2 of scaledValue is 500 plus 50 per level above 1, paired with row 2 of
                // defenseBonus (1 plus 1 per level). hp is scaled the same way as in skill 21.
                attacker.hp = (attacker.maxHp + scaledValue(skillId, (byte)2)) * attacker.hp / attacker.maxHp;
                General2 general52 = attacker;
                general52.maxHp += scaledValue(skillId, (byte)2);
                if (attacker.hp <= attacker.maxHp) break;
                if (attacker.hp <= 0) {
                    attacker.hp = 100;
                }
                attacker.maxHp = attacker.hp;
                break;
            }
            case 53: {
                applied = true;
                // Row 0 of reduceEnemyAttack, the same amount skill 17 uses.
                defender.attack -= reduceEnemyAttack(skillId, (byte)0);
                break;
            }
        }
        // These floors run after every call, including skills that leave the defender alone. A
        // defender whose attack, defense or hp is at or below zero is lifted to 1, 1 and 2 by any
        // applySkill call.
        if (defender.attack <= 0) {
            defender.attack = 1;
        }
        if (defender.defense <= 0) {
            defender.defense = 1;
        }
        if (defender.hp <= 0) {
            defender.hp = 2;
        }
        // Only cases that set applied are recorded. Skills 2 and 5 in the wrong battle type and a
        // failed roll for 39 are left out, and they get no alert.
        if (applied) {
            triggeredSkills = MathUtil.appendByte(skillId, triggeredSkills);
        }
    }

    /**
     * Adds the bonuses of skills that applySkill only records. After the first complete run it
     * returns early until buildReport clears the flag. It needs activeSkills filled, and it reads
     * levels from row 0 of BattleState2.skillLevels like the other effects.
     */
    public static final void applyStartOfBattle(General2 attacker, General2 defender) {
        if (battleCallbackSetStat) {
            return;
        }
        if (isSkillActive((byte)0)) {
            // Row 3 of attackBonus is 30 plus 14 per level above 1, so 58 at level 3.
            attacker.attack += attackBonus((byte)0, (byte)3);
        }
        if (isSkillActive((byte)3)) {
            // Row 0 of defenseBonus, so 16 at level 1.
            attacker.defense += defenseBonus((byte)3, (byte)0);
        }
        if (isSkillActive((byte)13)) {
            // Row 0 of reduceEnemyCritRate is 3 plus 2 per level above 1. It is floored at 1 right
            // here because the clamp in applySkill does not cover critRate.
            defender.critRate -= reduceEnemyCritRate((byte)13, (byte)0);
            if (defender.critRate <= 0) {
                defender.critRate = 1;
            }
        }
        if (isSkillActive((byte)14)) {
            int[] healPercent = {4, 6, 8, 10};
            byte healLv = levelTier(BattleState2.skillLevels[0][14]);
            // healPercent holds tenths, so tiers 0 to 3 restore 40, 60, 80 or 100 percent of
            // maxHp, matching describeSkill case 14. For example, maxHp 1000 at tier 0 adds 400,
            // then hp is capped at maxHp.
            attacker.hp += attacker.maxHp * healPercent[healLv] / 10;
            if (attacker.hp > attacker.maxHp) {
                attacker.hp = attacker.maxHp;
            }
        }
        if (isSkillActive((byte)23)) {
            // Row 0 of reduceEnemyAttack with its own floor of 1, since this method does not go
            // through the clamp in applySkill.
            defender.attack -= reduceEnemyAttack((byte)23, (byte)0);
            if (defender.attack <= 0) {
                defender.attack = 1;
            }
        }
        if (isSkillActive((byte)31)) {
            attacker.defense += defenseBonus((byte)31, (byte)1);
            // Same proportional growth of hp and maxHp as skill 21 in applySkill, using row 1 of
            // scaledValue (2100 plus 180 per level).
            attacker.hp = (attacker.maxHp + scaledValue((byte)31, (byte)1)) * attacker.hp / attacker.maxHp;
            General2 general = attacker;
            general.maxHp += scaledValue((byte)31, (byte)1);
            if (attacker.hp > attacker.maxHp) {
                if (attacker.hp <= 0) {
                    attacker.hp = 100;
                }
                attacker.maxHp = attacker.hp;
            }
        }
        if (isSkillActive((byte)33)) {
            // Row 0 of reduceEnemyDefense, floored at 1 locally.
            defender.defense -= reduceEnemyDefense((byte)33, (byte)0);
            if (defender.defense <= 0) {
                defender.defense = 1;
            }
        }
        if (isSkillActive((byte)49)) {
            int[] rageBonus = {5, 10, 15, 20};
            byte rageLv = levelTier(BattleState2.skillLevels[0][49]);
            // Assigns rather than adds, so the value is 5, 10, 15 or 20 by tier whatever it held
            // before.
            battleDegreee = (byte)rageBonus[rageLv];
        }
        if (isSkillActive((byte)41)) {
            attacker.attack += attackBonus((byte)41, (byte)0);
            // Row 3 of critBonus is 4 plus 3 per level above 1, so 10 at level 3.
            attacker.critRate += critBonus((byte)41, (byte)3);
        }
        // Set last, so a call that throws partway through does not mark the bonuses as done.
        battleCallbackSetStat = true;
    }

    /**
     * Raises experience and income in BattleState2 for skills found by hasSkill. It has no guard
     * flag, so each call compounds the bonuses again on the already raised values.
     */
    public static final void applyTroopBonuses() {
        if (hasSkill((byte)35)) {
            int[] expBonus = {30, 40, 50, 60};
            byte bonusLv = levelTier(BattleState2.skillLevels[0][35]);
            // Adds 30 to 60 percent of the lead general's current experience, truncated by integer
            // division. For example, 200 at tier 0 gains 60.
            BattleState2.generalExp[BattleState2.leadGeneral] += BattleState2.generalExp[BattleState2.leadGeneral] * expBonus[bonusLv] / 100;
        }
        if (hasSkill((byte)38)) {
            int[] expBonus38 = {30, 40, 50, 60};
            byte bonusLv38 = levelTier(BattleState2.skillLevels[0][38]);
            BattleState2.generalExp[BattleState2.leadGeneral] += BattleState2.generalExp[BattleState2.leadGeneral] * expBonus38[bonusLv38] / 100;
            // Deputy slots below zero are skipped. A deputy slot holding the same index as
            // leadGeneral would receive the bonus twice in one call.
            for (byte i = 0; i < BattleState2.deputyGenerals.length; ++i) {
                if (BattleState2.deputyGenerals[i] < 0) continue;
                BattleState2.generalExp[BattleState2.deputyGenerals[i]] += BattleState2.generalExp[BattleState2.deputyGenerals[i]] * expBonus38[bonusLv38] / 100;
            }
        }
        if (hasSkill((byte)12)) {
            int[] incomeBonus = {30, 60, 90, 120};
            byte incomeLv = levelTier(BattleState2.skillLevels[0][12]);
            // Skill 12 runs before skill 7, and each multiplies the already raised income. With
            // both at tier 0, 100 becomes 130 and then 195.
            BattleState2.battleIncome += BattleState2.battleIncome * incomeBonus[incomeLv] / 100;
        }
        if (hasSkill((byte)7)) {
            short[] incomeBonus7 = {50, 100, 150, 200};
            byte incomeLv7 = levelTier(BattleState2.skillLevels[0][7]);
            // Uses the same tier table that describeSkill case 7 prints, so keep the two in step.
            BattleState2.battleIncome += BattleState2.battleIncome * incomeBonus7[incomeLv7] / 100;
        }
    }

    // ============ Helper methods ============

    public static final int scaledValue(byte skillId, byte base) {
        // Shares the linear rule of the other helpers: row base gives a start value and a step per
        // level above 1. Row 0 at level 4 is 2800 + 210*3 = 3430. base must be 0 to 3, and row 3
        // yields 0 at every level.
        short[][] scaleData = {{2800, 210}, {2100, 180}, {500, 50}, {0, 0}};
        // Level 0 goes below the start value, for example 2590 for row 0. Large levels can only
        // grow the result, since every step here is non-negative.
        return scaleData[base][0] + scaleData[base][1] * (BattleState2.skillLevels[0][skillId] - 1);
    }

    public static final void addRage(General2 warrior, byte skillId) {
        // Adds 1 to 4 rage by tier. Reaching or passing 5 clamps rage to 5 and refills rageTimer
        // from rageTimerMax; for example, rage 3 plus 2 at tier 1 hits the cap.
        byte[] rageBonus = {1, 2, 3, 4};
        byte rageLv = levelTier(BattleState2.skillLevels[0][skillId]);
        warrior.rage += rageBonus[rageLv];
        if (warrior.rage >= 5) {
            warrior.rage = 5;
            warrior.rageTimer = warrior.rageTimerMax;
        }
    }

    public static final int attackBonus(byte skillId, byte base) {
        // Row base picks a {start, step} pair, and the result is start + step*(level-1). Row 1 at
        // level 6 gives 4 + 2*5 = 14.
        short[][] data = {{20, 10}, {4, 2}, {3, 1}, {30, 14}};
        return data[base][0] + data[base][1] * (BattleState2.skillLevels[0][skillId] - 1);
    }

    public static final int reduceEnemyAttack(byte skillId, byte base) {
        // Row 3 is all zeros, so base 3 reduces nothing. Row 2 at level 2 gives 3 + 3 = 6.
        short[][] data = {{40, 20}, {20, 10}, {3, 3}, {0, 0}};
        return data[base][0] + data[base][1] * (BattleState2.skillLevels[0][skillId] - 1);
    }

    public static final int defenseBonus(byte skillId, byte base) {
        // Row 3 at level 2 gives 18 + 9 = 27, and row 1 at level 1 gives 1.
        short[][] data = {{16, 7}, {1, 2}, {1, 1}, {18, 9}};
        return data[base][0] + data[base][1] * (BattleState2.skillLevels[0][skillId] - 1);
    }

    public static final int reduceEnemyDefense(byte skillId, byte base) {
        // Row 0 at level 5 gives 4 + 4*4 = 20. Row 3 gives 0.
        short[][] data = {{4, 4}, {3, 2}, {3, 1}, {0, 0}};
        return data[base][0] + data[base][1] * (BattleState2.skillLevels[0][skillId] - 1);
    }

    public static final int critBonus(byte skillId, byte base) {
        // Row 3 at level 3 gives 4 + 3*2 = 10.
        short[][] data = {{3, 2}, {2, 1}, {1, 1}, {4, 3}};
        return data[base][0] + data[base][1] * (BattleState2.skillLevels[0][skillId] - 1);
    }

    public static final int reduceEnemyCritRate(byte skillId, byte base) {
        // Row 0 at level 2 gives 5, and row 3 gives 0 at any level.
        short[][] data = {{3, 2}, {2, 1}, {1, 1}, {0, 0}};
        return data[base][0] + data[base][1] * (BattleState2.skillLevels[0][skillId] - 1);
    }

    public static final int burstDamage(byte base) {
        // Flat values chosen by row, with no skill or level input. base must be 0 to 3.
        short[] data = {15, 10, 5, 20};
        return data[base];
    }

    // ============ Text descriptions ============

    public static final String describeSkill(byte skillId) {
        // Builds the text shown after a triggered skill's name. Numbers come from the same helper
        // formulas or tier tables that the effect code uses for that id, and most of them follow a
        // '&' in the text. Ids without a case, including any outside 0 to 54, give the empty
        // string.
        String result = "";
        switch (skillId) {
            case 0: {
                result = new StringBuffer().append("\u5f53\u5175\u529b\u8017\u5c3d\u540e\uff0c\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u4e3b\u5c06\u653b\u51fb\u529b&").append(attackBonus(skillId, (byte)3)).append("#\u3002").toString();
                break;
            }
            case 1: {
                // Mirrors the rage table in addRage.
                byte[] rage = {1, 2, 3, 4};
                byte tmp = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u6218\u6597\u5f00\u59cb\u5373\u6512\u6ee1&").append(rage[tmp]).append("#\u4e2a\u6012\u6c14\uff01").toString();
                break;
            }
            case 2: {
                result = new StringBuffer().append("\u5b88\u57ce\u6218\u5df1\u65b9\u6b66\u5c06\u653b\u51fb\u589e\u957f&").append(attackBonus(skillId, (byte)0)).append("#,\u9632\u5fa1\u589e\u957f&").append(defenseBonus(skillId, (byte)0)).append("#\u3002").toString();
                break;
            }
            case 3: {
                result = new StringBuffer().append("\u5f53\u5175\u529b\u8017\u5c3d\u540e\u3002\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u4e3b\u5c06\u9632\u5fa1\u529b&").append(defenseBonus(skillId, (byte)0)).append("#\u3002").toString();
                break;
            }
            case 4: {
                // Mirrors levels4 in applySkill case 4, so change both together.
                byte[] reduction4 = {5, 10, 15, 20};
                byte tmp4 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u6218\u524d\u524a\u5f31\u654c\u65b9\u51fa\u6218\u4e3b\u5c06\u751f\u547d&").append(reduction4[tmp4]).append("%#\u3002").toString();
                break;
            }
            case 5: {
                result = new StringBuffer().append("\u653b\u57ce\u6218\u5df1\u65b9\u6b66\u5c06\u653b\u51fb\u589e\u957f&").append(attackBonus(skillId, (byte)0)).append("#,\u9632\u5fa1\u589e\u957f&").append(defenseBonus(skillId, (byte)0)).append("#\u3002").toString();
                break;
            }
            case 6: {
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b&").append(attackBonus(skillId, (byte)0)).append("#\u3002").toString();
                break;
            }
            case 7: {
                // Mirrors incomeBonus7 in applyTroopBonuses.
                short[] incomeScale = {50, 100, 150, 200};
                byte tmp7 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u589e\u52a0\u6bcf\u573a\u6218\u6597\u7684\u6536\u5165&").append(incomeScale[tmp7]).append("%#\u3002").toString();
                break;
            }
            case 8: {
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b&").append(attackBonus(skillId, (byte)2)).append("#\uff0c\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u66b4\u51fb&").append(burstDamage((byte)0)).append("#\u3002").toString();
                break;
            }
            case 9: {
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b&").append(defenseBonus(skillId, (byte)1)).append("#\u3002").toString();
                break;
            }
            case 10: {
                result = new StringBuffer().append("\u524a\u5f31\u654c\u519b\u9632\u5fa1\u529b&").append(reduceEnemyDefense(skillId, (byte)2)).append("#\u3002").toString();
                break;
            }
            case 11: {
                result = new StringBuffer().append("\u524a\u5f31\u654c\u519b\u653b\u51fb\u529b&").append(reduceEnemyAttack(skillId, (byte)2)).append("#,\u9632\u5fa1\u529b&").append(reduceEnemyDefense(skillId, (byte)2)).append("#\u3002").toString();
                break;
            }
            case 12: {
                // Mirrors incomeBonus for skill 12 in applyTroopBonuses.
                short[] incomeScale12 = {30, 60, 90, 120};
                byte tmp12 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u589e\u52a0\u6211\u519b\u6218\u540e\u6536\u5165&").append(incomeScale12[tmp12]).append("%#\u3002").toString();
                break;
            }
            case 13: {
                result = new StringBuffer().append("\u5f53\u5175\u529b\u8017\u5c3d\u540e\u3002\u524a\u5f31\u654c\u519b\u5fc5\u6740&").append(reduceEnemyCritRate(skillId, (byte)0)).append("#\u3002").toString();
                break;
            }
            case 14: {
                // Shown as whole percentages, while applyStartOfBattle holds the same amounts in
                // tenths ({4, 6, 8, 10} divided by 10).
                byte[] heal14 = {40, 60, 80, 100};
                byte tmp14 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u5f53\u5175\u529b\u8017\u5c3d\u540e\uff0c\u6bcf\u56de\u5408\u6218\u6597\u751f\u547d\u56de\u590d&").append(heal14[tmp14]).append("%#\u3002").toString();
                break;
            }
            case 15: {
                // Mirrors levels15 in applySkill.
                int[] reduceTime15 = {15, 20, 25, 30};
                byte tmp15 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u6218\u6597\u65f6\u95f4\u51cf\u5c11&").append(reduceTime15[tmp15]).append("\u79d2#\u3002").toString();
                break;
            }
            case 16: {
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b&").append(defenseBonus(skillId, (byte)1)).append("#\uff0c\u66b4\u51fb&").append(burstDamage((byte)1)).append("#\u3002").toString();
                break;
            }
            case 17: {
                result = new StringBuffer().append("\u524a\u5f31\u654c\u519b\u653b\u51fb\u529b&").append(reduceEnemyAttack(skillId, (byte)0)).append("#\u3002").toString();
                break;
            }
            case 18: {
                result = new StringBuffer().append("\u524a\u5f31\u654c\u65b9\u9632\u5fa1\u529b&").append(reduceEnemyDefense(skillId, (byte)0)).append("#\u3002").toString();
                break;
            }
            case 19: {
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b&").append(defenseBonus(skillId, (byte)0)).append("#\u3002").toString();
                break;
            }
            case 20: {
                // Skills 20, 25, 26, 36, 44, 45, 48, 50 and 54 take their numbers from tables
                // found only in this method. applySkill has no case for any of them.
                byte[] steal20 = {40, 60, 80, 100};
                byte tmp20 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u589e\u52a0\u654c\u519b\u540c\u610f\u76f4\u63a5\u5355\u6311\u51e0\u7387&").append(steal20[tmp20]).append("%#\u3002").toString();
                break;
            }
            case 21: {
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b&").append(attackBonus(skillId, (byte)1)).append("#\uff0c\u751f\u547d\u503c\u4e0a\u9650&").append(scaledValue(skillId, (byte)1)).append("#\u3002").toString();
                break;
            }
            case 22: {
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b&").append(defenseBonus(skillId, (byte)1)).append("#\uff0c\u751f\u547d\u503c\u4e0a\u9650&").append(scaledValue(skillId, (byte)1)).append("#\u3002").toString();
                break;
            }
            case 23: {
                result = new StringBuffer().append("\u5f53\u5175\u529b\u8017\u5c3d\u540e\uff0c\u524a\u5f31\u654c\u519b\u653b\u51fb\u529b&").append(reduceEnemyAttack(skillId, (byte)0)).append("#\u3002").toString();
                break;
            }
            case 24: {
                // Mirrors levels24 in applySkill.
                int[] extendTime24 = {30, 40, 50, 60};
                byte tmp24 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u589e\u52a0\u6218\u6597\u65f6\u95f4&").append(extendTime24[tmp24]).append("\u79d2#\u3002").toString();
                break;
            }
            case 25: {
                int[] reduceSoldier25 = {20, 30, 40, 50};
                byte tmp25 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u6218\u524d\u524a\u5f31\u654c\u519b\u5175\u529b&").append(reduceSoldier25[tmp25]).append("%#\u3002").toString();
                break;
            }
            case 26: {
                int[] costReduce26 = {10, 20, 30, 40};
                byte tmp26 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u964d\u4f4e\u5f81\u5175\u91d1\u989d\uff0c&").append(costReduce26[tmp26]).append("%#\u3002").toString();
                break;
            }
            case 27: {
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b&").append(attackBonus(skillId, (byte)1)).append("#\uff0c\u66b4\u51fb&").append(burstDamage((byte)1)).append("#\u3002").toString();
                break;
            }
            case 28: {
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b&").append(attackBonus(skillId, (byte)1)).append("#\uff0c\u5fc5\u6740&").append(critBonus(skillId, (byte)1)).append("#\u3002").toString();
                break;
            }
            case 29: {
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u751f\u547d\u503c\u4e0a\u9650&").append(scaledValue(skillId, (byte)0)).append("#\u3002").toString();
                break;
            }
            case 30: {
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b&").append(defenseBonus(skillId, (byte)1)).append("#\uff0c\u66b4\u51fb&").append(burstDamage((byte)1)).append("#\u3002").toString();
                break;
            }
            case 31: {
                result = new StringBuffer().append("\u5f53\u5175\u529b\u8017\u5c3d\u540e\uff0c\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b&").append(defenseBonus(skillId, (byte)1)).append("#\uff0c\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u751f\u547d\u503c\u4e0a\u9650&").append(scaledValue(skillId, (byte)1)).append("#\u3002").toString();
                break;
            }
            case 32: {
                // Mirrors levels32 in applySkill.
                byte[] critPercent = {25, 50, 75, 100};
                byte tmp32 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u5168\u90e8\u5fc5\u6740\u7684&").append(critPercent[tmp32]).append("%#\u3002").toString();
                break;
            }
            case 33: {
                result = new StringBuffer().append("\u5f53\u5175\u529b\u8017\u5c3d\u540e\u3002\u524a\u5f31\u654c\u519b\u9632\u5fa1\u529b&").append(reduceEnemyDefense(skillId, (byte)0)).append("#\u3002").toString();
                break;
            }
            case 34: {
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b&").append(defenseBonus(skillId, (byte)0)).append("#\uff0c\u751f\u547d\u503c\u4e0a\u9650&").append(scaledValue(skillId, (byte)0)).append("#\u3002").toString();
                break;
            }
            case 35: {
                // Mirrors the skill 35 table in applyTroopBonuses.
                int[] expPercent35 = {30, 40, 50, 60};
                byte tmp35 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u83b7\u5f97\u7ecf\u9a8c\u589e\u591a&").append(expPercent35[tmp35]).append("%#\u3002").toString();
                break;
            }
            case 36: {
                int[] soldierPower36 = {20, 30, 40, 50};
                byte tmp36 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u589e\u52a0\u58eb\u5175\u6218\u6597\u529b&").append(soldierPower36[tmp36]).append("%#\u3002").toString();
                break;
            }
            case 37: {
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b&").append(defenseBonus(skillId, (byte)3)).append("#\u3002").toString();
                break;
            }
            case 38: {
                byte[] expBonus38 = {30, 40, 50, 60};
                byte tmp38 = levelTier(BattleState2.skillLevels[0][skillId]);
                // Unlike most cases, this text has no '&' or '#' around the number.
                result = new StringBuffer().append("\u6218\u540e\u5168\u90e8\u5e26\u9886\u6b66\u5c06\u7ecf\u9a8c\u589e\u52a0").append(expBonus38[tmp38]).append("%\u3002").toString();
                break;
            }
            case 39: {
                // Same two tables and tier as applySkill case 39, and buildReport's special
                // message for 39 repeats percentages39 again.
                int[] chances39 = {30, 50, 70, 100};
                int[] percentages39 = {50, 60, 70, 80};
                byte tmp39 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("&").append(chances39[tmp39]).append("%\u51e0\u7387#\u8ba9\u5bf9\u65b9\u4efb\u610f\u4e00\u540d\u6b66\u5c06\u51fa\u6218\u65f6\u8840\u91cf&\u524a\u5f31").append(percentages39[tmp39]).append("%\u8840\u91cf#\u3002").toString();
                break;
            }
            case 40: {
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b&").append(attackBonus(skillId, (byte)1)).append("#\uff0c\u9632\u5fa1\u529b&").append(defenseBonus(skillId, (byte)1)).append("#\u3002").toString();
                break;
            }
            case 41: {
                result = new StringBuffer().append("\u5f53\u5175\u529b\u8017\u5c3d\u540e\uff0c\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b&").append(attackBonus(skillId, (byte)0)).append("#,\u5fc5\u6740&").append(critBonus(skillId, (byte)3)).append("#\u3002").toString();
                break;
            }
            case 42: {
                // Mirrors levels42 in applySkill.
                byte[] percent42 = {15, 30, 45, 60};
                byte tmp42 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b&").append(percent42[tmp42]).append("%#\u3002").toString();
                break;
            }
            case 43: {
                // Mirrors levels43 in applySkill.
                byte[] percent43 = {15, 30, 45, 60};
                byte tmp43 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b&").append(percent43[tmp43]).append("%#\u3002").toString();
                break;
            }
            case 44: {
                byte[] defLevel = {2, 3, 4, 5};
                byte tmp44 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u5b88\u57ce\u6218\u58eb\u5175\u57ce\u5e02\u9632\u5fa1&+").append(defLevel[tmp44]).append("#\u3002").toString();
                break;
            }
            case 45: {
                byte[] raisePercent45 = {10, 20, 30, 40};
                byte tmp45 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u63d0\u9ad8\u58eb\u5175\u4eba\u53e3\u4e0a\u9650&\u589e\u52a0+").append(raisePercent45[tmp45]).append("%#\u3002").toString();
                break;
            }
            case 46: {
                // Mirrors levels46 in applySkill.
                byte[] speedBonus46 = {30, 40, 50, 60};
                byte tmp46 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u63d0\u9ad8\u7834\u9632\u901f\u5ea6&+").append(speedBonus46[tmp46]).append("%#\u3002").toString();
                break;
            }
            case 47: {
                result = new StringBuffer().append("\u524a\u5f31\u654c\u519b\u653b\u51fb\u529b&").append(reduceEnemyAttack(skillId, (byte)1)).append("#\uff0c\u9632\u5fa1\u529b&").append(reduceEnemyDefense(skillId, (byte)1)).append("#\u3002").toString();
                break;
            }
            case 48: {
                byte[] defDebuff48 = {2, 4, 6, 8};
                byte tmp48 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u653b\u57ce\u6218\u964d\u4f4e\u654c\u519b\u57ce\u9632&\u51cf").append(defDebuff48[tmp48]).append("#\u3002").toString();
                break;
            }
            case 49: {
                // Mirrors rageBonus for skill 49 in applyStartOfBattle.
                byte[] growth49 = {5, 10, 15, 20};
                byte tmp49 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u5f53\u5175\u529b\u8017\u5c3d\u540e\uff0c\u6012\u6c14\u81ea\u52a8\u6210\u957f&\u6bcf\u79d2").append(growth49[tmp49]).append("%#\u3002").toString();
                break;
            }
            case 50: {
                byte[] stunChance50 = {20, 40, 60, 80};
                byte tmp50 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u589e\u52a0\u6218\u540e\u62db\u964d\u654c\u519b\u51e0\u7387&").append(stunChance50[tmp50]).append("%#\u3002").toString();
                break;
            }
            case 51: {
                result = new StringBuffer().append("\u524a\u5f31\u654c\u519b\u9632\u5fa1\u529b&").append(reduceEnemyDefense(skillId, (byte)0)).append("#\u3002").toString();
                break;
            }
            case 52: {
                result = new StringBuffer().append("\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b&").append(defenseBonus(skillId, (byte)2)).append("#\uff0c\u751f\u547d\u503c\u4e0a\u9650&").append(scaledValue(skillId, (byte)2)).append("#\u3002").toString();
                break;
            }
            case 53: {
                result = new StringBuffer().append("\u524a\u5f31\u654c\u519b\u653b\u51fb\u529b&").append(reduceEnemyAttack(skillId, (byte)0)).append("#\u3002").toString();
                break;
            }
            case 54: {
                byte[] captureChance54 = {20, 30, 40, 50};
                byte tmp54 = levelTier(BattleState2.skillLevels[0][skillId]);
                result = new StringBuffer().append("\u589e\u52a0\u6218\u540e\u4fd8\u864f\u654c\u519b\u6982\u7387&").append(captureChance54[tmp54]).append("%#\u3002").toString();
                break;
            }
        }
        return result;
    }

    /**
     * Returns fixed text per skill id, with no numbers. Unlike describeSkill, it does not read
     * BattleState2 or call levelTier. Unknown ids give the empty string.
     */
    public static final String skillDescription(byte skillId) {
        String result = "";
        switch (skillId) {
            case 0: {
                result = "\u5f53\u5175\u529b\u8017\u5c3d\u540e\uff0c\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b\u3002";
                break;
            }
            case 1: {
                result = "\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u5f00\u573a\u5373\u6709\u6012\u6c14\u3002";
                break;
            }
            case 2: {
                result = "\u5b88\u57ce\u6218\u5df1\u65b9\u6b66\u5c06\u653b\u9632\u5168\u589e\u3002";
                break;
            }
            case 3: {
                result = "\u5f53\u5175\u529b\u8017\u5c3d\u540e\uff0c\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b\u3002";
                break;
            }
            case 4: {
                result = "\u6218\u524d\u524a\u5f31\u654c\u519b\u5168\u90e8\u4e3b\u5c06\u751f\u547d\u3002";
                break;
            }
            case 5: {
                result = "\u653b\u57ce\u6218\u5df1\u65b9\u6b66\u5c06\u653b\u9632\u5168\u589e\u3002";
                break;
            }
            case 6: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b\u3002";
                break;
            }
            case 7: {
                result = "\u589e\u52a0\u6bcf\u573a\u6218\u6597\u7684\u6536\u5165\u3002";
                break;
            }
            case 8: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b\uff0c\u66b4\u51fb\u3002";
                break;
            }
            case 9: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b\u3002";
                break;
            }
            case 10: {
                result = "\u524a\u5f31\u654c\u519b\u9632\u5fa1\u529b\u3002";
                break;
            }
            case 11: {
                result = "\u524a\u5f31\u654c\u519b\u653b\u51fb\u529b\uff0c\u9632\u5fa1\u529b\u3002";
                break;
            }
            case 12: {
                result = "\u589e\u52a0\u6211\u519b\u6218\u540e\u6536\u5165\u3002";
                break;
            }
            case 13: {
                result = "\u5f53\u5175\u529b\u8017\u5c3d\u540e\uff0c\u524a\u5f31\u654c\u519b\u5fc5\u6740\u3002";
                break;
            }
            case 14: {
                result = "\u5f53\u5175\u529b\u8017\u5c3d\u540e\uff0c\u6bcf\u56de\u5408\u6218\u6597\u751f\u547d\u56de\u590d\u3002";
                break;
            }
            case 15: {
                result = "\u6218\u6597\u65f6\u95f4\u51cf\u5c11\u3002";
                break;
            }
            case 16: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b\uff0c\u66b4\u51fb\u3002";
                break;
            }
            case 17: {
                result = "\u524a\u5f31\u654c\u519b\u653b\u51fb\u529b\u3002";
                break;
            }
            case 18: {
                result = "\u524a\u5f31\u654c\u65b9\u9632\u5fa1\u529b\u3002";
                break;
            }
            case 19: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b\u3002";
                break;
            }
            case 20: {
                result = "\u589e\u52a0\u654c\u519b\u540c\u610f\u76f4\u63a5\u5355\u6311\u51e0\u7387\u3002";
                break;
            }
            case 21: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b\uff0c\u751f\u547d\u503c\u4e0a\u9650\u3002";
                break;
            }
            case 22: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b\uff0c\u751f\u547d\u503c\u4e0a\u9650\u3002";
                break;
            }
            case 23: {
                result = "\u5f53\u5175\u529b\u8017\u5c3d\u540e\uff0c\u524a\u5f31\u654c\u519b\u653b\u51fb\u529b\u3002";
                break;
            }
            case 24: {
                result = "\u589e\u52a0\u6218\u6597\u65f6\u95f4\u3002";
                break;
            }
            case 25: {
                result = "\u6218\u524d\u524a\u5f31\u654c\u519b\u5175\u529b\u3002";
                break;
            }
            case 26: {
                result = "\u964d\u4f4e\u5f81\u5175\u91d1\u989d\u3002";
                break;
            }
            case 27: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b\uff0c\u66b4\u51fb\u3002";
                break;
            }
            case 28: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b\uff0c\u5fc5\u6740\u3002";
                break;
            }
            case 29: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u751f\u547d\u503c\u4e0a\u9650\u3002";
                break;
            }
            case 30: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b\uff0c\u66b4\u51fb\u3002";
                break;
            }
            case 31: {
                result = "\u5f53\u5175\u529b\u8017\u5c3d\u540e\uff0c\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b\uff0c\u751f\u547d\u503c\u4e0a\u9650\u3002";
                break;
            }
            case 32: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u5fc5\u6740\u3002";
                break;
            }
            case 33: {
                result = "\u5f53\u5175\u529b\u8017\u5c3d\u540e\u3002\u524a\u5f31\u654c\u519b\u9632\u5fa1\u529b\u3002";
                break;
            }
            case 34: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b\uff0c\u751f\u547d\u503c\u4e0a\u9650\u3002";
                break;
            }
            case 35: {
                result = "\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u83b7\u5f97\u7ecf\u9a8c\u589e\u591a\u3002";
                break;
            }
            case 36: {
                result = "\u589e\u52a0\u58eb\u5175\u6218\u6597\u529b\u3002";
                break;
            }
            case 37: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b\u3002";
                break;
            }
            case 38: {
                result = "\u6218\u540e\u5168\u90e8\u6b66\u5c06\u7ecf\u9a8c\u589e\u52a0\u3002";
                break;
            }
            case 39: {
                result = "\u6709\u4e00\u5b9a\u51e0\u7387\u8ba9\u5bf9\u65b9\u4efb\u610f\u4e00\u540d\u6b66\u5c06\u767b\u573a\u65f6\u8840\u91cf\u4e0b\u964d\u3002";
                break;
            }
            case 40: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b\uff0c\u9632\u5fa1\u529b\u3002";
                break;
            }
            case 41: {
                result = "\u5f53\u5175\u529b\u8017\u5c3d\u540e\uff0c\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b\uff0c\u5fc5\u6740\u3002";
                break;
            }
            case 42: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b\u3002";
                break;
            }
            case 43: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u653b\u51fb\u529b\u3002";
                break;
            }
            case 44: {
                result = "\u589e\u52a0\u5b88\u57ce\u6218\u58eb\u5175\u57ce\u9632\u80fd\u529b\u3002";
                break;
            }
            case 45: {
                result = "\u53ef\u63d0\u9ad8\u5f81\u5175\u4e0a\u9650\u3002";
                break;
            }
            case 46: {
                result = "\u63d0\u9ad8\u7834\u9632\u901f\u5ea6\u3002";
                break;
            }
            case 47: {
                result = "\u524a\u5f31\u654c\u519b\u653b\u51fb\u529b\uff0c\u9632\u5fa1\u529b\u3002";
                break;
            }
            case 48: {
                result = "\u653b\u57ce\u6218\u964d\u4f4e\u654c\u519b\u57ce\u9632\u3002";
                break;
            }
            case 49: {
                result = "\u5f53\u5175\u529b\u8017\u5c3d\u540e\uff0c\u6012\u6c14\u81ea\u52a8\u589e\u957f\u3002";
                break;
            }
            case 50: {
                result = "\u589e\u52a0\u6218\u540e\u62db\u964d\u654c\u519b\u51e0\u7387\u3002";
                break;
            }
            case 51: {
                result = "\u524a\u5f31\u654c\u519b\u9632\u5fa1\u529b\u3002";
                break;
            }
            case 52: {
                result = "\u589e\u52a0\u5df1\u65b9\u51fa\u6218\u6b66\u5c06\u9632\u5fa1\u529b\uff0c\u751f\u547d\u503c\u4e0a\u9650\u3002";
                break;
            }
            case 53: {
                result = "\u524a\u5f31\u654c\u519b\u653b\u51fb\u529b\u3002";
                break;
            }
            case 54: {
                result = "\u589e\u52a0\u6218\u540e\u4fd8\u864f\u654c\u519b\u6982\u7387\u3002";
                break;
            }
        }
        return result;
    }

    /**
     * Returns true when some non-negative entry of BattleState2.deputyGenerals equals skillId. It
     * does not look at activeSkills, unlockedSkills or leadGeneral, and an empty deputy array
     * gives false.
     */
    public static final boolean hasSkill(byte skillId) {
        for (byte i = 0; i < BattleState2.deputyGenerals.length; ++i) {
            if (BattleState2.deputyGenerals[i] < 0 || BattleState2.deputyGenerals[i] != skillId) continue;
            return true;
        }
        return false;
    }

    /**
     * True for exactly 24 ids. Of them, 1, 4, 15, 24, 32, 39, 42, 43 and 46 have stat-changing
     * cases in applySkill, 14 and 49 are applied in applyStartOfBattle, 12, 35 and 38 in
     * applyTroopBonuses, and the rest have only describeSkill text.
     */
    public static final boolean isPassiveSkill(byte skillId) {
        return skillId == 14 || skillId == 24 || skillId == 15 || skillId == 38 || skillId == 4 ||
                skillId == 35 || skillId == 1 || skillId == 49 || skillId == 32 || skillId == 26 ||
                skillId == 45 || skillId == 12 || skillId == 46 || skillId == 36 || skillId == 48 ||
                skillId == 39 || skillId == 20 || skillId == 7 || skillId == 44 || skillId == 54 ||
                skillId == 50 || skillId == 43 || skillId == 42 || skillId == 25;
    }

    // maps a skill level to one of four tiers (0..3)
    public static final byte levelTier(int trainingLevel) {
        // The boundaries are 6, 11 and 16. Levels up to 5 give tier 0 (zero and negative levels
        // included), 6 to 10 give tier 1, 11 to 15 give tier 2, and 16 or more give tier 3. Each
        // tier table in applySkill, applyStartOfBattle, applyTroopBonuses, addRage and
        // describeSkill is read at this index, so those tables need exactly four entries.
        if (trainingLevel < 6) return 0;
        if (trainingLevel < 11) return 1;
        if (trainingLevel < 16) return 2;
        return 3;
    }
}
