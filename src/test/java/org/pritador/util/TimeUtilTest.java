/*
 * Checks the date helpers and StringUtil's tokenizer against fixed epoch milliseconds.
 */
package org.pritador.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class TimeUtilTest
{
	@Test
	public void dateConversionsAtKnownDates()
	{
		// 2001-05-03T12:00Z and 2001-01-01T00:00Z in ms since 1970
		assertEquals(new Date(988891200000L), TimeUtil.dayOfYearToDate(123.5, 2001));
		assertEquals(new Date(978307200000L), TimeUtil.dayOfYearToDate(1.0, 2001));
		assertEquals(TimeUtil.dayOfYearToDate(60.25, 2004), DateConverter.doyToDate(60.25, 2004));
		// Serial day 719529 maps to 0 ms, so 730852.5 lies 11323.5 days later: 978307200000 +
		// 43200000 ms.
		assertEquals(0L, DateConverter.serialDaysToUtc(719529));
		assertEquals(978307200000L + 43200000L, DateConverter.serialDaysToUtc(730852.5));
		// Month counts from 1
		assertEquals(new Date(988848000000L), new GmtCalendar(2001, 5, 3).getTime());
		// Tokens count from 1 and split on runs of spaces or tabs, with leading blanks ignored.
		assertEquals("b", StringUtil.getToken("  a\tb c", 2));
	}
}
