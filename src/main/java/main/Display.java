/*
 * Holds the data behind a game screen: tutorial hint texts, a table of links between numbered grid
 * cells with a 6 by 6 cell map, a short list of effect ids and two lines of pre-duel dialog.
 * Because it is a Canvas that is also Runnable, one instance can both be painted by the platform
 * and be run by a thread.
 */
package main;

import javax.microedition.lcdui.Canvas;

public final class Display extends Canvas implements Runnable{
    /**
     * Six ids, and the last three entries hold the same value.
     */
    private byte[] effectId = {24, 25, 22, 33, 33, 33};



    /**
     * Each inner array is one tutorial hint. The first hint has three strings and every other hint
     * has one. Key names and option words are wrapped between an asterisk and a hash, so keep each
     * pair intact when editing the text.
     */
    String[][] help = new String[][]{
                            {"按*5#键点击汉中，选择*进攻#。", "按*5#键点击*进攻#。", "诸葛亮：这是我军北伐第一战，有些嘱托还望大家谨记。两军对战，依靠天时地利人和。天时为天命，不可测；地利，守城一方占有优势，城市规模越大，城防越强。越难以攻克；人和，即我军兵力以及兵种。谁兵力越多，兵种越强大。胜算也越大！"},
                            {"士兵是决定战争胜负的重要因素，选择征兵按5键选择。士兵多寡影响武将单挑血量。"},
                            {"*4、6#键选择所征兵力。*0#键直接征满最大数额。"},
                            {"将军单枪匹马难以迎敌，选择*兵力#按5键选择出征兵力。"},
                            {"选择单挑可不进行兵战，直接与敌军将领单挑定胜负。敌军会依据形式考虑是否与玩家单挑。"},
                            {"*4、6#为前进后退，*1、2、3#为跳跃，*5#键为普通攻击。"},
                            {"您现在攒满一个怒气，可以释放必杀。按*7、8、9#键可释放必杀。"},
                            {"双击*4#或*6#键为急进或急退。"},
                            {"占领城市可以提供更多的收入，招募更多的士兵，该城市详情可在*城市查看#中查看。"},
                            {"按照按键提示，按*2#移动至五丈原，点击*5#键选择进攻。"},
                            {"每次战斗，通过*副将#选项选择副将。"},
                            {"每名副将都有独特的武将计，以提升主角实力，屏幕下方显示武将计信息。"},
                            {"您已经选择了一名副将，再次点击此选项，可更换副将。选择*空#为不派副将上场。"},
                            {"此处为*山寨#，反复进攻*山寨#提高等级，并可获得神秘的战利品！本轮军议需要玩家依次进攻多个城市，开启下一轮军议。"},
                            {"在攻城战时，若规定时间内无法彻底击败对手，则攻城失败。"},
                            {"在守城战时，若能在规定时间内存活，也算胜利。"},
                            {"战场战争规定时间未分出胜负，剩余生命多的一方胜利"},
                            {"点击*主将#更换上场主将，本战需将主将换成*诸葛亮#。"},
                            {"按2、8键切换上场主将。战斗后可更改换上场主将。"},
                            {"本场战斗需诸葛亮亲自出战，点击*主将#更换！"},
                            {"玩家可在战斗间歇更换主将，|2、8键更换上场武将，|之前战败的主将不可上场！"},
                            {"连续攻击可以破掉对方防御！所以一味防御只有死路一条！"},
                            {"&招募武将#选项开启，每回合提供三名武将供玩家选择招募。"}
                            };

        // links between grid cells, -1 marks a missing link
        byte[][][] gridLinks = new byte[][][]{
            {{-1, -1, 0, 3, 9, 6}, {-1, -1, 1, 4, 10, 7}, {-1, -1, 2, 5, 11, 8}},
            {{-1, -1, 33, 30, 24, 27}, {-1, -1, 34, 31, 25, 28}, {-1, -1, 35, 32, 26, 29}},
            {{0, 33, -1, -1, 18, 15}, {2, 35, -1, -1, 20, 17}, {1, 34, -1, -1, 19, 16}},
            {{3, 30, -1, -1, 21, 12}, {5, 32, -1, -1, 23, 14}, {4, 31, -1, -1, 22, 13}},
            {{9, 24, 18, 21, -1, -1}, {11, 26, 19, 22, -1, -1}, {10, 25, 20, 23, -1, -1}},
            {{6, 27, 15, 12, -1, -1}, {8, 29, 16, 13, -1, -1}, {7, 28, 17, 14, -1, -1}}};

        /**
         * The 36 cells start at zero and match the 0 to 35 range used in gridLinks. In each
         * gridLinks group, the -1 pair sits at positions 0 and 1, then 2 and 3, then 4 and 5,
         * changing every two groups.
         */
        byte[][] cellMap = new byte[6][6];

        /**
         * The first line calls on the opponent to surrender. The second refuses and proposes
         * settling it in a fight.
         */
        String[] dialog1 = new String[]{
                                        "将军何不弃暗投明，降了我主？",
                                        "多说无益，今日你我先在此决一胜负吧！"
                                        };

}
