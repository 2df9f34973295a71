/** Defined by the example application's own class loader. */
public class Hello
{
  public String toString()
  {
    return "hello";
  }
}
