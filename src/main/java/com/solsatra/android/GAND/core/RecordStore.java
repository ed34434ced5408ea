/*
 * Maps non-negative integer keys to Variant values, and answers misses and negative keys with one
 * shared placeholder Variant instead of null. save and load use one binary layout: an int entry
 * count, then for each entry a 16-bit key and the Variant's own type-tagged encoding. A Variant of
 * type 10 holds another RecordStore, so writeTo and readFrom recurse through Variant. getByteSize
 * adds up that same layout to predict how many bytes writeTo will produce.
 */
package com.solsatra.android.GAND.core;

import com.solsatra.gllib.GLLib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Key-value persistence store using Variant values — HashMap&lt;Integer, Variant&gt; backed save/load. */
public final class RecordStore {

    private HashMap<Integer, Variant> records = new HashMap<>();
    /**
     * The same instance is returned by every miss from get and put, so callers that modify what
     * they receive change the result of all later misses.
     */
    private Variant nullVariant = new Variant();

    public RecordStore() {
        GLLib.trace();
        // A freshly constructed Variant has isSet false, so this always gives the placeholder type
        // 0 (none) and marks it set.
        if (!nullVariant.isSet) {
            nullVariant.type = 0;
        }
        nullVariant.isSet = true;
    }

    public final boolean remove(Integer key) {
        // Negative keys are never stored, so they are rejected before the map is consulted.
        if (key < 0) return false;
        if (records.get(key) != null) {
            records.remove(key);
            return true;
        }
        return false;
    }

    public final Variant get(Integer key) {
        if (key < 0) return nullVariant;
        Variant v = records.get(key);
        return v == null ? nullVariant : v;
    }

    public final Variant put(Integer key, Variant value) {
        if (key < 0) return nullVariant;
        Variant existing = records.get(key);
        if (existing != null) {
            // A key that already exists keeps its value when the new value has a different type
            // code, and the caller gets the placeholder back. A value of the same type replaces
            // the old one.
            if (existing.type != value.type) return nullVariant;
            StringBuilder sb = new StringBuilder();
            sb.append(key).append(" already in RecordDB");
            GLLib.trace();
        }
        records.put(key, value);
        return value;
    }

    public final boolean load(DataInputStream dis) {
        // Old entries are cleared before reading, so a failed load leaves whatever entries were
        // read before the failure, not the previous contents.
        records.clear();
        try {
            // Returns false on a stream error or when a Variant reports bad data.
            return readFrom(dis);
        } catch (IOException e) {
            return false;
        }
    }

    public final void save(DataOutputStream dos) {
        try {
            writeTo(dos);
        } catch (IOException e) {
        }
    }

    protected final void writeTo(DataOutputStream dos) throws IOException {
        Iterator<Map.Entry<Integer, Variant>> iter = records.entrySet().iterator();
        // The entry count goes first so that readFrom knows how many key and value pairs follow.
        dos.writeInt(records.size());
        while (iter.hasNext()) {
            Map.Entry<Integer, Variant> entry = iter.next();
            // Keys are written as 16 bits, so readFrom can only return keys from 0 to 65535.
            dos.writeShort(entry.getKey());
            entry.getValue().writeTo(dos);
        }
    }

    protected final boolean readFrom(DataInputStream dis) throws IOException {
        int count = dis.readInt();
        while (count-- > 0) {
            int key = dis.readShort();
            // readShort is signed, so keys from 32768 to 65535 come back negative. Adding 65536
            // restores them, for example -1 becomes 65535.
            if (key < 0) {
                key += 65536;
            }
            Variant v = new Variant();
            if (!v.readFrom(dis)) return false;
            // Goes through put, so a repeated key in the stream with a different type keeps the
            // first value read.
            put(key, v);
        }
        return true;
    }

    public final int getByteSize() {
        // 4 bytes for the entry count. Each entry then adds 2 for its key, 1 for its type byte and
        // the payload. For example, one int entry gives 4 + 2 + 1 + 4 = 11.
        int total = 4;
        Iterator<Map.Entry<Integer, Variant>> iter = records.entrySet().iterator();
        while (iter.hasNext()) {
            total += 2;
            Map.Entry<Integer, Variant> entry = iter.next();
            int size;
            Variant v = entry.getValue();
            switch (v.type) {
                case 0:
                    size = 0;
                    break;
                case 1:
                case 2:
                    size = 1;
                    break;
                case 3:
                    size = 2;
                    break;
                case 4:
                case 6:
                    size = 4;
                    break;
                case 5:
                case 7:
                    size = 8;
                    break;
                case 8:
                    // writeUTF writes a 2-byte length before the characters. length() counts
                    // chars, which matches the byte count only when every char is in the range 1
                    // to 127.
                    size = v.stringValue.length() + 2;
                    break;
                case 9:
                    // The 4 extra bytes are the int length that Variant.writeTo writes before the
                    // raw bytes.
                    size = v.bytesValue.length + 4;
                    break;
                case 10:
                    // The nested size already includes the nested store's own 4-byte count.
                    size = v.recordValue.getByteSize();
                    break;
                default:
                    size = 0;
                    break;
            }
            total += size + 1;
        }
        return total;
    }
}
