/*
 * Builds a fatigue group from a JSON definition holding a name and an array of max/interval
 * limits, and records the largest interval. loadImpressions restores stored impression values only
 * from JSON whose GroupName equals this group's name. toJson saves them in the same
 * GroupName/ImpressionArray shape, so its output can be loaded back.
 */
package com.solsatra.gllib.crm;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FatigueGroup {
    String       groupName;
    long         maxInterval = 0;
    boolean      parsed      = false;
    Vector       limits      = new Vector();
    Vector       impressions = new Vector();

    public FatigueGroup(JSONObject json) {
        try {
            parseLimits(json);
        } catch (JSONException e) {
        }
    }

    /**
     * Returns 0, or -34 when name is missing or an entry lacks max or interval. The constructor
     * drops this code and any JSONException, so parsed staying false is the only sign of failure,
     * and limits added before a bad entry are kept.
     */
    private int parseLimits(JSONObject json) throws JSONException {
        int ret = 0;
        if (json.has("name")) {
            groupName = json.getString("name");
            JSONArray limitArray = json.getJSONArray("limit");
            if (limitArray.length() > 0) {
                for (int i = 0; i < limitArray.length(); i++) {
                    JSONObject limitObj = limitArray.getJSONObject(i);
                    if (!limitObj.has("max") || !limitObj.has("interval")) {
                        return -34;
                    }
                    int max = limitObj.getInt("max");
                    int interval = limitObj.getInt("interval");
                    Limit limit = new Limit();
                    limit.interval = interval;
                    limit.max = max;
                    // For intervals 60 then 3600, maxInterval ends at 3600; with no limits it
                    // stays 0.
                    if (limit.interval > maxInterval) {
                        maxInterval = limit.interval;
                    }
                    limits.add(limit);
                }
            }
            parsed = true;
        } else {
            ret = -34;
        }
        return ret;
    }

    public final int loadImpressions(JSONObject json) throws JSONException {
        int ret = 0;
        if (!json.has("GroupName") || !json.getString("GroupName").equals(groupName)) {
            ret = -34;
            return ret;
        }
        JSONArray arr = json.getJSONArray("ImpressionArray");
        int n_entities = arr.length();
        // The array is fetched before clearing, so a missing ImpressionArray throws and leaves the
        // old list intact.
        impressions.clear();
        for (int i = 0; i < n_entities; i++) {
            impressions.add(arr.getLong(i));
        }
        return 0;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("GroupName", groupName);
        } catch (JSONException e) {
        }
        JSONArray arr = new JSONArray();
        for (int i = 0; i < impressions.size(); i++) {
            // The raw Vector holds boxed Longs, so each one is read back through its string form.
            arr.put(Long.parseLong(impressions.elementAt(i).toString()));
        }
        try {
            json.put("ImpressionArray", arr);
        } catch (JSONException e) {
        }
        return json;
    }
}
