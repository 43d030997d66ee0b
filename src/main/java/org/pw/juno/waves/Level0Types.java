/*
 * Turns the bytes of a Level 0 packet into one-dimensional QDataSets. The packet readers first
 * narrow the buffer with Level0Util.getPacketData and then wrap it in a typed view chosen by the
 * format code: 4-byte floats for 2, 9-bit values for 5, bytes for 4, and unsigned 16-bit values
 * for 12 and 0x1C. Packets that hold three equal parts use the "ch" parameter to pick one part,
 * with S as the default. subSet and getDataSetBandTags supply record selection and a frequency
 * axis.
 */
package org.pw.juno.waves;

import java.nio.ByteBuffer;
import java.util.Map;

import org.das2.datum.Units;
import org.virbo.binarydatasource.BufferDataSet;
import org.virbo.binarydatasource.UByte;
import org.virbo.binarydatasource.UShort;
import org.virbo.dataset.JoinDataSet;
import org.virbo.dataset.MutablePropertyDataSet;
import org.virbo.dataset.QDataSet;
import org.virbo.dataset.TrimStrideWrapper;
import org.virbo.dsops.Ops;

public class Level0Types {

	/**
	 * Keeps every ny-th record from begin up to, but not including, end. For begin=2, end=10 and
	 * ny=3 it keeps records 2, 5 and 8. The DEPEND_0 tags get the same trim and stride so that
	 * they stay aligned with the kept records.
	 */
	public static JoinDataSet subSet(JoinDataSet ds, int begin, int end, int ny) {
		JoinDataSet result = new JoinDataSet(ds.rank());
		QDataSet t0 = (QDataSet) ds.property(QDataSet.DEPEND_0);

		for (int i = begin; i < end; i += ny) {
			result.join(ds.slice(i));
		}

		TrimStrideWrapper t = new TrimStrideWrapper(t0);
		t.setTrim(0, begin, end, ny);
		result.putProperty(QDataSet.DEPEND_0, t);
		return result;
	}

	/**
	 * Read the 00Ax packet: the packet data holds three equal parts (S, S+N
	 * and N), and the "ch" parameter selects which one is returned.
	 */
	public static MutablePropertyDataSet getDataSet00Ax(ByteBuffer buf,
			Map<String, String> pp, int format, String type) {
		buf = Level0Util.getPacketData(buf);
		
		// The part size is measured in bytes. Bytes left over when the limit is not a multiple of
		// three are ignored. For a limit of 600, each part is 200 bytes and holds 100 signed
		// shorts.
		int length= buf.limit() / 3;
		
		String sch = pp.get("ch");
		if (sch == null)
			sch = "S";

		ByteBuffer payload;
		if (sch.equals("S"))
			payload= Util.slice(buf, 0, length);
		else if (sch.equals("S+N"))
			payload= Util.slice(buf, length, 2*length);
		else if (sch.equals("N"))
			payload= Util.slice(buf, 2*length, 3*length);
		else {
			throw new IllegalArgumentException("bad argument");
		}
		// Each 200-byte part is read as length/2 signed 16-bit values, one for each two bytes.
		BufferDataSet r = BufferDataSet.makeDataSet(1, 2, 0,
				length / 2, 1, 1, 1, payload, BufferDataSet.SHORT);
		r.putProperty(QDataSet.LABEL, type + " " + sch);
		return r;
	}

	public static MutablePropertyDataSet getDataSet009x(ByteBuffer buf,
			Map<String, String> pp, int format, String type) {
		MutablePropertyDataSet data;
		
		// Format 2 is read as floats. Any other format goes to the 9-bit reader, which throws
		// unless the format is 5.
		if (format == 2) {
			data = getDataSetFormatFloat(buf, pp, format, type);
		} else {
			data = getDataSetFormat9bit(buf, pp, format, type);
		}

		// Ops.sqrt returns a new dataset, so the label is set on that result rather than on the
		// data that was read.
		data = (MutablePropertyDataSet) Ops.sqrt(data);
		data.putProperty(QDataSet.LABEL, type);
		return data;
	}

