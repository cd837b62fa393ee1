/*
 * Builds netCDF files from a mooring configuration and reads them back. A subclass supplies the
 * sensors through getSensors, and getSchema turns them into a ucar.netcdf.Schema. The
 * ucar.netcdf.NetcdfFile constructor then writes that schema to a path, and ucar.nc2 reopens the
 * file for checks. OMSAbstractSchemaConstructor uses the names bankDepth and instrumentDepth.
 * OMSAbstractSchema uses lon, lat, bank_depth and instrument_depth and reads its axes from lines
 * that use the same names. Both schemas leave logical sensors without a variable.
 */
package org.pritador.oasis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.UncheckedIOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.nc2.NetcdfFile;

/**
 * Builds the schema of a mooring through a caller's subclass, creates the netCDF file from it and
 * reads the file back.
 */
public class OMSSchemaTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns a string attribute as it is and a numeric one through toString. A float depth of 10
	 * therefore compares as "10.0" and an integer bank as "2".
	 */
	private static String att(NetcdfFile nc, String var, String name)
	{
		ucar.nc2.Attribute a = nc.findVariable(var).findAttribute(name);
		return a.isString() ? a.getStringValue() : a.getNumericValue().toString();
	}

	@Test
	public void schemaConstructorWritesAxesAndOneVariablePerSensorInUse() throws Exception
	{
		File cfg = OMSTestInput.mooring(tmp.getRoot(), "#: longitude -122.0\n#: latitude 36.7\n#: bankDepth 0 10 20\n");
		String path = new File(tmp.getRoot(), "m1.nc").getPath();
		// Closing the newly created file right away is what lets the ucar.nc2 reader open it on
		// the next line.
		new ucar.netcdf.NetcdfFile(path, true, true, new OMSTestInput.Schema(cfg).getSchema()).close();

		NetcdfFile nc = NetcdfFile.open(path);
		assertEquals("M1 north", nc.findGlobalAttribute("site").getStringValue());
		assertEquals("degrees_east", att(nc, "longitude", "units"));
		assertEquals("down", att(nc, "bankDepth", "positive"));
		// The bankDepth dimension has one entry per value on the "#: bankDepth 0 10 20" line.
		assertEquals(3, nc.findDimension("bankDepth").getLength());
		assertEquals("seconds since 1970-01-01 00:00:00", att(nc, "time", "units"));
		assertEquals("Downwelling irradiance at 490 nm", att(nc, "Ed490_1_3", "long_name"));
		assertEquals("Ed", att(nc, "Ed490_1_3", "symbol"));
		assertEquals("490.0", att(nc, "Ed490_1_3", "wavelength"));
		// The bank depth is indexed by bank; bank 2 channel 11 lies 10 m above it, channel 15 10 m below.
		assertEquals("10.0", att(nc, "Ed412_1_1", "instrumentDepth"));
		assertEquals("10.0", att(nc, "Lu443_2_11", "instrumentDepth"));
		assertEquals("30.0", att(nc, "Lu490_2_15", "instrumentDepth"));
		assertNull(nc.findVariable("Spare_1_2"));
		// Eight variables: Ed412, Ed490, Lu443 and Lu490, plus longitude, latitude, bankDepth and
		// time. The Spare logical adds none.
		assertEquals(8, nc.getVariables().size());
		nc.close();
	}

	@Test
	public void abstractSchemaWritesItsOwnAxisNames() throws Exception
	{
		File cfg = OMSTestInput.mooring(tmp.getRoot(), "#: lon -122.0\n#: lat 36.7\n#: bank_depth 0 10 20\n");
		OMSAbstractSchema schema = new OMSAbstractSchema(cfg) {
			protected OMSSensor[] getSensors()
			{
				// cfgfile is the configuration passed to the constructor. Day 2003123 lies inside
				// the dated range, so the four dated sensors are used.
				return new OMSConfigReader(cfgfile, 2003123).getConfiguration();
			}
		};
		String path = new File(tmp.getRoot(), "m1.nc").getPath();
		new ucar.netcdf.NetcdfFile(path, true, true, schema.getSchema()).close();

		NetcdfFile nc = NetcdfFile.open(path);
		assertEquals("PRITADOR/timeSeries/mooring/spectroradiometer", nc.findGlobalAttribute("conventions").getStringValue());
		assertEquals("latitude", att(nc, "lat", "long_name"));
		assertEquals("degrees_lon", att(nc, "lon", "units"));
		assertEquals("2", att(nc, "Lu490_2_15", "oasis_bank"));
		assertEquals("30.0", att(nc, "Lu490_2_15", "instrument_depth"));
		assertEquals("Upwelling radiance at 443 nm", att(nc, "Lu443_2_11", "long_name"));
		assertEquals(8, nc.getVariables().size());
		nc.close();
	}

	@Test
	public void logicalsHandedToEitherSchemaGetNoVariable() throws Exception
	{
		File cfg = OMSTestInput.mooring(tmp.getRoot(), "#: bankDepth 0 10 20\n");
		ucar.netcdf.Schema[] schemas = {
			new OMSAbstractSchemaConstructor(cfg) {
				protected OMSSensor[] getSensors()
				{
					// getCompleteConfiguration still contains Spare, so this checks that the
					// schemas themselves drop the logical and that the reader does not do it for
					// them.
					return new OMSConfigReader(cfgfile, 2003123).getCompleteConfiguration();
				}
			}.getSchema(),
			new OMSAbstractSchema(cfg) {
				protected OMSSensor[] getSensors()
				{
					return new OMSConfigReader(cfgfile, 2003123).getCompleteConfiguration();
				}
			}.getSchema()};
		for (int i = 0; i < schemas.length; i++) {
			String path = new File(tmp.getRoot(), i + ".nc").getPath();
			new ucar.netcdf.NetcdfFile(path, true, true, schemas[i]).close();
			NetcdfFile nc = NetcdfFile.open(path);
			assertNull(nc.findVariable("Spare_1_2"));
			// Six variables: the four sensors, plus bankDepth and time, since the only axis line
			// given is the bank depth.
			assertEquals(6, nc.getVariables().size());
			nc.close();
		}
	}

	@Test
	public void missingConfigurationIsThrownByTheReaders() throws Exception
	{
		// none.cfg is never written. Each constructor must throw UncheckedIOException before any
		// schema is requested.
		File none = new File(tmp.getRoot(), "none.cfg");
		try {
			new OMSTestInput.Schema(none);
			fail();
		}
		catch (UncheckedIOException e) {
		}
		try {
			new OMSVariableReader(none);
			fail();
		}
		catch (UncheckedIOException e) {
		}
	}
}
