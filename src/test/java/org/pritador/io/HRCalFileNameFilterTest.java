/*
 * Checks HRCalFileNameFilter against names differing from an accepted one in type, serial or
 * suffix; accept ignores its directory, so null is passed.
 */
package org.pritador.io;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HRCalFileNameFilterTest
{
	@Test
	public void acceptsOnlyTheCalFilesOfTheTypeAndSerial()
	{
		HRCalFileNameFilter f = new HRCalFileNameFilter("hr4", "00001234");
		assertTrue(f.accept(null, "hr4.00001234.20030115.cal"));
		assertFalse(f.accept(null, "hr4.00005678.20030115.cal"));
		assertFalse(f.accept(null, "hr3.00001234.20030115.cal"));
		// The serial is one digit longer, so the dot that ends the prefix is missing.
		assertFalse(f.accept(null, "hr4.000012345.20030115.cal"));
		assertFalse(f.accept(null, "hr4.00001234.20030115.cal.bak"));
		assertFalse(f.accept(null, "mooring.properties"));
	}
}
