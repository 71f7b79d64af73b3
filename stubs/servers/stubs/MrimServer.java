/*
 * Stands in for the MRIM servers that the program's MRIM session (unnamed.ContactList) talks to:
 * the redirector, which answers every connection with the "host:port" of the main server, and the
 * main server: login, contact list, presence, messages (online, offline, typing), contact and group
 * changes, authorization, user info and search, SMS and new-mail notices. Users, their groups and
 * contacts come from mrim-users.txt in the data directory; changes are kept in memory.
 * Packets: a 44-byte header of LE32 (0xDEADBEEF, version, seq, code, body length, 0 x 6), then the
 * body of LE32 numbers and LE32-counted strings (8-bit or UTF-16LE, per field).
 */
package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.*;

public class MrimServer {
    static final Charset LATIN = Charset.forName("ISO-8859-1"), WIDE = Charset.forName("UTF-16LE"),
            CP1251 = Charset.forName("windows-1251"), UTF8 = Charset.forName("UTF-8");
    static final int MAGIC = 0xDEADBEEF, VERSION = 0x10013, PING_SECONDS = 30;
    /** Keys of the user-info packet 4117: own nickname (text 374), unread mails (text 767). */
    static final String NICK_KEY = "MRIM.NICKNAME", MAIL_KEY = "MESSAGES.UNREAD";
    /** Offline-message header names (texts 1102, 753, 754). */
    static final String FROM_HEADER = "From", DATE_HEADER = "Date", FLAGS_HEADER = "X-MRIM-Flags";
    /** Fields of the user-info/search reply 4136, named as in the known-key list (slot 766). */
    static final String[] ANKETA = {"Username", "Domain", "Nickname", "FirstName", "LastName", "Sex", "Birthday", "Location",
            "mrim_status", "status_uri", "status_title", "status_desc"};
    /** UTF-16 fields of ANKETA; the others are 8-bit. The last four: the status as the asker sees it. */
    static final boolean[] ANKETA_WIDE = {false, false, true, true, true, false, false, true, false, false, true, true};

    final int redirectorPort, port;
    final File dataDir;
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Set<Conn> conns = new HashSet<Conn>();
    /** SMS accepted, "from|phone|text" each. */
    public final List<String> sentSms = Collections.synchronizedList(new ArrayList<String>());
    ServerSocket redirector, main;
    Thread redirecting, accepting;
    /** The web mailboxes; when set, the unread count (4117 at login, 4168) is taken from there. */
    public MailService mail;
    int nextMessageId = 1;
    long nextUidl = 1;

    static final class Group { int flags; String name; Group(int f, String n) { flags = f; name = n; } }

    static final class Contact {
        int flags, group, serverFlags;
        String address, nick, phones;
        Contact(int flags, int group, String address, String nick, String phones, int serverFlags) {
            this.flags = flags; this.group = group; this.address = address; this.nick = nick;
            this.phones = phones; this.serverFlags = serverFlags;
        }
    }

    static final class User {
        String address, password, nick;
        String[] anketa;
        int unread;
        final List<Group> groups = new ArrayList<Group>();          // index = group id; null = free
        final List<Contact> contacts = new ArrayList<Contact>();    // index + 20 = contact id
        final Set<String> authorized = new HashSet<String>();       // addresses this user authorized
        final Map<Long, byte[]> offline = new LinkedHashMap<Long, byte[]>();
        Conn conn;
        int status, features;
        String uri = "", title = "", desc = "", agent = "";

        Contact find(String address) {
            for (Contact c : contacts) if ((c.flags & 1) == 0 && c.address.equals(address)) return c;
            return null;
        }
    }

    public MrimServer(int redirectorPort, int port, File dataDir) {
        this.redirectorPort = redirectorPort;
        this.port = port;
        this.dataDir = dataDir;
    }

