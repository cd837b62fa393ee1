package org.pritador.hobilabs;

/**
 * One HydroScat "*D" data packet: its time, its raw temperature and, for each of the 8 channels,
 * the gain code (0 = off) and the normalized signal.
 */
public class HSDPacket {

	/** Number of channels in a packet. */
	public static final int CHANNELS = 8;

	private long time;
	private double temperature;
	private int[] gain;
	private double[] snorm;

	/**
	 * @param time_ milliseconds since 1970-01-01 GMT
	 * @param temperature_ the raw temperature
	 * @param gain_ the gain code of each channel
	 * @param snorm_ the normalized signal of each channel
	 */
	public HSDPacket(long time_, double temperature_, int[] gain_, double[] snorm_) {
		time = time_;
		temperature = temperature_;
		gain = gain_;
		snorm = snorm_;
	}

	/** @return the time in milliseconds since 1970-01-01 GMT */
	public long getTime() {
		return time;
	}

	/** @return the raw temperature */
	public double getTemperature() {
		return temperature;
	}

	/** @return the gain code of channel i (counted from 0), 0 when the channel is off */
	public int getGain(int i) {
		return gain[i];
	}

	/** @return the normalized signal of channel i (counted from 0) */
	public double getSnorm(int i) {
		return snorm[i];
	}
}
