// PackBuilder: the GloftSNCH data generator. It reads the plain-text data files data/*.pack.txt
// (sorted by name) and writes every pack "/NAME" (u16 entryCount, then per entry i32 length + bytes,
// all little-endian) and every png / wav resource they declare, each as the file <out>/NAME.
// Maven runs it at generate-resources as a JDK 17 single-file program:
//     java tools/PackBuilder.java data target/classes
// Formats: the directive comments below. A data error stops it with "file:line: message", exit status 1.

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

public class PackBuilder {
    static class DataError extends RuntimeException { DataError(String m) { super(m); } }

    /**
     * 1 is a quoted word, kept if empty; 2 a bare word; 3 a # comment, ending the line; 4 an
     * unclosed quote.
     */
    static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|([^\\s\"#]+)|(#.*)|(\")");
    /**
     * At most 15 hex or 18 decimal digits, so Long.parseLong cannot overflow.
     */
    static final Pattern NUMBER = Pattern.compile("(-?)(?:0[xX]([0-9a-fA-F]{1,15})|([0-9]{1,18}))");
    /**
     * Keeps declaration order; declare adds an empty placeholder first, so packs and resources
     * share one name space.
     */
    static final Map<String, byte[]> outputs = new LinkedHashMap<>(); // output file name -> contents
    static Path dataDir;
    static String where = "";             // "file:line" being read, for error messages
    static String packName;               // current pack, null outside a pack
    static List<byte[]> entries;          // finished entries of the current pack
    static ByteArrayOutputStream cur;     // current entry, null before the pack's first `entry`
    static ByteArrayOutputStream frames, anims; // non-null while the current entry is a sprite
    static int frameCount, animCount;

    public static void main(String[] args) throws IOException {
        // ImageIO and BufferedImage then need no display on a build machine.
        System.setProperty("java.awt.headless", "true");
        if (args.length != 2) throw new IllegalArgumentException("usage: PackBuilder DATA_DIR OUT_DIR");
        dataDir = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(dataDir)) {
            try (DirectoryStream<Path> s = Files.newDirectoryStream(dataDir, "*.pack.txt")) { s.forEach(files::add); }
        }
        files.sort(null); // all in one folder, so by name
        // All files are read before any is written, so a data error leaves no output files.
        try {
            for (Path f : files) readFile(f);
        } catch (DataError e) {
            System.err.println("PackBuilder: error: " + e.getMessage());
            System.exit(1);
        }
        Files.createDirectories(out);
        for (Map.Entry<String, byte[]> e : outputs.entrySet()) Files.write(out.resolve(e.getKey()), e.getValue());
        System.out.println("PackBuilder: wrote " + outputs.size() + " file(s) to " + out);
    }

