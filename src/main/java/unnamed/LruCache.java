/*
 * Keeps a size-bounded key/value cache whose keys sit in a Vector in most-recent-first order, next
 * to a Hashtable holding the values; put evicts the last key when the cache is full and get moves
 * a found key to the front. The static helpers share state through numbered SlotStore slots rather
 * than fields. One group builds a single TextBox kept in slot 1142 and tracks its two commands in
 * slots 1143 and 1144. Another parses offline and live message packets and routes them to a
 * ContactList. Others read and write Page lists as text lines or base64 records, run the deferred
 * action that saveState records once checkPending has a response, and match queued ContactList
 * actions to a response by request id.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class LruCache {
    /**
     * Number of keys held; put, remove and evictOldest keep it equal to the length of order.
     */
    private int size;
    /**
     * Put evicts once size reaches this value; with capacity 0 the first new key still goes in
     * because order is empty, and each later new key evicts it, so at most one key is held.
     */
    private int capacity;
    private Hashtable map = new Hashtable();
    /**
     * Keys only; index 0 is the most recently put or read key and the last element is the next
     * eviction victim.
     */
    private Vector order = new Vector();
    /**
     * Get increments hits when a value is found and misses otherwise.
     */
    private long hits;
    private long misses;

    /**
     * Default capacity is 27 entries.
     */
    public LruCache() { this.capacity = 27; }

    public LruCache(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Removing the key and then inserting it at index 0 takes time linear in the number of keys; a
     * key not yet in order is simply inserted.
     */
    private final void moveToFront(Object key) {
        this.order.removeElement(key);
        this.order.insertElementAt(key, 0);
    }

    /**
     * Eviction happens only for a key not already present, so replacing a value at full capacity
     * keeps every other entry. Example with capacity 2 and order [B, A]: put(C) drops A and leaves
     * [C, B].
     */
    public final synchronized void put(Object key, Object value, int flags) {
        if (this.size >= this.capacity && !this.order.isEmpty() && !this.map.containsKey(key)) {
            Object victim = this.order.lastElement();
            this.order.removeElement(victim);
            this.map.remove(victim);
            this.size--;
        }
        // A new key raises size; an existing key gets its new value and moves to the front without
        // changing size.
        if (!this.map.containsKey(key)) {
            this.map.put(key, value);
            this.order.insertElementAt(key, 0);
            this.size++;
        } else {
            this.map.put(key, value);
            moveToFront(key);
        }
    }

    /**
     * Hashtable stores no null values, so a null result means the key is absent; a hit also
     * reorders the key, so reads affect which key is evicted next.
     */
    public final synchronized Object get(Object key) {
        Object result = this.map.get(key);
        if (result != null) {
            this.hits++;
            moveToFront(key);
        } else {
            this.misses++;
        }
        return result;
    }

    public final synchronized void remove(Object key) {
        // Membership is checked in order rather than in map, and size drops only when the key was
        // present, so removing an absent key changes nothing.
        if (this.order.contains(key)) {
            this.order.removeElement(key);
            this.map.remove(key);
            this.size--;
        }
    }

    public final synchronized boolean containsKey(Object key) {
        return this.map.containsKey(key);
    }

    /**
     * Returns the value of the least recently used key, or null when empty; the nested remove call
     * takes the same monitor again, which Java's reentrant locks allow.
     */
    public final synchronized Object evictOldest(boolean unused) {
        if (this.order.isEmpty()) {
            return null;
        }
        Object oldest = this.order.lastElement();
        Object value = this.map.get(oldest);
        remove(oldest);
        return value;
    }

    public final synchronized Enumeration keys() {
        // The enumeration walks the live order Vector rather than a copy, so puts and gets made
        // while it is in use reorder what it yields.
        return this.order.elements();
    }

    /** Shows the shared text box with an OK command and a cancel command. */
    public static final void showTextBox(String title, String initText,
                                          int maxSize, int constraints,
                                          String inputMode, int okId,
                                          int cancelId, CommandListener listener) {
        // Reuse of the box in slot 1142 is tried only when flag 1394 is set; throwing here, or any
        // failure while reconfiguring the box (such as an empty slot), falls through to building a
        // new TextBox.
        try {
            if (!SlotStore.getBool(1394)) throw new Throwable();
            TextBox t = textBox();
            // Title, text and listener are reset to the slot 901 string and null before the new
            // constraints, title and text go in, so nothing from the previous showing carries
            // over.
            t.setTitle(SlotStore.getString(901));
            t.setString(SlotStore.getString(901));
            t.setCommandListener(null);
            t.setConstraints(constraints);
            t.setTitle(title);
            // Text longer than maxSize is cut to its first maxSize characters; for example 10
            // characters with maxSize 8 keeps the first 8.
            if (initText != null)
                t.setString(initText.length() <= maxSize ? initText
                            : initText.substring(0, maxSize));
            t.setMaxSize(maxSize);
            t.setInitialInputMode(null);
        } catch (Throwable e) {
            // The same cut is needed here because the TextBox constructor rejects initial text
            // longer than maxSize with an IllegalArgumentException.
            if (initText != null && initText.length() > maxSize) initText = initText.substring(0, maxSize);
            // Storing the new box in slot 1142 makes it the one every later textBox call returns.
            SlotStore.setObject(1142, new TextBox(title, initText, maxSize, constraints));
        }
        // Removes the commands left from an earlier showing, so the box ends up with one primary
        // and one secondary command.
        clearPrimaryCommand();
        clearSecondaryCommand();
        // Failures while setting the input mode are ignored, so the box is still shown with its
        // commands.
        try {
            TextBox t = textBox();
            // When inputMode matches the slot 323 string, the setting in slot 74 chooses the mode:
            // 1 uses slot 325 and 2 uses slot 324, and any other value sets no mode here.
            if (SlotStore.getString(323).equals(inputMode)) {
                int modeSetting = SlotStore.getInt(74);
                if (modeSetting == 1) t.setInitialInputMode(SlotStore.getString(325));
                else if (modeSetting == 2) t.setInitialInputMode(SlotStore.getString(324));
            } else {
                t.setInitialInputMode(inputMode);
            }
        } catch (Throwable e) {}
        // Records okId in slot 1309.
        SlotStore.setInt(1309, okId);
        // Flag 65 makes the primary command Command.BACK (2) or Command.OK (4);
        // addSecondaryCommand picks the opposite type, so the two commands swap roles together.
        Command primary = new Command(SlotStore.getString(okId),
                SlotStore.getBool(65) ? 2 : 4, 0);
        clearPrimaryCommand();
        textBox().addCommand(primary);
        SlotStore.setObject(1143, primary);
        addSecondaryCommand(cancelId);
        textBox().setCommandListener(listener);
        // The box is handed to SlotStore.setRootObject only after its commands and listener are
        // attached.
        SlotStore.setRootObject(textBox());
    }

    public static final String getInputText() {
        try {
            // With no box in slot 1142 the call fails and the slot 901 string is returned instead.
            return textBox().getString();
        } catch (Throwable e) {
            return SlotStore.getString(901);
        }
    }

    public static final void refreshInputMode(int expectedCmdId, int newCancelId) {
        // Slot 1310 holds the id of the last secondary command, so the command is replaced only
        // when that id is still expectedCmdId.
        if (SlotStore.getInt(1310) == expectedCmdId) {
            addSecondaryCommand(newCancelId);
            SlotStore.setRootObject(textBox());
        }
    }

    private static final TextBox textBox() {
        // Returns null when slot 1142 is empty, which makes callers that use the result throw.
        return (TextBox) SlotStore.getObject(1142);
    }

    private static final void clearPrimaryCommand() {
        Command c = (Command) SlotStore.getObject(1143);
        // The slot is cleared after the removal, so a second call does nothing.
        if (null != c) textBox().removeCommand(c);
        SlotStore.clearSlot(1143);
    }

    private static final void clearSecondaryCommand() {
        Command c = (Command) SlotStore.getObject(1144);
        if (null != c) textBox().removeCommand(c);
        SlotStore.clearSlot(1144);
    }

    private static final void addSecondaryCommand(int idSlot) {
        // Slot 1310 keeps this id for the check in refreshInputMode.
        SlotStore.setInt(1310, idSlot);
        Command c = new Command(SlotStore.getString(idSlot),
                SlotStore.getBool(65) ? 4 : 2, 1);
        // Removing the previous secondary command first keeps a single one on the box.
        clearSecondaryCommand();
        textBox().addCommand(c);
        SlotStore.setObject(1144, c);
    }

    public static final void handleOfflineMessage(ContactList cl, ByteBuffer packet) {
        // The two leading ints are sent back in a 4126 packet before any parsing, so the reply
        // goes out even when the rest of the message fails to parse and is dropped by the catch
        // below.
        int flags = packet.readInt();
        int status = packet.readInt();
        cl.send(Codec.createPacket(cl, 4126,
                new ByteBuffer().writeInt(flags).writeInt(status)));
        try {
            Hashtable headers = new Hashtable();
            String text = packet.readLatin1String();
            StringBuffer noCr = SplashCanvas.acquireStringBuffer();
            int textLen = text.length();
            // Carriage returns are removed so that each header line ends at a plain newline.
            for (int k = 0; k < textLen; k++) {
                char c = text.charAt(k);
                if (c != '\r') noCr.append(c);
            }
            String raw = SplashCanvas.releaseStringBuffer(noCr);
            int len = raw.length();
            int i = 0;
            String curHeader = null;
            StringBuffer curBuf = SplashCanvas.acquireStringBuffer();
            int state = 0; // 0=name, 1=value
            // Header lines have the form name:value; the i++ after a colon skips the character
            // that follows it, so "From: x" gives name "From" and value "x". A newline seen while
            // the name buffer is empty ends the headers, and i is left on that newline, so the
            // body substring starts there.
            for (; i < len; i++) {
                char c = raw.charAt(i);
                if (state == 0) {
                    if (c == '\n' && curBuf.length() == 0) break;
                    if (c == ':') { curHeader = ArrayUtil.takeString(curBuf); state = 1; i++; }
                    else curBuf.append(c);
                } else {
                    if (c == '\n') { headers.put(curHeader, ArrayUtil.takeString(curBuf)); state = 0; }
                    else curBuf.append(c);
                }
            }
            SplashCanvas.releaseStringBuffer(curBuf);
            // The flags header is read as hex, so "88" gives 136, which sets bits 128 and 8. A
            // missing header makes parseInt throw a NumberFormatException, and the catch drops the
            // message.
            int messageFlags = Integer.parseInt((String) headers.get(SlotStore.getString(754)), 16);
            long timestamp = parseHeaderDate((String) headers.get(SlotStore.getString(753)));
            String body;
            int decode;
            // With bit 128 clear the body follows the headers; it is base64-decoded from UTF-16LE
            // only when neither bit 8 nor bit 0x200000 is set, and otherwise kept as text with
            // decode 0.
            if ((messageFlags & 128) == 0) {
                body = raw.substring(i);
                if ((messageFlags & 0x200008) == 0) {
                    body = AppController.decodeBase64(body).readRemainingUtf16Le();
                    decode = 1;
                } else {
                    decode = 0;
                }
            } else {
                // With bit 128 set the body is the base64 text between the slot 755 and slot 756
                // markers, starting eight characters past where the first marker begins.
                int bodyStart = raw.indexOf(SlotStore.getString(755));
                int bodyEnd = raw.indexOf(SlotStore.getString(756), bodyStart);
                body = AppController.decodeBase64(raw.substring(bodyStart + 8, bodyEnd)).readRemainingUtf16Le();
                decode = 1;
            }
            // Bit 4 is forced on so handleIncomingMessage skips its 4113 packet. The leading 0 is read
            // there as flags.
            handleIncomingMessage(cl, new ByteBuffer().writeInt(0).writeInt(messageFlags | 4)
                    .writeAscii((String) headers.get(SlotStore.getString(1102)))
                    .writeString(body, decode), timestamp);
        } catch (Throwable e) {}
    }

    /**
     * Reads the day, month name, year and hh:mm:ss time from the second to fifth space-separated
     * tokens; the month number is the position of that token in the slot 757 string divided by
     * three. Any failure returns 0.
     */
    private static final long parseHeaderDate(String s) {
        try {
            Vector parts = ArrayUtil.split(s, ' ');
            int day = ArrayUtil.toInt(parts.elementAt(1));
            int monthIdx = SlotStore.getString(757).indexOf((String) parts.elementAt(2)) / 3;
            int year = ArrayUtil.toInt(parts.elementAt(3));
            String time = (String) parts.elementAt(4);
            SplashCanvas.releaseVector(parts);
            parts = ArrayUtil.split(time, ':');
            int hours = ArrayUtil.toInt(parts.elementAt(0));
            int minutes = ArrayUtil.toInt(parts.elementAt(1));
            ArrayUtil.toInt(parts.elementAt(2));
            SplashCanvas.releaseVector(parts);
            int febDays = year % 4 == 0 && year != 2000 ? 29 : 28;
            // (year - 1968) / 4 counts leap days up to and including the current year, and 28 -
            // febDays takes the current year's extra day back out. For 1971 and day 1 this gives
            // 365 + 0 + 1 + 0 = 366.
            int totalDays = (year - 1970) * 365 + (year - 1968) / 4 + day + 28 - febDays;
            if (year >= 2000) totalDays--;
            byte[] months = SlotStore.getBytes(794);
            // Whole months before the given one are added from the slot 794 table, and February (m
            // == 1) uses febDays instead of its table entry.
            for (int m = 0; m < monthIdx - 1; m++)
                totalDays += m == 1 ? (byte) febDays : months[m];
            // Converts to milliseconds: days times 86400 plus hours times 3600 plus minutes times
            // 60, all multiplied by 1000.
            return 1000L * (86400L * totalDays + hours * 3600 + minutes * 60);
        } catch (Throwable e) {
            return 0L;
        }
    }

    public static final void addBounded(Vector vec, Page entry, int unused, int maxSize) {
        // A null entry is ignored, and an entry already present by equality or by name is not
        // added again or moved.
        if (entry == null) return;
        if (!vec.contains(entry)
                && (null != findByName(vec, entry.name)) == false) {
            // A maxSize of 0 or less means no bound; otherwise the last element is dropped first,
            // so [A, B, C] with maxSize 3 becomes [D, A, B] when D is added.
            if (maxSize > 0 && vec.size() >= maxSize) vec.removeElementAt(vec.size() - 1);
            vec.insertElementAt(entry, 0);
        }
    }

    private static Page findByName(Vector vec, String name) {
        // Searches from the end and returns the first Page whose name equals the given one; a null
        // name or a non-Page element throws, is caught, and counts as not found.
        try {
            for (int i = vec.size() - 1; i >= 0; i--) {
                Page e = (Page) vec.elementAt(i);
                if (name.equals(e.name)) return e;
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Each line has the form name|a|b|c. A line that fails to parse ends the loop, and the entries
     * already read are still returned, untrimmed.
     */
    public static final Vector parseEntries(String data) {
        Vector result = SplashCanvas.acquireVector();
        try {
            StringBuffer buf = SplashCanvas.acquireStringBuffer();
            int len = data == null ? 0 : data.length();
            for (int ci = 0; ci < len; ci++) {
                char c = data.charAt(ci);
                // Newlines become carriage returns so either separator splits lines. The carriage
                // return of a CRLF pair is dropped, so the pair splits once.
                if (c == '\r' && ci + 1 < len && data.charAt(ci + 1) == '\n') continue;
                buf.append(c == '\n' ? '\r' : c);
            }
            String normalized = SplashCanvas.releaseStringBuffer(buf);
            Vector lines = ArrayUtil.split(normalized, '\r');
            int lineCount = lines.size();
            for (int i = 0; i < lineCount; i++) {
                Vector fields = ArrayUtil.split((String) lines.elementAt(i), '|');
                // Field 2 is passed before field 1, so "home|10|20|5" becomes Page("home", 20, 10,
                // 5).
                Page entry = new Page((String) fields.elementAt(0),
                        Long.parseLong(ArrayUtil.trim(fields.elementAt(2))),
                        Long.parseLong(ArrayUtil.trim(fields.elementAt(1))),
                        Integer.parseInt(ArrayUtil.trim(fields.elementAt(3))));
                result.addElement(entry);
                SplashCanvas.releaseVector(fields);
            }
            SplashCanvas.releaseVector(lines);
            result.trimToSize();
        } catch (Throwable e) {}
        return result;
    }

    /**
     * The base64 text goes into keySlot; if anything fails, the slot keeps its old value.
     */
    public static final void saveEntries(Vector entries, int keySlot) {
        try {
            ByteBuffer bs = new ByteBuffer();
            int count = entries.size();
            bs.writeInt(count);
            for (int i = 0; i < count; i++) {
                Page e = (Page) entries.elementAt(i);
                // After a leading count, each record is the UTF name, six longs and the scale.
                bs.writeUtf16Le(e.name).writeLong(e.startTime).writeLong(e.endTime).writeLong(e.minValue)
                        .writeLong(e.maxValue).writeLong(e.lon).writeLong(e.lat).writeInt(e.zoom);
            }
            SlotStore.setObject(keySlot, bs.bytesToBase64());
        } catch (Throwable e) {}
    }

    public static final Vector loadEntries(int key) {
        Vector result = SplashCanvas.acquireVector();
        try {
            // Reads what saveEntries writes: a count followed by records that Page(ByteBuffer)
            // must read in the same layout. A missing or damaged slot gives an empty or partial
            // list.
            ByteBuffer bs = AppController.decodeBase64(SlotStore.getString(key));
            int count = bs.readInt();
            for (int j = 0; j < count; j++) {
                result.addElement(new Page(bs));
            }
            result.trimToSize();
        } catch (Throwable e) {}
        return result;
    }

    public static final void handleIncomingMessage(ContactList cl, ByteBuffer resp, long timestamp) {
        int flags = resp.readInt();
        int messageFlags = resp.readInt();
        // The sender is lowercased before it is used as the contacts key, for the ack packet and
        // for every lookup below.
        String sender = resp.readLatin1String().toLowerCase();
        String msgData = resp.readString(messageFlags & 0x200008);
        String messageText = null;
        String alias = null;
        if ((messageFlags & 8) == 0) {
            // For text messages, markup is stripped first. Each span from a slot 1120 marker
            // through its slot 1121 tag is then removed while the text up to the slot 1122 marker
            // is kept. An unmatched marker stops the loop and drops the rest of the text.
            String stripped = stripMarkup(msgData);
            StringBuffer result = SplashCanvas.acquireStringBuffer();
            int pos = 0;
            while (pos < stripped.length()) {
                int start = stripped.indexOf(SlotStore.getString(1120), pos);
                if (start < 0) { result.append(stripped.substring(pos)); break; }
                result.append(stripped.substring(pos, start));
                int closeTag = stripped.indexOf(SlotStore.getString(1121), start + 10);
                if (closeTag < 0) break;
                int textStart = closeTag + 6;
                int endTag = stripped.indexOf(SlotStore.getString(1122), textStart);
                if (endTag < 0) break;
                result.append(stripped.substring(textStart, endTag));
                pos = endTag + 9;
            }
            messageText = SplashCanvas.releaseStringBuffer(result);
        } else {
            ByteBuffer subStream = AppController.decodeBase64(msgData);
            // The decoded data is a count followed by that many strings, and the alias is the
            // second one. Fewer than two fields throw an ArrayIndexOutOfBoundsException out of
            // this method.
            String[] fields = new String[subStream.readInt()];
            for (int j = 0; j < fields.length; j++)
                fields[j] = subStream.readString(messageFlags & 0x200000);
            alias = fields[1];
        }
        boolean noHeader = (messageFlags & 0x800) != 0;
        boolean isPrivate = (messageFlags & 0x2000) != 0;
        if ((messageFlags & 4) == 0) {
            // Private or header-less messages send the bytes of slot 760 in place of the sender
            // name.
            String payload = (isPrivate || noHeader) ? new String(SlotStore.getBytes(760)) : sender;
            cl.send(Codec.createPacket(cl, 4113,
                    new ByteBuffer().writeAscii(payload).writeInt(flags)));
        }
        // A private message for a sender with no matching contact is neither stored nor passed to
        // receiveMessage.
        if (isPrivate) {
            Item item = cl.findContact(sender, (ContactEntry) null);
            if (null != item) {
                item.setValue(0L, messageText);
                return;
            }
        } else {
            ContactEntry existing = (ContactEntry) cl.contacts.get(sender);
            // Bit 8 records never reach the timestamp handling below. An existing entry without
            // flag 0x10000 is unhidden and authorized. Otherwise a pending contact is added with
            // the alias.
            if ((messageFlags & 8) != 0) {
                if (existing != null) {
                    if ((existing.flags & 0x10000) == 0) {
                        existing.clearDisabled();
                        cl.send(Codec.createAddressPacket(cl, sender));
                    } else {
                        Notifier.applyPreset(3);
                        cl.receiveMessage(sender, 0L, alias);
                    }
                } else {
                    Notifier.applyPreset(3);
                    cl.receiveMessage(sender, 0L, alias);
                }
                return;
            }
            // Typing (0x400) and 0x4000 notices from unknown, hidden or temporary senders are
            // dropped, while plain messages from them still reach receiveMessage. Because 0x4000
            // is tested first, a message with both bits is delivered as the slot 761 text.
            if ((existing == null || existing.isHidden() || existing.isTemporary())
                    && ((messageFlags & 0x400) != 0 || (messageFlags & 0x4000) != 0)) return;
            if ((messageFlags & 0x4000) != 0) {
                cl.receiveMessage(sender, timestamp, SlotStore.readString(761));
                return;
            }
            if ((messageFlags & 0x400) != 0) {
                cl.onTypingStarted(sender);
                return;
            }
            cl.receiveMessage(sender, timestamp, messageText);
        }
    }

    /**
     * Each tag that starts with the slot 1119 marker is removed. A number read 13 characters past
     * the marker start, up to '>', that lies from 0 to 41 adds the slot 933 + code string, so code
     * 5 adds slot 938. Other numbers and text add nothing, and a tag with no '>' ends the output
     * there.
     */
    private static final String stripMarkup(String s) {
        StringBuffer buf = SplashCanvas.acquireStringBuffer();
        int pos = 0;
        while (pos < s.length()) {
            int start = s.indexOf(SlotStore.getString(1119), pos);
            if (start < 0) { buf.append(s.substring(pos)); break; }
            buf.append(s.substring(pos, start));
            int closeBracket = s.indexOf('>', start + 13);
            if (closeBracket < 0) break;
            String attr = s.substring(start + 13, closeBracket);
            try {
                int code = ArrayUtil.toInt(attr);
                if (code < 42 && code >= 0)
                    buf.append(SlotStore.getString(code + 933));
            } catch (Throwable e) {}
            pos = closeBracket + 1;
        }
        return SplashCanvas.releaseStringBuffer(buf);
    }

    public static final void saveState(int key, int value) {
        // Slot 1368 holds the action and slot 1369 holds the variant; runPendingAction reads both.
        SlotStore.setInt(1368, key);
        SlotStore.setInt(1369, value);
    }

    public static final int checkPending() {
        // With no message waiting, the stored action runs at once. A null result gives 0 and a
        // nonzero response status is returned before the action runs; only a full response first
        // fills in the record.
        Object[] envelope = Notifier.takeMessage();
        if (envelope == null) return runPendingAction();
        Object[] content = Props.result(envelope);
        if (content == null) return 0;
        int status = Notifier.checkResponse(content);
        if (status != 0) return status;
        String recordId = SlotStore.getString(1227);
        int folderId = SlotStore.getInt(1366);
        Roster folder = SlotStore.getCurrentPanel().findFolderById(folderId);
        ChatMessage record = folder.getRecord(recordId);
        boolean wasUnread = record.hasFlag(4);
        Object result = Notifier.takeResult();
        Vector atts = (Vector) Props.get(result, 722);
        Object[] attachments = new Object[atts.size()];
        for (int i = 0; i < attachments.length; i++) {
            Object att = Props.getAt(atts, i);
            // Each attachment becomes an array of six strings read from properties 1057 to 1062.
            attachments[i] = new String[]{
                Props.getString(att, 1057), Props.getString(att, 1058),
                Props.getString(att, 1059), Props.getString(att, 1060),
                Props.getString(att, 1061), Props.getString(att, 1062)
            };
        }
        record.attachments = attachments;
        String fullSubj = (String) Props.get(result, 723);
        if (fullSubj != null) {
            StringBuffer buf = SplashCanvas.acquireStringBuffer();
            int len = fullSubj.length();
            for (int k = 0; k < len; k++) {
                char c = fullSubj.charAt(k);
                buf.append(c);
                // Runs of spaces and of newlines shrink to one, so "a   b\n\n\nc" becomes "a
                // b\nc".
                if (c == ' ') while (k + 1 < len && fullSubj.charAt(k + 1) == ' ') k++;
                if (c == '\n') while (k + 1 < len && fullSubj.charAt(k + 1) == '\n') k++;
            }
            record.subject = SplashCanvas.releaseStringBuffer(buf);
        } else {
            record.subject = SlotStore.getString(901);
        }
        // The folder's remaining count drops only when flag 4 was set, so a repeated fetch does not
        // drop it twice.
        if (wasUnread) {
            record.setFlag(4, false);
            folder.decrementRemaining();
        }
        return runPendingAction();
    }

    /** Execute the deferred send/reply action stored by saveState(). */
    private static final int runPendingAction() {
        // Only action 54 builds a message, and the action code is returned in every case, so
        // callers see the stored value whether or not anything was built.
        int action = SlotStore.getInt(1368);
        if (action == 54) {
            String recordId = SlotStore.getString(1227);
            int folderId = SlotStore.getInt(1366);
            Roster folder = SlotStore.getCurrentPanel().findFolderById(folderId);
            ChatMessage record = folder.getRecord(recordId);
            Vector toList = record.getRecipients();
            Vector ccList = record.getCopies();
            ArrayUtil.normalizeList(toList);
            String body = record.getDisplayText();
            String subject = record.subject;
            String replyPrefix = SlotStore.getString(1065);
            String forwardPrefix = SlotStore.getString(1064);
            String fwdSubject = new StringBuffer().append(SlotStore.getString(651)).append(ArrayUtil.trim(subject)).toString();
            // Case 0 goes to copyFirst of the recipients with replyPrefix, case 1 to copies of the
            // recipients plus ccList with replyPrefix, and case 2 to no one with forwardPrefix;
            // all three use fwdSubject. Case 3 resends the body and subject unchanged to the
            // copies, and any other value builds nothing.
            switch (SlotStore.getInt(1369)) {
                case 0:
                    AppController.buildMessage(ImageCache.copyFirst(toList),
                        new StringBuffer().append(replyPrefix).append(body).toString(), fwdSubject);
                    break;
                case 1:
                    AppController.buildMessage(ImageCache.addAllPairs(ImageCache.copyPairs(toList), ccList),
                        new StringBuffer().append(replyPrefix).append(body).toString(), fwdSubject);
                    break;
                case 2:
                    AppController.buildMessage(SplashCanvas.acquireVector(),
                        new StringBuffer().append(forwardPrefix).append(body).toString(), fwdSubject);
                    break;
                case 3:
                    AppController.buildMessage(ImageCache.copyPairs(ccList), body, subject);
                    break;
            }
        }
        return action;
    }

    public static final void runQueuedActionsOf(ContactList cl, ByteBuffer resp, int requestId) {
        // The response code comes first. Queued actions are scanned from newest to oldest and only
        // the first one whose id matches requestId is handled; when none matches, the queue is
        // unchanged.
        int flags = resp.readInt();
        for (int index = cl.pending.size() - 1; index >= 0; index--) {
            Object[] action = (Object[]) cl.pending.elementAt(index);
            if (((Integer) action[0]).intValue() != requestId) continue;
            switch (((Integer) action[1]).intValue()) {
                case 0:
                    if (flags == 0) ((ContactEntry) action[2]).update((String) action[3], (String) action[4]);
                    else Notifier.logFailure(action, flags);
                    break;
                case 1:
                    if (flags == 0) ((Group) action[2]).setLabel((String) action[3]);
                    else Notifier.logFailure(action, flags);
                    break;
                case 2:
                    if (flags == 0) cl.removeEntry((ContactEntry) action[2], true);
                    else Notifier.logStatus(action, flags);
                    break;
                case 3:
                    if (flags == 0) {
                        ContactGroup rem = (ContactGroup) action[2];
                        // A group's position lives in the top eight bits of its flags, so every
                        // group after the removed one moves up a place; removing position 1 from
                        // 0, 1, 2, 3 turns 2 and 3 into 1 and 2.
                        int pos = rem.flags >> 24;
                        for (int p = cl.contactGroups.size() - 1; p >= 0; p--) {
                            ContactGroup g = (ContactGroup) cl.getGroup(p);
                            if (g.flags >> 24 > pos)
                                g.flags -= 1 << 24;
                        }
                        cl.removeGroup(rem);
                    } else {
                        Notifier.logStatus(action, flags);
                    }
                    break;
                case 4:
                    if (flags == 0) cl.contactGroups.addElement(new ContactGroup(cl, cl.findFreeGroupId(),
                            ((Integer) action[3]).intValue(), (String) action[2]));
                    else Notifier.logRetry(action, flags);
                    break;
                case 5:
                    // On success the response holds another int after the code, which becomes the
                    // new entry's id; case 9 reads it the same way.
                    if (flags == 0) ((Group) action[4]).addItem(new ContactEntry(cl, resp.readInt(),
                            1 << 20, 103, SlotStore.getString(1124), (String) action[2], 0, 1,
                            (String) action[3], SlotStore.getString(901), SlotStore.getString(901)));
                    else Notifier.logRetry(action, flags);
                    break;
                case 6:
                    // Logs the action and code for every code other than 1, success included.
                    if (flags != 1)
                        Notifier.appendLog(SplashCanvas.releaseStringBuffer(SplashCanvas.acquireStringBuffer()
                                    .append(SlotStore.getString(776))
                                    .append(action[2]).append(SlotStore.getString(334)).append(flags)));
                    break;
                case 7:
                    // Cases 7, 8 and 13 pass the code and the rest of the response to ImageCache
                    // whatever the code is.
                    ImageCache.applyCommand(cl, flags, resp);
                    break;
                case 8:
                    ImageCache.prepareCommand(cl, flags, resp);
                    break;
                case 9:
                    // Code 5 is not logged as a failure here.
                    if (flags == 0)
                        ((Group) action[4]).addItem(new ContactEntry(cl, resp.readInt(), ((Integer) action[5]).intValue(),
                            ((ContactGroup) action[4]).id, (String) action[2], (String) action[3], 1, 0,
                            SlotStore.getString(901), SlotStore.getString(901), SlotStore.getString(901)));
                    else if (flags != 5)
                        Notifier.logRetry(action, flags);
                    break;
                case 10:
                    ((ContactEntry) action[2]).setTimeValue(((Long) action[3]).longValue(), flags == 0 ? 64 : 32);
                    break;
                case 11:
                    if (flags == 0) ((ContactEntry) action[2]).flags = ((Integer) action[3]).intValue();
                    else Notifier.logFailure(action, flags);
                    break;
                case 12: {
                    ContactEntry entry = (ContactEntry) action[2];
                    ContactGroup target = (ContactGroup) action[3];
                    if (flags == 0) {
                        // The entry is removed from every group before it joins the target, so it
                        // ends up in exactly one group.
                        entry.groupId = target.id;
                        for (int g = cl.contactGroups.size() - 1; g >= 0; g--)
                            cl.getGroup(g).removeItem(entry);
                        target.addItem(entry);
                    } else {
                        Notifier.logFailure(action, flags);
                    }
                    break;
                }
                case 13:
                    ImageCache.dispatchCommand(cl, flags, resp);
                    break;
            }
            // The entry leaves the queue only after its handler returns; if a handler throws, the
            // action stays queued.
            cl.pending.removeElementAt(index);
            return;
        }
    }
}
