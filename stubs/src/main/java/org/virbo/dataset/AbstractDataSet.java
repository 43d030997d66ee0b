// Stand-in for the host's library: the property map and the access that all its datasets share.
package org.virbo.dataset;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDataSet implements MutablePropertyDataSet {

    /** a name mapped to null hides what a wrapped dataset has under it */
    protected final Map<String, Object> properties = new HashMap<String, Object>();

    public Object property(String name) {
        return properties.get(name);
    }

    public void putProperty(String name, Object value) {
        properties.put(name, value);
    }

    public int length(int i) {
        return slice(i).length();
    }

    public double value() {
        throw new IllegalArgumentException("rank " + rank() + " dataset read as rank 0");
    }

    public double value(int i) {
        throw new IllegalArgumentException("rank " + rank() + " dataset read as rank 1");
    }

    public double value(int i, int j) {
        throw new IllegalArgumentException("rank " + rank() + " dataset read as rank 2");
    }

    public QDataSet slice(int i) {
        throw new IllegalArgumentException("rank " + rank() + " dataset can't be sliced");
    }

    public QDataSet trim(int start, int end) {
        TrimStrideWrapper result = new TrimStrideWrapper(this);
        result.setTrim(0, start, end, 1);
        return result;
    }
}
