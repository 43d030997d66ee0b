package org.pw.juno.waves;

import java.nio.ByteBuffer;

public class Util {

	/**
	 * Bytes [start, end) of the buffer, counted from its beginning, as a new big-endian buffer.
	 */
	public static ByteBuffer slice(ByteBuffer buf, int start, int end) {
		ByteBuffer result = buf.duplicate();
		result.limit(end).position(start);
		return result.slice();
	}
}
