/*
 * Applies hero skill effects to the two Player objects of a battle and to shared GameData values,
 * and builds the text that announces and describes each skill. applyBattleSkills resets the
 * per-battle state, collects the active skill ids from the current tile and the filled equip
 * slots, and runs each id's first-pass effect. It then records the ids that fired and builds
 * skillTexts from them. applyStartEffects runs a second set of effects once per battle; it reads
 * the activeSkills that applyBattleSkills built, so it must come after it. applyGlobalBonuses
 * scales experience counts and GameData.reward from the equip slots alone. Each magnitude depends
 * on the skill's level in GameData.cityStats[0][id], either through a four-entry table picked by
 * levelTier or through a linear helper.
 */
package main;

import unnamed.ArrayUtil;

/**
 * All state lives in static fields, so only one battle's active and triggered skills exist at a
 * time, and each applyBattleSkills call overwrites the previous battle's.
 */
public final class SkillEffects {

    // 各特技的标志位
    protected static byte[] skillFlags = {1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 0, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1, 0, 1, 0};
    // 本场战斗触发的技能列表
    protected static byte[] triggeredSkills;
    // 技能触发提示文字
    protected static String[][] skillTexts;
    static final int[][] skillBounds = {{15, 15, 50, 50, 215, 215, 180, 180}, {95, 115, 95, 115, 95, 115, 95, 115}};
    /**
     * Ids whose effects apply this battle, rebuilt by applyBattleSkills. An id may appear more
     * than once, and hasActiveSkill reads this array for the second pass.
     */
    private static byte[] activeSkills;
    /**
     * Reset to 0 by applyBattleSkills. applyStartEffects later assigns 5, 10, 15 or 20 when id 49
     * is active, replacing the old value rather than adding to it.
     */
    static byte skillRoll;
    /**
     * Keeps applyStartEffects to one run per battle. Only applyBattleSkills clears it.
     */
    private static boolean applied;

    /**
     * One entry per skill id, 55 in all, in the same order as skillNames and skillFlags. Each
     * entry is empty or holds one or two signed values.
     */
    protected static byte[][] skillInputs = {{1}, new byte[0], {1, 2}, {2}, {-3}, {1, 2}, {1}, new byte[0], {1, 7}, {2}, {-2}, {-1, -2}, new byte[0], {-4}, {3}, {-5}, {2, 7}, {-1}, {-2}, {2}, new byte[0], {1, 3}, {2, 3}, {-1}, {5}, new byte[0], new byte[0], {1, 7}, {1, 4}, {3}, {2, 7}, {2, 3}, {4}, {-2}, {2, 3}, {6}, new byte[0], {2}, {6}, {-3}, {1, 2}, {1, 4}, {2}, {1}, new byte[0], new byte[0], new byte[0], {-1, -2}, new byte[0], new byte[0], new byte[0], {-2}, {2, 3}, {-1}, new byte[0]};

    // 武将特技名字
    final static String[] skillNames = {"单骑", "锦囊", "大将军", "忠肝义胆", "火海", "巾帼", "斩将", "礼贤",
            "狂暴", "据守", "制远", "奇袭", "善政", "禁言", "神医", "速战", "远征", "荆棘",
            "暴起", "坚韧", "挑衅", "彪悍", "苦肉计", "息怒", "持久", "火烧连营", "老谋", "命门",
            "奋笔", "金钟罩", "赤膊", "金身", "勤勉", "正直", "喝退", "揽士", "骠骑", "持久",
            "博学", "伏击", "弥坚", "百鬼", "勇猛", "三尖", "困守", "刚直", "箴言", "鬼力", "铁脊",
            "识破", "倾城", "绝色", "贤内", "美色", "魅惑"};

    // 特技标志是否为1
    protected static boolean isFlagSet(byte skill) {

        // Only a stored 1 counts, and the table holds only 0 and 1. skill must lie in 0..54, or
        // the array index throws.
        if (skillFlags[skill] == 1) {

            return true;
        }

        return false;
    }

