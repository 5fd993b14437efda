/*
 * DES or triple-DES in ECB mode with PKCS5 padding through javax.crypto. An instance holds the
 * mode flag and a copied key and throws on failure. The static helpers take the key per call and
 * return null on any failure. Keys are generated from one shared SecureRandom.
 */
package cat.util.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES ("DES/ECB/PKCS5Padding", 8-byte keys) and
 * 3DES ("DESede/ECB/PKCS5Padding", 24-byte keys).
 * Instances are not thread-safe.
 */
public class DES {

	private static final SecureRandom random = new SecureRandom();

	private boolean des3;
	private byte[] key = null;

	public DES(boolean des3) {
		this.des3 = des3;
	}

	public void setSecretKey(byte[] key) {
		// Cloning means later changes to the caller's array do not alter the stored key.
		this.key = key == null ? null : key.clone();
	}
	public byte[] encrypt(byte[] data) throws GeneralSecurityException {
		return crypt(Cipher.ENCRYPT_MODE, data, key, des3);
	}
	public byte[] decrypt(byte[] data) throws GeneralSecurityException {
		return crypt(Cipher.DECRYPT_MODE, data, key, des3);
	}

	public static byte[] genDesKey() {
		byte[] k = new byte[8];
		random.nextBytes(k);
		return k;
	}
	public static byte[] genDes3Key() {
		byte[] k = new byte[24];
		random.nextBytes(k);
		return k;
	}

	/** @return null on failure */
	public static byte[] desEncrypt(byte[] data, byte[] key) { return cryptOrNull(Cipher.ENCRYPT_MODE, data, key, false); }
	/** @return null on failure */
	public static byte[] desDecrypt(byte[] data, byte[] key) { return cryptOrNull(Cipher.DECRYPT_MODE, data, key, false); }
	/** @return null on failure */
	public static byte[] des3Encrypt(byte[] data, byte[] key) { return cryptOrNull(Cipher.ENCRYPT_MODE, data, key, true); }
	/** @return null on failure */
	public static byte[] des3Decrypt(byte[] data, byte[] key) { return cryptOrNull(Cipher.DECRYPT_MODE, data, key, true); }

	/**
	 * Catching Exception turns every failure into null, including a bad key length or bad padding
	 * on decrypt, so callers cannot tell the cause.
	 */
	private static byte[] cryptOrNull(int mode, byte[] data, byte[] key, boolean des3) {
		try {
			return crypt(mode, data, key, des3);
		}catch(Exception e) { return null; }
	}
	private static byte[] crypt(int mode, byte[] data, byte[] key, boolean des3) throws GeneralSecurityException {
		// Without a key, fails before any cipher lookup.
		if (key == null) { throw new InvalidKeyException("no secret key"); }
		// Builds a new Cipher per call, so calls share no cipher state. Padding rounds output up
		// to the next multiple of 8: 10 bytes become 16, and 16 become 24.
		Cipher cipher = Cipher.getInstance(des3 ? "DESede/ECB/PKCS5Padding" : "DES/ECB/PKCS5Padding");
		// SecretKeySpec does not check the key length; cipher.init throws InvalidKeyException for
		// a key the algorithm cannot use.
		cipher.init(mode, new SecretKeySpec(key, des3 ? "DESede" : "DES"));
		return cipher.doFinal(data);
	}
}
