/*
 * Runs one client session over a framed binary protocol and keeps its contact groups. pump is
 * called tick by tick: it looks up the server address, connects and sends the opening packet, then
 * cuts complete frames (a 44-byte header plus a body) out of inbound and dispatches them by
 * command code. The fields stage, action, request and timeoutMillis hold the connection state, and
 * reset clears them. Most user actions first run the base-class check, then send a packet, often
 * through unpackReply so the reply can be matched by sequence number. The groups vector is saved
 * and restored as a length-prefixed blob whose last group is never saved and is re-created on
 * load.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * MRIM protocol session: login handshake, packet dispatch, contact list
 * and group (profile) management.
 */
public final class MrimConnection extends BaseSession {

    // --- Client-specific fields: contact groups and login hash ---

    /** Login name, stored as single-byte text. */
    public String login;

    /** Login sub-state. */
    public int step;

    /** Contact groups. */
    public Vector groups;

    /** Set to false whenever a contact list is loaded. */
    public boolean importing;

    /** Contact-list hash, saved together with the groups. */
    public String listHash;

    // --- Constructors ---

    /**
     * Create a new session.
     *
     * @param number session number
     */
    public MrimConnection(int number, String user, String password) {
        // Passes 0 as the final base argument; the root is a special tree item with groupId -1 and
        // flags 102, which getVisibleItems leaves out.
        super(number, user, password, 0);
        // action 0 is the idle state: getErrorCode maps it to message 157, and pump only resets on
        // connection close when action is nonzero; clientStatus 1 is the value
        // setStatusFromIndex(0) selects.
        action = 0;
        clientStatus = 1;
        ContactItem item;
        (item = new ContactItem(this, -1, 102, Messages.getText(902))).expand = true;
        root = item;
    }

    /**
     * Restore a session from a saved binary image.
     *
     * @param in  input stream positioned at the per-session record
     */
    public MrimConnection(ByteBuffer in) {
        // After the base state, the reads must follow the order they were written in: entry count,
        // entries, root item, then the length-prefixed private blob.
        super(in, 0);

        // Read contact-list entries
        for (int count = in.readIntLe(); count > 0; count--)
            items.addElement(new ContactItem(this, in));

        // Read group tree root
        ContactItem item;
        (item = new ContactItem(this, in)).expand = true;
        // The restored root is expanded, as in the other constructor.
        root = item;

        // Copy the length-prefixed private blob: listHash + login + groups
        ByteBuffer blob = new ByteBuffer();
        // The private blob is copied into its own buffer and skipped in `in`, so parse errors
        // inside it cannot move the outer stream; a length of 0 or less copies and skips nothing.
        int length;
        if ((length = in.readIntLe()) > 0) {
            blob.writeBytes(in.data, in.position, length);
            in.skip(length);
        }
        try {
            // Fields are read in the order buildPacket writes them: UTF-16 hash, single-byte
            // login, group count, each group, then the 0x5432 marker.
            listHash = blob.readUtf16String();
            login = blob.readByteChars();
            groups = new Vector();
            int count = blob.readIntLe();
            for (int i = 0; i < count; i++) {
                groups.addElement(Profile.load(blob));
            }

            // A wrong trailing marker counts as a corrupt blob and is handled like any other read
            // failure.
            if (blob.readShort() != 0x5432)
                throw new Throwable();

            // Passing false always appends a fresh last group with the lowest unused rank,
            // replacing the one buildPacket left out; saved ranks 1 and 2 give a new group of rank
            // 3.
            addMissingGroup(false);
        } catch (Throwable e) {
            // On any failure, both hash and groups are dropped, so getContactCount returns 0 and
            // the next buildPacket writes an empty blob; login keeps whatever was read.
            listHash = null;
            groups = null;
        }
    }

    // --- Persistence ---

    /**
     * Serialize this session's state: base state followed by a
     * length-prefixed blob of the MRIM-private state.
     *
     * @param out destination stream
     */
    public final void serialize(ByteBuffer out) {
        // Base state comes first, then the blob length and its bytes; an empty blob writes length
        // 0, which the restoring constructor treats as no private state.
        super.serialize(out);
        ByteBuffer packet = buildPacket();
        out.writeInt(packet.size)
           .writeFrom(packet, packet.size);
    }

    /**
     * Build the private state blob (listHash + login + groups).
     * An empty blob is returned when the state is incomplete.
     *
     * @return serialized packet bytes
     */
    private final ByteBuffer buildPacket() {
        ByteBuffer packet = new ByteBuffer();
        try {
            // getContactCount is the group count, so fewer than 3 groups, a missing hash or a
            // missing login is treated as incomplete state.
            int count = getContactCount();
            if (listHash == null || login == null || count < 3)
                throw new Throwable();

            // Pre-sizes the buffer so that writing many groups does not grow it step by step.
            packet.ensureCapacity(0x5000);
            packet.writeUtf16(listHash);
            packet.writeAscii(login);

            // Save groups except the last one
            packet.writeInt(count - 1);
            for (int i = 0; i < count; i++) {
                Profile group = (Profile) groups.elementAt(i);
                if (group != getLastGroup())
                    group.save(packet);
            }

            // The trailing marker lets the loader reject a truncated or mismatched blob.
            packet.writeShort(0x5432);
            return packet;
        } catch (Throwable e) {
            // Any exception empties the buffer, so serialize writes a zero length instead of a
            // partial blob.
            packet.clear();
        }
        return packet;
    }

