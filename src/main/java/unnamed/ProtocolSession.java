/*
 * Runs one messaging account's login and session over framed connections, driven by repeated
 * processState calls that advance the integer stage: 0 is offline, 1 to 5 talk to a login server,
 * 6 and 7 open the address it returned, and 8 or higher handles incoming traffic until finishLogin
 * sets it to 100. The login phase leaves the returned address and cookie in fields for the second
 * connection, and retries rotate the login server. User actions such as adding, moving, renaming
 * or messaging contacts first run the base class check, then send frames. Frames expecting a reply
 * go through wrapPacket, which stores them in pending with a tag and any extra context for the
 * reply.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ProtocolSession extends ContactListBase {
	/**
	 * Numeric form of the login, parsed in both constructors and in configure; a non-numeric login
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public int uin;
	/**
	 * Reset to a fixed start value each time a connection is opened: once in stage 1 and again
	 * before the second connection in stage 5.
	 */
	public int flapSequence;
	public int flags;
	/**
	 * Holds the cookie from the login reply only between stage 5 and stage 7, where it is sent on
	 * the new connection and then set to null.
	 */
	private byte[] cookie;
	/**
	 * 0 from the moment the roster is requested in stage 7 until the first roster reply, when
	 * finishLogin sets it to 1.
	 */
	public int loggedIn;
	public int options;
	/**
	 * Each of the three maps goes from a contact key to a boxed id; applyIdMaps copies the entries
	 * onto contacts and then empties all three.
	 */
	public final Hashtable visibleIds;
	public final Hashtable invisibleIds;
	public final Hashtable ignoreIds;
	/**
	 * Login attempts left: connect sets it to 5, and every sign-off frame in stage 5 uses one.
	 */
	private int retries;

	/**
	 * Fresh account: the status stays at -1 until a connect succeeds, and a collapsed temporary
	 * folder with group id 0 is created as tempGroup outside contactGroups.
	 */
	public ProtocolSession(int id, String login, String password) {
		super(id, login, password, 1);

		uin = Integer.parseInt(login);
		currentStatus = -1;
		requestedStatus = 0;

		// create initial folder
		Folder folder = new Folder(this, 0, SlotStore.getString(902));
		folder.collapsed = true;
		tempGroup = folder;

		// set up tables
		visibleIds = new Hashtable();
		invisibleIds = new Hashtable();
		ignoreIds = new Hashtable();
	}

	public final int configure(String login, String password) {
		final int result = super.configure(login, password);
		if (0 != result)
			return result;

		// Runs only after the base class accepts the new login, so uin always matches the current
		// login.
		uin = Integer.parseInt(login);
		return 0;
	}

	/**
	 * Restores a saved account, reading in order the root folder count, that many folders, then
	 * the temporary folder; the buffer must be positioned at the count.
	 */
	public ProtocolSession(ByteBuffer buffer) {
		super(buffer, 1);

		uin = Integer.parseInt(login);

		// load all root children
		int count = buffer.readInt();
		// A count of zero or below loads no folders.
		for (; count > 0; --count)
			contactGroups.addElement(new Folder(this, buffer));

		// load current folder
		Folder folder = new Folder(this, buffer);
		folder.collapsed = true;
		tempGroup = folder;

		// set up tables
		visibleIds = new Hashtable();
		invisibleIds = new Hashtable();
		ignoreIds = new Hashtable();
	}

	/**
	 * The special groups use negative ids -1, -2 and -3, which newItemId never produces because it
	 * only returns 0x1000 to 0x7fff.
	 */
	public final Group createUnauthorizedGroup() {
		return new Folder(this, -1, SlotStore.getString(903));
	}

	public final Group createIgnoredGroup() {
		return new Folder(this, -2, SlotStore.getString(905));
	}

	public final Group createPhoneGroup() {
		return new Folder(this, -3, SlotStore.getString(904));
	}

	public final int connect() {
		final int result = super.connect();
		if (0 != result)
			return result;

		// A failed base connect returns its code before the retry budget is reset.
		retries = 5;

		return 0;
	}

	/**
	 * For example, xStatus 0 gives 257 and xStatus 3 gives 267 + 3 = 270.
	 */
	public final int getXStatusIcon() {
		return xStatus == 0 ? 257 : 267 + xStatus;
	}

	/**
	 * Returns -1 so callers can write currentStatus = resetState() and mark the account offline in
	 * the same step.
	 */
	public final int resetState() {
		// The old stream's state is set to 3 before the reference is dropped.
		if (null != connection)
			connection.state = 3;
		connection = null;
		pingInterval = 0L;
		resetItems();
		pending.removeAllElements();
		return -1;
	}

	public final int getStatusIcon() {
		// While login is in progress (stage 1 to 99), the connecting icon is shown whatever the
		// status is.
		if (stage >= 1 && stage < 100)
			return 266;
		// The status picks the high bits and the extra status icon fills the low bits; for
		// example, status 1 with xStatus 0 gives 257 | 0xfa0000 = 0xfa0101.
		int base = getXStatusIcon();
		switch (currentStatus) {
		case -1:
			return 256;
		case 1:
			return base | 0xfa0000;
		case 2:
			return base | 0xfc0000;
		case 4:
			return base | 0xfe0000;
		case 16:
			return base | 0xff0000;
		case 32:
			return base | 0xfb0000;
		case 256:
			return base | 0xfd0000;
		case 8193:
			return base | 0x1060000;
		case 12288:
			return base | 0x1020000;
		case 16384:
			return base | 0x1030000;
		case 20480:
			return base | 0x1040000;
		case 24576:
			return base | 0x1050000;
		default:
			return base;
		}
	}

	// replace the frame by its request ID and remember the request so the reply can be matched
	public final ByteBuffer wrapPacket(Object request) {
		// request must be an Object[] whose element 0 is the frame; elements from index 1 on (a
		// boxed tag, then context such as names or folders) stay in pending with it.
		Object[] parts = (Object[]) request;
		ByteBuffer frame = (ByteBuffer) parts[0];
		parts[0] = Constants.boxInt(frame.peekRequestId());
		pending.addElement(request);
		return frame;
	}

	/**
	 * Each call handles at most one frame per login stage, so the caller must call it repeatedly;
	 * stages below 8 that get no complete frame just return.
	 */
	public final void processState() {
		// Any stage of zero or below, including the failure stage -8 and -1, forces the shown
		// status to offline.
		if (stage <= 0)
			currentStatus = -1;
		switch (stage) {
		case 0:
			progress = 0;
			break;
		case 1: {
			progress = 20;
			flapSequence = 1291;
			// The server is chosen by the counter at slot 1326 modulo the list size; for example,
			// with 3 servers and a counter of 4, entry 1 is used, and every sign-off in stage 5
			// moves to the next one.
			Vector servers = ArrayUtil.loadList(361);
			Object server = servers.elementAt(SlotStore.getInt(1326) % servers.size());
			StringBuffer address = SplashCanvas.acquireStringBuffer().append(server).append(':').append(5190);
			connection = new AsyncStream(SplashCanvas.releaseStringBuffer(address));
			SplashCanvas.releaseVector(servers);
			stage = 2;
			// Slot 1291 counts login progress steps and is increased at every milestone below.
			SlotStore.addToInt(1291, 1);
			break;
		}
		case 2:
			// State 2 means connected; a state of 0 or below ends the attempt with stage -1.
			if (connection.getState() == 2) {
				progress = 30;
				stage = 3;
				SlotStore.addToInt(1291, 1);
			} else if (connection.getState() <= 0)
				stage = -1;
			break;
		case 3: {
			ByteBuffer buffer;
			connection.read(input);
			if ((buffer = input.unwrap()) != null) {
				progress = 40;
				SlotStore.addToInt(1291, 1);
				Codec.onPacket(this, buffer);
				// The reply is sent only after the server's sign-on frame; other frames are read
				// and passed to Codec.onPacket while the stage stays at 3.
				if (Constants.isSignonFrame(buffer))
				{
					send(Constants.newFrame(this, 1).writeIntHighToLow(1).writeShort(0x8003).writeShort(4).writeIntHighToLow(0x100000).setPacketLength());
					send(Codec.snac(this, 0x1706, new ByteBuffer().writeShort(1).writeCounted(login)));
					stage = 4;
				}
			}
			break;
		}
		case 4: {
			ByteBuffer buffer;
			connection.read(input);
			if ((buffer = input.unwrap()) != null) {
				progress = 50;
				SlotStore.addToInt(1291, 1);
				Codec.onPacket(this, buffer);
				if (Constants.isSnacFrame(buffer)) {
					// Skips the 16-byte frame header so the next short is the key length.
					buffer.skip(16);

					// truncate to 8 characters
					String pass = password;
					// Only the first 8 characters take part in the digest; a password of 12
					// characters uses characters 0 to 7.
					if (pass.length() > 8)
						pass = pass.substring(0, 8);

					// create packet
					ByteBuffer body = new ByteBuffer().writeShort(1).writeCounted(login).writeShort(37);
					// The digest input is the server's key bytes followed by the password
					// characters cast to single bytes and the bytes written by
					// writeEncodedChar(749).
					int keyLength = buffer.readShortHighToLow();
					ByteBuffer packet = new ByteBuffer().writeBytes(buffer.readBytes(new byte[keyLength], 0, keyLength));
					int length = pass.length();
					packet.ensureCapacity(length);
					for (int i = 0; i < length; i++)
						packet.data[packet.size++] = (byte) pass.charAt(i);
					// The digest is sent in a length-prefixed block after the login, and the next
					// frame is expected in stage 5.
					send(Codec.snac(this, 0x1702, body.writePrefixedBuffer(packet.writeEncodedChar(749).digest())));
					stage = 5;
				}
			}
			break;
		}
		case 5: {
			ByteBuffer buffer;
			connection.read(input);
			if ((buffer = input.unwrap()) != null) {
				progress = 70;
				SlotStore.addToInt(1291, 1);
				Codec.onPacket(this, buffer);

				// A sign-off here advances the server counter; with retries left, the stream is
				// dropped and stage 1 reconnects to the next server, otherwise the attempt fails.
				if (Constants.isSignoffFrame(buffer)) {
					SlotStore.addToInt(1326, 1);
					if (--retries <= 0) {
						Zone.logEvent(this, 345);
						fail();
					} else {
						connection.state = 3;
						connection = null;
						stage = 1;
					}
				} else if (Constants.isSnacFrame(buffer)) {
					if (progress < 75) {
						progress = 75;
						SlotStore.addToInt(1291, 1);
					}

					// Other frame types only raise progress to 75 once and are otherwise ignored.
					if (Codec.snacType(buffer) == 0x1703) {
						progress = 80;
						SlotStore.addToInt(1291, 1);

						// process data
						byte[] bosAddress = Constants.findBlock(buffer = Constants.readBlockHeader(buffer), 5);
						cookie = Constants.findBlock(buffer, 6);

						// find result
						int code = -1;
						// Walks the tag/length pairs of the block: each takes 4 header bytes plus
						// its size, so a tag with size 9 at offset 0 moves the next check to
						// offset 13.
						for (int offset = 0, end = buffer.size; offset < end;) {
							int tag = buffer.peekShortUnsigned(offset);
							int size = buffer.peekShortUnsigned(offset + 2);
							if (tag == 8 && size == 2) {
								code = buffer.peekShortUnsigned(offset + 4);
								break;
							}
							offset += size + 4;
						}

						// The login connection is closed in both outcomes below.
						connection.state = 3;

						// Codes 4 and 5 go to handleLoginRejected; the other listed codes log
						// fixed events, and any other code, including -1 when no tag 8 was found,
						// is logged with its value.
						if (null == bosAddress || null == cookie) {
							switch (code) {
							case 1:
								Zone.logEvent(this, 340);
								fail();
								break;
							case 4:
							case 5:
								handleLoginRejected();
								break;
							case 7:
							case 8:
								Zone.logEvent(this, 341);
								fail();
								break;
							case 21:
							case 22:
								Zone.logEvent(this, 342);
								fail();
								break;
							case 24:
							case 29:
								Zone.logEvent(this, 343);
								fail();
								break;
							default:
								Zone.logEventAt(this, code);
								fail();
								break;
							}
						} else {
							// The address bytes are turned into a String with the platform charset
							// and opened as the new stream; stage 6 waits for it as stage 2 did.
							flapSequence = 0x6e13;
							connection = new AsyncStream(new String(bosAddress));
							stage = 6;
						}
					}
				}
			}
			break;
		}
		case 6: {
			if (connection.getState() == 2) {
				stage = 7;
			} else if (connection.getState() <= 0) {
				stage = -1;
			}
			break;
		}
		case 7: {
			ByteBuffer buffer;
			connection.read(input);
			if ((buffer = input.unwrap()) != null) {
				progress = 85;
				SlotStore.addToInt(1291, 1);
				Codec.onPacket(this, buffer);
				// On the second connection's sign-on, the account is marked online and the setup
				// frames are sent in this order: the cookie, the ready frame, the frame built by
				// snac 0x402, the status, the roster request and the own info request.
				if (Constants.isSignonFrame(buffer)) {
					Codec.markOnline(this);

					send(Constants.newFrame(this, 1).writeIntHighToLow(1).writeShort(6).writeShort(cookie.length).writeBytes(cookie).setPacketLength());
					cookie = null;
					send(Codec.readyPacket(this));
					send(Codec.snac(this, 0x402, new ByteBuffer().writeEncodedChar(750)));
					// The status frame uses requestedStatus through statusFlags, so a status
					// chosen with setStatus before connecting is applied here.
					send(wrapPacket(new Object[] { Codec.snac(this, 0x11e, new ByteBuffer().writeShort(6).writeShort(4).writeIntHighToLow(0x10000000 | statusFlags()).writeEncodedChar(741)), Constants.boxInt(17) }));
					// Cleared just before the roster request so that its first reply triggers
					// finishLogin in the loop below.
					loggedIn = 0;
					send(wrapPacket(new Object[] { Codec.snac(this, 0x1304, null), Constants.boxInt(6) }));
					send(Constants.buildInfoRequest(this, uin));
					stage = 8;
				}
			}
			break;
		}
		default:
			break;
		}
		// Runs in the same call that reaches stage 8, and on every later call including stage 100;
		// unlike the login stages it drains all complete frames.
		if (stage >= 8) {
			connection.read(input);
			ByteBuffer buffer;
			while ((buffer = input.unwrap()) != null) {
				Codec.onPacket(this, buffer);
				progress = 90;
				if (Constants.isSnacFrame(buffer)) {
					int frameType = Codec.snacType(buffer);
					// Request id, type and flags are read before readBlockHeader returns the body
					// buffer.
					int requestId = buffer.peekRequestId();
					int snacFlags = buffer.peekShortUnsigned(10);
					buffer = Constants.readBlockHeader(buffer);
					switch (frameType) {
					case 0x10f:
						Codec.handleSelfInfo(this, buffer, requestId);
						break;
					case 0x30b:
						updateContactStatus(buffer.readByteCountedAscii(), buffer);
						break;
					case 0x30c:
						updateContactStatus(buffer.readByteCountedAscii(), buffer);
						break;
					case 0x401:
						Codec.handleAck(this, requestId);
						break;
					case 0x407:
						Zone.parseRecord(this, buffer);
						break;
					case 0x40b: {
						long time = buffer.readLong();
						buffer.readShortHighToLow();
						setDeliveryState(buffer.readByteCountedAscii(), time, 64);
						break;
					}
					case 0x40c: {
						long time = buffer.readLong();
						buffer.readShortHighToLow();
						setDeliveryState(buffer.readByteCountedAscii(), time, 128);
						break;
					}
					case 0x414: {
						buffer.skip(10);
						String name = buffer.readByteCountedAscii();
						if (buffer.readShortHighToLow() == 0) {
							onTypingStopped(name);
							break;
						}
						onTypingStarted(name);
						break;
					}
					case 0x1306: {
						// The first roster reply rebuilds the contact list and completes the login
						// before the reply itself is handled.
						if (loggedIn == 0)
							finishLogin();
						Codec.handleReply(this, buffer, requestId, snacFlags);
						break;
					}
					case 0x130e:
						Codec.handleReply(this, buffer, requestId, 0);
						break;
					case 0x131b: {
						String name = buffer.readByteCountedAscii();
						// Kind 1 picks text 367 and marks the sender's entry authorized; any other
						// kind picks text 368 and leaves the entry unchanged.
						byte kind = buffer.readByteSigned();
						String text = buffer.modifiedUtfToString();
						receiveMessage(
						 name,
						 0L,
						 new StringBuffer().append(SlotStore.getString(366)).append(SlotStore.getString(kind == 1 ? 367 : 368)).append(text).toString());
						Item entry;
						if (kind == 1 && null != (entry = findEntry(name)))
							entry.markAuthorized();
						break;
					}
					case 0x131c:
						receiveMessage(buffer.readByteCountedAscii(), 0L, SlotStore.getString(363));
						break;
					case 0x1501:
						Zone.enqueue(SplashCanvas.releaseStringBuffer(SplashCanvas.acquireStringBuffer().append(SlotStore.getString(364)).append(1501).append('/').append(buffer.readShortHighToLow()).append(SlotStore.getString(365))));
						Codec.handleAck(this, requestId);
						break;
					case 0x1503:
						Codec.handleReply(this, buffer, requestId, snacFlags);
						break;
					// misc
					default:
						break;
					}
					// Slot 1290 counts handled frames of either kind; other frames are only passed
					// to Codec.onPacket.
					SlotStore.addToInt(1290, 1);
				} else if (Constants.isSignoffFrame(buffer)) {
					Codec.handleSignoff(this, buffer);
					SlotStore.addToInt(1290, 1);
				}
				buffer.clear();
			}
			// A stream in state 0 while online means the connection dropped, so the account
			// returns to stage 0 offline; a ping frame is sent once pingInterval has passed since
			// lastPing, and never while pingInterval is 0.
			if (currentStatus != -1 && null != connection && connection.getState() == 0) {
				stage = 0;
				currentStatus = resetState();
			}
			// ping
			if (pingInterval != 0L && SlotStore.getLong(1384) - lastPing >= pingInterval)
				send(Constants.newFrame(this, 5));
		}
	}

	// the first roster reply: the list is rebuilt from it and the login is complete
	private final void finishLogin() {
		resetContacts();
		loggedIn = 1;
		currentStatus = requestedStatus;
		stage = 100;
		progress = 100;
	}

	/**
	 * Scans the groups from last to first and returns the first with a matching id, or null when
	 * none match.
	 */
	public final Folder findNode(int id) {
		for (int i = contactGroups.size() - 1; i >= 0; i--) {
			Folder group = (Folder) getGroup(i);
			if (group.groupId == id)
				return group;
		}
		return null;
	}

	/**
	 * Pending visible, invisible and ignore ids of the roster are copied to the matching contacts,
	 * and all three maps are cleared afterwards, including keys that matched no contact.
	 */
	public final void applyIdMaps() {
		Enumeration entries = contacts.elements();
		while (entries.hasMoreElements()) {
			Node contact = (Node) entries.nextElement();
			Object value = visibleIds.get(contact.key);
			if (null != value)
				contact.visibleId = ((Integer) value).intValue();
			value = invisibleIds.get(contact.key);
			if (null != value)
				contact.invisibleId = ((Integer) value).intValue();
			value = ignoreIds.get(contact.key);
			if (null != value)
				contact.ignoreId = ((Integer) value).intValue();
		}
		visibleIds.clear();
		invisibleIds.clear();
		ignoreIds.clear();
	}

	/**
	 * Leaves stage -8, which the next processState call turns into an offline status; the caller
	 * must make sure connection is not null.
	 */
	private final void fail() {
		connection.state = 3;
		connection = null;
		stage = -8;
		currentStatus = resetState();
	}

	/**
	 * Unknown names and temporary contacts are ignored, so only roster contacts get presence
	 * updates.
	 */
	private void updateContactStatus(Object name, ByteBuffer buffer) {
		final Node contact = (Node) contacts.get(name);
		if (null == contact || contact.isTemporary())
			return;
		// Kept to detect the change from not online to online at the end.
		final int oldPresence = contact.presence;

		// reset icon information
		contact.icon = 256;
		// Presence stays at 2 and the icon stays at 256 unless an attribute with code 6 is found;
		// the two capability flags are also cleared and only set again by code 0x0d.
		contact.presence = 2;
		contact.selected = false;
		contact.expanded = false;
		contact.updated = true;

		// set icon
		try {
			// After 2 skipped bytes comes a count of attributes, each with a code, a length and a
			// body; any unread part of the body is skipped at the end of the loop.
			buffer.skip(2);
			int count = buffer.readShortHighToLow();
			for (; count > 0; --count) {
				final int code = buffer.readShortHighToLow();
				int attrLen = buffer.readShortHighToLow();
				if (6 == code) {
					int flags = buffer.readIntHighToLow();
					// Only the low 16 bits matter; exact values 0x0013 and 0x0011 are tested
					// before the bit tests, and wider masks come first: 0x0013 gives 0xfc0101,
					// where the bit tests would have stopped at 0x0010 and given 0xff0101, and
					// 0x7000 matches 0x6000 and gives 0x1050101.
					flags &= 0x0000ffff;
					if (0x0000 == flags)
						contact.icon = 257;
					else if (0x0013 == flags)
						contact.icon = 0xfc0101;
					else if (0x0011 == flags)
						contact.icon = 0xff0101;
					else if (0x6000 == (flags & 0x6000))
						contact.icon = 0x1050101;
					else if (0x5000 == (flags & 0x5000))
						contact.icon = 0x1040101;
					else if (0x4000 == (flags & 0x4000))
						contact.icon = 0x1030101;
					else if (0x3000 == (flags & 0x3000))
						contact.icon = 0x1020101;
					else if (0x2000 == (flags & 0x2000))
						contact.icon = 0x1060101;
					else if (0x0100 == (flags & 0x0100))
						contact.icon = 0xfd0101;
					else if (0x0020 == (flags & 0x0020))
						contact.icon = 0xfb0101;
					else if (0x0010 == (flags & 0x0010))
						contact.icon = 0xff0101;
					else if (0x0004 == (flags & 0x0004))
						contact.icon = 0xfe0101;
					else if (0x0002 == (flags & 0x0002))
						contact.icon = 0xfc0101;
					else if (0x0001 == (flags & 0x0001))
						contact.icon = 0xfa0101;
					else
						contact.icon = 257;
					// The 4 flag bytes were read, so they are taken off the remaining length to
					// skip.
					attrLen -= 4;
					contact.presence = 0;
				} else if (0x000d == code) {
					// The body is compared in 16-byte blocks without moving the buffer; the skip
					// after the branch moves past it.
					final byte[] utf8Cap = SlotStore.getBytes(744);
					final byte[] type2Cap = SlotStore.getBytes(745);
					final byte[] xStatusCaps = SlotStore.getBytes(747);
					final byte[] src = buffer.data;
					int srcOffset = buffer.offset;
					// Each block is checked against the 36 entries of the table (0x240 / 16); a
					// match at table offset j sets the low 16 bits of the icon to 0x10c + j / 16
					// and keeps the status bits.
					for (int k = 0; k < attrLen; k += 16) {
						for (int j = 0; j < 0x240; j += 16) {
							if (ArrayUtil.regionEquals(xStatusCaps, j, src, srcOffset + k, 16)) {
								contact.icon &= ~0xffff;
								contact.icon |= 0x10c + (j / 16);
							}
						}
						if (ArrayUtil.regionEquals(utf8Cap, 0, src, srcOffset + k, 16))
							contact.selected = true;
						else if (ArrayUtil.regionEquals(type2Cap, 0, src, srcOffset + k, 16))
							contact.expanded = true;
					}
				} else if (0x001d == code) {
					// Entries are a type, a length whose low byte is used, and a body; attrLen is
					// reduced for each part read, so the final skip covers only what is left.
					while (0 < attrLen - 4) {
						int scode = buffer.readShortHighToLow();
						attrLen -= 2;
						final int slen = buffer.readShortHighToLow() & 0xff;
						attrLen -= 2;
						if ((0 == (slen & 0x80)) && (attrLen >= (slen & 0x80))) {
							if (0x000e == scode) {
								byte[] str = new byte[slen];
								buffer.readBytes(str, 0, str.length);
								String mime = new String(str);
								if (mime.startsWith(SlotStore.getString(362))) {
									// The first 7 characters are dropped before the rest is
									// parsed; an index of 0 or more sets the icon's low 16 bits to
									// 0x10c plus that index.
									mime = mime.substring(7);
									int idx = ArrayUtil.parseIndex(mime, 0, 0x17, -1);
									if (idx >= 0) {
										contact.icon &= ~0xffff;
										contact.icon |= 0x10c + idx;
									}
								}
								attrLen -= slen;
							} else {
								buffer.skip(slen);
								attrLen -= slen;
							}
						} else {
							buffer.skip(slen);
							attrLen -= slen;
						}
					}
				}
				// skip unprocessed attributes
				buffer.skip(attrLen);
			}
		} catch (Throwable e) {
			// A parse error ends processing, but changes made so far stay and refresh still runs.
			;
		}

		// recache it
		contact.refresh();
		// Preset 1 is applied only when presence changes to 0 during this update.
		if (oldPresence != 0 && contact.presence == 0)
			Zone.applyPreset(1);
	}

	public final int disconnect() {
		final int result = super.disconnect();
		if (0 != result)
			return result;
		// The frame built by newFrame(this, 4) is sent before the stream is closed; the base check
		// runs first.
		send(Constants.newFrame(this, 4));
		connection.state = 3;
		connection = null;
		stage = 0;
		currentStatus = resetState();
		return 0;
	}

	public final int toggleIgnored(Item item) {
		// do base thing
		final int result = super.toggleIgnored(item);
		if (0 != result)
			return result;

		// Temporary contacts have no server entry, so code 250 is returned after the base toggle.
		if (item.isTemporary()) // not on the server list
			return 250;
		send(Constants.buildIgnoreToggle(this, (Node) item));
		return 0;
	}

	public final int toggleVisibleList(Item item) {
		// do base thing
		final int result = super.toggleVisibleList(item);
		if (0 != result)
			return result;

		Node node = (Node) item;
		// When the node is in the invisible list but not in the visible list, an invisible toggle
		// is sent before the visible toggle.
		if (node.inInvisibleList() && !node.inVisibleList())
			send(Constants.buildInvisibleToggle(this, node));
		send(Constants.buildVisibleToggle(this, node));
		return 0;
	}

	public final int toggleInvisibleList(Item item) {
		// do base thing
		final int result = super.toggleInvisibleList(item);
		if (0 != result)
			return result;

		Node node = (Node) item;
		// The same two-step pattern as toggleVisibleList, with the roles of the lists reversed.
		if (!node.inInvisibleList() && node.inVisibleList())
			send(Constants.buildVisibleToggle(this, node));
		send(Constants.buildInvisibleToggle(this, node));
		return 0;
	}

	/**
	 * Always returns 580 and sends nothing.
	 */
	public final int openItem(Item item) {
		return 580;
	}

	public final int requestInfo(Item item) {
		// do base thing
		final int result = super.requestInfo(item);
		if (0 != result)
			return result;

		// the server's info of the contact
		final Node node = (Node) item;
		// The target is stored in slot 1202 before the request is sent; the number comes from the
		// node name, not from uin.
		SlotStore.setObject(1202, ItemAttributes.ofTarget(this).withUin(ArrayUtil.toInt(node.name)));
		send(Constants.buildInfoRequest(this, ArrayUtil.toInt(node.name)));
		return 0;
	}

	public final int openAddress(Object name) {
		return 580;
	}

	public final int search(Object fields) {
		// do base thing
		final int result = super.search(fields);
		if (0 != result)
			return result;

		String[] parts = (String[]) fields;
		ByteBuffer packet = new ByteBuffer().writeIntLowToHigh(uin).writeShortLowToHigh(2000).writeShortLowToHigh(0).writeShortLowToHigh(1375);
		// A non-empty parts[0] searches by number alone; otherwise the fields from index 2 to 7
		// are written as tagged pairs.
		if (parts[0].length() > 0)
			packet.writeShort(13825).writeShortLowToHigh(4).writeIntLowToHigh(ArrayUtil.toInt(parts[0]));
		else
			packet.writeShort(12290).writeShortLowToHigh(1).writeByte(parts[1].length()).writePair(21505, parts[2])
			.writePair(16385, parts[3])
			.writePair(18945, parts[4])
			.writePair(24065, parts[5])
			.writePair(36865, parts[6])
			.writePair(9730, parts[7]);
		int length;
		// The inner packet goes in block type 1 with a big-endian length of size + 2 and then a
		// little-endian length of size; a 20-byte packet gives 22, then 20.
		send(wrapPacket(new Object[] { Codec.snac(this, 0x1502, new ByteBuffer().writeShort(1).writeShort((length = packet.size) + 2).writeShortLowToHigh(length).writeBuffer(packet)), Constants.boxInt(9) }));
		return 0;
	}

	public final Item createContact(String name) {
		Node entry;
		// The entry is added to tempGroup as temporary at once and returned before any reply to
		// the lookup, which is tagged 21.
		tempGroup.addItem(entry = new Node(this, -1, -1, name, name, true));
		ByteBuffer packet = new ByteBuffer().writeIntLowToHigh(uin).writeShortLowToHigh(2000).writeShortLowToHigh(0).writeShortLowToHigh(1375).writeShort(13825).writeShortLowToHigh(4).writeIntLowToHigh(ArrayUtil.toInt(name));
		int length;
		send(wrapPacket(new Object[] { Codec.snac(this, 0x1502, new ByteBuffer().writeShort(1).writeShort((length = packet.size) + 2).writeShortLowToHigh(length).writeBuffer(packet)), Constants.boxInt(21) }));
		return entry;
	}

	public final int addContact(String name, String nick, String text, Group group) {
		// do base thing
		final int result = super.addContact(name, nick, text, group);
		if (0 != result)
			return result;

		// This frame is sent in every case; a name that is already a non-temporary entry only gets
		// an authorization request.
		send(Codec.snac(this, 0x1314, new ByteBuffer().writeByteCountedString(name).writeIntHighToLow(0)));
		Node node;
		if (null != (node = (Node) findEntry(name)) && !node.isTemporary()) {
			send(Constants.buildAuthRequest(this, node, text));
		} else {
			send(Constants.beginListEdit(this));
			Folder folder = (Folder) group;
			int itemId;

			// The new item goes into the chosen folder with a fresh id; pending keeps tag 14,
			// name, nick, folder, id and text for the reply.
			send(wrapPacket(new Object[] {
			 Codec.snac(
			  this,
			  0x1308,
			  new ByteBuffer()
			   .writeCounted(name)
			   .writeShort(folder.groupId)
			   .writeShort(itemId = newItemId())
			   .writeShort(0)
			   .writePrefixedBuffer(new ByteBuffer().writeShort(102).writeShort(0).writeShort(347).writeShort(1).writeByte(32).writeShort(305)
			    .writeModifiedUtf(nick))),
			 Constants.boxInt(14),
			 name,
			 nick,
			 folder,
			 Constants.boxInt(itemId),
			 text }));
		}
		return 0;
	}

	// pick a random ID not used by any folder or item
	public final int newItemId() {
		boolean used;
		int id;
		do {
			used = false;
			// (seed & 0x6fff) + 0x1000 is always in 0x1000 to 0x7fff; for example a seed of
			// 0x12345 gives 0x2345 + 0x1000 = 0x3345.
			id = (ArrayUtil.nextSeed() & 0x6fff) + 0x1000;
			Vector list = contactGroups;
			for (int i = list.size() - 1; i >= 0; i--) {
				Folder folder = (Folder) list.elementAt(i);
				if (folder.groupId == id)
					used = true;
				Vector items = folder.items;
				for (int n = items.size() - 1; n >= 0; n--) {
					Node item = (Node) items.elementAt(n);
					if (item.itemId == id || item.visibleId == id || item.invisibleId == id || item.ignoreId == id)
						used = true;
				}
			}
		} while (used);
		return id;
	}

	/**
	 * Status 2 maps to 19, 4 to 5 and 16 to 17; any other status is used as it is, and callers OR
	 * the result with 0x10000000.
	 */
	public final int statusFlags() {
		switch (requestedStatus) {
		case 2:
			return 19;
		case 4:
			return 5;
		case 16:
			return 17;
		default:
			return requestedStatus;
		}
	}

	public final int editContact(Item item, Object[] parameters) {
		// do base thing
		final int result = super.editContact(item, parameters);
		if (0 != result)
			return result;

		// rename node
		final Node node = (Node) item;
		final String nick = (String) parameters[0];
		// Tag 0 with the node and the new nick is kept for the reply.
		send(wrapPacket(new Object[] { Codec.snac(this, 0x1309, node.buildCode(3, nick, node.groupId)), Constants.boxInt(0), node, nick }));
		return 0;
	}

	public final int renameGroup(Group group, String name) {
		// do base thing
		final int result = super.renameGroup(group, name);
		if (0 != result)
			return result;

		// rename the group on the server
		final Folder folder = (Folder) group;
		send(wrapPacket(new Object[] { Codec.snac(this, 0x1309, folder.buildPacket(name, -1, -1)), Constants.boxInt(1), folder, name }));
		return 0;
	}

	public final int moveContact(Item item, Group from, Group to) {
		// do base thing
		final int result = super.moveContact(item, from, to);
		if (0 != result)
			return result;

		// move node
		send(Constants.beginListEdit(this));
		final Node node = (Node) item;
		send(wrapPacket(new Object[] { Codec.snac(this, 0x130a, node.buildCode(2, node.title, node.groupId)), Constants.boxInt(10), node, from, to }));
		return 0;
	}

	public final int deleteGroup(Group group) {
		// do base thing
		final int result = super.deleteGroup(group);
		if (0 != result)
			return result;

		// delete the group on the server
		send(Constants.beginListEdit(this));
		final Folder folder = (Folder) group;
		send(wrapPacket(new Object[] { Codec.snac(this, 0x130a, folder.buildPacket(folder.label, -1, -1)), Constants.boxInt(2), folder }));
		return 0;
	}

	public final int addGroup(String name) {
		// do base thing
		final int result = super.addGroup(name);
		if (0 != result)
			return result;

		// add the group on the server
		send(Constants.beginListEdit(this));
		// Groups and items share the id space checked by newItemId.
		final int groupId = newItemId();
		send(wrapPacket(new Object[] { Codec.snac(this, 0x1308, new ByteBuffer().writeModifiedUtf(name).writeShort(groupId).writeShort(0).writeShort(1).writeShort(0)), Constants.boxInt(4), name, Constants.boxInt(groupId) }));
		return 0;
	}

	public final int removeContact(Item contact) {
		// do base thing
		Node item;
		final int result = super.removeContact(item = (Node) contact);
		if (0 != result)
			return result;

		// A temporary contact is removed only locally; a roster contact first leaves the ignore,
		// visible and invisible lists, then the delete frame tagged 5 is sent.
		if (item.isTemporary()) {
			removeEntry(item, true); // view shortcut
		} else {
			if (item.inIgnoreList())
				send(Constants.buildIgnoreToggle(this, item));
			if (item.inVisibleList())
				send(Constants.buildVisibleToggle(this, item));
			if (item.inInvisibleList())
				send(Constants.buildInvisibleToggle(this, item));
			send(wrapPacket(new Object[] { Codec.snac(this, 0x130a, item.buildCode(2, item.title, item.groupId)), Constants.boxInt(5), item }));
		}
		return 0;
	}

	public final int sendMessage(Item item, String text, long time) {
		// do base thing
		final int result = super.sendMessage(item, text, time);
		if (0 != result)
			return result;

		final Node node = (Node) item;
		// Both choices reuse the capability flags set by updateContactStatus: selected picks the
		// unicode form and expanded picks channel 2.
		final boolean unicode = node.selected;
		final int channel = (node.expanded) ? 2 : 1;
		ByteBuffer body = new ByteBuffer().writeLong(time).writeShort(channel).writeByteCountedString(node.name);
		ByteBuffer textData = new ByteBuffer();
		ByteBuffer frame;
		if (channel == 1) {
			if (unicode) {
				textData.writeShort(2).writeShort(0).writeChars(text);
			} else {
				textData.writeIntHighToLow(0).writeEncodedChars(text);
			}
			final int textLength = textData.size;
			// The length grows by one for unicode because the entry after 1281 is written as the
			// short 262 rather than the single byte 1, and the count before it is 2 instead of 1.
			body.writeShort(2)
			 .writeShort((unicode ? 1 : 0) + 9 + textLength)
			 .writeShort(1281)
			 .writeShort((unicode ? 1 : 0) + 1)
			 ;
			if (unicode)
				body.writeShort(262);
			else
				body.writeByte(1);
			frame = Codec.snac(this, 0x406, body.writeShort(257).writePrefixedBuffer(textData).writeShort(6).writeShort(0));
		} else {
			// Channel 2 text ends with a zero byte, and total is its length including that byte.
			if (unicode)
				textData.writeModifiedUtfNoLength(text);
			else
				textData.writeEncodedChars(text);
			textData.writeByte(0);
			final int total = textData.size;
			final int textLength = total - (unicode ? 0 : 0x2a);
			frame = Codec.snac(this, 0x406, body.writeShort(5)
			 .writeShort(0x8f + textLength)
			 .writeShort(0x0000)
			 .writeLong(time)
			 .writeEncodedChar(745)
			 .writeShort(10)
			 .writeShort(2)
			 .writeShort(1)
			 .writeShort(15)
			 .writeShort(0)
			 .writeShort(0x2711)
			 .writeShort(0x0067 + textLength)
			 .writeShortLowToHigh(27)
			 .writeShortLowToHigh(8)
			 .writeIntHighToLow(0)
			 .writeIntHighToLow(0)
			 .writeIntHighToLow(0)
			 .writeIntHighToLow(0)
			 .writeShort(0x0000)
			 .writeIntLowToHigh(3)
			 .writeByte(0)
			 .writeShort(0x0000)
			 .writeIntLowToHigh(14)
			 .writeIntHighToLow(0)
			 .writeIntHighToLow(0)
			 .writeIntHighToLow(0)
			 .writeShortLowToHigh(1)
			 .writeShortLowToHigh(statusFlags())
			 .writeShortLowToHigh(1)
			 .writeShortLowToHigh(total)
			 .writeBuffer(textData)
			 .writeEncodedChar((unicode ? 1 : 0) + 751)
			 .writeShort(3)
			 .writeShort(0));
		}
		send(frame);
		return 0;
	}

	/**
	 * Indexes 0 to 4 map to statuses 0, 32, 1, 2 and 256; any other index disconnects.
	 */
	public final void selectStatus(int index) {
		switch (index) {
		case 0: {
			setStatus(0);
			break;
		}
		case 1: {
			setStatus(32);
			break;
		}
		case 2: {
			setStatus(1);
			break;
		}
		case 3: {
			setStatus(2);
			break;
		}
		case 4: {
			setStatus(256);
			break;
		}
		default: {
			disconnect();
			break;
		}
		}
	}

	/**
	 * The uin is written in decimal, digested and returned as hex.
	 */
	public final String getIdText() {
		return new ByteBuffer().writeDecimal(uin).digest().bytesToHex();
	}

	public final Vector getTargetGroups() {
		return contactGroups;
	}

	public final int setStatus(int status) {
		requestedStatus = status;
		// When connected, the status frame and the ready frame are sent at once; while connecting,
		// 372 is returned and stage 7 sends the stored status later; otherwise connect starts a
		// login.
		if (isConnected()) {
			send(wrapPacket(new Object[] { Codec.snac(this, 0x11e, new ByteBuffer().writeShort(6).writeShort(4).writeIntHighToLow(0x10000000 | statusFlags())), Constants.boxInt(17) }));
			send(Codec.readyPacket(this));
			return 0;
		} else if (isConnecting())
			return 372;
		else
			return connect();
	}
}
