package org.pritador.oasis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.nc2.NetcdfFile;

/**
 * Runs the four HydroRad netCDF programs on the files HRDataCleaner makes of HRTestInput. Each
 * file has a record before 1998 and a repeated time; the first kept record (T0) selects the
 * calibration file of 20030115.
 */
public class HRNetcdfTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String[] args;

	private static final double T0 = HRTestInput.T0;

	/** Ed and Lu laid out (wavelength, time), as Archive and Coards write them */
	private static final double[] ED_BY_WAVELENGTH = { 1000, 2000, 1001, 2001, 1002, 2002 };
	private static final double[] LU_BY_WAVELENGTH = { 5000, 4000, 5001, 4001, 5002, 4002 };

	@Before
	public void setUp() throws Exception
	{
		String[] bins = HRTestInput.bins(tmp.getRoot());
		String out = new File(tmp.getRoot(), "out.nc").getPath();
		args = new String[] { "M1", HRTestInput.calDir(tmp.getRoot()).getPath(), out, bins[0], bins[1] };
	}

	private static double[] values(NetcdfFile nc, String name) throws Exception
	{
		return (double[]) nc.findVariable(name).read().get1DJavaArray(double.class);
	}

	/** Checks the output of the programs that give each channel its own sorted, unique times. */
	private void checkSeparateAxes(double[] ed, double[] lu) throws Exception
	{
		NetcdfFile nc = NetcdfFile.open(args[2]);
		assertEquals("hr4.00001234.20030115.cal", nc.findGlobalAttribute("configurationFile").getStringValue());
		assertArrayEquals(new double[] { 350, 353.51, 357.04 }, values(nc, "wavelength1"), 1e-3);
		assertArrayEquals(new double[] { 340, 343.4, 346.8 }, values(nc, "wavelength2"), 1e-3);
		assertArrayEquals(new double[] { T0, T0 + 60 }, values(nc, "time1"), 0);
		assertArrayEquals(new double[] { T0, T0 + 60 }, values(nc, "time2"), 0);
		// mean kept pressure plus the depth offset of mooring.properties
		assertArrayEquals(new double[] { 11 + 1.5 }, values(nc, "depth1"), 1e-5);
		assertArrayEquals(new double[] { 31 - 0.5 }, values(nc, "depth2"), 1e-5);
		assertArrayEquals(new double[] { 0.25, 0.25 }, values(nc, "intTime1"), 1e-6);
		assertArrayEquals(new double[] { 36.75 }, values(nc, "latitude"), 1e-5);
		assertArrayEquals(ed, values(nc, "Ed"), 0);
		assertArrayEquals(lu, values(nc, "Lu"), 0);
		nc.close();
	}

	/** Runs process() of the four programs on the input files and opens their outputs */
	private NetcdfFile[] processAll(String mooring, String... in) throws Exception
	{
		File cal = new File(args[1]);
		File[] f = new File[in.length];
		for (int i = 0; i < in.length; i++)
			f[i] = new File(in[i]);
		new HRNetcdfArchive(mooring, cal, args[2] + "a", f).process();
		new HRNetcdfCoards(mooring, cal, args[2] + "c", f).process();
		new HRNetcdfConstructor(mooring, cal, args[2] + "k", f).process();
		new HRNetcdfFerret(mooring, cal, args[2] + "f", f).process();
		return new NetcdfFile[] { NetcdfFile.open(args[2] + "a"), NetcdfFile.open(args[2] + "c"),
				NetcdfFile.open(args[2] + "k"), NetcdfFile.open(args[2] + "f") };
	}

	@Test
	public void aShortPacketLeavesItsMissingPixelsFilledAndTheRowsAfterItWritten() throws Exception
	{
		// Ed packet at T0 + 30 with 2 of the 3 pixels
		String r = HRTestInput.record(1, "00001234", 'E', HRTestInput.T0 + 30, 1100, 7000);
		Files.write(Paths.get(args[4]), HRTestInput.bytes(r.substring(0, 50) + "0002" + r.substring(54, 62) + "0D0A"),
				StandardOpenOption.APPEND);
		NetcdfFile[] nc = processAll("M1", args[3], args[4]);
		for (int i = 0; i < nc.length; i++) {
			// Archive, Coards, Constructor, Ferret: 8 is the third pixel at T0 + 60 (Constructor
			// keeps the last record of a repeated time), 7 or 5 that at T0 + 30
			double[] ed = values(nc[i], "Ed");
			assertEquals(i == 2 ? 3002 : 2002, ed[8], 0);
			assertEquals(-999, ed[i < 2 ? 7 : 5], 0);
			nc[i].close();
		}
	}

	@Test
	public void globalAttributesNameTheGivenMooringAndTheCalibrationInForce() throws Exception
	{
		// first record on 2003-03-01 00:00 GMT, the date of the last calibration file
		File edge = tmp.newFile("edge.bin");
		Files.write(edge.toPath(), HRTestInput.bytes(HRTestInput.record(1, "00001234", 'E', 1046476800L, 1000, 1000)));
		for (NetcdfFile nc : processAll("m2", edge.getPath())) {
			assertEquals("M2", nc.findGlobalAttribute("mooring").getStringValue());
			assertEquals("hr4.00001234.20030301.cal", nc.findGlobalAttribute("configurationFile").getStringValue());
			nc.close();
		}
	}

	@Test
	public void aFailedRunExitsWith1AndLeavesTheOutputClosed() throws Exception
	{
		// the calibration file in force lacks channel 2, so each program fails after channel 1
		Files.write(Paths.get(args[1], "hr4.00001234.20030115.cal"), "ch1.wave=350 3.5 0.01\n".getBytes());
		for (String p : new String[] { "Archive", "Coards", "Constructor", "Ferret" }) {
			new File(args[2]).delete();
			assertEquals(p, 1, Programs.run(tmp.newFile(), "HRNetcdf" + p, args));
			NetcdfFile nc = NetcdfFile.open(args[2]);
			assertArrayEquals(p, new double[] { 350, 353.51, 357.04 }, values(nc, "wavelength1"), 1e-3);
			assertEquals(p, 1000, values(nc, "Ed")[0], 0);
			nc.close();
		}
	}

	@Test
	public void archive() throws Exception
	{
		HRNetcdfArchive.main(args);
		checkSeparateAxes(ED_BY_WAVELENGTH, LU_BY_WAVELENGTH);
	}

	@Test
	public void coards() throws Exception
	{
		HRNetcdfCoards.main(args);
		checkSeparateAxes(ED_BY_WAVELENGTH, LU_BY_WAVELENGTH);
	}

	@Test
	public void ferret() throws Exception
	{
		HRNetcdfFerret.main(args);
		checkSeparateAxes(new double[] { 1000, 1001, 1002, 2000, 2001, 2002 },
				new double[] { 5000, 5001, 5002, 4000, 4001, 4002 });
	}

	@Test
	public void constructorPlacesEachChannelOnTheSortedTimesOfTheLargestFile() throws Exception
	{
		HRNetcdfConstructor.main(args);
		NetcdfFile nc = NetcdfFile.open(args[2]);
		assertArrayEquals(new double[] { 350, 353.51, 357.04 }, values(nc, "wavelength1"), 1e-3);
		assertArrayEquals(new double[] { T0, T0 + 60 }, values(nc, "time"), 0);
		assertEquals(T0 + 60, values(nc, "time2")[1], 0);
		// Ed(time, wavelength, ...): row 0 is T0; Lu row 1 is T0 + 60
		assertArrayEquals(new double[] { 1000, 1001, 1002 }, java.util.Arrays.copyOf(values(nc, "Ed"), 3), 0);
		assertArrayEquals(new double[] { 4000, 4001, 4002 }, java.util.Arrays.copyOfRange(values(nc, "Lu"), 3, 6), 0);
		nc.close();
	}

	@Test
	public void constructorKeepsTheTimeAxisToTheTimesOfTheLargestFile() throws Exception
	{
		// Ed, the largest file (first of a tie), gains T0 + 30 and T0 + 40; Lu gains T0 + 120 and
		// T0 + 180, after all of them
		Files.write(Paths.get(args[4]), HRTestInput.bytes(HRTestInput.record(1, "00001234", 'E', HRTestInput.T0 + 30, 1000, 1)
				+ HRTestInput.record(1, "00001234", 'E', HRTestInput.T0 + 40, 1000, 1)), StandardOpenOption.APPEND);
		Files.write(Paths.get(args[3]), HRTestInput.bytes(HRTestInput.record(2, "00005678", 'L', HRTestInput.T0 + 120, 1000, 1)
				+ HRTestInput.record(2, "00005678", 'L', HRTestInput.T0 + 180, 1000, 1)), StandardOpenOption.APPEND);
		HRNetcdfConstructor.main(args);
		NetcdfFile nc = NetcdfFile.open(args[2]);
		assertArrayEquals(new double[] { T0, T0 + 30, T0 + 40, T0 + 60 }, values(nc, "time"), 0);
		nc.close();
	}
}
