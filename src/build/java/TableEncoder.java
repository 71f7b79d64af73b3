import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Build step (pom.xml, exec-maven-plugin at process-classes): turns the table listing into the
 * table resource that SlotStore.init loads, and draws the images the program loads.
 *
 *   java -cp <project classpath> TableEncoder.java <listing dir> <classes dir> [<boot dir>]
 *
 * Listing: every *.txt file of the listing dir (src/main/table), UTF-8, one entry a line:
 *   SLOT VALUE [VALUE ...]   a run of values fills SLOT, SLOT+1, ...; a line that starts with a
 *                            blank continues the run above; '#' starts a comment (outside quotes)
 *   VALUE: 123, -5, 0x3C78C3 an int (colours are written 0xRRGGBB)
 *          "text"            a text; escapes \0 (NUL, the list separator) \n \r \t \" \\
 *          <31 28 0x1f>      raw bytes (each -128..255), for the blob slots 237..898
 *          null              the null-marker text, read back as Java null (not in 237..898,
 *                            where texts stay raw bytes)
 *          A + B             joins two texts or byte runs into one value
 * Object slots 0..1288 take any value; int slots 1289..4288 take ints only. An unlisted object
 * slot gets the null-marker text, an unlisted int slot 0. A slot listed twice is an error.
 *
 * Table bytes (SlotStore.readValue/readCompactInt): 1289 tagged
 * object values, then 3000 compact ints, no header. Text: 0xC0|len (len < 64) or 0x80|len>>8, len
 * (len < 8192), then one byte a char in windows-1251 (ArrayUtil.toChar/toByte). Int: 0x40|v
 * (0..63), 0x20|v>>8, v (0..8191), else 0x04 and 4 bytes big-endian.
 *
 * The resource's name and the null marker are the program's own hidden strings: they are taken
 * from unnamed.SlotStore.unpackString at build time and never written anywhere else. While the
 * program's classes are not compiled yet the table is skipped (the images are still drawn).
 *
 * Images: /splash.png; the six sprite sheets and the map pin named by the NUL-separated list in
 * slot 802 (entries 0..5 sheets, entry 6 the pin). A sheet is a PNG with an extra chunk (type
 * FRAME_CHUNK, inserted before the end chunk) that GraphicsContext cuts out and reads as
 * big-endian shorts, six a frame: x, y, width, height, 0, 0. Sheet s holds the glyph codes from
 * FIRST[s] on (GraphicsContext.drawCode); frames are 16x16 (code 249: 6 px wide), 16 a row.
 *
 * The program reads the sheets with String.class.getResourceAsStream (Constants.loadResources),
 * which on Java 17 looks in the module java.base only: the sheets are also written to the boot dir,
 * which the tests and the run command add to java.base (--patch-module java.base=<boot dir>).
 */
public class TableEncoder {
    static final int OBJECT_SLOTS = 1289, LAST_SLOT = 4288;
    static final int FRAME_CHUNK = 1397960754, END_CHUNK = 1229278788; // GraphicsContext:52, :59
    static final int[] FIRST = {0, 38, 215, 250, 267, 307, 403};        // sheet s: FIRST[s]..FIRST[s+1]-1
    static final Object NULL = new Object();
    static final CharsetEncoder CP1251 = Charset.forName("windows-1251").newEncoder()
            .onUnmappableCharacter(CodingErrorAction.REPORT).onMalformedInput(CodingErrorAction.REPORT);

