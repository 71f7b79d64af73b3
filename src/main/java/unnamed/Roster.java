package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A mail folder with its messages, indexed by key.
 */
public final class Roster {

	/** Name. */
	public String name;
	
	public int total;
	
	public int id;
	
	public int remaining;
	
	/** Title of the panel. */
	public String label;
	
	/** Key of each message. */
	public final Vector keys;
	
	/** Selected keys. */
	public final Vector selected;
	
	/** Message of each key. */
	public final Hashtable records;
	
	/** Parameters by name. */
	public Hashtable settings;
	
	public Vector items;
	
	/** Whether the panel must be drawn again. */
	public boolean dirty;
	
	public boolean enabled;
	
	
	public Roster() {
		this.keys = new Vector();
		this.selected = new Vector();
		this.records = new Hashtable();
		this.enabled = true;
	}
	
	
	/**
	 * Writes the folder to an output stream, keeping at most 20 keys, and frees the
	 * heavy data of each message written.
	 */
	public final void writeTo(ByteBuffer output) {
		output.writeUtf16Le(this.name).writeInt(this.total).writeInt(this.id).writeInt(this.remaining).writeAscii(this.label);
		// This shrinks the key list itself, not just the output, so keys past the twentieth are
		// lost from this roster.
		if (this.keys.size() > 20) {
			this.keys.setSize(20);
		}

		int count = this.keys.size();
		output.writeInt(count);
		
		int i = 0;
		for (; i < count; ++i) {
			String key = (String) this.keys.elementAt(i);
			output.writeAscii(key);
			// A key with no stored record throws a NullPointerException on the next line.
			ChatMessage record = this.getRecord(key);
			output.writeLong(record.timestamp);
			ImageCache.writePairs(record.recipients, output);
			ImageCache.writePairs(record.copies, output);
			output.writeInt(record.kind).writeInt(record.flags).writeUtf16Le(ArrayUtil.orEmpty(record.text));
			// A subject over 3072 characters is saved as absent, and its attachments are dropped
			// with it.
			if (record.subject != null && record.subject.length() <= 3072) {
				output.writeInt(1).writeUtf16Le(record.subject).writeInt(1);
				Object[] attachments = record.attachments;
				if (attachments != null) {
					output.writeInt(attachments.length);

					for (int j = 0; j < attachments.length; ++j) {
						String[] attachment = (String[]) attachments[j];
						// Each attachment entry must hold at least six strings, and exactly six
						// are written.
						for (int k = 0; k < 6; ++k) {
							output.writeUtf16Le(attachment[k]);
						}
					}
				} else {
					output.writeInt(0);
				}
			} else {
				output.writeInt(0).writeInt(0);
			}

			// These fields are cleared once written, so a second write finds them empty.
			record.recipients = null;
			record.copies = null;
			record.text = null;
			record.subject = null;
			record.attachments = null;
		}

	}

	/**
	 * Reads a folder from an input stream.
	 */
	public static final Roster readFrom(ByteBuffer input) {
		// Fields are read in the same order writeTo writes them; the selection, settings and items
		// are not restored.
		Roster roster = new Roster();
		roster.name = input.readUtf16LeString();
		roster.total = input.readInt();
		roster.id = input.readInt();
		roster.remaining = input.readInt();
		roster.label = input.readLatin1String();
		int count = input.readInt();
		
		for (int i = 0; i < count; ++i) {
			String key = input.readLatin1String();
			roster.keys.addElement(key);
			roster.records.put(key, new ChatMessage(input, key));
		}

		return roster;
	}


	/**
	 * Fills the folder in.
	 * @param form source of the data.
	 */
	public final void initFrom(Object form) {
		this.name = Props.getString(form, 0x432);
		this.total = Props.getInt(form, 0x433);
		this.id = Props.getInt(form, 0x434);
		this.remaining = Props.getInt(form, 0x435);
		this.label = SlotStore.getString(0x385);
		this.dirty = true;
	}


	/**
	 * Makes a folder.
	 * @param form source of the data.
	 */
	public Roster(Object form) {
		this.keys = new Vector();
		this.selected = new Vector();
		this.records = new Hashtable();
		this.initFrom(form);
		this.enabled = true;
	}
	
	
	/**
	 * Only this constructor creates settings and items; enabled stays false and name stays null.
	 */
	public Roster(int id) {
		this.id = id;
		this.keys = new Vector();
		this.selected = new Vector();
		this.records = new Hashtable();
		this.settings = new Hashtable();
		this.items = new Vector();
	}
	
	
	private String getDisplayName() {
		// A name matching one of the five strings maps to the string at the same offset in the
		// second set; any other name is returned unchanged.
		for (int i = 0; i < 5; ++i) {
			if (this.name.equals(SlotStore.getString(i + 0x436))) {
				return SlotStore.getString(0x43b + i);
			}
		}
		return this.name;
	}
	
	
	public final boolean isSelected(String key) {
		return this.selected.contains(key);
	}
	
	
	public final ChatMessage getRecord(String key) {
		return key != null ? (ChatMessage) this.records.get(key) : null;
	}


	/**
	 * Whether it holds a key.
	 * @param key the key looked for.
	 * @return {@code boolean} true if the key is there.
	 */
	public final boolean hasKey(String key) {
		return this.keys.contains(key);
	}
	
	
	public final void deselect(String key) {
		this.selected.removeElement(key);
	}
	
	
	/** The address lines its messages show: 1 in Inbox and Spam, 2 in Sent and Drafts, else 3. */
	public final int getTier() {
		String displayName = this.getDisplayName();
		return displayName.equals(SlotStore.getString(0x43b)) || displayName.equals(SlotStore.getString(0x43f))
			? 1
					: (displayName.equals(SlotStore.getString(0x43d)) || displayName.equals(SlotStore.getString(0x43e))
							? 2
									: 3);
	}
	
	
	public final void decrementRemaining() {
		--this.remaining;
	}
	
	
	public final void incrementRemaining() {
		++this.remaining;
	}
	
	
	public final void decrementTotal() {
		--this.total;
	}


	/**
	 * A parameter of the folder as an int.
	 * @param key name of the parameter.
	 * @return {@code int}
	 */
	public final int getInt(String key) {
		// A missing or non-numeric value throws NumberFormatException.
		return Integer.parseInt((String) this.settings.get(key));
	}
	
	
	public final void setEnabled(boolean value) {
		this.enabled = value;
		this.dirty = true;
	}
	
	
	public final String describe() {
		// Rosters other than the current panel's show the display name and counts, for example
		// "Входящие [3/10]".
		if (this != SlotStore.getCurrentPanel().findFolderById(SlotStore.getInt(1366))) {
			return SplashCanvas.releaseStringBuffer(SplashCanvas.acquireStringBuffer()
			.append(this.getDisplayName()).append(' ').append('[').append(this.remaining).append('/').append(this.total).append(']'));
		} else {
			return this.name;
		}
	}

}
