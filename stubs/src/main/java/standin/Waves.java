// Stand-in for the instrument: writes Level 0 packet files, in the layout that
// org.pw.juno.waves.Level0Util describes, from values it computes; main(folder) writes the
// README's sample tree.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.das2.datum.TimeUtil;
import org.pw.juno.waves.Level0Util;
import org.virbo.dataset.SemanticOps;

public class Waves {

    /** the spectrum packet ids, with their formats and the number of values (a part's) they carry */
    public static final int[][] SPECTRA = { { 0x91, 12, 32 }, { 0x92, 5, 32 }, { 0x93, 2, 24 }, { 0x5B, 4, 64 },
        { 0x5F, 4, 64 }, { 0x46, 4, 48 }, { 0x47, 4, 48 }, { 0xF0, 4, 32 }, { 0xF4, 2, 32 }, { 0xF5, 2, 24 },
        { 0xF1, 4, 64 }, { 0xF2, 4, 64 } };
    /** the waveform packet ids, with their formats and the number of samples (a part's) they carry */
    public static final int[][] WAVEFORMS = { { 0xA0, 0x1C, 320 }, { 0xA1, 12, 512 }, { 0xA2, 12, 512 },
        { 0xA3, 12, 512 }, { 0xA4, 0x1C, 320 }, { 0xA5, 0x1C, 320 }, { 0x7B, 12, 512 }, { 0x7F, 12, 512 } };
    /** the band byte of F1 and F2 packets: 8 MHz */
    public static final int BAND = 0x20;

    /** the time, in seconds since 2000-001T12:00, as packets carry it */
    public static double time(String iso) {
        try {
            return TimeUtil.createValid(iso).doubleValue(SemanticOps.lookupTimeUnits("seconds since 2000-001T12:00"));
        } catch (ParseException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** one packet: a 48-byte header, then the data */
    public static byte[] packet(int id, int format, double time, int preAttn, int lfrAttn, int attn, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(48 + data.length);
        b.putInt(Level0Util.SYNC_MARK).putShort((short) 48).put((byte) id).put((byte) format).putInt(48 + data.length);
        b.put((byte) preAttn).put((byte) lfrAttn).put((byte) attn);
        b.putDouble(16, time).put(46, (byte) BAND).position(48);
        return b.put(data).array();
    }

    /**
     * the values in the format: 2 float32, 4 unsigned 8-bit, 5 9-bit codes (m*2^e, 4-bit e over
     * 5-bit m, packed most significant bit first), 12 or 0x1C unsigned 16-bit
     */
    public static byte[] encode(int format, double[] values) {
        int n = values.length;
        ByteBuffer b = ByteBuffer.allocate(format == 2 ? 4 * n : format == 4 ? n : format == 5 ? (9 * n + 7) / 8 : 2 * n);
        long bits = 0;
        int nbits = 0;
        for (double v : values) {
            if (format == 2) {
                b.putFloat((float) v);
            } else if (format == 4) {
                b.put((byte) Math.round(v));
            } else if (format == 5) {
                int e = 0;
                while (Math.round(v / (1 << e)) > 31) e++;
                bits = bits << 9 | e << 5 | Math.round(v / (1 << e));
                for (nbits += 9; nbits >= 8; nbits -= 8) b.put((byte) (bits >> (nbits - 8)));
            } else {
                b.putShort((short) Math.round(v));
            }
        }
        if (nbits > 0) b.put((byte) (bits << (8 - nbits)));
        return b.array();
    }

    /**
     * spectrum k of the id: a ripple over the bins, counts that every format holds; F0, F4 and F5
     * carry the parts S, S+N and N, the noise being 2 counts
     */
    public static byte[] spectrum(int[] spec, double time, int k, int preAttn, int lfrAttn, int attn) {
        boolean parts = (spec[0] & 0xF0) == 0xF0 && spec[0] != 0xF1 && spec[0] != 0xF2;
        double[] v = new double[parts ? 3 * spec[2] : spec[2]];
        for (int i = 0; i < spec[2]; i++) {
            v[i] = 10 + (spec[1] == 4 ? 200 : 1000) * (0.5 + 0.5 * Math.cos(0.3 * i + k));
            if (parts) {
                v[i + spec[2]] = v[i] + 2;
                v[i + 2 * spec[2]] = 2;
            }
        }
        return packet(spec[0], spec[1], time, preAttn, lfrAttn, attn, encode(spec[1], v));
    }

    /**
     * a waveform: a sine of the given cycles in every 256 samples about 32768, with a hundredth as much
     * at 7.3 cycles so that no bin of its spectrum is empty; A0, A4 and A5 carry the
     * parts S+N, N and S, N being a sine of half the amplitude and three times the frequency
     */
    public static byte[] waveform(int[] wave, double time, int cycles, double amplitude) {
        boolean parts = wave[1] == 0x1C;
        int n = wave[2];
        double[] v = new double[parts ? 3 * n : n];
        for (int i = 0; i < n; i++) {
            double s = amplitude * Math.sin(2 * Math.PI * cycles * i / 256) + amplitude / 100 * Math.sin(2 * Math.PI * 7.3 * i / 256);
            double noise = amplitude / 2 * Math.sin(2 * Math.PI * 3 * cycles * i / 256);
            v[i] = 32768 + (parts ? s + noise : s);
            if (parts) {
                v[n + i] = 32768 + noise;
                v[2 * n + i] = 32768 + s;
            }
        }
        return packet(wave[0], wave[1], time, 0, 0, 0, encode(wave[1], v));
    }

    public static File write(File file, List<byte[]> packets) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] p : packets) out.write(p);
        }
        return file;
    }

    /** a day file: every spectrum id, records every two hours from 00:30, some attenuated */
    public static File writeDay(File folder, int year, int doy, int records) throws IOException {
        List<byte[]> packets = new ArrayList<byte[]>();
        for (int k = 0; k < records; k++) {
            double t = time(String.format("%04d-%03dT00:30", year, doy)) + 7200 * k;
            for (int[] spec : SPECTRA) {
                packets.add(spectrum(spec, t, k, k % 4 == 1 ? 1 : 0, k % 4 == 2 ? 1 : 0, k % 4 == 3 ? 3 : 0));
            }
        }
        return write(new File(folder, String.format("%04d_1XX/%03d/WAV_%04d%03d_SRV_V01.PKT", year, doy, year, doy)), packets);
    }

    /** a recording from 12:00:00: every waveform id, one record a minute */
    public static File writeRecording(File folder, int year, int doy, int records) throws IOException {
        List<byte[]> packets = new ArrayList<byte[]>();
        for (int k = 0; k < records; k++) {
            double t = time(String.format("%04d-%03dT12:00", year, doy)) + 60 * k;
            for (int[] wave : WAVEFORMS) {
                packets.add(waveform(wave, t, 16, 8000));
            }
        }
        return write(new File(folder, String.format("%04d_1XX/%03d/WAV_%04d%03dT120000_REC_V01.PKT", year, doy, year, doy)), packets);
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "sample");
        System.out.println(writeDay(folder, 2011, 38, 12));
        System.out.println(writeDay(folder, 2011, 39, 12));
        System.out.println(writeRecording(folder, 2011, 38, 3));
    }
}
