import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's Headless host inside the test's JVM, presses keys on
 * its canvas and waits for the game's own loop to reach a state.
 */
final class GameHarness {

    // MicroEmulator's key codes
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet once per JVM (each test class runs in its own JVM). */
    static synchronized void start() {
        // Each test class starts with the in-memory record store.
        start("memory");
    }

    /** As start(), with MicroEmulator's record store rms: "memory", or "file" (under user.home). */
    static synchronized void start(String rms) {
        // The MIDlet's engine marks it started; the lock keeps two callers from both seeing null
        // and starting it twice.
        if (GloftSNCH.engine == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--rms", rms,
                    "--resizableDevice", "240", "320", "GloftSNCH"});
        }
    }

    static int top() {
        // stackTop is the index of the top entry, not the count of entries.
        return GameCanvas.screenStack[GameCanvas.stackTop];
    }

    static void waitFor(String what, Condition condition) {
        waitFor(what, 20000, condition);
    }

    /** As waitFor, with a time limit of its own (a CPU's turns can take longer). */
    static void waitFor(String what, long ms, Condition condition) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the clock, so one that already holds never sleeps; a
        // timeout can come up to one 20 ms poll late.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + top() + ")");
            }
            pause(20);
        }
    }

    static void waitForScreen(final int screen) {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                // screenStack is null until the game has set it up, so polling can begin before
                // the MIDlet is running.
                return GameCanvas.screenStack != null && top() == screen;
            }
        });
    }

    /** The emulator's display, whose event thread delivers keys to the canvas between frames. */
    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GloftSNCH.instance).getDisplayAccess();
    }

    /** Presses and releases a key, each held for a few painted frames. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        frames(2);
        display().keyReleased(keyCode);
        frames(2);
    }

    /** Taps the screen at (x, y): the finger is down for a few painted frames, then lifts. */
    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        frames(2);
        display().pointerReleased(x, y);
        frames(2);
    }

    /** Moves the main menu's cursor to the row that opens code (a screen id, or 148 for exit). */
    static void toMenuRow(int code) {
        waitForScreen(89);
        // listItems holds pairs, with row n's code at 2n + 1; up to length presses, twice the row
        // count, before giving up.
        for (int i = 0; GameLogic.listItems[2 * GameLogic.menuRow + 1] != code; i++) {
            if (i == GameLogic.listItems.length) {
                throw new AssertionError("no main-menu row opens " + code);
            }
            press(DOWN);
        }
    }

    /** Waits until the game loop has painted n more frames. */
    static void frames(int n) {
        final int target = GameCanvas.paintCount + n;
        waitFor(n + " frames", new Condition() {
            public boolean holds() {
                // A difference rather than paintCount >= target, so the wait still ends when the
                // counter wraps past Integer.MAX_VALUE.
                return GameCanvas.paintCount - target >= 0;
            }
        });
    }

    /** From the start: the sound prompt answered with fire, then the title passed. */
    static void toMainMenu() {
        start();
        waitForScreen(1);
        press(FIRE);
        waitForScreen(74);
        press(FIRE);
        waitForScreen(89);
    }

    /** Record n of the game's record store "snooker", read by the game's own loadRecord. */
    static byte[] record(int n) {
        try {
            // loadRecord is private and static: reflection opens it, and invoke takes null for the
            // receiver.
            java.lang.reflect.Method load = GameCanvas.class.getDeclaredMethod("loadRecord", int.class);
            load.setAccessible(true);
            return (byte[]) load.invoke(null, n);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
