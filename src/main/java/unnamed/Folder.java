package unnamed;

public final class Folder extends Group {

		/** The group id. */
		public int groupId;

		/** A group of the session, with its id and label. */
		public Folder(ContactListBase session, int groupId, String label)
		{
			super(session);
			this.groupId = groupId;
			setLabel(label);
		}

		/** Create menu item from its own representation. */
		public Folder(ContactListBase session, ByteBuffer in)
		{
			super(session);
			groupId = in.readInt();
			setLabel(in.readUtf16LeString());
			// The layout is the group id, the label, a child count with that many Nodes, then
			// the collapsed flag. write must stay in this order.
			for (int length = in.readInt(); length > 0; length--)
				addItem(new Node(session, in));
			collapsed = in.readBoolean();
		}

		/** Create type for misc menu items. */
		public Folder()
		{
			super(null);
		}

		/** Write current data into output stream. */
		public final void write(ByteBuffer out)
		{
			out.writeInt(groupId);
			out.writeUtf16Le(label);
			super.write(out);
		}

		/** Return object identifier. */
		public final int getType()
		{
			return groupId;
		}

		/** Build request packet with the ids of the children, skipping one id and appending another. */
		public final ByteBuffer buildPacket(String name, int skipIndex, int addIndex)
		{
			ByteBuffer postData = new ByteBuffer().writeShort(200);

			// The count is adjusted by 2 per id added or skipped. For example, 3 children with
			// both options set give 2 - 2 + 6 = 6.
			int length = ((addIndex != -1) ? 2 : 0) - ((skipIndex != -1) ? 2 : 0);
			int count = items.size();

			ByteBuffer tlv = postData.writeShort(length + (count << 1));
			int childIndex;

			for (int i = 0; i < count; i++)
			{
				childIndex = ((Node) getItem(i)).itemId;

				// Every child whose id matches skipIndex is skipped. If none matches, the written
				// count no longer matches the ids sent.
				if (skipIndex != childIndex)
					tlv.writeShort(childIndex);
			}

			if (addIndex != -1)
			{
				tlv.writeShort(addIndex);
			}
			return new ByteBuffer().writeModifiedUtf(name).writeShort(groupId).writeShort(0).writeShort(1).writePrefixedBuffer(tlv);
		}

		/** Return whether it is an object group or not. */
		public final boolean hasChildren()
		{
			// Negative indexes mark non-group menus.
			if (groupId >= 0)
				return true;
			else
				return false;
		}
}
