package unnamed;

/**
 * An MRIM contact group. The top byte of flags is the group's position on the server; bit 0 marks
 * a removed group. The temp group and the special groups have id -1 and flags 101..104.
 */
public final class ContactGroup extends Group {
    public int id;
    public int flags;

    public ContactGroup(ContactListBase owner, int id, int flags, String name) {
        super(owner);
        this.id = id;
        this.flags = flags;
        setLabel(name);
    }

    /** Reads what write wrote: id, flags, name, then the items and the collapsed flag. */
    public ContactGroup(ContactListBase owner, ByteBuffer in) {
        super(owner);
        id = in.readInt();
        flags = in.readInt();
        setLabel(in.readUtf16LeString());
        for (int n = in.readInt(); n > 0; n--)
            addItem(new ContactEntry(owner, in));
        collapsed = in.readBoolean();
    }

    public final void write(ByteBuffer out) {
        out.writeInt(id).writeInt(flags).writeUtf16Le(label);
        super.write(out);
    }

    /** Only real groups show their online/total counts. */
    public final boolean hasChildren() {
        return id >= 0;
    }

    /** Row key part: the id of a real group, the flags of a special one. */
    public final int getType() {
        return id >= 0 ? id : flags;
    }
}
