package com.solsatra.glads.debug;

/**
 * Destination for trace dumps. DebugFlags passes each dump as one whole string in a single write
 * call.
 */
public interface LogSink {
    public void write(String message);
}
