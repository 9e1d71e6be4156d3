import javax.microedition.lcdui.Graphics;

/**
 * Sprite sheet and bitmap font: frames, animations and palettes loaded from the game's data.
 */
public class Sprite {

    int frameTotal;
    byte[] paletteData;
    static int textWidth;
    static int textHeight;

    public Sprite() {
        // unwritten
    }

    void load(byte[] data, int offset) {
        // unwritten
    }

    void applyPalette(int palette, int first, int last, int source, byte[] palData) {
        // unwritten
    }

    void compact() {
        // unwritten
    }

    void dispose() {
        // unwritten
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        // unwritten
    }

    void drawFrameBuffered(int frame, int x, int y, int flags) {
        // unwritten
    }

    void drawGlyph(int frame, int module, int x, int y, int flags) {
        // unwritten
    }

    static void setTarget(Graphics g) {
        // unwritten
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        // unwritten
    }

    void drawText(String text, int x, int y, int anchor) {
        // unwritten
    }

    void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
        // unwritten
    }

    void queueWrappedText(String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
        // unwritten
    }

    short[] wrapText(String text, int width, int height) {
        // unwritten
        return null;
    }

    void measureText(String text) {
        // unwritten
    }

    int getHeight() {
        // unwritten
        return 0;
    }

    int getLineSpacing() {
        // unwritten
        return 0;
    }

    void setSpacing(int spacing) {
        // unwritten
    }

    void setExtraSpacing(int spacing) {
        // unwritten
    }

    void setStyle(int style) {
        // unwritten
    }

    void setPalette(int palette) {
        // unwritten
    }

    int getPalette() {
        // unwritten
        return 0;
    }

    void setPaletteAlpha(int palette, int alpha) {
        // unwritten
    }

    int getFrameHeight(int frame) {
        // unwritten
        return 0;
    }

    int getFrameCount(int anim) {
        // unwritten
        return 0;
    }

    int getFrameTime(int anim, int aframe) {
        // unwritten
        return 0;
    }
}
