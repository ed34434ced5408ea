/*
 * Callback given to the +1 button; any non-null intent it receives is started for result with
 * request code 1004.
 */
package com.solsatra.friends;

import android.content.Intent;

import com.solsatra.android.wrapper.AppContext;

final class PlusShareListener implements com.google.android.gms.plus.f {
	@Override
	public final void d(Intent intent) {
		if (intent != null) {
			AppContext.getActivity().startActivityForResult(intent, 1004);	
		}
	}	
}
