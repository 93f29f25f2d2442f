/*
 * Holds one statement parameter: its value, direction, whether it was written as a constant, NULL
 * or question mark, name and scale. A new one is an unbound, unnamed input of unknown kind with
 * scale -1.
 */
package com.selberix.jdbc;

public class ExecParameter {

   public static final int INPUT_PARAMETER  = 1;
   public static final int RETURN_PARAMETER = 1;
   public static final int OUTPUT_PARAMETER = 2;

   public static final int UNKNOWN       = 0;

   public static final int CONSTANT      = 1;
   public static final int NULL          = 2;
   public static final int QUESTION_MARK = 3;

   public int ioType = INPUT_PARAMETER;
   public int constantType = UNKNOWN;
   public Object value;
   Object whatever;
   public boolean isDefault;
   public String name;

   public int mode = 0;
   public boolean bound;
   public int scale;

   public ExecParameter() {
      value     = null;
      isDefault = false;
      name      = "";
      bound     = false;
      scale     = -1;
   }
}
