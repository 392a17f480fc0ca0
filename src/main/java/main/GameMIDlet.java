/*
 * The start of the game: the MIDlet creates the canvas once and makes it current. The canvas runs
 * the game loop on its own thread and calls destroyApp when the loop ends.
 */
package main;

import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private Display display;    // 游戏画布

    protected void startApp() {
        if (display == null) {
            display = new Display(this);
            // The game draws the whole 240x320 screen, soft-key labels included.
            display.setFullScreenMode(true);
        }
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(display);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
