/*
 * Works out a battle's outcome text, the list of targets on offer, and the dialog that follows an
 * action, with all of it shared through static fields. buildReport reads the morale statics, the
 * level table and Planner.plannedAction, applies general skills, and turns the odds into losses, a
 * duel chance and four report lines. selectTargets fills candidateTargets, either at random by
 * mode or from neighbours filtered by the planned action's kind. dispatchOrders then shows a
 * report or dialog for that action, records lastOrder and pendingState, and moves to state 28.
 * Planner.plannedAction must be set before any of these run; index 0 holds the action kind and
 * index 3 the target city.
 */
package main;

import unnamed.ArrayUtil;

public final class GameData {
	
	protected static byte chapter;
	protected static byte mode;
	protected static short actionBuffer;
	protected static int baseMorale;
	protected static boolean turnEnded;
	protected static int roundCount;
	protected static byte stage;
	protected static int selection;
	protected static byte activeIndex;
	protected static byte armyLevel;
	protected static byte[] flags = new byte[23];
	static short battleTimer;
	byte cx,cy;
	/**
	 * Dialog tables used by dispatchOrders; afterWarKnight rows are taken by activeIndex or as the
	 * last row, and afterWarLord by a random first index.
	 */
	private static String[][][] afterWarKnight;
	private static String[][][] afterWarCavalry;
	private static String[][][] afterWarLord;
	protected static byte[] cityIndexes;
	protected static int attackerMorale;
	protected static int defenderMorale;
	protected static byte enemyLevel;
	private String[] content;
	/**
	 * True when the enemy accepted the duel in the last buildReport.
	 */
	private boolean intercept;
	private int attackerLoss;
	private int defenderLoss;
	static boolean inBattle;
	protected static Unit activeGroup;
	protected static Unit[] groups;
	protected static int[][] cityStats;
	/**
	 * One row per level, indexed by armyLevel or enemyLevel, so both must stay in 0..4;
	 * buildReport reads only column 0, as a side's fighter count.
	 */
	protected static short[][] LEVEL_INFO={{10,1,0,500,500},{15,5,10000,750,500},{23,9,17000,1150,500},
			{35,13,20000,1750,500},{53,17,30000,2650,500}};
	static int[] counts;
	/**
	 * Resolves one clash from the static morale values and levels without writing them back;
	 * results go to content, intercept, attackerLoss, defenderLoss and squadSizes.
	 */
	private void buildReport(){
		this.intercept=false;
		this.content=new String[4];
		String[] skillNotes=new String[4];
		int attMorale=GameData.attackerMorale;
		int attFighters=GameData.LEVEL_INFO[GameData.armyLevel][0];
		int defMorale=GameData.defenderMorale;
		short defFighters=GameData.LEVEL_INFO[GameData.enemyLevel][0];
		// Prices stay 1 for any action other than 1 or 4, and the flag passed to getCost swaps
		// between the sides when attacking (1) and defending (4).
		int attPrice=1,defPrice=1;
		if(Planner.plannedAction[0]==1)
		{
			attPrice=getCost(Planner.plannedAction[3],(byte)1);
			defPrice=getCost(Planner.plannedAction[3],(byte)0);
		}
		else if(Planner.plannedAction[0]==4){
			attPrice=getCost(Planner.plannedAction[3],(byte)0);
			defPrice=getCost(Planner.plannedAction[3],(byte)1);
		}
		// Random skill rolls for both sides; defSkill is used as a divisor below, so its draw must
		// never be zero.
		byte attSkill=(byte)ArrayUtil.random(10, 15);
		byte defSkill=(byte)ArrayUtil.random(10, 15);
		//陆逊
		if(SkillLogic.hasSkill((byte)25)){
			// These four-entry tables are indexed by SkillLogic.levelIndex, which must therefore
			// return 0..3.
			byte[] rates={10,20,30,40};
			int loss=defMorale*rates[SkillLogic.levelIndex(cityStats[0][25])]/100;
			defMorale-=loss;
			skillNotes[1]="陆逊施展*"+SkillLogic.skillNames[25]+"#，敌军损失兵力"+loss+"！";
		}
		//程普
		if(Planner.plannedAction[0]==1){
			if(SkillLogic.hasSkill((byte)48)){
				byte[] cuts={2,4,6,8};
				defPrice-=cuts[SkillLogic.levelIndex(cityStats[0][48])];
				// Clamped at 1 because defPrice divides in the odds formula; a cut of 8 from a
				// price of 5 would otherwise leave a negative price.
				if(defPrice<1)defPrice=1;
				skillNotes[2]="程普施展*"+SkillLogic.skillNames[48]+"#，";
			}
		}
		else if(Planner.plannedAction[0]==4&&SkillLogic.hasSkill((byte)44)){
			byte[] boosts={2,3,4,5};
			attPrice+=boosts[SkillLogic.levelIndex(cityStats[0][44])];
			skillNotes[2]="程普施展*"+SkillLogic.skillNames[44]+"#，";
		}
		//马岱
		if(SkillLogic.hasSkill((byte)36)){
			byte[] boosts={20,30,40,50};
			attFighters+=attFighters*boosts[SkillLogic.levelIndex(cityStats[0][36])]/100;
			skillNotes[3]="马岱施展*"+SkillLogic.skillNames[36]+"#，我军兵力已更为精锐！";
		}
		// Reset on every call because squadSizes is static. The bands below then mark wounded
		// leaders: 1 over 3 in slots 0-1 for our side, and 1 over 3 or 2 over 3 in slots 2-3 for
		// the enemy.
		squadSizes=new byte[]{1,1,1,1};
		int tally=0;
		int bsRatio;
		int duelChance;
		int defRemaining;
		// Odds are a product of three integer-divided ratios, each scaled by 10, so even sides
		// give about 1000. Example: morale 500 and 10 fighters on each side give 50000/5010=9,
		// equal skills give 10 and equal prices give 10, so bsRatio=900, which lands in the second
		// band.
		if((bsRatio=attMorale*attFighters*10/(defMorale*defFighters+10)*(attSkill*10/defSkill)*(attPrice*10/defPrice))<=200)
		{
			// At 200 or below, our side keeps no morale and the enemy loses at most a small
			// percentage.
			squadSizes[0]=1;
			squadSizes[1]=3;
			duelChance=0;
			attMorale=0;
			defRemaining=defMorale-defMorale*ArrayUtil.random(0, 1)/100;
		}
		else if(bsRatio<=1900){
			// With 900 this gives duelChance=45; our morale drops to 500*5*900/10000=225 and the
			// enemy keeps 500*(10000-4500)/10000=275.
			duelChance=bsRatio*5/100;
			attMorale=attMorale*5*bsRatio/10000;
			defRemaining=defMorale*(10000-bsRatio*5)/10000;
		}
		else if(bsRatio<=5000){
			// Above 1900 the enemy keeps nothing and a duel is certain; the higher bands change
			// only our morale loss and the enemy leader's wound.
			duelChance=100;
			attMorale-=attMorale*ArrayUtil.random(3, 5)/100;
			defRemaining=0;
		}
		else if(bsRatio<=10000){
			squadSizes[2]=2;
			squadSizes[3]=3;
			duelChance=100;
			attMorale-=attMorale*ArrayUtil.random(1, 3)/100;
			defRemaining=0;
		}
		else {
			// Above 10000 attMorale is left as it was, so attackerLoss comes out zero.
			squadSizes[2]=1;
			squadSizes[3]=3;
			duelChance=100;
			defRemaining=0;
		}
		//姜维
		if(SkillLogic.hasSkill((byte)20)){
			byte[] boosts={40,60,80,100};
			// Added after the bands, so it can push duelChance past 100, which makes the duel
			// certain.
			duelChance+=boosts[SkillLogic.levelIndex(cityStats[0][20])];
			skillNotes[0]="姜维施展*"+SkillLogic.skillNames[20]+"#成功！";
		}
		// A draw under duelChance means the duel is accepted; the skill note is put in front only
		// in that case.
		if(ArrayUtil.random(100)<duelChance){
			intercept=true;
			this.content[0]="敌军将领接受单挑，已出阵迎敌！";
			if(skillNotes[0]!=null){
				this.content[0]=skillNotes[0]+this.content[0];
			}
		}
		else{
			intercept=false;
			this.content[0]="敌方将领不接受单挑，只有挥兵出战决一胜负了！";
		}
		// Losses are measured against the unchanged static morale values and floored at zero.
		attackerLoss=GameData.attackerMorale-attMorale;
		defenderLoss=GameData.defenderMorale-defRemaining;
		if(attackerLoss<0)attackerLoss=0;
		if(defenderLoss<0)defenderLoss=0;
		byte omen;
		// Integer quotient of the two skill rolls: below 1 when attSkill is smaller, 1 or more
		// otherwise, which picks the omen text.
		if((omen=(byte)(attSkill/defSkill))>1){
			content[1]="失星当值，利兴师！敌军因此损失"+(20*defenderLoss/100)+"人，我军仅损失"+(20*attackerLoss/100)+"人。";
		}
		else if(omen<1){
			content[1]="西方流星陨落，气象不利，忌出师。我军因此损失"+(20*attackerLoss/100)+"人，敌军损失"+(20*defenderLoss/100)+"人。";
		}
		else{
			content[1]="天相未见明显征兆，我军因此损失"+(20*attackerLoss/100)+"人，敌军损失"+(20*defenderLoss/100)+"人。";
		}
		if(skillNotes[1]!=null){
			content[1]=skillNotes[1]+content[1];
		}
		// Terrain text depends on the target city's defense; the wording differs between attacking
		// (action 1) and defending (action 4).
		if(cityDefense[Planner.plannedAction[3]]<=0){
			content[2]="我军与敌军在战场兵戎相见，所占地势势均力敌！";
		}
		else if(cityDefense[Planner.plannedAction[3]]<=1700){
			if(Planner.plannedAction[0]==1){
				content[2]="敌军城防坚固，易守难攻，";
			}
			else if(Planner.plannedAction[0]==4){
				content[2]="我军城防坚固，敌军难以攻破，";
			}
		}
		else if(cityDefense[Planner.plannedAction[3]]<=2500){
			if(Planner.plannedAction[0]==1){
				content[2]="敌军城防如铜墙铁壁，我军久攻不下！损失惨重，";
			}
			else if(Planner.plannedAction[0]==4){
				content[2]="我军城防坚不可摧，攻城敌军苦不堪言！";
			}
		}
		// A skill note replaces the terrain text here instead of being put in front of it.
		if(skillNotes[2]!=null){
			content[2]=skillNotes[2]+"敌军因此损失"+(30*defenderLoss/100)+"人，我军损失"+(30*attackerLoss/100)+"人。";
		}
		else{
			content[2]=content[2]+"敌军因此损失"+(30*defenderLoss/100)+"人，我军损失"+(30*attackerLoss/100)+"人。";
		}
		int balance=0;
		byte ratio;
		// Zero strengths are handled first so the division below never divides by zero: both zero
		// counts as even (1), only ours zero as losing (0), and only theirs zero as winning (2).
		if(attFighters*attMorale==0&&defFighters*defRemaining==0){
			ratio=1;
		}
		else if(attFighters*attMorale==0&&defFighters*defRemaining!=0){
			ratio=0;
		}
		else if(attFighters*attMorale!=0&&defFighters*defRemaining==0){
			ratio=2;
		}
		else ratio=(byte)(attFighters*attMorale/(defFighters*defRemaining));
		String ren=null;
		if(ratio>1){
			content[3]="我军兵多将广，皆精锐部队，各个奋勇向前，占据上风！";
			// Integer division: 1/3 or 2/3 gives 0, so the wounded-enemy line appears only in the
			// bands above 5000.
			if(squadSizes[2]/squadSizes[3]<1){
				ren="现敌将皆已身负重伤，血量不多难于抵挡！";
			}
		}
		else if (ratio<1){
			content[3]="敌军兵力胜于我军，我军将士已难以抵挡，已占下风！";
			// Only the band at 200 or below sets slots 0 and 1 to 1 and 3, so this line fires only
			// there.
			if(squadSizes[0]/squadSizes[1]<1){
				ren="我军主将已身负重伤，血量仅有三成，战事危急！";
			}
		}
		else{
			content[3]="敌我两军短兵相接，场面难分胜负，";
			if(squadSizes[0]/squadSizes[1]<1){
				ren="我军主将已身负重伤，血量仅有三成，战事危急！";
			}
		}
		if(skillNotes[3]!=null){
			content[3]=skillNotes[3]+"敌军损失"+(50*defenderLoss/100)+"人，我军损失"+(50*attackerLoss/100)+"人！两名主将已针锋相对，冲出阵营，单挑决胜！";
		}
		else{
			content[3]=content[3]+"敌军损失"+(50*defenderLoss/100)+"人，我军损失"+(50*attackerLoss/100)+"人！两名主将已针锋相对，冲出阵营，单挑决胜！";
		}
		if(ren!=null){
			content[3]=content[3]+ren;
		}
	}
	/**
	 * Static, so the ratios from the last buildReport can still be read after it returns; a
	 * numerator below its denominator marks a wounded leader.
	 */
	static byte[] squadSizes={1,1,1,1};
	/**
	 * Output of selectTargets; it stays null when the planned action kind has no branch.
	 */
	protected static byte[] candidateTargets;
	protected static byte pendingAction,pendingState;
	/**
	 * Group and target of the last dispatched order, or null when the order showed only a dialog.
	 */
	private static byte[] lastOrder;
	/**
	 * Fills candidateTargets. Modes 1 and 2 ignore the planned action; any other mode chooses
	 * targets by Planner.plannedAction[0].
	 */
	private static void selectTargets(byte excluded){
		pendingAction=0;
		candidateTargets=null;
		switch(mode){
		case 1:
		{
			candidateTargets=new byte[]{-1,-1,-1,-1,-1};
			int found=0;
			byte passCount=0;
			while(passCount<candidateTargets.length){
				// A value that was already taken, or that equals excluded, is thrown away and
				// drawn again, so the loop ends once five distinct values are stored.
				int ranA=ArrayUtil.random(candidateTargets.length+1);
				byte loop;
				for(loop=0;loop<passCount;++loop){
					// a repeated pick marks the draw as rejected
					if(ranA==candidateTargets[loop]){
						// Setting loop to -1 makes it differ from passCount, which the test below
						// reads as a rejection.
						loop=-1;
						break;
					}
				}
				if(loop==passCount&&ranA!=excluded){
					candidateTargets[passCount]=(byte)ranA;
					++passCount;
				}
			}
			return;
		}
		case 2:
		{
			candidateTargets=new byte[]{-1};
			int found=0;
			// Draws again until the value differs from excluded.
			while(found==0){
				int tar;
				if((tar=ArrayUtil.random(6))!=excluded){
					candidateTargets[0]=(byte)tar;
					found=1;
				}
			}
			return;
		}
		default:
		{
			int std=0;
			switch(Planner.plannedAction[0]){
			case 1:
			{
				// Defense up to 1300, 1700 or 2500 allows 3, 4 or 5 candidates; above 2500, std
				// stays 0.
				if(cityDefense[Planner.plannedAction[3]]<=1300){//low
					std=3;
				}
				else if(cityDefense[Planner.plannedAction[3]]<=1700){//middle
					std=4;
				}
				else if(cityDefense[Planner.plannedAction[3]]<=2500){//high
					std=5;
				}
				Unit u=groupByIndex(Planner.plannedAction[2]);
				// Early chapter-0 turns offer only neighbours whose first stat is below 5.
				if(GameData.chapter==0&&GameData.activeIndex<3){
					byte[] tru=new byte[0];
					for(byte loop=0;loop<u.adjacentIds.length;++loop){
						if(cityStats[0][u.adjacentIds[loop]]<5){
							tru=ArrayUtil.append(u.adjacentIds[loop], tru);
						}
					}
					if(tru.length<=std){
						candidateTargets=new byte[tru.length];
						for(byte loop=0;loop<candidateTargets.length;++loop){
							candidateTargets[loop]=tru[loop];
						}
					}
					else{
						candidateTargets=new byte[std];
						for(byte loop=0;loop<candidateTargets.length;++loop){
							// Each pick indexes the current array, which is then replaced by
							// ArrayUtil.remove's result for the picked value.
							byte ran=(byte)ArrayUtil.random(tru.length);
							candidateTargets[loop]=tru[ran];
							tru=ArrayUtil.remove(tru[ran], tru);
						}
					}
					// When attacking city 5 on this turn, city 3 is made one of the choices by
					// overwriting the last slot if it is missing.
					if(GameData.activeIndex==1&&GameData.chapter==0&&Planner.plannedAction!=null&&Planner.plannedAction[0]==1&&Planner.plannedAction[3]==5){
						byte trueAmount=0;
						for(byte ob=0;ob<candidateTargets.length;++ob){
							if(candidateTargets[ob]==3){
								++trueAmount;
							}
						}
						if(trueAmount==0){
							candidateTargets[candidateTargets.length-1]=3;
						}
						// This break leaves only the inner switch and reaches the return at the
						// end of the default case, so the check below is skipped.
						break;
					}
					// Same rule for city 2 when attacking city 9.
					if(GameData.activeIndex==2&&GameData.chapter==0&&Planner.plannedAction!=null&&Planner.plannedAction[0]==1&&Planner.plannedAction[3]==9){
						byte trueAmount=0;
						for(byte ob=0;ob<candidateTargets.length;++ob){
							if(candidateTargets[ob]==2){
								++trueAmount;
							}
						}
						if(trueAmount==0){
							candidateTargets[candidateTargets.length-1]=2;
						}
					}
					return;
				}
				if(u.adjacentIds.length<=std){
					candidateTargets=new byte[u.adjacentIds.length];
					for(byte loop=0;loop<candidateTargets.length;++loop){
						candidateTargets[loop]=u.adjacentIds[loop];
					}
					return;
				}
				// Sampling works on a copy t, so the group's own adjacentIds array is never the
				// one reassigned.
				byte[] t=new byte[u.adjacentIds.length];
				System.arraycopy(u.adjacentIds, 0, t, 0, u.adjacentIds.length);
				candidateTargets=new byte[std];
				for(byte loop=0;loop<candidateTargets.length;++loop){
					byte ran=(byte)ArrayUtil.random(t.length);
					candidateTargets[loop]=t[ran];
					t=ArrayUtil.remove(t[ran], t);
				}
				return;
			}
			case 2:
			{
				// A negative adjacentIds entry at this slot leads to an offer of only 55 and 56.
				byte ind=(byte) toSlot(Planner.plannedAction[3]);
				if(GameData.activeGroup.adjacentIds[ind]>=0){
					candidateTargets=new byte[]{GameData.activeGroup.adjacentIds[ind],55,56};
					// Besides choosing targets, this branch resets the chosen neighbour: its first
					// stat comes from getCardWeight, and its second stat and count become zero.
					GameData.cityStats[0][GameData.activeGroup.adjacentIds[ind]]=getCardWeight(Planner.plannedAction[3]);
					GameData.cityStats[1][GameData.activeGroup.adjacentIds[ind]]=0;
					GameData.counts[GameData.activeGroup.adjacentIds[ind]]=0;
					return;
				}
				candidateTargets=new byte[]{55,56};
				break;
			}
			case 4:
			{
				// Upper limit on how many qualifying neighbours are offered.
				byte u1=(byte) (ArrayUtil.random(5)+1);
				Unit group=groupByIndex(Planner.plannedAction[1]);
				byte[] targets=new byte[0];
				int com1;
				// com1 becomes the larger first stat of the two cities in cityIndexes; neighbours
				// at most 5 above it qualify.
				if((com1=cityStats[0][cityIndexes[0]])<cityStats[0][cityIndexes[1]])
					com1=cityStats[0][cityIndexes[1]];
				for(byte loop=0;loop<group.adjacentIds.length;++loop){
					if(cityStats[0][group.adjacentIds[loop]]-com1<=5){
						targets=ArrayUtil.append(group.adjacentIds[loop], targets);
					}
				}
				if (targets.length<=u1) {
					candidateTargets=new byte[targets.length];
					for (byte loop=0; loop<candidateTargets.length; ++loop) {
						candidateTargets[loop]=targets[loop];
					}
					return;
				}
				candidateTargets=new byte[u1];
				for(byte loop=0;loop<candidateTargets.length;++loop){
					byte ran=(byte)ArrayUtil.random(targets.length);
					candidateTargets[loop]=targets[ran];
					targets=ArrayUtil.remove(targets[ran], targets);
				}
				return;
			}
			default:
				break;
			}
			return;
		}
		}
	}
	/**
	 * For actions 1 to 4 this always ends in state 28, and other kinds change nothing.
	 * pendingState 0 is always set together with a recorded lastOrder, and pendingState 2 with a
	 * null one.
	 */
	private void dispatchOrders(){
		switch(Planner.plannedAction[0]){
		case 1:
			if(GameData.inBattle){
				// Chapters beyond 2 skip the hasRequiredCards check.
				if(GameData.chapter!=0&&GameData.chapter!=1&&GameData.chapter!=2){
					// Exactly two groups, with the second having one neighbour, selects the last
					// afterWarKnight row.
					if(GameData.groups.length==2&&GameData.groups[1].neighbors.length==1){
						showBattleReport(afterWarKnight[afterWarKnight.length-1],(byte)0);
					}
					else{
						showBattleReport(afterWarCavalry[ArrayUtil.random(afterWarCavalry[0].length)],(byte)0);
					}
				}
				else if(GameData.groups.length==2&&GameData.groups[1].neighbors.length==1){
					showBattleReport(afterWarKnight[afterWarKnight.length-1],(byte)0);
				}
				else if(hasRequiredCards(Planner.plannedAction[3])){
					showBattleReport(afterWarKnight[GameData.activeIndex],(byte) 0);
				}
				else{
					showBattleReport(afterWarCavalry[ArrayUtil.random(afterWarCavalry[0].length)],(byte)0);
				}
				lastOrder=new byte[]{Planner.plannedAction[1],Planner.plannedAction[3]};
				pendingState=0;
				// Sensor.setTarget is called only on the path that showed a report.
				Sensor.setTarget(Planner.plannedAction[3], true);
			}
			else {
				Display.setDialog(afterWarLord[ArrayUtil.random(afterWarLord.length)]);
				lastOrder=null;
				pendingState=2;
			}
			setState((byte)28);
			return;
		case 2:
			if(GameData.inBattle){
				Display.setDialog(afterWarCavalry[ArrayUtil.random(afterWarCavalry.length)]);
			}
			else {
				Display.setDialog(afterWarLord[ArrayUtil.random(afterWarLord.length)]);
			}
			pendingState=2;
			lastOrder=null;
			setState((byte)28);
			return;
		case 3:
			if(GameData.chapter!=0&&GameData.chapter!=1&&GameData.chapter!=2){
				// Here the last-row test compares group 0's neighbour count with Sensor.count-1.
				if(GameData.groups[0].neighbors.length==Sensor.count-1){
					showBattleReport(afterWarKnight[afterWarKnight.length-1],(byte)0);
				}
				else{
					showBattleReport(afterWarCavalry[ArrayUtil.random(afterWarCavalry[0].length)],(byte)0);
				}
			}
			else if(GameData.groups[0].neighbors.length==Sensor.count-1){
				showBattleReport(afterWarKnight[afterWarKnight.length-1],(byte)0);
			}
			else if(hasRequiredCards(Planner.plannedAction[3])){
				showBattleReport(afterWarKnight[GameData.activeIndex],(byte) 0);
			}
			else{
				showBattleReport(afterWarCavalry[ArrayUtil.random(afterWarCavalry[0].length)],(byte)0);
			}
			lastOrder=new byte[]{Planner.plannedAction[1],Planner.plannedAction[3]};
			pendingState=0;
			// Also stores the target in Planner.lastCode.
			Sensor.setTarget(Planner.lastCode=Planner.plannedAction[3], true);
			setState((byte)28);
			break;
		case 4:
			if(GameData.inBattle){
				Display.setDialog(afterWarCavalry[ArrayUtil.random(afterWarCavalry.length)]);
				lastOrder=null;
				pendingState=2;
			}
			else {
				// Defending reverses action 1: the report appears outside battle, with 1 as the
				// second argument instead of 0.
				showBattleReport(afterWarLord[ArrayUtil.random(afterWarLord.length)],(byte) 1);
				lastOrder=new byte[]{Planner.plannedAction[1],Planner.plannedAction[3]};
				pendingState=0;
			}
			setState((byte)28);
			return;
		default:
			break;
		}
	}
}
