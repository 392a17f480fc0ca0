package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ArrayUtil;

/**
 * The map group: J6 turn cycle, J7 campaign map, J8 goals and chapter clear, J10 city view, J15
 * the enemy factions' turn. The tests share one game (one JVM per class) and run in name order:
 * a new 蜀 campaign, its tutorial turn, then later turns on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {

    /** States seen by runUntil, in order, without repeats. */
    private static final List<Integer> seen = new ArrayList<Integer>();

    private static void note() {
        int st = GameData.state;
        if (seen.isEmpty() || seen.get(seen.size() - 1) != st) {
            seen.add(st);
        }
    }

    /** Presses keys a player would until the game is in state `until` with no cursor move running. */
    private static void runUntil(int until, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!(GameData.state == until && !Sensor.done)) {
            if (System.currentTimeMillis() > end) {
                fail("state " + until + " not reached; in state " + GameData.state + ", seen " + seen);
            }
            note();
            int st = GameData.state;
            if (GameData.mode == 3 && GameData.battleStarted && Display.dialogScript == null && (st == 7 || st == 9)) {
                // a timed tutorial hint: wait for it to close
            } else if (st == 9) {
                if (GameData.mode == 3 && GameData.battleStarted) {
                    GameDriver.press('5'); // the script's dialog
                } else if (GameData.menuState == 0 && GameData.battleTroops <= 0) {
                    // take troops: row 1, open it, fill with 0, confirm
                    GameDriver.press(GameData.menuCursor != 1 ? GameDriver.DOWN : '5');
                } else if (GameData.menuState == 2) {
                    GameDriver.press('0');
                    GameDriver.press('5');
                } else if (GameData.menuState == 0) {
                    GameDriver.press(GameDriver.LSK);
                } else {
                    GameDriver.press('5');
                }
            } else if (st == 35) {
                GameDriver.press('0');
            } else if (st == 5 || st == 6 || st == 24 || st == 28 || st == 29 || st == 42 || st == 43 || st == 44
                    || (st == 11 && GameData.action2 != 5)) {
                GameDriver.press('5');
            }
            GameDriver.sleep(150);
        }
        note();
    }

    /** Walks the cursor to a city with the cursor keys, along a shortest path through moveTable. */
    private static void moveCursorTo(byte city) {
        int[] keys = {GameDriver.UP, GameDriver.DOWN, GameDriver.LEFT, GameDriver.RIGHT};
        int n = Sensor.moveTable[0].length;
        int[] via = new int[n];
        java.util.Arrays.fill(via, -1);
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<Integer>();
        queue.add((int) city);
        via[city] = 4;
        while (!queue.isEmpty()) {
            int c = queue.poll();
            for (int from = 0; from < n; from++) {
                for (int d = 0; d < 4; d++) {
                    if (via[from] == -1 && Sensor.moveTable[d][from] == c) {
                        via[from] = d;
                        queue.add(from);
                    }
                }
            }
        }
        for (int steps = 0; Sensor.sensorId != city && steps < n; steps++) {
            GameDriver.press(keys[via[Sensor.sensorId]]);
        }
        assertEquals(city, Sensor.sensorId);
    }

    private static void pressUntil(int key, int state) {
        GameDriver.press(key);
        GameDriver.await(state, 5);
    }

    /**
     * J6 and the first map of J7/J8: a new campaign starts at 207年9月 with 5000 gold; the turn
     * start adds the income, the story dialog leads to the map, where the chapter-0 script puts the
     * cursor on 汉中 and reads only 5 (attack first in its menu). After the battle the turn runs on
     * through the report (28), the enemy phase (36) and the autosave (13) back to a new turn (4),
     * and the save holds that turn.
     */
    @Test
    public void a_firstTurnCycle() {
        GameDriver.toMainMenu();
        pressUntil('5', 40);
        pressUntil('5', 35);
        assertEquals(0, GameData.chapter);
        assertEquals(5000, GameData.money);
        assertArrayEquals(new int[]{207, 9}, Planner.timingPair);
        runUntil(4, 30);
        GameDriver.await(5, 5);
        assertEquals("the income shown is added", 5000 + GameData.totalRating(GameData.groups[0]), GameData.money);
        runUntil(7, 30);
        assertTrue("story dialog (6) before the map: " + seen, seen.contains(6));
        assertEquals(3, GameData.mode);
        assertEquals(6, Sensor.sensorId);
        // Only 5 works here: the cursor keys and soft keys wait for the script.
        GameDriver.press(GameDriver.RSK);
        GameDriver.press(GameDriver.UP);
        assertEquals(7, GameData.state);
        assertEquals(6, Sensor.sensorId);
        GameDriver.press('5');
        assertEquals(1, GameData.menuAction);
        assertEquals(4, Sensor.menuIds[0]);
        assertEquals(1, GameData.commandCol);
        GameDriver.sleep(3500);
        pressUntil('5', 9);
        assertArrayEquals(new byte[]{1, GameData.indexOfGroup(GameData.groups[0]), GameData.indexOfGroup(GameData.findGroupOf((byte) 6)), 6}, Planner.plannedAction);
        seen.clear();
        runUntil(4, 200);
        int i28 = seen.indexOf(28), i36 = seen.indexOf(36), i13 = seen.indexOf(13);
        assertTrue("report, enemy phase, autosave in order: " + seen, i28 >= 0 && i28 < i36 && i36 < i13);
        assertEquals(1, ArrayUtil.readByte(1));
        assertEquals(1, ArrayUtil.readInt(4));
        assertEquals(GameData.troops, ArrayUtil.readInt(7));
        ArrayUtil.finish();
        runUntil(7, 30);
        assertEquals(0, GameData.mode);
    }

    /**
     * J7 and J10: the cursor keys follow Sensor.moveTable; 5 on the player's own city offers only the
     * city view (and its weapons), which shows state 20 until RSK; LSK opens the system menu and RSK
     * there comes back to the map.
     */
    @Test
    public void b_mapKeysCityViewSystemMenu() {
        GameData.menuAction = 0;
        byte from = Sensor.sensorId;
        byte up = Sensor.moveTable[0][from];
        GameDriver.press(GameDriver.UP);
        assertEquals(up == -1 ? from : up, Sensor.sensorId);
        moveCursorTo((byte) 4); // 成都, the player's city
        GameDriver.press('5');
        assertEquals(1, GameData.menuAction);
        assertEquals(6, Sensor.menuIds[0]);
        pressUntil('5', 20);
        pressUntil(GameDriver.RSK, 7);
        assertEquals(0, GameData.menuAction);
        // an enemy city: the attack comes first, the city view after it
        moveCursorTo(Scenario.hasAttribute(GameData.groups[0], (byte) 6) ? (byte) 5 : (byte) 6); // 五丈原 or 汉中
        GameDriver.press('5');
        assertEquals(4, Sensor.menuIds[0]);
        assertEquals(6, Sensor.menuIds[1]);
        GameDriver.press(GameDriver.DOWN);
        pressUntil('5', 20);
        GameDriver.sleep(500);
        pressUntil(GameDriver.RSK, 7);
        pressUntil(GameDriver.LSK, 18);
        pressUntil(GameDriver.RSK, 7);
    }

    /**
     * J8: 内政 (RSK) row 军议目标 shows the goal of the stage (state 17) and RSK goes back to 内政;
     * J6/J15: 结束回合 (LSK to confirm) ends the turn without an action, the enemy factions move
     * (36), the turn is saved (13) and the next turn starts one month later.
     */
    @Test
    public void c_goalsAndEndTurn() {
        int turn = Planner.turnCount;
        int[] date = {Planner.timingPair[0], Planner.timingPair[1]};
        pressUntil(GameDriver.RSK, 19);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        pressUntil('5', 17);
        assertNotNull(GameData.requiredCards[GameData.activeIndex]);
        pressUntil(GameDriver.RSK, 19);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press('5');
        assertEquals(1, GameData.cityMenuState);
        seen.clear();
        GameDriver.press(GameDriver.LSK);
        runUntil(4, 60);
        assertTrue("enemy phase then autosave: " + seen, seen.indexOf(36) >= 0 && seen.indexOf(36) < seen.indexOf(13));
        assertEquals(turn, ArrayUtil.readInt(4));
        ArrayUtil.finish();
        runUntil(7, 30);
        assertEquals(turn + 1, Planner.turnCount);
        int months = (Planner.timingPair[0] - date[0]) * 12 + Planner.timingPair[1] - date[1];
        assertTrue("one month on (or a new stage's date): " + date[0] + "/" + date[1], months == 1 || GameData.activeIndex > 0);
    }

    static String text() {
        return (String) GameDriver.field(Display.class, null, "dialogText");
    }

    static void endTurn() {
        pressUntil(GameDriver.RSK, 19);
        GameDriver.press(GameDriver.UP); // wraps to the last row, 结束回合
        GameDriver.press('5');
        assertEquals(1, GameData.cityMenuState);
        GameDriver.press(GameDriver.LSK);
    }

    /**
     * J8: at the autosave (13) a stage whose goal cities the player holds moves on (the cities are
     * handed over by code, as a won battle would): the next turn opens with the stage's council
     * dialog (6) and the chapter-0 script's map hint (rows 9, 13, 22), which closes by itself and
     * gives the map back (a report in state 28 would not run under it).
     */
    @Test
    public void d_stagesAdvance() {
        byte[] hints = {9, 13, 22};
        for (int stage = 0; stage < 3; stage++) {
            assertEquals(stage, GameData.activeIndex);
            for (byte c : GameData.requiredCards[stage]) {
                Scenario.giveAttribute(GameData.groups[0], c);
            }
            if (stage == 2) {
                GameDriver.setRegistered(); // chapter 0 goes past stage 3 only when registered (SMS kind 0)
            }
            endTurn();
            seen.clear();
            runUntil(7, 90);
            assertEquals(stage + 1, GameData.activeIndex);
            assertTrue("council dialog: " + seen, seen.contains(6));
            assertEquals(3, GameData.mode);
            assertEquals(hints[stage], GameData.commandRow);
            long end = System.currentTimeMillis() + 8000;
            while (GameData.mode == 3 && System.currentTimeMillis() < end) {
                GameDriver.sleep(100);
            }
            assertEquals("hint closed", 0, GameData.mode);
        }
    }

    /**
     * J15: from stage 3 the enemy factions act in the enemy phase: first their historic events
     * (the 濡须口 and 赤壁 battles of 孙权 and 曹操), each shown as text on the map, then the turn
     * goes on to the autosave and the next player turn.
     */
    @Test
    public void e_enemyTurn() {
        endTurn();
        List<String> texts = new ArrayList<String>();
        seen.clear();
        long end = System.currentTimeMillis() + 90000;
        while (!(GameData.state == 7 && !Sensor.done && seen.contains(13))) {
            if (System.currentTimeMillis() > end) {
                fail("no new turn; state " + GameData.state + ", seen " + seen);
            }
            note();
            if (GameData.state == 5 && Display.active && seen.contains(36) && !texts.contains(text())) {
                texts.add(text());
            }
            if (GameData.state == 9) {
                runUntil(7, 200); // an enemy attack on a player city: defend it
                break;
            }
            if (GameData.state == 5 || GameData.state == 28) {
                GameDriver.press('5');
            }
            GameDriver.sleep(100);
        }
        assertTrue("enemy events shown: " + texts, texts.size() >= 2 && texts.get(1).indexOf("赤壁") >= 0);
    }

    /**
     * J8 chapter clear and ending: when an action leaves the player the only faction, the report
     * (28) flashes, saves the unlocks (records 19: 魏 and 吴 open) and scrolls the ending (29);
     * 5 goes back to the main menu.
     */
    @Test
    public void f_chapterClear() {
        while (GameData.groups.length > 1) {
            GameData.removeGroup(GameData.groups[1]); // stand-in for conquering the last factions
        }
        byte empty = -1;
        for (byte i = 0; i < GameData.groups[0].neighbors.length && empty < 0; i++) {
            for (int d = 0; d < 4; d++) {
                byte c = Sensor.moveTable[d][GameData.groups[0].neighbors[i]];
                if (c >= 0 && GameData.findGroupOf(c) == null) {
                    empty = c;
                }
            }
        }
        assertTrue(empty >= 0);
        GameData.menuAction = 0;
        moveCursorTo(empty);
        GameDriver.press('5');
        assertEquals(5, Sensor.menuIds[0]); // 占领
        pressUntil('5', 28);
        seen.clear();
        runUntil(29, 30);
        assertArrayEquals(new byte[]{1, 1, 1}, ArrayUtil.readBytes(19));
        ArrayUtil.finish();
        GameDriver.sleep(1000);
        GameDriver.press('5');
        GameDriver.await(27, 20);
    }
}
