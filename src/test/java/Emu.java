import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Boots the real MIDlet in MicroEmulator's headless host (system class loader, memory record
 * stores, the project's JAD, a landscape 320x240 screen) and drives it through the canvas's key
 * and pointer handlers, as a user would.
 */
final class Emu {
    static final String JAD = "src/main/jad/DCDorado.jad";
    static Common common;

    /** Starts the MIDlet (a second call starts a new one over the same record stores). */
    static void start(String jad) throws Exception {
        if (common == null) {
            Headless headless = new Headless();
            common = (Common) get(headless, "emulator");
            List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "320", "240", "--propertiesjad", jad, "DCDorado"));
            common.initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        GameMidlet.instance = null;
        common.initMIDlet(true);
        waitFor("MIDlet start", () -> GameMidlet.instance != null && flow() != null, 20000);
    }

    /** Ends the running MIDlet the way the system does. */
    static void stop() throws Exception {
        GameMidlet midlet = GameMidlet.instance;
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        Thread.sleep(300);
    }

    /** The flow object (GameView's level array) DCDorado runs. */
    static Object[] flow() {
        try {
            return (Object[]) get(GameMidlet.instance, "activeScreen");
        } catch (Exception e) {
            return null;
        }
    }

    static Object[] gameState() {
        return (Object[]) flow()[16];
    }

    /** The node the flow engine is at, once the transition into it is over. */
    static int node() {
        Object[] flow = flow();
        return flow == null ? -1 : ((int[]) flow[10])[0];
    }

    static void waitNode(int node, long ms) throws Exception {
        waitFor("node " + node + " (at " + node() + ")", () -> node() == node && !busy(), ms);
    }

    static boolean busy() {
        try {
            return (Boolean) get(GameMidlet.instance, "loading") || ((boolean[]) flow()[0])[2];
        } catch (Exception e) {
            return true;
        }
    }

    /** A key press and release (digits as '5', soft keys -6/-7). */
    static void key(int keyCode) throws Exception {
        GameView view = (GameView) get(null, GameView.class, "instance");
        view.keyPressed(keyCode);
        Thread.sleep(120);
        view.keyReleased(keyCode);
        Thread.sleep(120);
    }

    static void tap(int x, int y) throws Exception {
        GameView view = (GameView) get(null, GameView.class, "instance");
        view.pointerPressed(x, y);
        Thread.sleep(80);
        view.pointerReleased(x, y);
        Thread.sleep(150);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object target, String name) throws Exception {
        return get(target, target.getClass(), name);
    }

    static Object get(Object target, Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
