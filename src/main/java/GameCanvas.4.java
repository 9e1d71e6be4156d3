import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
    static byte[][]           RES;
    public static Player[]    players = new Player[25];
    static int[]              statusValues = new int[16];
    static int[]              slotValues;
    static int[]              slotLimits;
    static Actor              actorHead = null;
    static Actor              cueBall = null;

    public static Sprite      activeMenu;
    public static Sprite      cursorSprite;
    public static Sprite      fontLarge;
    public static Sprite      buttonSprite;
    public static Sprite      currentStage;
    public static Sprite      arrowSprite;
    public static int         screenMode;
    static Sprite             bannerA;
    static Sprite             bannerB;
    static int                animFrame;
    static int                animTimer;
    static Actor              pendingActor;
    static Actor              boss;
    static Actor              lastActor;
    static Sprite             cueSprite;
    static Sprite             tableSprite;
    static Sprite             cancelSprite;
    static Effect             frameLayer;
    static Sprite             cursorSprite2;
    static Sprite             markerSprite;
    static int[][]            mapGrid;
    static Sprite             cachedMenu;
    static Sprite[]           cards;
    static Sprite             comboSprite;
    static Effect             finishEffect;
    static boolean            wrapAround;
    static int[][]            table;
    static Actor              cursorActor;
    static Actor[]            actors;
    static Actor[]            enemies;
    static Effect             overlayEffect;

    private static int[] outCodes = new int[100];
    private static int[] prevIds = new int[100];
    private static int[] pendingIds = new int[100];
    private static int[] curIds = new int[100];

    static int curCount = 0, outCount = 0, prevCount = 0, pendingCount = 0;

    static int[] seqBuf = new int[30];

    static int newCount = 0, removedCount = 0;

    static int phase;
    static int phasePos;
    static int phaseEnd;

    static byte[][]           levelData;
    public static Sprite[]    fonts;
    static int[]              tmpRGB3;
    public static int         pulseValue;
    static Effect             frameC;
    static Effect             frameD;
    static Effect             frameA;
    static Effect             bottomBar;
    public static byte[][]    resourceCopyB;
    static Sprite             backdropA;
    static Sprite             backdropB;
    static Sprite[]           sprites;
    static Sprite             layerR;
    static Effect             panelEffect;
    static Effect             frameW;
    static Sprite             layerX;
    static Sprite             layerY;
    public static boolean     reloadRequested;
    static boolean            e_fastFade;
    static byte[][]           scriptData;
    static Sprite             bigPanel;
    static Effect             mapRenderer;
    static Effect             effect;

    private static void resetCursor() {
        setPointerPos(-1, -1);
    }

    private static int[] getLonelyResArray(final int num) {
        for (int i = 0; i < resourceMaps.length; i++) {
            if (resourceMaps[i][0] == num) {
                return resourceMaps[i];
            }
        }
        new StringBuffer().append("!!!!!!!!!!!!!error uknown MAP: ").append(num).toString();
        return null;
    }

    // Codes below 8000 are resource ids; 8000 is followed by a file number,
    // 8001 by another map id, 8002 includes the built sequence, 8003 ends the list.
    private static void prep_lonelyRes(final int[] res_arrs) {
        // Index 0 holds the map id matched by getLonelyResArray, so parsing starts at 1. seqBuf
        // leaves its slot 0 unused for the same reason.
        for (int i = 1; i < res_arrs.length; ++i) {
            int value;
            // A plain id that was already loaded for the previous screen is kept and only recorded
            // in curIds. An unseen id is queued in outCodes for loading and counted in newCount.
            if ((value = res_arrs[i]) < 8000) {
                int j = -1;
                for (int i2 = 0; i2 < prevCount; ++i2) {
                    if (value == prevIds[i2]) {
                        j = i2;
                        curIds[curCount++] = prevIds[i2];
                        break;
                    }
                }
                if (j == -1) {
                    outCodes[outCount++] = value;
                    curIds[curCount++] = value;
                    ++newCount;
                }
            } else {
                // Every code of 8000 or more takes the next entry as its operand, even 8003, which
                // returns before using it.
                ++i;
                if (value == 8000) {
                    outCodes[outCount++] = value;
                    outCodes[outCount++] = res_arrs[i];
                } else if (value == 8001) {
                    // A referenced map is expanded in place and appends to the same outCodes and
                    // curIds. The arrays hold 100 entries, which bounds the combined size of
                    // nested lists.
                    prep_lonelyRes(getLonelyResArray(res_arrs[i]));
                } else if (value == 8002) {
                    // Expands whatever buildSequence last wrote. Its 8003 ends only that nested
                    // call, and parsing of the outer list continues.
                    prep_lonelyRes(seqBuf);
                } else if (value == 8003) {
                    return;
                }
            }
        }
    }

    /**
     * Diffs the resource list of the given level against prevIds. Ids missing from the new list go
     * to pendingIds for unloading. The result is true when anything must be loaded or unloaded.
     */
    static boolean prepareLevel(final int level) {
        outCount = 0;
        newCount = 0;
        removedCount = 0;
        curCount = 0;
        // Counters are reset first because prep_lonelyRes only appends.
        prep_lonelyRes(getLonelyResArray(level));
        pendingCount = 0;
        // Each previous id is searched in curIds. This is quadratic but bounded by the 100-entry
        // arrays.
        for (int i = 0; i < prevCount; ++i) {
            int id = -1;
            final int prev_value = prevIds[i];
            for (int j = 0; j < curCount; ++j) {
                if (prev_value == curIds[j]) {
                    id = prev_value;
                    break;
                }
            }
            if (id == -1) {
                pendingIds[pendingCount++] = prev_value;
                ++removedCount;
            }
        }
        return removedCount > 0 || newCount > 0;
    }

    /**
     * The ids just loaded become the baseline for the next prepareLevel diff. Skipping this copy
     * would make the next level reload or unload the wrong set.
     */
    static void changeScreen() {
        System.arraycopy(curIds, 0, prevIds, 0, curCount);
        prevCount = curCount;
        replaceScreen(Game.primarySlot);
        Game.lastSlot = Game.activeSlot;
        reloadRequested = false;
        phase = 6;
    }

    /**
     * Consumes one outCodes entry, or two for an 8000 marker. The stepIndex is bumped once per
     * entry consumed, so progress ends equal to the part of totalSteps set in phase 1.
     */
    private static int do_loading_actions(final int i) {
        ++Game.stepIndex;
        // 8000 is a two-entry marker: the scene is reset and the following entry is logged as
        // "/<number>" rather than loaded, so the caller must resume at i + 2.
        if (outCodes[i] == 8000) {
            ++Game.stepIndex;
            resetScene();
            final int n = i + 1;
            logMessage(new StringBuffer().append("/").append(outCodes[n]).toString());
            return n + 1;
        }
        loadResources(outCodes[i]);
        return i + 1;
    }

    private static int do_removingRes_actions(final int i) {
        unloadElement(pendingIds[i]);
        return i + 1;
    }

    /**
     * Advances loading by at most one resource per call. Phase 1 initialises, 2 unloads
     * pendingIds, 3 loads outCodes, 5 waits for ready, and 4 commits through changeScreen and
     * returns true. changeScreen leaves phase at 6, which the default branch treats as idle.
     */
    public static boolean stepSequence(final boolean ready) {
        boolean value = false;
        switch (phase) {
            case 1: {
                phasePos = 0;
                phaseEnd = pendingCount;
                Game.stepIndex = 0;
                // Each 8000 marker counts as two steps here, matching the two stepIndex increments
                // in do_loading_actions.
                Game.totalSteps = pendingCount + outCount;
                phase = 2;
                break;
            }
            case 2: {
                if (phasePos >= phaseEnd) {
                    phasePos = 0;
                    phaseEnd = outCount;
                    phase = 3;
                    break;
                }
                phasePos = do_removingRes_actions(phasePos);
                // During unloading, progress is the index into pendingIds. Loading then continues
                // counting from pendingCount upward.
                Game.stepIndex = phasePos;
                break;
            }
            case 3: {
                if (phasePos >= phaseEnd) {
                    phase = 5;
                    break;
                }
                phasePos = do_loading_actions(phasePos);
                break;
            }
            case 4: {
                changeScreen();
                value = true;
                break;
            }
            case 5: {
                // Loading has finished, but the screen switch is held until the caller reports
                // ready, possibly over many frames.
                if (ready) {
                    phase = 4;
                }
                break;
            }
            default:
                break;
        }
        Game.tickFrame();
        return value;
    }

    private static Sprite createSprite(
            final int resIndA,
            final int resIndB,
            final int cnt,
            final boolean add) {
        final Sprite sprite;
        (sprite = new Sprite()).load(loadBytes(resIndA), 0);
        byte[] p_format = null;
        if (resIndB != -1) {
            p_format = loadBytes(resIndB);
        }
        if (cnt != -1) {
            int frameCnt;
            // -2 means every frame of the sprite. Because the loop bound is inclusive, -1 is
            // subtracted from frameTotal. Any other value n initialises frames 0 to n, and -1
            // skips frame setup.
            if (cnt == -2) {
                frameCnt = sprite.frameTotal - 1;
            } else {
                frameCnt = cnt;
            }
            for (int i = 0; i <= frameCnt; ++i) {
                sprite.setFrame(i, 0, -1, -1, p_format);
            }
        }
        if (add) {
            sprite.compact();
        }
        return sprite;
    }

    private static Sprite createSpriteWithData(
            final int resIndA,
            final int resIndB,
            final int cnt,
            final boolean add,
            final int resIndC) {
        final Sprite sp;
        (sp = createSprite(resIndA, resIndB, cnt, add)).paletteData = loadBytes(resIndC);
        return sp;
    }

    /**
     * Writes a nested resource list into seqBuf from index 1 onward, for use by code 8002.
     * Example: deg1 = 2 and deg2 = 5 give 100, 103 and 104, plus 107 and 98 when wrapAround is
     * set.
     */
    static void buildSequence(final int deg1, final int deg2, final int slotIndex) {
        int k = 1;
        seqBuf[k++] = 8000;
        seqBuf[k++] = 3;
        seqBuf[k++] = 98 + deg1;
        seqBuf[k++] = 98 + deg2;
        // The next id after deg2 is added only when deg2 is not 9, which keeps it within 98 to
        // 107.
        if (deg2 != 9) {
            seqBuf[k++] = 98 + deg2 + 1;
        }
        if (wrapAround && deg2 != 9 && deg1 != 9) {
            seqBuf[k++] = 107;
        }
        if (wrapAround && deg2 != 98 && deg1 != 98) {
            seqBuf[k++] = 98;
        }
        seqBuf[k++] = 8000;
        seqBuf[k++] = 0;
        // Only one of ids 1052 to 1056 is listed, chosen by slotIndex, so slotIndex is expected to
        // be 0 to 4. All five share the single backdropA field when unloading.
        seqBuf[k++] = 1052 + slotIndex;
        seqBuf[k++] = 1057;
        // Terminator for the nested parse. Without it, parsing would run into stale entries left
        // from a longer earlier sequence.
        seqBuf[k] = 8003;
    }

    /**
     * Releases what one resource id holds. Some ids only drop references without calling dispose,
     * and some ids own nothing.
     */
    private static void unloadElement(final int n) {
        switch (n) {
            case 24:
                pendingActor = null;
                return;
            case 27:
                layerR.dispose();
                layerR = null;
                return;
            case 43:
                cueSprite.dispose();
                cueSprite = null;
                return;
            case 64:
                overlayEffect.sprite.dispose();
                overlayEffect.sprite = null;
                overlayEffect = null;
                return;
            case 66:
                cursorActor.sprite.dispose();
                cursorActor.sprite = null;
                cursorActor = null;
                return;
            case 68:
                comboSprite.dispose();
                comboSprite = null;
                return;
            case 73:
                frameLayer.sprite.dispose();
                frameLayer.sprite = null;
                frameLayer = null;
                return;
            case 77:
                cachedMenu.dispose();
                cachedMenu = null;
                return;
            case 86:
                return;
            case 87:
                return;
            case 88:
                table = null;
                return;
            case 93:
                cancelSprite.dispose();
                cancelSprite = null;
                return;
            case 94:
                for (int i = 0; i < 5; i++) {
                    cards[i].dispose();
                    cards[i] = null;
                }
                break;
            case 95:
                Game.overlaySprite.dispose();
                Game.overlaySprite = null;
                break;
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
                // Ids 98 to 107 map to sprites[0] to sprites[9].
                sprites[n - 98].dispose();
                sprites[n - 98] = null;
                return;
            case 147:
                finishEffect.sprite.dispose();
                finishEffect = null;
                return;
            case 1001:
                bannerA.dispose();
                bannerA = null;
                return;
            case 1002:
                bannerB.dispose();
                bannerB = null;
                return;
            case 1003:
                buttonSprite.dispose();
                buttonSprite = null;
                return;
            case 1004:
                currentStage.dispose();
                currentStage = null;
                return;
            case 1005:
                fonts[11].dispose();
                fonts[11] = null;
                return;
            case 1006:
                fonts[12].dispose();
                fonts[12] = null;
                frameW.sprite = null;
                frameW = null;
                return;
            case 1007:
                return;
            case 1008:
                arrowSprite.dispose();
                arrowSprite = null;
                return;
            case 1012:
                mapGrid = null;
                cursorSprite2.dispose();
                cursorSprite2 = null;
                markerSprite.dispose();
                markerSprite = null;
                return;
            case 1014:
                Game.popup.close();
                Game.popup = null;
                return;
            case 1015:
                panelEffect.sprite.dispose();
                panelEffect = null;
                return;
            case 1018:
                fonts[9].dispose();
                fonts[9] = null;
                return;
            case 1019: {
                final int num = levelData.length;
                for (int i = 0; i < num; ++i) {
                    levelData[i] = null;
                }
                levelData = null;
                return;
            }
            case 1020:
                layerX.dispose();
                layerX = null;
                return;
            case 1021:
                effect.sprite.dispose();
                effect.sprite = null;
                effect = null;
                return;
            case 1022:
                fontLarge.dispose();
                fontLarge = null;
                return;
            case 1023:
                cursorSprite.dispose();
                cursorSprite = null;
                return;
            case 1024:
                activeMenu.dispose();
                activeMenu = null;
                return;
            case 1025:
                layerY.dispose();
                layerY = null;
                return;
            case 1026:
                for (int i = 0; i < 22; i++) {
                    enemies[i].release();
                    enemies[i] = null;
                }
                enemies = null;
                for (int i = 0; i < 24; i++) {
                    Actor.ballSlots[i].release();
                    Actor.ballSlots[i] = null;
                }
                for (int i = 0; i < actors.length; i++) {
                    actors[i].release();
                    actors[i] = null;
                }
                actors = null;
                Actor.ballsA = null;
                Actor.ballsB = null;
                Actor.ballSlots = null;
                Actor.pocketList = null;
                Actor.ballGrid = null;
                Actor.pocketGrid = null;
                cueBall = null;
                actorHead = null;
                boss = null;
                lastActor = null;
                Actor.cueList = null;
                Actor.cueGroup = null;
                Actor.cueRest = null;
                return;
            case 1027:
                for (int i = 0; i < 4; i++) {
                    Game.spriteSlots[i].dispose();
                    Game.spriteSlots[i] = null;
                }
                break;
            case 1028:
                bigPanel.dispose();
                bigPanel = null;
                mapRenderer = null;
                return;
            case 1029:
                tableSprite.dispose();
                tableSprite = null;
                return;
            case 1030:
                return;
            case 1031:
            case 1032:
            case 1033:
            case 1034:
            case 1035:
            case 1036:
            case 1037:
            case 1038:
            case 1039:
            case 1040:
                // Ids 1031 to 1040 map to scriptData[0] to scriptData[9].
                scriptData[n - 1031] = null;
                return;
            case 1043: {
                int i = resourceCopyB.length;
                while (--i >= 0) {
                    resourceCopyB[i] = null;
                }
                resourceCopyB = null;
                return;
            }
            case 1044:
                fonts[1].dispose();
                fonts[1] = null;
                return;
            case 1045:
                fonts[0].dispose();
                fonts[0] = null;
                return;
            case 1046:
                fonts[2].dispose();
                fonts[2] = null;
                return;
            case 1047:
                fonts[3].dispose();
                fonts[3] = null;
                return;
            case 1048:
                fonts[4].dispose();
                fonts[4] = null;
                return;
            case 1049:
                fonts[5].dispose();
                fonts[5] = null;
                return;
            case 1050:
                fonts[6].dispose();
                fonts[6] = null;
                return;
            case 1051:
                fonts[8].dispose();
                fonts[8] = null;
                return;
            case 1052:
            case 1053:
            case 1054:
            case 1055:
            case 1056:
                // Any of the five backdrop ids can arrive here after another one has already
                // cleared the field, so null is tolerated.
                if (backdropA != null) {
                    backdropA.dispose();
                }
                backdropA = null;
                return;
            case 1057:
                backdropB.dispose();
                backdropB = null;
                return;
            case 1058:
                fonts[13].dispose();
                fonts[13] = null;
                return;
            case 1061:
                frameD = null;
                frameC = null;
                frameA = null;
                bottomBar = null;
                return;
            case 1063:
                fonts[16].dispose();
                fonts[16] = null;
                return;
            case 1064:
            case 1065:
            case 1066:
            case 1067:
            case 1068:
            case 1069:
            case 1070:
            case 1071:
            case 1072:
            case 1073:
            case 1074:
            case 1075:
            case 1076:
            case 1077:
            case 1078:
            case 1079:
            case 1080:
            case 1081:
            case 1082:
            case 1083:
            case 1084:
            case 1085:
            case 1086:
            case 1087:
            case 1088:
                return;
            default:
                new StringBuffer().append("unkown UnloadGUI_Element: ").append(n).toString();
                return;
        }
    }

    // Records: type byte, x and y as little-endian shorts, one spare byte, then type-specific data.
    static int findFieldValue(final int field, final int layer, final int id) {
        final byte[] array = resourceCopyB[layer];
        final int length = array.length;
        int pos = 0;
        while (pos < length) {
            final int type = array[pos++] & 0xFF;
            // Each coordinate is a signed little-endian short. For example, bytes 0x10 0xFF read
            // as -240.
            final short x = (short) (array[pos++] & 0xFF | (array[pos++] & 0xFF) << 8);
            final short y = (short) (array[pos++] & 0xFF | (array[pos++] & 0xFF) << 8);
            pos++;
            switch (type) {
                case 0:
                    if (id == (array[pos++] & 0xFF)) {
                        switch (field) {
                            case 10:
                                return x;
                            case 11:
                                return y;
                            default:
                                break;
                        }
                    }
                    pos += 7;
                    continue;
                case 1:
                    pos += 11;
                    continue;
                case 2:
                    pos += 11;
                    continue;
                case 3:
                    if (id == (array[pos++] & 0xFF)) {
                        final short width = (short) (array[pos++] & 0xFF | (array[pos++] & 0xFF) << 8);
                        final short height = (short) (array[pos++] & 0xFF | (array[pos++] & 0xFF) << 8);
                        switch (field) {
                            case 4:
                                return x;
                            case 5:
                                return y;
                            case 6:
                                return width;
                            case 7:
                                return height;
                            default:
                                pos -= 4;
                                continue;
                        }
                    }
                    pos += 4;
                    continue;
                default:
                    continue;
            }
        }
        return -1;
    }

    // Writes the value into the requested field of the record with the given id.
    static final void patchField(final int field, final int layer, final int id, final int value) {
        final byte[] array = resourceCopyB[layer];
        final int length = array.length;
        int pos = 0;
        while (pos < length) {
            final int type = array[pos++] & 0xFF;
            // Skips type, x, y and the spare byte, so pos points at data byte 0.
            pos += 5;
            switch (type) {
                case 0:
                    if (id == (array[pos++] & 0xFF) && (field == 1 || field == 2 || field == 10 || field == 11)) {
                        switch (field) {
                            case 1:
                                pos += 2;
                                // Field 1 rewrites the frame short as the value's low byte with a
                                // zero high byte, so only frames 0 to 255 can be set.
                                array[pos++] = (byte) value;
                                array[pos] = 0;
                                return;
                            case 2:
                                pos += 4;
                                array[pos] = (byte) value;
                                return;
                            case 10:
                                // After the id byte pos is 7, and 7 - 6 = 1 is the low byte of x.
                                // For field 11, 7 - 4 = 3 is the low byte of y.
                                pos -= 6;
                                array[pos++] = (byte) (value & 0xFF);
                                array[pos] = (byte) (value >> 8 & 0xFF);
                                return;
                            case 11:
                                pos -= 4;
                                array[pos++] = (byte) (value & 0xFF);
                                array[pos] = (byte) (value >> 8 & 0xFF);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    pos += 7;
                    continue;
                case 1:
                    // For type 1, field 15 is the font index at data bytes 3 and 4, field 3 is the
                    // palette at byte 5, field 9 is the text id at bytes 6 and 7, and field 8 is
                    // the visible flag at byte 10.
                    if (id == (array[pos++] & 0xFF) && (field == 15 || field == 3 || field == 8 || field == 9)) {
                        pos += 2;
                        switch (field) {
                            case 3:
                                pos += 2;
                                array[pos] = (byte) value;
                                return;
                            case 8:
                                pos += 7;
                                array[pos] = (byte) value;
                                return;
                            case 9:
                                pos += 3;
                                array[pos++] = (byte) (value & 0xFF);
                                array[pos] = (byte) (value >> 8 & 0xFF);
                                break;
                            case 15:
                                array[pos++] = (byte) (value & 0xFF);
                                array[pos] = (byte) (value >> 8 & 0xFF);
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                    pos += 10;
                    continue;
                case 2:
                    // For type 2, the id is the spare byte at data offset 8. Field 12 sets the
                    // visible flag after it, and field 14 sets the alpha byte.
                    pos += 8;
                    if (id == (array[pos++] & 0xFF) && (field == 12 || field == 13 || field == 14)) {
                        switch (field) {
                            case 12:
                                array[pos] = (byte) value;
                                return;
                            case 13:
                                pos++;
                                // Field 13 takes a packed ARGB value: alpha goes to the last byte,
                                // and R, G and B go back to data bytes 4 to 6.
                                array[pos] = (byte) (value >> 24 & 0xFF);
                                pos -= 6;
                                array[pos++] = (byte) (value >> 16 & 0xFF);
                                array[pos++] = (byte) (value >> 8 & 0xFF);
                                array[pos] = (byte) (value & 0xFF);
                                return;
                            case 14:
                                pos++;
                                array[pos] = (byte) value;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    pos += 2;
                    continue;
                case 3:
                    pos += 5;
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * In fast mode the colour is drawn through setDrawColor with plain fills. Otherwise the
     * colour, including its alpha byte, is blended through drawRGB.
     */
    private static void drawColorRect(final Graphics graphics, final int color, int x, int y, int width, int height, final boolean rounded) {
        if (e_fastFade) {
            setDrawColor(graphics, color);
            if (rounded) {
                graphics.drawRoundRect(x, y, width, height, 5, 5);
                // The outline is drawn first. The inset fill and the one-pixel shrink then fill
                // the interior inside the rounded corners.
                graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
                x++;
                y++;
                width--;
                height--;
            }
            graphics.fillRect(x, y, width, height);
            return;
        }
        int size;
        // The buffer only grows, so it is reused across calls. Its size is width * height, for
        // example 40 * 20 = 800 ints.
        if ((size = width * height) > tmpRGB3.length) {
            tmpRGB3 = new int[size];
        }
        while (--size >= 0) {
            tmpRGB3[size] = color;
        }
        graphics.drawRGB(tmpRGB3, 0, width, x, y, width, height, true);
    }

    /**
     * Walks every record of layer magic and draws it offset by unity and unit. Type 3 records only
     * take up space and are not drawn.
     */
    public static void drawSceneLayer(final Graphics graphics, final int magic, final int unity, final int unit) {
        final byte[] array = resourceCopyB[magic];
        final int length = array.length;
        int offset = 0;
        while (offset < length) {
            final int type = array[offset++] & 0xFF;
            final int x = unity + (short) (array[offset++] & 0xFF | (array[offset++] & 0xFF) << 8);
            final int y = unit + (short) (array[offset++] & 0xFF | (array[offset++] & 0xFF) << 8);
            offset++; //skip byte
            switch (type) {
                case 0: {
                    final int motion = array[offset++] & 0xFF;
                    final short spriteIndex = (short) (array[offset++] & 0xFF | (array[offset++] & 0xFF) << 8);
                    final short frame = (short) (array[offset++] & 0xFF | (array[offset++] & 0xFF) << 8);
                    final boolean visible = (array[offset++] & 0xFF) == 1;
                    offset++; //skip byte
                    offset++; //skip byte
                    if (visible) {
                        // Motion codes 200/210 move the image up by pulseValue, 201/211 move it
                        // down, 202/212/222 move it left, and 203/213/223 move it right. Any other
                        // code draws it unmoved.
                        switch (motion) {
                            case 200:
                            case 210:
                                fonts[spriteIndex].drawFrame(graphics, frame, x, y - pulseValue, 0);
                                continue;
                            case 201:
                            case 211:
                                fonts[spriteIndex].drawFrame(graphics, frame, x, y + pulseValue, 0);
                                continue;
                            case 202:
                            case 212:
                            case 222:
                                fonts[spriteIndex].drawFrame(graphics, frame, x - pulseValue, y, 0);
                                continue;
                            case 203:
                            case 213:
                            case 223:
                                fonts[spriteIndex].drawFrame(graphics, frame, x + pulseValue, y, 0);
                                continue;
                            default:
                                fonts[spriteIndex].drawFrame(graphics, frame, x, y, 0);
                                continue;
                        }
                    }
                    continue;
                }
                case 1: {
                    offset++; //skip byte
                    offset += 2;
                    final short fontIndex = (short) (array[offset++] & 0xFF | (array[offset++] & 0xFF) << 8);
                    final int palette = array[offset++] & 0xFF;
                    final short textId = (short) (array[offset++] & 0xFF | (array[offset++] & 0xFF) << 8);
                    int hAnchor;
                    // Stored values 0, 1 and 2 become the Graphics constants 16, 2 and 32. Any
                    // other byte is passed through unchanged as an anchor bit.
                    switch (hAnchor = array[offset++] & 0xFF) {
                        case 0:
                            hAnchor = 16;
                            break;
                        case 1:
                            hAnchor = 2;
                            break;
                        case 2:
                            hAnchor = 32;
                            break;
                        default:
                            break;
                    }
                    int vAnchor;
                    // Stored values 0, 1 and 2 become 4, 1 and 8. These are ORed with the first
                    // anchor to form the text anchor.
                    switch (vAnchor = array[offset++] & 0xFF) {
                        case 0:
                            vAnchor = 4;
                            break;
                        case 1:
                            vAnchor = 1;
                            break;
                        case 2:
                            vAnchor = 8;
                            break;
                        default:
                            break;
                    }
                    if ((array[offset++] & 0xFF) == 1) {
                        // A palette value of 255 keeps the font's current palette.
                        if (palette != 255) {
                            fonts[fontIndex].setPalette(palette);
                        }
                        fonts[fontIndex].drawAnchored(graphics, readStringEntry(textId), x, y, hAnchor | vAnchor);
                    }
                    continue;
                }
                case 2: {
                    final short width = (short) (array[offset++] & 0xFF | (array[offset++] & 0xFF) << 8);
                    final short height = (short) (array[offset++] & 0xFF | (array[offset++] & 0xFF) << 8);
                    final int rgb = (array[offset++] & 0xFF) << 16 | (array[offset++] & 0xFF) << 8 | array[offset++] & 0xFF;
                    final boolean rounded = (array[offset++] & 0xFF) == 1;
                    offset++; //skip byte
                    final boolean visible = (array[offset++] & 0xFF) == 1;
                    // The alpha byte is stored last in the record but placed in the top byte. For
                    // example, alpha 0x80 with rgb 0x00FF00 gives 0x8000FF00.
                    final int color = (array[offset++] & 0xFF) << 24 | rgb;
                    if (visible) {
                        drawColorRect(graphics, color, x, y, width, height, rounded);
                    }
                    continue;
                }
                case 3:
                    offset += 5;
                    continue;
                default:
                    continue;
            }
        }
    }
}
