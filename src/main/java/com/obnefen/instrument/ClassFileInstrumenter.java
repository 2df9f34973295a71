/*
 * Rewrites class files so that calls to any method named defineClass with one of three descriptors
 * become static calls to the matching defineClass methods of the ObnefenInstrument class.
 * transform parses the bytes and hands them to shouldInstrument. shouldInstrument first scans the
 * constant pool through findDefineClassSites, which adds the replacement constants and builds a
 * map from each original method ref index to its replacement index. Only then does
 * instrumentMethods walk every method's bytecode and swap the operand of each matching invoke. The
 * map is the only state passed between the two passes, and a null map means there is nothing to
 * change.
 */
package com.obnefen.instrument;

import com.obnefen.classfile.ClassFile;
import com.obnefen.classfile.CodeBody;
import com.obnefen.classfile.ConstantPool;
import com.obnefen.classfile.MethodInfo;

import java.io.UnsupportedEncodingException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

/**
 * Redirects defineClass calls in loaded classes to static defineClass methods of
 * java/lang/ObnefenInstrument. Classes without such a call are left unchanged.
 */
public class ClassFileInstrumenter implements ClassFileTransformer
{
  /**
   * Names and descriptors are held as UTF-8 bytes so they can be compared with, and added as,
   * constant pool Utf8 entries; for these ASCII strings that form equals the class file's modified
   * UTF-8.
   */
  static byte[] instrumentClassName;
  static byte[] defineClassName;
  /**
   * The three descriptor fields that are matched describe instance calls taking (byte[],int,int),
   * (String,byte[],int,int) and the same plus a ProtectionDomain; each descriptorWithObject field
   * is its counterpart with a leading Object parameter that receives the former receiver.
   */
  static byte[] descriptorWithBytes;
  static byte[] descriptorWithLoaderName;
  static byte[] descriptorWithLoaderNameAndDomain;
  static byte[] descriptorWithObject;
  static byte[] descriptorWithObjectAndName;
  static byte[] descriptorWithObjectNameAndDomain;

  static
  {
    try {
      instrumentClassName = "java/lang/ObnefenInstrument".getBytes( "UTF-8" );
      defineClassName = "defineClass".getBytes( "UTF-8" );
      descriptorWithBytes = "([BII)Ljava/lang/Class;".getBytes( "UTF-8" );
      descriptorWithLoaderName = "(Ljava/lang/String;[BII)Ljava/lang/Class;".getBytes( "UTF-8" );
      descriptorWithLoaderNameAndDomain = "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;"
          .getBytes( "UTF-8" );
      descriptorWithObject = "(Ljava/lang/Object;[BII)Ljava/lang/Class;".getBytes( "UTF-8" );
      descriptorWithObjectAndName = "(Ljava/lang/Object;Ljava/lang/String;[BII)Ljava/lang/Class;".getBytes( "UTF-8" );
      descriptorWithObjectNameAndDomain = "(Ljava/lang/Object;Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;"
          .getBytes( "UTF-8" );
    }
    catch (UnsupportedEncodingException e) {
      // Every JVM must support UTF-8, so this branch exists only for the checked exception; if it
      // ran, the fields would stay null.
      e.printStackTrace();
    }
  }

  public ClassFileInstrumenter()
  {
  }

  /**
   * Returns null when nothing was rewritten, which the caller treats as leaving the bytes
   * unchanged; otherwise the ClassFile, already changed in place by shouldInstrument, is written
   * out again.
   */
  public byte[] transform( ClassLoader loader, String className, Class classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer ) throws IllegalClassFormatException
  {
    ClassFile classFile = new ClassFile( classfileBuffer );
    if (shouldInstrument( classFile ))
      return classFile.toByteArray();
    else
      return null;
  }

  private boolean shouldInstrument( ClassFile classFile ) throws IllegalClassFormatException
  {
    ConstantPool constantPool = classFile.getConstantPool();
    // ObnefenInstrument itself is never rewritten, so its own defineClass calls are not redirected
    // back into it.
    if (constantPool.classNameEquals( classFile.getThisClass(), instrumentClassName )) {
      System.out.println( "Skipping java.lang.ObnefenInstrument" );
      return false;
    }
    // A non-null map holds at least one entry, since it is created only on a match, and by then
    // the replacement constants are already in the pool.
    Map sites = findDefineClassSites( constantPool );
    if (sites != null) {
      instrumentMethods( classFile, sites );
      return true;
    }
    else
      return false;
  }

  private void instrumentMethods( ClassFile classFile, Map sites ) throws IllegalClassFormatException
  {
    MethodInfo[] methodInfo = classFile.getMethods();
    for (int i = 0; i < methodInfo.length; i++)
      rewriteDefineCalls( classFile.getConstantPool(), methodInfo[i], sites );
  }

  private void rewriteDefineCalls( ConstantPool constantPool, MethodInfo methodInfo, Map sites )
      throws IllegalClassFormatException
  {
    CodeBody code = methodInfo.getCode();
    if (code == null)
      return;
    while (code.hasNext()) {
      int n = code.next();
      // invokespecial / invokevirtual of a mapped method ref becomes an invokestatic of its replacement
      if (code.getByte( n ) == 183 || code.getByte( n ) == 182) {
        // The two bytes after an invoke opcode are a constant pool index, so each call site is
        // looked up by the index of the method ref it names.
        int methodRefIdx = code.getShort( n + 1 );
        Integer replacement = (Integer) sites.get( new Integer( methodRefIdx ) );
        if (replacement != null) {
          // 184 is invokestatic, which is also three bytes long, so no other offsets or branch
          // targets move; the receiver already on the operand stack becomes the leading Object
          // argument of the replacement descriptor.
          code.setByte( n, 184 );
          code.setShort( n + 1, replacement );
        }
      }
    }
    if (code.isModified())
      methodInfo.replaceCode( code );
  }

