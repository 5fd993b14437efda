/*
 * Serves packet connections as a server event handler: for each request it keeps a byte buffer in
 * a request property, appends what is readable, cuts complete packets using the size from the
 * handler and passes each to the handler. Connect and disconnect events are forwarded to the
 * handler. Server and thread lifecycle calls are passed on only when the handler also implements
 * those interfaces. Statistics on packet handling are added, under a class-name prefix, to the
 * attached server's mapping when a server is attached.
 */
package cat.net;

import cat.io.Buffer;
import cat.io.LinkedBuffer;
import cat.io.Logger;
import cat.util.Mapping;
import cat.util.ServerLifeEventHandler;
import cat.util.ThreadLifeEventHandler;

/**
 * easy-use packet service based on TCP Service.
 * <p>
 * the bytes read from each request are buffered, split into packets by
 * PacketEventHandler.onCheckPacketSize(link, bf) and passed to
 * PacketEventHandler.onDisposePacket(link, data, offset, len).
 * </p>
 */
public class PacketService implements TCPServerEventHandler, ThreadLifeEventHandler, ServerLifeEventHandler {
	
	/**
	 * In kb; PacketClient also uses it as its fixed packet limit.
	 */
	public static final int DEFAULT_MAX_PACKET_SIZE = 1024; //kb
	
	private PacketEventHandler handler;

	private Logger logger;
	
	/**
	 * Packet limit for this service, in kb.
	 */
	private int maxPacketSize = DEFAULT_MAX_PACKET_SIZE; //kb
	
	public PacketService(PacketEventHandler handler, int maxPacketSize, Logger logger) {
		this.setEventHandler(handler);
		this.setLogger(logger);
		this.setMaxPacketSize(maxPacketSize);
	}
	
	public PacketService() {
		this(null, 0, null);
	}
	
	public PacketService(PacketEventHandler handler) {
		this(handler, 0, null);
	}

	public void setEventHandler(PacketEventHandler handler) {
		this.handler = handler;
	}
	
	public PacketEventHandler getEventHandler() {
		return this.handler;
	}
	
	public void setLogger(Logger logger) {
		if (logger == null) {
			this.logger = new Logger();
		} else {
			this.logger = logger;
		}
	}
	
	public Logger getLogger() {
		return this.logger;
	}
	
	public void setMaxPacketSize(int maxPacketSize) {
		// Zero or negative falls back to the default, so the constructors that pass 0 get 1024 kb.
		if (maxPacketSize > 0) {
			this.maxPacketSize = maxPacketSize;
		} else {
			this.maxPacketSize = DEFAULT_MAX_PACKET_SIZE;
		}
	}
	
	public int getMaxPacketSize() {
		return this.maxPacketSize;
	}
	
	private TCPServer tcpServer = null;

	public TCPServer getServer() {
		return this.tcpServer;
	}
	
	@Override
	public void onAttach(TCPServer server) {
		// Kept so getStatistics can start from the server's own mapping.
		this.tcpServer = server;
	}
	
	@Override
	public void onStarting(Object server) throws Exception {
		if (this.handler instanceof ServerLifeEventHandler) {
			((ServerLifeEventHandler) this.handler).onStarting(server);
		}
	}
	
	@Override
	public void onStarted(Object server) throws Exception {
		if (this.handler instanceof ServerLifeEventHandler) {
			((ServerLifeEventHandler) this.handler).onStarted(server);
		}
	}
	
	@Override
	public void onStopping(Object server) throws Exception {
		if (this.handler instanceof ServerLifeEventHandler) {
			((ServerLifeEventHandler) this.handler).onStopping(server);
		}
	}
	
	@Override
	public void onStopped(Object server) throws Exception {
		if (this.handler instanceof ServerLifeEventHandler) {
			((ServerLifeEventHandler) this.handler).onStopped(server);
		}
	}
	
	@Override
	public void onThreadStart() {
		if (this.handler instanceof ThreadLifeEventHandler) {
			((ThreadLifeEventHandler) this.handler).onThreadStart();
		}
	}

	@Override
	public void onThreadEnd() {
		if (this.handler instanceof ThreadLifeEventHandler) {
			((ThreadLifeEventHandler) this.handler).onThreadEnd();
		}
	}
	
	@Override
	public boolean onAccept(TCPServer server, TCPRequest request) throws Exception {
		// Every connection is accepted; no filtering happens here.
		return true;
	}

	@Override
	public void onConnect(TCPServer server, TCPRequest request) throws Exception {
		if (this.handler != null) {
			this.handler.onConnect(request);
		}
	}

