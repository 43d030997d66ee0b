package org.pw.juno.waves;

import java.util.HashMap;
import java.util.Map;

import org.virbo.dataset.QDataSet;
import org.virbo.dataset.WritableDataSet;
import org.virbo.dsops.Ops;

/**
 * A reducer for a time resolution: the records whose times fall in the same bin of that many
 * seconds are merged into one, tagged with the bin's middle, keeping each element's maximum.
 */
public class MaxTimeSeriesReducer extends TimeSeriesReducer {

	private final double resolution;
	private final Map<Long, Integer> recordOfBin = new HashMap<Long, Integer>();

	public MaxTimeSeriesReducer(double resolution) {
		this.resolution = resolution;
	}

	@Override
	public void addRecord(double time, QDataSet ds) {
		long bin = (long) Math.floor(time / resolution);
		Integer i = recordOfBin.get(bin);
		if (i == null) {
			recordOfBin.put(bin, records.size());
			super.addRecord((bin + 0.5) * resolution, Ops.copy(ds));
		} else {
			WritableDataSet max = (WritableDataSet) records.get(i);
			for (int j = 0; j < max.length(); j++) {
				max.putValue(j, Math.max(max.value(j), ds.value(j)));
			}
		}
	}
}
