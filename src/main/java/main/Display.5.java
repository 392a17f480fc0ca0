/*
 * Draws the game's non-battle screens on a fixed 240 by 320 layout, and loads and frees the images
 * those screens need. The screens include the versus intro and its finished frame with a loading
 * bar, paged help, credits, a star chart, scrolling ending text, statistics and the hero selection
 * carousel. Each draw method reads shared state from GameData, gameState and Model.players, and
 * uses the graphics field, which must be set before any draw runs. Image groups are loaded lazily
 * and released as a pair: the array is set to null, then ArrayUtil.releaseImages is called.
 * Battles are held in menu, and only one BattleStage exists at a time.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ArrayUtil;
import unnamed.FightUnit;

/**
 * All draw methods assume a 240 by 320 screen. After each clipped section they reset the clip to
 * the full screen so that later drawing is not cut off.
 */
public final class Display extends Canvas implements Runnable {
    /** 游戏数据 */
    private GameData gameState;

    /** 游戏画布图形 */
    Graphics graphics;

    /** 图片帧绘制 */
    FightUnit spriteDrawer = new FightUnit();

    /** 字宽 */
    private int charWidth;

    /** 行高 */
    int lineHeight;

    /** 战场 */
    BattleStage menu;

    /** 来自左边的头像横坐标 */
    int actionId;

    /** 来自右边的头像横坐标 */
    int rightX;

    /** 画面计时器 */
    int frameTick;

    /** 各英雄Vs大头像 */
    private Image[] portraits;

    /** 各英雄小头像 */
    private Image[] headImages;

    /** vs界面上的图片 */
    private static Image[] cachedImages;

    /** logo图片一 */
    private Image background;

    /** logo图片二 */
    private Image backdropImage;

    /** 帮助文本数组的第一维索引 */
    byte mapType;

    /** 帮助文本数组的第二维索引 */
    byte alertLevel;

    /** 滚动文本当前偏移 */
    private int pageIndex;

    /** 小建议的值 */
    private static String currentTip;

    /** 菜单画面中的各个图片 */
    private Image[] backgroundImages;

    /** qq图片 */
    private Image[] badges;

    /** 图片各像素ARGB */
    private int[] frameBuffer;

    /** 选中人物在数组中的索引 */
    byte selectedIndex;

    /** 人物列表滚动偏移 */
    byte direction;

    /** 人物列表滚动方向 */
    boolean loaded;

    /** 人物列表是否正在滚动 */
    boolean battleActive;

    /** 人物排列顺序 */
    byte[] cityOrder = { 0, 1, 2, 3, 4, 5 };

    /** 每个人物对应的模式图片索引 */
    private byte[] columnIndex = { 0, 0, 1, 1, 2, 2 };

    /** 滚动介绍文字当前的Y */
    int scrollY;

    /** 各章节完成度的总数 */
    private byte[] effectIds = { 24, 25, 22, 33, 33, 33 };

    /** 选人界面的人物图片 */
    private Image[] modeImages;

    /** 选中人物的大图 */
    private Image[] bottomImages;

    /** 选人界面的边框图片 */
    private Image[] cardImages;

    private Image[] bannerImages;

    private Image[] hitImages;

    private Image[] buttonImages4;

    /** vs画面的人物图片 */
    private Image[] heroImages;

    private short[][][] effectPatterns = { { { 0, 0, -3, 12 } }, { { 1, 0, 5, 12 } },
            new short[0][], new short[0][], new short[0][], { { 3, 0, 10, 14 } },
            { { 2, 0, 5, 8 } }, { { 4, 0, 13, 7 } }, { { 5, 0, 8, 1 } } };

    /** 为真时vs动画不再推进 */
    boolean confirmed;

    /** 进度条图片 */
    private Image[] barImages;

    /** 界面修饰图片 */
    private Image[] uiImages;

    private Image[] iconImages;

    private Image[] labelImages;

    /** 新建对战并开始 */
    protected final void startStage(byte b1) {
        // The old stage is stopped and dropped first, so starting a new battle never leaves two
        // stages running.
        releaseStage();
        menu = new BattleStage();
        menu.start(b1, gameState);
    }

