/*
 * Reads ints, shorts and floats from a wrapped stream in big-endian order when littleEndian is 0
 * and in little-endian order otherwise, counting the bytes consumed in bytesRead. Because
 * littleEndian is public, callers can switch the order between reads.
 */
package com.solsatra.gllib.secure;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ByteOrderInputStream extends InputStream
{
    /**
     * 0 selects DataInputStream's big-endian order; any other value selects little-endian.
     */
    public int           littleEndian;
    private byte[]       buffer;
    public DataInputStream dataInput;
    /**
     * Counts only reads made through this class; a read made directly on dataInput is not counted.
     */
    public int           bytesRead;
    
    public ByteOrderInputStream(InputStream in)
    {
        dataInput  = new DataInputStream(in);
        // Scratch space for little-endian reads; only the first four bytes are used.
        buffer = new byte[8];
    }

    @Override
    public final int available() throws IOException
    {
        return dataInput.available();
    }

    @Override
    public final int read() throws IOException
    {
        ++bytesRead;
        return dataInput.read();
    }

    @Override
    public final int read(byte[] buf, int off, int len) throws IOException
    {
        len = dataInput.read(buf, off, len);
        // A return of -1 (end of stream) or 0 adds nothing to the count.
        if (len > 0)
        {
            bytesRead += len;
        }
        return len;
    }
    
    public final float readFloat() throws IOException
    {
        return littleEndian == 0
                ? Float.intBitsToFloat(readInt())
                : Float.intBitsToFloat(readLittleEndianInt());
    }

    /**
     * Read a 32 bit integer in the configured byte order.
     */
    public final int readInt() throws IOException
    {
        if (littleEndian == 0)
        {
            bytesRead += 4;
            return dataInput.readInt();
        }
        else
        {
            return readLittleEndianInt();
        }
    }
    
    private final int readLittleEndianInt() throws IOException
    {
        bytesRead += 4;
        dataInput.readFully(buffer, 0, 4);
        // Bytes 78 56 34 12 give 0x12345678. buffer[3] needs no mask because the shift by 24 drops
        // its sign-extended high bits.
        return buffer[3] << 24
            | ((buffer[2] & 255) << 16)
            | ((buffer[1] & 255) << 8)
            |  (buffer[0] & 255);
    }

    public final short readShort() throws IOException
    {
        if (littleEndian == 0)
        {
            bytesRead += 2;
            return dataInput.readShort();
        }
        else
        {
            bytesRead += 2;
            dataInput.readFully(buffer, 0, 2);
            // The short cast restores the sign: bytes FF FF give 0xFFFF, which is -1.
            return (short)(((buffer[1] & 255) << 8) | (buffer[0] & 255));
        }
    }

    public final int readUnsignedShort() throws IOException
    {
        if (littleEndian == 0)
        {
            bytesRead += 2;
            return dataInput.readUnsignedShort();
        }
        else
        {
            bytesRead += 2;
            dataInput.readFully(buffer, 0, 2);
            // With no short cast, bytes FF FF give 65535.
            return (buffer[1] & 255) << 8 | (buffer[0] & 255);
        }
    }
}
