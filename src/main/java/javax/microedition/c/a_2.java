package javax.microedition.c;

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
public class a_2 {
    private static a_2 lastOpened;

    private final File file;
    private final ArrayList<byte[]> records = new ArrayList<byte[]>();

    private a_2(File file) throws IOException {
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
    public static a_2 p(String name, boolean create) throws b {
        File f = fileOf(name);
        if (!f.exists() && !create) {
            throw new b("record store not found: " + name);
        }
        try {
            a_2 store = new a_2(f);
            if (!f.exists()) {
                store.write();
            }
            lastOpened = store;
            return store;
        } catch (IOException e) {
            throw new b(e.toString());
        }
    }

    /** Deletes the store. */
    public static void fN(String name) throws b {
        if (!fileOf(name).delete()) {
            throw new b("record store not found: " + name);
        }
    }

    /** Adds a record and returns its id, counted from 1. */
    public int g(byte[] data, int offset, int length) throws b {
        byte[] r = new byte[length];
        System.arraycopy(data, offset, r, 0, length);
        records.add(r);
        try {
            write();
        } catch (IOException e) {
            throw new b(e.toString());
        }
        return records.size();
    }

    /** Closes the store opened last; its records are already on disk. */
    public static void UY() {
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
