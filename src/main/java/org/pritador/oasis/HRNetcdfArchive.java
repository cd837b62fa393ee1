/*
 * Converts binary spectroradiometer files into one netCDF file. The constructor stores the sorted
 * inputs and the mooring name. process then reads latitude, longitude and depth offsets from
 * mooring.properties in the calibration directory, decodes every input and drops records with
 * out-of-range times, and picks one calibration file by the first record's time. It declares a
 * schema with per-channel wavelength, time, depth, pressure, integration-time and data variables
 * plus shared latitude and longitude, then fills those variables channel by channel. main builds
 * an instance from command-line arguments and calls process once.
 */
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

/**
 * Archive the HOBILabs Spectroradiometer data into netcdf.
 */
public class HRNetcdfArchive {
   /**
    * Directory that must hold both mooring.properties and the calibration files; process rejects
    * anything that is not a directory before reading from it.
    */
   File calDirectory;
   /**
    * Input files in sorted order; the file at index 0 after sorting supplies the instrument type,
    * serial number and first record time that select the calibration.
    */
   File infile[];
   String outfile;
   /**
    * Lower-cased mooring name, used as the prefix of every property key looked up in
    * mooring.properties and upper-cased again for the global attribute.
    */
   String mooring;

   /**
    * <code>HRNetcdfArchive</code> constructor
    *
    * @param mooring a <code>String</code> value
    * @param calDirectory a <code>File</code> value
    * @param outfile a <code>String</code> value
    * @param infile a <code>File[]</code> value
    */
   public HRNetcdfArchive(String mooring,
                          File calDirectory,
                          String outfile,
                          File[] infile) {
      this.calDirectory = calDirectory;

      // Sorts the caller's array in place by File's natural pathname ordering, so the first file
      // in that order is the one that decides the calibration.
      Arrays.sort(infile);
      this.infile = infile;
      this.outfile = outfile;
      // A null mooring throws NullPointerException here, before any file is touched.
      this.mooring = mooring.toLowerCase();
   }

