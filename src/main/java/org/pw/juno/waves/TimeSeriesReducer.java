package org.pw.juno.waves;

import java.util.ArrayList;
import java.util.List;

import org.virbo.dataset.DDataSet;
import org.virbo.dataset.JoinDataSet;
import org.virbo.dataset.QDataSet;

/**
 * Collects one packet id's records with their times and joins them into a rank 2 dataset.
 */
public class TimeSeriesReducer {

	protected final List<Double> times = new ArrayList<Double>();
	protected final List<QDataSet> records = new ArrayList<QDataSet>();
	private DDataSet xTags;

	public void addRecord(double time, QDataSet ds) {
		times.add(time);
		records.add(ds);
		xTags = null;
	}

	/** the length of record i, or -1 before any record */
	public int length(int i) {
		return records.isEmpty() ? -1 : records.get(i).length();
	}

	/** the records joined, with getXTagsDataSet() as DEPEND_0 and the first record's UNITS */
	public JoinDataSet getDataSet() {
		JoinDataSet result = new JoinDataSet(2);
		for (QDataSet record : records) {
			result.join(record);
		}
		if (!records.isEmpty()) result.putProperty(QDataSet.UNITS, records.get(0).property(QDataSet.UNITS));
		result.putProperty(QDataSet.DEPEND_0, getXTagsDataSet());
		return result;
	}

	/** the records' times */
	public DDataSet getXTagsDataSet() {
		if (xTags == null) {
			xTags = DDataSet.createRank1(times.size());
			for (int i = 0; i < times.size(); i++) {
				xTags.putValue(i, times.get(i));
			}
		}
		return xTags;
	}
}
