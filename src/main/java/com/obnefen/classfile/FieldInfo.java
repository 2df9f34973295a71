package com.obnefen.classfile;

import java.lang.instrument.IllegalClassFormatException;

/** Parses the attributes of a field.
 */
public class FieldInfo extends ClassBytes
{
    private final ClassFile classFile;

    public FieldInfo(ClassFile classFile, final byte[] data, final int offset, final int length) throws IllegalClassFormatException {
        
        super(data, offset, length);
        this.classFile = classFile;

        // get the attributes of the field

        parseAttributes();
    }

    /**
     * access_flags, name_index and descriptor_index take the first 6 bytes, attributes_count is at
     * 6, and the attributes start at 8. The slice is then cut to end after the last attribute.
     */
    private void parseAttributes() throws IllegalClassFormatException {
        
        // parse the attributes following the field or method

        attributeCount = readUnsignedShort(6);
        attributes = new CodeAttribute[attributeCount];

        int pos = 8;
        
        for(int i=0; i < attributeCount; i++)
        {
            // Attributes are held as CodeAttribute slices so that their lengths can be stepped
            // over.
            attributes[i] = new CodeAttribute(classFile, data, offset + pos, length - pos);
            pos += attributes[i].getLength();
        }

        // limit this slice to the end of the last attribute

        shrinkTo(pos);
    }

    private int attributeCount;
    private CodeAttribute[] attributes;
}