   /**
    * <code>process</code> method
    *
    * @throws IllegalArgumentException an <code>IllegalArgumentException</code>
    * value
    * @throws IOException an <code>IOException</code> value
    */
   public void process() throws IllegalArgumentException, IOException {
      if (!calDirectory.isDirectory()) {
         throw new IllegalArgumentException(
            calDirectory.getCanonicalPath() + " is not a directory.");
      }

      // Get latitude and longitude from mooring properties file
      Properties mooringProperties = new Properties();
      // The properties file is read once into mooringProperties, which is consulted again for each
      // channel's depth offset during writing.
      BufferedInputStream mooringPropertiesStream =
         new BufferedInputStream(
            new FileInputStream(new File(calDirectory, "mooring.properties")));
      mooringProperties.load(mooringPropertiesStream);
      mooringPropertiesStream.close();
      // A missing latitude or longitude key yields -999, while a present but non-numeric value
      // throws NumberFormatException.
      float[] lat = {
         Float.parseFloat(
            mooringProperties.getProperty(mooring + ".latitude", "-999"))
      };
      float[] lon = {
         Float.parseFloat(
            mooringProperties.getProperty(mooring + ".longitude", "-999"))
      };

      // Create decoders for input files and remove records with improper times
      HRBinaryDecoder decoders[] = new HRBinaryDecoder[infile.length];
      for (int i = 0; i < decoders.length; i++) {
         // Each file is decoded fully into memory before its records are filtered.
         decoders[i] = new HRBinaryDecoder(infile[i], false);
         decoders[i].decode();

         HRPacket buf[] = decoders[i].getData();
         int n = buf.length;
         // First pass: counts the records to keep and marks each rejected one by zeroing its
         // RawTime. A RawTime that is already 0 is below the lower bound, so zero always means
         // rejected and the second pass fills exactly n slots.
         for (int j = 0; j < buf.length; j++) {
            if (buf[j].RawTime < 883612800 || buf[j].RawTime > 32503680000L) {
               n--;
               buf[j].RawTime = 0;
            }
         }

         // Example: 10 decoded records of which 2 are out of range give n = 8, and the second pass
         // copies the 8 records with non-zero time in their original order.
         HRPacket newBuf[] = new HRPacket[n];
         int newN = 0;
         for (int j = 0; j < buf.length; j++) {
            if (buf[j].RawTime != 0) {
               newBuf[newN] = buf[j];
               newN++;
            }
         }

         // Replacing the decoder's data means every later getData call on this decoder sees only
         // the filtered records.
         decoders[i].setData(newBuf);
      }

      // Read calibration files
      String serialNumber0[] = decoders[0].getSerialNumbers();
      String instrumentType0 = decoders[0].getInstrumentType();
      HRPacket data0[] = decoders[0].getData();
      // Calibration candidates are chosen with the lower-cased instrument type and first serial
      // number of the first decoder only; every other input reuses whichever file is picked from
      // this list.
      String calList[] =
         calDirectory.list(
            new HRCalFileNameFilter(instrumentType0.toLowerCase(), serialNumber0[0]));
      Arrays.sort(calList);

      HRCalibrationFileReader calFiles[] =
         new HRCalibrationFileReader[calList.length];
      double calTime[] = new double[calList.length];

      for (int i = 0; i < calList.length; i++) {
         calFiles[i] =
            new HRCalibrationFileReader(new File(calDirectory, calList[i]));
         // The third dot-separated token of the name must begin with an eight-digit year, month
         // and day; for example a third token of 20030415 gives year 2003, month 4, date 15. A
         // name with fewer than three tokens throws NoSuchElementException.
         StringTokenizer tokenizer = new StringTokenizer(calList[i], ".");
         String token = tokenizer.nextToken();
         token = tokenizer.nextToken();
         token = tokenizer.nextToken();

         int year = Integer.parseInt(token.substring(0, 4));
         int month = Integer.parseInt(token.substring(4, 6));
         int date = Integer.parseInt(token.substring(6, 8));
         // Milliseconds are divided by 1000 so calTime is in seconds, the scale the selection
         // below compares against RawTime.
         calTime[i] = (new GmtCalendar(year,
                                       month,
                                       date)).getTime().getTime() /
            1000;
      }

      // Find which calibration file applies
      int good = 0;
      // Only the first record of the first sorted file chooses the calibration. A time before
      // every calibration date uses the first file, and a time at or after the last date uses
      // the last.
      // Otherwise the chosen file is the one whose date interval contains the time. An empty
      // calList or an empty data0 throws ArrayIndexOutOfBoundsException here.
      if (data0[0].RawTime < calTime[0]) {
         good = 0;
      } else if (data0[0].RawTime >= calTime[calTime.length - 1]) {
         good = calTime.length - 1;
      } else {
         for (int i = 0; i < calTime.length - 1; i++) {
            if (data0[0].RawTime >= calTime[i] &&
                data0[0].RawTime < calTime[i + 1]) {
               good = i;
               break;
            }
         }
      }

      // Set up schema and write schema
      ProtoVariable[] schemaV = new ProtoVariable[2 + 6 * decoders.length];
      int n = 0;

      Dimension[] lambdaD = new Dimension[infile.length];
      Attribute[] lambdaA = {
         new Attribute("long_name", "wavelength"),
         new Attribute("units", "nanometers"),
      };
      ProtoVariable[] lambdaV = new ProtoVariable[decoders.length];

      Dimension[] timeD = new Dimension[infile.length];
      ProtoVariable[] timeV = new ProtoVariable[decoders.length];

      Dimension[] depthD = new Dimension[infile.length];
      Attribute[] depthA = {
         new Attribute("long_name", "Sensor depth"),
         new Attribute("units", "meters"),
         new Attribute("positive", "down")
      };
      ProtoVariable[] depthV = new ProtoVariable[decoders.length];

      for (int i = 0; i < decoders.length; i++) {
         // Dimension and variable names carry the decoder's channel number, which is how channels
         // are told apart in the file and how the write loop finds each variable again by name.
         HRPacket data[] = decoders[i].getData();
         // Times are sorted here only to size the time dimension; the write loop repeats the same
         // sort on the same filtered data, so its arrays match this length.
         double[] timeBuf = new double[data.length];
         for (int r = 0; r < data.length; r++) {
            timeBuf[r] = data[r].RawTime;
         }
         final int[] timeOrder = MathUtil.uniqueSort(timeBuf);

         // Wavelength dimension and variable
         lambdaD[i] =
            new Dimension("wavelength" + decoders[i].getChannelNumber(),
                          data[0].PixCount);
         lambdaV[i] =
            new ProtoVariable("wavelength" + decoders[i].getChannelNumber(),
                              float.class,
                              new Dimension[]{ lambdaD[i]
                              },
                              lambdaA);
         schemaV[n] = lambdaV[i];
         n++;

         // Time dimension and variable
         timeD[i] =
            new Dimension("time" + decoders[i].getChannelNumber(),
                          timeOrder.length);
         final Attribute[] timeA = {
            new Attribute("long_name",
                          "Sample time (GMT) for " +
                          decoders[i].getDataType() + " sensor"),
            new Attribute("units", "seconds since 1970-01-01 00:00:00 GMT"),
            new Attribute("_FillValue", -999.),
         };

         timeV[i] =
            new ProtoVariable("time" + decoders[i].getChannelNumber(),
                              double.class,
                              new Dimension[]{ timeD[i]
                              },
                              timeA);
         schemaV[n] = timeV[i];
         n++;

         // Depth dimension and variable
         depthD[i] =
            new Dimension("depth" + decoders[i].getChannelNumber(), 1);
         depthV[i] =
            new ProtoVariable("depth" + decoders[i].getChannelNumber(),
                              float.class,
                              new Dimension[]{ depthD[i]
                              },
                              depthA);
         schemaV[n] = depthV[i];
         n++;
      }

      // Lat and lon variables
      Dimension latD = new Dimension("latitude", 1);
      Attribute[] latA = {
         new Attribute("long_name", "Latitude"),
         new Attribute("units", "degrees_north")
      };
      ProtoVariable latV =
         new ProtoVariable("latitude",
                           float.class,
                           new Dimension[]{ latD
                           },
                           latA);
      schemaV[n] = latV;
      n++;

      Dimension lonD = new Dimension("longitude", 1);
      Attribute[] lonA = {
         new Attribute("long_name", "Longitude"),
         new Attribute("units", "degrees_east")
      };
      ProtoVariable lonV =
         new ProtoVariable("longitude",
                           float.class,
                           new Dimension[]{ lonD
                           },
                           lonA);
      schemaV[n] = lonV;
      n++;

      // Global attributes
      Attribute[] globalAtt = {
         new Attribute("conventions",
                       "PRITADOR/timeSeries/mooring/hydrorad"),
         new Attribute("creationDate", (new java.util.Date()).toString()),
         new Attribute("lastModified", (new java.util.Date()).toString()),
         new Attribute("mooring", mooring.toUpperCase()),
         new Attribute("project", "Monterey Bay Time Series"),
         new Attribute("keywords", "spectroradiometer"),
         new Attribute("instrumentType", "Hobilabs " + instrumentType0),
         new Attribute("serialNumber", serialNumber0[0]),
         new Attribute("configurationFile", calList[good])
      };

      // Pressure variable
      ProtoVariable[] pressureV = new ProtoVariable[decoders.length];
      // Pressure and integration time are indexed time, depth, latitude, longitude, so each value
      // is written at index {row, 0, 0, 0} below.
      for (int i = 0; i < decoders.length; i++) {
         pressureV[i] =
            new ProtoVariable("pressure" + decoders[i].getChannelNumber(),
                              Float.TYPE,
                              new Dimension[]{ timeD[i], depthD[i], latD, lonD
                              },
                              new Attribute[]{ new Attribute(
                                 "long_name",
                                 "Pressure for channel " +
                                 decoders[i].getChannelNumber()),
                              new Attribute("units", "dbar"),
                              new Attribute("symbol", "Z"),
                              new Attribute("_FillValue", -999.),
                              new Attribute("missing_value", -999.0)
            });
         schemaV[n] = pressureV[i];
         n++;
      }

      // Integration time variable
      ProtoVariable[] intTimeV = new ProtoVariable[decoders.length];
      for (int i = 0; i < decoders.length; i++) {
         intTimeV[i] =
            new ProtoVariable("intTime" + decoders[i].getChannelNumber(),
                              Float.TYPE,
                              new Dimension[]{ timeD[i], depthD[i], latD, lonD
                              },
                              new Attribute[]{ new Attribute(
                                 "long_name",
                                 "Integration time for channel " +
                                 decoders[i].getChannelNumber()),
                              new Attribute("units", "seconds"),
                              new Attribute("symbol", "I"),
                              new Attribute("_FillValue", -999.),
                              new Attribute("missing_value", -999.0)
            });
         schemaV[n] = intTimeV[i];
         n++;
      }

      // Data variable
      ProtoVariable[] dataV = new ProtoVariable[decoders.length];
      for (int i = 0; i < decoders.length; i++) {
         // The data variable is named by the decoder's data type and, unlike the other per-channel
         // variables, carries no channel suffix.
         dataV[i] =
            new ProtoVariable(decoders[i].getDataType(),
                              Float.TYPE,
                              new Dimension[]{ lambdaD[i], timeD[i], depthD[i],
                              latD, lonD
                              },
                              new Attribute[]{ new Attribute(
                                 "long_name",
                                 decoders[i].getDataDescription()),
                              new Attribute("units", decoders[i].getUnits()),
                              new Attribute("symbol",
                                            decoders[i].getDataType()),
                              new Attribute("_FillValue", -999.),
                              new Attribute("missing_value", -999.0)
            });
         schemaV[n] = dataV[i];
         n++;
      }

      // Create the schema and write it into the file
      Schema schema = new Schema(schemaV, globalAtt);
      NetcdfFile netcdfFile = new NetcdfFile(outfile, true, true, schema);
      try {

         int origin1[] = {
            0
         };
         int origin4[] = {
            0, 0, 0, 0
         };
         int origin5[] = {
            0, 0, 0, 0, 0
         };

         // Write lat and lon
         MultiArray multiArray = new ArrayMultiArray(lat);
         // Variables are looked up in the open file by the names given to their ProtoVariables in
         // the schema.
         Variable variable =
            netcdfFile.get(latV.getName());
         variable.copyin(origin1, multiArray);
         multiArray = new ArrayMultiArray(lon);
         variable =
            netcdfFile.get(lonV.getName());
         variable.copyin(origin1, multiArray);

         // Write remaining dimensions and variables
         for (int i = 0; i < decoders.length; i++) {
            HRPacket data[] = decoders[i].getData();
            String channel = decoders[i].getChannelNumber() + "";
            String instrumentType = decoders[i].getInstrumentType();

            // Wavelengths are derived from the first record together with the chosen calibration
            // file's wave entry for this channel, so every row shares one wavelength axis.
            double[] lambda =
               HRUtil.calcWavelength(data[0], calFiles[good].getWave(channel));

            // lambdaF is a float version of lambda
            float lambdaF[] = new float[lambda.length];
            for (int j = 0; j < lambda.length; j++) {
               lambdaF[j] = (float)lambda[j];
            }

            double[] timeBuf = new double[data.length];
            for (int r = 0; r < data.length; r++) {
               timeBuf[r] = data[r].RawTime;
            }

            // timeOrder holds record indices in the order rows are written; row r takes its time,
            // pressure, integration time and pixels from record timeOrder[r].
            final int[] timeOrder = MathUtil.uniqueSort(timeBuf);
            final double[] time = new double[timeOrder.length];
            float temp[] = new float[timeOrder.length];
            float voltage[] = new float[timeOrder.length];
            float pressure[] = new float[timeOrder.length];
            float intT[] = new float[timeOrder.length];
            float dat[][] =
               new float[timeOrder.length][lambda.length];
            float depth[] = {
               0
            };
            // The key is lower-cased as a whole; for example mooring m1, instrument type HR4 and
            // channel 2 give m1.hr4.depth_offset.ch2. A missing key means an offset of 0.
            float depthOffset =
               Float.parseFloat(mooringProperties.getProperty(
                  (mooring + "." + instrumentType + "." + "depth_offset" +
                   ".ch" + channel).toLowerCase(),
                  "0"));

            for (int r = 0; r < timeOrder.length; r++) {
               int index = timeOrder[r];

               time[r] = data[index].RawTime;
               temp[r] = data[index].Temp;
               voltage[r] = data[index].Voltage;
               pressure[r] = data[index].Depth;
               intT[r] = data[index].IntTime;

               // Fill data array
               dat[r] = new float[data[index].Pixel.length];
               for (int c = 0; c < dat[r].length; c++) {
                  dat[r][c] = data[index].Pixel[c];
               }
               // depth[0] first accumulates the sum of pressures and becomes their mean after the
               // loop; for example pressures 10.0, 10.2 and 9.8 with an offset of 1.5 give 10.0 +
               // 1.5 = 11.5.
               depth[0] += pressure[r];
            }

            // Sensor depth is the average pressure plus the depth offset from
            // caldir/mooring.properties (0 if there is none)
            depth[0] = depth[0] / timeOrder.length + depthOffset;

            // Write wavelength data to file
            multiArray = new ArrayMultiArray(lambdaF);
            variable =
               netcdfFile.get(lambdaV[i].getName());
            variable.copyin(origin1, multiArray);

            // Write time data to file
            multiArray = new ArrayMultiArray(time);
            variable =
               netcdfFile.get(timeV[i].getName());
            variable.copyin(origin1, multiArray);

            // Write depth data to file
            multiArray = new ArrayMultiArray(depth);
            variable =
               netcdfFile.get(depthV[i].getName());
            variable.copyin(origin1, multiArray);

            // Write radiometric data to file
            multiArray = new ArrayMultiArray(dat);
            variable =
               netcdfFile.get(dataV[i].getName());

            // The data variable's dimensions are ordered wavelength, time, depth, latitude,
            // longitude, hence the index {col, row, 0, 0, 0}. A row with fewer pixels than there
            // are wavelengths leaves its missing cells at the fill value; the rows after it are
            // still written.
            for (int col = 0; col < lambdaF.length; col++) {
               try {
                  for (int row = 0; row < time.length; row++) {
                     if (col < dat[row].length) {
                        variable.setFloat(new int[]{ col, row, 0, 0, 0
                                          },
                                          dat[row][col]);
                     }
                  }
               } catch (ArrayIndexOutOfBoundsException e) {};
            }

            // Write pressure data to file
            multiArray = new ArrayMultiArray(dat);
            variable =
               netcdfFile.get(pressureV[i].getName());

            // Values are written one cell at a time with setFloat, one per row of the time
            // dimension.
            for (int row = 0; row < time.length; row++) {
               variable.setFloat(new int[]{ row, 0, 0, 0
                                 },
                                 pressure[row]);
            }

            // Write integration time data to file
            multiArray = new ArrayMultiArray(intT);
            variable =
               netcdfFile.get(intTimeV[i].getName());

            for (int row = 0; row < time.length; row++) {
               variable.setFloat(new int[]{ row, 0, 0, 0
                                 },
                                 intT[row]);
            }

         }
      } finally {
         // Closing the file completes the netCDF output. It is closed also when a step above
         // has thrown.
         netcdfFile.close();
      }
   }

   /**
    * <code>main</code> method
    *
    * @param args a <code>String[]</code> value
    */
   public static void main(String[] args) {
      // Fewer than four arguments prints the usage and exits with status 0 without processing
      // anything.
      if (args.length < 4) {
         System.err.println("Usage: java org.pritador.hobilabs.hr.HRNetcdfArchive <mooring> <Directory containing cal files> <outfile> <infile1> <infile2> ...");
         System.exit(0);
      }

      // Every argument after the third is taken as an input file.
      File[] infile = new File[args.length - 3];
      for (int i = 3; i < args.length; i++) {
         infile[i - 3] = new File(args[i]);
      }

      HRNetcdfArchive main =
         new HRNetcdfArchive(args[0], new File(args[1]), args[2], infile);
      // Any exception from processing is printed with its stack trace and the program exits with
      // status 1.
      try {
         main.process();
      } catch (Exception e) {
         e.printStackTrace();
         System.exit(1);
      }
   }

}
