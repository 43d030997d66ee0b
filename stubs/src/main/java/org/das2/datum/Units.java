// Stand-in for the host's library: units of measure. Time offsets (milliseconds, seconds, ...)
// convert by their length in seconds; time locations ("X since DATE") also by their epoch.
package org.das2.datum;

public class Units {

    public static final Units dimensionless = new Units("");
    public static final Units milliseconds = new Units("ms", 1e-3, Double.NaN, null);
    public static final Units seconds = new Units("s", 1, Double.NaN, null);
    public static final Units hertz = new Units("Hz");
    public static final Units dB = new Units("dB");
    public static final Units bytes = new Units("bytes");

    private final String id;
    /** seconds in one unit, NaN where the unit is not time */
    final double scale;
    /** where the unit counts from, in seconds since 2000-01-01T00:00; NaN but for time locations */
    final double epoch;
    private final Units offsetUnits;

    Units(String id) {
        this(id, Double.NaN, Double.NaN, null);
    }

    Units(String id, double scale, double epoch, Units offsetUnits) {
        this.id = id;
        this.scale = scale;
        this.epoch = epoch;
        this.offsetUnits = offsetUnits;
    }

    /** units that convert to no others, such as "v/m" */
    public static Units lookup(String id) {
        return new Units(id);
    }

    /** the time location unit counting offset units from the date */
    public static Units timeLocation(String id, Units offset, String date) throws java.text.ParseException {
        return new Units(id, offset.scale, TimeUtil.parse(date)[0], offset);
    }

    public Datum createDatum(double value) {
        return new Datum(value, this);
    }

    /** the units of a difference of two values: a time location's own offset unit */
    public Units getOffsetUnits() {
        return offsetUnits == null ? this : offsetUnits;
    }

    boolean isTimeLocation() {
        return !Double.isNaN(epoch);
    }

    double convert(double value, Units to) {
        if (to == this) return value;
        if (Double.isNaN(scale) || Double.isNaN(to.scale) || isTimeLocation() != to.isTimeLocation()) {
            throw new IllegalArgumentException("units " + this + " can't be converted to " + to);
        }
        if (isTimeLocation()) {
            return (value * scale + epoch - to.epoch) / to.scale;
        }
        return value * scale / to.scale;
    }

    @Override
    public String toString() {
        return id;
    }
}
