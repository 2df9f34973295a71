/*
 * Starts agents two ways and checks what they print: in a child JVM through run, which patches the
 * build's classes into java.base as an application run does, and in this JVM through
 * InstrumentationAgent.startAgent. count matches whole output lines, so the assertions can demand
 * that each class reached the transformer exactly once. Tests that add transformers to the shared
 * Instrumentation from Agents.instrumentation remove them in finally, so tests that run later see
 * none of them.
 */
package com.obnefen.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnefen.instrument.InstrumentationAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentTest
{
  /** An application that also defines a class through a loader of its own. */
  public static class App
  {
    public static class Hello
    {
    }

    static class Own extends ClassLoader
    {
      Class define( String name, byte[] b )
      {
        return defineClass( name, b, 0, b.length );
      }
    }

    public static void main( String[] args ) throws Exception
    {
      // Hello is named only by this string and never referenced directly, so the application class
      // loader never loads it, and its one definition is the one through Own.
      String hello = "com.obnefen.tests.AgentTest$App$Hello";
      byte[] b = App.class.getResourceAsStream( "/" + hello.replace( '.', '/' ) + ".class" ).readAllBytes();
      System.out.println( "defined " + new Own().define( hello, b ).getName() );
    }
  }

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Builds a jar whose manifest names Agents.Printing as Premain-Class and which holds only that
   * class.
   */
  File printingAgent() throws Exception
  {
    return Agents.jar( folder.newFile( "agent.jar" ), "Premain-Class: " + Agents.Printing.class.getName() + "\n",
        new Class[] {Agents.Printing.class}, null, null );
  }

  /** Runs App as the README runs an application, with the given folder or jar in front of the build's classes. */
  static String run( String patchFirst, String option, String classPath ) throws Exception
  {
    List command = new ArrayList();
    command.add( System.getProperty( "java.home" ) + "/bin/java" );
    command.add( "--patch-module" );
    // patchFirst is put in front of target/classes, so a folder passed with a trailing path
    // separator overrides the build's classes; with an empty string only the build's classes patch
    // java.base.
    command.add( "java.base=" + patchFirst + "target/classes" );
    // Only java.base stays in the module graph, so java.lang.instrument comes from the patched
    // classes, which java.base exports to the class path only through the option below.
    command.add( "--limit-modules" );
    command.add( "java.base" );
    command.add( "--add-exports" );
    command.add( "java.base/java.lang.instrument=ALL-UNNAMED" );
    if (option != null)
      command.add( option );
    command.add( "-cp" );
    command.add( "target/test-classes" + File.pathSeparator + classPath );
    command.add( App.class.getName() );
    // Merging stderr into stdout keeps the error messages in order with the printed lines, which
    // wrongVersionEndsTheJvm relies on when it checks the first line.
    ProcessBuilder builder = new ProcessBuilder( command ).redirectErrorStream( true );
    // Lets the child JVM find native libraries in target, such as the one that an -Xrunagent
    // option loads.
    builder.environment().put( "LD_LIBRARY_PATH", "target" );
    Process process = builder.start();
    // All output is read before waitFor, so the child cannot stall on a full pipe, and the exit
    // code is appended as the last line.
    String output = new String( process.getInputStream().readAllBytes(), "UTF-8" );
    return output + "exit " + process.waitFor() + "\n";
  }

  /**
   * Counts the lines equal to line: a match must end in a newline and start the output or follow a
   * newline, so for xpremain a=1 then premain a=1, each ending in a newline, the count is 1.
   */
  static int count( String output, String line )
  {
    int n = 0;
    for (int at = output.indexOf( line + "\n" ); at != -1; at = output.indexOf( line + "\n", at + 1 ))
      if (at == 0 || output.charAt( at - 1 ) == '\n')
        n++;
    return n;
  }

  /**
   * premain ran once with options a=1, each of App, App.Own and App.Hello reached the transformer
   * exactly once, Hello's definition finished, and the JVM exited with 0.
   */
  static void assertAgentSawTheApplication( String output )
  {
    assertEquals( output, 1, count( output, "premain a=1" ) );
    assertEquals( output, 1, count( output, "transform " + App.class.getName() ) );
    assertEquals( output, 1, count( output, "transform " + App.Own.class.getName() ) );
    assertEquals( output, 1, count( output, "transform " + App.Hello.class.getName() ) );
    assertEquals( output, 1, count( output, "defined " + App.Hello.class.getName() ) );
    assertTrue( output, output.endsWith( "exit 0\n" ) );
  }

  @Test
  public void agentNamedByAResourceSeesEveryApplicationClass() throws Exception
  {
    File agent = printingAgent();
    File resource = Agents.jar( folder.newFile( "agents.jar" ), "", new Class[0],
        "META-INF/com.obnefen.instrument.agent", agent.getName() + "=a=1\n" );
    // One in a folder is not decoded, and does not stop the one in the jar.
    File inFolder = new File( folder.newFolder( "classes", "META-INF" ), "com.obnefen.instrument.agent" );
    java.nio.file.Files.write( inFolder.toPath(), "agent.jar=a=2\n".getBytes() );
    // The folder comes first on the class path, so its resource is met before the jar's; it must
    // be reported once as not decodable while premain still runs with a=1 only.
    String output = run( "", null, inFolder.getParentFile().getParent() + File.pathSeparator + resource );
    assertEquals( output, 1, count( output, "cannot decode " + inFolder.toURI().toURL() ) );
    assertAgentSawTheApplication( output );
  }

  @Test
  public void agentOnTheCommandLineSeesEveryApplicationClassOnce() throws Exception
  {
    assertAgentSawTheApplication( run( "", "-Xrunagent:" + printingAgent() + "=a=1", "" ) );
  }

  /**
   * Its premain is an instance method, which startAgent must report as not static.
   */
  public static class NonStatic
  {
    public void premain( String options, Instrumentation inst )
    {
    }
  }

  @Test
  public void startAgentReportsAndSkipsAgentsThatCannotStart() throws Exception
  {
    File missing = new File( folder.getRoot(), "missing.jar" );
    File noPremain = Agents.jar( folder.newFile( "no-premain.jar" ), "", new Class[0], null, null );
    File redefining = Agents.jar( folder.newFile( "redefining.jar" ), "Premain-Class: "
        + Agents.Stash.class.getName() + "\nCan-Redefine-Classes: true\n", new Class[] {Agents.Stash.class}, null, null );
    File nonStatic = Agents.jar( folder.newFile( "non-static.jar" ), "Premain-Class: " + NonStatic.class.getName()
        + "\n", new Class[] {NonStatic.class}, null, null );
    File next = Agents.jar( folder.newFile( "next.jar" ), "Premain-Class: " + Agents.Stash.class.getName()
        + "\nBoot-Class-Path: next.jar\n", new Class[] {Agents.Stash.class}, null, null );
    PrintStream err = System.err;
    ByteArrayOutputStream messages = new ByteArrayOutputStream();
    System.setErr( new PrintStream( messages, true ) );
    try {
      InstrumentationAgent.startAgent( "" );
      // Five colon-separated entries that each fail in their own way; the expected messages come
      // in list order, so one failing agent does not stop the ones after it.
      InstrumentationAgent.startAgent( missing + ":" + noPremain + ":" + redefining + "=x:" + nonStatic + ":" + next
          + "=next" );
    }
    finally {
      System.setErr( err );
    }
    assertEquals( "Usage: -Xrunagent:agent1.jar=options:agent2.jar=options:...\n"
        + "Instrumentation: Unable to load agent " + missing + "\n"
        + "Instrumentation: Missing Pre-Main Manifest attribute (" + noPremain + ")\n"
        + "Instrumentation: agent ignored, as redefine is not supported (" + redefining + ")\n"
        + "Instrumentation: Method public void " + NonStatic.class.getName()
        + ".premain(java.lang.String,java.lang.instrument.Instrumentation) is not static\n"
        + "Instrumentation: Unable to add " + next.toURI().toURL() + " to boot class path.\n", messages.toString() );
    // next.jar's Boot-Class-Path could not be added, yet its Stash premain still ran with options
    // next and stored its Instrumentation.
    assertTrue( System.getProperties().get( "obnefen.test.next" ) instanceof Instrumentation );
  }

  @Test
  public void wrongVersionEndsTheJvm() throws Exception
  {
    // The version file lies in a folder put ahead of the build's classes in the java.base patch;
    // the child must print the wrong-version message first and exit with 1.
    File version = new File( folder.newFolder( "META-INF" ), "com.obnefen.instrument.java.version" );
    java.nio.file.Files.write( version.toPath(), "1.0\n".getBytes() );
    String output = run( folder.getRoot() + File.pathSeparator, null, "" );
    assertTrue( output, output.startsWith( "Instrumentation: Wrong version of instrumentation.\n" ) );
    assertTrue( output, output.endsWith( "exit 1\n" ) );
  }

  /** Appends a byte to the class that it is given, or passes. */
  static class Marking implements ClassFileTransformer
  {
    final boolean append;
    final List seen = new ArrayList();

    Marking( boolean append )
    {
      this.append = append;
    }

    public byte[] transform( ClassLoader loader, String className, Class redefined, ProtectionDomain domain,
        byte[] bytes )
    {
      if (!"chain.Probe".equals( className ))
        return null;
      seen.add( bytes );
      if (!append)
        return null;
      // A copy one byte longer, ending in a zero byte, so each appending transformer grows the
      // class by one.
      byte[] result = new byte[bytes.length + 1];
      System.arraycopy( bytes, 0, result, 0, bytes.length );
      return result;
    }
  }

  @Test
  public void transformersChainInTheOrderAdded() throws Exception
  {
    Instrumentation inst = Agents.instrumentation();
    Marking first = new Marking( true ), passing = new Marking( false ), second = new Marking( true );
    inst.addTransformer( first );
    inst.addTransformer( passing );
    inst.addTransformer( second );
    try {
      byte[] bytes = Agents.bytes( App.Hello.class );
      byte[] result = InstrumentationAgent.transformClassBytes( null, "chain.Probe", bytes, 0, bytes.length, null );
      // For L input bytes, first returns L + 1, passing returns null so second gets first's very
      // array, and second makes L + 2.
      assertEquals( bytes.length + 2, result.length );
      assertEquals( bytes.length + 1, ((byte[]) passing.seen.get( 0 )).length );
      assertSame( passing.seen.get( 0 ), second.seen.get( 0 ) );
      assertTrue( inst.removeTransformer( first ) );
      assertFalse( inst.removeTransformer( first ) );
      result = InstrumentationAgent.transformClassBytes( null, "chain.Probe", bytes, 0, bytes.length, null );
      assertEquals( 1, first.seen.size() );
      // With first removed only second appends, so the result is L + 1 and first saw nothing more.
      assertEquals( bytes.length + 1, result.length );
    }
    finally {
      // Removing again is harmless, as the false of the second remove above shows, and keeps these
      // out of later tests.
      inst.removeTransformer( first );
      inst.removeTransformer( passing );
      inst.removeTransformer( second );
    }
  }
}
