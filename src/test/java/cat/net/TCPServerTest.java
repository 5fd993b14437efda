/*
 * Tests TCPServer with this class as its handler, which echoes every byte read back on the same
 * TCPRequest, or reads into gathered when that is set. TCPClient helpers connect on loopback with
 * a 5-second read timeout. The tests cover two listening ports, client reconnect, connect and
 * disconnect counts, half-shutdown, allow and deny lists, and closing idle links by running the
 * server's check task directly. connects and disconnects are volatile because server threads
 * update them while the test thread polls.
 */
package cat.net;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** TCPServer (echo handler) with TCPRequest and its work queues, TCPClient, IP allow/deny, idle timeout. */
public class TCPServerTest implements TCPServerEventHandler {
	TCPServer server;
	volatile int connects, disconnects;
	volatile ByteBuffer gathered;

	/**
	 * Binds port 0 on loopback so the system picks an unused port, then closes that socket so the
	 * server can bind the number returned.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	/**
	 * Polls up to 200 times, 25 ms apart (about 5 s), then fails if the condition is still false.
	 */
	static void waitFor(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++) Thread.sleep(25);
		assertTrue(c.getAsBoolean());
	}

	TCPServer start(int... ports) throws Exception {
		InetSocketAddress[] as = new InetSocketAddress[ports.length];
		for (int i = 0; i < ports.length; i++) as[i] = new InetSocketAddress("127.0.0.1", ports[i]);
		server = new TCPServer("t", as, 0, this, null);
		server.start();
		return server;
	}

	/**
	 * local, when given, is the source address bound before connecting; the IP tests use it to
	 * come from 127.0.1.x.
	 */
	static TCPClient client(String local, int port) throws Exception {
		TCPClient c = new TCPClient();
		if (local != null) c.bind(local);
		c.setSoTimeout(5000);
		c.connect("127.0.0.1", port, 2000);
		return c;
	}

	/**
	 * Expects one read to return all s.length() bytes; with ASCII text the byte and char counts
	 * match.
	 */
	static String echo(TCPClient c, String s) throws Exception {
		assertTrue(c.write(s.getBytes()));
		byte[] b = new byte[s.length()];
		assertEquals(b.length, c.read(b));
		return new String(b);
	}

	@After
	public void stop() throws Exception {
		if (server != null) server.stop();
	}

	public void onAttach(TCPServer s) {}
	public boolean onAccept(TCPServer s, TCPRequest r) { return true; }
	public void onConnect(TCPServer s, TCPRequest r) { connects++; }
	public void onDisconnect(TCPServer s, TCPRequest r) { disconnects++; }
	public void onError(TCPServer s, TCPRequest r, String m, Throwable t) {}
	/**
	 * available() sizes the buffer, and only the number of bytes actually read is written back.
	 */
	public void onRead(TCPServer s, TCPRequest r) throws Exception {
		if (gathered != null) { // gather into one buffer instead of echoing
			r.read(gathered);
			return;
		}
		byte[] b = new byte[r.available()];
		r.write(b, 0, r.read(b));
	}

	@Test(timeout = 30000)
	public void testEchoOnTwoPortsAndClientReconnect() throws Exception {
		int p1 = freePort(), p2 = freePort();
		start(p1, p2);
		TCPClient a = client(null, p1), b = client(null, p2);
		assertEquals("hello", echo(a, "hello"));
		assertEquals("world", echo(b, "world"));
		assertTrue(a.write("ab".getBytes()) && a.write("cd".getBytes()));
		byte[] four = new byte[4];
		assertEquals(4, a.read(four)); // read fully across two echoes
		assertEquals("abcd", new String(four));
		assertEquals(2, server.getRequests().length);

		// reconnect gives a a new link, making three connects in all (a, b, then a again) and one
		// disconnect for a's old link.
		a.reconnect();
		assertEquals("again", echo(a, "again"));
		waitFor(() -> disconnects == 1);
		assertEquals(3, connects);
		assertEquals(3, server.getStatistics().getLong("cat.net.TCPServer@totalAcceptCount", -1));
		b.close();
		// Closing b leaves only a's new link in the request list.
		waitFor(() -> server.getRequests().length == 1);
	}

	@Test(timeout = 30000)
	public void testReadIntoByteBufferAndCloseAfterHalfShutdown() throws Exception {
		int p = freePort();
		start(p);
		gathered = ByteBuffer.allocate(64);
		TCPClient c = client(null, p);
		waitFor(() -> server.getRequests().length == 1);
		assertEquals(0, server.getRequests()[0].read(gathered)); // nothing queued yet
		assertTrue(c.write("ab".getBytes()));
		// Waiting on position makes sure the first write has been read before the second is sent,
		// so the bytes land in order.
		waitFor(() -> gathered.position() == 2);
		assertTrue(c.write("cd".getBytes()));
		waitFor(() -> gathered.position() == 4);
		assertEquals("abcd", new String(gathered.array(), 0, 4));
		// read fills from the current position and leaves the limit at 64, so the server does not
		// flip the buffer.
		assertEquals(64, gathered.limit());

		// Half-closing output before close must not stop the client from closing and later
		// reconnecting; with gathered null the handler echoes again.
		c.getSocket().shutdownOutput();
		c.close();
		assertTrue(c.getSocket().isClosed());
		gathered = null;
		c.reconnect();
		assertEquals("again", echo(c, "again"));
	}

	@Test(timeout = 30000)
	public void testIpCheckClosesRefusedAddresses() throws Exception {
		int p = freePort();
		// IP checking is switched on before any client connects.
		start(p).setIpCheck(true);
		IPChecker deny = new IPChecker();
		deny.addPattern("127.0.1.*");
		server.setInvalidIP(deny);
		assertEquals(-1, client("127.0.1.1", p).read(new byte[1]));

		IPChecker allow = new IPChecker();
		allow.add("127.0.1.2");
		// Removes the deny list and sets an allow list of one address instead.
		server.setInvalidIP(null);
		server.setValidIP(allow);
		assertEquals(-1, client("127.0.1.1", p).read(new byte[1])); // not on the allow list
		assertEquals("ok", echo(client("127.0.1.2", p), "ok"));
		assertEquals("ok", echo(client(null, p), "ok")); // 127.0.0.* always passes
		// Only the two accepted clients count as connects; refused ones never reach onConnect.
		assertEquals(2, connects);
	}

	@Test(timeout = 30000)
	public void testIdleConnectionClosed() throws Exception {
		int p = freePort();
		// Links idle longer than 1000 ms are closed when the check runs. The 1200 ms sleep puts
		// idle past that, while busy's echo right after renews its activity.
		start(p).setMaxLinkIdleTime(1000);
		TCPClient idle = client(null, p), busy = client(null, p);
		Thread.sleep(1200);
		assertEquals("x", echo(busy, "x"));
		// the task that the server's timer runs every minute, run now
		Constructor k = Class.forName("cat.net.TCPServer$ActiveCheckTask").getDeclaredConstructor(TCPServer.class);
		k.setAccessible(true);
		((TimerTask) k.newInstance(server)).run();
		// The task closed idle but left busy open, giving exactly one disconnect.
		assertEquals(-1, idle.read(new byte[1]));
		assertEquals("y", echo(busy, "y"));
		assertEquals(1, disconnects);
	}
}
