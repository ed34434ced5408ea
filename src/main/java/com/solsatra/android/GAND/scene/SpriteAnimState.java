package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.BonusScene;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.gllib.math.Vector3;

/**
 * Result state that additionally places the bonus panel of its BonusScene
 * at joint 9 of the main layer's model and draws it.
 */
public final class SpriteAnimState extends ResultScreen {
    private BonusScene bonusScene;

    /**
     * Leaves bonusScene null; setOwner must run before draw.
     */
    public SpriteAnimState() {
    }

    public SpriteAnimState(BonusScene actor) {
        super(actor);
        this.bonusScene = actor;
    }

    @Override
    public final void draw() {
        // The panel is repositioned every frame after the base draw, so it follows joint 9 as the
        // model animates.
        super.draw();
        Vector3 joint = this.bonusScene.mainLayer.node.getBoneOffset(9);
        this.bonusScene.bonusPanel.setPosition(joint.values[0], joint.values[1], joint.values[2]);
        RenderLayers.addDrawable(this.bonusScene.bonusPanel, 0x70);
    }

    @Override
    public final void setOwner(GameEntity entity) {
        super.setOwner(entity);
        // Any other entity type fails this cast.
        this.bonusScene = (BonusScene)entity;
    }
}
