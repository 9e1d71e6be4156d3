/*
 * Checks the pause menu of a quick match against the CPU. The tests run in name order, each
 * continuing from the frame and screen the previous one left. They pause with the left soft key,
 * pause and resume the MIDlet itself, visit each row, and exit. Ball positions come from places()
 * and are compared as strings, so any moved ball fails the check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The pause menu of a quick match's frame: resume, restart, options, help, quit and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @Test
    public void a_theLeftSoftKeyPausesTheFrameAndResumeLeavesTheBallsWhereTheyWere() {
        GameHarness.toMainMenu();
        GameHarness.toMenuRow(2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(32);
        // both picks, the venue, the card before the match, the frame's message boxes and the
        // CPU's turns, until it is the human's shot
        for (int i = 0; GameHarness.top() != 9 && GameHarness.top() != 16; i++) {
            assertTrue("no turn (screen " + GameHarness.top() + ")", i < 200);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(4);
        }
        // The turn screen is kept so the resume can be checked to return to it.
        int turn = GameHarness.top();
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(26);
        int[] places = places();
        // Twenty frames under the pause must leave every position unchanged.
        GameHarness.frames(20);
        assertEquals(java.util.Arrays.toString(places), java.util.Arrays.toString(places()));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(turn);
        assertEquals(java.util.Arrays.toString(places), java.util.Arrays.toString(places()));
    }

    @Test
    public void ab_hidingTheMidletPausesTheFrameAndItsMusicPlaysAgainOnceThePauseCloses() throws Exception {
        // This test continues on the turn that test a resumed.
        int turn = GameHarness.top();
        int[] places = places();
        // a call takes the screen while music plays (the headless host has no audio, so
        // MusicPlayer is told so)
        GameCanvas.soundEnabled = true;
        MusicPlayer.playing = true;
        MusicPlayer.currentPlayer = 2;
        // A Form replaces the canvas as the current displayable, and pauseApp is called through
        // MIDletBridge as the emulator would on a call.
        GameHarness.display().setCurrent(new Form("call"));
        MIDletBridge.getMIDletAccess(GloftSNCH.instance).pauseApp();
        GameHarness.waitFor("the canvas to be hidden", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.pausePressed;
            }
        });
        // Coming back shows the pause screen, 26, rather than the frame.
        MIDletBridge.getMIDletAccess(GloftSNCH.instance).startApp();
        GameHarness.waitForScreen(26);
        GameHarness.frames(35);
        // After 35 frames the music is still pending (2) and has not been replayed. Resuming plays
        // it (lastSoundId 2) and clears pendingMusic to -1.
        assertEquals(2, GameCanvas.pendingMusic);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(turn);
        assertEquals(2, GameCanvas.lastSoundId);
        assertEquals(-1, GameCanvas.pendingMusic);
        assertEquals(java.util.Arrays.toString(places), java.util.Arrays.toString(places()));
    }

    @Test
    public void b_theRowsOpenTheirScreensAndNoOrBackComesBackToThePause() {
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(26);
        // the rows wrap: UP on Resume selects Exit game, and DOWN there selects Resume again
        GameHarness.press(GameHarness.UP);
        // Index 5 is the last of six rows, 0 to 5.
        assertEquals(5, GameCanvas.selectedIndex);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(0, GameCanvas.selectedIndex);
        // Row 1 opens dialog 28 with text 149. FIRE answers with the dialog's current choice,
        // which returns to 26.
        row(1);
        assertEquals(149, GameCanvas.dialogIndex);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(26);
        row(2);
        GameHarness.waitForScreen(91);
        // Options opened from the pause show two rows.
        assertEquals(2, GameCanvas.optionRowCount);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(26);
        row(3);
        GameHarness.waitForScreen(29);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(26);
        row(4);
        assertEquals(144, GameCanvas.dialogIndex);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(26);
    }

    @Test
    public void c_exitFromThePauseEndsTheMidletAndSavesTheOptions() {
        row(5);
        assertEquals(148, GameCanvas.dialogIndex);
        // the aim guide's option changed without being saved: the exit saves it
        byte[] saved = GameHarness.record(6);
        // board is the opposite of the saved bit 0, or true when nothing is saved. The final
        // assertion can therefore pass only if the exit writes the option.
        final boolean board = saved == null || (saved[0] & 1) == 0;
        GameCanvas.aimGuideOn = board;
        GameHarness.press(GameHarness.UP);
        // FIRE goes straight to the display, and the test then waits for the MIDlet to leave
        // instead of for a screen.
        GameHarness.display().keyPressed(GameHarness.FIRE);
        GameHarness.waitFor("the MIDlet to end", new GameHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != GloftSNCH.instance;
            }
        });
        assertEquals(board, (GameHarness.record(6)[0] & 1) != 0);
    }

    /** Moves the pause menu's cursor to a row and selects it. */
    static void row(int row) {
        GameHarness.waitForScreen(26);
        // At most 8 DOWN presses, enough to wrap once through the six rows.
        for (int i = 0; GameCanvas.selectedIndex != row; i++) {
            assertTrue("no row " + row, i < 8);
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        // Rows 2 and 3 open screens of their own (91 and 29); every other row waits for dialog 28.
        if (row != 2 && row != 3) {
            GameHarness.waitForScreen(28);
        }
    }

    static int[] places() {
        // Holds posX and posY for each actor in turn; actor 1's pair sits at indexes 2 and 3.
        int[] places = new int[2 * GameCanvas.actors.length];
        for (int i = 0; i < GameCanvas.actors.length; i++) {
            places[2 * i] = GameCanvas.actors[i].posX;
            places[2 * i + 1] = GameCanvas.actors[i].posY;
        }
        return places;
    }
}
