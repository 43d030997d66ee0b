// Stand-in for the host's library: operations on datasets. Element-wise operations take rank 0 or
// rank 1 operands, broadcast rank 0, and keep the DEPEND_0 of the first rank 1 operand.
package org.virbo.dsops;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

import org.das2.datum.Units;
import org.jtransforms.fft.DoubleFFT_1D;
import org.virbo.dataset.DDataSet;
import org.virbo.dataset.MutablePropertyDataSet;
import org.virbo.dataset.QDataSet;
import org.virbo.dataset.WritableDataSet;

public class Ops {

    private static MutablePropertyDataSet each(QDataSet a, QDataSet b, DoubleBinaryOperator op) {
        QDataSet shape = a.rank() > 0 ? a : b;
        if (shape.rank() == 0) {
            return (MutablePropertyDataSet) org.virbo.dataset.DataSetUtil.asDataSet(op.applyAsDouble(a.value(), b.value()));
        }
        if (a.rank() > 0 && b.rank() > 0 && a.length() != b.length()) {
            throw new IllegalArgumentException("lengths differ: " + a.length() + " and " + b.length());
        }
        DDataSet result = DDataSet.createRank1(shape.length());
        for (int i = 0; i < shape.length(); i++) {
            result.putValue(i, op.applyAsDouble(a.rank() == 0 ? a.value() : a.value(i), b.rank() == 0 ? b.value() : b.value(i)));
        }
        result.putProperty(QDataSet.DEPEND_0, shape.property(QDataSet.DEPEND_0));
        return result;
    }

    private static MutablePropertyDataSet each(QDataSet a, DoubleUnaryOperator op) {
        return each(a, a, (x, y) -> op.applyAsDouble(x));
    }

    public static QDataSet multiply(QDataSet a, QDataSet b) {
        return each(a, b, (x, y) -> x * y);
    }

    public static QDataSet divide(QDataSet a, QDataSet b) {
        return each(a, b, (x, y) -> x / y);
    }

    public static QDataSet subtract(QDataSet a, QDataSet b) {
        return each(a, b, (x, y) -> x - y);
    }

    public static QDataSet pow(QDataSet a, QDataSet b) {
        return each(a, b, Math::pow);
    }

    public static QDataSet sqrt(QDataSet a) {
        return each(a, Math::sqrt);
    }

    public static QDataSet log10(QDataSet a) {
        return each(a, Math::log10);
    }

    /** 1 where a is at least b, else 0 */
    public static QDataSet ge(QDataSet a, QDataSet b) {
        return each(a, b, (x, y) -> x >= y ? 1 : 0);
    }

    public static QDataSet replicate(double value, int length) {
        DDataSet result = DDataSet.createRank1(length);
        for (int i = 0; i < length; i++) result.putValue(i, value);
        return result;
    }

    /** the ordinals 0 to n-1, whose names are the list under USER_PROPERTIES "labels" */
    public static QDataSet labels(String[] labels) {
        DDataSet result = (DDataSet) linspace(0, labels.length - 1, labels.length);
        result.putProperty(QDataSet.USER_PROPERTIES, Collections.singletonMap("labels", Arrays.asList(labels)));
        return result;
    }

    public static QDataSet linspace(double min, double max, int n) {
        DDataSet result = DDataSet.createRank1(n);
        for (int i = 0; i < n; i++) result.putValue(i, n == 1 ? min : min + i * (max - min) / (n - 1));
        return result;
    }

    /** the indices that put the rank 1 dataset in increasing order */
    public static QDataSet sort(QDataSet ds) {
        Integer[] index = new Integer[ds.length()];
        for (int i = 0; i < index.length; i++) index[i] = i;
        Arrays.sort(index, Comparator.comparingDouble(ds::value));
        DDataSet result = DDataSet.createRank1(index.length);
        for (int i = 0; i < index.length; i++) result.putValue(i, index[i]);
        return result;
    }

    /** a writable copy of a rank 1 or rank 2 qube, with the same properties */
    public static QDataSet copy(QDataSet ds) {
        WritableDataSet result;
        if (ds.rank() == 1) {
            result = DDataSet.createRank1(ds.length());
            for (int i = 0; i < ds.length(); i++) result.putValue(i, ds.value(i));
        } else {
            result = DDataSet.createRank2(ds.length(), ds.length() == 0 ? 0 : ds.length(0));
            for (int i = 0; i < ds.length(); i++) {
                for (int j = 0; j < ds.length(i); j++) result.putValue(i, j, ds.value(i, j));
            }
        }
        for (String name : new String[] { QDataSet.LABEL, QDataSet.TITLE, QDataSet.UNITS, QDataSet.DEPEND_0,
                QDataSet.DEPEND_1, QDataSet.TYPICAL_MIN, QDataSet.TYPICAL_MAX, QDataSet.SCALE_TYPE,
                QDataSet.RENDER_TYPE, QDataSet.FORMAT, QDataSet.USER_PROPERTIES, QDataSet.CACHE_TAG }) {
            result.putProperty(name, ds.property(name));
        }
        return result;
    }

    /**
     * counts of the finite values in 100 equal bins from the least to the greatest; DEPEND_0 holds
     * each bin's centre and USER_PROPERTIES "total" the number of values counted (a Long)
     */
    public static QDataSet autoHistogram(QDataSet ds) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        List<Double> values = new java.util.ArrayList<Double>();
        for (int i = 0; i < ds.length(); i++) {
            double v = ds.value(i);
            if (Double.isFinite(v)) {
                values.add(v);
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        int nbins = 100;
        double width = max > min ? (max - min) / nbins : 1;
        DDataSet counts = DDataSet.createRank1(nbins);
        for (double v : values) {
            int bin = Math.min(nbins - 1, (int) ((v - min) / width));
            counts.putValue(bin, counts.value(bin) + 1);
        }
        counts.putProperty(QDataSet.DEPEND_0, linspace(min + width / 2, min + width * (nbins - 0.5), nbins));
        counts.putProperty(QDataSet.USER_PROPERTIES, Collections.singletonMap("total", (long) values.size()));
        return counts;
    }

    /**
     * the one-sided power spectrum of a rank 1 waveform: n/2 bins, bin k holding the mean square
     * of the part at k/(n dt), so a sine of amplitude A gives A^2/2 at its bin. DEPEND_0 holds those
     * frequencies in Hz, dt coming from the waveform's DEPEND_0 time tags (or 1 s without them).
     */
    public static QDataSet fftPower(QDataSet ds) {
        int n = ds.length();
        double[] data = new double[2 * n];
        for (int i = 0; i < n; i++) data[i] = ds.value(i);
        new DoubleFFT_1D(n).realForwardFull(data);
        QDataSet tags = (QDataSet) ds.property(QDataSet.DEPEND_0);
        double dt = 1;
        if (tags != null) {
            Units u = (Units) tags.property(QDataSet.UNITS);
            dt = (tags.value(1) - tags.value(0)) * (u == null ? 1 : u.createDatum(1).doubleValue(Units.seconds));
        }
        DDataSet power = DDataSet.createRank1(n / 2);
        for (int k = 0; k < n / 2; k++) {
            double re = data[2 * k];
            double im = data[2 * k + 1];
            power.putValue(k, (k == 0 ? 1 : 2) * (re * re + im * im) / ((double) n * n));
        }
        MutablePropertyDataSet freq = (MutablePropertyDataSet) linspace(0, (n / 2 - 1) / (n * dt), n / 2);
        freq.putProperty(QDataSet.UNITS, Units.hertz);
        power.putProperty(QDataSet.DEPEND_0, freq);
        return power;
    }
}
