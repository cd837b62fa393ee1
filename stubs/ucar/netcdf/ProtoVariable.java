/*
 * Replacement for ucar.netcdf.ProtoVariable of the old netCDF-Java 1 API, which no registry serves.
 * Only the members this project calls; edu.ucar:netcdf 4.2.20 writes the file.
 */
package ucar.netcdf;

import java.util.LinkedHashMap;
import java.util.Map;

/** The definition of a variable before the file exists: name, element type, dimensions, attributes. */
public class ProtoVariable
{
	final String name;
	final Class componentType;
	final Dimension[] dimensions;
	final Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();

	public ProtoVariable(String name, Class componentType, Dimension[] dimensions, Attribute[] attributes)
	{
		this.name = name;
		this.componentType = componentType;
		this.dimensions = dimensions;
		for (int i = 0; i < attributes.length; i++)
			putAttribute(attributes[i]);
	}

	public ProtoVariable(String name, Class componentType, Dimension dimension)
	{
		this(name, componentType, new Dimension[] {dimension}, new Attribute[0]);
	}

	public String getName()
	{
		return name;
	}

	/** Adds the attribute, or replaces the one of the same name. */
	public void putAttribute(Attribute attribute)
	{
		attributes.put(attribute.att.getName(), attribute);
	}
}
