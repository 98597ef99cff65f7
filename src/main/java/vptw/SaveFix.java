package vptw;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads saved strings whose 2-byte length prefix is too large for a signed
 * short: the stored length is taken as unsigned instead, so such a save still
 * loads.
 */
public final class SaveFix {

	/** Overflowing strings read since startup. */
	public static volatile int repaired;

	private SaveFix() {
	}

	/** True when the buffer's next string carries a negative 16-bit length that still fits in the buffer. */
	public static boolean overlong(ByteBuffer bb) {
		try {
			if (bb == null || bb.remaining() < 2) {
				return false;
			}
			// An absolute read, so the buffer position is untouched. 40000 is stored as short
			// -25536, and & 0xFFFF gives 40000 back.
			short len = bb.getShort(bb.position());
			return len < 0 && bb.remaining() - 2 >= (len & 0xFFFF);
		}
		catch (Throwable t) {
			return false;
		}
	}

	/** Read one string with its 2-byte length taken as unsigned, as UTF-8. */
	public static String read(ByteBuffer bb) {
		// Advances past the prefix and the bytes. It expects overlong() to have been true; a
		// shorter buffer throws here.
		int len = bb.getShort() & 0xFFFF;
		byte[] b = new byte[len];
		bb.get(b);
		repaired++;
		// Only the first five are logged, to keep a large save from flooding the log.
		if (repaired <= 5) {
			Log.info("save fix: read a saved string of " + len + " bytes that the game could not"
				+ " (its length did not fit in 2 bytes); the save loads as it was");
		}
		return new String(b, StandardCharsets.UTF_8);
	}
}
