/*
 * Prepares and plays out the report shown before a battle. planBattle combines the current troop
 * counts, levelTable rows, random omens and learned skills into one score. From that score it
 * derives the losses of both sides and whether a duel happens, and writes four text lines into
 * labels. runPhase then shows labels[2] and labels[3] one at a time, subtracting the matching loss
 * shares from displayHp and displayAttack, and finally starts the battle in state 21.
 * chooseTargets fills activeIndices separately, from battleState and the planned action.
 * planBattle must run before runPhase, because runPhase reads labels, lostHp and enemyLosses.
 */
package unnamed;

public final class Game {
    public SoundManager soundManager;
    public static byte stage;
    public static byte menuColumn;
    public byte count;
    /**
     * Step counter for runPhase: 0 shows labels[2], 1 shows labels[3], 2 starts the battle. It
     * must be 0 when the report begins for both lines to appear.
     */
    public byte bonusTurns2;
    /**
     * Set by planBattle to true when the random roll against the duel chance pk2 succeeds;
     * labels[0] wording follows it.
     */
    public boolean isLast;
    public byte[] cellTypes;
    public static boolean battleOver;
    public BattleController battleController;
    /**
     * Whole planned loss of the displayHp side, clamped at zero. The report quotes it in 20, 30
     * and 50 percent shares, which add up to the whole.
     */
    public int lostHp;
    /**
     * Whole planned loss of the displayAttack side, clamped at zero and split into the same 20, 30
     * and 50 percent shares.
     */
    public int enemyLosses;
    public Screen hud;
    /**
     * Four report lines rebuilt on every planBattle call: duel outcome, omen, terrain and melee,
     * in that order.
     */
    public String[] labels;
    public static byte cursorRow2;
    public static byte menuRow;
    public static String[][][] dialogB;

