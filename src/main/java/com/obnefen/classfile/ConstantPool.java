package com.obnefen.classfile;

import java.lang.instrument.IllegalClassFormatException;

/** A java bytecode class file contains a pool of constants used by especially
 * the method bodies. These constants are struings, literals, method references
 * etc.
 */
public class ConstantPool extends ClassBytes
{
    /** The tag type of <tt>JVM_CONSTANT_Utf8</tt> system constants. See the JVM spec.
     */
    final static byte TAG_UTF8 = 1;
    
    /** The tag type of <tt>JVM_CONSTANT_Class</tt> system constants. See the JVM spec.
     */
    final static byte TAG_CLASS = 7;
    
    /** The tag type of <tt>JVM_CONSTANT_MethodRef</tt> system constants. See the JVM spec.
     */
    public final static byte TAG_METHODREF = 10;
    
    /** The tag type of <tt>JVM_CONSTANT_NameAndType</tt> system constants. See the JVM spec.
     */
    public final static byte TAG_NAME_AND_TYPE = 12;

    /** Creates a new <tt>ConstantPool</tt> instance.
     *
     * @param offset the offset into this <tt>ClassFile.data</tt> where
     *               the constant pool starts.
     */
    public ConstantPool(ClassFile classFile, byte[] data, int offset, int length) throws IllegalClassFormatException {
        // The pool is parsed at once, because its size is only known by walking every entry.
        // Everything after the pool depends on that size.
        super(data, offset, length);
        this.classFile = classFile;
        parse();
    }

    /** Returns entry count, which is 1 larger than the actual number of entries
     *
     */
    public int getCount() {
        // This is the constant_pool_count. Valid indexes run from 1 to count - 1.
        return count;
    }

    /** Parses the constant pool, establishes the start of each entry and handes the number
     *  of entries in the pool.
     */
    private void parse() throws IllegalClassFormatException {

        // read entry count

        count = readUnsignedShort(0);

        // Both arrays are indexed by pool index. Slot 0 is never filled.
        offsets = new int[count];
        tags = new byte[count];

        // read each entry in the constant pool except the never used first entry

        int pos = 2;

        // Entries start after the 2-byte count. Index 0 is reserved by the format and has no
        // bytes.
        for(int idx=1; idx < count; idx++) {

            // record where this entry starts

            offsets[idx] = pos;

            // read entry's tag

            int tag = readUnsignedByte(pos);
            tags[idx] = (byte) tag;
            pos++;

            // Read just enough of the entry to get to the next.

            switch (tag)
            {
                case TAG_UTF8:

                    // read the length of the string

                    int len = readUnsignedShort(pos);
                    // A Utf8 entry is its tag, a 2-byte length, and then that many bytes.
                    pos += 2;

                    // skip past the string itself

                    pos += len;
                    break;

                case 3: // CONSTANT_INTEGER
                case 4: // CONSTANT_FLOAT
                case 9: // FIELDREF
                case TAG_METHODREF:
                case 11: // CONSTANT_INTERFACEMETHODREF
                case TAG_NAME_AND_TYPE:
                case 17: // CONSTANT_DYNAMIC
                case 18: // CONSTANT_INVOKEDYNAMIC
                    // These entries carry a 4-byte payload after the tag.
                    pos += 4;
                    break;

                case 5: // CONSTANT_LONG
                case 6: // CONSTANT_DOUBLE

                    pos += 8;

                    // these two entries take up two spots in the constant pool, even if they are never used
                    
                    idx++;
                    break;

                case TAG_CLASS:
                case 8: // CONSTANT_STRING:
                case 16: // CONSTANT_METHODTYPE
                case 19: // CONSTANT_MODULE
                case 20: // CONSTANT_PACKAGE
                    pos += 2;
                    break;

                case 15: // CONSTANT_METHODHANDLE
                    pos += 3;
                    break;
            }
        }

        // limit this slice to the parsed constant pool

        shrinkTo(pos);
    }

