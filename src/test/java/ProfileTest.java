import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Profiles: the list 53, character pick 32, name entry 34, the notices and dialogs on the way, and
 * saving on exit. The records live in MicroEmulator's file record store under a fresh user.home,
 * so a second start, in a child JVM, reads what the first one saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {

    static File home;

    @BeforeClass
    public static void startOnAFileRecordStore() throws Exception {
        // The directory lives under target and is new on every run, so no earlier records are
        // read. user.home must be set before the start for the record store to use it.
        home = Files.createTempDirectory(new File("target").toPath(), "snooker-home").toFile();
        System.setProperty("user.home", home.getPath());
        GameHarness.start("file");
        GameHarness.toMainMenu();
        career();
    }

    @Test
    public void a_anEmptyNameIsRefusedWithNotice95() {
        // The empty string clears the name and types nothing, which leaves it empty.
        newProfileNamed("");
        GameHarness.waitForScreen(95);
        assertEquals(201, GameCanvas.noticeTextId);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(34);
        // by touch: the first tap on OK moves the focus to it, the second confirms
        GameHarness.tap(120, 296);
        assertTrue(GameCanvas.confirmFocused);
        assertEquals(34, GameHarness.top());
        GameHarness.tap(120, 296);
        GameHarness.waitForScreen(95);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(34);
        // Backing out of name entry leaves slot 0 empty.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(53);
        assertTrue(GameCanvas.isSlotEmpty(0));
    }

    @Test
    public void b_deleteAsksDialog146AndYesEmptiesTheSlot() {
        newProfileNamed(null);
        GameHarness.waitForScreen(76);
        toMainMenuFromHub();
        career();
        // The cursor is on slot 0, and LEFT there asks whether to delete it.
        assertEquals(0, GameCanvas.slotCursor);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.waitForScreen(28);
        answer(false);
        GameHarness.waitForScreen(53);
        assertFalse(GameCanvas.isSlotEmpty(0));
        GameHarness.press(GameHarness.LEFT);
        GameHarness.waitForScreen(28);
        answer(true);
        GameHarness.waitForScreen(95);
        assertTrue(GameCanvas.isSlotEmpty(0));
        // Record 1 reflects the deletion at once, with its first byte at 0.
        assertEquals(0, GameHarness.record(1)[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(53);
    }

    @Test
    public void c_aTypedProfileIsSavedOnExitAndSelectedAtTheNextStart() throws Exception {
        // Rosie (character 0), one step right of the first pick, Doc
        newProfileNamed("234");
        GameHarness.waitForScreen(76);
        // One press each of 2, 3 and 4 gives the first letter on each key.
        assertEquals("ADG", GameCanvas.profileNames[0][0].toString());
        toMainMenuFromHub();
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(28);
        // Choice 0 is yes, as in answer().
        while (GameCanvas.dialogChoice != 0) {
            GameHarness.press(GameHarness.DOWN);
        }
        // yes: screen 41 ends the game loop, and no frame follows
        GameHarness.display().keyPressed(GameHarness.FIRE);
        GameHarness.waitFor("the MIDlet to end", new GameHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != GloftSNCH.instance;
            }
        });
        File out = new File(home, "second-start.txt");
        // The child runs main() below with the same class path and user.home, so it opens the
        // records saved here. Its stderr is merged into the file.
        Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "ProfileTest")
                .redirectErrorStream(true).redirectOutput(out).start();
        // A child that hangs is killed after 60 seconds. The assertion then fails and shows
        // whatever it printed.
        if (!second.waitFor(60, TimeUnit.SECONDS)) {
            second.destroyForcibly();
        }
        String output = new String(Files.readAllBytes(out.toPath()));
        assertTrue(output, output.contains("profile 0 character 0 name ADG"));
    }

    /** The second start: prints the profile that the game selected from its records, then ends. */
    public static void main(String[] args) {
        try {
            GameHarness.start("file");
            GameHarness.waitForScreen(1);
            System.out.println("profile " + GameCanvas.selectedSlot + " character " + GameCanvas.playerCharacters[0]
                    + " name " + GameCanvas.shownNames[0]);
        } finally {
            // The child always ends here, even when the start or the wait throws.
            System.exit(0);
        }
    }

    static void career() {
        GameHarness.waitForScreen(89);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(53);
    }

    /** From the list, a new profile in the chosen empty slot; digits typed on the cleared name, or none kept. */
    static void newProfileNamed(String digits) {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(32);
        if (digits != null) {
            // -422 on the pick screen moves the choice one step right from the first pick.
            GameHarness.press(-422);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(34);
        if (digits != null) {
            // Seven presses of -8 empty the default name, which has to be at most seven
            // characters.
            for (int i = 0; i < 7; i++) {
                GameHarness.press(-8);
            }
            for (int i = 0; i < digits.length(); i++) {
                GameHarness.press(digits.charAt(i));
            }
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
    }

    static void toMainMenuFromHub() {
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(28);
        answer(true);
        GameHarness.waitForScreen(89);
    }

    /** Dialog 28: the answer chosen with down (it toggles), then fire. */
    static void answer(boolean yes) {
        // There is no bound here, so it relies on DOWN toggling between 0 and 1.
        while (GameCanvas.dialogChoice != (yes ? 0 : 1)) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }
}
