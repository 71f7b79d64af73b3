package unnamed;

import java.util.Vector;

/**
 * Protocol helpers that the sessions share: the MRIM packet header, the OSCAR SNAC header and the
 * OSCAR reply handlers, the MRIM status icons and the MD5 digest of the ICQ login.
 */
public final class Codec {
    private Codec() {
    }

    // ---------------------------------------------------------------------------------------------
    // MRIM

    /**
     * An MRIM packet: the 44-byte header (all little-endian ints: magic 0xDEADBEEF, protocol
     * version, sequence number, code, body length, from address, from port, 16 reserved bytes) and
     * the body, which is emptied. Every packet takes the session's next sequence number.
     */
    public static ByteBuffer createPacket(ContactList session, int code, ByteBuffer body) {
        int length = body == null ? 0 : body.size;
        return new ByteBuffer().writeInt(0xdeadbeef).writeInt(0x10014).writeInt(++session.sequence).writeInt(code).writeInt(length)
                .writeInt(0).writeInt(0).writeInt(0).writeInt(0).writeInt(0).writeInt(0).writeBuffer(body);
    }

    /** The authorization of a contact (0x1020). */
    public static ByteBuffer createAddressPacket(ContactList session, String address) {
        return createPacket(session, 4128, new ByteBuffer().writeAscii(address));
    }

    /** The server accepted the login; the contact list follows by itself. */
    public static void continueLogin(ContactList session) {
        SlotStore.addToInt(1291, 1);
    }

    /** Every received packet (MRIM and OSCAR) counts as traffic of its session. */
    public static void onPacket(ContactListBase session, ByteBuffer packet) {
        session.countTraffic(0, packet.size);
    }

    /**
     * Status icon of an MRIM status and its status URI: 157 offline, 158 online, 159 away,
     * 160 invisible, 161 and 162 for the statuses 260 and 516, 159 + n for the status n << 8 | 4
     * (the same icons as ContactList.getStatusIcon shows for the own status).
     */
    public static int formatStatus(int status, String uri) {
        if (status == 0)
            return 157;
        if (status == 3 || (status & 0x80000000) != 0)
            return 160;
        if (status == 2)
            return 159;
        if ((status & 0xff) == 4 && uri != null) {
            if (uri.equals(SlotStore.getString(1053)))
                return 161;
            if (uri.equals(SlotStore.getString(1054)))
                return 162;
            String prefix = SlotStore.getString(1055);
            if (uri.startsWith(prefix))
                return 159 + ArrayUtil.parseIndex(uri.substring(prefix.length()), 4, 255, 0);
        }
        return 158;
    }

    // ---------------------------------------------------------------------------------------------
    // OSCAR

    /**
     * A SNAC in a FLAP of channel 2: family (type >> 8), subtype (type & 0xff), flags 0 and the
     * session's next request id, then the body (null for none), which is emptied.
     */
    public static ByteBuffer snac(ProtocolSession session, int type, ByteBuffer body) {
        return Constants.newFrame(session, 2).writeShort(type >> 8).writeShort(type & 0xff).writeShort(0)
                .writeIntHighToLow(++session.sequence).writeBuffer(body).setPacketLength();
    }

    /** family << 8 | subtype of a received SNAC (after its 6-byte FLAP header). */
    public static int snacType(ByteBuffer packet) {
        return packet.peekShortUnsigned(6) << 8 | packet.peekShortUnsigned(8);
    }

    /**
     * The own capabilities (02/04, TLV 5), sent at login and again after every status change
     * (ProtocolSession.setStatus): the program's own block 746 (with its version, ImageCache), the
     * two that ProtocolSession.updateContactStatus looks for in contacts' (744 UTF-8 text, 745 type-2
     * messages, which the program acknowledges), then the x-status chosen (xStatus n > 0: the n-th
     * capability of the table 747; icon 267 + n on both sides).
     */
    public static ByteBuffer readyPacket(ProtocolSession session) {
        ByteBuffer caps = new ByteBuffer().writeBytes(SlotStore.getBytes(746)).writeBytes(SlotStore.getBytes(744)).writeBytes(SlotStore.getBytes(745));
        if (session.xStatus > 0) caps.appendBytes(SlotStore.getBytes(747), 16 * (session.xStatus - 1), 16);
        return snac(session, 0x204, new ByteBuffer().writeShort(5).writePrefixedBuffer(caps));
    }

    /** The BOS server accepted the cookie: the keep-alive starts. */
    public static void markOnline(ProtocolSession session) {
        session.pingInterval = 60000L;
        session.lastPing = SlotStore.getLong(1384);
    }

