package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ProtocolSession extends ContactListBase {
	public int port;
	public int status;
	public int flags;
	private byte[] keyData;
	public int loggedIn;
	public int options;
	public final Hashtable frames;
	public final Hashtable sessions;
	public final Hashtable handles;
	private int retries;

	public ProtocolSession(int index, String firstName, String middleName) {
		super(index, firstName, middleName, 1);

		port = Integer.parseInt(firstName);
		currentStatus = -1;
		requestedStatus = 0;

		// create initial folder
		Folder folder = new Folder(this, 0, SlotStore.getString(902));
		folder.collapsed = true;
		tempGroup = folder;

		// set up tables
		frames = new Hashtable();
		sessions = new Hashtable();
		handles = new Hashtable();
	}

	public final int configure(String firstName, String middleName) {
		final int status = super.configure(firstName, middleName);
		if (0 != status)
			return status;

		port = Integer.parseInt(firstName);
		return 0;
	}

	public ProtocolSession(ByteBuffer buffer) {
		super(buffer, 1);

		port = Integer.parseInt(login);

		// load all root children
		int count = buffer.readInt();
		for (; count > 0; --count)
			contactGroups.addElement(new Folder(this, buffer));

		// load current folder
		Folder folder = new Folder(this, buffer);
		folder.collapsed = true;
		tempGroup = folder;

		// set up tables
		frames = new Hashtable();
		sessions = new Hashtable();
		handles = new Hashtable();
	}

	public final Group createModifyAction() {
		return new Folder(this, -1, SlotStore.getString(903));
	}

	public final Group createRemoveAction() {
		return new Folder(this, -2, SlotStore.getString(905));
	}

	public final Group createMoveAction() {
		return new Folder(this, -3, SlotStore.getString(904));
	}

	public final int connect() {
		final int status = super.connect();
		if (0 != status)
			return status;

		retries = 5;

		return 0;
	}

	public final int getXStatusIcon() {
		return xStatus == 0 ? 257 : 267 + xStatus;
	}

	public final int resetState() {
		if (null != connection)
			connection.state = 3;
		connection = null;
		pingInterval = 0L;
		clearSlots();
		pending.removeAllElements();
		return -1;
	}

	public final int getStatusCode() {
		if (stage >= 1 && stage < 100)
			return 266;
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
		Object[] parts = (Object[]) request;
		ByteBuffer frame = (ByteBuffer) parts[0];
		parts[0] = Constants.boxInt(frame.peekRequestId());
		pending.addElement(request);
		return frame;
	}

	public final void processState() {
		if (stage <= 0)
			currentStatus = -1;
		switch (stage) {
		case 0:
			progress = 0;
			break;
		case 1: {
			progress = 20;
			status = 1291;
			Vector servers = ArrayUtil.loadList(361);
			Object server = servers.elementAt(SlotStore.getInt(1326) % servers.size());
			StringBuffer address = SplashCanvas.acquireStringBuffer().append(server).append(':').append(5190);
			connection = new AsyncStream(SplashCanvas.releaseStringBuffer(address));
			SplashCanvas.releaseVector(servers);
			stage = 2;
			SlotStore.addToInt(1291, 1);
			break;
		}
		case 2:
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
					buffer.skip(16);

					// truncate to 8 characters
					String name = password;
					if (name.length() > 8)
						name = name.substring(0, 8);

					// create packet
					ByteBuffer junk = new ByteBuffer().writeShort(1).writeCounted(login).writeShort(37);
					int keyLength = buffer.readShortHighToLow();
					ByteBuffer packet = new ByteBuffer().writeBytes(buffer.readBytes(new byte[keyLength], 0, keyLength));
					int length = name.length();
					packet.ensureCapacity(length);
					for (int i = 0; i < length; i++)
						packet.data[packet.size++] = (byte) name.charAt(i);
					send(Codec.snac(this, 0x1702, junk.writePrefixedBuffer(packet.writeEncodedChar(749).digest())));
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

					if (Codec.snacType(buffer) == 0x1703) {
						progress = 80;
						SlotStore.addToInt(1291, 1);

						// process data
						byte[] data1 = Constants.findBlock(buffer = Constants.readBlockHeader(buffer), 5);
						keyData = Constants.findBlock(buffer, 6);

						// find result
						int code = -1;
						for (int ofss = 0, ofst = buffer.size; ofss < ofst;) {
							int tag = buffer.peekShortUnsigned(ofss);
							int size = buffer.peekShortUnsigned(ofss + 2);
							if (tag == 8 && size == 2) {
								code = buffer.peekShortUnsigned(ofss + 4);
								break;
							}
							ofss += size + 4;
						}

						connection.state = 3;

						if (null == data1 || null == keyData) {
							switch (code) {
							case 1:
								Zone.logEvent(this, 340);
								fail();
								break;
							case 4:
							case 5:
								handleLogout();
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
							status = 0x6e13;
							connection = new AsyncStream(new String(data1));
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
				if (Constants.isSignonFrame(buffer)) {
					Codec.markOnline(this);

					send(Constants.newFrame(this, 1).writeIntHighToLow(1).writeShort(6).writeShort(keyData.length).writeBytes(keyData).setPacketLength());
					keyData = null;
					send(Codec.readyPacket(this));
					send(Codec.snac(this, 0x402, new ByteBuffer().writeEncodedChar(750)));
					send(wrapPacket(new Object[] { Codec.snac(this, 0x11e, new ByteBuffer().writeShort(6).writeShort(4).writeIntHighToLow(0x10000000 | statusFlags()).writeEncodedChar(741)), Constants.boxInt(17) }));
					loggedIn = 0;
					send(wrapPacket(new Object[] { Codec.snac(this, 0x1304, null), Constants.boxInt(6) }));
					send(Constants.buildCall(this, port));
					stage = 8;
				}
			}
			break;
		}
		default:
			break;
		}
		if (stage >= 8) {
			connection.read(input);
			ByteBuffer buffer;
			while ((buffer = input.unwrap()) != null) {
				Codec.onPacket(this, buffer);
				progress = 90;
				if (Constants.isSnacFrame(buffer)) {
					int frameType = Codec.snacType(buffer);
					int fromIP = buffer.peekRequestId();
					int field28 = buffer.peekShortUnsigned(10);
					buffer = Constants.readBlockHeader(buffer);
					switch (frameType) {
					case 0x10f:
						Codec.handleSelfInfo(this, buffer, fromIP);
						break;
					case 0x30b:
						updateFileFlags(buffer.readByteCountedAscii(), buffer);
						break;
					case 0x30c:
						updateFileFlags(buffer.readByteCountedAscii(), buffer);
						break;
					case 0x401:
						Codec.handleAck(this, fromIP);
						break;
					case 0x407:
						Zone.parseRecord(this, buffer);
						break;
					case 0x40b: {
						long time = buffer.readLong();
						buffer.readShortHighToLow();
						postEvent(buffer.readByteCountedAscii(), time, 64);
						break;
					}
					case 0x40c: {
						long time = buffer.readLong();
						buffer.readShortHighToLow();
						postEvent(buffer.readByteCountedAscii(), time, 128);
						break;
					}
					case 0x414: {
						buffer.skip(10);
						String name = buffer.readByteCountedAscii();
						if (buffer.readShortHighToLow() == 0) {
							onStatusOff(name);
							break;
						}
						onStatusOn(name);
						break;
					}
					case 0x1306: {
						if (loggedIn == 0)
							finishLogin();
						Codec.handleReply(this, buffer, fromIP, field28);
						break;
					}
					case 0x130e:
						Codec.handleReply(this, buffer, fromIP, 0);
						break;
					case 0x131b: {
						String name = buffer.readByteCountedAscii();
						byte kind = buffer.readByteSigned();
						String text = buffer.modifiedUtfToString();
						addPendingContact(
						 name,
						 0L,
						 new StringBuffer().append(SlotStore.getString(366)).append(SlotStore.getString(kind == 1 ? 367 : 368)).append(text).toString());
						Item entry;
						if (kind == 1 && null != (entry = findEntry(name)))
							entry.markAuthorized();
						break;
					}
					case 0x131c:
						addPendingContact(buffer.readByteCountedAscii(), 0L, SlotStore.getString(363));
						break;
					case 0x1501:
						Zone.enqueue((Object) SplashCanvas.releaseStringBuffer(SplashCanvas.acquireStringBuffer().append(SlotStore.getString(364)).append(1501).append('/').append(buffer.readShortHighToLow()).append(SlotStore.getString(365))));
						Codec.handleAck(this, fromIP);
						break;
					case 0x1503:
						Codec.handleReply(this, buffer, fromIP, field28);
						break;
					// misc
					default:
						break;
					}
					SlotStore.addToInt(1290, 1);
				} else if (Constants.isSignoffFrame(buffer)) {
					Codec.handleSignoff(this, buffer);
					SlotStore.addToInt(1290, 1);
				}
				buffer.clear();
			}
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
			if (group.index == id)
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
			Object value = frames.get(contact.key);
			if (null != value)
				contact.visibleId = ((Integer) value).intValue();
			value = sessions.get(contact.key);
			if (null != value)
				contact.invisibleId = ((Integer) value).intValue();
			value = handles.get(contact.key);
			if (null != value)
				contact.ignoreId = ((Integer) value).intValue();
		}
		frames.clear();
		sessions.clear();
		handles.clear();
	}

	private final void fail() {
		connection.state = 3;
		connection = null;
		stage = -8;
		currentStatus = resetState();
	}

	private void updateFileFlags(Object fo, ByteBuffer buffer) {
		final Node file = (Node) contacts.get(fo);
		if (null == file || file.isTemporary())
			return;
		final int status = file.presence;

		// reset icon information
		file.icon = 256;
		file.presence = 2;
		file.selected = false;
		file.expanded = false;
		file.updated = true;

		// set icon
		try {
			buffer.skip(2);
			int count = buffer.readShortHighToLow();
			for (; count > 0; --count) {
				final int code = buffer.readShortHighToLow();
				int attrLen = buffer.readShortHighToLow();
				if (6 == code) {
					int flags = buffer.readIntHighToLow();
					flags &= 0x0000ffff;
					if (0x0000 == flags)
						file.icon = 257;
					else if (0x0013 == flags)
						file.icon = 0xfc0101;
					else if (0x0011 == flags)
						file.icon = 0xff0101;
					else if (0x6000 == (flags & 0x6000))
						file.icon = 0x1050101;
					else if (0x5000 == (flags & 0x5000))
						file.icon = 0x1040101;
					else if (0x4000 == (flags & 0x4000))
						file.icon = 0x1030101;
					else if (0x3000 == (flags & 0x3000))
						file.icon = 0x1020101;
					else if (0x2000 == (flags & 0x2000))
						file.icon = 0x1060101;
					else if (0x0100 == (flags & 0x0100))
						file.icon = 0xfd0101;
					else if (0x0020 == (flags & 0x0020))
						file.icon = 0xfb0101;
					else if (0x0010 == (flags & 0x0010))
						file.icon = 0xff0101;
					else if (0x0004 == (flags & 0x0004))
						file.icon = 0xfe0101;
					else if (0x0002 == (flags & 0x0002))
						file.icon = 0xfc0101;
					else if (0x0001 == (flags & 0x0001))
						file.icon = 0xfa0101;
					else
						file.icon = 257;
					attrLen -= 4;
					file.presence = 0;
				} else if (0x000d == code) {
					final byte[] is256 = SlotStore.getBytes(744);
					final byte[] display000 = SlotStore.getBytes(745);
					final byte[] extended40 = SlotStore.getBytes(747);
					final byte[] src = buffer.data;
					int srcOffset = buffer.offset;
					for (int k = 0; k < attrLen; k += 16) {
						for (int j = 0; j < 0x240; j += 16) {
							if (ArrayUtil.regionEquals(extended40, j, src, srcOffset + k, 16)) {
								file.icon &= ~0xffff;
								file.icon |= 0x10c + (j / 16);
							}
						}
						if (ArrayUtil.regionEquals(is256, 0, src, srcOffset + k, 16))
							file.selected = true;
						else if (ArrayUtil.regionEquals(display000, 0, src, srcOffset + k, 16))
							file.expanded = true;
					}
				} else if (0x001d == code) {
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
									mime = mime.substring(7);
									int idx = ArrayUtil.parseIndex(mime, 0, 0x17, -1);
									if (idx >= 0) {
										file.icon &= ~0xffff;
										file.icon |= 0x10c + idx;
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
			;
		}

		// recache it
		file.refresh();
		if (status != 0 && file.presence == 0)
			Zone.applyPreset(1);
	}

	public final int disconnect() {
		final int status = super.disconnect();
		if (0 != status)
			return status;
		send(Constants.newFrame(this, 4));
		connection.state = 3;
		connection = null;
		stage = 0;
		currentStatus = resetState();
		return 0;
	}

	public final int toggleIgnored(Item file) {
		// do base thing
		final int status = super.toggleIgnored(file);
		if (0 != status)
			return status;

		if (file.isTemporary()) // not on the server list
			return 250;
		send(Constants.buildIgnoreToggle(this, (Node) file));
		return 0;
	}

	public final int toggleVisibleList(Item file) {
		// do base thing
		final int status = super.toggleVisibleList(file);
		if (0 != status)
			return status;

		Node dirtyItem = (Node) file;
		if (dirtyItem.inInvisibleList() && !dirtyItem.inVisibleList())
			send(Constants.buildInvisibleToggle(this, dirtyItem));
		send(Constants.buildVisibleToggle(this, dirtyItem));
		return 0;
	}

	public final int toggleInvisibleList(Item file) {
		// do base thing
		final int status = super.toggleInvisibleList(file);
		if (0 != status)
			return status;

		Node dirtyItem = (Node) file;
		if (!dirtyItem.inInvisibleList() && dirtyItem.inVisibleList())
			send(Constants.buildVisibleToggle(this, dirtyItem));
		send(Constants.buildInvisibleToggle(this, dirtyItem));
		return 0;
	}

	public final int openItem(Item folder) {
		return 580;
	}

	public final int sendContactRequest(Item file) {
		// do base thing
		final int status = super.sendContactRequest(file);
		if (0 != status)
			return status;

		// do removal
		final Node removedfile = (Node) file;
		SlotStore.setObject(1202, ItemAttributes.ofTarget(this).withUin(ArrayUtil.toInt((Object) removedfile.name)));
		send(Constants.buildCall(this, ArrayUtil.toInt((Object) removedfile.name)));
		return 0;
	}

	public final int openAddress(Object name) {
		return 580;
	}

	public final int search(Object error) {
		// do base thing
		final int status = super.search(error);
		if (0 != status)
			return status;

		String[] parts = (String[]) error;
		ByteBuffer packet = new ByteBuffer().writeIntLowToHigh(port).writeShortLowToHigh(2000).writeShortLowToHigh(0).writeShortLowToHigh(1375);
		if (parts[0].length() > 0)
			packet.writeShort(13825).writeShortLowToHigh(4).writeIntLowToHigh(ArrayUtil.toInt((Object) parts[0]));
		else
			packet.writeShort(12290).writeShortLowToHigh(1).writeByte(parts[1].length()).writePair(21505, parts[2])
			.writePair(16385, parts[3])
			.writePair(18945, parts[4])
			.writePair(24065, parts[5])
			.writePair(36865, parts[6])
			.writePair(9730, parts[7]);
		int length;
		send(wrapPacket(new Object[] { Codec.snac(this, 0x1502, new ByteBuffer().writeShort(1).writeShort((length = packet.size) + 2).writeShortLowToHigh(length).writeBuffer(packet)), Constants.boxInt(9) }));
		return 0;
	}

	public final Item createContact(String name) {
		Node entry;
		tempGroup.addItem((Object) (entry = new Node(this, -1, -1, name, name, true)));
		ByteBuffer packet = new ByteBuffer().writeIntLowToHigh(port).writeShortLowToHigh(2000).writeShortLowToHigh(0).writeShortLowToHigh(1375).writeShort(13825).writeShortLowToHigh(4).writeIntLowToHigh(ArrayUtil.toInt((Object) name));
		int length;
		send(wrapPacket(new Object[] { Codec.snac(this, 0x1502, new ByteBuffer().writeShort(1).writeShort((length = packet.size) + 2).writeShortLowToHigh(length).writeBuffer(packet)), Constants.boxInt(21) }));
		return entry;
	}

	public final int addContact(String name, String command, String dir, Group folder) {
		// do base thing
		final int status = super.addContact(name, command, dir, folder);
		if (0 != status)
			return status;

		send(Codec.snac(this, 0x1314, new ByteBuffer().writeByteCountedString(name).writeIntHighToLow(0)));
		Node result;
		if (null != (result = (Node) findEntry(name)) && !result.isTemporary()) {
			send(Constants.buildAuthRequest(this, result, dir));
		} else {
			send(Constants.beginListEdit(this));
			Folder entry = (Folder) folder;
			int itemId;

			send(wrapPacket(new Object[] {
			 Codec.snac(
			  this,
			  0x1308,
			  new ByteBuffer()
			   .writeCounted(name)
			   .writeShort(entry.index)
			   .writeShort(itemId = newItemId())
			   .writeShort(0)
			   .writePrefixedBuffer(new ByteBuffer().writeShort(102).writeShort(0).writeShort(347).writeShort(1).writeByte(32).writeShort(305)
			    .writeModifiedUtf(command))),
			 Constants.boxInt(14),
			 name,
			 command,
			 entry,
			 Constants.boxInt(itemId),
			 dir }));
		}
		return 0;
	}

	// pick a random ID not used by any folder or item
	public final int newItemId() {
		boolean used;
		int ID;
		do {
			used = false;
			ID = (ArrayUtil.nextSeed() & 0x6fff) + 0x1000;
			Vector list = contactGroups;
			for (int i = list.size() - 1; i >= 0; i--) {
				Folder folder = (Folder) list.elementAt(i);
				if (folder.index == ID)
					used = true;
				Vector items = folder.items;
				for (int n = items.size() - 1; n >= 0; n--) {
					Node item = (Node) items.elementAt(n);
					if (item.index == ID || item.visibleId == ID || item.invisibleId == ID || item.ignoreId == ID)
						used = true;
				}
			}
		} while (used);
		return ID;
	}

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

	public final int editContact(Item fo, Object[] parameters) {
		// do base thing
		final int status = super.editContact(fo, parameters);
		if (0 != status)
			return status;

		// rename file
		final Node file = (Node) fo;
		final String nn = (String) parameters[0];
		send(wrapPacket(new Object[] { Codec.snac(this, 0x1309, file.buildCode(3, nn, file.level)), Constants.boxInt(0), file, nn }));
		return 0;
	}

	public final int renameGroup(Group fo, String name) {
		// do base thing
		final int status = super.renameGroup(fo, name);
		if (0 != status)
			return status;

		// add directory
		final Folder folder = (Folder) fo;
		send(wrapPacket(new Object[] { Codec.snac(this, 0x1309, folder.buildPacket(name, -1, -1)), Constants.boxInt(1), folder, name }));
		return 0;
	}

	public final int moveContact(Item fo, Group from, Group to) {
		// do base thing
		final int status = super.moveContact(fo, from, to);
		if (0 != status)
			return status;

		// move file
		send(Constants.beginListEdit(this));
		final Node file = (Node) fo;
		send(wrapPacket(new Object[] { Codec.snac(this, 0x130a, file.buildCode(2, file.title, file.level)), Constants.boxInt(10), file, from, to }));
		return 0;
	}

	public final int deleteGroup(Group fo) {
		// do base thing
		final int status = super.deleteGroup(fo);
		if (0 != status)
			return status;

		// remove directory
		send(Constants.beginListEdit(this));
		final Folder folder = (Folder) fo;
		send(wrapPacket(new Object[] { Codec.snac(this, 0x130a, folder.buildPacket(folder.label, -1, -1)), Constants.boxInt(2), folder }));
		return 0;
	}

	public final int addGroup(String name) {
		// do base thing
		final int status = super.addGroup(name);
		if (0 != status)
			return status;

		// make directory
		send(Constants.beginListEdit(this));
		final int mkdirOpcode = newItemId();
		send(wrapPacket(new Object[] { Codec.snac(this, 0x1308, new ByteBuffer().writeModifiedUtf(name).writeShort(mkdirOpcode).writeShort(0).writeShort(1).writeShort(0)), Constants.boxInt(4), name, Constants.boxInt(mkdirOpcode) }));
		return 0;
	}

	public final int removeContact(Item file) {
		// do base thing
		Node item;
		final int status = super.removeContact(item = (Node) file);
		if (0 != status)
			return status;

		if (item.isTemporary()) {
			setEntryState(item, true); // view shortcut
		} else {
			if (item.inIgnoreList())
				send(Constants.buildIgnoreToggle(this, item));
			if (item.inVisibleList())
				send(Constants.buildVisibleToggle(this, item));
			if (item.inInvisibleList())
				send(Constants.buildInvisibleToggle(this, item));
			send(wrapPacket(new Object[] { Codec.snac(this, 0x130a, item.buildCode(2, item.title, item.level)), Constants.boxInt(5), item }));
		}
		return 0;
	}

	public final int sendMessage(Item fo, String group, long size) {
		// do base thing
		final int status = super.sendMessage(fo, group, size);
		if (0 != status)
			return status;

		final Node folder = (Node) fo;
		long sizetmp1 = size;
		String nametmp1 = group;
		Node foldertmp1 = folder;
		ProtocolSession tni = this;
		final boolean create_table = foldertmp1.selected;
		final int file_as = (foldertmp1.expanded) ? 2 : 1;
		ByteBuffer comment = new ByteBuffer().writeLong(sizetmp1).writeShort(file_as).writeByteCountedString(foldertmp1.name);
		ByteBuffer ndata = new ByteBuffer();
		ByteBuffer frame;
		if (file_as == 1) {
			if (create_table) {
				ndata.writeShort(2).writeShort(0).writeChars(nametmp1);
			} else {
				ndata.writeIntHighToLow(0).writeEncodedChars(nametmp1);
			}
			final int mlen = ndata.size;
			comment.writeShort(2)
			 .writeShort((create_table ? 1 : 0) + 9 + mlen)
			 .writeShort(1281)
			 .writeShort((create_table ? 1 : 0) + 1)
			 ;
			if (create_table)
				comment.writeShort(262);
			else
				comment.writeByte(1);
			frame = Codec.snac(tni, 0x406, comment.writeShort(257).writePrefixedBuffer(ndata).writeShort(6).writeShort(0));
		} else {
			if (create_table)
				ndata.writeModifiedUtfNoLength(nametmp1);
			else
				ndata.writeEncodedChars(nametmp1);
			ndata.writeByte(0);
			final int total = ndata.size;
			final int mlen = total - (create_table ? 0 : 0x2a);
			frame = Codec.snac(tni, 0x406, comment.writeShort(5)
			 .writeShort(0x8f + mlen)
			 .writeShort(0x0000)
			 .writeLong(sizetmp1)
			 .writeEncodedChar(745)
			 .writeShort(10)
			 .writeShort(2)
			 .writeShort(1)
			 .writeShort(15)
			 .writeShort(0)
			 .writeShort(0x2711)
			 .writeShort(0x0067 + mlen)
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
			 .writeShortLowToHigh(tni.statusFlags())
			 .writeShortLowToHigh(1)
			 .writeShortLowToHigh(total)
			 .writeBuffer(ndata)
			 .writeEncodedChar((create_table ? 1 : 0) + 751)
			 .writeShort(3)
			 .writeShort(0));
		}
		send(frame);
		return 0;
	}

	public final void selectStatus(int representation) {
		switch (representation) {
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

	public final String getIdText() {
		return new ByteBuffer().writeDecimal(port).digest().bytesToHex();
	}

	public final Vector getItemsForExport() {
		return contactGroups;
	}

	public final int setStatus(int tm) {
		requestedStatus = tm;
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
