// Stand-in for the host's library: a view of every stride-th record of a dataset from start up to
// stop; DEPEND_0 is viewed the same way and other properties are the wrapped dataset's.
package org.virbo.dataset;

public class TrimStrideWrapper extends AbstractDataSet {

    private final QDataSet ds;
    private int start = 0;
    private int length;
    private int stride = 1;

    public TrimStrideWrapper(QDataSet ds) {
        this.ds = ds;
        this.length = ds.length();
    }

    public void setTrim(int dim, int start, int stop, int stride) {
        // In this stub only dimension 0 can be trimmed, and any other dimension throws; the
        // library's TrimStrideWrapper trims the higher dimensions too.
        if (dim != 0) throw new IllegalArgumentException("only the first dimension is trimmed");
        this.start = start;
        this.stride = stride;
        this.length = Math.max(0, (stop - start + stride - 1) / stride);
    }

    private int index(int i) {
        return start + i * stride;
    }

    @Override
    public Object property(String name) {
        if (properties.containsKey(name)) return properties.get(name);
        QDataSet dep0 = (QDataSet) ds.property(DEPEND_0);
        if (name.equals(DEPEND_0) && dep0 != null) {
            TrimStrideWrapper result = new TrimStrideWrapper(dep0);
            result.setTrim(0, start, start + length * stride, stride);
            return result;
        }
        return ds.property(name);
    }

    public int rank() {
        return ds.rank();
    }

    public int length() {
        return length;
    }

    @Override
    public int length(int i) {
        return ds.length(index(i));
    }

    @Override
    public double value(int i) {
        return ds.value(index(i));
    }

    @Override
    public double value(int i, int j) {
        return ds.value(index(i), j);
    }

    @Override
    public QDataSet slice(int i) {
        return ds.slice(index(i));
    }
}
