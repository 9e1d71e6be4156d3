/*
 * Plays one animation of a Sprite at a screen position. update() moves to the next frame once that
 * frame's time in ticks has passed, and draw() paints the sprite frame that the current animation
 * frame maps to. setAnimation() chooses the animation and starts it again. Without enableLoop()
 * the player stops on the last frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Animation player over a Sprite, drawn at a screen position.
 * state holds the animation index; each update() is one tick of the animation's frame times.
 */
public class Effect {

    Sprite sprite;
    int x;
    int y;
    int flags;
    int state;
    Effect animation;

    private int frame;
    private int tick;
    private boolean loop;
    private boolean finished;

    public Effect(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
        this.state = 0;
        this.animation = this;
    }

    private int frameCount() {
        return sprite == null ? 0 : sprite.getFrameCount(state);
    }

    void setAnimation(int anim) {
        state = anim;
        restart();
    }

    void enableLoop() {
        loop = true;
    }

    void update() {
        int n = frameCount();
        if (n == 0) {
            finished = true;
            return;
        }
        // A finished animation that does not loop stays on its last frame.
        if (finished && !loop) {
            return;
        }
        finished = false;
        // A frame from setFrame or a shorter animation goes back to 0.
        if (frame < 0 || frame >= n) {
            frame = 0;
        }
        tick++;
        // With a frame time of 3, the third update after a change moves the frame on.
        if (tick >= sprite.getFrameTime(state, frame)) {
            tick = 0;
            if (frame + 1 < n) {
                frame++;
            } else {
                // A looping animation also reports finished for one tick when it wraps, until the
                // next update clears it.
                finished = true;
                if (loop) {
                    frame = 0;
                }
            }
        }
    }

    void draw(Graphics g) {
        // Bit 0x40000 of flags hides the effect.
        if ((flags & 0x40000) != 0 || sprite == null) {
            return;
        }
        int f = sprite.getAnimFrame(state, frame);
        if (f >= 0) {
            sprite.drawFrame(g, f, x, y, 0);
        }
    }

    boolean isFinished() {
        // An animation with no frames counts as finished.
        return finished || frameCount() == 0;
    }

    void restart() {
        frame = 0;
        tick = 0;
        finished = false;
    }

    void setFrame(int frame) {
        this.frame = frame;
        tick = 0;
    }

    int getFrame() {
        return frame;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
