/*
 * Checks that HRUtil.calcWavelength returns PixCount values, coefficient k multiplying the
 * zero-based pixel index to the power k; at pixel 3, {1, 0, 0, 2} gives 1 + 2·27 = 55.
 */
package org.pritador.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.pritador.hobilabs.HRPacket;

public class HRUtilTest
{
	@Test
	public void calcWavelengthEvaluatesThePolynomialAtEachPixelIndex()
	{
		HRPacket p = new HRPacket();
		p.PixCount = 4;
		assertArrayEquals(new double[] {350, 353.51, 357.04, 360.59},
			HRUtil.calcWavelength(p, new double[] {350, 3.5, 0.01}), 1e-9);
		assertArrayEquals(new double[] {400, 400, 400, 400}, HRUtil.calcWavelength(p, new double[] {400}), 0);
		assertArrayEquals(new double[] {1, 3, 17, 55}, HRUtil.calcWavelength(p, new double[] {1, 0, 0, 2}), 0);
	}
}
