/*
 * Reads bytes, unsigned bytes, shorts, ints and booleans in sequence from a byte array, moving the
 * public pos cursor forward by each value's width. Byte order comes from the GLLib getters. size
 * holds the array length, or 0 when data is null.
 */
package com.solsatra.android.GAND.core;

import com.solsatra.gllib.GLLib;

public final class ByteReader
{
    private byte[] data;
    public int pos;
    public int size;
    
    public ByteReader(byte[] data) {
        this.data = data;
        this.pos = 0;
        if (data != null) {
            this.size = data.length;
        }
    }
    
    public final byte readByte() {
        final byte b = GLLib.getByte(this.data, this.pos);
        ++this.pos;
        return b;
    }
    
    public final int readUnsignedByte() {
        // Masking with 0xFF drops the sign extension, so a stored byte of -1 reads as 255.
        return this.readByte() & 0xFF;
    }
    
    public final short readShort() {
        final short value = this.peekShort(this.pos);
        this.pos += 2;
        return value;
    }
    
    public final int readInt() {
        final int value = GLLib.getInt(this.data, this.pos);
        this.pos += 4;
        return value;
    }
    
    public final boolean readBoolean() {
        return this.readByte() != 0;
    }
    
    public final void skip(final int count) {
        this.pos += count;
    }
    
    /**
     * Reads at an absolute offset and leaves pos alone; readShort calls it at pos and then
     * advances by 2.
     */
    public final short peekShort(final int offset) {
        return GLLib.getShort(this.data, offset);
    }
}
