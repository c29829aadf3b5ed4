/*
 * Turns strings into storable text and back. encrypt and decrypt share keyFor, so recovering a
 * text needs the same salt, package name, device id and key string that encrypted it. The instance
 * holds those three values and one SecureRandom reused for every IV, so encrypting the same text
 * twice gives different output.
 */
package obratra.adfoc.us.security;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import obratra.adfoc.us.crypto.CryptoException;

/**
 * Encrypts the stored credentials and account info with AES. The key is the SHA-256 of the salt,
 * the package name, the device id and the caller's key; each text gets a random IV, kept in front
 * of the cipher text, and the whole is stored as Base64.
 */
public class Session {
	private static final int IV_LENGTH = 16;
	
	private final byte[] salt;
	private final String packageName;
	private final String deviceId;
	private final SecureRandom random = new SecureRandom();
	
	public Session(byte[] salt, String packageName, String deviceId) {
		this.salt = salt;
		this.packageName = packageName;
		this.deviceId = deviceId;
	}
	
	/**
	 * SHA-256 yields 32 bytes, so the key is for AES-256; the bars keep device id ab with key c
	 * apart from device id a with key bc.
	 */
	private SecretKeySpec keyFor(String key) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(salt);
		digest.update((packageName + "|" + deviceId + "|" + key).getBytes("UTF-8"));
		return new SecretKeySpec(digest.digest(), "AES");
	}
	
	public String encrypt(String text, String key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keyFor(key), new IvParameterSpec(iv));
			byte[] sealed = cipher.doFinal(text.getBytes("UTF-8"));
			// PKCS5 pads a 5-byte text to one 16-byte block, so out holds 32 bytes and encodes to
			// 44 Base64 characters.
			byte[] out = new byte[IV_LENGTH + sealed.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			// Any exception in these steps leaves unchecked, so callers don't have to declare it.
			throw new IllegalStateException("AES is not available", e);
		}
	}
	
	public String decrypt(String text, String key) throws CryptoException {
		try {
			byte[] in = Base64.decode(text, Base64.NO_WRAP);
			// At least one cipher block must follow the IV; an empty string decodes to no bytes
			// and stops here.
			if (in.length <= IV_LENGTH) {
				throw new IllegalArgumentException("too short");
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keyFor(key), new IvParameterSpec(in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
		} catch (Exception e) {
			throw new CryptoException("Unable to decrypt", e);
		}
	}
}
