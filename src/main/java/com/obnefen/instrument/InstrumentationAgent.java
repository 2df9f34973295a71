/*
 * Implements Instrumentation on top of a static, ordered list of ClassFileTransformers and starts
 * the agents that use it. The single instance registers a ClassFileInstrumenter when it is
 * created, and agents add more transformers through the Instrumentation they receive in premain.
 * The static transformClass and transformClassBytes pass class bytes through a snapshot of that
 * list in registration order. Agents come either from a command-line spec given to startAgent or,
 * through initialize, from META-INF/com.obnefen.instrument.agent resources. Each agent jar's
 * Premain-Class is loaded in its own class loader, and its premain(String, Instrumentation) is
 * called with this instance. Redefinition, class listing, object sizes and appendToClassPath are
 * not provided.
 */
package com.obnefen.instrument;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The class replacing java.lang.instrument.Instrumentation.This wraps the native ObnefenInstrument into
 * something much more managable.
 * 
 */
public class InstrumentationAgent implements Instrumentation
{
  /**
   * Guarded by its own monitor. transformerArray is a snapshot of it that is set to null on every
   * change and rebuilt lazily; because it is volatile, readers can use it without locking. This
   * field must stay declared before INSTANCE, whose constructor adds to the list during class
   * initialization.
   */
  static List transformers = new ArrayList();
  static volatile ClassFileTransformer[] transformerArray;
  /**
   * Set by startAgent, so that a later initialize does not also load agents from resources.
   */
  private static boolean agentsStarted;
  private static boolean systemAgentsLoaded;

  private static final InstrumentationAgent INSTANCE = new InstrumentationAgent();

  private InstrumentationAgent()
  {
    // Added before any agent starts, so it comes first in transformer order.
    addTransformer( new ClassFileInstrumenter() );
  }

  public void addTransformer( ClassFileTransformer transformer ) throws NullPointerException
  {
    synchronized (transformers) {
      transformers.add( transformer );
      transformerArray = null;
    }
  }

  public boolean removeTransformer( ClassFileTransformer transformer ) throws NullPointerException
  {
    synchronized (transformers) {
      // The snapshot is dropped even when the transformer was not registered; the next read then
      // rebuilds an equal array.
      transformerArray = null;
      return transformers.remove( transformer );
    }
  }

  /**
   * A caller keeps the array it received even if the list changes meanwhile, so a transformation
   * in progress finishes with the old set of transformers.
   */
  private static ClassFileTransformer[] getTransformers()
  {
    // The field is read once: another thread may clear it at any moment.
    ClassFileTransformer[] array = transformerArray;
    if (array == null) {
      synchronized (transformers) {
        transformerArray = array = (ClassFileTransformer[]) transformers.toArray( new ClassFileTransformer[transformers.size()] );
      }
    }
    return array;
  }

  /**
   * Redefinition is reported as unsupported, and loadAgent accordingly refuses agents whose
   * manifest asks for it.
   */
  public boolean isRedefineClassesSupported()
  {
    return false;
  }

  public void redefineClasses( ClassDefinition[] definitions ) throws ClassNotFoundException,
      UnmodifiableClassException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * These queries return empty results or zero instead of throwing.
   */
  public Class[] getAllLoadedClasses()
  {
    return new Class[0];
  }

  public Class[] getInitiatedClasses( ClassLoader loader )
  {
    return new Class[0];
  }

  public long getObjectSize( Object objectToSize )
  {
    return 0;
  }

  public void appendToBootstrapClassLoaderSearch( String jarList )
  {
    // Each token must parse as a URL. A plain path such as /x/a.jar has no protocol, so it raises
    // MalformedURLException and is skipped without a message, while file:/x/a.jar is accepted.
    StringTokenizer st = new StringTokenizer( jarList, File.pathSeparator );
    while (st.hasMoreElements()) {
      try {
        URL url = new URL( st.nextToken() );
        ObnefenInstrument.appendToBootstrapClassLoaderSearch( url );
      }
      catch (MalformedURLException ignore) {
      }
    }
  }

  public void appendToClassPath( String jarList )
  {
    throw new UnsupportedOperationException();
  }