	/**
	 * read the 8 bit value stored in the packet.
	 */
	public static MutablePropertyDataSet getDataSet004x(ByteBuffer buf,
			Map<String, String> pp, int format, String type) {
		buf = Level0Util.getPacketData(buf);
		// One value is made per byte of packet data. This reader uses the signed Byte type, unlike
		// getDataSetFormat8bit, which reads unsigned bytes.
		int n = buf.capacity();

		MutablePropertyDataSet b = new org.virbo.binarydatasource.Byte(1, 1, 0, n,
				1, 1, 1, buf);

		b.putProperty(QDataSet.LABEL, type);
		return b;
	}

	/**
	 * read the packet data as 9-bit values (format 0x5).
	 */
	public static MutablePropertyDataSet getDataSet005x(ByteBuffer buf,
			Map<String, String> pp, int format, String type) {
		if (format != 0x5)
			throw new IllegalArgumentException("expected format=0x5");
		buf = Level0Util.getPacketData(buf);
		// Counts whole 9-bit values in the data. For example, 100 bytes are 800 bits, which give
		// 88 values, and the 8 bits left over are dropped.
		int n = (buf.capacity() * 8) / 9;

		MutablePropertyDataSet b = new NineBitFloat(1, -999, 0, n, 1, 1, buf);
		b.putProperty(QDataSet.LABEL, type);
		return b;
	}

	/**
	 * get the A45 packet type. The packet data holds three equal parts (S+N, N
	 * and S) of 16-bit values, and the last 64 values of the selected part are
	 * trimmed off.
	 */
	public static MutablePropertyDataSet getDataSet00A45(ByteBuffer buf,
			Map<String, String> pp, int format, String type) {

		if (format != 0x1C)
			throw new IllegalArgumentException("expected format=0x1C");

		buf = Level0Util.getPacketData(buf);

		int n = buf.capacity();

		// n3 is the number of 16-bit values in each of the three parts, so each part spans 2*n3
		// bytes. For a capacity of 1200, n3 is 200 and N covers bytes 400 to 800.
		int n3 = n / 6;

		String sch = pp.get("ch");
		if (sch == null) {
		  sch = "S";
		}

		ByteBuffer payload;
		// The parts here come in the order S+N, N, S, which differs from the S, S+N, N order used
		// by getDataSet00Ax and getDataSetPacketX.
		if (sch.equals("S+N")) {
			payload= Util.slice(buf, 0, 2*n3);
		} else if ( sch.equals("N") ) {
			payload= Util.slice(buf, 2*n3, 4*n3);
		} else if ( sch.equals("S") ) {
			payload= Util.slice(buf, 4*n3, 6*n3);
		} else {
			throw new IllegalArgumentException("bad argument");
		}

		MutablePropertyDataSet r = new UShort(1, 2, 0, n3, 1, 1, 1, payload);
		// Drops the last 64 values of the chosen part. The 200 values in the example above become
		// 136.
		r = (MutablePropertyDataSet) r.trim(0,r.length()-64);
		
		r.putProperty(QDataSet.LABEL, type + " " + sch);
		return r;
	}

	/**
	 * return the datum labeling as given by the system stored bandtags
	 */
	public static QDataSet getDataSetBandTags(ByteBuffer buf, int n) {
		int bytenum = 6;
		// The byte at offset 46 past the buffer position sets the centre frequency as i/4 MHz, so
		// the smallest accepted value, 0x0C, gives 3 MHz.
		int i = Level0Util.getUByte(buf, buf.position() + 5 * 8 + bytenum);

		if (i < 0x0C)
			throw new IllegalArgumentException("byte6<0x0C");

		double f = (i / 4.0) * 1.e6;

		// This is integer division, so for n=256 df is 5126. The axis then runs from f -
		// 5126*127.5 to f + 5126*128.5 in n evenly spaced points, with units of hertz.
		double df = 1312500 / n;

		MutablePropertyDataSet ff = (MutablePropertyDataSet) Ops.linspace(f - df
				* (n / 2 - 0.5), f + df * (n / 2 + 0.5), n);
		ff.putProperty(QDataSet.UNITS, Units.hertz);
		ff.putProperty(QDataSet.LABEL, "%{UNITS}");
		return ff;
	}

