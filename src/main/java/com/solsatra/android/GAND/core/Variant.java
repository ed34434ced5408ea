/*
 * A tagged value: the type code picks which field holds the payload. Each typed getter returns
 * that payload only when the code matches exactly, and otherwise returns zero, an empty result or
 * the caller's default. writeTo writes the type byte followed by the payload, and readFrom reads
 * back the same layout. RecordStore uses both for each of its entries, and type 10 nests a whole
 * RecordStore. Int arrays are encoded into the same byte field as type 9, so getBytes and
 * getIntArray both read that field.
 */
package com.solsatra.android.GAND.core;

import com.solsatra.gllib.GLLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Dynamically-typed value container; supports boolean/byte/short/int/long/float/double/String/byte[]/int[]/RecordStore. */
public final class Variant {

    // 0=none, 1=boolean, 2=byte, 3=short, 4=int, 5=long, 6=float, 7=double, 8=String, 9=bytes, 10=RecordStore
    int type = 0;
    /**
     * Read and set by RecordStore for its placeholder. The byte[] and int[] constructors set it to
     * false.
     */
    boolean isSet = false;

    /**
     * Holds the payload for the boolean (1 or 0), byte, short and int types.
     */
    private int intValue = 0;
    private long longValue = 0L;
    private float floatValue = 0.0F;
    private double doubleValue = 0.0D;
    /**
     * Starts as "" rather than null, so getString on a type-8 value never returns null.
     */
    String stringValue = "";
    byte[] bytesValue = null;
    RecordStore recordValue = null;

    /**
     * One empty store shared by every Variant whose getRecords has no nested store to return.
     */
    private static RecordStore emptyRecords = new RecordStore();

    public Variant() {
        type = 0;
    }

    /**
     * Each typed constructor first resets every field to its default, then sets the type code and
     * the single payload field for that type.
     */
    public Variant(byte byteValue) {
        type = 0;
        intValue = 0;
        longValue = 0L;
        floatValue = 0.0F;
        doubleValue = 0.0D;
        stringValue = "";
        bytesValue = null;
        recordValue = null;
        type = 2;
        intValue = byteValue;
    }

    public Variant(float floatVal) {
        type = 0;
        intValue = 0;
        longValue = 0L;
        floatValue = 0.0F;
        doubleValue = 0.0D;
        stringValue = "";
        bytesValue = null;
        recordValue = null;
        type = 6;
        floatValue = floatVal;
    }

    public Variant(int intVal) {
        type = 0;
        intValue = 0;
        longValue = 0L;
        floatValue = 0.0F;
        doubleValue = 0.0D;
        stringValue = "";
        bytesValue = null;
        recordValue = null;
        type = 4;
        intValue = intVal;
    }

    public Variant(long longVal) {
        type = 0;
        intValue = 0;
        longValue = 0L;
        floatValue = 0.0F;
        doubleValue = 0.0D;
        stringValue = "";
        bytesValue = null;
        recordValue = null;
        type = 5;
        longValue = longVal;
    }

    public Variant(RecordStore records) {
        type = 0;
        intValue = 0;
        longValue = 0L;
        floatValue = 0.0F;
        doubleValue = 0.0D;
        stringValue = "";
        bytesValue = null;
        recordValue = null;
        type = 10;
        recordValue = records;
    }

    public Variant(String strVal) {
        type = 0;
        intValue = 0;
        longValue = 0L;
        floatValue = 0.0F;
        doubleValue = 0.0D;
        stringValue = "";
        bytesValue = null;
        recordValue = null;
        type = 8;
        // Copies the string. A null argument throws NullPointerException.
        stringValue = new String(strVal);
    }

    public Variant(short shortVal) {
        type = 0;
        intValue = 0;
        longValue = 0L;
        floatValue = 0.0F;
        doubleValue = 0.0D;
        stringValue = "";
        bytesValue = null;
        recordValue = null;
        type = 3;
        intValue = shortVal;
    }

    public Variant(boolean boolVal) {
        type = 0;
        intValue = 0;
        longValue = 0L;
        floatValue = 0.0F;
        doubleValue = 0.0D;
        stringValue = "";
        bytesValue = null;
        recordValue = null;
        type = 1;
        intValue = boolVal ? 1 : 0;
    }

    public Variant(byte[] bytesVal) {
        type = 0;
        intValue = 0;
        longValue = 0L;
        floatValue = 0.0F;
        doubleValue = 0.0D;
        stringValue = "";
        bytesValue = null;
        recordValue = null;
        type = 9;
        isSet = false;
        // The caller's array is copied, so changing it later does not change this value.
        bytesValue = new byte[bytesVal.length];
        System.arraycopy(bytesVal, 0, bytesValue, 0, bytesVal.length);
    }

