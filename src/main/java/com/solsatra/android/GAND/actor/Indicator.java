package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;

public final class Indicator extends GameEntity {

    /**
     * Zero means not yet measured. A measured height of 0 is recomputed on every call.
     */
    private static float lineHeight;

    public static float measureHeight() {
        if (lineHeight == 0.0f) {
            NodeRenderer renderer = new NodeRenderer();
            renderer.setNodeByIndex(133);
            lineHeight = renderer.getMatrix()[5] - renderer.getMatrix()[2];
        }
        return lineHeight;
    }

    public MovingPiece animation;
    int phase = -1;
    public int delay = 112;
    public boolean shown = true;
    /**
     * Set by BonusLaunchScene once its swing comes back to rest; its ball sprite is drawn only then.
     */
    public boolean ready;

    @Override
    public final void updateEntity() {

        // Drawn while shown is set, unless phase is 1 and the animation is absent or on its
        // track.
        if (this.shown && (this.phase != 1 || this.animation != null && !this.animation.onTrack)) {
            RenderLayers.addDrawable(this.mainLayer, this.delay);
        }
    }

    public final void scale(float x, float y, float z) {
        this.mainLayer.node.setScale(x, y, z);
    }

    /**
     * A fresh renderer with phase 0 is drawn whenever shown is set.
     */
    public final void reset() {
        this.mainLayer = new NodeRenderer();
        this.mainLayer.setNodeByIndex(133);
        this.phase = 0;
    }
}
