package javax.microedition.io;

/**
 * ConnectionNotFoundException: a platform request that the device cannot serve.
 */
public class ConnectionNotFoundException extends java.io.IOException {
    public ConnectionNotFoundException(String message) {
        super(message);
    }
}
