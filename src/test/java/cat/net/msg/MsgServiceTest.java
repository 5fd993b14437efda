/*
 * Runs a MsgService on a TCPServer on a free loopback port, with client rules loaded from CLIENTS,
 * and connects MsgClients that log in with an id and key and register apps. Handler records events
 * and messages and answers any message whose data starts with "?", which drives the requests. Wire
 * wraps MsgPacker to keep unpacked messages and packed bytes for checks on flags and sizes. The
 * tests cover delivery and requests, login and app rules, takeover and annul notices, errors,
 * compression, encryption, filters and packer failures. Clients made by client() are stopped after
 * each test, then the server.
 */
package cat.net.msg;

import static org.junit.Assert.*;

import cat.io.Logger;
import cat.net.TCPConnection;
import cat.net.TCPServer;
import cat.util.Config;
import cat.util.crypto.DES;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A MsgService on 127.0.0.1 and MsgClients logging in to it with the client list below. */
public class MsgServiceTest implements MsgConstants {
	/**
	 * a may register app.a and b may register app.b and app.x, each with its own key. The last
	 * entry matches ids by the pattern t\d, so t1 logs in with kt.
	 */
	static final String CLIENTS = "<clients>"
		+ "<client id='a'><property name='key' value='ka'/><property name='apps' value='app.a'/></client>"
		+ "<client id='b'><property name='key' value='kb'/><property name='apps' value='app.b, app.x'/></client>"
		+ "<client id='t\\d' regularId='true'><property name='key' value='kt'/></client></clients>";

	/** Records events and messages; answers every message whose data starts with "?". */
	class Handler implements MsgEventHandler {
		/**
		 * Copy-on-write lists, because service and client threads add while the test thread polls.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();
		final List<Msg> msgs = new CopyOnWriteArrayList<>();
		public void onConnect(TCPConnection c) {}
		public void onDisconnect(TCPConnection c) { events.add("disconnect"); }
		public void onLogin(TCPConnection c) { events.add("login " + c.getId()); }
		public void onLogout(TCPConnection c) { events.add("logout " + c.getId()); }
		public void onRegisterApp(TCPConnection c, String app) { events.add("register " + app); }
		public void onAnnulApp(TCPConnection c, String app) { events.add("annul " + app); }
		/**
		 * A reply is a clone with source and destination swapped and "re:" before the data. It
		 * goes back through the MsgClient on a client, or through the service when this handler is
		 * the service's own.
		 */
		public void onDisposeMsg(TCPConnection c, Msg m) {
			msgs.add(m);
			String d = new String(m.getData());
			if (d.startsWith("?")) {
				Msg r = (Msg)m.clone();
				r.swapDst();
				r.setData(("re:" + d).getBytes());
				if (c instanceof MsgClient) ((MsgClient)c).sendMsg(r); else service.sendMsg(r);
			}
		}
	}

	/** Keeps every message as it came off the wire (flags as sent) and every packet it made. */
	static class Wire extends MsgPacker {
		/**
		 * in holds each message as unpacked off the wire, and out the exact bytes of each packet
		 * made.
		 */
		final List<Msg> in = new CopyOnWriteArrayList<>();
		final List<byte[]> out = new CopyOnWriteArrayList<>();
		public Msg unpack(byte[] data, int offset, int len, DES des) {
			Msg m = super.unpack(data, offset, len, des);
			in.add(m);
			return m;
		}
		public byte[] pack(Msg msg, DES des) {
			byte[] b = super.pack(msg, des);
			out.add(b);
			return b;
		}
	}

	/**
	 * Errors are logged into memory so filterDropsMessages can find the filter failure in the
	 * text.
	 */
	ByteArrayOutputStream logged = new ByteArrayOutputStream();
	Logger log = new Logger(logged, Logger.LOG_LEVEL_ERROR);
	Handler sh = new Handler();
	MsgService service;
	TCPServer server;
	int port;
	List<MsgClient> clients = new CopyOnWriteArrayList<>();