    // 战前计算已装备特技的效果，并生成触发提示文字
    protected static void applyBattleSkills(Player self, Player enemy) {
        // Every call starts a fresh battle state. Clearing applied here is what lets
        // applyStartEffects run again, and skillRoll stays 0 until id 49's second-pass effect sets
        // it.
        skillRoll = 0;
        applied = false;
        triggeredSkills = null;
        triggeredSkills = new byte[0];
        activeSkills = new byte[0];

        // party starts with the current tile's id. Each equip slot holding a value of 0 or more is
        // then added, and negative slots count as empty and are skipped.
        byte[] party;
        (party = new byte[1])[0] = GameData.currentTile;

        byte i;
        byte j;
        for (i = 0; i < GameData.equipSlots.length; ++i) {

            if (GameData.equipSlots[i] >= 0) {

                party = ArrayUtil.append(GameData.equipSlots[i], party);
            }
        }

        // The result of ArrayUtil.filter against GameData.heroIds replaces party. If that result
        // is empty, activeSkills stays empty, no skill fires and skillTexts ends up null.
        if ((party = ArrayUtil.filter(GameData.heroIds, party)).length > 0) {

            i = 0;

            while (true) {

                if (i >= party.length) {
                    break;
                }

                // Ids up to 5 count only when they also appear in GameData.cityIndexes; higher ids
                // always count. An id listed more than once in cityIndexes is appended once per
                // listing, and its effect then applies that many times.
                if (party[i] <= 5) {

                    j = 0;

                    while (true) {

                        if (j >= GameData.cityIndexes.length) {
                            break;
                        }

                        if (party[i] == GameData.cityIndexes[j]) {

                            activeSkills = ArrayUtil.append(party[i], activeSkills);
                        }

                        ++j;
                    }
                } else {

                    activeSkills = ArrayUtil.append(party[i], activeSkills);
                }

                ++i;
            }
        }

        // The counter i is reused, first for the effect loop and then for the message loop.
        i = 0;

        while (true) {

            // This branch is the loop's only exit. It builds the messages and then returns.
            if (i >= activeSkills.length) {

                // skillTexts stays null when nothing fired, so any reader must test for null
                // before indexing it.
                skillTexts = null;
                if (triggeredSkills.length >= 1) {

                    // Each row has two slots. Slot 0 holds the skill id as decimal text (id 39
                    // gives "39") and slot 1 holds the message. A skill id also indexes
                    // Display.heroNames, so the owning hero's name leads each message.
                    skillTexts = new String[triggeredSkills.length][];

                    i = 0;

                    while (true) {

                        if (i >= skillTexts.length) {
                            break;
                        }

                        skillTexts[i] = new String[2];
                        skillTexts[i][0] = String.valueOf(triggeredSkills[i]);

                        // Id 39 gets its own message because it names the opposing hero, read
                        // through Battle.partyActors at GameData.pendingAction. Its percentages
                        // must match values2 in case 39 of the effect switch below.
                        if (triggeredSkills[i] == 39) {

                            final byte tier = levelTier(GameData.cityStats[0][39]);
                            final byte[] values = {50, 60, 70, 80};

                            skillTexts[i][1] = Display.heroNames[triggeredSkills[i]] + "：看我的*" + skillNames[triggeredSkills[i]] + "#！让对方*" + Display.heroNames[Battle.partyActors[GameData.pendingAction].spareByte] + "#出战时血量下降&削弱" + values[tier] + "%#血量";
                        } else {

                            skillTexts[i][1] = Display.heroNames[triggeredSkills[i]] + "：看我的*" + skillNames[triggeredSkills[i]] + "#！" + fullDescription(triggeredSkills[i]);
                        }

                        ++i;
                    }
                }

                return;
            }

            // target and source are fixed aliases of enemy and self for every id. The effects
            // change those Player objects in place.
            final byte skill = activeSkills[i];
            final Player target = enemy;
            final Player source = self;

            byte id;
            id = skill;

            // Only a triggered id is recorded. Cases 2, 5 and 39 may leave this false, and ids
            // with no case (7, 12, 20, 25, 26, 36, 44, 45, 48, 50, 54) never set it.
            boolean triggered = false;

            // 按特技ID计算效果
            switch (id) {

                // 单骑
                case 0:
                    // Ids 0, 3, 13, 14, 23, 31, 33, 41 and 49 only mark themselves triggered here
                    // so that a message appears; their stat changes come from applyStartEffects.
                    // Ids 35 and 38 likewise take effect only in applyGlobalBonuses.
                    triggered = true;
                    break;

                // 锦囊
                // 战斗开始即攒怒气
                case 1: {
                    triggered = true;
                    final byte skillNum = id;
                    Player player = source;

                    final byte[] values = {1, 2, 3, 4};

                    // Tier 0 adds 1 and tier 3 adds 4. The total is capped at 5, and reaching the
                    // cap also sets animTimer to spareS.
                    player.ammo += values[levelTier(GameData.cityStats[0][skillNum])];
                    if (player.ammo >= 5) {
                        player.ammo = 5;
                        player.animTimer = player.spareS;
                    }
                    break;
                }

                // 大将军
                case 2:
                    // The null check must come before the index. Without plannedAction this skill
                    // never fires. 巾帼 uses the same test with 1 instead of 4.
                    if (Planner.plannedAction != null &&
                            Planner.plannedAction[0] == 4) {
                        triggered = true;
                        // Row 0 of both helpers: level 1 gives +20 attack and +16 defence, and
                        // each further level adds 10 and 7. At level 3 that is +40 and +30.
                        source.attack += attackBonus(id, (byte) 0);
                        source.defence += defenseBonus(id, (byte) 0);
                    }
                    break;

                // 忠肝义胆
                case 3:
                    triggered = true;
                    break;

                // 火海
                case 4: {
                    triggered = true;
                    final byte[] values = {5, 10, 15, 20};
                    // Multiplying before dividing keeps precision in integer math. hp 1000 at tier
                    // 0 becomes 95 × 1000 / 100 = 950, and at tier 3 it becomes 800.
                    target.hp = (100 - values[levelTier(GameData.cityStats[0][id])]) * target.hp / 100;
                    break;
                }

                // 巾帼
                case 5:
                    if (Planner.plannedAction != null &&
                            Planner.plannedAction[0] == 1) {
                        triggered = true;
                        source.attack += attackBonus(id, (byte) 0);
                        source.defence += defenseBonus(id, (byte) 0);
                    }
                    break;

                // 斩将
                case 6:
                    triggered = true;
                    source.attack += attackBonus(id, (byte) 0);
                    break;

                // 狂暴
                case 8:
                    triggered = true;
                    // Row 2 of attackBonus gives 3 + 1 × (level − 1). critRate(0) is a flat 15
                    // that does not depend on level.
                    source.attack += attackBonus(id, (byte) 2);

                    source.crouchState += critRate((byte) 0);
                    break;

                // 据守
                case 9:
                    triggered = true;
                    // Row 1 of defenseBonus gives 1 at level 1 plus 2 per further level, so level
                    // 5 gives 9.
                    source.defence += defenseBonus(id, (byte) 1);
                    break;

                // 制远
                case 10:
                    triggered = true;
                    // Row 2 of enemyDefenseDrop gives 3 + 1 × (level − 1). The floor applied after
                    // the switch keeps the enemy's defence at least 1.
                    target.defence -= enemyDefenseDrop(id, (byte) 2);
                    break;

                // 奇袭
                case 11:
                    triggered = true;
                    target.attack -= enemyAttackDrop(id, (byte) 2);

                    target.defence -= enemyDefenseDrop(id, (byte) 2);
                    break;

                // 禁言
                case 13:
                    triggered = true;
                    break;

                // 神医
                case 14:
                    triggered = true;
                    break;

                // 速战
                case 15: {
                    triggered = true;
                    final byte[] values = {15, 20, 25, 30};
                    // This changes the shared GameData.battleTimer. If 持久 (id 24) is also active
                    // the two changes net out: tier 0 of both gives −15 + 30 = +15.
                    GameData.battleTimer -= values[levelTier(GameData.cityStats[0][id])];
                    break;
                }

                // 远征
                case 16:
                    triggered = true;
                    source.defence += defenseBonus(id, (byte) 1);

                    source.crouchState += critRate((byte) 1);
                    break;

                // 荆棘
                case 17:
                    triggered = true;
                    // Row 0 of enemyAttackDrop gives 40 + 20 × (level − 1), so level 3 removes 80
                    // attack before the floor of 1 applies.
                    target.attack -= enemyAttackDrop(id, (byte) 0);
                    break;

                // 暴起
                case 18:
                    triggered = true;
                    target.defence -= enemyDefenseDrop(id, (byte) 0);
                    break;

                // 坚韧
                case 19:
                    triggered = true;
                    source.defence += defenseBonus(id, (byte) 0);
                    break;

                // 彪悍
                case 21:
                    triggered = true;
                    // Row 1 of attackBonus is small: 4 + 2 × (level − 1).
                    source.attack += attackBonus(id, (byte) 1);

                    // 按比例增加血量
                    source.hp = (source.maxHp + hpBonus(id, (byte) 1)) * source.hp / source.maxHp;
                    // hp was rescaled against the old maxHp before this line raises maxHp, so the
                    // order matters. With maxHp 1000, hp 500 and a level 1 bonus of 2100, hp
                    // becomes 3100 × 500 / 1000 = 1550 and maxHp becomes 3100, still half health.
                    // The division needs a nonzero maxHp.
                    source.maxHp += hpBonus(id, (byte) 1);

                    // maxHp rises to meet hp only when hp ends above it, so hp does not exceed
                    // maxHp when this case finishes.
                    if (source.hp > source.maxHp) {
                        if (source.hp <= 0) {
                            source.hp = 100;
                        }
                        source.maxHp = source.hp;
                    }
                    break;

                // 苦肉计
                case 22:
                    triggered = true;
                    source.defence += defenseBonus(id, (byte) 1);

                    // 按比例增加血量
                    source.hp = (source.maxHp + hpBonus(id, (byte) 1)) * source.hp / source.maxHp;
                    // Same proportional scaling as 彪悍, with defence row 1 in place of attack.
                    source.maxHp += hpBonus(id, (byte) 1);
                    if (source.hp > source.maxHp) {

                        if (source.hp <= 0) {

                            source.hp = 100;
                        }

                        source.maxHp = source.hp;
                    }
                    break;

                // 息怒
                case 23:
                    triggered = true;
                    break;

                // 持久
                case 24: {
                    triggered = true;
                    final byte[] values = {30, 40, 50, 60};
                    // Added to the shared timer. These are the same 30 to 60 that fullDescription
                    // shows for id 24.
                    GameData.battleTimer += values[levelTier(GameData.cityStats[0][id])];
                    break;
                }

                // 命门
                case 27:
                    triggered = true;
                    source.attack += attackBonus(id, (byte) 1);

                    source.crouchState += critRate((byte) 1);
                    break;

                // 奋笔
                case 28:
                    triggered = true;
                    source.attack += attackBonus(id, (byte) 1);

                    // spareQ gains criticalBonus row 1, which is 2 + 1 × (level − 1).
                    source.spareQ += criticalBonus(id, (byte) 1);
                    break;

                // 金钟罩
                case 29:
                    triggered = true;

                    // Row 0 of hpBonus is the largest: 2800 at level 1, plus 210 per further
                    // level.
                    source.hp = (source.maxHp + hpBonus(id, (byte) 0)) * source.hp / source.maxHp;
                    source.maxHp += hpBonus(id, (byte) 0);
                    if (source.hp > source.maxHp) {

                        if (source.hp <= 0) {

                            source.hp = 100;
                        }

                        source.maxHp = source.hp;
                    }
                    break;

                // 赤膊
                case 30:
                    triggered = true;
                    source.defence += defenseBonus(id, (byte) 1);

                    source.crouchState += critRate((byte) 1);
                    break;

                // 金身
                case 31:
                    triggered = true;
                    break;

                // 勤勉
                case 32: {
                    triggered = true;
                    final byte[] values = {25, 50, 75, 100};
                    // A flat addition to spareQ: tier 0 adds 25 and tier 3 adds 100, whatever
                    // spareQ held before.
                    source.spareQ += values[levelTier(GameData.cityStats[0][id])];
                    break;
                }

                // 正直
                case 33:
                    triggered = true;
                    break;

                // 喝退
                case 34:
                    triggered = true;
                    source.defence += defenseBonus(id, (byte) 0);

                    // 按比例增加血量
                    source.hp = (source.maxHp + hpBonus(id, (byte) 0)) * source.hp / source.maxHp;
                    source.maxHp += hpBonus(id, (byte) 0);
                    if (source.hp > source.maxHp) {

                        if (source.hp <= 0) {

                            source.hp = 100;
                        }
                        source.maxHp = source.hp;
                    }
                    break;

                // 揽士
                case 35:
                    triggered = true;
                    break;

                // 持久
                case 37:
                    triggered = true;
                    // Row 3 of defenseBonus gives 18 + 9 × (level − 1), the largest defence row.
                    source.defence += defenseBonus(id, (byte) 3);
                    break;

                // 博学
                case 38:
                    triggered = true;
                    break;

                // 伏击
                case 39: {
                    // 一次性概率触发
                    final byte[] values = {30, 50, 70, 100};
                    // values is the chance in percent and values2 is the share of hp removed. Both
                    // are picked by the same tier.
                    final byte[] values2 = {50, 60, 70, 80};
                    final byte tier = levelTier(GameData.cityStats[0][id]);

                    // A roll below values[tier] fires. Otherwise triggered stays false, so no
                    // message is made and the enemy is untouched.
                    if (ArrayUtil.random(100) < values[tier]) {

                        triggered = true;
                        // This removes a share of current hp: 1000 hp at tier 0 loses 500 and
                        // keeps 500. The guard below leaves at least 1.
                        target.hp -= target.hp * values2[tier] / 100;

                        if (target.hp <= 0) {

                            target.hp = 1;
                        }
                    }
                    break;
                }

                // 弥坚
                case 40:
                    triggered = true;
                    source.attack += attackBonus(id, (byte) 1);

                    source.defence += defenseBonus(id, (byte) 1);
                    break;

                // 百鬼
                case 41:
                    triggered = true;
                    break;

                // 勇猛
                case 42: {
                    triggered = true;
                    final byte[] values = {15, 30, 45, 60};
                    // A percentage of current defence, using integer division: defence 120 at tier
                    // 1 gains 30 × 120 / 100 = 36.
                    source.defence += values[levelTier(GameData.cityStats[0][id])] * source.defence / 100;
                    break;
                }

                // 三尖
                case 43: {
                    triggered = true;
                    final byte[] values = {15, 30, 45, 60};
                    // Works like 勇猛 but on attack: attack 200 at tier 0 gains 30.
                    source.attack += values[levelTier(GameData.cityStats[0][id])] * source.attack / 100;
                    break;
                }

                // 箴言
                case 46:
                    triggered = true;

                    // Multiply first, then divide: guardLimit 200 at tier 0 becomes
                    // 70 × 200 / 100 = 140. guard is reset to the same value, and both fall back
                    // to 10 if the result is not positive.
                    target.guardLimit = (100 - (new byte[]{30, 40, 50, 60})[levelTier(GameData.cityStats[0][id])]) * target.guardLimit / 100;
                    target.guard = target.guardLimit;

                    if (target.guardLimit <= 0) {

                        target.guardLimit = 10;
                        target.guard = 10;
                    }
                    break;

                // 鬼力
                case 47:
                    triggered = true;
                    // Row 1 of both helpers: 20 + 10 × (level − 1) attack and 3 + 2 × (level − 1)
                    // defence.
                    target.attack -= enemyAttackDrop(id, (byte) 1);

                    target.defence -= enemyDefenseDrop(id, (byte) 1);
                    break;

                // 识破
                case 49:
                    triggered = true;
                    break;

                // 绝色
                case 51:
                    triggered = true;
                    target.defence -= enemyDefenseDrop(id, (byte) 0);
                    break;

                // 贤内
                case 52:
                    triggered = true;
                    // Row 2 of both helpers: defence 1 + 1 × (level − 1) and hp 500 + 50 × (level
                    // − 1), followed by the same proportional hp scaling.
                    source.defence += defenseBonus(id, (byte) 2);

                    source.hp = (source.maxHp + hpBonus(id, (byte) 2)) * source.hp / source.maxHp;
                    source.maxHp += hpBonus(id, (byte) 2);
                    if (source.hp > source.maxHp) {
                        if (source.hp <= 0) {
                            source.hp = 100;
                        }
                        source.maxHp = source.hp;
                    }
                    break;

                // 美色
                case 53:
                    triggered = true;
                    target.attack -= enemyAttackDrop(id, (byte) 0);
                    break;

                // Any id without a case lands here and is neither applied nor recorded.
                default:
                    break;
            }

            // These floors apply to the enemy after every id, not once at the end, so each later
            // drop starts from at least 1 attack, 1 defence and 2 hp. self gets no such floor.
            if (target.attack <= 0) {

                target.attack = 1;
            }

            if (target.defence <= 0) {

                target.defence = 1;
            }

            if (target.hp <= 0) {

                target.hp = 2;
            }

            // An id listed twice in activeSkills is recorded, and later announced, once per copy.
            if (triggered) {

                triggeredSkills = ArrayUtil.append(id, triggeredSkills);
            }

            ++i;
        }
    }