    // --- Factory methods for the special tree items ---

    public final TreeItem createStatusItem() {
        // Special tree items are all given groupId -1; their flags (101 status, 104 mail, 103
        // phone) mark them as non-group items.
        return new ContactItem(this, -1, 101, Messages.getText(903));
    }

    public final TreeItem createMailItem() {
        return new ContactItem(this, -1, 104, Messages.getText(905));
    }

    public final TreeItem createPhoneItem() {
        return new ContactItem(this, -1, 103, Messages.getText(904));
    }

    /**
     * Close the request, stop the keepalive and drop pending calls.
     *
     * @return 0
     */
    public final int reset() {
        // Setting mode 3 is how this class ends a request before dropping it; timeoutMillis 0
        // turns off the keepalive check in pump.
        if (request != null)
            request.mode = 3;
        request = null;
        timeoutMillis = 0L;
        resetTransfer();
        pendingCalls.removeAllElements();
        // Returns 0 so callers can clear the action with `action = reset()`.
        return 0;
    }

    /**
     * Return the message code describing the current connection state.
     */
    public final int getErrorCode() {
        // Stages 1 to 99 mean the connection is still being set up; stage 100 is reached once the
        // contact list has loaded.
        if (stage >= 1 && stage < 100)
            return 155;
        switch (action) {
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
            default:
                // Other actions are mapped by their high byte; action 772 (0x304) gives 159 + 3 =
                // 162.
                return 159 + (action >> 8);
        }
    }

    // --- pump: I/O state machine ---

