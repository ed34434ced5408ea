package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.board.Category;

import java.util.Comparator;

// orders tiles by the y of their left point, then by its x
final class TileOrder implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        Category ca = (Category) a;
        Category cb = (Category) b;
        // Equal y and equal x compares as 0, so the stable sort keeps their input
        // order.
        if (ca.leftPoint.y <= cb.leftPoint.y) {
            if (ca.leftPoint.y == cb.leftPoint.y) {
                if (ca.leftPoint.x <= cb.leftPoint.x) {
                    return ca.leftPoint.x == cb.leftPoint.x ? 0 : -1;
                }
                return 1;
            }
            return -1;
        }
        return 1;
    }
}
