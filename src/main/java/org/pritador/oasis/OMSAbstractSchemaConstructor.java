package org.pritador.oasis;

import java.io.File;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import ucar.netcdf.Attribute;
import ucar.netcdf.Dimension;
import ucar.netcdf.ProtoVariable;
import ucar.netcdf.Schema;
import ucar.netcdf.UnlimitedDimension;

/* An operational script derives from this object to build the schema used to generate a Netcdf file.
 */
public abstract class OMSAbstractSchemaConstructor
 {
  // Constructor.
  public OMSAbstractSchemaConstructor(File file)
   {
    // The file must be stored before init() runs, because every step of init() reads it.
    cfgfile = file;
    init();
   }


  // #################################
  // P U B L I C   M E T H O D S  
  

  // Gets the schema.
  public Schema getSchema()
   {return schema;}


  // Gets ProtoVariables that represent the axes.
  public ProtoVariable[] getAxes()
  {return axesP;}


   // #################################
   // P R O T E C T E D   M E T H O D S  

   protected OMSVariable[] variables;

  // Concrete classes implement this to define what the sensors are.
  protected abstract OMSSensor[] getSensors();


  // #################################
  // P R I V A T E   M E T H O D S  


  // Initiates the parsing, and building of schema.
  private void init()
   {
     // Order matters: createAttributes() reads this.variables, so variables must be set before
     // setAttributes(). The axes are also put into the schema before the sensor variables.
     schema = new Schema();
     OMSAttributeReader ar = new OMSAttributeReader(cfgfile);
     this.setGlobalAttributes(createGlobalAttributes(ar));
     OMSVariableReader vr = new OMSVariableReader(cfgfile);
     this.setAxes(vr);
     this.variables = vr.getVariables();
     // This abstract call runs during superclass construction, so subclass instance fields have
     // not been assigned yet when getSensors() executes.
     OMSSensor[] s = this.getSensors();
     ProtoVariable[] pv = this.setAttributes(s);
     this.setProtoVariables(pv);
   }



  // Sets schemas global attributes.
  private void setGlobalAttributes(Attribute[] att)
   {
    // Every entry is put in array order; a null array throws here.
    for (int i=0; i<Array.getLength(att); i++)
     {
      schema.putAttribute(att[i]);
     }
   }



  // Creates required global attributes.
  private Attribute[] createGlobalAttributes(OMSAttributeReader ar)
   {
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
    // The first three slots hold the fixed attributes and configuration attributes start at index
    // 3. With 5 "#!" lines the array holds 8 attributes.
    int i = 3;
    Attribute[] att = new Attribute[i + ar.countAttributes()];
    att[0] = new Attribute("conventions","ExampleOrg/timeSeries/mooring/spectroradiometer");
    // Both dates are today's date in the default time zone, written as month/day/year.
    att[1] = new Attribute("creationDate", sdf.format(new Date()));
    att[2] = new Attribute("lastModified", sdf.format(new Date()));
    sdf = null;
    
    // This relies on the reader's enumeration cursor being 0, which its init() ensures. It copies
    // exactly countAttributes() entries.
    while(ar.hasMoreElements())
     {
      att[i] = (Attribute) ar.nextElement();
      i++;
     }
    
    return att;
   }
  

  // Sets schemas axes.
  private void setAxes(OMSVariableReader vr)
   {
    // Slot 0 is time; slots 1..n follow the "#:" variables in file order. Three variables give
    // four axes.
    axesP = new ProtoVariable[ 1 + vr.countVariables() ];
    // time axis is special (implemented as a dimension),
    // and need to set time axis differently
    axesP[0] = new ProtoVariable("time", double.class, timeD);
    // add long_name and units to the variable not the coordinates
    axesP[0].putAttribute(new Attribute("long_name","time GMT"));
    // Time is seconds since the Unix epoch, which is the form OMSNetcdfAppender writes.
    axesP[0].putAttribute(new Attribute("units", "seconds since 1970-01-01 00:00:00"));

    // create axes
    OMSVariable[] vars = vr.getVariables();
    for (int i=1; i<vr.countVariables()+1; i++)
     {
       int j = i - 1;
       // Each axis gets its own dimension, named after the variable and as long as its value list.
       axesP[i] = new ProtoVariable(vars[j].getName(), double.class, new Dimension(vars[j].getName(), vars[j].countVariables()));
       axesP[i].putAttribute(new Attribute("long_name", OMSUtil.getLongName(vars[j].getName())));
       String vn = vars[j].getName().toLowerCase();
       // Names other than longitude, latitude and bankdepth (matched case-insensitively) get an
       // empty units string.
       String units = new String();
       if (vn.equals("longitude")) 
       {
           units = "degrees_east";
       } else if (vn.equals("latitude")) 
       {
           units = "degrees_north";
       }
       else if (vn.equals("bankdepth")) 
       {
           units = "meters";
           // "positive" "down" declares that depth values increase downward.
           axesP[i].putAttribute(new Attribute("positive", "down"));
       }
       axesP[i].putAttribute(new Attribute("units", units));
     }
   
    // The axes enter the schema here, before any sensor variable.
    setProtoVariables(axesP);
   }


  // Sets Protovariables.
  private void setProtoVariables(ProtoVariable[] pv)
   {
    for (int i=0; i<Array.getLength(pv); i++)
     {schema.put(pv[i]);}
   }

  // Sets a single Protovariable.
  private void setProtoVariables(ProtoVariable pv)
   {
    schema.put(pv);
   }


  // Creates the attributes associated with each channel.
  private Attribute[] createAttributes(OMSSensor sensor)
  {
      // -999 matches the fill value below and stays if there is no bankDepth variable. Depths are
      // indexed by bank number, so bankDepth needs at least bank+1 values.
      float depth = -999;
      
      for (int i=0; i<variables.length; i++) {
          if (variables[i].getName().equalsIgnoreCase("bankDepth")) { 
              float[] depths = variables[i].getValues();
              depth = depths[sensor.getBank()];
              // Bank 2 channels 11–14 get the bank depth minus 10, and channels 15–16 get plus 10.
              // With a bank depth of 20 they give 10 and 30; other channels keep 20.
              if(sensor.getBank() == 2)
                  {
                  switch (sensor.getChannel())
                  {
                    case 11: 
                      depth = depth - 10; 
                      break;
                    case 12: 
                      depth = depth - 10; 
                      break;
                    case 13: 
                      depth = depth - 10; 
                      break;
                    case 14: 
                      depth = depth - 10; 
                      break;
                    case 15: 
                      depth = depth +10; 
                      break;
                    case 16: 
                      depth = depth + 10; 
                      break;
                    default: 
                      break;
                    }
              }

          }
      }
      String symbol = OMSUtil.getDataSymbol(sensor);
      float wavelength = OMSUtil.getWavelength(sensor);
      // _FillValue and missing_value are both -999, so readers treat records that are never
      // written as missing.
      Attribute[] attributes = new Attribute[] 
      {
          new Attribute("long_name", OMSUtil.getLongName(sensor.getName())), 
          new Attribute("units", sensor.getUnits()), 
          new Attribute("bank", sensor.getBank()), 
          new Attribute("channel", sensor.getChannel()), 
          new Attribute("instrumentDepth", depth), 
          new Attribute("symbol", symbol),
          new Attribute("wavelength", wavelength),
          new Attribute("_FillValue", new Float(-999.0f)), 
          new Attribute("missing_value", new Float(-999.0f))
      };
      
     return attributes;
    }
    



  // Sets the attributes associated with each protovariable.
  private ProtoVariable[] setAttributes(OMSSensor[] s)
   {
    // Loop through sensors and add their attributes to the schema.
    ProtoVariable[] pv = new ProtoVariable[s.length ];
    int k = 0;
    for (int i=0; i<s.length; i++)
     {
      // Type 0 marks a logical channel, which gets no variable; k counts only the variables
      // created, and only those are returned.
      if (s[i].getType() != 0) // Skip logicals
       {
        // Every sensor variable is a float over the unlimited time dimension. The appender looks
        // it up by this same unique name.
        pv[k] = new ProtoVariable(OMSUtil.getUniqueName(s[i]), float.class, timeD);
        Attribute[] att = createAttributes(s[i]);
        for (int j=0; j<Array.getLength(att); j++)
          {pv[k].putAttribute(att[j]);}
        k++;
       }
     }
    return Arrays.copyOf(pv, k);
   } // setAttributes




  // #################################
  // P R O T E C T E D   V A R I A B L E S

   protected Dimension timeD = new UnlimitedDimension("time");

   protected File cfgfile;
   protected Schema schema;
   protected ProtoVariable[] axesP;

}
