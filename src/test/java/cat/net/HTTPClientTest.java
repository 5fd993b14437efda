/*
 * Runs HTTPClient against a JDK HttpServer started for each test on a free loopback port. The
 * handler's reply echoes the request's User-Agent, so the default-header test can see what the
 * client sent. A request for /missing gets 404 with the same kind of body. A connection to an
 * unused port must end in ConnectException, and close may safely be called twice.
 */
package cat.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** HTTPClient against a JDK HTTP server on 127.0.0.1 that answers with the request's User-Agent. */
public class HTTPClientTest {
	HttpServer http;
	String base;

	@Before
	public void start() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below into base.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			byte[] b = ("ua=" + x.getRequestHeaders().getFirst("User-Agent")).getBytes("utf-8");
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404 : 200, b.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(b);
			}
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@After
	public void stop() {
		http.stop(0);
	}

	@Test(timeout = 30000)
	public void testGetWithDefaultUserAgent() throws Exception {
		// The default is static, so it stays set for later tests. The 404 test only checks the
		// "ua=" prefix, so it passes either way.
		HTTPClient.setDefaultRequestProperty("User-Agent", "Test YYBrowser/1.0 XHClient/1.0(1)");
		HTTPClient client = new HTTPClient();
		try {
			client.setRequest(base + "/props.json?t=1");
			// getConnection is available after setRequest and before connect, so timeouts can be
			// set in between.
			client.getConnection().setConnectTimeout(5000);
			client.connect();
			assertEquals(200, client.getResponseCode());
			assertEquals("OK", client.getResponseMessage());
			assertEquals("ua=Test YYBrowser/1.0 XHClient/1.0(1)", new String(client.getContent(), "utf-8"));
		} finally {
			client.close();
		}
	}

	@Test(timeout = 30000)
	public void testErrorStatusAndRefusedConnection() throws Exception {
		HTTPClient client = new HTTPClient();
		client.setRequest(base + "/missing");
		client.connect();
		assertEquals(404, client.getResponseCode());
		assertEquals("Not Found", client.getResponseMessage());
		// The body of the error response can still be read through getContent.
		assertTrue(new String(client.getContent(), "utf-8").startsWith("ua="));

		// This port is expected to have no listener, so the connection is refused.
		client.setRequest("http://127.0.0.1:" + TCPServerTest.freePort() + "/");
		client.getConnection().setConnectTimeout(5000);
		try {
			client.connect();
			fail();
		} catch (IOException e) {
			assertTrue(e.toString(), e instanceof java.net.ConnectException);
		}
		client.close();
		// A second close must not throw.
		client.close();
	}
}
