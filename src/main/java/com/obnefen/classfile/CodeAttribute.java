package com.obnefen.classfile;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.instrument.IllegalClassFormatException;

/** Finds and returns the <tt>CODE</tt> attribute of methods.
 *
 *  <p/>When we do edit the <tt>CODE</tt> attributes we just set the <tt>dirty</tt> flag
 *  and then rewrite the entire class file.
 */
public class CodeAttribute extends ClassBytes
{
    private final ClassFile classFile;
    static byte[] codeName;

    static {
        try {
            codeName = "Code".getBytes("UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The slice starts out as the rest of the enclosing data. It is then cut to the attribute's
     * own size: a 2-byte name index, a 4-byte length, then that many bytes. For example, a stored
     * length of 20 gives a 26-byte slice. A stored length that runs past the available bytes
     * throws.
     */
    public CodeAttribute(ClassFile classFile, final byte[] data, final int offset, final int length) throws IllegalClassFormatException {
        super(data, offset, length);

        this.classFile = classFile;

        // get attribute length and ensure that it is within bounds of the file
        
        shrinkTo(readInt(2) + 6);
    }

    /**
     * The first two bytes are the attribute_name_index. The attribute is Code only if that entry
     * is the Utf8 "Code".
     */
    public boolean isCodeAttribute() throws IllegalClassFormatException {
        int nameIdx = readUnsignedShort(0);
        return classFile.getConstantPool().utf8Equals(nameIdx, codeName);
    }

    /** Finds the start of -- and the length of -- the code section.
     *
     */
    public CodeBody getCode() throws IllegalClassFormatException {
        
        if (!isCodeAttribute())
            throw new IllegalClassFormatException();

        // Code body layout: max_stack at 6, max_locals at 8, code_length at 10, code bytes from
        // 14.
        codeLength = readInt(10);
        return new CodeBody(this, data, offset + 14, codeLength);
    }

    void replaceCode(ClassBytes replacement) throws IllegalClassFormatException {
        
        if (!isCodeAttribute())
            throw new IllegalStateException();

        // The original code length is kept so writeTo can find the exception table and
        // sub-attributes in the unchanged bytes.
        codeLength = readInt(10);

        // Since we sleeze around to avoid parsing the code section, there is
        // not much we can do but set a flag so that we write out
        // our improved byte code first the rewrite the class file.
        
        this.replacement = replacement;
        // Without the dirty flag, ClassFile.toByteArray would hand back the original bytes and
        // drop the replacement.
        classFile.setDirty(true);
    }

    public void writeTo(DataOutput out) throws IOException {

        if (replacement == null) {
            super.writeTo(out);
            return;
        }

        // rewrite the CODE attribute but update the length of the attribute
        
        int attrLen = getLength();
        int newCodeLen = replacement.getLength();
        // Only the code part changes size. For example, attribute 40, code 10, replacement 16
        // gives 46.
        int newAttrLen = attrLen - codeLength + newCodeLen;

        // attribute_name_index

        out.write(data, offset, 2);

        // attribute_length, but without the name index and the length

        out.writeInt(newAttrLen - 6);

        // max_stack, max_locals

        out.write(data, offset + 6, 4);

        // code_length

        out.writeInt(newCodeLen);

        // code_bytes

        replacement.writeTo(out);

        // exception_table and attributes of the CODE section

        out.write(data, offset + 14 + codeLength, attrLen - (14 + codeLength));
    }

    private int codeLength;
    private ClassBytes replacement;
}
