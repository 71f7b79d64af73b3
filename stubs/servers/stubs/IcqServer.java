// Stands in for the ICQ/OSCAR servers that ProtocolSession (the program's ICQ session) talks to:
// the login server (FLAP sign-on, MD5 key, login check, BOS address and cookie) and the BOS server
// (SSI roster per user, presence, messages (kept for an offline user when the sender asks so, TLV 6,
// and given at its next roster request), typing, authorization, meta info and search). Users and
// their first rosters come from icq-users.txt in the data directory; changes live in memory while
// the server runs.
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class IcqServer {
    /** The salt of the standard OSCAR MD5 login; the client appends its slot 749, which must hold it. */
    static final byte[] SALT = "AOL Instant Messenger (SM)".getBytes(StandardCharsets.ISO_8859_1);
    static final Charset CP1251 = Charset.forName("windows-1251");
    static final int BUDDY = 0, GROUP = 1, PERMIT = 2, DENY = 3, IGNORE = 14;

    final int loginPort, bosPort;
    final File dataDir;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> cookies = new HashMap<>();   // hex cookie -> uin, used once
    final Map<String, Conn> online = new HashMap<>();      // uin -> its BOS connection
    final List<Conn> conns = new ArrayList<>();
    final Random random = new Random();
    ServerSocket loginSocket, bosSocket;

    public IcqServer(int loginPort, int bosPort, File dataDir) {
        this.loginPort = loginPort;
        this.bosPort = bosPort;
        this.dataDir = dataDir;
    }

    public static void main(String[] a) throws Exception {
        new IcqServer(5190, 15191, new File("stubs/data")).start();
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        load(new File(dataDir, "icq-users.txt"));
        loginSocket = listen(loginPort, false);
        bosSocket = listen(bosPort, true);
    }

    public void stop() {
        close(loginSocket);
        close(bosSocket);
        synchronized (this) {
            for (Conn c : new ArrayList<>(conns)) close(c.socket);
        }
    }

    static final class User {
        String uin, password, nick, first, last, email, city, about;
        boolean auth;              // asks for authorization
        int gender, age;           // gender as ICQ codes it: 0 none, 1 female, 2 male
        final List<Item> ssi = new ArrayList<>();
        final Set<String> granted = new HashSet<>();   // future authorization given (13/14)
        final Set<String> told = new HashSet<>();      // "you were added" (13/1C) already sent to
        final List<byte[]> offline = new ArrayList<>(); // 04/07 bodies kept while the user was offline

        boolean lists(int type, String who) {
            for (Item i : ssi) if (i.type == type && i.name().equals(who)) return true;
            return false;
        }

        String[] fields() { return new String[] {nick, first, last, email, city}; }
    }

    /** One SSI item as the client sends it: name bytes, group id, item id, type, raw TLV block. */
    static final class Item {
        byte[] name, tlvs;
        int gid, iid, type;

        String name() { return new String(name, StandardCharsets.ISO_8859_1); }
    }

    // ---- data file ----

    void load(File file) throws IOException {
        User u = null;
        int gid = 0, iid = 0;
        Item root = null;
        Out gids = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            String kind = line.substring(0, sp), rest = line.substring(sp + 1).trim();
            if (kind.equals("user")) {
                String[] f = rest.split("\\|", -1);
                u = new User();
                u.uin = f[0].trim(); u.password = f[1].trim(); u.auth = f[2].trim().equals("1");
                u.nick = f[3].trim(); u.first = f[4].trim(); u.last = f[5].trim();
                u.email = f[6].trim(); u.city = f[7].trim();
                u.gender = "-FM".indexOf(f[8].trim().toUpperCase());
                u.age = Integer.parseInt(f[9].trim());
                u.about = f[10].trim();
                users.put(u.uin, u);
                gid = 0; iid = 0;
                gids = new Out();
                root = item(u, new byte[0], 0, 0, GROUP, new Out());
            } else if (kind.equals("group")) {
                int colon = rest.indexOf(':');
                Item group = item(u, rest.substring(0, colon).trim().getBytes(StandardCharsets.UTF_8), ++gid, 0, GROUP, new Out());
                root.tlvs = gids.u16(gid).tlvOf(0xC8);
                Out members = new Out();
                for (String b : rest.substring(colon + 1).split(",")) {
                    if (b.trim().isEmpty()) continue;
                    String[] p = b.split("=", 2);
                    members.u16(++iid);
                    item(u, latin(p[0].trim()), gid, iid, BUDDY, new Out().tlv(0x131, p[1].trim().getBytes(StandardCharsets.UTF_8)));
                }
                group.tlvs = members.tlvOf(0xC8);
            } else {
                int type = kind.equals("visible") ? PERMIT : kind.equals("invisible") ? DENY : IGNORE;
                for (String w : rest.split("\\s+")) item(u, latin(w), 0, ++iid, type, new Out());
            }
        }
    }

    static Item item(User u, byte[] name, int gid, int iid, int type, Out tlvs) {
        Item i = new Item();
        i.name = name; i.gid = gid; i.iid = iid; i.type = type; i.tlvs = tlvs.toByteArray();
        u.ssi.add(i);
        return i;
    }

    // ---- sockets and FLAP framing ----

    ServerSocket listen(int port, boolean bos) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Conn c = new Conn(s.accept(), bos);
                    synchronized (this) { conns.add(c); }
                    Thread r = new Thread(c, "icq-" + (bos ? "bos" : "login"));
                    r.setDaemon(true);
                    r.start();
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }, "icq-accept-" + port);
        t.setDaemon(true);
        t.start();
        return s;
    }

    static void close(java.io.Closeable c) {
        try { if (c != null) c.close(); } catch (IOException e) { }
    }

    final class Conn implements Runnable {
        final Socket socket;
        final boolean bos;
        int seq = random.nextInt(0x8000);
        byte[] key;            // login: the MD5 key sent in 17/07
        User user;             // BOS: the signed-on user
        int status = -1;       // BOS: status from 01/1E (TLV 6); -1 until the first one
        long signon;
        final Map<Integer, byte[]> extras = new TreeMap<>();   // other 01/1E TLVs (0x0C, 0x1D), 02/04 caps as 0x0D

        Conn(Socket socket, boolean bos) { this.socket = socket; this.bos = bos; }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                flap(1, new Out().u32(1).toByteArray());
                while (in.readUnsignedByte() == 0x2A) {
                    int channel = in.readUnsignedByte();
                    in.readUnsignedShort();
                    byte[] data = new byte[in.readUnsignedShort()];
                    in.readFully(data);
                    synchronized (IcqServer.this) {
                        if (channel == 4 || !(bos ? bos(this, channel, data) : login(this, channel, data))) break;
                    }
                }
            } catch (IOException e) {
                // peer gone
            } finally {
                close(socket);
                synchronized (IcqServer.this) {
                    conns.remove(this);
                    if (user != null && online.get(user.uin) == this) {
                        online.remove(user.uin);
                        status = -1;
                        announce(this);
                    }
                }
            }
        }

        synchronized void flap(int channel, byte[] data) {
            seq = (seq + 1) & 0x7FFF;
            try {
                socket.getOutputStream().write(new Out().u8(0x2A).u8(channel).u16(seq).u16(data.length).add(data).toByteArray());
            } catch (IOException e) {
                close(socket);
            }
        }

        void snac(int family, int subtype, int flags, int reqId, Out body) {
            flap(2, new Out().u16(family).u16(subtype).u16(flags).u32(reqId).add(body.toByteArray()).toByteArray());
        }
    }

    // ---- login server ----

    boolean login(Conn c, int channel, byte[] data) {
        if (channel != 2) return true;
        In in = new In(data);
        int cmd = in.u16() << 8 | in.u16();
        in.skipFlags();
        if (cmd == 0x1706) {                       // key request: TLV 1 uin
            c.key = latin(String.valueOf(1000000000L + (random.nextInt() & 0x7FFFFFFF)));
            c.snac(0x17, 0x07, 0, in.reqId, new Out().u16(c.key.length).add(c.key));
        } else if (cmd == 0x1702) {                // login: TLV 1 uin, TLV 0x25 MD5(key, password, salt)
            String uin = new String(in.tlv(1), StandardCharsets.ISO_8859_1);
            byte[] digest = in.tlv(0x25);
            User u = users.get(uin);
            Out reply = new Out().tlv(1, latin(uin));
            if (u == null) {
                reply.tlv(8, new Out().u16(7).toByteArray());          // invalid account
            } else if (c.key == null || digest == null || !Arrays.equals(digest, md5(c.key, u.password))) {
                reply.tlv(8, new Out().u16(5).toByteArray());          // wrong password
            } else {
                byte[] cookie = new byte[16];
                random.nextBytes(cookie);
                cookies.put(hex(cookie), uin);
                reply.tlv(5, latin("127.0.0.1:" + bosPort)).tlv(6, cookie);
            }
            c.snac(0x17, 0x03, 0, in.reqId, reply);
        }
        return true;
    }

    /** The client cuts the password to 8 characters and sends one byte per char (ProtocolSession.java:199-210). */
    static byte[] md5(byte[] key, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(key);
            for (int i = 0; i < Math.min(8, password.length()); i++) md.update((byte) password.charAt(i));
            return md.digest(SALT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- BOS server ----

    boolean bos(Conn c, int channel, byte[] data) {
        In in = new In(data);
        if (channel == 1 && c.user == null) {      // 00000001, TLV 6 cookie
            in.u32();
            byte[] cookie = in.tlv(6);
            String uin = cookie == null ? null : cookies.remove(hex(cookie));
            if (uin == null) return false;
            Conn old = online.get(uin);
            if (old != null) {                     // the same UIN signed on elsewhere
                old.flap(4, new Out().tlv(9, new Out().u16(1).toByteArray()).toByteArray());
                close(old.socket);
            }
            c.user = users.get(uin);
            c.signon = System.currentTimeMillis();
            online.put(uin, c);
            c.snac(1, 0x03, 0, 0, new Out().u16(1).u16(2).u16(3).u16(4).u16(0x13).u16(0x15));
            return true;
        }
        if (channel != 2 || c.user == null) return true;
        int cmd = in.u16() << 8 | in.u16();
        in.skipFlags();
        int id = in.reqId;
        switch (cmd) {
            case 0x011E:                           // set status: TLV 6 BE32, other TLVs kept
                while (in.left() >= 4) {
                    int t = in.u16();
                    byte[] v = in.bytes(in.u16());
                    if (t == 6) c.status = new In(v).u32(); else c.extras.put(t, v);
                }
                // fall through: answered with self info under the same request id
            case 0x010E:
                c.snac(1, 0x0F, 0, id, userInfo(c));
                if (cmd == 0x011E) announce(c);
                break;
            case 0x0204:                           // set user info: TLV 5 capabilities
                byte[] caps = in.tlv(5);
                if (caps != null) { c.extras.put(0x0D, caps); announce(c); }
                break;
            case 0x0406: message(c, in); break;
            case 0x040B: case 0x0414: relay(c, in, 10, 4, cmd & 0xFF); break;
            case 0x1304: roster(c, id); break;
            case 0x1308: case 0x1309: case 0x130A: edit(c, cmd & 0xFF, id, in); break;
            case 0x1314:                           // future authorization for uin
                c.user.granted.add(new In(data, in.p).str8());
                relay(c, in, 0, 0x13, 0x15);
                break;
            case 0x1318: {                         // authorization request: uin, reason, 0
                User t = users.get(new In(data, in.p).str8());
                if (t == null) break;
                if (!t.auth || t.granted.contains(c.user.uin))
                    c.snac(0x13, 0x1B, 0, 0, new Out().str8(t.uin).u8(1).u16(0));
                else relay(c, in, 0, 0x13, 0x19);
                break;
            }
            case 0x131A: relay(c, in, 0, 0x13, 0x1B); break;   // authorization reply: uin, flag, reason
            case 0x1502: meta(c, id, in); break;
            default: break;                        // 01/02 ready, 04/02 ICBM params, 13/11 and 13/12 edit start/end
        }
        return true;
    }

    /** Body of 01/0F, 03/0B and the sender block of 04/07: uin, warning, TLV count, TLVs. */
    Out userInfo(Conn c) {
        Out t = new Out()
                .tlv(1, new Out().u16(0x50).toByteArray())
                .tlv(6, new Out().u32(Math.max(c.status, 0)).toByteArray())
                .tlv(0x0A, new byte[] {127, 0, 0, 1})
                .tlv(0x0F, new Out().u32((int) ((System.currentTimeMillis() - c.signon) / 1000)).toByteArray())
                .tlv(3, new Out().u32((int) (c.signon / 1000)).toByteArray());
        for (Map.Entry<Integer, byte[]> e : c.extras.entrySet()) t.tlv(e.getKey(), e.getValue());
        return new Out().str8(c.user.uin).u16(0).u16(t.tlvs).add(t.toByteArray());
    }

    boolean visible(Conn c, User viewer) {
        return c != null && c.status != -1 && !c.user.lists(DENY, viewer.uin)
                && ((c.status & 0x100) == 0 || c.user.lists(PERMIT, viewer.uin));
    }

    /** Tells the viewer whether uin is online for it: 03/0B with the user info, or 03/0C. */
    void presence(Conn viewer, String uin) {
        Conn c = online.get(uin);
        if (visible(c, viewer.user)) viewer.snac(3, 0x0B, 0, 0, userInfo(c));
        else viewer.snac(3, 0x0C, 0, 0, new Out().str8(uin).u16(0).u16(1).tlv(1, new Out().u16(0x50).toByteArray()));
    }

    /** Tells everyone online who lists c's user as a buddy. */
    void announce(Conn c) {
        for (Conn v : new ArrayList<>(online.values()))
            if (v != c && v.user.lists(BUDDY, c.user.uin)) presence(v, c.user.uin);
    }

    /** 04/06: cookie, channel, uin, TLVs. Relayed as 04/07 with TLVs 3 and 6 taken out. */
    void message(Conn c, In in) {
        byte[] cookie = in.bytes(8);
        int channel = in.u16();
        String to = in.str8();
        Out tlvs = new Out();
        boolean ack = false, store = false;
        while (in.left() >= 4) {
            int t = in.u16();
            byte[] v = in.bytes(in.u16());
            if (t == 3) ack = true; else if (t == 6) store = true; else tlvs.tlv(t, v);
        }
        Conn d = online.get(to);
        User u = users.get(to);
        byte[] relayed = new Out().add(cookie).u16(channel).add(userInfo(c).toByteArray()).add(tlvs.toByteArray()).toByteArray();
        if (d == null && (u == null || !store)) {
            c.snac(4, 0x01, 0, in.reqId, new Out().u16(4));   // recipient not logged in
            return;
        }
        if (!u.lists(IGNORE, c.user.uin)) {
            if (d != null) d.snac(4, 0x07, 0, 0, new Out().add(relayed));
            else u.offline.add(relayed);                       // TLV 6: kept until the recipient signs on
        }
        if (ack) c.snac(4, 0x0C, 0, in.reqId, new Out().add(cookie).u16(channel).str8(to));
    }

    /** Passes the rest of the SNAC on to the uin that stands after skip bytes, with the sender's uin in its place. */
    void relay(Conn c, In in, int skip, int family, int subtype) {
        byte[] head = in.bytes(skip);
        Conn d = online.get(in.str8());
        if (d != null && !d.user.lists(IGNORE, c.user.uin))
            d.snac(family, subtype, 0, 0, new Out().add(head).str8(c.user.uin).add(in.bytes(in.left())));
    }

    /** 13/06: version 0, count, items (name, gid, iid, type, TLVs), timestamp; then the buddies online. */
    void roster(Conn c, int id) {
        Out o = new Out().u8(0).u16(c.user.ssi.size());
        for (Item i : c.user.ssi) o.u16(i.name.length).add(i.name).u16(i.gid).u16(i.iid).u16(i.type).u16(i.tlvs.length).add(i.tlvs);
        c.snac(0x13, 0x06, 0, id, o.u32((int) (System.currentTimeMillis() / 1000)));
        for (Item i : c.user.ssi)
            if (i.type == BUDDY && visible(online.get(i.name()), c.user)) presence(c, i.name());
        for (byte[] m : c.user.offline) c.snac(4, 0x07, 0, 0, new Out().add(m));
        c.user.offline.clear();
    }

    /** 13/08 add, 13/09 modify, 13/0A delete: 13/0E carries one result per item (0 ok, 2 not found, 3 exists). */
    void edit(Conn c, int sub, int id, In in) {
        Out results = new Out();
        List<Item> done = new ArrayList<>();
        while (in.left() >= 10) {
            Item it = new Item();
            it.name = in.bytes(in.u16());
            it.gid = in.u16(); it.iid = in.u16(); it.type = in.u16();
            it.tlvs = in.bytes(in.u16());
            Item old = null;
            for (Item i : c.user.ssi) if (i.gid == it.gid && i.iid == it.iid) old = i;
            int code = 0;
            if (sub == 8) { if (old != null) code = 3; else c.user.ssi.add(it); }
            else if (old == null) code = 2;
            else if (sub == 9) c.user.ssi.set(c.user.ssi.indexOf(old), it);
            else c.user.ssi.remove(old);
            results.u16(code);
            if (code == 0) done.add(it);
        }
        c.snac(0x13, 0x0E, 0, id, results);
        for (Item it : done) {
            if (it.type == PERMIT || it.type == DENY) announce(c);
            if (it.type != BUDDY || sub != 8) continue;
            Conn t = online.get(it.name());
            if (t != null && c.user.told.add(it.name())) t.snac(0x13, 0x1C, 0, 0, new Out().str8(c.user.uin));
            if (visible(t, c.user)) presence(c, it.name());
        }
    }

    // ---- meta (family 15) ----

    /** 15/02: TLV 1 { LE16 len, LE32 own uin, LE16 2000, LE16 seq, LE16 subtype, data }. */
    void meta(Conn c, int id, In in) {
        byte[] v = in.tlv(1);
        if (v == null) return;
        In m = new In(v);
        m.le16(); m.le32();
        if (m.le16() != 2000) return;
        int seq = m.le16(), sub = m.le16();
        if (sub == 0x04B2) {                       // full info of LE32 uin
            User u = users.get(String.valueOf(m.le32() & 0xFFFFFFFFL));
            if (u == null) { metaReply(c, id, seq, 0x00C8, 0x14, new Out(), true); return; }
            metaReply(c, id, seq, 0x00C8, 0x0A, new Out().lnts(u.nick).lnts(u.first).lnts(u.last).lnts(u.email).lnts(u.city)
                    .lnts("").lnts("").lnts("").lnts("").lnts("").lnts("").le16(0).u8(0).u8(u.auth ? 0 : 1).u8(1).u8(0).u8(0), false);
            metaReply(c, id, seq, 0x00DC, 0x0A, new Out().le16(u.age).u8(u.gender).lnts("").le16(0).u8(0).u8(0).u8(0).u8(0).u8(0), false);
            metaReply(c, id, seq, 0x00E6, 0x0A, new Out().lnts(u.about), true);
        } else if (sub == 0x055F) {                // white pages search: LE TLVs
            List<User> found = new ArrayList<>(users.values());
            while (m.left() >= 4) {
                int t = m.le16();
                In f = new In(m.bytes(m.le16()));
                int k = Arrays.asList(0x0154, 0x0140, 0x014A, 0x015E, 0x0190, 0x0226).indexOf(t);
                String s = k < 0 ? null : new String(f.bytes(Math.max(f.le16() - 1, 0)), CP1251).toLowerCase();
                for (User u : new ArrayList<>(found)) {
                    boolean ok = true;
                    if (t == 0x0136) ok = u.uin.equals(String.valueOf(new In(f.b).le32() & 0xFFFFFFFFL));
                    else if (t == 0x0230) ok = f.b[0] == 0 || visible(online.get(u.uin), c.user);
                    else if (k == 5) ok = String.join(" ", u.fields()).toLowerCase().contains(s);
                    else if (k >= 0) ok = u.fields()[k].toLowerCase().startsWith(s);
                    if (!ok) found.remove(u);
                }
            }
            if (found.isEmpty()) metaReply(c, id, seq, 0x01AE, 0x32, new Out(), true);
            for (int i = 0; i < found.size(); i++) {
                User u = found.get(i);
                Out r = new Out().le32((int) Long.parseLong(u.uin)).lnts(u.nick).lnts(u.first).lnts(u.last).lnts(u.email)
                        .u8(u.auth ? 0 : 1).le16(visible(online.get(u.uin), c.user) ? 1 : 0).u8(u.gender).le16(u.age);
                boolean last = i == found.size() - 1;
                Out o = new Out().le16(r.size()).add(r.toByteArray());
                metaReply(c, id, seq, last ? 0x01AE : 0x01A4, 0x0A, last ? o.le32(0) : o, last);
            }
        }
    }

    /** 15/03: TLV 1 { LE16 len, LE32 uin, LE16 2010, LE16 seq, LE16 subtype, byte result, data }; flags 1 = more follow. */
    void metaReply(Conn c, int id, int seq, int sub, int result, Out data, boolean last) {
        Out m = new Out().le32((int) Long.parseLong(c.user.uin)).le16(2010).le16(seq).le16(sub).u8(result).add(data.toByteArray());
        c.snac(0x15, 0x03, last ? 0 : 1, id, new Out().tlv(1, new Out().le16(m.size()).add(m.toByteArray()).toByteArray()));
    }

    // ---- byte helpers ----

    static byte[] latin(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static final class In {
        final byte[] b;
        int p, reqId;

        In(byte[] b) { this(b, 0); }
        In(byte[] b, int p) { this.b = b; this.p = p; }

        int u8() { return b[p++] & 255; }
        int u16() { return u8() << 8 | u8(); }
        int u32() { return u16() << 16 | u16(); }
        int le16() { return u8() | u8() << 8; }
        int le32() { return le16() | le16() << 16; }
        int left() { return b.length - p; }
        byte[] bytes(int n) { p += n; return Arrays.copyOfRange(b, p - n, p); }
        String str8() { return new String(bytes(u8()), StandardCharsets.ISO_8859_1); }

        /** After family and subtype: reads flags and request id, skips the 0x8000 extra block. */
        void skipFlags() {
            int flags = u16();
            reqId = u32();
            if ((flags & 0x8000) != 0) p += u16();
        }

        /** The value of TLV type from here on, or null; does not move. */
        byte[] tlv(int type) {
            for (int q = p; q + 4 <= b.length; q += 4 + ((b[q + 2] & 255) << 8 | b[q + 3] & 255))
                if (((b[q] & 255) << 8 | b[q + 1] & 255) == type)
                    return Arrays.copyOfRange(b, q + 4, q + 4 + ((b[q + 2] & 255) << 8 | b[q + 3] & 255));
            return null;
        }
    }

    static final class Out extends ByteArrayOutputStream {
        int tlvs;

        Out u8(int v) { write(v); return this; }
        Out u16(int v) { return u8(v >> 8).u8(v); }
        Out u32(int v) { return u16(v >>> 16).u16(v); }
        Out le16(int v) { return u8(v).u8(v >> 8); }
        Out le32(int v) { return le16(v).le16(v >>> 16); }
        Out add(byte[] d) { write(d, 0, d.length); return this; }
        Out str8(String s) { return u8(s.length()).add(latin(s)); }
        Out tlv(int type, byte[] v) { tlvs++; return u16(type).u16(v.length).add(v); }
        /** This buffer's bytes wrapped as one TLV. */
        byte[] tlvOf(int type) { return new Out().tlv(type, toByteArray()).toByteArray(); }
        /** LE16 length with the NUL, cp1251 text, NUL. */
        Out lnts(String s) { byte[] t = s.getBytes(CP1251); return le16(t.length + 1).add(t).u8(0); }
    }
}
