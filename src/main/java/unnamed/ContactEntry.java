package unnamed;

import java.util.Vector;

/** A list item with a name, a comma-separated list of phones and option flags. */
public final class ContactEntry extends Item {
    public final int contactId;

    /** bit flags: 8 visible list (<code>isOnVisibleList()</code>), 4 invisible list (<code>isInvisible()</code>), 0x10 ignored (<code>isBlocked()</code>), 0x10000 temporary (<code>isTemporary()</code>) */
    public int flags;

    public int groupId;

    public String name;

    /** bit 0: the contact has not authorized us, see <code>isHidden()</code> */
    public int options;

    public int status;

    /** comma-separated list of phones */
    public String phones;

    public String userAgent;

    /** part of <code>phones</code> before the first comma */
    private String firstPhone;

    /** time of the last <code>requestUpdate()</code> call that sent a request */
    private long lastCheckTime;

    public ContactEntry(ContactListBase owner, int contactId, int flags, int groupId, String name, String title, int options, int status, String phones, String statusUri, String userAgent) {
        super(owner);

        this.contactId = contactId;
        this.flags = flags;
        this.groupId = groupId;
        this.name = name;
        this.options = options;
        this.status = status;
        this.phones = phones;
        this.userAgent = userAgent;
        setTitle(ArrayUtil.coalesce(title, name));
        // getId() reads name and phones, so both fields are assigned before this call.
        owner.removeEntry(owner.findEntry(getId()), false);
        icon = Codec.formatStatus(status, statusUri);
        // presence is 0 when status is nonzero, otherwise 2.
        presence = (status != 0 ? 0 : 2);
        // Runs last because it builds the key from the final name, phones and owner and then
        // registers this entry with the owner.
        initKey();
    }

    /**
     * Leaves every field at its default, with no owner, no key and no registration.
     */
    public ContactEntry() {
        super(null);
        this.contactId = 0;
    }

    /** 
     * Returns the first of <code>phones</code> if <code>isPhoneContact()</code>, else <code>name</code>.
     */
    public final Object getId() {
        if (isPhoneContact()) {
            Vector v = ArrayUtil.split(phones, ',');
            String first = (String) v.elementAt(0);
            // Only the pooled Vector goes back to Buffers; the String taken from it is still
            // returned.
            Buffers.releaseVector(v);
            return first;
        } else {
            return name;
        }
    }

    /** Reads the fields in the order written by <code>writeTo(ByteBuffer)</code>. */
    public ContactEntry(ContactListBase owner, ByteBuffer in) {
        super(owner);
        // Field order must match writeTo(ByteBuffer): contactId, flags, name, title, options, phones,
        // marked. groupId and status are not stored, so they stay 0 here.
        contactId = in.readInt();
        String empty = Registry.getString(901);
        flags = in.readInt();
        // The name is lower-cased on read but written as is, so a round trip can change it.
        name = in.readLatin1String().toLowerCase();
        setTitle(in.readUtf16LeString());
        options = in.readInt();
        phones = in.readLatin1String();
        // Assigns marked from the stream and, only when it is true, hands this entry to
        // MenuEntry.addMarked.
        if (marked = in.readBoolean()) MenuEntry.addMarked(this);
        userAgent = empty;
        icon = 157;
        presence = 1;
        initKey();
    }

    public final Operation toLabel() {
        Operation op = Operation.create(key).setIcon(getIconId());
        String title = this.title;
        // An entry on the invisible list gets style 3 even when it is also on the visible list.
        int textStyle = isInvisible() ? 3 : isOnVisibleList() ? 2 : 0;
        // This order differs from textStyle: bit 0x100000 wins, then the visible list (8), then
        // the invisible list (4), then status.
        Operation result = op.appendText(title, textStyle
               , ((flags & 0x100000) != 0 ? 0
                  : (flags & 8) != 0 ? 4
                  : (flags & 4) != 0 ? 5
                  : status == 0 ? 0
                  : 3));
        result.data = this;
        // Icon 29 is added only for entries that do not use the name list but still have a
        // non-empty phones.
        if (!isPhoneContact() && phones != null && phones.length() > 0) result.setIcon(29);
        return result;
    }

    public final void reset() {
        // Same folder and status that the stream constructor leaves.
        icon = 157;
        status = 0;
        super.reset();
    }

    public final void write(ByteBuffer out) {
        // Must stay in step with the stream constructor; groupId, status and userAgent are not written.
        out .writeInt(contactId)
            .writeInt(flags)
            .writeAscii(name)
            .writeUtf16Le(title)
            .writeInt(options)
            .writeAscii(phones)
            .writeBoolean(marked);
    }

