/*
 * Checks that HSDParser.parse rejects a line with too few fields, one extra field, or a field that
 * is no number.
 */
package org.pritador.hobilabs;

import static org.junit.Assert.fail;

import org.junit.Test;

public class HSDParserTest {

	/** A wrong field count is an IllegalArgumentException, a bad field a NumberFormatException. */
	@Test
	public void refusesBadLines() {
		String good = "*D 1000000000 200 1 50 2 400 0 0 0 0 0 0 0 0 0 0 0 0";
		String[] bad = { "*D 1000000000 200 1 50", good + " 0", good.replace("400", "4o0") };
		boolean[] numberError = { false, false, true };
		for (int k = 0; k < bad.length; k++) {
			try {
				HSDParser.parse(bad[k]);
				fail(bad[k]);
			} catch (IllegalArgumentException e) {
				// NumberFormatException extends IllegalArgumentException, so one catch takes both
				// and instanceof tells which was thrown.
				if ((e instanceof NumberFormatException) != numberError[k])
					fail(bad[k] + ": " + e);
			}
		}
	}
}
