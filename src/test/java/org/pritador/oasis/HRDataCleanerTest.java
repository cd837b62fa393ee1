/*
 * Runs HRDataCleaner.seperate on HRTestInput dumps in a temporary folder and checks the files it
 * writes for each serial. It also checks the exceptions for a bad destination, a missing input and
 * an output that cannot be opened.
 */
package org.pritador.oasis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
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
		// bins[0] must equal the B records joined in order and bins[1] the A records.
		assertArrayEquals(HRTestInput.bytes(String.join("", HRTestInput.B)), Files.readAllBytes(new File(bins[0]).toPath()));
		assertArrayEquals(HRTestInput.bytes(String.join("", HRTestInput.A)), Files.readAllBytes(new File(bins[1]).toPath()));
	}

	@Test
	public void refusesADestinationThatIsNoDirectory() throws Exception
	{
		File dump = HRTestInput.dump(tmp.getRoot());
		try {
			// The dump file is given as the destination, and since it is not a directory seperate
			// must throw an IOException with this message.
			new HRDataCleaner(dump, dump, "hr1").seperate();
			fail();
		}
		catch (IOException e) {
			assertTrue(e.getMessage().endsWith("is not a directory"));
		}
	}

	@Test
	public void aMissingInputOrAnOutputThatCannotBeMadeFailsAndKeepsWhatWasWritten() throws Exception
	{
		File bin = tmp.newFolder("bin");
		try {
			new HRDataCleaner(new File(bin, "none.txt"), bin, "hr1").seperate();
			fail();
		}
		catch (FileNotFoundException e) {}
		// Run as a program, the same missing input must end with exit status 1.
		assertEquals(1, Programs.run(tmp.newFile(), "HRDataCleaner", bin + "/none.txt", bin.getPath(), "hr1"));
		// the first record of serial 00005678 cannot be written: that of 00001234 before it is kept
		new File(bin, "00005678_hr1.bin").mkdir();
		// The directory made under the output file's name makes opening that file fail with
		// FileNotFoundException.
		try {
			new HRDataCleaner(HRTestInput.dump(tmp.getRoot()), bin, "hr1").seperate();
			fail();
		}
		catch (FileNotFoundException e) {}
		assertArrayEquals(HRTestInput.bytes(HRTestInput.A[0]), Files.readAllBytes(new File(bin, "00001234_hr1.bin").toPath()));
	}
}
