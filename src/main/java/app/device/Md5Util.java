/*
 * Computes the MD5 digest of a stream, read to its end in 1 KiB chunks, as raw bytes or as
 * lowercase hex.
 */
package app.device;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	public static byte[] md5Digest(InputStream s) throws IOException, NoSuchAlgorithmException {
		byte[] buffer = new byte[1024];
		MessageDigest digest = MessageDigest.getInstance("MD5");
		int numRead = 0;
		do {
			numRead = s.read(buffer);
			// read may return 0 without ending the stream; only -1 stops the loop.
			if (numRead > 0) {
				digest.update(buffer, 0, numRead);
			}
		} while (numRead != -1);
		return digest.digest();
	}

	public static String md5Hex(InputStream s) throws IOException, NoSuchAlgorithmException {
		byte[] b = md5Digest(s);
		String result = "";
		for (int i = 0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits and dropping the first keeps two with a leading
			// zero: 0x0a gives 10a, then 0a.
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}
}
