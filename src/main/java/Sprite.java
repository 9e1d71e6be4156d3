/*
 * Parses a byte block into per-frame size, offset, shape and colour arrays, plus an optional table
 * of animations built from frame and time pairs. It draws frames as Graphics primitives and draws
 * text with a system font. The current palette index can replace the frame colour and sets an
 * alpha. Full alpha draws directly, partial alpha goes through a row-by-row drawRGB blend, and
 * zero alpha draws nothing. Methods without a Graphics argument draw to a static target shared by
 * all instances, so setTarget must be called before them. wrapText builds the line table that
 * drawWrappedText reads.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Sprite sheet and bitmap font: frames, animations and palettes loaded from the game's data.
 * Frames are placeholder shapes (rect, oval, outline, round rect) in a colour; text is drawn
 * with a MIDP system font whose size comes from frame 0's height.
 */
public class Sprite {

    /**
     * Number of parsed frames, and the length of every per-frame array; at 0, drawFrame rejects
     * every frame index.
     */
    int frameTotal;
    byte[] charMap;
    /**
     * Results of measureText, shared by all instances rather than kept per sprite.
     */
    static int textWidth;
    static int textHeight;

    /**
     * Graphics used by drawFrameBuffered, drawGlyph, drawText and queueWrappedText; it stays null
     * until setTarget is called.
     */
    private static Graphics target;
    /**
     * Scratch row for drawBlended, shared by all instances; it only grows, to the widest
     * translucent frame drawn so far.
     */
    private static int[] rowBuffer;

    private int[] frameW;
    private int[] frameH;
    private int[] frameOx;
    private int[] frameOy;
    private int[] frameShape;
    private int[] frameRgb;
    // anims[a] holds frame, time pairs
    private int[][] anims;

    /**
     * The three palette arrays are indexed by palette number and always grown together by
     * ensurePalette; palSet says whether palColor replaces the frame colour.
     */
    private int[] palColor = new int[0];
    private boolean[] palSet = new boolean[0];
    private int[] palAlpha = new int[0];
    private int palette;

    private int spacing;
    private int extraSpacing;
    private int style;
    private Font font;

    public Sprite() {
        frameTotal = 0;
        anims = new int[0][];
    }

