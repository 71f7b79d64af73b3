package unnamed;

/**
 * One map tile: layer kind, zoom and the tile column/row. Equal requests name the same tile, so
 * a request serves as a cache key and as an entry of the loader queue (slot 1282).
 */
public final class ImageRequest {
    public final int kind;
    public final int zoom;
    public final int x;
    public final int y;
    /** Queue priority: 1 base tiles, 2 overlay tiles, 3 last (Constants.enqueueStream). */
    public int priority;

    public ImageRequest(int kind, int zoom, int x, int y) {
        this.kind = kind;
        this.zoom = zoom;
        this.x = x;
        this.y = y;
        priority = kind == 3 ? 2 : 1;
    }

    /** The request target of the tile: /kind/zoom/x/y. */
    public final String getUrl() {
        return SplashCanvas.releaseStringBuffer(SplashCanvas.acquireStringBuffer()
                .append('/').append(kind).append('/').append(zoom)
                .append('/').append(x).append('/').append(y));
    }

    public final boolean equals(Object o) {
        if (!(o instanceof ImageRequest)) return false;
        ImageRequest r = (ImageRequest) o;
        return r.kind == kind && r.zoom == zoom && r.x == x && r.y == y;
    }

    public final int hashCode() {
        return ((kind * 31 + zoom) * 65599 + x) * 65599 + y;
    }
}
