package org.pw.juno.waves;

import java.nio.ByteBuffer;
import java.util.Map;

import org.das2.util.monitor.NullProgressMonitor;
import org.virbo.datasource.CompletionContext;

/**
 * Reads Level 0 packets. A file is a run of packets, each laid out big-endian as follows (the
 * header is made of 8-byte blocks):
 * <pre>
 * bytes 0-3     sync mark 0xFA6C2741
 * bytes 4-5     header length H in bytes (unsigned; a multiple of 8, at least 48)
 * byte  6       packet id, named by its two upper-case hex digits ("5B")
 * byte  7       format: 2 float32, 4 unsigned 8-bit, 5 packed 9-bit, 12 or 0x1C unsigned 16-bit
 * bytes 8-11    packet length in bytes, header included
 * bytes 12-14   preAttn (0/1), lfrAttn (0/1), attn (steps of 2 dB)
 * bytes 16-23   time: seconds since 2000-001T12:00, IEEE double
 * byte  46      HFR band centre frequency times 4, in MHz (F1, F2 packets)
 * bytes H-end   the data
 * </pre>
 */
public class Level0Util {

	public static final int SYNC_MARK = 0xFA6C2741;
	private static final int MIN_HEADER_LENGTH = 48;

	/**
	 * Moves the buffer to the first sync mark at or after its position.
	 * @return false, leaving the position alone, when there is none
	 */
	public static boolean skipToFirstLevel0Packet(ByteBuffer bb) {
		for (int i = bb.position(); i + 4 <= bb.limit(); i++) {
			if (bb.getInt(i) == SYNC_MARK) {
				bb.position(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the header of the packet at the buffer's position, which it leaves alone; the buffer's
	 * limit is the packet's end.
	 * @throws IllegalArgumentException when no whole header stands there
	 */
	public static AppDescriptor getAppDesc(ByteBuffer bb) {
		int p = bb.position();
		if (bb.remaining() < MIN_HEADER_LENGTH || bb.getInt(p) != SYNC_MARK) {
			throw new IllegalArgumentException("no packet header at " + p);
		}
		int headerLength = bb.getShort(p + 4) & 0xFFFF;
		if (headerLength < MIN_HEADER_LENGTH || headerLength % 8 != 0 || headerLength > bb.remaining()) {
			throw new IllegalArgumentException("bad header length " + headerLength + " at " + p);
		}
		AppDescriptor result = new AppDescriptor();
		result.pktId = String.format("%02X", getUByte(bb, p + 6));
		result.format = getUByte(bb, p + 7);
		result.preAttn = getUByte(bb, p + 12);
		result.lfrAttn = getUByte(bb, p + 13);
		result.attn = getUByte(bb, p + 14);
		result.time = bb.getDouble(p + 16);
		return result;
	}

	/**
	 * The data of the packet at the buffer's position, up to its limit, as a buffer of its own
	 * (position 0, limit and capacity the data's length); buf is left alone.
	 */
	public static ByteBuffer getPacketData(ByteBuffer buf) {
		ByteBuffer data = buf.duplicate();
		data.position(buf.position() + (buf.getShort(buf.position() + 4) & 0xFFFF));
		return data.slice();
	}

	public static int getUByte(ByteBuffer buf, int index) {
		return buf.get(index) & 0xFF;
	}

	/** true for the packet ids whose data hold S, S+N and N parts */
	public static boolean isChSelect(String pktId) {
		return " A0 A4 A5 F0 F4 F5 ".contains(" " + pktId + " ");
	}

	public static boolean hasChSelect(Map<String, String> channels) {
		for (String pktId : channels.keySet()) {
			if (isChSelect(pktId)) return true;
		}
		return false;
	}

	/**
	 * The description that the factory's completions give the type, or null where they give none.
	 */
	public static String nameForMode(String type) {
		CompletionContext context = new CompletionContext(CompletionContext.CONTEXT_PARAMETER_VALUE, "type=", null);
		try {
			for (CompletionContext cc : new Level0DataSourceFactory().getCompletions(context, new NullProgressMonitor())) {
				if (cc.completable.equals(type)) return cc.label;
			}
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
		return null;
	}
}
