/*
 * Checks the camera that maps world coordinates to the 240x320 screen and the actor boxes that
 * decide hits, with worked positions for clamping, anchored placement and mirrored attack boxes.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Rules of the fighter helpers that the duel rests on. */
public class HelpersTest {

    private static Camera camera() {
        Camera camera = new Camera();
        camera.setSize(240, 320);
        // The bounds are 480 wide, so the camera's x can run from 0 to 480 - 240 = 240.
        camera.setBounds(0, 0, 480, 320);
        return camera;
    }

    @Test
    public void cameraStaysInsideItsBounds() {
        Camera camera = camera();
        camera.setPosition(-30, 0);
        assertEquals(0, camera.x);
        camera.setPosition(400, 0);
        assertEquals(240, camera.x);
        camera.setPosition(100, 0);
        // From x 100 a move of 20 lands on 120, inside the limit of 240.
        camera.clampMove(20, 0);
        assertEquals(120, camera.x);
        camera.setOffset(0, 8);
        // With x 120, y 0 and offset (0, 8), world x 100 is on screen at 100 - 120 = -20 and world
        // y 50 is at 50 + 8 = 58.
        assertEquals(-20, camera.toScreenX(100));
        assertEquals(58, camera.toScreenY(50));
    }

    @Test
    public void anchoredPlacementDecidesWhatIsDrawn() {
        Camera camera = camera();
        camera.setPosition(100, 0);
        // anchor 3: (x, y) is the bottom-right corner of a 30x20 part
        assertTrue(camera.placeAnchored(120, 40, 30, 20, 3));
        // Bottom-right at (120, 40) gives left 120 - 30 = 90 and top 40 - 20 = 20.
        assertEquals(90, camera.rectLeft);
        assertEquals(20, camera.rectTop);
        // At x 100 the part spans 70..100 and only meets the view's left edge at 100, so nothing
        // is drawn.
        assertFalse("left of the view", camera.placeAnchored(100, 40, 30, 20, 3));
        // anchors 4-7 swap width and height
        camera.placeAnchored(120, 40, 30, 20, 5);
        // Anchor 5 makes the part 20 wide and 30 tall with (120, 40) at its top-right: left 100,
        // bottom 70.
        assertEquals(100, camera.rectLeft);
        assertEquals(70, camera.rectBottom);
    }

    @Test
    public void attackBoxFollowsFacingAndHitsTheHurtBox() {
        short[][][] boxes = {{{0, 0, 0, 0}, {-15, -70, 15, 0}}, {{10, -60, 40, -30}, {-15, -70, 15, 0}}};
        Actor attacker = new Actor();
        attacker.frameBoxes = boxes;
        attacker.posX = 100;
        attacker.frameId = 1;
        attacker.facingRight = false;
        attacker.computeAttackBox();
        assertTrue(attacker.hasAttackBox);
        // Facing left mirrors the row's x range 10..40 around posX 100: 100 - 40 = 60 to 100 - 10
        // = 90.
        assertEquals(60, attacker.attackLeft);
        assertEquals(90, attacker.attackRight);
        assertEquals(-60, attacker.attackTop);

        Actor defender = new Actor();
        defender.frameBoxes = boxes;
        defender.posX = 70;
        defender.computeHurtBox();
        // The hurt row -15..15 around posX 70 spans 55..85, which meets the attack box 60..90.
        assertTrue(ArrayUtil.overlaps(attacker.attackLeft, attacker.attackTop, attacker.attackRight, attacker.attackBottom,
                defender.bodyLeft, defender.bodyTop, defender.bodyRight, defender.bodyBottom));

        attacker.facingRight = true;
        attacker.computeAttackBox();
        // Facing right, the box is 110..140, clear of the defender's 55..85.
        assertEquals(110, attacker.attackLeft);
        assertFalse("facing away", ArrayUtil.overlaps(attacker.attackLeft, attacker.attackTop, attacker.attackRight,
                attacker.attackBottom, defender.bodyLeft, defender.bodyTop, defender.bodyRight, defender.bodyBottom));

        attacker.frameId = 0;
        attacker.computeAttackBox();
        assertFalse("an all-zero row is no box", attacker.hasAttackBox);
        assertEquals(0, attacker.attackRight);
    }
}
