/*
 * Drives the running game with key presses in name order, so each test starts on the screen the
 * one before it left. The tests cover the sound prompt answered yes, the options screen's sound
 * toggle and its record, the reset-all dialog answered no and then yes, and the venue music
 * stopping what plays. GameHarness waits for screens and conditions, and the tests read shared
 * static state in GameCanvas, GameLogic and MusicPlayer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound and options: the sound prompt, MusicPlayer, and the options screen 91. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    @Test
    public void a_yesAtTheSoundPromptHandsTheTitleMusicToMusicPlayer() {
        // The first test starts the game, and every later test depends on the state it leaves.
        GameHarness.start();
        GameHarness.waitForScreen(1);
        // UP then FIRE on the prompt gives the yes answer, as the soundEnabled assertion below
        // confirms.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(74);
        assertTrue(GameCanvas.soundEnabled);
        // playSound handed the title music (3) to MusicPlayer, whose thread took the action
        GameHarness.waitFor("MusicPlayer to take the title music", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.lastSoundId == 3 && GameCanvas.musicPlayer.actions[0] == -1;
            }
        });
    }

    @Test
    public void b_soundOptionTurnsOffAndOnAndIsSaved() {
        // From screen 74, FIRE leads to the main menu, where selectMenuRow expects to begin.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(89);
        selectMenuRow(91);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(91);
        // Each FIRE on the sound row flips the setting. Byte 5 of record 6 follows at once (0 off,
        // 1 on), so the save happens on the toggle and not on leaving the screen.
        GameHarness.press(GameHarness.FIRE);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(0, GameHarness.record(6)[5]);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(1, GameHarness.record(6)[5]);
        // Test c relies on starting from the main menu that this returns to.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(89);
    }

    @Test
    public void c_resetAllWithNoKeepsASavedProfileAndWithYesWipesIt() {
        // A profile is made in slot 0 first, so that reset all has something to wipe.
        selectMenuRow(53);
        ProfileTest.career();
        ProfileTest.newProfileNamed(null);
        GameHarness.waitForScreen(76);
        ProfileTest.toMainMenuFromHub();
        selectMenuRow(91);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(91);
        toResetAllRow();
        GameHarness.waitForScreen(28);
        ProfileTest.answer(false);
        GameHarness.waitForScreen(91);
        assertFalse(GameCanvas.isSlotEmpty(0));
        // With the profile kept, byte 0 of record 1 reads 2; after the yes below it reads 0.
        assertEquals(2, GameHarness.record(1)[0]);
        toResetAllRow();
        GameHarness.waitForScreen(28);
        ProfileTest.answer(true);
        GameHarness.waitForScreen(95);
        assertTrue(GameCanvas.isSlotEmpty(0));
        assertEquals(0, GameHarness.record(1)[0]);
        // FIRE dismisses notice 95 and returns to the options screen.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(91);
    }

    @Test
    public void d_theVenueMusicStopsTheMusicThatIsPlaying() {
        // Test d begins on the options screen that test c left.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.toMenuRow(2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(32);
        // the headless host has no audio: the music playing (3) is a player that says it is started
        final int[] state = {javax.microedition.media.Player.STARTED};
        GameCanvas.sounds[3] = (javax.microedition.media.Player) java.lang.reflect.Proxy.newProxyInstance(
                OptionsTest.class.getClassLoader(), new Class[] {javax.microedition.media.Player.class},
                new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object player, java.lang.reflect.Method method, Object[] args) {
                        if (method.getName().equals("stop")) {
                            state[0] = javax.microedition.media.Player.PREFETCHED;
                        }
                        // Int methods such as getState report state[0], and long methods report 0,
                        // because a proxy returning null for a primitive return type throws
                        // NullPointerException. All other methods return null.
                        return method.getReturnType() == int.class ? (Object) Integer.valueOf(state[0])
                                : method.getReturnType() == long.class ? (Object) Long.valueOf(0) : null;
                    }
                });
        // Marks slot 3 as the player in use, so it is the one the venue music must stop.
        MusicPlayer.currentPlayer = 3;
        // the venue select (85) plays its music (4) with the sound playing stopped first
        MatchTest.pressUntil(85, GameHarness.FIRE);
        GameHarness.waitFor("MusicPlayer to stop the music playing", new GameHarness.Condition() {
            public boolean holds() {
                return state[0] == javax.microedition.media.Player.PREFETCHED;
            }
        });
        // Removes the proxy so that later tests find no player in slot 3.
        GameCanvas.sounds[3] = null;
    }

    /** Moves the main menu's cursor to the row that opens the given screen. */
    static void selectMenuRow(int code) {
        GameHarness.waitForScreen(89);
        // listItems holds two entries per row, with the screen code at the odd index; for row 1
        // the code is listItems[3]. The loop has no bound.
        while (GameLogic.listItems[2 * GameLogic.menuRow + 1] != code) {
            GameHarness.press(GameHarness.DOWN);
        }
    }

    /**
     * Steps down to option row 3 and selects it; callers then wait for dialog 28.
     */
    static void toResetAllRow() {
        while (GameCanvas.optionSelected != 3) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }
}
