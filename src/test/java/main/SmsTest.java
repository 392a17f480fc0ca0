package main;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import unnamed.SmsSender;

/**
 * J25: a purchase the game sends through SmsSender fails under MicroEmulator (its SMS connection
 * sends nothing), so the game shows the failure screen (confirmState 2) and grants nothing.
 */
public class SmsTest {

    @Test
    public void purchaseEndsUnpaid() throws Exception {
        // GameData's and Display's constructors need the emulator's device, so the objects are
        // made without them and given only what sendReport reads.
        GameData game = (GameData) blank(GameData.class);
        Object display = blank(Display.class);
        for (Field f : GameData.class.getDeclaredFields()) {
            if (f.getType() == Display.class) {
                f.setAccessible(true);
                f.set(game, display);
            }
        }
        SmsSender sender = new SmsSender(game);
        sender.urlPrefix = "sms://";
        set(game, "connection", sender);
        set(game, "cityStatsTmp", new int[]{2, 1, 2, 2, 2, 2, 2, 2});
        set(game, "codesA", new String[]{"01", "02", "03", "04", "05", "06", "07", "08"});
        set(game, "codesB", new String[]{"01", "06", "02", "04", "13", "17", "17", "15"});
        set(game, "confirmKind", (byte) 1);   // 30万 money
        int money = GameData.exp;

        Method send = GameData.class.getDeclaredMethod("sendReport");
        send.setAccessible(true);
        send.invoke(game);
        for (int i = 0; i < 100 && game.confirmState != 2; i++) {
            Thread.sleep(50);
        }
        assertEquals("failure screen", 2, game.confirmState);
        assertEquals("no money granted", money, GameData.exp);
    }

    private static Object blank(Class<?> c) throws Exception {
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        Field f = unsafe.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return unsafe.getMethod("allocateInstance", Class.class).invoke(f.get(null), c);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
