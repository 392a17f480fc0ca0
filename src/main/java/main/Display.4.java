/*
 * Renders every screen of the game onto a fixed 240x320 canvas. paint() clears the screen to black
 * and measures the font once. It then hands the current Graphics to the sprite drawer and
 * cross-links that drawer with the viewport. Finally it switches on the static GameData.state to a
 * per-screen branch, most of which call other draw helpers of this class. Game data comes from
 * GameData's static fields and from the gameState instance. A few fields here (cursorIndex,
 * frameBuffer, the flash and message counters) carry animation state from one paint to the next,
 * so some screens advance their own timers simply by being painted.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: paint() draws the screen that belongs to the current game state.
public final class Display extends Canvas implements Runnable {
    private GameData gameState;
    Graphics graphics;
    /**
     * keyInput and spriteDrawer are each created once, and every paint links them to each other
     * again, so each always refers to the other and the drawer holds the Graphics of the current
     * paint.
     */
    private unnamed.Viewport keyInput = new unnamed.Viewport();
    unnamed.FightUnit spriteDrawer = new unnamed.FightUnit();
    /**
     * Face 0x20 is Font.FACE_MONOSPACE, style 0 is PLAIN and size 8 is SIZE_SMALL; paint() sets
     * this font on every call and derives charWidth and lineHeight from it.
     */
    private Font font = Font.getFont(0x20, 0, 8);
    private boolean running;
    private Thread gameThread;
    private long lastTime;
    private short frameDelay;
    /**
     * Zero until the first paint; paint() takes the zero value as its cue to measure both text
     * metrics once.
     */
    private int charWidth;
    /**
     * Used as the line step in the scrolling descriptions of state 16, both for the clip height
     * and for the scroll limit.
     */
    int lineHeight;
    BattleStage menu;
    int chapter;
    int frameTick;
    private Image[] portraits;
    private static Image[] cachedImages;
    private Image background;
    private Image backdropImage;
    byte mapType;
    byte alertLevel;
    private static String currentTip;
    private Image[] backgroundImages;
    private Image[] badges;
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
    boolean loaded;
    boolean battleActive;
    byte[] cityOrder = {0, 1, 2, 3, 4, 5};
    private byte[] columnIndex = {0, 0, 1, 1, 2, 2};
    private byte[] effectIds = {24, 25, 22, 33, 33, 33};
    private Image[] modeImages;
    private Image[] cardImages;
    private Image centerImage;
    private int cursorCol;
    protected int scrollOffset;
    private int cursorIndex;
    int subState;
    byte[] bonusIds = {6, 7, 8, 9, 10};
    private int frameCount;
    private static boolean initialized;
    private static byte gameMode;
    private Image[] buttonImages4;
    int cameraX;
    private Image[] auxImagesU;
    private Image[] auxImagesW;
    private Image[] heroImages;
    private byte[] effectSequence = {0, 1, 2, 3, 2, 3, 4, 5, 6, 7, 8};
    private static int savedValue;
    private static int bossTimer;
    private static String dialogText;
    boolean confirmed;
    private Image[] uiImages;
    protected Image[] cityNameImages;
    private Image[] buttonImages2;
    private Image[] badgeImages;
    private Image[] labelImages;
    /**
     * Maps a city index to the index of its name image in cityNameImages; several cities share
     * entry 1, for example cities 1, 8 and 11.
     */
    byte[] charMap = {
        0, 1, 2, 3, 4, 27, 14, 19, 1, 8, 25, 1, 29, 9, 17, 10, 21, 26,
        31, 12, 18, 32, 1, 33, 13, 11, 20, 7, 1, 23, 30, 24, 1, 6, 22, 5, 28, 16, 15
    };
    private Image[] effectFrames;
    /**
     * State 49 uses these values as the item ids passed to drawItemLabel, and its length sets how
     * many entries that list has.
     */
    protected byte[] frameDelays = {23, 24, 25, 27, 26};
    /**
     * Starts null; state 51 reads grid.length on its offer screen, so it must be assigned before
     * that screen is painted.
     */
    int[][] grid = null;
    int currentPage = 0;
    /**
     * Both this array and kingdomNames are indexed by GameData.campaign % 3, the same index that
     * picks the intro text in state 35, so entry i of each belongs to the same campaign.
     */
    private String[] characterNames = {"\u8d75\u4e91\u3001\u8bf8\u845b\u4eae", "\u5178\u97e6\u3001\u590f\u4faf\u60c7", "\u5468\u745c\u3001\u5b59\u5c1a\u9999"};
    private String[] kingdomNames = {"\u8700", "\u9b4f", "\u5434"};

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
        this.keyInput.drawer = this.spriteDrawer;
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
                this.graphics.setClip(left, top, (GameData.splashFrame << 1) * width / 20, height);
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
                    this.drawWrappedText(currentTip, 20, 40, 200, 16777215, 16777215, 16777215);
                }
                this.drawLoadingBar(260);
                return;
            case 4:
                this.drawHud();
                this.drawPanel(140, 240, 65, (byte) 0);
                this.graphics.setColor(2310230);
                this.drawShadowString("\u6211\u519b\u884c\u52a8", 120, 150, 17, 2310230);
                // The income figure is recomputed on every paint from the player's force,
                // forces[0], not read from a stored total.
                this.drawShadowString(new StringBuffer().append("\u83b7\u5f97\u6536\u5165").append(GameData.calcIncome(GameData.forces[0]))
                        .append("\u91d1").toString(), 120, 170, 17, 2310230);
                return;
            case 5:
                this.drawHud();
                // dialogText is drawn starting from savedValue, and the helper's return value is
                // stored in the static bossTimer for other code to read.
                bossTimer = this.drawScrolledText(dialogText, savedValue, 10, 260, 220, 2752767, 16711680, 2310230);
                return;
            case 6:
                this.drawHud();
                this.drawTurnReport();
                return;
            case 7:
                this.drawMainMenu();
                return;
            case 8:
                this.drawSelectScreen();
                return;
            case 9:
                this.drawOptionsMenu();
                return;
            case 10:
                this.drawHelpScreen();
                return;
            case 11: {
                // Exactly one background is chosen, in this order: the story scene; in battle mode
                // 6, a flash once either side's hp reaches 0, otherwise just the black clear; the
                // screen flash; plain black while fading; the two scrolling layers while both
                // sides have troops; and a solid result colour once either side has none.
                if (GameData.storyMode) {
                    this.drawBattleScene();
                } else if (GameData.battleMode == 6) {
                    if (BattleField.hero.hp <= 0 || this.gameState.battle.enemy.hp <= 0) {
                        // tick % 4 < 2 switches colour every two ticks, so ticks 0 and 1 fill
                        // white and ticks 2 and 3 fill red.
                        if (this.gameState.tick % 4 < 2) {
                            this.graphics.setColor(16777215);
                        } else {
                            this.graphics.setColor(16711680);
                        }
                        this.graphics.fillRect(0, 0, 240, 320);
                    }
                } else if (GameData.screenFlash) {
                    // Unlike the mode 6 flash, this one alternates black and red on every tick.
                    if (this.gameState.tick % 2 == 0) {
                        this.graphics.setColor(0);
                    } else {
                        this.graphics.setColor(16711680);
                    }
                    this.graphics.fillRect(0, 0, 240, 320);
                    // Painting drives the flash timer: each paint that is neither confirmed nor
                    // paused takes one off flashTimer, and the flash ends once it reaches 0 or
                    // below. Because && short-circuits, the counter is untouched while confirmed
                    // or paused, so the flash holds until both are false.
                    if (!this.confirmed && !GameData.paused && --GameData.flashTimer <= 0) {
                        GameData.screenFlash = false;
                        GameData.flashTimer = 0;
                    }
                } else if (GameData.fadeStep != 0) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, 240, 320);
                } else if (BattleField.hero.troops > 0 && this.gameState.battle.enemy.troops > 0) {
                    // the far layer scrolls at half the speed of the near one
                    int savedOffset = this.keyInput.offset;
                    // offset minus offset >> 1 leaves about half: 100 becomes 50, 7 becomes 4, and
                    // -7 becomes -3 because the shift rounds toward negative infinity. The real
                    // offset is restored before the near layer, so all later drawing in this frame
                    // uses the true camera position.
                    this.keyInput.offset -= this.keyInput.offset >> 1;
                    this.menu.drawLayer((byte) 0, true);
                    this.keyInput.offset = savedOffset;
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
                if (GameData.fadeStep != 0) {
                    this.drawBattleTransition();
                }
                // Overlay order matters: field, front layer 2 (skipped in story mode), units,
                // effects, projectiles and HUD, then damage numbers, skill bar and message last,
                // so text always ends up on top.
                this.gameState.battle.draw(this.keyInput);
                if (!GameData.storyMode) {
                    this.menu.drawLayer((byte) 2, false);
                }
                this.drawUnits();
                this.drawEffects();
                this.drawProjectiles();
                this.drawBattleHud();
                if (GameData.storyMode) {
                    this.drawBattleMarkers();
                }
                this.drawDamageNumbers();
                this.drawSkillBar();
                this.drawBattleMessage();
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
                this.drawPanel(140, 240, 65, (byte) 0);
                this.graphics.setColor(2310230);
                this.drawShadowString("\u884c\u52a8\u7ed3\u675f", 120, 150, 17, 2310230);
                this.drawShadowString("\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58", 120, 170, 17, 2310230);
                return;
            case 14:
                this.drawHeroList();
                return;
            case 15:
                this.drawHeroMenu();
                return;
            case 16: {
                this.drawWindow((byte) 21, (byte) 9);
                // Every lookup on this screen goes through GameData.heroList[heroCursor], the hero
                // id under the cursor, which then indexes portraitIds, the heroStats columns, the
                // weapon tables and the description tables.
                this.graphics.drawImage(this.portraits[this.gameState.portraitIds[GameData.heroList[this.gameState.heroCursor]]], 60, 77, 20);
                if (GameData.heroList.length >= 2) {
                    // The up and down arrows appear only when there are at least two heroes; tick
                    // / 2 % 2 is 0 or 1, so every two ticks the arrows move one pixel apart and
                    // back, in opposite directions.
                    this.graphics.drawImage(this.uiImages[31], 107, 75 - this.gameState.tick / 2 % 2, 33);
                    this.graphics.drawImage(this.uiImages[32], 107, 124 + this.gameState.tick / 2 % 2, 17);
                }
                this.graphics.drawImage(this.labelImages[11], 40, 147, 20);
                // Below 20, the bar compares heroStats[1] with expForLevel(heroStats[0]); at 20 or
                // above both arguments are the same value, so the bar is always drawn full.
                if (GameData.heroStats[0][GameData.heroList[this.gameState.heroCursor]] < 20) {
                    this.drawExpBar(GameData.heroStats[1][GameData.heroList[this.gameState.heroCursor]],
                            GameData.expForLevel(GameData.heroStats[0][GameData.heroList[this.gameState.heroCursor]]),
                            45 + this.labelImages[11].getWidth(), 150);
                } else {
                    this.drawExpBar(GameData.expForLevel(GameData.heroStats[0][GameData.heroList[this.gameState.heroCursor]]),
                            GameData.expForLevel(GameData.heroStats[0][GameData.heroList[this.gameState.heroCursor]]),
                            45 + this.labelImages[11].getWidth(), 150);
                }
                // Heroes other than the two in mainHeroes get one page of name, level and
                // scrolling description. The two main heroes get two pages chosen by subState, 0
                // for stats and any other value for the description, each with a side arrow toward
                // the other page.
                if (GameData.heroList[this.gameState.heroCursor] != GameData.mainHeroes[0]
                        && GameData.heroList[this.gameState.heroCursor] != GameData.mainHeroes[1]) {
                    this.graphics.setColor(2310230);
                    this.drawShadowString(heroNames[GameData.heroList[this.gameState.heroCursor]], 170, 77, 20, 2310230);
                    this.graphics.drawImage(this.labelImages[10], 170, 102, 20);
                    this.drawNumber((byte) 0, GameData.heroStats[0][GameData.heroList[this.gameState.heroCursor]],
                            175 + this.labelImages[10].getWidth(), 105, true);
                    this.graphics.drawImage(this.labelImages[17], 40, 172, 20);
                    this.drawShadowString(new StringBuffer().append("").append(Descriptions.names[GameData.heroList[this.gameState.heroCursor]]).toString(),
                            45 + this.labelImages[17].getWidth(), 172, 20, 2310230);
                    // The clip is two text lines tall, from y 207 to 207 + 2 * (lineHeight + 2);
                    // the shift binds looser than +, so this is (lineHeight + 2) << 1.
                    this.graphics.setClip(0, 207, 240, this.lineHeight + 2 << 1);
                    int lineCount = this.drawWrappedText(Descriptions.heroText(GameData.heroList[this.gameState.heroCursor]), 40, 249 - this.cursorIndex, 160, 2310230, 0, 0);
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
                    this.graphics.drawImage(this.uiImages[34], 157 + this.gameState.tick / 2 % 2, 99, 6);
                    this.graphics.setColor(2310230);
                    this.drawShadowString(heroNames[GameData.heroList[this.gameState.heroCursor]], 170, 77, 20, 2310230);
                    this.graphics.drawImage(this.labelImages[10], 170, 102, 20);
                    this.drawNumber((byte) 0, GameData.heroStats[0][GameData.heroList[this.gameState.heroCursor]],
                            175 + this.labelImages[10].getWidth(), 105, true);
                    this.graphics.drawImage(this.labelImages[12], 40, 172, 20);
                    this.drawNumber((byte) 0, GameData.calcAttack((byte) 0, GameData.heroList[this.gameState.heroCursor],
                            GameData.heroStats[0][GameData.heroList[this.gameState.heroCursor]]),
                            45 + this.labelImages[12].getWidth(), 175, true);
                    this.graphics.drawImage(this.labelImages[15], 145, 172, 20);
                    this.drawNumber((byte) 0, GameData.calcDefense(GameData.heroList[this.gameState.heroCursor],
                            GameData.heroStats[0][GameData.heroList[this.gameState.heroCursor]]),
                            150 + this.labelImages[15].getWidth(), 175, true);
                    this.graphics.drawImage(this.labelImages[13], 40, 197, 20);
                    // weaponStats is indexed by hero, then by stat row 0, 1 or 2, then by weapon.
                    // Here the equippedWeapon entry of row 0 goes with calcWeaponAttack, row 1
                    // goes with calcWeaponDefense, and row 2 is drawn on its own.
                    this.drawStatWithBonus(GameData.calcWeaponAttack((byte) 0, GameData.heroList[this.gameState.heroCursor],
                            GameData.heroStats[0][GameData.heroList[this.gameState.heroCursor]]),
                            GameData.weaponStats[GameData.heroList[this.gameState.heroCursor]][0][GameData.equippedWeapon[GameData.heroList[this.gameState.heroCursor]]],
                            45 + this.labelImages[13].getWidth(), 200);
                    this.graphics.drawImage(this.labelImages[16], 145, 197, 20);
                    this.drawStatValue(GameData.weaponStats[GameData.heroList[this.gameState.heroCursor]][2][GameData.equippedWeapon[GameData.heroList[this.gameState.heroCursor]]],
                            150 + this.labelImages[16].getWidth(), 200);
                    this.graphics.drawImage(this.labelImages[14], 40, 222, 20);
                    this.drawStatWithBonus(GameData.calcWeaponDefense(GameData.heroList[this.gameState.heroCursor],
                            GameData.heroStats[0][GameData.heroList[this.gameState.heroCursor]]),
                            GameData.weaponStats[GameData.heroList[this.gameState.heroCursor]][1][GameData.equippedWeapon[GameData.heroList[this.gameState.heroCursor]]],
                            45 + this.labelImages[14].getWidth(), 225);
                } else {
                    // On the description page the arrow mirrors the one on the stats page: it sits
                    // at x 45 and moves to the left.
                    this.graphics.drawImage(this.uiImages[33], 45 - this.gameState.tick / 2 % 2, 99, 6);
                    this.graphics.drawImage(this.labelImages[17], 40, 172, 20);
                    this.drawShadowString(new StringBuffer().append("").append(Descriptions.names[GameData.heroList[this.gameState.heroCursor]]).toString(),
                            45 + this.labelImages[17].getWidth(), 172, 20, 2310230);
                    this.graphics.setClip(0, 207, 240, this.lineHeight + 2 << 1);
                    int lineCount = this.drawWrappedText(Descriptions.heroText(GameData.heroList[this.gameState.heroCursor]), 40, 249 - this.cursorIndex, 160, 2310230, 0, 0);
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
                this.drawCityMenu();
                return;
            case 18:
                this.drawArmyMenu();
                return;
            case 19:
                this.drawRecruitScreen();
                return;
            case 20: {
                this.drawWindow((byte) 23, (byte) 10);
                this.graphics.setColor(2310230);
                Force owner = GameData.ownerOf(CityMap.selectedCity);
                // charMap converts the city index into its name image; city 5, for example, uses
                // cityNameImages[27].
                this.graphics.drawImage(this.cityNameImages[this.charMap[CityMap.selectedCity]], 128, 75, 17);
                // Details appear only for cities with wealth above 0 whose owner is not
                // rebelForce; every other city shows only the centred text. owner may be null, and
                // each later use either checks for that or sits inside a branch that has.
                if (GameData.cityWealth[CityMap.selectedCity] > 0 && (owner == null || !owner.equals(GameData.rebelForce))) {
                    this.graphics.drawImage(this.labelImages[8], 50, 100, 20);
                    if (owner != null) {
                        this.drawShadowString(GameData.forceNames[GameData.forceIndex(owner)], 120, 99, 20, 2310230);
                    }
                    this.graphics.drawImage(this.labelImages[6], 50, 125, 20);
                    this.drawNumber((byte) 0, GameData.cityWealth[CityMap.selectedCity], 120, 128, true);
                    this.graphics.drawImage(this.labelImages[7], 50, 150, 20);
                    this.drawNumber((byte) 0, GameData.cityTax(CityMap.selectedCity), 120, 153, true);
                    // These rows are only for cities owned by a force other than the player's
                    // forces[0]; the player's own cities and ownerless cities stop after the tax
                    // line.
                    if (owner != null && !owner.equals(GameData.forces[0])) {
                        this.graphics.drawImage(this.labelImages[4], 50, 175, 20);
                        if (this.gameState.cityIcons[CityMap.selectedCity] >= 0) {
                            this.graphics.drawImage(this.heroImages[this.gameState.cityIcons[CityMap.selectedCity]], 120, 176, 20);
                        }
                        this.graphics.drawImage(this.labelImages[18], 50, 200, 20);
                        // number of defending generals depends on the city's wealth
                        byte defenders = 0;
                        // Wealth up to 1300 gives 3, up to 1700 gives 4 and up to 2500 gives 5,
                        // while above 2500 the count stays 0. The result is then capped at the
                        // owner's number of generals, so wealth 1500 with two generals shows 2.
                        if (GameData.cityWealth[CityMap.selectedCity] <= 1300) {
                            defenders = 3;
                        } else if (GameData.cityWealth[CityMap.selectedCity] <= 1700) {
                            defenders = 4;
                        } else if (GameData.cityWealth[CityMap.selectedCity] <= 2500) {
                            defenders = 5;
                        }
                        if (owner.generals.length < defenders) {
                            defenders = (byte) owner.generals.length;
                        }
                        this.drawNumber((byte) 0, defenders, 120, 203, true);
                        this.graphics.drawImage(this.labelImages[19], 50, 225, 20);
                        // The troop figure is troopCount(owner) shifted left once, so 350 is drawn
                        // as 700.
                        this.drawNumber((byte) 0, GameData.troopCount(owner) << 1, 120, 228, true);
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
                this.drawStoryScreen();
                return;
            case 23:
                this.drawSaveMenu();
                return;
            case 24:
                this.drawLoadMenu();
                return;
            case 25: {
                this.graphics.setColor(13293534);
                this.graphics.fillRect(0, 0, 240, 320);
                int logoY = 0;
                // Frames 6, 7, 8 and 12 draw the background 2 pixels lower, and frames 9 and 10
                // replace it with a white fill.
                if (GameData.splashFrame == 6 || GameData.splashFrame == 7 || GameData.splashFrame == 8 || GameData.splashFrame == 12) {
                    logoY += 2;
                }
                if (GameData.splashFrame != 9 && GameData.splashFrame != 10) {
                    this.graphics.drawImage(this.backgroundImages[0], 0, logoY, 20);
                }
                if (GameData.splashFrame == 9 || GameData.splashFrame == 10) {
                    this.graphics.setColor(16777215);
                    this.graphics.fillRect(0, 0, 240, 320);
                }
                // The title appears from frame 6. It is drawn at x 210 on frame 6 and x 60 on
                // frame 7, at x 7 on frame 9, and at x 5 otherwise. It rises to y 8 on frames 11
                // and 13 and is hidden on frame 10.
                if (GameData.splashFrame >= 6) {
                    int titleX = 5;
                    int titleY = 10;
                    if (GameData.splashFrame == 6) {
                        titleX = 210;
                    } else if (GameData.splashFrame == 7) {
                        titleX = 60;
                    } else if (GameData.splashFrame == 9) {
                        titleX += 2;
                    } else if (GameData.splashFrame == 11 || GameData.splashFrame == 13) {
                        titleY -= 2;
                    }
                    if (GameData.splashFrame != 10) {
                        this.graphics.drawImage(this.backgroundImages[1], titleX, titleY, 20);
                    }
                }
                // fade-in alpha for the first splash frames
                short[] alphas = {255, 200, 150, 100, 50, 0};
                // Only frames 0 to 5 call buildFadeBuffer, passing 255, 200, 150, 100, 50 and 0 in
                // turn; later frames do not rebuild it and draw whatever frameBuffer already holds
                // over the whole screen.
                if (GameData.splashFrame < alphas.length) {
                    this.buildFadeBuffer(alphas[GameData.splashFrame]);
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
                if (this.gameState.tick % 4 < 2) {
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
                if (this.gameState.menuItems[this.gameState.menuRow][this.gameState.menuCol] == 9) {
                    this.graphics.drawImage(this.backgroundImages[3], 120, 275, 17);
                } else {
                    this.graphics.drawRegion(this.backgroundImages[2], this.buttonRects[this.gameState.menuItems[this.gameState.menuRow][this.gameState.menuCol]][0],
                            this.buttonRects[this.gameState.menuItems[this.gameState.menuRow][this.gameState.menuCol]][1],
                            this.buttonRects[this.gameState.menuItems[this.gameState.menuRow][this.gameState.menuCol]][2],
                            this.buttonRects[this.gameState.menuItems[this.gameState.menuRow][this.gameState.menuCol]][3], 0, 84, 275, 20);
                }
                // The arrows on either side of the button move outward by one pixel every two
                // ticks, using anchors 10 (VCENTER|RIGHT) and 6 (VCENTER|LEFT).
                this.graphics.drawImage(this.uiImages[35], 59 - this.gameState.tick / 2 % 2, 286, 10);
                this.graphics.drawImage(this.uiImages[36], 181 + this.gameState.tick / 2 % 2, 286, 6);
                this.graphics.setClip(0, 0, 240, 320);
                // The badge switches image on every tick and is anchored by its bottom-right
                // corner, anchor 40, to the screen corner.
                this.graphics.drawImage(this.badges[this.gameState.tick % 2 == 0 ? 0 : 1], 240, 320, 40);
                // popup 1 and 2 select a panel height of 90 or 120 and the matching text
                // introTexts[popup - 1].
                if (this.gameState.popup != 0) {
                    if (this.gameState.popup == 1) {
                        this.drawPanel(110, 240, 90, (byte) 1);
                    } else if (this.gameState.popup == 2) {
                        this.drawPanel(110, 240, 120, (byte) 1);
                    }
                    this.drawWrappedText(this.introTexts[this.gameState.popup - 1], 10, 120, 220, 2310230, 16711680, 16711680);
                }
                return;
            case 28:
                this.drawAboutScreen();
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
                this.drawWindow((byte) 23, (byte) 11);
                this.graphics.setColor(2310230);
                this.graphics.drawImage(this.labelImages[0], 70, 90, 20);
                // Every figure on this summary is read from the player's force, forces[0], at
                // paint time, together with the global turn counter.
                this.drawShadowString(new StringBuffer().append("").append(GameData.forceNames[GameData.forceIndex(GameData.forces[0])]).toString(), 140, 90, 20,
                        2310230);
                this.graphics.drawImage(this.labelImages[1], 70, 120, 20);
                this.drawNumber((byte) 0, GameData.forces[0].cities.length, 140, 123, true);
                this.graphics.drawImage(this.labelImages[2], 70, 150, 20);
                this.drawNumber((byte) 0, GameData.troopCount(GameData.forces[0]), 140, 153, true);
                this.graphics.drawImage(this.labelImages[3], 70, 180, 20);
                this.drawNumber((byte) 0, GameData.calcIncome(GameData.forces[0]), 140, 183, true);
                this.graphics.drawImage(this.labelImages[9], 70, 210, 20);
                this.drawNumber((byte) 0, GameData.turn, 140, 213, true);
                this.drawBottomButton((byte) 3);
                this.drawStatusNumber();
                return;
            case 34:
                this.drawShopScreen();
                return;
            case 35: {
                this.drawIntroFrame();
                this.drawTitleBar((byte) 21, (byte) 5);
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
                this.drawParagraph(stories[GameData.campaign % 3], 20, 260 - this.gameState.introScroll, 220, 2310230);
                this.graphics.setClip(0, 0, 240, 320);
                // The continue prompt appears only after the intro has finished, and only on ticks
                // divisible by 6, so it shows on one tick in six.
                if (this.gameState.introFinished && this.gameState.tick % 6 == 0) {
                    this.drawShadowString("\u63090\u952e\u7ee7\u7eed", 120, 318, 33, 16711680);
                }
                return;
            }
            case 36:
                this.drawHud();
                this.drawPanel(140, 240, 65, (byte) 0);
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
                this.drawWindow((byte) 23, (byte) 20);
                // weaponPairs is a flat array of (group, weapon) pairs, and entry weaponCursor
                // uses elements 2 * cursor and 2 * cursor + 1; cursor 2 reads elements 4 and 5.
                // The arrows show only when there is more than one pair.
                if (this.gameState.weaponPairs.length / 2 > 1) {
                    this.graphics.drawImage(this.uiImages[31], 120, 78 - this.gameState.tick / 2 % 2, 33);
                    this.graphics.drawImage(this.uiImages[32], 120, 105 + this.gameState.tick / 2 % 2, 17);
                }
                // The same pair indexes weaponNames[group][weapon] here and
                // weaponStats[group][row][weapon] below, so names, the three stat rows and the
                // icon always describe one weapon.
                this.drawShadowString(this.weaponNames[this.gameState.weaponPairs[this.gameState.weaponCursor << 1]][this.gameState.weaponPairs[(this.gameState.weaponCursor << 1) + 1]], 120, 80, 17, 2310230);
                this.graphics.drawImage(this.labelImages[13], 50, 135, 20);
                this.drawNumber((byte) 1, GameData.weaponStats[this.gameState.weaponPairs[this.gameState.weaponCursor << 1]][0][this.gameState.weaponPairs[(this.gameState.weaponCursor << 1) + 1]],
                        55 + this.labelImages[13].getWidth(), 135, true);
                this.graphics.drawImage(this.labelImages[14], 50, 165, 20);
                this.drawNumber((byte) 1, GameData.weaponStats[this.gameState.weaponPairs[this.gameState.weaponCursor << 1]][1][this.gameState.weaponPairs[(this.gameState.weaponCursor << 1) + 1]],
                        55 + this.labelImages[14].getWidth(), 168, true);
                this.graphics.drawImage(this.labelImages[16], 50, 195, 20);
                this.drawNumber((byte) 1, GameData.weaponStats[this.gameState.weaponPairs[this.gameState.weaponCursor << 1]][2][this.gameState.weaponPairs[(this.gameState.weaponCursor << 1) + 1]],
                        55 + this.labelImages[16].getWidth(), 198, true);
                this.drawWeaponIcon(this.gameState.weaponPairs[this.gameState.weaponCursor << 1], this.gameState.weaponPairs[(this.gameState.weaponCursor << 1) + 1], 185, 235);
                this.drawBottomButton((byte) 3);
                return;
            case 42:
                this.drawWeaponList();
                return;
            case 43:
                this.drawTreasureList();
                return;
            case 44:
                this.drawTreasureInfo();
                return;
            case 46:
                this.drawWindow((byte) 23, (byte) 21);
                // While an upgrade remains, meaning troopLevel is below the last index of
                // troopUpgrades, the current level is drawn at x 80 and the next at x 176, with
                // badgeImages[21] between them. At the last level only the current one is drawn,
                // centred at x 128.
                if (GameData.troopLevel < GameData.troopUpgrades.length - 1) {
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
                    this.drawNumber((byte) 0, GameData.troopUpgrades[GameData.troopLevel + 1][2], 128, 184, true);
                    this.drawShadowString(new StringBuffer().append("\u6709\u4e3b\u89d2\u8fbe\u5230").append(GameData.troopUpgrades[GameData.troopLevel + 1][1])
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
                if (this.gameState.upgradeResult == 0) {
                    this.drawBottomButton((byte) 3);
                } else if (this.gameState.upgradeResult == 1) {
                    this.drawPanel(135, 240, 50, (byte) 0);
                    this.drawShadowString("\u60a8\u7684\u7b49\u7ea7\u4e0d\u8db3\uff01", 120, 145, 17, 2310230);
                    this.drawBottomButton((byte) 2);
                    this.drawBottomButton((byte) 3);
                } else if (this.gameState.upgradeResult == 2) {
                    this.drawPanel(135, 240, 50, (byte) 0);
                    this.drawShadowString("\u91d1\u94b1\u4e0d\u8db3\uff01", 120, 145, 17, 2310230);
                    this.drawBottomButton((byte) 2);
                    this.drawBottomButton((byte) 3);
                } else if (this.gameState.upgradeResult == 3) {
                    this.drawPanel(135, 240, 50, (byte) 0);
                    this.drawShadowString("\u5175\u529b\u5347\u7ea7\u6210\u529f\uff01", 120, 145, 17, 2310230);
                    this.drawBottomButton((byte) 2);
                    this.drawBottomButton((byte) 3);
                }
                this.drawStatusNumber();
                return;
            case 47:
                this.drawWindow((byte) 21, (byte) 22);
                // Slots where treasureOwned is not 1 use the placeholder images portraits[11] and
                // heroImages[56] and show no description; the number drawn is the 1-based slot,
                // treasureCursor + 1.
                if (GameData.treasureOwned[this.gameState.treasureCursor] == 1) {
                    this.graphics.drawImage(this.portraits[this.gameState.portraitIds[this.gameState.treasureCursor]], 40, 77, 20);
                } else {
                    this.graphics.drawImage(this.portraits[11], 40, 77, 20);
                }
                if (GameData.treasureOwned.length >= 2) {
                    this.graphics.drawImage(this.uiImages[31], 87, 75 - this.gameState.tick / 2 % 2, 33);
                    this.graphics.drawImage(this.uiImages[32], 87, 124 + this.gameState.tick / 2 % 2, 17);
                }
                this.drawNumber((byte) 0, this.gameState.treasureCursor + 1, 150, 82, true);
                if (GameData.treasureOwned[this.gameState.treasureCursor] == 1) {
                    this.graphics.drawImage(this.heroImages[this.gameState.treasureCursor], 150, 102, 20);
                } else {
                    this.graphics.drawImage(this.heroImages[56], 150, 102, 20);
                }
                this.graphics.drawImage(this.labelImages[17], 40, 147, 20);
                if (GameData.treasureOwned[this.gameState.treasureCursor] == 1) {
                    this.drawShadowString(new StringBuffer().append("").append(Descriptions.names[this.gameState.treasureCursor]).toString(),
                            45 + this.labelImages[17].getWidth(), 147, 20, 2310230);
                    this.drawWrappedText(Descriptions.treasureText(this.gameState.treasureCursor), 40, 177, 160, 2310230, 0, 0);
                } else {
                    this.drawShadowString("\u65e0", 45 + this.labelImages[17].getWidth(), 147, 20, 2310230);
                }
                this.drawBottomButton((byte) 3);
                return;
            case 48:
                this.drawSkillScreen();
                return;
            case 49: {
                this.drawWindow((byte) 23, (byte) 24);
                // first visible entry of the five-row list
                byte first = (byte) (GameData.shopIndex - GameData.shopRow);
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
                    if (row == GameData.shopRow) {
                        this.drawMenuBar(125, 85 + row * 35, 130, (byte) 1, true);
                    } else {
                        this.drawMenuBar(125, 85 + row * 35, 130, (byte) 0, false);
                    }
                }
                for (byte row = first; row < last; row++) {
                    // This bound check keeps the last = 1 fallback from reading past an empty
                    // frameDelays.
                    if (row < this.frameDelays.length) {
                        this.drawItemLabel(this.frameDelays[row], 125, 85 + 35 * (row - first) + 5, 17);
                    }
                }
                // Scroll arrows show only with more than five entries, so with the five that
                // frameDelays starts with they stay hidden.
                if (this.frameDelays.length > 5) {
                    this.graphics.drawImage(this.uiImages[31], 120, 83 - this.gameState.tick / 2 % 2, 33);
                    this.graphics.drawImage(this.uiImages[32], 120, 260 + this.gameState.tick / 2 % 2, 17);
                }
                // shopMessage 3 has two lines and gets the taller 80-pixel panel; 1 and 2 use 50
                // pixels.
                if (this.gameState.shopMessage != 0) {
                    if (this.gameState.shopMessage == 3) {
                        this.drawPanel(135, 240, 80, (byte) 0);
                    } else {
                        this.drawPanel(135, 240, 50, (byte) 0);
                    }
                    if (this.gameState.shopMessage == 1) {
                        this.drawShadowString("\u6b64\u8ba1\u8d39\u70b9\u5df2\u8d2d\u4e70\u3002", 120, 145, 17, 2310230);
                    } else if (this.gameState.shopMessage == 2) {
                        this.drawShadowString("\u8be5\u8ba1\u8d39\u70b9\u5c1a\u672a\u5f00\u542f\u3002", 120, 145, 17, 2310230);
                    } else if (this.gameState.shopMessage == 3) {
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
                this.drawWindow((byte) 23, (byte) 24);
                // trialWeapons uses the same flat (group, weapon) pair layout as weaponPairs in
                // state 41, indexed by trialCursor.
                if (GameData.trialWeapons.length / 2 > 1) {
                    this.graphics.drawImage(this.uiImages[31], 120, 78 - this.gameState.tick / 2 % 2, 33);
                    this.graphics.drawImage(this.uiImages[32], 120, 105 + this.gameState.tick / 2 % 2, 17);
                }
                this.drawShadowString(this.weaponNames[GameData.trialWeapons[this.gameState.trialCursor << 1]][GameData.trialWeapons[(this.gameState.trialCursor << 1) + 1]], 120, 80, 17, 2310230);
                this.graphics.drawImage(this.labelImages[13], 50, 135, 20);
                this.drawNumber((byte) 1, GameData.weaponStats[GameData.trialWeapons[this.gameState.trialCursor << 1]][0][GameData.trialWeapons[(this.gameState.trialCursor << 1) + 1]],
                        55 + this.labelImages[13].getWidth(), 135, true);
                this.graphics.drawImage(this.labelImages[14], 50, 165, 20);
                this.drawNumber((byte) 1, GameData.weaponStats[GameData.trialWeapons[this.gameState.trialCursor << 1]][1][GameData.trialWeapons[(this.gameState.trialCursor << 1) + 1]],
                        55 + this.labelImages[14].getWidth(), 168, true);
                this.graphics.drawImage(this.labelImages[16], 50, 195, 20);
                this.drawNumber((byte) 1, GameData.weaponStats[GameData.trialWeapons[this.gameState.trialCursor << 1]][2][GameData.trialWeapons[(this.gameState.trialCursor << 1) + 1]],
                        55 + this.labelImages[16].getWidth(), 198, true);
                this.drawWeaponIcon(GameData.trialWeapons[this.gameState.trialCursor << 1], GameData.trialWeapons[(this.gameState.trialCursor << 1) + 1], 185, 235);
                this.drawBottomButton((byte) 2);
                this.drawBottomButton((byte) 3);
                return;
            case 51:
                this.drawWindow((byte) 23, (byte) 24);
                // smsState 0 and 3 show the offer, 1 shows only a centred status line, 2 shows
                // three lines with buttons 2 and 3, and 4 shows a result whose wording depends on
                // smsItem; any other value draws only the window.
                switch (this.gameState.smsState) {
                    case 0:
                    case 3:
                        // Item 3's text is built from characterNames and kingdomNames with
                        // campaign % 3, and every other item uses offerTexts[smsItem].
                        if (this.gameState.smsItem == 3) {
                            this.drawTextBox(this.graphics,
                                    new StringBuffer()
                                    .append("\u65b0\u6b66\u5668\u662f\u5426\u5f97\u5fc3\u5e94\u624b\uff1f\u53d1\u9001\u77ed\u4fe1\u5373\u53ef\u8d2d\u4e70")
                                    .append(this.characterNames[GameData.campaign % 3])
                                    .append("\u7684\u6b66\u5668\u53ca\u5fc5\u6740\u6280\uff0c\u5e76\u5f00\u542f")
                                    .append(this.kingdomNames[GameData.campaign % 3])
                                    .append("\u4f20\u6240\u6709\u5b9d\u7269\uff01\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u53d1\u9001\uff1f")
                                    .toString(), 0, 0, 240, 280, 35, 82, 1, 2310230);
                        } else {
                            this.drawTextBox(this.graphics, this.offerTexts[this.gameState.smsItem], 0, 0, 240, 280, 35, 82, 1, 2310230);
                        }
                        // For item 3 with trialExpired set, the overlay height comes from
                        // countLines at a width of 220: one line gets 50 pixels and n lines get n
                        // * 30, so 4 lines give 120.
                        if (this.gameState.smsItem == 3 && this.gameState.trialExpired == 1) {
                            int lineCount;
                            if ((lineCount = this.countLines("\u6b66\u5668\u8bd5\u7528\u7ed3\u675f\uff0c\u5f88\u9057\u61be\u60a8\u6682\u65f6\u4e0d\u80fd\u5f97\u5230\u6b64\u6b66\u5668\uff0c\u6b64\u6b66\u5668\u5bf9\u5e94\u7684\u5fc5\u6740\u4e5f\u4f1a\u968f\u4e4b\u6536\u56de\u3002\u8d2d\u4e70\u6b66\u5668#\u53ef\u5c06\u5176\u8d2d\u4e70\uff0c\u540c\u65f6\u540e\u7eed\u6b66\u5668\u5fc5\u6740\u4e5f\u5c06\u65e0\u9700\u82b1\u8d39\u4efb\u4f55\u8d39\u7528\uff01",
                                    220)) == 1) {
                                this.drawPanel(95, 240, 50, (byte) 0);
                            } else {
                                this.drawPanel(95, 240, lineCount * 30, (byte) 0);
                            }
                            this.drawWrappedText("\u6b66\u5668\u8bd5\u7528\u7ed3\u675f\uff0c\u5f88\u9057\u61be\u60a8\u6682\u65f6\u4e0d\u80fd\u5f97\u5230\u6b64\u6b66\u5668\uff0c\u6b64\u6b66\u5668\u5bf9\u5e94\u7684\u5fc5\u6740\u4e5f\u4f1a\u968f\u4e4b\u6536\u56de\u3002\u8d2d\u4e70\u6b66\u5668#\u53ef\u5c06\u5176\u8d2d\u4e70\uff0c\u540c\u65f6\u540e\u7eed\u6b66\u5668\u5fc5\u6740\u4e5f\u5c06\u65e0\u9700\u82b1\u8d39\u4efb\u4f55\u8d39\u7528\uff01",
                                    10, 105, 220, 2310230, 0, 0);
                        }
                        // grid must be non-null here; while currentPage is before the last row of
                        // grid, button 7 is drawn in place of button 2.
                        if (this.currentPage < this.grid.length - 1) {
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
                        if (this.gameState.smsItem != 0 && this.gameState.smsItem != 4 && this.gameState.smsItem != 6) {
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
                this.drawPaymentScreen();
                return;
            default:
                break;
        }
    }
}
