/*
 * Exposes ByteArrayInputStream unchanged, reading directly from the caller's array without copying
 * it.
 */
package cat.io;

import java.io.ByteArrayInputStream;

/*****************************************************
 * Byte Input Stream
 *****************************************************/
public class ByteInputStream extends ByteArrayInputStream {
	public ByteInputStream(byte[] buf) {
		super(buf);
	}
	/**
	 * The superclass starts reading at offset and clamps the end to buf.length.
	 */
	public ByteInputStream(byte[] buf, int offset, int length) {
		super(buf, offset, length);
	}
}
