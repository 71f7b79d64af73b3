// Stands in for the program's web servers: the map tile server (raw HTTP/1.1 over a kept-open
// socket, ImageCache.fetchImage), the HTTP GET services of NetworkTask (zone list, place
// search, start-up map config, version check) and the web-mail API (Props.handle). This class is
// the HTTP/1.1 framing and the routing; the services are handler methods (MapService,
// MailService); a new service is one more route(...) line.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebServer {

    /** One parsed request: path, raw query, the query's values in order, lower-cased headers, body. */
    public static final class Request {
        public String method, protocol, target, path, query = "";
        public final List<String> values = new ArrayList<>();
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body = new byte[0];
    }

    public static final class Reply {
        final int status; final String type; final byte[] body;
        public Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler { Reply handle(Request r) throws Exception; }

    private final int port;
    /** The web-mail API (/mail); its field mrim links the MRIM stand-in for new-mail notices. */
    public MailService mail;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    private ServerSocket server;
    private Thread accepting;

    public WebServer(int port, File dataDir) {
        this.port = port;
        MapService maps = new MapService(dataDir);
        route("/tile", maps::tile);
        route("/zones", maps::zones);
        route("/config", maps::zones);
        route("/search", maps::search);
        route("/version", maps::version);
        mail = new MailService(dataDir);
        route("/mail", r -> mail.handle(r));
    }

    /** Serves every path equal to prefix or below prefix + "/". */
    public void route(String prefix, Handler h) { routes.put(prefix, h); }

    public void start() throws IOException {
        // Reuse the port at once although connections of a last run may still wait (TIME_WAIT).
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        accepting = daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    open.add(s);
                    daemon(() -> serve(s));
                }
            } catch (IOException closed) { }
        });
    }

    public void stop() {
        try { if (server != null) server.close(); } catch (IOException e) { }
        synchronized (open) {
            for (Socket s : open) try { s.close(); } catch (IOException e) { }
            open.clear();
        }
        // A socket closed while a thread waits in accept() is released when that thread returns.
        try { if (accepting != null) accepting.join(2000); } catch (InterruptedException e) { }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "WebServer");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Answers requests on one connection until the peer closes it or asks to close it. */
    private void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            Request r;
            while ((r = read(in)) != null) {
                Reply reply;
                try {
                    Handler h = find(r.path);
                    reply = h == null ? Reply.text(404, "no such path: " + r.path) : h.handle(r);
                } catch (Exception e) {
                    reply = Reply.text(500, String.valueOf(e));
                }
                String conn = r.headers.getOrDefault("connection", "");
                boolean close = conn.equalsIgnoreCase("close")
                        || (r.protocol.equals("HTTP/1.0") && !conn.equalsIgnoreCase("keep-alive"));
                // Exactly one space after each colon: the tile reader takes the length 16 chars
                // after "content-length: ".
                String head = "HTTP/1.1 " + reply.status + " " + (reply.status == 200 ? "OK" : "Error") + "\r\n"
                        + "Content-Type: " + reply.type + "\r\n"
                        + "Content-Length: " + reply.body.length + "\r\n"
                        + (close ? "Connection: close\r\n" : "") + "\r\n";
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                out.write(reply.body);
                out.flush();
                if (close) break;
            }
        } catch (IOException e) {
        } finally {
            open.remove(s);
            try { s.close(); } catch (IOException e) { }
        }
    }

    private Handler find(String path) {
        for (Map.Entry<String, Handler> e : routes.entrySet())
            if (path.equals(e.getKey()) || path.startsWith(e.getKey() + "/")) return e.getValue();
        return null;
    }

    /** Reads one request (CRLF or LF line ends); null at end of stream. */
    private static Request read(InputStream in) throws IOException {
        String line;
        do { if ((line = line(in)) == null) return null; } while (line.isEmpty());
        String[] parts = line.split(" ");
        if (parts.length < 2) throw new IOException("bad request line: " + line);
        Request r = new Request();
        r.method = parts[0];
        r.protocol = parts.length > 2 ? parts[2] : "HTTP/1.0";
        r.target = parts[1];
        int q = r.target.indexOf('?');
        r.path = q < 0 ? r.target : r.target.substring(0, q);
        if (q >= 0) {
            r.query = r.target.substring(q + 1);
            for (String p : r.query.split("&"))
                if (!p.isEmpty()) r.values.add(p.substring(p.indexOf('=') + 1));
        }
        while ((line = line(in)) != null && !line.isEmpty()) {
            int c = line.indexOf(':');
            if (c > 0) r.headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
        }
        String cl = r.headers.get("content-length");
        if (cl != null) {
            r.body = new byte[Integer.parseInt(cl)];
            for (int n = 0, k; n < r.body.length; n += k)
                if ((k = in.read(r.body, n, r.body.length - n)) < 0) throw new IOException("short body");
        }
        return r;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public static void main(String[] a) throws Exception {
        new WebServer(18080, new File("stubs/data")).start();
        System.out.println("WebServer listening on 127.0.0.1:18080");
        Thread.currentThread().join();
    }
}
