package com.solsatra.gllib;

/**
 * Runnable that forwards each run to GLLib.runTask.
 */
final class LibTickTask implements Runnable {
    public LibTickTask() {}

    public final void run() {
        GLLib.runTask();
    }
}
