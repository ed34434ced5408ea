/*
 * Timer task that hands each scheduled tick to GLLib.runTask.
 */
package com.solsatra.gllib;

final class LibTickTask extends java.util.TimerTask {
    public LibTickTask() {}

    public final void run() {
        GLLib.runTask();
    }
}
