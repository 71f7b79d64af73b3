/*
 * Models one message and turns it into a list line. A message is filled in one of three ways: for
 * sending, from the current channel's login and list name; from a byte stream read in a fixed
 * field order; or from a property record whose seven boolean fields become bits of flags. render
 * reads the unread bit 4, kind, timestamp and address vectors, measures text in the font chosen by
 * that bit, and appends a time, a kind tag, up to two address lines, the body and, for the
 * channel's last folder, a folder name.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/** A message with its sender, time, recipients, copies, text, subject and attachments. */
public final class ChatMessage {
    public String sender;

    public long timestamp; // in ms

    public Vector recipients;

    public Vector copies;

    public int kind;

    /** bit flags, see <code>hasFlag(int)</code> */
    public int flags;

    public String text;

    public String subject;

    public Object[] attachments;

    /**
     * Creates a message whose only recipient is built from the current channel's login and domain.
     */
    public ChatMessage(Vector copies, String text, String subject) {
        ContactList channel = Registry.getCurrentPanel();
        // The channel's listName is normalized before it is paired with its login; sender and
        // timestamp stay null and 0 in this constructor.
        this.recipients = ImageCache.addPair(Buffers.acquireVector(), ArrayUtil.pair(channel.login, ArrayUtil.normalizeAddress(channel.listName)));
        this.copies = copies;
        this.text = text;
        this.subject = subject;
    }

    /**
     * Reads a message from the byte writer.
     * @param in
     * @param name
     * the sender
     */
    public ChatMessage(ByteBuffer in, String name) {
        this.sender = name;
        // The order must stay timestamp, recipients, copies, kind, flags, text; subject and
        // attachments each follow an int marker, and a zero marker leaves that field null.
        this.timestamp = in.readLong();
        recipients = ImageCache.readPairs(in);
        copies = ImageCache.readPairs(in);
        kind = in.readInt();
        flags = in.readInt();
        text = in.readUtf16LeString();
        if (in.readInt() != 0) subject = in.readUtf16LeString();
        if (in.readInt() != 0) attachments = Constants.readStringTable(in);
    }

    /**
     * Creates a message from the properties of the given record.
     */
    public ChatMessage(Object source) {
        this.sender = Props.getString(source, Registry.getString(1101));
        // stored in seconds
        this.timestamp = Props.getInt(source, Registry.getString(1100)) * 1000L;
        this.recipients = ImageCache.parsePairs(Props.getString(source, Registry.getString(1098)), Props.getString(source, Registry.getString(1099)));
        this.copies = ImageCache.parsePairs(Props.getString(source, Registry.getString(1097)), Props.getString(source, Registry.getString(1096)));
        this.kind = Props.getInt(source, Registry.getString(1095));
        // Each record field maps to one bit: nonzero sets it, zero clears it. The bits start at 0,
        // so only the set calls change anything here.
        setFlag(64, Props.getInt(source, Registry.getString(1088)) != 0);
        setFlag(32, Props.getInt(source, Registry.getString(1089)) != 0);
        setFlag(16, Props.getInt(source, Registry.getString(1090)) != 0);
        setFlag(8, Props.getInt(source, Registry.getString(1091)) != 0);
        setFlag(4, Props.getInt(source, Registry.getString(1092)) != 0);
        setFlag(1, Props.getInt(source, Registry.getString(1093)) != 0);
        setFlag(2, Props.getInt(source, Registry.getString(1094)) != 0);
        // Subject and attachments are not read from the record and stay null.
        text = ArrayUtil.cleanText(Props.getString(source, Registry.getString(1104)));
    }

    /** Whether the mail is read: flag 4, unread, is not set. */
    public final boolean isRead() {
        return !hasFlag(4);
    }

