package com.solsatra.android.GAND.shader;

/**
 * Squared distance range around a target point, with a type index
 * derived from the given type code
 */
public final class DistanceRange {
    public com.solsatra.android.GAND.core.Point2 target;
    public int minDistSq;  // Minimum distance squared
    public int maxDistSq;  // Maximum distance squared
    public int rangeSq;    // Range squared (max - min)
    public int typeIndex = -1;  // Index for the type code, -1 if the code is not known

    public DistanceRange(com.solsatra.android.GAND.core.Point2 target, int minDist, int maxDist, int fadeType) {
        this.target = target;

        // Stored squared, e.g. minDist 10 and maxDist 20 give 100, 400 and rangeSq 300; a distance
        // above 46340 overflows int.
        this.minDistSq = minDist * minDist;
        this.maxDistSq = maxDist * maxDist;
        this.rangeSq = this.maxDistSq - this.minDistSq;
        // Any code other than 45, 44, 1 or 43 leaves typeIndex at -1.
        switch (fadeType) {
            case 45:
                this.typeIndex = 0;
                break;
            case 44:
                this.typeIndex = 1;
                break;
            case 1:
                this.typeIndex = 2;
                break;
            case 43:
                this.typeIndex = 3;
                break;
            default:
                break;
        }
    }
}
