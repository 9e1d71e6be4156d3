import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable{

    static int globalState;
    static byte[][] dataTables;
    public static Player[] sounds = new Player[25];
    public static int currentSoundId;
    static int prevKeys;
    static int keyState;
    static int lastResult;
    static int initialResult;
    static int currentKey;
    static int heldKey;
    static int previousKey;
    static boolean keyFlag;
    static int[] keyBuffer = new int[16];
    static long lastKeyTime = -1L;
    static int[] primaryBuffer;
    static int[] secondaryBuffer;
    static Actor firstActor = null;
    static Actor secondActor = null;
    static int[] actorData = null;
    static int posX;
    static int posY;
    static int boundsX;
    static int boundsY;
    public static Sprite backgroundSprite;
    public static Sprite panelSprite;
    public static Sprite iconSprite;
    public static Sprite frameSprite;
    public static Sprite buttonSprite;
    public static int spriteFrame;
    public static Sprite arrowSprite;
    public static int startX;
    public static int startY;
    public static int pendingMode = -2;
    public static int menuIndex;
    public static int[] subScreens = new int[8];
    public static int subScreenIndex;
    static int stageIndex;
    static int[][] anchorPoints = new int[5][2];
    static boolean inBattle = false;
    static boolean menuLocked = false;
    static boolean introDone;
    static boolean actionLocked;
    static boolean firstRun = true;
    static int scrollX;
    static int scrollY;
    static int scrollSpeedX;
    static int scrollSpeedY;
    static int scrollTargetX;
    static int scrollTargetY;
    static int effectAlpha;
    static int effectFrame;
    static byte phaseId;
    static int dialogIndex;
    static int selectedSlot = -1;
    static boolean bumped;
    static int dragStartY;
    static Actor dialogActor;
    static Animation overlayEffect;
    static String[] labelTexts = new String[2];
    static int[][] cellPositions = new int[2][2];
    static boolean[] labelVisible = new boolean[2];
    static boolean[] itemFlags = new boolean[2];
    static boolean showExtra;
    static Sprite cursorSprite2;
    static int[][] boardPositions;
    static boolean hintShown;
    static boolean effectActive;
    static boolean confirmed;
    static Sprite cardPanel;
    static int selectedIndex;
    static Sprite comboSprite;
    static int comboTimer;
    static Animation finishEffect;
    static boolean comboActive;
    static int cancelType;
    static boolean messageShown;
    static boolean bannerActive;
    static boolean menuOverlay;
    static boolean tableViewActive;
    static int[] playerActions = new int[2];
    static int activePlayer;
    static int[] lastProfileSlot = new int[2];
    static Actor cursorActor;
    static Actor[] actors;
    static boolean statusActive;
    static long lastInputTime;
    static int offsetX = 90 - ((GameCanvas) null).activePlayer * 90;
    static int offsetY = 10;
    static String[] messages = new String[5];
    static boolean introPending = true;
    static Animation frameLayer;
    static boolean hudVisible;
    static boolean clipEnabled2;
    public static Sprite[] fonts;
    static int[] pixelBuffer;
    public static int pulseValue;
    public static int pulseStep = 1;
    static int[][] profiles = new int[3][16];
    public static boolean trailEffect;
    public static int gameCounter;
    static long pauseStart;
    static Sprite[] sprites;
    static int[] layerStates;
    static boolean[] layerVisible;
    static int[] layerAnchors;
    static int[][] layerPositions;
    static Sprite layerR;
    static boolean[] pressed;
    static int[][] buttonPositions;
    public static int[] itemIds;
    public static int currentSlot;
    static boolean roundStarted;
    static long roundStartTime;
    static int bufferX;
    static int bufferY;
    public static boolean running;
    boolean canvasReady;
    public static boolean hidden2;
    static Image frameBuffer; //offscreen image
    static Graphics backBuffer; //offscreen graphics
    volatile boolean rendering;
    static long now;
    long previousNow;
    static int frameDelta;
    static Random random;
    static boolean resourcesLoaded;
    static boolean standardPlatform;
    static long frameStart;
    public static short[] trailX;
    public static short[] trailY;
    static boolean overlayHudVisible;
    static int resumeDelay;
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    static Graphics targetGraphics;
    static int textOffset;
    static boolean resumePending;
    public static int pendingSound2;
    public static int recordedKey;
    public static int lastKeyPressed;
    public static int activeTarget;
    public static int[] startPosition;
    public static boolean gridVisible;
    static boolean infoActive;
    static int humanPlayer;
    boolean recordKeys = false;

    private static void startRound() {
        // The first call does all the work. Later calls return at once until something clears
        // roundStarted.
        if (roundStarted) {
            return;
        }
        showPrompt(-1, 344);
        roundStarted = true;
        dialogActor.visible = false;
        startX = startPosition[0];
        startY = startPosition[1];
        // step the actors until a pass changes nothing
        do {
            // The counter is cleared before each pass so the loop only sees changes made in that
            // pass. If stepAll kept changing something on every pass, this loop would never end.
            Actor.changeCount = 0;
            Actor.stepAll(50);
        } while (Actor.changeCount != 0);
        // The round timer starts only after the actors have come to rest, so the settling passes
        // are not counted toward the round.
        roundStartTime = now;
    }

    private static void cycleProfileSetting() {
        // Column 4 of the selected profile cycles 0, 1, 2, 3, 4 and then back to 0. This needs
        // selectedSlot to be a valid row, never the initial -1.
        int value = profiles[selectedSlot][4];
        if (++value > 4) {
            value = 0;
        }
        profiles[selectedSlot][4] = value;
    }

    private static int previousScreen() {
        // Slot 0 is the bottom of the screen stack, so it has no screen below it.
        if (currentSlot <= 0) {
            return -1;
        }
        return itemIds[currentSlot - 1];
    }

    /**
     * The leaving screen gets phase 2 while it is still on top. Only after its slot is cleared
     * does the screen underneath get phase 1. This needs currentSlot above 0, or the index goes to
     * -1.
     */
    public static void popScreen() {
        changeScreen(itemIds[currentSlot], 2, false);
        itemIds[currentSlot--] = -1;
        requestRedraw(true);
        changeScreen(itemIds[currentSlot], 1, false);
        System.gc();
        Thread.yield();
    }

    public static void clearScreens() {
        // Screens are left from the top down, and the base screen at slot 0 is left last. After
        // this, currentSlot is 0 but itemIds[0] still holds the old id.
        while (currentSlot > 0) {
            changeScreen(itemIds[currentSlot], 2, false);
            itemIds[currentSlot--] = -1;
        }
        changeScreen(itemIds[0], 2, false);
    }

    public static void resetScreens(int screenId) {
        while (currentSlot > 0) {
            changeScreen(itemIds[currentSlot], 2, false);
            itemIds[currentSlot--] = -1;
        }
        changeScreen(itemIds[0], 2, false);
        // The base screen id is replaced only after the old base has been told to leave.
        itemIds[0] = screenId;
        changeScreen(screenId, 0, false);
        System.gc();
        Thread.yield();
    }

    public static void pushScreen(int screenId) {
        // Nothing checks the stack size here, so pushing past the end of itemIds throws.
        currentSlot++;
        itemIds[currentSlot] = screenId;
        changeScreen(screenId, 0, false);
        System.gc();
        Thread.yield();
    }

    public static void replaceScreen(int screenId) {
        // The old top screen leaves before its slot is overwritten, and the stack depth stays the
        // same.
        changeScreen(itemIds[currentSlot], 2, false);
        itemIds[currentSlot] = screenId;
        changeScreen(screenId, 0, false);
        System.gc();
        Thread.yield();
    }

    public static void setSubScreen(int screenId) {
        // This overwrites the current sub-screen entry and does not push a new one. The new
        // sub-screen is entered with phase 0.
        subScreens[subScreenIndex] = screenId;
        enterSubScreen(screenId, 0);
        System.gc();
        Thread.yield();
    }

    public GameCanvas(){
        try {
            // Three slots of six bytes each are allocated before anything can load profiles into
            // them.
            GameLogic.slotBytes = new byte[3][6];
            random = new Random();
            ((Canvas) this).setFullScreenMode(true);
            Display.getDisplay(GloftSNCH.instance).setCurrent(this);
            fonts = new Sprite[17];
            detectPlatform();
            // resume creates the frame buffer and enters screen 0. It runs before the loop thread
            // starts, so the thread never sees an empty stack.
            resume();
            (new Thread(this)).start();
            // Saved data loads only after the loop thread is running. Any exception during setup
            // is swallowed, so a failure here leaves the canvas half set up with no error shown.
            loadResources();
        } catch (Exception e1) {
        }
    }

    private static void detectPlatform(){
        try {
            // The flag starts true and is cleared only on a platform that reports exactly
            // "jp-8.0", ignoring case. A missing property or an exception keeps it true.
            standardPlatform = true;
            String appVersion;
            if ((appVersion = System.getProperty("com.sonyericsson.java.platform")) != null
                    && "jp-8.0".equals(appVersion.toLowerCase())) {
                standardPlatform = false;
                // This pixel buffer is allocated only on that one platform.
                pixelBuffer = new int[48400];
            }
        }catch (Throwable e1){

        }
    }

    private static void loadResources(){
        resourcesLoaded = false;
        try {
            boolean settingsLoaded = loadSettings();
            for (int i = 0; i < 3; i++) {
                loadProfile(i);
            }
            // This is set only if settings and all three profiles loaded without throwing. A
            // profile is selected only when settings loaded and a slot was stored.
            resourcesLoaded = true;
            if (settingsLoaded && selectedSlot != -1) {
                selectProfile(selectedSlot);
            }
        } catch (Throwable e1) {
        }
    }

    public final void resume(){
        if(GloftSNCH.paused){
            Display.getDisplay(GloftSNCH.instance).setCurrent(this);
        }
        // The buffer and the base screen are created only once. Later resumes keep the current
        // screen stack.
        if(frameBuffer == null) {
            frameBuffer = Image.createImage(240, 320);
            backBuffer = frameBuffer.getGraphics();
            currentSlot = 0;
            itemIds[0] = 0;
            changeScreen(0, 0, false);
        }
        GloftSNCH.paused = false;
        canvasReady = true;
        ((Canvas)this).repaint();
    }

    public final void run(){
        try {
            while(running && GloftSNCH.instance != null){
                // A frame that is still being painted only gets a yield here. The rendering flag
                // set in paint is what actually stops two frames from overlapping.
                if(rendering)
                    Thread.yield();
                frameStart = System.currentTimeMillis();
                // The flag is set just before it is tested, so the repaint branch below is taken
                // on every pass of the loop.
                GloftSNCH.instance.destroyed = true;
               if(GloftSNCH.instance.destroyed){
                   if(GloftSNCH.paused){
                       try{
                           Thread.sleep(60L);
                       }catch (Exception e2){
                       }
                   }else{
                       ((Canvas)this).repaint();
                       // On screen 34 the repaint is only queued and the loop does not wait for it
                       // to finish.
                       if(itemIds[currentSlot] != 34)
                            ((Canvas)this).serviceRepaints();
                   }
               }
               // wait out the rest of the 90 ms frame
               long elapsed;
               do{
                   // The loop always runs at least one pass, so each frame takes at least one
                   // yield. If the clock steps backwards, elapsed goes negative and the loop ends
                   // at once instead of waiting for the clock to catch up.
                   elapsed = System.currentTimeMillis() - frameStart;
                   Thread.yield();
               }while(elapsed >= 0L && elapsed <90L);
            }
            if(GloftSNCH.instance != null)
                GloftSNCH.instance.destroyApp(true);
        } catch (Throwable e1) {
        }
    }

    private void drawWorld(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (inBattle && actors != null) {
            // keep the last four positions of the lead actor for its motion trail
            trailX[3] = trailX[2];
            trailY[3] = trailY[2];
            trailX[2] = trailX[1];
            trailY[2] = trailY[1];
            trailX[1] = trailX[0];
            trailY[1] = trailY[0];
            trailX[0] = (short) actors[0].x;
            trailY[0] = (short) actors[0].y;
            // Above this speed, the upper 16 bits of the speed are used as the trail's alpha. For
            // example, 0x00B00000 gives an alpha of 0xB0.
            if (trailEffect && actors[0].visible && actors[0].speed > 700000) {
                int alpha = actors[0].speed >> 16;
                setColorAlpha(g, alpha << 24 | 0xffff00);
                g.fillArc(trailX[0] - 2, trailY[0] - 2, 4, 4, 0, 360);
                g.drawLine(trailX[0], trailY[0], trailX[2], trailY[2]);
                g.drawLine(trailX[0] + 2, trailY[0] + 2, trailX[2], trailY[2]);
                g.drawLine(trailX[0] - 2, trailY[0] - 2, trailX[2], trailY[2]);
                g.drawLine(trailX[0] + 2, trailY[0] - 2, trailX[2], trailY[2]);
                g.drawLine(trailX[0] - 2, trailY[0] + 2, trailX[2], trailY[2]);
                setColorAlpha(g, alpha << 24 | 0xffff00);
                g.fillArc(trailX[1] - 2, trailY[1] - 2, 4, 4, 0, 360);
                g.drawLine(trailX[0] + 1, trailY[0] + 1, trailX[3], trailY[3]);
                g.drawLine(trailX[0] - 1, trailY[0] - 1, trailX[3], trailY[3]);
                g.drawLine(trailX[0] + 1, trailY[0] - 1, trailX[3], trailY[3]);
                g.drawLine(trailX[0] - 1, trailY[0] + 1, trailX[3], trailY[3]);
            }
        }
        drawBackground(g);
        if (gridVisible) {
            drawGrid(g);
        }
        g.setClip(0, 0, 240, 320);
        if (actors != null) {
            // Actors are drawn from the last one to the first, so actors[0] is drawn on top.
            for (int i = actors.length - 1; i >= 0; i--) {
                if (actors[i] != null && actors[i].visible) {
                    actors[i].draw(g);
                }
            }
        }
        if (cursorActor != null && cursorActor.visible) {
            if (itemIds[currentSlot] == 8 && bumped && !actionLocked && playerActions[activePlayer] == -1) {
                if (!menuLocked && (flagBits & 4) != 0) {
                    fonts[5].setPalette(0);
                    fonts[5].setSpacing(5);
                    String text = readStringEntry(323);
                    short[] lines = fonts[5].wrapText(text, 124, 300);
                    fonts[5].queueWrappedText(text, lines, 75 + offsetX, 180 + offsetY, 0, -1, 17);
                }
                int centerX = cursorActor.x + 10;
                int centerY = cursorActor.y + 8;
                // The arrow offset cycles from 0 to 4, changing once every four frames.
                int bounce = (flagBits >> 2) % 5;
                arrowSprite.drawFrame(g, 1, centerX, centerY - 14 - bounce, 0);
                arrowSprite.drawFrame(g, 2, centerX, centerY + 14 + bounce, 0);
                arrowSprite.drawFrame(g, 3, centerX - 14 - bounce, centerY, 0);
                arrowSprite.drawFrame(g, 4, centerX + 14 + bounce, centerY, 0);
            }
            cursorActor.drawCursor(g);
        }
        g.setClip(0, 0, 240, 320);
        if (inBattle) {
            drawHud(g);
        }
        if (overlayHudVisible && inBattle) {
            drawHudOverlay(g);
        }
    }

    //buffered image strategy...
    public final void paint(Graphics g3){
        try {
        // Codes -1 and -2 are pressed here at the start of the paint and released at the end of
        // it, so each one lasts exactly one frame.
        if (lastKeyPressed == -1 || lastKeyPressed == -2) {
            this.keyPressed(lastKeyPressed);
        }
        if (itemIds[currentSlot] == 84) {
            releasePlayers();
            MusicPlayer.currentPlayer = -1;
        }
        if (offscreenImage == null) {
            offscreenImage = Image.createImage(240, 320);
            offscreenGraphics = offscreenImage.getGraphics();
        }
        targetGraphics = g3;
        Graphics g = offscreenGraphics;
        // After showNotify, sound and input restart only after 30 painted frames, counted down
        // here.
        if (resumePending && --resumeDelay == 0) {
            resumePending = false;
            int screenId = itemIds[currentSlot];
            if (89 == screenId || 74 == screenId) {
                pendingSound2 = 3;
            }
            if (pendingSound2 != -1 && !menuLocked) {
                playSound(pendingSound2, true);
                pendingSound2 = -1;
            }
            lastKeyTime = -1L;
            lastResult = initialResult;
            keyState = 0;
            prevKeys = 0;
            currentKey = 0;
            heldKey = 0;
            // XOR of a value with itself is zero, so this clears keyState again.
            keyState ^= keyState;
            if (pauseStart != 0L) {
                // The pause start is moved forward by the time spent away, so timing measured from
                // it skips the hidden period.
                pauseStart = pauseStart - now + System.currentTimeMillis();
            }
            GloftSNCH.paused = false;
        }
        // The rendering flag keeps paint calls from overlapping. It is cleared again after the
        // drawing block, or early when screen 41 returns.
        if (!this.rendering && !GloftSNCH.paused) {
            System.gc();
            try {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                this.rendering = true;
                try {
                    updateTimer();
                    processInput(true);
                    changeScreen(itemIds[currentSlot], 1, true);
                    // Screen 41 stops the frame before anything is drawn, and the off-screen image
                    // is not copied to the display.
                    if (itemIds[currentSlot] == 41) {
                        this.rendering = false;
                        return;
                    }
                } catch (Exception e) {

                }
                updatePulse2();
                if (frameBuffer != null) {
                    if (clipEnabled2) {
                        g.setClip(5 + offsetX, 4 + offsetY, 141, 316);
                    }
                    g.drawImage(frameBuffer, bufferX, bufferY, 20);
                }
                try {
                    if (itemIds[currentSlot] == 84) {
                        paintLoadingBar(g);
                    }
                } catch (Exception e) {
                }
                g.setClip(0, 0, 240, 320);
                drawWorld(g);
                if (GameLogic.splashActive) {
                    paintSplashTransition(g);
                }
                if (hudVisible) {
                    drawScores(g);
                }
                for (int i = 1; i >= 0; i--) {
                    if (layerVisible[lastProfileSlot[i]]) {
                        g.setClip(0, 0, 240, 320);
                        sprites[lastProfileSlot[i]].drawFrame(g, layerStates[i], layerPositions[i][0], layerPositions[i][1], layerAnchors[i]);
                    }
                }
                if (GameLogic.overlayVisible) {
                    GameLogic.drawOverlay(g);
                }
                if (pressed[activePlayer]) {
                    int d;
                    // The button is revealed from the bottom, in proportion to dragStartY in
                    // 14-bit fixed point. For example, with d = 40 and dragStartY = 8192 (one
                    // half), n = 20, so the lower 20 rows are shown.
                    int n = (d = layerR.getFrameHeight(0)) - (dragStartY * d >> 14);
                    g.setClip(buttonPositions[activePlayer][0], buttonPositions[activePlayer][1] + n, 20, d - n);
                    layerR.drawFrame(g, activePlayer, buttonPositions[activePlayer][0], buttonPositions[activePlayer][1], 0);
                }
                if (infoActive) {
                    GameLogic.drawInfo(backBuffer);
                }
                if (confirmed) {
                    paintSummary(backBuffer);
                }
                if (GameLogic.effectsVisible) {
                    GameLogic.drawEffects(g);
                }
                if (GameLogic.effectSprites != null) {
                    for (int i = 0; i < 4; i++) {
                        if (GameLogic.effectVisible[i]) {
                            GameLogic.effectSprites[i].drawFrame(g, GameLogic.effectFrames[i], GameLogic.effectPositions[i][0], GameLogic.effectPositions[i][1], GameLogic.effectAnchors[i]);
                        }
                    }
                }
                if (cursorSprite2 != null && hudVisible) {
                    drawIcon(activeTarget, boardPositions[activePlayer][0], boardPositions[activePlayer][1], g);
                    drawIcon(activeTarget, boardPositions[1 - activePlayer][0], boardPositions[1 - activePlayer][1], g);
                }
                if (labelVisible[0]) {
                    g.setClip(0, 0, 240, 320);
                    fonts[5].setPalette(1);
                    fonts[5].drawString(g, labelTexts[0].toUpperCase(), cellPositions[0][0], cellPositions[0][1], 3);
                }
                if (labelVisible[1]) {
                    g.setClip(0, 0, 240, 320);
                    fonts[5].setPalette(1);
                    fonts[5].drawString(g, labelTexts[1].toUpperCase(), cellPositions[1][0], cellPositions[1][1], 3);
                }
                if (showExtra) {
                    drawLetterbox(g);
                }
                if (menuOverlay) {
                    drawItemList(g);
                }
                g.setClip(0, 0, 240, 320);
                if (dialogActor != null && dialogActor.visible) {
                    dialogActor.drawBubble(g);
                }
                switch (itemIds[currentSlot]) {
                    default:
                        break;
                    case 1:
                        drawTitleScreen(g);
                        break;
                    case 9:
                        if (!bumped && !itemFlags[1] && phaseId != 56) {
                            fonts[5].setPalette(0);
                            fonts[5].drawString(g, readStringEntry(240), 120, 318, 33);
                        }
                        break;
                    case 16:
                        if (!menuLocked && (flagBits & 0x4) != 0) {
                            fonts[5].setSpacing(5);
                            String s3;
                            short[] array = fonts[5].wrapText(s3 = readStringEntry(241), 124, 300);
                            fonts[5].setPalette(0);
                            fonts[5].drawWrappedText(g, s3, array, 75 + offsetX, 180 + offsetY, 0, 3, 17);
                        }
                        break;
                    case 53:
                    case 196:
                        if ((flagBits & 0x4) != 0 && !isSlotEmpty(humanPlayer)) {
                            fonts[5].setPalette(0);
                            fonts[5].drawString(g, new StringBuffer().append("*: ").append(readStringEntry(196).toUpperCase()).toString(), computeLayout(4, 4, 10), computeLayout(5, 4, 10), 8);
                        }
                        break;
                    case 29:
                        drawOptionList(g);
                        break;
                    case 28:
                        paintTextBox(g);
                        break;
                    case 74:
                        drawSlotCard(g, 1);
                        break;
                    case 66:
                        drawScene(g);
                        break;
                    case 38:
                        paintChoiceList(g);
                        break;
                    case 77:
                        drawTabs(g);
                        break;
                    case 78:
                        paintPlayerStats(g);
                        break;
                    case 79:
                        drawPlayerInfo(g);
                        break;
                    case 80:
                        paintPlayerList(g);
                        break;
                    case 76:
                        drawChoices(g);
                        break;
                    case 81:
                        drawSlotGrid(g);
                        break;
                    case 35:
                        paintPrizeInfo(g);
                        break;
                    case 93:
                        requestRedraw(true);
                        paintCredits(g);
                        break;
                    case 52:
                        paintScrollingBackground(g);
                        break;
                    case 85:
                    case 86:
                        if (GameLogic.targetVisible) {
                            paintTarget(g);
                            break;
                        }
                        break;
                }

                if (effectActive) {
                    // The stage card plays for 60 frames, then resets itself and clears the hint.
                    drawStageCard(effectFrame++, offsetX + 160, offsetY + 136, g);
                    if (effectFrame >= 60) {
                        effectFrame = 0;
                        effectActive = false;
                        hintShown = false;
                    }
                } else if (hintShown) {
                    drawPlayerHead(effectAlpha++, offsetX + 160, offsetY + 136, g);
                }
                if (null != overlayEffect) {
                    g.setClip(0, 0, 240, 320);
                    if ((overlayEffect.flags & 0x40000) == 0) {
                        if (!overlayEffect.isFinished()) {
                            overlayEffect.update();
                        }
                        overlayEffect.draw(g);
                    }
                }
                if (comboActive && !menuLocked) {
                    if ((cancelType == 147 || cancelType == 100) && null != finishEffect) {
                        if (!finishEffect.isFinished()) {
                            finishEffect.update();
                            finishEffect.draw(g);
                            // This is checked right after update, so screen 55 is pushed in the
                            // same frame the effect ends.
                            if (finishEffect.isFinished()) {
                                cancelType = 9;
                                messageShown = false;
                                pushScreen(55);
                            }
                        } else {
                            layerStates[activePlayer] = 0;
                            comboActive = false;
                            messageShown = false;
                        }
                    } else if (null != comboSprite) {
                        switch (cancelType) {
                            case 6:
                            case 7:
                                comboSprite.setPalette(2);
                                break;
                            default:
                                comboSprite.setPalette(0);
                                break;
                        }
                        // The fade steps twice as fast on the non-standard platform. Starting from
                        // 255 in steps of 30, it reaches 60 or below after 7 frames.
                        comboTimer -= ((!standardPlatform) ? 60 : 30);
                        if (comboTimer > 60) {
                            comboSprite.setPaletteAlpha(comboSprite.getPalette(), comboTimer);
                            comboSprite.drawFrame(g, cancelType, 120, 140, 0);
                        } else {
                            comboSprite.drawFrame(g, cancelType, 120, 140, 0);
                            layerStates[activePlayer] = 0;
                            comboActive = false;
                            messageShown = false;
                            comboTimer = 255;
                        }
                        // The messages show only during the first part of the fade, while
                        // comboTimer is still above 180.
                        if (messageShown && comboTimer > 180) {
                            for (int i2 = 0; i2 < messages.length; ++i2) {
                                if (messages[i2] != null) {
                                    fonts[5].setPalette(0);
                                    fonts[5].drawString(g, messages[i2], 120, 204 + i2 * 20, 3);
                                }
                            }
                        }
                    }
                }
                if (statusActive) {
                    drawStatusPanel(g);
                }
                if (tableViewActive) {
                    paintTableView(g);
                }
                if (bannerActive) {
                    g.setClip(0, 0, 240, 320);
                    drawBanner(g);
                }
                if (itemIds[currentSlot] == 26) {
                    paintEightItemMenu(g);
                }
                if (itemIds[currentSlot] == 91) {
                    paintOptionsMenu(g);
                }
                if (itemIds[currentSlot] != 88) {
                    drawNameBanner(g);
                }
                if (itemIds[currentSlot] == 57) {
                    if (!introPending) {
                        g.setClip(0, 0, 240, 320);
                        if (!frameLayer.isFinished()) {
                            frameLayer.update();
                            frameLayer.draw(g);
                        } else {
                            popScreen();
                        }
                    }
                }
            } catch (Exception e2) {
            }
            this.rendering = false;
        }
        targetGraphics.drawImage(offscreenImage,0,0, 0);
        }catch (Throwable e1){

        }
        if (lastKeyPressed == -1 || lastKeyPressed == -2) {
            this.keyReleased(lastKeyPressed);
            lastKeyPressed = 0;
        }

    }
        static void drawDialog(final Graphics g) {
            g.setClip(0, 0, 240, 320);
            drawDialogFrame(g, 9, 0, 0);
            prepareDialog(9, false);
            final int n = computeLayout(4, 9, 0);
            final int n2 = computeLayout(5, 9, 0);
            final int n3 = computeLayout(6, 9, 0);
            final int n4 = computeLayout(7, 9, 0);
            g.setClip(n, n2, n3, n4);
            cardPanel.drawFrame(g, 0, -34, n2 + 110, 0);
            sprites[9].drawFrame(g, 4, -34, n2 + 110, 0);
            fonts[5].setPalette(1);
            fonts[5].setSpacing(5);
            fonts[5].queueString(readStringEntry(447 + textOffset), n + n3 - 10, n2 + 20, 24);
        }

    private void updateTimer() {
        ++flagBits;
        this.previousNow = now;
        now = System.currentTimeMillis();
        // The delta is measured again after the yield, so frameDelta includes the time spent
        // yielding.
        frameDelta = (int)(now - this.previousNow);
        Thread.yield();
        now = System.currentTimeMillis();
        frameDelta = (int)(now - this.previousNow);
    }
    // every second frame, step pulseValue and reverse at its bounds
    private static void updatePulse2() {
        // This runs on even frames only. The bounds make pulseValue bounce between about 0 and 3.
        if(flagBits % 2 == 0){
            pulseValue +=pulseStep;
            if(pulseValue < 1 || pulseValue > 2) {
                pulseStep = -pulseStep;
            }
        }
    }
        public final void showNotify() {
            if (canvasReady) {
                // Sound and input restart only after a delay of 30 frames. The canvasReady check
                // skips this for a show event that arrives before resume has run.
                resumeDelay = 30;
                resumePending = true;
                GloftSNCH.paused = false;
            }
        }

        public final void hideNotify(){
            GloftSNCH.paused = true;
            hidden2 = true;
            // Only music tracks 0 to 8 are remembered so they can be replayed on resume, and only
            // if no track is already waiting.
            if (pendingSound2 == -1 && MusicPlayer.playing && MusicPlayer.currentPlayer <= 8) {
                pendingSound2 = MusicPlayer.currentPlayer;
            }
            releasePlayers();
            releasePlayers();
            if (itemIds[currentSlot] == 28) {
                if (dialogIndex != 143 && dialogIndex != 147 && dialogIndex != 141 && dialogIndex != 407 && dialogIndex != 149) {
                    if (selectedIndex != 1) {
                        setLayer(1);
                        requestRedraw(true);
                    }
                } else if (selectedIndex != 0) {
                    setLayer(1);
                    requestRedraw(true);
                }
            }
            // Key state is cleared so a key that was held while the canvas was hidden does not
            // stay pressed.
            lastKeyTime = -1L;
            keyState = 0;
            prevKeys =0;
            currentKey = 0;
            heldKey = 0;
        }

    protected final void keyPressed(int keyCode) {
        GameLogic.onKeyPressed(keyCode);
        previousKey = currentKey;
        currentKey = mapKey(keyCode);
        setKeyState(currentKey, 1);
        // lastKeyTime holds the time of the last press or repeat. A release sets it back to -1 to
        // mean that no key is held.
        lastInputTime = now;
        lastKeyTime = now;
        lastKeyPressed = keyCode;
        if (recordKeys) {
            recordedKey = keyCode;
        }
    }

    protected final void keyRepeated(int keyCode) {
        lastKeyTime = now;
    }

    protected final void keyReleased(int keyCode) {
        setKeyState(mapKey(keyCode), 0);
        lastKeyTime = -1L;
    }

}
