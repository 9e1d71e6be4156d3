import javax.microedition.lcdui.Graphics;

/**
 * A body on the table (ball, pocket, cushion, guide) or a UI marker, and the shot physics.
 */
public class Actor {

    static Actor head;
    static Actor firstActor;
    static Actor sentinel;
    static Actor chainHead;
    static Actor[] allActors;
    static Actor[] orderList;
    static Actor guideActor;
    static Actor ghostActor;
    static Actor[] ballSlots;
    static Actor[] pocketBuffer;
    static int[] groupCounts;
    static Actor[][] groupPairs;
    static Actor[] cueList;
    static Actor[] cueGroup;
    static Actor cueRest;
    static Actor sweepMode;
    static Actor lastContact;
    static Actor lastHitBall;
    static int simulating;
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
    int[] worldPos;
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

    public Actor(int kind, Sprite sprite, Sprite sprite2, int number) {
        // unwritten
    }

    static int stepCollision(Actor root, int budget, boolean trial) {
        // unwritten
        return 0;
    }

    static int sweep(Actor root, int budget, boolean a, boolean b, boolean c) {
        // unwritten
        return 0;
    }

    static void stepPhysics(int budget) {
        // unwritten
    }

    static int distance(int limit, Actor mover, Actor target) {
        // unwritten
        return 0;
    }

    static boolean isColliding(Actor a) {
        // unwritten
        return false;
    }

    static void clearLinks() {
        // unwritten
    }

    static int scaleRatio(int a, int b) {
        // unwritten
        return 0;
    }

    boolean update() {
        // unwritten
        return false;
    }

    void refresh(boolean full) {
        // unwritten
    }

    void reset() {
        // unwritten
    }

    void release() {
        // unwritten
    }

    void paint(Graphics g) {
        // unwritten
    }

    void setActive(boolean on) {
        // unwritten
    }

    void setAnimation(int anim) {
        // unwritten
    }

    int getType() {
        // unwritten
        return 0;
    }

    void setPose(int pose) {
        // unwritten
    }

    void setMode(int mode) {
        // unwritten
    }

    void setDirection(int dir) {
        // unwritten
    }

    void setPosition(int x, int y) {
        // unwritten
    }

    void setScreenPosition(int x, int y) {
        // unwritten
    }

    void moveBy(int dx, int dy) {
        // unwritten
    }

    boolean isMoving() {
        // unwritten
        return false;
    }

    void setPocketed(boolean on) {
        // unwritten
    }

    void setLinked(boolean on) {
        // unwritten
    }

    void linkTo(Actor other) {
        // unwritten
    }
}
