package cat.io;

import java.nio.ByteBuffer;

/***
 * A byte array data buffer. It automatically extends itself if there are many data input or reduce itself if many data
 * consumed.
 */
public class DataBuffer extends Buffer {
    /**
     * Live data occupies buffer[firstOffset, firstOffset + length). The consumed prefix stays in
     * the array until a compaction or resize.
     */
    private byte[] buffer = null;
    /**
     * Also the unit for growth and shrinking, so a zero size makes both steps zero.
     */
    private int initBufferSize = 1024;
    private int firstOffset = 0;
    private int length = 0;

    public DataBuffer() {
        buffer = new byte[initBufferSize];
    }

    /***
     * Create new buffer with init size.
     * 
     * @param size initial buffer size.
     */
    public DataBuffer(int size) {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        buffer = new byte[size];
        initBufferSize = size;
    }

    /***
     * Create new buffer and append all data.
     * 
     * @param data all initial data
     */
    public DataBuffer(byte[] data) {
        this(data, 0, data.length);
    }

    /***
     * Create new buffer and append data.
     * 
     * @param data initial data array.
     * @param offset offset position in the data.
     * @param len length of data to append.
     */
    public DataBuffer(byte[] data, int offset, int len) {
        // Sized exactly to len, so the initial append never grows the array.
        this(len);
        append(data, offset, len);
    }

    public final int capacity() {
        return buffer.length;
    }

    public final int length() {
        return length;
    }

    /***
     * Remove len byte data from beginning.
     * 
     * @param len remove length, must less or equal to the length of this buffer.
     */
    public final void remove(int len) {
        if (len < 0) {
            throw new IllegalArgumentException();
        }
        if (len > length) {
            throw new IndexOutOfBoundsException();
        }
        firstOffset += len;
        length -= len;
        checkFreeBuffer();
    }

    /***
     * Truncate len byte data from end.
     * 
     * @param len truncate length, must less or equal to the length of this buffer.
     */
    public final void truncate(int len) {
        if (len < 0) {
            throw new IllegalArgumentException();
        }
        if (len > length) {
            throw new IndexOutOfBoundsException();
        }
        length -= len;
        checkFreeBuffer();
    }

    /***
     * Free extra buffer.
     */
    public final void trimBuffer() {
        resize(length());
    }

    public final void clear() {
        length = 0;
        firstOffset = 0;
        checkFreeBuffer();
    }


    /***
     * Resize the buffer.
     * 
     * @param size new buffer size.
     */
    public final void resize(int size) {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        byte[] newBuffer = new byte[size];
        if (length > 0) {
            // Shrinking below the live length silently drops the trailing bytes.
            if (size < length) {
                length = size;
            }
            System.arraycopy(buffer, firstOffset, newBuffer, 0, length);
        }
        // A resize always compacts the data to index 0.
        firstOffset = 0;
        buffer = newBuffer;
    }

    private void migrateData() {
        if (firstOffset > 0) {
            if (length > 0) {
                System.arraycopy(buffer, firstOffset, buffer, 0, length);
            }
            firstOffset = 0;
        }
    }

    private void checkFreeBuffer() {
        // Shrink rule: with initBufferSize 1024 and length 100, newCap is 1224. The array shrinks
        // only when cap > 2448 and cap - 1224 >= 10240, i.e. when cap >= 11464.
        int newCap = length * 2 + initBufferSize;
        int cap = capacity();
        if (newCap * 2 < cap && (cap - newCap) >= initBufferSize * 10) {
            resize(newCap);
        }

        // Compacts once the consumed prefix exceeds twice the live data, e.g. length 10 and
        // firstOffset 21.
        if (firstOffset > length * 2) {
            migrateData();
        }
    }

    private void extendBuffer(int need) {
        if (need > 0) {
            // Example: capacity 1024 and need 100 give 1124 * 3 / 2 + max(200, 1024) = 1686 + 1024
            // = 2710.
            int newSize = (capacity() + need) * 3 / 2 + Math.max(need * 2, initBufferSize);
            resize(newSize);
        }
    }

    public void append(byte[] data, int offset, int len) {
        if (len < 0) {
            throw new IllegalArgumentException();
        }
        if (offset < 0 || offset + len > data.length) {
            throw new IndexOutOfBoundsException();
        }
        // need ignores firstOffset. When the tail past firstOffset is too short, set() compacts
        // the data to the front.
        int need = len - (capacity() - length);
        if (need > 0) {
            extendBuffer(need);
        }

        set(length, data, offset, len);
        length += len;
    }

    public void append(ByteBuffer bb) {
        int len = bb.remaining();
        int need = len - (capacity() - length);
        if (need > 0) {
            extendBuffer(need);
        }
        set(length, bb);
        length += len;
    }

    public void pop(byte[] buf, int offset, int len) {
        get(0, buf, offset, len);
        firstOffset += len;
        length -= len;
        checkFreeBuffer();
    }

    public void pop(ByteBuffer bb) {
        int len = bb.remaining();
        get(0, bb);
        firstOffset += len;
        length -= len;
        checkFreeBuffer();
    }

    public void set(int pos, byte[] data, int offset, int len) {
        if (len < 0) {
            throw new IllegalArgumentException();
        }
        // pos is relative to firstOffset and is bounded by capacity, not length. This is what lets
        // append write past the current data.
        if (pos < 0 || offset < 0 || pos + len > capacity() || offset + len > data.length) {
            throw new IndexOutOfBoundsException();
        }
        // After migrateData, firstOffset is 0, so any pos + len <= capacity() fits.
        int need = len - (capacity() - pos - firstOffset);
        if (need > 0) {
            migrateData();
        }
        System.arraycopy(data, offset, buffer, firstOffset + pos, len);
    }

    public void set(int pos, ByteBuffer bb) {
        int len = bb.remaining();

        if (pos < 0 || pos + len > capacity()) {
            throw new IndexOutOfBoundsException();
        }
        int need = len - (capacity() - pos - firstOffset);
        if (need > 0) {
            migrateData();
        }
        bb.get(buffer, firstOffset + pos, len);
    }

    public void get(int pos, byte[] buf, int offset, int len) {
        if (len < 0) {
            throw new IllegalArgumentException();
        }
        if (pos < 0 || offset < 0 || (offset + len > buf.length) || pos + len > length) {
            throw new IndexOutOfBoundsException();
        }
        System.arraycopy(buffer, firstOffset + pos, buf, offset, len);
    }

    public void get(int pos, ByteBuffer bb) {
        if (pos < 0 || bb.remaining() + pos > length) {
            throw new IndexOutOfBoundsException();
        }
        // Always copies exactly bb.remaining() bytes, so bb must not want more than length - pos.
        bb.put(buffer, firstOffset + pos, bb.remaining());
    }
}
