// Stand-in for the host's library: expresses a time offset in the largest unit that keeps it at one
// or more (1500 ms is 1.5 s); other data are returned as they are.
package org.das2.datum;

public class DatumUtil {

    private static final Units[] TIME_OFFSETS = {
        Units.milliseconds, Units.seconds, new Units("min", 60, Double.NaN, null),
        new Units("hr", 3600, Double.NaN, null), new Units("days", 86400, Double.NaN, null) };

    public static Datum asOrderOneUnits(Datum d) {
        if (Double.isNaN(d.units.scale) || d.units.isTimeLocation()) return d;
        Units best = TIME_OFFSETS[0];
        for (Units u : TIME_OFFSETS) {
            if (Math.abs(d.doubleValue(u)) >= 1) best = u;
        }
        return best.createDatum(d.doubleValue(best));
    }
}
