package org.pritador.oasis;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.pritador.io.FlatFileReader;

/**
 * Checks to see if the dataset contains any duplicate dates. If the dataset is
 * given, then the file is checked. If a directory is given, then all of the
 * files within the directory are checked.
 * 
 */
public class OasisFileChecker {

	File file;

	boolean OK = true;

	double[] dates;

	// ------------------------------------------------------------------
	OasisFileChecker(File f) throws IOException {
		file = f;
		init();
		process();
	}

	// ------------------------------------------------------------------
	OasisFileChecker(String f) throws IOException {
		file = new File(f);
		init();
		process();
	}

	// ------------------------------------------------------------------
	private void init() throws IOException {
		//read in dates
		FlatFileReader ffr = new FlatFileReader(file);
		// Dates come from column 0 of each data row.
		ffr.readFile();
		dates = new double[ffr.countRows()];
		for (int i = 0; i < dates.length; i++) {
			dates[i] = ffr.getData(i,0);
		}
		process();
	}

	// ------------------------------------------------------------------
	private void process() throws IOException {
		//check file
		int i = checkDate();
		//rewrite if necessary
		if (!OK){
			// The rewrite runs only when a repeat was found; an IOException reports the file name
			// and is passed on.
			try{ rewrite(i);}catch(IOException e){System.out.println("Unable to process "+file.getName()); throw e;}
		}
	}
	
	// ------------------------------------------------------------------
	private int checkDate() {
		// Each later date is compared only with the first date. The result is the index of the
		// first row equal to it, or dates.length if there is none. For dates 10, 11, 12, 10 the
		// result is 3. A file without data rows is left as it is.
		if (dates.length == 0){return 0;}
		double first = dates[0];
		int i = 1;
		for (; i < dates.length; i++){
			if (first == dates[i]){OK = false; break;}
		}
		return i;
	}

	// ------------------------------------------------------------------
	private void rewrite(int i) throws IOException {
		System.out.println("OasisFileChecker: rewriting "+file);
		//read in
		BufferedReader in = new BufferedReader(new FileReader(file));
		// Every blank line and every line starting with '#' or '%' is kept, but only the first i
		// data rows; rows from the repeated date onward are dropped.
		Vector text = new Vector(i);
		String line;
		int lineCount = -1;
		int dataCount = 0;
		while((line = in.readLine()) != null){
			lineCount++;
			if (line.startsWith("#") || line.startsWith("%") || line.trim().length() == 0){
				text.add(line);
				continue;
			}
			if (dataCount < i){
				dataCount++;
				text.add(line);
			}
		}
		in.close();
		//write back out
		BufferedWriter out = new BufferedWriter(new FileWriter(file));
		for (int j = 0; j < text.size(); j++){
			out.write((String)text.elementAt(j));
			out.newLine();
		}
		out.close();
	}
	
    public static void main(String[] args) {
        if (args.length > 1 || args.length < 1) {
            System.out.println("Usage: OasisFileChecker filename/directory");
            System.exit(1);
        }
        File f = new File(args[0]);
        boolean failed = false;
        if (f.isDirectory()) {
            // A failure on one directory entry is printed, and the other entries are still
            // checked.
            String[] list = f.list();
            for (int i = 0; i < list.length; i++)
				try {
					new OasisFileChecker(new File(f, list[i]));
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
        } else {
			try { new OasisFileChecker(f);
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}			
		}
        // The exit status is 0 when every file was checked, and 1 after a failure or the usage
        // message.
        System.exit(failed ? 1 : 0);
    }

}
