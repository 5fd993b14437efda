/*
 * Stores a byte queue as a linked list of byte-array blocks, so growth adds a new block instead of
 * copying existing data. The stored bytes start firstOffset bytes into the first block and run on
 * for length bytes across the blocks in order; positions passed to set and get count from that
 * start. append grows the tail through extendBuffer and writes with set before raising length. pop
 * and remove advance firstOffset, and every shrinking operation then calls checkFreeBuffer to drop
 * blocks that are wholly consumed at the front or wholly unused at the back.
 */
package cat.io;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class LinkedBuffer extends Buffer {
    private static final int MIN_BUFFER_SIZE = 1024;

    /**
     * Blocks in logical order; it holds only byte[] elements, hence the casts on every read.
     */
    private LinkedList bfs = new LinkedList();
    private int minBufferSize = MIN_BUFFER_SIZE;
    /**
     * Sum of all block lengths, including the consumed front of the first block; capacity()
     * subtracts firstOffset from it.
     */
    private int capacity = 0;
    /**
     * Start of the data inside the first block; checkFreeBuffer drops that block once this reaches
     * its length.
     */
    private int firstOffset = 0;
    private int length = 0;


    public LinkedBuffer() {
    }

    /**
     * Rejects zero or negative sizes; the value is only a lower bound, since extendBuffer may
     * allocate larger blocks.
     */
    public LinkedBuffer(int buffersize) {
        if (buffersize <= 0) {
            throw new IllegalArgumentException();
        }
        this.minBufferSize = buffersize;
    }

    /**
     * Space from the data start to the end of the last block, so capacity() minus length is the
     * free tail.
     */
    public final int capacity() {
        return capacity - firstOffset;
    }

    public final int length() {
        return length;
    }

    /**
     * Reuses the first block from its start; checkFreeBuffer then drops trailing blocks, e.g. with
     * blocks of 1024 and 6000, free 7024 exceeds 6000 so that block goes, then free 1024 does not
     * exceed 1024 and one block stays.
     */
    public final void clear() {
        length = 0;
        firstOffset = 0;
        checkFreeBuffer();
    }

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

    /**
     * Only shortens the count; no bytes move, and freed tail blocks are released by
     * checkFreeBuffer.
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

    /**
     * Replaces every block with the single array from getAll and resets firstOffset, so capacity
     * becomes that array's length.
     */
    public final void trimBuffer() {
        byte[] bf = getAll();
        bfs.clear();
        bfs.add(bf);
        capacity = bf.length;
        firstOffset = 0;
    }

    private void checkFreeBuffer() {
        byte[] bf;

        // Drops front blocks the data start has passed entirely, e.g. with blocks of 1024 and 1024
        // and firstOffset 1500, the first goes and firstOffset becomes 476.
        if (bfs.size() > 0) {
            bf = (byte[]) bfs.getFirst();
            while (firstOffset >= bf.length) {
                bfs.removeFirst();
                firstOffset -= bf.length;
                capacity -= bf.length;
                if (bfs.size() == 0) {
                    break;
                }
                bf = (byte[]) bfs.getFirst();
            }
        }

        // Drops back blocks lying wholly in the free tail; a block exactly equal to the free space
        // stays.
        if (bfs.size() > 0) {
            int free = capacity() - length;
            bf = (byte[]) bfs.getLast();
            while (free > bf.length) {
                bfs.removeLast();
                free -= bf.length;
                capacity -= bf.length;
                if (bfs.size() == 0) {
                    break;
                }
                bf = (byte[]) bfs.getLast();
            }
        }
    }

    /**
     * Adds one block of at least twice the shortfall, e.g. on an empty default buffer, appending
     * 100 bytes gives need 100 and a 1024-byte block, while 3000 bytes gives a 6000-byte block.
     */
    private void extendBuffer(int need) {
        if (need > 0) {
            byte[] bf = new byte[Math.max(need * 2, minBufferSize)];
            bfs.add(bf);
            capacity += bf.length;
        }
    }

    public void append(byte[] data, int offset, int len) {

        if (len < 0) {
            throw new IllegalArgumentException();
        }
        if (offset < 0 || offset + len > data.length) {
            throw new IndexOutOfBoundsException();
        }
        // need is the shortfall beyond the free tail; set accepts writing at offset length because
        // it bounds by capacity(), and only afterwards is the data counted.
        int need = len - (capacity() - length);
        if (need > 0) {
            extendBuffer(need);
        }

        set(length, data, offset, len);
        length += len;
    }

    public void append(ByteBuffer bb) {
        // Length is taken before set, because set drains the ByteBuffer's remaining bytes.
        int len = bb.remaining();
        int need = len - (capacity() - length);
        if (need > 0) {
            extendBuffer(need);
        }
        set(length, bb);
        length += len;
    }

    /**
     * get validates and copies before any state changes, so a bad len throws and leaves the buffer
     * unchanged; afterwards the bytes count as consumed, as in remove.
     */
    public void pop(byte[] buf, int offset, int len) {
        get(0, buf, offset, len);
        firstOffset += len;
        length -= len;
        checkFreeBuffer();
    }

    public void pop(ByteBuffer bb) {
        // Read before get, which drains the ByteBuffer's remaining space.
        int len = bb.remaining();
        get(0, bb);
        firstOffset += len;
        length -= len;
        checkFreeBuffer();
    }

    /**
     * Writes len bytes at a position counted from the data start, bounded by capacity() so the
     * free tail can be filled. In the first block firstOffset is added; if the position lies past
     * that block, blockOffset becomes the offset from the second block's start. The loop subtracts
     * whole block lengths until it reaches the block holding that position. Example: three
     * 1024-byte blocks, firstOffset 1000, pos 1100: 2100 is at least 1024, blockOffset 1076, then
     * 52 in the third block.
     */
    public void set(int pos, byte[] data, int offset, int len) {
        byte[] bf;
        int blockOffset, idx, count;

        if (len < 0) {
            throw new IllegalArgumentException();
        }
        if (pos < 0 || offset < 0 || offset + len > data.length || pos + len > capacity()) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return;
        }
        if (bfs.size() == 0) {
            throw new IndexOutOfBoundsException();
        }

        bf = (byte[]) bfs.getFirst();
        if (firstOffset + pos >= bf.length) {
            blockOffset = pos - (bf.length - firstOffset);
        } else {
            count = Math.min(len, bf.length - (firstOffset + pos));
            System.arraycopy(data, offset, bf, firstOffset + pos, count);
            offset += count;
            len -= count;
            if (len <= 0) {
                return;
            }
            blockOffset = 0;
        }

        // Once copying has started, blockOffset stays 0, so each further block is filled from its
        // start.
        for (idx = 1; idx < bfs.size(); idx++) {
            bf = (byte[]) bfs.get(idx);
            if (blockOffset >= bf.length) {
                blockOffset -= bf.length;
            } else {
                count = Math.min(len, bf.length - blockOffset);
                System.arraycopy(data, offset, bf, blockOffset, count);
                offset += count;
                len -= count;
                if (len <= 0) {
                    return;
                }
                blockOffset = 0;
            }
        }
    }

    /**
     * Same block walk as the array version, with the ByteBuffer's position tracking progress in
     * place of offset and len.
     */
    public void set(int pos, ByteBuffer bb) {
        byte[] bf;
        int blockOffset, idx, count;

        if (pos < 0 || pos + bb.remaining() > capacity()) {
            throw new IndexOutOfBoundsException();
        }
        if (bb.remaining() == 0) {
            return;
        }
        if (bfs.size() == 0) {
            throw new IndexOutOfBoundsException();
        }

        bf = (byte[]) bfs.getFirst();
        if (firstOffset + pos >= bf.length) {
            blockOffset = pos - (bf.length - firstOffset);
        } else {
            count = Math.min(bb.remaining(), bf.length - (firstOffset + pos));
            bb.get(bf, firstOffset + pos, count);
            if (!bb.hasRemaining()) {
                return;
            }
            blockOffset = 0;
        }

        for (idx = 1; idx < bfs.size(); idx++) {
            bf = (byte[]) bfs.get(idx);
            if (blockOffset >= bf.length) {
                blockOffset -= bf.length;
            } else {
                count = Math.min(bb.remaining(), bf.length - blockOffset);
                bb.get(bf, blockOffset, count);
                if (!bb.hasRemaining()) {
                    return;
                }
                blockOffset = 0;
            }
        }
    }

    /**
     * Mirror of set that reads instead, bounded by length so only stored bytes can be read.
     */
    public void get(int pos, byte[] buf, int offset, int len) {
        byte[] bf;
        int blockOffset, idx, count;

        if (len < 0) {
            throw new IllegalArgumentException();
        }
        if (pos < 0 || offset < 0 || (offset + len > buf.length) || pos + len > length) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return;
        }
        if (bfs.size() == 0) {
            throw new IndexOutOfBoundsException();
        }

        bf = (byte[]) bfs.getFirst();
        if (firstOffset + pos >= bf.length) {
            blockOffset = pos - (bf.length - firstOffset);
        } else {
            count = Math.min(len, bf.length - (firstOffset + pos));
            System.arraycopy(bf, firstOffset + pos, buf, offset, count);
            offset += count;
            len -= count;
            if (len <= 0) {
                return;
            }
            blockOffset = 0;
        }

        for (idx = 1; idx < bfs.size(); idx++) {
            bf = (byte[]) bfs.get(idx);
            if (blockOffset >= bf.length) {
                blockOffset -= bf.length;
            } else {
                count = Math.min(len, bf.length - blockOffset);
                System.arraycopy(bf, blockOffset, buf, offset, count);
                offset += count;
                len -= count;
                if (len <= 0) {
                    return;
                }
                blockOffset = 0;
            }
        }
    }

    /**
     * ByteBuffer form of get; the buffer's remaining space sets how many bytes are copied.
     */
    public void get(int pos, ByteBuffer bb) {
        byte[] bf;
        int blockOffset, idx, count;

        if (pos < 0 || bb.remaining() + pos > length) {
            throw new IndexOutOfBoundsException();
        }
        if (bb.remaining() == 0) {
            return;
        }
        if (bfs.size() == 0) {
            throw new IndexOutOfBoundsException();
        }

        bf = (byte[]) bfs.getFirst();
        if (firstOffset + pos >= bf.length) {
            blockOffset = pos - (bf.length - firstOffset);
        } else {
            count = Math.min(bb.remaining(), bf.length - (firstOffset + pos));
            bb.put(bf, firstOffset + pos, count);
            if (!bb.hasRemaining()) {
                return;
            }
            blockOffset = 0;
        }

        for (idx = 1; idx < bfs.size(); idx++) {
            bf = (byte[]) bfs.get(idx);
            if (blockOffset >= bf.length) {
                blockOffset -= bf.length;
            } else {
                count = Math.min(bb.remaining(), bf.length - blockOffset);
                bb.put(bf, blockOffset, count);
                if (!bb.hasRemaining()) {
                    return;
                }
                blockOffset = 0;
            }
        }
    }
}
