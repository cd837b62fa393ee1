/*
 * Replacement for ucar.multiarray.MultiArray of the old netCDF-Java 1 API, which no registry serves.
 * Only what this project uses; edu.ucar:netcdf 4.2.20 does the work.
 */
package ucar.multiarray;

import ucar.ma2.Array;

public interface MultiArray
{
	/** These values as an array of the netCDF-Java library. */
	Array toArray();
}
