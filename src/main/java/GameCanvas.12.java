import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    static byte[][] resourceBlocks;
    public static Player[] sounds = new Player[25];
    static int lastKey;
    static int keyRepeat;
    static int keyHoldTime;
    static int pressedKeys;
    static int releasedKeys;
    static int[] screenHistory = new int[16];
    static int[] valueStack;
    static Laver firstLaver = null;
    public static Sprite activeMenu;
    public static int cursorX;
    public static int cursorY;
    static int flags;
    static int claimMask;
    static int turnCounter;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static boolean menuVisible = false;
    static boolean holdActive;
    static boolean menuOpen;
    static boolean firstRun = true;
    static int hoverDist;
    static int cursorX2;
    static int cursorY2;
    static int aimEndX;
    static int aimEndY;
    static int ghostX;
    static int ghostY;
    static Laver hoverEntity;
    static int tableScrollX;
    static int tableScrollY;
    static int[] addrTarget = createAddress(0, 0);
    static boolean pathReady;
    static int gameMode;
    static int difficulty2;
    static int selectedMenuItem;
    static int selectedSlot = -1;
    static boolean doneB;
    static boolean dirty;
    static boolean promptShown;
    static boolean dirtyFlag;
    static int dragX;
    static int dragY;
    static int cameraZoom = 131072;
    static Laver cueBall;
    static Sprite cardPanel;
    static Sprite[] cards;
    static int selectedIndex;
    static Laver[][] moveTable = new Laver[275][2];
    static int chainLength;
    static int choiceIdx;
    static int[] cursorState2 = new int[2];
    static int activePlayer;
    static int lastSide;
    static boolean turnStarted;
    static boolean awaitingInput;
    static int[][] scoreTable = new int[2][4];
    static int[][] pickTable;
    static boolean answered;
    static boolean locked;
    static Laver[] entities;
    static boolean reverseMove;
    static boolean drawBoard = true;
    static int[] palette;
    static int turnPhase;
    static int offsetX = 90 - activePlayer * 90;
    static int offsetY = 10;
    public static Sprite[] fonts;
    static int[][] slotData = new int[3][16];
    public static boolean canForceAi;
    static Sprite[] sprites;
    static boolean[] pressed;
    static short[] dialogGlyphs;
    static int flagBits;
    public static int activeTarget;
    static int[] handCards;
    public static int[] highScores3;
    public static int pickedCard;
    static int openCount;
    public static int penalty;
    public static int pendingPoints;
    public static int handSize;
    public static int activeCount;
    public static boolean roundDone;
    public static boolean ghostMode;
    static int[] pathXY;
    static int pathLen;
    static int speedScale;
    static byte[][] extraResources;
    static int pulseSize;
    static int pulseStep2;
    static int lastPulseTick;
    static int maxUnlocked;
    public static int labelX0;
    public static int labelX1;
    public static int labelX2;
    public static int labelX3;
    public static int labelIndex;
    public static boolean noPrice;

    private static void resetRound() {
        setFakeTouchPressed();
        dragY = 0;
        dragX = 0;
        resetForNextTurn();
        resetMenuState();
        cameraZoom = 131072;
        promptShown = false;
        menuOpen = false;
        for (int i = 0; i < entities.length; i++) {
            entities[i].setPocketed(false);
        }
        pressed[0] = false;
        pressed[1] = false;

        switch (gameMode) {
            case 1:
                setCueBall(cueBall);
                awaitingInput = false;
                activePlayer = 1;
                lastSide = 0;
                resetScreenStack(35);
                return;
            case 2:
            case 3:
                awaitingInput = false;
                // Player 1 starts when slot 1 has a state. Otherwise player 0 starts with the
                // board shifted to offsetX 90 and every Laver reset.
                if (cursorState2[1] != -1) {
                    activePlayer = 1;
                    lastSide = 0;
                } else {
                    turnPhase = 0;
                    activePlayer = 0;
                    offsetX = 90;
                    for (Laver u = firstLaver; u != null; u = u.next) {
                        u.resetState();
                    }
                }
                turnStarted = true;
                resetScreenStack(3);
                return;
            case 4: {
                activePlayer = 0;
                lastSide = 1;
                // checked before the screen change
                boolean matchPending = GameLogic.pendingMatch != null;
                resetScreenStack(5);
                if (matchPending) {
                    GameLogic.state = 4;
                    activePlayer = 1;
                    canForceAi = false;
                    GameLogic.startMatch(choiceIdx);
                    return;
                }
                break;
            }
            case 5:
                resetScreenStack(56);
                break;
            default:
                break;
        }
    }

    /**
     * Judges the last shot. It returns true only when the thrown cards were legal and the turn was
     * scored. A penalty or a preview of a lone picked card returns false.
     */
    private static boolean trySubmitHand() {
        // Conditions 3 and 0 bypass all checks below.
        if (GameLogic.hasCondition(3)) {
            GameLogic.handleSpecialTurn();
            return true;
        } else if (GameLogic.hasCondition(0)) {
            GameLogic.handleFreeTurn();
            return true;
        }
        handSize = 0;
        pickedCard = 0;

        flags = 0;
        for (int i = 0; i < handCards.length; i++) {
            handCards[i] = -1;      // -1 default marker
        }
        pendingPoints = 0;
        // Each moveTable row pairs two entities. A row whose second entity has kind 2 counts its
        // first entity's number as a thrown card. Otherwise the first kind-1 entity sets the
        // picked card, and only the first one counts.
        for (int i = 0; i < chainLength; i++) {
            if (moveTable[i][1].kind == 2) {
                pendingPoints += cardPoints(moveTable[i][0].number);
                handCards[handSize] = moveTable[i][0].number;
                handSize++;
            } else if (moveTable[i][0].kind == 1
                    && pickedCard == 0) {
                pickedCard = moveTable[i][0].number;
            }
        }
        // count the entities still on the table
        activeCount = 0;
        for (int i = 1; i < entities.length; i++) {
            if (!entities[i].pocketed) {
                activeCount++;
            }
        }
        // Entity 0 being pocketed sets flag 0x40 on both penalty paths.
        if (doneB) {
            doneB = false;
            reportPenalty(420);
            if (entities[0].pocketed) {
                flags |= 0x40;
            }
            return false;

        } else if (entities[0].pocketed) {
            reportPenalty(421);
            flags |= 0x40;
            return false;
        } else if (pickedCard == 0 && handSize == 0) {
            reportPenalty(419);

            return false;
        } else if (handSize > 0 && activeTarget > 15 && handCards[0] != pickedCard) {
            reportPenalty(434);
            return false;
        }
        // With no thrown cards the method always returns false; so from here on handSize is at
        // least 1, and handCards[handSize - 1] below is in range.
        if (handSize == 0) {
            if (canPlayOn(pickedCard, activeTarget)) {
                return false;
            } else {
                reportPenalty(435);
                return false;
            }
        } else {
            if (!canPlayOn(pickedCard, activeTarget)) {
                reportPenalty(435);
                return false;
            }
            if (activeTarget == 15) {
                // special cards may not be thrown on target 15
                for (int i = 0; i < handSize; i++) {
                    if (handCards[i] > 15) {
                        reportPenalty(434);
                        return false;
                    }
                }
            } else if (handSize > 1) {
                // on any other target at most one card may be thrown
                reportPenalty(434);
                return false;
            }
        }
        // cards are correctly thrown, end the turn
        highScores3[activePlayer] = highScores3[activePlayer] + pendingPoints;
        // Only player 0's turns add to scoreTable column 1: one per card, plus 25 to row 1.
        if (activePlayer == 0) {
            scoreTable[0][1] += handSize;
            scoreTable[1][1] += 25;
        }

        // No entity left besides entity 0 ends the round. Otherwise the target advances from the
        // last thrown card.
        if (activeCount == 0) {
            finishRound();
        } else {
            updateStage(handCards[handSize - 1], false);
        }
        return true;
    }

    /**
     * On a tie, entity 21 being pocketed or moved from its start claims bit 21 and ends with flags
     * 0x40|2. Otherwise flag 8 marks the active player winning and 0x10 marks them losing.
     */
    private static void finishRound() {
        roundDone = true;
        if (highScores3[activePlayer] // score tied
                == highScores3[1 - activePlayer]) {
            enqueueMessage(readStringEntry(436), 0);     // tie
            if (entities[21].pocketed
                    || entities[21].posX != entities[21].startX
                    || entities[21].posY != entities[21].startY) {
                claimMask |= 1 << 21;
                dirty = true;
                reverseMove = false;
            }
            flags |= 0x40;
            flags |= 2;
            return;
        } else if (highScores3[activePlayer] > highScores3[1 - activePlayer]) {
            flags |= 8;
            setSceneFocus(cursorState2[activePlayer]
                    == -1);
        } else {
            flags |= 0x10;
            setSceneFocus(cursorState2[activePlayer]
                    != -1);
        }
    }

    /**
     * @return true, if card@src can be played on a target
     */
    private static boolean canPlayOn(int src, int target) {
        return !(target == 15 && src > 15)
                && !(target != src && target > 15 && target != 22)
                && !(src <= 15 && target > 15);
    }

    /**
     * @return the number of points a given card is worth
     */
    private static int cardPoints(int card) {
        // Card 0 or below is worth 4, 1..15 are worth 1, 16..21 are worth 2..7, and anything else,
        // such as 22, is worth 0.
        if (card <= 0) {
            return 4;
        }
        if (card <= 15) {
            return 1;
        }
        switch (card) {
            case 16:
                return 2;
            case 17:
                return 3;
            case 18:
                return 4;
            case 19:
                return 5;
            case 20:
                return 6;
            case 21:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * reports penalty and announces result information
     *
     * @param type penalty type
     */
    private static void reportPenalty(int type) {
        // The penalty is at least 4, raised to the highest value among the target (only above 18
        // and not 22), the picked card and every thrown card, and it goes to the opponent. For
        // example, target 20 gives 6.
        flags |= 0x4000;
        if (activeTarget > 18 && activeTarget != 22) {
            penalty = cardPoints(activeTarget);
        } else {
            penalty = 4;
        }
        if (cardPoints(pickedCard) > penalty) {
            penalty = cardPoints(pickedCard);
        }
        if (handCards[0] != -1) {
            for (int i = 0; i < handSize; i++) {
                if (cardPoints(handCards[i]) > penalty) {
                    penalty = cardPoints(handCards[i]);
                }
            }
        }
        highScores3[1 - activePlayer] = highScores3[1 - activePlayer] + penalty;
        String text = new StringBuffer().append(readStringEntry(type))
                .append("\n").append(readStringEntry(437))
                .append(": ").append(penalty).toString();
        enqueueMessage(text, 0);

        // A foul on target 21 also finishes the round.
        if (activeTarget == 21) {
            finishRound();
        }
    }

    /**
     * Claims thrown special cards when a fresh set is given, when no plain card is left, or when
     * the target is 16.
     */
    private static void markRemaining(boolean freshSet) {
        openCount = 0;

        for (int i = 1; i < entities.length; i++) {
            if (!entities[i].pocketed
                    && entities[i].number <= 15) {
                openCount++;
            }
        }
        if (!freshSet
                && openCount == 0
                && activeTarget != 16) {
            return;
        }
        for (int i = 0; i < handSize; i++) {
            if (handCards[i] > 15) {
                claimMask |= 1 << handCards[i];
            }
        }
        reverseMove = false;
        dirty = true;
    }

    /**
     * While plain cards 1..15 remain, the target alternates: 15 after a special card and 22 after
     * a plain one. Once none remain, 22 moves to 16 and each special card moves the target one
     * step up, 16 to 21. cleanChain only resets to 15 or 16.
     */
    private static void updateStage(int tgt, boolean cleanChain) {
        openCount = 0;
        for (int i = 1; i < entities.length; i++) {
            if (!entities[i].pocketed
                    && entities[i].number <= 15) {
                openCount++;
            }
        }
        // choose the next target
        if (cleanChain) {
            if (openCount > 0) {
                activeTarget = 15;
            } else if (activeTarget <= 15
                    || activeTarget == 22) {
                activeTarget = 16;
            }
        } else {
            if (openCount > 0) {
                switch (tgt) {
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                        activeTarget = 15;
                        break;
                    default:
                        activeTarget = 22;
                        break;
                }
            } else {
                if (activeTarget == 22) {
                    activeTarget = 16;
                } else {
                    switch (tgt) {
                        case 16:
                            activeTarget = 17;
                            break;
                        case 17:
                            activeTarget = 18;
                            break;
                        case 18:
                            activeTarget = 19;
                            break;
                        case 19:
                            activeTarget = 20;
                            break;
                        case 20:
                            activeTarget = 21;
                            break;
                        default:
                            if (tgt > 0
                                    && tgt <= 15) {
                                activeTarget = 22;
                            }
                            break;
                    }
                }
            }
        }
    }

    private static void resetState2() {
        roundDone = false;
        answered = false;
        locked = false;
        // Room for 22 thrown cards. trySubmitHand writes one slot per qualifying move, so
        // chainLength must stay within it.
        handCards = new int[22];
        highScores3 = new int[]{0, 0};
        // Starts with all 15 plain cards open and target 15.
        openCount = 15;
        cursorX = highScores3[0];
        cursorY = highScores3[1];
        activeTarget = 15;
    }

    private static void paintBoard(Graphics g) {
        // Equivalent to drawBoard or gameMode 5. paintScene also checks drawBoard for the overlay.
        if (drawBoard
                || !drawBoard
                && gameMode == 5) {
            Laver.prepareFrame();
            applyCueStrike(cueBall.body, true);
            paintScene(g);
        }
    }

    private static void paintScene(Graphics g) {
        int boundX = 13;
        int boundY = 12;
        // speedScale starts at 34 and is bent by the spin entry: 34*spin*3/100, so a spin of 10
        // adds 10 (speed 44) and a spin of -10 subtracts 10.
        speedScale = 34;
        int xb = 0;
        // When difficulty2 is 2, slot data is not read and spin row 0 is used, so selectedSlot may
        // still be -1 there.
        if (difficulty2 != 2) {
            xb = slotData[selectedSlot][8];
        }
        // adjust speed according to spin
        int spinSign = GameLogic.spinTable[xb * 2 + 1];
        speedScale += (34 * spinSign * 3) / 100;
        if (GameLogic.hasCondition(6)) {
            speedScale += 250;
        }
        // The aim is only re-simulated while the menu is visible, and then only on the first pass
        // or when dirtyFlag asks for a traced path.
        if (menuVisible
                && (firstRun
                || dirtyFlag)) {
            computeAim();
        }
        if (drawBoard) {
            g.setClip(offsetX + boundX, offsetY + boundY, 125, 274);
            if (hoverEntity != null) {
                // Distance in pixels from the cue ball to the contact marker, with the table
                // offset added back; -1 means no ball would be hit.
                hoverDist = (int) isqrt((long) ((cursorX2 - cueBall.screenX + offsetX)
                        * (cursorX2 - cueBall.screenX + offsetX)
                        + (cursorY2 - cueBall.screenY + offsetY)
                        * (cursorY2 - cueBall.screenY + offsetY)));
            } else {
                hoverDist = -1;
            }
            int h_marker_x = cursorX2 + offsetX;
            int h_marker_y = cursorY2 + offsetY;
            g.setColor(palette[0]);
            g.setClip(offsetX + boundX, offsetY + boundY, 125, 274);
            if (!dirtyFlag) {
                g.drawLine(
                        cueBall.screenX,
                        cueBall.screenY,
                        cursorX2 + offsetX,
                        cursorY2 + offsetY);
            } else {
                // traced path of the cue ball
                g.setColor(0xFFFFFF);
                int i;
                // Draws each stored point to the next one; i ends on the last stored pair, which
                // is then joined to the contact marker.
                for (i = 0; i < pathLen - 2; i += 2) {
                    g.drawLine(pathXY[i], pathXY[i + 1], pathXY[i + 2], pathXY[i + 3]);
                }
                g.drawLine(
                        pathXY[i],
                        pathXY[i + 1],
                        cursorX2 + offsetX,
                        cursorY2 + offsetY);

            }
            g.setClip(0, 0, 240, 320);
            // Kinds 1, 8 and 16 are the contacts that get a fading aim line; kind 1 also has a hit
            // ball whose path is drawn.
            if (Laver.lastContact.kind == 1
                    || Laver.lastContact.kind == 8
                    || Laver.lastContact.kind == 16) {
                drawFadingLine(g,
                        palette[0],
                        cursorX2 + offsetX,
                        cursorY2 + offsetY,
                        aimEndX + offsetX,
                        aimEndY + offsetY);
                if (hoverEntity != null) {
                    // direction the hit ball will take
                    int ballNumber = hoverEntity.number;
                    if (drawBoard) {
                        drawFadingLine(g,
                                palette[ballNumber],
                                hoverEntity.screenX,
                                hoverEntity.screenY,
                                ghostX + offsetX,
                                ghostY + offsetY);
                    }
                }
                activeMenu.paintFrame(g, 0, h_marker_x, h_marker_y, 0);
            }
        }
        // The strike applied for painting is cancelled, so drawing the aim never leaves the cue
        // ball moving.
        cueBall.body.speed = 0;
    }

    // simulates the shot to find the first contact and the aim line end points
    private static void computeAim() {
        pathLen = 0;
        int hitTime = 0;
        int nCycle = 1;
        int timeLimit = 50;
        if (dirtyFlag) {
            applyCueStrike(cueBall.body, false);
        } else {
            clearPath();
        }
        Laver.simulating = 1;
        int rwdx = 0, rwdy = 0;
        int x2 = (cueBall.body.posX >> 14) + offsetX, y2 = (-cueBall.body.posY >> 14) + offsetY;
        pathLen = 0;
        pathXY[pathLen++] = x2;
        pathXY[pathLen++] = y2;
        hoverEntity = null;
        // pathXY is filled two ints at a time and stops at 298 entries. With nCycle at 1 the loop
        // normally runs once; only a negative time from simulate retries, without counting as a
        // step.
        while ((Laver.simulating != 0) && (hitTime < nCycle) && (pathLen < 298)) {

            x2 = (cueBall.body.posX >> 14) + offsetX;
            y2 = (-cueBall.body.posY >> 14) + offsetY;
            if (pathLen < 298) {
                pathXY[pathLen++] = x2;
                pathXY[pathLen++] = y2;
            }
            Laver.simulating = 0;
            timeLimit = Laver.simulate(Laver.world, timeLimit, true);
            // A negative result restarts the step with a fresh budget of 50 instead of ending the
            // trace.
            if (timeLimit < 0) {
                timeLimit = 50;
                continue;
            }
            if (Laver.lastContact.kind == 1) {
                hoverEntity = Laver.lastHitBall;
                // Ghost point: the hit ball's position pushed speedScale units along its new
                // direction, converted to pixels.
                ghostX = hoverEntity.posX + hoverEntity.direction[0] * speedScale >> 14;
                ghostY = -(hoverEntity.posY + hoverEntity.direction[1] * speedScale) >> 14;

                // One-pixel nudges place the marker on the side of the cue ball facing the hit
                // ball.
                rwdx = 0;
                if (hoverEntity.posX < cueBall.body.posX) {
                    rwdx++;
                }
                if (Laver.lastHitBall.screenY < cueBall.screenY) {
                    rwdy++;
                }
                if (Laver.lastHitBall.screenY > cueBall.screenY) {
                    rwdy--;
                }
                if (hoverEntity.posY < cueBall.body.posY
                        || hoverEntity.posX >> 14 == cueBall.body.posY >> 14) {
                    rwdy++;
                }
            }
            // Any other contact ends the trace at once. Cushion-like kinds 8 and 16 set ghostMode
            // instead.
            if ((Laver.lastContact.kind != 1)
                    && (Laver.lastContact.kind != 8)
                    && (Laver.lastContact.kind != 16)) {
                hitTime = nCycle;
            } else {
                ghostMode = (Laver.lastContact.kind == 8)
                        || (Laver.lastContact.kind == 16);
            }
            hitTime++;
        }
        firstRun = false;
        cursorX2 = cueBall.body.posX >> 14;
        cursorY2 = -cueBall.body.posY >> 14;
        cursorX2 += rwdx;
        cursorY2 += rwdy;

        Laver body = cueBall.body;
        // Above one unit of speed, the aim end is projected along the cue ball's direction.
        // Otherwise it collapses onto the contact point.
        if (body.speed > 16384) {
            aimEndX = body.posX + body.direction[0] * speedScale >> 14;
            aimEndY = -(body.posY + body.direction[1] * speedScale) >> 14;
            return;
        }
        aimEndX = cursorX2;
        aimEndY = cursorY2;
    }

    // Bresenham line whose alpha fades out towards the end point
    private static void drawFadingLine(Graphics g, int color, int x, int y, int x2, int y2) {
        int c = color;
        c = c & 0xFFFFFF;
        c = c | 0xFF000000;
        int dx = x2 - x;
        int sx = (dx >= 0) ? 1 : -1;
        int dy = y2 - y;
        int sy = (dy >= 0) ? 1 : -1;
        int dx_abs = Math.abs(x2 - x);
        int dy_abs = Math.abs(y2 - y);
        int max = Math.max(dx_abs, dy_abs);
        int alpha = 255;
        int alpha_step = 239 / ((max == 0) ? 1 : max);
        if (max == 0) {
            setArgbColor(g, c);
            g.drawLine(x, y, x, y);
        }
        if (dy_abs <= dx_abs) {
            int x0 = x;
            int y0 = y;
            int e = -dx_abs;
            // Runs max+1 times, so both end points are drawn.
            while (max + 1 != 0) {
                max--;
                DirectUtils.getDirectGraphics(g).setARGBColor(c);
                g.drawLine(x0, y0, x0, y0);
                x0 += sx;
                e += 2 * dy_abs;
                if (e > 0) {
                    e -= 2 * dx_abs;
                    y0 += sy;
                }
                alpha -= (alpha_step);
                c = color & 0xFFFFFF;
                c = c | (alpha << 24);
            }
        } else {
            int x0 = x;
            int y0 = y;
            int e = -dy_abs;
            while (max + 1 != 0) {
                max--;
                DirectUtils.getDirectGraphics(g).setARGBColor(c);
                g.drawLine(x0, y0, x0, y0);
                y0 += sy;
                e += 2 * dx_abs;
                if (e > 0) {
                    e -= 2 * dy_abs;
                    x0 += sx;
                }
                alpha -= (alpha_step);
                c = color & 0xFFFFFF;
                c = c | (alpha << 24);
            }
        }
    }

    private static void clearPath() {
        chainLength = 0;
        cueBall.body.sideSpin = 0;
        cueBall.body.topSpin = 0;
        setVectorXY(cueBall.body.spinAxis, 0, 0);
        cueBall.body.spinRate = 0;
        if (cueBall.body.speed != 0) {
            // A moving cue ball gets a fixed preview speed of 72*20480, so the aim does not depend
            // on the current shot power.
            cueBall.body.speed = 72 * 20480;
        }
    }

    static void showImage(int imgId, boolean startAnim) {
        if (cardPanel != null) {
            cardPanel.release();
            cardPanel = null;
        }
        cardPanel = new Sprite();
        // With startAnim, image 10 is shown until imgId's flag is set.
        if (startAnim && !isFlagSet(imgId)) {
            cardPanel.load(extraResources[10], 0);
            return;
        }
        cardPanel.load(extraResources[imgId], 0);
    }

    static void layoutButtons2() {
        // Levels up to maxUnlocked are shown as open. Levels above, up to 4, show as locked, with
        // state 2 for the selected one. Cell 11 and the three buttons switch when the selection is
        // locked.
        for (int i = 0; i <= maxUnlocked; i++) {
            if (i != GameLogic.selectedLevel) {
                setCellState(2, 19, i, 1);
                setCellState(1, 19, i, 1);
            } else {
                setCellState(2, 19, GameLogic.selectedLevel, 0);
            }
        }
        for (int i = maxUnlocked + 1; i < 5; i++) {
            if (i != GameLogic.selectedLevel) {
                setCellState(2, 19, i, 1);
                setCellState(1, 19, i, 0);
            } else {
                setCellState(2, 19, GameLogic.selectedLevel, 1);
                setCellState(1, 19, i, 2);
            }
        }
        if (GameLogic.selectedLevel > maxUnlocked) {
            setCellState(1, 19, 11, 20);
            for (int i = 0; i < 3; i++) {
                setCellState(8, 19, i, 0);
            }
        } else {
            setCellState(1, 19, 11, 11);
            for (int i = 0; i < 3; i++) {
                setCellState(8, 19, i, 1);
            }
        }
    }

    private static void paintTarget(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawFrame(g, 19, 0, 0);
        int tgtX = labelCoord(4, 19, 100 + GameLogic.selectedLevel);
        int tgtY = labelCoord(5, 19, 100 + GameLogic.selectedLevel);
        if (GameLogic.selectedLevel <= maxUnlocked) {
            fonts[7].paintFrame(g, 1, tgtX, tgtY, 0);
        }
        // pulsing crosshair around the target
        if (flagBits - lastPulseTick >= 3) {
            lastPulseTick = flagBits;
            pulseSize += pulseStep2;
            if (pulseSize > 30) {
                pulseStep2 = -2;
            } else if (pulseSize < 28) {
                pulseStep2 = 2;
            }
        }
        g.setColor(0x21, 0x9c, 0x18);
        int ds = 1 + (pulseSize >> 1);
        g.drawArc(tgtX - ds, tgtY - ds, pulseSize, pulseSize, 0, 360);
        g.drawLine(tgtX + ds - 10, tgtY, tgtX + ds + 10, tgtY);
        g.drawLine(tgtX, tgtY + ds - 10, tgtX, tgtY + ds + 10);
        g.drawLine(tgtX - ds - 10, tgtY, tgtX - ds + 10, tgtY);
        g.drawLine(tgtX, tgtY - ds - 10, tgtX, tgtY - ds + 10);

        int rvalCurX = labelCoord(4, 19, 10);
        int rvalTextY = labelCoord(5, 19, 10);
        if (maxUnlocked >= GameLogic.selectedLevel) {
            fonts[4].setMode(0);
            cards[GameLogic.selectedLevel].paintFrame(g, 0, 0, 224, 0);
            fonts[4].drawText(readStringEntry(178 + GameLogic.selectedLevel), rvalCurX, rvalTextY, Graphics.HCENTER | Graphics.VCENTER);

            String ol;
            fonts[5].setMode(1);
            int tpsX, tpsY;

            tpsX = labelCoord(4, 19, 0);
            tpsY = labelCoord(5, 19, 0);
            fonts[5].drawText(readStringEntry(171 + GameLogic.selectedLevel), tpsX, tpsY, Graphics.TOP | Graphics.RIGHT);
            if (noPrice) {
                ol = readStringEntry(176);
            } else {
                // Price comes from column 0 of pickTable for the level. noPrice shows a text entry
                // instead and hides the slot's rank below.
                ol = "$" + pickTable[GameLogic.selectedLevel][0];
            }
            tpsX = labelCoord(4, 19, 1);
            tpsY = labelCoord(5, 19, 1);
            fonts[5].drawText(ol, tpsX, tpsY, Graphics.TOP | Graphics.RIGHT);
            tpsX = labelCoord(4, 19, 2);
            tpsY = labelCoord(5, 19, 2);
            fonts[5].drawText(readStringEntry(184 + GameLogic.selectedLevel), tpsX, tpsY, Graphics.TOP | Graphics.RIGHT);
        } else {
            fonts[4].setMode(2);
            fonts[4].drawText(readStringEntry(410), rvalCurX, rvalTextY, Graphics.HCENTER | Graphics.VCENTER);
            fonts[5].setMode(0);
            fonts[5].drawGlyphs(g, readStringEntry(labelIndex), dialogGlyphs, labelX0 + (labelX2 >> 1), labelX1 + (labelX3 >> 1), 0, -1, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (!noPrice) {
            int px = labelCoord(4, 19, 30);
            int py = labelCoord(5, 19, 30);
            int enemyRank = slotData[selectedSlot][3];
            fonts[5].setMode(2);
            fonts[5].drawText(readStringEntry(393), px, py, Graphics.TOP | Graphics.RIGHT);
            fonts[5].drawText("$" + enemyRank, px, py + fonts[5].lineHeight(), Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void paintSummary(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawFrame(g, 5, 0, 0);
        int circleX = labelCoord(4, 6, 0);
        int circleY = labelCoord(5, 6, 0);
        cardPanel.paintFrame(g, 0, circleX, circleY, 0);
        if (isFlagSet(selectedIndex)) {
            sprites[selectedIndex].paintFrame(g, 4, circleX, circleY, 0);
        }
        int infoX = labelCoord(4, 6, 1);
        int infoY = labelCoord(5, 6, 1);
        drawFrame(g, 6, 0, 0);//border
        drawFrame(g, 7, infoX, infoY);


        int dX, dY;
        dX = infoX + labelCoord(4, 7, 0);
        dY = infoY + labelCoord(5, 7, 0);
        // rewardTable columns are drawn in the order 1, 0, 2 to match label cells 0, 1, 2 of frame
        // 7.
        GameLogic.drawNumber(dX, dY, GameLogic.rewardTable[selectedIndex][1]);

        dX = infoX + labelCoord(4, 7, 1);
        dY = infoY + labelCoord(5, 7, 1);
        GameLogic.drawNumber(dX, dY, GameLogic.rewardTable[selectedIndex][0]);

        dX = infoX + labelCoord(4, 7, 2);
        dY = infoY + labelCoord(5, 7, 2);
        GameLogic.drawNumber(dX, dY, GameLogic.rewardTable[selectedIndex][2]);

        dX = labelCoord(4, 6, 2);
        dY = labelCoord(5, 6, 2);
        String nameStr = readStringEntry(378 + selectedIndex).toUpperCase();
        fonts[4].drawTextBox(g, nameStr, dX, dY, Graphics.HCENTER | Graphics.VCENTER);
    }

}
