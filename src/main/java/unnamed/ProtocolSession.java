package unnamed;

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
		Folder folder = new Folder(this, 0, Messages.text(902));
		folder.selected = true;
		currentFolder = folder;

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

		port = Integer.parseInt(loginName);

		// load all root children
		int count = buffer.readCount();
		for (; count > 0; --count)
			addFolder(new Folder(this, buffer));

		// load current folder
		Folder folder = new Folder(this, buffer);
		folder.selected = true;
		currentFolder = folder;

		// set up tables
		frames = new Hashtable();
		sessions = new Hashtable();
		handles = new Hashtable();
	}

	public final TreeItem openRootFolder() {
		return new Folder(this, -1, Messages.text(903));
	}

	public final TreeItem openTempFolder() {
		return new Folder(this, -2, Messages.text(905));
	}

	public final TreeItem openSearchFolder() {
		return new Folder(this, -3, Messages.text(904));
	}

	public final int startLogin() {
		final int status = super.startLogin();
		if (0 != status)
			return status;

		retries = 5;

		return 0;
	}

	public final int getStatusCode() {
		return errorCode == 0 ? 257 : 267 + errorCode;
	}

	public final int reset() {
		if (null != connection)
			connection.state = 3;
		connection = null;
		keepAliveInterval = 0L;
		clearSession();
		pendingRequests.removeAllElements();
		return -1;
	}

	public final int toWireCode() {
		if (loginStep >= 1 && loginStep < 100)
			return 266;
		int base = getStatusCode();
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
	public final ByteBuffer encodeFrame(Object request) {
		Object[] parts = (Object[]) request;
		ByteBuffer frame = (ByteBuffer) parts[0];
		parts[0] = Messages.box(frame.requestId());
		pendingRequests.addElement(request);
		return frame;
	}

	public final void process() {
		if (loginStep <= 0)
			currentStatus = -1;
		switch (loginStep) {
		case 0:
			progress = 0;
			break;
		case 1: {
			progress = 20;
			status = 1291;
			Vector servers = Messages.list(361);
			Object server = servers.elementAt(Messages.getSetting(1326) % servers.size());
			StringBuffer address = Messages.newBuilder().append(server).append(':').append(5190);
			connection = new Messages(Messages.toText(address));
			Messages.recycle(servers);
			loginStep = 2;
			Messages.addStat(1291, 1);
			break;
		}
		case 2:
			if (connection.getState() == 2) {
				progress = 30;
				loginStep = 3;
				Messages.addStat(1291, 1);
			} else if (connection.getState() <= 0)
				loginStep = -1;
			break;
		case 3: {
			ByteBuffer buffer;
			connection.read(inBuffer);
			if ((buffer = inBuffer.nextPacket()) != null) {
				progress = 40;
				Messages.addStat(1291, 1);
				Messages.trace(this, buffer);
				if (Messages.isSignon(buffer))
				{
					send(Messages.flap(this, 1).putInt(1).putShort(0x8003).putShort(4).putInt(0x100000).end());
					send(Messages.snac(this, 0x1706, new ByteBuffer().putShort(1).putString(loginName)));
					loginStep = 4;
				}
			}
			break;
		}
		case 4: {
			ByteBuffer buffer;
			connection.read(inBuffer);
			if ((buffer = inBuffer.nextPacket()) != null) {
				progress = 50;
				Messages.addStat(1291, 1);
				Messages.trace(this, buffer);
				if (Messages.isData(buffer)) {
					buffer.skip(16);

					// truncate to 8 characters
					String name = password;
					if (name.length() > 8)
						name = name.substring(0, 8);

					// create packet
					ByteBuffer junk = new ByteBuffer().putShort(1).putString(loginName).putShort(37);
					int keyLength = buffer.readShort();
					ByteBuffer packet = new ByteBuffer().appendBytes(buffer.readInto(new byte[keyLength], 0, keyLength));
					int length = name.length();
					packet.putCount(length);
					for (int i = 0; i < length; i++)
						packet.data[packet.length++] = (byte) name.charAt(i);
					send(Messages.snac(this, 0x1702, junk.appendWithLength(packet.putResource(749).finish())));
					loginStep = 5;
				}
			}
			break;
		}
		case 5: {
			ByteBuffer buffer;
			connection.read(inBuffer);
			if ((buffer = inBuffer.nextPacket()) != null) {
				progress = 70;
				Messages.addStat(1291, 1);
				Messages.trace(this, buffer);

				if (Messages.isSignoff(buffer)) {
					Messages.bumpSetting(1326, 1);
					if (--retries <= 0) {
						Messages.showError(this, 345);
						fail();
					} else {
						connection.state = 3;
						connection = null;
						loginStep = 1;
					}
				} else if (Messages.isData(buffer)) {
					if (progress < 75) {
						progress = 75;
						Messages.addStat(1291, 1);
					}

					if (Messages.command(buffer) == 0x1703) {
						progress = 80;
						Messages.addStat(1291, 1);

						// process data
						byte[] data1 = Messages.tlvBytes(buffer = Messages.payload(buffer), 5);
						keyData = Messages.tlvBytes(buffer, 6);

						// find result
						int code = -1;
						for (int ofss = 0, ofst = buffer.length; ofss < ofst;) {
							int tag = buffer.getShortAt(ofss);
							int size = buffer.getShortAt(ofss + 2);
							if (tag == 8 && size == 2) {
								code = buffer.getShortAt(ofss + 4);
								break;
							}
							ofss += size + 4;
						}

						connection.state = 3;

						if (null == data1 || null == keyData) {
							switch (code) {
							case 1:
								Messages.showError(this, 340);
								fail();
								break;
							case 4:
							case 5:
								handleBadLogin();
								break;
							case 7:
							case 8:
								Messages.showError(this, 341);
								fail();
								break;
							case 21:
							case 22:
								Messages.showError(this, 342);
								fail();
								break;
							case 24:
							case 29:
								Messages.showError(this, 343);
								fail();
								break;
							default:
								Messages.showErrorCode(this, code);
								fail();
								break;
							}
						} else {
							status = 0x6e13;
							connection = new Messages(new String(data1));
							loginStep = 6;
						}
					}
				}
			}
			break;
		}
		case 6: {
			if (connection.getState() == 2) {
				loginStep = 7;
			} else if (connection.getState() <= 0) {
				loginStep = -1;
			}
			break;
		}
		case 7: {
			ByteBuffer buffer;
			connection.read(inBuffer);
			if ((buffer = inBuffer.nextPacket()) != null) {
				progress = 85;
				Messages.addStat(1291, 1);
				Messages.trace(this, buffer);
				if (Messages.isSignon(buffer)) {
					Messages.markOnline(this);

					send(Messages.flap(this, 1).putInt(1).putShort(6).putShort(keyData.length).appendBytes(keyData).end());
					keyData = null;
					send(Messages.readyPacket(this));
					send(Messages.snac(this, 0x402, new ByteBuffer().putResource(750)));
					send(encodeFrame(new Object[] { Messages.snac(this, 0x11e, new ByteBuffer().putShort(6).putShort(4).putInt(0x10000000 | statusFlags()).putResource(741)), Messages.box(17) }));
					loggedIn = 0;
					send(encodeFrame(new Object[] { Messages.snac(this, 0x1304, null), Messages.box(6) }));
					send(Messages.userPacket(this, port));
					loginStep = 8;
				}
			}
			break;
		}
		default:
			break;
		}
		if (loginStep >= 8) {
			connection.read(inBuffer);
			ByteBuffer buffer;
			while ((buffer = inBuffer.nextPacket()) != null) {
				Messages.trace(this, buffer);
				progress = 90;
				if (Messages.isData(buffer)) {
					int frameType = Messages.command(buffer);
					int fromIP = buffer.requestId();
					int field28 = buffer.getShortAt(10);
					buffer = Messages.payload(buffer);
					switch (frameType) {
					case 0x10f:
						Messages.handleSelfInfo(this, buffer, fromIP);
						break;
					case 0x30b:
						updateFileFlags(buffer.readString(), buffer);
						break;
					case 0x30c:
						updateFileFlags(buffer.readString(), buffer);
						break;
					case 0x401:
						Messages.handleAck(this, fromIP);
						break;
					case 0x407:
						Messages.handleMessage(this, buffer);
						break;
					case 0x40b: {
						long time = buffer.readLong();
						buffer.readShort();
						postEvent(buffer.readString(), time, 64);
						break;
					}
					case 0x40c: {
						long time = buffer.readLong();
						buffer.readShort();
						postEvent(buffer.readString(), time, 128);
						break;
					}
					case 0x414: {
						buffer.skip(10);
						String name = buffer.readString();
						if (buffer.readShort() == 0) {
							onStatusOff(name);
							break;
						}
						onStatusOn(name);
						break;
					}
					case 0x1306: {
						if (loggedIn == 0)
							finishLogin();
						Messages.handleReply(this, buffer, fromIP, field28);
						break;
					}
					case 0x130e:
						Messages.handleReply(this, buffer, fromIP, 0);
						break;
					case 0x131b: {
						String name = buffer.readString();
						byte kind = buffer.readByte();
						String text = buffer.readText();
						postNote(
						 name,
						 0L,
						 new StringBuffer().append(Messages.text(366)).append(Messages.text(kind == 1 ? 367 : 368)).append(text).toString());
						Item entry;
						if (kind == 1 && null != (entry = findEntry(name)))
							entry.flash();
						break;
					}
					case 0x131c:
						postNote(buffer.readString(), 0L, Messages.text(363));
						break;
					case 0x1501:
						Messages.log((Object) Messages.toText(Messages.newBuilder().append(Messages.text(364)).append(1501).append('/').append(buffer.readShort()).append(Messages.text(365))));
						Messages.handleAck(this, fromIP);
						break;
					case 0x1503:
						Messages.handleReply(this, buffer, fromIP, field28);
						break;
					// misc
					default:
						break;
					}
					Messages.addStat(1290, 1);
				} else if (Messages.isSignoff(buffer)) {
					Messages.handleSignoff(this, buffer);
					Messages.addStat(1290, 1);
				}
				buffer.release();
			}
			if (currentStatus != -1 && null != connection && connection.getState() == 0) {
				loginStep = 0;
				currentStatus = reset();
			}
			// ping
			if (keepAliveInterval != 0L && Messages.longSetting(1384) - lastSendTime >= keepAliveInterval)
				send(Messages.flap(this, 5));
		}
	}

	private final void fail() {
		connection.state = 3;
		connection = null;
		loginStep = -8;
		currentStatus = reset();
	}

	private void updateFileFlags(Object fo, ByteBuffer buffer) {
		final Unit file = (Unit) entries.get(fo);
		if (null == file || file.isShortcut())
			return;
		final int status = file.presence;

		// reset icon information
		file.icon = 256;
		file.presence = 2;
		file.featureText = false;
		file.featureChannel = false;
		file.needsRefresh = true;

		// set icon
		try {
			buffer.skip(2);
			int count = buffer.readShort();
			for (; count > 0; --count) {
				final int code = buffer.readShort();
				int attrLen = buffer.readShort();
				if (6 == code) {
					int flags = buffer.readInt();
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
					final byte[] is256 = Messages.bytes(744);
					final byte[] display000 = Messages.bytes(745);
					final byte[] extended40 = Messages.bytes(747);
					final byte[] src = buffer.data;
					int srcOffset = buffer.offset;
					for (int k = 0; k < attrLen; k += 16) {
						for (int j = 0; j < 0x240; j += 16) {
							if (Messages.regionEquals(extended40, j, src, srcOffset + k, 16)) {
								file.icon &= ~0xffff;
								file.icon |= 0x10c + (j / 16);
							}
						}
						if (Messages.regionEquals(is256, 0, src, srcOffset + k, 16))
							file.featureText = true;
						else if (Messages.regionEquals(display000, 0, src, srcOffset + k, 16))
							file.featureChannel = true;
					}
				} else if (0x001d == code) {
					while (0 < attrLen - 4) {
						int scode = buffer.readShort();
						attrLen -= 2;
						final int slen = buffer.readShort() & 0xff;
						attrLen -= 2;
						if ((0 == (slen & 0x80)) && (attrLen >= (slen & 0x80))) {
							if (0x000e == scode) {
								byte[] str = new byte[slen];
								buffer.readFully(str);
								String mime = new String(str);
								if (mime.startsWith(Messages.text(362))) {
									mime = mime.substring(7);
									int idx = Messages.parseNumber(mime, 0, 0x17, -1);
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
			Messages.alert(1);
	}

	public final int disconnect() {
		final int status = super.disconnect();
		if (0 != status)
			return status;
		send(Messages.flap(this, 4));
		connection.state = 3;
		connection = null;
		loginStep = 0;
		currentStatus = reset();
		return 0;
	}

	public final int ignoreEntry(Item file) {
		// do base thing
		final int status = super.ignoreEntry(file);
		if (0 != status)
			return status;

		if (file.isShortcut()) // shortcut
			return 250;
		send(Messages.toggleIgnore(this, (Unit) file));
		return 0;
	}

	public final int permitEntry(Item file) {
		// do base thing
		final int status = super.permitEntry(file);
		if (0 != status)
			return status;

		Unit dirtyItem = (Unit) file;
		if (dirtyItem.isDenied() && !dirtyItem.isPermitted())
			send(Messages.toggleDeny(this, dirtyItem));
		send(Messages.togglePermit(this, dirtyItem));
		return 0;
	}

	public final int denyEntry(Item file) {
		// do base thing
		final int status = super.denyEntry(file);
		if (0 != status)
			return status;

		Unit dirtyItem = (Unit) file;
		if (!dirtyItem.isDenied() && dirtyItem.isPermitted())
			send(Messages.togglePermit(this, dirtyItem));
		send(Messages.toggleDeny(this, dirtyItem));
		return 0;
	}

	public final int checkEntry(Item folder) {
		return 580;
	}

	public final int deleteFile(Item file) {
		// do base thing
		final int status = super.deleteFile(file);
		if (0 != status)
			return status;

		// do removal
		final Unit removedfile = (Unit) file;
		Messages.saveSetting(1202, FieldMap.ofAlt(this).remove(removedfile.userId));
		send(Messages.userPacket(this, Messages.parseId((Object) removedfile.userId)));
		return 0;
	}

	public final int checkObject(Object name) {
		return 580;
	}

	public final int search(Object error) {
		// do base thing
		final int status = super.search(error);
		if (0 != status)
			return status;

		String[] parts = (String[]) error;
		ByteBuffer packet = new ByteBuffer().putIntLE(port).putShortLE(2000).putShortLE(0).putShortLE(1375);
		if (parts[0].length() > 0)
			packet.putShort(13825).putShortLE(4).putIntLE(Messages.parseId((Object) parts[0]));
		else
			packet.putShort(12290).putShortLE(1).putByte(parts[1].length()).putField(21505, parts[2])
			.putField(16385, parts[3])
			.putField(18945, parts[4])
			.putField(24065, parts[5])
			.putField(36865, parts[6])
			.putField(9730, parts[7]);
		int length;
		send(encodeFrame(new Object[] { Messages.snac(this, 0x1502, new ByteBuffer().putShort(1).putShort((length = packet.length) + 2).putShortLE(length).appendBuffer(packet)), Messages.box(9) }));
		return 0;
	}

	public final Item lookupUser(String name) {
		Unit entry;
		currentFolder.addItem((Object) (entry = new Unit(this, -1, -1, name, name, true)));
		ByteBuffer packet = new ByteBuffer().putIntLE(port).putShortLE(2000).putShortLE(0).putShortLE(1375).putShort(13825).putShortLE(4).putIntLE(Messages.parseId((Object) name));
		int length;
		send(encodeFrame(new Object[] { Messages.snac(this, 0x1502, new ByteBuffer().putShort(1).putShort((length = packet.length) + 2).putShortLE(length).appendBuffer(packet)), Messages.box(21) }));
		return entry;
	}

	public final int addEntry(String name, String command, String dir, TreeItem folder) {
		// do base thing
		final int status = super.addEntry(name, command, dir, folder);
		if (0 != status)
			return status;

		send(Messages.snac(this, 0x1314, new ByteBuffer().putShortString(name).putDword(0)));
		Unit result;
		if (null != (result = (Unit) findEntry(name)) && !result.isShortcut()) {
			send(Messages.messageFor(this, result, dir));
		} else {
			send(Messages.beginEditPacket(this));
			Folder entry = (Folder) folder;
			int itemId;

			send(encodeFrame(new Object[] {
			 Messages.snac(
			  this,
			  0x1308,
			  new ByteBuffer()
			   .putString(name)
			   .putShort(entry.folderId)
			   .putShort(itemId = newItemId())
			   .putShort(0)
			   .appendWithLength(new ByteBuffer().putShort(102).putShort(0).putShort(347).putShort(1).putByte(32).putShort(305)
			    .putLongString(command))),
			 Messages.box(14),
			 name,
			 command,
			 entry,
			 Messages.box(itemId),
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
			ID = (Messages.random() & 0x6fff) + 0x1000;
			Vector list = folders;
			for (int i = list.size() - 1; i >= 0; i--) {
				Folder folder = (Folder) list.elementAt(i);
				if (folder.folderId == ID)
					used = true;
				Vector items = folder.items;
				for (int n = items.size() - 1; n >= 0; n--) {
					Unit item = (Unit) items.elementAt(n);
					if (item.itemId == ID || item.permitId == ID || item.denyId == ID || item.ignoreId == ID)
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

	public final int renameFile(Item fo, Object[] parameters) {
		// do base thing
		final int status = super.renameFile(fo, parameters);
		if (0 != status)
			return status;

		// rename file
		final Unit file = (Unit) fo;
		final String nn = (String) parameters[0];
		send(encodeFrame(new Object[] { Messages.snac(this, 0x1309, file.itemPacket(3, nn, file.groupId)), Messages.box(0), file, nn }));
		return 0;
	}

	public final int createDirectory(TreeItem fo, String name) {
		// do base thing
		final int status = super.createDirectory(fo, name);
		if (0 != status)
			return status;

		// add directory
		final Folder folder = (Folder) fo;
		send(encodeFrame(new Object[] { Messages.snac(this, 0x1309, folder.groupPacket(name, -1, -1)), Messages.box(1), folder, name }));
		return 0;
	}

	public final int moveFile(Item fo, TreeItem from, TreeItem to) {
		// do base thing
		final int status = super.moveFile(fo, from, to);
		if (0 != status)
			return status;

		// move file
		send(Messages.beginEditPacket(this));
		final Unit file = (Unit) fo;
		send(encodeFrame(new Object[] { Messages.snac(this, 0x130a, file.itemPacket(2, file.alias, file.groupId)), Messages.box(10), file, from, to }));
		return 0;
	}

	public final int removeDirectory(TreeItem fo) {
		// do base thing
		final int status = super.removeDirectory(fo);
		if (0 != status)
			return status;

		// remove directory
		send(Messages.beginEditPacket(this));
		final Folder folder = (Folder) fo;
		send(encodeFrame(new Object[] { Messages.snac(this, 0x130a, folder.groupPacket(folder.name, -1, -1)), Messages.box(2), folder }));
		return 0;
	}

	public final int makeDirectory(String name) {
		// do base thing
		final int status = super.makeDirectory(name);
		if (0 != status)
			return status;

		// make directory
		send(Messages.beginEditPacket(this));
		final int mkdirOpcode = newItemId();
		send(encodeFrame(new Object[] { Messages.snac(this, 0x1308, new ByteBuffer().putLongString(name).putShort(mkdirOpcode).putShort(0).putShort(1).putShort(0)), Messages.box(4), name, Messages.box(mkdirOpcode) }));
		return 0;
	}

	public final int syncFile(Item file) {
		// do base thing
		Unit item;
		final int status = super.syncFile(item = (Unit) file);
		if (0 != status)
			return status;

		if (item.isShortcut()) {
			openShortcut(item, true); // view shortcut
		} else {
			if (item.isIgnored())
				send(Messages.toggleIgnore(this, item));
			if (item.isPermitted())
				send(Messages.togglePermit(this, item));
			if (item.isDenied())
				send(Messages.toggleDeny(this, item));
			send(encodeFrame(new Object[] { Messages.snac(this, 0x130a, item.itemPacket(2, item.alias, item.groupId)), Messages.box(5), item }));
		}
		return 0;
	}

	public final int createFile(Item fo, String group, long size) {
		// do base thing
		final int status = super.createFile(fo, group, size);
		if (0 != status)
			return status;

		final Unit folder = (Unit) fo;
		long sizetmp1 = size;
		String nametmp1 = group;
		Unit foldertmp1 = folder;
		ProtocolSession tni = this;
		final boolean create_table = foldertmp1.featureText;
		final int file_as = (foldertmp1.featureChannel) ? 2 : 1;
		ByteBuffer comment = new ByteBuffer().putLong(sizetmp1).putShort(file_as).putShortString(foldertmp1.userId);
		ByteBuffer ndata = new ByteBuffer();
		ByteBuffer frame;
		if (file_as == 1) {
			if (create_table) {
				ndata.putShort(2).putShort(0).putUtf(nametmp1);
			} else {
				ndata.putDword(0).putRaw(nametmp1);
			}
			final int mlen = ndata.length;
			comment.putShort(2)
			 .putShort((create_table ? 1 : 0) + 9 + mlen)
			 .putShort(1281)
			 .putShort((create_table ? 1 : 0) + 1)
			 ;
			if (create_table)
				comment.putShort(262);
			else
				comment.putByte(1);
			frame = Messages.snac(tni, 0x406, comment.putShort(257).appendWithLength(ndata).putShort(6).putShort(0));
		} else {
			if (create_table)
				ndata.putUnicode(nametmp1);
			else
				ndata.putRaw(nametmp1);
			ndata.putByte(0);
			final int total = ndata.length;
			final int mlen = total - (create_table ? 0 : 0x2a);
			frame = Messages.snac(tni, 0x406, comment.putShort(5)
			 .putShort(0x8f + mlen)
			 .putShort(0x0000)
			 .putLong(sizetmp1)
			 .putResource(745)
			 .putShort(10)
			 .putShort(2)
			 .putShort(1)
			 .putShort(15)
			 .putShort(0)
			 .putShort(0x2711)
			 .putShort(0x0067 + mlen)
			 .putShortLE(27)
			 .putShortLE(8)
			 .putDword(0)
			 .putDword(0)
			 .putDword(0)
			 .putDword(0)
			 .putShort(0x0000)
			 .putIntLE(3)
			 .putByte(0)
			 .putShort(0x0000)
			 .putIntLE(14)
			 .putDword(0)
			 .putDword(0)
			 .putDword(0)
			 .putShortLE(1)
			 .putShortLE(tni.statusFlags())
			 .putShortLE(1)
			 .putShortLE(total)
			 .appendBuffer(ndata)
			 .putResource((create_table ? 1 : 0) + 751)
			 .putShort(3)
			 .putShort(0));
		}
		send(frame);
		return 0;
	}

	public final void selectStatus(int representation) {
		switch (representation) {
		case 0: {
			setMode(0);
			break;
		}
		case 1: {
			setMode(32);
			break;
		}
		case 2: {
			setMode(1);
			break;
		}
		case 3: {
			setMode(2);
			break;
		}
		case 4: {
			setMode(256);
			break;
		}
		default: {
			disconnect();
			break;
		}
		}
	}

	public final String getIdText() {
		return new ByteBuffer().putNumber(port).finish().asString();
	}

	public final Vector getFolders() {
		return folders;
	}

	public final int setMode(int tm) {
		requestedStatus = tm;
		if (isConnected()) {
			send(encodeFrame(new Object[] { Messages.snac(this, 0x11e, new ByteBuffer().putShort(6).putShort(4).putInt(0x10000000 | statusFlags())), Messages.box(17) }));
			send(Messages.readyPacket(this));
			return 0;
		} else if (isConnecting())
			return 372;
		else
			return startLogin();
	}
}
