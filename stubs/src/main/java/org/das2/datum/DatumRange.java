// Stand-in for the host's library: the interval [min, max) in one unit.
package org.das2.datum;

public class DatumRange {

    private final double min;
    private final double max;
    private final Units units;

    /**
     * A reversed range is taken here without complaint, where the das2 DatumRange throws an
     * IllegalArgumentException.
     */
    public DatumRange(double min, double max, Units units) {
        this.min = min;
        this.max = max;
        this.units = units;
    }

    public Datum min() {
        return units.createDatum(min);
    }

    public Datum max() {
        return units.createDatum(max);
    }

    public boolean contains(Datum d) {
        double v = d.doubleValue(units);
        return min <= v && v < max;
    }

    @Override
    public String toString() {
        if (units.isTimeLocation()) {
            return TimeUtil.format(min().doubleValue(TimeUtil.T2000)) + " to " + TimeUtil.format(max().doubleValue(TimeUtil.T2000));
        }
        return min + " to " + max + " " + units;
    }
}
