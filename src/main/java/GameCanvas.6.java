import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    static byte[][] spriteData;
    public static Player[] sounds = new Player[25];
    static int prevKeys;
    static int keyState;
    static int currentKey;
    static int fireMask;
    static int[] glyphOffsets;
    static int scrollY2;
    public static Sprite fontLarge;
    public static Sprite buttonSprite;
    public static int cursorX;
    public static int cursorY;
    public static int cursorState;
    public static int effectX;
    public static int effectY;
    static Sprite arrowSprite;
    static Sprite markerSprite;
    static int currentLevel;
    static int lastResult;
    static int turnCount;
    static boolean aiEnabled;
    static int[] timers;
    static Actor[] actorList;
    static int ballSlot;
    static int hitSlot;
    static int bestSlot;
    static int fadeStep;
    public static int[] highScores;
    public static int frameCount;
    static int gameMode;
    static int selectedSlot;
    static String[] highScoreNames;
    static int[][] highScoreValues;
    static boolean doneB;
    static byte moveDir;
    static boolean dirtyFlag;
    static int[] cameraPos;
    static boolean hidden;
    static int dragStartX;
    static int dragStartY;
    static boolean cueReady;
    static int[] cueDirection;
    static int cameraZoom;
    static Actor cueBall;
    static Sprite cueSprite;
    static Sprite tableSprite;
    static int[] holdTime;
    static boolean[] itemFlags;
    static Sprite cardPanel;
    static boolean clipEnabled;
    static int[] clipRect;
    static int chainLength;
    static int difficulty3;
    static int comboTimer2;
    static boolean comboActive2;
    static boolean configLoaded;
    static boolean settingsDirty;
    static int colorMask;
    static boolean confirmLocked;
    static int activePlayer;
    static boolean allowFire;
    static int bonusBase;
    static int cashLow;
    static int cashHigh;
    static int[][] pickTable;
    static Actor[] actors;
    static int[][] sortedBalls;
    static int sortedCount;
    static int sortedIndex;
    static boolean drawBoard;
    static long lastInputTime2;
    static boolean inputLocked;
    static int offsetX;
    static int offsetY;
    public static Sprite[] fonts;
    static int[][] slotData;
    static StringBuffer[][] buffers;
    public static boolean isRegistered;
    public static boolean powerOverflow;
    public static int clipX2;
    public static int clipY2;
    public static int clipW;
    public static int clipH;
    public static int itemX;
    public static int itemOffset;
    public static int itemW;
    public static int itemH;
    public static int footerTextId;
    public static int promptTop;
    static Sprite backdropA;
    static Sprite backdropB;
    static Sprite[] sprites;
    static short[] dialogGlyphs;
    static Sprite layerX;
    static Sprite layerY;
    public static int[] itemIds;
    public static int currentSlot;
    static int actionId;
    static Graphics backBuffer;
    static long now;
    static Random random;
    public static int activeTarget;
    static int openCount;
    public static boolean ghostMode;
    public static boolean demoMode;
    static int humanPlayer;

    // Record 6 holds a flag byte followed by little-endian ints
    private static boolean loadSettings() {
        // With no record 6, defaults are applied and false tells the caller nothing was loaded.
        if (!recordExists(6)) {
            drawBoard = true;
            configLoaded = true;
            return false;
        }
        settingsDirty = false;
        byte[] bytes;
        // Each setting below is a 4-byte little-endian int; e.g. bytes 1..4 = 01 02 00 00 give
        // selectedSlot = 1 + (2 << 8) = 513. The record must hold at least 29 bytes or an index
        // throws.
        byte flagByte = (bytes = loadRecord(6))[0];
        drawBoard = (flagByte & 1) != 0;
        configLoaded = (flagByte & 2) != 0;
        selectedSlot = (bytes[1] & 0xff) + ((bytes[2] & 0xff) << 8) + ((bytes[3] & 0xff) << 16) + ((bytes[4] & 0xff) << 24);
        GameLogic.hasAdvance = (bytes[5] & 0xff) + ((bytes[6] & 0xff) << 8) + ((bytes[7] & 0xff) << 16) + ((bytes[8] & 0xff) << 24);
        colorMask = (bytes[9] & 0xff) + ((bytes[10] & 0xff) << 8) + ((bytes[11] & 0xff) << 16) + ((bytes[12] & 0xff) << 24);
        // Boolean settings are true only when the stored int is exactly 1; any other value reads
        // as false.
        isRegistered = (bytes[13] & 0xff) + ((bytes[14] & 0xff) << 8) + ((bytes[15] & 0xff) << 16) + ((bytes[16] & 0xff) << 24) == 1;
        GameLogic.centerMenu = (bytes[17] & 0xff) + ((bytes[18] & 0xff) << 8) + ((bytes[19] & 0xff) << 16) + ((bytes[20] & 0xff) << 24) == 1;
        demoMode = (bytes[21] & 0xff) + ((bytes[22] & 0xff) << 8) + ((bytes[23] & 0xff) << 16) + ((bytes[24] & 0xff) << 24) == 1;
        confirmLocked = (bytes[25] & 0xff) + ((bytes[26] & 0xff) << 8) + ((bytes[27] & 0xff) << 16) + ((bytes[28] & 0xff) << 24) == 1;
        return true;
    }

    private static void jitterBalls() {
        // Walks the linked list from the cue ball and stops at the first actor numbered above 15,
        // so only the leading run of balls is jittered.
        for (Actor ball = cueBall; ball != null && ball.number <= 15; ball = ball.next) {
            // random & 0x28 keeps only bits 3 and 5, so the raw value is 0, 8, 32 or 40; the
            // 163/16384 factor scales it to about 0, 0.08, 0.32 or 0.40 before the push.
            ball.push(0, (int)(163L * ((random.nextInt() & 0x28) << 14) >> 14));
            ball.push((int)(163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
        }
    }

    private static void decayBalls() {
        // Unlike jitterBalls, this visits every actor in the list regardless of number.
        for (Actor ball = cueBall; ball != null; ball = ball.next) {
            ball.advance(5);
        }
    }

    // Sets the active player's target ball masks
    private static void updatePocketMask() {
        if (openCount > 0) {
            // 65534 sets bits 1..15 (every ball but bit 0); 4128768 sets bits 16..21. Which group
            // applies depends on whether activeTarget is below 16.
            if (activeTarget < 16) {
                // Each player owns four consecutive entries of timers, starting at activePlayer *
                // 4; entries 0 and 1 are the target masks read by resetShot and sortBallsByAngle.
                timers[(activePlayer << 2) + 0] = 65534;
                timers[(activePlayer << 2) + 1] = 65534;
                return;
            }
            timers[(activePlayer << 2) + 0] = 4128768;
            timers[(activePlayer << 2) + 1] = 4128768;
            return;
        } else if (activeTarget == 22) {
            timers[(activePlayer << 2) + 0] = 4128768;
            timers[(activePlayer << 2) + 1] = 4128768;
            return;
        } else {
            // A single-target mask; activeTarget must stay below 32 or the shift wraps.
            timers[(activePlayer << 2) + 0] = 1 << activeTarget;
            timers[(activePlayer << 2) + 1] = 1 << activeTarget;
            return;
        }
    }

    private static void applyCueStrike(Actor target, boolean flag) {
        if (!flag) {
            new StringBuffer().append("m_nScreenPosX: ").append(cueBall.screenX).toString();
            new StringBuffer().append("m_nScreenPosY: ").append(cueBall.screenY).toString();
            new StringBuffer().append("m_fPower_Effective: ").append(dragStartX).toString();
            new StringBuffer().append("m_cueTargetDirection[0]: ").append(cueDirection[0]).toString();
            new StringBuffer().append("m_cueTargetDirection[1]: ").append(cueDirection[1]).toString();
            new StringBuffer().append("english[0]: ").append(cameraPos[0]).toString();
            new StringBuffer().append("english[1]: ").append(cameraPos[1]).toString();
        }
        // Power is in 14-bit fixed point (16384 = 1.0); a forced strike uses full power. The +1638
        // (about 0.1) floor means even a zero drag gives some speed, and a dragged shot reaching
        // 1.0 or more sets powerOverflow.
        int power = (flag ? 16384 : dragStartX) + 1638;
        if (!flag && power >= 16384) {
            powerOverflow = true;
        } else
            powerOverflow = false;
        int[] english = cameraPos;
        normalizeVector(cueDirection);
        assignVector(target.direction, cueDirection);
        // 4915200 / 16384 = 300, so full power 16384 + 1638 gives a speed of about 5411100.
        target.speed = (int)(power * 4915200L >> 14);
        doneB = false;
        // When dirtyFlag is set and english stays within 262144 (length 4.0 squared in 14-bit
        // fixed point... i.e. about 4.0), the shot becomes a lift shot and no spin is applied;
        // doneB marks that path.
        if (dirtyFlag && vectorLengthSquared(english) <= 262144) {
            // Lift is 1500 times power minus 0.75, so powers below 12288 give negative lift.
            // liftDecay is a third of it.
            int spin = 1500 * ((power - 12288) * 1) >> 14;
            target.lift = spin;
            target.liftDecay = spin / 3;
            doneB = true;
            return;
        }
        // English is divided by its maximum length 180224 (11.0 in fixed point) giving a -1..1
        // ratio; the Y axis is negated so offset up produces positive spin.
        int spinY = (int)(((long) -english[1] << 28) / 180224L >> 14);
        int spinX = (int)(((long) english[0] << 28) / 180224L >> 14);
        assignVector(target.spin, cueDirection);
        if (ghostMode) {
            spinY = 0;
        }
        // Strong backspin with little side offset is scaled down by power on the dirtyFlag path,
        // so weak shots draw back less.
        if (dirtyFlag && spinY < -13107 && Math.abs(spinX) <= 4096) {
            spinY = spinY * power / 16384;
        }
        // 3407872 / 16384 = 208, the spin gain applied to the normalized ratio.
        scaleVector(target.spin, (int)(spinY * 3407872L >> 14));
        if (dirtyFlag) {
            int[] offset;
            // The side-spin offset is the aim direction turned 90 degrees, scaled by the side
            // ratio and subtracted from the spin vector.
            assignVector(offset = new int[2], cueDirection);
            rotate90(offset);
            scaleVector(offset, (int)(spinX * 3407872L >> 14));
            subtractVector(target.spin, offset);
            return;
        } else {
            scaleVector(target.spin, power);
            target.sideSpin = (int)((long)power * spinX >> 14);
            return;
        }
    }

    private static void aimAtAngle(int angle) {
        rotateVector(cueDirection, angle);
        // A negative index makes the next cycleTarget rebuild its position from the current aim
        // angle.
        sortedIndex = -1;
        aimAtTarget();
    }

    private static void aimAtTarget() {
        if (comboTimer2 > 0) {
            Actor target = actors[comboTimer2];
            // A simulated full-power strike on the cue ball's shadow is used to test whether the
            // target can be reached before aim is snapped to it.
            applyCueStrike(cueBall.shadow, true);
            // pathDistance returns Integer.MAX_VALUE when no path is found, so anything smaller
            // means the target is reachable.
            comboActive2 = Actor.pathDistance(Integer.MAX_VALUE, actors[0].shadow, target) < Integer.MAX_VALUE;
            if (!comboActive2 && difficulty3 == 2) {
                comboActive2 = Actor.pathDistance(Integer.MAX_VALUE, actors[0].shadow, actors[16]) < Integer.MAX_VALUE;
                if (comboActive2) {
                    target = actors[16];
                }
            }
            if (comboActive2) {
                Actor aim = difficulty3 == 4 ? actors[17] : target;
                setVectorXY(cueDirection, aim.posX - cueBall.posX, aim.posY - cueBall.posY);
                return;
            }
        }
    }

    private static void cycleTarget(int step) {
        // With no eligible balls the aim is left unchanged and the modulo below is never reached
        // with a zero divisor.
        if (sortedCount <= 0) {
            return;
        }
        if (sortedIndex < 0) {
            int angle = atan2Fixed(cueDirection[1], cueDirection[0]);
            sortedIndex = -1;
            // Finds the first ball whose angle is not below the current aim. For stepping forward
            // the later decrement undoes the step so that ball is the one selected.
            while (angle > sortedBalls[++sortedIndex][0] && sortedIndex < sortedCount) {}
            sortedIndex += step;
            if (step > 0) {
                sortedIndex--;
            }
        }
        else {
            sortedIndex += step;
        }
        // Adding sortedCount before the modulo keeps the index non-negative when stepping back
        // from 0.
        sortedIndex = (sortedIndex + sortedCount) % sortedCount;
        Actor target = actors[sortedBalls[sortedIndex][1]];
        setVectorXY(cueDirection, target.posX - cueBall.posX, target.posY - cueBall.posY);
        if (comboTimer2 > 0) {
            comboActive2 = (target = actors[difficulty3 == 4 ? 3 : comboTimer2]).number == sortedBalls[sortedIndex][1];
        }
    }

    private static void sortBallsByAngle() {
        sortedCount = 0;
        sortedIndex = -1;
        for (int index = 0; index < 22; index++) {
            Actor ball;
            // Only unpocketed balls in the active player's second mask are listed, each with its
            // angle from the cue ball; sortedBalls has room for 21 because the cue ball is
            // excluded from the 22 actors.
            if (!(ball = actors[index]).pocketed && ball != cueBall && (timers[(activePlayer << 2) + 1] & 1 << ball.number) != 0) {
                int angle = atan2Fixed(ball.posY - cueBall.posY, ball.posX - cueBall.posX);
                sortedBalls[sortedCount][1] = index;
                sortedBalls[sortedCount][0] = angle;
                sortedCount++;
            }
        }
        // Selection sort by angle ascending; the rows are swapped as whole arrays so index and
        // angle stay paired.
        for (int index = 0; index < sortedCount; index++) {
            int minIndex = index;
            for (int other = index + 1; other < sortedCount; other++) {
                if (sortedBalls[other][0] < sortedBalls[minIndex][0]) {
                    minIndex = other;
                }
            }
            int[] swap = sortedBalls[index];
            sortedBalls[index] = sortedBalls[minIndex];
            sortedBalls[minIndex] = swap;
        }
    }

    static {
        cursorState = -2;
        timers = new int[8];
        highScores = new int[8];
        selectedSlot = -1;
        cameraPos = makeVector(0, 0);
        cueReady = true;
        cueDirection = makeVector(0, 0);
        // 131072 is 8.0 in the 14-bit fixed-point format used throughout.
        cameraZoom = 131072;
        holdTime = new int[2];
        itemFlags = new boolean[2];
        clipRect = new int[4];
        colorMask = 519;
        sortedBalls = new int[21][2];
        drawBoard = true;
        offsetX = 90 - ((GameCanvas)null).activePlayer * 90;
        offsetY = 10;
        slotData = new int[3][16];
        buffers = new StringBuffer[3][1];
    }

    private static void addEnglish(int dx, int dy) {
        cameraPos[0] += dx;
        cameraPos[1] += dy;
        int length;
        // English is clamped to length 180224 (11.0) by rescaling, keeping its direction; e.g. a
        // length of 360448 is halved.
        if ((length = vectorLength(cameraPos)) > 180224) {
            scaleVector(cameraPos, 180224);
            divideVector(cameraPos, length);
        }
        requestRedraw(true);
    }

    private static void resetShot() {
        chainLength = 0;
        cameraZoom = 131072;
        aimAtAngle(0);
        setVectorXY(cameraPos, 0, 0);
        dirtyFlag = false;
        dragStartX = 0;
        dragStartY = 0;
        cueReady = true;
        byte candidates = 0;
        byte lastIndex = 0;
        if (allowFire && (gameMode == 0 || gameMode == 1)) {
            // Counting stops after two candidates since only the single-candidate case matters;
            // moveDir then holds that ball's index, otherwise 0.
            for (int index = 1; index < 22 && candidates <= 1; index++) {
                if (!actors[index].pocketed && (timers[(activePlayer << 2) + 0] & 1 << actors[index].number) != 0) {
                    candidates++;
                    lastIndex = (byte)index;
                }
            }
            if (candidates == 1) {
                moveDir = lastIndex;
                return;
            } else {
                moveDir = 0;
                return;
            }
        } else
            return;
    }

    private static boolean isNewPress(int key) {
        // A key counts when just pressed, or while held once 300 ms have passed since the last
        // input, giving key repeat.
        if ((keyState & ~prevKeys & key) == 0 && ((keyState & key) == 0 || lastInputTime2 + 300L >= now))
            return false;
        return true;
    }

    private static boolean isReleased() {
        // Returns true on a new press of any non-fire key, or after more than 1 second with no
        // input.
        if ((keyState & ~prevKeys) != 0 && (currentKey & fireMask) == 0 || now - lastInputTime2 > 1000L)
            return true;
        return false;
    }

    private static boolean isPointerActive(int pointer) {
        // Pointer 1 maps to slot 0; every other value maps to slot 1.
        int slot = 1 == pointer ? 0 : 1;
        return itemFlags[slot];
    }

    /**
     * The parameters are in y, x order: x goes to slot 0 and y to slot 1, and -1 clears a slot.
     */
    public static void setPointerPos(int y, int x) {
        if (x != -1) {
            holdTime[0] = x;
            itemFlags[0] = true;
        }
        else {
            itemFlags[0] = false;
        }
        if (y != -1) {
            holdTime[1] = y;
            itemFlags[1] = true;
        }
        else {
            itemFlags[1] = false;
        }
    }

    private static void clearPointer(int pointer) {
        itemFlags[pointer] = false;
    }

    private static void paintPanels(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int index = 0; index < 3; index++) {
            setLayoutValue(2, 4, index, 0);
        }
        setLayoutValue(2, 4, humanPlayer, 1);
        drawLayoutAt(graphics, 4, 0, 0);
        for (int index = 0; index < 3; index++) {
            paintPlayerPanel(graphics, index);
        }
    }

    private static void paintPlayerPanel(Graphics graphics, int slot) {
        graphics.setClip(0, 0, 240, 320);
        int baseX = getLayoutValue(4, 4, slot);
        int baseY = getLayoutValue(5, 4, slot);
        Sprite icon = null;
        int iconFrame = 0;
        String label = "";
        int labelMode = 1;
        switch (slotData[slot][0]) {
            case 0: {
                iconFrame = 1;
                showImage(10, false);
                icon = cardPanel;
                int labelId;
                label = readStringEntry(labelId = actionId == 53 ? 475 : 474);
                labelMode = 0;
                break;
            }
            case 2:
            case 3:
            case 4:
            case 10: {
                label = buffers[slot][0].toString().toUpperCase();
                labelMode = 1;
                icon = sprites[slotData[slot][1]];
                iconFrame = 3;
                break;
            }
        }
        setLayoutValue(1, 36, 0, slot == humanPlayer ? 23 : 18);
        setLayoutValue(1, 36, 1, slot == humanPlayer ? 21 : 22);
        setLayoutValue(2, 36, 2, slot == humanPlayer ? 1 : 0);
        setLayoutValue(8, 36, 100, labelMode);
        setLayoutValue(8, 36, 101, labelMode);
        setLayoutValue(8, 36, 102, labelMode);
        drawLayoutAt(graphics, 36, baseX, baseY);
        int textX = baseX + getLayoutValue(4, 36, 2);
        int textY = baseY + getLayoutValue(5, 36, 2);
        int fontIndex = slot == humanPlayer ? 0 : 1;
        fonts[4].setPalette(fontIndex);
        fonts[4].drawString(graphics, label, textX, textY, 0);
        if (labelMode == 1) {
            // The rating shown gains one extra step once at least one bit is set, e.g. 3 bits show
            // as 4.
            int bits = bitCount(slotData[slot][10]);
            int winChance = computeWinChance(slot);
            GameLogic.drawRating(baseX + getLayoutValue(4, 36, 3), baseY + getLayoutValue(5, 36, 3), bits >= 1 ? 1 + bits : bits);
            fonts[5].setPalette(1);
            int priceX = baseX + getLayoutValue(4, 36, 4);
            int priceY = baseY + getLayoutValue(5, 36, 4);
            String priceText = formatWithNumber(readStringEntry(389), slotData[slot][3], false);
            fonts[5].drawString(graphics, priceText, priceX, priceY, 24);
            int chanceX = baseX + getLayoutValue(4, 36, 5);
            int chanceY = baseY + getLayoutValue(5, 36, 5);
            String chanceText = new StringBuffer().append(winChance).append("%").toString();
            fonts[5].drawString(graphics, chanceText, chanceX, chanceY, 24);
        }
        GameLogic.paintFrameOverlay(graphics, baseX, baseY, 36, 1);
        int iconX = baseX + getLayoutValue(4, 36, 0);
        int iconY = baseY + getLayoutValue(5, 36, 0);
        if (icon != null) {
            icon.drawFrame(graphics, iconFrame, iconX, iconY, 0);
        }
    }

    private static int computeWinChance(int slot) {
        int bits = bitCount(slotData[slot][10]);
        int extra = bitCount(slotData[slot][14]);
        int base;
        // Each bit of word 10 is worth 7 points, with a 7-point bonus when exactly 9 are set; word
        // 14 adds one point per bit and the total is capped at 100, e.g. 9 bits and 5 extra give
        // 63 + 7 + 5 = 75.
        if (bits != 9) {
            base = bits * 7;
        } else {
            base = bits * 7 + 7;
        }
        int total;
        if ((total = base + extra) > 100) {
            total = 100;
        }
        return total;
    }

    private static void paintItemRow(Graphics graphics, int x, int y, int index, int mode) {
        // Line spacing derived from the row index; e.g. index 21 gives (16 / 4) - 1 = 3.
        int halfRow = (index - 5) / 4 - 1;
        int clipTop = clipY2;
        int clipHeight = itemH;
        if (y + itemOffset > clipTop) {
            clipTop = y + itemOffset;
        }
        if (y + itemOffset + itemH > clipY2 + clipH) {
            clipHeight = itemH;
        }
        // The clip is trimmed so the icon never draws outside the list area when the row is partly
        // scrolled off the top or bottom.
        if (y + itemOffset < clipY2) {
            clipHeight = itemH - (clipY2 - (y + itemOffset));
        } else if (clipHeight + clipTop >= clipY2 + clipH) {
            clipHeight = clipY2 + clipH - clipTop;
        }
        graphics.setClip(itemX, clipTop, itemW, clipHeight);
        int iconX;
        int iconY;
        sprites[highScoreValues[mode][0] & 0xffff].drawFrame(graphics, 3, iconX = x + itemX, (iconY = y + (index - itemOffset)) - -4, 0);
        // The list clip is restored before text drawing so the text is not limited to the icon's
        // clip.
        graphics.setClip(clipX2, clipY2, clipW, clipH);
        iconY += 0;
        fonts[5].setPalette(0);
        Sprite font = fonts[5];
        String nameText = new StringBuffer().append(readStringEntry(308).trim()).append(" ").append(highScoreValues[mode][2]).append("%").toString();
        iconX += 80;
        iconY -= 12;
        font.drawString(graphics, nameText, iconX, iconY, 0);
        String costLabel = new StringBuffer().append(readStringEntry(306).trim()).append(" ").toString();
        int lineY;
        fonts[5].drawString(graphics, costLabel, iconX, lineY = iconY - halfRow, 0);
        fonts[5].measureString(costLabel);
        int costOffset = Sprite.stringWidth;
        fonts[5].setPalette(1);
        fonts[5].drawString(graphics, new StringBuffer().append("$").append(highScoreValues[mode][1]).toString(), iconX + costOffset, lineY + 0, 0);
        fonts[5].setPalette(0);
        int nextY;
        fonts[5].drawString(graphics, new StringBuffer().append(readStringEntry(194).trim()).append(" ").append(highScoreNames[mode].toUpperCase()).toString(), iconX, nextY = lineY - halfRow, 0);
        fonts[5].drawString(graphics, new StringBuffer().append(readStringEntry(307).trim()).append(" ").append(readStringEntry(309 + mode)).toString(), iconX, nextY - halfRow, 0);
    }

    private static void paintPrizeInfo(Graphics graphics) {
        int rowIndex = slotData[selectedSlot][12];
        // The prize panel is drawn only when the slot's amount reaches the first prize in its
        // pickTable row.
        if (slotData[selectedSlot][3] >= pickTable[rowIndex][0]) {
            int[] prizes = {pickTable[rowIndex][0], pickTable[rowIndex][1], slotData[selectedSlot][3]};
            int otherFlag = bonusBase == cashHigh ? 0 : 1;
            setLayoutValue(2, 15, 200, bonusBase == cashLow ? 0 : 1);
            setLayoutValue(2, 15, 201, otherFlag);
            graphics.setClip(0, 0, 240, 320);
            drawLayoutAt(graphics, 15, 0, 0);
            int headX = getLayoutValue(4, 15, 10);
            int headY = getLayoutValue(5, 15, 10);
            fonts[4].setPalette(0);
            fonts[4].drawString(graphics, new StringBuffer().append("$ ").append(bonusBase).toString(), headX, headY, 17);
            fonts[5].setPalette(1);
            for (int index = 0; index < 3; index++) {
                String prizeText = new StringBuffer().append("$ ").append(prizes[index]).toString();
                int rowX = getLayoutValue(4, 15, index);
                int rowY = getLayoutValue(5, 15, index);
                fonts[5].drawString(graphics, prizeText, rowX, rowY, 24);
            }
        }
    }

    // Step size grows with the current amount
    private static void changeBonusBase(int amount) {
        // E.g. from 100 a step of +1 gives 110, from 400 gives 425, from 800 gives 850, and above
        // 1000 steps are 100.
        if (bonusBase <= 100) {
            bonusBase += amount * 10;
            return;
        }
        if (bonusBase <= 500) {
            bonusBase += amount * 25;
            return;
        }
        if (bonusBase <= 1000) {
            bonusBase += amount * 50;
            return;
        }
        bonusBase += amount * 100;
    }

    private static void paintLayers(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        layerX.drawFrame(graphics, 0, offsetX, offsetY + 0, 0);
        backBuffer.setColor(11328443);
        layerY.drawFrame(graphics, 0, offsetX + 13, 252, 0);
    }

    private static void paintBackdrops() {
        if (backdropA != null) {
            backBuffer.setClip(0, 0, 240, 320);
            backdropA.drawFrame(backBuffer, 0, offsetX - 90, 0, 0);
            backdropB.drawFrame(backBuffer, 0, offsetX - 90, 0, 0);
            paintLayers(backBuffer);
        }
    }

    private static void requestRedraw(boolean redraw) {
        // The flag asks paintScreen to repaint once; most branches clear it after acting on it.
        inputLocked = redraw;
        paintScreen();
    }

    public static void paintScreen() {
        switch (itemIds[currentSlot]) {
            default: {
                if (inputLocked) {
                    inputLocked = false;
                    paintBackdrops();
                    break;
                }
                break;
            }

            case 1:
            case 36:
            case 38:
            case 64:
            case 66:
            case 87: {
                // Screen 1, and screen 87 while no menu is open, get the whole back buffer cleared
                // to black instead of a partial repaint.
                if (87 == itemIds[currentSlot] && !GameLogic.menuOpen || 1 == itemIds[currentSlot]) {
                    if (inputLocked) {
                        backBuffer.setColor(0);
                        inputLocked = false;
                        backBuffer.setClip(0, 0, 240, 320);
                        backBuffer.fillRect(0, 0, 240, 320);
                        break;
                    } else {
                        return;
                    }
                }
                if (inputLocked) {
                    inputLocked = false;
                    if (clipEnabled) {
                        backBuffer.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                        return;
                    } else {
                        backBuffer.setClip(0, 0, 240, 320);
                        break;
                    }
                }
                break;
            }

            case 32:
            case 33:
            case 85:
            case 86: {
                return;
            }

            case 52: {
                return;
            }

            case 34: {
                return;
            }

            case 53:
            case 196: {
                paintPanels(backBuffer);
                return;
            }

            case 67:
            case 74:
            case 80:
            case 89: {
                inputLocked = false;
                if (clipEnabled) {
                    backBuffer.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    return;
                } else {
                    backBuffer.setClip(0, 0, 240, 320);
                    return;
                }
            }

            case 68:
            case 84:
            case 92: {
                backBuffer.setClip(0, 0, 240, 320);
                GameLogic.paintOverlay(backBuffer);
                break;
            }

            case 69:
            case 70:
            case 90:
            case 93: {
                paintLayout(backBuffer);
                return;
            }

            case 95: {
                backBuffer.setClip(0, 0, 240, 320);
                drawLayoutAt(backBuffer, 42, 0, 0);
                int x1 = getLayoutValue(4, 42, 0);
                int y1 = getLayoutValue(5, 42, 0);
                int x2 = getLayoutValue(6, 42, 0);
                int y2 = getLayoutValue(7, 42, 0);
                fonts[4].setPalette(1);
                String promptText = readStringEntry(promptTop);
                dialogGlyphs = fonts[4].wrapText(promptText, x2, 0);
                fonts[4].drawWrappedText(backBuffer, promptText, dialogGlyphs, x1 + (x2 >> 1), y1 + (y2 >> 1), 0, -1, 3);
                fonts[3].drawString(backBuffer, readStringEntry(footerTextId), getLayoutValue(4, 42, 10), getLayoutValue(5, 42, 10), 0);
                break;
            }

            case 91: {
                return;
            }

            case 76: {
                return;
            }

            case 77:
            case 78:
            case 79: {
                return;
            }

            case 88: {
                AppConfig.paint(backBuffer);
                break;
            }

            case 83: {
                return;
            }

            case 81: {
                return;
            }
        }
    }

    private static void paintTableView(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawLayoutAt(graphics, 34, 0, 0);
        int baseX = getLayoutValue(4, 34, 0);
        int baseY = getLayoutValue(5, 34, 0);
        tableSprite.drawFrame(graphics, 0, baseX, baseY, 0);
        paintSpinOverlay(graphics, baseX, baseY);
        // English is shown as a marker offset in whole pixels from the table centre, taking the
        // integer part of the fixed-point value.
        int dx = cameraPos[0] >> 14;
        int dy = cameraPos[1] >> 14;
        graphics.setColor(31886);
        graphics.fillArc(baseX - 3 + dx, baseY - 3 + dy, 7, 7, 0, 360);
        int frame;
        if (dirtyFlag) {
            frame = 1;
        } else {
            frame = 0;
        }
        cueSprite.drawFrame(graphics, frame, baseX + dx, baseY + dy, 0);
        if (!hidden) {
            String hint = readStringEntry(dirtyFlag ? 367 : 366);
            int hintX = getLayoutValue(4, 34, 1);
            int hintY = getLayoutValue(5, 34, 1);
            fonts[5].setPalette(1);
            fonts[5].drawString(graphics, hint, hintX, hintY, 8);
        }
        int titleX = getLayoutValue(4, 34, 2);
        int titleY = getLayoutValue(5, 34, 2);
        fonts[5].setPalette(0);
        fonts[5].drawString(graphics, readStringEntry(368).toUpperCase(), titleX, titleY, 3);
    }
}
