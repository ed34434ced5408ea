package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.view.SpawnArea;

import java.util.ArrayList;

/**
 * The spawn areas the city script lists.
 */
public final class AreaRegistry {
    public static ArrayList<SpawnArea> areas = new ArrayList<>();

    public static void add(SpawnArea area) {
        areas.add(area);
    }
}
