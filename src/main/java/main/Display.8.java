/*
 * Paints the game's menu and info screens onto the canvas, reading almost all of their state from
 * the static fields of GameData and TurnState and from the gameState instance. Most list screens
 * share one pattern: a cursor index minus an on-screen row offset gives the first visible item. A
 * fixed page of five or six row frames is drawn with the selected one highlighted, and only items
 * inside the page are labelled. Scroll arrows bob by one pixel using secondTick. Each screen
 * finishes with bottom soft-key buttons, the status number, and on some screens a tutorial hint
 * box drawn last so it sits on top.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Display extends Canvas implements Runnable {
	/**
	 * Instance state read for selection cursors, loot and terrain tables, hp panel modes and the
	 * animation tick.
	 */
	private GameData gameState;
	Graphics graphics;
	int frameTick;
	private Image[] portraits;
	private Image[] headImages;
	/**
	 * Small id tables used as label or image indexes by the menu painters.
	 */
	private byte[] effectIds = new byte[]{24, 25, 22, 33, 33, 33};
	/**
	 * Label ids for the five main-menu rows.
	 */
	byte bonusIds[]={6,7,8,9,10};
	/**
	 * Label ids for the seven sub-menu rows; there are more than five, so that menu scrolls and
	 * shows arrows.
	 */
	protected byte cityIds[] = new byte[]{22, 0, 1, 2, 3, 4, 5};
	/**
	 * Label ids for the detail panel rows; the last two rows share one id because both are
	 * equipment slots.
	 */
	byte actionIcons[]={11,12,13,14,14};
	private Image[] heroImages;
	/**
	 * Static values shared with the scrolling-text mode of the player info screen: dialogText and
	 * savedValue are passed in, and the result is stored in bossTimer.
	 */
	private static int savedValue;
	private static int bossTimer;
	private static String dialogText;
	private Image[] uiImages;
	private Image[] buttonImages;
	protected Image[] cityNameImages;
	private Image[] buttonImages2;
	private Image[] badgeImages;
	private Image[] labelImages;
	/**
	 * Lookup table that turns the city value in TurnState.plannedAction[3] into an index into
	 * cityNameImages.
	 */
	byte[] charMap = {
		0, 1, 2, 3, 4, 
		27, 14, 19, 1, 8, 
		25, 1, 29, 9, 17, 
		10, 21, 26, 31, 12, 
		18, 32, 1, 33, 13, 
		11, 20, 7, 1, 23, 
		30, 24, 1, 6, 22, 
		5, 28, 16, 15
	};

	/**
	 * Paints the attack target list from GameData.cityUnits in six-row pages. For example, selA 8
	 * and selB 3 give firstRow 5, and 13 units give endRow 11, so units 5 to 10 are shown with
	 * screen row 3 highlighted.
	 */
	private void paintAttackTargets() {
		drawMenuScreen((byte)21, (byte)9);
		byte firstRow;
		// A negative difference happens when the on-screen offset is larger than the cursor index;
		// clamping keeps the page start at the first unit.
		if((firstRow = (byte)(this.gameState.selA - this.gameState.selB)) < 0) {
			firstRow = 0;
		}

		// 每页最多显示 6 行
		byte endRow;
		// An empty list still gets endRow 1 so the loops run once; the length guards below then
		// skip drawing unit data.
		if((endRow = (byte)GameData.cityUnits.length) - firstRow > 6) {
			endRow = (byte)(firstRow + 6);
		} else if(endRow == 0) {
			endRow = 1;
		}

		this.graphics.setColor(2310230);

		byte row;
		for(row = firstRow; row < endRow; ++row) {
			// Marks units whose lootTable entry is non-zero with a badge anchored top-right of the
			// row.
			if(row < GameData.cityUnits.length && this.gameState.lootTable[GameData.cityUnits[row]] != 0) {
				this.graphics.drawImage(this.badgeImages[22], 77, 83 + (row - firstRow) * 30, 24);
			}
		}

		// 列表行框，当前选中行高亮
		for(row = 0; row < 6; ++row) {
			if(row == this.gameState.selB) {
				this.drawRowFrame(120, 80 + row * 30, (byte)1, true);
			} else {
				this.drawRowFrame(120, 80 + row * 30, (byte)0, false);
			}
		}

		for(row = firstRow; row < endRow; ++row) {
			// The level frame is drawn for every row in the page, including the single placeholder
			// row of an empty list; level and name are only drawn when a unit exists.
			this.graphics.drawImage(this.uiImages[27], 160, 80 + 30 * (row - firstRow), 20);
			if(row < GameData.cityUnits.length) {
				this.drawLevel(GameData.cityStats[0][GameData.cityUnits[row]], 160, 80 + 30 * (row - firstRow));
				this.drawShadowString(this.heroNames[GameData.cityUnits[row]], 120, 86 + 30 * (row - firstRow), 17, 2310230);
			}
		}

		// 上下滚动箭头
		if(GameData.cityUnits.length > 1) {
			// secondTick / 2 % 2 alternates between 0 and 1 every two ticks, so the up arrow rises
			// and the down arrow drops by one pixel in turn.
			this.graphics.drawImage(this.uiImages[31], 120, 78 - this.gameState.secondTick / 2 % 2, 33);
			this.graphics.drawImage(this.uiImages[32], 120, 260 + this.gameState.secondTick / 2 % 2, 17);
		}

		this.drawBottomButton((byte)2);
		this.drawBottomButton((byte)3);
		this.drawStatusNumber();
	}

	/**
	 * Paints a six-row page over GameData.buffer, using listIndex and listScroll the same way the
	 * attack list uses selA and selB.
	 */
	private void paintUnitList() {
		drawMenuScreen((byte)21, (byte)22);
		byte firstRow;
		if((firstRow = (byte)(this.gameState.listIndex - this.gameState.listScroll)) < 0) {
			firstRow = 0;
		}

		byte endRow;
		if((endRow = (byte)GameData.buffer.length) - firstRow > 6) {
			endRow = (byte)(firstRow + 6);
		} else if(endRow == 0) {
			endRow = 1;
		}

		this.graphics.setColor(2310230);

		byte row;
		for(row = 0; row < 6; ++row) {
			if(row == this.gameState.listScroll) {
				this.drawRowFrame(120, 80 + row * 30, (byte)1, true);
			} else {
				this.drawRowFrame(120, 80 + row * 30, (byte)0, false);
			}
		}

		for(row = firstRow; row < endRow; ++row) {
			if(row < GameData.buffer.length) {
				// An entry equal to 1 shows its own image, heroImages indexed by list position;
				// any other value shows the shared image at index 56.
				if(GameData.buffer[row] == 1) {
					this.graphics.drawImage(this.heroImages[row], 120, 85 + 30 * (row - firstRow), 17);
				} else {
					this.graphics.drawImage(this.heroImages[56], 120, 85 + 30 * (row - firstRow), 17);
				}
			}
		}

		if(GameData.buffer.length > 1) {
			this.graphics.drawImage(this.uiImages[31], 120, 78 - this.gameState.secondTick / 2 % 2, 33);
			this.graphics.drawImage(this.uiImages[32], 120, 260 + this.gameState.secondTick / 2 % 2, 17);
		}

		this.drawBottomButton((byte)2);
		this.drawBottomButton((byte)3);
	}


	/**
	 * Shows the stage goal text. Before chapter 3 it lists the cities required by
	 * requiredCards[activeIndex]; from chapter 3 on it shows a fixed free-play message.
	 */
	private void paintStageGoal() {
		drawMenuScreen((byte)23, (byte)2);
		String goal = null;
		String targets = "";
		byte idx;
		if(GameData.chapter < 3) {
			for(idx = 0; idx < GameData.requiredCards[GameData.activeIndex].length; ++idx) {
				// The last name ends with a full stop and every earlier name with an enumeration
				// comma, so three targets read as A、B、C。
				if(idx == GameData.requiredCards[GameData.activeIndex].length - 1) {
					targets = new StringBuffer().append(targets).append(cityNames[GameData.requiredCards[GameData.activeIndex][idx]]).append("。").toString();
				} else {
					targets = new StringBuffer().append(targets).append(cityNames[GameData.requiredCards[GameData.activeIndex][idx]]).append("、").toString();
				}
			}

			goal = new StringBuffer().append("本阶段的军议目标为：攻占").append(targets).toString();
		} else {
			goal = "本流程玩家自由决定想要进攻的城市，来享受统领千军万马的乐趣吧！";
		}

		// The text is word-wrapped into a 186-pixel-wide area starting at (35, 82).
		this.drawWrappedText(goal, 35, 82, 186, 2310230, 0, 0);
		this.drawBottomButton((byte)3);
		this.drawStatusNumber();
	}

	/**
	 * Paints the main menu as a five-row page of wide frames over bonusIds, with gradeK as the
	 * cursor and gradeJ as the highlighted screen row.
	 */
	private void paintMainMenu() {
		drawMenuScreen((byte)26, (byte)1);
		byte firstRow;
		if((firstRow = (byte)(GameData.gradeK - GameData.gradeJ)) < 0) {
			firstRow = 0;
		}

		byte endRow;
		if((endRow = (byte)bonusIds.length) - firstRow > 5) {
			endRow = (byte)(firstRow + 5);
		} else if(endRow == 0) {
			endRow = 1;
		}		

		byte row;
		for (row = 0; row < 5; row++) {
			if (row == GameData.gradeJ) {
				drawWideRowFrame(125, 85 + (row * 35), 130, (byte) 1, true);
			} else {
				drawWideRowFrame(125, 85 + (row * 35), 130, (byte) 0, false);
			}
		}
		
		for(row = firstRow; row < endRow; ++row) {
			if(row < this.bonusIds.length) {
				drawMenuLabel(bonusIds[row], 125, 85 + 35 * (row - firstRow) + 5, 17);
			}
		}
		
		// bonusIds holds exactly five entries, so this arrow condition stays false with the
		// current table.
		if(bonusIds.length > 5) {
			this.graphics.drawImage(this.uiImages[31], 120, 83 - this.gameState.secondTick / 2 % 2, 33);
			this.graphics.drawImage(this.uiImages[32], 120, 260 + this.gameState.secondTick / 2 % 2, 17);
		}
		
		this.drawBottomButton((byte)2);
		this.drawBottomButton((byte)3);
	}

	/**
	 * Paints the sub-menu over cityIds with gradeL as the cursor and gradeM as the highlighted
	 * row. gradeN then chooses the overlay: 0 shows the plain buttons, 1 an end-of-turn
	 * confirmation with buttons 0 and 1, and 2 a feature-unavailable notice.
	 */
	private void paintSubMenu() {
		this.drawMenuScreen((byte)23, (byte)0);
		byte firstRow;
		if((firstRow = (byte)(GameData.gradeL - GameData.gradeM)) < 0) {
			firstRow = 0;
		}

		byte endRow;
		if((endRow = (byte)this.cityIds.length) - firstRow > 5) {
			endRow = (byte)(firstRow + 5);
		} else if(endRow == 0) {
			endRow = 1;
		}

		this.graphics.setColor(2310230);
		byte row;
		for (row = 0; row < 5; row++) {
			if (row == GameData.gradeM) {
				drawWideRowFrame(125, 85 + (row * 35), 130, (byte) 1, true);
			} else {
				drawWideRowFrame(125, 85 + (row * 35), 130, (byte) 0, false);
			}
		}		

		for(row = firstRow; row < endRow; ++row) {
			if(row < this.cityIds.length) {
				drawMenuLabel(this.cityIds[row], 125, 85 + 35 * (row - firstRow) + 5, 17);
			}
		}

		if(this.cityIds.length > 5) {
			this.graphics.drawImage(this.uiImages[31], 120, 83 - this.gameState.secondTick / 2 % 2, 33);
			this.graphics.drawImage(this.uiImages[32], 120, 260 + this.gameState.secondTick / 2 % 2, 17);
		}

		if(GameData.gradeN == 0) {
			this.drawBottomButton((byte)2);
			this.drawBottomButton((byte)3);
		} else if(GameData.gradeN == 1) {
			this.drawDialogBox(135, 240, 50, (byte)0);
			this.graphics.setColor(2310230);
			this.drawShadowString("是否结束本回合?", 120, 145, 17, 2310230);
			this.drawBottomButton((byte)0);
			this.drawBottomButton((byte)1);
		} else if(GameData.gradeN == 2) {
			this.drawDialogBox(135, 240, 50, (byte)0);
			this.graphics.setColor(2310230);
			this.drawShadowString("该功能尚未开启", 120, 145, 17, 2310230);
			this.drawBottomButton((byte)2);
			this.drawBottomButton((byte)3);
		}

		this.drawStatusNumber();
	}

	/**
	 * Paints the unit detail panel, whose content depends on GameData.detailMode. Modes 0, 5, 6
	 * and 7 draw the five-row action list behind their overlay, mode 1 shows a hero's stats, mode
	 * 4 shows weapon stats, and modes 2 and 3 show the troop recruiting bar.
	 */
	private void paintDetailPanel() {
		this.drawMenuScreen((byte)23, (byte)3);
		if(GameData.detailMode == 0 || GameData.detailMode == 5 || GameData.detailMode == 6 || GameData.detailMode == 7) {
			byte firstRow;
			if((firstRow = (byte)(GameData.menuCursor - GameData.menuSub)) < 0) {
				firstRow = 0;
			}

			byte endRow;
			if((endRow = (byte)this.actionIcons.length) - firstRow > 5) {
				endRow = (byte)(firstRow + 5);
			} else if(endRow == 0) {
				endRow = 1;
			}

			// The portrait of GameData.lastItem is anchored bottom-left at (37, 115), just above
			// the first list row.
			this.graphics.drawImage(this.portraits[GameData.lastItem], 37, 115, 36);
			this.graphics.setColor(2310230);

			byte row;
			for(row = 0; row < 5; ++row) {
				if (row == GameData.menuSub) {
					drawWideRowFrame(120, 120 + (row * 30), 166, (byte) 1, true);
				} else {
					drawWideRowFrame(120, 120 + (row * 30), 166, (byte) 0, false);
				}
			}

			for(row = firstRow; row < endRow; ++row) {
				if(row < this.actionIcons.length) {
					this.drawMenuLabel(this.actionIcons[row], 49, 120 + 30 * (row - firstRow) + 5, 20);
					// Row 0 shows the hero's level and name, row 1 the attacker morale, and row 2
					// the weapon name chosen by the hero's weapon level in menuCursor2. Rows 3 and
					// 4 show the units in equipSlots[0] and [1].
					if(row == 0) {
						this.graphics.drawImage(this.uiImages[27], 203, 120 + 30 * (row - firstRow), 20);
						this.drawLevel(GameData.cityStats[0][GameData.lastItem], 203, 120 + 30 * (row - firstRow));
						this.drawShadowString(this.heroNames[GameData.lastItem], 107, 120 + 30 * (row - firstRow) + 5, 20, 2310230);
					} else if(row == 1) {
						this.drawNumber((byte)0, GameData.attackerMorale, 107, 120 + 30 * (row - firstRow) + 3 + 5, true);
					} else if(row == 2) {
						byte weaponLevel = GameData.menuCursor2[GameData.lastItem];
						this.drawShadowString(this.weaponNames[GameData.lastItem][weaponLevel], 107, 120 + 30 * (row - firstRow) + 5, 20, 2310230);
					} else {
						this.graphics.drawImage(this.uiImages[27], 203, 120 + 30 * (row - firstRow), 20);
						// A negative slot value means no unit is assigned, so only the empty level
						// frame is shown.
						if(GameData.equipSlots[row - 3] >= 0) {
							this.drawLevel(GameData.cityStats[0][GameData.equipSlots[row - 3]], 203, 120 + 30 * (row - firstRow));
							this.drawShadowString(this.heroNames[GameData.equipSlots[row - 3]], 107, 120 + 30 * (row - firstRow) + 5, 20, 2310230);
						}
					}
				}
			}

			this.graphics.drawImage(this.uiImages[31], 183, 118 - this.gameState.secondTick / 2 % 2, 33);
			this.graphics.drawImage(this.uiImages[32], 183, 270 + this.gameState.secondTick / 2 % 2, 17);
		}

		if(GameData.detailMode == 0) {
			// 行动类型不为 4 时显示返回键
			if(TurnState.plannedAction != null && TurnState.plannedAction[0] != 4) {
				this.drawBottomButton((byte)3);
			}

			this.drawBottomButton((byte)6);
		} else if(GameData.detailMode == 1) {
			// Mode 1 shows stats for the unit at cityIndexes[partyIndex], with weapon bonuses
			// taken from statTable[unit][stat][weaponLevel].
			byte weaponLevel = GameData.menuCursor2[GameData.cityIndexes[GameData.partyIndex]];
			this.graphics.drawImage(this.portraits[GameData.cityIndexes[GameData.partyIndex]], 40, 77, 20);
			this.graphics.drawImage(this.uiImages[31], 80 + 7, 75 - this.gameState.secondTick / 2 % 2, 33);
			this.graphics.drawImage(this.uiImages[32], 80 + 7, 124 + this.gameState.secondTick / 2 % 2, 17);
			this.graphics.setColor(2310230);
			this.drawShadowString(this.heroNames[GameData.cityIndexes[GameData.partyIndex]], 150, 85 - 3 - 5, 20, 2310230);
			this.graphics.drawImage(this.labelImages[10], 150, 108 - 6, 20);
			this.drawNumber((byte)0, GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]], 150 + 5 + this.labelImages[10].getWidth(), 108 - 3, true);
			this.graphics.drawImage(this.labelImages[11], 33 + 7, 155 - 8, 20);
			// Below level 20 the bar reads experience over the level threshold; at level 20 or
			// above it shows threshold over threshold as full.
			if(GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]] < 20) {
				this.drawFraction(GameData.cityStats[1][GameData.cityIndexes[GameData.partyIndex]], 
					GameData.levelThreshold(GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]]), 
					45 + this.labelImages[11].getWidth(), 156 - 6);
			} else {
				this.drawFraction(GameData.levelThreshold(GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]]), 
						GameData.levelThreshold(GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]]), 
					45 + this.labelImages[11].getWidth(), 156 - 6);
			}

			this.graphics.drawImage(this.labelImages[12], 33 + 7, 180 - 8, 20);
			this.drawNumber((byte)0, GameData.calcMoveRange((byte)0, GameData.cityIndexes[GameData.partyIndex], GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]]), 45 + this.labelImages[12].getWidth(), 183 - 8, true);
			this.graphics.drawImage(this.labelImages[15], 145, 180 - 8, 20);
			this.drawNumber((byte)0, GameData.calcMoveBonus(GameData.cityIndexes[GameData.partyIndex], GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]]), 150 + this.labelImages[15].getWidth(), 183 - 8, true);
			this.graphics.drawImage(this.labelImages[13], 40, 197, 20);
			// Attack shows the base value from statValue next to the weapon bonus from statTable
			// row 0. Defense below uses calcDefense with statTable row 1, and the value beside it
			// shows statTable row 2.
			this.drawStatWithBonus(GameData.statValue((byte)0, GameData.cityIndexes[GameData.partyIndex], GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]]), GameData.statTable[GameData.cityIndexes[GameData.partyIndex]][0][weaponLevel], 45 + this.labelImages[13].getWidth(), 200);
			this.graphics.drawImage(this.labelImages[16], 145, 197, 20);
			this.drawBonusStat(GameData.statTable[GameData.cityIndexes[GameData.partyIndex]][2][weaponLevel], 150 + this.labelImages[16].getWidth(), 200);
			this.graphics.drawImage(this.labelImages[14], 40, 222, 20);
			this.drawStatWithBonus(GameData.calcDefense(GameData.cityIndexes[GameData.partyIndex], GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]]), GameData.statTable[GameData.cityIndexes[GameData.partyIndex]][1][weaponLevel], 45 + this.labelImages[14].getWidth(), 225);
			this.drawBottomButton((byte)2);
			this.drawBottomButton((byte)3);
		} else if(GameData.detailMode != 2 && GameData.detailMode != 3) {
			if(GameData.detailMode == 4) {
				byte weaponLevel = GameData.menuCursor2[GameData.lastItem];
				this.drawShadowString(this.weaponNames[GameData.lastItem][weaponLevel], 120, 80, 17, 2310230);
				this.graphics.drawImage(this.labelImages[13], 50, 135, 20);
				// Mode 4 lists the weapon's three statTable values using number style 1 instead of
				// the style 0 used elsewhere.
				this.drawNumber((byte)1, GameData.statTable[GameData.lastItem][0][weaponLevel], 55 + this.labelImages[13].getWidth(), 135, true);
				this.graphics.drawImage(this.labelImages[14], 50, 165, 20);
				this.drawNumber((byte)1, GameData.statTable[GameData.lastItem][1][weaponLevel], 55 + this.labelImages[14].getWidth(), 168, true);
				this.graphics.drawImage(this.labelImages[16], 50, 195, 20);
				this.drawNumber((byte)1, GameData.statTable[GameData.lastItem][2][weaponLevel], 55 + this.labelImages[16].getWidth(), 198, true);
				this.drawWeaponIcon(GameData.lastItem, weaponLevel, 185, 235);
				this.drawBottomButton((byte)3);
			} else if(GameData.detailMode == 5) {
				this.drawDialogBox(135, 240, 50, (byte)0);
				this.drawShadowString("是否返回大地图？", 120, 145, 17, 2310230);
				this.drawBottomButton((byte)0);
				this.drawBottomButton((byte)1);
			} else if(GameData.detailMode == 6) {
				this.drawDialogBox(135, 240, 50, (byte)0);
				this.drawShadowString("点将结束,是否出征？", 120, 145, 17, 2310230);
				this.drawBottomButton((byte)6);
				this.drawBottomButton((byte)3);
			} else if(GameData.detailMode == 7) {
				this.drawDialogBox(135, 240, 50, (byte)2);
				this.drawShadowString("本教学战不可返回。", 120, 145, 17, 2310230);
				this.drawBottomButton((byte)6);
				this.drawBottomButton((byte)3);
			}
		} else {
			this.graphics.drawImage(this.buttonImages2[10], 50, 78 - 3, 20);
			// Centres the level image inside a 53 by 60 slot; the shift applies to the whole
			// difference, so an image 33 wide is offset by (53 - 33) >> 1 = 10 pixels.
			this.graphics.drawImage(this.buttonImages2[GameData.cityLevel], 50 + (53 - this.buttonImages2[GameData.cityLevel].getWidth() >> 1), 
								78 - 3 + (60 - this.buttonImages2[GameData.cityLevel].getHeight() >> 1), 20);
			this.graphics.drawImage(this.buttonImages2[GameData.cityLevel + 5], 118 + 10, 98 - 3, 20);
			this.graphics.drawImage(this.buttonImages2[11], 50, 148 - 3, 20);
			// 按当前值与上限的比例裁剪进度条
			this.graphics.setClip(32 + 40, 153, 113 * GameData.tempHp / GameData.attackerHp, 13);
			this.graphics.drawImage(this.buttonImages2[12], 32 + 40, 153, 20);
			this.graphics.setClip(0, 0, 240, 320);
			// Left and right arrows anchored by vertical centre, bobbing outwards by one pixel in
			// turn.
			this.graphics.drawImage(this.uiImages[33], 8 + 40 - this.gameState.secondTick / 2 % 2, 157, 10);
			this.graphics.drawImage(this.uiImages[34], 170 + 40 + this.gameState.secondTick / 2 % 2, 157, 6);
			this.graphics.drawImage(this.labelImages[7], 10 + 40, 180, 20);
			this.drawFraction(GameData.tempHp, GameData.attackerHp, 80 + 40, 181 + 2);
			this.graphics.drawImage(this.labelImages[23], 10 + 40, 200, 20);
			int cost = 0;
			// The cost is the missing troop count times levelTable[cityLevel][3] * moraleMul[0],
			// divided by levelTable[cityLevel][4] * moraleMul[1] with integer truncation. For
			// example, 40 missing with factors 3 * 1 / (2 * 1) gives 60. When hurt is false and
			// gold is at least tempHp, cost stays 0.
			if(GameData.hurt) {
				cost = (GameData.tempHp - GameData.battleResult) * GameData.levelTable[GameData.cityLevel][3] * GameData.moraleMul[0] / (GameData.levelTable[GameData.cityLevel][4] * GameData.moraleMul[1]);
			} else if(GameData.gold < GameData.tempHp) {
				cost = (GameData.tempHp - GameData.gold) * GameData.levelTable[GameData.cityLevel][3] * GameData.moraleMul[0] / (GameData.levelTable[GameData.cityLevel][4] * GameData.moraleMul[1]);
			}

			// A negative result, when the subtracted amount exceeds tempHp, is shown as 0.
			if(cost >= 0) {
				this.drawNumber((byte)0, cost, 120, 204 - 1, true);
			} else {
				this.drawNumber((byte)0, 0, 120, 204 - 1, true);
			}

			// Mode 2 adds the quick-fill key hint. Mode 3 instead overlays an insufficient-money
			// notice on the same recruiting bar.
			if(GameData.detailMode == 2) {
				this.graphics.setColor(16711680);
				this.graphics.drawString("‘0’键直接招满", 120, 236 - 1, 17);
			} else {
				this.drawDialogBox(135, 240, 50, (byte)0);
				this.drawShadowString("对不起,您的金钱不足！", 120, 145, 17, 2310230);
			}

			this.drawBottomButton((byte)2);
			this.drawBottomButton((byte)3);
		}

		this.drawStatusNumber();
		// In tutorial mode during battle, a hint box is drawn after everything else. Command row
		// 0, column 2 hands off to updateDialog instead of a fixed hint.
		if(GameData.mode == 3 && GameData.battleStarted) {
			if(GameData.commandRow == 0 && GameData.commandCol == 2) {
				updateDialog();
			} else {
				int lines;
				// A single-line hint uses a 50-pixel-high box, and longer hints get 30 pixels per
				// line, so 3 lines give 90.
				if((lines = this.countLines(this.hintMessages[GameData.commandRow][GameData.commandCol], 220)) == 1) {
					this.drawDialogBox(107, 240, 50, (byte)2);
				} else {
					this.drawDialogBox(107, 240, lines * 30, (byte)2);
				}

				this.drawWrappedText(this.hintMessages[GameData.commandRow][GameData.commandCol], 10, 112 + 5, 220, 2310230, 16711680, 16711680);
			}
		}
	}

	/**
	 * Paints the pre-battle info screen for TurnState.plannedAction: target city name and base
	 * morale, our party of heroes down one column, and the first candidate target down the other.
	 * The hpX value then chooses plain buttons, a two-option choice panel, or scrolling dialog
	 * text.
	 */
	private void paintPlayerInfo() {
		drawMenuScreen((byte)23, (byte)3);
		this.graphics.drawImage(this.cityNameImages[this.charMap[TurnState.plannedAction[3]]], 128, 65, 17);
		this.graphics.drawImage(this.labelImages[20], 40, 85, 20);
		this.drawNumber((byte)0, GameData.baseMorale(TurnState.plannedAction[3], (byte)0), 110, 88, true);
		this.graphics.drawImage(this.labelImages[21], 40, 105, 20);
		this.graphics.drawImage(this.labelImages[22], 140, 105, 20);
		// 按行动类型决定双方左右位置
		int ownX = 0;
		int enemyX = 0;
		if(TurnState.plannedAction[0] == 1) {
			enemyX = 40;
			ownX = 140;
		} else if(TurnState.plannedAction[0] == 4) {
			ownX = 40;
			enemyX = 140;
		}

		// Each party member takes a 50-pixel band: a terrain head image chosen through
		// terrainTable and the hero image centred in a 65-pixel column.
		for(byte idx = 0; idx < GameData.cityIndexes.length; ++idx) {
			this.graphics.drawImage(this.headImages[this.gameState.terrainTable[GameData.cityIndexes[idx]]], ownX, 125 + 50 * idx, 20);
			this.graphics.drawImage(this.heroImages[GameData.cityIndexes[idx]], ownX + (65 - this.heroImages[GameData.cityIndexes[idx]].getWidth() >> 1), 160 + 50 * idx, 20);
		}

		this.graphics.drawImage(this.buttonImages2[GameData.cityLevel + 5], ownX, 227, 20);
		this.graphics.drawImage(this.labelImages[25], ownX, 250, 20);
		this.drawNumber((byte)0, GameData.attackerMorale, ownX + 37, 253, true);
		this.graphics.drawImage(this.headImages[this.gameState.terrainTable[GameData.candidateTargets[0]]], enemyX, 125, 20);
		this.graphics.drawImage(this.heroImages[GameData.candidateTargets[0]], enemyX + (65 - this.heroImages[GameData.candidateTargets[0]].getWidth() >> 1), 160, 20);
		// The enemy column uses bonusLevel for its level image and shows GameData.damage in the
		// slot where our side shows attackerMorale.
		this.graphics.drawImage(this.buttonImages2[GameData.bonusLevel + 5], enemyX, 227, 20);
		this.graphics.drawImage(this.labelImages[25], enemyX, 250, 20);
		this.drawNumber((byte)0, GameData.damage, enemyX + 37, 253, true);
		byte option;
		if(this.gameState.hpX == 0) {
			this.drawBottomButton((byte)2);
			this.drawBottomButton((byte)3);
			this.drawStatusNumber();
		} else if(this.gameState.hpX == 1) {
			// Option labels for the choice panel, indexes into buttonImages; hpY is the
			// highlighted option, rows 35 pixels apart.
			byte[] options = new byte[]{15, 16};
			this.drawSidePanel(120, 125, 80);

			for(option = 0; option < 2; ++option) {
				if(option == this.gameState.hpY) {
					this.drawRowFrame(120, 135 + 35 * option, (byte)1, true);
				} else {
					this.drawRowFrame(120, 135 + 35 * option, (byte)0, false);
				}

				this.graphics.drawImage(this.buttonImages[options[option]], 120, 141 + 35 * option, 17);
			}

			this.drawBottomButton((byte)2);
			this.drawBottomButton((byte)3);
			this.drawStatusNumber();
		} else if(this.gameState.hpX == 2) {
			// In mode 2 no buttons or status number are drawn; only the scrolling text area is
			// shown.
			bossTimer = this.drawScrollingText(dialogText, savedValue, 10, 260, 220, 2752767, 16711680, 2310230);
		}

		// This repeats the detail panel's tutorial hint overlay, without the special case for row
		// 0, column 2.
		if(GameData.mode == 3 && GameData.battleStarted) {
			int lines;
			if((lines = this.countLines(this.hintMessages[GameData.commandRow][GameData.commandCol], 220)) == 1) {
				this.drawDialogBox(107, 240, 50, (byte)2);
			} else {
				this.drawDialogBox(107, 240, lines * 30, (byte)2);
			}

			this.drawWrappedText(this.hintMessages[GameData.commandRow][GameData.commandCol], 10, 112 + 5, 220, 2310230, 16711680, 16711680);
		}

	}
}
