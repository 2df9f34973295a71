package com.obnefen.classfile;

import java.lang.instrument.IllegalClassFormatException;

/** The code array of a method, a slice of its <tt>Code</tt> attribute, walked
 *  one instruction at a time and patched in place.
 *
 *  <p/>The first write copies the slice, so the class bytes it came from stay untouched.
 */
public class CodeBody extends ClassBytes
{
    /** Length of each instruction by opcode, from the JVM specification. 0 marks
     *  tableswitch, lookupswitch and wide, whose length depends on their operands.
     *  Opcodes past jsr_w are taken as one byte.
     */
    private static final String LENGTHS =
        "1111111111111111" + "2323322222111111" + "1111111111111111" + "1111112222211111" +
        "1111111111111111" + "1111111111111111" + "1111111111111111" + "1111111111111111" +
        "1111311111111111" + "1111111113333333" + "3333333332001111" + "1133333335532311" +
        "3311043355";

    /** Constructs the code of <tt>attribute</tt>, <tt>length</tt> bytes from
     *  <tt>offset</tt> in <tt>data</tt>.
     */
    public CodeBody(CodeAttribute attribute, byte[] data, int offset, int length) {
        super(data, offset, length);
    }

    /** True while there are instructions left to walk.
     */
    public boolean hasNext() {
        return position < length;
    }

    /** Returns the offset of the next instruction's opcode within the code and
     *  steps past that instruction.
     */
    public int next() throws IllegalClassFormatException {
        int n = position;
        position += instructionLength(n);
        return n;
    }

    private int instructionLength(int n) throws IllegalClassFormatException {
        int opcode = getByte(n);
        switch (opcode)
        {
            case 0xaa: // tableswitch
            case 0xab: // lookupswitch
                // the operands start at the next multiple of 4 from the start of the code
                int operands = n + 1 + (3 - n % 4);
                if (opcode == 0xaa)
                    return operands + 12 + 4 * (readIntUnchecked(operands + 8) - readIntUnchecked(operands + 4) + 1) - n;
                return operands + 8 + 8 * readIntUnchecked(operands + 4) - n;

            case 0xc4: // wide, with iinc also widening its constant
                return getByte(n + 1) == 0x84 ? 6 : 4;

            default:
                return opcode < LENGTHS.length() ? LENGTHS.charAt(opcode) - '0' : 1;
        }
    }

    public int getByte(int pos) throws IllegalClassFormatException {
        return readUnsignedByte(pos);
    }

    public int getShort(int pos) throws IllegalClassFormatException {
        return readUnsignedShort(pos);
    }

    public void setByte(int pos, int value) throws IllegalClassFormatException {
        writeByte(pos, value);
        modified = true;
    }

    public void setShort(int pos, int value) throws IllegalClassFormatException {
        writeShort(pos, value);
        modified = true;
    }

    /** True once an instruction was patched.
     */
    public boolean isModified() {
        return modified;
    }

    /** The offset within the code of the next instruction to walk
     */
    private int position;

    private boolean modified;
}
