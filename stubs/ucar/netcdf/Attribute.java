/*
 * Replacement for ucar.netcdf.Attribute of the old netCDF-Java 1 API, which no registry serves.
 * Only the members this project calls; edu.ucar:netcdf 4.2.20 writes the file.
 */
package ucar.netcdf;

/** A named text or numeric value of a variable or of a whole file. */
public class Attribute
{
	final ucar.nc2.Attribute att;

	public Attribute(String name, String value)
	{
		att = new ucar.nc2.Attribute(name, value);
	}

	public Attribute(String name, Number value)
	{
		att = new ucar.nc2.Attribute(name, value);
	}
}
