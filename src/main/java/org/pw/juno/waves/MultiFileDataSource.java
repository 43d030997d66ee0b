package org.pw.juno.waves;

import java.io.File;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.das2.dataset.NoDataInIntervalException;
import org.das2.datum.DatumRange;
import org.das2.datum.DatumRangeUtil;
import org.das2.datum.Units;
import org.das2.util.monitor.ProgressMonitor;
import org.virbo.dataset.DDataSet;
import org.virbo.dataset.JoinDataSet;
import org.virbo.dataset.MutablePropertyDataSet;
import org.virbo.dataset.QDataSet;
import org.virbo.dataset.SemanticOps;
import org.virbo.datasource.AbstractDataSource;
import org.virbo.datasource.URISplit;

/**
 * Reads the day files $Y_1XX/$j/WAV_$Y$j_SRV_V$X.PKT under a folder for the days of the URI's
 * timerange (the highest version of each day), each through Level0DataSource with the same
 * parameters, and gives their records in time order as one result of the same form as one file's.
 * In a rank 3 result the packet ids of the days are matched by their records' label and length.
 */
public class MultiFileDataSource extends AbstractDataSource {

	private static final Pattern DAY_FILE = Pattern.compile("WAV_(\\d{7})_SRV_V(\\d+)\\.PKT");
	private static final String[] PROPERTIES = { QDataSet.LABEL, QDataSet.TITLE, QDataSet.UNITS, QDataSet.DEPEND_1,
			QDataSet.TYPICAL_MIN, QDataSet.TYPICAL_MAX, QDataSet.SCALE_TYPE, QDataSet.RENDER_TYPE, QDataSet.CADENCE,
			QDataSet.MONOTONIC };

	public MultiFileDataSource(URI uri) {
		super(uri);
	}

	@Override
	public QDataSet getDataSet(ProgressMonitor mon) throws Exception {
		DatumRange range = DatumRangeUtil.parseTimeRange(getParam("timerange", ""));
		Units t2000 = SemanticOps.lookupTimeUnits("seconds since 2000-01-01T00:00");
		LocalDateTime epoch = LocalDateTime.of(2000, 1, 1, 0, 0);
		String query = URISplit.parse(resourceURI).params;
		File folder = getFile(mon);
		List<QDataSet> results = new ArrayList<QDataSet>();
		for (LocalDateTime day = epoch.plusSeconds((long) Math.floor(range.min().doubleValue(t2000))).toLocalDate().atStartOfDay();
				range.max().doubleValue(t2000) > java.time.Duration.between(epoch, day).getSeconds(); day = day.plusDays(1)) {
			File file = dayFile(new File(folder, String.format("%04d_1XX/%03d", day.getYear(), day.getDayOfYear())),
					String.format("%04d%03d", day.getYear(), day.getDayOfYear()));
			if (file == null) continue;
			try {
				results.add(new Level0DataSource(URI.create(file.toURI() + "?" + query)).getDataSet(mon));
			} catch (NoDataInIntervalException ex) {
				// a day without records in the range adds nothing
			}
		}
		if (results.isEmpty()) {
			throw new NoDataInIntervalException("no records found in " + range + " under " + folder);
		}
		QDataSet first = results.get(0);
		if (first.rank() != 3) return append(results);
		Map<String, List<QDataSet>> parts = new LinkedHashMap<String, List<QDataSet>>();
		for (QDataSet result : results) {
			for (int i = 0; i < result.length(); i++) {
				QDataSet part = result.slice(i);
				String key = part.slice(0).property(QDataSet.LABEL) + " " + part.length(0);
				parts.computeIfAbsent(key, k -> new ArrayList<QDataSet>()).add(part);
			}
		}
		JoinDataSet join = new JoinDataSet(3);
		for (List<QDataSet> part : parts.values()) {
			join.join(append(part));
		}
		copyProperties(first, join);
		return join;
	}

	/** the file of the day's highest version in the folder, or null */
	private static File dayFile(File folder, String yyyyddd) {
		File best = null;
		int bestVersion = -1;
		for (String name : folder.list() == null ? new String[0] : folder.list()) {
			Matcher m = DAY_FILE.matcher(name);
			if (m.matches() && m.group(1).equals(yyyyddd) && Integer.parseInt(m.group(2)) > bestVersion) {
				bestVersion = Integer.parseInt(m.group(2));
				best = new File(folder, name);
			}
		}
		return best;
	}

	/** the records of rank 2 datasets, in time order, with the first one's properties */
	private static MutablePropertyDataSet append(List<QDataSet> dss) {
		List<double[]> order = new ArrayList<double[]>();
		for (int d = 0; d < dss.size(); d++) {
			QDataSet times = (QDataSet) dss.get(d).property(QDataSet.DEPEND_0);
			for (int i = 0; i < dss.get(d).length(); i++) {
				order.add(new double[] { times.value(i), d, i });
			}
		}
		order.sort((a, b) -> Double.compare(a[0], b[0]));
		JoinDataSet result = new JoinDataSet(2);
		DDataSet times = DDataSet.createRank1(order.size());
		for (int k = 0; k < order.size(); k++) {
			double[] o = order.get(k);
			result.join(dss.get((int) o[1]).slice((int) o[2]));
			times.putValue(k, o[0]);
		}
		QDataSet first = dss.get(0);
		copyProperties(first, result);
		copyProperties((QDataSet) first.property(QDataSet.DEPEND_0), times);
		result.putProperty(QDataSet.DEPEND_0, times);
		return result;
	}

	private static void copyProperties(QDataSet from, MutablePropertyDataSet to) {
		for (String name : PROPERTIES) {
			to.putProperty(name, from.property(name));
		}
	}
}
