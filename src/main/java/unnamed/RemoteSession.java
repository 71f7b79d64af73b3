/*
 * Runs one account session as a ComponentNode whose groups are Menu nodes and whose contacts are
 * Attachment items, built either fresh or from a DataStream. reset() is a polled state machine:
 * each call advances status through connecting, a login exchange, reconnecting to the host named
 * in the reply, and then the online phase, which drains and dispatches incoming packets by snac
 * type. Each check* method lets the superclass veto with a nonzero code before sending anything.
 * Requests expecting a reply go through pushPacket, which parks them in listing with a boxed tag
 * and context objects. The three Hashtables collect per-key ids that applyIdMaps later copies onto
 * contacts.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RemoteSession extends ComponentNode {
    /**
     * Parsed from the name in both constructors, so the name must be a decimal integer string or
     * construction throws NumberFormatException.
     */
    public final int index;
    public int flags;
    public int mode;
    /**
     * Set from TLV 6 of the login reply in status 5, written into the cookie frame in status 7 and
     * then cleared so it is sent only once.
     */
    private byte[] sessionKey;
    /**
     * Reset to zero in status 7 before the roster request; while it is zero, a 4870 reply first
     * runs prepareListing.
     */
    public int sentCount;
    public int offset;
    /**
     * Values are boxed Integers; applyIdMaps copies them onto each contact's visibleId and then
     * clears the table.
     */
    public final Hashtable sizeByKey;
    /**
     * Supplies each contact's invisibleId in applyIdMaps, which then clears it.
     */
    public final Hashtable flagsByKey;
    /**
     * Supplies each contact's ignoreId in applyIdMaps, which then clears it.
     */
    public final Hashtable extraByKey;

    /**
     * Fresh sessions start with total -1, which getKindCode reports as 0x100. The default group
     * gets id 0, so allocateId, whose range starts at 0x1000, never hands out its id.
     */
    public RemoteSession(int id, String name, String label) {
        super(id, name, label, 1);
        this.index = Integer.parseInt(name);
        this.total = -1;
        this.extra = 0;
        Menu group = new Menu(this, 0, Helpers.getString(852));
        group.collapsed = true;
        this.defaultGroup = group;
        this.sizeByKey = new Hashtable();
        this.flagsByKey = new Hashtable();
        this.extraByKey = new Hashtable();
    }

    /**
     * The stream must hold a group count, then that many groups, then one more group that becomes
     * the default group; reading in any other order would misalign every later field.
     */
    public RemoteSession(DataStream in) {
        super(in, 1);
        this.index = Integer.parseInt(this.name);
        int count = in.readNumber();
        while(count > 0) {
            Menu group = new Menu(this, in);
            this.addGroup(group);
            --count;
        }

        Menu group = new Menu(this, in);
        group.collapsed = true;
        this.defaultGroup = group;
        this.sizeByKey = new Hashtable();
        this.flagsByKey = new Hashtable();
        this.extraByKey = new Hashtable();
    }

    /**
     * The fixed groups use negative ids, -1 here, which allocateId's range of 0x1000 to 0x7FFF can
     * never produce.
     */
    public final TreeNode createFirstGroup() {
        return new Menu(this, -1, Helpers.getString(853));
    }

    /**
     * Uses id -2 with string 855, while createSecondGroup uses id -3 with string 854.
     */
    public final TreeNode createThirdGroup() {
        return new Menu(this, -2, Helpers.getString(855));
    }

    public final TreeNode createSecondGroup() {
        return new Menu(this, -3, Helpers.getString(854));
    }

    /**
     * Version 0 gives 0x101; any other version is added to 0x10B, e.g. version 2 gives 0x10D.
     */
    public final int key() {
        int code = 0x101;
        if(this.version != 0) {
            code = 0x10B + this.version;
        }

        return code;
    }

    /**
     * Clearing timestamp turns off the keepalive check in reset, and emptying listing drops every
     * request still waiting for a reply. Callers store the returned -1 in total, which puts
     * getKindCode back on its 0x100 branch.
     */
    public final int countStates() {
        int result = -1;
        this.timestamp = 0L;
        this.destroy();
        this.listing.removeAllElements();
        return result;
    }

    /**
     * Any status from 1 to 99 reports 0x10A, whatever total holds. Otherwise a known total puts a
     * prefix above bit 16 and ORs in key(). For example, total 4 with version 0 gives 0xFE0000 |
     * 0x101 = 0xFE0101, and an unlisted total returns key() alone.
     */
    public final int getKindCode() {
        if(this.status >= 1 && this.status < 100) {
            return 0x10A;
        }

        int code = this.key();
        switch(this.total) {
            case -1: {
                return 0x100;
            }
            case 1: {
                return 0xFA0000 | code;
            }
            case 2: {
                return 0xFC0000 | code;
            }
            case 4: {
                return 0xFE0000 | code;
            }
            case 16: {
                return 0xFF0000 | code;
            }
            case 32: {
                return 0xFB0000 | code;
            }
            case 256: {
                return 0xFD0000 | code;
            }
            case 8193: {
                return 0x1060000 | code;
            }
            case 12288: {
                return 0x1020000 | code;
            }
            case 16384: {
                return 0x1030000 | code;
            }
            case 20480: {
                return 0x1040000 | code;
            }
            case 24576: {
                return 0x1050000 | code;
            }
            default: {
                return code;
            }
        }
    }

    // Replaces the packet in slot 0 by its request id and queues the entry until the reply arrives.
    public final DataStream pushPacket(Object request) {
        // entry[0] must hold the outgoing DataStream. The caller's array is changed in place, so
        // the stored entry carries the request id that replies are matched on, while the packet
        // itself goes back to the caller to send.
        Object[] entry = ((Object[])request);
        DataStream packet = (DataStream)entry[0];
        entry[0] = Helpers.box(packet.getRequestId());
        this.listing.addElement(request);
        return packet;
    }

    /**
     * Scans from the last child down and returns the first group with the id, or null; every child
     * is cast to Menu.
     */
    public final Menu findNode(int id) {
        int i = this.children.size() - 1;
        while(i >= 0) {
            Menu group = (Menu)this.getGroup(i);
            if(group.id != id) {
                --i;
                continue;
            }

            return group;
        }

        return null;
    }

    /**
     * Each call performs at most one step of the connect sequence, and status 8 or higher means
     * online. Any status of 0 or below, including the negative error codes, forces total back to
     * -1 first.
     */
    public final void reset() {
        if(this.status <= 0) {
            this.total = -1;
        }

        switch(this.status) {
            case 0: {
                this.phase = 0;
                break;
            }
            // Opens the first connection to the host named by string 341 and waits in status 2 for
            // it to come up.
            case 1: {
                this.phase = 20;
                this.owner = new Helpers(Helpers.getString(341));
                this.status = 2;
                Helpers.putValue(1258, 1);
                break;
            }
            // Connection state 2 means connected; a state of 0 or below ends the attempt with
            // status -1. Any other state leaves the status unchanged for the next call.
            case 2: {
                if(this.owner.getState() == 2) {
                    this.status = 3;
                    this.phase = 30;
                    break;
                }

                if(this.owner.getState() <= 0) {
                    this.status = -1;
                }

                break;
            }
            // Only one packet is taken per call, and packets that are not a login frame are
            // dropped. When the login frame arrives, a frame and a snac carrying the account name
            // are sent, and the state moves to 4.
            case 3: {
                this.owner.readInto(this.request);
                DataStream packet = this.request.nextPacket();
                if(packet != null) {
                    Helpers.putValue(1258, 1);
                    this.phase = 40;
                    Helpers.tracePacket(this, packet);
                    if(Helpers.isLoginFrame(packet)) {
                        this.send(Helpers.createFrame(this, 1).writeInt(1).writeShort(32771).writeShort(4).writeInt(0x100000).complete());
                        this.send(Helpers.createSnac(this, 0x170E, new DataStream().writeShort(1).writeShortString(this.name).writeInt(4915200)));
                        this.status = 4;
                    }
                }

                break;
            }
            // The data frame carries a length-prefixed key after 16 skipped bytes. The key, then
            // the password, then resource 705 are hashed with digest(), and the result is appended
            // to loginPacket.
            case 4: {
                this.owner.readInto(this.request);
                DataStream packet = this.request.nextPacket();
                if(packet != null) {
                    Helpers.putValue(1258, 1);
                    this.phase = 50;
                    Helpers.tracePacket(this, packet);
                    if(Helpers.isDataFrame(packet)) {
                        packet.skip(0x10);
                        DataStream loginPacket = new DataStream().writeShort(1).writeShortString(this.name).writeShort(37).writeShort(16);
                        int keyLength = packet.readUnsignedShort();
                        DataStream hash = new DataStream().writeBytes(packet.readBytes(new byte[keyLength], keyLength));
                        // label holds the password. Each char is stored as its low byte only, so
                        // characters above 255 are truncated before hashing.
                        String password = this.label;
                        int length = password.length();
                        hash.ensureCapacity(length);
                        for(int i = 0; i < length; i++) {
                            hash.buffer[hash.position++] = (byte)password.charAt(i);
                        }

                        this.send(Helpers.createSnac(this, 0x1702, loginPacket.append(hash.writeResource(705).digest())));
                        this.status = 5;
                    }
                }

                break;
            }
            // The reply can come either as a logout frame, whose body starts 6 bytes in, or as a
            // data frame of snac type 5891. Both carry TLV 5 for the next server, TLV 6 for the
            // session key and TLV 8 for an error code.
            case 5: {
                this.owner.readInto(this.request);
                DataStream packet = this.request.nextPacket();
                if(packet != null) {
                    Helpers.putValue(1258, 1);
                    this.phase = 70;
                    Helpers.tracePacket(this, packet);
                    byte[] server = null;
                    int error = -1;
                    if(Helpers.isLogoutFrame(packet)) {
                        DataStream body = packet.skip(6);
                        server = Helpers.getTlvBytes(body, 5);
                        this.sessionKey = Helpers.getTlvBytes(body, 6);
                        error = Helpers.getTlvInt(body, 8);
                    }
                    else if(Helpers.isDataFrame(packet) && Helpers.getSnacType(packet) == 5891) {
                        DataStream body = Helpers.getSnacBody(packet);
                        server = Helpers.getTlvBytes(body, 5);
                        this.sessionKey = Helpers.getTlvBytes(body, 6);
                        error = Helpers.getTlvInt(body, 8);
                    }

                    // The first connection is told to close before the outcome is known, on both
                    // the success path and the error paths.
                    this.owner.requestedState = 3;
                    // Success needs both TLVs. A packet matching neither form leaves error at -1,
                    // which falls to the default branch and ends with status -8. For example,
                    // error 7 or 8 reports string 323 and gives status -6.
                    if(server != null && this.sessionKey != null) {
                        this.flags = 0x5DAE;
                        // The server bytes become the host string through the platform default
                        // charset.
                        this.owner = new Helpers(new String(server));
                        this.status = 6;
                        break;
                    }

                    switch(error) {
                        case 1: {
                            Helpers.reportError(this, 322);
                            this.owner.requestedState = 3;
                            this.owner = null;
                            this.status = -5;
                            this.total = this.countStates();
                            break;
                        }
                        case 4: 
                        case 5: {
                            this.abort();
                            break;
                        }
                        case 7: 
                        case 8: {
                            Helpers.reportError(this, 323);
                            this.owner.requestedState = 3;
                            this.owner = null;
                            this.status = -6;
                            this.total = this.countStates();
                            break;
                        }
                        case 21: 
                        case 22: {
                            Helpers.reportError(this, 324);
                            this.owner.requestedState = 3;
                            this.owner = null;
                            this.status = -7;
                            this.total = this.countStates();
                            break;
                        }
                        case 24: 
                        case 29: {
                            Helpers.reportError(this, 325);
                            this.owner.requestedState = 3;
                            this.owner = null;
                            this.status = -4;
                            this.total = this.countStates();
                            break;
                        }
                        default: {
                            Helpers.reportError(this, 326);
                            this.owner.requestedState = 3;
                            this.owner = null;
                            this.status = -8;
                            this.total = this.countStates();
                            break;
                        }
                    }
                }

                break;
            }
            // Waits for the second connection exactly as status 2 waits for the first.
            case 6: {
                if(this.owner.getState() == 2) {
                    this.status = 7;
                    break;
                }

                if(this.owner.getState() <= 0) {
                    this.status = -1;
                }

                break;
            }
            // On the second server's login frame, the cookie frame carrying sessionKey is sent
            // first, followed by the ready packet, further snacs, the roster request and an info
            // request for this account's own index.
            case 7: {
                this.owner.readInto(this.request);
                DataStream packet = this.request.nextPacket();
                if(packet != null) {
                    Helpers.putValue(1258, 1);
                    this.phase = 80;
                    Helpers.tracePacket(this, packet);
                    if(Helpers.isLoginFrame(packet)) {
                        Helpers.markConnected(this);
                        byte[] key = this.sessionKey;
                        this.send(Helpers.createFrame(this, 1).writeInt(1).writeShort(6).writeShort(key.length).writeBytes(key).complete());
                        this.sessionKey = null;
                        this.send(Helpers.createReadyPacket(this));
                        this.send(Helpers.createSnac(this, 1026, new DataStream().writeResource(706)));
                        // Tag 17 is stored with the pending request; unlike setVersion, this
                        // packet also appends resource 697.
                        this.send(this.pushPacket(new Object[]{Helpers.createSnac(this, 0x11E, new DataStream().writeShort(6).writeShort(4).writeInt(0x10000000 | this.getSerialKind()).writeResource(697)), 
                            Helpers.box(17)}));
                        this.sentCount = 0;
                        this.send(this.pushPacket(new Object[]{Helpers.createSnac(this, 0x1304, null), Helpers.box(6)}));
                        this.send(Helpers.createInfoRequest(this, this.index));
                        this.status = 8;
                    }
                }

                break;
            }
            default: {
                break;
            }
        }

        // Once online, every buffered packet is handled in one call rather than one packet per
        // call.
        if(this.status >= 8) {
            this.owner.readInto(this.request);
            DataStream packet;
            while((packet = this.request.nextPacket()) != null) {
                Helpers.tracePacket(this, packet);
                this.phase = 90;
                if(Helpers.isDataFrame(packet)) {
                    int type = Helpers.getSnacType(packet);
                    int requestId = packet.getRequestId();
                    // Reads packet flags from byte offset 10 of the raw packet before getSnacBody
                    // is called.
                    int packetFlags = packet.getShortAt(10);
                    DataStream body = Helpers.getSnacBody(packet);
                    switch(type) {
                        case 271: {
                            Helpers.handleOwnInfo(this, body, requestId);
                            break;
                        }
                        case 779: 
                        case 780: {
                            this.applyAttributes(body.readName(), body);
                            break;
                        }
                        case 1025: {
                            Helpers.handleFailure(this, requestId);
                            break;
                        }
                        case 1031: {
                            Helpers.handleMessage(this, body);
                            break;
                        }
                        case 1035: {
                            // 1035 and 1036 share one layout: an 8-byte cookie, a skipped short
                            // and a name. The only difference is the flag passed to setIntValue,
                            // 64 or 128.
                            long cookie = body.readLong();
                            body.readUnsignedShort();
                            this.setIntValue(body.readName(), cookie, 64);
                            break;
                        }
                        case 1036: {
                            long cookie = body.readLong();
                            body.readUnsignedShort();
                            this.setIntValue(body.readName(), cookie, 128);
                            break;
                        }
                        case 1044: {
                            // After 10 skipped bytes and a name, a following short of zero
                            // releases the item, and any other value schedules it.
                            body.skip(10);
                            String name = body.readName();
                            if(body.readUnsignedShort() == 0) {
                                this.releaseItem(name);
                            }
                            else {
                                this.scheduleItem(name);
                            }

                            break;
                        }
                        case 4870: {
                            // While sentCount is still zero from the status 7 reset,
                            // prepareListing runs before the reply is dispatched.
                            if(this.sentCount == 0) {
                                this.prepareListing();
                            }

                            Helpers.dispatchReply(this, body, requestId, packetFlags);
                            break;
                        }
                        case 4878: {
                            // Same dispatch as 4870 but with flags forced to 0 and no
                            // prepareListing step.
                            Helpers.dispatchReply(this, body, requestId, 0);
                            break;
                        }
                        case 4891: {
                            String name = body.readName();
                            byte result = body.readByte();
                            String text = body.readText();
                            // A result byte of 1 selects string 347 and anything else 348; only
                            // result 1 also marks an existing item as authorized.
                            this.setStringValue(name, 0L, new StringBuffer().append(Helpers.getString(346)).append(Helpers.getString(result == 1 ? 347:348)).append(text).toString());
                            Item item;
                            if(result == 1 && null != (item = this.getItem(name))) {
                                item.markAuthorized();
                            }

                            break;
                        }
                        case 4892: {
                            this.setStringValue(body.readName(), 0L, Helpers.getString(343));
                            break;
                        }
                        case 5377: {
                            // Logs a message built from string 344, the number 1501 and a short
                            // read from the body, then treats the request as failed.
                            Helpers.log(Helpers.finish(Helpers.newBuffer().append(Helpers.getString(344)).append(1501)
                                .append('/').append(body.readUnsignedShort()).append(Helpers.getString(345))));
                            Helpers.handleFailure(this, requestId);
                            break;
                        }
                        case 5379: {
                            Helpers.dispatchReply(this, body, requestId, packetFlags);
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // Runs after every data frame, including snac types that no case handles.
                    Helpers.putValue(1257, 1);
                }
                else if(Helpers.isLogoutFrame(packet)) {
                    Helpers.handleDisconnect(this, packet);
                    Helpers.putValue(1257, 1);
                }
            }

            // If the connection drops to state 0 while total is set, the session returns to status
            // 0 and is cleared through countStates.
            if(this.total != -1 && this.owner != null && this.owner.getState() == 0) {
                this.status = 0;
                this.total = this.countStates();
            }

            // Keepalive: once at least timestamp has passed since updatedAt, frame type 5 is sent.
            // A zero timestamp, as set by countStates, disables the check.
            if(this.timestamp != 0L && Helpers.getTime(1348) - this.updatedAt >= this.timestamp) {
                this.send(Helpers.createFrame(this, 5));
            }
        }
    }

    // Reads the attribute list of a contact and updates its icon, presence and capability flags.
    private void applyAttributes(Object key, DataStream data) {
        Attachment contact;
        // Keys that are unknown or belong to temporary contacts are ignored. The old presence is
        // kept so that a change to 0 can trigger a view refresh.
        if((contact = (Attachment)this.items.get(key)) != null && !contact.isTemporary()) {
            int previous = contact.presence;
            // Defaults are applied before parsing, so a list without TLV 6 leaves presence at 2
            // and icon at 0x100.
            contact.icon = 0x100;
            contact.presence = 2;
            contact.unicodeCapable = false;
            contact.extendedCapable = false;
            contact.refreshed = true;
            try {
                data.skip(2);
                int count = data.readUnsignedShort();
                for(int i = 0; i < count; i++) {
                    int tlvType = data.readUnsignedShort();
                    int tlvLength = data.readUnsignedShort();
                    if(tlvType == 6) {
                        // Only the low 16 bits are tested. The exact values 19 and 17 are checked
                        // before the masks, and the masks go from high bits down; for example,
                        // 0x7000 matches the 0x6000 test before it can match 0x5000. The icons are
                        // written in decimal: 16515329 equals 0xFC0101, the same prefix
                        // getKindCode uses for total 2, ORed with 0x101.
                        int state = data.readInt() & 0xFFFF;
                        int icon = 257;
                        if(state != 0) {
                            if(state == 19) {
                                icon = 16515329;
                            }
                            else if(state == 17) {
                                icon = 16711937;
                            }
                            else if((state & 0x6000) == 24576) {
                                icon = 17105153;
                            }
                            else if((state & 0x5000) == 20480) {
                                icon = 17039617;
                            }
                            else if((state & 0x4000) == 16384) {
                                icon = 16974081;
                            }
                            else if((state & 0x3000) == 12288) {
                                icon = 16908545;
                            }
                            else if((state & 0x2000) == 8192) {
                                icon = 17170689;
                            }
                            else if((state & 0x100) == 256) {
                                icon = 16580865;
                            }
                            else if((state & 0x20) == 32) {
                                icon = 16449793;
                            }
                            else if((state & 0x10) == 16) {
                                icon = 16711937;
                            }
                            else if((state & 4) == 4) {
                                icon = 16646401;
                            }
                            else if((state & 2) == 2) {
                                icon = 16515329;
                            }
                            else if((state & 1) == 1) {
                                icon = 16384257;
                            }
                        }

                        contact.icon = icon;
                        // Four bytes were consumed, so only the rest of the TLV is skipped at the
                        // end of the loop.
                        tlvLength -= 4;
                        contact.presence = 0;
                    }
                    else if(tlvType == 13) {
                        // Capability blocks of 16 bytes each, compared against known entries.
                        byte[] unicodeCapability = Helpers.getResourceBytes(700);
                        byte[] extendedCapability = Helpers.getResourceBytes(701);
                        byte[] iconCapabilities = Helpers.getResourceBytes(703);
                        byte[] buffer = data.buffer;
                        // Blocks are compared in place without moving the read position. The full
                        // tlvLength is still skipped afterwards, because the length is never
                        // reduced here.
                        int start = data.readOffset;
                        for(int j = 0; j < tlvLength; j += 16) {
                            int at = start + j;
                            // The icon table holds 576 / 16 = 36 entries, and a match at offset k
                            // sets the low 16 bits to k/16 + 268. For example, k = 32 gives 270,
                            // and a later match overwrites an earlier one.
                            for(int k = 0; k < 576; k += 16) {
                                if(Helpers.regionEquals(iconCapabilities, k, buffer, at, 16)) {
                                    contact.icon &= 0xFFFF0000;
                                    contact.icon |= (k >> 4) + 268;
                                }
                            }

                            if(Helpers.regionEquals(unicodeCapability, 0, buffer, at, 16)) {
                                contact.unicodeCapable = true;
                            }

                            if(Helpers.regionEquals(extendedCapability, 0, buffer, at, 16)) {
                                contact.extendedCapable = true;
                            }
                        }
                    }
                    else if(tlvType == 29) {
                        // Each item has a type and a length, of which only the low 8 bits are
                        // kept. Parsing stops once 4 or fewer bytes remain, and that remainder is
                        // skipped after the loop.
                        while(0 < tlvLength - 4) {
                            int itemType = data.readUnsignedShort();
                            tlvLength -= 2;
                            int itemLength = data.readUnsignedShort() & 0xFF;
                            tlvLength -= 2;
                            // Lengths with bit 0x80 set fall through to the plain skip at the end
                            // of the loop.
                            if((itemLength & 0x80) == 0 && tlvLength >= (itemLength & 0x80)) {
                                if(itemType == 14) {
                                    byte[] bytes = new byte[itemLength];
                                    data.readFully(bytes);
                                    String text;
                                    int mood;
                                    // The text must start with string 342, and the number from
                                    // character 7 on must parse to a value from 0 to 23. For
                                    // example, 5 sets the low icon bits to 273.
                                    if((text = new String(bytes)).startsWith(Helpers.getString(342))
                                            && (mood = Helpers.parseInt(text.substring(7), 0, 23, -1)) >= 0) {
                                        contact.icon &= 0xFFFF0000;
                                        contact.icon |= mood + 268;
                                    }

                                    tlvLength -= itemLength;
                                    continue;
                                }

                                data.skip(itemLength);
                                tlvLength -= itemLength;
                                continue;
                            }

                            data.skip(itemLength);
                            tlvLength -= itemLength;
                        }
                    }

                    data.skip(tlvLength);
                }
            }
            catch(Throwable e) {
            }

            contact.update();
            // A refresh happens only when presence changes from nonzero to 0, not on every update.
            if(previous != 0 && contact.presence == 0) {
                Helpers.refreshView(1);
            }
        }
    }

    /**
     * The channel follows extendedCapable and the text encoding follows unicodeCapable. On channel
     * 1, the inner length counts 9 fixed bytes plus the body, plus one more byte for the two-byte
     * unicode marker; for example, a 12-byte non-unicode body gives 21.
     */
    public final int checkInsert(Item item, String text, long cookie) {
        int result = super.checkInsert(item, text, cookie);
        if(result != 0) {
            return result;
        }

        Attachment contact = ((Attachment)item);
        int unicode = contact.unicodeCapable ? 1:0;
        int channel = contact.extendedCapable ? 2:1;
        DataStream message = new DataStream().writeLong(cookie).writeShort(channel).writeByteString(contact.key);
        DataStream packet;
        if(channel == 1) {
            DataStream body = new DataStream();
            if(unicode == 1) {
                body.writeShort(2).writeShort(0).writeUnicode(text);
            }
            else {
                body.writeDword(0).writeText(text);
            }

            int size = body.position;
            message.writeShort(2).writeShort(unicode + 9 + size).writeShort(1281).writeShort(unicode + 1);
            if(unicode == 1) {
                message.writeShort(262);
            }
            else {
                message.writeByte(1);
            }

            packet = Helpers.createSnac(this, 1030, message.writeShort(257).writeShort(size).append(body).writeShort(6).writeShort(0));
        }
        else {
            DataStream body = new DataStream();
            if(unicode == 1) {
                body.writeUtf8(text);
            }
            else {
                body.writeText(text);
            }

            // The body is built first because both outer lengths, size + 144 and size + 104, are
            // derived from its size, along with the count size + 1 near the end.
            int size = body.position;
            message.writeShort(5).writeShort(size + 144).writeShort(0).writeLong(cookie).writeResource(701).writeShort(10).writeShort(2).writeShort(1).writeShort(15).writeShort(0).writeShort(10001).writeShort(size + 104).writeLeShort(27)
                .writeLeShort(8).writeDword(0).writeDword(0).writeDword(0).writeDword(0).writeShort(0).writeLeInt(3).writeByte(0).writeShort(0).writeLeShort(14).writeShort(0).writeDword(0).writeDword(0).writeDword(0).writeLeShort(1).writeLeShort(this.getSerialKind()).writeLeShort(1).writeLeShort(size + 1).append(body).writeResource(707);
            packet = Helpers.createSnac(this, 1030, message);
        }

        this.send(packet);
        return 0;
    }

    public final int checkAddWithArgs(Item item, Object[] args) {
        int result = super.checkAddWithArgs(item, args);
        if(result != 0) {
            return result;
        }

        // args[0] must be a String. The contact and text are stored with tag 0 so the reply
        // handler can use them.
        Attachment contact = (Attachment)item;
        String text = (String)args[0];
        this.send(this.pushPacket(new Object[]{Helpers.createSnac(this, 4873, contact.buildPacket(3, text, contact.groupId)), Helpers.box(0), contact, text}));
        return 0;
    }

    /**
     * Stores the value in extra. If online, it sends a status packet built from getSerialKind
     * together with the ready packet. Otherwise it returns 0x160 while a connection is in
     * progress, or starts one.
     */
    public final int setVersion(int value) {
        this.extra = value;
        if(this.isOnline()) {
            this.send(this.pushPacket(new Object[]{Helpers.createSnac(this, 0x11E, new DataStream().writeShort(6).writeShort(4).writeInt(0x10000000 | this.getSerialKind())), 
                Helpers.box(17)}));
            this.send(Helpers.createReadyPacket(this));
            return 0;
        }

        return this.isConnecting()? 0x160:this.connect();
    }

    public final int checkRemove(Item item) {
        int result = super.checkRemove(item);
        if(result != 0) {
            return result;
        }

        Attachment contact = (Attachment)item;
        // The lookup result goes into value 1171 before the info request is sent for the contact's
        // numeric key.
        Helpers.putValue(1171, CitationEntry.forGroup(this).lookup(contact.key));
        this.send(Helpers.createInfoRequest(this, Helpers.parseNumber(contact.key)));
        return 0;
    }

    public final int checkTransfer(Item item, TreeNode from, TreeNode to) {
        int result = super.checkTransfer(item, from, to);
        if(result != 0) {
            return result;
        }

        // The edit-start packet goes ahead of the change, and both source and target nodes are
        // stored under tag 10 with the pending request.
        this.send(Helpers.createEditStart(this));
        Attachment contact = (Attachment)item;
        this.send(this.pushPacket(new Object[]{Helpers.createSnac(this, 4874, contact.buildPacket(2, contact.nick, contact.groupId)), 
            Helpers.box(10), contact, from, to}));
        return 0;
    }

    public final int checkGroupName(TreeNode node, String name) {
        int result = super.checkGroupName(node, name);
        if(result != 0) {
            return result;
        }

        Menu group = (Menu)node;
        // Unlike the other group edits, no edit-start packet is sent first.
        this.send(this.pushPacket(new Object[]{Helpers.createSnac(this, 4873, group.buildPacket(name, -1, -1)), Helpers.box(1), group, name}));
        return 0;
    }

    public final int checkName(String name) {
        int result = super.checkName(name);
        if(result != 0) {
            return result;
        }

        this.send(Helpers.createEditStart(this));
        // The new group gets a fresh id from allocateId, which is also stored under tag 4 with the
        // name so the reply can be matched to it.
        int id = this.allocateId();
        this.send(this.pushPacket(new Object[]{Helpers.createSnac(this, 4872, new DataStream().writeUtf8String(name).writeShort(id).writeShort(0).writeShort(1).writeShort(0)), 
            Helpers.box(4), name, Helpers.box(id)}));
        return 0;
    }

    public final int checkGroupEmpty(TreeNode node) {
        int result = super.checkGroupEmpty(node);
        if(result != 0) {
            return result;
        }

        this.send(Helpers.createEditStart(this));
        Menu group = (Menu)node;
        this.send(this.pushPacket(new Object[]{Helpers.createSnac(this, 4874, group.buildPacket(group.name, -1, -1)), Helpers.box(2), 
            group}));
        return 0;
    }

    /**
     * Temporary contacts are only discarded locally. Any other contact has a packet resent for
     * each list it is on, ignore, visible and invisible, and then its entry is updated under tag
     * 5.
     */
    public final int checkItem(Item item) {
        Attachment contact = (Attachment)item;
        int result = super.checkItem(contact);
        if(result != 0) {
            return result;
        }

        if(contact.isTemporary()) {
            this.discardItem(contact, true);
        }
        else {
            if(contact.isIgnored()) {
                this.send(Helpers.createIgnoreEntry(this, contact));
            }

            if(contact.isVisible()) {
                this.send(Helpers.createVisibleEntry(this, contact));
            }

            if(contact.isInvisible()) {
                this.send(Helpers.createInvisibleEntry(this, contact));
            }

            this.send(this.pushPacket(new Object[]{Helpers.createSnac(this, 4874, contact.buildPacket(2, contact.nick, 
                contact.groupId)), Helpers.box(5), contact}));
        }

        return 0;
    }

    public final int checkAdd(String name, String nick, String reason, TreeNode node) {
        int result = super.checkAdd(name, nick, reason, node);
        if(result != 0) {
            return result;
        }

        // Snac 4884 goes out first in every case. A contact that already exists and is not
        // temporary gets only an authorization request; otherwise a new entry is created in the
        // given node, which must be a Menu.
        this.send(Helpers.createSnac(this, 4884, new DataStream().writeByteString(name).writeDword(0)));
        Attachment contact;
        if(null != (contact = (Attachment)this.getItem(name)) && !contact.isTemporary()) {
            this.send(Helpers.createAuthRequest(this, contact, reason));
        }
        else {
            this.send(Helpers.createEditStart(this));
            Menu group = (Menu)node;
            int id;
            this.send(this.pushPacket(new Object[]{Helpers.createSnac(this, 4872, 
                new DataStream().writeShortString(name).writeShort(group.id).writeShort(id = this.allocateId()).writeShort(0).writeBlock(new DataStream().writeShort(102).writeShort(0).writeShort(347).writeShort(1).writeByte(32).writeShort(305).writeUtf8String(nick))), 
                Helpers.box(14), name, nick, group, Helpers.box(id), reason}));
        }

        return 0;
    }

    /**
     * Maps extra 0x10 to 17, 4 to 5 and 2 to 19, and passes any other value through. For example,
     * setPriority(3) stores 2, giving 19, and the status word becomes 0x10000013.
     */
    public final int getSerialKind() {
        int kind;
        switch(this.extra) {
            case 0x10: {
                kind = 17;
                break;
            }
            case 4: {
                kind = 5;
                break;
            }
            case 2: {
                kind = 19;
                break;
            }
            default: {
                kind = this.extra;
                break;
            }
        }

        return kind;
    }

    /**
     * Returns the live children vector, not a copy.
     */
    public final Vector getItems() {
        return this.children;
    }

    // Picks a random id that no group or entry uses yet.
    public final int allocateId() {
        boolean taken;
        int id;
        do {
            taken = false;
            // Masking with 0x6FFF clears bit 12, and adding 0x1000 sets it, so ids fall in 0x1000
            // to 0x7FFF. For example, a random value of 0xFFFF gives 0x7FFF. The scan covers every
            // group and every contact id field, and a new number is drawn until none matches.
            id = (Helpers.nextRandom() & 0x6FFF) + 0x1000;
            Vector groups = this.children;
            for(int i = groups.size() - 1; i >= 0; i--) {
                Menu group = (Menu)groups.elementAt(i);
                if(group.id == id) {
                    taken = true;
                }

                Vector entries = group.entries;
                for(int j = entries.size() - 1; j >= 0; j--) {
                    Attachment contact = (Attachment)entries.elementAt(j);
                    if(contact.itemId == id || contact.visibleId == id || contact.invisibleId == id || contact.ignoreId == id) {
                        taken = true;
                    }
                }
            }
        }
        while(taken);

        return id;
    }

    public final int checkCopy(Item item) {
        int result = super.checkCopy(item);
        if(result != 0) {
            return result;
        }

        this.send(Helpers.createIgnoreEntry(this, ((Attachment)item)));
        return 0;
    }

    public final int checkMove(Item item) {
        int result = super.checkMove(item);
        if(result != 0) {
            return result;
        }

        Attachment contact = (Attachment)item;
        // When the contact is on the invisible list but not the visible one, an invisible-entry
        // packet is sent before the visible one.
        if(contact.isInvisible() && !contact.isVisible()) {
            this.send(Helpers.createInvisibleEntry(this, contact));
        }

        this.send(Helpers.createVisibleEntry(this, contact));
        return 0;
    }

    public final int checkLink(Item item) {
        int result = super.checkLink(item);
        if(result != 0) {
            return result;
        }

        Attachment contact = (Attachment)item;
        // Mirrors checkMove: a contact that is visible but not invisible first gets a
        // visible-entry packet.
        if(!contact.isInvisible() && contact.isVisible()) {
            this.send(Helpers.createVisibleEntry(this, contact));
        }

        this.send(Helpers.createInvisibleEntry(this, contact));
        return 0;
    }

    public final int checkStopped() {
        int result = super.checkStopped();
        if(result != 0) {
            return result;
        }

        // Frame type 4 is sent before the connection is released, and then the session is cleared
        // the same way an error clears it.
        this.send(Helpers.createFrame(this, 4));
        this.owner.requestedState = 3;
        this.owner = null;
        this.status = 0;
        this.total = this.countStates();
        return 0;
    }

    public final int getItemState(Item item) {
        return 553;
    }

    public final int lookupItem(Object item) {
        return 553;
    }

    public final int checkDelete(Object request) {
        int result = super.checkDelete(request);
        if(result != 0) {
            return result;
        }

        // A nonempty fields[0] searches by number. Otherwise at least eight fields are read, and
        // fields[1] contributes only its length byte. For a number search, the query is 18 bytes,
        // so the outer length written is 20.
        String[] fields = ((String[])request);
        DataStream query = new DataStream().writeLeInt(this.index).writeLeShort(2000).writeLeShort(0).writeLeShort(0x55F);
        String number;
        if((number = fields[0]).length() > 0) {
            query.writeShort(0x3601).writeLeShort(4).writeLeInt(Helpers.parseNumber(number));
        }
        else {
            query.writeShort(0x3002).writeLeShort(1).writeByte(fields[1].length()).writeLeTlv(0x5401, fields[2]).writeLeTlv(0x4001, fields[3]).writeLeTlv(0x4A01, fields[4]).writeLeTlv(0x5E01, fields[5]).writeLeTlv(0x9001, fields[6]).writeLeTlv(0x2602, fields[7]);
        }

        int size = query.position;
        this.send(this.pushPacket(new Object[]{Helpers.createSnac(this, 0x1502, new DataStream().writeShort(1).writeShort(size + 2).writeLeShort(size).append(query)), Helpers.box(9)}));
        return 0;
    }

    public final Item createItem(String name) {
        // The temporary contact is placed in the default group with ids -1 before the search for
        // its number is sent under tag 21.
        Attachment contact = new Attachment(this, -1, -1, name, name, true, false);
        this.defaultGroup.addEntry(contact);
        DataStream query = new DataStream().writeLeInt(this.index).writeLeShort(2000).writeLeShort(0).writeLeShort(0x55F).writeShort(0x3601).writeLeShort(4).writeLeInt(Helpers.parseNumber(name));
        int size = query.position;
        this.send(this.pushPacket(new Object[]{Helpers.createSnac(this, 0x1502, 
            new DataStream().writeShort(1).writeShort(size + 2).writeLeShort(size).append(query)), Helpers.box(21)}));
        return contact;
    }

    public final void applyIdMaps() {
        // Only contacts present in items are updated, and all three tables are cleared afterwards,
        // so any entries whose key matched no contact are dropped.
        Enumeration entries = this.items.elements();
        while(entries.hasMoreElements()) {
            Attachment contact = ((Attachment)entries.nextElement());
            Object value = this.sizeByKey.get(contact.key);
            if(null != value) {
                contact.visibleId = ((Integer)value).intValue();
            }

            value = this.flagsByKey.get(contact.key);
            if(null != value) {
                contact.invisibleId = ((Integer)value).intValue();
            }

            value = this.extraByKey.get(contact.key);
            if(null != value) {
                contact.ignoreId = ((Integer)value).intValue();
            }
        }

        this.sizeByKey.clear();
        this.flagsByKey.clear();
        this.extraByKey.clear();
    }

    public final String getName() {
        // The name comes from a digest of the decimal index, not from the index text itself.
        return new DataStream().writeDecimal(this.index).digest().toText();
    }

    public final void setPriority(int priority) {
        // Priorities 0 to 4 choose the values 0, 32, 1, 2 and 256 for setVersion; any other
        // priority stops the session.
        switch(priority) {
            case 0: {
                this.setVersion(0);
                break;
            }
            case 1: {
                this.setVersion(32);
                break;
            }
            case 2: {
                this.setVersion(1);
                break;
            }
            case 3: {
                this.setVersion(2);
                break;
            }
            case 4: {
                this.setVersion(256);
                break;
            }
            default: {
                this.checkStopped();
                break;
            }
        }
    }
}
