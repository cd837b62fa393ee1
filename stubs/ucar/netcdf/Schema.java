/*
 * Replacement for ucar.netcdf.Schema of the old netCDF-Java 1 API, which no registry serves.
 * Only the members this project calls; edu.ucar:netcdf 4.2.20 writes the file.
 */
package ucar.netcdf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The variables and global attributes of a file to be created, in order. */
public class Schema
{
	final List<ProtoVariable> variables = new ArrayList<ProtoVariable>();
	final Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();

	public Schema()
	{
	}

	public Schema(ProtoVariable[] variables, Attribute[] attributes)
	{
		for (int i = 0; i < variables.length; i++)
			put(variables[i]);
		for (int i = 0; i < attributes.length; i++)
			putAttribute(attributes[i]);
	}

	public void put(ProtoVariable variable)
	{
		variables.add(variable);
	}

	/** Adds the global attribute, or replaces the one of the same name. */
	public void putAttribute(Attribute attribute)
	{
		attributes.put(attribute.att.getName(), attribute);
	}
}
