// Stand-in for the host program that loads this plug-in: it does the host's part and no more.
//   Host URI                      completions when URI ends in ?, & or name=, else reads the URI
//   Host URI TIMERANGE [SECONDS]  sets the time range (and resolution) on the source's TimeSeriesBrowse
// A path without a scheme is taken as a local file. An exception's message ends the run with exit 1.
package standin;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.das2.datum.DatumRangeUtil;
import org.das2.datum.Units;
import org.das2.util.monitor.NullProgressMonitor;
import org.pw.juno.waves.Level0DataSourceFactory;
import org.virbo.dataset.DataSetUtil;
import org.virbo.dataset.QDataSet;
import org.virbo.datasource.CompletionContext;
import org.virbo.datasource.DataSource;
import org.virbo.datasource.capability.TimeSeriesBrowse;

public class Host {

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Exception ex) {
            System.out.println("error: " + ex.getMessage());
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        String uri = args[0];
        if (!uri.matches("^[a-z]+:.*")) {
            int q = uri.indexOf('?');
            String path = new File(q == -1 ? uri : uri.substring(0, q)).getAbsoluteFile().toURI().getPath();
            uri = "file://" + path + (q == -1 ? "" : uri.substring(q));
        }
        Level0DataSourceFactory factory = new Level0DataSourceFactory();
        if (uri.endsWith("?") || uri.endsWith("&") || uri.endsWith("=")) {
            int context = uri.endsWith("=") ? CompletionContext.CONTEXT_PARAMETER_VALUE : CompletionContext.CONTEXT_PARAMETER_NAME;
            for (CompletionContext cc : factory.getCompletions(new CompletionContext(context, uri, null), new NullProgressMonitor())) {
                System.out.println(cc.completable + "\t" + (cc.label != null ? cc.label : cc.doc));
            }
            return;
        }
        List<String> problems = new ArrayList<String>();
        if (factory.reject(uri, problems, new NullProgressMonitor())) {
            throw new Exception("the plug-in rejects " + uri + " " + problems);
        }
        DataSource source = factory.getDataSource(new URI(uri));
        if (args.length > 1) {
            TimeSeriesBrowse tsb = source.getCapability(TimeSeriesBrowse.class);
            if (tsb == null) throw new Exception("no time series browse for " + uri);
            // Here the time range and resolution come from the command line, while the host takes
            // them from the time axis of the plot it is drawing.
            tsb.setTimeRange(DatumRangeUtil.parseTimeRange(args[1]));
            if (args.length > 2) tsb.setTimeResolution(Units.seconds.createDatum(Double.parseDouble(args[2])));
        }
        print(source.getDataSet(new NullProgressMonitor()));
    }

    /**
     * Here only a text summary is printed (label, shape, units, render and typical properties,
     * time span and record 0), while the host plots the dataset.
     */
    private static void print(QDataSet ds) {
        System.out.println("label:   " + ds.property(QDataSet.LABEL));
        StringBuilder lengths = new StringBuilder();
        for (QDataSet d = ds; d.rank() > 0; d = d.rank() > 1 ? d.slice(0) : DataSetUtil.asDataSet(0)) {
            lengths.append(d.length()).append(d.rank() > 1 ? "," : "");
        }
        System.out.println("rank:    " + ds.rank() + " [" + lengths + "]");
        QDataSet rec = ds.rank() == 3 ? ds.slice(0) : ds;
        System.out.println("units:   " + (rec.rank() > 1 ? rec.slice(0) : rec).property(QDataSet.UNITS));
        System.out.println("render:  " + ds.property(QDataSet.RENDER_TYPE) + ", scale: " + ds.property(QDataSet.SCALE_TYPE));
        System.out.println("typical: " + ds.property(QDataSet.TYPICAL_MIN) + " to " + ds.property(QDataSet.TYPICAL_MAX));
        QDataSet times = (QDataSet) rec.property(QDataSet.DEPEND_0);
        if (rec.rank() > 1 && times != null) {
            System.out.println("times:   " + times.value(0) + " to " + times.value(times.length() - 1) + " " + times.property(QDataSet.UNITS));
        }
        for (int i = 0; i < (ds.rank() == 3 ? ds.length() : 1); i++) {
            QDataSet first = ds.rank() == 3 ? ds.slice(i).slice(0) : ds.rank() == 2 ? ds.slice(0) : ds;
            double[] v = new double[first.rank() == 0 ? 1 : first.length()];
            for (int j = 0; j < v.length; j++) v[j] = first.rank() == 0 ? first.value() : first.value(j);
            System.out.println("record 0 of " + (ds.rank() == 3 ? first.property(QDataSet.LABEL) : "the result") + ": " + Arrays.toString(v));
        }
    }
}
