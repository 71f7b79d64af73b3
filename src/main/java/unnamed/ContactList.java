/*
 * Keeps one account's contact list and its link to a messaging server, and stores a list of mail
 * folders with the account. Callers poll processState: it walks stages 1 to 4 to open the
 * connection, then reads packets, each a 44-byte header plus a body, and hands each one to a
 * handler picked by its command number. Edits such as rename, add, delete, move and search are
 * built with Codec.createPacket and go through wrapPacket, which records them in pending under
 * their sequence number. Replies carrying that sequence go to LruCache.runQueuedActionsOf. Folders
 * are Roster objects in a Vector whose last element is a default folder that is never stored;
 * writeTo and the stream constructor save and restore them, and load merges new ones in.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ContactList extends ContactListBase {
    /**
     * Set to null when a stored payload fails to parse; serialize refuses to store anything while
     * it is null.
     */
    public String listName;
    public String userName;
    /**
     * Holds Roster objects. It is null until load runs or after a failed stream read, and when
     * filled its last element is the default folder from addDefaultFolder.
     */
    public Vector folders;
    /**
     * Only reset to 0 when connecting starts in stage 1; no other code here reads it.
     */
    public int syncState;
    /**
     * Cleared by load; nothing else here sets it.
     */
    public boolean modified;


    /**
     * Starts offline with currentStatus 0. requestedStatus 1 is the status that selectStatus index
     * 0 maps to, and it is the status sent at login.
     */
    public ContactList(int id, String login, String password) {
        super(id, login, password, 0);
        currentStatus = 0;
        requestedStatus = 1;
        // The temp group has id -1 and flags 102 and lists its chats open. getTargetGroups leaves
        // flags 102 out.
        ContactGroup group = new ContactGroup(this, -1, 102, Registry.getString(902));
        tempGroup = group;
    }

    /**
     * Reads in this order: base fields, a group count and that many groups, the temp group, then a
     * length-prefixed payload with the list name and folders.
     */
    public ContactList(ByteBuffer stream) {
        super(stream, 0);
        int count = stream.readInt();
        while (count > 0) {
            contactGroups.addElement(new ContactGroup(this, stream));
            count--;
        }
        ContactGroup group = new ContactGroup(this, stream);
        tempGroup = group;

        ByteBuffer payload = new ByteBuffer();
        int length = stream.readInt();
        // A length of 0 is what writeTo stores when serialize failed. The payload then stays
        // empty, and any Throwable from the reads leaves listName and folders null.
        if (length > 0) {
            // The payload bytes are copied into their own buffer and then skipped in the outer
            // stream. That keeps the outer stream placed right after the payload even if parsing
            // the payload fails halfway.
            payload.appendBytes(stream.data, stream.offset, length);
            stream.skip(length);
        }
        try {
            listName = payload.readUtf16LeString();
            userName = payload.readLatin1String();
            folders = new Vector();
            int n = payload.readInt();

            for (int i = 0; i < n; i++) {
                Roster roster = Roster.readFrom(payload);
                folders.addElement(roster);
            }

            // serialize writes 21554 as a closing marker. Any other value means the payload is
            // damaged, and the catch below throws away what was read.
            if (payload.readShortHighToLow() != 21554) {
                throw new Throwable();
            }

            // The trailing default folder is never stored: serialize skips the last folder. It is
            // rebuilt here on every load.
            addDefaultFolder(false);
        } catch (Throwable t) {
            // When folders is null, getFolderCount returns 0 and a later load sees the folders as
            // never loaded, so it adds a fresh default folder.
            listName = null;
            folders = null;
        }
    }

    /**
     * Writes a 4-byte length and then the payload. When serialize fails the length is 0 and no
     * bytes follow, which the stream constructor accepts.
     */
    public void writeTo(ByteBuffer stream) {
        super.writeTo(stream);
        ByteBuffer content = serialize();
        int length = content.size;
        stream.writeInt(length).writeFrom(content, length);
    }

    private ByteBuffer serialize() {
        ByteBuffer buffer = new ByteBuffer();
        try {
            int n = getFolderCount();
            // With fewer than three folders, or a missing name, the buffer is cleared and writeTo
            // stores length 0.
            if (listName == null || userName == null || n < 3) {
                throw new Throwable();
            }
            // Reserves 0x5000 bytes up front so the folder writes below do not grow the buffer
            // again and again.
            buffer.ensureCapacity(0x5000);
            buffer.writeUtf16Le(listName);
            buffer.writeAscii(userName);
            // The count excludes the last folder, which is skipped in the loop and recreated by
            // addDefaultFolder when reading.
            buffer.writeInt(n - 1);

            for (int i = 0; i < n; i++) {
                Roster folder = (Roster) folders.elementAt(i);
                // Matched by identity, so only the default folder object itself is skipped, even
                // if another folder looks the same.
                if (folder == getLastFolder()) continue;
                folder.writeTo(buffer);
            }
            buffer.writeShort(21554);
        } catch (Throwable t) {
            buffer.clear();
        }
        return buffer;
    }

    /**
     * These special pseudo-groups use id -1 and flags of 101 and above, so they never share an id
     * with a received group, which starts at 0.
     */
    public Group createUnauthorizedGroup() {
        return new ContactGroup(this, -1, 101, Registry.getString(903));
    }

    public Group createIgnoredGroup() {
        return new ContactGroup(this, -1, 104, Registry.getString(905));
    }

    public Group createPhoneGroup() {
        return new ContactGroup(this, -1, 103, Registry.getString(904));
    }

    /**
     * Marks the open connection with state 3, the same value disconnect and stage 3 set, and drops
     * it. It clears pingInterval so the ping check in processState stops, then clears the items
     * and the pending requests. The 0 it returns lets callers write currentStatus = resetState()
     * to go offline.
     */
    public int resetState() {
        if (connection != null) {
            connection.state = 3;
        }
        connection = null;
        pingInterval = 0L;
        resetItems();
        pending.removeAllElements();
        return 0;
    }

    /**
     * Stages 1 to 99 show the connecting icon 155 whatever the status is. Stage 100 and later, and
     * stage 0, show the status icon.
     */
    public int getStatusIcon() {
        if (stage >= 1 && stage < 100) {
            return 155;
        }
        switch (currentStatus) {
            default:
                // A status not listed below maps by its upper bits: 1028 >> 8 is 4, so the icon is
                // 163.
                return 159 + (currentStatus >> 8);
            case 0:
                return 157;
            case 1:
                return 158;
            case 2:
                return 159;
            case 3:
                return 160;
            case 260:
                return 161;
            case 516:
                return 162;
        }
    }

    /**
     * Called again and again. Each call moves the connection on by at most one setup stage, then
     * from stage 5 on it handles every complete packet that is buffered. Counter 1291 goes up on
     * each stage change.
     */
    public void processState() {
        switch (stage) {
            case 0:
                progress = 0;
                break;

            case 1:
                progress = 20;
                syncState = 0;
                // The first connection goes to the address held in Registry string 369. The text
                // that comes back on it names the server used in stage 4.
                connection = new AsyncStream(Registry.getString(369));
                stage = 2;
                Registry.addCounter(1291, 1);
                break;

            case 2:
                progress = 30;
                if (connection.getState() == 2) {
                    progress = 40;
                    stage = 3;
                    Registry.addCounter(1291, 1);
                }
                break;

            case 3:
                connection.read(input);
                if (input.size > 0) {
                    progress = 60;
                    StringBuffer buffer = Buffers.obtain();
                    // Only digits, '.' and ':' from the reply are kept. The result becomes the
                    // address of the second connection, and the first one is marked with state 3.
                    while (input.size > 0) {
                        char c = (char) input.readByteSigned();
                        if ((c >= '0' && c <= '9') || c == '.' || c == ':') {
                            buffer.append(c);
                        }
                    }
                    connection.state = 3;
                    connection = new AsyncStream(Buffers.release(buffer));
                    stage = 4;
                    Registry.addCounter(1291, 1);
                }
                break;

            case 4:
                // State 2 means connected. 4097 is the first packet sent on the new connection,
                // and the server's 4098 reply moves the login on.
                if (connection.getState() == 2) {
                    progress = 80;
                    send(Codec.createPacket(this, 4097, null));
                    stage = 5;
                    Registry.addCounter(1291, 1);
                }
                break;
        }

        if (stage >= 5) {
            connection.read(input);

            while (true) {
                int available = input.size;
                ByteBuffer packet = null;
                // Once four bytes are buffered, the first int must equal 0xdeadbeef. Otherwise the
                // RuntimeException goes up to whoever called processState.
                if (available >= 4 && input.peekInt(0) != 0xdeadbeef) {
                    throw new RuntimeException();
                }

                // a packet is a 44-byte header followed by a body whose length is stored at offset 16
                if (available >= 44) {
                    int bodyLength = input.peekInt(16);
                    if (bodyLength < 0) {
                        throw new RuntimeException();
                    }
                    // A packet is only taken once its whole body has arrived, so partial data
                    // stays in input for the next call. For example, 50 bytes available with a
                    // body length of 10 leaves 50 - 44 = 6, which is less than 10, so it waits.
                    if (available - 44 >= bodyLength) {
                        new StringBuffer().append("trc:mrim").append(44 + bodyLength);
                        ByteBuffer header = new ByteBuffer().writeFrom(input, 44);
                        packet = header.writeFrom(input, bodyLength).trim();
                    }
                }

                // With no complete packet, the call checks two things before returning: whether
                // the server dropped the link while online, and whether a ping is due.
                if (packet == null) {
                    if (currentStatus != 0 && connection != null && connection.getState() == 0) {
                        stage = 0;
                        currentStatus = resetState();
                    }
                    // A ping (4102) is sent once pingInterval milliseconds have passed since
                    // lastPing, using the clock value from Registry.getLong(1384).
                    if (pingInterval != 0L && Registry.getLong(1384) - lastPing >= pingInterval) {
                        send(Codec.createPacket(this, 4102, null));
                    }
                    return;
                }

                Codec.onPacket(this, packet);

                // The command is read from header offset 12 and the sequence from offset 8.
                // Skipping 44 bytes makes the handler reads start at the body.
                int command = packet.peekInt(12);
                int sequence = packet.peekInt(8);
                packet.skip(44);

                switch (command) {
                    case 4098:
                        // The server gives the interval in seconds, so 30 becomes 30000 ms, and
                        // the clock starts from now.
                        pingInterval = packet.readInt() * 1000L;
                        lastPing = Registry.getLong(1384);
                        // The login request sends only the low three bits of requestedStatus.
                        // Stage 6 waits for 4100 or 4101.
                        send(ImageCache.buildRequest(this, login, password, requestedStatus & 7, getStatusTitle(), getStatusIconName(), Registry.getString(901)));
                        stage = 6;
                        break;

                    case 4105:
                        LruCache.handleIncomingMessage(this, packet, 0L);
                        break;

                    // A presence update. Only known, non-temporary contacts are changed; for
                    // others the rest of the body is left unread.
                    case 4111: {
                        int status = packet.readInt();
                        String statusUri = packet.readLatin1String();
                        packet.readUtf16LeString();
                        packet.readUtf16LeString();
                        String key = packet.readLatin1String().toLowerCase();
                        ContactEntry entry = (ContactEntry) contacts.get(key);
                        if (entry != null && !entry.isTemporary()) {
                            packet.readInt();
                            String userAgent = packet.readLatin1String();
                            int oldStatus = entry.status;
                            entry.status = status;
                            entry.userAgent = userAgent;
                            entry.icon = Codec.formatStatus(status, statusUri);
                            // Status 0 gives presence 2 and anything else gives 0. The signal
                            // fires only when a contact goes from status 0 to non-zero.
                            entry.presence = status == 0 ? 2 : 0;
                            entry.updated = true;
                            entry.refresh();
                            if (oldStatus == 0 && status != 0) {
                                Notifier.signal(1);
                            }
                        }
                        break;
                    }

                    case 4100:
                        progress = 85;
                        Codec.continueLogin(this);
                        break;

                    case 4101:
                        handleLoginRejected();
                        break;

                    case 4125:
                        LruCache.handleOfflineMessage(this, packet);
                        break;

                    case 4129: {
                        String address = packet.readLatin1String().toLowerCase();
                        ContactEntry c = (ContactEntry) contacts.get(address);
                        if (c != null) {
                            // &= -2 clears bit 0 of the contact's options before the address
                            // packet reply is sent.
                            c.options &= -2;
                        }
                        send(Codec.createAddressPacket(this, address));
                        break;
                    }

                    case 4114:
                        // The sequence read from the header lets runQueuedActionsOf match this
                        // reply to the request that wrapPacket queued.
                        LruCache.runQueuedActionsOf(this, packet, sequence);
                        break;

                    case 4115:
                        handleServerEvent();
                        break;

                    case 4117:

                        // The body is a list of name and text pairs that runs to the end. Only the
                        // names held in Registry strings 374 and 767 are acted on.
                        while (packet.size > 0) {
                            String name = packet.readLatin1String();
                            String text = packet.readUtf16LeString();
                            if (Registry.getString(374).equals(name)) {
                                applyInfo(text);
                            }
                            if (Registry.getString(767).equals(name) && text != null) {
                                Zone.notifyUser(this, ArrayUtil.toInt(text), null, null);
                            }
                        }
                        break;

                    case 4160:
                        LruCache.runQueuedActionsOf(this, packet, sequence);
                        break;

                    case 4136:
                        LruCache.runQueuedActionsOf(this, packet, sequence);
                        break;

                    case 4124:
                        LruCache.runQueuedActionsOf(this, packet, sequence);
                        break;

                    case 4151: {
                        // The full contact list arrives. The requested status becomes the current
                        // one and the old contacts are cleared before the new ones are read.
                        currentStatus = requestedStatus;
                        resetContacts();

                        int status = packet.readInt();
                        // A non-zero result shows the message from string 335 followed by the
                        // code, then tears the session down.
                        if (status != 0) {
                            String statusText = Buffers.release(
                                    Buffers.obtain()
                                            .append(Registry.getString(335))
                                            .append(status)
                            );
                            Notifier.showMessage(statusText);
                            connection.state = 3;
                            stage = 0;
                            currentStatus = resetState();
                            resetItems();
                            break;
                        }

                        int groupCount = packet.readInt();
                        // Each character of these strings gives the type of one field in every
                        // group record and every contact record: 'u' means an int, anything else a
                        // Latin-1 string.
                        String groupMask = packet.readLatin1String();
                        String capabilities = packet.readLatin1String();

                        Vector groupList = contactGroups;
                        int length = groupMask.length();

                        for (int i = 0; i < groupCount; i++) {
                            int flags = packet.readInt();
                            String groupName = packet.readUtf16LeString();
                            // A group with bit 0 set is skipped but its fields are still read. Its
                            // id is its index i, so the ids of the groups kept stay the same as
                            // the server's numbering.
                            if ((flags & 1) == 0) {
                                groupList.addElement(new ContactGroup(this, i, flags, groupName));
                            }

                            // the mask tells the type of each further field: 'u' is a number, anything else a string
                            for (int field = 2; field < length; field++) {
                                if (groupMask.charAt(field) == 'u') {
                                    packet.readInt();
                                } else {
                                    packet.readLatin1String();
                                }
                            }
                        }

                        String empty = Registry.getString(901);
                        int fieldCount = capabilities.length();
                        // Contact ids start at 20 and go up once for every record, dropped ones
                        // included.
                        int contactId = 20;
                        String phoneMarker = Registry.getString(1124);

                        while (packet.size > 0) {
                            int rawFlags = packet.readInt();
                            int groupId = packet.readInt();
                            String address = packet.readLatin1String().toLowerCase();
                            String nickname = packet.readUtf16LeString();
                            int serverFlags = packet.readInt();
                            int userStatus = packet.readInt();
                            String phone = packet.readLatin1String();
                            String statusUri = empty;
                            String userAgent = empty;
                            int field = 7;

                            // Seven contact fields are always read. Fields 8 to 12 are read only
                            // if the capabilities string is long enough. With length 9, statusUri
                            // and one UTF-16 string are read, field ends at 9, and the loop below
                            // reads nothing.
                            if (7 < fieldCount) {
                                statusUri = packet.readLatin1String();
                                field++;
                            }

                            if (field < fieldCount) {
                                packet.readUtf16LeString();
                                field++;
                            }

                            if (field < fieldCount) {
                                packet.readUtf16LeString();
                                field++;
                            }

                            if (field < fieldCount) {
                                packet.readInt();
                                field++;
                            }

                            if (field < fieldCount) {
                                userAgent = packet.readLatin1String();
                                field++;
                            }

                            // A phone-type entry, marked by the phone marker address or bit
                            // 0x100000, that has no number gets bit 0 set and so is dropped below.
                            if (address.equals(phoneMarker) || ((rawFlags & 0x100000) != 0)) {
                                if (phone.length() == 0) {
                                    rawFlags |= 1;
                                }
                            }

                            // Bit 0x10000 is removed from the stored flags. createContact gives
                            // temp entries that bit.
                            int entryFlags = rawFlags & ~0x10000;
                            if ((entryFlags & 1) == 0) {
                                Group target = null;
                                int size = contactGroups.size();
                                for (int j = 0; j < size; j++) {
                                    ContactGroup candidate = (ContactGroup) contactGroups.elementAt(j);
                                    if (candidate.id == groupId) {
                                        target = candidate;
                                        break;
                                    }
                                }
                                // A contact whose group id matches no group goes into the first
                                // group.
                                if (target == null) {
                                    target = (ContactGroup) groupList.elementAt(0);
                                }
                                target.addItem(new ContactEntry(this,
                                        contactId, entryFlags,
                                        groupId, address, nickname, serverFlags, userStatus, phone, statusUri, userAgent));
                            }
                            contactId++;

                            // Fields past the ones this code knows are read by type and thrown
                            // away, so the next record starts at the right place.
                            for (int j = field; j < fieldCount; j++) {
                                if (capabilities.charAt(j) == 'u') {
                                    packet.readInt();
                                } else {
                                    packet.readLatin1String();
                                }
                            }
                        }

                        // Stage 100 means the list is loaded. From here getStatusIcon stops
                        // showing the connecting icon.
                        stage = 100;
                        progress = 100;
                        break;
                    }

                    case 4168: {
                        int code = packet.readInt();
                        String value = packet.readCountedCodedChars();
                        String extra = packet.readCountedCodedChars();

                        Notifier.showNotice(this, code, value, extra);
                        break;
                    }

                    case 4122:
                        LruCache.runQueuedActionsOf(this, packet, sequence);
                        break;
                }
                // The packet is cleared, counter 1290 goes up, and the loop goes on to the next
                // buffered packet.
                packet.clear();
                Registry.addCounter(1290, 1);
            }
        }
    }

    /**
     * For example, groups with ids 0, 1 and 3 give 2.
     */
    public int findFreeGroupId() {
        int c = 0;
        Vector v = contactGroups;
        int size = v.size();

        for (int i = 0; i < 20; i++) {
            // The inner loop reaches j == size only when no group has id i. The search covers ids
            // 0 to 19, lowest first.
            for (int j = 0; j <= size; j++) {
                if (j == size) return i;

                ContactGroup group = (ContactGroup) v.elementAt(j);
                int groupId = group.id;
                if (groupId == i) {
                    break;
                }
            }
        }

        return c;
    }

    public int sendMessage(Item item, String text, long time) {
        // Each operation first lets the base class check the request. A non-zero code from it is
        // returned unchanged and nothing is sent.
        int result = super.sendMessage(item, text, time);
        if (0 != result) {
            return result;
        }
        send(Buffers.createMessage(this, (ContactEntry) item, text, time));
        return 0;
    }

    public int renameGroup(Group group, String name) {
        int result = super.renameGroup(group, name);
        if (0 != result) {
            return result;
        }
        ContactGroup contactGroup = (ContactGroup) group;
        int groupId = contactGroup.id;
        int groupFlags = contactGroup.flags;

        // The array holds the packet, a boxed action code (1 for rename), the group and the new
        // name. wrapPacket swaps the packet for its sequence and queues the array in pending.
        send(wrapPacket(new Object[]{
                Codec.createPacket(this, 4123, new ByteBuffer()
                        .writeInt(groupId)
                        .writeInt(groupFlags)
                        .writeInt(0)
                        .writeUtf16Le(name)
                        .writeUtf16Le(name)
                        .writeInt(0)), Constants.boxInt(1), contactGroup, name}));

        return 0;
    }

    public int addGroup(String name) {
        int result = super.addGroup(name);
        if (0 != result) {
            return result;
        }
        // the new group's position goes into the top byte of its flags
        int flags = contactGroups.size() << 24 | 2;

        send(wrapPacket(new Object[]{
                Codec.createPacket(this, 4121, new ByteBuffer()
                        .writeInt(flags)
                        .writeInt(0)
                        .writeInt(0)
                        .writeUtf16Le(name)
                        .writeInt(0)
                        .writeInt(0)
                        .writeInt(0)), Constants.boxInt(4), name, Constants.boxInt(flags)}));

        return 0;
    }

    public int deleteGroup(Group group) {
        int result = super.deleteGroup(group);
        if (0 != result) {
            return result;
        }

        ContactGroup contactGroup = (ContactGroup) group;

        int groupId = contactGroup.id;
        int groupFlags = contactGroup.flags;
        String name = contactGroup.label;

        // Deleting sends the modify command 4123 with bit 0 set, the same bit that makes the 4151
        // parser skip a group. The action code is 3.
        send(wrapPacket(new Object[]{
                Codec.createPacket(this, 4123, new ByteBuffer()
                        .writeInt(groupId)
                        .writeInt(groupFlags | 1)
                        .writeInt(0)
                        .writeUtf16Le(name)
                        .writeUtf16Le(name)
                        .writeInt(0)), Constants.boxInt(3), contactGroup}));

        return 0;
    }

    public int requestInfo(Item item) {
        int result = super.requestInfo(item);
        if (0 != result) return result;

        ContactEntry entry = (ContactEntry) item;
        String address = entry.name;
        send(Constants.buildInfoRequest(this, address, 7));

        return 0;
    }

    public int addContact(String address, String nick, String text, Group group) {
        int result = super.addContact(address, nick, text, group);
        if (0 != result) {
            return result;
        }
        send(Codec.createAddressPacket(this, address));
        send(Constants.buildDeclaration(this, 0, address, nick, text, (ContactGroup) group));
        return 0;
    }

    public int removeContact(Item item) {
        int result = super.removeContact(item);
        if (0 != result) {
            return result;
        }

        // A temporary entry has no server record, so it is only removed locally.
        if (item.isTemporary()) {
            removeEntry(item, true);
        } else {
            ContactEntry entry = (ContactEntry) item;
            send(wrapPacket(new Object[]{
                    Codec.createPacket(this, 4123, new ByteBuffer()
                            .writeInt(entry.contactId)
                            .writeInt(entry.flags | 1)
                            .writeInt(entry.groupId)
                            .writeAscii(entry.name)
                            .writeUtf16Le(entry.title)
                            .writeAscii(entry.phones)), Constants.boxInt(2), entry}));
        }

        return 0;
    }

    /**
     * Adds a phone contact (MRIM flag 0x100000, group 103) with a nick and up to three numbers.
     *
     * @return 0, 239 when not connected, 558 without a name, 559 without numbers, 371 when a
     *         number belongs to another contact, 370 without groups
     */
    public int addContact(String nick, String[] phones) {
        if (!isConnected()) {
            return 239;
        }
        if (nick == null || nick.length() == 0) {
            return 558;
        }
        int length;
        if (phones == null || (length = phones.length) == 0) {
            return 559;
        }

        // Refuse numbers already present in the list
        Enumeration e = contacts.elements();
        // Every number is checked against every contact, and the first match returns 371 before
        // anything is sent.
        while (e.hasMoreElements()) {
            ContactEntry other = (ContactEntry) e.nextElement();
            for (int i = length - 1; i >= 0; i--) {
                if (other.hasPhone(phones[i])) {
                    return 371;
                }
            }
        }
        // The new contact is placed in the first group, so the list needs at least one group.
        if (contactGroups.size() == 0)
            return 370;
        ContactGroup parentGroup = (ContactGroup) contactGroups.elementAt(0);
        String joined;

        // The joined number string is written to the packet and also kept in the pending array, so
        // the queued action has the same value.
        send(wrapPacket(new Object[]{
                Codec.createPacket(this, 4121, new ByteBuffer()
                        .writeInt(0x100000)
                        .writeInt(103)
                        .writeAscii(Registry.getString(1124))
                        .writeUtf16Le(nick)
                        .writeAscii(joined = ArrayUtil.join(phones))
                        .writeInt(0)
                        .writeInt(0)),
                Constants.boxInt(5), nick, joined, parentGroup}));

        return 0;
    }

    public int sendNotification(Item item) {
        int result = super.sendNotification(item);
        if (0 != result) {
            return result;
        }
        String address = ((ContactEntry) item).name;
        ByteBuffer stream = new ByteBuffer();
        // The notification packet 4104 carries 0x400, the contact's address and two zero ints.
        stream.writeInt(0x400);
        stream.writeAscii(address);
        stream.writeInt(0);
        stream.writeInt(0);

        send(Codec.createPacket(this, 4104, stream));

        return 0;
    }

    public int search(Object data) {
        int result = super.search(data);
        if (0 != result) {
            return result;
        }

        String[] names = (String[]) data;

        ByteBuffer stream = new ByteBuffer();
        for (int i = 0; i < names.length; i++) {
            String field;
            // Index 9 is skipped here and written last as ASCII. The others use the mode 1 << i &
            // 0x1C, which is non-zero only for indices 2, 3 and 4. For example, i = 3 gives 8 & 28
            // = 8, and i = 5 gives 32 & 28 = 0.
            if (i != 9) {
                field = names[i];
                if (field != null && field.length() > 0) {
                    stream.writeInt(i).writeString(field, 1 << i & 0x0000001C);
                }
            }
        }
        // data must have at least ten elements, or reading index 9 throws.
        if (names[9] != null && names[9].length() > 0) {
            stream.writeInt(9).writeAscii(names[9]);
        }

        send(wrapPacket(new Object[]{
                Codec.createPacket(this, 4137, stream), Constants.boxInt(8)}));

        return 0;
    }

    public int editContact(Item item, Object[] data) {
        String phones;
        String title;
        int result = super.editContact(item, data);
        if (0 != result) {
            return result;
        }

        // data[0] is the new title and the rest are phone numbers, copied into list as Strings.
        title = (String) data[0];

        String[] list = new String[data.length - 1];
        for (int i = 0; i < list.length; i++) {
            list[i] = (String) data[i + 1];
        }
        ContactEntry entry = (ContactEntry) item;

        int arrayLength = list.length;
        // A phone contact must keep at least one number. Other contacts may end up with none.
        if (arrayLength == 0 && entry.isPhoneContact()) {
            return 559;
        }

        Enumeration entries = contacts.elements();

        while (entries.hasMoreElements()) {
            ContactEntry other = (ContactEntry) entries.nextElement();
            for (int i = arrayLength - 1; i >= 0; i--) {
                String phone = list[i];
                // other != item leaves the edited contact out, so it can keep its own numbers.
                if (other != item && other.hasPhone(phone)) {
                    return 371;
                }
            }
        }

        phones = ArrayUtil.join(list);

        Object[] values = new Object[]{Codec.createPacket(this, 4123, new ByteBuffer()
                .writeInt(entry.contactId)
                .writeInt(entry.flags)
                .writeInt(entry.groupId)
                .writeAscii(entry.name)
                .writeUtf16Le(title)
                .writeAscii(phones)),
                Constants.boxInt(0), entry, title, phones};

        send(wrapPacket(values));

        return 0;
    }

    public int toggleIgnored(Item contact) {
        int result = super.toggleIgnored(contact);
        if (0 != result) {
            return result;
        }
        ContactEntry item = (ContactEntry) contact;
        if (item.isPhoneContact()) {
            return 373;
        }
        if (item.isTemporary()) {
            send(Constants.buildDeclaration(this, 48,
                    item.name, item.title, Registry.getString(901), (ContactGroup) contactGroups.elementAt(0)));
        } else {
            int flags = item.flags;
            // Bit 16 set means the contact is ignored. -49 clears bits 16 and 32, and the other
            // branch sets both.
            if ((flags & 16) != 0) {
                flags &= -49;
            } else {
                flags |= 48;
            }
            send(Constants.buildRequest(this, item, flags));
        }
        return 0;
    }

    public int toggleVisibleList(Item item) {
        int result = super.toggleVisibleList(item);
        if (0 != result) {
            return result;
        }
        ContactEntry entry = (ContactEntry) item;
        if (entry.isPhoneContact()) {
            return 373;
        }
        int flags = entry.flags;
        // Bits 8 and 4 are never both set: turning on the visible-list bit 8 clears the invisible
        // bit 4, and -9 clears bit 8 again.
        if (0 == (flags & 8)) {
            flags |= 0x00000008;
            if ((flags & 4) != 0) {
                flags &= -5;
            }
        } else {
            flags &= -9;
        }
        send(Constants.buildRequest(this, entry, flags));
        return 0;
    }

    public int toggleInvisibleList(Item item) {
        int result = super.toggleInvisibleList(item);
        if (0 != result) {
            return result;
        }
        ContactEntry entry = (ContactEntry) item;
        if (entry.isPhoneContact()) {
            return 373;
        }
        int flags = entry.flags;
        // The same rule in the other direction: setting bit 4 clears bit 8, and -5 clears bit 4.
        if (0 == (flags & 4)) {
            flags |= 0x00000004;
            if ((flags & 8) != 0) {
                flags &= -9;
            }
        } else {
            flags &= -5;
        }
        send(Constants.buildRequest(this, entry, flags));
        return 0;
    }

    public int openItem(Item item) {
        String email = ((ContactEntry) item).name;

        Constants.startRequest(email, this);
        return 0;
    }

    public int openAddress(Object name) {
        String email = (String) name;

        Constants.startRequest(email, this);
        return 0;
    }

    /**
     * The entry goes only into the temp group, with flags 0x10000, group 3 and the address used as
     * its nick. Info request 13 asks the server about it.
     */
    public Item createContact(String address) {
        String empty = Registry.getString(901);
        ContactEntry entry = new ContactEntry(this, 0, 0x00010000, 3, address, address, 0, 0, empty, empty, empty);
        tempGroup.addItem(entry);

        send(Constants.buildInfoRequest(this, address, 13));

        return entry;
    }

    /**
     * Indexes 0 to 4 map to statuses 1, 260, 2, 516 and 3. Any other index disconnects.
     */
    public void selectStatus(int index) {
        int status;
        switch (index) {
            case 0:
                status = 1;
                setStatus(status);
                break;
            case 1:
                status = 260;
                setStatus(status);
                break;
            case 2:
                status = 2;
                setStatus(status);
                break;
            case 3:
                status = 516;
                setStatus(status);
                break;
            case 4:
                status = 3;
                setStatus(status);
                break;
            default:
                disconnect();
                break;
        }
    }

    public int setStatus(int status) {
        requestedStatus = status;
        new StringBuffer().append("csa=").append(requestedStatus);
        // When offline, the status is only remembered, for the login packet to use. A second
        // connect attempt while one is running returns 372.
        if (!isConnected()) {
            if (isConnecting()) {
                return 372;
            } else
                return connect();
        } else {
            currentStatus = status;
            // Only the low three bits are sent: 260 & 7 and 516 & 7 are both 4. Status 3 is sent
            // as 0x80000001.
            status = requestedStatus & 7;
            if (status == 3) {
                status = 0x80000001;
            }
            send(Codec.createPacket(this, 4130, new ByteBuffer()
                    .writeInt(status).writeAscii(getStatusTitle())
                    .writeUtf16Le(getStatusIconName()).writeUtf16Le(Registry.getString(901))
                    .writeInt(Registry.getFlag(105) ? -1 : 0x12)));
            return 0;
        }
    }

    private String getStatusTitle() {
        switch (requestedStatus) {
            case 1:
            case 3:
                return Registry.getString(1050);
            case 2:
                return Registry.getString(1051);
            case 260:
                return Registry.getString(1053);
            case 516:
                return Registry.getString(1054);
        }

        // Statuses not listed take string 1055 followed by the upper bits, so 1028 gives that
        // string followed by 4.
        StringBuffer unknownStatusStr = new StringBuffer().append(Registry.getString(1055));
        return unknownStatusStr.append(requestedStatus >> 8).toString();
    }

    private String getStatusIconName() {
        switch (requestedStatus) {
            case 1:
            case 3:
                return Registry.getString(509);
            case 2:
                return Registry.getString(511);
            case 260:
                return Registry.getString(510);
            case 516:
                return Registry.getString(512);
        }
        // Statuses not listed pick a string id from the upper bits: 1028 gives 155 + 4 - 4 = 155.
        return Registry.getString(155 + (requestedStatus >> 8) - 4);
    }

    public ContactEntry findContact(String address, ContactEntry current) {
        Enumeration entries = contacts.elements();
        while (entries.hasMoreElements()) {
            ContactEntry entry = (ContactEntry) entries.nextElement();
            if (entry.hasPhone(address) && entry != null) {
                return entry;
            }
        }
        return null;
    }

    /**
     * data must be an Object[] whose first element is a finished packet. The sequence at offset 8
     * replaces the packet in the array, the array is queued in pending, and the packet is returned
     * so the caller can send it.
     */
    public ByteBuffer wrapPacket(Object data) {
        Object[] array = (Object[]) data;
        ByteBuffer stream = (ByteBuffer) array[0];
        int sequence = stream.peekInt(8);
        array[0] = Constants.boxInt(sequence);
        pending.addElement(data);
        return stream;
    }

    /**
     * Folders are merged by id (field 1076): one already held is updated in place, and an unknown
     * one is appended, before the default folder when there is one (it stays last).
     */
    private void loadFolders(Object container) {
        Roster existing;

        int count = ((Vector) container).size();
        // When folders is not empty its last element is the default folder, so new folders go in
        // one place earlier. Adding B to [A, D] inserts at 2 - 1 = 1, giving [A, B, D].
        int tail = folders.isEmpty() ? 0 : 1;

        for (int i = 0; i < count; i++) {
            Object fields = Props.getAt(container, i);
            String idKey = Registry.getString(1076);
            int id = Props.getInt(fields, idKey);
            existing = findFolderById(id);
            if (existing == null) {
                Roster newFolder = new Roster(fields);
                folders.insertElementAt(newFolder, folders.size() - tail);
            } else existing.initFrom(fields);
        }
    }

    /**
     * When folders already existed before load, no new default folder is added. Otherwise the
     * smallest id from 1 up that no folder uses is taken. Ids {1, 2, 4} give 3.
     */
    private void addDefaultFolder(boolean hadFolders) {
        if (!hadFolders) {
            int freeId = 0;
            boolean exist;
            do {
                exist = false;
                freeId++;
                Enumeration e = folders.elements();
                while (e.hasMoreElements()) {
                    Roster folder = (Roster) e.nextElement();
                    if (folder.id == freeId) {
                        exist = true;
                    }
                }
            } while (exist);

            folders.addElement(new Roster(freeId));
        }

    }

    public Roster findFolderById(int folderId) {
        Roster folder = null;
        Enumeration e = folders.elements();

        while (e.hasMoreElements()) {
            Roster g = (Roster) e.nextElement();
            if (g.id == folderId) {
                folder = g;
                break;
            }
        }
        return folder;
    }

    public int getFolderCount() {
        if (folders == null) {
            return 0;
        }
        return folders.size();
    }

    /**
     * The default folder appended by addDefaultFolder is the last element. An empty Vector makes
     * lastElement throw.
     */
    public Roster getLastFolder() {
        return (Roster) folders.lastElement();
    }

    public Roster findFolderOfMail(String key) {
        Roster folder = null;
        Enumeration e = folders.elements();
        while (e.hasMoreElements()) {
            Roster g = (Roster) e.nextElement();
            if (g.hasKey(key)) {
                folder = g;
                break;
            }
        }
        return folder;
    }

    /**
     * The container supplies the folder array under string 1112 and the list name under string
     * 1111.
     */
    public void load(Object container) {
        boolean hadFolders = true;

        modified = false;

        // A null folders means nothing was loaded before. Only then does addDefaultFolder append the
        // default folder.
        if (folders == null) {
            hadFolders = false;
            folders = new Vector();
        }

        // Merging comes before addDefaultFolder, so a newly added default folder takes an id the
        // loaded folders do not use and ends up last.
        loadFolders(Props.getArray(container, Registry.getString(1112)));

        listName = Props.getString(container, Registry.getString(1111));
        // Whose folders serialize stores (read back with them): the account's login.
        userName = login;

        addDefaultFolder(hadFolders);
    }

    public void removeMail(String key) {
        // getFolderCount is read on every pass. The key is removed from all three member
        // structures, and a folder whose label was the key gets the configured string
        // instead.
        for (int i = 0; i < getFolderCount(); i++) {
            Roster g = (Roster) folders.elementAt(i);
            if (g.hasKey(key)) {
                g.keys.removeElement(key);
                g.selected.removeElement(key);
                g.records.remove(key);
                if (key.equals(g.label)) {
                    g.label = Registry.getString(901);
                }
            }
        }
    }

    /**
     * The folder with the first label is preferred. When no folder has it, the second label is
     * tried, and the result can be null.
     */
    public Roster getDefaultFolder() {
        Roster folder = findFolderByLabel(Registry.getString(1084));
        if (folder != null) {
            return folder;
        }

        // Folders are matched on name here, not on label.
        return findFolderByLabel(Registry.getString(1079));
    }

    private Roster findFolderByLabel(String name) {
        Roster folder = null;
        Enumeration e = folders.elements();
        while (e.hasMoreElements()) {
            Roster g = (Roster) e.nextElement();
            if (g.name.equals(name)) {
                folder = g;
                break;
            }
        }
        return folder;
    }

    public Vector getTargetGroups() {
        // The Vector comes from Buffers.obtainVector and is filled fresh on each call.
        Vector result = Buffers.obtainVector();
        Vector all = contactGroups;
        int size = all.size();
        for (int i = 0; i < size; i++) {
            ContactGroup group = (ContactGroup) all.elementAt(i);
            int flags = group.flags;
            // Groups with bit 0 are left out, and so are the pseudo-groups with flags 101, 102 and
            // 103 built by the special-group and temp-group constructors.
            if ((flags & 1) == 0 &&
                    flags != 103 &&
                    flags != 101 &&
                    flags != 102) {
                result.addElement(group);
            }
        }
        return result;
    }

    public int moveContact(Item item, Group from, Group to) {
        int result = super.moveContact(item, from, to);
        if (0 != result) {
            return result;
        }
        ContactEntry entry = (ContactEntry) item;
        if (entry.isPhoneContact()) {
            return 373;
        }
        ContactGroup target = (ContactGroup) to;
        // A move is a 4123 modify that keeps the contact's id, flags and details and puts the
        // target group's id in the group field. The action code is 12.
        send(wrapPacket(new Object[]{Codec.createPacket(this, 4123, new ByteBuffer()
                .writeInt(entry.contactId).writeInt(entry.flags).writeInt(target.id)
                .writeAscii(entry.name).writeUtf16Le(entry.title).writeAscii(entry.phones)),
                Constants.boxInt(12), entry, target}));
        return 0;
    }

    public int disconnect() {
        int result = super.disconnect();
        if (0 != result) {
            return result;
        }
        // The closing packet 4194 is sent while the connection is still set, before it is marked
        // with state 3 and dropped. Then resetState clears pings, items and pending requests.
        send(Codec.createPacket(this, 4194, null));
        connection.state = 3;
        connection = null;
        stage = 0;
        currentStatus = resetState();
        return 0;
    }

}
