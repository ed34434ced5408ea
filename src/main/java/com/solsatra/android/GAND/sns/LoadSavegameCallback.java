/*
 * Finishes the savegame load started during login conflict resolution. On status 2 it fills the
 * cloud save session with the current and conflicting network ids and names, then shows or defers
 * the RewardPopup. Statuses 4 and 6 fall back to resolveLoginConflict(2), and any other status
 * ends the login with onLoggedIn(-1).
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.CloudSaveManager;
import com.solsatra.android.GAND.accident.IndexCallback;
import com.solsatra.android.GAND.screen.RewardPopup;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.gllib.GLLib;

final class LoadSavegameCallback implements IndexCallback {
    private SocialNetworkManager owner;
    private boolean replaceSave;
    private boolean showResult;

    public LoadSavegameCallback(SocialNetworkManager manager, boolean replace, boolean show) {
        owner = manager;
        replaceSave = replace;
        showResult = show;
    }

    @Override
    public final void onIndex(int status) {
        GLLib.logDebug("MiraDebug:Online:SNS: Begin Resolve Conflict:LoadMostRecentSavegame:On Complete:Status = " + status);

        if (status == 2) {
            GLLib.logDebug("LoginConflict -> LoadMostRecentSavegame -> success");

            SessionState session = CloudSaveManager.getInstance().cloudData;
            // The conflicting network is copied only when its id is positive, inside profiles and
            // non-null; otherwise flags and sourceName keep what the session already held.
            if (owner.conflictSns > 0 && owner.profiles.length > owner.conflictSns && owner.profiles[owner.conflictSns] != null) {
                session.flags = owner.conflictSns;
                session.sourceName = owner.profiles[owner.conflictSns].name;
            }

            // Unlike the conflict entry, profiles[currentSns] is read without a check, so it must
            // be non-null here.
            session.counter = owner.currentSns;
            session.errorText = owner.profiles[owner.currentSns].name;

            RewardPopup popup = RewardPopup.getInstance();
            popup.setData(session, !replaceSave, false, showResult, owner.currentSns, owner.conflictSns);

            // When popups are disabled the popup is not queued; a pending flag is set instead.
            if (GameScreen.isPopupEnabled()) {
                ScreenManager.getInstance().queueLaunch(popup);
            } else {
                GameScreen.setPopupPending(true);
            }
        } else if (status == 6 || status == 4) {
            GLLib.logDebug("LoginConflict -> LoadMostRecentSavegame -> error");
            owner.resolveLoginConflict(2);
        } else {
            GLLib.logDebug("LoginConflict -> LoadMostRecentSavegame -> error -> stop -> popup");
            owner.onLoggedIn(-1);
        }
    }
}
