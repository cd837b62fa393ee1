/*
 * Builds a netCDF schema from a configuration file when constructed. Global attributes come from
 * an attribute reader, one axis variable comes from each configured variable plus an unlimited
 * time axis, and one float time series comes from each sensor the subclass supplies. The
 * constructor calls init, which calls the abstract getSensors before any subclass constructor body
 * has run, so getSensors must not depend on fields a subclass sets there. The schema is shared
 * state, filled in that fixed order and then exposed by getSchema.
 */
package org.pritador.oasis;

import java.io.File;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import ucar.netcdf.Attribute;
import ucar.netcdf.Dimension;
import ucar.netcdf.ProtoVariable;
import ucar.netcdf.Schema;
import ucar.netcdf.UnlimitedDimension;

public abstract class OMSAbstractSchema {

   /**
    * Set in init from the variable reader; createAttributes searches it for bank_depth, so it must
    * be assigned before setAttributes runs.
    */
   protected OMSVariable[] variables;
   protected Schema schema;
   protected File cfgfile;

   public OMSAbstractSchema(File file) {
      cfgfile = file;

      init();
   }

   public Schema getSchema() {
      return schema;
   }

   private void init() {
      schema = new Schema();

      OMSAttributeReader ar = new OMSAttributeReader(cfgfile);
      setGlobalAttributes(createGlobalAttributes(ar));

      OMSVariableReader vr = new OMSVariableReader(cfgfile);
      setAxes(vr);

      variables = vr.getVariables();

      OMSSensor[] s = getSensors();
      ProtoVariable[] pv = setAttributes(s);
      setProtoVariables(pv);
   }

   private void setGlobalAttributes(Attribute[] att) {
      for (int i=0; i < Array.getLength(att); i++)
         schema.putAttribute(att[i]);
   }

   private Attribute[] createGlobalAttributes(OMSAttributeReader ar) {
      // Two fixed attributes come before the reader's; the array has room for exactly
      // countAttributes reader elements, and any extra element would run past its end.
      Attribute[] att = new Attribute[2+ar.countAttributes()];
      att[0] = new Attribute("conventions", "PRITADOR/timeSeries/mooring/spectroradiometer");
      // Formatted in the default locale's long date style, so the text depends on the locale of
      // the running JVM.
      att[1] = new Attribute("creationDate", DateFormat.getDateInstance(DateFormat.LONG).format(new Date()));

      int i = 2;
      while (ar.hasMoreElements()) {
         att[i] = (Attribute)ar.nextElement();
         i++;
      }
      return att;
   }

   private void setAxes(OMSVariableReader vr) {
      // Slot 0 is the time axis; the remaining slots hold one axis per configured variable.
      ProtoVariable[] axesP = new ProtoVariable[1+vr.countVariables()];

      // Create the unlimited dimension and its accompanying variable
      axesP[0]  = new ProtoVariable("time", Double.TYPE, timeD);
      axesP[0].putAttribute(new Attribute("long_name", "time GMT"));
      axesP[0].putAttribute(new Attribute("units", "serial days (january 1 0000 00:00:00.0 is day 1)"));
      axesP[0].putAttribute(new Attribute("_FillValue", -999.0));
      axesP[0].putAttribute(new Attribute("missing_value", -999.0));

      // Create the other dimensions and variables
      OMSVariable[] v = vr.getVariables();
      for (int i=1; i < vr.countVariables()+1; i++) {
         int j = i-1;
         // Each axis gets its own dimension, named like the variable, with its length taken from
         // that entry's countVariables.
         axesP[i]  = new ProtoVariable(v[j].getName(), Double.TYPE, new Dimension(v[j].getName(), v[j].countVariables()));
         axesP[i].putAttribute(new Attribute("long_name", OMSUtil.getLongName(v[j].getName())));

         String vn = v[j].getName().toLowerCase();
         // Only lon, lat and bank_depth get units; any other axis gets an empty units string.
         String units = "";
         if (vn.equals("lon"))
            units = "degrees_lon";
         else if (vn.equals("lat"))
            units = "degrees_lat";
         else if (vn.equals("bank_depth"))
            units = "meters (- is below the surface)";

         axesP[i].putAttribute(new Attribute("units", units));
      }

      setProtoVariables(axesP);
   }