    /**
     * If this is <code>true</code>, the id and the key are taken from <code>phones</code>
     * (up to the first comma) instead of <code>name</code>.
     */
    public final boolean isPhoneContact() {
        // The comparison is an exact, case-sensitive equals on name.
        return Registry.getString(1124).equals(name);
    }

    /** A phone contact: listed under the owner's phoneGroup. */
    public final boolean isPinned() {
        return isPhoneContact();
    }

    public final int getIconId() {
        if (isPhoneContact()) return 29;
        int iconId = super.getIconId();
        // Icons 4 and 28 from the superclass are kept; otherwise a disabled or waiting entry shows
        // icon 156.
        return (iconId == 4 || iconId == 28 ? iconId
                : ((0 != (options & 1))
                   || isTemporary())
                ? 156 : iconId
               );
    }

    private String computeFirstPhone() {
        try {
            // With no comma, indexOf gives -1 and substring throws, so the catch returns the
            // normalized whole list; a null phones is handled by the same catch.
            return phones.substring(0, phones.indexOf(','));
        } catch (Throwable e) {
            return ArrayUtil.normalizeAddress(phones);
        }
    }

    private void initKey() {
        firstPhone = computeFirstPhone();
        // The key is the owner id, an underscore and the short name or name, e.g. owner id 7 and
        // name "bob" give "7_bob".
        key = Buffers.toStringAndRelease(Buffers.acquireStringBuffer().append(owner.id).append('_').append(isPhoneContact() ? firstPhone : name));
        refresh();
        owner.register(this);
    }

    /**
     * Sends an update request for this item, at most once a minute.
     * @return 778 if the last request was sent less than a minute ago,
     * 239 if the channel is not connected, 0 when the request was sent.
     */
    public final int requestUpdate() {
        // A lastCheckTime of 0 means no request yet. The limit is inclusive: 60000 ms after the
        // last attempt still returns 778.
        long now = Registry.getLong(1384);
        if ((lastCheckTime != 0) && (now - lastCheckTime <= 60 * 1000L)) return 778;

        // Stored before the connection check, so an attempt that fails with 239 also starts the
        // one-minute wait.
        lastCheckTime = now;
        ContactList session = (ContactList) owner;
        int result;
        if (!session.isConnected()) {
            result = 239;
        } else {
            session.send(session.wrapPacket(new Object[]{Codec.createPacket(session, 4104, new ByteBuffer().writeInt(16512).writeAscii(name)
                    .writeInt(Registry.getInt(758)).writeInt(Registry.getBytes(759).length).writeEncodedChar(759)),
                    Constants.boxInt(14)}));
            result = 0;
        }
        if (0 != result) {
            return 239;
        }

        // Reached only after the request was sent.
        postEvent(1, Registry.getString(777), 0L, 0L);
        return 0;
    }

    /**
     * @return <code>true</code> if <code>phone</code> is in the <code>phones</code> list.
     */
    public final boolean hasPhone(String phone) {
        // Exact, case-sensitive match against each comma-separated phone. The Vector is released on
        // both return paths.
        Vector v = ArrayUtil.split(phones, ',');
        for (int i = v.size() - 1; i >= 0; --i) {
            if (phone.equals(v.elementAt(i))) {
                Buffers.releaseVector(v);
                return true;
            }
        }
        Buffers.releaseVector(v);
        return false;
    }

    public final String getPhones() {
        return phones;
    }

    /**
     * Returns the owner's items whose lowest flag bit is clear.
     */
    public final Vector getActiveItems() {
        // Tests bit 0 of each owner item's own flags, not this entry's. The returned Vector comes
        // from Buffers.acquireVector.
        Vector result = Buffers.acquireVector();
        Vector elements = owner.contactGroups;
        int elementCount = elements.size();
        for (int i = 0; i < elementCount; ++i) {
            ContactGroup element;
            if ((((element = (ContactGroup) elements.elementAt(i)).flags) & 1) == 0) result.addElement(element);
        }
        return result;
    }

    public final void clearDisabled() {
        // Clears only bit 0; the other option bits are kept.
        options &= ~1;
    }

    public final boolean isOnVisibleList() {
        return ((flags & 8) != 0);
    }

    public final boolean isInvisible() {
        return ((flags & 4) != 0);
    }

    public final boolean isBlocked() {
        return ((flags & 0x10) != 0);
    }

    public final boolean isHidden() {
        return ((options & 1) != 0);
    }

    public final boolean isTemporary() {
        return ((flags & 0x10000) != 0);
    }

    /**
     * Sets the title and the phones list.
     */
    public final void update(String name, String phones) {
        setTitle(name);
        this.phones = phones;
        // Only firstPhone is recomputed; key keeps the value built by initKey().
        firstPhone = computeFirstPhone();
    }
}
