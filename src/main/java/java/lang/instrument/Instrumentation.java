/*
 * Declares operations for adding and removing class-file transformers, redefining classes from
 * ClassDefinition pairs, listing loaded classes, sizing objects and extending the boot or
 * application class path.
 */
package java.lang.instrument;

public interface Instrumentation {

    public void addTransformer(ClassFileTransformer transformer) throws NullPointerException;

    public boolean removeTransformer(ClassFileTransformer transformer) throws NullPointerException;

    public boolean isRedefineClassesSupported();

    public void redefineClasses(java.lang.instrument.ClassDefinition[] definitions)
        throws ClassNotFoundException, UnmodifiableClassException;

    public Class[] getAllLoadedClasses();

    public Class[] getInitiatedClasses(ClassLoader loader);

    public long getObjectSize(Object objectToSize);

    /**
     * ObnefenInstrument's version of this accepts only callers from the boot loader.
     */
    public void appendToBootstrapClassLoaderSearch(String file);

    /**
     * Takes a file path string, while ObnefenInstrument's boot-path hook takes a URL.
     */
    public void appendToClassPath(String file);

}
