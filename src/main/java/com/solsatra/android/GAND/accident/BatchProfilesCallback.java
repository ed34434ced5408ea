/*
 * Processes a batch-profiles response. A successful body is parsed as a JSON array, and each
 * profile is matched by its "credential" to a friend entry in OnlineManager. That friend's rank
 * and score then take the profile's level and inventory population. Afterwards the friend list is
 * sorted, the stored profile count is raised if needed, listeners are notified and the
 * friends-loading flag is cleared. A failed response is only logged, and a null holder or null
 * response does nothing.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.social.CityEntry;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ResponseHolder;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

final class BatchProfilesCallback implements ResponseCallback {
    public BatchProfilesCallback() {
    }

    @Override
    public final void onResponse(ResponseHolder responseHolder) {
        if (responseHolder == null) {
            return;
        }
        if (responseHolder.response != null) {
            if (!responseHolder.response.failed) {
                String body = responseHolder.getBody();
                GLLib.debugLog("DevDebug:Batch Profiles:" + body);
                try {
                    JSONArray profiles = new JSONArray(body);
                    // Every friend is first marked profileMissing, without avatar. Friends updated
                    // below get it cleared, so it stays true only for friends missing from
                    // the response or skipped.
                    for (int i = 0; i < OnlineManager.friendEntries.size(); i++) {
                        CityEntry cityEntry = OnlineManager.friendEntries.get(i);
                        cityEntry.profileMissing = true;
                        cityEntry.hasAvatar = false;
                    }
                    int updatedCount = 0;
                    for (int index = 0; index < profiles.length(); index++) {
                        JSONObject profile = profiles.getJSONObject(index);
                        String credential = profile.optString("credential");
                        // optString gives an empty string when the key is absent, so a profile
                        // without a credential is skipped just like one that matches no friend.
                        CityEntry friend = (credential == null || credential.isEmpty()) ? null : OnlineManager.findFriend(credential);
                        if (friend != null) {
                            // A missing level reads as 0 rather than failing, unlike a missing
                            // inventory.
                            int level = profile.optInt("level");
                            int population;
                            // A missing inventory makes optJSONObject return null, and optInt then
                            // throws. That profile is skipped and the friend stays profileMissing.
                            try {
                                population = profile.optJSONObject("inventory").optInt("population");
                            } catch (Exception unused) {
                                GLLib.debugLog("DevDebug:Online:SNS:Friend have no population!");
                                continue;
                            }
                            GLLib.debugLog("DevDebug:Online:SNS:Friend = " + friend.identity.name + "; pop = " + population + "; level = " + level);
                            friend.rank = level;
                            friend.score = population;
                            friend.profileMissing = false;
                            updatedCount++;
                        }
                    }
                    // Sorting runs once, after every rank and score has been written, using
                    // CityEntry's natural ordering.
                    Collections.sort(OnlineManager.friendEntries);
                    // The stored count can only grow here. With 5 stored and 3 updated it stays 5,
                    // and with 8 updated it becomes 8.
                    if (android.support.a.Utils.getProfileCount() < updatedCount) {
                        android.support.a.Utils.setProfileCount(updatedCount);
                    }
                    OnlineManager.notifyListenersChanged();
                    OnlineManager.setFriendsLoading(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                GLLib.debugLog("Get Batch Profiles: Error:" + responseHolder.response.statusMessage);
            }
        }
    }
}
