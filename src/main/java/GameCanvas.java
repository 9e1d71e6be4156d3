import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    static byte[][] resourceCache;
    public static Player[] sounds = new Player[25];
    public static int lastKeyState;
    static int prevKeys;
    static int keyState;
    /* Read index of the key event ring buffer */
    static int flashTimer;
    /* Write index of the key event ring buffer */
    static int lastResult;
    static int heldKey;
    static boolean paused;
    static int[] slotValues = new int[16];
    static long queueTime = -1L;
    static int[] glyphOffsets;
    static int[] glyphWidths;
    static Actor actorHead = null;
    static Actor actorTail = null;
    static int actorX;
    static int actorY;
    static int actorCount;
    static int cueX;
    public static Sprite fontLarge;
    public static Sprite cursorSprite;
    public static Sprite activeMenu;
    public static Sprite buttonSprite;
    public static Sprite currentStage;
    public static int effectAlpha;
    public static Sprite arrowSprite;
    public static int cursorX;
    public static int cursorY;
    public static int lastAction = -2;
    public static int ballsInPlay;
    public static int effectY;
    static int[] cursorState2 = new int[2];
    static int activePlayer;
    static Actor[] actors;
    static int offsetX = 90 - activePlayer * 90;
    static int offsetY = 10;
    public static boolean flipAim;
    static boolean soundEnabled;
    static long now;
    static int frameDelta;
    static boolean scoreChanged;
    public static int[] highScores3;

    public static void releasePlayers()
    {
        try
        {
            int i;
            for (i = 0; i < 25; i++)
            {
                if (lastKeyState < 0)
                {
                    return;
                }
                if (sounds[i] != null)
                {
                    if ((sounds[i].getState()) == 400)
                    {
                        sounds[i].stop();
                        for (int j = 0; (sounds[i].getState()) != 300 && (j < 8); j++)
                        {
                            Thread.yield();
                        }

                    }
                    if ((sounds[i].getState()) == 300)
                    {
                        sounds[i].deallocate();
                        for (int j = 0; (sounds[i].getState()) != 200 && (j < 8); j++)
                        {
                        }

                    }
                }
            }
            lastKeyState = -1;
        }
        catch(Exception x)
        {
            lastKeyState = -1;
        }
    }

    private static void playSoundIfEnabled(final int id, final boolean loop)
    {
        if(soundEnabled && (id != -1))
        {
            playSound(id, loop);
        }
    }

    private static int readIntLE(final byte[] data, final int offset)
    {
        return ((data[offset] & 255) << 0) + ((data[offset + 1] & 255) << 8)
            + ((data[offset + 2] & 255) << 16)
            + ((data[offset + 3] & 255) << 24);
    }

    private static int randomInt(final int max)
    {
        final Random rng = new Random();
        int value = rng.nextInt();
        if(max > 0)
        {
            value %= max;
        }
        return value < 0 ? -value : value;
    }

    private static int bitCount(int value)
    {
        int count = 0;

        while(value != 0)
        {
            if( (value & 1) != 0)
            {
                count++;
            }
            value >>= 1;
        }
        return count;
    }

    private static String replaceTokens(final String text, final String[] tokens,
        final String[] replacements)
    {
        int textLen = text.length();
        int segmentStart = 0;
        final int[] tokenLengths = new int[tokens.length];
        final StringBuffer buf = new StringBuffer(textLen);

        for(int i = 0; i < tokens.length; i++)
        {
            tokenLengths[i] = tokens[i].length();
        }

        for(int x = 0; x < textLen; x++)
        {

            for(int i = 0; i < tokens.length; i++)
            {
                if( ( (x + tokenLengths[i]) < textLen)
                        && text.regionMatches(false, x, tokens[i], 0, tokenLengths[i]))
                {
                    if(segmentStart < x)
                    {
                        buf.append(text.substring(segmentStart, x));
                    }
                    buf.append(replacements[i]);
                    x = x + tokenLengths[i];
                    segmentStart = x;
                    break;
                }
            }
        }

        if(segmentStart < textLen)
        {
            buf.append(text.substring(segmentStart, textLen));
        }

        return buf.toString();
    }

    private static String replaceFirstOccurrence(final String text, final String from,
        final String to)
    {
        final int index = text.indexOf(from);

        if(index < 0)
        {
            return text;
        }

        final StringBuffer buf = new StringBuffer(text);

        buf.delete(index, index + from.length());
        buf.insert(index, to);
        return buf.toString();
    }

    private static String formatWithNumber(final String text, final int value,
        final boolean scoreFmt)
    {
        final String nr = new StringBuffer().append("").append(value).toString();
        String replacement = null;

        if(scoreFmt)
        {
            final byte[] bytes = nr.getBytes();

            /* Shift the digits into another glyph range */
            for(int i = bytes.length; --i >= 0;)
            {
                bytes[i] = ( byte)( (bytes[i] + 132) - 52);
            }

            replacement = new String(bytes);
        }
        else
        {
            replacement = GameLogic.formatNumber(value);
        }

        return replaceFirstOccurrence(text, "%i", replacement);
    }

    /* Appends a key event to the 16-slot ring buffer, resetting it when full */
    private static void queueInput(final int key, final int pressed)
    {
        heldKey = 0;
        // The buffer is full when advancing the write index would meet the read index, so one slot
        // always stays empty; a full buffer is discarded outright.
        if( ( (lastResult + 1) & 15) != flashTimer)
        {
            if( (key > 0) && (key < (1 << 23)))
            {
                // Bit 31 holds the pressed flag and the low 23 bits the key mask, so only keys
                // below 1 << 23 are queued; zero or larger masks are dropped.
                slotValues[lastResult] = key | (pressed << 31);
                lastResult = (lastResult + 1) & 15;
            }
        }
        else
        {
            queueTime = -1L;
            flashTimer = lastResult;
            keyState = 0;
            prevKeys = 0;
            heldKey = 0;
        }
    }

    private static void processInput(boolean consumed)
    {
        int deltaKeys = 0;
        boolean opposite = false;
        boolean longPress = false;

        // An input queue untouched for over a second is treated as stale and cleared, along with
        // all held-key state.
        if( (queueTime != -1L) && (now - queueTime) > 1000)
        {
            queueTime = -1L;
            flashTimer = lastResult;
            keyState = 0;
            prevKeys = 0;
            heldKey = 0;
            return;
        }

        if(keyState != 0)
        {
            // Each frame adds at most 127 ms to the hold time, so a long stall cannot fire the
            // long press at once.
            heldKey += Math.min(frameDelta, 127);
            // After 400 ms of holding while paused, the press is repeated by treating every held
            // key as newly pressed.
            if( (heldKey >= 400) && paused)
            {
                heldKey = 0;
                longPress = true;
            }
        }

        while( (flashTimer != lastResult) && (!opposite))
        {
            final int pressed = slotValues[flashTimer] >>> 31;
            final int key = slotValues[flashTimer] & 0x7fffffff;

            // A second event for a key already toggled this frame is deferred, so a quick press
            // and release in one frame is still seen for a frame.
            if( ( (deltaKeys & key) != 0) && (!consumed))
            {
                if(pressed == 1)
                {
                    if(((keyState ^ deltaKeys) & key) == 0)
                    {
                        deltaKeys ^= key;
                    }
                    flashTimer = (flashTimer + 1) & 15;
                }
                else
                {
                    final int i = flashTimer;

                    int loop_var;
                    // This scans ahead for a matching queued event; if none is found before the
                    // write index, draining stops and the rest waits for the next frame.
                    for(loop_var = i; (loop_var != lastResult)
                            && (slotValues[loop_var] != slotValues[flashTimer]);
                            loop_var = (loop_var + 1) & 15)
                    {
                    }

                    if(loop_var == lastResult)
                    {
                        opposite = true;
                    }
                    else
                    {
                        flashTimer = (flashTimer + 1) & 15;
                    }
                }
            }
            else
            {
                if( ( (keyState ^ deltaKeys) & key) != (pressed == 1 ? key
                        : 0))
                {
                    deltaKeys ^= key;
                }
                flashTimer = (flashTimer + 1) & 15;
            }
        }

        prevKeys = keyState;
        keyState ^= deltaKeys;

        if(longPress)
        {
            // Setting prevKeys to the complement makes every held key look newly pressed below.
            prevKeys = ~keyState;
        }

        // New presses of bits 14 and 15 are fed back into the queue as release events, so these
        // keys never stay held.
        if(((keyState & ~prevKeys) & (1 << 14)) != 0)
        {
            queueInput(1 << 14, 0);
        }

        if(((keyState & ~prevKeys) & (1 << 15)) != 0)
        {
            queueInput(1 << 15, 0);
        }
    }

    /* Maps a key code to its input bit */
    private static int keyCodeToMask(final int keyCode)
    {
        switch(keyCode)
        {
            case -422:
                return 1 << 19;
            case -311:
                return 1 << 18;
            case -8:
                return 1 << 22;
            case -7:
                return 1 << 15;
            case -6:
                return 1 << 14;
            // Key code -5 shares the mask of 8 by falling through.
            case -5:

            case 8:
                return 1 << 21;
            case -4:
                return 1 << 10;
            case -3:
                return 1 << 11;
            case -2:
                return 1 << 20;
            case -1:
                return 1 << 17;
            case ' ':
                return 1 << 0;
            case 'b':

            case 'v':
                return 1 << 8;
            case 'c':

            case 'x':
                return 1 << 7;
            case 'd':

            case 'f':
                return 1 << 4;
            case 'e':

            case 'r':
                return 1 << 1;
            case 'g':

            case 'h':
                return 1 << 5;
            case 'i':

            case 'u':
                return 1 << 3;
            case 'j':

            case 'k':
                return 1 << 6;
            case 'm':

            case 'n':
                return 1 << 9;
            case 't':

            case 'y':
                return 1 << 2;
        }
        return 0;
    }

    /* Integer square root, one bit at a time */
    private static long isqrt(final long v)
    {
        long value = v;
        long g = 0;
        // Each step tests one result bit from bit 15 down, so the result fits in 16 bits and
        // inputs below 2^32 give exact floors.
        long b = 1 << 15;
        long bshft = 15;

        do
        {
            final long temp;

            if(value >= (temp = ( (g << 1) + b) << bshft--))
            {
                g += b;
                value -= temp;
            }
        }while((b >>= 1) != 0);
        return g;
    }

    /* Fixed-point square root using the lookup table */
    static int fixedSqrt(final int a)
    {
        // Zero returns 1 rather than 0, so callers can divide by the result.
        int v = Math.abs(a);

        if(v == 0)
        {
            return 1;
        }
        else if(v >= (1 << 16))
        {
            int x, y;

            // Large inputs are shifted so the table index stays small, and the table value is
            // scaled back by half the shift; one Newton step then refines it.
            if(v >= (1 << 24))
            {
                if(v >= (1 << 28))
                {
                    if(v >= (1 << 30))
                    {
                        // Values at or above 0x7fffffff saturate to 1023.
                        if(v >= 0x7fffffff)
                        {
                            return 1023;
                        }
                        x = glyphWidths[v >> 24] << 8;
                    }
                    else
                    {
                        x = glyphWidths[v >> 22] << 7;
                    }
                }
                else if(v >= (1 << 26))
                {
                    x = glyphWidths[v >> 20] << 6;
                }
                else
                {
                    x = glyphWidths[v >> 18] << 5;
                }
            }
            else if(v >= (1 << 20))
            {
                if(v >= (1 << 22))
                {
                    x = glyphWidths[v >> 16] << 4;
                }
                else
                {
                    x = glyphWidths[v >> 14] << 3;
                }
            }
            else if(v >= (1 << 18))
            {
                x = glyphWidths[v >> 12] << 2;
            }
            else
            {
                x = glyphWidths[v >> 10] << 1;
            }

            y = (x + 1) + (v / x);
            y >>= 1;

            if( (y * y) > v)
            {
                y--;
            }
            // The integer root is shifted left by 7, turning a 14-bit fixed-point input into a
            // 14-bit fixed-point root.
            y <<= 7;
            // The sign of the input is carried onto the result.
            return a > 0 ? y : -y;
        }
        if(v >= (1 << 8))
        {
            int x, y;

            if(v >= (1 << 12))
            {
                if(v >= (1 << 14))
                {
                    x = 1 + (glyphWidths[v >> 8] >> 0);
                }
                else
                {
                    x = 1 + (glyphWidths[v >> 6] >> 1);
                }
            }
            else if(v >= (1 << 10))
            {
                x = 1 + (glyphWidths[v >> 4] >> 2);
            }
            else
            {
                x = 1 + (glyphWidths[v >> 2] >> 3);
            }

            y = x;

            if( (y * y) > v)
            {
                y--;
            }

            y <<= 7;
            return a > 0 ? y : -y;
        }

        final int y = (glyphWidths[v] >> 4) << 7;

        return a > 0 ? y : -y;
    }

    static int sinLookup(final int index)
    {
        // Angles use 256 steps per turn; only the first quarter (indices 0 to 64) is stored and
        // the other quadrants are mirrored from it.
        final int i = index & 0xff;

        if(i < 64)
        {
            return glyphOffsets[i];
        }
        else if(i < 128)
        {
            return glyphOffsets[128 - i];
        }
        else if(i < 192)
        {
            return -glyphOffsets[i - 128];
        }
        else
        {
            return -glyphOffsets[256 - i];
        }
    }

    static int cosLookup(final int index)
    {
        final int i = index & 0xff;

        if(i < 64)
        {
            return glyphOffsets[64 - i];
        }
        else if(i < 128)
        {
            return -glyphOffsets[i - 64];
        }
        else if(i < 192)
        {
            return -glyphOffsets[192 - i];
        }
        else
        {
            return glyphOffsets[i - 192];
        }
    }

    private static int cosInterp(final int index)
    {
        // The angle is 8.14 fixed point, so 0x100 << 12 is a quarter turn; subtracting from it
        // turns sine into cosine.
        return sinInterp( (0x100 << 12) - index);
    }

    /* Linear interpolation between neighbouring table entries */
    private static int sinInterp(int index)
    {
        // The low 14 bits are the fraction between entries, e.g. index 0x6000 gives entry 1 and
        // half the way to entry 2.
        final int frac = index & 0x3fff;
        final int i = (index >> 14) & 0xff;
        final int si = cosLookup(i);
        final int si1 = cosLookup(i + 1);
        final int y = si + (int)(( (si1 - si) * (long)frac) >> 14);

        return y;
    }

    private static void loadTables()
    {
        // Tables load only once; a second call does nothing while either table is set.
        if( (glyphOffsets == null) && (glyphWidths == null))
        {
            prepareResource(8);

            final byte[] bytes = loadTableBytes(6);

            // Each table entry is a 4-byte little-endian int, so a trailing partial entry is
            // ignored.
            glyphOffsets = new int[bytes.length >> 2];

            int offset = 0;

            for(int i = 0; i < glyphOffsets.length; i++, offset = offset + 4)
            {
                glyphOffsets[i] = readIntLE(bytes, offset);
            }

            {
                final byte[] bytesx = loadTableBytes(7);

                glyphWidths = new int[bytesx.length >> 2];

                int xoffset = 0;

                for(int ix = 0; ix < glyphWidths.length; ix++, xoffset = xoffset
                        + 4)
                {
                    glyphWidths[ix] = readIntLE(bytesx, xoffset);
                }
            }
            buildTrigTables();
        }
    }

    /* Polynomial arc tangent, result in 256 steps per turn */
    private static int arcTan(final int angle)
    {
        // Slopes above 1.0 (1 << 14) use atan(x) = quarter turn minus atan(1/x), so the polynomial
        // only sees |x| <= 1.
        if(angle > (1 << 14))
        {
            return 64 - arcTan( (int)( (1L << 42) / angle >> 14));
        }
        else if(angle < -(1 << 14))
        {
            return 192 - arcTan( (int)( (1L << 42) / angle >> 14));
        }
        else
        {
            int atanv;

            atanv = angle << 2;
            // The odd polynomial is evaluated in x squared, with 16-bit fixed-point coefficients.
            final long num = ( (atanv * (long)atanv) >> 16);
            long acc;

            acc = (1365L * num) >> 16;
            acc = ( ( (acc - 5579L) * num) >> 16) + 11805L;
            acc = ( (acc * num) >> 16) - 21646L;
            acc = ( (acc * num) >> 16) + 65527L;
            acc = (acc * atanv) >> 16;
            // The result is scaled to 256 steps per turn and masked into 0 to 255.
            return (int)(( (acc << 8) / 411775L) & 0xff);
        }
    }

    static int atan2Fixed(final int y, final int x)
    {
        if(x == 0)
        {
            // A vertical vector gives 0x40 (a quarter turn) upward or 0xc0 downward.
            return y < 0 ? 0xc0 : 0x40;
        }
        else if(x < 0)
        {
            // For negative x the result is reflected about a half turn (0x80).
            return (0x80 - arcTan( (int)( ((long)y << 28) / -x >> 14))) & 0xff;
        }
        else
        {
            return arcTan( (int)( ((long)y << 28) / x >> 14)) & 0xff;
        }
    }

    private static boolean recordExists(final int type)
    {
        boolean exists = false;

        try
        {
            final RecordStore store = RecordStore.openRecordStore(
                "snooker",
                false);

            // loadRecord returns null when the record is missing, so the index dereference throws;
            // the catch then reports the record as absent.
            if( (store != null) && (loadRecord(type)[0] != -1))
            {
                exists = true;
            }
            return exists;
        }
        catch(final Exception e)
        {
            return exists;
        }
    }

    private static boolean saveRecord(final int type, final byte[] data, final int len)
    {
        try
        {
            final RecordStore store = RecordStore.openRecordStore(
                "snooker",
                true);
            // Records are indexed by type, so empty records are added until that index exists.
            while(store.getNumRecords() < type + 1)
            {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(type, data, 0, len);
            store.closeRecordStore();
            return true;
        }
        catch(final Throwable t)
        {
            return false;
        }
    }

    private static byte[] loadRecord(final int n)
    {
        byte[] data = null;

        try
        {
            final RecordStore store = RecordStore.openRecordStore(
                "snooker",
                false);
            final int index = store.getNumRecords() - 1;
            try
            {
                Thread.sleep(100);
            }
            catch(final Exception e)
            {
            }
            // A missing index gives null rather than an exception.
            if(n <= index)
            {
                data = store.getRecord(n);
            }
            store.closeRecordStore();
        }
        catch(final Exception e)
        {
        }
        return data;
    }

    static int[] makeVector(final int a, final int b)
    {
        return new int[] { a, b };
    }

    static int[] copyVector(final int[] v)
    {
        return new int[] { v[0], v[1] };
    }

    static void assignVector(final int[] a, final int[] b)
    {
        a[0] = b[0];
        a[1] = b[1];
    }

    static void setVectorXY(final int[] v, final int x, final int y)
    {
        v[0] = x;
        v[1] = y;
    }

    static int vectorLength(final int[] v)
    {
        if(v[0] == 0)
        {
            return Math.abs(v[1]);
        }

        if(v[1] == 0)
        {
            return Math.abs(v[0]);
        }

        // Components are 14-bit fixed point; squares are shifted back by 14 before taking the
        // root.
        return fixedSqrt( (int)( ( (v[0] * (long)v[0]) >> 14) + ( (v[1] * (long)v[1])
                >> 14)));
    }

    static int vectorLengthSquared(final int[] v)
    {
        return (int)( ( (v[0] * (long)v[0]) >> 14) + ( (v[1] * (long)v[1]) >> 14));
    }

    static void normalizeVector(final int[] v)
    {
        final int len = vectorLength(v);

        if(len != 0)
        {
            // Dividing (v << 28) by len and shifting by 14 keeps a 14-bit fixed-point quotient,
            // e.g. v = 3 << 14 and len = 5 << 14 give 0.6 in fixed point.
            v[0] = (int)(( ((long)v[0] << 28) / len) >> 14);
            v[1] = (int)(( ((long)v[1] << 28) / len) >> 14);
        }
        else
        {
            v[0] = 0;
            v[1] = 0;
        }
    }

    static void addVector(final int[] a, final int[] b)
    {
        a[0] += b[0];
        a[1] += b[1];
    }

    static void subtractVector(final int[] a, final int[] b)
    {
        a[0] -= b[0];
        a[1] -= b[1];
    }

    static void scaleVector(final int[] v, final int scalar)
    {
        v[0] = (int)( (v[0] * (long)scalar) >> 14);
        v[1] = (int)( (v[1] * (long)scalar) >> 14);
    }

    static void divideVector(final int[] v, final int scalar)
    {
        // A zero scalar throws ArithmeticException here.
        v[0] = (int)(( ((long)v[0] << 28) / scalar) >> 14);
        v[1] = (int)(( ((long)v[1] << 28) / scalar) >> 14);
    }

    static int dotProduct(final int[] a, final int[] b)
    {
        return (int)( ( (a[0] * (long)b[0]) >> 14) + ( (a[1] * (long)b[1]) >> 14));
    }

    static void rotate90(final int[] v)
    {
        final int tx = v[0];

        v[0] = -v[1];
        v[1] = tx;
    }

    private static void rotateVector(final int[] v, final int angle)
    {
        final int sin = sinInterp(angle);
        final int cos = cosInterp(angle);
        final int tx = v[0];

        // The sine/cosine pair follows this game's angle convention: an angle of 0 maps (1,0) to
        // (0,1).
        v[0] = (int)( (tx * (long)sin) >> 14) - (int)( (v[1] * (long)cos) >> 14);
        v[1] = (int)( (tx * (long)cos) >> 14) + (int)( (v[1] * (long)sin) >> 14);
    }

    private static void drawScores(final Graphics g)
    {
        int ox = offsetX;

        ox -= 90 / 2;

        int sx = ox;

        if(offsetX != 90)
        {
            sx += 213;
        }

        // highScores3 holds the target scores and cursorX/Y the shown values; the display rolls
        // toward the targets.
        final int r_s = ( (highScores3[0]));
        final int nr_s = ( (cursorX));
        final int r_p = ( (highScores3[1]));
        final int nr_p = ( (cursorY));

        // A zero target is never animated, so it is drawn as is.
        if( (nr_s != r_s) && (r_s != 0))
        {
            if(!animateScoreChange(g, r_s - nr_s) && !actors[0].isMoving())
            {
                buttonSprite.drawString(
                    g,
                    new StringBuffer().append(nr_p).append("").toString(),
                    sx + 28,
                    280,
                    17);
                buttonSprite.drawString(
                    g,
                    new StringBuffer().append(nr_s).append("").toString(),
                    sx,
                    280,
                    17);
            }
            else
            {
                // Clipping to one text row hides the old and new numbers as they scroll past
                // during the roll.
                g.setClip(sx - 22, 280, 70, 11);
                buttonSprite.drawString(
                    g,
                    new StringBuffer().append(nr_p).append("").toString(),
                    sx + 28,
                    280,
                    17);
                buttonSprite.drawString(
                    g,
                    new StringBuffer().append(nr_s).append("").toString(),
                    sx,
                    280 + lastAction,
                    17);
                buttonSprite.drawString(
                    g,
                    new StringBuffer().append(r_s).append("").toString(),
                    sx,
                    267 + lastAction,
                    17);

                lastAction++;
                // lastAction runs from -2 to 12 as a vertical offset; after 15 frames the shown
                // score snaps to the target.
                if(lastAction == 13)
                {
                    lastAction = -2;
                    cursorX = r_s;
                }
            }
        }
        else if( (nr_p != r_p) && (r_p != 0))
        {
            if(!animateScoreChange(g, r_p - nr_p) && !actors[0].isMoving())
            {
                buttonSprite.drawString(
                    g,
                    new StringBuffer().append(nr_s).append("").toString(),
                    sx,
                    280,
                    17);
                buttonSprite.drawString(
                    g,
                    new StringBuffer().append(nr_p).append("").toString(),
                    sx + 28,
                    280,
                    17);
            }
            else
            {
                g.setClip(sx - 22, 280, 70, 11);
                buttonSprite.drawString(
                    g,
                    new StringBuffer().append(nr_s).append("").toString(),
                    sx,
                    280,
                    17);
                buttonSprite.drawString(
                    g,
                    new StringBuffer().append(nr_p).append("").toString(),
                    sx + 28,
                    280 + lastAction,
                    17);
                buttonSprite.drawString(
                    g,
                    new StringBuffer().append(r_p).append("").toString(),
                    sx + 28,
                    267 + lastAction,
                    17);

                lastAction++;
                if(lastAction == 13)
                {
                    lastAction = -2;
                    cursorY = r_p;
                }
            }
        }
        else
        {
            g.setClip(0, 0, 240, 320);
            if(offsetX != 0)
            {
                buttonSprite.drawString(
                    g,
                    new StringBuffer().append(nr_s).append("").toString(),
                    ox,
                    280,
                    17);
                buttonSprite.drawString(
                    g,
                    new StringBuffer().append(nr_p).append("").toString(),
                    ox + 28,
                    280,
                    17);
            }
            else if(offsetX != 90)
            {
                buttonSprite.drawString(
                    g,
                    new StringBuffer().append(nr_s).append("").toString(),
                    ox + 213,
                    280,
                    17);
                buttonSprite.drawString(
                    g,
                    new StringBuffer().append(nr_p).append("").toString(),
                    ox + 213 + 28,
                    280,
                    17);
            }
        }
        g.setClip(0, 0, 240, 320);
        /*
         * Draw the marker below the scores
         */
        if(offsetX == 90)
        {
            ox -= 1;
        }
        else if(offsetX == 0)
        {
            ox += 240;
        }
        arrowSprite.drawFrame(0, ox, 293, 0);
    }

    private static void aimEffect(final int x, final int y)
    {
        effectAlpha = 255;
        ballsInPlay = x;
        effectY = y;
        // The text is kept 15 px inside the table edges so it does not overlap the cushions.
        if(y < (offsetY + 20))
        {
            effectY += 15;
        }
        else if(y > (300 + offsetY - 20))
        {
            effectY -= 15;
        }
        if(x < 120)
        {
            ballsInPlay += 15;
        }
        else
        {
            ballsInPlay -= 15;
        }

        // A player entry of -1 inverts the flip flag before choosing the palette.
        final boolean reverse = cursorState2[activePlayer] == -1 ? !flipAim
                : flipAim;

        currentStage.setPalette(reverse ? 1 : 0);
    }

    private static boolean scoresSettled()
    {
        if( (cursorX == highScores3[0]) && (cursorY == highScores3[1]))
        {
            return true;
        }
        return false;
    }

    /* Fades out the "+points" text; returns true once it has faded */
    private static boolean animateScoreChange(final Graphics g, final int diff)
    {
        // Fading stops once alpha falls to 80 or below, and the caller then treats the change as
        // finished.
        if(effectAlpha > 80)
        {
            if(effectAlpha > 20)
            {
                g.setClip(0, 0, 240, 320);
                if(scoreChanged)
                {
                    effectAlpha -= 20;
                }
                else
                {
                    effectAlpha -= 40;
                }
                currentStage.setPaletteAlpha(currentStage.getPalette(), effectAlpha);

                currentStage.drawText(
                    new StringBuffer().append("+").append(diff).toString(),
                    ballsInPlay + offsetX,
                    effectY,
                    3);
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    private static void setupBalls(final byte[] bytes)
    {
        /*
         * Reset balls
         */
        for(int i = 0; i < actors.length; i++)
        {
            actors[i].setActive(false);
            actors[i].sleeping = true;
            actors[i].frozen = true;
            actors[i].update();
        }
        int ball = 1;

        for(int i = 0; i < bytes.length; i += 2)
        {
            // Each record skips a leading byte, then reads 16-bit little-endian type, x and y;
            // type 21 has an extra awake flag.
            i++;
            final int type = (short)((bytes[i++] & 255) | ( (bytes[i++] & 255) << 8));

            i += 2;
            int x = (short)((bytes[i++] & 255) | ( (bytes[i++] & 255) << 8));
            int y = (short)((bytes[i++] & 255) | ( (bytes[i++] & 255) << 8));

            // Positions are offset by 3 px, and y is negated into the physics space as 14-bit
            // fixed point.
            x += 3;
            y += 3;
            boolean awake = true;

            if(type == 21)
            {
                awake = ( (short)((bytes[i++] & 255) | ( (bytes[i++] & 255) << 8)) == 1) ? true
                        : false;
            }
            int n;

            // Type 1 entries take ball indices 1, 2, 3 in order; other types use their type as a
            // fixed actor index.
            if(type == 1)
            {
                n = ball++;
            }
            else
            {
                n = type;
            }
            final Actor actor = actors[n];

            actor.setPosition(x, y);
            actor.setState(5);
            actor.sleeping = !awake;
            actor.frozen = !awake;
            actor.contact = null;
            actor.mode = 3;
            actor.setFixedPosition(x << 14, -y << 14);
            actor.startX = x << 14;
            actor.startY = -y << 14;
            actor.curX = actor.startX;
            actor.curY = actor.startY;
            setVectorXY(actor.lastPos, x << 14, -y << 14);
            actor.update();
        }

        if(GameLogic.isMode(4))
        {
            // In mode 4, balls 2 to 14 are disabled after placement, overriding the layout.
            for(int i = 2; i < 15; i++)
            {
                actors[i].setActive(false);
                actors[i].sleeping = true;
                actors[i].frozen = true;
                actors[i].update();
            }
        }
    }
}
