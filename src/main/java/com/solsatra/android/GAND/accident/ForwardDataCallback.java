/*
 * Passes the body of a successful response straight to AppContext.handleData, and does nothing at
 * all for a failed one.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ResponseHolder;

final class ForwardDataCallback implements ResponseCallback {
    public ForwardDataCallback() {
    }

    @Override
    public final void onResponse(ResponseHolder responseHolder) {
        if (!responseHolder.response.failed) {
            AppContext.handleData(responseHolder.getBody());
        }
    }
}