    /**
     * Drive one tick of the connection lifecycle: resolve the server
     * address, connect, then read and dispatch incoming packets.
     */
    public final void pump() {

        // Stages used here: 0 idle, 1 start the address lookup, 2 wait for it, 3 read the address,
        // 4 wait for the connection, 5 and up read frames; a 4098 reply sets 6 and a loaded
        // contact list sets 100.
        switch (stage) {
            case 0:
                progress = 0;
                break;

            case 1: {
                progress = 20;
                step = 0;
                // The first request goes to the lookup address in text 369 and returns the
                // server's address.
                request = new Messages(Messages.getText(369));
                stage = 2;
                Messages.postEvent(1291, 1);
                break;
            }

            case 2:
                progress = 30;
                // getState() of 2 is the condition each waiting stage needs before it moves on.
                if (request.getState() == 2) {
                    progress = 40;
                    stage = 3;
                    Messages.postEvent(1291, 1);
                }
                break;

            case 3: {
                // Read the "host:port" reply and connect to it
                request.receive(inbound);
                if (inbound.size > 0) {
                    progress = 60;
                    StringBuffer url = Messages.newBuffer();
                    while (inbound.size > 0) {
                        char b = (char) inbound.readByte();
                        if ((b >= '0' && b <= '9') || b == '.' || b == ':') {
                            url.append(b);
                        }
                    }
                    // The lookup request is closed before being replaced by the connection to the
                    // returned address.
                    request.mode = 3;
                    request = new Messages(Messages.joinBuffer(url));
                    stage = 4;
                    Messages.postEvent(1291, 1);
                }
                break;
            }

            case 4:
                if (request.getState() == 2) {
                    progress = 80;
                    // The opening packet (command 4097, no body) starts the handshake once the
                    // connection is ready.
                    sendPacket(Messages.createPacket(this, 4097, null));
                    stage = 5;
                    Messages.postEvent(1291, 1);
                }
                break;

            default:
                break;
        }

        // Read loop: extract complete frames from the inbound buffer, dispatch
        if (stage >= 5) {
            // From stage 5 on, request is the server connection and its bytes go into inbound.
            request.receive(inbound);
            while (true) {
                ByteBuffer buffer = inbound;
                int size = buffer.size;
                // Check frame magic
                if (size >= 4 && buffer.peekInt(0) != 0xDEADBEEF)
                    throw new RuntimeException();

                // Extract a complete packet: 44-byte header + body length at offset 16
                ByteBuffer packet;
                // A frame is complete only when the 44-byte header plus the body length at offset
                // 16 is buffered; a body length of 12 needs 56 bytes, so shorter data waits for a
                // later tick.
                if (size >= 44 && size >= 44 + buffer.peekInt(16)) {
                    new StringBuffer().append("trc:mrim").append(44 + buffer.peekInt(16));
                    // The header is copied first so that its own body length at offset 16 sets how
                    // many body bytes follow.
                    ByteBuffer header = new ByteBuffer().writeFrom(buffer, 44);
                    packet = header.writeFrom(buffer, header.peekInt(16)).trim();
                } else {
                    packet = null;
                }

                if (packet == null) {
                    // Reset session on connection close
                    if (action != 0 && request != null && request.getState() == 0) {
                        stage = 0;
                        action = reset();
                    }

                    // Keepalive: send ping when timeoutMillis has elapsed
                    if (timeoutMillis != 0L
                            && Messages.currentTime(1384) - startTime >= timeoutMillis) {
                        sendPacket(Messages.createPacket(this, 4102, null));
                    }
                    // Leaves pump when no complete frame remains; the loop goes on only while
                    // frames keep arriving.
                    return;
                }

                Messages.recordPacket(this, packet);
                // Header layout used here: sequence number at offset 8, command at 12, body length
                // at 16; skipping 44 leaves only the body.
                int command = packet.peekInt(12);
                int seq = packet.peekInt(8);
                packet.skip(44);

                switch (command) {
                    case 4098: {
                        // The ping interval arrives in seconds; 30 gives 30000 ms.
                        int pingInterval = packet.readIntLe();
                        timeoutMillis = pingInterval * 1000L;
                        startTime = Messages.currentTime(1384);
                        // The login packet carries the low three bits of clientStatus, so 260
                        // (0x104) sends 4 and 3 sends 3.
                        sendPacket(LoginPacket.create(this, user, password, clientStatus & 7,
                                getClientName(), getClientVersion(), Messages.getText(901)));
                        stage = 6;
                        break;
                    }

                    case 4100: {
                        progress = 85;
                        // Command 4100 moves progress to 85 and hands the session to resetSession.
                        Messages.resetSession(this);
                        break;
                    }

                    case 4101: {
                        acknowledge();
                        break;
                    }

                    case 4105:
                        Messages.handleEvent(this, packet, 0L);
                        break;

                    case 4111: {
                        // Contact status change
                        int status = packet.readIntLe();
                        String statusUri = packet.readByteChars();
                        packet.readUtf16String();
                        packet.readUtf16String();
                        String address = packet.readByteChars().toLowerCase();
                        MrimContact contact = (MrimContact) contactsByName.get(address);
                        if (contact != null && !contact.isRemoved()) {
                            packet.readIntLe();
                            String userAgent = packet.readByteChars();
                            int oldStatus = contact.status;
                            contact.status = status;
                            contact.userAgent = userAgent;
                            contact.statusIcon = Messages.statusIcon(status, statusUri);
                            // presence is 2 only for status 0 and 0 for any other status.
                            contact.presence = status != 0 ? 0 : 2;
                            contact.changed = true;
                            contact.refresh();
                            // The alert fires only when a contact goes from status 0 to a nonzero
                            // status, not on changes between nonzero values.
                            if (oldStatus == 0 && status != 0) {
                                Messages.alert(1);
                            }
                        }
                        break;
                    }

                    case 4114:
                        Messages.handleReply(this, packet, seq);
                        break;

                    case 4115:
                        handleLogout();
                        break;

                    case 4117: {
                        // Key/value pairs of user info
                        while (packet.size > 0) {
                            String key = packet.readByteChars();
                            String value = packet.readUtf16String();
                            if (Messages.getText(374).equals(key))
                                setUserValue(value);
                            if (Messages.getText(767).equals(key) && value != null) {
                                Messages.applyMailInfo(this, Messages.encodeValue(value), null, null);
                            }
                        }
                        break;
                    }

                    case 4122:
                        Messages.handleReply(this, packet, seq);
                        break;

                    case 4124:
                        Messages.handleReply(this, packet, seq);
                        break;

                    case 4125:
                        Messages.processPacket(this, packet);
                        break;

                    case 4129: {
                        // Clears bit 1 of authFlags on the local contact, if there is one, and
                        // sends the authorization reply in either case.
                        String address = packet.readByteChars().toLowerCase();
                        MrimContact contact = (MrimContact) contactsByName.get(address);
                        if (null != contact) {
                            contact.authFlags &= ~1;
                        }
                        sendPacket(Messages.authorizeRequest(this, address));
                        break;
                    }

                    case 4136:
                        Messages.handleReply(this, packet, seq);
                        break;

                    case 4151: {
                        // Contact list
                        action = clientStatus;
                        resetEntries();
                        int status = packet.readIntLe();
                        // A nonzero list status is logged and treated as a failed login below.
                        if (status == 0) {
                            int groupCount = packet.readIntLe();
                            // Each format string has one letter per field; 'u' means a
                            // little-endian int and any other letter a single-byte string.
                            String groupFormat = packet.readByteChars();
                            String contactFormat = packet.readByteChars();

                            // Groups
                            Vector groupItems = items;
                            int groupFormatLen = groupFormat.length();
                            for (int i = 0; i < groupCount; i++) {
                                int groupFlags = packet.readIntLe();
                                String groupName = packet.readUtf16String();
                                // Groups with bit 1 set are not shown, but the loop index is still
                                // used as the groupId, so ids keep their wire positions.
                                if ((groupFlags & 1) == 0)
                                    groupItems.addElement(new ContactItem(this, i, groupFlags, groupName));
                                // Skip the remaining fields described by the format
                                for (int j = 2; j < groupFormatLen; j++) {
                                    if (groupFormat.charAt(j) == 'u')
                                        packet.readIntLe();
                                    else
                                        packet.readByteChars();
                                }
                            }

                            // Contacts
                            int contactId = 20;
                            String emptyText = Messages.getText(901);
                            int contactFormatLen = contactFormat.length();
                            Vector itemList = items;
                            String specialAddress = Messages.getText(1124);
                            while (packet.size > 0) {
                                int itemFlags = packet.readIntLe();
                                int groupId = packet.readIntLe();
                                String address = packet.readByteChars().toLowerCase();
                                String nick = packet.readUtf16String();
                                int serverFlags = packet.readIntLe();
                                int contactStatus = packet.readIntLe();
                                String phone = packet.readByteChars();
                                String statusUri = emptyText;
                                String userAgent = emptyText;
                                // The first 7 contact fields are fixed; each optional field is
                                // read only if the format is long enough, and field counts how
                                // many were used, so a format of length 9 reads statusUri and one
                                // UTF-16 string.
                                int field = 7;
                                if (7 < contactFormatLen) {
                                    statusUri = packet.readByteChars();
                                    field++;
                                }
                                if (field < contactFormatLen) {
                                    packet.readUtf16String();
                                    field++;
                                }
                                if (field < contactFormatLen) {
                                    packet.readUtf16String();
                                    field++;
                                }
                                if (field < contactFormatLen) {
                                    packet.readIntLe();
                                    field++;
                                }
                                if (field < contactFormatLen) {
                                    userAgent = packet.readByteChars();
                                    field++;
                                }

                                // The special address from text 1124, or flag 0x100000, with an
                                // empty phone marks the record hidden through bit 1; addContact
                                // sends this same address and flag.
                                if ((address.equals(specialAddress) || (itemFlags & 0x100000) != 0)
                                        && phone.length() == 0)
                                    itemFlags |= 1;

                                // Bit 0x10000 is never kept in a loaded contact's flags;
                                // addNewContact uses it for temporary entries.
                                int flags = itemFlags & ~0x10000;
                                if (0 == (flags & 1)) {
                                    // Find the contact's group, falling back to the first one
                                    TreeItem parent = null;
                                    int itemCount = itemList.size();
                                    for (int k = 0; k < itemCount; k++) {
                                        ContactItem groupItem = (ContactItem) itemList.elementAt(k);
                                        if (groupItem.groupId == groupId) {
                                            parent = groupItem;
                                            break;
                                        }
                                    }
                                    // A contact whose group is unknown or hidden goes into the
                                    // first item instead.
                                    if (parent == null)
                                        parent = (ContactItem) itemList.elementAt(0);
                                    parent.addChild(new MrimContact(this, contactId, flags, groupId,
                                            address, nick, serverFlags, contactStatus, phone,
                                            statusUri, userAgent));
                                }
                                contactId++;
                                // Any fields past the known ones are skipped by format letter so
                                // the next record starts in the right place.
                                for (int j = field; j < contactFormatLen; j++) {
                                    if (contactFormat.charAt(j) == 'u')
                                        packet.readIntLe();
                                    else
                                        packet.readByteChars();
                                }
                            }

                            // Reaching stage 100 ends the setup stages; getErrorCode then reports
                            // from action.
                            stage = 100;
                            progress = 100;
                            break;
                        }
                        Messages.logError(Messages.joinBuffer(
                                Messages.newBuffer()
                                        .append(Messages.getText(335))
                                        .append(status)));
                        // The failed list closes the connection, returns to stage 0 and clears
                        // both action and entries.
                        request.mode = 3;
                        stage = 0;
                        action = reset();
                        resetEntries();
                        break;
                    }

                    case 4160:
                        Messages.handleReply(this, packet, seq);
                        break;

                    case 4168: {
                        // The int and the two numbers are read left to right, in wire order.
                        Messages.handleRange(this, packet.readIntLe(), packet.readNumber(), packet.readNumber());
                        break;
                    }

                    default:
                        break;
                }

                // The body buffer is cleared after dispatch and the loop looks for the next
                // complete frame.
                packet.clear();
                Messages.postEvent(1290, 1);
            }
        }
    }

