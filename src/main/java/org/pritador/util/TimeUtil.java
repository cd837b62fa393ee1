package org.pritador.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Conversions between day-of-year times and dates, in GMT.
 */
public class TimeUtil
{

	/**
	 * @param day day of year; 1.0 is 1 January 00:00 and the fraction is the time of day
	 * @param year the year
	 * @return the date in GMT, e.g. day 123.5 of 2001 is 3 May 2001 12:00 GMT
	 */
	public static Date dayOfYearToDate(double day, double year)
	{
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		c.clear();
		c.set((int) year, Calendar.JANUARY, 1);
		return new Date(c.getTimeInMillis() + Math.round((day - 1) * 86400000.0));
	}
}
