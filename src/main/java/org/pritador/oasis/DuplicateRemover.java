package org.pritador.oasis;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.pritador.util.MathUtil;

/**
 * Given a data file or a directory that contains data files this class scans
 * each line in the files for duplicate time values. If duplicate time values
 * are found it rewrites the file removing the duplicate and re-sorting the
 * data.
 */
public class DuplicateRemover
 {

	File file;

	public DuplicateRemover(String f) throws IOException
	{
		this(new File(f));
	}

	/**
	 * Construction does the work: the file may be rewritten before the constructor returns.
	 */
	public DuplicateRemover(File f) throws IOException
	{
		file = f;
		process();
	}

	public static void main(String[] args)
	{
		// Exactly one argument is accepted.
		if (args.length > 1 || args.length < 1) {
			System.out.println("Usage: DuplicateRemover filename/directory");
			System.exit(1);
		}
		File f = new File(args[0]);
		boolean failed = false;
		if (f.isDirectory()) {
			String[] list = f.list();
			for (int i = 0; i < list.length; i++) {
				try {
					new DuplicateRemover(new File(f, list[i]));
				}
				catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}
		}
		else {
			try {
				new DuplicateRemover(f);
			}
			catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}
		}
		System.exit(failed ? 1 : 0);
	}

	private void process() throws IOException
	{
		BufferedReader in = new BufferedReader(new FileReader(file));
		ArrayList date = new ArrayList();
		ArrayList data = new ArrayList();
		ArrayList header = new ArrayList();
		String s = "";
		try {
			while ((s = in.readLine()) != null) {
				if (s.startsWith("#")) {
					header.add(s);
					continue;
				}
				// Blank lines hold no time; a rewrite leaves them out.
				if (s.trim().length() == 0) {
					continue;
				}
				data.add(s);
				StringTokenizer st = new StringTokenizer(s);
				// The first whitespace token of every other line must parse as a number; it is the
				// time value used for sorting.
				date.add(new Double(Double.parseDouble(st.nextToken())));
			}
		}
		finally {
			in.close();
		}
		double[] dates = new double[date.size()];
		for (int i = 0; i < dates.length; i++) {
			dates[i] = ((Double) date.get(i)).doubleValue();
		}
		// Indices into dates in ascending order, with duplicate values dropped.
		int[] order = MathUtil.uniqueSort(dates);	//Also gets rid of duplicates
		//See if there are out-of-order values
		boolean rewrite = false;
		// A shorter order means duplicates were dropped. Otherwise a rewrite is needed only if
		// some time is smaller than the one before it.
		if (order.length == dates.length) {
			for (int i = 1; i < dates.length; i++) {
				if (dates[i] - dates[i - 1] < 0) {
					rewrite = true;
					break;
				}
			}
		}
		else {
			rewrite = true;
		}
		if (rewrite) {
			// FileWriter truncates the file. Everything to write back is already held in the lists
			// above.
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			System.out.println("Rewriting " + file.getCanonicalPath());
			// All '#' lines are written first, wherever they appeared in the original.
			for (int i = 0; i < header.size(); i++) {
				out.write(header.get(i) + "\n");
			}
			for (int i = 0; i < order.length; i++) {
				out.write(data.get(order[i]) + "\n");
			}
			out.close();
		}
	}
}
