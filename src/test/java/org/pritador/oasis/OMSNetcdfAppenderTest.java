package org.pritador.oasis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.nc2.NetcdfFile;

/**
 * Creates a mooring's netCDF file through a caller's schema and appends yyyyddd day files to it
 * with OMSNetcdfAppender's main.
 */
public class OMSNetcdfAppenderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String cfg;
	private String nc;
	private int status;

	private void create() throws Exception
	{
		cfg = OMSTestInput.mooring(tmp.getRoot(), "#: longitude -122.0\n#: bankDepth 0 10 20\n").getPath();
		nc = new File(tmp.getRoot(), "m1.nc").getPath();
		new ucar.netcdf.NetcdfFile(nc, true, true, new OMSTestInput.Schema(new File(cfg)).getSchema()).close();
	}

	/** Runs main in its own JVM, as users do, and keeps its exit status. */
	private String append(String day, String rows) throws Exception
	{
		String data = OMSTestInput.write(new File(tmp.getRoot(), "data/" + day), rows).getPath();
		File out = tmp.newFile();
		status = Programs.run(out, "OMSNetcdfAppender", cfg, data, nc);
		return new String(Files.readAllBytes(out.toPath()));
	}

	private double[] read(String var) throws Exception
	{
		NetcdfFile f = NetcdfFile.open(nc);
		double[] v = (double[]) f.findVariable(var).read().get1DJavaArray(double.class);
		f.close();
		return v;
	}

	@Test
	public void appendsTimesAndValuesOfEachSensorInUse() throws Exception
	{
		create();
		// Columns: day of year, then Ed412, Ed490, Lu443, Lu490 (the logical has none).
		append("2003123", "123.0 1.5 2.5 3.5 4.5\n123.25 1.6 2.6 3.6 4.6\n");
		assertEquals(0, status);
		// 2003-05-03 00:00 and 06:00 GMT
		assertArrayEquals(new double[] {1051920000, 1051941600}, read("time"), 0);
		assertArrayEquals(new double[] {2.5, 2.6}, read("Ed490_1_3"), 1e-6);
		assertArrayEquals(new double[] {4.5, 4.6}, read("Lu490_2_15"), 1e-6);
	}

	@Test
	public void appendsOnlyDaysAfterTheLastRecordAndNeedsAnExistingFile() throws Exception
	{
		create();
		append("2003123", "123.5 1 2 3 4\n");
		append("2003123", "123.75 5 6 7 8\n");
		assertEquals(1, read("time").length);
		append("2003124", "124.5 5 6 7 8\n");
		assertArrayEquals(new double[] {1, 5}, read("Ed412_1_1"), 0);

		nc = new File(tmp.getRoot(), "none.nc").getPath();
		assertTrue(append("2003125", "125.5 1 2 3 4\n").contains("none.nc does not exist"));
		assertEquals(1, status);
		assertTrue(!new File(nc).exists());
	}
}
