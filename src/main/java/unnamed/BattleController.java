/*
 * Runs one round of a two-fighter battle. initParty and initEnemies build the rosters from Game
 * tables. spawnPlayer and spawnRival copy one entry into the shared player or the per-instance
 * rival and load its sprites; the release methods drop them again. updateFrame is the per-frame
 * entry point: it runs CPU choices, actor updates, body separation, hit resolution, recovery
 * counters, guard refills, facing, clamping, camera and draw-order flags. handleInput,
 * checkRoundOutcome and drawFighters are called from outside. probabilityTables must be filled
 * through loadTables before the CPU rolls any action.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// §EN: Encapsulates two fighter actors and runs the combat loop for a round.
// §CN: 封装两个斗士参与者并执行单回合战斗循环。
public final class BattleController {
    /**
     * Filled by initEnemies and freed by releaseEnemies. selectRival reads it by array position,
     * not by stance. Because it is static, every controller instance sees the same roster.
     */
    public static Player[] enemies;   // §EN: rival pool / §CN: 对手池
    /**
     * Filled by initParty and freed by releaseParty. selectPlayer searches it by stance. Being
     * static, it is shared by all instances, like player.
     */
    public static Player[] party;     // §EN: player pool / §CN: 玩家池
    /**
     * selectPlayer writes into this object field by field, so player must already exist before
     * spawnPlayer runs.
     */
    public static Player player;      // §EN: active player actor / §CN: 当前操控玩家
    /**
     * Per-instance, unlike player. selectRival overwrites its fields from an enemies entry, so it
     * must be non-null before spawnRival.
     */
    public Player rival;              // §EN: active rival actor / §CN: 当前对手
    /**
     * Indexed by actor kind 0 to 5. Each value is the position in the images array that gets the
     * weapon sprite. Actor images fill the slots before and after it. Example, kind 0: slot 2, so
     * images 0 and 1 and image 3 come from the actor folder and image 2 is the weapon.
     */
    public static byte[] weaponSlots = new byte[] {2, 1, 2, 1, 1, 1};
    /**
     * Indexed by the actor's hopStep, this picks the file number of the weapon sprite. Example:
     * hopStep 3 loads weapon frame 2. hopStep must stay within 0 to 5.
     */
    public static byte[] weaponFrames = new byte[] {0, 1, 1, 2, 2, 3};
    public static byte initialState = 4;
    /**
     * Set to 0 by recordInput and raised by one per handleInput call through ageInput, stopping at
     * 5. isRecentInput only matches while it is below 5, which makes the double-tap window.
     */
    private int inputAge; // §EN: input freshness counter / §CN: 输入新鲜度计数器
    /**
     * The direction key mask last passed to recordInput. It is compared against the current mask
     * to detect a second tap of the same direction.
     */
    private int inputCode; // §EN: cached player input / §CN: 玩家输入缓存
    /**
     * Rows are the attacker's animId minus 24, so they cover animations 24 to 29; columns are the
     * attacker kind. Each value selects a row of attackParams for the hit reaction. Row 0 has
     * twelve columns, one per kind 0 to 11; the other rows have six.
     */
    private byte[][] attackTypes = {{2, 4, 3, 8, 2, 5, 4, 4, 4, 4, 4, 4},
                                    {2, 4, 8, 8, 2, 5},
                                    {3, 2, 3, 2, -1, -1},
                                    {3, 2, 3, 2, -1, -1},
                                    {7, 3, 4, -1, 3, 6},
                                    {7, 3, 4, -1, 3, 6}};
    /**
     * Each row is the three arguments passed to setMotion on a fighter that was knocked back. Rows
     * 0 and 1 are used directly by applyHitReaction for reaction kinds 0 and 1. The other rows are
     * reached through attackTypes. Example: kind 0 gives setMotion(24, -5, 4).
     */
    private short[][] attackParams = new short[][] {{24, -5, 4},
                                                    {20, -6, 4},
                                                    {18, -12, 5},
                                                    {28, -2, 9},
                                                    {15, -9, 6},
                                                    {10, -2, 4},
                                                    {15, -7, 5},
                                                    {32, -2, 8},
                                                    {25, -2, 10}};
    /**
     * Per defender kind. handleDirectHit uses it to set the posY of a kind 5 attacker riding on
     * the defender: 275 - offset + 12. Example: a kind 0 defender gives 275 - 65 + 12 = 222.
     */
    public static byte[] actorOffsets = {65, 76, 60, 65, 67, 55, 57, 65, 65, 55, 55, 55};
    /**
     * Indexed [aiLevel][distance band][player state][outcome]. sumProbability adds its entries
     * into cumulative percentage thresholds for rollAction. loadTables assigns it, and it stays
     * null until then.
     */
    public static byte[][][][] probabilityTables; // §EN: rival strategy matrix / §CN: 对手策略矩阵
    /**
     * Indexed [aiLevel][distance band][column]. Only the first column is read, in chooseAiAction,
     * as the width of the roll window that makes a jumping rival use action 14.
     */
    private byte[][][] aiRanges = {{{15, 5, 0, 0}, {10, 5, 5, 5}, {10, 5, 10, 5}},
                                    {{15, 5, 5, 5}, {20, 5, 5, 5}, {20, 5, 10, 10}},
                                    {{20, 5, 5, 5}, {35, 5, 5, 10}, {50, 5, 10, 10}}};
    /**
     * Indexed [aiLevel][column]; only column 1 is read. A roll below it makes the jumping rival do
     * nothing, and the aiRanges window starts right after it. Example, level 2 and close band:
     * rolls 0-34 do nothing, 35-84 trigger action 14.
     */
    private byte[][] aiThresholds = {{20, 5}, {40, 10}, {75, 35}};
    /**
     * updateFrame resets this every frame while the round is live: 0 for the first three turns of
     * round 0 in mode 0, otherwise 2. It selects the first index of probabilityTables, aiRanges
     * and aiThresholds.
     */
    public byte aiLevel = 2; // §EN: CPU difficulty level / §CN: 电脑难度等级
    /**
     * Recomputed only in chooseAttack. chooseAiAction's jump branch therefore reads the distance
     * left from the last ground decision, not the current one.
     */
    public int fighterDistance; // §EN: distance between fighters / §CN: 双方水平距离

    /**
     * Keeps no reference to parent. All the battle state it works on lives in its own fields and
     * the static Game fields.
     */
    public BattleController(Game parent) {
    }

    // §EN: Build the full party roster for the current mode and control state.
    // §CN: 根据当前游戏模式和控制状态生成完整的我方队伍列表。
    // §EN: Initialize every player candidate for upcoming rounds.
    // §CN: 初始化后续回合可用的所有玩家候选。
    public final void initParty() {
        // The party is sized and keyed by Game.enemyIds; each id becomes the entry's stance, which
        // later indexes the Game stat tables.
        this.party = new Player[Game.enemyIds.length];

        // The counter is a byte, so the loop relies on the roster having at most 127 entries.
        for (byte index = 0; index < this.party.length; index = (byte) (index + 1)) {
            this.party[index] = new Player();
            this.party[index].stance = Game.enemyIds[index];
            this.party[index].kind = Game.actorKinds[this.party[index].stance];
            // Mode 0 takes the fighter's level (stored in groundY) from Game.levels[0] by stance;
            // every other mode fixes it at 15.
            if (Game.mode == 0) {
                this.party[index].groundY = Game.levels[0][this.party[index].stance];
            } else {
                this.party[index].groundY = 15;
            }

            // hitCount and damage come from the two computeStat overloads for the stance and
            // level. damage serves as maximum health: health starts at it and regenerate caps
            // health there.
            this.party[index].hitCount = Game.computeStat(this.party[index].stance, this.party[index].groundY);
            this.party[index].damage = Game.computeStat((byte) 0, this.party[index].stance, this.party[index].groundY);
            this.party[index].health = this.party[index].damage;
            // Fresh state for a new fighter: lives at 100, no charge or ammo, and score 100 as the
            // jumpTimer ceiling. jumpTimer starts full, and updateCooldown refills it up to score.
            this.party[index].lives = 100;
            this.party[index].charge = 0;
            this.party[index].ammo = 0;
            this.party[index].invincible = false;
            this.party[index].score = 100;
            this.party[index].jumpTimer = this.party[index].score;
            this.party[index].recoilTimer = 0;
            // attackStep is a second pool next to health: regenerate caps it at stunTimer, and
            // checkRoundOutcome needs both attackStep and health at or below zero for a knockout.
            this.party[index].attackStep = Game.startAttackStep;
            this.party[index].stunTimer = Game.startStunTimer;
            // A zero or negative starting cap is replaced by 100, so regenerate never clamps
            // attackStep to a non-positive ceiling.
            if (this.party[index].stunTimer <= 0) {
                this.party[index].stunTimer = 100;
            }

            // hopStep defaults to 1. In mode 0 it takes Game.weaponSlot only when the stance is
            // listed in Game.weaponIds; in other modes stances 0 to 5 take Game.tiers. It indexes
            // statTable columns below and weaponFrames in loadActorAssets.
            this.party[index].hopStep = 1;
            if (Game.mode == 0) {
                for (byte weaponIndex = 0; weaponIndex < Game.weaponIds.length; weaponIndex = (byte) (weaponIndex + 1)) {
                    if (this.party[index].stance == Game.weaponIds[weaponIndex]) {
                        this.party[index].hopStep = Game.weaponSlot[this.party[index].stance];
                        break;
                    }
                }
            } else if (this.party[index].stance <= 5) {
                this.party[index].hopStep = Game.tiers[this.party[index].stance];
            }

            // Party fighters get a statTable bonus on top of the base attribute: row 0 for
            // comboIndex, row 1 for cooldown, and row 2 alone gives hitStun, each at column
            // hopStep. Enemies get no such bonus.
            this.party[index].comboIndex =
                    Game.computeAttribute((byte) 0, this.party[index].stance, this.party[index].groundY)
                            + Game.statTable[this.party[index].stance][0][this.party[index].hopStep];
            this.party[index].cooldown =
                    Game.computeAttribute(this.party[index].stance, this.party[index].groundY)
                            + Game.statTable[this.party[index].stance][1][this.party[index].hopStep];
            this.party[index].hitStun = (byte) Game.statTable[this.party[index].stance][2][this.party[index].hopStep];
        }
    }

    // §EN: Build the full roster of opposing fighters for normal encounters.
    // §CN: 为普通对战生成完整的敌方斗士列表。
    // §EN: Initialize every CPU candidate for enemy-roster encounters.
    // §CN: 初始化敌方对局的全部 CPU 候选。
    public final void initEnemies() {
        // The enemy roster is sized and keyed by Game.partyIds; the same stat formulas as
        // initParty apply, with selector 1 in place of 0 and no statTable bonus.
        this.enemies = new Player[Game.partyIds.length];

        // Byte counter again: the roster must stay within 127 entries.
        for (byte index = 0; index < this.enemies.length; index = (byte) (index + 1)) {
            this.enemies[index] = new Player();
            this.enemies[index].stance = Game.partyIds[index];
            // Mode 1 fixes the level at 15 and mode 2 at 1. Otherwise the level comes from
            // Game.levels[0], except for stances 55 and 56, which are rolled fresh.
            if (Game.mode == 1) {
                this.enemies[index].kind = Game.actorKinds[this.enemies[index].stance];
                this.enemies[index].groundY = 15;
            } else if (Game.mode == 2) {
                this.enemies[index].kind = Game.actorKinds[this.enemies[index].stance];
                this.enemies[index].groundY = 1;
            } else if (this.enemies[index].stance != 55 && this.enemies[index].stance != 56) {
                this.enemies[index].kind = Game.actorKinds[this.enemies[index].stance];
                this.enemies[index].groundY = Game.levels[0][this.enemies[index].stance];
            } else {
                // Stances 55 and 56 get a random kind from randomRange(6, 11) and a level from
                // Game.randomLevel keyed by plannedAction[3]. The rolled level is written back
                // into Game.levels[0], and levels[1] and hitCounts are zeroed for that stance, so
                // other code reading those tables sees this roll.
                this.enemies[index].kind = (byte) MathUtil.randomRange(6, 11);
                this.enemies[index].groundY = Game.randomLevel(TurnController.plannedAction[3]);
                Game.levels[0][this.enemies[index].stance] = this.enemies[index].groundY;
                Game.levels[1][this.enemies[index].stance] = 0;
                Game.hitCounts[this.enemies[index].stance] = 0;
            }

            // Selector 1 picks the enemy variant of computeAttribute and computeStat, the same way
            // initParty uses selector 0 for the party.
            this.enemies[index].comboIndex =
                    Game.computeAttribute((byte) 1, this.enemies[index].stance, this.enemies[index].groundY);
            this.enemies[index].cooldown =
                    Game.computeAttribute(this.enemies[index].stance, this.enemies[index].groundY);
            this.enemies[index].hitCount = Game.computeStat(this.enemies[index].stance, this.enemies[index].groundY);
            this.enemies[index].damage = Game.computeStat((byte) 1, this.enemies[index].stance, this.enemies[index].groundY);
            // Enemies, like party fighters, start at full health (health equals damage) with 100
            // lives.
            this.enemies[index].health = this.enemies[index].damage;
            this.enemies[index].lives = 100;
            this.enemies[index].charge = 0;
            this.enemies[index].ammo = 0;
            this.enemies[index].invincible = false;
            // In mode 0 the total stun and attack-step budgets are split evenly across the roster
            // with integer division. Example: totalStun 300 with 4 enemies gives 75 each. Other
            // modes give every enemy the full totals.
            if (Game.mode == 0) {
                this.enemies[index].stunTimer = Game.totalStun / Game.partyIds.length;
                this.enemies[index].attackStep = Game.totalAttackStep / Game.partyIds.length;
            } else {
                this.enemies[index].stunTimer = Game.totalStun;
                this.enemies[index].attackStep = Game.totalAttackStep;
            }

            // Same guard as the party: a non-positive cap becomes 100.
            if (this.enemies[index].stunTimer <= 0) {
                this.enemies[index].stunTimer = 100;
            }

            // Modes 1 and 2 use hopStep 0 for enemies, and everything else uses 1. hopStep is
            // passed on to the rival and picks its weapon frame in loadActorAssets.
            if (Game.mode == 1) {
                this.enemies[index].hopStep = 0;
            } else if (Game.mode == 2) {
                this.enemies[index].hopStep = 0;
            } else {
                this.enemies[index].hopStep = 1;
            }

            // Enemies never start with hitStun, unlike party fighters, who take it from statTable.
            this.enemies[index].hitStun = 0;
        }
    }

    // §EN: Recompute HP display for every actor after HUD scale changes.
    // §CN: 当 HUD 缩放参数变化后重算所有角色的血量显示。
    // §EN: Apply the HUD scale immediately to party and enemy health bars.
    // §CN: 立即把 HUD 缩放结果应用到我方和敌方血条。
    public final void updateHudScale() {
        // Integer division means the test passes only when hudScale[0] is below hudScale[1] (for
        // positive values); a ratio of 1 or more leaves health as it is. Multiplying before
        // dividing keeps precision. Example: damage 120 with scale 3/4 gives 360/4 = 90.
        if (Game.hudScale[0] / Game.hudScale[1] < 1) {
            for (byte index = 0; index < this.party.length; index = (byte) (index + 1)) {
                this.party[index].health = this.party[index].damage * Game.hudScale[0] / Game.hudScale[1];
            }
        }

        // Same scaling for the enemy roster using hudScale[2] over hudScale[3].
        if (Game.hudScale[2] / Game.hudScale[3] < 1) {
            for (byte index = 0; index < this.enemies.length; index = (byte) (index + 1)) {
                this.enemies[index].health = this.enemies[index].damage * Game.hudScale[2] / Game.hudScale[3];
            }
        }
    }

    /**
     * Clears each roster slot and then the array before asking MathUtil to drop its cache. It does
     * nothing if the party is already null. initParty must run again before selectPlayer is used.
     */
    public final void releaseParty() {
        if (this.party != null) {
            for (byte index = 0; index < this.party.length; index = (byte) (index + 1)) {
                this.party[index] = null;
            }

            this.party = null;
            MathUtil.releaseCache();
        }
    }

    /**
     * Mirror of releaseParty for the enemy roster; initEnemies must run again before selectRival.
     */
    public final void releaseEnemies() {
        if (this.enemies != null) {
            for (byte index = 0; index < this.enemies.length; index = (byte) (index + 1)) {
                this.enemies[index] = null;
            }

            this.enemies = null;
            MathUtil.releaseCache();
        }
    }

    // §EN: Copy the selected party member data into the active player actor.
    // §CN: 将选中的我方成员数据复制到当前玩家参与者。
    // §EN: Set up the chosen party fighter for the coming battle.
    // §CN: 为接下来的战斗准备被选中的我方斗士。
    private void selectPlayer(byte kind) {
        // Linear search by stance. Only the first matching entry is copied, and if none matches,
        // player keeps whatever it held.
        for (byte index = 0; index < this.party.length; index = (byte) (index + 1)) {
            if (this.party[index].stance == kind) {
                this.player.stance = this.party[index].stance;
                this.player.kind = this.party[index].kind;
                this.player.groundY = this.party[index].groundY;
                this.player.comboIndex = this.party[index].comboIndex;
                this.player.cooldown = this.party[index].cooldown;
                this.player.hitCount = this.party[index].hitCount;
                this.player.damage = this.party[index].damage;
                // Current health, lives and attackStep are carried over from the roster entry, so
                // damage taken in earlier rounds persists into this one.
                this.player.health = this.party[index].health;
                this.player.lives = this.party[index].lives;
                this.player.charge = this.party[index].charge;
                this.player.ammo = this.party[index].ammo;
                this.player.attackStep = this.party[index].attackStep;
                this.player.stunTimer = this.party[index].stunTimer;
                // Same non-positive cap guard as the roster builders.
                if (this.player.stunTimer <= 0) {
                    this.player.stunTimer = 100;
                }

                this.player.hopStep = this.party[index].hopStep;
                this.player.hitStun = this.party[index].hitStun;
                this.player.invincible = this.party[index].invincible;
                // The per-round fields are not copied but reset: canMove cleared, and the jump
                // timer refilled to a ceiling of 100 with its refill counter at zero.
                this.player.canMove = false;
                this.player.score = 100;
                this.player.jumpTimer = this.player.score;
                this.player.recoilTimer = 0;
                // Pushing the counter to the array length ends the loop right after the first
                // match.
                index = (byte) this.party.length;
            }
        }
    }

    // §EN: Copy the selected enemy data into the active rival actor.
    // §CN: 将选中的敌方数据复制到当前对手参与者。
    // §EN: Set up the chosen CPU fighter for the opposing side.
    // §CN: 为对立面准备被选中的 CPU 斗士。
    private void selectRival(byte kind) {
        // kind is used as a position in enemies, not matched against stance as selectPlayer does,
        // so it must be within 0 and enemies.length - 1.
        this.rival.stance = this.enemies[kind].stance;
        this.rival.kind = this.enemies[kind].kind;
        this.rival.groundY = this.enemies[kind].groundY;
        this.rival.comboIndex = this.enemies[kind].comboIndex;
        this.rival.cooldown = this.enemies[kind].cooldown;
        this.rival.hitCount = this.enemies[kind].hitCount;
        this.rival.damage = this.enemies[kind].damage;
        // As for the player, health and pools carry over from the roster entry.
        this.rival.health = this.enemies[kind].health;
        this.rival.lives = this.enemies[kind].lives;
        this.rival.charge = this.enemies[kind].charge;
        this.rival.ammo = this.enemies[kind].ammo;
        this.rival.attackStep = this.enemies[kind].attackStep;
        this.rival.stunTimer = this.enemies[kind].stunTimer;
        if (this.rival.stunTimer <= 0) {
            this.rival.stunTimer = 100;
        }

        this.rival.hopStep = this.enemies[kind].hopStep;
        this.rival.hitStun = this.enemies[kind].hitStun;
        // invincible is copied here and reassigned by checkRoundOutcome when a round ends.
        this.rival.invincible = this.enemies[kind].invincible;
        this.rival.canMove = false;
        this.rival.score = 100;
        this.rival.jumpTimer = this.rival.score;
        this.rival.recoilTimer = 0;
        // Only in mode 0, and only for stances inside the seenFlags array, the rival's stance is
        // marked as seen.
        if (Game.mode == 0 && this.rival.stance < Game.seenFlags.length) {
            Game.seenFlags[this.rival.stance] = 1;
        }
    }

    // §EN: Activate the chosen party actor and load assets if needed.
    // §CN: 激活选中的我方角色，并在需要时加载其资源。
    // §EN: Bring the chosen party fighter into the stage for this round.
    // §CN: 将被选中的我方斗士带入本回合舞台。
    public final void spawnPlayer(byte kind) {
        // Sprites are loaded only when images is null, so a fighter whose assets are already in
        // memory keeps and reuses them.
        this.selectPlayer(kind);
        if (this.player.images == null) {
            this.loadActorAssets(this.player);
        }

        // The player always starts on the left at x 150 facing right; the rival starts at x 330.
        // Both stand at y 275, the ground line the rest of the class snaps fighters to.
        this.player.facingRight = true;
        this.player.active = true;
        this.player.posX = 150;
        this.player.posY = 275;
        this.player.setAnimation((byte) 0);
        // Deactivating every particle stops projectiles from the previous round from carrying over
        // and hitting in handleShieldHit.
        if (this.player.particles != null) {
            for (byte index = 0; index < this.player.particles.length; index = (byte) (index + 1)) {
                this.player.particles[index].active = false;
            }
        }

        // Clears the combo counters that updateRecovery keeps, along with the stun, slot and pause
        // timers.
        this.player.jumpFrames = 0;
        this.player.frameSkip = 0;
        this.player.stunned = false;
        this.player.slot = 0;
        this.player.canMove = false;
        this.player.pauseTimer = 0;
        this.player.recoverTimer = 0;
    }

    // §EN: Activate the chosen rival actor and load assets if needed.
    // §CN: 激活选中的对手，并在需要时加载其资源。
    // §EN: Bring the chosen enemy fighter into the stage for this round.
    // §CN: 将被选中的敌方斗士带入本回合舞台。
    public final void spawnRival(byte kind) {
        this.selectRival(kind);
        if (this.rival.images == null) {
            this.loadActorAssets(this.rival);
        }

        // Position and state are reset separately in resetRival, so a rival can be repositioned
        // without copying roster data again.
        this.resetRival();
    }

    // §EN: Reset the rival pose, position, and timers for a fresh round start.
    // §CN: 为新一轮开始重置对手的姿态、位置和计时器。
    // §EN: Reset the rival facing direction, position, and combat state.
    // §CN: 重置敌方朝向、位置和战斗状态。
    public final void resetRival() {
        // The rival starts on the right facing left, 180 pixels from the player's spawn point,
        // with the same per-round resets as spawnPlayer.
        this.rival.facingRight = false;
        this.rival.active = true;
        this.rival.posX = 330;
        this.rival.posY = 275;
        this.rival.setAnimation((byte) 0);
        // Any active rival projectile is switched off so it cannot score a hit at round start.
        if (this.rival.particles != null) {
            for (byte index = 0; index < this.rival.particles.length; index = (byte) (index + 1)) {
                this.rival.particles[index].active = false;
            }
        }

        this.rival.jumpFrames = 0;
        this.rival.frameSkip = 0;
        this.rival.stunned = false;
        this.rival.slot = 0;
        this.rival.canMove = false;
        this.rival.pauseTimer = 0;
        this.rival.recoverTimer = 0;
    }

    // §EN: Load per-kind metadata and sprite assets for one actor.
    // §CN: 为单个角色加载所需的元数据和贴图资源。
    // §EN: Load all sprite strips and frame data for one fighter.
    // §CN: 为单个斗士加载全部动画贴图和帧数据。
    private void loadActorAssets(Player actor) {
        // Per-kind sizes for kinds 0 to 11: record counts for the frame-part and frame-box files,
        // and the number of images each kind needs. actor.kind must be within 0 to 11.
        short[] frameCount = new short[] {155, 51, 121, 110, 182, 132, 143, 118, 149, 100, 100, 98};
        byte[] boxCount = new byte[] {66, 75, 51, 64, 63, 65, 77, 72, 76, 39, 53, 53};
        byte[] imageCount = new byte[] {4, 2, 4, 3, 3, 4, 3, 3, 3, 4, 4, 4};
        // Every kind reads its animation table, frame parts (5 values per record) and frame boxes
        // (4 per record) from its own folder, named by kind number.
        actor.animTable = MathUtil.loadAnimTable("/actors/" + actor.kind + "/0.thumb");
        actor.frameParts = MathUtil.loadFrameData(frameCount[actor.kind], 5,
                "/actors/" + actor.kind + "/0.mou");
        actor.frameBoxes = MathUtil.loadFrameData(boxCount[actor.kind], 4,
                "/actors/" + actor.kind + "/0.fl",
                "/actors/" + actor.kind + "/0.frm");
        // Kinds 0 to 5 carry a weapon: their image array is assembled around the weapon slot from
        // weaponSlots. Example, kind 1: slot 1 and two images, so image 0 is the actor, image 1
        // the weapon, and the final loop runs zero times.
        if (actor.kind < 6) {
            actor.images = new Image[imageCount[actor.kind]];

            // Actor images before the weapon slot keep their own index as file number.
            for (byte index = 0; index < this.weaponSlots[actor.kind]; index = (byte) (index + 1)) {
                actor.images[index] = MathUtil.loadImage("/actors/" + actor.kind + "/" + index + ".png");
            }

            // the weapon sprite sits between the actor's own images
            actor.images[this.weaponSlots[actor.kind]] = MathUtil.loadImage("/weapon/" + actor.kind + "/"
                    + this.weaponFrames[actor.hopStep] + ".png");

            // Images after the weapon slot also keep their index as file number, so the actor
            // folder never needs a file at the weapon's index.
            for (byte index = (byte) (this.weaponSlots[actor.kind] + 1); index < imageCount[actor.kind]; index = (byte) (index + 1)) {
                actor.images[index] = MathUtil.loadImage("/actors/" + actor.kind + "/" + index + ".png");
            }
        } else if (actor.kind == 11) {
            // Kind 11 shares its first two images with kind 10's folder and loads only images 2
            // and 3 from its own folder.
            actor.images = new Image[imageCount[actor.kind]];
            actor.images[0] = MathUtil.loadImage("/actors/10/0.png");
            actor.images[1] = MathUtil.loadImage("/actors/10/1.png");
            actor.images[2] = MathUtil.loadImage("/actors/" + actor.kind + "/2.png");
            actor.images[3] = MathUtil.loadImage("/actors/" + actor.kind + "/3.png");
        } else {
            // All other kinds load a whole strip of imageCount images from their folder through
            // one helper.
            actor.images = MathUtil.loadImageStrip("/actors/" + actor.kind, imageCount[actor.kind]);
        }

        // Only kinds 0, 1, 4, 5, 10 and 11 get particles. Other kinds keep particles null, and the
        // hit, draw and reset code skips them through null checks.
        if (actor.kind == 0 || actor.kind == 4 || actor.kind == 5 || actor.kind == 1 || actor.kind == 10 || actor.kind == 11) {
            actor.createParticles();
        }
    }

    // §EN: Release the player actor and its generated particles and assets.
    // §CN: 释放玩家参与者及其生成的特效和资源。
    // §EN: Free the active player fighter and its shared assets.
    // §CN: 释放当前玩家斗士及其共享资源。
    public final void releasePlayerAssets() {
        // Returns quietly when no player exists; otherwise every reference to sprite and frame
        // data is dropped before MathUtil releases its cache.
        if (this.player == null) {
            return;
        } else {
            // Each image slot is cleared before the array itself, for the player's own sprites and
            // then for each particle's.
            if (this.player.images != null) {
                for (int index = 0; index < this.player.images.length; index++) {
                    this.player.images[index] = null;
                }

                this.player.images = null;
            }

            this.player.animTable = null;
            this.player.frameParts = null;
            this.player.frameBoxes = null;
            // Each particle's images, animation table and frame data are dropped and the slot is
            // cleared. particles then becomes null, so the next spawnPlayer runs loadActorAssets
            // again and rebuilds them.
            if (this.player.particles != null) {
                for (int particleIndex = 0; particleIndex < this.player.particles.length; particleIndex++) {
                    for (int imageIndex = 0; imageIndex < this.player.particles[particleIndex].images.length; imageIndex++) {
                        this.player.particles[particleIndex].images[imageIndex] = null;
                    }

                    this.player.particles[particleIndex].images = null;
                    this.player.particles[particleIndex].animTable = null;
                    this.player.particles[particleIndex].frameParts = null;
                    this.player.particles[particleIndex].frameBoxes = null;
                    this.player.particles[particleIndex] = null;
                }
            }

            this.player.particles = null;
            this.player.animTable = null;
            this.player.frameParts = null;
            this.player.frameBoxes = null;
            // Runs after all references are gone, so the cache release can reclaim everything this
            // fighter held.
            MathUtil.releaseCache();
            return;
        }
    }

    // §EN: Release the rival actor and its generated particles and assets.
    // §CN: 释放对手角色及其生成的特效和资源。
    // §EN: Free the active rival fighter and its shared assets.
    // §CN: 释放当前敌方斗士及其共享资源。
    public final void releaseRivalAssets() {
        // Same teardown as releasePlayerAssets, applied to the rival.
        if (this.rival == null) {
            return;
        } else {
            if (this.rival.images != null) {
                for (int index = 0; index < this.rival.images.length; index++) {
                    this.rival.images[index] = null;
                }

                this.rival.images = null;
            }

            this.rival.animTable = null;
            this.rival.frameParts = null;
            this.rival.frameBoxes = null;
            if (this.rival.particles != null) {
                for (int particleIndex = 0; particleIndex < this.rival.particles.length; particleIndex++) {
                    for (int imageIndex = 0; imageIndex < this.rival.particles[particleIndex].images.length; imageIndex++) {
                        this.rival.particles[particleIndex].images[imageIndex] = null;
                    }

                    this.rival.particles[particleIndex].images = null;
                    this.rival.particles[particleIndex].animTable = null;
                    this.rival.particles[particleIndex].frameParts = null;
                    this.rival.particles[particleIndex].frameBoxes = null;
                    this.rival.particles[particleIndex] = null;
                }
            }

            this.rival.particles = null;
            this.rival.animTable = null;
            this.rival.frameParts = null;
            this.rival.frameBoxes = null;
            // Cache release comes last, after every rival reference is gone.
            MathUtil.releaseCache();
            return;
        }
    }

    // §EN: Consume player input and translate it into the next combat actions.
    // §CN: 读取玩家输入，并把它转换为后续战斗动作。
    public final void handleInput() {
        // A finished player ignores all input, though the double-tap age still advances at the
        // end.
        if (!this.player.finished) {
            // Pressing an ability slot key that has no action assigned (-1) plays the error sound.
            // This happens before the animation switch, which only acts on assigned slots.
            if (KeyInput.isHeld(128)) {
                if (Game.slotKeys[0] == -1) {
                    SoundManager.playError();
                }
            } else if (KeyInput.isHeld(256)) {
                if (Game.slotKeys[1] == -1) {
                    SoundManager.playError();
                }
            } else if (KeyInput.isHeld(512) && Game.slotKeys[2] == -1) {
                SoundManager.playError();
            }

            // The allowed input depends on the current animation. Idle (0), the two walk
            // animations (1, 2), animation 9 and the 15-17 group each accept a different set; any
            // other animation ignores input.
            switch (this.player.animId) {
                case 0:
                    // Each direction is tested as held or just pressed. Mask 16400 maps to
                    // animation 2 when facing right and 1 when facing left; mask 32832 does the
                    // reverse, so the pair is relative to facing.
                    if (KeyInput.isHeld(16400) || KeyInput.isPressed(16400)) {
                        // If the rival is in a transition, facing such that this direction is back
                        // toward the player, the player drops into animation 8 (the guard that
                        // updateCooldown and the hit code check). The early return skips ageInput
                        // for this call.
                        if (!this.rival.facingRight && this.rival.inTransition) {
                            this.player.setAnimation((byte) 8);
                            return;
                        }

                        // A first tap records the mask and starts a walk. A second tap of the same
                        // mask within the window turns into animation 10 or 9 instead.
                        if (!this.isRecentInput(16400)) {
                            if (this.player.facingRight) {
                                this.player.setAnimation((byte) 2);
                            } else {
                                this.player.setAnimation((byte) 1);
                            }

                            this.recordInput(16400);
                        } else if (this.player.facingRight) {
                            this.player.setAnimation((byte) 10);
                        } else {
                            this.player.setAnimation((byte) 9);
                        }
                    } else if (KeyInput.isHeld(32832) || KeyInput.isPressed(32832)) {
                        if (this.rival.facingRight && this.rival.inTransition) {
                            this.player.setAnimation((byte) 8);
                            return;
                        }

                        if (!this.isRecentInput(32832)) {
                            if (this.player.facingRight) {
                                this.player.setAnimation((byte) 1);
                            } else {
                                this.player.setAnimation((byte) 2);
                            }

                            this.recordInput(32832);
                        } else if (this.player.facingRight) {
                            this.player.setAnimation((byte) 9);
                        } else {
                            this.player.setAnimation((byte) 10);
                        }
                    } else if (KeyInput.isHeld(2)) {
                        if (this.player.facingRight) {
                            this.player.setAnimation((byte) 17);
                        } else {
                            this.player.setAnimation((byte) 16);
                        }
                    } else if (KeyInput.isHeld(8)) {
                        if (this.player.facingRight) {
                            this.player.setAnimation((byte) 16);
                        } else {
                            this.player.setAnimation((byte) 17);
                        }
                    } else if (KeyInput.isHeld(4100)) {
                        // Mask 4100 always gives animation 15 from idle, with no dependence on
                        // facing.
                        this.player.setAnimation((byte) 15);
                    } else if (KeyInput.isHeld(262176) || KeyInput.isPressed(262176)) {
                        // The attack chain: after a hit that left canStep set, hitBoxType 1
                        // continues with action 12, type 2 with 13, and anything else restarts at
                        // 11. Without canStep the chain always restarts at 11.
                        if (this.player.canStep) {
                            if (this.player.hitBoxType == 1) {
                                this.player.handleAction((byte) 12);
                            } else if (this.player.hitBoxType == 2) {
                                this.player.handleAction((byte) 13);
                            } else {
                                this.player.handleAction((byte) 11);
                            }
                        } else {
                            this.player.handleAction((byte) 11);
                        }
                    } else if (KeyInput.isHeld(128)) {
                        // The three slot keys pass whatever action id Game.slotKeys holds to
                        // handleAction. Slots set to -1 do nothing here, because the error sound
                        // was already played above.
                        if (Game.slotKeys[0] != -1) {
                            this.player.handleAction(Game.slotKeys[0]);
                        }
                    } else if (KeyInput.isHeld(256)) {
                        if (Game.slotKeys[1] != -1) {
                            this.player.handleAction(Game.slotKeys[1]);
                        }
                    } else if (KeyInput.isHeld(512)) {
                        if (Game.slotKeys[2] != -1) {
                            this.player.handleAction(Game.slotKeys[2]);
                        }
                    }
                    break;
                // While walking, holding the same direction inside the double-tap window switches
                // to the dash animations. Otherwise only a tap toward the matching facing records
                // input and keeps the walk.
                case 1:
                    if (KeyInput.isHeld(16400) || KeyInput.isPressed(16400)) {
                        if (!this.rival.facingRight && this.rival.inTransition) {
                            this.player.setAnimation((byte) 8);
                            return;
                        }

                        // Needs both a recent tap and the key still held, so a quick second tap
                        // that is already released does not start a dash.
                        if (this.isRecentInput(16400) && KeyInput.isHeld(16400)) {
                            if (this.player.facingRight) {
                                this.player.setAnimation((byte) 10);
                            } else {
                                this.player.setAnimation((byte) 9);
                            }
                        } else if (this.player.facingRight) {
                            this.player.setAnimation((byte) 2);
                            this.recordInput(16400);
                        }
                    }

                    // The second direction is checked even if the first one already set an
                    // animation, so with both directions down the later one decides.
                    if (KeyInput.isHeld(32832) || KeyInput.isPressed(32832)) {
                        if (this.rival.facingRight && this.rival.inTransition) {
                            this.player.setAnimation((byte) 8);
                            return;
                        }

                        if (this.isRecentInput(32832) && KeyInput.isHeld(32832)) {
                            if (this.player.facingRight) {
                                this.player.setAnimation((byte) 9);
                            } else {
                                this.player.setAnimation((byte) 10);
                            }
                        } else if (!this.player.facingRight) {
                            this.player.setAnimation((byte) 2);
                            this.recordInput(32832);
                        }
                    }

                    // Releasing both directions drops back to idle. Any vertical, attack or slot
                    // input below can still override this within the same call.
                    if (!KeyInput.isHeld(16400) && !KeyInput.isPressed(16400)
                            && !KeyInput.isHeld(32832) && !KeyInput.isPressed(32832)) {
                        this.player.setAnimation((byte) 0);
                    }

                    if (KeyInput.isHeld(2)) {
                        if (this.player.facingRight) {
                            this.player.setAnimation((byte) 17);
                        } else {
                            this.player.setAnimation((byte) 16);
                        }
                    } else if (KeyInput.isHeld(8)) {
                        if (this.player.facingRight) {
                            this.player.setAnimation((byte) 16);
                        } else {
                            this.player.setAnimation((byte) 17);
                        }
                    } else if (KeyInput.isHeld(4100)) {
                        // From a walk, mask 4100 gives animation 16 here, where idle gave 15 and
                        // the other walk gives 17.
                        this.player.setAnimation((byte) 16);
                    } else if (KeyInput.isHeld(262176) || KeyInput.isPressed(262176)) {
                        if (this.player.canStep) {
                            if (this.player.hitBoxType == 1) {
                                this.player.handleAction((byte) 12);
                            } else if (this.player.hitBoxType == 2) {
                                this.player.handleAction((byte) 13);
                            } else {
                                this.player.handleAction((byte) 11);
                            }
                        } else {
                            this.player.handleAction((byte) 11);
                        }
                    } else if (KeyInput.isHeld(128)) {
                        if (Game.slotKeys[0] != -1) {
                            this.player.handleAction(Game.slotKeys[0]);
                        }
                    } else if (KeyInput.isHeld(256)) {
                        if (Game.slotKeys[1] != -1) {
                            this.player.handleAction(Game.slotKeys[1]);
                        }
                    } else if (KeyInput.isHeld(512)) {
                        if (Game.slotKeys[2] != -1) {
                            this.player.handleAction(Game.slotKeys[2]);
                        }
                    }
                    break;
                // Mirror of the walk case for animation 2: directions swap roles so the result
                // stays relative to facing.
                case 2:
                    if (KeyInput.isHeld(16400) || KeyInput.isPressed(16400)) {
                        if (!this.rival.facingRight && this.rival.inTransition) {
                            this.player.setAnimation((byte) 8);
                            return;
                        }

                        // Dash selection in this case depends on facing in the same way as in
                        // animation 1.
                        if (this.isRecentInput(16400) && KeyInput.isHeld(16400)) {
                            if (!this.player.facingRight) {
                                this.player.setAnimation((byte) 9);
                            } else {
                                this.player.setAnimation((byte) 10);
                            }
                        } else if (!this.player.facingRight) {
                            this.player.setAnimation((byte) 1);
                            this.recordInput(16400);
                        }
                    }

                    if (KeyInput.isHeld(32832) || KeyInput.isPressed(32832)) {
                        if (this.rival.facingRight && this.rival.inTransition) {
                            this.player.setAnimation((byte) 8);
                            return;
                        }

                        if (this.isRecentInput(32832) && KeyInput.isHeld(32832)) {
                            if (this.player.facingRight) {
                                this.player.setAnimation((byte) 9);
                            } else {
                                this.player.setAnimation((byte) 10);
                            }
                        } else if (this.player.facingRight) {
                            this.player.setAnimation((byte) 1);
                            this.recordInput(32832);
                        }
                    }

                    // As in animation 1, letting go of both directions returns to idle before the
                    // remaining inputs are checked.
                    if (!KeyInput.isHeld(16400) && !KeyInput.isPressed(16400)
                            && !KeyInput.isHeld(32832) && !KeyInput.isPressed(32832)) {
                        this.player.setAnimation((byte) 0);
                    }

                    if (KeyInput.isHeld(2)) {
                        if (this.player.facingRight) {
                            this.player.setAnimation((byte) 17);
                        } else {
                            this.player.setAnimation((byte) 16);
                        }
                    } else if (KeyInput.isHeld(8)) {
                        if (this.player.facingRight) {
                            this.player.setAnimation((byte) 16);
                        } else {
                            this.player.setAnimation((byte) 17);
                        }
                    } else if (KeyInput.isHeld(4100)) {
                        // From animation 2, mask 4100 leads to animation 17.
                        this.player.setAnimation((byte) 17);
                    } else if (KeyInput.isHeld(262176) || KeyInput.isPressed(262176)) {
                        if (this.player.canStep) {
                            if (this.player.hitBoxType == 1) {
                                this.player.handleAction((byte) 12);
                            } else if (this.player.hitBoxType == 2) {
                                this.player.handleAction((byte) 13);
                            } else {
                                this.player.handleAction((byte) 11);
                            }
                        } else {
                            this.player.handleAction((byte) 11);
                        }
                    } else if (KeyInput.isHeld(128)) {
                        if (Game.slotKeys[0] != -1) {
                            this.player.handleAction(Game.slotKeys[0]);
                        }
                    } else if (KeyInput.isHeld(256)) {
                        if (Game.slotKeys[1] != -1) {
                            this.player.handleAction(Game.slotKeys[1]);
                        }
                    } else if (KeyInput.isHeld(512)) {
                        if (Game.slotKeys[2] != -1) {
                            this.player.handleAction(Game.slotKeys[2]);
                        }
                    }
                    break;
                // Animation 9 ignores direction keys; only 4100, the attack chain and the slot
                // keys are accepted.
                case 9:
                    // From animation 9, mask 4100 leads to animation 15, the same result as from
                    // idle.
                    if (KeyInput.isHeld(4100)) {
                        this.player.setAnimation((byte) 15);
                    } else if (KeyInput.isHeld(262176) || KeyInput.isPressed(262176)) {
                        if (this.player.canStep) {
                            if (this.player.hitBoxType == 1) {
                                this.player.handleAction((byte) 12);
                            } else if (this.player.hitBoxType == 2) {
                                this.player.handleAction((byte) 13);
                            } else {
                                this.player.handleAction((byte) 11);
                            }
                        } else {
                            this.player.handleAction((byte) 11);
                        }
                    } else if (KeyInput.isHeld(128)) {
                        if (Game.slotKeys[0] != -1) {
                            this.player.handleAction(Game.slotKeys[0]);
                        }
                    } else if (KeyInput.isHeld(256)) {
                        if (Game.slotKeys[1] != -1) {
                            this.player.handleAction(Game.slotKeys[1]);
                        }
                    } else if (KeyInput.isHeld(512)) {
                        if (Game.slotKeys[2] != -1) {
                            this.player.handleAction(Game.slotKeys[2]);
                        }
                    }
                    break;
                // During animations 15 to 17 the only accepted input is the attack mask, which
                // triggers action 14. The CPU uses the same action from these animations in
                // chooseAiAction.
                case 15:
                case 16:
                case 17:
                    if (KeyInput.isHeld(262176)) {
                        this.player.handleAction((byte) 14);
                    }
                    break;
            }
        }

        // Runs once per call unless an early return above skipped it, so the double-tap window is
        // counted in handleInput calls.
        this.ageInput();
    }

    /**
     * Worked example: recordInput sets age 0 and ageInput at the end of the same call makes it 1.
     * The next four calls see ages 1 to 4 and match; the fifth sees 5 and does not.
     */
    private boolean isRecentInput(int input) {
        return this.inputAge < 5 && this.inputCode == input;
    }

    /**
     * Restarts the double-tap window for the given mask and replaces any mask recorded earlier.
     */
    private void recordInput(int input) {
        this.inputAge = 0;
        this.inputCode = input;
    }

    /**
     * Stops at 5 so the counter never grows without bound; 5 already means "not recent".
     */
    private void ageInput() {
        if (this.inputAge < 5) {
            this.inputAge++;
        }
    }

    /**
     * Per-frame order: facing first so the CPU sees current sides, then actor updates, separation,
     * hits, counters, a second facing pass, clamping, camera and initiative. Hits use the boxes
     * produced by this frame's updates, and clamping recomputes boxes after all moves.
     */
    public final void updateFrame(Camera cam) {
        this.updateFacing();
        // The CPU acts only while roundState is 5 and never in mode 2. The easy level 0 applies to
        // the first three turns of round 0 in mode 0.
        if (Game.roundState == 5 && Game.mode != 2) {
            if (Game.mode == 0 && Game.roundNumber == 0 && Game.turn < 3) {
                this.aiLevel = 0;
            } else {
                this.aiLevel = 2;
            }

            this.chooseAiAction(this.rival, this.player);
        }

        // Edge flags are set before the updates so pushBack calls made during hit resolution see
        // walls from the start of the frame.
        this.updateEdgeFlags();
        // The rival updates before the player, so the rival moves first within each frame.
        this.rival.update(cam);
        this.player.update(cam);
        // Bodies are pushed apart before hit testing, so strikes are judged on separated
        // positions.
        this.resolveCollision(cam);
        // Any camera boost set by last frame's hits has been visible to both actor updates; it is
        // cleared now, and resolveAllHits may set a new one.
        if (cam.viewportBoost != 0) {
            cam.viewportBoost = 0;
        }

        // Hits only count while the round is live, so nothing lands during intros or after a
        // knockout.
        if (Game.roundState == 5) {
            this.resolveAllHits(cam);
        }

        // Combo counters update after hits because landed hits set canAct, which updateRecovery
        // consumes.
        this.updateStates();
        // Guard flags and jump timer refill for both sides, each judged against the other
        // fighter's animation and particles.
        this.updateCooldown(this.player, this.rival);
        this.updateCooldown(this.rival, this.player);
        // Facing is recomputed because hits and separation may have moved fighters past each
        // other.
        this.updateFacing();
        // Each fighter is clamped with the opponent's position in view, so the pair can stay
        // inside the camera.
        this.clampToScreen(this.player, this.rival, cam);
        this.clampToScreen(this.rival, this.player, cam);
        // The camera follows the midpoint only after clamping, so it centers on final positions.
        this.centerCamera(cam);
        // Runs last so the grounded flags reflect this frame's boxes when drawFighters picks the
        // particle order.
        this.updateInitiative(this.player, this.rival);
        this.updateInitiative(this.rival, this.player);
    }

    /**
     * Each fighter's back edge near a wall flags the opponent: facing right with hurtLeft within 5
     * of 0, or facing left with hurtRight within 5 of 480. The opponent's knockedDown then makes
     * its hits call pushBack, since the fighter it hits cannot be pushed further.
     */
    private void updateEdgeFlags() {
        if (this.player.facingRight) {
            if (this.player.hurtLeft - 5 <= 0) {
                this.rival.knockedDown = true;
            } else {
                this.rival.knockedDown = false;
            }
        } else if (this.player.hurtRight + 5 >= 480) {
            this.rival.knockedDown = true;
        } else {
            this.rival.knockedDown = false;
        }

        // Same test with the roles swapped: the rival's back edge sets the player's flag.
        if (this.rival.facingRight) {
            if (this.rival.hurtLeft - 5 <= 0) {
                this.player.knockedDown = true;
            } else {
                this.player.knockedDown = false;
            }
        } else if (this.rival.hurtRight + 5 >= 480) {
            this.player.knockedDown = true;
        } else {
            this.player.knockedDown = false;
        }
    }

    // §EN: Update one fighter's guard flag and slowly refill its jump timer.
    // §CN: 更新单个斗士的防御标志，并缓慢回复其跳跃计时。
    private void updateCooldown(Player fighter, Player target) {
        // Only fighters in animation 8 get the powered flag recomputed. It is false while the
        // opponent is in any listed attack animation (11-14 or 24-31) or has any active particle,
        // and true otherwise.
        if (fighter.animId == 8) {
            if (target.animId == 11 || target.animId == 12 || target.animId == 13
                    || target.animId == 14 || target.animId == 24 || target.animId == 25
                    || target.animId == 26 || target.animId == 27 || target.animId == 28
                    || target.animId == 29 || target.animId == 30 || target.animId == 31) {
                // Any of these opponent attack animations clears powered right away, without
                // checking particles.
                fighter.powered = false;
            } else if (target.particles != null) {
                // Stops at the first active particle; one live projectile is enough to clear
                // powered.
                boolean anyActive = false;

                for (byte index = 0; index < target.particles.length; index = (byte) (index + 1)) {
                    if (target.particles[index].active) {
                        anyActive = true;
                        break;
                    }
                }

                if (!anyActive) {
                    fighter.powered = true;
                } else {
                    fighter.powered = false;
                }
            } else {
                fighter.powered = true;
            }
        }

        // jumpTimer -1 marks a guard broken by a hit. It becomes 0 on the next call and is
        // refilled to score on the call after, so a broken guard comes back full two calls later.
        if (fighter.jumpTimer == -1) {
            fighter.jumpTimer = 0;
        } else if (fighter.jumpTimer == 0) {
            fighter.jumpTimer = fighter.score;
        }

        // A partly drained jumpTimer gains one point every sixth call: recoilTimer counts 1 to 5
        // on five calls, and the sixth adds a point and resets it. The result is capped at score.
        if (fighter.jumpTimer < fighter.score) {
            if (fighter.recoilTimer >= 5) {
                fighter.jumpTimer++;
                fighter.recoilTimer = 0;
                if (fighter.jumpTimer > fighter.score) {
                    fighter.jumpTimer = fighter.score;
                }
            } else {
                fighter.recoilTimer++;
            }
        }
    }

    /**
     * Facing only follows the opponent in idle and walk animations (0, 1, 2), so attacks and jumps
     * keep their direction. Equal x counts as facing right.
     */
    private void updateFacing() {
        if (this.player.animId == 0 || this.player.animId == 1 || this.player.animId == 2) {
            if (this.player.posX > this.rival.posX) {
                this.player.facingRight = false;
            } else {
                this.player.facingRight = true;
            }
        }

        if (this.rival.animId == 0 || this.rival.animId == 1 || this.rival.animId == 2) {
            if (this.rival.posX > this.player.posX) {
                this.rival.facingRight = false;
            } else {
                this.rival.facingRight = true;
            }
        }
    }

    /**
     * When a fighter reaches within 15 of either view edge while the opponent is at least
     * viewWidth - 30 away, it is pinned to that edge. Example: viewWidth 240 means a gap of 210 or
     * more. The pair can then never spread wider than the view.
     */
    private void clampToScreen(Player fighter, Player contender, Camera cam) {
        if (fighter.posX <= cam.viewX + 15
                && Math.abs(contender.posX - fighter.posX) >= cam.viewWidth - 30) {
            fighter.posX = cam.viewX + 15;
        } else if (fighter.posX >= cam.viewX + cam.viewWidth - 15
                && Math.abs(contender.posX - fighter.posX) >= cam.viewWidth - 30) {
            fighter.posX = cam.viewX + cam.viewWidth - 15;
        }

        // A fixed 15-pixel margin inside the stage bounds applies whatever the opponent's
        // position.
        if (fighter.posX < cam.stageX + 15) {
            fighter.posX = cam.stageX + 15;
        }

        if (fighter.posX > cam.stageX + cam.stageWidth - 15) {
            fighter.posX = cam.stageX + cam.stageWidth - 15;
        }

        // Attack and hurt boxes derive from position, so they are recomputed after any clamp
        // before they are used for drawing, initiative or the next frame.
        fighter.computeAttackBox();
        fighter.computeHurtBox();
    }

    /**
     * Bodies are only separated when neither fighter has canMove set, both have a hurt box
     * (present or ready), and the boxes overlap. Grabbed or thrown fighters can therefore overlap.
     */
    private void resolveCollision(Camera cam) {
        if (!this.player.canMove && !this.rival.canMove
                && (this.player.hasHurtBox || this.player.hurtBoxReady)
                && (this.rival.hasHurtBox || this.rival.hurtBoxReady)
                && MathUtil.rectsOverlap(this.rival.hurtLeft, this.rival.hurtTop,
                this.rival.hurtRight, this.rival.hurtBottom,
                this.player.hurtLeft, this.player.hurtTop,
                this.player.hurtRight, this.player.hurtBottom)) {
            this.separateFighters(cam);
        }
    }

    private void separateFighters(Camera cam) {
        // The overlap width is halved (subtraction binds before the shift) and applied twice, once
        // per fighter. Example: player hurtRight 200 and rival hurtLeft 190 give 5, so each
        // fighter moves 5 and the 10-pixel overlap closes.
        if (this.player.posX <= this.rival.posX) {
            this.pushApart(this.rival, this.player,
                    this.player.hurtRight - this.rival.hurtLeft >> 1, cam);
            this.pushApart(this.player, this.rival,
                    this.player.hurtRight - this.rival.hurtLeft >> 1, cam);
        } else {
            this.pushApart(this.player, this.rival,
                    this.rival.hurtRight - this.player.hurtLeft >> 1, cam);
            this.pushApart(this.rival, this.player,
                    this.rival.hurtRight - this.player.hurtLeft >> 1, cam);
        }
    }

    /**
     * Moves the first fighter away from the second by amount. If the first is already within 15 of
     * the stage limit on that side, the second is moved the other way instead, so the gap still
     * opens.
     */
    private void pushApart(Player left, Player right, int amount, Camera cam) {
        if (left.posX > right.posX) {
            if (left.posX >= cam.stageWidth - 15) {
                right.posX -= amount;
            } else {
                left.posX += amount;
            }
        } else if (left.posX <= 15) {
            // The first fighter is at the left limit, so the second one moves right by the amount
            // instead.
            right.posX += amount;
        } else {
            left.posX -= amount;
        }
    }

    /**
     * Centers the view on the fighters' midpoint. When the sum of positions is odd, integer
     * division rounds down, and a left-facing player shifts the view by one more pixel. Example:
     * 150 + 331 = 481 gives 240, then 240 - 120 = 120 or 121. A negative odd sum gives remainder
     * -1, matching neither branch, so viewX keeps its old value.
     */
    public final void centerCamera(Camera cam) {
        if ((this.player.posX + this.rival.posX) % 2 == 0) {
            cam.viewX = (this.player.posX + this.rival.posX) / 2 - cam.viewWidth / 2;
        } else if ((this.player.posX + this.rival.posX) % 2 == 1) {
            if (this.player.facingRight) {
                cam.viewX = (this.player.posX + this.rival.posX) / 2 - cam.viewWidth / 2;
            } else {
                cam.viewX = (this.player.posX + this.rival.posX) / 2 - cam.viewWidth / 2 + 1;
            }
        }

        // Called with zero offsets after viewX is set.
        cam.clampMove(0, 0);
    }

    /**
     * When the attacker's live attack box touches the defender's hurt box, the attacker's grounded
     * flag is cleared and the defender's is set. drawFighters reads player.grounded to decide
     * which side's particles are drawn on top.
     */
    private void updateInitiative(Player attacker, Player defender) {
        if (attacker.canHit && defender.hasHurtBox && MathUtil.rectsOverlap(
                attacker.attackLeft, attacker.attackTop, attacker.attackRight,
                attacker.attackBottom, defender.hurtLeft, defender.hurtTop,
                defender.hurtRight, defender.hurtBottom)) {
            // Only the overlap case writes these flags, so they keep their last values on frames
            // without contact.
            attacker.grounded = false;
            defender.grounded = true;
        }
    }

    /**
     * Direct hits are checked before projectile hits, and the player's before the rival's. A hit
     * landed earlier can therefore change state, such as holding or animations, that the later
     * checks read within the same frame.
     */
    private void resolveAllHits(Camera cam) {
        this.handleDirectHit(this.player, this.rival, cam);
        this.handleDirectHit(this.rival, this.player, cam);
        // Particle hits come after body hits, so a fighter that has just landed a body hit
        // (holding set) skips its own particle check.
        this.handleShieldHit(this.player, this.rival, cam);
        this.handleShieldHit(this.rival, this.player, cam);
    }

    // §EN: Recover a little health and attack points for the given fighter, capped at their maximums.
    // §CN: 为指定角色少量恢复生命值和攻击点数，不超过其上限。
    public final void regenerate(Player target) {
        // Worked example: health 98 with damage 100 rises to 103 and is clamped to 100; attackStep
        // rises by 2 up to stunTimer.
        target.health += 5;
        target.attackStep += 2;
        if (target.health > target.damage) {
            target.health = target.damage;
        }

        if (target.attackStep > target.stunTimer) {
            target.attackStep = target.stunTimer;
        }
    }

    // §EN: Check round end conditions and decide what the current outcome means.
    // §CN: 检查回合结束条件，并判定当前结果意味着什么。
    // §EN: Determine whether the current round has ended and who wins it.
    // §CN: 判定当前回合是否已经结束以及胜者是谁。
    public final void checkRoundOutcome() {
        // The rival counts as knocked out only when both attackStep and health are at or below
        // zero. This is checked first, so if both sides empty out in the same frame the rival's
        // loss is the one recorded.
        if (this.rival.attackStep <= 0 && this.rival.health <= 0) {
            // In mode 2 a knocked-out rival ends nothing, and because of the else chain the
            // player's knockout is not checked on that call either.
            if (Game.mode != 2) {
                this.player.finished = false;
                this.rival.finished = false;
                Game.interrupted = false;
                // The loser plays animation 6 with its own motion values; the rival's rise is -6
                // and the player's, below, is -9.
                this.rival.setAnimation((byte) 6);
                this.rival.setMotion(30, -6, 6);
                // roundState 6 stops updateFrame's CPU choices and hit checks. The phase timer
                // restarts for whatever follows the knockout.
                Game.roundState = 6;
                Game.roundPhaseTimer = 0;
                // The winner gets invincible set and its weapon counter raised; the loser's
                // invincible is cleared.
                this.player.invincible = true;
                this.rival.invincible = false;
                this.player.weapon++;
            }
        } else if (this.player.attackStep <= 0 && this.player.health <= 0) {
            // Player knockout: the same steps with the roles swapped. This one also applies in
            // mode 2.
            this.player.finished = false;
            this.rival.finished = false;
            Game.interrupted = false;
            this.player.setAnimation((byte) 6);
            this.player.setMotion(30, -9, 6);
            Game.roundState = 6;
            Game.roundPhaseTimer = 0;
            this.rival.invincible = true;
            this.player.invincible = false;
            this.rival.weapon++;
        } else if (Game.actionTimer <= 0) {
            // With no knockout, the round ends on time when Game.actionTimer runs out, entering
            // roundState 9. finished flags are cleared only when no interruption is in progress.
            Game.roundState = 9;
            Game.roundPhaseTimer = 0;
            // An interrupted round (set by the kind 4 grab in handleDirectHit) keeps the fighters'
            // finished flags.
            if (!Game.interrupted) {
                this.player.finished = false;
                this.rival.finished = false;
            }

            // A planned action can decide a time-out before the scores do: type 1 with an item in
            // stock gives the win to the rival, and type 4 with an item gives it to the player.
            if (TurnController.plannedAction != null) {
                // Both planned cases need Game.itemCounts at plannedAction[3] above zero;
                // otherwise the score comparison decides.
                if (TurnController.plannedAction[0] == 1 && Game.itemCounts[TurnController.plannedAction[3]] > 0) {
                    this.player.invincible = false;
                    this.rival.invincible = true;
                    this.rival.weapon++;
                } else if (TurnController.plannedAction[0] == 4
                        && Game.itemCounts[TurnController.plannedAction[3]] > 0) {
                    this.player.invincible = true;
                    this.rival.invincible = false;
                    this.player.weapon++;
                } else if (this.player.attackStep + this.player.health >= this.rival.attackStep + this.rival.health) {
                    this.player.invincible = true;
                    this.rival.invincible = false;
                    this.player.weapon++;
                } else {
                    this.rival.invincible = true;
                    this.player.invincible = false;
                    this.rival.weapon++;
                }
            } else if (this.player.attackStep + this.player.health >= this.rival.attackStep + this.rival.health) {
                // Time-out by score: attackStep plus health for each side, with ties going to the
                // player. Example: player 30 + 40 = 70 against rival 50 + 20 = 70 means a player
                // win.
                this.player.invincible = true;
                this.rival.invincible = false;
                this.player.weapon++;
            } else {
                this.rival.invincible = true;
                this.player.invincible = false;
                this.rival.weapon++;
            }
        }
    }

    /**
     * Each side's hit counter is updated against the other, the player's first.
     */
    private void updateStates() {
        this.updateRecovery(this.player, this.rival);
        this.updateRecovery(this.rival, this.player);
    }

    /**
     * Reaction kinds 0 and 1 read attackParams rows 0 and 1 directly. Any higher kind looks the
     * row up through attackTypes, which needs the attacker's animId in 24 to 29.
     */
    private void applyHitReaction(Player attacker, Player target, byte kind) {
        // Kind 0 is used for hitBoxType 3 strikes and kind 1 for hits on airborne targets;
        // handleDirectHit and handleShieldHit pass 2 for special moves.
        if (kind < 2) {
            target.setAnimation((byte) 6);
            target.setMotion(this.attackParams[kind][0], this.attackParams[kind][1], this.attackParams[kind][2]);
        } else {
            target.setAnimation((byte) 6);
            // Example: a kind 2 attacker in animation 26 reads attackTypes[2][2] = 3, so the
            // target gets setMotion(28, -2, 9).
            byte reactionIndex = this.attackTypes[attacker.animId - 24][attacker.kind];
            target.setMotion(this.attackParams[reactionIndex][0], this.attackParams[reactionIndex][1], this.attackParams[reactionIndex][2]);
        }
    }

    /**
     * Same table lookup, but the kind and animation are given explicitly. Projectiles therefore
     * use a fixed reaction whatever animation their owner has moved on to. Example: kind 5 with
     * animation 24 reads attackTypes[0][5] = 5, giving setMotion(10, -2, 4).
     */
    private void applyHitReactionAt(byte kind, byte animId, Player target) {
        target.setAnimation((byte) 6);
        byte reactionIndex = this.attackTypes[animId - 24][kind];
        target.setMotion(this.attackParams[reactionIndex][0], this.attackParams[reactionIndex][1], this.attackParams[reactionIndex][2]);
    }

    // §EN: Resolve one fighter's direct hit against another actor's body box.
    // §CN: 结算一名角色对另一名角色本体碰撞盒的直接命中。
    // §EN: Resolve one fighter's direct strike against the opposing body.
    // §CN: 结算一名斗士对另一方本体的直接命中。
    private void handleDirectHit(Player attacker, Player defender, Camera cam) {
        // A hit needs an attacker that has not already connected (holding clear), canHit set, a
        // defender outside animations 18 and 20 with a hurt box, and overlapping boxes. Branches
        // that set holding stop the same swing from landing again on later frames.
        if (!attacker.holding && defender.animId != 18 && defender.animId != 20
                && attacker.canHit && defender.hasHurtBox && MathUtil.rectsOverlap(
                attacker.attackLeft, attacker.attackTop, attacker.attackRight,
                attacker.attackBottom, defender.hurtLeft, defender.hurtTop,
                defender.hurtRight, defender.hurtBottom)) {
            // The defender is turned toward the attacker before reacting, so knockback and block
            // pushes go the right way.
            if (defender.posX > attacker.posX) {
                defender.facingRight = false;
            } else {
                defender.facingRight = true;
            }

            // A defender in animation 2 or 10 is snapped to the ground and put in animation 8, so
            // the guard check right below applies to it.
            if (defender.animId == 2 || defender.animId == 10) {
                defender.posY = 275;
                defender.setAnimation((byte) 8);
            }

            // Two moves cannot be guarded: kind 3 in animations 28 or 29 and kind 5 in animations
            // 26 or 27. If the defender was guarding, its jumpTimer is refilled to full and the
            // hit goes on to the special branches below.
            if (attacker.kind == 3 && (attacker.animId == 28 || attacker.animId == 29)) {
                if (defender.animId == 8) {
                    defender.jumpTimer = defender.score;
                }
            } else if (attacker.kind == 5 && (attacker.animId == 26 || attacker.animId == 27)) {
                if (defender.animId == 8) {
                    defender.jumpTimer = defender.score;
                }
            } else if (defender.animId == 8 && defender.jumpTimer > 0) {
                // A guarding defender with jumpTimer left blocks. If SoundManager.resolveHit
                // returns nonzero, the whole check runs again on the changed state and this call
                // ends.
                byte blockResult;
                if ((blockResult = SoundManager.resolveHit(attacker, defender)) != 0) {
                    this.handleDirectHit(attacker, defender, cam);
                    return;
                }

                // A blocked chain hit still lets the attacker continue (canStep) and marks it
                // holding. pushBack runs when the defender's back is against a wall.
                if (attacker.inAction) {
                    attacker.canStep = true;
                    attacker.holding = true;
                    if (attacker.knockedDown) {
                        attacker.pushBack();
                    }
                }

                // Action 14 counts as connected on a block too, so it cannot hit again this swing.
                if (attacker.animId == 14) {
                    attacker.holding = true;
                }

                // The blocking defender slides back by 25 against kind 4's animations 24 or 25, by
                // 10 against kind 1's, and by 6 otherwise. The direction depends on its facing.
                if (defender.facingRight) {
                    if (attacker.kind == 4 && (attacker.animId == 24 || attacker.animId == 25)) {
                        defender.posX -= 25;
                    } else if (attacker.kind == 1 && (attacker.animId == 24 || attacker.animId == 25)) {
                        defender.posX -= 10;
                    } else {
                        defender.posX -= 6;
                    }
                } else if (attacker.kind == 4 && (attacker.animId == 24 || attacker.animId == 25)) {
                    defender.posX += 25;
                } else if (attacker.kind == 1 && (attacker.animId == 24 || attacker.animId == 25)) {
                    defender.posX += 10;
                } else {
                    defender.posX += 6;
                }

                return;
            }

            // A guard with no jumpTimer left breaks: the screen flashes for 3 frames and jumpTimer
            // is set to -1, which updateCooldown later refills. recoverTimer 1 starts the count
            // that updateRecovery advances on later hits.
            if (defender.jumpTimer <= 0 && defender.animId == 8) {
                Game.hitFlash = true;
                Game.hitFlashFrames = 3;
                defender.jumpTimer = -1;
                defender.recoilTimer = 0;
                defender.recoverTimer = 1;
            }

            // Kind 3's animations 24 and 25 landing before frame 8 skip the attacker ahead to
            // frame 8 (with frameStep 9) and put the defender in animation 4. holding is not set,
            // so further frames can hit again.
            if (attacker.kind == 3 && (attacker.animId == 24 || attacker.animId == 25)
                    && attacker.frameIndex < 8) {
                attacker.defended = true;
                attacker.frameIndex = 8;
                attacker.frameStep = 9;
                defender.setAnimation((byte) 4);
                SoundManager.playHit(attacker, defender);
            } else if (attacker.kind == 3 && (attacker.animId == 28 || attacker.animId == 29)) {
                // Kind 3's grab places the defender in front of the attacker at a distance set by
                // the defender's kind: 45 for kind 5, 5 for kinds 0 and 1, 20 for kinds 4 and 6,
                // 40 for kind 8, 30 for the rest.
                int offset;
                if (defender.kind == 5) {
                    offset = 45;
                } else if (defender.kind != 0 && defender.kind != 1) {
                    if (defender.kind != 4 && defender.kind != 6) {
                        if (defender.kind == 8) {
                            offset = 40;
                        } else {
                            offset = 30;
                        }
                    } else {
                        offset = 20;
                    }
                } else {
                    offset = 5;
                }

                if (attacker.facingRight) {
                    defender.posX = attacker.posX + offset;
                } else {
                    defender.posX = attacker.posX - offset;
                }

                defender.posY = 275;
                // The grab moves on to its follow-up: animation 28 becomes 30 and 29 becomes 31,
                // with the attacker in transition and the defender held in animation 7.
                if (attacker.animId == 28) {
                    attacker.setAnimation((byte) 30);
                    attacker.inTransition = true;
                } else if (attacker.animId == 29) {
                    attacker.setAnimation((byte) 31);
                    attacker.inTransition = true;
                }

                defender.canMove = true;
                defender.setAnimation((byte) 7);
                defender.inTransition = false;
            } else if (attacker.kind == 4 && (attacker.animId == 26 || attacker.animId == 27)) {
                // Kind 4's animations 26 and 27 lock both fighters on the ground: the attacker
                // stands 20 pixels from the defender's old spot on its far side, and the defender
                // is moved 35 the other way. Animation 26 shakes for 5, animation 27 for 10.
                attacker.holding = true;
                if (attacker.facingRight) {
                    attacker.posX = defender.posX + 20;
                    defender.posX -= 35;
                } else {
                    attacker.posX = defender.posX - 20;
                    defender.posX += 35;
                }

                if (attacker.animId == 26) {
                    SoundManager.hitShake = 5;
                } else {
                    SoundManager.hitShake = 10;
                }

                // The round is marked interrupted and the defender finished, which stops its input
                // or CPU choices. checkRoundOutcome then leaves the finished flags alone on
                // time-out.
                Game.interrupted = true;
                Game.nextEvent = 0;
                defender.finished = true;
                attacker.inTransition = true;
                defender.inTransition = false;
                attacker.posY = 275;
                defender.posY = 275;
                // The defender's projectiles are switched off while it is held.
                if (defender.particles != null) {
                    for (byte index = 0; index < defender.particles.length; index = (byte) (index + 1)) {
                        defender.particles[index].active = false;
                    }
                }

                defender.setAnimation((byte) 3);
            } else if (attacker.kind == 0 && (attacker.animId == 28 || attacker.animId == 29)) {
                // Kind 0's animations 28 and 29 knock the defender back only in their last frames:
                // the final 5 for 28 and the final 14 for 29. Example: a 20-frame animation 28
                // knocks back from frame 15 on; earlier contact puts the defender in animation 22
                // on the ground.
                defender.canAct = true;
                byte threshold;
                if (attacker.animId == 28) {
                    threshold = (byte) (attacker.animTable[attacker.animId].length - 5);
                } else {
                    threshold = (byte) (attacker.animTable[attacker.animId].length - 14);
                }

                if (attacker.frameIndex >= threshold) {
                    defender.canMove = false;
                    this.applyHitReaction(attacker, defender, (byte) 2);
                } else {
                    defender.posY = 275;
                    defender.setAnimation((byte) 22);
                }

                SoundManager.playHit(attacker, defender);
            } else if (attacker.kind == 5 && (attacker.animId == 26 || attacker.animId == 27)) {
                // Kind 5's animations 26 and 27 put the attacker on top of the defender: 10 pixels
                // behind it horizontally and at a height taken from actorOffsets for the
                // defender's kind. Both are then locked in the follow-up.
                defender.posY = 275;
                if (defender.facingRight) {
                    attacker.posX = defender.posX - 10;
                    defender.posX += 5;
                } else {
                    attacker.posX = defender.posX + 10;
                    defender.posX -= 5;
                }

                attacker.posY = 275 - actorOffsets[defender.kind] + 12;
                attacker.setAnimation((byte) 30);
                attacker.inTransition = true;
                defender.setAnimation((byte) 0);
                defender.canMove = true;
                defender.inTransition = false;
                defender.finished = true;
                defender.holding = true;
                // The end sequence comes from prevAnimId: 26 gives endKind 1, 27 gives endKind 2
                // and also records the attacker's position as the end point.
                if (attacker.prevAnimId == 26) {
                    Game.endKind = 1;
                    Game.endTimer = 0;
                } else if (attacker.prevAnimId == 27) {
                    Game.endKind = 2;
                    Game.endTimer = 0;
                    Game.endX = attacker.posX;
                    Game.endY = attacker.posY;
                }
            } else if (attacker.kind == 5 && attacker.animId == 30) {
                // In kind 5's animation 30 only frame 6 lands. It locks combos, sets a 3-frame
                // knockout delay, releases the defender's finished flag and plays animation 21.
                if (attacker.frameIndex == 6) {
                    Game.comboLock = true;
                    Game.koDelay = 3;
                    attacker.holding = true;
                    defender.finished = false;
                    defender.canMove = true;
                    defender.setAnimation((byte) 21);
                    SoundManager.playHit(attacker, defender);
                }
            } else if (attacker.kind == 3 && attacker.animId == 30) {
                // In kind 3's animation 30 only frame 9 lands, sending the defender into animation
                // 20 with a 12-pixel camera boost.
                if (attacker.frameIndex == 9) {
                    attacker.holding = true;
                    defender.canMove = false;
                    defender.setAnimation((byte) 20);
                    SoundManager.playHit(attacker, defender);
                    cam.viewportBoost = 12;
                }
            } else if (attacker.kind == 3 && attacker.animId == 31) {
                // Kind 3's animation 31 lands on three frames: 9 and 13 are light hits (animation
                // 19, boost 8) that do not end the move. Frame 19 finishes it with animation 20,
                // effects to both sides, boost 12 and holding set.
                if (attacker.frameIndex == 9 || attacker.frameIndex == 13 || attacker.frameIndex == 19) {
                    if (attacker.frameIndex == 9) {
                        defender.canMove = true;
                        defender.setAnimation((byte) 19);
                        SoundManager.playHit(attacker, defender);
                        cam.viewportBoost = 8;
                    } else if (attacker.frameIndex == 13) {
                        defender.canMove = true;
                        defender.setAnimation((byte) 19);
                        SoundManager.playHit(attacker, defender);
                        cam.viewportBoost = 8;
                    } else if (attacker.frameIndex == 19) {
                        defender.canMove = false;
                        attacker.holding = true;
                        defender.setAnimation((byte) 20);
                        SoundManager.spawnEffect((byte) 7, defender.posX, 275, defender.facingRight);
                        SoundManager.spawnEffect((byte) 7, defender.posX, 275, !defender.facingRight);
                        SoundManager.playHit(attacker, defender);
                        cam.viewportBoost = 12;
                    }
                }
            } else if (attacker.animId == 24 || attacker.animId == 25
                    || attacker.animId == 26 || attacker.animId == 27 || attacker.animId == 28
                    || attacker.animId == 29) {
                // Generic special moves (24 to 29) add camera boosts only on chosen frames. The -8
                // and -5 offsets count from the end of the animation, so they follow the
                // animation's length.
                if (attacker.kind == 3 && (attacker.animId == 26 || attacker.animId == 27)) {
                    if (attacker.frameIndex == attacker.animTable[attacker.animId].length - 8) {
                        cam.viewportBoost = 12;
                    }
                } else if (attacker.kind == 3 && (attacker.animId == 24 || attacker.animId == 25)) {
                    if (attacker.frameIndex == attacker.animTable[attacker.animId].length - 5) {
                        cam.viewportBoost = 12;
                    }
                } else if (attacker.kind == 2 && (attacker.animId == 24 || attacker.animId == 25)) {
                    if (attacker.frameIndex == attacker.animTable[attacker.animId].length - 5) {
                        cam.viewportBoost = 12;
                    }
                } else if (attacker.kind == 9 && attacker.animId == 24) {
                    // Kind 9's animation 24 has fixed boost frames: 5 and 8 give 8, and 13 gives
                    // 12.
                    if (attacker.frameIndex == 5 || attacker.frameIndex == 8) {
                        cam.viewportBoost = 8;
                    } else if (attacker.frameIndex == 13) {
                        cam.viewportBoost = 12;
                    }
                }

                // These special moves never set holding, so they hit again on each later frame
                // that still overlaps while canHit stays set. Each hit uses the attackTypes
                // reaction for the current animation.
                defender.canAct = true;
                this.applyHitReaction(attacker, defender, (byte) 2);
                SoundManager.playHit(attacker, defender);
            } else if (defender.airborne) {
                // An airborne defender is always launched with reaction row 1, whatever strike hit
                // it.
                attacker.holding = true;
                defender.canAct = true;
                this.applyHitReaction(attacker, defender, (byte) 1);
                if (attacker.inAction) {
                    attacker.canStep = true;
                    if (attacker.knockedDown) {
                        attacker.pushBack();
                    }
                }

                SoundManager.playSwing(attacker, defender);
            } else if (attacker.inAction) {
                // Chain strikes react by hitBoxType: 1 gives animation 3, 2 gives animation 4, 3
                // knocks back with row 0. Each lets the attacker continue the chain through
                // canStep.
                if (attacker.hitBoxType == 1) {
                    defender.canAct = true;
                    defender.setAnimation((byte) 3);
                    attacker.canStep = true;
                } else if (attacker.hitBoxType == 2) {
                    defender.canAct = true;
                    defender.setAnimation((byte) 4);
                    attacker.canStep = true;
                } else if (attacker.hitBoxType == 3) {
                    defender.canAct = true;
                    attacker.canStep = true;
                    this.applyHitReaction(attacker, defender, (byte) 0);
                    // Knockback strikes shake the camera by 8 only for kinds 0, 2, 3 and 4, and
                    // for kind 9.
                    if (attacker.kind < 6 && attacker.kind != 5 && attacker.kind != 1
                            || attacker.kind == 9) {
                        cam.viewportBoost = 8;
                    }
                }

                // Every chain strike connects once per swing. pushBack applies when the defender
                // is against a wall, the same as on a block.
                attacker.holding = true;
                SoundManager.playSwing(attacker, defender);
                if (attacker.knockedDown) {
                    attacker.pushBack();
                }
            } else {
                // Any other contact gives the basic flinch, animation 3, and counts as connected.
                defender.canAct = true;
                defender.setAnimation((byte) 3);
                attacker.holding = true;
                SoundManager.playSwing(attacker, defender);
            }
        }
    }

    // §EN: Resolve one fighter's projectile hit against another actor's body box.
    // §CN: 结算一名角色投射物对另一名角色本体碰撞盒的命中。
    // §EN: Resolve projectile hits between one fighter and the opposing body.
    // §CN: 结算一名斗士的投射物与对方本体之间的命中。
    private void handleShieldHit(Player attacker, Player defender, Camera cam) {
        // Scans the attacker's projectiles. The whole scan is skipped once the attacker has
        // connected (holding), which also blocks projectiles after a body hit in the same frame.
        if (attacker.particles != null && !attacker.holding) {
            // holding is not checked again inside the loop, so more than one overlapping
            // projectile can land in the same call.
            for (byte index = 0; index < attacker.particles.length; index = (byte) (index + 1)) {
                // A projectile needs to be active, to have an attack box, and to overlap a
                // defender that has a hurt box. Unlike body hits, animations 18 and 20 are only
                // excluded after the guard checks.
                if (attacker.particles[index].active && attacker.particles[index].hasAttackBox
                        && defender.hasHurtBox && MathUtil.rectsOverlap(
                        attacker.particles[index].attackLeft, attacker.particles[index].attackTop,
                        attacker.particles[index].attackRight, attacker.particles[index].attackBottom,
                        defender.hurtLeft, defender.hurtTop, defender.hurtRight, defender.hurtBottom)) {
                    // Same facing and guard snap as handleDirectHit, so a projectile can also be
                    // blocked by a defender caught in animation 2 or 10.
                    if (defender.posX > attacker.posX) {
                        defender.facingRight = false;
                    } else {
                        defender.facingRight = true;
                    }

                    if (defender.animId == 2 || defender.animId == 10) {
                        defender.posY = 275;
                        defender.setAnimation((byte) 8);
                    }

                    if (defender.animId == 8 && defender.jumpTimer > 0) {
                        // The shot type passed to resolveShot depends on kind and variant. Kinds
                        // 10 and 11: variant 0 gives 11, 1 gives 14, others 24. Kinds 1, 4 and 5:
                        // variant 0 gives 24, others 25. Kind 0 variant 0 gives 26; anything else
                        // stays 11.
                        byte shotType = 11;
                        if (attacker.kind == 10 || attacker.kind == 11) {
                            if (attacker.particles[index].variant == 0) {
                                shotType = 11;
                            } else if (attacker.particles[index].variant == 1) {
                                shotType = 14;
                            } else {
                                shotType = 24;
                            }
                        } else if (attacker.kind != 5 && attacker.kind != 4 && attacker.kind != 1) {
                            if (attacker.kind == 0 && attacker.particles[index].variant == 0) {
                                shotType = 26;
                            }
                        } else if (attacker.particles[index].variant == 0) {
                            shotType = 24;
                        } else {
                            shotType = 25;
                        }

                        byte blockResult;
                        // A nonzero result from resolveShot rescans all projectiles on the changed
                        // state and ends this call.
                        if ((blockResult = SoundManager.resolveShot(
                                attacker.particles[index].attackLeft,
                                attacker.particles[index].attackTop,
                                attacker.particles[index].attackRight,
                                attacker.particles[index].attackBottom,
                                attacker.particles[index].facingRight,
                                shotType, attacker, defender)) != 0) {
                            this.handleShieldHit(attacker, defender, cam);
                            return;
                        }

                        // A blocked projectile still lets an attacking owner continue its chain
                        // and marks it connected.
                        if (attacker.inAction) {
                            attacker.canStep = true;
                            attacker.holding = true;
                        }

                        // Variant 1 projectiles of kinds 10 and 11 mark their owner connected even
                        // when blocked.
                        if ((attacker.kind == 10 || attacker.kind == 11)
                                && attacker.particles[index].variant == 1) {
                            attacker.holding = true;
                        }

                        // The block push uses the owner's current animation, not the projectile's,
                        // with the same 25, 10 and 6 distances as body blocks.
                        if (defender.facingRight) {
                            if (attacker.kind == 4 && (attacker.animId == 24 || attacker.animId == 25)) {
                                defender.posX -= 25;
                            } else if (attacker.kind == 1 && (attacker.animId == 24 || attacker.animId == 25)) {
                                defender.posX -= 10;
                            } else {
                                defender.posX -= 6;
                            }
                        } else if (attacker.kind == 4 && (attacker.animId == 24 || attacker.animId == 25)) {
                            defender.posX += 25;
                        } else if (attacker.kind == 1 && (attacker.animId == 24 || attacker.animId == 25)) {
                            defender.posX += 10;
                        } else {
                            defender.posX += 6;
                        }

                        return;
                    }

                    // Guard break by a projectile works exactly like a body guard break.
                    if (defender.jumpTimer <= 0 && defender.animId == 8) {
                        Game.hitFlash = true;
                        Game.hitFlashFrames = 3;
                        defender.jumpTimer = -1;
                        defender.recoilTimer = 0;
                        defender.recoverTimer = 1;
                    }

                    // Defenders in animations 18 and 20 take no reaction from projectiles, though
                    // the guard logic above has already run.
                    if (defender.animId != 18 && defender.animId != 20) {
                        // Some projectiles have fixed reactions through applyHitReactionAt: kind
                        // 10 variant 2 and kind 11 variants 2 and 3 use animation 24's row, and
                        // kind 5 uses animation 24 for variant 0 and 25 for variant 1. These
                        // branches set no holding, so these shots can hit on later frames.
                        if (attacker.kind == 10 && attacker.particles[index].variant == 2) {
                            this.applyHitReactionAt((byte) 10, (byte) 24, defender);
                            defender.canAct = true;
                            SoundManager.showShotEffect(
                                    attacker.particles[index].attackLeft,
                                    attacker.particles[index].attackTop,
                                    attacker.particles[index].attackRight,
                                    attacker.particles[index].attackBottom,
                                    attacker.particles[index].facingRight,
                                    (byte) 24, attacker, defender);
                        } else if (attacker.kind == 11
                                && (attacker.particles[index].variant == 2 || attacker.particles[index].variant == 3)) {
                            this.applyHitReactionAt((byte) 11, (byte) 24, defender);
                            defender.canAct = true;
                            SoundManager.showShotEffect(
                                    attacker.particles[index].attackLeft,
                                    attacker.particles[index].attackTop,
                                    attacker.particles[index].attackRight,
                                    attacker.particles[index].attackBottom,
                                    attacker.particles[index].facingRight,
                                    (byte) 24, attacker, defender);
                        } else if (attacker.kind == 5 && attacker.particles[index].variant == 0) {
                            this.applyHitReactionAt((byte) 5, (byte) 24, defender);
                            defender.canAct = true;
                            SoundManager.showShotEffect(
                                    attacker.particles[index].attackLeft,
                                    attacker.particles[index].attackTop,
                                    attacker.particles[index].attackRight,
                                    attacker.particles[index].attackBottom,
                                    attacker.particles[index].facingRight,
                                    (byte) 24, attacker, defender);
                        } else if (attacker.kind == 5 && attacker.particles[index].variant == 1) {
                            this.applyHitReactionAt((byte) 5, (byte) 25, defender);
                            defender.canAct = true;
                            SoundManager.showShotEffect(
                                    attacker.particles[index].attackLeft,
                                    attacker.particles[index].attackTop,
                                    attacker.particles[index].attackRight,
                                    attacker.particles[index].attackBottom,
                                    attacker.particles[index].facingRight,
                                    (byte) 25, attacker, defender);
                        } else if (attacker.animId == 24 || attacker.animId == 25
                                || attacker.animId == 26 || attacker.animId == 27 || attacker.animId == 28
                                || attacker.animId == 29) {
                            // Other projectiles fired while the owner is still in a special
                            // animation use that animation's reaction and pass it to the shot
                            // effect.
                            this.applyHitReaction(attacker, defender, (byte) 2);
                            defender.canAct = true;
                            SoundManager.showShotEffect(
                                    attacker.particles[index].attackLeft,
                                    attacker.particles[index].attackTop,
                                    attacker.particles[index].attackRight,
                                    attacker.particles[index].attackBottom,
                                    attacker.particles[index].facingRight,
                                    attacker.animId, attacker, defender);
                        } else if (defender.airborne) {
                            // An airborne defender is launched with row 1, and the owner is marked
                            // connected.
                            defender.canAct = true;
                            attacker.holding = true;
                            this.applyHitReaction(attacker, defender, (byte) 1);
                            if (attacker.inAction) {
                                attacker.canStep = true;
                            }

                            SoundManager.showShotEffect(
                                    attacker.particles[index].attackLeft,
                                    attacker.particles[index].attackTop,
                                    attacker.particles[index].attackRight,
                                    attacker.particles[index].attackBottom,
                                    attacker.particles[index].facingRight,
                                    attacker, defender);
                        } else if (attacker.inAction) {
                            // While the owner is in a chain action, its hitBoxType picks the
                            // reaction as for body strikes, without the camera shake.
                            if (attacker.hitBoxType == 1) {
                                defender.setAnimation((byte) 3);
                                attacker.canStep = true;
                                defender.canAct = true;
                            } else if (attacker.hitBoxType == 2) {
                                defender.setAnimation((byte) 4);
                                attacker.canStep = true;
                                defender.canAct = true;
                            } else if (attacker.hitBoxType == 3) {
                                attacker.canStep = true;
                                defender.canAct = true;
                                this.applyHitReaction(attacker, defender, (byte) 0);
                            }

                            attacker.holding = true;
                            SoundManager.showShotEffect(
                                    attacker.particles[index].attackLeft,
                                    attacker.particles[index].attackTop,
                                    attacker.particles[index].attackRight,
                                    attacker.particles[index].attackBottom,
                                    attacker.particles[index].facingRight,
                                    attacker, defender);
                        } else if ((attacker.kind == 10 || attacker.kind == 11)
                                && attacker.particles[index].variant == 1) {
                            // Variant 1 shots of kinds 10 and 11 outside an action give the basic
                            // flinch; the final else does the same for every other shot.
                            defender.setAnimation((byte) 3);
                            attacker.holding = true;
                            defender.canAct = true;
                            SoundManager.showShotEffect(
                                    attacker.particles[index].attackLeft,
                                    attacker.particles[index].attackTop,
                                    attacker.particles[index].attackRight,
                                    attacker.particles[index].attackBottom,
                                    attacker.particles[index].facingRight,
                                    attacker, defender);
                        } else {
                            defender.setAnimation((byte) 3);
                            attacker.holding = true;
                            defender.canAct = true;
                            SoundManager.showShotEffect(
                                    attacker.particles[index].attackLeft,
                                    attacker.particles[index].attackTop,
                                    attacker.particles[index].attackRight,
                                    attacker.particles[index].attackBottom,
                                    attacker.particles[index].facingRight,
                                    attacker, defender);
                        }
                    }
                }
            }
        }
    }

    /**
     * A landed hit (target.canAct) bumps the attacker's hit count up to 999 and restarts the gap
     * counter. It also advances a recovery count already running on the target: 1 to 2, then 2 to
     * 3, which drops back to 0.
     */
    private void updateRecovery(Player attacker, Player target) {
        if (target.canAct) {
            target.canAct = false;
            attacker.jumpFrames++;
            attacker.frameSkip = 0;
            if (attacker.jumpFrames > 999) {
                attacker.jumpFrames = 999;
            }

            if (target.recoverTimer > 0) {
                target.recoverTimer++;
                if (target.recoverTimer > 2) {
                    target.recoverTimer = 0;
                }
            }
        }

        // The combo breaks when no hit has landed for a while. After a hit call frameSkip is 1,
        // and later calls see 1, 2 and so on, resetting on the thirteenth call without a hit. The
        // reset also clears the target's recovery count.
        if (attacker.jumpFrames <= 0 || attacker.frameSkip > 12) {
            attacker.frameSkip = 0;
            attacker.jumpFrames = 0;
            target.recoverTimer = 0;
        } else {
            attacker.frameSkip++;
        }
    }

    /**
     * Must run before the CPU rolls any action, because sumProbability reads probabilityTables.
     */
    public static final void loadTables(String path) {
        probabilityTables = MathUtil.loadProbabilityTables(path);
    }

    /**
     * Each frame the rival is not finished, a 0-99 percentage roll is drawn, but only the jump
     * branch uses it; ground choices roll again in rollAction.
     */
    private void chooseAiAction(Player rivalPlayer, Player player) {
        if (!rivalPlayer.finished) {
            int roll = MathUtil.randomInt(100);
            switch (rivalPlayer.animId) {
                // speedY serves as a wait counter: an idle rival waits until it reaches 4 and a
                // walking rival until it reaches 6. Each later frame picks a new action, until
                // rollAction sets it back to 0.
                case 0:
                    if (rivalPlayer.speedY < 4) {
                        rivalPlayer.speedY++;
                    } else {
                        this.chooseAttack(rivalPlayer, player);
                    }
                    break;
                case 1:
                case 2:
                    if (rivalPlayer.speedY < 6) {
                        rivalPlayer.speedY++;
                    } else {
                        this.chooseAttack(rivalPlayer, player);
                    }
                    break;
                // During animations 15 to 17, and only while above the ground line, the rival may
                // use action 14. The distance bands here run opposite to chooseDefaultAction: over
                // 100 is band 0 and 50 or less is band 2.
                case 15:
                case 16:
                case 17:
                    if (275 - rivalPlayer.posY > 0) {
                        int range;
                        if (this.fighterDistance > 100) {
                            range = 0;
                        } else if (this.fighterDistance > 50) {
                            range = 1;
                        } else {
                            range = 2;
                        }

                        // Example for level 0 in band 0: rolls 0-4 do nothing, 5-19 trigger action
                        // 14, 20 and up do nothing.
                        if (roll < this.aiThresholds[this.aiLevel][1]) {
                            return;
                        }

                        if (roll < this.aiThresholds[this.aiLevel][1] + this.aiRanges[this.aiLevel][range][0]) {
                            rivalPlayer.handleAction((byte) 14);
                        } else {
                            return;
                        }
                    }
            }
        }
    }

    /**
     * Stores the current gap for the jump logic, then continues a chain. After action 11 or 12
     * with canStep set, there is a 70 percent chance of the same follow-up the player would get.
     */
    private void chooseAttack(Player rivalPlayer, Player player) {
        this.fighterDistance = Math.abs(rivalPlayer.posX - player.posX);
        int randomVal = MathUtil.randomInt(100);
        if (rivalPlayer.prevAnimId == 11 || rivalPlayer.prevAnimId == 12) {
            if (rivalPlayer.canStep) {
                // A roll from 70 to 99, or no chance to continue, falls through to the
                // distance-based table choice.
                if (randomVal < 70) {
                    if (rivalPlayer.hitBoxType == 1) {
                        rivalPlayer.handleAction((byte) 12);
                        return;
                    }

                    if (rivalPlayer.hitBoxType == 2) {
                        rivalPlayer.handleAction((byte) 13);
                        return;
                    }

                    rivalPlayer.handleAction((byte) 11);
                    return;
                }

                this.chooseDefaultAction(rivalPlayer, player);
            } else {
                this.chooseDefaultAction(rivalPlayer, player);
            }
        } else {
            this.chooseDefaultAction(rivalPlayer, player);
        }
    }

    /**
     * Distance bands for the tables: over 100 is band 2, over 50 is band 1, 50 or less is band 0.
     */
    private void chooseDefaultAction(Player rivalPlayer, Player player) {
        if (this.fighterDistance > 100) {
            this.chooseActionForType(rivalPlayer, player, 2);
        } else if (this.fighterDistance > 50) {
            this.chooseActionForType(rivalPlayer, player, 1);
        } else {
            this.chooseActionForType(rivalPlayer, player, 0);
        }
    }

    /**
     * The player's animation sets the table column. Animations 1, 9 and 16 give 1; 2, 10 and 17
     * give 2; 5, 6 and 15 give 3; 11 to 13 give 4; 24 and 25 give 5; 26 to 29 give 6; anything
     * else gives 0.
     */
    private void chooseActionForType(Player rivalPlayer, Player player, int actionType) {
        if (player.animId != 1 && player.animId != 9 && player.animId != 16) {
            if (player.animId != 2 && player.animId != 10 && player.animId != 17) {
                if (player.animId != 6 && player.animId != 5 && player.animId != 15) {
                    if (player.animId != 11 && player.animId != 12 && player.animId != 13) {
                        if (player.animId == 24 || player.animId == 25) {
                            this.rollAction(rivalPlayer, actionType, 5);
                            return;
                        }

                        if (player.animId == 26 || player.animId == 27 || player.animId == 28 || player.animId == 29) {
                            this.rollAction(rivalPlayer, actionType, 6);
                            return;
                        }

                        this.rollAction(rivalPlayer, actionType, 0);
                        return;
                    }

                    this.rollAction(rivalPlayer, actionType, 4);
                    return;
                }

                this.rollAction(rivalPlayer, actionType, 3);
                return;
            }

            this.rollAction(rivalPlayer, actionType, 2);
            return;
        }

        this.rollAction(rivalPlayer, actionType, 1);
    }

    private void rollAction(Player rivalPlayer, int actionType, int stateType) {
        // The roll is compared against running totals, so each table entry is the percent chance
        // of its own outcome. Example: entries 10, 20, 5 mean rolls 0-9 give animation 1, 10-29
        // animation 2, 30-34 the third outcome.
        int randomVal = MathUtil.randomInt(100);
        int prob;
        if (randomVal < this.sumProbability(actionType, stateType, 0)) {
            rivalPlayer.setAnimation((byte) 1);
            rivalPlayer.speedY = 0;
        } else if (randomVal < this.sumProbability(actionType, stateType, 1)) {
            rivalPlayer.setAnimation((byte) 2);
            rivalPlayer.speedY = 0;
        } else if (randomVal < this.sumProbability(actionType, stateType, 2)) {
            // Kinds 10 and 11 take animation 17 for the third outcome, where other kinds take 9.
            if (rivalPlayer.kind != 10 && rivalPlayer.kind != 11) {
                rivalPlayer.setAnimation((byte) 9);
            } else {
                rivalPlayer.setAnimation((byte) 17);
            }
        } else if (randomVal < this.sumProbability(actionType, stateType, 3)) {
            rivalPlayer.setAnimation((byte) 10);
        } else if (randomVal < this.sumProbability(actionType, stateType, 4)) {
            rivalPlayer.setAnimation((byte) 16);
        } else if (randomVal < this.sumProbability(actionType, stateType, 5)) {
            rivalPlayer.setAnimation((byte) 15);
        } else if (randomVal < this.sumProbability(actionType, stateType, 6)) {
            rivalPlayer.setAnimation((byte) 17);
        } else if (randomVal < this.sumProbability(actionType, stateType, 7)) {
            // Outcome 7 starts an attack chain at action 11, the same start as the player's attack
            // key.
            rivalPlayer.handleAction((byte) 11);
        } else if (randomVal < this.sumProbability(actionType, stateType, 8)) {
            // Special moves snap the rival to the ground first. Kinds above 5 only have action 24.
            rivalPlayer.posY = 275;
            if (rivalPlayer.kind > 5) {
                rivalPlayer.handleAction((byte) 24);
            } else {
                // The 24 or 25 split reuses the same roll that chose this band, so it follows
                // where the band lies. Example: a band covering 60-79 always gives 25.
                prob = (byte) (randomVal < 50 ? 0 : 1);
                if (prob == 0) {
                    rivalPlayer.handleAction((byte) 24);
                } else {
                    rivalPlayer.handleAction((byte) 25);
                }
            }
        } else if (randomVal < this.sumProbability(actionType, stateType, 9)) {
            // Actions 26 to 29 exist only for kinds 0 to 5; other kinds just restart the wait
            // counter in these bands.
            if (rivalPlayer.kind < 6) {
                rivalPlayer.posY = 275;
                prob = (byte) (randomVal < 50 ? 0 : 1);
                if (prob == 0) {
                    rivalPlayer.handleAction((byte) 26);
                } else {
                    rivalPlayer.handleAction((byte) 27);
                }
            } else {
                rivalPlayer.speedY = 0;
            }
        } else if (randomVal < this.sumProbability(actionType, stateType, 10)) {
            if (rivalPlayer.kind < 6) {
                rivalPlayer.posY = 275;
                prob = (byte) (randomVal < 50 ? 0 : 1);
                if (prob == 0) {
                    rivalPlayer.handleAction((byte) 28);
                } else {
                    rivalPlayer.handleAction((byte) 29);
                }
            } else {
                rivalPlayer.speedY = 0;
            }
        } else {
            // A roll past the last running total picks no action and restarts the wait, so table
            // rows adding up to under 100 leave room for idle frames.
            rivalPlayer.speedY = 0;
        }
    }

    /**
     * Adds entries 0 through weight for the current aiLevel, band and column. Each row therefore
     * needs at least 11 entries, because rollAction asks for weight 10.
     */
    private int sumProbability(int type, int state, int weight) {
        int sum = 0;

        for (int index = 0; index < weight + 1; index++) {
            sum += this.probabilityTables[this.aiLevel][type][state][index];
        }

        return sum;
    }

    // §EN: Draw all visible fighters, particles, and shadows for the current frame.
    // §CN: 为当前帧绘制所有可见斗士、粒子特效和阴影。
    // §EN: Render both fighters and their projectiles into the current viewport.
    // §CN: 将双方斗士及其投射物渲染到当前视口中。
    public final void drawFighters(Camera cam) {
        // Shadows go first so both fighters and all projectiles draw over them.
        this.drawShadow(this.player, cam);
        this.drawShadow(this.rival, cam);
        // Kind 1 fighters are drawn before the projectiles, so projectiles appear over them; other
        // kinds are drawn after.
        if (this.player.kind == 1) {
            this.player.draw(cam);
        }

        if (this.rival.kind == 1) {
            this.rival.draw(cam);
        }

        // The side whose grounded flag is set (the one last hit per updateInitiative) has its
        // projectiles drawn first, under the other side's.
        if (this.player.grounded) {
            this.player.drawParticles(cam);
            this.rival.drawParticles(cam);
        } else {
            this.rival.drawParticles(cam);
            this.player.drawParticles(cam);
        }

        if (this.player.kind != 1) {
            this.player.draw(cam);
        }

        if (this.rival.kind != 1) {
            this.rival.draw(cam);
        }
    }

    /**
     * Draws a flat black ellipse that shrinks as the fighter rises: half the hurt-box width, minus
     * a sixth of the height above ground, plus 5. Example: a 40-wide box at height 30 gives 20 - 5
     * + 5 = 20, an ellipse 40 wide and 6 tall.
     */
    private void drawShadow(Player fighter, Camera cam) {
        cam.viewport.graphics.setColor(0);
        int radius = Math.abs(fighter.hurtRight - fighter.hurtLeft) / 2 - fighter.heightAboveGround / 6 + 5;
        // The ellipse is anchored at world y 272, a little above the ground line of 275, and both
        // coordinates go through the camera's screen conversion.
        cam.viewport.graphics.fillArc(cam.toScreenX(fighter.posX - radius), cam.toScreenY(272), radius * 2, 6, 0, 360);
    }
}
