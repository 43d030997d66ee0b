// Stand-in for the host's library: holds the time range and resolution that the host asks for.
package org.virbo.datasource;

import org.das2.datum.Datum;
import org.das2.datum.DatumRange;
import org.virbo.datasource.capability.TimeSeriesBrowse;

public class DefaultTimeSeriesBrowse implements TimeSeriesBrowse {

    private DatumRange timeRange;
    private Datum timeResolution;

    public DatumRange getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(DatumRange timeRange) {
        this.timeRange = timeRange;
    }

    public Datum getTimeResolution() {
        return timeResolution;
    }

    public void setTimeResolution(Datum timeResolution) {
        this.timeResolution = timeResolution;
    }
}
