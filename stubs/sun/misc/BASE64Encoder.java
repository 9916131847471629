/*
 * Stand-in for the JDK 8 class sun.misc.BASE64Encoder, which later JDKs no longer ship.
 * Only the member FJCAApps calls; the work is handed on to java.util.Base64's MIME coder.
 */
package sun.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BASE64Encoder {

	/** Base64 of the bytes in lines of 76 characters, each ended by a newline, the last one too. */
	public String encodeBuffer(byte[] byIn) {
		String strOut = Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII))
				.encodeToString(byIn);
		return strOut.length() == 0 ? strOut : strOut + "\n";
	}
}