    /** Builds the list line for this message as shown in the given roster. */
    public final Operation render(Roster roster) {
        boolean unread;
        int fontFlags;
        // fontFlags is 1 for an unread message (flag 4) and 0 otherwise; the same value picks the
        // font for every measurement and text piece below.
        int ellipsisWidth = Registry.getItem(fontFlags = (unread = hasFlag(4)) ? 1 : 0)
                .measureText(Buffers.toStringAndRelease(Buffers.acquireStringBuffer().append('\u2026')));
        // The constants net to 23 pixels taken off the width under 1382, along with the ellipsis
        // width.
        int textWidth = Registry.getInt(1382) - ellipsisWidth - 240 + 227 - 10;
        int indent = unread ? 0 : 19;
        ContactList channel = Registry.getCurrentPanel();
        Operation operation = Operation.create(sender);
        operation.data = this;
        boolean known = false;
        // The sender counts as known when any folder of the current channel selects it; a known
        // sender gets icon 27 and 20 more pixels of status width.
        for (Enumeration e = channel.folders.elements(); e.hasMoreElements();) {
            if (((Roster) e.nextElement()).isSelected(sender)) {
                known = true;
                break;
            }
        }
        Operation line = operation.setIcon(known ? 27 : -1);
        // Today's year, month and day are read before the calendar is moved to the timestamp, so
        // the check below can tell whether the message is from today.
        Calendar dateTime = Registry.getCalendar();
        int year = dateTime.get(Calendar.YEAR);
        int month = dateTime.get(Calendar.MONTH);
        int day = dateTime.get(Calendar.DAY_OF_MONTH);
        dateTime.setTime(new Date(timestamp));
        StringBuffer info = Buffers.acquireStringBuffer();
        // The same day gives HH:MM; any other day gives DD.MM.YY, with the zero-based MONTH plus 1
        // and the year less 2000, each padded to two digits.
        if (year == dateTime.get(Calendar.YEAR) && month == dateTime.get(Calendar.MONTH) && day == dateTime.get(Calendar.DAY_OF_MONTH)) {
            info.append(ArrayUtil.pad(dateTime.get(Calendar.HOUR_OF_DAY), 2)).append(':');
            info.append(ArrayUtil.pad(dateTime.get(Calendar.MINUTE), 2));
        } else {
            info.append(ArrayUtil.pad(dateTime.get(Calendar.DAY_OF_MONTH), 2)).append('.');
            info.append(ArrayUtil.pad(dateTime.get(Calendar.MONTH) + 1, 2)).append('.');
            info.append(ArrayUtil.pad(dateTime.get(Calendar.YEAR) - 2000, 2));
        }
        String time = Buffers.toStringAndRelease(info);
        line = line.appendText(time, fontFlags, 10);
        String adendum = Buffers.toStringAndRelease(Buffers.acquireStringBuffer().append('[').append(kind).append(Registry.getString(1114)));
        line = line.appendText(adendum, fontFlags, indent);
        // statusWidth is the pixel width of the time and kind tag, plus 20 for each icon added;
        // the address lines are shortened by it.
        int statusWidth = Registry.getItem(fontFlags).measureText(Buffers.toStringAndRelease(Buffers.acquireStringBuffer().append(time).append(adendum)));
        if (hasFlag(1)) {
            line.setIcon(223);
            statusWidth += 20;
        }
        if (known) {
            statusWidth += 20;
        }
        int addressLines;
        // addressLines is a bit mask: bit 1 shows the first recipient, bit 2 the first copy. For
        // the last folder the mask comes from the folder whose id the roster stores for the
        // sender; otherwise from this roster when it holds the sender, else 3, showing both.
        if (roster == channel.getLastFolder()) {
            addressLines = channel.findFolderById(roster.getInt(sender)).getTier();
        } else {
            addressLines = roster != channel.getLastFolder() && roster.hasKey(sender) ? roster.getTier() : 3;
        }
        boolean recipientsShown = false;
        String[] addr;
        String lineText;
        // Only the first pair is shown, its second element after string 686, and the line ends
        // with a line break.
        if ((addressLines & 1) != 0 && (addr = ImageCache.firstPair(getRecipients())) != null) {
            lineText = Buffers.toStringAndRelease(Buffers.acquireStringBuffer().append(Registry.getString(686)).append(' ').append(addr[1]));
            lineText = truncate(lineText, fontFlags, textWidth - statusWidth, ellipsisWidth, true);
            line.appendText(lineText, fontFlags, indent);
            recipientsShown = true;
        }
        String[] copyAddr;
        if ((addressLines & 2) != 0 && (copyAddr = ImageCache.firstPair(getCopies())) != null) {
            lineText = Buffers.toStringAndRelease(Buffers.acquireStringBuffer().append(Registry.getString(687)).append(' ').append(copyAddr[1]));
            // statusWidth is subtracted only when no recipients line was added, so it is reserved
            // once, on the first address line.
            lineText = truncate(lineText, fontFlags, textWidth - (recipientsShown ? 0 : statusWidth), ellipsisWidth, true);
            line.appendText(lineText, fontFlags, indent);
        }
        boolean topic = roster == channel.getLastFolder();
        // The body gets a trailing line break only when topic is true, because the folder name
        // line follows it.
        lineText = truncate(getDisplayText(), fontFlags, textWidth - 22, ellipsisWidth, topic);
        line.appendCode(unread ? 227 : 239, lineText, fontFlags, indent);
        if (topic) {
            line.setIcon(236);
            lineText = truncate(channel.findFolderById(roster.getInt(sender)).name, fontFlags, textWidth - 22, ellipsisWidth, false);
            line.appendText(lineText, fontFlags, indent);
        }
        return line;
    }

