package org.pritador.oasis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.StringTokenizer;

import ucar.netcdf.Attribute;

/* OMSAttributeReader locates configuration file attributes. OMSAttributeReader returns
 * an array of attributes, each built from an attribute name and attribute value.
 * See Netcdf for a definition of attribute.
 */
public class OMSAttributeReader implements Enumeration
 {
  // Constructors
  public OMSAttributeReader(String filename)
   {
    this.cfgfile = filename;
    File file = new File(filename);
    init(file);
   }

  public OMSAttributeReader(File file)
  {
    this.cfgfile = file.toString();
    init(file);
   }


  // ####################################
  // P U B L I C      M E T H O D S
  

  // Name of the file that was parsed.
  public String getFilename()
   {return this.cfgfile;}


  //Returns the attribute array.
  public Attribute[] getAttributes()
   {return attributes;}


  // Returns a Attribute object from the attributes array.
  public Attribute getAttribute(int i)
   {return attributes[i];}


  // Returns the number of attributes.
  public int countAttributes()
   { return Array.getLength(attributes); }


  // Enumeration methods
  public boolean hasMoreElements()
   {
    boolean ok = false;
    if (index < countAttributes())
      {ok = true;}
    return ok;
   }


  /**
   * Returns null once exhausted instead of throwing.
   */
  public Object nextElement()
   {
    if (hasMoreElements())
     {
      index++;
      return attributes[index-1];
     }
    return null;
   }

  
  // ####################################
  // P R I V A T E    M E T H O D S
  

  // Counts the number of configuration file attributes and
  // instantiates the array.
  private void count(File file) throws IOException
   {
    int nAtt = 0;
    String str;
    BufferedReader in = new BufferedReader(new FileReader(file));
    try
     {
      while ( (str = in.readLine()) != null )
       {
        // Only lines longer than 3 characters that start with "#" count. A "!" second character is
        // a global attribute; ":" is a variable line read by OMSVariableReader. parse() uses the
        // same test, so the array size matches the number of writes.
        if (str.length() > 3 && str.startsWith("#"))
         {
          if(str.substring(1,2).equals("!"))
            {nAtt++;}
          else if (str.substring(1,2).equals(":")) // Placeholder for variables
            continue;
         }
       }
     }
    finally
     {in.close();}
    attributes = new Attribute[nAtt];
   } // count



  // Parses a configuration file.
  private void init(File file)
   {
    // A read error is thrown out of the constructor, so no reader is left without attributes.
    try
     {
      this.count(file);
      this.parse(file);
     }
    catch (IOException e)
     {throw new UncheckedIOException(e);}

    // index serves as the write cursor during parse and then as the enumeration cursor, so it is
    // reset to start enumeration at the first attribute.
    this.index = 0;
   } //init


  // Parses the configuration file building one dimensional list of
  // data file attributes.
  private void parse(File file) throws IOException
   {
    String str;
    BufferedReader in = new BufferedReader(new FileReader(file));
    try
     {
      while ( (str = in.readLine()) != null )
       {
        if (str.length() > 3 && str.startsWith("#"))
        {
          if(str.substring(1,2).equals("!")) // Mooring attribute
             {this.readAttribute(str);}
          else if (str.substring(1,2).equals(":"))  // Placeholder for variables
             {continue;}
         }
       }
     }
    finally
     {in.close();}
   } //parse


  // Adds an attribute to the list of global attributes.
  private void readAttribute(String str)
   {
    // The value starts after the marker and name plus two separators. For "#! site north bay", n =
    // 2 + 4 = 6 and substring(8) gives "north bay", inner spaces kept. This assumes single spaces
    // around the name.
    StringTokenizer st = new StringTokenizer(str);
    int c;
    int n = 0;
    String name = new String();
    String value = new String();
    for (c=0; c < 2; c++)
     {
       name = st.nextToken();
       n = n + name.length();
      }
    value = str.substring(n+2);
    attributes[index] = new Attribute(name,value);
    index++;
   } // readAttribute

  
  // ####################################
  // P R O T E C T E D   V A R I A B L E S
  protected Attribute[] attributes;


  // ####################################
  // P R I V A T E   V A R I A B L E S

  // The name of the file that was parsed.
  private String cfgfile;

  // Index of current object being shown in Enumeration.
  private int index = 0;


} // OMSAttributeReader
