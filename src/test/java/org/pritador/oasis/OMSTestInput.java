package org.pritador.oasis;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes a mooring configuration and the sensor configurations it names. On Linux OMSConfigReader
 * reads "/omstest/x.cfg" as /hosts/fileserver/omstest/x.cfg.
 */
public class OMSTestInput
{

	/**
	 * Writes dir/m1.cfg with the given "#:" axis lines. From 2003100 to 2003200 its sensors are
	 * Ed412 (bank 1, channel 1), a logical (1, 2), Ed490 (1, 3) and, from an include, Lu443 (2, 11)
	 * and Lu490 (2, 15); by default they are only Es412 (1, 1).
	 */
	public static File mooring(File dir, String axes) throws IOException
	{
		File s = new File("/hosts/fileserver/omstest");
		write(new File(s, "dated.cfg"), "# bank 0 unused\n0 3 2\n1 1 1 Ed412 0 1 0 0 100 uW\n"
			+ "1 2 0 Spare 0 1 0 0 100 counts\n1 3 1 Ed490 0 1 0 0 100 uW\n/omstest/bank2.cfg\n");
		write(new File(s, "bank2.cfg"), "2 11 1 Lu443 0 1 0 0 100 uWsr\n2 15 1 Lu490 0 1 0 0 100 uWsr\n");
		write(new File(s, "default.cfg"), "0 1\n1 1 1 Es412 0 1 0 0 100 uW\n");
		return write(new File(dir, "m1.cfg"), "#! site M1 north\n" + axes
			+ "specprr 1 /omstest/default.cfg\n2003100 1 2003200 specprr /omstest/dated.cfg\n");
	}

	public static File write(File f, String text) throws IOException
	{
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/** A caller's schema: the sensors in force on day 2003123. */
	public static class Schema extends OMSAbstractSchemaConstructor
	{
		public Schema(File cfg)
		{
			super(cfg);
		}

		protected OMSSensor[] getSensors()
		{
			return new OMSConfigReader(cfgfile, 2003123).getConfiguration();
		}
	}
}
