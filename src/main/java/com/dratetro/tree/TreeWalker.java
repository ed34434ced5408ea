package com.dratetro.tree;

import java.util.Date;

import android.support.a.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class TreeWalker {
    private static String[] BOUNDS_KEYS = {"x", "y", "width", "height"};

    /**
     * These keys must match BOUNDS_KEYS, because sameNode compares only those.
     */
    public static JSONObject createBounds(int i, int i2, int i3, int i4) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("x", i);
            jSONObject.put("y", i2);
            jSONObject.put("width", i3);
            jSONObject.put("height", i4);
        } catch (JSONException e) {
            Utils.logError("AvidTreeWalker.getTreeJSONObject(): error with creating getTreeJSONObject()", e);
        }
        return jSONObject;
    }

    public static JSONObject createTree(JSONObject jSONObject) {
        JSONObject jSONObject2 = new JSONObject();
        // Milliseconds since the epoch, taken before the object is built.
        long timestamp = getTimestamp();
        try {
            jSONObject2.put("timestamp", timestamp);
            jSONObject2.put("rootView", jSONObject);
            return jSONObject2;
        } catch (JSONException e) {
            Utils.logError("AvidTreeWalker.getTreeJSONObject(): error with creating getTreeJSONObject()", e);
            // On failure the partly filled object is returned, never null.
            return jSONObject2;
        }
    }

    /**
     * A rootView with zero bounds at the origin and no id.
     */
    public static JSONObject createEmptyTree() {
        return createTree(createBounds(0, 0, 0, 0));
    }

    public static long getTimestamp() {
        return new Date().getTime();
    }

    /**
     * A missing bound reads as 0 and a missing id as "", so a node lacking them matches one with
     * zeros.
     */
    public static boolean sameNode(JSONObject jSONObject, JSONObject jSONObject2) {
        for (String str : BOUNDS_KEYS) {
            if (jSONObject.optInt(str) != jSONObject2.optInt(str)) {
                return false;
            }
        }
        return jSONObject.optString("id", "").equals(jSONObject2.optString("id", ""));
    }

    public static void setAvidId(JSONObject jSONObject, String str) {
        try {
            jSONObject.put("id", str);
        } catch (JSONException e) {
            Utils.logError("AvidTreeWalker.walkViewTree(): error with setting avid id", e);
        }
    }
}
