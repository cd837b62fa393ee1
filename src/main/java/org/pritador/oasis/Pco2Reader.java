/*
 * Loads a whitespace-separated text file once, at construction, into named numeric series that
 * callers fetch as double arrays. Every constructor ends in the File-and-format one, which calls
 * read(). read() skips lines starting with # or %, and keeps only rows whose token count lies
 * within the format's column range. Each kept row goes to a type key and adds one time value plus
 * one value per format column. Series are stored in a map under keys like "time_d" or
 * "<column>_<type>", which get() turns into arrays.
 */
package org.pritador.oasis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

import org.pritador.io.OasisPco2Reader;
import org.pritador.util.StringUtil;
import org.pritador.util.TimeUtil;

/**
 * A generic class for reading Pco2 files.
 */
public class Pco2Reader {
    
    private File file;
    /**
     * Maps a series key to its values in row order; read() builds it, so it is never null once a
     * constructor returns.
     */
    private HashMap<String, ArrayList<Double>> dataMap;
    private String type;
    private Pco2FileFormat format;
    
    /**
     * Without an explicit format, format number 1 is used.
     */
    public Pco2Reader(File file) throws IOException {
        this(file, new Pco2FileFormat(1));
    }

    public Pco2Reader(String file) throws IOException {
        this(new File(file), new Pco2FileFormat(1));
    }
    
    public Pco2Reader(File file, int format)throws IOException {
        this(file, new Pco2FileFormat(format));
    }
    
    public Pco2Reader(String file, int format)throws IOException {
        this(new File(file), format);
    }
    
    /**
     * Reads the whole file here, so a missing or unreadable file makes construction fail with
     * IOException.
     */
    public Pco2Reader(File file, Pco2FileFormat format)throws IOException {
        this.file = file;
        this.format = format;
        read();
    }
    
    public Pco2Reader(String file, Pco2FileFormat format)throws IOException {
        this(new File(file), format);
    }
    
    /**
     * Returns the values stored under the given key (case-insensitive).
     *
     * @param key the name of the data series
     * @return the values of the series
     * @throws IllegalArgumentException if no series exists for the key
     */
    public double[] get(String key)
    throws IllegalArgumentException {
                // Lookup is case-insensitive only because keys are built with a lowercased type; a
                // key whose column part has capitals would still not match.
                key = key.toLowerCase();
        if (!dataMap.containsKey(key)) {
            throw new IllegalArgumentException("The specified type was not found");
        }
        
        // Unboxes each Double in order; NaN entries from unparsable fields are kept as NaN.
        ArrayList list = dataMap.get(key);
        Object[] values = list.toArray();
        double[] data = new double[values.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = ((Double)values[i]).doubleValue();
        }
        return data;
    }

    /**
     * Type "d" is the group that read() uses for every key longer than one character.
     */
    public double[] getTime()throws IllegalArgumentException {
        String key = "time_d";
        return get(key);
    }
    
    public double[] getTime(String type)throws IllegalArgumentException {
        String key = "time_" + type;
        return get(key);
    }
    
    public double[] getPco2()throws IllegalArgumentException {
        String key = "pco2_d";
        return get(key);
    }
    
    public double[] getPco2(String type)throws IllegalArgumentException {
        String key = "pco2_" + type;
        return get(key);
    }
        
    /**
     * Returns the map's own key set, holding both the time keys and the column keys.
     */
    public Set getTypes() {
        return dataMap.keySet();
    }
    
    public Pco2FileFormat getFormat() {
        return format;
    }
    
    private void read()
    throws IOException {
        
        String line;
        // The map is replaced on each read, so series never mix files.
        BufferedReader in = new BufferedReader(new FileReader(file));
        dataMap = new HashMap<String, ArrayList<Double>>();
        
        try {
            while((line = in.readLine()) != null) {
                if (line.startsWith("#") || line.startsWith("%")) {
                    continue;
                }
                StringTokenizer st = new StringTokenizer(line);
                int NumOfCol = st.countTokens();
                // Rows with too few or too many tokens are skipped silently, as are blank lines,
                // which have zero tokens.
                if((NumOfCol >= format.getMinNumColumns()) && (NumOfCol <= format.getMaxNumColumns())) {
                    // Keys longer than one character are grouped under "D"
                    String key = StringUtil.getToken(line, format.getMinNumColumns());
                    if (key.length() > 1) {
                        key = "D";
                    }

                    // Create the time entry for this key in the map
                    String keyTime = "time_" + key.toLowerCase();

                    // Created on first sight of a type, so each type's time list and column lists
                    // gain one entry per accepted row and stay the same length.
                    if (!dataMap.containsKey(keyTime)) {
                        dataMap.put(keyTime, new ArrayList<Double>());
                    }

                    // Add time
                    double dayOfYear = new Double(st.nextToken()).doubleValue();
                    // The year is taken from the last token, so a row must end with its year.
                    double year = new Double(StringUtil.getToken(line, NumOfCol)).doubleValue();
                    // Stores the getTime() value of the converted date, not the day of year
                    // itself.
                    Double time = new Double(TimeUtil.dayOfYearToDate(dayOfYear, year).getTime());
                    ArrayList<Double>list = dataMap.get(keyTime);
                    list.add(time);

                    // Add all of the other variables
                    for (int i = 0; i < format.getColumnNames().length; i++) {
                        String[] columns = format.getColumnNames();
                        // For example, a column named "pco2" on a row typed "ab" is filed under
                        // "pco2_d", which getPco2() reads.
                        String tempKey = columns[i] + "_" + key.toLowerCase();
                        if (!dataMap.containsKey(tempKey)) {
                            dataMap.put(tempKey, new ArrayList<Double>());
                        }
                        Double tempVar;
                        // Tokens are consumed in order after the day of year, so column i takes
                        // the (i+2)-th token of the row.
                        try {
                            tempVar = new Double(st.nextToken());
                        }
                        catch (NumberFormatException e) {
                            // A field that is not a number keeps its place as NaN, so the lists
                            // stay aligned.
                            tempVar = new Double(Double.NaN);
                        }
                        
                        list = dataMap.get(tempKey);
                        list.add(tempVar);
                    }
                }
            }
        }
        finally {
            // Closes the file even when parsing throws.
            in.close();
        }
    }
    
    /**
     * Exceptions are printed rather than passed on, so this method never throws.
     */
    public static void test() {
    
        try {
            OasisPco2Reader r = new OasisPco2Reader("g:/m1/data/pco2");
        
            r.getTypes();
        
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println();
        
    
    }


}
