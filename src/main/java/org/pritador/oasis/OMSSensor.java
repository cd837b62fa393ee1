package org.pritador.oasis;

import java.io.Serializable;
import java.util.StringTokenizer;

/* OMSSensor captures columns of data from the configuration file.  Note
   that type is not coded in this object.  This coding is done in
   objects that use OMSSensor.  This gives objects that use OMSSensor
   freedom to employ different coding schemes. */
public class OMSSensor implements Serializable
 {
  // Constructor.  Calls parse to process the line of data from
  // configuration file.
  public OMSSensor(String s)
   {this.parse(s);}


  // #################################
  // P U B L I C     M E T H O D S

  public int getBank()
   {return bank;}

  public int getChannel()
   {return channel;}

  public int getType()
   {return type;}

  public String getName()
   {return name;}

  public double[] getCoef()
   {return coef;}

  public double[] getMinMax()
   {return minMax;}

  public String getUnits()
   {return units;}


  // #################################
  // P R I V A T E    M E T H O D S

  // Captures data in a OMSSensor object.
  // Expected columns: bank, channel, type, name, three coefficients,
  // min, max and units.
  private void parse(String s)
   {
    StringTokenizer st = new StringTokenizer(s);
    // Holds at most ten tokens. Extra tokens or a failed conversion throw IllegalArgumentException
    // naming the line.
    String[] data = new String[10];
    int i = 0;
    try {
      while (st.hasMoreTokens())
       {
        data[i] = st.nextToken();
        i++;
       }

      bank         = new Integer(data[0]).intValue();
      channel      = new Integer(data[1]).intValue();
      type         = new Integer(data[2]).intValue();
      name         = new String(data[3]);
      coef[0]      = (new Double(data[4])).doubleValue();
      coef[1]      = (new Double(data[5])).doubleValue();
      coef[2]      = (new Double(data[6])).doubleValue();
      minMax[0]    = (new Double(data[7])).doubleValue();
      minMax[1]    = (new Double(data[8])).doubleValue();
      units        = new String(data[9]);
    }
      catch (Exception e)
        { throw new IllegalArgumentException(s, e); }
   } // parse


  // #################################
  // P R I V A T E    V A R I A B L E S


  // bank data acquisition board
  private int bank;
  // channel
  private int channel;
  // type of sensor, downstream consumer must implement a coding scheme.
  private int type;
  // Name of the sensor
  private String name;
  private double[] coef = new double[3];
  private double[] minMax = new double[2];
  private String units;
 } // OMSSensor
