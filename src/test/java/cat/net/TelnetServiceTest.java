/*
 * Drives TelnetService over a raw socket. Before each test, a server starts on a free loopback
 * port, a socket connects, and the test waits until onConnect has added a "greet" command to the
 * new Console and stored it. send writes a CRLF-ended line and reads until the expected text shows
 * up. The tests cover help, argument parsing, unknown commands, exit closing the link, and 0xFF
 * bytes reaching the console's input stream as data.
 */
package cat.net;

import static org.junit.Assert.*;

import cat.io.Console;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** TelnetService on a TCPServer: a Console per connection, driven over a socket. */
public class TelnetServiceTest implements TelnetEventHandler {
	TCPServer server;
	Socket sock;
	volatile Console console;
	volatile boolean disconnected;

	public void onConnect(Console c) throws Exception {
		c.addCommand("greet", this, "greet", "greet NAME...");
		console = c;
	}

	public void onDisconnect(Console c) {
		disconnected = true;
	}

	public void greet(Console c, String args) {
		c.getOutput().println("hello " + String.join("|", Console.parseArguments(args)));
	}

	@Before
	public void start() throws Exception {
		int p = TCPServerTest.freePort();
		server = new TCPServer("telnet", "127.0.0.1", p, new TelnetService(this), null);
		server.start();
		sock = new Socket("127.0.0.1", p);
		sock.setSoTimeout(5000);
		// console is set only in onConnect, so this waits until the server side of the link
		// exists.
		TCPServerTest.waitFor(() -> console != null);
	}

	@After
	public void stop() throws Exception {
		sock.close();
		server.stop();
	}

	/**
	 * Reads byte by byte, each cast to a char, until want appears or the stream ends; a want that
	 * never comes makes it read up to the close.
	 */
	String send(String line, String want) throws Exception {
		sock.getOutputStream().write((line + "\r\n").getBytes());
		StringBuilder sb = new StringBuilder();
		InputStream in = sock.getInputStream();
		int b;
		while (sb.indexOf(want) < 0 && (b = in.read()) != -1) sb.append((char) b);
		return sb.toString();
	}

	@Test(timeout = 30000)
	public void testCommandsUnknownCommandAndExit() throws Exception {
		String help = send("help", "greet NAME...");
		assertTrue(help, help.contains("exit"));
		// parseArguments drops the extra spaces, leaving the arguments ann and bob.
		assertTrue(send("greet  ann   bob", "hello ann|bob").endsWith("hello ann|bob"));
		// An unknown command is answered with text ending in a colon and the command line, and the
		// console keeps serving.
		assertTrue(send("nope x", ": nope x").endsWith(": nope x"));
		assertTrue(send("greet me", "hello me").endsWith("hello me")); // still serving
		// "never" does not appear, so this reads until the server closes after exit.
		send("exit", "never");
		assertEquals(-1, sock.getInputStream().read());
		TCPServerTest.waitFor(() -> disconnected);
		// The closed link is gone from the server's request list.
		assertEquals(0, server.getRequests().length);
	}

	@Test(timeout = 30000)
	public void testFFByteDoesNotEndConsoleStream() throws Exception {
		TCPRequest request = (TCPRequest) console.getProperty("telnet.request");
		// the console's input stream over this connection
		Constructor k = Class.forName("cat.net.TelnetService$TelnetConsoleInputStream").getDeclaredConstructor(TelnetService.class, TCPRequest.class);
		k.setAccessible(true);
		// Builds a second input stream over the same request through the nested class's
		// constructor, with the service as its outer instance.
		InputStream in = (InputStream) k.newInstance(server.getEventHandler(), request);
		sock.getOutputStream().write(new byte[] { (byte) 0xFF, (byte) 0xFB, 'A' }); // IAC WILL, no line end yet
		TCPServerTest.waitFor(() -> {
			try {
				return in.available() == 3;
			} catch (Exception e) {
				return false;
			}
		});
		// 0xFF comes back as 255, a data byte, and not as -1, so it does not end the stream.
		assertEquals(0xFF, in.read());
		assertEquals(0xFB, in.read());
		assertEquals('A', in.read());
	}
}
