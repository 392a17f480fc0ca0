package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Boots MicroEmulator headless inside the test JVM, the way org.microemu.app.Headless does:
 * default device (Image.createImage, fonts), record stores in memory, and the system class
 * loader, so a MIDlet started here shares the test's classes and static state.
 */
public final class Emulator {
    private static Common common;

    private Emulator() {
    }

    public static synchronized Common start() {
        if (common == null) {
            System.setProperty("java.awt.headless", "true");
            try {
                Field field = Headless.class.getDeclaredField("emulator");
                field.setAccessible(true);
                common = (Common) field.get(new Headless());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            // The game's 240x320 screen, as --resizableDevice 240 320 gives it in the window.
            DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
            display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
            display.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
            // MicroEmulator finds images through the current MIDlet's class; without one it
            // finds none, so an empty MIDlet stands in until a test starts the game's.
            launch(Host.class.getName(), null);
        }
        return common;
    }

    public static final class Host extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /**
     * Creates the MIDlet class with its MIDlet context and calls startApp, in this thread.
     * jadPath (or null) supplies the app properties that getAppProperty reads.
     */
    public static synchronized MIDlet startMIDlet(String className, String jadPath) {
        start();
        return launch(className, jadPath);
    }

    private static MIDlet launch(String className, String jadPath) {
        try {
            set("midletClassOrUrl", className);
            if (jadPath != null) {
                Method load = Common.class.getDeclaredMethod("loadJadProperties", String.class);
                load.setAccessible(true);
                set("jad", load.invoke(null, new File(jadPath).toURI().toString()));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        common.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    private static void set(String name, Object value) throws ReflectiveOperationException {
        Field field = Common.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(common, value);
    }
}