  /**
   * The classFile argument contains the original content of the class file. The registered transformers are called in
   * turn and the resulting content of the class file is returned. If no transformers are registered, null is returned.
   */
  public static byte[] transformClassBytes( ClassLoader classLoader, String className, byte[] classfileBuffer,
      int offset, int length, ProtectionDomain pd ) throws ClassFormatError
  {
    ClassFileTransformer[] array = getTransformers();
    if (array.length == 0)
      return null;

    byte[] classFile;
    // When offset 0 and length cover the whole buffer, the buffer is passed on without copying;
    // otherwise only the window is copied, so offset 4 and length 100 give a new 100-byte array
    // holding bytes 4 to 103.
    if (offset == 0 && length == classfileBuffer.length)
      classFile = classfileBuffer;
    else {
      classFile = new byte[length];
      System.arraycopy( classfileBuffer, offset, classFile, 0, length );
    }

    // Each transformer receives the output of the previous one, and a null result keeps the
    // current bytes. So once any transformer is registered the result is never null, even if none
    // of them changed anything.
    int count = array.length;
    for (int i = 0; i < count; i++) {
      ClassFileTransformer transformer = array[i];
      byte[] transformed;
      try {
        // classBeingRedefined is always null here, as redefinition is not supported.
        transformed = transformer.transform( classLoader, className, null, pd, classFile );
      }
      catch (IllegalClassFormatException e) {
        // The first failing transformer ends the chain: later ones do not run and the error
        // reaches the caller, with the original exception attached as its cause where the JVM
        // allows it.
        ClassFormatError classFormatError = new ClassFormatError( e.getMessage() );
        JvmSupport.setCause( classFormatError, e );
        throw classFormatError;
      }
      if (transformed != null)
        classFile = transformed;
    }
    return classFile;
  }

  /**
   * Parses '-Xrunagent' style agent specifications. The format of the specification is
   * jar1.jar{=options}[:jar2.jar{=options}...].
   */
  private void parseAgentOptions( String optionString )
  {
    // An empty spec prints usage and loads nothing.
    if (optionString.length() == 0) {
      System.err
          .println( "Usage: -Xrunagent:agent1.jar=options" + File.pathSeparator + "agent2.jar=options"
              + File.pathSeparator + "..." );
      return;
    }
    // With ':' as the path separator, a.jar=x=y:b.jar gives the tokens a.jar=x=y and b.jar. The
    // first splits at its first '=' into jar a.jar with options x=y, and the second gets options
    // "". Options therefore cannot contain the path separator.
    StringTokenizer st = new StringTokenizer( optionString, File.pathSeparator );
    while (st.hasMoreElements()) {
      String token = st.nextToken();
      int equals = token.indexOf( '=' );
      String options;
      File jarFile;
      if (equals != -1) {
        options = token.substring( equals + 1 );
        jarFile = new File( token.substring( 0, equals ) );
      }
      else {
        options = "";
        jarFile = new File( token );
      }
      try {
        loadAgent( jarFile, options );
      }
      catch (IOException e) {
        // A failing agent is reported, and the remaining tokens are still processed.
        System.err.println( "Instrumentation: Unable to install agent " + jarFile + "; with options=\"" + options
            + "\"" );
        e.printStackTrace( System.err );
      }
    }
  }

  /**
   * Loads a specific agent, support both agent jars and system agent properties defined in META-INF. The agent jar
   * should point to an existing file.
   */
  private void loadAgent( File agentJar, String options ) throws IOException
  {
    // A relative agent path is resolved against the current working directory; Boot-Class-Path and
    // Class-Path entries are later resolved against this jar's directory.
    agentJar = agentJar.getAbsoluteFile();
    JarFile jarFile;
    try {
      jarFile = new JarFile( agentJar );
    }
    catch (IOException e) {
      // A jar that cannot be opened is reported and skipped here rather than thrown to the caller.
      System.err.println( "Instrumentation: Unable to load agent " + agentJar );
      return;
    }
    Manifest manifest = jarFile.getManifest();
    // A jar without a manifest has no Premain-Class, and is reported below as such.
    Map mainAttributes = manifest == null ? new Attributes() : manifest.getMainAttributes();
    String className = (String) mainAttributes.get( new Attributes.Name( "Premain-Class" ) );
    String bootClasspath = (String) mainAttributes.get( new Attributes.Name( "Boot-Class-Path" ) );
    String classpath = (String) mainAttributes.get( new Attributes.Name( "Class-Path" ) );
    String canRedefine = (String) mainAttributes.get( new Attributes.Name( "Can-Redefine-Classes" ) );
    // The needed attributes are read before closing; the agent class loader opens the jar again on
    // its own.
    jarFile.close();
    // Only the value true, ignoring surrounding spaces, rejects the agent.
    if (canRedefine != null && "true".equals( canRedefine.trim() )) {
      System.err.println( "Instrumentation: agent ignored, as redefine is not supported (" + agentJar + ")" );
      return;
    }
    if (className == null) {
      System.err.println( "Instrumentation: Missing Pre-Main Manifest attribute (" + agentJar + ")" );
      return;
    }

    List classPathList = new ArrayList();
    // The agent jar comes first, so its classes take precedence over those from Class-Path
    // entries.
    classPathList.add( agentJar.toURL() );
    // Boot-Class-Path entries go to the bootstrap search rather than the agent loader, and they
    // are added before the Premain class is loaded.
    if (bootClasspath != null) {
      List bootClassloaderURLs = new ArrayList();
      addClassPathEntries( agentJar, bootClasspath, bootClassloaderURLs );
      for (int i = 0; i < bootClassloaderURLs.size(); i++) {
        URL url = (URL) bootClassloaderURLs.get( i );
        ObnefenInstrument.appendToBootstrapClassLoaderSearch( url );
      }
    }
    if (classpath != null)
      addClassPathEntries( agentJar, classpath, classPathList );

    // A null parent makes the bootstrap loader the parent. Agent classes therefore see bootstrap
    // classes and this loader's URLs, but nothing from the application class path.
    ClassLoader agentLoader = new URLClassLoader( (URL[]) classPathList.toArray( new URL[classPathList.size()] ), null );
    Class preMainClass;
    try {
      // The manifest value is trimmed only here; the messages show it untrimmed.
      preMainClass = agentLoader.loadClass( className.trim() );
    }
    catch (ClassNotFoundException e) {
      System.err.println( "Instrumentation: Unable to load Pre-Main class " + className );
      e.printStackTrace( System.err );
      return;
    }
    invokePremain( preMainClass, options );
  }

