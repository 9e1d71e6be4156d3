import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Main game screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
  static byte[][] spriteData;
  static int prevKeys;
  static int keyState;
  static boolean paused;
  static int[] tempVec;
  static int tickCount;
  public static Sprite fontLarge;
  public static Sprite buttonSprite;
  public static Sprite currentStage;
  public static int effectAlpha;
  public static Sprite arrowSprite;
  public static int cursorX;
  public static int cursorY;
  public static int lastAction = -2;
  public static int ballsInPlay;
  static boolean titlePhase;
  static int[] timers = new int[8];
  static int touchStartX;
  static int touchStartY;
  static int touchEndX;
  static int touchY;
  public static boolean introShown;
  static int hitCount;
  static int cursorCol;
  static int cursorRow;
  static int[] activeTable;
  static int[][] buttonRects = new int[5][2];
  static boolean hasAlly;
  static boolean hasAdvance;
  static Actor bossLayer;
  static int bestScore;
  static int bestIndex;
  static Object[][] menuItems = new Object[60][5];
  static int actionCount;
  static int actionStateCount;
  static int maxScore;
  static byte difficulty;
  static boolean forceMove;
  static int idleTicks = 0;
  public static int[] bonusTable = new int[8];
  public static int bonusIndex;
  static boolean message;
  static boolean showMenu;
  static boolean repainted;
  static boolean bonusUsed;
  static int gameMode;
  static byte moveDir;
  static boolean bumped;
  static int dragStartX;
  static int[] cueDirection = make2dVector(0, 0);
  static Actor cueBall;
  static boolean activeDrag;
  static int activePlayer;
  public static boolean cpuMode;
  static boolean allowFire;
  static boolean turnDone;
  static int[] lastProfileSlot = new int[2];
  static Actor[] actors;
  static int[] flagTable = new int[33];
  public static boolean hidden2;
  static Random random;

  /**
   * Returns true only when the swept path of actor.sprite along its velocity reaches at least 1016
   * of 1024, i.e. nearly the whole move is free. probing is 1 only while the sweep runs.
   */
  private static boolean canReachTarget(Actor actor) {
    actor.sprite.probing = 1;
    int r;

    // Long moves are swept in two halves.
    if (Math.abs(actor.sprite.velocity[1]) > 1769472) {
      // Velocity is halved here and doubled after the sweeps, so callers see it unchanged.
      // Shifting drops the low bit of odd components.
      setVectorXY(actor.sprite.velocity, actor.sprite.velocity[0] >> 1, actor.sprite.velocity[1] >> 1);
      if ((r = Actor.sweep(Actor.sweepMode, 1024, false, true, false)) >= 1016) {
        // The second half is swept from the midpoint only when the first half is clear. The sprite
        // is then put back on the actor's own position.
        actor.sprite.setPosition(actor.sprite.x + actor.sprite.velocity[0], actor.sprite.y + actor.sprite.velocity[1]);
        r = Actor.sweep(Actor.sweepMode, 1024, false, true, false);
        actor.sprite.setPosition(actor.x, actor.y);
      }
      setVectorXY(actor.sprite.velocity, actor.sprite.velocity[0] << 1, actor.sprite.velocity[1] << 1);
    } else {
      r = Actor.sweep(Actor.sweepMode, 1024, false, true, false);
    }
    actor.sprite.probing = 0;

    if (r >= 1016) {
      return true;
    }
    return false;
  }

  // Tries to reach the target by bouncing off each of the four table edges.
  private static void planRoute(Actor actor, Object[] test) {
    actor.sprite.x = actor.x;
    actor.sprite.y = actor.y;
    actor.sprite.velocity[0] = 0;
    actor.sprite.velocity[1] = 0;
    int[] t = (int[]) test[1];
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
      // menuItems table.
      if (actionCount >= 58) {
        actor.sprite.velocity[0] = 0;
        actor.sprite.velocity[1] = 0;
        return;
      }
      actor.sprite.setPosition(actor.x, actor.y);
      switch (side) {
        case 0: {
          int delta = targetY - actor.sprite.y;
          int near;
          // The bounce point splits the straight line in the ratio of the distances to the edge
          // from start and from target, as in a mirror reflection. For example, a near distance of
          // 100 and a far distance of 300 give a total of 400 and a ratio of 0.25 in 14-bit fixed
          // point, so the bounce lies a quarter of delta along.
          int total = (near = 266240 - actor.sprite.x) + 266240 - targetX;
          bounce[0] = 266240;
          // The ratio is built with a 28-bit shift and brought back to 14 bits before the
          // multiply, so the long product keeps its precision. A total of zero would divide by
          // zero.
          bounce[1] = actor.sprite.y + (int) ((long) delta * (int) (((long) near << 28) / total >> 14) >> 14);
          break;
        }
        case 1: {
          int delta = targetX - actor.sprite.x;
          int near;
          int total = (near = -249856 - actor.sprite.y) - 249856 - targetY;
          bounce[0] = actor.sprite.x + (int) ((long) delta * (int) (((long) near << 28) / total >> 14) >> 14);
          bounce[1] = -249856;
          break;
        }
        case 2: {
          int delta = targetY - actor.sprite.y;
          int near;
          int total = (near = 2207744 - actor.sprite.x) + 2207744 - targetX;
          bounce[0] = 2207744;
          bounce[1] = actor.sprite.y + (int) ((long) delta * (int) (((long) near << 28) / total >> 14) >> 14);
          break;
        }
        case 3: {
          int delta = targetX - actor.sprite.x;
          int near;
          int total = (near = -4632576 - actor.sprite.y) + (-4632576 - targetY);
          bounce[0] = actor.sprite.x + (int) ((long) delta * (int) (((long) near << 28) / total >> 14) >> 14);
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
            setVectorXY(actor.sprite.velocity, bounce[0] - actor.sprite.x, bounce[1] - actor.sprite.y);
            // Both legs must pass canReachTarget: first start to bounce, then bounce to target.
            if (bounce[0] > 212992 && bounce[0] < 2260992 && bounce[1] > -4685824 && bounce[1] < -196608
                && canReachTarget(actor)) {
              actor.sprite.setPosition(bounce[0], bounce[1]);
              setVectorXY(actor.sprite.velocity, targetX - bounce[0], targetY - bounce[1]);
              if (canReachTarget(actor)) {
                actor.sprite.setPosition(bounce[0], bounce[1]);
                setVectorXY(actor.sprite.velocity, targetX - bounce[0], targetY - bounce[1]);
                // The bounce-to-target leg is stored first under the sentinel actor. The actor's
                // own leg then points to it through menuItems[idx].
                int idx = addActionNode(Actor.sentinel, bounce, actor.sprite.velocity, null, test);
                actor.sprite.setPosition(actor.x, actor.y);
                setVectorXY(actor.sprite.velocity, bounce[0] - actor.sprite.x, bounce[1] - actor.sprite.y);
                int second = addActionNode(actor, null, actor.sprite.velocity, null, menuItems[idx]);
                if (actor == cueBall && actionStateCount < 8) {
                  int slot;
                  int sc;
                  if ((sc = scoreForSlot(slot = slotForAction(second))) != 0) {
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
                  int[] landing = (int[]) menuItems[second][1];
                  setVectorXY(actor.sprite.velocity, bounce[0] - actor.sprite.x, bounce[1] - actor.sprite.y);
                  actor.sprite.x = actor.x;
                  actor.sprite.y = actor.y;
                  assignVector(landing, actor.sprite.velocity);
                  normalizeVector(landing);
                  // The landing point is set 106496 back from the start against the direction of
                  // travel. Routes are kept only when that point stays on the table.
                  scaleVector(landing, -106496);
                  setVectorXY(landing, actor.sprite.x + landing[0], actor.sprite.y + landing[1]);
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
            setVectorXY(actor.sprite.velocity, 0, 0);
          }
        } else {
          setVectorXY(actor.sprite.velocity, 0, 0);
        }
      } else {
        setVectorXY(actor.sprite.velocity, 0, 0);
      }
    }
    actor.sprite.x = actor.x;
    actor.sprite.y = actor.y;
    setVectorXY(actor.sprite.velocity, 0, 0);
  }

  /**
   * Direct-line counterpart of planRoute. It adds one node when the straight path is clear and
   * removes it again if it scores zero or its landing point leaves the table.
   */
  private static void tryMoveTo(Actor actor, Object[] test) {
    actor.sprite.x = actor.x;
    actor.sprite.y = actor.y;
    actor.sprite.velocity[0] = 0;
    actor.sprite.velocity[1] = 0;

    int[] t = (int[]) test[1];
    setVectorXY(actor.sprite.velocity, t[0] - actor.sprite.x, t[1] - actor.sprite.y);

    if (canReachTarget(actor)) {
      int idx = addActionNode(actor, null, actor.sprite.velocity, null, test);
      if (actor == cueBall) {
        int slot;
        int sc;
        if ((sc = scoreForSlot(slot = slotForAction(idx))) != 0) {
          if (bestScore < sc) {
            bestScore = sc;
            bestIndex = slot;
          }
        } else {
          actionStateCount--;
          actionCount--;
        }
      } else {
        int[] landing = (int[]) menuItems[idx][1];
        landing[0] = actor.sprite.velocity[0];
        landing[1] = actor.sprite.velocity[1];
        normalizeVector(landing);
        scaleVector(landing, -106496);
        landing[0] = actor.sprite.x + landing[0];
        landing[1] = actor.sprite.y + landing[1];
        // The node is discarded when the point behind the actor leaves the table.
        if (landing[0] < 266240 || landing[0] > 2207744 || landing[1] < -4632576 || landing[1] > -249856) {
          actionCount--;
        }
      }
    }
    actor.sprite.velocity[0] = 0;
    actor.sprite.velocity[1] = 0;
  }

  private static int randomScale(int n) {
    int n2;

    // 14-bit fixed point: n is scaled by profile entry 2, plus entry 5 times a random value in
    // 0..1023/1024. Negative results become 819 and values above 16384 are capped.
    if ((n2 = (int) ((long) n * activeTable[lastProfileSlot[activePlayer] * 12 + 2] >> 14)
        + (int) ((long) activeTable[lastProfileSlot[activePlayer] * 12 + 5]
            * ((random.nextInt() & 0x3ff) << 14 >> 10) >> 14)) < 0) {
      n2 = 819;
    } else if (n2 > 16384) {
      n2 = 16384;
    }
    return n2;
  }

  private static void scanFirstGroup() {
    int last = 0;
    int[] t2 = { 16384, 0, 1638, 16384 };

    actionCount = 0;
    for (Actor actor = Actor.firstActor; actor != null; actor = actor.next) {
      // Rebuilds group 0 from the whole actor list. buttonRects[0] then spans nodes 0..last.
      last = addActionNode(actor, actor.target, null, t2, null);
    }
    buttonRects[0][0] = 0;
    buttonRects[0][1] = last;
  }

  private static void sampleNeighbors(int n) {
    int last = 0;
    int[] t2 = { 16384, 0, 1638, 16384 };

    actionCount = 0;
    bossLayer = Actor.head;
    while (bossLayer != null) {
      if (bossLayer.id != n) {
        bossLayer = bossLayer.next;
        continue;
      }
      // Five candidates are made, the actor's own position and four points 53248 away along each
      // axis. Only the first actor with id n is used.
      int[] t = make2dVector(bossLayer.x, bossLayer.y);
      addActionNode(bossLayer, t, null, t2, null);
      t[0] = bossLayer.x + 53248;
      t[1] = bossLayer.y;
      addActionNode(bossLayer, t, null, t2, null);
      t[0] = bossLayer.x - 53248;
      t[1] = bossLayer.y;
      addActionNode(bossLayer, t, null, t2, null);
      t[0] = bossLayer.x;
      t[1] = bossLayer.y + 53248;
      addActionNode(bossLayer, t, null, t2, null);
      t[0] = bossLayer.x;
      t[1] = bossLayer.y - 53248;
      last = addActionNode(bossLayer, t, null, t2, null);
      break;
    }

    buttonRects[0][0] = 0;
    buttonRects[0][1] = last;
  }

  private static void runGroup(int n, boolean b) {
    // A start index of 0 marks an empty group, so node 0 can never begin groups 1 to 4.
    if (buttonRects[n][0] != 0) {
      for (int n2 = buttonRects[n][0]; n2 <= buttonRects[n][1]
          && actionCount < 60 && actionStateCount < 8; n2++) {
        Object[] t = menuItems[n2];
        Actor actor = (Actor) t[0];

        if (actor.kind == 1) {
          int id = actor.id;
          // Actors of kind 1 take part only when their id bit is set in the active player's second
          // timers word.
          if ((timers[(activePlayer << 2) + 1] & 1 << id) == 0) {
            continue;
          }
        }
        if (actor != Actor.sentinel) {
          if (b) {
            planRoute(cueBall, t);
          } else {
            tryMoveTo(cueBall, t);
          }
        }
      }
    }
    // Finishing a group moves the phase cursor on and resets the row within the group.
    cursorCol++;
    cursorRow = 0;
  }

  // Handles one entry of group n2 per call, adding follow-up actions to group n.
  private static void expandGroup(int n, int n2, boolean b) {
    // The first call for a group records where its new nodes begin.
    if (cursorRow == 0) {
      buttonRects[n][0] = actionCount;
    }
    int n5 = cursorRow + buttonRects[n2][0];
    if (buttonRects[n2][0] != 0 || n2 == 0) {
      Object[] t2 = menuItems[n5];
      int n4 = 1;
      bossLayer = Actor.head;
      while (bossLayer != null) {
        // Bit n4 stands for each listed actor in turn. idleTicks keeps the bits of actors already
        // ruled out for this source row, and it is cleared when the group ends.
        n4 <<= 1;
        int n3 = bossLayer.id;
        label0: {
          if (!bossLayer.disabled && (n4 & idleTicks) == 0 && bossLayer != t2[0] && (n2 != 0 || n3 != 0)
              || forceMove) {
            switch (gameMode) {
              case 0:
              case 1: {
                Actor actor = (Actor) t2[0];
                if (actor.kind == 1) {
                  int n6 = actor.id;
                  if (n3 == 0 && (timers[(activePlayer << 2) + 1] & 1 << n6) != 0) {
                    idleTicks |= n4;
                    break label0;
                  }
                }
                if (n2 == 0 && (timers[(activePlayer << 2) + 0] & 1 << n3) == 0) {
                  idleTicks |= n4;
                  break label0;
                }
                break;
              }
              case 2: {
                Actor actor = (Actor) t2[0];
                if (actor.kind == 1) {
                  int n6 = actor.id;
                  if (n3 == 0 && n6 != moveDir) {
                    break label0;
                  }
                }
                break;
              }
              default:
                break;
            }
            // Expansion stops once the node or state limits used elsewhere (60 and 8) are hit.
            if (actionCount >= 60 || actionStateCount >= 8) {
              break;
            }
            if (b) {
              planRoute(bossLayer, t2);
            } else {
              tryMoveTo(bossLayer, t2);
            }
          }
        }
        bossLayer = bossLayer.next;
      }
    }

    if (n5 >= buttonRects[n2][1]) {
      // When no node was added, the group is marked empty (0,0). Otherwise it ends at the last
      // node added.
      if (buttonRects[n][0] == actionCount) {
        buttonRects[n][0] = 0;
        buttonRects[n][1] = 0;
      } else {
        buttonRects[n][1] = actionCount - 1;
      }
      cursorCol++;
      cursorRow = 0;
      idleTicks = 0;
      return;
    }
    cursorRow++;
  }

  /**
   * Each call runs at most maxPhases phase steps. Phases whose flags are off are skipped without
   * counting toward that limit.
   */
  private static void runPhases(int maxPhases) {
    int done = 0;

    while (done < maxPhases) {
      int made = 0;

      switch (cursorCol) {
      case 3:
        if (hasAlly) {
          expandGroup(2, 0, true);
          made++;
        }
        break;

      case 2:
        if (hasAlly) {
          runGroup(1, true);
          made++;
        }
        break;

      case 7:
        if (hasAdvance && hasAlly) {
          runGroup(3, true);
          made++;
        }
        break;

      case 6:
        if (hasAdvance) {
          runGroup(3, false);
          made++;
        }
        break;

      case 5:
        if (hasAdvance) {
          expandGroup(3, 1, false);
          made++;
        }
        break;

      case 4:
        if (hasAlly) {
          runGroup(2, false);
          made++;
        }
        break;

      case 9:
        if (hasAdvance && hasAlly) {
          runGroup(4, false);
          made++;
        }
        break;

      case 8:
        if (hasAdvance && hasAlly) {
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
      // Phase 9 is the last one. Reaching it ends this call and moves the cursor past the end,
      // which state 1 treats as search finished.
      if (cursorCol >= 9) {
        done = maxPhases;
        cursorCol++;
      }

      if (made == 0) {
        cursorCol++;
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
            // bonusTable, then enter it with subState 0.
            onStateChange(bonusTable[bonusIndex], 2, false);
            bonusTable[bonusIndex] = 1;
            onStateChange(1, 0, false);
            return;
          }
          onStateChange(bonusTable[bonusIndex], 2, false);
          bonusTable[bonusIndex] = -1;
          onStateChange(-1, 0, false);
          return;
        }
        return;
      }
      if (subState == 0) {
        if (!allowFire) {
          setVectorXY(cueDirection, 0, 16384);
          // dragStartX is drawn as a percentage between profile entries 3 and 4 and turned back
          // into 14-bit fixed point.
          dragStartX = 16384 * (randomInt((activeTable[lastProfileSlot[activePlayer] * 12 + 4] * 100 >> 14)
              - (activeTable[lastProfileSlot[activePlayer] * 12 + 3] * 100 >> 14))
              + (activeTable[lastProfileSlot[activePlayer] * 12 + 3] * 100 >> 14)) / 100;
        } else if (!cpuMode) {
          boolean succ = false;

          // Retry random spots until a test shot first hits an actor with id up to 15.
          do {
            int[] t1 = make2dVector(0, 0);
            // The spawn point is re-rolled while the cue ball is near actors 16, 17 or 18.
            do {
              pickSpawnPoint(t1);
              cueBall.setPosition(t1[0], t1[1]);
            } while (Actor.distance(0, cueBall, actors[18]) < Integer.MAX_VALUE
                || Actor.distance(0, cueBall, actors[17]) < Integer.MAX_VALUE
                || Actor.distance(0, cueBall, actors[16]) < Integer.MAX_VALUE);
            Actor target = actors[randomInt(15)];
            Actor.clearLinks();
            setVectorXY(cueDirection, target.x - cueBall.x, target.y - cueBall.y);
            setSpriteActive(cueBall.sprite, true);

            int n6 = 0;
            int n7 = 50;
            clearPath();
            Actor.moved = 1;
            // Only the first hit of the test shot matters, because n6 stops the loop after one.
            while (Actor.moved != 0 && n6 < 1) {
              Actor.moved = 0;
              if ((n7 = Actor.sweepLimited(Actor.sweepMode, n7, true)) >= 0) {
                if (Actor.hitActor.kind == 1) {
                  succ = Actor.lastActor.id <= 15;
                }
                n6++;
                continue;
              }
              n7 = 50;
            }
          } while (!succ);

          cueBall.savedPos[0] = cueBall.x;
          cueBall.savedPos[1] = cueBall.y;
          dragStartX = randomScale(activeTable[lastProfileSlot[activePlayer] * 12 + 1]);
        } else if (cpuMode && bumped && gameMode == 1 && bonusUsed) {
          int[] t2 = make2dVector(0, 0);
          pickSpawnPoint(t2);
          cueBall.setPosition(t2[0], t2[1]);
        }

        scanFirstGroup();
        difficulty = 0;
        forceMove = false;
        turnDone = false;
        return;
      }
      return;

    case 1:
      if (subState == 1) {
        runPhases(2);
        if (message) {
          message = false;
          showMenu = false;
        }

        if (isTrigger) {
          if ((keyState & ~prevKeys & flagTable[1]) != 0 || hidden2) {
            hidden2 = false;
            message = true;
            activeDrag = false;
            showMenu = true;
            pushScreen(26);
            return;
          }
          // The search ends when all phases are done, a score of at least 8192 is found, or a
          // limit is reached.
          if (cursorCol >= 9 || bestScore >= 8192 || actionCount >= 60 || actionStateCount >= 8) {
            bonusTable[bonusIndex] = 5;
            onStateChange(5, 0, false);
            return;
          }
        }
        return;
      }
      if (subState == 0) {
        hitCount = 0;

        if (difficulty == 1) {
          // Difficulty 1 forces the advance phases on and difficulty 2 forces the ally phases on.
          // Otherwise both come from profile entries 10 and 11.
          hasAlly = activeTable[lastProfileSlot[activePlayer] * 12 + 10] != 0;
          hasAdvance = true;
        } else if (difficulty == 2) {
          hasAlly = true;
          hasAdvance = activeTable[lastProfileSlot[activePlayer] * 12 + 11] != 0;
        } else {
          hasAlly = activeTable[lastProfileSlot[activePlayer] * 12 + 10] != 0;
          hasAdvance = activeTable[lastProfileSlot[activePlayer] * 12 + 11] != 0;
        }
        actionStateCount = 0;
        // Nodes of group 0 are kept and new nodes are appended after them.
        actionCount = buttonRects[0][1] + 1;
        cursorCol = 0;
        cursorRow = 0;
        bestIndex = -1;
        bestScore = 0;
        for (int i1 = 1; i1 < 5; i1++) {
          buttonRects[i1][0] = 0;
          buttonRects[i1][1] = 0;
        }

        Actor.clearLinks();
        bossLayer = Actor.head;
        return;
      }
      return;

    case 3:
      if (subState == 1) {
        runGroup(1, false);
        if (isTrigger) {
          bonusTable[bonusIndex] = 5;
          onStateChange(5, 0, false);
          return;
        }
        return;
      }
      if (subState == 0) {
        hitCount = 1;
        actionStateCount = 0;
        actionCount = buttonRects[0][1] + 1;
        buttonRects[1][0] = actionCount;
        Actor.clearLinks();
        bossLayer = Actor.head;
        if (bumped) {
          int[] pp = make2dVector(0, 0);
          while (true) {
            // The x value is 51 to 100 in whole units shifted to 14-bit fixed point, and y is
            // fixed. It is re-rolled until no enabled actor is close.
            pp[0] = randomInt(50) - 25 + 76 << 14;
            pp[1] = -3948544;
            cueBall.setPosition(pp[0], pp[1]);

            boolean blocked = false;
            for (int n8 = 1; n8 < actors.length; n8++) {
              if (actors[n8] != null && !actors[n8].disabled
                  && Actor.distance(0, cueBall, actors[n8]) < Integer.MAX_VALUE) {
                blocked = true;
                break;
              }
            }
            if (!blocked) {
              if (!cpuMode) {
                // When not in cpuMode, the saved spot replaces the coordinates that were picked.
                cueBall.x = cueBall.savedPos[0];
                cueBall.y = cueBall.savedPos[1];
              }
              break;
            }
          }
        }

        while (bossLayer != null) {
          if (!bossLayer.disabled) {
            int id = bossLayer.id;
            if ((timers[(activePlayer << 2) + 0] & 1 << id) != 0) {
              // For each allowed actor, three points are added at 106496 beyond it: one straight
              // on from the cue ball and two rotated to either side.
              int[] offsets = { 16384, 0, 3276, 16384 };
              int[] t = make2dVector(bossLayer.x - cueBall.x, bossLayer.y - cueBall.y);
              normalizeVector(t);
              scaleVector(t, -106496);
              t[0] = bossLayer.x + t[0];
              t[1] = bossLayer.y + t[1];
              addActionNode(bossLayer, t, null, offsets, null);

              int[] left = make2dVector(bossLayer.x - cueBall.x, bossLayer.y - cueBall.y);
              normalizeVector(left);
              scaleVector(left, -106496);
              rotateVector(left, 688128);
              left[0] = bossLayer.x + left[0];
              left[1] = bossLayer.y + left[1];
              addActionNode(bossLayer, left, null, offsets, null);

              int[] right = make2dVector(bossLayer.x - cueBall.x, bossLayer.y - cueBall.y);
              normalizeVector(right);
              scaleVector(right, -106496);
              rotateVector(right, 3506176);
              right[0] = bossLayer.x + right[0];
              right[1] = bossLayer.y + right[1];
              addActionNode(bossLayer, right, null, offsets, null);
            }
          }
          bossLayer = bossLayer.next;
        }

        if (buttonRects[1][0] == actionCount) {
          buttonRects[1][0] = 0;
          buttonRects[1][1] = 0;
        } else {
          buttonRects[1][1] = actionCount - 1;
        }
        bestScore = 0;
        return;
      }
      return;

    case 5:
      if (subState == 1) {
        maxScore = bestIndex;
        if (isTrigger) {
          // When no candidate is found after one try, the search is re-run with a higher
          // difficulty, up to 3.
          if (maxScore < 0 && difficulty < 3 && hitCount == 1) {
            if (gameMode == 2) {
              sampleNeighbors(moveDir);
              forceMove = moveDir != 9;
            }

            difficulty++;
            onStateChange(bonusTable[bonusIndex], 2, false);
            bonusTable[bonusIndex] = 1;
            onStateChange(1, 0, false);
            return;
          }
          if (maxScore < 0 && hitCount != 1) {
            // Only one bonus respawn per turn is allowed, guarded by bonusUsed.
            if (gameMode == 1 && !bonusUsed && cpuMode && bumped && gameMode == 1) {
              bonusUsed = true;
              int[] t3 = make2dVector(0, 0);
              pickSpawnPoint(t3);
              cueBall.setPosition(t3[0], t3[1]);
              scanFirstGroup();
              onStateChange(bonusTable[bonusIndex], 2, false);
              bonusTable[bonusIndex] = 1;
              onStateChange(1, 0, false);
              return;
            }
            forceMove = false;
            bonusTable[bonusIndex] = 3;
            onStateChange(3, 0, false);
            return;
          }
          bonusTable[bonusIndex] = 6;
          onStateChange(6, 0, false);
          return;
        }
        return;
      }
      return;

    case 6:
      if (subState == 1) {
        if (isTrigger) {
          onStateChange(bonusTable[bonusIndex], 2, false);
          bonusTable[bonusIndex] = -1;
          onStateChange(-1, 0, false);
          return;
        }
        return;
      }
      if (subState == 0) {
        // When no plan exists, the cue ball aims straight at the first allowed actor with a fixed
        // power of 12288.
        if (maxScore < 0) {
          bossLayer = Actor.head;
          while (bossLayer != null) {
            if (!bossLayer.disabled) {
              int id = bossLayer.id;
              if ((timers[(activePlayer << 2) + 0] & 1 << id) != 0) {
                int[] t = make2dVector(bossLayer.x - cueBall.x, bossLayer.y - cueBall.y);
                setVectorXY(cueDirection, t[0], t[1]);
                break;
              }
            }
            bossLayer = bossLayer.next;
          }
          dragStartX = 12288;
          return;
        }
        applyChoice(maxScore);
        return;
      }
      return;

    default:
      return;
    }
  }
}
