package java.lang;

import com.obnefen.instrument.JvmSupport;
import com.obnefen.instrument.InstrumentationAgent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;

/**
 * Static hooks placed in java.lang so that they can reach the
 * package-level members of ClassLoader. Class definitions routed through
 * here are passed to the instrumentation agent for transformation first.
 *
 * @see ClassLoader
 */
abstract public class ObnefenInstrument {

  static ThreadLocal threadState;

  static { InstrumentationAgent.initialize(); }

  /*************************************************************
   **************** Instrumentation API ************************
   *************************************************************/
  
  private static final Class[] defineClassWithNameTypes = new Class[] {
    String.class,
    byte[].class,
    int.class,
    int.class
  };
  private static final Class[] defineClassNoNameTypes = new Class[] {
    byte[].class,
    int.class,
    int.class
  };
  private static final Class[] defineClassWithDomainTypes = new Class[] {
    String.class,
    byte[].class,
    int.class,
    int.class,
    ProtectionDomain.class
  };
  
    /**
     * Define a class in the given loader from the bytes in an array.
     *
     * @param name   if non-null, checked for consistency with the name in the data
     * @param b      array containing the class image
     * @param off    offset of the first byte in the class image in the array
     * @param len    length of the class image
     * @return result of ClassLoader's defineClass called with transformed bytes
     */
  public static Class defineClass(Object that, String name, byte[] b, int off, int len)
    throws Throwable
  {
    // Only a real ClassLoader goes through the agent; any other object only has its own
    // defineClass called.
    if (that instanceof ClassLoader) {
      return doDefineClass((ClassLoader)that, name, b, off, len, null);
    } else {
      // Not a ClassLoader: call its own defineClass reflectively.
      return reflectiveDefineClass( that,
				    new Object[] { name, b, new Integer(off), new Integer(len) },
				    defineClassWithNameTypes
				    );
    }
  }

  /**
   * Define a class in the given loader from the bytes in an array.
   *
   * @param b      array containing the class image
   * @param off    offset of the first byte in the class image in the array
   * @param len    length of the class image
   * @return result of ClassLoader's defineClass called with transformed bytes
   */
  public static Class defineClass(Object that, byte[] b, int off, int len)
    throws Throwable
  {
    if (that instanceof ClassLoader) {
      return doDefineClass((ClassLoader)that, null, b, off, len, null);
    } else {
      // Not a ClassLoader: call its own defineClass reflectively.
      return reflectiveDefineClass( that, 
				    new Object[] { b, new Integer(off), new Integer(len) },
				    defineClassNoNameTypes
				    );
    }
  }

  /**
   * Define a class in the given loader from the bytes in an array.
   *
   * @param name        if non-null, checked for consistency with the name in the data
   * @param b           array containing the class image
   * @param off         offset of the first byte in the class image in the array
   * @param len         length of the class image
   * @param domain      the `ProtectionDomain` for this class
   * @return result of ClassLoader's defineClass called with transformed bytes
   */
  public static Class defineClass(Object that, 
                                  String name, byte[] b, int off, int len,
                                  ProtectionDomain domain)
      throws Throwable
  {
    if (that instanceof ClassLoader) {
      return doDefineClass((ClassLoader)that, name, b, off, len, domain);
    } else {
      // Not a ClassLoader: call its own defineClass reflectively.
      return reflectiveDefineClass( that,
				    new Object[] { name, b, new Integer(off), new Integer(len), domain },
				    defineClassWithDomainTypes
				    );
    }
  }

  /**
   * Reflectively call `defineClass' with the given parameters on the given `that`.
   */
  private static Class reflectiveDefineClass(Object that, Object[] params, Class[] paramTypes)
      throws NoSuchMethodError, InternalError, Throwable
    {
      // getMethod finds only public methods, so a non-loader must declare a public defineClass
      // with exactly these parameter types.
      Method defineClassMethod;
      try {
        defineClassMethod = that.getClass().getMethod("defineClass", paramTypes);
      } catch (NoSuchMethodException e) {
        throw new NoSuchMethodError(e.getMessage());
      }
      
      try {
	      // The params array must match paramTypes in count and order, or invoke throws
	      // IllegalArgumentException.
	      return (Class)defineClassMethod.invoke( that, params );
      } catch (IllegalArgumentException e) {
      	// An argument mismatch means the caller built the wrong array, so it is reported as an
      	// InternalError.
      	InternalError ie
      	  = new InternalError("[Obnefen Instrumentation] " + e.getMessage());
      	JvmSupport.setCause(ie, e);
	    throw ie;
      } catch (IllegalAccessException e) {
	      SecurityException se = new SecurityException(e.getMessage());
        JvmSupport.setCause(se, e);
	    throw se;
      } catch (InvocationTargetException e) {
	      // rethrow what defineClass itself threw
      	throw e.getTargetException();
      }

    }

  /**
   * Per-thread record of whether a hooked loader's defineClass is running, and which loader runs
   * it.
   */
  static class State {
    boolean active;
    ClassLoader current;
  }

  static synchronized private State getState() {
    if (threadState == null) {
      // The initial value gives each thread its own State on first get.
      class ActiveStateThreadLocal extends ThreadLocal {
        protected Object initialValue() { 
          return new State();
        }
      }
      threadState = new ActiveStateThreadLocal();
    }
    return (State)threadState.get();
  }

  /**
   * Returns true only while this thread is inside the loader call made by doDefineClass.
   */
  static public boolean isActive(String name) {
    return getState().active;
  }

  private static Class doDefineClass(ClassLoader that, 
				     String name, byte[] b, int off, int len, 
				     ProtectionDomain domain)
    throws ClassFormatError 
  {

    // The transform runs before the state is marked, so classes loaded during the transform are
    // not reported as active.
    byte[] newBytes= InstrumentationAgent.transformClassBytes( that, name, b, off, len, domain );
    
    /* Mark this thread as defining through the hook while the loader
       runs; a null result means the original bytes are used.
    */
    State state = getState();
    // The previous loader and flag are saved so a definition nested inside another restores the
    // outer ones when it ends.
    ClassLoader oldLoader = state.current;
    boolean oldActive = state.active;
    try {
      state.current = that;
      state.active = true;
      // Without new bytes, the original array is passed with its own offset and length;
      // replacement bytes are used whole, from index 0.
      if (newBytes == null) {
        return that.defineClass( name, b, off, len, domain );
      } else { 
        return that.defineClass( name, newBytes, 0, newBytes.length, domain );
      }
    } finally {
      state.active = oldActive;
      state.current = oldLoader;
    }
  }

  /********
   * java.lang.instrument.Instrumentation support functions
   ********/

  /**
   * Adds the URL to the boot class path. Only callers loaded by the
   * boot loader may do so.
   */
  public static void appendToBootstrapClassLoaderSearch(URL url)
  {
    try {
      // Check caller
      if (ClassLoader.getCallerClassLoader() != null) {
	    // SecurityException is not an Error, so the catch below does not swallow it and it reaches
	    // the caller.
	    throw new SecurityException();
      }

      /*
       * Add it
       */
      ClassLoader.getBootstrapClassPath().addURL(url);            
    } catch (Error e) {
      // An Error while adding the URL is only reported, and the path stays as it was.
      System.err.println("Instrumentation: Unable to add " + url + " to boot class path.");
    }
  }

}
