package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.KeyInput;

/**
 * A campaign battle played with keys through one game (J9, J11, J12, J13, J14, J30): new 蜀
 * campaign, attack 汉中 from the map, set up, troop battle, the duel rounds, the change of fighter
 * and the results. The tests run in name order and each goes on from where the last one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {
    /** Lets chapter 0's tutorial hints run out: key 5 pages a dialog, panels close themselves. */
    static void settle() {
        long end = System.currentTimeMillis() + 40000;
        while (GameData.mode == 3 && GameData.battleStarted && System.currentTimeMillis() < end) {
            if (Display.active) {
                GameDriver.press('5');
            } else {
                GameDriver.sleep(200);
            }
        }
    }

    static void hold(int keyCode, long ms) {
        KeyInput.press(keyCode);
        GameDriver.sleep(ms);
        KeyInput.release(keyCode);
        GameDriver.sleep(100);
    }

    /** Presses 5 until the game is in the state (dialogs, reports, VS screens), or fails. */
    static void advanceTo(int state, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (GameData.state != state) {
            assertTrue("state " + state + " not reached; the game is in state " + GameData.state,
                    System.currentTimeMillis() < end);
            GameDriver.press('5');
        }
    }

    /** Waits for the fight proper (READY banners done), then walks at the opponent attacking. */
    static void fightRound(int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (GameData.state == 11 && GameData.action2 != 5 && System.currentTimeMillis() < end) {
            GameDriver.press('5');
        }
        Battle b = GameDriver.game().battleModel;
        while (GameData.state == 11 && GameData.action2 != 6 && GameData.action2 != 9 && System.currentTimeMillis() < end) {
            if (GameData.action2 != 5) {
                GameDriver.press('5');
                continue;
            }
            int gap = b.opponent.posX - Battle.activeActor.posX;
            if (Math.abs(gap) > 60) {
                hold(gap > 0 ? '6' : '4', 300);
            } else {
                GameDriver.press('5');
            }
        }
    }

    @Test
    public void j09SetUpTheAttackOnHanzhong() {
        GameDriver.toMainMenu();
        GameDriver.press('5');                          // 开始游戏 -> campaign select
        GameDriver.await(40, 5);
        GameDriver.press('5');                          // 蜀 -> loading -> chapter intro
        GameDriver.await(35, 10);
        long end = System.currentTimeMillis() + 20000;
        while (!GameDriver.game().animate && System.currentTimeMillis() < end) {
            GameDriver.sleep(50);
        }
        GameDriver.press('0');
        advanceTo(7, 30);                               // story dialogs -> map
        end = System.currentTimeMillis() + 10000;
        while ((Sensor.done || Sensor.sensorId != 6) && System.currentTimeMillis() < end) {
            GameDriver.sleep(50);                       // the map pans to 汉中
        }
        assertEquals("the cursor goes to 汉中", 6, Sensor.sensorId);
        advanceTo(9, 10);                               // tutorial hint, command menu, 进攻
        assertEquals(1, Planner.plannedAction[0]);
        assertEquals(6, Planner.plannedAction[3]);
        settle();
        assertEquals(0, GameData.menuState);

        // 主将: 8 shows the other hero of the chapter, 5 makes him the lead.
        GameDriver.press('5');
        assertEquals(1, GameData.menuState);
        GameDriver.press('8');
        GameDriver.press('5');
        settle();
        assertEquals(GameData.cityIndexes[1], GameData.lastItem);

        // 兵力: 0 fills to the cap, paid with money at 1 a soldier (troop type 0).
        GameDriver.press('8');
        GameDriver.press('5');
        settle();
        assertEquals(2, GameData.menuState);
        int money = GameData.money;
        int cap = GameData.troopCap;
        assertTrue(cap > 0);
        // A tap of RIGHT within one frame moves the slider one step of 500, not on to the cap.
        int slider = GameData.tempHp;
        KeyInput.press(GameDriver.RIGHT);
        KeyInput.release(GameDriver.RIGHT);
        GameDriver.sleep(600);
        assertEquals(Math.min(slider + 500, cap), GameData.tempHp);
        GameDriver.press('0');
        assertEquals(cap, GameData.troops);
        assertEquals(money - cap, GameData.money);
        GameDriver.press('5');
        assertEquals(0, GameData.menuState);
        assertEquals(cap, GameData.battleTroops);

        // 武器 page, RSK back.
        GameDriver.press('8');
        GameDriver.press('5');
        assertEquals(4, GameData.menuState);
        GameDriver.press(GameDriver.RSK);
        assertEquals(0, GameData.menuState);

        // 副将1: the picker lists "(空)" and the faction's generals but not the lead.
        GameDriver.press('8');
        GameDriver.press('5');
        GameDriver.await(10, 3);
        settle();
        assertEquals(-1, GameData.bagList[0]);
        for (int i = 0; i < GameData.bagList.length; i++) {
            assertNotEquals(GameData.lastItem, GameData.bagList[i]);
        }
        GameDriver.press('8');
        GameDriver.press('5');
        GameDriver.await(9, 3);
        assertEquals(GameData.bagList[1], GameData.equipSlots[0]);

        GameDriver.press(GameDriver.LSK);               // 出征 -> battle info
        GameDriver.await(43, 3);
        GameDriver.assertNoErrors("J9");
    }

    @Test
    public void j11TroopBattleLeadsToTheDuel() {
        settle();
        int troops = GameData.battleTroops;
        GameDriver.press('5');
        assertEquals(1, GameDriver.game().itemMenu);
        GameDriver.press('5');                          // option 0: 兵战
        GameDriver.await(44, 3);
        assertTrue("20 % of the losses at once", GameData.battleTroops <= troops);
        advanceTo(22, 30);                              // report pages -> 21 -> VS
        GameDriver.await(11, 10);
        assertEquals(GameData.lastItem, Battle.activeActor.spareByte);
        assertTrue("the troops left fight along", Battle.activeActor.energy > 0);
        GameDriver.assertNoErrors("J11");
    }

    @Test
    public void j12DuelControlsAndRoundEnd() {
        while (GameData.state == 11 && GameData.action2 != 5) {
            GameDriver.press('5');
        }
        Battle b = GameDriver.game().battleModel;
        assertEquals("campaign timer", 60, GameData.battleTimer);
        int x = Battle.activeActor.posX;
        hold('6', 600);
        assertTrue("6 walks at the opponent", Battle.activeActor.posX > x);
        int y = Battle.activeActor.y;
        KeyInput.press('2');
        GameDriver.sleep(150);
        assertTrue("2 jumps", Battle.activeActor.y < y);
        KeyInput.release('2');
        GameDriver.sleep(1500);
        GameDriver.press(GameDriver.RSK);               // pause with the line-up, RSK resumes
        GameDriver.await(34, 2);
        GameDriver.press(GameDriver.RSK);
        GameDriver.await(11, 2);
        GameDriver.press(GameDriver.LSK);               // system menu, 继续 returns to the fight
        GameDriver.await(18, 2);
        GameDriver.press('5');
        GameDriver.await(11, 2);
        int hp = b.opponent.hp + b.opponent.energy;
        // Rage (ammo) comes with time and hits; 7 then fires special 1 (comboKeys[0]) for 1 rage.
        long end = System.currentTimeMillis() + 30000;
        while ((Battle.activeActor.ammo == 0 || Battle.activeActor.state != 0) && GameData.action2 == 5
                && System.currentTimeMillis() < end) {
            GameDriver.sleep(100);
        }
        int rage = Battle.activeActor.ammo;
        KeyInput.press('7');
        GameDriver.sleep(150);
        int special = Battle.activeActor.state;
        KeyInput.release('7');
        assertEquals("7 fires special 1", GameData.comboKeys[0], special);
        assertEquals("a special costs 1 rage", rage - 1, Battle.activeActor.ammo);
        GameDriver.sleep(2000);
        fightRound(90);
        assertTrue("the timer runs", GameData.battleTimer < 60);
        assertTrue("hits land", b.opponent.hp + b.opponent.energy < hp);
        GameDriver.assertNoErrors("J12");
    }

    @Test
    public void j13ChooseTheNextFighter() {
        long end = System.currentTimeMillis() + 30000;
        while (GameData.state == 11 && System.currentTimeMillis() < end) {
            GameDriver.press('5');
        }
        GameDriver.await(42, 5);                        // round won, two fighters in the team
        settle();
        byte first = GameData.cityGrid[0];
        GameDriver.press('8');
        GameDriver.press('5');
        GameDriver.await(22, 3);
        assertEquals("8 then 5 picks the second fighter", GameData.cityGrid[1], GameData.lastItem);
        assertNotEquals(first, GameData.lastItem);
        GameDriver.await(11, 10);
        assertEquals(GameData.lastItem, Battle.activeActor.spareByte);
        GameDriver.assertNoErrors("J13");
    }

    @Test
    public void j14WinTheBattleAndTakeTheResults() {
        int money = GameData.money;
        long end = System.currentTimeMillis() + 240000;
        while (GameData.state != 24 && GameData.state != 28 && System.currentTimeMillis() < end) {
            if (GameData.state == 11) {
                fightRound(100);
            } else {
                GameDriver.press('5');
            }
        }
        GameDriver.await(24, 1);
        // 汉中 (defence 1700) pays 1600, shown on the results page and added as shown.
        assertEquals(1600, GameData.reward);
        assertEquals(money + GameData.reward, GameData.money);
        int lead = GameData.currentTile;
        int level = GameData.cityStats[0][lead];
        assertTrue("exp earned", GameData.counts[lead] > 0);
        end = System.currentTimeMillis() + 60000;
        while (GameData.state == 24 && System.currentTimeMillis() < end) {
            GameDriver.press('5');
            GameDriver.sleep(300);
        }
        assertTrue("the lead levelled up", GameData.cityStats[0][lead] > level);
        GameDriver.await(28, 1);                        // "我军占领汉中"
        end = System.currentTimeMillis() + 30000;
        while (GameData.state != 7 && System.currentTimeMillis() < end) {
            GameDriver.press('5');
            GameDriver.sleep(300);
        }
        assertTrue("汉中 is the player's", GameData.findGroupOf((byte) 6) == GameData.groups[0]);
        GameDriver.assertNoErrors("J14");
    }

    @Test
    public void j30LoseADuelAndTheCityStaysTheEnemys() {
        // The chapter-0 script now asks for 五丈原 (5): 2 moves there, 5 opens its menu, 5 attacks.
        long end = System.currentTimeMillis() + 60000;
        while (GameData.state != 9 && System.currentTimeMillis() < end) {
            if (GameData.mode == 3 && GameData.battleStarted && !Display.active && GameData.commandRow != 9) {
                GameDriver.sleep(200);
            } else if (GameData.state == 7 && !Display.active && Sensor.done) {
                GameDriver.sleep(100);
            } else if (GameData.state == 7 && !Display.active && GameData.menuAction == 0 && Sensor.sensorId != 5) {
                GameDriver.press('2');
            } else {
                GameDriver.press('5');
            }
        }
        settle();
        assertEquals(9, GameData.state);
        byte city = Planner.plannedAction[3];
        assertEquals(5, city);
        GameDriver.press('8');                          // troops: fill
        GameDriver.press('5');
        settle();
        GameDriver.press('0');
        GameDriver.press('5');
        settle();
        GameDriver.press(GameDriver.LSK);
        settle();
        GameDriver.await(43, 3);
        GameDriver.press('5');
        GameDriver.press('8');
        assertEquals(1, GameDriver.game().itemSub);
        GameDriver.press('5');                          // 单挑
        boolean accepted = ((Boolean) GameDriver.get(GameDriver.game(), "intercept")).booleanValue();
        end = System.currentTimeMillis() + 30000;
        while (GameData.state != 11 && System.currentTimeMillis() < end) {
            GameDriver.press('5');
        }
        GameDriver.await(11, 1);
        if (accepted) {
            assertEquals("an accepted duel is fought without troops", 0, Battle.activeActor.energy);
        }
        // The only fighter is knocked out in each round (its HP and troops set to 0), and its loss
        // ends the attack.
        end = System.currentTimeMillis() + 120000;
        boolean report = false;
        while (GameData.state != 7 && System.currentTimeMillis() < end) {
            report |= GameData.state == 28;
            if (GameData.state == 11 && (GameData.action2 == 5 || GameData.action2 == 6)) {
                Battle.activeActor.hp = 0;
                Battle.activeActor.energy = 0;
                GameDriver.sleep(500);
            } else {
                GameDriver.press('5');
            }
        }
        assertTrue("defeat report", report);
        assertEquals(0, GameData.cityGrid.length);
        assertTrue("五丈原 is not taken", GameData.findGroupOf(city) != GameData.groups[0]);
        assertEquals("no game over: the map goes on", 7, GameData.state);
        GameDriver.assertNoErrors("J30");
    }
}