    /** True if the Utf8 value at entry idx equals the Utf8 value
     *  of <tt>cmpUtf8</tt>. However is the reference is not a String entry
     *  an exception will be thrown.
     *
     * @param idx The value (index into the constant pool) that refers to a string.
     *            If the value is not a string <tt>IllegalClassFormatException</tt>
     *            is thrown
     * @param cmpUtf8 A utf8 string to match
     * @return <tt>true</tt> iff the string in the constant pool at idx matches
     *         the <tt>cmpUtf8</tt> string
     */
    public boolean utf8Equals(int idx, final byte[] cmpUtf8) throws IllegalClassFormatException {

        if (idx > count)
            throw new IllegalClassFormatException("reference beyond end of constant pool");

        if (getTag(idx) != TAG_UTF8)
            throw new IllegalClassFormatException("reference is not Utf8");

        // offsets[idx] points at the tag byte. The Utf8 length is at +1 and the bytes start at +3.
        int startOfEntry = this.offsets[idx];
        int utf8Length = readUnsignedShort(startOfEntry + 1);
        
        if (utf8Length != cmpUtf8.length)
            return false;
        
        // cmpUtf8 bytes are masked so they compare equal with the unsigned values read from the
        // pool.
        for (int i=0; i < utf8Length; i++)
            if ((cmpUtf8[i] & 0xFF) != readUnsignedByte(startOfEntry + i + 3))
                return false;

        return true;
    }

    /** Match the class name at <tt>idx</tt> against the
     *  bytes in <tt>cmpUtf8</tt>.
     *
     * @param idx the class entry that references a class name
     * @param cmpUtf8 the UTF8 bytes to compare against to the class name
     */
    public boolean classNameEquals(int idx, byte[] cmpUtf8) throws IllegalClassFormatException {

        if (idx > count)
            throw new IllegalClassFormatException("reference beyond end of constant pool");
        
        // A class entry consists of a tag, and a name index

        if (getTag(idx) != TAG_CLASS)
            throw new IllegalClassFormatException("reference is not Class");

        // A Class entry holds the index of its Utf8 name at +1.
        int utf8Idx = readUnsignedShort(this.offsets[idx] + 1);
        return utf8Equals(utf8Idx, cmpUtf8);
    }

    /** Match the name and type at <tt>idx</tt> against the
     *  bytes in <tt>cmpName</tt> and <tt>cmpType</tt>.
     *
     * @param idx the name and type entry to match
     * @param cmpName method name to match
     * @param cmpType the type of the method to match
     */
    public boolean nameAndTypeEquals(final int idx, final byte[] cmpName, final byte[] cmpType) throws IllegalClassFormatException {

        if (idx > count)
            throw new IllegalClassFormatException("reference beyond end of constant pool");
        
        // A name and type entry consists of a tag, and a method name index

        if (getTag(idx) != TAG_NAME_AND_TYPE)
            throw new IllegalClassFormatException("reference is not NameAndType");

        int startIdx = this.offsets[idx];
        // The NameAndType name index is at +1 and the descriptor index is at +3.
        int nameIdx = readUnsignedShort(startIdx + 1);

        if (!utf8Equals(nameIdx, cmpName))
            return false;

        // the type index follows the tag and the 16 bit name index

        int typeIdx = readUnsignedShort(startIdx + 3);

        if (!utf8Equals(typeIdx, cmpType))
            return false;

        return true;
    }

    /** Adds room for another entry in the constant pool.
     * 
     * @param entryLen size of the entry in bytes
     * @param tag the tag of the entry
     */
    private int addEntry(int entryLen, byte tag) throws IllegalClassFormatException {

        // The pool is marked dirty first, so toByteArray rewrites the whole class and the new
        // entries are not lost.
        classFile.setDirty(true);

        // New entries are appended after the last byte of the pool.
        int pos = getLength();

        // grow the byte array to hold the new entry

        resize(pos + entryLen);
        
        // increment the number of entries in the constant pool

        writeShort(0, count + 1);
        // The header now holds count + 1, and the new entry takes the old count as its index. For
        // example, count 20 gives header 21, a new index of 20, and a count field of 21.
        int i = count++;

        // remember the offset of the new entry

        if (offsets.length <= i) {
            // The index arrays grow by 25 spare slots at a time, so they are not copied on every
            // addition.
            int[] na = new int[i+25];
            System.arraycopy(offsets, 0, na, 0, offsets.length);
            offsets = na;
        }
        
        offsets[i] = pos;
        
        // remember the tag of the new entry

        if (tags.length <= i) {
            byte[] na = new byte[i+25];
            System.arraycopy(tags, 0, na, 0, tags.length);
            tags = na;
        }

        tags[i] = tag;
        return i;
    }

    public int addClass(int nameIdx) throws IllegalClassFormatException {

        if (getTag(nameIdx) != TAG_UTF8)
            throw new IllegalClassFormatException("argument is not an Utf8");
        
        // make room for the new class entry

        int pos = getLength();

        // +3, tag (byte), nameIdx (short)

        int idx = addEntry(3, TAG_CLASS);

        // pos was taken before addEntry grew the slice, so it is the start of the new entry. The
        // writes have to come after the growth, because writeByte checks against the new length.
        writeByte(pos, TAG_CLASS);
        writeShort(pos + 1, nameIdx);

        return idx;
    }
    
