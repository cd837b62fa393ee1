/*
 * Replacement for ucar.netcdf.Variable of the old netCDF-Java 1 API, which no registry serves.
 * Only the members this project calls; edu.ucar:netcdf 4.2.20 reads and writes the values.
 */
package ucar.netcdf;

import java.io.IOException;
import java.util.Arrays;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.multiarray.MultiArray;
import ucar.nc2.NetcdfFileWriteable;

/** A variable of an open file. A write past the last record grows the record dimension. */
public class Variable
{
	private final NetcdfFileWriteable file;
	private final ucar.nc2.Variable var;
	private final boolean readonly;

	Variable(NetcdfFileWriteable file, ucar.nc2.Variable var, boolean readonly)
	{
		this.file = file;
		this.var = var;
		this.readonly = readonly;
	}

	/** The current shape, the record count included. */
	public int[] getLengths()
	{
		int[] lengths = var.getShape();
		if (var.isUnlimited())
			lengths[0] = file.getUnlimitedDimension().getLength();
		return lengths;
	}

	public double getDouble(int[] index) throws IOException
	{
		try {
			return var.read(index, ones(index)).getDouble(0);
		}
		catch (InvalidRangeException e) {
			throw new IOException(e.getMessage());
		}
	}

	public void setDouble(int[] index, double value) throws IOException
	{
		write(index, Array.factory(double.class, ones(index), new double[] {value}));
	}

	public void setFloat(int[] index, float value) throws IOException
	{
		write(index, Array.factory(float.class, ones(index), new float[] {value}));
	}

	/** Writes the whole of data with its first element at origin. */
	public void copyin(int[] origin, MultiArray data) throws IOException
	{
		write(origin, data.toArray());
	}

	private void write(int[] origin, Array values) throws IOException
	{
		if (readonly)
			throw new IOException(var.getName() + " is read-only");
		try {
			file.write(var.getName(), origin, values);
		}
		catch (InvalidRangeException e) {
			throw new IOException(e.getMessage());
		}
	}

	private static int[] ones(int[] index)
	{
		int[] shape = new int[index.length];
		Arrays.fill(shape, 1);
		return shape;
	}
}
