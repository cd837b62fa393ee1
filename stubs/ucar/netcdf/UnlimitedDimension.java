/*
 * Replacement for ucar.netcdf.UnlimitedDimension of the old netCDF-Java 1 API, which no registry
 * serves. Only the members this project calls; edu.ucar:netcdf 4.2.20 writes the file.
 */
package ucar.netcdf;

/** The record dimension, which grows as records are written. */
public class UnlimitedDimension extends Dimension
{
	public UnlimitedDimension(String name)
	{
		super(name, 0);
	}
}
