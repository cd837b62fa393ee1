package org.pritador.oasis;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the three data-file cleaners on a file with a '#' header and repeated,
 * out-of-order times, as their mains do, and reads the rewritten file; runs
 * the mains themselves for their exit status.
 */
public class DataFileCleanerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File data(String... lines) throws Exception
	{
		File f = tmp.newFile();
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}

	private List<String> read(File f) throws Exception
	{
		return Files.readAllLines(f.toPath());
	}

	@Test
	public void duplicateRemoverSortsAndDropsRepeatedTimes() throws Exception
	{
		File f = data("10.5 1", "12.0 3", "# time value", "11.0 2", "10.5 9", "13.0 4");
		new DuplicateRemover(f);
		assertEquals(Arrays.asList("# time value", "10.5 1", "11.0 2", "12.0 3", "13.0 4"), read(f));
	}

	@Test
	public void oasisFileCheckerDropsRowsFromFirstRepeatOfFirstDate() throws Exception
	{
		// The '%' line is kept and skipped by the reader; 11.0 repeats but is not the first date.
		File f = data("# time value", "% units", "10.5 1", "12.0 3", "11.0 2", "11.0 5", "10.5 9", "13.0 4");
		new OasisFileChecker(f);
		assertEquals(Arrays.asList("# time value", "% units", "10.5 1", "12.0 3", "11.0 2", "11.0 5"), read(f));
	}

	@Test
	public void oasisRemoveDuplicatesDropsRowsFromFirstRepeatOfFirstDate() throws Exception
	{
		File f = data("# time value", "10.5 1", "12.0 3", "11.0 2", "10.5 9", "13.0 4");
		new OasisRemoveDuplicates(f);
		assertEquals(Arrays.asList("# time value", "10.5 1", "12.0 3", "11.0 2"), read(f));
		// Without a repeat of the first date the file is left as it was.
		File g = data("# time value", "10.5 1", "11.0 2", "11.0 3");
		new OasisRemoveDuplicates(g);
		assertEquals(Arrays.asList("# time value", "10.5 1", "11.0 2", "11.0 3"), read(g));
	}

	@Test
	public void cleanersTakeBlankPercentAndLateCommentLinesAndFilesWithoutRows() throws Exception
	{
		File d = data("10.5 1", "", "12.0 3", "11.0 2");
		new DuplicateRemover(d);
		assertEquals(Arrays.asList("10.5 1", "11.0 2", "12.0 3"), read(d));
		File f = data("# t", "% units", "10 1", "", "11 2", "10 3", "# late", "12 4");
		File g = data("# t", "% units", "10 1", "", "11 2", "10 3", "# late", "12 4");
		new OasisFileChecker(f);
		new OasisRemoveDuplicates(g);
		List<String> kept = Arrays.asList("# t", "% units", "10 1", "", "11 2", "# late");
		assertEquals(kept, read(f));
		assertEquals(kept, read(g));
		File e = data("# no rows");
		new OasisFileChecker(e);
		new OasisRemoveDuplicates(e);
		assertEquals(Arrays.asList("# no rows"), read(e));
	}

	@Test
	public void mainsExitWithZeroOnlyAfterASuccessfulRun() throws Exception
	{
		File ok = data("# t", "10 1", "11 2");
		for (String main : new String[] { "DuplicateRemover", "OasisFileChecker" }) {
			assertEquals(main, 0, Programs.run(tmp.newFile(), main, ok.getPath()));
			assertEquals(main, 1, Programs.run(tmp.newFile(), main, new File(tmp.getRoot(), "missing").getPath()));
			assertEquals(main, 1, Programs.run(tmp.newFile(), main));
		}
	}
}