	/**
	 * read the waveform data in the specified format
	 */
	public static MutablePropertyDataSet getDataSetFormatX(ByteBuffer buf,
			Map<String, String> pp, int format, String type) {
		// Formats 12 and 0x1C share the unsigned 16-bit reader. Any other code besides 2, 4 and 5
		// throws.
		if (format == 2) {
			return getDataSetFormatFloat(buf, pp, format, type);
		} else if (format == 5) {
			return getDataSetFormat9bit(buf, pp, format, type);
		} else if (format == 4) {
			return getDataSetFormat8bit(buf, pp, format, type);
		} else if (format == 12) {
			return getDataSetFormat16bit(buf, pp, format, type);
		} else if (format == 0x1C) {
			return getDataSetFormat16bit(buf, pp, format, type);
		} else {
			throw new IllegalArgumentException("not supported");
		}
	}

	public static MutablePropertyDataSet getDataSetPacketX(ByteBuffer buf,
			Map<String, String> pp, int format, String type) {
		buf = Level0Util.getPacketData(buf);

		// n is the byte size of one third of the packet data. Format 2 turns it into n/4 floats,
		// and format 4 turns it into n unsigned bytes.
		int n = buf.limit() / 3;

		String sch = pp.get("ch");
		if (sch == null)
			sch = "S";

		ByteBuffer payload;
		if (sch.equals("S"))
			payload= Util.slice(buf, 0, n);
		else if (sch.equals("S+N")) {
			payload= Util.slice(buf, n, 2*n);
		} else if (sch.equals("N")) {
			payload= Util.slice(buf, 2*n, 3*n);
		} else {
			throw new IllegalArgumentException("bad argument");
		}

		BufferDataSet b;
		if (format == 2) {
			b = BufferDataSet.makeDataSet(1, 4, 0, n / 4, 1, 1, 1, payload,
					BufferDataSet.FLOAT);
		} else if (format == 5) {
			// Three-part 9-bit packets are refused here before any dataset is built.
			throw new IllegalArgumentException("not supported : 9bit 3 dataset");
		} else if (format == 4) {
			b = BufferDataSet.makeDataSet(1, 1, 0, n, 1, 1, 1, payload,
					BufferDataSet.UBYTE);
		} else {
			throw new IllegalArgumentException("not supported");
		}
		b.putProperty(QDataSet.LABEL, type + " "
				+ sch);
		return b;
	}

	/**
	 * the application data is stored as 4-byte float values.
	 */
	public static MutablePropertyDataSet getDataSetFormatFloat(ByteBuffer buf,
			Map<String, String> pp, int format, String type) {
		if (format != 2)
			throw new IllegalArgumentException("expected format=2");

		buf = Level0Util.getPacketData(buf);
		// The buffer capacity, not its limit, fixes the count. For example, 400 bytes give 100
		// floats, and any remainder under 4 bytes is dropped.
		int n = buf.capacity() / 4;
		return new org.virbo.binarydatasource.Float(1, 4, 0, n, 1, 1, 1, buf);
	}

	/**
	 * the application data is stored as 9-bit values.
	 */
	public static MutablePropertyDataSet getDataSetFormat9bit(ByteBuffer buf,
			Map<String, String> pp, int format, String type) {
		if (format != 5)
			throw new IllegalArgumentException("expected format=5");

		buf = Level0Util.getPacketData(buf);
		int n = (buf.capacity() * 8) / 9;
		return new NineBitFloat(1, -999, 0, n, 1, 1, buf);
	}

	/**
	 * read the packet data as a sequence of "f" fields from the end of the
	 * variable length header
	 */
	public static MutablePropertyDataSet getDataSetFormat8bit(ByteBuffer buf,
			Map<String, String> pp, int format, String type) {

		buf = Level0Util.getPacketData(buf);
		int n = buf.capacity();

		// One unsigned value, from 0 to 255, is made per byte of packet data.
		MutablePropertyDataSet b = new UByte(1, 1, 0, n, 1,
				1, 1, buf);
		b.putProperty(QDataSet.LABEL, type);

		return b;
	}

	/**
	 * read the packet data as a sequence of "f" fields from the end of the
	 * variable length header
	 */
	public static MutablePropertyDataSet getDataSetFormat16bit(ByteBuffer buf, Map<String, String> pp, int format,
			String type) {

		buf = Level0Util.getPacketData(buf);
		// Two bytes make each unsigned value, from 0 to 65535. An odd final byte is dropped.
		int n = buf.capacity() / 2;

		MutablePropertyDataSet b = new UShort(1, 2, 0, n, 1, 1, 1, buf);
		b.putProperty(QDataSet.LABEL, type);

		return b;
	}


}
