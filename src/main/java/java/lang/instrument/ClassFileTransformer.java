/*
 * Declares one callback that takes a class's loader, name, redefined class, domain and file bytes,
 * and returns bytes or throws IllegalClassFormatException.
 */
package java.lang.instrument;

import java.security.ProtectionDomain;

public interface ClassFileTransformer {

    public byte[] transform(ClassLoader loader,
                            String className,
                            Class classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer)
        throws IllegalClassFormatException;
}
