package javax.microedition.rms;

/**
 * RecordStoreException: a record store that cannot be opened, read or written.
 */
public class RecordStoreException extends Exception {
    public RecordStoreException(String message) {
        super(message);
    }
}
