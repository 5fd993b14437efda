/*
 * Abstract connection shared by TCPClient and TCPRequest. Subclasses supply the open or closed
 * state, the array read and write primitives, and the addresses. The ByteBuffer and whole-array
 * forms here reduce to those primitives, and lastActiveTime is the shared timestamp that
 * subclasses update when data moves.
 */
package cat.net;

import cat.util.Entity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public abstract class TCPConnection extends Entity {
	protected long lastActiveTime = System.currentTimeMillis();
	
	public long getLastActiveTime() {
		return lastActiveTime;
	}

	@Override
	public void setId(String id) {
		super.setId(id);
	}

	@Override
	public void setName(String name) {
		super.setName(name);
	}

	public abstract void close();
	
	public abstract boolean isClosed();

	public abstract int available();
	
	/**
	 * Reads through a temporary array sized to bbf.remaining(), and copies only the bytes actually
	 * read, advancing bbf's position. A result of 0 or -1 leaves bbf unchanged.
	 */
	public int read(ByteBuffer bbf) throws IOException {
		int len;
		if (isClosed()) {
			len = -1;
		} else {
			byte[] bf = new byte[bbf.remaining()];
			len = read(bf);
			if (len > 0) {
				bbf.put(bf, 0, len);
			}
		}
		return len;
	}
	
	public int read(byte[] bf) throws IOException {
		return read(bf, 0, bf.length);
	}
	
	public abstract int read(byte[] bf, int offset, int len) throws IOException;
	
	/**
	 * Empties bbf (its position moves to the limit) before the array write, even if that write
	 * then returns false.
	 */
	public boolean write(ByteBuffer bbf) throws IOException {
		boolean ok;
		if (isClosed()) {
			ok = false;
		} else {
			byte[] bf = new byte[bbf.remaining()];
			bbf.get(bf);
			ok = write(bf);
		}
		return ok;
	}
	
	public boolean write(byte[] bf) throws IOException {
		return write(bf, 0, bf.length);
	}
	
	public abstract boolean write(byte[] bf, int offset, int len) throws IOException;

	public abstract InetSocketAddress getRemoteAddress();
	 
	public abstract InetSocketAddress getLocalAddress();

	public String toString() {
		return new StringBuffer().append(super.toString()).append(" [").append(getRemoteAddress()).append("]").toString();
	}
}
