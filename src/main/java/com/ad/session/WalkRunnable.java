package com.ad.session;

final class WalkRunnable implements Runnable {
    WalkRunnable() {
    }

    /**
     * Sends a walk message and reposts itself every 100 ms until pause() nulls walkHandler.
     */
    @Override
    public final void run() {
        if (ViewWalker.walkHandler != null) {
            ViewWalker.walkHandler.sendEmptyMessage(0);
            ViewWalker.walkHandler.postDelayed(ViewWalker.walkTask, 100);
        }
    }
}
