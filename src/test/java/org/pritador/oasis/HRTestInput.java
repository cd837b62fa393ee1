package org.pritador.oasis;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Builds HydroRad test input: a hex dump, the binary files HRDataCleaner makes of it and a
 * calibration directory.
 */
public class HRTestInput {

	/** 2003-02-01 00:00:10 GMT */
	public static final long T0 = 1044057610L;
	/** 1997-01-01 GMT, before the programs' 1998 limit */
	public static final long OLD = 852076800L;

	/** Records of serial 00001234 (HR4, channel 1, Ed): a bad time, T0, T0+60 and a repeat of T0+60. */
	public static final String[] A = {
		record(1, "00001234", 'E', OLD, 500, 100), record(1, "00001234", 'E', T0, 1000, 1000),
		record(1, "00001234", 'E', T0 + 60, 1200, 2000), record(1, "00001234", 'E', T0 + 60, 2000, 3000) };
	/** Records of serial 00005678 (channel 2, Lu): T0+60, a bad time, T0 and a repeat of T0. */
	public static final String[] B = {
		record(2, "00005678", 'L', T0 + 60, 3000, 4000), record(2, "00005678", 'L', OLD, 500, 100),
		record(2, "00005678", 'L', T0, 3200, 5000), record(2, "00005678", 'L', T0, 4000, 6000) };

	/**
	 * @return an HR4 record in hex: temperature -1.5 C, 12.34 V, depth in hundredths of a dbar,
	 *         250 ms, 3 pixels counting up from pixel
	 */
	public static String record(int channel, String serial, char sensor, long time, int depth, int pixel) {
		StringBuilder sb = new StringBuilder(String.format("485234%02X", channel));
		for (char c : (serial + sensor).toCharArray())
			sb.append(String.format("%02X", (int) c));
		sb.append(String.format("%08X%04X%04X%04X%04X%04X", time, -150 & 0xFFFF, 1234, depth, 250, 3));
		for (int i = 0; i < 3; i++)
			sb.append(String.format("%04X", pixel + i));
		return sb.append("0D0A").toString();
	}

	/** @return the bytes of hex */
	public static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * Writes dir/hr.txt: the records of A and B between other bytes, a line with no record, a
	 * line with one token and a record of odd hex length.
	 */
	public static File dump(File dir) throws IOException {
		StringBuilder sb = new StringBuilder("2003/02/01 no-record-here\nlonely\n");
		sb.append("2003/02/01 4852F" + A[1].substring(4) + "\n");
		for (int i = 0; i < 4; i++)
			sb.append("2003/02/01 FF" + A[i] + "00\n2003/02/01 " + B[i] + "\n");
		return write(new File(dir, "hr.txt"), sb.toString());
	}

	/**
	 * Writes the calibration directory dir/cal: two calibration files of serial 00001234 dated
	 * before and after T0, one of the other serial, and mooring.properties for mooring m1.
	 */
	public static File calDir(File dir) throws IOException {
		File cal = new File(dir, "cal");
		cal.mkdir();
		write(new File(cal, "hr4.00001234.20030115.cal"), "ch1.wave=350 3.5 0.01\nch2.wave=340 3.4\n");
		write(new File(cal, "hr4.00001234.20030301.cal"), "ch1.wave=400 1\nch2.wave=400 1\n");
		write(new File(cal, "hr4.00005678.20030201.cal"), "ch1.wave=0\nch2.wave=0\n");
		write(new File(cal, "mooring.properties"), "m1.latitude=36.75\nm1.longitude=-122.03\n"
				+ "m1.hr4.depth_offset.ch1=1.5\nm1.hr4.depth_offset.ch2=-0.5\n");
		return cal;
	}

	/** @return the binary files HRDataCleaner makes of dump(dir) in dir/bin, B's first */
	public static String[] bins(File dir) throws IOException {
		File bin = new File(dir, "bin");
		bin.mkdir();
		HRDataCleaner.main(new String[] { dump(dir).getPath(), bin.getPath(), "hr1" });
		return new String[] { bin + "/00005678_hr1.bin", bin + "/00001234_hr1.bin" };
	}

	private static File write(File f, String s) throws IOException {
		FileWriter w = new FileWriter(f);
		w.write(s);
		w.close();
		return f;
	}
}