    /**
     * Answers presence only, so an id listed twice still applies once in applyStartEffects, unlike
     * in the first pass. The result reflects the most recent applyBattleSkills call.
     */
    private static boolean hasActiveSkill(byte skill) {

        for (byte i = 0; i < activeSkills.length; ++i) {

            if (activeSkills[i] == skill) {

                return true;
            }
        }

        return false;
    }

    // 兵力耗尽后生效的特技效果，每场战斗只执行一次
    protected static void applyStartEffects(Player self, Player enemy) {
        // Only applyBattleSkills clears applied, so later calls in the same battle return here at
        // once.
        if (applied) {
            return;
        }

        if (hasActiveSkill((byte) 0)) {
            // Row 3 of attackBonus gives 30 + 14 × (level − 1), so level 1 adds 30.
            self.attack += attackBonus((byte) 0, (byte) 3);
        }

        if (hasActiveSkill((byte) 3)) {
            self.defence += defenseBonus((byte) 3, (byte) 0);
        }

        if (hasActiveSkill((byte) 13)) {
            // enemyCritDrop gives 3 + 2 × (level − 1), and spareQ is then floored at 1.
            enemy.spareQ -= enemyCritDrop((byte) 13, (byte) 0);
            if (enemy.spareQ <= 0) {
                enemy.spareQ = 1;
            }
        }

        if (hasActiveSkill((byte) 14)) {
            byte[] values = {4, 6, 8, 10};
            // values are tenths of maxHp. With a maxHp of 1000, tier 0 heals 1000 × 4 / 10 = 400
            // and tier 3 heals the full 1000, with the result capped at maxHp.
            self.hp += self.maxHp * values[levelTier(GameData.cityStats[0][14])] / 10;
            if (self.hp > self.maxHp) {
                self.hp = self.maxHp;
            }
        }

        if (hasActiveSkill((byte) 23)) {
            enemy.attack -= enemyAttackDrop((byte) 23, (byte) 0);
            if (enemy.attack <= 0) {
                enemy.attack = 1;
            }
        }

        if (hasActiveSkill((byte) 31)) {
            self.defence += defenseBonus((byte) 31, (byte) 1);
            // Same proportional hp scaling as in the first pass, and maxHp must likewise be
            // nonzero here.
            self.hp = (self.maxHp + hpBonus((byte) 31, (byte) 1)) * self.hp / self.maxHp;
            self.maxHp += hpBonus((byte) 31, (byte) 1);

            if (self.hp > self.maxHp) {
                if (self.hp <= 0) {
                    self.hp = 100;
                }
                self.maxHp = self.hp;
            }
        }

        if (hasActiveSkill((byte) 33)) {
            enemy.defence -= enemyDefenseDrop((byte) 33, (byte) 0);
            if (enemy.defence <= 0) {
                enemy.defence = 1;
            }
        }

        if (hasActiveSkill((byte) 49)) {
            byte[] values = {5, 10, 15, 20};
            // Assigned rather than added, so skillRoll holds just this tier's value.
            skillRoll = values[levelTier(GameData.cityStats[0][49])];
        }

        if (hasActiveSkill((byte) 41)) {
            // attackBonus row 0 and criticalBonus row 3: level 1 gives +20 attack and +4 spareQ.
            self.attack += attackBonus((byte) 41, (byte) 0);
            self.spareQ += criticalBonus((byte) 41, (byte) 3);
        }

        applied = true;
    }

