package org.pw.juno.waves;

import java.nio.ByteBuffer;

import org.virbo.binarydatasource.BufferDataSet;

/**
 * A rank 1 dataset of 9-bit codes packed most significant bit first from byte recoffs of the
 * buffer. Each code holds a 4-bit exponent e in its high bits and a 5-bit mantissa m, and stands
 * for m*2^e. The record length is not used: codes follow each other bit by bit.
 */
public class NineBitFloat extends BufferDataSet {

	public NineBitFloat(int rank, int reclen, int recoffs, int len0, int len1, int len2, ByteBuffer buffer) {
		super(rank, reclen, recoffs, len0, len1, len2, 1, buffer);
	}

	@Override
	public double value(int i) {
		int bit = recoffs * 8 + 9 * i;
		int word = ((back.get(bit / 8) & 0xFF) << 8) | (back.get(bit / 8 + 1) & 0xFF);
		int code = (word >> (7 - bit % 8)) & 0x1FF;
		return (code & 0x1F) << (code >> 5);
	}
}
