package org.pritador.oasis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads pCO2 files as Pco2Netcdf does, through Pco2Reader and a format code.
 */
public class Pco2ReaderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file(String... lines) throws Exception
	{
		File f = tmp.newFile();
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}

	@Test
	public void readsSeriesByNameAndType() throws Exception
	{
		Pco2Reader r = new Pco2Reader(file("100.5 380 19 101 I 2005", "100.0 400 20 102 2005"), 1);
		assertArrayEquals(new double[]{ 400 }, r.getPco2(), 0);
		assertArrayEquals(new double[]{ 101 }, r.get("PRESSURE_I"), 0);
		// Day 100.5 of 2005 is 10 April 2005 12:00 GMT.
		assertArrayEquals(new double[]{ 1113134400000.0 }, r.getTime("i"), 0);
	}

	@Test
	public void linesAreFiledByLetterAndYearAndKeptInStep() throws Exception
	{
		Pco2Reader r = new Pco2Reader(file("# comment", "% comment", "100.0 400 20 2005",
			"100.0 5 20 C 2006", "101.0 x 21 I 2005", "101.0 2 3", "101.0 1 2 C X 2005",
			"102.0 410 22 2005"), 0);
		assertEquals(new HashSet<String>(Arrays.asList("time_d", "pco2_d", "temperature_d", "time_c",
			"pco2_c", "temperature_c", "time_i", "pco2_i", "temperature_i")), r.getTypes());
		// A D line's token at getMinNumColumns() is the year; the year is always the last token.
		assertArrayEquals(new double[]{ 1113091200000.0, 1113264000000.0 }, r.getTime(), 0);
		assertArrayEquals(new double[]{ 1144627200000.0 }, r.getTime("c"), 0);
		// A bad value stays as NaN; lines with too few or too many tokens are skipped.
		assertArrayEquals(new double[]{ Double.NaN }, r.getPco2("i"), 0);
		assertArrayEquals(new double[]{ 21 }, r.get("temperature_i"), 0);
		assertArrayEquals(new double[]{ 400, 410 }, r.getPco2(), 0);
		// A format-0 line is outside format 1's range.
		try {
			new Pco2Reader(file("100.0 400 20 2005")).getTime();
			fail();
		}
		catch (IllegalArgumentException e) {
		}
		try {
			new Pco2FileFormat(2);
			fail();
		}
		catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void closesTheFileAfterReadingAndAfterABadDay() throws Exception
	{
		File good = file("100.0 400 20 101 2005");
		File bad = file("10O.0 400 20 101 2005");
		File fds = new File("/proc/self/fd");
		int open = fds.list().length;
		new Pco2Reader(good, 1);
		try {
			new Pco2Reader(bad, 1);
			fail();
		}
		catch (NumberFormatException e) {
		}
		assertEquals(open, fds.list().length);
	}
}
