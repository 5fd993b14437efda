package cat.net;

import cat.io.Buffer;

/**
 * packet connection event handler.
 */
public interface PacketEventHandler {

	/**
	 * trigger when a connection is established.
	 */
	void onConnect(TCPConnection link);
	
	/**
	 * trigger when a connection is closed.
	 */
	void onDisconnect(TCPConnection link);

	/**
	 * trigger when bytes are received, to find out whether the buffer holds a whole packet.
	 * <p>
	 * return 0 or less to wait for more bytes.
	 * </p>
	 * @return packet total size (include header size)
	 */
	int onCheckPacketSize(TCPConnection link, Buffer bf);
	
	/**
	 * trigger when packet received completed.
	 */
	void onDisposePacket(TCPConnection link, byte[] data, int offset, int len) throws Exception;
	
}
