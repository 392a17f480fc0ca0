package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.j2se.J2SEMutableImage;

import unnamed.Emulator;

/**
 * J25 SMS purchases, J26 duel mode and J27 practice mode, driven through the game from the main
 * menu; every test ends back on the main menu. The fight itself is another job, so where a round
 * must end the test knocks a fighter out by code (HP and troops to 0) instead of fighting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesJobsTest {

    /**
     * J25: under MicroEmulator every send fails. The shop's offers (money, troops, triple exp,
     * +5 levels) each end on the failure screen with its text, grant nothing and write nothing to
     * RMS, also when sent again; RSK leaves to the shop and the game goes on. Only then does the
     * test mark one purchase as paid, by code, to check what a paid 30万 grants.
     */
    @Test
    public void j25EverySmsSendFailsAndGrantsNothing() throws Exception {
        toMainMenu();
        GameData game = GameDriver.game();
        // Registration (SMS kind 0) opens the shop: set as paid by the test only. 魏 is opened so
        // that the campaign starts without the chapter-0 tutorial, which holds the map keys.
        ((byte[]) GameDriver.get(game, "flagsA"))[1] = 1;
        chooseMenu(game, 0);
        GameDriver.await(40, 5);
        GameDriver.press('6');
        awaitScrolled(game);
        GameDriver.press('5');
        GameDriver.await(35, 15);
        for (int i = 0; i < 30 && GameData.state != 4; i++)
            GameDriver.press('0');
        for (int i = 0; i < 30 && GameData.state != 7; i++)
            GameDriver.press('5');
        GameDriver.await(7, 5);
        GameDriver.setRegistered();
        // The map takes keys once its opening move has ended.
        for (int i = 0; i < 10 && GameData.state != 19; i++)
            GameDriver.press(GameDriver.RSK);
        GameDriver.await(19, 5);
        PaintErrors paintErrors = new PaintErrors();
        GameDriver.press('5');
        GameDriver.await(49, 5);

        // Shop rows {23, 24, 25, 27, 26}: kinds 1, (trial weapons), 5, 7, 4.
        int[][] rowKind = {{0, 1}, {2, 5}, {3, 7}, {4, 4}};
        for (int[] rk : rowKind) {
            while (((Byte) GameDriver.get(game, "tabIndex")) != rk[0])
                GameDriver.press('8');
            Object before = snapshot(game);
            GameDriver.press('5');
            GameDriver.await(51, 5);
            assertEquals(rk[1], game.confirmKind);
            // The offer text is paged: its page label shows at the bottom.
            assertLineShown("1/" + game.screen.pageTable.length + "页", 315);
            for (int i = 0; i < 10 && game.confirmState == 0; i++)
                GameDriver.press(GameDriver.LSK);
            awaitConfirmState(game, 2);
            assertEquals("kind " + rk[1] + " granted something", before, snapshot(game));
            if (rk[1] == 1) {
                assertFailureTextShown();
                // LSK sends again: it fails again.
                GameDriver.press(GameDriver.LSK);
                awaitConfirmState(game, 2);
                assertEquals(before, snapshot(game));
            }
            GameDriver.press(GameDriver.RSK);
            GameDriver.await(49, 5);
        }

        // A paid purchase, set by the test alone: 30万 adds 300000 money and shows success.
        while (((Byte) GameDriver.get(game, "tabIndex")) != 0)
            GameDriver.press('8');
        GameDriver.press('5');
        GameDriver.await(51, 5);
        int money = GameData.money;
        game.handleMenuAction(true);
        assertEquals(4, game.confirmState);
        assertEquals(money + 300000, GameData.money);
        GameDriver.sleep(300);
        GameDriver.press(GameDriver.RSK);
        GameDriver.await(49, 5);

        GameDriver.press(GameDriver.RSK);
        GameDriver.await(19, 5);
        paintErrors.assertNone();
        GameDriver.press(GameDriver.RSK);
        GameDriver.await(7, 5);
        GameDriver.press(GameDriver.LSK);
        leaveBySystemMenu();
    }

    /**
     * J26: duel mode. Locked heroes answer with a notice; a pick starts the fight against the
     * first of five distinct opponents that are never your hero. Losing two rounds gives state 38,
     * whose LSK is a rematch; winning two rounds goes on to the next opponent; RSK on 38 leaves to
     * the main menu.
     */
    @Test
    public void j26DuelFightsFiveOpponentsAndComesBack() throws Exception {
        toMainMenu();
        GameData game = GameDriver.game();
        chooseMenu(game, 2);
        GameDriver.await(8, 5);
        assertEquals(1, GameData.mode);
        // 周瑜 (row 4) is locked while 吴 is not open.
        for (int i = 0; i < 4; i++) {
            GameDriver.press('8');
            awaitScrolled(game);
        }
        GameDriver.press('5');
        assertEquals(1, game.dialogState);
        assertEquals(8, GameData.state);
        GameDriver.press('5');
        for (int i = 0; i < 2; i++) {
            GameDriver.press('8');
            awaitScrolled(game);
        }
        GameDriver.press('5');
        GameDriver.await(11, 20);
        assertEquals(0, GameData.lastItem);
        byte[] opponents = GameData.candidateTargets.clone();
        assertEquals(5, opponents.length);
        byte[] sorted = opponents.clone();
        Arrays.sort(sorted);
        assertArrayEquals("five distinct opponents, never your own hero", new byte[]{1, 2, 3, 4, 5}, sorted);
        assertEquals(opponents[0], game.battleModel.opponent.spareByte);

        knockOut(Battle.activeActor);
        knockOut(Battle.activeActor);
        GameDriver.await(38, 10);
        GameDriver.press(GameDriver.LSK);
        GameDriver.await(11, 5);
        assertEquals(0, Battle.activeActor.roundsWon + game.battleModel.opponent.roundsWon);
        assertTrue(GameData.battleTimer > 90);

        knockOut(game.battleModel.opponent);
        knockOut(game.battleModel.opponent);
        GameDriver.await(22, 10);
        GameDriver.await(11, 10);
        assertEquals(1, GameData.pendingAction);
        assertEquals(opponents[1], game.battleModel.opponent.spareByte);

        knockOut(Battle.activeActor);
        knockOut(Battle.activeActor);
        GameDriver.await(38, 10);
        GameDriver.press(GameDriver.RSK);
        GameDriver.await(27, 10);
    }

    /**
     * J27: practice mode. One opponent other than your hero, troops 100, a frozen timer, and a
     * knocked-out opponent ends nothing; the system menu's 返回主菜单 leaves.
     */
    @Test
    public void j27PracticeNeverEndsUntilLeftBySystemMenu() throws Exception {
        toMainMenu();
        GameData game = GameDriver.game();
        chooseMenu(game, 3);
        GameDriver.await(8, 5);
        assertEquals(2, GameData.mode);
        GameDriver.press('8');
        awaitScrolled(game);
        GameDriver.press('5');
        GameDriver.await(11, 20);
        awaitFighting();
        assertEquals(1, GameData.lastItem);
        assertEquals(1, GameData.candidateTargets.length);
        assertNotEquals(1, GameData.candidateTargets[0]);
        assertEquals(100, Battle.activeActor.energy);
        short timer = GameData.battleTimer;

        game.battleModel.opponent.hp = 0;
        game.battleModel.opponent.energy = 0;
        GameDriver.sleep(2500);
        assertEquals(11, GameData.state);
        assertEquals("the round goes on", 5, GameData.action2);
        assertEquals(0, Battle.activeActor.roundsWon);
        assertEquals("the timer is frozen", timer, GameData.battleTimer);

        GameDriver.press(GameDriver.LSK);
        leaveBySystemMenu();
    }

    // ------------------------------------------------------------------ helpers

    /**
     * MicroEmulator reports an exception thrown by the game's paint on System.err and goes on, so
     * a screen that fails half-way only shows there: this copies System.err while it is open.
     */
    private static final class PaintErrors extends java.io.PrintStream {
        private final java.io.PrintStream err = System.err;
        private final StringBuffer text = new StringBuffer();

        PaintErrors() {
            super(new java.io.ByteArrayOutputStream(), true);
            System.setErr(this);
        }

        @Override
        public void println(Object x) {
            text.append(x).append('\n');
            err.println(x);
        }

        @Override
        public void println(String x) {
            text.append(x).append('\n');
            err.println(x);
        }

        void assertNone() {
            System.setErr(err);
            assertTrue("paint failed:\n" + text, text.indexOf("at main.Display.paint(") < 0);
        }
    }

    private static boolean started;

    /** Every test starts on the main menu: the first one gets there from the logos. */
    private static void toMainMenu() {
        if (!started) {
            started = true;
            GameDriver.toMainMenu();
        } else if (GameData.state != 27) {
            fail("an earlier test left the game in state " + GameData.state);
        }
    }

    /** Moves the main-menu cursor to the entry with this code and picks it. */
    private static void chooseMenu(GameData game, int code) {
        for (int i = 0; i < 10 && game.menuLayout[game.mainMenuLayout][game.mainMenuCursor] != code; i++)
            GameDriver.press('6');
        GameDriver.press('5');
    }

    /** System menu (state 18): down to row 4, 返回主菜单 (the cursor stays where it was left). */
    private static void leaveBySystemMenu() {
        GameDriver.await(18, 5);
        for (int i = 0; i < 5 && GameData.pauseMenuCursor != 4; i++)
            GameDriver.press('8');
        GameDriver.press('5');
        GameDriver.await(27, 10);
    }

    private static void awaitScrolled(GameData game) {
        for (int i = 0; i < 100 && game.screen.scrolling; i++)
            GameDriver.sleep(20);
    }

    private static void awaitConfirmState(GameData game, int confirmState) {
        for (int i = 0; i < 250 && game.confirmState != confirmState; i++)
            GameDriver.sleep(20);
        assertEquals(confirmState, game.confirmState);
    }

    private static void awaitFighting() {
        for (int i = 0; i < 500 && !(GameData.state == 11 && GameData.action2 == 5); i++)
            GameDriver.sleep(20);
        if (!(GameData.state == 11 && GameData.action2 == 5))
            fail("no fight running: state " + GameData.state + ", sub-state " + GameData.action2);
    }

    /** Ends the running round with this fighter knocked out, and waits for the round's end. */
    private static void knockOut(Player fighter) {
        awaitFighting();
        // Set again each frame: a hit the game is computing may still write the old HP back.
        for (int i = 0; i < 250 && GameData.action2 == 5; i++) {
            fighter.hp = 0;
            fighter.energy = 0;
            GameDriver.sleep(20);
        }
        assertNotEquals("the round did not end", 5, GameData.action2);
    }

    /** The failure screen: its three centred lines, each as wide as its text. */
    private static void assertFailureTextShown() throws Exception {
        assertLineShown("短信发送失败", 130);
        assertLineShown("不产生任何费用", 160);
        assertLineShown("请重新发送短信.", 190);
    }

    /**
     * A painted screen has this text centred on x 120, with its bottom at y bottom. The screen
     * image is painted in place, so a few frames are looked at in case one is caught half-drawn.
     */
    private static void assertLineShown(String text, int bottom) throws Exception {
        EmulatorContext context = (EmulatorContext) GameDriver.field(Common.class, Emulator.start(), "emulatorContext");
        Font font = Font.getFont(0x20, 0, 8);
        int width = 0;
        for (int frame = 0; frame < 10; frame++) {
            GameDriver.sleep(100);
            BufferedImage screen = (BufferedImage) ((J2SEMutableImage) ((NoUiDisplayComponent) context
                    .getDisplayComponent()).getDisplayImage()).getImage();
            int left = 240, right = -1;
            for (int y = bottom - font.getHeight(); y < bottom; y++)
                for (int x = 0; x < 240; x++)
                    if ((screen.getRGB(x, y) & 0xFFFFFF) != (screen.getRGB(0, y) & 0xFFFFFF)) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
            width = right - left + 1;
            if (Math.abs(width - font.stringWidth(text)) <= 3 && Math.abs(left + right - 240) <= 6)
                return;
        }
        fail(text + " not shown (width " + width + ")");
    }

    /** What a purchase could change: money, troops, levels, flags, and every RMS record. */
    private static Object snapshot(GameData game) throws Exception {
        List<Object> s = new ArrayList<>();
        s.add(GameData.money);
        s.add(GameData.troops);
        s.add(GameData.troopLevel);
        s.add(GameDriver.get(game, "hasAlly"));
        s.add(GameDriver.get(game, "difficultyLevel"));
        s.add(Arrays.toString(GameData.cityStats[0]));
        RecordStore store = RecordStore.openRecordStore("ZWSG_SMS", false);
        for (int id = 1; id <= store.getNumRecords(); id++)
            s.add(Arrays.toString(store.getRecord(id)));
        store.closeRecordStore();
        return s;
    }

}
