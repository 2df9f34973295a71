package com.obnefen.instrument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Run by the build: passes the running JDK's own class files through the instrumentation and
 * writes the results into the build's classes, so that the jar puts them in front of the JDK's.
 * Arguments: the classes folder, then the internal names of the classes.
 */
public class JdkClassPatcher
{
  public static void main( String[] args ) throws IOException
  {
    for (int i = 1; i < args.length; i++) {
      // jrt: gives the JDK's own bytes, even when a patched copy is in front of them.
      InputStream in = new URL( "jrt:/java.base/" + args[i] + ".class" ).openStream();
      byte[] bytes = in.readAllBytes();
      in.close();
      byte[] transformed = InstrumentationAgent.transformClass( args[i], bytes );
      File file = new File( args[0], args[i] + ".class" );
      file.getParentFile().mkdirs();
      FileOutputStream out = new FileOutputStream( file );
      out.write( transformed );
      out.close();
    }
    InstrumentationAgent.printDone();
  }
}
