/*
 * Blocking TCP client built around one java.net.Socket that provides the TCPConnection byte API.
 * The addresses, connect timeout, read timeout and keep-alive flag are kept in fields, so connect
 * and reconnect can build a new socket after a close and apply them again. Reads and writes each
 * hold their own lock object, so one reader and one writer can work at the same time. Both go
 * through doRead and doWrite, which update lastActiveTime. The client counts as closed as soon as
 * either half of the socket is shut down.
 */
package cat.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class TCPClient extends TCPConnection {
	/**
	 * Taken from the socket after bind or connect, so getLocalAddress returns null on a fresh
	 * client.
	 */
	private SocketAddress localAddress = null;
	/**
	 * Target for connect() and reconnect(). After a successful connect it is replaced by the
	 * socket's actual remote address.
	 */
	private SocketAddress remoteAddress = null;
	private int connectTimeout = 0;
	/**
	 * Applied to a new socket by connect only when positive; zero leaves the socket's default.
	 */
	private int readTimeout = 0;
	private boolean keepAlive = false;

	private OutputStream out = null;
	private InputStream in = null;

	/**
	 * Read and write each have a monitor. A step that moves no bytes waits on it for 50 ms.
	 */
	protected Object writeLock = new Object();
	protected Object readLock = new Object();
	/**
	 * connect swaps in a new Socket once this one is closed, because a closed Socket cannot
	 * connect again. Earlier results of getSocket still refer to the old instance.
	 */
	private Socket sock = new Socket();

	public TCPClient() {
	}

	public TCPClient(String addr, int port) throws IOException {
		this();
		connect(addr, port);
	}

	public TCPClient(SocketAddress remote) throws IOException {
		this();
		connect(remote);
	}

	public TCPClient(String addr, int port, int timeout) throws IOException {
		this();
		connect(addr, port, timeout);
	}

	public TCPClient(SocketAddress remote, int timeout) throws IOException {
		this();
		connect(remote, timeout);
	}

	/**
	 * Cached so close shuts the same stream. close clears it, so the next connection fetches its
	 * own stream.
	 */
	public OutputStream getOutputStream() throws IOException {
		if (out == null) {
			out = sock.getOutputStream();
		}
		return out;
	}

	public InputStream getInputStream() throws IOException {
		if (in == null) {
			in = sock.getInputStream();
		}
		return in;
	}

	@Override
	public boolean isClosed() {
		// A half-shut socket counts as closed, so read, write and available stop on it as well.
		return sock.isClosed() || sock.isInputShutdown()
				|| sock.isOutputShutdown();
	}

	@Override
	public synchronized void close() {
		if (!sock.isClosed()) {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ie) {
				// ignore
			}
			try {
				sock.close();
			} catch (IOException e) {
				// ignore
			}
			in = null;
			out = null;
		}
	}

	public InetSocketAddress getRemoteAddress() {
		return (InetSocketAddress) remoteAddress;
	}

	public InetSocketAddress getLocalAddress() {
		return (InetSocketAddress) localAddress;
	}

	public Socket getSocket() {
		return sock;
	}

	public boolean isConnected() {
		return sock.isConnected();
	}

	public boolean isBound() {
		return sock.isBound();
	}

	public void bind(final int port) throws IOException {
		// Binds to the address that the local host name resolves to, not the wildcard address.
		bind(InetAddress.getLocalHost().getHostName(), port);
	}

	public void bind(final String addr) throws IOException {
		bind(addr, 0);
	}

	public void bind(final String addr, final int port) throws IOException {
		bind(new InetSocketAddress(addr, port));
	}

	/**
	 * Takes effect only before connect. connect keeps a socket that is bound but not connected,
	 * but after a close it creates a new, unbound socket.
	 */
	public synchronized void bind(final SocketAddress local) throws IOException {
		sock.bind(local);
		localAddress = sock.getLocalSocketAddress();
	}

	public void setServerAddr(final String addr, final int port) {
		setServerAddr(new InetSocketAddress(addr, port));
	}

	public void setServerAddr(final SocketAddress serverAddress) {
		this.remoteAddress = serverAddress;
	}

	public void setConnectTimeout(final int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Uses the address and timeout from setServerAddr and setConnectTimeout, or from an earlier
	 * connect. Throws IllegalStateException if no address was ever set.
	 */
	public void connect() throws IOException {
		if (remoteAddress == null) {
			throw new IllegalStateException("no server addr!");
		}
		connect(remoteAddress, connectTimeout);
	}

	public void connect(final String addr, final int port) throws IOException {
		connect(addr, port, 0);
	}

	public void connect(final String addr, final int port, final int timeout)
			throws IOException {
		connect(new InetSocketAddress(addr, port), timeout);
	}

	public void connect(final SocketAddress remote) throws IOException {
		connect(remote, 0);
	}

	/**
	 * A timeout of 0 waits without limit. An open connection is closed and replaced first. The
	 * remembered read timeout and keep-alive are then copied onto the connected socket.
	 */
	public synchronized void connect(final SocketAddress remote,
			final int timeout) throws IOException {
		this.remoteAddress = remote;
		this.connectTimeout = timeout;

		if (sock.isConnected()) {
			close();
		}
		if (sock.isClosed()) {
			sock = new Socket();
		}

		sock.connect(remote, timeout);
		localAddress = sock.getLocalSocketAddress();
		remoteAddress = sock.getRemoteSocketAddress();
		if (readTimeout > 0) {
			setSoTimeout(readTimeout);
		}
		setKeepAlive(keepAlive);
	}

	/**
	 * close leaves remoteAddress in place, so this dials the last connected peer again with the
	 * saved timeout.
	 */
	public synchronized void reconnect() throws IOException {
		close();
		connect(remoteAddress, connectTimeout);
	}

	/**
	 * Kept so connect can apply it again to a replacement socket.
	 */
	public void setKeepAlive(final boolean on) throws IOException {
		sock.setKeepAlive(on);
		this.keepAlive = on;
	}

	/**
	 * A positive value makes a blocked read throw SocketTimeoutException out of read. The value is
	 * kept so connect applies it again.
	 */
	public void setSoTimeout(final int timeout) throws IOException {
		sock.setSoTimeout(timeout);
		this.readTimeout = timeout;
	}

	@Override
	public int available() {
		int count;
		if (isClosed()) {
			count = -1;
		} else {
			try {
				count = getInputStream().available();
				if (count < 0) {
					close();
				}
			} catch (IOException e) {
				close();
				count = -1;
			}
		}
		return count;
	}

	@Override
	public int read(final byte[] bf, int offset, int len) throws IOException {
		int total;
		if (isClosed()) {
			total = -1;
		} else {
			total = 0;
			int n = 0;
			synchronized (readLock) {
				while (len > 0) {
					n = doRead(bf, offset, len);
					if (n < 0) {
						break;
					} else if (n == 0) {
						try {
							readLock.wait(50L);
						} catch (InterruptedException e) {
							break;
						}
						continue;
					}
					offset += n;
					total += n;
					len -= n;
				}
			}
			// -1 is returned only when the stream ended before any byte was read; data already
			// read wins.
			if (n < 0) {
				if (total == 0) {
					total = -1;
				}
			}
		}
		return total;
	}

	protected int doRead(final byte[] bf, final int offset, final int len)
			throws IOException {
		int count;
		if (isClosed()) {
			count = -1;
		} else {
			lastActiveTime = System.currentTimeMillis();
			count = getInputStream().read(bf, offset, len);
		}
		return count;
	}

	@Override
	public boolean write(final byte[] bf, int offset, int len)
			throws IOException {
		boolean ok = false;
		if (!isClosed()) {
			synchronized (writeLock) {
				while (len > 0) {
					int n = doWrite(bf, offset, len);
					if (n < 0) {
						break;
					} else if (n == 0) {
						try {
							writeLock.wait(50L);
						} catch (InterruptedException e) {
							break;
						}
					} else {
						offset += n;
						len -= n;
					}
				}
				if (len == 0) {
					ok = true;
				}
			}
		}
		return ok;
	}

	/**
	 * OutputStream.write sends all len bytes or throws, so a normal return is len and write's loop
	 * ends after one pass.
	 */
	protected int doWrite(final byte[] bf, final int offset, int len)
			throws IOException {
		if (isClosed()) {
			len = -1;
		} else {
			lastActiveTime = System.currentTimeMillis();
			getOutputStream().write(bf, offset, len);
		}
		return len;
	}
}
