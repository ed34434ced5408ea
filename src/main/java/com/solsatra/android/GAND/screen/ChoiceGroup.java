package com.solsatra.android.GAND.screen;

/**
 * ChoiceGroup — template row used by BonusScene for its hint and rank rows.
 *
 * <p>BonusScene clones the template via
 * {@code getInstance().setHighlighted(true)} and adds the clone to its ranks panel.
 * {@link #setActive(boolean)} is applied to every child.
 */
public final class ChoiceGroup extends GroupNode {

    // =========================================================================
    // Constructor
    // =========================================================================

    public ChoiceGroup(int id, short[][] c) {
        super(id, c);
    }

    /** Clone constructor. */
    private ChoiceGroup(ChoiceGroup other, boolean withChildren) {
        super(other, withChildren);
    }

    // =========================================================================
    // Static helpers
    // =========================================================================

    public static ChoiceGroup getInstance() {
        // Screen 46 is the template that BonusScene clones for each row.
        return (ChoiceGroup) ScreenManager.getScreen(46);
    }

    /** Applies the active state to all children. */
    @Override
    public final void setActive(boolean active) {
        // Only the children change; the row itself is never passed to super.setActive.
        for (Widget child : children) {
            child.setActive(active);
        }
    }

    /** Returns a clone of this row. */
    @Override
    public final Widget setHighlighted(boolean withChildren) {
        // Returns a clone rather than changing the highlight.
        return new ChoiceGroup(this, withChildren);
    }
}
