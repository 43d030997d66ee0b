// Stand-in for the host's library: datasets of one rank less, joined as the records of this one.
package org.virbo.dataset;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet extends AbstractDataSet {

    private final int rank;
    private final List<QDataSet> records = new ArrayList<QDataSet>();

    public JoinDataSet(int rank) {
        this.rank = rank;
    }

    public void join(QDataSet ds) {
        records.add(ds);
    }

    public int rank() {
        return rank;
    }

    public int length() {
        return records.size();
    }

    @Override
    public int length(int i) {
        return records.get(i).length();
    }

    @Override
    public double value(int i, int j) {
        return records.get(i).value(j);
    }

    @Override
    public QDataSet slice(int i) {
        return records.get(i);
    }
}
