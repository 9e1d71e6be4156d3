import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    static int[] tileIds;
    static byte[][] spriteData;
    public static Player[] sounds = new Player[25];
    public static int frameCounter;
    public static int lastKeyState;
    static int prevKeys;
    static int keyState;
    static int flashTimer;
    static int lastResult;
    static int currentKey;
    static int heldKey;
    static int fireMask;
    static boolean paused;
    static int[] slotValues = new int[16];
    static long lastKeyTime = -1L;
    static int[] glyphOffsets;
    static int[] glyphWidths;
    static Actor actorHead = null;
    static Actor spareActor = null;
    static int[] keyMap = null;
    static int cueX;
    static int scrollOffsetY;
    static int pendingAction;
    static int actorCount;
    public static Sprite activeMenu;
    public static Sprite cursorSprite;
    public static Sprite fontLarge;
    public static Sprite buttonSprite;
    public static Sprite currentStage;
    public static int effectAlpha;
    public static Sprite arrowSprite;
    public static int cursorX;
    public static int cursorY;
    public static int lastAction = -2;
    public static int ballsInPlay;
    public static int effectY;
    static Sprite topBanner;
    static Sprite bottomBanner;
    static int flags;
    static int currentLevel;
    static int ballMask;
    static boolean aiEnabled;
    static int[] timers = new int[8];
    static Actor[] actorList;
    static int ballSlot;
    static int bestSlot;
    static int hitSlot;
    static int fadeStep;
    public static int[] highScores = new int[8];
    public static int frameCount;
    public static boolean introShown;
    static int hitCount;
    static int cursorCol;
    static int[] activeTable;
    static int[][] buttonRects = new int[5][2];
    static boolean hasAdvance;
    static Actor bossLayer;
    static int bestScore;
    static Object[][] menuItems = new Object[60][5];
    static int actionCount;
    static int[] actionState = new int[24];
    static int actionStateCount;
    static int maxScore;
    static byte difficulty;
    static boolean forceMove;
    static int idleTicks = 0;
    public static int[] savedScores;
    public static int[] recentScores;
    public static int[] bonusTable = new int[8];
    public static int bonusIndex;
    static boolean menuVisible = false;
    static boolean menuLocked = false;
    public static boolean inMenu;
    public static int panelMode;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    static boolean freeBallOffered;
    static boolean strongShot;
    static boolean cannonFired;
    static boolean bossDefeated;
    static boolean resumeSettle;
    static boolean resumeStrike;
    static boolean resumeWait;
    static boolean resumePlace;
    static boolean exitRequested;
    static boolean resumeAim;
    static boolean pendingResume;
    static boolean resumeReplay;
    static boolean hintSuspended;
    static boolean fading;
    static boolean bossPhase;
    static boolean firstRun = true;
    static int hoverDist;
    static int cursorOffsetX;
    static int ghostY;
    static int cueTicks;
    static int[] cueStartPos = makeVector(0, 0);
    static boolean doneFlag;
    static boolean bonusUsed;
    static int pageStep;
    static int pageCount;
    static int pageIndex;
    static int actionCode;
    static boolean awaitingConfirm;
    static boolean gameOverFlag;
    static byte phaseId;
    static int mode;
    static int gameType;
    static int gameMode;
    static int dialogIndex;
    static boolean hasTarget = false;
    static int blinkTimer = 0;
    static int inputMode;
    static boolean confirmSel;
    static int selectedSlot = -1;
    static String[] highScoreNames;
    static int[][] highScoreValues;
    static int[] levelOffsets = {0, 5, 10, 15, 20, 25, 30, 35, 40, 45};
    static byte flagByte;
    static boolean foulShown;
    static boolean aimStarted;
    static boolean busy;
    static byte moveDir;
    static byte cursorState;
    static boolean bumped;
    static boolean dirty;
    static boolean fadeOut;
    static boolean dirtyFlag;
    static int[] cameraPos = makeVector(0, 0);
    static boolean blocked;
    static boolean hidden;
    static int dragStartX;
    static int dragStartY;
    static boolean cueReady = true;
    static boolean shotSettled;
    static long lastEventTime;
    static int[] cueDirection = makeVector(0, 0);
    static int cameraZoom = 131072;
    static Actor dialogActor;
    static Actor cueBall;
    static Actor boss;
    static Actor anchor;
    static Effect overlayEffect;
    static boolean[] labelVisible = new boolean[2];
    static int[] holdTime = new int[2];
    static boolean[] itemFlags = new boolean[2];
    static int[] buttonStates = new int[2];
    static Sprite cachedMenu;
    static boolean hintShown;
    static boolean effectActive;
    static String hintText;
    static int hintType;
    static boolean confirmed;
    static Sprite cardPanel;
    static int lastInputTime;
    static int coinCount;
    static int selectedIndex;
    static int blinkIndex;
    static Sprite tooltip;
    static boolean tipVisible;
    static Sprite comboSprite;
    static int comboTimer;
    static boolean comboActive;
    static int cancelType;
    static boolean messageShown;
    static boolean bannerActive;
    static boolean tipWasVisible;
    static boolean blink;
    static boolean resultSeen;
    static boolean menuOverlay;
    static boolean clipEnabled;
    static int messageWidth;
    static int lineCount;
    static boolean canScrollDown;
    static boolean canScrollUp;
    static int chainLength;
    static int lessonIndex;
    static int chapter;
    static int comboCount;
    static int tipDelay;
    static boolean tipPending;
    static boolean canRetry;
    static int retryCount;
    static boolean fireReady;
    static boolean lockMode;
    static int[][] levelTable;
    static boolean confirmLocked;
    static int choiceIdx;
    static int choiceMax;
    static int choiceCount;
    static int choicePos;
    static int[] choiceTable;
    static byte[] choiceOrder;
    static int cardIdx;
    static int[] controllerIds = new int[2];
    static String[] labelText = new String[2];
    static int activePlayer;
    static int playerCount;
    static int lastSide;
    public static boolean cpuMode;
    static boolean allowFire;
    static boolean awaitingInput;
    static boolean retryConfirmed;
    static boolean needsRefresh;
    static boolean dirtyBoard;
    static boolean introDone;
    static int maxPower = 4915;
    static int powerStep = 16384;
    static int bonusBase;
    static int cashLow;
    static int cashHigh;
    static boolean pendingSound;
    static int[][] pickTable;
    static int[] lastProfileSlot = new int[2];
    static short[] savedCells = new short[44];
    static short[] restoreCells = new short[44];
    static int livesLeft;
    static int framesWaited;
    static int lifeSpan;
    static int hitTimer;
    static int spawnTimer;
    static Actor cueStick;
    static Actor[] actors;
    static boolean reverseMove;
    static int stepSize;

    // Runs the enter (0), update (1) or leave (2) step of the given screen.
    private static void changeScreen(int screen, int event, boolean accepted) {
        actionId = screen;
        GameLogic.clearKeys();
        GameLogic.onScreenChange(screen);
        // The app is destroyed before the link request, and pendingUrl is cleared only if neither
        // call throws, so a failed request is tried again on the next screen change.
        if (AppConfig.linkEnabled && AppConfig.pendingUrl != null) {
            try {
                GloftSNCH.instance.destroyApp(true);
                ((MIDlet) GloftSNCH.instance).platformRequest(AppConfig.pendingUrl);
                AppConfig.pendingUrl = null;
            } catch (Exception ignored) {
            }
        }

        switch(screen) {
            case 0:
                if (event == 1 && backBuffer != null) {
                    backBuffer.setClip(0, 0, 240, 320);
                    backBuffer.setColor(0);
                    backBuffer.fillRect(0, 0, 240, 320);
                    if (!splash.isFinished()) {
                        splash.advance();
                        splash.draw(backBuffer);
                        if (splash.isFinished()) {
                            pauseFor(3000L);
                            return;
                        }
                    } else {
                        if (isFireHeld()) {
                            GameLogic.startupMode = 0;
                            if (GameLogic.startupMode == 7) {
                                GameLogic.startTransition(2, 87, 4096, 0);
                                return;
                            }

                            GameLogic.startTransition(2, 1, 4096, 0);
                            return;
                        }

                        splash.draw(backBuffer);
                    }
                    break;
                } else {
                    if (event == 0) {
                        // Resources are loaded in table order, and timers are reset between
                        // groups. loadTables and setupSlots need the data loaded before them.
                        openPack("/s", true);
                        initText(0, loadFont(0, false), loadFont(1, false));
                        resetTimers();
                        selectTable(8);
                        palette = makeVectorFromPalette(loadPalette(2));
                        resetTimers();
                        selectTable(5);
                        loadResource(1014);
                        resetTimers();
                        selectTable(7);
                        loadResource(1015);
                        loadResource(93);
                        resetTimers();
                        selectTable(10);
                        loadResource(1049);
                        resetTimers();
                        loadTables();
                        setupSlots();
                        AppConfig.init(GloftSNCH.instance);
                        break;
                    }

                    if (event == 2) {
                        // Resource group 1015 is unloaded and memory reclaimed before the slots
                        // are set up again.
                        unloadResources(1015);
                        System.gc();
                        setupSlots();
                        resetSlots();
                    }
                }
                break;
            case 1:
                if (event == 1) {
                    pauseMenuTick();
                    break;
                }

                if (event == 0) {
                    dialogText = readStringEntry(327);
                    dialogSpeed = 1;
                    initHud();
                    updateToggleState();
                    setPointerPos(-1, 339);
                    break;
                }

                if (event == 2) {
                    setSlotState(2, 0, 21, 1);
                    setSlotState(8, 0, 55, 1);
                    soundEnabled = toggleFlag;
                }
                break;
            case 3:
                if (event == 1) {
                    if (exitRequested) {
                        exitRequested = false;
                        setPointerPos(-1, 344);
                    }

                    if (phase == activePlayer && controllerIds[activePlayer] == -1) {
                        playStartSound();
                    }

                    paintScreen();
                    dialogActor.update();
                    if (accepted) {
                        if (!isLogEmpty()) {
                            pushScreen(40);
                        } else if (phase != activePlayer) {
                            phase = activePlayer;
                            pushScreen(65);
                        } else if (!fadeOut) {
                            resetShot();
                            if (controllerIds[activePlayer] == -1) {
                                exitRequested = true;
                                pushScreen(16);
                            } else {
                                exitRequested = true;
                                pushScreen(44);
                            }
                        } else {
                            exitRequested = true;
                            pushScreen(19);
                        }
                    }
                } else if (event == 0) {
                    muted = false;
                    exitRequested = false;
                    introShown = false;
                    gameActive = true;
                    startNewGame();
                    if (gameType == 2) {
                        // A game of type 2 runs in mode 3 when controller 1 is in use and mode 2
                        // otherwise. Every other type runs in mode 1.
                        mode = controllerIds[1] != -1 ? 3 : 2;
                    } else {
                        mode = 1;
                    }
                } else if (event == 2) {
                    gameActive = false;
                    dialogActor.setActive(false);
                    cheatEnabled = false;
                }
                break;
            case 4:
                if (event == 1) {
                    paintScreen();
                    if (accepted) {
                        if (!isLogEmpty()) {
                            pushScreen(40);
                        } else if (phase != activePlayer) {
                            phase = activePlayer;
                            pushScreen(65);
                        } else {
                            if (dirty) {
                                int[] oldPos = new int[2];
                                int step = 57346;

                                // Balls are restored from the highest index down, one per visit.
                                // The bit is cleared and screen 58 is pushed, and the loop resumes
                                // when that screen pops back here.
                                for(int ball = 21; ball > 0; --ball) {
                                    if ((ballMask >> ball & 1) != 0) {
                                        Actor actor;
                                        (actor = actors[ball]).setAnimation(5);
                                        setVectorXY(oldPos, actor.posX, actor.posY);
                                        // In reverse mode, a ball goes back to the home position
                                        // recorded when the previous turn ended.
                                        if (reverseMove) {
                                            actor.posX = actor.homeX;
                                            actor.posY = actor.homeY;

                                            // The ball is stepped along y by 57346 until it stops
                                            // colliding. Reaching -249856 or above resets it to
                                            // the home y and reverses the direction. The stepping
                                            // would not end if no free spot existed on either
                                            // side.
                                            while(Actor.isColliding(actor)) {
                                                actor.posY += step;
                                                if (actor.posY >= -249856) {
                                                    actor.posY = actor.homeY;
                                                    step = -step;
                                                }
                                            }
                                        } else {
                                            actor.posX = actor.spotX;
                                            actor.posY = actor.spotY;
                                            int startX = actor.posX;
                                            int startY = actor.posY;
                                            // The ball first tries its own spot, then the spots of
                                            // higher-numbered balls up to index 21. Balls above 16
                                            // also try the lower spots down to 16. The first spot
                                            // that does not collide is kept.
                                            if (actor.number < 21) {
                                                for(int spot = actor.number + 1; spot < 22 && Actor.isColliding(actor); ++spot) {
                                                    actor.posX = actors[spot].spotX;
                                                    actor.posY = actors[spot].spotY;
                                                }
                                            }

                                            if (actor.number > 16) {
                                                for(int spot = actor.number - 1; spot >= 16 && Actor.isColliding(actor); --spot) {
                                                    actor.posX = actors[spot].spotX;
                                                    actor.posY = actors[spot].spotY;
                                                }
                                            }

                                            // If no listed spot is free, the ball starts again
                                            // from its own spot and is nudged along y as in the
                                            // reverse branch.
                                            if (Actor.isColliding(actor)) {
                                                actor.posX = startX;
                                                actor.posY = startY;

                                                while(Actor.isColliding(actor)) {
                                                    actor.posY += step;
                                                    if (actor.posY >= -249856) {
                                                        actor.posY = actor.spotY;
                                                        step = -step;
                                                    }
                                                }
                                            }
                                        }

                                        actor.pocketed = false;
                                        actor.hidden = false;
                                        actor.target = null;
                                        actor.layer = 3;
                                        actor.setAnimation(5);
                                        setVectorXY(actor.renderPos, actor.posX, actor.posY);
                                        // renderPos holds the restored position while moveTo
                                        // starts from the old one, so screen 58 shows the ball
                                        // travelling between them.
                                        actor.moveTo(oldPos[0], oldPos[1]);
                                        anchor = actor;
                                        nextScreen = -1;
                                        // Clearing the bit before pushing keeps this ball from
                                        // being restored again when control returns here.
                                        ballMask &= ~(1 << ball);
                                        pushScreen(58);
                                        return;
                                    }
                                }

                                // dirty is cleared only after every pending ball bit has been
                                // handled.
                                dirty = false;
                            }

                            if (busy && !cpuMode) {
                                anchor = cueBall;
                                // The next screen is 8 for a local player and 43 for a remote one.
                                nextScreen = controllerIds[activePlayer] == -1 ? 8 : 43;
                                bumped = true;
                            }

                            if (bumped && !doneFlag) {
                                resetShot();
                                anchor = cueBall;
                                nextScreen = controllerIds[activePlayer] == -1 ? 8 : 43;
                                if (nextScreen == 43) {
                                    // Screen 43 is entered by writing the stack and running its
                                    // enter step directly.
                                    ++stackTop;
                                    screenStack[stackTop] = 43;
                                    changeScreen(43, 0, false);
                                } else {
                                    setVectorXY(cueBall.renderPos, 1228800, -4177920);
                                    pushScreen(58);
                                }

                            } else {
                                if (!fadeOut) {
                                    shotSettled = false;
                                    resetShot();
                                    if (controllerIds[activePlayer] == -1) {
                                        pushScreen(9);
                                    } else {
                                        pushScreen(44);
                                    }
                                } else {
                                    pushScreen(18);
                                }

                            }
                        }
                    }
                } else if (event == 0) {
                    doneFlag = false;
                    clearTarget();
                } else if (event == 2) {
                    clearLog();
                    resetRoundState();
                }
                break;
            case 5:
                if (event == 1) {
                    paintScreen();
                    if (accepted) {
                        if (pausePressed && dialogIndex != 141) {
                            pausePressed = false;
                        } else if (!isLogEmpty()) {
                            pushScreen(40);
                        } else if (introDone) {
                            introDone = false;
                            dialogIndex = 141;
                            dialogText = formatWithNumber(readStringEntry(141), getUpgradeValue(cardIdx), false);
                            dialogSpeed = screenStack[stackTop];
                            pushScreen(28);
                        } else if (phase != activePlayer) {
                            phase = activePlayer;
                            pushScreen(65);
                        } else {
                            if (dirty) {
                                int[] oldPos = new int[2];
                                int step = 106496;

                                // This variant always drops restored balls at one fixed spot and
                                // nudges them by 106496 along y. It wraps to -1024000 when the y
                                // bound is reached.
                                for(int ball = 21; ball > 0; --ball) {
                                    if ((ballMask >> ball & 1) != 0) {
                                        Actor actor = actors[ball];
                                        setVectorXY(oldPos, actor.posX, actor.posY);
                                        actor.posX = 1236992;
                                        actor.posY = -917504;

                                        while(Actor.isColliding(actor)) {
                                            actor.posY += step;
                                            if (actor.posY >= -249856) {
                                                actor.posY = -1024000;
                                                step = -step;
                                            }
                                        }

                                        actor.pocketed = false;
                                        actor.hidden = false;
                                        actor.target = null;
                                        actor.layer = 3;
                                        actor.setAnimation(5);
                                        setVectorXY(actor.renderPos, actor.posX, actor.posY);
                                        actor.moveTo(oldPos[0], oldPos[1]);
                                        anchor = actor;
                                        nextScreen = -1;
                                        ballMask &= ~(1 << ball);
                                        pushScreen(58);
                                        return;
                                    }
                                }

                                dirty = false;
                            }

                            if (bumped && !doneFlag) {
                                anchor = cueBall;
                                nextScreen = 8;
                                pushScreen(58);
                            } else {
                                shotSettled = fadeOut;
                                if (!fadeOut) {
                                    resetShot();
                                    pushScreen(9);
                                } else {
                                    pushScreen(18);
                                }

                            }
                        }
                    }
                } else if (event == 0) {
                    resetSlotsBoth();
                } else if (event == 2) {
                    resetRoundState();
                }
                break;
            case 6:
                if (event == 1) {
                    if (accepted) {
                        if (!isLogEmpty()) {
                            pushScreen(40);
                        } else if (phaseId == 3) {
                            redrawAll = true;
                            if (GameLogic.checkCondition(0)) {
                                jumpToScreen(4);
                            } else if (cursorState == 2) {
                                jumpToScreen(4);
                            } else if (cursorState == 1) {
                                replaceScreen(3);
                            } else {
                                releasePlayers();
                                playSoundIfEnabled(1, true);
                                dialogIndex = 143;
                                dialogSpeed = screenStack[stackTop];
                                dialogText = readStringEntry(143);
                                pushScreen(28);
                            }
                        } else if (mode != 1) {
                            if (GameLogic.checkCondition(0)) {
                                // This is an inline two-level pop. The top screen and the one
                                // under it both get their leave step, then the lower slot is
                                // overwritten with the next screen, and that screen is entered.
                                changeScreen(screenStack[stackTop], 2, false);
                                screenStack[stackTop--] = -1;
                                changeScreen(screenStack[stackTop], 2, false);
                                screenStack[stackTop] = 7;
                                changeScreen(7, 0, false);
                            } else if (side == 0 && mode != 2) {
                                changeScreen(screenStack[stackTop], 2, false);
                                screenStack[stackTop--] = -1;
                                changeScreen(screenStack[stackTop], 2, false);
                                screenStack[stackTop] = 7;
                                changeScreen(7, 0, false);
                            } else if (side == phase && mode == 2) {
                                changeScreen(screenStack[stackTop], 2, false);
                                screenStack[stackTop--] = -1;
                                changeScreen(screenStack[stackTop], 2, false);
                                screenStack[stackTop] = 7;
                                changeScreen(7, 0, false);
                            } else {
                                changeScreen(screenStack[stackTop], 2, false);
                                screenStack[stackTop--] = -1;
                                changeScreen(screenStack[stackTop], 2, false);
                                screenStack[stackTop] = 61;
                                changeScreen(61, 0, false);
                            }
                        } else if (side == 0) {
                            replaceScreen(7);
                        } else if (GameLogic.checkCondition(0)) {
                            replaceScreen(7);
                        } else {
                            changeScreen(screenStack[stackTop], 2, false);
                            screenStack[stackTop--] = -1;
                            changeScreen(screenStack[stackTop], 2, false);
                            screenStack[stackTop] = 61;
                            changeScreen(61, 0, false);
                        }
                    }
                } else if (event == 0) {
                    dialogActor.setMode(1);
                    // Player 0 with cursor state 2, or player 1 with cursor state 3, counts as
                    // side 0. Every other combination is side 1.
                    if (activePlayer == 0 && cursorState == 2 || activePlayer == 1 && cursorState == 3) {
                        side = 0;
                    } else {
                        side = 1;
                    }

                    if (phaseId != 3 && mode == 1) {
                        if (side == 0) {
                            // Messages are taken per profile in blocks of 5, offset by
                            // levelOffsets[lastProfileSlot[1]]. For example, slot 2 gives ids 11
                            // to 14.
                            queueLocalized(2 + levelOffsets[lastProfileSlot[1]], 1);
                        } else {
                            queueLocalized(1 + levelOffsets[lastProfileSlot[1]], 1);
                        }
                    }

                    if (phaseId != 3 && mode == 4) {
                        if (side == 0) {
                            queueLocalized(3 + levelOffsets[lastProfileSlot[1]], 1);
                        } else {
                            queueLocalized(4 + levelOffsets[lastProfileSlot[1]], 1);
                        }
                    }
                } else if (event == 2) {
                    dialogActor.setActive(false);
                    if (mode != 5) {
                        flushActors();
                        clearLog();
                    }
                }
                break;
            case 7:
                if (event == 1) {
                    // The result screen continues on a new key press, on a held fire key, or
                    // automatically in mode 5.
                    if (accepted && ((keyState & ~prevKeys) != 0 || isFireHeld() || mode == 5)) {
                        comboActive = false;
                        if (!isLogEmpty()) {
                            pushScreen(40);
                            return;
                        }

                        if (!introPending && (mode == 1 || mode == 3)) {
                            pushScreen(57);
                            return;
                        }

                        switch(mode) {
                            case 1:
                                comboActive = false;
                                resetBoard();
                                cardIdx = 4;
                                if (!blink) {
                                    blink = true;
                                    replaceScreen(67);
                                    return;
                                }
                                layoutButtons();
                                break;
                            case 2:
                                comboActive = false;
                                dialogIndex = 147;
                                dialogSpeed = screenStack[stackTop];
                                dialogText = readStringEntry(147);
                                pushScreen(28);
                                return;
                            case 3:
                                comboActive = false;
                                clearPanels();
                                activePlayer = 0;
                                controllerIds[0] = -1;
                                controllerIds[1] = 0;
                                if (introPending) {
                                    GameLogic.finishMatch(true);
                                    return;
                                }
                                pushScreen(57);
                                return;
                            case 4:
                                break;
                            case 5:
                                comboActive = false;
                                if (lessonIndex < 4) {
                                    ++lessonIndex;
                                    gameMode = 4;
                                    nextScreen = 56;
                                    GameLogic.loadNext();
                                    return;
                                }
                                if (!checkUnlocks()) {
                                    GameLogic.returnToMenu();
                                }
                                return;
                            default:
                                return;
                        }

                        cardIdx = 4;
                        comboActive = false;
                        if (gameType == 1) {
                            resetBoard();
                            layoutButtons();
                            return;
                        }

                        GameLogic.completeStage(choiceIdx);
                        int next;
                        // When nextStage returns the same stage, there is no further stage.
                        // Progress is saved and the shop screen replaces this one.
                        if ((next = GameLogic.nextStage(choiceIdx)) == choiceIdx) {
                            saveProgress();
                            replaceScreen(81);
                            return;
                        }

                        choiceIdx = next;
                        gameMode = 3;
                        nextScreen = 5;
                        GameLogic.loadNext();
                    }
                } else if (event == 0) {
                    GameLogic.replayMode = 0;
                    requestRepaint(true);
                    releasePlayers();
                    switch(mode) {
                        case 4:
                        case 5:
                            playSoundIfEnabled(7, true);
                            break;
                        default:
                            playSoundIfEnabled(5, true);
                    }

                    // Both players' turn flags are set before the summary is shown.
                    turnFlags[1 - activePlayer] = true;
                    turnFlags[activePlayer] = true;
                    showSummary();
                } else if (event == 2) {
                    if (gameType == 1) {
                        saveProfile(selectedSlot);
                    }

                    for(int msg = 0; msg < messages.length; ++msg) {
                        if (messages[msg] != null) {
                            messages[msg] = null;
                        }
                    }

                    messageShown = false;
                    resetRoundState();
                    refreshMenu();
                }
                break;
            case 8:
                if (event == 1) {
                    if (resumePlace) {
                        resumePlace = false;
                    }

                    if (!isLogEmpty()) {
                        pushScreen(40);
                    } else {
                        paintScreen();
                        if (handleDpad()) {
                            powerStep = 65536;
                        } else {
                            powerStep = 16384;
                        }

                        cueBall.update();
                        cueStick.update();
                        if (accepted) {
                            // Back or pause leaves to the pause menu and marks this screen for
                            // resume.
                            if ((keyState & ~prevKeys & keyBindings[1]) != 0 || pausePressed) {
                                resumePlace = true;
                                pushScreen(26);
                                return;
                            }

                            // The cue ball can be placed only where it does not collide.
                            if ((keyState & ~prevKeys & keyBindings[0]) != 0 && !Actor.isColliding(cueBall)) {
                                cueStick.setAnimation(0);
                                playSound(23, false);
                                doneFlag = true;
                                firstRun = true;
                                popScreen();
                                return;
                            }

                            if (gameMode != 1 && (keyState & keyBindings[18]) != 0) {
                                pushScreen(42);
                            }
                        }

                    }
                } else if (event == 0) {
                    enterCuePlacement();
                } else if (event == 2) {
                    cueBall.setPose(1);
                    dialogActor.update();
                    if (busy) {
                        busy = false;
                        requestRepaint(true);
                        dialogActor.setActive(true);
                    }

                    cueStick.hidden = true;
                    doneFlag = true;
                }
                break;
            case 9: {
                int demoRunning = GameLogic.demoScript != null ? 1 : 0;
                if (event == 1) {
                    if (!dialogActor.visible) {
                        dialogActor.setActive(true);
                        cheatEnabled = true;
                    }

                    // The screen underneath is updated first, so it keeps running and drawing
                    // below this overlay.
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    if (bumped && mode != 5) {
                        setPointerPos(346, 344);
                    }

                    if (accepted) {
                        if (resumeAim) {
                            firstRun = true;
                            resumeAim = false;
                        }

                        if (!isLogEmpty()) {
                            resumeAim = true;
                            showAimGuide(true, false);
                            pushScreen(40);
                            return;
                        }

                        // A demo asks for confirmation once, and the wording depends on replay
                        // mode.
                        if (!demoConfirmed && GameLogic.demoScript != null) {
                            dialogIndex = 391;
                            showAimGuide(true, false);
                            if (GameLogic.replayMode == 1) {
                                dialogText = readStringEntry(392);
                            } else {
                                dialogText = readStringEntry(391);
                            }

                            dialogSpeed = screenStack[stackTop];
                            pushScreen(28);
                            return;
                        }

                        if (phase != activePlayer) {
                            resumeAim = true;
                            phase = activePlayer;
                            pushScreen(65);
                            return;
                        }

                        if (busy && bumped) {
                            cueBall.renderPos[0] = cueBall.posX;
                            cueBall.renderPos[1] = cueBall.posY;
                            anchor = cueBall;
                            resumeAim = true;
                            showAimGuide(true, false);
                            pushScreen(58);
                            return;
                        }

                        // A tip waiting on its delay is consumed here. It advances comboCount and
                        // queues the next lesson message from levelTable.
                        if (tipPending && tipDelay > 0) {
                            tipDelay = 0;
                            tipPending = false;
                            ++comboCount;
                            resumeAim = true;
                            queueLocalized(levelTable[lessonIndex][0 + comboCount], 1);
                            pushScreen(40);
                            return;
                        }

                        if ((keyState & ~prevKeys & keyBindings[1]) != 0 || pausePressed) {
                            if (tooltip != null) {
                                tipVisible = false;
                            }

                            resumeAim = true;
                            showAimGuide(true, false);
                            pushScreen(26);
                            return;
                        }

                        if (demoRunning == 0) {
                            // Bits of retries block actions: 1 blocks shooting, 8 blocks spin, 2
                            // blocks aiming and 4 blocks cycling the target.
                            if ((keyState & ~prevKeys & keyBindings[0]) != 0 && (retries & 1) == 0) {
                                showAimGuide(true, false);
                                replaceScreen(17);
                                return;
                            }

                            if ((keyState & ~prevKeys & keyBindings[17]) != 0 && (retries & 8) == 0 && !blocked) {
                                showAimGuide(true, false);
                                replaceScreen(10);
                                return;
                            }
                        }

                        if ((keyState & ~prevKeys & keyBindings[7]) != 0) {
                            if (mode == 5 && (gameType == 1 || gameType == 3 || gameType == 2)) {
                                dialogIndex = 150;
                                dialogSpeed = screenStack[stackTop];
                                dialogText = readStringEntry(150);
                                pushScreen(28);
                                return;
                            }

                            if (mode == 5 && gameType == 12) {
                                dialogIndex = 351;
                                dialogSpeed = screenStack[stackTop];
                                dialogText = readStringEntry(351);
                                replaceScreen(28);
                                return;
                            }

                            if (mode == 4 && gameType == 3) {
                                dialogIndex = 352;
                                dialogSpeed = screenStack[stackTop];
                                dialogText = readStringEntry(352);
                                replaceScreen(28);
                                return;
                            }

                            if (bumped) {
                                busy = true;
                            }
                        }

                        if (gameMode != 1 && (keyState & keyBindings[18]) != 0) {
                            resumeAim = true;
                            pushScreen(42);
                            return;
                        }
                    }

                    if (bumped && !isPointerActive(0)) {
                        setPointerPos(346, 344);
                    }

                    if (aimChanged) {
                        aimAtTarget();
                    }

                    aimChanged = false;
                    fineAim = false;
                    if (demoRunning != 0) {
                        setPointerPos(348, 344);
                        if (GameLogic.isKeyPressed(keyBindings[7])) {
                            awaitingInput = true;
                            GameLogic.demoScript = null;
                            resetRound();
                            return;
                        }

                        aimChanged = true;
                        int currentX = cueDirection[1];
                        int currentY = cueDirection[0];
                        int targetX = GameLogic.demoValue(0);
                        int targetY = GameLogic.demoValue(1);
                        turning: {
                            if (currentX != targetX || currentY != targetY) {
                                int fromAngle = atan2Fixed(currentX, currentY);
                                int toAngle = atan2Fixed(targetX, targetY);
                                int backward;
                                // The angle scale wraps at 260, so both the backward and forward
                                // distances are taken modulo 260. For example, from 250 to 10
                                // gives backward 240 and forward 20, so the turn goes forward.
                                if ((backward = fromAngle - toAngle) < 0) {
                                    backward += 260;
                                }

                                int forward;
                                if ((forward = toAngle - fromAngle) < 0) {
                                    forward += 260;
                                }

                                if (forward != backward) {
                                    int turn;
                                    // A positive turn is taken when forward is the shorter way
                                    // round and a negative one otherwise. When the two distances
                                    // are equal, the code snaps straight to the target.
                                    aimAtAngle(turn = forward > backward ? -maxPower : maxPower);
                                    int newAngle = atan2Fixed(cueDirection[1], cueDirection[0]);
                                    // This unwraps the angles past 260 on the side the turn
                                    // crossed, so isBetween can tell whether this step has reached
                                    // or passed the target.
                                    if (turn < 0 && fromAngle < toAngle) {
                                        fromAngle += 260;
                                        newAngle += 260;
                                    }

                                    if (turn > 0 && fromAngle > toAngle) {
                                        toAngle += 260;
                                        newAngle += 260;
                                    }

                                    // While the target has not been reached, the turned direction
                                    // is kept for this frame. Once it is passed, the direction is
                                    // snapped exactly onto the scripted target below.
                                    if (!GameLogic.isBetween(fromAngle, newAngle, toAngle)) {
                                        break turning;
                                    }
                                }

                                cueDirection[1] = targetX;
                                cueDirection[0] = targetY;
                                aimAtTarget();
                            }
                        }

                        // The demo holds on the target direction for more than 16 frames before
                        // moving on to the spin screen.
                        if (cueDirection[1] == targetX && cueDirection[0] == targetY) {
                            ++GameLogic.demoTicks;
                            if (GameLogic.demoTicks > 16) {
                                GameLogic.demoTicks = 0;
                                showAimGuide(true, false);
                                replaceScreen(10);
                            }
                        }
                    }

                    if (demoRunning == 0) {
                        if (isNewPress(keyBindings[12]) && (retries & 2) == 0) {
                            aimChanged = true;
                            aimAtAngle(maxPower);
                        } else if (isNewPress(keyBindings[13]) && (retries & 2) == 0) {
                            aimChanged = true;
                            aimAtAngle(-maxPower);
                        } else if (isNewPress(2) && (retries & 2) == 0) {
                            aimChanged = true;
                            fineAim = true;
                            aimAtAngle(1024);
                        } else if (isNewPress(8) && (retries & 2) == 0) {
                            aimChanged = true;
                            fineAim = true;
                            aimAtAngle(-1024);
                        } else if ((keyState & ~prevKeys & keyBindings[14]) != 0) {
                            aimChanged = true;
                            aimAtAngle(2097152);
                        }

                        if (phaseId == 4) {
                            if ((keyState & ~prevKeys & keyBindings[15]) != 0 && (retries & 4) == 0) {
                                aimChanged = true;
                                cycleTarget(1);
                            } else if ((keyState & ~prevKeys & keyBindings[16]) != 0 && (retries & 4) == 0) {
                                aimChanged = true;
                                cycleTarget(-1);
                            }
                        }
                    }

                    int idlePower;
                    // A hoverDist of -1 means there is nothing to scale by, so the idle turn speed
                    // stays at the full 4915.
                    if (hoverDist == -1) {
                        idlePower = 4915;
                    } else {
                        // The subtraction binds tighter than the shift, so this is ((300 -
                        // hoverDist) << 14) / 300, a scale factor where 16384 stands for 1.0. For
                        // example, hoverDist 150 gives a factor of 8192, and 4915 * 8192 >> 14 =
                        // 2457, so the idle turn speed falls linearly as hoverDist nears 300.
                        idlePower = 4915 * ((300 - hoverDist << 14) / 300) >> 14;
                    }

                    if (aimChanged) {
                        firstRun = true;
                        if (!fineAim) {
                            // Each frame with a coarse aim change raises the turn speed by 1228,
                            // up to 65536, so holding the key speeds up rotation. Starting from
                            // 4915, the next frame turns by 6143. Fine aim and frames with no
                            // change leave it alone or drop it back to idlePower.
                            maxPower = Math.min(maxPower + 1228, 65536);
                        }

                        dialogActor.update();
                    } else {
                        maxPower = idlePower;
                    }

                    // The tooltip is shown only for a local player in these game modes, when
                    // moveDir is set and bit 0 of flagBits is clear.
                    if ((cpuMode && (gameMode == 0 || gameMode == 1) || gameMode == 2) && moveDir != 0 && controllerIds[activePlayer] == -1 && (flagBits & 1) == 0) {
                        tipVisible = true;
                    }

                    return;
                }

                if (event == 0) {
                    firstRun = true;
                    resumeAim = false;
                    if (mode == 4 && gameType == 3) {
                        setPointerPos(338, 344);
                    } else if (bumped || mode == 5) {
                        if (mode != 5) {
                            setPointerPos(346, 344);
                        } else if (bumped) {
                            setPointerPos(338, 344);
                        } else {
                            setPointerPos(-1, 344);
                        }
                    } else {
                        setPointerPos(-1, 344);
                    }

                    aimStarted = false;
                    resetShot();
                    showAimGuide(true, false);
                    guideVisible[0] = false;
                    guideVisible[1] = false;
                    dialogActor.setActive(true);
                    dialogActor.update();
                    cheatEnabled = true;
                    muted = false;
                    resetPrompt();
                    requestRepaint(true);
                } else if (event == 2) {
                    showAimGuide(true, false);
                    resumeAim = false;
                    if (tooltip != null && tipVisible) {
                        tipVisible = false;
                    }

                    cheatEnabled = false;
                    dialogActor.setAnimation(1);
                    requestRepaint(true);
                }
                break;
            }
            case 10:
                if (event == 1) {
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    setPointerPos(348, -1);
                    // The demo check is made again here because this screen can be reached without
                    // passing the aim screen.
                    int demoRunning;
                    if ((demoRunning = GameLogic.demoScript != null ? 1 : 0) != 0) {
                        requestRepaint(true);
                        if (GameLogic.isKeyPressed(keyBindings[7])) {
                            awaitingInput = true;
                            GameLogic.demoScript = null;
                            resetRound();
                            return;
                        }

                        // When the script asks for it, the spin marker blinks, toggling every 8
                        // ticks. This runs for at least 40 ticks, and after that it stops on the
                        // next toggle that leaves dirtyFlag false.
                        if (GameLogic.demoValue(2) == 1 && (GameLogic.demoTimer <= 40 || !dirtyFlag)) {
                            ++GameLogic.demoTimer;
                            if (GameLogic.demoTimer % 8 == 0) {
                                dirtyFlag = !dirtyFlag;
                            }

                            return;
                        }

                        int targetX = GameLogic.demoValue(3);
                        int targetY = GameLogic.demoValue(4);
                        // The demo moves the horizontal offset first (demoStep 0) and the vertical
                        // one second (demoStep 1). Each moves by 16384 per frame until it reaches
                        // or passes its target, then snaps exactly onto it.
                        if (targetX != cameraPos[0] && GameLogic.demoStep == 0) {
                            int startPos = cameraPos[0];
                            addEnglish(startPos < targetX ? 16384 : -16384, 0);
                            // If this step landed on or past the target, the overshoot is taken
                            // back so the position equals targetX.
                            if (GameLogic.isBetween(startPos, cameraPos[0], targetX)) {
                                addEnglish(targetX - cameraPos[0], 0);
                                GameLogic.demoStep = 1;
                            }
                        } else {
                            GameLogic.demoStep = 1;
                        }

                        if (targetY != cameraPos[1] && GameLogic.demoStep == 1) {
                            int startPos = cameraPos[1];
                            addEnglish(0, startPos < targetY ? 16384 : -16384);
                            if (GameLogic.isBetween(startPos, cameraPos[1], targetY)) {
                                addEnglish(0, targetY - cameraPos[1]);
                                GameLogic.demoStep = 2;
                            }
                        } else {
                            // After both axes match, the demo waits more than 16 frames before
                            // going on to the power screen.
                            ++GameLogic.demoTicks;
                            if (GameLogic.demoTicks > 16) {
                                GameLogic.demoTicks = 0;
                                bannerActive = false;
                                redrawPending = false;
                                replaceScreen(17);
                                return;
                            }
                        }
                    }

                    if (demoRunning == 0) {
                        if (isNewPress(keyBindings[22])) {
                            addEnglish(16384, 0);
                        } else if (isNewPress(keyBindings[21])) {
                            addEnglish(-16384, 0);
                        } else if (isNewPress(keyBindings[19])) {
                            addEnglish(0, -16384);
                        } else if (isNewPress(keyBindings[20])) {
                            addEnglish(0, 16384);
                        }
                    }

                    if (accepted) {
                        if (!isLogEmpty()) {
                            pushScreen(40);
                        } else if (phase != activePlayer) {
                            phase = activePlayer;
                            pushScreen(65);
                        } else if (demoRunning == 0) {
                            // Back or the spin key return to aiming, and fire goes on to the power
                            // screen.
                            if ((keyState & ~prevKeys & keyBindings[7]) != 0 || (keyState & ~prevKeys & keyBindings[17]) != 0) {
                                bannerActive = false;
                                redrawPending = false;
                                muted = false;
                                redrawAll = true;
                                replaceScreen(9);
                                return;
                            }

                            // Toggling the marker is allowed only when it is not hidden.
                            if ((keyState & ~prevKeys & keyBindings[23]) != 0 && !hidden) {
                                dirtyFlag = !dirtyFlag;
                                requestRepaint(true);
                            }

                            if ((keyState & ~prevKeys & keyBindings[0]) != 0) {
                                bannerActive = false;
                                redrawPending = false;
                                replaceScreen(17);
                            }
                        }
                    }
                } else if (event == 0) {
                    requestRepaint(true);
                    openSpinPanel();
                    setPointerPos(348, -1);
                    GameLogic.demoTimer = 0;
                    GameLogic.demoStep = 0;
                }
                break;
            case 16:
                if (event == 1) {
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    dialogActor.update();
                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[0]) != 0) {
                            replaceScreen(17);
                        } else if ((keyState & ~prevKeys & keyBindings[1]) != 0 || pausePressed) {
                            pushScreen(26);
                        }
                    }
                } else if (event == 0) {
                    dragStartY = 0;
                    requestRepaint(true);
                    paused = false;
                }
                break;
            case 17:
                if (event == 1) {
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    firstRun = true;
                    if (bossDefeated) {
                        setPointerPos(348, 344);
                        bossDefeated = false;
                        guideVisible[activePlayer] = true;
                    }

                    int demoRunning = GameLogic.demoScript != null ? 1 : 0;
                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[1]) != 0 || pausePressed) {
                            bossDefeated = true;
                            guideVisible[activePlayer] = false;
                            pushScreen(26);
                            return;
                        }

                        if (demoRunning == 0) {
                            if ((keyState & ~prevKeys & keyBindings[0]) != 0) {
                                fadeOut = true;
                                popScreen();
                                return;
                            }

                            // When muted is set, back goes to the spin screen instead of aiming.
                            if ((keyState & ~prevKeys & keyBindings[7]) != 0) {
                                dragStartY = 0;
                                dialogActor.update();
                                redrawAll = true;
                                if (muted) {
                                    replaceScreen(10);
                                    return;
                                }

                                // In mode 5, leaving power restarts the lesson chapter.
                                if (mode == 5) {
                                    chapter = 0;
                                }

                                popScreen();
                                return;
                            }
                        }
                    }

                    dialogActor.update();
                    updatePower();
                    // The charged power value is copied to dragStartX each frame for later screens
                    // to read.
                    dragStartX = dragStartY;
                    if (demoRunning != 0) {
                        setPointerPos(348, 344);
                        if (GameLogic.isKeyPressed(keyBindings[7])) {
                            awaitingInput = true;
                            GameLogic.demoScript = null;
                            resetRound();
                            return;
                        }

                        int demoPower = GameLogic.demoValue(5);
                        if (dragStartX >= demoPower) {
                            dragStartX = demoPower;
                            fadeOut = true;
                            popScreen();
                            return;
                        }
                    }

                    paused = false;
                } else if (event == 0) {
                    bossDefeated = false;
                    setPointerPos(348, 344);
                    guideVisible[activePlayer] = true;
                    dialogActor.setAnimation(5);
                    cueReady = true;
                    dragStartY = 0;
                    dialogActor.update();
                    // The overlay is enabled except in phases 22 and 3.
                    if (phaseId != 22 && phaseId != 3) {
                        cheatEnabled = true;
                    }

                    requestRepaint(true);
                } else if (event == 2) {
                    dialogActor.setAnimation(1);
                    cheatEnabled = false;
                    firstRun = false;
                    paused = true;
                }
                break;
            case 18:
                if (event == 1) {
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    if (resumeSettle) {
                        resumeSettle = false;
                    }

                    dialogActor.update();
                    // At zoom 53248 the overlay switches to animation 9, and while the zoom is
                    // above stepSize it uses animation 8.
                    if (cameraZoom == 53248) {
                        dialogActor.setAnimation(9);
                    } else if (cameraZoom > stepSize) {
                        dialogActor.setAnimation(8);
                    }

                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[1]) != 0 || pausePressed) {
                            resumeSettle = true;
                            pushScreen(26);
                            return;
                        }

                        // In the replay branch, hitTimer counts down to the next replay pass. The
                        // first pass (framesWaited 0) also prepares the round, and replays stop
                        // once framesWaited reaches 3.
                        if (livesLeft != -1 && !cpuMode && framesWaited != 3) {
                            if (hitTimer <= 0) {
                                if (framesWaited < 3) {
                                    if (framesWaited == 0) {
                                        prepareRound();
                                    }

                                    playRetry();
                                }

                                hitTimer = 50;
                                return;
                            }

                            // Two replay steps run per frame. A negative result from replayStep
                            // ends the frame early, and a later frame resumes from the returned
                            // timer.
                            for(int pass = 0; pass < 2; ++pass) {
                                replaying = true;
                                hitTimer = Actor.replayStep(Actor.replayBall, hitTimer, true);
                                if (hitTimer < 0) {
                                    return;
                                }
                            }
                        } else if (cameraZoom > stepSize) {
                            // The chain length is saved before the shot screen replaces this one.
                            // Screen 20 restores it.
                            spawnTimer = chainLength;
                            replaceScreen(19);
                            return;
                        }
                    }
                } else if (event == 0) {
                    beginRound();
                }
                break;
            case 19:
                if (event == 1) {
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    if (resumeStrike) {
                        dialogActor.setAnimation(4);
                        resumeStrike = false;
                    }

                    dialogActor.update();
                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[1]) != 0 || pausePressed) {
                            resumeStrike = true;
                            dialogActor.setAnimation(0);
                            pushScreen(26);
                            return;
                        }

                        // Impact sound 22 is chosen for drag values above 8192 and 21 otherwise,
                        // once the zoom has come down to 53248.
                        if (cameraZoom <= 53248) {
                            if (dragStartY > 8192) {
                                playSound(22, true);
                            } else {
                                playSound(21, true);
                            }

                            if (!cpuMode) {
                                replaceScreen(20);
                                return;
                            }

                            replaceScreen(21);
                        }
                    }
                } else if (event == 0) {
                    // A power of 13108 or more marks the shot as strong.
                    if (dragStartX >= 13108) {
                        strongShot = true;
                    }

                    resumeStrike = false;
                    dialogActor.setAnimation(4);
                    setPointerPos(-1, 344);
                } else if (event == 2) {
                    dragStartY = 0;
                    dialogActor.setAnimation(10);
                    cheatEnabled = false;
                    // A hold delay of 750 is set for the following screens.
                    holdDelay = 750;
                    redrawAll = true;
                    strongShot = false;
                }
                break;
            case 20:
                if (event == 1) {
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    if (accepted) {
                        if (livesLeft == -1 || cpuMode) {
                            replaceScreen(21);
                            return;
                        }

                        // While lives remain, each frame steps the physics by 50 and uses up one
                        // life without changing screen.
                        if (livesLeft > 0) {
                            Actor.stepPhysics(50);
                            dialogActor.update();
                            --livesLeft;
                            return;
                        }

                        if (lifeSpan < framesWaited) {
                            // The cell snapshot is copied only on the first replay frame, so
                            // restoreCells keeps the state from before the replay.
                            if (lifeSpan == 0) {
                                System.arraycopy(savedCells, 0, restoreCells, 0, 44);
                            }

                            if (chainLength > 0) {
                                playSound(20, true);
                                lastEventTime = now;
                                shotSettled = false;
                            }

                            replayShot();
                            return;
                        }

                        for(Actor link = Actor.chainHead; link != null; link = link.nextInChain) {
                            link.setAnimation(link.savedAnimation);
                        }

                        for(Actor actor = actorHead; actor != null; actor = actor.next) {
                            if (!actor.hidden) {
                                actor.update();
                            }
                        }

                        // This restores the chain length that the settle screen saved into
                        // spawnTimer before handing over to the live shot screen.
                        chainLength = spawnTimer;
                        replaceScreen(21);
                    }
                } else if (event == 0) {
                    setPointerPos(349, 344);
                    playbackView = true;
                    playbackActive = true;
                    shotSettled = true;
                    focusCamera(cueBall, false);
                    lifeSpan = 0;
                    showAimGuide(true, false);
                    initMenuState();
                } else if (event == 2) {
                    playbackView = false;
                    playbackActive = false;
                }
                break;
            case 21:
                if (event == 1) {
                    GameLogic.shotActive = true;
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    if (cannonFired) {
                        setPointerPos(349, 344);
                        cannonFired = false;
                        guideVisible[activePlayer] = true;
                        requestRepaint(true);
                    }

                    if (dialogActor.getAnimation() == 11) {
                        dialogActor.setAnimation(0);
                        dialogActor.setActive(false);
                    } else if (dialogActor.getAnimation() != 0) {
                        dialogActor.update();
                    }

                    // The shot counts as settled 600 ms after the last recorded event, even if the
                    // replay code left shotSettled false.
                    if (!shotSettled && lastEventTime + 600L <= now) {
                        shotSettled = true;
                    }

                    Actor.movingCount = 0;
                    Actor.stepPhysics(50);

                    // Every actor in the array is checked each frame, the cue ball at index 0
                    // included.
                    for(int ball = 0; ball < actors.length; ++ball) {
                        Actor actor;
                        // A ball is out of play once its centre is more than 53248 beyond the area
                        // 49152..2424832 in x, or 32768..4849664 in negated y. It is marked
                        // pocketed only once, so setActive(false) is not repeated on later frames.
                        if (((actor = actors[ball]).posX + 53248 < 49152 || actor.posX - 53248 > 2424832 || -actor.posY + 53248 < 32768 || -actor.posY - 53248 > 4849664) && !actor.pocketed) {
                            actor.pocketed = true;
                            actor.hidden = true;
                            actor.setActive(false);
                        }
                    }

                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[7]) != 0) {
                            fastForward();
                        } else if ((keyState & ~prevKeys & keyBindings[1]) != 0 || pausePressed) {
                            cannonFired = true;
                            showAimGuide(true, false);
                            guideVisible[activePlayer] = false;
                            resultShown = false;
                            pushScreen(26);
                            return;
                        }

                        // The shot is resolved only when nothing is moving and no combo is
                        // showing. An optional 1000 ms pause from delayStart is waited out first.
                        if (!comboActive && Actor.movingCount == 0) {
                            if (waitingDelay) {
                                if (now - delayStart >= 1000L) {
                                    waitingDelay = false;
                                }

                                return;
                            }

                            waitingDelay = false;
                            resolveShot();
                            showAimGuide(true, false);
                            int demoRunning;
                            // A demo that has no further steps ends here instead of going on to
                            // scoring.
                            if ((demoRunning = GameLogic.demoScript != null ? 1 : 0) != 0 && !GameLogic.demoHasNext()) {
                                awaitingInput = true;
                                GameLogic.demoScript = null;
                                resetRound();
                                return;
                            }

                            if (scoresSettled()) {
                                scoreShot();
                                replaceScreen(22);
                            }

                            return;
                        }
                    }
                } else if (event == 0) {
                    waitingDelay = false;
                    delayFrames = 0;
                    cannonFired = false;
                    setPointerPos(349, 344);
                    playbackView = true;
                    playbackActive = true;
                    if (cpuMode) {
                        shotSettled = true;
                    }

                    Actor.resetPhysics();
                    if (cpuMode) {
                        redrawAll = true;
                        resultShown = false;
                        chainLength = 0;
                        flags = 0;
                        focusCamera(cueBall, false);
                        showAimGuide(true, false);
                        // For long shots, the zoom centre is the midpoint, rounded down, of the
                        // ball's tile and the overlay actor's tile, each offset by 3.
                        if (cueBall.distance >= 3194880) {
                            int ballTileX = cueBall.tileX + 3;
                            int ballTileY = cueBall.tileY + 3;
                            int viewTileX = dialogActor.tileX + 3;
                            int viewTileY = dialogActor.tileY + 3;
                            zoomCenterX = viewTileX + ballTileX >> 1;
                            zoomCenterY = viewTileY + ballTileY >> 1;
                            zoomState = 1;
                        }
                    }

                    bonusUsed = false;
                    bumped = false;
                    initMenuState();
                } else if (event == 2) {
                    delayFrames = 0;
                    waitingDelay = false;
                    playbackView = false;
                    playbackActive = false;
                    resultShown = false;
                    dialogActor.setAnimation(0);
                    dialogActor.setActive(false);
                }
                break;
            case 22:
                if (event == 1) {
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    if (accepted) {
                        if (!inMenu) {
                            if (messageShown && mode != 4 && allowFire && mode != 5) {
                                pushScreen(55);
                                return;
                            }

                            // When a local player has dirtyBoard set under this game mode and
                            // cursor state, the flag is cleared and this frame does nothing else.
                            // The same condition for a remote controller only clears the flag and
                            // carries on.
                            if (dirtyBoard && controllerIds[phase] == -1 && gameMode == 1 && cursorState == 0) {
                                dirtyBoard = false;
                                return;
                            }

                            if (dirtyBoard && controllerIds[phase] != -1 && gameMode == 1 && cursorState == 0) {
                                dirtyBoard = false;
                            }

                            if (!isLogEmpty()) {
                                pushScreen(40);
                                return;
                            }

                            if (phase != activePlayer) {
                                phase = activePlayer;
                                pushScreen(65);
                                return;
                            }

                            if (mode == 4 && freeBallOffered && choiceMax > 0) {
                                // choiceMax is narrowed to short before being stored, so values
                                // above 32767 would wrap.
                                buttonStates[0] = (short)choiceMax;
                                freeBallOffered = false;
                                requestRepaint(true);
                            }

                            if (phaseId == 3) {
                                awaitingInput = true;
                                // In this phase, the fail path restarts the level once. The boss
                                // is placed 122880 to the right of the cue ball, and
                                // retryConfirmed stops a second restart.
                                if (!allowFire && !retryConfirmed) {
                                    retryConfirmed = true;
                                    int cueY = cueBall.posY;
                                    enterScene(3);
                                    boss.moveTo(cueBall.posX + 106496 + 16384, cueY);
                                    boss.update();
                                    boss.hidden = false;
                                    boss.pocketed = false;
                                    boss.setActive(true);
                                    restartLevel();
                                    dialogActor.moveTo(cueBall.posX, cueBall.posY);
                                    dialogActor.update();
                                    dialogActor.setActive(true);
                                    popScreen();
                                    return;
                                }
                            }

                            if (mode == 5) {
                                // Lesson messages are taken from the end of the lesson row: the
                                // last entry when cursorState is 2 and the one before it
                                // otherwise. For example, a row of length 6 gives index 4 or 5.
                                int length = levelTable[lessonIndex].length;
                                int fromEnd = cursorState == 2 ? 2 : 1;
                                queueLocalized(levelTable[lessonIndex][length - fromEnd], 1);
                            }

                            if (cursorState != 0) {
                                if (scoresSettled()) {
                                    replaceScreen(6);
                                }

                                return;
                            }

                            if (isLogEmpty()) {
                                popScreen();
                                return;
                            }
                        } else {
                            if ((keyState & ~prevKeys & keyBindings[7]) != 0) {
                                showAimGuide(true, false);
                                inMenu = false;
                                dialogSpeed = screenStack[stackTop];
                                dialogText = readStringEntry(3);
                                pushScreen(28);
                                return;
                            }

                            if (gameMode != 1 && (keyState & keyBindings[18]) != 0) {
                                pushScreen(42);
                            }
                        }
                    }
                } else if (event == 0) {
                    // The positions of visible balls are stored as their home positions at turn
                    // end. The reverse restore branch of screen 4 puts balls back there.
                    for(int ball = 1; ball < actors.length; ++ball) {
                        if (!actors[ball].hidden) {
                            actors[ball].homeX = actors[ball].posX;
                            actors[ball].homeY = actors[ball].posY;
                        }
                    }

                    // Fouls are evaluated only when no refresh is pending.
                    if (!needsRefresh) {
                        evaluateFouls();
                    }

                    freeBallOffered = hasFreeBall();
                    requestRepaint(true);
                } else if (event == 2) {
                    cameraZoom = 131072;
                    fadeOut = false;
                    freeBallOffered = false;
                    endTurn();
                }
                break;
            case 26:
                if (event == 0) {
                    tipWasVisible = false;
                    selectedIndex = 0;
                    if (tooltip != null && tipVisible) {
                        tipVisible = false;
                        tipWasVisible = true;
                    }

                    showAimGuide(true, false);
                    menuVisible = false;
                    menuLocked = true;
                    releasePlayers();
                    delayFrames = 0;
                    bossPhase = false;
                    if (bannerActive) {
                        redrawPending = false;
                        bossPhase = true;
                        bannerActive = false;
                    }

                    if (cachedMenu != null && hintShown) {
                        hintSuspended = true;
                        hintShown = false;
                    }

                    paintScreen();
                    setPointerPos(338, 340);
                } else if (event == 1) {
                    if (gameOverFlag) {
                        gameOverFlag = false;
                        setPointerPos(338, 340);
                    }

                    pauseMenuUpdate();
                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[7]) != 0) {
                            // When returning to the aim screen (9), the aim guide is refreshed
                            // first.
                            if (screenStack[stackTop - 1] == 9) {
                                showAimGuide(true, false);
                            }

                            popScreen();
                            return;
                        }

                        if ((keyState & ~prevKeys & keyBindings[6]) != 0) {
                            if (selectedIndex == 0) {
                                if (screenStack[stackTop - 1] == 9) {
                                    showAimGuide(true, false);
                                }

                                keyState = 0;
                                popScreen();
                                return;
                            }

                            if (selectedIndex == 1) {
                                hintSuspended = false;
                                gameOverFlag = true;
                                dialogIndex = 149;
                                dialogText = readStringEntry(149);
                                dialogSpeed = screenStack[stackTop];
                                pushScreen(28);
                                return;
                            }

                            if (selectedIndex == 2) {
                                gameOverFlag = true;
                                pushScreen(91);
                                return;
                            }

                            if (selectedIndex == 3) {
                                gameOverFlag = true;
                                inputMode = 9;
                                pushScreen(29);
                                return;
                            }

                            if (selectedIndex == 4) {
                                hintSuspended = false;
                                gameOverFlag = true;
                                dialogIndex = 144;
                                dialogText = readStringEntry(144);
                                dialogSpeed = screenStack[stackTop];
                                pushScreen(28);
                                return;
                            }

                            if (selectedIndex == 5) {
                                gameOverFlag = true;
                                dialogIndex = 148;
                                // Menu item 5 stores 148 as dialogIndex but shows string 158. The
                                // confirm handler keys on dialogIndex.
                                dialogText = readStringEntry(158);
                                dialogSpeed = screenStack[stackTop];
                                pushScreen(28);
                                return;
                            }
                        }
                    }
                } else if (event == 2) {
                    if (tipWasVisible) {
                        tipVisible = true;
                    }

                    // Leaving the pause restores the banner state that was saved on entering.
                    if (bossPhase) {
                        redrawPending = true;
                        bannerActive = true;
                        bossPhase = false;
                        cheatEnabled = false;
                    }

                    if (hintSuspended) {
                        hintSuspended = false;
                        hintShown = true;
                    }

                    if (mode == 4 && gameType == 3 || mode == 5 && gameType == 12) {
                        setPointerPos(338, 344);
                    } else {
                        setPointerPos(-1, 344);
                    }

                    if (!gameOverFlag) {
                        restoreSoftkeys();
                    }

                    redrawAll = true;
                    // Returning into the live shot screen (21) hides the overlay actor again.
                    if (screenStack[stackTop - 1] == 21) {
                        cheatEnabled = false;
                        dialogActor.setActive(false);
                        showAimGuide(true, false);
                    }

                    requestRepaint(true);
                    pausePressed = false;
                    menuLocked = false;
                    menuVisible = true;
                }
                break;
            case 28:
                if (event == 1) {
                    updateDialog();
                    if (!accepted) {
                        return;
                    }

                    // The dialog answers are handled by the pair of dialogIndex and choice: choice
                    // 0 with fire runs the yes branch, and choice 1 runs the no branch.
                    if (dialogChoice == 0 && (keyState & ~prevKeys & keyBindings[6]) != 0) {
                        switch(dialogIndex) {
                            case 104:
                                GameLogic.confirmQuit();
                                break;
                            case 106:
                                GameLogic.confirmReset();
                                break;
                            case 107:
                                GameLogic.confirmDelete();
                                break;
                            case 141:
                                popScreen();
                                return;
                            case 143:
                            case 147:
                                releasePlayers();
                                resetRound();
                                break;
                            case 144:
                                if (redrawPending) {
                                    bannerActive = false;
                                    redrawPending = false;
                                }

                                activePlayer = 0;
                                lastSide = 1;
                                foulShown = false;
                                if (mode == 5 && canRetry) {
                                    fireReady = true;
                                    lockMode = true;
                                    queueLocalized(52, 0);
                                    nextScreen = 89;
                                    requestRepaint(true);
                                    pushScreen(40);
                                    return;
                                }

                                guideVisible[0] = false;
                                guideVisible[1] = false;
                                resetRoundState();
                                GameLogic.startTransition(2, 89, 4096, 0);
                                return;
                            case 145:
                                // Every one of the three profiles is deleted and then saved empty,
                                // before the stats, options, records and settings are reset.
                                for(int slot = 0; slot < 3; ++slot) {
                                    deleteProfile(slot);
                                    saveProfile(slot);
                                }

                                retryCount = 0;
                                resetStats();
                                saveProgress();
                                resetOptions();
                                resetRecords();
                                resetSettings();
                                restoreSoftkeys();
                                footerTextId = 125;
                                promptTop = 126;
                                promptTextY = 91;
                                replaceScreen(95);
                                return;
                            case 146:
                                confirmSel = false;
                                deleteProfile(selectedSlot);
                                saveProfile(selectedSlot);
                                selectedSlot = -1;
                                footerTextId = 196;
                                promptTop = 195;
                                promptTextY = gameType == 5 ? 196 : 53;
                                replaceScreen(95);
                                return;
                            case 148:
                                resetRoundState();
                                jumpToScreen(41);
                                return;
                            case 149:
                                GameLogic.replayMode = 0;
                                GameLogic.demoScript = null;
                                releasePlayers();
                                resetRound();
                                break;
                            case 150:
                                requestRepaint(true);
                                retryCount = -1;
                                lockMode = true;
                                queueLocalized(52, 0);
                                popScreen();
                                replaceScreen(40);
                                break;
                            case 351:
                                requestRepaint(true);
                                lockMode = true;
                                inputMode = 12;
                                jumpToScreen(38);
                                break;
                            case 352:
                                inputMode = 3;
                                jumpToScreen(81);
                                break;
                            case 391:
                                GameLogic.replayMode = 1;
                                demoConfirmed = true;
                                requestRepaint(true);
                                cheatEnabled = true;
                                dialogActor.setActive(true);
                                showAimGuide(true, false);
                                popScreen();
                                break;
                            case 407:
                                canRetry = false;
                                retryCount = 1;
                                applyDifficulty();
                                requestRepaint(true);
                                // Both difficulty answers end with popScreen, so control returns
                                // to the screen that asked.
                                popScreen();
                                break;
                            case 472:
                                selectedSlot = slotCursor;
                                GameLogic.returnToMenu();
                        }
                    }

                    if (dialogChoice == 1 && (keyState & ~prevKeys & keyBindings[6]) != 0) {
                        switch(dialogIndex) {
                            case 104:
                                GameLogic.cancelQuit();
                                break;
                            case 106:
                                GameLogic.cancelReset();
                                break;
                            case 107:
                                GameLogic.cancelDelete();
                                break;
                            case 141:
                            case 143:
                                resetRoundState();
                                switch(mode) {
                                    case 1:
                                        activePlayer = 0;
                                        lastSide = 1;
                                        GameLogic.enterHub();
                                        return;
                                    case 4:
                                        if (gameType == 1) {
                                            resetBoard();
                                            mode = 1;
                                            // Returning from mode 4 for this game type restores
                                            // the slot's saved game mode.
                                            gameMode = slotData[selectedSlot][2];
                                            layoutButtons();
                                            return;
                                        }

                                        activePlayer = 0;
                                        lastSide = 1;
                                        inputMode = 3;
                                        saveProfile(selectedSlot);
                                        saveProgress();
                                        GameLogic.returnToMenu();
                                        return;
                                    case 5:
                                        if (gameType != 12) {
                                            canRetry = false;
                                            saveProgress();
                                            if (gameType == 1) {
                                                // The chosen players are copied back into the
                                                // profile slots and assigned again before the next
                                                // match is set up.
                                                lastProfileSlot[0] = chosenPlayers[0];
                                                lastProfileSlot[1] = chosenPlayers[1];
                                                assignPlayer(0, lastProfileSlot[0]);
                                                assignPlayer(1, lastProfileSlot[1]);
                                                layoutButtons();
                                            } else if (gameType == 2) {
                                                activePlayer = 1;
                                                selectSide(playerCount);
                                                lastProfileSlot[0] = chosenPlayers[0];
                                                lastProfileSlot[1] = chosenPlayers[1];
                                                assignPlayer(0, lastProfileSlot[0]);
                                                assignPlayer(1, lastProfileSlot[1]);
                                                // With two human players, both controllers are local
                                                // and mode 2 is used.
                                                if (twoHumans) {
                                                    mode = 2;
                                                    controllerIds[0] = -1;
                                                    controllerIds[1] = -1;
                                                }

                                                nextScreen = 60;
                                                startMatch();
                                            } else if (gameType == 3) {
                                                nextScreen = 5;
                                            }

                                            if (!lockMode) {
                                                fireReady = true;
                                                lockMode = true;
                                                queueLocalized(52, 0);
                                                requestRepaint(true);
                                                pushScreen(40);
                                                return;
                                            }

                                            GameLogic.loadNext();
                                            return;
                                        }

                                        inputMode = 12;
                                        replaceScreen(38);
                                        return;
                                    default:
                                        clearLog();
                                        requestRepaint(true);
                                        GameLogic.returnToMenu();
                                        return;
                                }
                            case 144:
                                popScreen();
                                return;
                            case 145:
                                restoreSoftkeys();
                                replaceScreen(91);
                                return;
                            case 146:
                                confirmSel = !confirmSel;
                                nextScreen = 53;
                                jumpToScreen(53);
                                return;
                            case 147:
                                releasePlayers();
                                resetRoundState();
                                GameLogic.finishMatch(true);
                                return;
                            case 148:
                                popScreen();
                                return;
                            case 149:
                                popScreen();
                                return;
                            case 150:
                                retryCount = 1;
                                applyDifficulty();
                                requestRepaint(true);
                                popScreen();
                                return;
                            case 351:
                                // Answering no goes back to the screen stored in dialogSpeed when
                                // the dialog was opened.
                                replaceScreen(dialogSpeed);
                                return;
                            case 352:
                                replaceScreen(dialogSpeed);
                                return;
                            case 391:
                                requestRepaint(true);
                                cheatEnabled = true;
                                dialogActor.setActive(true);
                                showAimGuide(true, false);
                                demoConfirmed = true;
                                GameLogic.demoScript = null;
                                activePlayer = 0;
                                popScreen();
                                resetRound();
                                return;
                            case 407:
                                requestRepaint(true);
                                retryCount = -1;
                                popScreen();
                                return;
                            case 472:
                                // Declining the profile confirmation returns to the profile list.
                                replaceScreen(196);
                        }
                    }
                } else if (event == 0) {
                    initHud();
                    setPointerPos(-1, 339);
                }
                break;
            case 29:
                if (event == 1) {
                    drawHelpMenu(false);
                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[6]) != 0) {
                            replaceScreen(70);
                            return;
                        }

                        if ((keyState & ~prevKeys & keyBindings[7]) != 0) {
                            // Backing out returns to the menu when the help was opened from screen
                            // 11.
                            if (GameLogic.previousScreen == 11) {
                                GameLogic.returnToMenu();
                                return;
                            }

                            popScreen();
                            return;
                        }
                    }
                } else {
                    setSlotPause(4);
                    if (event == 0) {
                        requestRepaint(true);
                        setPointerPos(338, 340);
                    } else if (event == 2) {
                    }
                }

                return;
            case 32:
                if (event == 1) {
                    int dir = 0;
                    if ((keyState & ~prevKeys & (keyBindings[4] | keyBindings[4])) != 0) {
                        dir = -1;
                    }
                    if ((keyState & ~prevKeys & (keyBindings[5] | keyBindings[5])) != 0) {
                        dir = 1;
                    }
                    if (dir != 0) {
                        // Adding coinCount before the modulo keeps the index non-negative. For
                        // example, 0 with dir -1 and coinCount 4 gives 3.
                        selectedIndex = (selectedIndex + dir + coinCount) % coinCount;
                        // the second player skips the first player's pick
                        if (mode == 2 && lastProfileSlot[0] == selectedIndex && activePlayer == 1) {
                            selectedIndex = (selectedIndex + dir + coinCount) % coinCount;
                        }
                        // A remote second controller also skips player 0's pick. Only one extra
                        // step is taken, so this assumes the two skips never land on the same
                        // entry twice.
                        if (controllerIds[activePlayer] != -1 && selectedIndex == lastProfileSlot[0]) {
                            selectedIndex = (selectedIndex + dir + coinCount) % coinCount;
                        }
                        // The right soft key is shown only while the highlighted slot is free to
                        // choose.
                        if (isSlotEmpty(selectedIndex)) {
                            if (!isPointerActive(1)) {
                                setPointerPos(338, 340);
                            }
                        } else if (isPointerActive(1)) {
                            setPointerPos(338, -1);
                        }
                        updateStage(selectedIndex, true);
                    }
                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[6]) != 0 && isSlotEmpty(selectedIndex)) {
                            selectSide(selectedIndex);
                            chosenPlayers[activePlayer] = selectedIndex;
                            replaceScreen(33);
                            return;
                        }
                        if ((keyState & ~prevKeys & keyBindings[7]) != 0) {
                            confirmed = false;
                            if (mode == 1) {
                                selectedSlot = -1;
                                replaceScreen(53);
                                return;
                            }
                            if (activePlayer == 0) {
                                GameLogic.leaveSelection(false);
                                return;
                            }
                            retreatPlayer();
                            replaceScreen(32);
                            return;
                        }
                    }
                } else if (event == 0) {
                    selectStage();
                    setPointerPos(338, 340);
                    int titleId;
                    if (gameType == 1) {
                        titleId = 164;
                    } else if (twoHumans) {
                        titleId = activePlayer == 0 ? 167 : 168;
                    } else {
                        titleId = activePlayer == 0 ? 164 : 165;
                    }
                    setSlotState(9, 5, 0, titleId);
                    updateStage(selectedIndex, true);
                    drawStagePreview(backBuffer);
                } else if (event == 2) {
                }
                break;
            case 33:
                if (event == 1) {
                    if (accepted) {
                        if (mode == 1) {
                            if (activePlayer == 0) {
                                GameLogic.setCharacter(lastProfileSlot[0]);
                                resetInventory();
                                setActiveTable(GameLogic.stageTables[0][0]);
                                resetUpgrades();
                                resetAchievements();
                                slotData[selectedSlot][12] = 0;
                                initSlotDefaults(selectedSlot);
                                if (pendingRename) {
                                    // A new profile gets the default name of its chosen character
                                    // before the name screen opens.
                                    profileNames[selectedSlot][0] = new StringBuffer(readStringEntry(378 + lastProfileSlot[0]));
                                    replaceScreen(34);
                                    pendingRename = false;
                                }
                            } else {
                                nextScreen = 86;
                                GameLogic.loadNext();
                            }
                        } else if (activePlayer == 0) {
                            replaceScreen(32);
                        } else {
                            replaceScreen(85);
                        }
                    }
                } else if (event == 0) {
                    pauseFor(1000L);
                } else if (event == 2) {
                    if (cardPanel != null) {
                        cardPanel.release();
                        cardPanel = null;
                    }
                    refreshMenu();
                    resetMenuSlots();
                    confirmed = false;
                    // The selected stage is no longer highlighted once this screen is left.
                    stageHighlight[selectedIndex] = false;
                    requestRepaint(true);
                }
                break;
            case 34:
                if (event == 1) {
                    if ((keyState & ~prevKeys & 4) != 0) {
                        if (hasTarget) {
                            hasTarget = false;
                        }
                        focusName();
                    } else if ((keyState & ~prevKeys & 0x100) != 0) {
                        if (!hasTarget) {
                            hasTarget = true;
                        }
                        hasTarget = true;
                        focusConfirm();
                    }
                    if (hasTarget) {
                    } else if ((keyState & ~prevKeys & 0x400000) != 0 || isNewPress(keyBindings[32])) {
                        System.out.println("deleting character");
                        // At least one character is kept, a space, so the cursor always has a
                        // character to sit on.
                        profileNames[selectedSlot][0].deleteCharAt(blinkIndex);
                        if (profileNames[selectedSlot][0].length() == 0) {
                            profileNames[selectedSlot][0].append(' ');
                        }
                        --blinkIndex;
                        if (blinkIndex < 0) {
                            blinkIndex = 0;
                        }
                    } else if ((keyState & ~prevKeys & 0x10) != 0) {
                        lastKey = -1;
                        if (blinkIndex > 0) {
                            --blinkIndex;
                        }
                    } else if ((keyState & ~prevKeys & 0x40) != 0) {
                        if (blinkIndex < profileNames[selectedSlot][0].length() - 1) {
                            ++blinkIndex;
                        }
                    } else {
                        if (lastKey != -1 && isFrameDue()) {
                            lastKey = -1;
                            // Auto-advance stops at index 6, which caps typed names at 7
                            // characters. A space is appended when the cursor moves past the end.
                            if (blinkIndex < 6) {
                                blinkIndex++;
                                if (blinkIndex == profileNames[selectedSlot][0].length()) {
                                    profileNames[selectedSlot][0].append(' ');
                                }
                            }
                        }
                        // Once the name has more than two characters or is full, focus moves to
                        // the confirm button after the blink timer runs out.
                        if (blinkIndex > 1 && blinkTimer > 120000) {
                            hasTarget = true;
                            blinkTimer = 0;
                        } else if (blinkIndex == 6 && blinkTimer > 60000) {
                            hasTarget = true;
                            blinkTimer = 0;
                        }
                    }
                    requestRepaint(true);
                    paintNameEntry(backBuffer);
                    if (accepted) {
                        if (hasTarget && (keyState & ~prevKeys & keyBindings[1]) != 0 || (keyState & ~prevKeys & 0x200000) != 0 || (keyState & ~prevKeys & 0x20) != 0) {
                            if (!hasTarget) {
                                hasTarget = true;
                                focusConfirm();
                                return;
                            }
                            // Names are trimmed. A name that is empty after trimming is not saved,
                            // and a notice screen is shown instead.
                            String input = profileNames[selectedSlot][0].toString().trim();
                            if (input.length() != 0) {
                                profileNames[selectedSlot][0] = new StringBuffer(input);
                                slotData[selectedSlot][1] = lastProfileSlot[0];
                                slotData[selectedSlot][2] = 1;
                                slotData[selectedSlot][0] = 2;
                                saveProfile(selectedSlot);
                                GameLogic.enterHub();
                                return;
                            }
                            footerTextId = 200;
                            promptTop = 201;
                            promptTextY = 34;
                            replaceScreen(95);
                            return;
                        } else if ((keyState & ~prevKeys & keyBindings[7]) != 0) {
                            deleteProfile(selectedSlot);
                            selectedSlot = -1;
                            nextScreen = 53;
                            jumpToScreen(53);
                            return;
                        }
                    }
                } else if (event == 0) {
                    hasTarget = false;
                    GameLogic.showHeader(199, 0, 0, 17, 0);
                    slotData[selectedSlot][0] = 1;
                    // A trailing space gives the cursor a place after the last character, unless
                    // the name is already 7 long.
                    if (profileNames[selectedSlot][0].length() < 7) {
                        profileNames[selectedSlot][0].append(' ');
                    }
                    setSlotState(9, 5, 0, 199);
                    setSlotState(1, 38, 0, 14);
                    focusName();
                    blinkIndex = 0;
                    blinkIndex = profileNames[selectedSlot][0].length() - 1;
                    paintNameEntry(backBuffer);
                }
                break;
            case 35: {
                int slotCap = slotData[selectedSlot][3];

                if (event == 1) {
                    if (!isLogEmpty()) {
                        pushScreen(40);
                        return;
                    }

                    if (hasWarning) {
                        GameLogic.enterHub();
                        return;
                    }

                    if (pendingSound) {
                        setPointerPos(-1, 340);
                        pendingSound = false;
                    }

                    // Cash can be adjusted only when the slot holds at least cashHigh. Lowering
                    // clamps bonusBase up to cashHigh, and raising clamps it down to cashLow.
                    if (slotData[selectedSlot][3] >= cashHigh && isNewPress(keyBindings[3])) {
                        requestRepaint(true);
                        addMoney(-1);
                        if (bonusBase < cashHigh) {
                            bonusBase = cashHigh;
                        }
                    } else if (slotData[selectedSlot][3] >= cashHigh && isNewPress(keyBindings[2])) {
                        requestRepaint(true);
                        addMoney(1);
                        if (bonusBase > cashLow) {
                            bonusBase = cashLow;
                        }
                    }

                    if (accepted && (keyState & ~prevKeys & keyBindings[6]) != 0) {
                        retryConfirmed = false;
                        awaitingInput = true;
                        replaceScreen(3);
                    }
                } else if (event == 0) {
                    hasWarning = false;
                    requestRepaint(true);
                    bonusBase = 0;
                    spentCash = 0;

                    int tableRow = slotData[selectedSlot][12];
                    cashHigh = pickTable[tableRow][0];
                    // The upper amount cannot exceed the cash the slot holds.
                    cashLow = Math.min(pickTable[tableRow][1], slotCap);
                    bonusBase = cashHigh;

                    setPointerPos(-1, 343);
                    int messageId;
                    // If the slot cannot afford cashHigh, a warning is shown, and the next update
                    // goes straight back to the hub.
                    if (slotCap < cashHigh) {
                        hasWarning = true;
                        messageId = 333;
                    } else {
                        messageId = 50;
                    }
                    queueLocalized(messageId, 0);
                    pushScreen(40);
                } else if (event == 2) {
                    requestRepaint(true);
                    spentCash = slotData[selectedSlot][3];
                    // bonusBase is dropped to 0 when the slot's cash is below the entry amount, so
                    // nothing is deducted later.
                    if (spentCash < cashHigh) {
                        bonusBase = 0;
                    }

                    pendingSound = false;
                }
                break;
            }
            case 38:
                if (event == 1) {
                    switch(inputMode) {
                        case 3:
                            updateLevelPicker();
                            break;
                        case 7:
                            renderChoices(false);
                            int slot = 0;
                            if (selectedIndex < coinCount && (keyState & ~prevKeys & (keyBindings[6] | keyBindings[4] | keyBindings[5])) != 0) {
                                toggleOption();
                            }
                            break;
                        default:
                            renderChoices(false);
                    }

                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[6]) != 0) {
                            switch(inputMode) {
                                case 2:
                                    if (!twoHumans) {
                                        mode = 3;
                                        allowFire = false;
                                        activePlayer = 0;
                                        labelText[0] = "";
                                        labelText[1] = "";
                                        controllerIds[0] = -1;
                                        controllerIds[1] = 0;
                                        jumpToScreen(32);
                                        return;
                                    }
                                    mode = 2;
                                    allowFire = false;
                                    activePlayer = 0;
                                    labelText[0] = readStringEntry(369);
                                    labelText[1] = readStringEntry(370);
                                    controllerIds[0] = -1;
                                    controllerIds[1] = -1;
                                    jumpToScreen(32);
                                    return;
                                case 3:
                                    activePlayer = 1;
                                    selectSide(9);
                                    choiceIdx = choiceOrder[choicePos];
                                    // Choices 12 and up also select side (choiceIdx - 12) for
                                    // player 1 before player 0's side is chosen.
                                    if (choiceIdx >= 12) {
                                        selectSide(0 + (choiceIdx - 12));
                                    }

                                    activePlayer = 0;
                                    lastSide = 1;
                                    // Choice 16 gives player 0 side 9, and every other choice
                                    // gives side 0.
                                    selectSide(choiceIdx == 16 ? 9 : 0);
                                    if (canRetry) {
                                        lessonIndex = 0;
                                        nextScreen = 56;
                                    } else {
                                        nextScreen = 5;
                                    }

                                    releasePlayers();

                                    try {
                                        Thread.sleep(50L);
                                    } catch (Exception ignored) {
                                    }

                                    try {
                                        Thread.sleep(250L);
                                    } catch (Exception ignored) {
                                    }

                                    GameLogic.loadNext();
                                    return;
                                case 12:
                                    canRetry = false;
                                    lockMode = true;
                                    fireReady = false;
                                    lessonIndex = selectedIndex;
                                    activePlayer = 1;
                                    selectSide(9);
                                    nextScreen = 56;
                                    releasePlayers();

                                    try {
                                        Thread.sleep(50L);
                                    } catch (Exception ignored) {
                                    }

                                    try {
                                        Thread.sleep(250L);
                                    } catch (Exception ignored) {
                                    }

                                    // The slot's table row is set to 0 only while the next stage
                                    // loads, then marked -1 afterwards.
                                    slotData[selectedSlot][12] = 0;
                                    GameLogic.loadNext();
                                    slotData[selectedSlot][12] = -1;
                                    return;
                            }
                        }

                        if ((keyState & ~prevKeys & keyBindings[7]) != 0) {
                            if (inputMode == 7) {
                                saveProgress();
                                popScreen();
                                if (8 != GameLogic.previousScreen) {
                                    playSound(3, true);
                                }

                                return;
                            }

                            if (inputMode != 3 && inputMode != 12 && inputMode != 2) {
                                GameLogic.returnToMenu();
                                return;
                            }

                            GameLogic.returnToMenu();
                        }
                    }
                } else if (event == 0) {
                    switch(inputMode) {
                        case 2:
                            if (!twoHumans) {
                                mode = 3;
                                allowFire = false;
                                activePlayer = 0;
                                labelText[0] = "";
                                labelText[1] = "";
                                controllerIds[0] = -1;
                                controllerIds[1] = 0;
                                jumpToScreen(32);
                                return;
                            }
                            mode = 2;
                            allowFire = false;
                            activePlayer = 0;
                            labelText[0] = readStringEntry(369);
                            labelText[1] = readStringEntry(370);
                            controllerIds[0] = -1;
                            controllerIds[1] = -1;
                            jumpToScreen(32);
                            return;
                        case 3:
                            choiceIdx = 0;
                            choicePos = 0;
                            choiceCount = 0;
                            initChoices(10);

                            int unlocked = slotData[selectedSlot][13];
                            // Each set bit i of the unlock mask adds choice i to choiceOrder, in
                            // ascending order. For example, a mask of 0b1011 gives the order 0, 1,
                            // 3.
                            for(int choice = 0; choice < choiceTable.length; ++choice) {
                                if ((unlocked & 1 << choice) != 0) {
                                    choiceOrder[choiceCount++] = (byte)choice;
                                }
                            }
                            break;
                        case 7:
                            initChoices(3);
                            int slot = 0;
                            break;
                        case 12:
                            initChoices(8);
                            break;
                        default:
                            break;
                    }

                    requestRepaint(true);
                    if (inputMode != 7) {
                    }

                    setPointerPos(338, 340);
                } else if (event == 2) {
                    switch(inputMode) {
                        case 3:
                            cardIdx = 4;
                            canScrollUp = false;
                            canScrollDown = false;
                        case 7:
                            int slot = 0;
                            break;
                        default:
                            break;
                    }

                    restoreSoftkeys();
                }
                break;
            case 40:
                if (event == 1) {
                    if (accepted) {
                        // Log entries tagged 1 or 2 first slide the panel to side 1 or 0 through
                        // screen 65, then come back here.
                        if (logValues[logLevel] == 1 && phase != 1) {
                            phase = 1;
                            pushScreen(65);
                            return;
                        }

                        if (logValues[logLevel] == 2 && phase != 0) {
                            phase = 0;
                            pushScreen(65);
                            return;
                        }

                        if (logPending) {
                            logPending = false;
                            setPointerPos(-1, 343);
                            showLogEntry(logKeys[logLevel], logValues[logLevel]);
                            openLogEntry();
                        }

                        if ((keyState & ~prevKeys & keyBindings[2]) != 0) {
                            scrollBack();
                            return;
                        }

                        if (GameLogic.isKeyPressed(keyBindings[6])) {
                            // The dialog can close only when the last page is visible, within 4
                            // lines of the end. Otherwise fire scrolls forward.
                            if (messageWidth + 4 >= lineCount) {
                                requestRepaint(true);
                                if (fireReady) {
                                    fireReady = false;
                                    canRetry = false;
                                    resetRoundState();
                                    // Screen 89 as a target means leave to the main menu instead
                                    // of jumping.
                                    if (nextScreen == 89) {
                                        GameLogic.returnToMenu();
                                    } else {
                                        jumpToScreen(nextScreen);
                                    }

                                    return;
                                }

                                if (previousScreenId() == 9) {
                                    showAimGuide(true, false);
                                }

                                popScreen();
                                return;
                            }

                            scrollForward();
                            return;
                        }

                        if (GameLogic.isKeyPressed(keyBindings[3]) && messageWidth + 4 < lineCount) {
                            scrollForward();
                        }
                    }
                } else if (event == 0) {
                    logPending = true;
                    logLevel = logPick();
                } else if (event == 2) {
                    logLevel = -1;
                    closeLog();
                    pausePressed = false;
                }
                break;
            case 41:
                if (event == 0) {
                    linkOpened = false;
                }
                break;
            case 43:
                if (event == 1) {
                    showHint(bonusTable[bonusIndex], 1, true);
                    dialogActor.update();
                    if (bonusTable[bonusIndex] == -1 && hintType != 2) {
                        hintType = 2;
                        pauseFor(500L);
                    } else if (cueTicks > 3 && hintType == 0) {
                        hintType = 1;
                    }

                    paintScreen();
                    // Fire is taken only after the bonus table reaches its -1 end marker. A
                    // colliding cue ball is moved to the position from applyVector instead of
                    // being placed.
                    if (accepted && bonusTable[bonusIndex] == -1 && isFireHeld()) {
                        if (!Actor.isColliding(cueBall)) {
                            if (!doneFlag) {
                                doneFlag = true;
                                nextScreen = -1;
                                setVectorXY(cueBall.renderPos, cueBall.posX, cueBall.posY);
                                cueBall.moveTo(cueStartPos[0], cueStartPos[1]);
                                pushScreen(58);
                            } else {
                                cueStick.setAnimation(0);
                                playSound(23, false);
                                fadeOut = true;
                                dragStartY = dragStartX;
                                popScreen();
                            }
                        } else {
                            int[] freePos;
                            applyVector(freePos = makeVector(0, 0));
                            cueBall.moveTo(freePos[0], freePos[1]);
                        }
                    }
                } else if (event == 0) {
                    dialogActor.setAnimation(0);
                    setPointerPos(-1, 344);
                    cueBall.hidden = false;
                    cueBall.pocketed = false;
                    cueBall.velocityX = 0;
                    cueBall.velocityY = 0;
                    cueBall.setAnimation(5);
                    cueBall.layer = 3;
                    // The start position is saved before a CPU turn moves the ball to the fixed
                    // start spot.
                    setVectorXY(cueStartPos, cueBall.posX, cueBall.posY);
                    if (cpuMode) {
                        cueBall.posX = 1228800;
                        cueBall.posY = -4177920;
                    }

                    redrawAll = true;
                    bonusIndex = 0;
                    bonusTable[0] = 0;
                    showHint(0, 0, false);
                    hintType = 0;
                    hintShown = true;
                } else if (event == 2) {
                    dialogActor.update();
                    if (busy) {
                        busy = false;
                        requestRepaint(true);
                    }

                    dialogActor.setActive(true);
                    cueStick.hidden = true;
                    hintShown = false;
                    cueTicks = 0;
                    refreshMenu();
                    doneFlag = true;
                }
                break;
            case 44:
                if (event == 1) {
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    showHint(bonusTable[bonusIndex], 1, true);
                    if (resumeWait) {
                        resumeWait = false;
                        hintShown = true;
                        dialogActor.setActive(true);
                    }

                    dialogActor.update();
                    if (bonusTable[bonusIndex] == -1 && hintType != 2) {
                        hintType = 2;
                        pauseFor(500L);
                    } else if (cueTicks >= 3 && hintType == 0) {
                        hintType = 1;
                    }

                    if (accepted) {
                        // Without fading, back or pause open the pause menu. The pause flag opens
                        // it even while fading.
                        if (!fading && (keyState & ~prevKeys & keyBindings[1]) != 0 || pausePressed) {
                            resumeWait = true;
                            hintShown = false;
                            cueTicks = 0;
                            dialogActor.setActive(false);
                            pushScreen(26);
                            return;
                        }

                        // A remote player's shot is taken once the hint sequence ends, fire is
                        // held, and the scores have settled.
                        if (bonusTable[bonusIndex] == -1 && isFireHeld() && scoresSettled()) {
                            guideVisible[activePlayer] = true;
                            fadeOut = true;
                            dragStartY = dragStartX;
                            popScreen();
                            return;
                        }
                    }
                } else if (event == 0) {
                    fading = false;
                    setPointerPos(-1, 344);
                    resumeWait = false;
                    bonusIndex = 0;
                    bonusTable[0] = 0;
                    showHint(0, 0, false);
                    dialogActor.update();
                    dialogActor.setActive(true);
                    hintType = 0;
                    hintShown = true;
                } else if (event == 2) {
                    hintShown = false;
                    requestRepaint(true);
                    cueTicks = 0;
                    refreshMenu();
                }
                break;
            case 52:
                if (event == 1) {
                    updateResults();
                } else if (event == 0) {
                    resultRows[0] = 0;
                    resetOptions();
                    resultX = layoutEdge(4, 40, 0);
                    resultY = layoutEdge(5, 40, 0);
                    resultWidth = layoutEdge(6, 40, 0);
                    resultHeight = layoutEdge(7, 40, 0);
                    rowHeight = layoutEdge(7, 41, 1);
                    tableX = layoutEdge(4, 41, 0);
                    tableY = layoutEdge(5, 41, 0);
                    tableWidth = layoutEdge(6, 41, 0);
                    tableHeight = layoutEdge(7, 41, 0);
                    tableSpan = 5 * (rowHeight + 3);
                    tableTop = resultY - tableSpan;
                    if (creditsFromIntro) {
                        setPointerPos(-1, 343);
                    } else {
                        setPointerPos(338, -1);
                    }

                    resultsDone = false;
                    updateResults();
                    pauseFor(500L);
                } else if (event == 2) {
                    refreshMenu();
                }
                break;
            case 53:
                if (event == 1) {
                    if (!accepted) {
                        return;
                    }

                    int dir = 0;
                    if ((keyState & ~prevKeys & keyBindings[2]) != 0) {
                        dir = -1;
                    }
                    if ((keyState & ~prevKeys & keyBindings[3]) != 0) {
                        dir = 1;
                    }
                    if (dir != 0) {
                        slotCursor += dir;
                        // The cursor wraps over the three profile slots, 0 to 2.
                        if (slotCursor > 2) {
                            slotCursor = 0;
                        } else if (slotCursor < 0) {
                            slotCursor = 2;
                        }
                        confirmSel = false;
                        // The right soft key is hidden when all slots are full. It offers a
                        // different action for existing profiles than for new ones.
                        if (slotsFull()) {
                            setPointerPos(338, -1);
                        } else if (!isNewProfile(slotCursor)) {
                            setPointerPos(338, 343);
                        } else {
                            setPointerPos(338, 340);
                        }
                        requestRepaint(true);
                        return;
                    } else if ((keyState & ~prevKeys & keyBindings[23]) != 0 && !isNewProfile(slotCursor)) {
                        selectedSlot = slotCursor;
                        dialogIndex = 146;
                        dialogText = readStringEntry(146);
                        dialogSpeed = screenStack[stackTop];
                        pushScreen(28);
                        requestRepaint(true);
                        return;
                    } else if ((keyState & ~prevKeys & keyBindings[6]) != 0) {
                        if (slotsFull()) {
                            return;
                        } else {
                            selectedSlot = slotCursor;
                            if (confirmSel) {
                                selectedSlot = slotCursor;
                                dialogIndex = 146;
                                dialogText = readStringEntry(146);
                                dialogSpeed = screenStack[stackTop];
                                pushScreen(28);
                                return;
                            } else {
                                if (!isNewProfile(slotCursor)) {
                                    releasePlayers();

                                    try {
                                        Thread.sleep(50L);
                                    } catch (Exception ignored) {
                                    }

                                    try {
                                        Thread.sleep(250L);
                                    } catch (Exception ignored) {
                                    }

                                    loadProfile(slotCursor);
                                    if (GameLogic.skipIntro) {
                                        GameLogic.returnToMenu();
                                        GameLogic.skipIntro = false;
                                    } else {
                                        GameLogic.enterHub();
                                    }

                                    return;
                                }

                                // An empty slot is cleared and loaded fresh, then marked for a
                                // default name on the character screen.
                                deleteProfile(slotCursor);
                                loadProfile(slotCursor);
                                pendingRename = true;
                                replaceScreen(32);
                                return;
                            }
                        }
                    } else if ((keyState & ~prevKeys & keyBindings[7]) != 0) {
                        GameLogic.returnToMenu();
                        return;
                    }
                } else if (event == 0) {
                    setSlotState(9, 4, 0, 193);
                    GameLogic.showHeader(193, 0, 0, 17, 0);
                    // The cursor starts at the last selected slot, or at 0 when none is selected.
                    slotCursor = selectedSlot >= 0 ? selectedSlot : 0;
                    confirmSel = false;
                    activePlayer = 0;

                    for(int slot = 0; slot < 3; ++slot) {
                        loadSlotPreview(slot);
                    }

                    setPointerPos(338, 340);
                    requestRepaint(true);
                } else if (event == 2) {
                    requestRepaint(true);
                }
                break;
            case 55:
                if (event == 1) {
                    if (pausePressed) {
                        pausePressed = false;
                        frameDelta = 0;
                    }

                    if (accepted && !comboActive) {
                        popScreen();
                        return;
                    }
                } else if (event == 0) {
                    showMessage();
                } else if (event == 2) {
                    if (comboSprite != null) {
                        comboActive = false;
                    }

                    messageShown = false;
                    turnScores[0] = 0;
                    turnScores[1] = 0;
                    // This check runs after both scores are already 0, so it changes nothing
                    // further.
                    if (cancelType == 6) {
                        turnScores[1 - activePlayer] = 0;
                    }

                    for(int msg = 0; msg < messages.length; ++msg) {
                        if (messages[msg] != null) {
                            messages[msg] = null;
                        }
                    }

                    requestRepaint(true);
                }
                break;
            case 56:
                if (event == 1) {
                    // The first lesson asks for the difficulty only while retryCount is 0.
                    // Choosing either answer sets it to 1 or -1, so the prompt does not come back.
                    if (lessonIndex == 0 && canRetry && retryCount == 0) {
                        applyDifficulty();
                        dialogIndex = 407;
                        dialogText = readStringEntry(407);
                        dialogSpeed = screenStack[stackTop];
                        pushScreen(28);
                        return;
                    }

                    boolean skipped = false;
                    // A retryCount of -1 means the lessons were skipped, so the code jumps
                    // straight to the final chapter.
                    if (retryCount == -1) {
                        skipped = true;
                    }

                    if (!isPointerActive(0) && chapter == 1 && phase == activePlayer) {
                        if (gameType == 12 && chapter != 3) {
                            setPointerPos(338, 344);
                        } else if (chapter != 3) {
                            setPointerPos(350, 344);
                        } else {
                            setPointerPos(-1, 344);
                        }
                    }

                    if (accepted) {
                        if (!skipped) {
                            if (!isLogEmpty()) {
                                pushScreen(40);
                                return;
                            }

                            if (phase != activePlayer && chapter != 3) {
                                phase = activePlayer;
                                pushScreen(65);
                                return;
                            }
                        } else {
                            chapter = 3;
                        }

                        switch(chapter) {
                            case 0:
                                shotSettled = false;
                                chapter = 1;
                                pushScreen(9);
                                break;
                            case 1:
                                chapter = 3;
                                pushScreen(18);
                                break;
                            case 2:
                            default:
                                break;
                            case 3:
                                if (cursorState == 3) {
                                    dialogIndex = 147;
                                    dialogSpeed = screenStack[stackTop];
                                    dialogText = readStringEntry(147);
                                    pushScreen(28);
                                    return;
                                }

                                if (!skipped) {
                                    // Lessons advance up to index 5. The lock notice is queued
                                    // only once, guarded by lockMode.
                                    if (lessonIndex < 5) {
                                        ++lessonIndex;
                                        chapter = 0;
                                        replaceScreen(56);
                                        return;
                                    }

                                    if (!lockMode) {
                                        lockMode = true;
                                        queueLocalized(52, 0);
                                        pushScreen(40);
                                    }
                                }

                                saveProgress();
                                canRetry = false;
                                if (checkUnlocks()) {
                                    return;
                                }

                                inputMode = 12;
                                replaceScreen(38);
                        }
                    }
                } else if (event == 0) {
                    resetMenuFlags();
                } else if (event == 2) {
                    startMatch();
                    resetRoundState();
                }
                break;
            case 57:
                if (event == 1) {
                    if (accepted && (keyState & ~prevKeys & keyBindings[6]) != 0) {
                        popScreen();
                        return;
                    }
                } else if (event == 0) {
                    setPointerPos(-1, 343);
                    winAnimation.reset();
                    winAnimation.setFrame(0);
                    // Both turn scores are cleared whichever side won.
                    turnScores[1 - side] = 0;
                    turnScores[side] = 0;
                } else if (event == 2) {
                    turnScores[0] = 0;
                    turnScores[1] = 0;
                    introPending = true;
                    releasePlayers();
                }
                break;
            case 58:
                if (event == 1) {
                    if (resumeReplay) {
                        resumeReplay = false;
                        cueStick.setActive(true);
                        if (hintSuspended) {
                            hintSuspended = false;
                            hintShown = true;
                        }
                    }

                    paintScreen();
                    cueStick.update();
                    anchor.update();
                    // A bump during human play marks a foul to show later.
                    if (bumped && !cpuMode) {
                        foulShown = true;
                    }

                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[1]) != 0 || pausePressed) {
                            resumeReplay = true;
                            if (hintShown) {
                                hintSuspended = true;
                            }

                            hintShown = false;
                            pausePressed = false;
                            pushScreen(26);
                            return;
                        }

                        if (cueStick.hidden) {
                            popScreen();
                            return;
                        }

                        // Once the cue stick animation reaches 1 with a fire queued, the stored
                        // next screen is pushed, or, if it is -1, this screen is popped.
                        if (fireQueued && cueStick.getAnimation() == 1) {
                            if (nextScreen != -1) {
                                pushScreen(nextScreen);
                            } else {
                                popScreen();
                            }

                            return;
                        }

                        if (cueStick.getAnimation() == 1) {
                            anchor.setActive(true);
                        }
                    }
                } else if (event == 0) {
                    fireQueued = false;
                    actors[0].setAnimation(5);
                    cueStick.setAnimation(0);
                    cueStick.hidden = false;
                    cueStick.setActive(true);
                    dialogActor.setActive(false);
                    cheatEnabled = false;
                    redrawAll = true;
                    setPointerPos(-1, 344);
                    int slot = 0;
                    // The render position is nudged inward by 26624 on any edge where it lies
                    // within 26624 of the limits 212992..2260992 in x or 196608..4685824 in
                    // negated y.
                    if (anchor.renderPos[0] - 26624 < 212992) {
                        anchor.renderPos[0] += 26624;
                    }

                    if (anchor.renderPos[0] + 26624 > 2260992) {
                        anchor.renderPos[0] -= 26624;
                    }

                    if (-anchor.renderPos[1] + 26624 < 196608) {
                        anchor.renderPos[1] -= 26624;
                    }

                    if (-anchor.renderPos[1] - 26624 > 4685824) {
                        anchor.renderPos[1] += 26624;
                    }
                } else if (event == 2) {
                    anchor.setActive(true);
                    anchor.update();
                    cueStick.setActive(false);
                    showAimGuide(true, false);
                    if (screenStack[stackTop - 1] == 9 && mode != 5) {
                        cheatEnabled = true;
                        dialogActor.setActive(true);
                    }

                    requestRepaint(true);
                }
                break;
            case 60:
                if (event == 1) {
                    if (!accepted) {
                        return;
                    }

                    // This screen waits for a new fire press or a held fire key before going on.
                    if ((keyState & ~prevKeys & keyBindings[6]) == 0 && !isFireHeld()) {
                        return;
                    }

                    if (mode == 1) {
                        activePlayer = 1;
                        lastSide = 0;
                        nextScreen = 35;
                        GameLogic.loadMatch();
                        return;
                    }

                    // The player on a used second controller goes first, otherwise player 0 goes
                    // first.
                    if (controllerIds[1] != -1) {
                        activePlayer = 1;
                        lastSide = 0;
                    } else {
                        activePlayer = 0;
                        lastSide = 1;
                    }

                    awaitingInput = true;
                    nextScreen = 3;
                    GameLogic.loadMatch();
                    return;
                } else if (event == 0) {
                    setPointerPos(-1, 343);
                    showMatchResult();
                    requestRepaint(true);
                    releasePlayers();
                    playSoundIfEnabled(2, true);
                    pauseFor(8000L);
                } else if (event == 2) {
                    turnScores[0] = 0;
                    turnScores[1] = 0;
                    labelVisible[0] = false;
                    labelVisible[1] = false;
                    overlayEffect.flags |= 262144;
                    GameLogic.matchRunning = false;
                    // The stage highlights for both chosen profiles are cleared when the result
                    // screen is left.
                    stageHighlight[lastProfileSlot[0]] = false;
                    stageHighlight[lastProfileSlot[1]] = false;
                    refreshMenu();
                    requestRepaint(true);
                    if (gameType == 1) {
                        saveProfile(selectedSlot);
                        saveProgress();
                    }
                }
                break;
            case 61:
                if (event == 1) {
                    if (isFireHeld() || (keyState & ~prevKeys) != 0 || mode == 4 || mode == 5) {
                        resultSeen = true;
                        if (mode != 4) {
                            comboActive = false;
                        }
                    }

                    // This flag bit is set when screen 60 is left. While it is clear, pending log
                    // entries and the intro screen take priority.
                    if ((overlayEffect.flags & 262144) == 0) {
                        if (!isLogEmpty()) {
                            pushScreen(40);
                            return;
                        }

                        if (!introPending && mode == 1) {
                            pushScreen(57);
                            return;
                        }
                    }

                    if (accepted && ((keyState & ~prevKeys) != 0 || resultSeen)) {
                        if (1 == mode) {
                            // In mode 1, the chosen amount is taken from the slot's cash and saved
                            // once, and bonusBase is reset so it is not taken twice.
                            slotData[selectedSlot][3] -= bonusBase;
                            saveProfile(selectedSlot);
                            bonusBase = 0;
                        }

                        if (!canRetry && gameType == 1) {
                            if (mode == 4) {
                                dialogIndex = 143;
                                dialogText = formatWithNumber(readStringEntry(142), getUpgradeValue(cardIdx - 1), false);
                            } else {
                                dialogIndex = 143;
                                dialogText = readStringEntry(143);
                            }
                        } else if (mode == 4 || mode == 5) {
                            dialogIndex = 143;
                            dialogText = readStringEntry(143);
                        } else {
                            dialogIndex = 147;
                            dialogText = readStringEntry(147);
                        }

                        dialogSpeed = screenStack[stackTop];
                        pushScreen(28);
                    }
                } else if (event == 0) {
                    setPointerPos(-1, 343);

                    try {
                        Thread.sleep(50L);
                    } catch (Exception ignored) {
                    }

                    switch(mode) {
                        case 4:
                        case 5:
                            break;
                        default:
                            playSoundIfEnabled(1, true);
                    }

                    requestRepaint(true);
                    showGameOver();
                } else if (event == 2) {
                    if (gameType == 1) {
                        saveProfile(selectedSlot);
                    }

                    for(int msg = 0; msg < messages.length; ++msg) {
                        if (messages[msg] != null) {
                            messages[msg] = null;
                        }
                    }

                    messageShown = false;
                    resetRoundState();
                    refreshMenu();
                }
                break;
            case 63:
                if (event == 1) {
                    if (accepted && !comboActive) {
                        replaceScreen(5);
                        return;
                    }
                } else if (event == 0) {
                    setPointerPos(-1, -1);
                    requestRepaint(true);
                    comboTimer = 255;
                    pauseFor(2000L);
                    cancelType = 5;
                    playSound(6, true);
                    comboActive = true;
                } else if (event == 2) {
                    comboActive = false;
                    requestRepaint(true);
                    refreshMenu();
                }
                break;
            case 64:
                if (event == 1) {
                    if (accepted && (keyState & ~prevKeys & keyBindings[6]) != 0) {
                        if (showPendingUnlock()) {
                            return;
                        }

                        // Without the alternate path the main menu opens. Otherwise the next stage
                        // loads, and the flag is cleared either way.
                        if (!altPath) {
                            jumpToScreen(76);
                        } else {
                            layoutButtons();
                            GameLogic.loadNext();
                        }

                        altPath = false;
                        return;
                    }
                } else if (event == 0) {
                    setPointerPos(-1, 343);
                    GameLogic.showHeader(372, 0, 0, 0, 0);
                    requestRepaint(true);
                    drawTitleScreen(backBuffer);
                    saveProgress();
                } else if (event == 2) {
                    pausePressed = false;
                    requestRepaint(true);
                }
                break;
            case 65:
                pausePressed = false;
                dialogActor.update();
                if (event == 0) {
                    setPointerPos(-1, -1);
                    // The hint for a remote opponent appears only when a ball has been pocketed.
                    // When flagBits % 4 is 0, a text is chosen from 7 entries by flagBits % 7.
                    if (cursorState == 0 && controllerIds[activePlayer] != -1 && (pocketedCounts[0] != 0 || pocketedCounts[1] != 0)) {
                        if ((flagBits % 4) == 0) {
                            hintText = readStringEntry(439 + (flagBits % 7));
                            effectActive = true;
                        } else {
                            hintShown = true;
                        }
                    }
                }
                if (event == 1) {
                    boolean arrived = false;
                    if (GameLogic.tick()) {
                        if (phase == 0) {
                            // The panel slides 24 per tick and clamps at 90 or 0, so it arrives
                            // after 4 ticks. The screen pops only after arriving and when logic is
                            // idle.
                            offsetX += 24;
                            if (offsetX >= 90) {
                                offsetX = 90;
                                arrived = true;
                            }
                        } else {
                            offsetX -= 24;
                            if (offsetX <= 0) {
                                offsetX = 0;
                                arrived = true;
                            }
                        }

                        // pauseFor runs between the two hintType writes, so hintType is 1 when
                        // this returns.
                        if (controllerIds[activePlayer] != -1) {
                            hintType = 0;
                            pauseFor(500L);
                            hintType = 1;
                        }

                        for(Actor actor = actorHead; actor != null; actor = actor.next) {
                            if (!actor.hidden) {
                                actor.update();
                            }
                        }
                    }

                    updateCamera();
                    requestRepaint(true);
                    if (accepted && arrived && !GameLogic.busy) {
                        popScreen();
                        return;
                    }
                } else if (event == 2) {
                    if (controllerIds[activePlayer] != -1) {
                        hintShown = false;
                    }
                }
                break;
            case 66:
                if (event == 1) {
                    if (accepted) {
                        updateCredits();
                    }
                } else if (event == 0) {
                    // The credits stage uses the first entry of the slot's stage table.
                    queueItem(GameLogic.stageTables[slotData[selectedSlot][12]][0]);
                    loadResource(1061);
                    selectTable(4);
                    loadResource(1040);
                    resetTimers();
                    updateStage(9, false);
                    releasePlayers();
                    playSoundIfEnabled(0, true);
                    creditsLeft = layoutEdge(4, 43, 0);
                    creditsRight = creditsLeft + layoutEdge(6, 43, 0);
                    creditsTop = layoutEdge(5, 43, 0);
                    setSlotState(12, 43, 0, 0);
                    int upperEdge;
                    // The lower scroller starts at the upper edge plus the layout height.
                    int lowerEdge = (upperEdge = layoutEdge(5, 43, 1)) + layoutEdge(7, 43, 1);
                    upperScroller.setBounds(0, upperEdge);
                    lowerScroller.setBounds(0, lowerEdge);
                    setPointerPos(-1, -1);
                } else if (event == 2) {
                    unloadResources(1061);
                }
                break;
            case 67:
                if (event == 1) {
                    if (accepted && (keyState & ~prevKeys & keyBindings[6]) != 0) {
                        // When saving is possible, progress is saved and the title screen follows.
                        if (canSaveHere()) {
                            saveProgress();
                            replaceScreen(64);
                        } else {
                            if (showPendingUnlock()) {
                                return;
                            }

                            jumpToScreen(76);
                        }
                        return;
                    }
                } else if (event == 0) {
                    setPointerPos(-1, 343);
                    requestRepaint(true);
                    drawProfileCard(backBuffer, selectedSlot, mode);
                } else if (event == 2) {
                    requestRepaint(true);
                }
                break;
            case 68:
                if (event == 1) {
                    if (accepted && ((keyState & ~prevKeys) != 0 || isFireHeld())) {
                        GameLogic.finishIntro();
                    }
                } else if (event == 0) {
                    pauseFor(3000L);
                    requestRepaint(true);
                    setPointerPos(-1, 343);
                    logLevel = logPick();
                    showLogEntry(logKeys[logLevel], logValues[logLevel]);
                    openLogEntry();
                } else if (event == 2) {
                    refreshMenu();
                    closeLog();
                    logLevel = -1;
                    requestRepaint(true);
                }
                break;
            case 69:
                if (event == 1) {
                    // The page-arrow slot states are switched off at the first and last page and
                    // back on when moving away from them.
                    if (pageCount > 1) {
                        if (pageIndex == pageCount - 1) {
                            setSlotState(2, 35, 201, 0);
                        }

                        if (pageIndex == 0) {
                            setSlotState(2, 35, 200, 0);
                        }
                    }

                    if (accepted) {
                        if ((keyState & ~prevKeys & (keyBindings[3] | keyBindings[3])) != 0) {
                            if (pageIndex < pageCount - 1) {
                                ++pageIndex;
                                if (pageCount > 1 && pageIndex != 0) {
                                    setSlotState(2, 35, 200, 1);
                                }
                            }
                        }

                        if ((keyState & ~prevKeys & (keyBindings[2] | keyBindings[2])) != 0) {
                            if (pageIndex > 0) {
                                --pageIndex;
                                if (pageCount > 1 && pageIndex != pageCount - 1) {
                                    setSlotState(2, 35, 201, 1);
                                }
                            }
                        }

                        requestRepaint(true);
                        if (panelMode != 2) {
                            fonts[5].drawWrapped(backBuffer, helpText, lineBreaks, clipX, clipY, pageIndex * pageStep, pageStep, 20);
                        }

                        if (!helpLocked && (keyState & ~prevKeys & keyBindings[7]) != 0) {
                            popScreen();
                            return;
                        }
                    }
                } else if (event == 0) {
                    GameLogic.showHeader(helpTitleId, 0, 0, 0, 0);
                    if (helpLocked) {
                        setPointerPos(-1, 343);
                    } else {
                        setPointerPos(338, -1);
                    }

                    fonts[5].setLineSpacing(5);
                    fonts[5].setExtraSpacing(0);
                    clipX = layoutEdge(4, 35, layoutVariant);
                    clipY = layoutEdge(5, 35, layoutVariant);
                    clipWidth = layoutEdge(6, 35, layoutVariant);
                    clipHeight = layoutEdge(7, 35, layoutVariant);
                    // pageStep is the number of wrapped lines that fit in the clip height.
                    pageStep = clipHeight / (fonts[5].getLineSpacing() + fonts[5].getHeight());
                    lineBreaks = fonts[5].wrapLines(helpText, clipWidth, 0);
                    // This is a ceiling division. For example, 23 lines at 10 per page gives 3
                    // pages.
                    pageCount = lineBreaks[0] / pageStep;
                    if (lineBreaks[0] % pageStep != 0) {
                        ++pageCount;
                    }

                    if (pageCount > 1) {
                        setSlotState(2, 35, 201, 1);
                    }

                    pageIndex = 0;
                    drawTextPanel(backBuffer);
                    if (panelMode != 2) {
                        fonts[5].drawWrapped(backBuffer, helpText, lineBreaks, clipX, clipY, pageIndex * pageStep, pageStep, 20);
                    }
                } else if (event == 2) {
                    lineBreaks = null;
                    helpText = null;
                    clearPointer(0);
                    setSlotState(2, 35, 200, 0);
                    setSlotState(2, 35, 201, 0);
                }
                break;
            case 95:
                if (event == 1 && (keyState & ~prevKeys & keyBindings[6]) != 0) {
                    replaceScreen(promptTextY);
                }
                if (event == 0) {
                    // The prompt screen always continues to the screen stored in promptTextY.
                    holdTime[0] = 343;
                    itemFlags[1] = false;
                    itemFlags[0] = true;
                    requestRepaint(true);
                }
                return;
            case 70:
                if (event == 1) {
                    if (accepted) {
                        if (helpText != null) {
                            helpLocked = false;
                            panelMode = 3;
                            pushScreen(69);
                        } else {
                            replaceScreen(29);
                        }
                    }
                } else if (event == 0) {
                    clearPanels();

                    helpText = null;
                    bannerActive = false;
                    switch(modeIndex) {
                        case 0:
                            helpTitle = readStringEntry(159);
                            helpTitleId = 159;
                            helpText = readStringEntry(163);
                            break;
                        case 1:
                            if (gameType != 9 && gameType != 12) {
                                if (mode == 4) {
                                    helpTitle = readStringEntry(210 + choiceIdx);
                                    helpTitleId = 210 + choiceIdx;
                                    helpText = readStringEntry(243 + choiceIdx);
                                } else {
                                    helpTitle = readStringEntry(319);
                                    helpTitleId = 319;
                                    helpText = readStringEntry(320);
                                }
                            } else {
                                helpTitle = readStringEntry(319);
                                helpTitleId = 319;
                                helpText = readStringEntry(320);
                            }
                            break;
                        case 2:
                            helpTitle = readStringEntry(161);
                            helpTitleId = 161;
                            helpText = readStringEntry(305);
                    }

                    setSlotState(2, 35, 200, 0);
                    setSlotState(2, 35, 201, 0);
                    requestRepaint(true);
                } else if (event == 2) {
                    if (!keepMenu) {
                        restoreHud();
                    }

                    if (gameType != 9 && gameType != 12) {
                        // Any paused shot stage turns the overlay off when help is closed.
                        if (phaseId == 3 || resumeSettle || resumeStrike || resumeSettle || cannonFired || redrawPending || resumePlace || bossDefeated) {
                            cheatEnabled = false;
                        }

                        if (guideVisible[activePlayer]) {
                            guideVisible[activePlayer] = false;
                        }

                        // Mode 4 with a free ball available hides the free-ball marker again.
                        if (hasFreeBall() && mode == 4) {
                            freeBallShown = false;
                        }

                        if (cannonFired || resumePlace) {
                            dialogActor.setActive(false);
                        }
                    }

                    if (redrawPending) {
                        bannerActive = true;
                    }
                }
                break;
            case 74:
                if (event == 1) {
                    updateIntro();
                    return;
                }

                if (event == 0) {
                    setPointerPos(-1, -1);
                    clipEnabled = false;
                    redrawAll = true;
                    menuVisible = false;
                    playSoundIfEnabled(3, true);
                    return;
                }

                if (event == 2) {
                    unloadResources(93);
                    return;
                }
                break;
            case 76:
                if (event == 0) {
                    selectedIndex = 0;
                    requestRepaint(true);
                    setPointerPos(345, 340);
                }
                if (event == 1 && accepted) {
                    updateMainMenu();
                }
                if (event == 2) {
                    return;
                }
                break;
            case 77:
                if (event == 0) {
                    selectedIndex = 0;
                    requestRepaint(true);
                    setPointerPos(338, 340);
                }

                if (event == 1) {
                    updateProfileMenu();
                }

                if (event == 2) {
                    GameLogic.saveProfileState(selectedSlot);
                    return;
                }
                break;
            case 78:
                if (event == 0) {
                    int firstEntry;
                    if ((firstEntry = GameLogic.firstScoreEntry()) == -1) {
                        footerTextId = 99;
                        promptTop = 108;
                        promptTextY = 77;
                        replaceScreen(95);
                        return;
                    }

                    // An empty selected entry falls back to the first score entry.
                    if (GameLogic.isEmptyEntry(GameLogic.selectedEntry)) {
                        GameLogic.selectedEntry = firstEntry;
                    }

                    // The page arrows are hidden when the selected entry is the last one.
                    if (GameLogic.selectedEntry == GameLogic.lastScoreEntry()) {
                        setSlotState(2, 28, 200, 0);
                        setSlotState(2, 28, 201, 0);
                    } else {
                        setSlotState(2, 28, 200, 1);
                        setSlotState(2, 28, 201, 1);
                    }

                    requestRepaint(true);
                }

                if (event == 1 && accepted) {
                    updateScoresMenu();
                    return;
                }
                break;
            case 79:
                if (event == 0) {
                    setPointerPos(338, -1);
                    lastInputTime = 1025;
                    GameLogic.upgradeSlot = slotData[selectedSlot][8];
                    // The stored upgrade slot is replaced by a valid one before display.
                    GameLogic.upgradeSlot = GameLogic.validUpgradeSlot();
                    requestRepaint(true);
                }

                if (event == 1) {
                    updateUpgradeMenu();
                    return;
                }
                break;
            case 80:
                if (event == 0) {
                    lastInputTime = 1025;
                    GameLogic.upgradeLevel = GameLogic.upgradeLevels[selectedSlot][GameLogic.upgradeSlot];
                    GameLogic.upgradeLevel = GameLogic.validUpgradeLevel();

                    // Below 20 cash a different note is shown on the upgrade detail.
                    if (slotData[selectedSlot][3] < 20) {
                        upgradeNote = readStringEntry(404);
                    } else {
                        upgradeNote = readStringEntry(403);
                    }

                    GameLogic.previewUpgrade(GameLogic.upgradeLevel);

                    for(int level = 0; level < 5; ++level) {
                        // The current upgrade level is drawn at 255 and the others at 100.
                        setSlotState(14, 39, level, level == GameLogic.upgradeLevel ? 255 : 100);
                    }

                    setPointerPos(338, -1);
                }

                if (event == 1 && accepted) {
                    updateUpgradeDetail();
                    return;
                }
                break;
            case 81:
                if (event == 0) {
                    GameLogic.openShop();
                }

                if (event == 1 && accepted) {
                    GameLogic.updateShop(accepted);
                }

                if (event == 2) {
                    GameLogic.closeShop();
                    return;
                }
                break;
            case 83:
                if (event == 0) {
                    GameLogic.openStats();
                }

                if (event == 1 && accepted) {
                    GameLogic.updateStats(accepted);
                    return;
                }
                break;
            case 84:
                if (event == 0) {
                    openOptions();
                }

                if (event != 1) {
                    break;
                }

                // Except on focus rows 8 and 21, options update with input enabled. On those rows
                // a key press on row 5 re-runs the update with input enabled.
                if (GameLogic.optionsFocus != 8 && GameLogic.optionsFocus != 21) {
                    updateOptions(true);
                    return;
                }

                updateOptions(false);
                if (optionsRow == 5 && (keyState & ~prevKeys) != 0) {
                    updateOptions(true);
                    return;
                }
                break;
            case 85:
                if (event == 0) {
                    playSound(4, true);
                    startTraining();
                }

                if (event == 1) {
                    GameLogic.updateTraining(accepted);
                }

                if (event == 2) {
                    releasePlayers();
                    GameLogic.closeTraining();
                    return;
                }
                break;
            case 86:
                if (event == 0) {
                    startChallenge();
                }

                if (event == 1) {
                    GameLogic.updateChallenge(accepted);
                }

                if (event == 2) {
                    releasePlayers();
                    GameLogic.closeChallenge();
                    return;
                }
                break;
            case 87:
                return;
            case 88:
                if (event == 1) {
                    int key = 0;
                    if (GameLogic.isKeyPressed(1)) {
                        key = 1;
                    } else if (GameLogic.isKeyPressed(2)) {
                        key = 2;
                    } else if (GameLogic.isKeyPressed(4)) {
                        key = 3;
                    } else if (GameLogic.isKeyPressed(8)) {
                        key = 4;
                    } else if (GameLogic.isKeyPressed(16)) {
                        key = 5;
                    } else if (GameLogic.isKeyPressed(32)) {
                        key = 6;
                    } else if (GameLogic.isKeyPressed(64)) {
                        key = 7;
                    } else if (GameLogic.isKeyPressed(128)) {
                        key = 8;
                    } else if (GameLogic.isKeyPressed(256)) {
                        key = 9;
                    } else if (GameLogic.isKeyPressed(512)) {
                        key = 10;
                    } else if (GameLogic.isKeyPressed(262144)) {
                        key = 23;
                    } else if (GameLogic.isKeyPressed(524288)) {
                        key = 24;
                    } else if (GameLogic.isKeyPressed(131072)) {
                        key = 21;
                    } else if (GameLogic.isKeyPressed(1048576)) {
                        key = 32;
                    } else if (GameLogic.isKeyPressed(keyBindings[7])) {
                        key = 26;
                    } else if (GameLogic.isKeyPressed(keyBindings[6])) {
                        key = 25;
                    }

                    int portalKey;
                    // A key code from AppConfig overrides the one read from the keypad.
                    if ((portalKey = AppConfig.readKey()) != 0) {
                        key = portalKey;
                    }

                    // When AppConfig finishes, the screen is replaced by 89 and the back buffer is
                    // cleared to black.
                    if (AppConfig.handleKey(key)) {
                        replaceScreen(89);
                        backBuffer.setColor(0);
                        backBuffer.setClip(0, 0, 240, 320);
                        backBuffer.fillRect(0, 0, 240, 320);
                    }

                    requestRepaint(true);
                } else if (event == 0) {
                    confirmLocked = true;
                    AppConfig.open(readStringEntry(326), 0);
                    saveProgress();
                }
                break;
            case 89:
                if (event == 1) {
                    GameLogic.updatePortal(accepted);
                }

                if (event == 0) {
                    GameLogic.openPortal();
                    menuOverlay = true;
                }

                if (event == 2) {
                    menuOverlay = false;
                    GameLogic.closePortal();
                }

                return;
            case 90:
                if (event == 1 && accepted) {
                    if (helpText != null) {
                        helpLocked = false;
                        panelMode = 3;
                        pushScreen(69);
                        return;
                    }

                    replaceScreen(GameLogic.returnScreen);
                    return;
                }

                if (event == 2) {
                    lineBreaks = null;
                }

                if (event == 0) {
                    loadLabels();
                    requestRepaint(true);
                    return;
                }
                break;
            case 91:
                if (event == 1) {
                    updateSettings(accepted);
                }

                if (event != 0) {
                    break;
                }

                setPointerPos(338, 339);
                settingsCursor = 0;
                settingsRowHeight = 20;
                // When opened from the pause screen (26), only 2 rows are shown instead of 4.
                if (stackTop > 0 && screenStack[stackTop - 1] == 26) {
                    settingsRows = 2;
                    settingsHeight = settingsRowHeight * (3 + settingsRows);
                    // The shift applies to the whole difference, centring the panel vertically on
                    // the 320-pixel screen. For example, 2 rows gives a height of 100 and a top of
                    // 110, and 4 rows gives 140 and 90.
                    settingsTop = 320 - settingsHeight >> 1;
                    return;
                }

                settingsRows = 4;
                settingsHeight = settingsRowHeight * (3 + settingsRows);
                settingsTop = 320 - settingsHeight >> 1;
                return;
            case 92:
                if (event == 0) {
                    GameLogic.openAbout();
                }
                break;
            case 93:
                if (event == 1) {
                    creditsFirstLine = (clipY - creditsScroll) / (fonts[5].getLineSpacing() + fonts[5].getHeight());
                    if (creditsFirstLine < 0) {
                        creditsFirstLine = 0;
                    }

                    if (creditsScroll > clipY + clipHeight) {
                        // When the text has scrolled past the bottom of the clip, it is shifted
                        // back by the full text height plus the clip height, so the credits loop.
                        creditsScroll = creditsScroll - clipHeight - creditsLines * (fonts[5].getLineSpacing() + fonts[5].getHeight());
                    }

                    // If the first visible line runs past the end, scrolling restarts from the
                    // bottom edge of the clip.
                    if (creditsFirstLine >= creditsLines) {
                        creditsScroll = clipY + clipHeight;
                        creditsFirstLine = (clipY - creditsScroll) / (fonts[5].getLineSpacing() + fonts[5].getHeight());
                        if (creditsFirstLine < 0) {
                            creditsFirstLine = 0;
                        }
                    }

                    if (!creditsFromIntro && GameLogic.isKeyPressed(keyBindings[7])) {
                        GameLogic.returnToMenu();
                    } else if (creditsFromIntro && GameLogic.isKeyPressed(keyBindings[6])) {
                        if (AppConfig.linkEnabled) {
                            footerTextId = 477;
                            promptTop = 478;
                            promptTextY = 88;
                            replaceScreen(95);
                        } else {
                            GameLogic.returnToMenu();
                        }
                    } else if (GameLogic.isKeyPressed(keyBindings[3])) {
                        // Pressing the opposite direction first stops the scroll. Further presses
                        // speed it up in steps of 2, to a top speed of 4 either way.
                        if (creditsSpeed > 0) {
                            creditsSpeed = 0;
                        } else if (creditsSpeed > -4) {
                            creditsSpeed -= 2;
                        }
                    } else if (GameLogic.isKeyPressed(keyBindings[2])) {
                        if (creditsSpeed < 0) {
                            creditsSpeed = 0;
                        } else if (creditsSpeed < 4) {
                            creditsSpeed += 2;
                        }
                    }

                    creditsScroll += creditsSpeed;
                }

                if (event == 2) {
                    creditsFromIntro = false;
                    creditsOffsets = null;
                }

                if (event == 0) {
                    creditsSpeed = -2;
                    clipX = layoutEdge(4, 35, layoutVariant);
                    clipY = layoutEdge(5, 35, layoutVariant);
                    clipWidth = layoutEdge(6, 35, layoutVariant);
                    clipHeight = layoutEdge(7, 35, layoutVariant);
                    helpTitle = readStringEntry(136);
                } else {
                    break;
                }

                // The credits always hold 167 lines, read from consecutive string entries starting
                // at 479.
                creditsLines = 167;
                creditsOffsets = new int[creditsLines];
                fonts[5].setLineSpacing(5);
                int rowStep = 5 + fonts[5].getHeight();
                // pageStep here counts rows from the top of the screen to the bottom of the clip,
                // not just rows inside the clip.
                pageStep = (clipHeight + clipY) / rowStep;
                int offsetAcc = 0;

                // Every credit line takes one row of height rowStep. Lines whose text is null keep
                // offset -1 but still take up their row.
                for(int line = 0; line < creditsLines; ++line) {
                    creditsOffsets[line] = -1;
                    String text;
                    if ((text = readStringEntry(479 + line)) == null) {
                        offsetAcc += rowStep;
                    } else {
                        creditsOffsets[line] = offsetAcc;
                        offsetAcc += rowStep;
                    }
                }

                creditsScroll = clipY + clipHeight;
                if (creditsFromIntro) {
                    setPointerPos(-1, 343);
                } else {
                    setPointerPos(338, -1);
                }

                setSlotState(2, 35, 200, 1);
                setSlotState(2, 35, 201, 1);
                requestRepaint(true);
                return;
            case 94:
                if (event == 0) {
                    GameLogic.openLanguage();
                }

                if (event == 2) {
                    GameLogic.closeLanguage();
                }

                if (event == 1) {
                    GameLogic.updateLanguage(accepted);
                    return;
                }
                break;
            case 196:
                if (event == 0) {
                    setSlotState(9, 4, 0, 131);
                    slotCursor = selectedSlot >= 0 ? selectedSlot : 0;
                    // The right soft key appears only for existing profiles.
                    int rightLabel = isNewProfile(slotCursor) ? -1 : 339;

                    for(int slot = 0; slot < 3; ++slot) {
                        loadSlotPreview(slot);
                    }

                    setPointerPos(338, rightLabel);
                    requestRepaint(true);
                    return;
                }

                if (event == 1 && accepted) {
                    int dir = 0;
                    if ((keyState & ~prevKeys & keyBindings[2]) != 0) {
                        dir = -1;
                    }
                    if ((keyState & ~prevKeys & keyBindings[3]) != 0) {
                        dir = 1;
                    }
                    if (dir != 0) {
                        slotCursor += dir;
                        if (slotCursor < 0) {
                            slotCursor = 2;
                        } else if (slotCursor > 2) {
                            slotCursor = 0;
                        }

                        confirmSel = false;
                        setPointerPos(338, isNewProfile(slotCursor) ? -1 : 339);
                        requestRepaint(true);
                        return;
                    }

                    if ((keyState & ~prevKeys & keyBindings[23]) != 0 && !isNewProfile(slotCursor)) {
                        selectedSlot = slotCursor;
                        dialogIndex = 146;
                        dialogText = readStringEntry(146);
                        dialogSpeed = screenStack[stackTop];
                        replaceScreen(28);
                        requestRepaint(true);
                        return;
                    }

                    // Only existing profiles can be chosen here, through confirmation dialog 472.
                    if ((keyState & ~prevKeys & keyBindings[6]) != 0) {
                        if (!isNewProfile(slotCursor)) {
                            dialogIndex = 472;
                            dialogText = readStringEntry(472);
                            dialogSpeed = screenStack[stackTop];
                            pushScreen(28);
                            requestRepaint(true);
                            selectedSlot = slotCursor;
                        }

                        return;
                    }

                    if ((keyState & ~prevKeys & keyBindings[7]) != 0) {
                        GameLogic.returnToMenu();
                        return;
                    }
                } else if (event == 2) {
                }
                break;
            case 197:
                if (event == 0) {
                    setSlotState(9, 4, 0, 131);
                    setPointerPos(338, -1);
                    return;
                } else if (event == 1 && accepted) {
                    if ((keyState & ~prevKeys & keyBindings[7]) != 0) {
                        GameLogic.returnToMenu();
                        return;
                    }
                } else if (event == 2) {
                }
                break;
            default:
                break;
        }

    }
}
