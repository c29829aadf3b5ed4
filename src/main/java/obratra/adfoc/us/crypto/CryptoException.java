/*
 * Checked exception pairing a message with the underlying failure as its cause.
 */
package obratra.adfoc.us.crypto;

/**
 * Thrown when stored text can't be decrypted.
 */
public class CryptoException extends Exception {
	
	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
