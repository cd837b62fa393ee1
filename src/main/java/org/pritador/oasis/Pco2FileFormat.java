package org.pritador.oasis;

/**
 * The layouts of the pCO2 files read by Pco2Reader. A data line is the day of year, one value per
 * column, an optional sample letter (I or C; a line without it is a D sample) and the year.
 */
public class Pco2FileFormat {
    
    private String[] columnNames;
    private String[] longName;
    private String[] units;
    
    /**
     * @param code 1 for the current format (pco2, temperature, pressure), 0 for the old one
     * (pco2, temperature)
     * @throws IllegalArgumentException for any other code
     */
    public Pco2FileFormat(int code) {
        switch (code) {
        case 0:
            columnNames = new String[]{ "pco2", "temperature" };
            longName = new String[]{ "pCO2", "Cell temperature" };
            units = new String[]{ "parts per million", "degrees Celsius" };
            break;
        case 1:
            columnNames = new String[]{ "pco2", "temperature", "pressure" };
            longName = new String[]{ "pCO2", "Cell temperature", "Cell pressure" };
            units = new String[]{ "parts per million", "degrees Celsius", "kilopascals" };
            break;
        default:
            throw new IllegalArgumentException("Unknown pCO2 file format: " + code);
        }
    }
    
    /**
     * @return the token count of a D line: day of year, the columns and the year
     */
    public int getMinNumColumns() {
        return columnNames.length + 2;
    }
    
    /**
     * @return the token count of an I or C line: a D line plus the sample letter
     */
    public int getMaxNumColumns() {
        return columnNames.length + 3;
    }
    
    /**
     * @return the names of the value columns, in file order
     */
    public String[] getColumnNames() {
        return columnNames;
    }
    
    /**
     * @return the long name of each column, in step with getColumnNames()
     */
    public String[] getLongName() {
        return longName;
    }
    
    /**
     * @return the units of each column, in step with getColumnNames()
     */
    public String[] getUnits() {
        return units;
    }
}
