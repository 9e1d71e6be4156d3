import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	// Fixed point: 14 fractional bits
	static final int FP_SHIFT = 14;
	static final int FP_ONE = 1 << FP_SHIFT;

	static byte[][] spriteData;
	public static Player[] sounds = new Player[25];
	static int keyState;
	static int flashTimer;
	static int lastResult;
	static long lastKeyTime = -1L;
	static int[] glyphOffsets;
	// singly linked actor list: head and tail
	static Actor actorHead = null;
	static Actor cursorSprite4 = null;
	static int[] keyMap = null;
	static int cueX;
	static int scrollY2;
	static int pendingAction2;
	static int actorCount;
	public static Sprite activeMenu;
	public static Sprite cursorSprite;
	public static Sprite fontLarge;
	public static Sprite currentStage;
	public static int effectAlpha;
	public static Sprite arrowSprite;
	public static int cursorX;
	public static int cursorY;
	public static int ballsInPlay;
	public static int effectY;
	static Sprite bannerA;
	static int flags;
	static int currentLevel;
	static int pendingCount;
	static boolean aiEnabled;
	static int[] timers = new int[8];
	static Actor[] actorList;
	static int ballSlot;
	static int bestSlot;
	static int hitSlot;
	private static boolean awaitingInput2;
	static int fadeStep;
	public static boolean introShown;
	static int hitCount;
	static int[] activeTable;
	static int[][] buttonRects = new int[5][2];
	static Object[][] menuItems = new Object[60][5];
	static int actionCount;
	static int[] actionState = new int[24];
	static int actionStateCount;
	public static int[] highScores2;
	public static int[] recentScores;
	static int effectFrame;
	static boolean doneFlag;
	static boolean bonusUsed;
	static byte phaseId;
	static int mode;
	static int gameMode;
	static int selectedSlot = -1;
	static byte frameCounter;
	static boolean doneA;
	static boolean doneB;
	static boolean busy;
	static byte cursorState;
	static boolean bumped;
	static boolean dirty;
	static boolean dirtyFlag;
	static int[] cameraPos = makeVector(0, 0);
	static int dragStartX;
	static int[] cueDirection = makeVector(0, 0);
	static Actor cueBall;
	static Actor boss;
	static int comboTimer;
	static int cancelType;
	static boolean messageShown;
	static int menuOptionA;
	static int menuOptionB;
	static int chainLength;
	static int pendingAction;
	static int difficulty3;
	static int targetIndex;
	static int choiceIdx;
	static int choiceMax;
	static int[] cursorState2 = new int[2];
	static int activePlayer;
	static int lastSide;
	public static boolean cpuMode;
	static boolean victory;
	static boolean allowFire;
	static boolean confirmed2;
	static int cashHigh;
	static int[][] scoreTable = new int[2][4];
	static boolean bonusDone;
	static int counterA;
	static int counterB;
	static boolean answered;
	static boolean locked;
	static int hitCount3;
	static int[] lastProfileSlot = new int[2];
	static Actor[] enemies;
	static Actor[] actors;
	static String[] messages = new String[5];
	static boolean introPending = true;
	static byte[][] levelData;
	static int[][] slotData = new int[3][16];
	static int bonusPercent;
	static boolean disabled;
	static int[] layerStates;
	static boolean[] sideDirty;
	static boolean[] pressed;
	static Random random;
	public static int activeTarget;
	public static int pendingPoints;

	private static Actor createActor(Sprite spriteA, Sprite spriteB, int type) {
        Actor actor = null;
        try {
            actor = new Actor(1, spriteA, spriteB, type);
            actor.group = 0;
            actor.kind = 1;
            actor.setState(0);
            actor.inactive = false;
            // The tail pointer is null only before the first actor, which then becomes both head
            // and tail.
            if (cursorSprite4 == null) {
                actorHead = actor;
                cursorSprite4 = actorHead;
                actor.next = null;
            } else {
                cursorSprite4.next = actor;
                actor.next = null;
                cursorSprite4 = actor;
            }
        } catch (Throwable _ex) {
            new StringBuffer().append("buf: ").append(spriteA).append(", type ").append(type).toString();
        }
        return actor;
    }

    // Parses little-endian layout records; 1000 = path node, 1100 = enemy placement
    private static void loadLevelLayout(byte[] data, int pos) {
        Actor actor = null;
        keyMap = null;
        actorCount = 0;
        scrollY2 = 0;
        pendingAction2 = 0;
        cueX = 0;
        int enemyIndex = 0;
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
                        actor.spriteId = 26;
                        actor.setPos(x << 14, -y << 14);
                        Actor.allActors[actorCount++] = actor;
                    }
                    // keyMap holds the previous path node, so a segment actor is built only from
                    // the second node on, running from that node to this one.
                    if(keyMap != null) {
                        actor = new Actor(8, null, null, 0);
                        actor.spriteId = 26;
                        assignVector(actor.offset, keyMap);
                        setVectorXY(actor.worldPos, x << 14, -y << 14);
                        assignVector(actor.facing, actor.worldPos);
                        subtractVector(actor.facing, keyMap);
                        normalizeVector(actor.facing);
                        assignVector(actor.rotated, actor.facing);
                        rotate90(actor.rotated);
                    }
                    if(keyMap != null) {
                        // Every fourth segment (cueX 0, 4, 8...) goes into orderList from index 18
                        // up; the rest fill it from index 0, so more than 18 of those would
                        // overrun into the second group.
                        if(cueX++ % 4 == 0) {
                            Actor.orderList[18 + scrollY2++] = actor;
                        } else {
                            Actor.orderList[pendingAction2++] = actor;
                        }
                    }
                    // The y axis is negated so that layout y, which grows downward, becomes world
                    // y growing upward in 14-bit fixed point.
                    keyMap = makeVector(x << 14, -y << 14);
                    break;
                }

                case 1100: {
                    short dx =(short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
                    short dy =(short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
                    actor = new Actor(2, null, null, enemyIndex);
                    actor.tileX = x;
                    actor.tileY = y;
                    actor.setPos(x << 14, -y << 14);
                    // The offset is the facing point, the placement position plus the record's
                    // signed delta.
                    setVectorXY(actor.offset, x + dx << 14, -(y + dy) << 14);
                    enemies[enemyIndex] = actor;
                    enemyIndex++;
                    break;
                }
            }
        }
    }

	private static void enterScene(int index) {
		setupBalls(levelData[index]);
		resetState2();
		dirty = false;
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
				fadeStep = stageId;
				if (GameLogic.stageMode == 1) {
					// In stage mode 1 a locked stage is unlocked and play moves on to the next
					// stage index; maxStage only ever rises.
					if (!isStageUnlocked(arg)) {
						nextStage++;
						unlockStage(arg);
						stageId = nextStage;
						selectStage(GameLogic.stageTable[nextStage][0]);
					}
					if (GameLogic.maxStage < nextStage) {
						GameLogic.maxStage = nextStage;
					}
				} else {
					unlockStage(cmd);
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
		// frameCounter counts the shots left in this turn; the turn passes only once it reaches
		// zero or below.
		frameCounter--;
		if ((flags & 8) != 0) {
			layerStates[activePlayer] = 1;
			sideDirty[activePlayer] = true;
			if (mode == 5 || mode == 4) {
				layerStates[1 - activePlayer] = 1;
			} else {
				layerStates[1 - activePlayer] = 2;
			}
			sideDirty[1 - activePlayer] = true;
			cursorState = 2;
			if (mode == 1 || mode == 3) {
				introPending = false;
			}
			if (mode == 1 && slotData[selectedSlot][3] < cashHigh && activePlayer != 0) {
				introPending = true;
			}
		}
		if ((flags & 16) != 0) {
			layerStates[activePlayer] = 2;
			sideDirty[activePlayer] = true;
			if (mode == 5 || mode == 4) {
				layerStates[1 - activePlayer] = 0;
			} else {
				layerStates[1 - activePlayer] = 1;
			}
			cursorState = 3;
			if (mode == 1 || mode == 3) {
				introPending = false;
			}
			if (mode == 1 && slotData[selectedSlot][3] < cashHigh && activePlayer == 0) {
				introPending = true;
			}
		}
		if ((flags & 32) != 0) {
			cursorState = 1;
		}
		// Flag 65536 forces this branch only while cpuMode is off; flag 1 always forces it.
		if ((flags & 1) != 0 || (!cpuMode && (flags & 65536) != 0)) {
			cpuMode = false;
			if (gameMode == 1) {
				doneA = true;
			}
			bumped = true;
			doneFlag = false;
			busy = true;
			// The cue ball position and inactive state are kept because enterScene(4) rebuilds the
			// balls and would overwrite them.
			int ballX = cueBall.posX;
			int ballY = cueBall.posY;
			boolean wasActive = cueBall.inactive;
			enterScene(4);
			jitterBalls();
			decayBalls();
			updateActors();
			if (wasActive) {
				cueBall.setActive(false);
			}
			cueBall.setPos(ballX, ballY);
			// Without flag 1 the cue ball stays out of play after the restore.
			if ((flags & 1) == 0) {
				cueBall.setActive(false);
			}
			cueBall.update();
		}
		if ((flags & 64) != 0) {
			if (gameMode == 1) {
				doneA = true;
			}
			bumped = true;
			doneFlag = false;
		}
		if ((flags & 16384) != 0) {
			bonusUsed = true;
			messageShown = true;
			cancelType = 6;
		}
		if ((flags & 2) != 0) {
			counterA = 0;
			counterB = 0;
			if (frameCounter <= 0) {
				layerStates[activePlayer] = 0;
				sideDirty[activePlayer] = true;
				pressed[activePlayer] = false;
				advancePlayer();
				layerStates[activePlayer] = 0;
				sideDirty[activePlayer] = true;
				pressed[activePlayer] = true;
				// With flag 262144 in gameMode 1, and fire allowed on the turn just ended, the
				// next player gets two shots.
				if (gameMode == 1 && allowFire && (flags & 262144) != 0) {
					frameCounter = 2;
				} else {
					frameCounter = 1;
				}
			}
		} else {
			// Flag 7 sets counterB to 140 and rearms the 100 and 147 thresholds below, so each can
			// fire again.
			if (GameLogic.hasFlag(7)) {
				counterB = 140;
				answered = false;
				locked = false;
				GameLogic.clearFlag(7);
			}
			counterA++;
			counterB += pendingPoints;
			lastSide = activePlayer;
			if (frameCounter <= 0) {
				frameCounter = 1;
			}
		}
		if ((flags & 2048) != 0) {
			allowFire = false;
		} else {
			allowFire = true;
		}
		// Summaries are shown only after a non-passing shot by the player whose cursor state is
		// -1.
		if (cursorState2[previousPlayer] == -1 && (flags & 2) == 0 && hitCount3 > 0 && cpuMode
				&& (flags & 16) == 0 && phaseId != 3 && phaseId != 56) {
			int rank = 0;
			cancelType = -1;
			int msgIndex = 0;
			if (counterA > 1) {
				if (counterB > scoreTable[0][2]) {
					scoreTable[0][2] = counterB;
					// The second row of scoreTable holds points: 25 per unit of the best counterB.
					scoreTable[1][2] = counterB * 25;
				}
				rank += counterA - 1;
				messages[msgIndex++] = new StringBuffer().append(readStringEntry(359).toUpperCase()).append(" > ")
						.append(counterB).toString();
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
			if (!locked && counterB >= 147) {
				scoreTable[1][3] = 1000;
				cancelType = 147;
				messageShown = true;
				locked = true;
			} else if (!answered && counterB >= 100) {
				scoreTable[1][3] = 1000;
				cancelType = 100;
				messageShown = true;
				answered = true;
			} else {
				switch (rank) {
					case 0:
						break;
					case 1:
						cancelType = 1;
						break;
					case 2:
						cancelType = 3;
						break;
					case 3:
						cancelType = 2;
						break;
					case 4:
						cancelType = 4;
						break;
					default:
						cancelType = 0;
						break;
				}
			}
		}
		resetTurnState();
		// The else branch runs only when no ending flag is set, so it is the only place cpuMode
		// turns back on.
		if ((flags & 32768) != 0 || (flags & 1) != 0 || (!cpuMode && (flags & 262144) != 0)) {
			cpuMode = false;
			if (gameMode == 1) {
				doneA = true;
			}
			bumped = true;
			doneFlag = false;
		} else {
			cpuMode = true;
			if (gameMode == 0 || gameMode == 2) {
				doneA = false;
			}
		}
		if ((flags & 512) != 0) {
			queueLocalized(menuOptionA, 0);
		}
		if ((flags & 1024) != 0) {
			queueLocalized(menuOptionB, 0);
		}
	}

	private static boolean isSelectedUnitStacked() {
		return GameLogic.choiceTable[choiceIdx] != null && GameLogic.choiceTable[choiceIdx][5] > 1;
	}

	private static void resetSelection() {
		comboTimer = 255;
		targetIndex = -1;
		choiceMax = 1;
		GameLogic.resetChoices();
		GameLogic.selectChoice(choiceIdx);
	}

	private static void handleCommand(int command, int value) {
		switch (command) {
			case 0:
				if (value == 1) {
					switch (phaseId) {
						default:
							break;
						case 3:
							setLevelSlot(22);
							break;
						case 4:
							switch (gameMode) {
								case 1:
									if (!cpuMode) {
										setLevelSlot(1);
									} else if (aiEnabled) {
										setLevelSlot(6);
									} else {
										setLevelSlot(11);
									}
									break;
								default:
									setLevelSlot(18);
									break;
							}
							break;
						case 5:
							setLevelSlot(18);
							break;
						case 56:
							setLevelSlot(21);
							break;
					}
				} else if (value == 0) {
					pendingAction = 0;
					flags = 0;
				}
				break;
			case 18:
				GameLogic.handleKey(value);
				break;
			case 21:
				if (value == 1) {
					logUndoState();
					// Slot values 1 to 15 in hitSlot or bestSlot count as a win when ballSlot is
					// 1.
					if (ballSlot == 1 && (hitSlot <= 15 && hitSlot > 0 || bestSlot <= 15 && bestSlot > 0)) {
						victory = true;
					}
					if (ballSlot == 2 && bestSlot == 0) {
						// This assignment replaces all flags, unlike the ball-128 case, which ORs
						// flag 16 in.
						GameCanvas.flags = 16;
						setLevelSlot(-1);
						return;
					} else if (ballSlot == 128 && bestSlot == 0) {
						GameCanvas.flags |= 16;
						setLevelSlot(-1);
						return;
					} else {
						int handled = 0;
						if (actorList == null) {
							switch (difficulty3) {
								case 0:
									GameCanvas.flags |= actors[17].dead && !victory ? 8 : 16;
									handled = 1;
									break;
								case 1:
									GameCanvas.flags |= actors[17].dead && !victory ? 8 : 16;
									handled = 1;
									break;
								case 2:
									GameCanvas.flags |= actors[16].dead && actors[17].dead && !victory ? 8 : 16;
									handled = 1;
									break;
								case 3:
									GameCanvas.flags |= actors[17].dead && !victory && dirtyFlag ? 8 : 16;
									handled = 1;
									break;
								case 4:
									GameCanvas.flags |= actors[17].dead && !victory && doneB ? 8 : 16;
									handled = 1;
									break;
								default:
									break;
							}
						}
						if (handled != 0) {
							setLevelSlot(-1);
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
					logUndoState();
					if (actorList == null) {
						if (currentLevel >= 1 && currentLevel < 4) {
							if (confirmed2) {
								// -2049 clears bit 2048, so fire is allowed again on the next
								// turn.
								GameCanvas.flags &= -2049;
								if (boss.tileY > cueBall.tileY) {
									// 1546 is 1024|512|8|2, 1544 is the same without 2, and 3618
									// is 2048|1024|512|32|2.
									GameCanvas.flags |= 1546;
									menuOptionA = 89;
									menuOptionB = 92;
								} else if (boss.tileY < cueBall.tileY) {
									GameCanvas.flags |= 1544;
									menuOptionA = 89;
									menuOptionB = 92;
								} else {
									GameCanvas.flags |= 3618;
									menuOptionA = 90;
									menuOptionB = 93;
								}
							} else {
								GameCanvas.flags |= 2050;
							}
							setLevelSlot(-1);
							return;
						}
						GameCanvas.flags |= 1546;
						menuOptionA = 91;
						menuOptionB = 94;
						GameCanvas.flags &= -2049;
						setLevelSlot(-1);
						return;
					}
					// Bits 8 to 64 of ballSlot with no best slot advance the level only when
					// actorList is set, since every null case has already returned.
					if ((ballSlot & 120) != 0 && bestSlot == 0) {
						currentLevel++;
					}
				} else if (value == 0) {
					currentLevel = 0;
					GameCanvas.flags |= 8192;
				}
				break;
		}
	}

	private static void playStartSound() {
		if (!introShown) {
			queueLocalized(438, 0);
			introShown = true;
		}
	}

	public static void useDefaultTable() {
		activeTable = recentScores;
	}

	private static void useSavedTable() {
		activeTable = highScores2;
	}

	private static void buildDefaultTable() {
		highScores2 = new int[120];
		for (int row = 0; row < 10; row++) {
			for (int col = 0; col < 12; col++) {
				// Every one of the 10 rows is a copy of row 9 of recentScores, whose row starts at
				// index 108.
				highScores2[row * 12 + col] = recentScores[108 + col];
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
		recentScores = activeTable;
		buildDefaultTable();
	}

	private static int addActionNode(Actor actor, int[] from, int[] to, int[] extra, Object[] next) {
		Object[] node;
		(node = menuItems[actionCount])[0] = actor;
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
			int[] data;
			return (data = (int[]) node[4])[0];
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
		if (actorRef.moveType == 8) {
			// (v << 28) / 8192 >> 14 equals v * 2 in fixed point, since 8192 is 0.5.
			cache[2] = (int) (((long) parentData[2] << 28) / 8192L >> FP_SHIFT);
		} else if (actorRef.moveType == 1) {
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
		cache[2] = Actor.scaleRatio(cache[2], cache[1]);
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
		Actor actorRef = (Actor) (parent = (Object[]) (node = menuItems[actionState[baseIdx + 0]])[3])[0];
		Object tmp = null;
		actionState[baseIdx + 1] = computeActionValue(node);
		if (actionState[baseIdx + 1] == 0) {
			return actionState[baseIdx + 2] = 0;
		}
		// A value below the player's threshold in column 6 of the active table is rejected.
		if (actionState[baseIdx + 1] < activeTable[lastProfileSlot[activePlayer] * 12 + 6]) {
			return actionState[baseIdx + 2] = 0;
		}
		int hasMover = 0;
		int chainIndex = -1;
		int totalLen = 0;
		Object[] cursorNode = menuItems[actionState[baseIdx + 0]];
		chainLength = 0;
		while (cursorNode != null) {
			Actor current = (Actor) cursorNode[0];
			totalLen += vectorLength((int[]) cursorNode[2]);
			chainIndex++;
			if (current.moveType == 8) {
				hasMover = 1;
			}
			if (actorRef != null && current != null) {
				if (current.moveType != 1) {
					recordCollision(actorRef, current);
					current = actorRef;
				} else {
					recordCollision(current, actorRef);
				}
			}
			actorRef = current;
			cursorNode = (Object[]) cursorNode[3];
		}
		if (phaseId != 22 && phaseId != 3) {
			updatePocketMask();
		} else {
			resetPhase();
		}
		// The weight starts at 1.0 (16384); flag 8 makes it 4.0 and each following flag halves or
		// quarters it.
		actionState[baseIdx + 2] = 16384;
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
		if (hasMover != 0) {
			// A chain that uses a moving actor keeps half its value.
			actionState[baseIdx + 1] = (int) ((long) actionState[baseIdx + 1] * 8192L >> 14);
		}
		if (totalLen > 0) {
			// The length penalty is totalLen / 2560 in fixed point, because 41943040 is 2560 <<
			// 14; a total length of 1280 units halves the value.
			actionState[baseIdx + 1] = (int) ((long) actionState[baseIdx + 1]
					* (16384 - (int) (((long) totalLen << 28) / 41943040L >> 14)) >> 14);
		}
		if (chainIndex > 1) {
			// 4398046511104 is 1 << 42, so the factor is 1 / (chainIndex - 1): three links halve
			// the value.
			actionState[baseIdx + 1] = (int) ((long) actionState[baseIdx + 1]
					* (int) (4398046511104L / (chainIndex - 1 << 14) >> 14) >> 14);
		}
		int result = actionState[baseIdx + 1];
		// The loop runs once and multiplies the value by the weight.
		for (int pass = 2; pass < 3; pass++) {
			result = (int) ((long) result * actionState[baseIdx + 2] >> 14);
		}
		return result;
	}

	private static Actor findTargetActor(Actor actor) {
		Actor found = null;
		if (actor.posX == 0 && actor.posY == 0 && actor.moveType == 8) {
			// A zero position on a mover means no real target, so the first live, active actor
			// with the active sprite id among the first 22 is used instead.
			for (int idx = 0; idx < 22
					&& ((found = actors[idx]).spriteId != activeTarget || found.dead || found.inactive); idx++) {
			}
		}
		if (found != null) {
			return found;
		}
		return actor;
	}

	private static void selectActionTarget(int index) {
		Object[] node = menuItems[actionState[index * 3 + 0]];
		if (bumped) {
			Object[] parent;
			if ((parent = (Object[]) node[3]) != null) {
				Actor parentActor;
				Actor target = findTargetActor(parentActor = (Actor) parent[0]);
				setVectorXY(cueDirection, target.posX - cueBall.posX, target.posY - cueBall.posY);
			} else {
				assignVector(cueDirection, (int[]) node[2]);
			}
		} else {
			assignVector(cueDirection, (int[]) node[2]);
		}
		int slot = lastProfileSlot[activePlayer];
		int range;
		// random angular spread around the aimed direction
		if ((range = activeTable[slot * 12 + 9] + (bonusPercent << FP_SHIFT) / 100) != 0) {
			// The jitter comes from a 24-bit non-negative random value and falls within about
			// -range to +range; a range of 1 always gives 1.
			int jitter = range - (random.nextInt() & 0xFFFFFF) % ((range << 1) - 1);
			rotateVector(cueDirection, jitter);
		}
		int[] data;
		// Shot power is the node's cached need in fixed point, randomly scaled.
		dragStartX = randomScale((data = (int[]) node[4])[2]);
		setVectorXY(cameraPos, 0, 0);
		dirtyFlag = false;
	}

}
