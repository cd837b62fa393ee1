package org.pritador.io;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the HydroRad calibration files of one instrument, named
 * "&lt;type&gt;.&lt;serial&gt;.&lt;yyyyMMdd&gt;.cal", e.g. "hr4.00001234.20030115.cal".
 */
public class HRCalFileNameFilter implements FilenameFilter
{

	private String start;

	/**
	 * @param type the instrument type as in the file names, e.g. "hr4"
	 * @param serial the serial number, e.g. "00001234"
	 */
	public HRCalFileNameFilter(String type, String serial)
	{
		start = type + "." + serial + ".";
	}

	public boolean accept(File dir, String name)
	{
		return name.startsWith(start) && name.endsWith(".cal");
	}
}
