package org.pritador.oasis;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OasisExtractorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Two days run 48 extracts in turn, one per day and two-digit hour; a start after the end runs none. */
	@Test
	public void extractsEveryHourOfTwoDays() throws Exception {
		File extract = new File("/oasis/bin/extract");
		if (!extract.exists()) {
			// the stand-in from stubs/, found from the Maven working directory
			extract.getParentFile().mkdirs();
			Files.copy(new File(System.getProperty("user.dir"), "stubs/extract").toPath(),
					extract.toPath());
			extract.setExecutable(true, false);
		}
		File cfg = tmp.newFile("m1.cfg");
		File dir = tmp.newFolder("data");
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			OasisExtractor.main(new String[] { cfg.getPath(), dir.getPath(), "100", "101" });
			OasisExtractor.main(new String[] { cfg.getPath(), dir.getPath(), "101", "100" });
		} finally {
			System.setOut(stdout);
		}
		List<String> names = new ArrayList<>();
		StringBuilder expected = new StringBuilder();
		for (int day = 100; day <= 101; day++)
			for (int hour = 0; hour < 24; hour++) {
				names.add(String.format("m1.%d.%02d", day, hour));
				expected.append(names.get(names.size() - 1)).append(": \n");
			}
		assertEquals(expected.toString(), printed.toString());

		// each run is waited for, so all lines are there, in run order, once main returns
		List<String> lines = Files.readAllLines(new File(dir, "extract.log").toPath());
		assertEquals(48, lines.size());
		for (int k = 0; k < 48; k++)
			assertEquals("-y 1 -i specprr -c " + cfg.getAbsolutePath() + " "
					+ dir.getAbsolutePath() + "/" + names.get(k), lines.get(k));
	}
}
