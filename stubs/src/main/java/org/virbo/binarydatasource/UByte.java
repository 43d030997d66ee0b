// Stand-in for the host's library: unsigned bytes read from a byte buffer.
package org.virbo.binarydatasource;

import java.nio.ByteBuffer;

public class UByte extends BufferDataSet {

    public UByte(int rank, int reclen, int recoffs, int len0, int len1, int len2, int len3, ByteBuffer back) {
        super(rank, reclen, recoffs, len0, len1, len2, len3, back);
    }

    @Override
    public double value(int i) {
        return back.get(offset(i)) & 0xFF;
    }
}
