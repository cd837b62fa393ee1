package org.pritador.oasis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.StringTokenizer;

/* OMSVariableReader reads mooring configuration file variables */
public class OMSVariableReader implements Enumeration
 {

  // Constructors
  public OMSVariableReader(String filename)
   {
    this.cfgfile = filename;
    File file = new File(filename);
    init(file);
   }

  public OMSVariableReader(File file)
  {
    this.cfgfile = file.toString();
    init(file);
   }

  // ########################################
  // P U B L I C      M E T H O D S
  

  // Returns the number of variables in the file.
  public int countVariables()
   { return Array.getLength(variables); }


  //  The name of the file that was parsed.
  public String getFilename()
   {return this.cfgfile;}


  // Gets a object within the array of variables.
  public OMSVariable getVariable(int i)
   {return variables[i];}


  // Returns the array of variables.
  public OMSVariable[] getVariables()
   {return variables;}


  // Enumeration methods
  public boolean hasMoreElements()
   {
    boolean ok = false;
    if (index < countVariables())
      {ok = true;}
    return ok;
   }


  public Object nextElement()
   {
    if (hasMoreElements())
     {
      index++;
      return variables[index-1];
     }
    return null;
  }



  // ##################################
  // P R I V A T E      M E T H O D S


  // Parses the file.
  private void init(File file)
   {
    // A read error, like a number parse error, is thrown out of the constructor, so no reader is
    // left without variables.
    try
     {
      this.count(file);
      this.parse(file);
     }
    catch (IOException e)
     {throw new UncheckedIOException(e);}
   } // init


  // Counts the number of variables.
  private void count(File file) throws IOException
   {
    int nVar = 0;
    String str;
    BufferedReader in = new BufferedReader(new FileReader(file));
    try
     {
      while ( (str = in.readLine()) != null )
        {
          if (str.length() > 3)
            {
              if (str.startsWith("#"))
                {
                  // Counts lines longer than 3 characters that start with "#:". parse() uses the
                  // same test, so the array has exactly one slot per write.
                  if (!str.substring(1,2).equals("!"))
                    if (str.substring(1,2).equals(":"))
                      {nVar = nVar + 1;}
                }
            }
        }      
     }
    finally
     {in.close();}
    variables = new OMSVariable[nVar];
   } // count


  
  // Parse to build array of extended variable properties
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
          if (str.substring(1,2).equals(":"))
             {readVariable(str);}

         }
       }
     }
    finally
     {in.close();}
   } // parse


  
  // Reads a variable and sets its extended properties
  private void readVariable(String str)
   {
    StringTokenizer st = new StringTokenizer(str);
    String name;
    float[] values;

    // Values are the tokens after the marker and the name. "#: bankDepth 10 20 30" has 5 tokens
    // and gives 3 values.
    int n = st.countTokens() - 2;
    values = new float[n];

    int i = 0;
    
    // The marker must be a separate token; otherwise the name slot would take the first value.
    st.nextToken();  // Toss the leading marker token
    name = st.nextToken();
    while (st.hasMoreTokens())
     {
      values[i] = (new Float(st.nextToken())).floatValue();
      i++;
     }
    // vIndex is a write cursor separate from the enumeration index, so enumeration still starts at
    // 0.
    variables[vIndex] = new OMSVariable(name,values);
    vIndex++;
   } // readVariable




  // #####################################
  // P R I V A T E      V A R I A B L E S

  private int vIndex = 0;

  private String cfgfile;

  // List of configuration file variables.
  private OMSVariable[] variables;

  // Index in current object being shown in Enumeration.
  private int index = 0;


public static void main(String args[]) {
  new OMSVariableReader("g:/eqpac/cfg/ep1.cfg");
  System.out.println();
}

} // OMSVariableReader
