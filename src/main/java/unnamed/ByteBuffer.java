/*
 * Keeps a growable byte array with a read window, where offset marks the first unread byte and
 * size counts the unread bytes. Appends always land at data[size], which is correct because
 * ensureCapacity first slides the unread bytes down to index 0. Readers advance offset and shrink
 * size. Methods encode little-endian and big-endian integers, several string layouts, and packets
 * with a 6-byte header whose bytes 4 and 5 hold the length. Arrays come from
 * SplashCanvas.allocateBuffer and go back through releaseBuffer, and most consuming methods
 * release the array once they are done with it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class ByteBuffer {
    /**
     * Index in data of the first unread byte. It is reset to 0 by every call to ensureCapacity, so
     * it is non-zero only between reads and the next write.
     */
    public int offset;
    /**
     * Number of unread bytes starting at offset, and also the write position once offset is 0.
     */
    public int size;
    /**
     * Starts as the shared SlotStore.bytes array, and every reset puts that same array back.
     */
    public byte[] data = SlotStore.bytes;

    public ByteBuffer() {
    }

    /**
     * Reads the whole connection body through its data input stream, then closes that stream.
     */
    public ByteBuffer(HttpConnection connection) throws IOException {
        this(connection.openDataInputStream());
    }

    public ByteBuffer(InputStream stream) {
        this(stream, 2048);
    }

    /**
     * Copies the stream in chunks of chunkSize bytes until read returns a negative count. A read
     * of 0 appends nothing, because appendBytes ignores counts of 0 or less. A Throwable stops the
     * copy and keeps the bytes already appended. The stream is closed in both cases.
     */
    public ByteBuffer(InputStream stream, int chunkSize) {
        this();
        try {
            byte[] chunk = SplashCanvas.allocateBuffer(chunkSize);
            int read;
            while ((read = stream.read(chunk)) >= 0) {
                appendBytes(chunk, 0, read);
            }
            SplashCanvas.releaseBuffer(chunk);
        } catch (Throwable th) {
            // a failing read just ends the copy
        }
        ArrayUtil.close(stream);
    }

    /**
     * Assembles a little-endian int, so bytes 01 02 03 04 give 0x04030201. The mask on each byte
     * stops sign extension from spilling into the higher bytes.
     */
    private final int getIntLowToHigh(int index) {
        byte[] bytes = this.data;
        return (bytes[index] & 255) | ((bytes[index + 1] & 255) << 8) | ((bytes[index + 2] & 255) << 16) | ((bytes[index + 3] & 255) << 24);
    }

    /**
     * Stores the value with its low byte first, the exact inverse of getIntLowToHigh.
     */
    private final void putIntLowToHigh(int value, int index) {
        byte[] bytes = this.data;
        bytes[index] = (byte) value;
        bytes[index + 1] = (byte) (value >> 8);
        bytes[index + 2] = (byte) (value >> 16);
        bytes[index + 3] = (byte) (value >> 24);
    }

    /**
     * Compacts the unread bytes to index 0, then asks SplashCanvas.acquireBuffer for a size-long
     * array. That array replaces data only when it is non-null. An empty buffer is cleared
     * instead.
     */
    public final ByteBuffer trim() {
        if (this.size == 0) {
            clear();
        } else if (this.size < this.data.length) {
            ensureCapacity(0);
            byte[] shrink = SplashCanvas.acquireBuffer(this.data, this.size);
            if (shrink != null) {
                this.data = shrink;
            }
        }
        return this;
    }

    /** Makes room for extra more bytes and moves the unread bytes to the start of the array. */
    public final void ensureCapacity(int extra) {
        // Example: with length 10, offset 4 and size 3, asking for 5 more gives 8, which fits, so
        // the 3 bytes move down to index 0 inside the same array. Asking for 8 more gives 11, so a
        // 43-byte array (3 + 8 + 32 slack) is allocated and the old one released.
        byte[] newBuffer;
        byte[] old = this.data;
        int used = this.size;
        boolean grow = old.length < used + extra;
        if (grow) {
            newBuffer = SplashCanvas.allocateBuffer(used + extra + 32);
        } else {
            newBuffer = old;
        }
        // Copying is needed either when the array changes or when the unread bytes do not yet
        // start at 0. System.arraycopy handles the overlapping copy inside one array correctly.
        if (grow || this.offset != 0) {
            if (used != 0) {
                System.arraycopy(old, this.offset, newBuffer, 0, used);
            }
            if (grow) {
                SplashCanvas.releaseBuffer(old);
                this.data = newBuffer;
            }
        }
        this.offset = 0;
    }

    /**
     * Returns the array to releaseBuffer and restores the empty state shared by the other
     * resetting methods.
     */
    public final ByteBuffer clear() {
        SplashCanvas.releaseBuffer(this.data);
        this.data = SlotStore.bytes;
        this.size = 0;
        this.offset = 0;
        return this;
    }

    public final ByteBuffer writeBytes(byte[] bytes) {
        if (bytes != null) {
            appendBytes(bytes, 0, bytes.length);
        }
        return this;
    }

    /**
     * Growing first also sets offset to 0, which is why the copy can target index size directly.
     */
    public final ByteBuffer appendBytes(byte[] bytes, int from, int count) {
        if (count > 0) {
            ensureCapacity(count);
            System.arraycopy(bytes, from, this.data, this.size, count);
            this.size += count;
        }
        return this;
    }

    /**
     * Takes bytes as the storage without copying it, and releases the previous array.
     */
    public final ByteBuffer wrap(byte[] bytes) {
        SplashCanvas.releaseBuffer(this.data);
        this.data = bytes;
        this.size = bytes.length;
        this.offset = 0;
        return this;
    }

    /**
     * Consumes count bytes; the rest is compacted and trimmed, or the array is released once nothing
     * is left.
     */
    public final byte[] readBytes(byte[] dest, int destOffset, int count) {
        // The caller must ensure count does not exceed size. When bytes remain, trim compacts them
        // to index 0 and may shrink the array, so every partial read costs a copy.
        System.arraycopy(this.data, this.offset, dest, destOffset, count);
        this.size -= count;
        if (this.size == 0) {
            SplashCanvas.releaseBuffer(this.data);
            this.data = SlotStore.bytes;
            this.offset = 0;
        } else {
            this.offset += count;
            trim();
        }
        return dest;
    }

    /**
     * Example: 0x0000000100000002 is written as 02 00 00 00 01 00 00 00, low half first.
     */
    public final ByteBuffer writeLong(long value) {
        ensureCapacity(8);
        putIntLowToHigh((int) value, this.size);
        putIntLowToHigh((int) (value >> 32), this.size + 4);
        this.size += 8;
        return this;
    }

    public final long readLong() {
        // The low half is masked to unsigned so that a low int of -1 adds 0xffffffff and does not
        // subtract 1. Adding then works like OR, because the shifted high half has no bits in the
        // low 32.
        long value = (getIntLowToHigh(this.offset) & 0xffffffffL) + ((long) getIntLowToHigh(this.offset + 4) << 32);
        this.offset += 8;
        this.size -= 8;
        return value;
    }

    public final ByteBuffer writeInt(int i) {
        ensureCapacity(4);
        putIntLowToHigh(i, this.size);
        this.size += 4;
        return this;
    }

    /**
     * A non-zero flag selects UTF-16LE and zero selects one byte per char.
     */
    public final ByteBuffer writeString(String str, int i) {
        if (i != 0) {
            return writeUtf16Le(str);
        }
        return writeAscii(str);
    }

    /** Writes a little-endian int length followed by one byte per char. */
    public final ByteBuffer writeAscii(String str) {
        int length = str.length();
        if (length > 0) {
            // Reserving length + 4 bytes up front means the writeInt below and the per-char stores
            // never need to grow the array again. Example: "Hi" becomes 02 00 00 00 48 69, and
            // each char keeps only its low 8 bits.
            ensureCapacity(length + 4);
            writeInt(length);
            for (int i = 0; i < length; i++) {
                this.data[this.size++] = (byte) str.charAt(i);
            }
            return this;
        }
        return writeInt(0);
    }

    /** Writes a little-endian int byte count followed by the chars as little-endian pairs. */
    public final ByteBuffer writeUtf16Le(String str) {
        int length = str.length();
        if (length > 0) {
            // The prefix counts bytes, not chars, so "Hi" becomes 04 00 00 00 48 00 69 00.
            int byteCount = length << 1;
            ensureCapacity(byteCount + 4);
            writeInt(byteCount);
            for (int i = 0; i < length; i++) {
                char c = str.charAt(i);
                this.data[this.size++] = (byte) c;
                this.data[this.size++] = (byte) (c >> 8);
            }
            return this;
        }
        return writeInt(0);
    }

    public final ByteBuffer writeEncodedChar(int i) {
        return writeBytes(SlotStore.getBytes(i));
    }

    /** Writes the text of string id (low 16 bits), then the high 16 bits as a byte when set. */
    public final ByteBuffer writeStringOf(int i) {
        // Example: 0x00030005 writes the text of string 5, then a single byte 3. A value of 0 in
        // the high half writes no extra byte.
        writeAsciiNoLength(SlotStore.getString(i & 0xffff));
        int high = i >>> 16;
        if (high != 0) {
            writeByte(high);
        }
        return this;
    }

    /**
     * No length prefix is written, and a null or empty string writes nothing. Each char is cut to
     * its low byte.
     */
    public final ByteBuffer writeAsciiNoLength(String str) {
        if (str != null) {
            int length = str.length();
            if (length > 0) {
                ensureCapacity(length);
                byte[] bytes = this.data;
                for (int i = 0; i < length; i++) {
                    bytes[this.size++] = (byte) str.charAt(i);
                }
                return this;
            }
            return this;
        }
        return this;
    }

    /**
     * Decodes the unread bytes with the platform default charset. The array is then handed to
     * releaseBuffer without resetting data, offset or size.
     */
    public final String asciiToString() {
        String str = new String(this.data, this.offset, this.size);
        SplashCanvas.releaseBuffer(this.data);
        return str;
    }

    /**
     * Masking with 63 lets callers pass unshifted bit groups, and the low 6 bits pick one of 64
     * entries from the SlotStore table.
     */
    private static char base64Char(int i) {
        return (char) SlotStore.getBytes(810)[i & 63];
    }

    /** Encodes the unread bytes as Base64 and empties the buffer. */
    public final String bytesToBase64() {
        // ensureCapacity(0) moves the unread bytes to index 0, so the loop can scan from i = 0 up
        // to size.
        StringBuffer sb = SplashCanvas.acquireStringBuffer();
        ensureCapacity(0);
        int i = 0;
        int length = this.size;
        boolean more = true;
        // Each round takes up to three bytes. The loop ends when a round finds no third byte.
        // Example: with 4 bytes, round one takes 3, round two takes 1 and emits two characters
        // plus "==". With exactly 3 bytes, the second round finds nothing and appends nothing.
        while (more) {
            int b0 = 0;
            int b1 = 0;
            int b2 = 0;
            int count = 0;
            if (i < length) {
                b0 = this.data[i++] & 255;
                count++;
            }
            if (i < length) {
                b1 = this.data[i++] & 255;
                count++;
            }
            if (i < length) {
                b2 = this.data[i++] & 255;
                count++;
            } else {
                more = false;
            }
            if (count > 0) {
                // Packs the bytes into 24 bits. For 4D 61 6E, the four 6-bit indexes are 19, 22, 5
                // and 46. A missing second or third byte becomes '=' instead of an index.
                int bits = (b0 << 16) | (b1 << 8) | b2;
                sb.append(base64Char(bits >> 18)).append(base64Char(bits >> 12)).append(count > 1 ? base64Char(bits >> 6) : '=').append(count > 2 ? base64Char(bits) : '=');
            }
        }
        SplashCanvas.releaseBuffer(this.data);
        this.data = SlotStore.bytes;
        this.size = 0;
        this.offset = 0;
        return SplashCanvas.releaseStringBuffer(sb);
    }

    public final ByteBuffer writeByte(int i) {
        ensureCapacity(1);
        this.data[this.size++] = (byte) i;
        return this;
    }

    public final ByteBuffer writeBoolean(boolean z) {
        return writeByte(z ? 1 : 0);
    }

    /**
     * Produces the same eight bytes as writeLong, low int first.
     */
    public final ByteBuffer writeLongAsInts(long value) {
        writeInt((int) value);
        return writeInt((int) (value >> 32));
    }

    /**
     * The caller must ensure count does not exceed the source's size. The source may be compacted,
     * trimmed or released by its readBytes before the bytes are appended here.
     */
    public final ByteBuffer writeFrom(ByteBuffer byteBuffer, int count) {
        // Consumes count bytes from the source buffer.
        byte[] chunk = SplashCanvas.allocateBuffer(count);
        byteBuffer.readBytes(chunk, 0, count);
        appendBytes(chunk, 0, count);
        SplashCanvas.releaseBuffer(chunk);
        return this;
    }

    public final ByteBuffer writeBuffer(ByteBuffer byteBuffer) {
        if (byteBuffer != null) {
            writeFrom(byteBuffer, byteBuffer.size);
        }
        return this;
    }

    /** Writes the other buffer's length as a big-endian short, then its bytes. */
    public final ByteBuffer writePrefixedBuffer(ByteBuffer byteBuffer) {
        if (byteBuffer != null) {
            writeShort(byteBuffer.size).writeFrom(byteBuffer, byteBuffer.size);
        }
        return this;
    }

    /**
     * Reads a little-endian int. Unlike skip, it leaves the array in place even when size reaches
     * 0.
     */
    public final int readInt() {
        int value = peekInt(0);
        this.offset += 4;
        this.size -= 4;
        return value;
    }

    /**
     * The array is released only when size lands exactly on 0.
     */
    public final ByteBuffer skip(int i) {
        this.offset += i;
        this.size -= i;
        if (this.size == 0) {
            this.offset = 0;
            SplashCanvas.releaseBuffer(this.data);
            this.data = SlotStore.bytes;
        }
        return this;
    }

    public final int peekInt(int i) {
        return getIntLowToHigh(this.offset + i);
    }

    /**
     * Reads relative to offset without consuming anything.
     */
    public final int peekByteUnsigned(int i) {
        return this.data[this.offset + i] & 255;
    }

    /**
     * A non-zero flag selects the coded-char reader and zero selects UTF-16LE.
     */
    public final String readString(int i) {
        if (i != 0) {
            return readCountedCodedChars();
        }
        return readUtf16LeString();
    }

    /**
     * The little-endian int prefix counts bytes, and each byte is mapped through ArrayUtil.toChar.
     */
    public final String readCountedCodedChars() {
        StringBuffer sb = SplashCanvas.acquireStringBuffer();
        for (int count = readInt(); count > 0; count--) {
            sb.append(ArrayUtil.toChar(readByteSigned()));
        }
        return SplashCanvas.releaseStringBuffer(sb);
    }

    public final String readLatin1String() {
        StringBuffer sb = SplashCanvas.acquireStringBuffer();
        for (int count = readInt(); count > 0; count--) {
            // Each unsigned byte 0..255 becomes the char with the same code.
            sb.append((char) readByteUnsigned());
        }
        return SplashCanvas.releaseStringBuffer(sb);
    }

    public final String readUtf16LeString() {
        StringBuffer sb = SplashCanvas.acquireStringBuffer();
        // The count is in bytes and drops by 2 per char, so an odd count still reads a full final
        // pair. Example: 41 00 gives 'A'. The sign-extended high byte loses its upper bits in the
        // char cast, so 00 FF gives 0xFF00.
        for (int count = readInt(); count > 0; count -= 2) {
            sb.append((char) (readByteUnsigned() | readByteSigned() << 8));
        }
        return SplashCanvas.releaseStringBuffer(sb);
    }

    public final String readRemainingUtf16Le() {
        StringBuffer sb = SplashCanvas.acquireStringBuffer();
        while (this.size > 0) {
            sb.append((char) (readByteUnsigned() | readByteSigned() << 8));
        }
        return SplashCanvas.releaseStringBuffer(sb);
    }

    /**
     * Returns an array of exactly size bytes, then resets the buffer to empty.
     */
    public final byte[] toByteArray() {
        byte[] bytes = this.data;
        int start = this.offset;
        int count = this.size;
        byte[] result = new byte[count];
        System.arraycopy(bytes, start, result, 0, this.size);
        SplashCanvas.releaseBuffer(this.data);
        this.data = SlotStore.bytes;
        this.size = 0;
        this.offset = 0;
        return result;
    }

    public final boolean readBoolean() {
        return readByteSigned() != 0;
    }

    public final long readLongLowToHigh() {
        // Java evaluates the left operand first, so the first int read becomes the low half.
        return readInt() & 0xffffffffL | (long) readInt() << 32;
    }

    /**
     * Returns -1 in place of any Throwable from the read, such as an index past the end of the
     * array.
     */
    public final int readRawByteUnsigned() {
        try {
            return readByteUnsigned();
        } catch (Throwable th) {
            return -1;
        }
    }

    /**
     * Precondition: size is greater than 0. Only the array bound itself is checked.
     */
    public final byte readByteSigned() {
        this.size--;
        return this.data[this.offset++];
    }

    public final int readByteUnsigned() {
        return readByteSigned() & 255;
    }

    /** Reads up to dest.length bytes; returns the count, or -1 when nothing is left. */
    public final int readInto(byte[] dest) {
        if (this.size == 0) {
            return -1;
        }
        // Reads like InputStream.read: it copies at most the space in dest and at most what is
        // left.
        int count = ArrayUtil.min(dest.length, this.size);
        readBytes(dest, 0, count);
        return count;
    }

    public final Image toImage() {
        try {
            // The finally releases the array whether or not decoding succeeds, and the fields are
            // left unchanged.
            return Image.createImage(this.data, this.offset, this.size);
        } finally {
            SplashCanvas.releaseBuffer(this.data);
        }
    }

    /** Takes one complete packet (marker 42, kind 1..5, big-endian length at 4) off the front, or null if incomplete. */
    public final ByteBuffer unwrap() {
        // With fewer than 6 bytes, nothing is validated. With 6 or more, a wrong marker or a kind
        // outside 1..5 throws. Example: size 20 with a big-endian length of 10 moves a 16-byte
        // packet into a new trimmed buffer and leaves 4 bytes here. Incomplete packets consume
        // nothing.
        int available = this.size;
        if (available >= 6) {
            if (peekByteUnsigned(0) != 42) {
                throw new RuntimeException();
            }
            int kind = peekByteUnsigned(1);
            if (kind < 1 || kind > 5) {
                throw new RuntimeException();
            }
            int length = peekShortUnsigned(4);
            if (length + 6 <= available) {
                return new ByteBuffer().writeFrom(this, length + 6).trim();
            }
        }
        return null;
    }

    /**
     * Big-endian, so bytes 01 2C read as 300.
     */
    public final int peekShortUnsigned(int i) {
        return ((this.data[this.offset + i] & 255) << 8) | (this.data[this.offset + i + 1] & 255);
    }

    /**
     * Little-endian counterpart that reads the two bytes at offset.
     */
    private int peekShortLowToHigh() {
        return ((this.data[this.offset + 1] & 255) << 8) | (this.data[this.offset] & 255);
    }

    public final int readShortHighToLow() {
        this.size -= 2;
        // The left-hand offset++ runs first, so the first byte becomes the high one.
        return ((this.data[this.offset++] & 255) << 8) | (this.data[this.offset++] & 255);
    }

    public final int readShortLowToHigh() {
        this.size -= 2;
        return (this.data[this.offset++] & 255) | ((this.data[this.offset++] & 255) << 8);
    }

    public final int readIntHighToLow() {
        int i = this.offset;
        // Big-endian, so 00 00 01 02 gives 258.
        int value = ((((this.data[i] & 255) << 8 | this.data[i + 1] & 255) << 8 | this.data[i + 2] & 255) << 8) | this.data[i + 3] & 255;
        this.offset += 4;
        this.size -= 4;
        return value;
    }

    /**
     * Reads the big-endian int at bytes 12..15 past offset without consuming them.
     */
    public final int peekRequestId() {
        int i = this.offset;
        return ((((this.data[i + 12] & 255) << 8 | this.data[i + 13] & 255) << 8 | this.data[i + 14] & 255) << 8) | this.data[i + 15] & 255;
    }

    /**
     * Writes the low 16 bits high byte first, the layout read by readShortHighToLow and
     * peekShortUnsigned.
     */
    public final ByteBuffer writeShort(int i) {
        ensureCapacity(2);
        this.data[this.size++] = (byte) (i >> 8);
        this.data[this.size++] = (byte) i;
        return this;
    }

    public final ByteBuffer writeShortLowToHigh(int i) {
        ensureCapacity(2);
        this.data[this.size++] = (byte) i;
        this.data[this.size++] = (byte) (i >> 8);
        return this;
    }

    public final ByteBuffer writeIntHighToLow(int i) {
        ensureCapacity(4);
        this.data[this.size++] = (byte) (i >> 24);
        this.data[this.size++] = (byte) (i >> 16);
        this.data[this.size++] = (byte) (i >> 8);
        this.data[this.size++] = (byte) i;
        return this;
    }

    public final ByteBuffer writeIntLowToHigh(int i) {
        ensureCapacity(4);
        this.data[this.size++] = (byte) i;
        this.data[this.size++] = (byte) (i >> 8);
        this.data[this.size++] = (byte) (i >> 16);
        this.data[this.size++] = (byte) (i >> 24);
        return this;
    }

    /**
     * A big-endian 2-byte char count follows, then the low byte of each char. Capacity is reserved
     * once for the whole record.
     */
    public final ByteBuffer writeCounted(String str) {
        int length = str.length();
        ensureCapacity(2 + length);
        writeShort(length);
        for (int i = 0; i < length; i++) {
            this.data[this.size++] = (byte) str.charAt(i);
        }
        return this;
    }

    /** Stores the length after the 6-byte header into bytes 4 and 5. */
    public final ByteBuffer setPacketLength() {
        // Compacting puts the packet start at index 0, so data[4] and data[5] are the header's
        // length bytes. Example: size 26 stores 20 as 00 14. Assumes size is at least 6.
        ensureCapacity(0);
        int length = this.size - 6;
        this.data[4] = (byte) (length >> 8);
        this.data[5] = (byte) length;
        return this;
    }

    public final String readByteCountedAscii() {
        // Offset is incremented before the String constructor reads it, so the length byte is
        // skipped. Size drops by the text plus that one byte, and the text is decoded with the
        // platform default charset.
        int length = this.data[this.offset] & 255;
        String str = new String(this.data, ++this.offset, length);
        this.offset += length;
        this.size -= length + 1;
        return str;
    }

    public final String modifiedUtfToString() {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            // readUTF reads a big-endian 2-byte length and then modified UTF-8, stopping at that
            // length even though the stream covers the rest of the array. The same length is
            // peeked afterwards to consume those 2 + length bytes. Any failure becomes a
            // RuntimeException with no cause.
            byteArrayInputStream = new ByteArrayInputStream(this.data, this.offset, this.data.length - this.offset);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            String text = dataInputStream.readUTF();
            skip(2 + peekShortUnsigned(0));
            return text;
        } catch (Throwable th) {
            throw new RuntimeException();
        } finally {
            ArrayUtil.close(dataInputStream);
            ArrayUtil.close(byteArrayInputStream);
        }
    }

    /** Replaces the contents with the 16-byte digest of the unread bytes. */
    public final ByteBuffer digest() {
        // The digest covers the first size bytes, which sit at index 0 after compaction. offset is
        // already 0, so the 16-byte result replaces the contents.
        ensureCapacity(0);
        byte[] digest = Codec.digest(this.data, this.size);
        SplashCanvas.releaseBuffer(this.data);
        this.data = digest;
        this.size = 16;
        return this;
    }

    public final String readOptionalCountedAscii() {
        // The stored little-endian length includes a trailing terminator byte. Example: 04 00 'a'
        // 'b' 'c' 00 has length 3, the prefix is rewritten as 00 03, "abc" is read and the 00 is
        // dropped. A stored length of 0 or 1 skips three bytes and returns SlotStore string 901.
        int length = peekShortLowToHigh() - 1;
        if (length > 0) {
            // rewrite the length big-endian and without the terminator
            this.data[this.offset] = (byte) (length >> 8);
            this.data[this.offset + 1] = (byte) length;
            String str = readShortCountedCodedChars();
            readByteSigned();
            return str;
        }
        skip(3);
        return SlotStore.getString(901);
    }

    public final String readPrefixedModifiedUtf() {
        // Converts the little-endian prefix in place into the big-endian form that both decoders
        // below expect, which changes the buffer's bytes. Text that passes isUtf8At is decoded as
        // modified UTF-8, and anything else goes through the coded-char reader.
        int length = peekShortLowToHigh();
        this.data[this.offset] = (byte) (length >> 8);
        this.data[this.offset + 1] = (byte) length;
        if (isUtf8At(this.offset + 2, length)) {
            return modifiedUtfToString();
        }
        return readShortCountedCodedChars();
    }

    public final String readPrefixedTextNoTerminator() {
        int length = peekShortLowToHigh();
        this.data[this.offset] = (byte) (length >> 8);
        this.data[this.offset + 1] = (byte) length;
        // Decodes like readPrefixedModifiedUtf, then drops the last char.
        String str = isUtf8At(this.offset + 2, length) ? modifiedUtfToString() : readShortCountedCodedChars();
        return str.substring(0, str.length() - 1);
    }

    public final String readUtf16Be(int byteCount) {
        StringBuffer sb = SplashCanvas.acquireStringBuffer();
        // Reads byteCount / 2 big-endian chars, rounding up for an odd count. It is the reading
        // side of writeChars.
        for (int i = 0; i < byteCount; i += 2) {
            sb.append((char) readShortHighToLow());
        }
        return SplashCanvas.releaseStringBuffer(sb);
    }

    public final String readCodedChars(int count) {
        StringBuffer sb = SplashCanvas.acquireStringBuffer();
        for (int i = 0; i < count; i++) {
            sb.append(ArrayUtil.toChar(readByteSigned()));
        }
        return SplashCanvas.releaseStringBuffer(sb);
    }

    /**
     * Each char becomes exactly one byte via ArrayUtil.toByte, with no length prefix.
     */
    public final ByteBuffer writeEncodedChars(String str) {
        int length = str.length();
        for (int i = 0; i < length; i++) {
            writeByte(ArrayUtil.toByte(str.charAt(i)));
        }
        return this;
    }

    public final ByteBuffer writePair(int i, String str) {
        int length = str.length();
        if (length > 0) {
            // Example: "ab" writes i as a big-endian short, then 05 00, 03 00, the two coded bytes
            // and 00. The inner length counts the chars plus the terminator, and the outer length
            // also counts the inner 2-byte length. This inner layout is the one
            // readOptionalCountedAscii reads. An empty string writes nothing.
            return writeShort(i).writeShortLowToHigh(length + 3).writeShortLowToHigh(length + 1).writeEncodedChars(str).writeByte(0);
        }
        return this;
    }

    public final ByteBuffer writeByteCountedString(String str) {
        int length = str.length();
        // The length is one byte, so only its low 8 bits survive, and each char is also cut to its
        // low byte.
        writeByte(length);
        for (int i = 0; i < length; i++) {
            writeByte(str.charAt(i));
        }
        return this;
    }

    public final ByteBuffer writeChars(String str) {
        int length = str.length();
        for (int i = 0; i < length; i++) {
            // Each char is written as a big-endian 2-byte value, with no count.
            writeShort(str.charAt(i));
        }
        return this;
    }

    public final ByteBuffer writeModifiedUtf(String str) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // writeUTF emits a big-endian 2-byte length and then modified UTF-8. It fails with an
            // exception when the encoded form exceeds 65535 bytes, which is rethrown here as a
            // RuntimeException.
            dataOutputStream.writeUTF(str);
            return writeBytes(byteArrayOutputStream.toByteArray());
        } catch (Throwable th) {
            throw new RuntimeException();
        } finally {
            ArrayUtil.close(dataOutputStream);
            ArrayUtil.close(byteArrayOutputStream);
        }
    }

    /** Like writeModifiedUtf, but without the two length bytes. */
    public final ByteBuffer writeModifiedUtfNoLength(String str) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(str);
            byte[] utf = byteArrayOutputStream.toByteArray();
            // Skips the 2-byte length that writeUTF put in front.
            return appendBytes(utf, 2, utf.length - 2);
        } catch (Throwable th) {
            throw new RuntimeException();
        } finally {
            ArrayUtil.close(dataOutputStream);
            ArrayUtil.close(byteArrayOutputStream);
        }
    }

    private final String readShortCountedCodedChars() {
        // Reads a big-endian short char count, then that many coded chars.
        return readCodedChars(readShortHighToLow());
    }

    /** Tells whether the length bytes at index form UTF-8 multi-byte sequences without stray continuation bytes. */
    private final boolean isUtf8At(int index, int length) {
        if (length <= 0) {
            return false;
        }
        byte[] bytes = this.data;
        while (length > 0) {
            // Bytes below 0x80 pass through. A byte with the top bit set that matches no lead
            // pattern, such as a bare 10xxxxxx, fails the check.
            byte lead = bytes[index++];
            length--;
            int following;
            if ((lead & 0xe0) == 192) {
                following = 1;
            } else if ((lead & 0xf0) == 224) {
                following = 2;
            } else if ((lead & 0xf8) == 240) {
                following = 3;
            } else if ((lead & 0xfc) == 248) {
                following = 4;
            } else if ((lead & 0xfe) == 252) {
                following = 5;
            } else {
                following = 0;
            }
            if (following == 0) {
                if ((lead & 0x80) == 128) {
                    return false;
                }
                continue;
            }
            // Each following byte must exist and have the form 10xxxxxx. Example: C3 A9 passes,
            // while a truncated E2 82 runs out and fails. Pure ASCII also passes, by falling out
            // of the loop.
            for (int i = 0; i < following; i++) {
                if (length <= 0) {
                    return false;
                }
                if ((bytes[index++] & 0xc0) != 128) {
                    return false;
                }
                length--;
            }
            if (length == 0) {
                return true;
            }
        }
        return true;
    }

    /**
     * Copies the unread bytes into an independent buffer and leaves this one unchanged.
     */
    public final ByteBuffer copy() {
        return new ByteBuffer().appendBytes(this.data, this.offset, this.size);
    }

    /** Decodes the whole buffer as modified UTF-8; returns null when it is not valid. */
    public final String toModifiedUtfString() {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            // Compacting to index 0 with 2 spare bytes makes room to shift the contents up and
            // write the length in front. The finally releases the array in every case without
            // resetting the fields.
            ensureCapacity(2);
            byte[] bytes = this.data;
            int length = this.size;
            // shift the bytes up and put the big-endian length in front, as readUTF expects
            System.arraycopy(bytes, 0, bytes, 2, length);
            bytes[0] = (byte) (length >>> 8);
            bytes[1] = (byte) length;
            byteArrayInputStream = new ByteArrayInputStream(bytes);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            return dataInputStream.readUTF();
        } catch (Throwable th) {
            return null;
        } finally {
            ArrayUtil.close(dataInputStream);
            ArrayUtil.close(byteArrayInputStream);
            SplashCanvas.releaseBuffer(this.data);
        }
    }

    /**
     * Writes the decimal digits with no prefix, so -42 becomes '-' '4' '2'.
     */
    public final ByteBuffer writeDecimal(int i) {
        return writeAsciiNoLength(Integer.toString(i));
    }

    public final ByteBuffer writeDecimalLong(long value) {
        return writeAsciiNoLength(Long.toString(value));
    }

    /** Writes the non-zero bytes of i, lowest first, or '0' for zero. */
    public final ByteBuffer writeIntegerText(int i) {
        // Example: 0x6261 writes 61 then 62. The unsigned shift ends a negative value after four
        // bytes.
        if (i != 0) {
            for (; i != 0; i >>>= 8) {
                writeByte(i);
            }
            return this;
        }
        writeByte(48);
        return this;
    }

    public final String bytesToHex() {
        StringBuffer sb = SplashCanvas.acquireStringBuffer();
        int start = this.offset;
        int count = this.size;
        for (int k = 0; k < count; k++) {
            int value = this.data[start + k] & 255;
            int high = value >> 4;
            int low = value & 15;
            // Adding 87 to values 10..15 yields 'a'..'f', so 0xAF becomes "af". The buffer is
            // cleared afterwards.
            sb.append(high < 10 ? (char) (high + 48) : (char) (high + 87)).append(low < 10 ? (char) (low + 48) : (char) (low + 87));
        }
        clear();
        return SplashCanvas.releaseStringBuffer(sb);
    }
}
