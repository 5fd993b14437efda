package cat.io;

import cat.util.Bytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*****************************************************
 * Abstract class of buffer inside
 *****************************************************/
public abstract class Buffer{
	/** Byte order **/
	private ByteOrder byteOrder;
	/** An byte array for operations of single byte */
	private byte[] singleByteBuf;

	/******************************************
	 * Constructor
	 ******************************************/
	/**
	 * Constructor
	 */
	public Buffer(){
		// Set byte order
		byteOrder = ByteOrder.BIG_ENDIAN;
		// Init single byte buffer
		singleByteBuf = new byte[1];
	}

	/******************************************
	 * Interfaces
	 ******************************************/
	public abstract int capacity();
	public abstract int length();
	public abstract void clear();
	public abstract void trimBuffer();

	public abstract void set(int pos, byte[] data, int offset, int len);
	public abstract void get(int pos, byte[] buf, int offset, int len);
	public abstract void get(int pos, ByteBuffer buf);
	public abstract void set(int pos, ByteBuffer data);

	public abstract void append(ByteBuffer data);
	public abstract void append(byte[] data, int offset, int len);

	/**
	 * popLine relies on pop taking bytes from the front of the buffer.
	 */
	public abstract void pop(ByteBuffer buf);
	public abstract void pop(byte[] buf, int offset, int len);

	public abstract void remove(int len);
	public abstract void truncate(int len);

	/** Get byte order **/
	public ByteOrder order() {
		return byteOrder;
	}

	/** Set byte order **/
	public void order(ByteOrder byteOrder) {
		// Null falls back to big-endian, so byteOrder is never null and netOrder() cannot throw.
		if (byteOrder == null){ // Set default using Big-Endian (Network byte order) if null
			this.byteOrder = ByteOrder.BIG_ENDIAN;
		}else{
			this.byteOrder = byteOrder;
		}
	}

	/** Check if the byte order is the same as network byte order **/
	private boolean netOrder(){
		// Only big-endian selects the net* helpers of Bytes; every other order uses the plain
		// ones.
		return byteOrder.equals(ByteOrder.BIG_ENDIAN);
	}

	/******************************************
	 * Set at position
	 ******************************************/
	/** Set a byte at given position **/
	public void set(int pos, int value){
		// Only the low 8 bits are kept, e.g. 0x1FF stores 0xFF. The shared one-byte array is
		// overwritten by every single-byte call.
		singleByteBuf[0] = (byte)value;
		set(pos, singleByteBuf);
	}

	/** Set a short at given position **/
	public void setShort(int pos, short value){
		set(pos, netOrder() ? Bytes.shortToNetBytes(value) : Bytes.shortToBytes(value));
	}

	/** Set a int at given position **/
	public void setInt(int pos, int value){
		set(pos, netOrder() ? Bytes.intToNetBytes(value) : Bytes.intToBytes(value));
	}

	/** Set a long at given position **/
	public void setLong(int pos, long value){
		set(pos, netOrder() ? Bytes.longToNetBytes(value) : Bytes.longToBytes(value));
	}

	/** Set a float at given position **/
	public void setFloat(int pos, float value){
		// Stored as the IEEE 754 bit pattern in 4 bytes of the current byte order; getFloat
		// reverses it.
		setInt(pos, Float.floatToIntBits(value));
	}

	/** Set a double at given position **/
	public void setDouble(int pos, double value){
		setLong(pos, Double.doubleToLongBits(value));
	}

	/** Set a data at given position **/
	public void set(int pos, byte[] data){
		set(pos, data, 0, data.length);
	}

	/******************************************
	 * Get at position
	 ******************************************/
	/** Get a byte at given position **/
	public int get(int pos){
		get(pos, singleByteBuf);
		// The byte is sign-extended, so a stored 0xFF comes back as -1; mask with 0xFF to get
		// 0..255.
		return singleByteBuf[0];
	}

	/** Get a short at given position **/
	public short getShort(int pos){
		byte[] b = new byte[2];
		get(pos, b);
		return netOrder() ? Bytes.netBytesToShort(b) : Bytes.bytesToShort(b);
	}

	/** Get a int at given position **/
	public int getInt(int pos){
		byte[] b = new byte[4];
		get(pos, b);
		return netOrder() ? Bytes.netBytesToInt(b) : Bytes.bytesToInt(b);
	}

	/** Get a long at given position **/
	public long getLong(int pos){
		byte[] b = new byte[8];
		get(pos, b);
		return netOrder() ? Bytes.netBytesToLong(b) : Bytes.bytesToLong(b);
	}

	/** Get a float at given position **/
	public float getFloat(int pos){
		return Float.intBitsToFloat(getInt(pos));
	}

