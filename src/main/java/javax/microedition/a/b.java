package javax.microedition.a;

/**
 * ConnectionNotFoundException: a platform request that the device cannot serve.
 */
public class b extends java.io.IOException {
    public b(String message) {
        super(message);
    }
}
