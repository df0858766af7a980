/*
 * Encrypts and decrypts strings with AES in CBC mode. encrypt puts a fresh random 16-byte IV
 * before the cipher text and Base64-encodes both without line breaks, and decrypt splits that
 * layout back apart.
 */
package fm.yun.radio.common;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored login name and password with AES (CBC, PKCS5 padding, a random IV put
 * before the cipher text) and gives Base64 text that SharedPreferences can hold.
 */
public class AESEncryptor {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * The key is the 16-byte MD5 digest of a fixed string, so every call derives the same AES-128
	 * key.
	 */
	private static SecretKeySpec key() throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest("fm.yun.radio.common.AESEncryptor".getBytes("UTF-8"));
		return new SecretKeySpec(digest, "AES");
	}

	public static String encrypt(String plain) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(plain.getBytes("UTF-8"));
		// A 5-byte input pads to one 16-byte block, giving 32 bytes and 44 Base64 characters.
		byte[] out = new byte[IV_LENGTH + body.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(body, 0, out, IV_LENGTH, body.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String text) throws Exception {
		byte[] in = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// An input shorter than 16 bytes, or padding that fails to check, makes this throw.
		cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
	}
}
