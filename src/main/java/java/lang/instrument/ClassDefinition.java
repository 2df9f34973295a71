/*
 * Pairs a class with its class-file bytes, keeping and returning both exactly as given.
 */
package java.lang.instrument;

public final class ClassDefinition {
    private final Class  theClass;
    private final byte[] theClassFile;

    public ClassDefinition(Class theClass, byte[] theClassFile) {
        this.theClass               = theClass;
        this.theClassFile      = theClassFile;
    }

    public Class getDefinitionClass() {
        return theClass;
    }

    /**
     * The array is shared rather than copied, so edits made through it show through.
     */
    public byte[] getDefinitionClassFile() {
        return theClassFile;
    }
}
