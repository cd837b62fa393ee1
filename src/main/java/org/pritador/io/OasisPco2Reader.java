package org.pritador.io;

import java.io.File;
import java.io.IOException;

import org.pritador.oasis.Pco2FileFormat;
import org.pritador.oasis.Pco2Reader;

/**
 * Reads an OASIS pCO2 file in the current layout: a Pco2Reader with format 1.
 */
public class OasisPco2Reader extends Pco2Reader {
    
    /** The column names of format 1. */
    public static final String[] COLUMNS = new Pco2FileFormat(1).getColumnNames();
    
    /** The long names of format 1, in step with COLUMNS. */
    public static final String[] LONG_NAME = new Pco2FileFormat(1).getLongName();
    
    /** The units of format 1, in step with COLUMNS. */
    public static final String[] UNITS = new Pco2FileFormat(1).getUnits();
    
    public OasisPco2Reader(File file) throws IOException {
        super(file, 1);
    }
    
    public OasisPco2Reader(String file) throws IOException {
        super(file, 1);
    }
}
