package org.pritador.oasis;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.pritador.util.MathUtil;

import ucar.ma2.ArrayAbstract;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;

public class Pco2Netcdf {
   /**
    * Supplies column names, long names and units; both the declared variable names and the names
    * requested from the reader are built from it.
    */
   private Pco2FileFormat format;
   /**
    * Built with the same format number as format, and read by type letter in every pass and by
    * column name when writing.
    */
   private Pco2Reader infile;
   private File outfile;
   /**
    * Loaded as a java.util.Properties file that supplies the mooring's latitude, longitude and
    * waterdepth keys.
    */
   private File calfile;
   /**
    * Used as typed as the prefix of property keys, so M1 looks up M1.latitude, but upper-cased for
    * the mooring global attribute.
    */
   private String mooring;

   /**
   @throws IOException if an IO function fails
   */
   public Pco2Netcdf(String mooring, String infile, String calfile,
      String outfile, int format) throws IOException
   {
      // Wraps the three paths in File objects and delegates, so the conversion runs from this
      // constructor as well.
      this(mooring, new File(infile), new File(calfile), new File(outfile), format);
   }

   /**
   @throws IOException if an IO function fails
   */
   public Pco2Netcdf(String mooring, File infile, File calfile, File outfile, int format)
      throws IOException
   {
      this.mooring = mooring;
      // The format description and the reader take the same integer: 1 when main gets four
      // arguments and 0 when it gets a fifth.
      this.format = new Pco2FileFormat(format);
      this.infile = new Pco2Reader(infile, format);
      this.calfile = calfile;
      this.outfile = outfile;
      // The whole conversion runs inside the constructor; InvalidRangeException is wrapped so
      // callers only need to handle IOException.
      try { makeNetcdf(); } catch (ucar.ma2.InvalidRangeException e) { throw new IOException(e); }
   }

   /**
   @param args command line arguments
   */
   public static void main(String[] args) {
      // Fewer than four or more than five arguments prints the usage and exits with status 0.
      if (args.length < 4 || args.length > 5) {
         System.out.println("\nUsage: org.pritador.oasis.Pco2Netcdf " +
            "<mooring> <input file> <properties file>  <output file> [-old]");
         System.out.println("\nInputs: <mooring>         = mooring id (ex. M1 or M2)");
         System.out.println("        <input file>      = pCO2 data " +
            "file (ex. /oasis/m1/data/pco2)");
         System.out.println("        <properties file> = mooring " +
            "properties file (ex. /oasis/cfg/mooring.properties)");
         System.out.println("        <output file>     = name of the " +
            "Coards netcdf file to create");
         System.out.println("        -old              = optional flag specifying using old format ");

         System.exit(0);
      }

      try {
			// Four arguments select format 1, and any fifth argument selects format 0, whatever
			// its text.
			switch (args.length) {
			case 4:
				new Pco2Netcdf(args[0], args[1], args[2], args[3], 1);
				break;
			case 5:
				new Pco2Netcdf(args[0], args[1], args[2], args[3], 0);
				break;
			}
      }
      catch (IOException e) {
         // IOExceptions end with status 1; unchecked exceptions such as a NumberFormatException
         // from a bad property value are not caught here.
         System.out.println(" Error: " + e.getMessage());
         e.printStackTrace();
         System.exit(1);
      }
   }

