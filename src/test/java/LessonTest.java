import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The lessons: offered before a first run's first challenge, skipped; from the main menu a lesson
 * to its first step, passed to the next.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LessonTest {

    /**
     * "a0_" sorts before "a_" because '0' comes before '_', so this runs first; it ends on the
     * main menu, where the next test begins.
     */
    @Test
    public void a0_aFirstRunOffersTheLessonsBeforeAChallengeAndSkippingThemLeadsToIt() {
        GameHarness.toMainMenu();
        ProfileTest.career();
        ProfileTest.newProfileNamed(null);
        GameHarness.waitForScreen(76);
        ProfileTest.toMainMenuFromHub();
        GameHarness.toMenuRow(3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(38);
        GameHarness.press(GameHarness.FIRE);
        // no options saved yet: lesson 0 comes first and asks 407, taken
        MatchTest.pressUntil(28, GameHarness.FIRE);
        assertEquals(407, GameCanvas.dialogIndex);
        ProfileTest.answer(true);
        // the welcome tells of the skip (51)
        assertEquals(GameCanvas.readStringEntry(51), nextMessage());
        toScreen(9);
        // back on the aim screen: skip the lessons (150), then the challenge chosen
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(28);
        assertEquals(150, GameCanvas.dialogIndex);
        ProfileTest.answer(true);
        GameHarness.waitForScreen(40);
        assertEquals(GameCanvas.readStringEntry(52), GameCanvas.logTexts[GameCanvas.logSlot]);
        assertEquals(GameCanvas.readStringEntry(210), nextMessage());
        for (int i = 0; GameHarness.top() != 28 || GameCanvas.dialogIndex != 391; i++) {
            assertTrue("no challenge", i < 40);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(4);
        }
        assertEquals(4, GameCanvas.mode);
        // Skipping the lessons clears the offer, so a later first challenge goes straight on.
        assertFalse(GameCanvas.offerLessons);
        // declined, then quit from the pause menu (144) to the main menu
        ProfileTest.answer(false);
        MatchTest.pressUntil(9, GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT_SOFT);
        PauseTest.row(4);
        ProfileTest.answer(true);
        // Back on the main menu, where a_ starts from toMenuRow.
        MatchTest.pressUntil(89, GameHarness.FIRE);
    }

    @Test
    public void a_aLessonRunsFromItsTitleToItsFirstStep() {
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
        assertEquals(0, GameCanvas.lessonIndex);
    }

    /**
     * Carries on from a_, on the aim screen of lesson 0.
     */
    @Test
    public void b_aLessonPassedGoesOnToTheNext() {
        // turning the cue onto the green brings the lesson's tip
        assertEquals(GameCanvas.readStringEntry(54), nextMessage(GameHarness.DOWN));
        toScreen(9);
        shoot(8000);
        assertEquals(GameCanvas.readStringEntry(58), nextMessage());
        assertEquals(GameCanvas.readStringEntry(204), nextMessage());
        assertEquals(1, GameCanvas.lessonIndex);
        assertEquals(GameCanvas.readStringEntry(59), nextMessage());
        toScreen(9);
    }

    /** Strikes the cue ball as aimed, at the power given. */
    static void shoot(final int power) {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(17);
        // power is a floor: the meter keeps moving until the second fire lands, so the shot may be
        // stronger.
        GameHarness.waitFor("power " + power, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.meterPower >= power;
            }
        });
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(21);
    }

    /** The next message box's text once it is open, pressing key on the aim screen till then. */
    static String nextMessage(int key) {
        // With a box already open, fire is pressed until its text changes or it closes, so the
        // same message is never returned twice.
        if (GameHarness.top() == 40) {
            String shown = GameCanvas.logTexts[GameCanvas.logSlot];
            // logSlot is checked before it indexes logTexts; a negative slot would fail here
            // otherwise.
            for (int i = 0; GameHarness.top() == 40 && GameCanvas.logSlot >= 0 && shown.equals(GameCanvas.logTexts[GameCanvas.logSlot]); i++) {
                if (i == 10) {
                    throw new AssertionError("the message box does not close");
                }
                GameHarness.press(GameHarness.FIRE);
            }
        }
        // A box counts only once it is on top, has a slot and is no longer pending; up to 400
        // frames.
        for (int i = 0; GameHarness.top() != 40 || GameCanvas.logSlot < 0 || GameCanvas.logPending; i++) {
            if (i == 400) {
                throw new AssertionError("no message (screen " + GameHarness.top() + ")");
            }
            // The key is pressed only on the aim screen, so it never answers a dialog or a box.
            if (key != 0 && GameHarness.top() == 9) {
                GameHarness.press(key);
            }
            // a match's loading screen waits for a key once done
            if (GameHarness.top() == 84 && GameCanvas.phase == 5) {
                GameHarness.press(GameHarness.FIRE);
            }
            GameHarness.frames(1);
        }
        return GameCanvas.logTexts[GameCanvas.logSlot];
    }

    /**
     * Key 0 presses nothing and only waits.
     */
    static String nextMessage() {
        return nextMessage(0);
    }

    /** Closes the messages on the way to screen. */
    static void toScreen(int screen) {
        // Fire closes each box; 40 presses at most.
        for (int i = 0; GameHarness.top() != screen; i++) {
            if (i == 40) {
                throw new AssertionError("screen " + screen + " not reached (screen " + GameHarness.top() + ")");
            }
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(4);
        }
    }
}