	@Override
	public void onDisconnect(TCPServer server, TCPRequest request) throws Exception {
		if (this.handler != null) {
			this.handler.onDisconnect(request);
		}
	}

	@Override
	public void onRead(TCPServer server, TCPRequest request) throws Exception {
		// Created on the first read of each request and stored on it, so a partial packet survives
		// until the next onRead call.
		Buffer bf = (Buffer) request.getProperty("packet.rbf");
		if (bf == null) {
			bf = new LinkedBuffer(16384);
			request.setProperty("packet.rbf", bf);
		}
		// Reads only what available() reports; with 0 nothing is read. The array is reused for
		// popped packets when large enough, otherwise replaced.
		int len = request.available();
		if (len > 0) {
			byte[] data = new byte[len];
			len = request.read(data);
			if (len > 0) {
				bf.append(data, 0, len);
				while ((len = onCheckPacketSize(request, bf)) > 0) {
					// The limit is computed as a long so a large kb value cannot overflow; the
					// default gives 1048576 bytes. This exception is not caught within onRead.
					if (len > this.maxPacketSize * 1024L) {
						throw new RuntimeException(new StringBuffer("packet size overflow! [more than ").append(this.maxPacketSize).append("kb]").toString());
					}
					if (len > data.length) {
						data = new byte[len];
					}
					bf.pop(data, 0, len);
					// A failing handler is counted and logged, and the loop goes on with the next
					// buffered packet.
					try {
						long t = System.currentTimeMillis();
						onDisposePacket(request, data, 0, len);
						this.addHandledPacketCount(System.currentTimeMillis()-t);
					} catch (Throwable t) {
						this.handleErrorPacketCount++;
						logger.error(new StringBuffer().append(request).append(" disposePacket error!").toString(), t);
					}
				}
			}
		}
	}

	@Override
	public void onError(TCPServer server, TCPRequest request, String msg, Throwable e) {
		// A null message prints as "null"; a null request adds nothing after the server.
		logger.error(new StringBuffer(String.valueOf(msg)).append(" [").append(server).append(request == null ? "" : new StringBuffer(" - ").append(request).toString()).append("]").toString(), e);
	}
	
	protected int onCheckPacketSize(TCPConnection link, Buffer bf) {
		if (this.handler == null) {
			logger.warn("overwrite PacketService.onCheckPacketSize(TCPConnection link, Buffer bf) to check the packet size!");
			// With no handler and no override, each read throws here.
			throw new UnsupportedOperationException();
		}
		return this.handler.onCheckPacketSize(link, bf);
	}
	
	protected void onDisposePacket(TCPConnection link, byte[] data, int offset, int len) throws Exception {
		if (this.handler != null) {
			this.handler.onDisposePacket(link, data, offset, len);
		} else {
			// With no handler the packet closes its connection.
			link.close();
			logger.warn("overwrite PacketService.onDisposePacket(TCPConnection link, byte[] data, int offset, int len) to dispose the packet!");
		}
	}
	
	private int handledPacketCount = 0;

	private int handleErrorPacketCount = 0;
	
	private long peakHandlePacketTime = 0;
	
	private double averageHandlePacketTime = 0;
	
	private void addHandledPacketCount(long t) {
		if (t > this.peakHandlePacketTime) {
			this.peakHandlePacketTime = t;
		}
		// Same running mean as the client: average 4 over 2 packets and t = 10 gives (8+10)/3 = 6.
		this.averageHandlePacketTime = (this.averageHandlePacketTime * this.handledPacketCount + t) / (++this.handledPacketCount);
	}
	
	public Mapping getStatistics() {
		Mapping mapping = null;
		if (this.tcpServer == null) {
			mapping = new Mapping();
		} else {
			mapping = this.tcpServer.getStatistics();
		}
		// Keys take the runtime class name plus "@", so a subclass reports under its own name.
		String prefix = this.getClass().getName();
		mapping.setInt(new StringBuffer(prefix).append("@handledPacketCount").toString(), this.handledPacketCount);
		mapping.setInt(new StringBuffer(prefix).append("@handleErrorPacketCount").toString(), this.handleErrorPacketCount);
		mapping.setLong(new StringBuffer(prefix).append("@peakHandlePacketTime").toString(), this.peakHandlePacketTime);
		mapping.setDouble(new StringBuffer(prefix).append("@averageHandlePacketTime").toString(), this.averageHandlePacketTime);
		return mapping;
	}
}