    /**
     * Resets everything first, so a bad offset or null data leaves an empty sprite rather than the
     * previous one.
     */
    void load(byte[] data, int offset) {
        frameTotal = 0;
        frameW = frameH = frameOx = frameOy = frameShape = frameRgb = null;
        anims = new int[0][];
        font = null;
        if (data == null || offset < 0 || offset >= data.length) {
            return;
        }
        try {
            int p = offset;
            // The frame count is one unsigned byte, so at most 255 frames. Each record is 13
            // bytes: width, height, signed x and y offsets as little-endian 16-bit values, a shape
            // byte, then the colour as two 16-bit halves.
            int n = data[p++] & 0xff;
            int[] w = new int[n];
            int[] h = new int[n];
            int[] ox = new int[n];
            int[] oy = new int[n];
            int[] shape = new int[n];
            int[] rgb = new int[n];
            for (int i = 0; i < n; i++) {
                w[i] = u16(data, p);
                h[i] = u16(data, p + 2);
                ox[i] = (short) u16(data, p + 4);
                oy[i] = (short) u16(data, p + 6);
                shape[i] = data[p + 8] & 0xff;
                // Bytes 0x56,0x34,0x12,0x00 give low half 0x3456 and high half 0x0012, combined
                // 0x123456; the mask drops the top byte.
                rgb[i] = (u16(data, p + 9) | (u16(data, p + 11) << 16)) & 0xffffff;
                p += 13;
            }
            // Fields are assigned only after every record is read, so data truncated inside the
            // frame loop leaves frameTotal at 0.
            frameW = w;
            frameH = h;
            frameOx = ox;
            frameOy = oy;
            frameShape = shape;
            frameRgb = rgb;
            frameTotal = n;
            // Animations are optional: a count byte, then for each animation a pair count k
            // followed by 2k unsigned bytes alternating frame index and time.
            if (p < data.length) {
                int count = data[p++] & 0xff;
                int[][] a = new int[count][];
                for (int i = 0; i < count; i++) {
                    int k = data[p++] & 0xff;
                    int[] pairs = new int[k * 2];
                    for (int j = 0; j < k * 2; j++) {
                        pairs[j] = data[p++] & 0xff;
                    }
                    a[i] = pairs;
                }
                // Assigned only when complete, so truncation here keeps the frames but leaves the
                // empty animation array set at the start.
                anims = a;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // truncated data: keep the frames read so far, drop the animations
            if (anims == null) {
                anims = new int[0][];
            }
        }
    }

    /**
     * Unsigned little-endian read, e.g. 0x34,0x12 gives 0x1234; callers cast to short where a
     * signed value is needed.
     */
    private static int u16(byte[] data, int p) {
        return (data[p] & 0xff) | ((data[p + 1] & 0xff) << 8);
    }

    /**
     * Reads the 4-byte record at palette*4 of palData as the palette's override colour; with no
     * such record the override is cleared, so frames fall back to their own colour.
     */
    void applyPalette(int palette, int first, int last, int source, byte[] palData) {
        if (palette < 0) {
            return;
        }
        ensurePalette(palette);
        int p = palette * 4;
        if (palData != null && p + 3 < palData.length) {
            palColor[palette] = (u16(palData, p) | (u16(palData, p + 2) << 16)) & 0xffffff;
            palSet[palette] = true;
        } else {
            palSet[palette] = false;
        }
    }

    /**
     * Grows all three arrays to palette+1 and keeps existing entries; new slots start unset, with
     * colour 0 and alpha 255 (opaque).
     */
    private void ensurePalette(int palette) {
        if (palette < palColor.length) {
            return;
        }
        int size = palette + 1;
        int[] c = new int[size];
        boolean[] s = new boolean[size];
        int[] a = new int[size];
        for (int i = 0; i < size; i++) {
            a[i] = 255;
        }
        System.arraycopy(palColor, 0, c, 0, palColor.length);
        System.arraycopy(palSet, 0, s, 0, palSet.length);
        System.arraycopy(palAlpha, 0, a, 0, palAlpha.length);
        palColor = c;
        palSet = s;
        palAlpha = a;
    }

    void compact() {
        // the data is parsed into arrays at load time; no raw bytes are kept
    }

    /**
     * Resets to empty arrays rather than null so the bounds-checked palette and animation lookups
     * keep working after dispose.
     */
    void dispose() {
        frameTotal = 0;
        frameW = frameH = frameOx = frameOy = frameShape = frameRgb = null;
        anims = new int[0][];
        palColor = new int[0];
        palSet = new boolean[0];
        palAlpha = new int[0];
        charMap = null;
        font = null;
    }

    /**
     * A palette with no entry counts as fully opaque.
     */
    private int alpha() {
        return palette >= 0 && palette < palAlpha.length ? palAlpha[palette] : 255;
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if (g == null || frame < 0 || frame >= frameTotal) {
            return;
        }
        int shape = frameShape[frame];
        int w = frameW[frame];
        int h = frameH[frame];
        // Shape 3 is invisible, and frames with no area are skipped before any colour work.
        if (shape == 3 || w <= 0 || h <= 0) {
            return;
        }
        // Flag bit 1 mirrors horizontally: x=100, ox=4, w=10 draws at 104 normally and at
        // 100-4-10=86 when flipped.
        int dx = (flags & 1) != 0 ? x - frameOx[frame] - w : x + frameOx[frame];
        int dy = y + frameOy[frame];
        int rgb = frameRgb[frame];
        if (palette >= 0 && palette < palSet.length && palSet[palette]) {
            rgb = palColor[palette];
        }
        int alpha = alpha();
        if (alpha <= 0) {
            return;
        }
        // Partial alpha is packed into the top byte of an ARGB value for drawRGB.
        if (alpha < 255) {
            drawBlended(g, shape, dx, dy, w, h, (alpha << 24) | rgb);
            return;
        }
        // Shape 1 is a filled ellipse, 2 a one-pixel outline (w-1, h-1 keeps it inside w by h), 4
        // a rounded rect with arcs of half the shorter side, and any other value a filled rect.
        g.setColor(rgb);
        switch (shape) {
            case 1:
                g.fillArc(dx, dy, w, h, 0, 360);
                break;
            case 2:
                g.drawRect(dx, dy, w - 1, h - 1);
                break;
            case 4:
                int arc = Math.min(w, h) / 2;
                g.fillRoundRect(dx, dy, w, h, arc, arc);
                break;
            default:
                g.fillRect(dx, dy, w, h);
                break;
        }
    }

    // Draws a translucent shape row by row with drawRGB (round rects are drawn as rects).
    private static void drawBlended(Graphics g, int shape, int dx, int dy, int w, int h, int argb) {
        if (rowBuffer == null || rowBuffer.length < w) {
            rowBuffer = new int[w];
        }
        int[] row = rowBuffer;
        // Rows outside the vertical clip are skipped before they are built; horizontal clipping is
        // left to drawRGB.
        int clipTop = g.getClipY();
        int clipBottom = clipTop + g.getClipHeight();
        for (int j = 0; j < h; j++) {
            int ry = dy + j;
            if (ry < clipTop || ry >= clipBottom) {
                continue;
            }
            int from = 0;
            int to = w;
            if (shape == 1) {
                // The row centre's distance from the middle, scaled to -1..1, gives the ellipse
                // half-width. For w=h=10 and j=0: ry2=-0.9, half=5*sqrt(0.19)=2.18, from=3, to=7,
                // so pixels 3 to 6 are lit.
                double ry2 = (j + 0.5 - h / 2.0) / (h / 2.0);
                double half = (w / 2.0) * Math.sqrt(Math.max(0.0, 1.0 - ry2 * ry2));
                from = (int) (w / 2.0 - half + 0.5);
                to = (int) (w / 2.0 + half + 0.5);
            }
            for (int i = 0; i < w; i++) {
                boolean on = i >= from && i < to;
                // For an outline, the top and bottom rows stay full and middle rows light only the
                // two edge pixels.
                if (shape == 2 && j > 0 && j < h - 1) {
                    on = i == 0 || i == w - 1;
                }
                // Zero is a fully transparent pixel, since drawRGB is called with alpha processing
                // on.
                row[i] = on ? argb : 0;
            }
            g.drawRGB(row, 0, w, dx, ry, w, 1, true);
        }
    }

    void drawFrameBuffered(int frame, int x, int y, int flags) {
        drawFrame(target, frame, x, y, flags);
    }

    void drawGlyph(int frame, int module, int x, int y, int flags) {
        // A text font has no glyph frames: its char map is the identity, so the module is the
        // character, drawn with the font. The target keeps its colour, as a frame leaves it.
        if (module >= frameTotal) {
            // drawLine sets the text colour, so the target's colour is saved and restored around
            // it.
            int color = target.getColor();
            drawLine(target, String.valueOf((char) module), 0, 1, x, y, 0);
            target.setColor(color);
            return;
        }
        drawFrame(target, module, x, y, flags);
    }

    static void setTarget(Graphics g) {
        target = g;
    }

    /**
     * Font size comes from frame 0's height: 12 or less is small, up to 16 medium, above that
     * large (14 gives medium). The font is cached until load or a style change clears it.
     */
    private Font font() {
        if (font == null) {
            int size = Font.SIZE_SMALL;
            if (frameTotal > 0) {
                int h = frameH[0];
                size = h <= 12 ? Font.SIZE_SMALL : h <= 16 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
            }
            font = Font.getFont(Font.FACE_SYSTEM, style != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size);
        }
        return font;
    }

    /**
     * Priority: the palette override colour, then the colour of the frame whose index equals the
     * palette number, then frame 0, then white.
     */
    private int textColor() {
        int p = palette;
        if (p >= 0 && p < palSet.length && palSet[p]) {
            return palColor[p];
        }
        if (p >= 0 && p < frameTotal) {
            return frameRgb[p];
        }
        if (frameTotal > 0) {
            return frameRgb[0];
        }
        return 0xffffff;
    }

    // Draws text[start, end) on one line, placed by the anchor (0 means TOP|LEFT).
    private void drawLine(Graphics g, String text, int start, int end, int x, int y, int anchor) {
        // Text has no blended path: below alpha 128 it is hidden, otherwise drawn opaque.
        if (g == null || text == null || alpha() < 128) {
            return;
        }
        Font f = font();
        // Anchoring is applied by hand, then the text is drawn TOP|LEFT; a 60-pixel line with
        // HCENTER at x=100 starts at 70.
        int w = f.substringWidth(text, start, end - start);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= f.getBaselinePosition();
        }
        g.setFont(f);
        g.setColor(textColor());
        g.drawSubstring(text, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text != null) {
            drawLine(g, text, 0, text.length(), x, y, anchor);
        }
    }

