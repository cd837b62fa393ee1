/*
 * Replacement for ucar.netcdf.Dimension of the old netCDF-Java 1 API, which no registry serves.
 * Only the members this project calls; edu.ucar:netcdf 4.2.20 writes the file.
 */
package ucar.netcdf;

/** A named axis length. */
public class Dimension
{
	final String name;
	final int length;

	public Dimension(String name, int length)
	{
		this.name = name;
		this.length = length;
	}
}
