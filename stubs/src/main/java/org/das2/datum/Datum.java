// Stand-in for the host's library: a value with its units.
package org.das2.datum;

public class Datum {

    final double value;
    final Units units;

    Datum(double value, Units units) {
        this.value = value;
        this.units = units;
    }

    public double doubleValue(Units to) {
        return units.convert(value, to);
    }

    @Override
    public String toString() {
        return (value + " " + units).trim();
    }
}