    /**
     * Register a queued call and return its packet.
     *
     * <p>Element 0 of the array holds the packet; it is replaced with the
     * packet's sequence number before the array is stored in
     * {@link #pendingCalls}.</p>
     *
     * @param o call descriptor array
     * @return the packet taken from element 0
     */
    public final ByteBuffer unpackReply(Object o) {
        Object[] ins = (Object[]) o;
        ByteBuffer resp = (ByteBuffer) ins[0];
        // The sequence number at header offset 8 replaces the packet, so when a reply arrives with
        // that sequence the stored call can be found; element 1 is the operation code each caller
        // passes.
        ins[0] = Messages.wrapValue(resp.peekInt(8));
        pendingCalls.addElement(o);
        return resp;
    }

    /**
     * Look up a contact entry by address.
     *
     * @param name  address to look up
     * @param seed  not used
     * @return the matching contact, or {@code null} if not found
     */
    public final MrimContact findContactByName(String name, MrimContact seed) {
        // Scans every contact with matches instead of looking up a key; seed is not read.
        Enumeration en = contactsByName.elements();
        while (en.hasMoreElements()) {
            MrimContact ce = (MrimContact) en.nextElement();
            if (ce.matches(name))
                return ce;
        }
        return null;
    }

    /**
     * Status values 1 and 3 share a name; others use text 1055 plus the high byte, so 772 gives
     * text 1055 followed by "3".
     */
    private final String getClientName() {
        switch (clientStatus) {
            case 1:
                return Messages.getText(1050);
            case 2:
                return Messages.getText(1051);
            case 3:
                return Messages.getText(1050);
            case 260:
                return Messages.getText(1053);
            case 516:
                return Messages.getText(1054);
            default:
                return new StringBuffer()
                        .append(Messages.getText(1055))
                        .append(clientStatus >> 8).toString();
        }
    }

    /**
     * The default case picks a text by high byte; 772 gives getText(155 + 3 - 4), that is
     * getText(154).
     */
    private final String getClientVersion() {
        switch (clientStatus) {
            case 1:
                return Messages.getText(509);
            case 2:
                return Messages.getText(511);
            case 3:
                return Messages.getText(509);
            case 260:
                return Messages.getText(510);
            case 516:
                return Messages.getText(512);
            default:
                return Messages.getText(155 + (clientStatus >> 8) - 4);
        }
    }

