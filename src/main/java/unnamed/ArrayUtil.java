package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.rms.RecordStore;

/**
 * String, number and collection helpers. Texts of the table resource and the 8-bit texts of the
 * protocols use the windows-1251 code page (toChar/toByte).
 */
public abstract class ArrayUtil {

  /** windows-1251 bytes 0x80..0xBF; 0xC0..0xFF are U+0410..U+044F. */
  private static final String CP1251 =
      "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F"
    + "\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u0098\u2122\u0459\u203A\u045A\u045C\u045B\u045F"
    + "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407"
    + "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";

  public static final char toChar(byte b) {
    int i = b & 0xff;
    if (i < 0x80) return (char) i;
    if (i >= 0xc0) return (char) (i - 0xc0 + 0x410);
    return CP1251.charAt(i - 0x80);
  }

  /** Characters outside the code page become '?'. */
  public static final byte toByte(char c) {
    if (c < 0x80) return (byte) c;
    if (c >= 0x410 && c <= 0x44f) return (byte) (c - 0x410 + 0xc0);
    int i = CP1251.indexOf(c);
    return (byte) (i >= 0 ? i + 0x80 : '?');
  }

  /** Splits on one char into a pooled Vector (release it with releaseVector); empty fields stay. */
  public static final Vector split(String s, char c) {
    Vector v = SplashCanvas.acquireVector();
    if (s != null) {
      int from = 0, at;
      while ((at = s.indexOf(c, from)) >= 0) {
        v.addElement(s.substring(from, at));
        from = at + 1;
      }
      v.addElement(s.substring(from));
    }
    return v;
  }

  /** The NUL-separated list held by a text slot. */
  public static final Vector loadList(int slot) {
    return split(SlotStore.getString(slot), '\0');
  }

  /** Joins with ',' (the inverse of split(names, ',')). */
  public static final String join(String[] list) {
    StringBuffer sb = SplashCanvas.acquireStringBuffer();
    for (int i = 0; i < list.length; i++) {
      if (i > 0) sb.append(',');
      sb.append(list[i]);
    }
    return SplashCanvas.releaseStringBuffer(sb);
  }

  /** Integer.parseInt of the trimmed text of o; throws on bad input (callers catch). */
  public static final int toInt(Object o) {
    return Integer.parseInt(String.valueOf(o).trim());
  }

  /** s as an int within [min, max]; def when null, unparsable or out of range. */
  public static final int parseIndex(String s, int min, int max, int def) {
    try {
      int v = Integer.parseInt(s.trim());
      return v < min || v > max ? def : v;
    } catch (Throwable t) {
      return def;
    }
  }

  public static final String orEmpty(String s) {
    return s != null ? s : SlotStore.getString(901);
  }

  /** a if it is not empty, else b. */
  public static final String coalesce(String a, String b) {
    return a != null && a.length() > 0 ? a : b;
  }

  /** Left-pads value with '0' to width digits. */
  public static final String pad(int value, int width) {
    StringBuffer sb = SplashCanvas.acquireStringBuffer().append(value);
    while (sb.length() < width) sb.insert(0, '0');
    return SplashCanvas.releaseStringBuffer(sb);
  }

  public static final String twoDigits(int value) {
    return pad(value, 2);
  }

  /** s contains the text of a slot. */
  public static final boolean hasCode(String s, int slot) {
    return s != null && s.indexOf(SlotStore.getString(slot)) >= 0;
  }

  /** Trimmed text of o; null gives the empty text. */
  public static final String trim(Object o) {
    return o != null ? o.toString().trim() : SlotStore.getString(901);
  }

  /** Text read from the server, trimmed; null stays null. */
  public static final String cleanText(String s) {
    return s != null ? s.trim() : null;
  }

  /**
   * A label before its value in a row (edit fields, choices, the reference field of an info view):
   * trimmed, then a space, as ScreenStack.buildFromSpec writes the label of a field row.
   */
  public static final String normalize(String s) {
    return SplashCanvas.releaseStringBuffer(SplashCanvas.acquireStringBuffer().append(trim(s)).append(' '));
  }

  /** An address or name list: trimmed and lower-cased; null stays null. */
  public static final String normalizeAddress(String s) {
    return s != null ? s.trim().toLowerCase() : null;
  }

  /**
   * Cleans a recipient list ({address, name} pairs) in place before a reply: addresses are
   * trimmed and lower-cased, and a repeated address is dropped.
   */
  public static final void normalizeList(Vector pairs) {
    for (int i = 0; i < pairs.size(); i++) {
      String[] pair = (String[]) pairs.elementAt(i);
      pair[0] = normalizeAddress(pair[0]);
      for (int j = 0; j < i; j++) {
        if (pair[0] != null && pair[0].equals(((String[]) pairs.elementAt(j))[0])) {
          pairs.removeElementAt(i--);
          break;
        }
      }
    }
  }

  /** Key that labels and contacts are sorted and searched by: the lower-cased label. */
  public static final String toSearchKey(String s) {
    return s != null ? s.toLowerCase() : SlotStore.getString(901);
  }

  /** A text shown in place of a password: one '*' per char. */
  public static final String maskPassword(String s) {
    StringBuffer sb = SplashCanvas.acquireStringBuffer();
    for (int i = s.length(); i > 0; i--) sb.append('*');
    return SplashCanvas.releaseStringBuffer(sb);
  }

  /** The body taken into a reply or forward, as it is; null gives the empty text. */
  public static final String escape(String s) {
    return orEmpty(s);
  }

  /** A byte count for the statistics screen: bytes below 1024, otherwise K with one decimal. */
  public static final String format(int bytes) {
    StringBuffer sb = SplashCanvas.acquireStringBuffer();
    if (bytes < 1024) {
      sb.append(bytes);
    } else {
      int tenths = (int) (((long) bytes * 10 + 512) / 1024);
      sb.append(tenths / 10).append('.').append(tenths % 10).append('K');
    }
    return SplashCanvas.releaseStringBuffer(sb);
  }

  /** toString of the buffer, which is then emptied but not returned to the pool. */
  public static final String takeString(StringBuffer sb) {
    String s = sb.toString();
    sb.setLength(0);
    return s;
  }

  public static final String[] pair(String a, String b) {
    return new String[] { a, b };
  }

  public static final int min(int a, int b) {
    return a < b ? a : b;
  }

  public static final int max(int a, int b) {
    return a > b ? a : b;
  }

  public static final int abs(int a) {
    return a < 0 ? -a : a;
  }

  public static final void swap(Vector v, int i, int j) {
    Object o = v.elementAt(i);
    v.setElementAt(v.elementAt(j), i);
    v.setElementAt(o, j);
  }

  public static final boolean regionEquals(byte[] a, int ao, byte[] b, int bo, int len) {
    if (ao < 0 || bo < 0 || ao + len > a.length || bo + len > b.length) return false;
    for (int i = 0; i < len; i++)
      if (a[ao + i] != b[bo + i]) return false;
    return true;
  }

  /** A random int from the Random of slot 1259. */
  public static final int nextSeed() {
    return ((Random) SlotStore.getObject(1259)).nextInt();
  }

  /** Closes a record store, connection or stream; null and failures are ignored. */
  public static final void close(Object o) {
    try {
      if (o instanceof RecordStore) ((RecordStore) o).closeRecordStore();
      else if (o instanceof Connection) ((Connection) o).close();
      else if (o instanceof InputStream) ((InputStream) o).close();
      else if (o instanceof OutputStream) ((OutputStream) o).close();
    } catch (Throwable t) {
    }
  }
}