    // Builds the four report lines shown before a battle and works out the losses of both sides.
    private void planBattle() {
        isLast = false;
        labels = new String[4];

        String sl0 = null, sl1 = null, sl2 = null, sl3 = null;
        // heroSoldier and heroDefence start from displayHp and displayAttack. heroAttack and
        // heroMaxSoldiers come from column 0 of levelTable, so lives and enemyLevel must stay
        // within its five rows.
        int heroSoldier = Game.displayHp;
        int heroAttack = levelTable[lives][0];
        int heroDefence = Game.displayAttack;
        int heroMaxSoldiers = levelTable[enemyLevel][0];
        // Both damage factors stay 1 unless the action is 1 or 4. Those two actions swap which
        // getDamageValue result goes where, and heroAttack2 later serves as a divisor in result.
        int heroDefence2 = 1;
        int heroAttack2 = 1;

        if (TurnController.plannedAction[0] == 1) {
            heroDefence2 = getDamageValue(TurnController.plannedAction[3], (byte) 1);
            heroAttack2 = getDamageValue(TurnController.plannedAction[3], (byte) 0);
        } else if (TurnController.plannedAction[0] == 4) {
            heroDefence2 = getDamageValue(TurnController.plannedAction[3], (byte) 0);
            heroAttack2 = getDamageValue(TurnController.plannedAction[3], (byte) 1);
        }

        // Omens of both sides; their ratio decides the weather report
        byte heroOmen = (byte) MathUtil.randomRange(0xa, 0xf);
        byte enemyOmen = (byte) MathUtil.randomRange(0xa, 0xf);

        // Skill #25
        if (SkillEffects.hasSkill((byte) 25)) {
            // Removes 10, 20, 30 or 40 percent of heroDefence by skill level; e.g. 1000 at the
            // second level loses 200 and becomes 800. Only the local copy shrinks, so the removed
            // troops show up in enemyLosses through displayAttack minus heroRetainedDefences.
            int tmp = heroDefence * new byte[]{0xa, 0x14, 0x1e, 0x28}[SkillEffects.toLevel(Game.expTable[0][25])] / 100;
            heroDefence = heroDefence - tmp;
            sl1 = "陆逊施展*" + SkillEffects.skillNames[25] + "#，敌军损失兵力" + tmp + "！";
        }

        if (TurnController.plannedAction[0] == 1) {
            // Skill #48
            if (SkillEffects.hasSkill((byte) 48)) {
                // Lowers the divisor heroAttack2 by 2 to 8, with a floor of 1, which raises the
                // last factor of result.
                heroAttack2 -= new byte[]{0x2, 0x4, 0x6, 0x8}[SkillEffects.toLevel(Game.expTable[0][48])];
                if (heroAttack2 < 1) {
                    heroAttack2 = 1;
                }
                sl2 = "程普施展*" + SkillEffects.skillNames[48] + "#，";
            }
        } else if (TurnController.plannedAction[0] == 4) {
            // Skill #44
            if (SkillEffects.hasSkill((byte) 44)) {
                // Raises heroDefence2 by 2 to 5, which raises the last factor of result, and sets
                // the sl2 prefix.
                heroDefence2 += new byte[]{0x2, 0x3, 0x4, 0x5}[SkillEffects.toLevel(Game.expTable[0][44])];
                sl2 = "程普施展*" + SkillEffects.skillNames[44] + "#，";
            }
        }

        // Skill #36
        if (SkillEffects.hasSkill((byte) 36)) {
            // Raises heroAttack by 20 to 50 percent; e.g. 10 at the lowest level becomes 12.
            heroAttack = heroAttack + heroAttack * new byte[]{0x14, 0x1e, 0x28, 0x32}[SkillEffects.toLevel(Game.expTable[0][36])] / 100;
            sl3 = "马岱施展*" + SkillEffects.skillNames[36] + "#，我军兵力已更为精锐！";
        }

        // Integer arithmetic, evaluated left to right: the strength ratio, times the omen ratio
        // scaled by 10, times the damage ratio scaled by 10. The +10 keeps the first divisor above
        // zero when heroDefence is 0. Example: 1000 troops, attack 10, defence 1000 and max 10
        // give 100000/10010 = 9; equal omens and factors of 1 then give 9*10*10 = 900.
        int result = heroSoldier * heroAttack * 0xa / (heroDefence * heroMaxSoldiers + 10) * (heroOmen * 10 / enemyOmen) * (heroDefence2 * 10 / heroAttack2);

        // Reset to all ones on every call. Only the lowest band and the two highest bands change
        // it, and the melee line tests its ratios.
        formationStrength = new byte[] { 1, 1, 1, 1 };

        int pk2, enemyRetainHp, heroRetainedDefences;

        // Up to 200 there is no duel chance and enemyRetainHp is 0, so lostHp becomes all of
        // displayHp. From 201 to 1900 the figures scale linearly. Above 1900 heroDefence keeps
        // nothing, while heroSoldier keeps all but a small random percentage.
        if (result <= 200) {
            pk2 = 0;
            formationStrength[0] = 1;
            formationStrength[1] = 3;
            enemyRetainHp = 0;
            heroRetainedDefences = heroDefence - heroDefence * MathUtil.randomRange(0, 1) / 100;
        } else if (result <= 1900) {
            // Linear band: the duel chance is result/20 percent, and heroSoldier keeps
            // 5*result/100 percent. For result 900 that is a chance of 45, 450 of 1000 kept, and
            // 1000*(10000-4500)/10000 = 550 retained on the defence side.
            pk2 = 5 * result / 100;
            enemyRetainHp = heroSoldier * 5 * result / 10000;
            heroRetainedDefences = heroDefence * (10000 - 5 * result) / 10000;
        } else if (result <= 5000) {
            pk2 = 100;
            enemyRetainHp = heroSoldier - heroSoldier * MathUtil.randomRange(3, 5) / 100;
            heroRetainedDefences = 0;
        } else if (result <= 10000) {
            pk2 = 100;
            enemyRetainHp = heroSoldier - heroSoldier * MathUtil.randomRange(1, 3) / 100;
            heroRetainedDefences = 0;
            formationStrength[2] = 2;
            formationStrength[3] = 3;
        } else {
            pk2 = 100;
            enemyRetainHp = heroSoldier;
            heroRetainedDefences = 0;
            formationStrength[2] = 1;
            formationStrength[3] = 3;
        }

        // Skill #20
        if (SkillEffects.hasSkill((byte) 0x14)) {
            // Adds 40 to 100 to the duel chance, so pk2 can exceed 100.
            pk2 += new byte[]{40, 60, 80, 100}[SkillEffects.toLevel(Game.expTable[0][0x14])];
            sl0 = "姜维施展*" + SkillEffects.skillNames[0x14] + "#成功！";
        }

        if (MathUtil.random(100) < pk2) {
            isLast = true;
            labels[0] = "敌军将领接受单挑，已出阵迎敌！";
            if (sl0 != null) {
                labels[0] = sl0 + labels[0];
            }
        } else {
            isLast = false;
            labels[0] = "敌方将领不接受单挑，只有挥兵出战决一胜负了！";
        }

        // Each loss is the starting count minus what was kept; the example gives 1000-450 = 550
        // and 1000-550 = 450.
        lostHp = Game.displayHp - enemyRetainHp;
        enemyLosses = Game.displayAttack - heroRetainedDefences;

        if (lostHp < 0) {
            lostHp = 0;
        }

        if (enemyLosses < 0) {
            enemyLosses = 0;
        }

        // result is reused for the integer quotient of the two omens, so 11 against 13 gives 0 and
        // picks the unfavourable line. Each line quotes 20 percent of the losses, e.g. 110 of 550.
        if ((result = (byte) (heroOmen / enemyOmen)) > 1) {
            labels[1] = "失星当值，利兴师！敌军因此损失" + (20 * enemyLosses / 100) + "人，我军仅损失" + (20 * lostHp / 100) + "人。";
        } else if (result < 1) {
            labels[1] = "西方流星陨落，气象不利，忌出师。我军因此损失" + (20 * lostHp / 100) + "人，敌军损失" + (20 * enemyLosses / 100) + "人。";
        } else {
            labels[1] = "天相未见明显征兆，我军因此损失" + (20 * lostHp / 100) + "人，敌军损失" + (20 * enemyLosses / 100) + "人。";
        }

        if (sl1 != null) {
            labels[1] = sl1 + labels[1];
        }

        // The terrain text depends on goldCost of the target region plannedAction[3], in bands of
        // at most 0, up to 1700 and up to 2500. Actions 1 and 4 get attacker or defender wording.
        if (goldCost[TurnController.plannedAction[3]] <= 0) {
            labels[2] = "我军与敌军在战场兵戎相见，所占地势势均力敌！";
        } else if (goldCost[TurnController.plannedAction[3]] <= 1700) {
            if (TurnController.plannedAction[0] == 1) {
                labels[2] = "敌军城防坚固，易守难攻，";
            } else if (TurnController.plannedAction[0] == 4) {
                labels[2] = "我军城防坚固，敌军难以攻破，";
            }
        } else if (goldCost[TurnController.plannedAction[3]] <= 2500) {
            if (TurnController.plannedAction[0] == 1) {
                labels[2] = "敌军城防如铜墙铁壁，我军久攻不下！损失惨重，";
            } else if (TurnController.plannedAction[0] == 4) {
                labels[2] = "我军城防坚不可摧，攻城敌军苦不堪言！";
            }
        }

        // A set sl2 replaces the terrain text instead of prefixing it; either way the line quotes
        // the 30 percent shares, e.g. 165 of 550.
        if (sl2 != null) {
            labels[2] = sl2
                    + "敌军因此损失"
                    + (30 * enemyLosses / 100)
                    + "人，我军损失"
                    + (30 * lostHp / 100)
                    + "人。";
        } else {
            labels[2] = labels[2]
                    + "敌军因此损失"
                    + (30 * enemyLosses / 100)
                    + "人，我军损失"
                    + (30 * lostHp / 100)
                    + "人。";
        }

        byte advantage;
        // Compares heroAttack*enemyRetainHp with heroMaxSoldiers*heroRetainedDefences, handling
        // zero products first so the final division only runs when both are nonzero. Both zero
        // gives 1, only the left zero gives 0, only the right zero gives 2. Example: 10*450 = 4500
        // against 10*550 = 5500 gives 0, the losing text.
        if (heroAttack * enemyRetainHp == 0
                && heroMaxSoldiers * heroRetainedDefences == 0) {
            advantage = 1;
        } else if (heroAttack * enemyRetainHp == 0
                && heroMaxSoldiers * heroRetainedDefences != 0) {
            advantage = 0;
        } else if (heroAttack * enemyRetainHp != 0
                && heroMaxSoldiers * heroRetainedDefences == 0) {
            advantage = 2;
        } else {
            advantage = (byte) (heroAttack * enemyRetainHp / (heroMaxSoldiers * heroRetainedDefences));
        }

        String sl4 = null;

        // The formationStrength ratios are integer divisions, so 1/3 and 2/3 give 0 and add the
        // wounded-general sentence, while untouched entries give 1/1 and add nothing.
        if (advantage > 1) {
            labels[3] = "我军兵多将广，皆精锐部队，各个奋勇向前，占据上风！";
            if (formationStrength[2] / formationStrength[3] < 1) {
                sl4 = "现敌将皆已身负重伤，血量不多难于抵挡！";
            }
        } else if (advantage < 1) {
            labels[3] = "敌军兵力胜于我军，我军将士已难以抵挡，已占下风！";
            if (formationStrength[0] / formationStrength[1] < 1) {
                sl4 = "我军主将已身负重伤，血量仅有三成，战事危急！";
            }
        } else {
            labels[3] = "敌我两军短兵相接，场面难分胜负，";
            if (formationStrength[0] / formationStrength[1] < 1) {
                sl4 = "我军主将已身负重伤，血量仅有三成，战事危急！";
            }
        }

        // Quotes the 50 percent shares; a set sl3 replaces the base text, and sl4 is appended
        // after the counts.
        if (sl3 != null) {
            labels[3] = sl3 + "敌军损失" + (50 * enemyLosses / 100)
                    + "人，我军损失" + (50 * lostHp / 100)
                    + "人！两名主将已针锋相对，冲出阵营，单挑决胜！";
        } else {
            labels[3] = labels[3] + "敌军损失"
                    + (50 * enemyLosses / 100) + "人，我军损失"
                    + (50 * lostHp / 100) + "人！两名主将已针锋相对，冲出阵营，单挑决胜！";
        }

        if (sl4 != null) {
            labels[3] = labels[3] + sl4;
        }
    }


