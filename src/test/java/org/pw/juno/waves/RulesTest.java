/*
 * Checks the single rules the jobs stand on: header parsing and the skipping of broken packets,
 * sync errors, time cut-offs, choosing day files, each sample decoder, channel thirds, calibration
 * and attenuation, percentiles and background, the maximum reducer and a few helpers. Each test
 * builds its own packets with Waves in its own temporary folder. Tests share only the constant T;
 * params is an instance field, so JUnit makes a fresh map for every test.
 */
package org.pw.juno.waves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.das2.dataset.NoDataInIntervalException;
import org.das2.datum.Units;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.virbo.dataset.DDataSet;
import org.virbo.dataset.JoinDataSet;
import org.virbo.dataset.QDataSet;

import standin.Waves;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class RulesTest {

    /**
     * A per-test rule, so file names can repeat across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * 01:00 on 2011-038, inside the day that the named files cover.
     */
    static final double T = Waves.time("2011-038T01:00");
    final Map<String, String> params = new HashMap<String, String>();

    /**
     * A name that holds folders places the file in the dated tree, which the file name templates
     * match.
     */
    String file(String name, byte[]... packets) throws Exception {
        return Waves.write(new File(tmp.getRoot(), name), Arrays.asList(packets)).toURI().toString();
    }

    static byte[] p92(double time) {
        return Waves.spectrum(Waves.SPECTRA[1], time, 0, 0, 0, 0);
    }

    /**
     * Every packet built this way has preAttn 1, lfrAttn 0 and attn 3, as the first test reads
     * back; each data byte is the low byte of the int given.
     */
    static ByteBuffer packet(int id, int format, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
        return ByteBuffer.wrap(Waves.packet(id, format, T, 1, 0, 3, bytes));
    }

    static int[] fill(int n, int... values) {
        int[] result = new int[n];
        // The values given fill equal runs: fill(32, 100, 10) gives 16 of 100, then 16 of 10.
        for (int i = 0; i < n; i++) result[i] = values[i * values.length / n];
        return result;
    }

    /** n 16-bit values, big-endian, the values given spread evenly over them */
    static int[] shorts(int n, int... values) {
        int[] result = new int[2 * n];
        // Only the low byte is set, so each value is below 256: shorts(6, 1, 2, 3) gives
        // 0,1,0,1,0,2,0,2,0,3,0,3.
        for (int i = 0; i < n; i++) result[2 * i + 1] = values[i * values.length / n];
        return result;
    }

    @Test
    public void headersAreReadAndPacketsWithBadHeadersOrCutShortAreSkipped() throws Exception {
        AppDescriptor d = Level0Util.getAppDesc(packet(0x5B, 4, 7));
        assertEquals("5B", d.pktId);
        assertEquals(Arrays.asList(4, 1, 0, 3), Arrays.asList(d.format, d.preAttn, d.lfrAttn, d.attn));
        assertEquals(T, d.time, 0);
        byte[] badHeader = p92(T);
        // A header length of 40 is below the 48-byte minimum.
        badHeader[5] = 40;
        // A 60-byte packet is cut off partway through its data.
        byte[] cut = Arrays.copyOf(p92(T), 60);
        // The five junk bytes before the first sync mark are skipped. Of the four packets, only
        // the two whole, valid 92 packets are read.
        assertEquals(2, JobsTest.read(file("a.PKT", new byte[5], p92(T), badHeader, p92(T), cut) + "?type=survey").length());
        assertThrows(IllegalArgumentException.class, () -> Level0Util.getAppDesc(ByteBuffer.wrap(badHeader)));
    }

    @Test
    public void aWrongSyncMarkOrNoPacketStartIsAnErrorAndAnEmptyFileNoData() throws Exception {
        byte[] bad = p92(T);
        // Breaking the second packet's sync mark is an error, not a skip.
        bad[0] = 0;
        assertThrows(IllegalArgumentException.class, () -> JobsTest.read(file("a.PKT", p92(T), bad)));
        // A file with no sync mark at all is an error, but an empty file simply has no data.
        assertThrows(IllegalArgumentException.class, () -> JobsTest.read(file("b.PKT", new byte[100])));
        assertThrows(NoDataInIntervalException.class, () -> JobsTest.read(file("c.PKT")));
    }

    @Test
    public void packetsPastTheCutoffOrOutsideTheRangeAreSkipped() throws Exception {
        String f = file("x.PKT", p92(T), p92(Waves.time("2020-01-02")), p92(T + 86400));
        // The 2020 packet is dropped and the two 2011 packets are kept.
        assertEquals(2, JobsTest.read(f + "?type=survey").length());
        assertEquals(1, JobsTest.read(f + "?type=survey&timerange=2011-038").length());
        String named = file("2011_1XX/038/WAV_2011038_SRV_V01.PKT", p92(T), p92(T + 86400));
        // The name gives the file the span of day 038, so the packet from the next day is dropped.
        assertEquals(1, JobsTest.read(named + "?type=survey").length());
    }

    @Test
    public void aFolderReadTakesEachDaysHighestVersionAndItsWholePackets() throws Exception {
        File v2 = Waves.writeDay(tmp.newFolder("b"), 2011, 40, 3);
        // V02 holds three records plus a partial packet, which is dropped because only whole
        // packets are read.
        Files.write(v2.toPath(), Arrays.copyOf(p92(T), 60), StandardOpenOption.APPEND);
        File v1 = Waves.writeDay(tmp.getRoot(), 2011, 40, 12);
        Files.move(v2.toPath(), new File(v1.getParentFile(), "WAV_2011040_SRV_V02.PKT").toPath());
        Waves.writeDay(tmp.getRoot(), 2011, 41, 12);
        // Day 040 is read from V02, not the twelve-record V01: its three records plus day 041's
        // twelve make 15.
        assertEquals(3 + 12, JobsTest.read(tmp.getRoot().toURI() + "?type=92&timerange=2011-040/2011-042").length());
    }

    @Test
    public void nineSixteenEightBitAndFloatDecoding() {
        // codes (e=1, m=5) and (e=0, m=31), 9 bits each from the top: 000100101 000011111
        ByteBuffer nine = packet(0x92, 5, 0x12, 0x87, 0xC0);
        // Code 0 comes from the word 0x1287 shifted right by 7, which is 0x25: e=1, m=5, so
        // 5*2^1=10. Code 1 starts at bit 9: 0x87C0 shifted right by 6 and masked with 0x1FF is
        // 0x1F, so e=0, m=31.
        QDataSet v = Level0Types.getDataSetFormatX(nine, params, 5, "92");
        assertEquals("[10.0, 31.0]", values(v));
        assertEquals("[10.0, 31.0]", values(Level0Types.getDataSet005x(nine, params, 5, "92")));
        // 009x gives the square root of each value.
        assertEquals(Math.sqrt(31), Level0Types.getDataSet009x(nine, params, 5, "92").value(1), 1e-12);
        // 005x accepts only format 5.
        assertThrows(IllegalArgumentException.class, () -> Level0Types.getDataSet005x(nine, params, 4, "92"));
        ByteBuffer sixteen = packet(0x91, 12, 0xFF, 0xFE, 0, 1);
        // Big-endian 0xFFFE is 65534, under both 16-bit format codes.
        assertEquals("[65534.0, 1.0]", values(Level0Types.getDataSetFormatX(sixteen, params, 12, "91")));
        assertEquals("[65534.0, 1.0]", values(Level0Types.getDataSetFormatX(sixteen, params, 0x1C, "91")));
        // 004x reads bytes as signed, so 0xFF is -1.
        assertEquals("[-1.0, -2.0, 0.0, 1.0]", values(Level0Types.getDataSet004x(sixteen, params, 4, "91")));
        assertEquals("[255.0, 254.0, 0.0, 1.0]", values(Level0Types.getDataSetFormatX(sixteen, params, 4, "91")));
        ByteBuffer f = packet(0x93, 2, 0x3F, 0xC0, 0, 0); // 1.5f
        assertEquals("[1.5]", values(Level0Types.getDataSetFormatX(f, params, 2, "93")));
        assertEquals(Math.sqrt(1.5), Level0Types.getDataSet009x(f, params, 2, "93").value(0), 1e-12);
        // 7 is not a known format.
        assertThrows(IllegalArgumentException.class, () -> Level0Types.getDataSetFormatX(f, params, 7, "93"));
    }

    static String values(QDataSet ds) {
        double[] v = new double[ds.length()];
        for (int i = 0; i < v.length; i++) v[i] = ds.value(i);
        return Arrays.toString(v);
    }

    @Test
    public void channelSelectionPicksTheThirds() {
        ByteBuffer x = packet(0xF0, 4, 1, 2, 3, 4, 5, 6); // S, S+N, N
        ByteBuffer a45 = packet(0xA4, 0x1C, shorts(3 * 65, 1, 2, 3)); // S+N, N, S of 65 values each
        ByteBuffer ax = packet(0xA0, 0x1C, shorts(6, 1, 2, 3)); // S, S+N, N of 2 values each
        String[] ch = { "S", "S+N", "N" };
        String[] thirds = { "[1.0, 2.0]", "[3.0, 4.0]", "[5.0, 6.0]" };
        for (int i = 0; i < 3; i++) {
            params.put("ch", ch[i]);
            assertEquals(thirds[i], values(Level0Types.getDataSetPacketX(x, params, 4, "F0")));
            // A4 lays out S+N, N, S, so S is the third part (value 3), S+N the first and N the
            // second.
            assertEquals("[" + (double) ((i + 2) % 3 + 1) + "]", values(Level0Types.getDataSet00A45(a45, params, 0x1C, "A4")));
            assertEquals("[" + (i + 1.0) + ", " + (i + 1.0) + "]", values(Level0Types.getDataSet00Ax(ax, params, 0x1C, "A0")));
        }
        // An unknown channel name is rejected by all three decoders.
        params.put("ch", "X");
        assertThrows(IllegalArgumentException.class, () -> Level0Types.getDataSetPacketX(x, params, 4, "F0"));
        assertThrows(IllegalArgumentException.class, () -> Level0Types.getDataSet00A45(a45, params, 0x1C, "A4"));
        assertThrows(IllegalArgumentException.class, () -> Level0Types.getDataSet00Ax(ax, params, 0x1C, "A0"));
        assertTrue(Level0Util.isChSelect("A4") && !Level0Util.isChSelect("92"));
    }

    @Test
    public void calibrationFormsAttenuationAndTheFloor() throws Exception {
        // The first 16 bins hold 100 counts and the last 16 hold 10.
        byte[] lfr = packet(0x92, 4, fill(32, 100, 10)).array(); // preAttn, attn=3
        lfr[13] = 1; // lfrAttn
        byte[] hfr = packet(0x46, 4, fill(48, 10)).array();
        byte[] base = packet(0x5B, 4, fill(64, 100)).array();
        byte[] base3B = packet(0x3B, 4, fill(64, 100)).array(); // E lists 3B beside 5B
        String f = file("cal.PKT", lfr, hfr, base, base3B);
        QDataSet e = JobsTest.read(f);
        // 1e-6 times 100 counts, then a factor of 10 each for preAttn and lfrAttn; attn does not
        // enter the LFR value.
        assertEquals(1e-6 * 100 * 10 * 10, e.slice(0).value(0, 0), 1e-12); // A*inst**B, preAttn and lfrAttn
        assertEquals(1e-6 * 10 * 10 * 10, e.slice(0).value(0, 31), 1e-12);
        // 1.05 to the power 10 counts, times a=1e-9, times 10 for preAttn. attn=3 is 6 dB, which
        // enters as 10^(-6/20).
        assertEquals(1e-9 * Math.pow(1.05, 10) * 10 * Math.pow(10, -0.3), e.slice(1).value(0, 0), 1e-18); // a*B**inst
        assertEquals(1e-5 * 100 * 10 * Math.pow(10, -0.3), e.slice(2).value(0, 0), 1e-12);
        // 3B is calibrated the same as 5B.
        assertEquals(e.slice(2).value(0, 0), e.slice(3).value(0, 0), 0);
        QDataSet floor = JobsTest.read(f + "?floor=yes");
        assertEquals(e.slice(0).value(0, 0), floor.slice(0).value(0, 0), 0);
        assertEquals(0, floor.slice(0).value(0, 31), 0); // 10 counts, under the threshold of 20
        // The HFR packet's 10 counts are also under the threshold.
        assertEquals(0, floor.slice(1).value(0, 0), 0);
    }

    @Test
    public void percentilesAndBackground() {
        DDataSet ds = DDataSet.createRank1(100);
        // 37 shares no factor with 100, so the values are 0 to 99, each once, shuffled.
        for (int i = 0; i < 100; i++) ds.putValue(i, (i * 37) % 100);
        assertEquals(10, Level0DataSource.getNthPercentileSort(ds, 10), 0);
        assertEquals(99, Level0DataSource.getNthPercentileSort(ds, 100), 0);
        assertThrows(IllegalArgumentException.class, () -> Level0DataSource.getNthPercentileSort(ds, 101));
        assertEquals(50, Level0DataSource.getNthPercentile(ds, 50), 1);
        // Ten values are too few for getNthPercentile.
        assertThrows(IllegalArgumentException.class, () -> Level0DataSource.getNthPercentile(ds.trim(0, 9), 50));
        DDataSet spec = DDataSet.createRank2(10, 2);
        for (int j = 0; j < 10; j++) {
            spec.putValue(j, 0, j + 1);
            spec.putValue(j, 1, 5);
        }
        QDataSet tags = DDataSet.createRank1(2);
        spec.putProperty(QDataSet.DEPEND_1, tags);
        assertSame(tags, Level0DataSource.getBackground(spec, 0).property(QDataSet.DEPEND_0));
        QDataSet back = Level0DataSource.doBackground(spec, 0);
        // The result is in dB over the background: 10 against a least of 1 is 20*log10(10) = 20.
        assertEquals(20, back.value(9, 0), 1e-9); // ten times the least
        // A constant column stands 0 dB over itself.
        assertEquals(0, back.value(9, 1), 0);
        JoinDataSet few = new JoinDataSet(2);
        few.join(ds);
        // A dataset with a single record is returned unchanged.
        assertSame(few, Level0DataSource.doBackground(few, 10));
        DDataSet db = DDataSet.createRank2(10, 1);
        for (int j = 0; j < 10; j++) db.putValue(j, 0, j - 50);
        db.putProperty(QDataSet.UNITS, Units.dB);
        // dB input is subtracted, not divided: -41 minus -50 is 9.
        assertEquals(9, Level0DataSource.doBackground(db, 0).value(9, 0), 1e-9);
        // Rank 1 input is rejected.
        assertThrows(IllegalArgumentException.class, () -> Level0DataSource.doBackground(ds, 0));
    }

    @Test
    public void theMaximumReducerMergesTheRecordsOfABin() {
        MaxTimeSeriesReducer r = new MaxTimeSeriesReducer(60);
        // Before any record, length gives -1.
        assertEquals(-1, r.length(0));
        r.addRecord(0, org.virbo.dsops.Ops.linspace(1, 5, 2));
        r.addRecord(30, org.virbo.dsops.Ops.linspace(4, 2, 2));
        // Times 0 and 30 fall into bin 0, tagged 30, and 61 falls into bin 1, tagged 90. Bin 0
        // keeps max([1,5],[4,2]) = [4,5].
        r.addRecord(61, org.virbo.dsops.Ops.linspace(7, 7, 2));
        JoinDataSet j = r.getDataSet();
        assertEquals("[4.0, 5.0]", values(j.slice(0)));
        assertEquals("[7.0, 7.0]", values(j.slice(1)));
        assertEquals("[30.0, 90.0]", values((QDataSet) j.property(QDataSet.DEPEND_0)));
    }

    @Test
    public void publicHelpersOfTheDecoders() {
        JoinDataSet join = new JoinDataSet(2);
        DDataSet t = DDataSet.createRank1(10);
        for (int i = 0; i < 10; i++) {
            join.join(org.virbo.dsops.Ops.linspace(i, i, 1));
            t.putValue(i, 100 + i);
        }
        join.putProperty(QDataSet.DEPEND_0, t);
        // Records 2 to 10, every third: 2, 5, 8, with their time tags.
        JoinDataSet sub = Level0Types.subSet(join, 2, 10, 3);
        assertEquals("[2.0, 5.0, 8.0]", values(org.virbo.dataset.DataSetOps.slice1(sub, 0)));
        assertEquals("[102.0, 105.0, 108.0]", values((QDataSet) sub.property(QDataSet.DEPEND_0)));
        ByteBuffer band = packet(0xF1, 4, 1, 2, 3, 4); // band byte 0x20: 8 MHz
        QDataSet f = Level0Types.getDataSetBandTags(band, 64);
        // 64 bins spaced 20507 Hz apart, with the band centre between bins 31 and 32.
        assertEquals(8e6 - 20507 * 31.5, f.value(0), 1e-6);
        assertEquals(8e6 + 20507 * 32.5, f.value(63), 1e-6);
        band.put(46, (byte) 0x0B);
        // With the band byte changed to 0x0B, getDataSetBandTags throws.
        assertThrows(IllegalArgumentException.class, () -> Level0Types.getDataSetBandTags(band, 64));
        assertTrue(Level0DataSource.isWaveformFile("A1") && !Level0DataSource.isWaveformFile("92")
                && !Level0DataSource.isWaveformFile("7"));
    }
}