    // ----- Overridden actions -----

    /**
     * Change the client status; sends it when connected.
     *
     * @param csaStatus status value
     * @return 0, 372 when busy, or the connection error
     */
    public final int setClientStatus(int csaStatus) {
        // The status is stored even while offline, so the next login sends it.
        clientStatus = csaStatus;
        new StringBuffer().append("csa=").append(clientStatus);
        if (isConnected()) {
            action = csaStatus;

            // Only the low three bits are sent, and status 3 goes out as -0x7FFFFFFF; the last int
            // is -1 when option 105 is enabled and 18 otherwise.
            int status = clientStatus & 7;
            String clientName = getClientName();
            String clientVersion = getClientVersion();
            String description = Messages.getText(901);
            sendPacket(Messages.createPacket(this, 4130, new ByteBuffer()
                    .writeInt(status != 3 ? status : -0x7FFFFFFF)
                    .writeAscii(clientName)
                    .writeUtf16(clientVersion)
                    .writeUtf16(description)
                    .writeInt(Messages.isEnabled(105) ? -1 : 18)));
            return 0;
        }
        // When not connected nothing is sent: 372 if a connection is underway, otherwise the base
        // connection error.
        if (isBusy())
            return 372;
        return connectionError();
    }

    public final int modifyContact(ListEntry ce, String name, long options) {
        int result;

        // As in the other overridden actions, a nonzero result from the base check is returned
        // before any packet is sent.
        if (0 != (result = super.modifyContact(ce, name, options)))
            return result;

        sendPacket(Messages.modifyContactPacket(this, (MrimContact) ce, name, options));
        return 0;
    }

    public final int renameGroup(TreeItem ti, String str) {
        int result;

        if (0 != (result = super.renameGroup(ti, str)))
            return result;

        ContactItem itemToModify = (ContactItem) ti;
        // The group update packet (command 4123) carries id, flags, a zero, the new name twice and
        // a zero; operation 1 keeps the item and name for when the reply arrives.
        sendPacket(unpackReply(new Object[]{
                Messages.createPacket(this, 4123, new ByteBuffer()
                        .writeInt(itemToModify.groupId)
                        .writeInt(itemToModify.flags)
                        .writeInt(0)
                        .writeUtf16(str)
                        .writeUtf16(str)
                        .writeInt(0)),
                Messages.wrapValue(1), itemToModify, str}));
        return 0;
    }

    public final int addGroup(String name) {
        int result;
        if (0 != (result = super.addGroup(name)))
            return result;

        // The id takes the current item count in its top byte and 2 in its low bits; 5 items give
        // 0x05000002.
        int groupId = items.size() << 24 | 2;
        sendPacket(unpackReply(new Object[]{
                Messages.createPacket(this, 4121, new ByteBuffer()
                        .writeInt(groupId)
                        .writeInt(0)
                        .writeInt(0)
                        .writeUtf16(name)
                        .writeInt(0)
                        .writeInt(0)
                        .writeInt(0)),
                Messages.wrapValue(4), name, Messages.wrapValue(groupId)}));
        return 0;
    }

    public final int hideGroup(TreeItem ti) {
        int result;
        if (0 != (result = super.hideGroup(ti)))
            return result;

        ContactItem itemToModify = (ContactItem) ti;
        String label = itemToModify.label;
        // Hiding reuses the update command with bit 1 added to the flags and the label unchanged;
        // operation code 3.
        sendPacket(unpackReply(new Object[]{
                Messages.createPacket(this, 4123, new ByteBuffer()
                        .writeInt(itemToModify.groupId)
                        .writeInt(itemToModify.flags | 1)
                        .writeInt(0)
                        .writeUtf16(label)
                        .writeUtf16(label)
                        .writeInt(0)),
                Messages.wrapValue(3), itemToModify}));
        return 0;
    }

    /**
     * Delete a contact; an entry flagged as removed is only dropped locally.
     *
     * @param ce target contact
     * @return 0 on schedule
     */
    public final int deleteContact(ListEntry ce) {
        int result;
        if (0 != (result = super.deleteContact(ce)))
            return result;

        // An entry already flagged as removed only changes locally; any other contact is updated
        // with bit 1 set, operation code 2.
        if (ce.isRemoved()) {
            updateEntry(ce, true);
        } else {
            MrimContact mc = (MrimContact) ce;
            sendPacket(unpackReply(new Object[]{
                    Messages.createPacket(this, 4123, new ByteBuffer()
                            .writeInt(mc.id)
                            .writeInt(mc.flags | 1)
                            .writeInt(mc.groupId)
                            .writeAscii(mc.address)
                            .writeUtf16(mc.nick)
                            .writeAscii(mc.phone)),
                    Messages.wrapValue(2), mc}));
        }

        return 0;
    }

    public final int blockContact(ListEntry ce) {
        int r;
        if (0 != (r = super.blockContact(ce)))
            return r;

        // Blocking is a contact request with code 7 for the contact's address.
        sendPacket(Messages.contactRequest(this, ((MrimContact) ce).address, 7));
        return 0;
    }