    /** 停止对战 */
    protected final void releaseStage() {
        // The null check makes repeated calls harmless, and lets callers release without knowing
        // whether a battle was ever started.
        if (menu != null) {

            menu.stop();
            menu = null;
            ArrayUtil.releaseImages();
        }
    }

    /** 绘制vs动画 */
    private void drawVsIntro() {
        graphics.setColor(0x234056);
        graphics.fillRect(0, 0, 240, 320);
        // For ticks 0 to 2 both portraits slide toward the centre: the left x goes -63, -31, 6 and
        // the right x goes 303, 271, 234. After tick 2 neither value changes, so the last
        // positions stay.
        if (frameTick == 0) {
            actionId = -63;
            rightX = 303;
        } else if (frameTick == 1) {
            actionId = -31;
            rightX = 271;
        } else if (frameTick == 2) {
            actionId = 6;
            rightX = 234;
        }
        // Four copies 80 pixels apart cover 320 pixels, which is more than the 240-pixel width, so
        // the strip has no gap.
        for (byte b1 = 0; b1 < 4; b1++)
            graphics.drawImage(cachedImages[0], b1 * 80, 55, 20);

        graphics.drawImage(cachedImages[1], 0, 55, 20);
        spriteDrawer.drawFrame(cachedImages[1], 240, 200, 3, 40);
        // Later layers appear in steps: cachedImages[2] from tick 3, then cachedImages[3] and the
        // hero images from tick 4.
        if (frameTick >= 3)
            graphics.drawImage(cachedImages[2], 107, 130, 3);
        if (frameTick >= 4)
            graphics.drawImage(cachedImages[3], 107, 112, 3);

        // Anchor 36 is BOTTOM|LEFT, so actionId is the left edge of the player's portrait. The
        // portrait index goes through terrainTable.
        graphics.drawImage(portraits[gameState.terrainTable[GameData.lastItem]], actionId, 195,
                36);
        byte b1;
        // spareByte values 55 and 56 do not go through terrainTable; the portrait comes from
        // worldType instead. Example: worldType 8 gives portrait 9, and any value other than 6, 8
        // or 9 gives 8.
        if (Model.players[GameData.pendingAction].spareByte != 55
                && Model.players[GameData.pendingAction].spareByte != 56) {
            b1 = gameState.terrainTable[Model.players[GameData.pendingAction].spareByte];
        } else {
            switch (Model.players[GameData.pendingAction].worldType) {
                case 6: {
                    b1 = 7;
                    break;
                }
                case 8: {
                    b1 = 9;
                    break;
                }
                case 9: {
                    b1 = 10;
                    break;
                }
                default: {
                    b1 = 8;
                }
            }
        }
        spriteDrawer.drawFrame(portraits[b1], rightX, 60, 2, 24);
        if (frameTick >= 4) {
            graphics.drawImage(heroImages[GameData.lastItem], actionId + 47, 148, 33);
            // spareByte 56 has no hero image of its own and reuses heroImages[55]. Every other
            // value indexes heroImages directly.
            if (Model.players[GameData.pendingAction].spareByte == 56) {
                graphics.drawImage(heroImages[55], rightX - 47, 107, 17);
            } else {
                graphics.drawImage(heroImages[Model.players[GameData.pendingAction].spareByte],
                        rightX - 47, 107, 17);
            }
        }
        // While confirmed is true, frameTick stops, so the intro holds on its current frame.
        if (!confirmed)
            frameTick++;
    }

