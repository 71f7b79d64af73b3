package unnamed;

import java.util.Vector;

/**
 * A contact-list entry that adds itself to the list it is created with and is written to and read
 * from a stream with a fixed field order.
 */
public final class Node extends Item {
	public final int index;
	public int level;
	public String name;
	private boolean fixed;
	public int width;
	public int height;
	public int depth;
	public boolean selected;
	public boolean expanded;

	public Node(ContactList list, int index, int level, String name, String label, boolean fixed) {
		super(list);
		this.index = index;
		this.level = level;
		this.name = name;
		this.label = label;
		this.searchKey = StringUtil.toSearchKey(label);
		this.fixed = fixed;
		this.mode = 256;
		this.kind = 1;
		// The prefix is the list prefix, an underscore and the name; list prefix "g" with name
		// "work" gives "g_work".
		this.prefix = Buffers.toStringValue(Buffers.getStringBuffer().append(list.prefix).append('_').append(name));
		// The list selection by name is cleared before this node is added as a child.
		list.select(list.findByName(name), false);
		list.addChild(this);
		this.refresh();
	}

	public final Object getName() {
		return this.name;
	}

	/**
	 * Index is 0 and the node has no list.
	 */
	public Node() {
		super(null);
		this.index = 0;
	}

	public final void reset() {
		this.mode = 256;
		this.selected = false;
		this.expanded = false;
		super.reset();
	}

	// Construct from a serialized stream
	public Node(ContactListBase list, ByteBuffer stream) {
		super(list);
		this.index = stream.readInt();
		this.level = stream.readInt();
		this.name = stream.readString();
		this.setLabel(stream.readUtf());
		this.fixed = stream.readBoolean();
		// A boolean slot that is read and ignored; write always puts false here, so the field
		// order stays the same in both directions.
		stream.readBoolean();
		this.width = stream.readShort();
		this.height = stream.readShort();
		this.depth = stream.readShort();
		// A node read with the extended flag set is also registered with Codec.
		if (this.extended = stream.readBoolean()) {
			Codec.register(this);
		}
		this.kind = 1;
		this.mode = 256;
		this.prefix = Buffers.toStringValue(Buffers.getStringBuffer().append(list.prefix).append('_').append(this.name));
		list.addChild(this);
		this.refresh();
	}

	// Serialize to a stream
	public final void write(ByteBuffer stream) {
		// The order must match the stream constructor field for field, or every later field is
		// read from the wrong offset.
		stream.writeInt(this.index).writeInt(this.level).writeString(this.name).writeUtf(this.label)
				.writeBoolean(this.fixed).writeBoolean(false).writeShort(this.width).writeShort(this.height)
				.writeShort(this.depth).writeBoolean(this.extended);
	}

	// Build an Operation for this node.
	public final Operation toBinding() {
		// The second argument is 3 when height is nonzero, else 2 when width is nonzero, else 0;
		// the third is 0 only while mode is 256.
		Operation operation = Operation.create(this.prefix).handleReturn(this.getKind()).showMessage(this.label,
				this.hasHeight() ? 3 : this.hasWidth() ? 2 : 0, this.mode == 256 ? 0 : 3);
		Node node = this;
		Operation result = operation;
		operation.data = node;
		return result;
	}

	public final int getKind() {
		int kind;
		// Kinds 4 and 28 are returned unchanged even for fixed or unbound nodes; others become 8 |
		// 256 = 264 in those cases.
		if ((kind = super.getKind()) == 4 || kind == 28) {
			return kind;
		} else if (this.fixed || this.isUnbound()) {
			return 8 | 256;
		}
		return kind;
	}

	// Copy of the owner's child list
	public final Vector getChildren() {
		// The caller gets a separate vector filled element by element, not the owner's own list.
		Vector vector = Buffers.getVector();
		Vector items;
		int size = (items = this.owner.children).size();

		for (int i = 0; i < size; i++) {
			vector.addElement(items.elementAt(i));
		}

		return vector;
	}

	/**
	 * Layout: name, term, index, a zero short, then the inner stream. Mode 2 leaves out the 305
	 * and value pair; mode 5 also adds 102 and 0.
	 */
	public final ByteBuffer buildCode(int mode, String value, int term) {
		ByteBuffer stream = new ByteBuffer();

		if (mode != 2) {
			stream.writeShort(305).writeText(value);
		}

		if (mode == 5) {
			stream.writeShort(102).writeShort(0);
		}

		return new ByteBuffer().writeText(this.name).writeShort(term).writeShort(this.index).writeShort(0)
				.writeStream(stream);
	}

	public final String getTitle() {
		return SlotStore.getString(901);
	}

	public final boolean hasWidth() {
		if (this.width != 0)
			return true;
		return false;
	}

	public final boolean hasHeight() {
		if (this.height != 0)
			return true;
		return false;
	}

	public final boolean hasDepth() {
		if (this.depth != 0)
			return true;
		return false;
	}

	public final boolean isUnbound() {
		// An index of -1 marks a node with no bound position.
		if (this.index == -1)
			return true;
		return false;
	}

	public final boolean isFixed() {
		return this.fixed;
	}

	public final void unfix() {
		this.fixed = false;
		this.refresh();
	}

	public final void setDimension(int mode, int value) {
		// Any mode other than 2 or 3 sets depth.
		if (mode == 2) {
			this.width = value;
		} else if (mode == 3) {
			this.height = value;
		} else {
			this.depth = value;
		}

	}
}