    // 按带领武将的特技计算战后加成
    protected static void applyGlobalBonuses() {
        // This reads equipSlots through hasSkill rather than activeSkills, so it does not depend
        // on a battle having run.
        if (hasSkill((byte) 35)) {
            byte[] values = {30, 40, 50, 60};
            // Integer percentage: 1000 experience at tier 0 becomes 1000 + 300 = 1300.
            GameData.counts[GameData.currentTile] += GameData.counts[GameData.currentTile] * values[levelTier(GameData.cityStats[0][35])] / 100;
        }

        // When 35 and 38 are both present, the current tile's count is raised twice and compounds:
        // at tier 0, 1000 becomes 1300, then 1300 + 390 = 1690.
        if (hasSkill((byte) 38)) {
            byte[] values = {30, 40, 50, 60};
            GameData.counts[GameData.currentTile] += GameData.counts[GameData.currentTile] * values[levelTier(GameData.cityStats[0][38])] / 100;

            // Each filled party slot's experience rises by the same percentage as the player's.
            for (byte i = 0; i < GameData.equipSlots.length; ++i) {
                if (GameData.equipSlots[i] >= 0) {
                    GameData.counts[GameData.equipSlots[i]] += GameData.counts[GameData.equipSlots[i]] * values[levelTier(GameData.cityStats[0][38])] / 100;
                }
            }
        }

        if (hasSkill((byte) 12)) {
            byte[] values = {30, 60, 90, 120};
            // 12 and 7 compound in this order. A reward of 100 at tier 0 becomes 130, and then 7
            // adds 50% of 130 for a total of 195.
            GameData.reward += GameData.reward * values[levelTier(GameData.cityStats[0][12])] / 100;
        }

        if (hasSkill((byte) 7)) {
            // short, because 150 and 200 exceed a byte's maximum of 127.
            short[] values = {50, 100, 150, 200};
            GameData.reward += GameData.reward * values[levelTier(GameData.cityStats[0][7])] / 100;
        }
    }

