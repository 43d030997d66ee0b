/*
 * Runs each reading job end to end through Level0DataSourceFactory and the data source it returns,
 * against sample files written once for the whole class into a temporary folder. writeSample fills
 * the shared static URIs root, day and rec before any test runs. Every test then goes through
 * source, read or completions, so each assertion covers URI parsing, routing, decoding and
 * calibration together. Tests only read the shared files; the ones that need more add new files to
 * the same folder.
 */
package org.pw.juno.waves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.das2.dataset.NoDataInIntervalException;
import org.das2.datum.DatumRangeUtil;
import org.das2.datum.Units;
import org.das2.util.monitor.NullProgressMonitor;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.virbo.dataset.QDataSet;
import org.virbo.datasource.CompletionContext;
import org.virbo.datasource.DataSource;
import org.virbo.datasource.capability.TimeSeriesBrowse;

import standin.Waves;

/**
 * One test a job, through the factory and the data source as the host joins them, on the sample
 * tree that the instrument's stand-in writes: two day files of every spectrum id, twelve records
 * each from 00:30 every two hours (preAttn on record 1, lfrAttn on 2, attn=3 on 3, and so on),
 * and a recording of every waveform id, three records.
 */
public class JobsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The folder's URI; the factory only takes it as a source when a timerange parameter is given.
     */
    static String root;
    /**
     * The 2011-038 day file; the 2011-039 file is reached only through root.
     */
    static String day;
    /**
     * The recording file that holds every waveform id.
     */
    static String rec;

    @BeforeClass
    public static void writeSample() throws Exception {
        root = tmp.getRoot().toURI().toString();
        day = Waves.writeDay(tmp.getRoot(), 2011, 38, 12).toURI().toString();
        // The second day lets folder reads span two day files.
        Waves.writeDay(tmp.getRoot(), 2011, 39, 12);
        rec = Waves.writeRecording(tmp.getRoot(), 2011, 38, 3).toURI().toString();
    }

    /**
     * Builds the source the way the host does, so routing by the factory is tested as well.
     */
    static DataSource source(String uri) throws Exception {
        return new Level0DataSourceFactory().getDataSource(new URI(uri));
    }

    static QDataSet read(String uri) throws Exception {
        return source(uri).getDataSet(new NullProgressMonitor());
    }

    /**
     * Returns only the completable strings, in the order the factory gives them.
     */
    static List<String> completions(String uri, int context) throws Exception {
        List<String> result = new ArrayList<String>();
        for (CompletionContext cc : new Level0DataSourceFactory().getCompletions(new CompletionContext(context, uri, null), null)) {
            result.add(cc.completable);
        }
        return result;
    }

    @Test
    public void dayFileReadsToCalibratedAttenuationCorrectedESpectra() throws Exception {
        QDataSet e = read(day);
        QDataSet raw = read(day + "?cal=raw");
        assertEquals(3, e.rank());
        assertEquals(8, e.length()); // 92 93 5B 5F 46 47 F4 F5, in the file's order
        assertTrue(((String) e.property(QDataSet.LABEL)).startsWith("E (V!Brms!n)"));
        QDataSet e92 = e.slice(0);
        assertSame(LookupTables.ds_jw_LFR_lo_spec_X, e92.property(QDataSet.DEPEND_1));
        for (int i = 0; i < 32; i++) {
            // Record 0 has no attenuation, so calibration is the raw count times A=1e-6 with B=1.
            assertEquals(1e-6 * raw.slice(0).value(0, i), e92.value(0, i), 1e-12);
            // An attenuator of 20 dB is a factor of 10 in volts, which is put back into the value.
            assertEquals(10 * 1e-6 * raw.slice(0).value(1, i), e92.value(1, i), 1e-12); // preAttn
            assertEquals(10 * 1e-6 * raw.slice(0).value(2, i), e92.value(2, i), 1e-12); // lfrAttn
        }
        // Elo and Ehi split the eight E ids into four each.
        assertEquals(4, read(day + "?type=Elo").length());
        assertEquals(4, read(day + "?type=Ehi").length());
    }

    @Test
    public void typeBAndOnePacketIdGiveSpectrograms() throws Exception {
        assertEquals(2, read(day + "?type=B").length()); // 91 and F0
        QDataSet s = read(day + "?mode=92");
        assertEquals(2, s.rank());
        assertEquals(12, s.length());
        assertSame(LookupTables.ds_jw_LFR_lo_spec_X, s.property(QDataSet.DEPEND_1));
        // The label joins the packet id and the mode's description.
        assertEquals("92: LFR E Lo spec (cal 01)", s.property(QDataSet.LABEL));
    }

    @Test
    public void waveformsGiveSpectraInDbAndFftNTheWaveform() throws Exception {
        assertEquals(6, read(rec).length()); // a REC file defaults to EW
        assertEquals(2, read(rec + "?type=BW").length());
        // 32 cycles of 8000 counts in 512 samples at 50 a millisecond: 3125 Hz, bin 31 once DC is dropped
        QDataSet a2 = read(rec + "?type=A2");
        assertEquals(3125, ((QDataSet) a2.property(QDataSet.DEPEND_1)).value(31), 1e-6);
        // A sine of amplitude 8000 counts has an rms of 8000/√2, about 5657, and 5657/65536 is
        // about -21.3 dB.
        assertEquals(20 * Math.log10(8000 / Math.sqrt(2) / 65536), a2.value(0, 31), 0.1);
        // The peak bin must stand at least 20 dB over its neighbour.
        assertTrue(a2.value(0, 31) > a2.value(0, 30) + 20);
        QDataSet wave = read(rec + "?type=A2&fft=n");
        assertEquals(512, wave.length(0));
        // 32 cycles in 512 samples is 16 samples a cycle, so sample 4 is a quarter cycle and the
        // sine's crest: mid-scale 32768 plus 8000.
        assertEquals(32768 + 8000, wave.value(0, 4), 100);
        assertEquals(Units.dB, a2.slice(0).property(QDataSet.UNITS));
        assertNull(wave.slice(0).property(QDataSet.UNITS)); // counts
        List<byte[]> growing = new ArrayList<byte[]>();
        // Ten packets, one second apart, whose amplitudes rise from 800 to 8000 counts.
        for (int k = 1; k <= 10; k++) growing.add(Waves.waveform(Waves.WAVEFORMS[2], Waves.time("2011-038T12:00") + k, 16, 800 * k));
        String f = Waves.write(tmp.newFile("growing.PKT"), growing).toURI().toString();
        // The last record is ten times the least in amplitude: 20*log10(10) = 20 dB.
        assertEquals(20, read(f + "?type=A2&background=0").value(9, 31), 0.1); // dB over the least
    }

    @Test
    public void surveysListPacketIdsFormatsAndOffsets() throws Exception {
        QDataSet s = read(day + "?type=survey");
        // One survey row for each packet in the day file.
        assertEquals(144, s.length());
        // Row 1 is the second packet. Column 0 holds its id, 0x92, read as a number.
        assertEquals(0x92, s.value(1, 0), 0);
        assertEquals("digital", s.property(QDataSet.RENDER_TYPE));
        // The first packet's time tags the first row.
        assertEquals(Waves.time("2011-038T00:30"), ((QDataSet) s.property(QDataSet.DEPEND_0)).value(0), 1e-6);
        QDataSet offsets = (QDataSet) read(day + "?type=survey&cal=raw").property(QDataSet.DEPEND_0);
        assertEquals(Units.bytes, offsets.property(QDataSet.UNITS));
        // Offsets are in bytes: a 48-byte header plus 32 values of 2 bytes each is 112.
        assertEquals(48 + 64, offsets.value(1), 0); // after one 91 packet of 32 16-bit values
        // A timerange with no packets in it gives no data, not an empty dataset.
        assertThrows(NoDataInIntervalException.class, () -> read(day + "?type=survey&cal=raw&timerange=2011-050"));
        QDataSet s2 = read(day + "?type=survey2");
        assertEquals(144, s2.length());
        assertEquals(0x92, s2.value(1, 0), 0);
        // In survey2, column 1 holds the packet's format.
        assertEquals(5, s2.value(1, 1), 0);
        assertEquals("series", s2.property(QDataSet.RENDER_TYPE));
        // There are twelve packets for each record time, so row 12 opens the second record, two
        // hours after 00:30.
        assertEquals(Waves.time("2011-038T02:30"), ((QDataSet) s2.property(QDataSet.DEPEND_0)).value(12), 1e-6);
    }

    @Test
    public void optionsAndTheirErrors() throws Exception {
        // F4 record 0 bin 0 is 1010 counts in S, 1012 in S+N, 2 in N; the threshold is 20 counts
        assertEquals(1.012e-3, read(day + "?type=F4&ch=S+N").value(0, 0), 1e-12);
        // N is 2 counts, times 1e-6.
        assertEquals(2e-6, read(day + "?type=F4&ch=N").value(0, 0), 1e-12);
        // Floor zeroes any value below the 20-count threshold.
        assertEquals(0, read(day + "?type=F4&ch=N&floor=yes").value(0, 0), 0);
        // With no ch given the S part is used: 1010 counts times 1e-6 is 1.01e-3 V.
        assertEquals(20 * Math.log10(1.01e-3 / 4096), read(day + "?type=F4&units=dB").value(0, 0), 1e-9);
        assertEquals(1010, read(day + "?type=F4&cal=raw").value(0, 0), 0);
        QDataSet back = read(day + "?type=92&background=10");
        // Background output is scaled so that its typical maximum is 30.
        assertEquals(30.0, back.property(QDataSet.TYPICAL_MAX));
        assertTrue(((String) back.property(QDataSet.LABEL)).endsWith("back=10%"));
        double least = Double.MAX_VALUE;
        for (int j = 0; j < 12; j++) least = Math.min(least, back.value(j, 10));
        assertEquals(0, least, 0); // under the column's 10th percentile
        QDataSet all = read(day + "?type=92");
        QDataSet last = read(day + "?type=92&slice=-1");
        // slice=-1 takes the last record as a rank 1 dataset.
        assertEquals(all.value(11, 5), last.value(5), 0);
        assertThrows(IllegalArgumentException.class, () -> read(day + "?type=XYZ"));
        // Asking for dB together with background is rejected.
        assertThrows(IllegalArgumentException.class, () -> read(day + "?type=F4&units=dB&background=5"));
        // A 92 packet cannot be given in dB.
        assertThrows(IllegalArgumentException.class, () -> read(day + "?type=92&units=dB"));
        // The day file holds no A2 packets.
        assertThrows(NoDataInIntervalException.class, () -> read(day + "?type=A2"));
    }

    @Test
    public void timeSeriesBrowseKeepsTheRangeAndMergesByResolution() throws Exception {
        DataSource src = source(day + "?type=92");
        TimeSeriesBrowse tsb = src.getCapability(TimeSeriesBrowse.class);
        // The 00:00-12:00 window holds the records from 00:30 to 10:30, six of them.
        tsb.setTimeRange(DatumRangeUtil.parseTimeRange("2011-038T00:00/2011-038T12:00"));
        QDataSet six = src.getDataSet(new NullProgressMonitor());
        assertEquals(6, six.length());
        // With 6-hour bins, 00-06 and 06-12 each hold three records, so six records merge into
        // two.
        tsb.setTimeResolution(Units.seconds.createDatum(6 * 3600));
        QDataSet two = src.getDataSet(new NullProgressMonitor());
        assertEquals(2, two.length());
        for (int i = 0; i < 32; i++) {
            // Each bin keeps the maximum of each element over its records.
            assertEquals(Math.max(six.value(0, i), Math.max(six.value(1, i), six.value(2, i))), two.value(0, i), 0);
        }
        // 06:30, 08:30 and 10:30 fall inside the range.
        assertEquals(3, read(day + "?type=92&timerange=2011-038T06:00/2011-038T12:00").length());
    }

    @Test
    public void ucalFilesReadWithoutBrowseAndTheTestRigRuns() throws Exception {
        // The same bytes under a .ucal name.
        File ucal = tmp.newFile("day.ucal");
        Files.copy(new File(new URI(day)).toPath(), ucal.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        DataSource src = source(ucal.toURI() + "?type=survey");
        // No time series browse is offered for a .ucal file, yet the file still reads whole.
        assertNull(src.getCapability(TimeSeriesBrowse.class));
        assertEquals(144, src.getDataSet(new NullProgressMonitor()).length());
        // the rig reads a fixed path; it is written there for the run and taken away after
        File top = new File("/opt/project");
        File rig = new File(top, "juno/data/flight/rpwgse/2011_02/07/2011_02_07T20.hrs_rec.ucal");
        // The test is skipped unless the fixed folder is absent and can be made, so the cleanup
        // below removes only what this test created.
        org.junit.Assume.assumeTrue(!top.exists() && (rig.getParentFile().mkdirs()));
        try {
            Files.copy(ucal.toPath(), rig.toPath());
            Level0DataSource.main(new String[0]);
        } finally {
            // Reverse order deletes files before their folders, so each folder is empty when it is
            // deleted.
            Files.walk(top.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    public void factoryRoutesRejectsCompletesAndOffersBrowse() throws Exception {
        Level0DataSourceFactory f = new Level0DataSourceFactory();
        assertTrue(f.getDataSource(new URI(day)) instanceof Level0DataSource);
        assertTrue(f.getDataSource(new URI(root + "?timerange=2011-038")) instanceof MultiFileDataSource);
        // A .dat extension is not routed.
        assertThrows(IllegalArgumentException.class, () -> f.getDataSource(new URI("file:///d/x.dat")));
        assertNull(f.getDataSource(new URI("file:///d/x.PKT")).getCapability(TimeSeriesBrowse.class));
        List<String> problems = new ArrayList<String>();
        assertFalse(f.reject(day, problems, null));
        // A folder without a timerange is rejected, but the same folder with one is accepted.
        assertTrue(f.reject("file:///d/folder", problems, null));
        assertFalse(f.reject("file:///d/folder?timerange=2011-038", problems, null));
        assertTrue(f.reject("file:///", problems, null));
        // A URI with no file part is rejected.
        assertTrue(f.reject("?type=E", problems, null));
        int name = CompletionContext.CONTEXT_PARAMETER_NAME;
        int value = CompletionContext.CONTEXT_PARAMETER_VALUE;
        // The parameter names come in this fixed order.
        assertEquals("[type=, cal=, ch=, floor=, background=, units=, fft=]", completions(day + "?", name).toString());
        assertTrue(completions(day + "?type=", value).contains("survey2"));
        // mode= completes to the same values as type=, and other parameters before it make no
        // difference.
        assertEquals(completions(day + "?type=", value), completions(day + "?cal=raw&mode=", value));
        assertEquals("[dB]", completions(day + "?units=", value).toString());
        assertEquals("[y, n]", completions(day + "?fft=", value).toString());
        assertEquals("[raw]", completions(day + "?cal=", value).toString());
        assertEquals("[S+N, N, S, len]", completions(day + "?ch=", value).toString());
        assertEquals("[yes, no]", completions(day + "?floor=", value).toString());
        // slice offers no completions.
        assertTrue(completions(day + "?slice=", value).isEmpty());
        assertNotNull(f.getCapability(TimeSeriesBrowse.class));
        assertNull(f.getCapability(String.class));
    }

    @Test
    public void folderWithTimerangeReadsDayFilesAsOne() throws Exception {
        // 038/040 covers two whole days of twelve records each.
        QDataSet two = read(root + "?timerange=2011-038/2011-040&type=92");
        assertEquals(24, two.length());
        QDataSet t = (QDataSet) two.property(QDataSet.DEPEND_0);
        assertEquals(Waves.time("2011-039T22:30"), t.value(23), 1e-6);
        // From the first day's 12:00 to the next day's 06:00.
        QDataSet e = read(root + "?timerange=2011-038T12:00/2011-039T06:00");
        assertEquals(8, e.length());
        assertEquals(9, e.slice(0).length()); // 12:30 to 22:30, then 00:30 to 04:30
        assertThrows(NoDataInIntervalException.class, () -> read(root + "?timerange=2011-050"));
    }
}
