import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start to the main menu: splash, sound prompt, title, main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void reachMainMenu() {
        GameHarness.toMainMenu();
        // the sound prompt was answered with its default, no
        assertFalse(GameCanvas.soundEnabled);
    }

    @Test
    public void mainMenuRowsComeFromTheStringTableAndFireEntersTheChosenRow() {
        assertEquals("SNOOKER", GameLogic.listTitle);
        assertEquals("Career", GameCanvas.readStringEntry(GameLogic.listItems[0]));
        assertEquals("Quick match", GameCanvas.readStringEntry(GameLogic.listItems[2]));
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameLogic.menuRow);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        // the cursor wraps from the first row to the last
        assertEquals(GameLogic.listItems.length / 2 - 1, GameLogic.menuRow);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        // Two presses down wrap from the last row to row 1, Quick match.
        GameHarness.press(GameHarness.FIRE);
        // "Quick match" opens the list of screen 38 in its player-choice mode, which goes straight
        // on to the character pick for a match against the CPU
        GameHarness.waitForScreen(32);
        assertEquals(2, GameCanvas.inputMode);
        assertEquals(3, GameCanvas.mode);
    }

    /**
     * Runs first by name, while the main menu from setup is still on top.
     */
    @Test
    public void aKeyTheMenuDoesNotBindLeavesIt() {
        GameHarness.waitForScreen(89);
        int row = GameLogic.menuRow;
        GameHarness.press('#');
        GameHarness.press(GameHarness.LEFT);
        assertEquals(89, GameHarness.top());
        assertEquals(row, GameLogic.menuRow);
    }
}