    /**
     * Each helper from here down is linear in the stored level: table[tier][0] at level 1 plus
     * table[tier][1] per further level. tier names a row the caller picks per skill, not a
     * levelTier result. A level of 0 yields the base minus one step.
     */
    private static int hpBonus(byte skill, byte tier) {
        short[][] table = new short[][]{{2800, 210}, {2100, 180}, {500, 50}, {0, 0}};
        return table[tier][0] + table[tier][1] * (GameData.cityStats[0][skill] - 1);
    }

    private static int attackBonus(byte skill, byte tier) {
        // Row 0 at level 4 gives 20 + 10 × 3 = 50.
        short[][] table = new short[][]{{20, 10}, {4, 2}, {3, 1}, {30, 14}};
        return table[tier][0] + table[tier][1] * (GameData.cityStats[0][skill] - 1);
    }

    private static int enemyAttackDrop(byte skill, byte tier) {
        // Row 3 is all zeros, so a caller passing 3 gets 0 at any level.
        short[][] table = new short[][]{{40, 20}, {20, 10}, {3, 3}, {0, 0}};
        return table[tier][0] + table[tier][1] * (GameData.cityStats[0][skill] - 1);
    }

    private static int defenseBonus(byte skill, byte tier) {
        short[][] table = new short[][]{{16, 7}, {1, 2}, {1, 1}, {18, 9}};
        return table[tier][0] + table[tier][1] * (GameData.cityStats[0][skill] - 1);
    }

    private static int enemyDefenseDrop(byte skill, byte tier) {
        short[][] table = new short[][]{{4, 4}, {3, 2}, {3, 1}, {0, 0}};
        return table[tier][0] + table[tier][1] * (GameData.cityStats[0][skill] - 1);
    }

    private static int criticalBonus(byte skill, byte tier) {
        short[][] table = new short[][]{{3, 2}, {2, 1}, {1, 1}, {4, 3}};
        return table[tier][0] + table[tier][1] * (GameData.cityStats[0][skill] - 1);
    }

    private static int enemyCritDrop(byte skill, byte tier) {
        short[][] table = new short[][]{{3, 2}, {2, 1}, {1, 1}, {0, 0}};
        // Reads row 0 for any tier argument. Both callers here pass 0, which gives 3 + 2 × (level
        // − 1).
        return table[0][0] + table[0][1] * (GameData.cityStats[0][skill] - 1);
    }

    private static int critRate(byte index) {
        // Fixed values with no level term: index 0 gives 15, 1 gives 10, 2 gives 5 and 3 gives 20.
        short[] crit = new short[]{15, 10, 5, 20};
        return crit[index];
    }

