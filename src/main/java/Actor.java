import javax.microedition.lcdui.Graphics;

/**
 * A body on the table (ball, pocket, cushion, guide) or a UI marker, and the shot physics.
 *
 * Units: world positions are fixed point with 14 fractional bits and y negated (a layout pixel
 * (x, y) is (x << 14, -y << 14)); screenX/screenY are pixels, (posX >> 14) + GameCanvas.offsetX
 * and (-posY >> 14) + GameCanvas.offsetY. A ball moves along its unit direction (16384 = 1.0) at
 * speed world units per 1000 budget units; a frame is a budget of 50, so a full-power shot
 * (speed 5411100, about 330 px per 1000 units) covers about 16 px a frame.
 *
 * Model: the real balls (registered by number when they are built) are what stepPhysics moves.
 * Every ball has a body twin; stepCollision with trial moves only the twins, so a preview or a
 * recorded trial never moves a real ball. clearLinks copies the real balls into the twins before
 * a shot or a preview. A strike put on a twin (applyCueStrike(cueBall.body, ...)) that no trial
 * has run yet is handed to its real ball by the next stepPhysics (or stepCollision without
 * trial) while that ball is at rest. A real ball that linkTo()s its twin takes the twin's state,
 * so a shot started as a trial can go on live.
 */
public class Actor {

    static Actor head;
    static Actor firstPocket;
    static Actor sentinel;
    static Actor chainHead;
    static Actor[] cushionPoints;
    static Actor[] cushionSegments;
    static Actor guideActor;
    static Actor ghostActor;
    static Actor[] ballSlots;
    static Actor[] pocketBuffer;
    static int[] groupCounts;
    static Actor[][] groupPairs;
    static Actor[] cueList;
    static Actor[] cueGroup;
    static Actor cueRest;
    static Actor cueBall;
    static Actor lastContact;
    static Actor lastHitBall;
    static int movingCount;
    int kind;
    int number;
    int posX;
    int posY;
    int screenX;
    int screenY;
    int startX;
    int startY;
    int homeX;
    int homeY;
    int spotX;
    int spotY;
    int[] renderPos;
    int[] savedPos;
    int[] direction;
    int speed;
    int[] velocity;
    int[] spin;
    int sideSpin;
    int topSpin;
    int liftDecay;
    int[] force;
    int offsetX;
    int offsetY;
    int timer;
    int probing;
    Actor body;
    Sprite sprite;
    Actor owner;
    Actor next;
    Actor nextInChain;
    int[] target;
    int[] facing;
    int[] rotated;
    int[] segmentEnd;
    boolean pocketed;
    boolean hidden;
    boolean visible;
    boolean linked;
    int layer;
    int group;
    int state;
    int savedAnimation;
    int sector;
    int radarX;
    int radarY;
    int team;

    /** 1.0 in the 14-bit fixed point used for unit vectors and ratios. */
    private static final int ONE = 16384;
    /** Ball radius, 3.25 px. */
    private static final int RADIUS = 53248;
    /** Distance between the centres of two touching balls. */
    private static final int CONTACT = 2 * RADIUS;
    /**
     * A moving ball whose centre comes this close to a pocket's hole drops in (8 px: with the
     * table's 11 to 12 px pocket channels that is about 2 px past the mouth).
     */
    private static final int POCKET_RADIUS = 131072;
    /** Rolling slow-down in world units per 1000 budget units, squared (80 px/s/s). */
    private static final int FRICTION = 1310720;
    /** Below this speed (1 px per 1000 units) a ball stops. */
    private static final int STOP_SPEED = 16384;
    /** Share of the speed into a cushion that comes back out (0.75). */
    private static final int CUSHION_BOUNCE = 12288;
    /** Speed of power 1.0 (applyCueStrike: power * 4915200 >> 14). */
    private static final int FULL_SPEED = 4915200;
    /** Gain from topSpin to the draw it gives at the first ball contact (a lift meets no ball). */
    private static final int TOPSPIN_GAIN = 1024;
    /** Times are budget units << 16; speeds are per 1000 budget units. */
    private static final long TIME_SCALE = 1000L << 16;
    /** Contacts resolved in one stepPhysics call at most; the rest of that frame is dropped. */
    private static final int MAX_EVENTS = 256;
    /** Contacts at time 0 in a row after which such contacts are ignored (stuck balls). */
    private static final int MAX_ZERO_CONTACTS = 128;
    /** Contacts of one pair at one instant after which that pair is let be until time moves. */
    private static final int MAX_REPEATS = 4;
    /** Screen of the ball-in-hand carry (the anchor ball travels to its renderPos there). */
    private static final int CARRY_SCREEN = 58;

    /** Real balls by number (0 cue, 1..15 reds, 16..21 colours). */
    private static Actor[] balls = new Actor[22];
    private static Actor[] movers = new Actor[22];
    private static int moverCount;
    private static int zeroContacts;
    /** Pairs resolved at the current instant; a pair met MAX_REPEATS times there is skipped. */
    private static Actor[] instantA = new Actor[128];
    private static Actor[] instantB = new Actor[128];
    private static int instantCount;
    private static boolean instantTrial;

    /** The contact found by findEvent: time, the two actors, and 1 ball, 2 cushion, 3 pocket. */
    private static long evTime;
    private static Actor evA;
    private static Actor evB;
    private static int evKind;

    private Sprite sprite2;
    private boolean twin;
    /** For a twin: its real ball. */
    private Actor real;
    private int anim;
    private int animFrame;
    private int pose;
    private int mode;
    private int facingIndex;
    private boolean screenPlaced;
    private int lastStartX;
    private int lastStartY;
    private boolean segReady;
    private int segAX;
    private int segAY;
    private int segBX;
    private int segBY;
    private int segFX;
    private int segFY;
    private int segLen;

    static {
        cushionPoints = new Actor[64];
        cushionSegments = new Actor[64];
        // The cushion that the AI puts under a planned bank shot (kind 8, no geometry).
        sentinel = new Actor(8, null, null, 26);
    }

    public Actor(int kind, Sprite sprite, Sprite sprite2, int number) {
        this(kind, sprite, sprite2, number, false);
    }

    private Actor(int kind, Sprite sprite, Sprite sprite2, int number, boolean twin) {
        this.kind = kind;
        this.sprite = sprite;
        this.sprite2 = sprite2;
        this.number = number;
        this.twin = twin;
        direction = new int[2];
        velocity = new int[2];
        spin = new int[2];
        force = new int[2];
        renderPos = new int[2];
        savedPos = new int[2];
        target = new int[2];
        facing = new int[2];
        rotated = new int[2];
        segmentEnd = new int[2];
        if (twin) {
            // A twin has no owner: GameCanvas.onActorCollision only records its contacts.
            return;
        }
        owner = this;
        if (kind == 1) {
            body = new Actor(1, null, null, number, true);
            body.real = this;
            registerBall();
        } else if (kind == 2) {
            registerPocket();
        }
    }

