/*
 * Builds a NetCDF file from an OASIS pCO2 reader. The mooring position comes from a properties
 * file. Each sample type ("d", "i", "c") that the reader has gets its own time dimension and float
 * columns shaped time by latitude by longitude. makeNetcdf makes two passes over the same types:
 * the first defines dimensions, variables and attributes, and after create() the second writes the
 * data. Both passes must skip the same types in the same order. The constructor performs the whole
 * conversion.
 */
package org.pritador.oasis;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import org.pritador.io.OasisPco2Reader;
import org.pritador.util.MathUtil;

import ucar.ma2.ArrayAbstract;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;

/**
 * Converts an OASIS pCO2 data file into a NetCDF file.
 */
public class OasisPco2Netcdf {
    
    public OasisPco2Netcdf(String mooring, String infile, String calfile, String outfile) throws IOException {
        this(mooring, new File(infile),
            new File(calfile), new File(outfile));
    }
    
    public OasisPco2Netcdf(String mooring, File infile, File calfile, File outfile) throws IOException {
        this.mooring = mooring;
        this.infile = new OasisPco2Reader(infile);
        this.calfile = calfile;
        this.outfile = outfile;
        // A ucar InvalidRangeException from the conversion is rethrown wrapped in an IOException,
        // so callers see only IOException.
        try { makeNetcdf(); } catch (ucar.ma2.InvalidRangeException e) { throw new IOException(e); }
    }

