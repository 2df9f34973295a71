package com.obnefen.tests;

import com.obnefen.instrument.InstrumentationAgent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/** Writes the agent jars that the tests start, and reads class files. */
public class Agents
{
  /** An agent that leaves its Instrumentation in the system properties, under its options. */
  public static class Stash
  {
    public static void premain( String options, Instrumentation inst )
    {
      System.getProperties().put( "obnefen.test." + options, inst );
    }
  }

  /** Prints its options, then the name of every class that it is given. */
  public static class Printing implements ClassFileTransformer
  {
    public static void premain( String options, Instrumentation inst )
    {
      System.out.println( "premain " + options );
      inst.addTransformer( new Printing() );
    }

    public byte[] transform( ClassLoader loader, String className, Class redefined, ProtectionDomain domain,
        byte[] bytes )
    {
      System.out.println( "transform " + className );
      return null;
    }
  }

  static byte[] bytes( Class c ) throws IOException
  {
    return c.getResourceAsStream( "/" + c.getName().replace( '.', '/' ) + ".class" ).readAllBytes();
  }

  /** Writes a jar with the given manifest lines, the classes, and the extra entry (name, text) if given. */
  static File jar( File file, String manifest, Class[] classes, String entry, String text ) throws IOException
  {
    Manifest mf = new Manifest( new ByteArrayInputStream( ("Manifest-Version: 1.0\n" + manifest).getBytes( "UTF-8" ) ) );
    JarOutputStream out = new JarOutputStream( new FileOutputStream( file ), mf );
    for (int i = 0; i < classes.length; i++) {
      out.putNextEntry( new ZipEntry( classes[i].getName().replace( '.', '/' ) + ".class" ) );
      out.write( bytes( classes[i] ) );
    }
    if (entry != null) {
      out.putNextEntry( new ZipEntry( entry ) );
      out.write( text.getBytes( "UTF-8" ) );
    }
    out.close();
    return file;
  }

  /** The Instrumentation that an agent started by InstrumentationAgent.startAgent gets. */
  static synchronized Instrumentation instrumentation() throws IOException
  {
    Instrumentation inst = (Instrumentation) System.getProperties().get( "obnefen.test.stash" );
    if (inst == null) {
      File jar = jar( File.createTempFile( "stash", ".jar" ), "Premain-Class: " + Stash.class.getName() + "\n",
          new Class[] {Stash.class}, null, null );
      jar.deleteOnExit();
      InstrumentationAgent.startAgent( jar + "=stash" );
      inst = (Instrumentation) System.getProperties().get( "obnefen.test.stash" );
    }
    return inst;
  }
}
