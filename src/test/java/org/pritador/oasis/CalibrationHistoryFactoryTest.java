package org.pritador.oasis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pritador.util.TimeUtil;

public class CalibrationHistoryFactoryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileInForceComesFromDatedRangesOrTheDefault() throws Exception
	{
		File dot = tmp.newFile();
		Files.write(dot.toPath(), Arrays.asList(
			"2001100.0 x 2001200.5 hs2 9999 /cal/hs2_a.cal",
			"2001200.5 x 2001300.0 HS2 9999 /cal/hs2_b.cal",
			"2001001.0 x 2001365.0 ctd 9999 /cal/ctd.cal",
			"hs2 /cal/hs2_default.cal",
			"2002001.0 x 2002365.0 hs2 9999 /cal/after_default.cal"));
		CalibrationHistory ch = new CalibrationHistoryFactory(dot).getHistory("hs2");
		assertEquals("hs2_a.cal", ch.get(TimeUtil.dayOfYearToDate(150, 2001)));
		// Bounds are inclusive and the first range set wins.
		assertEquals("hs2_a.cal", ch.get(TimeUtil.dayOfYearToDate(200.5, 2001)));
		assertEquals("hs2_b.cal", ch.get(TimeUtil.dayOfYearToDate(250, 2001)));
		// Outside every range (lines after the default line are not read) the default is used.
		assertEquals("hs2_default.cal", ch.get(TimeUtil.dayOfYearToDate(50, 2001)));
		assertEquals("hs2_default.cal", ch.get(TimeUtil.dayOfYearToDate(100, 2002)));
		// No default line for this type: null outside its range.
		assertNull(new CalibrationHistoryFactory(dot).getHistory("ctd").get(TimeUtil.dayOfYearToDate(10, 2002)));
	}
}
