import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
    implements Runnable
{
    static byte[][] spriteData;
    public static Player[] sounds = new Player[25];
    public static int lastKeyState;
    static int prevKeys;
    static int keyState;
    static int bootState;
    static int bootTimer;
    static int[] glyphOffsets;
    static Actor actorHead = null;
    static int actorCount;
    public static int effectY;
    static Sprite bannerA;
    static int tickCount;
    static int[] timers = new int[8];
    static Actor[] actorList;
    static int ballSlot;
    static int bestSlot;
    static int hitSlot;
    private static boolean awaitingInput2;
    static int phaseTimer;
    public static int[] highScores = new int[8];
    public static int frameCount;
    public static boolean introShown;
    static int hitCount;
    static int cursorCol;
    static int cursorRow;
    static int[] activeTable;
    static int[][] buttonRects = new int[5][2];
    static int actionStateCount;
    static boolean awaitingConfirm;
    static boolean gameOverFlag;
    static byte phaseId;
    static int mode;
    static int inputMode;
    static int gameMode;
    static int dialogIndex;
    static int matchType;
    static int selectedSlot = -1;
    static boolean busy;
    static byte cursorState;
    static boolean blocked;
    static boolean hidden;
    static int dragStartX;
    static int dragStartY;
    static boolean dirtyFlag2;
    static int[] cueDirection = makeVector(0, 0);
    static int cameraZoom = 131072;
    static int[][] boardPositions;
    static int[] buttonStates = new int[2];
    static int lastInputTime;
    static int coinCount;
    static boolean cyclic;
    static int selectedIndex;
    static String messageText;
    static short[] messageGlyphs;
    static int messageX;
    static int messageY;
    static int boxX;
    static int boxY;
    static int[] stepHeights;
    static int[] stepWidths;
    static int fontSize;
    static int messageWidth;
    static boolean infoActive;
    static int lineCount;
    static boolean canScrollDown;
    static boolean canScrollUp;
    static String placeholderTokens[] = {
        "%a", "%p"
    };
    static Actor[][] moveTable = new Actor[275][2];
    static int chainLength;
    static int pendingAction;
    static int difficulty3;
    static int chapter;
    static int comboCount;
    static int comboTimer2;
    static boolean comboActive2;
    static boolean fireReady;
    static boolean lockMode;
    static int choiceIdx;
    static int cardIdx;
    static int[] cursorState2 = new int[2];
    static String[] labelText = new String[2];
    static int activePlayer;
    static int lastSide;
    public static boolean cpuMode;
    static boolean awaitingInput;
    static boolean introDone;
    static int[][] scoreTable = new int[2][4];
    static boolean bonusDone;
    static int mask1;
    static int mask2;
    static int counterA;
    static int counterB;
    static int hitCount3;
    static int[] lastProfileSlot = new int[2];
    static Actor[] actors;
    static boolean drawBoard = true;
    static boolean statusActive;
    static int phase;
    static int offsetX = 90 - ((GameCanvas) null).activePlayer * 90;
    static int nextScreen;
    static boolean[] flags2 = new boolean[2];
    static int[] flagTable = new int[33];
    public static Sprite fonts[];
    static int slotData[][] = new int[3][16];
    static StringBuffer buffers[][] = new StringBuffer[3][1];
    static int logHead;
    static int logTail;
    static int logLevel;
    static String logKeys[];
    static int logValues[];
    public static int retries;
    static boolean skipInputs;
    static int[] layerStates;
    static boolean[] layerVisible;
    static int[][] buttonPositions;
    public static int itemIds[];
    public static int currentSlot;
    static int actionId;
    static boolean helpSeen;
    public static boolean cheatEnabled;
    static int effectX;
    static int effectY2;
    static int effectState;

    private static void updateActors() {
        // Only active actors are refreshed. An actor in slot 0 is also forced into state 1 each
        // time.
        Actor actor = actorHead;
        while(actor != null) {
            if(!actor.inactive) {
                if(actor.slot == 0) {
                    actor.state = 1;
                }
                actor.refresh(true);
            }
            actor = actor.next;
        }
    }

    private static void flushActors() {
        // Tolerates a missing array and empty entries.
        if(actors == null)
            return;
        for(int i = 0; i < actors.length; i++) {
            if(actors[i] != null)
                actors[i].refresh(false);
        }
    }

    private static void resetPrompt() {
        canScrollUp = false;
        canScrollDown = false;
        infoActive = false;
        messageText = null;
        messageWidth = 0;
        statusActive = false;
    }

    private static void showLabel(String string, int kind)
    {
        String as[] = new String[2];
        if(activePlayer == 0)
        {
            // %a takes the active player's label and %p the other player's. In inputMode 1, the
            // local player's label is the name stored in the selected save slot instead.
            as[0] = inputMode != 1 ? labelText[activePlayer] : buffers[selectedSlot][0].toString();
            as[1] = labelText[1 - activePlayer];
        } else
        {
            as[0] = labelText[activePlayer];
            as[1] = inputMode != 1 ? labelText[1 - activePlayer] : buffers[selectedSlot][0].toString();
        }
        messageText = replaceTokens(string, placeholderTokens, as);
        // Box geometry is recomputed only when logLevel is non-negative; otherwise the previous
        // layout is reused.
        if(logLevel >= 0)
        {
            switch(kind)
            {
            default:
                break;

            // Kind 1 also precomputes nine animation steps of width and height for the box.
            case 1: // '\001'
                fontSize = 26;
                stepHeights = new int[9];
                stepWidths = new int[9];
                for(int i = 0; i < 9; i++)
                {
                    stepHeights[i] = setCycleLength(4, fontSize, i + 1);
                    stepWidths[i] = setCycleLength(5, fontSize, i + 1);
                }
                break;

            case 0: // '\0'
                fontSize = 16;
                break;

            case 2: // '\002'
                fontSize = 25;
                break;
            }
            boxX = setCycleLength(6, fontSize, 0);
            boxY = setCycleLength(7, fontSize, 0);
            messageX = setCycleLength(4, fontSize, 0) + (setCycleLength(6, fontSize, 0) >> 1);
            messageY = setCycleLength(5, fontSize, 0);
        }
        messageGlyphs = fonts[4].wrapText(messageText, boxX, boxY);
        fonts[4].setStyle(1);
        messageWidth = 0;
        // The first entry of the wrapped glyph data holds the line count.
        lineCount = messageGlyphs[0];
        infoActive = true;
        statusActive = true;
        // Four lines fit in the box, so scrolling down is offered only for longer text.
        if(lineCount > 4)
            canScrollDown = true;
    }

    private static void queueLocalized(int j, int k) {
        enqueueMessage(getString(j), k);
    }

    /**
     * logKeys and logValues form a four-slot ring buffer. logHead is where the next write goes and
     * logTail is the next read.
     */
    private static void enqueueMessage(String s, int j) {
        logKeys[logHead] = s;
        logValues[logHead] = j;
        if(++logHead >= 4)
            logHead = 0;
    }

    /**
     * Returns the slot index to read, or -1 when nothing is pending.
     */
    private static int popLogSlot() {
        if(isLogEmpty())
            return -1;
        int i = logTail;
        if(++logTail >= 4)
            logTail = 0;
        return i;
    }

    /**
     * The ring is empty exactly when head has caught up with tail.
     */
    private static boolean isLogEmpty() {
        if(logHead == logTail)
            return true;
        else
            return false;
    }

    static void clearLog() {
        // Drops all pending entries by moving head onto tail; the arrays are left as they are.
        logHead = logTail;
    }

    private static void scrollForward() {
        // messageWidth holds the first visible line and moves a page of four lines at a time. For
        // example, with 10 lines the offsets go 0, 4, 8.
        if(messageWidth < lineCount - 1) {
            messageWidth += 4;
            // Leaving the first page is what enables scrolling back up.
            if(messageWidth == 4)
                canScrollUp = true;
            if(messageWidth >= lineCount - 4)
                canScrollDown = false;
        }
        requestRedraw(true);
        centerMenu();
    }

    private static void scrollBack() {
        if(messageWidth > 0) {
            messageWidth -= 4;
            if(messageWidth == 0)
                canScrollUp = false;
            if(messageWidth <= lineCount - 4)
                canScrollDown = true;
        }
        requestRedraw(true);
        centerMenu();
    }

    /**
     * coinCount is the number of selectable entries in the current menu. moveMenuCursor uses it as
     * a modulus, so it has to be non-zero before the cursor moves.
     */
    private static void setMenuState(int i) {
        selectedIndex = 0;
        lastInputTime = i;
        switch(i)
        {
        case 0: // '\0'
            switch(dialogIndex)
            {
            case 141: // '\215'
                formatWithNumber(getString(141), getUpgradeValue(cardIdx), false);
                coinCount = 0;
                break;

            case 143:
                coinCount = 0;
                if(inputMode == 1 && phaseId != 3 && mode != 4 && mode != 5) {
                    break;
                }
                break;

            default:
                coinCount = 0;
                break;
            }
            break;

        case 1: // '\001'
            coinCount = 7;
            gameOverFlag = false;
            break;

        case 3: // '\003'
            // While GameLogic.state is 8, the fourth entry is dropped and this menu has three.
            int extra = GameLogic.state == 8 ? 1 : 0;
            coinCount = 4;
            if(extra != 0)
                coinCount--;
            if(!helpSeen)
                drawBoard = false;
            break;

        case 4: // '\004'
            break;

        case 8: // '\b'
            GameLogic.showDialog(209, 203, 5, 0, 0);
            break;

        case 9: // '\t'
            coinCount = 2;
            break;

        case 2: // '\002'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        default:
            break;
        }
    }

    private static void markMenuDone() {
        // Leaving menu 1 sets the game-over flag and leaving menu 6 asks for confirmation; other
        // menus set neither.
        if(lastInputTime == 1) {
            gameOverFlag = true;
        } else
        if(lastInputTime == 6)
            awaitingConfirm = true;
    }

    private static int moveMenuCursor(boolean flag) {
        int i;
        // i is -1, 0 or +1 from the two key codes stored in flagTable[2] and [3].
        if((i = compareAxis(flagTable[2], flagTable[3])) != 0) {
            if(cyclic)
            {
                // coinCount is added before the modulo so that moving up from 0 wraps to the last
                // entry: (0 - 1 + 4) % 4 = 3.
                if(itemIds[currentSlot] != 38)
                    selectedIndex = (selectedIndex + i + coinCount) % coinCount;
                else
                    selectedIndex = (selectedIndex + i + coinCount) % coinCount;
            } else
            if(!flag)
                selectedIndex = (selectedIndex + i + coinCount) % coinCount;
            // Redraws only when a key actually moved the cursor. When the menu is not cyclic and
            // flag is set, the key is reported but the index stays.
            requestRedraw(true);
        }
        return i;
    }

    private static int compareAxis(int a, int b) {
        // If both keys are newly pressed in the same frame, the first key wins.
        if(isNewPress(a))
            return -1;
        return !isNewPress(b) ? 0 : 1;
    }

    // Draws the line pixel by pixel in dashes; pattern holds pairs of (dash length, colour).
    public static void drawStripedLine(Graphics g, int startx, int starty, int endx, int endy, int[] pattern, boolean roundedEnds) {
        // Relative and direction vectors are in 2^14 fixed point, so 16384 stands for one pixel;
        // directionVector becomes a unit vector along the line.
        int[] relVector = makeVector((endx - startx) << 14, (endy - starty) << 14);
        int[] directionVector = copyVector(relVector);
        normalizeVector(directionVector);

        boolean venomic = false;
        int w = endy - starty;
        int v = endx - startx;
        // Swap so that v is always the major axis and w the minor one; venomic records that the
        // major axis is y, so the loop steps one row at a time.
        if(Math.abs(w) > Math.abs(v)) {
            int tmp = w;
            w = v;
            v = tmp;
            venomic = true;
        }
        boolean isHorizontalIncrease = false;
        // Slope of the minor axis per major step in 8.8 fixed point. For example w=3 and v=10 give
        // (3<<8)/10 = 76, about 0.3 pixel per step. A zero-length line gives 0 here instead of
        // dividing by zero.
        int tmp = v == 0 ? 0 : (w << 8) / v;
        // True when the slope is below one pixel per step (0 <= tmp < 256). Each step then adds
        // one to the dash length, because tmp>>8 alone would add nothing.
        if(tmp >> 8 == 0)
            isHorizontalIncrease = true;

        int patternindex = 0;
        int strokelen = 0;
        int x = 0;
        int y = 0;

        int p = 0;
        // pattern must hold at least one (length, colour) pair, since index 1 is read before any
        // drawing.
        g.setColor(pattern[1]);

        int nextDirectionVectorToUse[] = copyVector(directionVector);
        // The four branches below are the same walk for major axis y or x and for increasing or
        // decreasing direction. Only the sign of the step and of the fallback vector differ.
        if(venomic) {
            if(v > 0) {
                int ynext = starty + v;
                int stripelen;
                // A dash length of 0 means the dash runs the absolute end coordinate in pixels,
                // which in practice covers the rest of the line.
                if(pattern[patternindex] == 0)
                    stripelen = Math.abs(ynext);
                else
                    stripelen = pattern[patternindex];
                scaleVector(nextDirectionVectorToUse, stripelen << 14);
                // If the scaled dash would be less than one pixel along the major axis, force a
                // one-pixel step so the dash still ends.
                if(nextDirectionVectorToUse[1] >> 14 <= 0)
                {
                    nextDirectionVectorToUse[0] = 0;
                    nextDirectionVectorToUse[1] = 16384;
                }
                // The minor coordinate is kept in 8.8 fixed point, starting half a pixel in (128),
                // so that >>8 rounds to the nearest pixel.
                x = (startx << 8) + 128;
                y = starty;
                // Inclusive bound: both endpoints are plotted.
                while(y <= ynext) {
                    // With roundedEnds, the dash end is measured along the scaled direction vector
                    // in 2^14 units. Drawing stops once the pattern is used up instead of
                    // repeating it.
                    if(roundedEnds) {
                        if(p << 14 >= nextDirectionVectorToUse[1]) {
                            p = 0;
                            patternindex += 2;
                            nextDirectionVectorToUse[0] = directionVector[0];
                            nextDirectionVectorToUse[1] = directionVector[1];
                            if(patternindex + 2 > pattern.length)
                                return;

                            if(pattern[patternindex] == 0)
                                stripelen = Math.abs(ynext);
                            else
                                stripelen = pattern[patternindex];
                            scaleVector(nextDirectionVectorToUse, stripelen << 14);
                            if(nextDirectionVectorToUse[1] >> 14 <= 0)
                            {
                                nextDirectionVectorToUse[0] = 0;
                                nextDirectionVectorToUse[1] = 16384;
                            }
                            g.setColor(pattern[patternindex + 1]);
                        }
                    } else
                    if(p >= stripelen) {
                        p = 0;
                        patternindex += 2;
                        if(patternindex + 2 > pattern.length)
                            patternindex = 0;
                        if(pattern[patternindex] == 0)
                            stripelen = Math.abs(ynext);
                        else
                            stripelen = pattern[patternindex];
                        g.setColor(pattern[patternindex + 1]);
                    }
                    g.drawLine(x >> 8, y, x >> 8, y);
                    x += tmp;
                    // p counts the dash progress in pixels, roughly one per plotted point.
                    p += Math.abs(tmp >> 8) + (isHorizontalIncrease ? 1 : 0);
                    y++;
                }

            } else {
                int ynext = starty + v;
                int stripelen;
                if(pattern[patternindex] == 0)
                    stripelen = Math.abs(ynext);
                else
                    stripelen = pattern[patternindex];
                scaleVector(nextDirectionVectorToUse, stripelen << 14);
                // In the decreasing direction the fallback step is -1 pixel, and the comparison
                // below uses the absolute value.
                if(nextDirectionVectorToUse[1] >> 14 >= 0)
                {
                    nextDirectionVectorToUse[0] = 0;
                    nextDirectionVectorToUse[1] = -16384;
                }
                x = (startx << 8) + 128;
                y = starty;
                while(y >= ynext) {
                    if(roundedEnds) {
                        if(p << 14 >= Math.abs(nextDirectionVectorToUse[1])) {
                            p = 0;
                            patternindex += 2;
                            nextDirectionVectorToUse[0] = directionVector[0];
                            nextDirectionVectorToUse[1] = directionVector[1];
                            if(patternindex + 2 > pattern.length)
                                return;

                            if(pattern[patternindex] == 0)
                                stripelen = Math.abs(ynext);
                            else
                                stripelen = pattern[patternindex];
                            scaleVector(nextDirectionVectorToUse, stripelen << 14);
                            if(nextDirectionVectorToUse[1] >> 14 >= 0)
                            {
                                nextDirectionVectorToUse[0] = 0;
                                nextDirectionVectorToUse[1] = -16384;
                            }
                            g.setColor(pattern[patternindex + 1]);
                        }
                    } else
                    if(p >= stripelen) {
                        p = 0;
                        patternindex += 2;
                        if(patternindex + 2 > pattern.length)
                            patternindex = 0;
                        if(pattern[patternindex] == 0)
                            stripelen = Math.abs(ynext);
                        else
                            stripelen = pattern[patternindex];
                        g.setColor(pattern[patternindex + 1]);
                    }
                    g.drawLine(x >> 8, y, x >> 8, y);
                    x -= tmp;
                    p += Math.abs(tmp >> 8) + (isHorizontalIncrease ? 1 : 0);
                    y--;
                }

            }
        } else {
            if(v > 0) {
                int xnext = startx + v;
                int stripelen;
                if(pattern[patternindex] == 0)
                    stripelen = Math.abs(xnext);
                else
                    stripelen = pattern[patternindex];
                scaleVector(nextDirectionVectorToUse, stripelen << 14);
                if(nextDirectionVectorToUse[0] >> 14 <= 0)
                {
                    nextDirectionVectorToUse[0] = 16384;
                    nextDirectionVectorToUse[1] = 0;
                }
                // In this horizontal-major case, x holds the fixed-point y coordinate and y walks
                // along x; drawLine swaps them back.
                x = (starty << 8) + 128;
                y = startx;
                while(y <= xnext) {
                    if(roundedEnds) {
                        if(p << 14 >= nextDirectionVectorToUse[0]) {
                            p = 0;
                            patternindex += 2;
                            nextDirectionVectorToUse[0] = directionVector[0];
                            nextDirectionVectorToUse[1] = directionVector[1];
                            if(patternindex + 2 > pattern.length)
                                return;

                            if(pattern[patternindex] == 0)
                                stripelen = Math.abs(xnext);
                            else
                                stripelen = pattern[patternindex];
                            scaleVector(nextDirectionVectorToUse, stripelen << 14);
                            if(nextDirectionVectorToUse[0] >> 14 <= 0)
                            {
                                nextDirectionVectorToUse[0] = 16384;
                                nextDirectionVectorToUse[1] = 0;
                            }
                            g.setColor(pattern[patternindex + 1]);
                        }
                    } else
                    if(p >= stripelen) {
                        p = 0;
                        patternindex += 2;
                        if(patternindex + 2 > pattern.length)
                            patternindex = 0;
                        if(pattern[patternindex] == 0)
                            stripelen = Math.abs(xnext);
                        else
                            stripelen = pattern[patternindex];
                        g.setColor(pattern[patternindex + 1]);
                    }
                    g.drawLine(y, x >> 8, y, x >> 8);
                    x += tmp;
                    p += Math.abs(tmp >> 8) + (isHorizontalIncrease ? 1 : 0);
                    y++;
                }

            } else {
                int xnext = startx + v;
                int stripelen;
                if(pattern[patternindex] == 0)
                    stripelen = Math.abs(xnext);
                else
                    stripelen = pattern[patternindex];
                scaleVector(nextDirectionVectorToUse, stripelen << 14);
                if(nextDirectionVectorToUse[0] >> 14 >= 0)
                {
                    nextDirectionVectorToUse[0] = -16384;
                    nextDirectionVectorToUse[1] = 0;
                }
                x = (starty << 8) + 128;
                y = startx;
                while(y >= xnext) {
                    if(roundedEnds) {
                        if(p << 14 >= Math.abs(nextDirectionVectorToUse[0])) {
                            p = 0;
                            patternindex += 2;
                            nextDirectionVectorToUse[0] = directionVector[0];
                            nextDirectionVectorToUse[1] = directionVector[1];
                            if(patternindex + 2 > pattern.length)
                                return;

                            if(pattern[patternindex] == 0)
                                stripelen = Math.abs(xnext);
                            else
                                stripelen = pattern[patternindex];
                            scaleVector(nextDirectionVectorToUse, stripelen << 14);
                            if(nextDirectionVectorToUse[0] >> 14 >= 0)
                            {
                                nextDirectionVectorToUse[0] = -16384;
                                nextDirectionVectorToUse[1] = 0;
                            }
                            g.setColor(pattern[patternindex + 1]);
                        }
                    } else
                    if(p >= stripelen) {
                        p = 0;
                        patternindex += 2;
                        if(patternindex + 2 > pattern.length)
                            patternindex = 0;
                        if(pattern[patternindex] == 0)
                            stripelen = Math.abs(xnext);
                        else
                            stripelen = pattern[patternindex];
                        g.setColor(pattern[patternindex + 1]);
                    }
                    g.drawLine(y, x >> 8, y, x >> 8);
                    x -= tmp;
                    p += Math.abs(tmp >> 8) + (isHorizontalIncrease ? 1 : 0);
                    y--;
                }

            }
        }
    }

    static void logUndoState() {
        new StringBuffer().append("m_iCollision : ").append(pendingAction).append(" m_nbCollisions : ").append(chainLength).toString();
        // Replays recorded collisions one per call. Once pendingAction reaches chainLength, the
        // slots are reset to -1 and actorList is cleared.
        if(pendingAction >= chainLength) {
            bestSlot = -1;
            hitSlot = -1;
            ballSlot = 0;
            actorList = null;
        } else {
            ballSlot = moveTable[pendingAction][1].type;
            bestSlot = moveTable[pendingAction][0].slot;
            hitSlot = moveTable[pendingAction][1].slot;
            // The entry's pair is exposed, and the cursor then advances to the next recorded
            // collision.
            actorList = moveTable[pendingAction++];
        }
    }

    private static void advancePlayer() {
        // There are only two sides, so stepping either way toggles between 0 and 1. The side that
        // was active before is kept in lastSide.
        lastSide = activePlayer;
        if(++activePlayer > 1)
            activePlayer = 0;
    }

    static void retreatPlayer() {
        lastSide = activePlayer;
        if(--activePlayer < 0)
            activePlayer = 1;
    }


    static void onActorCollision(Actor actor, Actor actor1) {
        if(!cheatEnabled)
            if(actor.type == 1 && actor1.type == 1 && (actor.speed >= 3194880 || actor1.speed >= 3194880) && actionId != 18 && !skipInputs)
            {
                int aX = actor.posX + 3;
                int aY = actor.posY + 3;
                int bX = actor1.posX + 3;
                int bY = actor1.posY + 3;
                effectX = bX + aX >> 1;
                effectY2 = bY + aY >> 1;
                effectState = 1;
            }
        // skipInputs suppresses the effect for one collision only.
        if(skipInputs)
            skipInputs = false;
        recordCollision(actor, actor1);
        // The collision is recorded even for actors without an owner; only scoring and sound are
        // skipped for them.
        if(actor.owner == null)
        {
            return;
        }
        switch(actor1.type)
        {
        case 1: // '\001'
            int kacTraySlot = actor.slot;
            int kacBallSlot = actor1.slot;
            int mask;
            // mask2 marks slots touched by a marked actor. A mark spreads from either actor of the
            // pair to the other.
            if((mask = mask2 >> kacTraySlot & 1) != 0)
                mask2 |= mask << kacBallSlot;
            else
            if((mask = mask2 >> kacBallSlot & 1) != 0)
                mask2 |= mask << kacTraySlot;
            // Slot 0 never enters mask1; only contacts between two non-zero slots are recorded
            // there.
            if(kacTraySlot != 0 && kacBallSlot != 0)
            {
                mask1 |= 1 << kacBallSlot;
                mask1 |= 1 << kacTraySlot;
            }
            break;
        case 2: // '\002'
            int traySlot = actor.slot;
            // The timers word for each player starts at activePlayer*4. Bit traySlot of its first
            // word decides whether this hit counts, unless gameMode is 2.
            if(gameMode == 2 || (timers[(activePlayer << 2) + 0] & 1 << traySlot) != 0)
            {
                hitCount3++;
                if(traySlot != 0 && (mask2 & 1 << traySlot) != 0)
                    bonusDone = true;
            }
            break;
        case 8: // '\b'
        case 16: // '\020'
        case 32: // ' '
        case 64: // '@'
            int ballSlot = actor.slot;
            mask2 |= 1 << ballSlot;
            break;
        }
        // Sounds are played only while dirtyFlag2 is set.
        if(!dirtyFlag2)
            return;
        switch(actor1.type)
        {
        case 1: // '\001'
            int soundIndex = 16;
            // Louder samples are chosen for faster impacts: 24 at 3932160 or above, 17 at 2457600
            // or above, 16 otherwise.
            if(actor1.speed >= 3932160)
            {
                soundIndex = 24;
            } else
            if(actor1.speed >= 2457600)
            {
                soundIndex = 17;
            }
            playSound(soundIndex, false);
            break;
        case 2: // '\002'
            int i1 = 18;
            if(actor.speed > 3932160)
            {
                i1 = 19;
            }
            playSound(i1, true);
            break;
        case 8: // '\b'
        case 16: // '\020'
        case 32: // ' '
        case 64: // '@'
            playSound(15, false);
            break;
        case 128:
            playSound(23, true);
            break;
        case 256:
            playSound(23, true);
            break;

        default:
            break;
        }
    }

    private static void recordCollision(Actor actor, Actor actor1) {
        // The cap matches the 275 rows of moveTable; any further collisions in a turn are dropped.
        if(chainLength >= 275)
            return;
        // A pair that repeats the previous entry in the same order is not recorded twice in a row.
        if(chainLength > 0 && actor == moveTable[chainLength - 1][0] && actor1 == moveTable[chainLength - 1][1])
            return;
        moveTable[chainLength][0] = actor;
        moveTable[chainLength][1] = actor1;
        chainLength++;
    }

    /**
     * Recomputes the pocket mask before the per-turn masks and counters are zeroed.
     */
    private static void resetTurnState() {
        updatePocketMask();
        bonusDone = false;
        mask1 = 0;
        mask2 = 0;
        hitCount3 = 0;
    }

    private static void restartLevel()
    {
                if(!awaitingInput)
                {
                    phase = 1;
                    activePlayer = 0;
                    offsetX = 0;
                    for(Actor actor = actorHead; actor != null; actor = actor.next)
                        actor.reset();
                } else
                {
                    awaitingInput = false;
                }
                GameLogic.enabled = false;
                GameLogic.clear();
                clearLog();
                flags2[0] = false;
                flags2[0] = false;
                // phaseId 56 is the phase initNewGame sets. In that phase retries, combo and
                // counters carry over a restart.
                if(phaseId != 56)
                {
                    blocked = false;
                    hidden = false;
                    retries = 0;
                    comboActive2 = false;
                    comboTimer2 = 0;
                    counterA = 0;
                    counterB = 0;
                }
                for(int k = 0; k < 4; k++)
                {
                    scoreTable[0][k] = 0;
                    scoreTable[1][k] = 0;
                }

                decayBalls();
                layerStates[0] = 0;
                layerStates[1] = 0;
                cameraZoom = 131072;
                setVectorXY(cueDirection, 0, 16384);
                aimAtAngle(0);
                updateActors();
                cursorState = 0;
                resetTurnState();
                // Side panel x positions follow offsetX; both sit at y 273.
                boardPositions[0][0] = (offsetX - 90) + 3;
                boardPositions[0][1] = 273;
                boardPositions[1][0] = offsetX + 211;
                boardPositions[1][1] = 273;
                buttonStates[0] = 0;
                buttonStates[1] = 0;
                buttonPositions[0][0] = 74;
                buttonPositions[0][1] = 22;
                buttonPositions[1][0] = 154;
                buttonPositions[1][1] = 22;
                busy = false;
                dragStartX = 0;
                dragStartY = 0;
                updateEnemies(true, false);
                GameLogic.refresh();
    }

    private static void initNewGame() {
        clearLog();
        retries = 0;
        // Difficulties 0 to 2 start the combo timer at 17, and 3 and 4 start it at 1. Other values
        // leave it unchanged.
        switch(difficulty3) {
            case 0:
            case 1:
            case 2:
                comboTimer2 = 17;
                break;

            case 3:
            case 4:
                comboTimer2 = 1;
                break;

            default:
                break;
        }
        chapter = 0;
        comboCount = 0;
        cpuMode = true;
        gameMode = 21;
        mode = 5;
        phaseId = 56;
        cursorState2[0] = -1;
        cursorState2[1] = 0;
        activePlayer = 0;
        lastSide = 1;
        fireReady = false;
        lockMode = false;
        busy = false;
        dragStartX = 0;
        dragStartY = 0;
    }

    private static boolean promptSave() {
        // Slot field 4 values 1 and 3 mark a slot that skips this prompt, as does matchType 2. A
        // value of 4 is reset to 0 here.
        int gui = slotData[selectedSlot][4];
        boolean flag = gui == 1 || gui == 3;
        if(matchType != 2 && !flag)
        {
            if(gui == 4)
                slotData[selectedSlot][4] = 0;
            boolean bsc = awaitingInput2;
            if(bsc)
            {
                if(GameLogic.saveState == 1) {
                    GameLogic.resume();
                } else {
                    GameLogic.showPrompt(21, 94, true);
                }
                // A true result means GameLogic has taken over the flow, and the caller must stop.
                return true;
            }
        }
        return false;
    }

    private static void reloadLevel() {
        clearLog();
        if(promptSave())
            return;
        int gui = slotData[selectedSlot][4];
        boolean flag = gui == 1 || gui == 3;
        busy = false;
        dragStartX = 0;
        dragStartY = 0;
        layerVisible[lastProfileSlot[1]] = false;
        if(!awaitingInput)
        {
            phase = 1;
            activePlayer = 0;
            offsetX = 0;
            for(Actor actor = actorHead; actor != null; actor = actor.next)
                actor.reset();

        } else
        {
            awaitingInput = false;
        }
        activePlayer = 1;
        lastSide = 0;
        useDefaultTable();
        // The default table is loaded first, so that a slot without a saved table still has valid
        // data.
        if(hasSavedTable(selectedSlot))
        {
            useSavedTable();
        }
        loadProfile(lastProfileSlot[1]);
        // Slots marked 1 or 3 resume with player 0 on choice screen 63. Others take the game mode
        // stored in the slot and go to screen 92.
        if(flag)
        {
            activePlayer = 0;
            lastSide = 1;
            gameMode = 3;
            choiceIdx = GameLogic.nextChoice();
            introDone = true;
            nextScreen = 63;
        } else
        {
            mode = 1;
            gameMode = slotData[selectedSlot][2];
            nextScreen = 92;
        }
        GameLogic.refresh();
    }

}
