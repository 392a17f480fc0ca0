/*
 * Plays one running game through its main menu by key presses, and reads its state by reflection.
 * game() finds the live GameData through the current MIDlet, or through the one restart()
 * launched. choose() turns the cursor until the wanted option code is under it. GameDriver.await
 * then waits for a state number. j04 records every faction's cities and generals in savedGroups so
 * that j05 can compare them after restart() has booted the game again from its save. The static
 * block gathers MicroEmulator's messages into URL, and requestedUrl() takes from there the address
 * a platformRequest asked for.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ArrayUtil;
import unnamed.Emulator;

/**
 * The main menu and what hangs off it (J3, J4, J5, J20, J21, J24, J28, J29), driven with keys
 * through one game: the tests run in name order and each goes on from where the last one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @Test
    public void j03MainMenuOpensHelpAboutSoundAndPromosAndComesBack() throws Exception {
        GameDriver.toMainMenu();
        GameData g = game();
        GameDriver.sleep(500);
        GameDriver.assertNoErrors("main menu");
        // mainMenuLayout picks the row of menuLayout that holds the option codes; row 0 is the set
        // without 继续, and j05 expects row 1 once a save exists.
        assertEquals("no save: layout without 继续", 0, g.mainMenuLayout);
        GameDriver.press(GameDriver.LEFT);
        // From cursor 0, LEFT wraps to index 8, the last option in this layout; RIGHT then wraps
        // back to 0.
        assertEquals("LEFT wraps to the last option", 8, g.mainMenuCursor);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, g.mainMenuCursor);

        // choose matches option codes, not positions, so code 6 reaches help whatever index it has
        // in the current layout.
        choose(g, 6);                                   // help (J20)
        GameDriver.await(30, 3);
        // The screen object is read by reflection; its mapType field follows the help topic shown.
        Display d = (Display) GameDriver.get(g, "screen");
        GameDriver.press('6');
        assertEquals("6 turns to the next help topic", 1, d.mapType);
        GameDriver.press('8');
        GameDriver.assertNoErrors("help");
        GameDriver.press(GameDriver.RSK);
        // State 27 is the main menu; every sub-screen here is left with RSK and awaited back into
        // it before the next choice.
        GameDriver.await(27, 3);

        choose(g, 7);                                   // about (J20)
        GameDriver.await(31, 3);
        GameDriver.sleep(500);
        GameDriver.assertNoErrors("about");
        GameDriver.press(GameDriver.RSK);
        GameDriver.await(27, 3);

        choose(g, 5);                                   // sound (J21)
        GameDriver.await(32, 3);
        GameDriver.press('6');
        GameDriver.press(GameDriver.RIGHT);
        // The test expects the volume to be 0 on entry, so '6' and RIGHT each raise it one step to
        // 2, and '4' lowers it to 1.
        assertEquals("two steps up from silent", 2, GameData.helper.volume);
        GameDriver.press('4');
        assertEquals(1, GameData.helper.volume);
        GameDriver.assertNoErrors("sound");
        GameDriver.press(GameDriver.RSK);
        GameDriver.await(27, 3);

        choose(g, 4);                                   // 武将图鉴
        GameDriver.await(48, 3);
        GameDriver.press(GameDriver.RSK);
        GameDriver.await(27, 3);
        choose(g, 2);                                   // duel mode: hero select
        GameDriver.await(8, 3);
        // Mode 1 is the duel mode that hero selection (state 8) was opened for.
        assertEquals(1, GameData.mode);
        GameDriver.press(GameDriver.RSK);
        GameDriver.await(27, 5);

        // RSK pressed on the main menu itself opens the promoted games page, state 53.
        GameDriver.press(GameDriver.RSK);               // promoted games (J28)
        GameDriver.await(53, 3);
        // The page is given a second to paint before paint errors are checked.
        GameDriver.sleep(1000);
        GameDriver.assertNoErrors("promoted games page");
        GameDriver.press(GameDriver.RSK);
        GameDriver.await(27, 3);
    }

    @Test
    public void j04NewCampaignStartsShuAndWritesTheSave() throws Exception {
        GameData g = game();
        Display d = (Display) GameDriver.get(g, "screen");
        choose(g, 0);
        GameDriver.await(40, 3);
        // '6' moves to campaign 1, and the sleep lets the selection scroll finish before
        // selectedIndex is read.
        GameDriver.press('6');
        GameDriver.sleep(1500);
        assertEquals(1, d.selectedIndex);
        GameDriver.assertNoErrors("campaign select");
        // Picking the locked 魏 only raises a notice (choiceState 1); the second '5' dismisses it,
        // and '4' returns to campaign 0 before it is started.
        GameDriver.press('5');
        assertEquals("魏 is locked at first", 1, g.choiceState);
        GameDriver.press('5');
        assertEquals(0, g.choiceState);
        GameDriver.press('4');
        GameDriver.sleep(1500);
        GameDriver.press('5');
        GameDriver.await(3, 3);
        // State 3 comes first, then 35 within 15 s; the save has been written by the time state 35
        // is reached.
        GameDriver.await(35, 15);
        // Taken at once, so it matches what the save holds.
        savedGroups = groups();
        assertEquals(0, GameData.chapter);
        // The test expects byte 1 of the store to mark the new save and byte 2 to hold chapter 0.
        ArrayUtil.openStore("ZWSG_SMS", 41);
        assertEquals("the new chapter is saved", 1, ArrayUtil.readByte(1));
        assertEquals(0, ArrayUtil.readByte(2));
        ArrayUtil.finish();
        // Polls the reflected animate flag every 100 ms with no limit; the intro must be running
        // before '0' skips it into state 4.
        while (!((Boolean) GameDriver.get(g, "animate")).booleanValue()) {
            GameDriver.sleep(100);
        }
        GameDriver.assertNoErrors("chapter intro");
        GameDriver.press('0');
        GameDriver.await(4, 3);
    }

    @Test
    public void j05ContinueShowsTheSavedCampaignAfterARestart() throws Exception {
        // Money (offset 8) and turn (offset 4) are read from the save before restart() sets the
        // statics to -1, so the equalities below pass only if the new boot loads them.
        ArrayUtil.openStore("ZWSG_SMS", 41);
        int money = ArrayUtil.readInt(8);
        int turn = ArrayUtil.readInt(4);
        ArrayUtil.finish();
        restart();
        GameData g = game();
        assertEquals("a save: the menu offers 继续", 1, g.mainMenuLayout);
        // With a save, the cursor starts on the option whose code is 1, 继续.
        assertEquals("and starts on it", 1, g.menuLayout[1][g.mainMenuCursor]);
        GameDriver.press('5');
        GameDriver.await(39, 3);
        assertEquals(0, GameData.chapter);
        assertEquals(money, GameData.money);
        assertEquals(turn, Planner.turnCount);
        assertEquals("every faction has its cities and generals back", savedGroups, groups());
        GameDriver.sleep(500);
        GameDriver.assertNoErrors("continue summary");
        GameDriver.press(GameDriver.RSK);
        GameDriver.await(27, 3);
    }

    @Test
    public void j06DeleteSaveClearsTheCampaignsMarker() throws Exception {
        GameData g = game();
        choose(g, 0);
        GameDriver.await(40, 3);
        // gridA[0] = 1 means the clear-save hint is shown on campaign select.
        assertEquals("0键清空存档 is offered", 1, g.gridA[0]);
        GameDriver.press('5');
        assertEquals("a new game over a save asks first", 4, g.choiceState);
        GameDriver.sleep(300);
        GameDriver.assertNoErrors("new game warning");
        // RSK cancels the warning and leaves the save alone.
        GameDriver.press(GameDriver.RSK);
        assertEquals(0, g.choiceState);
        // '0' asks to clear the save (choiceState 3), and '5' confirms it.
        GameDriver.press('0');
        assertEquals(3, g.choiceState);
        GameDriver.press('5');
        assertEquals(0, g.choiceState);
        assertEquals("the hint is gone", 0, g.gridA[0]);
        GameDriver.sleep(500);
        GameDriver.assertNoErrors("delete save");
        GameDriver.press(GameDriver.RSK);
        GameDriver.await(27, 3);
    }

    @Test
    public void j07ContinueResumesPlay() throws Exception {
        choose(game(), 1);
        GameDriver.await(39, 3);
        GameDriver.press('5');
        GameDriver.await(3, 3);
        // After loading (state 3), play resumes on the map, state 4, within 15 s; mode 0 is the
        // campaign.
        GameDriver.await(4, 15);
        assertEquals(0, GameData.mode);
        GameDriver.assertNoErrors("resumed turn");
        // Reboots, so j08 starts from a fresh main menu.
        restart();
    }

    @Test
    public void j08ExitEndsTheGame() throws Exception {
        GameData g = game();
        // Option code 8 is exit; the loop thread is given 3 s to end.
        choose(g, 8);
        Thread loop = (Thread) GameDriver.get(GameDriver.get(g, "screen"), "gameThread");
        loop.join(3000);
        assertTrue("the game loop ends", !loop.isAlive());
        restart();
    }

    @Test
    public void j09PromoDownloadRequestsTheChosenUrl() throws Exception {
        GameData g = game();
        GameDriver.press(GameDriver.RSK);
        GameDriver.await(53, 3);
        // '3' selects the third promo and '5' downloads it, which is reported as a MicroEmulator
        // message.
        GameDriver.press('3');                          // the third promo
        GameDriver.press('5');
        assertEquals("http://localhost/tj3", requestedUrl());
        assertDestroyed(g);
        // The MIDlet is gone after the download, so the next test needs a fresh boot.
        restart();
    }

    @Test
    public void j10MoreGamesRequestsTheGameCenter() throws Exception {
        GameData g = game();
        choose(g, 9);
        assertEquals("http://localhost/gamecenter", requestedUrl());
        assertDestroyed(g);
    }

    /**
     * After a platformRequest the game stops its loop and destroys the MIDlet at once, so the
     * emulator leaves it (its last serviceRepaints then waits for a display that is gone).
     */
    private static void assertDestroyed(GameData g) throws Exception {
        // Gives the game half a second to stop its loop and leave.
        GameDriver.sleep(500);
        assertTrue("the loop is told to stop", ((Boolean) GameDriver.get(GameDriver.get(g, "screen"), "running")).booleanValue());
        assertTrue("the MIDlet is destroyed", org.microemu.MIDletBridge.getCurrentMIDlet() != gameMidlet(g));
    }

    /** The factions' cities and generals when j04's save was written. */
    private static String savedGroups;

    /** Each faction's cities and generals, sorted. */
    private static String groups() {
        // Clones before sorting so the game's own arrays keep their order; ';' ends each faction,
        // so two results are equal only when every faction, in the same order, has the same cities
        // and generals. Example: neighbors {5, 2} and adjacentIds {7} give "[2, 5][7];".
        StringBuilder text = new StringBuilder();
        for (Unit group : GameData.groups) {
            byte[] cities = group.neighbors.clone(), generals = group.adjacentIds.clone();
            java.util.Arrays.sort(cities);
            java.util.Arrays.sort(generals);
            text.append(java.util.Arrays.toString(cities)).append(java.util.Arrays.toString(generals)).append(';');
        }
        return text.toString();
    }

    /** The game started by restart(); before that, the one GameDriver started. */
    private static Object started;

    /**
     * Holds the text of every message since the last requestedUrl(), and is also the monitor that
     * requestedUrl() waits on.
     */
    private static final StringBuffer URL = new StringBuffer();

    static {
        // Every message is kept whatever its level; notifyAll wakes a waiting requestedUrl() at
        // once.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
            synchronized (URL) {
                URL.append(text);
                URL.notifyAll();
            }
        });
    }

    /** The URL of the platformRequest that MicroEmulator reports as a message, or "" after 3 s. */
    private static String requestedUrl() throws InterruptedException {
        synchronized (URL) {
            // Waits only when nothing has arrived yet, and at most 3 s.
            if (URL.length() == 0) {
                URL.wait(3000);
            }
            String text = URL.toString();
            // Cleared so that a later test never sees this message.
            URL.setLength(0);
            // Drops everything before the first "http" and trims; text without "http" gives the
            // empty string, which fails the URL assertion.
            return text.substring(text.indexOf("http") < 0 ? text.length() : text.indexOf("http")).trim();
        }
    }

    /** Ends the running game as its own exit does, then starts it again (a fresh boot reading the save) to the main menu. */
    private static void restart() throws Exception {
        Display d = (Display) GameDriver.get(game(), "screen");
        Thread loop = (Thread) GameDriver.get(d, "gameThread");
        // Stops the loop as the game's own exit does; join waits up to 3 s for the thread.
        d.stop();
        loop.join(3000);
        GameDriver.sleep(300);                          // the old game's last repaints drain
        // Values a real load must overwrite, so j05 cannot pass on leftovers from the old game.
        GameData.money = -1;                              // what a fresh start would not know
        GameData.chapter = -1;
        Planner.turnCount = -1;
        // started now points at the new MIDlet, so game() finds its GameData rather than the old
        // one's.
        started = Emulator.startMIDlet("main.GameMIDlet", "game.jad");
        GameDriver.toMainMenu();
        GameDriver.sleep(500);
        GameDriver.assertNoErrors("restart to the main menu");
    }

    private static void choose(GameData g, int code) {
        // At most 12 RIGHT presses, more than the options seen here, so a code missing from the
        // layout fails at the assert instead of looping forever.
        for (int i = 0; i < 12 && g.menuLayout[g.mainMenuLayout][g.mainMenuCursor] != code; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals(code, g.menuLayout[g.mainMenuLayout][g.mainMenuCursor]);
        GameDriver.press('5');
    }

    private static Object gameMidlet(GameData g) throws Exception {
        return GameDriver.get(GameDriver.get(g, "screen"), "midlet");
    }

    private static GameData game() throws Exception {
        // Until restart() has run, started is null and the current MIDlet is used.
        Object midlet = started != null ? started : org.microemu.MIDletBridge.getCurrentMIDlet();
        // Follows midlet, then its display, then gameState, all by reflection.
        return (GameData) GameDriver.get(GameDriver.get(midlet, "display"), "gameState");
    }
}
