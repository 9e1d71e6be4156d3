import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{

    private static final int UNASSIGANED = -1;

	private static final int MAX_MENU_ITEM_OPTIONS = 60;

	static byte[][] spriteData;
    public static Player[] sounds = new Player[25];
	static int prevKeys;
	static int keyState;
	static int mode;
	static int layerBase;
	static boolean paused;
	static int[] slotValues = new int[16];
	static int[] glyphOffsets;
	static int fireMask;
	static int heldKey;
	public static Sprite currentStage;
	public static Sprite fontLarge;
    public static Sprite activeMenu;
    public static Sprite cursorSprite;
    public static Sprite buttonSprite;
	public static int effectAlpha;
	static int gameMode;
	static Object[][] menuItems = new Object[MAX_MENU_ITEM_OPTIONS][5];
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int bonusPoints;
    static int[] cameraPos = createVector(0, 0);
	static int creditsLineCount;
    static boolean menuOpen;
	static byte phaseId;
    static int itemCount;
    static int inputPlayerId;
    static int keyHoldFrames;
	static int dialogIndex;
	static int selectedSlot = UNASSIGANED;
	static Actor cueBall;
	static int lastInputTime;
    static int selectedIndex;
    static int mapSide;
	static boolean drawBoard = true;
	static int offsetX = 90 - mapSide * 90;
	static int offsetY = 10;
	static int[] flagTable = new int[33];
	public static Sprite[] fonts;
    static int[][] slotData = new int[3][16];
    public static int scrollY;
	public static int clipX2;
	public static int clipY2;
	public static int clipW;
	public static int clipH;
	public static int rowHeight;
    public static int contentHeight;
    public static boolean scrollAtEnd;
	public static String dialogText;
	public static int dialogSpeed;
	public static boolean bossFlag;
	static short[] dialogGlyphs;
    public static int[] itemIds;
    public static int currentSlot;
    static int[] creditsOffsets;
    static int creditsFirstLine;
    static int creditsBaseY;
    static boolean toggleFlag;
	static boolean soundEnabled;
    static long now;
    static int flagBits;
	static boolean fastFade;
    static boolean helpSeen;
    public static String levelTitle;
    public static boolean showScrollBarTop;
    public static boolean showScrollBarBottom;
    public static int[] menuOptionsRows;
    public static int layoutMode;
	public static int[][] optionValues;
    public static int labelOffset;
    public static int optionLabelBase;
    public static int optionValueBase;
    public static boolean demoMode;
    public static int optionSelected;
	public static int hudX;
	public static int hudY;
	public static int layerIndex;
	static Effect mapRenderer;
    static int mapOffsetX;
    static int mapOffsetY;
    static int aimDir;
    static int mapMinX;
    static int mapMinY;
    static boolean mapActive;
    static long lastFireTime;
    static long idleSince;
    static int mapStep;
    static int mapCounter;
    static boolean mapPaused;
    static boolean menuReady;

    private static void updatePlayerList() {
        lastInputTime = 1025;
        int money;
        // Items cost at least 20, and picking the item already in this slot has no effect, so the
        // confirm pointer only shows when both checks pass.
        if ((money = slotData[selectedSlot][3]) >= 20 && GameLogic.selectedItem != GameLogic.slotItems[selectedSlot][GameLogic.category]) {
            setPointerPos(338, 339);
        } else {
            setPointerPos(338, -1);
        }
        if (GameLogic.isKeyPressed(flagTable[7])) {
            changeState(79);
            return;
        }
        if (GameLogic.isKeyPressed(flagTable[3])) {
            if (GameLogic.selectedItem != GameLogic.nextItem(GameLogic.selectedItem)) {
                GameLogic.selectedItem = GameLogic.nextItem(GameLogic.selectedItem);
                GameLogic.selectItem(GameLogic.selectedItem);
            }
        } else if (GameLogic.isKeyPressed(flagTable[2])) {
            if (GameLogic.selectedItem != GameLogic.previousItem(GameLogic.selectedItem)) {
                GameLogic.selectedItem = GameLogic.previousItem(GameLogic.selectedItem);
                GameLogic.selectItem(GameLogic.selectedItem);
            }
        } else if (GameLogic.isKeyPressed(flagTable[6]) && money >= 20 && GameLogic.selectedItem != GameLogic.slotItems[selectedSlot][GameLogic.category]) {
            dialogIndex = 107;
            dialogText = getString(dialogIndex);
            dialogSpeed = itemIds[currentSlot];
            changeState(28);
        }
        int lastEnabled = 0;
        for (int i = 0; i < 5; i++) {
            // Only the visible row under the cursor is drawn fully opaque (255); the other rows
            // are dimmed to 100.
            setMenuSprite(14, 39, i, i == GameLogic.selectedItem - GameLogic.listTop ? 255 : 100);
            if (GameLogic.entryEnabled[i]) {
                lastEnabled = i;
            }
        }
        // scroll arrows
        if (lastEnabled != GameLogic.selectedItem - GameLogic.listTop) {
            setMenuSprite(2, 39, 201, 1);
        } else {
            setMenuSprite(2, 39, 201, 0);
        }
        if (GameLogic.selectedItem == 0) {
            setMenuSprite(2, 39, 200, 0);
            return;
        }
        setMenuSprite(2, 39, 200, 1);
    }

    private static void paintPlayerList(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawMenuFrame(g, 39, 0, 0);

        int i3 = menuCoordinate(5, 39, 0);
        int offY = menuCoordinate(7, 39, 0);

        for (int i = 0; i < 5; i++) {
        	if (GameLogic.entryEnabled[i]) {
                GameLogic.icons.paintFrame(g, GameLogic.entryFrames[i], 120, i3 + i * offY, 0);
                GameLogic.icons.paintFrame(g, GameLogic.category, 120, i3 + i * offY, 0);
            } else {
                GameLogic.icons.paintFrame(g, 16, 120, i3 + i * offY, 0);
            }
            
        }

        // The title shows only when the highlighted item differs from the slot's current item.
        if (GameLogic.selectedItem != GameLogic.slotItems[selectedSlot][GameLogic.category]) {
            fonts[4].setPalette(0);
            int i4 = menuCoordinate(5, 39, 10);
            fonts[4].drawString(g, levelTitle, 120, i4, 33);
        }
    }

    private static void updateOptionsMenu() {
        lastInputTime = 1025;

        if (GameLogic.isKeyPressed(flagTable[23])) {
            GameLogic.backState = 78;
            changeState(90);
            return;
        }
        if (GameLogic.isKeyPressed(flagTable[7])) {
            GameLogic.leaveShop();
            return;
        }
        if (GameLogic.isKeyPressed(flagTable[3])) {
            GameLogic.shopItem = GameLogic.nextShopItem();
            return;
        }
        if (GameLogic.isKeyPressed(flagTable[2])) {
            GameLogic.shopItem = GameLogic.previousShopItem();
            return;
        }
        if (GameLogic.isKeyPressed(flagTable[6])) {
            if (GameLogic.canBuy(GameLogic.shopItem)) {
                dialogIndex = 104;
                dialogText = getString(dialogIndex);
                dialogSpeed = itemIds[currentSlot];
                changeState(28);
            }
            return;
        }
    }

    private static void paintPlayerStats(Graphics g) {
        int money = slotData[selectedSlot][3];

        g.setClip(0, 0, 240, 320);

        setMenuSprite(2, 28, 20, 1);
        setMenuSprite(12, 28, 0, 1);

        int i1 = menuCoordinate(4, 28, 20);
        int i2 = menuCoordinate(5, 28, 20);
        drawMenuFrame(g, 28, 0, 0);
        fonts[4].drawText(g, getString(393), i1, i2, 0);

        i1 = menuCoordinate(4, 28, 21);
        i2 = menuCoordinate(5, 28, 21);
        fonts[4].drawText(g, "$" + money, i1, i2, 8);

        i1 = menuCoordinate(4, 28, 1);
        i2 = menuCoordinate(5, 28, 1);
        GameLogic.icons.paintFrame(g, GameLogic.shopItem, i1, i2, 0);
        GameLogic.icons.paintFrame(g, 6, i1, i2, 0);

        i1 = menuCoordinate(4, 28, 0);
        i2 = menuCoordinate(5, 28, 0);
        fonts[4].setPalette(0);
        fonts[4].drawText(g, getString(109 + GameLogic.shopItem), i1, i2, 3);

        fonts[4].setPalette(1);
        i1 = menuCoordinate(4, 28, 10);
        i2 = menuCoordinate(5, 28, 10);
        fonts[4].drawText(g, "+" + GameLogic.shopTable[GameLogic.shopItem * 2 + 1], i1, i2, 8);

        i1 = menuCoordinate(4, 28, 11);
        i2 = menuCoordinate(5, 28, 11);
        fonts[5].setPalette(1);
        fonts[5].drawText(g, "$" + GameLogic.shopTable[GameLogic.shopItem * 2], i1, i2, 8);

        i1 = menuCoordinate(4, 28, 12);
        i2 = menuCoordinate(5, 28, 12);
        if ((flagBits & 4) != 0) {
            fonts[4].drawText(g, getString(402), i1, i2, 8);
        }

        // Shop table rows hold two ints: price at index*2 and bonus at index*2 + 1. The buy
        // pointer is hidden when money is below the price.
        if (money < GameLogic.shopTable[GameLogic.shopItem * 2]) {
            setPointerPos(338, -1);
        } else {
            setPointerPos(338, 340);
        }
    }

    private static void paintCredits(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, bonusPoints);

        // The loop is inclusive, so it draws creditsLineCount + 1 lines starting at
        // creditsFirstLine, and stops at 167 lines in all.
        for (int i = creditsFirstLine; i <= creditsFirstLine + creditsLineCount; i++) {
            if (i >= 167) {
                return;
            }

            String s = getString(479 + i);

            // Missing strings are skipped, but their vertical slot stays empty because offsets are
            // indexed per line.
            if (s == null) {
                continue;
            }
            // Credit line 2 holds a %s placeholder that is filled with the MIDlet-Version property
            // from the descriptor.
            if (i == 2) {
                s = replaceToken(s, "%s", ((MIDlet) GloftSNCH.instance).getAppProperty("MIDlet-Version"));
            }

            fonts[5].setPalette(0);
            fonts[5].drawText(g, s, 120, creditsBaseY + creditsOffsets[i], 17);
        }
    }

    private static void paintChoiceList(Graphics g) {
        int i;

        for (i = 0; i < 5; i++) {
            if (i == selectedIndex) {
                setMenuSprite(3, 14, i, 0);
                setMenuSprite(1, 14, i, 17);
                setMenuSprite(2, 14, labelOffset + i, 1);
            } else {
                setMenuSprite(3, 14, i, 1);
                setMenuSprite(1, 14, i, 16);
                setMenuSprite(2, 14, labelOffset + i, 0);
            }
        }
        g.setClip(0, 0, 240, 320);
        drawMenuFrame(g, 14, 0, 0);
    }

    private static void updateScrollIntro() {
        showScrollBarTop = true;
        showScrollBarBottom = true;

        // While scrollAtEnd is false the content moves down by 10 each frame on its own; after it
        // reaches clipY2 the keys take over.
        if (!scrollAtEnd) {
            scrollY += 10;
        } else {
            if (isNewPress(flagTable[3])) {
                scrollY -= 10;
                // Clamps scrolling up so the bottom of the content never rises above the bottom of
                // the clip area.
                if (scrollY + contentHeight <= clipY2 + clipH) {
                    scrollY = clipY2 + clipH - contentHeight;
                    showScrollBarTop = false;
                }
            }
            if (isNewPress(flagTable[2])) {
                scrollY += 10;
            }
        }

        if (scrollY + contentHeight <= clipY2 + clipH) {
            showScrollBarTop = false;
        }
        // The top of the content can't go below the clip top; reaching it sets scrollAtEnd and
        // hides the lower arrow.
        if (scrollY >= clipY2) {
            scrollY = clipY2;
            scrollAtEnd = true;
            showScrollBarBottom = false;
        }

        if (bossFlag) {
            setPointerPos(-1, 343);

            if (GameLogic.isKeyPressed(flagTable[6])) {
                changeState(93);
            }
        } else {
            setPointerPos(338, -1);

            if (GameLogic.isKeyPressed(flagTable[7])) {
                GameLogic.goBack();
            }
        }
    }

    private static void setDrawColor(Graphics g, int c) {
        // The fade path uses DirectUtils so the colour's alpha byte is applied; the plain Graphics
        // colour drops alpha.
        if (fastFade) {
            DirectUtils.getDirectGraphics(g).setARGBColor(c);
        } else {
            g.setColor(c);
        }
    }

    private static void paintScrollingBackground(Graphics g) {
        setMenuSprite(2, 40, 200, 0);
        setMenuSprite(2, 40, 201, 0);
        if (scrollAtEnd) {
            if (showScrollBarBottom) {
                setMenuSprite(2, 40, 200, 1);
            }
            if (showScrollBarTop) {
                setMenuSprite(2, 40, 201, 1);
            }
        }
        drawMenuFrame(g, 40, 0, 0);
        g.setClip(clipX2, clipY2, clipW, clipH);

        for (int i3 = 0; i3 < 5; i3++) {
            // Rows are spaced rowHeight + 3 apart with a 3-pixel top margin; rows outside the
            // clip, allowing one row height above, are skipped.
            int i8 = scrollY + i3 * (rowHeight + 3) + 3 - 0;
            if ((i8 >= clipY2 - rowHeight) && (i8 <= clipY2 + clipH)) {
                drawMenuFrame(g, 41, 0, i8);
                paintItemRow(g, 0, i8, rowHeight,  i3);
            }
        }
    }

    private static void paintEightItemMenu(Graphics g) {
        for (int i = 0; i < 8; i++) {
            if (i == selectedIndex) {
                setMenuSprite(3, 17, i, 0);
                setMenuSprite(1, 17, i, 12);
                setMenuSprite(2, 17, labelOffset + i, 1);
            } else {
                setMenuSprite(3, 17, i, 1);
                setMenuSprite(1, 17, i, 9);
                setMenuSprite(2, 17, labelOffset + i, 0);
            }
        }
        g.setClip(0, 0, 240, 320);
        drawMenuFrame(g, 17, 0, 0);
    }

    private static void moveSelection() {
        // Only keys that go down this frame count; keys held from the last frame are masked out by
        // ~prevKeys.
        if (((keyState & ~prevKeys) & flagTable[3]) != 0) {
            selectedIndex++;
            // Wraps to the first row after the last, and to the last row before the first.
            selectedIndex %= menuOptionsRows.length;
        } else if (((keyState & ~prevKeys) & flagTable[2]) != 0) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = menuOptionsRows.length - 1;
            }
        }
    }

    private static void paintOptionsMenu(Graphics g) {
        // Rows 0 and 1 store 0 when their flag is on; row 2 stores 1 when demo mode is on.
        // handleOptionsInput reads them back in the same way.
        optionValues[0][1] = toggleFlag ? 0 : 1;
        optionValues[1][1] = drawBoard ? 0 : 1;
        optionValues[2][1] = demoMode ? 1 : 0;
        int spritePos = 11;
        if (currentSlot > 0 && itemIds[currentSlot - 1] == 26) {
            spritePos = 24;
        }

        for (int i = 0; i < layoutMode; i++) {
            if (i == optionSelected) {
                setMenuSprite(3, spritePos, i, 0);
                setMenuSprite(1, spritePos, i, 17);
                setMenuSprite(2, spritePos, labelOffset + i, 1);
                setMenuSprite(2, spritePos, optionLabelBase + i, 0);
                setMenuSprite(2, spritePos, optionValueBase + i, 0);
                setMenuSprite(2, spritePos, 202 + i * 10, 1);
                setMenuSprite(2, spritePos, 203 + i * 10, 1);
            } else {
                setMenuSprite(3, spritePos, i, 1);
                setMenuSprite(1, spritePos, i, 16);
                setMenuSprite(2, spritePos, labelOffset + i, 0);
                setMenuSprite(2, spritePos, optionLabelBase + i, 1);
                setMenuSprite(2, spritePos, optionValueBase + i, 1);
                setMenuSprite(2, spritePos, 202 + i * 10, 0);
                setMenuSprite(2, spritePos, 203 + i * 10, 0);
            }
        }

        g.setClip(0, 0, 240, 320);
        drawMenuFrame(g, spritePos, 0, 0);

        // Only the first three rows have a value label to draw, even when layoutMode is larger.
        for (int i = 0; i < layoutMode && i < 3; i++) {
            int x = menuCoordinate(4, spritePos, i);
            int y = menuCoordinate(5, spritePos, i);
            int opt = optionValues[i][1];
            if (i == optionSelected) {
                fonts[4].setPalette(0);
            } else {
                fonts[4].setPalette(1);
            }
            // Values are string ids stored from slot 2 on, so a stored value of opt uses entry opt
            // + 2.
            fonts[4].drawText(g, getString(optionValues[i][opt + 2]).toUpperCase(), x, y, 3);
        }
    }

    private static void handleOptionsInput(boolean outMenu) {
        if (outMenu) {
            int changeDir = 0;

            // In the mode where the previous item id is 26, only the first two options can be
            // reached, so the selection wraps between 0 and 1.
            if (currentSlot > 0 && itemIds[currentSlot - 1] == 26) {
                if (GameLogic.isKeyPressed(flagTable[3])) {
                    optionSelected++;
                    if (optionSelected == 2) {
                        optionSelected = 0;
                    }
                } else if (GameLogic.isKeyPressed(flagTable[2])) {
                    optionSelected--;
                    if (optionSelected < 0) {
                        optionSelected = 1;
                    }
                }
            } else if (GameLogic.isKeyPressed(flagTable[3])) {
                // Otherwise all four rows cycle, and 3 wraps to 0.
                optionSelected++;
                optionSelected %= 4;
            } else if (GameLogic.isKeyPressed(flagTable[2])) {
                optionSelected--;
                if (optionSelected < 0) {
                    optionSelected = 3;
                }
            }

            if (GameLogic.isKeyPressed(flagTable[4])) {
                // Left and right only act on rows with more than one entry; the fire key always
                // steps forward.
                if (optionValues[optionSelected].length > 1) {
                    changeDir = -1;
                }
            } else if (GameLogic.isKeyPressed(flagTable[5])) {
                if (optionValues[optionSelected].length > 1) {
                    changeDir = 1;
                }
            } else if (GameLogic.isKeyPressed(flagTable[6])) {
                changeDir = 1;
            } else if (GameLogic.isKeyPressed(flagTable[7])) {
                if (GameLogic.currentMode != 8)
                    GameLogic.goBack();
                else 
                	popScreen();
            }

            if (changeDir != 0) {
                // The value changes before the switch, so each case reads the new value from
                // optionValues.
                changeOptionValue(optionSelected, changeDir);
                switch (optionSelected) {
                    case 0:
                        toggleFlag = optionValues[0][1] == 0;
                        soundEnabled = toggleFlag;
                        if (!soundEnabled) {
                            releasePlayers();
                        } else
                            playSound(14, true);
                        break;

                    case 1:
                        drawBoard = optionValues[1][1] == 0;
                        helpSeen = drawBoard;
                        if (drawBoard && currentSlot > 0 && itemIds[currentSlot - 1] == 26) {
                            Actor.refresh();
                            playSound(cueBall.soundId, true);
                            computeAim();
                        }
                        break;

                    case 2:
                        demoMode = optionValues[2][1] == 1;
                        break;

                    case 3:
                        dialogIndex = 145;
                        dialogText = getString(dialogIndex);
                        dialogSpeed = itemIds[currentSlot];
                        changeState(28);
                        break;

                    default:
                        break;
                }

                // Options are saved after every change, including the dialog case.
                saveOptions();
            }
        }
    }

    private static void changeOptionValue(int index, int change) {
        // Only the first three options hold a cycling value; index 3 opens a dialog, so it is left
        // untouched here.
        if (index < 3) {
            // Slots 0 and 1 of each row hold other data and the current choice, so only the
            // entries after them count as selectable values.
            int n = optionValues[index].length - 2;
            if (n < 0) {
                return;
            }
            int curr = optionValues[index][1];
            // Wraps the value within 0..n-1: with n = 3 and curr = 0, a change of -1 gives (0 + 3
            // - 1) % 3 = 2. Adding n first keeps the left side non-negative for -1. If n is 0 this
            // divides by zero; only a negative n is turned away above.
            optionValues[index][1] = (curr + n + change) % n;
        }
    }

    private static void paintTextBox(Graphics g) {
        if (layerIndex == 0) {
            setMenuSprite(3, 0, 0, 0);
            setMenuSprite(3, 0, 1, 1);
            setMenuSprite(1, 0, 0, 12);
            setMenuSprite(1, 0, 1, 9);
            setMenuSprite(2, 0, labelOffset, 1);
            setMenuSprite(2, 0, labelOffset + 1, 0);
        } else {
            setMenuSprite(3, 0, 0, 1);
            setMenuSprite(3, 0, 1, 0);
            setMenuSprite(1, 0, 1, 12);
            setMenuSprite(1, 0, 0, 9);
            setMenuSprite(2, 0, labelOffset + 1, 1);
            setMenuSprite(2, 0, labelOffset, 0);
        }

        g.setClip(0, 0, 240, 320);
        drawMenuFrame(g, 0, 0, 0);

        fonts[4].setPalette(1);
        fonts[4].drawWrappedText(g, dialogText, dialogGlyphs, hudX, hudY, 0, -1, 3);
    }

    private static boolean isPointInRect(int qx, int qy, int x, int y, int x2, int y2) {
        // Half-open test: the left and top edges are inside, the right and bottom edges are
        // outside.
        if (x <= qx && qx < x2 && y <= qy && qy < y2) {
            return true;
        }
        return false;
    }

    // true when the rectangle (x3, y3)-(x4, y4) overlaps (x, y)-(x2, y2)
    static boolean rectsOverlap(int x, int y, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Strict comparisons, so rectangles that only touch along an edge do not count as
        // overlapping.
        if (x3 < x2 && y3 < y2 && x4 > x && y4 > y) {
            return true;
        }
        return false;
    }

    /**
     * Builds a 7x7 box around the point and tests it against the 27x27 cell for aimDir. It also
     * sets the map offset that shifts that cell to the origin. With any other aimDir the cell
     * stays at (-300, -300) and the offsets keep their old values.
     */
    private static boolean isInMapCell(int x, int y) {
        int x1 = x - 3;
        int y1 = y - 3;
        int x2 = x1 + 7;
        int y2 = y1 + 7;
        int x3 = -300;
        int y3 = x3;
        switch (aimDir) {
            case 0:
                x3 = 0;
                y3 = 0;
                mapOffsetX = 0;
                mapOffsetY = 0;
                break;
            case 1:
                x3 = 123;
                y3 = 0;
                mapOffsetX = -123;
                mapOffsetY = 0;
                break;
            case 2:
                x3 = 0;
                y3 = 137;
                mapOffsetX = 0;
                mapOffsetY = -137;
                break;
            case 3:
                x3 = 123;
                y3 = 137;
                mapOffsetX = -123;
                mapOffsetY = -137;
                break;
            case 4:
                x3 = 0;
                y3 = 273;
                mapOffsetX = 0;
                mapOffsetY = -273;
                break;
            case 5:
                x3 = 123;
                y3 = 273;
                mapOffsetX = -123;
                mapOffsetY = -273;
                break;
        }


        return rectsOverlap(x1, y1, x2, y2, x3, y3, x3 + 27, y3 + 27);
    }

    /**
     * Six 27x27 cells form two columns (x 0 and 123) and three rows (y 0, 137 and 273). The first
     * cell that overlaps a 6x6 box around the point wins, and -1 means none.
     */
    private static int findMapCell(int x, int y) {
        int cell = -1;
        int x1 = x - 3;
        int y1 = y - 3;
        int x2 = x + 3;
        int y2 = y + 3;
        if (rectsOverlap(x1, y1, x2, y2, 0, 0, 27, 27)) {
            cell = 0;
        } else if (rectsOverlap(x1, y1, x2, y2, 123, 0, 150, 27)) {
            cell = 1;
        } else if (rectsOverlap(x1, y1, x2, y2, 0, 137, 27, 164)) {
            cell = 2;
        } else if (rectsOverlap(x1, y1, x2, y2, 123, 137, 150, 164)) {
            cell = 3;
        } else if (rectsOverlap(x1, y1, x2, y2, 0, 273, 27, 300)) {
            cell = 4;
        } else if (rectsOverlap(x1, y1, x2, y2, 123, 273, 150, 300)) {
            cell = 5;
        }
        return cell;
    }

    private static void resetMenuState() {
        menuReady = false;
        mapActive = false;
        aimDir = -1;
    }

    private static void startLevel(int dir) {
        mapPaused = false;
        mapStep = 1;
        // The fire timer restarts from the current frame time so the new level doesn't inherit an
        // old delay.
        lastFireTime = now;
        idleSince = 0;
        aimDir = dir;
        int newState = 0;
        // Directions 0-5 map one-to-one to animation ids; any other value falls back to animation
        // 0.
        switch (dir) {
            case 0:
                newState = 0;
                break;
            case 1:
                newState = 1;
                break;
            case 2:
                newState = 2;
                break;
            case 3:
                newState = 3;
                break;
            case 4:
                newState = 4;
                break;
            case 5:
                newState = 5;
                break;
        }


        mapRenderer.setAnimation(newState);

        mapCounter = 0;
        mapActive = true;
    }

    private static void initMenuState() {
        // With mapSide 0 the expression gives offsetX = 90; side 1 uses the right-hand layout with
        // offsetX 0.
        if (mapSide == 0) {
            offsetX = 90 - mapSide * 90;
            offsetY = 10;
            mapMinX = 7;
            mapMinY = 14;
        } else {
            offsetX = 0;
            offsetY = 10;
            mapMinX = 158;
            mapMinY = 14;
        }
        menuReady = true;
        mapActive = false;
        aimDir = -1;
    }

    private static boolean isSpriteInZone(Actor actor, int zone) {
        // Defaults match zone 0, so an out-of-range zone is tested against the top-left box.
        int x1 = 0, y1 = 0, x2 = 13, y2 = 13;
        switch (zone) {
            case 0:
                x1 = 0;
                y1 = 0;
                x2 = 13;
                y2 = 13;
                break;
            case 1:
                x1 = 137;
                y1 = 0;
                x2 = 150;
                y2 = 13;
                break;
            case 2:
                x1 = 0;
                y1 = 145;
                x2 = 6;
                y2 = 157;
                break;
            case 3:
                x1 = 144;
                y1 = 146;
                x2 = 149;
                y2 = 158;
                break;
            case 4:
                x1 = 0;
                y1 = 288;
                x2 = 13;
                y2 = 301;
                break;
            case 5:
                x1 = 137;
                y1 = 288;
                x2 = 150;
                y2 = 301;
                break;
        }

        // step along the actor's direction of travel
        for (int i = 10; i < 160; i += 10) {
            int dis = i;
            // Fixed-point step: direction times speed is shifted down by 14 bits, then scaled by
            // the probe distance and shifted by 10 bits, so each probe moves about dis/1024 of one
            // speed-unit along the heading.
            int gx = (int) (((long) actor.direction[0] * actor.speed) >> 14) * dis >> 10;
            int gy = (int) (((long) actor.direction[1] * actor.speed) >> 14) * dis >> 10;
            // Positions are kept with 14 fractional bits; shifting by 14 gives whole pixels, and
            // subtracting 3 centres a 7x7 probe box on that point.
            int x = Math.abs(actor.posX + gx >> 14) - 3;
            int y = Math.abs(actor.posY + gy >> 14) - 3;
            if (rectsOverlap(x1, y1, x2, y2, x, y, x + 7, y + 7)) {
                return true;
            }
        }
        return false;
    }
}
