// Stand-in for the viewability bridge SDK's error raised when a bridge provider cannot be built.
package com.adanalytics.tracking.bridge.util.error;

public class BridgeException extends Exception {
    public BridgeException(String message) {
        super(message);
    }
}
