import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A quick match for two players: set up from the main menu, the lag, the break; then the physics. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

    @Test
    public void a_twoPlayersSetUpAMatchAndABreakAtARedComesToRest() {
        GameHarness.toMainMenu();
        // the options' demo mode row makes a quick match two humans
        GameHarness.toMenuRow(91);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(91);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameCanvas.twoPlayerMode);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.toMenuRow(2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(32);
        assertEquals(2, GameCanvas.mode);
        // each player picks a character, then the venue, then the card before the match
        pressUntil(85, GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(60);
        GameHarness.press(GameHarness.FIRE);
        // the frame opens with the lag: a ball played without power stops short, a lag foul, and
        // the other player breaks
        pressUntil(16, GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(17);
        GameHarness.press(GameHarness.FIRE);
        pressUntil(9, GameHarness.FIRE);
        assertEquals(4, GameCanvas.baseScreen);
        assertEquals(2, GameCanvas.mode);

        // the target key turns the aim to the reds in turn, until the aim guide meets one first
        for (int i = 0; i == 0 || !aimsAtRed(); i++) {
            assertTrue("no red in the aim guide", i < 15);
            // A character key: 'x' is sent as key code 120.
            GameHarness.press('x');
            GameHarness.frames(2);
        }
        final Actor cue = GameCanvas.cueBall;
        int startX = cue.posX;
        int startY = cue.posY;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(17);
        GameHarness.waitFor("full power", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.meterPower >= 15500;
            }
        });
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(21);
        // while the balls roll, the close-up watches a pocket that a ball heads for
        final boolean[] watched = new boolean[1];
        GameHarness.waitFor("the balls to stop", new GameHarness.Condition() {
            public boolean holds() {
                // Sampled at each 20 ms poll and kept by |=, so a pocket watched briefly still
                // counts once the balls have stopped.
                watched[0] |= GameCanvas.watchedPocket >= 0 && GameCanvas.watchedPocket < 6;
                return GameHarness.top() != 21;
            }
        });
        assertTrue("no pocket watched", watched[0]);
        assertTrue(cue.pocketed || cue.posX != startX || cue.posY != startY);
        boolean cueHitRed = false;
        for (int i = 0; i < GameCanvas.collisionCount; i++) {
            Actor a = GameCanvas.collisionLog[i][0];
            Actor b = GameCanvas.collisionLog[i][1];
            // && binds tighter than ||: b must be of kind 1, and one of the two is ball 0 while
            // the other is numbered 15 or lower.
            cueHitRed |= b.kind == 1 && (a.number == 0 && b.number <= 15 || b.number == 0 && a.number <= 15);
        }
        assertTrue(cueHitRed);
        for (int i = 0; i < GameCanvas.actors.length; i++) {
            Actor ball = GameCanvas.actors[i];
            // Positions carry 14 fraction bits; y is negated because world y points up and table
            // pixels point down, so posY -3276800 is pixel row 200.
            int x = ball.posX >> 14;
            int y = -ball.posY >> 14;
            assertEquals(0, ball.speed);
            // Every ball at rest, and each one either pocketed or inside pixels 13..138 by
            // 12..286.
            assertTrue("ball " + i + " at " + x + "," + y, ball.pocketed || x >= 13 && x <= 138 && y >= 12 && y <= 286);
        }
    }

    @Test
    public void b_ballsPassOnSpeedSlowDownDropIntoPocketsAndBounceOffCushionsAndTrialsMoveOnlyTwins() {
        // the game paused, so that only this test moves the balls; one red and the cue ball play
        pressUntil(9, GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(26);
        Actor cue = GameCanvas.cueBall;
        Actor red = GameCanvas.actors[1];
        for (int i = 0; i < GameCanvas.actors.length; i++) {
            // Every actor but the first two is set pocketed, so only these two can be hit.
            GameCanvas.actors[i].refresh(false);
            GameCanvas.actors[i].setPocketed(i > 1);
        }

        // a straight hit on a still ball passes on the whole speed along the line of centres
        place(cue, 40, 200, 0, 16384, 2000000);
        place(red, 40, 170, 0, 0, 0);
        // A non-negative result means a contact was found within the step.
        assertTrue(Actor.stepCollision(cue, 1000, false) >= 0);
        assertSame(red, Actor.lastHitBall);
        assertEquals(0, cue.speed);
        // The speed may differ by 2000 in 2000000, and the direction by 16 in 16384.
        assertEquals(2000000, red.speed, 2000);
        assertEquals(16384, red.direction[1], 16);

        // a rolling ball slows down to rest
        place(red, 40, 150, 16384, 0, 1000000);
        // Each 50-unit step must lower the speed; 100 steps at most.
        for (int speed = red.speed, i = 0; red.speed != 0; speed = red.speed, i++) {
            Actor.stepPhysics(50);
            assertTrue(red.speed < speed && i < 100);
        }
        // From pixel 40 the ball rolled more than ten pixels to the right.
        assertTrue((red.posX >> 14) > 50);

        // a ball that reaches a pocket drops in
        place(red, 30, 30, -11585, 11585, 1500000);
        for (int i = 0; i < 100 && red.speed != 0; i++) {
            Actor.stepPhysics(50);
        }
        assertTrue(red.pocketed);

        // a ball meets a cushion and comes back
        red.setPocketed(false);
        place(red, 40, 80, -16384, 0, 1500000);
        assertTrue(Actor.stepCollision(red, 1000, false) >= 0);
        assertEquals(8, Actor.lastContact.kind);
        assertTrue(red.direction[0] > 0 && red.speed > 0);

        // a lifted cue ball (a jump shot at full power) passes over a ball in front, lands beyond
        place(red, 76, 220, 0, 0, 0);
        place(cue, 76, 250, 0, 16384, 5411100);
        cue.topSpin = 525;
        cue.liftDecay = 175;
        for (int i = 0; i < 4; i++) {
            Actor.stepPhysics(50);
        }
        // Once four steps have run, this sum must be zero: the red is never struck, and the lift
        // has run out.
        assertEquals(0, red.speed + cue.topSpin);
        // From row 250 the cue ball landed between rows 200 and 100, beyond the red at 220, still
        // on the table.
        assertTrue(!cue.pocketed && (-cue.posY >> 14) < 200 && (-cue.posY >> 14) > 100);

        // a trial run moves the twins only
        place(red, 76, 200, 0, 0, 0);
        place(cue, 76, 250, 0, 0, 0);
        // The trial moves the bodies alone: the balls' own positions and speeds must not change.
        Actor.clearLinks();
        cue.body.direction[0] = 0;
        cue.body.direction[1] = 16384;
        cue.body.speed = 3000000;
        assertTrue(Actor.stepCollision(cue, 1000, true) >= 0);
        assertSame(red.body, Actor.lastHitBall);
        assertTrue(cue.body.posY > cue.posY && red.body.speed > 0);
        // 250 and 200 are the rows the balls were placed on.
        assertEquals(250, -cue.posY >> 14);
        assertEquals(200, -red.posY >> 14);
        assertEquals(0, cue.speed + red.speed);
    }

    static boolean aimsAtRed() {
        Actor first = GameCanvas.aimedBall;
        return first != null && first.number >= 1 && first.number <= 15;
    }

    /** Puts a ball at table pixel (x, y), rolling along (dx, dy) (world axes, y up) at speed. */
    static void place(Actor ball, int x, int y, int dx, int dy, int speed) {
        ball.refresh(false);
        // Pixel to world: x 40 becomes 40 << 14 = 655360, and y 200 becomes -200 << 14 = -3276800.
        ball.setPosition(x << 14, -y << 14);
        ball.direction[0] = dx;
        ball.direction[1] = dy;
        ball.speed = speed;
    }

    /** Presses key on the screens in between until screen is on top. */
    static void pressUntil(int screen, int key) {
        for (int i = 0; GameHarness.top() != screen; i++) {
            if (i == 40) {
                throw new AssertionError("screen " + screen + " not reached (screen " + GameHarness.top() + ")");
            }
            GameHarness.press(key);
            GameHarness.frames(4);
        }
    }
}
