package org.pritador.oasis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HRDataCleanerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheWholeRecordsOfEachSerialToItsOwnFile() throws Exception
	{
		String[] bins = HRTestInput.bins(tmp.getRoot());
		assertEquals(2, new File(tmp.getRoot(), "bin").list().length);
		assertArrayEquals(HRTestInput.bytes(String.join("", HRTestInput.B)), Files.readAllBytes(new File(bins[0]).toPath()));
		assertArrayEquals(HRTestInput.bytes(String.join("", HRTestInput.A)), Files.readAllBytes(new File(bins[1]).toPath()));
	}

	@Test
	public void refusesADestinationThatIsNoDirectory() throws Exception
	{
		File dump = HRTestInput.dump(tmp.getRoot());
		try {
			new HRDataCleaner(dump, dump, "hr1").seperate();
			fail();
		}
		catch (IOException e) {
			assertTrue(e.getMessage().endsWith("is not a directory"));
		}
	}
}
