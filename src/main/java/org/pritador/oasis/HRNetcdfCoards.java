package org.pritador.oasis;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import org.pritador.hobilabs.HRBinaryDecoder;
import org.pritador.hobilabs.HRPacket;
import org.pritador.io.HRCalFileNameFilter;
import org.pritador.io.HRCalibrationFileReader;
import org.pritador.util.GmtCalendar;
import org.pritador.util.HRUtil;
import org.pritador.util.MathUtil;

import ucar.multiarray.ArrayMultiArray;
import ucar.multiarray.MultiArray;
import ucar.netcdf.Attribute;
import ucar.netcdf.Dimension;
import ucar.netcdf.NetcdfFile;
import ucar.netcdf.ProtoVariable;
import ucar.netcdf.Schema;
import ucar.netcdf.Variable;

public class HRNetcdfCoards {
	
	File calDirectory;
	File[] infile;
	String outfile;
	String mooring;

	public HRNetcdfCoards(String mooring, File calDirectory, String outfile, File[] infile) {
		this.calDirectory = calDirectory;
		// Sorting makes d[0] the first input file by path, and that file alone supplies the serial
		// number, instrument type and calibration file used for every channel.
		Arrays.sort(infile);
		this.infile = infile;
		this.outfile = outfile;
		this.mooring = mooring.toLowerCase();
	}
	
