/*
 * The strategic map screen: the city cursor, its move to a target city, the command menu of the
 * city under the cursor, and the images Display draws behind the map states (background, the
 * date digits of the HUD, the command icons). Neither copy of the game holds this class; it is
 * written from its callers (GameData, Planner, Scenario, Display). Its state is static because
 * the callers read it as Sensor.x; GameData also keeps the instance as its battle field.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.ArrayUtil;
import unnamed.KeyInput;

public final class Sensor {
    private static GameData game;

    /**
     * moveTable[direction][city] is the neighbouring city in that direction (0 up, 1 down, 2 left,
     * 3 right) or -1. The cursor keys follow it, the command menu offers an action only on a
     * neighbour of a player city, and Planner picks the AI's targets from it. No copy holds the
     * map's geography, so the table was worked out from a grid that keeps each chapter's goal
     * cities (GameData.requiredCards) and factions together and fits the tutorial: 4 成都 next to
     * 6 汉中, 2 (up) from 汉中 to 5 五丈原, camp 8 beside 汉中. A direction leads to the
     * nearest city within 45 degrees of it (* marks the six bandit camps):
     *
     *       x 0    1    2    3    4    5    6    7    8    9
     *   y 0                                23        29
     *   y 1  0         12   17             24   33        11*
     *   y 2       2    5    9    10   16   30   25
     *   y 3  1*        6    8*        18   21        28*
     *   y 4       3    4    7    14   15        27   37
     *   y 5       22*       13   19   20   31   26   38
     *   y 6                      34   35   36   32*
     */
    static byte[][] moveTable = {
            {-1, 0, 0, 2, 6, 12, 5, 8, 9, 17, 17, 29, -1, 7, 10, 18, 24, -1, 16, 14, 15, 30, 3, -1, 23, 33, 27, 25, 25,
                    -1, 24, 21, 26, 23, 19, 20, 31, 28, 37},
            {1, 3, 3, 22, 22, 6, 4, 13, 7, 8, 14, 28, 5, 34, 19, 20, 18, 9, 15, 34, 35, 31, -1, 24, 30, 27, 32, 26, 37,
                    33, 21, 36, -1, 25, -1, -1, -1, 38, 32},
            {-1, -1, 0, 1, 3, 2, 1, 4, 6, 5, 9, 33, 0, 22, 7, 14, 10, 12, 8, 13, 19, 18, -1, 17, 16, 30, 31, 15, 21, 23,
                    16, 20, 36, 24, 13, 34, 35, 27, 26},
            {12, 6, 5, 4, 7, 9, 8, 14, 18, 10, 16, -1, 17, 19, 15, 27, 30, 10, 21, 20, 31, 28, 13, 29, 33, 28, 38, 37,
                    -1, 11, 25, 26, 38, 11, 35, 36, 32, -1, -1}};

    /**
     * The city under the cursor. The command menu, the city view and plannedAction[3] read it.
     */
    static byte sensorId;
    private static byte target;
    private static byte moveTicks;
    /**
     * Ticks a cursor move takes. The map has no city positions to draw a path between, so a move is
     * a short pause before the cursor lands; callers then wait 10 frames more.
     */
    private static final byte MOVE_TICKS = 6;
    /**
     * True while the cursor is moving to the city given to setReady, until tick lands it. Callers
     * wait for it to be false (the name is theirs).
     */
    static boolean done;
    /**
     * Map paints since a caller last set it to 0; countFrame adds one per paint.
     */
    static int frames;
    /**
     * Cities a faction can hold: the 39 of moveTable less the six bandit camps (GameData's
     * activeGroup), which no faction takes. A player holding count - 1 has one city left to take.
     */
    static byte count = 33;
    /**
     * Set by setLocked, cleared by Scenario.consumeSelected. No code in either copy reads it.
     */
    static byte state;
    /**
     * Command codes of the open menu (4 attack, 8 raid a camp, 5 take an empty city, 6 city view, 7
     * the city's weapons); GameData.menuSelect is a position in it.
     */
    static byte[] menuIds;
    static Image[] menuIcons;
    /**
     * 0 to 9, then the year and month signs that follow the two numbers of the HUD date.
     */
    static Image[] digitImages;
    static Image backgroundImage;
    /**
     * The city whose description Display's panel holds; -1 makes reset describe the cursor's city
     * again.
     */
    private static byte shown = -1;

    Sensor(GameData game) {
        Sensor.game = game;
    }

    /**
     * Runs where play on the map begins (the campaign load and the return from a fight): loads the
     * map images and puts the cursor on the player's first city. The callers name the pair the other
     * way round from what it does: stopSensor enters the map, startSensor leaves it.
     */
    final void stopSensor() {
        if (backgroundImage == null) {
            backgroundImage = ArrayUtil.loadImage("/map/0.png");
            digitImages = ArrayUtil.loadImages("/map/date", 12);
            menuIcons = ArrayUtil.loadImages("/map/menu", 8);
        }
        if (GameData.groups != null && GameData.groups.length > 0 && GameData.groups[0].neighbors.length > 0) {
            setReady(GameData.groups[0].neighbors[0], false);
        }
    }

    /**
     * Runs where play on the map ends (the fight load, the way back to the main menu): drops the
     * map images.
     */
    final void startSensor() {
        backgroundImage = null;
        digitImages = null;
        menuIcons = null;
        ArrayUtil.releaseImages();
    }

    /**
     * Display calls this each time it paints the map, so frames counts paints even in the states
     * that wait on it without calling tick.
     */
    final void countFrame() {
        frames++;
    }

    /**
     * Sets the map up for a chapter: no move running, state clear, the description redone. The
     * map is the same in every chapter.
     */
    static void prepare(byte chapter) {
        target = sensorId;
        done = false;
        state = 0;
        shown = -1;
    }

    static void setLocked(boolean locked) {
        state = (byte) (locked ? 1 : 0);
    }

    /**
     * Moves the cursor to city: over MOVE_TICKS ticks with done set when animate is true (every
     * caller), at once otherwise.
     */
    static void setReady(byte city, boolean animate) {
        target = city;
        shown = -1;
        if (animate) {
            moveTicks = MOVE_TICKS;
            done = true;
        } else {
            sensorId = city;
            done = false;
        }
    }

    /**
     * The same move to the city already aimed at: with animate it is a pause of MOVE_TICKS that
     * callers wait out; without, it lands a running move at once.
     */
    static void setReady(boolean animate) {
        setReady(target, animate);
    }

    /**
     * One step of a running move, every frame of the map states (4 to 7). The description under the
     * map follows the cursor from here, so it is ready before state 7 first paints it.
     */
    static void tick() {
        if (done && --moveTicks <= 0) {
            sensorId = target;
            done = false;
            // A map hint of the chapter-0 script (GameData.beginTurn) shows once the cursor lands.
            if (GameData.mode == 3) {
                GameData.battleStarted = true;
                Display.panelCounter = 0;
            }
        }
        if (shown != sensorId) {
            shown = sensorId;
            game.screen.setCityDescription(sensorId);
        }
    }

    static void move(int direction) {
        if (moveTable[direction][sensorId] != -1) {
            sensorId = moveTable[direction][sensorId];
            target = sensorId;
        }
    }

    /**
     * The map keys of state 7 while no menu is open (GameData.menuAction 0): the cursor keys follow
     * moveTable, 5 opens the command menu of the city, the left soft key the system menu and the
     * right soft key 内政. Keys wait while a move runs. In the chapter-0 script (mode 3) the hints of
     * rows 9, 13 and 22 hold the keys for 30 paints and then end their row (an action's report,
     * state 28, does not run in mode 3); row 0 reads only 5, which
     * opens the menu of the city the script chose and moves on to column 1 (GameData state 7).
     */
    static void reset() {
        if (GameData.mode == 3 && GameData.battleStarted && GameData.commandRow != 0) {
            if (Display.panelCounter >= 30) {
                GameData.finishRound();
            }
            return;
        }
        if (GameData.mode == 3 && GameData.commandRow == 0) {
            if (!done && KeyInput.isPressed(262176)) {
                openMenu(sensorId);
                if (GameData.commandCol == 0) {
                    GameData.commandCol = 1;
                    Display.panelCounter = 0;
                }
            }
            return;
        }
        if (!done) {
            if (KeyInput.isPressed(4100)) {
                move(0);
            } else if (KeyInput.isPressed(8448)) {
                move(1);
            } else if (KeyInput.isPressed(16400)) {
                move(2);
            } else if (KeyInput.isPressed(32832)) {
                move(3);
            } else if (KeyInput.isPressed(262176)) {
                openMenu(sensorId);
            } else if (KeyInput.isPressed(65536)) {
                GameData.homeState = 7;
                GameData.setState((byte) 18);
            } else if (KeyInput.isPressed(131072)) {
                GameData.setState((byte) 19);
            }
        }
    }

    /**
     * The action comes first and only on a neighbour of a player city: attack for another
     * faction's city, raid for a camp, take for an empty city. City view is always there, and the
     * weapons entry when the city hides weapons (GameData.buildDescription, which state 41 lists).
     */
    private static void openMenu(byte city) {
        Unit owner = GameData.findGroupOf(city);
        menuIds = new byte[0];
        if (owner != GameData.groups[0] && nextToPlayer(city)) {
            menuIds = ArrayUtil.append((byte) (owner == null ? 5 : owner.equals(GameData.activeGroup) ? 8 : 4), menuIds);
        }
        menuIds = ArrayUtil.append((byte) 6, menuIds);
        game.buildDescription(city);
        if (game.eventPairs.length > 0) {
            menuIds = ArrayUtil.append((byte) 7, menuIds);
        }
        GameData.menuSelect = 0;
        GameData.menuAction = 1;
    }

    private static boolean nextToPlayer(byte city) {
        for (byte i = 0; i < GameData.groups[0].neighbors.length; i++) {
            for (byte j = 0; j < moveTable.length; j++) {
                if (moveTable[j][GameData.groups[0].neighbors[i]] == city) {
                    return true;
                }
            }
        }
        return false;
    }
}
