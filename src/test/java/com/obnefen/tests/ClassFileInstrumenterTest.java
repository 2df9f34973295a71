/*
 * Runs ClassFileInstrumenter on test classes and inspects the result with the ClassFile reader:
 * each defineClass call in Definer must turn into an invokestatic of defineClass on
 * java/lang/ObnefenInstrument, and a class the instrumenter does not change comes back as null.
 */
package com.obnefen.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obnefen.classfile.ClassFile;
import com.obnefen.classfile.CodeBody;
import com.obnefen.classfile.ConstantPool;
import com.obnefen.classfile.MethodInfo;
import com.obnefen.instrument.ClassFileInstrumenter;

import org.junit.Test;

public class ClassFileInstrumenterTest
{
  /** Calls each of the three defineClass forms of ClassLoader. */
  public static class Definer extends ClassLoader
  {
    public Class named( byte[] b )
    {
      return defineClass( null, b, 0, b.length );
    }

    public Class unnamed( byte[] b )
    {
      return defineClass( b, 0, b.length );
    }

    public Class withDomain( byte[] b )
    {
      return defineClass( null, b, 0, b.length, null );
    }
  }

  /**
   * Each descriptor is that of one defineClass form with an Object added in front, the receiver
   * becoming the first argument of a static call; the order matches named, unnamed and withDomain.
   */
  static final String[] HOOKS = {"(Ljava/lang/Object;Ljava/lang/String;[BII)Ljava/lang/Class;",
      "(Ljava/lang/Object;[BII)Ljava/lang/Class;",
      "(Ljava/lang/Object;Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;"};

  @Test
  public void everyDefineClassFormBecomesAStaticHookCall() throws Exception
  {
    byte[] bytes = new ClassFileInstrumenter().transform( null, Definer.class.getName(), null, null,
        Agents.bytes( Definer.class ) );
    ClassFile classFile = new ClassFile( bytes );
    ConstantPool pool = classFile.getConstantPool();
    byte[] defineClass = "defineClass".getBytes( "UTF-8" );
    int[] hooks = new int[HOOKS.length];
    int others = 0;
    MethodInfo[] methods = classFile.getMethods();
    for (int i = 0; i < methods.length; i++) {
      CodeBody code = methods[i].getCode();
      while (code.hasNext()) {
        int n = code.next();
        int opcode = code.getByte( n );
        // Only invokevirtual, invokespecial and invokestatic, 0xb6 to 0xb8, whose operand is a
        // Methodref are looked at; the two bytes after the opcode are its pool index.
        if (opcode < 0xb6 || opcode > 0xb8 || pool.getTag( code.getShort( n + 1 ) ) != ConstantPool.TAG_METHODREF)
          continue;
        int ref = code.getShort( n + 1 );
        int nameAndType = pool.getMethodrefNameAndType( ref );
        if (!pool.utf8Equals( pool.getNameAndTypeName( nameAndType ), defineClass ))
          continue;
        // A defineClass call that is not an invokestatic on the hook class means an original call
        // was left, and is counted in others.
        if (opcode != 0xb8 || !pool.classNameEquals( pool.getMethodrefClass( ref ), "java/lang/ObnefenInstrument".getBytes( "UTF-8" ) )) {
          others++;
          continue;
        }
        for (int h = 0; h < HOOKS.length; h++)
          if (pool.nameAndTypeEquals( nameAndType, defineClass, HOOKS[h].getBytes( "UTF-8" ) ))
            hooks[h]++;
      }
    }
    assertEquals( "[1, 1, 1]", java.util.Arrays.toString( hooks ) );
    assertEquals( 0, others );
  }

  @Test
  public void classesWithoutACallAndTheHooksThemselvesAreLeftAlone() throws Exception
  {
    ClassFileInstrumenter instrumenter = new ClassFileInstrumenter();
    // Sample calls no defineClass, and the hook class is passed through as well.
    assertNull( instrumenter.transform( null, null, null, null, Agents.bytes( ClassFileTest.Sample.class ) ) );
    assertNull( instrumenter.transform( null, null, null, null, Agents.bytes( ObnefenInstrument.class ) ) );
  }
}
