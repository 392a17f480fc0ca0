/*
 * Starts the game through GameDriver, waits through points 1 and 2, expects the left soft key to
 * set helper volume 2, then presses 5 and waits for point 27.
 */
package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void leavesTheLogosAndTheSoundPromptTurnsTheMusicOn() {
        GameDriver.start();
        GameDriver.await(1, 10);
        GameDriver.await(2, 10);
        GameDriver.press(GameDriver.LSK);
        assertEquals(2, GameData.helper.volume);
        GameDriver.await(25, 10);
        GameDriver.await(26, 10);
        GameDriver.press('5');
        GameDriver.await(27, 5);
    }
}
