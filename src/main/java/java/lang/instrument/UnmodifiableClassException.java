package java.lang.instrument;

/**
 * Thrown by Instrumentation.redefineClasses when a class cannot be changed.
 */
public class UnmodifiableClassException extends Exception {
}
