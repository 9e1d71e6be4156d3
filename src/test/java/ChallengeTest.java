import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Challenges, a profile's: the main menu's list (38), the demo, the first one won by its shot, the grid (81). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {

    /**
     * The tests run in name order and share this one new profile; each test starts on the screen
     * the one before it left.
     */
    @BeforeClass
    public static void aProfileIsSelected() {
        GameHarness.toMainMenu();
        ProfileTest.career();
        ProfileTest.newProfileNamed(null);
        GameHarness.waitForScreen(76);
        ProfileTest.toMainMenuFromHub();
    }

    @Test
    public void a_theFirstChallengePottedStraightInOpensTheNext() {
        GameHarness.toMenuRow(3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(38);
        // a new profile has three challenges open in each row: the first row's are listed
        assertEquals(3, GameCanvas.choiceCount);
        // a first run offers the lessons first (407): declined, the challenge comes
        MatchTest.pressUntil(28, GameHarness.FIRE);
        assertEquals(407, GameCanvas.dialogIndex);
        ProfileTest.answer(false);
        // the first challenge offers the demo of its shot (dialog 391): the aim turns to the
        // script's, the power rises to it and the shot is struck; then the scene starts again
        for (int i = 0; GameHarness.top() != 28 || GameCanvas.dialogIndex != 391; i++) {
            assertTrue("no demo offered", i < 40);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(4);
        }
        ProfileTest.answer(true);
        GameHarness.waitForScreen(21);
        // Both parts are about 16384/√2 (11585 × √2 ≈ 16383), so the script's aim is diagonal, x
        // negative and y positive.
        assertEquals(11585, GameCanvas.cueDirection[1]);
        assertEquals(-11587, GameCanvas.cueDirection[0]);
        assertEquals(6000, GameCanvas.shotPower);
        MatchTest.pressUntil(9, GameHarness.FIRE);
        assertEquals(4, GameCanvas.mode);
        assertEquals(0, GameCanvas.challengeIndex);

        // "Straight in": the black in front of the top-left corner pocket, the cue ball behind it
        Actor black = GameCanvas.actors[21];
        // The demo restarted the scene, so the aim is turned to the black again rather than taken
        // from the script.
        aimAt(black);
        RulesTest.strike(6000);
        MatchTest.pressUntil(7, GameHarness.FIRE);
        assertTrue(black.pocketed && !GameCanvas.cueBall.pocketed);
        GameHarness.press(GameHarness.FIRE);
        // won (column 14), and on to the next open challenge
        GameHarness.waitForScreen(84);
        assertEquals(1, GameCanvas.slotData[GameCanvas.selectedSlot][14]);
        // The one won is skipped: the next challenge chosen is index 1.
        assertEquals(1, GameCanvas.challengeIndex);
        MatchTest.pressUntil(9, GameHarness.FIRE);
    }

    @Test
    public void b_theGridMovesOverTheOpenChallengesOnlyAndStartsOneFromItsIntro() {
        // quitting the challenge (dialog 352) leads to the grid, on the first open one not won
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(28);
        ProfileTest.answer(true);
        GameHarness.waitForScreen(81);
        assertEquals(0, GameCanvas.selectedIndex);
        assertEquals(1, GameCanvas.rowOffset);
        // right goes round the three open cells: challenge 3 is locked and never chosen
        GameHarness.press(-422);
        assertEquals(2, GameCanvas.rowOffset);
        GameHarness.press(-422);
        assertEquals(0, GameCanvas.rowOffset);
        GameHarness.press(-311);
        GameHarness.press(GameHarness.FIRE);
        // the intro (63), then the challenge base with its bonus (dialog 141); the fourth visit
        // of a challenge scene (the first challenge's demo, offered and declined, restarted it)
        // tells the challenge's follow-up text (273 + n) first
        MatchTest.pressUntil(28, GameHarness.FIRE);
        assertEquals(141, GameCanvas.dialogIndex);
        assertEquals(2, GameCanvas.challengeIndex);
        // top() reads screenStack[stackTop], so this is the screen one below the top.
        assertEquals(5, GameCanvas.screenStack[GameCanvas.stackTop - 1]);
    }

    /** Turns the aim with the aim keys (up and down, a small step a press) until it meets ball. */
    static void aimAt(Actor ball) {
        Actor cue = GameCanvas.cueBall;
        // World y points up, as in MatchTest.place, so atan2 gives a counter-clockwise angle from
        // the x axis.
        double want = Math.atan2(ball.posY - cue.posY, ball.posX - cue.posX);
        for (int i = 0; i < 400; i++) {
            // IEEEremainder folds the error into [-π, π], so the aim turns the short way: want 3.1
            // and current -3.1 give 6.2 raw but -0.083 here.
            double error = Math.IEEEremainder(want - Math.atan2(GameCanvas.cueDirection[1], GameCanvas.cueDirection[0]), 2 * Math.PI);
            // The window is 0.01 rad wide, so a press that turns the aim by more than that can
            // step over it every time until the 400 presses run out.
            if (Math.abs(error) < 0.005) {
                return;
            }
            // A positive error means the wanted angle lies counter-clockwise of the aim; the shown
            // code turns that way with DOWN.
            int key = error > 0 ? GameHarness.DOWN : GameHarness.UP;
            // Held one painted frame each way, half as long as press(), to keep each turn as short
            // as the harness can make it.
            GameHarness.display().keyPressed(key);
            GameHarness.frames(1);
            GameHarness.display().keyReleased(key);
            GameHarness.frames(1);
        }
        throw new AssertionError("the aim did not reach ball " + ball.number);
    }
}
