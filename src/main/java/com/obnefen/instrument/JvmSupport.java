package com.obnefen.instrument;

import java.lang.reflect.Method;

public class JvmSupport
{
  static Method initCauseMethod;
  static Class throwableClass;

  /**
   * Resolves Throwable.initCause reflectively. If it is missing or inaccessible, initCauseMethod
   * stays null and setCause does nothing.
   */
  static
  {
    try {
      if (throwableClass == null)
        throwableClass = classForName( "java.lang.Throwable" );
      initCauseMethod = throwableClass.getDeclaredMethod( "initCause", new Class[] {throwableClass} );
    }
    catch (SecurityException ignore) {
      initCauseMethod = null;
    }
    catch (NoSuchMethodException ignore) {
      initCauseMethod = null;
    }
  }

  /**
   * Best effort: any failure of the call, such as a cause that is already set, is swallowed.
   */
  public static void setCause( Throwable where, Throwable cause )
  {
    if (initCauseMethod != null) {
      try {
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

  /**
   * Rethrows a missing class as an unchecked error.
   */
  static Class classForName( String className )
  {
    try {
      return Class.forName( className );
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }
}
