import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's other screens: help (29, 70, 69), high scores (52), more games (88), credits (93), touch, hide and show. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {

    /** The main-menu row that opens code. */
    static int rowOf(int code) {
        // No bound: a code on no row runs past the array and throws.
        int n = 0;
        while (GameLogic.listItems[2 * n + 1] != code) {
            n++;
        }
        return n;
    }

    /** The y of main-menu row n's middle (rows are 20 high, 23 apart from y 78). */
    static int rowY(int n) {
        // Row n's middle lies 10 below its top at 78 + 23n: row 2 is at y 134.
        return 88 + 23 * n;
    }

    @BeforeClass
    public static void reachMainMenuWithSound() {
        GameHarness.start();
        GameHarness.waitForScreen(1);
        // Unlike toMainMenu, UP is pressed before fire on the sound prompt.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(74);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(89);
    }

    @Test
    public void a_helpPagesTurnForwardAndBackThenLeaveForTheMenu() {
        GameHarness.toMenuRow(29);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(29);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(69);
        // the second topic, the rules, in more than one page
        assertEquals(319, GameCanvas.helpTitleId);
        // At least two pages are needed, or DOWN would have no page to turn to.
        assertTrue(GameCanvas.pageCount > 1);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameCanvas.pageIndex);
        GameHarness.press(GameHarness.UP);
        assertEquals(0, GameCanvas.pageIndex);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(29);
        // back on its topic, the page's title gone, the menu's list under the help menu again
        assertEquals(1, GameCanvas.choiceIndex);
        assertFalse(GameLogic.overlayVisible);
        assertTrue(GameCanvas.menuOverlay);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(89);
    }

    @Test
    public void b_highScoreTableShowsTheDefaultsAndScrolls() {
        GameHarness.toMenuRow(52);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(52);
        GameHarness.waitFor("the table to scroll in", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.scrollAtEnd;
            }
        });
        assertEquals("Doc", GameCanvas.highScoreNames[0]);
        assertEquals(20000, GameCanvas.highScoreValues[0][1]);
        assertEquals(9, GameCanvas.highScoreValues[0][0]);
        assertEquals("Jada", GameCanvas.highScoreNames[4]);
        assertEquals(1000, GameCanvas.highScoreValues[4][1]);
        int top = GameCanvas.scrollY;
        GameHarness.press(GameHarness.DOWN);
        // One DOWN moves the table by 10.
        assertEquals(top - 10, GameCanvas.scrollY);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(89);
    }

    @Test
    public void c_aTapChoosesARowAndASecondTapEntersItAsFireWould() {
        GameHarness.waitForScreen(89);
        int help = rowOf(29);
        GameHarness.tap(150, rowY(help));
        // The first tap only moves the cursor; the menu stays on top.
        assertEquals(help, GameLogic.menuRow);
        assertEquals(89, GameHarness.top());
        GameHarness.tap(150, rowY(help));
        GameHarness.waitForScreen(29);
        // help's first topic, the controls; the arrows of its page turn the pages
        GameHarness.tap(120, 118);
        assertEquals(0, GameCanvas.choiceIndex);
        GameHarness.tap(120, 118);
        GameHarness.waitForScreen(69);
        assertEquals(159, GameCanvas.helpTitleId);
        GameHarness.tap(120, 285);
        assertEquals(1, GameCanvas.pageIndex);
        GameHarness.tap(120, 36);
        assertEquals(0, GameCanvas.pageIndex);
        // the key a tap sends is let go when the finger lifts, so the same arrow works again
        GameHarness.tap(120, 285);
        assertEquals(1, GameCanvas.pageIndex);
        // the right soft key
        GameHarness.tap(220, 312);
        GameHarness.waitForScreen(29);
        // a tap on another topic chooses it
        GameHarness.tap(120, 168);
        assertEquals(2, GameCanvas.choiceIndex);
        GameHarness.tap(220, 312);
        GameHarness.waitForScreen(89);
    }

    @Test
    public void d_moreGamesLeavesAtOnceForTheMenu() {
        GameHarness.toMenuRow(88);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(4);
        assertEquals(89, GameHarness.top());
        // Nothing is pushed over the menu; it stays the only screen.
        assertEquals(0, GameCanvas.stackTop);
    }

    @Test
    public void e_theMusicThatWasPlayingPlaysAgainAfterTheCanvasIsShownAgain() {
        GameHarness.toMenuRow(29);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(29);
        // The title music plays (the headless host has no audio, so MusicPlayer is told so).
        MusicPlayer.playing = true;
        MusicPlayer.currentPlayer = 3;
        // Showing another Displayable hides the canvas, which the MIDlet marks with paused.
        GameHarness.display().setCurrent(new Form("away"));
        GameHarness.waitFor("the canvas to be hidden", new GameHarness.Condition() {
            public boolean holds() {
                return GloftSNCH.paused;
            }
        });
        // While hidden, and for 10 frames after the canvas is back, no sound is recorded; within
        // 35 frames the same player 3 plays again.
        assertEquals(-1, GameCanvas.lastSoundId);
        GameHarness.display().setCurrent(GloftSNCH.engine);
        GameHarness.frames(10);
        assertEquals(-1, GameCanvas.lastSoundId);
        GameHarness.frames(25);
        assertEquals(3, GameCanvas.lastSoundId);
    }

    @Test
    public void f_theResetNoticeShowsInPlaceOfTheMenuAndItsSoftKeyGoesOn() {
        // e left help (29) on top; its soft key returns to the menu.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.toMenuRow(91);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(91);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(28);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(95);
        // the menu's list, drawn over the screens' own picture, is not over the notice
        assertFalse(GameCanvas.menuOverlay);
        // the left soft key, "Next"
        GameHarness.tap(20, 312);
        GameHarness.waitForScreen(91);
    }

    @Test
    public void g_theCreditsScrollUpAndDownSetTheirSpeedAndTheRightSoftKeyGoesBackToTheMenu() {
        // f left the options (91) on top.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.toMenuRow(93);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(93);
        // the text alone on the screen, moving up; down speeds it up, up then stops it
        assertFalse(GameCanvas.menuOverlay);
        int y = GameCanvas.creditsScroll;
        GameHarness.frames(10);
        assertTrue(GameCanvas.creditsScroll < y);
        GameHarness.press(GameHarness.DOWN);
        // DOWN sets the speed to -4, and UP then sets it to 0.
        assertEquals(-4, GameCanvas.creditsSpeed);
        GameHarness.press(GameHarness.UP);
        assertEquals(0, GameCanvas.creditsSpeed);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(89);
        GameHarness.press(GameHarness.DOWN);
        // One DOWN from the returned menu lands on row 1.
        assertEquals(1, GameLogic.menuRow);
    }
}