    // 获取各个特技的完整效果描述
    protected static String fullDescription(byte skill) {

        String text;
        String template1;
        String template2;
        String template3;

        // Ids without a case, and any outside 0..54, return the empty string.
        text = "";
        // The numbers come from the same tables and helpers as the effect code, so the text
        // follows the current level. A value changed in one place must be changed in the other.
        // Each number sits between & and #.
        switch (skill) {

            // 单骑
            case 0:

                text = "当兵力耗尽后，增加己方出战主将攻击力&" + attackBonus(skill, (byte) 3) + "#。";
                break;

            // 锦囊
            case 1: {

                final byte[] values = {1, 2, 3, 4};

                text = "战斗开始即攒满&" + values[levelTier(GameData.cityStats[0][skill])] + "#个怒气！";
                break;
            }

            // 大将军
            case 2:

                template1 = "守城战己方武将攻击增长&";
                template2 = "#,防御增长&";

                text = template1 + attackBonus(skill, (byte) 0) + template2 + defenseBonus(skill, (byte) 0) + "#。";
                break;

            // 忠肝义胆
            case 3:

                text = "当兵力耗尽后。增加己方出战主将防御力&" + defenseBonus(skill, (byte) 0) + "#。";
                break;

            // 火海
            case 4: {

                final byte[] values = {5, 10, 15, 20};

                text = "战前削弱敌方出战主将生命&" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            // 巾帼
            case 5:

                template1 = "攻城战己方武将攻击增长&";
                template2 = "#,防御增长&";

                text = template1 + attackBonus(skill, (byte) 0) + template2 + defenseBonus(skill, (byte) 0) + "#。";
                break;

            // 斩将
            case 6:

                template1 = "增加己方出战武将攻击力&";
                template2 = "#。";

                text = template1 + attackBonus(skill, (byte) 0) + template2;
                break;

            // 礼贤
            case 7: {

                final short[] values;
                // short, for the same reason as in applyGlobalBonuses: 150 and 200 do not fit in a
                // byte.
                values = new short[]{50, 100, 150, 200};

                text = "增加每场战斗的收入&" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            // 狂暴
            case 8:

                template1 = "增加己方出战武将攻击力&";
                template2 = "#，增加己方出战武将暴击&";
                template3 = "#。";

                text = template1 + attackBonus(skill, (byte) 2) + template2 + critRate((byte) 0) + template3;
                break;

            // 据守
            case 9:

                text = "增加己方出战武将防御力&" + defenseBonus(skill, (byte) 1) + "#。";
                break;

            // 制远
            case 10:

                text = "削弱敌军防御力&" + enemyDefenseDrop(skill, (byte) 2) + "#。";
                break;

            // 奇袭
            case 11:

                text = "削弱敌军攻击力&" + enemyAttackDrop(skill, (byte) 2) + "#,防御力&" + enemyDefenseDrop(skill, (byte) 2) + "#。";
                break;

            // 善政
            case 12: {

                final short[] values = {30, 60, 90, 120};

                text = "增加我军战后收入&" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            // 禁言
            case 13:

                text = "当兵力耗尽后。削弱敌军必杀&" + enemyCritDrop(skill, (byte) 0) + "#。";
                break;

            // 神医
            case 14: {

                final byte[] values;
                values = new byte[]{40, 60, 80, 100};

                // Shown as 40 to 100 percent. applyStartEffects applies the matching 4 to 10
                // tenths of maxHp.
                text = "当兵力耗尽后，每回合战斗生命回复&" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            // 速战
            case 15: {

                final byte[] values = {15, 20, 25, 30};

                text = "战斗时间减少&" + values[levelTier(GameData.cityStats[0][skill])] + "秒#。";
                break;

            }

            // 远征
            case 16:

                template1 = "增加己方出战武将防御力&";
                template2 = "#，暴击&";
                template3 = "#。";

                text = template1 + defenseBonus(skill, (byte) 1) + template2 + critRate((byte) 1) + template3;
                break;

            // 荆棘
            case 17:

                text = "削弱敌军攻击力&" + enemyAttackDrop(skill, (byte) 0) + "#。";
                break;

            // 暴起
            case 18:

                text = "削弱敌方防御力&" + enemyDefenseDrop(skill, (byte) 0) + "#。";
                break;

            // 坚韧
            case 19:

                text = "增加己方出战武将防御力&" + defenseBonus(skill, (byte) 0) + "#。";
                break;

            // 挑衅
            case 20: {

                final byte[] values;
                values = new byte[]{40, 60, 80, 100};

                text = "增加敌军同意直接单挑几率&" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            // 彪悍
            case 21:

                template1 = "增加己方出战武将攻击力&";
                template2 = "#，生命值上限&";
                template3 = "#。";

                text = template1 + attackBonus(skill, (byte) 1) + template2 + hpBonus(skill, (byte) 1) + template3;
                break;

            // 苦肉计
            case 22:

                template1 = "增加己方出战武将防御力&";
                template2 = "#，生命值上限&";
                template3 = "#。";

                text = template1 + defenseBonus(skill, (byte) 1) + template2 + hpBonus(skill, (byte) 1) + template3;
                break;

            // 息怒
            case 23:

                text = "当兵力耗尽后，削弱敌军攻击力&" + enemyAttackDrop(skill, (byte) 0) + "#。";
                break;

            // 持久
            case 24: {

                final byte[] values = {30, 40, 50, 60};

                text = "增加战斗时间&" + values[levelTier(GameData.cityStats[0][skill])] + "秒#。";
                break;

            }

            // 火烧连营
            case 25: {

                final byte[] values = {20, 30, 40, 50};

                text = "战前削弱敌军兵力&" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            // 老谋
            case 26: {

                final byte[] values = {10, 20, 30, 40};

                text = "降低征兵金额，&" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            // 命门
            case 27:

                template1 = "增加己方出战武将攻击力&";
                template2 = "#，暴击&";
                template3 = "#。";

                text = template1 + attackBonus(skill, (byte) 1) + template2 + critRate((byte) 1) + template3;
                break;

            // 奋笔
            case 28:

                template1 = "增加己方出战武将攻击力&";
                template2 = "#，必杀&";
                template3 = "#。";

                text = template1 + attackBonus(skill, (byte) 1) + template2 + criticalBonus(skill, (byte) 1) + template3;
                break;

            // 金钟罩
            case 29:

                text = "增加己方出战武将生命值上限&" + hpBonus(skill, (byte) 0) + "#。";
                break;

            // 赤膊
            case 30:

                template1 = "增加己方出战武将防御力&";
                template2 = "#，暴击&";
                template3 = "#。";

                text = template1 + defenseBonus(skill, (byte) 1) + template2 + critRate((byte) 1) + template3;
                break;

            // 金身
            case 31:

                text = "当兵力耗尽后，增加己方出战武将防御力&" + defenseBonus(skill, (byte) 1) + "#，增加己方出战武将生命值上限&" + hpBonus(skill, (byte) 1) + "#。";
                break;

            // 勤勉
            case 32: {

                final byte[] values = {25, 50, 75, 100};

                text = "增加己方出战武将全部必杀的&" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            // 正直
            case 33:

                text = "当兵力耗尽后。削弱敌军防御力&" + enemyDefenseDrop(skill, (byte) 0) + "#。";
                break;

            // 喝退
            case 34:

                template1 = "增加己方出战武将防御力&";
                template2 = "#，生命值上限&";
                template3 = "#。";

                text = template1 + defenseBonus(skill, (byte) 0) + template2 + hpBonus(skill, (byte) 0) + template3;
                break;

            // 揽士
            case 35: {

                final byte[] values = {30, 40, 50, 60};

                text = "己方出战武将获得经验增多&" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            // 骠骑
            case 36: {

                final byte[] values = {20, 30, 40, 50};

                text = "增加士兵战斗力&" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            // 持久
            case 37:

                text = "增加己方出战武将防御力&" + defenseBonus(skill, (byte) 3) + "#。";
                break;

            // 博学
            case 38: {

                final byte[] values = {30, 40, 50, 60};

                // Unlike the neighbouring cases, the number here is not wrapped in & and #.
                text = "战后全部带领武将经验增加" + values[levelTier(GameData.cityStats[0][skill])] + "%。";
                break;

            }

            // 伏击
            case 39: {

                final byte[] values = {30, 50, 70, 100};
                final byte[] values2 = {50, 60, 70, 80};
                final byte tier = levelTier(GameData.cityStats[0][skill]);

                // Uses the same chance and share tables as case 39 in applyBattleSkills.
                text = "&" + values[tier] + "%几率#让对方任意一名武将出战时血量&削弱" + values2[tier] + "%血量#。";
                break;

            }

            // 弥坚
            case 40:

                template1 = "增加己方出战武将攻击力&";
                template2 = "#，防御力&";
                template3 = "#。";

                text = template1 + attackBonus(skill, (byte) 1) + template2 + defenseBonus(skill, (byte) 1) + template3;
                break;

            // 百鬼
            case 41:

                template1 = "当兵力耗尽后，增加己方出战武将攻击力&";
                template2 = "#,必杀&";
                template3 = "#。";

                text = template1 + attackBonus(skill, (byte) 0) + template2 + criticalBonus(skill, (byte) 3) + template3;
                break;

            // 勇猛
            case 42: {

                final byte[] values = {15, 30, 45, 60};

                text = "增加己方出战武将防御力&" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            // 三尖
            case 43: {

                final byte[] values = {15, 30, 45, 60};

                text = "增加己方出战武将攻击力&" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            // 困守
            case 44: {

                final byte[] values = {2, 3, 4, 5};

                text = "守城战士兵城市防御&+" + values[levelTier(GameData.cityStats[0][skill])] + "#。";
                break;

            }

            // 刚直
            case 45: {

                final byte[] values = {10, 20, 30, 40};

                text = "提高士兵人口上限&增加+" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            // 箴言
            case 46: {

                final byte[] values = {30, 40, 50, 60};

                // These are the percentages that case 46 in applyBattleSkills removes from the
                // enemy's guardLimit.
                text = "提高破防速度&+" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            // 鬼力
            case 47:

                text = "削弱敌军攻击力&" + enemyAttackDrop(skill, (byte) 1) + "#，防御力&" + enemyDefenseDrop(skill, (byte) 1) + "#。";
                break;

            // 铁脊
            case 48: {

                final byte[] values = {2, 4, 6, 8};

                text = "攻城战降低敌军城防&减" + values[levelTier(GameData.cityStats[0][skill])] + "#。";
                break;

            }

            // 识破
            case 49: {

                final byte[] values = {5, 10, 15, 20};

                text = "当兵力耗尽后，怒气自动成长&每秒" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            // 倾城
            case 50: {

                final byte[] values = {20, 40, 60, 80};

                text = "增加战后招降敌军几率&" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            // 绝色
            case 51:

                text = "削弱敌军防御力&" + enemyDefenseDrop(skill, (byte) 0) + "#。";
                break;

            // 贤内
            case 52:

                template1 = "增加己方出战武将防御力&";
                template2 = "#，生命值上限&";
                template3 = "#。";

                text = template1 + defenseBonus(skill, (byte) 2) + template2 + hpBonus(skill, (byte) 2) + template3;
                break;

            // 美色
            case 53:

                text = "削弱敌军攻击力&" + enemyAttackDrop(skill, (byte) 0) + "#。";
                break;

            // 魅惑
            case 54: {

                final byte[] values = {20, 30, 40, 50};

                text = "增加战后俘虏敌军概率&" + values[levelTier(GameData.cityStats[0][skill])] + "%#。";
                break;

            }

            default:

                // 无技能
                break;
        }

        return text;
    }

    // 获取各个特技的简短描述
    protected static String shortDescription(byte skill) {

        String text;
        text = "";

        // Level-independent text for each id, so no cityStats lookup happens here. Unknown ids
        // give the empty string.
        switch (skill) {

            // 单骑
            case 0:

                text = "当兵力耗尽后，增加己方出战武将攻击力。";
                break;

            // 锦囊
            case 1:

                text = "己方出战武将开场即有怒气。";
                break;

            // 大将军
            case 2:

                text = "守城战己方武将攻防全增。";
                break;

            // 忠肝义胆
            case 3:

                text = "当兵力耗尽后，增加己方出战武将防御力。";
                break;

            // 火海
            case 4:

                text = "战前削弱敌军全部主将生命。";
                break;

            // 巾帼
            case 5:

                text = "攻城战己方武将攻防全增。";
                break;

            // 斩将
            case 6:

                text = "增加己方出战武将攻击力。";
                break;

            // 礼贤
            case 7:

                text = "增加每场战斗的收入。";
                break;

            // 狂暴
            case 8:

                text = "增加己方出战武将攻击力，暴击。";
                break;

            // 据守
            case 9:

                text = "增加己方出战武将防御力。";
                break;

            // 制远
            case 10:

                text = "削弱敌军防御力。";
                break;

            // 奇袭
            case 11:

                text = "削弱敌军攻击力，防御力。";
                break;

            // 善政
            case 12:

                text = "增加我军战后收入。";
                break;

            // 禁言
            case 13:

                text = "当兵力耗尽后，削弱敌军必杀。";
                break;

            // 神医
            case 14:

                text = "当兵力耗尽后，每回合战斗生命回复。";
                break;

            // 速战
            case 15:

                text = "战斗时间减少。";
                break;

            // 远征
            case 16:

                text = "增加己方出战武将防御力，暴击。";
                break;

            // 荆棘
            case 17:

                text = "削弱敌军攻击力。";
                break;

            // 暴起
            case 18:

                text = "削弱敌方防御力。";
                break;

            // 坚韧
            case 19:

                text = "增加己方出战武将防御力。";
                break;

            // 挑衅
            case 20:

                text = "增加敌军同意直接单挑几率。";
                break;

            // 彪悍
            case 21:

                text = "增加己方出战武将攻击力，生命值上限。";
                break;

            // 苦肉计
            case 22:

                text = "增加己方出战武将防御力，生命值上限。";
                break;

            // 息怒
            case 23:

                text = "当兵力耗尽后，削弱敌军攻击力。";
                break;

            // 持久
            case 24:

                text = "增加战斗时间。";
                break;

            // 火烧连营
            case 25:

                text = "战前削弱敌军兵力。";
                break;

            // 老谋
            case 26:

                text = "降低征兵金额。";
                break;

            // 命门
            case 27:

                text = "增加己方出战武将攻击力，暴击。";
                break;

            // 奋笔
            case 28:

                text = "增加己方出战武将攻击力，必杀。";
                break;

            // 金钟罩
            case 29:

                text = "增加己方出战武将生命值上限。";
                break;

            // 赤膊
            case 30:

                text = "增加己方出战武将防御力，暴击。";
                break;

            // 金身
            case 31:

                text = "当兵力耗尽后，增加己方出战武将防御力，生命值上限。";
                break;

            // 勤勉
            case 32:

                text = "增加己方出战武将必杀。";
                break;

            // 正直
            case 33:

                text = "当兵力耗尽后。削弱敌军防御力。";
                break;

            // 喝退
            case 34:

                text = "增加己方出战武将防御力，生命值上限。";
                break;

            // 揽士
            case 35:

                text = "己方出战武将获得经验增多。";
                break;

            // 骠骑
            case 36:

                text = "增加士兵战斗力。";
                break;

            // 持久
            case 37:

                text = "增加己方出战武将防御力。";
                break;

            // 博学
            case 38:

                text = "战后全部武将经验增加。";
                break;

            // 伏击
            case 39:

                text = "有一定几率让对方任意一名武将登场时血量下降。";
                break;

            // 弥坚
            case 40:

                text = "增加己方出战武将攻击力，防御力。";
                break;

            // 百鬼
            case 41:

                text = "当兵力耗尽后，增加己方出战武将攻击力，必杀。";
                break;

            // 勇猛
            case 42:

                text = "增加己方出战武将防御力。";
                break;

            // 三尖
            case 43:

                text = "增加己方出战武将攻击力。";
                break;

            // 困守
            case 44:

                text = "增加守城战士兵城防能力。";
                break;

            // 刚直
            case 45:

                text = "可提高征兵上限。";
                break;

            // 箴言
            case 46:

                text = "提高破防速度。";
                break;

            // 鬼力
            case 47:

                text = "削弱敌军攻击力，防御力。";
                break;

            // 铁脊
            case 48:

                text = "攻城战降低敌军城防。";
                break;

            // 识破
            case 49:

                text = "当兵力耗尽后，怒气自动增长。";
                break;

            // 倾城
            case 50:

                text = "增加战后招降敌军几率。";
                break;

            // 绝色
            case 51:

                text = "削弱敌军防御力。";
                break;

            // 贤内
            case 52:

                text = "增加己方出战武将防御力，生命值上限。";
                break;

            // 美色
            case 53:

                text = "削弱敌军攻击力。";
                break;

            // 魅惑
            case 54:

                text = "增加战后俘虏敌军概率。";
                break;

            default:

                // 无技能
                break;
        }

        return text;
    }

    protected static boolean hasSkill(byte skill) {
        // Reads GameData.equipSlots directly rather than activeSkills, so it ignores the current
        // tile and skips the heroIds and cityIndexes checks of applyBattleSkills. It works whether
        // or not a battle has run.
        for (byte i = 0; i < GameData.equipSlots.length; ++i) {
            if (GameData.equipSlots[i] >= 0 && GameData.equipSlots[i] == skill) {
                return true;
            }
        }
        return false;
    }

    protected static boolean isSpecial(byte skill) {
        // True for exactly the 24 ids whose fullDescription value comes from a four-entry table
        // chosen by levelTier. Ids that use the linear helpers or critRate, and ids outside 0..54,
        // give false.
        if (skill != 14 && skill != 24 && skill != 15 && skill != 38 &&
                skill != 4 && skill != 35 && skill != 1 && skill != 49 &&
                skill != 32 && skill != 26 && skill != 45 && skill != 12 &&
                skill != 46 && skill != 36 && skill != 48 && skill != 39 &&
                skill != 20 && skill != 7 && skill != 44 && skill != 54 &&
                skill != 50 && skill != 43 && skill != 42 && skill != 25) {

            return false;
        }

        return true;
    }

    // 按特技等级返回档位（0-3）
    protected static byte levelTier(int level) {

        // Levels 1 to 5 give 0, 6 to 10 give 1, 11 to 15 give 2, and 16 or more give 3. Anything
        // below 6, including 0 or negative values, is tier 0; for example, 12 gives 2.
        if (level < 6) {

            return 0;
        }

        if (level < 11) {

            return 1;
        }

        if (level < 16) {

            return 2;
        }

        return 3;
    }
}