   private void setProtoVariables(ProtoVariable[] pv) {
      for (int i=0; i < Array.getLength(pv); i++)
         schema.put(pv[i]);
   }

   private void setProtoVariables(ProtoVariable pv) {
      schema.put(pv);
   }

   private Attribute[] createAttributes(OMSSensor sensor) {

      float  depth = -999;
      // depth stays -999 unless a bank_depth variable exists; its values are indexed by bank
      // number, so the array must be longer than the largest bank used.
      for (int i=0; i < variables.length; i++) {
         if (variables[i].getName().equalsIgnoreCase("bank_depth")) {
            float[] depths = variables[i].getValues();
            depth = depths[sensor.getBank()];

	         // On bank 2, adjust the averaged bank depth for individual channels
	         if (sensor.getBank() == 2) {
	            // Channels 11 to 14 subtract 10 and channels 15 and 16 add 10. For example, a bank
	            // depth of 30 gives 20 for channel 12 and 40 for channel 16, while channels 1 to
	            // 10 keep 30.
	            switch (sensor.getChannel()) {
	               case  1:
	                  break;
	               case  2:
	                  break;
	               case  3:
	                  break;
	               case  4:
	                  break;
	               case  5:
	                  break;
	               case  6:
	                  break;
	               case  7:
	                  break;
	               case  8:
	                  break;
	               case  9:
	                  break;
	               case 10:
	                  break;
	               case 11:
	                  depth -= 10;
	                  break;
	               case 12:
	                  depth -= 10;
	                  break;
	               case 13:
	                  depth -= 10;
	                  break;
	               case 14:
	                  depth -= 10;
	                  break;
	               case 15:
	                  depth += 10;
	                  break;
	               case 16:
	                  depth += 10;
	                  break;
            	}
	         }
         }
      }

      String symbol  = OMSUtil.getDataSymbol(sensor);
      float waveLength = OMSUtil.getWavelength(sensor);

      // Every sensor variable gets the same nine attributes; only the values differ.
      return new Attribute[] {
         new Attribute("long_name",       OMSUtil.getLongName(sensor.getName())),
         new Attribute("units",           sensor.getUnits()),
         new Attribute("oasis_bank",      sensor.getBank()),
         new Attribute("oasis_channel",   sensor.getChannel()),
         new Attribute("instrument_depth",depth),
         new Attribute("symbol",          symbol),
         new Attribute("wavelength",      waveLength),
         new Attribute("_FillValue",      -999.0),
         new Attribute("missing_value",   -999.0)
      };
   }

   private ProtoVariable[] setAttributes(OMSSensor[] s) {
      // pv keeps s.length slots; only the first k are filled, and only those are returned.
      ProtoVariable[] pv = new ProtoVariable[s.length];

      // In OMS, type=0 of a port is not being used, so do not list it in the file
      int k = 0;
      for (int i=0; i < s.length; i++) {
         if (s[i].getType() != 0) {
            // Each kept sensor becomes a float variable along the unlimited time dimension, named
            // by OMSUtil.getUniqueName.
            pv[k] = new ProtoVariable(OMSUtil.getUniqueName(s[i]), Float.TYPE, timeD);
            Attribute[] att = createAttributes(s[i]);

            for (int j=0; j < Array.getLength(att); j++)
               pv[k].putAttribute(att[j]);
            k++;
         }
      }

      // Trims the result to the k sensors with a nonzero type; s = {type 1, type 0, type 3}
      // returns two variables.
      return Arrays.copyOf(pv, k);
   }

   /**
    * Called from init while the base class is still being constructed.
    */
   protected abstract OMSSensor[] getSensors();

   /**
    * Initialized before the constructor body runs, so init can already use it.
    */
   protected Dimension timeD  = new UnlimitedDimension("time");

}
