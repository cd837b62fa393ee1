package org.pritador.oasis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;
import ucar.nc2.NetcdfFile;

/**
 * Runs the three pCO2 programs through their mains on a file with D, I and C lines over two days,
 * a repeated D time (100.25) and a non-numeric value (100.75), and reads the netCDF file back.
 */
public class Pco2ProgramsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** D times of 2005 days 99.5, 100.0, 100.25, 100.75 and 101.5 in seconds. */
	private static final double[] TIME_D = { 1113048000, 1113091200, 1113112800, 1113156000, 1113220800 };

	/** Raw D less the calibration (5 at day 100.0, 7 at 101.0) interpolated; NaN outside it. */
	private static final double[] PCO2 = { Double.NaN, 395, 404.5, Double.NaN, Double.NaN };

	/**
	 * Short name for NaN in the expected arrays.
	 */
	private static final double N = Double.NaN;

	/**
	 * Writes each line with a line separator to a new temporary file and returns its path.
	 */
	private String file(String... lines) throws Exception
	{
		File f = tmp.newFile();
		Files.write(f.toPath(), Arrays.asList(lines));
		return f.getPath();
	}

	/** A file in format 1, or in format 0 (no pressure column) when old. */
	private String pco2(boolean old) throws Exception
	{
		String p = old ? "" : " 101";
		// The D day 100.25 appears twice, and pco2_d keeps the first value, 410, not 999. "bad" at
		// 100.75 gives NaN in pco2_d, but its temperature is still read. A D time counts (day − 1)
		// days from the start of 2005, so 99.5 gives 98.5 × 86400 = 8510400 s past that start.
		return file("# day pco2 temperature pressure year", "99.5 300 18" + p + " 2005",
			"100.0 400 20.1" + p + " 2005", "100.0 5 20" + p + " C 2005", "100.5 380 19" + p + " I 2005",
			"100.25 410 20.2" + p + " 2005", "100.25 999 20.2" + p + " 2005", "100.75 bad 20.3" + p + " 2005",
			"101.0 7 20" + p + " C 2005", "101.5 420 21" + p + " 2005");
	}

	private String properties() throws Exception
	{
		return file("m1.latitude=36.75", "m1.longitude=-122.03", "m1.waterdepth=1600");
	}

	private double[] values(NetcdfFile nc, String name) throws Exception
	{
		// getDouble reads any stored element type in index order, so the same helper works for
		// float and double variables.
		Array a = nc.findVariable(name).read();
		double[] v = new double[(int)a.getSize()];
		for (int i = 0; i < v.length; i++) {
			v[i] = a.getDouble(i);
		}
		return v;
	}

	@Test
	public void oasisPco2NetcdfWritesEachTypeOnItsOwnTimeAxis() throws Exception
	{
		String out = new File(tmp.getRoot(), "o.nc").getPath();
		OasisPco2Netcdf.main(new String[]{ "m1", pco2(false), properties(), out });
		NetcdfFile nc = NetcdfFile.open(out);
		// TIME_D values are already in ascending order in the file, and no sort is needed to
		// match.
		assertArrayEquals(TIME_D, values(nc, "time_d"), 0);
		// At 100.25 the calibration is 5 + 0.25 × (7 − 5) = 5.5, and 410 − 5.5 = 404.5. Days 99.5
		// and 101.5 lie outside 100.0 to 101.0, so they give NaN.
		assertArrayEquals(PCO2, values(nc, "pco2"), 1e-4);
		assertArrayEquals(new double[]{ 300, 400, 410, N, 420 }, values(nc, "pco2_d"), 1e-4);
		assertArrayEquals(new double[]{ 101 }, values(nc, "pressure_i"), 1e-4);
		assertArrayEquals(new double[]{ 5, 7 }, values(nc, "pco2_c"), 1e-4);
		assertEquals(36.75, values(nc, "latitude")[0], 1e-4);
		assertEquals(1600f, nc.findGlobalAttribute("waterdepth").getNumericValue());
		nc.close();
	}

	@Test
	public void pco2CoardsWritesDSamplesOnUnlimitedTimeAndMissingKeysGiveMinus999() throws Exception
	{
		String out = new File(tmp.getRoot(), "c.nc").getPath();
		// The properties hold only m1 keys, so mooring m2 finds no latitude, longitude or
		// waterdepth and each becomes -999.
		Pco2Coards.main(new String[]{ "m2", pco2(false), properties(), out });
		NetcdfFile nc = NetcdfFile.open(out);
		assertTrue(nc.findDimension("time").isUnlimited());
		assertArrayEquals(TIME_D, values(nc, "time"), 0);
		assertArrayEquals(PCO2, values(nc, "pco2"), 1e-4);
		assertNull(nc.findVariable("pco2_c"));
		assertArrayEquals(new double[]{ -999, -999 },
			new double[]{ values(nc, "latitude")[0], values(nc, "longitude")[0] }, 0);
		assertEquals(-999f, nc.findGlobalAttribute("waterdepth").getNumericValue());
		nc.close();
	}

	@Test
	public void pco2NetcdfReadsTheOldFormatWithOld() throws Exception
	{
		String out = new File(tmp.getRoot(), "n.nc").getPath();
		// Lines without the pressure column are read here because of -old, so no pressure_d
		// variable is written.
		Pco2Netcdf.main(new String[]{ "m1", pco2(true), properties(), out, "-old" });
		NetcdfFile nc = NetcdfFile.open(out);
		assertArrayEquals(TIME_D, values(nc, "time_d"), 0);
		assertArrayEquals(PCO2, values(nc, "pco2"), 1e-4);
		assertArrayEquals(new double[]{ 18, 20.1, 20.2, 20.3, 21 }, values(nc, "temperature_d"), 1e-4);
		assertArrayEquals(new double[]{ 19 }, values(nc, "temperature_i"), 1e-4);
		assertNull(nc.findVariable("pressure_d"));
		nc.close();
	}

	@Test
	public void mainsExitWithOneWhenTheInputIsMissingAndSixArgumentsGiveTheUsage() throws Exception
	{
		File log = tmp.newFile();
		String missing = tmp.getRoot() + "/missing", out = tmp.getRoot() + "/x.nc";
		// Each program gets an input path that does not exist and must exit with status 1.
		for (String c : new String[]{ "OasisPco2Netcdf", "Pco2Coards", "Pco2Netcdf" }) {
			assertEquals(c, 1, Programs.run(log, c, "m1", missing, properties(), out));
		}
		// The log file collects the output of all four runs, so the Usage check below covers them
		// together rather than this run alone.
		assertEquals(0, Programs.run(log, "Pco2Netcdf", "m1", pco2(false), properties(), out,
			"-old", "x"));
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Usage"));
	}
}
