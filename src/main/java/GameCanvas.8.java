import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
	static byte[][] resourceData;
	public static Player[] sounds = new Player[25];
	static int globalTimer;
	static int loadStep;
	static int loadTotal;
	static int menuIndex;
	static int menuCount;
	static int menuTop;
	static int[] keyCodes = new int[16];
	static int[] scratchValues;
	static int textScroll;
	public static Sprite mainFont;
	public static int loadProgress;
	static Sprite smallFont;
	static int stateFlags;
	static boolean timersPrimed;
	static int[] timers = new int[8];
	static Actor[] actorPool;
	static int gameMode;
	static int levelIndex;
	public static int[] commandQueue = new int[8];
	public static int commandIndex;
	static int menuSelection;
	static int menuScroll;
	static int menuItemCount;
	static int[] menuItems;
	static boolean menuOpen;
	static boolean menuClosing;
	static Actor cursorActor;
	static int cursorX;
	static int cursorY;
	static Object[][] objectTable = new Object[60][5];
	static int objectCount;
	static int[] pocketStates = new int[24];
	static int pocketCount;
	static int pocketTimer;
	static byte ruleSet;
	static boolean foulCommitted;
	static int messageTimer = 0;
	public static int[] shotScores;
	public static int[] shotBonuses;
	public static int[] highScores = new int[8];
	public static int highScoreCount;
	static boolean pauseGame = false;
	static boolean isBarFlipped = false;
	public static boolean vibrationOn;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	static boolean tutorialActive;
	static boolean challengeMode;
	static boolean practiceMode;
	static Actor aimActor;
	static int selectedStage;
	static byte phaseId;
	static int inGameScreen;
	static int currentStage;
	static int mapTextOffset;
	static int currentSlot = -1;
	static boolean isCircle;
	static boolean stageStarted;
	static boolean shotTaken;
	static int powerStep;
	static int pan;
	static boolean cueReady = true;
	static int cuePower = 131072;
	static Actor effectIndex;
	static Actor cueBall;
	static Overlay overlayEffect;
	static String[] labels = new String[2];
	static int[] slotScales = new int[2];
	static int[][] slotPositions = new int[2][2];
	static boolean[] slotActive = new boolean[2];
	static int[] slotItems = new int[2];
	static int[][] statePositions;
	static boolean[] slotEnabled = new boolean[2];
	static int selectionIndex;
	static boolean replayActive;
	static int listY;
	static int listHeight;
	static int listLayout;
	static int listFirst;
	static int listCount;
	static boolean bt_down;
	static boolean bt_up;
	static int unlockedMask = 519;
	static int newUnlocks;
	static int choiceCount;
	static int choicePos;
	static int prevChoicePos;
	static int upgradeLevel;
	static int[] playerIds = new int[2];
	static String[] labelText = new String[2];
	static int activePlayer;
	public static boolean dialogShown;
	static int cueStep = 16384;
	static int bonusScore;
	static int[][] earnings = new int[2][4];
	static int[][] bonusTable;
	static int[] characterIds = new int[2];
	static short[] startPositions = new short[44];
	static short[] ballOut = new short[44];
	static byte[] frameDeltas = new byte[220];
	static int searchRounds;
	static int frameIndex;
	static int replayFrameIndex;
	static int searchHit;
	static Actor effectSprite;
	static Actor[] actors;
	static boolean drawBoard = true;
	static boolean replayPending;
	static int playerSlot;
	static int tableOffsetX = 90 - activePlayer * 90;
	static int tableOffsetY = 10;
	static String labelSecond;
	static boolean hudVisible;
	static int[] flagTable = new int[33];
	public static Sprite[] fonts;
	static int[][] slotData = new int[3][16];
	static int matchScore;
	static StringBuffer[][] buffers = new StringBuffer[3][1];
	static int listSelection;
	static boolean positionsChanged;
	public static boolean cueCursorPos;
	static long pauseTimer;
	public static String helpTitle;
	public static int dialogText;
	public static int labelRow;
	static Sprite[] layerSprites;
	static int[] layerStates;
	static boolean[] layerVisible;
	static int[] layerAnchors;
	static int[][] layerPositions;
	static Sprite missionSprite;
	static boolean[] missionDone;
	static int[][] softkeyStates;
	public static int[] stageTypes;
	public static int stageIndex;
	static boolean toggleFlag;
	static boolean soundEnabled;
	static long now;
	static boolean hudFramed;
	static int[] handCards;
	public static int pickedCard;
	public static int handSize;
	public static boolean cardSubmitted;
	static boolean helpSeen;
	public static boolean fadeTimer;
	static int idleFrames;
	static int railX;
	static int railY;
	static int railTopY;
	static int railBottomY;
	static int railLength;
	static int railHeight;

	// Resets round state before leaving gameplay.
	static void resetRoundState()
	{
		resetActors();
		GameLogic.stop();
		hudVisible = false;
		if (effectIndex != null)
		{
			effectIndex.setVisible(false);
		}
		idleFrames = 0;
		flushActors();
		if (slotActive[0]) slotActive[0] = false;
		if (slotActive[1]) slotActive[1] = false;

		if (layerSprites != null)
		{
			for (int i = 0; i < layerSprites.length; i++)
			{
				layerVisible[i] = false;
			}
		}
		if (replayPending)
		{
			replayActive = false;
			replayPending = false;
		}
		resetEnemies();
		cuePower = 131072;
		shotTaken = false;
		powerStep = 0;
		pan = 0;
	}

	/**
	 * Steps the simulation until the cue ball's body stops advancing, or until the collider of
	 * kind 1 is hit. Each negative result from stepCollision counts as one round, and the step
	 * budget restarts at 50.
	 */
	private static void searchCueHit()
	{
		searchRounds = 0;
		searchHit = 50;
		do
		{
			searchHit = Actor.stepCollision(Actor.simulationRoot, searchHit, false);
			if (searchHit < 0)
			{
				searchRounds++;
				searchHit = 50;
			}
			else if (Actor.lastCollider != null && Actor.lastCollider.kind == 1) break;
		}
		while (cueBall.body.advance());
		// searchRounds becomes -1 when the last collider exists and is not of kind 1. Callers can
		// therefore tell a wrong first contact from a round count.
		if (Actor.lastCollider == null || Actor.lastCollider.kind == 1) { } else searchRounds = -1;
	}

	private static void recordFrameDeltas()
	{
		// Each recorded frame takes a 64-byte block (index << 6) holding one signed dx,dy byte
		// pair per actor. 22 actors use 44 bytes, and frameDeltas (220 bytes) holds frames 0..3
		// plus the first 28 bytes of frame 4.
		int delta = frameIndex++ << 6;
		int ui_elements = 0;

		for (int i = 0; i < 22; i++)
		{
			Actor a = actors[i];
			// Positions are fixed point with 14 fractional bits, so >> 14 gives whole units. Y is
			// negated so stored values grow downward like screen coordinates.
			short gx = (short) (a.body.posX >> 14);
			short gy = (short) -(a.body.posY >> 14);

			// Only the change since the previous frame is stored, cast to a byte. A move of more
			// than 127 units in one frame wraps, and replay would then drift from the real
			// position.
			frameDeltas[delta++] = (byte) (gx - ballOut[ui_elements]);
			frameDeltas[delta++] = (byte) (gy - ballOut[ui_elements + 1]);
			// ballOut always holds the last recorded position, so the next frame's deltas are
			// taken against it. snapshotCells must seed it before the first recording.
			ballOut[ui_elements++] = gx;
			ballOut[ui_elements++] = gy;
		}
	}

	private static void replayFrameDeltas()
	{
		positionsChanged = true;
		// Replay walks the same 64-byte frame layout as recordFrameDeltas and adds each delta back
		// onto ballOut. It only reproduces the recording if ballOut starts from the same snapshot.
		int delta = replayFrameIndex++ << 6;
		int ui_elements = 0;

		for (int i = 0; i < 22; i++)
		{
			Actor a = actors[i];
			byte dx = frameDeltas[delta++];
			byte dy = frameDeltas[delta++];
			short gx = (short) (ballOut[ui_elements++] += dx);
			short gy = (short) (ballOut[ui_elements++] += dy);

			// Replayed positions are table-relative, so the current table offset is added to place
			// actors on screen.
			a.setPosition(gx + tableOffsetX, gy + tableOffsetY);

			// The animation is chosen by the first match. Movement this frame forces animation 0.
			// Otherwise, when the replayed cell matches the body's cell, the actor is relinked to
			// a linked, unfrozen body, or gets animation 5 if it is idle.
			if ((dx != 0 || dy != 0) && a.getAnimation() != 0)
			a.setAnimation(0);
			else
			if ((gx != (a.body.posX >> 14)) || (gy != -(a.body.posY >> 14)))
			{ }
			else if (a.body.linked && !a.body.frozen)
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
		// Writes the start cell of all 22 actors to both startPositions and ballOut. This is the
		// baseline that later deltas are measured from.
		positionsChanged = true;
		int ui_elements = 0;

		for (int i = 0; i < 22; i++)
		{
			Actor s = actors[i].body;
			short gx = (short) (s.posX >> 14);
			short gy = (short) -(s.posY >> 14);

			startPositions[ui_elements] = gx;
			ballOut[ui_elements++] = gx;
			startPositions[ui_elements] = gy;
			ballOut[ui_elements++] = gy;
		}
	}

	private static void settleActors(Actor head)
	{
		for (Actor actor = head;
			 actor != null && actor.layer <= 15;
			 actor = actor.next)
		{
			if (!actor.frozen)
				actor.setVisible(false);
		}
	}

	private static void resetTimers()
	{
		timersPrimed = true;
		// The four primed timers start at 65534. timersPrimed tells prepareScene not to disable
		// the slots.
		timers[1] = 65534;
		timers[5] = 65534;
		timers[0] = 65534;
		timers[4] = 65534;
	}

	private static void updateGameplayFrame()
	{
		if (phaseId == 22 || phaseId == 3 || phaseId == 56 || phaseId == 5) {
			commandIndex = 0;
			commandQueue[0] = 0;
			handleCommand(0, 0);
			// handleCommand must advance commandIndex and end the queue with -1. Otherwise this
			// loop never terminates.
			while (commandQueue[commandIndex] != -1) {
				handleCommand(commandQueue[commandIndex], 1);
			}

		} else {
			cueCursorPos = trySubmitHand();
			// The aim effect follows the last card in hand, or the picked card when the hand is
			// empty, defaulting to actor 0. X is made table-relative by subtracting tableOffsetX.
			if (handSize == 0)
				if (pickedCard == 0)
					aimEffect(actors[0].screenX - tableOffsetX, actors[0].screenY);
				else
					aimEffect(actors[pickedCard].screenX - tableOffsetX, actors[pickedCard].screenY);
			else
				aimEffect(actors[handCards[handSize - 1]].screenX - tableOffsetX, actors[handCards[handSize - 1]].screenY);

			// Only when neither flag 8 nor flag 0x10 is set does the result of trySubmitHand
			// choose between flag 2 (after updateStage) and flag 0x2000.
			if ((stateFlags & 8) == 0 && (stateFlags & 0x10) == 0)
			{
				if (!cueCursorPos)
				{
					updateStage(0, true);
					stateFlags |= 2;
				}
				else stateFlags |= 0x2000;
			}
			if (!cardSubmitted) markRemaining(!cueCursorPos);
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
		layerPositions[0][0] = tableOffsetX + 0 - 90;
		layerPositions[0][1] = 244;
		layerPositions[1][0] = tableOffsetX + 240;
		layerPositions[1][1] = 244;

		layerAnchors[0] = 0;
		layerAnchors[1] |= 1;
		layerVisible[characterIds[0]] = true;
		layerVisible[characterIds[1]] = true;

		softkeyStates[0][0] = 74;
		softkeyStates[0][1] = 22;
		softkeyStates[1][0] = 154;
		softkeyStates[1][1] = 22;

		statePositions[0][0] = tableOffsetX - 90 + 3;
		statePositions[0][1] = 273;
		statePositions[1][0] = tableOffsetX + 211;
		statePositions[1][1] = 273;

		slotScales[0] = 1;
		slotScales[1] = 1;
		slotPositions[0][0] = tableOffsetX + 12 - 90 + 29;
		slotPositions[0][1] = 258;
		slotPositions[1][0] = tableOffsetX + 225 - 29;
		slotPositions[1][1] = 258;

		effectIndex.reset();
		GameLogic.layout();
	}

	private static void prepareScene()
	{
		if (phaseId != 3 && phaseId != 5 && phaseId != 56)
		{
			hudVisible = true;
		}
		GameLogic.start();

		layerVisible[characterIds[0]] = true;
		layerVisible[characterIds[1]] = true;

		if (stageTypes[stageIndex] == 17) missionDone[activePlayer] = true;

		if (!timersPrimed && hudVisible)
		{
			slotEnabled[0] = false;
			slotEnabled[1] = false;
		}

		hudFramed = true;
		slotActive[0] = true;
		slotActive[1] = true;
		initLayoutButtons();
	}

	public static void stopScene()
	{
		GameLogic.stop();
		if (layerSprites != null)
		{
			layerVisible[characterIds[0]] = false;
			layerVisible[characterIds[1]] = false;
		}
		if (missionSprite != null)
		{
			missionDone[0] = false;
			missionDone[1] = false;
		}
		hudVisible = false;
		if (slotActive[0])
		{
			slotActive[0] = false;
			slotActive[1] = false;
		}
		hudFramed = false;
	}

	// Centers the visible lines of the list vertically (at most 4 lines).
	private static void centerMenu()
	{
		if (listSelection >= 0)
		{
			// Shows at most 4 lines. Near the end of the list only the remaining listCount -
			// listFirst lines are counted.
			int lineCount = listFirst <= listCount - 4 ? 4 : listCount - listFirst;
			listY = (listHeight - lineCount * 1 >> 1) + layoutPos(5, listLayout, 0);
		}
	}

	static void setLabelSlot(int slot, int aModeIndex)
	{
		characterIds[slot] = aModeIndex;
		// Label strings for characters start at string entry 378 and are indexed by character id.
		labelText[slot] = readStringEntry(378 + aModeIndex);
		if (slot == 0 && inGameScreen != 2)
		{
			// The local player's label is taken from the current save slot's name buffer instead
			// of the character name, so currentSlot must be 0..2 here.
			labels[slot] = buffers[currentSlot][0].toString();
			return;
		}
		labels[slot] = labelText[slot];
	}

	static void setActivePlayerSlot(int aModeIndex)
	{
		characterIds[activePlayer] = aModeIndex;
		labelText[activePlayer] = readStringEntry(378 + aModeIndex);
		if (inGameScreen == 1 && activePlayer == 0)
		{
			labels[activePlayer] = buffers[currentSlot][0].toString();
			return;
		}
		labels[activePlayer] = labelText[activePlayer];
	}

	private static boolean hasFlagForPlayer(int flagIdx)
	{
		if (activePlayer == 0) return isFlagSet(flagIdx);
		// For the second player, the character already taken by player 0 counts as unavailable.
		return isFlagSet(flagIdx) && flagIdx != characterIds[0];
	}

	private static void setFlag(int bitIndex)
	{
		// Bits of unlockedMask mark unlocked entries. The initial value 519 sets bits 0, 1, 2 and
		// 9.
		unlockedMask |= (1 << bitIndex);
	}

	private static boolean isFlagSet(int bitIndex)
	{
		return (unlockedMask & (1 << bitIndex)) != 0;
	}

	static boolean isSlot9Set(int bitIndex)
	{
		return (slotData[currentSlot][9] & (1 << bitIndex)) != 0;
	}

	private static void clearSlot9()
	{
		slotData[currentSlot][9] = 0;
	}

	private static void setSlot9(int bitIndex)
	{
		slotData[currentSlot][9] |= (1 << bitIndex);
	}

	private static void clearSlot10()
	{
		slotData[currentSlot][10] = 0;
	}

	static void setSlot10(int bitIndex)
	{
		slotData[currentSlot][10] |= (1 << bitIndex);
	}

	static boolean isSlot10Set(int bitIndex)
	{
		return (slotData[currentSlot][10] & (1 << bitIndex)) != 0;
	}

	static boolean isSlot15Set(int bitIndex)
	{
		return (slotData[currentSlot][15] & (1 << bitIndex)) != 0;
	}

	static void setSlot15(int bitIndex)
	{
		slotData[currentSlot][15] |= (1 << bitIndex);
	}

	private static void clearSlot15()
	{
		slotData[currentSlot][15] = 0;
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
		g.setClip(0, 0, 240, 320);
		drawPanelFrame(g, 12, 0, 0);
		int colStartX = 12;
		// The fourth summary value is the upgrade value in mode 4, and otherwise column 2 of the
		// level's bonus row.
		int tempScore = 0, lenB = mode == 4 ? getUpgradeValue(upgradeLevel) : bonusTable[levelIndex][2];

		for (int i = 0; i < 4; i++)
		{
			int strX = layoutPos(4, colStartX, i);
			int strY = layoutPos(5, colStartX, i);

			fonts[5].setPalette(0);
			String str = readStringEntry(353 + i);

			// Rows 0..2 show a count together with their dollar amount. Row 3 shows only the
			// amount. All four amounts add up to tempScore.
			if (i != 3) str = str + " x " + earnings[0][i];
			fonts[5].drawString(g, str, strX, strY, 20);

			fonts[5].setPalette(1);
			str = "$ " + earnings[1][i];
			fonts[5].drawString(g, str, 240 - strX, strY, 24);

			tempScore += earnings[1][i];
		}
		int[] arrReg = {matchScore, bonusScore, tempScore, lenB, slotData[slotIdx][3]};

		// Bottom summary items
		for (int i = 0; i < arrReg.length; i++)
		{
			int strX = layoutPos(4, colStartX, 0);
			int strY = layoutPos(5, colStartX, (4 + i));
			int val = arrReg[i];

			String str = "$ " + val;
			fonts[5].drawString(g, str, 240 - strX, strY, 24);
		}
	}

	// Records newly unlocked items: bit 1 = opponent character, bit 0 = level/difficulty entry
	private static boolean checkInputFlags()
	{
		newUnlocks = 0;
		int cur;
		if (!isFlagSet(cur = characterIds[1]))
		{
			setFlag(cur);
			newUnlocks |= 2;
		}

		// Each level has two unlock entries, one per difficulty. For example, level 3 on
		// difficulty 1 uses entry 7.
		if (GameLogic.isLocked((cur = (levelIndex << 1) + GameLogic.difficulty)))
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
		if (effectSprite != null)
		{
			if (effectSprite.visible)
			{
				effectSprite.setVisible(false);
			}
			else
			{
				fadeTimer = false;
				effectIndex.setVisible(false);
			}
		}
	}

	private static void startRound()
	{
		updateActors();
		prepareScene();

		if (!challengeMode && !practiceMode)
		{
			if (playerIds[playerSlot] == -1)
			{
				fadeTimer = true;
			}
			effectIndex.setVisible(true);
		}
		else
		{
			effectSprite.setVisible(true);
			fadeTimer = false;
			effectIndex.setVisible(false);
		}
	}

	private static boolean handleDpad()
	{
		boolean dpadHandled = true;

		// Fixed-point values (14 fractional bits); in circle mode the cue ball is kept
		// within a fixed radius of the center (1245184, -3948544)
		if (isNewPress(flagTable[11]))
		{
			cueBall.moveBy(cueStep, 0);
			if (isCircle)
			{
				int[] diff = new int[2];
				diff[0] = cueBall.posX - 1245184;
				diff[1] = cueBall.posY + 3948544;
				int maxSpeed = 409600;
				int len = vectorLength(diff);
				if (len > maxSpeed)
				{
					// The scale factor is maxSpeed/len in 14-bit fixed point. The long shift keeps
					// maxSpeed << 28 from overflowing an int. For example, len = 819200 gives
					// scale 8192 (0.5), which halves the offset back to the radius 409600 (25
					// units).
					int scale = (int) (((long) maxSpeed << 28) / len >> 14);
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

		else if (isNewPress(flagTable[10]))
		{
			cueBall.moveBy(-cueStep, 0);
			if (isCircle)
			{
				int[] diff = new int[2];
				diff[0] = cueBall.posX - 1245184;
				diff[1] = cueBall.posY + 3948544;
				int maxSpeed = 409600;
				int len = vectorLength(diff);
				if (len > maxSpeed)
				{
					int scale = (int) (((long) maxSpeed << 28) / len >> 14);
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

		else if (isNewPress(flagTable[8]))
		{
			cueBall.moveBy(0, cueStep);
			// Moving up in circle mode clamps only to a top line and does not run the radius check
			// the other three directions use.
			if (isCircle)
			{
				if (cueBall.posY > -3964928) cueBall.posY = -3964928;
			}
			else
			{
				if (cueBall.posY > -249856) cueBall.posY = -249856;
			}
		}

		else if (isNewPress(flagTable[9]))
		{
			cueBall.moveBy(0, -cueStep);
			if (isCircle)
			{
				int[] diff = new int[2];
				diff[0] = cueBall.posX - 1245184;
				diff[1] = cueBall.posY + 3948544;
				int maxSpeed = 409600;
				int len = vectorLength(diff);
				if (len > maxSpeed)
				{
					int scale = (int) (((long) maxSpeed << 28) / len >> 14);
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

	private static void handleSoftKey()
	{
		switch (selectionIndex)
		{
			case 0:
				toggleFlag = !toggleFlag;
				soundEnabled = !soundEnabled;
				if (!soundEnabled)
				{
					releasePlayers();
				}
				requestRedraw(true);
				return;

			case 1:
				drawBoard = !drawBoard;
				helpSeen = drawBoard;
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
				mapTextOffset = 145;
				helpTitle = readStringEntry(145);
				dialogText = stageTypes[stageIndex];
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
			slotPositions[i][0] = 0;
			slotPositions[i][1] = 0;
			slotScales[i] = 1;
		}
		for (int i = 0; i < 2; i++)
		{
			slotItems[i] = -1;
		}
	}

	private static void spawnBall(int[] vec)
	{
		// The offset has |x| + |y| ≤ 25, with y always upward (non-positive). It is centered on
		// (76, -241) units and stored in 14-bit fixed point.
		int xRange = randomInt(25);
		int yRange = -randomInt(25 - xRange);
		xRange = randomInt(2) < 1 ? -xRange : xRange;
		setVectorXY(vec, (xRange + 76) << 14, (yRange - 241) << 14);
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
		// requested only when the list itself scrolls. bt_up and bt_down control the scroll
		// arrows.
		if (isNewPress(flagTable[3] | flagTable[5]))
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
				bt_up = true;
			}
			if (choicePos >= choiceCount - 1)
			{
				bt_down = false;
			}
		}
		else
		{
			if (isNewPress(flagTable[2] | flagTable[4]))
			{
				selectionIndex--;
				choicePos--;
				if (choicePos != prevChoicePos && selectionIndex < 0 && choicePos >= 0) requestRedraw(true);
				if (selectionIndex < 0)

					selectionIndex++;
				if (choicePos < 0) choicePos++;
				if (choicePos <= 0)
				{
					bt_up = false;
				}
				if ((choicePos < choiceCount - 6))
				{
					bt_down = true;
				}
			}
		}
	}

	private static void beginStage()
	{
		resetTimers();
		currentStage = selectedStage;
		phaseId = 4;

		enterScene(4);
		jitterBalls();
		dialogShown = false;
		shotTaken = false;
		restartLevel2();
		prepareScene();
		stageStarted = true;
		requestRedraw(true);
	}

	private static void paintLabelOverlay(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		drawPanelFrame(g, 35, 0, 0);
		int strX = layoutPos(4, 35, labelRow);
		int strY = layoutPos(5, 35, labelRow);
		fonts[3].drawString(g, labelSecond, strX, strY, 0);
	}

	private static void updateCueRotation()
	{
		// Rate is 163 plus about 4% of pan (655/16384 ≈ 0.04), so the swing speeds up as pan
		// grows. At pan 16384 the step is 163 + 655 = 818.
		int g = (int) ((pan * 655L) >> 14) + 163;
		if (cueReady)
		{
			pan += g;
			if (pan > 16384)
			{
				pan = 16384;
				cueReady = false;
			}
		}
		else
		{
			pan -= g;
			if (pan < 0)
			{
				pan = 0;
				cueReady = true;
			}
		}
	}

	private static void setupLevel()
	{
		// Two-player layout when a second player is present
		if (playerIds[1] != -1)
		{
			playerSlot = 1;
			activePlayer = 0;
			tableOffsetX = 0;
		}
		else
		{
			playerSlot = 0;
			activePlayer = 0;
			tableOffsetX = 90;
		}
		slotScales[0] = 0;
		slotScales[1] = 0;

		railX = layoutPos(4, 31, 0);
		railTopY = layoutPos(5, 31, 0);
		railY = layoutPos(4, 31, 1);
		railBottomY = layoutPos(5, 31, 1);
		railLength = layoutPos(6, 31, 0);
		railHeight = layoutPos(7, 31, 0);

		layerPositions[0][1] = railTopY;
		layerPositions[1][1] = railBottomY;

		slotPositions[0][1] = railTopY + (railHeight >> 1);
		slotPositions[1][1] = railBottomY + (railHeight >> 1);

		fonts[4].setPalette(0);

		overlayEffect.flags &= ~0x40000;
		layerStates[0] = 4;
		layerAnchors[0] = 0;
		layerVisible[characterIds[0]] = true;
		layerStates[1] = 4;
		layerAnchors[1] |= 1;
		layerVisible[characterIds[1]] = true;

		// The turn timer restarts at 10 seconds for each level setup.
		GameLogic.timerRunning = true;
		GameLogic.timerElapsed = 0;
		GameLogic.timerTicks = 0;
		GameLogic.timerSeconds = 10;
	}
}
