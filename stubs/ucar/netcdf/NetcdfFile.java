/*
 * Replacement for ucar.netcdf.NetcdfFile of the old netCDF-Java 1 API, which no registry serves.
 * Only the members this project calls; edu.ucar:netcdf 4.2.20 reads and writes the file.
 */
package ucar.netcdf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ucar.ma2.DataType;
import ucar.nc2.NetcdfFileWriteable;

/** A netCDF-3 file on disk. */
public class NetcdfFile extends AbstractNetcdf
{
	/**
	 * Creates the file with every dimension, variable and attribute of the schema, in order; an
	 * UnlimitedDimension becomes the record dimension. Without clobber an existing file is refused.
	 */
	public NetcdfFile(String path, boolean clobber, boolean fill, Schema schema) throws IOException
	{
		if (!clobber && new File(path).exists())
			throw new IOException(path + " exists");
		file = NetcdfFileWriteable.createNew(path, fill);
		Map<String, ucar.nc2.Dimension> dims = new LinkedHashMap<String, ucar.nc2.Dimension>();
		for (Iterator<ProtoVariable> it = schema.variables.iterator(); it.hasNext();) {
			ProtoVariable pv = it.next();
			List<ucar.nc2.Dimension> shape = new ArrayList<ucar.nc2.Dimension>();
			for (int i = 0; i < pv.dimensions.length; i++) {
				Dimension d = pv.dimensions[i];
				if (!dims.containsKey(d.name))
					dims.put(d.name, d instanceof UnlimitedDimension ? file.addUnlimitedDimension(d.name)
						: file.addDimension(d.name, d.length));
				shape.add(dims.get(d.name));
			}
			file.addVariable(pv.name, DataType.getType(pv.componentType), shape);
			for (Iterator<Attribute> at = pv.attributes.values().iterator(); at.hasNext();)
				file.addVariableAttribute(pv.name, at.next().att);
		}
		for (Iterator<Attribute> at = schema.attributes.values().iterator(); at.hasNext();)
			file.addGlobalAttribute(at.next().att);
		file.create();
	}

	/** Opens an existing file; unless readonly, its variables can be written and its records grown. */
	public NetcdfFile(String path, boolean readonly) throws IOException
	{
		file = NetcdfFileWriteable.openExisting(path, true);
		this.readonly = readonly;
	}

	public void close() throws IOException
	{
		file.close();
	}
}
