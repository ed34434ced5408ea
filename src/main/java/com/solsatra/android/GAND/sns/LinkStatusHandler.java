/*
 * Applies the result of a social network link: it records success per network, updates progression
 * and the save on success, and shows an error dialog on failure unless silent.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.screen.IdleTimeoutScreen;
import com.solsatra.android.GAND.screen.ItemDialog;
import com.solsatra.android.GAND.screen.ScreenManager;

public class LinkStatusHandler {
    public void applyLinkStatus(int statusCode, int networkId, boolean silent) {
        boolean success = (statusCode == 0);
        // Indexed by networkId, so networkId must lie within the flags array.
        OnlineManager.getSnsConnectionFlags()[networkId] = success;

        if (!silent) {
            IdleTimeoutScreen.getInstance().resume();
        }

        if (success) {
            if (networkId == 1) {
                Progression.onFacebookLogin();
            } else if (networkId == 6) {
                Progression.onGoogleLogin();
            }
            SaveManager.markDirty(0);
        } else if (!silent) {
            // Status 429 selects item 6155; every other failure selects 6156.
            int itemId = (statusCode == 429) ? 6155 : 6156;
            ItemDialog dialog = ItemDialog.withItemId(itemId);
            ScreenManager.getInstance().queueLaunch(dialog);
            dialog.panel = null;
        }

        // Network 6 clears the prompt flag whether or not linking succeeded.
        if (networkId == 6) {
            OnlineManager.canShowPrompt(false);
        }

        OnlineManager.notifyListenersReset();
    }
}
