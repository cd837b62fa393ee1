package org.pritador.oasis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

import org.pritador.util.TimeUtil;

public class CalibrationHistoryFactory
{
	/**
	 * @param cfgFile a file containing instrument DOT file locations,
	 *		such as the oasis_dba.cfg file in the oasis varpath
	 */
	public CalibrationHistoryFactory(String cfgFile)
	{
		this(new File(cfgFile));
	}

	public CalibrationHistoryFactory(File cfgFile)
	{
		this.cfgFile = cfgFile;
	}

	/**
	 * @param instrumentType used as the first token in the DOT file rows to
	 *		identify the instrument being referred to.
	 */
	public CalibrationHistory getHistory(String instrumentType) throws IOException
	{
		CalibrationHistory ch = new CalibrationHistory(instrumentType);
		BufferedReader in =
			new BufferedReader(new FileReader(cfgFile));
		try {
			String str;
			while ((str = in.readLine()) != null) {
				// Case-insensitive prefix match. The first line for this instrument ends the scan, and
				// it sets the default only when it has exactly two tokens.
				if (str.toLowerCase().startsWith(instrumentType.toLowerCase())) { //DOT file entry for this instrument type
					StringTokenizer st = new StringTokenizer(str);
					if(st.countTokens() == 2) { //This is the default file
						st.nextToken(); //instrument type
						String filename = (new File(st.nextToken())).getName();
						ch.setDefault(filename);
					}
					break; //There will be no entries after this
				}
				else if (str.startsWith("9") || str.startsWith("1") || str.startsWith("2")) { //DOT file dates or 9999 monkeys
					StringTokenizer st = new StringTokenizer(str);
					if (st.countTokens() > 5) {
						String date1 = st.nextToken();

						//Extract year and day of year
						int yearIndex = 2;
						// A date token of nine or more characters has a four-digit year, otherwise a
						// two-digit one. For example, "2001123.5" gives year 2001 and day 123.5, and
						// "01123.5" gives year 1 and day 123.5.
						if (date1.length() >= 9) yearIndex = 4;
						double year1 = Double.parseDouble(date1.substring(0, yearIndex));
						double day1 = Double.parseDouble(date1.substring(yearIndex, date1.length()));
						Date start = TimeUtil.dayOfYearToDate(day1, year1);

						st.nextToken(); //null field
						String date2 = st.nextToken();
						yearIndex = 2;
						if (date2.length() >= 9) yearIndex = 4;
						double year2 = Double.parseDouble(date2.substring(0, yearIndex));
						double day2 = Double.parseDouble(date2.substring(yearIndex, date2.length()));
						Date end = TimeUtil.dayOfYearToDate(day2, year2);

						// Expected token order: start date, ignored field, end date, instrument type,
						// ignored column, calibration file.
						String type = st.nextToken();
						if (type.toLowerCase().startsWith(instrumentType.toLowerCase())) { //DOT entry for this instrument
							st.nextToken(); // the 9999 monkey column
							// Only the file name is kept; any directory part is dropped.
							String history = (new File(st.nextToken())).getName();
							ch.set(start, end, history);
						}
					}
				}

			}
		}
		finally {
			in.close();
		}
		return ch;
	}

	private File cfgFile;
}
