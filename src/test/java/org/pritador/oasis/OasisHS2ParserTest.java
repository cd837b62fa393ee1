/*
 * Tests OasisHS2Parser, which parses and calibrates raw packets while it is being constructed. It
 * writes one tab-separated row of time and channel values to the given writer for each usable *D
 * line. Of the four *D lines, only the first and the last come out: the short line and the line
 * with "5x0" are skipped.
 */
package org.pritador.oasis;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OasisHS2ParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Rows worked by hand from the formula in OasisHS2Parser.calibrate; bad lines are skipped. */
	@Test
	public void calibratesPackets() throws Exception {
		String zeros = " 0 0 0 0 0 0 0 0 0 0 0 0";
		File raw = tmp.newFile("hs2.raw");
		Files.write(raw.toPath(), ("header\n"
				+ "*D 1000000000 200 1 50 2 400" + zeros + "\n"
				+ "*D 1000000120 150 1 50\n"
				+ "*D 1000000180 150 1 5x0 0 0" + zeros + "\n"
				+ "*D 1000000060 150 2 300 0 0" + zeros + "\n").getBytes());
		Properties cal = new Properties();
		cal.setProperty("TempNom", "20");
		for (int j = 1; j <= 2; j++) {
			String[] kv = { "TempCoeff", "0.01", "Mu", "2", "Beta2Bb", "0.5", "Gain1", "1",
					"Gain2", "10", "RNominal", "100", "Bb2c", "2", "Sigma1", "1", "Sigma2", "0.1",
					"Sigma3", "0.01" };
			// Every channel gets the same set of ChannelN.key properties, so both channels start
			// with identical calibrations.
			for (int k = 0; k < kv.length; k += 2)
				cal.setProperty("Channel" + j + "." + kv[k], kv[k + 1]);
		}
		// Set after the loop, so only channel 2's Mu changes and its value is no longer the same
		// as channel 1's.
		cal.setProperty("Channel2.Mu", "1");
		StringWriter out = new StringWriter();
		// There is no separate parse call; out holds the rows as soon as the constructor returns.
		new OasisHS2Parser(raw, out, cal);
		assertEquals("1000000000\t0.54578961\t0.20506761\n1000000060\t0.31568972\n",
				out.toString());
	}
}
