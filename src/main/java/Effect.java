import javax.microedition.lcdui.Graphics;

/**
 * Animation player over a Sprite, drawn at a screen position.
 */
public class Effect {

    Sprite sprite;
    int x;
    int y;
    int flags;
    int state;
    Effect animation;

    public Effect(Sprite sprite, int x, int y) {
        // unwritten
    }

    void setAnimation(int anim) {
        // unwritten
    }

    void enableLoop() {
        // unwritten
    }

    void update() {
        // unwritten
    }

    void draw(Graphics g) {
        // unwritten
    }

    boolean isFinished() {
        // unwritten
        return false;
    }

    void restart() {
        // unwritten
    }

    void setFrame(int frame) {
        // unwritten
    }

    int getFrame() {
        // unwritten
        return 0;
    }

    void setPosition(int x, int y) {
        // unwritten
    }
}