    static void readFile(Path file) {
        where = file.toString();
        List<String> lines = readLines(file);
        for (int i = 0; i < lines.size(); i++) {
            where = file + ":" + (i + 1);
            List<String> w = new ArrayList<>(); // the line's words: "quotes" group, # starts a comment
            for (Matcher m = WORD.matcher(lines.get(i)); m.find() && m.group(3) == null; ) {
                if (m.group(4) != null) throw err("unterminated quote");
                w.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            if (!w.isEmpty()) directive(w.get(0), w.subList(1, w.size()));
        }
        endPack(); // a pack ends with its file
    }

    static void directive(String d, List<String> a) {
        switch (d) {
            case "pack": count(a, 1); endPack(); packName = declare(a.get(0)); entries = new ArrayList<>(); return;
            case "png": count(a, 9); outputs.put(declare(a.get(0)), png(a)); return;
            case "wav": count(a, 3); outputs.put(declare(a.get(0)), wav(a)); return;
            case "entry":
                count(a, 1);
                if (packName == null) throw err("entry outside a pack");
                // Ids stop at 65534 so the entry count still fits the u16 header.
                int n = num(a.get(0), 0, 65534);
                endEntry();
                // Entries go in ascending order; after entry 0, entry 3 adds empty entries 1 and
                // 2.
                if (n < entries.size()) throw err("entry " + n + " is not after entry " + (entries.size() - 1));
                while (entries.size() < n) entries.add(new byte[0]);
                cur = new ByteArrayOutputStream();
                return;
            case "u8": case "s8": case "u16": case "s16": case "i32": case "sprite": case "frame": case "anim":
            case "strings": case "stringindex": case "sine": case "sqrt": break;
            case "spr": case "txt": case "rect": case "box": break;
            default: throw err("unknown directive '" + d + "'");
        }
        if (cur == null) throw err(d + " outside an entry");
        boolean spritePart = d.equals("frame") || d.equals("anim");
        if (spritePart && frames == null) throw err(d + " outside a sprite entry");
        // A sprite line must open an empty entry, and nothing but frame and anim may follow it.
        if (!spritePart && (frames != null || d.equals("sprite") && cur.size() > 0))
            throw err("a sprite entry holds only its frame and anim lines");
        switch (d) {
            // Only the low byte is written, so -1 gives 0xFF.
            case "u8": case "s8": for (String v : a) cur.write(num(v, -128, 255)); break;
            case "u16": case "s16": for (String v : a) le(cur, num(v, -32768, 65535), 2); break;
            case "i32": for (String v : a) le(cur, number(v, Integer.MIN_VALUE, 0xFFFFFFFFL), 4); break;
            case "sprite": // the frame and anim lines below fill these
                count(a, 0); frameCount = animCount = 0;
                frames = new ByteArrayOutputStream(); anims = new ByteArrayOutputStream(); break;
            case "frame": // frame W H SHAPE RGB [OX OY]
                // Takes 4 arguments, or 6 with an origin.
                if (a.size() != 6) count(a, 4);
                if (++frameCount > 255) throw err("more than 255 frames");
                int w = num(a.get(0), 0, 65535), h = num(a.get(1), 0, 65535);
                le(frames, w, 2); le(frames, h, 2);
                // The default origin centres the frame: W 7 gives -7 / 2 = -3, as division rounds
                // toward zero.
                le(frames, a.size() > 4 ? num(a.get(4), -32768, 32767) : -w / 2, 2);
                le(frames, a.size() > 4 ? num(a.get(5), -32768, 32767) : -h / 2, 2);
                frames.write(num(a.get(2), 0, 4));
                le(frames, num(a.get(3), 0, 0xFFFFFF), 4);
                break;
            case "anim": // anim F:T F:T ... (it may use the frames defined above it)
                if (a.size() > 255 || ++animCount > 255) throw err("more than 255 anims or anim steps");
                if (frameCount == 0) throw err("anim before any frame");
                anims.write(a.size());
                for (String step : a) {
                    String[] ft = step.split(":", -1);
                    if (ft.length != 2) throw err("anim step '" + step + "' is not FRAME:TIME");
                    // A step may name only a frame already defined above it.
                    anims.write(num(ft[0], 0, frameCount - 1));
                    anims.write(num(ft[1], 0, 255));
                }
                break;
            case "spr": case "txt": case "rect": case "box": record(d, a); break;
            case "strings": case "stringindex": count(a, 1); strings(a.get(0), d.equals("stringindex")); break;
            case "sine": count(a, 0);
                // A quarter wave of a 256-step circle at scale 16384: 65 values, k 32 gives 11585,
                // k 64 gives 16384.
                for (int k = 0; k <= 64; k++) le(cur, Math.round(16384 * Math.sin(2 * Math.PI * k / 256)), 4); break;
            case "sqrt": count(a, 0); // floor(16*sqrt(k)) = floor(sqrt(256k)); a double sqrt is exact enough here
                // k 2 gives 22 (sqrt 512 is 22.6); k 255 gives 255.
                for (int k = 0; k < 256; k++) le(cur, (int) Math.sqrt(256.0 * k), 4); break;
        }
    }

    /**
     * One record of a layout layer: type u8, x s16, y s16, a spare byte, then by type
     * spr X Y ID FONT FRAME VISIBLE        (id u8, font u16, frame u16, visible u8, 2 spare)
     * txt X Y ID FONT PAL TEXT VA HA VIS   (id u8, 2 spare, font u16, palette u8, text u16,
     *                                       vertical 0 top 1 centre 2 bottom, horizontal 0 left 1 centre 2 right, visible u8)
     * rect X Y ID W H RGB ROUNDED VIS ALPHA (w u16, h u16, R, G, B, rounded, id, visible, alpha)
     * box X Y ID W H                       (id u8, w u16, h u16)
     */
    static void record(String d, List<String> a) {
        int type = Arrays.asList("spr", "txt", "rect", "box").indexOf(d);
        count(a, new int[] {6, 9, 9, 5}[type]);
        int[] v = new int[a.size()];
        for (int i = 0; i < v.length; i++) v[i] = (int) number(a.get(i), -32768, 0xFFFFFF);
        cur.write(type); le(cur, v[0], 2); le(cur, v[1], 2); cur.write(0);
        switch (type) {
            case 0: cur.write(v[2]); le(cur, v[3], 2); le(cur, v[4], 2); cur.write(v[5]); le(cur, 0, 2); break;
            case 1: cur.write(v[2]); le(cur, 0, 2); le(cur, v[3], 2); cur.write(v[4]); le(cur, v[5], 2);
                cur.write(v[6]); cur.write(v[7]); cur.write(v[8]); break;
            // RGB splits into three bytes, high first: 0x336699 gives 33 66 99.
            case 2: le(cur, v[3], 2); le(cur, v[4], 2); cur.write(v[5] >> 16); cur.write(v[5] >> 8); cur.write(v[5]);
                // Here the id follows rounded, not its place in the arguments.
                cur.write(v[6]); cur.write(v[2]); cur.write(v[7]); cur.write(v[8]); break;
            default: cur.write(v[2]); le(cur, v[3], 2); le(cur, v[4], 2); break;
        }
    }

    static void endEntry() {
        if (cur == null) return;
        // Counts precede their data, so the sprite is assembled when its entry ends.
        if (frames != null) { // sprite: u8 frameCount, frames, u8 animCount, anims
            cur.write(frameCount); cur.writeBytes(frames.toByteArray());
            cur.write(animCount); cur.writeBytes(anims.toByteArray());
        }
        entries.add(cur.toByteArray());
        cur = frames = anims = null;
    }

    static void endPack() {
        if (packName == null) return;
        endEntry();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le(o, entries.size(), 2);
        for (byte[] e : entries) { le(o, e.length, 4); o.writeBytes(e); }
        outputs.put(packName, o.toByteArray());
        packName = null;
    }

    /** Writes the strings of a file of `ID text` lines (ids 0..maxId, missing ones empty), or their index. */
    static void strings(String name, boolean index) {
        Path p = dataDir.resolve(name);
        // Restored so later errors name the directive's line.
        String at = where;
        List<String> lines = readLines(p);
        TreeMap<Integer, byte[]> map = new TreeMap<>();
        for (int i = 0; i < lines.size(); i++) {
            // Text follows the first space; an id alone gives an empty string.
            String l = lines.get(i), text = l.contains(" ") ? l.substring(l.indexOf(' ') + 1) : "";
            if (l.isEmpty() || l.startsWith("#")) continue; // blank lines and # comment lines
            where = p + ":" + (i + 1);
            int id = num(l.contains(" ") ? l.substring(0, l.indexOf(' ')) : l, 0, 65534);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int k = 0; k < text.length(); k++) {
                char c = text.charAt(k);
                // Only \n and \\ are escapes; any other backslash stays as it is.
                if (c == '\\' && k + 1 < text.length() && "n\\".indexOf(text.charAt(k + 1)) >= 0)
                    c = text.charAt(++k) == 'n' ? '\n' : '\\';
                // ASCII only, so each character is one byte.
                if (c > 127) throw err("non-ASCII character '" + c + "' in string " + id);
                b.write(c);
            }
            if (map.put(id, b.toByteArray()) != null) throw err("string id " + id + " given twice");
        }
        where = at;
        int count = map.isEmpty() ? 0 : map.lastKey() + 1, end = 0;
        if (index) le(cur, count, 2);
        for (int id = 0; id < count; id++) {
            byte[] s = map.getOrDefault(id, new byte[0]);
            // Each offset counts the closing zero: strings "ab" then "" give ends 3 and 4.
            if ((end += s.length + 1) > 65535) throw err("strings of " + name + " exceed 65535 bytes");
            if (index) le(cur, end, 2); else { cur.writeBytes(s); cur.write(0); }
        }
    }