    // Shows the remaining report lines one by one, applying the losses, then starts the battle.
    private void runPhase() {
        // A press of the given key mask advances the open dialog. New text is only set once
        // dialogActive is false, so each report line waits until the previous one has closed.
        if (KeyInput.isKeyPressed(262176)){
            SoundManager.updateDialog();
        }
        if (!SoundManager.dialogActive) {
            switch (bonusTurns2) {
                case 0:
                    SoundManager.setDialogText(labels[2]);
                    bonusTurns2++;
                    // Applies the 30 percent shares quoted in labels[2]; lostHp 550 takes 165 from
                    // displayHp. Both totals are clamped at zero.
                    Game.displayHp = Game.displayHp
                            - lostHp * 30 / 100;
                    Game.displayAttack = Game.displayAttack
                            - enemyLosses * 30 / 100;
                    if (Game.displayHp < 0) {
                        Game.displayHp = 0;
                    }
                    if (Game.displayAttack < 0) {
                        Game.displayAttack = 0;
                        return;
                    }
                    return;
                case 1:
                    SoundManager.setDialogText(labels[3]);
                    bonusTurns2++;
                    // Applies the 50 percent shares quoted in labels[3]; lostHp 550 takes 275
                    // more.
                    Game.displayHp = Game.displayHp
                            - lostHp * 50 / 100;
                    Game.displayAttack = Game.displayAttack
                            - enemyLosses * 50 / 100;
                    if (Game.displayHp < 0) {
                        Game.displayHp = 0;
                    }
                    if (Game.displayAttack < 0) {
                        Game.displayAttack = 0;
                        return;
                    }
                    return;
                case 2:
                    // Builds the battle for region plannedAction[3], then sets up party, enemies
                    // and HUD scale in that order before switching to state 21. bonusTurns2 is
                    // left at 2.
                    startBattle(TurnController.plannedAction[3]);
                    battleController.initParty();
                    battleController.initEnemies();
                    battleController.updateHudScale();
                    setGameState((byte) 21);
                    return;
                default:
                    return;
            }
        }
    }

