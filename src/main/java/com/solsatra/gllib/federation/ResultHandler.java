package com.solsatra.gllib.federation;

import com.solsatra.android.wrapper.AppContext;

final class ResultHandler
implements ResponseCallback {
    @Override
    public final void onResponse(ResponseHolder responseHolder) {
        // Invalid responses show their body as a message; notifyMandatory(true) runs either way.
        if (!responseHolder.isValid()) {
            AppContext.showMessage(responseHolder.getBody());
        }
        UpdateManager.notifyMandatory(true);
    }
}
