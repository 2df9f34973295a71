/*
 * Attaches exception causes by reflection and reads Java system properties.
 */
package com.obnefen.instrument;

import java.lang.reflect.Method;

public class JvmSupport
{
  /**
   * Null when initCause cannot be looked up; setCause then does nothing.
   */
  static Method initCauseMethod;

  static
  {
    try {
      initCauseMethod = Throwable.class.getDeclaredMethod( "initCause", new Class[] {Throwable.class} );
    }
    catch (SecurityException ignore) {
      initCauseMethod = null;
    }
    catch (NoSuchMethodException ignore) {
      initCauseMethod = null;
    }
  }

  public static void setCause( Throwable where, Throwable cause )
  {
    if (initCauseMethod != null) {
      try {
        // Any failure, such as a cause that is already set, is ignored and leaves the throwable
        // unchanged.
        initCauseMethod.invoke( where, new Object[] {cause} );
      }
      catch (Exception e) {
      }
    }
  }

  public static String getJavaVersion()
  {
    return System.getProperty( "java.version" );
  }

  public static String getBootClassPath()
  {
    return System.getProperty( "sun.boot.class.path" );
  }
}