    /** 刷新vs完成画面 */
    private void drawVsFinish() {
        // Redraws the completed intro with no checks on frameTick. It relies on actionId and
        // rightX already holding the final slide positions left by drawVsIntro.
        graphics.setColor(0x234056);
        graphics.fillRect(0, 0, 240, 320);
        for (byte b1 = 0; b1 < 4; b1++)
            graphics.drawImage(cachedImages[0], b1 * 80, 55, 20);

        graphics.drawImage(cachedImages[1], 0, 55, 20);
        spriteDrawer.drawFrame(cachedImages[1], 240, 200, 3, 40);
        graphics.drawImage(cachedImages[2], 107, 130, 3);
        graphics.drawImage(cachedImages[3], 107, 112, 3);

        graphics.drawImage(portraits[gameState.terrainTable[GameData.lastItem]], actionId, 195,
                36);
        byte b1;
        if (Model.players[GameData.pendingAction].spareByte != 55
                && Model.players[GameData.pendingAction].spareByte != 56) {
            b1 = gameState.terrainTable[Model.players[GameData.pendingAction].spareByte];
        } else {
            switch (Model.players[GameData.pendingAction].worldType) {
                case 6: {
                    b1 = 7;
                    break;
                }
                case 8: {
                    b1 = 9;
                    break;
                }
                case 9: {
                    b1 = 10;
                    break;
                }
                default: {
                    b1 = 8;
                }
            }
        }
        spriteDrawer.drawFrame(portraits[b1], rightX, 60, 2, 24);
        graphics.drawImage(heroImages[GameData.lastItem], actionId + 47, 148, 33);
        if (Model.players[GameData.pendingAction].spareByte == 56) {
            graphics.drawImage(heroImages[55], rightX - 47, 107, 17);
        } else {
            graphics.drawImage(heroImages[Model.players[GameData.pendingAction].spareByte],
                    rightX - 47, 107, 17);
        }
        // The loading bar goes under the versus art, near the bottom of the screen.
        drawProgressBar(280);
    }

    /** 加载vs头像 */
    protected final void loadVsHeads() {
        // Loads only once; later calls do nothing while the array is non-null. The same holds for
        // the other lazy loaders below.
        if (portraits == null) {
            portraits = ArrayUtil.loadImages("/vsHeadImage", 13);
        }
    }

    /** 加载人物头像 */
    protected final void loadHeads() {
        if (headImages == null) {
            headImages = ArrayUtil.loadImages("/headImage", 11);
        }
    }

    /** 加载vs动画 */
    protected static void loadVsImages() {
        if (cachedImages == null) {
            cachedImages = ArrayUtil.loadImages("/vsImage", 4);
        }
    }

    /** 卸载 vs 动画 */
    protected static void unloadVsImages() {
        if (cachedImages != null) {
            // Each slot is cleared before the array is dropped. Because the field is static, this
            // frees the images for every Display instance.
            for (byte b1 = 0; b1 < cachedImages.length; b1++)
                cachedImages[b1] = null;
            cachedImages = null;
            ArrayUtil.releaseImages();
        }
    }

    /** 加载logo一 */
    protected final void loadLogoFirst() {
        // The old reference is dropped before loading, so the previous image can be reclaimed
        // while the new one is read.
        background = null;
        background = ArrayUtil.loadImage("/logo/0.png");
    }

    /** 卸载logo一 */
    protected final void unloadLogoFirst() {
        background = null;
        ArrayUtil.releaseImages();
    }

    /** 加载logo二 */
    protected final void loadLogoSecond() {
        backdropImage = null;
        backdropImage = ArrayUtil.loadImage("/logo/3.png");
    }

    /** 卸载logo二 */
    protected final void unloadLogoSecond() {
        backdropImage = null;
        ArrayUtil.releaseImages();
    }

    /** 绘制分页帮助文本 */
    private void drawPagedText() {
        drawMenuScreen((byte) 22, (byte) 16);
        drawColoredText(helpTexts[mapType][alertLevel], 25, 75, 206, 0, 255, 0xff0000);
        // The up and down arrows show only when this help topic has more than one page. They bob
        // by one pixel, switching every two secondTick steps.
        if (helpTexts[mapType].length > 1) {
            graphics.drawImage(uiImages[31], 128, 74 - (gameState.secondTick / 2) % 2, 33);
            graphics.drawImage(uiImages[32], 128, 262 + (gameState.secondTick / 2) % 2, 17);
        }
        drawShadowString("４／６翻页", 120, 318, 33, 0xff0000);
        drawBottomButton((byte) 3);
    }

    /** 绘制制作机构 */
    private void drawCredits() {
        drawMenuScreen((byte) 26, (byte) 15);
        String[] ss = { "游戏名称:真武三国", "发行商：示例发行公司", "客服电话：", "0000-00000000",
                "客服EMAIL：", "service@publisher.example", "内容提供：示例工作室" };

        graphics.setColor(0);
        // Lines are centred on x 120, 25 pixels apart, starting at y 70.
        for (int i1 = 0; i1 < ss.length; i1++)
            graphics.drawString(ss[i1], 120, 70 + i1 * 25, 17);

        drawBottomButton((byte) 3);
    }

