// Stand-in for the host's library: a source that reads only the time range, at the resolution,
// that the host sets.
package org.virbo.datasource.capability;

import org.das2.datum.Datum;
import org.das2.datum.DatumRange;

public interface TimeSeriesBrowse {

    DatumRange getTimeRange();

    void setTimeRange(DatumRange range);

    /** the resolution asked for, or null for the data's own */
    Datum getTimeResolution();

    void setTimeResolution(Datum resolution);
}
