package org.pritador.util;

import java.util.Date;

/**
 * Conversions of serial days and day-of-year times to UTC.
 */
public class DateConverter
{

	/** Serial day of 1970-01-01 00:00 GMT, where day 1 is 1 January of year 0. */
	private static final double EPOCH_DAY = 719529;

	/**
	 * @param day serial day, where day 1 is 1 January of year 0
	 * @return milliseconds since 1970-01-01 00:00 GMT
	 */
	public static long serialDaysToUtc(double day)
	{
		return Math.round((day - EPOCH_DAY) * 86400000.0);
	}

	/**
	 * @param day day of year; 1.0 is 1 January 00:00
	 * @param year the year
	 * @return the date in GMT
	 * @see TimeUtil#dayOfYearToDate(double, double)
	 */
	public static Date doyToDate(double day, int year)
	{
		return TimeUtil.dayOfYearToDate(day, year);
	}
}
