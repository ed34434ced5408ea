package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.social.CityEntry;
import com.solsatra.android.GAND.screen.PopupWidget;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ResponseHolder;

/**
 * On error it closes the popup and sets loadFailed, leaving citySave unchanged. On success the raw
 * body is stored in citySave.
 */
public final class GetDataCallback implements ResponseCallback {
    private CityEntry profile;

    public GetDataCallback(OnlineManager onlineManager, CityEntry cityEntry) {
        this.profile = cityEntry;
    }

    @Override
    public final void onResponse(ResponseHolder responseHolder) {
        if (responseHolder.response.failed) {
            PopupWidget.getInstance().close();
            this.profile.loadFailed = true;
            GLLib.debugLog("Error in Get Data from Seshat" + responseHolder.response.statusCode + ";" + responseHolder.response.statusMessage);
            return;
        }
        this.profile.citySave = responseHolder.getBody();
    }
}
