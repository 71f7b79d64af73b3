package unnamed;

import java.util.Vector;

/**
 * A contact-list entry that adds itself to the list it is created with and is written to and read
 * from a stream with a fixed field order.
 */
public final class Node extends Item {
	public int itemId;
	public int groupId;
	public String name;
	private boolean fixed;
	public int visibleId;
	public int invisibleId;
	public int ignoreId;
	public boolean selected;
	public boolean expanded;

	public Node(ContactListBase list, int itemId, int groupId, String name, String label, boolean fixed) {
		super(list);
		this.itemId = itemId;
		this.groupId = groupId;
		this.name = name;
		this.setTitle(label);
		this.fixed = fixed;
		this.icon = 256;
		// The key is the session number, an underscore and the name; session 7 with name
		// "12345" gives "7_12345".
		this.key = SplashCanvas.releaseStringBuffer(SplashCanvas.acquireStringBuffer().append(list.id).append('_').append(name));
		// An older item with this name is removed before this node is registered.
		list.removeEntry(list.findEntry(name), false);
		list.register(this);
		this.refresh();
	}

	public final Object getId() {
		return this.name;
	}

	/**
	 * Item id 0 and no list.
	 */
	public Node() {
		super(null);
		this.itemId = 0;
	}

	public final void reset() {
		this.icon = 256;
		this.selected = false;
		this.expanded = false;
		super.reset();
	}

	// Construct from a serialized stream
	public Node(ContactListBase list, ByteBuffer stream) {
		super(list);
		this.itemId = stream.readInt();
		this.groupId = stream.readInt();
		this.name = stream.readLatin1String();
		this.setTitle(stream.readUtf16LeString());
		this.fixed = stream.readBoolean();
		// A boolean slot that is read and ignored; write always puts false here, so the field
		// order stays the same in both directions.
		stream.readBoolean();
		this.visibleId = stream.readShortHighToLow();
		this.invisibleId = stream.readShortHighToLow();
		this.ignoreId = stream.readShortHighToLow();
		// A node read with the marked flag set is also registered with Codec.
		if (this.marked = stream.readBoolean()) {
			MenuEntry.addMarked(this);
		}
		this.icon = 256;
		this.key = SplashCanvas.releaseStringBuffer(SplashCanvas.acquireStringBuffer().append(list.id).append('_').append(this.name));
		list.register(this);
		this.refresh();
	}

	// Serialize to a stream
	public final void write(ByteBuffer stream) {
		// The order must match the stream constructor field for field, or every later field is
		// read from the wrong offset.
		stream.writeInt(this.itemId).writeInt(this.groupId).writeAscii(this.name).writeUtf16Le(this.title)
				.writeBoolean(this.fixed).writeBoolean(false).writeShort(this.visibleId).writeShort(this.invisibleId)
				.writeShort(this.ignoreId).writeBoolean(this.marked);
	}

	// Build an Operation for this node.
	public final Operation toLabel() {
		// The second argument is 3 when invisibleId is nonzero, else 2 when visibleId is nonzero, else 0;
		// the third is 0 only while the icon is 256 (offline).
		Operation operation = Operation.create(this.key).setIcon(this.getIconId()).appendText(this.title,
				this.inInvisibleList() ? 3 : this.inVisibleList() ? 2 : 0, this.icon == 256 ? 0 : 3);
		Node node = this;
		Operation result = operation;
		operation.data = node;
		return result;
	}

	public final int getIconId() {
		int kind;
		// Kinds 4 and 28 are returned unchanged even for fixed or unbound nodes; others become 8 |
		// 256 = 264 in those cases.
		if ((kind = super.getIconId()) == 4 || kind == 28) {
			return kind;
		} else if (this.fixed || this.isUnbound()) {
			return 8 | 256;
		}
		return kind;
	}

	// Copy of the owner's child list
	public final Vector getActiveItems() {
		// The caller gets a separate vector filled element by element, not the owner's own list.
		Vector vector = Buffers.getVector();
		Vector items;
		int size = (items = this.owner.contactGroups).size();

		for (int i = 0; i < size; i++) {
			vector.addElement(items.elementAt(i));
		}

		return vector;
	}

	/**
	 * Layout: name, term, item id, a zero short, then the inner stream. Mode 2 leaves out the 305
	 * and value pair; mode 5 also adds 102 and 0.
	 */
	public final ByteBuffer buildCode(int mode, String value, int term) {
		ByteBuffer stream = new ByteBuffer();

		if (mode != 2) {
			stream.writeShort(305).writeModifiedUtf(value);
		}

		if (mode == 5) {
			stream.writeShort(102).writeShort(0);
		}

		return new ByteBuffer().writeModifiedUtf(this.name).writeShort(term).writeShort(this.itemId).writeShort(0)
				.writePrefixedBuffer(stream);
	}

	public final String getPhones() {
		return SlotStore.getString(901);
	}

	public final boolean inVisibleList() {
		if (this.visibleId != 0)
			return true;
		return false;
	}

	public final boolean inInvisibleList() {
		if (this.invisibleId != 0)
			return true;
		return false;
	}

	/** In the ignore list: listed under the owner's ignoredGroup. */
	public final boolean isBlocked() {
		return inIgnoreList();
	}

	public final boolean inIgnoreList() {
		if (this.ignoreId != 0)
			return true;
		return false;
	}

	public final boolean isUnbound() {
		// An item id of -1 marks a node with no bound position.
		if (this.itemId == -1)
			return true;
		return false;
	}

	public final boolean isTemporary() {
		return this.fixed;
	}

	public final void unfix() {
		this.fixed = false;
		this.refresh();
	}

	public final void setListId(int type, int id) {
		// Any type other than 2 or 3 sets ignoreId.
		if (type == 2) {
			this.visibleId = id;
		} else if (type == 3) {
			this.invisibleId = id;
		} else {
			this.ignoreId = id;
		}

	}
}
