/*
 * Index callback for a GiftManager dialog. Index 2 stops the current accident and closes the gift
 * session through its restore path, with isRestore false. Any other index makes cloud save
 * available again and clears the manager's active dialog.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CloudSaveManager;
import com.solsatra.android.GAND.accident.IndexCallback;

public final class ConfirmListener implements IndexCallback {
    private GiftManager manager;

    public ConfirmListener(GiftManager manager) {
        this.manager = manager;
    }

    @Override // com.solsatra.android.GAND.accident.IndexCallback
    public final void onIndex(int index) {
        if (index == 2) {
            AccidentManager.getInstance().stopAccident();
            manager.closeGiftSession(true, false);
            return;
        }
        CloudSaveManager.getInstance().setSaveAvailable(true);
        manager.activeDialog = null;
    }
}
