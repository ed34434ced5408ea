package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.NodeRenderer;

/**
 * The guide who greets the player in a new city: a figure whose model is row entityId of table 1.
 * It stands still until walking is enabled; its state then leads it along the city's waypoints.
 */
public final class Visitor extends GameEntity {
    public boolean walking;

    public Visitor(int entityId) {
        this.entityId = entityId;
    }

    public void spawn(GameWorld world, float x, float y, float z) {
        NodeRenderer renderer = new NodeRenderer();
        renderer.setNodeByIndex(OdsTables.getLowShort(1, 0, entityId));
        renderer.nodeIndex = -1;
        mainLayer = renderer;
        attach(world, x, y, z);
    }

    public void enableWalking() {
        walking = true;
    }
}
