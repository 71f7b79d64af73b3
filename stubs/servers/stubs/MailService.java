// Stands in for the web-mail API of the MRIM accounts (the program's Props.handle, NetworkTask mode
// 5): GET /mail/<method>?client=..&version=..&data=<URL-encoded JSON array of the arguments>, the
// account as HTTP Basic authorization (the address and password of mrim-users.txt). The reply is
// UTF-8 JSON [status, message, result], status 200 on success. Methods:
//   folders                   -> {folders: [{name, total, id, unread}], address}
//   list [folder, first]      -> the folder's fields and messages: a page of its mails, newest first
//   read [[{id, mode}]]       -> {attachments: [{id, name, size, type, part, encoding}], text} of
//                                the first id; every listed mail is marked read (mode 0, a read,
//                                and 1) or unread (2)
//   send [to, subject, text]  -> {}: into the sender's Sent folder and the Inbox of each recipient
//                                who has a mailbox here, with the MRIM new-mail notice when an
//                                MrimServer is linked (field mrim)
// Mailboxes: mail.txt (changes are kept in memory); folders 0..4 as in FOLDERS.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MailService {
    static final String[] FOLDERS = {"Входящие", "Корзина", "Отправленные", "Черновики", "Спам"};
    static final int PAGE = 10;

    public static final class Mail {
        int id, folder;
        public boolean unread;
        long date;
        List<String[]> from, to, files = new ArrayList<String[]>();
        public String subject, text;
    }

    /** Gets the new-mail notice of a recipient who is logged in; may be null. */
    public MrimServer mrim;
    final Map<String, String[]> users = new HashMap<String, String[]>();   // address -> {password, nick}
    final List<Mail> mails = new ArrayList<Mail>();
    final Map<Mail, String> owners = new HashMap<Mail, String>();
    int nextId = 1;

    public MailService(File dataDir) {
        try {
            for (String[] p : lines(new File(dataDir, "mrim-users.txt")))
                if (p[0].equals("user")) users.put(p[1].toLowerCase(), new String[]{p[2], p[3]});
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            for (String[] p : lines(new File(dataDir, "mail.txt"))) {
                Mail m = add(p[1].toLowerCase(), folder(p[2]), p[3].equals("1"), date.parse(p[4]).getTime() / 1000,
                        addresses(p[5]), addresses(p[6]), p[7], p[9].replace("\\n", "\n"));
                for (String f : p[8].split(";"))
                    if (!f.isEmpty()) m.files.add(new String[]{f.substring(0, f.indexOf(':')), f.substring(f.indexOf(':') + 1)});
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static List<String[]> lines(File f) throws Exception {
        List<String[]> out = new ArrayList<String[]>();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; )
            if (!line.trim().isEmpty() && !line.startsWith("#")) out.add(line.trim().split("\\|", -1));
        r.close();
        return out;
    }

    static int folder(String name) {
        for (int i = 0; i < FOLDERS.length; i++) if (FOLDERS[i].equals(name)) return i;
        throw new IllegalArgumentException("no folder " + name);
    }

    /** "Name <address>, address, ..." as {address, name} pairs. */
    List<String[]> addresses(String list) {
        List<String[]> out = new ArrayList<String[]>();
        for (String a : list.split(",")) {
            a = a.trim();
            int lt = a.indexOf('<');
            String address = (lt < 0 ? a : a.substring(lt + 1, a.indexOf('>', lt))).trim().toLowerCase();
            String name = lt > 0 ? a.substring(0, lt).trim() : users.containsKey(address) ? users.get(address)[1] : address;
            if (!address.isEmpty()) out.add(new String[]{address, name});
        }
        return out;
    }

    synchronized Mail add(String owner, int folder, boolean unread, long date, List<String[]> from, List<String[]> to,
            String subject, String text) {
        Mail m = new Mail();
        m.id = nextId++;
        m.folder = folder;
        m.unread = unread;
        m.date = date;
        m.from = from;
        m.to = to;
        m.subject = subject;
        m.text = text;
        mails.add(m);
        owners.put(m, owner);
        return m;
    }

    /** The mails of a folder of a user, newest first. */
    public synchronized List<Mail> folderOf(String user, int folder) {
        List<Mail> out = new ArrayList<Mail>();
        for (int i = mails.size() - 1; i >= 0; i--) {
            Mail m = mails.get(i);
            if (m.folder == folder && owners.get(m).equals(user)) out.add(m);
        }
        out.sort((a, b) -> Long.compare(b.date, a.date));
        return out;
    }

    public synchronized WebServer.Reply handle(WebServer.Request r) throws Exception {
        String user = account(r.headers.get("authorization"));
        if (user == null) return WebServer.Reply.text(401, "wrong login or password");
        String data = "[]";
        for (String p : r.query.split("&"))
            if (p.startsWith("data=")) data = URLDecoder.decode(p.substring(5), "UTF-8");
        List<?> args = (List<?>) new Json(data).value();
        String method = r.path.substring(r.path.lastIndexOf('/') + 1);
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (method.equals("folders")) {
            List<Object> list = new ArrayList<Object>();
            for (int f = 0; f < FOLDERS.length; f++) list.add(folderFields(user, f, new LinkedHashMap<String, Object>()));
            result.put("folders", list);
            result.put("address", user);
        } else if (method.equals("list")) {
            int f = ((Number) args.get(0)).intValue(), first = ((Number) args.get(1)).intValue();
            if (f < 0 || f >= FOLDERS.length) return reply(404, "no such folder", null);
            folderFields(user, f, result);
            List<Mail> all = folderOf(user, f);
            List<Object> page = new ArrayList<Object>();
            for (int i = first; i < all.size() && i < first + PAGE; i++) page.add(fields(all.get(i)));
            result.put("messages", page);
        } else if (method.equals("read")) {
            Mail shown = null;
            for (Object item : (List<?>) args.get(0)) {
                Mail m = find(user, String.valueOf(((Map<?, ?>) item).get("id")));
                if (m == null) return reply(404, "no such message", null);
                m.unread = ((Number) ((Map<?, ?>) item).get("mode")).intValue() == 2;
                if (shown == null) shown = m;
            }
            if (shown == null) return reply(400, "no message", null);
            List<Object> files = new ArrayList<Object>();
            for (int i = 0; i < shown.files.size(); i++) {
                String name = shown.files.get(i)[0];
                Map<String, Object> f = new LinkedHashMap<String, Object>();
                f.put("id", shown.id + "." + (i + 2));
                f.put("name", name);
                f.put("size", shown.files.get(i)[1]);
                f.put("type", type(name));
                f.put("part", String.valueOf(i + 2));
                f.put("encoding", "base64");
                files.add(f);
            }
            result.put("attachments", files);
            result.put("text", shown.text);
        } else if (method.equals("send")) {
            List<String[]> to = addresses(String.valueOf(args.get(0)));
            if (to.isEmpty()) return reply(400, "no recipient", null);
            String subject = String.valueOf(args.get(1)), text = String.valueOf(args.get(2));
            List<String[]> from = addresses(user);
            long now = System.currentTimeMillis() / 1000;
            add(user, folder(FOLDERS[2]), false, now, from, to, subject, text);
            for (String[] t : to) {
                if (!users.containsKey(t[0])) continue;
                add(t[0], folder(FOLDERS[0]), true, now, from, to, subject, text);
                if (mrim != null) mrim.notifyNewMail(t[0], from.get(0)[1], subject);
            }
        } else {
            return reply(404, "no such method: " + method, null);
        }
        return reply(200, "OK", result);
    }

    /** The address of the account of a Basic authorization header, or null. */
    String account(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        String user = colon < 0 ? "" : pair.substring(0, colon).toLowerCase();
        String[] known = users.get(user);
        return known != null && known[0].equals(pair.substring(colon + 1)) ? user : null;
    }

    Mail find(String user, String id) {
        for (Mail m : mails) if (String.valueOf(m.id).equals(id) && owners.get(m).equals(user)) return m;
        return null;
    }

    /** The unread mails of the user's Inbox, as the folder list counts them. */
    public synchronized int unread(String user) {
        return (Integer) folderFields(user, 0, new HashMap<String, Object>()).get("unread");
    }

    Map<String, Object> folderFields(String user, int f, Map<String, Object> into) {
        int unread = 0;
        List<Mail> all = folderOf(user, f);
        for (Mail m : all) if (m.unread) unread++;
        into.put("name", FOLDERS[f]);
        into.put("total", all.size());
        into.put("id", f);
        into.put("unread", unread);
        return into;
    }

    static Map<String, Object> fields(Mail m) {
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        long size = m.text.getBytes(StandardCharsets.UTF_8).length;
        for (String[] f : m.files) size += Long.parseLong(f[1]);
        o.put("id", String.valueOf(m.id));
        o.put("date", m.date);
        o.put("from", join(m.from, 0));
        o.put("fromNames", join(m.from, 1));
        o.put("to", join(m.to, 0));
        o.put("toNames", join(m.to, 1));
        o.put("size", (size + 1023) / 1024);
        o.put("unread", m.unread ? 1 : 0);
        o.put("attach", m.files.isEmpty() ? 0 : 1);
        o.put("subject", m.subject);
        return o;
    }

    static String join(List<String[]> pairs, int k) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : pairs) sb.append(sb.length() > 0 ? ", " : "").append(p[k]);
        return sb.toString();
    }

    static String type(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
    }

    static WebServer.Reply reply(int status, String message, Object result) {
        StringBuilder sb = new StringBuilder("[").append(status).append(',');
        Json.write(sb, message);
        sb.append(',');
        Json.write(sb, result);
        return new WebServer.Reply(200, "application/json; charset=utf-8", sb.append(']').toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The JSON the program sends (arrays, objects, strings, integers) and writes back. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            char c = s.charAt(i);
            if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                if (s.charAt(++i) == ']') { i++; return list; }
                do { list.add(value()); } while (s.charAt(i++) == ',');
                return list;
            }
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                if (s.charAt(++i) == '}') { i++; return map; }
                do {
                    String key = (String) value();
                    i = s.indexOf(':', i) + 1;
                    map.put(key, value());
                } while (s.charAt(i++) == ',');
                return map;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; ) {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                        else if (c == 'n') c = '\n';
                        else if (c == 'r') c = '\r';
                        else if (c == 't') c = '\t';
                    }
                    sb.append(c);
                }
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && "+-0123456789".indexOf(s.charAt(i)) >= 0) i++;
            return Long.parseLong(s.substring(start, i));
        }

        static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Number) {
                sb.append(v);
            } else if (v instanceof List) {
                sb.append('[');
                for (Object o : (List<?>) v) { if (sb.charAt(sb.length() - 1) != '[') sb.append(','); write(sb, o); }
                sb.append(']');
            } else if (v instanceof Map) {
                sb.append('{');
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else {
                sb.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            }
        }
    }
}