    void drawText(String text, int x, int y, int anchor) {
        drawString(target, text, x, y, anchor);
    }

    void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
        if (g == null || text == null || lines == null || lines.length == 0) {
            return;
        }
        // Clamps the count to the pairs actually present: a table of length 7 holds at most 3
        // lines, even if [0] says more.
        int count = Math.min(lines[0], (lines.length - 1) / 2);
        int first = Math.max(firstLine, 0);
        if (first >= count) {
            return;
        }
        int n = count - first;
        if (lineCount >= 0 && lineCount < n) {
            n = lineCount;
        }
        if (n <= 0) {
            return;
        }
        // Spacing falls only between lines: height 12, spacing 2, three lines give advance 14 and
        // block 40, so VCENTER moves y up 20.
        int advance = getHeight() + getLineSpacing();
        int block = n * advance - getLineSpacing();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= block / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= block;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font().getBaselinePosition();
        }
        // The vertical anchor has already been applied to the whole block, so each line gets only
        // the horizontal part, plus TOP.
        int hAnchor = anchor & (Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT);
        int len = text.length();
        for (int i = 0; i < n; i++) {
            int line = first + i;
            // Indices are clamped to the text and end to at least start, so a table built for
            // other text cannot read past it.
            int start = Math.min(Math.max(lines[1 + 2 * line], 0), len);
            int end = Math.min(Math.max(lines[2 + 2 * line], start), len);
            drawLine(g, text, start, end, x, y + i * advance, hAnchor | Graphics.TOP);
        }
    }

    void queueWrappedText(String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
        drawWrappedText(target, text, lines, x, y, firstLine, lineCount, anchor);
    }

    /**
     * Breaks text into lines no wider than width. Result: [0] line count, then for line i
     * [1 + 2i] start index and [2 + 2i] end index (exclusive).
     */
    short[] wrapText(String text, int width, int height) {
        // Empty or null text yields a table with count 0 and no pairs.
        if (text == null || text.length() == 0) {
            return new short[] {0};
        }
        Font f = font();
        int len = text.length();
        // Room for 8 lines at first; grown to twice the length plus one, which keeps the length
        // odd.
        short[] out = new short[17];
        int count = 0;
        int pos = 0;
        while (true) {
            int start = pos;
            int lastSpace = -1;
            int w = 0;
            int i = pos;
            while (i < len) {
                char c = text.charAt(i);
                if (c == '\n') {
                    break;
                }
                int cw = f.charWidth(c);
                // The i > start test always takes at least one character, even one wider than
                // width, so each pass makes progress.
                if (w + cw > width && i > start) {
                    break;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
                w += cw;
                i++;
            }
            int end;
            boolean more = true;
            if (i >= len) {
                end = len;
                more = false;
            } else if (text.charAt(i) == '\n') {
                end = i;
                pos = i + 1;
            } else {
                // Break at the space that overflowed, else at the last space after the line start,
                // else mid-word. For "ab cd" where "ab c" fits, 'd' overflows, lastSpace is 2, so
                // the line is "ab".
                if (text.charAt(i) == ' ') {
                    end = i;
                } else if (lastSpace > start) {
                    end = lastSpace;
                } else {
                    end = i;
                }
                pos = end;
                // Spaces and at most one newline after a wrap are skipped, so the next line does
                // not start with them; "ab cd" continues at index 3.
                while (pos < len && text.charAt(pos) == ' ') {
                    pos++;
                }
                if (pos < len && text.charAt(pos) == '\n') {
                    pos++;
                }
                // When only trailing spaces remain, no further, empty line is produced.
                more = pos < len;
            }
            if (2 + 2 * count >= out.length) {
                short[] bigger = new short[out.length * 2 + 1];
                System.arraycopy(out, 0, bigger, 0, out.length);
                out = bigger;
            }
            // Indices are stored as shorts, so they only fit for text up to 32767 characters.
            out[1 + 2 * count] = (short) start;
            out[2 + 2 * count] = (short) end;
            count++;
            if (!more) {
                break;
            }
        }
        short[] result = new short[1 + 2 * count];
        System.arraycopy(out, 0, result, 0, result.length);
        result[0] = (short) count;
        return result;
    }

    void measureText(String text) {
        Font f = font();
        textWidth = text == null ? 0 : f.stringWidth(text);
        textHeight = f.getHeight();
    }

    int getHeight() {
        return font().getHeight();
    }

    int getLineSpacing() {
        // never let height + spacing reach 0 (callers divide by it)
        return Math.max(spacing + extraSpacing, 1 - getHeight());
    }

    void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    void setExtraSpacing(int spacing) {
        extraSpacing = spacing;
    }

    void setStyle(int style) {
        // The font depends only on whether style is zero, so only that change drops the cached
        // font.
        if ((this.style != 0) != (style != 0)) {
            font = null;
        }
        this.style = style;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    int getPalette() {
        return palette;
    }

    void setPaletteAlpha(int palette, int alpha) {
        if (palette < 0) {
            return;
        }
        ensurePalette(palette);
        // Alpha is clamped to 0..255; drawFrame skips at 0 and blends below 255.
        palAlpha[palette] = alpha < 0 ? 0 : alpha > 255 ? 255 : alpha;
    }

    int getFrameHeight(int frame) {
        return frame >= 0 && frame < frameTotal ? frameH[frame] : 0;
    }

    int getFrameCount(int anim) {
        return anim >= 0 && anim < anims.length ? anims[anim].length / 2 : 0;
    }

    /**
     * Times are at least 1, and out-of-range frames also report 1.
     */
    int getFrameTime(int anim, int aframe) {
        if (aframe < 0 || aframe >= getFrameCount(anim)) {
            return 1;
        }
        return Math.max(anims[anim][2 * aframe + 1], 1);
    }

    /** Sprite frame shown by frame aframe of animation anim, or -1 if there is none (for Effect). */
    int getAnimFrame(int anim, int aframe) {
        if (aframe < 0 || aframe >= getFrameCount(anim)) {
            return -1;
        }
        return anims[anim][2 * aframe];
    }
}
