package unnamed;

import java.util.Vector;

/** 
 * Represents one asynchronous stream with an incoming and an outgoing buffer.
 * The state is 1 before opening, 2 while open, 3 while closing, 0 when closed and -1 after an error.
 */
public final class AsyncStream {
    /** 
     * The buffer for incoming data: data read from the stream and not yet fetched
     * via {@link #read(ByteBuffer)}.
    */
    private ByteBuffer inBuffer;

    /**
     * The buffer for the data to be written out to the stream.
     */
    public final ByteBuffer outBuffer;

    /** handle of the open stream */
    private Object[] handle;

    /** The name of the stream to open; cleared once it is open. */
    private String target;

    /** State of the stream (see the class description). */
    public int state;

    /** 
     * If {@link #state} is -1, the error that occurred is stored here.
     */
    public Throwable error;

    /**
     * Creates a new stream for the specified stream name and adds it to the stream list.
     * @param target
     */
    public AsyncStream(String target) {
        // The stream is added to list 1241 only when that list exists, under the list's own lock.
        this.target = target;
        inBuffer = new ByteBuffer();
        outBuffer = new ByteBuffer();
        state = 1;
        Vector streams;
        if ((streams = Registry.getVector(1241)) != null) {
            synchronized (streams) {
                streams.addElement(this);
            }
        }
    }

    /** Returns the state of the stream, or throws the stored error. */
    public final int getState() {
        // The stored error is rethrown on every call once set.
        if (error != null) throw sneakyThrow(error);
        return state;
    }

    /**
     * Moves data from the incoming buffer of this stream to the end of the specified byte writer.
     * Throws the stored error if there is one.
     * @param out
     */
    public final void read(ByteBuffer out) {
        if (error != null) throw sneakyThrow(error);
        ByteBuffer buffer = inBuffer; int count = 0;
        // count is read before locking, so bytes appended meanwhile stay for the next call.
        // Advancing offset and shrinking count skips the consumed bytes without shifting the
        // buffer.
        if (0 < (count = buffer.size)) synchronized (buffer) { out.appendBytes(buffer.data, buffer.offset, count); buffer.offset += count; buffer.size -= count; buffer.trim(); }
    }

    /** 
     * One step of asynchronous read/write.
     * In state 2, data is read in and written out; in state 3, once more before the close.
     */
    public final void step() {
        switch (state) {
            case 1: // stream opening
                try {
                    // target is cleared only after a successful open.
                    handle = HttpException.open(new ByteBuffer().writeStringOf(795).writeAsciiNoLength(target).asciiToString(), Registry.getBool(112));
                    state = 2;
                    target = null;
                } catch (Throwable e) {
                    state = -1;
                    error = e;
                    // If open threw, handle may still be null when it is closed here.
                    HttpException.close(handle);
                }
                break;
            case 2: // routine read/write
                fill(); flush();
                break;
            case 3: // stream release
                fill(); flush();
                HttpException.close(handle);
                state = 0;
                break;
            // States 0 and -1 remove the stream from list 1241. Repeated calls do no harm because
            // removeElement ignores an absent element.
            default:
                Vector streams;
                if ((streams = Registry.getVector(1241)) != null) {
                    synchronized (streams) {
                        streams.removeElement(this);
                        streams.trimToSize();
                    }
                }
                break;
        }
    }

    /** Moves available data from the stream to the incoming buffer. */
    private final void fill() {
        // Any failure while reading moves the stream to state -1 and keeps the error for
        // getState() and read().
        try {
            if (state < 2) return;
            ByteBuffer buffer = inBuffer; Object[] stream = handle;
            int count = HttpException.available(stream);
            if (count > 0) {
                byte[] data = Buffers.allocateBuffer(count);
                int offset = 0;
                // Repeats until exactly count bytes have arrived. The read happens outside the
                // lock, so read(ByteBuffer) is not blocked meanwhile.
                do {
                    offset += HttpException.read(stream, data, offset, count - offset);
                } while (offset != count);
                synchronized(buffer) {
                    buffer.ensureCapacity(count);
                    System.arraycopy(data, 0, buffer.data, buffer.size, count);
                    buffer.size += count;
                    buffer.trim();
                }
                Buffers.releaseBuffer(data);
            }
        } catch (Throwable e) {
            state = -1;
            error = e;
            HttpException.close(handle);
        }
    }

    /** 
     * Moves data from the outgoing buffer to the stream.
     */
    private final void flush() {
        try {
            if (state < 2) return;
            ByteBuffer buffer = outBuffer; Object[] stream = handle;
            // The pending bytes are copied out under the lock and written outside it, so other
            // threads can keep appending to outBuffer during the write.
            int count; if (0 < (count = buffer.size)) {
                byte[] data = Buffers.allocateBuffer(count);
                synchronized (buffer) {
                    System.arraycopy(buffer.data, buffer.offset, data, 0, count);
                    buffer.offset += count;
                    buffer.size -= count;
                    buffer.trim();
                }
                HttpException.write(stream, data, count);
                Buffers.releaseBuffer(data);
            }
        } catch (Throwable e) {
            state = -1;
            error = e;
            HttpException.close(handle);
        }
    }

    /** Throws the given throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so checked throwables pass without
        // a throws clause. The method never returns; callers write "throw" only to satisfy the
        // compiler.
        throw (T) thrown;
    }
}
