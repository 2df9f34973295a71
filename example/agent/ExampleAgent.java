import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/** The example agent: prints its options, then the name of every class that it is given. */
public class ExampleAgent implements ClassFileTransformer
{
  public static void premain( String options, Instrumentation inst )
  {
    System.out.println( "ExampleAgent: premain, options " + options );
    inst.addTransformer( new ExampleAgent() );
  }

  public byte[] transform( ClassLoader loader, String className, Class classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer )
  {
    System.out.println( "ExampleAgent: " + className );
    return null;
  }
}