  private void invokePremain( Class preMainClass, String options )
  {
    Method premainMethod;
    try {
      // Only the two-argument premain(String, Instrumentation) form is accepted.
      premainMethod = preMainClass.getMethod( "premain", new Class[] {String.class, Instrumentation.class} );
      if (!Modifier.isStatic( premainMethod.getModifiers() )) {
        System.err.println( "Instrumentation: Method " + premainMethod + " is not static" );
        return;
      }
      if (!Modifier.isPublic( premainMethod.getModifiers() )) {
        System.err.println( "Instrumentation: Method " + premainMethod + " is not public" );
        return;
      }
    }
    catch (SecurityException e) {
      System.err
          .println( "Instrumentation: Unable to locate premain(String, Instrumentation) for Pre-Main class "
              + preMainClass );
      e.printStackTrace( System.err );
      return;
    }
    catch (NoSuchMethodException e) {
      System.err.println( "Instrumentation: Pre-Main class " + preMainClass.getName()
          + " has no method premain(String,Instrumentation)" );
      e.printStackTrace( System.err );
      return;
    }
    try {
      // premain is called statically with this instance, through which the agent registers its
      // transformers. Any failure, including an exception thrown by premain itself, is printed and
      // not rethrown, so later agents still load.
      premainMethod.invoke( null, new Object[] {options, this} );
    } catch (IllegalArgumentException e) {
      System.err
          .println( "Instrumentation: Unable to invoke premain(String, Instrumentation) for Pre-Main class "
              + preMainClass.getName() );
      e.printStackTrace( System.err );
      return;
    } catch (IllegalAccessException e) {
      System.err
          .println( "Instrumentation: Unable to invoke premain(String, Instrumentation) for Pre-Main class "
              + preMainClass.getName() );
      e.printStackTrace( System.err );
      return;
    } catch (InvocationTargetException e) {
      System.err
          .println( "Instrumentation: Unable to invoke premain(String, Instrumentation) for Pre-Main class "
              + preMainClass.getName() );
      e.printStackTrace( System.err );
      return;
    }
  }

