import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The lessons from the main menu: a lesson to its first step, passed to the next; the demo. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LessonTest {

    @Test
    public void a_aLessonRunsFromItsTitleToItsFirstStep() {
        GameHarness.toMainMenu();
        GameHarness.toMenuRow(12);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(38);
        assertEquals(12, GameCanvas.inputMode);
        GameHarness.press(GameHarness.FIRE);
        // the lesson base (56) loads lesson 0 and tells its title, then its intro
        assertEquals(GameCanvas.readStringEntry(203), nextMessage());
        assertEquals(GameCanvas.readStringEntry(53), nextMessage());
        toScreen(9);
        assertEquals(56, GameCanvas.screenStack[0]);
        assertEquals(5, GameCanvas.mode);
        assertEquals(0, GameCanvas.difficulty3);
    }

    @Test
    public void b_aLessonPassedGoesOnToTheNext() {
        // turning the cue onto the green brings the lesson's tip
        assertEquals(GameCanvas.readStringEntry(54), nextMessage(GameHarness.DOWN));
        toScreen(9);
        shoot(8000);
        assertEquals(GameCanvas.readStringEntry(58), nextMessage());
        assertEquals(GameCanvas.readStringEntry(204), nextMessage());
        assertEquals(1, GameCanvas.difficulty3);
        assertEquals(GameCanvas.readStringEntry(59), nextMessage());
        toScreen(9);
    }

    @Test
    public void c_theDemoPlaysItsScriptedShot() {
        // the challenge scene's first visit offers the demo of its shot; here challenge 1's on
        // the aim screen of a lesson (its aim turns away from the lesson's ball, so no tip comes)
        GameLogic.startChapter(0);
        GameHarness.waitForScreen(28);
        assertEquals(391, GameCanvas.dialogIndex);
        if (GameCanvas.layerIndex != 0) {
            GameHarness.press(GameHarness.UP);
        }
        GameHarness.press(GameHarness.FIRE);
        // the aim turns to the script's, then the power rises to it and the shot is struck
        GameHarness.waitForScreen(21);
        assertEquals(11585, GameCanvas.cueDirection[1]);
        assertEquals(-11587, GameCanvas.cueDirection[0]);
        assertEquals(6000, GameCanvas.dragStartX);
        // with no shot after it, the demo ends and the lesson starts again
        assertEquals(GameCanvas.readStringEntry(204), nextMessage());
        assertNull(GameLogic.demoScript);
        assertEquals(56, GameCanvas.screenStack[0]);
    }

    /** Strikes the cue ball as aimed, at the power given. */
    static void shoot(final int power) {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(17);
        GameHarness.waitFor("power " + power, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.dragStartY >= power;
            }
        });
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(21);
    }

    /** The next message box's text once it is open, pressing key on the aim screen till then. */
    static String nextMessage(int key) {
        if (GameHarness.top() == 40) {
            String shown = GameCanvas.logKeys[GameCanvas.logLevel];
            for (int i = 0; GameHarness.top() == 40 && GameCanvas.logLevel >= 0 && shown.equals(GameCanvas.logKeys[GameCanvas.logLevel]); i++) {
                if (i == 10) {
                    throw new AssertionError("the message box does not close");
                }
                GameHarness.press(GameHarness.FIRE);
            }
        }
        for (int i = 0; GameHarness.top() != 40 || GameCanvas.logLevel < 0 || GameCanvas.logPending; i++) {
            if (i == 400) {
                throw new AssertionError("no message (screen " + GameHarness.top() + ")");
            }
            if (key != 0 && GameHarness.top() == 9) {
                GameHarness.press(key);
            }
            // a match's loading screen waits for a key once done
            if (GameHarness.top() == 84 && GameCanvas.phase == 5) {
                GameHarness.press(GameHarness.FIRE);
            }
            GameHarness.frames(1);
        }
        return GameCanvas.logKeys[GameCanvas.logLevel];
    }

    static String nextMessage() {
        return nextMessage(0);
    }

    /** Closes the messages on the way to screen. */
    static void toScreen(int screen) {
        for (int i = 0; GameHarness.top() != screen; i++) {
            if (i == 40) {
                throw new AssertionError("screen " + screen + " not reached (screen " + GameHarness.top() + ")");
            }
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(4);
        }
    }
}