	public void process() throws IllegalArgumentException, IOException
	{
		// check for the calibration directory
		if (!calDirectory.isDirectory())
		{
			throw new IllegalArgumentException(calDirectory.getCanonicalPath() + " is not a directory.");
		}

		// load the mooring properties file
		Properties mooringProperties = new Properties();
		
		BufferedInputStream mooringPropertiesStream = new BufferedInputStream(
			new FileInputStream(new File(calDirectory, "mooring.properties")));
		mooringProperties.load(mooringPropertiesStream);
		mooringPropertiesStream.close();
		
		float[] lat = new float[1];
		// A missing property becomes -999, the same value used as _FillValue and missing_value on
		// the data variables.
		lat[0] = Float.parseFloat(mooringProperties.getProperty(mooring + ".latitude", "-999"));
		float[] lon = new float[1];
		lon[0] = Float.parseFloat(mooringProperties.getProperty(mooring + ".longitude", "-999"));
		
		HRBinaryDecoder[] d = new HRBinaryDecoder[infile.length];
		for (int i = 0; i < d.length; i++)
		{
			d[i] = new HRBinaryDecoder(infile[i], false);
			d[i].decode();
			
			// get the data for this decoder
			HRPacket[] buf = d[i].getData();
			
			// filter out any data record with a bad time
			int n = buf.length;	// set n to the length of the buffer
			for (int j = 0; j < buf.length; j++)
			{
				// check that the time is within some minimum/maximum bounds
				if (buf[j].RawTime < 883612800 || buf[j].RawTime > 32503680000L)
				{
					n--;	// reduce n since we are removing it
					
					// A RawTime of 0 marks the record for removal. Any record already at 0 fails
					// the lower bound too, so n always matches the number of records that survive.
					buf[j].RawTime = 0;	// mark this for deletion
				}
			}
			
			// remove the marked data by recreating the buffer
			HRPacket[] newBuf = new HRPacket[n];
			int newN = 0;
			for (int j = 0; j < buf.length; j++)
			{
				if (buf[j].RawTime != 0) {
					newBuf[newN] = buf[j];
					newN++;
				}
			}
			
			// Later getData() calls on this decoder return only the records that passed the time
			// check.
			d[i].setData(newBuf);
			
		}
		
		String[] serialNumber0 = d[0].getSerialNumbers();
		String instrumentType0 = d[0].getInstrumentType();
		HRPacket[] data0 = d[0].getData();

		// get a list of the cal files for this instrument and serial
		String[] calList = calDirectory.list(new HRCalFileNameFilter(instrumentType0.toLowerCase(), serialNumber0[0]));
		Arrays.sort(calList);
		
		HRCalibrationFileReader[] calFiles = new HRCalibrationFileReader[calList.length];
		double[] calTime = new double[calList.length];
		for (int i = 0; i < calList.length; i++)
		{
			calFiles[i] = new HRCalibrationFileReader(new File(calDirectory, calList[i]));
			
			// the third dot-separated token of the cal file name holds its date as yyyyMMdd
			StringTokenizer tokenizer = new StringTokenizer(calList[i], ".");
			String tmp = tokenizer.nextToken();
			tmp = tokenizer.nextToken();
			tmp = tokenizer.nextToken();
			int year = Integer.parseInt(tmp.substring(0, 4));
			int month = Integer.parseInt(tmp.substring(4, 6));
			int date = Integer.parseInt(tmp.substring(6, 8));
			
			// Converts milliseconds to seconds so the value can be compared directly with RawTime.
			calTime[i] = new GmtCalendar(year, month, date).getTime().getTime() / 1000;
		}
		
		// find the appropriate cal file
		int good = 0;
		// This needs at least one cal file and at least one record left in the first decoder after
		// filtering. The first record's time picks the cal file for the whole output.
		if (data0[0].RawTime < calTime[0])	// if the data starts before the first cal file
		{
			good = 0;
		}
		else if (data0[0].RawTime >= calTime[calTime.length - 1])	// at or after the last cal file
		{
			// use the last cal file
			good = calTime.length - 1;
		}
		else
		{
			// Picks the cal file whose date is at or before the first sample and before the next
			// cal file's date.
			for (int i = 0; i < calTime.length - 1; i++)
			{
				if (data0[0].RawTime >= calTime[i] &&
					data0[0].RawTime < calTime[i + 1])
				{
					good = i;
					break;
				}
			}
		}
		
  		// build up the netcdf file schema
		ProtoVariable[] schemaV = new ProtoVariable[2 + 6 * d.length];	// six variables for each sensor plus mooring lat/lon
		// Running index into schemaV. The order is wavelength, time and depth for each decoder,
		// then latitude and longitude, then pressure, integration time and data for each decoder.
		// That makes 6 * d.length + 2 entries, which fills the array exactly.
		int n = 0;

		Dimension[] lambdaD = new Dimension[infile.length];	// wavelength
		Attribute[] lambdaA = new Attribute[] {
    		new Attribute("long_name", "wavelength"),
    		new Attribute("units", "nanometers"),
    	};
		ProtoVariable[] lambdaV = new ProtoVariable[d.length];
		
		Dimension[] timeD = new Dimension[infile.length];	// time
    	ProtoVariable[] timeV = new ProtoVariable[d.length];
    	
    	Dimension[] depthD = new Dimension[infile.length];	// depth
    	Attribute[] depthA = new Attribute[] {
        		new Attribute("long_name", "Sensor depth"),
        		new Attribute("units", "meters"),
        		new Attribute("positive", "down"),
        	};
    	ProtoVariable[] depthV = new ProtoVariable[d.length];

		for (int i = 0; i < d.length; i++)
		{
			// get the data for this decoder
			HRPacket[] data = d[i].getData();			

			// get a unique list of the times
			double[] timeBuf = new double[data.length];
			for (int r = 0; r < data.length; r++)
			{
				timeBuf[r] = data[r].RawTime;
			}
			// This must give the same length as the identical call in the data loop, because that
			// length sizes the time dimension the values are written into.
			int[] timeOrder = MathUtil.uniqueSort(timeBuf);
			
			// The wavelength dimension takes its length from the first packet's PixCount, so every
			// record is written against that pixel count.
			lambdaD[i] = new Dimension("wavelength" + d[i].getChannelNumber(), data[0].PixCount);
			lambdaV[i] = new ProtoVariable("wavelength" + d[i].getChannelNumber(), float.class, new Dimension[] {lambdaD[i]}, lambdaA);
			schemaV[n] = lambdaV[i];
			n++;
			
			// Names are suffixed with the channel number, so they stay distinct only while each
			// input file has a different channel.
			timeD[i] = new Dimension("time" + d[i].getChannelNumber(), timeOrder.length);
			Attribute[] timeA = new Attribute[] {
					new Attribute("long_name", "Sample time (GMT) for " + d[i].getDataType() + " sensor"),
					new Attribute("units", "seconds since 1970-01-01 00:00:00 GMT"),
					new Attribute("_FillValue", -999.0),
				};
			timeV[i] = new ProtoVariable("time" + d[i].getChannelNumber(), double.class, new Dimension[] {timeD[i]}, timeA);
			schemaV[n] = timeV[i];
			n++;
			
			depthD[i] = new Dimension("depth" + d[i].getChannelNumber(), 1);
			depthV[i] = new ProtoVariable("depth" + d[i].getChannelNumber(), float.class, new Dimension[] {depthD[i]}, depthA);
			schemaV[n] = depthV[i];
			n++;
		}
		
		Dimension latD = new Dimension("latitude", 1);
		Attribute[] latA = new Attribute[] {
	    	new Attribute("long_name", "Latitude"),
	    	new Attribute("units", "degrees_north"),
	    };
		ProtoVariable latV = new ProtoVariable("latitude", float.class, new Dimension[] {latD}, latA);
		schemaV[n] = latV;
		n++;
		
		Dimension lonD = new Dimension("longitude", 1);
		Attribute[] lonA = new Attribute[] {
	    	new Attribute("long_name", "Longitude"),
	    	new Attribute("units", "degrees_east"),
	    };
		ProtoVariable lonV = new ProtoVariable("longitude", float.class, new Dimension[] {lonD}, lonA);
		schemaV[n] = lonV;
		n++;

		
		Attribute[] globalAtt = new Attribute[] {
			new Attribute("conventions", "PRITADOR/timeSeries/mooring/hydrorad"),
			new Attribute("creationDate", new Date().toString()),
			new Attribute("lastModified", new Date().toString()),
			new Attribute("mooring", mooring.toUpperCase()),
			new Attribute("project", "Monterey Bay Time Series"),
			new Attribute("keywords", "spectroradiometer"),
			new Attribute("instrumentType", "Hobilabs " + instrumentType0),
			new Attribute("serialNumber", serialNumber0[0]),
			new Attribute("configurationFile", calList[good]),
		};
		
		ProtoVariable[] pressureV = new ProtoVariable[d.length];	// pressure
		for (int i = 0; i < d.length; i++)
		{
			pressureV[i] = new ProtoVariable("pressure" + d[i].getChannelNumber(), float.class,
				new Dimension[] {timeD[i], depthD[i], latD, lonD},
				new Attribute[] {
					new Attribute("long_name", "Pressure for channel " + d[i].getChannelNumber()),
					new Attribute("units", "dbar"),
					new Attribute("symbol", "Z"),
					new Attribute("_FillValue", -999.0),
					new Attribute("missing_value", -999.0),
				}
			);
			schemaV[n] = pressureV[i];
			n++;
		}
		
		ProtoVariable[] intTimeV = new ProtoVariable[d.length];	// integration time
		for (int i = 0; i < d.length; i++)
		{
			intTimeV[i] = new ProtoVariable("intTime" + d[i].getChannelNumber(), float.class,
				new Dimension[] {timeD[i], depthD[i], latD, lonD},
				new Attribute[] {
					new Attribute("long_name", "Integration time for channel " + d[i].getChannelNumber()),
					new Attribute("units", "seconds"),
					new Attribute("symbol", "I"),
					new Attribute("_FillValue", -999.0),
					new Attribute("missing_value", -999.0),
				}
			);
			schemaV[n] = intTimeV[i];
			n++;
		}
		
		ProtoVariable[] dataV = new ProtoVariable[d.length];	// hobilabs data
		for (int i = 0; i < d.length; i++)
		{
			dataV[i] = new ProtoVariable(d[i].getDataType(), float.class,
				new Dimension[] {lambdaD[i], timeD[i], depthD[i], latD, lonD},
				new Attribute[] {
					new Attribute("long_name", d[i].getDataDescription()),
					new Attribute("units", d[i].getUnits()),
					new Attribute("symbol", d[i].getDataType()),
					new Attribute("_FillValue", -999.0),
					new Attribute("missing_value", -999.0),
				}
			);
			schemaV[n] = dataV[i];
			n++;
		}
		
		// create schema and netcdf file
		Schema schema = new Schema(schemaV, globalAtt);
		NetcdfFile nc = new NetcdfFile(outfile, true, true, schema);
		try
		{
		
	  		// default origins
	    	int[] origin1 = {0};
	    	int[] origin4 = {0, 0, 0, 0};
	    	int[] origin5 = {0, 0, 0, 0, 0};
    	
	    	// set the latitude and longitude of the mooring
			MultiArray m = new ArrayMultiArray(lat);
	    	// Latitude and longitude are written once and shared by all channels through the latD and
	    	// lonD dimensions.
	    	Variable v = nc.get(latV.getName());
	    	v.copyin(origin1, m);
    	
	    	m = new ArrayMultiArray(lon);
	    	v = nc.get(lonV.getName());
	    	v.copyin(origin1, m);

	    	// add in data
			for (int i = 0; i < d.length; i++)
			{
				// get the data for this decoder
				HRPacket[] data = d[i].getData();
				String channel = d[i].getChannelNumber() + "";
				String instrumentType = d[i].getInstrumentType();
	
				// create the wavelength variable
				double[] lambda = HRUtil.calcWavelength(data[0], calFiles[good].getWave(channel));
				float[] lambdaF = new float[lambda.length];
				for (int j = 0; j < lambda.length; j++)
				{
					lambdaF[j] = (float) lambda[j];
				}

				// get a unique list of the times
				double[] timeBuf = new double[data.length];
				for (int r = 0; r < data.length; r++)
				{
					timeBuf[r] = data[r].RawTime;
				}
				int[] timeOrder = MathUtil.uniqueSort(timeBuf);
			
				double[] time = new double[timeOrder.length];
				float[] temp = new float[timeOrder.length];
				float[] voltage = new float[timeOrder.length];
				float[] pressure = new float[timeOrder.length];
				float[] intT = new float[timeOrder.length];
				float[][] dat = new float[timeOrder.length][lambda.length];
				float[] depth = new float[] {0};
			
				// get the depth offset for this mooring, if it exists
				String paramString = mooring + "." + instrumentType + "." + "depth_offset" + ".ch" + channel;
				// The key is lowercased to match the lowercased mooring name. If the key is absent the
				// offset is 0.
				float depthOffset = Float.parseFloat(mooringProperties.getProperty(paramString.toLowerCase(), "0"));
			
	            // copy to arrays
				for (int r = 0; r < timeOrder.length; r++)
				{
					// timeOrder holds indexes into data, so duplicate times contribute only one
					// record.
					int index = timeOrder[r];
				
					time[r] = data[index].RawTime;
					temp[r] = data[index].Temp;
					voltage[r] = data[index].Voltage;
					pressure[r] = data[index].Depth;
					intT[r] = data[index].IntTime;
				
					dat[r] = new float[data[index].Pixel.length];
				
					for (int c = 0; c < dat[r].length; c++)
					{
						dat[r][c] = data[index].Pixel[c];
					}

					// sum depths to get average
					depth[0] += pressure[r];				
				}
			
				// average depth and apply offset
				depth[0] = (depth[0] / timeOrder.length) + depthOffset;
        	
				m = new ArrayMultiArray(lambdaF);
	        	v = nc.get(lambdaV[i].getName());
	        	v.copyin(origin1, m);

	        	m = new ArrayMultiArray(time);
	        	v = nc.get(timeV[i].getName());
	        	v.copyin(origin1, m);

	        	m = new ArrayMultiArray(depth);
	        	v = nc.get(depthV[i].getName());
	        	v.copyin(origin1, m);

				m = new ArrayMultiArray(dat);
	        	v = nc.get(dataV[i].getName());
	        	// for some reason the arrays need to be inverted here
	        	int row, col;
	        	// Values are written one at a time with wavelength as the first index, matching the
	        	// dataV dimension order. A row with fewer pixels than there are wavelengths leaves its
	        	// missing cells at the fill value, and the rows after it are still written.
	        	for (col = 0; col < lambdaF.length; col++)
	        	{
	        		try
	        		{
		        		for (row = 0; row < time.length; row++)
		        		{
		        			// index: [wavelength, time, depth, latitude, longitude]
							if (col < dat[row].length)
								v.setFloat(new int[] {col, row, 0, 0, 0}, dat[row][col]);
		        		}
	        		}
	        		catch (ArrayIndexOutOfBoundsException e) {}
        		
	        	}
        	
	        	m = new ArrayMultiArray(dat);
	        	v = nc.get(pressureV[i].getName());
	        	for (row = 0; row < time.length; row++)
	        	{
					// Index order matches the pressure variable's dimensions: time, depth, latitude,
					// longitude.
					v.setFloat(new int[] {row, 0, 0, 0}, pressure[row]);
	        	}

	        	m = new ArrayMultiArray(intT);
	        	v = nc.get(intTimeV[i].getName());
	       	for (row = 0; row < time.length; row++)
	        	{
					v.setFloat(new int[] {row, 0, 0, 0}, intT[row]);
	        	}
			}
		}
		finally
		{
			// close netCDF file, also when a step above has thrown
			nc.close();
		}
	}
	
	public static void main(String[] args) 
	{
		// check arguments
		if (args.length < 4)
		{
			System.err.println("Usage: java org.pritador.hobilabs.hr.HRNetcdfCoards <mooring> <Directory containing cal files> <outfile> <infile1> <infile2> ...");
			System.exit(0);
		}
		
		// build input file array
		File[] infile = new File[args.length - 3];
		// Every argument from the fourth one on is an input file. Each file gives one decoder and
		// one set of per-channel variables.
		for (int i = 3; i < args.length; i++)
		{
			infile[i - 3] = new File(args[i]);
		}
		
		HRNetcdfCoards main = new HRNetcdfCoards(args[0], new File(args[1]), args[2], infile);
		try
		{
			// Any failure is printed and the program exits with status 1. If the failure comes
			// after the NetCDF file was created, process has closed that file.
			main.process();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}
}
