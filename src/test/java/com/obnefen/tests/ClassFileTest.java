/*
 * Checks ClassFile on Sample's own class bytes: an unchanged parse returns the same array, a
 * stream in parts is read whole, the code walk steps over switches, added pool entries and patched
 * or replaced code give classes that define and run, and malformed bytes fail with set messages.
 * method finds a method by name; call defines bytes in a fresh Loader and runs their static
 * call().
 */
package com.obnefen.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnefen.classfile.ClassFile;
import com.obnefen.classfile.CodeBody;
import com.obnefen.classfile.ConstantPool;
import com.obnefen.classfile.MethodInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.instrument.IllegalClassFormatException;
import org.junit.Test;

public class ClassFileTest
{
  /** Compiled by javac 17: its pool holds MethodHandle and InvokeDynamic entries. */
  public static class Sample
  {
    public static String first()
    {
      return "first";
    }

    public static String second()
    {
      return "second";
    }

    public static String call()
    {
      return first();
    }

    /**
     * Native, so it has no Code attribute, which malformedClassesAndCodelessMethodsAreRefused
     * needs.
     */
    static native void none();

    /**
     * The cases 0 to 2 and 5, 500, 50000 give the two switch instructions that
     * walkStepsOverSwitchesToTheReturn counts.
     */
    static String shape( int i, String s )
    {
      switch (i) {
        case 0: case 1: case 2: s = s + i; break;
      }
      switch (i) {
        case 5: case 500: case 50000: s = s + "!";
      }
      Runnable r = () -> {};
      return s;
    }
  }

  /**
   * A new Loader per call lets the same class name be defined again.
   */
  static class Loader extends ClassLoader
  {
    Class define( byte[] b )
    {
      return defineClass( null, b, 0, b.length );
    }
  }

  static MethodInfo method( ClassFile classFile, String name ) throws Exception
  {
    MethodInfo[] methods = classFile.getMethods();
    for (int i = 0; i < methods.length; i++)
      if (classFile.getConstantPool().utf8Equals( methods[i].readUnsignedShort( 2 ), name.getBytes( "UTF-8" ) ))
        return methods[i];
    throw new AssertionError( name );
  }

  static Object call( byte[] classBytes ) throws Exception
  {
    return new Loader().define( classBytes ).getMethod( "call" ).invoke( null );
  }

  @Test
  public void unchangedClassParsesWholeAndReturnsTheSameArray() throws Exception
  {
    byte[] bytes = Agents.bytes( Sample.class );
    ClassFile classFile = new ClassFile( bytes );
    // getAttributes makes the parse reach the end of the class before the array is compared.
    classFile.getAttributes();
    assertSame( bytes, classFile.toByteArray() );
  }

  @Test
  public void aStreamIsReadToItsEnd() throws Exception
  {
    byte[] bytes = Agents.bytes( Sample.class );
    // available() of a SequenceInputStream counts only its first part.
    InputStream in = new SequenceInputStream( new ByteArrayInputStream( bytes, 0, 10 ),
        new ByteArrayInputStream( bytes, 10, bytes.length - 10 ) );
    // Passes only if the reader keeps reading until the stream ends, not just the bytes that
    // available() reports.
    ClassFile classFile = new ClassFile( in );
    classFile.getAttributes();
    assertArrayEquals( bytes, classFile.toByteArray() );
  }

  @Test
  public void walkStepsOverSwitchesToTheReturn() throws Exception
  {
    CodeBody code = method( new ClassFile( Agents.bytes( Sample.class ) ), "shape" ).getCode();
    int switches = 0, last = 0;
    while (code.hasNext()) {
      // If a switch length were wrong, the walk would land inside an instruction and end on a byte
      // other than areturn; for a tableswitch at offset 5 the operands start at 5 + 1 + (3 - 5 %
      // 4) = 8, after two padding bytes.
      last = code.getByte( code.next() );
      if (last == 0xaa || last == 0xab)
        switches++;
    }
    assertEquals( 2, switches );
    assertEquals( 0xb0, last ); // areturn
  }

  @Test
  public void extendedPoolAndPatchedCodeLoadAndRun() throws Exception
  {
    ClassFile classFile = new ClassFile( Agents.bytes( Sample.class ) );
    ConstantPool pool = classFile.getConstantPool();
    // New Utf8, NameAndType and Methodref entries name this class's second().
    int nameAndType = pool.addNameAndType( pool.addUtf8( "second".getBytes( "UTF-8" ) ),
        pool.addUtf8( "()Ljava/lang/String;".getBytes( "UTF-8" ) ) );
    int second = pool.addMethodRef( classFile.getThisClass(), nameAndType );
    MethodInfo call = method( classFile, "call" );
    CodeBody code = call.getCode();
    int n = code.next();
    assertEquals( 0xb8, code.getByte( n ) ); // invokestatic first()
    // The first instruction of call is invokestatic first(); its two-byte operand now points at
    // second().
    code.setShort( n + 1, second );
    assertTrue( code.isModified() );
    // The patched code is a copy, so it reaches the class only through replaceCode.
    call.replaceCode( code );
    assertEquals( "second", call( classFile.toByteArray() ) );
  }

  @Test
  public void codeOfAnotherLengthIsWrittenWhole() throws Exception
  {
    ClassFile classFile = new ClassFile( Agents.bytes( Sample.class ) );
    // first's code differs in length from call's; both use this class's pool, so the copy still
    // runs, and the reparse checks the written lengths.
    method( classFile, "call" ).replaceCode( method( classFile, "first" ).getCode() );
    byte[] bytes = classFile.toByteArray();
    new ClassFile( bytes ).getAttributes();
    assertEquals( "first", call( bytes ) );
  }

  @Test
  public void malformedClassesAndCodelessMethodsAreRefused() throws Exception
  {
    byte[] bytes = Agents.bytes( Sample.class );
    byte[] badMagic = bytes.clone();
    badMagic[0] = 0;
    byte[] truncated = new byte[20];
    System.arraycopy( bytes, 0, truncated, 0, truncated.length );
    byte[] trailing = new byte[bytes.length + 2];
    System.arraycopy( bytes, 0, trailing, 0, bytes.length );
    assertRefused( badMagic, "bad magic" );
    assertRefused( truncated, "read past end of file" );
    assertRefused( trailing, "extra 2 bytes at end of class data" );
    ClassFile classFile = new ClassFile( bytes );
    try {
      // none has no Code attribute to replace, which is refused with IllegalStateException.
      method( classFile, "none" ).replaceCode( method( classFile, "first" ).getCode() );
      fail();
    }
    catch (IllegalStateException e) {
      assertEquals( "no current Code attribute", e.getMessage() );
    }
  }

  private static void assertRefused( byte[] bytes, String message ) throws Exception
  {
    try {
      // getAttributes forces the parse through to the end, where trailing bytes are found.
      new ClassFile( bytes ).getAttributes();
      fail( message );
    }
    catch (IllegalClassFormatException e) {
      assertEquals( message, e.getMessage() );
    }
  }
}
