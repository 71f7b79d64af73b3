package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The structured replies of the web-mail API: JSON text read into a tree of Hashtable (objects,
 * keyed by name), Vector (arrays), String, Integer/Long (numbers) and Boolean; a JSON null is left
 * out. A reply is the array [status, message, result]; status 200 means success. Also the
 * text encoders for requests and links, and the request envelopes parked in slot 1154.
 */
public final class Props {

    /** Parses a UTF-8 JSON body. Throws on bad text. */
    public static final Object parse(ByteBuffer body) throws Exception {
        String text = new String(body.toByteArray(), "UTF-8");
        int[] pos = new int[1];
        Object value = parseValue(text, pos);
        skipSpace(text, pos);
        if (pos[0] != text.length()) throw new IllegalArgumentException();
        return value;
    }

    private static void skipSpace(String s, int[] pos) {
        int i = pos[0], n = s.length();
        while (i < n && s.charAt(i) <= ' ') ++i;
        pos[0] = i;
    }

    private static Object parseValue(String s, int[] pos) {
        skipSpace(s, pos);
        char c = s.charAt(pos[0]);
        if (c == '{') {
            Hashtable object = new Hashtable();
            ++pos[0];
            skipSpace(s, pos);
            if (s.charAt(pos[0]) == '}') { ++pos[0]; return object; }
            while (true) {
                skipSpace(s, pos);
                String key = parseString(s, pos);
                skipSpace(s, pos);
                if (s.charAt(pos[0]++) != ':') throw new IllegalArgumentException();
                Object value = parseValue(s, pos);
                if (value != null) object.put(key, value);
                skipSpace(s, pos);
                c = s.charAt(pos[0]++);
                if (c == '}') return object;
                if (c != ',') throw new IllegalArgumentException();
            }
        }
        if (c == '[') {
            Vector array = new Vector();
            ++pos[0];
            skipSpace(s, pos);
            if (s.charAt(pos[0]) == ']') { ++pos[0]; return array; }
            while (true) {
                array.addElement(parseValue(s, pos));
                skipSpace(s, pos);
                c = s.charAt(pos[0]++);
                if (c == ']') return array;
                if (c != ',') throw new IllegalArgumentException();
            }
        }
        if (c == '"') return parseString(s, pos);
        if (s.startsWith("true", pos[0])) { pos[0] += 4; return Boolean.TRUE; }
        if (s.startsWith("false", pos[0])) { pos[0] += 5; return Boolean.FALSE; }
        if (s.startsWith("null", pos[0])) { pos[0] += 4; return null; }
        // A number: an integer becomes Integer or Long, anything else stays text.
        int start = pos[0], n = s.length();
        boolean integral = true;
        while (pos[0] < n && "+-0123456789.eE".indexOf(c = s.charAt(pos[0])) >= 0) {
            if (c == '.' || c == 'e' || c == 'E') integral = false;
            ++pos[0];
        }
        if (pos[0] == start) throw new IllegalArgumentException();
        String number = s.substring(start, pos[0]);
        if (!integral) return number;
        long v = Long.parseLong(number);
        return v == (int) v ? (Object) new Integer((int) v) : new Long(v);
    }

    private static String parseString(String s, int[] pos) {
        if (s.charAt(pos[0]++) != '"') throw new IllegalArgumentException();
        StringBuffer sb = SplashCanvas.acquireStringBuffer();
        char c;
        while ((c = s.charAt(pos[0]++)) != '"') {
            if (c == '\\') {
                switch (c = s.charAt(pos[0]++)) {
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'u': c = (char) Integer.parseInt(s.substring(pos[0], pos[0] += 4), 16); break;
                    default: break;
                }
            }
            sb.append(c);
        }
        return SplashCanvas.releaseStringBuffer(sb);
    }

    /** A reply is accepted when it is [200, message, result]. */
    public static final boolean validate(Object response) {
        return response instanceof Vector && ((Vector) response).size() >= 3 && toInt(((Vector) response).elementAt(0)) == 200;
    }

    /** Element i of an array value, or null. */
    public static final Object unwrap(Object list, int i) {
        if (!(list instanceof Vector) || i < 0 || i >= ((Vector) list).size()) return null;
        return ((Vector) list).elementAt(i);
    }

    public static final Object getAt(Object list, int i) {
        return ((Vector) list).elementAt(i);
    }

    /** Field named by slot key of an object value, or null. */
    public static final Object get(Object record, int key) {
        return get(record, SlotStore.getString(key));
    }

    private static Object get(Object record, String key) {
        return record instanceof Hashtable && key != null ? ((Hashtable) record).get(key) : null;
    }

    public static final String getString(Object record, int key) {
        return getString(record, SlotStore.getString(key));
    }

    /** A field as text (numbers in decimal), or null when it is absent. */
    public static final String getString(Object record, String key) {
        Object value = get(record, key);
        return value == null ? null : value.toString();
    }

    public static final int getInt(Object record, int key) {
        return getInt(record, SlotStore.getString(key));
    }

    /** A field as a number; 0 when it is absent or not a number. */
    public static final int getInt(Object record, String key) {
        return toInt(get(record, key));
    }

    private static int toInt(Object value) {
        if (value instanceof Integer) return ((Integer) value).intValue();
        if (value instanceof Long) return (int) ((Long) value).longValue();
        if (value instanceof Boolean) return ((Boolean) value).booleanValue() ? 1 : 0;
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (Throwable t) {
            return 0;
        }
    }

