package org.pritador.oasis;

import java.io.File;
import java.util.Date;

import org.pritador.util.DateConverter;

/* OMSUtil holds the naming rules shared by the OMS schema builders and the
 * netcdf appender: dates from yyyyddd data file names, and the symbol,
 * wavelength and names derived from a sensor name such as Ed412.
 */
public class OMSUtil
 {
  // #################################
  // P U B L I C   M E T H O D S

  /**
   * Returns the start of the day (GMT) named by a yyyyddd data file, e.g.
   * 2003123 is 3 May 2003 00:00.
   */
  public static Date getDateFromName(String file)
   {
    String name = new File(file).getName();
    int day = Integer.parseInt(name.substring(4,7));
    return DateConverter.doyToDate(day, getYear(file));
   }


  /**
   * Returns the year of a yyyyddd data file.
   */
  public static int getYear(String file)
   {return Integer.parseInt(new File(file).getName().substring(0,4));}


  /**
   * Returns the sensor name with its bank and channel, e.g. Ed412_2_11.
   */
  public static String getUniqueName(OMSSensor sensor)
   {return sensor.getName() + "_" + sensor.getBank() + "_" + sensor.getChannel();}


  /**
   * Returns a readable name for an axis or a sensor name; any other name is
   * returned as it is.
   */
  public static String getLongName(String name)
   {
    String n = name.toLowerCase();
    if (n.equals("lon") || n.equals("longitude"))
      {return "longitude";}
    else if (n.equals("lat") || n.equals("latitude"))
      {return "latitude";}
    else if (n.equals("bank_depth") || n.equals("bankdepth"))
      {return "bank depth";}

    String symbol = symbolOf(name);
    String number = name.substring(symbol.length(), symbol.length() + numberLength(name, symbol.length()));
    if (number.length() == 0)
      {return name;}
    for (int i=0; i<SYMBOLS.length; i++)
     {
      if (SYMBOLS[i][0].equals(symbol))
        {return SYMBOLS[i][1] + " at " + number + " nm";}
     }
    return name;
   }


  /**
   * Returns the letters before the wavelength of a sensor name, e.g. Ed for Ed412.
   */
  public static String getDataSymbol(OMSSensor sensor)
   {return symbolOf(sensor.getName());}


  /**
   * Returns the wavelength in a sensor name, e.g. 412 for Ed412, or -999 where
   * the name has none.
   */
  public static float getWavelength(OMSSensor sensor)
   {
    String name = sensor.getName();
    int start = symbolOf(name).length();
    int n = numberLength(name, start);
    if (n == 0)
      {return -999;}
    return Float.parseFloat(name.substring(start, start + n));
   }


  // #################################
  // P R I V A T E   M E T H O D S

  // The leading letters of a name.
  private static String symbolOf(String name)
   {
    int i = 0;
    while (i < name.length() && Character.isLetter(name.charAt(i)))
      {i++;}
    return name.substring(0,i);
   }

  // Length of the number (digits and a point) starting at index start.
  private static int numberLength(String name, int start)
   {
    int i = start;
    while (i < name.length() && (Character.isDigit(name.charAt(i)) || name.charAt(i) == '.'))
      {i++;}
    return i - start;
   }


  // #################################
  // P R I V A T E   V A R I A B L E S

  // Symbols of the radiometric quantities and their readable names.
  private static final String[][] SYMBOLS = {
    {"Ed", "Downwelling irradiance"},
    {"Es", "Surface irradiance"},
    {"Eu", "Upwelling irradiance"},
    {"Lu", "Upwelling radiance"}
  };
 } // OMSUtil