    /** png NAME W H COLS ROWS KEYW KEYH STEPX STEPY: light key boxes on a dark background. */
    static byte[] png(List<String> a) {
        int[] v = new int[8];
        // W and H start at 1, since an image needs a positive size.
        for (int i = 0; i < 8; i++) v[i] = num(a.get(i + 1), i < 2 ? 1 : 0, 4096);
        BufferedImage img = new BufferedImage(v[0], v[1], BufferedImage.TYPE_INT_RGB);
        box(img, 0, 0, v[0], v[1], 0x202428, 0x202428);
        for (int r = 0; r < v[3]; r++)
            for (int c = 0; c < v[2]; c++) box(img, c * v[6], r * v[7], v[4], v[5], 0xB8BCC0, 0xF0F0F0);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", o); } catch (IOException e) { throw err("cannot encode png: " + e); }
        return o.toByteArray();
    }

    static void box(BufferedImage img, int x0, int y0, int w, int h, int fill, int edge) {
        // Clipped at the right and bottom edges; the outline falls on the outermost pixels.
        for (int y = y0; y < Math.min(img.getHeight(), y0 + h); y++)
            for (int x = x0; x < Math.min(img.getWidth(), x0 + w); x++)
                img.setRGB(x, y, x == x0 || y == y0 || x == x0 + w - 1 || y == y0 + h - 1 ? edge : fill);
    }

