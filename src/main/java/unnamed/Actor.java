/*
 * Holds a character's position, facing and current frame, draws that frame from shared image
 * tables, and derives its attack and hurt rectangles in world coordinates. drawFrame walks rows 2
 * onward of frameBoxes[frameId] and passes each row to drawPart. drawPart looks up the source
 * region in frameParts and draws it through the Camera. computeAttackBox and computeHurtBox read
 * rows 0 and 1 of the same frame and reflect the offsets around posX when facingRight is false.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Frame data is shared tables: frameBoxes[frameId] holds the attack box in row 0, the hurt box in
 * row 1, and one drawn part per later row as {part, transform, x offset, y offset}.
 */
public class Actor {
    // Asset pools
    public Image[] images;
    /**
     * Each row is a source region: {image index, x, y, width, height} when it has five entries,
     * otherwise {x, y, width, height} taken from images[0].
     */
    public short[][] frameParts;
    public short[][][] frameBoxes;

    // Transform
    public int posX;
    public int y;
    public int frameId;
    public int frame;
    public int keyDown;
    public boolean active;
    public boolean facingRight;

    // Collision
    public boolean hasAttackBox;
    public boolean canBeHit;
    public boolean hurtBoxReady;
    public int attackLeft;
    public int attackTop;
    public int attackRight;
    public int attackBottom;
    public int bodyLeft;
    public int bodyTop;
    public int bodyRight;
    public int bodyBottom;
    public boolean inAir;

    public Actor() {
    }

    /**
     * Draws the part at baseX plus offsetX with the given transform, or for a left-facing draw at
     * baseX minus offsetX with a changed transform; nothing is drawn unless camera.placeAnchored
     * accepts the placement first.
     */
    public final void drawPart(Camera camera, int partIndex, int transformFlags, int baseX, int offsetX, int baseY, boolean isRight) {
        short assetId = 0;
        short srcX;
        short srcY;
        short w;
        short h;

        if (frameParts[partIndex].length == 5) {
            assetId = frameParts[partIndex][0];
            srcX = frameParts[partIndex][1];
            srcY = frameParts[partIndex][2];
            w = frameParts[partIndex][3];
            h = frameParts[partIndex][4];
        } else {
            srcX = frameParts[partIndex][0];
            srcY = frameParts[partIndex][1];
            w = frameParts[partIndex][2];
            h = frameParts[partIndex][3];
        }

        if (isRight) {
            if (camera.placeAnchored(baseX + offsetX, baseY, w, h, transformFlags)) {
                camera.target.drawRegionTransformed(images[assetId], srcX, srcY, w, h,
                        transformFlags, camera.toScreenX(baseX + offsetX), camera.toScreenY(baseY));
            }
        } else {
            // Left-facing parts change the transform by XOR 2 for values below 4 and by XOR 1 for
            // 4 and up, so 0 becomes 2 and 5 becomes 4; the same value goes to placeAnchored and
            // to the draw.
            if (transformFlags < 4) {
                if (camera.placeAnchored(baseX - offsetX, baseY, w, h, transformFlags ^ 2)) {
                    camera.target.drawRegionTransformed(images[assetId], srcX, srcY, w, h,
                            transformFlags ^ 2, camera.toScreenX(baseX - offsetX), camera.toScreenY(baseY));
                }
            } else {
                if (camera.placeAnchored(baseX - offsetX, baseY, w, h, transformFlags ^ 1)) {
                    camera.target.drawRegionTransformed(images[assetId], srcX, srcY, w, h,
                            transformFlags ^ 1, camera.toScreenX(baseX - offsetX), camera.toScreenY(baseY));
                }
            }
        }
    }

    public final void drawFrame(Camera camera) {
        // Starts at row 2 because rows 0 and 1 hold the boxes; each later row gives the part, its
        // transform, an x offset from posX and a y offset from y.
        for (int partIdx = 2; partIdx < frameBoxes[frameId].length; partIdx++) {
            drawPart(camera, frameBoxes[frameId][partIdx][0], frameBoxes[frameId][partIdx][1], posX, frameBoxes[frameId][partIdx][2], y + frameBoxes[frameId][partIdx][3], facingRight);
        }
    }

    public final void computeAttackBox() {
        // Only -1 and non-negative ids pass, and Math.abs writes the id back, so -1 becomes frame
        // 1 for this and every later lookup; anything below -1 leaves no attack box.
        if (frameId >= -1) {
            frameId = Math.abs(frameId);

            // empty box
            if (frameBoxes[frameId][0][0] == 0 && frameBoxes[frameId][0][1] == 0 && frameBoxes[frameId][0][2] == 0 && frameBoxes[frameId][0][3] == 0) {
                hasAttackBox = false;
            } else {
                // Row 0 holds {left, top, right, bottom} offsets. With posX 100 and row {10, -50,
                // 40, 0}, facing right gives 110..140 and facing left gives 60..90, with top y-50
                // and bottom y in both cases.
                if (facingRight) {
                    attackLeft = posX + frameBoxes[frameId][0][0];
                    attackRight = posX + frameBoxes[frameId][0][2];
                } else {
                    attackLeft = posX - frameBoxes[frameId][0][2];
                    attackRight = posX - frameBoxes[frameId][0][0];
                }
                attackTop = frameBoxes[frameId][0][1] + y;
                attackBottom = frameBoxes[frameId][0][3] + y;
                hasAttackBox = true;
            }
        } else {
            hasAttackBox = false;
        }

        // Whenever there is no box, all four edges are reset to 0 so no values from an earlier
        // frame remain.
        if (!hasAttackBox) {
            attackBottom = 0;
            attackTop = 0;
            attackRight = 0;
            attackLeft = 0;
        }
    }

    public final void computeHurtBox() {
        if (frameId >= -1) {
            frameId = Math.abs(frameId);

            // empty frameBox
            if (frameBoxes[frameId][1][0] == 0 && frameBoxes[frameId][1][1] == 0 && frameBoxes[frameId][1][2] == 0 && frameBoxes[frameId][1][3] == 0) {
                canBeHit = false;
                hurtBoxReady = false;
                return;
            }

            // hurtBoxReady follows canBeHit here; Player.update may later clear only canBeHit.
            hurtBoxReady = true;

            // calculate hurt box
            if (facingRight) {
                bodyLeft = posX + frameBoxes[frameId][1][0];
                bodyRight = posX + frameBoxes[frameId][1][2];
            } else {
                bodyLeft = posX - frameBoxes[frameId][1][2];
                bodyRight = posX - frameBoxes[frameId][1][0];
            }

            bodyTop = frameBoxes[frameId][1][1] + y;
            bodyBottom = frameBoxes[frameId][1][3] + y;

            canBeHit = true;
        } else {
            // Ids below -1 turn off both flags, and the body edges are left as they were.
            canBeHit = false;
            hurtBoxReady = false;
        }
    }
}