  /**
   * Maps each defineClass method ref of the constant pool to a method ref of the matching static
   * ObnefenInstrument.defineClass, adding the needed constants. Returns null if there is none.
   */
  private Map findDefineClassSites( ConstantPool constantPool ) throws IllegalClassFormatException
  {
    // Created on the first match, so that null tells shouldInstrument there is nothing to do.
    Map<Integer, Integer> sites = null;
    // Index 0 is never a valid constant pool entry, so 0 marks a constant not yet added; each
    // replacement constant is therefore added at most once per class and shared by every method
    // ref that maps to it.
    int instrumentClassIdx = 0;
    int defineClassIdx = 0;
    int descriptorWithBytesIdx = 0;
    int descriptorWithLoaderNameIdx = 0;
    int descriptorWithLoaderNameAndDomainIdx = 0;
    int instrumentNameAndTypeIdxBytes = 0;
    int instrumentNameAndTypeIdxLoaderName = 0;
    int instrumentNameAndTypeIdxLoaderNameAndDomain = 0;
    int instrumentMethodIdxBytes = 0;
    int instrumentMethodIdxLoaderName = 0;
    int instrumentMethodIdxLoaderNameAndDomain = 0;
    int count = constantPool.getCount();
    // Entries start at index 1, and count is read once before any constant is added.
    for (int i = 1; i < count; i++) {
      // Only CONSTANT_Methodref entries are matched, not interface method refs.
      if (constantPool.getTag( i ) == ConstantPool.TAG_METHODREF) {
        int nameAndType = constantPool.getMethodrefNameAndType( i );
        constantPool.getNameAndTypeName( nameAndType );
        // Only the name and descriptor are checked, not the owning class, so
        // defineClass([BII)Ljava/lang/Class; on any class maps to
        // defineClass(Ljava/lang/Object;[BII)Ljava/lang/Class; of ObnefenInstrument. For example,
        // method refs at indexes 12 and 30 with this descriptor both map to the same new method
        // ref index.
        if (constantPool.nameAndTypeEquals( nameAndType, defineClassName, descriptorWithBytes )) {
          if (instrumentClassIdx == 0)
            instrumentClassIdx = constantPool.addClass( constantPool.addUtf8( instrumentClassName ) );
          if (defineClassIdx == 0)
            defineClassIdx = constantPool.addUtf8( defineClassName );
          if (descriptorWithBytesIdx == 0)
            descriptorWithBytesIdx = constantPool.addUtf8( descriptorWithObject );
          if (instrumentNameAndTypeIdxBytes == 0)
            instrumentNameAndTypeIdxBytes = constantPool.addNameAndType( defineClassIdx, descriptorWithBytesIdx );
          if (instrumentMethodIdxBytes == 0)
            instrumentMethodIdxBytes = constantPool.addMethodRef( instrumentClassIdx, instrumentNameAndTypeIdxBytes );
          if (sites == null)
            sites = new HashMap();
          sites.put( new Integer( i ), new Integer( instrumentMethodIdxBytes ) );
        }
        else if (constantPool.nameAndTypeEquals( nameAndType, defineClassName, descriptorWithLoaderName )) {
          if (instrumentClassIdx == 0)
            instrumentClassIdx = constantPool.addClass( constantPool.addUtf8( instrumentClassName ) );
          if (defineClassIdx == 0)
            defineClassIdx = constantPool.addUtf8( defineClassName );
          if (descriptorWithLoaderNameIdx == 0)
            descriptorWithLoaderNameIdx = constantPool.addUtf8( descriptorWithObjectAndName );
          if (instrumentNameAndTypeIdxLoaderName == 0)
            instrumentNameAndTypeIdxLoaderName = constantPool.addNameAndType( defineClassIdx,
                descriptorWithLoaderNameIdx );
          if (instrumentMethodIdxLoaderName == 0)
            instrumentMethodIdxLoaderName = constantPool.addMethodRef( instrumentClassIdx,
                instrumentNameAndTypeIdxLoaderName );
          if (sites == null)
            sites = new HashMap();
          sites.put( new Integer( i ), new Integer( instrumentMethodIdxLoaderName ) );
        }
        else if (constantPool.nameAndTypeEquals( nameAndType, defineClassName, descriptorWithLoaderNameAndDomain )) {
          if (instrumentClassIdx == 0)
            instrumentClassIdx = constantPool.addClass( constantPool.addUtf8( instrumentClassName ) );
          if (defineClassIdx == 0)
            defineClassIdx = constantPool.addUtf8( defineClassName );
          if (descriptorWithLoaderNameAndDomainIdx == 0)
            descriptorWithLoaderNameAndDomainIdx = constantPool.addUtf8( descriptorWithObjectNameAndDomain );
          if (instrumentNameAndTypeIdxLoaderNameAndDomain == 0)
            instrumentNameAndTypeIdxLoaderNameAndDomain = constantPool.addNameAndType( defineClassIdx,
                descriptorWithLoaderNameAndDomainIdx );
          if (instrumentMethodIdxLoaderNameAndDomain == 0)
            instrumentMethodIdxLoaderNameAndDomain = constantPool.addMethodRef( instrumentClassIdx,
                instrumentNameAndTypeIdxLoaderNameAndDomain );
          if (sites == null)
            sites = new HashMap();
          sites.put( new Integer( i ), new Integer( instrumentMethodIdxLoaderNameAndDomain ) );
        }
      }
    }
    return sites;
  }
}
