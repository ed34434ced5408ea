/*
 * Builds small JSON objects for a view tree: bounds objects with x, y, width and height, and tree
 * objects that pair a root view with the current time in epoch milliseconds. createEmptyTree wraps
 * all-zero bounds as the root. sameNode compares two nodes by their four bounds and their "id",
 * and setAvidId writes that "id".
 */
package com.dratetro.tree;

import java.util.Date;

import android.support.a.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class TreeWalker {
    /**
     * Keys sameNode compares; they are the same keys createBounds writes.
     */
    private static String[] BOUNDS_KEYS = {"x", "y", "width", "height"};

    /**
     * If a put fails, the JSONException goes to Utils.logError and the object comes back holding
     * only the keys set before the failure.
     */
    public static JSONObject createBounds(int x, int y, int width, int height) {
        JSONObject bounds = new JSONObject();
        try {
            bounds.put("x", x);
            bounds.put("y", y);
            bounds.put("width", width);
            bounds.put("height", height);
        } catch (JSONException e) {
            Utils.logError("AvidTreeWalker.getTreeJSONObject(): error with creating getTreeJSONObject()", e);
        }
        return bounds;
    }

    public static JSONObject createTree(JSONObject rootView) {
        JSONObject tree = new JSONObject();
        // The time is read before the try, so a failed put still leaves it taken.
        long timestamp = getTimestamp();
        try {
            tree.put("timestamp", timestamp);
            tree.put("rootView", rootView);
            return tree;
        } catch (JSONException e) {
            Utils.logError("AvidTreeWalker.getTreeJSONObject(): error with creating getTreeJSONObject()", e);
            return tree;
        }
    }

    public static JSONObject createEmptyTree() {
        return createTree(createBounds(0, 0, 0, 0));
    }

    public static long getTimestamp() {
        return new Date().getTime();
    }

    /**
     * A key missing from a node reads as 0 through optInt, so a node without "x" matches one whose
     * "x" is 0.
     */
    public static boolean sameNode(JSONObject node, JSONObject other) {
        for (String key : BOUNDS_KEYS) {
            if (node.optInt(key) != other.optInt(key)) {
                return false;
            }
        }
        // A missing "id" counts as the empty string, so two nodes without ids match whenever their
        // bounds do.
        return node.optString("id", "").equals(other.optString("id", ""));
    }

    public static void setAvidId(JSONObject node, String avidId) {
        try {
            node.put("id", avidId);
        } catch (JSONException e) {
            Utils.logError("AvidTreeWalker.walkViewTree(): error with setting avid id", e);
        }
    }
}
