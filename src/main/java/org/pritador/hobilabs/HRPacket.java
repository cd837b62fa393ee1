package org.pritador.hobilabs;

/**
 * One HydroRad record in engineering units.
 */
public class HRPacket {

	/** Seconds since 1970-01-01 GMT */
	public long RawTime;

	/** Temperature in degrees C */
	public float Temp;

	/** Voltage in volts */
	public float Voltage;

	/** Depth (pressure) in dbar */
	public float Depth;

	/** Integration time in seconds */
	public float IntTime;

	/** Number of pixels */
	public int PixCount;

	/** The count of each pixel */
	public int[] Pixel;
}
