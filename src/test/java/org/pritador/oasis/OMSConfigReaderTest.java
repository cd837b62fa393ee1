/*
 * Tests how OMSConfigReader chooses a sensor configuration from the mooring file that
 * OMSTestInput.mooring writes, and what it reads from that configuration. Days 2003100 to 2003200
 * fall in the dated entry. Other days, and the constructor given no day, fall back to the default
 * Es412 entry. The last test checks that a broken include and a missing specprr line both make the
 * constructor throw.
 */
package org.pritador.oasis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.UncheckedIOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sensor configuration OMSConfigReader picks from a mooring configuration and reads.
 */
public class OMSConfigReaderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Joins the names with a space after each. Trim drops the last space, so one sensor gives just
	 * its name and an empty array gives "".
	 */
	private static String names(OMSSensor[] s)
	{
		String n = "";
		for (int i = 0; i < s.length; i++)
			n += s[i].getName() + " ";
		return n.trim();
	}

	@Test
	public void dayInADatedRangeSelectsItsEntryElseTheDefault() throws Exception
	{
		java.io.File cfg = OMSTestInput.mooring(tmp.getRoot(), "");
		// Both ends of the range are in it.
		assertEquals("Ed412 Ed490 Lu443 Lu490", names(new OMSConfigReader(cfg, 2003100).getConfiguration()));
		assertEquals("Ed412 Ed490 Lu443 Lu490", names(new OMSConfigReader(cfg, 2003200).getConfiguration()));
		// The day just past the end of the range already gets the default entry.
		assertEquals("Es412", names(new OMSConfigReader(cfg, 2003201).getConfiguration()));
		assertEquals("Es412", names(new OMSConfigReader(cfg).getConfiguration()));
	}

	@Test
	public void readsIncludesAndDropsLogicals() throws Exception
	{
		OMSConfigReader cr = new OMSConfigReader(OMSTestInput.mooring(tmp.getRoot(), ""), 2003123);
		// The complete configuration keeps the Spare logical in file order, and lists the included
		// bank 2 sensors after bank 1.
		assertEquals("Ed412 Spare Ed490 Lu443 Lu490", names(cr.getCompleteConfiguration()));
		assertEquals(3, cr.countBanks());
		assertEquals(4, cr.countChannels());
		assertEquals(15, cr.getConfiguration(3).getChannel());
	}

	@Test
	public void missingIncludeOrSpecprrLineIsReported() throws Exception
	{
		// The include names /omstest/missing.cfg, a file no test writes, so reading noinclude.cfg
		// fails on that line.
		OMSTestInput.write(new File("/hosts/fileserver/omstest/noinclude.cfg"),
			"0 1\n1 1 1 Es412 0 1 0 0 100 uW\n/omstest/missing.cfg\n");
		// The first list reaches the broken include through specprr. The second has only a site
		// line and no specprr entry at all.
		String[] lists = {"specprr 1 /omstest/noinclude.cfg\n", "#! site M1 north\n"};
		for (int i = 0; i < lists.length; i++) {
			try {
				new OMSConfigReader(OMSTestInput.write(new File(tmp.getRoot(), "m1.cfg"), lists[i]));
				fail(lists[i]);
			}
			catch (UncheckedIOException e) {
			}
		}
	}
}
