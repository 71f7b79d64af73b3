/*
 * Abstract group in a tree owned by a BaseSession, holding a Vector of ListEntry children, a
 * display label with a derived sort key, and a collapsed flag. buildNode renders the group as a
 * TextNode that carries a back-reference to it, and writeTo serialises it. compareTo places the
 * owner's four designated groups after every other group and orders the rest by sort key.
 */
package unnamed;

import java.util.Vector;

public abstract class TreeItem {
    public final BaseSession owner;
    public final Vector children;
    public String sortKey;
    public boolean collapsed;
    public String label;

    public TreeItem(BaseSession owner) {
        this.owner = owner;
        this.children = new Vector();
    }

    public final ListEntry getChild(int index) {
        return (ListEntry) this.children.elementAt(index);
    }

    /**
     * The count goes first so a reader knows how many child records follow, and the collapsed flag
     * comes after them, so reading must use the same order.
     */
    public void writeTo(ByteBuffer buffer) {
        int count = this.children.size();
        buffer.writeInt(count);
        for (int i = 0; i < count; i++) {
            this.getChild(i).writeTo(buffer);
        }
        buffer.writeBoolean(this.collapsed);
    }

    public final TextNode buildNode() {
        // The node's first text is "#", the owner id, "#", then the type, and its icon is 32 when
        // collapsed and 33 when expanded.
        TextNode node = TextNode.create(Core.bufferToString(Core.newBuffer().append('#').append(this.owner.id).append('#').append(this.getType()))).setIcon(this.collapsed ? 32 : 33);
        node.item = this;
        if (this.hasChildren()) {
            // label followed by "(active/total)"
            TextNode part = node.append(Core.bufferToString(Core.newBuffer().append(this.label).append(' ').append('(')), 1, 0);
            int active = 0;
            ListEntry child;
            for (int j = this.children.size() - 1; j >= 0; j--) {
                // A child counts as active only when its status is 0 and it is not skipped,
                // ignored or excluded.
                if ((child = this.getChild(j)).status == 0 && !child.isSkipped() && !child.isIgnored() && !child.isExcluded()) {
                    active++;
                }
            }

            part = part.append(Integer.toString(active), 1, 20);

            StringBuffer total = Core.newBuffer().append('/');

            // The total starts from all children and drops those that are excluded, skipped or
            // ignored, whatever their status, so five children with one excluded and one of
            // nonzero status show "(3/4)".
            int count = this.children.size();
            ListEntry child2;
            for (int j = this.children.size() - 1; j >= 0; --j) {
                if ((child2 = this.getChild(j)).isExcluded() || child2.isSkipped() || child2.isIgnored()) {
                    count--;
                }
            }

            part.append(Core.bufferToString(total.append(count).append(')')), 1, 0);
        } else {
            node.append(this.label, 1, 0);
        }

        return node;
    }

    public int getIndex() {
        return this.owner.indexOf(this);
    }

    public int toggleCollapsed() {
        this.collapsed = !this.collapsed;
        // Flips the flag and always returns 4.
        return 4;
    }

    public final boolean isExpanded() {
        return !this.collapsed;
    }

    public int getIndexByName(String s) {
        return this.owner.indexOfName(this, s);
    }

    public final boolean hasChild(ListEntry item) {
        return this.children.contains(item);
    }

    /**
     * Each level tests this before other, so the owner's firstGroup ranks above everything and a
     * secondGroup above anything except a firstGroup.
     */
    public final int compareTo(TreeItem other) {
        BaseSession otherOwner = other.owner;

        if (this.owner.firstGroup == this) {
            return 1;
        } else if (otherOwner.firstGroup == other) {
            return -1;
        } else if (this.owner.secondGroup == this) {
            return 1;
        } else if (otherOwner.secondGroup == other) {
            return -1;
        } else if (this.owner.thirdGroup == this) {
            return 1;
        } else if (otherOwner.thirdGroup == other) {
            return -1;
        } else if (this.owner.fourthGroup == this) {
            return 1;
        } else if (otherOwner.fourthGroup == other) {
            return -1;
        } else {
            return this.sortKey.compareTo(other.sortKey);
        }
    }

    public abstract boolean hasChildren();

    public final void addChild(Object item) {
        this.children.addElement(item);
    }

    public final void removeChild(Object item) {
        this.children.removeElement(item);
    }

    public final void setName(String s) {
        // The sort key is recomputed and Core.setInt(1290, 1) is called only when the label
        // actually changes.
        if (!s.equals(this.label)) {
            this.label = s;
            this.sortKey = Core.toSortKey(s);
            Core.setInt(1290, 1);
        }
    }

    public abstract int getType();

    @Override
    public final String toString() {
        // The constructor sets no label, so this returns null until one is assigned.
        return this.label;
    }
}
