// Stand-in for the ad-viewability SDK's poll handler: each message retries the script download.
package com.ad.session;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

final class TimerHandler extends Handler {
    TimerHandler(Context context) {
        super(context.getMainLooper());
    }

    @Override
    public void handleMessage(Message message) {
        ScriptLoader.loadScript();
    }
}
