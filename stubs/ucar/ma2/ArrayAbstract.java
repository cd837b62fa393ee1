/*
 * Replacement for ucar.ma2.ArrayAbstract of the old netCDF-Java 2 API, which no registry serves.
 * Only the member this project calls; edu.ucar:netcdf 4.2.20 does the work.
 */
package ucar.ma2;

public abstract class ArrayAbstract
{
	/** The Array of a Java array of primitives, of any rank. */
	public static Array factory(Object javaArray)
	{
		return Array.factory(javaArray);
	}
}
