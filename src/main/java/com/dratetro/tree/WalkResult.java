/*
 * Mutable holder pairing a tree JSON object with a boolean flag, with no behaviour.
 */
package com.dratetro.tree;

import org.json.JSONObject;

public final class WalkResult {
    public boolean treeChanged;
    public JSONObject treeJson;
}
