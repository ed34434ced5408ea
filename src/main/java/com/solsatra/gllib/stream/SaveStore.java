package com.solsatra.gllib.stream;

import com.solsatra.gllib.GLLib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The local save: each save is a file in the app's files folder named after the save and the key
 * it was written with ("LBC#" + GLLib.getSaveKey()), so a save written under another key (an
 * older device id) is read only through loadBufferWithKey. A write goes to a temporary file that
 * replaces the save at endSave, so an interrupted write keeps the previous save. A cloud download
 * that CloudStorage keeps under a save's name (the restored backup, "LBC_CC") is read in its place.
 */
public final class SaveStore {
    public static final int ERROR_NOT_FOUND = -1;
    public static final int ERROR_IO = -2;

    private static String loadName;
    private static int loadError;
    private static String saveName;
    private static ByteArrayOutputStream saveData;

    private static File getFolder() {
        return GLLib.activity.getApplicationContext().getFilesDir();
    }

    private static File getFile(String name, String key) {
        return new File(getFolder(), name + "#" + key);
    }

    /** True when a save of that name exists, under any key. */
    public static boolean exists(String name) {
        if (CloudStorage.getKept(name) != null) {
            return true;
        }
        String[] files = getFolder().list();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].startsWith(name + "#") && !files[i].endsWith(".tmp")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 0, or ERROR_NOT_FOUND when there is no save of that name. */
    public static int beginLoad(String name) {
        loadName = name;
        loadError = exists(name) ? 0 : ERROR_NOT_FOUND;
        return loadError;
    }

    public static byte[] loadBuffer() {
        return loadBufferWithKey(GLLib.getSaveKey());
    }

    /** The save written under key, or null (getLoadError then says why). */
    public static byte[] loadBufferWithKey(String key) {
        byte[] kept = CloudStorage.getKept(loadName);
        if (kept != null) {
            loadError = 0;
            return kept.clone();
        }
        File file = getFile(loadName, key);
        if (!file.exists()) {
            loadError = ERROR_NOT_FOUND;
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        throw new IOException("save shorter than its length");
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            loadError = ERROR_IO;
            return null;
        }
        loadError = 0;
        return data;
    }

    public static int getLoadError() {
        return loadError;
    }

    public static int endLoad() {
        loadName = null;
        return 0;
    }

    public static void beginSave(String name) {
        saveName = name;
        saveData = new ByteArrayOutputStream();
    }

    public static void saveBuffer(byte[] data, int length) {
        saveData.write(data, 0, length);
    }

    /**
     * Writes the buffered save under the current key. The checksum and the flag are the callers'
     * (SaveManager passes "" and false); this store keeps neither.
     */
    public static int endSave(String checksum, boolean flag) {
        File file = getFile(saveName, GLLib.getSaveKey());
        File temp = new File(file.getPath() + ".tmp");
        try {
            writeFile(temp, saveData.toByteArray());
            if (!temp.renameTo(file)) {
                file.delete();
                if (!temp.renameTo(file)) {
                    return ERROR_IO;
                }
            }
        } catch (IOException e) {
            return ERROR_IO;
        } finally {
            saveName = null;
            saveData = null;
        }
        return 0;
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
            out.getFD().sync();
        } finally {
            out.close();
        }
    }
}
