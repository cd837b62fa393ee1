package org.pritador.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Reads a flat file of whitespace-separated numbers, one row a line. Blank
 * lines and lines starting with '#' or '%' are skipped.
 */
public class FlatFileReader
{

	private File file;

	private double[][] data = new double[0][];

	public FlatFileReader(File file)
	{
		this.file = file;
	}

	public FlatFileReader(String file)
	{
		this(new File(file));
	}

	/**
	 * Reads the rows of the file.
	 */
	public void readFile() throws IOException
	{
		BufferedReader in = new BufferedReader(new FileReader(file));
		ArrayList<double[]> rows = new ArrayList<double[]>();
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0 || line.startsWith("#") || line.startsWith("%")) {
				continue;
			}
			StringTokenizer st = new StringTokenizer(line);
			double[] row = new double[st.countTokens()];
			for (int i = 0; i < row.length; i++) {
				row[i] = Double.parseDouble(st.nextToken());
			}
			rows.add(row);
		}
		in.close();
		data = rows.toArray(new double[rows.size()][]);
	}

	/**
	 * @return the number of data rows read
	 */
	public int countRows()
	{
		return data.length;
	}

	/**
	 * @return the rows read
	 */
	public double[][] getData()
	{
		return data;
	}

	/**
	 * @return the value at row and col, both counting from 0
	 */
	public double getData(int row, int col)
	{
		return data[row][col];
	}
}
