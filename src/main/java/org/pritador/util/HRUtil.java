package org.pritador.util;

import org.pritador.hobilabs.HRPacket;

/**
 * Helpers for HydroRad data.
 */
public class HRUtil
{

	/**
	 * @param packet a packet, giving the number of pixels
	 * @param wave the coefficients a0 a1 a2 ... of the wavelength polynomial
	 * @return the wavelength of each pixel p from 0, a0 + a1 p + a2 p^2 + ...
	 */
	public static double[] calcWavelength(HRPacket packet, double[] wave)
	{
		double[] lambda = new double[packet.PixCount];
		for (int p = 0; p < lambda.length; p++) {
			for (int k = wave.length - 1; k >= 0; k--) {
				lambda[p] = lambda[p] * p + wave[k];
			}
		}
		return lambda;
	}
}
