/*
 * Places a marker on the board tile beneath a given point: the marker registers itself as that
 * tile's mark, joins the tile owner's particle list and draws through a NodeRenderer raised to the
 * tile's height. attach does this setup both when the marker is built with a world and again after
 * saved tags are read, and detach reverses the tile and particle links. Saved data is the position
 * plus the renderer's node index.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.board.BoardScreen;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.scene.NullBehavior;

public final class Marker extends GameEntity {
    public BoardTile tile = null;
    /**
     * Height taken from the tile's coords[5]; it sets the draw depth and is returned as the bounds
     * height, and it keeps its previous value (0 for a new marker) when no tile is found.
     */
    private int layer;

    public Marker() {
    }

    public Marker(GameWorld world, int x, int y, int idx) {
        this.setPositionXY((float) x, (float) y);
        this.attach(world, idx);
    }

    private void attach(GameWorld world, int idx) {
        this.scene = world;
        if (world != null) {
            // snapToTile leaves its result in the static GameWorld.tileX and tileY, which the next
            // line reads.
            GameWorld.snapToTile(this.getX(), this.getY());
            this.tile = world.tileMap.getTile(GameWorld.tileX, GameWorld.tileY);
            if (this.tile != null) {
                this.tile.setMarked(this);
                BoardScreen bs = this.tile.owner;
                if (bs != null) {
                    bs.particles.add(this);
                }
                this.layer = this.tile.coords[5];
            }
        }
        NodeRenderer r = new NodeRenderer();
        r.setNodeByIndex(210);
        r.nodeIndex = idx;
        r.translate(this.getX(), this.getY(), this.layer);
        this.setZ(this.layer);
        this.mainLayer = r;
        this.setCurrentState(new NullBehavior(this));
    }

    @Override
    public final int getSaveType() {
        return 0;
    }

    @Override
    public final float getBoundsHeight() {
        return (float) this.layer;
    }

    public final void detach() {
        // Only acts when attach found a tile and that tile is not empty.
        if (this.tile != null && !this.tile.isEmpty()) {
            this.tile.setMarked((Marker) null);
            BoardScreen bs = this.tile.owner;
            if (bs != null) {
                bs.particles.remove(this);
            }
            this.tile.level.removeEntity(this);
        }
    }

    @Override
    public final void readTagData(RecordStore tags, boolean fromCheckpoint) {
        this.position.load(tags.get(Integer.valueOf(10053)).getRecords());
        int idx = tags.get(Integer.valueOf(10054)).getInt(0);
        // Uses the scene already stored on this marker, so it must be set before the tags are
        // read.
        this.attach(this.scene, idx);
    }

    @Override
    public final RecordStore saveToTags() {
        RecordStore result = new RecordStore();
        result.put(10053, new Variant(this.position.save()));
        result.put(10054, new Variant(this.mainLayer.nodeIndex));
        return result;
    }
}
