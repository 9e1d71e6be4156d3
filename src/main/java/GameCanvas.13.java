import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static byte[][] spriteData;
    public static int screenId;
    static int prevKeys;
    static int keyState;
    static int releasedKeys;
    static int heldKey;
    static int keyRepeat;
    static boolean paused;
    static int[] slotValues = new int[16];
    static long lastKeyTime = -1L;
    static int[] glyphOffsets;
    static int[] glyphWidths;
    static Actor actorHead = null;
    static Actor cursorSprite4 = null;
    static int[] layoutValues = null;
    static int viewX;
    static int viewY;
    public static int frameCount;
    static Actor playerActor;
    static int tileCols;
    static int tileRows;
    static boolean soundEnabled;
    static int menuLeft;
    static int menuTop;
    static int menuWidth;
    static int menuHeight;
    static boolean awaitingConfirm;
    static int gameMode;
    static int dialogIndex;
    static int selectedSlot = -1;
    static SpriteSheet slotCardBackground;
    static int[] holdTime = new int[2];
    static boolean[] itemFlags = new boolean[2];
    static SpriteSheet cursorSprite2;
    static SpriteSheet cancelSprite;
    static SpriteSheet cachedMenu;
    static String hintText;
    static int hintType;
    static int[] slotIndices = new int[3];
    static boolean[] slotSelected = new boolean[3];
    static int lastInputTime;
    static int coinCount;
    static boolean cyclic;
    static int selectedIndex;
    static String messageText;
    static short[] messageGlyphs;
    static int messageX;
    static int messageY;
    static int[] stepHeights;
    static int[] stepWidths;
    static int fontSize;
    static int messageWidth;
    static boolean canScrollDown;
    static boolean canScrollUp;
    static boolean hintsDisabled;
    static int resumePoint;
    static boolean introDone;
    static int[] keyMap = new int[33];
    public static SpriteSheet[] fonts;
    static int[][] slotData = new int[3][16];
    public static String dialogText;
    public static int dialogSpeed;
    static short[] dialogGlyphs;
    static AnimatedSprite slotCursor;
    public static int[] itemIds;
    public static int currentSlot;
    static int actionId;
    static boolean toggleFlag;
    static int flagBits;
    public static int baseOffset;
    public static int listX;
    public static int listBaseY;
    public static int choiceIndex;
    public static int rowOffset;
    public static boolean dirty2;
    static byte[][] glyphBytes;
    static short[][] glyphTables;
    public static int tabIndex;
    public static int labelOffset;
    public static int hudX;
    public static int hudY;

    private static void drawPlayerHead(int stageIndex, int hintX, int hintY, Graphics g) {
        g.setColor(0xCCF2BD);
        g.setClip(0, 0, 240, 320);

        if (hintType == 0) {
            // the bubble grows with the stage index
            switch (stageIndex) {
                case 2:
                case 3:
                    g.fillArc(hintX - 50, hintY - 10, 55, 40, 0, 360);
                case 1:
                    g.fillArc(hintX - 5, hintY + 25, 10, 8, 0, 360);
                case 0:
                    g.fillArc(hintX + 10, hintY + 30, 5, 4, 0, 360);
                    break;
                default:
                    break;
            }
            return;
        }

        if (hintType == 1) {
            g.setColor(0xCCF2BD);
            g.fillArc(hintX - 50, hintY - 10, 55, 40, 0, 360);
            g.fillArc(hintX - 5, hintY + 25, 10, 8, 0, 360);
            g.fillArc(hintX + 10, hintY + 30, 5, 4, 0, 360);

            g.setColor(0);
            // The number of dots runs 1 to 3, repeating every three stages. For example, stage 4
            // gives 4 % 3 + 1 = 2 dots.
            for (int i = 0; i <= (stageIndex % 3); i++)
                g.fillArc(hintX - 31 + (i * 8), hintY + 10, 4, 4, 0, 360);

        } else if (hintType == 2) {
            g.setColor(0xCCF2BD);
            g.fillArc(hintX - 50, hintY - 10, 55, 40, 0, 360);
            g.fillArc(hintX - 5, hintY + 25, 10, 8, 0, 360);
            g.fillArc(hintX + 10, hintY + 30, 5, 4, 0, 360);
            cachedMenu.drawFrame(g, 0, hintX - 30, hintY - 5, 0);
        }
    }

    private static void drawStageCard(int stageIndex, int x, int y, Graphics g) {
        g.setColor(0xCCF2BD);
        g.setClip(0, 0, 240, 320);

        // Stages 2 and 3 fall through to draw all three circles, as in drawPlayerHead. Any other
        // stage outside 0..3 also draws the full set, through default.
        switch (stageIndex) {
            case 2:
            case 3:
                g.fillArc(x - 55, y - 25, 70, 50, 0, 360);
            case 1:
                g.fillArc(x - 5, y + 25, 10, 8, 0, 360);
            case 0:
                g.fillArc(x + 10, y + 30, 5, 4, 0, 360);
                break;
            default:
                g.fillArc(x - 55, y - 25, 70, 50, 0, 360);
                g.fillArc(x - 5, y + 25, 10, 8, 0, 360);
                g.fillArc(x + 10, y + 30, 5, 4, 0, 360);
                break;
        }

        fonts[5].setVariant(2);
        fonts[5].drawText(hintText, x - 55 + 35, y - 25 + 25, 3);
    }

    private static void drawIcon(int code, int x, int y, Graphics g) {
        g.setClip(x, y, 26, 26);
        int frame = 0;

        if (code == 22) {
            cancelSprite.drawFrame(g, 0, x, y, 0);
            return;
        }

        switch (code) {
            case 16: frame = 1; break;
            case 17: frame = 2; break;
            case 18: frame = 3; break;
            case 19: frame = 4; break;
            case 20: frame = 5; break;
            case 21: frame = 6; break;
            default: break;
        }
        try {
            cursorSprite2.setVariant(frame);
            cursorSprite2.drawFrame(g, 0, x, y, 0);
        } catch (Exception e) {}
    }

    // letterbox bars for play screens
    private static void drawLetterbox(Graphics g) {
        g.setColor(0x000000);
        g.setClip(0, 0, 240, 320);
        // top bar
        g.fillRect(0, 0, 240, 92);
        // bottom bar
        g.fillRect(0, 320 - 93, 240, 93);
    }

    private static void drawItemList(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawLayer(g, 2, 0, 0);

        int titleX = gridPos(4, 2, 1), titleY = gridPos(5, 2, 1);
        fonts[6].drawString(g, Game.listTitle, titleX, titleY, 0);

        // listItems holds pairs, so only the even indices i are read as item codes and the row
        // count is half the length.
        int cols = Game.listItems.length >> 1;
        // This is how far the view can scroll before rows must wrap. It is negative when the list
        // holds fewer than 8 rows.
        int scrollHalf = (cols - 8);
        int scrollPx = 23 * baseOffset;
        int i = 0;
        for (int j = 0; j < cols; j++, i += 2) {
            int arrowFrame;
            int highlight;
            int bgFrame;
            if (j == Game.listSelection) {
                arrowFrame = 0;
                highlight = 1;
                bgFrame = 12;
            } else {
                highlight = 0;
                if (Game.listItems[i] != 134) {
                    bgFrame = 9;
                    arrowFrame = 1;
                } else {
                    bgFrame = 24;
                    arrowFrame = 0;
                }
            }

            if (Game.listItems[i] == 134) setCell(15, 3, 0, 5);
            else setCell(15, 3, 0, 4);

            if (!hintsDisabled && Game.listItems[i] == 134 && (flagBits & 4) != 0) setCell(2, 3, 20, 1);
            else setCell(2, 3, 20, 0);

            setCell(2, 3, 10, highlight);

            setCell(1, 3, 0, bgFrame);
            setCell(9, 3, 0, Game.listItems[i]);
            setCell(3, 3, 0, arrowFrame);

            int rowY = listBaseY + j * 23 - scrollPx;
            // Only the 8 rows starting at baseOffset are drawn in place. For example, with
            // baseOffset 2 the visible rows are 2 through 9.
            if (j < 8 + baseOffset && j >= baseOffset)
                drawLayer(g, 3, listX, rowY);
            // rows wrapped around to the bottom of the list
            if (baseOffset > scrollHalf && j < (baseOffset - scrollHalf))
                drawLayer(g, 3, listX, rowY + (cols * 23));
        }
    }

    private static void showMenuHint(int playerIndex) {
        lastInputTime = playerIndex;
        if (Game.deviceType == 8) {
            coinCount = 3;
            setCell(1, 8, 21, 25 + 1);
            return;
        }
        setCycleLength(162, 2 + 1, 0, 0);
        setCell(1, 8, 21, 0);
    }

    private static int stepMenuChoice(boolean locked) {
        int step;
        if ((step = compareAxis(keyMap[2], keyMap[3])) != 0) {
            if (cyclic) {
                // Adding coinCount before the modulo keeps the result non-negative when step is
                // -1, since Java's % keeps the sign of the dividend. coinCount must be non-zero
                // here or the division throws.
                choiceIndex = (choiceIndex + step + coinCount) % coinCount;
            } else if (!locked) {
                choiceIndex = (choiceIndex + step + coinCount) % coinCount;
            }
        }
        return step;
    }

    private static void setCycleLength(int labelId, int count, int left, int top) {
        // A non-positive count is ignored, which leaves coinCount unchanged and keeps the modulo
        // in stepMenuChoice from dividing by zero.
        if (count <= 0) {
            return;
        }
        cyclic = true;
        coinCount = count;
    }

    private static void drawMenuOptions(Graphics g) {
        if (Game.deviceType == 8) {
            setCell(2, 8, 20, 0);
            setCell(12, 8, 0, 1);
        } else {
            setCell(2, 8, 20, 1);
            setCell(12, 8, 0, 0);
        }

        for (int i = 0; i < 4; i++) {
            if (i == choiceIndex) {
                setCell(3, 8, i, 0);
                setCell(1, 8, i, 17);
                setCell(2, 8, labelOffset + i, 1);
            } else {
                setCell(3, 8, i, 1);
                setCell(1, 8, i, 16);
                setCell(2, 8, labelOffset + i, 0);
            }
        }

        g.setClip(0, 0, 240, 320);
        drawLayer(g, 8, 0, 0);
    }

    private static int countSetBits(int index) {
        int count = 0;
        int mask = slotData[selectedSlot][13];
        // Each slot index owns a 10-bit window of the mask. For example, index 1 tests bits 10
        // through 19.
        for (int i = 0; i < 10; i++)
            if ((mask & (1 << (i + 10 * index))) != 0) count++;
        if (count > 10) count = 10;
        return count;
    }

    public static void updateSlotInput(boolean enabled) {
        int count = countSetBits(selectedIndex);
        int step;

        if ((step = compareAxis(keyMap[4], keyMap[5])) != 0) {
            // This throws ArithmeticException when no bits are set for the current index, because
            // count is then 0.
            rowOffset = (rowOffset + step + count) % count;
            dirty2 = true;
        }

        if ((step = compareAxis(keyMap[2], keyMap[3])) != 0) {
            dirty2 = true;
            // Moving between slots in cyclic mode resets the cursor to the first cell of the new
            // row.
            if (cyclic) {
                rowOffset = 0;
                selectedIndex = (selectedIndex + step + coinCount) % coinCount;
            } else if (!enabled) {
                // The selection flag follows the index, so exactly one slot stays marked when
                // exactly one was marked before.
                slotSelected[selectedIndex] = false;
                selectedIndex = (selectedIndex + step + coinCount) % coinCount;
                slotSelected[selectedIndex] = true;
            }
        }

        slotCursor.setAnimation(0);
        slotCursor.update();
        if (dirty2) {
            System.currentTimeMillis();
            dirty2 = false;
        }
    }

    private static void drawSlotGrid(Graphics g) {
        for (int i = 0; i < 3; i++) {
            if (i == selectedIndex) {
                setCell(3, 23, i, 0);
                setCell(1, 23, i, 12);
                setCell(2, 23, labelOffset + i, 1);
            } else {
                setCell(3, 23, i, 1);
                setCell(1, 23, i, 9);
                setCell(2, 23, labelOffset + i, 0);
            }
        }

        g.setClip(0, 0, 240, 320);
        drawLayer(g, 23, 0, 0);

        int gx = 0;
        for (int col = 0; col < 3; col++) {
            gx = gridPos(4, 23, col);
            int gy = gridPos(5, 23, col);
            int usedMask = slotData[selectedSlot][13];
            int lockMask = slotData[selectedSlot][14];

            for (int cell = 0; cell < 10; cell++) {
                int state;
                // A locked cell wins over a used one. Cells with neither bit set get frame 2.
                if ((lockMask & (1 << (cell + 10 * col))) != 0) state = 0;
                else if ((usedMask & (1 << (cell + 10 * col))) != 0) state = 1;
                else state = 2;
                fonts[12].drawFrame(g, state, gx + 22 * cell, gy, 0);
            }
        }

        // After the loop, gx holds column 2's x, so the cursor x comes from that column while its
        // y comes from the selected row.
        int gridY = gridPos(5, 23, selectedIndex);
        slotCursor.setAnimation(0);
        slotCursor.setPosition(gx + 22 * rowOffset, gridY);
        slotCursor.paint(g);

        int readX = gridPos(4, 23, 10 + selectedIndex);
        int readY = gridPos(5, 23, 10 + selectedIndex);
        fonts[5].setVariant(2);
        // String entries start at 210, with 10 per slot index. For example, index 1 at rowOffset 3
        // reads entry 223.
        fonts[5].drawString(g, readStringEntry(210 + selectedIndex * 10 + rowOffset), readX, readY, 1);
    }

    static void resetSlots2() {
        for (int i = 0; i < 3; i++) {
            slotIndices[i] = -1;
            slotSelected[i] = false;
        }
    }

    private static void drawAudioIndicators(Graphics g) {
        int icon = -1;
        // Both flags together pick icon 3, and otherwise the flag that is set picks icon 1 or 2.
        // Nothing is drawn when neither flag is set.
        if (itemFlags[0] && itemFlags[1]) icon = 3;
        else if (itemFlags[0]) icon = 1;
        else if (itemFlags[1]) icon = 2;
        if (fonts != null && fonts[1] != null && icon != -1)
            fonts[1].drawFrame(g, icon, 0, 300, 0);
    }

    private static void drawConfirmBanner(Graphics g) {
        int type = 0;
        switch (itemIds[currentSlot]) {
            case 28: {
                boolean match = false;
                switch (dialogSpeed) {
                    case 76: case 78: case 79: case 80: case 196:
                        match = true;
                        break;
                    default:
                        break;
                }
                // Code 28 falls into the type-1 group only when dialogSpeed is one of the listed
                // values. Otherwise it leaves with type 0.
                if (!match) break;
            }
            case 38: case 52: case 64: case 66: case 67: case 69:
            case 70: case 76: case 77: case 78: case 79: case 80:
            case 81: case 93: case 95:
                type = 1;
                break;
            default:
                break;
        }

        g.setClip(0, 0, 240, 320);
        int offset = 10;
        // A right-hand entry of 345 is drawn closer to the right edge.
        if (holdTime[1] == 345) offset = 3;

        if (Game.deviceType == 8 && type == 0) {
            if (itemFlags[0]) {
                fonts[5].setVariant(1);
                fonts[5].drawString(g, readStringEntry(holdTime[0]), 0, 320, 36);
            }
            if (itemFlags[1]) {
                fonts[5].setVariant(1);
                fonts[5].drawString(g, readStringEntry(holdTime[1]), 240, 320, 40);
            }
        } else {
            if (actionId != 34)
                drawAudioIndicators(g);
            if (itemFlags[0])
                fonts[8].drawString(g, readStringEntry(holdTime[0]), 10, 318, 36);
            if (itemFlags[1])
                fonts[8].drawString(g, readStringEntry(holdTime[1]), 240 - offset, 318, 40);
        }
    }

    private static void drawMessage(Graphics g) {
        fonts[4].setVariant(1);
        fonts[4].drawWrappedText(g, messageText, messageGlyphs, messageX, messageY, messageWidth, 4, 3);
    }

    private static void drawTriangleOverlay(Graphics g) {
        g.setClip(0, 0, 240, 320);

        if (canScrollUp) setCell(2, fontSize, 200, 1);
        else setCell(2, fontSize, 200, 0);

        if (canScrollDown) setCell(2, fontSize, 201, 1);
        else setCell(2, fontSize, 201, 0);

        g.setClip(0, 0, 240, 320);
        drawLayer(g, fontSize, 0, 0);

        if (fontSize == 26) {
            g.setColor(0xCCF2BD);
            g.fillTriangle(stepHeights[0], stepWidths[0], stepHeights[1], stepWidths[1],
                    stepHeights[2], stepWidths[2]);
            g.setColor(0, 0, 0);
            for (int j = 0; j < 7; j++)
                g.drawLine(stepHeights[j], stepWidths[j], stepHeights[j + 1], stepWidths[j + 1]);
        }
    }

    private static void loadGlyphTable(int index, byte[] src, byte[] table) {
        glyphBytes[index] = src;
        if (table != null) {
            // The table's first two bytes give the entry count, little-endian. Each entry after
            // them is a 16-bit little-endian end offset, so the table must be at least 2 + 2*count
            // bytes long.
            int count = (table[0] & 255) | ((table[1] & 255) << 8);
            glyphTables[index] = new short[count];
            for (int k = 0; k < count; k++)
                glyphTables[index][k] = (short)((table[k*2 + 2] & 255) + ((table[k*2 + 3] & 255) << 8));
        } else {
            buildGlyphIndex(index);
        }
    }

    // Records the end of every zero-terminated entry; bytes 1 and 2 escape the following byte.
    private static void buildGlyphIndex(int index) {
        int len = glyphBytes[index].length;
        int count = 0;
        for (int i = 0; i < len; i++) {
            byte b = glyphBytes[index][i];
            // The byte after an escape is skipped, so a zero that follows a 1 or 2 is data and not
            // a terminator. Both passes must skip the same way, or j would overrun the array sized
            // by the first pass.
            if (b == 1 || b == 2) i++;
            else if (b == 0) count++;
        }
        glyphTables[index] = new short[count];
        int j = 0;
        for (int i = 0; i < len; i++) {
            byte b = glyphBytes[index][i];
            if (b == 1 || b == 2) i++;
            else if (b == 0) glyphTables[index][j++] = (short) (i + 1);
        }
    }

    static String readStringEntry(int index) {
        if (glyphBytes[0] != null && index >= 0 && index < glyphTables[0].length) {
            // Offsets in glyphTables[0] point one past each entry's zero terminator, so entry n
            // spans from the previous end up to its own end minus one. For example, with ends {4,
            // 9}, entry 1 is bytes 4..7, which is 4 bytes.
            int start = index == 0 ? 0 : glyphTables[0][index - 1] & 0xffff;
            int length;
            // An entry holding only its terminator yields null rather than an empty string, so
            // callers that draw the result get null for an empty entry.
            if ((length = (glyphTables[0][index] & 0xffff) - start - 1) == 0) {
                return null;
            }
            byte[] bytes = new byte[length];
            System.arraycopy(glyphBytes[0], start, bytes, 0, length);
            return new String(bytes);
        }
        // A missing table or an out-of-range index falls back to a single space instead of null or
        // an exception.
        return new String(" ");
    }

    private static void updateToggleState() {
        if (toggleFlag) {
            setCell(1, 0, 0, 12);
            setCell(1, 0, 1, 9);
            setCell(2, 0, 10, 1);
            setCell(2, 0, 11, 0);
            setCell(3, 0, 0, 0);
            setCell(3, 0, 1, 1);
            return;
        }
        setCell(1, 0, 0, 9);
        setCell(1, 0, 1, 12);
        setCell(2, 0, 10, 0);
        setCell(2, 0, 11, 1);
        setCell(3, 0, 0, 1);
        setCell(3, 0, 1, 0);
    }

    private static void handleToggleInput() {
        // This fires only on the frame a key goes down, not while it is held.
        if ((keyState & ~prevKeys & (keyMap[3] | keyMap[2])) != 0) {
            toggleFlag = !toggleFlag;
            updateToggleState();
        }
        if ((keyState & ~prevKeys & keyMap[6]) != 0) {
            replaceScreen(74);
        }
    }

    private static void drawTitleScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawLayer(g, 0, 0, 0);
        fonts[4].setVariant(1);
        fonts[4].drawWrappedText(g, dialogText, dialogGlyphs, hudX, hudY, 0, -1, 3);
    }

    private static void handleBackInput() {
        // Any newly pressed key leaves this screen.
        if ((keyState & ~prevKeys) != 0) {
            Game.acknowledge();
            replaceScreen(89);
        }
    }

    private static void drawSlotCard(Graphics g, int index) {
        setCell(8, index, 0, (flagBits & 4) == 0 ? 0 : 1);
        slotCardBackground.drawFrame(g, 0, 0, 0, 0);
        drawLayer(g, index, 0, 0);
    }

    private static void handleMenuInput() {
        if (Game.isKeyPressed(keyMap[3])) {
            tabIndex++;
            // Two tabs wrap around, so index 1 plus one returns to 0.
            tabIndex %= 2;
        }

        if (Game.isKeyPressed(keyMap[2])) {
            tabIndex--;
            if (tabIndex < 0) tabIndex = 2 - 1;
        }

        if (Game.isKeyPressed(keyMap[7])) {
            // The resume flag is cleared on both paths, so a pending resume is used at most once.
            if (Game.resumePending) Game.resumeGame();
            else replaceScreen(76);
            Game.resumePending = false;
            return;
        }

        if (Game.isKeyPressed(keyMap[6])) {
            if (tabIndex == 0) replaceScreen(78);
            else if (tabIndex == 1) replaceScreen(79);
            return;
        }
    }

    private static void drawTabs(Graphics g) {
        for (int i = 0; i < 2; i++) {
            if (i == tabIndex) {
                setCell(3, 27, i, 0);
                setCell(1, 27, i, 12);
                setCell(2, 27, labelOffset + i, 1);
            } else {
                setCell(3, 27, i, 1);
                setCell(1, 27, i, 9);
                setCell(2, 27, labelOffset + i, 0);
            }
        }

        g.setClip(0, 0, 240, 320);
        drawLayer(g, 27, 0, 0);
    }

    private static void handleMainInput() {
        if (awaitingConfirm) {
            awaitingConfirm = false;
            // A confirmation being answered restores the pointer position before this frame's keys
            // are handled.
            setPointerPos(345, 340);
        }

        if (Game.isKeyPressed(keyMap[3])) {
            selectedIndex++;
            selectedIndex %= 2;
        } else if (Game.isKeyPressed(keyMap[2])) {
            selectedIndex--;
            if (selectedIndex < 0) selectedIndex = 2 - 1;
        } else if (Game.isKeyPressed(keyMap[6])) {
            if (selectedIndex == 0) {
                gameMode = 3;
                resumePoint = Game.getResumePoint();
                introDone = true;
                resetScreenStack(63);
            } else if (selectedIndex == 1) {
                markMenuDone();
                replaceScreen(77);
            }
        } else if (Game.isKeyPressed(keyMap[7])) {
            awaitingConfirm = true;
            dialogIndex = 144;
            dialogText = readStringEntry(144);
            dialogSpeed = itemIds[currentSlot];
            pushScreen(28);
        }
    }

    private static void drawModeSelect(Graphics g) {
        for (int i = 0; i < 2; i++) {
            if (i == selectedIndex) {
                setCell(3, 32, i, 0);
                setCell(1, 32, i, 12);
                setCell(2, 32, labelOffset + i, 1);
            } else {
                setCell(3, 32, i, 1);
                setCell(1, 32, i, 9);
                setCell(2, 32, labelOffset + i, 0);
            }
        }

        g.setClip(0, 0, 240, 320);
        drawLayer(g, 32, 0, 0);
    }

    private static void handleConfirmInput() {
        lastInputTime = 5 * 205;
        if (Game.selectedCharacter != slotData[selectedSlot][8]) {
            setPointerPos(338, 339);
        } else {
            setPointerPos(338, -1);
        }

        // This cell shows the forward arrow only while a next character differs from the current
        // one. The same holds for the backward arrow below.
        setCell(2, 33, 201, (Game.selectedCharacter != Game.nextCharacter()) ? 1 : 0);
        setCell(2, 33, 200, (Game.selectedCharacter == Game.previousCharacter()) ? 0 : 1);

        if (Game.isKeyPressed(keyMap[23])) {
            Game.returnScreen = 79;
            replaceScreen(90);
        } else if (Game.isKeyPressed(keyMap[7])) {
            Game.goBack();
        } else if (Game.isKeyPressed(keyMap[3])) {
            if (Game.selectedCharacter != Game.nextCharacter()) {
                setPointerPos(338, 339);
                Game.selectedCharacter = Game.nextCharacter();
            }
        } else if (Game.isKeyPressed(keyMap[2])) {
            if (Game.selectedCharacter != Game.previousCharacter()) {
                setPointerPos(338, 339);
                Game.selectedCharacter = Game.previousCharacter();
            }
        } else if (Game.selectedCharacter != slotData[selectedSlot][8] && Game.isKeyPressed(keyMap[6])) {
            dialogIndex = 106;
            dialogText = readStringEntry(106);
            dialogSpeed = itemIds[currentSlot];
            replaceScreen(28);
        } else if (Game.isKeyPressed(1)) {
            replaceScreen(80);
        }
    }

    private static void drawPlayerInfo(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawLayer(g, 33, 0, 0);

        int gx = gridPos(4, 33, 1);
        int gy = gridPos(5, 33, 1);

        Game.characterSprites.drawFrame(g, Game.selectedCharacter, gx, gy, 0);
        // The state overlay frames start at 6, after the base character frames.
        Game.characterSprites.drawFrame(g, 6 + Game.characterStates[selectedSlot][Game.selectedCharacter], gx, gy, 0);

        gx = gridPos(4, 33, 0);
        gy = gridPos(5, 33, 0);

        fonts[4].setVariant(0);
        fonts[4].drawString(g, readStringEntry(109 + Game.selectedCharacter), gx, gy, 3);

        gx = gridPos(4, 33, 10);
        gy = gridPos(5, 33, 10);

        fonts[4].setVariant(1);
        // The stats are stored in pairs per character, and the odd entry is shown as a bonus.
        fonts[4].drawString(g, (new StringBuffer()).append("+").append(Game.characterStats[Game.selectedCharacter * 2 + 1]).toString(), gx, gy, 8);

        gx = gridPos(4, 33, 12);
        gy = gridPos(5, 33, 12);

        if ((flagBits & 4) != 0)
            fonts[4].drawString(g, readStringEntry(402), gx, gy, 8);
    }
}
