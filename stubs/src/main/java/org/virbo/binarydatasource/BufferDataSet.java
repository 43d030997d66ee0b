// Stand-in for the host's library: a rank 1 dataset read from a byte buffer, record i starting at
// byte recoffs + i*reclen, in the buffer's byte order.
package org.virbo.binarydatasource;

import java.nio.ByteBuffer;

import org.virbo.dataset.AbstractDataSet;

public abstract class BufferDataSet extends AbstractDataSet {

    public static final Object SHORT = "short";
    public static final Object FLOAT = "float";
    public static final Object UBYTE = "ubyte";

    protected final ByteBuffer back;
    protected final int reclen;
    protected final int recoffs;
    protected final int len0;

    protected BufferDataSet(int rank, int reclen, int recoffs, int len0, int len1, int len2, int len3, ByteBuffer back) {
        // Only rank 1 is built here, and len1 to len3 are ignored, while the library's
        // BufferDataSet reads up to rank 4.
        if (rank != 1) throw new IllegalArgumentException("only rank 1 is read");
        this.back = back;
        this.reclen = reclen;
        this.recoffs = recoffs;
        this.len0 = len0;
    }

    public static BufferDataSet makeDataSet(int rank, int reclen, int recoffs, int len0, int len1, int len2, int len3,
            ByteBuffer buf, Object type) {
        if (type == FLOAT) {
            return new Float(rank, reclen, recoffs, len0, len1, len2, len3, buf);
        } else if (type == UBYTE) {
            return new UByte(rank, reclen, recoffs, len0, len1, len2, len3, buf);
        } else if (type == SHORT) {
            return new BufferDataSet(rank, reclen, recoffs, len0, len1, len2, len3, buf) {
                @Override
                public double value(int i) {
                    return back.getShort(offset(i));
                }
            };
        }
        // Only FLOAT, UBYTE and SHORT are made here, and the library's makeDataSet also makes its
        // other types, such as DOUBLE and INT.
        throw new IllegalArgumentException("unsupported type: " + type);
    }

    protected int offset(int i) {
        return recoffs + i * reclen;
    }

    public int rank() {
        return 1;
    }

    public int length() {
        return len0;
    }
}
