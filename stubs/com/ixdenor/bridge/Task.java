// Stand-in for the viewability bridge SDK's background start-up task for a partner code. The real
// SDK asks its server whether measurement is on; this stand-in has no server and turns it on.
package com.ixdenor.bridge;

final class Task implements Runnable {
    private final String partnerCode;
    private final StateCallback callback;

    Task(String partnerCode, StateCallback callback, byte b) {
        this.partnerCode = partnerCode;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onStateChanged(partnerCode.length() > 0 ? MoatState.ON : MoatState.OFF);
    }
}
