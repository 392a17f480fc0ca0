/*
 * Draws several full-screen information pages on a 240x320 canvas: the post-battle result screens,
 * a HUD strip with two numbers and a battle hint panel, an enemy detail page and a recruit page.
 * All drawing goes through the shared graphics field, and per-frame values come from gameState and
 * static GameData fields. descScroll and scrollOffset are changed on every call, so long text
 * scrolls only if these methods run once per repaint. Most pages draw their frame first, then
 * their content, and end with drawBottomButton and drawStatusNumber so those sit on top.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.FightUnit;

public final class Display extends Canvas implements Runnable {

    /**
     * Per-frame state read by every screen: screenState picks the page, secondTick drives blinking
     * and bobbing, and the cursor fields pick highlighted rows.
     */
    private GameData gameState;
    /**
     * Target of every draw call here; it must be set before any of these methods run, and each
     * clipped text block resets its clip to the full 240x320 screen afterwards.
     */
    Graphics graphics;
    /**
     * Used by drawHud to draw uiImages[29] a second time with extra arguments.
     */
    FightUnit spriteDrawer = new FightUnit();
    private long lastTime;
    /** Height of one line of text. */
    int lineHeight;
    int counter;

    private Image[] heroImages;        // per-hero images
    private Image[] standingPortraits; // portrait images
    private Image[] uiImages;          // generic UI images
    private Image[] buttonImages;      // button images
    /**
     * Indexed by GameData.cityLevel and cityLevel + 5, with entry 10 as a frame, on the
     * bandit-camp result page.
     */
    private Image[] buttonImages2;
    private Image[] labelImages;       // stat-label images
    /**
     * Entry 20 is drawn as a label beside the level-threshold number on the hero list.
     */
    private Image[] descImages;
    private static Image[] sharedImages;

    private byte[] eventStringIds = {24, 25, 22, 33, 33, 33};
    private byte[][] eventStringIdMap = {{1, 0}, {2, 3}, {4, 5}};

    private int descScroll;            // vertical scroll offset of the effect description text
    protected int scrollOffset;        // vertical scroll offset of the recruit description text
    /**
     * On screen state 4, true makes the page call updateDialog instead of drawing the bottom
     * button and status number.
     */
    protected static boolean active;

    /**
     * Branches on gameState.screenState: values below 3 share a hero list, and 3 to 10 each have
     * their own page; every branch ends by drawing its own bottom controls.
     */
    private void drawStateScreen() {
        drawMenuScreen((byte) 19, (byte) 12);
        // The early branches return so that none of the later screenState checks runs in the same
        // frame.
        if (gameState.screenState < 3) {
            byte i = 0;
            // k runs one step past the slot array: step 0 draws currentTile, then each equip slot.
            // Negative entries are empty and skipped, and i grows by 50 only for drawn heroes, so
            // rows pack together. For example, currentTile 3 and slots {-1, 5} give rows at y 90
            // and 140.
            for (byte k = 0; k < GameData.equipSlots.length + 1; k++) {
                byte hero;
                if (k == 0)
                    hero = GameData.currentTile;
                else {
                    hero = GameData.equipSlots[k - 1];
                }
                if (hero >= 0) {
                    graphics.drawImage(standingPortraits[gameState.terrainTable[hero]], 27, i + 90, 20);
                    graphics.drawImage(heroImages[hero], 126 + labelImages[11].getWidth(), i + 90, 20);
                    graphics.drawImage(labelImages[11], 124, i + 90 + 15, 20);
                    // A level of 20 or more shows the threshold with a zero second value instead
                    // of the cityStats[1] / counts progress ratio.
                    if (GameData.cityStats[0][hero] >= 20) {
                        drawNumberRatio(GameData.levelThreshold(GameData.cityStats[0][hero]),
                                0, 126 + labelImages[11].getWidth(), i + 90 + 18);
                    } else {
                        drawNumberRatio(GameData.cityStats[1][hero], GameData.counts[hero],
                                126 + labelImages[11].getWidth(), i + 90 + 18);
                    }
                    graphics.drawImage(descImages[20], 126 + labelImages[11].getWidth(), i + 90 + 32, 20);
                    drawNumber((byte) 0, GameData.levelThreshold(GameData.cityStats[0][hero]),
                            134 + labelImages[11].getWidth(), i + 90 + 32, true);
                    i += 50;
                }
            }

            // Anchor 33 is HCENTER|BOTTOM in MIDP Graphics, so the reward line is centred on x 120
            // with its bottom at y 270.
            drawShadowString((new StringBuffer()).append("获得金钱:").append(GameData.reward)
                    .append("金").toString(), 120, 270, 33, 0x234056);
            drawBottomButton((byte) 2);
            drawStatusNumber();
            return;
        }
        if (gameState.screenState == 3) {
            // The hero shown is cityOrder[pathPos]; terrainTable maps a hero index to its portrait
            // index.
            graphics.drawImage(standingPortraits[gameState.terrainTable[gameState.cityOrder[gameState.pathPos]]], 40, 80, 20);
            // Each colour holds for two ticks (secondTick / 2 % 3). For example, tick 5 gives
            // index 2, white.
            int colors[] = {
                    0xff5d37, 0xffad87, 0xffffff
            };
            drawShadowString(heroNames[gameState.cityOrder[gameState.pathPos]], 145, 83, 20, colors[gameState.secondTick / 2 % colors.length]);
            drawShadowString("等级提升", 145, 105, 20, colors[gameState.secondTick / 2 % colors.length]);
            graphics.setColor(0x234056);
            // The current hero gets four stat rows of old versus new value, where the old level is
            // cityCursor[pathPos] and the new one is cityStats[0]. Any other hero gets its level
            // and skill text instead.
            if (gameState.cityOrder[gameState.pathPos] == GameData.currentTile) {
                graphics.drawImage(labelImages[10], 70, 135, 20);
                drawNumberRatio((int) gameState.cityCursor[gameState.pathPos], GameData.cityStats[0][gameState.cityOrder[gameState.pathPos]], 75 + labelImages[10].getWidth(), 138);
                graphics.drawImage(labelImages[12], 70, 160, 20);
                drawNumberRatio(GameData.calcCost((byte) 0, GameData.currentTile, gameState.cityCursor[gameState.pathPos]), GameData.calcCost((byte) 0, GameData.currentTile, GameData.cityStats[0][GameData.currentTile]), 75 + labelImages[12].getWidth(), 163);
                graphics.drawImage(labelImages[13], 70, 185, 20);
                drawNumberRatio(GameData.statValue((byte) 0, GameData.currentTile, gameState.cityCursor[gameState.pathPos]), GameData.statValue((byte) 0, GameData.currentTile, GameData.cityStats[0][GameData.currentTile]), 75 + labelImages[13].getWidth(), 188);
                graphics.drawImage(labelImages[14], 70, 210, 20);
                drawNumberRatio(GameData.calcDefense(GameData.currentTile, gameState.cityCursor[gameState.pathPos]), GameData.calcDefense(GameData.currentTile, GameData.cityStats[0][GameData.currentTile]), 75 + labelImages[14].getWidth(), 213);
                graphics.drawImage(labelImages[15], 70, 235, 20);
                drawNumberRatio(GameData.calcMoveRange(GameData.currentTile, gameState.cityCursor[gameState.pathPos]), GameData.calcMoveRange(GameData.currentTile, GameData.cityStats[0][GameData.currentTile]), 75 + labelImages[15].getWidth(), 238);
            } else {
                graphics.drawImage(labelImages[10], 40, 135, 20);
                drawNumberRatio((int) gameState.cityCursor[gameState.pathPos], GameData.cityStats[0][gameState.cityOrder[gameState.pathPos]], 45 + labelImages[10].getWidth(), 138);
                graphics.drawImage(labelImages[17], 40, 160, 20);
                drawShadowString(SkillEffects.descriptions[gameState.cityOrder[gameState.pathPos]], 50 + labelImages[17].getWidth(), 160, 20, 0x234056);
                // The extra line shows for any non-special skill, and for special skills only when
                // (level - 1) is a multiple of 5. For example, level 6 shows it and level 7 does
                // not.
                if (!SkillEffects.isSpecialSkill(gameState.cityOrder[gameState.pathPos]) || (GameData.cityStats[0][gameState.cityOrder[gameState.pathPos]] - 1) % 5 == 0)
                    drawShadowString("效果提升!", 35, 185, 20, 0x234056);
                // The clip is a window two text lines tall, each line counted as lineHeight + 2,
                // starting at y 210.
                graphics.setClip(0, 210, 240, (lineHeight + 2) << 1);
                // The text's top is placed at 252 - descScroll, so a growing descScroll moves it
                // upward through the window.
                int lines = drawColoredText(SkillEffects.effectDescription(gameState.cityOrder[gameState.pathPos]), 35, 252 - descScroll, 186, 0x234056, 0, 0);
                graphics.setClip(0, 0, 240, 320);
                // Text of one or two lines is held at descScroll 42, which puts its top exactly at
                // the clip top (252 - 42 = 210). Longer text climbs one pixel per frame until
                // descScroll reaches 42 + lines * lineHeight, then wraps to 0 and re-enters from y
                // 252.
                if (lines <= 2)
                    descScroll = 42;
                else if (descScroll < 42 + lines * lineHeight)
                    descScroll++;
                else
                    descScroll = 0;
            }
            drawBottomButton((byte) 2);
            drawStatusNumber();
            return;
        }
        // Captured-general page; the general is targetList[exp2].
        if (gameState.screenState == 4) {
            graphics.setColor(0x234056);
            drawShadowString((new StringBuffer()).append("我军俘虏敌将").append(heroNames[gameState.targetList[gameState.exp2]]).toString(), 128, 70, 17, 0x234056);
            graphics.drawImage(standingPortraits[gameState.terrainTable[gameState.targetList[gameState.exp2]]], 40, 110, 20);
            // standingPortraits[12] is laid over the portrait only for heroes that pass
            // hasSkillFlag.
            if (SkillEffects.hasSkillFlag(gameState.targetList[gameState.exp2]))
                graphics.drawImage(standingPortraits[12], 35, 90, 20);
            drawShadowString(heroNames[gameState.targetList[gameState.exp2]], 165, 110, 20, 0x234056);
            graphics.drawImage(labelImages[10], 165, 135, 20);
            drawNumber((byte) 0, GameData.cityStats[0][gameState.targetList[gameState.exp2]], 175 + labelImages[10].getWidth(), 138, true);
            graphics.drawImage(labelImages[17], 50, 165, 20);
            drawShadowString(SkillEffects.descriptions[gameState.targetList[gameState.exp2]], 60 + labelImages[17].getWidth(), 165, 20, 0x234056);
            // The same two-line scrolling as state 3, moved up 20 px: the clip starts at 190 and
            // the base is 232, so 232 - 42 again lands on the clip top.
            graphics.setClip(0, 190, 240, (lineHeight + 2) << 1);
            int lines;
            if ((lines = drawColoredText(SkillEffects.effectDescription(gameState.targetList[gameState.exp2]), 35, 232 - descScroll, 186, 0x234056, 0, 0)) <= 2)
                descScroll = 42;
            else if (descScroll < 42 + lines * lineHeight)
                descScroll++;
            else
                descScroll = 0;
            graphics.setClip(0, 0, 240, 320);
            // armour picks the sub-menu: 1 gives three options, 4 gives two and 6 gives a notice
            // panel. cursorX marks the highlighted row, rows are 35 px apart and each button image
            // sits 6 px below its selector.
            if (gameState.armour == 1) {
                byte[] options = {
                        19, 20, 21
                };
                drawSidePanel(120, 117, 115);
                for (byte index = 0; index < options.length; index++) {
                    if (index == gameState.cursorX)
                        drawSelector(120, 7 + 120 + index * 35, (byte) 1, true);
                    else
                        drawSelector(120, 7 + 120 + index * 35, (byte) 0, false);
                    graphics.drawImage(buttonImages[options[index]], 120, 7 + 120 + 6 + index * 35, 17);
                }

            } else if (gameState.armour == 4) {
                byte[] options = {
                        20, 21
                };
                drawSidePanel(120, 125, 80);
                for (byte index = 0; index < options.length; index++) {
                    if (index == gameState.cursorX)
                        drawSelector(120, 8 + 127 + index * 35, (byte) 1, true);
                    else
                        drawSelector(120, 8 + 127 + index * 35, (byte) 0, false);
                    graphics.drawImage(buttonImages[options[index]], 120, 8 + 127 + 6 + index * 35, 17);
                }

            } else if (gameState.armour == 6) {
                drawPanelBackground(135, 240, 50, (byte) 2);
                drawShadowString("此武将已归顺我军。", 120, 145, 17, 0x234056);
            }
            // A page showing a dialog hands the frame to updateDialog instead of the normal bottom
            // controls.
            if (!active) {
                drawBottomButton((byte) 2);
                drawStatusNumber();
            } else {
                updateDialog();
            }
            return;
        }
        if (gameState.screenState == 5) {
            graphics.setColor(0x234056);
            drawShadowString("获得新武器", 128, 75, 17, 0x234056);
            // eventList stores pairs: entry cursorY*2 is a hero index and the next entry is an
            // item index for that hero. For example, cursorY 2 reads entries 4 and 5.
            drawShadowString(weaponNames[gameState.eventList[gameState.cursorY << 1]][gameState.eventList[(gameState.cursorY << 1) + 1]], 50, 105, 20, 0x234056);
            graphics.drawImage(labelImages[13], 50, 135, 20);
            // statTable is indexed [hero][stat row][item]; rows 0, 1 and 2 go with labels 13, 14
            // and 16.
            drawSmallNumber2(GameData.statTable[gameState.eventList[gameState.cursorY << 1]][0][gameState.eventList[(gameState.cursorY << 1) + 1]], 55 + labelImages[13].getWidth(), 138);
            graphics.drawImage(labelImages[14], 50, 165, 20);
            drawSmallNumber2(GameData.statTable[gameState.eventList[gameState.cursorY << 1]][1][gameState.eventList[(gameState.cursorY << 1) + 1]], 55 + labelImages[14].getWidth(), 168);
            graphics.drawImage(labelImages[16], 50, 195, 20);
            drawSmallNumber2(GameData.statTable[gameState.eventList[gameState.cursorY << 1]][2][gameState.eventList[(gameState.cursorY << 1) + 1]], 55 + labelImages[16].getWidth(), 198);
            drawNumberPair(gameState.eventList[gameState.cursorY << 1], gameState.eventList[(gameState.cursorY << 1) + 1], 185, 230);
            updateDialog();
        } else if (gameState.screenState == 6) {
            // key that triggers the new skill in battle
            int key = 7;
            // Item values 0/3, 1/4 and 2/5 map to keys 7, 8 and 9. Any other value keeps the
            // default 7; for example, 4 gives key 8.
            if (gameState.eventList[(gameState.cursorY << 1) + 1] == 0 || gameState.eventList[(gameState.cursorY << 1) + 1] == 3)
                key = 7;
            else if (gameState.eventList[(gameState.cursorY << 1) + 1] == 1 || gameState.eventList[(gameState.cursorY << 1) + 1] == 4)
                key = 8;
            else if (gameState.eventList[(gameState.cursorY << 1) + 1] == 2 || gameState.eventList[(gameState.cursorY << 1) + 1] == 5)
                key = 9;
            // The whole sentence is built as one string so drawColoredText can wrap it within 190
            // px.
            drawColoredText((new StringBuffer()).append(heroNames[gameState.eventList[gameState.cursorY << 1]]).append("习得新招式").append(skillNames[gameState.eventList[gameState.cursorY << 1]][gameState.eventList[(gameState.cursorY << 1) + 1]]).append(",战斗中按").append(key).append("键发动").toString(), 35, 100, 190, 0x234056, 0x234056, 0x234056);
            drawBottomButton((byte) 2);
            drawStatusNumber();
        } else if (gameState.screenState == 7) {
            // Same layout as the state-3 current-hero branch, but the previous level is taken as
            // cityStats[0] - 1, so this page fits a gain of exactly one level.
            graphics.drawImage(standingPortraits[gameState.terrainTable[GameData.currentTile]], 40, 80, 20);
            int colors[] = {
                    0xff5d37, 0xffad87, 0xffffff
            };
            drawShadowString(heroNames[GameData.currentTile], 145, 83, 20, colors[gameState.secondTick / 2 % colors.length]);
            drawShadowString("等级提升", 145, 105, 20, colors[gameState.secondTick / 2 % colors.length]);
            graphics.drawImage(labelImages[10], 70, 135, 20);
            drawNumberRatio(GameData.cityStats[0][GameData.currentTile] - 1, GameData.cityStats[0][GameData.currentTile], 75 + labelImages[10].getWidth(), 138);
            graphics.drawImage(labelImages[12], 70, 160, 20);
            drawNumberRatio(GameData.calcCost((byte) 0, GameData.currentTile, GameData.cityStats[0][GameData.currentTile] - 1), GameData.calcCost((byte) 0, GameData.currentTile, GameData.cityStats[0][GameData.currentTile]), 75 + labelImages[12].getWidth(), 163);
            graphics.drawImage(labelImages[13], 70, 185, 20);
            drawNumberRatio(GameData.statValue((byte) 0, GameData.currentTile, GameData.cityStats[0][GameData.currentTile] - 1), GameData.statValue((byte) 0, GameData.currentTile, GameData.cityStats[0][GameData.currentTile]), 75 + labelImages[13].getWidth(), 188);
            graphics.drawImage(labelImages[14], 70, 210, 20);
            drawNumberRatio(GameData.calcDefense(GameData.currentTile, GameData.cityStats[0][GameData.currentTile] - 1), GameData.calcDefense(GameData.currentTile, GameData.cityStats[0][GameData.currentTile]), 75 + labelImages[14].getWidth(), 213);
            graphics.drawImage(labelImages[15], 70, 235, 20);
            drawNumberRatio(GameData.calcMoveRange(GameData.currentTile, GameData.cityStats[0][GameData.currentTile] - 1), GameData.calcMoveRange(GameData.currentTile, GameData.cityStats[0][GameData.currentTile]), 75 + labelImages[15].getWidth(), 238);
            drawBottomButton((byte) 2);
            drawStatusNumber();
        } else if (gameState.screenState == 8) {
            // randomRate is shown as the head count in the sentence.
            drawShadowString((new StringBuffer()).append("剿灭山寨俘获").append(gameState.randomRate).append("人").toString(), 128, 80, 17, 0x234056);
            graphics.drawImage(buttonImages2[GameData.cityLevel + 5], 128, 115, 17);
            graphics.drawImage(buttonImages2[10], 128, 140, 17);
            // Shift binds looser than minus, so this is (60 - height) >> 1, which centres the
            // image in a 60 px band. For example, a 20 px image lands at y 160.
            graphics.drawImage(buttonImages2[GameData.cityLevel], 128, 140 + (60 - buttonImages2[GameData.cityLevel].getHeight() >> 1), 17);
            drawBottomButton((byte) 2);
            drawStatusNumber();
        } else if (gameState.screenState == 9) {
            drawShadowString("剿灭山寨获得金钱", 128, 80, 17, 0x234056);
            // moveCounter is the amount drawn, centred at y 140.
            drawCenteredNumber(gameState.moveCounter, 140);
            drawBottomButton((byte) 2);
            drawStatusNumber();
        } else if (gameState.screenState == 10) {
            graphics.setColor(0x234056);
            // Camp-leader page; it always uses targetList[0].
            drawShadowString((new StringBuffer()).append("招降寨主").append(heroNames[gameState.targetList[0]]).toString(), 128, 70, 17, 0x234056);
            graphics.drawImage(standingPortraits[gameState.terrainTable[gameState.targetList[0]]], 40, 100, 20);
            drawShadowString(heroNames[gameState.targetList[0]], 145, 100, 20, 0x234056);
            graphics.drawImage(labelImages[10], 145, 125, 20);
            drawNumber((byte) 0, GameData.cityStats[0][gameState.targetList[0]], 155 + labelImages[10].getWidth(), 128, true);
            graphics.drawImage(labelImages[17], 50, 155, 20);
            drawShadowString(SkillEffects.descriptions[gameState.targetList[0]], 60 + labelImages[17].getWidth(), 155, 20, 0x234056);
            graphics.setClip(0, 190, 240, (lineHeight + 2) << 1);
            int lines;
            // Same scrolling rule as the captured-general page, with the same clip and base.
            if ((lines = drawColoredText(SkillEffects.effectDescription(gameState.targetList[0]), 35, 232 - descScroll, 186, 0x234056, 0, 0)) <= 2)
                descScroll = 42;
            else if (descScroll < 42 + lines * lineHeight)
                descScroll++;
            else
                descScroll = 0;
            graphics.setClip(0, 0, 240, 320);
            drawBottomButton((byte) 2);
            drawStatusNumber();
        }
    }

    /**
     * The background is the Sensor image, except while pendingState is 5. Then the whole screen
     * flashes white and red, two ticks per colour (secondTick % 4 < 2 gives white).
     */
    private void drawHud() {
        int i = 0;
        if (GameData.pendingState != 5)
            graphics.drawImage(Sensor.backgroundImage, 0, 0, 20);
        else {
            if (gameState.secondTick % 4 < 2)
                graphics.setColor(0xffffff);
            else
                graphics.setColor(0xff0000);
            graphics.fillRect(0, 0, 240, 320);
        }
        gameState.battle.releasePlayers();
        Display self = this;
        graphics.drawImage(uiImages[18], 0, 0, 20);
        self.graphics.drawImage(uiImages[29], 0, 0, 20);
        self.spriteDrawer.draw(uiImages[29], 121, 25, 3, 40);
        // Each character of the number is parsed back to a digit to pick digitImages 0 to 9, so
        // both timingPair values must be non-negative. Digits are 8 px apart starting at x 22.
        String s = String.valueOf(Planner.timingPair[0]);
        for (byte pos = 0; pos < s.length(); pos++)
            self.graphics.drawImage(Sensor.digitImages[Integer.valueOf(String.valueOf(s.charAt(pos))).intValue()], 22 + (pos << 3), 5, 20);

        // Layout example: timingPair[0] = 125 puts digits at 22, 30 and 38. The separator image 10
        // goes at 22 + 24 + 2 = 48, the second number starts 25 px later at 73, and image 11
        // follows 2 px after its last digit.
        i += 22 + ((s.length() << 3) + 2);
        self.graphics.drawImage(Sensor.digitImages[10], i, 5, 20);
        i += 25;
        s = String.valueOf(Planner.timingPair[1]);
        for (byte pos = 0; pos < s.length(); pos++)
            self.graphics.drawImage(Sensor.digitImages[Integer.valueOf(String.valueOf(s.charAt(pos))).intValue()], i + (pos << 3), 5, 20);

        i += (s.length() << 3) + 2;
        self.graphics.drawImage(Sensor.digitImages[11], i, 5, 20);
    }

    /**
     * The HUD always comes first so the dialog and hint panel draw over it.
     */
    private void drawBattleOverlay() {
        drawHud();
        if (GameData.pendingState == 3)
            updateDialog();
        // A hint panel appears only in mode 3 once the battle has started. One line gets a 50 px
        // panel, otherwise 30 px per line; for example, 3 lines give 90 px.
        if (GameData.mode == 3 && GameData.battleStarted) {
            int i = countLines(hintMessages[GameData.commandRow][GameData.commandCol], 220);
            if (i == 1)
                drawPanelBackground(115, 240, 50, (byte) 2);
            else
                drawPanelBackground(115, 240, 30 * i, (byte) 2);
            drawColoredText(hintMessages[GameData.commandRow][GameData.commandCol], 10, 125, 220, 0x234056, 0xff0000, 0xff0000);
        }
    }

    /**
     * Shows the enemy actor at GameData.cityId; its spareByte is used as the hero index and
     * weaponIndex selects the statTable column.
     */
    private void drawDetailScreen() {
        drawMenuScreen((byte) 23, (byte) 23);
        graphics.drawImage(standingPortraits[Battle.enemyActors[GameData.cityId].spareByte], 40, 77, 20);
        // The up and down arrows appear only when there is more than one entry, and bob by 1 px
        // every two ticks.
        if (GameData.cityGrid.length > 1) {
            graphics.drawImage(uiImages[31], 87, 75 - gameState.secondTick / 2 % 2, 33);
            graphics.drawImage(uiImages[32], 87, 124 + gameState.secondTick / 2 % 2, 17);
        }
        graphics.setColor(0x234056);
        drawShadowString(heroNames[Battle.enemyActors[GameData.cityId].spareByte], 150, 77, 20, 0x234056);
        graphics.drawImage(labelImages[10], 150, 102, 20);
        drawNumber((byte) 0, GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte], 155 + labelImages[10].getWidth(), 105, true);
        graphics.drawImage(labelImages[11], 40, 147, 20);
        // Below level 20 the experience pair is progress over threshold; at 20 or above both sides
        // show the threshold.
        if (GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte] < 20)
            drawNumberPair(GameData.cityStats[1][Battle.enemyActors[GameData.cityId].spareByte], GameData.levelThreshold(GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte]), 45 + labelImages[11].getWidth(), 150);
        else
            drawNumberPair(GameData.levelThreshold(GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte]), GameData.levelThreshold(GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte]), 45 + labelImages[11].getWidth(), 150);
        graphics.drawImage(labelImages[12], 40, 172, 20);
        drawNumber((byte) 0, GameData.calcCost((byte) 0, Battle.enemyActors[GameData.cityId].spareByte, GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte]), 45 + labelImages[12].getWidth(), 175, true);
        graphics.drawImage(labelImages[15], 145, 172, 20);
        drawNumber((byte) 0, GameData.calcMoveRange(Battle.enemyActors[GameData.cityId].spareByte, GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte]), 150 + labelImages[15].getWidth(), 175, true);
        graphics.drawImage(labelImages[13], 40, 197, 20);
        // Attack and defense are shown as the level-derived value next to the weapon's table
        // value.
        drawNumberRatio(GameData.statValue((byte) 0, Battle.enemyActors[GameData.cityId].spareByte, GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte]), GameData.statTable[Battle.enemyActors[GameData.cityId].spareByte][0][Battle.enemyActors[GameData.cityId].weaponIndex], 45 + labelImages[13].getWidth(), 200);
        graphics.drawImage(labelImages[16], 145, 197, 20);
        drawSmallNumber2(GameData.statTable[Battle.enemyActors[GameData.cityId].spareByte][2][Battle.enemyActors[GameData.cityId].weaponIndex], 150 + labelImages[16].getWidth(), 200);
        graphics.drawImage(labelImages[14], 40, 222, 20);
        drawNumberRatio(GameData.calcDefense(Battle.enemyActors[GameData.cityId].spareByte, GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte]), GameData.statTable[Battle.enemyActors[GameData.cityId].spareByte][1][Battle.enemyActors[GameData.cityId].weaponIndex], 45 + labelImages[14].getWidth(), 225);
        // Same hint-panel rule as drawBattleOverlay, raised 8 px to fit this layout.
        if (GameData.mode == 3 && GameData.battleStarted) {
            int i = countLines(hintMessages[GameData.commandRow][GameData.commandCol], 220);
            if (i == 1)
                drawPanelBackground(107, 240, 50, (byte) 2);
            else
                drawPanelBackground(107, 240, 30 * i, (byte) 2);
            drawColoredText(hintMessages[GameData.commandRow][GameData.commandCol], 10, 117, 220, 0x234056, 0xff0000, 0xff0000);
        }
        drawBottomButton((byte) 2);
        drawStatusNumber();
    }


    /**
     * Always draws three selector rows, 30 px apart from y 85. blockedCards may be null or shorter
     * than three, and rows without a card show only their frame.
     */
    private void drawRecruitScreen() {
        drawMenuScreen((byte) 21, (byte) 18);
        for (byte row = 0; row < 3; row++) {
            if (row == GameData.recruitCursor)
                drawSelector(120, 85 + row * 30, (byte) 1, true);
            else
                drawSelector(120, 85 + row * 30, (byte) 0, false);
            graphics.drawImage(uiImages[27], 160, 85 + row * 30, 20);
            if (GameData.blockedCards != null && row < GameData.blockedCards.length) {
                drawSmallNumber(GameData.cityStats[0][GameData.blockedCards[row]], 160, 85 + row * 30);
                drawShadowString(heroNames[GameData.blockedCards[row]], 120, 85 + row * 30 + 3, 17, 0x234056);
            }
        }

        // The scroll arrows appear only when there is more than one card to step through.
        if (GameData.blockedCards != null && GameData.blockedCards.length > 1) {
            graphics.drawImage(uiImages[31], 120, 81 - gameState.secondTick / 2 % 2, 33);
            graphics.drawImage(uiImages[32], 120, 177 + gameState.secondTick / 2 % 2, 17);
        }
        drawPanelBackground(225, 240, 59, (byte) 0);
        // Reading blockedCards[recruitCursor] requires recruitCursor to be within the array
        // whenever it is non-empty.
        if (GameData.blockedCards != null && GameData.blockedCards.length > 0) {
            graphics.setClip(20, 229, 200, 51);
            int i;
            // The 51 px window starts at y 229 and the text base is 280, so a scrollOffset of 51
            // puts short text at the window top. Longer text climbs one pixel per frame and wraps
            // to lineHeight rather than 0, so it restarts one line below the window.
            if ((i = drawColoredText((new StringBuffer()).append(SkillEffects.effectDescription(GameData.blockedCards[GameData.recruitCursor])).append("需要").append(GameData.baseCost(GameData.blockedCards[GameData.recruitCursor])).append("金。").toString(), 20, 280 - scrollOffset, 200, 0x234056, 0, 0)) <= 2)
                scrollOffset = 51;
            else if (scrollOffset < 51 + i * lineHeight)
                scrollOffset++;
            else
                scrollOffset = lineHeight;
            graphics.setClip(0, 0, 240, 320);
        }

        // recruitState 1 to 3 each overlay one message panel: 1 is the one-per-turn limit notice,
        // 2 is a cost confirmation and 3 is the not-enough-money notice.
        if (GameData.recruitState == 1) {
            drawPanelBackground(135, 240, 50, (byte) 2);
            graphics.setColor(0x234056);
            drawShadowString("一回合只能招募一名副将", 120, 145, 17, 0x234056);
        } else if (GameData.recruitState == 2) {
            drawPanelBackground(135, 240, 50, (byte) 0);
            graphics.setColor(0x234056);
            drawShadowString((new StringBuffer()).append("需要").append(GameData.baseCost(GameData.blockedCards[GameData.recruitCursor])).append("金,是否招募?").toString(), 120, 145, 17, 0x234056);
        } else if (GameData.recruitState == 3) {
            drawPanelBackground(135, 240, 50, (byte) 0);
            graphics.setColor(0x234056);
            drawShadowString("您的金钱不足!", 120, 145, 17, 0x234056);
        }
        // Only the confirmation state uses button pair 0 and 1; every other state shows pair 2 and
        // 3.
        if (GameData.recruitState == 2) {
            drawBottomButton((byte) 0);
            drawBottomButton((byte) 1);
        } else {
            drawBottomButton((byte) 2);
            drawBottomButton((byte) 3);
        }
        drawStatusNumber();
    }

}
