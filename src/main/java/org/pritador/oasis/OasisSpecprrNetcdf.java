/*
 * Holds a mooring name and input, calibration and output files; the constructors only store them
 * and main does nothing, so no file is read or written.
 */
package org.pritador.oasis;

import java.io.File;
import java.io.IOException;

public class OasisSpecprrNetcdf {
    
    public OasisSpecprrNetcdf(String mooring, String infile, String calfile, String outfile) throws IOException {
        this(mooring, new File(infile),
            new File(calfile), new File(outfile));
    }
    
    public OasisSpecprrNetcdf(String mooring, File infile, File calfile, File outfile) throws IOException {
        this.mooring = mooring;
        this.infile = infile;
        this.calfile = calfile;
        this.outfile = outfile;
    }

    public static void main(String[] args) {
    }

    File infile, calfile, outfile;
    String mooring;
}
