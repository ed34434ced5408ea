package javax.microedition.c;

/**
 * RecordStoreException: a record store that cannot be opened, read or written.
 */
public class b extends Exception {
    public b(String message) {
        super(message);
    }
}
