import javax.microedition.lcdui.Graphics;

/**
 * Menus, career, shop, loading and demo state shared by the GameCanvas screens.
 */
public class GameLogic {

    static int activeSlot;
    static int bonusOffset;
    static int bonusSlot;
    static boolean busy;
    static int characterIndex;
    static Sprite[] characterSprites;
    static int[][] choiceTable;
    static Object demoScript;
    static int demoStep;
    static int demoTicks;
    static int demoTimer;
    static int difficulty;
    static int[] effectFrames;
    static int[][] effectPositions;
    static Sprite[] effectSprites;
    static boolean[] effectVisible;
    static boolean effectsVisible;
    static boolean enabled;
    static int[] entryFrames;
    static int gameCount;
    static int highestStage;
    static Sprite icons;
    static int lastSlot;
    static byte[] layoutData;
    static boolean levelPending;
    static int[] listItems;
    static String listTitle;
    static int listTop;
    static int loadProgress;
    static int loadStep;
    static int[] loadTasks;
    static int loadTotal;
    static Sprite loadingBar;
    static Sprite markerSprite;
    static boolean matchRunning;
    static boolean menuOpen;
    static int modeIndex;
    static boolean newGame;
    static Sprite overlaySprite;
    static boolean overlayVisible;
    static byte[] pathData;
    static Object pendingMatch;
    static int previousScreen;
    static int primarySlot;
    static byte[][] profileRecords;
    static boolean quitRequested;
    static boolean replayAllowed;
    static int replayMode;
    static boolean resumePending;
    static int returnScreen;
    static int[][] rewardTable;
    static int saveState;
    static int selectedCharacter;
    static int selectedEntry;
    static int selectedItem;
    static int selectedLevel;
    static Object selection;
    static int shopItem;
    static int[] shopTable;
    static boolean shotActive;
    static int sideIndex;
    static boolean skipIntro;
    static int[] slotFlags;
    static int[][] slotItems;
    static int soundVolume;
    static boolean splashActive;
    static int splashFrame;
    static int splashOffset;
    static int splashSpeed;
    static int stageIndex;
    static int stageMode;
    static int stageProgress;
    static int[][] stageTable;
    static int startupMode;
    static int state;
    static int stepIndex;
    static boolean targetVisible;
    static int timerElapsed;
    static boolean timerRunning;
    static int timerSeconds;
    static int timerTicks;
    static int totalSteps;
    static int trainingState;
    static boolean[] unlocked;
    static boolean vibrationEnabled;
    static int visitCount;
    static int winCount;
    static void acknowledge() {
        // unwritten
    }
    static void applyLevel(int level) {
        // unwritten
    }
    static void beginGame() {
        // unwritten
    }
    static boolean canBuy(int item) {
        // unwritten
        return false;
    }
    static void cancelDelete() {
        // unwritten
    }
    static void cancelQuit() {
        // unwritten
    }
    static void cancelReset() {
        // unwritten
    }
    static boolean checkCondition(int condition) {
        // unwritten
        return false;
    }
    static void clear() {
        // unwritten
    }
    static void clearFlag(int flag) {
        // unwritten
    }
    static void clearKeys() {
        // unwritten
    }
    static void closeChallenge() {
        // unwritten
    }
    static void closeLanguage() {
        // unwritten
    }
    static void closePortal() {
        // unwritten
    }
    static void closeShop() {
        // unwritten
    }
    static void closeTraining() {
        // unwritten
    }
    static void completeStage(int stage) {
        // unwritten
    }
    static void confirmDelete() {
        // unwritten
    }
    static void confirmQuit() {
        // unwritten
    }
    static void confirmReset() {
        // unwritten
    }
    static void continueGame() {
        // unwritten
    }
    static boolean demoHasNext() {
        // unwritten
        return false;
    }
    static int demoValue(int index) {
        // unwritten
        return 0;
    }
    static void drawEffects(Graphics g) {
        // unwritten
    }
    static void drawInfo(Graphics g) {
        // unwritten
    }
    static void drawNumber(int x, int y, int value) {
        // unwritten
    }
    static void drawOverlay(Graphics g) {
        // unwritten
    }
    static void drawPanel(Graphics g, int x, int y, int layer, int element) {
        // unwritten
    }
    static void drawRating(int x, int y, int stars) {
        // unwritten
    }
    static void enterHub() {
        // unwritten
    }
    static void finishIntro() {
        // unwritten
    }
    static void finishMatch(boolean won) {
        // unwritten
    }
    static int firstScoreEntry() {
        // unwritten
        return 0;
    }
    static String formatNumber(int value) {
        // unwritten
        return null;
    }
    static int getResumePoint() {
        // unwritten
        return 0;
    }
    static void goBack() {
        // unwritten
    }
    static void handleFreeTurn() {
        // unwritten
    }
    static void handleKey(int key) {
        // unwritten
    }
    static void handleSpecialTurn() {
        // unwritten
    }
    static boolean hasCondition(int condition) {
        // unwritten
        return false;
    }
    static boolean hasFeature(int feature) {
        // unwritten
        return false;
    }
    static boolean hasFlag(int flag) {
        // unwritten
        return false;
    }
    static boolean isBetween(int a, int b, int value) {
        // unwritten
        return false;
    }
    static boolean isEmptyEntry(int entry) {
        // unwritten
        return false;
    }
    static boolean isKeyPressed(int mask) {
        // unwritten
        return false;
    }
    static boolean isLocked(int level) {
        // unwritten
        return false;
    }
    static boolean isMode(int mode) {
        // unwritten
        return false;
    }
    static int lastScoreEntry() {
        // unwritten
        return 0;
    }
    static void layout() {
        // unwritten
    }
    static void leaveSelection(boolean accepted) {
        // unwritten
    }
    static void leaveShop() {
        // unwritten
    }
    static void loadMatch() {
        // unwritten
    }
    static void loadNext() {
        // unwritten
    }
    static void loadSlot(int slot) {
        // unwritten
    }
    static int nextCharacter() {
        // unwritten
        return 0;
    }
    static int nextChoice() {
        // unwritten
        return 0;
    }
    static int nextItem(int item) {
        // unwritten
        return 0;
    }
    static int nextShopItem() {
        // unwritten
        return 0;
    }
    static int nextStage(int stage) {
        // unwritten
        return 0;
    }
    static void onKeyPressed(int keyCode) {
        // unwritten
    }
    static void onProfileSelected(int slot) {
        // unwritten
    }
    static void onScreenChange(int screen) {
        // unwritten
    }
    static void openAbout() {
        // unwritten
    }
    static void openLanguage() {
        // unwritten
    }
    static void openPortal() {
        // unwritten
    }
    static void openShop() {
        // unwritten
    }
    static void openStats() {
        // unwritten
    }
    static void paintFrameOverlay(Graphics g, int x, int y, int layer, int element) {
        // unwritten
    }
    static void paintOverlay(Graphics g) {
        // unwritten
    }
    static int previousCharacter() {
        // unwritten
        return 0;
    }
    static int previousItem(int item) {
        // unwritten
        return 0;
    }
    static int previousShopItem() {
        // unwritten
        return 0;
    }
    static void refresh() {
        // unwritten
    }
    static void releaseResources() {
        // unwritten
    }
    static void resetChoices() {
        // unwritten
    }
    static void resetSlot(int slot) {
        // unwritten
    }
    static void resume() {
        // unwritten
    }
    static void resumeGame() {
        // unwritten
    }
    static void returnToMenu() {
        // unwritten
    }
    static void runLoadTask(Graphics g, int task) {
        // unwritten
    }
    static void saveProfileState(int slot) {
        // unwritten
    }
    static void selectChoice(int choice) {
        // unwritten
    }
    static void selectItem(int item) {
        // unwritten
    }
    static void selectTrack(int track) {
        // unwritten
    }
    static void setCharacter(int character) {
        // unwritten
    }
    static void showDialog(int textId, int titleId, int x, int y, int anchor) {
        // unwritten
    }
    static void showHeader(int textId, int x, int y, int anchor, int flags) {
        // unwritten
    }
    static void showPrompt(int left, int right, boolean wait) {
        // unwritten
    }
    static void start() {
        // unwritten
    }
    static void startChapter(int chapter) {
        // unwritten
    }
    static void startMatch(int match) {
        // unwritten
    }
    static void startStory() {
        // unwritten
    }
    static void startTransition(int type, int screen, int speed, int arg) {
        // unwritten
    }
    static void stop() {
        // unwritten
    }
    static boolean tick() {
        // unwritten
        return false;
    }
    static void tickFrame() {
        // unwritten
    }
    static void unlock(int level) {
        // unwritten
    }
    static void updateChallenge(boolean accepted) {
        // unwritten
    }
    static void updateLanguage(boolean accepted) {
        // unwritten
    }
    static void updatePortal(boolean accepted) {
        // unwritten
    }
    static void updateShop(boolean accepted) {
        // unwritten
    }
    static void updateStats(boolean accepted) {
        // unwritten
    }
    static void updateTraining(boolean accepted) {
        // unwritten
    }
    static int validUpgradeLevel() {
        // unwritten
        return 0;
    }
    static int validUpgradeSlot() {
        // unwritten
        return 0;
    }

}
