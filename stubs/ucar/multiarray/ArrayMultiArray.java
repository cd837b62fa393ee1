/*
 * Replacement for ucar.multiarray.ArrayMultiArray of the old netCDF-Java 1 API, which no registry
 * serves. Only what this project uses; edu.ucar:netcdf 4.2.20 does the work.
 */
package ucar.multiarray;

import ucar.ma2.Array;

/** A MultiArray over a Java array of primitives. */
public class ArrayMultiArray implements MultiArray
{
	private final Object javaArray;

	public ArrayMultiArray(Object javaArray)
	{
		this.javaArray = javaArray;
	}

	public Array toArray()
	{
		return Array.factory(javaArray);
	}
}
