/*
 * Converts one pCO2 data file, read through OasisPco2Reader, into a netCDF file with a single
 * unlimited time dimension and one-element latitude and longitude dimensions. Constructing the
 * object does all the work: the constructor stores its inputs and calls makeNetcdf. makeNetcdf
 * loads the mooring's position and depth from a properties file, declares every dimension,
 * variable and attribute, calls create, and then writes the values. Only the D sample type is
 * processed, and for it a calibrated pco2 is formed by subtracting calibration pCO2, linearly
 * interpolated to the D times, from the raw pco2_d values. main wraps the constructor for
 * command-line use.
 */
package org.pritador.oasis;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.pritador.io.OasisPco2Reader;
import org.pritador.util.MathUtil;

import ucar.ma2.ArrayAbstract;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;

public class Pco2Coards {

   /**
    * Reader opened on the input file in the constructor; both passes of makeNetcdf pull time and
    * column arrays from it by type letter or column name.
    */
   private OasisPco2Reader infile;
   private File outfile;
   /**
    * Loaded as a java.util.Properties file that supplies the mooring's latitude, longitude and
    * waterdepth keys.
    */
   private File calfile;
   /**
    * Used as typed as the prefix of property keys, so M1 looks up M1.latitude, but upper-cased for
    * the mooring global attribute; a lower-case m1 therefore looks up m1.latitude yet still
    * records M1.
    */
   private String mooring;

   /**
   @throws IOException if an IO function fails
   */
   public Pco2Coards(String mooring, String infile, String calfile,
      String outfile) throws IOException
   {
      // Wraps the three paths in File objects and delegates, so the conversion runs from this
      // constructor as well.
      this(mooring, new File(infile), new File(calfile), new File(outfile));
   }

   /**
   @throws IOException if an IO function fails
   */
   public Pco2Coards(String mooring, File infile, File calfile, File outfile)
      throws IOException
   {
      this.mooring = mooring;
      this.infile = new OasisPco2Reader(infile);
      this.calfile = calfile;
      this.outfile = outfile;
      // The reader is opened before any output is defined, and the library's InvalidRangeException
      // is wrapped so callers only need to handle IOException.
      try { makeNetcdf(); } catch (ucar.ma2.InvalidRangeException e) { throw new IOException(e); }
   }

