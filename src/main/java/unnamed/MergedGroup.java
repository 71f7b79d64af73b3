package unnamed;

/**
 * A group of the contact list view that joins the groups of equal label of all sessions (index 0
 * and up), or one kind of special group of all sessions (index -1, -2, -3). It is rebuilt with every
 * view, so collapsing, removing and renaming go to the group it was made from.
 */
public final class MergedGroup extends Group {
    public final Group source;
    public final int index;

    public MergedGroup(ContactListBase owner, Group source, int index) {
        super(owner);
        this.source = source;
        this.index = index;
        setLabel(source.label);
        collapsed = source.collapsed;
    }

    public final boolean hasChildren() {
        return index >= 0;
    }

    public final int getType() {
        return index;
    }

    public final int toggleCollapsed() {
        collapsed = !collapsed;
        source.collapsed = collapsed;
        return 4;
    }

    public final int delete() {
        return source.delete();
    }

    public final int rename(String key) {
        return source.rename(key);
    }
}
