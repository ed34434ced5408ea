/*
 * Holds configuration read from a service discovery response. The static applyConfig parses the
 * body, stores the Pandora URL and the marketing site in config, builds a PandoraService on the
 * Pandora URL and passes the marketing site to AppContext.
 */
package com.solsatra.gllib.federation;

import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceConfigLoader extends ServiceBase {
    public TokenInfo config = new TokenInfo();
    public PandoraService pandoraService;

    public ServiceConfigLoader(ServiceClient client) {
        super(client);
    }

    // Reads the service URLs from the configuration response
    static void applyConfig(ServiceConfigLoader owner, ResponseHolder r) {
        try {
            HttpResponse response = r.response;
            // stripToJson runs on the raw text before parsing; if the result is still not a JSON
            // object, the JSONException is logged and config stays unchanged.
            JSONObject jsonObject = new JSONObject(android.support.a.Utils.stripToJson(response.getText()));
            String pandoraUrl = jsonObject.getString("pandora");
            // The Pandora URL is kept in config.accessToken and in a new PandoraService, which
            // replaces any earlier one.
            owner.config.accessToken = pandoraUrl;
            owner.pandoraService = new PandoraService(owner.client, pandoraUrl);
            // From here on, each getString throws JSONException when its key is missing, so any
            // missing key stops the method after pandora has been applied but before
            // marketing_site is read.
            new StringBuilder().append(jsonObject.getString("gllive-ope")).append("social_player.php");
            jsonObject.getString("tapjoy");
            jsonObject.getString("offline_items");
            jsonObject.getString("game_portal");
            jsonObject.getString("status");
            jsonObject.getString("crm_iap");
            jsonObject.getString("ads_agency");
            owner.config.url = jsonObject.getString("marketing_site");
            jsonObject.getString("online_connectivity");
            jsonObject.getString("ecomm_api_root");
            AppContext.setMarketingUrl(jsonObject.getString("marketing_site"));
        } catch (JSONException e) {
            GLLib.logException(e);
        }
    }
}
