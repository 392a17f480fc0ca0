/*
 * Runs the game loop on its own thread. Each frame it updates GameData.helper (except in state
 * 34), updates gameState, and steps it unless confirmed is set. It then repaints synchronously and
 * sleeps to keep a fixed frame interval. Setting confirmed switches the game to state 34, keeping
 * the old state in gameState.coins. Calling stop or halt ends the loop, stops the helper and
 * destroys the MIDlet.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Display extends Canvas implements Runnable {
    private GameMIDlet     midlet;           // 启动类
    private GameData       gameState;        // 游戏数据
    private unnamed.Viewport       keyInput = new unnamed.Viewport();
    private boolean        running;          // 置为 true 时线程退出
    private Thread         gameThread;       // 游戏线程
    public  unnamed.AssetLoader    assetLoader;      // 资源加载器
    private long           lastTime;         // 帧开始时间，之后为本帧耗时
    private short          frameDelay;       // 帧间隔

    // 道具ID数组
    private byte[] effectIds = {24, 25, 22, 33, 33, 33};

    /**
     * Set true only when the pause switch happens from state 11 while GameData.mode is 0.
     */
    boolean menuVisible = false;
    /**
     * While true, step and tickSecond are skipped; the next pass enters state 34 and clears it.
     */
    boolean confirmed;

    // 计费提示文字
    private String[] messages = {
        "英雄之路刚刚开始，开启正版验证关卡功能，开启后续周瑜、典韦、夏侯惇、孙尚香的精彩内容！只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？",
        "是否购买金钱30万，只需支付信息费1元，需发送1条短信。1元/条（不含通信费），是否发送？",
        "发送短信即可满血满怒气原地复活特殊道具功能,同时削弱敌军全部兵力！只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？",
        "新武器是否得心应手？发送短信即可购买 赵云、诸葛亮的武器及必杀技，并开启署传所有宝物！只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？",
        "升级太慢？发送短信即可购买快速升级功能，后续游戏全武将获得三倍经验，轻松升级！只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？",
        "受兵马匮乏所累？发送短信即购买五万士兵特殊道具功能，并可突破人口上限，升级一级兵种！只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？",
        "精英武将武将计远胜普通武将！发送短信，即可获得此精英武将特殊道具功能，后续游戏俘获精英武将必可招降。只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？",
        "发送短信，即可购买快速升级功能，使自己势力所有人物升五级！人物满级为20级。资费2元，只需支付信息费2元，需发送1条短信，2元/条(不含通信费)，是否发送？"
    };

    private String[] characterNames = {"赵云、诸葛亮", "典韦、夏侯惇", "周瑜、孙尚香"};
    private String[] kingdomNames   = {"蜀", "魏", "吴"};
    public int selectedItem = 0;
    private int menuCount = 3;

    // 图片资源
    private Image[] images;                 // 图片数组
    private Image   background2 = null;     // 背景图2
    private Image[][] buttonImages3;        // 按钮图片

    private String hintText = "温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
    private int sceneWidth = 260;
    public int menuIndex = 0;
    private int offsetX = 90;
    private int progressWidth = 108;
    private int   frameCounter = 0;         // 帧索引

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
                    GameData.helper.poll();
                    GameData.helper.update();
                }

                gameState.update();
                if (!confirmed) {
                    gameState.step();
                    gameState.tickSecond();
                }

                // 切换到暂停状态 34，并记录原状态
                if (confirmed && (GameData.state != 22 || GameData.state != 23 || GameData.state != 3) && GameData.state != 34) {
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
                frameDelay = (GameData.state == 11 && GameData.subState == 6 && GameData.battleCounter < 5) ? (short) 200 : 80;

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

}