   /**
   @param args command line arguments
   */
   public static void main(String[] args) {
      // Any count other than exactly four prints the usage and exits with status 0, so a calling
      // script sees success even though nothing was written.
      if (args.length != 4) {
         System.out.println("\nUsage: org.pritador.oasis.Pco2Coatds " +
            "<mooring> <input file> <properties file>  <output file>\n");
         System.out.println("\nInputs: <mooring>         = mooring id (ex. M1 or M2)");
         System.out.println("        <input file>      = pCO2 data " +
            "file (ex. /oasis/m1/data/pco2)");
         System.out.println("        <properties file> = mooring " +
            "properties file (ex. /oasis/cfg/mooring.properties)");
         System.out.println("        <output file>     = name of the " +
            "Coards netcdf file to create");

         System.exit(0);
      }

      try {
         // The instance is discarded; constructing it writes the output file.
         new Pco2Coards(args[0], args[1], args[2], args[3]);
      }
      catch (IOException e) {
         // IOExceptions, including wrapped InvalidRangeExceptions, end with status 1; unchecked
         // exceptions such as a NumberFormatException from a bad property value are not caught
         // here.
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
      // creationDate and lastModified both take the current time because each run builds the file
      // from scratch.
      ncfile.addGlobalAttribute("creationDate",
                                   new java.util.Date().toString());
      ncfile.addGlobalAttribute("lastModified",
                                   new java.util.Date().toString());
      ncfile.addGlobalAttribute("mooring",
                                   mooring.toUpperCase());
      ncfile.addGlobalAttribute("description",
                                   "pCO2 data");
      // Stored as a one-element numeric array attribute rather than a string.
      ncfile.addGlobalAttribute("waterdepth",
                                   ArrayAbstract.factory(depth));
      ncfile.addGlobalAttribute("keywords",
                                   "pCO2, mooring");
      ncfile.addGlobalAttribute("instrumentType",
                                   "pCO2 Can");

      
      // Create dimensions
      Dimension latDim = ncfile.addDimension("latitude", 1);
      Dimension lonDim = ncfile.addDimension("longitude",1);

      // =====================================================================
      // Create variables
      // =====================================================================
      ncfile.addVariable("latitude",  float.class, new Dimension[] { latDim });
      ncfile.addVariableAttribute("latitude","long_name","Latitude");
      ncfile.addVariableAttribute("latitude","units", "degrees_north (+N/-S)");

      ncfile.addVariable("longitude", float.class, new Dimension[] { lonDim });
      ncfile.addVariableAttribute("longitude","long_name","Longitude");
      ncfile.addVariableAttribute("longitude","units", "degrees_east (+E/-W)");


      // Create raw data variables
      for (int i=0; i<TYPES.length; i++) {

         // Get time array
         double[] time = null;
         try {
            // getTime throwing IllegalArgumentException marks a type the reader has no data for;
            // it is skipped here and again in the write pass, so no variable is declared for it.
            time = infile.getTime(TYPES[i]);
         } catch (IllegalArgumentException e) {
            continue;
         }
         org.pritador.util.MathUtil.uniqueSort(time);

         // Create time dimension and variable
         String timeName = "time";
         // Every type adds a dimension and a variable under the same name "time", so TYPES must
         // keep a single entry. Unlike Pco2Netcdf, the dimension is unlimited rather than sized by
         // the unique sample count.
         Dimension timeDim = ncfile.addUnlimitedDimension(timeName);
         Dimension[] dim3 = new Dimension[] { timeDim, latDim, lonDim };
         System.out.println("Adding: " + timeName);
         ncfile.addVariable(timeName, double.class, new Dimension[] {timeDim});
         ncfile.addVariableAttribute(timeName,"long_name", 
                                        "time GMT" + POSTFIX[i]);
         ncfile.addVariableAttribute(timeName,"units", 
                                     "seconds since 01 Jan 1970 00:00:00 GMT");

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
         for (int j=0; j<OasisPco2Reader.COLUMNS.length; j++) {
            // The declared name is the column, an underscore and the lower-cased type letter, so a
            // column abc with type d becomes abc_d; the write pass lower-cases its name before
            // writing so it finds this variable.
            String varName = OasisPco2Reader.COLUMNS[j]+"_"+TYPES[i].toLowerCase();
            System.out.println("Adding: "+varName);
            ncfile.addVariable(varName, float.class, dim3);
            ncfile.addVariableAttribute(varName,"long_name",
                                           OasisPco2Reader.LONG_NAME[j]+POSTFIX[i]);
            ncfile.addVariableAttribute(varName,"units", OasisPco2Reader.UNITS[j]);
            // Both _FillValue and missing_value are NaN, so readers treat NaN samples as missing.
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
            // order holds the indexes that sort the raw times and is reused to reorder every
            // column of this type, so each value stays paired with its time.
            int[] order = MathUtil.uniqueSort(timeRaw);
            double[] timeSorted = org.pritador.util.MathUtil.orderVector(timeRaw, order);

            // Write time dimension in seconds
            double[] timeSec = new double[timeSorted.length];
            for (int j=0; j < timeSorted.length; j++) {
               // Times are divided by 1000 to match the seconds-since-1970 units attribute; for
               // example 1200000000000 becomes 1200000000.0.
               timeSec[j] = timeSorted[j]/1000d;
            }
            String timeName = "time";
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
					// Calibration values are reordered with orderCal so each stays paired with its
					// time_c entry, while pco2DataSorted above uses the D order to line up with
					// timeSorted.
					double[] calDataSorted =
						MathUtil.orderVector(infile.get("pco2_c"), orderCal);

					// Caclulate corrected pco2
               double[] calDataInterp = MathUtil.interpLinear(
                  timeCalSorted, calDataSorted, timeSorted);

               // The calibrated value is pco2_d minus the calibration pCO2 interpolated to that D
               // time; for example 400.0 with an interpolated calibration of 12.5 gives 387.5, and
               // both results are shaped n by 1 by 1 for time, latitude and longitude.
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
          
            // Raw data variables
            for (int j=0; j<OasisPco2Reader.COLUMNS.length; j++) {
               // The reader lookup uses the type letter as it appears in TYPES, and only the
               // netCDF write lower-cases the name.
               String varName = OasisPco2Reader.COLUMNS[j]+"_"+TYPES[i];
               System.out.println("Writing: " + varName);
               double[] dataSorted = 
                  org.pritador.util.MathUtil.orderVector(infile.get(varName), order);
               // Values are narrowed from double to float because the variables were declared
               // float.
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
    * Sample type letters that drive the time and column names; with one entry, only D data is
    * converted.
    */
   private static final String[] TYPES =
      new String[] { "d" };

   /**
    * Appended to long_name attributes for the matching type; it is empty for D, so D names stay
    * unchanged.
    */
   private static final String[] POSTFIX =
      new String[] { "" };

   private static final String[] PREFIX =
      new String[] { "" };
}