   /**
   * @throws IOException if an IO function fails
   */
   private void makeNetcdf() throws IOException, ucar.ma2.InvalidRangeException {

      // =====================================================================
      // Load mooring properties file
      // =====================================================================
      Properties mooringProperties = new Properties();
      BufferedInputStream  mooringPropertiesStream =
            new BufferedInputStream (new FileInputStream(calfile));
      mooringProperties.load(mooringPropertiesStream);
      mooringPropertiesStream.close();

      // Get location
      float[] lat = { Float.parseFloat(mooringProperties.getProperty(
         mooring + ".latitude", "-999")) };
      float[] lon = { Float.parseFloat(mooringProperties.getProperty(
         mooring + ".longitude", "-999")) };
      float[] depth = { Float.parseFloat(mooringProperties.getProperty(
         mooring + ".waterdepth", "-999")) };

      // Create netcdf file set global attributes
      NetcdfFileWriteable ncfile = new NetcdfFileWriteable();
      // The canonical path names the file that create() will write.
      ncfile.setName(outfile.getCanonicalPath());
      ncfile.addGlobalAttribute("conventions",
                                "MBARI/timeSeries/mooring/pco2");
      ncfile.addGlobalAttribute("creationDate",
                                   new java.util.Date().toString());
      ncfile.addGlobalAttribute("lastModified",
                                   new java.util.Date().toString());
      // Upper-cased only for this attribute; the property keys above use the mooring text as
      // given.
      ncfile.addGlobalAttribute("mooring",
                                   mooring.toUpperCase());
      ncfile.addGlobalAttribute("description",
                                   "pCO2 data");
      ncfile.addGlobalAttribute("waterdepth",
                                   ArrayAbstract.factory(depth));
      ncfile.addGlobalAttribute("keywords",
                                   "pCO2, mooring");
      ncfile.addGlobalAttribute("instrumentType",
                                   "pCO2 Can");

      // =====================================================================
      // Create time dimensions based on the number of samples
      // =====================================================================
      for (int i=0; i<TYPES.length; i++) {

         // Get time array
         double[] time = null;
         try {
            time = infile.getTime(TYPES[i]);
         } catch (IllegalArgumentException e) {

				// Skip types the reader has no data for
            continue;
         }

         // Sort unique time elements
         int[] order = MathUtil.uniqueSort(time);
         // Per-type names time_d, time_i and time_c keep the three time axes apart.
         String timeName = "time_" + TYPES[i].toLowerCase();
         Dimension timeDim = ncfile.addDimension(timeName,order.length);
         System.out.println("Adding: " + timeName);
         ncfile.addVariable(timeName, double.class, new Dimension[] {timeDim});
         ncfile.addVariableAttribute(timeName,"long_name",
                                        "time GMT" + POSTFIX[i]);
         ncfile.addVariableAttribute(timeName,"units",
                                     "seconds since 01 Jan 1970 00:00:00 GMT");
      }

      // Create dimensions
      Dimension latDim = ncfile.addDimension("latitude", 1);
      Dimension lonDim = ncfile.addDimension("longitude",1);

      // =====================================================================
      // Create variables
      // =====================================================================
      ncfile.addVariable("latitude",
         float.class, new Dimension[] { latDim });
      ncfile.addVariableAttribute("latitude","long_name","Latitude");
      ncfile.addVariableAttribute("latitude","units", "degrees_north (+N/-S)");

      ncfile.addVariable("longitude",
         float.class, new Dimension[] { lonDim });
      ncfile.addVariableAttribute("longitude","long_name","Longitude");
      ncfile.addVariableAttribute("longitude","units", "degrees_east (+E/-W)");

      // Second define pass: it declares the data variables, using the time dimensions the first
      // pass created.
      for (int i=0; i<TYPES.length; i++) {

         // Get time array
         double[] time = null;
         try {
            time = infile.getTime(TYPES[i]);
         } catch (IllegalArgumentException e) {
            continue;
         }
         int[] order = MathUtil.uniqueSort(time);
         String timeName = "time_" + TYPES[i].toLowerCase();
         // Looked up by name rather than kept from the first loop; the dimension was added there
         // for every type whose getTime call succeeds.
         Dimension timeDim = ncfile.getRootGroup().findDimension(timeName);

         Dimension[] dim3 = new Dimension[] { timeDim, latDim, lonDim };

         // Calculated data variable
         if (TYPES[i].equalsIgnoreCase("d")) {
            String varName = "pco2";      // special formatting for D data
            System.out.println("Adding: " + varName);
            ncfile.addVariable(varName, float.class, dim3);
            ncfile.addVariableAttribute(varName,"long_name","calibrated pCO2");
            ncfile.addVariableAttribute(varName, "units","parts per million");
            ncfile.addVariableAttribute(varName, "_FillValue",new Float(Float.NaN));
            ncfile.addVariableAttribute(varName, "missing_value",new Float(Float.NaN));

            varName = "int_pco2_c";      // special formatting for D data
            System.out.println("Adding: " + varName);
            ncfile.addVariable(varName, float.class, dim3);
            ncfile.addVariableAttribute(varName,"long_name","pCO2 of " + 
               "calibration samples interpolated to raw sample times");
            ncfile.addVariableAttribute(varName, "units","parts per million");
            ncfile.addVariableAttribute(varName, "_FillValue",new Float(Float.NaN));
            ncfile.addVariableAttribute(varName, "missing_value",new Float(Float.NaN));

         }

         // Raw data variables
         for (int j=0; j<format.getColumnNames().length; j++) {
				String[] columns = format.getColumnNames();
				String[] longName = format.getLongName();
				String[] units = format.getUnits();
            // The name is the column, an underscore and the lower-cased type letter, so a column
            // abc with type i becomes abc_i, and its long_name gains the matching POSTFIX text.
            String varName = columns[j]+"_"+ TYPES[i].toLowerCase();
            System.out.println("Adding: "+varName);
            ncfile.addVariable(varName, float.class, dim3);
            ncfile.addVariableAttribute(varName,"long_name",
                                           longName[j]+POSTFIX[i]);
            ncfile.addVariableAttribute(varName,"units", units[j]);
            ncfile.addVariableAttribute(varName, "_FillValue",new Float(Float.NaN));
            ncfile.addVariableAttribute(varName, "missing_value",new Float(Float.NaN));
         }
      }

      // =====================================================================
      // Write the data
      // =====================================================================
      ncfile.create();

      // The finally block closes the file even when a write throws.
      try {
         // Write location
         ncfile.write("latitude", ArrayAbstract.factory(lat));
         ncfile.write("longitude", ArrayAbstract.factory(lon));

         // Write time data
         for (int i=0; i<TYPES.length; i++) {

            // Get time array
            double[] timeRaw = null;
            try {
               timeRaw = infile.getTime(TYPES[i]);
            } catch (IllegalArgumentException e) {
               continue;
            }

            // Sort time array in seconds and populate data tables 
            int[] order = MathUtil.uniqueSort(timeRaw);
            double[] timeSorted = MathUtil.orderVector(timeRaw, order);
            double[] timeSec = new double[timeSorted.length];
            for (int j=0; j < timeSorted.length; j++) {
               // Times are divided by 1000 to match the seconds-since-1970 units attribute; for
               // example 1200000000000 becomes 1200000000.0.
               timeSec[j] = timeSorted[j]/1000d;
            }
            String timeName = "time_" + TYPES[i].toLowerCase();

            System.out.println("Writing: " + timeName);
            ncfile.write(timeName,ArrayAbstract.factory(timeSec));

            // Calculate pco2 from the D data and the calibration data
            // interpolated to the D sample times
            if (TYPES[i].equalsIgnoreCase("d")) {

               // Reduce pco2_c data to unique times
               double[] timeCal = infile.get("time_c");
               int[] orderCal = MathUtil.uniqueSort(timeCal);
               double[] timeCalSorted = MathUtil.orderVector(timeCal, orderCal);

					// Sort pco2_d and calibrated pco2_c data
					double[] pco2DataSorted =
						MathUtil.orderVector(infile.get("pco2_d"), order);
					// Calibration values use orderCal so each stays paired with its time_c entry,
					// while pco2DataSorted uses the D order to line up with timeSorted.
					double[] calDataSorted =
						MathUtil.orderVector(infile.get("pco2_c"), orderCal);

					// Caclulate corrected pco2
               double[] calDataInterp = MathUtil.interpLinear(
                  timeCalSorted, calDataSorted, timeSorted);

               // The calibrated value is pco2_d minus the calibration pCO2 interpolated to that D
               // time; for example 400.0 with an interpolated calibration of 12.5 gives 387.5.
               float[][][] pco2 =   new float[timeSec.length][1][1];
               float[][][] calI = new float[timeSec.length][1][1];
               for (int k=0; k < timeSec.length; k++) {
                  calI[k][0][0] = (float)calDataInterp[k];
                  pco2[k][0][0] = (float)(pco2DataSorted[k]-calDataInterp[k]);
               }
               System.out.println("Writing: pco2");
               ncfile.write("pco2", ArrayAbstract.factory(pco2));
               System.out.println("Writing: int_pco2_c");
               ncfile.write("int_pco2_c", ArrayAbstract.factory(calI));

            }
          
            // Write raw data variables
            for (int j=0; j<format.getColumnNames().length; j++) {
					String[] columns = format.getColumnNames();
               // The reader lookup keeps the type letter as it appears in TYPES, and the whole
               // name is lower-cased only for the netCDF write.
               String varName = columns[j]+"_"+TYPES[i];
               System.out.println("Writing: " + varName);
               double[] dataSorted =
                  org.pritador.util.MathUtil.orderVector(infile.get(varName), order);
               // Each array is n by 1 by 1 to fit time, latitude and longitude, with values
               // narrowed to float to match the declared type.
               float[][][] data = new float[order.length][1][1];
               for (int k=0; k < order.length; k++) {
                  data[k][0][0] = (float)dataSorted[k];
               }
               ncfile.write(varName.toLowerCase(), ArrayAbstract.factory(data));
            }
         }
      } finally {
         // all done
         ncfile.close();
      }
   }

   /**
    * Type letters processed in this order, which sets the order in which dimensions and variables
    * are declared and written; index i also selects the matching POSTFIX entry.
    */
   private static final String[] TYPES =
      new String[] { "d", "i", "c"  };

   /**
    * Appended to long_name attributes, so the C time variable is described as time GMT of
    * calibration samples, while D names stay unchanged.
    */
   private static final String[] POSTFIX =
      new String[] { "", " of intermediate pressure samples",
										  " of calibration samples" };

   private static final String[] PREFIX =
      new String[] { "", "Intermediate pressure ", "Calibration" };
}
