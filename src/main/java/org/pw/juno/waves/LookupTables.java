package org.pw.juno.waves;

import org.das2.datum.Units;
import org.virbo.dataset.DDataSet;
import org.virbo.dataset.DataSetUtil;
import org.virbo.dataset.MutablePropertyDataSet;
import org.virbo.dataset.QDataSet;
import org.virbo.dsops.Ops;

/**
 * Frequency tags and calibration tables of the spectrum packets.
 * <p>
 * The instrument's real tables are not part of this code. These are plain ones of the shapes the
 * reader indexes, so that every packet type reads; put the real tables here before the numbers are
 * used for science. Each tag holds as many values as one packet of its types carries, spaced
 * logarithmically:
 * <ul>
 * <li>ds_jw_LFR_lo_spec_X (91, 92, F0, F4): 32 from 10 Hz to 20 kHz</li>
 * <li>ds_jw_LFR_hi_spec_X (93, F5): 24 from 20 kHz to 150 kHz</li>
 * <li>ds_jw_HFR_base_spec_X (5B, 5F): 64 from 100 kHz to 3 MHz</li>
 * <li>ds_jw_HFR_spec_X (46, 47): 48 from 3 MHz to 40 MHz</li>
 * </ul>
 * A calibration table has a row a bin: the bin number in column 0, its frequency in Hz in column 1,
 * then A, B, a units code (1, V rms) and the noise threshold in raw counts, in columns 3-6 for the
 * V=A*inst**B tables (column 2 is unused) and in columns 2-5 for jw_HFR_spec_cal, V=a*B**inst.
 * Plain values, all with threshold 20: LFR A=1e-6, B=1; HFR base A=1e-5, B=1; HFR a=1e-9, B=1.05.
 */
public class LookupTables {

	public static final QDataSet ds_jw_LFR_lo_spec_X = tags(32, 10, 20e3);
	public static final QDataSet ds_jw_LFR_hi_spec_X = tags(24, 20e3, 150e3);
	public static final QDataSet ds_jw_HFR_base_spec_X = tags(64, 100e3, 3e6);
	public static final QDataSet ds_jw_HFR_spec_X = tags(48, 3e6, 40e6);

	public static final QDataSet jw_LFR_lo_spec_cal = table(ds_jw_LFR_lo_spec_X, 3, 1e-6, 1, 20);
	public static final QDataSet jw_LFR_hi_spec_cal = table(ds_jw_LFR_hi_spec_X, 3, 1e-6, 1, 20);
	public static final QDataSet jw_HFR_base_spec_cal = table(ds_jw_HFR_base_spec_X, 3, 1e-5, 1, 20);
	public static final QDataSet jw_HFR_spec_cal = table(ds_jw_HFR_spec_X, 2, 1e-9, 1.05, 20);

	private static QDataSet tags(int n, double min, double max) {
		MutablePropertyDataSet result = (MutablePropertyDataSet) Ops.pow(DataSetUtil.asDataSet(10),
				Ops.linspace(Math.log10(min), Math.log10(max), n));
		result.putProperty(QDataSet.UNITS, Units.hertz);
		return result;
	}

	private static QDataSet table(QDataSet tags, int column, double a, double b, double threshold) {
		DDataSet result = DDataSet.createRank2(tags.length(), column + 4);
		for (int i = 0; i < tags.length(); i++) {
			result.putValue(i, 0, i);
			result.putValue(i, 1, tags.value(i));
			result.putValue(i, column, a);
			result.putValue(i, column + 1, b);
			result.putValue(i, column + 2, 1);
			result.putValue(i, column + 3, threshold);
		}
		return result;
	}
}
