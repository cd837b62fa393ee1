package org.pritador.oasis;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

/**
 * Dates from yyyyddd file names and the names derived from a sensor name.
 */
public class OMSUtilTest
{
	@Test
	public void dateAndYearFromTheFileName()
	{
		// 2003-05-03 00:00 GMT; directories do not count.
		assertEquals(new Date(1051920000000L), OMSUtil.getDateFromName("data/2003123"));
		assertEquals(2003, OMSUtil.getYear("data/2003123"));
	}

	@Test
	public void symbolWavelengthAndNamesOfASensor()
	{
		OMSSensor ed = new OMSSensor("2 11 1 Ed412.5 0 1 0 0 100 uW");
		assertEquals("Ed", OMSUtil.getDataSymbol(ed));
		assertEquals(412.5f, OMSUtil.getWavelength(ed), 0);
		assertEquals("Ed412.5_2_11", OMSUtil.getUniqueName(ed));
		OMSSensor t = new OMSSensor("1 4 1 Temp 0 1 0 0 100 C");
		assertEquals("Temp", OMSUtil.getDataSymbol(t));
		assertEquals(-999f, OMSUtil.getWavelength(t), 0);

		assertEquals("Upwelling radiance at 443 nm", OMSUtil.getLongName("Lu443"));
		assertEquals("bank depth", OMSUtil.getLongName("bankDepth"));
		assertEquals("bank depth", OMSUtil.getLongName("bank_depth"));
		assertEquals("longitude", OMSUtil.getLongName("lon"));
		// Unknown symbols and names without a wavelength are returned as they are.
		assertEquals("Xy443", OMSUtil.getLongName("Xy443"));
		assertEquals("Temp", OMSUtil.getLongName("Temp"));
	}
}
