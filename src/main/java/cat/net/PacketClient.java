/*
 * Runs a TCP client whose reader thread reads bytes into a growing buffer, asks the handler or an
 * overriding subclass for the size of the next complete packet, then pops and dispatches each
 * packet. When the connection ends or a read fails, the thread sleeps reconnectInterval and
 * reconnects, dropping any partial packet. start creates the thread and waits up to 2 seconds for
 * it to signal after onThreadStart; stop closes the socket, flags and interrupts the thread and
 * joins it. connect and close fire the handler's connect and disconnect callbacks.
 */
package cat.net;

import cat.io.Buffer;
import cat.io.LinkedBuffer;
import cat.io.Logger;
import cat.util.Mapping;
import cat.util.ThreadLifeEventHandler;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * easy use packet client based on TCP.
 * <p>
 * a reader thread splits the received bytes into packets and reconnects automatically when the connection is lost.
 * </p>
 */
public class PacketClient extends TCPClient {
	
	/**
	 * Initial read chunk size; static, so it applies to every client, and the reader's array grows
	 * past it when a larger packet arrives.
	 */
	public static int readBufferSize = 2048;
	
	/**
	 * auto reconnect interval, millisecond.
	 */
	public static long reconnectInterval = 10000;
	
	private PacketEventHandler handler;
	
	private Logger logger;
	
	public PacketClient(PacketEventHandler handler, Logger logger) {
		this.setEventHandler(handler);
		this.setLogger(logger);
	}

	public PacketClient() {
		this(null, null);
	}
	
	public PacketClient(PacketEventHandler handler) {
		this(handler, null);
	}
	
	public void setEventHandler(PacketEventHandler handler) {
		this.handler = handler;
	}
	
	public PacketEventHandler getEventHandler() {
		return this.handler;
	}
	
	public void setLogger(Logger logger) {
		if (logger == null) {
			// A null logger is replaced so later error and warn calls need no null check.
			this.logger = new Logger();
		} else {
			this.logger = logger;
		}
	}
	
	public Logger getLogger() {
		return this.logger;
	}
	
	private ReaderThread reader = null;
	 
