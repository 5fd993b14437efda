/*
 * Builds and runs one HTTP request at a time over a single HttpURLConnection. setRequest closes
 * any earlier connection, opens one for the URL and copies in the default headers. After that,
 * connect, getResponseCode and getContent all act on that same connection. The default headers
 * live in a static map that every instance shares, and both the writer and the reader lock on that
 * map. setRequest must come first: before it, or after close, connection is null and every
 * accessor throws NullPointerException.
 */
package cat.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simple HTTP GET client
 */
public class HTTPClient {

	/**
	 * Shared by all instances. The LinkedHashMap applies headers in the order they were first
	 * added, and setting a key again replaces its earlier value.
	 */
	private static final Map defaultRequestProperties = new LinkedHashMap();

	private HttpURLConnection connection = null;

	/**
	 * Set a request property applied to every later request
	 */
	public static void setDefaultRequestProperty(String key, String value) {
		// Locks the same object that setRequest locks while iterating, so adding a header cannot
		// clash with a copy running on another thread.
		synchronized (defaultRequestProperties) { defaultRequestProperties.put(key, value); }
	}

	/**
	 * Open (without connecting) a GET connection to the url
	 */
	public void setRequest(String url) throws IOException {
		// Disconnects any previous connection first, so reusing one client for several URLs leaves
		// no earlier connection open.
		close();
		URLConnection c = new URL(url).openConnection();
		// A non-HTTP scheme such as file: returns another URLConnection type. Because close
		// already ran, connection stays null after this throw.
		if (!(c instanceof HttpURLConnection)) { throw new IOException("not an HTTP URL: " + url); }
		connection = (HttpURLConnection) c;
		synchronized (defaultRequestProperties) {
			Iterator ite = defaultRequestProperties.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry e = (Map.Entry) ite.next();
				connection.setRequestProperty((String) e.getKey(), (String) e.getValue());
			}
		}
	}

	public HttpURLConnection getConnection() { return connection; }

	public void connect() throws IOException { connection.connect(); }
	public int getResponseCode() throws IOException { return connection.getResponseCode(); }
	public String getResponseMessage() throws IOException { return connection.getResponseMessage(); }

	/**
	 * @return the whole response body (the error body, or empty, when the status is 400 or more)
	 */
	public byte[] getContent() throws IOException {
		// At status 400 or above, getInputStream would throw, so the body comes from the error
		// stream instead. That stream may be null when there is no body, which yields an empty
		// array. getResponseCode connects first if needed.
		InputStream in = getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) { out.write(buf, 0, n); }
			}finally {
				in.close();
			}
		}
		return out.toByteArray();
	}

	public void close() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}
