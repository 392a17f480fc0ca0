/*
 * Runs a two-fighter battle: static party and enemy rosters of Player records are built from
 * GameData tables, and before a round one enemy entry is copied into the shared activeActor and
 * one party entry into the instance's opponent. Each tick, updateActorControl turns key input into
 * state changes or actions for activeActor. update may drive the opponent through a table-weighted
 * random choice, then advances both Players, separates overlapping bodies, resolves body and
 * sprite hits, and keeps combo, guard, facing, position and camera in step. checkRoundEnd decides
 * the round from energy, hp, the battle timer and Planner.plannedAction. draw paints shadows,
 * bodies and shots in an order set by worldType and the enabled flag; setStage must load aiTable
 * before the AI runs.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.ArrayUtil;
import unnamed.KeyInput;
import unnamed.Camera;

public final class Battle {
	/**
	 * For worldTypes 0 to 5, the number of body images loaded before the weapon image;
	 * loadActorAssets puts the weapon image at this index, so worldType 0 (value 2) has body slots
	 * 0 and 1, the weapon at 2 and body slot 3 after it.
	 */
	private static byte[] preWeaponFrames = new byte[] {2, 1, 2, 1, 1, 1};
	
	/**
	 * Indexed by spareC4 in loadActorAssets to pick the weapon image file, so spareC4 3 loads
	 * "/weapon/<worldType>/2.png".
	 */
	static byte[] weaponFrameByLevel = new byte[] {0, 1, 1, 2, 2, 3};
	static byte maxLevel = 4;
	
	/**
	 * Static rosters that initPlayers and initEnemies fill and the release methods empty;
	 * loadOpponent and loadEnemy copy fields out of them, so the entries themselves keep their
	 * start values during a fight.
	 */
	static Player[] partyActors;
	static Player[] enemyActors;
	
	/**
	 * Shared across instances and filled in place by loadEnemy, which takes its stats from
	 * enemyActors; it must already reference a Player before loadEnemy, update or draw run.
	 */
	protected static Player activeActor;
	/**
	 * Filled in place from partyActors by loadOpponent, so it must reference a Player before that
	 * call.
	 */
	Player opponent;
	
	/**
	 * Counts ticks since the last setComboKeyOf, stopping at 5. Together with lastComboKey it lets
	 * applyAiRollCheck spot a repeated direction key.
	 */
	private int idleTicks;
	private int lastComboKey;
	
	// Row: attack state - 24, column: world type; values index attackMoves
	private byte[][] attackTimings = new byte[][] {
			{2, 4, 3, 8, 2, 5, 4, 4, 4, 4, 4, 4},
			{2, 4, 8, 8, 2, 5},
			{3, 2, 3, 2, -1, -1},
			{3, 2, 3, 2, -1, -1},
			{7, 3, 4, -1, 3, 6},
			{7, 3, 4, -1, 3, 6}
	};
	
	/**
	 * Each row is passed as the three arguments of startBounce(); rows 0 and 1 are also used
	 * directly for reaction types 0 and 1.
	 */
	private short[][]  attackMoves = new short[][]{
			{24, -5, 4}, {20, -6, 4}, {18, -12, 5},
			{28, -2, 9}, {15, -9, 6}, {10, -2, 4},
			{15, -7, 5}, {32, -2, 8}, {25, -2, 10}
	};
	
	/**
	 * Indexed by the defender's worldType when a worldType 5 attacker in state 26 or 27 lands a
	 * hit: the attacker's y becomes 275 minus this value plus 12, so a worldType 0 defender puts
	 * the attacker at 275 - 65 + 12 = 222.
	 */
	private static byte[] bounceHeights = new byte[] {65, 76, 60, 65, 67, 55, 57, 65, 65, 55, 55, 55};
	
	/**
	 * Loaded by setStage and read only by aiThreshold as [aiProfile][distance bucket
	 * 0..2][target-state group 0..6][choice 0..10]. It stays null until setStage runs.
	 */
	private static byte[][][][] aiTable;
	
	/**
	 * update reads [aiProfile][distance bucket][0] as the width of the airborne counter window
	 * that starts at counterRanges[aiProfile][1]. For profile 2 and a bucket of 2 the window is 50
	 * wide.
	 */
	private byte[][][] counterWindows = new byte[][][] {
			{{15, 5, 0, 0}, {10, 5, 5, 5}, {10, 5, 10, 5}},
			{{15, 5, 5, 5}, {20, 5, 5, 5}, {20, 5, 10, 10}},
			{{20, 5, 5, 5}, {35, 5, 5, 10}, {50, 5, 10, 10}}
	};
	
	/**
	 * Column 1 is where the airborne counter window starts on the 0..99 roll. Profile 0 with a far
	 * bucket gives rolls 5 to 19, a 15% chance per tick; profile 2 with a near bucket gives 35 to
	 * 84, 50%.
	 */
	private byte[][] counterRanges = new byte[][] {
			{20, 5},
			{40, 10},
			{75, 35}
	};
	
	/**
	 * Picks the first index into aiTable, counterRanges and counterWindows; update sets it to 0 or
	 * 2 on every tick in which the AI is active.
	 */
	private byte aiProfile = 2;
	
	/**
	 * Written only by chooseAction. The airborne counter in update reads the value from the
	 * opponent's last choice, not the current distance between the two fighters.
	 */
	private int distanceApart;
	
	/**
	 * Sets nothing. activeActor and opponent must be assigned Player objects before the load,
	 * update and draw methods use them.
	 */
	Battle(GameData game){
	}
	
	/**
	 * Builds one roster entry per GameData.cityGrid entry. spareByte holds the id that indexes the
	 * GameData tables.
	 */
	protected static void initEnemies() {
		// A new array replaces any earlier roster on each call, with one entry per cityGrid value,
		// in cityGrid order.
		enemyActors = new Player[GameData.cityGrid.length];
		for (byte i = 0; i < enemyActors.length; i++) {
			enemyActors[i] = new Player();
			enemyActors[i].spareByte = GameData.cityGrid[i];
			enemyActors[i].worldType = GameData.worldTypes[enemyActors[i].spareByte];
			// Mode 0 takes timer from GameData.cityStats[0]; other modes fix it at 15.
			if (GameData.mode == 0) {
				enemyActors[i].timer = GameData.cityStats[0][enemyActors[i].spareByte];
			} else {
				enemyActors[i].timer = 15;
			}
			// spareQ and maxHp use kind 0 in calcCost; initPlayers passes 1 for party entries.
			enemyActors[i].spareQ = GameData.calcMoveRange(enemyActors[i].spareByte, enemyActors[i].timer);
			enemyActors[i].maxHp = GameData.calcCost((byte)0, enemyActors[i].spareByte, enemyActors[i].timer);
			// The current amount starts full; regenerate and applyScreenScale keep it at or below
			// maxHp.
			enemyActors[i].hp = enemyActors[i].maxHp;
			// Starting values that loadEnemy copies into activeActor: guard begins full at a
			// guardLimit of 100, and the guard recovery counter spareE3 begins at 0.
			enemyActors[i].spareS = 100;
			enemyActors[i].animTimer = 0;
			enemyActors[i].ammo = 0;
			enemyActors[i].wasSolid = false;
			enemyActors[i].guardLimit = 100;
			enemyActors[i].guard = enemyActors[i].guardLimit;
			enemyActors[i].spareE3 = 0;
			// A non-positive troopCap is replaced by 100, so regenerate always caps energy against
			// a positive maximum.
			enemyActors[i].energy = GameData.battleTroops;
			enemyActors[i].maxEnergy = GameData.troopCap;
			if(enemyActors[i].maxEnergy <= 0) {
				enemyActors[i].maxEnergy = 100;
			}
			enemyActors[i].spareC4 = 1;
			// spareC4 stays 1 unless mode 0 finds the id in cityIndexes, in which case it takes
			// menuCursor2 indexed by the id rather than by sp. In other modes an id of 5 or less
			// takes baseWeights instead.
			if (GameData.mode == 0) {
				for(byte sp = 0; sp < GameData.cityIndexes.length; sp++) {
					if(enemyActors[i].spareByte == GameData.cityIndexes[sp]) {
						enemyActors[i].spareC4 = GameData.menuCursor2[enemyActors[i].spareByte];
						break;
					}
				}
			} else {
				if (enemyActors[i].spareByte <= 5) {
					enemyActors[i].spareC4 = GameData.baseWeights[enemyActors[i].spareByte];
				}
			}
			// Example: statValue 3 plus a statTable bonus of 2 gives attack 50; calcDefense 4 plus
			// a bonus of 1 gives defence 250.
			enemyActors[i].attack = (GameData.statValue((byte)0, enemyActors[i].spareByte, enemyActors[i].timer) + GameData.statTable[enemyActors[i].spareByte][0][enemyActors[i].spareC4]) * 10;
			enemyActors[i].defence = (GameData.calcDefense(enemyActors[i].spareByte, enemyActors[i].timer) + GameData.statTable[enemyActors[i].spareByte][1][enemyActors[i].spareC4]) * 50;
			// crouchState comes from statTable column 2 at the same spareC4 index; party entries
			// get 0 instead.
			enemyActors[i].crouchState = (byte)GameData.statTable[enemyActors[i].spareByte][2][enemyActors[i].spareC4];
		}
	}
	
	/**
	 * Builds one party entry per GameData.candidateTargets value. Mode 1 fixes timer at 15 and
	 * mode 2 at 1, while mode 0 reads cityStats[0] for all ids except 55 and 56. Unlike enemies,
	 * attack and defence are the raw statValue and calcDefense results, with no statTable bonus
	 * and no ×10 or ×50 scaling, so a statValue of 3 gives attack 3.
	 */
	protected static void initPlayers() {
		partyActors = new Player[GameData.candidateTargets.length];
		for (byte i = 0; i < partyActors.length; i++) {
			partyActors[i] = new Player();
			partyActors[i].spareByte = GameData.candidateTargets[i];
			if (GameData.mode == 1) {
				partyActors[i].worldType = GameData.worldTypes[partyActors[i].spareByte];
				partyActors[i].timer = 15;
			} else if (GameData.mode == 2) {
				partyActors[i].worldType = GameData.worldTypes[partyActors[i].spareByte];
				partyActors[i].timer = 1;
			} else {
				// In mode 0, ids 55 and 56 get a worldType from randomRange(6, 11) and a level
				// from Planner.plannedAction[3]. That level is written back to GameData, and their
				// cityStats[1] and counts entries are cleared, so plannedAction must be non-null
				// here.
				if (partyActors[i].spareByte == 55 || partyActors[i].spareByte == 56) {
					partyActors[i].worldType = (byte)ArrayUtil.randomBetween(6, 11);
					partyActors[i].timer = GameData.getCardWeight(Planner.plannedAction[3]);
					GameData.cityStats[0][partyActors[i].spareByte] = partyActors[i].timer;
					GameData.cityStats[1][partyActors[i].spareByte] = 0;
					GameData.counts[partyActors[i].spareByte] = 0;
				} else {
					partyActors[i].worldType = GameData.worldTypes[partyActors[i].spareByte];
					partyActors[i].timer = GameData.cityStats[0][partyActors[i].spareByte];
				}
			}
			partyActors[i].attack = GameData.statValue((byte)1, partyActors[i].spareByte, partyActors[i].timer);
			partyActors[i].defence = GameData.calcDefense(partyActors[i].spareByte, partyActors[i].timer);
			partyActors[i].spareQ = GameData.calcMoveRange(partyActors[i].spareByte, partyActors[i].timer);
			partyActors[i].maxHp = GameData.calcCost((byte)1, partyActors[i].spareByte, partyActors[i].timer);
			partyActors[i].hp = partyActors[i].maxHp;
			partyActors[i].spareS = 100;
			partyActors[i].animTimer = 0;
			partyActors[i].ammo = 0;
			partyActors[i].wasSolid = false;
			if (GameData.mode == 0) {
				// In mode 0 the totals are shared out by integer division: atkValue 250 over 3
				// entries gives maxEnergy 83 each. A share of 0 then falls back to 100 just below.
				partyActors[i].maxEnergy = GameData.atkValue / GameData.candidateTargets.length;
				partyActors[i].energy = GameData.damage / GameData.candidateTargets.length;
			} else {
				partyActors[i].maxEnergy = GameData.atkValue;
				partyActors[i].energy = GameData.damage;
			}
			if(partyActors[i].maxEnergy <= 0) {
				partyActors[i].maxEnergy = 100;
			}
			// spareC4 later chooses the weapon image in loadActorAssets: 0 in modes 1 and 2, 1 in
			// mode 0.
			if(GameData.mode == 1) {
				partyActors[i].spareC4 = 0;
			} else if(GameData.mode == 2) {
				partyActors[i].spareC4 = 0;
			} else {
				partyActors[i].spareC4 = 1;
			}
			partyActors[i].crouchState = 0;
		}
	}
	
	/**
	 * Integer division means the test passes only when the numerator is below the denominator
	 * (both positive), so amounts are only ever scaled down. With 3/4, maxHp 200 leaves 150.
	 * Must run after initEnemies and initPlayers.
	 */
	protected static void applyScreenScale() {
		if (GameData.squadSizes[0] / GameData.squadSizes[1] < 1) {
			for (byte i = 0; i < enemyActors.length; i++) {
				// Multiplies before dividing, so the result rounds down: maxHp 101 at 1/2 leaves
				// hp 50.
				enemyActors[i].hp = enemyActors[i].maxHp * GameData.squadSizes[0] / GameData.squadSizes[1];
			}
		}
		if (GameData.squadSizes[2] / GameData.squadSizes[3] < 1) {
			for (byte i = 0; i < partyActors.length; i++) {
				partyActors[i].hp = partyActors[i].maxHp * GameData.squadSizes[2] / GameData.squadSizes[3];
			}
		}
	}
	
	/**
	 * Nulls every entry and then the array before asking ArrayUtil to release images; once
	 * enemyActors is null a repeat call does nothing.
	 */
	protected static void releaseEnemies() {
		if (enemyActors != null) {
			for (byte i = 0; i < enemyActors.length; i++) {
				enemyActors[i] = null;
			}
			enemyActors = null;
			ArrayUtil.releaseImages();
		}
	}
	
	protected static void releasePlayers() {
		if (partyActors != null) {
			for (byte i = 0; i < partyActors.length; i++) {
				partyActors[i] = null;
			}
			partyActors = null;
			ArrayUtil.releaseImages();
		}
	}

	/**
	 * pIndex is matched against spareByte, the id, not used as an array position. When no entry
	 * matches, activeActor keeps its previous stats but is still placed, reset and given assets
	 * below.
	 */
	protected final void loadEnemy(byte pIndex) {
		for (byte i = 0; i < enemyActors.length; i++) {
			if (enemyActors[i].spareByte == pIndex) {
				activeActor.spareByte = enemyActors[i].spareByte;
				activeActor.worldType = enemyActors[i].worldType;
				activeActor.timer = enemyActors[i].timer;
				activeActor.attack = enemyActors[i].attack;
				activeActor.defence = enemyActors[i].defence;
				activeActor.spareQ = enemyActors[i].spareQ;
				activeActor.maxHp = enemyActors[i].maxHp;
				activeActor.hp = enemyActors[i].hp;
				activeActor.spareS = enemyActors[i].spareS;
				activeActor.animTimer = enemyActors[i].animTimer;
				activeActor.ammo = enemyActors[i].ammo;
				activeActor.energy = enemyActors[i].energy;
				activeActor.maxEnergy = enemyActors[i].maxEnergy;
				if(activeActor.maxEnergy <= 0) {
					activeActor.maxEnergy = 100;
				}
				activeActor.spareC4 = enemyActors[i].spareC4;
				activeActor.crouchState = enemyActors[i].crouchState;
				activeActor.wasSolid = enemyActors[i].wasSolid;
				activeActor.blocked = false;
				activeActor.guardLimit = 100;
				activeActor.guard = activeActor.guardLimit;
				activeActor.spareE3 = 0;
				
				break;
			}
		}
		
		// Assets load only while images is null. releasePlayerAssets must run before loading an
		// actor of another worldType, or the previous images stay in use.
		if (activeActor.images == null) {
			loadActorAssets(activeActor);
		}
		
		// The actor starts at x 150 facing right on the ground line y 275 used throughout this
		// class, 180 left of the opponent's start in resetOpponent.
		activeActor.facingRight = true;
		activeActor.active = true;
		activeActor.posX = 150;
		activeActor.y = 275;
		activeActor.changeState((byte)0);
		
		// Deactivates any sprites so no projectile carries over from an earlier round.
		if(activeActor.sprites!=null) {
			for(byte i = 0; i < activeActor.sprites.length; i++) {
				activeActor.sprites[i].active = false;
			}
		}
		activeActor.comboCount = 0;
		activeActor.comboTimer = 0;
		activeActor.clearedFlag = false;
		activeActor.spareI4 = 0;
		activeActor.blocked = false;
		activeActor.hitFlag = 0;
		activeActor.hitFlag = 0;
	}
	
	/**
	 * Unlike loadEnemy, pIndex is a direct index into partyActors. The stats are copied, guard is
	 * refilled and state is reset through resetOpponent.
	 */
	protected final void loadOpponent(byte pIndex) {
		opponent.spareByte = partyActors[pIndex].spareByte;
		opponent.worldType = partyActors[pIndex].worldType;
		opponent.timer = partyActors[pIndex].timer;
		opponent.attack = partyActors[pIndex].attack;
		opponent.defence = partyActors[pIndex].defence;
		opponent.spareQ = partyActors[pIndex].spareQ;
		opponent.maxHp = partyActors[pIndex].maxHp;
		opponent.hp = partyActors[pIndex].hp;
		opponent.spareS = partyActors[pIndex].spareS;
		opponent.animTimer = partyActors[pIndex].animTimer;
		opponent.ammo = partyActors[pIndex].ammo;
		opponent.energy = partyActors[pIndex].energy;
		opponent.maxEnergy = partyActors[pIndex].maxEnergy;
		if(opponent.maxEnergy <= 0) {
			opponent.maxEnergy = 100;
		}
		opponent.spareC4 = partyActors[pIndex].spareC4;
		opponent.crouchState = partyActors[pIndex].crouchState;
		opponent.wasSolid = partyActors[pIndex].wasSolid;
		opponent.blocked = false;
		opponent.guardLimit = 100;
		opponent.guard = opponent.guardLimit;
		opponent.spareE3 = 0;
		
		// In mode 0 the chosen id is marked in GameData.buffer, but only when the id lies inside
		// that array.
		if (GameData.mode == 0 && opponent.spareByte < GameData.buffer.length) {
			GameData.buffer[opponent.spareByte] = 1;
		}
		
		if (opponent.images == null) {
			loadActorAssets(opponent);
		}
		
		resetOpponent();
	}
	
	/**
	 * Places the opponent at x 330 facing left in state 0 and clears its combo, hit and sprite
	 * state without touching its stats, so a round can restart the opponent alone.
	 */
	protected final void resetOpponent() {
		opponent.facingRight = false;
		opponent.active = true;
		opponent.posX = 330;
		opponent.y = 275;
		opponent.changeState((byte)0);
		if(opponent.sprites!=null) {
			for(byte i = 0; i < opponent.sprites.length; i++) {
				opponent.sprites[i].active = false;
			}
		}
		opponent.comboCount = 0;
		opponent.comboTimer = 0;
		opponent.clearedFlag = false;
		opponent.spareI4 = 0;
		opponent.blocked = false;
		opponent.hitFlag = 0;
		opponent.hitFlag = 0;
	}
	
	/**
	 * Loads animation, part and box tables and images from "/actors/<worldType>/". The three local
	 * tables are indexed by worldType 0..11 and give the loadSprite count argument, the
	 * loadSpriteSet count and the image count. createSprites runs only for worldTypes 0, 1, 4, 5,
	 * 10 and 11, which are the types whose sprites resolveSideHit can find.
	 */
	private static void loadActorAssets(Player pc) {
		short[] noSpriteOffset = new short[]{155, 51, 121, 110, 182, 132, 143, 118, 149, 100, 100, 98};
		byte[] frmLs = new byte[] {66, 75, 51, 64, 63, 65, 77, 72, 76, 39, 53, 53};
		byte[] imgs = new byte[] {4, 2, 4, 3, 3, 4, 3, 3, 3, 4, 4, 4};
		
		pc.animations = ArrayUtil.loadTable3("/actors/" + pc.worldType + "/0.thumb");
		
		pc.frameParts = ArrayUtil.loadSprite(noSpriteOffset[pc.worldType], 5, "/actors/" + pc.worldType + "/0.mou");
		pc.frameBoxes = ArrayUtil.loadSpriteSet(frmLs[pc.worldType], 4, "/actors/" + pc.worldType + "/0.fl", "/actors/" + pc.worldType + "/0.frm");
		// Body slot numbers equal file numbers, so the file whose number matches the weapon slot
		// is never read. For worldType 3 (3 images, 1 before the weapon) slot 0 is "0.png", slot 1
		// is the weapon and slot 2 is "2.png".
		if (pc.worldType < 6) {
			pc.images = new Image[imgs[pc.worldType]];
			for (byte i = 0; i < preWeaponFrames[pc.worldType]; i++) {
				pc.images[i] = ArrayUtil.loadImage("/actors/" + pc.worldType + "/" + i + ".png");
			}
			// The weapon image sits right after the body frames
			pc.images[preWeaponFrames[pc.worldType]] = ArrayUtil.loadImage("/weapon/" + pc.worldType + "/" + weaponFrameByLevel[pc.spareC4] + ".png");
			for (byte i = (byte)(preWeaponFrames[pc.worldType] + 1); i < imgs[pc.worldType]; i++) {
				pc.images[i] = ArrayUtil.loadImage("/actors/" + pc.worldType + "/" + i + ".png" );
			}
		} else if(pc.worldType == 11) {
			pc.images = new Image[imgs[pc.worldType]];
			pc.images[0] = ArrayUtil.loadImage("/actors/10/0.png");
			pc.images[1] = ArrayUtil.loadImage("/actors/10/1.png");
			pc.images[2] = ArrayUtil.loadImage("/actors/" + pc.worldType + "/2.png");
			pc.images[3] = ArrayUtil.loadImage("/actors/" + pc.worldType + "/3.png");
		} else {
			pc.images = ArrayUtil.loadImages("/actors/"+ pc.worldType, imgs[pc.worldType]);
		}
		
		if(pc.worldType == 0 || pc.worldType == 4 || pc.worldType == 5 || pc.worldType == 1 || 
			pc.worldType == 10 || pc.worldType == 11
		) {
			pc.createSprites();
		}
	}

	/**
	 * Drops every asset reference held by activeActor and its sprites, then calls
	 * ArrayUtil.releaseImages. Leaving images null makes the next loadEnemy reload assets for the
	 * new worldType.
	 */
	protected static void releasePlayerAssets() {
		if(activeActor == null) {
			return;
		}
		
		if(activeActor.images!=null) {
			for(int i = 0; i < activeActor.images.length; i++) {
				activeActor.images[i] = null;
			}
			activeActor.images = null;
		}
		activeActor.animations = null;
		activeActor.frameParts = null;
		activeActor.frameBoxes = null;
		
		if (activeActor.sprites != null) {
			for (int i = 0; i < activeActor.sprites.length; i++) {
				// Each sprite's images array must be non-null here, because the inner loop reads
				// its length without a check.
				for (int j = 0; j < activeActor.sprites[i].images.length; j++) {
					activeActor.sprites[i].images[j] = null;
				}
				activeActor.sprites[i].images = null;
				activeActor.sprites[i].track = null;
				activeActor.sprites[i].frameParts = null;
				activeActor.sprites[i].frameBoxes = null;
				activeActor.sprites[i] = null;
			}
		}
		activeActor.sprites = null;
		activeActor.animations = null;
		activeActor.frameParts = null;
		activeActor.frameBoxes = null;
		ArrayUtil.releaseImages();
	}
	
	/**
	 * The same clean-up as releasePlayerAssets, but for the instance's opponent, so the next
	 * loadOpponent reloads its assets.
	 */
	protected final void releaseOpponentAssets() {
		if(opponent == null) {
			return;
		}
		
		if(opponent.images!=null) {
			for(int i = 0; i < opponent.images.length; i++) {
				opponent.images[i] = null;
			}
			opponent.images = null;
		}
		opponent.animations = null;
		opponent.frameParts = null;
		opponent.frameBoxes = null;
			
		if(opponent.sprites!=null) {
			for(int i = 0; i < opponent.sprites.length; i++) {
				for(int j = 0; j < opponent.sprites[i].images.length; j++) {
					opponent.sprites[i].images[j] = null;
				}
				opponent.sprites[i].images = null;
				opponent.sprites[i].track = null;
				opponent.sprites[i].frameParts = null;
				opponent.sprites[i].frameBoxes = null;
				opponent.sprites[i] = null;
			}
		}
		opponent.sprites = null;
		opponent.animations = null;
		opponent.frameParts = null;
		opponent.frameBoxes = null;
		ArrayUtil.releaseImages();
	}
	
	/**
	 * Reads keys only while activeActor is not inputLocked, but idleTicks still advances each
	 * call. Movement, jump and combo presses are mapped per current state, and the masks 16400 and
	 * 32832 act as the two horizontal directions, mirrored by facingRight.
	 */
	protected final void updateActorControl() {
		if (!activeActor.inputLocked) {
			// Only the first held of the keys 128, 256 and 512 is checked, in that order. A held
			// key whose comboKeys slot is -1 calls Display.resetState instead of acting.
			if (KeyInput.held(128)) {
				if (GameData.comboKeys[0] == -1) {
					Display.resetState();
				}
			} else if (KeyInput.held(256)) {
				if (GameData.comboKeys[1] == -1) {
					Display.resetState();
				}
			} else if (KeyInput.held(512) && GameData.comboKeys[2] == -1) {
				Display.resetState();
			}
			// Only states 0, 1, 2, 9 and 15 to 17 respond; in any other state the keys are ignored
			// apart from the reset check above.
			switch (activeActor.state) {
				case 0:
					if (KeyInput.held(16400) || KeyInput.isPressed(16400)) {
						// A direction press while the opponent faces that way and is attacking
						// switches to state 8 and returns at once, which also skips the idleTicks
						// increment for this tick.
						if (!opponent.facingRight && opponent.attacking) {
							activeActor.changeState((byte) 8);
							return;
						}
						// A repeat of the same direction within the idleTicks window picks state
						// 10 or 9 by facing; otherwise the move is state 2 or 1 and the key is
						// recorded. Example: 16400, then 16400 three ticks later, leaves idleTicks
						// at 3 with a matching key, so a right-facing actor enters state 10.
						if (applyAiRollCheck(16400)) {
							if (activeActor.facingRight) {
								activeActor.changeState((byte) 10);
							} else {
								activeActor.changeState((byte) 9);
							}
						} else {
							if (activeActor.facingRight) {
								activeActor.changeState((byte) 2);
							} else {
								activeActor.changeState((byte) 1);
							}
							setComboKeyOf(16400);
						}
						break;
					}
					if (KeyInput.held(32832) || KeyInput.isPressed(32832)) {
						if (opponent.facingRight && opponent.attacking) {
							activeActor.changeState((byte) 8);
							return;
						}
						if (applyAiRollCheck(32832)) {
							if (activeActor.facingRight) {
								activeActor.changeState((byte) 9);
							} else {
								activeActor.changeState((byte) 10);
							}
						} else {
							if (activeActor.facingRight) {
								activeActor.changeState((byte) 1);
							} else {
								activeActor.changeState((byte) 2);
							}
							setComboKeyOf(32832);
						}
						break;
					}
					// Keys 2 and 8 pick state 17 or 16 by facing, and 4100 gives 15; each ends the
					// switch, so a jump or combo key in the same tick is ignored.
					if (KeyInput.held(2)) {
						if (activeActor.facingRight) {
							activeActor.changeState((byte) 17);
						} else {
							activeActor.changeState((byte) 16);
						}
						break;
					}
					if (KeyInput.held(8)) {
						if (activeActor.facingRight) {
							activeActor.changeState((byte) 16);
						} else {
							activeActor.changeState((byte) 17);
						}
						break;
					}
					if (KeyInput.held(4100)) {
						activeActor.changeState((byte) 15);
						break;
					}
					// Mask 262176 always starts action 11, unless jumpLocked is set and pose 1 or
					// 2 turns it into the follow-up action 12 or 13. The combo keys are read only
					// when 262176 is not down.
					if (KeyInput.held(262176) || KeyInput.isPressed(262176)) {
						if (activeActor.jumpLocked) {
							if (activeActor.pose == 1) {
								activeActor.handleAction((byte) 12);
							} else if (activeActor.pose == 2) {
								activeActor.handleAction((byte) 13);
							} else {
								activeActor.handleAction((byte) 11);
							}
						} else {
							activeActor.handleAction((byte) 11);
						}
					} else if (KeyInput.held(128)) {
						if (GameData.comboKeys[0] != -1) {
							activeActor.handleAction(GameData.comboKeys[0]);
						}
					} else if (KeyInput.held(256)) {
						if (GameData.comboKeys[1] != -1) {
							activeActor.handleAction(GameData.comboKeys[1]);
						}
					} else if (KeyInput.held(512) && GameData.comboKeys[2] != -1) {
						activeActor.handleAction(GameData.comboKeys[2]);
					}
					break;
				// While already moving, only a press of the other direction changes state and
				// records the key, and the roll also needs the key held, not just pressed. The two
				// direction blocks run one after the other, so with both down the second can
				// overwrite the first.
				case 1:
					if (KeyInput.held(16400) || KeyInput.isPressed(16400)) {
						if (!opponent.facingRight && opponent.attacking) {
							activeActor.changeState((byte) 8);
							return;
						}
						if (applyAiRollCheck(16400) && KeyInput.held(16400)) {
							if (activeActor.facingRight) {
								activeActor.changeState((byte) 10);
							} else {
								activeActor.changeState((byte) 9);
							}
						} else if (activeActor.facingRight) {
							activeActor.changeState((byte) 2);
							setComboKeyOf(16400);
						}
					}
					if (KeyInput.held(32832) || KeyInput.isPressed(32832)) {
						if (opponent.facingRight && opponent.attacking) {
							activeActor.changeState((byte) 8);
							return;
						}
						if (applyAiRollCheck(32832) && KeyInput.held(32832)) {
							if (!activeActor.facingRight) {
								activeActor.changeState((byte) 10);
							} else {
								activeActor.changeState((byte) 9);
							}
						} else if (!activeActor.facingRight) {
							activeActor.changeState((byte) 2);
							setComboKeyOf(32832);
						}
					}
					// With no direction down the actor returns to state 0, but the checks below
					// still run and can replace that state in the same tick.
					if (!KeyInput.held(16400) && !KeyInput.isPressed(16400) &&
						!KeyInput.held(32832) && !KeyInput.isPressed(32832)) {
						activeActor.changeState((byte) 0);
					}
					if (KeyInput.held(2)) {
						if (activeActor.facingRight) {
							activeActor.changeState((byte) 17);
						} else {
							activeActor.changeState((byte) 16);
						}
						break;
					}
					if (KeyInput.held(8)) {
						if (activeActor.facingRight) {
							activeActor.changeState((byte) 16);
						} else {
							activeActor.changeState((byte) 17);
						}
						break;
					}
					// Key 4100 gives state 16 from state 1 and state 17 from state 2, while from
					// state 0 it gives 15.
					if (KeyInput.held(4100)) {
						activeActor.changeState((byte) 16);
						break;
					}
					if (KeyInput.held(262176) || KeyInput.isPressed(262176)) {
						if (activeActor.jumpLocked) {
							if (activeActor.pose == 1) {
								activeActor.handleAction((byte) 12);
							} else if (activeActor.pose == 2) {
								activeActor.handleAction((byte) 13);
							} else {
								activeActor.handleAction((byte) 11);
							}
						} else {
							activeActor.handleAction((byte) 11);
						}
					} else if (KeyInput.held(128)) {
						if (GameData.comboKeys[0] != -1) {
							activeActor.handleAction(GameData.comboKeys[0]);
						}
					} else if (KeyInput.held(256)) {
						if (GameData.comboKeys[1] != -1) {
							activeActor.handleAction(GameData.comboKeys[1]);
						}
					} else if (KeyInput.held(512) && GameData.comboKeys[2] != -1) {
						activeActor.handleAction(GameData.comboKeys[2]);
					}
					break;
				case 2:
					if (KeyInput.held(16400) || KeyInput.isPressed(16400)) {
						if (!opponent.facingRight && opponent.attacking) {
							activeActor.changeState((byte) 8);
							return;
						}
						if (applyAiRollCheck(16400) && KeyInput.held(16400)) {
							if (!activeActor.facingRight) {
								activeActor.changeState((byte) 9);
							} else {
								activeActor.changeState((byte) 10);
							}
						} else if (!activeActor.facingRight) {
							activeActor.changeState((byte) 1);
							setComboKeyOf(16400);
						}
					}
					if (KeyInput.held(32832) || KeyInput.isPressed(32832)) {
						if (opponent.facingRight && opponent.attacking) {
							activeActor.changeState((byte) 8);
							return;
						}
						if (applyAiRollCheck(32832) && KeyInput.held(32832)) {
							if (activeActor.facingRight) {
								activeActor.changeState((byte) 9);
							} else {
								activeActor.changeState((byte) 10);
							}
						} else if (activeActor.facingRight) {
							activeActor.changeState((byte) 1);
							setComboKeyOf(32832);
						}
					}
					if (!KeyInput.held(16400) && !KeyInput.isPressed(16400) &&
						!KeyInput.held(32832) && !KeyInput.isPressed(32832)) {
						activeActor.changeState((byte) 0);
					}
					if (KeyInput.held(2)) {
						if (activeActor.facingRight) {
							activeActor.changeState((byte) 17);
						} else {
							activeActor.changeState((byte) 16);
						}
						break;
					}
					if (KeyInput.held(8)) {
						if (activeActor.facingRight) {
							activeActor.changeState((byte) 16);
						} else {
							activeActor.changeState((byte) 17);
						}
						break;
					}
					if (KeyInput.held(4100)) {
						activeActor.changeState((byte) 17);
						break;
					}
					if (KeyInput.held(262176) || KeyInput.isPressed(262176)) {
						if (activeActor.jumpLocked) {
							if (activeActor.pose == 1) {
								activeActor.handleAction((byte) 12);
							} else if (activeActor.pose == 2) {
								activeActor.handleAction((byte) 13);
							} else {
								activeActor.handleAction((byte) 11);
							}
						} else {
							activeActor.handleAction((byte) 11);
						}
					} else if (KeyInput.held(128)) {
						if (GameData.comboKeys[0] != -1) {
							activeActor.handleAction(GameData.comboKeys[0]);
						}
					} else if (KeyInput.held(256)) {
						if (GameData.comboKeys[1] != -1) {
							activeActor.handleAction(GameData.comboKeys[1]);
						}
					} else if (KeyInput.held(512) && GameData.comboKeys[2] != -1) {
						activeActor.handleAction(GameData.comboKeys[2]);
					}
					break;
				// State 9 ignores both direction keys; only 4100, the jump mask and the combo keys
				// act here.
				case 9:
					if (KeyInput.held(4100)) {
						activeActor.changeState((byte) 15);
						break;
					}
					if (KeyInput.held(262176) || KeyInput.isPressed(262176)) {
						if (activeActor.jumpLocked) {
							if (activeActor.pose == 1) {
								activeActor.handleAction((byte) 12);
							} else if (activeActor.pose == 2) {
								activeActor.handleAction((byte) 13);
							} else {
								activeActor.handleAction((byte) 11);
							}
						} else {
							activeActor.handleAction((byte) 11);
						}
					} else if (KeyInput.held(128)) {
						if (GameData.comboKeys[0] != -1) {
							activeActor.handleAction(GameData.comboKeys[0]);
						}
					} else if (KeyInput.held(256)) {
						if (GameData.comboKeys[1] != -1) {
							activeActor.handleAction(GameData.comboKeys[1]);
						}
					} else if (KeyInput.held(512) && GameData.comboKeys[2] != -1) {
						activeActor.handleAction(GameData.comboKeys[2]);
					}
					break;
				// In states 15 to 17 only 262176 acts, starting action 14.
				case 15:
				case 16:
				case 17:
					if (KeyInput.held(262176)) {
						activeActor.handleAction((byte) 14);
					}
					break;
				default:
					break;
			}
		}
		// Stopping at 5 keeps applyAiRollCheck false until setComboKeyOf restarts the count, and
		// stops the counter from growing without bound.
		if(idleTicks<5) {
			idleTicks++;
		}
	}
	
	// True when the same direction key was used again within a few ticks
	private boolean applyAiRollCheck(int comboKey) {
		if(this.idleTicks<5 && this.lastComboKey == comboKey) {
			return true;
		}
		return false;
	}
	
	/**
	 * Because the increment at the end of updateActorControl runs in the same tick, idleTicks
	 * reads 1 on the next tick. A repeat press up to four ticks later therefore still counts.
	 */
	private void setComboKeyOf(int comboKey) {
		idleTicks = 0;
		lastComboKey = comboKey;
	}
	
	/**
	 * The AI drives the opponent only in action2 5 and outside mode 2. The steps run in a fixed
	 * order: facing, AI, edge flags, frames, push-apart, hit checks, combos, guard timers, facing
	 * again, clamping, camera, then attack order.
	 */
	protected final void update(Camera view) {
		updateFacingDirections();
		
		if (GameData.action2 == 5 && GameData.mode != 2) {
			// Mode 0 uses the profile-0 tables in chapter 0 before activeIndex 3.
			if (GameData.mode == 0 && GameData.chapter == 0 && GameData.activeIndex < 3) {
				aiProfile = 0;
			} else {
				aiProfile = 2;
			}
			// a is the AI-driven opponent and b the key-driven activeActor.
			Player a = opponent;
			Player b = activeActor;
			
			if (!a.inputLocked) {
				// Drawn on every unlocked tick, but read only by the airborne counter below;
				// chooseAction rolls its own numbers.
				int chance = ArrayUtil.random(100);
				
				switch (a.state) {
				case 0:
					// aiTicks delays decisions: 4 ticks while idle and 6 while moving. applyAiRoll
					// clears it only when its choice falls through to the end, so after most
					// actions it stays high and the next idle or moving tick decides again at
					// once.
					if (a.aiTicks < 4) {
						a.aiTicks++;
						break;
					}
					chooseAction(a, b);
					break;
				case 1:
				case 2:
					if (a.aiTicks < 6) {
						a.aiTicks++;
						break;
					}
					chooseAction(a, b);
					break;
				case 15:
				case 16:
				case 17:
					// Chance to counter while in the air
					if (275 - a.y > 0) {
						int delta;
						if(distanceApart > 100) {
							delta = 0;
						} else if(distanceApart > 50) {
							delta = 1;
						} else {
							delta = 2;
						}

						if(chance >= counterRanges[aiProfile][1] && chance < counterRanges[aiProfile][1] + 
							counterWindows[aiProfile][delta][0]
						) {
							a.handleAction((byte) 14);
						}
					}
					break;
				default:
					break;
				}
			}
		}
		
		// keepOffset is set on the other actor when this actor's back is within 5 of x 0 or x 480.
		// resolveHit then calls cooldown on an attacker whose keepOffset is set, that is, one
		// hitting a cornered defender.
		if (activeActor.facingRight) {
			if(activeActor.bodyLeft - 5 <= 0) {
				opponent.keepOffset = true;
			} else {
				opponent.keepOffset = false;
			}
		} else {
			if(activeActor.bodyRight + 5 >= 480) {
				opponent.keepOffset = true;
			} else {
				opponent.keepOffset = false;
			}
		}
		if (opponent.facingRight) {
			if(opponent.bodyLeft - 5 <= 0) {
				activeActor.keepOffset = true;
			} else {
				activeActor.keepOffset = false;
			}
		} else {
			if(opponent.bodyRight + 5 >= 480) {
				activeActor.keepOffset = true;
			} else {
				activeActor.keepOffset = false;
			}
		}
		
		// opponent is advanced before activeActor, so activeActor's update sees the opponent's new
		// position and boxes.
		opponent.update(view);
		activeActor.update(view);
		
		// Push overlapping bodies apart
		if(!activeActor.blocked && !opponent.blocked) {
			if((activeActor.canBeHit || activeActor.hurtBoxReady) && 
				(opponent.canBeHit || opponent.hurtBoxReady)) {
				if (ArrayUtil.overlaps(opponent.bodyLeft, opponent.bodyTop, 
								opponent.bodyRight, opponent.bodyBottom, 
								activeActor.bodyLeft, activeActor.bodyTop, 
								activeActor.bodyRight, activeActor.bodyBottom)) {
					// Half the overlap goes to each actor: activeActor bodyRight 200 against
					// opponent bodyLeft 190 gives 5. The opponent moves 5 right and activeActor 5
					// left, unless one stands at a bound and the other takes the push. The body
					// boxes are not recomputed between the two calls, so both use the same 5.
					if(activeActor.posX <= opponent.posX) {
						pushApart(opponent, activeActor, (activeActor.bodyRight - opponent.bodyLeft)>>1, view);
						pushApart(activeActor, opponent, (activeActor.bodyRight - opponent.bodyLeft)>>1, view);
					} else {
						pushApart(activeActor, opponent, (opponent.bodyRight - activeActor.bodyLeft)>>1, view);
						pushApart(opponent, activeActor, (opponent.bodyRight - activeActor.bodyLeft)>>1, view);
					}
				}
			}
		}
		
		// The shake offset is cleared each tick before the hit checks, so an offsetY set by
		// resolveHit lasts only until the next update.
		if(view.offsetY != 0) {
			view.offsetY = 0;
		}
			
		// Hits are resolved only in action2 5, first both body hits and then both sprite hits, so
		// a body hit that sets isBlocking can stop the same attacker's sprites from landing in
		// that tick.
		if(GameData.action2 == 5) {
			resolveHit(activeActor, opponent, view);
			resolveHit(opponent, activeActor, view);
			resolveSideHit(activeActor, opponent, view);
			resolveSideHit(opponent, activeActor, view);
		}
		
		// This must follow the hit checks, because they set the stateChanged flags that
		// updateCombo consumes.
		updateCombo(activeActor, opponent);
		updateCombo(opponent, activeActor);
		
		updateTimers(activeActor, opponent);
		updateTimers(opponent, activeActor);
		
		// Hits and pushes can move the actors past each other, so facing is refreshed before
		// clamping and camera placement.
		updateFacingDirections();
		
		// Each actor is clamped against the other's position in turn; the second call sees the
		// first call's result.
		clampY(activeActor, opponent, view);
		clampY(opponent, activeActor, view);
		
		centerView(view);
		
		updateAttackOrder(activeActor, opponent);
		updateAttackOrder(opponent, activeActor);
	}
	
	private static void updateTimers(Player current, Player enemy) {
		// recovering changes only while in state 8. It is true when the enemy is in none of the
		// listed attack states and has no active sprite; an enemy with no sprites counts as having
		// none.
		if(current.state == 8) {
			//make sure the enemy has ended the current attack
			if(enemy.state != 11 && enemy.state != 12 && enemy.state != 13 &&
					enemy.state != 14 && enemy.state != 24 && enemy.state != 25 &&
					enemy.state != 26 && enemy.state != 27 && enemy.state != 28 &&
					enemy.state != 29 && enemy.state != 30 && enemy.state != 31){
				if(enemy.sprites!=null) {
					boolean isAttacking = false;
					for(byte i = 0; i < enemy.sprites.length; i++) {
						if(enemy.sprites[i].active) {
							isAttacking = true;
							break;
						}
					}
					if(isAttacking == false) {
						current.recovering = true;
					} else {
						current.recovering = false;
					}
				} else {
					current.recovering = true;
				}
			} else {
				current.recovering = false;
			}
		}
		//player guard checks
		if(current.guard == -1) {
			// A guard of -1 marks a guard break from a hit check. It becomes 0 here, and the next
			// tick's 0 branch refills it to guardLimit, so a broken guard is full again two ticks
			// later.
			current.guard = 0;
		} else if(current.guard == 0) {
			current.guard = current.guardLimit;
		}
		// Below the limit, one guard point returns every sixth call, because spareE3 counts 0 to 5
		// first; a guard of 94 out of 100 takes 36 ticks to refill.
		if(current.guard < current.guardLimit) {
			if(current.spareE3 < 5) {//increment guard after 5 frames
				current.spareE3++;
			} else {
				current.guard++;
				current.spareE3 = 0;
				if(current.guard > current.guardLimit) {
					current.guard = current.guardLimit;
				}
			}
		}
	}
	
	/**
	 * Only actors in states 0, 1 or 2 turn to face the other; at equal x both face right, and
	 * actors in any other state keep their facing.
	 */
	private void updateFacingDirections() {
		if(activeActor.state == 0 ||
				activeActor.state == 1 || activeActor.state == 2) {
			if(activeActor.posX > opponent.posX) {
				activeActor.facingRight = false;
			} else {
				activeActor.facingRight = true;
			}
		}
		if (opponent.state == 0 || 
				opponent.state == 1 || opponent.state == 2) {
			if(opponent.posX > activeActor.posX) {
				opponent.facingRight = false;
			} else {
				opponent.facingRight = true;
			}
		}
	}
	
	/**
	 * When the two actors are at least view.width - 30 apart, charT is held 15 inside the view
	 * edge it reached. It is always held 15 inside the camera bounds, and its boxes are recomputed
	 * afterwards. Example: view.x 100 and width 240, charT at 110 and oppT at 330 (220 ≥ 210), so
	 * charT moves to 115.
	 */
	private static void clampY(Player charT, Player oppT, Camera view) {
		if(charT.posX <= view.x + 15 && Math.abs(oppT.posX -charT.posX)>=view.width -2*15) {
			charT.posX = view.x + 15;
		} else if(charT.posX >= view.x + view.width - 15 &&
			Math.abs(oppT.posX -charT.posX)>=view.width -2*15){
			charT.posX = view.x + view.width - 15;
		}
		
		if(charT.posX < view.boundsX + 15) {
			charT.posX = view.boundsX + 15;
		}
		if(charT.posX > view.boundsX + view.boundsWidth - 15) {
			charT.posX = view.boundsX + view.boundsWidth - 15;
		}
		charT.computeAttackBox();
		charT.computeHurtBox();
	}
	
	/**
	 * charT normally moves dely away from oppT, but when charT is within 15 of the bound on that
	 * side, oppT is moved the same amount the other way instead.
	 */
	private static void pushApart(Player charT, Player oppT, int dely, Camera view) {
		if (charT.posX > oppT.posX) {
			if(charT.posX >= view.boundsWidth -15) {
				oppT.posX -= dely;
			} else {
				charT.posX += dely;
			}
		} else {
			if (charT.posX <= 15) {
				oppT.posX += dely;
			} else {
				charT.posX -= dely;
			}
		}
	}

	/**
	 * Centres the view on the midpoint of the two actors. An odd sum gives the lost half pixel to
	 * the right when activeActor faces left: x 151 and 330 with width 240 give view.x 120 when
	 * facing right and 121 when facing left. clampMove(0, 0) is then applied to the new position.
	 */
	protected final void centerView(Camera view) {
		if((activeActor.posX+opponent.posX)%2==0) {
			view.x = (activeActor.posX+opponent.posX)/2-view.width/2;
		} else if((activeActor.posX+opponent.posX)%2==1) {
			if(activeActor.facingRight) {
				view.x = (activeActor.posX+opponent.posX)/2-view.width/2;
			} else {
				view.x = (activeActor.posX+opponent.posX)/2-view.width/2+1;
			}
		}
		view.clampMove(0, 0);
	}
	
	/**
	 * When first's attack box overlaps second's body, first is disabled and second enabled; draw
	 * uses activeActor.enabled to order the shots. Both directions are checked, so when both
	 * overlap the second call decides.
	 */
	private static void updateAttackOrder(Player first, Player second) {
		if(first.hasAttackBox && second.canBeHit) {
			if(ArrayUtil.overlaps(first.attackLeft, first.attackTop, 
					first.attackRight, first.attackBottom, 
					second.bodyLeft, second.bodyTop, 
					second.bodyRight, second.bodyBottom)) {
				first.enabled = false;
				second.enabled = true;
			}
		}
	}
	
	/**
	 * Each call adds 5 to hp and 2 to energy, each capped at its maximum.
	 */
	protected static void regenerate(Player charH) {
		charH.hp += 5;
		charH.energy += 2;
		if(charH.hp > charH.maxHp) {
			charH.hp = charH.maxHp;
		}
		if(charH.energy > charH.maxEnergy) {
			charH.energy = charH.maxEnergy;
		}
	}
	
	protected final void checkRoundEnd() {
		// A knockout needs both energy and hp at or below 0. The opponent is checked first, so
		// when both are down the active actor wins; in mode 2 an opponent knockout returns without
		// ending the round.
		if (opponent.energy <= 0 && opponent.hp <= 0) {
			if (GameData.mode != 2) {
				activeActor.inputLocked = false;
				opponent.inputLocked = false;
				GameData.resultShown = false;
				opponent.changeState((byte) 6);
				opponent.startBounce(30, -6, 6);
				GameData.action2 = 6;
				GameData.battleCounter = 0;
				activeActor.wasSolid = true;
				opponent.wasSolid = false;
				activeActor.roundsWon++;
			}
			return;
		}
		// An active-actor knockout skips the timer branch and falls to the end, where the opponent
		// is credited.
		if (activeActor.energy <= 0 && activeActor.hp <= 0) {
			activeActor.inputLocked = false;
			opponent.inputLocked = false;
			GameData.resultShown = false;
			activeActor.changeState((byte) 6);
			activeActor.startBounce(30, -9, 6);
			GameData.action2 = 6;
			GameData.battleCounter = 0;
		} else {
			// Until the battle timer runs out, a round with nobody knocked out goes on.
			if (GameData.battleTimer > 0) {
				return;
			}
			// A time-out sets action2 9, while a knockout sets 6.
			GameData.action2 = 9;
			GameData.battleCounter = 0;
			// On time-out the actors' input is unlocked only while no worldType 4 grab has set
			// resultShown.
			if (!GameData.resultShown) {
				activeActor.inputLocked = false;
				opponent.inputLocked = false;
			}
			// When plannedAction[0] is 1 or 4 and the matching priceTable entry is positive, it
			// decides a time-out before the totals are compared: 1 gives the round to the
			// opponent, 4 to the active actor.
			if (Planner.plannedAction != null) {
				if (Planner.plannedAction[0] == 1 && GameData.priceTable[Planner.plannedAction[3]] > 0) {
					activeActor.wasSolid = false;
					opponent.wasSolid = true;
					opponent.roundsWon++;
					return;
				}
				if (Planner.plannedAction[0] == 4 && GameData.priceTable[Planner.plannedAction[3]] > 0) {
					activeActor.wasSolid = true;
					opponent.wasSolid = false;
					activeActor.roundsWon++;
					return;
				}
			}
			// Time out: the one with more energy and health left wins
			if (activeActor.energy + activeActor.hp >= opponent.energy + opponent.hp) {
				// A tie goes to the active actor: 40 energy + 60 hp against 70 + 30 gives 100 ≥
				// 100.
				activeActor.wasSolid = true;
				opponent.wasSolid = false;
				activeActor.roundsWon++;
				return;
			}
		}
		// Reached only by an active-actor knockout or a time-out that the active actor lost on
		// totals.
		opponent.wasSolid = true;
		activeActor.wasSolid = false;
		opponent.roundsWon++;
	}
	
	/**
	 * Types 0 and 1 bounce the defender with attackMoves rows 0 and 1. Type 2 looks up
	 * attackTimings by attacker state minus 24 and worldType, and callers pass 2 only when the
	 * attacker is in state 24 to 29. Example: worldType 2 in state 24 reads attackTimings[0][2] =
	 * 3, so startBounce(28, -2, 9).
	 */
	private void applyAttackReaction(Player attacker, Player defender, byte type) {
		if (type < 2) {
			defender.changeState((byte) 6);
			defender.startBounce(attackMoves[type][0], attackMoves[type][1], attackMoves[type][2]);
			return;
		}
		defender.changeState((byte) 6);
		byte move = attackTimings[attacker.state - 24][attacker.worldType];
		defender.startBounce(attackMoves[move][0], attackMoves[move][1], attackMoves[move][2]);
	}
	
	/**
	 * The same lookup as type 2, but with a fixed worldType and state supplied by the sprite's
	 * kind: (10, 24) reads attackTimings[0][10] = 4, so startBounce(15, -9, 6).
	 */
	private void applySpriteReaction(byte worldType, byte state, Player defender) {
		defender.changeState((byte) 6);
		byte move = attackTimings[state - 24][worldType];
		defender.startBounce(attackMoves[move][0], attackMoves[move][1], attackMoves[move][2]);
	}
	
	/**
	 * Checks attacker's attack box against defender's body. If they overlap, the first matching
	 * case below runs and returns: block, special moves by worldType and state, the general 24 to
	 * 29 moves, an airborne defender, then grounded or airborne attackers.
	 */
	private void resolveHit(Player attacker, Player defender, Camera view) {
		// Most landed hits set attacker.isBlocking, which makes later calls skip until it is
		// cleared. Defenders in states 18 and 20 cannot be hit here.
		if(attacker.isBlocking == false && defender.state != 18 && defender.state != 20) {
			if(attacker.hasAttackBox && defender.canBeHit) {
				if(ArrayUtil.overlaps(attacker.attackLeft, attacker.attackTop, 
						attacker.attackRight, attacker.attackBottom, 
						defender.bodyLeft, defender.bodyTop, 
						defender.bodyRight, defender.bodyBottom)) {
					// The defender turns toward the attacker before any reaction, so the blocked
					// push and knock-back directions below follow from this.
					if(defender.posX > attacker.posX) {
						defender.facingRight = false;
					} else {
						defender.facingRight = true;
					}
					// A defender in state 2 or 10 is put on the ground in state 8, so the block
					// test below applies to it.
					if(defender.state == 2 || defender.state == 10) {
						defender.y = 275;
						defender.changeState((byte) 8);
					}
					
					// For worldType 3 in state 28 or 29 and worldType 5 in state 26 or 27, the
					// block branch is skipped: a defender in state 8 gets its guard reset to
					// guardLimit and the hit goes on below.
					if(attacker.worldType == 3 && (attacker.state == 28 || attacker.state == 29)) {
						//aura cant be blocked
						if(defender.state == 8) {
							defender.guard = defender.guardLimit;
						}
					} else if(attacker.worldType == 5 && (
							attacker.state == 26 || attacker.state == 27)) {
						//laser cant be blocked
						if(defender.state == 8) {
							defender.guard = defender.guardLimit;
						}
					} else if(defender.state == 8 && defender.guard > 0) {
						// A non-zero result from Display.comboAttack reruns the whole check with
						// the changed state, and this call returns after it.
						if(Display.comboAttack(attacker, defender) != 0) {
							resolveHit(attacker, defender, view);
							return;
						}
						
						// A grounded attacker is locked and marked so the block registers once.
						// Against a cornered defender (keepOffset) the attacker also gets
						// cooldown.
						if(attacker.grounded == true) {
							attacker.jumpLocked = true;
							attacker.isBlocking = true;
							if(attacker.keepOffset==true) {
								attacker.cooldown();
							}
						}
						if(attacker.state==14) {
							attacker.isBlocking = true;
						}
						// Blocked hit pushes the defender back
						if(defender.facingRight) {
							// The push is 25 for worldType 4 in state 24 or 25, 10 for worldType 1
							// in those states, and 6 otherwise. It is subtracted when the defender
							// faces right.
							if(attacker.worldType == 4 && (attacker.state == 24 ||
									attacker.state == 25)) {
								defender.posX -= 25;
							} else if(attacker.worldType == 1 && (attacker.state == 24 ||
									attacker.state == 25)) {
								defender.posX -= 10;
							} else {
								defender.posX -= 6;
							}
						} else {
							if(attacker.worldType == 4 && (attacker.state == 24 ||
									attacker.state == 25)) {
								defender.posX += 25;
							} else if(attacker.worldType == 1 && (attacker.state == 24 ||
									attacker.state == 25)) {
								defender.posX += 10;
							} else {
								defender.posX += 6;
							}
						}
						return;
					}
					
					// A guard at or below 0 in state 8 is a guard break: GameData is flagged,
					// guard becomes the -1 that updateTimers refills, hitFlag starts at 1, and the
					// hit still lands below.
					if(defender.guard <= 0 && defender.state == 8) {
						GameData.ready = true;
						GameData.cursorCol = 3;//stun
						defender.guard = -1;
						defender.spareE3 = 0;
						defender.hitFlag = 1;
					}
					
					// Moving frame to 8 makes this branch fire once per move, since the frame
					// < 8 test fails on later ticks.
					if(attacker.worldType == 3 && (attacker.state == 24 || attacker.state == 25) && attacker.frame < 8) {
						attacker.keepFiring = true;
						attacker.frame = 8;
						attacker.limit = 9;
						defender.changeState((byte)4);
						Display.playSkillEffect(attacker, defender);
						return;
					}
					
					if(attacker.worldType == 3 && (attacker.state == 28 || attacker.state == 29)) {
						// Pull distance depends on the defender's body type
						byte pUniq = 0;
						// Example: a worldType 5 defender is pulled to 45 in front of the attacker
						// and a worldType 1 defender to 5; types not listed use 30.
						if(defender.worldType == 5) {
							pUniq = 45;
						} else if(defender.worldType == 0 || defender.worldType==1) {
							pUniq = 5;
						} else if(defender.worldType==4 || defender.worldType==6) {
							pUniq = 20;
						} else if(defender.worldType==8) {
							pUniq = 40;
						} else {
							pUniq = 30;
						}
						if(attacker.facingRight) {
							defender.posX = attacker.posX + pUniq;
						} else {
							defender.posX = attacker.posX - pUniq;
						}
						defender.y = 275;
						// The grab moves the attacker to follow-up state 30 or 31 and holds the
						// defender in state 7 with blocked set. Those follow-up states are handled
						// by the frame checks further down.
						if(attacker.state == 28) {
							attacker.changeState((byte)30);
							attacker.attacking = true;
						} else if(attacker.state == 29) {
							attacker.changeState((byte)31);
							attacker.attacking = true;
						}
						defender.blocked = true;
						defender.changeState((byte)7);
						defender.attacking = false;
						return;
					}
					
					// worldType 4 in state 26 or 27 snaps the attacker 20 in front of the defender
					// and pushes the defender 35 back, shaking 5 or 10.
					if(attacker.worldType == 4 && (
							attacker.state == 26 || attacker.state == 27)) {
						attacker.isBlocking = true;
						if(attacker.facingRight) {
							attacker.posX = defender.posX + 20;
							defender.posX -= 35;
						} else {
							attacker.posX = defender.posX - 20;
							defender.posX += 35;
						}
						if(attacker.state == 26) {
							Display.shakeLevel = 5;
						} else {
							Display.shakeLevel = 10;
						}
						// resultShown stays set and stops checkRoundEnd from unlocking input on a
						// time-out.
						GameData.resultShown = true;
						GameData.resultTimer = 0;
						defender.inputLocked = true;
						attacker.attacking = true;
						defender.attacking = false;
						attacker.y = 275;
						defender.y = 275;
						if(defender.sprites!=null) {
							for(byte i = 0; i < defender.sprites.length; i++) {
								defender.sprites[i].active = false;
							}
						}
						defender.changeState((byte)3);
						return;
					}
					
					if(attacker.worldType == 0 && (
							attacker.state == 28 || attacker.state == 29)) {
						defender.stateChanged = true;
						// The hold lasts until the last 5 frames of state 28 or the last 14 of
						// state 29. In a 20-frame state 28, frames 0 to 14 keep the defender in
						// state 22 and frame 15 onward apply the type 2 reaction.
						byte pFrame = 0;
						if(attacker.state==28) {
							pFrame = (byte) (attacker.animations[attacker.state].length - 5);
						} else {
							pFrame = (byte) (attacker.animations[attacker.state].length - 14);
						}
						if(attacker.frame >= pFrame) {
							defender.blocked = false;
							applyAttackReaction(attacker, defender, (byte)2);
						} else {
							defender.y = 275;
							defender.changeState((byte)22);
						}
						Display.playSkillEffect(attacker, defender);
						return;
					}
					
					if(attacker.worldType == 5 && (
							attacker.state == 26 || attacker.state == 27)) {
						// The attacker lands 10 behind the defender's facing side and is raised by
						// the bounceHeights entry for the defender's worldType. The defender is
						// frozen in state 0 with input locked.
						defender.y = 275;
						if(defender.facingRight) {
							attacker.posX = defender.posX - 10;
							defender.posX += 5;
						} else {
							attacker.posX = defender.posX + 10;
							defender.posX -= 5;
						}
						// previousState tells which move led here: 26 sets flag 1, and 27 sets
						// flag 2 and stores the attacker's x and y in fatigueBase and bonus.
						attacker.y = 275 - bounceHeights[defender.worldType] + 12;
						attacker.changeState((byte)30);
						attacker.attacking = true;
						defender.changeState((byte)0);
						defender.blocked = true;
						defender.attacking = false;
						defender.inputLocked = true;
						defender.isBlocking = true;
						// previousState is read after changeState(30), so it must hold the state
						// the attacker just left, 26 or 27.
						if(attacker.previousState == 26) {
							GameData.flag = 1;
							GameData.moraleBase = 0;
							return;
						}
						if(attacker.previousState == 27) {
							GameData.flag = 2;
							GameData.moraleBase = 0;
							GameData.fatigueBase = attacker.posX;
							GameData.bonus = attacker.y;
						}
						return;
					}
					
					if(attacker.worldType == 5 && attacker.state == 30) {
						// Only frame 6 of this follow-up acts; on other frames the method returns
						// with no effect, so the overlap is tested again each tick until that
						// frame.
						if(attacker.frame == 6) {
							GameData.dirty = true;
							GameData.damageDelay = 3;
							attacker.isBlocking = true;
							defender.inputLocked = false;
							defender.blocked = true;
							defender.changeState((byte)21);
							Display.playSkillEffect(attacker, defender);
						}
						return;
					}
					
					if(attacker.worldType == 3 && attacker.state == 30) {
						// The worldType 3 state 30 follow-up lands once at frame 9, releasing the
						// defender into state 20 with a shake of 12.
						if(attacker.frame == 9) {
							attacker.isBlocking = true;
							defender.blocked = false;
							defender.changeState((byte)20);
							Display.playSkillEffect(attacker, defender);
							view.offsetY = 12;
						}
						return;
					}
					
					if(attacker.worldType == 3 && attacker.state == 31) {
						//3 hits in 1 combo only
						if(attacker.frame == 9 || attacker.frame == 13) {
							// Frames 9 and 13 keep the defender held in state 19 with a small
							// shake. Frame 19 releases it into state 20 and adds effect 7 facing
							// both ways.
							defender.blocked = true;
							defender.changeState((byte)19);
							Display.playSkillEffect(attacker, defender);
							view.offsetY = 8;
						} else if(attacker.frame == 19) {
							defender.blocked = false;
							attacker.isBlocking = true;
							defender.changeState((byte)20);
							Display.addEffect((byte)7, defender.posX, 275, defender.facingRight);
							Display.addEffect((byte)7, defender.posX, 275, !defender.facingRight);
							Display.playSkillEffect(attacker, defender);
							view.offsetY = 12;
						}
						return;
					}
						
					// Only moves in states 24 to 29 not caught above arrive here, such as
					// worldType 3 in state 24 or 25 from frame 8. The shake is tied to a frame, so
					// worldType 2 in state 24 with a 20-frame animation shakes at frame 15. This
					// branch does not set isBlocking, so it can land on later ticks as well.
					if(attacker.state == 24 || attacker.state == 25 || attacker.state == 26 ||
							attacker.state == 27 || attacker.state == 28 || attacker.state == 29) {
						if(attacker.worldType == 3 && (attacker.state == 26 || attacker.state == 27)) {
							if(attacker.frame == attacker.animations[attacker.state].length - 8) {
								view.offsetY = 12;
							}
						} else if(attacker.worldType == 3 && (attacker.state == 24 || attacker.state == 25)) {
							if(attacker.frame == attacker.animations[attacker.state].length - 5) {
								view.offsetY = 12;
							}
						} else if(attacker.worldType == 2 && (attacker.state == 24 || attacker.state == 25)) {
							if(attacker.frame == attacker.animations[attacker.state].length - 5) {
								view.offsetY = 12;
							}
						} else if(attacker.worldType == 9 && (attacker.state == 24)) {
							if(attacker.frame == 5 || attacker.frame == 8) {
								view.offsetY = 8;
							} else if(attacker.frame == 13) {
								view.offsetY = 12;
							}
						}
						
						// stateChanged is what updateCombo counts as a combo hit.
						defender.stateChanged = true;
						applyAttackReaction(attacker, defender, (byte)2);
						Display.playSkillEffect(attacker, defender);
						return;
					}
					
					// An airborne defender always takes the type 1 bounce, whatever the attacker's
					// pose.
					if(defender.airborne == true) {
						attacker.isBlocking = true;
						defender.stateChanged = true;
						applyAttackReaction(attacker, defender, (byte)1);
						if(attacker.grounded == true) {
							attacker.jumpLocked = true;
							if(attacker.keepOffset==true) {
								attacker.cooldown();
							}
						}
						Display.playAttackEffect(attacker, defender);
						return;
					}
					// A grounded attacker's pose picks the reaction: 1 gives defender state 3, 2
					// gives state 4, and 3 gives the type 0 bounce. With any other pose the
					// defender's state is left alone, yet isBlocking is still set and the effect
					// plays.
					if(attacker.grounded == true) {
						if(attacker.pose == 1) {
							defender.stateChanged = true;
							defender.changeState((byte)3);
							attacker.jumpLocked = true;
						} else if(attacker.pose == 2) {
							defender.stateChanged = true;
							defender.changeState((byte)4);
							attacker.jumpLocked = true;
						} else if(attacker.pose == 3) {
							defender.stateChanged = true;
							attacker.jumpLocked = true;
							applyAttackReaction(attacker, defender, (byte)0);
							// The pose 3 shake applies to worldTypes 0, 2, 3, 4 and 9.
							if(attacker.worldType < 6 && attacker.worldType != 5 && attacker.worldType != 1 || attacker.worldType == 9) {
								view.offsetY = 8;
							}
						}
						attacker.isBlocking = true;
						Display.playAttackEffect(attacker, defender);
						if(attacker.keepOffset==true) {
							attacker.cooldown();
						}
					} else {
						// An airborne attacker always puts the defender in state 3.
						defender.stateChanged = true;
						defender.changeState((byte)3);
						attacker.isBlocking = true;
						Display.playAttackEffect(attacker, defender);
					}
				}
			}
		}
	}
	
	/**
	 * Runs the same sequence as resolveHit for each active sprite's attack box. The first sprite
	 * that lands or is blocked ends the call.
	 */
	private void resolveSideHit(Player attacker, Player defender, Camera view) {
		if(attacker.sprites!=null) {
			if(attacker.isBlocking == false) {
				for(byte i = 0; i < attacker.sprites.length; i++) {
					// Each sprite is tested only while the attacker's isBlocking is clear and the
					// defender canBeHit.
					if(attacker.sprites[i].active && attacker.sprites[i].hasAttackBox && defender.canBeHit) {
						if(ArrayUtil.overlaps(attacker.sprites[i].attackLeft, attacker.sprites[i].attackTop, 
								attacker.sprites[i].attackRight, attacker.sprites[i].attackBottom, 
								defender.bodyLeft, defender.bodyTop, 
								defender.bodyRight, defender.bodyBottom)) {
							if(defender.posX > attacker.posX) {
								defender.facingRight = false;
							} else {
								defender.facingRight = true;
							}
							if(defender.state == 2 || defender.state == 10) {
								defender.y = 275;
								defender.changeState((byte) 8);
							}
							
							if(defender.state == 8 && defender.guard > 0) {
								// The block type passed to Display.nakedAttack depends on
								// worldType and sprite type. worldType 10 or 11 gives 11, 14 or 24
								// for sprite types 0, 1 and higher; worldTypes 1, 4 and 5 give 24
								// or 25; worldType 0 with type 0 gives 26; anything else stays 11.
								byte pBlockType = (byte)11;
								if(attacker.worldType == 10 || attacker.worldType == 11) {
									if(attacker.sprites[i].type == 0) {
										pBlockType = 11;
									} else if(attacker.sprites[i].type == 1) {
										pBlockType = 14;
									} else {
										pBlockType = 24;
									}
								} else if(attacker.worldType == 5 || attacker.worldType == 4 || attacker.worldType == 1) {
									if(attacker.sprites[i].type == 0) {
										pBlockType = 24;
									} else {
										pBlockType = 25;
									}
								} else if(attacker.worldType == 0) { 
									if(attacker.sprites[i].type == 0) {
										pBlockType = 26;
									}
								}
								
								// As with comboAttack, a non-zero result reruns the check, and
								// this call returns after it.
								if(Display.nakedAttack(
										attacker.sprites[i].attackLeft, 
										attacker.sprites[i].attackTop, 
										attacker.sprites[i].attackRight, 
										attacker.sprites[i].attackBottom, 
										attacker.sprites[i].facingRight, 
										pBlockType, 
										attacker, defender) != 0) {
									resolveSideHit(attacker, defender, view);
									return;
								}
								
								// Unlike a blocked body hit, a blocked sprite never calls
								// cooldown. In worldTypes 10 and 11, a type 1 sprite sets
								// isBlocking even when the attacker is in the air.
								if(attacker.grounded == true) {
									attacker.jumpLocked = true;
									attacker.isBlocking = true;
								}
								if(attacker.worldType == 10 || attacker.worldType == 11) {
									if(attacker.sprites[i].type == 1) {
										attacker.isBlocking = true;
									}
								}
								
								// The push depends on the attacker's own state, not on the sprite,
								// using the same 25, 10 or 6 amounts as body hits.
								if(defender.facingRight) {
									if(attacker.worldType == 4 && (attacker.state == 24 ||
											attacker.state == 25)) {
										defender.posX -= 25;
									} else if(attacker.worldType == 1 && (attacker.state == 24 ||
											attacker.state == 25)) {
										defender.posX -= 10;
									} else {
										defender.posX -= 6;
									}
								} else {
									if(attacker.worldType == 4 && (attacker.state == 24 ||
											attacker.state == 25)) {
										defender.posX += 25;
									} else if(attacker.worldType == 1 && (attacker.state == 24 ||
											attacker.state == 25)) {
										defender.posX += 10;
									} else {
										defender.posX += 6;
									}
								}
								return;
							}
							
							// The guard break check runs before the 18 and 20 skip, so a defender
							// in state 8 with no guard is broken even though it takes no hit here.
							if(defender.guard <= 0 && defender.state == 8) {
								GameData.ready = true;
								GameData.cursorCol = 3;//stun
								defender.guard = -1;
								defender.spareE3 = 0;
								defender.hitFlag = 1;
							}
							
							// Defenders in states 18 and 20 skip only this sprite; the loop goes
							// on to the next one.
							if(defender.state == 18 || defender.state == 20) {
								continue;
							}
							
							// These sprite kinds use fixed reactions. worldType 10 type 2,
							// worldType 11 types 2 and 3, and worldType 5 type 0 read the state 24
							// row; worldType 5 type 1 reads state 25, which is attackTimings[1][5]
							// = 5, so startBounce(10, -2, 4). None of them set isBlocking.
							if(attacker.worldType == 10 && attacker.sprites[i].type == 2) {
								applySpriteReaction((byte)10, (byte)24, defender);
								defender.stateChanged = true;
								Display.attack(attacker.sprites[i].attackLeft, 
										attacker.sprites[i].attackTop, 
										attacker.sprites[i].attackRight, 
										attacker.sprites[i].attackBottom, 
										attacker.sprites[i].facingRight, 
										(byte)24, attacker, defender);
								return;
							} else if(attacker.worldType == 11 && (
									attacker.sprites[i].type == 2 ||
									attacker.sprites[i].type == 3)) {
								applySpriteReaction((byte)11, (byte)24, defender);
								defender.stateChanged = true;
								Display.attack(attacker.sprites[i].attackLeft, 
										attacker.sprites[i].attackTop, 
										attacker.sprites[i].attackRight, 
										attacker.sprites[i].attackBottom, 
										attacker.sprites[i].facingRight, 
										(byte)24, attacker, defender);
								return;
							} else if(attacker.worldType == 5 && (
									attacker.sprites[i].type == 0)) {
								applySpriteReaction((byte)5, (byte)24, defender);
								defender.stateChanged = true;
								Display.attack(attacker.sprites[i].attackLeft, 
										attacker.sprites[i].attackTop, 
										attacker.sprites[i].attackRight, 
										attacker.sprites[i].attackBottom, 
										attacker.sprites[i].facingRight, 
										(byte)24, attacker, defender);
								return;
							} else if(attacker.worldType == 5 && (
									attacker.sprites[i].type == 1)) {
								applySpriteReaction((byte)5, (byte)25, defender);
								defender.stateChanged = true;
								Display.attack(attacker.sprites[i].attackLeft, 
										attacker.sprites[i].attackTop, 
										attacker.sprites[i].attackRight, 
										attacker.sprites[i].attackBottom, 
										attacker.sprites[i].facingRight, 
										(byte)25, attacker, defender);
								return;
							} 
								
							// Other sprites hit with the attacker's current state row when it is
							// in states 24 to 29, and Display.attack receives that state.
							if(attacker.state == 24 || attacker.state == 25 ||
									attacker.state == 26 || attacker.state == 27 ||
									attacker.state == 28 || attacker.state == 29) {
								applyAttackReaction(attacker, defender, (byte)2);
								defender.stateChanged = true;
								Display.attack(attacker.sprites[i].attackLeft, 
										attacker.sprites[i].attackTop, 
										attacker.sprites[i].attackRight, 
										attacker.sprites[i].attackBottom, 
										attacker.sprites[i].facingRight, 
										attacker.state, attacker, defender);
								return;
							}
								
							// An airborne defender takes the type 1 bounce; the effect is played
							// at the sprite's box, not the body's.
							if(defender.airborne) {
								defender.stateChanged = true;
								attacker.isBlocking = true;
								applyAttackReaction(attacker, defender, (byte)1);
								if(attacker.grounded == true) {
									attacker.jumpLocked = true;
								}
								
								Display.playAttackEffectAt(attacker.sprites[i].attackLeft, 
										attacker.sprites[i].attackTop, 
										attacker.sprites[i].attackRight, 
										attacker.sprites[i].attackBottom, 
										attacker.sprites[i].facingRight, 
										attacker, defender);
								return;
							}
							
							// Pose handling matches resolveHit, except that pose 3 adds no camera
							// shake and no cooldown is called.
							if(attacker.grounded == true) {
								if(attacker.pose == 1) {
									defender.changeState((byte)3);
									attacker.jumpLocked = true;
									defender.stateChanged = true;
								} else if(attacker.pose == 2) {
									defender.changeState((byte)4);
									attacker.jumpLocked = true;
									defender.stateChanged = true;
								} else if(attacker.pose == 3) {
									attacker.jumpLocked = true;
									defender.stateChanged = true;
									applyAttackReaction(attacker, defender, (byte)0);
								}
								attacker.isBlocking = true;
								Display.playAttackEffectAt(attacker.sprites[i].attackLeft, 
										attacker.sprites[i].attackTop, 
										attacker.sprites[i].attackRight, 
										attacker.sprites[i].attackBottom, 
										attacker.sprites[i].facingRight, 
										attacker, defender);
							} else {
								byte pAttack = 0;
								if(attacker.worldType == 10 || attacker.worldType == 11) {
									pAttack = attacker.sprites[i].type;
								}
								// An airborne attacker's sprite always puts the defender in state
								// 3.
								defender.changeState((byte)3);
								attacker.isBlocking = true;
								defender.stateChanged = true;
								Display.playAttackEffectAt(attacker.sprites[i].attackLeft, 
										attacker.sprites[i].attackTop, 
										attacker.sprites[i].attackRight, 
										attacker.sprites[i].attackBottom, 
										attacker.sprites[i].facingRight, 
										attacker, defender);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * champ is the side that scores and duel the side that was hit. Each tick consumes at most one
	 * stateChanged flag, so several hits in one tick count once.
	 */
	private static void updateCombo(Player champ, Player duel) {
		// The count is capped at 999. While hitFlag is positive, each counted hit advances it, and
		// it drops to 0 once it passes 2.
		if(duel.stateChanged==true) {
			duel.stateChanged = false;
			champ.comboCount++;
			champ.comboTimer=0;
			if(champ.comboCount>999) {
				champ.comboCount = 999;
			}
			if(duel.hitFlag>0) {
				duel.hitFlag++;
				if(duel.hitFlag>2) {
					duel.hitFlag=0;
				}
			}
		}
		
		// The combo stays alive while each new hit arrives within 12 ticks of the last. A hit sets
		// the timer to 0 and this step makes it 1, so it reaches 13 twelve ticks later and is
		// reset on the next tick. Ending the combo also clears duel's hitFlag.
		if(champ.comboCount>0 && champ.comboTimer<=12) {
			champ.comboTimer++;
		} else {
			champ.comboTimer = 0;
			champ.comboCount = 0;
			duel.hitFlag = 0;
		}
	}
	
	/**
	 * Loads aiTable from the given resource path. It must run before the AI is active in update,
	 * because aiThreshold indexes aiTable without a null check.
	 */
	protected static void setStage(String pType) {
		aiTable = ArrayUtil.loadTable4(pType);
	}
	
	/**
	 * Stores the current distance for the airborne counter and the distance buckets.
	 */
	private void chooseAction(Player user, Player target) {
		distanceApart = Math.abs(user.posX - target.posX);
		int randomDelta = ArrayUtil.random(100);
		// Right after action 11 or 12 with jumpLocked set, there is a 70% chance of a follow-up
		// (action 12 or 13 by pose, else 11); otherwise the distance table decides.
		if(user.previousState == 11 || user.previousState == 12) {
			if(user.jumpLocked == true) {
				if(randomDelta<70) {
					if(user.pose == 1) {
						user.handleAction((byte) 12);
					} else if(user.pose == 2) {
						user.handleAction((byte) 13);
					} else {
						user.handleAction((byte) 11);
					}
				} else {
					chooseActionByDistance(user, target);
				}
			} else {
				chooseActionByDistance(user, target);
			}
		} else {
			chooseActionByDistance(user, target);
		}
	}
	
	/**
	 * Buckets: over 100 is 2, 51 to 100 is 1, 50 or less is 0; a distance of 75 uses bucket 1.
	 */
	private void chooseActionByDistance(Player user, Player target) {
		if(distanceApart > 100) {
			selectAction(user, target, 2);
		} else if(distanceApart > 50) {
			selectAction(user, target, 1);
		} else {
			selectAction(user, target, 0);
		}
	}
	
	/**
	 * Groups the target's state into the aiTable column: 1 for states 1, 9 and 16, 2 for 2, 10 and
	 * 17, 3 for 5, 6 and 15, 4 for 11 to 13, 5 for 24 and 25, 6 for 26 to 29, and 0 for anything
	 * else.
	 */
	private void selectAction(final Player user, final Player target, final int distance) {
		if(target.state == 1 || target.state == 9 || target.state == 16) {
			applyAiRoll(user, distance, 1);
		} else if(target.state == 2 || target.state == 10 || target.state == 17) {
			applyAiRoll(user, distance, 2);
		} else if(target.state == 6 || target.state == 5 || target.state == 15) {
			applyAiRoll(user, distance, 3);
		} else if(target.state == 11 || target.state == 12 || target.state == 13) {
			applyAiRoll(user, distance, 4);
		} else if(target.state == 24 || target.state == 25) {
			applyAiRoll(user, distance, 5);
		} else if(target.state == 26 || target.state == 27 || target.state == 28 || target.state == 29) {
			applyAiRoll(user, distance, 6);
		} else {
			applyAiRoll(user, distance, 0);
		}
	}
	
	/**
	 * One 0..99 roll is compared with running sums of the table row, so each entry is the percent
	 * chance of its choice. With entries 10, 10, 5 a roll of 15 fails the first sum (10), passes
	 * the second (20) and gives state 2. Rolls past the last sum pick nothing and only reset
	 * aiTicks.
	 */
	private void applyAiRoll(final Player user, final int distance, final int character) {
		final int roll = ArrayUtil.random(100);
		// States 1 and 2 do not return, so they, like worldType 6 or higher in the two choices
		// that end in worldType < 6 tests and any roll with no match, reach the aiTicks reset at
		// the end.
		if (roll < aiThreshold(distance, character, 0)) {
			user.changeState((byte) 1);
		} else if (roll < aiThreshold(distance, character, 1)) {
			user.changeState((byte) 2);
		} else if (roll < aiThreshold(distance, character, 2)) {
			if(user.worldType != 10 && user.worldType != 11) {
				user.changeState((byte) 9);
			} else {
				user.changeState((byte) 17);
			}
			return;
		} else if (roll < aiThreshold(distance, character, 3)) {
			user.changeState((byte) 10);
			return;
		} else if (roll < aiThreshold(distance, character, 4)) {
			user.changeState((byte) 16);
			return;
		} else if (roll < aiThreshold(distance, character, 5)) {
			user.changeState((byte) 15);
			return;
		} else if (roll < aiThreshold(distance, character, 6)) {
			user.changeState((byte) 17);
			return;
		} else if (roll < aiThreshold(distance, character, 7)) {
			user.handleAction((byte) 11);
			return;
		} else if (roll < aiThreshold(distance, character, 8)) {
			// The 50 split reuses the same roll, which already lies inside this choice's range, so
			// a range of 60 to 79 always picks action 25.
			user.y = 275;
			if(user.worldType > 5) {
				user.handleAction((byte) 24);
			} else if(roll < 50) {
				user.handleAction((byte) 24);
			} else {
				user.handleAction((byte) 25);
			}
			return;
		} else if (roll < aiThreshold(distance, character, 9)) {
			if(user.worldType < 6) {
				user.y = 275;
				if(roll < 50) {
					user.handleAction((byte) 26);
				} else {
					user.handleAction((byte) 27);
				}
				return;
			}
		} else if (roll < aiThreshold(distance, character, 10)) {
			if(user.worldType < 6) {
				user.y = 275;
				if(roll < 50) {
					user.handleAction((byte) 28);
				} else {
					user.handleAction((byte) 29);
				}
				return;
			}
		}
		// Only choices that fall through restart the decision delay; after the others aiTicks
		// keeps its value, and the next idle or moving tick chooses again at once.
		user.aiTicks = 0;
	}
	
	// Cumulative probability of the first flags + 1 AI choices
	private int aiThreshold(final int distance, final int character, final int flags) {
		// flags 2 with entries 10, 15, 20 sums to 45; the row must have at least flags + 1
		// entries.
		int sum = 0;
		for (int i = 0; i < flags + 1; i++) {
			sum += aiTable[aiProfile][distance][character][i];
		}
		return sum;
	}
	
	protected final void draw(Camera view) {
		// Shadows go under everything. worldType 1 bodies are drawn before the projectiles; other
		// types' bodies come after.
		drawShadow(activeActor, view);
		drawShadow(opponent, view);
		
		if(activeActor.worldType == 1) {
			activeActor.draw(view);
		}
		if(opponent.worldType == 1) {
			opponent.draw(view);
		}

		// The enabled actor's shots go first, so the other actor's shots are painted over them.
		if(activeActor.enabled) {
			activeActor.drawShots(view);
			opponent.drawShots(view);
		} else {
			opponent.drawShots(view);
			activeActor.drawShots(view);
		}
		
		if(activeActor.worldType != 1) {
			activeActor.draw(view);
		}
		if(opponent.worldType != 1) {
			opponent.draw(view);
		}
	}
	
	/**
	 * Draws a black ellipse 6 high at y 272, centred on posX, that narrows as the actor rises.
	 */
	private static void drawShadow(final Player actor, final Camera view) {
		view.target.graphics.setColor(0);
		// Half the body width minus a sixth of the height above ground, plus 5: a body 40 wide at
		// height 30 gives 20 - 5 + 5 = 20, for an ellipse 40 wide.
		final int width = Math.abs(actor.bodyRight - actor.bodyLeft)/2 - actor.heightAboveGround/6 + 5;
		view.target.graphics.fillArc(
				view.toScreenX(actor.posX-width),
				view.toScreenY(272),
				width<<1,
				6,
				0, 360);
	}
}
