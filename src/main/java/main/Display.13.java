/*
 * Resolves melee hits between two Player objects and draws what follows them, and also draws a
 * paged-text view and a rotating promotion screen. attack, comboAttack and nakedAttack each pick a
 * random hit point where the two boxes meet, then call applyDamage to reduce the victim's values
 * and queue a number popup, then grantExperience to fill both sides' gauges, and finally queue
 * visual effects. Effect slots and damage popups are static pools of 30 rows shared by every
 * instance. updateEffects and fadeDamagePopups age them each tick, and drawEffects2 and
 * drawDamagePopups render them. resetEffects must run before effects are drawn, and loadPromo
 * before drawPromo.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.ArrayUtil;
import unnamed.FightUnit;
import unnamed.Info;
import unnamed.Viewport;

public final class Display extends Canvas implements Runnable{
	private GameMIDlet midlet;										//MIDlet
	Graphics graphics;										//canvas绘图句柄
	private Viewport keyInput = new Viewport();										//view类，存储镜头状态

	FightUnit spriteDrawer = new FightUnit();
	private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);			//canvas绘制文字时的font
	private boolean running;
	private Thread gameThread;																		//访问线程句柄

	private int charWidth;
	private byte[] columnIndex = new byte[]{0, 0, 1, 1, 2, 2};
	private byte[] effectIds = new byte[]{24, 25, 22, 33, 33, 33};

	private Image[] bossImages;
	private Image[] auxImagesS;
	private Image[] heroImages;
	//effect
	private static int[][] effectSlots = new int[30][6];
	/**
	 * Each pair is a low/high bound for the effect id that attack picks at random, chosen by
	 * comboRules[col][worldType]; for example, the pair {3, 5} yields an id between 3 and 5.
	 */
	private static byte[][] attackRanges = new byte[][]{{0, 2}, {3, 5}, {6, 6}, {0, 6}};
	private Image[] effectFrames;

	/**
	 * Multipliers in tenths. Rows 0-5 are indexed by attacker.worldType and columns by effectId-24
	 * (ids 24-29). Row 6 serves worldType 6 and above, indexed by worldType-6. For example,
	 * worldType 3 with effect 27 gives 35, so damage is scaled by 3.5. The same values drive the
	 * spareW drain and experience.
	 */
	private static byte[][] damageTable = new byte[][]{
	{7, 7, 11, 10, 6, 6},
	{5, 5, 5, 5, 6, 6},
	{13, 13, 10, 10, 10, 10},
	{15, 15, 25, 35, 50, 40},
	{10, 10, 8, 7, 10, 10},
	{20, 15, 50, 60, 15, 15},
	{20, 20, 20, 35, 20, 20},
	};

	//伤害数字数组
	private static int[][] damagePopups = new int[30][5];

	//分页文字
	private String[] pageLines = null;
	/**
	 * One row per page: the index of its first line, its line count, the glyph width and the line
	 * height. drawPagedText rebuilds this on every call.
	 */
	int[][] pageTable = null;
	int pageIndex = 0;

	//推广页面
	public int promoIndex = 0;
	private int promoCount = 3;
	private Image[] promoImages;
	private Image loadingImage = null;
	private Image[][] promoIcons;
	/**
	 * Starts to the right of the 240-pixel-wide drawing area, so the marquee scrolls in from off
	 * screen.
	 */
	private int marqueeX = 260;
	/**
	 * Advances toward progressMax; reaching it rotates promoIndex and restarts from 0.
	 */
	public int progress = 0;
	private int progressMax = 90;
	private int progressWidth = 108;
	private int blinkCounter = 0;
	
	/**
	 * The hit point is moved 10 px left or right depending on the victim's facing. col becomes 3,
	 * 4 or 5 for the id pairs 24/25, 26/27 and 28/29, and stays 0 otherwise.
	 */
	protected static void attack(int aLeft, int aTop, int aRight, int aBottom, boolean faceLeft, byte effectId, Player attacker, Player victim){
		int attackPos[] = computeMedianPair(aLeft, aTop, aRight, aBottom, victim.targetLeft, victim.targetTop, victim.targetRight, victim.targetBottom);
		
		if(victim.facingLeft)attackPos[0]-=10;
		else attackPos[0]+=10;
		
		//动画特效伤害判断
		int col = 0;
		switch(effectId){
		case 24:
		case 25:
			col = 3;
			break;
		case 26:
		case 27:
			col = 4;
			break;
		case 28:
		case 29:
			col = 5;
			break;
		}

		// Unlike comboAttack and nakedAttack, the result of applyDamage is not checked here, so
		// experience and both effects follow even when it returns 1.
		applyDamage(effectId, attacker, victim);
		grantExperience(effectId, attacker, victim);
		
		addEffect((byte) ArrayUtil.randomBetween(attackRanges[comboRules[col][attacker.worldType]][0], attackRanges[comboRules[col][attacker.worldType]][1]), attackPos[0], attackPos[1], faceLeft);
		addEffect((byte) 9, attackPos[0], attackPos[1], faceLeft);
	}
	
	protected static byte comboAttack(Player attacker, Player victim){
		// In chapter 0 with flag 21 unset and mode 0, this starts turn 21 and resets action2 and
		// battleCounter. nakedAttack repeats the same check.
		if(GameData.chapter==0&&GameData.flags[21]==0&&GameData.mode==0){
			GameData.beginTurn((byte) 21, true);
			GameData.action2=11;
			GameData.battleCounter=0;
		}
		int[] attackPos = computeMedianPair(attacker.boxLeft, attacker.boxTop, attacker.boxRight, attacker.boxBottom, victim.targetLeft, victim.targetTop, victim.targetRight, victim.targetBottom);
		byte effectId;

		if(victim.facingLeft) attackPos[0]-=10;
		else attackPos[0]+=10;
			// The effect id is the attacker's state, except state 30 becomes 28 for worldType 3,
			// and becomes 26 or 27 for worldType 5 when previousState was that value. State 31
			// with worldType 3 becomes 29.
			effectId = attacker.state;
			if(attacker.state==30){
			if(attacker.worldType==3)effectId=28;
			else if(attacker.worldType==5&&attacker.previousState==26){effectId=26;}
			else if(attacker.worldType==5&&attacker.previousState==27){effectId=27;}
			}else if(attacker.state==31&&attacker.worldType==3){effectId=29;}
			byte cache;
		// A return of 1 means the victim's spareW ran out while in state 8; the hit effect and
		// experience are then skipped.
		if((cache=applyDamage(effectId, attacker, victim))!=0){return 1;}
		addEffect((byte) 10, attackPos[0], attackPos[1], attacker.facingLeft);
		grantExperience(effectId, attacker, victim);
		return 0;
	}

	protected static byte nakedAttack(int aLeft, int aTop, int aRight,
			int aBottom, boolean faceLeft, byte effectId, Player attacker,
			Player victim) {
		if(GameData.chapter==0&&GameData.flags[21]==0&&GameData.mode==0){
			GameData.beginTurn((byte) 21, true);
			GameData.action2=11;
			GameData.battleCounter=0;
		}
		int[] attackPos = computeMedianPair(aLeft, aTop, aRight, aBottom, victim.targetLeft, victim.targetTop, victim.targetRight, victim.targetBottom);
		byte cache;

		if(victim.facingLeft) attackPos[0]-=10;
		else attackPos[0]+=10;

		if((cache=applyDamage(effectId, attacker, victim))!=0){return 1;}
		addEffect((byte) 10, attackPos[0], attackPos[1], faceLeft);
		grantExperience(effectId, attacker, victim);
		return 0;
	}

	/**
	 * Sorts the four x edges and the four y edges and picks a random value between the middle two
	 * of each. For boxes 0..50 and 30..80, sorting gives 0, 30, 50, 80, so x falls between 30 and
	 * 50, their overlap. When the boxes are apart, the result lands in the gap between them.
	 */
	private static int[] computeMedianPair(int aLeft, int aTop, int aRight,
			int aBottom, int bLeft, int bTop, int bRight, int bBottom) {
		int leftRange[] = sortAscending(new int[]{aLeft,aRight,bLeft,bRight});
		int heightRange[] = sortAscending(new int[]{aTop,aBottom,bTop,bBottom});
		int finalLeft = ArrayUtil.randomBetween(leftRange[1], leftRange[2]);
		int finalTop = ArrayUtil.randomBetween(heightRange[1], heightRange[2]);
		return new int[]{finalLeft,finalTop};
	}

	/**
	 * Bubble sort in place; it returns the same array it was given, now reordered.
	 */
	private static int[] sortAscending(int[] numArray) {
		byte temp2;
		for (byte temp = 0; temp < numArray.length; temp++) {
			for (temp2 = 0; temp2 < numArray.length - temp; temp2++)
				if ((temp2 + 1 < numArray.length)
						&& (numArray[temp2 + 1] < numArray[temp2])) {
					int temp3 = numArray[temp2 + 1];
					numArray[temp2 + 1] = numArray[temp2];
					numArray[temp2] = temp3;
				}
		}
		return numArray;
	}
	
	/**
	 * Moves each active slot one frame forward. A slot already on the last entry of its skillTable
	 * row is freed and its frame reset to 0, so a four-entry row shows frames 0 to 3 and then
	 * disappears.
	 */
	protected final void updateEffects(){
		for(int i=0; i<effectSlots.length; i++){
			if(effectSlots[i][0]==1){
				if(effectSlots[i][5]<skillTable[effectSlots[i][1]].length-1)effectSlots[i][5]++;
				else{ effectSlots[i][0]=0; effectSlots[i][5]=0; }
			}
		}
	}

	/**
	 * Loads the six effect frames only once and keeps them; only the active flags are cleared, and
	 * the other columns are left as they were.
	 */
	protected final void resetEffects(){
		if(effectFrames==null)effectFrames = ArrayUtil.loadFrames("/effect", 6);
		
		for(int i=0; i<effectSlots.length; i++) effectSlots[i][0]=0;
	}
	/**
	 * After this, resetEffects must run again before drawEffects2, because drawing indexes
	 * effectFrames.
	 */
	protected final void releaseEffects(){
		if(effectFrames!=null){
			for(int i=0; i<effectFrames.length; i++) effectFrames[i]=null;
			effectFrames=null;
			ArrayUtil.release();
		}
		
		for(int i=0; i<effectSlots.length; i++) effectSlots[i][0]=0;
	}
	/**
	 * Draws every tile listed in animTable for the slot's current frame, through the keyInput
	 * viewport.
	 */
	private void drawEffects2(){
		for(int i=0; i<effectSlots.length; i++){
			if(effectSlots[i][0]==1){
				if(effectSlots[i][5]>=0){
					byte frame = skillTable[effectSlots[i][1]][effectSlots[i][5]];
					boolean mirrored = effectSlots[i][4]==0;
					//逐块绘制该帧
					for(int j=0; j<animTable[frame].length; j++) drawTile(keyInput, animTable[frame][j][0], animTable[frame][j][1], effectSlots[i][2], animTable[frame][j][2], effectSlots[i][3]+animTable[frame][j][3], mirrored, effectFrames, statTable);
				}
			}
		}
	}
	
	/**
	 * Base damage is spareO*240/spareP, so victim.spareP must be nonzero. For example, spareO 50
	 * and spareP 100 give 120. With worldType 3 and effect 27 this becomes 120*35/10 = 420 plus
	 * spareQ/2. Returns 1 only when spareW is exhausted in state 8; in that case no popup is added
	 * and the victim's spareX and invincibleTimer are left untouched.
	 */
	private static byte applyDamage(byte effectId, Player attacker, Player victim){
		int randInt = ArrayUtil.random(100);
		int damage, ratio1 = 0, ratio2 = 0, attackerIsCritical = 0;

        damage = attacker.spareO * 240 / victim.spareP;
			if(damage <= 0) damage = 1;

			if(effectId>=24){ //修正伤害
				if(attacker.worldType<6) damage=(damage*damageTable[attacker.worldType][effectId-24])/10 + attacker.spareQ/2;
				else damage=(damage*damageTable[6][attacker.worldType-6])/10 + attacker.spareQ/2;
			}

			//判断致命一击
			if(attacker.crouchState>randInt){
				// A critical hit happens when crouchState exceeds the random roll and adds 30%, so
				// 420 becomes 546.
				attackerIsCritical=1;
				damage+=damage*3/10;
			}
			
			//状态8时伤害减少，并扣除spareW
			if(victim.state==8){
				// Integer division: 546 becomes 27. The floor of 1 is applied again afterwards.
				damage/=20;
				if(effectId>=24){
					if(attacker.worldType<6){
						if((attacker.worldType==3&&(effectId==24||effectId==25))
						||(attacker.worldType==5&&(effectId==26||effectId==27)))victim.spareW-=10;
						else victim.spareW-=damageTable[attacker.worldType][effectId-24];
					}else victim.spareW-=damageTable[6][attacker.worldType-6];
				}else{
					// For ids below 24, id 14 drains 50 and any other id drains 10.
					if(effectId==14)victim.spareW-=50;
						else victim.spareW-=10;
				}

				if(victim.spareW<=0)return 1;
		}
            
            if(damage <= 0) damage = 1;
        	
        	// While spareX is positive it absorbs half the damage and invincibleTimer is left
        	// alone. Both values are clamped back to 0 below.
        	if(victim.spareX > 0) victim.spareX -= damage / 2;
            else victim.invincibleTimer -= damage;

        	if(attackerIsCritical != 0){ //致命一击时样式为2，否则为1
        		// The popup starts above the victim's hit line by the height of its target box.
        		addDamagePopup((byte) 2, damage, victim.popupX, victim.hitY - Math.abs(victim.targetBottom-victim.targetTop));
        	}
        	else{
        		addDamagePopup((byte) 1, damage, victim.popupX, victim.hitY - Math.abs(victim.targetBottom-victim.targetTop));
	        }

        	if(victim.invincibleTimer < 0)victim.invincibleTimer=0;
        	if(victim.spareX < 0)victim.spareX=0;
		return 0;
	}

	/**
	 * Takes the first free row. If all 30 rows are busy, the popup is dropped.
	 */
	private static void addDamagePopup(byte style, int damage,
			int x, int y) {
		for (int unit_1 = 0; unit_1 < damagePopups.length; unit_1++) {
			if (damagePopups[unit_1][0] == 0) {
				damagePopups[unit_1][0] = style;
				damagePopups[unit_1][1] = damage;
				damagePopups[unit_1][2] = x;
				damagePopups[unit_1][3] = y;
				damagePopups[unit_1][4] = 0;
				break;
			}
		}
	}

	/**
	 * Each call raises the drift by 4, and a popup is freed once the drift passes 20, which takes
	 * six calls (4, 8, ..., 24).
	 */
	protected static void fadeDamagePopups() {
		for (int unit_2 = 0; unit_2 < damagePopups.length; unit_2++) {
			if (damagePopups[unit_2][0] != 0) {
				damagePopups[unit_2][4] += 4;
				if (damagePopups[unit_2][4] > 20)
					damagePopups[unit_2][0] = 0;
			}
		}
	}

	//damageEffect绘制
	private void drawDamagePopups(){
		// Each digit is drawn from bossImages: style 1 uses indices 0-9 with a 17 px pitch, and
		// style 2 uses 10-19 with a 21 px pitch. The start is moved left 9 or 11 px per digit, so
		// damage 27 in style 1 starts 18 px left of x.
		for(int i=0; i<damagePopups.length; i++){
			if(damagePopups[i][0]!=0){
				byte style = (byte) damagePopups[i][0];
				int nnode = damagePopups[i][1];
				int xPos = damagePopups[i][2];
				int yPos = damagePopups[i][3];
				int yMove = damagePopups[i][4];
				String nnode2 = String.valueOf(nnode);
				if(style==1){
					xPos-=nnode2.length()*9;
					for(byte digit=0; digit<nnode2.length(); digit++) graphics.drawImage(bossImages[Integer.valueOf(String.valueOf(nnode2.charAt(digit))).intValue()], digit*17+keyInput.toLocalX(xPos), keyInput.toLocalY(yPos-yMove), Graphics.BOTTOM|Graphics.LEFT);
				}else{
					xPos-=nnode2.length()*11;
					for(byte digit=0; digit<nnode2.length(); digit++) graphics.drawImage(bossImages[Integer.valueOf(String.valueOf(nnode2.charAt(digit))).intValue()+10], digit*21+keyInput.toLocalX(xPos), keyInput.toLocalY(yPos-yMove), Graphics.BOTTOM|Graphics.LEFT);
				}
			}
		}
	}
	
	/**
	 * With id -1, mode 0 gives the attacker Stage.hitCount (at least 1) and every other mode gives
	 * 1; a victim in state 8 gives 3 to each side. Skill ids give the attacker the table value and
	 * the victim half of it, so 35 gives 35 and 17. Any other hit gives 10 and 5.
	 */
	protected static void grantExperience(byte effectId, Player attacker, Player victim){
		int extra = 0, extraVictim = 0;
		int expGain, expGainVictim;
		if(effectId==-1){
			if(GameData.mode==0){
				expGain= Stage.hitCount>0? Stage.hitCount: 1;
			}else{
				expGain=1;
			}
			expGainVictim=1;
		}else if(victim.state==8){
			expGain=3;
			expGainVictim=3;
		}else if(effectId>=24){
			if(attacker.worldType<6){
				expGain=10*damageTable[attacker.worldType][effectId-24]/10;
				expGainVictim=5*damageTable[attacker.worldType][effectId-24]/10;
			}else{
				expGain=10*damageTable[6][attacker.worldType-6]/10;
				expGainVictim=5*damageTable[6][attacker.worldType-6]/10;
			}
		}else{
			expGain=10;
			expGainVictim=5;
		}

		attacker.animTimer+=expGain;
		victim.animTimer+=expGainVictim;

		// A full gauge adds one to ammo and empties the gauge. At the cap of 5 the gauge is held
		// full instead. spareI4 is zeroed only the first time clearedFlag gets set.
		if (attacker.animTimer >= attacker.spareS) {
			attacker.ammo++;
			if (attacker.ammo < 5)attacker.animTimer = 0;
			else {
				attacker.ammo = 5;
				attacker.animTimer = attacker.spareS;
			}
            		if(!attacker.clearedFlag){ attacker.spareI4=0; } attacker.clearedFlag=true;

				// In chapter 0 with flag 6 unset, a full attacker gauge starts turn 6 only when
				// Planner.plannedAction has 1 at index 0 and 6 at index 3.
				if(GameData.chapter==0&&GameData.flags[6]==0&&Planner.plannedAction!=null&&Planner.plannedAction[0]==1&&Planner.plannedAction[3]==6){
					GameData.beginTurn((byte) 6, true);
					GameData.action2=11;
					GameData.battleCounter=0;
				}
		}
		if (victim.animTimer >= victim.spareS) {
			victim.ammo++;
			if (victim.ammo < 5)victim.animTimer = 0;
			else {
				victim.ammo = 5;
				victim.animTimer = victim.spareS;
			}
            		if(!victim.clearedFlag){ victim.spareI4=0; } victim.clearedFlag=true;
		}
	}
	
	public final String getAppProperty(String paramString) {
		return midlet.getAppProperty(paramString);
	}

	//按页绘制文字
	private void drawPagedText(Graphics g, String text, int left, int top, int areaWidth, int areaHeight, int marginX, int marginY, int backColor, int textColor){
		// Splits the text into fixed-length chunks of 170 divided by the width of one wide glyph,
		// with 198/(lineHeight+1) lines per page. For example, a 12 px glyph gives 14 characters
		// per line, so 30 characters make 3 lines.
		if(text==null) return;
		int drawnLines = 0;
		int lineHeight = font.getHeight();
		int glyphWidth = font.stringWidth("\u56fd");
		int charsPerLine = 170/glyphWidth;
		int linesPerPage = 198/(lineHeight+1);
		int lineCount = text.length()%charsPerLine==0? text.length()/charsPerLine: text.length()/charsPerLine+1;
		pageLines = new String[lineCount];
		int start = 0;
		for(int i=0; i<lineCount; i++){
			pageLines[i] = text.substring(start, Math.min(start+charsPerLine, text.length()));
			start+=charsPerLine;
		}
		int length = pageLines.length;
		boolean exact = length%linesPerPage==0;
		// With 14 lines per page, 28 lines give pages 0-1 of 14 lines each, while 30 lines give
		// three pages, the last holding 2.
		int lastPage = exact&&length>=linesPerPage? length/linesPerPage-1: length/linesPerPage;
		int pageCursor = 0;
		int remainder = length%linesPerPage;
		pageTable = new int[lastPage+1][4];
		for(int p=0; p<pageTable.length; p++){
			int count;
			// Empty text yields a single page with 0 lines, so the label still reads 1 of 1.
			if(p==lastPage&&!exact||length==0) count = remainder;
			else count = linesPerPage;
			pageTable[p][0] = p*linesPerPage;
			pageTable[p][1] = count;
			pageTable[p][2] = glyphWidth;
			pageTable[p][3] = lineHeight;
		}
		// Drawing widens the clip to the whole canvas, so the caller's clip is saved here and
		// restored at the end.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(textColor);
		// pageIndex is set by the caller and must be below pageTable.length, or this row lookup
		// throws.
		for(int i=0; i<pageTable[pageIndex][1]; i++){
			g.drawString(pageLines[pageTable[pageIndex][0]+i], 120, 82+i*(pageTable[pageIndex][3]+1), 17);
		}
		g.drawString(new StringBuffer().append(pageIndex+1).append("/").append(pageTable.length).append("\u9875").toString(), 120, 315, 33);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Always returns nine entries in a fixed order: the pair for index, then name, vendor,
	 * version, channel, two codes and the extra string from Info.
	 */
	public final String[] getInfoStrings(int index){
		String[] info = new String[9];
		String[] pair = Info.getPair(index);
		info[0] = pair[0];
		info[1] = pair[1];
		info[2] = Info.getName();
		info[3] = Info.getVendor();
		info[4] = Info.getVersion();
		info[5] = Info.getChannel();
		String[] codes = Info.getCodes();
		info[6] = codes[0];
		info[7] = codes[1];
		info[8] = Info.getExtra();
		return info;
	}

	//载入推广页面图片
	public final void loadPromo(){
		// Icon files are named by row and then column, such as /qq/01.png. Frames 0-2 are the
		// rotating pictures, and 3 and 4 are drawn below them.
		promoImages = ArrayUtil.loadFrames("/qq", 5);
		promoIcons = new Image[3][2];
		for(int i=0; i<promoIcons.length; i++){
			for(int j=0; j<promoIcons[i].length; j++){
				promoIcons[i][j] = ArrayUtil.loadImage(new StringBuffer().append("/qq/").append(i).append(j).append(".png").toString());
			}
		}
		loadingImage = ArrayUtil.loadImage("/qq/loading.png");
	}

	/**
	 * Reads promoImages and promoIcons without null checks on the arrays themselves, so loadPromo
	 * must have run first.
	 */
	public final void releasePromo(){
		for(int i=0; i<3; i++){
			if(promoImages[i]!=null) promoImages[i]=null;
		}
		if(promoImages[3]!=null) promoImages[3]=null;
		if(promoImages[4]!=null) promoImages[4]=null;
		if(loadingImage!=null) loadingImage=null;
		for(int i=0; i<3; i++){
			for(int j=0; j<2; j++){
				if(promoIcons[i][j]!=null) promoIcons[i][j]=null;
			}
		}
		ArrayUtil.release();
	}

	//打开链接并退出
	public final void openUrl(String url){
		// The manager is closed before the platform request, and the MIDlet is then destroyed. Any
		// exception is swallowed and the application keeps running.
		try{
			GameData.manager.close();
			running = true;
			midlet.platformRequest(url);
			midlet.notifyDestroyed();
			return;
		}catch(Exception e){
			return;
		}
	}

	//推广页面绘制
	private void drawPromo(){
		// blinkCounter cycles 0-3, so images 3 and 4 hold one position for two frames and then
		// move 2 px for two frames.
		blinkCounter++;
		if(blinkCounter>=4) blinkCounter=0;
		// Progress grows by promoCount-1 (2) per frame, so 90 is reached after 45 frames.
		// promoIndex then advances and wraps from 2 back to 0.
		if(progress<progressMax){
			progress+=promoCount-1;
		}else if(progress>=progressMax){
			if(promoIndex<promoCount-1) promoIndex++;
			else if(promoIndex>=promoCount-1) promoIndex=0;
			progress=0;
		}
		graphics.setColor(0);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.drawString(marqueeText, marqueeX, 3, 0);
		// Scrolls 5 px left per frame until the text, estimated as length times charWidth, is
		// fully off the left edge, then restarts at 260.
		if(marqueeX>=-marqueeText.length()*charWidth) marqueeX-=5;
		else marqueeX=260;
		// Shift binds looser than minus, so this is (240-width)/2, which centers the image
		// horizontally.
		graphics.drawImage(promoImages[promoIndex], 240-promoImages[promoIndex].getWidth()>>1, 30, 0);
		switch(promoIndex){
		case 0:
			{
				String[] lines = {"\u771f\u897f\u6e38\u8bb0-\u56db\u5723\u964d\u4e34",
						"\u540c\u4f34\u966a\u4f60\u897f\u884c!", "\u8f7b\u677e\u641e\u7b11\u5267\u60c5!",
						"\u706b\u7206\u6fc0\u70c8\u6218\u6597!",
						"\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"};
				// Anchor 17 centers each line horizontally at its top. Lines start 35 px below the
				// picture, 19 px apart.
				for(int i=0; i<lines.length; i++) graphics.drawString(lines[i], 120, promoImages[0].getHeight()+35+i*19, 17);
				break;
			}
		case 1:
			{
				String[] lines = {"\u70ed\u8840\u5c01\u795e\u5927\u6218", "\u706b\u5c16\u67aa\u3001\u4e7e\u5764\u5708",
						"\u4f17\u795e\u4e4b\u6218\u663e\u795e\u5a01!", "\u5c3d\u5728\u75af\u795e\u699c!",
						"\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"};
				for(int i=0; i<lines.length; i++) graphics.drawString(lines[i], 120, promoImages[1].getHeight()+35+i*19, 17);
				break;
			}
		case 2:
			{
				String[] lines = {"\u5200\u9b422",
						"\u89d2\u8272\u52a8\u4f5c\u683c\u6597\u5168\u65b0\u7ed3\u5408\uff01",
						"\u753b\u9762\u6781\u5ea6\u7cbe\u7f8e\uff01", "\u5267\u60c5\u7d27\u5f20\u7cbe\u5f69\uff01",
						"\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"};
				for(int i=0; i<lines.length; i++) graphics.drawString(lines[i], 120, promoImages[2].getHeight()+35+i*19, 17);
				break;
			}
		default:
			break;
		}
		if(blinkCounter<2){
			graphics.drawImage(promoImages[3], (240-loadingImage.getWidth()>>1)-32, 230, 0);
			graphics.drawImage(promoImages[4], 182, 230, 0);
		}else{
			graphics.drawImage(promoImages[3], (240-loadingImage.getWidth()>>1)-32-2, 230, 0);
			graphics.drawImage(promoImages[4], 184, 230, 0);
		}
		for(int i=0; i<3; i++) graphics.drawImage(promoIcons[i][0], 65+i*40, 225, 0);
		// The current page's second icon is drawn over its first one to mark which picture is
		// showing.
		graphics.drawImage(promoIcons[promoIndex][1], 65+promoIndex*40, 225, 0);
		graphics.setColor(14614564);
		// Scales progress onto 108 px, so progress 45 fills 54 px.
		graphics.fillRect(65, 268, progress*progressWidth/progressMax, 3);
		graphics.drawImage(loadingImage, 240-loadingImage.getWidth()>>1, 265, 0);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		// Anchors 36 and 40 pin these labels to the bottom-left and bottom-right corners.
		graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 2, 318, 36);
		graphics.drawString("\u9000\u51fa", 238, 318, 40);
	}
}
