/*
 * Converts short, int and long to and from byte arrays through ByteBuffer. The plain methods use
 * little-endian order and the Net methods use ByteBuffer's default big-endian order, so
 * intToBytes(1) is {1,0,0,0} and intToNetBytes(1) is {0,0,0,1}. Also slices, joins and compares
 * arrays.
 */
package cat.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * "Net" forms are big-endian, the plain forms little-endian
 */
public class Bytes {

	public static byte[] shortToBytes(short v) { return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(v).array(); }
	public static byte[] intToBytes(int v) { return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array(); }
	public static byte[] longToBytes(long v) { return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array(); }
	public static byte[] shortToNetBytes(short v) { return ByteBuffer.allocate(2).putShort(v).array(); }
	public static byte[] intToNetBytes(int v) { return ByteBuffer.allocate(4).putInt(v).array(); }
	public static byte[] longToNetBytes(long v) { return ByteBuffer.allocate(8).putLong(v).array(); }

	/**
	 * Reads only the first 2, 4 or 8 bytes and ignores any extra. A shorter array throws
	 * BufferUnderflowException.
	 */
	public static short bytesToShort(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getShort(); }
	public static int bytesToInt(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(); }
	public static long bytesToLong(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getLong(); }
	public static short netBytesToShort(byte[] b) { return ByteBuffer.wrap(b).getShort(); }
	public static int netBytesToInt(byte[] b) { return ByteBuffer.wrap(b).getInt(); }
	public static long netBytesToLong(byte[] b) { return ByteBuffer.wrap(b).getLong(); }

	/**
	 * Copy len bytes from start
	 */
	public static byte[] subBytes(byte[] b, int start, int len) {
		// copyOfRange pads with zeros past the end, so subBytes({1,2}, 1, 3) gives {2,0,0}. A
		// start beyond the length throws ArrayIndexOutOfBoundsException.
		return Arrays.copyOfRange(b, start, start + len);
	}
	public static byte[] subBytes(byte[] b, int start) {
		return Arrays.copyOfRange(b, start, b.length);
	}
	public static byte[] joinBytes(byte[] a, byte[] b) {
		// copyOf extends a with zeros to the full length, and b then overwrites that tail.
		byte[] ret = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}
	public static boolean bytesEquals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}
}
