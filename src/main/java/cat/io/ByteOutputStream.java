package cat.io;

import java.io.IOException;
import java.io.OutputStream;

/*****************************************************
 * Byte Output Stream
 *****************************************************/
public class ByteOutputStream extends OutputStream {
	/** Inside buffer **/
	private LinkedBuffer buffer;

	public ByteOutputStream() {
		buffer = new LinkedBuffer();
	}

	public ByteOutputStream(int minBufferUnitSize) {
		buffer = new LinkedBuffer(minBufferUnitSize);
	}

	/**
	 * Returns the live buffer, so changes made through it show up in this stream.
	 */
	public LinkedBuffer getBuffer() {
		return buffer;
	}

	/** Return the buffer length **/
	public final int length(){
		return buffer.length();
	}

	/** Reset (clear buffer) **/
	public final void reset(){
		// Same effect as clear(), but reset() cannot be overridden.
		buffer.clear();
	}

	/** Clear buffer (same as reset) **/
	public void clear(){
		buffer.clear();
	}

	/** Remove some data from the beginning of buffer **/
	public final void remove(int len){
		buffer.remove(len);
	}

	/** Truncate some data from the end of buffer **/
	public final void truncate(int len){
		buffer.truncate(len);
	}

	/**************************************
	 *  Interfaces of OutputStream
	 **************************************/
	/**
	 * Writes the specified byte to this byte array output stream.
	 */
	@Override
	public void write(int b) throws IOException {
		// Only the low 8 bits are written, as OutputStream requires; e.g. 0x141 writes 0x41.
		write(new byte[]{(byte)b});
	}

	/**
	 * Writes len bytes from the specified byte array starting at offset off to this byte array output stream.
	 */
	@Override
	public void write(byte b[], int off, int len) throws IOException {
		buffer.append(b, off, len);
	}

	/**
	 * Closes this byte array output stream.
	 */
	@Override
	public void close(){
	}

	/**
	 * Creates a newly allocated byte array. Its size is the current
	 * size of this output stream and the valid contents of the buffer
	 * have been copied into it.
	 * @return the current contents of this output stream, as a byte array.
	 */
	public byte[] toByteArray() {
		// Each call copies the whole content into a new array of length() bytes; the buffer is not
		// emptied.
		return buffer.getAll();
	}

	/**
	 * Writes the complete contents of this byte array output stream to the specified output stream argument.
	 */
	public void writeTo(OutputStream os) throws IOException {
		// Writes everything in one call and leaves this stream's content in place.
		os.write(toByteArray());
	}
}
