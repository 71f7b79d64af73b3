package unnamed;

public final class Folder extends TreeNode {

		/** Menu type. */
		public int index;

		/** Create attribute template. */
		public Folder(RemoteSession session, int index, String label)
		{
			super(session);
			this.index = index;
			setLabel(label);
		}

		/** Create menu item from its own representation. */
		public Folder(RemoteSession session, ByteBuffer in)
		{
			super(session);
			index = in.readInt();
			setLabel(in.readString());
			// The layout is the index, the label, a child count with that many Attachments, then
			// the collapsed flag. write must stay in this order.
			for (int length = in.readInt(); length > 0; length--)
				addChild(new Attachment(session, in));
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
			out.writeInt(index);
			out.writeString(label);
			super.write(out);
		}

		/** Return object identifier. */
		public final int getKey()
		{
			return index;
		}

		/** Build request packet with the ids of the children, skipping one id and appending another. */
		public final ByteBuffer buildPacket(String tid, int nullIndex, int attachIndex)
		{
			ByteBuffer postData = new ByteBuffer().putInt(200);

			// The count is adjusted by 2 per id added or skipped. For example, 3 children with
			// both options set give 2 - 2 + 6 = 6.
			int length = ((attachIndex != -1) ? 2 : 0) - ((nullIndex != -1) ? 2 : 0);
			int count = children.size();

			ByteBuffer c = postData.putInt(length + (count << 1));
			int attachment;

			for (int i = 0; i < count; i++)
			{
				attachment = ((Attachment) getChild(i)).id;

				// Every child whose id matches nullIndex is skipped. If none matches, the written
				// count no longer matches the ids sent.
				if (nullIndex != attachment)
					c.putInt(attachment);
			}

			if (attachIndex != -1)
			{
				c.putInt(attachIndex);
			}
			return new ByteBuffer().putString(tid).putInt(index).putInt(0).putInt(1).putStream(c);
		}

		/** Return whether it is an object group or not. */
		public final boolean isGroup()
		{
			// Negative indexes mark non-group menus.
			if (index >= 0)
				return true;
			else
				return false;
		}
}
