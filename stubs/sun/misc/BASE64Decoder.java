/*
 * Stand-in for the JDK 8 class sun.misc.BASE64Decoder, which later JDKs no longer ship.
 * Only the member FJCAApps calls; the work is handed on to java.util.Base64's MIME coder.
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

	/** The bytes of base64 text; line breaks are ignored. */
	public byte[] decodeBuffer(String strIn) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(strIn);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
