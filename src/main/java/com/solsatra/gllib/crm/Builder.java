package com.solsatra.gllib.crm;

import com.solsatra.gllib.GLLib;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One CRM pointcut action from the config: the pointcuts (game events, with the argument values
 * they require) that trigger it, the action it runs, and how often it may run, on its own and
 * through its fatigue group. A matching event arms the action; the next evaluation runs it.
 */
final class Builder {
    /** Seconds, shared by every action and refreshed before events and evaluations. */
    private static long now;

    String id = "";
    String campaignId = "";
    int priority;
    String fatigueGroupName = "";
    FatigueGroup fatigueGroup;
    int actionType;
    JSONObject actionData;
    private JSONArray pointcuts;
    private int maxImpressions;
    private int impressions;
    private boolean armed;
    private String armedPointcut;
    private JSONObject armedArguments;

    static void refreshClock() {
        Builder.now = GLLib.getCurrentTimeMillis() / 1000L;
    }

    static void beginEvaluation() {
        Builder.refreshClock();
    }

    /**
     * Returns 0, or -34 when the id, the action type or the pointcuts are missing.
     */
    final int parse(JSONObject json) {
        try {
            this.id = json.getString(JsonKeys.idKey);
            this.actionType = json.getInt(JsonKeys.actionTypeKey);
            this.pointcuts = json.getJSONArray(JsonKeys.pointcutsKey);
        } catch (JSONException e) {
            return -34;
        }
        this.campaignId = json.optString(JsonKeys.campaignIdKey, "");
        this.priority = json.optInt(JsonKeys.priorityKey, 0);
        this.fatigueGroupName = json.optString(JsonKeys.fatigueGroupKey, "");
        this.maxImpressions = json.optInt(JsonKeys.impressionsKey, 0);
        this.actionData = json.optJSONObject(JsonKeys.dataKey);
        if (this.actionData == null) {
            this.actionData = new JSONObject();
        }
        return 0;
    }

    /**
     * Arms the action when one of its pointcuts names the event and every condition it sets
     * equals the event's argument. Returns 0 on a match and -1 otherwise.
     */
    final int handleEvent(String event, JSONObject eventData, long param) {
        for (int i = 0; i < this.pointcuts.length(); i++) {
            JSONObject pointcut = this.pointcuts.optJSONObject(i);
            if (pointcut == null || !event.equals(pointcut.optString(JsonKeys.nameKey))) {
                continue;
            }
            JSONObject conditions = pointcut.optJSONObject(JsonKeys.conditionsKey);
            boolean matches = true;
            if (conditions != null) {
                Iterator<String> keys = conditions.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (eventData == null || !conditions.optString(key).equals(eventData.optString(key, null))) {
                        matches = false;
                    }
                }
            }
            if (matches && this.canRun()) {
                this.armed = true;
                this.armedPointcut = event;
                this.armedArguments = eventData;
                return 0;
            }
        }
        return -1;
    }

    /**
     * Runs an armed action: counts the impression, sets triggered, puts the action type in
     * triggeredType and returns its data with the campaign and pointcut. Otherwise returns null.
     */
    final JSONObject evaluate(Counter triggeredType, Toggle triggered) {
        if (!this.armed) {
            return null;
        }
        this.armed = false;
        if (!this.canRun()) {
            return null;
        }
        ++this.impressions;
        if (this.fatigueGroup != null) {
            this.fatigueGroup.impressions.add(Long.valueOf(Builder.now));
        }
        JSONObject result;
        try {
            result = new JSONObject(this.actionData.toString());
            result.put(JsonKeys.campaignIdKey, this.campaignId);
            result.put(JsonKeys.pointcutIdKey, this.armedPointcut);
            result.put(JsonKeys.pointcutArgumentsKey, this.armedArguments == null ? "" : this.armedArguments.toString());
        } catch (JSONException e) {
            GLLib.logException(e);
            return null;
        }
        triggeredType.count = this.actionType;
        triggered.enabled = true;
        return result;
    }

    /**
     * Within its own impression cap and every limit of its fatigue group: no more than max
     * impressions of the group within the last interval seconds.
     */
    private boolean canRun() {
        if (this.maxImpressions > 0 && this.impressions >= this.maxImpressions) {
            return false;
        }
        if (this.fatigueGroup == null) {
            return true;
        }
        for (int i = 0; i < this.fatigueGroup.limits.size(); i++) {
            Limit limit = (Limit) this.fatigueGroup.limits.elementAt(i);
            int recent = 0;
            for (int j = 0; j < this.fatigueGroup.impressions.size(); j++) {
                long time = Long.parseLong(this.fatigueGroup.impressions.elementAt(j).toString());
                if (Builder.now - time < limit.interval) {
                    ++recent;
                }
            }
            if (recent >= limit.max) {
                return false;
            }
        }
        return true;
    }

    /**
     * The impressions counted so far, saved by id.
     */
    final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(JsonKeys.idKey, this.id);
            json.put(JsonKeys.impressionsKey, this.impressions);
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    /**
     * Takes the count from a saved entry of the same id; other entries are ignored.
     */
    final void restoreState(JSONObject saved) {
        if (this.id.equals(saved.optString(JsonKeys.idKey))) {
            this.impressions = saved.optInt(JsonKeys.impressionsKey, this.impressions);
        }
    }
}
