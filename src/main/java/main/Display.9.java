/*
 * Draws the game's menu and info screens on a MIDP Canvas and manages the weapon sprite sheets
 * those screens use. Each draw method paints through the shared graphics field. Several of them
 * use the 240x320 screen size directly, both in their coordinates and when they reset the clip.
 * Scroll offsets for long text live in the level and frameCount fields, which carry over between
 * repaints. setCityDescription must run before menu state 0 shows cityText, and loadWeaponImages
 * must fill the static imageBank before drawPortraitSprites draws from it.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.ArrayUtil;
import unnamed.SpriteDrawer;

public final class Display extends Canvas implements Runnable {
    private GameData gameState;
    /**
     * Every draw method here writes through this field without a null check, so it must hold a
     * Graphics before any of them runs.
     */
    Graphics graphics;
    SpriteDrawer spriteDrawer = new SpriteDrawer();
    /**
     * Pixel step for one text line. It sets the scroll limits in drawOfficerList and
     * drawMenuByState and is also the value the scroll offsets wrap back to.
     */
    int lineHeight;
    int stateValue;
    private Image[] portraits;
    private Image[] badges;
    private byte[] iconOffsets = {24, 25, 22, 33, 33, 33};
    /**
     * drawPortraitSprites picks a row with the weapon frame set and a column with secondTick,
     * which yields an effect layout index. For example, frame set 2 at tick 7 gives 7 % 4 = 3, so
     * the index is 10.
     */
    private byte[][] buttonMap = {{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}, {12, 13, 14, 15}};
    /**
     * Each row holds the four numbers passed to drawSprite right after the weapon sheet image. A
     * row is chosen by element 0 of a frameLayouts part.
     */
    private byte[][] spriteRects = {{0, 0, 23, 98}, {0, 0, 33, 76}, {0, 1, 76, 21}, {6, 0, 27, 69}, {0, 39, 26, 39},
            {41, 0, 65, 33}, {0, 33, 46, 3}};
    /**
     * Indexed by weapon type 0 to 5; each part is {spriteRects row, drawSprite flag, x offset from
     * 185, y offset from y}. For example, type 0 draws rect 5 at (168, y-39) and rect 6 at (186,
     * y-53).
     */
    private byte[][][] frameLayouts = {{{5, 6, -17, -39}, {6, 5, 1, -53}}, {{4, 0, -13, -77}}, {{0, 0, -11, -104}},
            {{1, 0, -16, -94}}, {{2, 5, 10, -96}}, {{3, 0, -13, -97}}};
    /**
     * Static, so it is shared by every Display. It is indexed [weapon type][frame set], and
     * loadWeaponImages fills only the two rows that belong to the current chapter.
     */
    private static Image[][] imageBank;
    private Image[] bannerImages;
    /**
     * Scroll offset for the officer description text in drawOfficerList; it is kept between
     * frames.
     */
    protected int level;
    private String cityText;
    /**
     * Scroll offset for cityText in menu state 0. setCityDescription resets it whenever the text
     * changes.
     */
    private int frameCount;
    boolean menuVisible = false;
    private static boolean initialized;
    private static byte gameMode;
    private Image[] skillImages;
    private Image[] panelImages;
    private Image[] frameImages;
    private Image[] heroImages;
    private static int savedValue;
    private static int bossTimer;
    private static String dialogText;
    protected static boolean active;
    private Image[] uiImages;
    protected Image[] cityNameImages;
    private Image[] buttonImages2;
    private Image[] badgeImages;
    private Image[] labelImages;
    /**
     * Maps Planner.plannedAction[3] to an index into cityNameImages. Several inputs share image 1.
     */
    byte[] charMap = {0, 1, 2, 3, 4, 27, 14, 19, 1, 8, 25, 1, 29, 9, 17, 10, 21, 26, 31, 12, 18, 32, 1, 33, 13, 11, 20, 7,
            1, 23, 30, 24, 1, 6, 22, 5, 28, 16, 15};

    private void drawCityInfo() {
        drawMenuScreen((byte) 23, (byte) -1);
        graphics.drawImage(cityNameImages[charMap[Planner.plannedAction[3]]], 128, 70, 17);
        byte[] leftUnits = null;
        byte[] rightUnits = null;
        int leftValue = 0;
        int leftMax = 0;
        int rightValue = 0;
        int rightMax = 0;
        // For action 1, the single candidate target goes on the left with damage and atkValue, and
        // cityIndexes go on the right with morale and hp. Action 4 swaps the two sides.
        if (Planner.plannedAction[0] == 1) {
            leftUnits = new byte[]{GameData.candidateTargets[0]};
            rightUnits = GameData.cityIndexes;
            leftValue = GameData.damage;
            leftMax = GameData.atkValue;
            rightValue = GameData.attackerMorale;
            rightMax = GameData.attackerHp;
        } else if (Planner.plannedAction[0] == 4) {
            leftUnits = GameData.cityIndexes;
            rightUnits = new byte[]{GameData.candidateTargets[0]};
            rightValue = GameData.damage;
            rightMax = GameData.atkValue;
            leftValue = GameData.attackerMorale;
            leftMax = GameData.attackerHp;
        }

        // A max of zero or less becomes 100, so the bar width division below never divides by
        // zero.
        if (leftMax <= 0) {
            leftMax = 100;
        }

        if (rightMax <= 0) {
            rightMax = 100;
        }

        graphics.drawImage(labelImages[21], 45, 92, 20);

        byte index;
        for (index = 0; index < leftUnits.length; ++index) {
            // Hero portraits sit 43 px apart starting at x 115, in the row beside the label.
            graphics.drawImage(heroImages[leftUnits[index]], 115 + index * 43, 93, 20);
        }

        graphics.drawImage(labelImages[25], 45, 114, 20);
        drawNumber((byte) 0, leftValue, 82, 117, true);
        graphics.drawImage(buttonImages2[11], 45, 136, 20);
        // The clip width shows only part of the 113 px bar image. For example, value 30 with max
        // 60 gives 30*113/60 = 56 px.
        graphics.setClip(67, 144, leftValue * 113 / leftMax, 13);
        graphics.drawImage(buttonImages2[12], 67, 144, 20);
        // Restores the full-screen clip; otherwise every later draw would be cut to the bar
        // rectangle.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(labelImages[22], 45, 168, 20);

        for (index = 0; index < rightUnits.length; ++index) {
            graphics.drawImage(heroImages[rightUnits[index]], 115 + index * 43, 169, 20);
        }

        graphics.drawImage(labelImages[25], 45, 190, 20);
        drawNumber((byte) 0, rightValue, 82, 193, true);
        graphics.drawImage(buttonImages2[11], 45, 212, 20);
        graphics.setClip(67, 220, rightValue * 113 / rightMax, 13);
        graphics.drawImage(buttonImages2[12], 67, 220, 20);
        graphics.setClip(0, 0, 240, 320);
        // The wrapped dialog is drawn only when text is set and the active flag is on, and its
        // return value is stored in bossTimer.
        if (dialogText != null && active) bossTimer = drawWrappedText(dialogText, savedValue, 10, 260, 220, 2752767, 16711680, 2310230);
    }

    private void drawPortraitSprites(byte weaponType, byte levelIndex, int x, int y) {
        byte frameSet = Battle.weaponFrameByLevel[levelIndex];
        // The animation frame cycles with secondTick modulo the row length. For example, tick 10
        // with a 4-entry row gives frame 2.
        byte frame = (byte) (gameState.secondTick % buttonMap[frameSet].length);

        // 先绘制武器特效帧，再绘制武器图块
        int part;
        // Each effect part reads a rect row through its element 0, using entries 1 to 4 of that
        // row, then a flag and x/y offsets. It draws from bannerImages[0], so loadWeaponImages
        // must have run first.
        for (part = 0; part < effectLayouts[buttonMap[frameSet][frame]].length; ++part) {
            spriteDrawer.drawSprite(bannerImages[0], effectRects[effectLayouts[buttonMap[frameSet][frame]][part][0]][1], effectRects[effectLayouts[buttonMap[frameSet][frame]][part][0]][2], effectRects[effectLayouts[buttonMap[frameSet][frame]][part][0]][3], effectRects[effectLayouts[buttonMap[frameSet][frame]][part][0]][4], effectLayouts[buttonMap[frameSet][frame]][part][1], 185 + effectLayouts[buttonMap[frameSet][frame]][part][2], y + effectLayouts[buttonMap[frameSet][frame]][part][3]);
        }

        // Reads imageBank[weaponType][frameSet], which is null unless the current chapter loaded
        // that weapon type.
        for (part = 0; part < frameLayouts[weaponType].length; ++part) {
            spriteDrawer.drawSprite(imageBank[weaponType][frameSet], spriteRects[frameLayouts[weaponType][part][0]][0], spriteRects[frameLayouts[weaponType][part][0]][1], spriteRects[frameLayouts[weaponType][part][0]][2], spriteRects[frameLayouts[weaponType][part][0]][3], frameLayouts[weaponType][part][1], 185 + frameLayouts[weaponType][part][2], y + frameLayouts[weaponType][part][3]);
        }
    }

    protected final void loadWeaponImages() {
        // Loads only while the static bank is empty, so chapter changes take effect only after
        // releaseWeaponImages. Chapters 0/3 load types 0 and 1, 1/4 load types 2 and 3, and 2/5
        // load types 4 and 5, each with Battle.maxLevel frames. Any other chapter leaves all rows
        // null.
        if (imageBank == null) {
            imageBank = new Image[6][];
            switch (GameData.chapter) {
                case 0:
                case 3:
                    imageBank[0] = ArrayUtil.loadImages("/weapon/0", Battle.maxLevel);
                    imageBank[1] = ArrayUtil.loadImages("/weapon/1", Battle.maxLevel);
                    break;
                case 1:
                case 4:
                    imageBank[2] = ArrayUtil.loadImages("/weapon/2", Battle.maxLevel);
                    imageBank[3] = ArrayUtil.loadImages("/weapon/3", Battle.maxLevel);
                    break;
                case 2:
                case 5:
                    imageBank[4] = ArrayUtil.loadImages("/weapon/4", Battle.maxLevel);
                    imageBank[5] = ArrayUtil.loadImages("/weapon/5", Battle.maxLevel);
            }
        }
        // A single image that drawPortraitSprites uses as the effect sheet through
        // bannerImages[0].
        if (bannerImages == null) bannerImages = ArrayUtil.loadImages("/weapon/weaponTeXiao", 1);
    }

    protected final void releaseWeaponImages() {
        // Nulls each image before dropping the array, then calls ArrayUtil.releaseImages once per
        // freed array. Once both fields are null, a repeated call does nothing.
        if (imageBank != null) {
            for (short i = 0; i < imageBank.length; ++i) {
                if (imageBank[i] != null) {
                    for (short j = 0; j < imageBank[i].length; ++j) imageBank[i][j] = null;
                }
            }
            imageBank = null;
            ArrayUtil.releaseImages();
        }
        if (bannerImages != null) {
            for (short i = 0; i < bannerImages.length; ++i) bannerImages[i] = null;
            bannerImages = null;
            ArrayUtil.releaseImages();
        }
    }

    private void drawOfficerList() {
        drawMenuScreen((byte) 21, (byte) 4);
        byte first;
        // The first visible row is bagCursor minus bagSub, clamped to 0. Five rows show at most.
        // For example, with 9 entries and first 3, 9-3 = 6 > 5 gives last 8; with first 4, last
        // stays 9.
        if ((first = (byte) (GameData.bagCursor - GameData.bagSub)) < 0) first = 0;
        byte last;
        if ((last = (byte) GameData.bagList.length) - first > 5) last = (byte) (first + 5);
        else if (last == 0) last = (byte) 1;
        if (GameData.bagList.length > 0) {
            for (byte row = first; row < last; ++row) {
                // A negative bagList entry is an empty slot and is drawn as "(空)". The badge
                // appears only for a filled slot with a nonzero lootTable entry.
                if (GameData.bagList[row] >= 0 && gameState.lootTable[GameData.bagList[row]] != 0)
                    graphics.drawImage(badgeImages[22], 77, 75 + 30 * (row - first) + 3, 24);

                // Rows are 30 px apart starting at y 75. Only the cursor row gets the highlighted
                // selector.
                if (row == GameData.bagCursor) {
                    drawSelector(120, 75 + 30 * (row - first), (byte) 1, true);
                } else {
                    drawSelector(120, 75 + 30 * (row - first), (byte) 0, false);
                }
                if (GameData.bagList[row] >= 0) {
                    graphics.drawImage(uiImages[27], 160, 75 + 30 * (row - first), 20);
                    drawSmallNumber(GameData.cityStats[0][GameData.bagList[row]], 160, 75 + 30 * (row - first));
                    drawShadowString(heroNames[GameData.bagList[row]], 120, 75 + 30 * (row - first) + 3, 17, 2310230);
                } else {
                    drawShadowString("(空)", 120, 75 + 30 * (row - first) + 3, 17, 2310230);
                }
            }
        }

        if (GameData.bagList.length > 1) {
            // The up and down arrows move 1 px as secondTick/2 % 2 switches between 0 and 1 every
            // two ticks.
            graphics.drawImage(uiImages[31], 120, 73 - gameState.secondTick / 2 % 2, 33);
            graphics.drawImage(uiImages[32], 120, 225 + gameState.secondTick / 2 % 2, 17);
        }

        drawPanelBackground(235, 240, 55, (byte) 0);
        // Cursor 0 is the "no officer" choice, so it shows fixed text instead of a hero
        // description.
        if (GameData.bagCursor == 0) {
            drawColoredText("不带领副将。", 20, 240, 200, 2310230, 0, 0);
        } else {
            int offset = 0;
            graphics.setClip(20, 239, 200, 47);
            // 文字超过两行时循环滚动
            int lineCount;
            // The text is drawn at 286 - level inside a 47 px clip. With two lines or fewer, level
            // stays at 47, which puts the text at the clip top, y 239. With more lines, level
            // grows by one each frame up to lineCount*lineHeight+47 and then wraps to lineHeight.
            // For example, with lineHeight 20 and 4 lines, it climbs to 127.
            if ((lineCount = drawColoredText(SkillEffects.heroName(GameData.bagList[GameData.bagCursor]), 20, 286 - level, 200, 2310230, 0, 0)) <= 2) {
                level = 47;
            } else if (level < lineCount * lineHeight + 47) {
                ++level;
            } else {
                level = lineHeight;
            }

            graphics.setClip(0, 0, 240, 320);
        }

        if (GameData.mode == 3 && GameData.battleStarted) {
            int hintLines;
            // The hint panel is 50 px tall for one line, otherwise 30 px per line. It appears only
            // in mode 3 once the battle has started.
            if ((hintLines = countLines(hintMessages[GameData.commandRow][GameData.commandCol], 220)) == 1) {
                drawPanelBackground(110, 240, 50, (byte) 2);
            } else {
                drawPanelBackground(110, 240, hintLines * 30, (byte) 2);
            }
            drawColoredText(hintMessages[GameData.commandRow][GameData.commandCol], 10, 120, 220, 2310230, 16711680, 16711680);
        }
        drawBottomButton((byte) 2);
        drawBottomButton((byte) 3);
        drawStatusNumber();
    }

    private void drawMenuByState() {
        drawHud();
        switch (GameData.menuAction) {
            case 0:
                if (GameData.mode == 3 && GameData.battleStarted) {
                    int hintLines;
                    // Command row 13 places the hint panel at y 107 instead of 130.
                    if (GameData.commandRow == 13) {
                        if ((hintLines = countLines(hintMessages[GameData.commandRow][GameData.commandCol], 220)) == 1) {
                            drawPanelBackground(107, 240, 50, (byte) 2);
                        } else {
                            drawPanelBackground(107, 240, hintLines * 30, (byte) 2);
                        }
                        drawColoredText(hintMessages[GameData.commandRow][GameData.commandCol], 10, 117, 220, 2310230, 16711680, 16711680);
                    } else {
                        if ((hintLines = countLines(hintMessages[GameData.commandRow][GameData.commandCol], 220)) == 1) {
                            drawPanelBackground(130, 240, 50, (byte) 2);
                        } else {
                            drawPanelBackground(130, 240, hintLines * 30, (byte) 2);
                        }
                        drawColoredText(hintMessages[GameData.commandRow][GameData.commandCol], 10, 140, 220, 2310230, 16711680, 16711680);
                    }
                } else {
                    drawPanelBackground(230, 240, 60, (byte) 0);
                    int offsetX = 0;
                    int offsetY = 0;
                    graphics.setClip(20, 234, 200, 52);
                    // 文字超过两行时循环滚动
                    int lineCount;
                    // Uses the same scrolling scheme as drawOfficerList, but with frameCount and a
                    // 52 px clip starting at y 234.
                    if ((lineCount = drawColoredText(cityText, 20, 286 - frameCount, 200, 2310230, 0, 0)) <= 2) {
                        frameCount = 52;
                    } else if (frameCount < lineCount * lineHeight + 52) {
                        ++frameCount;
                    } else {
                        frameCount = lineHeight;
                    }

                    graphics.setClip(0, 0, 240, 320);
                }
                drawBottomButton((byte) 5);
                drawBottomButton((byte) 4);
                break;
            case 1: {
                // The items are 35 px apart and centred vertically: the top is (320 - n*35) >> 1,
                // since minus binds tighter than the shift. For example, 4 items give a top of 90
                // with selectors at 100, 135 and so on.
                drawSidePanel(120, 320 - Sensor.menuIds.length * 35 >> 1, Sensor.menuIds.length * 35 + 10);
                for (byte item = 0; item < Sensor.menuIds.length; ++item) {
                    if (item == GameData.menuSelect) {
                        drawSelector(120, (320 - Sensor.menuIds.length * 35 >> 1) + 10 + item * 35, (byte) 1, true);
                    } else {
                        drawSelector(120, (320 - Sensor.menuIds.length * 35 >> 1) + 10 + item * 35, (byte) 0, false);
                    }
                    byte iconIndex = Sensor.menuIds[item];
                    // Menu id 8 reuses icon 4.
                    if (iconIndex == 8) iconIndex = 4;
                    graphics.drawImage(Sensor.menuIcons[iconIndex], 120, (320 - Sensor.menuIds.length * 35 >> 1) + 16 + item * 35, 17);
                }

                if (GameData.mode == 3 && GameData.battleStarted) {
                    int hintLines;
                    if ((hintLines = countLines(hintMessages[GameData.commandRow][GameData.commandCol], 220)) == 1) {
                        drawPanelBackground(115, 240, 50, (byte) 2);
                    } else {
                        drawPanelBackground(115, 240, hintLines * 30, (byte) 2);
                    }
                    drawColoredText(hintMessages[GameData.commandRow][GameData.commandCol], 10, 125, 220, 2310230, 16711680, 16711680);
                }
                drawBottomButton((byte) 2);
                drawBottomButton((byte) 3);
            }
            break;
            case 2:
                drawPanelBackground(95, 240, 130, (byte) 0);
                drawColoredText("有主将等级达到兵力升级要求，兵种是否升级？|升级兵力可使士兵在兵战中威力更强。", 10, 105, 220, 2310230, 16711680, 16711680);
                drawBottomButton((byte) 0);
                drawBottomButton((byte) 1);
                break;
            case 3:
                drawPanelBackground(125, 240, 70, (byte) 0);
                drawColoredText("可在*右软键#的*内政#菜单中选择兵种升级。", 10, 135, 220, 2310230, 16711680, 16711680);
                drawBottomButton((byte) 3);
        }
    }

    protected final void setCityDescription(byte cityId) {
        // Restarts the scroll for the new text. Menu state 0 then pins it at 52 if the text fits
        // in two lines.
        this.frameCount = lineHeight;
        Unit owner;
        // A city with no group gets the empty-city text, and a city owned by activeGroup gets the
        // fort text. Any other owner's name is read from heroNames at that group's index.
        if ((owner = GameData.findGroupOf(cityId)) != null) {
            if (owner.equals(GameData.activeGroup)) {
                cityText = "山寨，剿灭山寨有机会招降其寨主！";
            } else {
                Object holder = null;
                String weaponText = "";
                String description = null;
                // Cities 9, 4, 16, 37 and 21 have fixed descriptions. A city with priceTable 1700
                // picks one of two texts at 50% odds on every call, and all others show only the
                // owner.
                if (cityId == 9) description = "长安，现属" + GameData.heroNames[GameData.indexOfGroup(owner)] + "，汉朝旧都，辉煌一时。";
                else if (cityId == 4) description = "成都，现属" + GameData.heroNames[GameData.indexOfGroup(owner)] + "，蜀地重镇，物产丰富，易守难攻。";
                else if (cityId == 16) description = "洛阳，现属" + GameData.heroNames[GameData.indexOfGroup(owner)] + "，东汉旧都，乃中原第一城！";
                else if (cityId == 37) description = "建业，现属" + GameData.heroNames[GameData.indexOfGroup(owner)] + "，东吴新都，坐拥江滨，气势不凡！";
                else if (cityId == 21) description = "许昌，现属" + GameData.heroNames[GameData.indexOfGroup(owner)] + "，曹氏迁都至此，如今堪比洛阳！";
                else if (GameData.priceTable[cityId] == 1700) {
                    if (ArrayUtil.randomInt(100) < 50) description = cityNames[cityId] + "，现属" + GameData.heroNames[GameData.indexOfGroup(owner)] + "，地处交通要道，乃兵家必争之地！";
                    else description = cityNames[cityId] + "，现属" + GameData.heroNames[GameData.indexOfGroup(owner)] + "，军事重镇，必有重兵把守。";
                } else {
                    description = cityNames[cityId] + "，现属" + GameData.heroNames[GameData.indexOfGroup(owner)] + "。";
                }

                // buildDescription fills eventPairs, which is read as pairs that index
                // weaponNames. Length 4 names two weapons; any other nonzero length names only the
                // first pair.
                gameState.buildDescription(cityId);
                if (gameState.eventPairs.length > 0) {
                    if (gameState.eventPairs.length == 4) {
                        weaponText = "此城还藏有绝世武器，" + weaponNames[gameState.eventPairs[0]][gameState.eventPairs[1]] + "、" + weaponNames[gameState.eventPairs[2]][gameState.eventPairs[3]] + "。";
                    } else {
                        weaponText = "此城还藏有一绝世武器，" + weaponNames[gameState.eventPairs[0]][gameState.eventPairs[1]] + "。";
                    }
                }
                cityText = description + weaponText;
            }
        } else {
            cityText = "此城现为空城！";
        }

    }


    private void drawSoldierMenu() {
        drawMenuScreen((byte) 20, (byte) 17);
        // The detail view needs mode 0 with the menu shown; otherwise a pause screen is drawn.
        if (GameData.mode == 0 && menuVisible) {
            // The last two rows share label 14 and show equipSlots[0] and equipSlots[1].
            byte[] labels = {11, 12, 13, 14, 14};
            graphics.drawImage(portraits[GameData.lastItem], 37, 115, 36);
            graphics.setColor(2310230);
            for (byte row = 0; row < labels.length; ++row) {
                drawSlider(120, 120 + row * 30, 166, (byte) 0, false);
                drawWordImage(labels[row], 49, 120 + row * 30 + 5, 20);
                if (row == 0) {
                    graphics.drawImage(uiImages[27], 203, 120 + row * 30, 20);
                    drawSmallNumber(Battle.activeActor.timer, 203, 120 + row * 30);
                    drawShadowString(heroNames[Battle.activeActor.spareByte], 107, 120 + row * 30 + 5, 20, 2310230);
                } else if (row == 1) {
                    drawNumber((byte) 0, Battle.activeActor.spareX, 107, 120 + row * 30 + 8, true);
                } else if (row == 2) {
                    drawShadowString(weaponNames[Battle.activeActor.spareByte][Battle.activeActor.weaponSlot], 107, 120 + row * 30 + 5, 20, 2310230);
                } else {
                    graphics.drawImage(uiImages[27], 203, 120 + row * 30, 20);
                    // A negative slot leaves the row blank. A slot holding the active actor's own
                    // spareByte shows currentTile's hero instead.
                    if (GameData.equipSlots[row - 3] >= 0) {
                        if (GameData.equipSlots[row - 3] == Battle.activeActor.spareByte) {
                            drawSmallNumber(GameData.cityStats[0][GameData.currentTile], 203, 120 + row * 30);
                            drawShadowString(heroNames[GameData.currentTile], 107, 120 + row * 30 + 5, 20, 2310230);
                        } else {
                            drawSmallNumber(GameData.cityStats[0][GameData.equipSlots[row - 3]], 203, 120 + row * 30);
                            drawShadowString(heroNames[GameData.equipSlots[row - 3]], 107, 120 + row * 30 + 5, 20, 2310230);
                        }
                    }
                }
            }
        } else {
            drawTopBar();
            graphics.setColor(0);
            graphics.drawString("暂停", 120, 136, 17);
            drawBottomButton((byte) 3);
        }
        drawBottomButton((byte) 3);
    }

    protected static void resetState() {
        // These are static fields, so the reset affects every Display instance.
        Display.initialized = true;
        Display.gameMode = 0;
    }
}
