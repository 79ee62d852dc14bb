import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs the real BSC4Midlet in MicroEmulator's headless device, presses its keys and reads
 * the game's state. Each start loads the game's classes afresh, as the phone does; the
 * record store is kept in files under user.home, so that it survives a restart.
 */
final class Phone {
    /**
     * These are the key codes MicroEmulator sends for the soft keys, the arrows and fire.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    private static MIDlet midlet;
    private static Thread gameThread;

    private Phone() {
    }

    /** A condition the tests wait for. */
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet on a phone whose record store is empty: the first run. */
    static void firstStart() throws Exception {
        // The record store lives under this folder, so deleting it makes a first run.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        start();
    }

    /** Starts the MIDlet, keeping the record store. */
    static void start() throws Exception {
        if (running()) {
            // The running MIDlet is destroyed before the next one starts.
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        if (gameThread != null) {
            // the last run's loop ends with notifyDestroyed, which must not reach this run
            gameThread.join(20000);
        }
        // The bridge may still return the old MIDlet, so the wait is for a new instance.
        final MIDlet last = midlet;
        Headless.main(new String[] { "--rms", "file", "--propertiesjad", "target/bsc4.jad", "BSC4Midlet" });
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != last
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("BSC4Midlet"));
        midlet = MIDletBridge.getCurrentMIDlet();
        // A screen of 0 or more shows the game's statics are set and its loop has begun.
        waitFor("the game to run", () -> getInt("BSC4Midlet", "screen") >= 0);
        gameThread = (Thread) get("GameMidlet", "gameThread");
    }

    /** First start, English chosen, through the splash to the main menu. */
    static void toMainMenu() throws Exception {
        firstStart();
        waitForMenu(0);
        // Item 43 is English in the language menu.
        choose(43);
        waitForMenu(2);
    }

    /** @return true while this run's MIDlet is the phone's current one */
    static boolean running() {
        return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Presses and releases a key. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 3);
    }

    /** Holds a key down for a number of game frames, then releases it. */
    static void hold(int keyCode, int count) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        frames(count);
        // A key that ended the MIDlet leaves nothing to release.
        if (running()) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
            frames(2);
        }
    }

    /** Waits for a number of game frames. */
    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            final long frame = getLong("GameMidlet", "frameStart");
            // The wait also ends when the MIDlet stops, so no frame is waited for in vain.
            waitFor("a game frame", () -> getLong("GameMidlet", "frameStart") != frame || !running());
        }
    }

    /** Waits until a menu is up, on the menu screen or over the game. */
    static void waitForMenu(final int kind) throws Exception {
        // Screen 2 is the menu screen, and subScreen 0 is a menu over the game.
        waitFor("menu " + kind, () -> (getInt("BSC4Midlet", "screen") == 2 || getInt("BSC4Midlet", "subScreen") == 0)
                && getInt("BSC4Midlet", "menuKind") == kind);
        // Two frames let the menu draw and take keys.
        frames(2);
    }

    /** Moves down the menu to a menu item (BSC4Midlet.setupItem's ids), then fires. */
    static void choose(int item) throws Exception {
        select(item);
        press(FIRE);
    }

    /** Moves down the menu until a menu item is selected. */
    static void select(int item) throws Exception {
        // This gives up after 20 presses down.
        for (int i = 0; i < 20; i++) {
            if (selectedItem() == item) {
                return;
            }
            press(DOWN);
        }
        fail("no menu item " + item + "; selected is " + selectedItem());
    }

    /** @return the selected menu item */
    static int selectedItem() throws Exception {
        // selectedItem is a position in activeItems, not an item id.
        return ((int[]) get("BSC4Midlet", "activeItems"))[getInt("BSC4Midlet", "selectedItem")];
    }

    /** Pauses the MIDlet, as the phone does for a call: its loop draws nothing until it resumes. */
    static void pause() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(700);
    }

    /** @return the colour of a pixel of the phone's screen, as the player sees it */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha is masked off, so black reads as 0.
        return rgb[0] & 0xFFFFFF;
    }

    /** @return a text of the current language */
    static String text(int id) throws Exception {
        return String.valueOf(call("Ui", "getText", id, null));
    }

    /** Waits up to 20 s for a condition. */
    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is tested before the deadline. Exceptions it throws end the wait.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** @return a game class of this run */
    static Class<?> type(String name) throws Exception {
        // Each start loads the game classes afresh, so the statics must be read through this run's
        // loader.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    /** @return a static field of a game class, private ones too */
    static Object get(String cls, String name) throws Exception {
        Field field = type(cls).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Sets a static field of a game class. */
    static void set(String cls, String name, Object value) throws Exception {
        Field field = type(cls).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static int getInt(String cls, String name) throws Exception {
        return ((Integer) get(cls, name)).intValue();
    }

    static long getLong(String cls, String name) throws Exception {
        return ((Long) get(cls, name)).longValue();
    }

    static boolean getBoolean(String cls, String name) throws Exception {
        return ((Boolean) get(cls, name)).booleanValue();
    }

    /** Calls a static method of a game class by its name and argument count. */
    static Object call(String cls, String name, Object... args) throws Exception {
        // getDeclaredMethods has no set order, so two methods sharing a name and an argument count
        // are not told apart.
        for (Method method : type(cls).getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            // Children go first, since File.delete removes only empty folders. For a missing
            // folder, listFiles gives null.
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
