/*
 * Server-side connection over a SocketChannel from a TCPServer, with traffic held in two
 * LinkedBuffers. doRead moves channel bytes into the receive buffer and doWrite drains the send
 * buffer to the channel. The public read and write only pop from or append to these buffers and
 * never wait. The 2 KB ByteBuffers rbf and wbf are staging areas and also the locks that guard
 * their matching buffers.
 */
package cat.net;

import cat.io.Buffer;
import cat.io.LinkedBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class TCPRequest extends TCPConnection {
	public final static int READ_WRITE_BUFFER_SIZE = 2 * 1024;

	/**
	 * doRead stops filling the receive buffer at this size, and doWrite uses half of it as its
	 * per-call send limit.
	 */
	public static int maxRecvBufferSize = 32 * 1024;
	public static int maxSendBufferSize = 0;

	private TCPServer server;
	private SocketChannel sc;
	private InetSocketAddress localAddr, remoteAddr;
	private Buffer rBuffer, wBuffer;
	private ByteBuffer rbf, wbf;

	protected TCPRequest(TCPServer server, SocketChannel sc) {
		if (sc == null) {
			throw new NullPointerException();
		}
		this.server = server;
		this.sc = sc;
		this.localAddr = (InetSocketAddress) sc.socket().getLocalSocketAddress();
		this.remoteAddr = (InetSocketAddress) sc.socket().getRemoteSocketAddress();

		rBuffer = new LinkedBuffer(READ_WRITE_BUFFER_SIZE * 8);
		wBuffer = new LinkedBuffer(READ_WRITE_BUFFER_SIZE * 8);
		rbf = ByteBuffer.allocate(READ_WRITE_BUFFER_SIZE);
		wbf = ByteBuffer.allocate(READ_WRITE_BUFFER_SIZE);
	}
	
	public TCPServer getServer() {
		return server;
	}
	
	public SocketChannel getChannel() {
		return sc;
	}

	public InetSocketAddress getRemoteAddress() {
		return remoteAddr;
	}

	public InetSocketAddress getLocalAddress() {
		return localAddr;
	}
	
	public boolean isClosed() {
		return sc.socket().isClosed();
	}

	/**
	 * Leaves the server's registry before the channel closes, tells the server afterwards, then
	 * drops buffered data. A repeat call does nothing.
	 */
	public void close() {
		if (!isClosed()) {
			server.removeRequest(this);
			try {
				sc.close();
			} catch (IOException e) {
				// ignored
			}
			server.processDisconnect(this);
			
			synchronized (rbf) {
				rBuffer.clear();
			}
			synchronized (wbf) {
				wBuffer.clear();
			}
		}
	}

	public int available() {
		return isClosed() ? -1 : rBuffer.length();
	}

	/**
	 * Takes at most what is buffered. The limit is shrunk for the pop and then restored. Returns 0
	 * when nothing is buffered.
	 */
	public int read(ByteBuffer bbf) throws IOException {
		int len;
		if (isClosed()) {
			len = -1;
		} else {
			len = bbf.remaining();
			int limit = bbf.limit();
			synchronized (rbf) {
				if (len > rBuffer.length()) {
					len = rBuffer.length();
					bbf.limit(bbf.position() + len);
				}
				if (len > 0) {
					rBuffer.pop(bbf);
				}
			}
			bbf.limit(limit);
		}
		return len;
	}

	public int read(byte[] bf, int offset, int len) throws IOException {
		if (isClosed()) {
			len = -1;
		} else {
			synchronized (rbf) {
				if (len > rBuffer.length()) {
					len = rBuffer.length();
				}
				if (len > 0) {
					rBuffer.pop(bf, offset, len);
				}
			}
		}
		return len;
	}

	/**
	 * Pulls 2 KB chunks. Example: with 5000 bytes waiting it reads 2048, 2048, then 904; that
	 * short chunk leaves room in rbf, so it stops and returns 5000. Returns -1 on end of stream or
	 * on a read exception.
	 */
	int doRead() {
		if (!isClosed()) {
			int len = 0;
			synchronized (rbf) {
				while (rBuffer.length() < maxRecvBufferSize) {
					rbf.clear();

					int tmp = -1;
					try {
						tmp = sc.read(rbf);
					} catch (Exception e) {
						// ignored
					}
					if (tmp < 0)
						return -1;
					if (tmp == 0)
						break;

					len += tmp;
					boolean nomore = rbf.hasRemaining();
					rbf.flip();
					rBuffer.append(rbf);

					// Also stops once one call has gathered half the cap (16 KB by default).
					if (nomore || len >= (maxRecvBufferSize / 2))
						break;
				}
				if (len > 0) {
					lastActiveTime = System.currentTimeMillis();
				}
				return len;
			}
		}
		return -1;
	}

	public int writableDataLength() {
		return wBuffer.length();
	}

	public boolean write(ByteBuffer bbf) throws IOException {
		boolean ok;
		if (isClosed()) {
			ok = false;
		} else {
			if (bbf.hasRemaining()) {
				synchronized (wbf) {
					wBuffer.append(bbf);
				}
			}
			ok = true;
		}
		return ok;
	}

	public boolean write(byte[] b, int offset, int len) throws IOException {
		boolean ok;
		if (isClosed()) {
			ok = false;
		} else {
			if (len > 0) {
				synchronized (wbf) {
					wBuffer.append(b, offset, len);
				}
			}
			ok = true;
		}
		return ok;
	}

	/**
	 * Sends 2 KB chunks starting after the len bytes already sent. Example: 5000 queued bytes go
	 * out as 2048, 2048 and 904.
	 */
	int doWrite() {
		int len;
		if (isClosed()) {
			len = -1;
		} else {
			len = 0;
			synchronized (wbf) {
				while ((wBuffer.length() - len) > 0 && len < (maxRecvBufferSize / 2)) {
					wbf.clear();
					wbf.limit(Math.min(wbf.capacity(), wBuffer.length() - len));
					wbf.rewind();
					wBuffer.get(len, wbf);
					wbf.flip();

					int tmp = -1;
					try {
						tmp = sc.write(wbf);
					} catch (Exception e) {
						// ignored
					}
					if (tmp < 0)
						return -1;
					if (tmp == 0)
						break;

					len += tmp;
					// The channel took only part of the chunk, so the rest waits for the next
					// call.
					if (wbf.hasRemaining())
						break;
				}
				if(len > 0) {
					// Only the bytes actually sent are removed from the send buffer.
					wBuffer.remove(len);
				}
			}
			if (len > 0) {
				lastActiveTime = System.currentTimeMillis();
			}
		}
		return len;
	}
}
