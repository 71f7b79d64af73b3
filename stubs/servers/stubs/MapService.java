// Stands in for the program's map web service: 128x128 PNG map tiles drawn from each requested
// tile's own coordinates (ImageCache.fetchImage, MapView.refresh), the traffic zone list
// (NetworkTask modes 10 and 12 -> MapController.loadZones), the place search (NetworkTask mode 9,
// MapController.searchPlaces -> loadPlaces -> LruCache.parseEntries) and the version check
// (NetworkTask mode 2 -> Constants.checkVersion). Data: zones.txt, places.txt, release.txt.
package stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class MapService {
    static final double R = 6378137, E = 0.081819190928;
    private final File dir;

    public MapService(File dataDir) { dir = dataDir; }

    // ---- coordinates: integer ellipsoidal Mercator metres, as the client keeps them

    /** Metres per pixel at zoom z; the client's equatorMetres(z) / equatorPixels(z). */
    static double mpp(int z) { return 40075016.0 / (256L << z); }

    static long x(double lon) { return Math.round(R * Math.toRadians(lon)); }

    static long y(double lat) {
        double f = Math.toRadians(Math.max(-89, Math.min(89, lat))), s = E * Math.sin(f);
        return Math.round(R * Math.log(Math.tan(Math.PI / 4 + f / 2) * Math.pow((1 - s) / (1 + s), E / 2)));
    }

    static double lon(double x) { return Math.toDegrees(x / R); }

    static double lat(double y) {
        double ts = Math.exp(-y / R), f = Math.PI / 2 - 2 * Math.atan(ts);
        for (int i = 0; i < 15; i++) {
            double s = E * Math.sin(f);
            f = Math.PI / 2 - 2 * Math.atan(ts * Math.pow((1 - s) / (1 + s), E / 2));
        }
        return Math.toDegrees(f);
    }

    // ---- data files: UTF-8, one record a line, fields split on '|', '#' starts a comment line

    List<String[]> rows(String name, int fields) throws IOException {
        List<String[]> out = new ArrayList<>();
        int n = 0;
        for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            n++;
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f.length < fields) throw new IOException(name + ":" + n + ": expected " + fields + " fields");
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            out.add(f);
        }
        return out;
    }

    /** A zone: name, Mercator box (left/right = X, bottom/top = Y, top north), level, trend. */
    static final class Zone {
        String name; long left, top, right, bottom; int level, trend;
    }

    /** zones.txt: name|south lat|west lon|north lat|east lon|level (-1 = no data)|trend (0, 1, 2). */
    List<Zone> zoneList() throws IOException {
        List<Zone> out = new ArrayList<>();
        for (String[] f : rows("zones.txt", 7)) {
            Zone z = new Zone();
            z.name = f[0];
            z.bottom = y(Double.parseDouble(f[1]));
            z.left = x(Double.parseDouble(f[2]));
            z.top = y(Double.parseDouble(f[3]));
            z.right = x(Double.parseDouble(f[4]));
            z.level = Integer.parseInt(f[5]);
            z.trend = Integer.parseInt(f[6]);
            out.add(z);
        }
        return out;
    }

    // ---- the zone list (modes 10 and 12)

    /**
     * One line per zone, LF-terminated, UTF-8: id|label|top|left|bottom|right|||||level|trend, the
     * 11 fields MapController.loadZones reads (fields 0, 6, 7, 8 are skipped by the client).
     */
    public WebServer.Reply zones(WebServer.Request r) throws IOException {
        StringBuilder b = new StringBuilder();
        int id = 0;
        for (Zone z : zoneList())
            b.append(id++).append('|').append(z.name).append('|').append(z.top).append('|').append(z.left)
             .append('|').append(z.bottom).append('|').append(z.right).append("||||")
             .append(z.level).append('|').append(z.trend).append('\n');
        return WebServer.Reply.text(200, b.toString());
    }

    // ---- place search (mode 9)

    /**
     * The query values are taken in order, whatever their names: the search text (URL-encoded,
     * UTF-8 or cp1251), then the view centre Y and X in metres, then the view width and height in
     * pixels (unused). Answers up to 20 places whose name holds every word of the text, nearest
     * first, one "name|Y|X|zoom" line each, LF only (LruCache.parseEntries).
     */
    public WebServer.Reply search(WebServer.Request r) throws IOException {
        if (r.values.size() < 3) return WebServer.Reply.text(400, "need text, y, x");
        String text = decode(r.values.get(0)).toLowerCase(Locale.ROOT).trim();
        final long cy = Long.parseLong(r.values.get(1)), cx = Long.parseLong(r.values.get(2));
        List<long[]> hits = new ArrayList<>();
        List<String[]> places = rows("places.txt", 4);
        for (int i = 0; i < places.size(); i++) {
            String name = places.get(i)[0].toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : text.split("\\s+")) all &= name.contains(w);
            if (!all) continue;
            long px = x(Double.parseDouble(places.get(i)[2])), py = y(Double.parseDouble(places.get(i)[1]));
            hits.add(new long[] {i, py, px});
        }
        hits.sort(Comparator.comparingDouble(h -> Math.hypot(h[1] - cy, h[2] - cx)));
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < hits.size() && k < 20; k++) {
            long[] h = hits.get(k);
            String[] p = places.get((int) h[0]);
            b.append(p[0]).append('|').append(h[1]).append('|').append(h[2]).append('|').append(Integer.parseInt(p[3])).append('\n');
        }
        return WebServer.Reply.text(200, b.toString());
    }

    /** Percent-decodes to bytes, then reads them as UTF-8, or as cp1251 when they are not UTF-8. */
    static String decode(String s) throws IOException {
        byte[] raw = URLDecoder.decode(s, "ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1);
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(raw)).toString();
        } catch (CharacterCodingException e) {
            return new String(raw, Charset.forName("windows-1251"));
        }
    }

    // ---- version check (mode 2)

    /** release.txt: "version=..." and "url=..." lines. Answers "version url" (Constants.checkVersion). */
    public WebServer.Reply version(WebServer.Request r) throws IOException {
        String version = null, url = null;
        for (String line : Files.readAllLines(new File(dir, "release.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("version=")) version = line.substring(8).trim();
            if (line.startsWith("url=")) url = line.substring(4).trim();
        }
        if (version == null || url == null) throw new IOException("release.txt needs version= and url=");
        return new WebServer.Reply(200, "text/plain", (version + " " + url).getBytes(StandardCharsets.US_ASCII));
    }

    // ---- tiles

    private static final Pattern INT = Pattern.compile("-?\\d+");

    /**
     * The first four integers after "/tile" are kind, zoom, x, y. Tile (z, x, y) covers pixels
     * [128x, 128x+128) x [128y, 128y+128) at zoom z, pixel = metres / mpp(z), y growing north, so
     * the image's top row is its north edge. Kind 1 is the base map (grid, coordinates, zone
     * outlines, places); kind 3 the translucent traffic layer (each zone filled in its level's
     * colour). Other kinds are the client's own fallback images and are not served.
     */
    public WebServer.Reply tile(WebServer.Request r) throws IOException {
        Matcher m = INT.matcher(r.path.substring(5) + "?" + r.query);
        long[] n = new long[4];
        for (int i = 0; i < 4; i++) {
            if (!m.find()) return WebServer.Reply.text(400, "need kind, zoom, x, y");
            n[i] = Long.parseLong(m.group());
        }
        int kind = (int) n[0], z = (int) n[1];
        long tx = n[2], ty = n[3];
        if ((kind != 1 && kind != 3) || z < 0 || z > 17) return WebServer.Reply.text(404, "no such tile");
        double mpp = mpp(z), west = 128 * tx * mpp, north = 128 * (ty + 1) * mpp;
        BufferedImage img = new BufferedImage(128, 128, kind == 1 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        List<Zone> zones = zoneList();
        if (kind == 1) {
            g.setColor(Color.getHSBColor(Math.floorMod(tx * 3 + ty * 5 + z * 7, 12) / 12f, 0.15f, 0.95f));
            g.fillRect(0, 0, 128, 128);
            g.setColor(new Color(0, 0, 0, 40));
            for (int k = 32; k < 128; k += 32) { g.drawLine(k, 0, k, 127); g.drawLine(0, k, 127, k); }
            g.setColor(Color.GRAY);
            g.drawRect(0, 0, 127, 127);
            g.setColor(new Color(0x00468C));
            g.setStroke(new BasicStroke(2));
            for (Zone zn : zones) g.draw(box(zn, west, north, mpp));
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
            for (String[] p : rows("places.txt", 4)) {
                int x = px(x(Double.parseDouble(p[2])), west, mpp), y = py(y(Double.parseDouble(p[1])), north, mpp);
                if (x < -64 || x > 192 || y < -8 || y > 136 || z < Integer.parseInt(p[3]) - 4) continue;
                g.setColor(Color.RED);
                g.fillOval(x - 3, y - 3, 7, 7);
                g.setColor(Color.BLACK);
                g.drawString(p[0].split(";")[0], x + 5, y + 4);
            }
            g.setColor(Color.DARK_GRAY);
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
            g.drawString("z" + z + " x" + tx + " y" + ty, 4, 14);
            g.drawString(String.format(Locale.ROOT, "%.3f %.3f", lat(north - 64 * mpp), lon(west + 64 * mpp)), 4, 124);
        } else {
            for (Zone zn : zones) {
                if (zn.level < 0) continue;
                Color c = zn.level <= 45 ? Color.GREEN : zn.level < 75 ? Color.ORANGE : Color.RED;
                g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 90));
                g.fill(box(zn, west, north, mpp));
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return new WebServer.Reply(200, "image/png", png.toByteArray());
    }

    /** A zone's box in the tile's pixels (clamped, so that zones far larger than a tile still draw). */
    private static Rectangle box(Zone zn, double west, double north, double mpp) {
        int x = px(zn.left, west, mpp), y = py(zn.top, north, mpp);
        return new Rectangle(x, y, px(zn.right, west, mpp) - x, py(zn.bottom, north, mpp) - y);
    }

    /** Pixel column in the tile of X metres. */
    private static int px(long x, double west, double mpp) { return (int) Math.max(-10000, Math.min(10000, (x - west) / mpp)); }

    private static int py(long y, double north, double mpp) { return (int) Math.max(-10000, Math.min(10000, (north - y) / mpp)); }
}
