package org.pritador.oasis;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.pritador.io.FlatFileReader;
import org.pritador.util.DateConverter;

import ucar.netcdf.NetcdfFile;
import ucar.netcdf.Variable;

/* Appends data to an existing netcdf file. */
public class OMSNetcdfAppender
 {
  // Constructors
  public OMSNetcdfAppender(String cfgfile, String filename, String ncfile) throws IOException
   {
    this.file = filename;
    // The netcdf file must already exist with a "time" variable and the sensor variables.
    this.nc = new NetcdfFile(ncfile,false);
    this.cfg = cfgfile;
    try
     {this.process();}
    finally
     {nc.close();}
   }

  public static void main(String [] args)
   {
    // Exactly three arguments are required.
    if (args.length != 3) 
    {
        System.out.println();
        System.out.println("Usage: org.pritador.netcdf.OMSNetcdfAppender configfile datafile ncfile clobber");
        System.out.println();
        System.out.println("Inputs: configfile = name of the mooring configuration file");
        System.out.println("        datafile   = name of specprr data file");
        System.out.println("        ncfile     = name of netcdf file to be created");
        System.out.println();
   } else if(args.length == 3) {
    try
     {
        File nc = new File(args[2]);
      // This only appends; a missing netcdf file is reported and nothing is created.
      if (nc.exists()) 
      { // WE APPEND
         new OMSNetcdfAppender(args[0],args[1], args[2]);
      } else {
        System.out.println(args[2] + " does not exist. Program aborted");
        System.exit(1);
      }
    }
    catch (IOException e)
      {
         System.out.println("Unable to read or create one of the input files");
         System.exit(1);

      }
   }
  }

  // #################################
  // P R I V A T E   M E T H O D S

  private void process() throws IOException
  {
    Date fileDate = OMSUtil.getDateFromName(file);
    // This baseline is used when the file has no records or the last time is not positive.
    Date lastNcDate = new Date(DateConverter.serialDaysToUtc(1));

   // Read time values from netcdf file object
   Variable timeV = nc.get("time");

   // Find last time value in the array for the last time
   int[] extent  = timeV.getLengths();
   int n = extent[0];
   int[] lastRec = new int[1];
   lastRec[0] = n-1;
   // The cast binds before the multiply, so fractional seconds are dropped: 1.5e9 s becomes 1.5e12
   // ms.
   if(n>0 && timeV.getDouble(lastRec) > 0)
    {lastNcDate = new Date((long) timeV.getDouble(lastRec)*1000);
    }

   // Only the date taken from the file name is compared with the last record. Rows are not checked
   // one by one, so an older file adds nothing.
   if (fileDate.after(lastNcDate))
    {
    // This file has data we have not seen yet,so get it.

    this.msg("Reading :" + file);
    FlatFileReader ffr = new FlatFileReader(file);
    ffr.readFile();
    data = ffr.getData();

     // Convert the day of year column of data into time
     int year = OMSUtil.getYear(file);
     this.time = new double[ffr.countRows()];
     for (int j=0; j<ffr.countRows(); j++)
      {
        // Column 0 is day of year, converted to seconds since the epoch; dividing the double keeps
        // milliseconds as a fraction.
        this.time[j] = (double) (DateConverter.doyToDate(this.data[j][0], year)).getTime()/1000;
      }

     // The data file name is parsed as a number to pick the dated specprr entry, so a non-numeric
     // name throws NumberFormatException.
     OMSConfigReader cr = new OMSConfigReader(cfg,(Double.parseDouble(new File(file).getName())));
     
     // Add new data to the file
     for (int r=0; r<ffr.countRows(); r++) {

      // The current time length is the index of the next record. Writing there grows the unlimited
      // dimension, so the length is read again for every row.
      int[] ti = timeV.getLengths();
      timeV.setDouble(ti, this.time[r]);

      // Column c+1 holds the c-th valid sensor, so data columns must follow the validSensor order.
      for (int c=0; c<cr.countChannels(); c++)
       {
        OMSSensor s = cr.getConfiguration(c);
        String varName = OMSUtil.getUniqueName(s);

        // Make sure the variable we are loading exists in the netcdf file
        Variable v = nc.get(varName);
        // Sensors with no matching variable are skipped, but their column is still counted.
        if (v != null) {
         v.setFloat(ti, (float) data[r][c+1]);
        }


       } // for variables
      } // for rows
    } // if
  }  // end process


 private void msg(String s)
   {
    if (DEBUG)
     {System.out.println("OMSNetcdfAppender: " + s);}
   }

 // #################################
 // P R I V A T E   V A R I A B L E S

 boolean DEBUG = true;
 String file;
 String cfg;
 NetcdfFile nc;
 double[] time;
 double[][] data;

} // OMSNetcdfAppender
