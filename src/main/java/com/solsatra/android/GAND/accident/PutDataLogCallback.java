/*
 * Only logs the result of a put-data request, labelling the response body as an error or a success
 * by the failed flag.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ResponseHolder;

final class PutDataLogCallback implements ResponseCallback {
    public PutDataLogCallback() {
    }

    @Override
    public final void onResponse(ResponseHolder responseHolder) {
        if (responseHolder.response.failed) {
            GLLib.debugLog("DevDebug:Error in Put Data into Seshat" + responseHolder.getBody());
        } else {
            GLLib.debugLog("DevDebug:Put Data into Seshat" + responseHolder.getBody());
        }
    }
}
