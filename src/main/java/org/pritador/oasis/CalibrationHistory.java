package org.pritador.oasis;

import java.util.ArrayList;
import java.util.Date;

/**
 * CalibrationHistory is used to determine the calibration to be used during
 * processing of a given sensor's data. The most important method is get()
 *
 */
public class CalibrationHistory
{
	private String instrumentType;
	private String defaultCal;

	public CalibrationHistory(){}

	public CalibrationHistory(String instrumentType)
	{
		this.instrumentType = instrumentType;
	}

	protected void setInstrumentType(String instrumentType)
	{
		this.instrumentType = instrumentType;
	}

	public String getInstrumentType()
	{
		return instrumentType;
	}

	/**
	*	@param cal the default calibration file to be used if
	*		no other is declared.
	*/
	public void setDefault(String cal)
	{
		defaultCal = cal;
	}

	public String getDefault()
	{
		return defaultCal;
	}

	/**
	 * Any calibration information between startDate and endDate
	 * shall belong to cal
	 */
	public void set(Date startDate, Date endDate, String cal)
	{
		set(startDate.getTime(), endDate.getTime(), cal);
	}

	/**
	 * Adds one range; the three lists are parallel, so index i of cals, start and end always
	 * describe the same entry.
	 */
	public void set(long startDate, long endDate, String cal)
	{
		cals.add(cal);
		start.add(new Long(startDate));
		end.add(new Long(endDate));
	}

	/**
	 * Use me to get the calibration to be used for a given date. You must set
	 * the default and begin and end dates and cal files before you can use
	 * this method.
	 * @param calDate the date for which calibration data is required.
	 * @return the calibration to use for the given date
	 */
	public String get(Date calDate)
	{
		return get(calDate.getTime());
	}

	public String get(long calDate)
	{
		String cal = null;
		// The extra pass at i == cals.size() falls back to the default. Ranges are checked in the
		// order they were set, so the first one that covers the date wins where ranges overlap.
		for ( int i = 0; i <= cals.size(); i++) {
			//Check if there is no specific calibration for the given date
			if (i == cals.size()) {
				cal = getDefault();
				break;
			}
			Long s = (Long) start.get(i);
			Long e = (Long) end.get(i);

			// Both bounds are inclusive.
			if (calDate >= s.longValue() & calDate <= e.longValue()) {
				cal = (String) cals.get(i);
				break;
			}
		}
		// Null when no range matches and no default was set.
		return cal;
	}

	private ArrayList cals = new ArrayList();
	private ArrayList start = new ArrayList();
	private ArrayList end = new ArrayList();
}
