/*
 * Caches one service URL with an expiry timer; resetUrl logs the old value when beta features are
 * on and then sets the URL to null.
 */
package com.solsatra.gllib.federation;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.render.RenderConfig;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;
import com.solsatra.gllib.timer.TimerManager;

final class ServiceUrlHolder implements TimerCallback {
    /**
     * Created with this holder as its callback, so the timer reports to onTick and onExpired;
     * PandoraService restarts it each time it stores a URL.
     */
    Timer expiryTimer = TimerManager.createTimer(15000, -1, false, this);
    String url;

    public ServiceUrlHolder() {
    }

    public final void resetUrl() {
        String str = "Reset URL. Curr value is: " + this.url;
        if (RenderConfig.useBetaFeatures) {
            GLLib.log(str, "Federation::ServiceUrl:", 3);
        }
        // A null url is the state in which no URL is cached for the service.
        this.url = null;
    }

    @Override
    public final void onTick(Timer timer) {
    }

    // The cached URL is dropped when the timer runs out
    @Override
    public final void onExpired(Timer timer) {
        resetUrl();
    }
}