    /** An array field; an empty array when it is absent. */
    public static final Vector getArray(Object record, String key) {
        Object value = get(record, key);
        return value instanceof Vector ? (Vector) value : new Vector();
    }

    public static final void put(Hashtable record, int key, Object value) {
        if (value != null) record.put(SlotStore.getString(key), value);
    }

    public static final void add(Vector list, Object value) {
        list.addElement(value);
    }

    /** The JSON text of a tree. */
    public static final String serialize(Object value) {
        StringBuffer sb = SplashCanvas.acquireStringBuffer();
        write(sb, value);
        return SplashCanvas.releaseStringBuffer(sb);
    }

    private static void write(StringBuffer sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Hashtable) {
            Hashtable object = (Hashtable) value;
            sb.append('{');
            for (Enumeration e = object.keys(); e.hasMoreElements(); ) {
                Object key = e.nextElement();
                writeString(sb, key.toString());
                sb.append(':');
                write(sb, object.get(key));
                if (e.hasMoreElements()) sb.append(',');
            }
            sb.append('}');
        } else if (value instanceof Vector) {
            Vector array = (Vector) value;
            sb.append('[');
            for (int i = 0, n = array.size(); i < n; ++i) {
                if (i > 0) sb.append(',');
                write(sb, array.elementAt(i));
            }
            sb.append(']');
        } else if (value instanceof Integer || value instanceof Long || value instanceof Boolean) {
            sb.append(value.toString());
        } else {
            writeString(sb, value.toString());
        }
    }

    private static void writeString(StringBuffer sb, String s) {
        sb.append('"');
        for (int i = 0, n = s.length(); i < n; ++i) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < ' ') {
                String hex = Integer.toHexString(c + 0x10000);
                sb.append('\\').append('u').append(hex.substring(1));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    /** URL-encodes the text of a value: UTF-8, %XX for every byte but letters, digits and -_.~ */
    public static final String encode(Object value) {
        StringBuffer sb = SplashCanvas.acquireStringBuffer();
        byte[] bytes;
        try {
            bytes = String.valueOf(value).getBytes("UTF-8");
        } catch (Throwable t) {
            bytes = String.valueOf(value).getBytes();
        }
        for (int i = 0; i < bytes.length; ++i) {
            int b = bytes[i] & 255;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_' || b == '.' || b == '~') {
                sb.append((char) b);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return SplashCanvas.releaseStringBuffer(sb);
    }

    /**
     * One encoding pass for a link: bytes are first Base64-encoded (ByteBuffer.bytesToBase64),
     * then every character of text slot from is replaced by the character at the same place in
     * text slot to (dropped when to is shorter).
     */
    public static final String wrap(Object data, int from, int to) {
        String text = data instanceof byte[] ? new ByteBuffer().writeBytes((byte[]) data).bytesToBase64() : (String) data;
        String source = SlotStore.getStringOrDefault(from), target = SlotStore.getStringOrDefault(to);
        StringBuffer sb = SplashCanvas.acquireStringBuffer();
        for (int i = 0, n = text.length(); i < n; ++i) {
            char c = text.charAt(i);
            int k = source.indexOf(c);
            if (k < 0) sb.append(c);
            else if (k < target.length()) sb.append(target.charAt(k));
        }
        return SplashCanvas.releaseStringBuffer(sb);
    }

    /** A web-mail API request: the method name and the request body. */
    public static final Object[] build(String method, StringBuffer body) {
        return new Object[]{method, SplashCanvas.releaseStringBuffer(body)};
    }

    /**
     * Parks a request: the envelope {request, account, result}, laid out like the other slot-1154
     * requests (NetworkTask mode 1: {url, session, result}), is worked off by NetworkTask mode 5
     * (handle), which fills in the result (a Zone.makeResponse / Zone.error* array). The account
     * is the current MRIM session, whose mailbox the request is for.
     */
    public static final Object[] post(Object[] request) {
        Object[] envelope = new Object[]{request, SlotStore.getCurrentPage(), null};
        new NetworkTask(5, envelope);
        return envelope;
    }

    /** The result of a parked request, null while it runs. */
    public static final Object[] result(Object[] envelope) {
        return (Object[]) envelope[2];
    }

    /**
     * NetworkTask mode 5: sends the request of an envelope (its method and URL) with the login
     * and password of its account in an HTTP Basic header (texts 456, 457), and stores the
     * result in it: the status and body (empty unless 200), or the connection error.
     */
    public static final void handle(Object[] envelope) {
        Object[] request = (Object[]) envelope[0];
        ContactListBase account = (ContactListBase) envelope[1];
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open((String) request[1]);
            connection.setRequestMethod((String) request[0]);
            connection.setRequestProperty(SlotStore.getString(456), SlotStore.getString(457) + new ByteBuffer()
                    .writeBytes((account.login + ':' + account.password).getBytes("UTF-8")).bytesToBase64());
            MenuEntry.onConnected();
            int status = connection.getResponseCode();
            envelope[2] = Zone.makeResponse(status, ArrayUtil.orEmpty(connection.getResponseMessage()),
                    status == 200 ? new ByteBuffer(connection) : new ByteBuffer());
        } catch (Throwable t) {
            envelope[2] = Zone.errorConnect(t);
        } finally {
            ArrayUtil.close(connection);
        }
    }
}
