/*
 * Runs the game MIDlet inside MicroEmulator's headless mode and gives the tests a small API over
 * it. It can boot to the main menu, read and write fields and call methods by reflection, press or
 * hold keys, wait for frames, and read screen pixels. Every lookup by class name goes through the
 * MIDlet's class loader that start saves, so start (normally run through toMenu) must come before
 * any other call. Waits poll every 20 ms under a time limit, and each key action waits for frames
 * so the game loop has run before the caller checks state.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test harness: runs the real MIDlet in MicroEmulator's headless mode and presses keys as the phone does. */
public final class Phone {
    /**
     * Key codes as the emulator's display takes them: soft keys and directions are negative, and
     * digit, '*' and '#' keys are passed as their characters.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * The MIDlet's class loader, set by start; the game's classes are looked up through it.
     */
    static ClassLoader loader;

    static void start() throws Exception {
        // The emulator runs on a daemon thread so that it does not keep the JVM alive after the
        // tests.
        Thread boot = new Thread(() -> Headless.main(new String[] {"--propertiesjad", "target/Program.jad", "BIA"}));
        boot.setDaemon(true);
        boot.start();
        // Allows up to 20 seconds for the emulator to create a MIDlet of class BIA.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("BIA"), 20000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** From a fresh start to the main menu, answering the sound question. */
    static void toMenu(boolean music) throws Exception {
        start();
        // The sound question waits at screen 1 with load step 4; the left soft key answers no and
        // the right soft key yes, and screen 3 is the main menu.
        waitFor(() -> num("GameCanvas", "screenState") == 1 && num("GameCanvas", "loadStep") == 4, 30000);
        press(music ? RIGHT_SOFT : LEFT_SOFT);
        waitFor(() -> num("GameCanvas", "screenState") == 3, 10000);
        frames(3);
    }

    static Field field(String cls, String name) {
        try {
            Field f = loader.loadClass(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(String cls, String name) {
        try {
            // A null target reads a static field.
            return field(cls, name).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(String cls, String name) {
        return asInt(get(cls, name));
    }

    /** A number or a boolean (0 or 1) as an int. */
    static int asInt(Object v) {
        // A value of any other type throws ClassCastException.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static int state() {
        return num("GameCanvas", "screenState");
    }

    static Field field(Object obj, String name) {
        Class<?> c = obj.getClass();
        // Climbs from the object's class up to GameObject, so only fields declared on GameObject
        // are found; a class with no GameObject ancestor stops at Object and fails.
        while (c.getSuperclass() != null && !c.getName().equals("GameObject")) {
            c = c.getSuperclass();
        }
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of a game object, booleans as 0 and 1. */
    static int of(Object obj, String name) {
        try {
            return asInt(field(obj, name).get(obj));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void put(Object obj, String name, int value) throws Exception {
        // setInt needs an int field or one that an int widens to.
        field(obj, name).setInt(obj, value);
    }

    static Object objectOfType(int type) {
        // Returns the first live object whose type matches, or null if none does.
        for (Object o : (Object[]) Phone.get("GameCanvas", "objects")) {
            if (o != null && of(o, "type") == type) {
                return o;
            }
        }
        return null;
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        // Picks the first declared method with this name and argument count, so overloads with the
        // same count are not told apart; the null target means only static methods work.
        for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits for n frames; the game itself sets its frame counter back at times. */
    static void frames(int n) throws Exception {
        // seen[0] holds the last counter value observed and seen[1] the changes counted, in an
        // array because the lambda cannot assign locals. Two frames between polls count as one
        // change, so at least n frames have passed when this returns.
        int[] seen = {num("GameCanvas", "frameCounter"), 0};
        waitFor(() -> {
            int now = num("GameCanvas", "frameCounter");
            if (now != seen[0]) {
                seen[0] = now;
                seen[1]++;
            }
            return seen[1] >= n;
        }, 20000);
    }

    static void press(int key) throws Exception {
        // The key stays down for two frames, and the release is followed by two more, so the game
        // runs with the key both down and up before the caller looks.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        frames(2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(2);
    }

    static void hold(int key, int n) throws Exception {
        // Works like press, but the key stays down for n frames.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        frames(n);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(2);
    }

    /** The colour of a pixel of the phone's screen as last painted. */
    static int pixel(int x, int y) throws Exception {
        Object display = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        Field context = display.getClass().getDeclaredField("context");
        context.setAccessible(true);
        Object screen = ((org.microemu.EmulatorContext) context.get(display)).getDisplayComponent().getDisplayImage();
        // Reaches the painted image through the display's private context field; the mask drops
        // the alpha byte, so results compare with plain 0xRRGGBB values.
        return ((java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) screen).getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** Main menu, '#' and the level-select sequence, then mission n's map. */
    static void levelSelect(int n) throws Exception {
        waitFor(() -> num("GameCanvas", "screenState") == 3, 5000);
        frames(2);
        set("GameCanvas", "levelSelection", (byte) 0);
        // The key sequence typed on the main menu to open level selection.
        for (int key : new int[] {'#', '3', '1', '3', '1'}) {
            press(key);
        }
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The failure message names the screen and state counter where the wait got stuck.
                throw new AssertionError("timed out in screen " + num("GameCanvas", "screenState") + ", counter " + num("GameCanvas", "stateCounter"));
            }
            Thread.sleep(20);
        }
    }
}