	public void start() {
		if (this.reader == null) {
			this.reader = new ReaderThread(new StringBuffer(this.getName()).append("@").append(this.getId()).append(".Reader").toString());
			// Locking before starting the thread means its notifyAll cannot run until wait has
			// released the monitor, so the signal is not missed; the 2000 ms cap lets start return
			// if onThreadStart hangs.
			synchronized (this.reader) {
				this.reader.start();
				try {
					this.reader.wait(2000);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	public void stop() {
		if (this.reader != null) {
			// Closing first ends a pending read; toExit and interrupt then end the loop or its
			// reconnect sleep, and join waits until onThreadEnd has run.
			this.close();
			this.reader.toExit = true;
			this.reader.interrupt();
			try {
				this.reader.join();
			} catch (InterruptedException e) {
			}
			this.reader = null;
		}
	}
	
	@Override
	public void close() {
		// Measured before super.close, so onDisconnect is fired only if the connection looked open
		// beforehand.
		boolean wasOpen = this.isConnected() && !this.getSocket().isClosed();
		super.close();
		if (wasOpen) {
			this.onDisconnect();
		}
	}

	@Override
	public void connect(SocketAddress remote, int timeout) throws IOException {
		// onConnect runs only when super.connect returned without throwing.
		super.connect(remote, timeout);
		this.onConnect();
	}

	private class ReaderThread extends Thread {
		
		final PacketClient client = PacketClient.this;
		
		boolean toExit = false;

		public ReaderThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			try {
				client.onThreadStart();
			} catch (Throwable t) {
				client.logger.error(new StringBuffer().append(client).append(" onThreadStart error!").toString(), t);
			}
			
			synchronized (this) {
				this.notifyAll();
			} 
			
			Buffer bf = new LinkedBuffer(16384);
			
			byte[] tmp = new byte[PacketClient.readBufferSize];
			
			boolean showInfo = true;
			
			while (!this.toExit) {
				try {
					while (!toExit && client.isConnected() && !client.isClosed()) {
						// Asks for at least 1 byte even when available() is 0, and never more than
						// the array holds.
						int len = Math.min(tmp.length, Math.max(client.available(), 1));
						len = client.read(tmp, 0, len);
						if (len >= 0) {
							// A 0-byte read waits 50 ms; a negative result means end of stream, so
							// the client closes and leaves the loop to reconnect.
							if (len == 0) {
								Thread.sleep(50);
								continue;
							}
							bf.append(tmp, 0, len);
						} else {
							client.close();
							break;
						}
						// Drains every complete packet already buffered. The cap is 1024 kb, i.e.
						// 1048576 bytes; the exception reaches the outer catch, which logs it and
						// closes the connection.
						while ((len = client.onCheckPacketSize(bf)) > 0) {
							if (len > PacketService.DEFAULT_MAX_PACKET_SIZE * 1024L) {
								throw new RuntimeException(new StringBuffer("packet size overflow! [more than ").append(PacketService.DEFAULT_MAX_PACKET_SIZE).append("kb]").toString());
							}
							if (len > tmp.length) {
								tmp = new byte[len];
							}
							bf.pop(tmp, 0, len);
							// A failing handler is counted and logged but the connection stays
							// open.
							try {
								long t = System.currentTimeMillis();
								client.onDisposePacket(tmp, 0, len);
								client.addHandledPacketCount(System.currentTimeMillis()-t);
							} catch (Throwable t) {
								client.handleErrorPacketCount++;
								client.logger.error(new StringBuffer().append(client).append(" disposePacket error!").toString(), t);
							}
						}
					}
					if (!toExit) {
						try {
							Thread.sleep(reconnectInterval);
							if (!toExit) {
								if (!client.isConnected() || client.isClosed()) {
									client.reconnect();
								}
								// The buffer and the one-time failure message are reset only when
								// reconnect did not throw.
								bf.clear();
								showInfo = true;
							}
						} catch (InterruptedException e) {
						} catch (Throwable e) {
							if (showInfo) {
								client.logger.error(new StringBuffer().append(client).append(" reconnect failed.").toString());
								showInfo = false;
							}
						}
					}
				} catch (InterruptedException e) {
				} catch (Throwable e) {
					// Errors are logged and closed only if the client is still open, so reads
					// ended by stop's close are not reported.
					if (!client.isClosed()) {
						client.logger.error(new StringBuffer().append(client).append(" read error!").toString(), e);
						client.close();
					}
				}
			}
			
			try {
				client.onThreadEnd();
			} catch (Throwable t) {
				client.logger.error(new StringBuffer().append(client).append(" onThreadEnd error!").toString(), t);
			}
		}		
	}

	protected void onThreadStart() {
		// A handler that implements ThreadLifeEventHandler takes priority; the client's own
		// implementation is then not called.
		if (this.handler instanceof ThreadLifeEventHandler) {
			((ThreadLifeEventHandler) this.handler).onThreadStart();
		} else if (this instanceof ThreadLifeEventHandler) {
			((ThreadLifeEventHandler) this).onThreadStart();
		}
	}
	
	protected void onThreadEnd() {
		if (this.handler instanceof ThreadLifeEventHandler) {
			((ThreadLifeEventHandler) this.handler).onThreadEnd();
		} else if (this instanceof ThreadLifeEventHandler) {
			((ThreadLifeEventHandler) this).onThreadEnd();
		}
	}

	protected void onConnect() {
		if (this.handler != null) {
			this.handler.onConnect(this);
		}
	}

	protected void onDisconnect() {
		if (this.handler != null) {
			this.handler.onDisconnect(this);
		}
	}
	
	/**
	 * Must return the packet size; with no handler and no override it throws, and the reader then
	 * logs a read error and closes.
	 */
	protected int onCheckPacketSize(Buffer bf) {
		if (this.handler == null) {
			logger.warn("overwrite PacketClient.onCheckPacketSize(Buffer bf) to check the packet size!");
			throw new UnsupportedOperationException();
		}
		return this.handler.onCheckPacketSize(this, bf);
	}
	
	protected void onDisposePacket(byte[] data, int offset, int len) throws Exception {
		if (this.handler != null) {
			this.handler.onDisposePacket(this, data, offset, len);
		} else {
			// With no handler each packet closes the connection.
			this.close();
			logger.warn("overwrite PacketClient.onDisposePacket(byte[] data, int offset, int len) to dispose the packet!");
		}
	}
	
	protected int handledPacketCount = 0;
	
	protected int handleErrorPacketCount = 0;
	
	protected long peakHandlePacketTime = 0;
	
	protected double averageHandlePacketTime = 0;
	
	protected void addHandledPacketCount(long t) {
		if (t > this.peakHandlePacketTime) {
			this.peakHandlePacketTime = t;
		}
		// Running mean: with average 4 over 2 packets and t = 10, (4*2+10)/3 = 6; the count rises
		// before the division.
		this.averageHandlePacketTime = (this.averageHandlePacketTime * this.handledPacketCount + t) / (++this.handledPacketCount);
	}
	
	public Mapping getStatistics() {
		Mapping m = new Mapping();
		m.setInt("handledPacketCount", this.handledPacketCount);
		m.setInt("handleErrorPacketCount", this.handleErrorPacketCount);
		m.setLong("peakHandlePacketTime", this.peakHandlePacketTime);
		m.setDouble("averageHandlePacketTime", this.averageHandlePacketTime);
		return m;
	}
}
