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
import ucar.netcdf.UnlimitedDimension;
import ucar.netcdf.Variable;

public class HRNetcdfConstructor {
   
   File calDirectory;
   
   File[] infile;
   
   String outfile;
   
   String mooring;
   
	/** Constructs HRNetcdf object */
	public HRNetcdfConstructor(String mooring, File calDirectory, String outfile, File[] infile) {
	   
	   this.calDirectory = calDirectory;
	   
	   // Inputs are sorted by path, so decoders[0], which drives the calibration and global
	   // attributes, is the first file in path order.
	   java.util.Arrays.sort(infile);
	   this.infile = infile;
	   
	   this.outfile = outfile;
	   // Lowercased because the mooring name forms the property keys, for example "m1.latitude".
	   this.mooring = mooring.toLowerCase();
	   
	 }

   /** Processes the binary file netcdf file with the given name. */
	public void process() throws IllegalArgumentException, IOException {
		
		// Checked first, because both mooring.properties and the cal files are read from this
		// directory.
		if (!calDirectory.isDirectory()) {
		   throw new IllegalArgumentException(calDirectory.getCanonicalPath() + " is not a directory.");
		}
		
		Properties mooringProperties = new Properties();
		BufferedInputStream mooringPropertiesStream = new BufferedInputStream(new FileInputStream(new File(calDirectory, "mooring.properties")));
		mooringProperties.load(mooringPropertiesStream);
		mooringPropertiesStream.close();
		// A missing key falls back to -999, the same value used as _FillValue elsewhere.
		float[] lat = {Float.parseFloat(mooringProperties.getProperty(mooring + ".latitude", "-999"))};
		float[] lon = {Float.parseFloat(mooringProperties.getProperty(mooring + ".longitude", "-999"))};
		
		HRBinaryDecoder[] decoders = new HRBinaryDecoder[infile.length];
		for (int i=0; i<decoders.length; i++) {
			decoders[i] = new HRBinaryDecoder(infile[i], false);
			decoders[i].decode();
			/* Filter out bad times */
			HRPacket[] buf = decoders[i].getData();
          int n = buf.length;
         for (int j=0; j < buf.length; j++) {
            // Packets whose RawTime is below this threshold are dropped. The first pass marks each
            // one by zeroing its RawTime and counts the survivors in n. The second pass copies
            // only nonzero times, so newBuf is filled exactly.
            if (buf[j].RawTime < 883612800) {
               n--;
               buf[j].RawTime = 0;
            }
         }
         HRPacket[] newBuf = new HRPacket[n];
         int newN = 0;
         for (int j=0; j < buf.length; j++) {
            if (buf[j].RawTime != 0) {
               newBuf[newN] = buf[j];
               newN++;
            }
         }
         decoders[i].setData(newBuf);
		}
		   
		String[] serialNumber0 = decoders[0].getSerialNumbers();
		String instrumentType0 = decoders[0].getInstrumentType();
		HRPacket[] data0 = decoders[0].getData();
		// Cal files are found by the first input's lowercased instrument type and its first serial
		// number. Sorting by name orders them by the date token for the time lookup.
		String[] calList = calDirectory.list(new HRCalFileNameFilter(instrumentType0.toLowerCase(), serialNumber0[0]));
		java.util.Arrays.sort(calList);
		
		/* Cycle through all the cal file data and generate the
		   time base for all the cal data */
		HRCalibrationFileReader[] calFiles = new HRCalibrationFileReader[calList.length];
		double[] calTime = new double[calList.length];
		for (int i=0; i<calList.length; i++) {
		   calFiles[i] = new HRCalibrationFileReader(new File(calDirectory, calList[i]));
		   // The third "."-separated token of a cal file name must begin with yyyyMMdd. For
		   // example, "x.y.20030415.z" yields 2003, 4 and 15. Fewer tokens, or a shorter token,
		   // throws.
		   StringTokenizer tokenizer = new StringTokenizer(calList[i], ".");
		   String dateToken = tokenizer.nextToken();
		   dateToken = tokenizer.nextToken();
		   dateToken = tokenizer.nextToken();
		   int year = Integer.parseInt(dateToken.substring(0,4));
		   int month = Integer.parseInt(dateToken.substring(4,6));
		   int date = Integer.parseInt(dateToken.substring(6,8));
		   // The millisecond value is integer-divided to whole seconds, so calTime is comparable
		   // with RawTime.
		   calTime[i] = new GmtCalendar(year, month, date).getTime().getTime()/1000;
		}
		
		/* Cycle through the cal times to find the cal values that best
		 * suited to the first data value.  It is assumed that the cal data
		 * is sorted in the array by date.  It is also assumed that the data
		 * is once calendar day (in GMT).
		 */
		int good = 0;
		// Only the first packet of the first sorted input picks the calibration file, and every
		// channel uses that choice. Data before the first cal date uses the first file, and data
		// at or after the last date uses the last one. Otherwise the file whose date starts the
		// interval containing the time is used.
		if (data0[0].RawTime < calTime[0]) {
		   good = 0; // The first cal file is after the data
		} else if (data0[0].RawTime >= calTime[calTime.length-1]) {
		   good = calTime.length-1; // The last cal file is at or before the data
		} else {
		   for (int i=0; i<calTime.length-1;i++) {
		      if ((data0[0].RawTime >= calTime[i]) && (data0[0].RawTime < calTime[i+1])) {
		        good = i;
		        break;
		      }
		   }
		}
		
		// The three shared variables are time, latitude and longitude. Each instrument adds six:
		// wavelength, depth, timeN, pressure, intTime and data. The n counter must reach exactly
		// this length.
		ProtoVariable []schemaV = new ProtoVariable[3 + 6*decoders.length]; //Need 3 global variables + 6 for each instrument
		
		int n=0; // Counter for schema variables

		// Create time variable
		Dimension timeD = new UnlimitedDimension("time");
		Attribute[] timeA = { new Attribute("long_name", "time GMT"),
		                         new Attribute("units", "seconds since 1970-01-01 00:00:00")};
		ProtoVariable timeV = new ProtoVariable("time", double.class,  new Dimension[] {timeD}, timeA);
		schemaV[n] = timeV;
		n++;
		
	   Dimension[] lambdaD = new Dimension[infile.length];
	   Attribute[] lambdaA = {new Attribute("long_name", "wavelength"),
	                             new Attribute("units", "nanometers") };
	   ProtoVariable[] lambdaV = new ProtoVariable[decoders.length]; 
	
	   Dimension[] depthD = new Dimension[infile.length];
	   Attribute[] depthA = { new Attribute("long_name", "Sensor depth"),
	                             new Attribute("units", "meters") };
	   ProtoVariable[] depthV = new ProtoVariable[decoders.length];
	
	   ProtoVariable[] timeXV =  new ProtoVariable[decoders.length];
	   
		for (int i=0; i < decoders.length; i++) {

			// Create wavelength and depth variables
			HRPacket[] data = decoders[i].getData();
			// The wavelength length is taken from the first packet's PixCount. Names carry the
			// channel number, so each input needs a distinct channel for its variables to be
			// distinct.
			lambdaD[i] = new Dimension("wavelength" + decoders[i].getChannelNumber(), data[0].PixCount);
			lambdaV[i] = new ProtoVariable("wavelength" + decoders[i].getChannelNumber(), float.class,  new Dimension[] {lambdaD[i]}, lambdaA);
			schemaV[n] = lambdaV[i];
			n++;
			
		   depthD[i] = new Dimension("depth" + decoders[i].getChannelNumber(), 1);
		   depthV[i] = new ProtoVariable("depth" + decoders[i].getChannelNumber(), float.class,  new Dimension[] {depthD[i]}, depthA);
		   schemaV[n] = depthV[i];
		   n++;
		   
		   // This is the sample time variable.
		   Attribute[] timeXA = { new Attribute("long_name", "Sample time for " +  decoders[i].getDataType() + " sensor"),
		                       new Attribute("units", "seconds since 1970-01-01 00:00:00"),
		                       new Attribute("_FillValue", -999.0)};
		   // The per-channel sample time shares the unlimited time dimension. Rows that no sample
		   // of this channel maps to keep the -999 fill.
		   timeXV[i] = new ProtoVariable("time" + decoders[i].getChannelNumber(), double.class,  new Dimension[] {timeD}, timeXA);
		   schemaV[n] = timeXV[i];
		   n++;
		}
		
		// Create latitude variable
		Dimension latD = new Dimension("latitude", 1);
		Attribute[] latA = { new Attribute("long_name", "Latitude"),
		                     new Attribute("units", "degrees_north")};
		ProtoVariable latV = new ProtoVariable("latitude", float.class,  new Dimension[] {latD}, latA);
		schemaV[n] = latV;
		n++;
		
		// Create longitude variable
		Dimension lonD = new Dimension("longitude", 1);
		Attribute[] lonA = { new Attribute("long_name", "Longitude"),
		                     new Attribute("units", "degrees_east")};
		ProtoVariable lonV = new ProtoVariable("longitude", float.class,  new Dimension[] {lonD}, lonA);
		schemaV[n] = lonV;
		n++;

		// Create Global Attributes
		Attribute[] globalAtt = { new Attribute("conventions", "PRITADOR/timeSeries/mooring/hydrorad"),
		                             new Attribute("creationDate", (new Date()).toString()),
		                             new Attribute("lastModified", (new Date()).toString()),
                               		new Attribute("mooring", mooring.toUpperCase()),
		                             new Attribute("project", "Monterey Bay Time Series"),
		                             new Attribute("keywords", "spectroradiometer"),
		                             new Attribute("instrumentType", "Hobilabs " + instrumentType0),
		                             new Attribute("serialNumber", serialNumber0[0]),
		                             new Attribute("configurationFile", calList[good])};

      ProtoVariable[] pressureV = new ProtoVariable[decoders.length];
		for (int i=0; i < decoders.length; i++) {
			// Pressure and intTime are 4-D (time, depth, lat, lon), while spectra are 5-D with
			// wavelength second. The origin arrays used in the write loop must match these ranks.
			pressureV[i] = new ProtoVariable("pressure" + decoders[i].getChannelNumber(), float.class,
						    new Dimension[] {timeD, depthD[i], latD, lonD},
						    new Attribute[] {new Attribute("long_name", "Pressure for channel " + decoders[i].getChannelNumber()),
						                          new Attribute("units", "dbar"),
						                          new Attribute("symbol", "Z"),
						                          new Attribute("_FillValue", -999.0),
						                          new Attribute("missing_value", -999.0)});
			schemaV[n] = pressureV[i];
			n++;
	 	}

      ProtoVariable[] intTimeV = new ProtoVariable[decoders.length];
      for (int i=0; i<decoders.length; i++) {
         intTimeV[i] = new ProtoVariable("intTime" + decoders[i].getChannelNumber(), float.class,
                                          new Dimension[] {timeD, depthD[i], latD, lonD},
                                          new Attribute[] {new Attribute("long_name", "Integration time for channel " + decoders[i].getChannelNumber()),
                                                              new Attribute("units", "seconds"),
                                                              new Attribute("symbol", "I"),
                                                              new Attribute("_FillValue", -999.0),
                                                              new Attribute("missing_value", -999.0)});
                                          schemaV[n] = intTimeV[i];
                                          n++;
      }

	   ProtoVariable[] dataV = new ProtoVariable[decoders.length];
	   for (int i=0; i<decoders.length; i++) {
	      dataV[i] = new ProtoVariable(decoders[i].getDataType(), float.class,
	                                    new Dimension[] {timeD, lambdaD[i], depthD[i], latD, lonD},
	                                    new Attribute[] {new Attribute("long_name", decoders[i].getDataDescription()),
	                                                        new Attribute("units", decoders[i].getUnits()),
	                                                        new Attribute("symbol", decoders[i].getDataType()),
	                                                        new Attribute("_FillValue", -999.0),
	                                                        new Attribute("missing_value", -999.0)});
	      schemaV[n] = dataV[i];                                        
	      n++;
	   }

		Schema schema = new Schema(schemaV, globalAtt);
		NetcdfFile netcdf = new NetcdfFile(outfile, true, true, schema);
		try {
		
			int[] origin1 = {0};
			int[] origin4 = {0,0,0,0};
			int[] origin5 = {0,0,0,0,0};
		
			// Find the largest binary file and use that for the time base
			int timeLength=0;
			int timeIndex=0;
			for (int i=0; i < decoders.length; i++) {
			   HRPacket[] data = decoders[i].getData();
			   if (data.length > timeLength) {
			      timeLength = data.length;
			      timeIndex = i;
			   }
			}
			HRPacket[] buf = decoders[timeIndex].getData();
			double[] timeBase = new double[buf.length];
			for (int r = 0; r<buf.length; r++) {
				timeBase[r] = buf[r].RawTime;
			}
			// binarySearch below needs the time base sorted, each time once.
			timeBase = MathUtil.orderVector(timeBase, MathUtil.uniqueSort(timeBase));
						
			// The time axis is written before the channel loop, so the unlimited dimension already
			// spans timeBase when per-sample values are placed by index.
			MultiArray array = new ArrayMultiArray(timeBase);
			Variable variable = netcdf.get(timeV.getName());
			variable.copyin(origin1, array);
		
			array = new ArrayMultiArray(lat);
			variable = netcdf.get(latV.getName());
			variable.copyin(origin1, array);

			array = new ArrayMultiArray(lon);
			variable = netcdf.get(lonV.getName());
			variable.copyin(origin1, array);
		
			for (int i=0; i<decoders.length; i++) {
				HRPacket[] data = decoders[i].getData();
				String[] serialNumber = decoders[i].getSerialNumbers();
				String dataDescription = decoders[i].getDataDescription();
				String dataType = decoders[i].getDataType();
				String units = decoders[i].getUnits();
			   String channel = decoders[i].getChannelNumber() + "";
			   String instrumentType = decoders[i].getInstrumentType();
		   
			   // Wavelengths come from the first packet and from the selected cal file's coefficients
			   // for this channel.
			   double[] lambda = HRUtil.calcWavelength(data[0], calFiles[good].getWave(channel));
			   float[] lambdaF = new float[lambda.length];
			   for (int j=0; j<lambda.length; j++) {
			      lambdaF[j] = (float) lambda[j];
			   }
	
				double[] time = new double[data.length];
				float[] temp = new float[data.length];
				float[] voltage = new float[data.length];
				float[] pressure = new float[data.length];
				float[] intT = new float[data.length];
				float[][] dat = new float[data.length][lambda.length];
				float[] depth = {0f};

				for (int r = 0; r<data.length; r++) {
					time[r] = data[r].RawTime;
					temp[r] = data[r].Temp;
					voltage[r] = data[r].Voltage;
					pressure[r] = data[r].Depth;
					intT[r] = data[r].IntTime;
					// Each row is resized to its packet's own pixel count. The write loop below reads
					// at most lambdaF.length values from each row; a shorter row leaves the rest at the
					// fill value.
					dat[r] = new float[data[r].Pixel.length];
					for (int c = 0; c<dat[r].length; c++) {
						 dat[r][c] = data[r].Pixel[c];
					}
					// Pressures are summed here and divided by the packet count below. That gives one
					// mean sensor depth per instrument.
					depth[0] += pressure[r];            
				}
			
				// Calculate average depth
				depth[0] /= data.length;
	
				array = new ArrayMultiArray(depth);
				variable = netcdf.get(depthV[i].getName());
				variable.copyin(origin1, array);
			
				array = new ArrayMultiArray(lambdaF);
				variable = netcdf.get(lambdaV[i].getName());
				variable.copyin(origin1, array);

				for (int k=0; k<time.length; k++) {
	   			// timeBase must be sorted ascending for binarySearch. An exact match gives its own
	   			// row. Otherwise the result is -(insertion point)-1, and the sample snaps to the
	   			// nearer neighbour, with ties going to the later row. Example: timeBase {100,200,300}
	   			// and time 240 give -3, so the insertion point is 2; dt1=40 and dt2=60, so the sample
	   			// lands on row 1 (200).
	   			int index = java.util.Arrays.binarySearch(timeBase, time[k]);
					if (index < -1) {
						index = -(index + 1);
						if (index < timeBase.length && index > 0) { //Search is correct only inside the interpolation points
							double dt1 = Math.abs(timeBase[index-1] - time[k]);
							double dt2 = Math.abs(timeBase[index] - time[k]);
							if (dt1 < dt2) {
								index--;
							}
						}
					}
				
					// A result of -1 means the sample is earlier than every timeBase entry, and
					// timeBase.length that it is later than every entry; such a sample is not written.
					if (index >= 0 && index < timeBase.length) {
	   				int[] origin_5 = {index, 0, 0, 0, 0};	
	   				int[] origin_4 = {index, 0, 0, 0};
	   				int[] origin_1 = {index};
				
	   				array = new ArrayMultiArray(dat);
	   				variable = netcdf.get(dataV[i].getName());
					  for (int ii=0; ii<lambdaF.length && ii<dat[k].length; ii++) {
	   					int[] origin = {index, ii, 0, 0, 0};
	   					variable.setFloat(origin, dat[k][ii]);
	   				}

					  variable = netcdf.get(timeXV[i].getName());
					  variable.setDouble(origin_1, time[k]);

	   	   		variable = netcdf.get(pressureV[i].getName());
	   				variable.setFloat(origin_4, pressure[k]);
			
	   	   		variable = netcdf.get(intTimeV[i].getName());
					  variable.setFloat(origin_4, intT[k]);

					}
				}
			}
		} finally {
			// Closing writes the file out. It is reached also when a step above has thrown.
			netcdf.close();
		}
		
		return;
	}
	

	public static void main(String[] args) {
	      
	   // With fewer than four arguments, usage is printed and the program exits with status 0.
	   if(args.length < 4) {
	      System.err.println("Usage: java org.pritador.hobilabs.hr.HRNetcdfConstructor <mooring> <Directory containing cal files> <outfile> <infile1> <infile2> ...");
		   System.exit(0);
		}
		
		// Every argument from the fourth onward is an input binary file.
		File[] infile = new File[args.length-3];
		for (int i = 3; i < args.length; i++) {
		   infile[i-3] = new File(args[i]);
		}
	
	   HRNetcdfConstructor main = new HRNetcdfConstructor(args[0], new File(args[1]), args[2], infile);
	   
		// Exceptions from process are printed, and the program exits with status 1.
		try {
         main.process();
      } catch (Exception e) {
         e.printStackTrace();
         System.exit(1);
      }
	}
}
