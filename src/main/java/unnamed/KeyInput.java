package unnamed;

/**
 * Keys as bit masks, fed by the canvas's key events and latched once per frame: digits 0-9 are
 * bits 0-9, '*' 1024, '#' 2048, UP 4096, DOWN 8192, LEFT 16384, RIGHT 32768, left soft key
 * 65536, right soft key 131072, FIRE 262144.
 */
public final class KeyInput {
    // True when a key event arrived since the last frame.
    public static boolean changed;
    private static int down;
    private static int hits;
    private static int pressedKeys;
    private static int heldKeys;

    // Raw key codes: '0'-'9', '*', '#', and MicroEmulator's -1..-7 for UP, DOWN, LEFT, RIGHT,
    // FIRE and the two soft keys.
    private static int maskOf(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (keyCode - '0');
        }
        switch (keyCode) {
        case '*':
            return 1024;
        case '#':
            return 2048;
        case -1:
            return 4096;
        case -2:
            return 8192;
        case -3:
            return 16384;
        case -4:
            return 32768;
        case -6:
            return 65536;
        case -7:
            return 131072;
        case -5:
            return 262144;
        }
        return 0;
    }

    public static void press(int keyCode) {
        down |= maskOf(keyCode);
        hits |= maskOf(keyCode);
        changed = true;
    }

    public static void release(int keyCode) {
        down &= ~maskOf(keyCode);
        changed = true;
    }

    public static void clear() {
        down = 0;
        hits = 0;
        changed = true;
    }

    // Latches the keys pressed since the last frame; a key pressed and released within one
    // frame still reads pressed and held for that frame.
    public static void refresh() {
        pressedKeys = hits;
        heldKeys = down | hits;
        hits = 0;
        changed = false;
    }

    // A frame without key events: nothing is newly pressed, held keys stay held.
    public static void scan() {
        pressedKeys = 0;
        heldKeys = down;
    }

    // Newly pressed this frame; a mask of -1 means any key.
    public static boolean isPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    public static boolean held(int mask) {
        return (heldKeys & mask) != 0;
    }
}
