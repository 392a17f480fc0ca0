/*
 * Holds the data behind a game screen: tutorial hint texts, a table of links between numbered grid
 * cells with a 6 by 6 cell map, a short list of effect ids and two lines of pre-duel dialog.
 * Because it is a Canvas that is also Runnable, one instance can both be painted by the platform
 * and be run by a thread.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.ArrayUtil;
import unnamed.Info;
import unnamed.KeyInput;
import unnamed.SpriteDrawer;
import unnamed.Camera;

/***************************************************************************************
 * 主要负责游戏的整体显示和逻辑控制  *
 ***************************************************************************************
 */
// Game canvas: paint() draws the screen that belongs to the current game state.
/**
 * All draw methods assume a 240 by 320 screen. After each clipped section they reset the clip to
 * the full screen so that later drawing is not cut off.
 */
/**
 * Every draw method here goes through the graphics field, so it must be set before any of them is
 * called.
 */
public final class Display extends Canvas implements Runnable{
    /**
     * Names of the 55 generals by general id, which is also the skill id (SkillEffects.skillNames),
     * plus 55 and 56, the two fighters a bandit camp offers. Ids 0 to 5 are the speakers of the
     * dialogues; 20, 25 and 36 are named by the skill notes of GameData's battle odds, 41, 52, 53
     * and 54 by the scenario events that give them to a faction. The code names no other id, so
     * those keep a numbered label.
     */
    static String[] heroNames = {
            "赵云", "诸葛亮", "夏侯惇", "典韦", "周瑜", "孙尚香", "武将6", "武将7",
            "武将8", "武将9", "武将10", "武将11", "武将12", "武将13", "武将14", "武将15",
            "武将16", "武将17", "武将18", "武将19", "姜维", "武将21", "武将22", "武将23",
            "武将24", "陆逊", "武将26", "武将27", "武将28", "武将29", "武将30", "武将31",
            "武将32", "武将33", "武将34", "武将35", "马岱", "武将37", "武将38", "武将39",
            "武将40", "司马懿", "武将42", "武将43", "武将44", "武将45", "武将46", "武将47",
            "武将48", "武将49", "武将50", "武将51", "月英", "甄姬", "貂蝉", "武将55",
            "武将56"
    };

    /**
     * Names of the 39 cities by city id (priceTable and charMap have 39 entries). The code names 4,
     * 9, 16, 21 and 37 in the city texts, 6 and 20 in the scenario events that hand them over, 6
     * and 5 in the tutorial hints for the first two goals of chapter 0 (requiredCards {6}, {5}),
     * and 1, 8, 11, 22, 28 and 32 are the bandit camps; the others keep a numbered label.
     */
    static String[] cityNames = {
            "城市0", "山寨", "城市2", "城市3", "成都", "五丈原", "汉中", "城市7",
            "山寨", "长安", "城市10", "山寨", "城市12", "城市13", "城市14", "城市15",
            "洛阳", "城市17", "城市18", "城市19", "江夏", "许昌", "山寨", "城市23",
            "城市24", "城市25", "城市26", "城市27", "山寨", "城市29", "城市30", "城市31",
            "山寨", "城市33", "城市34", "城市35", "城市36", "建业", "城市38"
    };

    /**
     * Battle layout by city: 0 lets startStage pick layout 0 or 2 at random, any other value is
     * the layout itself. It becomes BattleStage.layoutId, which indexes GameData's six-entry music
     * table, so values stay within 0 to 5. No code gives a city its own layout, so all are 0.
     */
    static byte[] cityOwners = new byte[39];

    /**
     * Introductions of the six heroes by hero id, shown on the hero and mode choice screens: the
     * name, the kingdom of the campaign the hero belongs to and the hero's 武将计.
     */
    private String[] heroDescriptions = {
            "赵云（蜀）|武将计：*单骑#", "诸葛亮（蜀）|武将计：*锦囊#", "夏侯惇（魏）|武将计：*大将军#",
            "典韦（魏）|武将计：*忠肝义胆#", "周瑜（吴）|武将计：*火海#", "孙尚香（吴）|武将计：*巾帼#"};

    /**
     * Main menu popup texts for popup 1 and 2: a chapter clear sets popup 1 when the first 蜀 clear
     * opens 魏 and 吴, and popup 2 when all three clears open the free-mode choice. No text is
     * known; each says only what the code unlocks.
     */
    private String[] introTexts = {"魏、吴模式已开启。", "自由模式已开启。"};

    /** Scrolling ending text by campaign (chapter % 3: 蜀, 魏, 吴). */
    private String[] endingTexts = {"*赵云、诸葛亮#（蜀）|恭喜你胜利了!", "*典韦、夏侯惇#（魏）|恭喜你胜利了!",
            "*周瑜、孙尚香#（吴）|恭喜你胜利了!"};

    /** Loading-screen tips, picked at random: the general rules among the tutorial hints. */
    private static String[] tipTexts = {"*4、6#为前进后退，*1、2、3#为跳跃，*5#键为普通攻击。", "双击*4#或*6#键为急进或急退。",
            "在攻城战时，若规定时间内无法彻底击败对手，则攻城失败。", "在守城战时，若能在规定时间内存活，也算胜利。",
            "战场战争规定时间未分出胜负，剩余生命多的一方胜利", "连续攻击可以破掉对方防御！所以一味防御只有死路一条！"};





    /**
     * Each inner array is one tutorial hint. The first hint has three strings and every other hint
     * has one. Key names and option words are wrapped between an asterisk and a hash, so keep each
     * pair intact when editing the text.
     */
    String[][] hintMessages = new String[][]{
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

    /*
     * Holds the state of a Canvas that also runs as a Runnable: two byte tables, a dialogue script, a
     * message array, a grid and a counter. The script has 36 segments, and each sentence is a
     * two-string pair whose first element is a speaker number stored as text with String.valueOf. It
     * must be parsed back to an int before it can index anything. The numbers map consistently to the
     * name prefix in each line: 0 赵云, 1 诸葛亮, 2 夏侯惇, 3 典韦, 4 周瑜, 5 孙尚香. The segments come in groups of
     * three for each pairing of generals, at indices 3k, 3k+1 and 3k+2: an opening exchange, then two
     * closing lines for the two outcomes. For example, 典韦 against 赵云 sits at 3, 4 and 5.
     */

	/**
	 * Six entries at indices 0–5, where indices 3, 4 and 5 all hold the same value, so any of
	 * those three gives an identical result.
	 */
	private byte[] effectIds = {24, 25, 22, 33, 33, 33};

	/** 对话：每段由若干句组成，每句为 {说话人编号, 台词} */
	String [][][] dialogue = {
			{
				{String.valueOf(2), "夏侯惇：前方便是常山赵子龙？与将军交战，真乃一大幸事。"}
				,{String.valueOf(0), "赵云：夏侯将军威名早有耳闻，只可惜你我道不相同。"}
			}
			,{
				{String.valueOf(0), "赵云：我敬重将军英雄气概，还望早降，弃暗投明，归顺大汉！"}
			}
			,{	
				{String.valueOf(2), "夏侯惇：击败赵云，灭刘备指日可待！"}
			}
			,{
				{String.valueOf(3), "典韦：前方既是赵子龙么？今日能与此等猛将大战一场，真是痛快！"}
				,{String.valueOf(0),"赵云：典将军果然非同凡人，就在此险关之间决战胜负吧！"}
			}
			,	
			{
				{String.valueOf(3), "典韦：常山赵子龙果然非同小可，今日一战虽是败了，但真个打的畅快！"}
			}
			,{
				{String.valueOf(3),"典韦：常山赵子龙难道不过此等角色，甚不尽兴！"}
			}
			,{
				{String.valueOf(5),"孙尚香：听闻赵将军一世英才，今天小女子就前来讨教讨教，赵将军，承让了！"}
				,{String.valueOf(0),"赵云：久闻孙家有女，武艺高超，不输男人，如今看来果然如此！"}
			}
			,{
				{String.valueOf(5),"孙尚香：还是输了么，心有不甘啊！"}
				,{String.valueOf(0),"赵云：姑娘乃女中豪杰，在下佩服，还望姑娘回去劝降令兄，回心转意，效忠大汉。"}
			}
			,{
				{String.valueOf(5),"孙尚香：堂堂赵子龙，也会败在我一届小女子手下，真是贻笑大方了！"}
			}
			,{
				{String.valueOf(0),"赵云：对面可是东吴大都督周公瑾？果然是雄姿英发，气宇不凡！"}
				,{String.valueOf(4),"周瑜：久闻常山赵子龙枪法天下无敌，今日我便讨教讨教！"}
			}
			,{
				{String.valueOf(4), "周瑜：赵子龙果然当世英雄。"}
				,{String.valueOf(0), "赵云：还望大都督能回心转意，归顺我主，共谋复兴大业。"}
			}
			,{
				{String.valueOf(4), "周瑜：既然赵云已败我东吴，蜀中已无我东吴所畏之人了。"}
			}
			,{
				{String.valueOf(3), "典韦：东吴已经帐下无人，怎对面是一女子，你且速回，我不与你计较。"}
				,{String.valueOf(5), "孙尚香：人称典韦勇猛异于常人，我看不过一介莽夫，今日小女子便于你较量一番！"}
			}
			,{
				{String.valueOf(5), "孙尚香：典将军如此轻视我等小女子，今日一败不知感想如何啊？"}
			}
			,{
				{String.valueOf(3), "典韦：一介女子也妄想战场之上逞英雄，东吴之人真是可笑之极！"}
			}
			,{
				{String.valueOf(5), "孙尚香：久闻夏侯将军威名，今日得见，果然气度不凡！"}
				,{String.valueOf(2), "夏侯惇：战场之上，刀剑无情，姑娘见谅了！"}
			}
			,{
				{String.valueOf(5), "孙尚香：将军今日败北，莫非有意让我？"}
			}
			,{
				{String.valueOf(2), "夏侯惇：东吴难道已无人可派么，竟让一女子阵前送死！"}
			}			
			,{
				{String.valueOf(2), "夏侯惇：我家主公念都督一代英才，还望早降，共谋大事！"}
				,{String.valueOf(4), "周瑜：我怎能与此等奸贼为伍？大将军不必多言！"}
			}
			,{
				{String.valueOf(4), "周瑜：夏侯惇尚且如此，曹军能奈我何！"}
			}
			,{
				{String.valueOf(2), "夏侯惇：东吴周公瑾已然败我，统一天下，指日可待！"}
			}			
			,{
				{String.valueOf(3), "典韦：阵前乃东吴周公瑾？今日我必将你生擒！"}
				,{String.valueOf(4), "周瑜：典将军莫要夸海口，先较量一番再说！"}
			}
			,{
				{String.valueOf(4), "周瑜：典韦尚且如此，曹军能奈我何！"}
			}
			,{
				{String.valueOf(3), "典韦：周公瑾只有这般实力么？今日之战甚不尽兴！"}
			}			
			,{
				{String.valueOf(4), "周瑜：卧龙先生，今日终于是你我分出伯仲的时候了！"}
				,{String.valueOf(1), "诸葛亮：与大都督一绝高下，亮也是三生有幸。"}
			}
			,{
				{String.valueOf(1), "诸葛亮：大都督承让了！"}
				,{String.valueOf(4), "周瑜：既生瑜，何生亮！"}
			}
			,{
				{String.valueOf(4), "周瑜：击败诸葛亮，此生无憾！"}
			}
			,{
				{String.valueOf(5), "孙尚香：都说卧龙先生派兵布阵入神，我便要破一破你的阵法！"}
				,{String.valueOf(1), "诸葛亮：孙家姑娘果然奇女子，今日得见果然不凡！"}
			}
			,{
				{String.valueOf(1), "诸葛亮：望姑娘回心转意，劝降令兄，效忠我主。"}
			}
			,{
				{String.valueOf(5), "孙尚香：卧龙先生不过如此，拔掉西蜀也亦非难事了！"}
			}
			,{
				{String.valueOf(3), "典韦：诸葛孔明，我劝还是早降！莫要我将你生擒，丢了颜面！"}
				,{String.valueOf(1), "诸葛亮：典将军何不尝试一番，看看能否破我阵法？"}
			}
			,{
				{String.valueOf(1), "诸葛亮：将军只靠勇猛，想破我阵法还是徒劳！"}
			}
			,{
				{String.valueOf(3), "典韦：先生阵法果然不凡！今日打的甚是尽兴！"}
				,{String.valueOf(1), "诸葛亮：我军大势已去了，我愧对主公。"}
			}
			,{
				{String.valueOf(2), "夏侯惇：先生雄才大略，何不早降我主，共谋大业！"}
				,{String.valueOf(1), "诸葛亮：我主乃汉室正统，怎可弃明投暗！"}
			}
			,{
				{String.valueOf(1), "诸葛亮：曹操乃当世奸雄，还望大将军自重。"}
			}
			,{
				{String.valueOf(2), "夏侯惇：诸葛孔明已被我击败，西蜀可破了！"}
			}};

	/**
	 * Also starts null, with neither row count nor row lengths fixed until it is assigned.
	 */
	int[][] gridData = null;

	/**
	 * Starts at zero on every new instance.
	 */
	int counter = 0;

    /*
     * Runs the game loop on its own thread. Each frame it updates GameData.helper (except in state
     * 34), updates gameState, and steps it unless confirmed is set. It then repaints synchronously and
     * sleeps to keep a fixed frame interval. Setting confirmed switches the game to state 34, keeping
     * the old state in gameState.coins; states 22, 23 and 3 hold instead until the back key. Calling stop or halt ends the loop, stops the helper and
     * destroys the MIDlet.
     */
    private GameMIDlet     midlet;           // 启动类
    private boolean        running;          // 置为 true 时线程退出
    private Thread         gameThread;       // 游戏线程
    public  unnamed.AssetLoader    assetLoader;      // 资源加载器
    private long           lastTime;         // 帧开始时间，之后为本帧耗时
    private short          frameDelay;       // 帧间隔

    /**
     * Set true only when the pause switch happens from state 11 while GameData.mode is 0.
     */
    boolean menuVisible = false;
    /**
     * While true, step and tickSecond are skipped; the next pass enters state 34 and clears it.
     */
    boolean confirmed;

    // 计费提示文字
    private String[] offerTexts = {
        "英雄之路刚刚开始，开启正版验证关卡功能，开启后续周瑜、典韦、夏侯惇、孙尚香的精彩内容！只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？",
        "是否购买金钱30万，只需支付信息费1元，需发送1条短信。1元/条（不含通信费），是否发送？",
        "发送短信即可满血满怒气原地复活特殊道具功能,同时削弱敌军全部兵力！只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？",
        "新武器是否得心应手？发送短信即可购买 赵云、诸葛亮的武器及必杀技，并开启署传所有宝物！只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？",
        "升级太慢？发送短信即可购买快速升级功能，后续游戏全武将获得三倍经验，轻松升级！只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？",
        "受兵马匮乏所累？发送短信即购买五万士兵特殊道具功能，并可突破人口上限，升级一级兵种！只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？",
        "精英武将武将计远胜普通武将！发送短信，即可获得此精英武将特殊道具功能，后续游戏俘获精英武将必可招降。只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？",
        "发送短信，即可购买快速升级功能，使自己势力所有人物升五级！人物满级为20级。资费2元，只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？"
    };
    private String[] kingdomNames   = {"蜀", "魏", "吴"};
    private int promoCount = 3;

    // 图片资源
    private Image[] promoImages;                 // 图片数组
    private Image   loadingImage = null;     // 背景图2
    private Image[][] promoIcons;        // 按钮图片

    private String marqueeText = "温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
    private int progressMax = 90;
    private int progressWidth = 108;
    private int   blinkCounter = 0;         // 帧索引

    /**
     * The thread is started last, after gameState and assetLoader exist, so run never reads them
     * as null.
     */
    Display(GameMIDlet midlet) {
        this.midlet = midlet;
        gameThread  = new Thread(this);
        gameState   = new GameData(this, keyInput);
        assetLoader = new unnamed.AssetLoader(midlet);
        gameThread.start();
    }

//----------------------------------------------- 线程运行 -----------------------------------------------//
    public final void run() {
        try {
            while (!running) {
                lastTime = System.currentTimeMillis();
                // In state 34 the helper was stopped, so it is neither polled nor updated.
                if (GameData.state != 34) {
                    GameData.helper.resume();
                    GameData.helper.play();
                }

                gameState.update();
                if (!confirmed) {
                    gameState.update2();
                    gameState.tickSecond();
                }

                // 切换到暂停状态 34，并记录原状态
                if (confirmed && (GameData.state != 22 && GameData.state != 23 && GameData.state != 3) && GameData.state != 34) {
                    confirmed = false;
                    // Keeps the state being left so it is still known after the switch to 34.
                    gameState.coins = GameData.state;
                    if (GameData.state == 11 && GameData.mode == 0)
                        menuVisible = true;
                    GameData.setState((byte) 34);
                    GameData.helper.stop();
                }

                repaint();
                serviceRepaints();
                // From here lastTime holds the frame's cost in milliseconds, not a timestamp.
                lastTime = System.currentTimeMillis() - lastTime;

                // Frames slow to 200 ms only for state 11, subState 6 with battleCounter below 5;
                // otherwise 80 ms.
                frameDelay = (GameData.state == 11 && GameData.action2 == 6 && GameData.battleCounter < 5) ? (short) 200 : 80;

                // A 30 ms frame with an 80 ms delay sleeps 50 ms; an overrun frame only yields.
                if (lastTime < frameDelay)
                    Thread.sleep(frameDelay - lastTime);
                else
                    Thread.yield();
            }
        } catch (Exception ex) {
            // Any exception, including an interrupted sleep, leaves the loop and falls through to
            // shutdown.
            ex.printStackTrace();
        }

        GameData.helper.stop();
        midlet.destroyApp(true);
    }
//----------------------------------------------- End run -----------------------------------------------//

    public final void stop()  { running = true; }
    /**
     * Same as stop; the flag is read only at the top of the loop, so the current frame finishes
     * first.
     */
    public final void halt()  { running = true; }
//-----------------------------------------------------------------------------------------------------//


    /*
     * Renders every screen of the game onto a fixed 240x320 canvas. paint() clears the screen to black
     * and measures the font once. It then hands the current Graphics to the sprite drawer and
     * cross-links that drawer with the viewport. Finally it switches on the static GameData.state to a
     * per-screen branch, most of which call other draw helpers of this class. Game data comes from
     * GameData's static fields and from the gameState instance. A few fields here (cursorIndex,
     * frameBuffer, the flash and message counters) carry animation state from one paint to the next,
     * so some screens advance their own timers simply by being painted.
     */
    /**
     * keyInput and spriteDrawer are each created once, and every paint links them to each other
     * again, so each always refers to the other and the drawer holds the Graphics of the current
     * paint.
     */
    private Camera keyInput = new Camera();
    /**
     * Face 0x20 is Font.FACE_MONOSPACE, style 0 is PLAIN and size 8 is SIZE_SMALL; paint() sets
     * this font on every call and derives charWidth and lineHeight from it.
     */
    private Font font = Font.getFont(0x20, 0, 8);
    int chapter;
    /**
     * Each row is {x, y, width, height} of a button cut out of backgroundImages[2]; state 27 picks
     * a row by the selected menu item, so items 0 to 8 map to these rows while item 9 is drawn
     * from its own image.
     */
    private short[][] buttonRects = {
        {0, 0, 72, 18}, {0, 18, 72, 19}, {0, 38, 72, 19}, {0, 58, 72, 19},
        {0, 79, 72, 18}, {0, 98, 72, 18}, {0, 118, 72, 19}, {0, 138, 72, 19},
        {0, 158, 72, 19}
    };
    /**
     * When non-null it must hold at least 240 * 320 = 76800 ints, because state 25 draws it as a
     * full-screen image with scan length 240 and alpha processing on.
     */
    private int[] frameBuffer;
    private Image centerImage;
    private int cursorCol;
    private int cursorIndex;
    int subState;
    private static boolean initialized;
    private static byte gameMode;
    private Image[] buttonImages4;
    private Image[] auxImagesU;
    private Image[] auxImagesW;
    private static String dialogText;
    protected Image[] cityNameImages;
    private Image[] effectFrames;
    /**
     * State 49 uses these values as the item ids passed to drawItemLabel, and its length sets how
     * many entries that list has.
     */
    protected byte[] frameDelays = {23, 24, 25, 27, 26};
    int currentPage = 0;
    /**
     * Both this array and kingdomNames are indexed by GameData.chapter % 3, the same index that
     * picks the intro text in state 35, so entry i of each belongs to the same campaign.
     */
    private String[] characterNames = {"\u8d75\u4e91\u3001\u8bf8\u845b\u4eae", "\u5178\u97e6\u3001\u590f\u4faf\u60c7", "\u5468\u745c\u3001\u5b59\u5c1a\u9999"};

    /**
     * Every call starts from a full black fill with the clip reset, so each branch only draws on
     * top; most branches return right after drawing, while state 32 and unlisted states leave
     * through the end of the switch.
     */
    public final void paint(Graphics graphics) {
        this.graphics = graphics;
        if (this.charWidth == 0) {
            // The width of one wide glyph plus one pixel of spacing, and the font height plus two
            // pixels of leading; both are computed only on the first paint and kept afterwards.
            this.charWidth = this.font.stringWidth("\u6211") + 1;
            this.lineHeight = this.font.getHeight() + 2;
        }
        this.graphics.setFont(this.font);
        // hand the current graphics context to the sprite drawer and link it with the viewport
        this.spriteDrawer.graphics = this.graphics;
        this.keyInput.target = this.spriteDrawer;
        this.spriteDrawer.viewport = this.keyInput;
        // The clip is reset on every paint because branches such as state 1 leave it narrowed;
        // without this the next screen would start clipped to the previous one's window.
        this.graphics.setClip(0, 0, 240, 320);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 240, 320);
        switch (GameData.state) {
            case 0:
                // State 0 fills with 0xFF9000 and centres the background image at the screen
                // midpoint, anchor 3 being HCENTER|VCENTER.
                this.spriteDrawer.graphics.setColor(16748544);
                this.spriteDrawer.graphics.fillRect(0, 0, 240, 320);
                this.spriteDrawer.drawImage(this.background, 120, 160, 0, 3);
                return;
            case 1: {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 240, 320);
                int width = this.backdropImage.getWidth();
                int height = this.backdropImage.getHeight();
                // The shift binds looser than the minus, so this is (240 - width) / 2; a
                // 200-pixel-wide image starts at x 20.
                int left = 240 - width >> 1;
                int top = 320 - height >> 1;
                // reveal the logo from the left as the splash advances
                this.graphics.setClip(left, top, (GameData.actionState << 1) * width / 20, height);
                this.spriteDrawer.drawImage(this.backdropImage, left, top, 0, 20);
                return;
            }
            case 2:
                // The centred text sits at the screen midpoint, and the two short labels are drawn
                // at x 10 and x 230 on the bottom line y 315, near the lower corners.
                this.drawShadowString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 120, 160, 65, 16777215);
                this.drawShadowString("\u662f", 10, 315, 36, 16777215);
                this.drawShadowString("\u5426", 230, 315, 40, 16777215);
                return;
            case 3:
                this.graphics.setColor(2310230);
                this.graphics.fillRect(0, 0, 240, 320);
                // currentTip is static and may be null, in which case only the fill and the
                // loading bar at y 260 are drawn.
                if (currentTip != null) {
                    this.drawColoredText(currentTip, 20, 40, 200, 16777215, 16777215, 16777215);
                }
                this.drawProgressBar(260);
                return;
            case 4:
                this.drawHud();
                this.drawPanelBackground(140, 240, 65, (byte) 0);
                this.graphics.setColor(2310230);
                this.drawShadowString("\u6211\u519b\u884c\u52a8", 120, 150, 17, 2310230);
                // The income figure is recomputed on every paint from the player's force,
                // forces[0], not read from a stored total.
                this.drawShadowString(new StringBuffer().append("\u83b7\u5f97\u6536\u5165").append(GameData.totalRating(GameData.groups[0]))
                        .append("\u91d1").toString(), 120, 170, 17, 2310230);
                return;
            case 5:
                this.drawHud();
                // dialogText is drawn starting from savedValue, and the helper's return value is
                // stored in the static bossTimer for other code to read.
                bossTimer = this.drawWrappedText(dialogText, savedValue, 10, 260, 220, 2752767, 16711680, 2310230);
                return;
            case 6:
                this.drawHud();
                this.updateDialog();
                return;
            case 7:
                this.drawMenuByState();
                return;
            case 8:
                this.drawSelectScreen();
                return;
            case 9:
                this.paintDetailPanel();
                return;
            case 10:
                this.drawOfficerList();
                return;
            case 11: {
                // Exactly one background is chosen, in this order: the story scene; in battle mode
                // 6, a flash once either side's hp reaches 0, otherwise just the black clear; the
                // screen flash; plain black while fading; the two scrolling layers while both
                // sides have troops; and a solid result colour once either side has none.
                if (GameData.paused) {
                    this.drawBackdrop();
                } else if (GameData.action2 == 6) {
                    if (Battle.activeActor.hp <= 0 || this.gameState.battleModel.opponent.hp <= 0) {
                        // tick % 4 < 2 switches colour every two ticks, so ticks 0 and 1 fill
                        // white and ticks 2 and 3 fill red.
                        if (this.gameState.secondTick % 4 < 2) {
                            this.graphics.setColor(16777215);
                        } else {
                            this.graphics.setColor(16711680);
                        }
                        this.graphics.fillRect(0, 0, 240, 320);
                    }
                } else if (GameData.ready) {
                    // Unlike the mode 6 flash, this one alternates black and red on every tick.
                    if (this.gameState.secondTick % 2 == 0) {
                        this.graphics.setColor(0);
                    } else {
                        this.graphics.setColor(16711680);
                    }
                    this.graphics.fillRect(0, 0, 240, 320);
                    // Painting drives the flash timer: each paint that is neither confirmed nor
                    // paused takes one off flashTimer, and the flash ends once it reaches 0 or
                    // below. Because && short-circuits, the counter is untouched while confirmed
                    // or paused, so the flash holds until both are false.
                    if (!this.confirmed && !GameData.paused && --GameData.cursorCol <= 0) {
                        GameData.ready = false;
                        GameData.cursorCol = 0;
                    }
                } else if (GameData.flag != 0) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, 240, 320);
                } else if (Battle.activeActor.energy > 0 && this.gameState.battleModel.opponent.energy > 0) {
                    // the far layer scrolls at half the speed of the near one
                    int savedOffset = this.keyInput.x;
                    // offset minus offset >> 1 leaves about half: 100 becomes 50, 7 becomes 4, and
                    // -7 becomes -3 because the shift rounds toward negative infinity. The real
                    // offset is restored before the near layer, so all later drawing in this frame
                    // uses the true camera position.
                    this.keyInput.x -= this.keyInput.x >> 1;
                    this.menu.drawLayer((byte) 0, true);
                    this.keyInput.x = savedOffset;
                    this.menu.drawLayer((byte) 1, false);
                } else {
                    // A battleResult above 1 fills red; 0 or 1 fills white.
                    if (GameData.battleResult > 1) {
                        this.graphics.setColor(16711680);
                    } else {
                        this.graphics.setColor(16777215);
                    }
                    this.graphics.fillRect(0, 0, 240, 320);
                }
                // The transition is drawn over whichever background was chosen but before units
                // and HUD, so those stay visible during the fade.
                if (GameData.flag != 0) {
                    this.drawTurnSprites();
                }
                // Overlay order matters: field, front layer 2 (skipped in story mode), units,
                // effects, projectiles and HUD, then damage numbers, skill bar and message last,
                // so text always ends up on top.
                this.gameState.battleModel.draw(this.keyInput);
                if (!GameData.paused) {
                    this.menu.drawLayer((byte) 2, false);
                }
                this.drawTurnEffects();
                this.drawEffects();
                this.drawEffects2();
                this.drawFightInterface();
                if (GameData.paused) {
                    this.drawRoleClouds();
                }
                this.drawDamagePopups();
                this.drawHealthBars();
                this.drawPhaseOverlay();
                // initialized works as a request to show a message: while it is set, gameMode
                // counts paints, so the text appears on 11 consecutive paints (gameMode 0 to 10)
                // before both are reset. The count is per paint, not per tick, so its time on
                // screen follows the repaint rate.
                if (initialized) {
                    this.drawShadowString("\u8be5\u5fc5\u6740\u672a\u5f00\u542f", 120, 106, 17, 16187136);
                    if (gameMode >= 10) {
                        initialized = false;
                        gameMode = 0;
                        break;
                    }
                    gameMode++;
                }
                return;
            }
            case 13:
                this.drawHud();
                this.drawPanelBackground(140, 240, 65, (byte) 0);
                this.graphics.setColor(2310230);
                this.drawShadowString("\u884c\u52a8\u7ed3\u675f", 120, 150, 17, 2310230);
                this.drawShadowString("\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58", 120, 170, 17, 2310230);
                return;
            case 14:
                this.drawRecruitScreen();
                return;
            case 15:
                this.paintAttackTargets();
                return;
            case 16: {
                this.drawMenuScreen((byte) 21, (byte) 9);
                // Every lookup on this screen goes through GameData.cityUnits[detailIndex], the hero
                // id under the cursor, which then indexes portraitIds, the heroStats columns, the
                // weapon tables and the description tables.
                this.graphics.drawImage(this.portraits[this.gameState.terrainTable[GameData.cityUnits[this.gameState.detailIndex]]], 60, 77, 20);
                if (GameData.cityUnits.length >= 2) {
                    // The up and down arrows appear only when there are at least two heroes; tick
                    // / 2 % 2 is 0 or 1, so every two ticks the arrows move one pixel apart and
                    // back, in opposite directions.
                    this.graphics.drawImage(this.uiImages[31], 107, 75 - this.gameState.secondTick / 2 % 2, 33);
                    this.graphics.drawImage(this.uiImages[32], 107, 124 + this.gameState.secondTick / 2 % 2, 17);
                }
                this.graphics.drawImage(this.labelImages[11], 40, 147, 20);
                // Below 20, the bar compares heroStats[1] with expForLevel(heroStats[0]); at 20 or
                // above both arguments are the same value, so the bar is always drawn full.
                if (GameData.cityStats[0][GameData.cityUnits[this.gameState.detailIndex]] < 20) {
                    this.drawNumberPair(GameData.cityStats[1][GameData.cityUnits[this.gameState.detailIndex]],
                            GameData.levelThreshold(GameData.cityStats[0][GameData.cityUnits[this.gameState.detailIndex]]),
                            45 + this.labelImages[11].getWidth(), 150);
                } else {
                    this.drawNumberPair(GameData.levelThreshold(GameData.cityStats[0][GameData.cityUnits[this.gameState.detailIndex]]),
                            GameData.levelThreshold(GameData.cityStats[0][GameData.cityUnits[this.gameState.detailIndex]]),
                            45 + this.labelImages[11].getWidth(), 150);
                }
                // Heroes other than the two in mainHeroes get one page of name, level and
                // scrolling description. The two main heroes get two pages chosen by subState, 0
                // for stats and any other value for the description, each with a side arrow toward
                // the other page.
                if (GameData.cityUnits[this.gameState.detailIndex] != GameData.cityIndexes[0]
                        && GameData.cityUnits[this.gameState.detailIndex] != GameData.cityIndexes[1]) {
                    this.graphics.setColor(2310230);
                    this.drawShadowString(heroNames[GameData.cityUnits[this.gameState.detailIndex]], 170, 77, 20, 2310230);
                    this.graphics.drawImage(this.labelImages[10], 170, 102, 20);
                    this.drawNumber((byte) 0, GameData.cityStats[0][GameData.cityUnits[this.gameState.detailIndex]],
                            175 + this.labelImages[10].getWidth(), 105, true);
                    this.graphics.drawImage(this.labelImages[17], 40, 172, 20);
                    this.drawShadowString(new StringBuffer().append("").append(SkillEffects.skillNames[GameData.cityUnits[this.gameState.detailIndex]]).toString(),
                            45 + this.labelImages[17].getWidth(), 172, 20, 2310230);
                    // The clip is two text lines tall, from y 207 to 207 + 2 * (lineHeight + 2);
                    // the shift binds looser than +, so this is (lineHeight + 2) << 1.
                    this.graphics.setClip(0, 207, 240, this.lineHeight + 2 << 1);
                    int lineCount = this.drawColoredText(SkillEffects.fullDescription(GameData.cityUnits[this.gameState.detailIndex]), 40, 249 - this.cursorIndex, 160, 2310230, 0, 0);
                    this.graphics.setClip(0, 0, 240, 320);
                    // scroll long descriptions upwards and wrap around
                    if (lineCount <= 2) {
                        // cursorIndex is a scroll offset kept across paints, and the text is drawn
                        // at y = 249 - cursorIndex. Up to two lines it is pinned at 42, so the
                        // text starts at the clip top, y 207. Longer text rises one pixel per
                        // paint until lineCount * lineHeight + 42, then restarts from 0. With
                        // lineHeight 14 and four lines, the text enters from y 249, below the
                        // 32-pixel window, and restarts at cursorIndex 98, when it spans y 151 to
                        // 207.
                        this.cursorIndex = 42;
                    } else if (this.cursorIndex < lineCount * this.lineHeight + 42) {
                        this.cursorIndex++;
                    } else {
                        this.cursorIndex = 0;
                    }
                } else if (this.subState == 0) {
                    // Anchor 6 is VCENTER|LEFT; this right-pointing arrow at x 157 moves one pixel
                    // every two ticks.
                    this.graphics.drawImage(this.uiImages[34], 157 + this.gameState.secondTick / 2 % 2, 99, 6);
                    this.graphics.setColor(2310230);
                    this.drawShadowString(heroNames[GameData.cityUnits[this.gameState.detailIndex]], 170, 77, 20, 2310230);
                    this.graphics.drawImage(this.labelImages[10], 170, 102, 20);
                    this.drawNumber((byte) 0, GameData.cityStats[0][GameData.cityUnits[this.gameState.detailIndex]],
                            175 + this.labelImages[10].getWidth(), 105, true);
                    this.graphics.drawImage(this.labelImages[12], 40, 172, 20);
                    this.drawNumber((byte) 0, GameData.calcCost((byte) 0, GameData.cityUnits[this.gameState.detailIndex],
                            GameData.cityStats[0][GameData.cityUnits[this.gameState.detailIndex]]),
                            45 + this.labelImages[12].getWidth(), 175, true);
                    this.graphics.drawImage(this.labelImages[15], 145, 172, 20);
                    this.drawNumber((byte) 0, GameData.calcMoveRange(GameData.cityUnits[this.gameState.detailIndex],
                            GameData.cityStats[0][GameData.cityUnits[this.gameState.detailIndex]]),
                            150 + this.labelImages[15].getWidth(), 175, true);
                    this.graphics.drawImage(this.labelImages[13], 40, 197, 20);
                    // weaponStats is indexed by hero, then by stat row 0, 1 or 2, then by weapon.
                    // Here the baseWeights entry (the owned weapon level; menuCursor2 is only set
                    // up for a battle) of row 0 goes with calcWeaponAttack, row 1 goes with
                    // calcWeaponDefense, and row 2 is drawn on its own.
                    this.drawNumberRatio(GameData.statValue((byte) 0, GameData.cityUnits[this.gameState.detailIndex],
                            GameData.cityStats[0][GameData.cityUnits[this.gameState.detailIndex]]),
                            GameData.statTable[GameData.cityUnits[this.gameState.detailIndex]][0][GameData.baseWeights[GameData.cityUnits[this.gameState.detailIndex]]],
                            45 + this.labelImages[13].getWidth(), 200);
                    this.graphics.drawImage(this.labelImages[16], 145, 197, 20);
                    this.drawSmallNumber2(GameData.statTable[GameData.cityUnits[this.gameState.detailIndex]][2][GameData.baseWeights[GameData.cityUnits[this.gameState.detailIndex]]],
                            150 + this.labelImages[16].getWidth(), 200);
                    this.graphics.drawImage(this.labelImages[14], 40, 222, 20);
                    this.drawNumberRatio(GameData.calcDefense(GameData.cityUnits[this.gameState.detailIndex],
                            GameData.cityStats[0][GameData.cityUnits[this.gameState.detailIndex]]),
                            GameData.statTable[GameData.cityUnits[this.gameState.detailIndex]][1][GameData.baseWeights[GameData.cityUnits[this.gameState.detailIndex]]],
                            45 + this.labelImages[14].getWidth(), 225);
                } else {
                    // On the description page the arrow mirrors the one on the stats page: it sits
                    // at x 45 and moves to the left.
                    this.graphics.drawImage(this.uiImages[33], 45 - this.gameState.secondTick / 2 % 2, 99, 6);
                    this.graphics.drawImage(this.labelImages[17], 40, 172, 20);
                    this.drawShadowString(new StringBuffer().append("").append(SkillEffects.skillNames[GameData.cityUnits[this.gameState.detailIndex]]).toString(),
                            45 + this.labelImages[17].getWidth(), 172, 20, 2310230);
                    this.graphics.setClip(0, 207, 240, this.lineHeight + 2 << 1);
                    int lineCount = this.drawColoredText(SkillEffects.fullDescription(GameData.cityUnits[this.gameState.detailIndex]), 40, 249 - this.cursorIndex, 160, 2310230, 0, 0);
                    this.graphics.setClip(0, 0, 240, 320);
                    // The scroll rule is the same as on the single-page description above and
                    // shares the same cursorIndex field, so switching pages keeps the current
                    // scroll position.
                    if (lineCount <= 2) {
                        this.cursorIndex = 42;
                    } else if (this.cursorIndex < lineCount * this.lineHeight + 42) {
                        this.cursorIndex++;
                    } else {
                        this.cursorIndex = 0;
                    }
                }
                this.drawBottomButton((byte) 3);
                this.drawStatusNumber();
                return;
            }
            case 17:
                this.paintStageGoal();
                return;
            case 18:
                this.paintMainMenu();
                return;
            case 19:
                this.paintSubMenu();
                return;
            case 20: {
                this.drawMenuScreen((byte) 23, (byte) 10);
                this.graphics.setColor(2310230);
                Unit owner = GameData.findGroupOf(Sensor.sensorId);
                // charMap converts the city index into its name image; city 5, for example, uses
                // cityNameImages[27].
                this.graphics.drawImage(this.cityNameImages[this.charMap[Sensor.sensorId]], 128, 75, 17);
                // Details appear only for cities with wealth above 0 whose owner is not
                // rebelForce; every other city shows only the centred text. owner may be null, and
                // each later use either checks for that or sits inside a branch that has.
                if (GameData.priceTable[Sensor.sensorId] > 0 && (owner == null || !owner.equals(GameData.activeGroup))) {
                    this.graphics.drawImage(this.labelImages[8], 50, 100, 20);
                    if (owner != null) {
                        this.drawShadowString(GameData.heroNames[GameData.indexOfGroup(owner)], 120, 99, 20, 2310230);
                    }
                    this.graphics.drawImage(this.labelImages[6], 50, 125, 20);
                    this.drawNumber((byte) 0, GameData.priceTable[Sensor.sensorId], 120, 128, true);
                    this.graphics.drawImage(this.labelImages[7], 50, 150, 20);
                    this.drawNumber((byte) 0, GameData.ratingBonus(Sensor.sensorId), 120, 153, true);
                    // These rows are only for cities owned by a force other than the player's
                    // forces[0]; the player's own cities and ownerless cities stop after the tax
                    // line.
                    if (owner != null && !owner.equals(GameData.groups[0])) {
                        this.graphics.drawImage(this.labelImages[4], 50, 175, 20);
                        if (this.gameState.cardAssignments[Sensor.sensorId] >= 0) {
                            this.graphics.drawImage(this.heroImages[this.gameState.cardAssignments[Sensor.sensorId]], 120, 176, 20);
                        }
                        this.graphics.drawImage(this.labelImages[18], 50, 200, 20);
                        // number of defending generals depends on the city's wealth
                        byte defenders = 0;
                        // Wealth up to 1300 gives 3, up to 1700 gives 4 and up to 2500 gives 5,
                        // while above 2500 the count stays 0. The result is then capped at the
                        // owner's number of generals, so wealth 1500 with two generals shows 2.
                        if (GameData.priceTable[Sensor.sensorId] <= 1300) {
                            defenders = 3;
                        } else if (GameData.priceTable[Sensor.sensorId] <= 1700) {
                            defenders = 4;
                        } else if (GameData.priceTable[Sensor.sensorId] <= 2500) {
                            defenders = 5;
                        }
                        if (owner.adjacentIds.length < defenders) {
                            defenders = (byte) owner.adjacentIds.length;
                        }
                        this.drawNumber((byte) 0, defenders, 120, 203, true);
                        this.graphics.drawImage(this.labelImages[19], 50, 225, 20);
                        // The troop figure is troopCount(owner) shifted left once, so 350 is drawn
                        // as 700.
                        this.drawNumber((byte) 0, GameData.totalCapacity(owner) << 1, 120, 228, true);
                    }
                } else {
                    this.graphics.setColor(2310230);
                    this.graphics.drawString("\u6b64\u5730\u4e3a\u6218\u573a", 120, 160, 33);
                }
                this.drawBottomButton((byte) 3);
                this.drawStatusNumber();
                return;
            }
            case 21:
                this.drawHud();
                return;
            case 22:
                this.drawVsIntro();
                return;
            case 23:
                this.drawVsFinish();
                return;
            case 24:
                this.drawStateScreen();
                return;
            case 25: {
                this.graphics.setColor(13293534);
                this.graphics.fillRect(0, 0, 240, 320);
                int logoY = 0;
                // Frames 6, 7, 8 and 12 draw the background 2 pixels lower, and frames 9 and 10
                // replace it with a white fill.
                if (GameData.actionState == 6 || GameData.actionState == 7 || GameData.actionState == 8 || GameData.actionState == 12) {
                    logoY += 2;
                }
                if (GameData.actionState != 9 && GameData.actionState != 10) {
                    this.graphics.drawImage(this.backgroundImages[0], 0, logoY, 20);
                }
                if (GameData.actionState == 9 || GameData.actionState == 10) {
                    this.graphics.setColor(16777215);
                    this.graphics.fillRect(0, 0, 240, 320);
                }
                // The title appears from frame 6. It is drawn at x 210 on frame 6 and x 60 on
                // frame 7, at x 7 on frame 9, and at x 5 otherwise. It rises to y 8 on frames 11
                // and 13 and is hidden on frame 10.
                if (GameData.actionState >= 6) {
                    int titleX = 5;
                    int titleY = 10;
                    if (GameData.actionState == 6) {
                        titleX = 210;
                    } else if (GameData.actionState == 7) {
                        titleX = 60;
                    } else if (GameData.actionState == 9) {
                        titleX += 2;
                    } else if (GameData.actionState == 11 || GameData.actionState == 13) {
                        titleY -= 2;
                    }
                    if (GameData.actionState != 10) {
                        this.graphics.drawImage(this.backgroundImages[1], titleX, titleY, 20);
                    }
                }
                // fade-in alpha for the first splash frames
                short[] alphas = {255, 200, 150, 100, 50, 0};
                // Only frames 0 to 5 call buildFadeBuffer, passing 255, 200, 150, 100, 50 and 0 in
                // turn; later frames do not rebuild it and draw whatever frameBuffer already holds
                // over the whole screen.
                if (GameData.actionState < alphas.length) {
                    this.setPixelAlpha(alphas[GameData.actionState]);
                }
                if (this.frameBuffer != null) {
                    this.graphics.drawRGB(this.frameBuffer, 0, 240, 0, 0, 240, 320, true);
                }
                return;
            }
            case 26:
                this.graphics.setColor(13293534);
                this.graphics.fillRect(0, 0, 240, 320);
                this.graphics.drawImage(this.backgroundImages[0], 0, 0, 20);
                this.graphics.drawImage(this.backgroundImages[1], 5, 10, 20);
                // The prompt blinks, shown on ticks where tick % 4 is 0 or 1 and hidden on the
                // other two.
                if (this.gameState.secondTick % 4 < 2) {
                    this.drawShadowString("\u63095\u952e\u5f00\u59cb", 120, 295, 33, 16777215);
                }
                return;
            case 27:
                this.graphics.setColor(13293534);
                this.graphics.fillRect(0, 0, 240, 320);
                this.graphics.drawImage(this.backgroundImages[0], 0, 0, 20);
                this.graphics.drawImage(this.backgroundImages[1], 5, 10, 20);
                // menuItems[menuRow][menuCol] is the selected item. Item 9 uses
                // backgroundImages[3], centred at x 120; items 0 to 8 pick a buttonRects row and
                // cut that rectangle out of backgroundImages[2], with its top-left at (84, 275).
                if (this.gameState.menuLayout[this.gameState.mainMenuLayout][this.gameState.mainMenuCursor] == 9) {
                    this.graphics.drawImage(this.backgroundImages[3], 120, 275, 17);
                } else {
                    this.graphics.drawRegion(this.backgroundImages[2], this.buttonRects[this.gameState.menuLayout[this.gameState.mainMenuLayout][this.gameState.mainMenuCursor]][0],
                            this.buttonRects[this.gameState.menuLayout[this.gameState.mainMenuLayout][this.gameState.mainMenuCursor]][1],
                            this.buttonRects[this.gameState.menuLayout[this.gameState.mainMenuLayout][this.gameState.mainMenuCursor]][2],
                            this.buttonRects[this.gameState.menuLayout[this.gameState.mainMenuLayout][this.gameState.mainMenuCursor]][3], 0, 84, 275, 20);
                }
                // The arrows on either side of the button move outward by one pixel every two
                // ticks, using anchors 10 (VCENTER|RIGHT) and 6 (VCENTER|LEFT).
                this.graphics.drawImage(this.uiImages[35], 59 - this.gameState.secondTick / 2 % 2, 286, 10);
                this.graphics.drawImage(this.uiImages[36], 181 + this.gameState.secondTick / 2 % 2, 286, 6);
                this.graphics.setClip(0, 0, 240, 320);
                // The badge switches image on every tick and is anchored by its bottom-right
                // corner, anchor 40, to the screen corner.
                this.graphics.drawImage(this.badges[this.gameState.secondTick % 2 == 0 ? 0 : 1], 240, 320, 40);
                // popup 1 and 2 select a panel height of 90 or 120 and the matching text
                // introTexts[popup - 1].
                if (this.gameState.menuPopup != 0) {
                    if (this.gameState.menuPopup == 1) {
                        this.drawPanelBackground(110, 240, 90, (byte) 1);
                    } else if (this.gameState.menuPopup == 2) {
                        this.drawPanelBackground(110, 240, 120, (byte) 1);
                    }
                    this.drawColoredText(this.introTexts[this.gameState.menuPopup - 1], 10, 120, 220, 2310230, 16711680, 16711680);
                }
                return;
            case 28:
                this.drawBattleOverlay();
                return;
            case 29:
                this.drawScrollText();
                return;
            case 30:
                this.drawPagedText();
                return;
            case 31:
                this.drawCredits();
                return;
            case 32:
                this.drawPowerBars();
                break;
            case 33:
                this.drawMenuScreen((byte) 23, (byte) 11);
                this.graphics.setColor(2310230);
                this.graphics.drawImage(this.labelImages[0], 70, 90, 20);
                // Every figure on this summary is read from the player's force, forces[0], at
                // paint time, together with the global turn counter.
                this.drawShadowString(new StringBuffer().append("").append(GameData.heroNames[GameData.indexOfGroup(GameData.groups[0])]).toString(), 140, 90, 20,
                        2310230);
                this.graphics.drawImage(this.labelImages[1], 70, 120, 20);
                this.drawNumber((byte) 0, GameData.groups[0].neighbors.length, 140, 123, true);
                this.graphics.drawImage(this.labelImages[2], 70, 150, 20);
                this.drawNumber((byte) 0, GameData.totalCapacity(GameData.groups[0]), 140, 153, true);
                this.graphics.drawImage(this.labelImages[3], 70, 180, 20);
                this.drawNumber((byte) 0, GameData.totalRating(GameData.groups[0]), 140, 183, true);
                this.graphics.drawImage(this.labelImages[9], 70, 210, 20);
                this.drawNumber((byte) 0, Planner.turnCount, 140, 213, true);
                this.drawBottomButton((byte) 3);
                this.drawStatusNumber();
                return;
            case 34:
                this.drawSoldierMenu();
                return;
            case 35: {
                this.drawTopBar();
                this.drawTitle((byte) 21, (byte) 5);
                this.graphics.drawImage(this.uiImages[29], 0, 0, 20);
                this.graphics.drawImage(this.uiImages[9], 15, 35, 20);
                this.graphics.drawImage(this.uiImages[10], 105, 40, 20);
                this.graphics.drawImage(this.uiImages[12], 0, 286, 20);
                this.graphics.drawImage(this.uiImages[13], 15, 286, 36);
                this.graphics.drawImage(this.centerImage, 127, 160, 3);
                String[] stories = {"\u5218\u5907\u4f9d\u9760\u8d75\u4e91\u7b49\u4eba\u7684\u503e\u529b\u8f85\u4f50\uff0c\u6253\u51fa\u4e00\u7247\u5929\u5730\u540e\uff0c\u53c8\u8bf7\u6765\u4e86\u9690\u5c45\u4e2d\u7684\u5367\u9f99\u5148\u751f\u8bf8\u845b\u4eae\uff0c\u9762\u5bf9\u7fa4\u96c4\u5e76\u8d77\u7684\u5929\u4e0b\uff0c\u5218\u5907\u80fd\u5426\u51ed\u501f\u8d75\u4e91\u548c\u8bf8\u845b\u4eae\u8fd9\u4e24\u4f4d\u4f20\u5947\u82f1\u96c4\u7684\u529b\u91cf\u590d\u5174\u5927\u6c49\u7684\u5149\u8f89\u5c81\u6708\uff0c\u6f14\u7ece\u51fa\u4e09\u56fd\u6700\u534e\u5f69\u7684\u6545\u4e8b\uff1f",
                        "\u4e1c\u6c49\u672b\u5e74\uff0c\u8463\u5353\u7be1\u653f\uff0c\u5929\u4e0b\u5175\u8352\u9a6c\u4e71\uff0c\u4e00\u4ee3\u67ad\u96c4\u66f9\u64cd\u4ece\u6b64\u767b\u4e0a\u5386\u53f2\u821e\u53f0\uff0c\u800c\u4f5c\u4e3a\u66f9\u64cd\u7684\u5de6\u8180\u53f3\u81c2\u2014\u2014\u590f\u4faf\u60c7\uff0c\u4e0d\u4ec5\u4e3a\u66f9\u64cd\u5f81\u6218\u5357\u5317\uff0c\u66f4\u4e3a\u5176\u4e3e\u8350\u4e00\u53ef\u9010\u864e\u8fc7\u6da7\u7684\u731b\u58eb\uff0c\u800c\u6b64\u4eba\u6b63\u662f\u66f9\u8425\u7b2c\u4e00\u731b\u5c06\u5178\u97e6\uff0c\u66f9\u64cd\u7684\u91ce\u5fc3\u52c3\u52c3\uff0c\u4e8c\u4eba\u7684\u620e\u9a6c\u751f\u6daf\u4e5f\u5c31\u4ece\u6b64\u5f00\u59cb\u4e86\u3002",
                        "\u5b59\u5bb6\u5728\u5b59\u575a\u4e0e\u5b59\u7b56\u6b7b\u4ea1\u540e\uff0c\u4ec5\u5269\u5e74\u8f7b\u7684\u5b59\u6743\uff0c\u5728\u8fd9\u7d27\u6025\u65f6\u523b\uff0c\u4e00\u4ee3\u82f1\u624d\u5468\u745c\u4e34\u5371\u53d7\u547d\uff0c\u4ed6\u7684\u59b9\u59b9\u5b59\u5c1a\u9999\uff0c\u4e5f\u8dc3\u8dc3\u6b32\u8bd5\uff0c\u51c6\u5907\u4e3a\u4e1c\u5434\u51b2\u950b\u9677\u9635\uff0c\u5b59\u6c0f\u80fd\u5426\u5efa\u90fd\u5efa\u4e1a\uff0c\u8fdb\u800c\u79f0\u9738\u6c5f\u4e1c\uff0c\u5728\u5386\u53f2\u7684\u957f\u6cb3\u4e2d\u4e58\u98ce\u7834\u6d6a\uff0c\u4e00\u7edf\u6c5f\u5c71\u3002\u5c31\u8981\u9760\u5468\u745c\u7684\u5353\u8fdc\u624d\u534e\uff0c\u548c\u5b59\u5c1a\u9999\u7684\u80c6\u8bc6\u6c14\u8d28\u4e86\u3002"};
                // Each campaign has one intro text, picked with campaign % 3; it starts at y 260
                // and scrolls up as introScroll grows, clipped to the band from y 54 to y 284.
                this.graphics.setClip(0, 54, 240, 230);
                this.drawWrappedText(stories[GameData.chapter % 3], 20, 260 - this.gameState.offsetY, 220, 2310230);
                this.graphics.setClip(0, 0, 240, 320);
                // The continue prompt appears only after the intro has finished, and only on ticks
                // divisible by 6, so it shows on one tick in six.
                if (this.gameState.animate && this.gameState.secondTick % 6 == 0) {
                    this.drawShadowString("\u63090\u952e\u7ee7\u7eed", 120, 318, 33, 16711680);
                }
                return;
            }
            case 36:
                this.drawHud();
                this.drawPanelBackground(140, 240, 65, (byte) 0);
                this.graphics.setColor(2310230);
                this.drawShadowString("\u654c\u519b\u884c\u52a8", 120, 150, 17, 2310230);
                return;
            case 37:
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 240, 320);
                this.drawShadowString("\u606d\u559c\u4f60\u80dc\u5229\u4e86!", 120, 160, 17, 16777215);
                return;
            case 38:
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 240, 320);
                this.drawShadowString("\u662f\u5426\u7ee7\u7eed\u6311\u6218?", 120, 160, 17, 16777215);
                this.drawBottomButton((byte) 0);
                this.drawBottomButton((byte) 1);
                return;
            case 39:
                this.drawStats();
                return;
            case 40:
                this.drawChoicePlayer();
                return;
            case 41:
                this.drawMenuScreen((byte) 23, (byte) 20);
                // weaponPairs is a flat array of (group, weapon) pairs, and entry weaponCursor
                // uses elements 2 * cursor and 2 * cursor + 1; cursor 2 reads elements 4 and 5.
                // The arrows show only when there is more than one pair.
                if (this.gameState.eventPairs.length / 2 > 1) {
                    this.graphics.drawImage(this.uiImages[31], 120, 78 - this.gameState.secondTick / 2 % 2, 33);
                    this.graphics.drawImage(this.uiImages[32], 120, 105 + this.gameState.secondTick / 2 % 2, 17);
                }
                // The same pair indexes weaponNames[group][weapon] here and
                // weaponStats[group][row][weapon] below, so names, the three stat rows and the
                // icon always describe one weapon.
                this.drawShadowString(this.weaponNames[this.gameState.eventPairs[this.gameState.subCursor << 1]][this.gameState.eventPairs[(this.gameState.subCursor << 1) + 1]], 120, 80, 17, 2310230);
                this.graphics.drawImage(this.labelImages[13], 50, 135, 20);
                this.drawNumber((byte) 1, GameData.statTable[this.gameState.eventPairs[this.gameState.subCursor << 1]][0][this.gameState.eventPairs[(this.gameState.subCursor << 1) + 1]],
                        55 + this.labelImages[13].getWidth(), 135, true);
                this.graphics.drawImage(this.labelImages[14], 50, 165, 20);
                this.drawNumber((byte) 1, GameData.statTable[this.gameState.eventPairs[this.gameState.subCursor << 1]][1][this.gameState.eventPairs[(this.gameState.subCursor << 1) + 1]],
                        55 + this.labelImages[14].getWidth(), 168, true);
                this.graphics.drawImage(this.labelImages[16], 50, 195, 20);
                this.drawNumber((byte) 1, GameData.statTable[this.gameState.eventPairs[this.gameState.subCursor << 1]][2][this.gameState.eventPairs[(this.gameState.subCursor << 1) + 1]],
                        55 + this.labelImages[16].getWidth(), 198, true);
                this.drawPortraitSprites(this.gameState.eventPairs[this.gameState.subCursor << 1], this.gameState.eventPairs[(this.gameState.subCursor << 1) + 1], 185, 235);
                this.drawBottomButton((byte) 3);
                return;
            case 42:
                this.drawDetailScreen();
                return;
            case 43:
                this.paintPlayerInfo();
                return;
            case 44:
                this.drawCityInfo();
                return;
            case 46:
                this.drawMenuScreen((byte) 23, (byte) 21);
                // While an upgrade remains, meaning troopLevel is below the last index of
                // troopUpgrades, the current level is drawn at x 80 and the next at x 176, with
                // badgeImages[21] between them. At the last level only the current one is drawn,
                // centred at x 128.
                if (GameData.troopLevel < GameData.levelTable.length - 1) {
                    this.graphics.drawImage(this.buttonImages2[GameData.troopLevel + 5], 80, 80, 17);
                    this.graphics.drawImage(this.buttonImages2[10], 80, 105, 17);
                    // The unit image is centred in a 60-pixel-high box; the shift binds looser
                    // than the minus, so y is 105 + (60 - height) / 2, and a height of 40 gives
                    // 115.
                    this.graphics.drawImage(this.buttonImages2[GameData.troopLevel], 80, 105 + (60 - this.buttonImages2[GameData.troopLevel].getHeight() >> 1), 17);
                    this.graphics.drawImage(this.badgeImages[21], 128, 136, 3);
                    this.graphics.drawImage(this.buttonImages2[GameData.troopLevel + 6], 176, 80, 17);
                    this.graphics.drawImage(this.buttonImages2[10], 176, 105, 17);
                    this.graphics.drawImage(this.buttonImages2[GameData.troopLevel + 1], 176, 105 + (60 - this.buttonImages2[GameData.troopLevel + 1].getHeight() >> 1), 17);
                    this.graphics.drawImage(this.labelImages[23], 120, 180, 24);
                    // troopUpgrades[troopLevel + 1] describes the next level: its index 2 is drawn
                    // as a number and its index 1 is put into the red message below.
                    this.drawNumber((byte) 0, GameData.levelTable[GameData.troopLevel + 1][2], 128, 184, true);
                    this.drawShadowString(new StringBuffer().append("\u6709\u4e3b\u89d2\u8fbe\u5230").append(GameData.levelTable[GameData.troopLevel + 1][1])
                            .append("\u7ea7\u5373\u53ef\u5347\u7ea7").toString(), 128, 220, 17, 16711680);
                    this.drawBottomButton((byte) 2);
                } else {
                    this.graphics.drawImage(this.buttonImages2[GameData.troopLevel + 5], 128, 80, 17);
                    this.graphics.drawImage(this.buttonImages2[10], 128, 105, 17);
                    this.graphics.drawImage(this.buttonImages2[GameData.troopLevel], 128, 105 + (60 - this.buttonImages2[GameData.troopLevel].getHeight() >> 1), 17);
                    this.drawShadowString("\u5175\u79cd\u5df2\u8fbe\u6700\u5927\u7b49\u7ea7", 128, 220, 17, 16711680);
                }
                // upgradeResult 0 adds only button 3, while 1, 2 and 3 each add a message panel
                // plus buttons 2 and 3; any other value adds neither panel nor buttons.
                if (this.gameState.upgradeState == 0) {
                    this.drawBottomButton((byte) 3);
                } else if (this.gameState.upgradeState == 1) {
                    this.drawPanelBackground(135, 240, 50, (byte) 0);
                    this.drawShadowString("\u60a8\u7684\u7b49\u7ea7\u4e0d\u8db3\uff01", 120, 145, 17, 2310230);
                    this.drawBottomButton((byte) 2);
                    this.drawBottomButton((byte) 3);
                } else if (this.gameState.upgradeState == 2) {
                    this.drawPanelBackground(135, 240, 50, (byte) 0);
                    this.drawShadowString("\u91d1\u94b1\u4e0d\u8db3\uff01", 120, 145, 17, 2310230);
                    this.drawBottomButton((byte) 2);
                    this.drawBottomButton((byte) 3);
                } else if (this.gameState.upgradeState == 3) {
                    this.drawPanelBackground(135, 240, 50, (byte) 0);
                    this.drawShadowString("\u5175\u529b\u5347\u7ea7\u6210\u529f\uff01", 120, 145, 17, 2310230);
                    this.drawBottomButton((byte) 2);
                    this.drawBottomButton((byte) 3);
                }
                this.drawStatusNumber();
                return;
            case 47:
                this.drawMenuScreen((byte) 21, (byte) 22);
                // Slots where treasureOwned is not 1 use the placeholder images portraits[11] and
                // heroImages[56] and show no description; the number drawn is the 1-based slot,
                // treasureCursor + 1.
                if (GameData.buffer[this.gameState.itemIndex] == 1) {
                    this.graphics.drawImage(this.portraits[this.gameState.terrainTable[this.gameState.itemIndex]], 40, 77, 20);
                } else {
                    this.graphics.drawImage(this.portraits[11], 40, 77, 20);
                }
                if (GameData.buffer.length >= 2) {
                    this.graphics.drawImage(this.uiImages[31], 87, 75 - this.gameState.secondTick / 2 % 2, 33);
                    this.graphics.drawImage(this.uiImages[32], 87, 124 + this.gameState.secondTick / 2 % 2, 17);
                }
                this.drawNumber((byte) 0, this.gameState.itemIndex + 1, 150, 82, true);
                if (GameData.buffer[this.gameState.itemIndex] == 1) {
                    this.graphics.drawImage(this.heroImages[this.gameState.itemIndex], 150, 102, 20);
                } else {
                    this.graphics.drawImage(this.heroImages[56], 150, 102, 20);
                }
                this.graphics.drawImage(this.labelImages[17], 40, 147, 20);
                if (GameData.buffer[this.gameState.itemIndex] == 1) {
                    this.drawShadowString(new StringBuffer().append("").append(SkillEffects.skillNames[this.gameState.itemIndex]).toString(),
                            45 + this.labelImages[17].getWidth(), 147, 20, 2310230);
                    this.drawColoredText(SkillEffects.shortDescription(this.gameState.itemIndex), 40, 177, 160, 2310230, 0, 0);
                } else {
                    this.drawShadowString("\u65e0", 45 + this.labelImages[17].getWidth(), 147, 20, 2310230);
                }
                this.drawBottomButton((byte) 3);
                return;
            case 48:
                this.paintUnitList();
                return;
            case 49: {
                this.drawMenuScreen((byte) 23, (byte) 24);
                // first visible entry of the five-row list
                byte first = (byte) (GameData.tabIndex - GameData.tabScroll);
                if (first < 0) {
                    first = 0;
                }
                // last is the entry count, capped at first + 5 and raised to at least 1. With the
                // five entries of frameDelays, shopIndex 3 and shopRow 3 give first 0 and last 5.
                byte last = (byte) this.frameDelays.length;
                if (last - first > 5) {
                    last = (byte) (first + 5);
                } else if (last == 0) {
                    last = 1;
                }
                // All five bars are drawn every time, even past the end of the list, with the bar
                // at shopRow highlighted; labels are then placed by their distance from first.
                for (byte row = 0; row < 5; row++) {
                    if (row == GameData.tabScroll) {
                        this.drawSlider(125, 85 + row * 35, 130, (byte) 1, true);
                    } else {
                        this.drawSlider(125, 85 + row * 35, 130, (byte) 0, false);
                    }
                }
                for (byte row = first; row < last; row++) {
                    // This bound check keeps the last = 1 fallback from reading past an empty
                    // frameDelays.
                    if (row < this.frameDelays.length) {
                        this.drawWordImage(this.frameDelays[row], 125, 85 + 35 * (row - first) + 5, 17);
                    }
                }
                // Scroll arrows show only with more than five entries, so with the five that
                // frameDelays starts with they stay hidden.
                if (this.frameDelays.length > 5) {
                    this.graphics.drawImage(this.uiImages[31], 120, 83 - this.gameState.secondTick / 2 % 2, 33);
                    this.graphics.drawImage(this.uiImages[32], 120, 260 + this.gameState.secondTick / 2 % 2, 17);
                }
                // shopMessage 3 has two lines and gets the taller 80-pixel panel; 1 and 2 use 50
                // pixels.
                if (this.gameState.subMenuState != 0) {
                    if (this.gameState.subMenuState == 3) {
                        this.drawPanelBackground(135, 240, 80, (byte) 0);
                    } else {
                        this.drawPanelBackground(135, 240, 50, (byte) 0);
                    }
                    if (this.gameState.subMenuState == 1) {
                        this.drawShadowString("\u6b64\u8ba1\u8d39\u70b9\u5df2\u8d2d\u4e70\u3002", 120, 145, 17, 2310230);
                    } else if (this.gameState.subMenuState == 2) {
                        this.drawShadowString("\u8be5\u8ba1\u8d39\u70b9\u5c1a\u672a\u5f00\u542f\u3002", 120, 145, 17, 2310230);
                    } else if (this.gameState.subMenuState == 3) {
                        this.drawShadowString("\u60a8\u6240\u62e5\u6709\u7684\u6b66\u5c06", 120, 145, 17, 2310230);
                        this.drawShadowString("\u5df2\u5168\u90e8\u5230\u8fbe20\u7ea7", 120, 185, 17, 2310230);
                    }
                }
                this.drawBottomButton((byte) 2);
                this.drawBottomButton((byte) 3);
                this.drawStatusNumber();
                return;
            }
            case 50:
                this.drawMenuScreen((byte) 23, (byte) 24);
                // trialWeapons uses the same flat (group, weapon) pair layout as weaponPairs in
                // state 41, indexed by trialCursor.
                if (GameData.pending.length / 2 > 1) {
                    this.graphics.drawImage(this.uiImages[31], 120, 78 - this.gameState.secondTick / 2 % 2, 33);
                    this.graphics.drawImage(this.uiImages[32], 120, 105 + this.gameState.secondTick / 2 % 2, 17);
                }
                this.drawShadowString(this.weaponNames[GameData.pending[this.gameState.armyIndex << 1]][GameData.pending[(this.gameState.armyIndex << 1) + 1]], 120, 80, 17, 2310230);
                this.graphics.drawImage(this.labelImages[13], 50, 135, 20);
                this.drawNumber((byte) 1, GameData.statTable[GameData.pending[this.gameState.armyIndex << 1]][0][GameData.pending[(this.gameState.armyIndex << 1) + 1]],
                        55 + this.labelImages[13].getWidth(), 135, true);
                this.graphics.drawImage(this.labelImages[14], 50, 165, 20);
                this.drawNumber((byte) 1, GameData.statTable[GameData.pending[this.gameState.armyIndex << 1]][1][GameData.pending[(this.gameState.armyIndex << 1) + 1]],
                        55 + this.labelImages[14].getWidth(), 168, true);
                this.graphics.drawImage(this.labelImages[16], 50, 195, 20);
                this.drawNumber((byte) 1, GameData.statTable[GameData.pending[this.gameState.armyIndex << 1]][2][GameData.pending[(this.gameState.armyIndex << 1) + 1]],
                        55 + this.labelImages[16].getWidth(), 198, true);
                this.drawPortraitSprites(GameData.pending[this.gameState.armyIndex << 1], GameData.pending[(this.gameState.armyIndex << 1) + 1], 185, 235);
                this.drawBottomButton((byte) 2);
                this.drawBottomButton((byte) 3);
                return;
            case 51:
                this.drawMenuScreen((byte) 23, (byte) 24);
                // smsState 0 and 3 show the offer, 1 shows only a centred status line, 2 shows
                // three lines with buttons 2 and 3, and 4 shows a result whose wording depends on
                // smsItem; any other value draws only the window.
                switch (this.gameState.confirmState) {
                    case 0:
                    case 3:
                        // Item 3's text is built from characterNames and kingdomNames with
                        // campaign % 3, and every other item uses offerTexts[smsItem].
                        if (this.gameState.confirmKind == 3) {
                            this.drawPagedText(this.graphics,
                                    new StringBuffer()
                                    .append("\u65b0\u6b66\u5668\u662f\u5426\u5f97\u5fc3\u5e94\u624b\uff1f\u53d1\u9001\u77ed\u4fe1\u5373\u53ef\u8d2d\u4e70")
                                    .append(this.characterNames[GameData.chapter % 3])
                                    .append("\u7684\u6b66\u5668\u53ca\u5fc5\u6740\u6280\uff0c\u5e76\u5f00\u542f")
                                    .append(this.kingdomNames[GameData.chapter % 3])
                                    .append("\u4f20\u6240\u6709\u5b9d\u7269\uff01\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u53d1\u9001\uff1f")
                                    .toString(), 0, 0, 240, 280, 35, 82, 1, 2310230);
                        } else {
                            this.drawPagedText(this.graphics, this.offerTexts[this.gameState.confirmKind], 0, 0, 240, 280, 35, 82, 1, 2310230);
                        }
                        // For item 3 with trialExpired set, the overlay height comes from
                        // countLines at a width of 220: one line gets 50 pixels and n lines get n
                        // * 30, so 4 lines give 120.
                        if (this.gameState.confirmKind == 3 && this.gameState.confirmChoice == 1) {
                            int lineCount;
                            if ((lineCount = this.countLines("\u6b66\u5668\u8bd5\u7528\u7ed3\u675f\uff0c\u5f88\u9057\u61be\u60a8\u6682\u65f6\u4e0d\u80fd\u5f97\u5230\u6b64\u6b66\u5668\uff0c\u6b64\u6b66\u5668\u5bf9\u5e94\u7684\u5fc5\u6740\u4e5f\u4f1a\u968f\u4e4b\u6536\u56de\u3002\u8d2d\u4e70\u6b66\u5668#\u53ef\u5c06\u5176\u8d2d\u4e70\uff0c\u540c\u65f6\u540e\u7eed\u6b66\u5668\u5fc5\u6740\u4e5f\u5c06\u65e0\u9700\u82b1\u8d39\u4efb\u4f55\u8d39\u7528\uff01",
                                    220)) == 1) {
                                this.drawPanelBackground(95, 240, 50, (byte) 0);
                            } else {
                                this.drawPanelBackground(95, 240, lineCount * 30, (byte) 0);
                            }
                            this.drawColoredText("\u6b66\u5668\u8bd5\u7528\u7ed3\u675f\uff0c\u5f88\u9057\u61be\u60a8\u6682\u65f6\u4e0d\u80fd\u5f97\u5230\u6b64\u6b66\u5668\uff0c\u6b64\u6b66\u5668\u5bf9\u5e94\u7684\u5fc5\u6740\u4e5f\u4f1a\u968f\u4e4b\u6536\u56de\u3002\u8d2d\u4e70\u6b66\u5668#\u53ef\u5c06\u5176\u8d2d\u4e70\uff0c\u540c\u65f6\u540e\u7eed\u6b66\u5668\u5fc5\u6740\u4e5f\u5c06\u65e0\u9700\u82b1\u8d39\u4efb\u4f55\u8d39\u7528\uff01",
                                    10, 105, 220, 2310230, 0, 0);
                        }
                        // pageTable must be non-null here; while currentPage is before the last row of
                        // pageTable, button 7 is drawn in place of button 2.
                        if (this.currentPage < this.pageTable.length - 1) {
                            this.drawBottomButton((byte) 7);
                        } else {
                            this.drawBottomButton((byte) 2);
                        }
                        this.drawBottomButton((byte) 3);
                        return;
                    case 1:
                        this.drawShadowString("\u77ed\u4fe1\u53d1\u9001\u4e2d", 120, 160, 33, 2310230);
                        return;
                    case 2:
                        this.drawShadowString("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25", 120, 130, 33, 2310230);
                        this.drawShadowString("\u4e0d\u4ea7\u751f\u4efb\u4f55\u8d39\u7528", 120, 160, 33, 2310230);
                        this.drawShadowString("\u8bf7\u91cd\u65b0\u53d1\u9001\u77ed\u4fe1.", 120, 190, 33, 2310230);
                        this.drawBottomButton((byte) 2);
                        // Leaving the inner switch with break, rather than return, lets states 2
                        // and 4 also get button 3 below.
                        break;
                    case 4:
                        // Items 0, 4 and 6 get the three-line text below, and every other item
                        // gets the two-line text.
                        if (this.gameState.confirmKind != 0 && this.gameState.confirmKind != 4 && this.gameState.confirmKind != 6) {
                            this.drawShadowString("\u53d1\u9001\u6210\u529f!", 120, 130, 33, 2310230);
                            this.drawShadowString("\u6e38\u620f\u5df2\u81ea\u52a8\u4fdd\u5b58", 120, 160, 33, 2310230);
                            break;
                        }
                        this.drawShadowString("\u53d1\u9001\u6210\u529f!", 120, 130, 33, 2310230);
                        this.drawShadowString("\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64", 120, 160, 33, 2310230);
                        this.drawShadowString("\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39", 120, 190, 33, 2310230);
                        break;
                    default:
                        return;
                }
                this.drawBottomButton((byte) 3);
                return;
            case 53:
                this.drawPromo();
                return;
            default:
                break;
        }
    }

    /*
     * Draws the game's non-battle screens on a fixed 240 by 320 layout, and loads and frees the images
     * those screens need. The screens include the versus intro and its finished frame with a loading
     * bar, paged help, credits, a star chart, scrolling ending text, statistics and the hero selection
     * carousel. Each draw method reads shared state from GameData, gameState and Battle.partyActors, and
     * uses the graphics field, which must be set before any draw runs. Image groups are loaded lazily
     * and released as a pair: the array is set to null, then ArrayUtil.releaseImages is called.
     * Battles are held in menu, and only one BattleStage exists at a time.
     */

    /** 战场 */
    BattleStage menu;

    /** 来自左边的头像横坐标 */
    int actionId;

    /** 来自右边的头像横坐标 */
    int rightX;

    /** 画面计时器 */
    int frameTick;

    /** 各英雄Vs大头像 */
    private Image[] portraits;

    /** 各英雄小头像 */
    private Image[] headImages;

    /** vs界面上的图片 */
    private static Image[] cachedImages;

    /** logo图片一 */
    private Image background;

    /** logo图片二 */
    private Image backdropImage;

    /** 帮助文本数组的第一维索引 */
    byte mapType;

    /** 帮助文本数组的第二维索引 */
    byte alertLevel;

    /** 小建议的值 */
    private static String currentTip;

    /** 菜单画面中的各个图片 */
    private Image[] backgroundImages;

    /** qq图片 */
    private Image[] badges;

    /** 人物列表滚动方向 */
    boolean scrollForward;

    /** 人物列表是否正在滚动 */
    boolean scrolling;

    /** 人物排列顺序 */
    byte[] cityOrder = { 0, 1, 2, 3, 4, 5 };

    /** 每个人物对应的模式图片索引 */
    private byte[] columnIndex = { 0, 0, 1, 1, 2, 2 };

    /** 选人界面的人物图片 */
    private Image[] windowImages;

    /** 选中人物的大图 */
    private Image[] playerImages;

    /** 选人界面的边框图片 */
    private Image[] portraits2;

    private Image[] bannerImages;

    private Image[] hitImages;

    /** vs画面的人物图片 */
    private Image[] heroImages;

    /** 进度条图片 */
    private Image[] barImages;

    /** 界面修饰图片 */
    private Image[] uiImages;

    private Image[] iconImages;

    /** 新建对战并开始 */
    protected final void startStage(byte b1) {
        // The old stage is stopped and dropped first, so starting a new battle never leaves two
        // stages running.
        releaseStage();
        menu = new BattleStage();
        menu.start(b1, gameState);
    }

    /** 停止对战 */
    protected final void releaseStage() {
        // The null check makes repeated calls harmless, and lets callers release without knowing
        // whether a battle was ever started.
        if (menu != null) {

            menu.stop();
            menu = null;
            ArrayUtil.releaseImages();
        }
    }

    /** 绘制vs动画 */
    private void drawVsIntro() {
        graphics.setColor(0x234056);
        graphics.fillRect(0, 0, 240, 320);
        // For ticks 0 to 2 both portraits slide toward the centre: the left x goes -63, -31, 6 and
        // the right x goes 303, 271, 234. After tick 2 neither value changes, so the last
        // positions stay.
        if (frameTick == 0) {
            actionId = -63;
            rightX = 303;
        } else if (frameTick == 1) {
            actionId = -31;
            rightX = 271;
        } else if (frameTick == 2) {
            actionId = 6;
            rightX = 234;
        }
        // Four copies 80 pixels apart cover 320 pixels, which is more than the 240-pixel width, so
        // the strip has no gap.
        for (byte b1 = 0; b1 < 4; b1++)
            graphics.drawImage(cachedImages[0], b1 * 80, 55, 20);

        graphics.drawImage(cachedImages[1], 0, 55, 20);
        spriteDrawer.drawImage(cachedImages[1], 240, 200, 3, 40);
        // Later layers appear in steps: cachedImages[2] from tick 3, then cachedImages[3] and the
        // hero images from tick 4.
        if (frameTick >= 3)
            graphics.drawImage(cachedImages[2], 107, 130, 3);
        if (frameTick >= 4)
            graphics.drawImage(cachedImages[3], 107, 112, 3);

        // Anchor 36 is BOTTOM|LEFT, so actionId is the left edge of the player's portrait. The
        // portrait index goes through terrainTable.
        graphics.drawImage(portraits[gameState.terrainTable[GameData.lastItem]], actionId, 195,
                36);
        byte b1;
        // spareByte values 55 and 56 do not go through terrainTable; the portrait comes from
        // worldType instead. Example: worldType 8 gives portrait 9, and any value other than 6, 8
        // or 9 gives 8.
        if (Battle.partyActors[GameData.pendingAction].spareByte != 55
                && Battle.partyActors[GameData.pendingAction].spareByte != 56) {
            b1 = gameState.terrainTable[Battle.partyActors[GameData.pendingAction].spareByte];
        } else {
            switch (Battle.partyActors[GameData.pendingAction].worldType) {
                case 6: {
                    b1 = 7;
                    break;
                }
                case 8: {
                    b1 = 9;
                    break;
                }
                case 9: {
                    b1 = 10;
                    break;
                }
                default: {
                    b1 = 8;
                }
            }
        }
        spriteDrawer.drawImage(portraits[b1], rightX, 60, 2, 24);
        if (frameTick >= 4) {
            graphics.drawImage(heroImages[GameData.lastItem], actionId + 47, 148, 33);
            // spareByte 56 has no hero image of its own and reuses heroImages[55]. Every other
            // value indexes heroImages directly.
            if (Battle.partyActors[GameData.pendingAction].spareByte == 56) {
                graphics.drawImage(heroImages[55], rightX - 47, 107, 17);
            } else {
                graphics.drawImage(heroImages[Battle.partyActors[GameData.pendingAction].spareByte],
                        rightX - 47, 107, 17);
            }
        }
        // While confirmed is true, frameTick stops, so the intro holds on its current frame.
        if (!confirmed)
            frameTick++;
    }

    /** 刷新vs完成画面 */
    private void drawVsFinish() {
        // Redraws the completed intro with no checks on frameTick. It relies on actionId and
        // rightX already holding the final slide positions left by drawVsIntro.
        graphics.setColor(0x234056);
        graphics.fillRect(0, 0, 240, 320);
        for (byte b1 = 0; b1 < 4; b1++)
            graphics.drawImage(cachedImages[0], b1 * 80, 55, 20);

        graphics.drawImage(cachedImages[1], 0, 55, 20);
        spriteDrawer.drawImage(cachedImages[1], 240, 200, 3, 40);
        graphics.drawImage(cachedImages[2], 107, 130, 3);
        graphics.drawImage(cachedImages[3], 107, 112, 3);

        graphics.drawImage(portraits[gameState.terrainTable[GameData.lastItem]], actionId, 195,
                36);
        byte b1;
        if (Battle.partyActors[GameData.pendingAction].spareByte != 55
                && Battle.partyActors[GameData.pendingAction].spareByte != 56) {
            b1 = gameState.terrainTable[Battle.partyActors[GameData.pendingAction].spareByte];
        } else {
            switch (Battle.partyActors[GameData.pendingAction].worldType) {
                case 6: {
                    b1 = 7;
                    break;
                }
                case 8: {
                    b1 = 9;
                    break;
                }
                case 9: {
                    b1 = 10;
                    break;
                }
                default: {
                    b1 = 8;
                }
            }
        }
        spriteDrawer.drawImage(portraits[b1], rightX, 60, 2, 24);
        graphics.drawImage(heroImages[GameData.lastItem], actionId + 47, 148, 33);
        if (Battle.partyActors[GameData.pendingAction].spareByte == 56) {
            graphics.drawImage(heroImages[55], rightX - 47, 107, 17);
        } else {
            graphics.drawImage(heroImages[Battle.partyActors[GameData.pendingAction].spareByte],
                    rightX - 47, 107, 17);
        }
        // The loading bar goes under the versus art, near the bottom of the screen.
        drawProgressBar(280);
    }

    /** 加载vs头像 */
    protected final void loadVsHeads() {
        // Loads only once; later calls do nothing while the array is non-null. The same holds for
        // the other lazy loaders below.
        if (portraits == null) {
            portraits = ArrayUtil.loadImages("/vsHeadImage", 13);
        }
    }

    /** 加载人物头像 */
    protected final void loadHeads() {
        if (headImages == null) {
            headImages = ArrayUtil.loadImages("/headImage", 11);
        }
    }

    /** 加载vs动画 */
    protected static void loadVsImages() {
        if (cachedImages == null) {
            cachedImages = ArrayUtil.loadImages("/vsImage", 4);
        }
    }

    /** 卸载 vs 动画 */
    protected static void unloadVsImages() {
        if (cachedImages != null) {
            // Each slot is cleared before the array is dropped. Because the field is static, this
            // frees the images for every Display instance.
            for (byte b1 = 0; b1 < cachedImages.length; b1++)
                cachedImages[b1] = null;
            cachedImages = null;
            ArrayUtil.releaseImages();
        }
    }

    /** 加载logo一 */
    protected final void loadLogoFirst() {
        // The old reference is dropped before loading, so the previous image can be reclaimed
        // while the new one is read.
        background = null;
        background = ArrayUtil.loadImage("/logo/0.png");
    }

    /** 卸载logo一 */
    protected final void unloadLogoFirst() {
        background = null;
        ArrayUtil.releaseImages();
    }

    /** 加载logo二 */
    protected final void loadLogoSecond() {
        backdropImage = null;
        backdropImage = ArrayUtil.loadImage("/logo/3.png");
    }

    /** 卸载logo二 */
    protected final void unloadLogoSecond() {
        backdropImage = null;
        ArrayUtil.releaseImages();
    }

    /** 绘制分页帮助文本 */
    private void drawPagedText() {
        drawMenuScreen((byte) 22, (byte) 16);
        drawColoredText(hintMessages[mapType][alertLevel], 25, 75, 206, 0, 255, 0xff0000);
        // The up and down arrows show only when this help topic has more than one page. They bob
        // by one pixel, switching every two secondTick steps.
        if (hintMessages[mapType].length > 1) {
            graphics.drawImage(uiImages[31], 128, 74 - (gameState.secondTick / 2) % 2, 33);
            graphics.drawImage(uiImages[32], 128, 262 + (gameState.secondTick / 2) % 2, 17);
        }
        drawShadowString("４／６翻页", 120, 318, 33, 0xff0000);
        drawBottomButton((byte) 3);
    }

    /** 绘制制作机构 */
    private void drawCredits() {
        drawMenuScreen((byte) 26, (byte) 15);
        String[] ss = { "游戏名称:真武三国", "发行商：示例发行公司", "客服电话：", "0000-00000000",
                "客服EMAIL：", "service@publisher.example", "内容提供：示例工作室" };

        graphics.setColor(0);
        // Lines are centred on x 120, 25 pixels apart, starting at y 70.
        for (int i1 = 0; i1 < ss.length; i1++)
            graphics.drawString(ss[i1], 120, 70 + i1 * 25, 17);

        drawBottomButton((byte) 3);
    }

    /** 绘制星级柱状图 */
    private void drawPowerBars() {
        drawMenuScreen((byte) 24, (byte) 13);
        graphics.drawImage(iconImages[14], 50, 190, 36);
        graphics.setColor(0xff0000);
        // Four bars 20 pixels wide and 20, 40, 60 and 80 tall share a baseline at y 190. Bar b1 is
        // filled when stars is greater than b1, so stars 2 fills the first two and outlines the
        // rest.
        for (byte b1 = 0; b1 < 4; b1++)
            if (GameData.helper.volume > b1)
                graphics.fillRect(110 + b1 * 20, 190 - (b1 + 1) * 20, 20, (b1 + 1) * 20);
            else
                graphics.drawRect(110 + b1 * 20, 190 - (b1 + 1) * 20, 20, (b1 + 1) * 20);
        drawBottomButton((byte) 3);
    }

    /** 绘制滚动文本 */
    private void drawScrollText() {
        drawMenuScreen((byte) 21, (byte) 5);
        // Only the band from y 90 to 258 shows. The text starts at y 216 and moves up as pageIndex
        // grows.
        graphics.setClip(0, 90, 240, 168);
        int a1 = drawColoredText(endingTexts[GameData.chapter % 3], 35, 216 - pageIndex,
                186, 0x2a00ff, 0xff0000, 0x234056);
        graphics.setClip(0, 0, 240, 320);
        // The result of drawColoredText is used as a line count. With six lines or fewer, the text
        // is held at offset 126. Longer text scrolls one pixel per frame until it reaches count
        // times lineHeight, then stays there.
        if (a1 <= 6) {
            pageIndex = 126;
        } else if (pageIndex < a1 * lineHeight) {
            pageIndex++;
        } else {
            pageIndex = a1 * lineHeight;
        }
        drawBottomButton((byte) 2);
    }

    /** 随机加载提示信息 */
    protected static void pickRandomTip() {
        // A tip is chosen only when pendingState2 is non-zero and mode is 0. In every other case
        // currentTip is cleared to null.
        if (GameData.pendingState2 != 0) {
            if (GameData.mode == 0)
                currentTip = tipTexts[ArrayUtil.random(tipTexts.length)];
            else
                currentTip = null;
        } else
            currentTip = null;
    }

    /** 绘制加载进度条 */
    private void drawProgressBar(int i1) {
        graphics.drawImage(barImages[0], 43, i1, 20);
        // actionState runs in 20 steps. The fill is clipped to 138 * actionState / 20 pixels and
        // the label shows 5 * actionState percent, so 10 gives a 69-pixel fill and 50.
        graphics.setClip(52, i1 + 4, 138 * GameData.actionState / 20, 5);
        graphics.drawImage(barImages[1], 52, i1 + 4, 20);
        graphics.setClip(0, 0, 240, 320);
        drawShadowString(new StringBuffer().append("").append(5 * GameData.actionState).append(
                "% anon01 BT").toString(), 120, i1 - 2, 33, 0xffffff);
    }

    /** 加载菜单画面 */
    protected final void loadMenuImages2() {
        if (backgroundImages == null)
            backgroundImages = ArrayUtil.loadImages("/menu", 4);
        // Unlike backgroundImages, the two badge images are reloaded on every call and replace any
        // earlier array.
        badges = new Image[2];
        badges[0] = ArrayUtil.loadImage("/qq/5.png");
        badges[1] = ArrayUtil.loadImage("/qq/6.png");
    }

    /** 卸载菜单画面 */
    protected final void unloadMenuImages2() {
        // The two groups are checked separately, so either one may already be gone.
        if (backgroundImages != null) {

            for (byte b1 = 0; b1 < backgroundImages.length; b1++)
                backgroundImages[b1] = null;
            backgroundImages = null;
            ArrayUtil.releaseImages();
        }
        if (badges != null) {
            for (byte b1 = 0; b1 < badges.length; b1++)
                badges[b1] = null;
            badges = null;
            ArrayUtil.releaseImages();
        }
    }

    /** 变换图片透明值 */
    private void setPixelAlpha(int i1) {
        // Created on first use with one int per pixel of the 240 by 320 screen. Each entry starts
        // at -1, which is 0xFFFFFFFF, opaque white.
        if (frameBuffer == null) {
            frameBuffer = new int[76800];
            for (int i2 = 0; i2 < frameBuffer.length; i2++)
                frameBuffer[i2] = -1;
        }
        for (int i2 = 0; i2 < frameBuffer.length; i2++) {
            // Only the top alpha byte changes; the RGB bits are kept. Example: i1 = 0x80 turns
            // 0xFFFFFFFF into 0x80FFFFFF.
            frameBuffer[i2] = i1 << 24 | frameBuffer[i2] & 0xffffff;
        }
    }

    /** 释放透明池 */
    protected final void releaseAlphaBuffer() {
        // The next setPixelAlpha call reallocates the buffer and starts again from opaque white.
        frameBuffer = null;
        ArrayUtil.releaseImages();
    }

    /** 绘制统计画面 */
    private void drawStats() {
        drawMenuScreen((byte) 21, (byte) 6);
        // Each chapter shows a pair of heroes at cityOrder positions (chapter % 3) * 2 and the one
        // after. Chapter 4 gives positions 2 and 3, drawn 50 pixels apart.
        for (byte b1 = 0; b1 < 2; b1++) {
            graphics.drawImage(portraits[cityOrder[(GameData.chapter % 3 << 1) + b1]], 40,
                    75 + 2 + b1 * 50, 20);
            drawShadowString(heroNames[cityOrder[(GameData.chapter % 3 << 1) + b1]],
                    150, 75 + 2 + b1 * 50, 20, 0x234056);
            graphics.drawImage(labelImages[10], 150, 75 + 27 + b1 * 50, 20);
            // availability holds one block of cityOrder.length entries for each group of three
            // chapters. So in chapter 4, hero h reads entry h + 6.
            drawNumber((byte) 0, gameState.availability[cityOrder[(GameData.chapter % 3 << 1)
                    + b1]
                    + cityOrder.length * (GameData.chapter / 3)], 150 + 5
                    + labelImages[10].getWidth(), 75 + 30 + b1 * 50, true);
        }
        drawShadowString("时间：", 105, 200 + 2, 24, 0x234056);
        drawShadowString(new StringBuffer().append(gameState.counters[0]).append("小时").append(
                gameState.counters[1]).append("分").append(gameState.counters[2]).append("秒")
                .toString(), 110, 200 + 2, 20, 0x234056);
        drawShadowString("完成度：", 105, 230 + 2, 24, 0x234056);
        // The count of groups[0].neighbors is shown over effectIds[chapter]. effectIds has six
        // entries, so chapter must be below 6.
        drawShadowString(new StringBuffer().append("").append(
                GameData.groups[0].neighbors.length).append("/").append(effectIds[GameData.chapter])
                .toString(), 110, 230 + 2, 20, 0x234056);
        drawBottomButton((byte) 2);
        drawBottomButton((byte) 3);
    }

    /** 选人 */
    private void drawSelectScreen() {
        drawTopBar();
        drawTitle((byte) 21, (byte) 5);
        graphics.drawImage(uiImages[29], 0, 0, 20);
        graphics.drawImage(uiImages[9], 15, 35, 20);
        graphics.drawImage(uiImages[10], 105, 40, 20);
        graphics.drawImage(uiImages[12], 0, 286, 20);
        graphics.drawImage(uiImages[13], 15, 286, 36);
        graphics.drawImage(uiImages[11], 240, 230, 40);
        // The mode picture is drawn only while the list is still. It uses columnIndex, so heroes
        // at positions 0 and 1 share picture 0.
        if (!scrolling)
            graphics.drawImage(windowImages[columnIndex[selectedIndex]], 240, 65, 24);
        graphics.drawImage(portraits2[3], 25, 65, 36);
        graphics.drawImage(portraits2[4], 135, 65 - 4, 40);

        // Six frame tiles 27 pixels apart fill the list band from y 65 to 210. Portraits drawn
        // later are clipped to this same band.
        graphics.setClip(0, 65, 240, 145);
        for (byte b1 = 0; b1 < 6; b1++)
            graphics.drawImage(portraits2[1], 25, 65 + b1 * 27, 20);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(portraits2[2], 25, 210, 20);
        graphics.drawImage(portraits2[5], 135, 216, 24);
        graphics.setClip(0, 65, 240, 145);
        if (scrolling) {
            if (scrollForward) {

                // Adding cityOrder.length before the modulo keeps the index non-negative. Example:
                // selectedIndex 0 with offset -2 gives (0 - 2 + 6) % 6 = 4. Heroes that hasRole
                // rejects are drawn as portraits[11].
                for (int i1 = 0; i1 < 4; i1++)
                    if (!gameState.hasRole(cityOrder[(selectedIndex + i1 - 2 + cityOrder.length)
                            % cityOrder.length]))
                        graphics.drawImage(portraits[11], 35, 65 + i1 * 50 - scrollStep, 20);
                    else
                        graphics.drawImage(portraits[cityOrder[(selectedIndex + i1 - 2 + cityOrder.length)
                                % cityOrder.length]], 35, 65 + i1 * 50 - scrollStep, 20);
            } else {
                // This branch shows offsets -1 to +2, starting one row above the band and moving
                // down by scrollStep. The scrollForward branch above shows offsets -2 to +1 and moves up
                // by scrollStep.
                for (int i1 = 0; i1 < 4; i1++)
                    if (!gameState.hasRole(cityOrder[(selectedIndex + i1 - 1 + cityOrder.length)
                            % cityOrder.length]))
                        graphics.drawImage(portraits[11], 35, 65 + 50 * (i1 - 1) + scrollStep, 20);
                    else
                        graphics.drawImage(portraits[cityOrder[(selectedIndex + i1 - 1 + cityOrder.length)
                                % cityOrder.length]], 35, 65 + 50 * (i1 - 1) + scrollStep, 20);
            }
        } else {
            // When still, three rows are shown: the previous hero, the selected one and the next.
            // The middle row, i1 1, sits 5 pixels further left, at x 30.
            for (int i1 = 0; i1 < 3; i1++) {
                if (i1 == 1)
                    if (!gameState.hasRole(cityOrder[(selectedIndex + i1 - 1 + cityOrder.length)
                            % cityOrder.length]))
                        graphics.drawImage(portraits[11], 30, 65 + i1 * 50, 20);
                    else
                        graphics.drawImage(portraits[cityOrder[(selectedIndex + i1 - 1 + cityOrder.length)
                                % cityOrder.length]], 30, 65 + i1 * 50, 20);
                else if (!gameState.hasRole(cityOrder[(selectedIndex + i1 - 1 + cityOrder.length)
                        % cityOrder.length]))
                    graphics.drawImage(portraits[11], 35, 65 + i1 * 50, 20);
                else
                    graphics.drawImage(portraits[cityOrder[(selectedIndex + i1 - 1 + cityOrder.length)
                            % cityOrder.length]], 35, 65 + i1 * 50, 20);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        if (scrolling) {
            graphics.setClip(0, 65, 240, 145);
            for (byte b1 = 0; b1 < 4; b1++)
                graphics.drawImage(portraits2[0], 35, 65 + b1 * 45, 20);
            graphics.setClip(0, 0, 240, 320);
        } else {
            graphics.drawImage(portraits2[0], 35, 65, 20);
            graphics.drawImage(portraits2[0], 35, 65 + 100, 20);
        }
        // The large picture and the description are shown only while the list is still.
        if (!scrolling)
            graphics.drawImage(playerImages[cityOrder[selectedIndex]], 190, 190, 33);
        drawPanelBackground(230, 240, 54, (byte) 0);
        if (!scrolling) {
            graphics.setClip(20, 234, 200, 46);
            // The description starts just below the clip's bottom edge at y 280 and rises one
            // pixel per frame. Once it has moved past its line count times lineHeight plus 46,
            // scrollY restarts at lineHeight.
            int a1 = drawColoredText(heroDescriptions[cityOrder[selectedIndex]], 20,
                    234 + 46 - scrollY, 200, 0x234056, 0x000000, 0x000000);
            if (scrollY < a1 * lineHeight + 46)
                scrollY++;
            else
                scrollY = lineHeight;

            graphics.setClip(0, 0, 240, 320);
        }
        // dialogState 1 puts a locked-hero notice over the carousel.
        if (gameState.dialogState == 1) {
            drawPanelBackground(135, 240, 50, (byte) 0);
            drawShadowString("此人物未开启。", 120, 135 + 10, 17, 0x234056);
        }
        drawBottomButton((byte) 2);
        drawBottomButton((byte) 3);
    }

    /*
     * Draws the hero-selection screen for three modes, each pairing two heroes, and loads and frees
     * the image sets it draws from. drawChoicePlayer reads state that other code advances:
     * selectedIndex, scrolling, scrollForward, scrollStep and scrollY. It draws portraits sliding between
     * modes, the two hero sprites standing on oval shadows, a scrolling text of both heroes'
     * descriptions, and a dialog chosen by gameState.choiceState. The window, player and surface
     * arrays must be loaded before drawing, because they are indexed without null checks. Each load is
     * skipped when its array already exists, and each unload nulls the entries before calling
     * ArrayUtil.releaseImages.
     */
    /**
     * Mode index from 0 to 2; it selects windowImages, playerPairs and hitBoxes, and the heroes at
     * cityOrder[slot*2] and cityOrder[slot*2+1].
     */
    byte selectedIndex;
    /**
     * Pixels a slide has moved so far; it is added to or subtracted from the portrait x positions.
     */
    byte scrollStep;
    /**
     * Upward scroll of the description text in pixels; it is reset when the text has fully passed.
     */
    int scrollY;
    // 每个模式对应的两个角色图片下标
    private byte[][] playerPairs = {{1, 0}, {2, 3}, {4, 5}};
    // 每个模式两个角色的位置：x1, y1, x2, y2
    private short[][] hitBoxes = {
        {169, 194, 220, 208},
        {176, 194, 205, 208},
        {171, 194, 207, 208}
    };
    private int currentSpeed;
    private int targetSpeed;
    private int speedLimit;
    private Image[] sceneImages;
    private Image[] itemImages;
    private Image[] mapImages;
    private Image[] textImages;
    private Image[] buttonImages; // 完整按钮（包含背景）
    
    private void drawChoicePlayer() {
        this.drawTopBar();
        this.drawTitle((byte) 21, (byte) 5);
        this.graphics.drawImage(this.uiImages[29], 0, 0, 20);
        this.graphics.drawImage(this.uiImages[9], 15, 35, 20);
        this.graphics.drawImage(this.uiImages[10], 105, 40, 20);
        this.graphics.drawImage(this.uiImages[12], 0, 286, 20);
        this.graphics.drawImage(this.uiImages[13], 15, 286, 36);
        if (!this.scrolling) {
            // The mode window is shown only when no slide is running; anchor 24 (RIGHT|TOP) pins
            // its right edge to x 240.
            this.graphics.drawImage(this.windowImages[selectedIndex], 240, 65, 24);
        }
        // Clips to y 85..195, so of the five rows drawn 27 px apart only the top of the fifth
        // shows.
        this.graphics.setClip(0, 85, 240, 110);
        for (byte i = 0; i < 5; i++) {
            this.graphics.drawImage(this.portraits2[1], 27, 85 + i * 27, 20);
        }
        this.graphics.setClip(0, 0, 240, 320);
        this.spriteDrawer.drawImage(this.portraits2[2], 27, 85, 7, 24);
        this.spriteDrawer.drawImage(this.portraits2[3], 132, 85, 5, 20);
        this.graphics.drawImage(this.portraits2[6], 19, 85, 24);
        this.graphics.drawImage(this.portraits2[7], 137, 195, 36);
        // Clips to x 29..124, so sliding portraits appear only inside this 95 px window.
        this.graphics.setClip(29, 0, 95, 320);
        if (this.scrolling) {
            // 切换模式时角色头像滑动显示
            if (this.scrollForward) {
                for (byte i = 0; i < 2; i++) {
                    // Sliding left, the previous mode (selectedIndex+2)%3 leaves from x 29 while the
                    // current mode enters from x 129; for selectedIndex 0, heroes 4 and 5 leave and
                    // heroes 0 and 1 arrive.
                    if (this.gameState.hasRole(cityOrder[((selectedIndex + 2) % 3 << 1) + i])) {
                        this.graphics.drawImage(this.portraits[cityOrder[((selectedIndex + 2) % 3 << 1) + i]], 29 - this.scrollStep, 92 + i * 50, 20);
                    } else {
                        // portraits[11] is drawn when hasRole reports the hero as not owned.
                        this.graphics.drawImage(this.portraits[11], 29 - this.scrollStep, 92 + i * 50, 20);
                    }
                }
                for (byte i = 0; i < 2; i++) {
                    if (this.gameState.hasRole(cityOrder[(selectedIndex << 1) + i])) {
                        this.graphics.drawImage(this.portraits[cityOrder[(selectedIndex << 1) + i]], 129 - this.scrollStep, 92 + i * 50, 20);
                    } else {
                        this.graphics.drawImage(this.portraits[11], 129 - this.scrollStep, 92 + i * 50, 20);
                    }
                }
            } else {
                // Sliding right, the current mode enters from x -71 while (selectedIndex+4)%3, the
                // next mode, leaves to the right; for selectedIndex 2 that is slot 0, heroes 0 and
                // 1.
                for (byte i = 0; i < 2; i++) {
                    if (this.gameState.hasRole(cityOrder[(selectedIndex << 1) + i])) {
                        this.graphics.drawImage(this.portraits[cityOrder[(selectedIndex << 1) + i]], -71 + this.scrollStep, 92 + i * 50, 20);
                    } else {
                        this.graphics.drawImage(this.portraits[11], -71 + this.scrollStep, 92 + i * 50, 20);
                    }
                }
                for (byte i = 0; i < 2; i++) {
                    if (this.gameState.hasRole(cityOrder[((selectedIndex + 4) % 3 << 1) + i])) {
                        this.graphics.drawImage(this.portraits[cityOrder[((selectedIndex + 4) % 3 << 1) + i]], 29 + this.scrollStep, 92 + i * 50, 20);
                    } else {
                        this.graphics.drawImage(this.portraits[11], 29 + this.scrollStep, 92 + i * 50, 20);
                    }
                }
            }
        } else {
            for (byte i = 0; i < 2; i++) {
                if (this.gameState.hasRole(cityOrder[(selectedIndex << 1) + i])) {
                    this.graphics.drawImage(this.portraits[cityOrder[(selectedIndex << 1) + i]], 29, 92 + i * 50, 20);
                } else {
                    this.graphics.drawImage(this.portraits[11], 29, 92 + i * 50, 20);
                }
            }
        }
        this.graphics.setClip(0, 0, 240, 320);
        if (!this.scrolling) {
            this.graphics.setColor(5271932);
            // A 58x8 oval centred on the sprite's foot point; the sprite uses anchor 33
            // (BOTTOM|HCENTER), so it stands on the oval.
            this.graphics.fillArc(hitBoxes[selectedIndex][0] - 29, hitBoxes[selectedIndex][1] - 4, 58, 8, 0, 360);
            this.graphics.drawImage(this.playerImages[playerPairs[selectedIndex][0]], hitBoxes[selectedIndex][0], hitBoxes[selectedIndex][1], 33);
            this.graphics.fillArc(hitBoxes[selectedIndex][2] - 29, hitBoxes[selectedIndex][3] - 4, 58, 8, 0, 360);
            this.graphics.drawImage(this.playerImages[playerPairs[selectedIndex][1]], hitBoxes[selectedIndex][2], hitBoxes[selectedIndex][3], 33);
        }
        this.drawPanelBackground(220, 240, 64, (byte) 0);
        if (!this.scrolling) {
            int offset = 0;
            this.graphics.setClip(20, 224, 200, 56);
            // 滚动显示两个角色的介绍
            String combinedText = new StringBuffer().append(heroDescriptions[cityOrder[selectedIndex << 1]]).append("|").append(heroDescriptions[cityOrder[(selectedIndex << 1) + 1]]).toString();
            // Text starts at y 280 - scrollY and moves up one pixel per frame inside the 224..280
            // clip.
            int totalLines = drawColoredText(combinedText, 20, 280 - this.scrollY, 200, 2310230, 0, 0);
            // Once the whole block plus the 56 px clip height has passed, the scroll restarts at
            // lineHeight; with 3 lines of 20 px, scrollY wraps after reaching 116.
            if (this.scrollY < totalLines * this.lineHeight + 56) {
                this.scrollY++;
            } else {
                this.scrollY = this.lineHeight;
            }
            this.graphics.setClip(0, 0, 240, 320);
            // The hint to clear the save shows only on the plain screen, and only if this mode's
            // flag at gridA[slot] or gridA[slot+3] is 1.
            if (this.gameState.choiceState == 0 && (this.gameState.gridA[selectedIndex] == 1 || this.gameState.gridA[selectedIndex + 3] == 1)) {
                this.drawShadowString("0键清空存档", 120, 318, 33, 16711680);
            }
        }
        // choiceState 1 shows a locked-mode notice, 2 a two-button menu, 3 a clear-save
        // confirmation and 4 a new-game warning.
        if (this.gameState.choiceState == 1) {
            this.drawPanelBackground(135, 240, 50, (byte) 0);
            this.drawShadowString("此模式未开启。", 120, 145, 17, 2310230);
        } else if (this.gameState.choiceState == 2) {
            byte[] buttonIds = {17, 18};
            this.drawSidePanel(127, 115, 85);
            for (byte i = 0; i < buttonIds.length; i++) {
                // gameState.ammo is the highlighted button index here; the buttons sit 35 px
                // apart.
                if (i == this.gameState.ammo) {
                    this.drawSelector(127, 125 + i * 35, (byte) 1, false);
                } else {
                    this.drawSelector(127, 125 + i * 35, (byte) 0, false);
                }
                this.graphics.drawImage(this.buttonImages[buttonIds[i]], 127, 131 + i * 35, 17);
            }
        } else if (this.gameState.choiceState == 3) {
            int lines;
            String message = "是否清空该模式存档？清空存档将删除等级。三倍经验、武器仍会保存，精英武将也无需再付费。";
            // A one-line message gets a fixed 50 px panel; otherwise 30 px per line, so 3 lines
            // give 90 px.
            if ((lines = countLines(message, 220)) == 1) {
                this.drawPanelBackground(120, 240, 50, (byte) 0);
            } else {
                this.drawPanelBackground(120, 240, lines * 30, (byte) 0);
            }
            this.drawColoredText(message, 10, 130, 220, 2310230, 0, 0);
        } else if (this.gameState.choiceState == 4) {
            int lines;
            String message = "重新开启新游戏，将清空之前存档。人物等级、三倍经验、武器仍会保存，精英武将也无需再付费。";
            if ((lines = countLines(message, 220)) == 1) {
                this.drawPanelBackground(120, 240, 50, (byte) 0);
            } else {
                this.drawPanelBackground(120, 240, lines * 30, (byte) 0);
            }
            this.drawColoredText(message, 10, 130, 220, 2310230, 0, 0);
        }
        // The bottom buttons are drawn last, so they stay on top of any dialog.
        this.drawBottomButton((byte) 2);
        this.drawBottomButton((byte) 3);
    }

    protected final void loadModeImages() {
        // The null check means repeated calls keep the already loaded images.
        if (this.windowImages == null) {
            this.windowImages = ArrayUtil.loadImages("/choicePlayer/mode", 3);
        }
    }

    protected final void unloadModeImages() {
        if (this.windowImages != null) {
            // Entries are cleared before the array reference is dropped; releaseImages follows.
            for (byte i = 0; i < this.windowImages.length; i++) {
                this.windowImages[i] = null;
            }
            this.windowImages = null;
            ArrayUtil.releaseImages();
        }
    }

    protected final void loadPlayerImages() {
        if (this.playerImages == null) {
            this.playerImages = ArrayUtil.loadImages("/choicePlayer/player", 6);
        }
    }

    protected final void unloadPlayerImages() {
        if (this.playerImages != null) {
            for (byte i = 0; i < this.playerImages.length; i++) {
                this.playerImages[i] = null;
            }
            this.playerImages = null;
            ArrayUtil.releaseImages();
        }
    }

    protected final void loadSurfaceImages() {
        if (this.portraits2 == null) {
            this.portraits2 = ArrayUtil.loadImages("/choicePlayer/surface", 8);
        }
    }

    protected final void unloadSurfaceImages() {
        if (this.portraits2 != null) {
            for (byte i = 0; i < this.portraits2.length; i++) {
                this.portraits2[i] = null;
            }
            this.portraits2 = null;
            ArrayUtil.releaseImages();
        }
    }

    // 按当前章节加载模式图片，3 及以上的章节共用前三张
    protected final void loadModeImage() {
        byte chapter;
        // Chapter 3 and above subtract 3 once, so chapter 4 loads "/choicePlayer/mode/1.png".
        if ((chapter = GameData.chapter) >= 3) {
            chapter -= 3;
        }
        // centerImage is a single image kept apart from windowImages, though both come from
        // /choicePlayer/mode.
        this.centerImage = ArrayUtil.loadImage(new StringBuffer().append("/choicePlayer/mode/").append(chapter).append(".png").toString());
    }

    protected final void unloadModeImage() {
        // The image is dropped unconditionally, so this call is harmless when nothing is loaded.
        this.centerImage = null;
        ArrayUtil.releaseImages();
    }

    /*
     * Draws several full-screen information pages on a 240x320 canvas: the post-battle result screens,
     * a HUD strip with two numbers and a battle hint panel, an enemy detail page and a recruit page.
     * All drawing goes through the shared graphics field, and per-frame values come from gameState and
     * static GameData fields. descScroll and scrollOffset are changed on every call, so long text
     * scrolls only if these methods run once per repaint. Most pages draw their frame first, then
     * their content, and end with drawBottomButton and drawStatusNumber so those sit on top.
     */

    /**
     * Per-frame state read by every screen: screenState picks the page, secondTick drives blinking
     * and bobbing, and the cursor fields pick highlighted rows.
     */
    private GameData gameState;
    /**
     * Target of every draw call here; it must be set before any of these methods run, and each
     * clipped text block resets its clip to the full 240x320 screen afterwards.
     */
    Graphics graphics;
    /**
     * Indexed by GameData.troopLevel and troopLevel + 5, with entry 10 as a frame, on the
     * bandit-camp result page.
     */
    private Image[] buttonImages2;
    private Image[] labelImages;       // stat-label images
    /**
     * Entry 20 is drawn as a label beside the level-threshold number on the hero list.
     */
    private Image[] badgeImages;
    private static Image[] sharedImages;

    int descScroll;                    // vertical scroll offset of the effect description text
    protected int scrollOffset;        // vertical scroll offset of the recruit description text

    /**
     * Branches on gameState.screenState: values below 3 share a hero list, and 3 to 10 each have
     * their own page; every branch ends by drawing its own bottom controls.
     */
    private void drawStateScreen() {
        drawMenuScreen((byte) 19, (byte) 12);
        // The early branches return so that none of the later screenState checks runs in the same
        // frame.
        if (gameState.screenState < 3) {
            byte i = 0;
            // k runs one step past the slot array: step 0 draws currentTile, then each equip slot.
            // Negative entries are empty and skipped, and i grows by 50 only for drawn heroes, so
            // rows pack together. For example, currentTile 3 and slots {-1, 5} give rows at y 90
            // and 140.
            for (byte k = 0; k < GameData.equipSlots.length + 1; k++) {
                byte hero;
                if (k == 0)
                    hero = GameData.currentTile;
                else {
                    hero = GameData.equipSlots[k - 1];
                }
                if (hero >= 0) {
                    graphics.drawImage(portraits[gameState.terrainTable[hero]], 27, i + 90, 20);
                    graphics.drawImage(heroImages[hero], 126 + labelImages[11].getWidth(), i + 90, 20);
                    graphics.drawImage(labelImages[11], 124, i + 90 + 15, 20);
                    // A level of 20 or more shows the threshold with a zero second value instead
                    // of the cityStats[1] / counts progress ratio.
                    if (GameData.cityStats[0][hero] >= 20) {
                        drawNumberRatio(GameData.levelThreshold(GameData.cityStats[0][hero]),
                                0, 126 + labelImages[11].getWidth(), i + 90 + 18);
                    } else {
                        drawNumberRatio(GameData.cityStats[1][hero], GameData.counts[hero],
                                126 + labelImages[11].getWidth(), i + 90 + 18);
                    }
                    graphics.drawImage(badgeImages[20], 126 + labelImages[11].getWidth(), i + 90 + 32, 20);
                    drawNumber((byte) 0, GameData.levelThreshold(GameData.cityStats[0][hero]),
                            134 + labelImages[11].getWidth(), i + 90 + 32, true);
                    i += 50;
                }
            }

            // Anchor 33 is HCENTER|BOTTOM in MIDP Graphics, so the reward line is centred on x 120
            // with its bottom at y 270.
            drawShadowString((new StringBuffer()).append("获得金钱:").append(GameData.reward)
                    .append("金").toString(), 120, 270, 33, 0x234056);
            drawBottomButton((byte) 2);
            drawStatusNumber();
            return;
        }
        if (gameState.screenState == 3) {
            // The hero shown is cityOrder[pathPos]; terrainTable maps a hero index to its portrait
            // index.
            graphics.drawImage(portraits[gameState.terrainTable[gameState.cityOrder[gameState.pathPos]]], 40, 80, 20);
            // Each colour holds for two ticks (secondTick / 2 % 3). For example, tick 5 gives
            // index 2, white.
            int colors[] = {
                    0xff5d37, 0xffad87, 0xffffff
            };
            drawShadowString(heroNames[gameState.cityOrder[gameState.pathPos]], 145, 83, 20, colors[gameState.secondTick / 2 % colors.length]);
            drawShadowString("等级提升", 145, 105, 20, colors[gameState.secondTick / 2 % colors.length]);
            graphics.setColor(0x234056);
            // The current hero gets four stat rows of old versus new value, where the old level is
            // cityCursor[pathPos] and the new one is cityStats[0]. Any other hero gets its level
            // and skill text instead.
            if (gameState.cityOrder[gameState.pathPos] == GameData.currentTile) {
                graphics.drawImage(labelImages[10], 70, 135, 20);
                drawNumberRatio((int) gameState.cityCursor[gameState.pathPos], GameData.cityStats[0][gameState.cityOrder[gameState.pathPos]], 75 + labelImages[10].getWidth(), 138);
                graphics.drawImage(labelImages[12], 70, 160, 20);
                drawNumberRatio(GameData.calcCost((byte) 0, GameData.currentTile, gameState.cityCursor[gameState.pathPos]), GameData.calcCost((byte) 0, GameData.currentTile, GameData.cityStats[0][GameData.currentTile]), 75 + labelImages[12].getWidth(), 163);
                graphics.drawImage(labelImages[13], 70, 185, 20);
                drawNumberRatio(GameData.statValue((byte) 0, GameData.currentTile, gameState.cityCursor[gameState.pathPos]), GameData.statValue((byte) 0, GameData.currentTile, GameData.cityStats[0][GameData.currentTile]), 75 + labelImages[13].getWidth(), 188);
                graphics.drawImage(labelImages[14], 70, 210, 20);
                drawNumberRatio(GameData.calcDefense(GameData.currentTile, gameState.cityCursor[gameState.pathPos]), GameData.calcDefense(GameData.currentTile, GameData.cityStats[0][GameData.currentTile]), 75 + labelImages[14].getWidth(), 213);
                graphics.drawImage(labelImages[15], 70, 235, 20);
                drawNumberRatio(GameData.calcMoveRange(GameData.currentTile, gameState.cityCursor[gameState.pathPos]), GameData.calcMoveRange(GameData.currentTile, GameData.cityStats[0][GameData.currentTile]), 75 + labelImages[15].getWidth(), 238);
            } else {
                graphics.drawImage(labelImages[10], 40, 135, 20);
                drawNumberRatio((int) gameState.cityCursor[gameState.pathPos], GameData.cityStats[0][gameState.cityOrder[gameState.pathPos]], 45 + labelImages[10].getWidth(), 138);
                graphics.drawImage(labelImages[17], 40, 160, 20);
                drawShadowString(SkillEffects.skillNames[gameState.cityOrder[gameState.pathPos]], 50 + labelImages[17].getWidth(), 160, 20, 0x234056);
                // The extra line shows for any non-special skill, and for special skills only when
                // (level - 1) is a multiple of 5. For example, level 6 shows it and level 7 does
                // not.
                if (!SkillEffects.isSpecial(gameState.cityOrder[gameState.pathPos]) || (GameData.cityStats[0][gameState.cityOrder[gameState.pathPos]] - 1) % 5 == 0)
                    drawShadowString("效果提升!", 35, 185, 20, 0x234056);
                // The clip is a window two text lines tall, each line counted as lineHeight + 2,
                // starting at y 210.
                graphics.setClip(0, 210, 240, (lineHeight + 2) << 1);
                // The text's top is placed at 252 - descScroll, so a growing descScroll moves it
                // upward through the window.
                int lines = drawColoredText(SkillEffects.fullDescription(gameState.cityOrder[gameState.pathPos]), 35, 252 - descScroll, 186, 0x234056, 0, 0);
                graphics.setClip(0, 0, 240, 320);
                // Text of one or two lines is held at descScroll 42, which puts its top exactly at
                // the clip top (252 - 42 = 210). Longer text climbs one pixel per frame until
                // descScroll reaches 42 + lines * lineHeight, then wraps to 0 and re-enters from y
                // 252.
                if (lines <= 2)
                    descScroll = 42;
                else if (descScroll < 42 + lines * lineHeight)
                    descScroll++;
                else
                    descScroll = 0;
            }
            drawBottomButton((byte) 2);
            drawStatusNumber();
            return;
        }
        // Captured-general page; the general is targetList[exp2].
        if (gameState.screenState == 4) {
            graphics.setColor(0x234056);
            drawShadowString((new StringBuffer()).append("我军俘虏敌将").append(heroNames[gameState.targetList[gameState.exp2]]).toString(), 128, 70, 17, 0x234056);
            graphics.drawImage(portraits[gameState.terrainTable[gameState.targetList[gameState.exp2]]], 40, 110, 20);
            // portraits[12] is laid over the portrait only for heroes that pass
            // hasSkillFlag.
            if (SkillEffects.isFlagSet(gameState.targetList[gameState.exp2]))
                graphics.drawImage(portraits[12], 35, 90, 20);
            drawShadowString(heroNames[gameState.targetList[gameState.exp2]], 165, 110, 20, 0x234056);
            graphics.drawImage(labelImages[10], 165, 135, 20);
            drawNumber((byte) 0, GameData.cityStats[0][gameState.targetList[gameState.exp2]], 175 + labelImages[10].getWidth(), 138, true);
            graphics.drawImage(labelImages[17], 50, 165, 20);
            drawShadowString(SkillEffects.skillNames[gameState.targetList[gameState.exp2]], 60 + labelImages[17].getWidth(), 165, 20, 0x234056);
            // The same two-line scrolling as state 3, moved up 20 px: the clip starts at 190 and
            // the base is 232, so 232 - 42 again lands on the clip top.
            graphics.setClip(0, 190, 240, (lineHeight + 2) << 1);
            int lines;
            if ((lines = drawColoredText(SkillEffects.fullDescription(gameState.targetList[gameState.exp2]), 35, 232 - descScroll, 186, 0x234056, 0, 0)) <= 2)
                descScroll = 42;
            else if (descScroll < 42 + lines * lineHeight)
                descScroll++;
            else
                descScroll = 0;
            graphics.setClip(0, 0, 240, 320);
            // armour picks the sub-menu: 1 gives three options, 4 gives two and 6 gives a notice
            // panel. cursorX marks the highlighted row, rows are 35 px apart and each button image
            // sits 6 px below its selector.
            if (gameState.armour == 1) {
                byte[] options = {
                        19, 20, 21
                };
                drawSidePanel(120, 117, 115);
                for (byte index = 0; index < options.length; index++) {
                    if (index == gameState.cursorX)
                        drawSelector(120, 7 + 120 + index * 35, (byte) 1, true);
                    else
                        drawSelector(120, 7 + 120 + index * 35, (byte) 0, false);
                    graphics.drawImage(buttonImages[options[index]], 120, 7 + 120 + 6 + index * 35, 17);
                }

            } else if (gameState.armour == 4) {
                byte[] options = {
                        20, 21
                };
                drawSidePanel(120, 125, 80);
                for (byte index = 0; index < options.length; index++) {
                    if (index == gameState.cursorX)
                        drawSelector(120, 8 + 127 + index * 35, (byte) 1, true);
                    else
                        drawSelector(120, 8 + 127 + index * 35, (byte) 0, false);
                    graphics.drawImage(buttonImages[options[index]], 120, 8 + 127 + 6 + index * 35, 17);
                }

            } else if (gameState.armour == 6) {
                drawPanelBackground(135, 240, 50, (byte) 2);
                drawShadowString("此武将已归顺我军。", 120, 145, 17, 0x234056);
            }
            // A page showing a dialog hands the frame to updateDialog instead of the normal bottom
            // controls.
            if (!active) {
                drawBottomButton((byte) 2);
                drawStatusNumber();
            } else {
                updateDialog();
            }
            return;
        }
        if (gameState.screenState == 5) {
            graphics.setColor(0x234056);
            drawShadowString("获得新武器", 128, 75, 17, 0x234056);
            // eventList stores pairs: entry cursorY*2 is a hero index and the next entry is an
            // item index for that hero. For example, cursorY 2 reads entries 4 and 5.
            drawShadowString(weaponNames[gameState.eventList[gameState.cursorY << 1]][gameState.eventList[(gameState.cursorY << 1) + 1]], 50, 105, 20, 0x234056);
            graphics.drawImage(labelImages[13], 50, 135, 20);
            // statTable is indexed [hero][stat row][item]; rows 0, 1 and 2 go with labels 13, 14
            // and 16.
            drawSmallNumber2(GameData.statTable[gameState.eventList[gameState.cursorY << 1]][0][gameState.eventList[(gameState.cursorY << 1) + 1]], 55 + labelImages[13].getWidth(), 138);
            graphics.drawImage(labelImages[14], 50, 165, 20);
            drawSmallNumber2(GameData.statTable[gameState.eventList[gameState.cursorY << 1]][1][gameState.eventList[(gameState.cursorY << 1) + 1]], 55 + labelImages[14].getWidth(), 168);
            graphics.drawImage(labelImages[16], 50, 195, 20);
            drawSmallNumber2(GameData.statTable[gameState.eventList[gameState.cursorY << 1]][2][gameState.eventList[(gameState.cursorY << 1) + 1]], 55 + labelImages[16].getWidth(), 198);
            drawNumberPair(gameState.eventList[gameState.cursorY << 1], gameState.eventList[(gameState.cursorY << 1) + 1], 185, 230);
            updateDialog();
        } else if (gameState.screenState == 6) {
            // key that triggers the new skill in battle
            int key = 7;
            // Item values 0/3, 1/4 and 2/5 map to keys 7, 8 and 9. Any other value keeps the
            // default 7; for example, 4 gives key 8.
            if (gameState.eventList[(gameState.cursorY << 1) + 1] == 0 || gameState.eventList[(gameState.cursorY << 1) + 1] == 3)
                key = 7;
            else if (gameState.eventList[(gameState.cursorY << 1) + 1] == 1 || gameState.eventList[(gameState.cursorY << 1) + 1] == 4)
                key = 8;
            else if (gameState.eventList[(gameState.cursorY << 1) + 1] == 2 || gameState.eventList[(gameState.cursorY << 1) + 1] == 5)
                key = 9;
            // The whole sentence is built as one string so drawColoredText can wrap it within 190
            // px.
            drawColoredText((new StringBuffer()).append(heroNames[gameState.eventList[gameState.cursorY << 1]]).append("习得新招式").append(skillNames[gameState.eventList[gameState.cursorY << 1]][gameState.eventList[(gameState.cursorY << 1) + 1]]).append(",战斗中按").append(key).append("键发动").toString(), 35, 100, 190, 0x234056, 0x234056, 0x234056);
            drawBottomButton((byte) 2);
            drawStatusNumber();
        } else if (gameState.screenState == 7) {
            // Same layout as the state-3 current-hero branch, but the previous level is taken as
            // cityStats[0] - 1, so this page fits a gain of exactly one level.
            graphics.drawImage(portraits[gameState.terrainTable[GameData.currentTile]], 40, 80, 20);
            int colors[] = {
                    0xff5d37, 0xffad87, 0xffffff
            };
            drawShadowString(heroNames[GameData.currentTile], 145, 83, 20, colors[gameState.secondTick / 2 % colors.length]);
            drawShadowString("等级提升", 145, 105, 20, colors[gameState.secondTick / 2 % colors.length]);
            graphics.drawImage(labelImages[10], 70, 135, 20);
            drawNumberRatio(GameData.cityStats[0][GameData.currentTile] - 1, GameData.cityStats[0][GameData.currentTile], 75 + labelImages[10].getWidth(), 138);
            graphics.drawImage(labelImages[12], 70, 160, 20);
            drawNumberRatio(GameData.calcCost((byte) 0, GameData.currentTile, GameData.cityStats[0][GameData.currentTile] - 1), GameData.calcCost((byte) 0, GameData.currentTile, GameData.cityStats[0][GameData.currentTile]), 75 + labelImages[12].getWidth(), 163);
            graphics.drawImage(labelImages[13], 70, 185, 20);
            drawNumberRatio(GameData.statValue((byte) 0, GameData.currentTile, GameData.cityStats[0][GameData.currentTile] - 1), GameData.statValue((byte) 0, GameData.currentTile, GameData.cityStats[0][GameData.currentTile]), 75 + labelImages[13].getWidth(), 188);
            graphics.drawImage(labelImages[14], 70, 210, 20);
            drawNumberRatio(GameData.calcDefense(GameData.currentTile, GameData.cityStats[0][GameData.currentTile] - 1), GameData.calcDefense(GameData.currentTile, GameData.cityStats[0][GameData.currentTile]), 75 + labelImages[14].getWidth(), 213);
            graphics.drawImage(labelImages[15], 70, 235, 20);
            drawNumberRatio(GameData.calcMoveRange(GameData.currentTile, GameData.cityStats[0][GameData.currentTile] - 1), GameData.calcMoveRange(GameData.currentTile, GameData.cityStats[0][GameData.currentTile]), 75 + labelImages[15].getWidth(), 238);
            drawBottomButton((byte) 2);
            drawStatusNumber();
        } else if (gameState.screenState == 8) {
            // randomRate is shown as the head count in the sentence.
            drawShadowString((new StringBuffer()).append("剿灭山寨俘获").append(gameState.randomRate).append("人").toString(), 128, 80, 17, 0x234056);
            graphics.drawImage(buttonImages2[GameData.troopLevel + 5], 128, 115, 17);
            graphics.drawImage(buttonImages2[10], 128, 140, 17);
            // Shift binds looser than minus, so this is (60 - height) >> 1, which centres the
            // image in a 60 px band. For example, a 20 px image lands at y 160.
            graphics.drawImage(buttonImages2[GameData.troopLevel], 128, 140 + (60 - buttonImages2[GameData.troopLevel].getHeight() >> 1), 17);
            drawBottomButton((byte) 2);
            drawStatusNumber();
        } else if (gameState.screenState == 9) {
            drawShadowString("剿灭山寨获得金钱", 128, 80, 17, 0x234056);
            // moveCounter is the amount drawn, centred at y 140.
            drawCenteredNumber(gameState.moveCounter, 140);
            drawBottomButton((byte) 2);
            drawStatusNumber();
        } else if (gameState.screenState == 10) {
            graphics.setColor(0x234056);
            // Camp-leader page; it always uses targetList[0].
            drawShadowString((new StringBuffer()).append("招降寨主").append(heroNames[gameState.targetList[0]]).toString(), 128, 70, 17, 0x234056);
            graphics.drawImage(portraits[gameState.terrainTable[gameState.targetList[0]]], 40, 100, 20);
            drawShadowString(heroNames[gameState.targetList[0]], 145, 100, 20, 0x234056);
            graphics.drawImage(labelImages[10], 145, 125, 20);
            drawNumber((byte) 0, GameData.cityStats[0][gameState.targetList[0]], 155 + labelImages[10].getWidth(), 128, true);
            graphics.drawImage(labelImages[17], 50, 155, 20);
            drawShadowString(SkillEffects.skillNames[gameState.targetList[0]], 60 + labelImages[17].getWidth(), 155, 20, 0x234056);
            graphics.setClip(0, 190, 240, (lineHeight + 2) << 1);
            int lines;
            // Same scrolling rule as the captured-general page, with the same clip and base.
            if ((lines = drawColoredText(SkillEffects.fullDescription(gameState.targetList[0]), 35, 232 - descScroll, 186, 0x234056, 0, 0)) <= 2)
                descScroll = 42;
            else if (descScroll < 42 + lines * lineHeight)
                descScroll++;
            else
                descScroll = 0;
            graphics.setClip(0, 0, 240, 320);
            drawBottomButton((byte) 2);
            drawStatusNumber();
        }
    }

    /**
     * The background is the Sensor image, except while pendingState is 5. Then the whole screen
     * flashes white and red, two ticks per colour (secondTick % 4 < 2 gives white).
     */
    private void drawHud() {
        int i = 0;
        if (GameData.pendingState != 5)
            graphics.drawImage(Sensor.backgroundImage, 0, 0, 20);
        else {
            if (gameState.secondTick % 4 < 2)
                graphics.setColor(0xffffff);
            else
                graphics.setColor(0xff0000);
            graphics.fillRect(0, 0, 240, 320);
        }
        gameState.battle.countFrame();
        Display self = this;
        graphics.drawImage(uiImages[18], 0, 0, 20);
        self.graphics.drawImage(uiImages[29], 0, 0, 20);
        self.spriteDrawer.drawImage(uiImages[29], 121, 25, 3, 40);
        // Each character of the number is parsed back to a digit to pick digitImages 0 to 9, so
        // both timingPair values must be non-negative. Digits are 8 px apart starting at x 22.
        String s = String.valueOf(Planner.timingPair[0]);
        for (byte pos = 0; pos < s.length(); pos++)
            self.graphics.drawImage(Sensor.digitImages[Integer.valueOf(String.valueOf(s.charAt(pos))).intValue()], 22 + (pos << 3), 5, 20);

        // Layout example: timingPair[0] = 125 puts digits at 22, 30 and 38. The separator image 10
        // goes at 22 + 24 + 2 = 48, the second number starts 25 px later at 73, and image 11
        // follows 2 px after its last digit.
        i += 22 + ((s.length() << 3) + 2);
        self.graphics.drawImage(Sensor.digitImages[10], i, 5, 20);
        i += 25;
        s = String.valueOf(Planner.timingPair[1]);
        for (byte pos = 0; pos < s.length(); pos++)
            self.graphics.drawImage(Sensor.digitImages[Integer.valueOf(String.valueOf(s.charAt(pos))).intValue()], i + (pos << 3), 5, 20);

        i += (s.length() << 3) + 2;
        self.graphics.drawImage(Sensor.digitImages[11], i, 5, 20);
    }

    /**
     * The HUD always comes first so the dialog and hint panel draw over it.
     */
    private void drawBattleOverlay() {
        drawHud();
        if (GameData.pendingState == 3)
            updateDialog();
        // A hint panel appears only in mode 3 once the battle has started. One line gets a 50 px
        // panel, otherwise 30 px per line; for example, 3 lines give 90 px.
        if (GameData.mode == 3 && GameData.battleStarted) {
            int i = countLines(hintMessages[GameData.commandRow][GameData.commandCol], 220);
            if (i == 1)
                drawPanelBackground(115, 240, 50, (byte) 2);
            else
                drawPanelBackground(115, 240, 30 * i, (byte) 2);
            drawColoredText(hintMessages[GameData.commandRow][GameData.commandCol], 10, 125, 220, 0x234056, 0xff0000, 0xff0000);
        }
    }

    /**
     * Shows the enemy actor at GameData.cityId; its spareByte is used as the hero index and
     * weaponIndex selects the statTable column.
     */
    private void drawDetailScreen() {
        drawMenuScreen((byte) 23, (byte) 23);
        graphics.drawImage(portraits[Battle.enemyActors[GameData.cityId].spareByte], 40, 77, 20);
        // The up and down arrows appear only when there is more than one entry, and bob by 1 px
        // every two ticks.
        if (GameData.cityGrid.length > 1) {
            graphics.drawImage(uiImages[31], 87, 75 - gameState.secondTick / 2 % 2, 33);
            graphics.drawImage(uiImages[32], 87, 124 + gameState.secondTick / 2 % 2, 17);
        }
        graphics.setColor(0x234056);
        drawShadowString(heroNames[Battle.enemyActors[GameData.cityId].spareByte], 150, 77, 20, 0x234056);
        graphics.drawImage(labelImages[10], 150, 102, 20);
        drawNumber((byte) 0, GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte], 155 + labelImages[10].getWidth(), 105, true);
        graphics.drawImage(labelImages[11], 40, 147, 20);
        // Below level 20 the experience pair is progress over threshold; at 20 or above both sides
        // show the threshold.
        if (GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte] < 20)
            drawNumberPair(GameData.cityStats[1][Battle.enemyActors[GameData.cityId].spareByte], GameData.levelThreshold(GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte]), 45 + labelImages[11].getWidth(), 150);
        else
            drawNumberPair(GameData.levelThreshold(GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte]), GameData.levelThreshold(GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte]), 45 + labelImages[11].getWidth(), 150);
        graphics.drawImage(labelImages[12], 40, 172, 20);
        drawNumber((byte) 0, GameData.calcCost((byte) 0, Battle.enemyActors[GameData.cityId].spareByte, GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte]), 45 + labelImages[12].getWidth(), 175, true);
        graphics.drawImage(labelImages[15], 145, 172, 20);
        drawNumber((byte) 0, GameData.calcMoveRange(Battle.enemyActors[GameData.cityId].spareByte, GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte]), 150 + labelImages[15].getWidth(), 175, true);
        graphics.drawImage(labelImages[13], 40, 197, 20);
        // Attack and defense are shown as the level-derived value next to the weapon's table
        // value.
        drawNumberRatio(GameData.statValue((byte) 0, Battle.enemyActors[GameData.cityId].spareByte, GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte]), GameData.statTable[Battle.enemyActors[GameData.cityId].spareByte][0][Battle.enemyActors[GameData.cityId].spareC4], 45 + labelImages[13].getWidth(), 200);
        graphics.drawImage(labelImages[16], 145, 197, 20);
        drawSmallNumber2(GameData.statTable[Battle.enemyActors[GameData.cityId].spareByte][2][Battle.enemyActors[GameData.cityId].spareC4], 150 + labelImages[16].getWidth(), 200);
        graphics.drawImage(labelImages[14], 40, 222, 20);
        drawNumberRatio(GameData.calcDefense(Battle.enemyActors[GameData.cityId].spareByte, GameData.cityStats[0][Battle.enemyActors[GameData.cityId].spareByte]), GameData.statTable[Battle.enemyActors[GameData.cityId].spareByte][1][Battle.enemyActors[GameData.cityId].spareC4], 45 + labelImages[14].getWidth(), 225);
        // Same hint-panel rule as drawBattleOverlay, raised 8 px to fit this layout.
        if (GameData.mode == 3 && GameData.battleStarted) {
            int i = countLines(hintMessages[GameData.commandRow][GameData.commandCol], 220);
            if (i == 1)
                drawPanelBackground(107, 240, 50, (byte) 2);
            else
                drawPanelBackground(107, 240, 30 * i, (byte) 2);
            drawColoredText(hintMessages[GameData.commandRow][GameData.commandCol], 10, 117, 220, 0x234056, 0xff0000, 0xff0000);
        }
        drawBottomButton((byte) 2);
        drawStatusNumber();
    }


    /**
     * Always draws three selector rows, 30 px apart from y 85. blockedCards may be null or shorter
     * than three, and rows without a card show only their frame.
     */
    private void drawRecruitScreen() {
        drawMenuScreen((byte) 21, (byte) 18);
        for (byte row = 0; row < 3; row++) {
            if (row == GameData.shopCursor)
                drawSelector(120, 85 + row * 30, (byte) 1, true);
            else
                drawSelector(120, 85 + row * 30, (byte) 0, false);
            graphics.drawImage(uiImages[27], 160, 85 + row * 30, 20);
            if (GameData.blockedCards != null && row < GameData.blockedCards.length) {
                drawSmallNumber(GameData.cityStats[0][GameData.blockedCards[row]], 160, 85 + row * 30);
                drawShadowString(heroNames[GameData.blockedCards[row]], 120, 85 + row * 30 + 3, 17, 0x234056);
            }
        }

        // The scroll arrows appear only when there is more than one card to step through.
        if (GameData.blockedCards != null && GameData.blockedCards.length > 1) {
            graphics.drawImage(uiImages[31], 120, 81 - gameState.secondTick / 2 % 2, 33);
            graphics.drawImage(uiImages[32], 120, 177 + gameState.secondTick / 2 % 2, 17);
        }
        drawPanelBackground(225, 240, 59, (byte) 0);
        // Reading blockedCards[recruitCursor] requires recruitCursor to be within the array
        // whenever it is non-empty.
        if (GameData.blockedCards != null && GameData.blockedCards.length > 0) {
            graphics.setClip(20, 229, 200, 51);
            int i;
            // The 51 px window starts at y 229 and the text base is 280, so a scrollOffset of 51
            // puts short text at the window top. Longer text climbs one pixel per frame and wraps
            // to lineHeight rather than 0, so it restarts one line below the window.
            if ((i = drawColoredText((new StringBuffer()).append(SkillEffects.fullDescription(GameData.blockedCards[GameData.shopCursor])).append("需要").append(GameData.baseCost(GameData.blockedCards[GameData.shopCursor])).append("金。").toString(), 20, 280 - scrollOffset, 200, 0x234056, 0, 0)) <= 2)
                scrollOffset = 51;
            else if (scrollOffset < 51 + i * lineHeight)
                scrollOffset++;
            else
                scrollOffset = lineHeight;
            graphics.setClip(0, 0, 240, 320);
        }

        // shopState 1 to 3 each overlay one message panel: 1 is the one-per-turn limit notice,
        // 2 is a cost confirmation and 3 is the not-enough-money notice.
        if (GameData.shopState == 1) {
            drawPanelBackground(135, 240, 50, (byte) 2);
            graphics.setColor(0x234056);
            drawShadowString("一回合只能招募一名副将", 120, 145, 17, 0x234056);
        } else if (GameData.shopState == 2) {
            drawPanelBackground(135, 240, 50, (byte) 0);
            graphics.setColor(0x234056);
            drawShadowString((new StringBuffer()).append("需要").append(GameData.baseCost(GameData.blockedCards[GameData.shopCursor])).append("金,是否招募?").toString(), 120, 145, 17, 0x234056);
        } else if (GameData.shopState == 3) {
            drawPanelBackground(135, 240, 50, (byte) 0);
            graphics.setColor(0x234056);
            drawShadowString("您的金钱不足!", 120, 145, 17, 0x234056);
        }
        // Only the confirmation state uses button pair 0 and 1; every other state shows pair 2 and
        // 3.
        if (GameData.shopState == 2) {
            drawBottomButton((byte) 0);
            drawBottomButton((byte) 1);
        } else {
            drawBottomButton((byte) 2);
            drawBottomButton((byte) 3);
        }
        drawStatusNumber();
    }

    /*
     * Paints the game's menu and info screens onto the canvas, reading almost all of their state from
     * the static fields of GameData and TurnState and from the gameState instance. Most list screens
     * share one pattern: a cursor index minus an on-screen row offset gives the first visible item. A
     * fixed page of five or six row frames is drawn with the selected one highlighted, and only items
     * inside the page are labelled. Scroll arrows bob by one pixel using secondTick. Each screen
     * finishes with bottom soft-key buttons, the status number, and on some screens a tutorial hint
     * box drawn last so it sits on top.
     */
	/**
	 * Label ids for the five main-menu rows.
	 */
	byte bonusIds[]={6,7,8,9,10};
	/**
	 * Label ids for the seven sub-menu rows; there are more than five, so that menu scrolls and
	 * shows arrows.
	 */
	protected byte cityIds[] = new byte[]{22, 0, 1, 2, 3, 4, 5};
	/**
	 * Label ids for the detail panel rows; the last two rows share one id because both are
	 * equipment slots.
	 */
	byte actionIcons[]={11,12,13,14,14};
	/**
	 * Static values shared with the scrolling-text mode of the player info screen: dialogText and
	 * savedValue are passed in, and the result is stored in bossTimer.
	 */
	private static int savedValue;

	/**
	 * Paints the attack target list from GameData.cityUnits in six-row pages. For example, selA 8
	 * and selB 3 give firstRow 5, and 13 units give endRow 11, so units 5 to 10 are shown with
	 * screen row 3 highlighted.
	 */
	private void paintAttackTargets() {
		drawMenuScreen((byte)21, (byte)9);
		byte firstRow;
		// A negative difference happens when the on-screen offset is larger than the cursor index;
		// clamping keeps the page start at the first unit.
		if((firstRow = (byte)(this.gameState.selA - this.gameState.selB)) < 0) {
			firstRow = 0;
		}

		// 每页最多显示 6 行
		byte endRow;
		// An empty list still gets endRow 1 so the loops run once; the length guards below then
		// skip drawing unit data.
		if((endRow = (byte)GameData.cityUnits.length) - firstRow > 6) {
			endRow = (byte)(firstRow + 6);
		} else if(endRow == 0) {
			endRow = 1;
		}

		this.graphics.setColor(2310230);

		byte row;
		for(row = firstRow; row < endRow; ++row) {
			// Marks units whose lootTable entry is non-zero with a badge anchored top-right of the
			// row.
			if(row < GameData.cityUnits.length && this.gameState.lootTable[GameData.cityUnits[row]] != 0) {
				this.graphics.drawImage(this.badgeImages[22], 77, 83 + (row - firstRow) * 30, 24);
			}
		}

		// 列表行框，当前选中行高亮
		for(row = 0; row < 6; ++row) {
			if(row == this.gameState.selB) {
				this.drawSelector(120, 80 + row * 30, (byte)1, true);
			} else {
				this.drawSelector(120, 80 + row * 30, (byte)0, false);
			}
		}

		for(row = firstRow; row < endRow; ++row) {
			// The level frame is drawn for every row in the page, including the single placeholder
			// row of an empty list; level and name are only drawn when a unit exists.
			this.graphics.drawImage(this.uiImages[27], 160, 80 + 30 * (row - firstRow), 20);
			if(row < GameData.cityUnits.length) {
				this.drawSmallNumber(GameData.cityStats[0][GameData.cityUnits[row]], 160, 80 + 30 * (row - firstRow));
				this.drawShadowString(this.heroNames[GameData.cityUnits[row]], 120, 86 + 30 * (row - firstRow), 17, 2310230);
			}
		}

		// 上下滚动箭头
		if(GameData.cityUnits.length > 1) {
			// secondTick / 2 % 2 alternates between 0 and 1 every two ticks, so the up arrow rises
			// and the down arrow drops by one pixel in turn.
			this.graphics.drawImage(this.uiImages[31], 120, 78 - this.gameState.secondTick / 2 % 2, 33);
			this.graphics.drawImage(this.uiImages[32], 120, 260 + this.gameState.secondTick / 2 % 2, 17);
		}

		this.drawBottomButton((byte)2);
		this.drawBottomButton((byte)3);
		this.drawStatusNumber();
	}

	/**
	 * Paints a six-row page over GameData.buffer, using listIndex and listScroll the same way the
	 * attack list uses selA and selB.
	 */
	private void paintUnitList() {
		drawMenuScreen((byte)21, (byte)22);
		byte firstRow;
		if((firstRow = (byte)(this.gameState.listIndex - this.gameState.listScroll)) < 0) {
			firstRow = 0;
		}

		byte endRow;
		if((endRow = (byte)GameData.buffer.length) - firstRow > 6) {
			endRow = (byte)(firstRow + 6);
		} else if(endRow == 0) {
			endRow = 1;
		}

		this.graphics.setColor(2310230);

		byte row;
		for(row = 0; row < 6; ++row) {
			if(row == this.gameState.listScroll) {
				this.drawSelector(120, 80 + row * 30, (byte)1, true);
			} else {
				this.drawSelector(120, 80 + row * 30, (byte)0, false);
			}
		}

		for(row = firstRow; row < endRow; ++row) {
			if(row < GameData.buffer.length) {
				// An entry equal to 1 shows its own image, heroImages indexed by list position;
				// any other value shows the shared image at index 56.
				if(GameData.buffer[row] == 1) {
					this.graphics.drawImage(this.heroImages[row], 120, 85 + 30 * (row - firstRow), 17);
				} else {
					this.graphics.drawImage(this.heroImages[56], 120, 85 + 30 * (row - firstRow), 17);
				}
			}
		}

		if(GameData.buffer.length > 1) {
			this.graphics.drawImage(this.uiImages[31], 120, 78 - this.gameState.secondTick / 2 % 2, 33);
			this.graphics.drawImage(this.uiImages[32], 120, 260 + this.gameState.secondTick / 2 % 2, 17);
		}

		this.drawBottomButton((byte)2);
		this.drawBottomButton((byte)3);
	}


	/**
	 * Shows the stage goal text. Before chapter 3 it lists the cities required by
	 * requiredCards[activeIndex]; from chapter 3 on it shows a fixed free-play message.
	 */
	private void paintStageGoal() {
		drawMenuScreen((byte)23, (byte)2);
		String goal = null;
		String targets = "";
		byte idx;
		if(GameData.chapter < 3) {
			for(idx = 0; idx < GameData.requiredCards[GameData.activeIndex].length; ++idx) {
				// The last name ends with a full stop and every earlier name with an enumeration
				// comma, so three targets read as A、B、C。
				if(idx == GameData.requiredCards[GameData.activeIndex].length - 1) {
					targets = new StringBuffer().append(targets).append(cityNames[GameData.requiredCards[GameData.activeIndex][idx]]).append("。").toString();
				} else {
					targets = new StringBuffer().append(targets).append(cityNames[GameData.requiredCards[GameData.activeIndex][idx]]).append("、").toString();
				}
			}

			goal = new StringBuffer().append("本阶段的军议目标为：攻占").append(targets).toString();
		} else {
			goal = "本流程玩家自由决定想要进攻的城市，来享受统领千军万马的乐趣吧！";
		}

		// The text is word-wrapped into a 186-pixel-wide area starting at (35, 82).
		this.drawColoredText(goal, 35, 82, 186, 2310230, 0, 0);
		this.drawBottomButton((byte)3);
		this.drawStatusNumber();
	}

	/**
	 * Paints the main menu as a five-row page of wide frames over bonusIds, with pauseMenuCursor as
	 * the cursor and pauseMenuScroll as the highlighted screen row.
	 */
	private void paintMainMenu() {
		drawMenuScreen((byte)26, (byte)1);
		byte firstRow;
		if((firstRow = (byte)(GameData.pauseMenuCursor - GameData.pauseMenuScroll)) < 0) {
			firstRow = 0;
		}

		byte endRow;
		if((endRow = (byte)bonusIds.length) - firstRow > 5) {
			endRow = (byte)(firstRow + 5);
		} else if(endRow == 0) {
			endRow = 1;
		}		

		byte row;
		for (row = 0; row < 5; row++) {
			if (row == GameData.pauseMenuScroll) {
				drawSlider(125, 85 + (row * 35), 130, (byte) 1, true);
			} else {
				drawSlider(125, 85 + (row * 35), 130, (byte) 0, false);
			}
		}
		
		for(row = firstRow; row < endRow; ++row) {
			if(row < this.bonusIds.length) {
				drawWordImage(bonusIds[row], 125, 85 + 35 * (row - firstRow) + 5, 17);
			}
		}
		
		// bonusIds holds exactly five entries, so this arrow condition stays false with the
		// current table.
		if(bonusIds.length > 5) {
			this.graphics.drawImage(this.uiImages[31], 120, 83 - this.gameState.secondTick / 2 % 2, 33);
			this.graphics.drawImage(this.uiImages[32], 120, 260 + this.gameState.secondTick / 2 % 2, 17);
		}
		
		this.drawBottomButton((byte)2);
		this.drawBottomButton((byte)3);
	}

	/**
	 * Paints the sub-menu over cityIds with cityMenuCursor as the cursor and cityMenuScroll as the
	 * highlighted row. cityMenuState then chooses the overlay: 0 shows the plain buttons, 1 an end-of-turn
	 * confirmation with buttons 0 and 1, and 2 a feature-unavailable notice.
	 */
	private void paintSubMenu() {
		this.drawMenuScreen((byte)23, (byte)0);
		byte firstRow;
		if((firstRow = (byte)(GameData.cityMenuCursor - GameData.cityMenuScroll)) < 0) {
			firstRow = 0;
		}

		byte endRow;
		if((endRow = (byte)this.cityIds.length) - firstRow > 5) {
			endRow = (byte)(firstRow + 5);
		} else if(endRow == 0) {
			endRow = 1;
		}

		this.graphics.setColor(2310230);
		byte row;
		for (row = 0; row < 5; row++) {
			if (row == GameData.cityMenuScroll) {
				drawSlider(125, 85 + (row * 35), 130, (byte) 1, true);
			} else {
				drawSlider(125, 85 + (row * 35), 130, (byte) 0, false);
			}
		}		

		for(row = firstRow; row < endRow; ++row) {
			if(row < this.cityIds.length) {
				drawWordImage(this.cityIds[row], 125, 85 + 35 * (row - firstRow) + 5, 17);
			}
		}

		if(this.cityIds.length > 5) {
			this.graphics.drawImage(this.uiImages[31], 120, 83 - this.gameState.secondTick / 2 % 2, 33);
			this.graphics.drawImage(this.uiImages[32], 120, 260 + this.gameState.secondTick / 2 % 2, 17);
		}

		if(GameData.cityMenuState == 0) {
			this.drawBottomButton((byte)2);
			this.drawBottomButton((byte)3);
		} else if(GameData.cityMenuState == 1) {
			this.drawPanelBackground(135, 240, 50, (byte)0);
			this.graphics.setColor(2310230);
			this.drawShadowString("是否结束本回合?", 120, 145, 17, 2310230);
			this.drawBottomButton((byte)0);
			this.drawBottomButton((byte)1);
		} else if(GameData.cityMenuState == 2) {
			this.drawPanelBackground(135, 240, 50, (byte)0);
			this.graphics.setColor(2310230);
			this.drawShadowString("该功能尚未开启", 120, 145, 17, 2310230);
			this.drawBottomButton((byte)2);
			this.drawBottomButton((byte)3);
		}

		this.drawStatusNumber();
	}

	/**
	 * Paints the unit detail panel, whose content depends on GameData.menuState. Modes 0, 5, 6
	 * and 7 draw the five-row action list behind their overlay, mode 1 shows a hero's stats, mode
	 * 4 shows weapon stats, and modes 2 and 3 show the troop recruiting bar.
	 */
	private void paintDetailPanel() {
		this.drawMenuScreen((byte)23, (byte)3);
		if(GameData.menuState == 0 || GameData.menuState == 5 || GameData.menuState == 6 || GameData.menuState == 7) {
			byte firstRow;
			if((firstRow = (byte)(GameData.menuCursor - GameData.menuSub)) < 0) {
				firstRow = 0;
			}

			byte endRow;
			if((endRow = (byte)this.actionIcons.length) - firstRow > 5) {
				endRow = (byte)(firstRow + 5);
			} else if(endRow == 0) {
				endRow = 1;
			}

			// The portrait of GameData.lastItem is anchored bottom-left at (37, 115), just above
			// the first list row.
			this.graphics.drawImage(this.portraits[GameData.lastItem], 37, 115, 36);
			this.graphics.setColor(2310230);

			byte row;
			for(row = 0; row < 5; ++row) {
				if (row == GameData.menuSub) {
					drawSlider(120, 120 + (row * 30), 166, (byte) 1, true);
				} else {
					drawSlider(120, 120 + (row * 30), 166, (byte) 0, false);
				}
			}

			for(row = firstRow; row < endRow; ++row) {
				if(row < this.actionIcons.length) {
					this.drawWordImage(this.actionIcons[row], 49, 120 + 30 * (row - firstRow) + 5, 20);
					// Row 0 shows the hero's level and name, row 1 the attacker morale, and row 2
					// the weapon name chosen by the hero's weapon level in menuCursor2. Rows 3 and
					// 4 show the units in equipSlots[0] and [1].
					if(row == 0) {
						this.graphics.drawImage(this.uiImages[27], 203, 120 + 30 * (row - firstRow), 20);
						this.drawSmallNumber(GameData.cityStats[0][GameData.lastItem], 203, 120 + 30 * (row - firstRow));
						this.drawShadowString(this.heroNames[GameData.lastItem], 107, 120 + 30 * (row - firstRow) + 5, 20, 2310230);
					} else if(row == 1) {
						this.drawNumber((byte)0, GameData.battleTroops, 107, 120 + 30 * (row - firstRow) + 3 + 5, true);
					} else if(row == 2) {
						byte weaponLevel = GameData.menuCursor2[GameData.lastItem];
						this.drawShadowString(this.weaponNames[GameData.lastItem][weaponLevel], 107, 120 + 30 * (row - firstRow) + 5, 20, 2310230);
					} else {
						this.graphics.drawImage(this.uiImages[27], 203, 120 + 30 * (row - firstRow), 20);
						// A negative slot value means no unit is assigned, so only the empty level
						// frame is shown.
						if(GameData.equipSlots[row - 3] >= 0) {
							this.drawSmallNumber(GameData.cityStats[0][GameData.equipSlots[row - 3]], 203, 120 + 30 * (row - firstRow));
							this.drawShadowString(this.heroNames[GameData.equipSlots[row - 3]], 107, 120 + 30 * (row - firstRow) + 5, 20, 2310230);
						}
					}
				}
			}

			this.graphics.drawImage(this.uiImages[31], 183, 118 - this.gameState.secondTick / 2 % 2, 33);
			this.graphics.drawImage(this.uiImages[32], 183, 270 + this.gameState.secondTick / 2 % 2, 17);
		}

		if(GameData.menuState == 0) {
			// 行动类型不为 4 时显示返回键
			if(Planner.plannedAction != null && Planner.plannedAction[0] != 4) {
				this.drawBottomButton((byte)3);
			}

			this.drawBottomButton((byte)6);
		} else if(GameData.menuState == 1) {
			// Mode 1 shows stats for the unit at cityIndexes[partyIndex], with weapon bonuses
			// taken from statTable[unit][stat][weaponLevel].
			byte weaponLevel = GameData.menuCursor2[GameData.cityIndexes[GameData.partyIndex]];
			this.graphics.drawImage(this.portraits[GameData.cityIndexes[GameData.partyIndex]], 40, 77, 20);
			this.graphics.drawImage(this.uiImages[31], 80 + 7, 75 - this.gameState.secondTick / 2 % 2, 33);
			this.graphics.drawImage(this.uiImages[32], 80 + 7, 124 + this.gameState.secondTick / 2 % 2, 17);
			this.graphics.setColor(2310230);
			this.drawShadowString(this.heroNames[GameData.cityIndexes[GameData.partyIndex]], 150, 85 - 3 - 5, 20, 2310230);
			this.graphics.drawImage(this.labelImages[10], 150, 108 - 6, 20);
			this.drawNumber((byte)0, GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]], 150 + 5 + this.labelImages[10].getWidth(), 108 - 3, true);
			this.graphics.drawImage(this.labelImages[11], 33 + 7, 155 - 8, 20);
			// Below level 20 the bar reads experience over the level threshold; at level 20 or
			// above it shows threshold over threshold as full.
			if(GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]] < 20) {
				this.drawNumberPair(GameData.cityStats[1][GameData.cityIndexes[GameData.partyIndex]], 
					GameData.levelThreshold(GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]]), 
					45 + this.labelImages[11].getWidth(), 156 - 6);
			} else {
				this.drawNumberPair(GameData.levelThreshold(GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]]), 
						GameData.levelThreshold(GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]]), 
					45 + this.labelImages[11].getWidth(), 156 - 6);
			}

			this.graphics.drawImage(this.labelImages[12], 33 + 7, 180 - 8, 20);
			this.drawNumber((byte)0, GameData.calcCost((byte)0, GameData.cityIndexes[GameData.partyIndex], GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]]), 45 + this.labelImages[12].getWidth(), 183 - 8, true);
			this.graphics.drawImage(this.labelImages[15], 145, 180 - 8, 20);
			this.drawNumber((byte)0, GameData.calcMoveRange(GameData.cityIndexes[GameData.partyIndex], GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]]), 150 + this.labelImages[15].getWidth(), 183 - 8, true);
			this.graphics.drawImage(this.labelImages[13], 40, 197, 20);
			// Attack shows the base value from statValue next to the weapon bonus from statTable
			// row 0. Defense below uses calcDefense with statTable row 1, and the value beside it
			// shows statTable row 2.
			this.drawNumberRatio(GameData.statValue((byte)0, GameData.cityIndexes[GameData.partyIndex], GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]]), GameData.statTable[GameData.cityIndexes[GameData.partyIndex]][0][weaponLevel], 45 + this.labelImages[13].getWidth(), 200);
			this.graphics.drawImage(this.labelImages[16], 145, 197, 20);
			this.drawSmallNumber2(GameData.statTable[GameData.cityIndexes[GameData.partyIndex]][2][weaponLevel], 150 + this.labelImages[16].getWidth(), 200);
			this.graphics.drawImage(this.labelImages[14], 40, 222, 20);
			this.drawNumberRatio(GameData.calcDefense(GameData.cityIndexes[GameData.partyIndex], GameData.cityStats[0][GameData.cityIndexes[GameData.partyIndex]]), GameData.statTable[GameData.cityIndexes[GameData.partyIndex]][1][weaponLevel], 45 + this.labelImages[14].getWidth(), 225);
			this.drawBottomButton((byte)2);
			this.drawBottomButton((byte)3);
		} else if(GameData.menuState != 2 && GameData.menuState != 3) {
			if(GameData.menuState == 4) {
				byte weaponLevel = GameData.menuCursor2[GameData.lastItem];
				this.drawShadowString(this.weaponNames[GameData.lastItem][weaponLevel], 120, 80, 17, 2310230);
				this.graphics.drawImage(this.labelImages[13], 50, 135, 20);
				// Mode 4 lists the weapon's three statTable values using number style 1 instead of
				// the style 0 used elsewhere.
				this.drawNumber((byte)1, GameData.statTable[GameData.lastItem][0][weaponLevel], 55 + this.labelImages[13].getWidth(), 135, true);
				this.graphics.drawImage(this.labelImages[14], 50, 165, 20);
				this.drawNumber((byte)1, GameData.statTable[GameData.lastItem][1][weaponLevel], 55 + this.labelImages[14].getWidth(), 168, true);
				this.graphics.drawImage(this.labelImages[16], 50, 195, 20);
				this.drawNumber((byte)1, GameData.statTable[GameData.lastItem][2][weaponLevel], 55 + this.labelImages[16].getWidth(), 198, true);
				this.drawPortraitSprites(GameData.lastItem, weaponLevel, 185, 235);
				this.drawBottomButton((byte)3);
			} else if(GameData.menuState == 5) {
				this.drawPanelBackground(135, 240, 50, (byte)0);
				this.drawShadowString("是否返回大地图？", 120, 145, 17, 2310230);
				this.drawBottomButton((byte)0);
				this.drawBottomButton((byte)1);
			} else if(GameData.menuState == 6) {
				this.drawPanelBackground(135, 240, 50, (byte)0);
				this.drawShadowString("点将结束,是否出征？", 120, 145, 17, 2310230);
				this.drawBottomButton((byte)6);
				this.drawBottomButton((byte)3);
			} else if(GameData.menuState == 7) {
				this.drawPanelBackground(135, 240, 50, (byte)2);
				this.drawShadowString("本教学战不可返回。", 120, 145, 17, 2310230);
				this.drawBottomButton((byte)6);
				this.drawBottomButton((byte)3);
			}
		} else {
			this.graphics.drawImage(this.buttonImages2[10], 50, 78 - 3, 20);
			// Centres the level image inside a 53 by 60 slot; the shift applies to the whole
			// difference, so an image 33 wide is offset by (53 - 33) >> 1 = 10 pixels.
			this.graphics.drawImage(this.buttonImages2[GameData.troopLevel], 50 + (53 - this.buttonImages2[GameData.troopLevel].getWidth() >> 1), 
								78 - 3 + (60 - this.buttonImages2[GameData.troopLevel].getHeight() >> 1), 20);
			this.graphics.drawImage(this.buttonImages2[GameData.troopLevel + 5], 118 + 10, 98 - 3, 20);
			this.graphics.drawImage(this.buttonImages2[11], 50, 148 - 3, 20);
			// 按当前值与上限的比例裁剪进度条
			this.graphics.setClip(32 + 40, 153, 113 * GameData.tempHp / GameData.troopCap, 13);
			this.graphics.drawImage(this.buttonImages2[12], 32 + 40, 153, 20);
			this.graphics.setClip(0, 0, 240, 320);
			// Left and right arrows anchored by vertical centre, bobbing outwards by one pixel in
			// turn.
			this.graphics.drawImage(this.uiImages[33], 8 + 40 - this.gameState.secondTick / 2 % 2, 157, 10);
			this.graphics.drawImage(this.uiImages[34], 170 + 40 + this.gameState.secondTick / 2 % 2, 157, 6);
			this.graphics.drawImage(this.labelImages[7], 10 + 40, 180, 20);
			this.drawNumberPair(GameData.tempHp, GameData.troopCap, 80 + 40, 181 + 2);
			this.graphics.drawImage(this.labelImages[23], 10 + 40, 200, 20);
			int cost = 0;
			// The cost is the missing troop count times levelTable[troopLevel][3] * moraleMul[0],
			// divided by levelTable[troopLevel][4] * moraleMul[1] with integer truncation. For
			// example, 40 missing with factors 3 * 1 / (2 * 1) gives 60. When hurt is false and
			// troops are at least tempHp, cost stays 0.
			if(GameData.hurt) {
				cost = (GameData.tempHp - GameData.battleResult) * GameData.levelTable[GameData.troopLevel][3] * GameData.moraleMul[0] / (GameData.levelTable[GameData.troopLevel][4] * GameData.moraleMul[1]);
			} else if(GameData.troops < GameData.tempHp) {
				cost = (GameData.tempHp - GameData.troops) * GameData.levelTable[GameData.troopLevel][3] * GameData.moraleMul[0] / (GameData.levelTable[GameData.troopLevel][4] * GameData.moraleMul[1]);
			}

			// A negative result, when the subtracted amount exceeds tempHp, is shown as 0.
			if(cost >= 0) {
				this.drawNumber((byte)0, cost, 120, 204 - 1, true);
			} else {
				this.drawNumber((byte)0, 0, 120, 204 - 1, true);
			}

			// Mode 2 adds the quick-fill key hint. Mode 3 instead overlays an insufficient-money
			// notice on the same recruiting bar.
			if(GameData.menuState == 2) {
				this.graphics.setColor(16711680);
				this.graphics.drawString("‘0’键直接招满", 120, 236 - 1, 17);
			} else {
				this.drawPanelBackground(135, 240, 50, (byte)0);
				this.drawShadowString("对不起,您的金钱不足！", 120, 145, 17, 2310230);
			}

			this.drawBottomButton((byte)2);
			this.drawBottomButton((byte)3);
		}

		this.drawStatusNumber();
		// In tutorial mode during battle, a hint box is drawn after everything else. Command row
		// 0, column 2 hands off to updateDialog instead of a fixed hint.
		if(GameData.mode == 3 && GameData.battleStarted) {
			if(GameData.commandRow == 0 && GameData.commandCol == 2) {
				updateDialog();
			} else {
				int lines;
				// A single-line hint uses a 50-pixel-high box, and longer hints get 30 pixels per
				// line, so 3 lines give 90.
				if((lines = this.countLines(this.hintMessages[GameData.commandRow][GameData.commandCol], 220)) == 1) {
					this.drawPanelBackground(107, 240, 50, (byte)2);
				} else {
					this.drawPanelBackground(107, 240, lines * 30, (byte)2);
				}

				this.drawColoredText(this.hintMessages[GameData.commandRow][GameData.commandCol], 10, 112 + 5, 220, 2310230, 16711680, 16711680);
			}
		}
	}

	/**
	 * Paints the pre-battle info screen for Planner.plannedAction: target city name and base
	 * morale, our party of heroes down one column, and the first candidate target down the other.
	 * The itemMenu value then chooses plain buttons, a two-option choice panel, or scrolling dialog
	 * text.
	 */
	private void paintPlayerInfo() {
		drawMenuScreen((byte)23, (byte)3);
		this.graphics.drawImage(this.cityNameImages[this.charMap[Planner.plannedAction[3]]], 128, 65, 17);
		this.graphics.drawImage(this.labelImages[20], 40, 85, 20);
		this.drawNumber((byte)0, GameData.getCost(Planner.plannedAction[3], (byte)0), 110, 88, true);
		this.graphics.drawImage(this.labelImages[21], 40, 105, 20);
		this.graphics.drawImage(this.labelImages[22], 140, 105, 20);
		// 按行动类型决定双方左右位置
		int ownX = 0;
		int enemyX = 0;
		if(Planner.plannedAction[0] == 1) {
			enemyX = 40;
			ownX = 140;
		} else if(Planner.plannedAction[0] == 4) {
			ownX = 40;
			enemyX = 140;
		}

		// Each party member takes a 50-pixel band: a terrain head image chosen through
		// terrainTable and the hero image centred in a 65-pixel column.
		for(byte idx = 0; idx < GameData.cityIndexes.length; ++idx) {
			this.graphics.drawImage(this.headImages[this.gameState.terrainTable[GameData.cityIndexes[idx]]], ownX, 125 + 50 * idx, 20);
			this.graphics.drawImage(this.heroImages[GameData.cityIndexes[idx]], ownX + (65 - this.heroImages[GameData.cityIndexes[idx]].getWidth() >> 1), 160 + 50 * idx, 20);
		}

		this.graphics.drawImage(this.buttonImages2[GameData.troopLevel + 5], ownX, 227, 20);
		this.graphics.drawImage(this.labelImages[25], ownX, 250, 20);
		this.drawNumber((byte)0, GameData.battleTroops, ownX + 37, 253, true);
		this.graphics.drawImage(this.headImages[this.gameState.terrainTable[GameData.candidateTargets[0]]], enemyX, 125, 20);
		this.graphics.drawImage(this.heroImages[GameData.candidateTargets[0]], enemyX + (65 - this.heroImages[GameData.candidateTargets[0]].getWidth() >> 1), 160, 20);
		// The enemy column uses bonusLevel for its level image and shows GameData.damage in the
		// slot where our side shows battleTroops.
		this.graphics.drawImage(this.buttonImages2[GameData.bonusLevel + 5], enemyX, 227, 20);
		this.graphics.drawImage(this.labelImages[25], enemyX, 250, 20);
		this.drawNumber((byte)0, GameData.damage, enemyX + 37, 253, true);
		byte option;
		if(this.gameState.itemMenu == 0) {
			this.drawBottomButton((byte)2);
			this.drawBottomButton((byte)3);
			this.drawStatusNumber();
		} else if(this.gameState.itemMenu == 1) {
			// Option labels for the choice panel, indexes into buttonImages; itemSub is the
			// highlighted option, rows 35 pixels apart.
			byte[] options = new byte[]{15, 16};
			this.drawSidePanel(120, 125, 80);

			for(option = 0; option < 2; ++option) {
				if(option == this.gameState.itemSub) {
					this.drawSelector(120, 135 + 35 * option, (byte)1, true);
				} else {
					this.drawSelector(120, 135 + 35 * option, (byte)0, false);
				}

				this.graphics.drawImage(this.buttonImages[options[option]], 120, 141 + 35 * option, 17);
			}

			this.drawBottomButton((byte)2);
			this.drawBottomButton((byte)3);
			this.drawStatusNumber();
		} else if(this.gameState.itemMenu == 2) {
			// In mode 2 no buttons or status number are drawn; only the scrolling text area is
			// shown.
			bossTimer = this.drawWrappedText(dialogText, savedValue, 10, 260, 220, 2752767, 16711680, 2310230);
		}

		// This repeats the detail panel's tutorial hint overlay, without the special case for row
		// 0, column 2.
		if(GameData.mode == 3 && GameData.battleStarted) {
			int lines;
			if((lines = this.countLines(this.hintMessages[GameData.commandRow][GameData.commandCol], 220)) == 1) {
				this.drawPanelBackground(107, 240, 50, (byte)2);
			} else {
				this.drawPanelBackground(107, 240, lines * 30, (byte)2);
			}

			this.drawColoredText(this.hintMessages[GameData.commandRow][GameData.commandCol], 10, 112 + 5, 220, 2310230, 16711680, 16711680);
		}

	}

    /*
     * Draws the game's menu and info screens on a MIDP Canvas and manages the weapon sprite sheets
     * those screens use. Each draw method paints through the shared graphics field. Several of them
     * use the 240x320 screen size directly, both in their coordinates and when they reset the clip.
     * Scroll offsets for long text live in the level and frameCount fields, which carry over between
     * repaints. setCityDescription must run before menu state 0 shows cityText, and loadWeaponImages
     * must fill the static imageBank before drawPortraitSprites draws from it.
     */
    /**
     * Pixel step for one text line. It sets the scroll limits in drawOfficerList and
     * drawMenuByState and is also the value the scroll offsets wrap back to.
     */
    int lineHeight;
    int stateValue;
    /**
     * drawPortraitSprites picks a row with the weapon frame set and a column with secondTick,
     * which yields an effect layout index. For example, frame set 2 at tick 7 gives 7 % 4 = 3, so
     * the index is 10.
     */
    private byte[][] buttonMap = {{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}, {12, 13, 14, 15}};
    /**
     * Indexed by weapon type 0 to 5; each part is {spriteRects row, drawSprite flag, x offset from
     * 185, y offset from y}. For example, type 0 draws rect 5 at (168, y-39) and rect 6 at (186,
     * y-53).
     */
    private byte[][][] frameLayouts = {{{5, 6, -17, -39}, {6, 5, 1, -53}}, {{4, 0, -13, -77}}, {{0, 0, -11, -104}},
            {{1, 0, -16, -94}}, {{2, 5, 10, -96}}, {{3, 0, -13, -97}}};
    /**
     * Static, so it is shared by every Display. It is indexed [weapon type][frame set], and
     * loadWeaponImages fills only the two rows that belong to the current chapter.
     */
    private static Image[][] imageBank;
    /**
     * Scroll offset for the officer description text in drawOfficerList; it is kept between
     * frames.
     */
    protected int level;
    private String cityText;
    /**
     * Scroll offset for cityText in menu state 0. setCityDescription resets it whenever the text
     * changes.
     */
    private int frameCount;
    private Image[] skillImages;
    private Image[] panelImages;
    private Image[] frameImages;

    private void drawCityInfo() {
        drawMenuScreen((byte) 23, (byte) -1);
        graphics.drawImage(cityNameImages[charMap[Planner.plannedAction[3]]], 128, 70, 17);
        byte[] leftUnits = null;
        byte[] rightUnits = null;
        int leftValue = 0;
        int leftMax = 0;
        int rightValue = 0;
        int rightMax = 0;
        // For action 1, the single candidate target goes on the left with damage and atkValue, and
        // cityIndexes go on the right with morale and hp. Action 4 swaps the two sides.
        if (Planner.plannedAction[0] == 1) {
            leftUnits = new byte[]{GameData.candidateTargets[0]};
            rightUnits = GameData.cityIndexes;
            leftValue = GameData.damage;
            leftMax = GameData.atkValue;
            rightValue = GameData.battleTroops;
            rightMax = GameData.troopCap;
        } else if (Planner.plannedAction[0] == 4) {
            leftUnits = GameData.cityIndexes;
            rightUnits = new byte[]{GameData.candidateTargets[0]};
            rightValue = GameData.damage;
            rightMax = GameData.atkValue;
            leftValue = GameData.battleTroops;
            leftMax = GameData.troopCap;
        }

        // A max of zero or less becomes 100, so the bar width division below never divides by
        // zero.
        if (leftMax <= 0) {
            leftMax = 100;
        }

        if (rightMax <= 0) {
            rightMax = 100;
        }

        graphics.drawImage(labelImages[21], 45, 92, 20);

        byte index;
        for (index = 0; index < leftUnits.length; ++index) {
            // Hero portraits sit 43 px apart starting at x 115, in the row beside the label.
            graphics.drawImage(heroImages[leftUnits[index]], 115 + index * 43, 93, 20);
        }

        graphics.drawImage(labelImages[25], 45, 114, 20);
        drawNumber((byte) 0, leftValue, 82, 117, true);
        graphics.drawImage(buttonImages2[11], 45, 136, 20);
        // The clip width shows only part of the 113 px bar image. For example, value 30 with max
        // 60 gives 30*113/60 = 56 px.
        graphics.setClip(67, 144, leftValue * 113 / leftMax, 13);
        graphics.drawImage(buttonImages2[12], 67, 144, 20);
        // Restores the full-screen clip; otherwise every later draw would be cut to the bar
        // rectangle.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(labelImages[22], 45, 168, 20);

        for (index = 0; index < rightUnits.length; ++index) {
            graphics.drawImage(heroImages[rightUnits[index]], 115 + index * 43, 169, 20);
        }

        graphics.drawImage(labelImages[25], 45, 190, 20);
        drawNumber((byte) 0, rightValue, 82, 193, true);
        graphics.drawImage(buttonImages2[11], 45, 212, 20);
        graphics.setClip(67, 220, rightValue * 113 / rightMax, 13);
        graphics.drawImage(buttonImages2[12], 67, 220, 20);
        graphics.setClip(0, 0, 240, 320);
        // The wrapped dialog is drawn only when text is set and the active flag is on, and its
        // return value is stored in bossTimer.
        if (dialogText != null && active) bossTimer = drawWrappedText(dialogText, savedValue, 10, 260, 220, 2752767, 16711680, 2310230);
    }

    private void drawPortraitSprites(byte weaponType, byte levelIndex, int x, int y) {
        byte frameSet = Battle.weaponFrameByLevel[levelIndex];
        // The animation frame cycles with secondTick modulo the row length. For example, tick 10
        // with a 4-entry row gives frame 2.
        byte frame = (byte) (gameState.secondTick % buttonMap[frameSet].length);

        // 先绘制武器特效帧，再绘制武器图块
        int part;
        // Each effect part reads a rect row through its element 0, using entries 1 to 4 of that
        // row, then a flag and x/y offsets. It draws from bannerImages[0], so loadWeaponImages
        // must have run first.
        for (part = 0; part < effectLayouts[buttonMap[frameSet][frame]].length; ++part) {
            spriteDrawer.drawRegionTransformed(bannerImages[0], effectRects[effectLayouts[buttonMap[frameSet][frame]][part][0]][1], effectRects[effectLayouts[buttonMap[frameSet][frame]][part][0]][2], effectRects[effectLayouts[buttonMap[frameSet][frame]][part][0]][3], effectRects[effectLayouts[buttonMap[frameSet][frame]][part][0]][4], effectLayouts[buttonMap[frameSet][frame]][part][1], 185 + effectLayouts[buttonMap[frameSet][frame]][part][2], y + effectLayouts[buttonMap[frameSet][frame]][part][3]);
        }

        // Reads imageBank[weaponType][frameSet], which is null unless the current chapter loaded
        // that weapon type.
        for (part = 0; part < frameLayouts[weaponType].length; ++part) {
            spriteDrawer.drawRegionTransformed(imageBank[weaponType][frameSet], spriteRects[frameLayouts[weaponType][part][0]][0], spriteRects[frameLayouts[weaponType][part][0]][1], spriteRects[frameLayouts[weaponType][part][0]][2], spriteRects[frameLayouts[weaponType][part][0]][3], frameLayouts[weaponType][part][1], 185 + frameLayouts[weaponType][part][2], y + frameLayouts[weaponType][part][3]);
        }
    }

    protected final void loadWeaponImages() {
        // Loads only while the static bank is empty, so chapter changes take effect only after
        // releaseWeaponImages. Chapters 0/3 load types 0 and 1, 1/4 load types 2 and 3, and 2/5
        // load types 4 and 5, each with Battle.maxLevel frames. Any other chapter leaves all rows
        // null.
        if (imageBank == null) {
            imageBank = new Image[6][];
            switch (GameData.chapter) {
                case 0:
                case 3:
                    imageBank[0] = ArrayUtil.loadImages("/weapon/0", Battle.maxLevel);
                    imageBank[1] = ArrayUtil.loadImages("/weapon/1", Battle.maxLevel);
                    break;
                case 1:
                case 4:
                    imageBank[2] = ArrayUtil.loadImages("/weapon/2", Battle.maxLevel);
                    imageBank[3] = ArrayUtil.loadImages("/weapon/3", Battle.maxLevel);
                    break;
                case 2:
                case 5:
                    imageBank[4] = ArrayUtil.loadImages("/weapon/4", Battle.maxLevel);
                    imageBank[5] = ArrayUtil.loadImages("/weapon/5", Battle.maxLevel);
            }
        }
        // A single image that drawPortraitSprites uses as the effect sheet through
        // bannerImages[0].
        if (bannerImages == null) bannerImages = ArrayUtil.loadImages("/weapon/weaponTeXiao", 1);
    }

    protected final void releaseWeaponImages() {
        // Nulls each image before dropping the array, then calls ArrayUtil.releaseImages once per
        // freed array. Once both fields are null, a repeated call does nothing.
        if (imageBank != null) {
            for (short i = 0; i < imageBank.length; ++i) {
                if (imageBank[i] != null) {
                    for (short j = 0; j < imageBank[i].length; ++j) imageBank[i][j] = null;
                }
            }
            imageBank = null;
            ArrayUtil.releaseImages();
        }
        if (bannerImages != null) {
            for (short i = 0; i < bannerImages.length; ++i) bannerImages[i] = null;
            bannerImages = null;
            ArrayUtil.releaseImages();
        }
    }

    private void drawOfficerList() {
        drawMenuScreen((byte) 21, (byte) 4);
        byte first;
        // The first visible row is bagCursor minus bagSub, clamped to 0. Five rows show at most.
        // For example, with 9 entries and first 3, 9-3 = 6 > 5 gives last 8; with first 4, last
        // stays 9.
        if ((first = (byte) (GameData.bagCursor - GameData.bagSub)) < 0) first = 0;
        byte last;
        if ((last = (byte) GameData.bagList.length) - first > 5) last = (byte) (first + 5);
        else if (last == 0) last = (byte) 1;
        if (GameData.bagList.length > 0) {
            for (byte row = first; row < last; ++row) {
                // A negative bagList entry is an empty slot and is drawn as "(空)". The badge
                // appears only for a filled slot with a nonzero lootTable entry.
                if (GameData.bagList[row] >= 0 && gameState.lootTable[GameData.bagList[row]] != 0)
                    graphics.drawImage(badgeImages[22], 77, 75 + 30 * (row - first) + 3, 24);

                // Rows are 30 px apart starting at y 75. Only the cursor row gets the highlighted
                // selector.
                if (row == GameData.bagCursor) {
                    drawSelector(120, 75 + 30 * (row - first), (byte) 1, true);
                } else {
                    drawSelector(120, 75 + 30 * (row - first), (byte) 0, false);
                }
                if (GameData.bagList[row] >= 0) {
                    graphics.drawImage(uiImages[27], 160, 75 + 30 * (row - first), 20);
                    drawSmallNumber(GameData.cityStats[0][GameData.bagList[row]], 160, 75 + 30 * (row - first));
                    drawShadowString(heroNames[GameData.bagList[row]], 120, 75 + 30 * (row - first) + 3, 17, 2310230);
                } else {
                    drawShadowString("(空)", 120, 75 + 30 * (row - first) + 3, 17, 2310230);
                }
            }
        }

        if (GameData.bagList.length > 1) {
            // The up and down arrows move 1 px as secondTick/2 % 2 switches between 0 and 1 every
            // two ticks.
            graphics.drawImage(uiImages[31], 120, 73 - gameState.secondTick / 2 % 2, 33);
            graphics.drawImage(uiImages[32], 120, 225 + gameState.secondTick / 2 % 2, 17);
        }

        drawPanelBackground(235, 240, 55, (byte) 0);
        // Cursor 0 is the "no officer" choice, so it shows fixed text instead of a hero
        // description.
        if (GameData.bagCursor == 0) {
            drawColoredText("不带领副将。", 20, 240, 200, 2310230, 0, 0);
        } else {
            int offset = 0;
            graphics.setClip(20, 239, 200, 47);
            // 文字超过两行时循环滚动
            int lineCount;
            // The text is drawn at 286 - level inside a 47 px clip. With two lines or fewer, level
            // stays at 47, which puts the text at the clip top, y 239. With more lines, level
            // grows by one each frame up to lineCount*lineHeight+47 and then wraps to lineHeight.
            // For example, with lineHeight 20 and 4 lines, it climbs to 127.
            if ((lineCount = drawColoredText(SkillEffects.fullDescription(GameData.bagList[GameData.bagCursor]), 20, 286 - level, 200, 2310230, 0, 0)) <= 2) {
                level = 47;
            } else if (level < lineCount * lineHeight + 47) {
                ++level;
            } else {
                level = lineHeight;
            }

            graphics.setClip(0, 0, 240, 320);
        }

        if (GameData.mode == 3 && GameData.battleStarted) {
            int hintLines;
            // The hint panel is 50 px tall for one line, otherwise 30 px per line. It appears only
            // in mode 3 once the battle has started.
            if ((hintLines = countLines(hintMessages[GameData.commandRow][GameData.commandCol], 220)) == 1) {
                drawPanelBackground(110, 240, 50, (byte) 2);
            } else {
                drawPanelBackground(110, 240, hintLines * 30, (byte) 2);
            }
            drawColoredText(hintMessages[GameData.commandRow][GameData.commandCol], 10, 120, 220, 2310230, 16711680, 16711680);
        }
        drawBottomButton((byte) 2);
        drawBottomButton((byte) 3);
        drawStatusNumber();
    }

    private void drawMenuByState() {
        drawHud();
        switch (GameData.menuAction) {
            case 0:
                if (GameData.mode == 3 && GameData.battleStarted) {
                    int hintLines;
                    // Command row 13 places the hint panel at y 107 instead of 130.
                    if (GameData.commandRow == 13) {
                        if ((hintLines = countLines(hintMessages[GameData.commandRow][GameData.commandCol], 220)) == 1) {
                            drawPanelBackground(107, 240, 50, (byte) 2);
                        } else {
                            drawPanelBackground(107, 240, hintLines * 30, (byte) 2);
                        }
                        drawColoredText(hintMessages[GameData.commandRow][GameData.commandCol], 10, 117, 220, 2310230, 16711680, 16711680);
                    } else {
                        if ((hintLines = countLines(hintMessages[GameData.commandRow][GameData.commandCol], 220)) == 1) {
                            drawPanelBackground(130, 240, 50, (byte) 2);
                        } else {
                            drawPanelBackground(130, 240, hintLines * 30, (byte) 2);
                        }
                        drawColoredText(hintMessages[GameData.commandRow][GameData.commandCol], 10, 140, 220, 2310230, 16711680, 16711680);
                    }
                } else {
                    drawPanelBackground(230, 240, 60, (byte) 0);
                    int offsetX = 0;
                    int offsetY = 0;
                    graphics.setClip(20, 234, 200, 52);
                    // 文字超过两行时循环滚动
                    int lineCount;
                    // Uses the same scrolling scheme as drawOfficerList, but with frameCount and a
                    // 52 px clip starting at y 234.
                    if ((lineCount = drawColoredText(cityText, 20, 286 - frameCount, 200, 2310230, 0, 0)) <= 2) {
                        frameCount = 52;
                    } else if (frameCount < lineCount * lineHeight + 52) {
                        ++frameCount;
                    } else {
                        frameCount = lineHeight;
                    }

                    graphics.setClip(0, 0, 240, 320);
                }
                drawBottomButton((byte) 5);
                drawBottomButton((byte) 4);
                break;
            case 1: {
                // The items are 35 px apart and centred vertically: the top is (320 - n*35) >> 1,
                // since minus binds tighter than the shift. For example, 4 items give a top of 90
                // with selectors at 100, 135 and so on.
                drawSidePanel(120, 320 - Sensor.menuIds.length * 35 >> 1, Sensor.menuIds.length * 35 + 10);
                for (byte item = 0; item < Sensor.menuIds.length; ++item) {
                    if (item == GameData.menuSelect) {
                        drawSelector(120, (320 - Sensor.menuIds.length * 35 >> 1) + 10 + item * 35, (byte) 1, true);
                    } else {
                        drawSelector(120, (320 - Sensor.menuIds.length * 35 >> 1) + 10 + item * 35, (byte) 0, false);
                    }
                    byte iconIndex = Sensor.menuIds[item];
                    // Menu id 8 reuses icon 4.
                    if (iconIndex == 8) iconIndex = 4;
                    graphics.drawImage(Sensor.menuIcons[iconIndex], 120, (320 - Sensor.menuIds.length * 35 >> 1) + 16 + item * 35, 17);
                }

                if (GameData.mode == 3 && GameData.battleStarted) {
                    int hintLines;
                    if ((hintLines = countLines(hintMessages[GameData.commandRow][GameData.commandCol], 220)) == 1) {
                        drawPanelBackground(115, 240, 50, (byte) 2);
                    } else {
                        drawPanelBackground(115, 240, hintLines * 30, (byte) 2);
                    }
                    drawColoredText(hintMessages[GameData.commandRow][GameData.commandCol], 10, 125, 220, 2310230, 16711680, 16711680);
                }
                drawBottomButton((byte) 2);
                drawBottomButton((byte) 3);
            }
            break;
            case 2:
                drawPanelBackground(95, 240, 130, (byte) 0);
                drawColoredText("有主将等级达到兵力升级要求，兵种是否升级？|升级兵力可使士兵在兵战中威力更强。", 10, 105, 220, 2310230, 16711680, 16711680);
                drawBottomButton((byte) 0);
                drawBottomButton((byte) 1);
                break;
            case 3:
                drawPanelBackground(125, 240, 70, (byte) 0);
                drawColoredText("可在*右软键#的*内政#菜单中选择兵种升级。", 10, 135, 220, 2310230, 16711680, 16711680);
                drawBottomButton((byte) 3);
        }
    }

    protected final void setCityDescription(byte cityId) {
        // Restarts the scroll for the new text. Menu state 0 then pins it at 52 if the text fits
        // in two lines.
        this.frameCount = lineHeight;
        Unit owner;
        // A city with no group gets the empty-city text, and a city owned by activeGroup gets the
        // fort text. Any other owner's name is read from heroNames at that group's index.
        if ((owner = GameData.findGroupOf(cityId)) != null) {
            if (owner.equals(GameData.activeGroup)) {
                cityText = "山寨，剿灭山寨有机会招降其寨主！";
            } else {
                Object holder = null;
                String weaponText = "";
                String description = null;
                // Cities 9, 4, 16, 37 and 21 have fixed descriptions. A city with priceTable 1700
                // picks one of two texts at 50% odds on every call, and all others show only the
                // owner.
                if (cityId == 9) description = "长安，现属" + GameData.heroNames[GameData.indexOfGroup(owner)] + "，汉朝旧都，辉煌一时。";
                else if (cityId == 4) description = "成都，现属" + GameData.heroNames[GameData.indexOfGroup(owner)] + "，蜀地重镇，物产丰富，易守难攻。";
                else if (cityId == 16) description = "洛阳，现属" + GameData.heroNames[GameData.indexOfGroup(owner)] + "，东汉旧都，乃中原第一城！";
                else if (cityId == 37) description = "建业，现属" + GameData.heroNames[GameData.indexOfGroup(owner)] + "，东吴新都，坐拥江滨，气势不凡！";
                else if (cityId == 21) description = "许昌，现属" + GameData.heroNames[GameData.indexOfGroup(owner)] + "，曹氏迁都至此，如今堪比洛阳！";
                else if (GameData.priceTable[cityId] == 1700) {
                    if (ArrayUtil.random(100) < 50) description = cityNames[cityId] + "，现属" + GameData.heroNames[GameData.indexOfGroup(owner)] + "，地处交通要道，乃兵家必争之地！";
                    else description = cityNames[cityId] + "，现属" + GameData.heroNames[GameData.indexOfGroup(owner)] + "，军事重镇，必有重兵把守。";
                } else {
                    description = cityNames[cityId] + "，现属" + GameData.heroNames[GameData.indexOfGroup(owner)] + "。";
                }

                // buildDescription fills eventPairs, which is read as pairs that index
                // weaponNames. Length 4 names two weapons; any other nonzero length names only the
                // first pair.
                gameState.buildDescription(cityId);
                if (gameState.eventPairs.length > 0) {
                    if (gameState.eventPairs.length == 4) {
                        weaponText = "此城还藏有绝世武器，" + weaponNames[gameState.eventPairs[0]][gameState.eventPairs[1]] + "、" + weaponNames[gameState.eventPairs[2]][gameState.eventPairs[3]] + "。";
                    } else {
                        weaponText = "此城还藏有一绝世武器，" + weaponNames[gameState.eventPairs[0]][gameState.eventPairs[1]] + "。";
                    }
                }
                cityText = description + weaponText;
            }
        } else {
            cityText = "此城现为空城！";
        }

    }


    private void drawSoldierMenu() {
        drawMenuScreen((byte) 20, (byte) 17);
        // The detail view needs mode 0 with the menu shown; otherwise a pause screen is drawn.
        if (GameData.mode == 0 && menuVisible) {
            // The last two rows share label 14 and show equipSlots[0] and equipSlots[1].
            byte[] labels = {11, 12, 13, 14, 14};
            graphics.drawImage(portraits[GameData.lastItem], 37, 115, 36);
            graphics.setColor(2310230);
            for (byte row = 0; row < labels.length; ++row) {
                drawSlider(120, 120 + row * 30, 166, (byte) 0, false);
                drawWordImage(labels[row], 49, 120 + row * 30 + 5, 20);
                if (row == 0) {
                    graphics.drawImage(uiImages[27], 203, 120 + row * 30, 20);
                    drawSmallNumber(Battle.activeActor.timer, 203, 120 + row * 30);
                    drawShadowString(heroNames[Battle.activeActor.spareByte], 107, 120 + row * 30 + 5, 20, 2310230);
                } else if (row == 1) {
                    drawNumber((byte) 0, Battle.activeActor.energy, 107, 120 + row * 30 + 8, true);
                } else if (row == 2) {
                    drawShadowString(weaponNames[Battle.activeActor.spareByte][Battle.activeActor.spareC4], 107, 120 + row * 30 + 5, 20, 2310230);
                } else {
                    graphics.drawImage(uiImages[27], 203, 120 + row * 30, 20);
                    // A negative slot leaves the row blank. A slot holding the active actor's own
                    // spareByte shows currentTile's hero instead.
                    if (GameData.equipSlots[row - 3] >= 0) {
                        if (GameData.equipSlots[row - 3] == Battle.activeActor.spareByte) {
                            drawSmallNumber(GameData.cityStats[0][GameData.currentTile], 203, 120 + row * 30);
                            drawShadowString(heroNames[GameData.currentTile], 107, 120 + row * 30 + 5, 20, 2310230);
                        } else {
                            drawSmallNumber(GameData.cityStats[0][GameData.equipSlots[row - 3]], 203, 120 + row * 30);
                            drawShadowString(heroNames[GameData.equipSlots[row - 3]], 107, 120 + row * 30 + 5, 20, 2310230);
                        }
                    }
                }
            }
        } else {
            drawTopBar();
            graphics.setColor(0);
            graphics.drawString("暂停", 120, 136, 17);
            drawBottomButton((byte) 3);
        }
        drawBottomButton((byte) 3);
    }

    protected static void resetState() {
        // These are static fields, so the reset affects every Display instance.
        Display.initialized = true;
        Display.gameMode = 0;
    }

    /*
     * Draws the battle-screen overlays on a MIDP canvas: phase banners, hit counters, timed effect
     * sequences, role clouds, backdrop animations and small moving particles. Each draw method reads
     * shared static state from GameData, Battle and SkillEffects. The timed sequences also advance a
     * GameData step counter themselves, so each must run once per frame, after the load method that
     * provides its images. Image sets load lazily and are dropped by matching release methods, which
     * null every element and then call ArrayUtil.releaseImages. Particles live in damageGrid:
     * spawnParticle fills a free slot and updateParticles moves active slots toward targets taken from
     * SkillEffects.skillBounds.
     */

  /**
   * Used only for the mirrored-side draws, always with 2 and anchor 20 (TOP|LEFT) or 24
   * (TOP|RIGHT).
   */
  SpriteDrawer spriteDrawer = new SpriteDrawer();

  private byte heroIndex;

  private Image[] bossImages;

  /**
   * Four slots for the countdown banners. loadEffectImages allocates the array and
   * drawPhaseOverlay fills one slot at a time, so that load must run before phase 4 is drawn.
   */
  private Image[] effectImages;

  /**
   * Cached once chosen. drawPhaseOverlay picks a new result image only while this is null.
   */
  Image fightResultImage;

  /**
   * Number of frames after step 11 in which drawTurnEffects plays combat effects.
   */
  static byte shakeLevel;

  /**
   * Passed with cloudImages as the last drawTileSprite argument by drawBackdrop.
   */
  private short[][] layerOffsets = { { 0, 80, 80, 79, 79 }, { 0, 0, 80, 79, 79 }, { 0, 80, 0, 79, 80 }, { 0, 0, 0, 79, 79 } };

  private Image[] cloudImages;

  private Image[] enemyCloudImages;

  /**
   * Maps the four drawTurnSprites steps to comboTable frames 0, 1, 2, 2, so the last frame shows
   * twice.
   */
  private byte[] directionTable = new byte[] { 0, 1, 2, 2 };

  private Image[] auxImagesS;

  /**
   * Next target index for a positive particle type that has no live particle of the same type.
   */
  byte attackPhase;

  /**
   * Next target index for a particle type of zero or below that has no live particle of the same
   * type.
   */
  byte missCount;

  private Image[] arrowImages;

  /**
   * Draws the overlay for the current GameData.action2 phase; phases not listed draw nothing.
   */
  private void drawPhaseOverlay() {
    switch (GameData.action2) {
    case 1:
    case 10:
      updateDialog();
      break;
    case 2:
      // Records the index before updateDialog so the code can tell whether the dialog advanced
      // this frame.
      heroIndex = dialogIndex;
      updateDialog();

      // Moves are spawned only on the frame the dialog advances, so each entry's moves appear
      // once. One move spawns at x 120 and two at x 90 and 150; any beyond two are not spawned.
      if (dialogIndex > heroIndex) {
        byte moveCount;

        if ((moveCount = (byte) SkillEffects.skillInputs[SkillEffects.triggeredSkills[dialogIndex]].length) > 0) {
          if (moveCount == 1) {
            spawnParticle(SkillEffects.skillInputs[SkillEffects.triggeredSkills[dialogIndex]][0], 120, 210);
          } else {
            spawnParticle(SkillEffects.skillInputs[SkillEffects.triggeredSkills[dialogIndex]][0], 90, 210);
            spawnParticle(SkillEffects.skillInputs[SkillEffects.triggeredSkills[dialogIndex]][1], 150, 210);
          }
        }

        break;
      }
      break;

    // battleCounter 0–4 shows banner 0, 5–9 banner 1 and 10–14 banner 2, each sliding down 2 px
    // per tick from y 160; 15–19 shows banner 3 fixed at y 190. For example, counter 7 draws
    // banner 1 at 160 + 2*2 = 164, anchored HCENTER|BOTTOM.
    case 4:
      if (GameData.battleCounter < 5) {
        if (effectImages[0] == null) {
          effectImages[0] = ArrayUtil.loadImage("/ready/0.png");
        }

        graphics.drawImage(effectImages[0], 120, 160 + 2 * GameData.battleCounter, 33);
      } else if (GameData.battleCounter < 10) {
        // The previous banner is dropped before the next one loads, so at most one is held at a
        // time.
        effectImages[0] = null;
        ArrayUtil.releaseImages();

        if (effectImages[1] == null) {
          effectImages[1] = ArrayUtil.loadImage("/ready/1.png");
        }

        graphics.drawImage(effectImages[1], 120, 160 + 2 * (GameData.battleCounter - 5), 33);
      } else if (GameData.battleCounter < 15) {
        effectImages[1] = null;
        ArrayUtil.releaseImages();

        if (effectImages[2] == null) {
          effectImages[2] = ArrayUtil.loadImage("/ready/2.png");
        }

        graphics.drawImage(effectImages[2], 120, 160 + 2 * (GameData.battleCounter - 10), 33);
      } else if (GameData.battleCounter < 20) {
        effectImages[2] = null;
        ArrayUtil.releaseImages();

        if (effectImages[3] == null) {
          effectImages[3] = ArrayUtil.loadImage("/ready/3.png");
        }

        graphics.drawImage(effectImages[3], 120, 190, 33);
      } else {
        effectImages[3] = null;
        ArrayUtil.releaseImages();

        // Past 19 no banner is drawn. The full-screen fill happens only when the counter is
        // exactly 20, giving a one-frame flash.
        if (GameData.battleCounter == 20) {
          graphics.setColor(15595519);
          graphics.fillRect(0, 0, 240, 320);
        }
      }
      break;

    case 7:
      // The result image is chosen once, on the first frame with fightResultImage null.
      if (!Battle.activeActor.wasSolid) {
        if (fightResultImage == null) {
          for (byte actorIdx = 0; actorIdx < Battle.partyActors.length; actorIdx++) {
            // Matches the fighter by spareByte. The opponent gets image 3 only if it is at least
            // equal in both hp and energy; falling short on either gives 2.
            if (gameState.battleModel.opponent.spareByte == Battle.partyActors[actorIdx].spareByte) {
              if (gameState.battleModel.opponent.hp >= Battle.partyActors[actorIdx].hp
                  && gameState.battleModel.opponent.energy >= Battle.partyActors[actorIdx].energy) {

                fightResultImage = ArrayUtil.loadImage("/fightResult/3.png");

              } else {
                fightResultImage = ArrayUtil.loadImage("/fightResult/2.png");
              }

              break;
            }
          }
        }
      } else if (fightResultImage == null) {
        for (byte actorIdx = 0; actorIdx < Battle.enemyActors.length; actorIdx++) {
          // Same rule for the active actor against the matching enemy: image 1 if it is at least
          // equal in both values, otherwise 0.
          if (Battle.enemyActors[actorIdx].spareByte == Battle.activeActor.spareByte) {
            if (Battle.activeActor.hp >= Battle.enemyActors[actorIdx].hp
                && Battle.activeActor.energy >= Battle.enemyActors[actorIdx].energy) {
              fightResultImage = ArrayUtil.loadImage("/fightResult/1.png");

            } else {
              fightResultImage = ArrayUtil.loadImage("/fightResult/0.png");
            }

            break;
          }
        }
      }

      graphics.drawImage(fightResultImage, 120, 190, 33);
      break;

    case 11:
      int height;

      // The panel height follows the wrapped line count: one line gets a fixed 50 px, and n lines
      // get 30*n, so three lines give 90.
      if ((height = countLines(hintMessages[GameData.commandRow][GameData.commandCol], 220)) == 1) // 220 windowW-20
      {
        drawPanelBackground(110, 240, 50, (byte) 2);
      } else {
        drawPanelBackground(110, 240, height * 30, (byte) 2);
      }

      drawColoredText(hintMessages[GameData.commandRow][GameData.commandCol],
          10,
          120,
          220,
          2310230,
          16711680,
          16711680);
      break;
    }
  }

  /**
   * Each set loads only while null, so calling this again does not reload the images. The popup
   * reset and the countdown-slot allocation run on every call.
   */
  protected final void loadEffectImages() {
    if (hitImages == null) {
      hitImages = ArrayUtil.loadImages("/hitImage", 13);
    }

    if (buttonImages4 == null) {
      buttonImages4 = ArrayUtil.loadImages("/hitImage1", 12);
    }

    if (bossImages == null) {
      bossImages = ArrayUtil.loadImages("/damageImage", 20);
    }

    for (int idx = 0; idx < damagePopups.length; idx++) {
      damagePopups[idx][0] = 0;
    }

    if (effectImages == null) {
      effectImages = new Image[4];
    }
  }

  /**
   * Every element is nulled before its array is dropped, and releaseImages runs after each set
   * that was present.
   */
  protected final void releaseEffectImages() {
    if (hitImages != null) {
      for (byte idx = 0; idx < hitImages.length; idx++) {
        hitImages[idx] = null;
      }

      hitImages = null;
      ArrayUtil.releaseImages();
    }

    if (buttonImages4 != null) {
      for (byte idx = 0; idx < buttonImages4.length; idx++) {
        buttonImages4[idx] = null;
      }

      buttonImages4 = null;
      ArrayUtil.releaseImages();
    }

    if (bossImages != null) {
      for (byte idx = 0; idx < bossImages.length; idx++) {
        bossImages[idx] = null;
      }

      bossImages = null;
      ArrayUtil.releaseImages();
    }

    if (effectImages != null) {
      for (byte idx = 0; idx < effectImages.length; idx++) {
        effectImages[idx] = null;
      }

      effectImages = null;
      ArrayUtil.releaseImages();
    }
  }

  /**
   * Draws two hit counters from the comboCount values: the opponent's on the left, the active actor's
   * on the right. Index 12 is the banner, 0–9 are digits, 10 is a suffix and 11 replaces the
   * number.
   */
  private void drawHealthBars() {
    if (gameState.battleModel.opponent.comboCount > 0) {
      graphics.drawImage(hitImages[12], 0, 100, 20);
      // Hundreds digit. For comboCount 123: digit 1, then 123%100/10 = 2 and 123%100%10 = 3; the
      // three-digit layout covers 100–999.
      byte digit = (byte)(gameState.battleModel.opponent.comboCount / 100);
      Image[] imgN = null;

      // A limit below 2 selects the buttonImages4 digit set, otherwise hitImages.
      if (gameState.battleModel.opponent.limit < 2) {
        imgN = buttonImages4;
      } else {
        imgN = hitImages;
      }

      // When the other fighter's hitFlag is 2, image 11 replaces the number entirely.
      if (Battle.activeActor.hitFlag == 2) {
        graphics.drawImage(imgN[11], 55, 120, 3);
      } else if (digit > 0) {
        graphics.drawImage(imgN[digit], 20, 120, 3);
        graphics.drawImage(imgN[gameState.battleModel.opponent.comboCount % 100 / 10], 57, 120, 3);
        graphics.drawImage(imgN[gameState.battleModel.opponent.comboCount % 100 % 10], 94, 120, 3);
        graphics.drawImage(imgN[10], 140, 120, 3);
      } else if ((digit = (byte)(gameState.battleModel.opponent.comboCount / 10)) > 0) {
        graphics.drawImage(imgN[digit], 20, 120, 3);
        graphics.drawImage(imgN[gameState.battleModel.opponent.comboCount % 10], 57, 120, 3);
        graphics.drawImage(imgN[10], 102, 120, 3);
      } else {
        // Single digits index the image set directly with comboCount, which holds for values 1–9.
        graphics.drawImage(imgN[gameState.battleModel.opponent.comboCount], 20, 120, 3);
        graphics.drawImage(imgN[10], 65, 120, 3);
      }
    }

    if (Battle.activeActor.comboCount > 0) {
      // On the right side the suffix stays at x 215 and digits fill leftward (170, 133, 95), so
      // the number is right-aligned. The left side starts at x 20 and the suffix moves instead.
      spriteDrawer.drawImage(hitImages[12], 240, 100, 2, 24);
      byte digit = (byte)(Battle.activeActor.comboCount / 100);
      Image[] imgN = null;

      if (Battle.activeActor.limit < 2) {
        imgN = buttonImages4;
      } else {
        imgN = hitImages;
      }

      if (gameState.battleModel.opponent.hitFlag == 2) {
        graphics.drawImage(imgN[11], 185, 120, 3);
      } else if (digit > 0) {
        graphics.drawImage(imgN[digit], 95, 120, 3);
        graphics.drawImage(imgN[Battle.activeActor.comboCount % 100 / 10], 133, 120, 3);
        graphics.drawImage(imgN[Battle.activeActor.comboCount % 100 % 10], 170, 120, 3);
        graphics.drawImage(imgN[10], 215, 120, 3);
      } else if ((digit = (byte)(Battle.activeActor.comboCount / 10)) > 0) {
        graphics.drawImage(imgN[digit], 133, 120, 3);
        graphics.drawImage(imgN[Battle.activeActor.comboCount % 10], 170, 120, 3);
        graphics.drawImage(imgN[10], 215, 120, 3);
      } else {
        graphics.drawImage(imgN[Battle.activeActor.comboCount], 170, 120, 3);
        graphics.drawImage(imgN[10], 215, 120, 3);
      }
    }
  }

  /**
   * Steps GameData.resultTimer one per frame while GameData.resultShown holds (the grab that
   * Battle starts when a worldType 4 special 26/27 connects). Steps below 5 only wait, 5–10
   * draw special frames on a black screen, the next shakeLevel steps play effects, and the step
   * after ends the sequence.
   */
  private void drawTurnEffects() {
    if (GameData.resultShown) {
      if (GameData.resultTimer >= 5) {
        if (GameData.resultTimer < 11) {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 320);
          // Step 5 maps to frame 38 and step 10 to frame 62.
          byte[] frameIds = { 38, 39, 40, 60, 61, 62 };
          byte frame = frameIds[GameData.resultTimer - 5];

          // attacking chooses the attacker: its frame points are drawn at the other fighter's
          // posX and 40 px above that fighter's groundY.
          if (Battle.activeActor.attacking) {
            // Drawing starts at point 2, so the first two entries of each frame are skipped here.
            for (int point = 2; point < Battle.activeActor.frameBoxes[frame].length; point++) {
              drawTileSprite(keyInput,
                  Battle.activeActor.frameBoxes[frame][point][0],
                  Battle.activeActor.frameBoxes[frame][point][1],
                  gameState.battleModel.opponent.posX,
                  Battle.activeActor.frameBoxes[frame][point][2],
                  gameState.battleModel.opponent.y - 40 + Battle.activeActor.frameBoxes[frame][point][3],
                  Battle.activeActor.facingRight,
                  Battle.activeActor.images,
                  Battle.activeActor.frameParts);
            }
          } else {
            for (int point = 2; point < gameState.battleModel.opponent.frameBoxes[frame].length; point++) {
              drawTileSprite(keyInput,
                  gameState.battleModel.opponent.frameBoxes[frame][point][0],
                  gameState.battleModel.opponent.frameBoxes[frame][point][1],
                  Battle.activeActor.posX,
                  gameState.battleModel.opponent.frameBoxes[frame][point][2],
                  Battle.activeActor.y - 40 + gameState.battleModel.opponent.frameBoxes[frame][point][3],
                  true,
                  gameState.battleModel.opponent.images,
                  gameState.battleModel.opponent.frameParts);
            }
          }
        } else if (GameData.resultTimer < 11 + shakeLevel) {
          // Phase 9 cuts the sequence short: both fighters go to state 0 and resultShown is cleared.
          if (GameData.action2 == 9) {
            GameData.resultShown = false;
            Battle.activeActor.inputLocked = false;
            gameState.battleModel.opponent.inputLocked = false;
            gameState.battleModel.opponent.changeState((byte) 0);
            Battle.activeActor.changeState((byte) 0);
          } else if (Battle.activeActor.attacking) {
            gameState.battleModel.opponent.stateChanged = true;
            playCombatEffects(Battle.activeActor.previousState, Battle.activeActor, gameState.battleModel.opponent);

          } else {
            Battle.activeActor.stateChanged = true;
            playCombatEffects(gameState.battleModel.opponent.previousState, gameState.battleModel.opponent, Battle.activeActor);
          }
        } else {
          // Final step: the defender is put into state 5 and the sequence stops.
          Battle.activeActor.inputLocked = false;
          gameState.battleModel.opponent.inputLocked = false;

          if (Battle.activeActor.attacking) {
            gameState.battleModel.opponent.changeState((byte) 5);
          } else {
            Battle.activeActor.changeState((byte) 5);
          }

          GameData.resultShown = false;
        }
      }

      // The step increments on every grab frame, including the frame that clears resultShown.
      GameData.resultTimer++;
    }
  }

  protected final void loadCloudImages() {
    if ((cloudImages == null)) {
      cloudImages = ArrayUtil.loadImages("/cloud", 1);

    }
  }

  protected final void releaseCloudImages() {
    if (cloudImages != null) {
      for (byte idx = 0; idx < cloudImages.length; idx++) {
        cloudImages[idx] = null;
      }

      cloudImages = null;
      ArrayUtil.releaseImages();
    }
  }

  /**
   * Each fighter with spareByte 0–5 gets a pair: a backing image shared by role pairs (0/1 → 6,
   * 2/3 → 7, 4/5 → 8) and its own role image. Above 5 its array is null and no cloud is drawn.
   */
  protected final void loadRoleClouds() {
    if (Battle.activeActor.spareByte > 5) {
      itemImages = null;
    } else {
      itemImages = new Image[2];

      if (Battle.activeActor.spareByte == 0 || Battle.activeActor.spareByte == 1) {
        itemImages[0] = ArrayUtil.loadImage("/roleCloud/6.png");
      } else if (Battle.activeActor.spareByte == 2 || Battle.activeActor.spareByte == 3) {
        itemImages[0] = ArrayUtil.loadImage("/roleCloud/7.png");
      } else {
        itemImages[0] = ArrayUtil.loadImage("/roleCloud/8.png");
      }

      itemImages[1] = ArrayUtil.loadImage("/roleCloud/" + Battle.activeActor.spareByte + ".png");
    }

    if (Battle.partyActors[GameData.pendingAction].spareByte > 5) {
      enemyCloudImages = null;
    } else {
      enemyCloudImages = new Image[2];

      if (Battle.partyActors[GameData.pendingAction].spareByte == 0
          || Battle.partyActors[GameData.pendingAction].spareByte == 1) {
        // If both fighters fall in the same role pair, the active actor's backing image is reused
        // instead of being loaded twice.
        if (itemImages != null && (Battle.activeActor.spareByte == 0 || Battle.activeActor.spareByte == 1)) {
          enemyCloudImages[0] = itemImages[0];
        } else {
          enemyCloudImages[0] = ArrayUtil.loadImage("/roleCloud/6.png");
        }
      } else if (Battle.partyActors[GameData.pendingAction].spareByte == 2
          || Battle.partyActors[GameData.pendingAction].spareByte == 3) {
        if (itemImages != null && (Battle.activeActor.spareByte == 2 || Battle.activeActor.spareByte == 3)) {
          enemyCloudImages[0] = itemImages[0];
        } else {
          enemyCloudImages[0] = ArrayUtil.loadImage("/roleCloud/7.png");
        }
      } else if (itemImages != null && (Battle.activeActor.spareByte == 4 || Battle.activeActor.spareByte == 5)) {
        enemyCloudImages[0] = itemImages[0];
      } else {
        enemyCloudImages[0] = ArrayUtil.loadImage("/roleCloud/8.png");
      }

      enemyCloudImages[1] = ArrayUtil.loadImage("/roleCloud/" + Battle.partyActors[GameData.pendingAction].spareByte + ".png");
    }
  }

  /**
   * The two arrays may share a backing image, so both are cleared before the single releaseImages
   * call.
   */
  protected final void releaseRoleClouds() {
    if (itemImages != null) {
      itemImages[0] = null;
      itemImages[1] = null;
      itemImages = null;
    }

    if (enemyCloudImages != null) {
      enemyCloudImages[0] = null;
      enemyCloudImages[1] = null;
      enemyCloudImages = null;
    }

    ArrayUtil.releaseImages();
  }

  /**
   * Skipped during the first two backdrop steps. The active actor takes precedence when both
   * fighters have specialUsed set.
   */
  private void drawRoleClouds() {
    if (GameData.baseMorale < 2) {
      return;
    }

    if (Battle.activeActor.specialUsed) {
      if (itemImages != null) {
        // A flipped fighter's cloud is drawn at the left edge through spriteDrawer; otherwise it
        // is anchored TOP|RIGHT at x 240.
        if (Battle.activeActor.facingRight) {
          spriteDrawer.drawImage(itemImages[0], 0, 90, 2, 20);
          spriteDrawer.drawImage(itemImages[1], 0, 90, 2, 20);
        } else {
          graphics.drawImage(itemImages[0], 240, 90, 24);
          graphics.drawImage(itemImages[1], 240, 90, 24);
        }
      }
    } else if (gameState.battleModel.opponent.specialUsed && enemyCloudImages != null) {
      if (gameState.battleModel.opponent.facingRight) {
        spriteDrawer.drawImage(enemyCloudImages[0], 0, 90, 2, 20);
        spriteDrawer.drawImage(enemyCloudImages[1], 0, 90, 2, 20);
      } else {
        graphics.drawImage(enemyCloudImages[0], 240, 90, 24);
        graphics.drawImage(enemyCloudImages[1], 240, 90, 24);
      }
    }
  }

  /**
   * Plays an 11-step backdrop behind the fighter whose specialUsed is set. Each step fills the screen
   * with its own colour, then draws the pathTable tiles for that step.
   */
  private void drawBackdrop() {
    if (GameData.baseMorale == 0) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 320);
    } else if (GameData.baseMorale == 1) {
      graphics.setColor(2310230);
      graphics.fillRect(0, 0, 240, 320);
    } else {
      graphics.setColor(9);
      graphics.fillRect(0, 0, 240, 320);
    }

    int offsetX = 0;
    int offsetY = 0;

    if (Battle.activeActor.specialUsed) {
      offsetX = Battle.activeActor.posX;
      // The tiles follow the hit fighter: x at its posX, y at groundY lifted by the
      // pivot-to-anchor distance. With neither flag set both offsets stay 0.
      offsetY = Battle.activeActor.y - Math.abs(Battle.activeActor.bodyBottom - Battle.activeActor.bodyTop);

    } else if (gameState.battleModel.opponent.specialUsed) {
      offsetX = gameState.battleModel.opponent.posX;
      offsetY = gameState.battleModel.opponent.y - Math.abs(gameState.battleModel.opponent.bodyBottom - gameState.battleModel.opponent.bodyTop);

    }

    for (int tile = 0; tile < pathTable[backgroundFrames[GameData.baseMorale]].length; tile++) {
      drawTileSprite(keyInput,
          pathTable[backgroundFrames[GameData.baseMorale]][tile][0],
          pathTable[backgroundFrames[GameData.baseMorale]][tile][1],
          offsetX,
          pathTable[backgroundFrames[GameData.baseMorale]][tile][2],
          offsetY + pathTable[backgroundFrames[GameData.baseMorale]][tile][3],
          true,
          cloudImages,
          layerOffsets);
    }

    // Steps advance only while neither confirmed nor GameData.dirty is set. After step 10 the
    // sequence resets, unpauses and clears the specialUsed flag it was drawn for.
    if (!confirmed && !GameData.dirty) {
      if (GameData.baseMorale < backgroundFrames.length - 1) {
        GameData.baseMorale++;
      } else {
        GameData.baseMorale = 0;
        GameData.paused = false;

        if (Battle.activeActor.specialUsed) {
          Battle.activeActor.specialUsed = false;
        } else if (gameState.battleModel.opponent.specialUsed) {
          gameState.battleModel.opponent.specialUsed = false;
        }
      }
    }
  }

  /**
   * Draws comboTable tiles only while GameData.flag is 2. The step counter below advances whatever
   * the flag is.
   */
  private void drawTurnSprites() {
    if (GameData.flag == 2) {
      for (int tile = 0; tile < comboTable[directionTable[GameData.moraleBase]].length; tile++) {
        drawTileSprite(keyInput,
            comboTable[directionTable[GameData.moraleBase]][tile][0],
            comboTable[directionTable[GameData.moraleBase]][tile][1],
            GameData.fatigueBase,
            comboTable[directionTable[GameData.moraleBase]][tile][2],
            GameData.bonus + comboTable[directionTable[GameData.moraleBase]][tile][3],
            true,
            auxImagesS,
            enemyData);
      }
    }

    if (!confirmed && !GameData.dirty) {
      // Four steps; after the last, moraleBase and flag return to 0, ending the sequence.
      if (GameData.moraleBase < directionTable.length - 1) {
        GameData.moraleBase++;
      } else {
        GameData.moraleBase = 0;
        GameData.flag = 0;
      }
    }
  }

  protected final void loadFollowImage() {
    // Loaded only when either fighter has actorId 5, and only once until releaseFollowImage runs.
    if ((Battle.activeActor.worldType == 5 || Battle.partyActors[GameData.pendingAction].worldType == 5)
        && auxImagesS == null) {
      auxImagesS = new Image[1];
      auxImagesS[0] = ArrayUtil.loadImage("/actors/5/follow.png");
    }
  }

  protected final void releaseFollowImage() {
    if (auxImagesS != null) {
      for (byte idx = 0; idx < auxImagesS.length; idx++) {
        auxImagesS[idx] = null;
      }

      auxImagesS = null;
      ArrayUtil.releaseImages();
    }
  }

  // The start row is always 210; the y argument is not used.
  protected final void spawnParticle(byte type, int x, int y) {
    // Takes the first free slot. If all four are busy, nothing is spawned.
    for (byte slot = 0; slot < damageGrid.length; slot++) {
      if (damageGrid[slot][0] == 0) {
        damageGrid[slot][0] = 1;
        damageGrid[slot][1] = type;
        damageGrid[slot][2] = x;
        damageGrid[slot][3] = 210;
        damageGrid[slot][4] = 0;
        byte current = slot;
        byte kind = type;

        // Reuse the target of a live particle of the same type, else take the next free one
        byte other;
        // The new slot is skipped because it is already marked active with this type. A live
        // particle of the same type passes on its target, so same-type particles converge on one
        // point.
        for (other = 0; other < damageGrid.length; other++) {
          if (current != other && damageGrid[other][0] == 1 && damageGrid[other][1] == kind) {
            damageGrid[current][5] = damageGrid[other][5];
            break;
          }
        }

        // The loop ran to the end without a match, so a new target index is handed out from the
        // counter for this type's sign.
        if (other >= damageGrid.length) {
          if (kind > 0) {
            damageGrid[current][5] = attackPhase;
            attackPhase++;
          } else {
            damageGrid[current][5] = missCount;
            missCount++;
          }
        }

        // Steps are one fifth of the distance to the target. For example, start x 90 and target x
        // 30 give 60/5 = 12 px per tick, and the y step is measured from row 210.
        damageGrid[slot][6] = Math.abs((x - SkillEffects.skillBounds[0][damageGrid[slot][5]]));
        damageGrid[slot][6] /= 5;
        damageGrid[slot][7] = Math.abs((210 - SkillEffects.skillBounds[1][damageGrid[slot][5]]));
        damageGrid[slot][7] /= 5;
        // Negative types set the direction flag, which makes updateParticles aim at the target
        // entry 4 further along.
        damageGrid[slot][8] = damageGrid[slot][1] < 0 ? 1 : 0;
        break;
      }
    }
  }

  /**
   * Moves every active slot one step per call, toward the target picked in spawnParticle.
   */
  protected final void updateParticles() {
    for (byte slot = 0; slot < damageGrid.length; slot++) {
      if (damageGrid[slot][0] != 0) {
        // The delay counter rises from 0 to 6 before motion starts, so particles hold still for
        // their first six calls.
        if (damageGrid[slot][4] > 5) {
          // Flagged particles move right and up. On reaching either target coordinate they snap to
          // the target entry 4 further along.
          if (damageGrid[slot][8] > 0) {
            damageGrid[slot][2] += damageGrid[slot][6];
            damageGrid[slot][3] -= damageGrid[slot][7];

            if (damageGrid[slot][2] >= SkillEffects.skillBounds[0][damageGrid[slot][5] + 4]
                || damageGrid[slot][3] <= SkillEffects.skillBounds[1][damageGrid[slot][5] + 4]) {
              damageGrid[slot][2] = SkillEffects.skillBounds[0][damageGrid[slot][5] + 4];
              damageGrid[slot][3] = SkillEffects.skillBounds[1][damageGrid[slot][5] + 4];
            }
          } else {
            // Unflagged particles move left and up, snapping to their own target entry once either
            // axis reaches or passes it.
            damageGrid[slot][2] -= damageGrid[slot][6];
            damageGrid[slot][3] -= damageGrid[slot][7];

            if (damageGrid[slot][2] <= SkillEffects.skillBounds[0][damageGrid[slot][5]]
                || damageGrid[slot][3] <= SkillEffects.skillBounds[1][damageGrid[slot][5]]) {
              damageGrid[slot][2] = SkillEffects.skillBounds[0][damageGrid[slot][5]];
              damageGrid[slot][3] = SkillEffects.skillBounds[1][damageGrid[slot][5]];
            }
          }
        } else {
          damageGrid[slot][4]++;
        }
      }
    }
  }

    /*
     * Draws the fight screen's HUD, hit effects, numbers and wrapped or coloured text onto a fixed
     * 240×320 area through the shared `graphics` context and `spriteDrawer`, and keeps the static
     * state for the dialog box. Image groups are loaded lazily by the `load*` methods, which skip any
     * group already held. The `unload*` methods null every element and then ask `ArrayUtil` to collect
     * garbage, so a draw method only works after its matching load call. The fight HUD reads
     * `Battle.activeActor` for the left side and `gameState.battleModel.opponent` for the right side.
     * Several draw steps narrow the clip and then always reset it to the full 240×320 screen.
     */
  /**
   * Fixed cell width used by the text wrappers; it divides the usable width to give characters per
   * line, so it must be non-zero before any text call.
   */
  private int charWidth;
  private Image[] miscImages;
  /**
   * Up to four hit markers, each row being { active flag, signed action id, x, y, stage, ... }; a
   * row with column 0 equal to 0 is skipped by drawEffects.
   */
  int[][] damageGrid = new int[4][9];
  private Image[][] actionFrames;
  private Image[] actionIcons2;
  /**
   * Despite the name, holds the pixel width of the player's trailing red health bar, which
   * drawFightInterface eases down one pixel per frame.
   */
  int cameraX;
  /**
   * Same role as cameraX, but for the opponent's trailing health bar.
   */
  int cameraY;
  private Image[] fightOtherImages;
  private Image[] danderImages;
  private Image[] danderActionImages;
  private Image[] levelImages;
  private Image[] barImages2;
  // Source rectangles in the rage effect sheet: { unused, x, y, width, height }
  private short[][] frameRects = new short[][] { 
    { 0, 183, 38, 37, 30 }, 
    { 0, 184, 8, 23, 28 }, 
    { 0, 88, 29, 94, 39 }, 
    { 0, 100, 0, 84, 28 }, 
    { 0, 0, 30, 87, 41 }, 
    { 0, 0, 0, 94, 30 } };
  /**
   * Maps each step of the rage effect to an entry of effectPatterns; steps 2 to 6 point at empty
   * patterns, so the effect draws nothing for those five frames before the last four.
   */
  private byte[] effectSequence = { 0, 1, 2, 3, 2, 3, 4, 5, 6, 7, 8 };
  Image[] digitImages;
  private static Image bgImage;
  private static Image cursorImage;
  protected static Image boxImage;
  private Image[] images;

  /**
   * For each active row of damageGrid, draws the stage icon and then a frame of the action picked
   * by the absolute action id; with action id 3, actionFrames[2] is used. Example row {1, -3, 100,
   * 50, 2}: icon 2 and then actionFrames[2][1], both centred on (100, 50).
   */
  private void drawEffects()
  {
    for (byte b1 = 0; b1 < this.damageGrid.length; b1 = (byte)(b1 + 1)) {
      if (this.damageGrid[b1][0] != 0)
      {
        // Stages 0 to 4 show actionIcons2 at the same index; anchor 3 centres the image on the
        // point.
        if (this.damageGrid[b1][4] <= 4) {
          this.graphics.drawImage(this.actionIcons2[this.damageGrid[b1][4]], this.damageGrid[b1][2], this.damageGrid[b1][3], 3);
        }

        // Stage 0 shows only the icon. Stages 1, 2 and 3 show frames 0, 1 and 2, and stage 4
        // returns to frame 0.
        if (this.damageGrid[b1][4] > 0)
        {
          if (this.damageGrid[b1][4] == 1) {
            this.graphics.drawImage(this.actionFrames[(Math.abs(this.damageGrid[b1][1]) - 1)][0], this.damageGrid[b1][2], this.damageGrid[b1][3], 3);
          }
          else
          {
            if (this.damageGrid[b1][4] == 2) {
              this.graphics.drawImage(this.actionFrames[(Math.abs(this.damageGrid[b1][1]) - 1)][1], this.damageGrid[b1][2], this.damageGrid[b1][3], 3);
            }
            else
            {
              if (this.damageGrid[b1][4] == 3) {
                this.graphics.drawImage(this.actionFrames[(Math.abs(this.damageGrid[b1][1]) - 1)][2], this.damageGrid[b1][2], this.damageGrid[b1][3], 3);
              }
              else
              {
                if (this.damageGrid[b1][4] == 4) {
                  this.graphics.drawImage(this.actionFrames[(Math.abs(this.damageGrid[b1][1]) - 1)][0], this.damageGrid[b1][2], this.damageGrid[b1][3], 3);
                }
                else
                {
                  // Stages above 4 show no stage icon: they show frame 0, plus icon 5 placed 16 px
                  // to the right, drawn plainly for a negative action id and through spriteDrawer
                  // otherwise.
                  this.graphics.drawImage(this.actionFrames[(Math.abs(this.damageGrid[b1][1]) - 1)][0], this.damageGrid[b1][2], this.damageGrid[b1][3], 3);

                  if (this.damageGrid[b1][1] < 0)
                    this.graphics.drawImage(this.actionIcons2[5], this.damageGrid[b1][2] + 16, this.damageGrid[b1][3], 3);
                  else
                    this.spriteDrawer.drawImage(this.actionIcons2[5], this.damageGrid[b1][2] + 16, this.damageGrid[b1][3], 3, 3);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Loads seven three-frame groups from /buffer/0 to /buffer/6, which limits the absolute action
   * id in damageGrid to the range 1 to 7. It also loads six icons; the null guards make repeated
   * calls cost nothing.
   */
  protected final void loadActionImages()
  {
    if (this.actionFrames == null) {
      this.actionFrames = new Image[7][];
      for (byte b1 = 0; b1 < this.actionFrames.length; b1 = (byte)(b1 + 1))
        this.actionFrames[b1] = ArrayUtil.loadImages(new StringBuffer().append("/buffer/").append(b1).toString(), 3);
    }
    if (this.actionIcons2 == null)
      this.actionIcons2 = ArrayUtil.loadImages("/buffer/action", 6);
  }

  /**
   * Frees everything loadActionImages loaded; drawEffects must not run again until the images are
   * reloaded.
   */
  protected final void unloadActionImages()
  {
    if (this.actionFrames != null)
    {
      for (byte b1 = 0; b1 < this.actionFrames.length; b1 = (byte)(b1 + 1)) {
        for (byte b2 = 0; b2 < this.actionFrames[b1].length; b2 = (byte)(b2 + 1)) {
          this.actionFrames[b1][b2] = null;
        }
        this.actionFrames[b1] = null;
      }
      this.actionFrames = null;
      ArrayUtil.releaseImages();
    }

    if (this.actionIcons2 != null)
    {
      for (byte b1 = 0; b1 < this.actionIcons2.length; b1 = (byte)(b1 + 1))
        this.actionIcons2[b1] = null;
      this.actionIcons2 = null;
    }
    ArrayUtil.releaseImages();
  }

  // Draws the fight HUD: player on the left, opponent mirrored on the right.
  private void drawFightInterface()
  {
    Image[] arrayOfImage1 = this.fightOtherImages;
    int n1 = 0;
    // The same frame image is drawn twice: once through spriteDrawer anchored top-right at the
    // right edge, and once top-left at the left edge.
    this.spriteDrawer.drawImage(arrayOfImage1[0], 240, 0, 2, 24);
    this.graphics.drawImage(this.fightOtherImages[0], 0, 0, 20);

    // Head images are chosen through terrainTable by character id, not by the id directly.
    this.graphics.drawImage(this.headImages[this.gameState.terrainTable[Battle.activeActor.spareByte]], 3, 31, 20);

    // Opponents 55 and 56 take their head from worldType instead: 6 gives 7, 8 gives 9, 9 gives
    // 10, and any other value gives 8.
    if ((this.gameState.battleModel.opponent.spareByte == 55) || (this.gameState.battleModel.opponent.spareByte == 56))
    {
      switch (this.gameState.battleModel.opponent.worldType) {
      case 6:
        this.gameState.getClass(); n1 = 7;
        break;
      case 8:
        this.gameState.getClass(); n1 = 9;
        break;
      case 9:
        this.gameState.getClass(); n1 = 10;
        break;
      case 7:
      default:
        this.gameState.getClass(); n1 = 8;
      }
    }
    else
    {
      n1 = this.gameState.terrainTable[this.gameState.battleModel.opponent.spareByte];
    }

    this.spriteDrawer.drawImage(this.headImages[n1], 237, 31, 2, 24);

    // The clock shows at most two digits, so the timer is clamped to 99. For example, 47 draws
    // digit images 4 and 7 at x 113 and 127, and 5 draws 0 and 5.
    int n2 = GameData.battleTimer > 99 ? 99 : GameData.battleTimer;

    if ((byte)(n2 / 10) > 0) {
      this.graphics.drawImage(this.barImages2[((byte)(n2 / 10))], 113, 4, 17);
      this.graphics.drawImage(this.barImages2[(n2 - (byte)(n2 / 10) * 10)], 127, 4, 17);
    }
    else
    {
      this.graphics.drawImage(this.barImages2[0], 113, 4, 17);
      this.graphics.drawImage(this.barImages2[n2], 127, 4, 17);
    }

    this.graphics.drawImage(this.fightOtherImages[7], 120, 37, 17);

    // The red trailing bar shrinks one pixel per frame towards the real value.
    if (this.cameraX > 90 * Battle.activeActor.hp / Battle.activeActor.maxHp)
      this.cameraX -= 1;
    else this.cameraX = (90 * Battle.activeActor.hp / Battle.activeActor.maxHp);

    // Health bar width is 90·hp/maxHp; for example 50 of 100 gives 45
    // px. The red fill covers the lagging width and the bar image, clipped to the real width, is
    // drawn over it, so only the lost part shows red.
    this.graphics.setColor(13565952);
    if (Battle.activeActor.hp > 0)
    {
      this.graphics.fillRect(0, 2, this.cameraX, 15);
    }

    this.graphics.setClip(0, 2, 90 * Battle.activeActor.hp / Battle.activeActor.maxHp, 15);
    this.graphics.drawImage(this.fightOtherImages[5], 0, 2, 20);
    this.graphics.setClip(0, 0, 240, 320);

    // The opponent's bar mirrors the player's and grows leftwards from x 240; for example 30 of 60
    // gives a 45 px bar starting at x 195.
    if (this.cameraY > 90 * this.gameState.battleModel.opponent.hp / this.gameState.battleModel.opponent.maxHp)
      this.cameraY -= 1;
    else this.cameraY = (90 * this.gameState.battleModel.opponent.hp / this.gameState.battleModel.opponent.maxHp);

    this.graphics.setColor(13565952);
    if (this.gameState.battleModel.opponent.hp > 0)
    {
      this.graphics.fillRect(240 - this.cameraY, 2, this.cameraY, 15);
    }

    this.graphics.setClip(240 - 90 * this.gameState.battleModel.opponent.hp / this.gameState.battleModel.opponent.maxHp, 2, 90 * this.gameState.battleModel.opponent.hp / this.gameState.battleModel.opponent.maxHp, 15);

    this.graphics.drawImage(this.fightOtherImages[5], 240, 2, 24);
    this.graphics.setClip(0, 0, 240, 320);

    // Power bars are up to 103 px wide, the player's growing right from x 1 and the opponent's
    // growing left from x 239.
    this.graphics.setClip(1, 22, 103 * Battle.activeActor.energy / Battle.activeActor.maxEnergy, 20);
    this.graphics.drawImage(this.fightOtherImages[6], 1, 22, 20);
    this.graphics.setClip(0, 0, 240, 320);

    this.graphics.setClip(239 - 103 * this.gameState.battleModel.opponent.energy / this.gameState.battleModel.opponent.maxEnergy, 22, 103 * this.gameState.battleModel.opponent.energy / this.gameState.battleModel.opponent.maxEnergy, 20);

    this.spriteDrawer.drawImage(this.fightOtherImages[6], 239, 22, 2, 24);
    this.graphics.setClip(0, 0, 240, 320);

    // In modes 1 and 2 the name images are centred at x 29 and x 211. In other modes they are
    // edge-aligned, and each fighter's timer value is drawn beside them by drawValue. Character 56
    // reuses name image 55.
    if ((GameData.mode == 1) || (GameData.mode == 2)) {
      if (Battle.activeActor.spareByte == 56)
        this.graphics.drawImage(this.heroImages[55], 29, 65, 17);
      else
        this.graphics.drawImage(this.heroImages[Battle.activeActor.spareByte], 29, 65, 17);
    }
    else {
      if (Battle.activeActor.spareByte == 56)
        this.graphics.drawImage(this.heroImages[55], 3, 65, 20);
      else
        this.graphics.drawImage(this.heroImages[Battle.activeActor.spareByte], 3, 65, 20);
      drawValue(57, 67, Battle.activeActor.timer, false);
    }

    if ((GameData.mode == 1) || (GameData.mode == 2)) {
      if (this.gameState.battleModel.opponent.spareByte == 56)
        this.graphics.drawImage(this.heroImages[55], 211, 65, 17);
      else
        this.graphics.drawImage(this.heroImages[this.gameState.battleModel.opponent.spareByte], 211, 65, 17);
    }
    else {
      if (this.gameState.battleModel.opponent.spareByte == 56)
        this.graphics.drawImage(this.heroImages[55], 237, 65, 24);
      else
        this.graphics.drawImage(this.heroImages[this.gameState.battleModel.opponent.spareByte], 237, 65, 24);
      drawValue(183, 67, this.gameState.battleModel.opponent.timer, true);
    }

    // Only mode 1 shows round markers, at most two per side.
    if (GameData.mode == 1)
    {
      if (Battle.activeActor.roundsWon > 0)
        this.graphics.drawImage(this.fightOtherImages[8], 36, 82, 20);
      if (Battle.activeActor.roundsWon > 1)
        this.graphics.drawImage(this.fightOtherImages[8], 12, 82, 20);
      if (this.gameState.battleModel.opponent.roundsWon > 0)
        this.graphics.drawImage(this.fightOtherImages[8], 204, 82, 24);
      if (this.gameState.battleModel.opponent.roundsWon > 1) {
        this.graphics.drawImage(this.fightOtherImages[8], 228, 82, 24);
      }
    }

    this.spriteDrawer.drawImage(this.fightOtherImages[1], 0, 320, 2, 36);

    this.graphics.drawImage(this.fightOtherImages[9], 4, 314, 36);

    // With ammo, the frame image switches between images 2 and 3 every two ticks of secondTick.
    // The count image is danderImages[ammo-1], so ammo must lie in the range 1 to 5.
    if (Battle.activeActor.ammo > 0)
    {
      if (this.gameState.secondTick % 4 < 2)
        this.graphics.drawImage(this.fightOtherImages[2], 25, 292, 20);
      else {
        this.graphics.drawImage(this.fightOtherImages[3], 25, 292, 20);
      }

      this.graphics.drawImage(this.danderImages[(Battle.activeActor.ammo - 1)], 36, 303, 3);
    }

    // The player's bottom bar is 43·animTimer/maxAnimTimer wide and grows leftwards from x 95,
    // which is the right edge of the image drawn at x 52.
    this.graphics.setClip(95 - 43 * Battle.activeActor.animTimer / Battle.activeActor.spareS, 308, 43 * Battle.activeActor.animTimer / Battle.activeActor.spareS, 4);

    this.graphics.drawImage(this.fightOtherImages[4], 52, 308, 20);
    this.graphics.setClip(0, 0, 240, 320);

    if (Battle.activeActor.ammo > 0) {
      drawEffect(Battle.activeActor, 35, 276, true);
    }
    this.graphics.drawImage(this.fightOtherImages[1], 240, 320, 40);

    this.graphics.drawImage(this.fightOtherImages[10], 236, 314, 40);

    if (this.gameState.battleModel.opponent.ammo > 0)
    {
      if (this.gameState.secondTick % 4 < 2)
        this.spriteDrawer.drawImage(this.fightOtherImages[2], 215, 292, 2, 24);
      else {
        this.spriteDrawer.drawImage(this.fightOtherImages[3], 215, 292, 2, 24);
      }

      this.graphics.drawImage(this.danderImages[(this.gameState.battleModel.opponent.ammo - 1)], 204, 303, 3);
    }

    // The opponent's bar grows rightwards from x 145, where the image anchored top-right at x 188
    // begins.
    this.graphics.setClip(145, 308, 43 * this.gameState.battleModel.opponent.animTimer / this.gameState.battleModel.opponent.spareS, 4);

    this.spriteDrawer.drawImage(this.fightOtherImages[4], 188, 308, 2, 24);
    this.graphics.setClip(0, 0, 240, 320);

    if (this.gameState.battleModel.opponent.ammo > 0) {
      drawEffect(this.gameState.battleModel.opponent, 205, 276, false);
    }
  }

  /**
   * Draws a value from 0 to 99 using levelImages at the fixed row y 67; the second argument is not
   * used for placement. With the flag false, digits are right-anchored at x-8 and x-1, so 23 at x
   * 57 ends at x 49 and x 56. With the flag true, they are left-anchored at x+1 and x+8. A single
   * digit sits at x±6.
   */
  private void drawValue(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean)
  {
    if ((byte)(paramInt3 / 10) > 0)
    {
      if (paramBoolean) {
        this.graphics.drawImage(this.levelImages[((byte)(paramInt3 / 10))], paramInt1 + 1, 67, 20);

        this.graphics.drawImage(this.levelImages[(paramInt3 - (byte)(paramInt3 / 10) * 10)], paramInt1 + 8, 67, 20);
      }
      else
      {
        this.graphics.drawImage(this.levelImages[((byte)(paramInt3 / 10))], paramInt1 - 8, 67, 24);
        this.graphics.drawImage(this.levelImages[(paramInt3 - (byte)(paramInt3 / 10) * 10)], paramInt1 - 1, 67, 24);
      }
    }
    else if (paramBoolean)
      this.graphics.drawImage(this.levelImages[paramInt3], paramInt1 + 6, 67, 20);
    else
      this.graphics.drawImage(this.levelImages[paramInt3], paramInt1 - 6, 67, 24);
  }

  protected final void loadNameImages()
  {
    if (this.heroImages == null)
      this.heroImages = ArrayUtil.loadImages("/name", 57);
  }

  /**
   * Each group is loaded only when its array is null; these five groups are the ones
   * drawFightInterface and drawEffect read.
   */
  protected final void loadFightImages()
  {
    if (this.fightOtherImages == null)
      this.fightOtherImages = ArrayUtil.loadImages("/fightInterface/other", 11);
    if (this.danderActionImages == null)
      this.danderActionImages = ArrayUtil.loadImages("/fightInterface/danderAction", 1);
    if (this.danderImages == null)
      this.danderImages = ArrayUtil.loadImages("/fightInterface/dander", 5);
    if (this.levelImages == null)
      this.levelImages = ArrayUtil.loadImages("/fightInterface/leavel", 10);
    if (this.barImages2 == null)
      this.barImages2 = ArrayUtil.loadImages("/fightInterface/time", 10);
  }

  protected final void unloadFightImages()
  {
    if (this.fightOtherImages != null)
    {
      for (byte b1 = 0; b1 < this.fightOtherImages.length; b1 = (byte)(b1 + 1))
        this.fightOtherImages[b1] = null;
      this.fightOtherImages = null;
    }
    if (this.danderActionImages != null)
    {
      for (short s1 = 0; s1 < this.danderActionImages.length; s1 = (short)(s1 + 1))
        this.danderActionImages[s1] = null;
      this.danderActionImages = null;
    }
    if (this.danderImages != null)
    {
      for (byte b1 = 0; b1 < this.danderImages.length; b1 = (byte)(b1 + 1))
        this.danderImages[b1] = null;
      this.danderImages = null;
    }
    if (this.levelImages != null)
    {
      for (byte b1 = 0; b1 < this.levelImages.length; b1 = (byte)(b1 + 1))
        this.levelImages[b1] = null;
      this.levelImages = null;
    }
    if (this.barImages2 != null)
    {
      for (byte b1 = 0; b1 < this.barImages2.length; b1 = (byte)(b1 + 1))
        this.barImages2[b1] = null;
      this.barImages2 = null;
    }
    ArrayUtil.releaseImages();
  }

  // Plays one frame of the rage effect and advances the fighter's effect frame.
  private void drawEffect(Player paramPlayer, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    // Nothing is drawn, and the frame is not advanced, unless clearedFlag is set.
    if (!paramPlayer.clearedFlag)
      return;
    if (paramPlayer.spareI4 >= this.effectSequence.length) {
      return;
    }
    // Every part of the current pattern is cut from the sheet by its frameRects entry. The y value
    // is 276 plus the pattern's y offset, and the third argument is not used. For step 0, rect 0
    // (183, 38, 37×30) is drawn for the player at x 35-(-3)=38 and y 288.
    for (int i = 0; i < this.effectPatterns[this.effectSequence[paramPlayer.spareI4]].length; i++) {
      // The player side subtracts the x offset and uses transform 0; the opponent side adds the
      // offset and uses transform 2, mirroring the layout.
      if (paramBoolean)
        this.spriteDrawer.drawRegionTransformed(this.danderActionImages[0], this.frameRects[this.effectPatterns[this.effectSequence[paramPlayer.spareI4]][i][0]][1], this.frameRects[this.effectPatterns[this.effectSequence[paramPlayer.spareI4]][i][0]][2], this.frameRects[this.effectPatterns[this.effectSequence[paramPlayer.spareI4]][i][0]][3], this.frameRects[this.effectPatterns[this.effectSequence[paramPlayer.spareI4]][i][0]][4], 0, paramInt1 - this.effectPatterns[this.effectSequence[paramPlayer.spareI4]][i][2], 276 + this.effectPatterns[this.effectSequence[paramPlayer.spareI4]][i][3]);
      else this.spriteDrawer.drawRegionTransformed(this.danderActionImages[0], this.frameRects[this.effectPatterns[this.effectSequence[paramPlayer.spareI4]][i][0]][1], this.frameRects[this.effectPatterns[this.effectSequence[paramPlayer.spareI4]][i][0]][2], this.frameRects[this.effectPatterns[this.effectSequence[paramPlayer.spareI4]][i][0]][3], this.frameRects[this.effectPatterns[this.effectSequence[paramPlayer.spareI4]][i][0]][4], 2, paramInt1 + this.effectPatterns[this.effectSequence[paramPlayer.spareI4]][i][2], 276 + this.effectPatterns[this.effectSequence[paramPlayer.spareI4]][i][3])
      ;
    }
    // Advances one step per call and wraps to 0 after the eleventh step, so the effect loops for
    // as long as clearedFlag stays set.
    paramPlayer.spareI4 += 1;
    if (paramPlayer.spareI4 >= this.effectSequence.length)
      paramPlayer.spareI4 = 0;
  }

  private void drawStatusNumber()
  {
    drawCenteredNumber(GameData.money, 318);
  }

  /**
   * Centres a 20 px icon (digitImages[10]) followed by 9 px digit images within 240 px, all
   * bottom-left anchored at the given baseline. For example, 350 gives (240-27-20)>>1 = 96, with
   * the icon at 96 and the digits at 116, 125 and 134.
   */
  private void drawCenteredNumber(int paramInt1, int paramInt2) {
    String str = String.valueOf(paramInt1);
    int i = 240 - str.length() * 9 - 20 >> 1;

    this.graphics.drawImage(this.digitImages[10], i, paramInt2 - 1, 36);
    for (byte b1 = 0; b1 < str.length(); b1 = (byte)(b1 + 1)) {
      // Each character is parsed back into a digit index, so only non-negative values render.
      this.graphics.drawImage(this.digitImages[Integer.valueOf(String.valueOf(str.charAt(b1))).intValue()], i + 20 + b1 * 9, paramInt2, 36);
    }
  }

  // Draws a number below 100 with 3x5 digit glyphs cut from one strip.
  private void drawSmallNumber(int paramInt1, int paramInt2, int paramInt3)
  {
    // Values of 100 or more leave the array empty and draw nothing.
    byte[] arrayOfByte = new byte[0];

    if (paramInt1 / 10 < 1) {
      arrayOfByte = new byte[] { (byte)paramInt1 };
    }
    else if (paramInt1 / 100 < 1) {
      arrayOfByte = new byte[2];
      arrayOfByte[0] = (byte)(paramInt1 / 10);
      arrayOfByte[1] = (byte)(paramInt1 - arrayOfByte[0] * 10);
    }

    // A single digit is shifted 4 px and a pair 2 px, which keeps 4 px-spaced digits roughly
    // centred in the same slot.
    if (arrayOfByte.length > 1)
      paramInt2 += 2;
    else {
      paramInt2 += 4;
    }

    for (byte b1 = 0; b1 < arrayOfByte.length; b1 = (byte)(b1 + 1)) {
      byte b2 = arrayOfByte[b1];

      int i = paramInt3 + 1;

      int j = paramInt2 + (b1 << 2);

      int k = b2;
      // The 3×5 clip exposes one glyph of the strip in uiImages[30]: shifting the strip left by
      // 4·digit puts that digit's glyph inside the clip. For example, digit 7 at x 16 draws the
      // strip at x -12.
      this.graphics.setClip(j, i, 3, 5);
      this.spriteDrawer.drawImage(this.uiImages[30], j - (k << 2), i, 0, 20);
      this.graphics.setClip(0, 0, 240, 320);
    }
  }

  /**
   * Splits the text into fixed chunks of 220/charWidth characters with no word breaks, and returns
   * the chunk count. For example, charWidth 10 gives 22 per line, so 50 characters draw 22, 22 and
   * 6 and return 3. Only the y argument and the colour are used.
   */
  private int drawWrappedText(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    this.graphics.setColor(paramInt4);
    int i = 220 / this.charWidth;
    int j = paramString.length() / i;
    for (int k = 0; k <= j; k++)
    {
      int m;
      // Only the last chunk holds the remainder. When the length is an exact multiple, that chunk
      // is empty and skipped, yet it is still counted in the return value.
      if (k == j) m = paramString.length() % i; else
        m = i;
      if (m == 0) continue;
      int n = this.graphics.getColor();

      this.graphics.setColor(7706795);
      // The leftover of 220 divided by the cell width is split to centre the lines. Each line is
      // drawn first in the shadow colour 1 px lower, then in the saved text colour.
      this.graphics.drawSubstring(paramString, k * i, m, 20 + 220 % this.charWidth / 2, paramInt2 + k * this.lineHeight + 2 + 1, 20);

      this.graphics.setColor(n);
      this.graphics.drawSubstring(paramString, k * i, m, 20 + 220 % this.charWidth / 2, paramInt2 + k * this.lineHeight + 2, 20);
    }

    return j + 1;
  }

  // '#', '&' and '*' are colour markers and take no cell; '|' jumps to the next line.
  private int countLines(String paramString, int paramInt)
  {
    // Uses the same cell arithmetic as drawColoredText but with a fixed 220 px width, so the two
    // agree only when drawColoredText is given width 220. The second argument is not used.
    int j = 220 / this.charWidth;
    StringBuffer localStringBuffer = new StringBuffer(paramString);
    int k = 0;
    try {
      int m = 0;
      for (int n = 0; n < localStringBuffer.length(); n++) {
        if ((n < localStringBuffer.length()) && (localStringBuffer.charAt(n) == '#')) {
          m--; continue; } if (localStringBuffer.charAt(n) == '&') {
          m--; } else { if (localStringBuffer.charAt(n) == '*') {
            m--; continue; } if (localStringBuffer.charAt(n) == '|')
            if ((m + n) % j != 0)
              m += j - (m + n) % j - 1;
            else
              m--;
          else {
            // k records the row of the last printable character, so trailing markers or a trailing
            // '|' add no line.
            k = (m + n) / j;
          }
        }
      }
    }
    catch (Exception localException) {
    }
    // Returns the number of rows, so even an empty string counts as one.
    return k + 1;
  }

  /**
   * Lays out characters one cell at a time in rows of width/charWidth cells, spaced lineHeight+2
   * apart, centred by half the leftover width. Marker characters change the colour for all the
   * text that follows: '#' restores the base colour, '&' selects the second colour and '*' the
   * third. Returns the rows used.
   */
  private int drawColoredText(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    int i = paramInt3 / this.charWidth;
    int j = paramInt3 % this.charWidth / 2;
    StringBuffer localStringBuffer = new StringBuffer(paramString);
    int k = 0;
    try {
      int m = 0;
      this.graphics.setColor(paramInt4);
      for (int n = 0; n < localStringBuffer.length(); n++) {
        if ((n < localStringBuffer.length()) && (localStringBuffer.charAt(n) == '#')) {
          this.graphics.setColor(paramInt4);
          m--; continue; } if (localStringBuffer.charAt(n) == '&') {
          this.graphics.setColor(paramInt5);
          m--; } else { if (localStringBuffer.charAt(n) == '*') {
            this.graphics.setColor(paramInt6);
            m--; continue; } if (localStringBuffer.charAt(n) == '|')
            if ((m + n) % i != 0)
              m += i - (m + n) % i - 1;
            else
              m--;
          else
          {
            // The current colour is saved so it survives the shadow pass, letting a marker's
            // colour stay in effect for the following characters.
            int i1 = this.graphics.getColor();
            k = (m + n) / i;

            this.graphics.setColor(7706795);
            this.graphics.drawChar(localStringBuffer.charAt(n), paramInt1 + j + (m + n) % i * this.charWidth, paramInt2 + (this.lineHeight + 2) * ((m + n) / i) + 1, 20);

            this.graphics.setColor(i1);
            this.graphics.drawChar(localStringBuffer.charAt(n), paramInt1 + j + (m + n) % i * this.charWidth, paramInt2 + (this.lineHeight + 2) * ((m + n) / i), 20);
          }
        }
      }
    }
    catch (Exception localException) {
    }
    return k + 1;
  }

  /**
   * Draws a 1 px lower shadow first, so the main colour ends up on top.
   */
  protected final void drawShadowString(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    this.graphics.setColor(7706795);
    this.graphics.drawString(paramString, paramInt1, paramInt2 + 1, paramInt3);
    this.graphics.setColor(paramInt4);
    this.graphics.drawString(paramString, paramInt1, paramInt2, paramInt3);
  }

  /**
   * Does nothing while the dialog is inactive. Branch 1 copies bossTimer into savedValue, clears
   * both keys and drops difficulty to 0, so the next call takes branch 0. Branch 2 deactivates the
   * dialog and zeroes the counters.
   */
  protected static void updateDialogState()
  {
    if (!active) {
      return;
    }
    if (difficulty == 0) {
      keyState[0] = 2;
    } else if (difficulty == 1) {
      savedValue = bossTimer;

      keyState[0] = 0;
      keyState[1] = 0;

      difficulty = 0;
    } else if (difficulty == 2) {
      active = false;
      savedValue = 0;
      bossTimer = 0;

      keyState[0] = 0;
      keyState[1] = 0;
    }
  }

  /**
   * Always frees the previous images first. Speaker ids 0 to 5 load a portrait, the shared box
   * /dialogName/9.png and their own name image. Ids 63, 64 and 66 load the box with name images 7,
   * 6 and 8 and no portrait. Any other id leaves all three images null.
   */
  private static void loadDialogImages(byte paramByte)
  {
    unloadDialogImages();
    if (paramByte < 6) {
      bgImage = ArrayUtil.loadImage(new StringBuffer().append("/playerDialogHead/").append(paramByte).append(".png").toString());

      boxImage = ArrayUtil.loadImage("/dialogName/9.png");
      cursorImage = ArrayUtil.loadImage(new StringBuffer().append("/dialogName/").append(paramByte).append(".png").toString());
    }
    if (paramByte >= 60)
      if (paramByte == 64) {
        boxImage = ArrayUtil.loadImage("/dialogName/9.png");
        cursorImage = ArrayUtil.loadImage("/dialogName/6.png");
      } else if (paramByte == 66) {
        boxImage = ArrayUtil.loadImage("/dialogName/9.png");
        cursorImage = ArrayUtil.loadImage("/dialogName/8.png");
      } else if (paramByte == 63) {
        boxImage = ArrayUtil.loadImage("/dialogName/9.png");
        cursorImage = ArrayUtil.loadImage("/dialogName/7.png");
      }
  }

  protected static void unloadDialogImages()
  {
    bgImage = null;
    boxImage = null;
    cursorImage = null;
    ArrayUtil.releaseImages();
  }

  /**
   * The script must hold at least one row, and that row's first cell must parse as a byte;
   * otherwise indexing or Byte.parseByte throws. dialogIndex is reset before use, so the first row
   * always opens the dialog.
   */
  protected static void setDialog(String[][] paramArrayOfString) {
    dialogIndex = 0;
    dialogScript = paramArrayOfString;
    startDialog(paramArrayOfString[dialogIndex][1]);
    loadDialogImages(Byte.parseByte(dialogScript[dialogIndex][0]));
  }

    /*
     * Draws the game's canvas interface and queues combat hit effects. It covers a dialog box that
     * reveals up to two lines of marked-up text a little more on each call, lazily loaded image sets,
     * digit strips, tiled panels, sliders, selectors and corner buttons. For dialog, startDialog
     * resets the reveal state, and updateDialog steps through dialogScript once active is cleared and
     * then calls drawWrappedText, which paints the panel, draws text from savedValue and updates
     * keyState and difficulty. Every drawing helper uses the graphics field and the image arrays
     * filled by the load methods, so those must be set first. The combat methods pick a hit point,
     * push effects through addEffect into effectSlots and then call applyDamage and grantExperience.
     */

    /**
     * Reveal state for the dialog text: [0] is the row being revealed (0, 1, or 2 once both rows
     * are done) and [1] is how many pixels of that row are uncovered; startDialog zeroes both and
     * every drawWrappedText call advances them.
     */
    private static int[] keyState = new int[2];
    /**
     * Holds drawWrappedText's return value: the index where the text following the drawn two lines
     * begins, or 0 when the rest fits.
     */
    private static int bossTimer;
    /**
     * Page status set by drawWrappedText: 0 while a page that has more text after it is still
     * being revealed, 1 when such a page is fully shown, 2 when the final page is fully shown.
     */
    private static byte difficulty;
    /**
     * Thirty effect slots of six ints each, laid out as addEffect writes them; once every slot's
     * status is non-zero, further effects are dropped.
     */
    private static int[][] effectSlots = new int[30][6];

    /** Current dialog index. */
    protected static byte dialogIndex;

    /**
     * Advances the script only while active is false, so a new entry starts only after the current
     * one has been marked finished; the entry's type code then picks the layout for the box,
     * cursor and text.
     */
    private void updateDialog() {
        if (dialogScript == null) {
            active = false;
            return;
        }
        // The dialogIndex < length - 1 test stops the index at the last entry, which then keeps
        // being redrawn.
        if (!active && dialogIndex < dialogScript.length - 1) {
            dialogIndex++;
            startDialog(dialogScript[dialogIndex][1]);
            // The type code column must parse as a byte, or Byte.parseByte throws
            // NumberFormatException.
            loadDialogImages(Byte.parseByte(dialogScript[dialogIndex][0]));
        }
        // Codes below 6 use a narrower text area starting at x 75 and 160 wide, with the box at
        // (0,223) and the cursor at (9,226), both anchored top-left.
        if (Byte.parseByte(dialogScript[dialogIndex][0]) < 6) {
            bossTimer = drawWrappedText(dialogText, savedValue, 75, 260, 160, 0x2A00FF, 16711680, 2310230);
            graphics.drawImage(boxImage, 0, 223, 20);
            graphics.drawImage(cursorImage, 9, 226, 20);
            // bgImage is laid over the text area at y 260 only while active stays true.
            if (active) {
                graphics.drawImage(bgImage, 0, 260, 20);
                return;
            } else {
                return;
            }
        }
        label1:
        {
            label0:
            {
                // Codes 64 and 66 jump ahead to the shared block, and 63 reaches it by falling
                // through; all three draw full-width text (x 10, width 220) with the box and
                // cursor.
                if (Byte.parseByte(dialogScript[dialogIndex][0]) == 64 || Byte.parseByte(dialogScript[dialogIndex][0]) == 66) {
                    break label0;
                }
                if (Byte.parseByte(dialogScript[dialogIndex][0]) != 63) {
                    break label1;
                }
            }
            bossTimer = drawWrappedText(dialogText, savedValue, 10, 260, 220, 0x2A00FF, 16711680, 2310230);
            graphics.drawImage(boxImage, 0, 223, 20);
            graphics.drawImage(cursorImage, 9, 226, 20);
            return;
        }
        // Any other code draws only the full-width text, with no box or cursor.
        bossTimer = drawWrappedText(dialogText, savedValue, 10, 260, 220, 0x2A00FF, 16711680, 2310230);
    }

    /**
     * Resetting savedValue, bossTimer, keyState and difficulty here makes the next drawWrappedText
     * start from character 0 with nothing revealed.
     */
    protected static void startDialog(String text) {
        dialogText = text;
        keyState[0] = 0;
        keyState[1] = 0;
        savedValue = 0;
        bossTimer = 0;
        difficulty = 0;
        active = true;
    }

    /**
     * Draws at most two rows from startIndex, each row (lineHeight + 4) pixels below the last from
     * y 260, and returns the index after the last drawn character when the text goes past two
     * rows, else 0. Markers change colour without taking space: '#' normal, '&' mark, '*'
     * highlight; '|' forces a new row.
     */
    private int drawWrappedText(String text, int startIndex, int x, int y, int width, int markColor, int highlightColor, int normalColor) {
        if (!active)
            return 0;
        // The panel is repainted on every call, so text drawn in earlier frames is covered before
        // this frame's glyphs go down.
        drawPanelBackground(250, 240, 70, (byte) 1);
        StringBuffer buffer = new StringBuffer(text);
        int lineX = 0;
        int lineIndex = 0;
        int breakIndex = 0;
        graphics.setColor(normalColor);
        // Scans back from startIndex to the nearest colour marker so that text continuing from a
        // later start keeps its colour; with no marker found (index 0 is never checked), the
        // normal colour set above stays.
        if (startIndex != 0) {
            for (int index = startIndex; index > 0; index--) {
                char ch;
                if ((ch = buffer.charAt(index)) == '#') {
                    graphics.setColor(normalColor);
                    break;
                }
                if (ch == '&') {
                    graphics.setColor(markColor);
                    break;
                }
                if (ch == '*') {
                    graphics.setColor(highlightColor);
                    break;
                }
            }

        }
        for (int index = startIndex; index < buffer.length(); index++) {
            char ch;
            if ((ch = buffer.charAt(index)) == '#') {
                graphics.setColor(normalColor);
            } else if (ch == '&') {
                graphics.setColor(markColor);
            } else if (ch == '*') {
                graphics.setColor(highlightColor);
            } else if (ch == '|') {
                lineX = 0;
                if (++lineIndex >= 2) {
                    breakIndex = index + 1;
                    break;
                }
            } else {
                int savedColor = graphics.getColor();
                label3:
                {
                    label2:
                    {
                        // Row 0 is still being revealed, so glyphs are clipped to the first
                        // keyState[1] pixels of row 0, and anything on row 1 is clipped away
                        // entirely.
                        if (keyState[0] == 0) {
                            graphics.setClip(x, 260, keyState[1], lineHeight + 4);
                        } else {
                            // Row 1 is being revealed: each glyph (shadow one pixel lower, then
                            // the glyph) is drawn twice, once under a full-width clip on the row 0
                            // band and once under a clip of the first keyState[1] pixels of its
                            // own row, so row 0 shows whole while row 1 uncovers gradually.
                            if (keyState[0] != 1) {
                                break label2;
                            }
                            graphics.setColor(7706795);
                            graphics.setClip(x, 261, width, lineHeight + 4);
                            graphics.drawChar(ch, x + lineX, 260 + lineIndex * (lineHeight + 4) + 1, 20);
                            graphics.setClip(x, 260 + lineIndex * (lineHeight + 4) + 1, keyState[1], lineHeight + 4);
                            graphics.drawChar(ch, x + lineX, 260 + lineIndex * (lineHeight + 4) + 1, 20);
                            graphics.setColor(savedColor);
                            graphics.setClip(x, 260, width, lineHeight + 4);
                            graphics.drawChar(ch, x + lineX, 260 + lineIndex * (lineHeight + 4), 20);
                            graphics.setClip(x, 260 + lineIndex * (lineHeight + 4), keyState[1], lineHeight + 4);
                            graphics.drawChar(ch, x + lineX, 260 + lineIndex * (lineHeight + 4), 20);
                            break label3;
                        }
                    }
                    // With keyState[0] at 2 or more, nothing restricts the clip, so both rows show
                    // in full; the shadow goes one pixel below the glyph.
                    graphics.setColor(7706795);
                    graphics.drawChar(ch, x + lineX, 260 + lineIndex * (lineHeight + 4) + 1, 20);
                    graphics.setColor(savedColor);
                    graphics.drawChar(ch, x + lineX, 260 + lineIndex * (lineHeight + 4), 20);
                }
                // Wrapping looks one character ahead: after adding this glyph's width, if the next
                // visible glyph would pass width, the row ends here, before a word runs past the
                // edge.
                if (index < buffer.length() - 1) {
                    lineX += font.charWidth(ch);
                    char nextCh = buffer.charAt(index + 1);
                    int nextWidth = 0;
                    // A marker has no width, so the glyph after it is measured instead; a marker
                    // as the last character is measured itself; a '|' counts as zero because it
                    // breaks the row anyway.
                    if (nextCh == '*' || nextCh == '&' || nextCh == '#') {
                        if (index + 2 >= buffer.length()) {
                            nextWidth = font.charWidth(buffer.charAt(index + 1));
                        } else {
                            nextWidth = font.charWidth(buffer.charAt(index + 2));
                        }
                    } else if (nextCh != '|') {
                        nextWidth = font.charWidth(nextCh);
                    }
                    // For example, with width 160, lineX 150 and a next glyph 12 wide, 162 > 160
                    // starts a new row; on reaching row 2 the next page begins at index + 1.
                    if (lineX + nextWidth > width) {
                        lineX = 0;
                        if (++lineIndex >= 2) {
                            breakIndex = index + 1;
                            break;
                        }
                    }
                }
            }
        }

        // One row when nothing wrapped, otherwise two; this bounds how far the reveal may advance.
        int lineCount = lineIndex < 1 ? 1 : 2;
        // The reveal grows by charWidth per call on the current row; when it reaches width it
        // moves to the next row with 0 pixels, and since that row is then matched in the same
        // loop, it gains charWidth at once. With width 160 and charWidth 8, row 0 is fully shown
        // after 20 calls.
        for (byte row = 0; row < lineCount; row++) {
            if (row == keyState[0]) {
                if (keyState[1] >= width) {
                    keyState[0]++;
                    keyState[1] = 0;
                } else {
                    keyState[1] += charWidth;
                }
            }
        }

        // The status depends on the reveal having passed every drawn row (keyState[0] equal to
        // lineCount, or 2) and on whether text remains; while the last page is still being
        // revealed, difficulty keeps its earlier value.
        if (breakIndex != 0) {
            if (keyState[0] == 2 || lineCount == keyState[0]) {
                difficulty = 1;
            } else {
                difficulty = 0;
            }
        } else {
            if (keyState[0] == 2 || lineCount == keyState[0]) {
                difficulty = 2;
            }
        }
        // Restores the full 240x320 clip that the clipped drawing above changed.
        graphics.setClip(0, 0, 240, 320);
        return breakIndex;
    }

    /**
     * Called by MIDP when the canvas leaves the screen; held keys are cleared so none stay
     * pressed, and confirmed is set unless GameData.state is 34 or 2.
     */
    public final void hideNotify() {
        KeyInput.clear();
        if (GameData.state != 34 && GameData.state != 2) {
            confirmed = true;
        }
    }

    /**
     * Key events are only forwarded to KeyInput; nothing is handled here.
     */
    protected final void keyPressed(int keyCode) {
        KeyInput.press(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        KeyInput.release(keyCode);
    }

    /**
     * Each loader fills its array only while it is null, so repeated calls do not load again.
     */
    protected final void loadLoadingImages() {
        if (barImages == null) {
            barImages = ArrayUtil.loadImages("/interface/load", 2);
        }
    }

    /**
     * Loads the four interface sets that the drawing helpers index (uiImages, iconImages,
     * arrowImages, buttonImages); these must be loaded before any of those helpers run.
     */
    protected final void loadInterfaceImages() {
        if (uiImages == null) {
            uiImages = ArrayUtil.loadImages("/interface/lay", 37);
        }
        if (iconImages == null) {
            iconImages = ArrayUtil.loadImages("/interface/title", 25);
        }
        if (arrowImages == null) {
            arrowImages = ArrayUtil.loadImages("/interface/botton", 8);
        }
        if (buttonImages == null) {
            buttonImages = ArrayUtil.loadImages("/interface/word", 28);
        }
    }

    protected final void loadNumberImages() {
        if (badgeImages == null) {
            badgeImages = ArrayUtil.loadImages("/nums", 23);
        }
    }

    /**
     * Draws the decimal digits of value 6 pixels apart, using badgeImages[digit + set * 10], so
     * set 0 uses images 0–9 and set 1 uses 10–19. A negative value fails, because parsing the '-'
     * sign throws NumberFormatException.
     */
    private void drawNumber(byte set, int value, int x, int y, boolean flag) {
        String digits = String.valueOf(value);
        for (byte index = 0; index < digits.length(); index++) {
            graphics.drawImage(badgeImages[Integer.valueOf(String.valueOf(digits.charAt(index))).intValue() + set * 10], x + index * 6, y, 20);
        }

    }

    /**
     * Separator badgeImages[20] goes 2 pixels after the first number and the second number 8
     * pixels after it; for first = 12 (two digits), the separator is at x + 14 and the second
     * number starts at x + 20.
     */
    private void drawNumberPair(int first, int second, int x, int y) {
        String digits = String.valueOf(first);
        drawNumber((byte) 0, first, x, y, true);
        graphics.drawImage(badgeImages[20], x + digits.length() * 6 + 2, y, 20);
        drawNumber((byte) 0, second, x + digits.length() * 6 + 8, y, true);
    }

    /**
     * Separator badgeImages[21] is raised 1 pixel and the second number uses digit set 1, starting
     * 16 pixels after the first; for first = 5, the separator is at x + 8 and the second number at
     * x + 22.
     */
    private void drawNumberRatio(int first, int second, int x, int y) {
        String digits = String.valueOf(first);
        drawNumber((byte) 0, first, x, y, true);
        graphics.drawImage(badgeImages[21], x + digits.length() * 6 + 2, y - 1, 20);
        drawNumber((byte) 1, second, x + digits.length() * 6 + 16, y, true);
    }

    /**
     * Same layout as the right half of drawNumberRatio: separator at x, set 1 digits from x + 14.
     */
    private void drawSmallNumber2(int value, int x, int y) {
        graphics.drawImage(badgeImages[21], x, y - 1, 20);
        drawNumber((byte) 1, value, x + 14, y, true);
    }

    protected final void loadOtherInterfaceImages() {
        if (labelImages == null) {
            labelImages = ArrayUtil.loadImages("/otherInterface", 26);
        }
    }
    protected final void loadCityNameImages() {
        if (cityNameImages == null) {
            cityNameImages = ArrayUtil.loadImages("/cityName", 34);
        }
    }

    /**
     * Clears each entry and then the array before calling ArrayUtil.releaseImages, so a later
     * loadCityNameImages loads the set again.
     */
    protected final void releaseCityNameImages() {
        if (cityNameImages != null) {
            for (byte index = 0; index < cityNameImages.length; index++) {
                cityNameImages[index] = null;
            }
            cityNameImages = null;
            ArrayUtil.releaseImages();
        }
    }

    protected final void loadSoldierNameImages() {
        if (buttonImages2 == null) {
            buttonImages2 = ArrayUtil.loadImages("/soldierName", 13);
        }
    }

    protected final void releaseSoldierNameImages() {
        if (buttonImages2 != null) {
            for (byte index = 0; index < buttonImages2.length; index++) {
                buttonImages2[index] = null;
            }
            buttonImages2 = null;
            ArrayUtil.releaseImages();
        }
    }

    /**
     * Tiles uiImages[0] four times, 68 pixels apart, along the top edge.
     */
    private void drawTopBar() {
        for (byte column = 0; column < 4; column++) {
            graphics.drawImage(uiImages[0], column * 68, 0, 20);
        }
    }

    /**
     * The arguments go to drawTitle as its background and title indices; the body strip is drawn
     * inside a clip over y 62–274, and the full clip is restored before the bottom-right piece.
     */
    private void drawMenuScreen(byte titleIndex, byte subtitleIndex) {
        drawTopBar();
        drawTitle(titleIndex, subtitleIndex);
        graphics.drawImage(uiImages[29], 0, 0, 20);
        graphics.drawImage(uiImages[9], 15, 35, 20);
        graphics.drawImage(uiImages[10], 105, 40, 20);
        graphics.drawImage(uiImages[12], 0, 286, 20);
        graphics.drawImage(uiImages[13], 15, 286, 36);
        Display display = this;
        graphics.setClip(0, 62, 240, 212);
        // 24 tiles at 9-pixel steps cover 216 pixels, enough for the 212-pixel clip band.
        for (byte row = 0; row < 24; row++) {
            display.graphics.drawImage(display.uiImages[17], 25, 62 + row * 9, 20);
        }
        display.graphics.drawImage(display.uiImages[29], 30, 67, 20);
        display.spriteDrawer.drawImage(display.uiImages[29], 226, 67, 2, 24);
        display.spriteDrawer.drawImage(display.uiImages[29], 30, 269, 1, 36);
        display.spriteDrawer.drawImage(display.uiImages[29], 226, 269, 3, 40);
        display.graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(uiImages[11], 240, 283, 40);
    }

    /**
     * Passing -1 for titleIndex draws only the background; the icon is anchored bottom-left
     * (anchor 36) at (75,37).
     */
    private void drawTitle(byte backgroundIndex, byte titleIndex) {
        graphics.drawImage(uiImages[backgroundIndex], 30, 12, 20);
        if (titleIndex != -1) {
            graphics.drawImage(iconImages[titleIndex], 75, 37, 36);
        }
    }

    /**
     * Fills a full-width band from y to y + height: the upper half with uiImages[14] rows, the
     * lower half with uiImages[16] rows, uiImages[15] along the middle, and uiImages[8] centred on
     * the top and bottom edges. Mode 1 adds uiImages[28] 6 pixels above the band; mode 2
     * increments panelCounter.
     */
    private void drawPanelBackground(int y, int x, int height, byte mode) {
        graphics.setClip(0, y, 240, height);
        // The row count comes from half the height; for height 70 (drawWrappedText's panel), 35 /
        // 12 + 1 = 3 rows at 10-pixel steps in the upper half and 35 / 16 + 1 = 3 rows at 14-pixel
        // steps from the middle.
        for (byte row = 0; row < (height >> 1) / 12 + 1; row++) {
            for (byte column = 0; column < 4; column++) {
                graphics.drawImage(uiImages[14], column * 80, y + row * 10, 20);
            }
        }
        for (byte row = 0; row < (height >> 1) / 16 + 1; row++) {
            for (byte column = 0; column < 4; column++) {
                graphics.drawImage(uiImages[16], column * 80, y + (height >> 1) + row * 14, 20);
            }
        }
        for (byte row = 0; row < 4; row++) {
            graphics.drawImage(uiImages[15], row * 80, (height >> 1) + y, 6);
        }
        graphics.drawImage(uiImages[8], 120, y + 2, 17);
        graphics.drawImage(uiImages[8], 120, y + height - 2, 33);
        graphics.drawImage(uiImages[29], 0, y + 5, 20);
        spriteDrawer.drawImage(uiImages[29], 240, y + height - 5, 3, 40);
        // The full clip is restored before the mode-1 piece, because that piece lies above the
        // band and would otherwise be clipped.
        graphics.setClip(0, 0, 240, 320);
        if (mode == 1) {
            graphics.drawImage(uiImages[28], 120, y - 6, 17);
            return;
        }
        if (mode == 2) {
            panelCounter++;
        }
    }

    /**
     * Stacks uiImages[18] centred on x every 25 pixels, height / 25 + 1 times, inside a clip over
     * the band, then places corner pieces relative to x.
     */
    private void drawSidePanel(int x, int y, int height) {
        graphics.setClip(0, y, 240, height);
        for (byte row = 0; row < height / 25 + 1; row++) {
            graphics.drawImage(uiImages[18], x, y + row * 25, 17);
        }
        graphics.drawImage(uiImages[29], x - 67, y, 20);
        spriteDrawer.drawImage(uiImages[29], x + 54, y + height, 3, 40);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws end pieces width / 2 either side of x; the right one is anchored top-right (24), so
     * width is the outer span. Style 0 draws plain ends; other styles draw the alternate ends and
     * optional arrows.
     */
    private void drawSlider(int x, int y, int width, byte style, boolean showArrows) {
        if (style == 0) {
            graphics.drawImage(uiImages[3], x - (width >> 1), y, 20);
            graphics.drawImage(uiImages[4], x + (width >> 1), y, 24);
            return;
        } else {
            graphics.drawImage(uiImages[5], x - (width >> 1), y, 20);
            graphics.drawImage(uiImages[6], x + (width >> 1), y, 24);
            if (showArrows) {
                // (secondTick / 2) % 2 alternates 0 and 1 every two ticks (ticks 0–1 give 0, 2–3
                // give 1), so the arrows move 1 pixel outward and back.
                graphics.drawImage(uiImages[36], x - (width >> 1) - 5 - (gameState.secondTick / 2) % 2, y + 14, 10);
                graphics.drawImage(uiImages[35], x + (width >> 1) + 5 + (gameState.secondTick / 2) % 2, y + 14, 6);
            }
            return;
        }
    }

    /**
     * Like drawSlider but a single centred image; the arrows sit 45 pixels either side of x and
     * move the same way.
     */
    private void drawSelector(int x, int y, byte style, boolean showArrows) {
        if (style == 0) {
            graphics.drawImage(uiImages[2], x, y, 17);
            return;
        } else {
            graphics.drawImage(uiImages[1], x, y, 17);
            if (showArrows) {
                graphics.drawImage(uiImages[36], x - 45 - (gameState.secondTick / 2) % 2, y + 14, 10);
                graphics.drawImage(uiImages[35], x + 45 + (gameState.secondTick / 2) % 2, y + 14, 6);
            }
            return;
        }
    }

    private void drawWordImage(byte wordIndex, int x, int y, int anchor) {
        graphics.drawImage(buttonImages[wordIndex], x, y, anchor);
    }

    /**
     * Buttons 0, 2, 5, 6 and 7 draw uiImages[7] in the bottom-left corner and 1, 3 and 4 in the
     * bottom-right, then centre arrowImages[buttonIndex] inside it; any other index draws nothing.
     */
    private void drawBottomButton(byte buttonIndex) {
        label0:
        {
            switch (buttonIndex) {
                default:
                    break label0;

                case 0: // '\0'
                case 2: // '\002'
                case 6: // '\006'
                    graphics.drawImage(uiImages[7], 0, 320, 36);
                    // Shift binds more loosely than subtraction, so this is (backgroundWidth -
                    // iconWidth) >> 1; with a 60-pixel background and a 40-pixel icon, the icon is
                    // inset 10 pixels.
                    graphics.drawImage(arrowImages[buttonIndex], uiImages[7].getWidth() - arrowImages[buttonIndex].getWidth() >> 1, 320 - (uiImages[7].getHeight() - arrowImages[buttonIndex].getHeight() >> 1), 36);
                    return;

                case 1: // '\001'
                case 3: // '\003'
                    graphics.drawImage(uiImages[7], 240, 320, 40);
                    graphics.drawImage(arrowImages[buttonIndex], 240 - (uiImages[7].getWidth() - arrowImages[buttonIndex].getWidth() >> 1), 320 - (uiImages[7].getHeight() - arrowImages[buttonIndex].getHeight() >> 1), 40);
                    return;

                case 4: // '\004'
                    graphics.drawImage(uiImages[7], 240, 320, 40);
                    graphics.drawImage(arrowImages[buttonIndex], 240 - (uiImages[7].getWidth() - arrowImages[buttonIndex].getWidth() >> 1), 320 - (uiImages[7].getHeight() - arrowImages[buttonIndex].getHeight() >> 1), 40);
                    return;

                case 5: // '\005'
                    graphics.drawImage(uiImages[7], 0, 320, 36);
                    graphics.drawImage(arrowImages[buttonIndex], uiImages[7].getWidth() - arrowImages[buttonIndex].getWidth() >> 1, 320 - (uiImages[7].getHeight() - arrowImages[buttonIndex].getHeight() >> 1), 36);
                    return;

                case 7: // '\007'
                    graphics.drawImage(uiImages[7], 0, 320, 36);
                    break;
            }
            graphics.drawImage(arrowImages[buttonIndex], uiImages[7].getWidth() - arrowImages[buttonIndex].getWidth() >> 1, 320 - (uiImages[7].getHeight() - arrowImages[buttonIndex].getHeight() >> 1), 36);
        }
    }

    /**
     * Draws one frame of a sprite sheet through the viewport when the
     * frame is visible there.
     *
     * @param viewport   the viewport to draw into
     * @param frame      the row in {@code frames}
     * @param direction  the draw transform
     * @param x          world x
     * @param offset     x offset, added when {@code mirrored} is set and subtracted otherwise
     * @param y          world y
     * @param mirrored   if false, the transform is flipped (xor 2 below 4, else xor 1)
     * @param images     sprite sheet array indexed by frames[frame][0]
     * @param frames     frame data: [imgIndex,] srcX, srcY, w, h
     */
    public static void drawTileSprite(Camera viewport, int frame, int direction,
                                      int x, int offset, int y, boolean mirrored, Image[] images, short[][] frames) {
        short imageIndex;
        short srcX;
        short srcY;
        short srcWidth;
        short srcHeight;
        // A five-value row names its image in the first value; any other row is read as four
        // values from image 0.
        if (frames[frame].length == 5) {
            imageIndex = frames[frame][0];
            srcX = frames[frame][1];
            srcY = frames[frame][2];
            srcWidth = frames[frame][3];
            srcHeight = frames[frame][4];
        } else {
            imageIndex = 0;
            srcX = frames[frame][0];
            srcY = frames[frame][1];
            srcWidth = frames[frame][2];
            srcHeight = frames[frame][3];
        }
        // Each visibility test uses the same position and transform as the draw after it, so a
        // sprite is drawn only when its transformed rectangle passes viewport.isVisible.
        if (mirrored) {
            if (viewport.placeAnchored(x + offset, y, srcWidth, srcHeight, direction)) {
                viewport.target.drawRegionTransformed(images[imageIndex], srcX, srcY, srcWidth, srcHeight, direction, viewport.toScreenX(x + offset), viewport.toScreenY(y));
                return;
            }
        } else {
            if (direction < 4) {
                if (viewport.placeAnchored(x - offset, y, srcWidth, srcHeight, direction ^ 2)) {
                    viewport.target.drawRegionTransformed(images[imageIndex], srcX, srcY, srcWidth, srcHeight, direction ^ 2, viewport.toScreenX(x - offset), viewport.toScreenY(y));
                    return;
                }
                return;
            }
            if (viewport.placeAnchored(x - offset, y, srcWidth, srcHeight, direction ^ 1)) {
                viewport.target.drawRegionTransformed(images[imageIndex], srcX, srcY, srcWidth, srcHeight, direction ^ 1, viewport.toScreenX(x - offset), viewport.toScreenY(y));
                return;
            }
        }
    }



    /**
     * Puts an effect into the first free slot (status==0) of the effect slots
     * and initializes it: status=1, type, x, y, direction=(flipped?0:1), slot[5]=-1.
     * Does nothing when every slot is taken.
     *
     * @param type          the effect type
     * @param x             world x position
     * @param y             world y position
     * @param flipped if true, sets direction to 0
     */
    protected static void addEffect(byte type, int x, int y, boolean flipped) {
        // Scans from slot 0, so the lowest free slot is always reused first.
        for (int slot = 0; slot < effectSlots.length; slot++) {
            if (effectSlots[slot][0] == 0) {
                effectSlots[slot][0] = 1;
                effectSlots[slot][1] = type;
                effectSlots[slot][2] = x;
                effectSlots[slot][3] = y;
                effectSlots[slot][4] = flipped ? 0 : 1;
                effectSlots[slot][5] = -1;
                return;
            }
        }
    }

    /**
     * The hit point from computeMedianPair is moved 10 pixels left when defender.facingRight is true
     * and right otherwise. A random effect and effect 9 are queued there, then applyDamage and
     * grantExperience run with attacker.state.
     */
    protected static void playAttackEffect(Player attacker, Player defender) {
        int[] pos = computeMedianPair(attacker.attackLeft, attacker.attackTop, attacker.attackRight, attacker.attackBottom, defender.bodyLeft, defender.bodyTop, defender.bodyRight, defender.bodyBottom);
        if (defender.facingRight) {
            pos[0] -= 10;
        } else {
            pos[0] += 10;
        }
        // Pose 0 draws from attackRanges[1]; any other pose takes its range row from
        // comboRules[pose - 1][worldType], so pose must be at least 1 there.
        if (attacker.pose == 0) {
            addEffect((byte) ArrayUtil.randomBetween((int) attackRanges[1][0], (int) attackRanges[1][1]), pos[0], pos[1], attacker.facingRight);
        } else {
            addEffect((byte) ArrayUtil.randomBetween((int) attackRanges[comboRules[attacker.pose - 1][attacker.worldType]][0], (int) attackRanges[comboRules[attacker.pose - 1][attacker.worldType]][1]), pos[0], pos[1], attacker.facingRight);
        }
        addEffect((byte) 9, pos[0], pos[1], attacker.facingRight);
        applyDamage(attacker.state, attacker, defender);
        grantExperience(attacker.state, attacker, defender);
    }

    /**
     * Same as playAttackEffect, but the hit box comes from the arguments and applyDamage and
     * grantExperience always receive 11.
     */
    protected static void playAttackEffectAt(int x, int y, int width, int height, boolean facing, Player attacker, Player defender) {
        int[] pos = computeMedianPair(x, y, width, height, defender.bodyLeft, defender.bodyTop, defender.bodyRight, defender.bodyBottom);
        if (defender.facingRight) {
            pos[0] -= 10;
        } else {
            pos[0] += 10;
        }
        if (attacker.pose == 0) {
            addEffect((byte) ArrayUtil.randomBetween((int) attackRanges[1][0], (int) attackRanges[1][1]), pos[0], pos[1], attacker.facingRight);
        } else {
            // Only this branch and effect 9 use the facing argument; the pose-0 effect keeps
            // attacker.facingRight.
            addEffect((byte) ArrayUtil.randomBetween((int) attackRanges[comboRules[attacker.pose - 1][attacker.worldType]][0], (int) attackRanges[comboRules[attacker.pose - 1][attacker.worldType]][1]), pos[0], pos[1], facing);
        }
        addEffect((byte) 9, pos[0], pos[1], facing);
        applyDamage((byte) 11, attacker, defender);
        grantExperience((byte) 11, attacker, defender);
    }

    /**
     * Maps attacker.state to a comboRules row and a code for applyDamage and grantExperience, then
     * queues a random effect from that row's range and effect 9 at the offset hit point.
     */
    protected static void playSkillEffect(Player attacker, Player defender) {
        int[] pos = computeMedianPair(attacker.attackLeft, attacker.attackTop, attacker.attackRight, attacker.attackBottom, defender.bodyLeft, defender.bodyTop, defender.bodyRight, defender.bodyBottom);
        if (defender.facingRight) {
            pos[0] -= 10;
        } else {
            pos[0] += 10;
        }
        int row = 0;
        // States 24–25 use row 3, 26–27 row 4 and 28–29 row 5, each passing the state itself.
        // State 30 uses row 5 with code 28 in worldType 3, or row 4 with code 26 or 27 (matching
        // previousState) in worldType 5. State 31 in worldType 3 uses row 5 with code 29.
        if (attacker.state != 24 && attacker.state != 25) {
            if (attacker.state != 26 && attacker.state != 27) {
                if (attacker.state != 28 && attacker.state != 29) {
                    if (attacker.state == 30) {
                        if (attacker.worldType == 3) {
                            row = 5;
                            applyDamage((byte) 28, attacker, defender);
                            grantExperience((byte) 28, attacker, defender);
                        } else {
                            if (attacker.worldType == 5 && attacker.previousState == 26) {
                                row = 4;
                                applyDamage((byte) 26, attacker, defender);
                                grantExperience((byte) 26, attacker, defender);
                            } else {
                                if (attacker.worldType == 5 && attacker.previousState == 27) {
                                    row = 4;
                                    applyDamage((byte) 27, attacker, defender);
                                    grantExperience((byte) 27, attacker, defender);
                                }
                            }
                        }
                    } else {
                        if (attacker.state == 31 && attacker.worldType == 3) {
                            row = 5;
                            applyDamage((byte) 29, attacker, defender);
                            grantExperience((byte) 29, attacker, defender);
                        }
                    }
                } else {
                    row = 5;
                    applyDamage(attacker.state, attacker, defender);
                    grantExperience(attacker.state, attacker, defender);
                }
            } else {
                row = 4;
                applyDamage(attacker.state, attacker, defender);
                grantExperience(attacker.state, attacker, defender);
            }
        } else {
            row = 3;
            applyDamage(attacker.state, attacker, defender);
            grantExperience(attacker.state, attacker, defender);
        }
        // When no case matched, row stays 0 and no damage or experience is applied, but effects
        // are still queued from comboRules[0].
        addEffect((byte) ArrayUtil.randomBetween((int) attackRanges[comboRules[row][attacker.worldType]][0], (int) attackRanges[comboRules[row][attacker.worldType]][1]), pos[0], pos[1], attacker.facingRight);
        addEffect((byte) 9, pos[0], pos[1], attacker.facingRight);
    }

    /**
     * Each coordinate comes from ArrayUtil.randomBetween on the defender's position and size;
     * damage and experience are applied before effects 6 and 9 are queued at that point.
     */
    private static void playCombatEffects(byte type, Player attacker, Player defender) {
        int x = ArrayUtil.randomBetween(defender.bodyLeft, defender.bodyRight);
        int y = ArrayUtil.randomBetween(defender.bodyTop, defender.bodyBottom);
        applyDamage(type, attacker, defender);
        grantExperience(type, attacker, defender);
        addEffect((byte) 6, x, y, attacker.facingRight);
        addEffect((byte) 9, x, y, attacker.facingRight);
    }

    /*
     * Resolves melee hits between two Player objects and draws what follows them, and also draws a
     * paged-text view and a rotating promotion screen. attack, comboAttack and nakedAttack each pick a
     * random hit point where the two boxes meet, then call applyDamage to reduce the victim's values
     * and queue a number popup, then grantExperience to fill both sides' gauges, and finally queue
     * visual effects. Effect slots and damage popups are static pools of 30 rows shared by every
     * instance. updateEffects and fadeDamagePopups age them each tick, and drawEffects2 and
     * drawDamagePopups render them. resetEffects must run before effects are drawn, and loadPromo
     * before drawPromo.
     */
	/**
	 * Each pair is a low/high bound for the effect id that attack picks at random, chosen by
	 * comboRules[col][worldType]; for example, the pair {3, 5} yields an id between 3 and 5.
	 */
	private static byte[][] attackRanges = new byte[][]{{0, 2}, {3, 5}, {6, 6}, {0, 6}};

	/**
	 * Multipliers in tenths. Rows 0-5 are indexed by attacker.worldType and columns by effectId-24
	 * (ids 24-29). Row 6 serves worldType 6 and above, indexed by worldType-6. For example,
	 * worldType 3 with effect 27 gives 35, so damage is scaled by 3.5. The same values drive the
	 * guard drain and experience.
	 */
	private static byte[][] damageTable = new byte[][]{
	{7, 7, 11, 10, 6, 6},
	{5, 5, 5, 5, 6, 6},
	{13, 13, 10, 10, 10, 10},
	{15, 15, 25, 35, 50, 40},
	{10, 10, 8, 7, 10, 10},
	{20, 15, 50, 60, 15, 15},
	{20, 20, 20, 35, 20, 20},
	};

	//分页文字
	private String[] pageLines = null;
	/**
	 * One row per page: the index of its first line, its line count, the glyph width and the line
	 * height. drawPagedText rebuilds this on every call.
	 */
	int[][] pageTable = null;

    /** 滚动文本当前偏移 */
int pageIndex = 0;

	//推广页面
	public int selectedItem = 0;
	/**
	 * Starts to the right of the 240-pixel-wide drawing area, so the marquee scrolls in from off
	 * screen.
	 */
	private int marqueeX = 260;
	/**
	 * Advances toward progressMax; reaching it rotates selectedItem and restarts from 0.
	 */
	public int menuIndex = 0;
	
	/**
	 * The hit point is moved 10 px left or right depending on the victim's facing. col becomes 3,
	 * 4 or 5 for the id pairs 24/25, 26/27 and 28/29, and stays 0 otherwise.
	 */
	protected static void attack(int aLeft, int aTop, int aRight, int aBottom, boolean faceLeft, byte effectId, Player attacker, Player victim){
		int attackPos[] = computeMedianPair(aLeft, aTop, aRight, aBottom, victim.bodyLeft, victim.bodyTop, victim.bodyRight, victim.bodyBottom);
		
		if(victim.facingRight)attackPos[0]-=10;
		else attackPos[0]+=10;
		
		//动画特效伤害判断
		int col = 0;
		switch(effectId){
		case 24:
		case 25:
			col = 3;
			break;
		case 26:
		case 27:
			col = 4;
			break;
		case 28:
		case 29:
			col = 5;
			break;
		}

		// Unlike comboAttack and nakedAttack, the result of applyDamage is not checked here, so
		// experience and both effects follow even when it returns 1.
		applyDamage(effectId, attacker, victim);
		grantExperience(effectId, attacker, victim);
		
		addEffect((byte) ArrayUtil.randomBetween(attackRanges[comboRules[col][attacker.worldType]][0], attackRanges[comboRules[col][attacker.worldType]][1]), attackPos[0], attackPos[1], faceLeft);
		addEffect((byte) 9, attackPos[0], attackPos[1], faceLeft);
	}
	
	protected static byte comboAttack(Player attacker, Player victim){
		// In chapter 0 with flag 21 unset and mode 0, this starts turn 21 and resets action2 and
		// battleCounter. nakedAttack repeats the same check.
		if(GameData.chapter==0&&GameData.flags[21]==0&&GameData.mode==0){
			GameData.beginTurn((byte) 21, true);
			GameData.action2=11;
			GameData.battleCounter=0;
		}
		int[] attackPos = computeMedianPair(attacker.attackLeft, attacker.attackTop, attacker.attackRight, attacker.attackBottom, victim.bodyLeft, victim.bodyTop, victim.bodyRight, victim.bodyBottom);
		byte effectId;

		if(victim.facingRight) attackPos[0]-=10;
		else attackPos[0]+=10;
			// The effect id is the attacker's state, except state 30 becomes 28 for worldType 3,
			// and becomes 26 or 27 for worldType 5 when previousState was that value. State 31
			// with worldType 3 becomes 29.
			effectId = attacker.state;
			if(attacker.state==30){
			if(attacker.worldType==3)effectId=28;
			else if(attacker.worldType==5&&attacker.previousState==26){effectId=26;}
			else if(attacker.worldType==5&&attacker.previousState==27){effectId=27;}
			}else if(attacker.state==31&&attacker.worldType==3){effectId=29;}
			byte cache;
		// A return of 1 means the victim's guard ran out while in state 8; the hit effect and
		// experience are then skipped.
		if((cache=applyDamage(effectId, attacker, victim))!=0){return 1;}
		addEffect((byte) 10, attackPos[0], attackPos[1], attacker.facingRight);
		grantExperience(effectId, attacker, victim);
		return 0;
	}

	protected static byte nakedAttack(int aLeft, int aTop, int aRight,
			int aBottom, boolean faceLeft, byte effectId, Player attacker,
			Player victim) {
		if(GameData.chapter==0&&GameData.flags[21]==0&&GameData.mode==0){
			GameData.beginTurn((byte) 21, true);
			GameData.action2=11;
			GameData.battleCounter=0;
		}
		int[] attackPos = computeMedianPair(aLeft, aTop, aRight, aBottom, victim.bodyLeft, victim.bodyTop, victim.bodyRight, victim.bodyBottom);
		byte cache;

		if(victim.facingRight) attackPos[0]-=10;
		else attackPos[0]+=10;

		if((cache=applyDamage(effectId, attacker, victim))!=0){return 1;}
		addEffect((byte) 10, attackPos[0], attackPos[1], faceLeft);
		grantExperience(effectId, attacker, victim);
		return 0;
	}

	/**
	 * Sorts the four x edges and the four y edges and picks a random value between the middle two
	 * of each. For boxes 0..50 and 30..80, sorting gives 0, 30, 50, 80, so x falls between 30 and
	 * 50, their overlap. When the boxes are apart, the result lands in the gap between them.
	 */
	private static int[] computeMedianPair(int aLeft, int aTop, int aRight,
			int aBottom, int bLeft, int bTop, int bRight, int bBottom) {
		int leftRange[] = sortAscending(new int[]{aLeft,aRight,bLeft,bRight});
		int heightRange[] = sortAscending(new int[]{aTop,aBottom,bTop,bBottom});
		int finalLeft = ArrayUtil.randomBetween(leftRange[1], leftRange[2]);
		int finalTop = ArrayUtil.randomBetween(heightRange[1], heightRange[2]);
		return new int[]{finalLeft,finalTop};
	}

	/**
	 * Bubble sort in place; it returns the same array it was given, now reordered.
	 */
	private static int[] sortAscending(int[] numArray) {
		byte temp2;
		for (byte temp = 0; temp < numArray.length; temp++) {
			for (temp2 = 0; temp2 < numArray.length - temp; temp2++)
				if ((temp2 + 1 < numArray.length)
						&& (numArray[temp2 + 1] < numArray[temp2])) {
					int temp3 = numArray[temp2 + 1];
					numArray[temp2 + 1] = numArray[temp2];
					numArray[temp2] = temp3;
				}
		}
		return numArray;
	}
	
	/**
	 * Moves each active slot one frame forward. A slot already on the last entry of its skillTable
	 * row is freed and its frame reset to 0, so a four-entry row shows frames 0 to 3 and then
	 * disappears.
	 */
	protected final void updateEffects(){
		for(int i=0; i<effectSlots.length; i++){
			if(effectSlots[i][0]==1){
				if(effectSlots[i][5]<skillTable[effectSlots[i][1]].length-1)effectSlots[i][5]++;
				else{ effectSlots[i][0]=0; effectSlots[i][5]=0; }
			}
		}
	}

	/**
	 * Loads the six effect frames only once and keeps them; only the active flags are cleared, and
	 * the other columns are left as they were.
	 */
	protected final void resetEffects(){
		if(effectFrames==null)effectFrames = ArrayUtil.loadImages("/effect", 6);
		
		for(int i=0; i<effectSlots.length; i++) effectSlots[i][0]=0;
	}
	/**
	 * After this, resetEffects must run again before drawEffects2, because drawing indexes
	 * effectFrames.
	 */
	protected final void releaseEffects(){
		if(effectFrames!=null){
			for(int i=0; i<effectFrames.length; i++) effectFrames[i]=null;
			effectFrames=null;
			ArrayUtil.releaseImages();
		}
		
		for(int i=0; i<effectSlots.length; i++) effectSlots[i][0]=0;
	}
	/**
	 * Draws every tile listed in animTable for the slot's current frame, through the keyInput
	 * viewport.
	 */
	private void drawEffects2(){
		for(int i=0; i<effectSlots.length; i++){
			if(effectSlots[i][0]==1){
				if(effectSlots[i][5]>=0){
					byte frame = skillTable[effectSlots[i][1]][effectSlots[i][5]];
					boolean mirrored = effectSlots[i][4]==0;
					//逐块绘制该帧
					for(int j=0; j<animTable[frame].length; j++) drawTileSprite(keyInput, animTable[frame][j][0], animTable[frame][j][1], effectSlots[i][2], animTable[frame][j][2], effectSlots[i][3]+animTable[frame][j][3], mirrored, effectFrames, statTable);
				}
			}
		}
	}
	
	/**
	 * Base damage is attack*240/defence, so victim.defence must be nonzero. For example, attack 50
	 * and defence 100 give 120. With worldType 3 and effect 27 this becomes 120*35/10 = 420 plus
	 * spareQ/2. Returns 1 only when guard is exhausted in state 8; in that case no popup is added
	 * and the victim's energy and hp are left untouched.
	 */
	private static byte applyDamage(byte effectId, Player attacker, Player victim){
		int randInt = ArrayUtil.random(100);
		int damage, ratio1 = 0, ratio2 = 0, attackerIsCritical = 0;

        damage = attacker.attack * 240 / victim.defence;
			if(damage <= 0) damage = 1;

			if(effectId>=24){ //修正伤害
				if(attacker.worldType<6) damage=(damage*damageTable[attacker.worldType][effectId-24])/10 + attacker.spareQ/2;
				else damage=(damage*damageTable[6][attacker.worldType-6])/10 + attacker.spareQ/2;
			}

			//判断致命一击
			if(attacker.crouchState>randInt){
				// A critical hit happens when crouchState exceeds the random roll and adds 30%, so
				// 420 becomes 546.
				attackerIsCritical=1;
				damage+=damage*3/10;
			}
			
			//状态8时伤害减少，并扣除guard
			if(victim.state==8){
				// Integer division: 546 becomes 27. The floor of 1 is applied again afterwards.
				damage/=20;
				if(effectId>=24){
					if(attacker.worldType<6){
						if((attacker.worldType==3&&(effectId==24||effectId==25))
						||(attacker.worldType==5&&(effectId==26||effectId==27)))victim.guard-=10;
						else victim.guard-=damageTable[attacker.worldType][effectId-24];
					}else victim.guard-=damageTable[6][attacker.worldType-6];
				}else{
					// For ids below 24, id 14 drains 50 and any other id drains 10.
					if(effectId==14)victim.guard-=50;
						else victim.guard-=10;
				}

				if(victim.guard<=0)return 1;
		}
            
            if(damage <= 0) damage = 1;
        	
        	// While energy is positive it absorbs half the damage and hp is left
        	// alone. Both values are clamped back to 0 below.
        	if(victim.energy > 0) victim.energy -= damage / 2;
            else victim.hp -= damage;

        	if(attackerIsCritical != 0){ //致命一击时样式为2，否则为1
        		// The popup starts above the victim's hit line by the height of its target box.
        		addDamagePopup((byte) 2, damage, victim.posX, victim.y - Math.abs(victim.bodyBottom-victim.bodyTop));
        	}
        	else{
        		addDamagePopup((byte) 1, damage, victim.posX, victim.y - Math.abs(victim.bodyBottom-victim.bodyTop));
	        }

        	if(victim.hp < 0)victim.hp=0;
        	if(victim.energy < 0)victim.energy=0;
		return 0;
	}

	/**
	 * Takes the first free row. If all 30 rows are busy, the popup is dropped.
	 */
	private static void addDamagePopup(byte style, int damage,
			int x, int y) {
		for (int unit_1 = 0; unit_1 < damagePopups.length; unit_1++) {
			if (damagePopups[unit_1][0] == 0) {
				damagePopups[unit_1][0] = style;
				damagePopups[unit_1][1] = damage;
				damagePopups[unit_1][2] = x;
				damagePopups[unit_1][3] = y;
				damagePopups[unit_1][4] = 0;
				break;
			}
		}
	}

	/**
	 * Each call raises the drift by 4, and a popup is freed once the drift passes 20, which takes
	 * six calls (4, 8, ..., 24).
	 */
	protected static void fadeDamagePopups() {
		for (int unit_2 = 0; unit_2 < damagePopups.length; unit_2++) {
			if (damagePopups[unit_2][0] != 0) {
				damagePopups[unit_2][4] += 4;
				if (damagePopups[unit_2][4] > 20)
					damagePopups[unit_2][0] = 0;
			}
		}
	}

	//damageEffect绘制
	private void drawDamagePopups(){
		// Each digit is drawn from bossImages: style 1 uses indices 0-9 with a 17 px pitch, and
		// style 2 uses 10-19 with a 21 px pitch. The start is moved left 9 or 11 px per digit, so
		// damage 27 in style 1 starts 18 px left of x.
		for(int i=0; i<damagePopups.length; i++){
			if(damagePopups[i][0]!=0){
				byte style = (byte) damagePopups[i][0];
				int nnode = damagePopups[i][1];
				int xPos = damagePopups[i][2];
				int yPos = damagePopups[i][3];
				int yMove = damagePopups[i][4];
				String nnode2 = String.valueOf(nnode);
				if(style==1){
					xPos-=nnode2.length()*9;
					for(byte digit=0; digit<nnode2.length(); digit++) graphics.drawImage(bossImages[Integer.valueOf(String.valueOf(nnode2.charAt(digit))).intValue()], digit*17+keyInput.toScreenX(xPos), keyInput.toScreenY(yPos-yMove), Graphics.BOTTOM|Graphics.LEFT);
				}else{
					xPos-=nnode2.length()*11;
					for(byte digit=0; digit<nnode2.length(); digit++) graphics.drawImage(bossImages[Integer.valueOf(String.valueOf(nnode2.charAt(digit))).intValue()+10], digit*21+keyInput.toScreenX(xPos), keyInput.toScreenY(yPos-yMove), Graphics.BOTTOM|Graphics.LEFT);
				}
			}
		}
	}
	
	/**
	 * With id -1, mode 0 gives the attacker SkillEffects.skillRoll (at least 1) and every other mode gives
	 * 1; a victim in state 8 gives 3 to each side. Skill ids give the attacker the table value and
	 * the victim half of it, so 35 gives 35 and 17. Any other hit gives 10 and 5.
	 */
	protected static void grantExperience(byte effectId, Player attacker, Player victim){
		int extra = 0, extraVictim = 0;
		int expGain, expGainVictim;
		if(effectId==-1){
			if(GameData.mode==0){
				expGain= SkillEffects.skillRoll>0? SkillEffects.skillRoll: 1;
			}else{
				expGain=1;
			}
			expGainVictim=1;
		}else if(victim.state==8){
			expGain=3;
			expGainVictim=3;
		}else if(effectId>=24){
			if(attacker.worldType<6){
				expGain=10*damageTable[attacker.worldType][effectId-24]/10;
				expGainVictim=5*damageTable[attacker.worldType][effectId-24]/10;
			}else{
				expGain=10*damageTable[6][attacker.worldType-6]/10;
				expGainVictim=5*damageTable[6][attacker.worldType-6]/10;
			}
		}else{
			expGain=10;
			expGainVictim=5;
		}

		attacker.animTimer+=expGain;
		victim.animTimer+=expGainVictim;

		// A full gauge adds one to ammo and empties the gauge. At the cap of 5 the gauge is held
		// full instead. spareI4 is zeroed only the first time clearedFlag gets set.
		if (attacker.animTimer >= attacker.spareS) {
			attacker.ammo++;
			if (attacker.ammo < 5)attacker.animTimer = 0;
			else {
				attacker.ammo = 5;
				attacker.animTimer = attacker.spareS;
			}
            		if(!attacker.clearedFlag){ attacker.spareI4=0; } attacker.clearedFlag=true;

				// In chapter 0 with flag 6 unset, a full attacker gauge starts turn 6 only when
				// Planner.plannedAction has 1 at index 0 and 6 at index 3.
				if(GameData.chapter==0&&GameData.flags[6]==0&&Planner.plannedAction!=null&&Planner.plannedAction[0]==1&&Planner.plannedAction[3]==6){
					GameData.beginTurn((byte) 6, true);
					GameData.action2=11;
					GameData.battleCounter=0;
				}
		}
		if (victim.animTimer >= victim.spareS) {
			victim.ammo++;
			if (victim.ammo < 5)victim.animTimer = 0;
			else {
				victim.ammo = 5;
				victim.animTimer = victim.spareS;
			}
            		if(!victim.clearedFlag){ victim.spareI4=0; } victim.clearedFlag=true;
		}
	}
	
	public final String getAppProperty(String paramString) {
		return midlet.getAppProperty(paramString);
	}

	//按页绘制文字
	private void drawPagedText(Graphics g, String text, int left, int top, int areaWidth, int areaHeight, int marginX, int marginY, int backColor, int textColor){
		// Splits the text into fixed-length chunks of 170 divided by the width of one wide glyph,
		// with 198/(lineHeight+1) lines per page. For example, a 12 px glyph gives 14 characters
		// per line, so 30 characters make 3 lines.
		if(text==null) return;
		int drawnLines = 0;
		int lineHeight = font.getHeight();
		int glyphWidth = font.stringWidth("\u56fd");
		int charsPerLine = 170/glyphWidth;
		int linesPerPage = 198/(lineHeight+1);
		int lineCount = text.length()%charsPerLine==0? text.length()/charsPerLine: text.length()/charsPerLine+1;
		pageLines = new String[lineCount];
		int start = 0;
		for(int i=0; i<lineCount; i++){
			pageLines[i] = text.substring(start, Math.min(start+charsPerLine, text.length()));
			start+=charsPerLine;
		}
		int length = pageLines.length;
		boolean exact = length%linesPerPage==0;
		// With 14 lines per page, 28 lines give pages 0-1 of 14 lines each, while 30 lines give
		// three pages, the last holding 2.
		int lastPage = exact&&length>=linesPerPage? length/linesPerPage-1: length/linesPerPage;
		int pageCursor = 0;
		int remainder = length%linesPerPage;
		pageTable = new int[lastPage+1][4];
		for(int p=0; p<pageTable.length; p++){
			int count;
			// Empty text yields a single page with 0 lines, so the label still reads 1 of 1.
			if(p==lastPage&&!exact||length==0) count = remainder;
			else count = linesPerPage;
			pageTable[p][0] = p*linesPerPage;
			pageTable[p][1] = count;
			pageTable[p][2] = glyphWidth;
			pageTable[p][3] = lineHeight;
		}
		// Drawing widens the clip to the whole canvas, so the caller's clip is saved here and
		// restored at the end.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(textColor);
		// currentPage is set by the caller and must be below pageTable.length, or this row lookup
		// throws.
		for(int i=0; i<pageTable[currentPage][1]; i++){
			g.drawString(pageLines[pageTable[currentPage][0]+i], 120, 82+i*(pageTable[currentPage][3]+1), 17);
		}
		g.drawString(new StringBuffer().append(currentPage+1).append("/").append(pageTable.length).append("\u9875").toString(), 120, 315, 33);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Always returns nine entries in a fixed order: the pair for index, then name, vendor,
	 * version, channel, two codes and the extra string from Info.
	 */
	public final String[] getInfoStrings(int index){
		String[] info = new String[9];
		String[] pair = Info.getPair(index);
		info[0] = pair[0];
		info[1] = pair[1];
		info[2] = Info.getName();
		info[3] = Info.getVendor();
		info[4] = Info.getVersion();
		info[5] = Info.getChannel();
		String[] codes = Info.getCodes();
		info[6] = codes[0];
		info[7] = codes[1];
		info[8] = Info.getExtra();
		return info;
	}

	//载入推广页面图片
	public final void loadPromo(){
		// Icon files are named by row and then column, such as /qq/01.png. Frames 0-2 are the
		// rotating pictures, and 3 and 4 are drawn below them.
		promoImages = ArrayUtil.loadImages("/qq", 5);
		promoIcons = new Image[3][2];
		for(int i=0; i<promoIcons.length; i++){
			for(int j=0; j<promoIcons[i].length; j++){
				promoIcons[i][j] = ArrayUtil.loadImage(new StringBuffer().append("/qq/").append(i).append(j).append(".png").toString());
			}
		}
		loadingImage = ArrayUtil.loadImage("/qq/loading.png");
	}

	/**
	 * Reads promoImages and promoIcons without null checks on the arrays themselves, so loadPromo
	 * must have run first.
	 */
	public final void releasePromo(){
		for(int i=0; i<3; i++){
			if(promoImages[i]!=null) promoImages[i]=null;
		}
		if(promoImages[3]!=null) promoImages[3]=null;
		if(promoImages[4]!=null) promoImages[4]=null;
		if(loadingImage!=null) loadingImage=null;
		for(int i=0; i<3; i++){
			for(int j=0; j<2; j++){
				if(promoIcons[i][j]!=null) promoIcons[i][j]=null;
			}
		}
		ArrayUtil.releaseImages();
	}

	//打开链接并退出
	public final void openUrl(String url){
		// The manager is closed before the platform request, and the MIDlet is then destroyed. Any
		// exception is swallowed and the application keeps running.
		try{
			GameData.helper.stop();
			running = true;
			midlet.platformRequest(url);
			midlet.notifyDestroyed();
			return;
		}catch(Exception e){
			return;
		}
	}

	//推广页面绘制
	private void drawPromo(){
		// blinkCounter cycles 0-3, so images 3 and 4 hold one position for two frames and then
		// move 2 px for two frames.
		blinkCounter++;
		if(blinkCounter>=4) blinkCounter=0;
		// Progress grows by promoCount-1 (2) per frame, so 90 is reached after 45 frames.
		// selectedItem then advances and wraps from 2 back to 0.
		if(menuIndex<progressMax){
			menuIndex+=promoCount-1;
		}else if(menuIndex>=progressMax){
			if(selectedItem<promoCount-1) selectedItem++;
			else if(selectedItem>=promoCount-1) selectedItem=0;
			menuIndex=0;
		}
		graphics.setColor(0);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.drawString(marqueeText, marqueeX, 3, 0);
		// Scrolls 5 px left per frame until the text, estimated as length times charWidth, is
		// fully off the left edge, then restarts at 260.
		if(marqueeX>=-marqueeText.length()*charWidth) marqueeX-=5;
		else marqueeX=260;
		// Shift binds looser than minus, so this is (240-width)/2, which centers the image
		// horizontally.
		graphics.drawImage(promoImages[selectedItem], 240-promoImages[selectedItem].getWidth()>>1, 30, 0);
		switch(selectedItem){
		case 0:
			{
				String[] lines = {"\u771f\u897f\u6e38\u8bb0-\u56db\u5723\u964d\u4e34",
						"\u540c\u4f34\u966a\u4f60\u897f\u884c!", "\u8f7b\u677e\u641e\u7b11\u5267\u60c5!",
						"\u706b\u7206\u6fc0\u70c8\u6218\u6597!",
						"\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"};
				// Anchor 17 centers each line horizontally at its top. Lines start 35 px below the
				// picture, 19 px apart.
				for(int i=0; i<lines.length; i++) graphics.drawString(lines[i], 120, promoImages[0].getHeight()+35+i*19, 17);
				break;
			}
		case 1:
			{
				String[] lines = {"\u70ed\u8840\u5c01\u795e\u5927\u6218", "\u706b\u5c16\u67aa\u3001\u4e7e\u5764\u5708",
						"\u4f17\u795e\u4e4b\u6218\u663e\u795e\u5a01!", "\u5c3d\u5728\u75af\u795e\u699c!",
						"\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"};
				for(int i=0; i<lines.length; i++) graphics.drawString(lines[i], 120, promoImages[1].getHeight()+35+i*19, 17);
				break;
			}
		case 2:
			{
				String[] lines = {"\u5200\u9b422",
						"\u89d2\u8272\u52a8\u4f5c\u683c\u6597\u5168\u65b0\u7ed3\u5408\uff01",
						"\u753b\u9762\u6781\u5ea6\u7cbe\u7f8e\uff01", "\u5267\u60c5\u7d27\u5f20\u7cbe\u5f69\uff01",
						"\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"};
				for(int i=0; i<lines.length; i++) graphics.drawString(lines[i], 120, promoImages[2].getHeight()+35+i*19, 17);
				break;
			}
		default:
			break;
		}
		if(blinkCounter<2){
			graphics.drawImage(promoImages[3], (240-loadingImage.getWidth()>>1)-32, 230, 0);
			graphics.drawImage(promoImages[4], 182, 230, 0);
		}else{
			graphics.drawImage(promoImages[3], (240-loadingImage.getWidth()>>1)-32-2, 230, 0);
			graphics.drawImage(promoImages[4], 184, 230, 0);
		}
		for(int i=0; i<3; i++) graphics.drawImage(promoIcons[i][0], 65+i*40, 225, 0);
		// The current page's second icon is drawn over its first one to mark which picture is
		// showing.
		graphics.drawImage(promoIcons[selectedItem][1], 65+selectedItem*40, 225, 0);
		graphics.setColor(14614564);
		// Scales menuIndex onto 108 px, so menuIndex 45 fills 54 px.
		graphics.fillRect(65, 268, menuIndex*progressWidth/progressMax, 3);
		graphics.drawImage(loadingImage, 240-loadingImage.getWidth()>>1, 265, 0);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		// Anchors 36 and 40 pin these labels to the bottom-left and bottom-right corners.
		graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 2, 318, 36);
		graphics.drawString("\u9000\u51fa", 238, 318, 40);
	}

    /*
     * Holds the state and constant drawing tables of a MIDP Canvas that also implements Runnable:
     * images, counters, mode flags and many small byte and short tables. Most tables form chains: a
     * sequence picks a layout, a layout lists parts as rect index, transform, x offset and y offset,
     * and a rect gives a source region of an image, with array sizes matching so every index stays in
     * range. For example, the last group in skillTable, {37..42}, selects animTable[37] =
     * {41,0,-15,-15}, and statTable[41] is a 30 by 30 region of image 5, so the -15 offsets centre it
     * on the anchor. Static fields are shared by every instance, while instance fields start fresh
     * with each canvas.
     */

	/**
	 * Sixteen frames of three parts each, every part four signed bytes. All frames share the same
	 * third part {17,0,-29,-121} and the same offsets -28 and 29 for their first two parts; only
	 * the leading value of those two parts changes from row to row.
	 */
	private byte[][][] effectLayouts = {
			{ { 15, 0, -28, -120 }, { 15, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 14, 0, -28, -120 }, { 14, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 13, 0, -28, -120 }, { 13, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 12, 0, -28, -120 }, { 12, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 0, 0, -28, -120 }, { 0, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 11, 0, -28, -120 }, { 11, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 9, 0, -28, -120 }, { 9, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 10, 0, -28, -120 }, { 10, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 6, 0, -28, -120 }, { 6, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 5, 0, -28, -120 }, { 5, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 7, 0, -28, -120 }, { 7, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 8, 0, -28, -120 }, { 8, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 2, 0, -28, -120 }, { 2, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 1, 0, -28, -120 }, { 1, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 4, 0, -28, -120 }, { 4, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 3, 0, -28, -120 }, { 3, 2, 29, -120 }, { 17, 0, -29, -121 }, }, };

	/**
	 * The weapon glow's regions of bannerImages[0], rows 0..17 as effectLayouts' parts name them;
	 * entries 1 to 4 are x, y, width and height. No copy holds the glow art's layout, so every row
	 * is the placeholder image's 1 by 1 region.
	 */
	private byte[][] effectRects = new byte[18][];
	{
		for (int i = 0; i < effectRects.length; i++) effectRects[i] = new byte[] { (byte) i, 0, 0, 1, 1 };
	}

	/**
	 * Seven rows of x, y, width and height, indexed 0..6 by the first field of frameLayouts parts.
	 * Every value fits in a signed byte, so a rect wider or taller than 127 can't be stored here.
	 */
	private byte[][] spriteRects = { { 0, 0, 23, 98 }, { 0, 0, 33, 76 },
			{ 0, 1, 76, 21 }, { 6, 0, 27, 69 }, { 0, 39, 26, 39 },
			{ 41, 0, 65, 33 }, { 0, 33, 46, 3 }, };

	/**
	 * A 6 by 6 table of strings; skillNames has the same shape, so one pair of indices works for
	 * both.
	 */
	private String weaponNames[][] = {
			{ "\u6d51" + "\u94c1\u67aa", "\u4e4c\u91d1\u67aa",
					"\u51ff\u91d1\u9f99\u7259", "\u78a7\u8840\u9f99\u67aa",
					"\u82cd\u9f99\u9006\u9cde", "\u771f\u9f99\u65e0\u53cc" },
			{ "\u7fbd\u6247", "\u91d1\u7fbd\u6247", "\u6d6e\u4e91\u7fce\u7fbd",
					"\u9752\u677e\u660e\u6708", "\u82cd\u9f99\u5165\u4e91",
					"\u5367\u9f99\u6d85\u69c3" },
			{ "\u7384\u94c1\u5251", "\u9752\u91ed\u5251", "\u4e7e\u5764\u5927\u5251",
					"\u9e92\u9e9f\u4e4b\u5203", "\u864e\u8d32\u964d\u9f99",
					"\u4e5d\u5929\u7834\u519b" },
			{ "\u53cc\u621f", "\u53cc\u94c1\u621f", "\u94c1\u7259\u6218\u621f",
					"\u6d74\u8840\u5929\u621f", "\u864e\u8d32\u7ea2\u83b2",
					"\u706d\u4e16\u6218\u795e" },
			{ "\u62a4\u8eab\u5251", "\u767d\u8679\u5251", "\u7eef\u4e91\u62a4\u4f53",
					"\u8d64\u58c1\u6d41\u661f", "\u6731\u96c0\u5fa1\u706b",
					"\u8fd0\u7b79\u534e\u590f" },
			{ "\u53cc\u5f2f\u5200", "\u91d1\u53cc\u5203", "\u91d1\u8749\u53cc\u5b50",
					"\u5915\u5f71\u8840\u8587", "\u9f99\u9b42\u6731\u96c0",
					"\u7edd\u4ee3\u53cc\u5a07" }, };

	private String skillNames[][] = {
			{ "\u767d\u9f99\u88ad", "\u86df\u9f99\u51fa\u6d77", "\u771f\u9f99\u4e71\u821e",
					"\u89c1\u9f99\u5728\u7530", "\u6ca7\u6d77\u5347\u9f99",
					"\u4ea2\u9f99\u6709\u6094" },
			{ "\u4e1c\u98ce\u4f7f\u8005", "\u6653\u98ce\u821e", "\u6b8b\u98ce\u843d\u96c1",
					"\u4e09\u501f\u4e1c\u98ce", "\u70c8\u98ce\u821e",
					"\u6c90\u6d74\u6625\u98ce" },
			{ "\u593a\u547d\u8fce\u98ce\u65a9", "\u529b\u62d4\u5343\u519b", "\u957f\u6cb3\u843d\u65e5",
					"\u5929\u9738\u5c01\u795e\u65a9", "\u6a2a\u626b\u5343\u519b",
					"\u6c14\u8d2f\u957f\u8679" },
			{ "\u94c1\u725b\u5954\u817e", "\u9738\u738b\u964d\u4e16", "\u767e\u9b3c\u5486\u54ee",
					"\u4e07\u517d\u5954\u817e", "\u6218\u795e\u5929\u4e0b",
					"\u7f57\u5239\u5486\u54ee" },
			{ "\u7206\u708e\u65a9", "\u5374\u708e\u706b\u5f71", "\u708e\u9f99\u7f20\u8eab",
					"\u964d\u708e\u88ad", "\u75be\u98ce\u706b\u5f71", "\u6d74\u706b\u51e4\u51f0" },
			{ "\u5706\u6708\u5f2f\u5200", "\u98ce\u95f4\u884c\u8005",
					"\u7edd\u4ee3\u98ce\u534e", "\u6708\u5f71\u78a7\u7a7a",
					"\u591c\u98ce\u884c\u8005", "\u98ce\u534e\u4e71\u821e" }, };

	// Each entry: rect index, transform, x offset, y offset
	private int[][][] pathTable = {
			{ { 1, 0, -79, -79 }, { 1, 1, -79, 79 }, { 1, 3, 79, 79 }, { 1, 2, 79, -79 } },
			{ { 0, 3, 79, 79 }, { 0, 1, -79, 79 }, { 0, 0, -79, -79 }, { 0, 2, 79, -79 } },
			{ { 3, 0, -79, -79 }, { 3, 1, -79, 79 }, { 3, 2, 79, -79 }, { 3, 3, 79, 79 } },
			{ { 2, 0, -79, -79 }, { 2, 2, 79, -79 }, { 2, 1, -79, 79 }, { 2, 3, 79, 79 } },
			new int[0][] };

	/**
	 * Each step picks a pathTable entry, and each entry draws one layerOffsets region four times
	 * at offsets of ±79. Because the rects are about 79 wide and tall, the four copies meet at the
	 * anchor. For example, part {1,0,-79,-79} takes layerOffsets[1], a 79 by 79 region at (0,80) in
	 * image 0, and draws it ending at the anchor. Layouts 0 to 3 last four, two, two and two
	 * steps, and the final value 4 picks the empty layout, so that step draws nothing.
	 */
	private byte[] backgroundFrames = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4 };

	private Image[] menuImages;
	private Image[] menuImages2;
	private Image[] menuImages3;

	/**
	 * Nine regions, all from image 0. Rows 0 to 2 are about 41 by 77, rows 3, 4 and 8 are about
	 * 116 by 99, and rows 5 to 7 are about 83 by 32.
	 */
	private short[][] enemyData = { { 0, 245, 106, 42, 77 }, { 0, 242, 6, 40, 77 },
			{ 0, 204, 111, 41, 77 }, { 0, 85, 102, 116, 99 }, { 0, 116, 1, 117, 99 },
			{ 0, 0, 169, 83, 32 }, { 0, 0, 135, 84, 32 }, { 0, 0, 102, 83, 32 },
			{ 0, 0, 0, 116, 99 } };

	/**
	 * Each of the three layouts takes one rect from each size group in enemyData and places them
	 * at similar offsets: the large one near (-86,-65), the narrow one near (30,-43) and the short
	 * one at (-75,34).
	 */
	private short[][][] comboTable = {
			{ { 3, 0, -86, -65 }, { 5, 0, -75, 34 }, { 0, 0, 29, -43 } },
			{ { 6, 0, -75, 34 }, { 1, 0, 31, -43 }, { 4, 0, -86, -65 } },
			{ { 7, 0, -75, 34 }, { 2, 0, 30, -43 }, { 8, 0, -86, -65 } } };
	private Image[] auxImagesV;

	/**
	 * Nine patterns, each with at most one part taken from frameRects rows 0..5. Patterns 2, 3 and
	 * 4 are empty.
	 */
	private short[][][] effectPatterns = { 
			{ { 0, 0, -3, 12 } },
			{ { 1, 0, 5, 12 } }, 
			new short[0][], 
			new short[0][],
			new short[0][], 
			{ { 3, 0, 10, 14 } }, 
			{ { 2, 0, 5, 8 } },
			{ { 4, 0, 13, 7 } }, 
			{ { 5, 0, 8, 1 } }, };
    /**
     * On screen state 4, true makes the page call updateDialog instead of drawing the bottom
     * button and status number.
     */
protected static boolean active = false;
	/**
	 * Starts null and is static; code that reads it must handle the null case until an array is
	 * assigned.
	 */
	protected static String[][] dialogScript = null;

	private Image[] fontImages;
	private Image[] fontImages2;
	private Image[] fontImages3;
	private Image[] fontImages4;
	private Image[] fontImages5;
	private Image[] fontImages6;
	private Image[] fontImages7;
	private Image[] fontImages8;

	/**
	 * The 39 entries contain every value from 0 to 33. Value 1 appears six times, at indices 1, 8,
	 * 11, 22, 28 and 32, so several inputs end up at the same result.
	 */
	byte[] charMap = { 0, 1, 2, 3, 4, 27, 14, 19, 1, 8, 25, 1, 29, 9, 17, 10,
			21, 26, 31, 12, 18, 32, 1, 33, 13, 11, 20, 7, 1, 23, 30, 24, 1, 6,
			22, 5, 28, 16, 15 };

	/**
	 * A static counter byte, shared by every instance like the other static fields.
	 */
	protected static byte panelCounter;

	// Groups of indices into animTable
	private byte[][] skillTable = { { 4, 5, 6 }, { 7, 8, 9 }, { 10, 11, 12 },
			{ 13, 14, 15 }, { 16, 17, 18 }, { 19, 20, 21 }, { 0, 1, 2, 3 },
			{ 27, 28, 29, 30 }, { 22, 23, 24, 25, 26 }, { 31, 32, 33, 34, 35, 36 },
			{ 37, 38, 39, 40, 41, 42 } };

	// Each row: image index, x, y, width, height
	private short[][] statTable = { { 0, 46, 35, 53, 30 }, { 0, 54, 1, 56, 34 },
			{ 0, 0, 39, 45, 26 }, { 0, 0, 0, 54, 39 }, { 1, 188, 3, 34, 80 },
			{ 1, 0, 73, 165, 6 }, { 1, 0, 79, 188, 4 }, { 1, 0, 86, 199, 1 },
			{ 1, 87, 40, 83, 33 }, { 1, 89, 0, 92, 40 }, { 1, 0, 40, 87, 33 },
			{ 1, 4, 4, 83, 36 }, { 2, 186, 0, 33, 62 }, { 2, 139, 0, 47, 62 },
			{ 2, 98, 0, 40, 67 }, { 2, 45, 2, 53, 65 }, { 2, 0, 0, 45, 71 },
			{ 3, 20, 31, 26, 31 }, { 3, 11, 58, 9, 2 }, { 3, 0, 31, 20, 23 },
			{ 3, 19, 0, 23, 31 }, { 3, 0, 21, 19, 10 }, { 3, 0, 0, 13, 19 },
			{ 4, 77, 23, 25, 34 }, { 4, 47, 35, 30, 22 }, { 4, 21, 32, 26, 25 },
			{ 4, 0, 44, 19, 13 }, { 4, 0, 22, 21, 22 }, { 4, 65, 0, 37, 23 },
			{ 4, 40, 0, 25, 27 }, { 4, 21, 0, 19, 24 }, { 4, 0, 0, 21, 22 },
			{ 4, 78, 49, 2, 2 }, { 4, 51, 25, 2, 2 }, { 4, 27, 51, 4, 4 },
			{ 4, 66, 9, 7, 4 }, { 5, 60, 30, 30, 30 }, { 5, 30, 30, 30, 30 },
			{ 5, 0, 30, 30, 30 }, { 5, 60, 0, 30, 30 }, { 5, 30, 0, 30, 30 },
			{ 5, 0, 0, 30, 30 } };

	// Each entry: clip rect index, transform, x offset, y offset
	private short[][][] animTable = {
			{ { 3, 0, -19, -39 }, { 3, 1, -19, 39 } }, { { 1, 0, -20, -34 }, { 1, 1, -20, 34 } },
			{ { 2, 0, -20, -26 }, { 2, 1, -20, 26 } }, { { 0, 0, -20, -30 }, { 0, 1, -20, 30 } },
			{ { 5, 0, -165, -7 }, { 5, 2, 165, -7 }, { 5, 1, -165, 5 }, { 5, 3, 165, 5 } },
			{ { 6, 0, -188, -4 }, { 6, 1, -188, 4 }, { 6, 2, 188, -4 }, { 6, 3, 188, 4 } },
			{ { 7, 0, -190, 0 }, { 7, 0, 9, 0 } },
			{ { 11, 0, -81, -5 }, { 10, 0, -153, 31 }, { 11, 3, 79, 5 }, { 10, 3, 151, -31 } },
			{ { 9, 0, -91, -3 }, { 8, 0, -166, 37 }, { 9, 3, 92, 3 }, { 8, 3, 166, -37 } },
			{ { 4, 5, 160, -68 }, { 4, 5, 80, -34 }, { 4, 5, 0, 0 }, { 4, 5, -79, 33 } },
			{ { 11, 2, 81, -5 }, { 10, 2, 153, 31 }, { 11, 1, -79, 5 }, { 10, 1, -151, -31 } },
			{ { 9, 2, 91, -3 }, { 8, 2, 166, 37 }, { 9, 1, -92, 3 }, { 8, 1, -166, -37 } },
			{ { 4, 4, -160, -68 }, { 4, 4, -80, -34 }, { 4, 4, 0, 0 }, { 4, 4, 79, 33 } },
			{ { 5, 5, 6, -165 }, { 5, 7, 6, 165 }, { 5, 4, -6, -165 }, { 5, 6, -6, 165 } },
			{ { 6, 5, 4, -188 }, { 6, 4, -4, -188 }, { 6, 7, 4, 188 }, { 6, 6, -4, 188 } },
			{ { 7, 5, 0, -190 }, { 7, 5, 0, 9 } },
			{ { 11, 5, 5, -81 }, { 10, 5, -31, -153 }, { 11, 6, -5, 79 }, { 10, 6, 31, 151 } },
			{ { 9, 5, 3, -91 }, { 8, 5, -37, -166 }, { 9, 6, -3, 92 }, { 8, 6, 37, 166 } },
			{ { 4, 3, 68, 160 }, { 4, 3, 34, 80 }, { 4, 3, 0, 0 }, { 4, 3, -33, -79 } },
			{ { 11, 4, -5, -81 }, { 10, 4, 31, -153 }, { 11, 7, 5, 79 }, { 10, 7, -31, 151 } },
			{ { 9, 4, -3, -91 }, { 8, 4, 37, -166 }, { 9, 7, 3, 92 }, { 8, 7, -37, 166 } },
			{ { 4, 1, -68, 160 }, { 4, 1, -34, 80 }, { 4, 1, 0, 0 }, { 4, 1, 33, -79 } },
			{ { 13, 0, -47, -62 } }, { { 15, 0, -53, -65 } }, { { 16, 0, -45, -71 } },
			{ { 14, 0, -45, -67 } }, { { 12, 0, -47, -59 } },
			{ { 20, 0, 19, -31 }, { 21, 0, 0, -10 } }, { { 17, 0, 21, -31 }, { 18, 0, 12, -4 } },
			{ { 19, 0, 26, -24 } }, { { 22, 0, 35, -24 } }, { { 31, 0, -21, -22 } },
			{ { 30, 0, -44, -49 }, { 23, 0, -25, -35 } },
			{ { 24, 0, -46, -51 }, { 29, 0, -28, -31 } },
			{ { 28, 0, -46, -52 }, { 25, 0, -29, -29 } },
			{ { 26, 0, -41, -49 }, { 27, 0, -26, -30 }, { 32, 0, -44, -39 }, { 33, 0, -40, -27 },
					{ 32, 0, -21, -5 }, { 32, 0, -31, -34 } },
			{ { 33, 0, -33, -39 }, { 32, 0, -38, -41 }, { 34, 0, -32, -28 }, { 35, 0, -22, -23 } },
			{ { 41, 0, -15, -15 } }, { { 40, 0, -15, -15 } }, { { 39, 0, -15, -15 } },
			{ { 38, 0, -15, -15 } }, { { 37, 0, -15, -15 } }, { { 36, 0, -15, -15 } } };

	/**
	 * Rows 0 to 3 hold twelve entries and rows 4 and 5 hold six, so code must take each row's own
	 * length.
	 */
	private static byte[][] comboRules = { { 0, 1, 1, 1, 1, 2, 1, 0, 1, 0, 0, 2 },
			{ 0, 0, 0, 1, 1, 2, 1, 0, 1, 0, 0, 2 }, { 1, 1, 1, 1, 1, 2, 1, 0, 1, 0, 0, 2 },
			{ 1, 1, 3, 2, 2, 2, 3, 3, 2, 0, 0, 2 }, { 1, 0, 1, 1, 0, 2 }, { 1, 0, 2, 2, 1, 2 } };

	private Image[] unitImages;

	/**
	 * 30 slots of five ints each, all zero at start and shared by every instance because the field
	 * is static.
	 */
	private static int[][] damagePopups = new int[30][5];
}