    private void registerBall() {
        if (number < 0 || number >= balls.length) {
            return;
        }
        if (number == 0) {
            // The cue ball starts a new set of balls (loadResources 1026), and the table layout
            // that follows refills the cushion lists and the pockets.
            balls = new Actor[22];
            cushionPoints = new Actor[64];
            cushionSegments = new Actor[64];
            firstPocket = null;
            chainHead = null;
            lastContact = null;
            lastHitBall = null;
            head = this;
            cueBall = this;
        }
        balls[number] = this;
        if (ballSlots != null) {
            if (number < ballSlots.length) {
                ballSlots[number] = body;
            }
            // Slots 22 and 23 take guideActor and ghostActor as they stand when this ball
            // registers.
            if (ballSlots.length > 23) {
                ballSlots[22] = guideActor;
                ballSlots[23] = ghostActor;
            }
        }
    }

    private void registerPocket() {
        if (number == 0) {
            firstPocket = null;
        }
        next = null;
        // Pockets are appended, so the list runs in creation order; pocket 0 starts a new list.
        if (firstPocket == null) {
            firstPocket = this;
        } else {
            Actor a = firstPocket;
            while (a.next != null) {
                a = a.next;
            }
            a.next = this;
        }
        if (pocketBuffer != null && number >= 0 && number < pocketBuffer.length) {
            pocketBuffer[number] = this;
        }
    }

    /**
     * Runs the balls in play (trial: their twins) until the next contact. Returns the budget
     * left (>= 0) when a contact happened (lastContact and lastHitBall tell which), or -1 when
     * the budget ran out first or nothing moves. Rolling friction is not applied here, so a
     * preview always reaches its first contact; contacts lose speed as in stepPhysics.
     */
    static int stepCollision(Actor root, int budget, boolean trial) {
        if (budget < 0) {
            budget = 0;
        }
        if (!trial) {
            takeStrikes();
        }
        // The repeat list holds either real balls or twins, so switching between trial and live
        // runs drops it. Runs of the same kind keep it across calls, so a preview stepped contact
        // by contact still sees the pairs met at its current instant.
        if (trial != instantTrial) {
            instantCount = 0;
            instantTrial = trial;
        }
        collect(trial);
        Actor rootBall = root;
        // In a trial the root is the twin, so resolve compares the contact against the twin when
        // it picks lastHitBall.
        if (trial && rootBall != null && rootBall.body != null) {
            rootBall = rootBall.body;
        }
        // Every moving twin is marked as run by a trial. clearLinks then stops it, and takeStrikes
        // does not hand its motion to the real ball.
        if (trial) {
            for (int i = 0; i < moverCount; i++) {
                if (movers[i].speed != 0) {
                    movers[i].linked = true;
                }
            }
        }
        // Times carry 16 fractional bits, so contacts that fall between whole budget units stay
        // apart.
        long limit = (long) budget << 16;
        long used = run(limit, true, trial, rootBall);
        // A trial sets animation numbers without restarting them.
        finishMovers(!trial);
        movingCount = countMoving();
        if (used < 0) {
            return -1;
        }
        // The time left is rounded down to whole budget units: with budget 50 and a contact after
        // 20.5 units, this gives 29.
        return (int) ((limit - used) >> 16);
    }

    /**
     * Free share of a probe: the mover is root's twin (or root), the probe its velocity vector
     * taken as a displacement. Returns budget when the whole probe is clear, else the share of
     * budget covered before the first contact. testCushions: test cushions, testBalls: test the other balls in
     * play, testPockets: test pockets. Nothing moves.
     */
    static int sweep(Actor root, int budget, boolean testCushions, boolean testBalls, boolean testPockets) {
        Actor m = root != null ? root : balls[0];
        if (m == null) {
            return budget;
        }
        if (m.body != null) {
            m = m.body;
        }
        long dx = m.velocity[0];
        long dy = m.velocity[1];
        if (dx == 0 && dy == 0) {
            return budget;
        }
        // The probe is run as a speed over 1000 budget units, so it covers dx, dy exactly.
        long best = TIME_SCALE;
        if (testBalls) {
            for (int i = 0; i < balls.length; i++) {
                Actor r = balls[i];
                // Skipping the same number skips both the mover and its counterpart. The other
                // balls are tested where the real balls stand.
                if (r == null || r.pocketed || r.hidden || r.number == m.number) {
                    continue;
                }
                long t = pointToi(m.posX, m.posY, dx, dy, r.posX, r.posY, CONTACT, best);
                if (t >= 0 && t < best) {
                    best = t;
                }
            }
        }
        if (testCushions) {
            for (int i = 0; i < cushionSegments.length; i++) {
                Actor s = cushionSegments[i];
                if (s != null && s.kind == 8) {
                    long t = segmentToi(m.posX, m.posY, dx, dy, s, best);
                    if (t >= 0 && t < best) {
                        best = t;
                    }
                }
            }
            for (int i = 0; i < cushionPoints.length; i++) {
                Actor v = cushionPoints[i];
                if (v != null && v.kind == 16) {
                    long t = pointToi(m.posX, m.posY, dx, dy, v.posX, v.posY, RADIUS, best);
                    if (t >= 0 && t < best) {
                        best = t;
                    }
                }
            }
        }
        if (testPockets) {
            for (Actor p = firstPocket; p != null; p = p.next) {
                long t = pocketToi(m.posX, m.posY, dx, dy, p, best);
                if (t >= 0 && t < best) {
                    best = t;
                }
            }
        }
        // The share of the probe before contact is scaled to budget: a contact half way along with
        // budget 100 gives 50.
        return (int) (best * budget / TIME_SCALE);
    }

    /**
     * One frame of the real balls in play: pending strikes are taken from the twins, the balls
     * move for budget units with every contact resolved and reported to
     * GameCanvas.onActorCollision, then rolling friction slows them. movingCount is left as the
     * number of balls still moving.
     */
    static void stepPhysics(int budget) {
        if (budget < 0) {
            budget = 0;
        }
        takeStrikes();
        // Each frame starts a fresh repeat list.
        instantCount = 0;
        collect(false);
        if (countMoving() > 0) {
            // Without stopAtContact, every contact of the frame is resolved, up to MAX_EVENTS.
            run((long) budget << 16, false, false, cueBall);
            applyFriction(budget);
        }
        finishMovers(true);
        movingCount = countMoving();
    }