    /**
     * Update own profile fields.
     *
     * @param fields String array of field values; index 9 is sent as plain text
     * @return 0 on schedule
     */
    public final int setProfileFields(Object fields) {
        int result;
        if (0 != (result = super.setProfileFields(fields)))
            return result;

        String[] info = (String[]) fields;
        ByteBuffer out = new ByteBuffer();
        for (int i = 0; i < info.length; i++) {
            String value;
            // Each field except index 9 is written as its index and text; the mode 1 << i & 0x1c
            // is nonzero only for indices 2, 3 and 4 (4, 8, 16), so index 3 uses mode 8.
            if (i != 9 && (value = info[i]) != null && value.length() > 0) {
                out.writeInt(i).writeText(value, 1 << i & 0x1c);
            }
        }

        // fields must have at least 10 elements, since index 9 is always read; it is sent as
        // single-byte text.
        if (info[9] != null && info[9].length() > 0)
            out.writeInt(9).writeAscii(info[9]);

        sendPacket(unpackReply(new Object[]{
                Messages.createPacket(this, 4137, out), Messages.wrapValue(8)}));

        return 0;
    }

    // PROTOCOL CONTACT =======================================

    /**
     * Add a new contact.
     *
     * @param nick      contact name
     * @param addresses contact addresses
     * @return 0, 239 when not connected, 558 without a name,
     *         559 without addresses, 371 for a duplicate, 370 without groups
     */
    public final int addContact(String nick, String[] addresses) {
        // Checks run in this order, so an offline call returns 239 even with no name.
        if (!isConnected()) {
            return 239;
        }
        if (nick == null || nick.length() == 0) {
            return 558;
        }
        int length;
        if (addresses == null || (length = addresses.length) == 0) {
            return 559;
        }

        // Refuse addresses already present in the list
        Enumeration e = contactsByName.elements();
        while (e.hasMoreElements()) {
            MrimContact newc = (MrimContact) e.nextElement();
            // Any existing contact matching any of the new addresses refuses the whole add with
            // 371.
            for (int i = length - 1; i >= 0; i--) {
                if (newc.matches(addresses[i])) {
                    return 371;
                }
            }
        }
        // New contacts are placed in the first item; an empty list returns 370.
        if (items.size() == 0)
            return 370;
        ContactItem parentGroup = (ContactItem) items.elementAt(0);
        String joined;

        // The joined addresses take the phone field, with flag 0x100000, group 103 and the special
        // address, so a later list load will show the entry as long as the phone field is not
        // empty; operation code 5.
        sendPacket(unpackReply(new Object[]{
                Messages.createPacket(this, 4121, new ByteBuffer()
                        .writeInt(0x100000)
                        .writeInt(103)
                        .writeAscii(Messages.getText(1124))
                        .writeUtf16(nick)
                        .writeAscii(joined = Messages.join(addresses))
                        .writeInt(0)
                        .writeInt(0)),
                Messages.wrapValue(5), nick, joined, parentGroup}));

        return 0;
    }

    /**
     * Change a contact's name and addresses.
     *
     * @param ce    target contact
     * @param param new name followed by the addresses
     * @return 0 on schedule, 559 or 371 on invalid input
     */
    public final int modifyContactGroups(ListEntry ce, Object[] param) {
        int result;
        if (0 != (result = super.modifyContactGroups(ce, param)))
            return result;

        String name = (String) param[0];
        // param[0] is the name and the rest are addresses, so {name, x, y} gives addresses {x, y}.
        String[] addresses = new String[param.length - 1];
        for (int i = 0; i < addresses.length; i++)
            addresses[i] = (String) param[i + 1];
        MrimContact mce = (MrimContact) ce;
        int length;
        // An empty address list is refused only for a locked contact; others may clear their
        // addresses.
        if ((length = addresses.length) == 0 && mce.isLocked())
            return 559;
        Enumeration e = contactsByName.elements();
        while (e.hasMoreElements()) {
            MrimContact newc = (MrimContact) e.nextElement();
            for (int i = length - 1; i >= 0; i--) {
                // The contact being edited is left out of the duplicate check so it can keep its
                // own addresses.
                if (newc != ce && newc.matches(addresses[i])) {
                    return 371;
                }
            }
        }
        String email = Messages.join(addresses);
        sendPacket(unpackReply(new Object[]{
                Messages.createPacket(this, 4123, new ByteBuffer()
                        .writeInt(mce.id)
                        .writeInt(mce.flags)
                        .writeInt(mce.groupId)
                        .writeAscii(mce.address)
                        .writeUtf16(name)
                        .writeAscii(email)),
                Messages.wrapValue(0), mce, name, email}));
        return 0;
    }

    /** Return the lowest group ID below 20 not used by any item, or 0. */
    public final int findFreeGroupId() {
        Vector i = items;
        int n = i.size();
        for (int j = 0; j < 20; j++) {
            // k reaches n only when no item uses groupId j; items with groups 0, 1 and 3 give 2,
            // and if all of 0 to 19 are used the result is 0.
            for (int k = 0; k <= n; k++) {
                if (k == n)
                    return j;
                ContactItem ci = (ContactItem) i.elementAt(k);
                if (ci.groupId == j)
                    break;
            }
        }

        return 0;
    }

    /**
     * Send an authorization request and add the contact to a group.
     *
     * @return 0 on schedule
     */
    public final int updateGroup(String address, String nick,
                                 String message, TreeItem group) {
        int result;
        if (0 != (result = super.updateGroup(address, nick, message, group)))
            return result;

        // The authorization request is sent before the add packet.
        sendPacket(Messages.authorizeRequest(this, address));
        sendPacket(Messages.addContactPacket(this, 0, address, nick, message, (ContactItem) group));
        return 0;
    }