    /**
     * Own user info (01/0F), also the reply to a status change (01/1E, tag 17): uin, BE16 warning
     * level, BE16 TLV count, TLVs. The status in effect is what TLV 6 says (statusFlags backwards).
     */
    public static void handleSelfInfo(ProtocolSession session, ByteBuffer body, int requestId) {
        takeRequest(session, requestId);
        body.skip(body.readByteUnsigned() + 2);
        for (int n = body.readShortHighToLow(); n > 0 && body.size >= 4; n--) {
            int type = body.readShortHighToLow(), length = body.readShortHighToLow();
            if (type == 6 && length == 4) {
                int status = body.readIntHighToLow() & 0xffff;
                session.currentStatus = status == 19 ? 2 : status == 5 ? 4 : status == 17 ? 16 : status;
                break;
            }
            body.skip(length);
        }
        SlotStore.addToInt(1291, 1);
    }

    /** An error reply (04/01, 15/01) to a queued request: the request is dropped and logged. */
    public static void handleAck(ProtocolSession session, int requestId) {
        Object[] request = takeRequest(session, requestId);
        if (request != null)
            Zone.logFailure(request, -1);
    }

    /**
     * Replies to queued requests: the roster (13/06, tag 6; flags bit 0 = more packets follow),
     * the results of list edits (13/0E, one BE16 result per item, 0 = done) and meta data (15/03).
     */
    public static void handleReply(ProtocolSession session, ByteBuffer body, int requestId, int flags) {
        Vector pending = session.pending;
        Object[] request = null;
        for (int i = pending.size() - 1; i >= 0 && request == null; i--) {
            Object[] r = (Object[]) pending.elementAt(i);
            if (((Integer) r[0]).intValue() == requestId)
                request = r;
        }
        if (request == null)
            return;
        int tag = ((Integer) request[1]).intValue();
        if (tag == 6) {
            readRoster(session, body);
            if ((flags & 1) == 0) {
                pending.removeElement(request);
                session.applyIdMaps();
            }
            return;
        }
        if (tag == 7 || tag == 9 || tag == 21) {
            readMeta(session, body, request, (flags & 1) == 0);
            return;
        }
        pending.removeElement(request);
        int result = body.size >= 2 ? body.readShortHighToLow() : 0;
        if (result != 0) {
            Zone.logFailure(request, result);
            return;
        }
        applyEdit(session, tag, request);
        SlotStore.setInt(1290, 1);
    }

    /** One roster packet: version byte, BE16 count, items, BE32 time. */
    private static void readRoster(ProtocolSession session, ByteBuffer body) {
        body.skip(1);
        for (int n = body.readShortHighToLow(); n > 0; n--) {
            String name = body.modifiedUtfToString();
            int gid = body.readShortHighToLow();
            int iid = body.readShortHighToLow();
            int type = body.readShortHighToLow();
            ByteBuffer tlvs = new ByteBuffer().writeFrom(body, body.readShortHighToLow());
            String key = SplashCanvas.releaseStringBuffer(SplashCanvas.acquireStringBuffer().append(session.id).append('_').append(name));
            if (type == 0) {
                byte[] nick = Constants.findBlock(tlvs, 0x131);
                String title = nick == null || nick.length == 0 ? name : new ByteBuffer().writeShort(nick.length).writeBytes(nick).modifiedUtfToString();
                folderOf(session, gid, null).addItem(new Node(session, iid, gid, name, title, false));
            } else if (type == 1 && gid != 0) {
                folderOf(session, gid, name).setLabel(name);
            } else if (type == 2) {
                session.visibleIds.put(key, Constants.boxInt(iid));
            } else if (type == 3) {
                session.invisibleIds.put(key, Constants.boxInt(iid));
            } else if (type == 14) {
                session.ignoreIds.put(key, Constants.boxInt(iid));
            }
            tlvs.clear();
        }
    }

