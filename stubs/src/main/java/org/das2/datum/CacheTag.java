// Stand-in for the host's library: says what interval, at what resolution, a result holds.
package org.das2.datum;

public class CacheTag {

    private final DatumRange range;
    private final Datum resolution;

    public CacheTag(DatumRange range, Datum resolution) {
        this.range = range;
        this.resolution = resolution;
    }

    @Override
    public String toString() {
        return range + " @ " + (resolution == null ? "intrinsic" : resolution);
    }
}
