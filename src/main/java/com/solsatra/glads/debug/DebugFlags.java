package com.solsatra.glads.debug;

/**
 * Debug switches held in static fields with no synchronization. The reporting and dump methods
 * produce no output that depends on these flags.
 */
public final class DebugFlags {

    /**
     * Both report methods ignore their argument.
     */
    public static void reportInfo(final String infoMessage) { }
    public static void reportWarning(final String warningMessage) { }
    
    private static boolean verbose = false;
    private static boolean traceEnabled = false;
    private static boolean debugEnabled = false;
    
    /**
     * Calling this repeatedly is harmless. Once set, the flag stays true until disableVerbose.
     */
    public static void enableVerbose() {
        if (!verbose) {
            verbose = true;
        }
    }
    
    public static void disableVerbose() {
        if (verbose) {
            verbose = false;
        }
    }
    
    public static void enableTrace() {
        if (!traceEnabled) {
            traceEnabled = true;
        }
    }

    public static void disableTrace() {
        if (traceEnabled) {
            traceEnabled = false;
        }
    }
    
    /**
     * Always writes the literal [] whatever the flags hold. A null sink throws
     * NullPointerException.
     */
    public static void dumpTrace(LogSink stderr) {
        stderr.write("[]");
    }
    
    public static void dumpVerboseTrace(LogSink stderr) {
        stderr.write("[]");
    }
    
    public static void enableDebug() {
        if (!debugEnabled) {
            debugEnabled = true;
        }
    }
}
