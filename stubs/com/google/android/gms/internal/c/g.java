// Stand-in for Google Play services' data holder: named columns of rows.
package com.google.android.gms.internal.c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class g {
    private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

    public g(List<Map<String, Object>> content) {
        for (Map<String, Object> row : content) {
            rows.add(new HashMap<String, Object>(row));
        }
    }

    public Object get(String column, int row) {
        return row < rows.size() ? rows.get(row).get(column) : null;
    }

    /** The first row's "external_achievement_id", or null. */
    public static String a(g holder) {
        Object id = holder == null ? null : holder.get("external_achievement_id", 0);
        return id == null ? null : id.toString();
    }
}