	/** Get a double at given position **/
	public double getDouble(int pos){
		return Double.longBitsToDouble(getLong(pos));
	}

	/** Get all data **/
	public byte[] getAll(){
		// An empty buffer yields an empty array, and the buffer is left unchanged.
		return get(0, length());
	}

	/** Get some data from the buffer **/
	public byte[] get(int pos, int len){
		// A length of 0 is allowed and gives an empty array, even when pos equals length().
		if (len < 0) throw new IllegalArgumentException();
		if (pos<0 || pos + len > length()) throw new IndexOutOfBoundsException();
		byte[] buf = new byte[len];
		get(pos, buf);
		return buf;
	}

	/** Get up to buf.length bytes from the buffer, and copy it to buf **/
	public void get(int pos, byte[] buf){
		get(pos, buf, 0, buf.length);
	}

	/******************************************
	 * Append data
	 ******************************************/
	/** Append a byte to end of buffer **/
	public void append(int value){
		singleByteBuf[0] = (byte)value;
		append(singleByteBuf);
	}

	/** Append a short to end of buffer **/
	public void appendShort(short value){
		append(netOrder() ? Bytes.shortToNetBytes(value) : Bytes.shortToBytes(value));
	}

	/** Append a int to end of buffer **/
	public void appendInt(int value){
		append(netOrder() ? Bytes.intToNetBytes(value) : Bytes.intToBytes(value));
	}

	/** Append a long to end of buffer **/
	public void appendLong(long value){
		append(netOrder() ? Bytes.longToNetBytes(value) : Bytes.longToBytes(value));
	}

	/** Append a float to end of buffer **/
	public void appendFloat(float value){
		appendInt(Float.floatToIntBits(value));
	}

	/** Append a double to end of buffer **/
	public void appendDouble(double value){
		appendLong(Double.doubleToLongBits(value));
	}

	/**
	 *  Append data to end of buffer
	 *  NOTE: Just append ! Do not clear or trim the buffer
	 **/
	public void append(byte[] data){
		append(data, 0, data.length);
	}

	/******************************************
	 * Pop data
	 ******************************************/
	/** Pop a byte **/
	public int pop(){
		pop(singleByteBuf);
		// Sign-extended like get(int): a stored 0x80 comes back as -128.
		return singleByteBuf[0];
	}

	/** Pop a short **/
	public short popShort(){
		byte[] b = new byte[2];
		pop(b);
		return netOrder() ? Bytes.netBytesToShort(b) : Bytes.bytesToShort(b);
	}

	/** Pop a int **/
	public int popInt(){
		byte[] b = new byte[4];
		pop(b);
		return netOrder() ? Bytes.netBytesToInt(b) : Bytes.bytesToInt(b);
	}

	/** Pop a long **/
	public long popLong(){
		byte[] b = new byte[8];
		pop(b);
		return netOrder() ? Bytes.netBytesToLong(b) : Bytes.bytesToLong(b);
	}

	/** Pop a float **/
	public float popFloat(){
		return Float.intBitsToFloat(popInt());
	}

	/** Pop a double **/
	public double popDouble(){
		return Double.longBitsToDouble(popLong());
	}

	/** Pop all data **/
	public byte[] popAll(){
		// Leaves the buffer empty; an empty buffer gives an empty array.
		return pop(length());
	}

	/** Pop some data from the buffer **/
	public byte[] pop(int len){
		if (len < 0) throw new IllegalArgumentException();
		// Checked here so that a too-short buffer fails before any byte is removed.
		if (len > length()) throw new IndexOutOfBoundsException();
		byte[] buf = new byte[len];
		pop(buf);
		return buf;
	}

	/** Pop up to buf.length bytes from the buffer, and copy it to buf **/
	public void pop(byte[] buf){
		pop(buf, 0, buf.length);
	}

	/** Pop a line (string) with '\n' delimiter
	 *  @return '\n' included data
	 **/
	public byte[] popLine(){
		return popLine(true);
	}

	/**
	 * With forAll false, an unterminated last line stays in the buffer and null is returned, so
	 * later appends can complete it.
	 */
	public byte[] popLine(boolean forAll){
		byte[] data = null;
		// Empty buffer: forAll gives an empty array, otherwise null.
		if (length() == 0){
			if (forAll){
				data = new byte[0]; // Return an empty array if forAll is set and no any data 
			}
			return data;
		}
		int i;
		// i ends at the index of the first '\n', or at length() if there is none.
		for (i=0; i<length(); i++) {
			if (get(i) == '\n'){
				break;
			}
		}
		if (i < length() || forAll){ // Operated only if there is '\n' or forAll == true
			// Without a '\n', only the remaining data is popped
			data = new byte[i < length() ? i+1 : i];
			pop(data);
		}
		return data;
	}
}