    /** 绘制星级柱状图 */
    private void drawPowerBars() {
        drawMenuScreen((byte) 24, (byte) 13);
        graphics.drawImage(iconImages[14], 50, 190, 36);
        graphics.setColor(0xff0000);
        // Four bars 20 pixels wide and 20, 40, 60 and 80 tall share a baseline at y 190. Bar b1 is
        // filled when stars is greater than b1, so stars 2 fills the first two and outlines the
        // rest.
        for (byte b1 = 0; b1 < 4; b1++)
            if (GameData.helper.stars > b1)
                graphics.fillRect(110 + b1 * 20, 190 - (b1 + 1) * 20, 20, (b1 + 1) * 20);
            else
                graphics.drawRect(110 + b1 * 20, 190 - (b1 + 1) * 20, 20, (b1 + 1) * 20);
        drawBottomButton((byte) 3);
    }

    /** 绘制滚动文本 */
    private void drawScrollText() {
        drawMenuScreen((byte) 21, (byte) 5);
        // Only the band from y 90 to 258 shows. The text starts at y 216 and moves up as pageIndex
        // grows.
        graphics.setClip(0, 90, 240, 168);
        int a1 = drawColoredText(endingTexts[GameData.chapter % 3], 35, 216 - pageIndex,
                186, 0x2a00ff, 0xff0000, 0x234056);
        graphics.setClip(0, 0, 240, 320);
        // The result of drawColoredText is used as a line count. With six lines or fewer, the text
        // is held at offset 126. Longer text scrolls one pixel per frame until it reaches count
        // times lineHeight, then stays there.
        if (a1 <= 6) {
            pageIndex = 126;
        } else if (pageIndex < a1 * lineHeight) {
            pageIndex++;
        } else {
            pageIndex = a1 * lineHeight;
        }
        drawBottomButton((byte) 2);
    }

    /** 随机加载提示信息 */
    protected static void pickRandomTip() {
        // A tip is chosen only when pendingState2 is non-zero and mode is 0. In every other case
        // currentTip is cleared to null.
        if (GameData.pendingState2 != 0) {
            if (GameData.mode == 0)
                currentTip = tipTexts[ArrayUtil.randomIndex(tipTexts.length)];
            else
                currentTip = null;
        } else
            currentTip = null;
    }

    /** 绘制加载进度条 */
    private void drawProgressBar(int i1) {
        graphics.drawImage(barImages[0], 43, i1, 20);
        // actionBuffer runs in 20 steps. The fill is clipped to 138 * actionBuffer / 20 pixels and
        // the label shows 5 * actionBuffer percent, so 10 gives a 69-pixel fill and 50.
        graphics.setClip(52, i1 + 4, 138 * GameData.actionBuffer / 20, 5);
        graphics.drawImage(barImages[1], 52, i1 + 4, 20);
        graphics.setClip(0, 0, 240, 320);
        drawShadowString(new StringBuffer().append("").append(5 * GameData.actionBuffer).append(
                "% anon01 BT").toString(), 120, i1 - 2, 33, 0xffffff);
    }

    /** 加载菜单画面 */
    protected final void loadMenuImages2() {
        if (backgroundImages == null)
            backgroundImages = ArrayUtil.loadImages("/menu", 4);
        // Unlike backgroundImages, the two badge images are reloaded on every call and replace any
        // earlier array.
        badges = new Image[2];
        badges[0] = ArrayUtil.loadImage("/qq/5.png");
        badges[1] = ArrayUtil.loadImage("/qq/6.png");
    }

    /** 卸载菜单画面 */
    protected final void unloadMenuImages2() {
        // The two groups are checked separately, so either one may already be gone.
        if (backgroundImages != null) {

            for (byte b1 = 0; b1 < backgroundImages.length; b1++)
                backgroundImages[b1] = null;
            backgroundImages = null;
            ArrayUtil.releaseImages();
        }
        if (badges != null) {
            for (byte b1 = 0; b1 < badges.length; b1++)
                badges[b1] = null;
            badges = null;
            ArrayUtil.releaseImages();
        }
    }

