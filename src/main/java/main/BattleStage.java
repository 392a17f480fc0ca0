package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ArrayUtil;
import unnamed.SpriteDrawer;

/**
 * The battle background. Display.startStage makes one per battle and starts it with a layout of 0
 * to 5; paint draws its far layer 0 while the camera offset is halved, then the near layer 1, and
 * the front layer 2 over the fighters. Each layer is one image, /stage/layout/layer.png, placed
 * with its bottom-left corner at world x 0 and y 300, the bottom of the 480 by 300 battle world
 * that GameData gives the camera.
 */
public final class BattleStage {
    /**
     * The layout this stage shows. GameData plays damageTable[layoutId] as the battle music, a
     * six-entry table, so the layout stays within 0 to 5.
     */
    byte layoutId;
    private GameData game;
    private Image[] layers;

    /** Loads the three layers of the layout; the game's Display draws them through its camera. */
    final void start(byte layout, GameData game) {
        this.layoutId = layout;
        this.game = game;
        this.layers = ArrayUtil.loadImages("/stage/" + layout, 3);
    }

    /** Drops the layers; Display.releaseStage then has ArrayUtil release the images. */
    final void stop() {
        this.layers = null;
        this.game = null;
    }

    /**
     * Draws one layer with the graphics and camera that the sprite drawer holds for this paint. A
     * tiled layer repeats across the 240 pixel screen from the copy that covers its left edge, so
     * the far layer, which moves at half the camera's pace, fills the screen whatever its width.
     */
    final void drawLayer(byte layer, boolean tiled) {
        SpriteDrawer drawer = this.game.screen.spriteDrawer;
        Image image = this.layers[layer];
        int x = drawer.viewport.toScreenX(0);
        int y = drawer.viewport.toScreenY(300);
        if (tiled) {
            // Example: width 240 and x -300 start the copies at -60 and 180.
            x %= image.getWidth();
            if (x > 0) {
                x -= image.getWidth();
            }
            for (; x < 240; x += image.getWidth()) {
                drawer.graphics.drawImage(image, x, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            drawer.graphics.drawImage(image, x, y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }
}
