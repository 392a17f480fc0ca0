package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;

import unnamed.Emulator;

/**
 * The campaign menus, driven from the map of a new campaign: J16 内政 (state 19), J17 recruit
 * (14), J18 troop-type upgrade (46), J19 own generals (15/16), J22 system menu (18) and pause
 * (34), J23 武将图鉴 (48/47). The campaign is 魏 (chapter 1), opened as clearing 蜀 opens it:
 * chapter 0 runs its tutorial on the map, which takes only the keys of the first battle. The tests
 * run in name order on one game; each starts and ends on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignMenuJobsTest {
    private static final int LSK = GameDriver.LSK, RSK = GameDriver.RSK;
    /** What the game printed to System.err: the emulator prints exceptions thrown in paint. */
    private static final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private static GameData game;

    @Test
    public void j16InteriorMenuOpensItsScreensAndEndsTheTurn() {
        toMap();
        key(RSK, 19);
        // Row 0, 商城: not registered, so only the notice, which 5 closes.
        assertEquals(0, GameData.cityMenuCursor);
        key('5', 19);
        assertEquals(2, GameData.cityMenuState);
        key('5', 19);
        assertEquals(0, GameData.cityMenuState);
        row(3);
        key('5', 17);
        key(RSK, 19);
        row(5);
        key('5', 33);
        key(RSK, 19);
        // 结束回合 asks first; RSK says no, LSK yes.
        row(6);
        key('5', 19);
        assertEquals(1, GameData.cityMenuState);
        key(RSK, 19);
        assertEquals(0, GameData.cityMenuState);
        int turn = Planner.turnCount;
        key('5', 19);
        GameDriver.press(LSK);
        toMap();
        assertEquals(turn + 1, Planner.turnCount);
        assertNoPaintErrors();
    }

    @Test
    public void j17RecruitOneGeneralPerTurn() {
        toMap();
        key(RSK, 19);
        row(1);
        key('5', 14);
        byte[] offered = GameData.blockedCards.clone();
        byte general = offered[0];
        int cost = GameData.baseCost(general);
        // Not enough money: the notice, and 5 goes back (not registered: no SMS offer).
        GameData.money = cost - 1;
        key('5', 14);
        assertEquals(2, GameData.shopState);
        key('5', 14);
        assertEquals(3, GameData.shopState);
        key('5', 14);
        assertEquals(0, GameData.shopState);
        assertEquals(cost - 1, GameData.money);
        // Enough money: the general joins with the new badge and leaves the list.
        GameData.money = cost + 100;
        key('5', 14);
        key('5', 14);
        assertEquals(100, GameData.money);
        assertTrue(contains(GameData.groups[0].adjacentIds, general));
        assertEquals(1, game.lootTable[general]);
        assertFalse(GameData.blockedCards != null && contains(GameData.blockedCards, general));
        // A second one this turn only shows "一回合只能招募一名副将".
        GameData.money = 100000;
        int[] before = area(0, 135, 240, 50);
        key('5', 14);
        assertEquals(1, GameData.shopState);
        boolean shown = false;
        for (int i = 0; i < 5 && !shown; i++) {         // the emulator's image may lag a frame or two
            shown = !Arrays.equals(before, area(0, 135, 240, 50));
        }
        assertTrue("the notice shows", shown);
        assertEquals(100000, GameData.money);
        assertNoPaintErrors();
        GameDriver.sleep(3000);
        assertEquals(0, GameData.shopState);
        key(RSK, 19);
        key(RSK, 7);
        // Next turn one may be recruited again.
        endTurn();
        key(RSK, 19);
        row(1);
        key('5', 14);
        assertNotNull(GameData.blockedCards);
        key('5', 14);
        assertEquals(2, GameData.shopState);
        key(RSK, 14);
        key(RSK, 19);
        key(RSK, 7);
    }

    @Test
    public void j18UpgradeTroopType() {
        toMap();
        key(RSK, 19);
        row(2);
        key('5', 46);
        byte type = GameData.troopLevel;
        short[] next = GameData.levelTable[type + 1];
        int[] levels = GameData.cityStats[0];
        byte hero = GameData.cityIndexes[1];
        levels[GameData.cityIndexes[0]] = next[1] - 1;
        levels[hero] = next[1] - 1;
        GameData.money = next[2];
        // "您的等级不足！"
        key('5', 46);
        assertEquals(1, game.upgradeState);
        key(RSK, 46);
        assertEquals(0, game.upgradeState);
        // "金钱不足！"
        levels[hero] = next[1];
        GameData.money = next[2] - 1;
        key('5', 46);
        assertEquals(2, game.upgradeState);
        key(RSK, 46);
        // "兵力升级成功！"
        GameData.money = next[2] + 7;
        key('5', 46);
        assertEquals(3, game.upgradeState);
        assertEquals(type + 1, GameData.troopLevel);
        assertEquals(7, GameData.money);
        key('5', 46);
        assertEquals(0, game.upgradeState);
        assertNoPaintErrors();
        key(RSK, 19);
        key(RSK, 7);
    }

    @Test
    public void j19OwnGeneralsListAndDetail() {
        toMap();
        key(RSK, 19);
        row(4);
        key('5', 15);
        byte[] units = GameData.cityUnits;
        assertArrayEquals(GameData.groups[0].adjacentIds, sorted(units, GameData.groups[0].adjacentIds));
        byte marked = units[2];
        game.lootTable[marked] = 1;
        key('8', 15);
        key('5', 16);
        assertEquals(1, game.detailIndex);
        // A campaign hero: 4/6 switch between the stats and the description page.
        assertEquals(GameData.cityIndexes[1], units[1]);
        key('6', 16);
        assertEquals(1, game.screen.subState);
        key('4', 16);
        assertEquals(0, game.screen.subState);
        int[] hero = area(165, 75, 70, 20);
        // 8 shows the next general, whose "new" badge the view clears.
        key('8', 16);
        assertEquals(2, game.detailIndex);
        assertEquals(0, game.lootTable[marked]);
        assertFalse("the detail shows the general 8 stepped to", Arrays.equals(hero, area(165, 75, 70, 20)));
        key('2', 16);
        key('2', 16);
        key('2', 16);
        assertEquals(units.length - 1, game.detailIndex);
        assertNoPaintErrors();
        key(RSK, 15);
        key(RSK, 19);
        key(RSK, 7);
    }

    @Test
    public void j22SystemMenuAndPause() {
        toMap();
        key(LSK, 18);
        key('8', 18);
        key('8', 18);
        key('5', 30);
        key(RSK, 18);
        key('8', 18);
        key('5', 32);
        key(RSK, 18);
        key('8', 18);
        key('8', 18);
        assertEquals(0, GameData.pauseMenuCursor);
        key('5', 7);
        key(LSK, 18);
        key(RSK, 7);
        // An incoming call (hideNotify) pauses; RSK resumes the map.
        game.screen.hideNotify();
        GameDriver.await(34, 2);
        GameDriver.sleep(300);
        key('5', 34);
        key(RSK, 7);
        assertNoPaintErrors();
    }

    @Test
    public void j23GeneralEncyclopediaThenBackToTheMainMenu() {
        toMap();
        key(LSK, 18);
        key('8', 18);
        key('5', 48);
        key('2', 48);
        assertEquals(GameData.buffer.length - 1, game.listIndex);
        key('8', 48);
        key('8', 48);
        key('8', 48);
        key('5', 47);
        assertEquals(2, game.itemIndex);
        key('2', 47);
        key('2', 47);
        key('2', 47);
        assertEquals(GameData.buffer.length - 1, game.itemIndex);
        key(RSK, 48);
        key(RSK, 18);
        // 返回主菜单
        key('2', 18);
        key('2', 18);
        assertEquals(4, GameData.pauseMenuCursor);
        key('5', 3);
        GameDriver.await(27, 20);
        assertNoPaintErrors();
    }

    @Test
    public void j24SystemMenuAndPauseInAFight() {
        // A practice fight (main-menu code 3) from the main menu the test before left.
        GameDriver.await(27, 5);
        err.reset();
        for (int i = 0; i < 10 && game.menuLayout[game.mainMenuLayout][game.mainMenuCursor] != 3; i++) {
            key('6', 27);
        }
        key('5', 8);
        key('5', 3);
        GameDriver.await(11, 20);
        GameDriver.sleep(1000);
        // LSK: the system menu, whose 继续 returns to the fight.
        key(LSK, 18);
        assertEquals(11, GameData.homeState);
        assertEquals(0, GameData.pauseMenuCursor);
        key('5', 11);
        // RSK: the pause screen; RSK resumes the fight.
        key(RSK, 34);
        assertEquals(11, game.coins);
        key('5', 34);
        key(RSK, 11);
        assertNoPaintErrors();
        key(LSK, 18);
        key('2', 18);
        key('5', 3);
        GameDriver.await(27, 20);
    }

    /** Into a new 魏 campaign the first time; later on, only checks that the map is up. */
    private static void toMap() {
        if (game == null) {
            OutputStream both = new PrintStream(System.err) {
                public void write(byte[] b, int off, int len) {
                    super.write(b, off, len);
                    err.write(b, off, len);
                }
            };
            System.setErr((PrintStream) both);
            GameDriver.toMainMenu();
            GameDriver.press('5');
            GameDriver.await(40, 5);
            game = GameDriver.game();
            ((byte[]) GameDriver.get(game, "flagsA"))[1] = 1;
            GameDriver.sleep(1000);
            GameDriver.press('6');
            GameDriver.sleep(1000);
            GameDriver.press('5');
            GameDriver.await(35, 10);
            assertEquals(1, GameData.chapter);
        }
        err.reset();
        for (int i = 0; i < 8 && GameData.state != 7 && ",14,15,16,17,18,19,30,32,33,46,47,48,".contains("," + GameData.state + ","); i++) {
            GameDriver.press(RSK);
            GameDriver.sleep(300);
        }
        long end = System.currentTimeMillis() + 60000;
        while (GameData.state != 7 || Sensor.done) {
            assertTrue("map not reached; the game is in state " + GameData.state, System.currentTimeMillis() < end);
            if (GameData.state == 35) {
                GameDriver.press('0');
            } else if (GameData.state == 5 || GameData.state == 6 || GameData.state == 28) {
                GameDriver.press('5');
            } else {
                GameDriver.sleep(100);
            }
        }
        GameDriver.sleep(300);
        assertEquals(0, GameData.menuAction);
    }

    private static void endTurn() {
        key(RSK, 19);
        row(6);
        key('5', 19);
        GameDriver.press(LSK);
        toMap();
    }

    /** Presses a key and waits for the state it should lead to. */
    private static void key(int keyCode, int state) {
        GameDriver.press(keyCode);
        GameDriver.await(state, 3);
        GameDriver.sleep(100);
    }

    /** Moves the 内政 cursor to a row. */
    private static void row(int row) {
        while (GameData.cityMenuCursor != row) {
            key('8', 19);
        }
    }

    /** The pixels of a part of the screen as last painted. */
    private static int[] area(int x, int y, int w, int h) {
        GameDriver.sleep(200);
        EmulatorContext context = (EmulatorContext) GameDriver.field(Common.class, Emulator.start(), "emulatorContext");
        int[] area = new int[w * h];
        ((NoUiDisplayComponent) context.getDisplayComponent()).getDisplayImage().getRGB(area, 0, w, x, y, w, h);
        return area;
    }

    private static void assertNoPaintErrors() {
        String text = err.toString();
        int at = text.indexOf("main.Display.paint(");
        if (at >= 0) {
            fail(text.substring(Math.max(0, at - 300), at + 40));
        }
    }

    private static boolean contains(byte[] a, byte v) {
        for (byte b : a) {
            if (b == v) {
                return true;
            }
        }
        return false;
    }

    /** units put in the order of ids. */
    private static byte[] sorted(byte[] units, byte[] ids) {
        byte[] out = new byte[ids.length];
        int n = 0;
        for (byte id : ids) {
            if (contains(units, id)) {
                out[n++] = id;
            }
        }
        return out;
    }
}
