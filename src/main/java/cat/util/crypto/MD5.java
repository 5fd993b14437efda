package cat.util.crypto;

import cat.util.Strings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * @return the MD5 of the UTF-8 bytes of s
	 */
	public static byte[] getMD5Digest(String s) {
		// UTF-8 is fixed so the digest does not depend on the platform charset.
		return md5().digest(s.getBytes(StandardCharsets.UTF_8));
	}
	/**
	 * @return the MD5 of a followed by b
	 */
	public static byte[] getMD5Digest(byte[] a, byte[] b) {
		// Gives the digest of a followed by b without building the joined array.
		MessageDigest md = md5();
		md.update(a);
		md.update(b);
		return md.digest();
	}
	/**
	 * @return the MD5 as lower case hex
	 */
	public static String getMD5HexDigest(byte[] data) {
		// 16 digest bytes give 32 hex characters.
		return Strings.toHexString(md5().digest(data), "");
	}

	/**
	 * A new MessageDigest per call, as instances hold state. Every Java platform must provide MD5,
	 * so the catch is not expected to run.
	 */
	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		}catch(NoSuchAlgorithmException e) { throw new IllegalStateException(e.toString()); }
	}
}
