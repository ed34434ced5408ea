/*
 * A GroupNode built from an id and a short-array layout. setHighlighted returns a new GaugeWidget
 * built from this one with the given flag.
 */
package com.solsatra.android.GAND.screen;

public final class GaugeWidget extends GroupNode {
    public GaugeWidget(final int id, final short[][] layout) {
        super(id, layout);
        final float[] range = {
                0.0f, 0.0f, 0.0f, 100.0f, 100.0f, 100.0f
        };
    }

    /**
     * Used only by setHighlighted, and it delegates to GroupNode's copy constructor.
     */
    private GaugeWidget(final GaugeWidget gaugeWidget, final boolean flag) {
        super(gaugeWidget, flag);
        final float[] range = {
                0.0f, 0.0f, 0.0f, 100.0f, 100.0f, 100.0f
        };
    }

    @Override
    public final Widget setHighlighted(final boolean flag) {
        return new GaugeWidget(this, flag);
    }
}
