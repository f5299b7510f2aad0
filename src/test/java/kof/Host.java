/*
 * Boots the game in MicroEmulator's headless mode inside the test JVM and gives the tests static
 * handles on its menu and fight objects. start must run first, because it sets menu, which keys
 * and mainMenu use. waitFor is the polling loop every other wait is built on, and it fails through
 * an assertion on timeout. textPixels, record and call read back drawn pixels, saved records and
 * private methods.
 */
package kof;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the real MIDlet in MicroEmulator's headless host, in this JVM, and reads it back. */
final class Host {
    /**
     * Negative codes for the arrow, select and soft keys as the game's handlers take them; digits
     * and symbols are passed as their chars.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MenuCanvas menu;

    /** Set when start sees the menu canvas draw a logo. */
    static boolean logosShown;

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Records live in memory, so no run sees another's saves, and the system class loader
        // gives the tests the same static fields the game uses.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "kof.Kof"});
        waitFor("the main menu", () -> {
            menu = Kof.instance == null ? null : Kof.instance.menuCanvas;
            // The splash has passed before the menu is loaded, so |= keeps logosShown true once
            // any poll sees a logo.
            logosShown |= menu != null && menu.showingSplash && menu.screenImage != null;
            // Seven items is the main menu's row count.
            return menu != null && menu.loaded && menu.itemCount == 7;
        }, 20000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one already true returns at once;
        // otherwise it is polled every 10 ms.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Back to the main menu the way Kof.showScreen puts it there, and painted. */
    static void mainMenu() {
        // Key 0 goes through the handler so the screen is refreshed for the reset state; MenuTest
        // uses it the same way after changing win counts.
        MenuCanvas.screenState = -1;
        MenuCanvas.menuIndex = 0;
        keys(0);
    }

    /** Presses menu keys in turn, each through the menu canvas's own handler. */
    static void keys(int... codes) {
        for (int code : codes) {
            menu.keyPressed(code);
        }
    }

    /**
     * From the main menu: Jugar, Modo normal, the hero's row; then waits until the fight canvas has
     * built both fighters for the first round.
     */
    static Stage normalMatch(int hero) throws InterruptedException {
        keys(SELECT, SELECT);
        for (int i = 0; i < hero; i++) {
            keys(DOWN);
        }
        keys(SELECT);
        Stage stage = Kof.gameCanvas;
        // State 6 is the start of a round; p1Char equal to the hero's row confirms the pick was
        // read.
        waitFor("the first round", () -> Stage.state == 6 && stage.player2 != null && Stage.p1Char == hero, 5000);
        return stage;
    }

    static void waitForState(int state, long millis) throws InterruptedException {
        waitFor("fight state " + state, () -> Stage.state == state, millis);
    }

    /** Paints the menu into an image and counts the pixels of the font's placeholder cells. */
    static int textPixels(MenuCanvas canvas) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int count = 0;
        for (int pixel : pixels) {
            // Only exact matches of that color count, with alpha masked off.
            if ((pixel & 0xFFFFFF) == 0xDCDCDC) {
                count++;
            }
        }
        return count;
    }

    /** Reads a saved record's last byte back from the game's record store. */
    static int record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("kof.records", false);
        try {
            // The finally block closes the store even when getRecord throws.
            return store.getRecord(id)[3];
        } finally {
            store.closeRecordStore();
        }
    }

    /** Calls a method the game keeps private, on the object's own class or a superclass. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // The walk goes up the superclasses so private methods declared in a parent are found; the
        // first name and argument-count match is used, so two such overloads cannot be told apart.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