    /**
     * Distance (world units) the mover goes along its direction before touching target, or
     * Integer.MAX_VALUE if its path misses it, the target is out of play or the contact lies
     * beyond limit. Touching distance: two radii for a ball, the pocket radius for a pocket, one
     * radius otherwise. Overlapping gives 0; with limit 0 only that overlap test is made.
     */
    static int distance(int limit, Actor mover, Actor target) {
        if (mover == null || target == null || target.pocketed || target.hidden) {
            return Integer.MAX_VALUE;
        }
        long c = target.kind == 1 ? CONTACT : target.kind == 2 ? POCKET_RADIUS : RADIUS;
        long dx = (long) target.posX - mover.posX;
        long dy = (long) target.posY - mover.posY;
        long dd = dx * dx + dy * dy;
        // Overlap returns 0 whatever the direction, and also when limit is 0.
        if (dd < c * c) {
            return 0;
        }
        if (limit <= 0) {
            return Integer.MAX_VALUE;
        }
        long fx = mover.direction[0];
        long fy = mover.direction[1];
        long fl = isqrt(fx * fx + fy * fy);
        if (fl == 0) {
            return Integer.MAX_VALUE;
        }
        // along is the distance ahead to the point nearest the target, with the direction
        // normalised by fl. h2 is the squared miss distance.
        long along = (dx * fx + dy * fy) / fl;
        if (along <= 0) {
            return Integer.MAX_VALUE;
        }
        long h2 = dd - along * along;
        if (h2 >= c * c) {
            return Integer.MAX_VALUE;
        }
        if (h2 < 0) {
            h2 = 0;
        }
        // For a ball target 10 px straight ahead with a 6.5 px contact distance, this gives 3.5 px
        // (57344 world units).
        long dist = along - isqrt(c * c - h2);
        if (dist < 0) {
            dist = 0;
        }
        if (dist > limit) {
            return Integer.MAX_VALUE;
        }
        return (int) dist;
    }

