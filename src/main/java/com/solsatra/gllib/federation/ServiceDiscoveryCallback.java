/*
 * Wraps a listener for the discovery response. A successful response is applied to the
 * ServiceConfigLoader and sets the server date before the listener, if any, sees it; a failed
 * response goes straight to the listener.
 */
package com.solsatra.gllib.federation;

import com.solsatra.gllib.GLLib;

public final class ServiceDiscoveryCallback implements ResponseCallback {
    private ResponseCallback listener;
    private ServiceConfigLoader owner;

    public ServiceDiscoveryCallback(ServiceConfigLoader owner, ResponseCallback listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onResponse(ResponseHolder r) {
        if (!r.isFailed()) {
            ServiceConfigLoader.applyConfig(this.owner, r);
            // Runs even when applyConfig met bad JSON, because applyConfig catches and logs
            // JSONException itself.
            GLLib.setServerDate(r.response.date);
        }
        if (this.listener != null) {
            this.listener.onResponse(r);
        }
    }
}
