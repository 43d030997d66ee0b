// Stand-in for the host's library: a dataset whose properties can be set.
package org.virbo.dataset;

public interface MutablePropertyDataSet extends QDataSet {

    void putProperty(String name, Object value);
}
