package javax.microedition.rms;

import com.solsatra.gllib.GLLib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * RecordStore over a file in the app's files folder ("rms_<name>"): a record count, then each
 * record as its length and bytes.
 */
public class RecordStore {
    private static RecordStore lastOpened;

    private final File file;
    private final ArrayList<byte[]> records = new ArrayList<byte[]>();

    private RecordStore(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    byte[] r = new byte[in.readInt()];
                    in.readFully(r);
                    records.add(r);
                }
            } finally {
                in.close();
            }
        }
    }

    private static File fileOf(String name) {
        return new File(GLLib.context.getFilesDir(), "rms_" + name);
    }

    /** Opens the store; a missing store is created only when create is set. */
    public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
        File f = fileOf(name);
        if (!f.exists() && !create) {
            throw new RecordStoreException("record store not found: " + name);
        }
        try {
            RecordStore store = new RecordStore(f);
            if (!f.exists()) {
                store.write();
            }
            lastOpened = store;
            return store;
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
    }

    /** Deletes the store. */
    public static void deleteRecordStore(String name) throws RecordStoreException {
        if (!fileOf(name).delete()) {
            throw new RecordStoreException("record store not found: " + name);
        }
    }

    /** Adds a record and returns its id, counted from 1. */
    public int addRecord(byte[] data, int offset, int length) throws RecordStoreException {
        byte[] r = new byte[length];
        System.arraycopy(data, offset, r, 0, length);
        records.add(r);
        try {
            write();
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
        return records.size();
    }

    /** Closes the store opened last; its records are already on disk. */
    public static void closeRecordStore() {
        lastOpened = null;
    }

    private void write() throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeInt(records.size());
            for (byte[] r : records) {
                out.writeInt(r.length);
                out.write(r);
            }
        } finally {
            out.close();
        }
    }
}
