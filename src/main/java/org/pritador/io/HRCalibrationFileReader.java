package org.pritador.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Reads a HydroRad calibration file, a properties file whose key
 * "ch&lt;N&gt;.wave" holds the wavelength polynomial coefficients a0 a1 a2 ...
 * of channel N, separated by whitespace.
 */
public class HRCalibrationFileReader
{

	private Properties properties = new Properties();

	public HRCalibrationFileReader(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		properties.load(in);
		in.close();
	}

	/**
	 * @param channel the channel number, e.g. "2"
	 * @return the coefficients a0 a1 a2 ... of the channel's wavelength polynomial
	 */
	public double[] getWave(String channel)
	{
		StringTokenizer st = new StringTokenizer(properties.getProperty("ch" + channel + ".wave"));
		double[] wave = new double[st.countTokens()];
		for (int i = 0; i < wave.length; i++) {
			wave[i] = Double.parseDouble(st.nextToken());
		}
		return wave;
	}
}
