// Stand-in for the host's library: 32-bit IEEE floats read from a byte buffer.
package org.virbo.binarydatasource;

import java.nio.ByteBuffer;

public class Float extends BufferDataSet {

    public Float(int rank, int reclen, int recoffs, int len0, int len1, int len2, int len3, ByteBuffer back) {
        super(rank, reclen, recoffs, len0, len1, len2, len3, back);
    }

    @Override
    public double value(int i) {
        return back.getFloat(offset(i));
    }
}
