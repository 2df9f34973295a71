/*
 * Compile-time stand-in for the ClassLoader of the old JDK that ObnefenInstrument was written
 * for: it declares only the members that the project's sources use. javac reads it in place of
 * the JDK's own class and, with -implicit:none, never compiles or packages it.
 */
package java.lang;

import java.io.IOException;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.Enumeration;

public abstract class ClassLoader {

    static ClassLoader getCallerClassLoader() { return null; }

    static sun.misc.URLClassPath getBootstrapClassPath() { return null; }

    protected final Class defineClass(String name, byte[] b, int off, int len, ProtectionDomain protectionDomain)
        throws ClassFormatError { return null; }

    public Class loadClass(String name) throws ClassNotFoundException { return null; }

    public static InputStream getSystemResourceAsStream(String name) { return null; }

    public static Enumeration getSystemResources(String name) throws IOException { return null; }
}
