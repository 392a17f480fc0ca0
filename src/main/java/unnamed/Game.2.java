/*
 * Runs the game's frame-stepped battle and scene state machine. Each private step method is called
 * once per frame and advances a counter, either phaseTicks or stageFlags, so long waits and heavy
 * asset loading are spread across many frames. updateState2 moves a battle through pre-fight
 * dialog, a short lead-in, the live round, the knockout animation and a result decision.
 * runResetStep rebuilds both fighters between rounds, and runSceneStep runs one of four load or
 * release sequences picked by fadeState. Most state is static and shared with BattleController,
 * SoundManager, SkillEffects and TurnController, and every step sequence assumes its counter is 0
 * when it begins.
 */
package unnamed;

/**
 * Game state machine: battle flow, scene loading and fade steps.
 */
public final class Game
{
    /**
     * Typed as SoundManager, but used as the main visual helper: image loading and release, HP
     * bars, dialog tables, effect slots and the transition battle.
     */
    public SoundManager display;
    public Camera canvas;
    public static byte cursorIndex;
    public static byte mode;
    public static byte defaultMenuItem;
    public static byte stage;
    /**
     * Selects the battle variant. Value 0 allows pre-fight dialog and skill reports, 1 is the
     * respawning duel in updateState2 case 8, and in 2 the rival regenerates and the round timer
     * is frozen.
     */
    public static byte battleState;
    /**
     * Shared frame counter for runResetStep, runSceneStep, runFadeStep and runWaitStep. Each of
     * them increments it once per call and uses its value to pick that frame's work.
     */
    public static short stageFlags;
    public byte clockSeconds;
    public static int frameCount;
    public static boolean battleOver;
    public static int cursorRow;
    public static boolean paused = false;
    public static int cursorIndex2;
    public static byte cursorRow2;
    public static boolean finished;
    public static byte commandLevel;
    public static boolean dialogOpen;
    public static int scrollOffset;
    public static byte currentItem;
    public static byte rank;
    public static int currentHp;
    /**
     * One byte per event id. updateState2 starts events 5, 7, 14, 15 and 16 only while their entry
     * is still 0.
     */
    public static byte[] eventFlags = new byte[23];
    public static byte cursor2;
    public static byte menuIndex;
    public Screen hud;
    public BattleController battleController;
    /**
     * Round timer. It is set to 99 or 60 when a round is built, and tickTimer2 lowers it by one
     * every 12 frames, stopping at 0.
     */
    public static short countdown;
    /**
     * Frame counter from 0 to 11 that tickTimer2 uses to divide the frame rate down to one
     * countdown step.
     */
    public byte count;
    /**
     * Current step of updateState2's battle state machine. Values 0 and 3 to 9 are handled there,
     * and other values such as 1, 2, 10 and 11 are entered from there.
     */
    public static byte phase;
    /**
     * Frames spent in the current phase. Every phase change resets it to 0 so the next wait counts
     * from zero.
     */
    public static int phaseTicks;
    /**
     * Holds the state id to enter next. It is used directly by setGameState, and runSceneStep
     * fadeState 1 also checks it for 35 and 4 to load extra art.
     */
    public byte heroIndex;
    public static byte nextEncounter;
    /**
     * Chooses which sequence runSceneStep runs. Value 0 is the first load, 1 enters a stage, 2
     * tears a battle down, and 3 is the post-battle exit that updateState2 selects when a side
     * runs out of fighters.
     */
    public static byte fadeState;
    public byte column;
    /**
     * When nonzero, the end of runSceneStep's fadeState 2 teardown resets column to 0.
     */
    public byte hasSaveData;
    public byte battleState2;
    public byte selectedOption;
    public byte optionCount;
    public int blinkTimer;
    public byte subMenuIndex;
    public byte pageIndex;
    public static byte phaseFlag;
    public byte scrollRow;
    public byte scrollColumn;
    public byte listLength;
    public static byte goldReward;
    public static byte expReward;
    public static byte itemDrop;
    /**
     * Ids the player can still field. A lost round removes currentItem from it with
     * MathUtil.removeValue, and when it empties the battle exits through fadeState 3.
     */
    public static byte[] menuOptions;
    public static byte[] activeSlots;
    public static int goldCap;
    /**
     * The player's attackStep saved at the end of a won round. runResetStep step 4 restores it
     * onto the newly spawned player, clamped to at least 0.
     */
    public static int displayHp;
    /**
     * Compared with displayHp in runSceneStep fadeState 3. The difference between them is taken
     * off currentHp.
     */
    public static int lastHp;
    public static byte bgmId;
    public byte cursorIndex2Backup;
    public static byte[] formationStrength = { 1, 1, 1, 1 };
    public byte confirmIndex;
    /**
     * Only its length is read here. It is the upper bound for handleActionMenu, which counts
     * through the opposing line-up.
     */
    public static byte[] activeIndices;
    /**
     * Index of the current opponent, passed to spawnRival. It moves forward after each win until
     * it reaches activeIndices.length - 1.
     */
    public static byte handleActionMenu;
    public static byte menuRow;
    /**
     * Position of currentItem inside menuOptions, or 0 when currentItem is not found there.
     */
    public static byte candidateIndex;
    public static byte candidateCost;
    /**
     * True after a round where the player's weapon counter reached 1 and false after a loss.
     * runSceneStep fadeState 3 reads it to choose between scoring and handleAttackAction.
     */
    public static boolean battleOver2;
    public static Scene currentScene;
    public static short[][] costTable = { { 12, 14, 17, 10 }, { 10, 10, 10, 10 } };
    public byte menuTop = 41;
    public boolean clockRunning;
    /**
     * Guards the one-time jump to state 51 in updateState2 case 8 so it cannot fire twice for the
     * same final round.
     */
    public boolean battleEnded;
    public byte battlePhase;
    public byte battleAction;
    public byte battleSubAction;
    /**
     * Both digits are set to 11 just before the jump to state 51.
     */
    public byte[] inputDigits = new byte[2];
    public byte battleOutcome;

