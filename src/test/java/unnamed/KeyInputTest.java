/*
 * Feeds raw key codes into KeyInput and steps it with frame(), which repeats the per-frame update,
 * to check that a key reads pressed only in its first frame, reads held while down, and that each
 * code maps to its bit.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeyInputTest {

    // what GameData.update does at the start of every frame
    private static void frame() {
        if (KeyInput.changed) {
            KeyInput.refresh();
        } else {
            KeyInput.scan();
        }
    }

    @Test
    public void aKeyReadsPressedForOneFrameAndHeldUntilReleased() {
        KeyInput.clear();
        // A frame after clear starts each test with no key down.
        frame();
        KeyInput.press(-1); // UP as MicroEmulator sends it
        frame();
        assertTrue(KeyInput.isPressed(4100));
        assertTrue(KeyInput.held(4096));
        frame();
        assertFalse("pressed only in the first frame", KeyInput.isPressed(4100));
        assertTrue(KeyInput.held(4100));
        KeyInput.release(-1);
        frame();
        assertFalse(KeyInput.held(4100));
        // -1 as a mask covers every bit, so after the release no key at all reads pressed.
        assertFalse(KeyInput.isPressed(-1));
    }

    @Test
    public void digitsSoftKeysAndFireMapToTheirBits() {
        KeyInput.clear();
        frame();
        KeyInput.press('5');
        KeyInput.press(-6);
        frame();
        // '5' reads through 32 and -6 through 65536; below, -7 gives 131072, -5 gives 262144 and
        // '#' gives 2048.
        assertTrue(KeyInput.isPressed(32));
        assertTrue(KeyInput.isPressed(65536));
        assertFalse(KeyInput.isPressed(131072));
        KeyInput.press(-7);
        KeyInput.press(-5);
        KeyInput.press('#');
        frame();
        assertTrue(KeyInput.isPressed(131072));
        assertTrue(KeyInput.isPressed(262144));
        assertTrue(KeyInput.isPressed(2048));
        assertFalse("5 was pressed a frame earlier", KeyInput.isPressed(32));
    }

    @Test
    public void aTapWithinOneFrameStillCounts() {
        KeyInput.clear();
        frame();
        KeyInput.press('0');
        KeyInput.release('0');
        frame();
        // The press and the release both came before the frame, yet '0' still reads pressed
        // through bit 1.
        assertTrue(KeyInput.isPressed(1));
        KeyInput.clear();
        frame();
        assertFalse(KeyInput.held(-1));
    }
}