    /** wav NAME HZ MS: 8 kHz 8-bit unsigned mono PCM square tone, volume 40/127, 5 ms fade in/out. */
    static byte[] wav(List<String> a) {
        // 8 samples per ms at 8 kHz: 250 ms gives 2000 bytes.
        int hz = num(a.get(1), 0, 4000), n = 8 * num(a.get(2), 0, 60000); // n is even: no RIFF pad byte
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // 36 is 4 for WAVE, 24 for the fmt chunk and 8 for the data header.
        o.writeBytes("RIFF".getBytes()); le(o, 36 + n, 4);
        o.writeBytes("WAVEfmt ".getBytes()); le(o, 16, 4); le(o, 1, 2); le(o, 1, 2); // PCM, mono
        le(o, 8000, 4); le(o, 8000, 4); le(o, 1, 2); le(o, 8, 2);             // 8000 Hz, 8000 bytes/s, 8 bits
        o.writeBytes("data".getBytes()); le(o, n, 4);
        for (int i = 0; i < n; i++) {
            // Ramps one step per sample to 40 (5 ms at 8 kHz) and back down at the end; 0 Hz is
            // silence at 128.
            int amp = hz == 0 ? 0 : Math.min(40, Math.min(i, n - 1 - i));
            // Flips every 4000 / hz samples (1000 Hz: every 4); long, as 2 * 480000 * 4000
            // overflows an int.
            o.write((2L * i * hz / 8000) % 2 == 0 ? 128 + amp : 128 - amp);
        }
        return o.toByteArray();
    }

    static List<String> readLines(Path p) {
        try { return Files.readAllLines(p, StandardCharsets.UTF_8); } catch (IOException e) {
            throw err(e instanceof NoSuchFileException ? "missing file " + p : "cannot read " + p + ": " + e);
        }
    }

    static String declare(String name) {
        // Names made only of dots, such as "..", are refused: they would resolve to folders.
        if (!name.matches("[A-Za-z0-9_.-]+") || name.matches("\\.+")) throw err("bad resource name '" + name + "'");
        if (outputs.put(name, new byte[0]) != null) throw err("resource '" + name + "' declared twice");
        return name;
    }

    static void count(List<String> a, int n) {
        if (a.size() != n) throw err(n + " argument(s) expected, got " + a.size());
    }

    static int num(String s, int min, int max) { return (int) number(s, min, max); }

    /** A decimal, negative or 0x hex number in min..max. */
    static long number(String s, long min, long max) {
        Matcher m = NUMBER.matcher(s);
        if (!m.matches()) throw err("bad number '" + s + "'");
        long v = m.group(2) != null ? Long.parseLong(m.group(2), 16) : Long.parseLong(m.group(3));
        if (!m.group(1).isEmpty()) v = -v;
        if (v < min || v > max) throw err("number " + s + " out of range " + min + ".." + max);
        return v;
    }

    static void le(ByteArrayOutputStream o, long v, int n) {
        // Little-endian low bytes; negatives come out in two's complement, -1 in 2 bytes as FF FF.
        for (int i = 0; i < n; i++) o.write((int) (v >> (8 * i)) & 0xFF);
    }

    static DataError err(String msg) { return new DataError(where + ": " + msg); }
}