    public final int toggleBlocked(ListEntry ce) {
        int result;
        if (0 != (result = super.toggleBlocked(ce)))
            return result;

        MrimContact contact = (MrimContact) ce;
        // Locked contacts cannot be toggled and return 373, as in the other toggle actions.
        if (contact.isLocked())
            return 373;

        if (contact.isRemoved()) {
            // A removed contact is added again with flags 0x30 into the first item instead of
            // having its flags changed.
            sendPacket(Messages.addContactPacket(this, 0x30, contact.address, contact.nick,
                    Messages.getText(901), (ContactItem) items.elementAt(0)));
        } else {
            int flags = contact.flags;
            // If bit 0x10 is set, both 0x10 and 0x20 are cleared, otherwise both are set; flags
            // 0x31 become 0x01 and 0x01 become 0x31.
            sendPacket(Messages.flagsPacket(this, contact,
                    (flags & 0x10) != 0 ? flags & ~0x30 : flags | 0x10 | 0x20));
        }

        return 0;
    }

    public final int toggleIgnored(ListEntry ce) {
        int result;
        if (0 != (result = super.toggleIgnored(ce)))
            return result;

        MrimContact contact = (MrimContact) ce;
        if (contact.isLocked())
            return 373;

        // Toggling 8 on clears 4, so the two bits are never both set after this call; flags 4
        // become 12, then 8.
        int flags = contact.flags ^ 8;

        // Setting bit 8 clears bit 4
        if ((flags & 8) != 0) {
            flags &= ~4;
        }

        sendPacket(Messages.flagsPacket(this, contact, flags));
        return 0;
    }

    public final int toggleMarked(ListEntry ce) {
        int result;
        if (0 != (result = super.toggleMarked(ce)))
            return result;

        MrimContact contact = (MrimContact) ce;
        if (contact.isLocked())
            return 373;

        // Toggling 4 on clears 8; flags 8 become 12, then 4.
        int flags = contact.flags ^ 4;

        // Setting bit 4 clears bit 8
        if ((flags & 4) != 0) {
            flags &= ~8;
        }

        sendPacket(Messages.flagsPacket(this, contact, flags));
        return 0;
    }

    public final int requestContactInfo(ListEntry ce) {
        int result;
        if (0 != (result = super.requestContactInfo(ce)))
            return result;

        MrimContact contact = (MrimContact) ce;
        // The info request carries 1024, the address and two zero ints.
        sendPacket(Messages.createPacket(this, 4104,
                new ByteBuffer()
                        .writeInt(1024)
                        .writeAscii(contact.address)
                        .writeInt(0)
                        .writeInt(0)));
        return 0;
    }

    /**
     * Return the groups that can be chosen by the user: hidden groups and
     * the special items (flags 101, 102, 103) are left out.
     *
     * @return new vector of ContactItems
     */
    public final Vector getVisibleItems() {
        Vector result = Messages.newVector();
        Vector i = items;
        int n = i.size();

        for (int j = 0; j < n; j++) {
            ContactItem ci = (ContactItem) i.elementAt(j);
            int type = ci.flags;
            // Hidden groups (bit 1) and the status, root and phone items are left out; the mail
            // item with flags 104 is not among them.
            if ((type & 1) == 0 && type != 103 && type != 101 && type != 102)
                result.addElement(ci);
        }

        return result;
    }

    public final int moveContact(ListEntry ce, TreeItem pOld, TreeItem pNew) {
        int result;
        if (0 != (result = super.moveContact(ce, pOld, pNew)))
            return result;

        MrimContact contact = (MrimContact) ce;
        if (contact.isLocked())
            return 373;

        ContactItem newGroup = (ContactItem) pNew;
        // Moving resends the contact's current fields with the new group's id; operation code 12.
        sendPacket(unpackReply(new Object[]{
                Messages.createPacket(this, 4123, new ByteBuffer()
                        .writeInt(contact.id)
                        .writeInt(contact.flags)
                        .writeInt(newGroup.groupId)
                        .writeAscii(contact.address)
                        .writeUtf16(contact.nick)
                        .writeAscii(contact.phone)),
                Messages.wrapValue(12), contact, newGroup}));
        return 0;
    }

    // LOGIN ==================================================

    public final int disconnect() {
        int result;
        if (0 != (result = super.disconnect()))
            return result;

        // The goodbye packet is sent before the connection is closed; request is expected to be
        // non-null here.
        sendPacket(Messages.createPacket(this, 4194, null));
        request.mode = 3;
        request = null;
        stage = 0;
        action = reset();
        return 0;
    }

    // Answer handling ========================================

    public final int handleStatusText(Object param) {
        Messages.applyStatusText((String) param, this);
        return 0;
    }

    public final int handleMailNotice(ListEntry ce) {
        // The contact's address goes through the same handler as plain status text.
        Messages.applyStatusText(((MrimContact) ce).address, this);
        return 0;
    }

    // PROTOCOL =======================================================

    /**
     * Create a temporary contact under the root item and send a request for it.
     *
     * @param address contact address
     * @return the new contact
     */
    public final ListEntry addNewContact(String address) {
        String text = Messages.getText(901);
        MrimContact mc;
        // The temporary contact uses flags 0x10000 and group 3 under the root, and is followed by
        // a contact request with code 13.
        root.addChild(mc = new MrimContact(this, 0, 0x10000, 3,
                address, address, 0, 0, text, text, text));
        sendPacket(Messages.contactRequest(this, address, 13));
        return mc;
    }