  private void addClassPathEntries( File jarFile, String classpath, List classPathList )
  {
    // Entries are separated by whitespace. For an agent at /opt/a/agent.jar, Class-Path lib/x.jar
    // /usr/y.jar yields /opt/a/lib/x.jar and /usr/y.jar; each is added only if the file exists and
    // is otherwise dropped silently.
    StringTokenizer st = new StringTokenizer( classpath.trim(), " \t\r\n" );
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      File file;
      if (token.startsWith( "/" ))
        file = new File( token );
      else
        file = new File( jarFile.getParent(), token );
      if (file.exists()) {
        try {
          classPathList.add( file.toURL() );
        }
        catch (MalformedURLException ignore) {
        }
      }
    }
  }

  /**
   * Static entry point for starting agents from the command line. This method will not load agents
   * from the META-INF resources.
   */
  public static void startAgent( String options )
  {
    // Set first, so resource agents are skipped whenever agents were given on the command line.
    agentsStarted = true;
    INSTANCE.parseAgentOptions( options );
  }

  /**
   * Forwards the raw byte array to the registered transformers, unless ObnefenInstrument reports the class as active.
   */
  public static byte[] transformClass( String className, byte[] originalClass ) throws ClassFormatError
  {
    // Internal names such as a/b/C become a.b.C before the check and are passed to the
    // transformers in that dotted form; a null name stays null. The class loader and protection
    // domain are passed as null.
    className = className == null ? null : className.replace( '/', '.' );
    if (ObnefenInstrument.isActive( className ))
      return null;
    return transformClassBytes( null, className, originalClass, 0, originalClass.length, null );
  }

  /**
   * Prints 'DONE.' to standard output.
   */
  public static void printDone()
  {
    System.out.println( "DONE." );
  }

  /**
   * Verifies the version and loads the system agents, only on the first call.
   */
  public static void initialize()
  {
    // The flag is set before the work starts, so a call made while agents are loading returns at
    // once instead of loading them again.
    if (systemAgentsLoaded)
      return;
    systemAgentsLoaded = true;
    INSTANCE.verifyVersionAndLoad();
  }

  /**
   * Verifies that the correct version of instrument.jar is used. The Java version is read from
   * META-INF/com.obnefen.instrument.java.version located on the system classpath. If this file is not present, the
   * version will not be verified. Then, it looks for META-INF/com.obnefen.instrument.agent. This will normally only
   * contain a single line '<jar-file>=<options>', which will cause the referenced jar to be loaded as an agent.
   */
  private void verifyVersionAndLoad()
  {
    // now let's verify the version of the instrumentation jar, so we don't run into problems later on.  
    InputStream stream = ClassLoader.getSystemResourceAsStream( "META-INF/com.obnefen.instrument.java.version" );
    if (stream != null) {
      try {
        // Only the first line is compared, after trimming, with the java.version property; a
        // mismatch ends the JVM with status 1.
        String javaVersionInFile = new BufferedReader( new InputStreamReader( stream, "UTF-8" ) ).readLine().trim();
        stream.close();
        String javaVersion = JvmSupport.getJavaVersion();
        if (!javaVersionInFile.equals( javaVersion )) {
          System.err.println( "Instrumentation: Wrong version of instrumentation." );
          System.err.println( "Instrumentation: Must run with instrument-" + javaVersion + ".jar" );
          System.exit( 1 );
        }
      }
      catch (UnsupportedEncodingException e) {
        System.err.println( "Instrumentation: This JVM does not support UTF-8." );
        System.exit( 1 );
      }
      catch (IOException e) {
        System.err.println( "Instrumentation: Cannot read agent versio." );
        e.printStackTrace( System.err );
        System.exit( 1 );
      }
    }

    // Now we are ready to run the agent(s) specified on the classpath in META-INF/com.obnefen.instrument.agent
    if (!agentsStarted)
      loadAgentsFromResources();
  }

  private void loadAgentsFromResources()
  {
    // An IOException while listing or reading any resource ends the whole loop silently, so later
    // resources are not processed.
    try {
      ArrayList list = new ArrayList();
      // Every resource with this name on the system class path is collected first; each one names
      // at most one agent, on its first line.
      Enumeration enumeration = ClassLoader.getSystemResources( "META-INF/com.obnefen.instrument.agent" );
      while (enumeration.hasMoreElements()) {
        list.add( enumeration.nextElement() );
      }
      for (int i = 0; i < list.size(); i++) {
        URL url = (URL) list.get( i );
        // The resource is read with the platform default charset, and only its first line is used.
        BufferedReader reader = new BufferedReader( new InputStreamReader( url.openStream() ) );
        String options, jarname;
        String line = reader.readLine();
        reader.close();
        // An empty resource names no agent.
        if (line == null)
          continue;
        // The line is split at the first '=', as in parseAgentOptions, so the options may
        // themselves contain '='.
        int eq = line.indexOf( '=' );
        if (eq == -1) {
          options = "";
          jarname = line;
        }
        else {
          options = line.substring( eq + 1 );
          jarname = line.substring( 0, eq );
        }
        // Only resources inside a local jar, with URLs of the form jar:file:...!/..., can be
        // resolved to a directory; any other resource is reported and skipped.
        if (!"jar".equals( url.getProtocol() ) || !url.getPath().startsWith( "file:" )) {
          System.out.println( "cannot decode " + url );
        }
        else {
          // Path should be file:path_to_jar.jar!/META-INF/com.obnefen.instrument.agent
          String path = url.getPath();
          // For example, the path file:/opt/a/x.jar!/META-INF/com.obnefen.instrument.agent gives
          // file:/opt/a/x.jar, and the agent jar is then looked up in /opt/a.
          URL jarURL = new URL( path.substring( 0, path.indexOf( "!/" ) ) );
          File file = new File( jarURL.getPath() );
          try {
            // The agent jar name is resolved against the directory that holds the jar carrying the
            // resource.
            loadAgent( new File( file.getParentFile(), jarname ), options );
          }
          catch (IOException e) {
            System.err.println( "Instrumentation: Unable to load agent from : " + file.getParentFile() + " / "
                + jarname );
            e.printStackTrace( System.err );
          }
        }
      }
    }
    catch (IOException ignore) {}
  }
}
