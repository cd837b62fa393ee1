/*
 * Parses each "*D" line of a text file into an HSDPacket and writes one tab-separated line per
 * packet to a Writer: the time, then a calibrated value for each channel with a nonzero gain,
 * using coefficients from a Properties object. The constructor runs the whole parse before it
 * returns. The Writer is neither flushed nor closed here.
 */
package org.pritador.oasis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.Properties;

import org.pritador.hobilabs.HSDPacket;
import org.pritador.hobilabs.HSDParser;

public class OasisHS2Parser {

    public OasisHS2Parser(File inFile_, Writer out_, Properties cal_) {
        inFile = inFile_;
        out = out_;
        cal = cal_;
        nf.setMaximumFractionDigits(8);
        nf.setMinimumFractionDigits(8);
        nf.setMinimumIntegerDigits(1);

        parse();
    }

    private void parse() {
        try {
            BufferedReader in = new BufferedReader(new FileReader(inFile));
            try {
                String s;
                while ((s = in.readLine()) != null) {
                    // Other lines are skipped. NumberFormatException is caught before its
                    // superclass IllegalArgumentException, so a bad number prints a stack trace
                    // while any other rejected string prints "Invalid string"; either way the next
                    // line is still read.
                    if (s.startsWith("*D")) {
                        try {
                            HSDPacket p = HSDParser.parse(s);
                            calibrate(p);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            System.out.println("Invalid string");
                        }
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void calibrate(HSDPacket p) throws IOException {
        // Process each gain
        boolean newLine = true;
        for (int i = 0; i < HSDPacket.CHANNELS; i++) {
            // Channels with gain 0 get no column, so columns match channel numbers only when every
            // channel has a nonzero gain.
            if (p.getGain(i) != 0) {
                // channel # begins with 1 in the calibration property file.
                int j = i + 1;

                // Constants
                double T = (p.getTemperature() / 5. - 10.);
                double Tc = 0;
                // If ChannelN.TempCoeff is missing or not a number, Tc stays 0 and the channel
                // number is printed; every other property read below must be present and numeric.
                try {
                    Tc = Double.parseDouble(cal.getProperty("Channel" + j
                            + ".TempCoeff"));
                } catch (Exception e) {
                    System.out.println(j);
                }
                double Tn = Double.parseDouble(cal.getProperty("TempNom"));
                double mu = Double.parseDouble(cal.getProperty("Channel" + j
                        + ".Mu"));
                double beta = Double.parseDouble(cal.getProperty("Channel" + j
                        + ".Beta2Bb"));
                double gain = Double.parseDouble(cal.getProperty("Channel" + j
                        + ".Gain" + p.getGain(i)));
                double Rn = Double.parseDouble(cal.getProperty("Channel" + j
                        + ".RNominal"));

                // For example, temperature 150 gives T = 20, and with Tc = 0.01 and Tn = 20 the
                // factor is 1 - 0.01*20/20 = 0.99; Tc = 0 leaves the factor at 1.
                double bbu = (1 - Tc * T / Tn) * mu * beta * p.getSnorm(i)
                        / (gain * Rn);

                // Scattering calculation
                double B = Double.parseDouble(cal
                        .getProperty("Channel" + j + ".Bb2c"));
                double c = bbu * B;
                double sigma1 = Double.parseDouble(cal.getProperty("Channel"
                        + j + ".Sigma1"));
                double sigma2 = Double.parseDouble(cal.getProperty("Channel"
                        + j + ".Sigma2"));
                double sigma3 = Double.parseDouble(cal.getProperty("Channel"
                        + j + ".Sigma3"));
                // With c = 0.5, Sigma1 = 1, Sigma2 = 0.1 and Sigma3 = 0.2, sigmaC is 1 + 0.05 +
                // 0.05 = 1.1.
                double sigmaC = sigma1 + sigma2 * c + sigma3 * Math.pow(c, 2);
                double bb = bbu * sigmaC;

                // write the time out
                if (newLine) {
                    // The time is written only before the first channel with a nonzero gain; a
                    // packet with no such channel yields an empty line.
                    out.write(p.getTime() / 1000 + "");
                    newLine = false;
                }
                out.write("\t" + nf.format(bb));
            }
        }// for each
        out.write("\n");
    }

    private File inFile;
    private Writer out;
    private Properties cal;
    /**
     * Default-locale number format, set in the constructor to exactly eight decimals, so 0.0012 is
     * written as 0.00120000.
     */
    private NumberFormat nf = NumberFormat.getNumberInstance();
}
