/*
 * Converts one or more HydroRad binary files into a single netCDF file. Latitude, longitude and
 * depth offsets come from a mooring.properties file in the calibration directory. process()
 * decodes every input, drops packets whose timestamps fall outside a fixed range, and picks one
 * calibration file by the first packet time of the first input. It then declares the whole schema
 * before any value is written. A second pass over the same decoders fills time, wavelength, depth,
 * pressure, integration time and spectra for each input, with each set named by that input's
 * channel number.
 */
package org.pritador.oasis;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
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

/**
 * Read Hobilabs HydroRad binary files and create a netcdf file
 */
public class HRNetcdfFerret {

   /**
    * Directory holding both mooring.properties and the calibration files that are matched by
    * instrument type and serial number.
    */
   File      calDirectory;
   /**
    * Input files, sorted by pathname in the constructor; index 0 supplies the header serial number
    * and drives the calibration choice.
    */
   File      infile[];
   String    outfile;
   String    mooring;

   public HRNetcdfFerret(String mooring, File calDirectory, String outfile, File infile[]) {
      this.calDirectory = calDirectory;
      // Sorting happens in place, so the caller's array is reordered too, and the first decoder is
      // always the file with the lowest pathname.
      Arrays.sort(infile);
      this.infile       = infile;
      this.outfile      = outfile;
      // Lowercased because every property key looked up in process() is built from it, and the
      // depth-offset key is lowercased as a whole.
      this.mooring      = mooring.toLowerCase();
   }

