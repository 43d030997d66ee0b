// Stand-in for the host's library: what the host reads a dataset through.
package org.virbo.datasource;

import org.das2.util.monitor.ProgressMonitor;
import org.virbo.dataset.QDataSet;

public interface DataSource {

    QDataSet getDataSet(ProgressMonitor mon) throws Exception;

    /** the capability of that class, or null where the source has none */
    <T> T getCapability(Class<T> clazz);
}
