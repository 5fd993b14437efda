package cat.net;

import cat.io.Console;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The library's example: a TCPServer with a TelnetService on 127.0.0.1, one Console per connection,
 * with a command of its own ("time").
 * Run: mvn -B -q test-compile && java -cp target/classes:target/test-classes cat.net.TelnetExample 2323
 * Then: nc 127.0.0.1 2323 and type help, time, time HH:mm, exit.
 */
public class TelnetExample implements TelnetEventHandler {

	public void onConnect(Console console) throws Exception {
		console.addCommand("time", this, "time", "time [PATTERN]: the time now");
		console.getOutput().println("cat telnet console. Commands: help, time [PATTERN], exit");
	}

	public void onDisconnect(Console console) {
	}

	public void time(Console console, String args) {
		// An empty argument falls back to the default pattern. A malformed pattern makes
		// SimpleDateFormat throw IllegalArgumentException.
		console.getOutput().println(new SimpleDateFormat(args.length() > 0 ? args : "yyyy-MM-dd HH:mm:ss").format(new Date()));
	}

	public static void main(String[] args) throws Exception {
		// With no argument the console listens on 2323.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2323;
		TCPServer server = new TCPServer("telnet", "127.0.0.1", port, new TelnetService(new TelnetExample()), null);
		// Connections idle for 10 minutes (600000 ms) are closed.
		server.setMaxLinkIdleTime(10 * 60 * 1000);
		server.start();
		System.out.println("telnet console on 127.0.0.1:" + port + " (nc 127.0.0.1 " + port + "), Ctrl-C to stop");
	}
}