    /** 变换图片透明值 */
    private void setPixelAlpha(int i1) {
        // Created on first use with one int per pixel of the 240 by 320 screen. Each entry starts
        // at -1, which is 0xFFFFFFFF, opaque white.
        if (frameBuffer == null) {
            frameBuffer = new int[76800];
            for (int i2 = 0; i2 < frameBuffer.length; i2++)
                frameBuffer[i2] = -1;
        }
        for (int i2 = 0; i2 < frameBuffer.length; i2++) {
            // Only the top alpha byte changes; the RGB bits are kept. Example: i1 = 0x80 turns
            // 0xFFFFFFFF into 0x80FFFFFF.
            frameBuffer[i2] = i1 << 24 | frameBuffer[i2] & 0xffffff;
        }
    }

    /** 释放透明池 */
    protected final void releaseAlphaBuffer() {
        // The next setPixelAlpha call reallocates the buffer and starts again from opaque white.
        frameBuffer = null;
        ArrayUtil.releaseImages();
    }

    /** 绘制统计画面 */
    private void drawStats() {
        drawMenuScreen((byte) 21, (byte) 6);
        // Each chapter shows a pair of heroes at cityOrder positions (chapter % 3) * 2 and the one
        // after. Chapter 4 gives positions 2 and 3, drawn 50 pixels apart.
        for (byte b1 = 0; b1 < 2; b1++) {
            graphics.drawImage(portraits[cityOrder[(GameData.chapter % 3 << 1) + b1]], 40,
                    75 + 2 + b1 * 50, 20);
            drawShadowString(heroNames[cityOrder[(GameData.chapter % 3 << 1) + b1]],
                    150, 75 + 2 + b1 * 50, 20, 0x234056);
            graphics.drawImage(labelImages[10], 150, 75 + 27 + b1 * 50, 20);
            // availability holds one block of cityOrder.length entries for each group of three
            // chapters. So in chapter 4, hero h reads entry h + 6.
            drawNumber((byte) 0, gameState.availability[cityOrder[(GameData.chapter % 3 << 1)
                    + b1]
                    + cityOrder.length * (GameData.chapter / 3)], 150 + 5
                    + labelImages[10].getWidth(), 75 + 30 + b1 * 50, true);
        }
        drawShadowString("时间：", 105, 200 + 2, 24, 0x234056);
        drawShadowString(new StringBuffer().append(gameState.counters[0]).append("小时").append(
                gameState.counters[1]).append("分").append(gameState.counters[2]).append("秒")
                .toString(), 110, 200 + 2, 20, 0x234056);
        drawShadowString("完成度：", 105, 230 + 2, 24, 0x234056);
        // The count of groups[0].neighbors is shown over effectIds[chapter]. effectIds has six
        // entries, so chapter must be below 6.
        drawShadowString(new StringBuffer().append("").append(
                GameData.groups[0].neighbors.length).append("/").append(effectIds[GameData.chapter])
                .toString(), 110, 230 + 2, 20, 0x234056);
        drawBottomButton((byte) 2);
        drawBottomButton((byte) 3);
    }

