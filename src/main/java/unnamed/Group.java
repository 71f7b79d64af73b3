/*
 * Group is an abstract, collapsible group of contact-list items that belongs to one
 * ContactListBase and keeps its items in an untyped Vector. write serializes the group as the item
 * count, each item in order, then the collapsed flag. toLabel turns the group into an Operation
 * row whose text can carry online/total counts. compareTo sorts the owner's temp, unauthorized,
 * ignored and phone groups after ordinary ones. Ordinary groups are ordered by sortKey, which
 * setLabel derives from the label.
 */
package unnamed;

import java.util.Vector;

public abstract class Group {

	public final ContactListBase owner;
	public final Vector items;
	public String label;
	public boolean collapsed;
	public String sortKey;

	public Group(ContactListBase owner) {
		this.owner = owner;
		items = new Vector();
	}

	public abstract boolean hasChildren();

	public abstract int getType();

	public final Item getItem(int index) {
		return (Item) items.elementAt(index);
	}

	public final boolean hasItem(Item item) {
		return items.contains(item);
	}

	/**
	 * A reader must consume the same order: count, that many items, then the boolean.
	 */
	public void write(final ByteBuffer stream) {
		int size = items.size();
		stream.writeInt(size);
		for (int i = 0; i < size; i++) {
			getItem(i).write(stream);
		}
		stream.writeBoolean(collapsed);
	}

	public final Operation toLabel() {
		// Text is "#id#type"; code 32 when collapsed, 33 when expanded.
		Operation cmd = Operation.create(SplashCanvas.releaseStringBuffer(SplashCanvas.acquireStringBuffer().append('#').append(owner.id).append('#').append(getType()))).setIcon(collapsed ? 32 : 33);
		// The row carries the group itself, so whoever handles the row can get back to it.
		cmd.data = this;
		if (hasChildren()) {
			// Example: four visible items, three of them online, read "label (3/4)". Unauthorized,
			// ignored and phone contacts count in neither number.
			Operation withLabel = cmd.appendText(SplashCanvas.releaseStringBuffer(SplashCanvas.acquireStringBuffer().append(label).append(' ').append('(')), 1, 0);
			// online items that are not unauthorized, ignored or phone contacts
			int count = 0;
			for (int i = items.size() - 1; i >= 0; --i) {
				Item element = getItem(i);
				if (element.presence == 0 && !element.isHidden() && !element.isBlocked() && !element.isPinned()) {
					count++;
				}
			}
			Operation withCount = withLabel.appendText(Integer.toString(count), 1, 20);
			StringBuffer total = SplashCanvas.acquireStringBuffer().append('/');
			// all items except unauthorized, ignored and phone contacts
			int size = items.size();
			// size starts at the full item count and loses one for each excluded item, leaving the
			// denominator.
			for (int i = size - 1; i >= 0; --i) {
				Item element = getItem(i);
				if (element.isPinned() || element.isHidden() || element.isBlocked()) {
					size--;
				}
			}
			withCount.appendText(SplashCanvas.releaseStringBuffer(total.append(size).append(')')), 1, 0);
		} else {
			cmd.appendText(label, 1, 0);
		}
		return cmd;
	}

	public int delete() {
		return owner.deleteGroup(this);
	}

	public int toggleCollapsed() {
		// Flips the flag and always returns 4 to the caller; the next toLabel shows the other icon
		// code.
		collapsed = collapsed ? false : true;
		return 4;
	}

	public final boolean isExpanded() {
		return (!collapsed) ? true : false;
	}

	/**
	 * The checks run in a fixed order, which gives plain before phone before ignored before
	 * unauthorized before temp. For example, ignored against unauthorized fails the first five
	 * checks and returns -1 at the unauthorized test. Ordinary groups need a sortKey, which
	 * setLabel is what fills here.
	 */
	public final int compareTo(Group other) {
		ContactListBase otherList = other.owner;
		if (owner.tempGroup == this) {
			return 1;
		}
		if (otherList.tempGroup == other) {
			return -1;
		}
		if (owner.unauthorizedGroup == this) {
			return 1;
		}
		if (otherList.unauthorizedGroup == other) {
			return -1;
		}
		if (owner.ignoredGroup == this) {
			return 1;
		}
		if (otherList.ignoredGroup == other) {
			return -1;
		}
		if (owner.phoneGroup == this) {
			return 1;
		}
		if (otherList.phoneGroup == other) {
			return -1;
		}
		return sortKey.compareTo(other.sortKey);
	}

	public int rename(String name) {
		return owner.renameGroup(this, name);
	}

	public final void addItem(Object item) {
		items.addElement(item);
	}

	public final void removeItem(Object item) {
		items.removeElement(item);
	}

	public final void setLabel(String newLabel) {
		// Relabelling with the same text changes nothing, so slot 1290 is set to 1 only on a real
		// change.
		if (!newLabel.equals(label)) {
			label = newLabel;
			sortKey = ArrayUtil.toSearchKey(newLabel);
			SlotStore.setInt(1290, 1);
		}
	}

	public final String toString() {
		return label;
	}
}
