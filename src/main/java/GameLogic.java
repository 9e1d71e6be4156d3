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
    static void applyLevel(int arg0) {
        // unwritten
    }
    static void beginGame() {
        // unwritten
    }
    static boolean canBuy(int arg0) {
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
    static boolean checkCondition(int arg0) {
        // unwritten
        return false;
    }
    static void clear() {
        // unwritten
    }
    static void clearFlag(int arg0) {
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
    static void completeStage(int arg0) {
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
    static int demoValue(int arg0) {
        // unwritten
        return 0;
    }
    static void drawEffects(Graphics arg0) {
        // unwritten
    }
    static void drawInfo(Graphics arg0) {
        // unwritten
    }
    static void drawNumber(int arg0, int arg1, int arg2) {
        // unwritten
    }
    static void drawOverlay(Graphics arg0) {
        // unwritten
    }
    static void drawPanel(Graphics arg0, int arg1, int arg2, int arg3, int arg4) {
        // unwritten
    }
    static void drawRating(int arg0, int arg1, int arg2) {
        // unwritten
    }
    static void enterHub() {
        // unwritten
    }
    static void finishIntro() {
        // unwritten
    }
    static void finishMatch(boolean arg0) {
        // unwritten
    }
    static int firstScoreEntry() {
        // unwritten
        return 0;
    }
    static String formatNumber(int arg0) {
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
    static void handleKey(int arg0) {
        // unwritten
    }
    static void handleSpecialTurn() {
        // unwritten
    }
    static boolean hasCondition(int arg0) {
        // unwritten
        return false;
    }
    static boolean hasFeature(int arg0) {
        // unwritten
        return false;
    }
    static boolean hasFlag(int arg0) {
        // unwritten
        return false;
    }
    static boolean isBetween(int arg0, int arg1, int arg2) {
        // unwritten
        return false;
    }
    static boolean isEmptyEntry(int arg0) {
        // unwritten
        return false;
    }
    static boolean isKeyPressed(int arg0) {
        // unwritten
        return false;
    }
    static boolean isLocked(int arg0) {
        // unwritten
        return false;
    }
    static boolean isMode(int arg0) {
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
    static void leaveSelection(boolean arg0) {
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
    static void loadSlot(int arg0) {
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
    static int nextItem(int arg0) {
        // unwritten
        return 0;
    }
    static int nextShopItem() {
        // unwritten
        return 0;
    }
    static int nextStage(int arg0) {
        // unwritten
        return 0;
    }
    static void onKeyPressed(int arg0) {
        // unwritten
    }
    static void onProfileSelected(int arg0) {
        // unwritten
    }
    static void onScreenChange(int arg0) {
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
    static void paintFrameOverlay(Graphics arg0, int arg1, int arg2, int arg3, int arg4) {
        // unwritten
    }
    static void paintOverlay(Graphics arg0) {
        // unwritten
    }
    static int previousCharacter() {
        // unwritten
        return 0;
    }
    static int previousItem(int arg0) {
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
    static void resetSlot(int arg0) {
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
    static void runLoadTask(Graphics arg0, int arg1) {
        // unwritten
    }
    static void saveProfileState(int arg0) {
        // unwritten
    }
    static void selectChoice(int arg0) {
        // unwritten
    }
    static void selectItem(int arg0) {
        // unwritten
    }
    static void selectTrack(int arg0) {
        // unwritten
    }
    static void setCharacter(int arg0) {
        // unwritten
    }
    static void showDialog(int arg0, int arg1, int arg2, int arg3, int arg4) {
        // unwritten
    }
    static void showHeader(int arg0, int arg1, int arg2, int arg3, int arg4) {
        // unwritten
    }
    static void showPrompt(int arg0, int arg1, boolean arg2) {
        // unwritten
    }
    static void start() {
        // unwritten
    }
    static void startChapter(int arg0) {
        // unwritten
    }
    static void startMatch(int arg0) {
        // unwritten
    }
    static void startStory() {
        // unwritten
    }
    static void startTransition(int arg0, int arg1, int arg2, int arg3) {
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
    static void unlock(int arg0) {
        // unwritten
    }
    static void updateChallenge(boolean arg0) {
        // unwritten
    }
    static void updateLanguage(boolean arg0) {
        // unwritten
    }
    static void updatePortal(boolean arg0) {
        // unwritten
    }
    static void updateShop(boolean arg0) {
        // unwritten
    }
    static void updateStats(boolean arg0) {
        // unwritten
    }
    static void updateTraining(boolean arg0) {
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
