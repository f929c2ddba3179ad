package engine;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * One FunDoMIDlet run without a display, the way org.microemu.app.Headless runs it (default device,
 * {@code --rms memory}, MicroEmulator's MIDlet class loader). Every client gets its own copy of
 * MicroEmulator in a fresh class loader, so MicroEmulator's statics are its own and several clients
 * can run in one JVM. The MIDlet's classes live in that loader: reach them by field paths.
 */
public final class Client implements AutoCloseable {

    /** Button names of MicroEmulator's default device: digits "0".."9", "*", "#", "UP", "DOWN",
     *  "LEFT", "RIGHT", "FIRE" (the device's SELECT), "SOFT1" (left, -6), "SOFT2" (right, -7). */
    public static final String UP = "UP", DOWN = "DOWN", LEFT = "LEFT", RIGHT = "RIGHT", FIRE = "FIRE",
            SOFT1 = "SOFT1", SOFT2 = "SOFT2";
    /** How long {@link #await(BooleanSupplier)} waits (ms): generous, as a loaded machine is slow. */
    public static final long WAIT = 15000;

    private final BiFunction<String, Object, Object> emu;

    @SuppressWarnings("unchecked")
    private Client() throws Exception {
        String[] marks = {"org/microemu/app/Common.class", "org/microemu/device/j2se/J2SEDevice.class",
            "javax/microedition/lcdui/Canvas.class", "javax/microedition/io/Connector.class",
            "org/objectweb/asm/ClassVisitor.class", "engine/FunDoMIDlet.class", "engine/Client.class"};
        List<URL> urls = new ArrayList<>();
        for (String m : marks) {
            String u = Client.class.getClassLoader().getResource(m).toString();
            u = u.startsWith("jar:") ? u.substring(4, u.indexOf("!/")) : u.substring(0, u.length() - m.length());
            urls.add(new URL(u));
        }
        ClassLoader own = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        emu = (BiFunction<String, Object, Object>) own.loadClass(Emu.class.getName())
                .getConstructor().newInstance();
    }

    /** Starts FunDoMIDlet and waits until its canvas is shown. */
    public static Client start() throws Exception {
        Client c = new Client();
        c.emu.apply("start", null);
        c.await(() -> c.canvas() != null);
        return c;
    }

    /** Stops the MIDlet and starts it again in the same emulator, so the record stores stay. */
    public Client restart() {
        close();
        emu.apply("start", null);
        await(() -> canvas() != null);
        return this;
    }

    /** Presses and releases each key in turn, as a click on the device's button sends it; returns
     *  once the MIDlet has handled both and what they queued (such as showing another screen). */
    public Client press(String... keys) {
        for (String k : keys) {
            emu.apply("key", k);
        }
        return this;
    }

    /** Holds one key down until cond holds (a walk key held: one step per tile), then releases it. */
    public Client hold(String key, BooleanSupplier cond) {
        emu.apply("down", key);
        try {
            await(cond);
        } finally {
            emu.apply("up", key);
        }
        return this;
    }

    public Object midlet() {
        return emu.apply("midlet", null);
    }

    /** The Displayable shown now (the GameCanvas), or null. */
    public Object canvas() {
        return emu.apply("current", null);
    }

    /** False once the MIDlet has ended (notifyDestroyed). */
    public boolean running() {
        return (Boolean) emu.apply("running", null);
    }

    /** URLs the MIDlet handed to platformRequest. */
    @SuppressWarnings("unchecked")
    public List<String> urls() {
        return (List<String>) emu.apply("urls", null);
    }

    /** The records of a record store of this client (index i holds id i+1; null if deleted), or null
     *  if the store does not exist. */
    @SuppressWarnings("unchecked")
    public List<byte[]> records(String store) {
        return (List<byte[]>) emu.apply("records", store);
    }

    /** A class of the MIDlet (e.g. "exts.GameConfig"), as a root for static fields. */
    public Class<?> type(String name) {
        try {
            return midlet().getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    public int state() {
        return (Integer) get("state");
    }

    /** A field path from the canvas: "state", "world.player.x", "lines.2" (array/Vector index). */
    public Object get(String path) {
        return get(canvas(), path);
    }

    /** A field path from root; a Class root reads static fields. */
    public static Object get(Object root, String path) {
        Object o = root;
        for (String name : path.split("\\.")) {
            if (name.matches("\\d+")) {
                int i = Integer.parseInt(name);
                o = o instanceof List ? ((List<?>) o).get(i) : Array.get(o, i);
            } else {
                try {
                    o = field(o, name).get(o instanceof Class ? null : o);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return o;
    }

    public void set(String path, Object value) {
        set(canvas(), path, value);
    }

    @SuppressWarnings("unchecked")
    public static void set(Object root, String path, Object value) {
        int dot = path.lastIndexOf('.');
        Object o = dot < 0 ? root : get(root, path.substring(0, dot));
        String name = path.substring(dot + 1);
        if (name.matches("\\d+")) {
            if (o instanceof List) {
                ((List<Object>) o).set(Integer.parseInt(name), value);
            } else {
                Array.set(o, Integer.parseInt(name), value);
            }
            return;
        }
        try {
            field(o, name).set(o instanceof Class ? null : o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object o, String name) {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + o);
    }

    /** Waits until cond holds (an exception counts as not yet), at most {@link #WAIT} ms, else fails. */
    public void await(BooleanSupplier cond) {
        await(cond, WAIT);
    }

    public void await(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                if (cond.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException notYet) {
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not met in " + ms + " ms; " + (running() ? "state " + state() : "ended"));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Ends the game loop through the canvas's own stop() (the loop then exits the MIDlet), then
     *  destroys whatever is left, as the emulator does when it closes a MIDlet. */
    @Override
    public void close() {
        Object c = canvas();
        if (c != null && running()) {
            try {
                c.getClass().getMethod("stop").invoke(c);
                await(() -> !running(), 3000);
            } catch (ReflectiveOperationException | AssertionError stillRunning) {
            }
        }
        emu.apply("stop", null);
    }

    /** Lives in the client's own class loader: the emulator side, as Headless sets it up. */
    public static final class Emu implements EmulatorContext, BiFunction<String, Object, Object> {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final J2SEInputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        private final List<String> urls = new Vector<>();
        private final Common common = new Common(this);
        private Object midlet;

        public Emu() {
            List<String> args = new ArrayList<>(List.of("--rms", "memory", "--logCallLocation", "false",
                    "engine.FunDoMIDlet"));
            common.initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }

        @Override
        public Object apply(String op, Object arg) {
            MIDletContext context = midlet == null ? null : MIDletBridge.getMIDletContext((MIDlet) midlet);
            MIDletAccess access = context == null ? null : context.getMIDletAccess();
            switch (op) {
                case "start":
                    common.initMIDlet(true);
                    midlet = MIDletBridge.getCurrentMIDlet();
                    return null;
                case "midlet":
                    return midlet;
                case "current":
                    return access == null || access.getDisplayAccess() == null ? null
                            : access.getDisplayAccess().getCurrent();
                case "running":
                    return context != null;
                case "urls":
                    return new ArrayList<>(urls);
                case "key":
                case "down":
                case "up":
                    key((String) arg, op, access.getDisplayAccess().getDisplay());
                    return null;
                case "records":
                    return records((String) arg);
                case "stop":
                    if (access != null) {
                        try {
                            access.destroyApp(true);
                        } catch (Exception ignored) {
                        }
                        MIDletBridge.destroyMIDletContext(context);
                    }
                    midlet = null;
                    return null;
                default:
                    throw new IllegalArgumentException(op);
            }
        }

        private void key(String name, String op, Display display) {
            String device = name.equals("FIRE") ? "SELECT" : name.equals("*") ? "ASTERISK" : name.equals("#") ? "POUND" : name;
            for (Object o : DeviceFactory.getDevice().getButtons()) {
                J2SEButton b = (J2SEButton) o;
                if (b.getName().equals(device)) {
                    if (!op.equals("up")) {
                        inputMethod.buttonPressed(b, '\0');
                    }
                    if (!op.equals("down")) {
                        inputMethod.buttonReleased(b, '\0');
                        settle(display);
                    }
                    return;
                }
            }
            throw new IllegalArgumentException("no key " + name);
        }

        /** keyReleased comes 50 ms after the release from the input method's timer: a task due on
         *  that timer just after it waits for it; then the event queue is run through twice, the
         *  second time for what the key events queued (a new screen is shown by an event of its own). */
        private void settle(Display display) {
            try {
                Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
                f.setAccessible(true);
                CountDownLatch released = new CountDownLatch(1);
                ((Timer) f.get(inputMethod)).schedule(new TimerTask() {
                    public void run() {
                        released.countDown();
                    }
                }, 51);
                released.await(WAIT, TimeUnit.MILLISECONDS);
                for (int round = 0; round < 2; round++) {
                    CountDownLatch done = new CountDownLatch(1);
                    display.callSerially(done::countDown);
                    long end = System.currentTimeMillis() + WAIT;
                    while (!done.await(100, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end
                            && MIDletBridge.getMIDletContext((MIDlet) midlet) != null) {
                        // a MIDlet that ended runs no more events
                    }
                }
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        private List<byte[]> records(String store) {
            try {
                RecordStore rs = RecordStore.openRecordStore(store, false);
                List<byte[]> list = new ArrayList<>();
                for (int i = 1; i < rs.getNextRecordID(); i++) {
                    try {
                        list.add(rs.getRecord(i));
                    } catch (Exception deleted) {
                        list.add(null);
                    }
                }
                rs.closeRecordStore();
                return list;
            } catch (Exception none) {
                return null;
            }
        }

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public java.io.InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            urls.add(url);
            return false;
        }
    }
}
