package com.solsatra.android.GAND.npc;

import com.solsatra.android.GAND.core.Point2;

/**
 * The gate residents enter the city through: script id 139.
 */
public final class NpcConfig {
    public static Point2 gatePoint;
}
