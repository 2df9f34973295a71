package java.lang.instrument;

/**
 * Thrown by a ClassFileTransformer, and by the class-file reader, when the class bytes are not a
 * valid class file.
 */
public class IllegalClassFormatException extends Exception {

    public IllegalClassFormatException() {
        super();
    }

    public IllegalClassFormatException(String s) {
        super(s);
    }
}
