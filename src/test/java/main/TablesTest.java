package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The name tables reach the texts the player reads: the map turn report names the faction and
 * the city (J: map turns), and a skill that fires before a fight names its general.
 */
public class TablesTest {

    @Test
    public void turnReportNamesFactionAndCity() throws Exception {
        // 刘备 (faction 4) takes city 6 without a battle, as the scenario's 汉中 event does.
        Planner.retreatFlag = 0;
        Planner.plannedAction = new byte[]{3, 4, -1, 6};
        Scenario.buildMessage(new byte[]{3});
        String text = (String) GameDriver.field(Planner.class, null, "statusText");
        assertEquals("*刘备#占领了&汉中#。", text);
    }

    @Test
    public void skillTriggerTextNamesItsGeneral() {
        // 司马懿 (41) leads alone; his 百鬼 always fires and its text leads with his name. The
        // set-up names are SkillEffects' own: currentTile, equipSlots, heroIds, cityStats.
        GameData.currentTile = 41;
        GameData.equipSlots = new byte[]{-1, -1};
        GameData.heroIds = new byte[]{41};
        GameData.cityStats = new int[2][57];
        GameData.cityStats[0][41] = 1;
        SkillEffects.applyBattleSkills(new Player(), new Player());
        assertEquals(1, SkillEffects.skillTexts.length);
        assertTrue(SkillEffects.skillTexts[0][1], SkillEffects.skillTexts[0][1].startsWith("司马懿：看我的*百鬼#！"));
    }

    @Test
    public void skillsApplyWhatTheirTextsShow() {
        // 黄盖's 苦肉计 (22), then 金钟罩 (29), each leading alone at level 1.
        GameData.equipSlots = new byte[]{-1, -1};
        GameData.cityStats = new int[2][57];
        GameData.cityStats[0][22] = 1;
        GameData.cityStats[0][29] = 1;
        Player self = fighter();
        GameData.currentTile = 22;
        GameData.heroIds = new byte[]{22};
        SkillEffects.applyBattleSkills(self, fighter());
        assertTrue(SkillEffects.skillTexts[0][1], SkillEffects.skillTexts[0][1].endsWith("防御力&1#，生命值上限&2100#。"));
        assertEquals("attack", 100, self.attack);
        assertEquals("defence", 101, self.defence);
        assertEquals(3100, self.maxHp);

        self = fighter();
        GameData.currentTile = 29;
        GameData.heroIds = new byte[]{29};
        SkillEffects.applyBattleSkills(self, fighter());
        assertTrue(SkillEffects.skillTexts[0][1], SkillEffects.skillTexts[0][1].endsWith("生命值上限&2800#。"));
        assertEquals(3800, self.maxHp);
    }

    private static Player fighter() {
        Player p = new Player();
        p.attack = 100;
        p.defence = 100;
        p.maxHp = 1000;
        p.hp = 1000;
        return p;
    }
}
