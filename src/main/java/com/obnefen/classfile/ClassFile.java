package com.obnefen.classfile;

import com.obnefen.instrument.JvmSupport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.IllegalClassFormatException;

/** Represents a byte array with a class in it.
 */
public class ClassFile extends ClassBytes
{
    public ClassFile(InputStream in) throws IllegalClassFormatException, IOException {
        this(readStream(in));
    }

    public ClassFile(byte[] pBytes) throws IllegalClassFormatException {
        this(pBytes, 0, pBytes.length);
    }
    
    /** Parses the version number of the class file but does not parse
     *  anything deeper until it is asked for
     */
    public ClassFile(byte[] data, int offset, int length) throws IllegalClassFormatException {

        // Only the header is read here. Each later section is parsed on first request, and each
        // request parses the sections before it first.
        super(data, offset, length);

        // check that we have a class file and extract version number

        readHeader();
    }

    private static byte[] readStream(InputStream in) throws IOException {
        
        // Read to the end of the stream: available() may count only part of the class.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];

        int bytesRead;

        while ((bytesRead = in.read(b)) != -1)
        {
            out.write(b, 0, bytesRead);
        }

        return out.toByteArray();
    }
    
    private void readHeader() throws IllegalClassFormatException {

        // Every class file starts with the magic 0xCAFEBABE, followed by the minor and major
        // version shorts.
        int magic = readInt(0);
        
        if (magic != 0xCAFEBABE)
            throw new IllegalClassFormatException("bad magic");

        minorVersion = readUnsignedShort(4);
        majorVersion = readUnsignedShort(6);
    }

    public ConstantPool getConstantPool() throws IllegalClassFormatException {
        
        if(constantPool == null) {
            // The pool is given the rest of the file and cuts itself to its parsed size. Its
            // length, plus the 8 header bytes, is where access_flags begins. This offset is into
            // this object's data. Entries added later grow only the pool's own copy.
            constantPool = new ConstantPool(this, data, offset + 8, length - 8);
            interfacesStart = 8 + constantPool.getLength();
        }
        
        return constantPool;
    }

    /** Parses and extracts the class name, super class name and interfaces
     */
    public int[] getInterfaces() throws IllegalClassFormatException {

        if(interfaces == null)
        {
            // interfacesStart is valid only after the constant pool has been parsed.
            getConstantPool(); // initialize interfacesStart

            // access_flags

            accessFlags = readUnsignedShort(interfacesStart + 0);

            // this_class, super_class

            thisClass = readUnsignedShort(interfacesStart + 2);
            superClass = readUnsignedShort(interfacesStart + 4);

            // interfaces_count

            interfaceCount = readUnsignedShort(interfacesStart + 6);

            interfaces = new int[interfaceCount];
            for (int i = 0; i < interfaceCount; i++) {
                interfaces[i] = readUnsignedShort(interfacesStart + 8 + 2*i);
            }

            // For example, interfacesStart 100 with 3 interfaces gives 100 + 8 + 6 = 114, the
            // position of fields_count.
            fieldsStart = interfacesStart + 8 + 2*interfaceCount;
        }

        return interfaces;
    }

    public int getThisClass() throws IllegalClassFormatException {
        getInterfaces();
        return thisClass;
    }

    public int getSuperClass() throws IllegalClassFormatException {
        getInterfaces();
        return superClass;
    }

    public int getAccessFlags() throws IllegalClassFormatException {
        getInterfaces();
        return accessFlags;
    }

    /** Return the field array
     */
    public FieldInfo[] getFields() throws IllegalClassFormatException {

        if(fields == null)
        {
            getInterfaces();

            fieldCount = readUnsignedShort(fieldsStart);
            fields = new FieldInfo[fieldCount];

            fieldsPos = fieldsStart + 2;

            for(int i=0; i < fieldCount; i++)
            {
                // Each field gets everything after its start and cuts itself down, so its length
                // is exactly where the next field begins.
                fields[i] = new FieldInfo(this, data, offset + fieldsPos, length - fieldsPos);
                fieldsPos += fields[i].getLength();
            }
        }

        return fields;
    }

    /** Return the method array
     */
    public MethodInfo[] getMethods() throws IllegalClassFormatException {

        if(methods == null)
        {
            getFields();

            // After the field loop, fieldsPos points at methods_count.
            methodCount = readUnsignedShort(fieldsPos);
            methods = new MethodInfo[methodCount];

            methodsPos = fieldsPos + 2;

            for(int i=0; i < methodCount; i++)
            {
                methods[i] = new MethodInfo(this, data, offset + methodsPos, length - methodsPos);
                methodsPos += methods[i].getLength();
            }
        }

        return methods;
    }

