package org.pritador.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Numeric helpers for sorting and interpolating series.
 */
public class MathUtil
{

	/**
	 * @param x values to sort
	 * @return the indices that put x in ascending order, one index (the first
	 *         one) per distinct value
	 */
	public static int[] uniqueSort(final double[] x)
	{
		Integer[] idx = new Integer[x.length];
		for (int i = 0; i < x.length; i++) {
			idx[i] = Integer.valueOf(i);
		}
		Arrays.sort(idx, new Comparator<Integer>()
		{
			public int compare(Integer a, Integer b)
			{
				return Double.compare(x[a.intValue()], x[b.intValue()]);
			}
		});
		ArrayList<Integer> unique = new ArrayList<Integer>();
		for (int i = 0; i < idx.length; i++) {
			if (i == 0 || x[idx[i].intValue()] != x[idx[i - 1].intValue()]) {
				unique.add(idx[i]);
			}
		}
		int[] order = new int[unique.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = unique.get(i).intValue();
		}
		return order;
	}

	/**
	 * @param x values
	 * @param order indices into x
	 * @return x[order[i]] for each i
	 */
	public static double[] orderVector(double[] x, int[] order)
	{
		double[] y = new double[order.length];
		for (int i = 0; i < order.length; i++) {
			y[i] = x[order[i]];
		}
		return y;
	}

	/**
	 * Linear interpolation.
	 *
	 * @param x ascending abscissae
	 * @param y values at x
	 * @param xi points to interpolate at
	 * @return y interpolated at each xi; NaN outside x's first and last value
	 */
	public static double[] interpLinear(double[] x, double[] y, double[] xi)
	{
		double[] yi = new double[xi.length];
		for (int i = 0; i < xi.length; i++) {
			yi[i] = Double.NaN;
			if (xi[i] < x[0] || xi[i] > x[x.length - 1]) {
				continue;
			}
			int j = 0;
			while (j < x.length - 1 && xi[i] > x[j + 1]) {
				j++;
			}
			if (j == x.length - 1 || x[j + 1] == x[j]) {
				yi[i] = y[j];
			}
			else {
				yi[i] = y[j] + (y[j + 1] - y[j]) * (xi[i] - x[j]) / (x[j + 1] - x[j]);
			}
		}
		return yi;
	}

	/**
	 * @param n a number
	 * @return true if n is even
	 */
	public static boolean isEven(int n)
	{
		return n % 2 == 0;
	}
}
