import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    static int resourceCount;

    static byte[][] spriteData;

    public static Player[] sounds = new Player[25];

    public static int lastKeyState   = 0;
    static int prevKeys     = 0;

    static int tickCount;

    static int[] glyphOffsets;

    static int[] glyphWidths;

    static Actor actorHead        = null;

    static Actor cursorSprite4        = null;

    static int[] keyMap          = null;

    public static Sprite buttonSprite;
    public static Sprite iconSprite;
    public static Sprite arrowSprite;
    public static Sprite titleSprite;
    public static Sprite logoSprite;
    public static int selectedItem;
    public static Sprite headerSprite;
    public static int menuIndex;
    public static int menuCount;
    static Sprite ballSprite;
    static Sprite ballLayerSprite;
    static int viewX;
    static int viewY;
    static boolean paused;
    static int[] tempValues = new int[8];
    static Actor[] actorPool;
    static int actorCount;

    public static int[] highScores = new int[8];

    static int scrollPos;
    static int scrollMax;
    static int[] moveList;
    static int[][] pointList = new int[5][2];
    static boolean needsRepaint;
    static Actor selectedActor;
    static int animFrame;
    static int actionCode;
    static int difficulty2;
    static int gameMode;
    static int selectedSlot = -1;
    static String[] highScoreNames;
    static int[][] highScoreValues;
    static Actor cueBall;
    static Actor boss;
    static Sprite cueSprite;
    static Sprite tableSprite;
    static Sprite coverSprite;
    static Effect overlayEffect;
    static String[] labelTexts = new String[2];
    static Sprite cursorSprite2;
    static Sprite cancelSprite;
    static int[][] boardPositions;
    static Sprite cachedMenu;
    static Sprite[] cards;
    static Sprite comboSprite;
    static int comboTimer;
    static Effect resultEffect;
    static boolean comboActive;
    static boolean showHints;
    static int[][] levelTable;
    static int colorMask = 519;
    static boolean tutorialDone;
    static int cardIdx;
    static int activePlayer;
    static int bonusBase;
    static int[][] scoreTable = new int[2][4];
    static int[][] pickTable;
    static int[] lastProfileSlot = new int[2];
    static Actor cursorSprite3;
    static Actor[] enemies;
    static Actor[] actors;
    static boolean drawBoard = true;
    static int memoryFlags;
    static int offsetX = 90 - activePlayer * 90;
    static Effect frameLayer;
    static byte[][] levelData;
    public static Sprite[] fonts;
    static Effect frameA;
    static Effect frameB;
    static Effect frameC;
    static Effect frameD;
    public static byte[][] resourceCopyB;
    static int[][] slotData = new int[3][16];
    static StringBuffer[][] buffers = new StringBuffer[3][1];
    public static final int[] defaultHighScores;
    public static boolean gameCompleted;
    static Effect frameW;
    static Sprite layerX;
    static Sprite layerY;
    static int actionId;
    static int hintIndex;

    // Loads or builds the resource identified by the given id.
    static private void loadResources(int resourceId) {
        // Each resource id builds one field or group of fields; an id not listed does nothing, so
        // calling it again with an id that replaces a field simply overwrites what was there.
        switch (resourceId) {
            case 24 -> {
                dialogActor = new Actor(512, null, null, 24);
            }
            case 27 -> {
                layerR = loadSprite(22, -1, 0, true);
            }
            case 43 -> {
                cueSprite = loadSprite(20, -1, 0, true);
            }
            case 64 -> {
                Sprite sprite = loadSprite(30, -1, 0, true);
                frameLayer = new Effect(sprite, 120, 160);
                frameLayer.enableLoop();
                frameLayer.setAnimation(0);
            }
            case 66 -> {
                Sprite sprite = loadSprite(5, 9, 0, true);
                cursorSprite3 = new Actor(512, sprite, null, 66);
                cursorSprite3.depth = 1;
                cursorSprite3.state = 2;
                cursorSprite3.setPosition(75, 255);
            }
            case 68 -> {
                comboSprite = loadSprite(28, -1, -1, false);
                comboTimer = 255;
                comboActive = false;
            }
            case 73 -> {
                Sprite sprite = loadSprite(31, -1, 0, true);
                overlayEffect = new Effect(sprite, 0, 0);
                overlayEffect.setAnimation(0);
                overlayEffect.x = 50;
                overlayEffect.y = 175;
                overlayEffect.flags |= 0x40000;
            }
            case 77 -> {
                cachedMenu = loadSprite(14, -1, 0, true);
            }
            case 86 -> {
                loadTable();
            }
            case 87 -> {
                loadTables();
            }
            case 88 -> {
                levelTable = new int[5][];
                levelTable[0] = levelDataA;
                levelTable[1] = levelDataB;
                levelTable[2] = levelDataC;
                levelTable[3] = levelDataD;
                levelTable[4] = levelDataE;
                GameLogic.slotSprites = new Sprite[4];
                GameLogic.slotFlags = new int[4];
                GameLogic.slotValues = new int[4];
                GameLogic.slotActive = new boolean[4];
                GameLogic.slotPositions = new int[4][2];
                memoryFlags = 49216;
                // The pick table is read only once, on the first call; it is 5 rows of 4
                // little-endian ints, so resource 1 must hold at least 80 bytes.
                if (pickTable == null) {
                    byte[] table = readResource(1);
                    pickTable = new int[5][4];
                    int offset = 0;

                    for(int row = 0; row < 5; ++row) {
                        for(int column = 0; column < 4; ++column) {
                            pickTable[row][column] = readIntLE(table, offset);
                            offset += 4;
                        }
                    }
                }

                GameLogic.layoutData = readResource(3);
                GameLogic.pathData = readResource(4);
            }
            case 93 -> {
                coverSprite = loadSprite(1, -1, 0, true);
            }
            case 94 -> {
                cards = new Sprite[5];

                for(int card = 0; card < 5; ++card) {
                    cards[card] = loadSprite(0 + card, -1, 0, false);
                }
            }
            case 95 -> {
                GameLogic.markerSprite = loadSprite(26, -1, 0, true);
            }
            case 98, 99, 100, 101, 102, 103, 104, 105, 106, 107 -> {
                if (sprites == null) {
                    sprites = new Sprite[10];
                }

                // Ids 98..107 map to sprite slots 0..9; the array is created once on first use and
                // kept across later ids in the range.
                int index = resourceId - 98;
                sprites[index] = loadSprite(0 + index, -1, -2, true);
            }
            case 147 -> {
                unlockSlot(5);
                Sprite sprite = loadSprite(29, -1, -1, false);
                resultEffect = new Effect(sprite, 120, 140);
                comboActive = false;
                initCards();
            }
            case 1001 -> {
                ballSprite = loadSprite(4, 12, 6, false);
                ballSprite.applyPalette(7, 0, -1, -1, readResource(13));
                ballSprite.prepare();
            }
            case 1002 -> {
                ballLayerSprite = loadSprite(6, 10, 7, true);
            }
            case 1003 -> {
                titleSprite = loadSpriteWithLayer(23, -1, 0, true, 27);
            }
            case 1004 -> {
                logoSprite = loadSpriteWithLayer(24, -1, -1, false, 27);
            }
            case 1005 -> {
                fonts[11] = loadSprite(14, -1, 0, true);
            }
            case 1006 -> {
                fonts[12] = loadSprite(13, -1, 0, true);
                frameW = new Effect(fonts[12], 0, 0);
                frameW.flags |= 65536;
            }
            case 1007 -> {
            }
            case 1008 -> {
                headerSprite = loadSprite(18, -1, 0, true);
            }
            case 1012 -> {
                // Both board positions hang off offsetX, which is fixed when the class loads from
                // activePlayer, so the x of the second board is offsetX + 211.
                boardPositions = new int[2][2];
                boardPositions[0][0] = offsetX - 90 + 3;
                boardPositions[0][1] = 273;
                boardPositions[1][0] = offsetX + 211;
                boardPositions[1][1] = 273;
                cursorSprite2 = loadSprite(15, 16, 6, true);
                cancelSprite = loadSprite(17, 16, 0, true);
            }
            case 1013 -> {
                fonts[7] = loadSprite(9, 10, 0, true);
            }
            case 1014 -> {
                GameLogic.overlaySprite = loadSprite(15, -1, -1, false);
                byte[] palette = readResource(16);
                GameLogic.overlaySprite.applyPalette(7, 0, -1, -1, palette);
                GameLogic.overlaySprite.applyPalette(0, 0, -1, -1, palette);
            }
            case 1015 -> {
                Sprite sprite = loadSprite(0, 2, 0, true);
                frameU = new Effect(sprite, 120, 160);
                frameU.setAnimation(0);
            }
            case 1017 -> {
                fonts[10] = loadSprite(5, 8, 0, true);
            }
            case 1018 -> {
                fonts[9] = loadSprite(12, -1, -2, true);
            }
            case 1019 -> {
                // Only the first resourceCount - 1 entries of spriteData are copied, so the last
                // entry is left out of levelData.
                int count = resourceCount - 1;
                levelData = new byte[count][];

                for(int index = 0; index < count; ++index) {
                    // Every entry up to count must be non-null here, unlike id 1043, which skips
                    // null entries.
                    levelData[index] = new byte[spriteData[index].length];
                    System.arraycopy(spriteData[index], 0, levelData[index], 0, levelData[index].length);
                }
            }
            case 1020 -> {
                layerX = loadSprite(0, -1, 0, true);
            }
            case 1021 -> {
                Sprite sprite = loadSprite(1, -1, -1, false);
                effect = new Effect(sprite, 0, 0);
                effect.enableLoop();
                effect.setAnimation(0);
                fadeAlpha = 255;
                // Fade step spreads 200 over one full cycle of animation 0; for 4 frames of 10
                // ticks it is 200 / 40 = 5. A sprite whose frame count or frame time is zero ends
                // in division by zero.
                fadeStep2 = 200 / (sprite.getFrameCount(0) * sprite.getFrameTime(0, 0));
            }
            case 1022 -> {
                arrowSprite = loadSprite(7, 11, 0, true);
            }
            case 1023 -> {
                iconSprite = loadSprite(3, 8, 0, true);
            }
            case 1024 -> {
                buttonSprite = loadSprite(2, -1, 0, true);
            }
            case 1025 -> {
                layerY = loadSprite(25, -1, 0, true);
            }
            case 1026 -> {
                Actor.guideActor = new Actor(128, null, null, -1);
                Actor.ghostActor = new Actor(256, null, null, -1);
                Actor.collisionBuffer = new Actor[24];
                Actor.pocketBuffer = new Actor[12];
                enemies = null;
                actors = null;
                enemies = new Actor[6];
                actors = new Actor[22];
                Actor.groupCounts = new int[7];
                Actor.groupPairs = new Actor[7][2];
                // Slot 0 is the cue ball, slots 1..15 take ids 1..15 and slots 16..21 take ids
                // 16..21, filling all 22 entries of actors; boss is the last one.
                int index = 0;
                Actor first = createActor(ballSprite, ballLayerSprite, index);
                cueBall = first;
                Actor[] list = actors;
                int next = index + 1;
                list[index] = first;

                for(int ball = 1; ball <= 15; ++ball) {
                    actors[next++] = createActor(ballSprite, ballLayerSprite, ball);
                }

                actors[next++] = createActor(ballSprite, ballLayerSprite, 16);
                actors[next++] = createActor(ballSprite, ballLayerSprite, 17);
                actors[next++] = createActor(ballSprite, ballLayerSprite, 18);
                actors[next++] = createActor(ballSprite, ballLayerSprite, 19);
                actors[next++] = createActor(ballSprite, ballLayerSprite, 20);
                actors[next] = createActor(ballSprite, ballLayerSprite, 21);
                boss = actors[21];
                // Needs levelData, so id 1019 must have run before this id.
                loadLevelLayout(levelData[0], 0);
            }
            case 1027 -> {
                Sprite sprite = loadSprite(26, -1, 0, true);

                // All four slots share one sprite; only slots 2 and 3 get flag 1. The slot arrays
                // come from id 88, which must run first.
                for(int slot = 0; slot < 4; ++slot) {
                    GameLogic.slotSprites[slot] = sprite;
                    if (slot > 1) {
                        GameLogic.slotFlags[slot] = 1;
                    }
                }
            }
            case 1028 -> {
                bigPanel = loadSprite(19, -1, 0, true);
                mapRenderer = new Effect(bigPanel, 0, 0);
                mapRenderer.flags |= 65536;
                mapRenderer.setAnimation(0);
                mapRenderer.update();
            }
            case 1029 -> {
                tableSprite = loadSprite(21, -1, 0, true);
            }
            case 1030 -> {
                helpSeen = true;
            }
            case 1031, 1032, 1033, 1034, 1035, 1036, 1037, 1038, 1039, 1040, 1041 -> {
                if (extraResources == null) {
                    extraResources = new byte[11][];
                }

                // Ids 1031..1040 read resources 0..9 and 1041 reads resource 10, so the resource
                // number equals the array index in every case.
                int resource = resourceId == 1041 ? 10 : resourceId - 1031;
                extraResources[resourceId - 1031] = readResource(resource);
            }
            case 1043 -> {
                int count = resourceCount - 1;
                resourceCopyB = new byte[count][];

                for(int index = 0; index < count; ++index) {
                    if (spriteData[index] != null) {
                        int length = spriteData[index].length;
                        resourceCopyB[index] = new byte[length];
                        System.arraycopy(spriteData[index], 0, resourceCopyB[index], 0, resourceCopyB[index].length);
                    }
                }
            }
            case 1044 -> {
                fonts[1] = loadSprite(2, -1, 0, true);
            }
            case 1045 -> {
                fonts[0] = loadSprite(1, -1, -2, true);
            }
            case 1046 -> {
                fonts[2] = loadSprite(3, 4, 0, true);
            }
            case 1047 -> {
                fonts[3] = loadSpriteWithLayer(5, -1, -2, true, 0);
            }
            case 1048 -> {
                fonts[4] = loadSpriteWithLayer(6, -1, -2, true, 0);
            }
            case 1049 -> {
                fonts[5] = loadSpriteWithLayer(7, -1, -2, true, 0);
            }
            case 1050 -> {
                fonts[6] = loadSpriteWithLayer(8, -1, -2, true, 0);
            }
            case 1051 -> {
                fonts[8] = loadSpriteWithLayer(11, -1, -2, true, 0);
            }
            case 1052, 1053, 1054, 1055, 1056 -> {
                backdropA = loadSprite(0 + (resourceId - 1052), -1, -2, true);
            }
            case 1057 -> {
                backdropB = loadSprite(5, -1, -2, true);
            }
            case 1058 -> {
                fonts[13] = loadSprite(15, -1, -2, true);
            }
            case 1059 -> {
                fonts[14] = loadSprite(7, -1, -2, true);
            }
            case 1060 -> {
                fonts[15] = loadSprite(6, 9, 0, true);
            }
            case 1061 -> {
                // Reuses fonts[2] when id 1046 has already loaded it, so both paths end with the
                // same sprite behind frameC and frameD.
                if (fonts[2] == null) {
                    fonts[2] = loadSprite(3, 4, 0, true);
                }

                frameC = new Effect(fonts[2], 0, 0);
                frameC.enableLoop();
                frameC.setAnimation(0);
                frameD = new Effect(fonts[2], 0, 0);
                frameD.enableLoop();
                frameD.setAnimation(1);
                unlockSlot(5);
                frameA = new Effect(loadSprite(32, 33, -2, true), 0, 0);
                frameB = new Effect(loadSprite(34, -1, -2, true), 0, 0);
                frameB.setAnimation(0);
                frameB.enableLoop();
                frameA.setAnimation(0);
                frameA.enableLoop();
                initCards();
            }
            case 1063 -> {
                fonts[16] = loadSprite(16, -1, 0, true);
            }
            case 1064, 1065, 1066, 1067, 1068, 1069, 1070, 1071, 1072, 1073, 1074, 1075, 1076, 1077, 1078, 1079, 1080, 1081, 1082, 1083, 1084, 1085, 1086, 1087, 1088 -> {
                // Ids 1064..1088 map to slots 0..24.
                int slot = resourceId - 1064;
                initSlot(slot);
            }
        }

    }

    // Writes an int in little-endian byte order.
    private static void writeInt(ByteArrayOutputStream stream, int value) {
        stream.write(value & 255);
        stream.write(value >> 8 & 255);
        stream.write(value >> 16 & 255);
        stream.write(value >> 24 & 255);
    }

    public static void saveAllProfiles() {
        // With action 34 only the current selection is cleared and no profile is written.
        if (actionId == 34) {
            selectedSlot = -1;
        } else {
            for(int slot = 0; slot < 3; ++slot) {
                saveProfile(slot);
            }

        }
    }

    /**
     * The record layout is 16 little-endian ints, then a length byte, then one byte per name char.
     * It goes to record 1 + slot, and the raw profile bytes go to record 10 + slot.
     */
    public static void saveProfile(int slot) {
        // Fields 7 and 6 are refreshed from the game counters and field 2 is forced to 1 before
        // every save.
        slotData[slot][7] = GameLogic.winCount;
        slotData[slot][6] = GameLogic.gameCount;
        slotData[slot][2] = 1;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        int entry;
        for(int field = 0; field < 16; ++field) {
            writeInt(stream, slotData[slot][field]);
        }

        for(entry = 0; entry < 1; ++entry) {
            // The length is cast to a byte, so a name over 127 chars goes negative and makes the
            // array allocation fail; each char keeps only its low 8 bits.
            byte length = (byte)buffers[slot][entry].length();
            char[] chars = new char[length];
            buffers[slot][entry].getChars(0, length, chars, 0);
            stream.write(length);

            for(int index = 0; index < length; ++index) {
                stream.write(chars[index]);
            }
        }

        byte[] bytes = stream.toByteArray();
        saveRecord(1 + slot, bytes, bytes.length);
        // GameLogic.profileRecords[slot] must be non-null here, or reading its length fails.
        saveRecord(10 + slot, GameLogic.profileRecords[slot], GameLogic.profileRecords[slot].length);
    }

    private static void clearProfileName(int slot, int entry) {
        buffers[slot][entry].delete(0, buffers[slot][entry].length());
    }

    /**
     * Field 0 is the slot state; zero means empty and 4 or 10 count as done.
     */
    static boolean isSlotEmpty(int slot) {
        return slotData[slot][0] == 0;
    }

    private static boolean canContinue() {
        return false;
    }

    private static boolean isSlotDone(int slot) {
        int state = slotData[slot][0];
        return state == 4 || state == 10;
    }

    /**
     * Returns false when record 1 + slot is missing, leaving slotData as it was, though the record
     * 10 + slot is still loaded when it exists.
     */
    public static boolean loadProfile(int slot) {
        if (hasRecord(10 + slot)) {
            GameLogic.profileRecords[slot] = readRecord(10 + slot);
        }

        if (!hasRecord(1 + slot)) {
            return false;
        } else {
            byte[] bytes = readRecord(1 + slot);
            int offset = 0;

            int entry;
            for(int field = 0; field < 16; ++field) {
                // This is the same little-endian order writeInt uses; a record shorter than 64
                // bytes plus the name fails with an index error.
                slotData[slot][field] = (bytes[offset] & 255) + ((bytes[offset + 1] & 255) << 8) + ((bytes[offset + 2] & 255) << 16) + ((bytes[offset + 3] & 255) << 24);
                offset += 4;
            }

            for(entry = 0; entry < 1; ++entry) {
                // The length byte is signed, so a stored value over 127 reads as negative and
                // gives an empty name.
                byte length = bytes[offset++];
                clearProfileName(slot, entry);

                for(int index = 0; index < length; ++index) {
                    buffers[slot][entry].append((char)bytes[offset++]);
                }
            }

            return true;
        }
    }

    static void selectProfile(int slot) {
        selectedSlot = slot;
        // Field 1 holds the level; it feeds the slot state, gameScores[0], lastProfileSlot[0] and
        // GameLogic all at once.
        int level = slotData[slot][1];
        setSlotState(level);
        gameScores[0] = level;
        lastProfileSlot[0] = level;
        GameLogic.applyLevel(level);
        gameMode = slotData[slot][2];
        actionCode = slotData[slot][2];
        labelTexts[activePlayer] = buffers[selectedSlot][0].toString();
        int stage = slotData[selectedSlot][11];
        // The highest stage only ever rises here; choosing a profile with a lower stage keeps the
        // old maximum.
        if (GameLogic.highestStage < stage) {
            GameLogic.highestStage = stage;
        }

        if (hasRecord(10 + slot)) {
            GameLogic.profileRecords[slot] = readRecord(10 + slot);
        }

        GameLogic.onProfileSelected(slot);
    }

    /**
     * Restores a slot to its starting values: score field 3 starts at 150, or 50000 when feature 5
     * is on, and field 2 goes back to 1 to match saveProfile.
     */
    private static void resetProfile(int slot) {
        slotData[slot][0] = 0;
        slotData[slot][3] = 150;
        slotData[slot][4] = 0;
        slotData[slot][5] = 0;
        slotData[slot][13] = 7347207;
        slotData[slot][14] = 0;
        slotData[slot][9] = 0;
        slotData[slot][10] = 0;
        slotData[slot][2] = 1;
        slotData[slot][12] = 0;
        slotData[slot][11] = 0;
        if (GameLogic.hasFeature(5)) {
            slotData[slot][3] = 50000;
        }

        initSlotDefaults(slot);
        GameLogic.resetSlot(slot);

        for(int entry = 0; entry < 1; ++entry) {
            clearProfileName(slot, entry);
        }

    }

    /**
     * Upgrade 1 adds bonusBase, the pick table column 2 for the slot pick in field 12, and the
     * four scores of player 1 to field 3, then sets the even bit of the pick in field 5. Upgrade 4
     * sets the odd bit, pick * 2 + 1.
     */
    private static void applyUpgrade(int slot, int upgrade) {
        switch (upgrade) {
            case 1:
                int pick = slotData[slot][12];
                int[] values = slotData[slot];
                values[3] += bonusBase;
                values = slotData[slot];
                values[3] += pickTable[pick][2];

                for(int index = 0; index < 4; ++index) {
                    values = slotData[slot];
                    values[3] += scoreTable[1][index];
                }

                values = slotData[slot];
                // Each pick owns two bits of field 5; for pick 2 this sets bit 4, and upgrade 4
                // sets bit 5.
                values[5] |= 1 << pick * 2;
                break;
            case 4:
                if (difficulty2 == 1) {
                    int current = slotData[slot][12];
                    int[] fields = slotData[slot];
                    fields[3] += getUpgradeValue(cardIdx);
                    fields = slotData[slot];
                    fields[5] |= 1 << current * 2 + 1;
                }
                break;
        }

    }

    /**
     * Level 3 gives the full pick table column 3, level 2 gives half and any other level a fifth;
     * for 100 that is 100, 50 or 20. It reads the selected slot, so selectedSlot must not be -1.
     */
    private static int getUpgradeValue(int level) {
        int value = pickTable[slotData[selectedSlot][12]][3];
        if (level != 3) {
            return level == 2 ? value >> 1 : value / 5;
        } else {
            return value;
        }
    }

    /**
     * Each rank is stored as two ints (fields 1 and 2), one byte for field 0, then a length byte
     * and the name bytes; loadHighScores reads the same order.
     */
    public static void saveHighScores() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        for(int rank = 0; rank < 5; ++rank) {
            writeInt(stream, highScoreValues[rank][1]);
            writeInt(stream, highScoreValues[rank][2]);
            stream.write(highScoreValues[rank][0]);
            byte[] name = highScoreNames[rank].getBytes();
            stream.write((byte)name.length);

            for(int index = 0; index < name.length; ++index) {
                stream.write(name[index]);
            }
        }

        byte[] bytes = stream.toByteArray();
        saveRecord(4, bytes, bytes.length);
    }

    private static void loadHighScores() {
        // The table is loaded once per run; later calls keep what is in memory, including unsaved
        // inserts.
        if (highScoreValues != null) {
        } else {
            highScoreNames = new String[5];
            highScoreValues = new int[5][3];
            if (!hasRecord(4)) {
                loadDefaultHighScores();
            } else {
                int offset = 0;
                byte[] bytes = readRecord(4);

                for(int rank = 0; rank < 5; ++rank) {
                    highScoreValues[rank][1] = (bytes[offset] & 255) + ((bytes[offset + 1] & 255) << 8) + ((bytes[offset + 2] & 255) << 16) + ((bytes[offset + 3] & 255) << 24);
                    offset += 4;
                    highScoreValues[rank][2] = (bytes[offset] & 255) + ((bytes[offset + 1] & 255) << 8) + ((bytes[offset + 2] & 255) << 16) + ((bytes[offset + 3] & 255) << 24);
                    offset += 4;
                    // Field 0 is read as a signed byte, so values over 127 written by
                    // saveHighScores come back negative.
                    highScoreValues[rank][0] = bytes[offset++];
                    byte length = bytes[offset++];
                    highScoreNames[rank] = "";

                    for(int index = 0; index < length; ++index) {
                        StringBuffer buffer = new StringBuffer();
                        highScoreNames[rank] = buffer.append(highScoreNames[rank]).append((char)bytes[offset++]).toString();
                    }
                }

            }
        }
    }

    private static void loadDefaultHighScores() {
        for(int rank = 0; rank < 5; ++rank) {
            // Each default rank takes four ints: name string id, value for field 1, then field 0,
            // then field 2.
            int nameId = defaultHighScores[rank * 4];
            highScoreNames[rank] = readStringEntry(nameId);
            highScoreValues[rank][1] = defaultHighScores[rank * 4 + 1];
            highScoreValues[rank][0] = defaultHighScores[rank * 4 + 2];
            highScoreValues[rank][2] = defaultHighScores[rank * 4 + 3];
        }

    }

    private static boolean insertHighScore() {
        loadHighScores();

        int rank;
        // Scans down until the slot score is at least the entry score, so a tie goes above the
        // existing entry; past rank 4 there is no place.
        for(rank = 0; rank < 5 && slotData[selectedSlot][3] < highScoreValues[rank][1]; ++rank) {
        }

        if (rank >= 5) {
            return false;
        } else {
            // Shifts lower ranks down by one from the bottom, so the old rank 4 entry is dropped.
            for(int index = 4; index > rank; --index) {
                highScoreNames[index] = highScoreNames[index - 1];
                highScoreValues[index][1] = highScoreValues[index - 1][1];
                highScoreValues[index][0] = highScoreValues[index - 1][0];
                highScoreValues[index][2] = highScoreValues[index - 1][2];
            }

            int winChance = computeWinChance(selectedSlot);
            highScoreNames[rank] = buffers[selectedSlot][0].toString();
            highScoreValues[rank][1] = slotData[selectedSlot][3];
            highScoreValues[rank][0] = lastProfileSlot[0];
            highScoreValues[rank][2] = winChance;
            saveHighScores();
            return true;
        }
    }

    private static void resetState() {
        gameCompleted = false;
        drawBoard = true;
        showHints = true;
        selectedSlot = -1;
        tutorialDone = false;
        colorMask = 519;
        GameLogic.stageIndex = 0;
        demoMode = false;
        GameLogic.highestStage = 0;
        GameLogic.stageProgress = 0;
        hintIndex = 0;
        saveOptions();
    }

    static void saveOptions() {
        StringBuffer buffer = new StringBuffer();
        // The built string is thrown away, and the options record does not depend on it.
        buffer.append("m_nCurrentProfile: ").append(selectedSlot).toString();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int flags = 0;
        if (drawBoard) {
            flags = 1;
        }

        if (showHints) {
            flags |= 2;
        }

        // The record is one flags byte (bit 0 board, bit 1 hints) and then seven little-endian
        // ints; it is saved as record 6.
        stream.write((byte)flags);
        writeInt(stream, selectedSlot);
        writeInt(stream, GameLogic.soundVolume);
        writeInt(stream, colorMask);
        writeInt(stream, gameCompleted ? 1 : 0);
        writeInt(stream, GameLogic.vibrationEnabled ? 1 : 0);
        writeInt(stream, demoMode ? 1 : 0);
        writeInt(stream, tutorialDone ? 1 : 0);
        byte[] bytes = stream.toByteArray();
        saveRecord(6, bytes, bytes.length);
    }

    public static boolean isRegistered;

    public static int[] levelDataA;

    public static int[] levelDataB;

    public static int[] levelDataC;

    public static int[] levelDataD;

    public static int[] levelDataE;

    static int[] gameScores;

    static Sprite backdropA;

    static Sprite backdropB;

    static Actor dialogActor;

    static Sprite[] sprites;

    static Sprite layerR;

    static Effect frameU;

    static boolean helpSeen;

    static byte[][] extraResources;

    public static boolean demoMode;

    static Sprite bigPanel;

    static Effect mapRenderer;

    static Effect effect;

    public static int fadeAlpha;

    public static int fadeStep2;

}