    static Object[] values = new Object[LAST_SLOT + 1];
    static String[] origin = new String[LAST_SLOT + 1];

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]), out = new File(args[1]);
        File[] files = dir.listFiles((d, n) -> n.endsWith(".txt"));
        Arrays.sort(files);
        for (File f : files) read(f);

        out.mkdirs();
        drawImages(out);
        if (args.length > 2) {
            File boot = new File(args[2]);
            boot.mkdirs();
            String[] names = ((String) values[802]).split("\0");
            for (int s = 0; s < 6; s++) writeFile(boot, names[s], sheet(s));
            writeSounds(boot);
        }
        if (!new File(out, "unnamed/SlotStore.class").exists() || !new File(out, "unnamed/SplashCanvas.class").exists()) {
            System.out.println("[table] program classes not compiled yet: table resource skipped");
            return;
        }
        // SlotStore.unpackString needs the string pools of SplashCanvas (SlotStore.init sets them).
        Class<?> pools = Class.forName("unnamed.SplashCanvas");
        pools.getField("stringBufferPool").set(null, new StringBuffer[5]);
        pools.getField("internedStrings").set(null, new Hashtable<Object, Object>());
        Method unpack = Class.forName("unnamed.SlotStore").getMethod("unpackString", int.class);
        String name = (String) unpack.invoke(null, 1164404323);
        byte[] marker = encode((String) unpack.invoke(null, 1819047278), "null marker");

        ByteArrayOutputStream table = new ByteArrayOutputStream();
        int listed = 0;
        for (int i = 0; i <= LAST_SLOT; i++) {
            Object v = values[i];
            if (v != null) listed++;
            if (i < OBJECT_SLOTS) {
                if (v == null || v == NULL) writeText(table, marker);
                else if (v instanceof Integer) writeInt(table, (Integer) v);
                else writeText(table, v instanceof String ? encode((String) v, origin[i]) : (byte[]) v);
            } else {
                writeInt(table, v == null ? 0 : (Integer) v);
            }
        }
        Files.write(new File(out, name).toPath(), table.toByteArray());
        System.out.println("[table] " + listed + " slots listed, table resource " + table.size() + " bytes");
    }

    // ---- listing ---------------------------------------------------------------------------

    static void read(File f) throws IOException {
        List<String> lines = Files.readAllLines(f.toPath(), Charset.forName("UTF-8"));
        int next = -1; // the slot the next value of the current run goes to
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n), at = f.getName() + ":" + (n + 1);
            List<Object> tokens = tokens(line, at);
            if (tokens.isEmpty()) continue;
            int k = 0;
            if (!Character.isWhitespace(line.charAt(0))) {
                Object first = tokens.get(k++);
                if (!(first instanceof Integer)) fail(at, "a line must start with a slot number");
                next = (Integer) first;
            } else if (next < 0) {
                fail(at, "continuation line without an entry above");
            }
            boolean join = false;
            for (; k < tokens.size(); k++) {
                Object v = tokens.get(k);
                if ("+".equals(v)) { join = true; continue; }
                if (join) {
                    int s = next - 1;
                    Object prev = s >= 0 ? values[s] : null;
                    if (prev instanceof String && v instanceof String) values[s] = prev + (String) v;
                    else if ((prev instanceof String || prev instanceof byte[]) && (v instanceof String || v instanceof byte[]))
                        values[s] = concat(bytes(prev, at), bytes(v, at));
                    else fail(at, "'+' joins texts and byte runs");
                    join = false;
                    continue;
                }
                put(next++, v, at);
            }
            if (join) fail(at, "'+' at the end of a line");
        }
    }

    static void put(int slot, Object v, String at) {
        if (slot < 0 || slot > LAST_SLOT) fail(at, "slot " + slot + " out of 0.." + LAST_SLOT);
        if (values[slot] != null) fail(at, "slot " + slot + " already listed at " + origin[slot]);
        if (slot >= OBJECT_SLOTS && !(v instanceof Integer)) fail(at, "slot " + slot + " is an int slot");
        if (v == NULL && slot > 236 && slot < 899) fail(at, "slot " + slot + " keeps raw bytes: null cannot be loaded there");
        if (v instanceof String) encode((String) v, at); // fails early on a char outside windows-1251
        values[slot] = v;
        origin[slot] = at;
    }

    static List<Object> tokens(String line, String at) {
        List<Object> list = new ArrayList<>();
        int i = 0, n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '#') break;
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; ; i++) {
                    if (i >= n) fail(at, "unclosed text");
                    c = line.charAt(i);
                    if (c == '"') break;
                    if (c == '\\') {
                        if (++i >= n) fail(at, "unclosed text");
                        int e = "0nrt\"\\".indexOf(line.charAt(i));
                        if (e < 0) fail(at, "unknown escape \\" + line.charAt(i));
                        c = "\0\n\r\t\"\\".charAt(e);
                    }
                    sb.append(c);
                }
                list.add(sb.toString());
                i++;
            } else if (c == '<') {
                int end = line.indexOf('>', i);
                if (end < 0) fail(at, "unclosed byte run");
                String[] parts = line.substring(i + 1, end).trim().split("\\s+");
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (String p : parts) {
                    if (p.isEmpty()) continue;
                    long v = number(p, at);
                    if (v < -128 || v > 255) fail(at, "byte out of range: " + p);
                    b.write((int) v);
                }
                list.add(b.toByteArray());
                i = end + 1;
            } else {
                int j = i;
                while (j < n && !Character.isWhitespace(line.charAt(j)) && line.charAt(j) != '#') j++;
                String w = line.substring(i, j);
                list.add(w.equals("null") ? NULL : w.equals("+") ? (Object) "+" : (Object) (int) number(w, at));
                i = j;
            }
        }
        return list;
    }

    static long number(String w, String at) {
        try {
            boolean neg = w.startsWith("-");
            String d = neg ? w.substring(1) : w;
            long v = d.startsWith("0x") ? Long.parseLong(d.substring(2), 16) : Long.parseLong(d);
            if (v > 0xFFFFFFFFL) fail(at, "number too large: " + w);
            return neg ? -v : v;
        } catch (NumberFormatException e) {
            fail(at, "not a value: " + w);
            return 0;
        }
    }

    static void fail(String at, String what) {
        throw new IllegalArgumentException("table listing " + at + ": " + what);
    }

    // ---- table bytes -----------------------------------------------------------------------

    static byte[] encode(String s, String at) {
        try {
            ByteBuffer b = CP1251.encode(CharBuffer.wrap(s));
            byte[] r = new byte[b.remaining()];
            b.get(r);
            return r;
        } catch (Exception e) {
            fail(at, "text has a char outside windows-1251");
            return null;
        }
    }

    static void writeText(ByteArrayOutputStream t, byte[] b) {
        if (b.length < 64) {
            t.write(0xC0 | b.length);
        } else if (b.length < 8192) {
            t.write(0x80 | b.length >> 8);
            t.write(b.length & 0xFF);
        } else {
            throw new IllegalArgumentException("text longer than 8191 bytes");
        }
        t.write(b, 0, b.length);
    }

    static void writeInt(ByteArrayOutputStream t, int v) {
        if (v >= 0 && v < 64) {
            t.write(0x40 | v);
        } else if (v >= 0 && v < 8192) {
            t.write(0x20 | v >> 8);
            t.write(v & 0xFF);
        } else {
            t.write(4);
            for (int s = 24; s >= 0; s -= 8) t.write(v >> s & 0xFF);
        }
    }

    static byte[] bytes(Object v, String at) {
        return v instanceof byte[] ? (byte[]) v : encode((String) v, at);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ---- images ----------------------------------------------------------------------------

    static void drawImages(File out) throws IOException {
        Object list = values[802];
        if (!(list instanceof String)) fail("slot 802", "must list the six sprite sheets and the map pin");
        String[] names = ((String) list).split("\0");
        if (names.length < 7) fail(origin[802], "slot 802 needs 7 names");
        for (int s = 0; s < 6; s++) writeFile(out, names[s], sheet(s));
        writeFile(out, names[6], png(pin()));
        writeFile(out, "/splash.png", png(splash()));
    }

    /**
     * Sounds: the files of the NUL-separated list in slot 455 (entry 0 means no sound) with the
     * suffix in slot 330 (Zone.playAlert reads them with String.class.getResourceAsStream, so
     * they go to the boot dir): a short tone each, 8-bit mono WAV at 8000 Hz, pitch by entry.
     */
    static void writeSounds(File boot) throws IOException {
        if (!(values[455] instanceof String) || !(values[330] instanceof String)) return;
        String[] names = ((String) values[455]).split("\0");
        for (int n = 1; n < names.length; n++) {
            int samples = 1600, hz = 440 * (n + 1);
            ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                    .putShort((short) 8).put("data".getBytes()).putInt(samples);
            for (int i = 0; i < samples; i++) b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * hz * i / 8000)));
            Files.write(new File(boot, names[n] + values[330]).toPath(), b.array());
        }
    }

    static void writeFile(File out, String name, byte[] data) throws IOException {
        if (!name.startsWith("/")) fail(origin[802], "resource names start with '/': " + name);
        Files.write(new File(out, name.substring(1)).toPath(), data);
    }

    /** Sheet s: its frames in a grid, plus the frame-table chunk before the end chunk. */
    static byte[] sheet(int s) throws IOException {
        int count = FIRST[s + 1] - FIRST[s], cols = 16, rows = (count + cols - 1) / cols;
        BufferedImage img = new BufferedImage(cols * 16, rows * 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        for (int f = 0; f < count; f++) {
            int code = FIRST[s] + f, x = f % cols * 16, y = f / cols * 16;
            t.writeShort(x);
            t.writeShort(y);
            t.writeShort(code == 249 ? 6 : 16);
            t.writeShort(16);
            t.writeShort(0);
            t.writeShort(0);
            g.translate(x, y);
            icon(g, s, code);
            g.translate(-x, -y);
        }
        byte[] p = png(img);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(p, 0, p.length - 12);            // everything before the end chunk
        chunk(new DataOutputStream(o), FRAME_CHUNK, table.toByteArray());
        o.write(p, p.length - 12, 12);           // the end chunk
        return o.toByteArray();
    }

    static void chunk(DataOutputStream o, int type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        byte[] t = {(byte) (type >> 24), (byte) (type >> 16), (byte) (type >> 8), (byte) type};
        crc.update(t);
        crc.update(data);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    /** Plain placeholder glyphs: the widgets lists and forms need, and a coloured mark for the rest. */
    static void icon(Graphics2D g, int sheet, int code) {
        Color dark = new Color(0x303030);
        switch (code) {
            case 26: case 27:                    // check box off / on
                box(g);
                if (code == 27) {
                    g.setStroke(new BasicStroke(2f));
                    g.setColor(new Color(0x20A020));
                    g.drawPolyline(new int[]{4, 7, 12}, new int[]{8, 11, 4}, 3);
                }
                return;
            case 32: case 33:                    // group collapsed / expanded
                box(g);
                g.setColor(dark);
                g.fillRect(5, 7, 6, 2);
                if (code == 32) g.fillRect(7, 5, 2, 6);
                return;
            case 246:                            // "more" arrow
                g.setColor(dark);
                g.fillPolygon(new int[]{6, 11, 6}, new int[]{3, 8, 13}, 3);
                return;
            case 249:                            // drop-down arrow, 6 px wide
                g.setColor(dark);
                g.fillPolygon(new int[]{0, 6, 3}, new int[]{6, 6, 10}, 3);
                return;
            case 265:                            // option bullet
                g.setColor(dark);
                g.fillOval(5, 5, 6, 6);
                return;
            case 223:                            // document / attachment
                g.setColor(Color.WHITE);
                g.fillRect(3, 1, 10, 14);
                g.setColor(dark);
                g.drawRect(3, 1, 10, 14);
                for (int y = 5; y < 14; y += 3) g.drawLine(5, y, 11, y);
                return;
            case 236:                            // mail folder
                g.setColor(new Color(0xE8C060));
                g.fillRect(1, 4, 14, 10);
                g.setColor(dark);
                g.drawRect(1, 4, 14, 10);
                g.drawLine(1, 4, 5, 2);
                g.drawLine(5, 2, 8, 4);
                return;
            default:
        }
        // A mark per code: its hue follows the code, its shape the sheet.
        Color c = Color.getHSBColor((code * 0.137f) % 1f, 0.65f, 0.9f);
        g.setColor(c);
        switch (sheet) {
            case 0: g.fillOval(3, 3, 10, 10); break;
            case 1: g.fillRoundRect(2, 2, 12, 12, 5, 5); break;
            case 2: g.fillPolygon(new int[]{8, 14, 8, 2}, new int[]{2, 8, 14, 8}, 4); break;
            case 3: g.fillPolygon(new int[]{8, 14, 2}, new int[]{2, 13, 13}, 3); break;
            case 4: g.fillRect(3, 3, 10, 10); break;
            default: g.fillOval(2, 2, 12, 12);
        }
        g.setColor(c.darker().darker());
        switch (sheet) {
            case 0: g.drawOval(3, 3, 10, 10); break;
            case 1: g.drawRoundRect(2, 2, 12, 12, 5, 5); break;
            case 2: g.drawPolygon(new int[]{8, 14, 8, 2}, new int[]{2, 8, 14, 8}, 4); break;
            case 3: g.drawPolygon(new int[]{8, 14, 2}, new int[]{2, 13, 13}, 3); break;
            case 4: g.drawRect(3, 3, 10, 10); break;
            default: g.drawOval(2, 2, 12, 12); g.drawOval(5, 5, 6, 6);
        }
    }

    static void box(Graphics2D g) {
        g.setColor(Color.WHITE);
        g.fillRect(2, 2, 12, 12);
        g.setColor(new Color(0x303030));
        g.drawRect(2, 2, 12, 12);
    }

    /** The map pin, drawn with its tip at the bottom centre (MapView anchors it BOTTOM|HCENTER). */
    static BufferedImage pin() {
        BufferedImage img = new BufferedImage(15, 22, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(0xD02020));
        g.fillPolygon(new int[]{2, 12, 7}, new int[]{10, 10, 21}, 3);
        g.fillOval(0, 0, 14, 14);
        g.setColor(new Color(0x701010));
        g.drawOval(0, 0, 14, 14);
        g.setColor(Color.WHITE);
        g.fillOval(4, 4, 6, 6);
        return img;
    }

    /** A speech bubble, shown centred on the splash screen's blue. */
    static BufferedImage splash() {
        BufferedImage img = new BufferedImage(96, 80, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(Color.WHITE);
        g.fillRoundRect(4, 4, 88, 56, 24, 24);
        g.fillPolygon(new int[]{22, 42, 16}, new int[]{56, 56, 76}, 3);
        g.setColor(new Color(0x00468C));
        for (int i = 0; i < 3; i++) g.fillOval(26 + i * 16, 26, 12, 12);
        return img;
    }

    static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }
}
