package com.cytalia.icewall.fido.hello.virtualtoken.activity;

import com.nimbusds.jose.util.Base64URL;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding shared with the server. The key is the UTF-8 bytes of the key string, and
 * the data are a 16-byte IV followed by the ciphertext.
 */
public class AesCipherUtil {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * Encrypts the UTF-8 text under a random IV and returns the data as base64url text.
	 */
	public static String encrypt(String text, String key) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV on each call makes equal texts encrypt differently, so compare results only
		// after decrypting.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

		// A 5-byte text pads to one 16-byte block, giving 32 bytes and 43 base64url characters.
		byte[] data = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, data, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
		// decrypt takes raw bytes, so callers decode this text first.
		return Base64URL.encode(data).toString();
	}

	/**
	 * Decrypts IV and ciphertext back to the UTF-8 text; a wrong key fails, mostly on the padding.
	 */
	public static String decrypt(byte[] data, String key) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// Data shorter than 16 bytes fail here with IllegalArgumentException; a ciphertext that is
		// not whole blocks fails in doFinal.
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static SecretKeySpec secretKey(String key) {
		// AES takes only 16, 24 or 32 key bytes; any other key string fails in init with
		// InvalidKeyException.
		return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
	}
}
