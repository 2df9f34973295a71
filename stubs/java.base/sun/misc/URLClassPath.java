/*
 * Compile-time stand-in for the boot class path of the old JDK that ObnefenInstrument was
 * written for. javac reads it, and with -implicit:none never compiles or packages it.
 */
package sun.misc;

import java.net.URL;

public class URLClassPath {

    public void addURL(URL url) {}
}
