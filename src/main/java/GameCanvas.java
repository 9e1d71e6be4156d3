import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    private static final int UNASSIGNED = -1;
	private static final int MAX_ACTION_NODES = 60;
	// Fixed point: 14 fractional bits
	static final int FP_SHIFT = 14;
	static final int FP_ONE = 1 << FP_SHIFT;
    static final int SCREEN_WIDTH = 240;
    static final int SCREEN_HEIGHT = 320;
    // Number of pockets (the pocket close-up has one cell per pocket).
    static final int POCKET_COUNT = 6;
    static int resourceCount;
    static int[] packOffsets;
    static byte[][] packEntries;
    public static Player[] sounds = new Player[25];
    static MusicPlayer musicPlayer;
    public static int lastSoundId;
    static int prevKeys     = 0;
    static int keyState;
    /* Read index of the key event ring buffer */
    static int keyReadIndex;
    /* Write index of the key event ring buffer */
    static int keyWriteIndex;
    static int pressedKeys;
    static int currentKey;
    static int keyHoldTime;
    static int previousKeyMask;
    static boolean keyRepeat;
    static int[] keyEvents = new int[16];
    static long lastKeyTime = -1L;
    static int[] sinTable;
    static int[] sqrtTable;
    static Actor actorHead = null;
    static Actor actorTail = null;
	static int[] prevCushionPoint = null;
    static int segmentCount;
    static int upperSegmentCount;
	static int lowerSegmentCount;
    static int vertexCount;
    public static Sprite ghostBallSprite;
    public static Sprite ballRingSprite;
	public static Sprite pocketBallSprite;
    public static Sprite frameSprite;
    public static Sprite scoreFont;
    public static Sprite pointsFont;
    public static int pointsAlpha;
    public static Sprite arrowSprite;
    public static int shownScore0;
    public static int shownScore1;
    public static int scoreRollY = -2;
    public static int pointsX;
    public static int pointsY;
	static Sprite ballSprite;
    static Sprite             ballLayerSprite;
	static int flags;
	static int cushionHits;
	static int respotMask;
    static int turnCount;
	static boolean aiEnabled;
	static int[] targetMasks = new int[8];
	static Actor[] contactPair;
	static int contactKind;
	static int moverNumber;
	static int hitNumber;
  static int touchY;
	private static boolean awaitingInput2;
	static int focusedStage;
    public static int[] ruleCommands = new int[8];
    public static int commandIndex;
	public static boolean lagHintShown;
	static int searchStage;
  static int searchPhase;
  static int searchRow;
	static int[] activeTable;
	static int[][] actionGroups = new int[5][2];
  static boolean allowCushionShots;
  static boolean allowComboShots;
  static Actor searchBall;
  static int bestScore;
  static int bestIndex;
	static Object[][] actionNodes = new Object[MAX_ACTION_NODES][5];
	static int actionCount;
	static int[] actionState = new int[24];
	static int actionStateCount;
  static int chosenPlan;
  static byte searchLevel;
  static boolean forceMove;
  static int skippedBalls = 0;
	public static int[] strongestTable;
	public static int[] characterTable;
  public static int[] cpuStates = new int[8];
  public static int cpuStateIndex;
	static boolean aimGuideVisible = false;
	static boolean pauseMenuOpen = false;
	public static boolean inMenu;
	public static int panelMode;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
    public static int clipHeight;
    static int creditsVisibleRows;
  static boolean freeBallOffered;
  static boolean strongShot;
  static boolean resumeRoll;
	static Actor aimActor;
    static boolean resumePower;
    static boolean resumeSettle;
    static boolean resumeStrike;
    static boolean resumeWait;
    static boolean resumePlace;
    static boolean shotScreenPushed;
    static boolean resumeAim;
    static boolean pendingResume;
    static boolean resumeCarry;
    static boolean bubbleSuspended;
    static boolean fading;
    static boolean spinPanelPaused;
    static boolean aimDirty = true;
	static int hoverDist;
    static int contactX;
    static int contactY;
    static int bubbleTicks;
    static int[] cueStartPos = makeVector(0, 0);
	static boolean cueBallPlaced;
	static boolean bonusUsed;
    static int pageStep;
    static int pageCount;
    static int pageIndex;
    static Actor aimedBall;
    static int actionCode;
    static int tableScrollY;
    static int[] addrTarget = makeVector(0, 0);
    static boolean awaitingConfirm;
    static boolean pauseItemOpened;
	static byte baseScreen;
	static int mode;
    static int gameType;
	static int gameMode;
    static int dialogIndex;
    static boolean confirmFocused = false;
    static int blinkTimer = 0;
    static int inputMode;
    static boolean confirmSel;
	static int selectedSlot = -1;
    static String[] highScoreNames;
    static int[][] highScoreValues;
    static int[] chatOffsets = {0, 5, 10, 15, 20, 25, 30, 35, 40, 45};
	static byte shotsLeft;
	static boolean restrictToD;
	static boolean jumpShot;
	static boolean cueBallToPlace;
  static byte soleTarget;
	static byte frameResult;
	static boolean ballInHand;
	static boolean respotPending;
    static boolean shotReady;
	static boolean cueRaised;
	static int[] spinOffset = makeVector(0, 0);
    static boolean spinLocked;
    static boolean raiseCueLocked;
	static int shotPower;
    static int meterPower;
	static boolean meterRising = true;
    static boolean contactSoundsOn;
    static long replaySoundTime;
	static int[] cueDirection = makeVector(0, 0);
    static int cueTipDistance = 131072;
    static Actor              cueActor;
	static Actor cueBall;
	static Actor lagBall;
    static Actor              lastActor;
    static Sprite             spinMarkerSprite;
    static Sprite             cueBallFaceSprite;
    static Sprite             coverSprite;
    static Actor anchor;
    static Effect             overlayEffect;
    static String[] shownNames = new String[2];
	static boolean[] nameVisible = new boolean[2];
	static int[] softKeyLabels = new int[2];
	static int[][] namePositions = new int[2][2];
	static boolean[] softKeyShown = new boolean[2];
    static int[] buttonStates = new int[2];
  static boolean playbackView;
    static Sprite             ballOnIcon;
    static Sprite             anyColourIcon;
    static Sprite             thoughtSprite;
    static int[][]            targetIconPositions;
    static boolean bubbleShown;
    static boolean speechBubbleShown;
    static String bubbleText;
    static int bubbleStage;
    static int[] slotIndices = new int[3];
    static boolean[] slotSelected = new boolean[3];
	static boolean summaryVisible;
    static Sprite cardPanel;
    static Sprite[]           venueCards;
    static int menuId;
    static int menuItemCount;
    static boolean cyclic;
    static int selectedIndex;
    static String messageText;
    static short[] messageGlyphs;
    static int nameCursor;
    static Sprite tooltip;
    static boolean tipVisible;
    static Sprite             comboSprite;
	static int comboTimer;
    static Effect             finishEffect;
    static boolean feedbackShown;
	static int bannerType;
    static int messageBoxHeight;
    static int[] tailX;
    static int[] tailY;
    static int messageLayer;
	static boolean messageShown;
    static int[][]            lessonTexts;
    static int unlockedCharacters = 519;
    static boolean spinPanelShown;
    static boolean tipWasVisible;
    static boolean careerCardShown;
    static boolean resultSeen;
    static boolean menuOverlay;
    static boolean clipEnabled;
    static int[] clipRect;
    static int messageTopLine;
    static boolean infoActive;
    static int lineCount;
    static boolean canScrollDown;
    static boolean canScrollUp;
    static String placeholderTokens[] = {
        "%a", "%p"
    };
    static Actor[][] collisionLog = new Actor[275][2];
	static int collisionCount;
	static int collisionIndex;
	static int lessonIndex;
	static int lessonStep;
    static int lessonTipIndex;
    static int lessonBall;
    static boolean lessonBallFound;
    static boolean offerLessons;
    static int tutorialChoice;
    static boolean leaveAfterMessage;
    static boolean lessonNoticeShown;
    static boolean linkVisited;
	static int challengeIndex;
	static int choiceMax;
	static int choiceCount;
	static int choicePos;
    static int[] choiceTable;
    static byte[] choiceOrder;
    static int triesLeft;
	static int prevChoicePos;
    static int[] controllerIds = new int[2];
    static String[] sideNames = new String[2];
    static int activePlayer;
    static int savedOpponent;
	static int lastSide;
	public static boolean cpuMode;
	static boolean victory;
	static boolean allowFire;
	static boolean awaitingInput;
    static boolean secondLag;
    static boolean needsRefresh;
    static boolean dirtyBoard;
    static boolean challengeBriefPending;
    static int aimTurnStep = 4915;
	static int cueStep = 16384;
    static int stake;
	static int[][] scoreTable = new int[2][4];
    static int maxStake;
	static int minStake;
	static boolean bonusDone;
    static int[][] venueTable;
	static int[] playerCharacters = new int[2];
	static short[] startPositions = new short[44];
	static short[] lastPositions = new short[44];
	static byte[] frameDeltas = new byte[220];
	static int framesToContact;
	static int recordedFrames;
	static int breakPots;
	static int breakScore;
	static boolean centuryShown;
	static boolean maximumShown;
	static int potCount;
    static Actor              handCursor;
	static Actor[] pockets;
    static boolean reverseMove;
    static Actor[] actors;
    private static int[] loadCodes = new int[100];
    private static int[] prevIds = new int[100];
    private static int[] pendingIds = new int[100];
    private static int[] curIds = new int[100];
    static int curCount = 0, loadCodeCount = 0, prevCount = 0, pendingCount = 0;
    static int[] seqBuf = new int[30];
    static int newCount = 0, removedCount = 0;
    static int[][] sortedBalls;
    static boolean aimGuideOn = true;
    static int[] palette;
    static boolean statusActive;
    static int sortedCount;
    static int sortedIndex;
    static boolean frozen;
    static long lastPressTime;
    static boolean spinVisited;
    static boolean repaintRequested;
    static boolean[] guideVisible = new boolean[2];
    static int offsetX = 90 - activePlayer * 90;
    static int offsetY = 10;
	static String[] messages = new String[5];
    static int nextScreen;
    static String helpText;
	static boolean introPending = true;
    static Effect             winAnimation;
	static byte[][] levelData;
	static String helpTitle;
	static boolean hudVisible;
    static boolean playbackActive;
  static int[] keyBindings = new int[33];
    public static Sprite[]    fonts;
    static int[]              rectPixels = new int[0];
    public static int         pulseValue;
    static Effect             logoEffect;
    static Effect             bottomBar;
    static Effect             upperCurtain;
    static Effect             lowerCurtain;
    public static byte[][]    layoutLayers;
    public static int pulseStep = 1;
	static int[][] slotData = new int[3][16];
	public static String dialogText;
    public static int scrollY;
    static StringBuffer[][] profileNames = new StringBuffer[3][1];
    // The table before any score is saved: per rank the name (a character's name, 378 + character),
    // the cash, the character and the win percentage.
    public static int[] defaultHighScores = {387, 20000, 9, 85, 386, 10000, 8, 75, 385, 5000, 7, 65,
        384, 2500, 6, 55, 383, 1000, 5, 45};
    static int logHead;
    public static boolean gameCompleted;
	public static boolean potScored;
    public static int scoresClipX;
    public static int scoresClipY;
    public static int scoresClipW;
    public static int scoresClipH;
    public static int rowHeight;
    // a high-score row's icon: x in the row (rowIconX), y (rowIconY), clip size (rowIconW, rowIconH); the
    // table's height (tableSpan)
    static int rowIconX;
    static int tableSpan;
    public static int rowIconY;
    public static boolean scrollAtEnd;
    public static int rowIconW;
    public static int rowIconH;
    public static int noticeTitleId;
	static long pauseTimer;
	public static int dialogOpener;
    public static int noticeNextScreen;
    public static boolean afterEnding;
    // The lessons' texts (lessonTexts's rows): the intro, the tips (the first shown once the aim
    // finds the lesson's ball), then the message of a lesson passed and of a lesson failed.
    public static int[] aimingLessonTexts = {53, 54, 55, 56, 58, 57};
    public static int[] powerLessonTexts = {59, 60, 61, 62, 64, 63};
    public static int[] spinLessonTexts = {66, 67, 69, 68};
    public static int[] swerveLessonTexts = {76, 77, 78, 80, 79};
    public static int[] jumpLessonTexts = {71, 72, 73, 75, 74};
    static String logTexts[] = new String[4];
    static int[] pickedCharacters = new int[2];
    static Sprite             venueBackdrop;
    static Sprite             tableFrameSprite;
    static long pauseStart;
	public static int layoutVariant;
    static boolean skipHitEffect;
    static Sprite[]           characterSprites;
	static int[] portraitPoses;
	static boolean[] portraitVisible;
	static int[] portraitFlags;
	static int[][] portraitPositions;
    static Sprite             powerMeterSprite;
    static Effect             splash;
	static boolean[] powerBarVisible;
    static short[] dialogGlyphs;
    static Effect             gridCursor;
    static Sprite             clothSprite;
    static Sprite             baulkLineSprite;
    static int tickCount;
    static int[][] powerBarPositions;
    public static int[] screenStack;
    public static int stackTop;
    static int lastKey = -1;
    static int[] creditsOffsets;
    static int activeScreen;
    static int creditsScroll;
	static boolean soundChoice;
    static boolean soundEnabled;
    static long now;
    static int paintCount;
    static boolean hudFramed;
    static boolean            fastFade;
    public static String upgradeNote;
    public static boolean moreBelow;
    public static boolean moreAbove;
	static int[] pottedBalls;
    public static int[] frameScores = new int[2];
    public static int baseOffset;
	// Options rows: label text id, the current choice, then the choices' text ids (sound, aim
	// guide, demo mode; reset all has no choices).
	public static int[][] optionValues = {{325, 0, 328, 329}, {330, 0, 328, 329}, {334, 0, 331, 332}, {335}};
    // A menu row's pointer sprite is id labelOffset + row: the dialog's 10 and 11 (layer 0, as the
    // sound prompt sets them), the hub's and the shop's (layers 32, 27).
    public static int labelOffset = 10;
    public static int penalty;
	public static int pendingPoints;
    public static int optionSelected;
    public static int optionRowCount;
    public static boolean dirty2;
    static boolean aimGuideOption;
    static int[] pathXY = new int[300];
    static int maxUnlocked;
    public static int dialogChoice;
    static byte[][]           portraitData;
    static short[][] stringEnds;
    public static boolean twoPlayerMode;
    static Sprite             pocketViewSprite;
    static Effect             pocketView;
    static int cellOffsetX;
    static int cellOffsetY;
    static int watchedPocket;
    static int pocketViewX;
    static int pocketViewY;
    static Image frameBuffer; // background picture that backBuffer draws into; paint copies it under each frame
    static Graphics backBuffer;
    static boolean pocketInView;
    static long watchStartTime;
    static long idleSince;
    static int pocketAnimStep;
    static int pocketAnimTicks;
	static Random random;
    static boolean pocketAnimating;
    static byte[] pocketBallCounts = new byte[POCKET_COUNT];
    static boolean[] sectorOk = new boolean[POCKET_COUNT];
    static boolean[] slowBallToPocket = new boolean[POCKET_COUNT];
    static boolean[] fastBallToPocket = new boolean[POCKET_COUNT];
    static boolean pocketScanOn;
    static byte[] occupiedPockets = new byte[POCKET_COUNT];
    static long frameStart;
    static Effect             effect;
    static int hitEffectX;
    public static short[] trailX = new short[4];
    public static short[] trailY = new short[4];
    static boolean pocketViewEnabled;
    static int hitEffectY;
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    static Graphics targetGraphics;
    static int effectState;
    public static int fadeAlpha;
    public static int sparkFadeStep;
    public static int loadingBarFrame;
    public static int lockedTextX;
    public static int lockedTextY;
    public static int lockedTextWidth;
    public static int lockedTextHeight;
    public static int labelIndex;
    public static boolean noPrice;
	static int topPanelX;
	static int bottomPanelX;
	static int panelWidth;
	public static int activeTarget;
    static int redsLeft;
    public static int[] startPosition;
    public static boolean aimHitsCushion;
    static int slotCursor;
    /**
     * Labels for the on-screen keyboard, indexed [row][column]. Case 34 reads rows 0 to 3 and
     * columns 0 to 9; the last row's wide key (columns 8 and 9) deletes.
     */
    public static String[][] keyLabels = {
        {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"},
        {"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T"},
        {"U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3"},
        {"4", "5", "6", "7", "8", "9", " ", "-", "del", "del"}};
    public static int activeCount;
    static int aimEndX;
    static int aimEndY;
	static int bonusPercent;
    static int messageBoxWidth;
    static int bufferX;
    static int bufferY;
    public static boolean canForceAi;
    boolean canvasReady;
	public static boolean cardSubmitted;
    public static boolean aimGuideShown;
    public static int choiceIndex;
    static int creditsFirstLine;
    public static int lastNameCursor;
    public static int cursorTimer;
	static boolean disabled;
    static int speechBubbleFrame;
    public static boolean endFlag;
    static int equipFlags;
	public static boolean fadeTimer;
    public static boolean flipAim;
    static int frameDelta;
    static int hitBallEndX;
    static int hitBallEndY;
    static byte[][] stringBytes;
    public static boolean gridVisible;
	public static int pottedCount;
  public static boolean pausePressed;
    static int hintIndex;
    public static int dialogTextX;
    public static int dialogTextY;
	static int idleFrames;
    public static int lastHeldKey;
    public static int lastKeyPressed;
    static int lastPulseTick;
	static int listSelection;
    static int logSlot;
    static int logTail;
    static int logKinds[] = new int[4];
    static int kissMask;
    static int cushionMask;
	static int matchScore;
    static int memoryFlags;
	static int lagMessageId;
	static int lagFollowUpId;
    public static int[] menuOptionsRows = new int[6];
    static int messageX;
    static int messageY;
	static int newUnlocks;
    static int pathLen;
    static boolean pendingSound;
    // the music to play again when the canvas is shown, -1 for none
    public static int pendingMusic = -1;
    static int phase;
    static int phaseEnd;
    static int phasePos;
	public static int firstBallHit;
    static int thoughtBubbleFrame;
    boolean pointerDown = false;
	static boolean positionsChanged;
    public static boolean powerOverflow;
    long previousNow;
    public static int noticeTextId;
    static int pulseSize;
    static int pulseSizeStep;
	static int bottomPanelY;
	static int panelHeight;
	static int topPanelY;
    static long randomSeed;
    boolean recordKeys = false;
    public static int recordedKey;
    public static boolean     reloadRequested;
    volatile boolean rendering;
	static int replayFrameIndex;
	static boolean replayPending;
    static boolean resourcesLoaded;
    static int resumeDelay;
    static boolean resumePending;
    public static int lockedActions;
    public static boolean roundDone;
    static long roundStartTime;
    static boolean roundStarted;
    public static int rowOffset;
    public static boolean running;
    public static int portraitEndX;
    public static int scrollPos;
	static int stepBudget;
	static int selectionIndex;
    static boolean showHints;
    static int savedChainLength;
    static int guideLength;
    static boolean standardPlatform;
    static int cueBackswing;
    public static int tabIndex;
    static int textOffset;
    public static boolean trailEffect;
    public static int viewY;
    static boolean            wrapAround;
    static boolean aimChanged;
    static boolean altPath;
    static int creditsLines;
    static int creditsSpeed;
    static int delayFrames;
    static boolean demoConfirmed;
    static boolean fineAim;
    static boolean carryDone;
    static boolean freeBallShown;
    static boolean gameActive;
    static boolean hasWarning;
    static boolean helpLocked;
    static int helpTitleId;
    static int holdDelay;
    static boolean keepMenu;
    static short[] lineBreaks;
    static boolean linkOpened;
    static boolean logPending;
    static boolean pendingRename;
    static int[] pocketedCounts = new int[2];
    static boolean spinResumed;
    static boolean replaying;
    // a row per rank of the high-score table (52 clears the first on entering)
    static int[] resultRows = new int[5];
    static boolean resultShown;
    static int frameWinner;
    static int slotCash;
    static boolean waitingDelay;
    static int zoomCenterX;
    static int zoomCenterY;
    static int zoomState;
    // Resources each screen reached through GameLogic.startTransition needs, by that screen's id:
    // 8000 n opens pack "/n", 8001 m includes map m, 8003 ends. Map 1 is the menus' set.
    // Map 1 holds what the menus and profile screens use, map 3 adds the table, the balls and the
    // in-match sprites, and the players' pictures and the venue's backdrop that
    // GameLogic.loadNext has buildSequence list; a screen without a row of its own gets map 89.
    static int[][] resourceMaps = {
        {1, 8000, 1, 1043, 8000, 10, 1044, 1045, 1046, 1047, 1048, 1050, 1051, 1005, 1006, 1013, 1018, 1058,
            1063, 8000, 9, 94, 1017, 1059, 1060, 8000, 3, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107,
            8000, 4, 1031, 1032, 1033, 1034, 1035, 1036, 1037, 1038, 1039, 1040, 1041, 8000, 8, 86, 88,
            8000, 6, 43, 73, 95, 1064, 1065, 1066, 1067, 1068, 1069, 1070, 1071, 1072, 1073, 1074, 1075,
            1076, 1077, 1078, 1079, 1080, 1081, 1082, 1083, 1084, 1085, 1086, 1087, 1088, 8003},
        {89, 8001, 1, 8003},
        {3, 8001, 1, 8000, 2, 1019, 8000, 6, 24, 27, 64, 66, 68, 77, 1001, 1002, 1003, 1004, 1008, 1012,
            1020, 1021, 1022, 1023, 1024, 1025, 1026, 1027, 1028, 1029, 8002, 8003},
        {5, 8001, 3, 8003},
        {35, 8001, 3, 8003},
        {56, 8001, 3, 8003},
    };


    public static void releasePlayers()
    {
        try
        {
            int i;
            for (i = 0; i < 25; i++)
            {
                if (lastSoundId < 0)
                {
                    return;
                }
                if (sounds[i] != null)
                {
                    if ((sounds[i].getState()) == 400)
                    {
                        sounds[i].stop();
                        for (int j = 0; (sounds[i].getState()) != 300 && (j < 8); j++)
                        {
                            Thread.yield();
                        }

                    }
                    if ((sounds[i].getState()) == 300)
                    {
                        sounds[i].deallocate();
                        for (int j = 0; (sounds[i].getState()) != 200 && (j < 8); j++)
                        {
                        }

                    }
                }
            }
            lastSoundId = -1;
        }
        catch(Exception x)
        {
            lastSoundId = -1;
        }
    }

    private static void playSoundIfEnabled(final int id, final boolean loop)
    {
        if(soundEnabled && (id != -1))
        {
            playSound(id, loop);
        }
    }

    static int readIntLE(final byte[] data, final int offset)
    {
        return ((data[offset] & 255) << 0) + ((data[offset + 1] & 255) << 8)
            + ((data[offset + 2] & 255) << 16)
            + ((data[offset + 3] & 255) << 24);
    }

    private static int randomInt(final int max)
    {
        int value = random.nextInt();
        if(max > 0)
        {
            value %= max;
        }
        return value < 0 ? -value : value;
    }

    private static int bitCount(int value)
    {
        int count = 0;

        while(value != 0)
        {
            if( (value & 1) != 0)
            {
                count++;
            }
            value >>= 1;
        }
        return count;
    }

    private static String replaceTokens(final String text, final String[] tokens,
        final String[] replacements)
    {
        int textLen = text.length();
        int segmentStart = 0;
        final int[] tokenLengths = new int[tokens.length];
        final StringBuffer buf = new StringBuffer(textLen);

        for(int i = 0; i < tokens.length; i++)
        {
            tokenLengths[i] = tokens[i].length();
        }

        for(int x = 0; x < textLen; x++)
        {

            for(int i = 0; i < tokens.length; i++)
            {
                if( ( (x + tokenLengths[i]) <= textLen)
                        && text.regionMatches(false, x, tokens[i], 0, tokenLengths[i]))
                {
                    if(segmentStart < x)
                    {
                        buf.append(text.substring(segmentStart, x));
                    }
                    buf.append(replacements[i]);
                    x = x + tokenLengths[i];
                    segmentStart = x;
                    break;
                }
            }
        }

        if(segmentStart < textLen)
        {
            buf.append(text.substring(segmentStart, textLen));
        }

        return buf.toString();
    }

    private static String replaceFirstOccurrence(final String text, final String from,
        final String to)
    {
        final int index = text.indexOf(from);

        if(index < 0)
        {
            return text;
        }

        final StringBuffer buf = new StringBuffer(text);

        buf.delete(index, index + from.length());
        buf.insert(index, to);
        return buf.toString();
    }

    private static String formatWithNumber(final String text, final int value,
        final boolean scoreFmt)
    {
        final String nr = new StringBuffer().append("").append(value).toString();
        String replacement = null;

        if(scoreFmt)
        {
            final byte[] bytes = nr.getBytes();

            /* Shift the digits into another glyph range */
            for(int i = bytes.length; --i >= 0;)
            {
                bytes[i] = ( byte)( (bytes[i] + 132) - 52);
            }

            replacement = new String(bytes);
        }
        else
        {
            replacement = GameLogic.formatNumber(value);
        }

        return replaceFirstOccurrence(text, "%i", replacement);
    }

    /* Appends a key event to the 16-slot ring buffer, resetting it when full */
    private static void queueInput(final int key, final int pressed)
    {
        keyHoldTime = 0;
        // The buffer is full when advancing the write index would meet the read index, so one slot
        // always stays empty; a full buffer is discarded outright.
        if( ( (keyWriteIndex + 1) & 15) != keyReadIndex)
        {
            if( (key > 0) && (key < (1 << 23)))
            {
                // Bit 31 holds the pressed flag and the low 23 bits the key mask, so only keys
                // below 1 << 23 are queued; zero or larger masks are dropped.
                keyEvents[keyWriteIndex] = key | (pressed << 31);
                keyWriteIndex = (keyWriteIndex + 1) & 15;
            }
        }
        else
        {
            lastKeyTime = -1L;
            keyReadIndex = keyWriteIndex;
            keyState = 0;
            prevKeys = 0;
            keyHoldTime = 0;
        }
    }

    private static void processInput(boolean consumed)
    {
        int deltaKeys = 0;
        boolean opposite = false;
        boolean longPress = false;

        // An input queue untouched for over a second is treated as stale and cleared, along with
        // all held-key state.
        if( (lastKeyTime != -1L) && (now - lastKeyTime) > 1000)
        {
            lastKeyTime = -1L;
            keyReadIndex = keyWriteIndex;
            keyState = 0;
            prevKeys = 0;
            keyHoldTime = 0;
            return;
        }

        if(keyState != 0)
        {
            // Each frame adds at most 127 ms to the hold time, so a long stall cannot fire the
            // long press at once.
            keyHoldTime += Math.min(frameDelta, 127);
            // After 400 ms of holding with keyRepeat on, the press is repeated by treating every held
            // key as newly pressed.
            if( (keyHoldTime >= 400) && keyRepeat)
            {
                keyHoldTime = 0;
                longPress = true;
            }
        }

        while( (keyReadIndex != keyWriteIndex) && (!opposite))
        {
            final int pressed = keyEvents[keyReadIndex] >>> 31;
            final int key = keyEvents[keyReadIndex] & 0x7fffffff;

            // A second event for a key already toggled this frame is deferred, so a quick press
            // and release in one frame is still seen for a frame.
            if( ( (deltaKeys & key) != 0) && (!consumed))
            {
                if(pressed == 1)
                {
                    if(((keyState ^ deltaKeys) & key) == 0)
                    {
                        deltaKeys ^= key;
                    }
                    keyReadIndex = (keyReadIndex + 1) & 15;
                }
                else
                {

                    int scan;
                    // This scans ahead for a matching queued event; if none is found before the
                    // write index, draining stops and the rest waits for the next frame.
                    for(scan = keyReadIndex; (scan != keyWriteIndex)
                            && (keyEvents[scan] != keyEvents[keyReadIndex]);
                            scan = (scan + 1) & 15)
                    {
                    }

                    if(scan == keyWriteIndex)
                    {
                        opposite = true;
                    }
                    else
                    {
                        keyReadIndex = (keyReadIndex + 1) & 15;
                    }
                }
            }
            else
            {
                if( ( (keyState ^ deltaKeys) & key) != (pressed == 1 ? key
                        : 0))
                {
                    deltaKeys ^= key;
                }
                keyReadIndex = (keyReadIndex + 1) & 15;
            }
        }

        prevKeys = keyState;
        keyState ^= deltaKeys;

        if(longPress)
        {
            // Setting prevKeys to the complement makes every held key look newly pressed below.
            prevKeys = ~keyState;
        }

        // New presses of bits 14 and 15 are fed back into the queue as release events, so these
        // keys never stay held.
        if(((keyState & ~prevKeys) & (1 << 14)) != 0)
        {
            queueInput(1 << 14, 0);
        }

        if(((keyState & ~prevKeys) & (1 << 15)) != 0)
        {
            queueInput(1 << 15, 0);
        }
    }

    /* Maps a key code to its input bit */
    private static int keyCodeToMask(final int keyCode)
    {
        switch(keyCode)
        {
            case -422:
                return 1 << 19;
            case -311:
                return 1 << 18;
            case -8:
                return 1 << 22;
            case -7:
                return 1 << 15;
            case -6:
                return 1 << 14;
            // Key code -5 shares the mask of 8 by falling through.
            case -5:

            case 8:
                return 1 << 21;
            case -4:
                return 1 << 10;
            case -3:
                return 1 << 11;
            case -2:
                return 1 << 20;
            case -1:
                return 1 << 17;
            case ' ':
                return 1 << 0;
            case 'b':

            case 'v':
                return 1 << 8;
            case 'c':

            case 'x':
                return 1 << 7;
            case 'd':

            case 'f':
                return 1 << 4;
            case 'e':

            case 'r':
                return 1 << 1;
            case 'g':

            case 'h':
                return 1 << 5;
            case 'i':

            case 'u':
                return 1 << 3;
            case 'j':

            case 'k':
                return 1 << 6;
            case 'm':

            case 'n':
                return 1 << 9;
            case 't':

            case 'y':
                return 1 << 2;
        }
        return 0;
    }

    /* Integer square root, one bit at a time */
    private static long isqrt(final long v)
    {
        long value = v;
        long g = 0;
        // Each step tests one result bit from bit 15 down, so the result fits in 16 bits and
        // inputs below 2^32 give exact floors.
        long b = 1 << 15;
        long bshft = 15;

        do
        {
            final long temp;

            if(value >= (temp = ( (g << 1) + b) << bshft--))
            {
                g += b;
                value -= temp;
            }
        }while((b >>= 1) != 0);
        return g;
    }

    /* Fixed-point square root using the lookup table */
    static int fixedSqrt(final int a)
    {
        // Zero returns 1 rather than 0, so callers can divide by the result.
        int v = Math.abs(a);

        if(v == 0)
        {
            return 1;
        }
        else if(v >= (1 << 16))
        {
            int x, y;

            // Large inputs are shifted so the table index stays small, and the table value is
            // scaled back by half the shift; one Newton step then refines it.
            if(v >= (1 << 24))
            {
                if(v >= (1 << 28))
                {
                    if(v >= (1 << 30))
                    {
                        // Values at or above 0x7fffffff saturate to 1023.
                        if(v >= 0x7fffffff)
                        {
                            return 1023;
                        }
                        x = sqrtTable[v >> 24] << 8;
                    }
                    else
                    {
                        x = sqrtTable[v >> 22] << 7;
                    }
                }
                else if(v >= (1 << 26))
                {
                    x = sqrtTable[v >> 20] << 6;
                }
                else
                {
                    x = sqrtTable[v >> 18] << 5;
                }
            }
            else if(v >= (1 << 20))
            {
                if(v >= (1 << 22))
                {
                    x = sqrtTable[v >> 16] << 4;
                }
                else
                {
                    x = sqrtTable[v >> 14] << 3;
                }
            }
            else if(v >= (1 << 18))
            {
                x = sqrtTable[v >> 12] << 2;
            }
            else
            {
                x = sqrtTable[v >> 10] << 1;
            }

            y = (x + 1) + (v / x);
            y >>= 1;

            if( (y * y) > v)
            {
                y--;
            }
            // The integer root is shifted left by 7, turning a 14-bit fixed-point input into a
            // 14-bit fixed-point root.
            y <<= 7;
            // The sign of the input is carried onto the result.
            return a > 0 ? y : -y;
        }
        if(v >= (1 << 8))
        {
            int x, y;

            if(v >= (1 << 12))
            {
                if(v >= (1 << 14))
                {
                    x = 1 + (sqrtTable[v >> 8] >> 0);
                }
                else
                {
                    x = 1 + (sqrtTable[v >> 6] >> 1);
                }
            }
            else if(v >= (1 << 10))
            {
                x = 1 + (sqrtTable[v >> 4] >> 2);
            }
            else
            {
                x = 1 + (sqrtTable[v >> 2] >> 3);
            }

            y = x;

            if( (y * y) > v)
            {
                y--;
            }

            y <<= 7;
            return a > 0 ? y : -y;
        }

        final int y = (sqrtTable[v] >> 4) << 7;

        return a > 0 ? y : -y;
    }

    static int sinLookup(final int index)
    {
        // Angles use 256 steps per turn; only the first quarter (indices 0 to 64) is stored and
        // the other quadrants are mirrored from it.
        final int i = index & 0xff;

        if(i < 64)
        {
            return sinTable[i];
        }
        else if(i < 128)
        {
            return sinTable[128 - i];
        }
        else if(i < 192)
        {
            return -sinTable[i - 128];
        }
        else
        {
            return -sinTable[256 - i];
        }
    }

    static int cosLookup(final int index)
    {
        final int i = index & 0xff;

        if(i < 64)
        {
            return sinTable[64 - i];
        }
        else if(i < 128)
        {
            return -sinTable[i - 64];
        }
        else if(i < 192)
        {
            return -sinTable[192 - i];
        }
        else
        {
            return sinTable[i - 192];
        }
    }

    private static int interpSin(final int index)
    {
        // The angle is 8.14 fixed point, so 0x100 << 12 is a quarter turn; subtracting from it
        // turns interpCos's cosine into sine.
        return interpCos( (0x100 << 12) - index);
    }

    /* Linear interpolation between neighbouring table entries */
    private static int interpCos(int index)
    {
        // The low 14 bits are the fraction between entries, e.g. index 0x6000 gives entry 1 and
        // half the way to entry 2.
        final int frac = index & 0x3fff;
        final int i = (index >> FP_SHIFT) & 0xff;
        final int si = cosLookup(i);
        final int si1 = cosLookup(i + 1);
        return si + (int)(( (si1 - si) * (long)frac) >> FP_SHIFT);

    }

    private static void loadTables()
    {
        // Tables load only once; a second call does nothing while either table is set.
        if( (sinTable == null) && (sqrtTable == null))
        {
            prepareResource(8);

            final byte[] bytes = loadTableBytes(6);

            // Each table entry is a 4-byte little-endian int, so a trailing partial entry is
            // ignored.
            sinTable = new int[bytes.length >> 2];

            int offset = 0;

            for(int i = 0; i < sinTable.length; i++, offset = offset + 4)
            {
                sinTable[i] = readIntLE(bytes, offset);
            }

            {
                final byte[] bytesx = loadTableBytes(7);

                sqrtTable = new int[bytesx.length >> 2];

                int xoffset = 0;

                for(int ix = 0; ix < sqrtTable.length; ix++, xoffset = xoffset
                        + 4)
                {
                    sqrtTable[ix] = readIntLE(bytesx, xoffset);
                }
            }
            buildTrigTables();
        }
    }

    /* Polynomial arc tangent, result in 256 steps per turn */
    private static int arcTan(final int slope)
    {
        // Slopes above 1.0 (1 << 14) use atan(x) = quarter turn minus atan(1/x), so the polynomial
        // only sees |x| <= 1.
        if(slope > FP_ONE)
        {
            return 64 - arcTan( (int)( (1L << 42) / slope >> FP_SHIFT));
        }
        else if(slope < -FP_ONE)
        {
            return 192 - arcTan( (int)( (1L << 42) / slope >> FP_SHIFT));
        }
        else
        {
            int atanv;

            atanv = slope << 2;
            // The odd polynomial is evaluated in x squared, with 16-bit fixed-point coefficients.
            final long num = ( (atanv * (long)atanv) >> 16);
            long acc;

            acc = (1365L * num) >> 16;
            acc = ( ( (acc - 5579L) * num) >> 16) + 11805L;
            acc = ( (acc * num) >> 16) - 21646L;
            acc = ( (acc * num) >> 16) + 65527L;
            acc = (acc * atanv) >> 16;
            // The result is scaled to 256 steps per turn and masked into 0 to 255.
            return (int)(( (acc << 8) / 411775L) & 0xff);
        }
    }

    static int atan2Fixed(final int y, final int x)
    {
        if(x == 0)
        {
            // A vertical vector gives 0x40 (a quarter turn) upward or 0xc0 downward.
            return y < 0 ? 0xc0 : 0x40;
        }
        else if(x < 0)
        {
            // For negative x the result is reflected about a half turn (0x80).
            return (0x80 - arcTan( (int)( ((long)y << 28) / -x >> FP_SHIFT))) & 0xff;
        }
        else
        {
            return arcTan( (int)( ((long)y << 28) / x >> FP_SHIFT)) & 0xff;
        }
    }

    private static boolean recordExists(final int type)
    {
        boolean exists = false;

        try
        {
            final RecordStore store = RecordStore.openRecordStore(
                "snooker",
                false);
            store.closeRecordStore();

            // loadRecord returns null when the record is missing, so the index dereference throws;
            // the catch then reports the record as absent.
            if( (store != null) && (loadRecord(type)[0] != -1))
            {
                exists = true;
            }
            return exists;
        }
        catch(final Exception e)
        {
            return exists;
        }
    }

    private static boolean saveRecord(final int type, final byte[] data, final int len)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(
                "snooker",
                true);
            // Records are indexed by type, so empty records are added until that index exists.
            while(store.getNumRecords() < type + 1)
            {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(type, data, 0, len);
            store.closeRecordStore();
            return true;
        }
        catch(final Throwable t)
        {
            try
            {
                store.closeRecordStore();
            }
            catch(final Throwable t2)
            {
            }
            return false;
        }
    }

    private static byte[] loadRecord(final int n)
    {
        byte[] data = null;

        try
        {
            final RecordStore store = RecordStore.openRecordStore(
                "snooker",
                false);
            final int index = store.getNumRecords() - 1;
            try
            {
                Thread.sleep(100);
            }
            catch(final Exception e)
            {
            }
            // A missing index gives null rather than an exception.
            if(n <= index)
            {
                data = store.getRecord(n);
            }
            store.closeRecordStore();
        }
        catch(final Exception e)
        {
        }
        return data;
    }

    static int[] makeVector(final int a, final int b)
    {
        return new int[] { a, b };
    }

    static int[] copyVector(final int[] v)
    {
        return new int[] { v[0], v[1] };
    }

    static void assignVector(final int[] a, final int[] b)
    {
        a[0] = b[0];
        a[1] = b[1];
    }

    static void setVectorXY(final int[] v, final int x, final int y)
    {
        v[0] = x;
        v[1] = y;
    }

    static int vectorLength(final int[] v)
    {
        if(v[0] == 0)
        {
            return Math.abs(v[1]);
        }

        if(v[1] == 0)
        {
            return Math.abs(v[0]);
        }

        // Components are 14-bit fixed point; squares are shifted back by 14 before taking the
        // root.
        return fixedSqrt( (int)( ( (v[0] * (long)v[0]) >> FP_SHIFT) + ( (v[1] * (long)v[1])
                >> FP_SHIFT)));
    }

    static int vectorLengthSquared(final int[] v)
    {
        return (int)( ( (v[0] * (long)v[0]) >> FP_SHIFT) + ( (v[1] * (long)v[1]) >> FP_SHIFT));
    }

    static void normalizeVector(final int[] v)
    {
        final int len = vectorLength(v);

        if(len != 0)
        {
            // Dividing (v << 28) by len and shifting by 14 keeps a 14-bit fixed-point quotient,
            // e.g. v = 3 << 14 and len = 5 << 14 give 0.6 in fixed point.
            v[0] = (int)(( ((long)v[0] << 28) / len) >> FP_SHIFT);
            v[1] = (int)(( ((long)v[1] << 28) / len) >> FP_SHIFT);
        }
        else
        {
            v[0] = 0;
            v[1] = 0;
        }
    }

    static void addVector(final int[] a, final int[] b)
    {
        a[0] += b[0];
        a[1] += b[1];
    }

    static void subtractVector(final int[] a, final int[] b)
    {
        a[0] -= b[0];
        a[1] -= b[1];
    }

    static void scaleVector(final int[] v, final int scalar)
    {
        v[0] = (int)( (v[0] * (long)scalar) >> FP_SHIFT);
        v[1] = (int)( (v[1] * (long)scalar) >> FP_SHIFT);
    }

    static void divideVector(final int[] v, final int scalar)
    {
        // A zero scalar throws ArithmeticException here.
        v[0] = (int)(( ((long)v[0] << 28) / scalar) >> FP_SHIFT);
        v[1] = (int)(( ((long)v[1] << 28) / scalar) >> FP_SHIFT);
    }

    static int dotProduct(final int[] a, final int[] b)
    {
        return (int)( ( (a[0] * (long)b[0]) >> FP_SHIFT) + ( (a[1] * (long)b[1]) >> FP_SHIFT));
    }

    static void rotate90(final int[] v)
    {
        final int tx = v[0];

        v[0] = -v[1];
        v[1] = tx;
    }

    private static void rotateVector(final int[] v, final int angle)
    {
        final int cosValue = interpCos(angle);
        final int sinValue = interpSin(angle);
        final int tx = v[0];

        // interpCos reads the cosine table and interpSin gives the sine, so this is the usual
        // rotation: an angle of 0 leaves v as it is.
        v[0] = (int)( (tx * (long)cosValue) >> FP_SHIFT) - (int)( (v[1] * (long)sinValue) >> FP_SHIFT);
        v[1] = (int)( (tx * (long)sinValue) >> FP_SHIFT) + (int)( (v[1] * (long)cosValue) >> FP_SHIFT);
    }

    private static void drawScores(final Graphics g)
    {
        int ox = offsetX;

        ox -= 90 / 2;

        int sx = ox;

        if(offsetX != 90)
        {
            sx += 213;
        }

        // frameScores holds the target scores and shownScore0/1 the shown values; the display rolls
        // toward the targets.
        final int target0 = ( (frameScores[0]));
        final int shown0 = ( (shownScore0));
        final int target1 = ( (frameScores[1]));
        final int shown1 = ( (shownScore1));

        // A zero target is never animated, so it is drawn as is.
        if( (shown0 != target0) && (target0 != 0))
        {
            if(!animateScoreChange(g, target0 - shown0) && !actors[0].isMoving())
            {
                scoreFont.drawString(
                    g,
                    new StringBuffer().append(shown1).append("").toString(),
                    sx + 28,
                    280,
                    17);
                scoreFont.drawString(
                    g,
                    new StringBuffer().append(shown0).append("").toString(),
                    sx,
                    280,
                    17);
            }
            else
            {
                // Clipping to one text row hides the old and new numbers as they scroll past
                // during the roll.
                g.setClip(sx - 22, 280, 70, 11);
                scoreFont.drawString(
                    g,
                    new StringBuffer().append(shown1).append("").toString(),
                    sx + 28,
                    280,
                    17);
                scoreFont.drawString(
                    g,
                    new StringBuffer().append(shown0).append("").toString(),
                    sx,
                    280 + scoreRollY,
                    17);
                scoreFont.drawString(
                    g,
                    new StringBuffer().append(target0).append("").toString(),
                    sx,
                    267 + scoreRollY,
                    17);

                scoreRollY++;
                // scoreRollY runs from -2 to 12 as a vertical offset; after 15 frames the shown
                // score snaps to the target.
                if(scoreRollY == 13)
                {
                    scoreRollY = -2;
                    shownScore0 = target0;
                }
            }
        }
        else if( (shown1 != target1) && (target1 != 0))
        {
            if(!animateScoreChange(g, target1 - shown1) && !actors[0].isMoving())
            {
                scoreFont.drawString(
                    g,
                    new StringBuffer().append(shown0).append("").toString(),
                    sx,
                    280,
                    17);
                scoreFont.drawString(
                    g,
                    new StringBuffer().append(shown1).append("").toString(),
                    sx + 28,
                    280,
                    17);
            }
            else
            {
                g.setClip(sx - 22, 280, 70, 11);
                scoreFont.drawString(
                    g,
                    new StringBuffer().append(shown0).append("").toString(),
                    sx,
                    280,
                    17);
                scoreFont.drawString(
                    g,
                    new StringBuffer().append(shown1).append("").toString(),
                    sx + 28,
                    280 + scoreRollY,
                    17);
                scoreFont.drawString(
                    g,
                    new StringBuffer().append(target1).append("").toString(),
                    sx + 28,
                    267 + scoreRollY,
                    17);

                scoreRollY++;
                if(scoreRollY == 13)
                {
                    scoreRollY = -2;
                    shownScore1 = target1;
                }
            }
        }
        else
        {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if(offsetX != 0)
            {
                scoreFont.drawString(
                    g,
                    new StringBuffer().append(shown0).append("").toString(),
                    ox,
                    280,
                    17);
                scoreFont.drawString(
                    g,
                    new StringBuffer().append(shown1).append("").toString(),
                    ox + 28,
                    280,
                    17);
            }
            else if(offsetX != 90)
            {
                scoreFont.drawString(
                    g,
                    new StringBuffer().append(shown0).append("").toString(),
                    ox + 213,
                    280,
                    17);
                scoreFont.drawString(
                    g,
                    new StringBuffer().append(shown1).append("").toString(),
                    ox + 213 + 28,
                    280,
                    17);
            }
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        /*
         * Draw the marker below the scores
         */
        if(offsetX == 90)
        {
            ox -= 1;
        }
        else if(offsetX == 0)
        {
            ox += 240;
        }
        arrowSprite.drawFrameBuffered(0, ox, 293, 0);
    }

    private static void showPoints(final int x, final int y)
    {
        pointsAlpha = 255;
        pointsX = x;
        pointsY = y;
        // The text is kept 15 px inside the table edges so it does not overlap the cushions.
        if(y < (offsetY + 20))
        {
            pointsY += 15;
        }
        else if(y > (300 + offsetY - 20))
        {
            pointsY -= 15;
        }
        if(x < 120)
        {
            pointsX += 15;
        }
        else
        {
            pointsX -= 15;
        }

        // A player entry of -1 inverts the flip flag before choosing the palette.
        final boolean reverse = controllerIds[activePlayer] == -1 ? !flipAim
                : flipAim;

        pointsFont.setPalette(reverse ? 1 : 0);
    }

    private static boolean scoresSettled()
    {
        if( (shownScore0 == frameScores[0]) && (shownScore1 == frameScores[1]))
        {
            return true;
        }
        return false;
    }

    /* Fades out the "+points" text; returns true once it has faded */
    private static boolean animateScoreChange(final Graphics g, final int diff)
    {
        // Fading stops once alpha falls to 80 or below, and the caller then treats the change as
        // finished.
        if(pointsAlpha > 80)
        {
            if(pointsAlpha > 20)
            {
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if(hudFramed)
                {
                    pointsAlpha -= 20;
                }
                else
                {
                    pointsAlpha -= 40;
                }
                pointsFont.setPaletteAlpha(pointsFont.getPalette(), pointsAlpha);

                pointsFont.drawText(
                    new StringBuffer().append("+").append(diff).toString(),
                    pointsX + offsetX,
                    pointsY,
                    3);
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    private static void setupBalls(final byte[] bytes)
    {
        /*
         * Reset balls
         */
        for(int i = 0; i < actors.length; i++)
        {
            actors[i].setActive(false);
            actors[i].pocketed = true;
            actors[i].hidden = true;
            actors[i].update();
        }
        int ball = 1;

        for(int i = 0; i < bytes.length; i += 2)
        {
            // Each record skips a leading byte, then reads 16-bit little-endian type, x and y;
            // type 21 has an extra awake flag.
            i++;
            final int type = (short)((bytes[i++] & 255) | ( (bytes[i++] & 255) << 8));

            i += 2;
            int x = (short)((bytes[i++] & 255) | ( (bytes[i++] & 255) << 8));
            int y = (short)((bytes[i++] & 255) | ( (bytes[i++] & 255) << 8));

            // Positions are offset by 3 px, and y is negated into the physics space as 14-bit
            // fixed point.
            x += 3;
            y += 3;
            boolean awake = true;

            if(type == 21)
            {
                awake = ( (short)((bytes[i++] & 255) | ( (bytes[i++] & 255) << 8)) == 1) ? true
                        : false;
            }
            int n;

            // Type 1 entries take ball indices 1, 2, 3 in order; other types use their type as a
            // fixed actor index.
            if(type == 1)
            {
                n = ball++;
            }
            else
            {
                n = type;
            }
            final Actor actor = actors[n];

            actor.setScreenPosition(x, y);
            actor.setAnimation(5);
            actor.pocketed = !awake;
            actor.hidden = !awake;
            actor.target = null;
            actor.layer = 3;
            actor.setPosition(x << FP_SHIFT, -y << FP_SHIFT);
            actor.startX = x << FP_SHIFT;
            actor.startY = -y << FP_SHIFT;
            actor.homeX = actor.startX;
            actor.homeY = actor.startY;
            setVectorXY(actor.renderPos, x << FP_SHIFT, -y << FP_SHIFT);
            actor.update();
        }

        if(GameLogic.isMode(4))
        {
            // In mode 4, balls 2 to 14 are disabled after placement, overriding the layout.
            for(int i = 2; i < 15; i++)
            {
                actors[i].setActive(false);
                actors[i].pocketed = true;
                actors[i].hidden = true;
                actors[i].update();
            }
        }
    }




	private static Actor createActor(Sprite spriteA, Sprite spriteB, int number) {
        Actor actor = null;
        try {
            actor = new Actor(1, spriteA, spriteB, number);
            actor.group = 0;
            actor.kind = 1;
            actor.setAnimation(0);
            actor.hidden = false;
            // The tail pointer is null only before the first actor, which then becomes both head
            // and tail.
            if (actorTail == null) {
                actorHead = actor;
                actorTail = actorHead;
                actor.next = null;
            } else {
                actorTail.next = actor;
                actor.next = null;
                actorTail = actor;
            }
        } catch (Throwable _ex) {
            new StringBuffer().append("buf: ").append(spriteA).append(", type ").append(number).toString();
        }
        return actor;
    }

    // Parses little-endian layout records; 1000 = cushion point, 1100 = pocket
    private static void loadLevelLayout(byte[] data, int pos) {
        Actor actor = null;
        prevCushionPoint = null;
        vertexCount = 0;
        upperSegmentCount = 0;
        lowerSegmentCount = 0;
        segmentCount = 0;
        int pocketIndex = 0;
        // Each record is 2 skipped bytes, a 16-bit command, 2 skipped bytes and signed 16-bit x
        // and y, then command-specific words; the loop's own pos += 2 skips 2 more bytes after
        // each record.
        for (; pos < data.length; pos += 2) {
            pos++;
            short cmd =(short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
            pos += 2;
            int x = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
            int y = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
            x += 5;
            y += 5;
            switch(cmd) {
                case 1000: {
                    int flag;
                    // Only a word equal to 1 creates a standalone node; any other value, such as 0
                    // or 2, adds none.
                    if((flag = (data[pos++] & 0xff | (data[pos++] & 0xff) << 8) == 1 ? 1 : 0) != 0) {
                        actor = new Actor(16, null, null, -1);
                        actor.number = 26;
                        actor.setPosition(x << FP_SHIFT, -y << FP_SHIFT);
                        Actor.cushionPoints[vertexCount++] = actor;
                    }
                    // prevCushionPoint holds the previous cushion point, so a segment actor is built only from
                    // the second point on, running from that point to this one.
                    if(prevCushionPoint != null) {
                        actor = new Actor(8, null, null, 0);
                        actor.number = 26;
                        assignVector(actor.target, prevCushionPoint);
                        setVectorXY(actor.segmentEnd, x << FP_SHIFT, -y << FP_SHIFT);
                        assignVector(actor.facing, actor.segmentEnd);
                        subtractVector(actor.facing, prevCushionPoint);
                        normalizeVector(actor.facing);
                        assignVector(actor.rotated, actor.facing);
                        rotate90(actor.rotated);
                    }
                    if(prevCushionPoint != null) {
                        // Every fourth segment (segmentCount 0, 4, 8...) goes into cushionSegments from index 18
                        // up; the rest fill it from index 0, so more than 18 of those would
                        // overrun into the second group.
                        if(segmentCount++ % 4 == 0) {
                            Actor.cushionSegments[18 + upperSegmentCount++] = actor;
                        } else {
                            Actor.cushionSegments[lowerSegmentCount++] = actor;
                        }
                    }
                    // The y axis is negated so that layout y, which grows downward, becomes world
                    // y growing upward in 14-bit fixed point.
                    prevCushionPoint = makeVector(x << FP_SHIFT, -y << FP_SHIFT);
                    break;
                }

                case 1100: {
                    short dx =(short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
                    short dy =(short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
                    actor = new Actor(2, null, null, pocketIndex);
                    actor.screenX = x;
                    actor.screenY = y;
                    actor.setPosition(x << FP_SHIFT, -y << FP_SHIFT);
                    // The target is the aim point, the placement position plus the record's
                    // signed delta.
                    setVectorXY(actor.target, x + dx << FP_SHIFT, -(y + dy) << FP_SHIFT);
                    pockets[pocketIndex] = actor;
                    pocketIndex++;
                    break;
                }
            }
        }
    }

	private static void enterScene(int index) {
		setupBalls(levelData[index]);
		resetFrameState();
		respotPending = false;
	}

	static void setSceneFocus(boolean focus) {
		if (disabled) {
			return;
		}
		if (mode == 1) {
			awaitingInput2 = focus;
			if (focus) {
				int stageId = slotData[selectedSlot][12];
				int cmd = GameLogic.stageTable[stageId][0];
				int arg = GameLogic.stageTable[stageId][1];
				int nextStage = slotData[selectedSlot][11];
				focusedStage = stageId;
				if (GameLogic.stageMode == 1) {
					// In stage mode 1 a locked stage is unlocked and play moves on to the next
					// stage index; GameLogic.highestStage only ever rises.
					if (!hasCareerWin(arg)) {
						nextStage++;
						addCareerWin(arg);
						stageId = nextStage;
						selectStage(GameLogic.stageTable[nextStage][0]);
					}
					if (GameLogic.highestStage < nextStage) {
						GameLogic.highestStage = nextStage;
					}
				} else {
					addCareerWin(cmd);
					selectStage(arg);
				}
				// The stage and next-stage fields are written back and saved even when they are
				// unchanged.
				slotData[selectedSlot][12] = stageId;
				slotData[selectedSlot][11] = nextStage;
				saveProfile(selectedSlot);
			}
		}
	}

	private static void updateTurn() {
		int previousPlayer = activePlayer;
		// shotsLeft counts the shots left in this turn; the turn passes only once it reaches
		// zero or below.
		shotsLeft--;
		if ((flags & 8) != 0) {
			portraitPoses[activePlayer] = 1;
			portraitVisible[activePlayer] = true;
			if (mode == 5 || mode == 4) {
				portraitPoses[1 - activePlayer] = 1;
			} else {
				portraitPoses[1 - activePlayer] = 2;
			}
			portraitVisible[1 - activePlayer] = true;
			frameResult = 2;
			if (mode == 1 || mode == 3) {
				introPending = false;
			}
			if (mode == 1 && slotData[selectedSlot][3] < minStake && activePlayer != 0) {
				introPending = true;
			}
		}
		if ((flags & 16) != 0) {
			portraitPoses[activePlayer] = 2;
			portraitVisible[activePlayer] = true;
			if (mode == 5 || mode == 4) {
				portraitPoses[1 - activePlayer] = 0;
			} else {
				portraitPoses[1 - activePlayer] = 1;
			}
			frameResult = 3;
			if (mode == 1 || mode == 3) {
				introPending = false;
			}
			if (mode == 1 && slotData[selectedSlot][3] < minStake && activePlayer == 0) {
				introPending = true;
			}
		}
		if ((flags & 32) != 0) {
			frameResult = 1;
		}
		// Flag 65536 forces this branch only while cpuMode is off; flag 1 always forces it.
		if ((flags & 1) != 0 || (!cpuMode && (flags & 65536) != 0)) {
			cpuMode = false;
			if (gameMode == 1) {
				restrictToD = true;
			}
			ballInHand = true;
			cueBallPlaced = false;
			cueBallToPlace = true;
			// The cue ball position and inactive state are kept because enterScene(4) rebuilds the
			// balls and would overwrite them.
			int ballX = cueBall.posX;
			int ballY = cueBall.posY;
			boolean wasHidden = cueBall.hidden;
			enterScene(4);
			jitterBalls();
			setBallsIdle();
			updateActors();
			if (wasHidden) {
				cueBall.setActive(false);
			}
			cueBall.setPosition(ballX, ballY);
			// Without flag 1 the cue ball stays out of play after the restore.
			if ((flags & 1) == 0) {
				cueBall.setActive(false);
			}
			cueBall.update();
		}
		if ((flags & 64) != 0) {
			if (gameMode == 1) {
				restrictToD = true;
			}
			ballInHand = true;
			cueBallPlaced = false;
		}
		if ((flags & 16384) != 0) {
			bonusUsed = true;
			messageShown = true;
			bannerType = 6;
		}
		if ((flags & 2) != 0) {
			breakPots = 0;
			breakScore = 0;
			if (shotsLeft <= 0) {
				portraitPoses[activePlayer] = 0;
				portraitVisible[activePlayer] = true;
				powerBarVisible[activePlayer] = false;
				advancePlayer();
				portraitPoses[activePlayer] = 0;
				portraitVisible[activePlayer] = true;
				powerBarVisible[activePlayer] = true;
				// With flag 262144 in gameMode 1, and fire allowed on the turn just ended, the
				// next player gets two shots.
				if (gameMode == 1 && allowFire && (flags & 262144) != 0) {
					shotsLeft = 2;
				} else {
					shotsLeft = 1;
				}
			}
		} else {
			// Flag 7 sets breakScore to 140 and rearms the 100 and 147 thresholds below, so each can
			// fire again.
			if (GameLogic.hasFlag(7)) {
				breakScore = 140;
				centuryShown = false;
				maximumShown = false;
				GameLogic.clearFlag(7);
			}
			breakPots++;
			breakScore += pendingPoints;
			lastSide = activePlayer;
			if (shotsLeft <= 0) {
				shotsLeft = 1;
			}
		}
		if ((flags & 2048) != 0) {
			allowFire = false;
		} else {
			allowFire = true;
		}
		// Summaries are shown only after a non-passing shot by a human player, whose controllerIds entry is
		// -1.
		if (controllerIds[previousPlayer] == -1 && (flags & 2) == 0 && potCount > 0 && cpuMode
				&& (flags & 16) == 0 && baseScreen != 3 && baseScreen != 56) {
			int rank = 0;
			bannerType = -1;
			int msgIndex = 0;
			if (breakPots > 1) {
				if (breakScore > scoreTable[0][2]) {
					scoreTable[0][2] = breakScore;
					// The second row of scoreTable holds prize money: $25 per point of the best breakScore.
					scoreTable[1][2] = breakScore * 25;
				}
				rank += breakPots - 1;
				messages[msgIndex++] = new StringBuffer().append(readStringEntry(359).toUpperCase()).append(" > ")
						.append(breakScore).toString();
				messageShown = true;
			}
			if (bonusDone) {
				scoreTable[0][0]++;
				scoreTable[1][0] += 100;
				rank++;
				messages[msgIndex] = new StringBuffer().append(readStringEntry(353).toUpperCase()).append("!")
						.toString();
				messageShown = true;
			}
			// The 147 threshold is tested before 100, so one shot triggers at most one of them,
			// and each fires only once until flag 7 rearms it.
			if (!maximumShown && breakScore >= 147) {
				scoreTable[1][3] = 1000;
				bannerType = 147;
				messageShown = true;
				maximumShown = true;
			} else if (!centuryShown && breakScore >= 100) {
				scoreTable[1][3] = 1000;
				bannerType = 100;
				messageShown = true;
				centuryShown = true;
			} else {
				switch (rank) {
					case 0:
						break;
					case 1:
						bannerType = 1;
						break;
					case 2:
						bannerType = 3;
						break;
					case 3:
						bannerType = 2;
						break;
					case 4:
						bannerType = 4;
						break;
					default:
						bannerType = 0;
						break;
				}
			}
		}
		resetTurnState();
		// The else branch runs only when no ending flag is set, so it is the one place here where cpuMode
		// turns back on.
		if ((flags & 32768) != 0 || (flags & 1) != 0 || (!cpuMode && (flags & 262144) != 0)) {
			cpuMode = false;
			if (gameMode == 1) {
				restrictToD = true;
			}
			ballInHand = true;
			cueBallPlaced = false;
		} else {
			cpuMode = true;
			if (gameMode == 0 || gameMode == 2) {
				restrictToD = false;
			}
		}
		if ((flags & 512) != 0) {
			queueLocalized(lagMessageId, 0);
		}
		if ((flags & 1024) != 0) {
			queueLocalized(lagFollowUpId, 0);
		}
	}

	private static boolean isSelectedUnitStacked() {
		return GameLogic.choiceTable[challengeIndex] != null && GameLogic.choiceTable[challengeIndex][5] > 1;
	}

	private static void resetSelection() {
		comboTimer = 255;
		lessonStep = -1;
		choiceMax = 1;
		GameLogic.resetChoices();
		GameLogic.selectChoice(challengeIndex);
	}

	private static void handleCommand(int command, int value) {
		switch (command) {
			case 0:
				if (value == 1) {
					switch (baseScreen) {
						default:
							break;
						case 3:
							setRuleCommand(22);
							break;
						case 4:
							switch (gameMode) {
								case 1:
									if (!cpuMode) {
										setRuleCommand(1);
									} else if (aiEnabled) {
										setRuleCommand(6);
									} else {
										setRuleCommand(11);
									}
									break;
								default:
									setRuleCommand(18);
									break;
							}
							break;
						case 5:
							setRuleCommand(18);
							break;
						case 56:
							setRuleCommand(21);
							break;
					}
				} else if (value == 0) {
					collisionIndex = 0;
					flags = 0;
				}
				break;
			case 18:
				GameLogic.judgeChallengeShot(value);
				break;
			case 21:
				if (value == 1) {
					nextCollision();
					// Reds (1 to 15) in hitNumber or moverNumber set victory, failing the shot below, when contactKind is
					// 1.
					if (contactKind == 1 && (hitNumber <= 15 && hitNumber > 0 || moverNumber <= 15 && moverNumber > 0)) {
						victory = true;
					}
					if (contactKind == 2 && moverNumber == 0) {
						// This assignment replaces all flags, unlike the ball-128 case, which ORs
						// flag 16 in.
						GameCanvas.flags = 16;
						setRuleCommand(-1);
						return;
					} else if (contactKind == 128 && moverNumber == 0) {
						GameCanvas.flags |= 16;
						setRuleCommand(-1);
						return;
					} else {
						int handled = 0;
						if (contactPair == null) {
							switch (lessonIndex) {
								case 0:
									GameCanvas.flags |= actors[17].pocketed && !victory ? 8 : 16;
									handled = 1;
									break;
								case 1:
									GameCanvas.flags |= actors[17].pocketed && !victory ? 8 : 16;
									handled = 1;
									break;
								case 2:
									GameCanvas.flags |= actors[16].pocketed && actors[17].pocketed && !victory ? 8 : 16;
									handled = 1;
									break;
								case 3:
									GameCanvas.flags |= actors[17].pocketed && !victory && cueRaised ? 8 : 16;
									handled = 1;
									break;
								case 4:
									GameCanvas.flags |= actors[17].pocketed && !victory && jumpShot ? 8 : 16;
									handled = 1;
									break;
								default:
									break;
							}
						}
						if (handled != 0) {
							setRuleCommand(-1);
							return;
						}
					}
				} else if (value == 0) {
					victory = false;
					GameCanvas.flags = 0;
					GameCanvas.flags |= 8192;
				}
				break;
			case 22:
				if (value == 1) {
					nextCollision();
					if (contactPair == null) {
						if (cushionHits >= 1 && cushionHits < 4) {
							// The second lag (the first one's ball was placed by the retry) is
							// judged against the first; the first passes the turn.
							if (secondLag) {
								// -2049 clears bit 2048, so fire is allowed again on the next
								// turn.
								GameCanvas.flags &= -2049;
								if (lagBall.screenY > cueBall.screenY) {
									// 1546 is 1024|512|8|2, 1544 is the same without 2, and 3618
									// is 2048|1024|512|32|2.
									GameCanvas.flags |= 1546;
									lagMessageId = 89;
									lagFollowUpId = 92;
								} else if (lagBall.screenY < cueBall.screenY) {
									GameCanvas.flags |= 1544;
									lagMessageId = 89;
									lagFollowUpId = 92;
								} else {
									GameCanvas.flags |= 3618;
									lagMessageId = 90;
									lagFollowUpId = 93;
								}
							} else {
								GameCanvas.flags |= 2050;
							}
							setRuleCommand(-1);
							return;
						}
						GameCanvas.flags |= 1546;
						lagMessageId = 91;
						lagFollowUpId = 94;
						GameCanvas.flags &= -2049;
						setRuleCommand(-1);
						return;
					}
					// Bits 8 to 64 of contactKind (a cushion) with moverNumber 0 count a cushion hit only when
					// contactPair is set, since every null case has already returned.
					if ((contactKind & 120) != 0 && moverNumber == 0) {
						cushionHits++;
					}
				} else if (value == 0) {
					cushionHits = 0;
					GameCanvas.flags |= 8192;
				}
				break;
		}
	}

	private static void showLagHint() {
		if (!lagHintShown) {
			queueLocalized(438, 0);
			lagHintShown = true;
		}
	}

	public static void useDefaultTable() {
		activeTable = characterTable;
	}

	private static void useSavedTable() {
		activeTable = strongestTable;
	}

	private static void buildDefaultTable() {
		strongestTable = new int[120];
		for (int row = 0; row < 10; row++) {
			for (int col = 0; col < 12; col++) {
				// Every one of the 10 rows is a copy of row 9 of characterTable, whose row starts at
				// index 108.
				strongestTable[row * 12 + col] = characterTable[108 + col];
			}
		}
	}

	// 10 rows of 12 values: fixed-point percentages, fixed-point integers and bytes
	private static void loadTable() {
		int offset = 0;
		// The table loads once; later calls return at once while activeTable is set.
		if (activeTable != null) {
			return;
		}
		byte[] raw = loadRawTable(0);
		activeTable = new int[120];
		for (int row = 0; row < 10; row++) {
			for (int col = 0; col < 12; col++) {
				if (col <= 6 || col == 9) {
					// Columns 0 to 6 and 9 are percentages: a stored 50 becomes (50 << 14) / 100 =
					// 8192, which is 0.5.
					activeTable[row * 12 + col] = (readIntLE(raw, offset) << FP_SHIFT) / 100;
					offset += 4;
				} else if (col <= 8) {
					activeTable[row * 12 + col] = readIntLE(raw, offset) << FP_SHIFT;
					offset += 4;
				} else {
					// Columns 10 and 11 take one unsigned byte each, so a row uses 9 * 4 + 2 = 38
					// bytes.
					activeTable[row * 12 + col] = raw[offset++] & 0xff;
				}
			}
		}
		finishTable();
		characterTable = activeTable;
		buildDefaultTable();
	}

	private static int addActionNode(Actor actor, int[] from, int[] to, int[] extra, Object[] next) {
		Object[] node;
		(node = actionNodes[actionCount])[0] = actor;
		if (node[1] == null) {
			node[1] = new int[2];
		}
		if (from != null) {
			assignVector((int[]) node[1], from);
		} else {
			setVectorXY((int[]) node[1], 0, 0);
		}
		if (node[2] == null) {
			node[2] = new int[2];
		}
		if (to != null) {
			assignVector((int[]) node[2], to);
		} else {
			setVectorXY((int[]) node[2], 0, 0);
		}
		node[4] = extra;
		node[3] = next;
		return actionCount++;
	}

	private static int addActionState(int value) {
		actionState[actionStateCount * 3 + 0] = value;
		return actionStateCount++;
	}

	// Result is cached in node[4]; node[3] links to the parent node
	private static int computeActionValue(Object[] node) {
		if (node[4] != null) {
			return ((int[]) node[4])[0];
		}
		int[] cache = new int[4];
		// The cache is stored before recursing, so a node reached twice returns its partial value
		// and no cycle recurses forever.
		node[4] = cache;
		Object[] parent = (Object[]) node[3];
		cache[0] = computeActionValue(parent);
		if (cache[0] == 0) {
			return cache[0] = 0;
		}
		int[] parentData = (int[]) parent[4];
		Object tmpA = null;
		Object tmpB = null;
		Object tmpC = null;
		int[] dirA = copyVector((int[]) node[2]);
		Actor actorRef = (Actor) parent[0];
		int[] dirB = copyVector((int[]) parent[2]);
		cache[1] = vectorLength(dirA);
		cache[2] = parentData[2];
		normalizeVector(dirA);
		normalizeVector(dirB);
		int scale = FP_ONE;
		if (actorRef.kind == 8) {
			// (v << 28) / 8192 >> 14 equals v * 2 in fixed point, since 8192 is 0.5.
			cache[2] = (int) (((long) parentData[2] << 28) / 8192L >> FP_SHIFT);
		} else if (actorRef.kind == 1) {
			if (dirB[0] != 0 || dirB[1] != 0) {
				scale = dotProduct(dirA, dirB);
			}
			// A dot product of zero or below means the path turns back at least 90 degrees, so the
			// action is dropped.
			if (scale <= 0) {
				return cache[0] = 0;
			}
			// Dividing by the cosine raises the needed value; at cos 0.5 (8192) it doubles.
			cache[2] = (int) (((long) cache[2] << 28) / scale >> FP_SHIFT);
			cache[0] = (int) ((long) parentData[0] * scale >> FP_SHIFT);
		}
		cache[2] = Actor.powerForDistance(cache[2], cache[1]);
		cache[1] += parentData[1];
		// A ratio above 32768, which is 2.0, marks the action as impossible.
		if (cache[2] > 32768) {
			cache[0] = 0;
		}
		node[4] = cache;
		return cache[0];
	}

	private static int evaluateAction(int index) {
		int baseIdx = index * 3;
		Object[] node;
		Object[] parent;
		Actor actorRef = (Actor) (parent = (Object[]) (node = actionNodes[actionState[baseIdx + 0]])[3])[0];
		Object tmp = null;
		actionState[baseIdx + 1] = computeActionValue(node);
		if (actionState[baseIdx + 1] == 0) {
			return actionState[baseIdx + 2] = 0;
		}
		// A value below the player's threshold in column 6 of the active table is rejected.
		if (actionState[baseIdx + 1] < activeTable[playerCharacters[activePlayer] * 12 + 6]) {
			return actionState[baseIdx + 2] = 0;
		}
		int hasCushion = 0;
		int chainIndex = -1;
		int totalLen = 0;
		Object[] cursorNode = actionNodes[actionState[baseIdx + 0]];
		collisionCount = 0;
		while (cursorNode != null) {
			Actor current = (Actor) cursorNode[0];
			totalLen += vectorLength((int[]) cursorNode[2]);
			chainIndex++;
			if (current.kind == 8) {
				hasCushion = 1;
			}
			if (actorRef != null && current != null) {
				if (current.kind != 1) {
					recordCollision(actorRef, current);
					current = actorRef;
				} else {
					recordCollision(current, actorRef);
				}
			}
			actorRef = current;
			cursorNode = (Object[]) cursorNode[3];
		}
		if (baseScreen != 22 && baseScreen != 3) {
			updatePocketMask();
		} else {
			resetPhase();
		}
		// The weight starts at 1.0 (16384); flag 8 makes it 4.0 and each following flag halves or
		// quarters it.
		actionState[baseIdx + 2] = FP_ONE;
		if ((flags & 8) != 0) {
			actionState[baseIdx + 2] <<= 2;
		} else {
			if ((flags & 64) != 0) {
				actionState[baseIdx + 2] >>= 1;
			}
			if ((flags & 8192) == 0 && gameMode != 2) {
				actionState[baseIdx + 2] >>= 1;
			} else if ((flags & 8192) == 0 && (flags & 131072) == 0 && gameMode == 2) {
				actionState[baseIdx + 2] >>= 1;
			}
			if ((flags & 262144) != 0 || (flags & 16384) != 0) {
				actionState[baseIdx + 2] >>= 1;
			}
			if ((flags & 2) != 0) {
				actionState[baseIdx + 2] >>= 1;
			}
			if ((flags & 32) != 0) {
				actionState[baseIdx + 2] >>= 2;
			} else if ((flags & 16) != 0) {
				// Flag 16 sets the weight to zero unless flag 32 is also set, which takes the
				// quarter instead.
				return actionState[baseIdx + 2] = 0;
			}
		}
		if (hasCushion != 0) {
			// A chain that uses a cushion (kind 8) keeps half its value.
			actionState[baseIdx + 1] = (int) ((long) actionState[baseIdx + 1] * 8192L >> FP_SHIFT);
		}
		if (totalLen > 0) {
			// The length penalty is totalLen / 2560 in fixed point, because 41943040 is 2560 <<
			// 14; a total length of 1280 units halves the value.
			actionState[baseIdx + 1] = (int) ((long) actionState[baseIdx + 1]
					* (FP_ONE - (int) (((long) totalLen << 28) / 41943040L >> FP_SHIFT)) >> FP_SHIFT);
		}
		if (chainIndex > 1) {
			// 4398046511104 is 1 << 42, so the factor is 1 / (chainIndex - 1): three links halve
			// the value.
			actionState[baseIdx + 1] = (int) ((long) actionState[baseIdx + 1]
					* (int) (4398046511104L / (chainIndex - 1 << FP_SHIFT) >> FP_SHIFT) >> FP_SHIFT);
		}
		int result = actionState[baseIdx + 1];
		// The loop runs once and multiplies the value by the weight.
		for (int pass = 2; pass < 3; pass++) {
			result = (int) ((long) result * actionState[baseIdx + 2] >> FP_SHIFT);
		}
		return result;
	}

	private static Actor findTargetActor(Actor actor) {
		Actor found = null;
		if (actor.posX == 0 && actor.posY == 0 && actor.kind == 8) {
			// A zero position on a cushion (kind 8) means no real target, so the first unpocketed, shown actor
			// numbered activeTarget among the first 22 is used instead, if there is one.
			for (int idx = 0; (found = idx < 22 ? actors[idx] : null) != null
					&& (found.number != activeTarget || found.pocketed || found.hidden); idx++) {
			}
		}
		if (found != null) {
			return found;
		}
		return actor;
	}

	private static void selectActionTarget(int index) {
		Object[] node = actionNodes[actionState[index * 3 + 0]];
		if (ballInHand) {
			Object[] parent;
			if ((parent = (Object[]) node[3]) != null) {
				Actor target = findTargetActor((Actor) parent[0]);
				setVectorXY(cueDirection, target.posX - cueBall.posX, target.posY - cueBall.posY);
			} else {
				assignVector(cueDirection, (int[]) node[2]);
			}
		} else {
			assignVector(cueDirection, (int[]) node[2]);
		}
		int slot = playerCharacters[activePlayer];
		int range;
		// random angular spread around the aimed direction
		if ((range = activeTable[slot * 12 + 9] + (bonusPercent << FP_SHIFT) / 100) != 0) {
			// The jitter comes from a 24-bit non-negative random value and falls within about
			// -range to +range; a range of 1 always gives 1.
			int jitter = range - (random.nextInt() & 0xFFFFFF) % ((range << 1) - 1);
			rotateVector(cueDirection, jitter);
		}
		// Shot power is the node's cached need in fixed point, randomly scaled.
		shotPower = randomScale(((int[]) node[4])[2]);
		setVectorXY(spinOffset, 0, 0);
		cueRaised = false;
	}



  /**
   * Returns true only when the swept path of actor.body along its velocity reaches at least 1016
   * of 1024, i.e. nearly the whole move is free. probing is 1 only while the sweep runs.
   */
  private static boolean canReachTarget(Actor actor) {
    actor.body.probing = 1;
    int r;

    // Long moves are swept in two halves.
    if (Math.abs(actor.body.velocity[1]) > 1769472) {
      // Velocity is halved here and doubled after the sweeps, so callers see it unchanged.
      // Shifting drops the low bit of odd components.
      setVectorXY(actor.body.velocity, actor.body.velocity[0] >> 1, actor.body.velocity[1] >> 1);
      if ((r = Actor.sweep(Actor.cueBall, 1024, false, true, false)) >= 1016) {
        // The second half is swept from the midpoint only when the first half is clear. The body
        // is then put back on the actor's own position.
        actor.body.setPosition(actor.body.posX + actor.body.velocity[0], actor.body.posY + actor.body.velocity[1]);
        r = Actor.sweep(Actor.cueBall, 1024, false, true, false);
        actor.body.setPosition(actor.posX, actor.posY);
      }
      setVectorXY(actor.body.velocity, actor.body.velocity[0] << 1, actor.body.velocity[1] << 1);
    } else {
      r = Actor.sweep(Actor.cueBall, 1024, false, true, false);
    }
    actor.body.probing = 0;

    if (r >= 1016) {
      return true;
    }
    return false;
  }

  // Tries to reach the target by bouncing off each of the four table edges.
  private static void planRoute(Actor actor, Object[] targetNode) {
    actor.body.posX = actor.posX;
    actor.body.posY = actor.posY;
    actor.body.velocity[0] = 0;
    actor.body.velocity[1] = 0;
    int[] t = (int[]) targetNode[1];
    int targetX = t[0];
    int targetY = t[1];

    // Targets outside the rectangle from x 266240..2207744 and y -4632576..-249856 are dropped
    // before any edge is tried.
    if (targetX < 266240 || targetX > 2207744 || targetY < -4632576 || targetY > -249856) {
      return;
    }

    int[] bounce = new int[2];
    for (int side = 0; side < 4; side++) {
      // Each success adds two nodes, so planning stops at 58 to keep both inside the 60-row
      // actionNodes table.
      if (actionCount >= 58) {
        actor.body.velocity[0] = 0;
        actor.body.velocity[1] = 0;
        return;
      }
      actor.body.setPosition(actor.posX, actor.posY);
      switch (side) {
        case 0: {
          int delta = targetY - actor.body.posY;
          int near;
          // The bounce point splits the straight line in the ratio of the distances to the edge
          // from start and from target, as in a mirror reflection. For example, a near distance of
          // 100 and a far distance of 300 give a total of 400 and a ratio of 0.25 in 14-bit fixed
          // point, so the bounce lies a quarter of delta along.
          int total = (near = 266240 - actor.body.posX) + 266240 - targetX;
          bounce[0] = 266240;
          // The ratio is built with a 28-bit shift and brought back to 14 bits before the
          // multiply, so the long product keeps its precision. A total of zero would divide by
          // zero.
          bounce[1] = actor.body.posY + (int) ((long) delta * (int) (((long) near << 28) / total >> FP_SHIFT) >> FP_SHIFT);
          break;
        }
        case 1: {
          int delta = targetX - actor.body.posX;
          int near;
          int total = (near = -249856 - actor.body.posY) - 249856 - targetY;
          bounce[0] = actor.body.posX + (int) ((long) delta * (int) (((long) near << 28) / total >> FP_SHIFT) >> FP_SHIFT);
          bounce[1] = -249856;
          break;
        }
        case 2: {
          int delta = targetY - actor.body.posY;
          int near;
          int total = (near = 2207744 - actor.body.posX) + 2207744 - targetX;
          bounce[0] = 2207744;
          bounce[1] = actor.body.posY + (int) ((long) delta * (int) (((long) near << 28) / total >> FP_SHIFT) >> FP_SHIFT);
          break;
        }
        case 3: {
          int delta = targetX - actor.body.posX;
          int near;
          int total = (near = -4632576 - actor.body.posY) + (-4632576 - targetY);
          bounce[0] = actor.body.posX + (int) ((long) delta * (int) (((long) near << 28) / total >> FP_SHIFT) >> FP_SHIFT);
          bounce[1] = -4632576;
          break;
        }
        default:
          break;
      }

      // Bounces on the side edges (0 and 2) are allowed only in the y bands checked here. Bounces
      // on the end edges (1 and 3) must land between x 458752 and 1933312.
      if (side != 0 && side != 2
          || bounce[1] <= -475136 && (bounce[1] >= -1949696 || bounce[1] <= -2293760) && bounce[1] >= -3751936) {
        if (side != 1 && side != 3 || bounce[0] >= 458752 && bounce[0] <= 1933312) {
          if (bounce[0] >= 266240 && bounce[0] <= 2207744 && bounce[1] >= -4632576 && bounce[1] <= -249856) {
            setVectorXY(actor.body.velocity, bounce[0] - actor.body.posX, bounce[1] - actor.body.posY);
            // Both legs must pass canReachTarget: first start to bounce, then bounce to target.
            if (bounce[0] > 212992 && bounce[0] < 2260992 && bounce[1] > -4685824 && bounce[1] < -196608
                && canReachTarget(actor)) {
              actor.body.setPosition(bounce[0], bounce[1]);
              setVectorXY(actor.body.velocity, targetX - bounce[0], targetY - bounce[1]);
              if (canReachTarget(actor)) {
                actor.body.setPosition(bounce[0], bounce[1]);
                setVectorXY(actor.body.velocity, targetX - bounce[0], targetY - bounce[1]);
                // The bounce-to-target leg is stored first under the sentinel actor. The actor's
                // own leg then points to it through actionNodes[idx].
                int idx = addActionNode(Actor.sentinel, bounce, actor.body.velocity, null, targetNode);
                actor.body.setPosition(actor.posX, actor.posY);
                setVectorXY(actor.body.velocity, bounce[0] - actor.body.posX, bounce[1] - actor.body.posY);
                int second = addActionNode(actor, null, actor.body.velocity, null, actionNodes[idx]);
                if (actor == cueBall && actionStateCount < 8) {
                  int slot;
                  int sc;
                  if ((sc = evaluateAction(slot = addActionState(second))) != 0) {
                    if (bestScore < sc) {
                      bestScore = sc;
                      bestIndex = slot;
                    }
                    // A route for the cue ball that scores is kept, and bestScore/bestIndex track
                    // the highest one. A zero score gives the slot back and falls through to
                    // remove both nodes.
                    continue;
                  }
                  actionStateCount--;
                } else {
                  int[] landing = (int[]) actionNodes[second][1];
                  setVectorXY(actor.body.velocity, bounce[0] - actor.body.posX, bounce[1] - actor.body.posY);
                  actor.body.posX = actor.posX;
                  actor.body.posY = actor.posY;
                  assignVector(landing, actor.body.velocity);
                  normalizeVector(landing);
                  // The landing point is set 106496 back from the start against the direction of
                  // travel. Routes are kept only when that point stays on the table.
                  scaleVector(landing, -106496);
                  setVectorXY(landing, actor.body.posX + landing[0], actor.body.posY + landing[1]);
                  if (landing[0] >= 266240 && landing[0] <= 2207744 && landing[1] >= -4632576
                      && landing[1] <= -249856) {
                    continue;
                  }
                }
                // The two nodes added for this route are removed again.
                actionCount -= 2;
              }
            }
          } else {
            setVectorXY(actor.body.velocity, 0, 0);
          }
        } else {
          setVectorXY(actor.body.velocity, 0, 0);
        }
      } else {
        setVectorXY(actor.body.velocity, 0, 0);
      }
    }
    actor.body.posX = actor.posX;
    actor.body.posY = actor.posY;
    setVectorXY(actor.body.velocity, 0, 0);
  }

  /**
   * Direct-line counterpart of planRoute. It adds one node when the straight path is clear and
   * removes it again if it scores zero or its landing point leaves the table.
   */
  private static void tryMoveTo(Actor actor, Object[] targetNode) {
    actor.body.posX = actor.posX;
    actor.body.posY = actor.posY;
    actor.body.velocity[0] = 0;
    actor.body.velocity[1] = 0;

    int[] t = (int[]) targetNode[1];
    setVectorXY(actor.body.velocity, t[0] - actor.body.posX, t[1] - actor.body.posY);

    if (canReachTarget(actor)) {
      int idx = addActionNode(actor, null, actor.body.velocity, null, targetNode);
      if (actor == cueBall) {
        int slot;
        int sc;
        if ((sc = evaluateAction(slot = addActionState(idx))) != 0) {
          if (bestScore < sc) {
            bestScore = sc;
            bestIndex = slot;
          }
        } else {
          actionStateCount--;
          actionCount--;
        }
      } else {
        int[] landing = (int[]) actionNodes[idx][1];
        landing[0] = actor.body.velocity[0];
        landing[1] = actor.body.velocity[1];
        normalizeVector(landing);
        scaleVector(landing, -106496);
        landing[0] = actor.body.posX + landing[0];
        landing[1] = actor.body.posY + landing[1];
        // The node is discarded when the point behind the actor leaves the table.
        if (landing[0] < 266240 || landing[0] > 2207744 || landing[1] < -4632576 || landing[1] > -249856) {
          actionCount--;
        }
      }
    }
    actor.body.velocity[0] = 0;
    actor.body.velocity[1] = 0;
  }

  private static int randomScale(int n) {
    int n2;

    // 14-bit fixed point: n is scaled by profile entry 2, plus entry 5 times a random value in
    // 0..1023/1024. Negative results become 819 and values above 16384 are capped.
    if ((n2 = (int) ((long) n * activeTable[playerCharacters[activePlayer] * 12 + 2] >> FP_SHIFT)
        + (int) ((long) activeTable[playerCharacters[activePlayer] * 12 + 5]
            * ((random.nextInt() & 0x3ff) << FP_SHIFT >> 10) >> FP_SHIFT)) < 0) {
      n2 = 819;
    } else if (n2 > FP_ONE) {
      n2 = FP_ONE;
    }
    return n2;
  }

  private static void scanFirstGroup() {
    int last = 0;
    int[] t2 = { FP_ONE, 0, 1638, FP_ONE };

    actionCount = 0;
    for (Actor actor = Actor.firstPocket; actor != null; actor = actor.next) {
      // Rebuilds group 0 from the pocket list, one node per pocket's aim point. actionGroups[0] then spans nodes 0..last.
      last = addActionNode(actor, actor.target, null, t2, null);
    }
    actionGroups[0][0] = 0;
    actionGroups[0][1] = last;
  }

  private static void sampleNeighbors(int n) {
    int last = 0;
    int[] t2 = { FP_ONE, 0, 1638, FP_ONE };

    actionCount = 0;
    searchBall = Actor.head;
    while (searchBall != null) {
      if (searchBall.number != n) {
        searchBall = searchBall.next;
        continue;
      }
      // Five candidates are made, the actor's own position and four points 53248 away along each
      // axis. Only the first actor with id n is used.
      int[] t = makeVector(searchBall.posX, searchBall.posY);
      addActionNode(searchBall, t, null, t2, null);
      t[0] = searchBall.posX + 53248;
      t[1] = searchBall.posY;
      addActionNode(searchBall, t, null, t2, null);
      t[0] = searchBall.posX - 53248;
      t[1] = searchBall.posY;
      addActionNode(searchBall, t, null, t2, null);
      t[0] = searchBall.posX;
      t[1] = searchBall.posY + 53248;
      addActionNode(searchBall, t, null, t2, null);
      t[0] = searchBall.posX;
      t[1] = searchBall.posY - 53248;
      last = addActionNode(searchBall, t, null, t2, null);
      break;
    }

    actionGroups[0][0] = 0;
    actionGroups[0][1] = last;
  }

  private static void runGroup(int group, boolean viaCushion) {
    // A start index of 0 marks an empty group, so node 0 can never begin groups 1 to 4.
    if (actionGroups[group][0] != 0) {
      for (int nodeIndex = actionGroups[group][0]; nodeIndex <= actionGroups[group][1]
          && actionCount < MAX_ACTION_NODES && actionStateCount < 8; nodeIndex++) {
        Object[] node = actionNodes[nodeIndex];
        Actor actor = (Actor) node[0];

        if (actor.kind == 1) {
          int id = actor.number;
          // Actors of kind 1 take part only when their id bit is set in the active player's second
          // targetMasks word.
          if ((targetMasks[(activePlayer << 2) + 1] & 1 << id) == 0) {
            continue;
          }
        }
        if (actor != Actor.sentinel) {
          if (viaCushion) {
            planRoute(cueBall, node);
          } else {
            tryMoveTo(cueBall, node);
          }
        }
      }
    }
    // Finishing a group moves the phase cursor on and resets the row within the group.
    searchPhase++;
    searchRow = 0;
  }

  // Handles one entry of sourceGroup per call, adding follow-up actions to group.
  private static void expandGroup(int group, int sourceGroup, boolean viaCushion) {
    // The first call for a group records where its new nodes begin.
    if (searchRow == 0) {
      actionGroups[group][0] = actionCount;
    }
    int sourceIndex = searchRow + actionGroups[sourceGroup][0];
    if (actionGroups[sourceGroup][0] != 0 || sourceGroup == 0) {
      Object[] sourceNode = actionNodes[sourceIndex];
      int ballBit = 1;
      searchBall = Actor.head;
      while (searchBall != null) {
        // Bit ballBit stands for each listed actor in turn. skippedBalls keeps the bits of actors already
        // ruled out for this source row, and it is cleared when the group ends.
        ballBit <<= 1;
        int ballNumber = searchBall.number;
        label0: {
          if (!searchBall.pocketed && (ballBit & skippedBalls) == 0 && searchBall != sourceNode[0] && (sourceGroup != 0 || ballNumber != 0)
              || forceMove) {
            switch (gameMode) {
              case 0:
              case 1: {
                Actor actor = (Actor) sourceNode[0];
                if (actor.kind == 1) {
                  if (ballNumber == 0 && (targetMasks[(activePlayer << 2) + 1] & 1 << actor.number) != 0) {
                    skippedBalls |= ballBit;
                    break label0;
                  }
                }
                if (sourceGroup == 0 && (targetMasks[(activePlayer << 2) + 0] & 1 << ballNumber) == 0) {
                  skippedBalls |= ballBit;
                  break label0;
                }
                break;
              }
              case 2: {
                Actor actor = (Actor) sourceNode[0];
                if (actor.kind == 1) {
                  if (ballNumber == 0 && actor.number != soleTarget) {
                    break label0;
                  }
                }
                break;
              }
              default:
                break;
            }
            // Expansion stops once the node or state limits used elsewhere (60 and 8) are hit.
            if (actionCount >= MAX_ACTION_NODES || actionStateCount >= 8) {
              break;
            }
            if (viaCushion) {
              planRoute(searchBall, sourceNode);
            } else {
              tryMoveTo(searchBall, sourceNode);
            }
          }
        }
        searchBall = searchBall.next;
      }
    }

    if (sourceIndex >= actionGroups[sourceGroup][1]) {
      // When no node was added, the group is marked empty (0,0). Otherwise it ends at the last
      // node added.
      if (actionGroups[group][0] == actionCount) {
        actionGroups[group][0] = 0;
        actionGroups[group][1] = 0;
      } else {
        actionGroups[group][1] = actionCount - 1;
      }
      searchPhase++;
      searchRow = 0;
      skippedBalls = 0;
      return;
    }
    searchRow++;
  }

  /**
   * Each call runs at most maxPhases phase steps. Phases whose flags are off are skipped without
   * counting toward that limit.
   */
  private static void runPhases(int maxPhases) {
    int done = 0;

    while (done < maxPhases) {
      int made = 0;

      switch (searchPhase) {
      case 3:
        if (allowCushionShots) {
          expandGroup(2, 0, true);
          made++;
        }
        break;

      case 2:
        if (allowCushionShots) {
          runGroup(1, true);
          made++;
        }
        break;

      case 7:
        if (allowComboShots && allowCushionShots) {
          runGroup(3, true);
          made++;
        }
        break;

      case 6:
        if (allowComboShots) {
          runGroup(3, false);
          made++;
        }
        break;

      case 5:
        if (allowComboShots) {
          expandGroup(3, 1, false);
          made++;
        }
        break;

      case 4:
        if (allowCushionShots) {
          runGroup(2, false);
          made++;
        }
        break;

      case 9:
        if (allowComboShots && allowCushionShots) {
          runGroup(4, false);
          made++;
        }
        break;

      case 8:
        if (allowComboShots && allowCushionShots) {
          expandGroup(4, 1, true);
          made++;
        }
        break;

      case 1:
        runGroup(1, false);
        made++;
        break;

      case 0:
        expandGroup(1, 0, false);
        made++;
        break;

      default:
        break;
      }

      done += made;
      // Phase 9 is the last one. Passing it ends this call and moves the cursor further past the
      // end, which state 1 treats as search finished.
      if (searchPhase > 9) {
        done = maxPhases;
        searchPhase++;
      }

      if (made == 0) {
        searchPhase++;
      }
    }
  }

  private static void onStateChange(int state, int subState, boolean isTrigger) {
    switch (state) {
    case 0:
      if (subState == 1) {
        if (isTrigger) {
          if (allowFire && cpuMode) {
            // State changes exit the current state with subState 2, record the new state in
            // cpuStates, then enter it with subState 0.
            onStateChange(cpuStates[cpuStateIndex], 2, false);
            cpuStates[cpuStateIndex] = 1;
            onStateChange(1, 0, false);
            return;
          }
          onStateChange(cpuStates[cpuStateIndex], 2, false);
          cpuStates[cpuStateIndex] = -1;
          onStateChange(-1, 0, false);
          return;
        }
        return;
      }
      if (subState == 0) {
        if (!allowFire) {
          setVectorXY(cueDirection, 0, FP_ONE);
          // shotPower is drawn as a percentage between activeTable columns 3 and 4 and turned back
          // into 14-bit fixed point.
          shotPower = FP_ONE * (randomInt((activeTable[playerCharacters[activePlayer] * 12 + 4] * 100 >> FP_SHIFT)
              - (activeTable[playerCharacters[activePlayer] * 12 + 3] * 100 >> FP_SHIFT))
              + (activeTable[playerCharacters[activePlayer] * 12 + 3] * 100 >> FP_SHIFT)) / 100;
        } else if (!cpuMode) {
          boolean succ = false;

          // Retry random spots until a test shot first hits an actor with id up to 15.
          do {
            int[] t1 = makeVector(0, 0);
            // The spawn point is re-rolled while the cue ball is near actors 16, 17 or 18.
            do {
              spawnBall(t1);
              cueBall.setPosition(t1[0], t1[1]);
            } while (Actor.distance(0, cueBall, actors[18]) < Integer.MAX_VALUE
                || Actor.distance(0, cueBall, actors[17]) < Integer.MAX_VALUE
                || Actor.distance(0, cueBall, actors[16]) < Integer.MAX_VALUE);
            Actor target = actors[randomInt(15)];
            Actor.clearLinks();
            setVectorXY(cueDirection, target.posX - cueBall.posX, target.posY - cueBall.posY);
            applyCueStrike(cueBall.body, true);

            int n6 = 0;
            int n7 = 50;
            clearPath();
            Actor.movingCount = 1;
            // Only the first hit of the test shot matters, because n6 stops the loop after one.
            while (Actor.movingCount != 0 && n6 < 1) {
              Actor.movingCount = 0;
              if ((n7 = Actor.stepCollision(Actor.cueBall, n7, true)) >= 0) {
                if (Actor.lastContact.kind == 1) {
                  succ = Actor.lastHitBall.number <= 15;
                }
                n6++;
                continue;
              }
              n7 = 50;
            }
          } while (!succ);

          cueBall.savedPos[0] = cueBall.posX;
          cueBall.savedPos[1] = cueBall.posY;
          shotPower = randomScale(activeTable[playerCharacters[activePlayer] * 12 + 1]);
        } else if (cpuMode && ballInHand && gameMode == 1 && bonusUsed) {
          int[] t2 = makeVector(0, 0);
          spawnBall(t2);
          cueBall.setPosition(t2[0], t2[1]);
        }

        scanFirstGroup();
        searchLevel = 0;
        forceMove = false;
        awaitingInput = false;
        return;
      }
      return;

    case 1:
      if (subState == 1) {
        runPhases(2);
        if (freeBallOffered) {
          freeBallOffered = false;
          strongShot = false;
        }

        if (isTrigger) {
          if ((keyState & ~prevKeys & keyBindings[1]) != 0 || pausePressed) {
            pausePressed = false;
            freeBallOffered = true;
            playbackView = false;
            strongShot = true;
            pushScreen(26);
            return;
          }
          // The search ends when all phases are done, a score of at least 8192 is found, or a
          // limit is reached.
          if (searchPhase > 9 || bestScore >= 8192 || actionCount >= MAX_ACTION_NODES || actionStateCount >= 8) {
            cpuStates[cpuStateIndex] = 5;
            onStateChange(5, 0, false);
            return;
          }
        }
        return;
      }
      if (subState == 0) {
        searchStage = 0;

        if (searchLevel == 1) {
          // Search level 1 forces combination shots on and level 2 forces cushion shots on.
          // Otherwise both come from columns 10 and 11 of the character's row of activeTable.
          allowCushionShots = activeTable[playerCharacters[activePlayer] * 12 + 10] != 0;
          allowComboShots = true;
        } else if (searchLevel == 2) {
          allowCushionShots = true;
          allowComboShots = activeTable[playerCharacters[activePlayer] * 12 + 11] != 0;
        } else {
          allowCushionShots = activeTable[playerCharacters[activePlayer] * 12 + 10] != 0;
          allowComboShots = activeTable[playerCharacters[activePlayer] * 12 + 11] != 0;
        }
        actionStateCount = 0;
        // Nodes of group 0 are kept and new nodes are appended after them.
        actionCount = actionGroups[0][1] + 1;
        searchPhase = 0;
        searchRow = 0;
        bestIndex = -1;
        bestScore = 0;
        for (int i1 = 1; i1 < 5; i1++) {
          actionGroups[i1][0] = 0;
          actionGroups[i1][1] = 0;
        }

        Actor.clearLinks();
        searchBall = Actor.head;
        return;
      }
      return;

    case 3:
      if (subState == 1) {
        runGroup(1, false);
        if (isTrigger) {
          cpuStates[cpuStateIndex] = 5;
          onStateChange(5, 0, false);
          return;
        }
        return;
      }
      if (subState == 0) {
        searchStage = 1;
        actionStateCount = 0;
        actionCount = actionGroups[0][1] + 1;
        actionGroups[1][0] = actionCount;
        Actor.clearLinks();
        searchBall = Actor.head;
        if (ballInHand) {
          int[] pp = makeVector(0, 0);
          while (true) {
            // The x value is 51 to 100 in whole units shifted to 14-bit fixed point, and y is
            // fixed. It is re-rolled until no enabled actor is close.
            pp[0] = randomInt(50) - 25 + 76 << FP_SHIFT;
            pp[1] = -3948544;
            cueBall.setPosition(pp[0], pp[1]);

            boolean blocked = false;
            for (int n8 = 1; n8 < actors.length; n8++) {
              if (actors[n8] != null && !actors[n8].pocketed
                  && Actor.distance(0, cueBall, actors[n8]) < Integer.MAX_VALUE) {
                blocked = true;
                break;
              }
            }
            if (!blocked) {
              if (!cpuMode) {
                // When not in cpuMode, the saved spot replaces the coordinates that were picked.
                cueBall.posX = cueBall.savedPos[0];
                cueBall.posY = cueBall.savedPos[1];
              }
              break;
            }
          }
        }

        while (searchBall != null) {
          if (!searchBall.pocketed) {
            int id = searchBall.number;
            if ((targetMasks[(activePlayer << 2) + 0] & 1 << id) != 0) {
              // For each allowed actor, three points are added at 106496 beyond it: one straight
              // on from the cue ball and two rotated to either side.
              int[] offsets = { 16384, 0, 3276, 16384 };
              int[] t = makeVector(searchBall.posX - cueBall.posX, searchBall.posY - cueBall.posY);
              normalizeVector(t);
              scaleVector(t, -106496);
              t[0] = searchBall.posX + t[0];
              t[1] = searchBall.posY + t[1];
              addActionNode(searchBall, t, null, offsets, null);

              int[] left = makeVector(searchBall.posX - cueBall.posX, searchBall.posY - cueBall.posY);
              normalizeVector(left);
              scaleVector(left, -106496);
              rotateVector(left, 688128);
              left[0] = searchBall.posX + left[0];
              left[1] = searchBall.posY + left[1];
              addActionNode(searchBall, left, null, offsets, null);

              int[] right = makeVector(searchBall.posX - cueBall.posX, searchBall.posY - cueBall.posY);
              normalizeVector(right);
              scaleVector(right, -106496);
              rotateVector(right, 3506176);
              right[0] = searchBall.posX + right[0];
              right[1] = searchBall.posY + right[1];
              addActionNode(searchBall, right, null, offsets, null);
            }
          }
          searchBall = searchBall.next;
        }

        if (actionGroups[1][0] == actionCount) {
          actionGroups[1][0] = 0;
          actionGroups[1][1] = 0;
        } else {
          actionGroups[1][1] = actionCount - 1;
        }
        bestScore = 0;
        return;
      }
      return;

    case 5:
      if (subState == 1) {
        chosenPlan = bestIndex;
        if (isTrigger) {
          // When no candidate is found after one try, the search is re-run with a higher
          // search level, up to 3.
          if (chosenPlan < 0 && searchLevel < 3 && searchStage == 1) {
            if (gameMode == 2) {
              sampleNeighbors(soleTarget);
              forceMove = soleTarget != 9;
            }

            searchLevel++;
            onStateChange(cpuStates[cpuStateIndex], 2, false);
            cpuStates[cpuStateIndex] = 1;
            onStateChange(1, 0, false);
            return;
          }
          if (chosenPlan < 0 && searchStage != 1) {
            // Only one bonus respawn per turn is allowed, guarded by bonusUsed.
            if (gameMode == 1 && !bonusUsed && cpuMode && ballInHand && gameMode == 1) {
              bonusUsed = true;
              int[] t3 = makeVector(0, 0);
              spawnBall(t3);
              cueBall.setPosition(t3[0], t3[1]);
              scanFirstGroup();
              onStateChange(cpuStates[cpuStateIndex], 2, false);
              cpuStates[cpuStateIndex] = 1;
              onStateChange(1, 0, false);
              return;
            }
            forceMove = false;
            cpuStates[cpuStateIndex] = 3;
            onStateChange(3, 0, false);
            return;
          }
          cpuStates[cpuStateIndex] = 6;
          onStateChange(6, 0, false);
          return;
        }
        return;
      }
      return;

    case 6:
      if (subState == 1) {
        if (isTrigger) {
          onStateChange(cpuStates[cpuStateIndex], 2, false);
          cpuStates[cpuStateIndex] = -1;
          onStateChange(-1, 0, false);
          return;
        }
        return;
      }
      if (subState == 0) {
        // When no plan exists, the cue ball aims straight at the first allowed actor with a fixed
        // power of 12288.
        if (chosenPlan < 0) {
          searchBall = Actor.head;
          while (searchBall != null) {
            if (!searchBall.pocketed) {
              int id = searchBall.number;
              if ((targetMasks[(activePlayer << 2) + 0] & 1 << id) != 0) {
                int[] t = makeVector(searchBall.posX - cueBall.posX, searchBall.posY - cueBall.posY);
                setVectorXY(cueDirection, t[0], t[1]);
                break;
              }
            }
            searchBall = searchBall.next;
          }
          shotPower = 12288;
          return;
        }
        selectActionTarget(chosenPlan);
        return;
      }
      return;

    default:
      return;
    }
  }









    private static void hideSoftKeys() {
        setSoftKeys(-1, -1);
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
            // in curIds. An unseen id is queued in loadCodes for loading and counted in newCount.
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
                    loadCodes[loadCodeCount++] = value;
                    curIds[curCount++] = value;
                    ++newCount;
                }
            } else {
                // Every code of 8000 or more takes the next entry as its operand, even 8003, which
                // returns before using it.
                ++i;
                if (value == 8000) {
                    loadCodes[loadCodeCount++] = value;
                    loadCodes[loadCodeCount++] = res_arrs[i];
                } else if (value == 8001) {
                    // A referenced map is expanded in place and appends to the same loadCodes and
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
     * Diffs resource map mapId (a screen id, or 89) against prevIds. Ids missing from the new list go
     * to pendingIds for unloading. The result is true when anything must be loaded or unloaded.
     */
    static boolean prepareLevel(final int mapId) {
        loadCodeCount = 0;
        newCount = 0;
        removedCount = 0;
        curCount = 0;
        // Counters are reset first because prep_lonelyRes only appends.
        prep_lonelyRes(getLonelyResArray(mapId));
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
        replaceScreen(GameLogic.targetScreen);
        GameLogic.loadedScreen = GameLogic.requestedScreen;
        reloadRequested = false;
        phase = 6;
    }

    /**
     * Consumes one loadCodes entry, or two for an 8000 marker. The stepIndex is bumped once per
     * entry consumed, so progress ends equal to the part of totalSteps set in phase 1.
     */
    private static int do_loading_actions(final int i) {
        ++GameLogic.stepIndex;
        // 8000 is a two-entry marker: the open pack is closed and the following entry names the pack
        // "/<number>" to open instead of a resource, so the caller must resume at i + 2.
        if (loadCodes[i] == 8000) {
            ++GameLogic.stepIndex;
            closePack();
            final int n = i + 1;
            openPackByName(new StringBuffer().append("/").append(loadCodes[n]).toString());
            return n + 1;
        }
        loadResources(loadCodes[i]);
        return i + 1;
    }

    private static int do_removingRes_actions(final int i) {
        unloadElement(pendingIds[i]);
        return i + 1;
    }

    /**
     * Advances loading by at most one resource per call. Phase 1 initialises, 2 unloads
     * pendingIds, 3 loads loadCodes, 5 waits for ready, and 4 commits through changeScreen and
     * returns true. changeScreen leaves phase at 6, which the default branch treats as idle.
     */
    public static boolean stepSequence(final boolean ready) {
        boolean value = false;
        switch (phase) {
            case 1: {
                phasePos = 0;
                phaseEnd = pendingCount;
                GameLogic.stepIndex = 0;
                // Each 8000 marker counts as two steps here, matching the two stepIndex increments
                // in do_loading_actions.
                GameLogic.totalSteps = pendingCount + loadCodeCount;
                phase = 2;
                break;
            }
            case 2: {
                if (phasePos >= phaseEnd) {
                    phasePos = 0;
                    phaseEnd = loadCodeCount;
                    phase = 3;
                    break;
                }
                phasePos = do_removingRes_actions(phasePos);
                // During unloading, progress is the index into pendingIds. Loading then continues
                // counting from pendingCount upward.
                GameLogic.stepIndex = phasePos;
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
        GameLogic.tickFrame();
        return value;
    }

    private static Sprite createSprite(
            final int dataEntry,
            final int paletteEntry,
            final int lastPalette,
            final boolean compact) {
        final Sprite sprite;
        (sprite = new Sprite()).load(loadBytes(dataEntry), 0);
        byte[] paletteBlob = null;
        if (paletteEntry != -1) {
            paletteBlob = loadBytes(paletteEntry);
        }
        if (lastPalette != -1) {
            int last;
            // -2 means one palette per frame of the sprite. Because the loop bound is inclusive, -1 is
            // subtracted from frameTotal. Any other value n builds palettes 0 to n, and -1
            // builds none.
            if (lastPalette == -2) {
                last = sprite.frameTotal - 1;
            } else {
                last = lastPalette;
            }
            for (int i = 0; i <= last; ++i) {
                sprite.applyPalette(i, 0, -1, -1, paletteBlob);
            }
        }
        if (compact) {
            sprite.compact();
        }
        return sprite;
    }

    private static Sprite createSpriteWithData(
            final int dataEntry,
            final int resIndB,
            final int cnt,
            final boolean add,
            final int charMapEntry) {
        final Sprite sp;
        (sp = createSprite(dataEntry, resIndB, cnt, add)).charMap = loadBytes(charMapEntry);
        return sp;
    }

    /**
     * Writes a nested resource list into seqBuf from index 1 onward, for use by code 8002.
     * Example: character1 = 2 and character2 = 5 give 100, 103 and 104, plus 107 and 98 when wrapAround is
     * set.
     */
    static void buildSequence(final int character1, final int character2, final int venue) {
        int k = 1;
        seqBuf[k++] = 8000;
        seqBuf[k++] = 3;
        seqBuf[k++] = 98 + character1;
        seqBuf[k++] = 98 + character2;
        // The next id after character2 is added only when character2 is not 9, which keeps it within 98 to
        // 107.
        if (character2 != 9) {
            seqBuf[k++] = 98 + character2 + 1;
        }
        if (wrapAround && character2 < 8 && character1 != 9) {
            seqBuf[k++] = 107;
        }
        if (wrapAround && character2 != 0 && character1 != 0) {
            seqBuf[k++] = 98;
        }
        seqBuf[k++] = 8000;
        seqBuf[k++] = 0;
        // Only one of ids 1052 to 1056 is listed, chosen by venue, so venue is expected to
        // be 0 to 4. All five share the single venueBackdrop field when unloading.
        seqBuf[k++] = 1052 + venue;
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
                cueActor = null;
                return;
            case 27:
                powerMeterSprite.dispose();
                powerMeterSprite = null;
                return;
            case 43:
                spinMarkerSprite.dispose();
                spinMarkerSprite = null;
                return;
            case 64:
                winAnimation.sprite.dispose();
                winAnimation.sprite = null;
                winAnimation = null;
                return;
            case 66:
                handCursor.sprite.dispose();
                handCursor.sprite = null;
                handCursor = null;
                return;
            case 68:
                comboSprite.dispose();
                comboSprite = null;
                return;
            case 73:
                overlayEffect.sprite.dispose();
                overlayEffect.sprite = null;
                overlayEffect = null;
                return;
            case 77:
                thoughtSprite.dispose();
                thoughtSprite = null;
                return;
            case 86:
                return;
            case 87:
                return;
            case 88:
                lessonTexts = null;
                return;
            case 93:
                coverSprite.dispose();
                coverSprite = null;
                return;
            case 94:
                for (int i = 0; i < 5; i++) {
                    venueCards[i].dispose();
                    venueCards[i] = null;
                }
                break;
            case 95:
                GameLogic.markerSprite.dispose();
                GameLogic.markerSprite = null;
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
                // Ids 98 to 107 map to characterSprites[0] to characterSprites[9].
                characterSprites[n - 98].dispose();
                characterSprites[n - 98] = null;
                return;
            case 147:
                finishEffect.sprite.dispose();
                finishEffect = null;
                return;
            case 1001:
                ballSprite.dispose();
                ballSprite = null;
                return;
            case 1002:
                ballLayerSprite.dispose();
                ballLayerSprite = null;
                return;
            case 1003:
                scoreFont.dispose();
                scoreFont = null;
                return;
            case 1004:
                pointsFont.dispose();
                pointsFont = null;
                return;
            case 1005:
                fonts[11].dispose();
                fonts[11] = null;
                return;
            case 1006:
                fonts[12].dispose();
                fonts[12] = null;
                gridCursor.sprite = null;
                gridCursor = null;
                return;
            case 1007:
                return;
            case 1008:
                arrowSprite.dispose();
                arrowSprite = null;
                return;
            case 1012:
                targetIconPositions = null;
                ballOnIcon.dispose();
                ballOnIcon = null;
                anyColourIcon.dispose();
                anyColourIcon = null;
                return;
            case 1014:
                GameLogic.overlaySprite.dispose();
                GameLogic.overlaySprite = null;
                return;
            case 1015:
                splash.sprite.dispose();
                splash = null;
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
                clothSprite.dispose();
                clothSprite = null;
                return;
            case 1021:
                effect.sprite.dispose();
                effect.sprite = null;
                effect = null;
                return;
            case 1022:
                pocketBallSprite.dispose();
                pocketBallSprite = null;
                return;
            case 1023:
                ballRingSprite.dispose();
                ballRingSprite = null;
                return;
            case 1024:
                ghostBallSprite.dispose();
                ghostBallSprite = null;
                return;
            case 1025:
                baulkLineSprite.dispose();
                baulkLineSprite = null;
                return;
            case 1026:
                for (int i = 0; i < pockets.length; i++) {
                    pockets[i].release();
                    pockets[i] = null;
                }
                pockets = null;
                for (int i = 0; i < 24; i++) {
                    Actor.ballSlots[i].release();
                    Actor.ballSlots[i] = null;
                }
                for (int i = 0; i < actors.length; i++) {
                    actors[i].release();
                    actors[i] = null;
                }
                actors = null;
                Actor.guideActor = null;
                Actor.ghostActor = null;
                Actor.ballSlots = null;
                Actor.pocketBuffer = null;
                Actor.groupCounts = null;
                Actor.groupPairs = null;
                actorTail = null;
                actorHead = null;
                lagBall = null;
                lastActor = null;
                Actor.cueList = null;
                Actor.cueGroup = null;
                Actor.cueRest = null;
                return;
            case 1027:
                for (int i = 0; i < 4; i++) {
                    GameLogic.effectSprites[i].dispose();
                    GameLogic.effectSprites[i] = null;
                }
                break;
            case 1028:
                pocketViewSprite.dispose();
                pocketViewSprite = null;
                pocketView = null;
                return;
            case 1029:
                cueBallFaceSprite.dispose();
                cueBallFaceSprite = null;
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
                // Ids 1031 to 1040 map to portraitData[0] to portraitData[9].
                portraitData[n - 1031] = null;
                return;
            case 1043: {
                int i = layoutLayers.length;
                while (--i >= 0) {
                    layoutLayers[i] = null;
                }
                layoutLayers = null;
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
                if (venueBackdrop != null) {
                    venueBackdrop.dispose();
                }
                venueBackdrop = null;
                return;
            case 1057:
                tableFrameSprite.dispose();
                tableFrameSprite = null;
                return;
            case 1058:
                fonts[13].dispose();
                fonts[13] = null;
                return;
            case 1061:
                lowerCurtain = null;
                upperCurtain = null;
                logoEffect = null;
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
        final byte[] array = layoutLayers[layer];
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
        final byte[] array = layoutLayers[layer];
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
     * colour, including its alpha byte, is blended as an RGB image (MicroEmulator's drawRGB
     * copies the pixels, alpha and all, without blending them).
     */
    private static void drawColorRect(final Graphics graphics, final int color, int x, int y, int width, int height, final boolean rounded) {
        if (fastFade) {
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
        if ((size = width * height) > rectPixels.length) {
            rectPixels = new int[size];
        }
        while (--size >= 0) {
            rectPixels[size] = color;
        }
        graphics.drawImage(Image.createRGBImage(rectPixels, width, height, true), x, y, 20);
    }

    /**
     * Walks every record of the given layer and draws it offset by dx and dy. Type 3 records only
     * take up space and are not drawn.
     */
    public static void drawSceneLayer(final Graphics graphics, final int layer, final int dx, final int dy) {
        final byte[] array = layoutLayers[layer];
        final int length = array.length;
        int offset = 0;
        while (offset < length) {
            final int type = array[offset++] & 0xFF;
            final int x = dx + (short) (array[offset++] & 0xFF | (array[offset++] & 0xFF) << 8);
            final int y = dy + (short) (array[offset++] & 0xFF | (array[offset++] & 0xFF) << 8);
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
                    int verticalAnchor;
                    // Stored values 0, 1 and 2 become the Graphics constants 16, 2 and 32. Any
                    // other byte is passed through unchanged as an anchor bit.
                    switch (verticalAnchor = array[offset++] & 0xFF) {
                        case 0:
                            verticalAnchor = 16;
                            break;
                        case 1:
                            verticalAnchor = 2;
                            break;
                        case 2:
                            verticalAnchor = 32;
                            break;
                        default:
                            break;
                    }
                    int horizontalAnchor;
                    // Stored values 0, 1 and 2 become 4, 1 and 8. These are ORed with the first
                    // anchor to form the text anchor.
                    switch (horizontalAnchor = array[offset++] & 0xFF) {
                        case 0:
                            horizontalAnchor = 4;
                            break;
                        case 1:
                            horizontalAnchor = 1;
                            break;
                        case 2:
                            horizontalAnchor = 8;
                            break;
                        default:
                            break;
                    }
                    if ((array[offset++] & 0xFF) == 1) {
                        // A palette value of 255 keeps the font's current palette.
                        if (palette != 255) {
                            fonts[fontIndex].setPalette(palette);
                        }
                        fonts[fontIndex].drawString(graphics, readStringEntry(textId), x, y, verticalAnchor | horizontalAnchor);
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















    // Loads or builds the resource identified by the given id.
    static private void loadResources(int resourceId) {
        // Each resource id builds one field or group of fields; an id not listed does nothing, so
        // calling it again with an id that replaces a field simply overwrites what was there.
        switch (resourceId) {
            case 24: {
                cueActor = new Actor(512, null, null, 24);
            }
            break;
            case 27: {
                powerMeterSprite = createSprite(22, -1, 0, true);
            }
            break;
            case 43: {
                spinMarkerSprite = createSprite(20, -1, 0, true);
            }
            break;
            case 64: {
                Sprite sprite = createSprite(30, -1, 0, true);
                winAnimation = new Effect(sprite, 120, 160);
                winAnimation.enableLoop();
                winAnimation.setAnimation(0);
            }
            break;
            case 66: {
                Sprite sprite = createSprite(5, 9, 0, true);
                handCursor = new Actor(512, sprite, null, 66);
                handCursor.layer = 1;
                handCursor.state = 2;
                handCursor.setScreenPosition(75, 255);
            }
            break;
            case 68: {
                comboSprite = createSprite(28, -1, -1, false);
                comboTimer = 255;
                feedbackShown = false;
            }
            break;
            case 73: {
                Sprite sprite = createSprite(31, -1, 0, true);
                overlayEffect = new Effect(sprite, 0, 0);
                overlayEffect.setAnimation(0);
                overlayEffect.x = 50;
                overlayEffect.y = 175;
                overlayEffect.flags |= 0x40000;
            }
            break;
            case 77: {
                thoughtSprite = createSprite(14, -1, 0, true);
            }
            break;
            case 86: {
                loadTable();
            }
            break;
            case 87: {
                loadTables();
            }
            break;
            case 88: {
                lessonTexts = new int[5][];
                lessonTexts[0] = aimingLessonTexts;
                lessonTexts[1] = powerLessonTexts;
                lessonTexts[2] = spinLessonTexts;
                lessonTexts[3] = swerveLessonTexts;
                lessonTexts[4] = jumpLessonTexts;
                GameLogic.effectSprites = new Sprite[4];
                GameLogic.effectFlags = new int[4];
                GameLogic.effectFrames = new int[4];
                GameLogic.effectVisible = new boolean[4];
                GameLogic.effectPositions = new int[4][2];
                memoryFlags = 49216;
                // The venue table is read only once, on the first call; it is 5 rows of 4
                // little-endian ints, so resource 1 must hold at least 80 bytes.
                if (venueTable == null) {
                    byte[] table = readResource(1);
                    venueTable = new int[5][4];
                    int offset = 0;

                    for(int row = 0; row < 5; ++row) {
                        for(int column = 0; column < 4; ++column) {
                            venueTable[row][column] = readIntLE(table, offset);
                            offset += 4;
                        }
                    }
                }

                GameLogic.layoutData = readResource(3);
                GameLogic.pathData = readResource(4);
            }
            break;
            case 93: {
                coverSprite = createSprite(1, -1, 0, true);
            }
            break;
            case 94: {
                venueCards = new Sprite[5];

                for(int card = 0; card < 5; ++card) {
                    venueCards[card] = createSprite(0 + card, -1, 0, false);
                }
            }
            break;
            case 95: {
                GameLogic.icons = GameLogic.markerSprite = createSprite(26, -1, 0, true);
            }
            break;
            case 98: case 99: case 100: case 101: case 102: case 103: case 104: case 105: case 106: case 107: {
                if (characterSprites == null) {
                    characterSprites = new Sprite[10];
                }

                // Ids 98..107 map to sprite slots 0..9; the array is created once on first use and
                // kept across later ids in the range.
                int index = resourceId - 98;
                characterSprites[index] = createSprite(0 + index, -1, -2, true);
            }
            break;
            case 147: {
                openExtraPack(5);
                Sprite sprite = createSprite(29, -1, -1, false);
                finishEffect = new Effect(sprite, 120, 140);
                feedbackShown = false;
                closeExtraPack();
            }
            break;
            case 1001: {
                ballSprite = createSprite(4, 12, 6, false);
                ballSprite.applyPalette(7, 0, -1, -1, readResource(13));
                ballSprite.compact();
            }
            break;
            case 1002: {
                ballLayerSprite = createSprite(6, 10, 7, true);
            }
            break;
            case 1003: {
                scoreFont = createSpriteWithData(23, -1, 0, true, 27);
            }
            break;
            case 1004: {
                pointsFont = createSpriteWithData(24, -1, -1, false, 27);
            }
            break;
            case 1005: {
                fonts[11] = createSprite(14, -1, 0, true);
            }
            break;
            case 1006: {
                fonts[12] = createSprite(13, -1, 0, true);
                gridCursor = new Effect(fonts[12], 0, 0);
                gridCursor.flags |= 65536;
            }
            break;
            case 1007: {
            }
            break;
            case 1008: {
                arrowSprite = createSprite(18, -1, 0, true);
            }
            break;
            case 1012: {
                // Both board positions hang off offsetX, which is fixed when the class loads from
                // activePlayer, so the x of the second board is offsetX + 211.
                targetIconPositions = new int[2][2];
                targetIconPositions[0][0] = offsetX - 90 + 3;
                targetIconPositions[0][1] = 273;
                targetIconPositions[1][0] = offsetX + 211;
                targetIconPositions[1][1] = 273;
                ballOnIcon = createSprite(15, 16, 6, true);
                anyColourIcon = createSprite(17, 16, 0, true);
            }
            break;
            case 1013: {
                fonts[7] = createSprite(9, 10, 0, true);
            }
            break;
            case 1014: {
                GameLogic.overlaySprite = createSprite(15, -1, -1, false);
                byte[] palette = readResource(16);
                GameLogic.overlaySprite.applyPalette(7, 0, -1, -1, palette);
                GameLogic.overlaySprite.applyPalette(0, 0, -1, -1, palette);
            }
            break;
            case 1015: {
                Sprite sprite = createSprite(0, 2, 0, true);
                splash = new Effect(sprite, 120, 160);
                splash.setAnimation(0);
            }
            break;
            case 1017: {
                fonts[10] = createSprite(5, 8, 0, true);
            }
            break;
            case 1018: {
                fonts[9] = createSprite(12, -1, -2, true);
            }
            break;
            case 1019: {
                // resourceCount is one more than the pack's entries (see openPack), so every
                // entry of packEntries is copied into levelData.
                int count = resourceCount - 1;
                levelData = new byte[count][];

                for(int index = 0; index < count; ++index) {
                    // Every entry up to count must be non-null here, unlike id 1043, which skips
                    // null entries.
                    levelData[index] = new byte[packEntries[index].length];
                    System.arraycopy(packEntries[index], 0, levelData[index], 0, levelData[index].length);
                }
            }
            break;
            case 1020: {
                clothSprite = createSprite(0, -1, 0, true);
            }
            break;
            case 1021: {
                Sprite sprite = createSprite(1, -1, -1, false);
                effect = new Effect(sprite, 0, 0);
                effect.enableLoop();
                effect.setAnimation(0);
                fadeAlpha = 255;
                // Fade step spreads 200 over one full cycle of animation 0; for 4 frames of 10
                // ticks it is 200 / 40 = 5. A sprite whose frame count or frame time is zero ends
                // in division by zero.
                sparkFadeStep = 200 / (sprite.getFrameCount(0) * sprite.getFrameTime(0, 0));
            }
            break;
            case 1022: {
                pocketBallSprite = createSprite(7, 11, 0, true);
            }
            break;
            case 1023: {
                ballRingSprite = createSprite(3, 8, 0, true);
            }
            break;
            case 1024: {
                ghostBallSprite = createSprite(2, -1, 0, true);
            }
            break;
            case 1025: {
                baulkLineSprite = createSprite(25, -1, 0, true);
            }
            break;
            case 1026: {
                Actor.guideActor = new Actor(128, null, null, -1);
                Actor.ghostActor = new Actor(256, null, null, -1);
                Actor.ballSlots = new Actor[24];
                Actor.pocketBuffer = new Actor[12];
                pockets = null;
                actors = null;
                pockets = new Actor[6];
                actors = new Actor[22];
                Actor.groupCounts = new int[7];
                Actor.groupPairs = new Actor[7][2];
                // Slot 0 is the cue ball, slots 1..15 take ids 1..15 and slots 16..21 take ids
                // 16..21, filling all 22 entries of actors; lagBall is the last one.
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
                lagBall = actors[21];
                // Needs levelData, so id 1019 must have run before this id.
                loadLevelLayout(levelData[0], 0);
            }
            break;
            case 1027: {
                Sprite sprite = createSprite(26, -1, 0, true);

                // All four slots share one sprite; only slots 2 and 3 get flag 1. The slot arrays
                // come from id 88, which must run first.
                for(int slot = 0; slot < 4; ++slot) {
                    GameLogic.effectSprites[slot] = sprite;
                    if (slot > 1) {
                        GameLogic.effectFlags[slot] = 1;
                    }
                }
            }
            break;
            case 1028: {
                pocketViewSprite = createSprite(19, -1, 0, true);
                pocketView = new Effect(pocketViewSprite, 0, 0);
                pocketView.flags |= 65536;
                pocketView.setAnimation(0);
                pocketView.update();
            }
            break;
            case 1029: {
                cueBallFaceSprite = createSprite(21, -1, 0, true);
            }
            break;
            case 1030: {
                aimGuideOption = true;
            }
            break;
            case 1031: case 1032: case 1033: case 1034: case 1035: case 1036: case 1037: case 1038: case 1039: case 1040: case 1041: {
                if (portraitData == null) {
                    portraitData = new byte[11][];
                }

                // Ids 1031..1040 read resources 0..9 and 1041 reads resource 10, so the resource
                // number equals the array index in every case.
                int resource = resourceId == 1041 ? 10 : resourceId - 1031;
                portraitData[resourceId - 1031] = readResource(resource);
            }
            break;
            case 1043: {
                int count = resourceCount - 1;
                layoutLayers = new byte[count][];

                for(int index = 0; index < count; ++index) {
                    if (packEntries[index] != null) {
                        int length = packEntries[index].length;
                        layoutLayers[index] = new byte[length];
                        System.arraycopy(packEntries[index], 0, layoutLayers[index], 0, layoutLayers[index].length);
                    }
                }
            }
            break;
            case 1044: {
                fonts[1] = createSprite(2, -1, 0, true);
            }
            break;
            case 1045: {
                fonts[0] = createSprite(1, -1, -2, true);
            }
            break;
            case 1046: {
                fonts[2] = createSprite(3, 4, 0, true);
            }
            break;
            case 1047: {
                fonts[3] = createSpriteWithData(5, -1, -2, true, 0);
            }
            break;
            case 1048: {
                fonts[4] = createSpriteWithData(6, -1, -2, true, 0);
            }
            break;
            case 1049: {
                fonts[5] = createSpriteWithData(7, -1, -2, true, 0);
            }
            break;
            case 1050: {
                fonts[6] = createSpriteWithData(8, -1, -2, true, 0);
            }
            break;
            case 1051: {
                fonts[8] = createSpriteWithData(11, -1, -2, true, 0);
            }
            break;
            case 1052: case 1053: case 1054: case 1055: case 1056: {
                venueBackdrop = createSprite(0 + (resourceId - 1052), -1, -2, true);
            }
            break;
            case 1057: {
                tableFrameSprite = createSprite(5, -1, -2, true);
            }
            break;
            case 1058: {
                fonts[13] = createSprite(15, -1, -2, true);
            }
            break;
            case 1059: {
                fonts[14] = createSprite(7, -1, -2, true);
            }
            break;
            case 1060: {
                fonts[15] = createSprite(6, 9, 0, true);
            }
            break;
            case 1061: {
                // Reuses fonts[2] when id 1046 has already loaded it, so both paths end with the
                // same sprite behind upperCurtain and lowerCurtain.
                if (fonts[2] == null) {
                    fonts[2] = createSprite(3, 4, 0, true);
                }

                upperCurtain = new Effect(fonts[2], 0, 0);
                upperCurtain.enableLoop();
                upperCurtain.setAnimation(0);
                lowerCurtain = new Effect(fonts[2], 0, 0);
                lowerCurtain.enableLoop();
                lowerCurtain.setAnimation(1);
                openExtraPack(5);
                logoEffect = new Effect(createSprite(32, 33, -2, true), 0, 0);
                bottomBar = new Effect(createSprite(34, -1, -2, true), 0, 0);
                bottomBar.setAnimation(0);
                bottomBar.enableLoop();
                logoEffect.setAnimation(0);
                logoEffect.enableLoop();
                closeExtraPack();
            }
            break;
            case 1063: {
                fonts[16] = createSprite(16, -1, 0, true);
            }
            break;
            case 1064: case 1065: case 1066: case 1067: case 1068: case 1069: case 1070: case 1071: case 1072: case 1073: case 1074: case 1075: case 1076: case 1077: case 1078: case 1079: case 1080: case 1081: case 1082: case 1083: case 1084: case 1085: case 1086: case 1087: case 1088: {
                // Ids 1064..1088 map to slots 0..24.
                int slot = resourceId - 1064;
                loadSound(slot);
            }
            break;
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
        if (activeScreen == 34) {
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
        // The game counters belong to the selected profile: its fields 7 and 6 are refreshed from
        // them. Field 2 is forced to 1 before every save.
        if (slot == selectedSlot) {
            slotData[slot][7] = GameLogic.winCount;
            slotData[slot][6] = GameLogic.gameCount;
        }
        slotData[slot][2] = 1;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        int entry;
        for(int field = 0; field < 16; ++field) {
            writeInt(stream, slotData[slot][field]);
        }

        for(entry = 0; entry < 1; ++entry) {
            // The length is cast to a byte, so a name over 127 chars goes negative and makes the
            // array allocation fail; each char keeps only its low 8 bits.
            byte length = (byte)profileNames[slot][entry].length();
            char[] chars = new char[length];
            profileNames[slot][entry].getChars(0, length, chars, 0);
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
        profileNames[slot][entry].delete(0, profileNames[slot][entry].length());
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
        if (recordExists(10 + slot)) {
            GameLogic.profileRecords[slot] = loadRecord(10 + slot);
        }

        if (!recordExists(1 + slot)) {
            return false;
        } else {
            byte[] bytes = loadRecord(1 + slot);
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
                    profileNames[slot][entry].append((char)bytes[offset++]);
                }
            }

            return true;
        }
    }

    static void selectProfile(int slot) {
        selectedSlot = slot;
        // Field 1 holds the character; it feeds the slot state, pickedCharacters[0], playerCharacters[0] and
        // GameLogic all at once.
        int character = slotData[slot][1];
        setSlotState(character);
        pickedCharacters[0] = character;
        playerCharacters[0] = character;
        GameLogic.applyCharacter(character);
        gameMode = slotData[slot][2];
        actionCode = slotData[slot][2];
        shownNames[activePlayer] = profileNames[selectedSlot][0].toString();
        int stage = slotData[selectedSlot][11];
        // The highest stage only ever rises here; choosing a profile with a lower stage keeps the
        // old maximum.
        if (GameLogic.highestStage < stage) {
            GameLogic.highestStage = stage;
        }

        if (recordExists(10 + slot)) {
            GameLogic.profileRecords[slot] = loadRecord(10 + slot);
        }

        GameLogic.onProfileSelected(slot);
    }

    /**
     * Restores a slot to its starting values: the cash (field 3) starts at 150, or 50000 when feature 5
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

        applyTestUnlocks(slot);
        GameLogic.resetSlot(slot);

        for(int entry = 0; entry < 1; ++entry) {
            clearProfileName(slot, entry);
        }

    }

    /**
     * Mode 1 (a career match) adds stake, the venue's prize (venueTable column 2, venue in field 12) and the
     * four prizes of scoreTable[1] to the cash (field 3), then sets the venue's even bit in field 5. Mode 4
     * (a challenge, with gameType 1) adds the challenge bonus and sets the odd bit, venue * 2 + 1.
     */
    private static void payWinnings(int slot, int mode) {
        switch (mode) {
            case 1:
                int pick = slotData[slot][12];
                int[] values = slotData[slot];
                values[3] += stake;
                values = slotData[slot];
                values[3] += venueTable[pick][2];

                for(int index = 0; index < 4; ++index) {
                    values = slotData[slot];
                    values[3] += scoreTable[1][index];
                }

                values = slotData[slot];
                // Each pick owns two bits of field 5; for pick 2 this sets bit 4, and mode 4
                // sets bit 5.
                values[5] |= 1 << pick * 2;
                break;
            case 4:
                if (gameType == 1) {
                    int current = slotData[slot][12];
                    int[] fields = slotData[slot];
                    fields[3] += getChallengeBonus(triesLeft);
                    fields = slotData[slot];
                    fields[5] |= 1 << current * 2 + 1;
                }
                break;
        }

    }

    /**
     * Level 3 gives the full venueTable column 3, level 2 gives half and any other level a fifth;
     * for 100 that is 100, 50 or 20. It reads the selected slot, so selectedSlot must not be -1.
     */
    private static int getChallengeBonus(int level) {
        int value = venueTable[slotData[selectedSlot][12]][3];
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
        // A table not read yet is read first (its record, or the defaults), so it is never saved empty.
        loadHighScores();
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
            if (!recordExists(4)) {
                loadDefaultHighScores();
            } else {
                int offset = 0;
                byte[] bytes = loadRecord(4);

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
            highScoreNames[rank] = readStringEntry(defaultHighScores[rank * 4]);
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
            highScoreNames[rank] = profileNames[selectedSlot][0].toString();
            highScoreValues[rank][1] = slotData[selectedSlot][3];
            highScoreValues[rank][0] = playerCharacters[0];
            highScoreValues[rank][2] = winChance;
            saveHighScores();
            return true;
        }
    }

    private static void resetState() {
        gameCompleted = false;
        aimGuideOn = true;
        showHints = true;
        selectedSlot = -1;
        linkVisited = false;
        unlockedCharacters = 519;
        GameLogic.stageIndex = 0;
        twoPlayerMode = false;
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
        if (aimGuideOn) {
            flags = 1;
        }

        if (showHints) {
            flags |= 2;
        }

        // The record is one flags byte (bit 0 aim guide, bit 1 hints) and then seven little-endian
        // ints; it is saved as record 6.
        stream.write((byte)flags);
        writeInt(stream, selectedSlot);
        writeInt(stream, GameLogic.soundVolume);
        writeInt(stream, unlockedCharacters);
        writeInt(stream, gameCompleted ? 1 : 0);
        writeInt(stream, GameLogic.vibrationEnabled ? 1 : 0);
        writeInt(stream, twoPlayerMode ? 1 : 0);
        writeInt(stream, linkVisited ? 1 : 0);
        byte[] bytes = stream.toByteArray();
        saveRecord(6, bytes, bytes.length);
    }
























    // Record 6 holds a flag byte followed by little-endian ints
    private static boolean loadSettings() {
        // With no record 6, defaults are applied and false tells the caller nothing was loaded.
        if (!recordExists(6)) {
            aimGuideOn = true;
            showHints = true;
            return false;
        }
        lessonNoticeShown = false;
        byte[] bytes;
        // Each setting below is a 4-byte little-endian int; e.g. bytes 1..4 = 01 02 00 00 give
        // selectedSlot = 1 + (2 << 8) = 513. The record must hold at least 29 bytes or an index
        // throws.
        byte flagByte = (bytes = loadRecord(6))[0];
        aimGuideOn = (flagByte & 1) != 0;
        showHints = (flagByte & 2) != 0;
        selectedSlot = (bytes[1] & 0xff) + ((bytes[2] & 0xff) << 8) + ((bytes[3] & 0xff) << 16) + ((bytes[4] & 0xff) << 24);
        GameLogic.soundVolume = (bytes[5] & 0xff) + ((bytes[6] & 0xff) << 8) + ((bytes[7] & 0xff) << 16) + ((bytes[8] & 0xff) << 24);
        unlockedCharacters = (bytes[9] & 0xff) + ((bytes[10] & 0xff) << 8) + ((bytes[11] & 0xff) << 16) + ((bytes[12] & 0xff) << 24);
        // Boolean settings are true only when the stored int is exactly 1; any other value reads
        // as false.
        gameCompleted = (bytes[13] & 0xff) + ((bytes[14] & 0xff) << 8) + ((bytes[15] & 0xff) << 16) + ((bytes[16] & 0xff) << 24) == 1;
        GameLogic.vibrationEnabled = (bytes[17] & 0xff) + ((bytes[18] & 0xff) << 8) + ((bytes[19] & 0xff) << 16) + ((bytes[20] & 0xff) << 24) == 1;
        twoPlayerMode = (bytes[21] & 0xff) + ((bytes[22] & 0xff) << 8) + ((bytes[23] & 0xff) << 16) + ((bytes[24] & 0xff) << 24) == 1;
        linkVisited = (bytes[25] & 0xff) + ((bytes[26] & 0xff) << 8) + ((bytes[27] & 0xff) << 16) + ((bytes[28] & 0xff) << 24) == 1;
        return true;
    }

    private static void jitterBalls() {
        // Walks the linked list from the cue ball and stops at the first actor numbered above 15,
        // so only the leading run of balls is jittered.
        for (Actor ball = cueBall; ball != null && ball.number <= 15; ball = ball.next) {
            // random & 0x28 keeps only bits 3 and 5, so the raw value is 0, 8, 32 or 40; the
            // 163/16384 factor scales it to about 0, 0.08, 0.32 or 0.40 before the push.
            ball.moveBy(0, (int)(163L * ((random.nextInt() & 0x28) << FP_SHIFT) >> FP_SHIFT));
            ball.moveBy((int)(163L * ((random.nextInt() & 0x28) << FP_SHIFT) >> FP_SHIFT), 0);
        }
    }

    private static void setBallsIdle() {
        // Unlike jitterBalls, this visits every actor in the list regardless of number.
        for (Actor ball = cueBall; ball != null; ball = ball.next) {
            ball.setAnimation(5);
        }
    }

    // Sets the active player's target ball masks
    private static void updatePocketMask() {
        if (redsLeft > 0) {
            // 65534 sets bits 1..15 (every ball but bit 0); 4128768 sets bits 16..21. Which group
            // applies depends on whether activeTarget is below 16.
            if (activeTarget < 16) {
                // Each player owns four consecutive entries of targetMasks, starting at activePlayer *
                // 4; entries 0 and 1 are the masks read by resetShot, sortBallsByAngle and the CPU search.
                targetMasks[(activePlayer << 2) + 0] = 65534;
                targetMasks[(activePlayer << 2) + 1] = 65534;
                return;
            }
            targetMasks[(activePlayer << 2) + 0] = 4128768;
            targetMasks[(activePlayer << 2) + 1] = 4128768;
            return;
        } else if (activeTarget == 22) {
            targetMasks[(activePlayer << 2) + 0] = 4128768;
            targetMasks[(activePlayer << 2) + 1] = 4128768;
            return;
        } else {
            // A single-target mask; activeTarget must stay below 32 or the shift wraps.
            targetMasks[(activePlayer << 2) + 0] = 1 << activeTarget;
            targetMasks[(activePlayer << 2) + 1] = 1 << activeTarget;
            return;
        }
    }

    private static void applyCueStrike(Actor target, boolean fullPower) {
        if (!fullPower) {
            new StringBuffer().append("m_nScreenPosX: ").append(cueBall.screenX).toString();
            new StringBuffer().append("m_nScreenPosY: ").append(cueBall.screenY).toString();
            new StringBuffer().append("m_fPower_Effective: ").append(shotPower).toString();
            new StringBuffer().append("m_cueTargetDirection[0]: ").append(cueDirection[0]).toString();
            new StringBuffer().append("m_cueTargetDirection[1]: ").append(cueDirection[1]).toString();
            new StringBuffer().append("english[0]: ").append(spinOffset[0]).toString();
            new StringBuffer().append("english[1]: ").append(spinOffset[1]).toString();
        }
        // Power is in 14-bit fixed point (16384 = 1.0); a forced strike uses full power. The +1638
        // (about 0.1) floor means even a zero drag gives some speed, and a dragged shot reaching
        // 1.0 or more sets powerOverflow.
        int power = (fullPower ? FP_ONE : shotPower) + 1638;
        if (!fullPower && power >= FP_ONE) {
            powerOverflow = true;
        } else
            powerOverflow = false;
        int[] english = spinOffset;
        normalizeVector(cueDirection);
        assignVector(target.direction, cueDirection);
        // 4915200 / 16384 = 300, so full power 16384 + 1638 gives a speed of 5406600.
        target.speed = (int)(power * 4915200L >> FP_SHIFT);
        jumpShot = false;
        // When cueRaised is set and english stays within 262144 (16.0 in 14-bit
        // fixed point, length 4.0 squared), the shot becomes a jump shot and no spin is applied;
        // jumpShot marks that path.
        if (cueRaised && vectorLengthSquared(english) <= 262144) {
            // Lift is 1500 times power minus 0.75, so powers below 12288 give negative lift.
            // liftDecay is a third of it.
            int spin = 1500 * ((power - 12288) * 1) >> FP_SHIFT;
            target.topSpin = spin;
            target.liftDecay = spin / 3;
            jumpShot = true;
            return;
        }
        // English is divided by its maximum length 180224 (11.0 in fixed point) giving a -1..1
        // ratio; the Y axis is negated so offset up produces positive spin.
        int spinY = (int)(((long) -english[1] << 28) / 180224L >> 14);
        int spinX = (int)(((long) english[0] << 28) / 180224L >> 14);
        assignVector(target.spin, cueDirection);
        if (aimHitsCushion) {
            spinY = 0;
        }
        // Strong backspin with little side offset is scaled down by power on the cueRaised path,
        // so weak shots draw back less.
        if (cueRaised && spinY < -13107 && Math.abs(spinX) <= 4096) {
            spinY = spinY * power / FP_ONE;
        }
        // 3407872 / 16384 = 208, the spin gain applied to the normalized ratio.
        scaleVector(target.spin, (int)(spinY * 3407872L >> FP_SHIFT));
        if (cueRaised) {
            int[] offset;
            // The side-spin offset is the aim direction turned 90 degrees, scaled by the side
            // ratio and subtracted from the spin vector.
            assignVector(offset = new int[2], cueDirection);
            rotate90(offset);
            scaleVector(offset, (int)(spinX * 3407872L >> FP_SHIFT));
            subtractVector(target.spin, offset);
            return;
        } else {
            scaleVector(target.spin, power);
            target.sideSpin = (int)((long)power * spinX >> FP_SHIFT);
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
        if (lessonBall > 0) {
            Actor target = actors[lessonBall];
            // A simulated full-power strike on the cue ball's shadow is used to test whether the
            // target can be reached before aim is snapped to it.
            applyCueStrike(cueBall.body, true);
            // Actor.distance returns Integer.MAX_VALUE when no path is found, so anything smaller
            // means the target is reachable.
            lessonBallFound = Actor.distance(Integer.MAX_VALUE, actors[0].body, target) < Integer.MAX_VALUE;
            if (!lessonBallFound && lessonIndex == 2) {
                lessonBallFound = Actor.distance(Integer.MAX_VALUE, actors[0].body, actors[16]) < Integer.MAX_VALUE;
                if (lessonBallFound) {
                    target = actors[16];
                }
            }
            if (lessonBallFound) {
                Actor aim = lessonIndex == 4 ? actors[17] : target;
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
        if (lessonBall > 0) {
            lessonBallFound = (target = actors[lessonIndex == 4 ? 17 : lessonBall]).number == sortedBalls[sortedIndex][1];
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
            if (!(ball = actors[index]).pocketed && ball != cueBall && (targetMasks[(activePlayer << 2) + 1] & 1 << ball.number) != 0) {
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
        scoreRollY = -2;
        targetMasks = new int[8];
        ruleCommands = new int[8];
        selectedSlot = -1;
        spinOffset = makeVector(0, 0);
        meterRising = true;
        cueDirection = makeVector(0, 0);
        // 131072 is 8.0 in the 14-bit fixed-point format used throughout.
        cueTipDistance = 131072;
        softKeyLabels = new int[2];
        softKeyShown = new boolean[2];
        clipRect = new int[4];
        unlockedCharacters = 519;
        sortedBalls = new int[21][2];
        aimGuideOn = true;
        offsetX = 90 - ((GameCanvas)null).activePlayer * 90;
        offsetY = 10;
        slotData = new int[3][16];
        profileNames = new StringBuffer[3][1];
        for (int slot = 0; slot < 3; slot++) {
            profileNames[slot][0] = new StringBuffer();
        }
    }

    private static void addEnglish(int dx, int dy) {
        spinOffset[0] += dx;
        spinOffset[1] += dy;
        int length;
        // English is clamped to length 180224 (11.0) by rescaling, keeping its direction; e.g. a
        // length of 360448 is halved.
        if ((length = vectorLength(spinOffset)) > 180224) {
            scaleVector(spinOffset, 180224);
            divideVector(spinOffset, length);
        }
        requestRedraw(true);
    }

    private static void resetShot() {
        collisionCount = 0;
        cueTipDistance = 131072;
        aimAtAngle(0);
        setVectorXY(spinOffset, 0, 0);
        cueRaised = false;
        shotPower = 0;
        meterPower = 0;
        meterRising = true;
        byte candidates = 0;
        byte lastIndex = 0;
        if (allowFire && (gameMode == 0 || gameMode == 1)) {
            // Counting stops after two candidates since only the single-candidate case matters;
            // soleTarget then holds that ball's index, otherwise 0.
            for (int index = 1; index < 22 && candidates <= 1; index++) {
                if (!actors[index].pocketed && (targetMasks[(activePlayer << 2) + 0] & 1 << actors[index].number) != 0) {
                    candidates++;
                    lastIndex = (byte)index;
                }
            }
            if (candidates == 1) {
                soleTarget = lastIndex;
                return;
            } else {
                soleTarget = 0;
                return;
            }
        } else
            return;
    }

    private static boolean isNewPress(int key) {
        // A key counts when just pressed, or while held once 300 ms have passed since the last
        // input, giving key repeat.
        if ((keyState & ~prevKeys & key) == 0 && ((keyState & key) == 0 || lastPressTime + 300L >= now))
            return false;
        return true;
    }

    private static boolean isLetterDone() {
        // Returns true on a new press of a key other than the one before, or after more than 1 second with no
        // input.
        if ((keyState & ~prevKeys) != 0 && (currentKey & previousKeyMask) == 0 || now - lastPressTime > 1000L)
            return true;
        return false;
    }

    private static boolean isSoftKeyShown(int pointer) {
        // Pointer 1 maps to slot 0, the left soft key; every other value maps to slot 1, the right one.
        int slot = 1 == pointer ? 0 : 1;
        return softKeyShown[slot];
    }

    /**
     * The parameters are in right, left order: leftLabel goes to slot 0 and rightLabel to slot 1, and -1 hides a slot.
     */
    public static void setSoftKeys(int rightLabel, int leftLabel) {
        if (leftLabel != -1) {
            softKeyLabels[0] = leftLabel;
            softKeyShown[0] = true;
        }
        else {
            softKeyShown[0] = false;
        }
        if (rightLabel != -1) {
            softKeyLabels[1] = rightLabel;
            softKeyShown[1] = true;
        }
        else {
            softKeyShown[1] = false;
        }
    }

    private static void hideSoftKey(int slot) {
        softKeyShown[slot] = false;
    }

    private static void paintPanels(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        for (int index = 0; index < 3; index++) {
            patchField(2, 4, index, 0);
        }
        patchField(2, 4, slotCursor, 1);
        drawSceneLayer(graphics, 4, 0, 0);
        for (int index = 0; index < 3; index++) {
            paintPlayerPanel(graphics, index);
        }
    }

    private static void paintPlayerPanel(Graphics graphics, int slot) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int baseX = findFieldValue(4, 4, slot);
        int baseY = findFieldValue(5, 4, slot);
        Sprite icon = null;
        int iconFrame = 0;
        String label = "";
        int labelMode = 1;
        switch (slotData[slot][0]) {
            case 0: {
                iconFrame = 1;
                showImage(10, false);
                icon = cardPanel;
                label = readStringEntry(activeScreen == 53 ? 475 : 474);
                labelMode = 0;
                break;
            }
            case 2:
            case 3:
            case 4:
            case 10: {
                label = profileNames[slot][0].toString().toUpperCase();
                labelMode = 1;
                icon = characterSprites[slotData[slot][1]];
                iconFrame = 3;
                break;
            }
        }
        patchField(1, 36, 0, slot == slotCursor ? 23 : 18);
        patchField(1, 36, 1, slot == slotCursor ? 21 : 22);
        patchField(2, 36, 2, slot == slotCursor ? 1 : 0);
        patchField(8, 36, 100, labelMode);
        patchField(8, 36, 101, labelMode);
        patchField(8, 36, 102, labelMode);
        drawSceneLayer(graphics, 36, baseX, baseY);
        int textX = baseX + findFieldValue(4, 36, 2);
        int textY = baseY + findFieldValue(5, 36, 2);
        fonts[4].setPalette(slot == slotCursor ? 0 : 1);
        fonts[4].drawString(graphics, label, textX, textY, 0);
        if (labelMode == 1) {
            // The rating shown gains one extra step once at least one bit is set, e.g. 3 bits show
            // as 4.
            int bits = bitCount(slotData[slot][10]);
            int winChance = computeWinChance(slot);
            GameLogic.drawRating(baseX + findFieldValue(4, 36, 3), baseY + findFieldValue(5, 36, 3), bits >= 1 ? 1 + bits : bits);
            fonts[5].setPalette(1);
            int priceX = baseX + findFieldValue(4, 36, 4);
            int priceY = baseY + findFieldValue(5, 36, 4);
            String priceText = formatWithNumber(readStringEntry(389), slotData[slot][3], false);
            fonts[5].drawString(graphics, priceText, priceX, priceY, 24);
            int chanceX = baseX + findFieldValue(4, 36, 5);
            int chanceY = baseY + findFieldValue(5, 36, 5);
            String chanceText = new StringBuffer().append(winChance).append("%").toString();
            fonts[5].drawString(graphics, chanceText, chanceX, chanceY, 24);
        }
        GameLogic.paintFrameOverlay(graphics, baseX, baseY, 36, 1);
        int iconX = baseX + findFieldValue(4, 36, 0);
        int iconY = baseY + findFieldValue(5, 36, 0);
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

    private static void paintItemRow(Graphics graphics, int x, int y, int height, int rank) {
        // Line spacing derived from the row height; e.g. a height of 21 gives (16 / 4) - 1 = 3.
        int lineGap = (height - 5) / 4 - 1;
        int clipTop = scoresClipY;
        int clipHeight = rowIconH;
        if (y + rowIconY > clipTop) {
            clipTop = y + rowIconY;
        }
        if (y + rowIconY + rowIconH > scoresClipY + scoresClipH) {
            clipHeight = rowIconH;
        }
        // The clip is trimmed so the icon never draws outside the list area when the row is partly
        // scrolled off the top or bottom.
        if (y + rowIconY < scoresClipY) {
            clipHeight = rowIconH - (scoresClipY - (y + rowIconY));
        } else if (clipHeight + clipTop >= scoresClipY + scoresClipH) {
            clipHeight = scoresClipY + scoresClipH - clipTop;
        }
        graphics.setClip(rowIconX, clipTop, rowIconW, clipHeight);
        int iconX;
        int iconY;
        characterSprites[highScoreValues[rank][0] & 0xffff].drawFrame(graphics, 3, iconX = x + rowIconX, (iconY = y + (height - rowIconY)) - -4, 0);
        // The list clip is restored before text drawing so the text is not limited to the icon's
        // clip.
        graphics.setClip(scoresClipX, scoresClipY, scoresClipW, scoresClipH);
        iconY += 0;
        fonts[5].setPalette(0);
        Sprite font = fonts[5];
        String winsText = new StringBuffer().append(readStringEntry(308).trim()).append(" ").append(highScoreValues[rank][2]).append("%").toString();
        iconX += 80;
        iconY -= 12;
        font.drawString(graphics, winsText, iconX, iconY, 0);
        String cashLabel = new StringBuffer().append(readStringEntry(306).trim()).append(" ").toString();
        int lineY;
        fonts[5].drawString(graphics, cashLabel, iconX, lineY = iconY - lineGap, 0);
        fonts[5].measureText(cashLabel);
        int cashLabelWidth = Sprite.textWidth;
        fonts[5].setPalette(1);
        fonts[5].drawString(graphics, new StringBuffer().append("$").append(highScoreValues[rank][1]).toString(), iconX + cashLabelWidth, lineY + 0, 0);
        fonts[5].setPalette(0);
        int nextY;
        fonts[5].drawString(graphics, new StringBuffer().append(readStringEntry(194).trim()).append(" ").append(highScoreNames[rank].toUpperCase()).toString(), iconX, nextY = lineY - lineGap, 0);
        fonts[5].drawString(graphics, new StringBuffer().append(readStringEntry(307).trim()).append(" ").append(readStringEntry(309 + rank)).toString(), iconX, nextY - lineGap, 0);
    }

    private static void paintStakePanel(Graphics graphics) {
        int rowIndex = slotData[selectedSlot][12];
        // The stake panel is drawn only when the profile's cash reaches the minimum stake (column 0) of its
        // venueTable row.
        if (slotData[selectedSlot][3] >= venueTable[rowIndex][0]) {
            int[] amounts = {venueTable[rowIndex][0], venueTable[rowIndex][1], slotData[selectedSlot][3]};
            int otherFlag = stake == minStake ? 0 : 1;
            patchField(2, 15, 200, stake == maxStake ? 0 : 1);
            patchField(2, 15, 201, otherFlag);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawSceneLayer(graphics, 15, 0, 0);
            int headX = findFieldValue(4, 15, 10);
            int headY = findFieldValue(5, 15, 10);
            fonts[4].setPalette(0);
            fonts[4].drawString(graphics, new StringBuffer().append("$ ").append(stake).toString(), headX, headY, 17);
            fonts[5].setPalette(1);
            for (int index = 0; index < 3; index++) {
                String prizeText = new StringBuffer().append("$ ").append(amounts[index]).toString();
                int rowX = findFieldValue(4, 15, index);
                int rowY = findFieldValue(5, 15, index);
                fonts[5].drawString(graphics, prizeText, rowX, rowY, 24);
            }
        }
    }

    // Step size grows with the current amount
    private static void changeStake(int amount) {
        // E.g. from 100 a step of +1 gives 110, from 400 gives 425, from 800 gives 850, and above
        // 1000 steps are 100.
        if (stake <= 100) {
            stake += amount * 10;
            return;
        }
        if (stake <= 500) {
            stake += amount * 25;
            return;
        }
        if (stake <= 1000) {
            stake += amount * 50;
            return;
        }
        stake += amount * 100;
    }

    private static void paintLayers(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        clothSprite.drawFrame(graphics, 0, offsetX, offsetY + 0, 0);
        backBuffer.setColor(11328443);
        baulkLineSprite.drawFrame(graphics, 0, offsetX + 13, 252, 0);
    }

    private static void paintBackdrops() {
        if (venueBackdrop != null) {
            backBuffer.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            venueBackdrop.drawFrame(backBuffer, 0, offsetX - 90, 0, 0);
            tableFrameSprite.drawFrame(backBuffer, 0, offsetX - 90, 0, 0);
            paintLayers(backBuffer);
        }
    }

    private static void requestRedraw(boolean redraw) {
        // The flag asks paintScreen to repaint once; most branches clear it after acting on it.
        repaintRequested = redraw;
        paintScreen();
    }

    public static void paintScreen() {
        switch (screenStack[stackTop]) {
            default: {
                if (repaintRequested) {
                    repaintRequested = false;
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
                if (87 == screenStack[stackTop] && !GameLogic.menuOpen || 1 == screenStack[stackTop]) {
                    if (repaintRequested) {
                        backBuffer.setColor(0);
                        repaintRequested = false;
                        backBuffer.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        backBuffer.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        break;
                    } else {
                        return;
                    }
                }
                if (repaintRequested) {
                    repaintRequested = false;
                    if (clipEnabled) {
                        backBuffer.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                        return;
                    } else {
                        backBuffer.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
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
                repaintRequested = false;
                if (clipEnabled) {
                    backBuffer.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    return;
                } else {
                    backBuffer.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    return;
                }
            }

            // The hub and shop screens paint over a black back buffer, which their dialogs show.
            case 68:
            case 76:
            case 77:
            case 78:
            case 79:
            case 84:
            case 92: {
                backBuffer.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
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
                backBuffer.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawSceneLayer(backBuffer, 42, 0, 0);
                int x1 = findFieldValue(4, 42, 0);
                int y1 = findFieldValue(5, 42, 0);
                int x2 = findFieldValue(6, 42, 0);
                int y2 = findFieldValue(7, 42, 0);
                fonts[4].setPalette(1);
                String promptText = readStringEntry(noticeTextId);
                dialogGlyphs = fonts[4].wrapText(promptText, x2, 0);
                fonts[4].drawWrappedText(backBuffer, promptText, dialogGlyphs, x1 + (x2 >> 1), y1 + (y2 >> 1), 0, -1, 3);
                fonts[3].drawString(backBuffer, readStringEntry(noticeTitleId), findFieldValue(4, 42, 10), findFieldValue(5, 42, 10), 0);
                break;
            }

            case 91: {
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

    private static void paintSpinPanel(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(graphics, 34, 0, 0);
        int baseX = findFieldValue(4, 34, 0);
        int baseY = findFieldValue(5, 34, 0);
        cueBallFaceSprite.drawFrame(graphics, 0, baseX, baseY, 0);
        drawCrosshair(graphics, baseX, baseY);
        // English is shown as a marker offset in whole pixels from the table centre, taking the
        // integer part of the fixed-point value.
        int dx = spinOffset[0] >> FP_SHIFT;
        int dy = spinOffset[1] >> FP_SHIFT;
        graphics.setColor(31886);
        graphics.fillArc(baseX - 3 + dx, baseY - 3 + dy, 7, 7, 0, 360);
        int frame;
        if (cueRaised) {
            frame = 1;
        } else {
            frame = 0;
        }
        spinMarkerSprite.drawFrame(graphics, frame, baseX + dx, baseY + dy, 0);
        if (!raiseCueLocked) {
            String hint = readStringEntry(cueRaised ? 367 : 366);
            int hintX = findFieldValue(4, 34, 1);
            int hintY = findFieldValue(5, 34, 1);
            fonts[5].setPalette(1);
            fonts[5].drawString(graphics, hint, hintX, hintY, 8);
        }
        int titleX = findFieldValue(4, 34, 2);
        int titleY = findFieldValue(5, 34, 2);
        fonts[5].setPalette(0);
        fonts[5].drawString(graphics, readStringEntry(368).toUpperCase(), titleX, titleY, 3);
    }


    private static void updateActors() {
        // Only active actors are refreshed. An actor in slot 0 is also forced into state 1 each
        // time.
        Actor actor = actorHead;
        while(actor != null) {
            if(!actor.hidden) {
                if(actor.number == 0) {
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
        messageTopLine = 0;
        statusActive = false;
    }

    private static void showLabel(String string, int kind)
    {
        String as[] = new String[2];
        if(activePlayer == 0)
        {
            // %a takes the active player's label and %p the other player's. In gameType 1 (career), the
            // local player's label is the name stored in the selected save slot instead.
            as[0] = gameType != 1 ? sideNames[activePlayer] : profileNames[selectedSlot][0].toString();
            as[1] = sideNames[1 - activePlayer];
        } else
        {
            as[0] = sideNames[activePlayer];
            as[1] = gameType != 1 ? sideNames[1 - activePlayer] : profileNames[selectedSlot][0].toString();
        }
        messageText = replaceTokens(string, placeholderTokens, as);
        // Box geometry is recomputed only when logSlot is non-negative; otherwise the previous
        // layout is reused.
        if(logSlot >= 0)
        {
            switch(kind)
            {
            default:
                break;

            // Kind 1 also reads nine points (x, y) of layer 26: the pointer triangle and outline drawn by the box.
            case 1: // '\001'
                messageLayer = 26;
                tailX = new int[9];
                tailY = new int[9];
                for(int i = 0; i < 9; i++)
                {
                    tailX[i] = findFieldValue(4, messageLayer, i + 1);
                    tailY[i] = findFieldValue(5, messageLayer, i + 1);
                }
                break;

            case 0: // '\0'
                messageLayer = 16;
                break;

            case 2: // '\002'
                messageLayer = 25;
                break;
            }
            messageBoxWidth = findFieldValue(6, messageLayer, 0);
            messageBoxHeight = findFieldValue(7, messageLayer, 0);
            messageX = findFieldValue(4, messageLayer, 0) + (findFieldValue(6, messageLayer, 0) >> 1);
            messageY = findFieldValue(5, messageLayer, 0);
        }
        messageGlyphs = fonts[4].wrapText(messageText, messageBoxWidth, messageBoxHeight);
        fonts[4].setStyle(1);
        messageTopLine = 0;
        // The first entry of the wrapped glyph data holds the line count.
        lineCount = messageGlyphs[0];
        infoActive = true;
        statusActive = true;
        // Four lines fit in the box, so scrolling down is offered only for longer text.
        if(lineCount > 4)
            canScrollDown = true;
    }

    private static void queueLocalized(int j, int k) {
        enqueueMessage(readStringEntry(j), k);
    }

    /**
     * logTexts and logKinds form a four-slot ring buffer. logHead is where the next write goes and
     * logTail is the next read.
     */
    private static void enqueueMessage(String s, int j) {
        logTexts[logHead] = s;
        logKinds[logHead] = j;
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
        // messageTopLine holds the first visible line and moves a page of four lines at a time. For
        // example, with 10 lines the offsets go 0, 4, 8.
        if(messageTopLine < lineCount - 1) {
            messageTopLine += 4;
            // Leaving the first page is what enables scrolling back up.
            if(messageTopLine == 4)
                canScrollUp = true;
            if(messageTopLine >= lineCount - 4)
                canScrollDown = false;
        }
        requestRedraw(true);
        centerMessage();
    }

    private static void scrollBack() {
        if(messageTopLine > 0) {
            messageTopLine -= 4;
            if(messageTopLine == 0)
                canScrollUp = false;
            if(messageTopLine <= lineCount - 4)
                canScrollDown = true;
        }
        requestRedraw(true);
        centerMessage();
    }

    /**
     * menuItemCount is the number of selectable entries in the current menu. moveMenuCursor uses it as
     * a modulus, so it has to be non-zero before the cursor moves.
     */
    private static void setMenuState(int i) {
        selectedIndex = 0;
        menuId = i;
        switch(i)
        {
        case 0: // '\0'
            switch(dialogIndex)
            {
            case 141: // '\215'
                formatWithNumber(readStringEntry(141), getChallengeBonus(triesLeft), false);
                menuItemCount = 0;
                break;

            case 143:
                menuItemCount = 0;
                if(gameType == 1 && baseScreen != 3 && mode != 4 && mode != 5) {
                    break;
                }
                break;

            default:
                menuItemCount = 0;
                break;
            }
            break;

        case 1: // '\001'
            menuItemCount = 7;
            pauseItemOpened = false;
            break;

        case 3: // '\003'
            // While GameLogic.state is 8, the fourth entry is dropped and this menu has three.
            int extra = GameLogic.state == 8 ? 1 : 0;
            menuItemCount = 4;
            if(extra != 0)
                menuItemCount--;
            if(!aimGuideOption)
                aimGuideOn = false;
            break;

        case 4: // '\004'
            break;

        case 8: // '\b'
            GameLogic.showDialog(209, 203, 5, 0, 0);
            break;

        case 9: // '\t'
            menuItemCount = 2;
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
        // Leaving menu 1 sets pauseItemOpened and leaving menu 6 asks for confirmation; other
        // menus set neither.
        if(menuId == 1) {
            pauseItemOpened = true;
        } else
        if(menuId == 6)
            awaitingConfirm = true;
    }

    private static int moveMenuCursor(boolean flag) {
        int i;
        // i is -1, 0 or +1 from the two key masks stored in keyBindings[2] and [3].
        if((i = compareAxis(keyBindings[2], keyBindings[3])) != 0) {
            if(cyclic)
            {
                // menuItemCount is added before the modulo so that moving up from 0 wraps to the last
                // entry: (0 - 1 + 4) % 4 = 3.
                if(screenStack[stackTop] != 38)
                    selectedIndex = (selectedIndex + i + menuItemCount) % menuItemCount;
                else
                    selectedIndex = (selectedIndex + i + menuItemCount) % menuItemCount;
            } else
            if(!flag)
                selectedIndex = (selectedIndex + i + menuItemCount) % menuItemCount;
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
        int[] relVector = makeVector((endx - startx) << FP_SHIFT, (endy - starty) << FP_SHIFT);
        int[] directionVector = copyVector(relVector);
        normalizeVector(directionVector);

        boolean yMajor = false;
        int w = endy - starty;
        int v = endx - startx;
        // Swap so that v is always the major axis and w the minor one; yMajor records that the
        // major axis is y, so the loop steps one row at a time.
        if(Math.abs(w) > Math.abs(v)) {
            int tmp = w;
            w = v;
            v = tmp;
            yMajor = true;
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
        if(yMajor) {
            if(v > 0) {
                int ynext = starty + v;
                int stripelen;
                // A dash length of 0 means the dash runs the absolute end coordinate in pixels,
                // which in practice covers the rest of the line.
                if(pattern[patternindex] == 0)
                    stripelen = Math.abs(ynext);
                else
                    stripelen = pattern[patternindex];
                scaleVector(nextDirectionVectorToUse, stripelen << FP_SHIFT);
                // If the scaled dash would be less than one pixel along the major axis, force a
                // one-pixel step so the dash still ends.
                if(nextDirectionVectorToUse[1] >> FP_SHIFT <= 0)
                {
                    nextDirectionVectorToUse[0] = 0;
                    nextDirectionVectorToUse[1] = FP_ONE;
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
                        if(p << FP_SHIFT >= nextDirectionVectorToUse[1]) {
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
                            scaleVector(nextDirectionVectorToUse, stripelen << FP_SHIFT);
                            if(nextDirectionVectorToUse[1] >> FP_SHIFT <= 0)
                            {
                                nextDirectionVectorToUse[0] = 0;
                                nextDirectionVectorToUse[1] = FP_ONE;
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
                scaleVector(nextDirectionVectorToUse, stripelen << FP_SHIFT);
                // In the decreasing direction the fallback step is -1 pixel, and the comparison
                // below uses the absolute value.
                if(nextDirectionVectorToUse[1] >> FP_SHIFT >= 0)
                {
                    nextDirectionVectorToUse[0] = 0;
                    nextDirectionVectorToUse[1] = -FP_ONE;
                }
                x = (startx << 8) + 128;
                y = starty;
                while(y >= ynext) {
                    if(roundedEnds) {
                        if(p << FP_SHIFT >= Math.abs(nextDirectionVectorToUse[1])) {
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
                            scaleVector(nextDirectionVectorToUse, stripelen << FP_SHIFT);
                            if(nextDirectionVectorToUse[1] >> FP_SHIFT >= 0)
                            {
                                nextDirectionVectorToUse[0] = 0;
                                nextDirectionVectorToUse[1] = -FP_ONE;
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
                scaleVector(nextDirectionVectorToUse, stripelen << FP_SHIFT);
                if(nextDirectionVectorToUse[0] >> FP_SHIFT <= 0)
                {
                    nextDirectionVectorToUse[0] = FP_ONE;
                    nextDirectionVectorToUse[1] = 0;
                }
                // In this horizontal-major case, x holds the fixed-point y coordinate and y walks
                // along x; drawLine swaps them back.
                x = (starty << 8) + 128;
                y = startx;
                while(y <= xnext) {
                    if(roundedEnds) {
                        if(p << FP_SHIFT >= nextDirectionVectorToUse[0]) {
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
                            scaleVector(nextDirectionVectorToUse, stripelen << FP_SHIFT);
                            if(nextDirectionVectorToUse[0] >> FP_SHIFT <= 0)
                            {
                                nextDirectionVectorToUse[0] = FP_ONE;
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
                scaleVector(nextDirectionVectorToUse, stripelen << FP_SHIFT);
                if(nextDirectionVectorToUse[0] >> FP_SHIFT >= 0)
                {
                    nextDirectionVectorToUse[0] = -FP_ONE;
                    nextDirectionVectorToUse[1] = 0;
                }
                x = (starty << 8) + 128;
                y = startx;
                while(y >= xnext) {
                    if(roundedEnds) {
                        if(p << FP_SHIFT >= Math.abs(nextDirectionVectorToUse[0])) {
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
                            scaleVector(nextDirectionVectorToUse, stripelen << FP_SHIFT);
                            if(nextDirectionVectorToUse[0] >> FP_SHIFT >= 0)
                            {
                                nextDirectionVectorToUse[0] = -FP_ONE;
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

    static void nextCollision() {
        new StringBuffer().append("m_iCollision : ").append(collisionIndex).append(" m_nbCollisions : ").append(collisionCount).toString();
        // Replays recorded collisions one per call. Once collisionIndex reaches collisionCount, the
        // mover and hit numbers are reset to -1, contactKind to 0, and contactPair is cleared.
        if(collisionIndex >= collisionCount) {
            moverNumber = -1;
            hitNumber = -1;
            contactKind = 0;
            contactPair = null;
        } else {
            contactKind = collisionLog[collisionIndex][1].kind;
            moverNumber = collisionLog[collisionIndex][0].number;
            hitNumber = collisionLog[collisionIndex][1].number;
            // The entry's pair is exposed, and the cursor then advances to the next recorded
            // collision.
            contactPair = collisionLog[collisionIndex++];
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
        if(!aimGuideShown)
            if(actor.kind == 1 && actor1.kind == 1 && (actor.speed >= 3194880 || actor1.speed >= 3194880) && activeScreen != 18 && !skipHitEffect)
            {
                int aX = actor.screenX + 3;
                int aY = actor.screenY + 3;
                int bX = actor1.screenX + 3;
                int bY = actor1.screenY + 3;
                hitEffectX = bX + aX >> 1;
                hitEffectY = bY + aY >> 1;
                effectState = 1;
            }
        // skipHitEffect suppresses the effect for one collision only.
        if(skipHitEffect)
            skipHitEffect = false;
        recordCollision(actor, actor1);
        // The collision is recorded even for actors without an owner; only scoring and sound are
        // skipped for them.
        if(actor.owner == null)
        {
            return;
        }
        switch(actor1.kind)
        {
        case 1: // '\001'
            int moverNumber = actor.number;
            int hitNumber = actor1.number;
            int mask;
            // cushionMask marks slots touched by a marked actor. A mark spreads from either actor of the
            // pair to the other.
            if((mask = cushionMask >> moverNumber & 1) != 0)
                cushionMask |= mask << hitNumber;
            else
            if((mask = cushionMask >> hitNumber & 1) != 0)
                cushionMask |= mask << moverNumber;
            // Slot 0 never enters kissMask; only contacts between two non-zero slots are recorded
            // there.
            if(moverNumber != 0 && hitNumber != 0)
            {
                kissMask |= 1 << hitNumber;
                kissMask |= 1 << moverNumber;
            }
            break;
        case 2: // '\002'
            int pottedNumber = actor.number;
            // The targetMasks word for each player starts at activePlayer*4. Bit pottedNumber of its first
            // word decides whether this hit counts, unless gameMode is 2.
            if(gameMode == 2 || (targetMasks[(activePlayer << 2) + 0] & 1 << pottedNumber) != 0)
            {
                potCount++;
                if(pottedNumber != 0 && (cushionMask & 1 << pottedNumber) != 0)
                    bonusDone = true;
            }
            break;
        case 8: // '\b'
        case 16: // '\020'
        case 32: // ' '
        case 64: // '@'
            int cushionHitter = actor.number;
            cushionMask |= 1 << cushionHitter;
            break;
        }
        // Sounds are played only while contactSoundsOn is set.
        if(!contactSoundsOn)
            return;
        switch(actor1.kind)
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
        // The cap matches the 275 rows of collisionLog; any further collisions in a turn are dropped.
        if(collisionCount >= 275)
            return;
        // A pair that repeats the previous entry in the same order is not recorded twice in a row.
        if(collisionCount > 0 && actor == collisionLog[collisionCount - 1][0] && actor1 == collisionLog[collisionCount - 1][1])
            return;
        collisionLog[collisionCount][0] = actor;
        collisionLog[collisionCount][1] = actor1;
        collisionCount++;
    }

    /**
     * Recomputes the pocket mask before the per-turn masks and counters are zeroed.
     */
    private static void resetTurnState() {
        updatePocketMask();
        bonusDone = false;
        kissMask = 0;
        cushionMask = 0;
        potCount = 0;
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
                guideVisible[0] = false;
                guideVisible[1] = false;
                // baseScreen 56 is the phase initLessonState sets. In that phase lockedActions, break and
                // counters carry over a restart.
                if(baseScreen != 56)
                {
                    spinLocked = false;
                    raiseCueLocked = false;
                    lockedActions = 0;
                    lessonBallFound = false;
                    lessonBall = 0;
                    breakPots = 0;
                    breakScore = 0;
                }
                for(int k = 0; k < 4; k++)
                {
                    scoreTable[0][k] = 0;
                    scoreTable[1][k] = 0;
                }

                setBallsIdle();
                portraitPoses[0] = 0;
                portraitPoses[1] = 0;
                cueTipDistance = 131072;
                setVectorXY(cueDirection, 0, FP_ONE);
                aimAtAngle(0);
                updateActors();
                frameResult = 0;
                resetTurnState();
                // Side panel x positions follow offsetX; both sit at y 273.
                targetIconPositions[0][0] = (offsetX - 90) + 3;
                targetIconPositions[0][1] = 273;
                targetIconPositions[1][0] = offsetX + 211;
                targetIconPositions[1][1] = 273;
                buttonStates[0] = 0;
                buttonStates[1] = 0;
                powerBarPositions[0][0] = 74;
                powerBarPositions[0][1] = 22;
                powerBarPositions[1][0] = 154;
                powerBarPositions[1][1] = 22;
                cueBallToPlace = false;
                shotPower = 0;
                meterPower = 0;
                deactivateBalls(true, false);
                GameLogic.refresh();
    }

    private static void initLessonState() {
        clearLog();
        lockedActions = 0;
        // Lessons 0 to 2 set lessonBall to 17, and 3 and 4 set it to 1. Other values
        // leave it unchanged.
        switch(lessonIndex) {
            case 0:
            case 1:
            case 2:
                lessonBall = 17;
                break;

            case 3:
            case 4:
                lessonBall = 1;
                break;

            default:
                break;
        }
        lessonStep = 0;
        lessonTipIndex = 0;
        cpuMode = true;
        gameMode = 21;
        mode = 5;
        baseScreen = 56;
        controllerIds[0] = -1;
        controllerIds[1] = 0;
        activePlayer = 0;
        lastSide = 1;
        leaveAfterMessage = false;
        lessonNoticeShown = false;
        cueBallToPlace = false;
        shotPower = 0;
        meterPower = 0;
    }

    private static boolean promptSave() {
        // Slot field 4 values 1 and 3 mark a slot that skips this prompt, as does matchType 2. A
        // value of 4 is reset to 0 here.
        int gui = slotData[selectedSlot][4];
        boolean flag = gui == 1 || gui == 3;
        if(inputMode != 2 && !flag)
        {
            if(gui == 4)
                slotData[selectedSlot][4] = 0;
            if(awaitingInput2)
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
        cueBallToPlace = false;
        shotPower = 0;
        meterPower = 0;
        portraitVisible[playerCharacters[1]] = false;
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
        loadProfile(playerCharacters[1]);
        // Slots marked 1 or 3 resume with player 0 on choice screen 63. Others take the game mode
        // stored in the slot and go to screen 92.
        if(flag)
        {
            activePlayer = 0;
            lastSide = 1;
            gameMode = 3;
            challengeIndex = GameLogic.nextChoice();
            challengeBriefPending = true;
            nextScreen = 63;
        } else
        {
            mode = 1;
            gameMode = slotData[selectedSlot][2];
            nextScreen = 92;
        }
        GameLogic.refresh();
    }



	// Resets round state before leaving gameplay.
	static void resetRoundState()
	{
		resetActors();
		GameLogic.stop();
		hudVisible = false;
		if (cueActor != null)
		{
			cueActor.setActive(false);
		}
		idleFrames = 0;
		flushActors();
		if (nameVisible[0]) nameVisible[0] = false;
		if (nameVisible[1]) nameVisible[1] = false;

		if (characterSprites != null)
		{
			for (int i = 0; i < characterSprites.length; i++)
			{
				portraitVisible[i] = false;
			}
		}
		if (replayPending)
		{
			summaryVisible = false;
			replayPending = false;
		}
		resetBalls();
		cueTipDistance = 131072;
		cueBallToPlace = false;
		shotPower = 0;
		meterPower = 0;
	}

	/**
	 * Steps the simulation until the cue ball's body stops advancing, or until the collider of
	 * kind 1 is hit. Each negative result from stepCollision counts as one round, and the step
	 * budget restarts at 50.
	 */
	private static void searchCueHit()
	{
		framesToContact = 0;
		stepBudget = 50;
		do
		{
			stepBudget = Actor.stepCollision(Actor.cueBall, stepBudget, false);
			if (stepBudget < 0)
			{
				framesToContact++;
				stepBudget = 50;
			}
			else if (Actor.lastContact != null && Actor.lastContact.kind == 1) break;
		}
		while (cueBall.body.update());
		// framesToContact becomes -1 when the last collider exists and is not of kind 1. Callers can
		// therefore tell a wrong first contact from a round count.
		if (Actor.lastContact == null || Actor.lastContact.kind == 1) { } else framesToContact = -1;
	}

	private static void recordFrameDeltas()
	{
		// Each recorded frame takes a 64-byte block (index << 6) holding one signed dx,dy byte
		// pair per actor. 22 actors use 44 bytes, and frameDeltas (220 bytes) holds frames 0..2
		// plus the first 28 bytes of frame 3.
		int delta = recordedFrames++ << 6;
		int posIndex = 0;

		for (int i = 0; i < 22; i++)
		{
			Actor a = actors[i];
			// Positions are fixed point with 14 fractional bits, so >> 14 gives whole units. Y is
			// negated so stored values grow downward like screen coordinates.
			short gx = (short) (a.body.posX >> FP_SHIFT);
			short gy = (short) -(a.body.posY >> FP_SHIFT);

			// Only the change since the previous frame is stored, cast to a byte. A move of more
			// than 127 units in one frame wraps, and replay would then drift from the real
			// position.
			frameDeltas[delta++] = (byte) (gx - lastPositions[posIndex]);
			frameDeltas[delta++] = (byte) (gy - lastPositions[posIndex + 1]);
			// lastPositions always holds the last recorded position, so the next frame's deltas are
			// taken against it. snapshotCells must seed it before the first recording.
			lastPositions[posIndex++] = gx;
			lastPositions[posIndex++] = gy;
		}
	}

	private static void replayFrameDeltas()
	{
		positionsChanged = true;
		// Replay walks the same 64-byte frame layout as recordFrameDeltas and adds each delta back
		// onto lastPositions. It only reproduces the recording if lastPositions starts from the same snapshot.
		int delta = replayFrameIndex++ << 6;
		int posIndex = 0;

		for (int i = 0; i < 22; i++)
		{
			Actor a = actors[i];
			byte dx = frameDeltas[delta++];
			byte dy = frameDeltas[delta++];
			short gx = lastPositions[posIndex++] += dx;
			short gy = lastPositions[posIndex++] += dy;

			// Replayed positions are table-relative, so the current table offset is added to place
			// actors on screen.
			a.setScreenPosition(gx + offsetX, gy + offsetY);

			// The animation is chosen by the first match. Movement this frame forces animation 0.
			// Otherwise, when the replayed cell matches the body's cell, the actor is relinked to
			// a linked, unfrozen body, or gets animation 5 if it is idle.
			if ((dx != 0 || dy != 0) && a.getAnimation() != 0)
			a.setAnimation(0);
			else
			if ((gx != (a.body.posX >> FP_SHIFT)) || (gy != -(a.body.posY >> FP_SHIFT)))
			{ }
			else if (a.body.linked && !a.body.hidden)
			{
				if (!a.linked) a.linkTo(a.body);
				a.setLinked(true);
			}
			else if (a.getAnimation() == 0)
			{
				a.setAnimation(5);
			}
		}
	}

	private static void snapshotCells()
	{
		// Writes the start cell of all 22 actors to both startPositions and lastPositions. This is the
		// baseline that later deltas are measured from.
		positionsChanged = true;
		int posIndex = 0;

		for (int i = 0; i < 22; i++)
		{
			Actor s = actors[i].body;
			short gx = (short) (s.posX >> FP_SHIFT);
			short gy = (short) -(s.posY >> FP_SHIFT);

			startPositions[posIndex] = gx;
			lastPositions[posIndex++] = gx;
			startPositions[posIndex] = gy;
			lastPositions[posIndex++] = gy;
		}
	}

	private static void settleActors(Actor head)
	{
		for (Actor actor = head;
			 actor != null && actor.layer <= 15;
			 actor = actor.next)
		{
			if (!actor.hidden)
				actor.setActive(false);
		}
	}

	private static void setRedsOn()
	{
		aiEnabled = true;
		// Words 0 and 1 of both players' targetMasks start at 65534 (the reds). aiEnabled
		// tells prepareScene not to hide the soft keys.
		targetMasks[1] = 65534;
		targetMasks[5] = 65534;
		targetMasks[0] = 65534;
		targetMasks[4] = 65534;
	}

	private static void updateGameplayFrame()
	{
		if (baseScreen == 22 || baseScreen == 3 || baseScreen == 56 || baseScreen == 5) {
			commandIndex = 0;
			ruleCommands[0] = 0;
			handleCommand(0, 0);
			// handleCommand must advance commandIndex and end the queue with -1. Otherwise this
			// loop never terminates.
			while (ruleCommands[commandIndex] != -1) {
				handleCommand(ruleCommands[commandIndex], 1);
			}

		} else {
			potScored = judgeShot();
			// The points text follows the last ball potted, or the first ball hit when none was
			// potted, defaulting to actor 0. X is made table-relative by subtracting offsetX.
			if (pottedCount == 0)
				if (firstBallHit == 0)
					showPoints(actors[0].screenX - offsetX, actors[0].screenY);
				else
					showPoints(actors[firstBallHit].screenX - offsetX, actors[firstBallHit].screenY);
			else
				showPoints(actors[pottedBalls[pottedCount - 1]].screenX - offsetX, actors[pottedBalls[pottedCount - 1]].screenY);

			// Only when neither flag 8 nor flag 0x10 is set does the result of judgeShot
			// choose between flag 2 (after advanceTarget) and flag 0x2000.
			if ((flags & 8) == 0 && (flags & 0x10) == 0)
			{
				if (!potScored)
				{
					advanceTarget(0, true);
					flags |= 2;
				}
				else flags |= 0x2000;
			}
			if (!cardSubmitted) markColoursForRespot(!potScored);
			updatePocketMask();
		}
	}

	private static void drawCrosshair(Graphics g, int x, int y)
	{
		g.setColor(0xff0000);
		g.drawLine(x - 2, y, x + 2, y);
		g.drawLine(x, y - 2, x, y + 2);
		g.drawLine(x - 2, y - 8, x + 2, y - 8);
		g.drawLine(x, y - 8, x, y - 8 + 2);
		g.drawLine(x - 2, y + 8, x + 2, y + 8);
		g.drawLine(x, y + 8, x, y + 8 - 2);
		g.drawLine(x - 8, y, x - 8 + 2, y);
		g.drawLine(x - 8, y - 2, x - 8, y + 2);
		g.drawLine(x + 8, y, x + 8 - 2, y);
		g.drawLine(x + 8, y - 2, x + 8, y + 2);
	}

	// Places the side layers, soft keys, state markers and slots for the gameplay screen
	private static void initLayoutButtons()
	{
		portraitPositions[0][0] = offsetX + 0 - 90;
		portraitPositions[0][1] = 244;
		portraitPositions[1][0] = offsetX + 240;
		portraitPositions[1][1] = 244;

		portraitFlags[0] = 0;
		portraitFlags[1] |= 1;
		portraitVisible[playerCharacters[0]] = true;
		portraitVisible[playerCharacters[1]] = true;

		powerBarPositions[0][0] = 74;
		powerBarPositions[0][1] = 22;
		powerBarPositions[1][0] = 154;
		powerBarPositions[1][1] = 22;

		targetIconPositions[0][0] = offsetX - 90 + 3;
		targetIconPositions[0][1] = 273;
		targetIconPositions[1][0] = offsetX + 211;
		targetIconPositions[1][1] = 273;

		softKeyLabels[0] = 1;
		softKeyLabels[1] = 1;
		namePositions[0][0] = offsetX + 12 - 90 + 29;
		namePositions[0][1] = 258;
		namePositions[1][0] = offsetX + 225 - 29;
		namePositions[1][1] = 258;

		cueActor.reset();
		GameLogic.layout();
	}

	private static void prepareScene()
	{
		if (baseScreen != 3 && baseScreen != 5 && baseScreen != 56)
		{
			hudVisible = true;
		}
		GameLogic.start();

		portraitVisible[playerCharacters[0]] = true;
		portraitVisible[playerCharacters[1]] = true;

		if (screenStack[stackTop] == 17) powerBarVisible[activePlayer] = true;

		if (!aiEnabled && hudVisible)
		{
			softKeyShown[0] = false;
			softKeyShown[1] = false;
		}

		hudFramed = true;
		nameVisible[0] = true;
		nameVisible[1] = true;
		initLayoutButtons();
	}

	public static void stopScene()
	{
		GameLogic.stop();
		if (characterSprites != null)
		{
			portraitVisible[playerCharacters[0]] = false;
			portraitVisible[playerCharacters[1]] = false;
		}
		if (powerMeterSprite != null)
		{
			powerBarVisible[0] = false;
			powerBarVisible[1] = false;
		}
		hudVisible = false;
		if (nameVisible[0])
		{
			nameVisible[0] = false;
			nameVisible[1] = false;
		}
		hudFramed = false;
	}

	// Centers the visible lines of the message box vertically (at most 4 lines).
	private static void centerMessage()
	{
		if (listSelection >= 0)
		{
			// Shows at most 4 lines. Near the end of the text only the remaining lineCount -
			// messageTopLine lines are counted.
			int visibleLines = messageTopLine <= GameCanvas.lineCount - 4 ? 4 : GameCanvas.lineCount - messageTopLine;
			messageY = (messageBoxHeight - visibleLines * 1 >> 1) + findFieldValue(5, messageLayer, 0);
		}
	}

	static void setPlayerCharacter(int slot, int character)
	{
		playerCharacters[slot] = character;
		// Label strings for characters start at string entry 378 and are indexed by character id.
		sideNames[slot] = readStringEntry(378 + character);
		if (slot == 0 && gameType != 2 && gameType != 12)
		{
			// The local player's label is taken from the current save slot's name buffer instead
			// of the character name, so selectedSlot must be 0..2 here (the quick match and the
			// lessons of the main menu play with no profile).
			shownNames[slot] = profileNames[selectedSlot][0].toString();
			return;
		}
		shownNames[slot] = sideNames[slot];
	}

	static void setActiveCharacter(int character)
	{
		playerCharacters[activePlayer] = character;
		sideNames[activePlayer] = readStringEntry(378 + character);
		if (gameType == 1 && activePlayer == 0)
		{
			shownNames[activePlayer] = profileNames[selectedSlot][0].toString();
			return;
		}
		shownNames[activePlayer] = sideNames[activePlayer];
	}

	private static boolean canPickCharacter(int flagIdx)
	{
		if (activePlayer == 0) return isCharacterUnlocked(flagIdx);
		// For the second player, the character already taken by player 0 counts as unavailable.
		return isCharacterUnlocked(flagIdx) && flagIdx != playerCharacters[0];
	}

	private static void unlockCharacter(int bitIndex)
	{
		// Bits of unlockedCharacters mark unlocked characters. The initial value 519 sets bits 0, 1, 2 and
		// 9.
		unlockedCharacters |= (1 << bitIndex);
	}

	private static boolean isCharacterUnlocked(int bitIndex)
	{
		return (unlockedCharacters & (1 << bitIndex)) != 0;
	}

	static boolean isLevelUnlocked(int bitIndex)
	{
		return (slotData[selectedSlot][9] & (1 << bitIndex)) != 0;
	}

	private static void clearLevelUnlocks()
	{
		slotData[selectedSlot][9] = 0;
	}

	private static void unlockLevel(int bitIndex)
	{
		slotData[selectedSlot][9] |= (1 << bitIndex);
	}

	private static void clearCareerWins()
	{
		slotData[selectedSlot][10] = 0;
	}

	static void addCareerWin(int bitIndex)
	{
		slotData[selectedSlot][10] |= (1 << bitIndex);
	}

	static boolean hasCareerWin(int bitIndex)
	{
		return (slotData[selectedSlot][10] & (1 << bitIndex)) != 0;
	}

	static boolean ownsCue(int bitIndex)
	{
		return (slotData[selectedSlot][15] & (1 << bitIndex)) != 0;
	}

	static void addOwnedCue(int bitIndex)
	{
		slotData[selectedSlot][15] |= (1 << bitIndex);
	}

	private static void clearOwnedCues()
	{
		slotData[selectedSlot][15] = 0;
	}

	private static void setPauseTimer(long delayMs)
	{
		pauseTimer = now + delayMs;
	}

	private static boolean isPauseOver()
	{
		// The pause is over only once now has passed pauseTimer. After clearPauseTimer (0) any
		// positive now counts as over.
		return (pauseTimer < now);
	}

	private static void clearPauseTimer()
	{
		pauseTimer = 0L;
	}

	private static void drawStats(Graphics g, int slotIdx, int mode)
	{
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		drawSceneLayer(g, 12, 0, 0);
		int statsLayer = 12;
		// The fourth summary value is the upgrade value in mode 4, and otherwise the prize (column 2)
		// of the venue's row.
		int tempScore = 0, prizeValue = mode == 4 ? getChallengeBonus(triesLeft) : venueTable[slotData[slotIdx][12]][2];

		for (int i = 0; i < 4; i++)
		{
			int strX = findFieldValue(4, statsLayer, i);
			int strY = findFieldValue(5, statsLayer, i);

			fonts[5].setPalette(0);
			String str = readStringEntry(353 + i);

			// Rows 0..2 show a count together with their dollar amount. Row 3 shows only the
			// amount. All four amounts add up to tempScore.
			if (i != 3) str = str + " x " + scoreTable[0][i];
			fonts[5].drawString(g, str, strX, strY, 20);

			fonts[5].setPalette(1);
			str = "$ " + scoreTable[1][i];
			fonts[5].drawString(g, str, SCREEN_WIDTH - strX, strY, 24);

			tempScore += scoreTable[1][i];
		}
		int[] summaryValues = {matchScore, stake, tempScore, prizeValue, slotData[slotIdx][3]};

		// Bottom summary items
		for (int i = 0; i < summaryValues.length; i++)
		{
			int strX = findFieldValue(4, statsLayer, 0);
			int strY = findFieldValue(5, statsLayer, (4 + i));

			String str = "$ " + summaryValues[i];
			fonts[5].drawString(g, str, SCREEN_WIDTH - strX, strY, 24);
		}
	}

	// Records newly unlocked items: bit 1 = opponent character, bit 0 = level/difficulty entry
	private static boolean checkNewUnlocks()
	{
		newUnlocks = 0;
		int cur;
		if (!isCharacterUnlocked(cur = playerCharacters[1]))
		{
			unlockCharacter(cur);
			newUnlocks |= 2;
		}

		// Each level has two unlock entries, one per difficulty. For example, level 3 on
		// difficulty 1 uses entry 7.
		if (GameLogic.isLocked((cur = (moverNumber << 1) + GameLogic.difficulty)))
		{
			GameLogic.unlock(cur);
			newUnlocks |= 1;
		}
		return (newUnlocks != 0);
	}

	private static void resetToTitle()
	{
		flushActors();
		stopScene();
		if (handCursor != null)
		{
			if (handCursor.visible)
			{
				handCursor.setActive(false);
			}
			else
			{
				fadeTimer = false;
				cueActor.setActive(false);
			}
		}
	}

	private static void startRound()
	{
		updateActors();
		prepareScene();

		if (!strongShot && !resumeRoll)
		{
			if (controllerIds[phase] == -1)
			{
				fadeTimer = true;
			}
			cueActor.setActive(true);
		}
		else
		{
			handCursor.setActive(true);
			fadeTimer = false;
			cueActor.setActive(false);
		}
	}

	private static boolean handleDpad()
	{
		boolean dpadHandled = true;

		// Fixed-point values (14 fractional bits); in circle mode the cue ball is kept
		// within a fixed radius of the center (1245184, -3948544)
		if (isNewPress(keyBindings[11]))
		{
			cueBall.moveBy(cueStep, 0);
			if (restrictToD)
			{
				int[] diff = new int[2];
				diff[0] = cueBall.posX - 1245184;
				diff[1] = cueBall.posY + 3948544;
				int maxRadius = 409600;
				int len = vectorLength(diff);
				if (len > maxRadius)
				{
					// The scale factor is maxRadius/len in 14-bit fixed point. The long shift keeps
					// maxRadius << 28 from overflowing an int. For example, len = 819200 gives
					// scale 8192 (0.5), which halves the offset back to the radius 409600 (25
					// units).
					int scale = (int) (((long) maxRadius << 28) / len >> 14);
					scaleVector(diff, scale);
					// The center offset is added back after scaling. The Y sign is opposite
					// because diff[1] was taken as posY + 3948544.
					cueBall.posX = diff[0] + 1245184;
					cueBall.posY = diff[1] - 3948544;
				}
			}
			else
			{
				// Outside circle mode the cue ball is clamped to a rectangle: X from 266240 to
				// 2207744, Y from -4632576 to -249856 (16.25..134.75 and -282.75..-15.25 units).
				if (cueBall.posX > 2207744) cueBall.posX = 2207744;
			}
		}

		else if (isNewPress(keyBindings[10]))
		{
			cueBall.moveBy(-cueStep, 0);
			if (restrictToD)
			{
				int[] diff = new int[2];
				diff[0] = cueBall.posX - 1245184;
				diff[1] = cueBall.posY + 3948544;
				int maxRadius = 409600;
				int len = vectorLength(diff);
				if (len > maxRadius)
				{
					int scale = (int) (((long) maxRadius << 28) / len >> 14);
					scaleVector(diff, scale);
					cueBall.posX = diff[0] + 1245184;
					cueBall.posY = diff[1] - 3948544;
				}
			}
			else
			{
				if (cueBall.posX < 266240) cueBall.posX = 266240;
			}
		}

		else if (isNewPress(keyBindings[8]))
		{
			cueBall.moveBy(0, cueStep);
			// Moving up in circle mode clamps only to a top line and does not run the radius check
			// the other three directions use.
			if (restrictToD)
			{
				if (cueBall.posY > -3964928) cueBall.posY = -3964928;
			}
			else
			{
				if (cueBall.posY > -249856) cueBall.posY = -249856;
			}
		}

		else if (isNewPress(keyBindings[9]))
		{
			cueBall.moveBy(0, -cueStep);
			if (restrictToD)
			{
				int[] diff = new int[2];
				diff[0] = cueBall.posX - 1245184;
				diff[1] = cueBall.posY + 3948544;
				int maxRadius = 409600;
				int len = vectorLength(diff);
				if (len > maxRadius)
				{
					int scale = (int) (((long) maxRadius << 28) / len >> 14);
					scaleVector(diff, scale);
					cueBall.posX = diff[0] + 1245184;
					cueBall.posY = diff[1] - 3948544;
				}
			}
			else
			{
				if (cueBall.posY < -4632576) cueBall.posY = -4632576;
			}
		}

		else
		{
			dpadHandled = false;
		}

		return dpadHandled;
	}

	private static void chooseOption()
	{
		switch (selectionIndex)
		{
			case 0:
				soundChoice = !soundChoice;
				soundEnabled = !soundEnabled;
				GameLogic.soundVolume = soundEnabled ? 1 : 0;
				if (!soundEnabled)
				{
					releasePlayers();
				}
				requestRedraw(true);
				return;

			case 1:
				aimGuideOn = !aimGuideOn;
				aimGuideOption = aimGuideOn;
				requestRedraw(true);
				return;

			case 2:
				GameLogic.quitRequested = true;
				if (GameLogic.state == 8)
				{
					stopScene();
					resetToTitle();
				}
				replaceScreen(87);
				return;
			case 3:
				markMenuDone();
				dialogIndex = 145;
				dialogText = readStringEntry(145);
				dialogOpener = screenStack[stackTop];
				replaceScreen(28);
				break;
			default:
				break;
		}
	}

	private static void resetSlots()
	{
		for (int i = 0; i < 2; i++)
		{
			namePositions[i][0] = 0;
			namePositions[i][1] = 0;
			softKeyLabels[i] = 1;
		}
		for (int i = 0; i < 2; i++)
		{
			buttonStates[i] = -1;
		}
	}

	private static void spawnBall(int[] vec)
	{
		// The offset has |x| + |y| ≤ 25, with y always upward (non-positive). It is centered on
		// (76, -241) units and stored in 14-bit fixed point.
		int xRange = randomInt(25);
		int yRange = -randomInt(25 - xRange);
		xRange = randomInt(2) < 1 ? -xRange : xRange;
		setVectorXY(vec, (xRange + 76) << FP_SHIFT, (yRange - 241) << FP_SHIFT);
	}

	private static int[] bytesToInts(byte[] b)
	{
		// Reads little-endian 4-byte ints. Trailing bytes that do not fill a whole int are
		// ignored.
		int[] ints = new int[b.length >> 2];
		int idx = 0;
		for (int i = 0; i < ints.length; i++)
		{
			ints[i] = readIntLE(b, idx);
			idx += 4;
		}
		return ints;
	}

	// selectionIndex is the row on screen (0..5), choicePos the entry in the whole list
	private static void updateScroll()
	{
		prevChoicePos = choicePos;
		// The cursor row stays within 0..5 while choicePos moves over the whole list. A redraw is
		// requested only when the list itself scrolls. canScrollUp and canScrollDown control the scroll
		// arrows.
		if (isNewPress(keyBindings[3] | keyBindings[5]))
		{
			selectionIndex++;
			choicePos++;
			if (choicePos != prevChoicePos && selectionIndex > 5 && choicePos >= 6 && choicePos < choiceCount) requestRedraw(true);
			if (selectionIndex >= 6)
			{
				selectionIndex--;
			}
			// Clamping after the increment keeps choicePos at choiceCount - 1 at the end of the
			// list.
			if (choicePos >= choiceCount)
				choicePos--;

			if (choicePos >= 5 + 1)
			{
				canScrollUp = true;
			}
			if (choicePos >= choiceCount - 1)
			{
				canScrollDown = false;
			}
		}
		else
		{
			if (isNewPress(keyBindings[2] | keyBindings[4]))
			{
				selectionIndex--;
				choicePos--;
				if (choicePos != prevChoicePos && selectionIndex < 0 && choicePos >= 0) requestRedraw(true);
				if (selectionIndex < 0)

					selectionIndex++;
				if (choicePos < 0) choicePos++;
				if (choicePos <= 0)
				{
					canScrollUp = false;
				}
				if ((choicePos < choiceCount - 6))
				{
					canScrollDown = true;
				}
			}
		}
	}

	private static void beginStage()
	{
		setRedsOn();
		gameMode = hoverDist;
		baseScreen = 4;

		enterScene(4);
		jitterBalls();
		cpuMode = false;
		cueBallToPlace = false;
		restartLevel();
		prepareScene();
		jumpShot = true;
		requestRedraw(true);
	}

	private static void paintLabelOverlay(Graphics g)
	{
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		drawSceneLayer(g, 35, 0, 0);
		int strX = findFieldValue(4, 35, layoutVariant);
		int strY = findFieldValue(5, 35, layoutVariant);
		fonts[3].drawString(g, helpTitle, strX, strY, 0);
	}

	private static void swingPowerMeter()
	{
		// Rate is 163 plus about 4% of power (655/16384 ≈ 0.04), so the swing speeds up as power
		// grows. At power 16384 the step is 163 + 655 = 818.
		int step = (int) ((meterPower * 655L) >> FP_SHIFT) + 163;
		if (meterRising)
		{
			meterPower += step;
			if (meterPower > FP_ONE)
			{
				meterPower = FP_ONE;
				meterRising = false;
			}
		}
		else
		{
			meterPower -= step;
			if (meterPower < 0)
			{
				meterPower = 0;
				meterRising = true;
			}
		}
	}

	private static void setupLevel()
	{
		// Two-player layout when a second player is present
		if (controllerIds[1] != -1)
		{
			phase = 1;
			activePlayer = 0;
			offsetX = 0;
		}
		else
		{
			phase = 0;
			activePlayer = 0;
			offsetX = 90;
		}
		softKeyLabels[0] = 0;
		softKeyLabels[1] = 0;

		topPanelX = findFieldValue(4, 31, 0);
		topPanelY = findFieldValue(5, 31, 0);
		bottomPanelX = findFieldValue(4, 31, 1);
		bottomPanelY = findFieldValue(5, 31, 1);
		panelWidth = findFieldValue(6, 31, 0);
		panelHeight = findFieldValue(7, 31, 0);

		portraitPositions[0][1] = topPanelY;
		portraitPositions[1][1] = bottomPanelY;

		namePositions[0][1] = topPanelY + (panelHeight >> 1);
		namePositions[1][1] = bottomPanelY + (panelHeight >> 1);

		fonts[4].setPalette(0);

		overlayEffect.flags &= ~0x40000;
		portraitPoses[0] = 4;
		portraitFlags[0] = 0;
		portraitVisible[playerCharacters[0]] = true;
		portraitPoses[1] = 4;
		portraitFlags[1] |= 1;
		portraitVisible[playerCharacters[1]] = true;

		// The turn timer restarts at 10 seconds for each level setup.
		GameLogic.timerRunning = true;
		GameLogic.timerElapsed = 0;
		GameLogic.timerTicks = 0;
		GameLogic.timerSeconds = 10;
	}


    private static void initDialog() {
        int w = findFieldValue(6, 0, 0);
        int h = findFieldValue(7, 0, 0);
        dialogGlyphs = fonts[4].wrapText(dialogText, w, 0);
        dialogTextX = findFieldValue(4, 0, 0) + (w >> 1);
        dialogTextY = findFieldValue(5, 0, 0) + (h >> 1);
        patchField(9, 0, 55, 321);
        if (dialogOpener == 93) {
            patchField(9, 0, 55, 477);
        }
        if (dialogOpener == 1) {
            patchField(8, 0, 55, 0);
            patchField(2, 0, 21, 0);
            patchField(2, 0, 20, 0);
            patchField(12, 0, 0, 0);
        } else if (GameLogic.state == 8 && dialogOpener != 93 && dialogOpener != 80 && dialogOpener != 76 && dialogOpener != 78 && dialogOpener != 64 && dialogOpener != 79 && dialogOpener != 196) {
            patchField(2, 0, 20, 0);
            patchField(12, 0, 0, 1);
            patchField(1, 0, 21, 26);
        } else {
            patchField(2, 0, 20, 1);
            patchField(12, 0, 0, 0);
            patchField(1, 0, 21, 0);
        }
        switch (dialogOpener) {
            case 5:
            case 6:
            case 61:
            case 93:
                dialogChoice = 0;
                return;
            case 56:
                // With opener 56 outside lessonStep 3, the break leaves dialogChoice unchanged.
                if (lessonStep == 3) {
                    dialogChoice = 0;
                    return;
                }
                break;
            default:
                dialogChoice = 1;
                break;
        }
    }

    private static void toggleDialogChoice() {
        // Fires only on the frame the key goes down: keyState ^ prevKeys keeps changed bits, and
        // ANDing with keyState drops releases, so holding the key does not flip the layer every
        // frame.
        if ((keyState & (keyState ^ prevKeys) & keyBindings[3]) != 0) {
            if (dialogChoice != 1) {
                dialogChoice = 1;
                return;
            }
            dialogChoice = 0;
        } else if ((keyState & (keyState ^ prevKeys) & keyBindings[2]) != 0) {
            if (dialogChoice == 0) {
                dialogChoice = 1;
                return;
            }
            dialogChoice = 0;
        }
    }

    private static void setDialogChoice(int choice) {
        dialogChoice = choice;
    }

    private static void resetBalls() {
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

    private static void initCharacterPick() {
        menuItemCount = 10;
        selectedIndex = 9;
        // selectedIndex starts at 9, so this loop can test only 9 before reaching 10; if slot 9
        // cannot be played, selection wraps to 0 with no check of slot 0.
        while (!isCharacterPickable(selectedIndex) && selectedIndex < 10) {
            selectedIndex++;
        }
        if (selectedIndex >= 10) {
            selectedIndex = 0;
        }
        summaryVisible = true;
    }

    private static void resetPlayerState() {
        resumeStrike = false;
        handCursor.setActive(true);
        setSoftKeys(-1, 344);
        cueActor.setAnimation(0);
        cueBall.hidden = false;
        cueBall.target = null;
        cueBall.pocketed = false;
        cueBall.offsetX = 0;
        cueBall.offsetY = 0;
        cueBall.setAnimation(5);
        cueBall.setDirection(2);
        cueBall.setActive(true);
        cueBall.layer = 3;
        // A human turn while cueBallToPlace is set hides the cue and returns early, so the unplaced-ball reset
        // below is skipped.
        if (cueBallToPlace && !cpuMode) {
            cueActor.setActive(false);
            restrictToD = true;
            requestRedraw(true);
            return;
        }
        if (!resumePlace) {
            // Starting spot when the ball has not been placed: 1228800 >> 14 = 75 and -4177920 >>
            // 14 = -255, which is (75, 255) after the y flip used in steerTowardTarget.
            cueBall.posX = 1228800;
            cueBall.posY = -4177920;
        }
    }

    private static void handleMenuAction() {
        setSoftKeys(-1, -1);
        requestRedraw(true);
        // Only cancel types 147 and 100 load resource 147 and restart the finish effect; type 147
        // uses mode 1 and type 100 uses mode 0.
        if (bannerType != -1) {
            if (bannerType == 147 || bannerType == 100) {
                loadResources(147);
                finishEffect.restart();
                if (bannerType == 147) {
                    finishEffect.setAnimation(1);
                } else {
                    finishEffect.setAnimation(0);
                }
            }
            feedbackShown = true;
        }
        switch (bannerType) {
            case 0:
            case 1:
            case 9:
                portraitPoses[activePlayer] = 1;
                playSound(9, true);
                return;
            case 2:
            case 3:
            case 4:
                portraitPoses[activePlayer] = 1;
                playSound(11, true);
                return;
            case 6:
                // Type 6 marks the opponent's layer state (1 - activePlayer), while every other
                // handled type marks the active player's.
                portraitPoses[1 - activePlayer] = 2;
                playSound(12, true);
                return;
            case 100:
            case 147:
                portraitPoses[activePlayer] = 1;
                playSound(13, true);
                return;
            default:
                return;
        }
    }

    private static void initSpinPanel() {
        addEnglish(0, 0);
        spinPanelShown = true;
        frozen = true;
        spinVisited = true;
        // Returns right after the flags above are set, so the localized message is queued only in
        // phase 56 with cueRaised clear.
        if (baseScreen != 56 || cueRaised) {
            return;
        }
        if (lessonIndex == 2) {
            // spinPanelShown was just set to true, so this always passes 2.
            queueLocalized(65, !spinPanelShown ? 1 : 2);
        } else if (lessonIndex == 4) {
            queueLocalized(70, !spinPanelShown ? 1 : 2);
        }
    }

    private static void startShot() {
        setSoftKeys(-1, 344);
        resumeRoll = false;
        repaintRequested = true;
        cueActor.setAnimation(9);
        // Example: shotPower = 0 gives 49152 >> 2 = 12288; each unit of shotPower adds about 207
        // / 4.
        cueBackswing = (((shotPower * 207) + 49152) >> 2);
        Actor.clearLinks();
        collisionCount = 0;
        // In mode 4 with choice 1, a zero x direction is set to -20 so the shot never has zero
        // horizontal direction.
        if (mode == 4 && challengeIndex == 1 && cueDirection[0] == 0) {
            cueDirection[0] = -20;
        }
        applyCueStrike(cueBall.body, false);
        powerBarVisible[activePlayer] = true;
        if (!cpuMode) {
            resetEffects();
            recordedFrames = 0;
        }
    }

    private static void showResultScreen() {
        payWinnings(selectedSlot, mode);
        // A career match counts into the profile's games and wins (saved on leaving).
        if (mode == 1) {
            GameLogic.gameCount++;
            GameLogic.winCount++;
        }
        resetLevelState();
        flushActors();
        cueActor.setActive(false);
        careerCardShown = false;
        // Blocks for two seconds before the result message is built.
        setPauseTimer(2000L);
        // Mode 5 shows no result message at all; mode 4 sets cancel type 8 but writes no score
        // text.
        if (mode != 5) {
            feedbackShown = true;
            bannerType = 8;
            if (mode != 4) {
                String[] strArr = messages;
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(frameScores[0]);
                stringBuffer.append(" : ");
                stringBuffer.append(frameScores[1]);
                strArr[0] = stringBuffer.toString();
                messageShown = true;
            }
        }
    }

    private static void showGameOver() {
        if (mode == 1) {
            GameLogic.gameCount++;
        }
        resetLevelState();
        flushActors();
        cueActor.setActive(false);
        resultSeen = false;
        setPauseTimer(2000L);
        // Modes 4 and 5 end without a game-over message.
        if (mode != 4 && mode != 5) {
            feedbackShown = true;
            bannerType = 7;
            String[] strArr = messages;
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(frameScores[0]);
            stringBuffer.append(" : ");
            stringBuffer.append(frameScores[1]);
            strArr[0] = stringBuffer.toString();
            messageShown = true;
        }
    }

    private static void startNewGame() {
        secondLag = false;
        awaitingInput = true;
        aimGuideShown = false;
        // Clears the flag for the side that played last; activePlayer is not changed here.
        powerBarVisible[lastSide] = false;
        baseScreen = 3;
        enterScene(3);
        restartLevel();
        resetLevelState();
        setVectorXY(spinOffset, 0, 0);
        cueRaised = false;
        allowFire = false;
        cpuMode = true;
        lagBall.setPosition(0, 0);
        requestRedraw(true);
        cueActor.setPosition(cueBall.posX, cueBall.posY);
        cueActor.setActive(true);
        cueActor.setAnimation(1);
        cueActor.reset();
        collisionCount = 0;
        setSoftKeys(-1, 344);
        shotPower = 0;
        meterPower = 0;
        portraitPoses[0] = 0;
        portraitPoses[1] = 0;
        if (controllerIds[1] != -1) {
            // chatOffsets steps by 5 per character, so opponent character 2 queues entry 10;
            // playerCharacters[1] must be within 0..9.
            queueLocalized(0 + chatOffsets[playerCharacters[1]], 1);
        }
    }

    private static void startLesson() {
        setPlayerCharacter(0, pickedCharacters[0]);
        activePlayer = 1;
        setActiveCharacter(9);
        enterScene(35 + lessonIndex);
        initLessonState();
        restartLevel();
        resetLevelState();
        requestRedraw(true);
        queueLocalized(203 + lessonIndex, 0);
        if (gameType != 12 && lessonIndex == 0) {
            queueLocalized(51, 1);
        }
        // lessonIndex indexes both lessonTexts and the scene number 35 + lessonIndex, so it must be
        // a valid row of lessonTexts.
        queueLocalized(lessonTexts[lessonIndex][0], 1);
    }

    private static void startChallenge() {
        GameLogic.selection = null;
        gameMode = 3;
        mode = 4;
        baseScreen = 5;
        activePlayer = 0;
        lastSide = 1;
        enterScene(challengeIndex + 5);
        restartLevel();
        triesLeft--;
        resetLevelState();
        cpuMode = true;
        // Both branches set the same values, so challengeIndex 13 makes no difference here.
        if (challengeIndex == 13) {
            ballInHand = false;
            spinPanelPaused = true;
        } else {
            spinPanelPaused = true;
            ballInHand = false;
        }
        requestRedraw(true);
        resetSelection();
        if (isSelectedUnitStacked() && !hudVisible) {
            nameVisible[0] = true;
            // Cast to short, so a choiceMax outside the short range wraps before it is stored.
            buttonStates[0] = (short) choiceMax;
        }
        if (showHints && inputMode != 3) {
            showHints = false;
            if (challengeIndex == 6) {
                queueLocalized(303, 0);
            }
        }
        if (gameType == 1) {
            if (triesLeft == 3) {
                queueLocalized(243 + challengeIndex, 1);
            }
            if (triesLeft == 0) {
                queueLocalized(273 + challengeIndex, 1);
                return;
            }
            return;
        }
        // visitCount drives the story: 1 starts the chapter, 4 queues the second message, and from
        // 6 on it either replays from 4 or holds at 5, so it never rises past 6.
        GameLogic.visitCount++;
        if (GameLogic.visitCount == 1) {
            queueLocalized(210 + challengeIndex, 0);
            queueLocalized(243 + challengeIndex, 1);
            activePlayer = 1;
            endFlag = false;
            GameLogic.loadDemo(challengeIndex);
        }
        if (GameLogic.visitCount == 4) {
            queueLocalized(273 + challengeIndex, 1);
        }
        if (GameLogic.visitCount < 6) {
            return;
        }
        if (GameLogic.replayAllowed) {
            GameLogic.visitCount = 4;
            activePlayer = 1;
            endFlag = false;
            GameLogic.loadDemo(challengeIndex);
            return;
        }
        GameLogic.visitCount = 5;
    }

    // Key bit masks, tested against the pressed-key state
    private static void initKeyBindings() {
        keyBindings[32] = 4194304;
        keyBindings[0] = 2097184;
        keyBindings[1] = 32768;
        keyBindings[2] = 131076;
        keyBindings[3] = 1048832;
        keyBindings[4] = 262160;
        keyBindings[5] = 524352;
        keyBindings[6] = 2129952;
        keyBindings[7] = 16384;
        keyBindings[8] = 131076;
        keyBindings[9] = 1048832;
        keyBindings[10] = 262160;
        keyBindings[11] = 524352;
        keyBindings[12] = 1310992;
        keyBindings[13] = 655428;
        keyBindings[14] = 1024;
        keyBindings[15] = 128;
        keyBindings[16] = 512;
        keyBindings[17] = 1;
        // keyBindings[18] is never set and stays 0, so a test against it never matches.
        keyBindings[19] = 131076;
        keyBindings[20] = 1048832;
        keyBindings[21] = 262160;
        keyBindings[22] = 524352;
        keyBindings[23] = 2048;
        keyBindings[24] = 2;
        keyBindings[25] = 512;
        keyBindings[26] = 128;
        keyBindings[27] = 8;
        keyBindings[28] = 2;
        keyBindings[29] = 512;
        keyBindings[30] = 128;
        keyBindings[31] = 8;
        // Reassigns keyBindings[6], [1] and [7] after their first values, so the values set here are
        // the ones in effect; moving these three lines above the earlier ones changes which keys
        // map to those slots.
        keyBindings[6] = 2113568;
        keyBindings[1] = 16384;
        keyBindings[7] = 32768;
    }

    private static void updateEnding() {
        if (!upperCurtain.isFinished()) {
            upperCurtain.update();
            lowerCurtain.update();
            if (upperCurtain.isFinished()) {
                patchField(12, 43, 0, 1);
            }
            return;
        }
        if (scrollPos > portraitEndX) {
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
                logoEffect.setAnimation(1);
                logoEffect.flags |= 65536;
                return;
            }
            return;
        }
        logoEffect.update();
        setSoftKeys(-1, 343);
        // Edge-triggered like toggleDialogChoice: only a fresh press of a keyBindings[6] key leaves the
        // ending, and only once the fade, scroll and first logo pass are done.
        if ((keyState & (keyState ^ prevKeys) & keyBindings[6]) != 0) {
            afterEnding = true;
            insertHighScore();
            GameLogic.finishIntro();
        }
    }

    private static void drawScene(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(graphics, 43, 0, 0);
        upperCurtain.draw(graphics);
        lowerCurtain.draw(graphics);
        cardPanel.drawFrame(graphics, 0, scrollPos, viewY, 1);
        characterSprites[9].drawFrame(graphics, 4, scrollPos, viewY, 1);
        logoEffect.draw(graphics);
        bottomBar.draw(graphics);
    }

    private static void deactivateBalls(boolean includeCueBall, boolean refresh) {
        int start = includeCueBall ? 0 : 1;
        // With refresh false this loop does nothing; with it true, index 0 is hidden only when
        // includeCueBall is set. Unlike resetBalls there is no null check, so all 22 entries must
        // exist.
        for (int i = start; i < 22; i++) {
            if (refresh) {
                actors[i].setActive(false);
            }
        }
    }

    private static void steerTowardTarget() {
        // Positions are fixed-point with 14 fractional bits
        int px = cueBall.posX >> FP_SHIFT;
        // Y is negated so that posY values below zero become positive screen rows; the wall
        // rectangles below are written in that flipped space.
        int py = -(cueBall.posY >> FP_SHIFT);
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
        restrictToD = true;
        if (gameType == 1) {
            GameLogic.loadSlot(selectedSlot);
            GameLogic.startStory();
            return;
        }
        // With gameType 2 only nextScreen is picked; it falls through to the new-game or continue step
        // below.
        if (gameType == 2) {
            if (offerLessons) {
                savedOpponent = playerCharacters[1];
                lessonIndex = 0;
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



    // Runs the enter (0), update (1) or leave (2) step of the given screen.
    private static void changeScreen(int screen, int event, boolean accepted) {
        activeScreen = screen;
        GameLogic.clearKeys();
        GameLogic.onScreenChange(screen);
        // The app is destroyed before the link request, and pendingUrl is cleared only if neither
        // call throws, so a failed request is tried again on the next screen change.
        if (AppConfig.linkEnabled && AppConfig.pendingUrl != null) {
            try {
                GloftSNCH.instance.destroyApp(true);
                GloftSNCH.instance.platformRequest(AppConfig.pendingUrl);
                AppConfig.pendingUrl = null;
            } catch (Exception ignored) {
            }
        }

        switch(screen) {
            case 0:
                if (event == 1 && backBuffer != null) {
                    backBuffer.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    backBuffer.setColor(0);
                    backBuffer.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    if (!splash.isFinished()) {
                        splash.update();
                        splash.draw(backBuffer);
                        if (splash.isFinished()) {
                            setPauseTimer(3000L);
                            return;
                        }
                    } else {
                        if (isPauseOver()) {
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
                        // Resources are loaded in table order, and setRedsOn runs between
                        // groups. loadTables and setupSlots need the data loaded before them.
                        openPack("/s", true);
                        loadStringTable(0, takePackEntry(0, false), takePackEntry(1, false));
                        setRedsOn();
                        openPackId(8);
                        palette = bytesToInts(loadPalette(2));
                        setRedsOn();
                        openPackId(5);
                        loadResources(1014);
                        setRedsOn();
                        openPackId(7);
                        loadResources(1015);
                        loadResources(93);
                        setRedsOn();
                        openPackId(10);
                        loadResources(1049);
                        setRedsOn();
                        loadTables();
                        setupSlots();
                        AppConfig.init(GloftSNCH.instance);
                        break;
                    }

                    if (event == 2) {
                        // Resource group 1015 is unloaded and memory reclaimed before the slots
                        // are set up again.
                        unloadElement(1015);
                        System.gc();
                        setupSlots();
                        resetSlots();
                    }
                }
                break;
            case 1:
                if (event == 1) {
                    handleToggleInput();
                    break;
                }

                if (event == 0) {
                    soundChoice = GameLogic.soundVolume == 1;
                    dialogText = readStringEntry(327);
                    dialogOpener = 1;
                    initDialog();
                    updateToggleState();
                    setSoftKeys(-1, 339);
                    break;
                }

                if (event == 2) {
                    patchField(2, 0, 21, 1);
                    patchField(8, 0, 55, 1);
                    soundEnabled = soundChoice;
                    GameLogic.soundVolume = soundEnabled ? 1 : 0;
                }
                break;
            case 3:
                if (event == 1) {
                    if (shotScreenPushed) {
                        shotScreenPushed = false;
                        setSoftKeys(-1, 344);
                    }

                    if (phase == activePlayer && controllerIds[activePlayer] == -1) {
                        showLagHint();
                    }

                    paintScreen();
                    cueActor.update();
                    if (accepted) {
                        if (!isLogEmpty()) {
                            pushScreen(40);
                        } else if (phase != activePlayer) {
                            phase = activePlayer;
                            pushScreen(65);
                        } else if (!shotReady) {
                            resetShot();
                            if (controllerIds[activePlayer] == -1) {
                                shotScreenPushed = true;
                                pushScreen(16);
                            } else {
                                shotScreenPushed = true;
                                pushScreen(44);
                            }
                        } else {
                            shotScreenPushed = true;
                            pushScreen(18);
                        }
                    }
                } else if (event == 0) {
                    spinVisited = false;
                    shotScreenPushed = false;
                    lagHintShown = false;
                    gameActive = true;
                    startNewGame();
                    if (gameType == 2) {
                        // A game of type 2 runs in mode 3 when player 1 is the CPU and mode 2
                        // otherwise. Every other type runs in mode 1.
                        mode = controllerIds[1] != -1 ? 3 : 2;
                    } else {
                        mode = 1;
                    }
                } else if (event == 2) {
                    gameActive = false;
                    cueActor.setActive(false);
                    aimGuideShown = false;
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
                            if (respotPending) {
                                int[] oldPos = new int[2];
                                int step = 57346;

                                // Balls are restored from the highest index down, one per visit.
                                // The bit is cleared and screen 58 is pushed, and the loop resumes
                                // when that screen pops back here.
                                for(int ball = 21; ball > 0; --ball) {
                                    if ((respotMask >> ball & 1) != 0) {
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
                                        // renderPos holds the restored position while setPosition
                                        // puts the ball at the old one, so screen 58 shows the ball
                                        // travelling between them.
                                        actor.setPosition(oldPos[0], oldPos[1]);
                                        anchor = actor;
                                        nextScreen = -1;
                                        // Clearing the bit before pushing keeps this ball from
                                        // being restored again when control returns here.
                                        respotMask &= ~(1 << ball);
                                        pushScreen(58);
                                        return;
                                    }
                                }

                                // respotPending is cleared only after every pending ball bit has been
                                // handled.
                                respotPending = false;
                            }

                            if (cueBallToPlace && !cpuMode) {
                                anchor = cueBall;
                                // The next screen is 8 for a human player and 43 for the CPU.
                                nextScreen = controllerIds[activePlayer] == -1 ? 8 : 43;
                                ballInHand = true;
                            }

                            if (ballInHand && !cueBallPlaced) {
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
                                if (!shotReady) {
                                    contactSoundsOn = false;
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
                    cueBallPlaced = false;
                    startNormalTurns();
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
                        } else if (challengeBriefPending) {
                            challengeBriefPending = false;
                            dialogIndex = 141;
                            dialogText = formatWithNumber(readStringEntry(141), getChallengeBonus(triesLeft), false);
                            dialogOpener = screenStack[stackTop];
                            pushScreen(28);
                        } else if (phase != activePlayer) {
                            phase = activePlayer;
                            pushScreen(65);
                        } else {
                            if (respotPending) {
                                int[] oldPos = new int[2];
                                int step = 106496;

                                // This variant always drops restored balls at one fixed spot and
                                // nudges them by 106496 along y. It wraps to -1024000 when the y
                                // bound is reached.
                                for(int ball = 21; ball > 0; --ball) {
                                    if ((respotMask >> ball & 1) != 0) {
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
                                        actor.setPosition(oldPos[0], oldPos[1]);
                                        anchor = actor;
                                        nextScreen = -1;
                                        respotMask &= ~(1 << ball);
                                        pushScreen(58);
                                        return;
                                    }
                                }

                                respotPending = false;
                            }

                            if (ballInHand && !cueBallPlaced) {
                                anchor = cueBall;
                                nextScreen = 8;
                                pushScreen(58);
                            } else {
                                contactSoundsOn = shotReady;
                                if (!shotReady) {
                                    resetShot();
                                    pushScreen(9);
                                } else {
                                    pushScreen(18);
                                }

                            }
                        }
                    }
                } else if (event == 0) {
                    startChallenge();
                } else if (event == 2) {
                    resetRoundState();
                }
                break;
            case 6:
                if (event == 1) {
                    if (accepted) {
                        if (!isLogEmpty()) {
                            pushScreen(40);
                        } else if (baseScreen == 3) {
                            repaintRequested = true;
                            if (GameLogic.checkCondition(0)) {
                                resetScreens(4);
                            } else if (frameResult == 2) {
                                resetScreens(4);
                            } else if (frameResult == 1) {
                                replaceScreen(3);
                            } else {
                                releasePlayers();
                                playSoundIfEnabled(1, true);
                                dialogIndex = 143;
                                dialogOpener = screenStack[stackTop];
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
                            } else if (frameWinner == 0 && mode != 2) {
                                changeScreen(screenStack[stackTop], 2, false);
                                screenStack[stackTop--] = -1;
                                changeScreen(screenStack[stackTop], 2, false);
                                screenStack[stackTop] = 7;
                                changeScreen(7, 0, false);
                            } else if (frameWinner == phase && mode == 2) {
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
                        } else if (frameWinner == 0) {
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
                    cueActor.setMode(1);
                    // Player 0 with frameResult 2, or player 1 with frameResult 3, counts as
                    // frameWinner 0. Every other combination is frameWinner 1.
                    if (activePlayer == 0 && frameResult == 2 || activePlayer == 1 && frameResult == 3) {
                        frameWinner = 0;
                    } else {
                        frameWinner = 1;
                    }

                    if (baseScreen != 3 && mode == 1) {
                        if (frameWinner == 0) {
                            // Messages are taken per character in blocks of 5, offset by
                            // chatOffsets[playerCharacters[1]]. For example, character 2 gives ids 11
                            // to 14.
                            queueLocalized(2 + chatOffsets[playerCharacters[1]], 1);
                        } else {
                            queueLocalized(1 + chatOffsets[playerCharacters[1]], 1);
                        }
                    }

                    if (baseScreen != 3 && mode == 4) {
                        if (frameWinner == 0) {
                            queueLocalized(3 + chatOffsets[playerCharacters[1]], 1);
                        } else {
                            queueLocalized(4 + chatOffsets[playerCharacters[1]], 1);
                        }
                    }
                } else if (event == 2) {
                    cueActor.setActive(false);
                    if (mode != 5) {
                        flushActors();
                        clearLog();
                    }
                }
                break;
            case 7:
                if (event == 1) {
                    // The result screen continues on a new key press, once the pause timer runs out, or
                    // at once in mode 5.
                    if (accepted && ((keyState & ~prevKeys) != 0 || isPauseOver() || mode == 5)) {
                        feedbackShown = false;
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
                                feedbackShown = false;
                                resetBoard();
                                triesLeft = 4;
                                if (!careerCardShown) {
                                    careerCardShown = true;
                                    replaceScreen(67);
                                    return;
                                }
                                prepareNextGame();
                                break;
                            case 2:
                                feedbackShown = false;
                                dialogIndex = 147;
                                dialogOpener = screenStack[stackTop];
                                dialogText = readStringEntry(147);
                                pushScreen(28);
                                return;
                            case 3:
                                feedbackShown = false;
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
                                feedbackShown = false;
                                if (lessonIndex < 4) {
                                    ++lessonIndex;
                                    gameMode = 4;
                                    nextScreen = 56;
                                    GameLogic.loadNext();
                                    return;
                                }
                                if (!continueAfterLessons()) {
                                    GameLogic.returnToMenu();
                                }
                                return;
                            default:
                                return;
                        }

                        triesLeft = 4;
                        feedbackShown = false;
                        if (gameType == 1) {
                            resetBoard();
                            prepareNextGame();
                            return;
                        }

                        GameLogic.completeChallenge(challengeIndex);
                        int next;
                        // When nextChallenge returns the same challenge, there is no further one.
                        // Progress is saved and the challenge grid (81) replaces this one.
                        if ((next = GameLogic.nextChallenge(challengeIndex)) == challengeIndex) {
                            saveProgress();
                            replaceScreen(81);
                            return;
                        }

                        challengeIndex = next;
                        gameMode = 3;
                        nextScreen = 5;
                        GameLogic.loadNext();
                    }
                } else if (event == 0) {
                    GameLogic.replayMode = 0;
                    requestRedraw(true);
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
                    portraitVisible[1 - activePlayer] = true;
                    portraitVisible[activePlayer] = true;
                    showResultScreen();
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
                            cueStep = 65536;
                        } else {
                            cueStep = 16384;
                        }

                        cueBall.update();
                        handCursor.update();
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
                                handCursor.setAnimation(0);
                                playSound(23, false);
                                cueBallPlaced = true;
                                aimDirty = true;
                                popScreen();
                                return;
                            }

                            if (gameMode != 1 && (keyState & keyBindings[18]) != 0) {
                                pushScreen(42);
                            }
                        }

                    }
                } else if (event == 0) {
                    resetPlayerState();
                } else if (event == 2) {
                    cueBall.setPose(1);
                    cueActor.update();
                    if (cueBallToPlace) {
                        cueBallToPlace = false;
                        requestRedraw(true);
                        cueActor.setActive(true);
                    }

                    handCursor.hidden = true;
                    cueBallPlaced = true;
                }
                break;
            case 9: {
                int demoRunning = GameLogic.demoScript != null ? 1 : 0;
                if (event == 1) {
                    if (!cueActor.visible) {
                        cueActor.setActive(true);
                        aimGuideShown = true;
                    }

                    // The screen underneath is updated first, so it keeps running and drawing
                    // below this overlay.
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    if (ballInHand && mode != 5) {
                        setSoftKeys(346, 344);
                    }

                    if (accepted) {
                        if (resumeAim) {
                            aimDirty = true;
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

                            dialogOpener = screenStack[stackTop];
                            pushScreen(28);
                            return;
                        }

                        if (phase != activePlayer) {
                            resumeAim = true;
                            phase = activePlayer;
                            pushScreen(65);
                            return;
                        }

                        if (cueBallToPlace && ballInHand) {
                            cueBall.renderPos[0] = cueBall.posX;
                            cueBall.renderPos[1] = cueBall.posY;
                            anchor = cueBall;
                            resumeAim = true;
                            showAimGuide(true, false);
                            pushScreen(58);
                            return;
                        }

                        // A tip waiting on its delay is consumed here. It advances lessonTipIndex and
                        // queues the next lesson message from lessonTexts.
                        if (lessonBallFound && lessonBall > 0) {
                            lessonBall = 0;
                            lessonBallFound = false;
                            ++lessonTipIndex;
                            resumeAim = true;
                            queueLocalized(lessonTexts[lessonIndex][0 + lessonTipIndex], 1);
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
                            // Bits of lockedActions block actions: 1 blocks shooting, 8 blocks spin, 2
                            // blocks aiming and 4 blocks cycling the target.
                            if ((keyState & ~prevKeys & keyBindings[0]) != 0 && (lockedActions & 1) == 0) {
                                showAimGuide(true, false);
                                replaceScreen(17);
                                return;
                            }

                            if ((keyState & ~prevKeys & keyBindings[17]) != 0 && (lockedActions & 8) == 0 && !spinLocked) {
                                showAimGuide(true, false);
                                replaceScreen(10);
                                return;
                            }
                        }

                        if ((keyState & ~prevKeys & keyBindings[7]) != 0) {
                            if (mode == 5 && (gameType == 1 || gameType == 3 || gameType == 2)) {
                                dialogIndex = 150;
                                dialogOpener = screenStack[stackTop];
                                dialogText = readStringEntry(150);
                                pushScreen(28);
                                return;
                            }

                            if (mode == 5 && gameType == 12) {
                                dialogIndex = 351;
                                dialogOpener = screenStack[stackTop];
                                dialogText = readStringEntry(351);
                                replaceScreen(28);
                                return;
                            }

                            if (mode == 4 && gameType == 3) {
                                dialogIndex = 352;
                                dialogOpener = screenStack[stackTop];
                                dialogText = readStringEntry(352);
                                replaceScreen(28);
                                return;
                            }

                            if (ballInHand) {
                                cueBallToPlace = true;
                            }
                        }

                        if (gameMode != 1 && (keyState & keyBindings[18]) != 0) {
                            resumeAim = true;
                            pushScreen(42);
                            return;
                        }
                    }

                    if (ballInHand && !isSoftKeyShown(0)) {
                        setSoftKeys(346, 344);
                    }

                    if (aimChanged) {
                        aimAtTarget();
                    }

                    aimChanged = false;
                    fineAim = false;
                    if (demoRunning != 0) {
                        setSoftKeys(348, 344);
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
                                // Both the backward and forward distances are taken modulo 260,
                                // though atan2Fixed counts 256 per turn. For example, from 250 to 10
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
                                    aimAtAngle(turn = forward > backward ? -aimTurnStep : aimTurnStep);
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
                        if (isNewPress(keyBindings[12]) && (lockedActions & 2) == 0) {
                            aimChanged = true;
                            aimAtAngle(aimTurnStep);
                        } else if (isNewPress(keyBindings[13]) && (lockedActions & 2) == 0) {
                            aimChanged = true;
                            aimAtAngle(-aimTurnStep);
                        } else if (isNewPress(2) && (lockedActions & 2) == 0) {
                            aimChanged = true;
                            fineAim = true;
                            aimAtAngle(1024);
                        } else if (isNewPress(8) && (lockedActions & 2) == 0) {
                            aimChanged = true;
                            fineAim = true;
                            aimAtAngle(-1024);
                        } else if ((keyState & ~prevKeys & keyBindings[14]) != 0) {
                            aimChanged = true;
                            aimAtAngle(2097152);
                        }

                        if (baseScreen == 4) {
                            if ((keyState & ~prevKeys & keyBindings[15]) != 0 && (lockedActions & 4) == 0) {
                                aimChanged = true;
                                cycleTarget(1);
                            } else if ((keyState & ~prevKeys & keyBindings[16]) != 0 && (lockedActions & 4) == 0) {
                                aimChanged = true;
                                cycleTarget(-1);
                            }
                        }
                    }

                    int idleTurnStep;
                    // A hoverDist of -1 means there is nothing to scale by, so the idle turn speed
                    // stays at the full 4915.
                    if (hoverDist == -1) {
                        idleTurnStep = 4915;
                    } else {
                        // The subtraction binds tighter than the shift, so this is ((300 -
                        // hoverDist) << 14) / 300, a scale factor where 16384 stands for 1.0. For
                        // example, hoverDist 150 gives a factor of 8192, and 4915 * 8192 >> 14 =
                        // 2457, so the idle turn speed falls linearly as hoverDist nears 300.
                        idleTurnStep = 4915 * ((300 - hoverDist << FP_SHIFT) / 300) >> FP_SHIFT;
                    }

                    if (aimChanged) {
                        aimDirty = true;
                        if (!fineAim) {
                            // Each frame with a coarse aim change raises the turn speed by 1228,
                            // up to 65536, so holding the key speeds up rotation. Starting from
                            // 4915, the next frame turns by 6143. Fine aim and frames with no
                            // change leave it alone or drop it back to idleTurnStep.
                            aimTurnStep = Math.min(aimTurnStep + 1228, 65536);
                        }

                        cueActor.update();
                    } else {
                        aimTurnStep = idleTurnStep;
                    }

                    // The tooltip is shown only for a local player in these game modes, when
                    // soleTarget is set and bit 0 of paintCount is clear.
                    if ((cpuMode && (gameMode == 0 || gameMode == 1) || gameMode == 2) && soleTarget != 0 && controllerIds[activePlayer] == -1 && (paintCount & 1) == 0) {
                        tipVisible = true;
                    }

                    return;
                }

                if (event == 0) {
                    aimDirty = true;
                    resumeAim = false;
                    if (mode == 4 && gameType == 3) {
                        setSoftKeys(338, 344);
                    } else if (ballInHand || mode == 5) {
                        if (mode != 5) {
                            setSoftKeys(346, 344);
                        } else if (ballInHand) {
                            setSoftKeys(338, 344);
                        } else {
                            setSoftKeys(-1, 344);
                        }
                    } else {
                        setSoftKeys(-1, 344);
                    }

                    jumpShot = false;
                    resetShot();
                    showAimGuide(true, false);
                    guideVisible[0] = false;
                    guideVisible[1] = false;
                    cueActor.setActive(true);
                    cueActor.update();
                    aimGuideShown = true;
                    spinVisited = false;
                    resetPrompt();
                    requestRedraw(true);
                } else if (event == 2) {
                    showAimGuide(true, false);
                    resumeAim = false;
                    if (tooltip != null && tipVisible) {
                        tipVisible = false;
                    }

                    aimGuideShown = false;
                    cueActor.setAnimation(1);
                    requestRedraw(true);
                }
                break;
            }
            case 10:
                if (event == 1) {
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    setSoftKeys(348, -1);
                    // The demo check is made again here because this screen can be reached without
                    // passing the aim screen.
                    int demoRunning;
                    if ((demoRunning = GameLogic.demoScript != null ? 1 : 0) != 0) {
                        requestRedraw(true);
                        if (GameLogic.isKeyPressed(keyBindings[7])) {
                            awaitingInput = true;
                            GameLogic.demoScript = null;
                            resetRound();
                            return;
                        }

                        // When the script asks for it, the cue is raised or lowered every 8
                        // ticks. This runs for at least 40 ticks, and after that it stops on the
                        // next toggle that leaves cueRaised true.
                        if (GameLogic.demoValue(2) == 1 && (GameLogic.demoTimer <= 40 || !cueRaised)) {
                            ++GameLogic.demoTimer;
                            if (GameLogic.demoTimer % 8 == 0) {
                                cueRaised = !cueRaised;
                            }

                            return;
                        }

                        int targetX = GameLogic.demoValue(3);
                        int targetY = GameLogic.demoValue(4);
                        // The demo moves the horizontal offset first (demoStep 0) and the vertical
                        // one second (demoStep 1). Each moves by 16384 per frame until it reaches
                        // or passes its target, then snaps exactly onto it.
                        if (targetX != spinOffset[0] && GameLogic.demoStep == 0) {
                            int startPos = spinOffset[0];
                            addEnglish(startPos < targetX ? 16384 : -16384, 0);
                            // If this step landed on or past the target, the overshoot is taken
                            // back so the position equals targetX.
                            if (GameLogic.isBetween(startPos, spinOffset[0], targetX)) {
                                addEnglish(targetX - spinOffset[0], 0);
                                GameLogic.demoStep = 1;
                            }
                        } else {
                            GameLogic.demoStep = 1;
                        }

                        if (targetY != spinOffset[1] && GameLogic.demoStep == 1) {
                            int startPos = spinOffset[1];
                            addEnglish(0, startPos < targetY ? 16384 : -16384);
                            if (GameLogic.isBetween(startPos, spinOffset[1], targetY)) {
                                addEnglish(0, targetY - spinOffset[1]);
                                GameLogic.demoStep = 2;
                            }
                        } else {
                            // After both axes match, the demo waits more than 16 frames before
                            // going on to the power screen.
                            ++GameLogic.demoTicks;
                            if (GameLogic.demoTicks > 16) {
                                GameLogic.demoTicks = 0;
                                spinPanelShown = false;
                                spinResumed = false;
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
                                spinPanelShown = false;
                                spinResumed = false;
                                spinVisited = false;
                                repaintRequested = true;
                                replaceScreen(9);
                                return;
                            }

                            // Binding 23 raises or lowers the cue unless raiseCueLocked is set.
                            if ((keyState & ~prevKeys & keyBindings[23]) != 0 && !raiseCueLocked) {
                                cueRaised = !cueRaised;
                                requestRedraw(true);
                            }

                            if ((keyState & ~prevKeys & keyBindings[0]) != 0) {
                                spinPanelShown = false;
                                spinResumed = false;
                                replaceScreen(17);
                            }
                        }
                    }
                } else if (event == 0) {
                    requestRedraw(true);
                    openSpinPanel();
                    setSoftKeys(348, -1);
                    GameLogic.demoTimer = 0;
                    GameLogic.demoStep = 0;
                }
                break;
            case 16:
                if (event == 1) {
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    cueActor.update();
                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[0]) != 0) {
                            replaceScreen(17);
                        } else if ((keyState & ~prevKeys & keyBindings[1]) != 0 || pausePressed) {
                            pushScreen(26);
                        }
                    }
                } else if (event == 0) {
                    meterPower = 0;
                    requestRedraw(true);
                    keyRepeat = false;
                }
                break;
            case 17:
                if (event == 1) {
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    aimDirty = true;
                    if (resumePower) {
                        setSoftKeys(348, 344);
                        resumePower = false;
                        guideVisible[activePlayer] = true;
                    }

                    int demoRunning = GameLogic.demoScript != null ? 1 : 0;
                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[1]) != 0 || pausePressed) {
                            resumePower = true;
                            guideVisible[activePlayer] = false;
                            pushScreen(26);
                            return;
                        }

                        if (demoRunning == 0) {
                            if ((keyState & ~prevKeys & keyBindings[0]) != 0) {
                                shotReady = true;
                                popScreen();
                                return;
                            }

                            // When spinVisited is set, back goes to the spin screen instead of aiming.
                            if ((keyState & ~prevKeys & keyBindings[7]) != 0) {
                                meterPower = 0;
                                cueActor.update();
                                repaintRequested = true;
                                if (spinVisited) {
                                    replaceScreen(10);
                                    return;
                                }

                                // In mode 5, leaving power restarts the lesson at step 0.
                                if (mode == 5) {
                                    lessonStep = 0;
                                }

                                popScreen();
                                return;
                            }
                        }
                    }

                    cueActor.update();
                    updatePower();
                    // The charged power value is copied to shotPower each frame for later screens
                    // to read.
                    shotPower = meterPower;
                    if (demoRunning != 0) {
                        setSoftKeys(348, 344);
                        if (GameLogic.isKeyPressed(keyBindings[7])) {
                            awaitingInput = true;
                            GameLogic.demoScript = null;
                            resetRound();
                            return;
                        }

                        int demoPower = GameLogic.demoValue(5);
                        if (shotPower >= demoPower) {
                            shotPower = demoPower;
                            shotReady = true;
                            popScreen();
                            return;
                        }
                    }

                    keyRepeat = false;
                } else if (event == 0) {
                    resumePower = false;
                    setSoftKeys(348, 344);
                    guideVisible[activePlayer] = true;
                    cueActor.setAnimation(5);
                    meterRising = true;
                    meterPower = 0;
                    cueActor.update();
                    // The aim guide is shown except in phases 22 and 3.
                    if (baseScreen != 22 && baseScreen != 3) {
                        aimGuideShown = true;
                    }

                    requestRedraw(true);
                } else if (event == 2) {
                    cueActor.setAnimation(1);
                    aimGuideShown = false;
                    aimDirty = false;
                    keyRepeat = true;
                }
                break;
            case 18:
                if (event == 1) {
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    if (resumeSettle) {
                        resumeSettle = false;
                    }

                    cueActor.update();
                    // At cueTipDistance 53248 the cue switches to animation 9, and while the distance is
                    // above cueBackswing it uses animation 8.
                    if (cueTipDistance == 53248) {
                        cueActor.setAnimation(9);
                    } else if (cueTipDistance > cueBackswing) {
                        cueActor.setAnimation(8);
                    }

                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[1]) != 0 || pausePressed) {
                            resumeSettle = true;
                            pushScreen(26);
                            return;
                        }

                        // In the replay branch, a replay frame is recorded each time stepBudget is spent. The
                        // first (recordedFrames 0) also prepares the round, and recording stops
                        // once recordedFrames reaches 3.
                        if (framesToContact != -1 && !cpuMode && recordedFrames != 3) {
                            if (stepBudget <= 0) {
                                if (recordedFrames < 3) {
                                    if (recordedFrames == 0) {
                                        prepareRound();
                                    }

                                    recordReplayFrame();
                                }

                                stepBudget = 50;
                                return;
                            }

                            // Two replay steps run per frame. A negative result from stepCollision
                            // (the budget spent) ends the frame, and the next frame records a frame
                            // and restarts the budget.
                            for(int pass = 0; pass < 2; ++pass) {
                                replaying = true;
                                stepBudget = Actor.stepCollision(Actor.cueBall, stepBudget, true);
                                if (stepBudget < 0) {
                                    return;
                                }
                            }
                        } else if (cueTipDistance > cueBackswing) {
                            // The chain length is saved before the shot screen replaces this one.
                            // Screen 20 restores it.
                            savedChainLength = collisionCount;
                            replaceScreen(19);
                            return;
                        }
                    }
                } else if (event == 0) {
                    startShot();
                }
                break;
            case 19:
                if (event == 1) {
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    if (resumeStrike) {
                        cueActor.setAnimation(4);
                        resumeStrike = false;
                    }

                    cueActor.update();
                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[1]) != 0 || pausePressed) {
                            resumeStrike = true;
                            cueActor.setAnimation(0);
                            pushScreen(26);
                            return;
                        }

                        // Impact sound 22 is chosen for meterPower above 8192 and 21 otherwise,
                        // once cueTipDistance has come down to 53248.
                        if (cueTipDistance <= 53248) {
                            if (meterPower > 8192) {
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
                    if (shotPower >= 13108) {
                        strongShot = true;
                    }

                    resumeStrike = false;
                    cueActor.setAnimation(4);
                    setSoftKeys(-1, 344);
                } else if (event == 2) {
                    meterPower = 0;
                    cueActor.setAnimation(10);
                    aimGuideShown = false;
                    // A hold delay of 750 is set for the following screens.
                    holdDelay = 750;
                    repaintRequested = true;
                    strongShot = false;
                }
                break;
            case 20:
                if (event == 1) {
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    if (accepted) {
                        if (framesToContact == -1 || cpuMode) {
                            replaceScreen(21);
                            return;
                        }

                        // While framesToContact is above 0, each frame steps the physics by 50 and uses up one
                        // round without changing screen.
                        if (framesToContact > 0) {
                            Actor.stepPhysics(50);
                            cueActor.update();
                            --framesToContact;
                            return;
                        }

                        if (replayFrameIndex < recordedFrames) {
                            // The start positions are copied only on the first replay frame, so
                            // the replay starts from the positions before the trial.
                            if (replayFrameIndex == 0) {
                                System.arraycopy(startPositions, 0, lastPositions, 0, 44);
                            }

                            if (collisionCount > 0) {
                                playSound(20, true);
                                replaySoundTime = now;
                                contactSoundsOn = false;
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

                        // This restores the chain length that screen 18 saved into
                        // savedChainLength before handing over to the live shot screen.
                        collisionCount = savedChainLength;
                        replaceScreen(21);
                    }
                } else if (event == 0) {
                    setSoftKeys(349, 344);
                    playbackView = true;
                    playbackActive = true;
                    contactSoundsOn = true;
                    focusCamera(cueBall, false);
                    replayFrameIndex = 0;
                    showAimGuide(true, false);
                    initPocketView();
                } else if (event == 2) {
                    playbackView = false;
                    playbackActive = false;
                }
                break;
            case 21:
                if (event == 1) {
                    GameLogic.shotActive = true;
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    if (resumeRoll) {
                        setSoftKeys(349, 344);
                        resumeRoll = false;
                        guideVisible[activePlayer] = true;
                        requestRedraw(true);
                    }

                    if (cueActor.getAnimation() == 11) {
                        cueActor.setAnimation(0);
                        cueActor.setActive(false);
                    } else if (cueActor.getAnimation() != 0) {
                        cueActor.update();
                    }

                    // Contact sounds come back on 600 ms after the replay sound started, even if the
                    // replay code left contactSoundsOn false.
                    if (!contactSoundsOn && replaySoundTime + 600L <= now) {
                        contactSoundsOn = true;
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
                            resumeRoll = true;
                            showAimGuide(true, false);
                            guideVisible[activePlayer] = false;
                            resultShown = false;
                            pushScreen(26);
                            return;
                        }

                        // The shot is resolved only when nothing is moving and no feedback is
                        // showing. An optional 1000 ms pause from pauseStart is waited out first.
                        if (!feedbackShown && Actor.movingCount == 0) {
                            if (waitingDelay) {
                                if (now - pauseStart >= 1000L) {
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
                    resumeRoll = false;
                    setSoftKeys(349, 344);
                    playbackView = true;
                    playbackActive = true;
                    if (cpuMode) {
                        contactSoundsOn = true;
                    }

                    Actor.clearLinks();
                    if (cpuMode) {
                        repaintRequested = true;
                        resultShown = false;
                        collisionCount = 0;
                        flags = 0;
                        focusCamera(cueBall, false);
                        showAimGuide(true, false);
                        // For long shots, the zoom centre is the midpoint, rounded down, of the
                        // ball's tile and the overlay actor's tile, each offset by 3.
                        if (cueBall.body.speed >= 3194880) {
                            int ballTileX = cueBall.screenX + 3;
                            int ballTileY = cueBall.screenY + 3;
                            int viewTileX = cueActor.screenX + 3;
                            int viewTileY = cueActor.screenY + 3;
                            zoomCenterX = viewTileX + ballTileX >> 1;
                            zoomCenterY = viewTileY + ballTileY >> 1;
                            zoomState = 1;
                        }
                    }

                    bonusUsed = false;
                    ballInHand = false;
                    initPocketView();
                } else if (event == 2) {
                    delayFrames = 0;
                    waitingDelay = false;
                    playbackView = false;
                    playbackActive = false;
                    resultShown = false;
                    cueActor.setAnimation(0);
                    cueActor.setActive(false);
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

                            // When a human player has dirtyBoard set under this game mode and
                            // frameResult, the flag is cleared and this frame does nothing else.
                            // The same condition for a CPU player only clears the flag and
                            // carries on.
                            if (dirtyBoard && controllerIds[phase] == -1 && gameMode == 1 && frameResult == 0) {
                                dirtyBoard = false;
                                return;
                            }

                            if (dirtyBoard && controllerIds[phase] != -1 && gameMode == 1 && frameResult == 0) {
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
                                requestRedraw(true);
                            }

                            if (baseScreen == 3) {
                                awaitingInput = true;
                                // In the lag (phase 3), the first lag sets the scene up again once. lagBall
                                // marks the y where the cue ball stopped, 122880 right of the cue ball, and
                                // secondLag stops a second restart.
                                if (!allowFire && !secondLag) {
                                    secondLag = true;
                                    int cueY = cueBall.posY;
                                    enterScene(3);
                                    lagBall.setPosition(cueBall.posX + 106496 + 16384, cueY);
                                    lagBall.update();
                                    lagBall.hidden = false;
                                    lagBall.pocketed = false;
                                    lagBall.setActive(true);
                                    restartLevel();
                                    cueActor.setPosition(cueBall.posX, cueBall.posY);
                                    cueActor.update();
                                    cueActor.setActive(true);
                                    popScreen();
                                    return;
                                }
                            }

                            if (mode == 5 && scoresSettled()) {
                                // Lesson messages are taken from the end of the lesson row: the
                                // one before the last when frameResult is 2 (passed) and the
                                // last otherwise. For example, a row of length 6 gives index 4 or 5.
                                // It is queued once, on the frame the result screen follows.
                                int length = lessonTexts[lessonIndex].length;
                                int fromEnd = frameResult == 2 ? 2 : 1;
                                queueLocalized(lessonTexts[lessonIndex][length - fromEnd], 1);
                            }

                            if (frameResult != 0) {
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
                                dialogOpener = screenStack[stackTop];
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
                        updateTurn();
                    }

                    freeBallOffered = hasFreeBall();
                    requestRedraw(true);
                } else if (event == 2) {
                    cueTipDistance = 131072;
                    shotReady = false;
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
                    aimGuideVisible = false;
                    pauseMenuOpen = true;
                    releasePlayers();
                    delayFrames = 0;
                    spinPanelPaused = false;
                    if (spinPanelShown) {
                        spinResumed = false;
                        spinPanelPaused = true;
                        spinPanelShown = false;
                    }

                    if (thoughtSprite != null && bubbleShown) {
                        bubbleSuspended = true;
                        bubbleShown = false;
                    }

                    paintScreen();
                    setSoftKeys(338, 340);
                } else if (event == 1) {
                    if (pauseItemOpened) {
                        pauseItemOpened = false;
                        setSoftKeys(338, 340);
                    }

                    moveSelection();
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
                                bubbleSuspended = false;
                                pauseItemOpened = true;
                                dialogIndex = 149;
                                dialogText = readStringEntry(149);
                                dialogOpener = screenStack[stackTop];
                                pushScreen(28);
                                return;
                            }

                            if (selectedIndex == 2) {
                                pauseItemOpened = true;
                                pushScreen(91);
                                return;
                            }

                            if (selectedIndex == 3) {
                                pauseItemOpened = true;
                                inputMode = 9;
                                pushScreen(29);
                                return;
                            }

                            if (selectedIndex == 4) {
                                bubbleSuspended = false;
                                pauseItemOpened = true;
                                dialogIndex = 144;
                                dialogText = readStringEntry(144);
                                dialogOpener = screenStack[stackTop];
                                pushScreen(28);
                                return;
                            }

                            if (selectedIndex == 5) {
                                pauseItemOpened = true;
                                dialogIndex = 148;
                                // Menu item 5 stores 148 as dialogIndex but shows string 158. The
                                // confirm handler keys on dialogIndex.
                                dialogText = readStringEntry(158);
                                dialogOpener = screenStack[stackTop];
                                pushScreen(28);
                                return;
                            }
                        }
                    }
                } else if (event == 2) {
                    if (tipWasVisible) {
                        tipVisible = true;
                    }

                    // Leaving the pause reopens the spin panel if it was open on entering.
                    if (spinPanelPaused) {
                        spinResumed = true;
                        spinPanelShown = true;
                        spinPanelPaused = false;
                        aimGuideShown = false;
                    }

                    if (bubbleSuspended) {
                        bubbleSuspended = false;
                        bubbleShown = true;
                    }

                    if (mode == 4 && gameType == 3 || mode == 5 && gameType == 12) {
                        setSoftKeys(338, 344);
                    } else {
                        setSoftKeys(-1, 344);
                    }

                    if (!pauseItemOpened) {
                        restoreSoftkeys();
                    }

                    repaintRequested = true;
                    // Returning into the live shot screen (21) hides the aim guide and the cue again.
                    if (screenStack[stackTop - 1] == 21) {
                        aimGuideShown = false;
                        cueActor.setActive(false);
                        showAimGuide(true, false);
                    }

                    requestRedraw(true);
                    pausePressed = false;
                    pauseMenuOpen = false;
                    aimGuideVisible = true;
                    // The music that hideNotify kept, held back while the pause was up, plays again.
                    if (pendingMusic != -1) {
                        playSound(pendingMusic, true);
                        pendingMusic = -1;
                    }
                }
                break;
            case 28:
                if (event == 1) {
                    toggleDialogChoice();
                    if (!accepted) {
                        return;
                    }

                    // The dialog answers are handled by the pair of dialogIndex and choice: choice
                    // 0 with fire runs the yes branch, and choice 1 runs the no branch.
                    if (dialogChoice == 0 && (keyState & ~prevKeys & keyBindings[6]) != 0) {
                        switch(dialogIndex) {
                            case 104:
                                GameLogic.buyCue();
                                break;
                            case 106:
                                GameLogic.equipCue();
                                break;
                            case 107:
                                GameLogic.fitTip();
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
                                if (spinResumed) {
                                    spinPanelShown = false;
                                    spinResumed = false;
                                }

                                activePlayer = 0;
                                lastSide = 1;
                                restrictToD = false;
                                if (mode == 5 && offerLessons) {
                                    leaveAfterMessage = true;
                                    lessonNoticeShown = true;
                                    queueLocalized(52, 0);
                                    nextScreen = 89;
                                    requestRedraw(true);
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
                                    resetProfile(slot);
                                    saveProfile(slot);
                                }

                                tutorialChoice = 0;
                                resetStats();
                                saveProgress();
                                readHighScores();
                                resetRecords();
                                resetSettings();
                                restoreSoftkeys();
                                noticeTitleId = 125;
                                noticeTextId = 126;
                                noticeNextScreen = 91;
                                replaceScreen(95);
                                return;
                            case 146:
                                confirmSel = false;
                                resetProfile(selectedSlot);
                                saveProfile(selectedSlot);
                                selectedSlot = -1;
                                noticeTitleId = 196;
                                noticeTextId = 195;
                                noticeNextScreen = gameType == 5 ? 196 : 53;
                                replaceScreen(95);
                                return;
                            case 148:
                                resetRoundState();
                                resetScreens(41);
                                return;
                            case 149:
                                GameLogic.replayMode = 0;
                                GameLogic.demoScript = null;
                                releasePlayers();
                                resetRound();
                                break;
                            case 150:
                                requestRedraw(true);
                                tutorialChoice = -1;
                                lessonNoticeShown = true;
                                queueLocalized(52, 0);
                                popScreen();
                                replaceScreen(40);
                                break;
                            case 351:
                                requestRedraw(true);
                                lessonNoticeShown = true;
                                inputMode = 12;
                                resetScreens(38);
                                break;
                            case 352:
                                inputMode = 3;
                                resetScreens(81);
                                break;
                            case 391:
                                GameLogic.replayMode = 1;
                                demoConfirmed = true;
                                requestRedraw(true);
                                aimGuideShown = true;
                                cueActor.setActive(true);
                                showAimGuide(true, false);
                                popScreen();
                                break;
                            case 407:
                                offerLessons = false;
                                tutorialChoice = 1;
                                applyDifficulty();
                                requestRedraw(true);
                                // Both difficulty answers end with popScreen, so control returns
                                // to the screen that asked.
                                popScreen();
                                break;
                            case 472:
                                selectProfile(slotCursor);
                                GameLogic.returnToMenu();
                        }
                    }

                    if (dialogChoice == 1 && (keyState & ~prevKeys & keyBindings[6]) != 0) {
                        switch(dialogIndex) {
                            case 104:
                                GameLogic.cancelBuyCue();
                                break;
                            case 106:
                                GameLogic.cancelEquipCue();
                                break;
                            case 107:
                                GameLogic.cancelFitTip();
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
                                            prepareNextGame();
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
                                            offerLessons = false;
                                            saveProgress();
                                            if (gameType == 1) {
                                                // The chosen players are copied back into the
                                                // profile slots and assigned again before the next
                                                // match is set up.
                                                playerCharacters[0] = pickedCharacters[0];
                                                playerCharacters[1] = pickedCharacters[1];
                                                setPlayerCharacter(0, playerCharacters[0]);
                                                setPlayerCharacter(1, playerCharacters[1]);
                                                prepareNextGame();
                                            } else if (gameType == 2) {
                                                activePlayer = 1;
                                                setActiveCharacter(savedOpponent);
                                                playerCharacters[0] = pickedCharacters[0];
                                                playerCharacters[1] = pickedCharacters[1];
                                                setPlayerCharacter(0, playerCharacters[0]);
                                                setPlayerCharacter(1, playerCharacters[1]);
                                                // With two human players, both controllers are local
                                                // and mode 2 is used.
                                                if (twoPlayerMode) {
                                                    mode = 2;
                                                    controllerIds[0] = -1;
                                                    controllerIds[1] = -1;
                                                }

                                                nextScreen = 60;
                                                clearLessonMessages();
                                            } else if (gameType == 3) {
                                                nextScreen = 5;
                                            }

                                            if (!lessonNoticeShown) {
                                                leaveAfterMessage = true;
                                                lessonNoticeShown = true;
                                                queueLocalized(52, 0);
                                                requestRedraw(true);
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
                                        requestRedraw(true);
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
                                resetScreens(53);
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
                                tutorialChoice = 1;
                                applyDifficulty();
                                requestRedraw(true);
                                popScreen();
                                return;
                            case 351:
                                // Answering no goes back to the screen stored in dialogOpener when
                                // the dialog was opened.
                                replaceScreen(dialogOpener);
                                return;
                            case 352:
                                replaceScreen(dialogOpener);
                                return;
                            case 391:
                                requestRedraw(true);
                                aimGuideShown = true;
                                cueActor.setActive(true);
                                showAimGuide(true, false);
                                demoConfirmed = true;
                                GameLogic.demoScript = null;
                                activePlayer = 0;
                                popScreen();
                                resetRound();
                                return;
                            case 407:
                                requestRedraw(true);
                                tutorialChoice = -1;
                                popScreen();
                                return;
                            case 472:
                                // Declining the profile confirmation returns to the profile list.
                                replaceScreen(196);
                        }
                    }
                } else if (event == 0) {
                    initDialog();
                    setSoftKeys(-1, 339);
                }
                break;
            case 29:
                if (event == 1) {
                    stepMenuChoice(false);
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
                    setupHelpMenu(4);
                    if (event == 0) {
                        requestRedraw(true);
                        setSoftKeys(338, 340);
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
                        // Adding menuItemCount before the modulo keeps the index non-negative. For
                        // example, 0 with dir -1 and menuItemCount 4 gives 3.
                        selectedIndex = (selectedIndex + dir + menuItemCount) % menuItemCount;
                        // the second player skips the first player's pick
                        if (mode == 2 && playerCharacters[0] == selectedIndex && activePlayer == 1) {
                            selectedIndex = (selectedIndex + dir + menuItemCount) % menuItemCount;
                        }
                        // A CPU player also skips player 0's pick. Only one extra
                        // step is taken, so this assumes the two skips never land on the same
                        // entry twice.
                        if (controllerIds[activePlayer] != -1 && selectedIndex == playerCharacters[0]) {
                            selectedIndex = (selectedIndex + dir + menuItemCount) % menuItemCount;
                        }
                        // The left soft key is shown only while the highlighted slot is free to
                        // choose.
                        if (canPickCharacter(selectedIndex)) {
                            if (!isSoftKeyShown(1)) {
                                setSoftKeys(338, 340);
                            }
                        } else if (isSoftKeyShown(1)) {
                            setSoftKeys(338, -1);
                        }
                        showImage(selectedIndex, true);
                    }
                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[6]) != 0 && canPickCharacter(selectedIndex)) {
                            setActiveCharacter(selectedIndex);
                            pickedCharacters[activePlayer] = selectedIndex;
                            replaceScreen(33);
                            return;
                        }
                        if ((keyState & ~prevKeys & keyBindings[7]) != 0) {
                            summaryVisible = false;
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
                    initCharacterPick();
                    setSoftKeys(338, 340);
                    int titleId;
                    if (gameType == 1) {
                        titleId = 164;
                    } else if (twoPlayerMode) {
                        titleId = activePlayer == 0 ? 167 : 168;
                    } else {
                        titleId = activePlayer == 0 ? 164 : 165;
                    }
                    patchField(9, 5, 0, titleId);
                    showImage(selectedIndex, true);
                    drawPickFrame(backBuffer);
                } else if (event == 2) {
                }
                break;
            case 33:
                if (event == 1) {
                    if (accepted) {
                        if (mode == 1) {
                            if (activePlayer == 0) {
                                GameLogic.setCharacter(playerCharacters[0]);
                                resetInventory();
                                unlockFirstOpponent(GameLogic.stageTable[0][0]);
                                resetUpgrades();
                                resetAchievements();
                                slotData[selectedSlot][12] = 0;
                                applyTestUnlocks(selectedSlot);
                                if (pendingRename) {
                                    // A new profile gets the default name of its chosen character
                                    // before the name screen opens.
                                    profileNames[selectedSlot][0] = new StringBuffer(readStringEntry(378 + playerCharacters[0]));
                                    replaceScreen(34);
                                    pendingRename = false;
                                }
                            } else {
                                nextScreen = 86;
                                GameLogic.loadNext();
                            }
                        } else if (activePlayer == 0) {
                            // the second side picks next
                            advancePlayer();
                            replaceScreen(32);
                        } else {
                            replaceScreen(85);
                        }
                    }
                } else if (event == 0) {
                    setPauseTimer(1000L);
                } else if (event == 2) {
                    if (cardPanel != null) {
                        cardPanel.dispose();
                        cardPanel = null;
                    }
                    refreshMenu();
                    clearSlotSelection();
                    summaryVisible = false;
                    // The selected character's portrait is no longer shown once this screen is left.
                    portraitVisible[selectedIndex] = false;
                    requestRedraw(true);
                }
                break;
            case 34:
                if (event == 1) {
                    if ((keyState & ~prevKeys & 4) != 0) {
                        if (confirmFocused) {
                            confirmFocused = false;
                        }
                        focusName();
                    } else if ((keyState & ~prevKeys & keyBindings[3]) != 0) {
                        if (!confirmFocused) {
                            confirmFocused = true;
                        }
                        confirmFocused = true;
                        focusConfirm();
                    }
                    if (confirmFocused) {
                    } else if ((keyState & ~prevKeys & 0x400000) != 0 || isNewPress(keyBindings[32])) {
                        System.out.println("deleting character");
                        // At least one character is kept, a space, so the cursor always has a
                        // character to sit on. A letter being typed is dropped with it.
                        lastKey = -1;
                        profileNames[selectedSlot][0].deleteCharAt(nameCursor);
                        if (profileNames[selectedSlot][0].length() == 0) {
                            profileNames[selectedSlot][0].append(' ');
                        }
                        --nameCursor;
                        if (nameCursor < 0) {
                            nameCursor = 0;
                        }
                    } else if ((keyState & ~prevKeys & 0x10) != 0) {
                        lastKey = -1;
                        if (nameCursor > 0) {
                            --nameCursor;
                        }
                    } else if ((keyState & ~prevKeys & 0x40) != 0) {
                        if (nameCursor < profileNames[selectedSlot][0].length() - 1) {
                            ++nameCursor;
                        }
                    } else {
                        if (lastKey != -1 && isLetterDone()) {
                            lastKey = -1;
                            // Auto-advance stops at index 6, which caps typed names at 7
                            // characters. A space is appended when the cursor moves past the end.
                            if (nameCursor < 6) {
                                nameCursor++;
                                if (nameCursor == profileNames[selectedSlot][0].length()) {
                                    profileNames[selectedSlot][0].append(' ');
                                }
                            }
                        }
                        // Once the name has more than two characters or is full, focus would move to
                        // the confirm button once blinkTimer passes its limit, but nothing advances blinkTimer.
                        if (nameCursor > 1 && blinkTimer > 120000) {
                            confirmFocused = true;
                            blinkTimer = 0;
                        } else if (nameCursor == 6 && blinkTimer > 60000) {
                            confirmFocused = true;
                            blinkTimer = 0;
                        }
                    }
                    requestRedraw(true);
                    paintNameEntry(backBuffer);
                    if (accepted) {
                        if (confirmFocused && (keyState & ~prevKeys & keyBindings[1]) != 0 || (keyState & ~prevKeys & 0x200000) != 0 || (keyState & ~prevKeys & 0x20) != 0) {
                            if (!confirmFocused) {
                                confirmFocused = true;
                                focusConfirm();
                                return;
                            }
                            // Names are trimmed. A name that is empty after trimming is not saved,
                            // and a notice screen is shown instead.
                            String input = profileNames[selectedSlot][0].toString().trim();
                            if (input.length() != 0) {
                                profileNames[selectedSlot][0] = new StringBuffer(input);
                                slotData[selectedSlot][1] = playerCharacters[0];
                                slotData[selectedSlot][2] = 1;
                                slotData[selectedSlot][0] = 2;
                                saveProfile(selectedSlot);
                                GameLogic.enterHub();
                                return;
                            }
                            noticeTitleId = 200;
                            noticeTextId = 201;
                            noticeNextScreen = 34;
                            replaceScreen(95);
                            return;
                        } else if ((keyState & ~prevKeys & keyBindings[7]) != 0) {
                            resetProfile(selectedSlot);
                            selectedSlot = -1;
                            nextScreen = 53;
                            resetScreens(53);
                            return;
                        }
                    }
                } else if (event == 0) {
                    confirmFocused = false;
                    GameLogic.showHeader(199, 0, 0, 17, 0);
                    slotData[selectedSlot][0] = 1;
                    // A trailing space gives the cursor a place after the last character, unless
                    // the name is already 7 long.
                    if (profileNames[selectedSlot][0].length() < 7) {
                        profileNames[selectedSlot][0].append(' ');
                    }
                    patchField(9, 5, 0, 199);
                    patchField(1, 38, 0, 14);
                    focusName();
                    nameCursor = 0;
                    nameCursor = profileNames[selectedSlot][0].length() - 1;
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
                        setSoftKeys(-1, 340);
                        pendingSound = false;
                    }

                    // The stake can be adjusted only when the slot holds at least minStake. Lowering
                    // clamps stake up to minStake, and raising clamps it down to maxStake.
                    if (slotData[selectedSlot][3] >= minStake && isNewPress(keyBindings[3])) {
                        requestRedraw(true);
                        changeStake(-1);
                        if (stake < minStake) {
                            stake = minStake;
                        }
                    } else if (slotData[selectedSlot][3] >= minStake && isNewPress(keyBindings[2])) {
                        requestRedraw(true);
                        changeStake(1);
                        if (stake > maxStake) {
                            stake = maxStake;
                        }
                    }

                    if (accepted && (keyState & ~prevKeys & keyBindings[6]) != 0) {
                        secondLag = false;
                        awaitingInput = true;
                        replaceScreen(3);
                    }
                } else if (event == 0) {
                    hasWarning = false;
                    requestRedraw(true);
                    stake = 0;
                    slotCash = 0;

                    int tableRow = slotData[selectedSlot][12];
                    minStake = venueTable[tableRow][0];
                    // The upper amount cannot exceed the cash the slot holds.
                    maxStake = Math.min(venueTable[tableRow][1], slotCap);
                    stake = minStake;

                    setSoftKeys(-1, 343);
                    int messageId;
                    // If the slot cannot afford minStake, a warning is shown, and the next update
                    // goes straight back to the hub.
                    if (slotCap < minStake) {
                        hasWarning = true;
                        messageId = 333;
                    } else {
                        messageId = 50;
                    }
                    queueLocalized(messageId, 0);
                    pushScreen(40);
                } else if (event == 2) {
                    requestRedraw(true);
                    slotCash = slotData[selectedSlot][3];
                    // stake is dropped to 0 when the slot's cash is below the entry amount, so
                    // nothing is deducted later.
                    if (slotCash < minStake) {
                        stake = 0;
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
                            moveMenuCursor(false);
                            int slot = 0;
                            if (selectedIndex < menuItemCount && (keyState & ~prevKeys & (keyBindings[6] | keyBindings[4] | keyBindings[5])) != 0) {
                                toggleOption();
                            }
                            break;
                        default:
                            moveMenuCursor(false);
                    }

                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[6]) != 0) {
                            switch(inputMode) {
                                case 2:
                                    if (!twoPlayerMode) {
                                        mode = 3;
                                        allowFire = false;
                                        activePlayer = 0;
                                        sideNames[0] = "";
                                        sideNames[1] = "";
                                        controllerIds[0] = -1;
                                        controllerIds[1] = 0;
                                        resetScreens(32);
                                        return;
                                    }
                                    mode = 2;
                                    allowFire = false;
                                    activePlayer = 0;
                                    sideNames[0] = readStringEntry(369);
                                    sideNames[1] = readStringEntry(370);
                                    controllerIds[0] = -1;
                                    controllerIds[1] = -1;
                                    resetScreens(32);
                                    return;
                                case 3:
                                    activePlayer = 1;
                                    setActiveCharacter(9);
                                    challengeIndex = choiceOrder[choicePos];
                                    // Choices 12 and up give character challengeIndex - 12, not 9, to
                                    // player 1 before player 0's character is chosen.
                                    if (challengeIndex >= 12) {
                                        setActiveCharacter(0 + (challengeIndex - 12));
                                    }

                                    activePlayer = 0;
                                    lastSide = 1;
                                    // Choice 16 gives player 0 character 9, and every other choice
                                    // gives character 0.
                                    setActiveCharacter(challengeIndex == 16 ? 9 : 0);
                                    if (offerLessons) {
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
                                    offerLessons = false;
                                    // A lesson chosen here is taken, even after the lessons were
                                    // skipped (tutorialChoice -1): message 52 says they can be.
                                    tutorialChoice = 1;
                                    lessonNoticeShown = true;
                                    leaveAfterMessage = false;
                                    lessonIndex = selectedIndex;
                                    activePlayer = 1;
                                    setActiveCharacter(9);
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
                                    // loads, then marked -1 afterwards. The lessons need no
                                    // profile: with none selected there is no row to mark.
                                    if (selectedSlot >= 0) {
                                        slotData[selectedSlot][12] = 0;
                                    }
                                    GameLogic.loadNext();
                                    if (selectedSlot >= 0) {
                                        slotData[selectedSlot][12] = -1;
                                    }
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
                            if (!twoPlayerMode) {
                                mode = 3;
                                allowFire = false;
                                activePlayer = 0;
                                sideNames[0] = "";
                                sideNames[1] = "";
                                controllerIds[0] = -1;
                                controllerIds[1] = 0;
                                resetScreens(32);
                                return;
                            }
                            mode = 2;
                            allowFire = false;
                            activePlayer = 0;
                            sideNames[0] = readStringEntry(369);
                            sideNames[1] = readStringEntry(370);
                            controllerIds[0] = -1;
                            controllerIds[1] = -1;
                            resetScreens(32);
                            return;
                        case 3:
                            challengeIndex = 0;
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

                    requestRedraw(true);
                    if (inputMode != 7) {
                    }

                    setSoftKeys(338, 340);
                } else if (event == 2) {
                    switch(inputMode) {
                        case 3:
                            triesLeft = 4;
                            canScrollUp = false;
                            canScrollDown = false;
                            // layer 14 shows the lessons again (updateLevelPicker patched it)
                            patchField(9, 14, 50, 170);
                            for (int i = 0; i < 5; i++) {
                                patchListRow(i, true, 203 + i);
                            }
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
                        if (logKinds[logSlot] == 1 && phase != 1) {
                            phase = 1;
                            pushScreen(65);
                            return;
                        }

                        if (logKinds[logSlot] == 2 && phase != 0) {
                            phase = 0;
                            pushScreen(65);
                            return;
                        }

                        if (logPending) {
                            logPending = false;
                            setSoftKeys(-1, 343);
                            showLabel(logTexts[logSlot], logKinds[logSlot]);
                            openLogEntry();
                        }

                        if ((keyState & ~prevKeys & keyBindings[2]) != 0) {
                            scrollBack();
                            return;
                        }

                        if (GameLogic.isKeyPressed(keyBindings[6])) {
                            // The dialog can close only when the last page is visible, within 4
                            // lines of the end. Otherwise fire scrolls forward.
                            if (messageTopLine + 4 >= lineCount) {
                                requestRedraw(true);
                                if (leaveAfterMessage) {
                                    leaveAfterMessage = false;
                                    offerLessons = false;
                                    resetRoundState();
                                    // Screen 89 as a target means leave to the main menu instead
                                    // of jumping.
                                    if (nextScreen == 89) {
                                        GameLogic.returnToMenu();
                                    } else {
                                        resetScreens(nextScreen);
                                    }

                                    return;
                                }

                                if (previousScreen() == 9) {
                                    showAimGuide(true, false);
                                }

                                popScreen();
                                return;
                            }

                            scrollForward();
                            return;
                        }

                        if (GameLogic.isKeyPressed(keyBindings[3]) && messageTopLine + 4 < lineCount) {
                            scrollForward();
                        }
                    }
                } else if (event == 0) {
                    logPending = true;
                    logSlot = popLogSlot();
                } else if (event == 2) {
                    logSlot = -1;
                    closeLog();
                    pausePressed = false;
                }
                break;
            case 41:
                if (event == 0) {
                    linkOpened = false;
                    // The game loop ends, and run() then destroys the MIDlet, which saves.
                    running = false;
                }
                break;
            case 43:
                if (event == 1) {
                    showHint(cpuStates[cpuStateIndex], 1, true);
                    cueActor.update();
                    if (cpuStates[cpuStateIndex] == -1 && bubbleStage != 2) {
                        bubbleStage = 2;
                        setPauseTimer(500L);
                    } else if (bubbleTicks > 3 && bubbleStage == 0) {
                        bubbleStage = 1;
                    }

                    paintScreen();
                    // The ball is placed only once cpuStates reaches its -1 end marker and the pause is over. A
                    // colliding cue ball is moved to the position from spawnBall instead of
                    // being placed.
                    if (accepted && cpuStates[cpuStateIndex] == -1 && isPauseOver()) {
                        if (!Actor.isColliding(cueBall)) {
                            if (!cueBallPlaced) {
                                cueBallPlaced = true;
                                nextScreen = -1;
                                setVectorXY(cueBall.renderPos, cueBall.posX, cueBall.posY);
                                cueBall.setPosition(cueStartPos[0], cueStartPos[1]);
                                pushScreen(58);
                            } else {
                                handCursor.setAnimation(0);
                                playSound(23, false);
                                shotReady = true;
                                meterPower = shotPower;
                                popScreen();
                            }
                        } else {
                            int[] freePos;
                            spawnBall(freePos = makeVector(0, 0));
                            cueBall.setPosition(freePos[0], freePos[1]);
                        }
                    }
                } else if (event == 0) {
                    cueActor.setAnimation(0);
                    setSoftKeys(-1, 344);
                    cueBall.hidden = false;
                    cueBall.pocketed = false;
                    cueBall.offsetX = 0;
                    cueBall.offsetY = 0;
                    cueBall.setAnimation(5);
                    cueBall.layer = 3;
                    // The start position is saved before a CPU turn moves the ball to the fixed
                    // start spot.
                    setVectorXY(cueStartPos, cueBall.posX, cueBall.posY);
                    if (cpuMode) {
                        cueBall.posX = 1228800;
                        cueBall.posY = -4177920;
                    }

                    repaintRequested = true;
                    cpuStateIndex = 0;
                    cpuStates[0] = 0;
                    showHint(0, 0, false);
                    bubbleStage = 0;
                    bubbleShown = true;
                } else if (event == 2) {
                    cueActor.update();
                    if (cueBallToPlace) {
                        cueBallToPlace = false;
                        requestRedraw(true);
                    }

                    cueActor.setActive(true);
                    handCursor.hidden = true;
                    bubbleShown = false;
                    bubbleTicks = 0;
                    refreshMenu();
                    cueBallPlaced = true;
                }
                break;
            case 44:
                if (event == 1) {
                    changeScreen(screenStack[stackTop - 1], 1, false);
                    showHint(cpuStates[cpuStateIndex], 1, true);
                    if (resumeWait) {
                        resumeWait = false;
                        bubbleShown = true;
                        cueActor.setActive(true);
                    }

                    cueActor.update();
                    if (cpuStates[cpuStateIndex] == -1 && bubbleStage != 2) {
                        bubbleStage = 2;
                        setPauseTimer(500L);
                    } else if (bubbleTicks >= 3 && bubbleStage == 0) {
                        bubbleStage = 1;
                    }

                    if (accepted) {
                        // Without fading, the pause key (keyBindings[1]) opens the pause menu. pausePressed opens
                        // it even while fading.
                        if (!fading && (keyState & ~prevKeys & keyBindings[1]) != 0 || pausePressed) {
                            resumeWait = true;
                            bubbleShown = false;
                            bubbleTicks = 0;
                            cueActor.setActive(false);
                            pushScreen(26);
                            return;
                        }

                        // The CPU's shot is taken once the cpuStates sequence ends, the pause is
                        // over, and the scores have settled.
                        if (cpuStates[cpuStateIndex] == -1 && isPauseOver() && scoresSettled()) {
                            guideVisible[activePlayer] = true;
                            shotReady = true;
                            meterPower = shotPower;
                            popScreen();
                            return;
                        }
                    }
                } else if (event == 0) {
                    fading = false;
                    setSoftKeys(-1, 344);
                    resumeWait = false;
                    cpuStateIndex = 0;
                    cpuStates[0] = 0;
                    showHint(0, 0, false);
                    cueActor.update();
                    cueActor.setActive(true);
                    bubbleStage = 0;
                    bubbleShown = true;
                } else if (event == 2) {
                    bubbleShown = false;
                    requestRedraw(true);
                    bubbleTicks = 0;
                    refreshMenu();
                }
                break;
            case 52:
                if (event == 1) {
                    updateScrollIntro();
                } else if (event == 0) {
                    resultRows[0] = 0;
                    readHighScores();
                    scoresClipX = findFieldValue(4, 40, 0);
                    scoresClipY = findFieldValue(5, 40, 0);
                    scoresClipW = findFieldValue(6, 40, 0);
                    scoresClipH = findFieldValue(7, 40, 0);
                    rowHeight = findFieldValue(7, 41, 1);
                    rowIconX = findFieldValue(4, 41, 0);
                    rowIconY = findFieldValue(5, 41, 0);
                    rowIconW = findFieldValue(6, 41, 0);
                    rowIconH = findFieldValue(7, 41, 0);
                    tableSpan = 5 * (rowHeight + 3);
                    scrollY = scoresClipY - tableSpan;
                    if (afterEnding) {
                        setSoftKeys(-1, 343);
                    } else {
                        setSoftKeys(338, -1);
                    }

                    scrollAtEnd = false;
                    updateScrollIntro();
                    setPauseTimer(500L);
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
                        // The left soft key is hidden when the record store is full. It offers a
                        // different action for existing profiles (343) than for new ones (340).
                        if (slotsFull()) {
                            setSoftKeys(338, -1);
                        } else if (!isSlotEmpty(slotCursor)) {
                            setSoftKeys(338, 343);
                        } else {
                            setSoftKeys(338, 340);
                        }
                        requestRedraw(true);
                        return;
                    } else if ((keyState & ~prevKeys & keyBindings[23]) != 0 && !isSlotEmpty(slotCursor)) {
                        selectedSlot = slotCursor;
                        dialogIndex = 146;
                        dialogText = readStringEntry(146);
                        dialogOpener = screenStack[stackTop];
                        pushScreen(28);
                        requestRedraw(true);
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
                                dialogOpener = screenStack[stackTop];
                                pushScreen(28);
                                return;
                            } else {
                                if (!isSlotEmpty(slotCursor)) {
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
                                resetProfile(slotCursor);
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
                    patchField(9, 4, 0, 193);
                    GameLogic.showHeader(193, 0, 0, 17, 0);
                    // The cursor starts at the last selected slot, or at 0 when none is selected.
                    slotCursor = selectedSlot >= 0 ? selectedSlot : 0;
                    confirmSel = false;
                    activePlayer = 0;

                    for(int slot = 0; slot < 3; ++slot) {
                        loadSlotPreview(slot);
                    }

                    setSoftKeys(338, 340);
                    requestRedraw(true);
                } else if (event == 2) {
                    requestRedraw(true);
                }
                break;
            case 55:
                if (event == 1) {
                    if (pausePressed) {
                        pausePressed = false;
                        frameDelta = 0;
                    }

                    if (accepted && !feedbackShown) {
                        popScreen();
                        return;
                    }
                } else if (event == 0) {
                    handleMenuAction();
                } else if (event == 2) {
                    if (comboSprite != null) {
                        feedbackShown = false;
                    }

                    messageShown = false;
                    // The players' pictures go back to their plain pose (handleMenuAction changed
                    // one of them for the banner).
                    portraitPoses[0] = 0;
                    portraitPoses[1] = 0;
                    // This check runs after both poses are already 0, so it changes nothing
                    // further.
                    if (bannerType == 6) {
                        portraitPoses[1 - activePlayer] = 0;
                    }

                    for(int msg = 0; msg < messages.length; ++msg) {
                        if (messages[msg] != null) {
                            messages[msg] = null;
                        }
                    }

                    requestRedraw(true);
                }
                break;
            case 56:
                if (event == 1) {
                    // The first lesson asks whether to take the lessons (text 407) only while tutorialChoice is 0.
                    // Choosing either answer sets it to 1 or -1, so the question does not come back.
                    if (lessonIndex == 0 && offerLessons && tutorialChoice == 0) {
                        applyDifficulty();
                        dialogIndex = 407;
                        dialogText = readStringEntry(407);
                        dialogOpener = screenStack[stackTop];
                        pushScreen(28);
                        return;
                    }

                    boolean skipped = false;
                    // A tutorialChoice of -1 means the lessons were skipped, so the code jumps
                    // straight to the last lessonStep (3).
                    if (tutorialChoice == -1) {
                        skipped = true;
                    }

                    if (!isSoftKeyShown(0) && lessonStep == 1 && phase == activePlayer) {
                        if (gameType == 12 && lessonStep != 3) {
                            setSoftKeys(338, 344);
                        } else if (lessonStep != 3) {
                            setSoftKeys(350, 344);
                        } else {
                            setSoftKeys(-1, 344);
                        }
                    }

                    if (accepted) {
                        if (!skipped) {
                            if (!isLogEmpty()) {
                                pushScreen(40);
                                return;
                            }

                            if (phase != activePlayer && lessonStep != 3) {
                                phase = activePlayer;
                                pushScreen(65);
                                return;
                            }
                        } else {
                            lessonStep = 3;
                        }

                        switch(lessonStep) {
                            case 0:
                                contactSoundsOn = false;
                                lessonStep = 1;
                                pushScreen(9);
                                break;
                            case 1:
                                lessonStep = 3;
                                pushScreen(18);
                                break;
                            case 2:
                            default:
                                break;
                            case 3:
                                if (frameResult == 3) {
                                    dialogIndex = 147;
                                    dialogOpener = screenStack[stackTop];
                                    dialogText = readStringEntry(147);
                                    pushScreen(28);
                                    return;
                                }

                                if (!skipped) {
                                    // Lessons advance up to the last, index 4. The notice (text 52)
                                    // is queued only once, guarded by lessonNoticeShown.
                                    if (lessonIndex < 4) {
                                        ++lessonIndex;
                                        lessonStep = 0;
                                        replaceScreen(56);
                                        return;
                                    }

                                    if (!lessonNoticeShown) {
                                        lessonNoticeShown = true;
                                        queueLocalized(52, 0);
                                        pushScreen(40);
                                    }
                                }

                                saveProgress();
                                offerLessons = false;
                                if (continueAfterLessons()) {
                                    return;
                                }

                                inputMode = 12;
                                replaceScreen(38);
                        }
                    }
                } else if (event == 0) {
                    loadLessonScene();
                } else if (event == 2) {
                    clearLessonMessages();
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
                    setSoftKeys(-1, 343);
                    winAnimation.restart();
                    winAnimation.setFrame(0);
                    // Both turn scores are cleared whichever side won.
                    frameScores[1 - frameWinner] = 0;
                    frameScores[frameWinner] = 0;
                } else if (event == 2) {
                    frameScores[0] = 0;
                    frameScores[1] = 0;
                    introPending = true;
                    releasePlayers();
                }
                break;
            case 58:
                if (event == 1) {
                    if (resumeCarry) {
                        resumeCarry = false;
                        handCursor.setActive(true);
                        if (bubbleSuspended) {
                            bubbleSuspended = false;
                            bubbleShown = true;
                        }
                    }

                    paintScreen();
                    handCursor.update();
                    anchor.update();
                    // A bump during human play marks a foul to show later.
                    if (ballInHand && !cpuMode) {
                        restrictToD = true;
                    }

                    if (accepted) {
                        if ((keyState & ~prevKeys & keyBindings[1]) != 0 || pausePressed) {
                            resumeCarry = true;
                            if (bubbleShown) {
                                bubbleSuspended = true;
                            }

                            bubbleShown = false;
                            pausePressed = false;
                            pushScreen(26);
                            return;
                        }

                        if (handCursor.hidden) {
                            popScreen();
                            return;
                        }

                        // Once handCursor's animation reaches 1 and carryDone is set (a frame later), the stored
                        // next screen is pushed, or, if it is -1, this screen is popped.
                        if (carryDone && handCursor.getAnimation() == 1) {
                            if (nextScreen != -1) {
                                pushScreen(nextScreen);
                            } else {
                                popScreen();
                            }

                            return;
                        }

                        if (handCursor.getAnimation() == 1) {
                            anchor.setActive(true);
                            carryDone = true;
                        }
                    }
                } else if (event == 0) {
                    carryDone = false;
                    actors[0].setAnimation(5);
                    handCursor.setAnimation(0);
                    handCursor.hidden = false;
                    handCursor.setActive(true);
                    cueActor.setActive(false);
                    aimGuideShown = false;
                    repaintRequested = true;
                    setSoftKeys(-1, 344);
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
                    handCursor.setActive(false);
                    showAimGuide(true, false);
                    if (screenStack[stackTop - 1] == 9 && mode != 5) {
                        aimGuideShown = true;
                        cueActor.setActive(true);
                    }

                    requestRedraw(true);
                }
                break;
            case 60:
                if (event == 1) {
                    if (!accepted) {
                        return;
                    }

                    // This screen waits for a new fire press or the end of its 8-second pause before going on.
                    if ((keyState & ~prevKeys & keyBindings[6]) == 0 && !isPauseOver()) {
                        return;
                    }

                    if (mode == 1) {
                        activePlayer = 1;
                        lastSide = 0;
                        nextScreen = 35;
                        GameLogic.loadMatch();
                        return;
                    }

                    // When player 1 is the CPU it goes first, otherwise player 0 goes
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
                    setSoftKeys(-1, 343);
                    showPreMatchCard();
                    requestRedraw(true);
                    releasePlayers();
                    playSoundIfEnabled(2, true);
                    setPauseTimer(8000L);
                } else if (event == 2) {
                    frameScores[0] = 0;
                    frameScores[1] = 0;
                    nameVisible[0] = false;
                    nameVisible[1] = false;
                    overlayEffect.flags |= 262144;
                    GameLogic.matchRunning = false;
                    // The portraits of both chosen characters are hidden when the pre-match
                    // screen is left.
                    portraitVisible[playerCharacters[0]] = false;
                    portraitVisible[playerCharacters[1]] = false;
                    refreshMenu();
                    requestRedraw(true);
                    if (gameType == 1) {
                        saveProfile(selectedSlot);
                        saveProgress();
                    }
                }
                break;
            case 61:
                if (event == 1) {
                    if (isPauseOver() || (keyState & ~prevKeys) != 0 || mode == 4 || mode == 5) {
                        resultSeen = true;
                        if (mode != 4) {
                            feedbackShown = false;
                        }
                    }

                    // This flag bit is set when screen 60 is left. While it is clear, pending log
                    // entries and screen 57 take priority.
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
                            // once, and stake is reset so it is not taken twice.
                            slotData[selectedSlot][3] -= stake;
                            saveProfile(selectedSlot);
                            stake = 0;
                        }

                        if (!offerLessons && gameType == 1) {
                            if (mode == 4) {
                                dialogIndex = 143;
                                dialogText = formatWithNumber(readStringEntry(142), getChallengeBonus(triesLeft - 1), false);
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

                        dialogOpener = screenStack[stackTop];
                        pushScreen(28);
                    }
                } else if (event == 0) {
                    setSoftKeys(-1, 343);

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

                    requestRedraw(true);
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
                    if (accepted && !feedbackShown) {
                        replaceScreen(5);
                        return;
                    }
                } else if (event == 0) {
                    setSoftKeys(-1, -1);
                    requestRedraw(true);
                    comboTimer = 255;
                    setPauseTimer(2000L);
                    bannerType = 5;
                    playSound(6, true);
                    feedbackShown = true;
                } else if (event == 2) {
                    feedbackShown = false;
                    requestRedraw(true);
                    refreshMenu();
                }
                break;
            case 64:
                if (event == 1) {
                    if (accepted && (keyState & ~prevKeys & keyBindings[6]) != 0) {
                        if (checkSpecialUnlock()) {
                            return;
                        }

                        // Without the alternate path the career hub (76) opens. Otherwise the next stage
                        // loads, and the flag is cleared either way. Nothing sets altPath.
                        if (!altPath) {
                            resetScreens(76);
                        } else {
                            prepareNextGame();
                            GameLogic.loadNext();
                        }

                        altPath = false;
                        return;
                    }
                } else if (event == 0) {
                    setSoftKeys(-1, 343);
                    GameLogic.showHeader(372, 0, 0, 0, 0);
                    requestRedraw(true);
                    drawPromptBox(backBuffer);
                    saveProgress();
                } else if (event == 2) {
                    pausePressed = false;
                    requestRedraw(true);
                }
                break;
            case 65:
                pausePressed = false;
                cueActor.update();
                if (event == 0) {
                    setSoftKeys(-1, -1);
                    // The CPU's remark or thought bubble appears only when pocketedCounts (never written) is set.
                    // When paintCount % 4 is 0, a text is chosen from 7 entries by paintCount % 7.
                    if (frameResult == 0 && controllerIds[activePlayer] != -1 && (pocketedCounts[0] != 0 || pocketedCounts[1] != 0)) {
                        if ((paintCount % 4) == 0) {
                            bubbleText = readStringEntry(439 + (paintCount % 7));
                            speechBubbleShown = true;
                        } else {
                            bubbleShown = true;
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

                        // setPauseTimer runs between the two bubbleStage writes, so bubbleStage is 1 when
                        // this returns.
                        if (controllerIds[activePlayer] != -1) {
                            bubbleStage = 0;
                            setPauseTimer(500L);
                            bubbleStage = 1;
                        }

                        for(Actor actor = actorHead; actor != null; actor = actor.next) {
                            if (!actor.hidden) {
                                actor.update();
                            }
                        }
                    }

                    updateCamera();
                    requestRedraw(true);
                    if (accepted && arrived && !GameLogic.busy) {
                        popScreen();
                        return;
                    }
                } else if (event == 2) {
                    if (controllerIds[activePlayer] != -1) {
                        bubbleShown = false;
                    }
                }
                break;
            case 66:
                if (event == 1) {
                    if (accepted) {
                        updateEnding();
                    }
                } else if (event == 0) {
                    // The career ending uses the first entry of the slot's stage table.
                    showOpponentCard(GameLogic.stageTable[slotData[selectedSlot][12]][0]);
                    loadResources(1061);
                    openPackId(4);
                    loadResources(1040);
                    setRedsOn();
                    advanceTarget(9, false);
                    releasePlayers();
                    playSoundIfEnabled(0, true);
                    portraitEndX = findFieldValue(4, 43, 0);
                    scrollPos = portraitEndX + findFieldValue(6, 43, 0);
                    viewY = findFieldValue(5, 43, 0);
                    patchField(12, 43, 0, 0);
                    int upperEdge;
                    // The lower curtain starts at the upper curtain's y plus the box height.
                    int lowerEdge = (upperEdge = findFieldValue(5, 43, 1)) + findFieldValue(7, 43, 1);
                    upperCurtain.setPosition(0, upperEdge);
                    lowerCurtain.setPosition(0, lowerEdge);
                    setSoftKeys(-1, -1);
                } else if (event == 2) {
                    unloadElement(1061);
                }
                break;
            case 67:
                if (event == 1) {
                    if (accepted && (keyState & ~prevKeys & keyBindings[6]) != 0) {
                        // When saving is possible, progress is saved and the "Progress saved" notice (64) follows.
                        if (canSaveHere()) {
                            saveProgress();
                            replaceScreen(64);
                        } else {
                            if (checkSpecialUnlock()) {
                                return;
                            }

                            resetScreens(76);
                        }
                        return;
                    }
                } else if (event == 0) {
                    setSoftKeys(-1, 343);
                    requestRedraw(true);
                    drawStats(backBuffer, selectedSlot, mode);
                } else if (event == 2) {
                    requestRedraw(true);
                }
                break;
            case 68:
                if (event == 1) {
                    if (accepted && ((keyState & ~prevKeys) != 0 || isPauseOver())) {
                        GameLogic.finishIntro();
                    }
                } else if (event == 0) {
                    setPauseTimer(3000L);
                    requestRedraw(true);
                    setSoftKeys(-1, 343);
                    logSlot = popLogSlot();
                    showLabel(logTexts[logSlot], logKinds[logSlot]);
                    openLogEntry();
                } else if (event == 2) {
                    refreshMenu();
                    closeLog();
                    logSlot = -1;
                    requestRedraw(true);
                }
                break;
            case 69:
                if (event == 1) {
                    // The page-arrow slot states are switched off at the first and last page and
                    // back on when moving away from them.
                    if (pageCount > 1) {
                        if (pageIndex == pageCount - 1) {
                            patchField(2, 35, 201, 0);
                        }

                        if (pageIndex == 0) {
                            patchField(2, 35, 200, 0);
                        }
                    }

                    if (accepted) {
                        if ((keyState & ~prevKeys & (keyBindings[3] | keyBindings[3])) != 0) {
                            if (pageIndex < pageCount - 1) {
                                ++pageIndex;
                                if (pageCount > 1 && pageIndex != 0) {
                                    patchField(2, 35, 200, 1);
                                }
                            }
                        }

                        if ((keyState & ~prevKeys & (keyBindings[2] | keyBindings[2])) != 0) {
                            if (pageIndex > 0) {
                                --pageIndex;
                                if (pageCount > 1 && pageIndex != pageCount - 1) {
                                    patchField(2, 35, 201, 1);
                                }
                            }
                        }

                        requestRedraw(true);
                        if (panelMode != 2) {
                            fonts[5].drawWrappedText(backBuffer, helpText, lineBreaks, clipX, clipY, pageIndex * pageStep, pageStep, 20);
                        }

                        if (!helpLocked && (keyState & ~prevKeys & keyBindings[7]) != 0) {
                            popScreen();
                            return;
                        }
                    }
                } else if (event == 0) {
                    GameLogic.showHeader(helpTitleId, 0, 0, 0, 0);
                    if (helpLocked) {
                        setSoftKeys(-1, 343);
                    } else {
                        setSoftKeys(338, -1);
                    }

                    fonts[5].setSpacing(5);
                    fonts[5].setExtraSpacing(0);
                    clipX = findFieldValue(4, 35, layoutVariant);
                    clipY = findFieldValue(5, 35, layoutVariant);
                    clipWidth = findFieldValue(6, 35, layoutVariant);
                    clipHeight = findFieldValue(7, 35, layoutVariant);
                    // pageStep is the number of wrapped lines that fit in the clip height.
                    pageStep = clipHeight / (fonts[5].getLineSpacing() + fonts[5].getHeight());
                    lineBreaks = fonts[5].wrapText(helpText, clipWidth, 0);
                    // This is a ceiling division. For example, 23 lines at 10 per page gives 3
                    // pages.
                    pageCount = lineBreaks[0] / pageStep;
                    if (lineBreaks[0] % pageStep != 0) {
                        ++pageCount;
                    }

                    if (pageCount > 1) {
                        patchField(2, 35, 201, 1);
                    }

                    pageIndex = 0;
                    drawTextPanel(backBuffer);
                    if (panelMode != 2) {
                        fonts[5].drawWrappedText(backBuffer, helpText, lineBreaks, clipX, clipY, pageIndex * pageStep, pageStep, 20);
                    }
                } else if (event == 2) {
                    // the title header goes with the page
                    GameLogic.acknowledge();
                    lineBreaks = null;
                    helpText = null;
                    hideSoftKey(0);
                    patchField(2, 35, 200, 0);
                    patchField(2, 35, 201, 0);
                }
                break;
            case 95:
                if (event == 1 && (keyState & ~prevKeys & keyBindings[6]) != 0) {
                    replaceScreen(noticeNextScreen);
                }
                if (event == 0) {
                    // The prompt screen always continues to the screen stored in noticeNextScreen.
                    softKeyLabels[0] = 343;
                    softKeyShown[1] = false;
                    softKeyShown[0] = true;
                    requestRedraw(true);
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
                    spinPanelShown = false;
                    switch(choiceIndex) {
                        case 0:
                            helpTitle = readStringEntry(159);
                            helpTitleId = 159;
                            helpText = readStringEntry(163);
                            break;
                        case 1:
                            if (gameType != 9 && gameType != 12) {
                                if (mode == 4) {
                                    helpTitle = readStringEntry(210 + challengeIndex);
                                    helpTitleId = 210 + challengeIndex;
                                    helpText = readStringEntry(243 + challengeIndex);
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

                    patchField(2, 35, 200, 0);
                    patchField(2, 35, 201, 0);
                    requestRedraw(true);
                } else if (event == 2) {
                    if (!keepMenu) {
                        restoreHud();
                    }

                    if (gameType != 9 && gameType != 12) {
                        // Any paused shot stage turns the overlay off when help is closed.
                        if (baseScreen == 3 || resumeSettle || resumeStrike || resumeSettle || resumeRoll || spinResumed || resumePlace || resumePower) {
                            aimGuideShown = false;
                        }

                        if (guideVisible[activePlayer]) {
                            guideVisible[activePlayer] = false;
                        }

                        // Mode 4 with a free ball available clears freeBallShown, which nothing reads.
                        if (hasFreeBall() && mode == 4) {
                            freeBallShown = false;
                        }

                        if (resumeRoll || resumePlace) {
                            cueActor.setActive(false);
                        }
                    }

                    if (spinResumed) {
                        spinPanelShown = true;
                    }
                }
                break;
            case 74:
                if (event == 1) {
                    updateTitle();
                    return;
                }

                if (event == 0) {
                    setSoftKeys(-1, -1);
                    clipEnabled = false;
                    repaintRequested = true;
                    aimGuideVisible = false;
                    playSoundIfEnabled(3, true);
                    return;
                }

                if (event == 2) {
                    unloadElement(93);
                    return;
                }
                break;
            case 76:
                if (event == 0) {
                    selectedIndex = 0;
                    requestRedraw(true);
                    setSoftKeys(345, 340);
                }
                if (event == 1 && accepted) {
                    updateCareerHub();
                }
                if (event == 2) {
                    return;
                }
                break;
            case 77:
                if (event == 0) {
                    selectedIndex = 0;
                    requestRedraw(true);
                    setSoftKeys(338, 340);
                }

                if (event == 1) {
                    updateShopTabs();
                }

                if (event == 2) {
                    GameLogic.saveProfileState(selectedSlot);
                    return;
                }
                break;
            case 78:
                if (event == 0) {
                    int firstEntry;
                    if ((firstEntry = GameLogic.firstCueToBuy()) == -1) {
                        noticeTitleId = 99;
                        noticeTextId = 108;
                        noticeNextScreen = 77;
                        replaceScreen(95);
                        return;
                    }

                    // A cue already owned falls back to the first one left to buy.
                    if (GameLogic.ownsCue(GameLogic.shopItem)) {
                        GameLogic.shopItem = firstEntry;
                    }

                    // The arrows, which go round the cues left to buy, are hidden when one is left.
                    if (firstEntry == GameLogic.lastCueToBuy()) {
                        patchField(2, 28, 200, 0);
                        patchField(2, 28, 201, 0);
                    } else {
                        patchField(2, 28, 200, 1);
                        patchField(2, 28, 201, 1);
                    }

                    requestRedraw(true);
                }

                if (event == 1 && accepted) {
                    updateBuyCues();
                    return;
                }
                break;
            case 79:
                if (event == 0) {
                    setSoftKeys(338, -1);
                    menuId = 1025;
                    GameLogic.selectedCue = slotData[selectedSlot][8];
                    // A chosen cue the profile does not own falls back to the house cue before display.
                    GameLogic.selectedCue = GameLogic.ownedSelectedCue();
                    requestRedraw(true);
                }

                if (event == 1) {
                    updateMyCues();
                    return;
                }
                break;
            case 80:
                if (event == 0) {
                    menuId = 1025;
                    GameLogic.selectedTip = GameLogic.tipLevels[selectedSlot][GameLogic.selectedCue];
                    GameLogic.selectedTip = GameLogic.validTipLevel();

                    // Below 20 cash a different note is shown on the upgrade detail.
                    if (slotData[selectedSlot][3] < 20) {
                        upgradeNote = readStringEntry(404);
                    } else {
                        upgradeNote = readStringEntry(403);
                    }

                    GameLogic.updateOpenTips(GameLogic.selectedTip);

                    for(int level = 0; level < 5; ++level) {
                        // The current upgrade level is drawn at 255 and the others at 100.
                        patchField(14, 39, level, level == GameLogic.selectedTip ? 255 : 100);
                    }

                    setSoftKeys(338, -1);
                }

                if (event == 1 && accepted) {
                    updateUpgrades();
                    return;
                }
                break;
            case 81:
                if (event == 0) {
                    GameLogic.openChallengeGrid();
                }

                if (event == 1 && accepted) {
                    GameLogic.updateChallengeGrid(accepted);
                }

                if (event == 2) {
                    GameLogic.closeChallengeGrid();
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

                // Unless a match is on (GameLogic.state 8 or 21) the loaded screen follows at once. Once
                // in a match the loading waits at its phase 5 (done) for a key press.
                if (GameLogic.state != 8 && GameLogic.state != 21) {
                    stepSequence(true);
                    return;
                }

                stepSequence(false);
                if (phase == 5 && (keyState & ~prevKeys) != 0) {
                    stepSequence(true);
                    return;
                }
                break;
            case 85:
                if (event == 0) {
                    playSound(4, true);
                    startTraining();
                }

                if (event == 1) {
                    GameLogic.updateLevelSelect(accepted);
                }

                if (event == 2) {
                    releasePlayers();
                    GameLogic.closeLevelSelect();
                    return;
                }
                break;
            case 86:
                if (event == 0) {
                    startLevel();
                }

                if (event == 1) {
                    GameLogic.updateVenueSelect(accepted);
                }

                if (event == 2) {
                    releasePlayers();
                    GameLogic.closeVenueSelect();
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

                    int overrideKey;
                    // A key code from AppConfig overrides the one read from the keypad.
                    if ((overrideKey = AppConfig.readKey()) != 0) {
                        key = overrideKey;
                    }

                    // When AppConfig finishes, the screen is replaced by 89 and the back buffer is
                    // cleared to black.
                    if (AppConfig.handleKey(key)) {
                        replaceScreen(89);
                        backBuffer.setColor(0);
                        backBuffer.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        backBuffer.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    }

                    requestRedraw(true);
                } else if (event == 0) {
                    linkVisited = true;
                    AppConfig.open(readStringEntry(326), 0);
                    saveProgress();
                }
                break;
            case 89:
                if (event == 1) {
                    GameLogic.updateMainMenu(accepted);
                }

                if (event == 0) {
                    GameLogic.openMainMenu();
                    menuOverlay = true;
                }

                if (event == 2) {
                    menuOverlay = false;
                    GameLogic.closeMainMenu();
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
                    requestRedraw(true);
                    return;
                }
                break;
            case 91:
                if (event == 1) {
                    handleOptionsInput(accepted);
                }

                if (event != 0) {
                    break;
                }

                setSoftKeys(338, 339);
                optionSelected = 0;
                labelOffset = 20;
                // When opened from the pause screen (26), only 2 rows are shown instead of 4.
                if (stackTop > 0 && screenStack[stackTop - 1] == 26) {
                    optionRowCount = 2;
                    penalty = labelOffset * (3 + optionRowCount);
                    // The shift applies to the whole difference, centring the panel vertically on
                    // the 320-pixel screen. For example, 2 rows gives a height of 100 and a top of
                    // 110, and 4 rows gives 140 and 90.
                    pendingPoints = SCREEN_HEIGHT - penalty >> 1;
                    return;
                }

                optionRowCount = 4;
                penalty = labelOffset * (3 + optionRowCount);
                pendingPoints = SCREEN_HEIGHT - penalty >> 1;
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

                    if (!afterEnding && GameLogic.isKeyPressed(keyBindings[7])) {
                        GameLogic.returnToMenu();
                    } else if (afterEnding && GameLogic.isKeyPressed(keyBindings[6])) {
                        if (AppConfig.linkEnabled) {
                            noticeTitleId = 477;
                            noticeTextId = 478;
                            noticeNextScreen = 88;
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
                    afterEnding = false;
                    creditsOffsets = null;
                }

                if (event == 0) {
                    creditsSpeed = -2;
                    clipX = findFieldValue(4, 35, layoutVariant);
                    clipY = findFieldValue(5, 35, layoutVariant);
                    clipWidth = findFieldValue(6, 35, layoutVariant);
                    clipHeight = findFieldValue(7, 35, layoutVariant);
                    helpTitle = readStringEntry(136);
                } else {
                    break;
                }

                // The credits always hold 167 lines, read from consecutive string entries starting
                // at 479.
                creditsLines = 167;
                creditsOffsets = new int[creditsLines];
                fonts[5].setSpacing(5);
                int rowStep = 5 + fonts[5].getHeight();
                // paintCredits draws this many rows after the first visible one: the rows from the top
                // of the screen to the bottom of the clip, more than the clip shows.
                creditsVisibleRows = (clipHeight + clipY) / rowStep;
                int offsetAcc = 0;

                // Every credit line takes one row of height rowStep. Lines whose text is null keep
                // offset -1 but still take up their row.
                for(int line = 0; line < creditsLines; ++line) {
                    creditsOffsets[line] = -1;
                    if (readStringEntry(479 + line) == null) {
                        offsetAcc += rowStep;
                    } else {
                        creditsOffsets[line] = offsetAcc;
                        offsetAcc += rowStep;
                    }
                }

                creditsScroll = clipY + clipHeight;
                if (afterEnding) {
                    setSoftKeys(-1, 343);
                } else {
                    setSoftKeys(338, -1);
                }

                patchField(2, 35, 200, 1);
                patchField(2, 35, 201, 1);
                requestRedraw(true);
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
                    patchField(9, 4, 0, 131);
                    slotCursor = selectedSlot >= 0 ? selectedSlot : 0;
                    // The left soft key appears only for existing profiles.
                    int leftLabel = isSlotEmpty(slotCursor) ? -1 : 339;

                    for(int slot = 0; slot < 3; ++slot) {
                        loadSlotPreview(slot);
                    }

                    setSoftKeys(338, leftLabel);
                    requestRedraw(true);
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
                        setSoftKeys(338, isSlotEmpty(slotCursor) ? -1 : 339);
                        requestRedraw(true);
                        return;
                    }

                    if ((keyState & ~prevKeys & keyBindings[23]) != 0 && !isSlotEmpty(slotCursor)) {
                        selectedSlot = slotCursor;
                        dialogIndex = 146;
                        dialogText = readStringEntry(146);
                        dialogOpener = screenStack[stackTop];
                        replaceScreen(28);
                        requestRedraw(true);
                        return;
                    }

                    // Only existing profiles can be chosen here, through confirmation dialog 472.
                    if ((keyState & ~prevKeys & keyBindings[6]) != 0) {
                        if (!isSlotEmpty(slotCursor)) {
                            dialogIndex = 472;
                            dialogText = readStringEntry(472);
                            dialogOpener = screenStack[stackTop];
                            pushScreen(28);
                            requestRedraw(true);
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
                    patchField(9, 4, 0, 131);
                    setSoftKeys(338, -1);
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



    private static void settleRound() {
        // The first call does all the work. Later calls return at once until something clears
        // roundStarted.
        if (roundStarted) {
            return;
        }
        setSoftKeys(-1, 344);
        roundStarted = true;
        cueActor.visible = false;
        shownScore0 = startPosition[0];
        shownScore1 = startPosition[1];
        // step the actors until a pass changes nothing
        do {
            // The counter is cleared before each pass so the loop only sees changes made in that
            // pass. If stepPhysics kept changing something on every pass, this loop would never end.
            Actor.movingCount = 0;
            Actor.stepPhysics(50);
        } while (Actor.movingCount != 0);
        // The round timer starts only after the actors have come to rest, so the settling passes
        // are not counted toward the round.
        roundStartTime = now;
    }

    private static void cycleProfileSetting() {
        // Column 4 of the selected profile cycles 0, 1, 2, 3, 4 and then back to 0. This needs
        // selectedSlot to be a valid row, never the initial -1.
        int value = slotData[selectedSlot][4];
        if (++value > 4) {
            value = 0;
        }
        slotData[selectedSlot][4] = value;
    }

    private static int previousScreen() {
        // Slot 0 is the bottom of the screen stack, so it has no screen below it.
        if (stackTop <= 0) {
            return -1;
        }
        return screenStack[stackTop - 1];
    }

    /**
     * The leaving screen gets phase 2 while it is still on top. Only after its slot is cleared
     * does the screen underneath get phase 1. This needs stackTop above 0, or the index goes to
     * -1.
     */
    public static void popScreen() {
        changeScreen(screenStack[stackTop], 2, false);
        screenStack[stackTop--] = -1;
        requestRedraw(true);
        changeScreen(screenStack[stackTop], 1, false);
        System.gc();
        Thread.yield();
    }

    public static void clearScreens() {
        // Screens are left from the top down, and the base screen at slot 0 is left last. After
        // this, stackTop is 0 but screenStack[0] still holds the old id.
        while (stackTop > 0) {
            changeScreen(screenStack[stackTop], 2, false);
            screenStack[stackTop--] = -1;
        }
        changeScreen(screenStack[0], 2, false);
    }

    public static void resetScreens(int screenId) {
        while (stackTop > 0) {
            changeScreen(screenStack[stackTop], 2, false);
            screenStack[stackTop--] = -1;
        }
        changeScreen(screenStack[0], 2, false);
        // The base screen id is replaced only after the old base has been told to leave.
        screenStack[0] = screenId;
        changeScreen(screenId, 0, false);
        System.gc();
        Thread.yield();
    }

    public static void pushScreen(int screenId) {
        // Nothing checks the stack size here, so pushing past the end of screenStack throws.
        stackTop++;
        screenStack[stackTop] = screenId;
        changeScreen(screenId, 0, false);
        System.gc();
        Thread.yield();
    }

    public static void replaceScreen(int screenId) {
        // The old top screen leaves before its slot is overwritten, and the stack depth stays the
        // same.
        changeScreen(screenStack[stackTop], 2, false);
        screenStack[stackTop] = screenId;
        changeScreen(screenId, 0, false);
        System.gc();
        Thread.yield();
    }

    public static void setSubScreen(int screenId) {
        // This overwrites the current sub-screen entry and does not push a new one. The new
        // sub-screen is entered with phase 0.
        ruleCommands[commandIndex] = screenId;
        enterSubScreen(screenId, 0);
        System.gc();
        Thread.yield();
    }

    public GameCanvas(){
        try {
            // Three slots of six bytes each are allocated before anything can load profiles into
            // them.
            GameLogic.profileRecords = new byte[3][6];
            random = new Random();
            setFullScreenMode(true);
            Display.getDisplay(GloftSNCH.instance).setCurrent(this);
            fonts = new Sprite[17];
            screenStack = new int[16];
            stringBytes = new byte[1][];
            stringEnds = new short[1][];
            initKeyBindings();
            detectPlatform();
            // resume creates the frame buffer and enters screen 0. It runs before the loop thread
            // starts, so the thread never sees an empty stack.
            resume();
            running = true;
            (new Thread(this)).start();
            musicPlayer = new MusicPlayer();
            musicPlayer.players = sounds;
            (new Thread(musicPlayer)).start();
            // Saved data loads only after the loop thread is running. Any exception during setup
            // is swallowed, so a failure here leaves the canvas half set up with no error shown.
            loadSavedData();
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
                rectPixels = new int[48400];
            }
        }catch (Throwable e1){

        }
    }

    private static void loadSavedData(){
        resourcesLoaded = false;
        try {
            boolean settingsLoaded = loadSettings();
            // A first run (no options saved yet) offers the lessons before the first game.
            offerLessons = !settingsLoaded;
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
            frameBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
            backBuffer = frameBuffer.getGraphics();
            stackTop = 0;
            screenStack[0] = 0;
            changeScreen(0, 0, false);
        }
        GloftSNCH.paused = false;
        canvasReady = true;
        repaint();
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
                       repaint();
                       // On screen 34 the repaint is only queued and the loop does not wait for it
                       // to finish.
                       if(screenStack[stackTop] != 34)
                            serviceRepaints();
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
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (aimGuideVisible && actors != null) {
            // keep the last four positions of the lead actor for its motion trail
            trailX[3] = trailX[2];
            trailY[3] = trailY[2];
            trailX[2] = trailX[1];
            trailY[2] = trailY[1];
            trailX[1] = trailX[0];
            trailY[1] = trailY[0];
            trailX[0] = (short) actors[0].screenX;
            trailY[0] = (short) actors[0].screenY;
            // Above this speed, the upper 16 bits of the speed are used as the trail's alpha. For
            // example, 0x00B00000 gives an alpha of 0xB0.
            if (trailEffect && actors[0].visible && actors[0].speed > 700000) {
                int alpha = actors[0].speed >> 16;
                setDrawColor(g, alpha << 24 | 0xffff00);
                g.fillArc(trailX[0] - 2, trailY[0] - 2, 4, 4, 0, 360);
                g.drawLine(trailX[0], trailY[0], trailX[2], trailY[2]);
                g.drawLine(trailX[0] + 2, trailY[0] + 2, trailX[2], trailY[2]);
                g.drawLine(trailX[0] - 2, trailY[0] - 2, trailX[2], trailY[2]);
                g.drawLine(trailX[0] + 2, trailY[0] - 2, trailX[2], trailY[2]);
                g.drawLine(trailX[0] - 2, trailY[0] + 2, trailX[2], trailY[2]);
                setDrawColor(g, alpha << 24 | 0xffff00);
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
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (actors != null) {
            // Actors are drawn from the last one to the first, so actors[0] is drawn on top.
            for (int i = actors.length - 1; i >= 0; i--) {
                if (actors[i] != null && actors[i].visible) {
                    actors[i].paint(g);
                }
            }
        }
        if (handCursor != null && handCursor.visible) {
            if (screenStack[stackTop] == 8 && ballInHand && !strongShot && controllerIds[activePlayer] == -1) {
                if (!pauseMenuOpen && (paintCount & 4) != 0) {
                    fonts[5].setPalette(0);
                    fonts[5].setSpacing(5);
                    String text = readStringEntry(323);
                    short[] lines = fonts[5].wrapText(text, 124, 300);
                    fonts[5].queueWrappedText(text, lines, 75 + offsetX, 180 + offsetY, 0, -1, 17);
                }
                int centerX = handCursor.screenX + 10;
                int centerY = handCursor.screenY + 8;
                // The arrow offset cycles from 0 to 4, changing once every four frames.
                int bounce = (paintCount >> 2) % 5;
                arrowSprite.drawFrame(g, 1, centerX, centerY - 14 - bounce, 0);
                arrowSprite.drawFrame(g, 2, centerX, centerY + 14 + bounce, 0);
                arrowSprite.drawFrame(g, 3, centerX - 14 - bounce, centerY, 0);
                arrowSprite.drawFrame(g, 4, centerX + 14 + bounce, centerY, 0);
            }
            handCursor.paint(g);
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (aimGuideVisible) {
            drawHud(g);
        }
        if (pocketViewEnabled && aimGuideVisible) {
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
        if (screenStack[stackTop] == 84) {
            releasePlayers();
            MusicPlayer.currentPlayer = -1;
        }
        if (offscreenImage == null) {
            offscreenImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
            offscreenGraphics = offscreenImage.getGraphics();
        }
        targetGraphics = g3;
        Graphics g = offscreenGraphics;
        // The draws without a Graphics (drawText, drawFrameBuffered: the scores' marker, the
        // venue's texts and price) go to this frame.
        Sprite.setTarget(g);
        // After showNotify, sound and input restart only after 30 painted frames, counted down
        // here.
        if (resumePending && --resumeDelay == 0) {
            resumePending = false;
            int screenId = screenStack[stackTop];
            if (89 == screenId || 74 == screenId) {
                pendingMusic = 3;
            }
            if (pendingMusic != -1 && !pauseMenuOpen) {
                playSound(pendingMusic, true);
                pendingMusic = -1;
            }
            lastKeyTime = -1L;
            keyReadIndex = keyWriteIndex;
            keyState = 0;
            prevKeys = 0;
            currentKey = 0;
            keyHoldTime = 0;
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
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                this.rendering = true;
                try {
                    updateTimer();
                    processInput(true);
                    changeScreen(screenStack[stackTop], 1, true);
                    // Screen 41 stops the frame before anything is drawn, and the off-screen image
                    // is not copied to the display; a code -1 or -2 is still released.
                    if (screenStack[stackTop] == 41) {
                        this.rendering = false;
                        if (lastKeyPressed == -1 || lastKeyPressed == -2) {
                            this.keyReleased(lastKeyPressed);
                            lastKeyPressed = 0;
                        }
                        return;
                    }
                } catch (Exception e) {

                }
                updatePulse();
                if (frameBuffer != null) {
                    if (playbackActive) {
                        g.setClip(5 + offsetX, 4 + offsetY, 141, 316);
                    }
                    g.drawImage(frameBuffer, bufferX, bufferY, 20);
                }
                try {
                    if (screenStack[stackTop] == 84) {
                        paintLoadingBar(g);
                    }
                } catch (Exception e) {
                }
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawWorld(g);
                if (GameLogic.splashActive) {
                    paintSplashTransition(g);
                }
                if (hudVisible) {
                    drawScores(g);
                }
                for (int i = 1; i >= 0; i--) {
                    if (portraitVisible[playerCharacters[i]]) {
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        characterSprites[playerCharacters[i]].drawFrame(g, portraitPoses[i], portraitPositions[i][0], portraitPositions[i][1], portraitFlags[i]);
                    }
                }
                if (GameLogic.overlayVisible) {
                    GameLogic.drawOverlay(g);
                }
                if (powerBarVisible[activePlayer]) {
                    int d;
                    // The button is revealed from the bottom, in proportion to meterPower in
                    // 14-bit fixed point. For example, with d = 40 and meterPower = 8192 (one
                    // half), n = 20, so the lower 20 rows are shown.
                    int n = (d = powerMeterSprite.getFrameHeight(0)) - (meterPower * d >> FP_SHIFT);
                    g.setClip(powerBarPositions[activePlayer][0], powerBarPositions[activePlayer][1] + n, 20, d - n);
                    powerMeterSprite.drawFrame(g, activePlayer, powerBarPositions[activePlayer][0], powerBarPositions[activePlayer][1], 0);
                }
                if (infoActive) {
                    GameLogic.drawInfo(backBuffer);
                }
                if (summaryVisible) {
                    paintSummary(backBuffer);
                }
                if (GameLogic.effectsVisible) {
                    GameLogic.drawEffects(g);
                }
                if (GameLogic.effectSprites != null) {
                    for (int i = 0; i < 4; i++) {
                        if (GameLogic.effectVisible[i]) {
                            GameLogic.effectSprites[i].drawFrame(g, GameLogic.effectFrames[i], GameLogic.effectPositions[i][0], GameLogic.effectPositions[i][1], GameLogic.effectFlags[i]);
                        }
                    }
                }
                if (ballOnIcon != null && hudVisible) {
                    drawIcon(activeTarget, targetIconPositions[activePlayer][0], targetIconPositions[activePlayer][1], g);
                    drawIcon(activeTarget, targetIconPositions[1 - activePlayer][0], targetIconPositions[1 - activePlayer][1], g);
                }
                if (nameVisible[0]) {
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    fonts[5].setPalette(1);
                    fonts[5].drawString(g, shownNames[0].toUpperCase(), namePositions[0][0], namePositions[0][1], 3);
                }
                if (nameVisible[1]) {
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    fonts[5].setPalette(1);
                    fonts[5].drawString(g, shownNames[1].toUpperCase(), namePositions[1][0], namePositions[1][1], 3);
                }
                if (playbackView) {
                    drawLetterbox(g);
                    if (pocketViewEnabled && aimGuideVisible) {
                        paintPocketView(g);
                    }
                }
                if (menuOverlay) {
                    drawItemList(g);
                }
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if (cueActor != null && cueActor.visible) {
                    cueActor.paint(g);
                }
                switch (screenStack[stackTop]) {
                    default:
                        break;
                    case 1:
                        drawPromptBox(g);
                        break;
                    case 9:
                        if (!ballInHand && !softKeyShown[1] && baseScreen != 56) {
                            fonts[5].setPalette(0);
                            fonts[5].drawString(g, readStringEntry(240), 120, 318, 33);
                        }
                        break;
                    case 16:
                        if (!pauseMenuOpen && (paintCount & 0x4) != 0) {
                            fonts[5].setSpacing(5);
                            String s3;
                            short[] array = fonts[5].wrapText(s3 = readStringEntry(241), 124, 300);
                            fonts[5].setPalette(0);
                            fonts[5].drawWrappedText(g, s3, array, 75 + offsetX, 180 + offsetY, 0, 3, 17);
                        }
                        break;
                    case 53:
                    case 196:
                        if ((paintCount & 0x4) != 0 && !isSlotEmpty(slotCursor)) {
                            fonts[5].setPalette(0);
                            fonts[5].drawString(g, new StringBuffer().append("Left: ").append(readStringEntry(196).toUpperCase()).toString(), findFieldValue(4, 4, 10), findFieldValue(5, 4, 10), 8);
                        }
                        break;
                    case 29:
                        drawMenuOptions(g);
                        break;
                    case 28:
                        paintTextBox(g);
                        break;
                    case 74:
                        drawTitle(g, 1);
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
                        drawBuyCues(g);
                        break;
                    case 79:
                        drawMyCues(g);
                        break;
                    case 80:
                        drawUpgrades(g);
                        break;
                    case 76:
                        drawCareerHub(g);
                        break;
                    case 81:
                        drawSlotGrid(g);
                        break;
                    case 35:
                        paintStakePanel(g);
                        break;
                    case 93:
                        requestRedraw(true);
                        paintCredits(g);
                        break;
                    case 52:
                        paintHighScoreTable(g);
                        break;
                    case 85:
                    case 86:
                        if (GameLogic.targetVisible) {
                            drawVenueSelect(g);
                            break;
                        }
                        break;
                }

                if (speechBubbleShown) {
                    // The speech bubble shows for 60 frames, then resets itself and clears the thought bubble.
                    drawSpeechBubble(speechBubbleFrame++, offsetX + 160, offsetY + 136, g);
                    if (speechBubbleFrame >= 60) {
                        speechBubbleFrame = 0;
                        speechBubbleShown = false;
                        bubbleShown = false;
                    }
                } else if (bubbleShown) {
                    drawThoughtBubble(thoughtBubbleFrame++, offsetX + 160, offsetY + 136, g);
                }
                if (null != overlayEffect) {
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    if ((overlayEffect.flags & 0x40000) == 0) {
                        if (!overlayEffect.isFinished()) {
                            overlayEffect.update();
                        }
                        overlayEffect.draw(g);
                    }
                }
                if (feedbackShown && !pauseMenuOpen) {
                    if ((bannerType == 147 || bannerType == 100) && null != finishEffect) {
                        if (!finishEffect.isFinished()) {
                            finishEffect.update();
                            finishEffect.draw(g);
                            // This is checked right after update, so screen 55 is pushed in the
                            // same frame the effect ends.
                            if (finishEffect.isFinished()) {
                                bannerType = 9;
                                messageShown = false;
                                pushScreen(55);
                            }
                        } else {
                            portraitPoses[activePlayer] = 0;
                            feedbackShown = false;
                            messageShown = false;
                        }
                    } else if (null != comboSprite) {
                        switch (bannerType) {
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
                            comboSprite.drawFrame(g, bannerType, 120, 140, 0);
                        } else {
                            comboSprite.drawFrame(g, bannerType, 120, 140, 0);
                            portraitPoses[activePlayer] = 0;
                            feedbackShown = false;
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
                if (clipEnabled) {
                    paintSpinPanel(g);
                }
                if (spinPanelShown) {
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    drawSpinPanel(g);
                }
                if (screenStack[stackTop] == 26) {
                    paintEightItemMenu(g);
                }
                if (screenStack[stackTop] == 91) {
                    paintOptionsMenu(g);
                }
                if (screenStack[stackTop] != 88) {
                    drawSoftKeys(g);
                }
                if (screenStack[stackTop] == 57) {
                    if (!introPending) {
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        if (!winAnimation.isFinished()) {
                            winAnimation.update();
                            winAnimation.draw(g);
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
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawSceneLayer(g, 9, 0, 0);
            showImage(9, false);
            final int n = findFieldValue(4, 9, 0);
            final int n2 = findFieldValue(5, 9, 0);
            final int n3 = findFieldValue(6, 9, 0);
            final int n4 = findFieldValue(7, 9, 0);
            g.setClip(n, n2, n3, n4);
            cardPanel.drawFrame(g, 0, -34, n2 + 110, 0);
            characterSprites[9].drawFrame(g, 4, -34, n2 + 110, 0);
            fonts[5].setPalette(1);
            fonts[5].setSpacing(5);
            fonts[5].drawText(readStringEntry(447 + textOffset), n + n3 - 10, n2 + 20, 24);
        }

    private void updateTimer() {
        ++paintCount;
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
    private static void updatePulse() {
        // This runs on even frames only. The bounds make pulseValue bounce between about 0 and 3.
        if(paintCount % 2 == 0){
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
            pausePressed = true;
            // Only music tracks 0 to 8 are remembered so they can be replayed on resume, and only
            // if no track is already waiting.
            if (pendingMusic == -1 && MusicPlayer.playing && MusicPlayer.currentPlayer <= 8) {
                pendingMusic = MusicPlayer.currentPlayer;
            }
            releasePlayers();
            releasePlayers();
            if (screenStack[stackTop] == 28) {
                if (dialogIndex != 143 && dialogIndex != 147 && dialogIndex != 141 && dialogIndex != 407 && dialogIndex != 149) {
                    if (selectedIndex != 1) {
                        setDialogChoice(1);
                        requestRedraw(true);
                    }
                } else if (selectedIndex != 0) {
                    setDialogChoice(1);
                    requestRedraw(true);
                }
            }
            // Key state is cleared so a key that was held while the canvas was hidden does not
            // stay pressed.
            lastKeyTime = -1L;
            keyState = 0;
            prevKeys =0;
            currentKey = 0;
            keyHoldTime = 0;
        }

    protected final void keyPressed(int keyCode) {
        GameLogic.onKeyPressed(keyCode);
        previousKeyMask = currentKey;
        currentKey = keyCodeToMask(keyCode);
        queueInput(currentKey, 1);
        // lastKeyTime holds the time of the last press or repeat. A release sets it back to -1 to
        // mean that no key is held. lastPressTime, the last press, times isNewPress's repeat and
        // isLetterDone's pause.
        lastPressTime = now;
        lastKeyTime = now;
        lastKeyPressed = keyCode;
        // A key that a tap sends is held until the finger lifts (pointerReleased).
        if (pointerDown) {
            lastHeldKey = keyCode;
        }
        if (recordKeys) {
            recordedKey = keyCode;
        }
    }

    protected final void keyRepeated(int keyCode) {
        lastKeyTime = now;
    }

    protected final void keyReleased(int keyCode) {
        queueInput(keyCodeToMask(keyCode), 0);
        lastKeyTime = -1L;
    }



    private static void resetRound() {
        setFakeTouchPressed();
        meterPower = 0;
        shotPower = 0;
        resetForNextTurn();
        closePocketView();
        cueTipDistance = 131072;
        shotReady = false;
        shotScreenPushed = false;
        for (int i = 0; i < actors.length; i++) {
            actors[i].setPocketed(false);
        }
        powerBarVisible[0] = false;
        powerBarVisible[1] = false;

        switch (mode) {
            case 1:
                setCueBall(cueBall);
                awaitingInput = false;
                activePlayer = 1;
                lastSide = 0;
                resetScreens(35);
                return;
            case 2:
            case 3:
                awaitingInput = false;
                // Player 1 starts when the CPU plays it. Otherwise player 0 starts with the
                // table shifted to offsetX 90 and every actor reset.
                if (controllerIds[1] != -1) {
                    activePlayer = 1;
                    lastSide = 0;
                } else {
                    phase = 0;
                    activePlayer = 0;
                    offsetX = 90;
                    for (Actor u = actorHead; u != null; u = u.next) {
                        u.reset();
                    }
                }
                cpuMode = true;
                resetScreens(3);
                return;
            case 4: {
                activePlayer = 0;
                lastSide = 1;
                // checked before the screen change
                boolean matchPending = GameLogic.pendingMatch != null;
                resetScreens(5);
                if (matchPending) {
                    GameLogic.state = 4;
                    activePlayer = 1;
                    canForceAi = false;
                    GameLogic.startMatch(challengeIndex);
                    return;
                }
                break;
            }
            case 5:
                resetScreens(56);
                break;
            default:
                break;
        }
    }

    /**
     * Judges the last shot. It returns true only when the balls potted were legal and were
     * scored. A foul, or a legal shot that potted nothing, returns false.
     */
    private static boolean judgeShot() {
        // Conditions 3 and 0 bypass all checks below.
        if (GameLogic.hasCondition(3)) {
            GameLogic.handleSpecialTurn();
            return true;
        } else if (GameLogic.hasCondition(0)) {
            GameLogic.handleFreeTurn();
            return true;
        }
        pottedCount = 0;
        firstBallHit = 0;

        flags = 0;
        for (int i = 0; i < pottedBalls.length; i++) {
            pottedBalls[i] = -1;      // -1 default marker
        }
        pendingPoints = 0;
        // Each collisionLog row pairs two entities, the moving one first. A row whose second entity
        // is a pocket (kind 2) counts its first entity's number as a potted ball. Otherwise the first ball
        // that the cue ball touches is firstBallHit, and only the first one counts.
        for (int i = 0; i < collisionCount; i++) {
            if (collisionLog[i][1].kind == 2) {
                pendingPoints += ballValue(collisionLog[i][0].number);
                pottedBalls[pottedCount] = collisionLog[i][0].number;
                pottedCount++;
            } else if (collisionLog[i][0].kind == 1 && collisionLog[i][0].number == 0 && collisionLog[i][1].kind == 1
                    && firstBallHit == 0) {
                firstBallHit = collisionLog[i][1].number;
            }
        }
        // count the entities still on the table
        activeCount = 0;
        for (int i = 1; i < actors.length; i++) {
            if (!actors[i].pocketed) {
                activeCount++;
            }
        }
        // Entity 0 being pocketed sets flag 0x40 on both penalty paths.
        if (jumpShot) {
            jumpShot = false;
            reportPenalty(420);
            if (actors[0].pocketed) {
                flags |= 0x40;
            }
            return false;

        } else if (actors[0].pocketed) {
            reportPenalty(421);
            flags |= 0x40;
            return false;
        } else if (firstBallHit == 0 && pottedCount == 0) {
            reportPenalty(419);

            return false;
        } else if (pottedCount > 0 && activeTarget > 15 && pottedBalls[0] != firstBallHit) {
            reportPenalty(434);
            return false;
        }
        // With no ball potted the method always returns false; so from here on pottedCount is at
        // least 1, and pottedBalls[pottedCount - 1] below is in range.
        if (pottedCount == 0) {
            if (isLegalFirstHit(firstBallHit, activeTarget)) {
                return false;
            } else {
                reportPenalty(435);
                return false;
            }
        } else {
            if (!isLegalFirstHit(firstBallHit, activeTarget)) {
                reportPenalty(435);
                return false;
            }
            if (activeTarget == 15) {
                // no colour (above 15) may be potted while the target is a red (15)
                for (int i = 0; i < pottedCount; i++) {
                    if (pottedBalls[i] > 15) {
                        reportPenalty(434);
                        return false;
                    }
                }
            } else if (pottedCount > 1) {
                // on any other target at most one ball may be potted
                reportPenalty(434);
                return false;
            }
        }
        // the pots are legal: they are scored and the turn goes on
        frameScores[activePlayer] = frameScores[activePlayer] + pendingPoints;
        // Only player 0's turns add to scoreTable column 1: one per ball potted, plus 25 to row 1.
        if (activePlayer == 0) {
            scoreTable[0][1] += pottedCount;
            scoreTable[1][1] += 25;
        }

        // No ball left besides the cue ball ends the round. Otherwise the target advances from the
        // last ball potted.
        if (activeCount == 0) {
            finishRound();
        } else {
            advanceTarget(pottedBalls[pottedCount - 1], false);
        }
        return true;
    }

    /**
     * On a tie, entity 21 being pocketed or moved from its start claims bit 21 and ends with flags
     * 0x40|2. Otherwise flag 8 marks the active player winning and 0x10 marks them losing.
     */
    private static void finishRound() {
        roundDone = true;
        if (frameScores[activePlayer] // score tied
                == frameScores[1 - activePlayer]) {
            enqueueMessage(readStringEntry(436), 0);     // tie
            if (actors[21].pocketed
                    || actors[21].posX != actors[21].startX
                    || actors[21].posY != actors[21].startY) {
                respotMask |= 1 << 21;
                respotPending = true;
                reverseMove = false;
            }
            flags |= 0x40;
            flags |= 2;
            return;
        } else if (frameScores[activePlayer] > frameScores[1 - activePlayer]) {
            flags |= 8;
            setSceneFocus(controllerIds[activePlayer]
                    == -1);
        } else {
            flags |= 0x10;
            setSceneFocus(controllerIds[activePlayer]
                    != -1);
        }
    }

    /**
     * @return true if ball may be the first ball hit while target is the ball on
     */
    private static boolean isLegalFirstHit(int ball, int target) {
        return !(target == 15 && ball > 15)
                && !(target != ball && target > 15 && target != 22)
                && !(ball <= 15 && target > 15);
    }

    /**
     * @return the points a ball is worth (the cue ball 4, the foul minimum)
     */
    private static int ballValue(int ball) {
        // Ball 0 (the cue ball) or below is worth 4, reds 1..15 are worth 1, colours 16..21 are worth 2..7,
        // and anything else, such as 22, is worth 0.
        if (ball <= 0) {
            return 4;
        }
        if (ball <= 15) {
            return 1;
        }
        switch (ball) {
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
     * @param type the text id of the foul (419-421, 434, 435)
     */
    private static void reportPenalty(int type) {
        // The penalty is at least 4, raised to the highest value among the target (only above 18
        // and not 22), the first ball hit and every ball potted, and it goes to the opponent. For
        // example, target 20 gives 6.
        flags |= 0x4000;
        if (activeTarget > 18 && activeTarget != 22) {
            penalty = ballValue(activeTarget);
        } else {
            penalty = 4;
        }
        if (ballValue(firstBallHit) > penalty) {
            penalty = ballValue(firstBallHit);
        }
        if (pottedBalls[0] != -1) {
            for (int i = 0; i < pottedCount; i++) {
                if (ballValue(pottedBalls[i]) > penalty) {
                    penalty = ballValue(pottedBalls[i]);
                }
            }
        }
        frameScores[1 - activePlayer] = frameScores[1 - activePlayer] + penalty;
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
     * Marks the colours potted for re-spotting (respotMask) when the shot scored nothing, while reds are left, or when
     * the target is 16.
     */
    private static void markColoursForRespot(boolean noScore) {
        redsLeft = 0;

        for (int i = 1; i < actors.length; i++) {
            if (!actors[i].pocketed
                    && actors[i].number <= 15) {
                redsLeft++;
            }
        }
        if (!noScore
                && redsLeft == 0
                && activeTarget != 16) {
            return;
        }
        for (int i = 0; i < pottedCount; i++) {
            if (pottedBalls[i] > 15) {
                respotMask |= 1 << pottedBalls[i];
            }
        }
        reverseMove = false;
        respotPending = true;
    }

    /**
     * While reds 1..15 remain, the target alternates: 15 (a red) after a colour and 22 (a colour) after
     * a red. Once none remain, 22 moves to 16 and each colour potted moves the target one
     * step up, 16 to 21. turnOver only resets to 15 or 16.
     */
    private static void advanceTarget(int lastPotted, boolean turnOver) {
        redsLeft = 0;
        for (int i = 1; i < actors.length; i++) {
            if (!actors[i].pocketed
                    && actors[i].number <= 15) {
                redsLeft++;
            }
        }
        // choose the next target
        if (turnOver) {
            if (redsLeft > 0) {
                activeTarget = 15;
            } else if (activeTarget <= 15
                    || activeTarget == 22) {
                activeTarget = 16;
            }
        } else {
            if (redsLeft > 0) {
                switch (lastPotted) {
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
                    switch (lastPotted) {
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
                            if (lastPotted > 0
                                    && lastPotted <= 15) {
                                activeTarget = 22;
                            }
                            break;
                    }
                }
            }
        }
    }

    private static void resetFrameState() {
        roundDone = false;
        centuryShown = false;
        maximumShown = false;
        // Room for 22 potted balls. judgeShot writes one slot per ball potted, so
        // collisionCount must stay within it.
        pottedBalls = new int[22];
        frameScores = new int[]{0, 0};
        // Starts with all 15 reds on the table and a red (15) as the target.
        redsLeft = 15;
        shownScore0 = frameScores[0];
        shownScore1 = frameScores[1];
        activeTarget = 15;
    }

    private static void paintAimGuide(Graphics g) {
        // Equivalent to aimGuideOn or mode 5 (lessons). drawAimLines also checks aimGuideOn for the overlay.
        if (aimGuideOn
                || !aimGuideOn
                && mode == 5) {
            Actor.clearLinks();
            applyCueStrike(cueBall.body, true);
            drawAimLines(g);
        }
    }

    private static void drawAimLines(Graphics g) {
        int boundX = 13;
        int boundY = 12;
        // guideLength starts at 34 and grows by the equipped cue's bonus: 34*bonus*3/100, so a bonus of 10
        // adds 10 (length 44); bonuses run 0 to 50.
        guideLength = 34;
        int cue = 0;
        // When gameType is 2, slot data is not read and cue 0's bonus is used, so selectedSlot may
        // still be -1 there.
        if (gameType != 2) {
            cue = slotData[selectedSlot][8];
        }
        // lengthen the guide lines by the equipped cue's bonus
        int cueBonus = GameLogic.shopTable[cue * 2 + 1];
        guideLength += (34 * cueBonus * 3) / 100;
        if (GameLogic.hasCondition(6)) {
            guideLength += 250;
        }
        // The aim is only re-simulated while the aim guide is visible, and then only when aimDirty is set
        // or when cueRaised asks for a traced path.
        if (aimGuideVisible
                && (aimDirty
                || cueRaised)) {
            computeAim();
        }
        if (aimGuideOn) {
            g.setClip(offsetX + boundX, offsetY + boundY, 125, 274);
            if (aimedBall != null) {
                // Distance in pixels from the cue ball to the contact marker, with the table
                // offset added back; -1 means no ball would be hit.
                hoverDist = (int) isqrt((long) ((contactX - cueBall.screenX + offsetX)
                        * (contactX - cueBall.screenX + offsetX)
                        + (contactY - cueBall.screenY + offsetY)
                        * (contactY - cueBall.screenY + offsetY)));
            } else {
                hoverDist = -1;
            }
            int h_marker_x = contactX + offsetX;
            int h_marker_y = contactY + offsetY;
            g.setColor(palette[0]);
            g.setClip(offsetX + boundX, offsetY + boundY, 125, 274);
            if (!cueRaised) {
                g.drawLine(
                        cueBall.screenX,
                        cueBall.screenY,
                        contactX + offsetX,
                        contactY + offsetY);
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
                        contactX + offsetX,
                        contactY + offsetY);

            }
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // Kinds 1, 8 and 16 are the contacts that get a fading aim line; kind 1 also has a hit
            // ball whose path is drawn.
            if (Actor.lastContact.kind == 1
                    || Actor.lastContact.kind == 8
                    || Actor.lastContact.kind == 16) {
                drawFadingLine(g,
                        palette[0],
                        contactX + offsetX,
                        contactY + offsetY,
                        aimEndX + offsetX,
                        aimEndY + offsetY);
                if (aimedBall != null) {
                    // direction the hit ball will take
                    int ballNumber = aimedBall.number;
                    if (aimGuideOn) {
                        drawFadingLine(g,
                                palette[ballNumber],
                                aimedBall.screenX,
                                aimedBall.screenY,
                                hitBallEndX + offsetX,
                                hitBallEndY + offsetY);
                    }
                }
                ghostBallSprite.drawFrame(g, 0, h_marker_x, h_marker_y, 0);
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
        if (cueRaised) {
            applyCueStrike(cueBall.body, false);
        } else {
            clearPath();
        }
        Actor.movingCount = 1;
        int nudgeX = 0, nudgeY = 0;
        int x2 = (cueBall.body.posX >> FP_SHIFT) + offsetX, y2 = (-cueBall.body.posY >> FP_SHIFT) + offsetY;
        pathLen = 0;
        pathXY[pathLen++] = x2;
        pathXY[pathLen++] = y2;
        aimedBall = null;
        // pathXY is filled two ints at a time and stops at 298 entries. With nCycle at 1 the loop
        // normally runs once; only a negative time from stepCollision retries, without counting as a
        // step.
        while ((Actor.movingCount != 0) && (hitTime < nCycle) && (pathLen < 298)) {

            x2 = (cueBall.body.posX >> FP_SHIFT) + offsetX;
            y2 = (-cueBall.body.posY >> FP_SHIFT) + offsetY;
            if (pathLen < 298) {
                pathXY[pathLen++] = x2;
                pathXY[pathLen++] = y2;
            }
            Actor.movingCount = 0;
            timeLimit = Actor.stepCollision(Actor.cueBall, timeLimit, true);
            // A negative result restarts the step with a fresh budget of 50 instead of ending the
            // trace.
            if (timeLimit < 0) {
                timeLimit = 50;
                continue;
            }
            if (Actor.lastContact.kind == 1) {
                aimedBall = Actor.lastHitBall;
                // End of the hit ball's guide line: its position pushed guideLength units along its new
                // direction, converted to pixels.
                hitBallEndX = aimedBall.posX + aimedBall.direction[0] * guideLength >> FP_SHIFT;
                hitBallEndY = -(aimedBall.posY + aimedBall.direction[1] * guideLength) >> FP_SHIFT;

                // One-pixel nudges place the marker on the side of the cue ball facing the hit
                // ball.
                nudgeX = 0;
                if (aimedBall.posX < cueBall.body.posX) {
                    nudgeX++;
                }
                if (Actor.lastHitBall.screenY < cueBall.screenY) {
                    nudgeY++;
                }
                if (Actor.lastHitBall.screenY > cueBall.screenY) {
                    nudgeY--;
                }
                if (aimedBall.posY < cueBall.body.posY
                        || aimedBall.posY >> FP_SHIFT == cueBall.body.posY >> FP_SHIFT) {
                    nudgeY++;
                }
            }
            // Any other contact ends the trace at once. Cushion-like kinds 8 and 16 set aimHitsCushion
            // instead.
            if ((Actor.lastContact.kind != 1)
                    && (Actor.lastContact.kind != 8)
                    && (Actor.lastContact.kind != 16)) {
                hitTime = nCycle;
            } else {
                aimHitsCushion = (Actor.lastContact.kind == 8)
                        || (Actor.lastContact.kind == 16);
            }
            hitTime++;
        }
        aimDirty = false;
        contactX = cueBall.body.posX >> FP_SHIFT;
        contactY = -cueBall.body.posY >> FP_SHIFT;
        contactX += nudgeX;
        contactY += nudgeY;

        Actor body = cueBall.body;
        // Above one unit of speed, the aim end is projected along the cue ball's direction.
        // Otherwise it collapses onto the contact point.
        if (body.speed > FP_ONE) {
            aimEndX = body.posX + body.direction[0] * guideLength >> FP_SHIFT;
            aimEndY = -(body.posY + body.direction[1] * guideLength) >> FP_SHIFT;
            return;
        }
        aimEndX = contactX;
        aimEndY = contactY;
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
            setDrawColor(g, c);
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
        collisionCount = 0;
        cueBall.body.sideSpin = 0;
        cueBall.body.topSpin = 0;
        setVectorXY(cueBall.body.spin, 0, 0);
        cueBall.body.liftDecay = 0;
        if (cueBall.body.speed != 0) {
            // A moving cue ball gets a fixed preview speed of 72*20480, so the aim does not depend
            // on the current shot power.
            cueBall.body.speed = 72 * 20480;
        }
    }

    static void showImage(int imgId, boolean checkLocked) {
        if (cardPanel != null) {
            cardPanel.dispose();
            cardPanel = null;
        }
        cardPanel = new Sprite();
        // With checkLocked, image 10 is shown until imgId's character is unlocked.
        if (checkLocked && !isCharacterUnlocked(imgId)) {
            cardPanel.load(portraitData[10], 0);
            return;
        }
        cardPanel.load(portraitData[imgId], 0);
    }

    static void layoutVenues() {
        // Levels up to maxUnlocked are shown as open. Levels above, up to 4, show as locked, with
        // state 2 for the selected one. Cell 11 and the three buttons switch when the selection is
        // locked.
        for (int i = 0; i <= maxUnlocked; i++) {
            if (i != GameLogic.selectedLevel) {
                patchField(2, 19, i, 1);
                patchField(1, 19, i, 1);
            } else {
                patchField(2, 19, GameLogic.selectedLevel, 0);
            }
        }
        for (int i = maxUnlocked + 1; i < 5; i++) {
            if (i != GameLogic.selectedLevel) {
                patchField(2, 19, i, 1);
                patchField(1, 19, i, 0);
            } else {
                patchField(2, 19, GameLogic.selectedLevel, 1);
                patchField(1, 19, i, 2);
            }
        }
        if (GameLogic.selectedLevel > maxUnlocked) {
            patchField(1, 19, 11, 20);
            for (int i = 0; i < 3; i++) {
                patchField(8, 19, i, 0);
            }
        } else {
            patchField(1, 19, 11, 11);
            for (int i = 0; i < 3; i++) {
                patchField(8, 19, i, 1);
            }
        }
    }

    private static void drawVenueSelect(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, 19, 0, 0);
        int tgtX = findFieldValue(4, 19, 100 + GameLogic.selectedLevel);
        int tgtY = findFieldValue(5, 19, 100 + GameLogic.selectedLevel);
        if (GameLogic.selectedLevel <= maxUnlocked) {
            fonts[7].drawFrame(g, 1, tgtX, tgtY, 0);
        }
        // crosshair around the venue; nothing advances tickCount, so it never pulses (pulseSize stays 0)
        if (tickCount - lastPulseTick >= 3) {
            lastPulseTick = tickCount;
            pulseSize += pulseSizeStep;
            if (pulseSize > 30) {
                pulseSizeStep = -2;
            } else if (pulseSize < 28) {
                pulseSizeStep = 2;
            }
        }
        g.setColor(0x21, 0x9c, 0x18);
        int ds = 1 + (pulseSize >> 1);
        g.drawArc(tgtX - ds, tgtY - ds, pulseSize, pulseSize, 0, 360);
        g.drawLine(tgtX + ds - 10, tgtY, tgtX + ds + 10, tgtY);
        g.drawLine(tgtX, tgtY + ds - 10, tgtX, tgtY + ds + 10);
        g.drawLine(tgtX - ds - 10, tgtY, tgtX - ds + 10, tgtY);
        g.drawLine(tgtX, tgtY - ds - 10, tgtX, tgtY - ds + 10);

        int nameX = findFieldValue(4, 19, 10);
        int nameY = findFieldValue(5, 19, 10);
        if (maxUnlocked >= GameLogic.selectedLevel) {
            fonts[4].setPalette(0);
            venueCards[GameLogic.selectedLevel].drawFrame(g, 0, 0, 224, 0);
            fonts[4].drawText(readStringEntry(178 + GameLogic.selectedLevel), nameX, nameY, Graphics.HCENTER | Graphics.VCENTER);

            String priceText;
            fonts[5].setPalette(1);
            int tpsX, tpsY;

            tpsX = findFieldValue(4, 19, 0);
            tpsY = findFieldValue(5, 19, 0);
            fonts[5].drawText(readStringEntry(171 + GameLogic.selectedLevel), tpsX, tpsY, Graphics.TOP | Graphics.RIGHT);
            if (noPrice) {
                priceText = readStringEntry(176);
            } else {
                // Price comes from column 0 of venueTable for the venue. noPrice shows a text entry
                // instead and hides the profile's cash below.
                priceText = "$" + venueTable[GameLogic.selectedLevel][0];
            }
            tpsX = findFieldValue(4, 19, 1);
            tpsY = findFieldValue(5, 19, 1);
            fonts[5].drawText(priceText, tpsX, tpsY, Graphics.TOP | Graphics.RIGHT);
            tpsX = findFieldValue(4, 19, 2);
            tpsY = findFieldValue(5, 19, 2);
            fonts[5].drawText(readStringEntry(184 + GameLogic.selectedLevel), tpsX, tpsY, Graphics.TOP | Graphics.RIGHT);
        } else {
            fonts[4].setPalette(2);
            fonts[4].drawText(readStringEntry(410), nameX, nameY, Graphics.HCENTER | Graphics.VCENTER);
            fonts[5].setPalette(0);
            fonts[5].drawWrappedText(g, readStringEntry(labelIndex), dialogGlyphs, lockedTextX + (lockedTextWidth >> 1), lockedTextY + (lockedTextHeight >> 1), 0, -1, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (!noPrice) {
            int px = findFieldValue(4, 19, 30);
            int py = findFieldValue(5, 19, 30);
            int cash = slotData[selectedSlot][3];
            fonts[5].setPalette(2);
            fonts[5].drawText(readStringEntry(393), px, py, Graphics.TOP | Graphics.RIGHT);
            fonts[5].drawText("$" + cash, px, py + fonts[5].getHeight(), Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void paintSummary(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, 5, 0, 0);
        int circleX = findFieldValue(4, 6, 0);
        int circleY = findFieldValue(5, 6, 0);
        cardPanel.drawFrame(g, 0, circleX, circleY, 0);
        if (isCharacterUnlocked(selectedIndex)) {
            characterSprites[selectedIndex].drawFrame(g, 4, circleX, circleY, 0);
        }
        int infoX = findFieldValue(4, 6, 1);
        int infoY = findFieldValue(5, 6, 1);
        drawSceneLayer(g, 6, 0, 0);//border
        drawSceneLayer(g, 7, infoX, infoY);


        int dX, dY;
        dX = infoX + findFieldValue(4, 7, 0);
        dY = infoY + findFieldValue(5, 7, 0);
        // characterStats columns are drawn in the order 1, 0, 2 to match label cells 0, 1, 2 of layer
        // 7.
        GameLogic.drawNumber(dX, dY, GameLogic.characterStats[selectedIndex][1]);

        dX = infoX + findFieldValue(4, 7, 1);
        dY = infoY + findFieldValue(5, 7, 1);
        GameLogic.drawNumber(dX, dY, GameLogic.characterStats[selectedIndex][0]);

        dX = infoX + findFieldValue(4, 7, 2);
        dY = infoY + findFieldValue(5, 7, 2);
        GameLogic.drawNumber(dX, dY, GameLogic.characterStats[selectedIndex][2]);

        dX = findFieldValue(4, 6, 2);
        dY = findFieldValue(5, 6, 2);
        String nameStr = readStringEntry(378 + selectedIndex).toUpperCase();
        fonts[4].drawString(g, nameStr, dX, dY, Graphics.HCENTER | Graphics.VCENTER);
    }



    private static void drawThoughtBubble(int frame, int hintX, int hintY, Graphics g) {
        g.setColor(0xCCF2BD);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        if (bubbleStage == 0) {
            // the bubble grows with the frame
            switch (frame) {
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

        if (bubbleStage == 1) {
            g.setColor(0xCCF2BD);
            g.fillArc(hintX - 50, hintY - 10, 55, 40, 0, 360);
            g.fillArc(hintX - 5, hintY + 25, 10, 8, 0, 360);
            g.fillArc(hintX + 10, hintY + 30, 5, 4, 0, 360);

            g.setColor(0);
            // The number of dots runs 1 to 3, repeating every three frames. For example, frame 4
            // gives 4 % 3 + 1 = 2 dots.
            for (int i = 0; i <= (frame % 3); i++)
                g.fillArc(hintX - 31 + (i * 8), hintY + 10, 4, 4, 0, 360);

        } else if (bubbleStage == 2) {
            g.setColor(0xCCF2BD);
            g.fillArc(hintX - 50, hintY - 10, 55, 40, 0, 360);
            g.fillArc(hintX - 5, hintY + 25, 10, 8, 0, 360);
            g.fillArc(hintX + 10, hintY + 30, 5, 4, 0, 360);
            thoughtSprite.drawFrame(g, 0, hintX - 30, hintY - 5, 0);
        }
    }

    private static void drawSpeechBubble(int frame, int x, int y, Graphics g) {
        g.setColor(0xCCF2BD);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        // Frames 2 and 3 fall through to draw all three circles, as in drawThoughtBubble. Any other
        // frame outside 0..3 also draws the full set, through default.
        switch (frame) {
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

        fonts[5].setPalette(2);
        fonts[5].drawText(bubbleText, x - 55 + 35, y - 25 + 25, 3);
    }

    private static void drawIcon(int code, int x, int y, Graphics g) {
        g.setClip(x, y, 26, 26);
        int frame = 0;

        if (code == 22) {
            anyColourIcon.drawFrame(g, 0, x, y, 0);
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
            ballOnIcon.setPalette(frame);
            ballOnIcon.drawFrame(g, 0, x, y, 0);
        } catch (Exception e) {}
    }

    // letterbox bars for play screens
    private static void drawLetterbox(Graphics g) {
        g.setColor(0x000000);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // top bar
        g.fillRect(0, 0, SCREEN_WIDTH, 92);
        // bottom bar
        g.fillRect(0, SCREEN_HEIGHT - 93, SCREEN_WIDTH, 93);
    }

    private static void drawItemList(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, 2, 0, 0);

        int titleX = findFieldValue(4, 2, 1), titleY = findFieldValue(5, 2, 1);
        fonts[6].drawString(g, GameLogic.listTitle, titleX, titleY, 0);

        // listItems holds pairs, so only the even indices i are read as item codes and the row
        // count is half the length.
        int rowCount = GameLogic.listItems.length >> 1;
        // This is how far the view can scroll before rows must wrap. It is negative when the list
        // holds fewer than 8 rows.
        int maxScroll = (rowCount - 8);
        int scrollPx = 23 * baseOffset;
        int i = 0;
        for (int j = 0; j < rowCount; j++, i += 2) {
            int arrowFrame;
            int highlight;
            int bgFrame;
            if (j == GameLogic.menuRow) {
                arrowFrame = 0;
                highlight = 1;
                bgFrame = 12;
            } else {
                highlight = 0;
                if (GameLogic.listItems[i] != 134) {
                    bgFrame = 9;
                    arrowFrame = 1;
                } else {
                    bgFrame = 24;
                    arrowFrame = 0;
                }
            }

            if (GameLogic.listItems[i] == 134) patchField(15, 3, 0, 5);
            else patchField(15, 3, 0, 4);

            if (!lessonBallFound && GameLogic.listItems[i] == 134 && (paintCount & 4) != 0) patchField(2, 3, 20, 1);
            else patchField(2, 3, 20, 0);

            patchField(2, 3, 10, highlight);

            patchField(1, 3, 0, bgFrame);
            patchField(9, 3, 0, GameLogic.listItems[i]);
            patchField(3, 3, 0, arrowFrame);

            int rowY = pendingPoints + j * 23 - scrollPx;
            // Only the 8 rows starting at baseOffset are drawn in place. For example, with
            // baseOffset 2 the visible rows are 2 through 9.
            if (j < 8 + baseOffset && j >= baseOffset)
                drawSceneLayer(g, 3, penalty, rowY);
            // rows wrapped around to the bottom of the list
            if (baseOffset > maxScroll && j < (baseOffset - maxScroll))
                drawSceneLayer(g, 3, penalty, rowY + (rowCount * 23));
        }
    }

    private static void setupHelpMenu(int id) {
        menuId = id;
        if (GameLogic.state == 8) {
            menuItemCount = 3;
            patchField(1, 8, 21, 25 + 1);
            return;
        }
        setCycleLength(162, 2 + 1, 0, 0);
        patchField(1, 8, 21, 0);
    }

    private static int stepMenuChoice(boolean locked) {
        int step;
        if ((step = compareAxis(keyBindings[2], keyBindings[3])) != 0) {
            if (cyclic) {
                // Adding menuItemCount before the modulo keeps the result non-negative when step is
                // -1, since Java's % keeps the sign of the dividend. menuItemCount must be non-zero
                // here or the division throws.
                choiceIndex = (choiceIndex + step + menuItemCount) % menuItemCount;
            } else if (!locked) {
                choiceIndex = (choiceIndex + step + menuItemCount) % menuItemCount;
            }
        }
        return step;
    }

    private static void setCycleLength(int labelId, int count, int left, int top) {
        // A non-positive count is ignored, which leaves menuItemCount unchanged and keeps the modulo
        // in stepMenuChoice from dividing by zero.
        if (count <= 0) {
            return;
        }
        cyclic = true;
        menuItemCount = count;
    }

    private static void drawMenuOptions(Graphics g) {
        if (GameLogic.state == 8) {
            patchField(2, 8, 20, 0);
            patchField(12, 8, 0, 1);
        } else {
            patchField(2, 8, 20, 1);
            patchField(12, 8, 0, 0);
        }

        // Row i's mark (id i) shows on the chosen row only. Ids 20 and 21 are the panel and the title
        // bar set above, so the other lists' pointer ids (labelOffset + i) are not used here.
        for (int i = 0; i < 4; i++) {
            if (i == choiceIndex) {
                patchField(3, 8, i, 0);
                patchField(1, 8, i, 17);
                patchField(2, 8, i, 1);
            } else {
                patchField(3, 8, i, 1);
                patchField(1, 8, i, 16);
                patchField(2, 8, i, 0);
            }
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, 8, 0, 0);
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

        if ((step = compareAxis(keyBindings[4], keyBindings[5])) != 0 && count > 0) {
            // A row with no bits set for the current index has no cell to move to.
            rowOffset = (rowOffset + step + count) % count;
            dirty2 = true;
        }

        if ((step = compareAxis(keyBindings[2], keyBindings[3])) != 0) {
            dirty2 = true;
            // Moving between slots in cyclic mode resets the cursor to the first cell of the new
            // row.
            if (cyclic) {
                rowOffset = 0;
                selectedIndex = (selectedIndex + step + menuItemCount) % menuItemCount;
            } else if (!enabled) {
                // The selection flag follows the index, so exactly one slot stays marked when
                // exactly one was marked before.
                slotSelected[selectedIndex] = false;
                selectedIndex = (selectedIndex + step + menuItemCount) % menuItemCount;
                slotSelected[selectedIndex] = true;
            }
        }

        gridCursor.setAnimation(0);
        gridCursor.update();
        if (dirty2) {
            System.currentTimeMillis();
            dirty2 = false;
        }
    }

    private static void drawSlotGrid(Graphics g) {
        for (int i = 0; i < 3; i++) {
            if (i == selectedIndex) {
                patchField(3, 23, i, 0);
                patchField(1, 23, i, 12);
                patchField(2, 23, labelOffset + i, 1);
            } else {
                patchField(3, 23, i, 1);
                patchField(1, 23, i, 9);
                patchField(2, 23, labelOffset + i, 0);
            }
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, 23, 0, 0);

        int gx = 0;
        for (int col = 0; col < 3; col++) {
            gx = findFieldValue(4, 23, col);
            int gy = findFieldValue(5, 23, col);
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
        int gridY = findFieldValue(5, 23, selectedIndex);
        gridCursor.setAnimation(0);
        gridCursor.setPosition(gx + 22 * rowOffset, gridY);
        gridCursor.draw(g);

        int readX = findFieldValue(4, 23, 10 + selectedIndex);
        int readY = findFieldValue(5, 23, 10 + selectedIndex);
        fonts[5].setPalette(2);
        // String entries start at 210, with 10 per slot index. For example, index 1 at rowOffset 3
        // reads entry 223.
        fonts[5].drawString(g, readStringEntry(210 + selectedIndex * 10 + rowOffset), readX, readY, 1);
    }

    static void clearSlotSelection() {
        for (int i = 0; i < 3; i++) {
            slotIndices[i] = -1;
            slotSelected[i] = false;
        }
    }

    private static void drawSoftKeyIcons(Graphics g) {
        int icon = -1;
        // Both flags together pick icon 3, and otherwise the flag that is set picks icon 1 or 2.
        // Nothing is drawn when neither flag is set.
        if (softKeyShown[0] && softKeyShown[1]) icon = 3;
        else if (softKeyShown[0]) icon = 1;
        else if (softKeyShown[1]) icon = 2;
        if (fonts != null && fonts[1] != null && icon != -1)
            fonts[1].drawFrame(g, icon, 0, 300, 0);
    }

    private static void drawSoftKeys(Graphics g) {
        int type = 0;
        switch (screenStack[stackTop]) {
            case 28: {
                boolean match = false;
                switch (dialogOpener) {
                    case 76: case 78: case 79: case 80: case 196:
                        match = true;
                        break;
                    default:
                        break;
                }
                // Code 28 falls into the type-1 group only when dialogOpener is one of the listed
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

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int offset = 10;
        // A right-hand entry of 345 is drawn closer to the right edge.
        if (softKeyLabels[1] == 345) offset = 3;

        if (GameLogic.state == 8 && type == 0) {
            if (softKeyShown[0]) {
                fonts[5].setPalette(1);
                fonts[5].drawString(g, readStringEntry(softKeyLabels[0]), 0, SCREEN_HEIGHT, 36);
            }
            if (softKeyShown[1]) {
                fonts[5].setPalette(1);
                fonts[5].drawString(g, readStringEntry(softKeyLabels[1]), SCREEN_WIDTH, SCREEN_HEIGHT, 40);
            }
        } else {
            if (activeScreen != 34)
                drawSoftKeyIcons(g);
            if (softKeyShown[0])
                fonts[8].drawString(g, readStringEntry(softKeyLabels[0]), 10, 318, 36);
            if (softKeyShown[1])
                fonts[8].drawString(g, readStringEntry(softKeyLabels[1]), SCREEN_WIDTH - offset, 318, 40);
        }
    }

    static void drawMessage(Graphics g) {
        fonts[4].setPalette(1);
        fonts[4].drawWrappedText(g, messageText, messageGlyphs, messageX, messageY, messageTopLine, 4, 3);
    }

    private static void drawTriangleOverlay(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        if (canScrollUp) patchField(2, messageLayer, 200, 1);
        else patchField(2, messageLayer, 200, 0);

        if (canScrollDown) patchField(2, messageLayer, 201, 1);
        else patchField(2, messageLayer, 201, 0);

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, messageLayer, 0, 0);

        if (messageLayer == 26) {
            g.setColor(0xCCF2BD);
            g.fillTriangle(tailX[0], tailY[0], tailX[1], tailY[1],
                    tailX[2], tailY[2]);
            g.setColor(0, 0, 0);
            for (int j = 0; j < 7; j++)
                g.drawLine(tailX[j], tailY[j], tailX[j + 1], tailY[j + 1]);
        }
    }

    private static void loadStringTable(int index, byte[] src, byte[] table) {
        stringBytes[index] = src;
        if (table != null) {
            // The table's first two bytes give the entry count, little-endian. Each entry after
            // them is a 16-bit little-endian end offset, so the table must be at least 2 + 2*count
            // bytes long.
            int count = (table[0] & 255) | ((table[1] & 255) << 8);
            stringEnds[index] = new short[count];
            for (int k = 0; k < count; k++)
                stringEnds[index][k] = (short)((table[k*2 + 2] & 255) + ((table[k*2 + 3] & 255) << 8));
        } else {
            buildStringIndex(index);
        }
    }

    // Records the end of every zero-terminated entry; bytes 1 and 2 escape the following byte.
    private static void buildStringIndex(int index) {
        int len = stringBytes[index].length;
        int count = 0;
        for (int i = 0; i < len; i++) {
            byte b = stringBytes[index][i];
            // The byte after an escape is skipped, so a zero that follows a 1 or 2 is data and not
            // a terminator. Both passes must skip the same way, or j would overrun the array sized
            // by the first pass.
            if (b == 1 || b == 2) i++;
            else if (b == 0) count++;
        }
        stringEnds[index] = new short[count];
        int j = 0;
        for (int i = 0; i < len; i++) {
            byte b = stringBytes[index][i];
            if (b == 1 || b == 2) i++;
            else if (b == 0) stringEnds[index][j++] = (short) (i + 1);
        }
    }

    static String readStringEntry(int index) {
        if (stringBytes[0] != null && index >= 0 && index < stringEnds[0].length) {
            // Offsets in stringEnds[0] point one past each entry's zero terminator, so entry n
            // spans from the previous end up to its own end minus one. For example, with ends {4,
            // 9}, entry 1 is bytes 4..7, which is 4 bytes.
            int start = index == 0 ? 0 : stringEnds[0][index - 1] & 0xffff;
            int length;
            // An entry holding only its terminator yields null rather than an empty string, so
            // callers that draw the result get null for an empty entry.
            if ((length = (stringEnds[0][index] & 0xffff) - start - 1) == 0) {
                return null;
            }
            byte[] bytes = new byte[length];
            System.arraycopy(stringBytes[0], start, bytes, 0, length);
            return new String(bytes);
        }
        // A missing table or an out-of-range index falls back to a single space instead of null or
        // an exception.
        return new String(" ");
    }

    private static void updateToggleState() {
        if (soundChoice) {
            patchField(1, 0, 0, 12);
            patchField(1, 0, 1, 9);
            patchField(2, 0, 10, 1);
            patchField(2, 0, 11, 0);
            patchField(3, 0, 0, 0);
            patchField(3, 0, 1, 1);
            return;
        }
        patchField(1, 0, 0, 9);
        patchField(1, 0, 1, 12);
        patchField(2, 0, 10, 0);
        patchField(2, 0, 11, 1);
        patchField(3, 0, 0, 1);
        patchField(3, 0, 1, 0);
    }

    private static void handleToggleInput() {
        // This fires only on the frame a key goes down, not while it is held.
        if ((keyState & ~prevKeys & (keyBindings[3] | keyBindings[2])) != 0) {
            soundChoice = !soundChoice;
            updateToggleState();
        }
        if ((keyState & ~prevKeys & keyBindings[6]) != 0) {
            replaceScreen(74);
        }
    }

    private static void drawPromptBox(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, 0, 0, 0);
        fonts[4].setPalette(1);
        fonts[4].drawWrappedText(g, dialogText, dialogGlyphs, dialogTextX, dialogTextY, 0, -1, 3);
    }

    private static void updateTitle() {
        // Any newly pressed key leaves this screen.
        if ((keyState & ~prevKeys) != 0) {
            GameLogic.acknowledge();
            replaceScreen(89);
        }
    }

    private static void drawTitle(Graphics g, int index) {
        patchField(8, index, 0, (paintCount & 4) == 0 ? 0 : 1);
        spinMarkerSprite.drawFrame(g, 0, 0, 0, 0);
        drawSceneLayer(g, index, 0, 0);
    }

    private static void updateShopTabs() {
        if (GameLogic.isKeyPressed(keyBindings[3])) {
            tabIndex++;
            // Two tabs wrap around, so index 1 plus one returns to 0.
            tabIndex %= 2;
        }

        if (GameLogic.isKeyPressed(keyBindings[2])) {
            tabIndex--;
            if (tabIndex < 0) tabIndex = 2 - 1;
        }

        if (GameLogic.isKeyPressed(keyBindings[7])) {
            // The resume flag is cleared on both paths, so a pending resume is used at most once.
            if (GameLogic.resumePending) GameLogic.resumeGame();
            else replaceScreen(76);
            GameLogic.resumePending = false;
            return;
        }

        if (GameLogic.isKeyPressed(keyBindings[6])) {
            if (tabIndex == 0) replaceScreen(78);
            else if (tabIndex == 1) replaceScreen(79);
            return;
        }
    }

    private static void drawTabs(Graphics g) {
        for (int i = 0; i < 2; i++) {
            if (i == tabIndex) {
                patchField(3, 27, i, 0);
                patchField(1, 27, i, 12);
                patchField(2, 27, labelOffset + i, 1);
            } else {
                patchField(3, 27, i, 1);
                patchField(1, 27, i, 9);
                patchField(2, 27, labelOffset + i, 0);
            }
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, 27, 0, 0);
    }

    private static void updateCareerHub() {
        if (awaitingConfirm) {
            awaitingConfirm = false;
            // A confirmation being answered restores the pointer position before this frame's keys
            // are handled.
            setSoftKeys(345, 340);
        }

        if (GameLogic.isKeyPressed(keyBindings[3])) {
            selectedIndex++;
            selectedIndex %= 2;
        } else if (GameLogic.isKeyPressed(keyBindings[2])) {
            selectedIndex--;
            if (selectedIndex < 0) selectedIndex = 2 - 1;
        } else if (GameLogic.isKeyPressed(keyBindings[6])) {
            if (selectedIndex == 0) {
                // A career match: the opponent is picked (32 for player 1), then 33 loads the
                // venue select (86), whose card before the match (60) loads the frame's
                // resources on the way to the stake (35).
                activePlayer = 1;
                resetScreens(32);
            } else if (selectedIndex == 1) {
                markMenuDone();
                replaceScreen(77);
            }
        } else if (GameLogic.isKeyPressed(keyBindings[7])) {
            awaitingConfirm = true;
            dialogIndex = 144;
            dialogText = readStringEntry(144);
            dialogOpener = screenStack[stackTop];
            pushScreen(28);
        }
    }

    private static void drawCareerHub(Graphics g) {
        for (int i = 0; i < 2; i++) {
            if (i == selectedIndex) {
                patchField(3, 32, i, 0);
                patchField(1, 32, i, 12);
                patchField(2, 32, labelOffset + i, 1);
            } else {
                patchField(3, 32, i, 1);
                patchField(1, 32, i, 9);
                patchField(2, 32, labelOffset + i, 0);
            }
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, 32, 0, 0);
    }

    private static void updateMyCues() {
        menuId = 5 * 205;
        if (GameLogic.selectedCue != slotData[selectedSlot][8]) {
            setSoftKeys(338, 339);
        } else {
            setSoftKeys(338, -1);
        }

        // This cell shows the forward arrow only while the next owned cue differs from the chosen
        // one. The same holds for the backward arrow below.
        patchField(2, 33, 201, (GameLogic.selectedCue != GameLogic.nextOwnedCue()) ? 1 : 0);
        patchField(2, 33, 200, (GameLogic.selectedCue == GameLogic.previousOwnedCue()) ? 0 : 1);

        if (GameLogic.isKeyPressed(keyBindings[23])) {
            GameLogic.returnScreen = 79;
            GameLogic.infoCue = GameLogic.selectedCue;
            replaceScreen(90);
        } else if (GameLogic.isKeyPressed(keyBindings[7])) {
            GameLogic.leaveShop();
        } else if (GameLogic.isKeyPressed(keyBindings[3])) {
            if (GameLogic.selectedCue != GameLogic.nextOwnedCue()) {
                setSoftKeys(338, 339);
                GameLogic.selectedCue = GameLogic.nextOwnedCue();
            }
        } else if (GameLogic.isKeyPressed(keyBindings[2])) {
            if (GameLogic.selectedCue != GameLogic.previousOwnedCue()) {
                setSoftKeys(338, 339);
                GameLogic.selectedCue = GameLogic.previousOwnedCue();
            }
        } else if (GameLogic.selectedCue != slotData[selectedSlot][8] && GameLogic.isKeyPressed(keyBindings[6])) {
            dialogIndex = 106;
            dialogText = readStringEntry(106);
            dialogOpener = screenStack[stackTop];
            replaceScreen(28);
        } else if (GameLogic.isKeyPressed(1)) {
            replaceScreen(80);
        }
    }

    private static void drawMyCues(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, 33, 0, 0);

        int gx = findFieldValue(4, 33, 1);
        int gy = findFieldValue(5, 33, 1);

        GameLogic.icons.drawFrame(g, GameLogic.selectedCue, gx, gy, 0);
        // The state overlay frames start at 6, after the base character frames.
        GameLogic.icons.drawFrame(g, 6 + GameLogic.tipLevels[selectedSlot][GameLogic.selectedCue], gx, gy, 0);

        gx = findFieldValue(4, 33, 0);
        gy = findFieldValue(5, 33, 0);

        fonts[4].setPalette(0);
        fonts[4].drawString(g, readStringEntry(109 + GameLogic.selectedCue), gx, gy, 3);

        gx = findFieldValue(4, 33, 10);
        gy = findFieldValue(5, 33, 10);

        fonts[4].setPalette(1);
        // The stats are stored in pairs per character, and the odd entry is shown as a bonus.
        fonts[4].drawString(g, (new StringBuffer()).append("+").append(GameLogic.shopTable[GameLogic.selectedCue * 2 + 1]).toString(), gx, gy, 8);

        gx = findFieldValue(4, 33, 12);
        gy = findFieldValue(5, 33, 12);

        if ((paintCount & 4) != 0)
            fonts[4].drawString(g, readStringEntry(402), gx, gy, 8);
    }





    private static void updateUpgrades() {
        menuId = 1025;
        int money;
        // Items cost at least 20, and picking the item already in this slot has no effect, so the
        // confirm pointer only shows when both checks pass.
        if ((money = slotData[selectedSlot][3]) >= 20 && GameLogic.selectedTip != GameLogic.tipLevels[selectedSlot][GameLogic.selectedCue]) {
            setSoftKeys(338, 339);
        } else {
            setSoftKeys(338, -1);
        }
        if (GameLogic.isKeyPressed(keyBindings[7])) {
            replaceScreen(79);
            return;
        }
        if (GameLogic.isKeyPressed(keyBindings[3])) {
            if (GameLogic.selectedTip != GameLogic.nextTip(GameLogic.selectedTip)) {
                GameLogic.selectedTip = GameLogic.nextTip(GameLogic.selectedTip);
                GameLogic.updateOpenTips(GameLogic.selectedTip);
            }
        } else if (GameLogic.isKeyPressed(keyBindings[2])) {
            if (GameLogic.selectedTip != GameLogic.previousTip(GameLogic.selectedTip)) {
                GameLogic.selectedTip = GameLogic.previousTip(GameLogic.selectedTip);
                GameLogic.updateOpenTips(GameLogic.selectedTip);
            }
        } else if (GameLogic.isKeyPressed(keyBindings[6]) && money >= 20 && GameLogic.selectedTip != GameLogic.tipLevels[selectedSlot][GameLogic.selectedCue]) {
            dialogIndex = 107;
            dialogText = readStringEntry(dialogIndex);
            dialogOpener = screenStack[stackTop];
            replaceScreen(28);
        }
        int lastEnabled = 0;
        for (int i = 0; i < 5; i++) {
            // Only the visible row under the cursor is drawn fully opaque (255); the other rows
            // are dimmed to 100.
            patchField(14, 39, i, i == GameLogic.selectedTip - GameLogic.listTop ? 255 : 100);
            if (GameLogic.unlocked[i]) {
                lastEnabled = i;
            }
        }
        // scroll arrows
        if (lastEnabled != GameLogic.selectedTip - GameLogic.listTop) {
            patchField(2, 39, 201, 1);
        } else {
            patchField(2, 39, 201, 0);
        }
        if (GameLogic.selectedTip == 0) {
            patchField(2, 39, 200, 0);
            return;
        }
        patchField(2, 39, 200, 1);
    }

    private static void drawUpgrades(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, 39, 0, 0);

        int firstRowY = findFieldValue(5, 39, 0);
        int rowStep = findFieldValue(7, 39, 0);

        for (int i = 0; i < 5; i++) {
        	if (GameLogic.unlocked[i]) {
                GameLogic.icons.drawFrame(g, GameLogic.entryFrames[i], 120, firstRowY + i * rowStep, 0);
                GameLogic.icons.drawFrame(g, GameLogic.selectedCue, 120, firstRowY + i * rowStep, 0);
            } else {
                GameLogic.icons.drawFrame(g, 16, 120, firstRowY + i * rowStep, 0);
            }
            
        }

        // The note (upgradeNote) shows only when the highlighted tip differs from the cue's current one.
        if (GameLogic.selectedTip != GameLogic.tipLevels[selectedSlot][GameLogic.selectedCue]) {
            fonts[4].setPalette(0);
            fonts[4].drawString(g, upgradeNote, 120, findFieldValue(5, 39, 10), 33);
        }
    }

    private static void updateBuyCues() {
        menuId = 1025;

        if (GameLogic.isKeyPressed(keyBindings[23])) {
            GameLogic.returnScreen = 78;
            GameLogic.infoCue = GameLogic.shopItem;
            replaceScreen(90);
            return;
        }
        if (GameLogic.isKeyPressed(keyBindings[7])) {
            GameLogic.leaveShop();
            return;
        }
        if (GameLogic.isKeyPressed(keyBindings[3])) {
            GameLogic.shopItem = GameLogic.nextShopItem();
            return;
        }
        if (GameLogic.isKeyPressed(keyBindings[2])) {
            GameLogic.shopItem = GameLogic.previousShopItem();
            return;
        }
        if (GameLogic.isKeyPressed(keyBindings[6])) {
            if (GameLogic.canBuy(GameLogic.shopItem)) {
                dialogIndex = 104;
                dialogText = readStringEntry(dialogIndex);
                dialogOpener = screenStack[stackTop];
                replaceScreen(28);
            }
            return;
        }
    }

    private static void drawBuyCues(Graphics g) {
        int money = slotData[selectedSlot][3];

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        patchField(2, 28, 20, 1);
        patchField(12, 28, 0, 1);

        int x = findFieldValue(4, 28, 20);
        int y = findFieldValue(5, 28, 20);
        drawSceneLayer(g, 28, 0, 0);
        fonts[4].drawString(g, readStringEntry(393), x, y, 0);

        x = findFieldValue(4, 28, 21);
        y = findFieldValue(5, 28, 21);
        fonts[4].drawString(g, "$" + money, x, y, 8);

        x = findFieldValue(4, 28, 1);
        y = findFieldValue(5, 28, 1);
        GameLogic.icons.drawFrame(g, GameLogic.shopItem, x, y, 0);
        GameLogic.icons.drawFrame(g, 6, x, y, 0);

        x = findFieldValue(4, 28, 0);
        y = findFieldValue(5, 28, 0);
        fonts[4].setPalette(0);
        fonts[4].drawString(g, readStringEntry(109 + GameLogic.shopItem), x, y, 3);

        fonts[4].setPalette(1);
        x = findFieldValue(4, 28, 10);
        y = findFieldValue(5, 28, 10);
        fonts[4].drawString(g, "+" + GameLogic.shopTable[GameLogic.shopItem * 2 + 1], x, y, 8);

        x = findFieldValue(4, 28, 11);
        y = findFieldValue(5, 28, 11);
        fonts[5].setPalette(1);
        fonts[5].drawString(g, "$" + GameLogic.shopTable[GameLogic.shopItem * 2], x, y, 8);

        x = findFieldValue(4, 28, 12);
        y = findFieldValue(5, 28, 12);
        if ((paintCount & 4) != 0) {
            fonts[4].drawString(g, readStringEntry(402), x, y, 8);
        }

        // Shop table rows hold two ints: price at index*2 and bonus at index*2 + 1. The buy
        // pointer is hidden when money is below the price.
        if (money < GameLogic.shopTable[GameLogic.shopItem * 2]) {
            setSoftKeys(338, -1);
        } else {
            setSoftKeys(338, 340);
        }
    }

    private static void paintCredits(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // The loop is inclusive, so it draws creditsVisibleRows + 1 lines starting at
        // creditsFirstLine, and stops at 167 lines in all.
        for (int i = creditsFirstLine; i <= creditsFirstLine + creditsVisibleRows; i++) {
            if (i >= 167) {
                return;
            }

            String s = readStringEntry(479 + i);

            // Missing strings are skipped, but their vertical slot stays empty because offsets are
            // indexed per line.
            if (s == null) {
                continue;
            }
            // Credit line 2 holds a %s placeholder that is filled with the MIDlet-Version property
            // from the descriptor.
            if (i == 2) {
                s = replaceFirstOccurrence(s, "%s", GloftSNCH.instance.getAppProperty("MIDlet-Version"));
            }

            fonts[5].setPalette(0);
            fonts[5].drawString(g, s, 120, creditsScroll + creditsOffsets[i], 17);
        }
    }

    private static void paintChoiceList(Graphics g) {
        int i;

        for (i = 0; i < 5; i++) {
            if (i == selectedIndex) {
                patchField(3, 14, i, 0);
                patchField(1, 14, i, 17);
                patchField(2, 14, labelOffset + i, 1);
            } else {
                patchField(3, 14, i, 1);
                patchField(1, 14, i, 16);
                patchField(2, 14, labelOffset + i, 0);
            }
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, 14, 0, 0);
    }

    private static void updateScrollIntro() {
        moreBelow = true;
        moreAbove = true;

        // While scrollAtEnd is false the content moves down by 10 each frame on its own; after it
        // reaches scoresClipY the keys take over.
        if (!scrollAtEnd) {
            scrollY += 10;
        } else {
            if (isNewPress(keyBindings[3])) {
                scrollY -= 10;
                // Clamps scrolling up so the bottom of the content never rises above the bottom of
                // the clip area.
                if (scrollY + tableSpan <= scoresClipY + scoresClipH) {
                    scrollY = scoresClipY + scoresClipH - tableSpan;
                    moreBelow = false;
                }
            }
            if (isNewPress(keyBindings[2])) {
                scrollY += 10;
            }
        }

        if (scrollY + tableSpan <= scoresClipY + scoresClipH) {
            moreBelow = false;
        }
        // The top of the content can't go below the clip top; reaching it sets scrollAtEnd and
        // clears moreAbove.
        if (scrollY >= scoresClipY) {
            scrollY = scoresClipY;
            scrollAtEnd = true;
            moreAbove = false;
        }

        if (afterEnding) {
            setSoftKeys(-1, 343);

            if (GameLogic.isKeyPressed(keyBindings[6])) {
                replaceScreen(93);
            }
        } else {
            setSoftKeys(338, -1);

            if (GameLogic.isKeyPressed(keyBindings[7])) {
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

    private static void paintHighScoreTable(Graphics g) {
        patchField(2, 40, 200, 0);
        patchField(2, 40, 201, 0);
        if (scrollAtEnd) {
            if (moreAbove) {
                patchField(2, 40, 200, 1);
            }
            if (moreBelow) {
                patchField(2, 40, 201, 1);
            }
        }
        drawSceneLayer(g, 40, 0, 0);
        g.setClip(scoresClipX, scoresClipY, scoresClipW, scoresClipH);

        for (int row = 0; row < 5; row++) {
            // Rows are spaced rowHeight + 3 apart with a 3-pixel top margin; rows outside the
            // clip, allowing one row height above, are skipped.
            int rowY = scrollY + row * (rowHeight + 3) + 3 - 0;
            if ((rowY >= scoresClipY - rowHeight) && (rowY <= scoresClipY + scoresClipH)) {
                drawSceneLayer(g, 41, 0, rowY);
                paintItemRow(g, 0, rowY, rowHeight,  row);
            }
        }
    }

    private static void paintEightItemMenu(Graphics g) {
        for (int i = 0; i < 8; i++) {
            if (i == selectedIndex) {
                patchField(3, 17, i, 0);
                patchField(1, 17, i, 12);
                patchField(2, 17, labelOffset + i, 1);
            } else {
                patchField(3, 17, i, 1);
                patchField(1, 17, i, 9);
                patchField(2, 17, labelOffset + i, 0);
            }
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, 17, 0, 0);
    }

    private static void moveSelection() {
        // Only keys that go down this frame count; keys held from the last frame are masked out by
        // ~prevKeys.
        if (((keyState & ~prevKeys) & keyBindings[3]) != 0) {
            selectedIndex++;
            // Wraps to the first row after the last, and to the last row before the first.
            selectedIndex %= menuOptionsRows.length;
        } else if (((keyState & ~prevKeys) & keyBindings[2]) != 0) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = menuOptionsRows.length - 1;
            }
        }
    }

    private static void paintOptionsMenu(Graphics g) {
        // Rows 0 and 1 store 0 when their flag is on; row 2 stores 1 when demo mode is on.
        // handleOptionsInput reads them back in the same way.
        optionValues[0][1] = soundChoice ? 0 : 1;
        optionValues[1][1] = aimGuideOn ? 0 : 1;
        optionValues[2][1] = twoPlayerMode ? 1 : 0;
        int layer = 11;
        if (stackTop > 0 && screenStack[stackTop - 1] == 26) {
            layer = 24;
        }

        for (int i = 0; i < optionRowCount; i++) {
            if (i == optionSelected) {
                patchField(3, layer, i, 0);
                patchField(1, layer, i, 17);
                patchField(2, layer, labelOffset + i, 1);
                patchField(2, layer, penalty + i, 0);
                patchField(2, layer, pendingPoints + i, 0);
                patchField(2, layer, 202 + i * 10, 1);
                patchField(2, layer, 203 + i * 10, 1);
            } else {
                patchField(3, layer, i, 1);
                patchField(1, layer, i, 16);
                patchField(2, layer, labelOffset + i, 0);
                patchField(2, layer, penalty + i, 1);
                patchField(2, layer, pendingPoints + i, 1);
                patchField(2, layer, 202 + i * 10, 0);
                patchField(2, layer, 203 + i * 10, 0);
            }
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, layer, 0, 0);

        // Only the first three rows have a value label to draw, even when optionRowCount is larger.
        for (int i = 0; i < optionRowCount && i < 3; i++) {
            int x = findFieldValue(4, layer, i);
            int y = findFieldValue(5, layer, i);
            int opt = optionValues[i][1];
            if (i == optionSelected) {
                fonts[4].setPalette(0);
            } else {
                fonts[4].setPalette(1);
            }
            // Values are string ids stored from slot 2 on, so a stored value of opt uses entry opt
            // + 2.
            fonts[4].drawString(g, readStringEntry(optionValues[i][opt + 2]).toUpperCase(), x, y, 3);
        }
    }

    private static void handleOptionsInput(boolean accepted) {
        if (accepted) {
            int changeDir = 0;

            // Over the pause menu (screen 26 below this one), only the first two options can be
            // reached, so the selection wraps between 0 and 1.
            if (stackTop > 0 && screenStack[stackTop - 1] == 26) {
                if (GameLogic.isKeyPressed(keyBindings[3])) {
                    optionSelected++;
                    if (optionSelected == 2) {
                        optionSelected = 0;
                    }
                } else if (GameLogic.isKeyPressed(keyBindings[2])) {
                    optionSelected--;
                    if (optionSelected < 0) {
                        optionSelected = 1;
                    }
                }
            } else if (GameLogic.isKeyPressed(keyBindings[3])) {
                // Otherwise all four rows cycle, and 3 wraps to 0.
                optionSelected++;
                optionSelected %= 4;
            } else if (GameLogic.isKeyPressed(keyBindings[2])) {
                optionSelected--;
                if (optionSelected < 0) {
                    optionSelected = 3;
                }
            }

            if (GameLogic.isKeyPressed(keyBindings[4])) {
                // Left and right only act on rows with more than one entry; the fire key always
                // steps forward.
                if (optionValues[optionSelected].length > 1) {
                    changeDir = -1;
                }
            } else if (GameLogic.isKeyPressed(keyBindings[5])) {
                if (optionValues[optionSelected].length > 1) {
                    changeDir = 1;
                }
            } else if (GameLogic.isKeyPressed(keyBindings[6])) {
                changeDir = 1;
            } else if (GameLogic.isKeyPressed(keyBindings[7])) {
                if (GameLogic.state != 8)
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
                        soundChoice = optionValues[0][1] == 0;
                        soundEnabled = soundChoice;
                        GameLogic.soundVolume = soundEnabled ? 1 : 0;
                        if (!soundEnabled) {
                            releasePlayers();
                        } else
                            playSound(14, true);
                        break;

                    case 1:
                        aimGuideOn = optionValues[1][1] == 0;
                        aimGuideOption = aimGuideOn;
                        if (aimGuideOn && stackTop > 0 && screenStack[stackTop - 1] == 26) {
                            Actor.clearLinks();
                            applyCueStrike(cueBall.body, true);
                            computeAim();
                        }
                        break;

                    case 2:
                        twoPlayerMode = optionValues[2][1] == 1;
                        break;

                    case 3:
                        dialogIndex = 145;
                        dialogText = readStringEntry(dialogIndex);
                        dialogOpener = screenStack[stackTop];
                        replaceScreen(28);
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
        if (dialogChoice == 0) {
            patchField(3, 0, 0, 0);
            patchField(3, 0, 1, 1);
            patchField(1, 0, 0, 12);
            patchField(1, 0, 1, 9);
            patchField(2, 0, labelOffset, 1);
            patchField(2, 0, labelOffset + 1, 0);
        } else {
            patchField(3, 0, 0, 1);
            patchField(3, 0, 1, 0);
            patchField(1, 0, 1, 12);
            patchField(1, 0, 0, 9);
            patchField(2, 0, labelOffset + 1, 1);
            patchField(2, 0, labelOffset, 0);
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, 0, 0, 0);

        fonts[4].setPalette(1);
        fonts[4].drawWrappedText(g, dialogText, dialogGlyphs, dialogTextX, dialogTextY, 0, -1, 3);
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
     * Builds a 7x7 box around the point and tests it against the 27x27 cell for watchedPocket. It also
     * sets cellOffsetX/Y, which shift that cell to the origin. With any other watchedPocket the cell
     * stays at (-300, -300) and the offsets keep their old values.
     */
    private static boolean isInWatchedCell(int x, int y) {
        int x1 = x - 3;
        int y1 = y - 3;
        int x2 = x1 + 7;
        int y2 = y1 + 7;
        int x3 = -300;
        int y3 = x3;
        switch (watchedPocket) {
            case 0:
                x3 = 0;
                y3 = 0;
                cellOffsetX = 0;
                cellOffsetY = 0;
                break;
            case 1:
                x3 = 123;
                y3 = 0;
                cellOffsetX = -123;
                cellOffsetY = 0;
                break;
            case 2:
                x3 = 0;
                y3 = 137;
                cellOffsetX = 0;
                cellOffsetY = -137;
                break;
            case 3:
                x3 = 123;
                y3 = 137;
                cellOffsetX = -123;
                cellOffsetY = -137;
                break;
            case 4:
                x3 = 0;
                y3 = 273;
                cellOffsetX = 0;
                cellOffsetY = -273;
                break;
            case 5:
                x3 = 123;
                y3 = 273;
                cellOffsetX = -123;
                cellOffsetY = -273;
                break;
        }


        return rectsOverlap(x1, y1, x2, y2, x3, y3, x3 + 27, y3 + 27);
    }

    /**
     * Six 27x27 cells form two columns (x 0 and 123) and three rows (y 0, 137 and 273). The first
     * cell that overlaps a 6x6 box around the point wins, and -1 means none.
     */
    private static int findPocketCell(int x, int y) {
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

    private static void closePocketView() {
        pocketScanOn = false;
        pocketInView = false;
        watchedPocket = -1;
    }

    private static void watchPocket(int pocket) {
        pocketAnimating = false;
        pocketAnimStep = 1;
        // The watch starts now: a random switch to another pocket waits 2000 ms from
        // watchStartTime.
        watchStartTime = now;
        idleSince = 0;
        watchedPocket = pocket;
        int newState = 0;
        // Pockets 0-5 map one-to-one to the close-up's animation ids; any other value falls back to animation
        // 0.
        switch (pocket) {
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


        pocketView.setAnimation(newState);

        pocketAnimTicks = 0;
        pocketInView = true;
    }

    private static void initPocketView() {
        // For player 0 the expression gives offsetX = 90; player 1 uses the right-hand layout with
        // offsetX 0.
        if (activePlayer == 0) {
            offsetX = 90 - activePlayer * 90;
            offsetY = 10;
            pocketViewX = 7;
            pocketViewY = 14;
        } else {
            offsetX = 0;
            offsetY = 10;
            pocketViewX = 158;
            pocketViewY = 14;
        }
        pocketScanOn = true;
        pocketInView = false;
        watchedPocket = -1;
    }

    private static boolean isHeadingIntoPocket(Actor actor, int zone) {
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
            int gx = (int) (((long) actor.direction[0] * actor.speed) >> FP_SHIFT) * dis >> 10;
            int gy = (int) (((long) actor.direction[1] * actor.speed) >> FP_SHIFT) * dis >> 10;
            // Positions are kept with 14 fractional bits; shifting by 14 gives whole pixels, and
            // subtracting 3 centres a 7x7 probe box on that point.
            int x = Math.abs(actor.posX + gx >> FP_SHIFT) - 3;
            int y = Math.abs(actor.posY + gy >> FP_SHIFT) - 3;
            if (rectsOverlap(x1, y1, x2, y2, x, y, x + 7, y + 7)) {
                return true;
            }
        }
        return false;
    }




    /**
     * Rebuilds the per-pocket flags from actors, then may move the watched pocket (watchedPocket) through
     * focusPocket or closePocketView. The four per-pocket arrays must hold at least POCKET_COUNT
     * entries, and occupiedPockets as many.
     */
    private static void scanPockets( )
    {
        int	x, pocket, occupiedCount, pick;
        Actor	ball;
        boolean	switchAllowed;
        
        for( x = 0; x < POCKET_COUNT; x++ )
        {
            // The flags are cleared before the actors == null return, so a missing actor list
            // leaves every pocket reading as empty.
            pocketBallCounts[ x ] = 0;
            sectorOk[ x ] = false;
            fastBallToPocket[ x ] = false;
            slowBallToPocket[ x ] = false;
        }
        
        occupiedCount = 0;
        
        if( actors == null )
        {
            return;
        }
        
        for( x = 0; x < actors.length; x++ )
        {
            ball = actors[ x ];
            // A result of -1 means the actor lies outside every pocket cell. Any other result is
            // used as an index into the six-entry per-pocket arrays.
            pocket = findPocketCell( ball.screenX - offsetX, ball.screenY - offsetY );
            
            // first 6 only
            if( occupiedCount == POCKET_COUNT || pocket == -1 )
            {
                continue;
            }
            
            switch( ball.getAnimation() )
            {
                case 0:
                    // occupiedCount counts the pockets recorded in occupiedPockets. It stops at
                    // POCKET_COUNT, so occupiedPockets never overflows.
                    occupiedPockets[ occupiedCount++ ] = (byte) pocket;
                    pocketBallCounts[ pocket ]++;
                    if( isHeadingIntoPocket( ball, pocket ) )
                    {
                        // Type-0 actors heading in at or above this speed set fastBallToPocket and
                        // keep the pocket in ball.sector. Slower ones only set slowBallToPocket.
                        if( ball.speed >= 2457600 )
                        {
                            fastBallToPocket[ pocket ] = true;
                            ball.sector = pocket;
                            break;
                        }
                        slowBallToPocket[ pocket ] = true;
                    }
                    
                    break;
                
                case 1:
                case 2:
                case 3:
                case 500:
                case 1000:
                    occupiedPockets[ occupiedCount++ ] = (byte) pocket;
                    sectorOk[ pocket ] = true;
                    
                    break;
                
                default:
                    break;
            }
        }
        
        if( watchedPocket != -1 )
        {
            // Clearing idleSince marks the watched pocket as occupied again. The StringBuffer
            // result is thrown away and has no effect.
            if( idleSince != 0
                    && pocketBallCounts[ watchedPocket ] > 0 )
            {
                idleSince = 0;
                new StringBuffer().append( "camera wake up "
                        ).append( watchedPocket ).toString();
            }
            
            // idleSince records the first frame the watched pocket was seen empty. It stays fixed
            // until the pocket fills up again.
            if( idleSince == 0
                    && pocketBallCounts[ watchedPocket ] == 0 )
            {
                idleSince = now;
            }
        }
        
        // reset after the watched pocket has stayed empty for a second
        if( occupiedCount == 0
        && watchedPocket != -1 && pocketBallCounts[ watchedPocket ] == 0 && pocketInView && (now - idleSince >= 1000) )
        {
            closePocketView( );
        }
        
        // watchedPocket is used as an index here when pocketInView is true. This assumes watchedPocket is not -1
        // whenever a pocket is in view.
        if( occupiedCount > 0
                && (!pocketInView || (!sectorOk[ watchedPocket ] && !fastBallToPocket[watchedPocket] && !slowBallToPocket[watchedPocket]) ) )
        {
            // switchAllowed becomes true once 2000 ms have passed since watchStartTime. Until then, a
            // random switch away from a valid watchedPocket is held back.
            switchAllowed = (now - watchStartTime >= 2000);
            
            // Priority order: a pocket with a fast ball heading in beats one with a slow ball, and
            // both beat a random occupied one. The pocket already watched is skipped in both searches.
            for( x = 0; x < POCKET_COUNT; x++ )
            {
                if (x != watchedPocket && fastBallToPocket[ x ] )
                {
                    focusPocket( x );
                    return;
                }
            }
            
            for( x = 0; x < POCKET_COUNT; x++ )
            {
                if (x != watchedPocket && slowBallToPocket[ x ] )
                {
                    focusPocket( x );
                    return;
                }
            }
            
            if( !switchAllowed
                    && watchedPocket != -1 )
            {
                return;
            }
            
            // otherwise pick any occupied pocket at random
            pick = nextRandom( occupiedCount );
            focusPocket( occupiedPockets[ pick ] );
            
            return;
        }
    }    
    
    /**
     * Shares randomSeed with every other caller, so extra calls change later picks. The caller
     * must pass max > 0.
     */
    public static int nextRandom( int max )
    {
        int	bits;
        
        do
        {
            // 48-bit linear congruential generator
            randomSeed = (randomSeed * 25214903917L + 11) & ((1L << 48) - 1);
            bits = (int) (randomSeed >>> 17);
        } while( bits - bits % max + (max - 1) < 0 );
        
        // value between 0 and max - 1
        return bits % max;
    }
    
    /**
     * Any Throwable is swallowed, so a failure mid-draw just leaves the pocket close-up part-drawn for this
     * frame.
     */
    private static void paintPocketView( Graphics g )
    {
        try
        {
            int	x, y, l, relX, relY;
            Actor	ball;
            
            if( pocketScanOn )
            {
                scanPockets( );
            }
            
            if( !pocketInView )
            {
                return;
            }
            
            // pocketAnimStep 2 animates and moves to 3 once a frame's scan leaves pocketAnimating false.
            // Step 3 keeps pocketAnimating on for 5 counted frames before releasing it.
            switch( pocketAnimStep )
            {
                case 1:
                    pocketAnimating = false;
                    
                    break;
                
                case 2:
                    if( !pocketAnimating )
                    {
                        pocketAnimStep = 3;
                    }
                    
                    pocketAnimating = true;
                    
                    break;
                
                case 3:
                    // keep animating for 5 more frames
                    if( pocketAnimTicks++ < 5 )
                    {
                        pocketAnimating = true;
                        
                        break;
                    }
                    
                    pocketAnimating = false;
                    
                    break;
                
                default:
                    break;
            }
            
            // The outer clip is 4 px wider on each side than the 76 px inner map area: 76 + 8 =
            // 84.
            g.setClip( pocketViewX - 4, pocketViewY - 4, 84, 84 );
            pocketView.setPosition( pocketViewX, pocketViewY );
            
            if( pocketAnimating && aimGuideVisible )
            {
                pocketView.update();
            }
            
            pocketView.draw( g );
            
            g.setClip( pocketViewX, pocketViewY, 76, 76 );
            
            // icon offset for the watched pocket
            x = 0;
            y = 0;
            switch( watchedPocket )
            {
                case 0:
                    x = -14;
                    y = -14;
                    
                    break;
                
                case 1:
                    x = 14;
                    y = -14;
                    
                    break;
                
                case 2:
                    x = -2;
                    y = 0;
                    
                    break;
                
                case 3:
                    x = 2;
                    y = 0;
                    
                    break;
                
                case 4:
                    x = -14;
                    y = 14;
                    
                    break;
                
                case 5:
                    x = 14;
                    y = 14;
                    
                    break;
                
                default:
                    break;
            }
            
            // pocketAnimating is cleared here and set again only if a type 2, 3 or 1000 actor is
            // visible. That decides whether pocketAnimStep goes back to 2.
            pocketAnimating = false;
            
            for( l = 0; l < actors.length; l++ )
            {
                ball = actors[ l ];
                if( actors[ l ].hidden )
                {
                    continue;
                }
                
                if( actors[ l ].getAnimation() == 0
                        || actors[ l ].getAnimation() == 5 )
                {
                    relX = ball.screenX - offsetX;
                    relY = ball.screenY - offsetY;
                    
                    if( isInWatchedCell( relX, relY ) )
                    {
                        // Map units are scaled by 3, so the 76 px area holds about 25 units. The
                        // cell offset from isInWatchedCell is then added.
                        ball.radarX = 3 * (relX + cellOffsetX) + pocketViewX + x;
                        ball.radarY = 3 * (relY + cellOffsetY) + pocketViewY + y;
                        
                        pocketBallSprite.drawFrameBuffered( 0, ball.radarX, ball.radarY, 0 );
                    }
                }
            }
            
            // Actors are painted in a second pass so they sit above the markers drawn in the first
            // pass.
            for( l = 0; l < actors.length; l++ )
            {
                ball = actors[ l ];
                if( actors[ l ].hidden )
                {
                    continue;
                }
                
                if( isInWatchedCell( ball.screenX - offsetX, ball.screenY - offsetY ) )
                {
                    if( actors[ l ].getAnimation() == 2
                            || actors[ l ].getAnimation() == 3 || actors[ l ].getAnimation() == 1000 )
                    {
                        pocketAnimating = true;
                    }
                    
                    ball.paint( g );
                }
            }
            
            if( pocketAnimating )
            {
                pocketAnimStep = 2;
            }
            
            // static panel
            g.setClip( pocketViewX - 4, pocketViewY - 4, 84, 84 );
            pocketViewSprite.drawFrame( g, 6, pocketViewX, pocketViewY, 0 );
        } catch( Throwable ex )
        {
        }
    }
    
    /**
     * effectState runs 0 → 1 → 2 → 0. State 2 rewinds the effect and sets the alpha back to 0xff
     * for the next play.
     */
    private static void paintEffect( Graphics g )
    {
        switch( effectState )
        {
            case 0:
                // NONE
                
                return;
            
            case 1:
                // PLAY
                if( effect.isFinished() )
                {
                    effectState = 2;
                    
                    return;
                }
                
                effect.setPosition( hitEffectX, hitEffectY );
                effect.update();
                effect.draw( g );
                
                // While fading, alpha drops by sparkFadeStep each frame. It is never clamped here, so
                // sparkFadeStep must divide the range or the animation must end first.
                if( fastFade )
                {
                    effect.sprite.setPaletteAlpha( 0, fadeAlpha );
                    fadeAlpha -= sparkFadeStep;
                    
                    return;
                }
                
                break;
            
            case 2:
                // FINISH
                if( effect != null )
                {
                    effect.restart();
                    effect.setFrame(0);
                    fadeAlpha = 0xff;
                    effectState = 0;
                }
                
                break;
            
            default:
                break;
        }
    }
    
    private static void paintLoadingBar( Graphics g )
    {
        // The loader's phase: 5 loaded and waiting for the key (its prompt, layer 44), 4 leaving.
        if (screenStack[stackTop] == 84 && phase == 5)
        {
            if (GameLogic.state == 8  || GameLogic.state == 21)
            {
                patchField(8, 44, 0, (paintCount & 4) == 0 ? 0 : 1);
                
                drawSceneLayer(g, 44, 0, 0);
                return;
            }
        }
        
        if (screenStack[stackTop] == 84 && phase == 4)
        {
            return;
        }
        
        Graphics gl = g;
        // run one loading task per frame
        if (GameLogic.loadStep < GameLogic.loadTasks.length)
        {
            GameLogic.runLoadTask( g, GameLogic.loadTasks[ GameLogic.loadStep ] );
            GameLogic.loadStep++;
        }
        
        int n, cap, wb;
        // A negative progress is treated as zero. loadTotal must be at least 2, or the divisions
        // below fail or flip sign.
        n = GameLogic.loadProgress > 0 ? GameLogic.loadProgress : 0;
        
        // cap is a percentage and wb is a bar length out of 200. Example: loadTotal 11, progress 5
        // gives cap 50 and wb 100.
        cap = n * 100 / (GameLogic.loadTotal - 1);
        
        wb = n * 200 / (GameLogic.loadTotal - 1);
        
        if (cap >= 100)
        {
            wb = 200;
            cap = 100;
        }
        
        gl.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
        
        loadingBarFrame = 0;
        
        GameLogic.overlaySprite.setPalette(7);
        // Two overlapping frames form the bar. The coloured one is drawn at most at x 82, and the
        // plain one at least at x 108.
        GameLogic.overlaySprite.drawFrame(gl, loadingBarFrame, Math.min(40 + wb, 82), 260, 0);
        GameLogic.overlaySprite.setPalette(0);
        GameLogic.overlaySprite.drawFrame(gl, loadingBarFrame, Math.max(40 + wb, 108), 260, 0);
        
        fonts[ 5 ].setPalette(0);
        
        // measure the widest form of the caption so it does not shift
        String text = new StringBuffer().append( readStringEntry( 326 )).append( "...800%" ).toString();
        
        fonts[ 5 ].measureText( text );
        wb = Sprite.textWidth;
        
        text = new StringBuffer().append( readStringEntry( 326 )).append( "..." ).toString();
        
        // The caption is centred on the width of its widest form, "...800%", so the percentage can
        // grow without the caption shifting.
        fonts[ 5 ].drawText( text, ( (SCREEN_WIDTH - wb) >> 1 ), 291, 0 );
        
        // percentage, right-aligned to the caption
        text = new StringBuffer().append( "" ).append( cap ).append( "%" ).toString();
        fonts[ 5 ].measureText( text );
        cap = Sprite.textWidth;        
        
        // The percentage ends at the right edge of that widest width.
        fonts[ 5 ].drawText( text , ((SCREEN_WIDTH - wb) >> 1) + wb - cap, 291, 0);
    }
    
    private static void startLevel()
    {
        releasePlayers();
        
        playSound(4, true);
        
        // slotData[selectedSlot][12] holds the chosen venue. -1 means it is unset, and it becomes
        // venue 0 before use.
        maxUnlocked = slotData[ selectedSlot ][ 11 ];
        
        setLevelActive( true );
        
        GameLogic.levelPending = true;
        
        if( slotData[ selectedSlot ][ 12 ] == -1 )
        {
            slotData[ selectedSlot ][ 12 ] = 0;
        }
        
        GameLogic.selectedLevel = slotData[ selectedSlot ][ 12 ];
        
        setSoftKeys( 345, 340 );
        
        noPrice = false;
        layoutMenu( );
        
        layoutVenues( );
    }  
    
    private static void layoutMenu( )
    {
        lockedTextX = findFieldValue( 4, 19, 20 );
        lockedTextY = findFieldValue( 5, 19, 20 );
        lockedTextWidth = findFieldValue( 6, 19, 20 );
        lockedTextHeight = findFieldValue( 7, 19, 20 );
        
        fonts[ 5 ].setStyle(3);
        
        if( noPrice )
        {
            labelIndex = 0xbf;
        } else
        {
            labelIndex = 0xc0;
        }
        
        dialogGlyphs = fonts[ 5 ].wrapText( readStringEntry( labelIndex ), lockedTextWidth, 0 );
    }            
    
    private static void startTraining( )
    {
        maxUnlocked = GameLogic.highestStage;
        
        if( GameLogic.chosenLevel == -1 )
        {
            GameLogic.chosenLevel = 0;
        }
        
        GameLogic.selectedLevel = 0;
        
        GameLogic.levelPending = true;
        
        GameLogic.selectLevel( 0 );
        
        setSoftKeys( 338, 340);
        
        noPrice = true;
        layoutMenu( );
        
        layoutVenues( );
    }            
    
    private static void loadLabels( )
    {
        helpTitle = readStringEntry( 395 );
        helpTitleId = 395;
        helpText = readStringEntry( (0x18c + GameLogic.infoCue) );
    }
    
    private static void paintSplashTransition( Graphics g )
    {
        if (GameLogic.splashFrame > 8)
        {
            GameLogic.splashFrame = 8;
        }
        
        // The offset moves by splashSpeed per frame until one more step would pass panelWidth.
        // After that, splashFrame counts up and is capped at 8 on entry.
        if (GameLogic.splashOffset <= panelWidth - GameLogic.splashSpeed)
        {
            // still sliding
            GameLogic.splashOffset += GameLogic.splashSpeed;
            patchField(10, 31, 0, topPanelX + GameLogic.splashOffset);
            patchField(10, 31, 1, bottomPanelX - GameLogic.splashOffset);
        } else
        {
            GameLogic.splashFrame++;
        }
        
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer( g, 31, 0, 0 );

        portraitPositions[ 0 ][ 0 ] = topPanelX + GameLogic.splashOffset;
        
        // The second layer slides the opposite way, from bottomPanelX + panelWidth down toward bottomPanelX.
        portraitPositions[ 1 ][ 0 ] = bottomPanelX + panelWidth - GameLogic.splashOffset;
        
        namePositions[ 0 ][ 0 ] = topPanelX + (panelWidth >> 1) + GameLogic.splashOffset;
        
        namePositions[ 1 ][ 0 ] = bottomPanelX + (panelWidth >> 1) - GameLogic.splashOffset;

        fonts[ 4 ].drawString(g, shownNames[ 0 ].toUpperCase(), namePositions[ 0 ][ 0 ], namePositions[ 0 ][ 1 ], 3 );
        
        fonts[ 4 ].drawString(g, shownNames[ 1 ].toUpperCase(), namePositions[ 1 ][ 0 ], namePositions[ 1 ][ 1 ], 3 );
        
        // The first frame may use a smaller speed. Every frame after it moves at least 20 px.
        if (GameLogic.splashSpeed < 20)
        {
            GameLogic.splashSpeed = 20;
        }
    }        
    
    /**
     * The equipment bits are checked in priority order 8, 2, 1, and only the first one set is
     * drawn. Bit 8 uses sprite playerCharacters[1] + 1, while bit 2 uses playerCharacters[1].
     */
    private static void paintEquipment(Graphics g)
    {
        if ((equipFlags & 8) != 0)
        {
            drawSceneLayer( g, 30, 0, 0 );
            
            int x, y;
            
            x = findFieldValue( 4, 30, 0 );
            y = findFieldValue( 5, 30, 0 );
            
            GameLogic.characterSprites[ 0 ].drawFrame( g, 0 + slotData[ selectedSlot ][ 8 ], x, y, 0 );
            GameLogic.characterSprites[ 0 ].drawFrame( g, 6 + GameLogic.characterIndex, x, y, 0 );
            
            int n = playerCharacters[ 1 ] + 1;
            drawSceneLayer( g, 22, 0, 0 );
            x = findFieldValue( 4, 22, 4 );
            y = findFieldValue( 5, 22, 4 );
            GameLogic.drawPanel( g, 0, 0, 22, 6 );
            characterSprites[ n ].drawFrame( g, 3, x, y, 0 );
        } else {
            if ((equipFlags & 2) != 0) {
                drawSceneLayer( g, 29, 0, 0 );
                
                int x, y;
                
                x = findFieldValue( 4, 29, 0 );
                y = findFieldValue( 5, 29, 0 );
                
                GameLogic.characterSprites[ 0 ].drawFrame( g, 0 + slotData[ selectedSlot ][ 8 ], x, y, 0 );
                GameLogic.characterSprites[ 0 ].drawFrame( g, 6 + GameLogic.characterIndex, x, y, 0 );
                
                int n = playerCharacters[ 1 ];
                drawSceneLayer( g, 22, 0, 0 );
                x = findFieldValue( 4, 22, 4 );
                y = findFieldValue( 5, 22, 4 );
                GameLogic.drawPanel( g, 0, 0, 22, 6 );
                characterSprites[ n ].drawFrame( g, 3, x, y, 0 );
            } else {
                if ((equipFlags & 1) != 0) {
                    drawSceneLayer( g, 13, 0, 0 );
                    
                    int x, y;
                    
                    x = findFieldValue( 4, 13, 0 );
                    y = findFieldValue( 5, 13, 0 );
                    
                    GameLogic.characterSprites[ 0 ].drawFrame( g, 0 + slotData[ selectedSlot ][ 8 ], x, y, 0 );
                    GameLogic.characterSprites[ 0 ].drawFrame( g, 6 + GameLogic.characterIndex, x, y, 0 );
                }
            }
        }
    }            
    
    private static void paintEntityMarkers(Graphics g)
    {        
        if (actors == null)
        {
            return;
        }
        
        Actor b;
        boolean ok;
        for (int n = 0; n < actors.length; n++)
        {
            b = actors[ n ];
            if (actors[ n ] == null
                    || !b.visible || b.pocketed || b.hidden
                    || b.getAnimation() == 3
                    || b.getAnimation() == 1
                    || b.getAnimation() == 2
                    )
            {
                continue;
            }
            
            // Only actors on team 1 or 2 get a marker.
            if (b.team != 1 && b.team != 2)
            {
                continue;
            }
            
            ok = true;
            for (int chk = 0; chk < POCKET_COUNT; chk++ )
            {
                // skip balls lying over a pocket
                if (Math.abs(actors[ n ].screenX - (offsetX + (pockets[ chk ].posX >> FP_SHIFT)))
                        < 14
                        && Math.abs(actors[ n ].screenY - (offsetY + (-pockets[ chk ].posY >> FP_SHIFT)))
                        < 14)
                {
                    ok = false;
                    break;
                }
            }
            
            if (!ok)
            {
                continue;
            }
            g.setClip( offsetX + 13, 12 + offsetY, 125, 275 );
            ballRingSprite.drawFrame( g, 0, b.screenX + 0, b.screenY + 1, 0 );
        }
    }
    
    private static void paintNameEntry( Graphics g )
    {        
        drawSceneLayer( g, 5, 0, 0 );
        if( cardPanel == null )
        {
            showImage( playerCharacters[ 0 ], false );
        }
        characterSprites[ playerCharacters[ 0 ] ].drawFrame( g, 4, 60, 160, 0 );
        cardPanel.drawFrame( g, 0, 60, 160, 0 );
        
        int n;
        if( confirmFocused )
        {
            setSoftKeys( 338, 343 );
            n = 3;
        } else
        {
            setSoftKeys( 338, -1 );
            n = 2;
        }
        
        patchField( 1, 38, 5, n );
        g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
        drawSceneLayer( g, 38, 0, 0 );
        
        int x, y, boxWidth, glyphX, charIndex, nameLength, stringWidth, stringHeight, frame;
        char c;
        boolean cursorOn;
        
        boxWidth = findFieldValue( 6, 38, 2 );
        x = findFieldValue( 4, 38, 2 );
        y = findFieldValue( 5, 38, 2 );
        
        StringBuffer s = profileNames[ selectedSlot ][ 0 ];
        nameLength = s.length();
        
        Sprite font = fonts[ 4 ];
        font.setPalette(0);
        
        // The name is drawn glyph by glyph from its bytes. charFrames is indexed by byte value, so
        // only one-byte characters map one to one with charAt.
        String buf = s.toString().toUpperCase();
        font.measureText( buf );
        // centre the name in its box
        glyphX = x + (boxWidth - Sprite.textWidth >> 1);
        stringHeight = Sprite.textHeight;
        
        y -= (stringHeight - 1);
        byte[] chars = buf.getBytes();
        
        paintKeypad( g );
        
        g.setColor(16777215);
        
        Sprite.setTarget( g );
        font.measureText( "W" );
        
        for( charIndex = 0; charIndex < nameLength; charIndex++ )
        {
            buf = (new StringBuffer()).append("").append(s.charAt(charIndex)).toString().toUpperCase();
            c = (char)(chars[ charIndex ] & 0xff);
            frame = font.charMap[ c ] & 0xff;
            font.measureText( buf );
            
            stringWidth = Sprite.textWidth;
            
            if (charIndex == nameCursor && !confirmFocused)
            {
                // blinking cursor, restarted when it moves
                cursorOn = false;
                if (lastNameCursor != nameCursor)
                {
                    cursorOn = true;
                    lastNameCursor = nameCursor;
                    cursorTimer = 0;
                } else {
                    // The cursor is shown for the first 15 of every 30 ticks, and always on the
                    // frame it moves.
                    if (cursorTimer % 30  < 15)
                    {
                        cursorOn = true;
                    }
                }
                
                cursorTimer++;
                if (cursorTimer > 30)
                {
                    cursorTimer = 0;
                }
                
                if (cursorOn)
                {
                    g.fillRect( glyphX, y, stringWidth, stringHeight + 1 );
                }
            }
            
            font.drawGlyph( 0, frame, glyphX, y, 0 );
            
            glyphX += stringWidth;
        }
    }        
    
    private static void paintKeypad(Graphics g)
    {
        Image keypad = null;
        try
        {
            // If loading fails, keypad stays null and the drawImage call below gets a null image.
            keypad = Image.createImage( "/keypad.png" );
        } catch (Exception e) {}
        g.setColor(189,177,222);
        // A 10 × 3 grid of 18 px keys on a 20 × 23 step, followed by a row of 8 keys and one wide
        // key.
        for (int x = 0; x < 200; x += 20)
        for (int y = 0; y < 69; y += 23)
        {
                g.drawRect(22 + x,  166 + y, 18, 18);
        }
        for (int x = 0; x < 160; x += 20) {
                g.drawRect(22 + x, 235, 18, 18);
        }
        g.drawRect(182, 235, 37, 18);
        
        g.drawImage(keypad, 26, 168, 0);
    }
    
    // The name entry's focus on the name: its pointers and mark (layer 38).
    static void focusName()
    {
        System.out.println("enabled....");
        
        patchField( 1, 38, 0, 11 );
        
        patchField( 2, 38, 202, 1 );
        
        patchField( 2, 38, 203, 1 );
        
        patchField( 2, 38, 212, 0 );
        
        patchField( 2, 38, 213, 0 );
        
        fonts[ 13 ].setPalette(1);
    }
    
    // The name entry's focus on OK.
    static void focusConfirm()
    {
        patchField( 1, 38, 0, 20 );
        
        patchField( 2, 38, 202, 0 );
        
        patchField( 2, 38, 203, 0 );
        
        patchField( 2, 38, 212, 1 );
        
        patchField( 2, 38, 213, 1 );
        
        fonts[ 13 ].setPalette(0);
    }
    
    private static boolean checkSpecialUnlock()
    {
        // This needs all 9 bits of field 10 set, venue 4 (field 12), and awaitingInput2. Field 0 is set to 4
        // so the unlock only fires once per profile.
        if( bitCount( slotData[ selectedSlot ][ 10 ] ) == 9
                && slotData[ selectedSlot ][ 0 ] != 4
                && slotData[ selectedSlot ][ 12 ] == 4
                && awaitingInput2 )
        {
            stopSceneForEnding( );
            
            slotData[ selectedSlot ][ 0 ] = 4;
            
            saveProfile( selectedSlot );
            
            saveOptions( );
            
            resetScreens( 66 );
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns false when gameType is not 1, 2 or 3. Resources are still released in that case.
     */
    private static boolean advanceStage()
    {
        boolean handled = false;
        
        if( gameType == 1 )
        {
            mode = 1;
            
            playerCharacters[ 0 ] = pickedCharacters[ 0 ];
            playerCharacters[ 1 ] = pickedCharacters[ 1 ];
            
            setPlayerCharacter( 0, playerCharacters[ 0 ] );
            setPlayerCharacter( 1, playerCharacters[ 1 ] );
            
            reloadLevel( );
            
            handled = true;
        } else
        if( gameType == 2 )
        {
            playerCharacters[ 0 ] = pickedCharacters[ 0 ];
            playerCharacters[ 1 ] = pickedCharacters[ 1 ];
            
            setPlayerCharacter( 0, playerCharacters[ 0 ] );
            setPlayerCharacter( 1, playerCharacters[ 1 ] );
            
            clearLog( );
            
            mode = 3;
            if (twoPlayerMode)
            {
                mode = 2;
                
                controllerIds[0] = controllerIds[1] = -1;
            }
            
            nextScreen = 60;
            
            handled = true;
        } else
        if( gameType == 3 )
        {
            playerCharacters[0] = pickedCharacters[ 0 ];
            playerCharacters[1] = pickedCharacters[ 1 ];
            
            setPlayerCharacter( 0, playerCharacters[0] );
            setPlayerCharacter( 1, playerCharacters[1] );
            
            clearLog( );
            
            mode = 4;
            nextScreen = 5;
            
            handled = true;
        }
        
        GameLogic.releaseResources( );
        
        return handled;
    }    
    
    /**
     * @return false if every slot is empty (the prompt screen is then shown), true otherwise
     */
    static boolean validateSlots( )
    {
        boolean ok = true;
        
        for( int i = 0; i < 3; i++ )
        {
            // Every profile up to and including the first non-empty one is loaded as a side
            // effect.
            loadProfile( i );
            
            if( !isSlotEmpty( i ))
            {
                ok = false;
                
                break;
            }
        }
        
        if( ok )
        {
            noticeTitleId = 0x1d4;
            noticeTextId = 0x1d3;
            noticeNextScreen = 89;
            
            replaceScreen( 95 );
            
            return false;
        }
        
        
        return true;
    }
    
    private static void applyTestUnlocks(int slot)
    {        
        if (GameLogic.hasFeature(1))
        {
            slotData[ slot ][ 13 ] = 7347207;
            slotData[ slot ][ 14 ] = 0x07FFFFFF;
            
            // This overwrites the value stored two lines above, so field 13 ends up as -1.
            slotData[ slot ][ 13 ] = -1;
            
            unlockedCharacters = 0xFFFFFF;
            
            slotData[ slot ][ 9 ] = 0xFFFFF;
            
            slotData[ slot ][ 10 ] = 0xFF;
            
            slotData[ slot ][ 15 ] = 0xFF;
            
            slotData[ slot ][ 11 ] = 4;
        }
    }









    /**
     * Maps a touch to key codes for the screen chosen by activeScreen. The soft-key strips along the
     * bottom are tested first for every screen, so one tap can fire a soft key and then a
     * screen-specific key as well.
     */
    protected final void pointerPressed(int pointerX, int pointerY) {

        this.pointerDown = true;

        // The bottom-left corner acts as the left soft key and the bottom-right corner as the
        // right soft key. A touch between x 67 and 175 matches neither.
        if (pointerX < 67 && pointerY > 303) {
            this.keyPressed(-6);
        } else if (pointerX > 175 && pointerY > 303) {
            this.keyPressed(-7);
        }

        int col_press, row_press;

        // Every case passes selection changes on as key codes or changes shared statics. A break
        // inside a nested if leaves the whole switch and skips the rest of that case, including
        // any later redraw.
        switch (activeScreen) {

            case 35:

                if (110 < pointerX && pointerX < 125) {
                    if (50 < pointerY && pointerY < 65) {
                        this.keyPressed(-1);
                    } else if (92 < pointerY && pointerY < 107) {
                        this.keyPressed(-2);
                    }
                }
                break;

            case 32:

                if (260 < pointerY && pointerY < 280) {
                    if (pointerX < 25) {
                        this.keyPressed(-311);
                    }
                    if (40 < pointerX && pointerX < 200) {
                        this.keyPressed(-6);
                    }
                    if (215 < pointerX) {
                        this.keyPressed(-422);
                    }
                }
                break;

            case 1:

                // Two stacked rows work as a toggle. Tapping the row that is already chosen
                // confirms with -6. Tapping the other row only sets soundChoice to that row, and
                // updateToggleState then runs.
                if (35 < pointerX && pointerX < 205) { 
                    if (150 < pointerY  && pointerY < 180) { 
                        if (this.soundChoice) { 
                            this.keyPressed(-6); 
                            // Confirming exits right away, so updateToggleState is not called for
                            // a confirm on the upper row.
                            break;
                        }
                        this.soundChoice = true; 
                    } 
                    if (181 < pointerY && pointerY < 212) { 
                        if (!this.soundChoice) { 
                            this.keyPressed(-6); 
                        } 
                        this.soundChoice = false; 
                    } 
                    this.updateToggleState(); 
                }
                break;

            case 34:

                // on-screen keyboard: 10 columns by 4 rows
                if (165 < pointerY && pointerY < 255) {

                    if (22 < pointerX && pointerX < 222) {
                        // The 200-pixel keyboard width is split into 10 columns of 19.8 px. For
                        // example, x = 120 gives (98 / 19.8) = 4.9, which is column 4. Rows are 22
                        // px tall from y 166, so y = 200 gives row 1.
                        col_press = (int) ((pointerX - 22) / 19.8);
                        row_press = (pointerY - 166) / 22;

                        // This guards the label lookup: y 254 gives row 4 and x 221 gives column 10,
                        // both outside the 4 by 10 table.
                        if (col_press < 10 && row_press < 4) {
                            System.out.println("i" + col_press + "j" + row_press);
                            // Only the "del" label acts as a command and sends -8. Every other
                            // label puts its first character into the slot at the cursor.
                            if (this.keyLabels[row_press][col_press].equals("del")) {
                                System.out.println("juids");
                                this.keyPressed(-8);
                            } else {
                                // This overwrites the character at the cursor rather than
                                // inserting one, so the buffer must already hold a character at
                                // nameCursor.
                                profileNames[selectedSlot][0].setCharAt(nameCursor, this.keyLabels[row_press][col_press].charAt(0));
                                // Clears lastKey after a touch entry, so a later hardware key is
                                // not treated as a repeat of an earlier one.
                                this.lastKey = -1;
                                // The cursor moves only while it is below 6, which caps entry at 7
                                // characters (indices 0 to 6). Once the cursor reaches the end of
                                // the buffer, a space is appended so the next setCharAt stays in
                                // range.
                                if (nameCursor < 6) {
                                    nameCursor++;
                                    if (nameCursor == profileNames[selectedSlot][0].length()) {
                                        profileNames[selectedSlot][0].append(' ');
                                    }
                                }
                                System.out.println("Pressed:" + keyLabels[row_press][col_press]);
                            }
                        }
                    }
                }

                if (260 < pointerY && pointerY < 280) {
                    if (45 < pointerX && pointerX < 75) {
                        this.keyPressed(-422);
                    } else if (75 < pointerX && pointerX < 165) {
                        this.keyPressed(-1);
                    } else if (165 < pointerX && pointerX < 195) {
                        this.keyPressed(-311);
                    }
                }

                // The centre button sends -2 until the confirm button has the focus (confirmFocused) and -6 once it has.
                // The two checks are separate ifs on purpose: if the -2 handler sets confirmFocused,
                // the same tap also sends -6.
                if (75 < pointerX && pointerX < 165 && 280 < pointerY && pointerY < 313) {
                    if (!this.confirmFocused) {
                        this.keyPressed(-2);
                    }
                    if (this.confirmFocused) {
                        this.keyPressed(-6);
                    }
                }
                break;

            case 53:

                // Three tall player panels. Tapping the chosen panel confirms it. Tapping another
                // panel selects it and asks for a redraw.
                if (4 < pointerX && pointerX < 235) { 
                    if (38 < pointerY  && pointerY < 113) { 
                        if (this.slotCursor == 0) { 
                            this.keyPressed(-6); 
                            break;
                        }
                        this.slotCursor = 0; 
                    } 
                    if (120 < pointerY  && pointerY < 195) { 
                        if (this.slotCursor == 1) { 
                            this.keyPressed(-6); 
                            break;
                        }
                        this.slotCursor = 1; 
                    } 
                    if (200 < pointerY  && pointerY < 275) { 
                        if (this.slotCursor == 2) { 
                            this.keyPressed(-6); 
                            break;
                        }
                        this.slotCursor = 2; 
                    } 
                    this.requestRedraw(true);
                }

                // A tap right of x 100 in the 280 to 300 band sends -3. This is tested even after
                // a panel tap, but not after a confirm, because that exits the switch.
                if (100 < pointerX) {
                    if (280 < pointerY && pointerY < 300) {
                        this.keyPressed(-3);
                    }
                }
                break;

            // The list layout depends on optionRowCount. A count of 4 has four rows 25 px apart starting at
            // y 60, and a count of 2 has two rows starting at y 115. Other counts only have the up and
            // down arrows.
            case 91:

                if (20 < pointerX && pointerX < 290) {

                    if (this.optionRowCount == 4) {
                        if (60 < pointerY && pointerY < 80) {
                            if (optionSelected == 0) {
                                this.keyPressed(-6);
                                break;
                            }
                            optionSelected = 0;
                        }
                        if (85 < pointerY && pointerY < 105) {
                            if (optionSelected == 1) {
                                this.keyPressed(-6);
                                break;
                            }
                            optionSelected = 1;
                        }
                        if (110 < pointerY && pointerY < 130) {
                            if (optionSelected == 2) {
                                this.keyPressed(-6);
                                break;
                            }
                            optionSelected = 2;
                        }
                        if (135 < pointerY && pointerY < 155) {
                            if (optionSelected == 3) {
                                this.keyPressed(-6);
                                break;
                            }
                            optionSelected = 3;
                        }
                    }
                    if (this.optionRowCount == 2) {
                        if (115 < pointerY && pointerY < 135) {
                            if (optionSelected == 0) {
                                this.keyPressed(-6);
                                break;
                            }
                            optionSelected = 0;
                        }
                        if (137 < pointerY && pointerY < 157) {
                            if (optionSelected == 1) {
                                this.keyPressed(-6);
                                break;
                            }
                            optionSelected = 1;
                        }
                    }
                }

                // Arrow buttons centred near x 122. The upper one sends -1 and the lower one sends
                // -2.
                if (110 < pointerX && pointerX < 135) {
                    if (35 < pointerY  && pointerY < 50) { 
                        this.keyPressed(-1); 
                    } else if (165 < pointerY && pointerY < 180) {
                        this.keyPressed(-2);
                    }
                }
                break;

            case 60:

                this.keyPressed(-6);
                break;

            case 78:

                if (105 < pointerX && pointerX < 135) {
                    if (30 < pointerY && pointerY < 50) {
                        this.keyPressed(-1);
                    } else if (80 < pointerY && pointerY < 100) {
                        this.keyPressed(-2);
                    }
                }

                if (190 < pointerY && pointerY < 215) {
                    this.keyPressed(-3);
                }
                break;

            // This is the same layout as case 78, but the -3 band is tested before the arrows. A
            // tap can match both only if it falls in both bands, which these ranges do not allow.
            case 79:

                if (190 < pointerY && pointerY < 215) {
                    this.keyPressed(-3);
                }

                if (105 < pointerX && pointerX < 135) {
                    if (30 < pointerY && pointerY < 50) {
                        this.keyPressed(-1);
                    } else if (80 < pointerY && pointerY < 100) {
                        this.keyPressed(-2);
                    }
                }
                break;

            case 40:

                this.keyPressed(-6);
                break;

            case 26:

                // Six list rows, roughly 24 px apart. Tapping the highlighted row confirms it and
                // tapping any other row selects it. No break is used, so the arrow test below
                // still runs.
                if (45 < pointerX && pointerX < 197) { 
                    if (89 < pointerY  && pointerY < 108) { 
                        if (selectedIndex == 0) { 
                            this.keyPressed(-6); 
                        } else { 
                            selectedIndex = 0; 
                        } 
                    } 
                    if (113 < pointerY  && pointerY < 133) { 
                        if (selectedIndex == 1) { 
                            this.keyPressed(-6); 
                        } else { 
                            selectedIndex = 1; 
                        } 
                    } 
                    if (139 < pointerY  && pointerY < 159) { 
                        if (selectedIndex == 2) { 
                            this.keyPressed(-6); 
                        } else { 
                            selectedIndex = 2; 
                        } 
                    } 
                    if (163 < pointerY  && pointerY < 183) { 
                        if (selectedIndex == 3) { 
                            this.keyPressed(-6); 
                        } else { 
                            selectedIndex = 3; 
                        } 
                    } 
                    if (189 < pointerY  && pointerY < 209) { 
                        if (selectedIndex == 4) { 
                            this.keyPressed(-6); 
                        } else { 
                            selectedIndex = 4; 
                        } 
                    } 
                    if (213 < pointerY  && pointerY < 233) { 
                        if (selectedIndex == 5) { 
                            this.keyPressed(-6); 
                        } else { 
                            selectedIndex = 5; 
                        } 
                    } 
                }

                if (110 < pointerX && pointerX < 135) {
                    if (65 < pointerY && pointerY < 80) {
                        this.keyPressed(-1);
                    } else if (245 < pointerY && pointerY < 260) {
                        this.keyPressed(-2);
                    }
                }

                break;

            case 28:

                if (45 < pointerX && pointerX < 197) {
                    if (158 < pointerY && pointerY < 178) {
                        if (dialogChoice == 0) {
                            this.keyPressed(-6);
                        } else {
                            dialogChoice = 0;
                        }
                    }
                    if (184 < pointerY && pointerY < 204) {
                        if (dialogChoice == 1) {
                            this.keyPressed(-6);
                        } else {
                            dialogChoice = 1;
                        }
                    }
                }
                break;

            case 38:

                if (20 < pointerX && pointerX < 215) {
                    if (60 < pointerY && pointerY < 80) {
                        if (selectedIndex == 0) {
                            this.keyPressed(-6);
                        } else {
                            selectedIndex = 0;
                        }
                    }
                    if (85 < pointerY && pointerY < 105) {
                        if (selectedIndex == 1) {
                            this.keyPressed(-6);
                        } else {
                            selectedIndex = 1;
                        }
                    }
                    if (110 < pointerY && pointerY < 130) {
                        if (selectedIndex == 2) {
                            this.keyPressed(-6);
                        } else {
                            selectedIndex = 2;
                        }
                    }
                    if (135 < pointerY && pointerY < 155) {
                        if (selectedIndex == 3) {
                            this.keyPressed(-6);
                        } else {
                            selectedIndex = 3;
                        }
                    }
                    if (160 < pointerY && pointerY < 180) {
                        if (selectedIndex == 4) {
                            this.keyPressed(-6);
                        } else {
                            selectedIndex = 4;
                        }
                    }
                }

                if (110 < pointerX && pointerX < 135) {
                    if (35 < pointerY && pointerY < 50) {
                        this.keyPressed(-1);
                    } else if (190 < pointerY && pointerY < 205) {
                        this.keyPressed(-2);
                    }
                }
                break;

            case 52:

                if (100 < pointerX && pointerX < 140) {
                    if (26 < pointerY && pointerY < 41) {
                        this.keyPressed(-1);
                    } else if (284 < pointerY && pointerY < 298) {
                        this.keyPressed(-2);
                    }
                }
                break;

            case 86:

                if (140 < pointerY && pointerY < 163) {
                    if (pointerX < 45) {
                        this.keyPressed(-311);
                    }
                    if (45 < pointerX && pointerX < 200) {
                        this.keyPressed(-6);
                    }
                    if (200 < pointerX) {
                        this.keyPressed(-422);
                    }
                }
                break;

            case 29:

                if (22 < pointerX && pointerX < 215) { 
                    if (109 < pointerY  && pointerY < 127) { 
                        if (choiceIndex == 0) { 
                            this.keyPressed(-6); 
                        } else { 
                            choiceIndex = 0; 
                        } 
                    } 
                    if (134 < pointerY  && pointerY < 153) { 
                        if (choiceIndex == 1) { 
                            this.keyPressed(-6); 
                        } else { 
                            choiceIndex = 1; 
                        } 
                    } 
                    if (160 < pointerY  && pointerY < 177) { 
                        if (choiceIndex == 2) { 
                            this.keyPressed(-6); 
                        } else { 
                            choiceIndex = 2; 
                        } 
                    } 
                }
                break;

            // Same as case 53, but the panel bounds are a few pixels taller.
            case 196:

                if (4 < pointerX && pointerX < 235) { 
                    if (33 < pointerY  && pointerY < 111) { 
                        if (this.slotCursor == 0) { 
                            this.keyPressed(-6); 
                            break;
                        }
                        this.slotCursor = 0; 
                    } 
                    if (117 < pointerY  && pointerY < 193) { 
                        if (this.slotCursor == 1) { 
                            this.keyPressed(-6); 
                            break;
                        }
                        this.slotCursor = 1; 
                    } 
                    if (199 < pointerY  && pointerY < 277) { 
                        if (this.slotCursor == 2) { 
                            this.keyPressed(-6); 
                            break;
                        }
                        this.slotCursor = 2; 
                    } 
                    this.requestRedraw(true);
                }
                if (100 < pointerX) {
                    if (280 < pointerY && pointerY < 300) {
                        this.keyPressed(-3);
                    }
                }

                break;

            case 76:

                if (75 < pointerX && pointerX < 225) { 
                    if (115 < pointerY  && pointerY < 135) { 
                        if (selectedIndex == 0) { 
                            this.keyPressed(-6); 
                        } else { 
                            selectedIndex = 0; 
                        } 
                    } 
                    if (140 < pointerY  && pointerY < 160) { 
                        if (selectedIndex == 1) { 
                            this.keyPressed(-6); 
                        } else { 
                            selectedIndex = 1; 
                        } 
                    } 
                }

                if (140 < pointerX && pointerX < 160) {
                    if (90 < pointerY && pointerY < 105) {
                        this.keyPressed(-1);
                    } else if (170 < pointerY && pointerY < 185) {
                        this.keyPressed(-2);
                    }
                }
                break;

            case 88:

                // This screen sends no key. It stores the raw touch position for AppConfig to
                // read.
                AppConfig.touchX = pointerX;
                AppConfig.touchY = pointerY;
                break;


            case 84:

                this.keyPressed(-6);
                break;

            case 74:

                this.keyPressed(-6);
                break;

            case 77:

                if (75 < pointerX && pointerX < 225) { 
                    if (115 < pointerY  && pointerY < 134) { 
                        if (tabIndex == 0) { 
                            this.keyPressed(-6); 
                        } else { 
                            tabIndex = 0; 
                        } 
                    } 
                    if (140 < pointerY  && pointerY < 160) { 
                        if (tabIndex == 1) { 
                            this.keyPressed(-6); 
                        } else { 
                            tabIndex = 1; 
                        } 
                    } 
                }

                if (140 < pointerX && pointerX < 160) {
                    if (90 < pointerY && pointerY < 105) {
                        this.keyPressed(-1);
                    } else if (170 < pointerY && pointerY < 185) {
                        this.keyPressed(-2);
                    }
                }

                break;

            case 89:

                // Eight main-menu rows, about 23 px apart. Choosing row n sets menuRow to n +
                // baseOffset.
                if (80 < pointerX && pointerX < 230) {
                    if (78 < pointerY && pointerY < 98) {
                        if (GameLogic.menuScreenRow == 0) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.menuScreenRow = 0;
                        GameLogic.menuRow = GameLogic.menuScreenRow + this.baseOffset;
                    }
                    if (103 < pointerY && pointerY < 122) {
                        if (GameLogic.menuScreenRow == 1) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.menuScreenRow = 1;
                        GameLogic.menuRow = GameLogic.menuScreenRow + this.baseOffset;
                    }
                    if (126 < pointerY && pointerY < 145) {
                        if (GameLogic.menuScreenRow == 2) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.menuScreenRow = 2;
                        GameLogic.menuRow = GameLogic.menuScreenRow + this.baseOffset;
                    }
                    if (149 < pointerY && pointerY < 168) {
                        if (GameLogic.menuScreenRow == 3) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.menuScreenRow = 3;
                        GameLogic.menuRow = GameLogic.menuScreenRow + this.baseOffset;
                    }
                    if (171 < pointerY && pointerY < 190) {
                        if (GameLogic.menuScreenRow == 4) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.menuScreenRow = 4;
                        GameLogic.menuRow = GameLogic.menuScreenRow + this.baseOffset;
                    }
                    if (195 < pointerY && pointerY < 213) {
                        if (GameLogic.menuScreenRow == 5) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.menuScreenRow = 5;
                        GameLogic.menuRow = GameLogic.menuScreenRow + this.baseOffset;
                    }
                    if (218 < pointerY && pointerY < 238) {
                        if (GameLogic.menuScreenRow == 6) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.menuScreenRow = 6;
                        GameLogic.menuRow = GameLogic.menuScreenRow + this.baseOffset;
                    }
                    if (241 < pointerY && pointerY < 260) {
                        if (GameLogic.menuScreenRow == 7) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.menuScreenRow = 7;
                        GameLogic.menuRow = GameLogic.menuScreenRow + this.baseOffset;
                    }
                    // wrap the offset around half the cell table
                    int entryCount = GameLogic.listItems.length >> 1;
                    if (GameLogic.menuRow > entryCount - 1) {
                        GameLogic.menuRow -= entryCount;
                    }

                    // The arrows sit inside the outer x range of 80 to 230, so they are reached
                    // only when no row tap has confirmed and left the switch.
                    if (148 < pointerX && pointerX < 168) {
                        if (62 < pointerY && pointerY < 76) {
                            this.keyPressed(-1);
                        }
                        if (265 < pointerY && pointerY < 279) {
                            this.keyPressed(-2);
                        }
                    }
                }

                break;

            // Menu rows 40 px apart. Rows 1 to 4 are ignored while unlocked[n] is false. The break
            // leaves the switch, so lower rows are not tested for that tap.
            case 80:

                if (44 < pointerY && pointerY < 80) {
                    // Unlike the other lists, a confirm here also assigns GameLogic.selectedTip again. The
                    // value does not change, and the assignment happens after the key has been
                    // handled.
                    if (GameLogic.selectedTip == 0) {
                        this.keyPressed(-6);
                    }
                    GameLogic.selectedTip = 0;
                }
                if (84 < pointerY && pointerY < 120) {
                    if (!GameLogic.unlocked[1]) {
                        break;
                    }
                    if (GameLogic.selectedTip == 1) {
                        this.keyPressed(-6);
                    }
                    GameLogic.selectedTip = 1;
                }
                if (124 < pointerY && pointerY < 160) {
                    if (!GameLogic.unlocked[2]) {
                        break;
                    }
                    if (GameLogic.selectedTip == 2) {
                        this.keyPressed(-6);
                    }
                    GameLogic.selectedTip = 2;
                }
                if (164 < pointerY && pointerY < 200) {
                    if (!GameLogic.unlocked[3]) {
                        break;
                    }
                    if (GameLogic.selectedTip == 3) {
                        this.keyPressed(-6);
                    }
                    GameLogic.selectedTip = 3;
                }
                if (204 < pointerY && pointerY < 240) {
                    if (!GameLogic.unlocked[4]) {
                        break;
                    }
                    if (GameLogic.selectedTip == 4) {
                        this.keyPressed(-6);
                    }
                    GameLogic.selectedTip = 4;
                }

                break;

            case 81:

                // Three large tiles. A tap only moves the selection and never confirms.
                if (65 < pointerX && pointerX < 230) {
                    if (30 < pointerY && pointerY < 70) {
                        selectedIndex = 0;
                    }
                    if (115 < pointerY && pointerY < 155) {
                        selectedIndex = 1;
                    }
                    if (200 < pointerY && pointerY < 240) {
                        selectedIndex = 2;
                    }
                }
                break;

            case 85:

                if (140 < pointerY && pointerY < 165) {
                    if (pointerX < 45) {
                        this.keyPressed(-311);
                    }
                    if (45 < pointerX && pointerX < 200) {
                        this.keyPressed(-6);
                    }
                    if (200 < pointerX) {
                        this.keyPressed(-422);
                    }
                }

                break;

            // These screens send key codes 116 and 98 instead of -1 and -2 for their up and down
            // arrows.
            case 69:

                if (108 < pointerX && pointerX < 137) {
                    if (30 < pointerY && pointerY < 42) {
                        this.keyPressed(116);
                    } else if (275 < pointerY && pointerY < 295) {
                        this.keyPressed(98);
                    }
                }
                break;

            case 93:

                if (110 < pointerX && pointerX < 135) {
                    if (25 < pointerY && pointerY < 45) {
                        this.keyPressed(116);
                    } else if (275 < pointerY && pointerY < 295) {
                        this.keyPressed(98);
                    }
                }
                break;

            case 94:

                // The wide button below the two side panels always confirms, whatever sideIndex
                // is.
                if (25 < pointerX && pointerX < 215 && 188 < pointerY && pointerY < 213) {
                    this.keyPressed(-6);
                }

                // Two side-by-side panels. Tapping the chosen panel confirms it and tapping the
                // other one selects it.
                if (110 < pointerY && pointerY < 182) {
                    if (30 < pointerX && pointerX < 110) {
                        if (GameLogic.sideIndex == 0) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.sideIndex = 0;
                    }
                    if (126 < pointerX && pointerX < 206) {
                        if (GameLogic.sideIndex == 1) {
                            this.keyPressed(-6);
                            break;
                        }
                        GameLogic.sideIndex = 1;
                    }
                }

                // Thin edge strips. When the strip's side is already chosen, the tap is sent as
                // -311 on the left or -422 on the right. Otherwise the tap only switches
                // sideIndex.
                if (119 < pointerY && pointerY < 215) {
                    if (5 < pointerX && pointerX < 23) { 
                        if (GameLogic.sideIndex == 0) { 
                            this.keyPressed(-311); 
                            break;
                        }
                        GameLogic.sideIndex = 0; 
                    } 
                    if (215 < pointerX && pointerX < 235) { 
                        if (GameLogic.sideIndex == 1) { 
                            this.keyPressed(-422); 
                            break;
                        }
                        GameLogic.sideIndex = 1; 
                    } 
                }
                break;

            default:
                break;
        }
        // This runs for every screen after the switch unless a case exited early. It reads
        // screenStack[stackTop], so screenStack must be set and stackTop must be in range before any
        // touch arrives.
        System.out.println("m_nCurrentState:::" + activeScreen + "::SM_Game_state[SM_Game_depth]:::" + screenStack[stackTop]);

        // While screen 9 is on top of the stack, a column on the left edge adds a -4 button and a 32 button
        // when activeScreen is 3, 4, 5 or 56.
        if (screenStack[stackTop] == 9) {
            if (activeScreen == 3 || activeScreen == 56 || activeScreen == 4 || activeScreen == 5) {
                if (5 < pointerX && pointerX < 32) {
                    System.out.println("3");
                    if (25 < pointerY && pointerY < 65) {
                        System.out.println("1");
                        this.keyPressed(-4);
                    }
                    if (90 < pointerY && pointerY < 120) {
                        System.out.println("2");
                        this.keyPressed(32);
                    }
                }
            }
        }

        // While screen 10 is on top of the stack and activeScreen is 4, an area on the right sends -3.
        if (screenStack[stackTop] == 10) {
            if (activeScreen == 4) {
                if (145 < pointerX && pointerX < 230) {
                    if (132 < pointerY && pointerY < 205) {
                        this.keyPressed(-3);
                    }
                }
            }
        }

    }

    /**
     * Releases whatever key the last hold recorded, whichever key a touch produced. lastHeldKey
     * has to be kept up to date elsewhere so that the release matches the press.
     */
    protected final void pointerReleased(int pointerX, int pointerY) {
        this.keyReleased(this.lastHeldKey);
        this.pointerDown = false;
    }


    static void applyDifficulty() {
        // The lessons have one level: their shots are the player's alone (the coach, player 1,
        // never plays), so taking or skipping them sets no CPU difficulty.
    }

    static void buildTrigTables() {
        // The sine quarter and the square-root table come whole from pack 8, and sinLookup, cosLookup
        // and fixedSqrt read them as they are, so no further table is derived from them.
    }

    static boolean canSaveHere() {
        // A career match saves its profile's progress (screen 64) while a profile is playing.
        return mode == 1 && selectedSlot >= 0;
    }

    static boolean continueAfterLessons() {
        // After the last lesson: lessons taken before a career, quick match or challenge (game
        // types 1, 2, 3) go on to that game, as the lessons' quit dialog does (143); the lessons of
        // the main menu (12) leave the way on to their caller.
        if (gameType == 12) {
            return false;
        }
        prepareNextGame();
        GameLogic.loadNext();
        return true;
    }

    static void clearPanels() {
        // The main menu's list, drawn over the screens' own picture, is hidden under a full page.
        menuOverlay = false;
    }

    static void startNormalTurns() {
        // The normal turns of a frame begin (after the lag): the frame's rack, reds on, phase 4.
        beginStage();
    }

    static void closeLog() {
        // The message box is closed: its text is dropped and paint stops drawing it.
        resetPrompt();
    }

    static void drawBackground(Graphics g) {
        // The pocket holes on the cloth, each centred on its pocket, while the table is shown (its
        // backdrop comes last in the match's resources).
        for (int k = 0; venueBackdrop != null && pockets != null && k < pockets.length; k++) {
            clothSprite.drawFrame(g, 1, offsetX + (pockets[k].posX >> FP_SHIFT), offsetY + (-pockets[k].posY >> FP_SHIFT), 0);
        }
    }

    static void drawSpinPanel(Graphics g) {
        // The spin panel over the table while screen 10 is open.
        paintSpinPanel(g);
    }

    static void drawGrid(Graphics g) {
        // unwritten
    }

    static void drawHud(Graphics g) {
        // The aim guide while aiming, then the spark of a hard contact.
        if (aimGuideShown) {
            paintAimGuide(g);
        }
        paintEffect(g);
    }

    static void drawHudOverlay(Graphics g) {
        // During the roll the close-up is drawn by paint, over the letterbox's bars.
        if (!playbackView) {
            paintPocketView(g);
        }
    }

    static void drawPickFrame(Graphics g) {
        // The character pick's frame, under the chosen character's card that paintSummary adds.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, 5, 0, 0);
    }

    static void drawStatusPanel(Graphics g) {
        // The open message box over the frame: its layer with the scroll pointers and the speech
        // tail, then the page of text on it.
        drawTriangleOverlay(g);
        drawMessage(g);
    }

    static void drawTextPanel(Graphics g) {
        // The page of the help text, the item info and the credits: layer 35 (its arrows as set), the
        // title at the top.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSceneLayer(g, 35, 0, 0);
        fonts[5].setPalette(1);
        fonts[5].drawString(g, helpTitle, 120, 8, 17);
    }

    static void endTurn() {
        // The turn timer that setupLevel starts restarts for the next turn.
        GameLogic.timerElapsed = 0;
        GameLogic.timerTicks = 0;
        GameLogic.timerSeconds = 10;
    }

    static void enterSubScreen(int screenId, int event) {
        handleCommand(screenId, event);
    }

    static void fastForward() {
        // Back skips the rolling: the balls are run until they rest.
        do {
            Actor.movingCount = 0;
            Actor.stepPhysics(50);
        } while (Actor.movingCount != 0);
    }

    static void finishTable() {
        // unwritten
    }

    static void focusCamera(Actor target, boolean animate) {
        // The pocket close-up watches the shot that target (the cue ball) starts.
        pocketViewEnabled = true;
    }

    static void focusPocket(int pocket) {
        watchPocket(pocket);
    }

    static boolean hasFreeBall() {
        // A challenge played over several tries has tries left to show (screen 22); other frames
        // have none.
        return mode == 4 && isSelectedUnitStacked();
    }

    static boolean hasSavedTable(int slot) {
        // unwritten
        return false;
    }

    static void closeExtraPack() {
        // The pack opened by openExtraPack is let go once its sprites are made.
        closePack();
    }

    static void initChoices(int count) {
        // A list of screen 38 with count entries, the cursor on the first: the challenge picker
        // fills choiceOrder with the open ones of choiceTable's count; the cursor's rows are the
        // ones on screen, at most the five of layer 14.
        choiceTable = new int[count];
        choiceOrder = new byte[count];
        menuItemCount = Math.min(count, 5);
        cyclic = true;
        selectedIndex = 0;
        selectionIndex = 0;
    }

    static void loadSound(int slot) {
        // Sound slot n plays "/sound<n>.wav"; on a host without audio the slot stays empty and the game
        // runs on silently.
        try {
            sounds[slot] = Manager.createPlayer(GameCanvas.class.getResourceAsStream(new StringBuffer().append("/sound").append(slot).append(".wav").toString()), "audio/x-wav");
            sounds[slot].realize();
        } catch (Exception e) {
            sounds[slot] = null;
        }
    }

    static void prepareNextGame() {
        // After a career result: the players and the screen that the career goes on to.
        advanceStage();
    }

    static byte[] loadBytes(int index) {
        return packEntries[index];
    }

    static byte[] takePackEntry(int index, boolean keep) {
        // Without keep, the pack gives up its copy once the caller holds the bytes.
        byte[] bytes = packEntries[index];
        if (!keep) {
            packEntries[index] = null;
        }
        return bytes;
    }

    static byte[] loadPalette(int index) {
        return packEntries[index];
    }

    static byte[] loadRawTable(int index) {
        return packEntries[index];
    }

    static void loadSlotPreview(int slot) {
        // The profile list shows each slot as its record holds it.
        loadProfile(slot);
    }

    static byte[] loadTableBytes(int index) {
        return packEntries[index];
    }

    static void openPackByName(String name) {
        // The loading sequence names the next pack as "/<number>" after an 8000 marker.
        openPack(name, false);
    }

    static void openLogEntry() {
        // The message that showLabel set up opens on its first page, its lines centred in the box.
        centerMessage();
        requestRedraw(true);
    }

    static void openOptions() {
        // unwritten
    }

    static void openPack(String name, boolean keep) {
        // A pack is a u16 entry count, then each entry as a 32-bit length and its bytes. The whole pack
        // is read into packEntries, so it stays readable until the next pack whether or not keep is
        // set; packOffsets keeps each entry's offset and resourceCount counts those offsets, one more
        // than the entries.
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            byte[] pack = out.toByteArray();
            int count = pack[0] & 0xFF | (pack[1] & 0xFF) << 8;
            packEntries = new byte[count][];
            packOffsets = new int[count + 1];
            int pos = 2;
            for (int i = 0; i < count; i++) {
                int length = readIntLE(pack, pos);
                packOffsets[i] = pos += 4;
                packEntries[i] = new byte[length];
                System.arraycopy(pack, pos, packEntries[i], 0, length);
                pos += length;
            }
            packOffsets[count] = pos;
            resourceCount = count + 1;
        } catch (Exception e) {
        }
    }

    static void openSpinPanel() {
        initSpinPanel();
    }

    static void patchListRow(int row, boolean shown, int textId) {
        // A row of screen 38's list (layer 14): its mark, box and text shown or hidden, and the
        // text's id when shown.
        int visible = shown ? 1 : 0;
        patchField(12, 14, 60 + row, visible);
        patchField(2, 14, row, visible);
        patchField(8, 14, row, visible);
        if (shown) {
            patchField(9, 14, row, textId);
        }
    }

    static void paintLayout(Graphics g) {
        drawTextPanel(g);
    }

    static void recordReplayFrame() {
        recordFrameDeltas();
    }

    static void playSound(int id, boolean stopCurrent) {
        // MusicPlayer's thread plays it: music (ids 0..8) repeats, an effect plays once, and with the
        // flag set the sound already playing is stopped first.
        if (!soundEnabled || musicPlayer == null) {
            return;
        }
        lastSoundId = id;
        for (int i = 0; i < 100; i++) {
            if (musicPlayer.actions[i] == -1) {
                musicPlayer.actionArgs[i][0] = id;
                musicPlayer.actionArgs[i][1] = id <= 8 ? -1 : 1;
                musicPlayer.actionArgs[i][2] = stopCurrent ? 1 : 0;
                musicPlayer.actions[i] = 1001;
                return;
            }
        }
    }

    static void prepareResource(int pack) {
        openPackId(pack);
    }

    static void prepareRound() {
        // The twins' places before the trial are the start of the recorded frames.
        snapshotCells();
    }

    static void showOpponentCard(int stageEntry) {
        // The ending shows the card of the career's last opponent (the character of stageEntry).
        showImage(stageEntry, false);
    }

    static byte[] readResource(int index) {
        return packEntries[index];
    }

    static void refreshMenu() {
        // unwritten
    }

    static void replayShot() {
        replayFrameDeltas();
    }

    static void resetAchievements() {
        // unwritten
    }

    static void resetActors() {
        // unwritten
    }

    static void resetBoard() {
        // unwritten
    }

    static void resetEffects() {
        // A shot played with cpuMode off (the break, or after a foul) is first tried on the twins and
        // replayed (screens 18 and 20): no live frames before the replay, and the first trial step
        // starts at once.
        framesToContact = 0;
        stepBudget = 0;
    }

    static void resetForNextTurn() {
        // unwritten
    }

    static void resetInventory() {
        // A new profile owns the house cue (cue 0, column 15's bit 0) and plays with it.
        slotData[selectedSlot][15] = 1;
        slotData[selectedSlot][8] = 0;
    }

    static void resetLevelState() {
        // No ball waits for a re-spot and the cue ball is not in hand from an earlier frame.
        respotPending = false;
        respotMask = 0;
        ballInHand = false;
        cueBallPlaced = false;
    }

    static void loadLessonScene() {
        // The lesson base's scene: lesson lessonIndex's balls, players and texts.
        startLesson();
    }

    static void readHighScores() {
        // The high-score table is read from its record, or the defaults, the first time it is needed.
        loadHighScores();
    }

    static void resetPhase() {
        // unwritten
    }

    static void resetRecords() {
        // The high-score table goes back to its defaults, saved over the old record.
        loadHighScores();
        loadDefaultHighScores();
        saveHighScores();
    }

    static void closePack() {
        // Drops the open pack before the next one is read.
        packEntries = null;
        packOffsets = null;
        resourceCount = 0;
    }

    static void resetSettings() {
        resetState();
    }

    static void stopSceneForEnding() {
        // The career's last match is over: its scene stops (the players' pictures, the HUD, the
        // cue's power button) before the ending, as finishMatch stops it before the menus.
        stopScene();
    }

    static void resetStats() {
        GameLogic.gameCount = 0;
        GameLogic.winCount = 0;
    }

    static void resetUpgrades() {
        // A new profile's cues have no tips yet.
        for (int cue = 0; cue < 6; cue++) {
            GameLogic.tipLevels[selectedSlot][cue] = 0;
        }
    }

    static void resolveShot() {
        // Everything has stopped: the shot is over and the pocket close-up closes.
        GameLogic.shotActive = false;
        pocketViewEnabled = false;
        closePocketView();
    }

    static void restoreHud() {
        // The main menu's list shows again under the screens opened from it.
        menuOverlay = screenStack[0] == 89;
    }

    static void restoreSoftkeys() {
        // A menu closed with a soft key leaves that key up, so the screen below does not take it
        // as a press of its own (the left soft key pauses a frame).
        keyState &= ~(keyBindings[1] | keyBindings[7]);
        prevKeys = keyState;
    }

    static void saveProgress() {
        // Everything that is kept: the three profiles, the options and the high scores.
        saveAllProfiles();
        saveOptions();
        saveHighScores();
    }

    static void scoreShot() {
        // The rules judge the shot from its contact log: points, fouls and the flags for updateTurn.
        updateGameplayFrame();
    }

    static void openPackId(int pack) {
        openPack(new StringBuffer().append("/").append(pack).toString(), false);
    }

    static void unlockFirstOpponent(int stageEntry) {
        // A new career: the first stage's opponent (the character of stageEntry) can be picked.
        unlockCharacter(stageEntry);
    }

    static void setCueBall(Actor ball) {
        // unwritten
    }

    static void setFakeTouchPressed() {
        // unwritten
    }

    static void setLevelActive(boolean active) {
        // The career's venue select (86) shows its chosen venue from the start.
        GameLogic.targetVisible = active;
    }

    static void setRuleCommand(int slot) {
        // The next rule command of updateGameplayFrame's queue (-1 ends it), started with value 0.
        setSubScreen(slot);
    }

    static void setupSlots() {
        // The two players' side slots: pose, anchor and position of each player's picture, the
        // shot-button state and position, and which of the ten character pictures are shown.
        portraitPoses = new int[2];
        portraitFlags = new int[2];
        portraitPositions = new int[2][2];
        portraitVisible = new boolean[10];
        powerBarVisible = new boolean[2];
        powerBarPositions = new int[2][2];
    }

    static void showAimGuide(boolean show, boolean refresh) {
        // The table view is shown again with its aim guide worked out afresh, and the balls the
        // target keys cycle through are sorted by their angle from the cue ball where they lie now.
        aimGuideVisible = show;
        aimDirty = true;
        sortBallsByAngle();
    }

    static void showHint(int id, int kind, boolean show) {
        // The CPU's turn (screens 43, 44) as its thought bubble grows: state id of the shot search
        // entered (kind 0, the bubble starts again) or run a frame (kind 1, the bubble's ticks).
        if (kind == 0) {
            thoughtBubbleFrame = 0;
        } else if (kind == 1) {
            bubbleTicks++;
        }
        onStateChange(id, kind, show);
    }

    static void showPreMatchCard() {
        // The card before a match: both players' pictures and names slide in on layer 31.
        setupLevel();
        GameLogic.splashActive = true;
        GameLogic.splashOffset = 0;
        GameLogic.splashSpeed = 0;
        GameLogic.splashFrame = 0;
    }

    static boolean slotsFull() {
        // The record store has no room left to save a profile, which both a new and a played
        // profile need.
        try {
            RecordStore store = RecordStore.openRecordStore("snooker", true);
            int free = store.getSizeAvailable();
            store.closeRecordStore();
            return free < 128;
        } catch (Exception e) {
            return false;
        }
    }

    static void clearLessonMessages() {
        // Messages left from the lesson are dropped before the next scene or match (as screen 4
        // does on leaving).
        clearLog();
    }

    static void toggleOption() {
        // unwritten
    }

    static void openExtraPack(int slot) {
        // Ids 147 and 1061 are loaded by their screens, outside the loading screen's maps, from
        // pack "/slot".
        openPackId(slot);
    }

    static void updateCamera() {
        // The side panels follow the table as it slides to the other side.
        portraitPositions[0][0] = offsetX - 90;
        portraitPositions[1][0] = offsetX + 240;
        targetIconPositions[0][0] = offsetX - 90 + 3;
        targetIconPositions[1][0] = offsetX + 211;
        namePositions[0][0] = offsetX + 12 - 90 + 29;
        namePositions[1][0] = offsetX + 225 - 29;
    }

    static void updateLevelPicker() {
        // The challenge picker: the cursor scrolls over the open challenges (updateScroll), and the
        // five rows of layer 14 show their titles (210 + n) under the title "Challenges".
        updateScroll();
        if (selectionIndex > 4) {
            selectionIndex = 4;
        }
        selectedIndex = selectionIndex;
        patchField(9, 14, 50, 129);
        for (int i = 0; i < 5; i++) {
            int row = choicePos - selectionIndex + i;
            boolean shown = row < choiceCount;
            patchListRow(i, shown, shown ? 210 + choiceOrder[row] : 0);
        }
    }

    static void updatePower() {
        // The power meter swings up and down between 0 and full power.
        swingPowerMeter();
    }

    static void setSlotState(int character) {
        // The profile's character (its field 1) takes player 0's side.
        setPlayerCharacter(0, character);
    }

    static void selectStage(int stage) {
        // unwritten
    }

    static boolean isCharacterPickable(int character) {
        // Character stage can be picked by the side choosing now (initCharacterPick).
        return canPickCharacter(character);
    }
}