   /**
    * This is the main procedure for creating the netcdf files
    */
   public void process() throws IllegalArgumentException, IOException {

      ///////////////////////////////////////////////////////////
      // Check for errors                                      //
      ///////////////////////////////////////////////////////////

      // Make sure the directory is a directory
      if (!calDirectory.isDirectory())
         throw new IllegalArgumentException(calDirectory.getCanonicalPath() + " is not a directory.");

      ///////////////////////////////////////////////////////////
      // Read in the mooring.properties file                   //
      ///////////////////////////////////////////////////////////
      Properties mooringProperties = new Properties();
      // mooring.properties must exist in the calibration directory; if it is missing, opening the
      // stream throws an IOException out of process.
      BufferedInputStream mooringPropertiesStream = new BufferedInputStream(new FileInputStream(new File(calDirectory,
            "mooring.properties")));
      mooringProperties.load(mooringPropertiesStream);
      mooringPropertiesStream.close();

      // One-element arrays so each value can be wrapped directly for the length-1 latitude and
      // longitude variables; a missing key yields -999, the same value used as the fill value
      // elsewhere in this file.
      float[] lat = new float[1];
      lat[0]   = Float.parseFloat(mooringProperties.getProperty(mooring+".latitude", "-999"));
      float[] lon = new float[1];
      lon[0]    = Float.parseFloat(mooringProperties.getProperty(mooring+".longitude", "-999"));

      ///////////////////////////////////////////////////////////
      // Read in the data from the infile                      //
      ///////////////////////////////////////////////////////////
      HRBinaryDecoder [] d = new HRBinaryDecoder[infile.length];

      // Take only those data with valid timestamps
      for (int i=0; i < d.length; i++) {
         // Read in the data file
         d[i] = new HRBinaryDecoder(infile[i], false);

         // Decode the file into packets
         d[i].decode();

         // copy data into temporary buffer
         HRPacket[] buf = d[i].getData();

         // n starts at the packet count and loses one per rejected packet, so it ends as the size
         // of the kept array.
         int n = buf.length;
         for (int j=0; j < buf.length; j++) {
            // Mark data with out-of-range timestamps as bad
            if (buf[j].RawTime < 883612800 || buf[j].RawTime > 32503680000L) {
               n--;
               buf[j].RawTime = 0;
            }
         }

         // The second pass copies kept packets in their original order; newN ends equal to n.
         HRPacket[] newBuf = new HRPacket[n];
         int newN = 0;
         for (int j=0; j < buf.length; j++) {
            if (buf[j].RawTime != 0) {
               newBuf[newN] = buf[j];
               newN++;
            }
         }
         // Later getData() calls on this decoder return only the kept packets.
         d[i].setData(newBuf);
      }

      // Save the serial numbers for header information
      String[] serialNumber0 = d[0].getSerialNumbers();
      // Header values come only from the first decoder; the other inputs contribute nothing to the
      // global attributes.
      String instrumentType0 = d[0].getInstrumentType();
      HRPacket[] data0       = d[0].getData();

      //////////////////////////////////////////////////////////
      // Grab a list of all of the calibration files          //
      //////////////////////////////////////////////////////////
      String[] calList = calDirectory.list(new HRCalFileNameFilter(instrumentType0.toLowerCase(), serialNumber0[0]));
      // calTime is filled in this sorted order, and the interval search below needs it ascending.
      // At least one calibration file must match, and the first decoder must keep at least one
      // packet, or the indexing below throws.
      Arrays.sort(calList);

      // The third '.'-separated token of each file name holds the calibration date (yyyyMMdd)
      HRCalibrationFileReader [] calFiles = new HRCalibrationFileReader[calList.length];
      double[]  calTime = new double[calList.length];
      for (int i=0; i < calList.length; i++) {
         calFiles[i] = new HRCalibrationFileReader(new File(calDirectory, calList[i]));

         StringTokenizer st = new StringTokenizer(calList[i], ".");
         String tmp = st.nextToken();
         tmp = st.nextToken();
         tmp = st.nextToken();
         int year  = Integer.parseInt(tmp.substring(0,4));
         int month = Integer.parseInt(tmp.substring(4,6));
         int date  = Integer.parseInt(tmp.substring(6,8));
         Calendar c = new GmtCalendar(year, month, date);
         // getTime() gives milliseconds since the epoch; dividing by 1000 gives seconds, the scale
         // RawTime is compared in, and the long division drops any fraction.
         calTime[i] = c.getTime().getTime()/1000;
      }

      //////////////////////////////////////////////////////////
      // Get the first date                                   //
      //////////////////////////////////////////////////////////
      int good = 0;
      // If the first date is before the first calibration time
      if (data0[0].RawTime < calTime[0]) {
         good = 0;
      }
      // If the first date is at or after the last calibration time
      else if (data0[0].RawTime >= calTime[calTime.length-1]) {
         good = calTime.length - 1;
      }
      // If the first date is between the first and last calibration times
      else {
         // Picks the last calibration at or before the first packet. With calTime {100, 200, 300}
         // and a RawTime of 250, i=1 matches 200 <= 250 < 300, so good = 1; a time of 50 takes the
         // first branch (0) and 300 the second (2).
         for (int i=0; i < calTime.length-1; i++) {
            if (data0[0].RawTime >= calTime[i] && data0[0].RawTime < calTime[i+1]) {
              good = i;
               break;
            }
         }
      }

      ///////////////////////////////////////////////////////////
      // Create the netCDF file                                //
      ///////////////////////////////////////////////////////////
      ProtoVariable[] schemaV = new ProtoVariable[2 + 6* d.length];

      // n is the next free slot in schemaV, which is sized for six variables per input (time,
      // wavelength, depth, pressure, integration time, data) plus latitude and longitude. Adding a
      // variable means growing that size, or the fill runs past the array.
      int n = 0;
      // Create the wavelength, time and depth dimensions
      Dimension[]    lambdaD = new Dimension[infile.length];
      // Shared by every wavelength variable.
      Attribute[]    lambdaA = {
	      new Attribute("long_name", "wavelength"),
	      new Attribute("units", "nanometers")
      };
      ProtoVariable[]       lambdaV = new ProtoVariable[d.length];
      Dimension[]    timeD   = new Dimension[infile.length];
      ProtoVariable[]       timeV   = new ProtoVariable[d.length];
      Dimension[]    depthD   = new Dimension[infile.length];
      Attribute[]    depthA = {
         new Attribute("long_name", "Sensor depth"),
	      new Attribute("units", "meters"),
	      new Attribute("positive", "down")
      };
      ProtoVariable[]       depthV   = new ProtoVariable[d.length];


      for (int i=0; i < d.length; i++) {
         HRPacket[] data = d[i].getData();

         double[] timeBuf = new double[data.length];
         for (int r=0; r < data.length; r++)
            timeBuf[r] = data[r].RawTime;

         // The time dimension's length is the number of indices uniqueSort returns; the write loop
         // recomputes it from the same packets, so the written time array matches this length.
         int[] timeOrder = MathUtil.uniqueSort(timeBuf);

         // Names are suffixed only with the channel number, so two inputs on the same channel
         // would produce the same variable names.
         timeD[i]  = new Dimension("time" + d[i].getChannelNumber(), timeOrder.length);

         // Create the variable with the dimension
         Attribute[]    timeA  = {
            new Attribute("long_name", "Sample time (GMT) for " + d[i].getDataType() + " sensor"),
            new Attribute("units", "seconds since 1970-01-01 00:00:00 GMT"),
            new Attribute("_FillValue", -999.0)
         };
         timeV[i]  = new ProtoVariable("time" + d[i].getChannelNumber(), Double.TYPE, new Dimension[] {timeD[i]}, timeA);
         schemaV[n] = timeV[i];
         n++;

         // Wavelength length comes from the first kept packet's pixel count, so each input needs
         // at least one packet left after filtering.
         lambdaD[i] = new Dimension("wavelength" + d[i].getChannelNumber(), data[0].PixCount);
         lambdaV[i] = new ProtoVariable("wavelength" + d[i].getChannelNumber(), Float.TYPE, new Dimension[] {lambdaD[i]}, lambdaA);
         schemaV[n] = lambdaV[i];
         n++;

         // Depth has length 1 and holds one averaged value per input.
         depthD[i] = new Dimension("depth" + d[i].getChannelNumber(), 1);
         depthV[i] = new ProtoVariable("depth" + d[i].getChannelNumber(), Float.TYPE, new Dimension[] {depthD[i]}, depthA);
         schemaV[n] = depthV[i];
         n++;
      }

      Dimension latD = new Dimension("latitude", 1);
      Attribute[] latA = {
	      new Attribute("long_name", "Latitude"),
	      new Attribute("units", "degrees_north")
      };
      ProtoVariable latV = new ProtoVariable("latitude", Float.TYPE, new Dimension[] {latD}, latA);
      schemaV[n] = latV;
      n++;

      Dimension lonD = new Dimension("longitude", 1);
      Attribute[] lonA = {
	 new Attribute("long_name", "Longitude"),
	 new Attribute("units", "degrees_east")
      };
      ProtoVariable lonV = new ProtoVariable("longitude", Float.TYPE, new Dimension[] {lonD}, lonA);
      schemaV[n] = lonV;
      n++;

      // configurationFile records which calibration file the wavelengths are computed from;
      // creationDate and lastModified both take the current time.
      Attribute[] globalAtt = {
      	new Attribute("conventions",     "PRITADOR/timeSeries/mooring/hydrorad"),
      	new Attribute("creationDate",    new Date().toString()),
	      new Attribute("lastModified",    new Date().toString()),
	      new Attribute("mooring",			   mooring.toUpperCase()),
	      new Attribute("project",         "Monterey Bay Time Series"),
	      new Attribute("keywords",        "spectroradiometer"),
	      new Attribute("instrumentType",  "Hobilabs " + instrumentType0),
	      new Attribute("serialNumber",    serialNumber0[0]),
	      new Attribute("configurationFile", calList[good])
      };


      // Pressure and integration time are 4-D over time, depth, latitude and longitude, and the
      // last three have length 1, so only the time index varies when writing.
      ProtoVariable[] pressureV = new ProtoVariable[d.length];
      for (int i=0; i < d.length; i++) {
         pressureV[i] = new ProtoVariable("pressure" + d[i].getChannelNumber(), Float.TYPE,
         new Dimension[] {
         timeD[i],
         depthD[i],
         latD,
         lonD
      },
         new Attribute[] {
            new Attribute("long_name", "Pressure for channel " + d[i].getChannelNumber()),
            new Attribute("units", "dbar"),
            new Attribute("symbol", "Z"),
            new Attribute("_FillValue", -999.0),
            new Attribute("missing_value", -999.0)
         }
         );
         schemaV[n] = pressureV[i];
         n++;
      }

      ProtoVariable[] intTimeV = new ProtoVariable[d.length];
      for (int i=0; i < d.length; i++) {
         intTimeV[i] = new ProtoVariable("intTime" + d[i].getChannelNumber(), Float.TYPE,
         new Dimension[] {
         timeD[i],
         depthD[i],
         latD,
         lonD
      },
         new Attribute[] {
            new Attribute("long_name", "Integration time for channel " + d[i].getChannelNumber()),
            new Attribute("units", "seconds"),
            new Attribute("symbol", "I"),
            new Attribute("_FillValue", -999.0),
            new Attribute("missing_value", -999.0)
         }
         );
         schemaV[n] = intTimeV[i];
         n++;
      }

      // Spectra use a different axis order (time, latitude, longitude, wavelength) and are named
      // by the data type, so the write below indexes {row, 0, 0, col}.
      ProtoVariable[] dataV = new ProtoVariable[d.length];
      for (int i=0; i < d.length; i++) {
         dataV[i] = new ProtoVariable(d[i].getDataType(), Float.TYPE, new Dimension[] {
         timeD[i],
         latD,
         lonD,
         lambdaD[i]
      },
         new Attribute[] {
            new Attribute("long_name", d[i].getDataDescription()),
            new Attribute("units", d[i].getUnits()),
            new Attribute("symbol", d[i].getDataType()),
            new Attribute("_FillValue", -999.0),
            new Attribute("missing_value", -999.0)
         }
         );
         schemaV[n] = dataV[i];
         n++;
      }


      // schemaV is fully filled only after the per-input loops and the two coordinate variables
      // have all run.
      Schema schema = new Schema(schemaV, globalAtt);

      NetcdfFile nc = new NetcdfFile(outfile, true, true, schema);
      try {

         int [] origin1 = {0};
         int [] origin4 = {0,0,0,0};
         int [] origin5 = {0,0,0,0,0};

         // Save the latitude
         MultiArray m = new ArrayMultiArray(lat);
         Variable v = nc.get(latV.getName());
         v.copyin(origin1, m);

         // Save the longitude
         m = new ArrayMultiArray(lon);
         v = nc.get(lonV.getName());
         v.copyin(origin1, m);

         // write out each data type
         for (int i=0; i < d.length; i++) {
            HRPacket[] data = d[i].getData();
            String[] serialNumber = d[i].getSerialNumbers();
            String dataDescription= d[i].getDataDescription();
            String dataType       = d[i].getDataType();
            String units          = d[i].getUnits();
            String channel        = d[i].getChannelNumber() + "";
            String instrumentType = d[i].getInstrumentType();

            // Time is the only dimension that varies
            double[] lambda = HRUtil.calcWavelength(data[0], calFiles[good].getWave(channel));
            // Convert lambda to floats
            float[]  lambdaF = new float[lambda.length];
            for (int j=0; j < lambda.length; j++)
               lambdaF[j] = (float)lambda[j];

            double[] timeBuf = new double[data.length];
            for (int r=0; r < data.length; r++)
               timeBuf[r] = data[r].RawTime;

            int[] timeOrder = MathUtil.uniqueSort(timeBuf);

            double[] time = new double[timeOrder.length];
            float[]  temp = new float[timeOrder.length];
            float[]  voltage = new float[timeOrder.length];
            float[]  pressure = new float[timeOrder.length];
            float[]  intT = new float[timeOrder.length];
            float [][] dat = new float[timeOrder.length][lambda.length];
            float [] depth = new float[1];

            // Get the sensor depth offset if needed
            StringBuffer paramString = new StringBuffer(mooring + "." + instrumentType + "." + "depth_offset" + ".ch" + channel);
            // The key is mooring.instrumentType.depth_offset.chN, lowercased. For example, mooring
            // m1, type HR4 and channel 2 give m1.hr4.depth_offset.ch2; a missing key gives an
            // offset of 0.
            float depthOffset = Float.parseFloat(mooringProperties.getProperty(paramString.toString().toLowerCase(), "0"));

            // Sort time
            for (int r=0; r < timeOrder.length; r++) {
               // timeOrder maps each output row to a packet index, so all per-row arrays share the
               // sorted time order.
               int index = timeOrder[r];
               time[r]     = data[index].RawTime;
               temp[r]     = data[index].Temp;
               voltage[r]  = data[index].Voltage;
               pressure[r]  = data[index].Depth;
               intT[r]      = data[index].IntTime;
               // Each row gets its own array sized to that packet's pixel count, which need not
               // equal the wavelength count.
               dat[r]     = new float[data[index].Pixel.length];
               for (int c=0; c < dat[r].length; c++)
                  dat[r][c] = data[index].Pixel[c];
               // Running sum of pressure, divided by the row count after the loop.
               depth[0] += pressure[r];
            }
            // Summed pressure divided by the row count, plus the offset. Two packets at 10 and 12
            // dbar with offset 1.5 give 12.5.
            depth[0] = depth[0] / timeOrder.length + depthOffset;

            // Save the wavelength
            m = new ArrayMultiArray(lambdaF);
            v = nc.get(lambdaV[i].getName());
            v.copyin(origin1, m);

            // Save the axes
            m = new ArrayMultiArray(time);
            v = nc.get(timeV[i].getName());
            v.copyin(origin1, m);

            m = new ArrayMultiArray(depth);
            v = nc.get(depthV[i].getName());
            v.copyin(origin1, m);


            // Save the data
            m = new ArrayMultiArray(dat);
            v = nc.get(dataV[i].getName());
            // Writes element by element; a row shorter than the wavelength axis stops at its first
            // missing column through the caught exception, and the next row proceeds.
            for (int row=0; row < time.length; row++) {
               try {
                  for (int col=0; col < lambdaF.length; col++) {
   	               v.setFloat(new int[] {row, 0, 0, col}, dat[row][col]);
                  }
               }
               catch (ArrayIndexOutOfBoundsException e) { }
            }

            // Save the pressure
            m = new ArrayMultiArray(dat);
            v = nc.get(pressureV[i].getName());
            for (int row=0; row < time.length; row++) {
               // Depth, latitude and longitude indices are all 0 because those dimensions have
               // length 1.
               v.setFloat(new int[] {row, 0, 0, 0}, pressure[row]);
            }

            // Save the intTime
            m = new ArrayMultiArray(intT);
            v = nc.get(intTimeV[i].getName());
            for (int row=0; row < time.length; row++) {
               v.setFloat(new int[] {row, 0, 0, 0}, intT[row]);
            }
         }
      }
      finally {
         // Close the file, also when a step above has thrown
         nc.close();
      }
   }

   public static void main(String[] args) {
      // Needs a mooring, a calibration directory, an output file and at least one input; with
      // fewer arguments it prints usage and exits with status 0.
      if (args.length < 4) {
         System.err.println("Usage: java org.pritador.hobilabs.hr.HRNetcdfFerret <mooring> <Directory containing cal files> <outfile> <infile1> <infile2> ...");
         System.exit(0);
      }

      // Every argument from index 3 onward is an input file.
      File[] infile = new File[args.length-3];
      for (int i=3; i < args.length; i++) {
         infile[i-3] = new File(args[i]);
      }

      HRNetcdfFerret main = new HRNetcdfFerret(args[0], new File(args[1]), args[2], infile);

      try {
         main.process();
      }
      catch (Exception e) {
         // A failure is printed and the program exits with status 1.
         e.printStackTrace();
         System.exit(1);
      }
   }
}