    /**
     * Map a status index to a client status; any other index disconnects.
     *
     * @param index status index
     */
    public final void setStatusFromIndex(int index) {
        // Indices 0 to 4 map to statuses 1, 260, 2, 516 and 3; any other index disconnects instead
        // of setting a status.
        switch (index) {

            case 0: {
                setClientStatus(1);
                return;
            }

            case 1: {
                setClientStatus(260);
                return;
            }

            case 2: {
                setClientStatus(2);
                return;
            }

            case 3: {
                setClientStatus(516);
                return;
            }

            case 4: {
                setClientStatus(3);
                return;
            }

            default: {
                disconnect();
                return;
            }
        }
    }

    /** Return the number of groups, or 0 if not yet loaded. */
    public final int getContactCount() {
        // Counts groups, not contacts; 0 means groups were never loaded or were dropped on a
        // failed restore.
        return groups == null ? 0 : groups.size();
    }

    /**
     * Load or refresh the groups and the list hash.
     *
     * @param o loaded data
     */
    public final void loadContactList(Object o) {
        importing = false;
        boolean subgroups = true;
        // subgroups is true only when groups already existed, so the extra last group is appended
        // only on the first load.
        if (groups == null) {
            subgroups = false;
            groups = new Vector();
        }
        loadGroups(Messages.getField(o, Messages.getText(1112)));
        listHash = Messages.getValue(o, Messages.getText(1111));
        addMissingGroup(subgroups);
    }

    private final void loadGroups(Object g) {
        int len = ((Vector) g).size();
        // When groups exist, new ones go before the last group, which stays last; [A, X] with new
        // group B becomes [A, B, X].
        int tail = groups.isEmpty() ? 0 : 1;
        for (int i = 0; i < len; i++) {
            Object grInfo = Messages.getItem(g, i);
            // Groups are matched by the rank field. Known ones are reconfigured in place and
            // unknown ones are inserted before the extra group, which stays last.
            Profile group = findGroupById(Messages.getInt(grInfo, Messages.getText(1076)));
            if (group == null) {
                groups.insertElementAt(new Profile(grInfo), groups.size() - tail);
            } else {
                group.configure(grInfo);
            }
        }
    }

    /**
     * Unless groups already existed, append a new group with the
     * lowest unused rank.
     *
     * @param subgroups {@code true} if groups already existed
     */
    private void addMissingGroup(boolean subgroups) {
        if (!subgroups) {
            int rank = 0;
            boolean found;
            do {
                found = false;
                // Ranks start at 1 and go up until one is unused; ranks {1, 2, 4} give 3.
                rank++;
                Enumeration e = groups.elements();
                while (e.hasMoreElements()) {
                    if (((Profile) e.nextElement()).rank == rank)
                        found = true;
                }
            } while (found);
            groups.addElement(new Profile(rank));
        }
    }

    /** Find a group by its rank, or null if absent. */
    public final Profile findGroupById(int rank) {
        Enumeration e = groups.elements();
        while (e.hasMoreElements()) {
            Profile group = (Profile) e.nextElement();
            if (group.rank == rank)
                return group;
        }
        return null;
    }

    /** Return the last group in the list. */
    public final Profile getLastGroup() {
        // groups must be non-null and non-empty; Vector.lastElement throws NoSuchElementException
        // on an empty vector.
        return (Profile) groups.lastElement();
    }

    /**
     * Find the group that contains the given contact.
     *
     * @param userId contact ID
     * @return the containing group, or {@code null}.
     */
    public final Profile findGroupContaining(String userId) {
        Enumeration e = groups.elements();
        while (e.hasMoreElements()) {
            Profile group = (Profile) e.nextElement();
            if (group.hasItem(userId))
                return group;
        }
        return null;
    }

    /** Remove the contact with the given ID from all groups. */
    public final void removeContactFromGroups(String userId) {
        // Every group holding the contact is cleaned: the id is removed from items, pending and
        // index, and a note equal to it is reset to text 901.
        for (int i = getContactCount() - 1; i >= 0; i--) {
            Profile group = (Profile) groups.elementAt(i);
            if (group.hasItem(userId)) {
                group.items.removeElement(userId);
                group.pending.removeElement(userId);
                group.index.remove(userId);
                if (userId.equals(group.note)) {
                    group.note = Messages.getText(901);
                }
            }
        }
    }

    /**
     * Return the default group, trying two titles in turn.
     *
     * @return default group, or {@code null}
     */
    public final Profile getDefaultGroup() {
        Profile group;
        // Text 1084 is tried first, and text 1079 only when no group has the first title.
        if ((group = findGroupByTitle(Messages.getText(1084))) != null)
            return group;

        return findGroupByTitle(Messages.getText(1079));
    }

    /**
     * Find a group by its title.
     *
     * @param title group title
     * @return the matching group, or {@code null}
     */
    private Profile findGroupByTitle(String title) {
        Enumeration e = groups.elements();
        while (e.hasMoreElements()) {
            Profile group = (Profile) e.nextElement();
            // The first group in list order with an equal title wins.
            if (group.title.equals(title))
                return group;
        }
        return null;
    }
}