    public Variant(int[] intArray) {
        type = 0;
        intValue = 0;
        longValue = 0L;
        floatValue = 0.0F;
        doubleValue = 0.0D;
        stringValue = "";
        bytesValue = null;
        recordValue = null;
        type = 9;
        isSet = false;
        // Layout: a 4-byte big-endian count, then each int in 4 bytes. For example, {5, 7} becomes
        // 12 bytes.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(intArray.length);
            for (int i = 0; i < intArray.length; i++) {
                dos.writeInt(intArray[i]);
            }
            bytesValue = bos.toByteArray();
        } catch (IOException e) {
            // Four zero bytes decode in getIntArray as a count of 0, which is an empty array.
            bytesValue = new byte[4];
        }
    }

    public final byte getByte() {
        // Takes no default: any type other than byte gives 0.
        return (byte) (type == 2 ? intValue : 0);
    }

    public final short getShort() {
        return (short) (type == 3 ? intValue : 0);
    }

    public final byte[] getBytes() {
        GLLib.trace();
        // Returns the internal array itself, not a copy. The check is on the field alone, not on
        // the type code.
        return bytesValue == null ? new byte[0] : bytesValue;
    }

    /**
     * Reads the first four bytes as a count and then that many ints. Data too short for the count
     * yields an empty array. Bytes from the byte[] constructor are read the same way, so {0,0,0,1,
     * 0,0,0,9} gives [9].
     */
    public final int[] getIntArray() {
        GLLib.trace();
        if (bytesValue == null) {
            return new int[0];
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(bytesValue);
        DataInputStream dis = new DataInputStream(bis);
        int[] result;
        try {
            int count = dis.readInt();
            result = new int[count];
            for (int i = 0; i < count; i++) {
                result[i] = dis.readInt();
            }
        } catch (IOException e) {
            result = new int[0];
        }
        return result;
    }

    public final RecordStore getRecords() {
        GLLib.trace();
        // Returns the shared empty store when no nested store is held, so every such caller sees
        // the same object.
        return recordValue == null ? emptyRecords : recordValue;
    }

    public final float getFloat(float defaultVal) {
        return type == 6 ? floatValue : defaultVal;
    }

    protected final void writeTo(DataOutputStream dos) throws IOException {
        // Type 0 writes only this byte. Unlisted codes also write nothing more.
        dos.writeByte(type);
        switch (type) {
            case 1:
            case 2:
                // Only the low 8 bits of intValue are written, for both the boolean and the byte
                // type.
                dos.writeByte(intValue);
                break;
            case 3:
                dos.writeShort(intValue);
                break;
            case 4:
                dos.writeInt(intValue);
                break;
            case 5:
                dos.writeLong(longValue);
                break;
            case 6:
                dos.writeFloat(floatValue);
                break;
            case 7:
                dos.writeDouble(doubleValue);
                break;
            case 8:
                dos.writeUTF(stringValue);
                break;
            case 9:
                // A 4-byte length precedes the bytes, matching the check in readFrom.
                dos.writeInt(bytesValue.length);
                if (bytesValue.length > 0) {
                    dos.write(bytesValue, 0, bytesValue.length);
                }
                break;
            case 10:
                recordValue.writeTo(dos);
                break;
        }
    }

    protected final boolean readFrom(DataInputStream dis) throws IOException {
        type = dis.readByte();
        if (type == 0) return true;

        switch (type) {
            case 1:
            case 2:
                // readByte is signed, so a byte value of -1 reads back as -1.
                intValue = dis.readByte();
                break;
            case 3:
                intValue = dis.readShort();
                break;
            case 4:
                intValue = dis.readInt();
                break;
            case 5:
                longValue = dis.readLong();
                break;
            case 6:
                floatValue = dis.readFloat();
                break;
            case 7:
                doubleValue = dis.readDouble();
                break;
            case 8:
                stringValue = dis.readUTF();
                break;
            case 9: {
                int len = dis.readInt();
                if (len > 0) {
                    // A stream that claims more bytes than are available is rejected, and the
                    // value is marked as failed.
                    if (len > dis.available()) return false;
                    bytesValue = new byte[len];
                    dis.read(bytesValue, 0, len);
                } else {
                    bytesValue = new byte[0];
                }
                break;
            }
            case 10:
                // An existing nested store is reused and not cleared, so values read here join
                // whatever entries it already holds.
                if (recordValue == null) {
                    recordValue = new RecordStore();
                }
                return recordValue.readFrom(dis);
        }
        return true;
    }

    public final String getString(String defaultVal) {
        // The typed getters match the code exactly. For example, a Variant built from the short 5
        // gives the default from getInt, not 5.
        return type == 8 ? stringValue : defaultVal;
    }

    public final boolean getBoolean(boolean defaultVal) {
        return type == 1 ? intValue != 0 : defaultVal;
    }

    public final long getLong(long defaultVal) {
        return type == 5 ? longValue : defaultVal;
    }

    public final int getInt(int defaultVal) {
        return type == 4 ? intValue : defaultVal;
    }
}
