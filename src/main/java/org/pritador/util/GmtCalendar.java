package org.pritador.util;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A GregorianCalendar in GMT.
 */
public class GmtCalendar extends GregorianCalendar
{

	/**
	 * @param year the year
	 * @param month the month, counting from 1 (as read from yyyyMMdd)
	 * @param date the day of the month
	 */
	public GmtCalendar(int year, int month, int date)
	{
		super(TimeZone.getTimeZone("GMT"));
		clear();
		set(year, month - 1, date);
	}
}
