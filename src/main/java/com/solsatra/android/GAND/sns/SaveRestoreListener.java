/*
 * Index callback tied to a GiftManager dialog. Index 2 flags an accident reset when an accident is
 * active, or otherwise queues a TimedRewardPanel launch. Any other index makes cloud save
 * available and clears the active dialog.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CloudSaveManager;
import com.solsatra.android.GAND.accident.IndexCallback;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.TimedRewardPanel;

public final class SaveRestoreListener implements IndexCallback {
    private GiftManager manager;

    public SaveRestoreListener(GiftManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onIndex(int index) {
        // Unlike ConfirmListener, index 2 here leaves activeDialog and cloud save untouched.
        if (index == 2) {
            if (AccidentManager.getInstance().hasAccident()) {
                AccidentManager.markPendingReset();
            } else {
                ScreenManager.getInstance().queueLaunch(TimedRewardPanel.obtain());
            }
        } else {
            CloudSaveManager.getInstance().setSaveAvailable(true);
            manager.activeDialog = null;
        }
    }
}
