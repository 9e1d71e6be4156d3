import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static byte[][] spriteData;
    public static int lastKeyState;
    static int prevKeys;
    static int keyState;
    static int flashTimer;
    static int currentKey;
    static int cueX;
    static int scrollY2;
    public static Sprite currentStage;
    public static int cursorX;
    static int currentLevel;
    static Actor[] actorList;
    static int hitCount;
    static int cursorCol;
    static int cursorRow;
    static int[][] buttonRects = new int[5][2];
    static boolean hasAlly;
    static int[] actionState = new int[24];
    public static int bonusPoints;
    static boolean missile;
    static boolean trap;
    static boolean snowball;
    static boolean toggled;
    static boolean cannonFired;
    static boolean bossDefeated;
    static boolean holding;
    static boolean exitRequested;
    static boolean locked;
    static boolean placed;
    static boolean menuOpen;
    static boolean ready;
    static boolean skipped;
    static boolean shown;
    static boolean fading;
    static boolean stageDone;
    static int actionCode;
    static byte phaseId;
    static int mode;
    static int difficulty2;
    static int gameMode;
    static int inputMode;
    static int selectedSlot = -1;
    static int[] levelOffsets = {0, 5, 10, 15, 20, 25, 30, 35, 40, 45};
    static boolean finished;
    static boolean busy;
    static boolean bumped;
    static boolean dirtyFlag;
    static int[] cameraPos = makeVector(0, 0);
    static int dragStartX;
    static int dragStartY;
    static int[] cueDirection = makeVector(0, 0);
    static Actor cue;
    static Actor cueBall;
    static Actor boss;
    static boolean[] checkpointSet = new boolean[2];
    static int[] buttonStates = new int[2];
    static boolean confirmed;
    static Sprite cardPanel;
    static int coinCount;
    static int selectedIndex;
    static Effect finishEffect;
    static boolean comboActive;
    static int cancelType;
    static boolean messageShown;
    static boolean bannerActive;
    static boolean blink;
    static boolean paused;
    static int chainLength;
    static int difficulty3;
    static int chapter;
    static boolean canRetry;
    static boolean configLoaded;
    static int[][] levelTable;
    static int choiceIdx;
    static int choiceMax;
    static int cardIdx;
    static int[] cursorState = new int[2];
    static int activePlayer;
    static int playerCount;
    static int lastSide;
    public static boolean cpuMode;
    static boolean allowFire;
    static boolean awaitingInput;
    static boolean confirmPending;
    static int[] lastProfileSlot = new int[2];
    static int framesWaited;
    static Actor cursorActor;
    static Actor[] actors;
    static int stepSize;
    static boolean frozen;
    static boolean muted;
    static boolean inputLocked;
    static String[] messages = new String[5];
    static int nextScreen;
    static boolean hudVisible;
    static int[] flagTable = new int[33];
    public static Sprite[] fonts;
    static Effect logoEffect;
    static Effect bottomBar;
    static Effect fadeEffect;
    static Effect overlayEffect;
    static int[][] slotData = new int[3][16];
    public static String dialogText;
    public static int dialogSpeed;
    static int[] gameScores;
    public static boolean endFlag;
    public static boolean bossFlag;
    public static int scrollPos;
    public static int scrollLimit;
    public static int viewY;
    static Sprite[] sprites;
    static int[] layerStates;
    static boolean[] pressed;
    static short[] dialogGlyphs;
    static int tickCount;
    public static int[] scores;
    public static boolean cheatEnabled;
    public static int hudX;
    public static int hudY;
    public static int layerIndex;

    private static void initHud() {
        int w = layoutValue(6, 0, 0);
        int h = layoutValue(7, 0, 0);
        dialogGlyphs = fonts[4].wrapText(dialogText, w, 0);
        hudX = layoutValue(4, 0, 0) + (w >> 1);
        hudY = layoutValue(5, 0, 0) + (h >> 1);
        ClearFrame(9, 0, 55, 321);
        if (dialogSpeed == 93) {
            ClearFrame(9, 0, 55, 477);
        }
        if (dialogSpeed == 1) {
            ClearFrame(8, 0, 55, 0);
            ClearFrame(2, 0, 21, 0);
            ClearFrame(2, 0, 20, 0);
            ClearFrame(12, 0, 0, 0);
        } else if (GameLogic.sceneType == 8 && dialogSpeed != 93 && dialogSpeed != 80 && dialogSpeed != 76 && dialogSpeed != 78 && dialogSpeed != 64 && dialogSpeed != 79 && dialogSpeed != 196) {
            ClearFrame(2, 0, 20, 0);
            ClearFrame(12, 0, 0, 1);
            ClearFrame(1, 0, 21, 26);
        } else {
            ClearFrame(2, 0, 20, 1);
            ClearFrame(12, 0, 0, 0);
            ClearFrame(1, 0, 21, 0);
        }
        switch (dialogSpeed) {
            case 5:
            case 6:
            case 61:
            case 93:
                layerIndex = 0;
                return;
            case 56:
                // With speed 56 outside chapter 3, the break leaves layerIndex unchanged.
                if (chapter == 3) {
                    layerIndex = 0;
                    return;
                }
                break;
            default:
                layerIndex = 1;
                break;
        }
    }

    private static void toggleLayer() {
        // Fires only on the frame the key goes down: keyState ^ prevKeys keeps changed bits, and
        // ANDing with keyState drops releases, so holding the key does not flip the layer every
        // frame.
        if ((keyState & (keyState ^ prevKeys) & flagTable[3]) != 0) {
            if (layerIndex != 1) {
                layerIndex = 1;
                return;
            }
            layerIndex = 0;
        } else if ((keyState & (keyState ^ prevKeys) & flagTable[2]) != 0) {
            if (layerIndex == 0) {
                layerIndex = 1;
                return;
            }
            layerIndex = 0;
        }
    }

    private static void setLayer(int layer) {
        layerIndex = layer;
    }

    private static void resetEnemies() {
        if (actors != null) {
            // Expects actors to hold at least 22 entries; null entries are skipped.
            for (int i = 0; i < 22; i++) {
                if (actors[i] != null) {
                    actors[i].state = 0;
                    setVectorXY(actors[i].velocity, 0, 0);
                    setVectorXY(actors[i].force, 0, 0);
                    actors[i].timer = 0;
                    actors[i].offsetX = 0;
                    actors[i].offsetY = 0;
                }
            }
        }
    }

    private static void selectStage() {
        coinCount = 10;
        selectedIndex = 9;
        // selectedIndex starts at 9, so this loop can test only 9 before reaching 10; if slot 9
        // cannot be played, selection wraps to 0 with no check of slot 0.
        while (!canPlayOn(selectedIndex) && selectedIndex < 10) {
            selectedIndex++;
        }
        if (selectedIndex >= 10) {
            selectedIndex = 0;
        }
        confirmed = true;
    }

    private static void resetPlayerState() {
        exitRequested = false;
        cursorActor.setVisible(true);
        setPointerPos(-1, 344);
        cue.setAnimation(0);
        cueBall.moving = false;
        cueBall.target = null;
        cueBall.collided = false;
        cueBall.offsetX = 0;
        cueBall.offsetY = 0;
        cueBall.setAnimation(5);
        cueBall.setDirection(2);
        cueBall.setVisible(true);
        cueBall.priority = 3;
        // A human turn while busy hides the cue and returns early, so the unplaced-ball reset
        // below is skipped.
        if (busy && !cpuMode) {
            cue.setVisible(false);
            finished = true;
            requestRedraw(true);
            return;
        }
        if (!placed) {
            // Starting spot when the ball has not been placed: 1228800 >> 14 = 75 and -4177920 >>
            // 14 = -255, which is (75, 255) after the y flip used in steerTowardTarget.
            cueBall.posX = 1228800;
            cueBall.posY = -4177920;
        }
    }

    private static void handleMenuAction() {
        setPointerPos(-1, -1);
        requestRedraw(true);
        // Only cancel types 147 and 100 load resource 147 and restart the finish effect; type 147
        // uses mode 1 and type 100 uses mode 0.
        if (cancelType != -1) {
            if (cancelType == 147 || cancelType == 100) {
                loadResources(147);
                finishEffect.restart();
                if (cancelType == 147) {
                    finishEffect.setMode(1);
                } else {
                    finishEffect.setMode(0);
                }
            }
            comboActive = true;
        }
        switch (cancelType) {
            case 0:
            case 1:
            case 9:
                layerStates[activePlayer] = 1;
                playSound(9, true);
                return;
            case 2:
            case 3:
            case 4:
                layerStates[activePlayer] = 1;
                playSound(11, true);
                return;
            case 6:
                // Type 6 marks the opponent's layer state (1 - activePlayer), while every other
                // handled type marks the active player's.
                layerStates[1 - activePlayer] = 2;
                playSound(12, true);
                return;
            case 100:
            case 147:
                layerStates[activePlayer] = 1;
                playSound(13, true);
                return;
            default:
                return;
        }
    }

    private static void resumeGame() {
        addEnglish(0, 0);
        bannerActive = true;
        frozen = true;
        muted = true;
        // Returns right after the flags above are set, so the localized message is queued only in
        // phase 56 with dirtyFlag clear.
        if (phaseId != 56 || dirtyFlag) {
            return;
        }
        if (difficulty3 == 2) {
            // bannerActive was just set to true, so this always passes 2.
            queueLocalized(65, !bannerActive ? 1 : 2);
        } else if (difficulty3 == 4) {
            queueLocalized(70, !bannerActive ? 1 : 2);
        }
    }

    private static void restartLevel() {
        setPointerPos(-1, 344);
        cannonFired = false;
        inputLocked = true;
        cue.setAnimation(9);
        // Example: dragStartX = 0 gives 49152 >> 2 = 12288; each unit of dragStartX adds about 207
        // / 4.
        stepSize = (((dragStartX * 207) + 49152) >> 2);
        Actor.resetAll();
        chainLength = 0;
        // In mode 4 with choice 1, a zero x direction is set to -20 so the shot never has zero
        // horizontal direction.
        if (mode == 4 && choiceIdx == 1 && cueDirection[0] == 0) {
            cueDirection[0] = -20;
        }
        playSound(cueBall.soundId, false);
        pressed[activePlayer] = true;
        if (!cpuMode) {
            resetEffects();
            framesWaited = 0;
        }
    }

    private static void showResultScreen() {
        setSceneId(selectedSlot, mode);
        resetLevelState();
        flushActors();
        cue.setVisible(false);
        blink = false;
        // Blocks for two seconds before the result message is built.
        delay(2000L);
        // Mode 5 shows no result message at all; mode 4 sets cancel type 8 but writes no score
        // text.
        if (mode != 5) {
            comboActive = true;
            cancelType = 8;
            if (mode != 4) {
                String[] strArr = messages;
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(scores[0]);
                stringBuffer.append(" : ");
                stringBuffer.append(scores[1]);
                strArr[0] = stringBuffer.toString();
                messageShown = true;
            }
        }
    }

    private static void showGameOver() {
        resetLevelState();
        flushActors();
        cue.setVisible(false);
        paused = false;
        delay(2000L);
        // Modes 4 and 5 end without a game-over message.
        if (mode != 4 && mode != 5) {
            comboActive = true;
            cancelType = 7;
            String[] strArr = messages;
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(scores[0]);
            stringBuffer.append(" : ");
            stringBuffer.append(scores[1]);
            strArr[0] = stringBuffer.toString();
            messageShown = true;
        }
    }

    private static void startNewGame() {
        confirmPending = false;
        awaitingInput = true;
        cheatEnabled = false;
        // Clears the flag for the side that played last; activePlayer is not changed here.
        pressed[lastSide] = false;
        phaseId = 3;
        enterScene(3);
        reloadLevel();
        resetLevelState();
        setVectorXY(cameraPos, 0, 0);
        dirtyFlag = false;
        allowFire = false;
        cpuMode = true;
        boss.setPosition(0, 0);
        requestRedraw(true);
        cue.setPosition(cueBall.posX, cueBall.posY);
        cue.setVisible(true);
        cue.setAnimation(1);
        cue.reset();
        chainLength = 0;
        setPointerPos(-1, 344);
        dragStartX = 0;
        dragStartY = 0;
        layerStates[0] = 0;
        layerStates[1] = 0;
        if (cursorState[1] != -1) {
            // levelOffsets steps by 5 per profile slot, so slot 2 queues entry 10;
            // lastProfileSlot[1] must be within 0..9.
            queueLocalized(0 + levelOffsets[lastProfileSlot[1]], 1);
        }
    }

    private static void loadStage() {
        storeValue(0, gameScores[0]);
        activePlayer = 1;
        selectScene(9);
        enterScene(35 + difficulty3);
        initNewGame();
        reloadLevel();
        resetLevelState();
        requestRedraw(true);
        queueLocalized(203 + difficulty3, 0);
        if (difficulty2 != 12 && difficulty3 == 0) {
            queueLocalized(51, 1);
        }
        // difficulty3 indexes both levelTable and the scene number 35 + difficulty3, so it must be
        // a valid row of levelTable.
        queueLocalized(levelTable[difficulty3][0], 1);
    }

    private static void finishStage() {
        GameLogic.selection = null;
        gameMode = 3;
        mode = 4;
        phaseId = 5;
        activePlayer = 0;
        lastSide = 1;
        enterScene(choiceIdx + 5);
        reloadLevel();
        cardIdx--;
        resetLevelState();
        cpuMode = true;
        // Both branches set the same values, so choiceIdx 13 makes no difference here.
        if (choiceIdx == 13) {
            bumped = false;
            stageDone = true;
        } else {
            stageDone = true;
            bumped = false;
        }
        requestRedraw(true);
        resetSelection();
        if (isSelectedUnitStacked() && !hudVisible) {
            checkpointSet[0] = true;
            // Cast to short, so a choiceMax outside the short range wraps before it is stored.
            buttonStates[0] = (short) choiceMax;
        }
        if (configLoaded && inputMode != 3) {
            configLoaded = false;
            if (choiceIdx == 6) {
                queueLocalized(303, 0);
            }
        }
        if (difficulty2 == 1) {
            if (cardIdx == 3) {
                queueLocalized(243 + choiceIdx, 1);
            }
            if (cardIdx == 0) {
                queueLocalized(273 + choiceIdx, 1);
                return;
            }
            return;
        }
        // visitCount drives the story: 1 starts the chapter, 4 queues the second message, and from
        // 6 on it either replays from 4 or holds at 5, so it never rises past 6.
        GameLogic.visitCount++;
        if (GameLogic.visitCount == 1) {
            queueLocalized(210 + choiceIdx, 0);
            queueLocalized(243 + choiceIdx, 1);
            activePlayer = 1;
            endFlag = false;
            GameLogic.startChapter(choiceIdx);
        }
        if (GameLogic.visitCount == 4) {
            queueLocalized(273 + choiceIdx, 1);
        }
        if (GameLogic.visitCount < 6) {
            return;
        }
        if (GameLogic.replayAllowed) {
            GameLogic.visitCount = 4;
            activePlayer = 1;
            endFlag = false;
            GameLogic.startChapter(choiceIdx);
            return;
        }
        GameLogic.visitCount = 5;
    }

    // Key bit masks, tested against the pressed-key state
    private static void initFlagTable() {
        flagTable[32] = 4194304;
        flagTable[0] = 2097184;
        flagTable[1] = 32768;
        flagTable[2] = 131076;
        flagTable[3] = 1048832;
        flagTable[4] = 262160;
        flagTable[5] = 524352;
        flagTable[6] = 2129952;
        flagTable[7] = 16384;
        flagTable[8] = 131076;
        flagTable[9] = 1048832;
        flagTable[10] = 262160;
        flagTable[11] = 524352;
        flagTable[12] = 1310992;
        flagTable[13] = 655428;
        flagTable[14] = 1024;
        flagTable[15] = 128;
        flagTable[16] = 512;
        flagTable[17] = 1;
        // flagTable[18] is never set and stays 0, so a test against it never matches.
        flagTable[19] = 131076;
        flagTable[20] = 1048832;
        flagTable[21] = 262160;
        flagTable[22] = 524352;
        flagTable[23] = 2048;
        flagTable[24] = 2;
        flagTable[25] = 512;
        flagTable[26] = 128;
        flagTable[27] = 8;
        flagTable[28] = 2;
        flagTable[29] = 512;
        flagTable[30] = 128;
        flagTable[31] = 8;
        // Reassigns flagTable[6], [1] and [7] after their first values, so the values set here are
        // the ones in effect; moving these three lines above the earlier ones changes which keys
        // map to those slots.
        flagTable[6] = 2113568;
        flagTable[1] = 16384;
        flagTable[7] = 32768;
    }

    private static void updateIntro() {
        if (!fadeEffect.isFinished()) {
            fadeEffect.update();
            overlayEffect.update();
            if (fadeEffect.isFinished()) {
                ClearFrame(12, 43, 0, 1);
            }
            return;
        }
        if (scrollPos > scrollLimit) {
            scrollPos -= 5;
            return;
        }
        if (!bottomBar.isFinished()) {
            bottomBar.update();
        } else if (tickCount % 16 == 0) {
            if (bottomBar.animation.getFrame() == 0) {
                bottomBar.animation.setFrame(1);
            } else {
                bottomBar.animation.setFrame(0);
            }
        }
        if (logoEffect.state == 0 && !logoEffect.isFinished()) {
            logoEffect.update();
            if (logoEffect.isFinished()) {
                logoEffect.restart();
                logoEffect.setMode(1);
                logoEffect.flags |= 65536;
                return;
            }
            return;
        }
        logoEffect.update();
        setPointerPos(-1, 343);
        // Edge-triggered like toggleLayer: only a fresh press of a flagTable[6] key leaves the
        // intro, and only once the fade, scroll and first logo pass are done.
        if ((keyState & (keyState ^ prevKeys) & flagTable[6]) != 0) {
            bossFlag = true;
            insertHighScore();
            GameLogic.finishIntro();
        }
    }

    private static void drawScene(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawSprite(graphics, 43, 0, 0);
        fadeEffect.draw(graphics);
        overlayEffect.draw(graphics);
        cardPanel.drawFrame(graphics, 0, scrollPos, viewY, 1);
        sprites[9].drawFrame(graphics, 4, scrollPos, viewY, 1);
        logoEffect.draw(graphics);
        bottomBar.draw(graphics);
    }

    private static void updateEnemies(boolean includePlayer, boolean refresh) {
        int start = includePlayer ? 0 : 1;
        // With refresh false this loop does nothing; with it true, index 0 is hidden only when
        // includePlayer is set. Unlike resetEnemies there is no null check, so all 22 entries must
        // exist.
        for (int i = start; i < 22; i++) {
            if (refresh) {
                actors[i].setVisible(false);
            }
        }
    }

    private static void steerTowardTarget() {
        // Positions are fixed-point with 14 fractional bits
        int px = cueBall.posX >> 14;
        // Y is negated so that posY values below zero become positive screen rows; the wall
        // rectangles below are written in that flipped space.
        int py = -(cueBall.posY >> 14);
        boolean topWall = isPointInRect(px, py, 0, 0, 150, 40);
        boolean bottomWall = isPointInRect(px, py, 0, 260, 150, 300);
        boolean leftWall = isPointInRect(px, py, 0, 0, 40, 300);
        boolean rightWall = isPointInRect(px, py, 110, 0, 150, 300);
        // Corners are checked before single walls, since a point in a corner lies inside two wall
        // rectangles and needs the diagonal direction.
        if (topWall && leftWall) {
            // Each component is about 16384, one unit in the 14-bit fixed point; a diagonal uses
            // about 11585 per axis, 16384 divided by the square root of two.
            cueDirection[0] = 11618;
            cueDirection[1] = -11666;
            return;
        }
        if (topWall && rightWall) {
            cueDirection[0] = -12650;
            cueDirection[1] = -10528;
            return;
        }
        if (bottomWall && leftWall) {
            cueDirection[0] = 10646;
            cueDirection[1] = 12532;
            return;
        }
        if (bottomWall && rightWall) {
            cueDirection[0] = -11668;
            cueDirection[1] = 11643;
            return;
        }
        if (topWall) {
            cueDirection[0] = 0;
            cueDirection[1] = -16401;
            return;
        }
        if (bottomWall) {
            cueDirection[0] = 0;
            cueDirection[1] = 16401;
            return;
        }
        // Outside all four bands cueDirection is left as it was.
        if (leftWall) {
            cueDirection[0] = 16401;
            cueDirection[1] = 0;
        } else if (rightWall) {
            cueDirection[0] = -16432;
            cueDirection[1] = 0;
        }
    }

    public static void enterLevel() {
        actionCode = 1;
        gameMode = 1;
        finished = true;
        if (difficulty2 == 1) {
            GameLogic.loadSlot(selectedSlot);
            GameLogic.startStory();
            return;
        }
        // In mode 2 only nextScreen is picked; it falls through to the new-game or continue step
        // below.
        if (difficulty2 == 2) {
            if (canRetry) {
                playerCount = lastProfileSlot[1];
                difficulty3 = 0;
                nextScreen = 56;
            } else {
                nextScreen = 60;
            }
        }
        if (GameLogic.newGame) {
            selectProfile(selectedSlot);
            GameLogic.beginGame();
            // Writes 128 to the first field of the slot before newGame is cleared, so this runs
            // once per new game.
            slotData[selectedSlot][0] = 128;
            GameLogic.newGame = false;
            return;
        }
        GameLogic.continueGame();
    }
}
