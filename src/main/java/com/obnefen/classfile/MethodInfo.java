package com.obnefen.classfile;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.instrument.IllegalClassFormatException;

/** Finds the <tt>Code</tt> attribute, which contains the byte code
 *  of a method.
 */
public class MethodInfo extends ClassBytes
{
    private final ClassFile classFile;

    public MethodInfo(ClassFile classFile, final byte[] data, final int offset, final int length) throws IllegalClassFormatException {

        super(data, offset, length);
        this.classFile = classFile;
        parseAttributes();
    }

    private void parseAttributes() throws IllegalClassFormatException {
        
        // parse the attributes following the field or method

        attributeCount = readUnsignedShort(6);
        attributes = new CodeAttribute[attributeCount];

        int pos = 8;
        
        for(int i=0; i < attributeCount; i++)
        {
            attributes[i] = new CodeAttribute(classFile, data, offset + pos, length - pos);
            pos += attributes[i].getLength();
        }

        // limit this slice to the end of the last attribute

        shrinkTo(pos);
    }


    /**
     * The 6 header bytes are copied unchanged. The attributes are written through their objects so
     * that a replaced Code attribute gets its new lengths.
     */
    public void writeTo(DataOutput out) throws IOException {

        // access_flag, name_index, descriptor_index

        out.write(data, offset, 6);

        out.writeShort(attributes.length);
        for(int i=0; i < attributes.length; i++)
            attributes[i].writeTo(out);
    }

    /** Retrieve the code attributes of the method
     */
    public CodeBody getCode() throws IllegalClassFormatException {
        
        for(int i=0; i < attributeCount; i++)
        {
            if(attributes[i].isCodeAttribute())
                return attributes[i].getCode();
        }

        // null means the method has no Code attribute, as with abstract or native methods.
        return null;
    }

    /** Replace the code in the Code attribute of the method
     */
    public void replaceCode(ClassBytes code) throws IllegalClassFormatException {
        
        for(int i = 0; i < attributeCount; i++)
        {
            if(attributes[i].isCodeAttribute()) {
                // Only the first Code attribute found is replaced.
                attributes[i].replaceCode(code);
                return;
            }
        }

        // Replacing code in a method that has no Code attribute is refused.
        throw new IllegalStateException("no current Code attribute");
    }

    private int attributeCount;
    private CodeAttribute[] attributes;
}
