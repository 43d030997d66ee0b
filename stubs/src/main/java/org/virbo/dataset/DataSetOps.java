// Stand-in for the host's library: operations on a dataset's shape.
package org.virbo.dataset;

public class DataSetOps {

    /** column i of a rank 2 dataset, keeping its DEPEND_0 */
    public static QDataSet slice1(QDataSet ds, int i) {
        DDataSet result = DDataSet.createRank1(ds.length());
        for (int j = 0; j < ds.length(); j++) {
            result.putValue(j, ds.value(j, i));
        }
        result.putProperty(QDataSet.DEPEND_0, ds.property(QDataSet.DEPEND_0));
        return result;
    }
}