    /**
     * One meta reply (15/03) to a request {id, 7 info, Integer uin} (full info 04B2: 00C8 basic,
     * 00DC more, 00E6 about), {id, 9 search} or {id, 21 lookup of an unknown sender} (search 055F: 01A4 a
     * user, 01AE the last one): TLV 1 { LE16 length, LE32 own uin, LE16 2010, LE16 seq, LE16
     * subtype, byte result (10 = found), data }. The answer is gathered in the request until the
     * last packet: the info in slot 1201 (own info: the own nick), the search rows in 1206 with
     * 1360 = 0 or the text of the failure, the lookup as the title of the contact.
     */
    private static void readMeta(ProtocolSession session, ByteBuffer body, Object[] request, boolean last) {
        int tag = ((Integer) request[1]).intValue();
        if (request.length < 4) {
            Object[] r = {request[0], request[1], request.length > 2 ? request[2] : null, tag == 7 ? (Object) ItemAttributes.ofSource(session) : new Vector()};
            session.pending.setElementAt(r, session.pending.indexOf(request));
            request = r;
        }
        body.skip(14);
        int subtype = body.readShortLowToHigh();
        if (body.size > 0 && body.readByteUnsigned() == 10) {
            if (tag == 7) {
                ItemAttributes p = (ItemAttributes) request[3];
                if (subtype == 0xc8) {
                    p.withNickname(body.readOptionalCountedAscii()).withFirstName(body.readOptionalCountedAscii()).withLastName(body.readOptionalCountedAscii())
                            .withEmail(body.readOptionalCountedAscii()).withHomeCity(body.readOptionalCountedAscii());
                } else if (subtype == 0xdc) {
                    p.withAge(body.readShortLowToHigh()).withGender(body.readByteUnsigned()).withHomepage(body.readOptionalCountedAscii());
                } else if (subtype == 0xe6) {
                    p.withNotes(body.readOptionalCountedAscii());
                }
            } else if (subtype == 0x1a4 || subtype == 0x1ae) {
                body.skip(2);
                int uin = body.readInt();
                ItemAttributes p = ItemAttributes.ofSource(session).withUin(uin).withNickname(body.readOptionalCountedAscii()).withFirstName(body.readOptionalCountedAscii())
                        .withLastName(body.readOptionalCountedAscii()).withEmail(body.readOptionalCountedAscii());
                body.skip(1);
                p.withKind(body.readShortLowToHigh()).withGender(body.readByteUnsigned()).withAge(body.readShortLowToHigh());
                Item item;
                if (tag == 9)
                    ((Vector) request[3]).addElement(p);
                else if ((item = session.findEntry(Integer.toString(uin))) != null && p.getValue(0) != null)
                    item.setTitle(p.getValue(0));
            }
        }
        if (!last)
            return;
        session.pending.removeElement(request);
        if (tag == 7) {
            ItemAttributes p = (ItemAttributes) request[3];
            int uin = ((Integer) request[2]).intValue();
            if (uin == session.uin) {
                session.applyInfo(p.getValue(0));
            } else {
                if (p.size() < 2) // the source alone: nothing found
                    p.withMessage(SlotStore.getString(762));
                SlotStore.setObject(1201, p.withUin(uin));
            }
        } else if (tag == 9) {
            Vector rows = (Vector) request[3];
            SlotStore.setInt(1360, rows.isEmpty() ? 762 : 0);
            SlotStore.setObject(1206, rows.isEmpty() ? null : rows);
        }
        SlotStore.setInt(1290, 1);
    }

    /** The group with this id; a group not listed yet is added (its name comes with its item). */
    private static Folder folderOf(ProtocolSession session, int gid, String name) {
        Folder folder = session.findNode(gid);
        if (folder == null) {
            folder = new Folder(session, gid, name == null ? SlotStore.getString(901) : name);
            session.contactGroups.addElement(folder);
        }
        return folder;
    }

