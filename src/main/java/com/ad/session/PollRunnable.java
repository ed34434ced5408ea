package com.ad.session;

final class PollRunnable implements Runnable {
    PollRunnable() {
    }

    /**
     * Does nothing before start() has set pollHandler.
     */
    @Override
    public final void run() {
        if (ScriptLoader.pollHandler != null) {
            ScriptLoader.pollHandler.sendEmptyMessage(0);
        }
    }
}
