package org.pw.juno.waves;

import java.text.ParseException;

import org.das2.datum.DatumRange;
import org.das2.datum.DatumRangeUtil;
import org.das2.datum.TimeParser;
import org.virbo.dataset.SemanticOps;
import org.virbo.datasource.DefaultTimeSeriesBrowse;
import org.virbo.datasource.URISplit;

/**
 * The time series browse of one packet file. Its time range is the URI's timerange parameter, else
 * the span that the file name gives (in the templates of Level0DataSource), else one that holds
 * every packet, for such a file is read whole. Its resolution is null until the host sets one.
 */
public class TimeSeriesBrowseCapability extends DefaultTimeSeriesBrowse {

	public TimeSeriesBrowseCapability(String uri) {
		URISplit split = URISplit.parse(uri);
		String timerange = URISplit.parseParams(split.params).get("timerange");
		try {
			if (timerange != null) {
				setTimeRange(DatumRangeUtil.parseTimeRange(timerange));
				return;
			}
		} catch (ParseException ex) {
			throw new IllegalArgumentException("timerange: " + ex.getMessage());
		}
		boolean rec = split.file.contains("_REC_");
		TimeParser tp = TimeParser.create(rec ? "$Y_1XX/$j/WAV_$Y$jT$(H,span=4)$M$S_REC_V$X.PKT"
				: "$Y_1XX/$j/WAV_$Y$j_SRV_V$X.PKT");
		String name = split.file.substring(Math.max(0, split.file.length() - (rec ? 43 : 36)));
		try {
			setTimeRange(tp.parse(name).getTimeRange());
		} catch (ParseException ex) {
			try {
				setTimeRange(new DatumRange(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
						SemanticOps.lookupTimeUnits("seconds since 2000-001T12:00")));
			} catch (ParseException never) {
				throw new IllegalStateException(never);
			}
		}
	}
}
