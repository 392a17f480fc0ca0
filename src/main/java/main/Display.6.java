/*
 * Draws the hero-selection screen for three modes, each pairing two heroes, and loads and frees
 * the image sets it draws from. drawChoicePlayer reads state that other code advances:
 * currentSlot, animRun, slideLeft, slideOffset and animStep. It draws portraits sliding between
 * modes, the two hero sprites standing on oval shadows, a scrolling text of both heroes'
 * descriptions, and a dialog chosen by gameState.choiceState. The window, player and surface
 * arrays must be loaded before drawing, because they are indexed without null checks. Each load is
 * skipped when its array already exists, and each unload nulls the entries before calling
 * ArrayUtil.releaseImages.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.ArrayUtil;
import unnamed.FightUnit;

public final class Display extends Canvas implements Runnable {
    private GameData gameState;
    Graphics g;
    /**
     * Draws animated frames of portraits2[2] and portraits2[3] in the selection frame.
     */
    FightUnit animGlyph = new FightUnit();
    int lineHeight;
    int counter;
    private Image[] portraits;
    /**
     * Mode index from 0 to 2; it selects windowImages, playerPairs and hitBoxes, and the heroes at
     * heroIds[slot*2] and heroIds[slot*2+1].
     */
    byte currentSlot;
    /**
     * Pixels a slide has moved so far; it is added to or subtracted from the portrait x positions.
     */
    byte slideOffset;
    boolean slideLeft;
    boolean animRun;
    byte[] heroIds = {0, 1, 2, 3, 4, 5};
    /**
     * Upward scroll of the description text in pixels; it is reset when the text has fully passed.
     */
    int animStep;
    private byte[] effectIds = {24, 25, 22, 33, 33, 33};
    // 每个模式对应的两个角色图片下标
    private byte[][] playerPairs = {{1, 0}, {2, 3}, {4, 5}};
    // 每个模式两个角色的位置：x1, y1, x2, y2
    private short[][] hitBoxes = {
        {169, 194, 220, 208},
        {176, 194, 205, 208},
        {171, 194, 207, 208}
    };
    private Image[] windowImages;
    private Image[] playerImages;
    private Image[] portraits2;
    private Image centerImage;
    private int currentSpeed;
    private int targetSpeed;
    private int speedLimit;
    private Image[] sceneImages;
    private Image[] effectImages;
    private Image[] itemImages;
    private Image[] mapImages;
    private Image[] textImages;
    private Image[] iconImages;
    private Image[] spriteButtons; // 完整按钮（包含背景）
    
    private void drawChoicePlayer() {
        this.drawTopBar();
        this.drawTitle((byte) 21, (byte) 5);
        this.g.drawImage(this.iconImages[29], 0, 0, 20);
        this.g.drawImage(this.iconImages[9], 15, 35, 20);
        this.g.drawImage(this.iconImages[10], 105, 40, 20);
        this.g.drawImage(this.iconImages[12], 0, 286, 20);
        this.g.drawImage(this.iconImages[13], 15, 286, 36);
        if (!this.animRun) {
            // The mode window is shown only when no slide is running; anchor 24 (RIGHT|TOP) pins
            // its right edge to x 240.
            this.g.drawImage(this.windowImages[currentSlot], 240, 65, 24);
        }
        // Clips to y 85..195, so of the five rows drawn 27 px apart only the top of the fifth
        // shows.
        this.g.setClip(0, 85, 240, 110);
        for (byte i = 0; i < 5; i++) {
            this.g.drawImage(this.portraits2[1], 27, 85 + i * 27, 20);
        }
        this.g.setClip(0, 0, 240, 320);
        this.animGlyph.drawFrame(this.portraits2[2], 27, 85, 7, 24);
        this.animGlyph.drawFrame(this.portraits2[3], 132, 85, 5, 20);
        this.g.drawImage(this.portraits2[6], 19, 85, 24);
        this.g.drawImage(this.portraits2[7], 137, 195, 36);
        // Clips to x 29..124, so sliding portraits appear only inside this 95 px window.
        this.g.setClip(29, 0, 95, 320);
        if (this.animRun) {
            // 切换模式时角色头像滑动显示
            if (this.slideLeft) {
                for (byte i = 0; i < 2; i++) {
                    // Sliding left, the previous mode (currentSlot+2)%3 leaves from x 29 while the
                    // current mode enters from x 129; for currentSlot 0, heroes 4 and 5 leave and
                    // heroes 0 and 1 arrive.
                    if (this.gameState.hasRole(heroIds[((currentSlot + 2) % 3 << 1) + i])) {
                        this.g.drawImage(this.portraits[heroIds[((currentSlot + 2) % 3 << 1) + i]], 29 - this.slideOffset, 92 + i * 50, 20);
                    } else {
                        // portraits[11] is drawn when hasRole reports the hero as not owned.
                        this.g.drawImage(this.portraits[11], 29 - this.slideOffset, 92 + i * 50, 20);
                    }
                }
                for (byte i = 0; i < 2; i++) {
                    if (this.gameState.hasRole(heroIds[(currentSlot << 1) + i])) {
                        this.g.drawImage(this.portraits[heroIds[(currentSlot << 1) + i]], 129 - this.slideOffset, 92 + i * 50, 20);
                    } else {
                        this.g.drawImage(this.portraits[11], 129 - this.slideOffset, 92 + i * 50, 20);
                    }
                }
            } else {
                // Sliding right, the current mode enters from x -71 while (currentSlot+4)%3, the
                // next mode, leaves to the right; for currentSlot 2 that is slot 0, heroes 0 and
                // 1.
                for (byte i = 0; i < 2; i++) {
                    if (this.gameState.hasRole(heroIds[(currentSlot << 1) + i])) {
                        this.g.drawImage(this.portraits[heroIds[(currentSlot << 1) + i]], -71 + this.slideOffset, 92 + i * 50, 20);
                    } else {
                        this.g.drawImage(this.portraits[11], -71 + this.slideOffset, 92 + i * 50, 20);
                    }
                }
                for (byte i = 0; i < 2; i++) {
                    if (this.gameState.hasRole(heroIds[((currentSlot + 4) % 3 << 1) + i])) {
                        this.g.drawImage(this.portraits[heroIds[((currentSlot + 4) % 3 << 1) + i]], 29 + this.slideOffset, 92 + i * 50, 20);
                    } else {
                        this.g.drawImage(this.portraits[11], 29 + this.slideOffset, 92 + i * 50, 20);
                    }
                }
            }
        } else {
            for (byte i = 0; i < 2; i++) {
                if (this.gameState.hasRole(heroIds[(currentSlot << 1) + i])) {
                    this.g.drawImage(this.portraits[heroIds[(currentSlot << 1) + i]], 29, 92 + i * 50, 20);
                } else {
                    this.g.drawImage(this.portraits[11], 29, 92 + i * 50, 20);
                }
            }
        }
        this.g.setClip(0, 0, 240, 320);
        if (!this.animRun) {
            this.g.setColor(5271932);
            // A 58x8 oval centred on the sprite's foot point; the sprite uses anchor 33
            // (BOTTOM|HCENTER), so it stands on the oval.
            this.g.fillArc(hitBoxes[currentSlot][0] - 29, hitBoxes[currentSlot][1] - 4, 58, 8, 0, 360);
            this.g.drawImage(this.playerImages[playerPairs[currentSlot][0]], hitBoxes[currentSlot][0], hitBoxes[currentSlot][1], 33);
            this.g.fillArc(hitBoxes[currentSlot][2] - 29, hitBoxes[currentSlot][3] - 4, 58, 8, 0, 360);
            this.g.drawImage(this.playerImages[playerPairs[currentSlot][1]], hitBoxes[currentSlot][2], hitBoxes[currentSlot][3], 33);
        }
        this.drawPanelBackground(220, 240, 64, (byte) 0);
        if (!this.animRun) {
            int offset = 0;
            this.g.setClip(20, 224, 200, 56);
            // 滚动显示两个角色的介绍
            String combinedText = new StringBuffer().append(heroDescriptions[heroIds[currentSlot << 1]]).append("|").append(heroDescriptions[heroIds[(currentSlot << 1) + 1]]).toString();
            // Text starts at y 280 - animStep and moves up one pixel per frame inside the 224..280
            // clip.
            int totalLines = drawColoredText(combinedText, 20, 280 - this.animStep, 200, 2310230, 0, 0);
            // Once the whole block plus the 56 px clip height has passed, the scroll restarts at
            // lineHeight; with 3 lines of 20 px, animStep wraps after reaching 116.
            if (this.animStep < totalLines * this.lineHeight + 56) {
                this.animStep++;
            } else {
                this.animStep = this.lineHeight;
            }
            this.g.setClip(0, 0, 240, 320);
            // The hint to clear the save shows only on the plain screen, and only if this mode's
            // flag at gridA[slot] or gridA[slot+3] is 1.
            if (this.gameState.choiceState == 0 && (this.gameState.gridA[currentSlot] == 1 || this.gameState.gridA[currentSlot + 3] == 1)) {
                this.drawShadowString("0键清空存档", 120, 318, 33, 16711680);
            }
        }
        // choiceState 1 shows a locked-mode notice, 2 a two-button menu, 3 a clear-save
        // confirmation and 4 a new-game warning.
        if (this.gameState.choiceState == 1) {
            this.drawPanelBackground(135, 240, 50, (byte) 0);
            this.drawShadowString("此模式未开启。", 120, 145, 17, 2310230);
        } else if (this.gameState.choiceState == 2) {
            byte[] buttonIds = {17, 18};
            this.drawSidePanel(127, 115, 85);
            for (byte i = 0; i < buttonIds.length; i++) {
                // gameState.ammo is the highlighted button index here; the buttons sit 35 px
                // apart.
                if (i == this.gameState.ammo) {
                    this.drawSelector(127, 125 + i * 35, (byte) 1, false);
                } else {
                    this.drawSelector(127, 125 + i * 35, (byte) 0, false);
                }
                this.g.drawImage(this.spriteButtons[buttonIds[i]], 127, 131 + i * 35, 17);
            }
        } else if (this.gameState.choiceState == 3) {
            int lines;
            String message = "是否清空该模式存档？清空存档将删除等级。三倍经验、武器仍会保存，精英武将也无需再付费。";
            // A one-line message gets a fixed 50 px panel; otherwise 30 px per line, so 3 lines
            // give 90 px.
            if ((lines = countLines(message, 220)) == 1) {
                this.drawPanelBackground(120, 240, 50, (byte) 0);
            } else {
                this.drawPanelBackground(120, 240, lines * 30, (byte) 0);
            }
            this.drawColoredText(message, 10, 130, 220, 2310230, 0, 0);
        } else if (this.gameState.choiceState == 4) {
            int lines;
            String message = "重新开启新游戏，将清空之前存档。人物等级、三倍经验、武器仍会保存，精英武将也无需再付费。";
            if ((lines = countLines(message, 220)) == 1) {
                this.drawPanelBackground(120, 240, 50, (byte) 0);
            } else {
                this.drawPanelBackground(120, 240, lines * 30, (byte) 0);
            }
            this.drawColoredText(message, 10, 130, 220, 2310230, 0, 0);
        }
        // The bottom buttons are drawn last, so they stay on top of any dialog.
        this.drawBottomButton((byte) 2);
        this.drawBottomButton((byte) 3);
    }

    protected final void loadModeImages() {
        // The null check means repeated calls keep the already loaded images.
        if (this.windowImages == null) {
            this.windowImages = ArrayUtil.loadImages("/choicePlayer/mode", 3);
        }
    }

    protected final void unloadModeImages() {
        if (this.windowImages != null) {
            // Entries are cleared before the array reference is dropped; releaseImages follows.
            for (byte i = 0; i < this.windowImages.length; i++) {
                this.windowImages[i] = null;
            }
            this.windowImages = null;
            ArrayUtil.releaseImages();
        }
    }

    protected final void loadPlayerImages() {
        if (this.playerImages == null) {
            this.playerImages = ArrayUtil.loadImages("/choicePlayer/player", 6);
        }
    }

    protected final void unloadPlayerImages() {
        if (this.playerImages != null) {
            for (byte i = 0; i < this.playerImages.length; i++) {
                this.playerImages[i] = null;
            }
            this.playerImages = null;
            ArrayUtil.releaseImages();
        }
    }

    protected final void loadSurfaceImages() {
        if (this.portraits2 == null) {
            this.portraits2 = ArrayUtil.loadImages("/choicePlayer/surface", 8);
        }
    }

    protected final void unloadSurfaceImages() {
        if (this.portraits2 != null) {
            for (byte i = 0; i < this.portraits2.length; i++) {
                this.portraits2[i] = null;
            }
            this.portraits2 = null;
            ArrayUtil.releaseImages();
        }
    }

    // 按当前章节加载模式图片，3 及以上的章节共用前三张
    protected final void loadModeImage() {
        byte chapter;
        // Chapter 3 and above subtract 3 once, so chapter 4 loads "/choicePlayer/mode/1.png".
        if ((chapter = GameData.chapter) >= 3) {
            chapter -= 3;
        }
        // centerImage is a single image kept apart from windowImages, though both come from
        // /choicePlayer/mode.
        this.centerImage = ArrayUtil.loadImage(new StringBuffer().append("/choicePlayer/mode/").append(chapter).append(".png").toString());
    }

    protected final void unloadModeImage() {
        // The image is dropped unconditionally, so this call is harmless when nothing is loaded.
        this.centerImage = null;
        ArrayUtil.releaseImages();
    }
}