    public static void main(String[] args) {
        if (args.length != 4) {
            System.out.println("\nUsage: org.pritador.oasis.OasisPco2Netcdf " +
                    "<mooring> <input file> <properties file>" +
                    "  <output file>");
            // A wrong argument count prints the usage and exits with status 0; an IOException
            // during conversion is printed and exits with status 1.
            System.exit(0);
        }
        try {
            new OasisPco2Netcdf(args[0], args[1], args[2], 
                    args[3]);
        } catch (IOException e) {
            System.out.println(" Error: "+e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

    private void makeNetcdf() throws IOException, ucar.ma2.InvalidRangeException {
        //extract lat, lon, depth
        //get properties
        Properties mooringProperties = new Properties();
        BufferedInputStream mooringPropertiesStream = new BufferedInputStream(
            new FileInputStream(calfile));
        mooringProperties.load(mooringPropertiesStream);
        mooringPropertiesStream.close();
        
        // A missing latitude, longitude or waterdepth key for this mooring falls back to -999; a
        // value that is present but not numeric throws NumberFormatException.
        float[] lat = new float[]{Float.parseFloat(
                mooringProperties.getProperty(mooring+".latitude", "-999"))};
        float[] lon = new float[]{Float.parseFloat(
                mooringProperties.getProperty(mooring+".longitude", "-999"))};
        float[] depth = new float[]{Float.parseFloat(
                mooringProperties.getProperty(mooring+".waterdepth", "-999"))};
        
        //create netcdf
        NetcdfFileWriteable ncfile = new NetcdfFileWriteable();
        // The canonical path is used as the output name, so a relative outfile is resolved against
        // the working directory.
        ncfile.setName(outfile.getCanonicalPath());

        //set attributes
        ncfile.addGlobalAttribute("conventions", "MBARI/timeSeries/mooring/pco2");
        ncfile.addGlobalAttribute("creationDate", new Date().toString());
        ncfile.addGlobalAttribute("lastModified", new Date().toString());
        ncfile.addGlobalAttribute("mooring", mooring.toUpperCase());
        ncfile.addGlobalAttribute("description", "pCO2 data");
        ncfile.addGlobalAttribute("waterdepth", ucar.ma2.ArrayAbstract.factory(depth));
        ncfile.addGlobalAttribute("keywords","pCO2, mooring");
        ncfile.addGlobalAttribute("instrumentType", "pCO2 Can");
        
        //add dimensions and spatial/temporal co-ord info
        Dimension latDim = ncfile.addDimension("latitude", 1);
        Dimension lonDim = ncfile.addDimension("longitude", 1);
        
        ncfile.addVariable("latitude", float.class, new Dimension[]{latDim});
        ncfile.addVariableAttribute("latitude", "long_name", "Latitude");
        ncfile.addVariableAttribute("latitude", "units", "degrees_north (+N/-S)");

        ncfile.addVariable("longitude", float.class, new Dimension[]{lonDim});
        ncfile.addVariableAttribute("longitude", "long_name", "Longitude");
        ncfile.addVariableAttribute("longitude", "units", "degrees_east (+E/-W)");
        
        //add variables
        for (int i = 0; i < TYPES.length; i++) {
            double[] time;
            // The reader signals a type it lacks with IllegalArgumentException; that type then
            // gets no time dimension or columns, and the write pass skips it the same way.
            try { time = infile.getTime(TYPES[i]);
            } catch(IllegalArgumentException e){
                continue;
            }
            //create unique time dimension
            //sort in same order as data
            int[] order = MathUtil.uniqueSort(time);
            String timeName = "time_"+TYPES[i].toLowerCase();
            Dimension timeDim = 
                ncfile.addDimension(timeName, order.length);
            Dimension[] dim3 = new Dimension[]{timeDim, latDim, lonDim};
            
            System.out.println("Adding: "+timeName);
            ncfile.addVariable(timeName, double.class,
                new Dimension[]{timeDim});
            ncfile.addVariableAttribute(timeName, "long_name", "time GMT"+POSTFIX[i]);
            ncfile.addVariableAttribute(timeName, "units", "seconds since 01 Jan 1970 00:00:00 GMT");
            
            //add pCO2 columns if this is the 'd' type
            if (TYPES[i].equalsIgnoreCase("d")) {
                String varName = "pco2";
                System.out.println("Adding: "+varName);
                ncfile.addVariable(varName, 
                        float.class, dim3);
                ncfile.addVariableAttribute(varName, "long_name",
                    "calibrated pCO2");
                ncfile.addVariableAttribute(varName, "units",
                    "parts per million");
                // NaN is both the fill value and the missing value for every float variable.
                ncfile.addVariableAttribute(varName, "_FillValue", new Float(Float.NaN));
                ncfile.addVariableAttribute(varName, "missing_value", new Float(Float.NaN));
                varName = "int_"+varName+"_c";
                System.out.println("Adding: "+varName);
                ncfile.addVariable(varName, 
                        float.class, dim3);
                ncfile.addVariableAttribute(varName, "long_name",
                    "pCO2 of calibration samples interpolated to raw sample times");
                ncfile.addVariableAttribute(varName, "units",
                    "parts per million");
                ncfile.addVariableAttribute(varName, "_FillValue", new Float(Float.NaN));
                ncfile.addVariableAttribute(varName, "missing_value", new Float(Float.NaN));
            }
            // Each reader column gets one variable per type, named column_type, so a column "x"
            // under type "i" becomes x_i, and its long name is suffixed from POSTFIX.
            for (int j = 0; j < OasisPco2Reader.COLUMNS.length; j++) {
                String varName = OasisPco2Reader.COLUMNS[j]+"_"+TYPES[i].toLowerCase();
                System.out.println("Adding: "+varName);
                ncfile.addVariable(varName, 
                        float.class, dim3);
                ncfile.addVariableAttribute(varName, "long_name", OasisPco2Reader.LONG_NAME[j]+POSTFIX[i]);
                ncfile.addVariableAttribute(varName, "units",
                    OasisPco2Reader.UNITS[j]);
                ncfile.addVariableAttribute(varName, "_FillValue", new Float(Float.NaN));
                ncfile.addVariableAttribute(varName, "missing_value", new Float(Float.NaN));
            }
        }//time columns
        
        //create file
        ncfile.create();
        // Writes are allowed only after create() above has fixed the definitions; the finally
        // block closes the file even if a write fails.
        try {
            //write coords
            ncfile.write("latitude", ucar.ma2.ArrayAbstract.factory(lat));
            ncfile.write("longitude", ucar.ma2.ArrayAbstract.factory(lon));
            //add columns
            for (int i = 0; i < TYPES.length; i++) {
                double[] timeRaw;
                try { timeRaw = infile.getTime(TYPES[i]);
                } catch(IllegalArgumentException e){
                    continue;
                }
                //sort time and in same order as data
                int[] order = MathUtil.uniqueSort(timeRaw);
                double[] timeSorted = MathUtil.orderVector(timeRaw, order); 

                //convert millisecs to seconds
                double[] timeSec = new double[timeSorted.length];
                // Dividing by 1000 matches the units attribute; 1500000000000 becomes
                // 1500000000.0.
                for (int j = 0; j < timeSorted.length; j++) timeSec[j] = timeSorted[j]/1000.0;
                String timeName = "time_"+TYPES[i].toLowerCase();
                System.out.println("Writing: "+timeName);
                ncfile.write(timeName, ucar.ma2.ArrayAbstract.factory(timeSec));
            
                //add pCO2 columns if this is the 'd' type
                if (TYPES[i].equalsIgnoreCase("d")) {
                    //extract calibration column
                    double[] timeCal = infile.get("time_c");
                    //sort and interpolate
                    int[] orderCal = MathUtil.uniqueSort(timeCal);
                    double[] timeCalSorted = MathUtil.orderVector(timeCal, orderCal);
                    // The "d" pCO2 values are reordered by the "d" time order and the calibration
                    // values by their own order, so each lines up with its sorted times.
                    double[] pco2DataSorted = MathUtil.orderVector(infile.get("pco2_d"), order);
                    double[] calDataSorted = MathUtil.orderVector(infile.get("pco2_c"), orderCal);
                    // The interpolation is linear onto the sorted "d" times: calibration 10 at t=0
                    // and 20 at t=100 gives 15 at t=50.
                    double[] calDataInterp = MathUtil.interpLinear(timeCalSorted, calDataSorted, timeSorted);
                    //write output columns
                    float[][][] pco2 = new float[timeSec.length][1][1];
                    float[][][] calI = new float[timeSec.length][1][1];
                    for (int k = 0; k < timeSec.length; k++) {
                        //copy and subtract
                        calI[k][0][0] = (float)calDataInterp[k];
                        // Continuing the example, a raw value of 400 at t=50 is stored as pco2
                        // 385, while int_pco2_c holds 15.
                        pco2[k][0][0] = (float)(pco2DataSorted[k] - calDataInterp[k]);
                    }
                    ncfile.write("pco2", ucar.ma2.ArrayAbstract.factory(pco2));
                    ncfile.write("int_pco2_c", ucar.ma2.ArrayAbstract.factory(calI));
                }
                for (int j = 0; j < OasisPco2Reader.COLUMNS.length; j++) {
                    // The reader is queried with the type as listed in TYPES, while the written
                    // name is lowercased; every entry of TYPES is already lowercase, so this
                    // matches the name defined in the first pass.
                    String varName = OasisPco2Reader.COLUMNS[j]+"_"+TYPES[i];
                    System.out.println("Writing: "+varName);
                    //sort so the are in the same order as the time index
                    double[] dataSorted = MathUtil.orderVector(infile.get(varName), order); 
                    //write
                    float[][][] data = new float[order.length][1][1];
                    for (int k = 0; k < order.length; k++) {
                        data[k][0][0] = (float)dataSorted[k];
                    }
                    ncfile.write(varName.toLowerCase(), ucar.ma2.ArrayAbstract.factory(data));
                }
            }//times
        } finally {
            ncfile.close();
        }
    }
    
    /**
     * Sample types in processing order; POSTFIX gives each type's long-name suffix at the same
     * index.
     */
    private static final String[] TYPES = new String[]{ "d", "i", "c" };
    private static final String[] POSTFIX = new String[]{ "", 
        " of intermediate pressure samples", 
        " of calibration samples" };
    private static final String[] PREFIX = new String[]{ "", 
        "Intermediate pressure ", 
        "Calibration" };
    
    /**
     * Reader for the input file, built in the constructor and queried for times and columns in
     * both passes.
     */
    private OasisPco2Reader infile;
    private File calfile, outfile;
    private String mooring;
}
