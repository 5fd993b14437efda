package cat.util.charset;

public class Base64 {

	/**
	 * @return the decoded bytes, or null if s is not valid base64
	 */
	public static byte[] decode(String s) {
		if (s == null) { return null; }
		try {
			// The basic decoder rejects line breaks and URL-safe characters, so such input gives
			// null.
			return java.util.Base64.getDecoder().decode(s);
		}catch(IllegalArgumentException e) { return null; }
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
