package unnamed;

/**
 * One map tile: layer kind, zoom and the tile column/row. Equal requests name the same tile, so
 * a request serves as a cache key and as an entry of the loader queue (slot 1282).
 */
public final class ImageRequest {
    public final int id;
    public final int variant;
    public final int width;
    public final int height;
    /** Queue priority: 1 base tiles, 2 overlay tiles, 3 last (Constants.enqueueStream). */
    public int priority;

    public ImageRequest(int kind, int zoom, int x, int y) {
        id = kind;
        variant = zoom;
        width = x;
        height = y;
        priority = kind == 3 ? 2 : 1;
    }

    /** The request target of the tile: /kind/zoom/x/y. */
    public final String getUrl() {
        return SplashCanvas.releaseStringBuffer(SplashCanvas.acquireStringBuffer()
                .append('/').append(id).append('/').append(variant)
                .append('/').append(width).append('/').append(height));
    }

    public final boolean equals(Object o) {
        if (!(o instanceof ImageRequest)) return false;
        ImageRequest r = (ImageRequest) o;
        return r.id == id && r.variant == variant && r.width == width && r.height == height;
    }

    public final int hashCode() {
        return ((id * 31 + variant) * 65599 + width) * 65599 + height;
    }
}
