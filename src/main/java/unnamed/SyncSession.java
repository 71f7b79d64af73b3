/*
 * Drives one network session through a connect-and-login state machine in poll() and keeps a list
 * of Attribute entries that is saved with the session. poll() opens a first connection and reads a
 * text reply. It keeps only the digits, dots and colons of that reply, reconnects to the result
 * and then parses framed packets, dispatching on their type field. User actions build request
 * packets, and most pass through queueRequest, which records them in requests keyed by packet
 * sequence. The entries list always ends with a placeholder from addFreshEntry. serialize skips
 * that placeholder, and the restoring constructor appends a new one.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class SyncSession extends BaseSession {
	public String name;
	public int index;
	/**
	 * Attribute objects; the last element is the placeholder appended by addFreshEntry and is left
	 * out of serialize.
	 */
	public Vector entries;
	public boolean loaded;
	/**
	 * Stored inside the saved blob alongside entries; reset to null together with entries whenever
	 * the blob cannot be parsed.
	 */
	public String key;
	/**
	 * Trailing marker written by serialize and checked when restoring; a mismatch throws, which
	 * discards key and entries.
	 */
	private static final int IDENTITY = 21554;
	/**
	 * Fresh session: status 0 is offline, targetStatus 1 is the status the login will request, and
	 * the default group is a Channel with id -1 and flags 102.
	 */
	public SyncSession(int type, String name, String legacy) {
		super(type, name, legacy, 0);
		status = 0;
		targetStatus = 1;
		final Channel c = new Channel(this, -1, 102, Helpers.getString(852));
		c.isDefault = true;
		defaultGroup = c;
	}
	/**
	 * Restores in the order write produced: base fields, group count and each group, the default
	 * group, then a length-prefixed blob of entries.
	 */
	public SyncSession(Buffer b) {
		super(b, 0);
		for (int n = b.readInt(); n > 0; --n) children.addElement(new Channel(this, b));
		final Channel c = new Channel(this, b);
		c.isDefault = true;
		defaultGroup = c;
		Buffer buf = new Buffer();
		int n;
		// The blob is copied into its own buffer and b is skipped past it. A bad blob therefore
		// cannot leave b misaligned for later reads.
		if ((n = b.readInt()) > 0) {
			buf.write(b.data, b.offset, n);
			b.skip(n);
		}
		try {
			key = buf.readText();
			// The name string that serialize writes is read here and dropped; the name field is
			// not restored from it.
			buf.readString();
			entries = new Vector();
			n = buf.readInt();
			for (int i = 0; i < n; ++i) entries.addElement(Attribute.read(buf));
			if (buf.readShort() != IDENTITY) throw new Throwable();
			// Re-adds the placeholder entry that serialize left out.
			addFreshEntry(false);
		} catch (Throwable x) {
			key = null;
			entries = null;
		}
	}
	public final void write(Buffer buf) {
		super.write(buf);
		final Buffer data = serialize();
		// A length prefix lets the constructor skip the blob; an empty blob is written as length
		// 0, which the constructor's n > 0 check treats as no blob.
		buf.writeInt(data.available).write(data, data.available);
	}
	private final Buffer serialize() {
		final Buffer buf = new Buffer();
		try {
			int n = getEntryCount();
			// Needs key, name and at least three entries counting the placeholder. Otherwise the
			// blob is emptied and saved as length 0.
			if (key == null || name == null || n < 3) throw new Throwable();
			buf.writeWord(20480);
			buf.writeText(key);
			buf.writeString(name);
			// n - 1 because the placeholder is not written; for 4 entries the count is 3 and 3
			// entries follow.
			buf.writeInt(n - 1);
			for (int b = 0; b < n; ++b) {
				final Attribute a = (Attribute) entries.elementAt(b);
				// The identity comparison skips exactly the last element.
				if (a == lastEntry()) continue;
				a.write(buf);
			}
			buf.writeShort(IDENTITY);
		} catch (Throwable x) {
			// Clearing drops any partial output, so write stores either a complete blob or
			// nothing.
			buf.clear();
		}
		return buf;
	}
	/**
	 * The reserved, extra and service groups use flags 101, 104 and 103; getUserGroups hides 101,
	 * 102 and 103 but not 104.
	 */
	public final Handle createReservedGroup() {
		return new Channel(this, -1, 101, Helpers.getString(853));
	}
	public final Handle createExtraGroup() {
		return new Channel(this, -1, 104, Helpers.getString(855));
	}
	public final Handle createServiceGroup() {
		return new Channel(this, -1, 103, Helpers.getString(854));
	}
	/**
	 * Returns 0 so callers can write status = reset() and mark the session offline in one step.
	 */
	public final int reset() {
		connection = null;
		pingInterval = 0L;
		clearState();
		requests.removeAllElements();
		return 0;
	}
	public final int getIcon() {
		// States 1 to 99 are the connect and login steps, so any of them shows the connecting
		// icon.
		if (state >= 1 && state < 100) return 155;
		switch (status) {
			case 0: return 157;
			case 1: return 158;
			case 2: return 159;
			case 3: return 160;
			case 260: return 161;
			case 516: return 162;
			// Other statuses use their high byte: status 1028 gives 159 + 4 = 163.
			default: return 159 + (status >> 8);
		}
	}
	/**
	 * Each call advances at most one step of states 1 to 4 and counts it with counter 1258. From
	 * state 5 on, it reads and handles every complete packet already received.
	 */
	public final void poll() {
		switch (state) {
			case 0:
				progress = 0;
			break;
			case 1:
				progress = 20;
				index = 0;
				connection = new Helpers(Helpers.getString(349));
				state = 2;
				Helpers.count(1258, 1);
			break;
			case 2:
				// getState() of 2 is treated as connected here and in state 4.
				if (connection.getState() == 2) {
					progress = 40;
					state = 3;
					Helpers.count(1258, 1);
				} else progress = 30;
			break;
			case 3:
				connection.read(input);
				if (input.available > 0) {
					progress = 60;
					final StringBuffer ip = Helpers.stringBuffer();
					// Drains the whole reply and keeps only digits, dots and colons, which become
					// the address for the second connection.
					while (input.available > 0) {
						char c;
						if ((c = (char) input.readByte()) >= '0' && c <= '9' ||
							c == '.' || c == ':') ip.append(c);
					}
					// Command 3 is the value disconnect also sets on a connection it drops; here
					// it ends the first connection before it is replaced.
					connection.command = 3;
					connection = new Helpers(Helpers.bufferString(ip));
					state = 4;
					Helpers.count(1258, 1);
				}
			break;
			case 4:
				if (connection.getState() == 2) {
					progress = 80;
					// The body-less 4097 packet opens the exchange; the server answers with 4098
					// in the frame loop below.
					send(Helpers.packet(this, 4097, null));
					state = 5;
					Helpers.count(1258, 1);
				}
			break;
			default:
			break;
		}
		if (state >= 5) {
			connection.read(input);
			while (true) {
				final Buffer in = input;
				final int len = in.available;
				// every packet starts with this magic value
				if (len >= 4 && in.peekInt(0) != 0xdeadbeef) throw new RuntimeException();
				// 44 byte header, payload length at offset 16
				final int payload = len >= 44 ? in.peekInt(16) : 0;
				if (payload < 0) throw new RuntimeException();
				Buffer pk;
				// A frame is complete only when the 44 header bytes and the whole payload are
				// buffered. With len 50 and payload 10, only 6 payload bytes are present, so the
				// loop waits.
				if (len >= 44 && len - 44 >= payload) {
					// Header and payload are copied out of input, consuming them, so the next pass
					// starts at the next frame.
					final Buffer header = new Buffer().write(in, 44);
					pk = header.write(in, header.peekInt(16));
				} else pk = null;
				if (pk == null) {
					// With no complete frame, a nonzero status on a connection whose state fell to
					// 0 counts as a drop and resets the session to offline.
					if (status != 0 && connection != null && connection.getState() == 0) {
						state = 0;
						status = reset();
					}
					// Sends a 4102 keep-alive once pingInterval milliseconds have passed since
					// lastPing.
					if (pingInterval != 0L && Helpers.time(1348) - lastPing >= pingInterval) send(Helpers.packet(this, 4102, null));
					return;
				}
				Helpers.logPacket(this, pk);
				// Type sits at header offset 12 and sequence at offset 8; queueRequest reads the
				// sequence from the same offset.
				int type = pk.peekInt(12), sequence = pk.peekInt(8);
				pk.skip(44);
				switch (type) {
					case 4098: {
						// The interval arrives in seconds; 30 becomes 30000 milliseconds.
						pingInterval = pk.readInt() * 1000L;
						lastPing = Helpers.time(1348);
						// The low three bits of the requested status; for 260 this is 4.
						final int level = targetStatus & 7;
						final String name = typeName(), desc = typeDescription();
						boolean plain;
						// Login request 4152 carries login, password, level, status name and
						// description, then fixed fields. Option 105 replaces two of them with -1
						// and the string 851. State 6 then waits for the roster.
						send(Helpers.packet(this, 4152,
							new Buffer().writeString(login).writeString(password).writeInt(level).writeString(name).writeText(desc).writeText(Helpers.getString(851)).writeInt((plain = Helpers.option(105)) ? -1 : 22)
								.writeString(plain ? Helpers.getString(851) : new Buffer().appendCount(729).appendCode(2229453).toText()).writeInt(2).writeShort(29301)
								.writeString(new Buffer().appendCount(730).appendCode(2098381).appendCode(2097374).appendCode(3998468).appendCode(2098384).appendCode(3998466).appendCode(2098382)
								.appendCode(3998467).appendCode(2098383).appendCode(3998465).appendCode(2098386).appendCode(3998464).appendCode(1235).toText()).writeInt(3).writeByte(2)
								.writeText(Helpers.stringOf((Object) Helpers.property(222))).writeInt(44).writeByte(1).writeString(Helpers.property(223))));
						state = 6;
						break;
					}
					case 4100:
						progress = 85;
						Helpers.onLogin(this);
					break;
					case 4101:
						handleServerClose();
					break;
					case 4105:
						Helpers.handleMessage(this, pk, 0L);
					break;
					case 4111: {
						final int code = pk.readInt();
						final String extra = pk.readString();
						pk.readText();
						pk.readText();
						// Items are keyed by lower-case uid; temporary items ignore presence
						// updates.
						final Property p = (Property) items.get(pk.readString().toLowerCase());
						if (p != null && !p.isTemporary()) {
							pk.readInt();
							final String message = pk.readString();
							final int old = p.status;
							p.status = code;
							p.statusMessage = message;
							p.statusText = Helpers.statusText(code, extra);
							// Code 0 gives presence 2 and any other code gives presence 0.
							p.presence = code != 0 ? 0 : 2;
							p.changed = true;
							p.update();
							// Signals only when the item goes from code 0 to a nonzero code.
							if (old == 0 && code != 0) Helpers.signal(1);
						}
						break;
					}
					case 4114:
					case 4122:
					case 4124:
					case 4136:
					case 4160:
						Helpers.handlePacket(this, pk, sequence);
					break;
					case 4115:
						handleSyncDone();
					break;
					case 4117:
						// The body is a run of field and value pairs read until it is empty; field
						// 354 sets ownInfo and field 722 shows a notice.
						while (pk.available > 0) {
							final String field = pk.readString();
							final String value = pk.readText();
							if (Helpers.getString(354).equals(field)) ownInfo = value;
							if (Helpers.getString(722).equals(field) && value != null) Helpers.showNotice(this, Helpers.stringOf((Object) value), null, null);
						}
					break;
					case 4125:
						Helpers.handleInfo(this, pk);
					break;
					case 4129: {
						final String uid = pk.readString();
						final Property p;
						// Clears pending bit 1 on the item, if it exists, then replies with an
						// auth packet for the uid.
						if (null != (p = (Property) items.get(uid))) p.pendingFlags &= ~1;
						send(Helpers.authPacket(this, uid));
						break;
					}
					case 4151: {//Roster
						// Status takes the requested value before the error check; on error it is
						// reset below.
						status = targetStatus;
						resetRoster();
						final int error;
						if ((error = pk.readInt()) == 0) {
							final int groupCount = pk.readInt();
							final String a = pk.readString(), b = pk.readString();
							final Vector g = this.children;
							// String a lists the group field types; the first two fields, flags
							// and name, are read directly and the rest are skipped by type.
							final int groupFields = a.length();
							for (int j = 0; j < groupCount; ++j) {
								int isGroup = pk.readInt();
								String name = pk.readText();
								// Groups with bit 1 set are not added, but their fields are still
								// read so the packet stays aligned.
								if ((isGroup & 1) == 0) g.addElement(new Channel(this, j, isGroup, name));
								// A field marked 'u' is an int and any other field is a string;
								// for a = "xxus" the loop reads one int then one string.
								for (int k = 2; k < groupFields; ++k) if (a.charAt(k) == 'u') pk.readInt(); else pk.readString();
							}
							// Roster item indices start at 20.
							int itemIndex = 20;
							final String empty = Helpers.getString(851);
							final int bn = b.length();
							final Vector all = this.children;
							final String special = Helpers.getString(1093);
							while (pk.available > 0) {
								int flags = pk.readInt();
								final int group = pk.readInt();
								final String grf = pk.readString().toLowerCase(), patt = pk.readText();
								final int first = pk.readInt(), second = pk.readInt();
								final String extra = pk.readString();
								String third = empty, fourth = empty;
								// mb counts item fields read so far. The first seven are fixed and
								// each optional field is read only if b lists it. For bn = 9,
								// third and one text are read, mb ends at 9 and nothing is
								// skipped.
								int mb = 7;
								if (7 < bn) {
									third = pk.readString();
									mb++;
								}
								if (mb < bn) {
									pk.readText();
									mb++;
								}
								if (mb < bn) {
									pk.readText();
									mb++;
								}
								if (mb < bn) {
									pk.readInt();
									mb++;
								}
								if (mb < bn) {
									fourth = pk.readString();
									mb++;
								}
								// An item in the special group, or one with flag 0x100000, gets
								// bit 1 when its extra string is empty. It is then not added,
								// though its index is still used.
								if ((grf.equals(special) || (flags & 0x100000) != 0) && extra.length() == 0) flags |= 1;
								// Strips 0x10000, the flag createTemporaryItem gives, so roster
								// items never carry it.
								final int itemFlags = flags & ~0x10000;
								if (0 == (itemFlags & 1)) {
									final Vector groups = this.children;
									final int size = groups.size();
									Handle target = null;
									for (int k = 0; k < size; ++k) {
										final Channel ch = (Channel) groups.elementAt(k);
										if (ch.id == group) {
											target = ch;
											break;
										}
									}
									// unknown group ids go to the first group
									if (target == null) target = (Channel) all.elementAt(0);
									target.addItem((Object) new Property(this, itemIndex, itemFlags, group, grf, patt, first, second, extra, third, fourth));
								}
								itemIndex++;
								for (int k = mb; k < bn; ++k) if (b.charAt(k) == 'u') pk.readInt(); else pk.readString();
							}
							// State 100 ends the connecting range that getIcon checks.
							state = 100;
							progress = 100;
							break;
						}
						// A nonzero roster error shows string 317 followed by the code, closes the
						// connection and returns the session to offline.
						Helpers.showError((Object) Helpers.bufferString(Helpers.stringBuffer().append(Helpers.getString(317)).append(error)));
						connection.command = 3;
						state = 0;
						status = reset();
						clearState();
						break;
					}
					case 4168:
						Helpers.handleEvent(this, pk.readInt(), pk.readLong(), pk.readLong());
					break;
					default:
					break;
				}
				// Counts each handled frame; the loop then looks for the next one.
				Helpers.count(1257, 1);
			}
		}
	}
	/**
	 * The array is the packet buffer followed by an operation code and its arguments. Slot 0 is
	 * replaced by the boxed sequence from offset 8 so a later reply can find the request. The
	 * buffer is returned for sending.
	 */
	public final Buffer queueRequest(Object request) {
		final Object[] parts = (Object[]) request;
		final Buffer b = (Buffer) parts[0];
		parts[0] = Helpers.box(b.peekInt(8));
		requests.addElement(request);
		return b;
	}
	/**
	 * Linear scan that returns the first item matching uid, or null.
	 */
	public final Property findItem(String uid, Property item) {
		Enumeration E = items.elements();
		while (E.hasMoreElements()) {
			final Property c = (Property) E.nextElement();
			if (c.matches(uid) && c != null) {
				return c;
			}
		}
		return null;
	}
	/**
	 * Maps the requested status to its display name; other values append the high byte to string
	 * 1018.
	 */
	private final String typeName() {
		switch (targetStatus) {
			case 1: 	return Helpers.getString(1013);
			case 2: 	return Helpers.getString(1014);
			case 3: 	return Helpers.getString(1015);
			case 260: 	return Helpers.getString(1016);
			case 516: 	return Helpers.getString(1017);
			default:	return new StringBuffer().append(Helpers.getString(1018)).append(targetStatus >> 8).toString();
		}
	}
	private final String typeDescription() {
		switch (targetStatus) {
			case 1: 	return Helpers.getString(482);
			case 2: 	return Helpers.getString(484);
			case 3: 	return Helpers.getString(486);
			case 260: 	return Helpers.getString(483);
			case 516: 	return Helpers.getString(485);
			// For other values the string index comes from the high byte: targetStatus 1284 has
			// high byte 5 and gives 155 + 5 - 4 = 156.
			default:	return Helpers.getString(155 + (targetStatus >> 8) - 4);
		}
	}
	/**
	 * Online, the new status is applied and sent at once as packet 4130. While connecting the
	 * result is 352. Otherwise a connection is started.
	 */
	public final int setMode2(int mode) {
		targetStatus = mode;
		if (isOnline()) {
			status = mode;
			final int level = targetStatus & 7;
			final String
				type = typeName(),
				desc = typeDescription(),
				bgc = Helpers.getString(851);
			// Level 3 is sent as Integer.MIN_VALUE instead of 3.
			send(Helpers.packet(this, 4130, new Buffer().writeInt(level != 3 ? level : Integer.MIN_VALUE)
				.writeString(type).writeText(desc).writeText(bgc).writeInt(Helpers.option(105) ? -1 : 18)));
			return 0;
		}
		if (isConnecting()) return 352;
		return connect();
	}
	public final int sendMessage(Item item, String name2, long expiration) {
		int six;
		// A nonzero code from the base class is returned unchanged; the same pattern opens most
		// actions below.
		if (0 != (six = super.sendMessage(item, name2, expiration))) return six;
		send(Helpers.messagePacket(this, (Property) item, name2, expiration));
		return 0;
	}
	public final int renameGroup(Handle item, String title) {
		int six;
		if (0 != (six = super.renameGroup(item, title))) return six;
		final Channel c = (Channel) item;
		// Group updates use request 4123 with the group id and flags, and the new title in both
		// text fields; operation code 1.
		send(queueRequest(new Object[]{Helpers.packet(this, 4123,
				new Buffer().writeInt(c.id).writeInt(c.flags).writeInt(0).writeText(title).writeText(title).writeInt(0)),
				Helpers.box(1), c, title}));
		return 0;
	}
	public final int addGroup(String name) {
		int six;
		if (0 != (six = super.addGroup(name))) return six;
		int id;
		send(queueRequest(new Object[]{Helpers.packet(this, 4121,
				new Buffer().writeInt(id = children.size() << 24 | 2)
				.writeInt(0).writeInt(0).writeText(name).writeInt(0).writeInt(0).writeInt(0)), Helpers.box(4), name,
				Helpers.box(id)}));
		return 0;
	}
	public final int removeGroup(Handle c) {
		int six;
		if (0 != (six = super.removeGroup(c))) return six;
		final Channel ch = (Channel) c;
		String title;
		send(queueRequest(new Object[]{Helpers.packet(this, 4123,
				new Buffer().writeInt(ch.id).writeInt(ch.flags | 1).writeInt(0).writeText(title = ch.name).writeText(title).writeInt(0)), Helpers.box(3), ch}));
		return 0;
	}
	public final int removeItem(Item item) {
		int six;
		if (0 != (six = super.removeItem(item))) return six;
		// Temporary items are removed locally only; others go out as 4123 with bit 1 set,
		// operation code 2.
		if (item.isTemporary()) removeLocal(item, true);
		else {
			final Property p = (Property) item;
			send(queueRequest(new Object[]{Helpers.packet(this, 4123,
					new Buffer().writeInt(p.itemId)
					.writeInt(p.flags | 1)
					.writeInt(p.groupId)
					.writeString(p.uid)
					.writeText(p.nick)
					.writeString(p.extra)),
					Helpers.box(2), p}));
		}
		return 0;
	}
	public final int requestItemInfo(Item item) {
		int six;
		if (0 != (six = super.requestItemInfo(item))) return six;
		send(Helpers.contactPacket(this, ((Property) item).uid, 7));
		return 0;
	}
	public final int saveSettings(Object settings) {
		int six;
		if (0 != (six = super.saveSettings(settings))) return six;
		final String[] values = (String[]) settings;
		final Buffer buf = new Buffer();
		for (int i = 0; i < values.length; ++i) {
			final String key;
			// fields 2 to 4 are written with a flag
			if (i != 9 && (key = values[i]) != null && key.length() > 0) buf.writeInt(i).writeString(key, 1 << i & 0x1c);
		}
		if (values[9] != null && values[9].length() > 0) buf.writeInt(9).writeString(values[9]);
		send(queueRequest(new Object[] {Helpers.packet(this, 4137, buf), Helpers.box(8)}));
		return 0;
	}
	/**
	 * Codes: 237 offline, 531 no name, 532 no members, 351 a member already in the roster, 350 no
	 * groups.
	 */
	public final int addChat(String name, String[] members) {
		if (!isOnline()) return 237;
		if (name == null || name.length() == 0) return 531;
		int length;
		if (members == null || (length = members.length) == 0) return 532;
		for (Enumeration e = items.elements();
			e.hasMoreElements();) {
			final Property t = (Property) e.nextElement();
			for (int i = length - 1; i >= 0; --i) if (t.matches(members[i])) return 351;
		}//Roster for duplicates
		if (children.size() == 0) return 350;//No groups
		Channel ch = (Channel) children.elementAt(0);//First group
		String joined;
		send(queueRequest(new Object[]{Helpers.packet(this, 4121,
				new Buffer().writeInt(1048576).writeInt(103).writeString(Helpers.getString(1093))
				.writeText(name).writeString(joined = Helpers.join(members)).writeInt(0).writeInt(0)), Helpers.box(5), name, joined, ch}));
		return 0;
	}
	public final int editChat(Item item, Object[] data) {
		int six;
		if (0 != (six = super.editChat(item, data))) return six;
		final String title = (String) data[0];
		// data[0] is the title and every later element is a member.
		final String[] members = new String[data.length - 1];
		for (int i = 0; i < members.length; ++i) members[i] = (String) data[i + 1];
		final Property p = (Property) item;
		final int length;
		if ((length = members.length) == 0 && p.isReadOnly()) return 532;
		for (Enumeration e = items.elements();
			e.hasMoreElements();) {
			final Property t = (Property) e.nextElement();
			// The edited item itself is excluded, so its current members do not count as
			// duplicates.
			for (int i = length - 1; i >= 0; --i) if (t != item && t.matches(members[i])) return 351;
		}//Roster for duplicates
		final String joined = Helpers.join(members);
		send(queueRequest(new Object[]{Helpers.packet(this, 4123,
				new Buffer().writeInt(p.itemId)
				.writeInt(p.flags)
				.writeInt(p.groupId)
				.writeString(p.uid)
				.writeText(title)
				.writeString(joined)), Helpers.box(0), p, title, joined}));
		return 0;
	}
	/**
	 * Returns the lowest id from 0 to 19 that no group uses, or 0 if all are taken. For ids {0, 1,
	 * 3} the answer is 2, since the inner loop reaches i == m without a match.
	 */
	public final int key() {
		final Vector l = children;
		final int m = l.size();
		// lowest group id below 20 that is not in use
		for (int k = 0; k < 20; ++k) {
			for (int i = 0; i <= m; ++i) {
				if (i == m) return k;
				if (((Channel) l.elementAt(i)).id == k) break;
			}
		}
		return 0;
	}
	public final int addContact(String name, String email, String digest, Handle group) {
		int six;
		if (0 != (six = super.addContact(name, email, digest, group))) return six;
		// An auth request is sent before the add request itself.
		send(Helpers.authPacket(this, name));
		final Channel g = (Channel) group;
		final Buffer head = new Buffer().writeInt(0)
				.writeInt(g.id)
				.writeString(name)
				.writeText(email)
				.writeInt(0);
		final String[] values = {ownInfo, digest};
		final Buffer list = new Buffer();
		list.writeInt(2);
		// The add request carries a count of 2 followed by ownInfo and the digest as text.
		for (int i = 0; i < 2; ++i) list.writeText(values[i]);
		send(queueRequest(new Object[]{Helpers.packet(this, 4121, head.writeBytes(list.toBytes()).writeInt(0)),
				Helpers.box(9), name, email, g}));
		return 0;
	}
	public final int toggleIgnored(Item item) {
		int six;
		if (0 != (six = super.toggleIgnored(item))) return six;
		final Property p;
		if ((p = (Property) item).isReadOnly()) return 353;
		final int flags;
		// If 0x10 is set, both 0x10 and 0x20 are cleared; otherwise both are set.
		send(Helpers.flagsPacket(this, p, ((flags = p.flags) & 0x10) != 0 ? flags & ~0x30 : flags | 0x10 | 0x20));
		return 0;
	}
	public final int toggleVisible(Item item) {
		int six;
		if (0 != (six = super.toggleVisible(item))) return six;
		final Property p;
		if ((p = (Property) item).isReadOnly()) return 353;
		// Flips 8 and, if 8 is now set, clears 4, so the two bits are never both set: flags 4
		// becomes 12, then 8.
		if (((six = p.flags ^ 8) & 8) != 0) six &= ~4;
		send(Helpers.flagsPacket(this, p, six));
		return 0;
	}
	public final int toggleInvisible(Item item) {
		int six;
		if (0 != (six = super.toggleInvisible(item))) return six;
		final Property p;
		if ((p = (Property) item).isReadOnly()) return 353;
		// The mirror of toggleVisible: flips 4 and clears 8 when 4 ends up set.
		if (((six = p.flags ^ 4) & 4) != 0) six &= ~8;
		send(Helpers.flagsPacket(this, p, six));
		return 0;
	}
	public final int sendItemRequest(Item item) {
		int six;
		if (0 != (six = super.sendItemRequest(item))) return six;
		final Property p = (Property) item;
		// Request 4104 with the fixed value 1024 and the item uid.
		send(Helpers.packet(this, 4104,
				new Buffer().writeInt(1024).writeString(p.uid).writeInt(0).writeInt(0)));
		return 0;
	}
	public final Vector getUserGroups() {
		final Vector ret = Helpers.newVector();
		final Vector l = children;
		final int size = l.size();
		for (int i = 0; i < size; ++i) {
			final Channel this_channel = (Channel) l.elementAt(i);
			final int flags;
			// Leaves out groups with bit 1 set and the built-in kinds 101, 102 and 103.
			if (((flags = this_channel.flags) & 1) == 0 &&
				flags != 103 &&
				flags != 101 &&
				flags != 102) ret.addElement(this_channel);
		}
		return ret;
	}
	public final int moveItem(Item item, Handle id, Handle where) {
		int six;
		if (0 != (six = super.moveItem(item, id, where))) return six;
		final Property p;
		if ((p = (Property) item).isReadOnly()) return 353;
		final Channel target = (Channel) where;
		// The item is resent as 4123 with the target group id; operation code 12.
		send(queueRequest(new Object[]{Helpers.packet(this, 4123,
				new Buffer().writeInt(p.itemId)
				.writeInt(p.flags)
				.writeInt(target.id)
				.writeString(p.uid)
				.writeText(p.nick)
				.writeString(p.extra)),
				Helpers.box(12), p, target}));
		return 0;
	}
	public final int disconnect() {
		int six;
		if (0 != (six = super.disconnect())) return six;
		// Sends 4194, ends and drops the connection, and returns to offline.
		send(Helpers.packet(this, 4194, null));
		connection.command = 3;
		connection = null;
		state = 0;
		status = reset();
		return 0;
	}
	public final int showInfo(Object data) {
		Helpers.showInfo((String) data, this);
		return 0;
	}
	public final int showItemInfo(Item item) {
		Helpers.showInfo(((Property) item).uid, this);
		return 0;
	}
	public final Item createTemporaryItem(String id) {
		final String empty = Helpers.getString(851);
		final Property p;
		// The temporary item gets flags 65536 and group 3 and sits in the default group; request
		// 13 asks the server about the id.
		defaultGroup.addItem((Object) (p = new Property(this, 0, 65536, 3, id, id, 0, 0, empty, empty, empty)));
		send(Helpers.contactPacket(this, id, 13));
		return p;
	}
	/**
	 * Maps a mode index to a status value; any index other than 0 to 4 disconnects.
	 */
	public final void selectMode(int mode) {
		switch (mode) {
			case 0: setMode2(1); return;
			case 1: setMode2(260); return;
			case 2: setMode2(2); return;
			case 3: setMode2(516); return;
			case 4: setMode2(3); return;
			default: disconnect(); return;
		}
	}
	public final int getEntryCount() {return entries == null ? 0 : entries.size();}
	/**
	 * free records whether entries already existed; a placeholder is added only when the list is
	 * created here.
	 */
	public final void loadEntries(Object data) {
		loaded = false;
		boolean free = true;
		if (entries == null) {
			free = false;
			entries = new Vector();
		}
		mergeEntries(Helpers.getField(data, Helpers.getString(1079)));
		key = Helpers.getStringField(data, Helpers.getString(1078));
		addFreshEntry(free);
	}
	/**
	 * Matches by the id field 1043: known entries are updated in place and unknown ones appended.
	 */
	private void mergeEntries(Object data) {
		final int size = ((Vector) data).size();
		for (int i = 0; i < size; ++i) {
			final Object item = Helpers.getElement(data, i);
			final Attribute old;
			if ((old = getEntry(Helpers.getIntField(item, Helpers.getString(1043)))) == null) {
				entries.addElement(new Attribute(item));
			} else old.update(item);
		}
	}
	// adds an entry with the lowest unused id above zero
	private void addFreshEntry(boolean free) {
		if (!free) {
			int i = 0;
			boolean used;
			do {
				used = false;
				++i;
				Enumeration E = entries.elements();
				while (E.hasMoreElements()) {
					if (((Attribute) E.nextElement()).id == i) used = true;
				}
			} while (used);
			entries.addElement(new Attribute(i));
		}
	}
	public final Attribute getEntry(int id) {
		Enumeration e = entries.elements();
		while (e.hasMoreElements()) {
			final Attribute a = (Attribute) e.nextElement();
			if (a.id == id) return a;
		}
		return null;
	}
	/**
	 * Vector.lastElement throws NoSuchElementException when the list is empty.
	 */
	public final Attribute lastEntry() {
		return (Attribute) entries.lastElement();
	}

	/**
	 * Returns the first entry whose contains accepts key, or null.
	 */
	public final Attribute findEntry(String key) {
		Enumeration E = entries.elements();
		while (E.hasMoreElements()) {
			Attribute a = (Attribute) E.nextElement();
			if (a.contains(key)) return a;
		}
		return null;
	}

	public final void removeMember(String member) {
		// Removes member from the member lists and info map of every entry that contains it; if it
		// owned an entry, the owner becomes string 851.
		for (int i = getEntryCount() - 1; i >= 0; --i) {
			final Attribute old;
			if ((old = (Attribute) entries.elementAt(i)).contains(member)) {
				old.members.removeElement(member); old.extraMembers.removeElement(member);
				old.memberInfo.remove(member);
				if (member.equals(old.owner)) old.owner = Helpers.getString(851);
			}
		}
	}
	/**
	 * Prefers the entry named by string 1051 and falls back to the one named by 1046, or null.
	 */
	public final Attribute defaultEntry() {
		Attribute a;
		if ((a = findEntryByName(Helpers.getString(1051))) != null) return a;
		return findEntryByName(Helpers.getString(1046));
	}
	private Attribute findEntryByName(String k) {
		Enumeration E = entries.elements();
		while (E.hasMoreElements()) {
			final Attribute a = (Attribute) E.nextElement();
			if (a.name.equals(k)) return a;
		}
		return null;
	}
}
