package com.solsatra.gllib.federation;

import com.solsatra.android.wrapper.AppContext;

final class OptionalWifiUpdateCallback implements ResponseCallback {
	public OptionalWifiUpdateCallback() {
		super();
	}

	@Override
	public final void onResponse(ResponseHolder response) {
		// The body is passed on only when isFailed is false. Listeners hear of the wifi optional
		// update either way.
		if(!response.isFailed()) {
			AppContext.dispatchResponse(response.getBody());
		}

		UpdateManager.notifyOptional(true);
	}
}
