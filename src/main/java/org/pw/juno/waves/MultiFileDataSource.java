package org.pw.juno.waves;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.das2.dataset.NoDataInIntervalException;
import org.das2.datum.DatumRange;
import org.das2.datum.DatumRangeUtil;
import org.das2.datum.Units;
import org.das2.util.monitor.ProgressMonitor;
import org.virbo.dataset.QDataSet;
import org.virbo.dataset.SemanticOps;
import org.virbo.datasource.AbstractDataSource;
import org.virbo.datasource.URISplit;

/**
 * Reads the day files $Y_1XX/$j/WAV_$Y$j_SRV_V$X.PKT under a folder for the days of the URI's
 * timerange, the highest version of each day. Their whole packets, day after day, are read as one
 * packet file through Level0DataSource with the same parameters, so the records come in time order
 * in one result of the same form as one file's.
 */
public class MultiFileDataSource extends AbstractDataSource {

	private static final Pattern DAY_FILE = Pattern.compile("WAV_(\\d{7})_SRV_V(\\d+)\\.PKT");

	public MultiFileDataSource(URI uri) {
		super(uri);
	}

	@Override
	public QDataSet getDataSet(ProgressMonitor mon) throws Exception {
		DatumRange range = DatumRangeUtil.parseTimeRange(getParam("timerange", ""));
		Units t2000 = SemanticOps.lookupTimeUnits("seconds since 2000-01-01T00:00");
		LocalDateTime epoch = LocalDateTime.of(2000, 1, 1, 0, 0);
		File folder = getFile(mon);
		List<File> files = new ArrayList<File>();
		for (LocalDateTime day = epoch.plusSeconds((long) Math.floor(range.min().doubleValue(t2000))).toLocalDate().atStartOfDay();
				Duration.between(epoch, day).getSeconds() < range.max().doubleValue(t2000); day = day.plusDays(1)) {
			File file = dayFile(new File(folder, String.format("%04d_1XX/%03d", day.getYear(), day.getDayOfYear())),
					String.format("%04d%03d", day.getYear(), day.getDayOfYear()));
			if (file != null) files.add(file);
		}
		if (files.isEmpty()) {
			throw new NoDataInIntervalException("no day files for " + range + " under " + folder);
		}
		File packets = File.createTempFile("juno-waves-", ".PKT");
		try {
			try (FileOutputStream out = new FileOutputStream(packets)) {
				for (File file : files) {
					out.write(wholePackets(Files.readAllBytes(file.toPath())));
				}
			}
			return new Level0DataSource(URI.create(packets.toURI() + "?" + URISplit.parse(resourceURI).params)).getDataSet(mon);
		} finally {
			packets.delete();
		}
	}

	/** the file of the day's highest version in the folder, or null */
	private static File dayFile(File folder, String yyyyddd) {
		File best = null;
		int bestVersion = -1;
		String[] names = folder.list();
		for (String name : names == null ? new String[0] : names) {
			Matcher m = DAY_FILE.matcher(name);
			if (m.matches() && m.group(1).equals(yyyyddd) && Integer.parseInt(m.group(2)) > bestVersion) {
				bestVersion = Integer.parseInt(m.group(2));
				best = new File(folder, name);
			}
		}
		return best;
	}

	/** the bytes from the first sync mark to the end of the last packet that the file holds whole */
	private static byte[] wholePackets(byte[] bytes) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		if (!Level0Util.skipToFirstLevel0Packet(bb)) return new byte[0];
		int end = bb.position();
		while (end + 12 <= bytes.length && bb.getInt(end + 8) > 0 && end + bb.getInt(end + 8) <= bytes.length) {
			end += bb.getInt(end + 8);
		}
		return java.util.Arrays.copyOfRange(bytes, bb.position(), end);
	}
}
