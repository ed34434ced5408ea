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
            NodeRenderer n = new NodeRenderer();
            n.setNodeByIndex(133);
            lineHeight = n.getMatrix()[5] - n.getMatrix()[2];
        }
        return lineHeight;
    }

    public MovingPiece animation;
    int phase = -1;
    public int delay = 112;
    public boolean visible3 = true;
    /**
     * Set by BonusLaunchScene once its swing comes back to rest; its ball sprite is drawn only then.
     */
    public boolean ready;

    @Override
    public final void updateEntity() {

        // Drawn while visible3 is set, unless phase is 1 and the animation is absent or on its
        // track.
        if (this.visible3 && (this.phase != 1 || this.animation != null && !this.animation.onTrack)) {
            RenderLayers.addDrawable(this.mainLayer, this.delay);
        }
    }

    public final void scale(float f, float f2, float f3) {
        this.mainLayer.node.setScale(f, f2, f3);
    }

    /**
     * A fresh renderer with phase 0 is drawn whenever visible3 is set.
     */
    public final void reset() {
        this.mainLayer = new NodeRenderer();
        this.mainLayer.setNodeByIndex(133);
        this.phase = 0;
    }
}
