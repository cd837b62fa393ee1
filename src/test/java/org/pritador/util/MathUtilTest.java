/*
 * Checks MathUtil's sorting and interpolation helpers against small hand-worked arrays.
 */
package org.pritador.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest
{
	@Test
	public void uniqueSortKeepsOneIndexPerDistinctValueInAscendingOrder()
	{
		double[] x = {5, 3, 5, 1, 3, 4};
		int[] order = MathUtil.uniqueSort(x);
		assertArrayEquals(new double[] {1, 3, 4, 5}, MathUtil.orderVector(x, order), 0);
		// The expected indices keep the first occurrence of each repeated value: 5 at index 0 and
		// 3 at index 1, not indices 2 and 4.
		assertArrayEquals(new int[] {3, 1, 5, 0}, order);
	}

	@Test
	public void interpLinearInsideAndOutside()
	{
		double[] yi = MathUtil.interpLinear(new double[] {0, 10, 20}, new double[] {0, 100, 300},
			new double[] {-1, 0, 5, 10, 15, 20, 21});
		// Points outside [0, 20] are expected as NaN, not clamped to the end values.
		assertTrue(Double.isNaN(yi[0]));
		assertArrayEquals(new double[] {0, 50, 100, 200, 300}, java.util.Arrays.copyOfRange(yi, 1, 6), 1e-9);
		assertTrue(Double.isNaN(yi[6]));
	}
}
