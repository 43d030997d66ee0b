// Stand-in for the host's library: a dataset whose values can be set.
package org.virbo.dataset;

public interface WritableDataSet extends MutablePropertyDataSet {

    void putValue(int i, double value);

    void putValue(int i, int j, double value);
}
