package com.solsatra.gllib.federation;

import com.solsatra.android.wrapper.AppContext;

final class ResultHandler
implements ResponseCallback {
    @Override
    public final void onResponse(ResponseHolder responseHolder) {
        // Responses that did not fail show their body as a message; notifyMandatory(true) runs either way.
        if (!responseHolder.isFailed()) {
            AppContext.showMessage(responseHolder.getBody());
        }
        UpdateManager.notifyMandatory(true);
    }
}
