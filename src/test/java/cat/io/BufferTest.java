/*
 * Runs the same checks against both Buffer implementations, LinkedBuffer and DataBuffer, using
 * small block or start sizes so that values cross block boundaries and the buffers must grow. The
 * checks cover typed appends and pops in either byte order, access by offset, popping lines,
 * removing from the front, truncating from the end, bound errors, and trimming capacity after a
 * large removal.
 */
package cat.io;

import static org.junit.Assert.*;

import java.nio.ByteOrder;

import org.junit.Test;

public class BufferTest {

    /** Typed values through a buffer in both byte orders, then out through the byte streams. */
    @Test
    public void typedValuesInBothOrdersThroughStreams() throws Exception {
        // LinkedBuffer with 4-byte blocks: every value spans blocks; DataBuffer grows from 2 bytes
        for (Buffer b : new Buffer[] {new LinkedBuffer(4), new DataBuffer(2)}) {
            b.appendInt(0x01020304);
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.appendInt(0x01020304);
            b.appendShort((short) -2);
            b.appendLong(-5L);
            b.appendFloat(1.5f);
            b.appendDouble(-2.25);
            // The first int goes in big-endian (1,2,3,4) and the second little-endian (4,3,2,1).
            // The short -2 is 0xFFFE, stored low byte first, so it reads as -2, -1.
            assertArrayEquals(new byte[] {1, 2, 3, 4, 4, 3, 2, 1, -2, -1}, b.get(0, 10));
            b.setInt(4, 7);
            assertEquals(7, b.getInt(4));
            assertEquals(-2, b.getShort(8));
            b.order(null); // back to big-endian (network order)
            assertEquals(ByteOrder.BIG_ENDIAN, b.order());
            assertEquals(0x01020304, b.popInt());
            // setInt wrote 7 little-endian as the bytes 7,0,0,0, so reading those bytes big-endian
            // gives 0x07000000.
            assertEquals(0x07000000, b.popInt());
            b.order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(-2, b.popShort());
            assertEquals(-5L, b.popLong());
            assertEquals(1.5f, b.popFloat(), 0f);
            assertEquals(-2.25, b.popDouble(), 0);
            // The six pops took 4+4+2+8+4+8 = 30 bytes, which is everything that was appended.
            assertEquals(0, b.length());

            ByteOutputStream os = new ByteOutputStream(3);
            os.write("hello world".getBytes("US-ASCII"));
            os.write('!');
            b.append(os.toByteArray());
            assertArrayEquals(os.toByteArray(), b.getAll());
            byte[] rest = new byte[5];
            // Offset 6 and length 5 within "hello world!" select "world".
            assertEquals(5, new ByteInputStream(b.popAll(), 6, 5).read(rest));
            assertEquals("world", new String(rest, "US-ASCII"));
        }
    }

    @Test
    public void popLineRemoveTruncateAndBounds() {
        for (Buffer b : new Buffer[] {new LinkedBuffer(3), new DataBuffer(1)}) {
            b.append("ab\ncd".getBytes());
            // A popped line keeps its trailing '\n'.
            assertEquals("ab\n", new String(b.popLine()));
            assertNull(b.popLine(false)); // no '\n' left: nothing popped
            // Without the false flag, the remaining bytes are popped as a last line even though
            // they have no '\n'.
            assertEquals("cd", new String(b.popLine()));
            assertEquals(0, b.popLine().length);
            assertNull(b.popLine(false));

            b.append(new byte[] {9, 8, 7, 6, (byte) 200});
            b.remove(1);
            b.truncate(1);
            // remove(1) drops the first byte and truncate(1) drops the last, which leaves 8,7,6.
            assertArrayEquals(new byte[] {8, 7, 6}, b.getAll());
            b.set(0, 200);
            assertEquals(-56, b.get(0)); // single bytes read back signed
            // The buffer now holds 3 bytes, so popping 4 must fail.
            try { b.pop(4); fail(); } catch (IndexOutOfBoundsException e) { }
            // Offset 1 plus length 3 runs past the 3 bytes held.
            try { b.get(1, 3); fail(); } catch (IndexOutOfBoundsException e) { }
            try { b.remove(-1); fail(); } catch (IllegalArgumentException e) { }
            try { b.truncate(4); fail(); } catch (IndexOutOfBoundsException e) { }
            b.clear();
            assertEquals(0, b.length());
        }
    }

    @Test
    public void largeDataTrimmedAfterRemove() {
        for (Buffer b : new Buffer[] {new LinkedBuffer(16), new DataBuffer(16)}) {
            byte[] data = new byte[5000];
            for (int i = 0; i < data.length; i++) data[i] = (byte) i;
            b.append(data);
            b.append(data, 10, 3);
            assertEquals(5003, b.length());
            assertEquals((byte) 4999, b.get(4999));
            // Removing 4990 of the 5003 bytes leaves 13: the values 4990..4999 and then
            // data[10..12].
            b.remove(4990);
            assertArrayEquals(new byte[] {(byte) 4990, (byte) 4991}, b.get(0, 2));
            b.trimBuffer();
            // Capacity shrinks to exactly the 13 bytes that remain.
            assertEquals(13, b.capacity());
            assertEquals(10, b.get(10));
        }
    }
}
