package main;

import static org.junit.Assert.fail;

import unnamed.Emulator;
import unnamed.KeyInput;

/**
 * Starts the game as the program does (GameMIDlet creating Display, whose thread runs the game
 * loop) in MicroEmulator headless, and presses keys as a player would. Each test class runs in a
 * JVM of its own (see pom.xml), so every class starts a fresh game.
 */
final class GameDriver {
    static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static boolean started;
    /** What the game prints to System.err: a screen that fails to paint shows only here. */
    private static final StringBuffer ERR = new StringBuffer();

    static {
        final java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                ERR.append((char) b);
                err.write(b);
            }
        }, true));
    }

    private GameDriver() {
    }

    static synchronized void start() {
        if (!started) {
            started = true;
            Emulator.startMIDlet("main.GameMIDlet", "game.jad");
        }
    }

    /** Presses and releases a key (a MIDP key code such as '5' or LSK), a few frames apart. */
    static void press(int keyCode) {
        KeyInput.press(keyCode);
        sleep(200);
        KeyInput.release(keyCode);
        sleep(200);
    }

    /** Waits until the game is in the state, or fails after the given seconds. */
    static void await(int state, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (GameData.state != state) {
            if (System.currentTimeMillis() > end)
                fail("state " + state + " not reached; the game is in state " + GameData.state);
            sleep(20);
        }
    }

    /** From a new game: through the logos and the sound prompt (sound off) to the main menu. */
    static void toMainMenu() {
        start();
        await(2, 15);
        press(RSK);
        await(26, 15);
        press('5');
        await(27, 5);
    }

    /** Fails if the game printed an exception (other than the missing MIDI device) since the last call. */
    static void assertNoErrors(String where) {
        String[] lines = ERR.toString().split("\n");
        ERR.setLength(0);
        for (String line : lines) {
            if (line.contains("Exception") && !line.contains("Midi") && !line.contains("No line matching")
                    && !line.startsWith("\t")) {
                throw new AssertionError(where + ": " + line);
            }
        }
    }

    /** A private field of o, declared in c or a superclass; with o null, a static one of c. */
    static Object field(Class<?> c, Object o, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name);
    }

    static Object get(Object o, String name) {
        return field(o.getClass(), o, name);
    }

    /** The running game's GameData, which Sensor keeps. */
    static GameData game() {
        return (GameData) field(Sensor.class, null, "game");
    }

    /** Test only: marks the game registered (SMS kind 0 paid), which chapter 0 needs from stage 3. */
    static void setRegistered() {
        try {
            java.lang.reflect.Field f = GameData.class.getDeclaredField("difficultyLevel");
            f.setAccessible(true);
            f.setByte(game(), (byte) 1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
