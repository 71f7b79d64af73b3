package unnamed;

import java.util.Vector;

/** Another name of SplashCanvas's pools and buffer helpers; one-line forwarders. */
public abstract class Buffers {
    public static final StringBuffer acquireStringBuffer() { return SplashCanvas.acquireStringBuffer(); }
    public static final StringBuffer obtain() { return SplashCanvas.acquireStringBuffer(); }
    public static final StringBuffer newBuffer() { return SplashCanvas.acquireStringBuffer(); }
    public static final String releaseStringBuffer(StringBuffer sb) { return SplashCanvas.releaseStringBuffer(sb); }
    public static final String toStringAndRelease(StringBuffer sb) { return SplashCanvas.releaseStringBuffer(sb); }
    public static final String finish(StringBuffer sb) { return SplashCanvas.releaseStringBuffer(sb); }
    public static final String release(StringBuffer sb) { return SplashCanvas.releaseStringBuffer(sb); }
    public static final Vector acquireVector() { return SplashCanvas.acquireVector(); }
    public static final Vector obtainVector() { return SplashCanvas.acquireVector(); }
    public static final Vector getVector() { return SplashCanvas.acquireVector(); }
    public static final void releaseVector(Vector v) { SplashCanvas.releaseVector(v); }
    public static final byte[] allocateBuffer(int size) { return SplashCanvas.allocateBuffer(size); }
    public static final void releaseBuffer(byte[] b) { SplashCanvas.releaseBuffer(b); }
    public static final ByteBuffer createMessage(ContactList cl, ContactEntry contact, String text, long time) { return SplashCanvas.buildMessage(cl, contact, text, time); }
    public static final void flush() { SplashCanvas.applyOps(); }
    public static final String normalize(String s) { return SplashCanvas.translateText(s); }
}
