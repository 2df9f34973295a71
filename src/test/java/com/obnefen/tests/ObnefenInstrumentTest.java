/*
 * Tests the static ObnefenInstrument.defineClass hook: for a ClassLoader it runs the registered
 * transformers and defines their result in that loader, also when the loader is asked for a
 * superclass during that definition, and for any other object it calls the object's own
 * defineClass with the arguments unchanged.
 */
package com.obnefen.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ObnefenInstrumentTest
{
  public static class Base
  {
  }

  public static class Greeting extends Base
  {
    public String toString()
    {
      return "hello";
    }
  }

  /**
   * Defines Greeting's superclass, when the JVM asks for it, through the hook too, and notes
   * whether the outer definition is still active after that inner one.
   */
  static class Loader extends ClassLoader
  {
    boolean activeForBase;

    public Class loadClass( String name ) throws ClassNotFoundException
    {
      if (!name.equals( Base.class.getName() ))
        return super.loadClass( name );
      try {
        byte[] bytes = Agents.bytes( Base.class );
        // Runs while Greeting is being defined, since its superclass is loaded then, so this is a
        // hook call inside another one.
        Class base = ObnefenInstrument.defineClass( this, name, bytes, 0, bytes.length );
        // The test expects true here, right after Base's nested definition returned.
        activeForBase = ObnefenInstrument.isActive( name );
        return base;
      }
      catch (Throwable e) {
        throw new ClassNotFoundException( name, e );
      }
    }
  }

  /** Not a ClassLoader, but with a public defineClass. */
  public static class Defining
  {
    List calls = new ArrayList();

    public Class defineClass( String name, byte[] b, int off, int len )
    {
      calls.add( name + " " + off + " " + len );
      // Returns String.class so the test can see the hook hand back this method's result.
      return String.class;
    }
  }

  /** Replaces "hello" with "HELLO" in the bytes of Greeting, named without loading it. */
  static class Upper implements ClassFileTransformer
  {
    static final String GREETING = "com.obnefen.tests.ObnefenInstrumentTest$Greeting";

    List loaders = new ArrayList();

    public byte[] transform( ClassLoader loader, String className, Class redefined, ProtectionDomain domain,
        byte[] bytes )
    {
      if (!GREETING.equals( className ))
        return null;
      loaders.add( loader );
      // Cloned so the caller's array stays as it was; every 5-byte run hello, including the
      // constant that toString returns, becomes HELLO.
      byte[] result = bytes.clone();
      for (int i = 0; i + 5 <= result.length; i++)
        if (new String( result, i, 5 ).equals( "hello" ))
          System.arraycopy( "HELLO".getBytes(), 0, result, i, 5 );
      return result;
    }
  }

  @Test
  public void loaderDefinesWhatTheTransformersReturn() throws Throwable
  {
    Instrumentation inst = Agents.instrumentation();
    Upper upper = new Upper();
    inst.addTransformer( upper );
    try {
      byte[] bytes = Agents.bytes( Greeting.class );
      // The class sits at offset 2 of an array 3 bytes longer, so for length L the hook must use
      // bytes 2 to L + 1 only.
      byte[] padded = new byte[bytes.length + 3];
      System.arraycopy( bytes, 0, padded, 2, bytes.length );
      Loader loader = new Loader();
      Class greeting = ObnefenInstrument.defineClass( loader, Greeting.class.getName(), padded, 2, bytes.length );
      assertSame( loader, greeting.getClassLoader() );
      assertEquals( "HELLO", greeting.newInstance().toString() );
      assertTrue( upper.loaders.contains( loader ) );
      assertTrue( loader.activeForBase );
      assertFalse( ObnefenInstrument.isActive( null ) );
    }
    finally {
      inst.removeTransformer( upper );
    }
  }

  @Test
  public void otherObjectsHaveTheirOwnDefineClassCalled() throws Throwable
  {
    Defining defining = new Defining();
    // Defining is no ClassLoader, so its own defineClass gets x.Y, offset 1 and length 6 as
    // passed.
    assertSame( String.class, ObnefenInstrument.defineClass( defining, "x.Y", new byte[8], 1, 6 ) );
    assertEquals( "[x.Y 1 6]", defining.calls.toString() );
  }
}
