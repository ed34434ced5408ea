/*
 * Collects the player's state into one JSON request and queues it through PlayerProfile as
 * operation 5, but only when RenderConfig.useNotifications is set. The request holds level, xp,
 * playtime, language, country, an inventory built from resources and owned buildings, and optional
 * values such as location and birth date. Two PeriodicTimers pace the reports: a failed build
 * resumes longTimer, and ReportListener resumes shortTimer when a response arrives.
 * handleBanMessage separately reads a server reply and either shows ban text or clears a stored
 * ban.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.AdsRewardManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.scene.ResultScreen;
import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.crm.PlayerProfile;
import com.solsatra.gllib.federation.UpdateManager;
import com.solsatra.gllib.render.RenderConfig;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerReporter {
    public boolean requested;

    /**
     * Built with periods of 30000 and 300000; ReportListener resumes and enables this one on a
     * response.
     */
    public PeriodicTimer shortTimer = new PeriodicTimer(30000);
    public long lastSentTime;
    public int flags;

    public PeriodicTimer longTimer = new PeriodicTimer(300000);

    public static void handleBanMessage(JSONObject object)
    {
        try {
            // The nesting read is banned_from.game.message. With banned_from present but no game
            // entry, a stored ban is cleared; with no banned_from, or no message, nothing happens.
            if (object.has("banned_from"))
            {
               JSONObject banInfo = object.getJSONObject("banned_from");
               if (banInfo.has("game"))
               {
                   banInfo = banInfo.getJSONObject("game");
                   if (banInfo.has("message"))
                   {
                       banInfo = banInfo.getJSONObject("message");
                       String asset_name = "default_ban_messages";
                       String asset_id = "text_1";
                       // When asset_name is present, text_id is also required; if it is missing,
                       // getString throws and the exception is logged before any message is shown.
                       if (banInfo.has("asset_name"))
                       {
                           asset_name = banInfo.getString("asset_name");
                           asset_id = banInfo.getString("text_id");
                       }
                       UpdateManager.showBanMessage(OnlineManager.getSocialStorage(), asset_name, asset_id, 1);
                   }
               }
               else
               {
                   if (UpdateManager.isBanned())
                       UpdateManager.clearBan();
               }
            }
        }
        catch (JSONException e)
        {
            GLLib.logException(e);
        }
    }

    /**
     * Sets requested and, on request, bit 1 of flags. Neither is ever cleared here.
     */
    public final void markPending(boolean setFlag) {
        this.requested = true;
        if (setFlag) {
            flags |= 1;
        }
    }

    /**
     * Builds the stats request and sends it only when notifications are enabled. Any exception
     * resumes longTimer so a later attempt can run.
     */
    public void reportStats()
    {
        try {
            JSONObject request = new JSONObject();
            request.put("level", Progression.getLevel());
            request.put("xp", Progression.getTotalXp());
			
            // Playtime is sent in whole thousandths of accumulated, truncated, e.g. 125999 becomes
            // 125.
            request.put("total_playtime", (int)(Progression.getInstance().accumulated / 1000));
            String igp_code = GLLib.getConfigValue("GAME-IGP-CODE");
            // A null or empty config code leaves igp_code out of the request.
            if ((igp_code != null) && (!"".equals(igp_code))) {
               request.put("igp_code", igp_code);
            }
            request.put("language", GeomUtil.languageCodeFor(TextManager.language));
            String country = AppContext.getCountryCode();
            if (!AppContext.hasCountryCode())
                country = AppContext.getDefaultCountryCode();
            request.put("country", country.toLowerCase());
            GameWorld world = CityManager.getInstance().homeCity;
            if (world != null)
            {
                JSONObject object = new JSONObject();
                PlayerProfile.getInstance().getProfile(object);
                JSONObject knownInventory = object.optJSONObject("inventory");
                if (knownInventory == null)
                    knownInventory = new JSONObject();
                JSONObject inventory = new JSONObject();
                for (int i = 0; i < 114; i++)
                {
                    String key = Resources2.getResourceName(i).toLowerCase(Locale.ENGLISH);
                    int value = Resources2.getResourceAmount(i);
                    // Each of the 114 resources is sent when its amount is positive; indices 3 and
                    // 4 are always sent, even at zero.
                    if (value > 0 || (i == 4) || (i == 3)) {
                        inventory.put(key, value);
                        knownInventory.remove(key);
                    }
                }
                Iterator<GameEntity> it = world.buildings.iterator();
                while (it.hasNext()) {
                    // Every building in the world is cast to Unit, so a non-Unit entry would throw
                    // and end the report through the outer catch.
                    Unit unit = (Unit) it.next();
                    boolean okToInclude = false;
                    // Only count certain types of buildings as inventory
                    switch (unit.computeMask(0x1A))
                    {
                        case 6:
                            okToInclude = unit.isActive();
                            break;
                        case 9:
                            okToInclude = !(unit.getCurrentState() instanceof ResultScreen);
                            break;
                        case 10:
                        case 11:
                        case 12:
                            okToInclude = false;
                            break;
                        default:
                            okToInclude = true;
                            break;
                    }
                    if (okToInclude) {
                        String key = OdsTables.getStringValue(0, 0, unit.entityId).toLowerCase(Locale.ENGLISH);
                        // Each counted building adds one under its table-0 name, so two buildings
                        // of the same name give 2, and a name that matches a resource key adds to
                        // that amount.
                        int amount = inventory.optInt(key, 0) + 1;
                        inventory.put(key, amount);

                        knownInventory.remove(key);
                    }
                }
                // Items known to the profile but no longer owned are reported with a zero count
                Iterator<String> keyIter = knownInventory.keys();
                while (keyIter.hasNext())
                {
                    String key = keyIter.next();
                    inventory.put(key, 0);
                }
                request.put("inventory", inventory);
            }
            try {
                JSONObject locationObject = new JSONObject();
                // The location string must split on a comma into at least two parts; any failure
                // here is swallowed so that the rest of the report is still sent.
                String[] latitudeLongitude = AppContext.getLocationString().split(",");
                if (latitudeLongitude.length > 1) {
                    locationObject.put("lat", latitudeLongitude[0]);
                    locationObject.put("lon", latitudeLongitude[1]);
                    request.put("location", locationObject);
                }
            }
            catch (Exception e) {
            }

            if (OnlineManager.hasBirthdate()) {
                request.put("birthdate", OnlineManager.getBirthdate());
                request.put("gender", OnlineManager.isMale() ? "male" : "female");
            }

            AdsRewardManager.getInstance().addInventoryPayload(request);
            PlayerProfile profile = PlayerProfile.getInstance();
            if (RenderConfig.useNotifications)
                profile.startOperation(new Object[]{5, request, null});
        } catch (Exception e) {
            // longTimer is resumed only on this failure path, never after a successful build.
            longTimer.setPaused(false);
        }
    }

}