    /** Adds a name and type
     *
     * @param nameIdx UTF8 string of the method name
     * @param typeIdx UTF8 string of the method type
     */
    public int addNameAndType(int nameIdx, int typeIdx) throws IllegalClassFormatException {

        if (getTag(nameIdx) != TAG_UTF8)
            throw new IllegalClassFormatException("argument is not an Utf8");
        
        if (getTag(typeIdx) != TAG_UTF8)
            throw new IllegalClassFormatException("argument is not an Utf8");
        
        // make room for the new name and type entry

        int pos = getLength();

        // +5, tag (byte), nameIdx (short), nameTypeIdx (short)

        int idx = addEntry(5, TAG_NAME_AND_TYPE);

        writeByte(pos, TAG_NAME_AND_TYPE);
        writeShort(pos + 1, nameIdx);
        // Layout: tag, name index at +1, descriptor index at +3.
        writeShort(pos + 3, typeIdx);

        return idx;
    }

    /** Adds a UTF8 string
     *
     * @param utf8Str The UTF8 bytes
     * @return A reference into the constant pool
     */
    public int addUtf8(final byte[] utf8Str) throws IllegalClassFormatException {

        // make room for the new UTF8 entry and its utf8Str argument.
        // Utf8 length is 16 bits (2 bytes), the tag is 8 bits (1 byte)

        int pos = getLength();

        // +3, for the tag and string length bytes

        int idx = addEntry(3 + utf8Str.length, TAG_UTF8);

        writeByte(pos, TAG_UTF8);
        // Layout: tag, 2-byte length at +1, string bytes from +3.
        writeShort(pos + 1, utf8Str.length);

        for(int i = 0; i < utf8Str.length; i++)
            writeByte(pos + 3 + i, utf8Str[i]);

        return idx;
    }

    /** Returns the tag (type) of the constant pool entry
     *
     */
    public byte getTag(final int idx) {
        // There is no range check. Slot 0 and the second slot of a long or double return 0.
        return tags[idx];
    }

    /** Adds a method ref. The arguments must have been added to the constant
     *  pool before this call
     *
     * @param classIdx    reference to a <tt>TAG_CLASS</tt> entry
     * @param nameTypeIdx reference to a <tt>TAG_NAME_AND_TYPE</tt> entry
     */
    public int addMethodRef(final int classIdx, final int nameTypeIdx) throws IllegalClassFormatException {
        
        if (getTag(classIdx) != TAG_CLASS)
            throw new IllegalClassFormatException("argument is not a Class");
        
        if (getTag(nameTypeIdx) != TAG_NAME_AND_TYPE)
            throw new IllegalClassFormatException("argument is not a NameAndType");
        
        // +5, tag (byte), classIdx (short), nameTypeIdx (short)

        int pos = getLength();
        int idx = addEntry(5, TAG_METHODREF);

        writeByte(pos, TAG_METHODREF);
        writeShort(pos + 1, classIdx);
        writeShort(pos + 3, nameTypeIdx);

        return idx;
    }

    /** Returns the index of the name and type entry for
     *  a method ref
     */
    public int getMethodrefNameAndType(final int idx) throws IllegalClassFormatException {

        if (getTag(idx) != TAG_METHODREF)
            throw new IllegalClassFormatException();

        // A Methodref holds its Class index at +1 and its NameAndType index at +3.
        return readUnsignedShort(offsets[idx] + 3);
    }

    /** Returns the index of the class entry for
     *  a method ref
     */
    public int getMethodrefClass(final int idx) throws IllegalClassFormatException {

        if (getTag(idx) != TAG_METHODREF)
            throw new IllegalClassFormatException();

        return readUnsignedShort(offsets[idx] + 1);
    }

    /** Returns the name reference for a name and type entry
     */
    public int getNameAndTypeName(final int idx) throws IllegalClassFormatException {

        if (getTag(idx) != TAG_NAME_AND_TYPE)
            throw new IllegalClassFormatException();

        return readUnsignedShort(offsets[idx] + 1);
    }

    /** Returns the descriptor reference for a name and type entry
     */
    public int getNameAndTypeDescriptor(final int idx) throws IllegalClassFormatException {

        if (getTag(idx) != TAG_NAME_AND_TYPE)
            throw new IllegalClassFormatException();

        return readUnsignedShort(offsets[idx] + 3);
    }

    /** The class file, marked dirty when entries are added to the constant pool.
     */
    private final ClassFile classFile;

    /** the number of entries, one larger than the actual number of entries
     */
    private int count;

    /** start positions for the index
     */
    private int[] offsets;

    /** tag of each entry
     */
    private byte[] tags;
}
