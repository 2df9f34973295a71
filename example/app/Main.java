import java.io.InputStream;

/** The example application: it also defines one class through a ClassLoader of its own. */
public class Main
{
  static class OwnLoader extends ClassLoader
  {
    Class define( String name ) throws Exception
    {
      InputStream in = Main.class.getResourceAsStream( "/" + name + ".class" );
      byte[] b = in.readAllBytes();
      return defineClass( name, b, 0, b.length );
    }
  }

  public static void main( String[] args ) throws Exception
  {
    Object hello = new OwnLoader().define( "Hello" ).getConstructor().newInstance();
    System.out.println( "Main: " + hello + ", from " + hello.getClass().getClassLoader() );
  }
}