    public static void main(String[] a) throws Exception {
        new MrimServer(12042, 12043, new File("stubs/data")).start();
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        load(new File(dataDir, "mrim-users.txt"));
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        redirector = listen(lo, redirectorPort);
        main = listen(lo, port);
        redirecting = daemon(new Runnable() { public void run() { redirect(); } });
        accepting = daemon(new Runnable() { public void run() { accept(); } });
    }

    /** A listening socket that can be bound again at once after a stop (as the tests do). */
    static ServerSocket listen(InetAddress lo, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(lo, port), 50);
        return s;
    }

    /** Closes the ports and every connection; returns when the ports are free again. */
    public void stop() throws InterruptedException {
        close(redirector);
        close(main);
        synchronized (this) {
            for (Conn c : new ArrayList<Conn>(conns)) close(c.socket);
        }
        // A socket closed while a thread waits in accept() is released when that thread returns.
        redirecting.join(2000);
        accepting.join(2000);
    }

    /**
     * Pushes the new-mail notice 4168 to the user when logged in; without a linked mailbox it counts
     * one more unread mail. Not synchronized: MailService calls it under its own lock, and a login
     * asks MailService for the count under this one.
     */
    public void notifyNewMail(String user, String from, String subject) {
        User u = users.get(user.toLowerCase());
        if (u == null) return;
        if (mail == null) u.unread++;
        Conn c = u.conn;
        if (c != null) c.send(0, 4168, new Out().u32(unread(u)).cp(from).cp(subject)
                .u32((int) (System.currentTimeMillis() / 1000)).u32(0));
    }

    /** The user's unread mails: those of the Inbox of the linked mailbox, else the count of mrim-users.txt. */
    int unread(User u) {
        return mail != null ? mail.unread(u.address) : u.unread;
    }

    void load(File f) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), UTF8));
        User u = null;
        for (String line; (line = r.readLine()) != null; ) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            String[] p = line.split("\\|", -1);
            if (p[0].equals("user")) {
                u = new User();
                u.address = p[1].toLowerCase();
                u.password = p[2];
                u.nick = p[3];
                int at = u.address.indexOf('@');
                u.anketa = new String[]{u.address.substring(0, at), u.address.substring(at + 1), p[3], p[4], p[5], p[6], p[7], p[8]};
                u.unread = Integer.parseInt(p[9]);
                users.put(u.address, u);
            } else if (p[0].equals("group")) {
                u.groups.add(new Group(u.groups.size() << 24 | 2, p[1]));
            } else if (p[0].equals("contact")) {
                String address = p[2].toLowerCase();
                u.contacts.add(new Contact(address.indexOf('@') < 0 ? 0x100000 : 0, Integer.parseInt(p[1]), address, p[3], p[4], 0));
            }
        }
        r.close();
    }

    // ---- sockets

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void close(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException e) { }
    }

    void redirect() {
        while (true) {
            try {
                Socket s = redirector.accept();
                // The whole address in one write: the client keeps only the first bytes it gets.
                s.getOutputStream().write(("127.0.0.1:" + port).getBytes(LATIN));
                s.getOutputStream().flush();
                s.close();
            } catch (IOException e) {
                if (redirector.isClosed()) return;
            }
        }
    }

    void accept() {
        while (true) {
            try {
                final Conn c = new Conn(main.accept());
                synchronized (this) { conns.add(c); }
                daemon(c);
            } catch (IOException e) {
                if (main.isClosed()) return;
            }
        }
    }

    final class Conn implements Runnable {
        final Socket socket;
        final OutputStream out;
        User user;

        Conn(Socket s) throws IOException { socket = s; out = s.getOutputStream(); }

        synchronized void send(int seq, int code, Out body) {
            byte[] b = body == null ? new byte[0] : body.bytes();
            Out p = new Out().u32(MAGIC).u32(VERSION).u32(seq).u32(code).u32(b.length);
            for (int i = 0; i < 6; i++) p.u32(0);
            try {
                out.write(p.raw(b).bytes());
                out.flush();
            } catch (IOException e) {
                close(socket);
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                byte[] head = new byte[44];
                while (true) {
                    in.readFully(head);
                    In h = new In(head);
                    if (h.u32() != MAGIC) break;
                    h.u32();
                    int seq = h.u32(), code = h.u32(), length = h.u32();
                    if (length < 0 || length > 1 << 20) break;
                    byte[] body = new byte[length];
                    in.readFully(body);
                    synchronized (MrimServer.this) {
                        try {
                            if (!handle(this, seq, code, new In(body))) break;
                        } catch (RuntimeException e) {
                            System.err.println("mrim: bad packet " + code + ": " + e);
                        }
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                synchronized (MrimServer.this) { drop(this); }
            }
        }
    }

    void drop(Conn c) {
        close(c.socket);
        conns.remove(c);
        User u = c.user;
        if (u != null && u.conn == c) {
            u.conn = null;
            u.status = 0;
            broadcast(u);
        }
    }

    // ---- packets

    /** Handles one client packet; false closes the connection. */
    boolean handle(Conn c, int seq, int code, In in) {
        if (code == 4097) {                         // hello → hello ack with the ping interval
            c.send(seq, 4098, new Out().u32(PING_SECONDS));
            return true;
        }
        if (code == 4152) return login(c, seq, in);
        User u = c.user;
        if (u == null) return code != 4194;
        switch (code) {
            case 4102: break;                       // ping
            case 4194: return false;                // logout
            case 4104: message(u, c, seq, in); break;
            case 4113: break;                       // "message received": the sender already had 4114
            case 4121: add(u, c, seq, in); break;
            case 4123: modify(u, c, seq, in); break;
            case 4126: u.offline.remove((in.u32() & 0xFFFFFFFFL) | (long) in.u32() << 32); break;
            case 4128: authorize(u, in.a().toLowerCase()); break;
            case 4130: {                            // status change
                u.status = in.u32();
                u.uri = in.a(); u.title = in.w(); u.desc = in.w();
                u.features = in.more() ? in.u32() : 0;
                broadcast(u);
                break;
            }
            case 4137: search(u, c, seq, in); break;
            case 4153: {                            // SMS: 0, "+digits", text; ack 1 = sent
                in.u32();
                String phone = in.a(), text = in.w();
                boolean ok = phone.matches("\\+[0-9]{10,15}") && text.length() > 0;
                if (ok) sentSms.add(u.address + "|" + phone + "|" + text);
                c.send(seq, 4160, new Out().u32(ok ? 1 : 0x4000));
                break;
            }
        }
        return true;
    }

    boolean login(Conn c, int seq, In in) {
        User u = users.get(in.a().toLowerCase());
        if (u == null || !u.password.equals(in.a())) {
            c.send(seq, 4101, new Out().a("Invalid login"));
            return false;
        }
        int status = in.u32();
        String uri = "", title = "", desc = "", agent = "";
        int features = 0;
        try {
            uri = in.a(); title = in.w(); desc = in.w(); features = in.u32(); agent = in.a();
        } catch (RuntimeException e) { /* an older client stops after the status */ }
        if (u.conn != null && u.conn != c) {       // logged in elsewhere: that session is ended
            Conn old = u.conn;
            old.send(0, 4115, new Out().u32(0));
            u.conn = null;
            close(old.socket);
        }
        c.user = u;
        u.conn = c;
        u.status = status == 0 ? 1 : status;
        u.uri = uri; u.title = title; u.desc = desc; u.features = features; u.agent = agent;
        c.send(seq, 4100, null);
        c.send(0, 4117, new Out().a(NICK_KEY).w(u.nick).a(MAIL_KEY).w(String.valueOf(unread(u))));
        c.send(0, 4151, contactList(u));
        for (Map.Entry<Long, byte[]> m : u.offline.entrySet()) {
            long id = m.getKey();
            c.send(0, 4125, new Out().u32((int) id).u32((int) (id >>> 32)).lps(m.getValue()));
        }
        broadcast(u);
        return true;
    }

    /** CONTACT_LIST2: status 0, groups (a free id goes as a removed group), then every contact. */
    Out contactList(User u) {
        Out o = new Out().u32(0).u32(u.groups.size()).a("us").a("uussuussssus");
        for (Group g : u.groups) {
            if (g == null) o.u32(1).w("");
            else o.u32(g.flags).w(g.name);
        }
        for (Contact k : u.contacts) {
            User t = users.get(k.address);
            int st = t == null ? 0 : seenStatus(t, u);
            o.u32(k.flags).u32(k.group).a(k.address).w(k.nick).u32(k.serverFlags).u32(st).a(k.phones);
            if (st == 0) o.a("").w("").w("").u32(0).a("");
            else o.a(t.uri).w(t.title).w(t.desc).u32(t.features).a(t.agent);
        }
        return o;
    }

    /** The status of t as w sees it: hidden by t's invisible list, or by invisibility unless w is on t's visible list. */
    int seenStatus(User t, User w) {
        if (t.conn == null) return 0;
        Contact e = t.find(w.address);
        if (e != null && (e.flags & 4) != 0) return 0;
        if ((t.status & 0x80000000) != 0 && (e == null || (e.flags & 8) == 0)) return 0;
        return t.status;
    }

    Out presence(User t, int st) {
        return st == 0 ? new Out().u32(0).a("").w("").w("").a(t.address).u32(0).a("")
                : new Out().u32(st).a(t.uri).w(t.title).w(t.desc).a(t.address).u32(t.features).a(t.agent);
    }

    /** Sends t's status (4111) to every logged-in user who has t in the list. */
    void broadcast(User t) {
        for (User w : users.values()) {
            if (w != t && w.conn != null && w.find(t.address) != null) w.conn.send(0, 4111, presence(t, seenStatus(t, w)));
        }
    }

    /** 4104: flags, to, then text and rtf, passed on as they are. Typing (0x400) gets no 4114. */
    void message(User u, Conn c, int seq, In in) {
        int flags = in.u32();
        User t = users.get(in.a().toLowerCase());
        boolean typing = (flags & 0x400) != 0;
        if (t != null) deliver(u, t, flags, in.rest());
        if (!typing) c.send(seq, 4114, new Out().u32(t == null ? 0x8001 : 0));
    }

    /** Passes a message to t (4105), or keeps it for t's next login; typing and alarms are not kept. */
    void deliver(User from, User t, int flags, byte[] textAndRest) {
        Contact e = t.find(from.address);
        if (e != null && (e.flags & 0x10) != 0) return;              // t ignores the sender
        if (t.conn != null) {
            t.conn.send(0, 4105, new Out().u32(nextMessageId++).u32(flags).a(from.address).raw(textAndRest));
        } else if ((flags & 0x4400) == 0) {
            byte[] text = new In(textAndRest).lps();
            flags &= ~0x80;                                          // no rtf part is kept
            SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String head = FROM_HEADER + ": " + from.address + "\r\n" + DATE_HEADER + ": " + df.format(new Date())
                    + "\r\n" + FLAGS_HEADER + ": " + String.format("%08x", flags) + "\r\n\r\n";
            // UTF-16 text travels as base64; 8-bit text (flags 0x200000 or 8) as it is.
            byte[] body = (flags & 0x200008) == 0 ? Base64.getEncoder().encode(text) : text;
            t.offline.put(nextUidl++, new Out().raw(head.getBytes(LATIN)).raw(body).bytes());
        }
    }

    /** 4121: a group (flag 2: name in the nick field) or a contact, with an authorization request. Ack 4122: status, id. */
    void add(User u, Conn c, int seq, In in) {
        int flags = in.u32(), group = in.u32();
        String address = in.a().toLowerCase();
        String nick = in.w(), phones = in.a();
        byte[] authText = in.more() ? in.lps() : new byte[0];
        if ((flags & 2) != 0) {
            int id = u.groups.indexOf(null);
            if (id < 0) id = u.groups.size();
            if (id >= 20) { c.send(seq, 4122, new Out().u32(6).u32(0)); return; }
            if (id == u.groups.size()) u.groups.add(null);
            u.groups.set(id, new Group(flags, nick));
            c.send(seq, 4122, new Out().u32(0).u32(id));
            return;
        }
        boolean phone = (flags & 0x100000) != 0;
        User t = users.get(address);
        if (!phone && t == null) { c.send(seq, 4122, new Out().u32(3).u32(0)); return; }
        if (!phone && u.find(address) != null) { c.send(seq, 4122, new Out().u32(5).u32(0)); return; }
        boolean granted = phone || t.authorized.contains(u.address);
        u.contacts.add(new Contact(flags & ~0x10000, group, address, nick, phone ? phones : "", granted ? 0 : 1));
        c.send(seq, 4122, new Out().u32(0).u32(19 + u.contacts.size()));
        if (phone) return;
        // The client takes a new contact as not authorizing it until a 4129 comes.
        if (granted) c.send(0, 4129, new Out().a(address));
        if (!granted && authText.length > 0 && (flags & 0x10) == 0) {
            deliver(u, t, 8, new Out().lps(authText).u32(0).bytes());
        }
        int st = seenStatus(t, u);
        if (st != 0) c.send(0, 4111, presence(t, st));
    }

    /** 4123: id, flags (1 = remove), group, address, nick, phones. Ids under 20 with flag 2 are groups. Ack 4124: status. */
    void modify(User u, Conn c, int seq, In in) {
        int id = in.u32(), flags = in.u32(), group = in.u32();
        String address = in.a().toLowerCase();
        String nick = in.w(), phones = in.more() ? in.a() : "";
        int status = 1;
        if (id < 20 && (flags & 2) != 0) {
            Group g = id < u.groups.size() ? u.groups.get(id) : null;
            if (g != null && (flags & 1) == 0) {
                g.flags = flags;
                g.name = nick;
                status = 0;
            } else if (g != null && !hasContacts(u, id)) {
                // later groups move up one place, as the client does on the ack
                for (Group o : u.groups) if (o != null && o.flags >> 24 > g.flags >> 24) o.flags -= 1 << 24;
                u.groups.set(id, null);
                while (u.groups.size() > 0 && u.groups.get(u.groups.size() - 1) == null) u.groups.remove(u.groups.size() - 1);
                status = 0;
            }
        } else if (id >= 20 && id - 20 < u.contacts.size()) {
            Contact k = u.contacts.get(id - 20);
            if ((k.flags & 1) == 0 && k.address.equals(address)) {
                if ((flags & 1) != 0) {
                    k.flags |= 1;
                } else {
                    k.flags = flags & ~0x10000;
                    k.group = group;
                    k.nick = nick;
                    k.phones = phones;
                }
                status = 0;
                User t = users.get(address);                 // t's view of u may have changed
                if (t != null && t.conn != null && t.find(u.address) != null) t.conn.send(0, 4111, presence(u, seenStatus(u, t)));
            }
        }
        c.send(seq, 4124, new Out().u32(status));
    }

    static boolean hasContacts(User u, int group) {
        for (Contact k : u.contacts) if ((k.flags & 1) == 0 && k.group == group) return true;
        return false;
    }

    /** 4128: u lets x keep u in the list; x's entry for u loses its "not authorized" bit and x gets 4129. */
    void authorize(User u, String x) {
        u.authorized.add(x);
        User t = users.get(x);
        Contact e = t == null ? null : t.find(u.address);
        if (e != null && (e.serverFlags & 1) != 0) {
            e.serverFlags &= ~1;
            if (t.conn != null) t.conn.send(0, 4129, new Out().a(u.address));
        }
    }

    /** 4137: pairs of field id and value (2-4 UTF-16, others 8-bit). Reply 4136: status 1 with rows, or 0. */
    void search(User asker, Conn c, int seq, In in) {
        List<User> found = new ArrayList<User>();
        Map<Integer, String> q = new HashMap<Integer, String>();
        while (in.more()) {
            int field = in.u32();
            q.put(field, field >= 2 && field <= 4 ? in.w() : in.a());
        }
        for (User u : users.values()) if (matches(u, q)) found.add(u);
        Out o = new Out().u32(found.isEmpty() ? 0 : 1).u32(ANKETA.length).u32(found.size()).u32(50);
        for (String k : ANKETA) o.a(k);
        for (User u : found) {
            int st = seenStatus(u, asker);
            String[] status = st == 0 ? new String[] {"0", "", "", ""} : new String[] {String.valueOf(st), u.uri, u.title, u.desc};
            for (int i = 0; i < ANKETA.length; i++) {
                String v = i < 8 ? u.anketa[i] : status[i - 8];
                if (ANKETA_WIDE[i]) o.w(v);
                else o.a(v);
            }
        }
        c.send(seq, 4136, o);
    }

    /** Fields 0 user, 1 domain (exact), 2-4 nick, first and last name (prefix), 5 sex, 7/8 age from/to, 9 online, 13/14 birthday month/day; the others are ignored. */
    boolean matches(User u, Map<Integer, String> q) {
        for (Map.Entry<Integer, String> e : q.entrySet()) {
            int f = e.getKey();
            String v = e.getValue().toLowerCase();
            if (v.length() == 0) continue;
            if (f <= 1 || f == 5) {
                if (!u.anketa[f].equalsIgnoreCase(v)) return false;
            } else if (f <= 4) {
                if (!u.anketa[f].toLowerCase().startsWith(v)) return false;
            } else if (f == 7 || f == 8) {
                int age = age(u.anketa[6]), limit = Integer.parseInt(v.trim());
                if (age < 0 || (f == 7 ? age < limit : age > limit)) return false;
            } else if (f == 13 || f == 14) {
                if (Integer.parseInt(u.anketa[6].split("-")[f - 12]) != Integer.parseInt(v.trim())) return false;
            } else if (f == 9) {
                if (u.conn == null || (u.status & 0x80000000) != 0) return false;
            }
        }
        return true;
    }

    static int age(String birthday) {
        try {
            String[] p = birthday.split("-");
            Calendar now = Calendar.getInstance();
            int m = Integer.parseInt(p[1]), d = Integer.parseInt(p[2]);
            int age = now.get(Calendar.YEAR) - Integer.parseInt(p[0]);
            int nm = now.get(Calendar.MONTH) + 1;
            return nm < m || (nm == m && now.get(Calendar.DAY_OF_MONTH) < d) ? age - 1 : age;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ---- byte helpers: LE32 numbers, LE32-counted strings

    static final class In {
        final byte[] b;
        int p;
        In(byte[] b) { this.b = b; }
        boolean more() { return p < b.length; }
        int u32() {
            if (p + 4 > b.length) throw new IllegalArgumentException("short body");
            int v = (b[p] & 255) | (b[p + 1] & 255) << 8 | (b[p + 2] & 255) << 16 | (b[p + 3] & 255) << 24;
            p += 4;
            return v;
        }
        byte[] lps() {
            int n = u32();
            if (n < 0 || p + n > b.length) throw new IllegalArgumentException("bad string length " + n);
            p += n;
            return Arrays.copyOfRange(b, p - n, p);
        }
        String a() { return new String(lps(), LATIN); }
        String w() { return new String(lps(), WIDE); }
        byte[] rest() { return Arrays.copyOfRange(b, p, b.length); }
    }

    static final class Out {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        Out u32(int v) { o.write(v); o.write(v >> 8); o.write(v >> 16); o.write(v >> 24); return this; }
        Out raw(byte[] x) { o.write(x, 0, x.length); return this; }
        Out lps(byte[] x) { return u32(x.length).raw(x); }
        Out a(String s) { return lps(s.getBytes(LATIN)); }
        Out w(String s) { return lps(s.getBytes(WIDE)); }
        Out cp(String s) { return lps(s.getBytes(CP1251)); }
        byte[] bytes() { return o.toByteArray(); }
    }
}