    public static byte handleActionMenu = 0;
    public static byte enemyLevel = 0;
    /**
     * Output of chooseTargets, left null when the planned action is not 1, 2 or 4.
     */
    public static byte[] activeIndices;
    public static byte battleState = 0;
    public static final void chooseTargets(byte forbiddenCellType) {
        // Both outputs are cleared first, so no result from an earlier call survives.
        handleActionMenu = 0;
        activeIndices = null;
        switch (battleState) {
            case 1:
                // Rejection sampling: values are drawn from MathUtil.random(6) until five distinct
                // ones other than forbiddenCellType are collected. A duplicate sets i to -1, so
                // the i == extraIndicesIndex test fails and the value is dropped. The loop only
                // ends once five such values have been drawn.
                activeIndices = new byte[]{-1, -1, -1, -1, -1};
                byte extraIndicesIndex = 0;
                while (extraIndicesIndex < activeIndices.length) {
                    int rnd = MathUtil.random(activeIndices.length + 1);
                    int i;
                    for (i = 0; i < extraIndicesIndex; i++){
                        if (rnd == activeIndices[i]) {
                            i = -1;
                            break;
                        }
                    }
                    if (i == extraIndicesIndex && rnd != forbiddenCellType) {
                        activeIndices[extraIndicesIndex] = (byte) rnd;
                        extraIndicesIndex++;
                    }
                }
                return;
            case 2:
                // Draws from MathUtil.random(6) repeatedly until the value differs from
                // forbiddenCellType.
                activeIndices = new byte[]{-1};
                boolean flag = false;
                while (!flag) {
                    int i = MathUtil.random(6);
                    if (i != forbiddenCellType) {
                        activeIndices[0] = (byte) i;
                        flag = true;
                    }
                }
                return;
            default:
                int amount = 0;
                switch (TurnController.plannedAction[0]) {
                    case 1:
                        // Target count from goldCost of region plannedAction[3]: up to 1300 gives
                        // 3, up to 1700 gives 4, up to 2500 gives 5, otherwise it stays 0.
                        if (Game.goldCost[TurnController.plannedAction[3]] <= 1300) {
                            amount = 3;
                        } else if (Game.goldCost[TurnController.plannedAction[3]] <= 1700) {
                            amount = 4;
                        } else if (Game.goldCost[TurnController.plannedAction[3]] <= 2500) {
                            amount = 5;
                        }
                        Unit pattern = Game.patternAt(TurnController.plannedAction[2]);
                        // At stage 0 with rank below 3, only neighbours whose expTable[0] entry is
                        // below 5 qualify.
                        if (Game.stage == 0 && Game.rank < 3) {
                            int i;
                            byte k = 0;
                            byte[] candidates = new byte[0];
                            for (byte slot = 0; slot < pattern.neighbors.length; slot = (byte) (slot + 1)) {
                                if (Game.expTable[0][pattern.neighbors[slot]] < 5) {
                                    candidates = MathUtil.append(pattern.neighbors[slot], candidates);
                                }
                            }
                            // Takes every candidate when they fit in amount; otherwise draws
                            // amount of them without repetition, removing each picked value from
                            // the pool. Six candidates with amount 4 yield four distinct random
                            // ones.
                            if (candidates.length <= amount) {
                                activeIndices = new byte[candidates.length];
                                for (byte slot = 0; slot < activeIndices.length; slot = (byte) (slot + 1)) {
                                    activeIndices[slot] = candidates[slot];
                                }
                            } else {
                                activeIndices = new byte[amount];
                                for (byte slot = 0; slot < activeIndices.length; slot = (byte) (slot + 1)) {
                                    k = (byte) MathUtil.random(candidates.length);
                                    activeIndices[slot] = candidates[k];
                                    candidates = MathUtil.remove(candidates[k], candidates);
                                }
                            }
                            // Rank 1 attacking region 5 forces value 3 into the result by
                            // overwriting the last slot when absent; rank 2 attacking region 9
                            // does the same with value 2.
                            if (Game.rank == 1 && Game.stage == 0 && TurnController.plannedAction != null && TurnController.plannedAction[0] == 1 && TurnController.plannedAction[3] == 5) {
                                i = 0;
                                for (k = 0; k < activeIndices.length; k = (byte) (k + 1)) {
                                    if (activeIndices[k] == 3) {
                                        i++;
                                    }
                                }
                                if (i == 0) {
                                    activeIndices[activeIndices.length - 1] = 3;
                                }
                            } else if (Game.rank == 2 && Game.stage == 0 && TurnController.plannedAction != null && TurnController.plannedAction[0] == 1 && TurnController.plannedAction[3] == 9) {
                                i = 0;
                                for (k = 0; k < activeIndices.length; k = (byte) (k + 1)) {
                                    if (activeIndices[k] == 2) {
                                        i++;
                                    }
                                }
                                if (i == 0) {
                                    activeIndices[activeIndices.length - 1] = 2;
                                    return;
                                }
                                return;
                            }
                            return;
                        } else if (pattern.neighbors.length <= amount) {
                            activeIndices = new byte[pattern.neighbors.length];
                            for (byte i = 0; i < activeIndices.length; i = (byte) (i + 1)) {
                                activeIndices[i] = pattern.neighbors[i];
                            }
                            return;
                        } else {
                            byte j = 0;
                            byte[] totalIndices = new byte[pattern.neighbors.length];
                            System.arraycopy(pattern.neighbors, 0, totalIndices, 0, pattern.neighbors.length);
                            activeIndices = new byte[amount];
                            for (byte i = 0; i < activeIndices.length; i = (byte) (i + 1)) {
                                j = (byte) MathUtil.random(totalIndices.length);
                                activeIndices[i] = totalIndices[j];
                                totalIndices = MathUtil.remove(totalIndices[j], totalIndices);
                            }
                            return;
                        }
                    case 2:
                        // amount is reused as the index from indexForCode into
                        // baseRegion.neighbors. A negative entry there leaves only 55 and 56 in
                        // the result.
                        amount = (byte) indexForCode(TurnController.plannedAction[3]);
                        if (Game.baseRegion.neighbors[amount] >= 0) {
                            activeIndices = new byte[]{Game.baseRegion.neighbors[amount], 55, 56};
                            // The chosen neighbour's expTable[0] entry is set to lookupWeight for
                            // the target, and its expTable[1] entry and levelExp are zeroed.
                            Game.expTable[0][Game.baseRegion.neighbors[amount]] = lookupWeight(TurnController.plannedAction[3]);
                            Game.expTable[1][Game.baseRegion.neighbors[amount]] = 0;
                            Game.levelExp[Game.baseRegion.neighbors[amount]] = 0;
                            return;
                        }
                        activeIndices = new byte[]{55, 56};
                        return;
                    case 4:
                        amount = (byte) (MathUtil.random(5) + 1);
                        Unit patternAt = Game.patternAt(TurnController.plannedAction[1]);
                        // i becomes the larger expTable[0] value of the two defGrowth entries. A
                        // neighbour qualifies when its value exceeds i by at most 5, so with i = 8
                        // a value of 13 qualifies and 14 does not.
                        int i = Game.expTable[0][Game.defGrowth[0]];
                        if (i < Game.expTable[0][Game.defGrowth[1]]) {
                            i = Game.expTable[0][Game.defGrowth[1]];
                        }
                        byte[] candidates = new byte[0];
                        for (int neighbor = 0; neighbor < patternAt.neighbors.length; neighbor++) {
                            if (Game.expTable[0][patternAt.neighbors[neighbor]] - i <= 5) {
                                candidates = MathUtil.append(patternAt.neighbors[neighbor], candidates);
                            }
                        }

                        if (candidates.length <= amount) {
                            activeIndices = new byte[candidates.length];
                            for (byte slot = 0; slot < activeIndices.length; slot++) {
                                activeIndices[slot] = candidates[slot];
                            }
                            return;
                        }
                        activeIndices = new byte[amount];
                        for (byte slot = 0; slot < activeIndices.length; slot = (byte) (slot + 1)) {
                            // amount is overwritten as the draw index. The loop bound is the
                            // already-sized activeIndices, so the number of picks is unchanged.
                            amount = (byte) MathUtil.random(candidates.length);
                            activeIndices[slot] = candidates[amount];
                            candidates = MathUtil.remove(candidates[amount], candidates);
                        }
                        return;
                    default:
                        return;
                }
        }
    }

    public static Unit baseRegion;
    public static int[][] expTable;
    public static byte[] defGrowth;
    /**
     * Shared with planBattle, which resets it and sets pairs in its outer result bands; only the
     * integer ratios [0]/[1] and [2]/[3] are read.
     */
    public static byte[] formationStrength = {1, 1, 1, 1};
    /**
     * Troop count that lostHp is taken from; planBattle reads it, and runPhase lowers it and
     * clamps it at 0.
     */
    public static int displayHp;
    public static byte lives;
    public static byte rank;
    /**
     * planBattle reads only column 0 (10, 15, 23, 35, 53), with rows picked by lives or
     * enemyLevel.
     */
    public static short[][] levelTable = {{10, 1, 0, 500, 500}, {15, 5, 10000, 750, 500}, {23, 9, 17000, 1150, 500},
            {35, 13, 20000, 1750, 500}, {53, 17, 30000, 2650, 500}};
    /**
     * Troop count that enemyLosses is taken from; planBattle reads it, and runPhase lowers it and
     * clamps it at 0.
     */
    public static int displayAttack;
    public static byte battleOver2;
    public static int[] levelExp;

}
