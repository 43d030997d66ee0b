// Stand-in for the host's library: a writable qube of doubles, rank 0 to 2. A slice is a view of
// the same values.
package org.virbo.dataset;

public class DDataSet extends AbstractDataSet implements WritableDataSet {

    private final double[] back;
    private final int offset;
    private final int rank;
    private final int len0;
    private final int len1;

    private DDataSet(double[] back, int offset, int rank, int len0, int len1) {
        this.back = back;
        this.offset = offset;
        this.rank = rank;
        this.len0 = len0;
        this.len1 = len1;
    }

    public static DDataSet createRank1(int len0) {
        return new DDataSet(new double[len0], 0, 1, len0, 1);
    }

    public static DDataSet createRank2(int len0, int len1) {
        return new DDataSet(new double[len0 * len1], 0, 2, len0, len1);
    }

    static DDataSet createRank0(double value) {
        return new DDataSet(new double[] { value }, 0, 0, 0, 1);
    }

    public int rank() {
        return rank;
    }

    public int length() {
        return len0;
    }

    @Override
    public int length(int i) {
        return len1;
    }

    @Override
    public double value() {
        return back[offset];
    }

    @Override
    public double value(int i) {
        return back[offset + i];
    }

    @Override
    public double value(int i, int j) {
        return back[offset + i * len1 + j];
    }

    public void putValue(int i, double value) {
        back[offset + i] = value;
    }

    public void putValue(int i, int j, double value) {
        back[offset + i * len1 + j] = value;
    }

    @Override
    public QDataSet slice(int i) {
        // Slicing a rank 1 dataset throws here, where the library gives a rank 0 dataset.
        if (rank != 2) return super.slice(i);
        DDataSet result = new DDataSet(back, offset + i * len1, 1, len1, 1);
        result.putProperty(DEPEND_0, property(DEPEND_1));
        result.putProperty(UNITS, property(UNITS));
        result.putProperty(LABEL, property(LABEL));
        return result;
    }
}
