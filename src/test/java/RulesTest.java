import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Frames against the CPU: the rules that end each shot (screen 22), the CPU's turns (43, 44) and
 * the results (6, 7, 61, 57, 67, 64, and the career's ending 66). The CPU and the lag play as they do; when the human is to
 * aim, the table is laid out for the rule under test (the other balls off it) and the shot is
 * played with the aim, power and fire keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    /**
     * These are indices into GameCanvas.actors.
     */
    static final int BLACK = 21, PINK = 20;
    // five reds away from the pockets, the first straight above (100, 250)
    static final int[] REDS = {1, 100, 200, 2, 40, 100, 3, 110, 100, 4, 75, 130, 5, 40, 200};

    @BeforeClass
    public static void toMainMenu() {
        GameHarness.toMainMenu();
    }

    @Test
    public void a_aFrameAgainstTheCpuIsPlayedToItsResult() {
        startQuickMatch();
        // the lag, on a table with the cue ball alone: each lag is struck from the D, the CPU's
        // first; the human lags beside its ball (the black stands in for it), and the ball nearer
        // the baulk cushion wins the break, played on the full rack (a CPU lag short of the top
        // cushion is a foul, and the human breaks without lagging)
        final int[] lagY = new int[2];
        GameHarness.waitFor("the break", 120000, new GameHarness.Condition() {
            public boolean holds() {
                int top = GameHarness.top();
                // During the lag (base screen 3), screens 16 and 44 are the two lags before they
                // are struck. The cue ball is still at its start, and only the human's lag has the
                // black on the table as well.
                if (GameCanvas.baseScreen == 3 && (top == 16 || top == 44)) {
                    assertEquals(GameCanvas.cueBall.startY, GameCanvas.cueBall.posY);
                    assertEquals(top == 16 ? 2 : 1, ballsOnTable());
                    // lagY[1] stays 0 when only the CPU lags.
                    lagY[1] = top == 16 ? GameCanvas.lagBall.screenY : 0;
                } else if (GameCanvas.baseScreen == 3 && !GameCanvas.lagBall.hidden && GameCanvas.cueBall.speed == 0) {
                    lagY[0] = GameCanvas.cueBall.screenY;
                }
                // step() always returns false, so the wait ends only once the frame proper (base
                // 4) reaches an aim or CPU screen.
                return GameCanvas.baseScreen == 4 && (top == 9 || top == 44) || step();
            }
        });
        // The full rack is 22 balls: 15 reds, 6 colours and the cue ball.
        assertEquals(22, ballsOnTable());
        // The human (0) breaks if it never lagged or if the CPU's ball stopped lower on screen.
        // For example, CPU 300 and human 250 gives the break to the human.
        assertEquals(lagY[1] == 0 || lagY[0] > lagY[1] ? 0 : 1, GameCanvas.activePlayer);
        humanToAim();
        int human = GameCanvas.frameScores[0];
        int cpu = GameCanvas.frameScores[1];
        // the last ball: the black, straight into the top-left pocket
        lay(BLACK, new int[] {BLACK, 30, 30}, 60, 60);
        aimAtTarget();
        // 6000 is the power out of 16384.
        strike(6000);
        playUntil(7);
        assertEquals(human + 7, GameCanvas.frameScores[0]);
        assertEquals(cpu, GameCanvas.frameScores[1]);
        // the win animation, then the match is over and the main menu is back
        playUntil(89);
    }

    @Test
    public void b_foulsTurnsAndRespots() throws Exception {
        startQuickMatch();
        humanToAim();
        // the CPU break's test shot may draw the cue ball as its own target: its twin, struck at
        // full power along (0, 0), does not move, so the trial ends with no contact and no mover
        final java.lang.reflect.Method strike = GameCanvas.class.getDeclaredMethod("applyCueStrike", Actor.class, boolean.class);
        strike.setAccessible(true);
        final int[] trial = new int[3];
        // callSerially runs the trial on the display's event thread, which keeps it out of the
        // game's own handling. The aim and the links are restored before trial[2] marks it done.
        javax.microedition.lcdui.Display.getDisplay(GloftSNCH.instance).callSerially(new Runnable() {
            public void run() {
                int[] aim = {GameCanvas.cueDirection[0], GameCanvas.cueDirection[1]};
                Actor.clearLinks();
                GameCanvas.setVectorXY(GameCanvas.cueDirection, 0, 0);
                try {
                    strike.invoke(null, GameCanvas.cueBall.body, Boolean.TRUE);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // -1 means no contact was found in 50 steps.
                trial[0] = Actor.stepCollision(Actor.cueBall, 50, true);
                trial[1] = Actor.movingCount;
                trial[2] = 1;
                GameCanvas.setVectorXY(GameCanvas.cueDirection, aim[0], aim[1]);
                Actor.clearLinks();
            }
        });
        GameHarness.waitFor("the trial", new GameHarness.Condition() {
            public boolean holds() {
                return trial[2] == 1;
            }
        });
        assertEquals(-1, trial[0]);
        assertEquals(0, trial[1]);
        int human = GameCanvas.frameScores[0];
        int cpu = GameCanvas.frameScores[1];
        Actor pink = GameCanvas.actors[PINK];

        // after a red, a colour: the pink is potted while a red remains, scores 6, comes back to
        // its spot, and the same player plays on at the reds
        lay(22, new int[] {PINK, 30, 30, 1, 100, 200}, 60, 60);
        aimAtTarget();
        strike(6000);
        humanToAim();
        assertEquals(human + 6, GameCanvas.frameScores[0]);
        assertFalse(pink.pocketed);
        assertEquals(pink.spotX, pink.posX);
        assertEquals(pink.spotY, pink.posY);
        assertEquals(15, GameCanvas.activeTarget);

        // a soft shot up the table at a red pots nothing: the turn passes to the CPU, who aims
        lay(15, REDS, 100, 230);
        aim(0, 30);
        strike(3500);
        playUntil(44);
        assertEquals(1, GameCanvas.activePlayer);
        assertEquals(human + 6, GameCanvas.frameScores[0]);
        assertEquals(cpu, GameCanvas.frameScores[1]);

        // the cue ball straight into a pocket: a foul worth 4 to the CPU, who gets the cue ball in
        // hand (43)
        humanToAim();
        cpu = GameCanvas.frameScores[1];
        lay(15, REDS, 40, 40);
        // From (40, 40), the direction (-30, 31) sends the cue ball into the corner pocket by
        // itself.
        aim(-30, 31);
        strike(6000);
        playUntil(43);
        assertEquals(1, GameCanvas.activePlayer);
        // The CPU gets 4 points, the minimum foul.
        assertEquals(cpu + 4, GameCanvas.frameScores[1]);
    }

    @Test
    public void c_aCareerMatchWonPaysThePrizeAndAStakeAboveTheCashIsRefused() {
        // the frame of b is left through the pause menu's quit (144)
        humanToAim();
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(26);
        // Four DOWN presses move from Resume (row 0) to quit (row 4).
        for (int i = 0; i < 4; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(28);
        ProfileTest.answer(true);
        playUntil(89);
        ProfileTest.career();
        ProfileTest.newProfileNamed(null);
        GameHarness.waitForScreen(76);
        int slot = GameCanvas.selectedSlot;
        // Column 3 of a slot is its cash.
        int cash = GameCanvas.slotData[slot][3];

        // the hub's match: the opponent (32), the venue with its price (86), the card (60), then
        // the stake (35), which moves between the venue's minimum and the cash
        toStake();
        assertEquals(GameCanvas.readStringEntry(50), GameCanvas.messageText);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(35);
        // venue[0] is the stake the screen starts at and its floor. venue[1] is the cap, together
        // with the cash. venue[2] is added on a win.
        int[] venue = GameCanvas.venueTable[GameCanvas.slotData[slot][12]];
        assertEquals(venue[0], GameCanvas.stake);
        // Twenty presses have to be enough to reach the cap.
        for (int i = 0; i < 20; i++) {
            GameHarness.press(GameHarness.UP);
        }
        assertEquals(Math.min(venue[1], cash), GameCanvas.stake);
        // One step below the cap makes the stake paid differ from both bounds.
        GameHarness.press(GameHarness.DOWN);
        int stake = GameCanvas.stake;
        assertTrue(stake < Math.min(venue[1], cash));
        GameHarness.press(GameHarness.FIRE);
        humanToAim();
        lay(BLACK, new int[] {BLACK, 30, 30}, 60, 60);
        aimAtTarget();
        strike(6000);
        playUntil(67);
        int bonus = 0;
        // The bonus is the sum of the first four entries of row 1 of scoreTable, read while screen
        // 67 shows them.
        for (int i = 0; i < 4; i++) {
            bonus += GameCanvas.scoreTable[1][i];
        }
        playUntil(76);
        // A win adds the stake, the prize and the bonus. For example, 500 cash, a 100 stake, a 200
        // prize and a 50 bonus make 850.
        assertEquals(cash + stake + venue[2] + bonus, GameCanvas.slotData[slot][3]);
        assertEquals(1, GameCanvas.slotData[slot][6]);
        assertEquals(1, GameCanvas.slotData[slot][7]);

        // too little cash for the venue's minimum: string 333, back to the hub, the cash kept
        GameCanvas.slotData[slot][3] = venue[0] - 1;
        toStake();
        assertEquals(GameCanvas.readStringEntry(333), GameCanvas.messageText);
        playUntil(76);
        assertEquals(venue[0] - 1, GameCanvas.slotData[slot][3]);
    }

    @Test
    public void d_theLastMatchOfACareerWonLeadsToTheEndingTheHighScoresAndTheCredits() {
        int slot = GameCanvas.selectedSlot;
        // This sets enough cash for the venue's minimum.
        GameCanvas.slotData[slot][3] = 1000;
        toStake();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(35);
        GameHarness.press(GameHarness.FIRE);
        humanToAim();
        // every stage of the career won (column 10), and this match at the last venue (12)
        GameCanvas.slotData[slot][10] = 511;
        GameCanvas.slotData[slot][12] = 4;
        lay(BLACK, new int[] {BLACK, 30, 30}, 60, 60);
        aimAtTarget();
        strike(6000);
        playUntil(66);
        assertEquals(4, GameCanvas.slotData[slot][0]);
        // nothing of the frame (its HUD, the cue's power button) is drawn over the ending
        assertFalse(GameCanvas.hudVisible || GameCanvas.powerBarVisible[0] || GameCanvas.powerBarVisible[1]);
        // select once the scene has played: the loading screen, then the high scores with the
        // profile's cash in them
        GameHarness.waitFor("the high scores", 60000, new GameHarness.Condition() {
            public boolean holds() {
                if (GameHarness.top() == 52) {
                    return true;
                }
                GameHarness.press(GameHarness.FIRE);
                return false;
            }
        });
        boolean listed = false;
        for (int i = 0; i < 5; i++) {
            // Column 1 of each of the five rows is the cash.
            listed |= GameCanvas.highScoreValues[i][1] == GameCanvas.slotData[slot][3];
        }
        assertTrue(listed);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(93);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(89);
    }

    /** Quick match against the CPU from the main menu: the two characters, the venue, the card. */
    static void startQuickMatch() {
        GameHarness.toMenuRow(2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the frame", 60000, new GameHarness.Condition() {
            public boolean holds() {
                // The wait ends once the bottom of the screen stack is 3.
                return GameCanvas.screenStack[0] == 3 || step();
            }
        });
    }

    /** From the hub: the match item, the opponent, the venue and the card, to the stake's message. */
    static void toStake() {
        GameHarness.waitForScreen(76);
        GameHarness.frames(5);
        GameHarness.press(GameHarness.FIRE);
        playUntil(40);
        GameHarness.frames(3);
    }

    /** Plays on (the messages, the lag, ball in hand, the CPU's turns) until the human aims. */
    static void humanToAim() {
        GameHarness.waitFor("the human's aim", 120000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.top() == 9 && GameCanvas.activePlayer == 0 || step();
            }
        });
    }

    /** Plays on until screen is on top; the human's shots are the test's own. */
    static void playUntil(final int screen) {
        GameHarness.waitFor("screen " + screen, 120000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.top() == screen || step();
            }
        });
    }

    /** One step of play: fire on the screens that wait for it, the lag's power. */
    static boolean step() {
        switch (GameHarness.top()) {
            case 17:
                // the lag: to the top cushion and back
                if (GameCanvas.meterPower >= 11000) {
                    GameHarness.press(GameHarness.FIRE);
                }
                break;
            case 38: case 32: case 85: case 60: case 86: case 84:
            case 40: case 55: case 16: case 8: case 7: case 57: case 61: case 67: case 64:
                GameHarness.press(GameHarness.FIRE);
                break;
            default:
                GameHarness.frames(1);
        }
        // Always false: step() only moves play on, and the caller's own test ends the wait.
        return false;
    }

    static int ballsOnTable() {
        int on = 0;
        for (int i = 0; i < GameCanvas.actors.length; i++) {
            // A hidden ball counts as off the table.
            on += GameCanvas.actors[i].hidden ? 0 : 1;
        }
        return on;
    }

    /**
     * The table for the next shot: the listed balls (number, x, y in table pixels) and the cue ball
     * at (cueX, cueY), every other ball off the table, the target ball kind for the aim (15 a red,
     * 22 any colour, 16..21 that colour).
     */
    static void lay(int target, int[] balls, int cueX, int cueY) {
        Actor[] actors = GameCanvas.actors;
        for (int i = 1; i < actors.length; i++) {
            // Index 0 is skipped. The cue ball is placed below through GameCanvas.cueBall.
            put(actors[i], false, 0, 0);
        }
        int reds = 0;
        for (int i = 0; i < balls.length; i += 3) {
            put(actors[balls[i]], true, balls[i + 1], balls[i + 2]);
            // Ball numbers up to 15 count as reds.
            reds += balls[i] <= 15 ? 1 : 0;
        }
        put(GameCanvas.cueBall, true, cueX, cueY);
        // Pending respots are cleared so the balls put off the table stay off.
        GameCanvas.respotMask = 0;
        GameCanvas.respotPending = false;
        GameCanvas.redsLeft = reds;
        GameCanvas.activeTarget = target;
        // 65534 sets bits 1 to 15 (the reds), and 4128768 sets bits 16 to 21 (the colours), which
        // is 2^22 - 2^16.
        int mask = target == 15 ? 65534 : target == 22 ? 4128768 : 1 << target;
        GameCanvas.targetMasks[0] = mask;
        GameCanvas.targetMasks[1] = mask;
        GameCanvas.aimDirty = true;
    }

    static void put(Actor ball, boolean on, int x, int y) {
        ball.pocketed = !on;
        ball.hidden = !on;
        ball.setActive(on);
        if (on) {
            // Positions have 14 fraction bits, and y is negated because table y runs up. For
            // example, x 30 becomes 491520.
            ball.setPosition(x << 14, -y << 14);
            ball.update();
        }
    }

    /** The pause menu and back (which sorts the balls to aim at again), then the target key. */
    static void aimAtTarget() {
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(26);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(9);
        // 'x' turns the aim to the target ball.
        GameHarness.press('x');
    }

    /** The aim turned to the direction (dx, dy) in table pixels, dy up the table. */
    static void aim(int dx, int dy) {
        // The direction uses the same 14 fraction bits as positions.
        GameCanvas.cueDirection[0] = dx << 14;
        GameCanvas.cueDirection[1] = dy << 14;
    }

    /** Fire, the power meter up to power (of 16384), fire. */
    static void strike(final int power) {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(17);
        GameHarness.waitFor("power", new GameHarness.Condition() {
            public boolean holds() {
                // The meter rises on its own after the first FIRE, and the second FIRE strikes at
                // the first reading at or above power.
                return GameCanvas.meterPower >= power;
            }
        });
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the shot", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.top() == 21;
            }
        });
    }
}
