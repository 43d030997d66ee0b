// Stand-in for the host's library: the tags offset, offset+cadence, offset+2*cadence, ... in units.
package org.virbo.dataset;

import org.das2.datum.Units;

public class TagGenDataSet extends AbstractDataSet {

    private final int length;
    private final double cadence;
    private final double offset;

    public TagGenDataSet(int length, double cadence, double offset, Units units) {
        this.length = length;
        this.cadence = cadence;
        this.offset = offset;
        putProperty(UNITS, units);
    }

    public int rank() {
        return 1;
    }

    public int length() {
        return length;
    }

    @Override
    public double value(int i) {
        return offset + cadence * i;
    }
}
