package org.pw.juno.waves;

/**
 * One packet's header, as Level0Util.getAppDesc reads it.
 */
public class AppDescriptor {

	/** the packet id as two upper-case hex digits, such as "5B" */
	public String pktId;
	/** seconds since 2000-001T12:00 */
	public double time;
	/** how the data are stored: 2 float32, 4 unsigned 8-bit, 5 packed 9-bit, 12 or 0x1C unsigned 16-bit */
	public int format;
	/** 1 when the preamplifier attenuator (20 dB) was in */
	public int preAttn;
	/** HFR attenuation in steps of 2 dB */
	public int attn;
	/** 1 when the LFR attenuator (20 dB) was in */
	public int lfrAttn;
}