    /**
     * Advances the battle by one frame according to phase. Waiting phases only count phaseTicks,
     * while the result phase decides the next fighter, opponent or scene exit and hands off
     * through setGameState.
     */
    private void updateState2()
    {
        // Effects are updated on every frame, whatever the phase.
        display.updateEffects();
        switch (phase)
        {
            case 0:
                // The order gives a first-meeting or rivalry dialog (phase 1) priority over the
                // skill report dialog (phase 2). Only when neither dialog starts does the fight go
                // straight to the lead-in (phase 3).
                if (tryEngage() != 0)
                {
                    phase = 1;
                }
                else if (showPartyMenu() != 0)
                {
                    phase = 2;
                }
                else
                {
                    phase = 3;
                    // Scripted events are checked in a fixed order and at most one starts per
                    // frame; each one replaces phase 3 with phase 11. All of them require stage 0,
                    // their flag still at 0 and a planned action. Several also check
                    // plannedAction[0] and whether goldCost at index plannedAction[3] is positive
                    // or not.
                    if (Game.stage == 0 && Game.eventFlags[5] == 0 && TurnController.plannedAction != null && TurnController.plannedAction[0] == 1 && TurnController.plannedAction[3] == 6)
                    {
                        startEvent((byte) 5, true);
                        phase = 11;
                    }
                    else if (Game.stage == 0 && Game.eventFlags[7] == 0 && TurnController.plannedAction != null)
                    {
                        startEvent((byte) 7, true);
                        phase = 11;
                    }
                    else if (Game.stage == 0 && Game.eventFlags[14] == 0 && TurnController.plannedAction != null && TurnController.plannedAction[0] == 1 && Game.goldCost[TurnController.plannedAction[3]] > 0)
                    {
                        startEvent((byte) 14, true);
                        phase = 11;
                    }
                    else if (Game.stage == 0 && Game.eventFlags[15] == 0 && TurnController.plannedAction != null && TurnController.plannedAction[0] == 4 && Game.goldCost[TurnController.plannedAction[3]] > 0)
                    {
                        startEvent((byte) 15, true);
                        phase = 11;
                    }
                    else if (Game.stage == 0 && Game.eventFlags[16] == 0 && TurnController.plannedAction != null && (TurnController.plannedAction[0] == 1 || TurnController.plannedAction[0] == 4) && Game.goldCost[TurnController.plannedAction[3]] <= 0)
                    {
                        startEvent((byte) 16, true);
                        phase = 11;
                    }
                }
                // Reset for every branch above, so phase 1, 2, 3 or 11 always starts counting from
                // zero.
                phaseTicks = 0;
                return;

            case 3:
                // Short lead-in. phaseTicks counts 0 to 5, so the switch to phase 4 happens on the
                // sixth frame and clears the effects.
                if (phaseTicks < 5)
                {
                    phaseTicks++;
                    return;
                }
                phaseTicks = 0;
                phase = 4;
                display.resetEffects();
                return;

            case 4:
                // Holds for 21 frames in all (ticks 0 to 20) before the live round begins in phase
                // 5.
                if (phaseTicks < 20)
                {
                    phaseTicks++;
                    return;
                }
                phaseTicks = 0;
                phase = 5;
                return;

            case 5:
                // Start-of-battle skill effects are applied on every frame of the round while
                // battleState is 0 and the player's attackStep is 0 or less.
                if (Game.battleState == 0 && BattleController.player.attackStep <= 0)
                {
                    SkillEffects.applyStartOfBattle(BattleController.player, this.battleController.rival);
                }
                // The timer ticks before checkRoundOutcome runs, so a round can be judged on the
                // same frame the countdown reaches 0.
                tickTimer2();
                this.battleController.checkRoundOutcome();
                if (Game.battleState == 2)
                {
                    // In battleState 2 the rival regenerates on every frame of the live round.
                    this.battleController.regenerate(this.battleController.rival);
                    return;
                }
                break;

            case 6:
                // phaseTicks only counts here. The exit depends on animations: the opposing
                // fighter's animation 18 must reach its last frame while the fighter flagged
                // invincible is in animation 0, 1 or 2 (for the player, 18 is also accepted).
                phaseTicks++;
                if (BattleController.player.invincible)
                {
                    if ((BattleController.player.animId == 0 || BattleController.player.animId == 1 || BattleController.player.animId == 2 || BattleController.player.animId == 18) && this.battleController.rival.animId == 18 && this.battleController.rival.actionFrame >= this.battleController.rival.animTable[18].length - 1)
                    {
                        phase = 7;
                        phaseTicks = 0;
                        // The fighter flagged invincible gets stateTimer 275 and starts action 23
                        // as the phase moves to the 15-tick pause.
                        BattleController.player.stateTimer = 275;
                        BattleController.player.startAction((byte) 23);
                        return;
                    }
                }
                else if (this.battleController.rival.invincible && (this.battleController.rival.animId == 0 || this.battleController.rival.animId == 1 || this.battleController.rival.animId == 2) && BattleController.player.animId == 18 && BattleController.player.actionFrame >= BattleController.player.animTable[18].length - 1)
                {
                    phase = 7;
                    phaseTicks = 0;
                    this.battleController.rival.stateTimer = 275;
                    this.battleController.rival.startAction((byte) 23);
                    return;
                }
                break;

            case 7:
                // Pauses for 16 frames, then drops the stage background and calls MathUtil.reset
                // before the result phase.
                if (phaseTicks < 15)
                {
                    phaseTicks++;
                    return;
                }
                phase = 8;
                phaseTicks = 0;
                display.background = null;
                MathUtil.reset();
                return;

            case 8:
                // Waits 31 frames before acting on the result. For a battleState other than 0 or
                // 1, neither branch below runs, phaseTicks resets and this wait repeats.
                if (phaseTicks < 30)
                {
                    phaseTicks++;
                    return;
                }
                switch (Game.battleState)
                {
                    case 0:
                        // A player weapon counter of at least 1 takes the branch that keeps the
                        // player's fighter and moves to the next opponent.
                        if (BattleController.player.weapon >= 1)
                        {
                            battleOver2 = true;
                            // Moves to the next opponent unless the current one is the last.
                            // Example: with 3 active indices, handleActionMenu goes 0, then 1,
                            // then 2, and a win at 2 exits through fadeState 3 with heroIndex 3.
                            if (handleActionMenu < activeIndices.length - 1)
                            {
                                handleActionMenu++;
                                if (menuOptions.length > 1)
                                {
                                    candidateIndex = 0;
                                    // Linear search for currentItem. If it is absent,
                                    // candidateIndex stays 0 and the first option is used.
                                    for (byte i = 0; i < menuOptions.length; i++)
                                    {
                                        if (currentItem == menuOptions[i])
                                        {
                                            candidateIndex = i;
                                            break;
                                        }
                                    }
                                    byte ty = menuOptions[(int) candidateIndex];
                                    candidateCost = findTypeIndex(ty);

                                    // With more than one option the next state is 42, and with a
                                    // single option it is 22.
                                    heroIndex = 42;
                                }
                                else
                                {
                                    heroIndex = 22;
                                }
                                if (BattleController.player.health <= 0)
                                {
                                    // A fighter carried into the next round never keeps zero or
                                    // negative health; it is set to 10.
                                    BattleController.player.health = 10;
                                }
                                // copy the surviving fighter's stats back to its party slot
                                for (byte j = 0; j < BattleController.party.length; j++)
                                {
                                    if (BattleController.player.stance == BattleController.party[j].stance)
                                    {
                                        BattleController.party[j].health = BattleController.player.health;
                                        BattleController.party[j].damage = BattleController.player.damage;
                                        BattleController.party[j].ammo = BattleController.player.ammo;
                                        BattleController.party[j].charge = BattleController.player.charge;
                                        BattleController.party[j].lives = BattleController.player.lives;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                fadeState = 3;
                                heroIndex = 3;
                            }
                            // A post-fight dialog, if tryTriggerEvent finds one, goes first
                            // through phase 10. Otherwise the state in heroIndex is entered at
                            // once.
                            if (tryTriggerEvent() != 0)
                            {
                                phase = 10;
                            }
                            else
                            {
                                setGameState(heroIndex);
                            }
                        }
                        else
                        {
                            // On the last remaining option with battleOutcome 1, the game jumps
                            // once to state 51 and sets up battlePhase, battleAction,
                            // battleSubAction and inputDigits. The next pass skips this because
                            // battleEnded is true.
                            if (menuOptions.length == 1)
                            {
                                if (!battleEnded && battleOutcome == 1)
                                {
                                    battleEnded = true;
                                    battleSubAction = 0;
                                    battlePhase = 0;
                                    battleAction = 2;
                                    inputDigits[0] = 11;
                                    inputDigits[1] = 11;
                                    setGameState((byte) 51);
                                    return;
                                }
                            }
                            battleEnded = false;
                            // A lost round removes the fielded id, so menuOptions shrinks by one.
                            // Example: options {2,5} with currentItem 5 become {2}.
                            menuOptions = MathUtil.removeValue(currentItem, menuOptions);
                            battleOver2 = false;
                            if (menuOptions.length > 0)
                            {
                                candidateIndex = 0;
                                candidateCost = 0;
                                heroIndex = 42;
                                // copy the rival's stats back to its enemy slot
                                for (byte i = 0; i < BattleController.enemies.length; i++)
                                {
                                    if (this.battleController.rival.stance == BattleController.enemies[i].stance)
                                    {
                                        BattleController.enemies[i].health = this.battleController.rival.health;
                                        BattleController.enemies[i].damage = this.battleController.rival.damage;
                                        BattleController.enemies[i].attackStep = this.battleController.rival.attackStep;
                                        BattleController.enemies[i].stunTimer = this.battleController.rival.stunTimer;
                                        if (BattleController.enemies[i].health <= 0)
                                        {
                                            BattleController.enemies[i].health = 1;
                                        }
                                        if (BattleController.enemies[i].attackStep < 0)
                                        {
                                            BattleController.enemies[i].attackStep = 0;
                                        }

                                        BattleController.enemies[i].ammo = this.battleController.rival.ammo;
                                        BattleController.enemies[i].charge = this.battleController.rival.charge;
                                        BattleController.enemies[i].lives = this.battleController.rival.lives;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                fadeState = 3;
                                heroIndex = 3;
                            }
                            if (tryTriggerEvent() != 0)
                            {
                                phase = 10;
                            }
                            else
                            {
                                setGameState(heroIndex);
                            }
                        }
                        // The player's attackStep is saved for runResetStep, which puts it back
                        // onto the respawned player.
                        if (BattleController.player != null)
                        {
                            displayHp = BattleController.player.attackStep;
                        }
                        break;

                    case 1:
                        // In battleState 1, a player weapon counter of 2 or more sends the game to
                        // state 22. handleActionMenu moves forward and wraps to 0 after the last
                        // index; with 4 indices, 3 becomes 0.
                        if (BattleController.player.weapon >= 2)
                        {
                            if (handleActionMenu < activeIndices.length - 1)
                            {
                                handleActionMenu++;
                                setGameState((byte) 22);
                                break;
                            }
                            handleActionMenu = 0;
                            setGameState((byte) 22);
                            break;
                        }
                        // A rival weapon counter of 2 or more ends this variant in state 38.
                        if (this.battleController.rival.weapon >= 2)
                        {
                            setGameState((byte) 38);
                            break;
                        }
                        // With neither side at 2, both fighters respawn in place and the round
                        // restarts at phase 3 with a fresh countdown of 99 and no asset reload.
                        this.battleController.spawnPlayer(currentItem);
                        this.battleController.spawnRival(handleActionMenu);
                        // HP bar width is 90 scaled by health over damage using integer division.
                        // Example: health 45 and damage 90 give 45; damage must not be 0.
                        display.ownHpBar = 90 * BattleController.player.health / BattleController.player.damage;
                        display.opponentHpBar = 90 * this.battleController.rival.health / this.battleController.rival.damage;
                        phaseTicks = 0;
                        phase = 3;
                        countdown = 99;
                        // Fighters with ammo start stunned with slot 0. The same rule is applied
                        // in runResetStep.
                        if (BattleController.player.ammo > 0)
                        {
                            BattleController.player.stunned = true;
                            BattleController.player.slot = 0;
                        }
                        if (this.battleController.rival.ammo > 0)
                        {
                            this.battleController.rival.stunned = true;
                            this.battleController.rival.slot = 0;
                        }
                        this.battleController.centerCamera(canvas);
                        break;
                }
                phaseTicks = 0;
                break;

            case 9:
                // Forces animations 1 and 2 back to 0 on both fighters. Only when both are in
                // animation 0 does the knockout pause begin.
                if (BattleController.player.animId == 1 || BattleController.player.animId == 2)
                {
                    BattleController.player.startAction((byte) 0);
                }
                if (this.battleController.rival.animId == 1 || this.battleController.rival.animId == 2)
                {
                    this.battleController.rival.startAction((byte) 0);
                }
                if (BattleController.player.animId == 0 && this.battleController.rival.animId == 0)
                {
                    phase = 7;
                    phaseTicks = 0;
                    // The player is checked first, so if both fighters are flagged invincible only
                    // the player starts action 23.
                    if (BattleController.player.invincible)
                    {
                        BattleController.player.stateTimer = 275;
                        BattleController.player.startAction((byte) 23);
                        return;
                    }
                    if (this.battleController.rival.invincible)
                    {
                        this.battleController.rival.stateTimer = 275;
                        this.battleController.rival.startAction((byte) 23);
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Returns 1 and starts a dialog when the two stances have a pre-fight entry; otherwise it
     * returns 0. Stances 6 and above are skipped, which also keeps them out of the six-wide
     * tables.
     */
    private byte tryEngage()
    {
        // A negative adjacency entry means there is no pre-fight line for this pair. A
        // non-negative entry is an index into display.dialogues.
        if (this.battleController.rival.stance < 6 && display.adjacency[BattleController.player.stance][0][this.battleController.rival.stance] >= 0)
        {
            // The first meeting of a pair shows its scripted dialogue and marks the pair as met in
            // both directions, so the order of the pair does not matter later.
            if (display.relationMatrix[BattleController.player.stance][this.battleController.rival.stance] == 0)
            {
                SoundManager.setDialogText(display.dialogues[display.adjacency[BattleController.player.stance][0][this.battleController.rival.stance]]);
                display.relationMatrix[BattleController.player.stance][this.battleController.rival.stance] = 1;
                display.relationMatrix[this.battleController.rival.stance][BattleController.player.stance] = 1;
            }
            else
            {
                // Later meetings use a two-line dialog. Each row holds the speaker's stance as a
                // string and then the hero name joined to a shared duel line by a full-width
                // colon.
                String[][] duelText = new String[2][2];
                duelText[0][0] = String.valueOf(BattleController.player.stance);
                duelText[0][1] = SoundManager.heroNames[BattleController.player.stance] + "：" + display.duelLines[0];
                duelText[1][0] = String.valueOf(this.battleController.rival.stance);
                duelText[1][1] = SoundManager.heroNames[this.battleController.rival.stance] + "：" + display.duelLines[1];
                SoundManager.startDialog(duelText);
            }
            return 1;
        }
        return 0;
    }

    /**
     * Looks up a post-fight dialog for the pair. Row 1 of the adjacency table is used when the
     * player is flagged invincible and row 2 otherwise; a negative entry means there is none.
     */
    private byte tryTriggerEvent()
    {
        if (this.battleController.rival.stance < 6)
        {
            if (BattleController.player.invincible)
            {
                if (display.adjacency[BattleController.player.stance][1][this.battleController.rival.stance] >= 0)
                {
                    SoundManager.setDialogText(display.dialogues[display.adjacency[BattleController.player.stance][1][this.battleController.rival.stance]]);
                    return 1;
                }
            }
            else if (display.adjacency[BattleController.player.stance][2][this.battleController.rival.stance] >= 0)
            {
                SoundManager.setDialogText(display.dialogues[display.adjacency[BattleController.player.stance][2][this.battleController.rival.stance]]);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Despite its name, this starts the skill report dialog from SkillEffects.logLines when any
     * skills triggered and returns 1; otherwise it returns 0.
     */
    private byte showPartyMenu()
    {
        if (SkillEffects.triggeredSkills != null && SkillEffects.triggeredSkills.length > 0)
        {
            SoundManager.startDialog(SkillEffects.logLines);
            // The skill is chosen by SoundManager.currentStage. One target is drawn centred at x
            // 120, and two or more are drawn at x 90 and 150; only the first two targets are used.
            byte ecount = (byte) SkillEffects.skillTargets[SkillEffects.triggeredSkills[SoundManager.currentStage]].length;
            if (ecount > 0)
            {
                if (ecount == 1)
                {
                    display.spawnEffect(SkillEffects.skillTargets[SkillEffects.triggeredSkills[SoundManager.currentStage]][0], 120, 210);
                }
                else
                {
                    display.spawnEffect(SkillEffects.skillTargets[SkillEffects.triggeredSkills[SoundManager.currentStage]][0], 90, 210);
                    display.spawnEffect(SkillEffects.skillTargets[SkillEffects.triggeredSkills[SoundManager.currentStage]][1], 150, 210);
                }
            }
            return 1;
        }
        return 0;
    }

    // counts the round timer down once every 12 frames
    private void tickTimer2()
    {
        // With a countdown of 99, reaching 0 takes 99 × 12 = 1188 frames of the live round.
        this.count = (byte) (this.count + 1);
        if (this.count >= 12)
        {
            // In battleState 2 the countdown is frozen, but gainProgress still runs every 12
            // frames.
            if (Game.battleState != 2)
            {
                countdown = (short) (countdown - 1);
            }
            this.count = 0;
            if (countdown <= 0)
            {
                countdown = 0;
            }
            SoundManager.gainProgress((byte) -1, BattleController.player, this.battleController.rival);
        }
    }

    /**
     * Once display.level reaches 5, it is reset to 0 and the game moves to state 23.
     */
    private void checkResultScreen()
    {
        if (display.level >= 5)
        {
            display.level = 0;
            setGameState((byte) 23);
        }
    }

    // rebuilds the battle over 20 frames, one batch of work per frame
    private void runResetStep()
    {
        // Incremented before the test, so steps 1 to 19 run on successive calls and unlisted
        // numbers are idle frames. The twentieth call completes the reset below.
        stageFlags = (short) (stageFlags + 1);
        if (stageFlags < 20)
        {
            switch (stageFlags)
            {
                case 1:
                    // Frees the old fighters and effect art first, so the new Player objects
                    // created in steps 4 and 6 do not overlap them in memory.
                    display.releaseWeaponImages();
                    if (this.battleController.rival != null)
                    {
                        this.battleController.releaseRivalAssets();
                        this.battleController.rival = null;
                    }
                    if (BattleController.player != null)
                    {
                        this.battleController.releasePlayerAssets();
                        BattleController.player = null;
                    }
                    SkillEffects.logLines = (String[][]) null;
                    display.releaseEffectImages();
                    for (byte i = 0; i < display.effectSlots.length; i = (byte) (i + 1))
                    {
                        display.effectSlots[i][0] = 0;
                    }
                    display.cursorRow = 0;
                    display.cursorCol = 0;
                    dialogOpen = false;
                    scrollOffset = 0;
                    MathUtil.reset();
                    break;

                case 2:
                    display.releaseRoleCloudImages();
                    display.releaseFollowImages();
                    break;

                case 3:
                    display.resetBattleLayout();
                    display.resetMenuLayout();
                    hud.initView();
                    canvas.setPosition(0, 0);
                    canvas.setOffset(0, 0);
                    break;

                case 4:
                    BattleController.player = new Player();
                    this.battleController.spawnPlayer(currentItem);
                    // The attackStep saved in displayHp by updateState2 case 8 carries into the
                    // new round, clamped to at least 0.
                    BattleController.player.attackStep = displayHp;
                    if (BattleController.player.attackStep < 0)
                    {
                        BattleController.player.attackStep = 0;
                    }
                    break;

                case 6:
                    this.battleController.rival = new Player();
                    this.battleController.spawnRival(handleActionMenu);
                    break;

                case 8:
                    // Runs after both fighters exist, because it uses TurnController's planned
                    // action and sets nextEncounter from display.battle.
                    pickEncounter();
                    break;

                case 10:
                    display.loadCloudImages();
                    frameCount = 0;
                    paused = false;
                    cursorRow2 = 0;
                    cursorIndex2 = 0;
                    finished = false;
                    commandLevel = 0;
                    break;

                case 12:
                    display.loadRoleCloudImages();
                    break;

                case 14:
                    display.loadFightImages();
                    break;

                case 16:
                    display.loadFollowImages();
                    break;

                case 18:
                    display.loadImages();
                    // battleState 1 and 2 get a 99 countdown and battleState 0 gets 60. The frame
                    // divider is cleared so the first countdown step takes a full 12 frames.
                    if (Game.battleState == 1 || Game.battleState == 2)
                    {
                        countdown = 99;
                    }
                    else
                    {
                        countdown = 60;
                    }
                    this.count = 0;
                    if (Game.battleState == 0)
                    {
                        SkillEffects.buildReport(BattleController.player, this.battleController.rival);
                    }
                    break;

                case 19:
                    // Effect art is loaded only when buildReport in step 18 produced log lines and
                    // triggered skills.
                    if (Game.battleState == 0 && SkillEffects.logLines != null && SkillEffects.triggeredSkills != null && SkillEffects.triggeredSkills.length > 0)
                    {
                        display.loadEffectImages();
                    }
                    loadSteps();
                    break;
            }
            return;
        }
        // Completion: battleState 0 begins at phase 0 so pre-fight dialogs can run, and other
        // states skip to the lead-in. The invincible and weapon flags read by the result phase are
        // cleared for the new round.
        display.activeSlot = 240;
        display.frame = 0;
        if (Game.battleState == 0)
        {
            phase = 0;
        }
        else
        {
            phase = 3;
        }
        phaseTicks = 0;
        BattleController.player.invincible = false;
        this.battleController.rival.invincible = false;
        BattleController.player.weapon = 0;
        this.battleController.rival.weapon = 0;
        battleOver = false;
        cursorRow = 0;
        display.unloadVsImages();
        // Same HP bar scaling as in updateState2: 90 × health / damage.
        display.ownHpBar = 90 * BattleController.player.health / BattleController.player.damage;
        display.opponentHpBar = 90 * this.battleController.rival.health / this.battleController.rival.damage;
        if (BattleController.player.ammo > 0)
        {
            BattleController.player.stunned = true;
            BattleController.player.slot = 0;
        }
        if (this.battleController.rival.ammo > 0)
        {
            this.battleController.rival.stunned = true;
            this.battleController.rival.slot = 0;
        }
        this.battleController.centerCamera(canvas);
        setGameState((byte) 11);
    }

    /**
     * Chooses the transition that provides display.battle and copies its encounterIndex into
     * nextEncounter. The transition is random when there is no planned action, and chosen from the
     * planned city's owner otherwise.
     */
    private void pickEncounter()
    {
        if (TurnController.plannedAction != null)
        {
            if (display.battle == null)
            {
                // An unowned city (owner 0) picks transition 0 when the roll is below 50 and
                // transition 2 otherwise. An owned city uses its owner value directly.
                if (SoundManager.cityOwners[TurnController.plannedAction[3]] == 0)
                {
                    byte rand = (byte) MathUtil.randomInt(100);
                    if (rand < 50)
                    {
                        display.showTransition((byte) 0);
                    }
                    else
                    {
                        display.showTransition((byte) 2);
                    }
                }
                else
                {
                    display.showTransition(SoundManager.cityOwners[TurnController.plannedAction[3]]);
                }
            }
        }
        else
        {
            display.showTransition((byte) MathUtil.randomInt(6));
        }
        nextEncounter = display.battle.encounterIndex;
    }

    /**
     * Counts seconds from 0 to 59; after 59, the next call wraps to 0.
     */
    public final void tickClock2()
    {
        clockSeconds = (byte) (clockSeconds + 1);
        if (clockSeconds > 59)
        {
            clockSeconds = 0;
        }
    }

    // loads or releases scene resources over 20 frames, depending on fadeState
    private void runSceneStep()
    {
        // Incremented on every call. Each fadeState sequence does its work at fixed counts from 1
        // to 19 and finishes when the count reaches 20.
        stageFlags = (short) (stageFlags + 1);
        switch (fadeState)
        {
            case 0:
                if (stageFlags < 20)
                {
                    switch (stageFlags)
                    {
                        case 1:
                            // The first load creates battleController and (at step 10) hud. The
                            // other fadeState sequences call methods on both, so this sequence
                            // must run first.
                            battleController = new BattleController(this);
                            break;
                        case 2:
                            display.loadHudImages();
                            break;
                        case 4:
                            display.loadMenu();
                            break;
                        case 5:
                            SoundManager.dialogNameBg = MathUtil.loadImage("/dialogName/9.png");
                            break;
                        case 6:
                            display.loadModeImages();
                            break;
                        case 7:
                            display.loadPlayerImages();
                            break;
                        case 8:
                            display.loadSurfaceImages();
                            break;
                        case 10:
                            hud = new Screen(this);
                            display.loadNameImages();
                            break;
                        case 12:
                            display.loadVsHeads();
                            display.loadHeads();
                            break;
                        case 14:
                            display.loadDigitImages();
                            display.digitImages = MathUtil.loadImageSet("/money", 11);
                            break;
                        case 16:
                            display.loadTipImages();
                            break;
                        case 18:
                            BattleController.loadTables("/actors/ai.dat");
                            break;
                        case 19:
                            loadRecord();
                            break;
                    }
                    return;
                }
                // After the initial load, the game moves to state 25.
                setGameState((byte) 25);
                return;

            case 1:
                if (stageFlags < 20)
                {
                    switch (stageFlags)
                    {
                        case 1:
                            display.unloadMenu();
                            break;
                        case 2:
                            display.unloadModeImages();
                            break;
                        case 4:
                            display.unloadPlayerImages();
                            break;
                        case 6:
                            display.unloadSurfaceImages();
                            break;
                        case 8:
                            // In battleState 1 and 2 the existing view and layout are kept. They
                            // are reset here only for other battle states, at steps 8 and 14.
                            if (Game.battleState != 1 && Game.battleState != 2)
                            {
                                hud.resetView();
                            }
                            canvas.setPosition(0, 0);
                            canvas.setOffset(0, 0);
                            break;
                        case 12:
                            // Extra art depends on the destination: weapon images for heroIndex 35
                            // or 4, and the mode icon only for 35.
                            if (heroIndex == 35 || heroIndex == 4)
                            {
                                display.loadWeaponImages();
                            }
                            break;
                        case 14:
                            if (Game.battleState != 1 && Game.battleState != 2)
                            {
                                display.initBattleLayout();
                                display.initMenuLayout();
                            }
                            break;
                        case 16:
                            if (heroIndex == 35)
                            {
                                display.loadModeIcon();
                            }
                            break;
                        case 18:
                            loadStageAssets();
                            break;
                    }
                    return;
                }
                // The target state was chosen earlier in heroIndex.
                setGameState(heroIndex);
                return;

            case 2:
                // Teardown back to the title: the clock is stopped on every frame of this
                // sequence. The player, party, rival and enemies are released at steps 2 and 4
                // before the menu art is reloaded from step 13.
                this.clockRunning = false;
                if (stageFlags < 20)
                {
                    switch (stageFlags)
                    {
                        case 1:
                            display.resetBattleLayout();
                            display.resetMenuLayout();
                            break;
                        case 2:
                            display.releaseWeaponImages();
                            this.battleController.releasePlayerAssets();
                            BattleController.player = null;
                            this.battleController.releaseParty();
                            break;
                        case 4:
                            this.battleController.releaseRivalAssets();
                            this.battleController.rival = null;
                            this.battleController.releaseEnemies();
                            break;
                        case 5:
                            display.releaseCloudImages();
                            display.releaseFollowImages();
                            break;
                        case 7:
                            display.clearTransition();
                            break;
                        case 8:
                            display.loadTitleImages();
                            break;
                        case 9:
                            display.releaseRoleCloudImages();
                            display.releaseHudImages();
                            display.releaseWeaponImages();
                            display.background = null;
                            MathUtil.reset();
                            break;
                        case 11:
                            SkillEffects.logLines = (String[][]) null;
                            display.releaseEffectImages();
                            for (byte i = 0; i < display.effectSlots.length; i = (byte) (i + 1))
                            {
                                display.effectSlots[i][0] = 0;
                            }
                            display.cursorRow = 0;
                            display.cursorCol = 0;
                            break;
                        case 12:
                            display.releaseEffects();
                            display.releaseRoleCloudImages();
                            canvas.setPosition(0, 0);
                            canvas.setOffset(0, 0);
                            hud.initView();
                            break;
                        case 13:
                            display.loadMenu();
                            break;
                        case 14:
                            display.loadModeImages();
                            break;
                        case 16:
                            display.loadPlayerImages();
                            break;
                        case 18:
                            display.loadSurfaceImages();
                            break;
                        case 19:
                            // The record is reloaded at step 19 only in battleState 0.
                            if (Game.battleState == 0)
                            {
                                loadRecord();
                            }
                            break;
                    }
                    return;
                }
                if (hasSaveData != 0)
                {
                    column = 0;
                }
                // The planned action is cleared so the next battle does not reuse it, then the
                // game moves to state 27.
                TurnController.plannedAction = null;
                setGameState((byte) 27);
                return;

            case 3:
                if (stageFlags < 20)
                {
                    switch (stageFlags)
                    {
                        case 1:
                            // Takes the HP lost in battle off currentHp. Example: currentHp 100,
                            // lastHp 80 and displayHp 50 give 70; results below 0 are clamped to
                            // 0.
                            currentHp -= lastHp - displayHp;
                            if (currentHp < 0)
                            {
                                currentHp = 0;
                            }
                            break;
                        case 2:
                            this.battleController.releasePlayerAssets();
                            BattleController.player = null;
                            this.battleController.releaseParty();
                            break;
                        case 4:
                            this.battleController.releaseRivalAssets();
                            this.battleController.rival = null;
                            this.battleController.releaseEnemies();
                            break;
                        case 6:
                            display.releaseRoleCloudImages();
                            display.clearTransition();
                            break;
                        case 8:
                            display.releaseCloudImages();
                            display.releaseFollowImages();
                            break;
                        case 10:
                            display.loadTitleImages();
                            display.releaseEffects();
                            break;
                        case 12:
                            display.releaseHudImages();
                            display.releaseEffectImages();
                            display.releaseRoleCloudImages();
                            for (byte i = 0; i < display.effectSlots.length; i++)
                            {
                                display.effectSlots[i][0] = 0;
                            }
                            display.cursorRow = 0;
                            display.cursorCol = 0;
                            SkillEffects.logLines = (String[][]) null;
                            break;
                        case 14:
                            display.initBattleLayout();
                            break;
                        case 15:
                            display.initMenuLayout();
                            break;
                        case 16:
                            display.loadWeaponImages();
                            break;
                        case 18:
                            hud.resetView();
                            canvas.setPosition(0, 0);
                            canvas.setOffset(0, 0);
                            break;
                    }
                    return;
                }
                // When the last round was won (battleOver2), the score is computed and the game
                // moves to state 24; otherwise handleAttackAction takes over.
                if (battleOver2)
                {
                    battleState2 = 0;
                    computeScore();
                    setGameState((byte) 24);
                    return;
                }
                handleAttackAction();
                break;
        }
    }

    /**
     * Shows the logo screen. On the call where stageFlags is 35 or more, the logo is swapped for
     * the splash and the state moves to 1. The counter is incremented after that test on every
     * call.
     */
    private void runFadeStep()
    {
        if ((int) stageFlags >= 35)
        {
            display.unloadLogo();
            display.loadSplash();
            setGameState((byte) 1);
        }
        stageFlags = (short) ((int) stageFlags + 1);
    }

    /**
     * Holds the splash for 20 calls, then unloads it and moves to state 2.
     */
    private void runWaitStep()
    {
        stageFlags = (short) ((int) stageFlags + 1);
        if (stageFlags >= 20)
        {
            display.unloadSplash();
            setGameState((byte) 2);
        }
    }

}