    /** Whether a overlaps any other ball in play (used to refuse a placement). */
    static boolean isColliding(Actor a) {
        if (a == null) {
            return false;
        }
        long c2 = (long) CONTACT * CONTACT;
        for (int i = 0; i < balls.length; i++) {
            Actor r = balls[i];
            if (r == null || r == a || r.number == a.number || r.pocketed || r.hidden) {
                continue;
            }
            long dx = (long) r.posX - a.posX;
            long dy = (long) r.posY - a.posY;
            if (dx * dx + dy * dy < c2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the twins before a shot or a preview: each twin takes its real ball's place and
     * flags and loses its motion (a strike put on it since the last reset and not yet run by a
     * trial is kept), and every link is dropped.
     */
    static void clearLinks() {
        for (int i = 0; i < balls.length; i++) {
            Actor r = balls[i];
            if (r == null || r.body == null) {
                continue;
            }
            Actor b = r.body;
            // A twin with speed but no link carries a strike not yet run. It keeps its motion for
            // takeStrikes.
            boolean pending = !b.linked && b.speed != 0;
            b.posX = r.posX;
            b.posY = r.posY;
            b.pocketed = r.pocketed;
            b.hidden = r.hidden;
            b.visible = r.visible;
            if (!pending) {
                stopMotion(b);
            }
            b.linked = false;
            r.linked = false;
            b.updateScreen();
        }
        instantCount = 0;
        // Every actor in the chain is unlinked, so linkTo can add it again.
        Actor a = chainHead;
        while (a != null) {
            Actor n = a.nextInChain;
            a.nextInChain = null;
            a = n;
        }
        chainHead = null;
    }

    /**
     * Power (16384 = a speed of 4915200) a ball needs to cover distance dist (world units) and
     * still have power endPower left, under the rolling friction of stepPhysics. More than 32768 means
     * out of reach.
     */
    static int powerForDistance(int endPower, int dist) {
        long v = (long) (endPower > 0 ? endPower : 0) * FULL_SPEED >> 14;
        // A negative distance counts as its size.
        long len = dist < 0 ? -(long) dist : dist;
        // Under steady slowing, speed squared grows by 2 * FRICTION * distance. To cover 100 px
        // (1638400) and end at rest, a ball needs a speed of about 2072430, which is power 6908.
        long v0 = isqrt(v * v + 2L * FRICTION * len);
        long r = v0 * ONE / FULL_SPEED;
        return r > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) r;
    }

    /**
     * One tick: screen position from the world position (unless it was placed on screen), the
     * animation, a ball's spot and visibility, the carry of the anchor ball on the ball-in-hand
     * screen, the hand following the anchor. Returns whether anything changed or it moves (for
     * a twin: or its real ball moves).
     */
    boolean update() {
        boolean changed = false;
        if (kind == 1 && !twin) {
            if (startX != lastStartX || startY != lastStartY) {
                // A new layout placed the ball: its spot for re-spotting is that place.
                spotX = startX;
                spotY = startY;
                lastStartX = startX;
                lastStartY = startY;
            }
            if (carry()) {
                changed = true;
            }
            visible = !hidden;
        }
        if (kind == 512 && number == 66) {
            if (followAnchor()) {
                changed = true;
            }
        }
        if (!screenPlaced) {
            int sx = screenX;
            int sy = screenY;
            updateScreen();
            if (sx != screenX || sy != screenY) {
                changed = true;
            }
        }
        if (advanceAnimation()) {
            changed = true;
        }
        // A twin reports a change while its real ball moves.
        return changed || isMoving() || real != null && real.isMoving();
    }

    /**
     * full: show the actor where the world puts it (screen position, visibility, animation from
     * its start) and put its twin on it; otherwise stop it and its twin and drop its link.
     */
    void refresh(boolean full) {
        if (full) {
            screenPlaced = false;
            updateScreen();
            animFrame = 0;
            timer = 0;
            if (kind == 1 && !twin) {
                visible = !hidden;
                // A twin linked by a trial keeps its trial state.
                if (body != null && !body.linked) {
                    body.posX = posX;
                    body.posY = posY;
                    body.pocketed = pocketed;
                    body.hidden = hidden;
                    body.updateScreen();
                }
            }
        } else {
            stopMotion(this);
            if (body != null) {
                stopMotion(body);
                body.linked = false;
            }
            linked = false;
        }
    }

    /** Restarts the animation and puts the screen position back on the world position. */
    void reset() {
        timer = 0;
        animFrame = 0;
        screenPlaced = false;
        updateScreen();
        if (kind == 1 && !twin) {
            visible = !hidden;
        }
    }

    /** Drops the sprites and takes the actor (and its twin) out of the physics lists. */
    void release() {
        // The body != this check keeps release from calling itself on the same actor.
        if (body != null && body != this) {
            body.release();
        }
        sprite = null;
        sprite2 = null;
        stopMotion(this);
        hidden = true;
        visible = false;
        linked = false;
        // The slot is cleared only if it still holds this ball, so a newer ball with the same
        // number keeps it.
        if (kind == 1 && !twin && number >= 0 && number < balls.length && balls[number] == this) {
            balls[number] = null;
        }
        if (kind == 2) {
            if (firstPocket == this) {
                firstPocket = next;
            } else {
                for (Actor a = firstPocket; a != null; a = a.next) {
                    if (a.next == this) {
                        a.next = next;
                        break;
                    }
                }
            }
            next = null;
        }
        if (head == this) {
            head = null;
        }
        if (cueBall == this) {
            cueBall = null;
        }
        if (lastContact == this) {
            lastContact = null;
        }
        if (lastHitBall == this) {
            lastHitBall = null;
        }
    }

    /**
     * Draws a ball (its sprite's animation frame in the palette of its number) or a UI marker
     * (its sprite's frame) at the screen position plus offsetX/offsetY. Pockets, cushions and
     * twins draw nothing; the cue overlay (marker 24, no sprite) draws the cue as a line.
     */
    void paint(Graphics g) {
        if (g == null || twin) {
            return;
        }
        int x = screenX + offsetX;
        int y = screenY + offsetY;
        if (kind == 1) {
            Sprite s = sprite != null ? sprite : sprite2;
            if (s == null || s.frameTotal <= 0) {
                g.setColor(ballColour());
                // With no usable sprite, a 7 px disc is drawn centred on the position.
                g.fillArc(x - 3, y - 3, 7, 7, 0, 360);
                return;
            }
            // The palette is put back afterwards, so a sprite shared by several balls is not left
            // in this ball's colours.
            int old = s.getPalette();
            s.setPalette(ballPalette());
            s.drawFrame(g, frameOf(s), x, y, 0);
            s.setPalette(old);
        } else if (kind == 512) {
            if (sprite != null) {
                sprite.drawFrame(g, frameOf(sprite), x, y, 0);
            } else if (number == 24) {
                drawCue(g);
            }
        }
    }

    /** on: shown and in play; off: hidden, out of play, and a ball stops. */
    void setActive(boolean on) {
        hidden = !on;
        visible = on;
        if (!on && kind == 1) {
            stopMotion(this);
        }
        if (body != null) {
            body.hidden = hidden;
            body.visible = visible;
        }
    }

    /** Starts animation anim (balls: 0 moving, 5 idle); setting the current one again keeps it. */
    void setAnimation(int anim) {
        if (this.anim != anim) {
            this.anim = anim;
            animFrame = 0;
            timer = 0;
        }
    }

    /** The current animation. */
    int getAnimation() {
        return anim;
    }

    /** Keeps a pose number for the caller (no drawing uses it). */
    void setPose(int pose) {
        this.pose = pose;
    }

    /** Keeps a mode number for the caller (no drawing uses it). */
    void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Sets a facing: 0 right, 1 down, 2 up, 3 left on the screen. A ball at rest takes it as its
     * direction (a moving ball keeps its course).
     */
    void setDirection(int dir) {
        facingIndex = dir;
        if (speed != 0) {
            return;
        }
        // World y points up, so screen down is -ONE.
        switch (dir) {
            case 0:
                direction[0] = ONE;
                direction[1] = 0;
                break;
            case 1:
                direction[0] = 0;
                direction[1] = -ONE;
                break;
            case 2:
                direction[0] = 0;
                direction[1] = ONE;
                break;
            case 3:
                direction[0] = -ONE;
                direction[1] = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Places the actor in the world (a real ball's twin goes along). Balls and markers, which
     * are drawn at their screen position, go there on the screen too; a pocket or cushion keeps
     * the screen position its caller gave it.
     */
    void setPosition(int x, int y) {
        posX = x;
        posY = y;
        if (kind == 1 || kind == 512) {
            screenPlaced = false;
            updateScreen();
        }
        syncBodyPosition();
    }

    /** Places the actor on the screen only, until the next world placement or motion. */
    void setScreenPosition(int x, int y) {
        screenX = x;
        screenY = y;
        screenPlaced = true;
    }

    /** Moves the actor in the world (a real ball's twin goes along), like setPosition. */
    void moveBy(int dx, int dy) {
        setPosition(posX + dx, posY + dy);
    }

    /** Whether it rolls (a ball in play with a speed). */
    boolean isMoving() {
        return speed != 0 && !pocketed;
    }

    /** on: out of play (pocketed, hidden, stopped); off: back in play and shown. */
    void setPocketed(boolean on) {
        pocketed = on;
        hidden = on;
        visible = !on;
        if (on) {
            stopMotion(this);
        }
        if (body != null) {
            body.pocketed = pocketed;
            body.hidden = hidden;
            body.visible = visible;
            if (on) {
                stopMotion(body);
            }
        }
    }

    void setLinked(boolean on) {
        linked = on;
    }

    /**
     * Takes other's state (place, motion, spin, in or out of play), keeps in savedAnimation the
     * animation that fits it (0 moving, 5 at rest) and joins the chain from chainHead.
     */
    void linkTo(Actor other) {
        if (other == null || other == this) {
            return;
        }
        posX = other.posX;
        posY = other.posY;
        copyMotion(other, this);
        pocketed = other.pocketed;
        hidden = other.hidden;
        if (kind == 1) {
            visible = !hidden;
        }
        savedAnimation = other.speed != 0 && !other.pocketed ? 0 : 5;
        screenPlaced = false;
        updateScreen();
        // An actor already in the chain is not added twice.
        for (Actor a = chainHead; a != null; a = a.nextInChain) {
            if (a == this) {
                return;
            }
        }
        nextInChain = chainHead;
        chainHead = this;
    }

    // ---- physics ----

    /** A strike put on a twin since the last reset goes to its real ball if that one rests. */
    private static void takeStrikes() {
        for (int i = 0; i < balls.length; i++) {
            Actor r = balls[i];
            if (r == null || r.body == null) {
                continue;
            }
            Actor b = r.body;
            // A twin moved by a trial (linked) or at rest has nothing to hand over.
            if (b.linked || b.speed == 0) {
                continue;
            }
            // Only a resting ball in play takes the strike.
            if (r.speed == 0 && !r.pocketed && !r.hidden) {
                copyMotion(b, r);
            }
            // Taken, or stale because the ball already rolls or is out of play.
            stopMotion(b);
        }
    }

    /** Fills movers with the balls in play, or with their twins for a trial. */
    private static void collect(boolean trial) {
        moverCount = 0;
        for (int i = 0; i < balls.length; i++) {
            Actor r = balls[i];
            if (r == null) {
                continue;
            }
            // In a trial the twins move, and the real balls stay where they are.
            Actor a = trial ? r.body : r;
            if (a != null && !a.pocketed && !a.hidden) {
                movers[moverCount++] = a;
            }
        }
    }

    private static int countMoving() {
        int n = 0;
        for (int i = 0; i < moverCount; i++) {
            Actor a = movers[i];
            // A ball with no direction (a strike along (0, 0)) does not move, whatever its speed.
            if (a.speed != 0 && (a.direction[0] | a.direction[1]) != 0 && !a.pocketed && !a.hidden) {
                n++;
            }
        }
        return n;
    }

    /**
     * Moves the movers for up to limit (budget units << 16), resolving contacts in time order.
     * With stopAtContact it returns after the first contact with the time used; otherwise, and
     * when no contact comes, it returns -1.
     */
    private static long run(long limit, boolean stopAtContact, boolean trial, Actor root) {
        long used = 0;
        int events = 0;
        while (true) {
            long remaining = limit - used;
            // After MAX_ZERO_CONTACTS contacts at time 0 in a row, only contacts ahead in time are
            // looked for. A later contact or a run with no contact resets the count.
            findEvent(remaining, zeroContacts < MAX_ZERO_CONTACTS);
            if (evKind == 0) {
                advance(remaining);
                zeroContacts = 0;
                // The repeat list is kept when no time passed, so the next call at the same
                // instant still knows which pairs have met.
                if (remaining > 0) {
                    instantCount = 0;
                }
                return -1;
            }
            // A contact later in time starts a new instant, so the repeat list is cleared. A
            // contact at time 0 adds to the same instant and counts towards MAX_ZERO_CONTACTS.
            if (evTime == 0) {
                zeroContacts++;
            } else {
                zeroContacts = 0;
                instantCount = 0;
            }
            advance(evTime);
            used += evTime;
            // Past 128 entries, contacts are no longer recorded, so metNow stops counting them.
            if (instantCount < instantA.length) {
                instantA[instantCount] = evA;
                instantB[instantCount] = evB;
                instantCount++;
            }
            resolve(trial, root);
            if (stopAtContact) {
                return used;
            }
            if (++events >= MAX_EVENTS) {
                return -1;
            }
        }
    }

    /** Finds the earliest contact of a moving mover within limit (evKind 0 if none). */
    private static void findEvent(long limit, boolean allowZero) {
        evKind = 0;
        evA = null;
        evB = null;
        long best = limit;
        for (int i = 0; i < moverCount; i++) {
            Actor a = movers[i];
            boolean am = a.speed != 0;
            long avx = am ? (long) a.direction[0] * a.speed >> 14 : 0;
            long avy = am ? (long) a.direction[1] * a.speed >> 14 : 0;
            for (int j = i + 1; j < moverCount; j++) {
                Actor b = movers[j];
                boolean bm = b.speed != 0;
                // A lifted ball (topSpin > 0, a jump shot) passes over the other balls.
                if (!am && !bm || a.topSpin > 0 || b.topSpin > 0) {
                    continue;
                }
                long bvx = bm ? (long) b.direction[0] * b.speed >> 14 : 0;
                long bvy = bm ? (long) b.direction[1] * b.speed >> 14 : 0;
                // Ball against ball is solved with b held still at its place and a moving with the
                // difference of their velocities, so two moving balls are found in the same way as
                // a moving ball and a resting one.
                long t = pointToi(a.posX, a.posY, avx - bvx, avy - bvy, b.posX, b.posY, CONTACT, best);
                // A first candidate is taken even at exactly the limit, since best starts there;
                // later ones must be strictly earlier. A contact at time 0 counts only while zero
                // contacts are allowed and the pair has not met MAX_REPEATS times at this instant,
                // so two touching balls cannot hold the loop at one instant for ever.
                if (t >= 0 && (t < best || evKind == 0) && (t > 0 || allowZero && !metNow(a, b))) {
                    best = t;
                    evKind = 1;
                    // evA is the ball that moves (the faster one when both move); resolve reports
                    // it as the moving side of the contact.
                    if (am && (!bm || a.speed >= b.speed)) {
                        evA = a;
                        evB = b;
                    } else {
                        evA = b;
                        evB = a;
                    }
                }
            }
            // A resting mover is only a target: it looks for no pocket or cushion.
            if (!am) {
                continue;
            }
            // A lifted ball skips the pockets as well as the balls, but still meets cushions.
            for (Actor p = a.topSpin > 0 ? null : firstPocket; p != null; p = p.next) {
                long t = pocketToi(a.posX, a.posY, avx, avy, p, best);
                if (t >= 0 && (t < best || evKind == 0) && (t > 0 || allowZero && !metNow(a, p))) {
                    best = t;
                    evKind = 3;
                    evA = a;
                    evB = p;
                }
            }
            for (int k = 0; k < cushionSegments.length; k++) {
                Actor s = cushionSegments[k];
                if (s == null || s.kind != 8) {
                    continue;
                }
                long t = segmentToi(a.posX, a.posY, avx, avy, s, best);
                if (t >= 0 && (t < best || evKind == 0) && (t > 0 || allowZero && !metNow(a, s))) {
                    best = t;
                    evKind = 2;
                    evA = a;
                    evB = s;
                }
            }
            for (int k = 0; k < cushionPoints.length; k++) {
                Actor v = cushionPoints[k];
                if (v == null || v.kind != 16) {
                    continue;
                }
                long t = pointToi(a.posX, a.posY, avx, avy, v.posX, v.posY, RADIUS, best);
                if (t >= 0 && (t < best || evKind == 0) && (t > 0 || allowZero && !metNow(a, v))) {
                    best = t;
                    evKind = 2;
                    evA = a;
                    evB = v;
                }
            }
        }
        evTime = best;
    }

    /** Whether the pair a, b had MAX_REPEATS contacts at the current instant already. */
    private static boolean metNow(Actor a, Actor b) {
        int n = 0;
        for (int i = 0; i < instantCount; i++) {
            if (instantA[i] == a && instantB[i] == b || instantA[i] == b && instantB[i] == a) {
                n++;
            }
        }
        return n >= MAX_REPEATS;
    }

    /** Moves every moving mover on by time t (budget units << 16). */
    private static void advance(long t) {
        if (t <= 0) {
            return;
        }
        for (int i = 0; i < moverCount; i++) {
            Actor a = movers[i];
            if (a.speed == 0) {
                continue;
            }
            long vx = (long) a.direction[0] * a.speed >> 14;
            long vy = (long) a.direction[1] * a.speed >> 14;
            a.posX += (int) (vx * t / TIME_SCALE);
            a.posY += (int) (vy * t / TIME_SCALE);
        }
    }

    /** Resolves the contact in evA/evB, reports it and sets lastContact/lastHitBall. */
    private static void resolve(boolean trial, Actor root) {
        Actor a = evA;
        Actor b = evB;
        // Trial contacts link the twins involved, which marks their motion as run by a trial.
        // Cushions and pockets are not balls, so they are not linked.
        if (trial) {
            a.linked = true;
            if (b.kind == 1) {
                b.linked = true;
            }
        }
        switch (evKind) {
            case 1:
                collideBalls(a, b);
                // lastHitBall is the ball other than root. When two object balls meet, it is b.
                if (b == root) {
                    lastHitBall = a;
                } else {
                    lastHitBall = b;
                }
                lastContact = lastHitBall;
                notifyContact(a, b);
                break;
            case 2:
                bounce(a, b);
                lastContact = b;
                lastHitBall = null;
                notifyContact(a, b);
                break;
            case 3:
                lastContact = b;
                lastHitBall = null;
                // Reported first, so the callback still sees the speed it dropped in with.
                notifyContact(a, b);
                a.pocketed = true;
                a.hidden = true;
                a.visible = false;
                stopMotion(a);
                break;
            default:
                break;
        }
    }

    private static void notifyContact(Actor moving, Actor hit) {
        GameCanvas.onActorCollision(moving, hit);
    }

    /**
     * Equal masses: the speed along the line of centres passes from one ball to the other. A
     * ball's spin (follow or draw from the cue) is added to it at its first ball contact.
     */
    private static void collideBalls(Actor a, Actor b) {
        long dx = (long) b.posX - a.posX;
        long dy = (long) b.posY - a.posY;
        // When the centres are on the same point, a's own direction stands in for the line of
        // centres.
        if (dx == 0 && dy == 0) {
            dx = a.direction[0];
            dy = a.direction[1];
        }
        long dd = dx * dx + dy * dy;
        if (dd == 0) {
            return;
        }
        long avx = (long) a.direction[0] * a.speed >> 14;
        long avy = (long) a.direction[1] * a.speed >> 14;
        long bvx = (long) b.direction[0] * b.speed >> 14;
        long bvy = (long) b.direction[1] * b.speed >> 14;
        long p = (avx - bvx) * dx + (avy - bvy) * dy;
        // Balls already parting, or sliding past each other, exchange nothing.
        if (p <= 0) {
            return;
        }
        // The closing velocity along the line of centres passes over, rounded away from zero so
        // that the two balls always part afterwards.
        long ix = divAway(dx * p, dd);
        long iy = divAway(dy * p, dd);
        long[] va = {avx - ix, avy - iy};
        long[] vb = {bvx + ix, bvy + iy};
        // Spin goes into the velocity before it is turned back into direction and speed, so it
        // changes both.
        addSpin(a, va);
        addSpin(b, vb);
        setVelocity(a, va[0], va[1]);
        setVelocity(b, vb[0], vb[1]);
    }

    /** n / d (d > 0) rounded away from zero. */
    private static long divAway(long n, long d) {
        return n >= 0 ? (n + d - 1) / d : -((-n + d - 1) / d);
    }

    /** Adds a ball's spin to its velocity v (world units per 1000 units) and uses it up. */
    private static void addSpin(Actor a, long[] v) {
        if (a.spin[0] != 0 || a.spin[1] != 0) {
            v[0] += a.spin[0];
            v[1] += a.spin[1];
            a.spin[0] = 0;
            a.spin[1] = 0;
        }
        if (a.topSpin != 0) {
            // This adds topSpin * 1024 along the old direction: a topSpin of -100 takes 102400 off
            // the velocity along the path.
            v[0] += (long) a.direction[0] * a.topSpin * TOPSPIN_GAIN >> 14;
            v[1] += (long) a.direction[1] * a.topSpin * TOPSPIN_GAIN >> 14;
            a.topSpin = 0;
            a.liftDecay = 0;
        }
    }

    /**
     * Reflects a's velocity about the cushion (segment c or vertex c) through the contact
     * normal; the speed into the cushion comes back at 0.75, side spin throws the ball along the
     * cushion and is halved, and the follow/draw spin is halved.
     */
    private static void bounce(Actor a, Actor c) {
        long nx;
        long ny;
        if (c.kind == 8 && c.prepareSegment()) {
            long rx = (long) a.posX - c.segAX;
            long ry = (long) a.posY - c.segAY;
            long along = (rx * c.segFX + ry * c.segFY) >> 14;
            // Strictly inside the face's span, the face normal is used. At or past an end, the
            // ball bounces off that end as off a point.
            if (along > 0 && along < c.segLen) {
                // On the face: the segment's own normal, turned towards the ball.
                nx = -c.segFY;
                ny = c.segFX;
                // The normal is flipped so it points from the cushion towards the ball's side,
                // since a segment has no front.
                if (rx * nx + ry * ny < 0) {
                    nx = -nx;
                    ny = -ny;
                }
            } else {
                nx = a.posX - (long) (along <= 0 ? c.segAX : c.segBX);
                ny = a.posY - (long) (along <= 0 ? c.segAY : c.segBY);
            }
        } else {
            nx = (long) a.posX - c.posX;
            ny = (long) a.posY - c.posY;
        }
        // When the ball centre is on the contact point, the normal is taken against the ball's own
        // direction.
        if (nx == 0 && ny == 0) {
            nx = -a.direction[0];
            ny = -a.direction[1];
        }
        long nn = nx * nx + ny * ny;
        if (nn == 0) {
            return;
        }
        long vx = (long) a.direction[0] * a.speed >> 14;
        long vy = (long) a.direction[1] * a.speed >> 14;
        long vdot = vx * nx + vy * ny;
        // A ball moving away from the cushion or along it does not bounce and keeps its spin.
        if (vdot >= 0) {
            return;
        }
        // The speed into the cushion (along n) is turned round and comes back at 0.75.
        long ix = divAway(nx * -vdot, nn);
        long iy = divAway(ny * -vdot, nn);
        vx += divAway(ix * (ONE + CUSHION_BOUNCE), ONE);
        vy += divAway(iy * (ONE + CUSHION_BOUNCE), ONE);
        if (a.sideSpin != 0) {
            // Side spin throws the ball along the cushion, in proportion to the speed into it.
            long len = isqrt(nn);
            // into is the speed into the cushion. The kick runs along the cushion (n turned a
            // quarter) and is half of sideSpin * into: sideSpin 16384 with 800 in gives a kick of
            // 400.
            long into = -vdot / len;
            long kick = ((long) a.sideSpin * into >> 14) / 2;
            vx += kick * -ny / len;
            vy += kick * nx / len;
            a.sideSpin /= 2;
        }
        a.spin[0] /= 2;
        a.spin[1] /= 2;
        setVelocity(a, vx, vy);
    }

    /** Sets direction and speed from a velocity; a ball slower than STOP_SPEED stops. */
    private static void setVelocity(Actor a, long vx, long vy) {
        long s = isqrt(vx * vx + vy * vy);
        if (s < STOP_SPEED) {
            stopMotion(a);
            return;
        }
        // The direction is scaled to length ONE. A ball that stops keeps its old direction.
        a.direction[0] = (int) (vx * ONE / s);
        a.direction[1] = (int) (vy * ONE / s);
        a.speed = (int) s;
    }

    /** Rolling friction and the wearing off of spin over budget units. */
    private static void applyFriction(int budget) {
        for (int i = 0; i < moverCount; i++) {
            Actor a = movers[i];
            if (a.speed == 0 || a.pocketed) {
                continue;
            }
            // Speed drops by FRICTION per 1000 units, which is 65536 (4 px per 1000 units) per
            // 50-unit frame. A full-power ball at 5411100 therefore rolls for about 82 frames.
            int s = a.speed - (int) ((long) FRICTION * budget / 1000);
            if (s < STOP_SPEED) {
                stopMotion(a);
                continue;
            }
            a.speed = s;
            // Spin loses budget/1000 of itself each call (5% per 50-unit frame), and side spin
            // half as much.
            a.spin[0] -= (int) ((long) a.spin[0] * budget / 1000);
            a.spin[1] -= (int) ((long) a.spin[1] * budget / 1000);
            a.sideSpin -= (int) ((long) a.sideSpin * budget / 2000);
            if (GameCanvas.cueRaised) {
                // Cue raised: the sideways part of the spin bends the path, a fifth a frame.
                long side = ((long) a.spin[1] * a.direction[0] - (long) a.spin[0] * a.direction[1] >> 14) * budget / 250;
                // What leaves the spin is added to the velocity at right angles to the path, so
                // the bend is paid for out of the spin.
                a.spin[0] += (int) (side * a.direction[1] >> 14);
                a.spin[1] -= (int) (side * a.direction[0] >> 14);
                setVelocity(a, ((long) a.direction[0] * a.speed >> 14) - (side * a.direction[1] >> 14), ((long) a.direction[1] * a.speed >> 14) + (side * a.direction[0] >> 14));
            }
            if (a.topSpin != 0) {
                // A lift (topSpin > 0) lasts three frames: liftDecay is a third of it.
                int d = (int) ((long) Math.abs(a.liftDecay) * budget / 50);
                // d is never less than 1, so even a small liftDecay brings topSpin to 0.
                if (d == 0) {
                    d = 1;
                }
                // topSpin of either sign runs towards 0 without passing it.
                if (a.topSpin > 0) {
                    a.topSpin = a.topSpin > d ? a.topSpin - d : 0;
                } else {
                    a.topSpin = -a.topSpin > d ? a.topSpin + d : 0;
                }
                if (a.topSpin == 0) {
                    a.liftDecay = 0;
                }
            }
        }
    }

    /** Screen positions of the movers; with animate, real balls show 0 moving or 5 at rest. */
    private static void finishMovers(boolean animate) {
        for (int i = 0; i < moverCount; i++) {
            Actor a = movers[i];
            a.screenPlaced = false;
            a.updateScreen();
            if (a.pocketed) {
                a.visible = false;
            }
            if (animate) {
                if (a.speed != 0 && !a.pocketed) {
                    a.setAnimation(0);
                } else if (a.anim == 0) {
                    a.setAnimation(5);
                }
            } else {
                // A trial sets the animation number without restarting its frame and timer.
                a.anim = a.speed != 0 && !a.pocketed ? 0 : 5;
            }
        }
    }

    private static void stopMotion(Actor a) {
        a.speed = 0;
        a.spin[0] = 0;
        a.spin[1] = 0;
        a.sideSpin = 0;
        a.topSpin = 0;
        a.liftDecay = 0;
    }

    private static void copyMotion(Actor from, Actor to) {
        to.direction[0] = from.direction[0];
        to.direction[1] = from.direction[1];
        to.speed = from.speed;
        to.spin[0] = from.spin[0];
        to.spin[1] = from.spin[1];
        to.sideSpin = from.sideSpin;
        to.topSpin = from.topSpin;
        to.liftDecay = from.liftDecay;
    }

    /**
     * Earliest time (budget units << 16, at most limit) at which a point at (px, py) moving with
     * (vx, vy) per 1000 units comes within c of the still point (qx, qy); 0 if it is already
     * that close and closing in; -1 if never.
     */
    private static long pointToi(long px, long py, long vx, long vy, long qx, long qy, long c, long limit) {
        long dx = qx - px;
        long dy = qy - py;
        long dv = dx * vx + dy * vy;
        // A ball that is not closing in never makes contact, even if it already overlaps, so an
        // overlapping pair that is parting is let go.
        if (dv <= 0) {
            return -1;
        }
        long dd = dx * dx + dy * dy;
        long c2 = c * c;
        // Already within c and closing in: contact now.
        if (dd <= c2) {
            return 0;
        }
        long w = isqrt(vx * vx + vy * vy);
        if (w == 0) {
            return -1;
        }
        // proj is the distance along the path to the point nearest q; h2 is the squared miss
        // distance.
        long proj = dv / w;
        long h2 = dd - proj * proj;
        if (h2 >= c2) {
            return -1;
        }
        if (h2 < 0) {
            h2 = 0;
        }
        // The point backs off along the path by half the chord of the circle of radius c: a centre
        // 10 px straight ahead with c = 6.5 px gives 3.5 px.
        long dist = proj - isqrt(c2 - h2);
        if (dist < 0) {
            dist = 0;
        }
        // Distance over speed, in time units: 163840 (10 px) at w = 327680 (20 px per 1000 units)
        // is 500 budget units, or 500 << 16.
        long t = dist * TIME_SCALE / w;
        return t > limit ? -1 : t;
    }

    /** Time a moving centre reaches pocket p's radius (0 if already inside), or -1. */
    private static long pocketToi(long px, long py, long vx, long vy, Actor p, long limit) {
        if (p.kind != 2) {
            return -1;
        }
        long dx = (long) p.posX - px;
        long dy = (long) p.posY - py;
        // Unlike pointToi, being inside the pocket radius counts even when the ball moves away.
        if (dx * dx + dy * dy <= (long) POCKET_RADIUS * POCKET_RADIUS) {
            return 0;
        }
        return pointToi(px, py, vx, vy, p.posX, p.posY, POCKET_RADIUS, limit);
    }

    /**
     * Time a ball centre moving with (vx, vy) comes within a radius of cushion segment s (its
     * face, or either end), or -1. Both sides of the segment count.
     */
    private static long segmentToi(long px, long py, long vx, long vy, Actor s, long limit) {
        if (!s.prepareSegment()) {
            return -1;
        }
        long nx = -s.segFY;
        long ny = s.segFX;
        long rx = px - s.segAX;
        long ry = py - s.segAY;
        // sd is the signed distance of the centre from the segment's line in world units (segF has
        // length ONE), and vn is the speed along that normal.
        long sd = (rx * nx + ry * ny) >> 14;
        long vn = (vx * nx + vy * ny) >> 14;
        long t = -1;
        // The ball may approach the line from either side. t is when the centre comes within one
        // radius of the line, or 0 if it already is.
        if (sd >= 0 && vn < 0) {
            t = sd <= RADIUS ? 0 : (sd - RADIUS) * TIME_SCALE / -vn;
        } else if (sd < 0 && vn > 0) {
            t = -sd <= RADIUS ? 0 : (-sd - RADIUS) * TIME_SCALE / vn;
        }
        // The face counts only if the centre at that time lies over the segment. Otherwise the two
        // ends are tried as points.
        if (t >= 0 && t <= limit) {
            long cx = rx + vx * t / TIME_SCALE;
            long cy = ry + vy * t / TIME_SCALE;
            long along = (cx * s.segFX + cy * s.segFY) >> 14;
            if (along >= 0 && along <= s.segLen) {
                return t;
            }
        }
        long ta = pointToi(px, py, vx, vy, s.segAX, s.segAY, RADIUS, limit);
        long tb = pointToi(px, py, vx, vy, s.segBX, s.segBY, RADIUS, limit);
        if (ta < 0) {
            return tb;
        }
        if (tb < 0) {
            return ta;
        }
        return ta < tb ? ta : tb;
    }

    /** Unit direction and length of this cushion segment, from target (start) to segmentEnd. */
    private boolean prepareSegment() {
        if (target == null || segmentEnd == null) {
            return false;
        }
        int ax = target[0];
        int ay = target[1];
        int bx = segmentEnd[0];
        int by = segmentEnd[1];
        // The segment is recomputed only when an end has moved since the last call.
        if (!segReady || ax != segAX || ay != segAY || bx != segBX || by != segBY) {
            segAX = ax;
            segAY = ay;
            segBX = bx;
            segBY = by;
            long dx = (long) bx - ax;
            long dy = (long) by - ay;
            long len = isqrt(dx * dx + dy * dy);
            segLen = (int) len;
            if (len == 0) {
                segFX = 0;
                segFY = 0;
            } else {
                segFX = (int) (dx * ONE / len);
                segFY = (int) (dy * ONE / len);
            }
            segReady = true;
        }
        // A zero-length segment has no face, so callers skip it.
        return segLen > 0;
    }

    /** Floor of the square root of v (0 for v <= 0). */
    private static long isqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        int bits = 0;
        for (long t = v; t != 0; t >>>= 1) {
            bits++;
        }
        // The start value 2^ceil(bits/2) is at or above the root, so Newton's steps only fall.
        // They stop at the first step that does not fall.
        long x = 1L << ((bits + 1) >> 1);
        while (true) {
            long y = (x + v / x) >> 1;
            if (y >= x) {
                break;
            }
            x = y;
        }
        // These two loops correct rounding so the result is exactly the floor.
        while (x * x > v) {
            x--;
        }
        while ((x + 1) * (x + 1) <= v) {
            x++;
        }
        return x;
    }

    // ---- instance helpers ----

    private void updateScreen() {
        screenX = (posX >> 14) + GameCanvas.offsetX;
        // World y points up and screen y down, hence the negation.
        screenY = (-posY >> 14) + GameCanvas.offsetY;
    }

    private void syncBodyPosition() {
        if (body != null && body != this) {
            body.posX = posX;
            body.posY = posY;
            body.updateScreen();
        }
    }

    /** On the ball-in-hand screen the anchor ball travels to its renderPos. */
    private boolean carry() {
        if (GameCanvas.anchor != this || !onScreen(CARRY_SCREEN) || renderPos == null) {
            return false;
        }
        long dx = (long) renderPos[0] - posX;
        long dy = (long) renderPos[1] - posY;
        if (dx == 0 && dy == 0) {
            return false;
        }
        long len = isqrt(dx * dx + dy * dy);
        // Each tick covers a quarter of the remaining way, at least 2 px: from 40 px away the step
        // is 10 px. Within 2 px the ball lands exactly on its renderPos.
        long step = len / 4;
        if (step < 32768) {
            step = 32768;
        }
        if (len <= step) {
            posX = renderPos[0];
            posY = renderPos[1];
        } else {
            posX += (int) (dx * step / len);
            posY += (int) (dy * step / len);
        }
        screenPlaced = false;
        syncBodyPosition();
        return true;
    }

    /**
     * The hand (marker 66) stays centred on the anchor ball (or the cue ball); on the
     * ball-in-hand screen it goes from animation 0 to 1 once the anchor has arrived.
     */
    private boolean followAnchor() {
        Actor a = GameCanvas.anchor != null ? GameCanvas.anchor : balls[0];
        if (a == null) {
            return false;
        }
        // The hand switches only from animation 0, and only once the carried ball is exactly on
        // its renderPos.
        if (anim == 0 && GameCanvas.anchor != null && onScreen(CARRY_SCREEN) && a.renderPos != null
                && a.posX == a.renderPos[0] && a.posY == a.renderPos[1]) {
            setAnimation(1);
        }
        int x = a.screenX - 10;
        int y = a.screenY - 8;
        if (x == screenX && y == screenY) {
            return false;
        }
        setScreenPosition(x, y);
        return true;
    }

    private static boolean onScreen(int screen) {
        int[] stack = GameCanvas.screenStack;
        int top = GameCanvas.stackTop;
        return stack != null && top >= 0 && top < stack.length && stack[top] == screen;
    }

    /** One animation tick; the cue overlay's follow-through (10) ends in animation 11. */
    private boolean advanceAnimation() {
        Sprite s = sprite != null ? sprite : sprite2;
        int n = s != null ? s.getFrameCount(anim) : 0;
        boolean changed = false;
        boolean ended = false;
        timer++;
        if (n > 0) {
            if (timer >= s.getFrameTime(anim, animFrame)) {
                timer = 0;
                animFrame++;
                if (animFrame >= n) {
                    animFrame = 0;
                    ended = true;
                }
                changed = true;
            }
        } else if (timer >= 6) {
            ended = true;
        }
        if (kind == 512 && number == 24) {
            if (ended && anim == 10) {
                setAnimation(11);
                changed = true;
            }
            // The cue's tip, GameCanvas.cueTipDistance from the cue ball's centre: drawn back (9) until
            // screen 18 has it past cueBackswing, then struck forward (4) to the ball's edge.
            if (anim == 9) {
                // The tip goes 4 px further back each tick.
                GameCanvas.cueTipDistance += 65536;
                changed = true;
            } else if (anim == 4 && GameCanvas.cueTipDistance > RADIUS) {
                // The tip goes 12 px forward each tick, and never nearer than the ball's edge.
                GameCanvas.cueTipDistance = Math.max(GameCanvas.cueTipDistance - 196608, RADIUS);
                changed = true;
            }
        }
        return changed;
    }

    /** The sprite frame to draw: the animation's frame, else the animation number, else 0. */
    private int frameOf(Sprite s) {
        int f = s.getAnimFrame(anim, animFrame);
        if (f < 0) {
            f = anim >= 0 && anim < s.frameTotal ? anim : 0;
        }
        return f;
    }

    /** Palette of a ball: 0 cue, 1 red, 2..7 yellow, green, brown, blue, pink, black. */
    private int ballPalette() {
        if (number <= 0) {
            return 0;
        }
        if (number <= 15) {
            return 1;
        }
        // Numbers 16..21 give palettes 2..7; higher numbers stay on 7.
        return number - 14 <= 7 ? number - 14 : 7;
    }

    private int ballColour() {
        switch (ballPalette()) {
            case 0:
                return 0xFFFFFF;
            case 1:
                return 0xD01010;
            case 2:
                return 0xF0E020;
            case 3:
                return 0x10A040;
            case 4:
                return 0x804010;
            case 5:
                return 0x2040E0;
            case 6:
                return 0xF080A0;
            default:
                return 0x101010;
        }
    }

    /** The cue behind the resting cue ball, its tip GameCanvas.cueTipDistance from the ball's centre. */
    private void drawCue(Graphics g) {
        Actor cue = balls[0];
        int[] d = GameCanvas.cueDirection;
        if (cue == null || d == null || cue.hidden || cue.isMoving()) {
            return;
        }
        long dx = d[0];
        // cueDirection is in world axes, so y is flipped for the screen. The cue lies behind the
        // ball, opposite that direction.
        long dy = -d[1];
        long len = isqrt(dx * dx + dy * dy);
        if (len == 0) {
            return;
        }
        int pull = GameCanvas.cueTipDistance >> 14;
        int cx = cue.screenX;
        int cy = cue.screenY;
        // The tip is pull px from the centre, followed by a 4 px tip piece and a shaft ending 70
        // px behind the tip.
        int tipX = cx - (int) (dx * pull / len);
        int tipY = cy - (int) (dy * pull / len);
        int endX = cx - (int) (dx * (pull + 70) / len);
        int endY = cy - (int) (dy * (pull + 70) / len);
        int midX = cx - (int) (dx * (pull + 4) / len);
        int midY = cy - (int) (dy * (pull + 4) / len);
        g.setColor(0xD8B070);
        g.drawLine(midX, midY, endX, endY);
        g.setColor(0x4080C0);
        g.drawLine(tipX, tipY, midX, midY);
    }
}
