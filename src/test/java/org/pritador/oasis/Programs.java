package org.pritador.oasis;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a program's main in a new JVM, as users run it, so that its exit status can be read. */
public class Programs
{
	/** @return the exit status of org.pritador.oasis.program run with args; its output goes to out */
	public static int run(File out, String program, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), "org.pritador.oasis." + program));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start().waitFor();
	}
}
