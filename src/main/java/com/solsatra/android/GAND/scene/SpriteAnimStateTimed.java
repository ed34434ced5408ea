package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.BonusScene;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.gllib.math.Vector3;

/**
 * Like {@link SpriteAnimState}, but based on {@link TimedScene}: draws the
 * bonus panel of its BonusScene at joint 9 of the main layer's model.
 */
public final class SpriteAnimStateTimed extends TimedScene {
    private BonusScene bonusScene;

    /**
     * Leaves bonusScene null; setOwner must run before draw.
     */
    public SpriteAnimStateTimed() {
    }

    public SpriteAnimStateTimed(BonusScene actor) {
        super(actor, false);
        this.bonusScene = actor;
    }

    @Override
    public final void draw() {
        // The panel is moved to joint 9 on each frame after the timed scene draws, so it tracks
        // the animation.
        super.draw();
        Vector3 joint = this.bonusScene.mainLayer.node.getBoneOffset(9);
        this.bonusScene.bonusPanel.setPosition(joint.values[0], joint.values[1], joint.values[2]);
        RenderLayers.addDrawable(this.bonusScene.bonusPanel, 0x70);
    }

    @Override
    public final void setOwner(GameEntity entity) {
        super.setOwner(entity);
        // Any entity other than a BonusScene fails this cast.
        this.bonusScene = (BonusScene)entity;
    }
}