    /** 选人 */
    private void drawSelectScreen() {
        drawTopBar();
        drawTitle((byte) 21, (byte) 5);
        graphics.drawImage(uiImages[29], 0, 0, 20);
        graphics.drawImage(uiImages[9], 15, 35, 20);
        graphics.drawImage(uiImages[10], 105, 40, 20);
        graphics.drawImage(uiImages[12], 0, 286, 20);
        graphics.drawImage(uiImages[13], 15, 286, 36);
        graphics.drawImage(uiImages[11], 240, 230, 40);
        // The mode picture is drawn only while the list is still. It uses columnIndex, so heroes
        // at positions 0 and 1 share picture 0.
        if (!battleActive)
            graphics.drawImage(modeImages[columnIndex[selectedIndex]], 240, 65, 24);
        graphics.drawImage(cardImages[3], 25, 65, 36);
        graphics.drawImage(cardImages[4], 135, 65 - 4, 40);

        // Six frame tiles 27 pixels apart fill the list band from y 65 to 210. Portraits drawn
        // later are clipped to this same band.
        graphics.setClip(0, 65, 240, 145);
        for (byte b1 = 0; b1 < 6; b1++)
            graphics.drawImage(cardImages[1], 25, 65 + b1 * 27, 20);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(cardImages[2], 25, 210, 20);
        graphics.drawImage(cardImages[5], 135, 216, 24);
        graphics.setClip(0, 65, 240, 145);
        if (battleActive) {
            if (loaded) {

                // Adding cityOrder.length before the modulo keeps the index non-negative. Example:
                // selectedIndex 0 with offset -2 gives (0 - 2 + 6) % 6 = 4. Heroes that hasRole
                // rejects are drawn as portraits[11].
                for (int i1 = 0; i1 < 4; i1++)
                    if (!gameState.hasRole(cityOrder[(selectedIndex + i1 - 2 + cityOrder.length)
                            % cityOrder.length]))
                        graphics.drawImage(portraits[11], 35, 65 + i1 * 50 - direction, 20);
                    else
                        graphics.drawImage(portraits[cityOrder[(selectedIndex + i1 - 2 + cityOrder.length)
                                % cityOrder.length]], 35, 65 + i1 * 50 - direction, 20);
            } else {
                // This branch shows offsets -1 to +2, starting one row above the band and moving
                // down by direction. The loaded branch above shows offsets -2 to +1 and moves up
                // by direction.
                for (int i1 = 0; i1 < 4; i1++)
                    if (!gameState.hasRole(cityOrder[(selectedIndex + i1 - 1 + cityOrder.length)
                            % cityOrder.length]))
                        graphics.drawImage(portraits[11], 35, 65 + 50 * (i1 - 1) + direction, 20);
                    else
                        graphics.drawImage(portraits[cityOrder[(selectedIndex + i1 - 1 + cityOrder.length)
                                % cityOrder.length]], 35, 65 + 50 * (i1 - 1) + direction, 20);
            }
        } else {
            // When still, three rows are shown: the previous hero, the selected one and the next.
            // The middle row, i1 1, sits 5 pixels further left, at x 30.
            for (int i1 = 0; i1 < 3; i1++) {
                if (i1 == 1)
                    if (!gameState.hasRole(cityOrder[(selectedIndex + i1 - 1 + cityOrder.length)
                            % cityOrder.length]))
                        graphics.drawImage(portraits[11], 30, 65 + i1 * 50, 20);
                    else
                        graphics.drawImage(portraits[cityOrder[(selectedIndex + i1 - 1 + cityOrder.length)
                                % cityOrder.length]], 30, 65 + i1 * 50, 20);
                else if (!gameState.hasRole(cityOrder[(selectedIndex + i1 - 1 + cityOrder.length)
                        % cityOrder.length]))
                    graphics.drawImage(portraits[11], 35, 65 + i1 * 50, 20);
                else
                    graphics.drawImage(portraits[cityOrder[(selectedIndex + i1 - 1 + cityOrder.length)
                            % cityOrder.length]], 35, 65 + i1 * 50, 20);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        if (battleActive) {
            graphics.setClip(0, 65, 240, 145);
            for (byte b1 = 0; b1 < 4; b1++)
                graphics.drawImage(cardImages[0], 35, 65 + b1 * 45, 20);
            graphics.setClip(0, 0, 240, 320);
        } else {
            graphics.drawImage(cardImages[0], 35, 65, 20);
            graphics.drawImage(cardImages[0], 35, 65 + 100, 20);
        }
        // The large picture and the description are shown only while the list is still.
        if (!battleActive)
            graphics.drawImage(bottomImages[cityOrder[selectedIndex]], 190, 190, 33);
        drawPanelBackground(230, 240, 54, (byte) 0);
        if (!battleActive) {
            graphics.setClip(20, 234, 200, 46);
            // The description starts just below the clip's bottom edge at y 280 and rises one
            // pixel per frame. Once it has moved past its line count times lineHeight plus 46,
            // scrollY restarts at lineHeight.
            int a1 = drawColoredText(heroDescriptions[cityOrder[selectedIndex]], 20,
                    234 + 46 - scrollY, 200, 0x234056, 0x000000, 0x000000);
            if (scrollY < a1 * lineHeight + 46)
                scrollY++;
            else
                scrollY = lineHeight;

            graphics.setClip(0, 0, 240, 320);
        }
        // dialogState 1 puts a locked-hero notice over the carousel.
        if (gameState.dialogState == 1) {
            drawPanelBackground(135, 240, 50, (byte) 0);
            drawShadowString("此人物未开启。", 120, 135 + 10, 17, 0x234056);
        }
        drawBottomButton((byte) 2);
        drawBottomButton((byte) 3);
    }
}
