import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Boots the real MIDlet in MicroEmulator's headless host (system class loader, memory record
 * stores, the project's JAD, a landscape 320x240 screen) and drives it through the canvas's key
 * and pointer handlers, as a user would.
 */
final class Emu {
    static final String JAD = "src/main/jad/DCDorado.jad";
    /**
     * The purchased build: the trial build writes no progress, because GameView.writeRecordStore skips
     * mode 0 after the trial gate's requestForceSave.
     */
    static final String FULL = "src/test/resources/full.jad";
    static Common common;
    /** Addresses the game asked the host to open (MIDlet.platformRequest), oldest first. */
    static final List<String> requests = new Vector<String>();
    private static final String URL_NOTE = "handle the following URL: ";

    /** Starts the MIDlet (a second call starts a new one over the same record stores). */
    static void start(String jad) throws Exception {
        if (common == null) {
            Headless headless = new Headless();
            common = (Common) get(headless, "emulator");
            List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "320", "240", "--propertiesjad", jad, "DCDorado"));
            common.initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            Message.addListener((level, title, text, e) -> {
                if (text != null && text.indexOf(URL_NOTE) >= 0) {
                    requests.add(text.substring(text.indexOf(URL_NOTE) + URL_NOTE.length()));
                }
            });
        }
        GameMidlet.instance = null;
        // On a phone every launch is a fresh VM: the one trial object is made anew and counts it.
        Field trial = GameView.class.getDeclaredField("menuState");
        trial.setAccessible(true);
        trial.set(null, null);
        common.initMIDlet(true);
        waitFor("MIDlet start", () -> GameMidlet.instance != null, 20000);
        waitFor("boot", () -> flow() != null, 20000);
    }

    /**
     * Saves progress with the given chapter open at stage 1 (as after winning the chapters before
     * it) the way the game writes "gamedata", for the next start to read.
     */
    static void saveChapter(int chapter) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(0);
        out.writeBoolean(false); // how-to-play already read
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeInt(chapter);
        out.writeInt(chapter); // max chapter
        out.writeInt(1); // stage
        out.writeInt(1); // max stage (a record that ends here keeps the defaults for the rest)
        GameView.writeRecordStore("gamedata", bytes.toByteArray(), 1);
    }

    /**
     * From the start to the main menu (node 0) as a user goes: 5 skips the splash (33) and the
     * logo (34), 5 takes the first language of the first start's list (8), OK passes the trial
     * gate (38).
     */
    static void toMainMenu() throws Exception {
        waitNode(33, 20000);
        key('5');
        waitNode(34, 20000);
        key('5');
        waitFor("language list or trial gate", () -> (node() == 8 || node() == 38 || node() == 0) && !busy(), 20000);
        if (node() == 8) {
            key('5');
            waitFor("trial gate", () -> (node() == 38 || node() == 0) && !busy(), 20000);
        }
        if (node() == 0) {
            return; // a JAD without DCHOC-10 (the purchased build) has no trial gate
        }
        waitFor("trial gate screen", () -> GameView.getMenuState().items != null, 5000);
        key(-6);
        waitNode(0, 20000);
    }

    /**
     * From the main menu into chapter 1, stage 1 (node 41): Play, OK on the first run's how-to-play
     * page (16), 5 on the chapter map (46), the stage map (47) and the chapter's intro dialog (20).
     */
    static void toFirstStage() throws Exception {
        select(4);
        key('5');
        waitFor("how to play or chapter map", () -> (node() == 16 || node() == 46) && !busy(), 20000);
        if (node() == 16) {
            key(-6);
        }
        for (int next : new int[] {46, 47, 20}) {
            waitNode(next, 20000);
            key('5');
        }
        waitNode(41, 20000);
    }

    /** Moves the current menu's selection down (wrapping) to item i, as 8 presses do. */
    static void select(int i) throws Exception {
        for (int n = 0; n < 30 && ((int[]) ((Object[]) flow()[11])[15])[42] != i; n++) {
            key('8');
        }
    }

    /** True once the MIDlet has told the host that it ended (MIDlet.notifyDestroyed). */
    static boolean closed() throws Exception {
        return (Boolean) get(GameMidlet.instance, javax.microedition.midlet.MIDlet.class, "destroyed");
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
