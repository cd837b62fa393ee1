/*
 * Replacement for ucar.netcdf.AbstractNetcdf of the old netCDF-Java 1 API, which no registry serves.
 * Only the members this project calls; edu.ucar:netcdf 4.2.20 reads and writes the file.
 */
package ucar.netcdf;

import ucar.nc2.NetcdfFileWriteable;

/** The variables of an open netCDF file, by name. */
public abstract class AbstractNetcdf
{
	NetcdfFileWriteable file;
	boolean readonly;

	/** The variable of that name, or null where there is none. */
	public Variable get(String name)
	{
		ucar.nc2.Variable v = file.findVariable(name);
		return v == null ? null : new Variable(file, v, readonly);
	}
}
