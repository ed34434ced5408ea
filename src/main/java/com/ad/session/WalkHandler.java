package com.ad.session;

import android.os.Handler;
import android.os.Message;

/**
 * Handler on the creating thread's looper; each message runs one tree walk.
 */
final class WalkHandler extends Handler {
    private WalkHandler() {
    }

    WalkHandler(byte b) {
        this();
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        ViewWalker.getInstance().walkTree();
    }
}
