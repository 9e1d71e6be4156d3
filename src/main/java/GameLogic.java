import javax.microedition.lcdui.Graphics;

/**
 * Menus, career, shop, loading and demo state shared by the GameCanvas screens.
 */
public class GameLogic {

    static int requestedScreen;
    static int menuRow;
    static int menuScreenRow;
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
    // Screen 80's rows, one a tip level: the tip's icon frame.
    static int[] entryFrames = {6, 7, 8, 9, 10};
    static int gameCount;
    static int highestStage;
    static Sprite icons;
    static int loadedScreen;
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
    static int infoCue;
    static boolean newGame;
    static Sprite overlaySprite;
    static boolean overlayVisible;
    static byte[] pathData;
    static Object pendingMatch;
    static int previousScreen;
    static int targetScreen;
    static byte[][] profileRecords;
    static boolean quitRequested;
    static boolean replayAllowed;
    static int replayMode;
    static boolean resumePending;
    static int returnScreen;
    // The characters' stats shown by the character pick, by character: power, aim, nerve.
    static int[][] characterStats = {{5, 7, 6}, {8, 5, 5}, {6, 6, 7}, {4, 8, 6}, {9, 4, 5},
        {6, 7, 6}, {9, 5, 4}, {5, 6, 8}, {7, 7, 7}, {6, 9, 8}};
    static int saveState;
    static int selectedCue;
    static int selectedTip;
    static int selectedLevel;
    static Object selection;
    static int shopItem;
    // The cues (strings 109..114), in pairs: price, then the bonus that lengthens the aim guide
    // (drawAimLines). Cue 0, the house cue, comes with every profile.
    static int[] shopTable = {0, 0, 100, 10, 250, 20, 500, 30, 1000, 40, 2000, 50};
    static boolean shotActive;
    static int sideIndex;
    static boolean skipIntro;
    static int[] effectFlags;
    // Each profile's cue tip levels, one per cue (strings 109..114); kept in record 10 + slot.
    static int[][] tipLevels = new int[3][6];
    static int soundVolume;
    static boolean splashActive;
    static int splashFrame;
    static int splashOffset;
    static int splashSpeed;
    static int stageIndex;
    static int stageMode;
    static int stageProgress;
    static int[][] stageTable = new int[5][2];
    static int startupMode;
    static int state;
    static int stepIndex;
    static boolean targetVisible;
    static int timerElapsed;
    static boolean timerRunning;
    static int timerSeconds;
    static int timerTicks;
    static int totalSteps;
    static int chosenLevel;
    // Screen 80's rows that can be chosen.
    static boolean[] unlocked = new boolean[5];
    static boolean vibrationEnabled;
    static int visitCount;
    static int winCount;
    static int currentScreen = -1;
    static int headerId = -1;
    static int headerX;
    static int headerY;
    static int headerAnchor;
    // Main menu: the title's text id, then pairs of a row's text id and what it opens (a screen,
    // or for the lists of screen 38 its input mode: 2 quick match, 3 challenges, 12 lessons; 148
    // asks to exit).
    static final int MENU_TITLE = 208;
    static final int[] MENU_ROWS = {127, 53, 128, 2, 129, 3, 131, 196, 130, 12, 132, 91, 135, 52, 133, 29, 134, 88, 136, 93, 138, 148};
    // Name entry's letters on the digit keys 0..9, phone style.
    static final String[] KEY_LETTERS = {" ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

    private static void openRow(int code) {
        switch (code) {
            case 53:
                // a career: the profile list, then the profile's character and name
                GameCanvas.mode = 1;
                GameCanvas.gameType = 1;
                GameCanvas.controllerIds[0] = -1;
                GameCanvas.controllerIds[1] = 0;
            // Case 53 falls through to here after setting up the career, so it too replaces the
            // menu instead of stacking on it.
            case 88:
            case 91:
            case 93:
            case 196:
                // The profile screens, the options, the credits and more games take the menu's place
                // and go back to it themselves: more games replaces itself with the menu, and the
                // notice (95) that the options' reset and the profiles lead to, and the credits' text,
                // would lie under the menu's list.
                GameCanvas.replaceScreen(code);
                break;
            case 3:
                // the challenges are the selected profile's (slotData columns 13 and 14): with none
                // selected, the profiles list first, which selects one and comes back
                if (GameCanvas.selectedSlot < 0) {
                    GameCanvas.replaceScreen(196);
                    break;
                }
            // A challenge with a profile selected falls through, so it shares the list of screen
            // 38.
            case 2:
            case 12:
                // a quick match (2), the challenges (3) or the lessons (12): the list of screen 38,
                // and the game type
                GameCanvas.inputMode = code;
                GameCanvas.gameType = code;
                GameCanvas.pushScreen(38);
                break;
            case 148:
                GameCanvas.dialogIndex = 148;
                GameCanvas.dialogText = GameCanvas.readStringEntry(158);
                GameCanvas.dialogOpener = 89;
                GameCanvas.pushScreen(28);
                break;
            default:
                GameCanvas.pushScreen(code);
                break;
        }
    }
    static void acknowledge() {
        // The title's key press, or a help page closing, dismisses the header left over.
        overlayVisible = false;
    }
    static void applyCharacter(int character) {
        // The chosen profile's character (slotData column 1) is the player's.
        setCharacter(character);
    }
    static void beginGame() {
        // A new game of the profile just selected starts at its first stage.
        stageIndex = 0;
        stageProgress = 0;
        loadNext();
    }
    static boolean canBuy(int item) {
        // A cue not yet owned whose price the profile's cash covers.
        return !ownsCue(item) && GameCanvas.slotData[GameCanvas.selectedSlot][3] >= shopTable[2 * item];
    }
    static void cancelFitTip() {
        // Dialogs 104, 106 and 107 (buy, equip, upgrade) go back to the screen that asked.
        GameCanvas.replaceScreen(GameCanvas.dialogOpener);
    }
    static void cancelBuyCue() {
        GameCanvas.replaceScreen(GameCanvas.dialogOpener);
    }
    static void cancelEquipCue() {
        GameCanvas.replaceScreen(GameCanvas.dialogOpener);
    }
    static boolean checkCondition(int condition) {
        // The test switches (0 wins every frame) are off in play, as hasFeature's are.
        return false;
    }
    static void clear() {
        // A frame starts again: the turn timer is back at its start.
        timerElapsed = 0;
        timerTicks = 0;
        timerSeconds = 10;
    }
    static void clearFlag(int flag) {
        // unwritten
    }
    static void clearKeys() {
        // GameLogic keeps no key state of its own: its screens read GameCanvas.keyState through
        // isKeyPressed, which a screen change leaves as it is.
    }
    static void closeVenueSelect() {
        targetVisible = false;
        levelPending = false;
    }
    static void closeLanguage() {
        // unwritten
    }
    static void closeMainMenu() {
        menuOpen = false;
    }
    static void closeChallengeGrid() {
        // The profile keeps the marks won on the way to the grid.
        GameCanvas.saveProfile(GameCanvas.selectedSlot);
    }
    static void closeLevelSelect() {
        targetVisible = false;
        levelPending = false;
    }
    static void completeChallenge(int challenge) {
        // The challenge is won (slotData column 14) and the next one is open (column 13).
        int[] slot = GameCanvas.slotData[GameCanvas.selectedSlot];
        slot[14] |= 1 << challenge;
        if (challenge < 29) {
            // The shift takes challenge + 1, as + binds tighter than <<: winning challenge 4 sets
            // bit 4 of column 14 and bit 5 of column 13. Challenge 29 is the last of the thirty
            // bits, so it opens nothing.
            slot[13] |= 1 << challenge + 1;
        }
    }
    static void fitTip() {
        // Dialog 107: the chosen tip is fitted to the cue for 20 (screen 80 asks only with that much).
        GameCanvas.slotData[GameCanvas.selectedSlot][3] -= 20;
        // Only the table in memory changes; it reaches the record when saveProfileState runs.
        tipLevels[GameCanvas.selectedSlot][selectedCue] = selectedTip;
        GameCanvas.replaceScreen(GameCanvas.dialogOpener);
    }
    static void buyCue() {
        // Dialog 104: the cue is paid for and owned.
        GameCanvas.slotData[GameCanvas.selectedSlot][3] -= shopTable[2 * shopItem];
        GameCanvas.addOwnedCue(shopItem);
        GameCanvas.replaceScreen(GameCanvas.dialogOpener);
    }
    static void equipCue() {
        // Dialog 106: the profile plays with the chosen cue.
        GameCanvas.slotData[GameCanvas.selectedSlot][8] = selectedCue;
        GameCanvas.replaceScreen(GameCanvas.dialogOpener);
    }
    static void continueGame() {
        loadNext();
    }
    static boolean demoHasNext() {
        // The demo's shot has been played: its next shot comes up, when the script has one.
        int[][] shots = (int[][]) demoScript;
        if (shots.length < 2) {
            return false;
        }
        // The played shot is dropped by copying the rest into a new array, so shot 0 is always the
        // current one for demoValue. A script of one shot is kept as it is.
        int[][] rest = new int[shots.length - 1][];
        System.arraycopy(shots, 1, rest, 0, rest.length);
        demoScript = rest;
        return true;
    }
    static int demoValue(int index) {
        // Value index of the demo's current shot: 0 and 1 the aim (the cue direction's y, then x),
        // 2 the raised cue (1), 3 and 4 the spin offset (x, y), 5 the power.
        return ((int[][]) demoScript)[0][index];
    }
    static void drawEffects(Graphics g) {
        // The four HUD sprites of id 1027, each where and as its slot says.
        for (int i = 0; i < 4; i++) {
            // Each slot draws only when its effectVisible entry is set; the four arrays must each
            // hold at least four entries.
            if (effectVisible[i]) {
                effectSprites[i].drawFrame(g, effectFrames[i], effectPositions[i][0], effectPositions[i][1], effectFlags[i]);
            }
        }
    }
    static void drawInfo(Graphics g) {
        // The message box that GameCanvas.showLabel sets up: its layout layer, then the text.
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        GameCanvas.drawSceneLayer(g, GameCanvas.messageLayer, 0, 0);
        GameCanvas.drawMessage(g);
    }
    static void drawNumber(int x, int y, int value) {
        // A stat of the character pick, right-aligned at x on the back buffer.
        GameCanvas.fonts[4].setPalette(1);
        GameCanvas.fonts[4].drawString(GameCanvas.backBuffer, String.valueOf(value), x, y, Graphics.TOP | Graphics.RIGHT);
    }
    static void drawOverlay(Graphics g) {
        if (headerId >= 0) {
            GameCanvas.fonts[5].setPalette(1);
            GameCanvas.fonts[5].drawString(g, GameCanvas.readStringEntry(headerId), headerX, headerY, headerAnchor);
        }
    }
    static void drawPanel(Graphics g, int x, int y, int layer, int element) {
        // unwritten
    }
    static void drawRating(int x, int y, int stars) {
        // A profile's skill as a row of marks on the back buffer.
        for (int i = 0; i < stars; i++) {
            // The marks sit 11 pixels apart: the third one is at x + 22.
            GameCanvas.fonts[0].drawFrame(GameCanvas.backBuffer, 16, x + 11 * i, y, 0);
        }
    }
    static void enterHub() {
        // The selected profile plays its career from the career hub.
        GameCanvas.mode = 1;
        GameCanvas.gameType = 1;
        GameCanvas.activePlayer = 0;
        GameCanvas.selectProfile(GameCanvas.selectedSlot);
        startTransition(2, 76, 4096, 0);
    }
    static void finishIntro() {
        // The career's ending (66) goes on to the high scores, then the credits
        // (GameCanvas.afterEnding), through the loading screen that lets its pictures go; a
        // story message (68) closes.
        if (GameCanvas.afterEnding) {
            startTransition(2, 52, 4096, 0);
        } else {
            goBack();
        }
    }
    static void finishMatch(boolean won) {
        // The match is over and not played again: a career goes back to its hub, any other match to
        // the main menu, both through the loading screen that drops the frame's resources.
        matchRunning = false;
        GameCanvas.stopScene();
        if (GameCanvas.gameType == 1) {
            enterHub();
        } else {
            startTransition(2, 89, 4096, 0);
        }
    }
    static int firstCueToBuy() {
        // The first cue left to buy, or -1 when the profile owns them all.
        for (int i = 0; i < 6; i++) {
            if (!ownsCue(i)) {
                return i;
            }
        }
        return -1;
    }
    static String formatNumber(int value) {
        return String.valueOf(value);
    }
    static int getResumePoint() {
        // The first challenge the profile has unlocked (slotData column 13) and not yet won (14).
        int[] slot = GameCanvas.slotData[GameCanvas.selectedSlot];
        for (int i = 0; i < 30; i++) {
            if ((slot[13] & 1 << i) != 0 && (slot[14] & 1 << i) == 0) {
                return i;
            }
        }
        // With no open challenge left unwon the answer is 0, the same answer as when challenge 0
        // is next.
        return 0;
    }
    static void goBack() {
        // Back to the screen that opened this one: pop when there is one below, else the main menu.
        if (GameCanvas.stackTop > 0) {
            GameCanvas.popScreen();
        } else {
            returnToMenu();
        }
    }
    static void handleFreeTurn() {
        // With test switch 0 (never on in play) a shot stands as it is: nothing is added or taken.
    }
    static void judgeChallengeShot(int step) {
        // Rule command 18, a challenge's shot (GameCanvas.handleCommand in phase 5): 0 starts the
        // judging, 1 steps through the shot's collisions (nextCollision) and then judges it as the
        // lessons' command 21 does: the cue ball down or off loses (flag 16), every other ball down
        // wins (flag 8), a pot plays on with the balls potted left down, and no pot loses. The
        // challenge is player 0's (screen 6's frameWinner 0): when the first visit has left player 1 at
        // the table (GameCanvas.startChallenge), the flags are turned round.
        if (step == 0) {
            GameCanvas.victory = false;
            // Assigning flags rather than or-ing them clears any 8 or 16 left from an earlier
            // shot.
            GameCanvas.flags = 8192;
            return;
        }
        GameCanvas.nextCollision();
        if ((GameCanvas.contactKind == 2 || GameCanvas.contactKind == 128) && GameCanvas.moverNumber == 0) {
            GameCanvas.flags |= GameCanvas.activePlayer == 0 ? 16 : 8;
            // The cue ball down ends the judging at once, whatever this shot potted before it.
            GameCanvas.setRuleCommand(-1);
            return;
        }
        if (GameCanvas.contactKind == 2) {
            // A pot at any collision is remembered until the shot's end.
            GameCanvas.victory = true;
        }
        if (GameCanvas.contactPair == null) {
            boolean cleared = true;
            // Actor 0 is the cue ball (moverNumber 0 above), so only the others need to be
            // pocketed.
            for (int i = 1; i < GameCanvas.actors.length; i++) {
                cleared &= GameCanvas.actors[i].pocketed;
            }
            // Once contactPair is null, the shot's collisions are done. A pot with balls still
            // left sets no flag, and play goes on. With player 0 at the table, all balls down
            // gives 8 and no pot gives 16; with player 1 at the table the same outcomes give 16
            // and 8.
            if (cleared || !GameCanvas.victory) {
                GameCanvas.flags |= cleared == (GameCanvas.activePlayer == 0) ? 8 : 16;
            }
            GameCanvas.setRuleCommand(-1);
        }
    }
    static void handleSpecialTurn() {
        // With test switch 3 (never on in play) a shot stands as it is, as with switch 0.
    }
    static boolean hasCondition(int condition) {
        // The test switches of a shot (0 every shot legal, 3 a special turn, 6 a long aim guide)
        // are off in play.
        return false;
    }
    static boolean hasFeature(int feature) {
        // The test features (1 everything unlocked, 5 rich start) are off in play.
        return false;
    }
    static boolean hasFlag(int flag) {
        // unwritten
        return false;
    }
    static boolean isBetween(int a, int b, int value) {
        // value lies from a to b, both included, in either order.
        return a <= b ? value >= a && value <= b : value >= b && value <= a;
    }
    static boolean ownsCue(int entry) {
        // Nothing to buy at this entry: the profile owns the cue (slotData column 15).
        return GameCanvas.ownsCue(entry);
    }
    static boolean isKeyPressed(int mask) {
        // True on the frame a key of the mask goes down.
        return (GameCanvas.keyState & ~GameCanvas.prevKeys & mask) != 0;
    }
    static boolean isLocked(int level) {
        // Entry level * 2 + difficulty of the profile's unlocks (slotData column 9).
        return (GameCanvas.slotData[GameCanvas.selectedSlot][9] & 1 << level) == 0;
    }
    static boolean isMode(int mode) {
        // The game's mode (GameCanvas.mode: 4 a challenge) is this one.
        return GameCanvas.mode == mode;
    }
    static int lastCueToBuy() {
        // The last cue left to buy, or -1.
        for (int i = 5; i >= 0; i--) {
            if (!ownsCue(i)) {
                return i;
            }
        }
        return -1;
    }
    static void layout() {
        // The side panels are placed by GameCanvas; the turn timer has no place of its own on them.
    }
    static void leaveSelection(boolean accepted) {
        // Backing out of a quick match's character pick (its only caller, accepted false).
        returnToMenu();
    }
    static void leaveShop() {
        // Back from the buy and choose lists to the shop's tabs.
        GameCanvas.replaceScreen(77);
    }
    static void loadMatch() {
        splashActive = false;
        loadNext();
    }
    static void loadNext() {
        // On to GameCanvas.nextScreen through the loading screen, with the resources it needs: a
        // match's map also takes the two players' pictures and the venue's backdrop.
        GameCanvas.buildSequence(GameCanvas.playerCharacters[0], GameCanvas.playerCharacters[1], chosenLevel);
        startTransition(0, GameCanvas.nextScreen, 4096, 0);
    }
    static void loadSlot(int slot) {
        // The profile's cue tip levels, from its record 10 + slot.
        for (int i = 0; i < 6; i++) {
            tipLevels[slot][i] = profileRecords[slot][i];
        }
    }
    static int nextOwnedCue() {
        // Screen 79's owned cue after the chosen one, or the chosen one at the last.
        for (int i = selectedCue + 1; i < 6; i++) {
            if (ownsCue(i)) {
                return i;
            }
        }
        return selectedCue;
    }
    static int nextChoice() {
        // The challenge a career goes on with: the first open one not won yet.
        return getResumePoint();
    }
    static int nextTip(int item) {
        // Screen 80's open row below this one, or this one.
        return item < 4 && unlocked[item + 1] ? item + 1 : item;
    }
    static int nextShopItem() {
        // The cue left to buy after the shown one, round to the first.
        for (int i = 1; i < 6; i++) {
            // Counting from 1 leaves the shown cue to the last: with shopItem 4 the order is 5, 0,
            // 1, 2, 3. The shown cue itself is kept when nothing else is left to buy.
            if (!ownsCue((shopItem + i) % 6)) {
                return (shopItem + i) % 6;
            }
        }
        return shopItem;
    }
    static int nextChallenge(int challenge) {
        // The first open challenge after this one that is not won yet, or this one when there is
        // none.
        int[] slot = GameCanvas.slotData[GameCanvas.selectedSlot];
        // Only challenges above this one are searched: an earlier open one is never returned.
        for (int i = challenge + 1; i < 30; i++) {
            if ((slot[13] & 1 << i) != 0 && (slot[14] & 1 << i) == 0) {
                return i;
            }
        }
        return challenge;
    }
    static void onKeyPressed(int keyCode) {
        // Keys reach the screens through GameCanvas's key ring, except the name entry's digits
        // (screen 34, name focused): a key types its first letter at the cursor, pressing it again
        // within a second steps through its letters, and another key moves on first.
        if (GameCanvas.activeScreen != 34 || GameCanvas.confirmFocused || keyCode < '0' || keyCode > '9'
                || KEY_LETTERS[keyCode - '0'].length() == 0) {
            return;
        }
        String letters = KEY_LETTERS[keyCode - '0'];
        StringBuffer name = GameCanvas.profileNames[GameCanvas.selectedSlot][0];
        int letter = 0;
        if (keyCode == GameCanvas.lastKey) {
            // Pressing the same key again cycles from the letter under the cursor: on key 2 a C
            // becomes A. A character that is not on the key gives index -1, and so the first
            // letter.
            letter = (letters.indexOf(name.charAt(GameCanvas.nameCursor)) + 1) % letters.length();
        } else if (GameCanvas.lastKey != -1 && GameCanvas.nameCursor < 6) {
            // Another key moves the cursor on before typing, but only while it is below 6, so a
            // name holds at most seven letters and after that the last place is overwritten. The
            // very first key (lastKey -1) types where the cursor already is. A space is appended
            // when the cursor reaches the end, so setCharAt has a place to write.
            if (++GameCanvas.nameCursor == name.length()) {
                name.append(' ');
            }
        }
        name.setCharAt(GameCanvas.nameCursor, letters.charAt(letter));
        GameCanvas.lastKey = keyCode;
    }
    static void onProfileSelected(int slot) {
        // The selected profile's counters and cue tips.
        gameCount = GameCanvas.slotData[slot][6];
        winCount = GameCanvas.slotData[slot][7];
        loadSlot(slot);
    }
    static void onScreenChange(int screen) {
        // changeScreen reports every event of every screen; only a new screen id moves the history.
        if (screen != currentScreen) {
            previousScreen = currentScreen;
            currentScreen = screen;
            // a header belongs to the screen that set it
            headerId = -1;
            overlayVisible = false;
            // state 8: a match is on, from its base screen until the main menu or the hub
            if (screen == 3 || screen == 5 || screen == 56) {
                state = 8;
            } else if (screen == 89 || screen == 76) {
                state = 0;
            }
        }
    }
    static void openAbout() {
        // unwritten
    }
    static void openLanguage() {
        // unwritten
    }
    static void openMainMenu() {
        // The main menu: pairs of row text and what the row opens, at most eight rows on screen.
        listTitle = GameCanvas.readStringEntry(MENU_TITLE);
        listItems = MENU_ROWS;
        menuRow = 0;
        menuScreenRow = 0;
        GameCanvas.baseOffset = 0;
        updateMainMenu(false);
        overlayVisible = false;
        menuOpen = true;
    }
    static void openChallengeGrid() {
        // Screen 81, the challenge grid (GameCanvas.drawSlotGrid), opens on the first open
        // challenge not won yet: row n / 10, cell n % 10; up and down go round the three rows.
        int first = getResumePoint();
        // Example: challenge 23 opens on row 2, cell 3.
        GameCanvas.selectedIndex = first / 10;
        GameCanvas.rowOffset = first % 10;
        GameCanvas.menuItemCount = 3;
        GameCanvas.cyclic = true;
        GameCanvas.setSoftKeys(338, 340);
    }
    static void openStats() {
        // unwritten
    }
    static void paintFrameOverlay(Graphics g, int x, int y, int layer, int element) {
        // The outline of a layout box, placed at x, y.
        g.setColor(0x5A7FB0);
        // Fields 4 to 7 are the box's x and y offsets, its width and its height. drawRect covers
        // width + 1 by height + 1 pixels, hence the - 1 to stay inside the box.
        g.drawRect(x + GameCanvas.findFieldValue(4, layer, element), y + GameCanvas.findFieldValue(5, layer, element),
                GameCanvas.findFieldValue(6, layer, element) - 1, GameCanvas.findFieldValue(7, layer, element) - 1);
    }
    static void paintOverlay(Graphics g) {
        // The plain backdrop of the screens that GameLogic draws (loading, story message, about): black,
        // with the header that showHeader set.
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        drawOverlay(g);
    }
    static int previousOwnedCue() {
        // The owned cue before the chosen one, or the chosen one when there is none before it.
        for (int i = selectedCue - 1; i >= 0; i--) {
            if (ownsCue(i)) {
                return i;
            }
        }
        return selectedCue;
    }
    static int previousTip(int item) {
        // The rows above an open row are open.
        return item > 0 ? item - 1 : item;
    }
    static int previousShopItem() {
        // The cue left to buy before the shown one, round to the last.
        for (int i = 5; i > 0; i--) {
            // Counting i from 5 down to 1 walks backwards with wrap: with shopItem 0 the order is
            // 5, 4, 3, 2, 1.
            if (!ownsCue((shopItem + i) % 6)) {
                return (shopItem + i) % 6;
            }
        }
        return shopItem;
    }
    static void refresh() {
        // The frame's state is set up again: the match logic runs.
        enabled = true;
    }
    static void releaseResources() {
        // The match that ended holds nothing more: no match is pending or running and no shot is on.
        pendingMatch = null;
        matchRunning = false;
        shotActive = false;
    }
    static void resetChoices() {
        // A challenge starts with no row of the thirty: none is stacked (a free ball, GameCanvas
        // isSelectedUnitStacked) until selectChoice gives it one.
        choiceTable = new int[30][];
    }
    static void resetSlot(int slot) {
        // A fresh profile: no cue tips, and no games when it is the selected one.
        profileRecords[slot] = new byte[6];
        loadSlot(slot);
        if (slot == GameCanvas.selectedSlot) {
            gameCount = 0;
            winCount = 0;
        }
    }
    static void resume() {
        // unwritten
    }
    static void resumeGame() {
        // unwritten
    }
    static void returnToMenu() {
        // Back to the main menu as the only screen.
        GameCanvas.resetScreens(89);
    }
    static void runLoadTask(Graphics g, int task) {
        // unwritten
    }
    static void saveProfileState(int slot) {
        // The cue tips go into record 10 + slot, saved with the profile.
        for (int i = 0; i < 6; i++) {
            // The cast keeps only the low eight bits, so a level comes back from loadSlot as it
            // went in only while it lies from -128 to 127.
            profileRecords[slot][i] = (byte) tipLevels[slot][i];
        }
        GameCanvas.saveProfile(slot);
    }
    static void selectChoice(int choice) {
        // The challenges' records (data/2.pack.txt) carry no stack row: the chosen one keeps none.
    }
    static void updateOpenTips(int item) {
        // Screen 80's five rows, all on screen at once: the tips up to one above the cue's own.
        for (int i = 0; i < 5; i++) {
            // A tip level of 2 opens rows 0 to 3. The rows above an open row are always open,
            // which previousTip counts on.
            unlocked[i] = i <= tipLevels[GameCanvas.selectedSlot][selectedCue] + 1;
        }
    }
    static void selectLevel(int level) {
        // The level (venue) chosen on screens 85 and 86, shown by drawVenueSelect.
        selectedLevel = level;
        targetVisible = true;
        GameCanvas.layoutVenues();
    }
    static void setCharacter(int character) {
        // The profile plays as this character (its column 1).
        GameCanvas.slotData[GameCanvas.selectedSlot][1] = character;
    }
    static void showDialog(int textId, int titleId, int x, int y, int anchor) {
        // A menu with a title: the title is the header, the text the menu's caption.
        showHeader(titleId, x, y, anchor, 0);
        listTitle = GameCanvas.readStringEntry(textId);
    }
    static void showHeader(int textId, int x, int y, int anchor, int flags) {
        // A header line drawn by drawOverlay; an x of 0 centres it, a y of 0 puts it at the top.
        headerId = textId;
        // Zero means the default, so an explicit x or y of 0 cannot be asked for. Anchor 17 is
        // Graphics.TOP | Graphics.HCENTER.
        headerX = x != 0 ? x : 120;
        headerY = y != 0 ? y : 8;
        headerAnchor = anchor != 0 ? anchor : 17;
        overlayVisible = true;
    }
    static void showPrompt(int left, int right, boolean wait) {
        // unwritten
    }
    static void start() {
        // The frame's panels are up: the turn timer runs.
        timerRunning = true;
    }
    static void loadDemo(int challenge) {
        // The challenge's demo, offered on the aim screen (dialog 391): level record 40 + challenge
        // holds its shots, six little-endian ints each (see demoValue); an empty record, none.
        byte[] data = GameCanvas.levelData[40 + challenge];
        // Each shot is 24 bytes, six ints of four bytes: a 48-byte record gives two shots, and an
        // empty one leaves demoScript null.
        int[][] shots = new int[data.length / 24][6];
        for (int i = 0; i < data.length / 4; i++) {
            shots[i / 6][i % 6] = GameCanvas.readIntLE(data, 4 * i);
        }
        demoScript = shots.length > 0 ? shots : null;
        demoStep = 0;
        demoTicks = 0;
        demoTimer = 0;
        GameCanvas.demoConfirmed = false;
    }
    static void startMatch(int match) {
        // unwritten
    }
    static void startStory() {
        enterHub();
    }
    static void startTransition(int type, int screen, int speed, int arg) {
        // Leaves every screen for the loading screen 84, which loads the resource map of the target
        // screen (the menus' map 89 when it has none) and then replaces itself with it
        // (GameCanvas.changeScreen()).
        targetScreen = screen;
        requestedScreen = screen;
        loadTasks = new int[0];
        int map = 89;
        // A screen with no entry of its own in resourceMaps loads map 89.
        for (int i = 0; i < GameCanvas.resourceMaps.length; i++) {
            if (GameCanvas.resourceMaps[i][0] == screen) {
                map = screen;
            }
        }
        GameCanvas.prepareLevel(map);
        GameCanvas.phase = 1;
        // The loading screen becomes the only screen, so nothing opened before it can be popped
        // back to.
        GameCanvas.resetScreens(84);
    }
    static boolean stepLevel() {
        // Left and right choose among the five levels of screens 85 and 86; true when one did.
        if (isKeyPressed(GameCanvas.keyBindings[4])) {
            // Adding 4 instead of subtracting 1 keeps the remainder non-negative: level 0 goes
            // back to level 4.
            selectLevel((selectedLevel + 4) % 5);
        } else if (isKeyPressed(GameCanvas.keyBindings[5])) {
            selectLevel((selectedLevel + 1) % 5);
        } else {
            return false;
        }
        return true;
    }
    static void stop() {
        timerRunning = false;
    }
    static boolean tick() {
        // Every frame is a tick of the turn-change slide (screen 65).
        return true;
    }
    static void tickFrame() {
        // The loading bar follows the resource sequence; loadTotal stays at least 2 for its divisions.
        loadProgress = stepIndex;
        // Example: totalSteps 0 gives 2, and totalSteps 5 gives 6.
        loadTotal = totalSteps + 1 > 2 ? totalSteps + 1 : 2;
    }
    static void unlock(int level) {
        GameCanvas.slotData[GameCanvas.selectedSlot][9] |= 1 << level;
    }
    static void updateVenueSelect(boolean accepted) {
        // Screen 86, a career's venue select: left and right choose among the five venues, select
        // takes an open one (up to slotData column 11) to the card before the match (60), where its
        // row of the pick table sets the stake; back returns to the hub.
        if (!accepted || stepLevel()) {
            return;
        }
        // Only venues up to maxUnlocked are taken; the choice is kept in column 12 as well as in
        // chosenLevel.
        if (isKeyPressed(GameCanvas.keyBindings[6]) && selectedLevel <= GameCanvas.maxUnlocked) {
            GameCanvas.slotData[GameCanvas.selectedSlot][12] = selectedLevel;
            chosenLevel = selectedLevel;
            GameCanvas.replaceScreen(60);
        } else if (isKeyPressed(GameCanvas.keyBindings[7])) {
            enterHub();
        }
    }
    static void updateLanguage(boolean accepted) {
        // unwritten
    }
    static void updateMainMenu(boolean accepted) {
        if (!accepted) {
            // Back from a screen above: the rows' place, which other screens also use, and the
            // soft key, again.
            GameCanvas.penalty = 0;
            GameCanvas.pendingPoints = 78;
            GameCanvas.setSoftKeys(-1, 339);
            return;
        }
        // listItems holds pairs, so the 22 entries of MENU_ROWS make 11 rows. Adding rows - 1
        // steps up without a negative remainder: from row 0, up goes to row 10.
        int rows = listItems.length >> 1;
        if (isKeyPressed(GameCanvas.keyBindings[2])) {
            menuRow = (menuRow + rows - 1) % rows;
        } else if (isKeyPressed(GameCanvas.keyBindings[3])) {
            menuRow = (menuRow + 1) % rows;
        } else if (isKeyPressed(GameCanvas.keyBindings[6])) {
            openRow(listItems[2 * menuRow + 1]);
            return;
        }
        // The eight visible rows follow the selection: moving down to row 9 sets baseOffset to 2,
        // which shows rows 2 to 9.
        if (menuRow < GameCanvas.baseOffset) {
            GameCanvas.baseOffset = menuRow;
        } else if (menuRow >= GameCanvas.baseOffset + 8) {
            GameCanvas.baseOffset = menuRow - 7;
        }
        menuScreenRow = menuRow - GameCanvas.baseOffset;
    }
    static void updateChallengeGrid(boolean accepted) {
        // The arrows move over a row's open cells and between the rows (updateSlotInput); select
        // plays an open challenge from its intro (63, then the challenge base 5 with dialog 141),
        // over the match resources still loaded; back goes to the main menu, which drops them.
        GameCanvas.updateSlotInput(accepted);
        // Row and cell give the challenge: row 2, cell 3 is challenge 23. Select on a cell whose
        // bit in column 13 is clear does nothing.
        int choice = GameCanvas.selectedIndex * 10 + GameCanvas.rowOffset;
        if (isKeyPressed(GameCanvas.keyBindings[6]) && (GameCanvas.slotData[GameCanvas.selectedSlot][13] & 1 << choice) != 0) {
            GameCanvas.challengeIndex = choice;
            GameCanvas.challengeBriefPending = true;
            GameCanvas.replaceScreen(63);
        } else if (isKeyPressed(GameCanvas.keyBindings[7])) {
            startTransition(2, 89, 4096, 0);
        }
    }
    static void updateStats(boolean accepted) {
        // unwritten
    }
    static void updateLevelSelect(boolean accepted) {
        // Screen 85: left and right choose among the five levels, select takes an open one to the
        // card before the match (60), back returns to the main menu.
        if (!accepted || stepLevel()) {
            return;
        }
        if (isKeyPressed(GameCanvas.keyBindings[6]) && selectedLevel <= GameCanvas.maxUnlocked) {
            chosenLevel = selectedLevel;
            GameCanvas.replaceScreen(60);
        } else if (isKeyPressed(GameCanvas.keyBindings[7])) {
            returnToMenu();
        }
    }
    static int validTipLevel() {
        // The cue's tip level as a row of screen 80.
        return selectedTip < 0 ? 0 : selectedTip > 4 ? 4 : selectedTip;
    }
    static int ownedSelectedCue() {
        // The equipped cue when the profile owns it, else the house cue.
        return ownsCue(selectedCue) ? selectedCue : 0;
    }

}
