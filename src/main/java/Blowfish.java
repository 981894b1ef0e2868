import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish cipher (ECB, no padding) for files whose first line is "#db*encrypted".
 * The cipher itself is the JDK's; the key is the SHA-1 digest of the password.
 */
public class Blowfish
{
	private SecretKeySpec key;

	public void setPassword(String password)
	{
		try {
			// The key is the 20-byte SHA-1 digest of the UTF-8 password, so every password length
			// gives the same key size. A null password is also rethrown as IllegalStateException.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(password.getBytes("UTF-8"));
			key = new SecretKeySpec(digest, "Blowfish");
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/* pads with zero bytes to whole 8-byte blocks */
	public byte[] encrypt(byte[] data)
	{
		// Rounds up to whole 8-byte blocks, e.g. 13 bytes become 16. The zero bytes stay at the
		// end after decryption.
		byte[] padded = new byte[(data.length + 7) / 8 * 8];
		System.arraycopy(data, 0, padded, 0, data.length);
		return run(Cipher.ENCRYPT_MODE, padded);
	}

	public byte[] decrypt(byte[] data)
	{
		return run(Cipher.DECRYPT_MODE, data);
	}

	private byte[] run(int mode, byte[] data)
	{
		// Empty input is returned as is, without creating a cipher.
		if(data.length == 0)
			return data;
		try {
			Cipher c = Cipher.getInstance("Blowfish/ECB/NoPadding");
			c.init(mode, key);
			return c.doFinal(data);
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
