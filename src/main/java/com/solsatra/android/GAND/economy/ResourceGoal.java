/*
 * Tracks progress toward a numeric goal for one currency tier. tier and previousTier both start at
 * 3. currencyTier() maps "diamonds" in any letter case to 4 and any other string to 3.
 */
package com.solsatra.android.GAND.economy;

public final class ResourceGoal {
    public boolean active;
    public int tier;
    public int previousTier;
    public double progress;
    public double goal;
    public int multiplier;
    public int stackCount;

    public ResourceGoal() {
        active = false;
        tier = 3;
        previousTier = tier;
        progress = 0.0;
        goal = 0.0;
        multiplier = 1;
        stackCount = 1;
    }

    public static int currencyTier(String currencyType) {
        return currencyType.toLowerCase().equals("diamonds") ? 4 : 3;
    }

    public final boolean isBelowGoal() {
        // The non-short-circuit & evaluates both sides, and a goal of zero or less never counts as
        // below.
        return progress < goal & goal > 0.0;
    }

    public final int getShortfallPercent() {
        // For example, progress 30 and goal 120 give 25 - 100 = -75, which is negated to 75.
        // Progress 1 and goal 3 give ceil(-66.67) = -66, so the result is 66. The method returns 0
        // if the tiers differ, the goal is 0, or the goal is reached.
        return tier == previousTier && goal != 0.0 && !(progress >= goal) ?
                (int) -Math.ceil(progress * 100.0 / goal - 100.0) : 0;
    }
}
