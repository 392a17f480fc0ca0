/*
 * Stand-in for AssetLoader of the phone billing SDK that the game was built with; that SDK is
 * outside code and not in the project. Only the members the game calls are here. The values are
 * plain constants and decide nothing about payment: whether a purchase is paid is decided only
 * by the send in SmsSender, which fails under MicroEmulator.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class AssetLoader {

    public AssetLoader(MIDlet midlet) {
    }

    /**
     * 0: GameData builds the message itself from Info (Display.getInfoStrings).
     */
    public static int getPlatform() {
        return 0;
    }

    /**
     * The message text and the address for a billing point: {message, address}.
     */
    public String[] loadInfo(int id, int code) {
        return new String[]{"", ""};
    }
}
