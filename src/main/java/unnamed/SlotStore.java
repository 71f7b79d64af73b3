/*
 * Holds the program's global state in numbered slots: an Object array for indices below 1289 and
 * an int array for 1289 through 4288, filled at start-up from a resource of packed values. Indices
 * below 236 also have an override array that keeps only values differing from the loaded defaults;
 * reads check it first, and saveAll writes just those overrides to a record store that init reads
 * back and checks against a marker in slot 0. Typed getters and setters sit on getObject and
 * setObject, with longs split across two adjacent int slots. init must run before anything else.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import main.Midlet;

public abstract class SlotStore {
    /**
     * Defaults loaded from the resource for indices 0..1288; from index 236 up, setObject writes
     * here directly.
     */
    public static Object[] slots;
    public static byte[] bytes;
    /**
     * Overrides for indices 0..235 only; a non-null entry shadows the default in slots, and only
     * these entries are saved by saveAll.
     */
    private static Object[] cache;
    /**
     * Resource string that readValue turns into null, so the packed data can describe empty slots.
     */
    private static String nullMarker;
    /**
     * Values for indices 1289 to 4288, stored at index minus 1289; never boxed and never saved.
     */
    private static int[] intSlots;

    /**
     * Order matters: the buffer pools must exist before unpackString, nullMarker before loadSlots
     * compares strings with it, and loadSlots must fill the defaults before resetStorage and the
     * setObject calls below, because setObject compares against slots to decide whether an
     * override is kept.
     */
    public static final void init(Object midlet) {
        AppController.trueBoolean = new Boolean(true);
        AppController.falseBoolean = new Boolean(false);
        AppController.sentinel = new Object();
        AppController.smallIntCache = new Integer[128];
        for (int i = 0; i <= 127; ++i)
            AppController.smallIntCache[i] = new Integer(i);
        SplashCanvas.byteBufferPool = new byte[20][];
        SplashCanvas.stringBufferPool = new StringBuffer[5];
        SplashCanvas.vectorPool = new Vector[5];
        SplashCanvas.internedStrings = new Hashtable();
        nullMarker = unpackString(1819047278);
        bytes = new byte[0];
        cache = new Object[236];
        slots = new Object[1289];
        intSlots = new int[3000];

        String rmsName;
        // The same record store name serves as the resource path here, as the store read next, and
        // as the store saveAll writes.
        loadSlots(new ByteBuffer(midlet.getClass().getResourceAsStream(new StringBuffer().append('/').append(rmsName = unpackString(1164404323)).toString()), 40960));
        resetStorage(AppController.readRecordStore(rmsName));

        setObject(1257, nullMarker);
        setObject(1254, midlet);
        setObject(1258, new int[0]);
        Date date;
        setObject(1256, date = new Date());
        setObject(1255, Calendar.getInstance());
        // Stores the gap between the Date and the clock as a long in slots 1386 and 1387;
        // getCalendar subtracts it from the long in 1384 and 1385.
        setLong(1386, date.getTime() - System.currentTimeMillis());
        setObject(1259, new Random());
        setObject(1149, SplashCanvas.acquireVector());
        setObject(1150, new int[]{1});
        setObject(1151, new int[]{2});
        setObject(1152, new int[]{3});
        setObject(1153, new int[]{4});
        ImageCache.initialize();
        SplashCanvas.registerString(1124);
        SplashCanvas.registerString(1125);
        SplashCanvas.registerString(901);
        // Slot 112 is written straight into slots, so a saved override for index 112 still wins on
        // read; it becomes 1 only when flags 1393 and 1394 are both zero.
        boolean no = !getBool(1394) && !getBool(1393);
        slots[112] = AppController.boxInt(no ? 1 : 0);

        // Flag 1389 becomes true when the display reports more than two alpha levels; if the query
        // throws, the flag keeps its loaded value.
        try {
            setBool(1389, Display.getDisplay(getMidlet()).numAlphaLevels() > 2);
            return;
        } catch (Throwable t) {
            return;
        }
    }

    public static final byte[] getBytes(int i) {
        return (byte[]) slots[i];
    }

    /**
     * Turns the raw bytes that readValue keeps for indices 237..898 into a String, one byte per
     * character through ArrayUtil.toChar; the slot keeps its bytes, so each call converts again.
     */
    public static final String readString(int i) {
        StringBuffer buf = SplashCanvas.acquireStringBuffer();
        byte[] data = getBytes(i);
        for (int j = 0, k = data.length; j < k; ++j)
            buf.append(ArrayUtil.toChar(data[j]));
        return SplashCanvas.releaseStringBuffer(buf);
    }

    public static final Form getRootForm() {
        return (Form) getObject(1251);
    }

    /**
     * Falls back to the string in slot 901 when slot i reads null.
     */
    public static final String getStringOrDefault(int i) {
        String s;
        if ((s = getString(i)) != null) return s;
        return getString(901);
    }

    /**
     * Clearing an index below 236 only drops its override, so the slot then reads its loaded
     * default again rather than null.
     */
    public static final String popString(int i) {
        String s = getStringOrDefault(i);
        clearSlot(i);
        return s;
    }

    public static final String getString(int i) {
        Object cached;
        Object obj = i < cache.length && (cached = cache[i]) != null ? cached : slots[i];
        if (obj instanceof byte[]) return readString(i);
        return (String) obj;
    }

    public static final int popInt(int i) {
        int v = getInt(i);
        setInt(i, 0);
        return v;
    }

    /**
     * Below 1289 the slot must hold an Integer; from 1289 on the int array is read directly.
     */
    public static final int getInt(int i) {
        if (i < 1289)
            return ((Integer) getObject(i)).intValue();
        return intSlots[i - 1289];
    }

    public static final boolean getBool(int i) {
        return getInt(i) != 0;
    }

    public static final void setBuffer(int i, StringBuffer sb) {
        setObject(i, SplashCanvas.releaseStringBuffer(sb));
    }

    public static final void setStringRef(int i, int j) {
        setObject(i, getString(j));
    }

    /**
     * From index 236 up this empties the slot; below 236 it removes the override and the loaded
     * default shows through.
     */
    public static final void clearSlot(int i) {
        if (i >= cache.length)
            slots[i] = null;
        else
            cache[i] = null;
    }

    public static final void setText(int i, String s) {
        setObject(i, s != null ? (Object) s : getString(901));
    }

    /**
     * Slot i holds the index of the slot to write, so the target is chosen at run time;
     * setIndirectInt works the same way.
     */
    public static final void setIndirectString(int i, String s) {
        setObject(getInt(i), s);
    }

    public static final void setInt(int i, int v) {
        if (i < 1289)
            setObject(i, AppController.boxInt(v));
        else
            intSlots[i - 1289] = v;
    }

    public static final void addToInt(int i, int delta) {
        setInt(i, getInt(i) + delta);
    }

    public static final void setIndirectInt(int i, int v) {
        setInt(getInt(i), v);
    }

    /**
     * High 32 bits go to slot i and low bits to i+1; for example 0x100000002L stores 1 and 2.
     */
    public static final void setLong(int i, long v) {
        setInt(i, (int) (v >>> 32));
        setInt(i + 1, (int) v);
    }

    /**
     * The low word is masked so it is not sign-extended: a stored -1 in i+1 adds 0xFFFFFFFF
     * instead of setting every high bit.
     */
    public static final long getLong(int i) {
        return ((long) getInt(i)) << 32 | (long) getInt(i + 1) & 0xffffffffL;
    }

    public static final void setBool(int i, boolean v) {
        setInt(i, v ? 1 : 0);
    }

    public static final boolean toggleBool(int i) {
        boolean v = !getBool(i);
        setBool(i, v);
        return v;
    }

    /**
     * Each byte of v becomes one character, low byte first, until the remaining bits are zero, so
     * at most four characters result; 0x4241 gives A then B.
     */
    public static final String unpackString(int v) {
        StringBuffer sb = SplashCanvas.acquireStringBuffer();
        while (v != 0) {
            sb.append((char) (v & 0xff)); // low byte first
            v >>>= 8;
        }
        return SplashCanvas.releaseStringBuffer(sb);
    }

    /**
     * Below 236 the value is kept in cache only when it differs from the loaded default; setting a
     * value equal to the default, or null over a non-null default, clears the override instead, so
     * saveAll never writes unchanged defaults.
     */
    public static final Object setObject(int i, Object obj) {
        if (i >= cache.length) {
            slots[i] = obj;
        } else {
            Object existing;
            if ((existing = slots[i]) == null && obj != null || existing != null && !existing.equals(obj))
                cache[i] = obj;
            else
                cache[i] = null;
        }
        return obj;
    }

    public static final Object getObject(int i) {
        Object obj;
        if (i < cache.length && (obj = cache[i]) != null)
            return obj;
        return slots[i];
    }

    public static final Midlet getMidlet() {
        return (Midlet) slots[1254];
    }

    public static final String getAppProperty(int i) {
        return getMidlet().getAppProperty(getString(i));
    }

    public static final void setRootObject(Object obj) {
        slots[1252] = obj;
    }

    /**
     * Subtracts getLineHeight(0) plus two when flag 71 is set; for example a bound of 200 and a
     * height of 14 leave 184.
     */
    public static final int getFreeSpace() {
        return getInt(1383) - (getBool(71) ? getInt(1315) + 2 : 0);
    }

    public static final void setBounds(int a, int b) {
        setInt(1382, a);
        setInt(1383, b);
    }

    /**
     * Entries start at slot 1156; getFont reads the font of entry 0.
     */
    public static final GraphicsContext getItem(int i) {
        return (GraphicsContext) slots[i + 1156];
    }

    /**
     * getCurrentGroup, getCurrentItem and getCurrentNode all read slot 1253 with different casts,
     * so the caller must know which type setCurrent stored last.
     */
    public static final Group getCurrentGroup() {
        return (Group) slots[1253];
    }

    public static final Item getCurrentItem() {
        return (Item) slots[1253];
    }

    public static final ContactEntry getCurrentNode() {
        return (ContactEntry) slots[1253];
    }

    public static final void setCurrent(Object obj) {
        setObject(1253, obj);
    }

    public static final Vector getVector(int i) {
        return (Vector) slots[i];
    }

    public static final Image getImage(int i) {
        return (Image) slots[i];
    }

    /**
     * getCurrentPage and getCurrentPanel share slot 1164 the same way.
     */
    public static final ContactListBase getCurrentPage() {
        return (ContactListBase) slots[1164];
    }

    public static final ContactList getCurrentPanel() {
        return (ContactList) slots[1164];
    }

    public static final void setCurrentPage(Object obj) {
        slots[1164] = obj;
    }

    /**
     * Reads every default in index order, then 3000 compact ints; if the stream ends or fails
     * early, the remaining slots keep null or zero.
     */
    private static void loadSlots(ByteBuffer s) {
        try {
            for (int i = 0; i < 1289; ++i)
                slots[i] = readValue(s, i);
            for (int i = 1289; i < 1289 + 3000; ++i)
                intSlots[i - 1289] = readCompactInt(s);
        } catch (Throwable t) {
            return;
        }
    }

    // Reads key/value overrides until the stream ends; unless slot 0 then holds 3096,
    // the overrides are dropped and all record stores are deleted.
    private static void resetStorage(ByteBuffer s) {
        try {
            do {
                Object k = readValue(s, 0);
                // Keys must be Integers within 0..235; a bad key throws and ends the loop just as
                // the end of the data does. Index 0 is passed, so strings always come back as
                // Strings.
                cache[((Integer) k).intValue()] = readValue(s, 0);
            } while (true);
        } catch (Throwable t) {
            try {
                try {
                    if (((Integer) cache[0]).intValue() != 3096)
                        throw new Throwable();
                } catch (Throwable t2) {
                    cache = new Object[236];
                    try {
                        String[] records = RecordStore.listRecordStores();
                        if (records != null)
                            for (int i = records.length - 1; i >= 0; i--) {
                                String name = records[i];
                                try {
                                    RecordStore.deleteRecordStore(name);
                                } catch (Throwable t3) {
                                }
                            }
                    } catch (Throwable t3) {
                    }
                }
            } finally {
                // Runs whether or not the stores were wiped, so slot 0 reads 3096 afterwards.
                setInt(0, 3096);
            }
        }
    }

    /**
     * The first byte selects the form: bit 7 marks a byte string whose length is bits 0..5 when
     * bit 6 is set, otherwise bits 0..4 plus the next byte; bit 6 alone is a 6-bit int; bit 5
     * alone is a 13-bit int; otherwise bits 0..2 count big-endian bytes that follow, so 0x0A 0x01
     * 0x2C reads as 300.
     */
    private static final Object readValue(ByteBuffer s, int i) {
        byte b = s.readByteSigned();
        if ((b & 0x80) != 0) {
            int len = (b & 0x40) != 0 ? (b & 0x3f) : ((b & 0x1f) << 8) + (s.readByteUnsigned());
            byte[] data = new byte[len];
            s.readBytes(data, 0, len);
            // Indices 237..898 keep the raw bytes for getString to convert later; other indices
            // are converted now and the byte array goes back to the pool.
            if (i > cache.length && i < 899) return data;
            StringBuffer sb = SplashCanvas.acquireStringBuffer();
            int k = 0;
            for (int n = data.length; k < n; ++k)
                sb.append(ArrayUtil.toChar(data[k]));
            SplashCanvas.releaseBuffer(data);
            String s2 = SplashCanvas.releaseStringBuffer(sb);
            if (nullMarker.equals(s2)) return null;
            return s2;
        }
        if ((b & 0x40) != 0) return AppController.boxInt(b & 0x3f);
        if ((b & 0x20) != 0) return AppController.boxInt(((b & 0x1f) << 8) + (s.readByteUnsigned()));
        int v = 0;
        int k = b & 7;
        for (int m = 0; m < k; ++m) {
            v = v << 8 | (s.readByteSigned() & 0xff);
        }
        return AppController.boxInt(v);
    }

    /**
     * Writes each non-null override as key then value: strings of length 1..63 get the one-byte
     * header 0xC0|len, others, including the empty string, a two-byte header with bit 15 set;
     * every other override must be an Integer. Any failure abandons the save silently.
     */
    public static void saveAll() {
        try {
            ByteBuffer s = new ByteBuffer();
            for (int i = 0; i < 236; ++i) {
                Object o;
                if ((o = cache[i]) != null) {
                    writeValue(s, i);
                    if (o instanceof String) {
                        String text = (String) o;
                        int len = text.length();
                        byte[] data = new byte[len];
                        for (int j = 0; j < len; j++)
                            data[j] = ArrayUtil.toByte(text.charAt(j));
                        if (len > 0 && len < 64)
                            s.writeByte(len | 0xc0);
                        else
                            s.writeShort(len | 0x8000);
                        s.writeBytes(data);
                    } else {
                        writeValue(s, ((Integer) o).intValue());
                    }
                }
            }
            AppController.writeRecordStore(unpackString(1164404323), s);
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Values 0..63 fit in the single byte 0x40|v. Otherwise the int is split into four bytes from
     * the top, leading zero bytes are dropped and 8|count goes first; 300 gives 0x0A 0x01 0x2C,
     * and a negative value keeps all four bytes behind 0x0C.
     */
    private static final void writeValue(ByteBuffer s, int v) {
        if (v >= 0 && v <= 63) {
            s.writeByte(v | 0x40);
            return;
        }
        ByteBuffer tmp = new ByteBuffer();
        int[] bytes = new int[8];
        int shift = 24;
        int leadingZeros = -1;
        for (int i = 0; i < 4; ++i) {
            bytes[i] = v >> shift & 0xff;
            shift -= 8;
            if (leadingZeros == -1 && bytes[i] != 0)
                leadingZeros = i;
        }
        if (leadingZeros < 0) leadingZeros = 3;
        int i = leadingZeros;
        for (int n = 4; i < n; ++i)
            tmp.writeByte(bytes[i]);
        byte[] packed = tmp.toByteArray();
        int len = packed.length;
        s.writeByte(8 | len);
        s.writeBytes(packed);
    }

    /**
     * Reuses the shared Date and Calendar from slots 1256 and 1255, so the returned Calendar is
     * overwritten by the next call; the time is the long in 1384 minus the offset init stored in
     * 1386.
     */
    public static final Calendar getCalendar() {
        Calendar cal = (Calendar) slots[1255];
        Date d = (Date) slots[1256];
        d.setTime(getLong(1384) - getLong(1386));
        cal.setTime(d);
        return cal;
    }

    public static final int getLineHeight(int i) {
        return getInt(i + 1315);
    }

    public static final GraphicsContext getSubItem(int i) {
        return (GraphicsContext) slots[i + 1243];
    }

    /**
     * Packs YEAR, zero-based MONTH and DAY_OF_MONTH as year<<16 plus month<<8 plus day; month and
     * day fit in eight bits, so a larger stamp is a later date.
     */
    public static final int getDateStamp() {
        Calendar cal = getCalendar();
        return (cal.get(1) << 16) + (cal.get(2) << 8) + cal.get(5);
    }

    /**
     * Same integer forms as readValue without the string form; the 13-bit case is tested last but
     * decodes the same way.
     */
    private static int readCompactInt(ByteBuffer s) {
        int b = s.readByteSigned() & 0xff;
        if ((b & 0x40) != 0) {
            return b & 0x3f;
        }
        if ((b & 0x20) == 0) {
            int v = 0;
            int len = b & 7;
            for (int i = 0; i < len; i++) {
                v = v << 8 | (s.readByteSigned() & 0xff);
            }
            return v;
        }
        return ((b & 0x1f) << 8) + (s.readByteSigned() & 0xff);
    }

    public static final Font getFont() {
        return ((GraphicsContext) slots[1156]).font;
    }
}
