package org.pritador.oasis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.util.StringTokenizer;
import java.util.Vector;

/* OMSConfigReader locates and reads a configuration file.  The user supplies either
 * a filename or a file.
 */
public class OMSConfigReader 
 {
  // Constructors
  public OMSConfigReader(String filename)
   {
    // A date of 0.0 selects the first "specprr" line rather than a date-range search.
    this(new File(filename),0.0);
   }

  public OMSConfigReader(File file)
   {
    this(file,0.0);
   }

  public OMSConfigReader(String filename, double d)
   {
    this(new File(filename),d);
   }

  public OMSConfigReader(File file, double d)
   {
     cfgfile = file.toString();
     this.currentDate = d;
     // All reading happens in the constructor, so the getters are ready as soon as it returns.
     getSensors(file);
   }
 
  // Test routine.
  public static void main(String [] args)
   {
    File f = new File("//fileserver.example/oasis/cfg/m1.cfg");
    OMSConfigReader cr = new OMSConfigReader(f);
    cr.getConfiguration();
   }


  // #################################
  // P U B L I C  M E T H O D S

  // Returns the valid configuration -- array of sensors used in the
  // dataset (i.e., complete configuration less the logicals).
  public OMSSensor[] getConfiguration()
   {return validSensor;}

  // Returns a OMSSensor from the validSensor array.
  public OMSSensor getConfiguration(int i)
   {return validSensor[i];}


  // Returns the number of banks.
  public int getNumberOfBanks()
   {return channels.length;}

  // Returns the number of banks.
  public int countBanks()
   {return Array.getLength(channels);}


  // Returns the number of channels in a bank.
  public int getChannelsInBank(int i)
   {return channels[i];}


  // Returns the number of channels in valid configuration
  public int getNumberOfChannels()
   {return validSensor.length;}

  // Returns the number of channels in valid configuration
  public int countChannels()
   {return validSensor.length;}
   
  
  // Returns the complete channel configuration.
  public OMSSensor[] getCompleteConfiguration()
    {return sensor;}


  // Returns a OMSSensor from the complete configuration array.
  public OMSSensor getCompleteConfiguration(int i)
    {return sensor[i];}


  // The name of the configuration file.
  public String getFilename()
   {return this.cfgfile;}


  // ##################################
  // P R I V A T E   M E T H O D S


  // Takes the configuration (sans logicals) and saves it to a vector.
  private void setValidConfiguration()
   {
    Vector buf = new Vector();
    int band;
    int channel;
    int i = 0;
    msg("Setting Valid Configuration");
    // Walks sensor assuming lines are grouped by bank and each bank has channels[band] lines.
    // After each bank, i jumps to the first sensor of the next bank. With channels {3,2}, bank 0
    // covers indices 0–2 and bank 1 starts at nextBank(1).
    for (band=0; band<getNumberOfBanks(); band++)
     {
      for (channel=1; channel<=getChannelsInBank(band); channel++)
       {
        // Sensors whose bank differs from the current band are skipped, as are type 0 logicals.
        if (this.getCompleteConfiguration(i).getBank() == band)
         {
          if (this.getCompleteConfiguration(i).getType() != 0)
           {
            buf.addElement(this.getCompleteConfiguration(i));
           }
         }
        i++;
       }
      if (band < getNumberOfBanks())
       {i = nextBank(band+1);}
     }

    validSensor = new OMSSensor[buf.size()];
    buf.copyInto(validSensor);
    buf = null;
   }


  // Returns the index into sensor of the next bank.
  private int nextBank(int bank)
   {
    // Returns sensor.length when no sensor has the requested bank.
    int channel;
    for (channel=0; channel<Array.getLength(sensor); channel++)
     {
      if (getCompleteConfiguration(channel).getBank() == bank)
      break;
     }
    return channel;
   }


  // Return cumulative sum of channels up to the bank indicated by
  // i.
  private int cumSum(int bank)
   {
    int buf = 0;
    for (int i=0; i<=bank; i++)
     {buf = buf + getChannelsInBank(i);}
    return buf;
   }


  /**
   * Order matters: resolve the specprr file, read it and its includes, freeze the vector, then
   * filter it.
   */
  private void getSensors(File file) 
   {
     // Figure out real filepath
     File cfg = getSpecprrFile(file);

     // Find and read associated .cfg files.
     msg("Reading the configuration files");
     readCfg(cfg);

     // Save the sensor object.
     setSensor();  // Create the complete configuration

     // Set configuration the user should use to process data files.
     setValidConfiguration();
   }


  // Creates the array of complete configuration sensors.
  private void setSensor()
   {
    sensor = new OMSSensor[sensorVector.size()];
    sensorVector.copyInto(sensor);
   }


  // Returns the specprr configuration file listed in the given file,
  // either the one valid for the current date or the default one.
  private File getSpecprrFile(File file)
    {
     String str;
     String cfgFile = new String();
     StringTokenizer st;

     boolean useDefault = true;
     if (currentDate != 0)
       {useDefault = false;}

     // Scan through file looking for a valid specprr configuration.
     // Test to see whether current default is valid.
     boolean exists = false;
     try 
       {
        BufferedReader in = new BufferedReader(new FileReader(file));
        try
         {
          if ( !useDefault)
           {
             while ( (str = in.readLine()) != null )
               {
                // Date lines start with 9, 1 or 2 and need more than 4 tokens: start, an ignored
                // token, end, a type, then the path. The range includes both ends.
                if (!(str.startsWith("9") || str.startsWith("1") || str.startsWith("2"))) // check for corrupt line
                  {continue;}
                else 
                 {
                   st = new StringTokenizer(str);
                   if (st.countTokens() > 4)
                     {
                      double d1 = Double.parseDouble(st.nextToken());
                      st.nextToken();   // Current
                      double d2 = Double.parseDouble(st.nextToken());
                      String type = st.nextToken();
                      if(type.startsWith("specprr"))
                        {
                         if (currentDate >= d1 & currentDate <= d2)
                         {exists = true;}
                        }
                     }
                 }
               } // while
            } // if
         }
        finally
         {in.close();}
       } // try
     catch (IOException e)
        {
             // An unreadable listing file ends the whole JVM with status -1.
             System.err.println("Unable to access " + file.getAbsolutePath());
             System.exit(-1);
        }

     // The first pass only checks whether a range matches; with no match, the first line starting
     // with "specprr" is used.
     if (!exists)
       {useDefault = true;}

     // Read file for real configuration.
     try 
       {
        BufferedReader in = new BufferedReader(new FileReader(file));
        try
         {
          if (useDefault)
           {
            while ( (str = in.readLine()) != null )
              {
                if (str.startsWith("specprr"))
                 {
                  String path = parsePath(str);
                  cfgFile = getRealPath(path);
                  break;
                 }
              } // while
           }
            else
             {
             // Find the correct specprr config file
             while ( (str = in.readLine()) != null )
               {
                if (!(str.startsWith("9") || str.startsWith("1") || str.startsWith("2"))) // check for corrupt line
                  {continue;}
                else {
                 st = new StringTokenizer(str);
                 if (st.countTokens() > 4)
                   {
                    double d1 = Double.parseDouble(st.nextToken());
                    st.nextToken();   // Current
                    double d2 = Double.parseDouble(st.nextToken());
                    String type = st.nextToken();
                    if(type.startsWith("specprr"))
                      {
                       if (currentDate >= d1 & currentDate <= d2)
                         {
                          String path = parsePath(str);
                          cfgFile = getRealPath(path);
                          break;
                         }
                      }
                    }
                 }
               } // while
             } // else
         }
        finally
         {in.close();}
        } // try
      catch (IOException e)
        {throw new UncheckedIOException("Unable to access " + file.getAbsolutePath(), e);}
        // With no specprr line cfgFile stays empty, and readCfg reports it unreadable.
        return new File(cfgFile);
     }


  // Finds and reads .cfg file, 
  private void readCfg(File file)
   {
    try
     {
      String str;
      StringTokenizer st;

      msg("Reading " + file);
      BufferedReader in = new BufferedReader(new FileReader(file));
      try
       {
        while ( (str = in.readLine()) != null ) 
         {
          // Lines of one character or fewer are skipped. "/" lines are includes read recursively,
          // "#" lines are comments, ten-token lines are sensors, and any other line sets the bank
          // channel counts.
          if (str.length() > 1)
           {
            if (str.startsWith("/"))
             {
              readCfg(new File(getRealPath(parsePath(str))));   // Recursive call
             }
            else if (str.startsWith("#")){}
            else
             {
              st = new StringTokenizer(str);
              int n = st.countTokens();
              if(n == 10)   // Records of exactly ten tokens are assumed to be sensor configuration lines
               {
                sensorVector.addElement(new OMSSensor(str));   // Save sensor
               }

              else            // Parse bank configuration, and save it.  (Must parse channel array)
               {
                // Each bank line replaces channels, so the last one read wins.
                channels = new int[st.countTokens()];
                int i = 0;
                while (st.hasMoreTokens())
                 {
                  // A non-integer token throws NumberFormatException out of the constructor.
                  channels[i] = new Integer(st.nextToken()).intValue();
                  i++;
                 }
               }
             } // else
           }  // if
         }
       }
      finally
       {in.close();}
     } // try

   catch (IOException e)
     {throw new UncheckedIOException("Unable to read the sensor configuration of " + cfgfile, e);}

 } // readCfg


  // Extracts the first token of the record that starts with "/".
  private String parsePath(String s)
   {
    // Returns the first token that starts with "/". If there is none, the last token is returned.
    // "specprr 1 /cfg/a.cfg" gives "/cfg/a.cfg".
    StringTokenizer st = new StringTokenizer(s);
    String buf = new String();
    
    try
     {
      do {
        buf = st.nextToken();
      } while (!buf.startsWith("/"));
     }
   catch (Exception e) {}

   return buf;
   } // parsePath(String)


  // Converts to a real network pathname
  private String getRealPath(String path)
    {
     String file = new String();
     // The root prefix depends on os.name; path already begins with "/".
     String OS = (System.getProperty("os.name")).toLowerCase();
     if (OS.startsWith("win"))
       {file = "//fileserver.example" + path;}
     else if (OS.startsWith("sun"))
       {file = "/hosts/storage/vol/vol0/" + path;}
     else
       file = "/hosts/fileserver" + path;
    return file;
   }

  private void ID(){  System.out.print("OMSConfigReader: ");}
  private void msg(String s) 
   { if (DEBUG) {System.out.println("OMSConfigReader: " + s);}
   }
  
 // #################################
 // P R O T E C T E D   V A R I A B L E S
 // List of sensors from complete configuration
 protected OMSSensor[] validSensor;
 protected OMSSensor[] sensor;
  
  // #################################
  // P R I V A T E   V A R I A B L E S
  private String cfgfile;
  boolean DEBUG = false;

  // Holds sensors during processing.
  private Vector sensorVector = new Vector();
  // Number of channels in each bank.
  private int[] channels;

  // current date of observation, used when searching for versions of specprr.  User
  // supplies the date.
  private double currentDate;
}
