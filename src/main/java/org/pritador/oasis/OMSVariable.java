package org.pritador.oasis;

import java.io.Serializable;
import java.lang.reflect.Array;

// Simple class used to bundle up the variables in configuration
class OMSVariable implements Serializable
 {
  OMSVariable(String name, float[] values)
    {
      this.name = name;
      // The array is kept by reference, so getValues() returns the same array.
      this.values = values;
    }

  // #################################
  // P A C K A G E    M E T H O D S
  String getName()
   {return name;}

  float[] getValues()
   {return values;}

  /**
   * Counts the values on the variable line, not the number of variables.
   */
  int countVariables()
   { return Array.getLength(values); }


  // #################################
  // P R I V A T E    V A R I A B L E S
  private String name;
  private float[] values;
 }
