// Stand-in for Google Play services' leaderboard score read from one row of a data holder.
package com.google.android.gms.games.c;

import android.net.Uri;

import com.google.android.gms.games.Player;
import com.google.android.gms.internal.c.g;

final class d implements a_2 {
    private final g holder;
    private final int row;

    d(g holder, int row) {
        this.holder = holder;
        this.row = row;
    }

    private String text(String column) {
        Object value = holder.get(column, row);
        return value == null ? null : value.toString();
    }

    private long number(String column) {
        Object value = holder.get(column, row);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private Uri uri(String column) {
        String value = text(column);
        return value == null ? null : Uri.parse(value);
    }

    public long PM() {
        return number("rank");
    }

    public String PN() {
        return text("display_rank");
    }

    public String PO() {
        return text("display_score");
    }

    public long PP() {
        return number("raw_score");
    }

    public String PQ() {
        return text("default_display_name");
    }

    public Uri PR() {
        return uri("default_display_image_uri");
    }

    public String PS() {
        return text("default_display_image_url");
    }

    public Uri PT() {
        return uri("default_display_hi_res_image_uri");
    }

    public String PU() {
        return text("default_display_hi_res_image_url");
    }

    /** Scores read from rows carry no player. */
    public Player PV() {
        return null;
    }

    public String PW() {
        return text("score_tag");
    }

    public long getTimestampMillis() {
        return number("achieved_timestamp");
    }

    public a_2 freeze() {
        return new c(this);
    }
}
