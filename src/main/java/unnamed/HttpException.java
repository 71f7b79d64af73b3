package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

/**
 * Thrown when the tile server answers a tile request with a status other than 200. The class
 * also holds the socket helpers (a handle is Object[]{connection, in, out}) and the tile loader:
 * a memory cache of tiles, the request queue in slot 1282 (Constants.enqueueStream) worked off by
 * the loader thread (NetworkTask mode 8), and the tiles whose download failed in slot 1280.
 */
public final class HttpException extends Exception {
    private static LruCache tiles;
    private static Image placeholder;

    public HttpException() {
    }

    public static final Object[] open(String url, boolean timeouts) throws IOException {
        StreamConnection connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, timeouts);
        Object[] handle = new Object[]{connection, null, null};
        try {
            handle[1] = connection.openDataInputStream();
            handle[2] = connection.openDataOutputStream();
        } catch (IOException e) {
            close(handle);
            throw e;
        }
        return handle;
    }

    public static final int available(Object[] handle) throws IOException {
        return ((DataInputStream) handle[1]).available();
    }

    /** Reads up to len bytes; the end of the stream is an IOException. */
    public static final int read(Object[] handle, byte[] data, int offset, int len) throws IOException {
        int n = ((DataInputStream) handle[1]).read(data, offset, len);
        if (n < 0) throw new IOException();
        return n;
    }

    public static final void write(Object[] handle, byte[] data, int len) throws IOException {
        DataOutputStream out = (DataOutputStream) handle[2];
        out.write(data, 0, len);
        out.flush();
    }

    public static final void close(Object[] handle) {
        if (handle == null) return;
        try { if (handle[1] != null) ((DataInputStream) handle[1]).close(); } catch (Throwable t) {}
        try { if (handle[2] != null) ((DataOutputStream) handle[2]).close(); } catch (Throwable t) {}
        try { if (handle[0] != null) ((StreamConnection) handle[0]).close(); } catch (Throwable t) {}
    }

    /** Sets up the tile cache and queues once and starts the loader thread. */
    public static final synchronized void init() {
        if (tiles != null) return;
        // Room for two layers of every tile a view can show, so visible tiles are never evicted
        // by each other.
        tiles = new LruCache(2 * (SlotStore.getInt(1304) / 128 + 2) * (SlotStore.getInt(1305) / 128 + 2) + 8);
        if (SlotStore.getVector(1280) == null) SlotStore.setObject(1280, new Vector());
        if (SlotStore.getVector(1282) == null) SlotStore.setObject(1282, new Vector());
        // The size of the tile record stores, which storing a tile keeps under its limit.
        ImageCache.sumCacheSize();
        new NetworkTask(8);
    }

    /** The tile if it is in memory; otherwise the tile is queued for loading and null returned. */
    public static final Image getImage(ImageRequest r) {
        LruCache cache = tiles;
        if (cache == null) return null;
        Image image = (Image) cache.get(r);
        if (image == null && !SlotStore.getVector(1280).contains(r)) Constants.enqueueStream(r);
        return image;
    }

    public static final boolean isCached(ImageRequest r) {
        return tiles != null && tiles.containsKey(r);
    }

    /** The image kept for a tile that the server does not have; it is fully transparent. */
    public static final synchronized Image getPlaceholder() {
        if (placeholder == null) placeholder = Image.createRGBImage(new int[128 * 128], 128, 128, true);
        return placeholder;
    }

    /** Drops queued requests for tiles that are no longer on screen. */
    public static final void setVisible(Vector visible) {
        Vector queue;
        if ((queue = SlotStore.getVector(1282)) == null) return;
        synchronized (queue) {
            for (int i = queue.size() - 1; i >= 0; --i) {
                if (!visible.contains(queue.elementAt(i))) queue.removeElementAt(i);
            }
        }
    }

    /** Drops the overlay tiles from memory and forgets failed downloads, so both load again. */
    public static final void reset() {
        LruCache cache = tiles;
        if (cache != null) {
            Vector drop = new Vector();
            synchronized (cache) {
                Enumeration e = cache.keys();
                while (e.hasMoreElements()) {
                    ImageRequest r = (ImageRequest) e.nextElement();
                    if (r.kind == 3) drop.addElement(r);
                }
            }
            for (int i = drop.size() - 1; i >= 0; --i) cache.remove(drop.elementAt(i));
        }
        Vector failed;
        if ((failed = SlotStore.getVector(1280)) != null) {
            synchronized (failed) {
                failed.removeAllElements();
            }
        }
    }

    /** Loads args[0] (an ImageRequest): the record store first, then the tile server. */
    public static final void transfer(Object[] args) {
        ImageRequest r = (ImageRequest) args[0];
        Image image = ImageCache.readCachedImage(r);
        if (image == null) {
            try {
                image = ImageCache.fetchImage(r);
            } catch (HttpException e) {
                image = getPlaceholder();
            } catch (Throwable t) {
                Vector failed = SlotStore.getVector(1280);
                synchronized (failed) {
                    if (!failed.contains(r)) failed.addElement(r);
                }
                return;
            }
        }
        LruCache cache = tiles;
        if (cache != null) cache.put(r, image, 1);
        // Asks MapView.refresh for a redraw.
        SlotStore.setBool(1424, true);
    }

    /** The loader loop: works off the queue in slot 1282 until clear() removes it. */
    public static final void flush() {
        while (SlotStore.getVector(1282) != null) {
            ImageRequest r;
            if ((r = Constants.peekStream()) == null) {
                try { Thread.sleep(100L); } catch (Throwable t) {}
                continue;
            }
            transfer(new Object[]{r});
            Constants.removeStream(r);
        }
    }

    /**
     * Shutdown: ends the loader loop, drops queued work, the tiles in memory (a start in the same
     * VM sets them up again) and closes the tile connection.
     */
    public static final synchronized void clear() {
        tiles = null;
        SlotStore.clearSlot(1282);
        close((Object[]) SlotStore.getObject(1276));
        SlotStore.clearSlot(1276);
    }
}
