package com.library.localpush;

import java.io.IOException;

/**
 * Checks the header of a binary resource chunk: the chunk's type word must be the one expected.
 */
public class ChunkUtil {

	/**
	 * Reads one int and throws when it is not the expected type, so a reader that has
	 * wandered off the chunk stops at once.
	 */
	public static void checkType(ByteStreamReader reader, int expectedType) throws IOException {
		int type = reader.readInt();
		if (type != expectedType) {
			throw new IOException("Expected chunk of type 0x" + Integer.toHexString(expectedType)
					+ ", read 0x" + Integer.toHexString(type) + ".");
		}
	}
}