    /** A list edit the server accepted: the local list follows, and the group lists are updated. */
    private static void applyEdit(ProtocolSession session, int tag, Object[] request) {
        switch (tag) {
            case 0: {
                Node node = (Node) request[2];
                node.setTitle((String) request[3]);
                node.refresh();
                break;
            }
            case 1:
                ((Folder) request[2]).setLabel((String) request[3]);
                break;
            case 2:
                session.removeGroup((Folder) request[2]);
                session.send(Constants.buildSizedList(session));
                session.send(Constants.endListEdit(session));
                break;
            case 4:
                session.contactGroups.addElement(new Folder(session, ((Integer) request[3]).intValue(), (String) request[2]));
                session.send(Constants.buildSizedList(session));
                session.send(Constants.endListEdit(session));
                break;
            case 5: {
                Node node = (Node) request[2];
                Folder folder = session.findNode(node.groupId);
                if (folder != null)
                    session.send(snac(session, 0x1309, folder.buildPacket(folder.label, node.itemId, -1)));
                session.send(Constants.endListEdit(session));
                session.removeEntry(node, true);
                break;
            }
            case 10: {
                // The contact was deleted from its group: it is added to the other one.
                Node node = (Node) request[2];
                Folder from = (Folder) request[3];
                Folder to = (Folder) request[4];
                session.send(snac(session, 0x1308, node.buildCode(3, node.title, to.groupId)));
                session.send(snac(session, 0x1309, from.buildPacket(from.label, node.itemId, -1)));
                session.send(snac(session, 0x1309, to.buildPacket(to.label, -1, node.itemId)));
                session.send(Constants.endListEdit(session));
                from.removeItem(node);
                to.addItem(node);
                node.groupId = to.groupId;
                break;
            }
            case 14: {
                // The contact was added awaiting authorization: the group lists it, and the
                // authorization request goes out.
                Folder folder = (Folder) request[4];
                int iid = ((Integer) request[5]).intValue();
                Node node = (Node) session.findEntry(request[2]);
                if (node != null && node.isTemporary()) {
                    // A contact of the "not in list" group joins the group with its chat.
                    session.tempGroup.removeItem(node);
                    node.itemId = iid;
                    node.groupId = folder.groupId;
                    node.setTitle((String) request[3]);
                    node.unfix();
                } else
                    node = new Node(session, iid, folder.groupId, (String) request[2], (String) request[3], false);
                folder.addItem(node);
                session.send(snac(session, 0x1309, folder.buildPacket(folder.label, -1, iid)));
                session.send(Constants.endListEdit(session));
                session.send(Constants.buildAuthRequest(session, node, (String) request[6]));
                break;
            }
            case 18:
            case 19: {
                Node node = (Node) request[2];
                node.setListId(((Integer) request[3]).intValue(), tag == 18 ? ((Integer) request[4]).intValue() : 0);
                node.refresh();
                break;
            }
        }
    }

    /** The BOS server ended the session (FLAP channel 4): its error code is logged. */
    public static void handleSignoff(ProtocolSession session, ByteBuffer packet) {
        packet.skip(6);
        byte[] code = Constants.findBlock(packet, 9);
        if (code != null && code.length == 2)
            Zone.logEventAt(session, (code[0] & 255) << 8 | code[1] & 255);
        if (session.connection != null)
            session.connection.state = 3;
        session.connection = null;
        session.stage = 0;
        session.currentStatus = session.resetState();
    }

    /** Removes and returns the queued request with this id, or null. */
    private static Object[] takeRequest(ContactListBase session, int requestId) {
        Vector pending = session.pending;
        for (int i = pending.size() - 1; i >= 0; i--) {
            Object[] request = (Object[]) pending.elementAt(i);
            if (((Integer) request[0]).intValue() == requestId) {
                pending.removeElementAt(i);
                return request;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // MD5 (RFC 1321)

    private static final int[] SHIFT = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};

    /** MD5 of the first length bytes of data. */
    public static byte[] digest(byte[] data, int length) {
        int blocks = (length + 8 >> 6) + 1;
        byte[] msg = new byte[blocks << 6];
        System.arraycopy(data, 0, msg, 0, length);
        msg[length] = (byte) 0x80;
        long bits = (long) length << 3;
        for (int i = 0; i < 8; i++)
            msg[msg.length - 8 + i] = (byte) (bits >>> (i << 3));
        int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
        int[] w = new int[16];
        for (int block = 0; block < blocks; block++) {
            int base = block << 6;
            for (int i = 0; i < 16; i++) {
                int j = base + (i << 2);
                w[i] = msg[j] & 255 | (msg[j + 1] & 255) << 8 | (msg[j + 2] & 255) << 16 | (msg[j + 3] & 255) << 24;
            }
            int a = a0, b = b0, c = c0, d = d0;
            for (int i = 0; i < 64; i++) {
                int f, g;
                int round = i >> 4;
                if (round == 0) {
                    f = b & c | ~b & d;
                    g = i;
                } else if (round == 1) {
                    f = d & b | ~d & c;
                    g = 5 * i + 1 & 15;
                } else if (round == 2) {
                    f = b ^ c ^ d;
                    g = 3 * i + 5 & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = 7 * i & 15;
                }
                int t = d;
                d = c;
                c = b;
                int x = a + f + SINE[i] + w[g];
                int s = SHIFT[(round << 2) + (i & 3)];
                b = b + (x << s | x >>> 32 - s);
                a = t;
            }
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }
        byte[] out = new byte[16];
        int[] h = {a0, b0, c0, d0};
        for (int i = 0; i < 16; i++)
            out[i] = (byte) (h[i >> 2] >>> ((i & 3) << 3));
        return out;
    }

    private static final int[] SINE = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
    };
}