    /** Tells whether the message has a specific flag. */
    public final boolean hasFlag(int f) {
        return ((flags & f) != 0);
    }

    /** Shortens the text with an ellipsis to fit the given width, optionally appending a line break. */
    private static String truncate(String text, int fontFlags, int maxWidth, int ellipsisWidth, boolean addEndl) {
        GraphicsContext font = Registry.getItem(fontFlags);
        int clippedWidth;
        // Text no wider than maxWidth plus the ellipsis stays whole. Otherwise a binary search
        // over the prefix length c, between 4 and the length, halves the range until c meets left
        // or a prefix measures exactly maxWidth; a 40-character text tries 22 first, then 13 or
        // 31. The kept prefix is c + 1 characters plus the ellipsis.
        if (font.measureText(text) > maxWidth + ellipsisWidth) {
            int l = text.length();
            int right = l;
            int left = 4;
            int c;
            for (c = left + right >> 1; c != left && (clippedWidth = font.measureSubstring(text, 0, c)) != maxWidth; c = left + right >> 1) {
                if (clippedWidth > maxWidth) {
                    right = c;
                } else {
                    left = c;
                }
            }
            text = Buffers.toStringAndRelease(Buffers.acquireStringBuffer().append(text.substring(0, c + 1)).append('\u2026'));
        }
        if (addEndl) {
            return Buffers.toStringAndRelease(Buffers.acquireStringBuffer().append(text).append('\n'));
        } else {
            return text;
        }
    }

    public final String getDisplayText() {
        // A null or empty text shows string 1113 instead.
        return text == null || text.length() == 0 ? Registry.getString(1113) : text;
    }

    /** The body text for the message view (slot 1229); the empty text until it is loaded. */
    public final String summary() {
        return subject != null ? subject : Registry.getString(901);
    }

    public final Vector getRecipients() {
        // A null list gives a pooled empty vector that is not stored in the field, so callers can
        // enumerate it without a null check.
        if (recipients == null) {
            return Buffers.acquireVector();
        } else {
            return recipients;
        }
    }

    public final Vector getCopies() {
        if (copies == null) {
            return Buffers.acquireVector();
        } else {
            return copies;
        }
    }

    /** Sets or clears one or more flags. */
    public final void setFlag(int f, boolean on) {
        if (on)
            flags |= f;
        else
            flags &= ~f;
    }

}