    /** Returns the attributes at the end of the class file, after the fields and methods
     */
    public CodeAttribute[] getAttributes() throws IllegalClassFormatException {

        if(attributes == null)
        {
            getMethods();

            // After the method loop, methodsPos points at the class attributes_count.
            attributeCount = readUnsignedShort(methodsPos);
            attributes = new CodeAttribute[attributeCount];

            attributesPos = methodsPos + 2;

            for(int i=0; i < attributeCount; i++)
            {
                // Class-level attributes are held as CodeAttribute slices so that their lengths
                // can be skipped. Most of them are not Code attributes.
                attributes[i] = new CodeAttribute(this, data, offset + attributesPos, length - attributesPos);
                attributesPos += attributes[i].getLength();

            }

            // The attributes must end exactly at the end of the class data. Trailing bytes are
            // rejected.
            if(attributesPos != length)
                throw new IllegalClassFormatException("extra " + (length - attributesPos) + " bytes at end of class data");
        }

        return attributes;
    }

    /** Writes the current state of the class file to the byte stream
     */
    public void writeTo(DataOutput out) throws IOException {

        // magic, minor and major version

        out.write(data, offset, 8);

        // check if the constant pool has been initialized

        if(constantPool == null)
        {
            // Each level writes the sections it has parsed through their objects. From the first
            // unparsed section onward, it copies the original bytes unchanged. The pool may have
            // grown in its own array, but these positions still refer to this object's unchanged
            // data.
            out.write(data, offset + 8, length - 8);
        }
        else
        {
            // constant pool

            constantPool.writeTo(out);


            // check if we have initialized the interfaces array

            if(interfaces == null)
            {
                out.write(data, offset + interfacesStart, length - interfacesStart);
            }
            else
            {
                // access_flags

                out.writeShort(accessFlags);

                // this_class, super_class

                out.writeShort(thisClass);
                out.writeShort(superClass);

                // interfaces_count

                out.writeShort(interfaceCount);
                for(int i = 0; i < interfaceCount; i++) {
                    out.writeShort(interfaces[i]);
                }

                // check if we have initialized the fields array

                if(fields == null)
                {
                    out.write(data, offset + fieldsStart, length - fieldsStart);
                }
                else
                {
                    // Counts are written from the arrays, not re-read from the original bytes.
                    out.writeShort(fields.length);
                    for(int i=0; i < fields.length; i++)
                        fields[i].writeTo(out);

                    // check if we have read the methods

                    if(methods == null)
                    {
                        out.write(data, offset + fieldsPos, length - fieldsPos);
                    }
                    else
                    {
                        out.writeShort(methods.length);

                        for(int i=0; i < methods.length; i++)
                            methods[i].writeTo(out);

                        // attributes

                        if(attributes == null)
                        {
                            out.write(data, offset + methodsPos, length - methodsPos);
                        }
                        else
                        {
                            out.writeShort(attributes.length);
                            for(int i=0; i < attributes.length; i++)
                                attributes[i].writeTo(out);
                        }
                    }
                }
            }
        }
    }

    /** Sets whether the class file has been changed and should get re-written completely
     *  to get its internal lengths correct.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isGrown() {
        // A dirty class counts as grown, so toByteArray re-serializes it even though this object's
        // own array was never resized.
        return dirty || super.isGrown();
    }

    public byte[] toByteArray() {
        // An unchanged class can return the very array it was built from.
        if (!isGrown())
            return super.toByteArray();

        try {
            // The original length is only the starting size. The stream grows if entries were
            // added.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
            writeTo(new DataOutputStream(baos));
            return baos.toByteArray();
        } catch (IOException e) {
            InternalError ie = new InternalError("cannot write class file");
            JvmSupport.setCause(ie, e);
            throw ie;
        }
    }

    private boolean dirty;

    /** minor version of the class
     */
    private int minorVersion;

    /** major version of the class
     */
    private int majorVersion;

    /** The constant pool
     */

    private ConstantPool constantPool;

    /** The offset into the class file where the interfaces begins
     */
    private int interfacesStart;

    /** access flags for the class file, see JVM specs
     */
    private int accessFlags;

    /** the class name
     */
    private int thisClass;

    /** The parent class or 0 if java.lang.Object
     */
    private int superClass;

    /** The number of entries in the interfaces array
     */
    private int interfaceCount;

    /** The interfaces, tables to entries in the constant pool which refer to type names.
     *  May be empty
     */
    private int[] interfaces;

    /** The offset into the class file where the fields array starts
     */
    private int fieldsStart;

    /** The number of entries in the fields array
     */
    private int fieldCount;

    /** The fields
     */
    private FieldInfo[] fields;

    /** The offset into the class file just past the fields, where the methods array starts
     */
    private int fieldsPos;

    /** The offset into the class file just past the methods, where the attributes array starts
     */
    private int methodsPos;

    /** The number of entries in the methods array
     */
    private int methodCount;

    /** The methods
     */
    private MethodInfo[] methods;

    /** The offset into the class file just past the attributes
     */
    private int attributesPos;

    /** The attributes at the end of the class file after the fields and methods
     */
    private int attributeCount;
    private CodeAttribute[] attributes;

}
