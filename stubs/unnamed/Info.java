/*
 * Stand-in for Info of the phone billing SDK that the game was built with (the billing address,
 * game name, vendor, version, channel and codes put into a purchase message); that SDK is outside
 * code and not in the project. Only the members the game calls are here. The values are plain
 * constants and decide nothing about payment.
 */
package unnamed;

public final class Info {

    /**
     * The message prefix and the address for a price in yuan: {prefix, address}.
     */
    public static String[] getPair(int price) {
        return new String[]{"", ""};
    }

    public static String getName() {
        return "";
    }

    public static String getVendor() {
        return "";
    }

    public static String getVersion() {
        return "";
    }

    public static String getChannel() {
        return "";
    }

    public static String[] getCodes() {
        return new String[]{"", ""};
    }

    public static String getExtra() {
        return "";
    }
}
