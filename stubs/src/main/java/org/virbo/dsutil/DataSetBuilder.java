// Stand-in for the host's library: collects a rank 1 dataset one record at a time.
package org.virbo.dsutil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.virbo.dataset.DDataSet;

public class DataSetBuilder {

    private final List<Double> values;
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private double current;

    public DataSetBuilder(int rank, int size) {
        if (rank != 1) throw new IllegalArgumentException("only rank 1 is built");
        values = new ArrayList<Double>(size);
    }

    /** sets the value of the record being built; index -1 means that record */
    public void putValue(int index, double value) {
        if (index == -1) current = value;
        else values.set(index, value);
    }

    public void nextRecord() {
        values.add(current);
    }

    public void putProperty(String name, Object value) {
        properties.put(name, value);
    }

    public DDataSet getDataSet() {
        DDataSet result = DDataSet.createRank1(values.size());
        for (int i = 0; i < values.size(); i++) result.putValue(i, values.get(i));
        for (Map.Entry<String, Object> e : properties.entrySet()) result.putProperty(e.getKey(), e.getValue());
        return result;
    }
}
