package unnamed;

import java.util.Vector;

/**
 * One contact of a session (ContactEntry for MRIM, Node for ICQ): title, status icon, presence and
 * the chat events. An event is {Integer type, String text, Long time, Long cookie, Integer state}:
 * type 0 = received, 1 = sent or a notice of an own action; state holds the delivery bits
 * (64 delivered, 128 acknowledged, 32 failed).
 */
public abstract class Item {
    public final ContactListBase owner;
    /** Row key: session number, '_', id. */
    public String key;
    public String title;
    public String searchKey;
    /** Status icon. */
    public int icon;
    /** 0 online, 1 unknown (loaded), 2 offline. */
    public int presence = 2;
    /** Set when the row must be rebuilt. */
    public boolean updated;
    /** Saved with the item; registered with Codec.addMarked on load. */
    public boolean marked;
    public final Vector events = new Vector();
    /** Received events not read yet. */
    public int unread;
    /** Time the contact started typing, 0 when not typing. */
    public long typingSince;

    public Item(ContactListBase owner) {
        this.owner = owner;
    }

    /** Key in the owner's item table. */
    public abstract Object getId();

    public abstract Operation toLabel();

    public abstract void write(ByteBuffer out);

    /** Groups this item can be moved to (pooled Vector). */
    public abstract Vector getActiveItems();

    /** Phone numbers, comma separated. */
    public abstract String getPhones();

    /** Not on the server list. */
    public abstract boolean isTemporary();

    public final void setTitle(String title) {
        this.title = title;
        searchKey = ArrayUtil.toSearchKey(title);
    }

    public final void refresh() {
        updated = true;
        SlotStore.setInt(1290, 1);
    }

    /** Back to offline. */
    public void reset() {
        presence = 2;
        typingSince = 0L;
        refresh();
    }

    /** 4 while messages are unread, 28 while the contact types (a notice counts 15 s), otherwise the status icon. */
    public int getIconId() {
        if (unread > 0)
            return 4;
        if (typingSince != 0L && SlotStore.getLong(1384) - typingSince < 15000L)
            return 28;
        return icon;
    }

    /** The title (in logs of refused list changes). */
    public String toString() {
        return title;
    }

    public final boolean isOnline() {
        return presence == 0;
    }

    /** Shown whatever the list filters say. */
    public final boolean isAlwaysShown() {
        return unread > 0;
    }

    public final boolean isMarked() {
        return marked;
    }

    /** Has not authorized us (listed under the owner's unauthorizedGroup). */
    public boolean isHidden() {
        return false;
    }

    /** Ignored (listed under the owner's ignoredGroup). */
    public boolean isBlocked() {
        return false;
    }

    /** Phone contact (listed under the owner's phoneGroup). */
    public boolean isPinned() {
        return false;
    }

    /** Online contacts first, then by title. */
    public final int compareTo(Item other) {
        if (presence != other.presence)
            return presence - other.presence;
        return searchKey.compareTo(other.searchKey);
    }

    /** Sends the chat input; the message is added to the chat when the owner accepted it. */
    public final int submit(String text) {
        long time = SlotStore.getLong(1384);
        int size = events.size();
        // The time is the message's cookie, so two messages must not share it.
        if (size > 0) {
            long last = ((Long) ((Object[]) events.elementAt(size - 1))[2]).longValue();
            if (time <= last)
                time = last + 1;
        }
        int result = owner.sendMessage(this, text, time);
        if (0 != result)
            return result;
        postEvent(1, text, time, time);
        return 0;
    }

    /** Adds an event of the given type; a time of 0 means now. */
    public final void postEvent(int type, String text, long time, long cookie) {
        if (time == 0L)
            time = SlotStore.getLong(1384);
        events.addElement(new Object[]{Constants.boxInt(type), text, new Long(time), new Long(cookie), Constants.boxInt(0)});
        refresh();
    }

    /** A received text. */
    public final void setValue(long time, String text) {
        typingSince = 0L;
        postEvent(0, text, time, 0L);
        unread++;
        Zone.applyPreset(2);
    }

    /** Delivery state of the sent message with this cookie. */
    public final void setTimeValue(long cookie, int state) {
        for (int i = events.size() - 1; i >= 0; i--) {
            Object[] event = (Object[]) events.elementAt(i);
            if (((Integer) event[0]).intValue() == 1 && ((Long) event[3]).longValue() == cookie) {
                event[4] = Constants.boxInt(((Integer) event[4]).intValue() | state);
                refresh();
                return;
            }
        }
    }

    public final void setTyping(boolean typing) {
        typingSince = typing ? SlotStore.getLong(1384) : 0L;
        refresh();
    }

    /** The chat was shown: nothing is unread any more. */
    public final void markRead() {
        if (unread != 0) {
            unread = 0;
            refresh();
        }
    }

    /** The contact granted authorization. */
    public void markAuthorized() {
        refresh();
    }
}
