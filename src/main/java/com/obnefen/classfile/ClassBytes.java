package com.obnefen.classfile;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.instrument.IllegalClassFormatException;

/** A generic byte array structure that keeps track of an offset and a length into
 *  a byte array and has convenience parsing functions.
 */
class ClassBytes
{
    /** Constructs a <tt>ClassBytes</tt> that is a slice of the <tt>data</tt>
     *  byte array.
     */
    ClassBytes(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /** Lazily create the byte array. To conserve space, the byte array is not allocated
     *  till it is needed.
     */
    protected void ensureCapacity() {
        // The first write on a slice that has not grown copies it into its own array. After that,
        // writes no longer touch the array that was passed in.
        resize(length);
    }

    /**
     * Growing allocates newLength + 1024 bytes and copies only the old length. The bytes added
     * beyond that start as zero. Offset becomes 0, so offsets taken from the old array stop
     * applying. For example, length 100 grown to 120 gives capacity 1144.
     */
    protected void resize(int newLength) {
        if (capacity < newLength) {
            byte[] nd = new byte[newLength+1024];
            capacity = newLength+1024;
            System.arraycopy(data, offset, nd, 0, length);
            offset = 0;
            length = newLength;
            data = nd;
        } else {
            length = newLength;
        }
    }

    /** Make a byte array shorter so we do not need to parse it
     */
    protected void shrinkTo(int length) throws IllegalClassFormatException {

        // This only ever cuts a slice down. A declared size larger than the bytes that remain
        // means the class data is malformed.
        if (length > this.length)
            throw new IllegalClassFormatException("shrink too small");

        this.length = length;
    }

    /** The length of the byte array.
     */
    int getLength() {
        return length;
    }

    /** Retrive a byte from the byte array
     */
    public int readUnsignedByte(int pos) throws IllegalClassFormatException {
        
        if (pos > length-1)
            throw new IllegalClassFormatException("read past end of file");
        
        return data[offset + pos] & 0xFF;
    }

    /** Retrive a short short from the byte array
     */
    public int readUnsignedShort(int pos) throws IllegalClassFormatException {

        if (pos > length-2)
            throw new IllegalClassFormatException("read past end of file");

        // Big-endian. The masks undo the sign extension of Java's signed bytes.
        return ((data[offset + pos  ] << 8) & 0xFF00)
            |  ((data[offset + pos+1]     ) & 0x00FF);
    }

    /** Retrive the next integer from the buffer
     */
    int readInt(int pos) throws IllegalClassFormatException {

        // The value is assembled in a long so that a set top bit is range-checked instead of
        // turning into a negative int.
        long val =
            ((long) readUnsignedShort(pos)   << 16)
            | (((long) readUnsignedShort(pos + 2)) & 0xFFFF);

        if (val > 0xFFFFFFFDL)
            throw new InternalError("object size > Integer.MAX_VALUE");

        return (int) val;
    }

    /** Retrive the next integer from the buffer, unchecked
     */
    int readIntUnchecked(int pos) throws IllegalClassFormatException {
        // No range check: a first short of 0x8000 or above yields a negative int.
        return (readUnsignedShort(pos) << 16) | readUnsignedShort(pos + 2);
    }

    /** Write a byte back into the underlying byte array.
     */
    public void writeByte(int pos, int value) throws IllegalClassFormatException {

        if (pos > length-1)
            throw new IllegalClassFormatException("writing past end of value");

        ensureCapacity();

        data[pos + offset] = (byte) value;
    }

    /** Write a short back into the underlying byte array.
     */
    public void writeShort(int pos, int value) throws IllegalClassFormatException {

        if (pos > length-2)
            throw new IllegalClassFormatException("writing past end of value");

        ensureCapacity();

        data[pos + offset]     = (byte) (0xFF & (value >> 8));
        data[pos + offset + 1] = (byte) (0xFF & (value >> 0));
    }

    /** Write the contents of the underlying byte array to the output stream.
     */
    public void writeTo(DataOutput out) throws IOException {
        out.write(data, offset, length);
    }

    /** Convert the underlying byte array to a byte array and return it.
     *  In some cases this is the same byte array that is passed to the
     *  constructor.
     */
    public byte[] toByteArray() {

        // The caller's own array is returned only when nothing was grown and the slice covers the
        // whole array. Otherwise the caller gets a copy.
        if (!isGrown() && offset == 0 && length == data.length)
            return data;

        byte[] b = new byte[length];
        System.arraycopy(data, offset, b, 0, length);
        return b;
    }

    /* has this been grown */
    public boolean isGrown() {
        // capacity is set only when resize allocates a new array.
        return capacity != 0;
    }

    /** The underlying byte array. Do not keep a reference to this array
      * as it may be changed.  Instead read data by <tt>readX</tt> method
      * and write data by <tt>writeX</tt> method. When the data has been
      * parsed of this <tt>ClassBytes</tt> can be converted back to a
      * byte array by <tt>toByteArray()</tt>
      */
    protected byte[] data;

    /** The length of the byte array. The byte array may actually be longer
     *  in order to avoid the overhead of resizing it too often.  However you
     *  should never use the byte array past the length.
     */
    protected int length;

    /** The offset into {@link #data} where this <tt>ClassByte</tt>'s data
     *  starts at.
     */
    protected int offset;

    /** A value of 0 means the byte array has not been grown
     */
    private int capacity = 0;
}
