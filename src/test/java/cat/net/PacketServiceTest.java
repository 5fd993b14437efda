/*
 * Runs PacketService over a real TCPServer on loopback, with this class as the event handler for
 * both ends. Server-side links push each payload to srv and answer with "re:" plus the payload,
 * while PacketClient links push to cli. Packets are framed by a 2-byte big-endian length that
 * counts the header itself, and onCheckPacketSize tells the service when a whole packet is
 * buffered. The tests check split and joined writes, client reconnection after a server restart,
 * and the link closing when a packet exceeds the size limit.
 */
package cat.net;

import static org.junit.Assert.*;

import cat.io.Buffer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** PacketService on a TCPServer and PacketClient, framed by a 2-byte length header (whole packet size). */
public class PacketServiceTest implements PacketEventHandler {
	/**
	 * Payloads as strings without their header, seen by the server end (srv) and the client end
	 * (cli); the handler adds from network threads while the test polls.
	 */
	final BlockingQueue srv = new LinkedBlockingQueue(), cli = new LinkedBlockingQueue();
	volatile int clientConnects;
	TCPServer server;

	/**
	 * The header is the total length including its own two bytes, high byte first; "hello" gives 7
	 * bytes beginning 0x00 0x07.
	 */
	static byte[] packet(String s) {
		byte[] b = s.getBytes(), p = new byte[b.length + 2];
		p[0] = (byte) (p.length >> 8);
		p[1] = (byte) p.length;
		System.arraycopy(b, 0, p, 2, b.length);
		return p;
	}

	static Object take(BlockingQueue q) throws InterruptedException {
		return q.poll(5, TimeUnit.SECONDS);
	}

	void start(int port, int maxKB) throws Exception {
		server = new TCPServer("p", "127.0.0.1", port, new PacketService(this, maxKB, null), null);
		server.start();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	public void onConnect(TCPConnection link) {
		if (link instanceof PacketClient) clientConnects++;
	}

	public void onDisconnect(TCPConnection link) {}

	/**
	 * Returns 0 while fewer than 2 bytes, or fewer than the announced length, are buffered;
	 * otherwise it returns the packet size. The & 0xFFFF reads the header unsigned, so lengths
	 * above 32767 do not come out negative.
	 */
	public int onCheckPacketSize(TCPConnection link, Buffer bf) {
		int n = bf.length() < 2 ? 0 : bf.getShort(0) & 0xFFFF;
		return bf.length() >= n ? n : 0;
	}

	/**
	 * Skips the 2-byte header. Only a TCPRequest, the server's end of a link, replies; the client
	 * end just records, so replies are not answered in turn.
	 */
	public void onDisposePacket(TCPConnection link, byte[] data, int offset, int len) throws Exception {
		String s = new String(data, offset + 2, len - 2);
		if (link instanceof TCPRequest) {
			srv.add(s);
			link.write(packet("re:" + s));
		} else {
			cli.add(s);
		}
	}

	@Test(timeout = 30000)
	public void testPacketsSplitJoinedAndClientReconnects() throws Exception {
		int p = TCPServerTest.freePort();
		start(p, 0);
		long interval = PacketClient.reconnectInterval;
		// A short reconnect delay lets the client come back within waitFor's window after the
		// restart. The static value is put back in finally.
		PacketClient.reconnectInterval = 100;
		PacketClient c = new PacketClient(this);
		c.connect("127.0.0.1", p);
		c.start();
		try {
			assertTrue(c.write(packet("hello")));
			assertEquals("hello", take(srv));
			assertEquals("re:hello", take(cli));

			byte[] b = packet("split");
			// Sends only the header and two payload bytes of the 7-byte packet; the 200 ms pause
			// shows the service holds them without delivering.
			c.write(b, 0, 4);
			Thread.sleep(200);
			assertNull(srv.poll());
			c.write(b, 4, b.length - 4);
			assertEquals("split", take(srv));

			byte[] one = packet("one"), two = packet("two"), both = new byte[one.length + two.length];
			System.arraycopy(one, 0, both, 0, one.length);
			System.arraycopy(two, 0, both, one.length, two.length);
			// Two packets in one write must still arrive as two payloads, in order.
			c.write(both);
			assertEquals("one", take(srv));
			assertEquals("two", take(srv));
			assertEquals("re:split", take(cli));
			assertEquals("re:one", take(cli));
			assertEquals("re:two", take(cli));

			// Restarts on the same port; clientConnects reaches 2 only once the client's reconnect
			// succeeds.
			server.stop();
			start(p, 0);
			TCPServerTest.waitFor(() -> clientConnects == 2);
			assertTrue(c.write(packet("back")));
			assertEquals("back", take(srv));
			assertEquals("re:back", take(cli));
		} finally {
			c.stop();
			PacketClient.reconnectInterval = interval;
		}
	}

	@Test(timeout = 30000)
	public void testPacketOverLimitClosesLink() throws Exception {
		int p = TCPServerTest.freePort();
		// Sets a limit of 1 KB; a 1022-character payload plus its header is exactly 1024 bytes.
		start(p, 1);
		TCPClient c = TCPServerTest.client(null, p);
		String kb = new String(new char[1022]).replace('\0', 'x');
		assertTrue(c.write(packet(kb))); // 1024 bytes: at the limit
		assertEquals(kb, take(srv));
		// One more character makes 1025 bytes, over the limit, so the server closes the link
		// instead of delivering; the read loop ends and srv stays empty.
		assertTrue(c.write(packet(kb + "y")));
		byte[] one = new byte[1];
		while (c.read(one) == 1) ; // the reply to the first, if it left before the close; then the end
		assertNull(srv.poll());
	}
}