	@Before
	public void startService() throws Exception {
		// Binds port 0 for a free port and closes the socket before the server binds it.
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) { port = s.getLocalPort(); }
		service = new MsgService(sh, new Config(new ByteArrayInputStream(CLIENTS.getBytes())), log);
		server = new TCPServer("msg", "127.0.0.1", port, service, log);
		server.start();
	}

	@After
	public void stopAll() throws Exception {
		for (MsgClient c : clients) c.stop();
		server.stop();
	}

	/**
	 * Polls every 10 ms and fails after 5 seconds.
	 */
	static void await(BooleanSupplier cond) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !cond.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/**
	 * Apps are added before connecting and starting; the client is listed so stopAll stops it.
	 */
	MsgClient client(String id, String key, boolean des3, Handler h, MsgPacker p, String... apps) throws Exception {
		MsgClient c = new MsgClient(id, h, p, key, des3, log);
		clients.add(c);
		c.addApp(apps);
		c.connect("127.0.0.1", port);
		c.start();
		return c;
	}

	/**
	 * Returns only once the client sees app registered, failing after 5 s otherwise.
	 */
	MsgClient loggedIn(String id, String key, boolean des3, Handler h, MsgPacker p, String app) throws Exception {
		MsgClient c = client(id, key, des3, h, p, app);
		assertTrue(c.waitForApp(app, 5000));
		return c;
	}

	/**
	 * Every test message uses command 7.
	 */
	static Msg msg(String src, String dst, String data) {
		return new Msg(7, src, dst, data.getBytes());
	}

	@Test
	public void twoClientsSendAMessageAndAnswerARequest() throws Exception {
		Handler ha = new Handler(), hb = new Handler();
		MsgClient a = loggedIn("a", "ka", false, ha, new MsgPacker(), "app.a");
		loggedIn("b", "kb", true, hb, new MsgPacker(), "app.b");
		assertEquals(Arrays.asList("app.a", "app.b"), Arrays.asList(service.getApps()));
		await(() -> sh.events.containsAll(Arrays.asList("login a", "login b", "register app.a", "register app.b")));

		assertTrue(a.sendMsg(msg("app.a", "app.b", "hello")));
		await(() -> hb.msgs.size() == 1);
		Msg got = hb.msgs.get(0);
		assertEquals("app.a>app.b:hello", got.getSrc() + ">" + got.getDst() + ":" + new String(got.getData()));

		// sendRequest waits up to 5 s for the answer, which hb makes because the data starts with
		// "?". The answer goes to the caller rather than to ha, so ha.msgs stays empty.
		Msg resp = a.sendRequest(msg("app.a", "app.b", "?ping"), 5000);
		assertEquals("re:?ping", new String(resp.getData()));
		assertEquals("app.b", resp.getSrc());
		assertTrue(ha.msgs.isEmpty());
	}

	@Test
	public void loginChecksIdKeyAndAllowedApps() throws Exception {
		Handler hb = new Handler(), hw = new Handler(), hu = new Handler();
		// b asks for app.c, which its entry does not allow; wrong uses a's id with b's key; u
		// matches no entry.
		MsgClient b = client("b", "kb", true, hb, new MsgPacker(), "app.b", "app.c");
		MsgClient wrong = client("a", "kb", false, hw, new MsgPacker(), "app.a");
		MsgClient unknown = client("u", "", false, hu, new MsgPacker(), "app.u");
		assertTrue(b.waitForApp("app.b", 5000));
		// A request to the service, which sh answers; once it returns, b's registration has been
		// handled, so the checks below see the final state.
		assertNotNull(b.sendRequest(msg("app.b", "", "?"), 5000)); // the register request is done
		await(() -> hw.events.contains("disconnect") && hu.events.contains("disconnect"));
		// Only the allowed app is registered, and the refused logins cause no login event on
		// either side.
		assertFalse(b.isRegisteredApp("app.c"));
		assertFalse(sh.events.contains("register app.c"));
		assertEquals(Arrays.asList("app.b"), Arrays.asList(service.getApps()));
		assertFalse(sh.events.contains("login a") || sh.events.contains("login u"));
		assertFalse(hw.events.contains("login a") || hu.events.contains("login u"));
		assertTrue(wrong.getRegisteredApps().length == 0 && unknown.getRegisteredApps().length == 0);

		b.stop();
		// Stopping b logs it out and frees app.b.
		await(() -> sh.events.contains("logout b") && service.getApps().length == 0);
		service.setClientValidateConfig(null); // open: any id, the default root key, any app
		loggedIn("anyone", "", true, new Handler(), new MsgPacker(), "app.any");
	}

	@Test
	public void takeoverAndAnnulNotifyEncrypted() throws Exception {
		Handler ha = new Handler(), ht = new Handler();
		Wire wa = new Wire(), wt = new Wire();
		MsgClient a = loggedIn("a", "ka", false, ha, wa, "app.a");
		// t1 registers app.a, already held by a; the service moves the app to t1 and sends a an
		// annul notice.
		MsgClient t = loggedIn("t1", "kt", true, ht, wt, "app.a");
		await(() -> ha.events.contains("annul app.a"));
		assertFalse(a.isRegisteredApp("app.a"));
		assertEquals("t1", service.getAppClient("app.a").getId());
		assertTrue(sh.events.contains("annul app.a"));

		// Annulling on purpose notifies the client and leaves app.a with no owner.
		t.annulApp("app.a");
		await(() -> ht.events.contains("annul app.a"));
		assertNull(service.getAppClient("app.a"));
		// every notification went out encrypted with the receiver's session key
		for (Wire w : new Wire[] {wa, wt}) {
			for (Msg m : w.in) {
				if (m.getCmd() == SYSCMD_REG_NOTIFY || m.getCmd() == SYSCMD_ANNUL_NOTIFY) {
					assertTrue(m.toString(), m.isEncrypt());
					assertEquals("app.a", new String(m.getData()));
				}
			}
		}
		assertEquals(2, wa.in.stream().filter(m -> m.getCmd() != SYSCMD_LOGIN_RESP).count());
		assertEquals(2, wt.in.stream().filter(m -> m.getCmd() != SYSCMD_LOGIN_RESP).count());
	}

	@Test
	public void errorsCompressionAndEncryption() throws Exception {
		Handler ha = new Handler(), hb = new Handler();
		Wire wa = new Wire();
		MsgClient a = loggedIn("a", "ka", false, ha, wa, "app.a");
		loggedIn("b", "kb", false, hb, new MsgPacker(), "app.b");

		// An unknown destination comes back to a as an error message with source and destination
		// swapped and no data, and ha is not called.
		assertTrue(a.sendMsg(msg("app.a", "nobody", "lost")));
		await(() -> wa.in.stream().anyMatch(Msg::isError));
		Msg err = wa.in.stream().filter(Msg::isError).findFirst().get();
		assertEquals("nobody>app.a", err.getSrc() + ">" + err.getDst());
		assertNull(err.getData());
		assertTrue(ha.msgs.isEmpty());
		long t0 = System.currentTimeMillis();
		// The error ends the wait early, so sendRequest returns null well within its 5 s timeout.
		assertNull(a.sendRequest(msg("app.a", "nobody", "?"), 5000));
		assertTrue(System.currentTimeMillis() - t0 < 4000);

		// 20000 bytes, almost all 'z', deflate to under 1000 bytes, yet b gets the original data
		// back with both flags set.
		byte[] big = new byte[20000];
		Arrays.fill(big, (byte)'z');
		big[0] = '!';
		Msg m = new Msg(7, "app.a", "app.b", big);
		m.setCompress(true);
		m.setEncrypt(true);
		// Cleared so that entry 0 is the packet made for this message.
		wa.out.clear();
		assertTrue(a.sendMsg(m));
		await(() -> hb.msgs.size() == 1);
		Msg got = hb.msgs.get(0);
		assertArrayEquals(big, got.getData());
		assertTrue(got.isCompress() && got.isEncrypt());
		byte[] packet = wa.out.get(0);
		assertTrue(packet.length < 1000);
		assertEquals(1, packet[12]);
	}

	@Test
	public void packerFailsWhereItCannotEncryptDecryptOrDecompress() {
		// Packs with one DES key; unpacking with another key, packing with an unkeyed DES, and
		// unpacking data marked compressed that was never deflated each throw
		// IllegalStateException.
		MsgPacker p = new MsgPacker();
		DES k1 = new DES(false), k2 = new DES(false);
		k1.setSecretKey("key one!".getBytes());
		k2.setSecretKey("key two!".getBytes());
		Msg m = msg("app.a", "app.b", "secret");
		m.setEncrypt(true);
		byte[] packet = p.pack(m, k1);
		assertEquals("secret", new String(p.unpack(packet, 0, packet.length, k1).getData()));
		assertThrows(IllegalStateException.class, () -> p.unpack(packet, 0, packet.length, k2)); // another key
		assertThrows(IllegalStateException.class, () -> p.pack(m, new DES(false))); // a DES with no key
		byte[] plain = p.pack(msg("app.a", "app.b", "not deflated"));
		plain[13] = 1; // marked compressed
		assertThrows(IllegalStateException.class, () -> p.unpack(plain));
	}

	@Test
	public void requestsAnsweredByServiceClientAndLocalApp() throws Exception {
		Handler hb = new Handler();
		Wire wb = new Wire();
		MsgClient b = client("b", "kb", false, hb, wb, "app.b", "app.x");
		assertTrue(b.waitForApp("app.b", 5000) && b.waitForApp("app.x", 5000));
		// An empty destination addresses the service, whose handler sh answers.
		Msg resp = b.sendRequest(msg("app.b", "", "?to service"), 5000);
		assertEquals("re:?to service", new String(resp.getData()));
		assertEquals(1, sh.msgs.size());
		// between two apps of one client: answered without the network
		int sent = wb.out.size();
		resp = b.sendRequest(msg("app.b", "app.x", "?local"), 5000);
		assertEquals("app.x:re:?local", resp.getSrc() + ":" + new String(resp.getData()));
		// The local request made no packet.
		assertEquals(sent, wb.out.size());
		b.activeTest(); // keep-alive: the service echoes it
		await(() -> wb.in.stream().anyMatch(m -> m.getCmd() == SYSCMD_ACTIVE_TEST));

		// The service can send requests too; b's handler answers through its MsgClient, and an
		// unknown app gives null.
		resp = service.sendRequest(msg("", "app.b", "?from service"), 5000);
		assertEquals("re:?from service", new String(resp.getData()));
		assertEquals("app.b", resp.getSrc());
		assertNull(service.sendRequest(msg("", "nobody", "?"), 5000));
	}

	@Test
	public void filterDropsMessages() throws Exception {
		Handler hb = new Handler();
		MsgClient a = loggedIn("a", "ka", false, new Handler(), new MsgPacker(), "app.a");
		loggedIn("b", "kb", false, hb, new MsgPacker(), "app.b");
		// A filter returning true drops the message. The second filter always throws, which is
		// logged and does not drop "keep".
		service.addFilter((svc, m) -> new String(m.getData()).startsWith("drop"));
		service.addFilter((svc, m) -> { throw new IllegalStateException("filter fails"); });
		assertTrue(a.sendMsg(msg("app.a", "app.b", "drop me")));
		assertTrue(a.sendMsg(msg("app.a", "app.b", "keep")));
		await(() -> hb.msgs.size() == 1);
		assertEquals("keep", new String(hb.msgs.get(0).getData()));
		// A message the service sends itself passes the same filters, and sendMsg returns false
		// when it is dropped.
		assertFalse(service.sendMsg(msg("", "app.b", "drop too")));
		assertEquals(2, service.getFilters().length);
		assertTrue(logged.toString().contains("filter msg error!"));
	}
}
