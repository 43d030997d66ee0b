// Stand-in for the host's library: a number as a rank 0 dataset.
package org.virbo.dataset;

import org.das2.datum.Units;

public class DataSetUtil {

    public static QDataSet asDataSet(double value) {
        return DDataSet.createRank0(value);
    }

    public static QDataSet asDataSet(double value, Units units) {
        DDataSet result = DDataSet.createRank0(value);
        result.putProperty(QDataSet.UNITS, units);
        return result;
    }
}
