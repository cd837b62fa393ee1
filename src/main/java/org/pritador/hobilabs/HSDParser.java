package org.pritador.hobilabs;

import java.util.StringTokenizer;

/**
 * Parses a HydroScat "*D" line: "*D" followed by whitespace-separated decimal fields, the time
 * (seconds since 1970-01-01 GMT), the raw temperature, then the gain code and the normalized
 * signal of each of the 8 channels.
 */
public class HSDParser {

	/** Fields after "*D": time, temperature and a gain and signal per channel. */
	private static final int FIELDS = 2 + 2 * HSDPacket.CHANNELS;

	/**
	 * @param line a "*D" line
	 * @return the packet of the line
	 * @throws IllegalArgumentException if the line has another number of fields
	 * @throws NumberFormatException if a field is no number
	 */
	public static HSDPacket parse(String line) {
		StringTokenizer st = new StringTokenizer(line.substring(2));
		if (st.countTokens() != FIELDS) {
			throw new IllegalArgumentException("A *D line needs " + FIELDS + " fields, not "
					+ st.countTokens() + ": " + line);
		}
		long time = Math.round(Double.parseDouble(st.nextToken()) * 1000);
		double temperature = Double.parseDouble(st.nextToken());
		int[] gain = new int[HSDPacket.CHANNELS];
		double[] snorm = new double[HSDPacket.CHANNELS];
		for (int i = 0; i < HSDPacket.CHANNELS; i++) {
			gain[i] = Integer.parseInt(st.nextToken());
			snorm[i] = Double.parseDouble(st.nextToken());
		}
		return new HSDPacket(time, temperature, gain, snorm);
	}
}
