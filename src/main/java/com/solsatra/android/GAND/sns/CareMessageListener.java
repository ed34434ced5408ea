/*
 * Callback for the message deletion request made when a profile reset gift is applied. Whatever
 * the response holds, it calls onBack on the restart screen.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.screen.RestartScreen;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ResponseHolder;

final class CareMessageListener implements ResponseCallback {
    public CareMessageListener(GiftManager giftManager) {
    }

    @Override // com.solsatra.gllib.federation.ResponseCallback
    public final void onResponse(ResponseHolder response) {
        RestartScreen.getInstance().onBack();
    }
}
