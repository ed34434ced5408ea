/*
 * Moves a chain of board pieces in which the root segment steers and every follower replays the
 * root's choices. The root pushes each chosen direction id and each new anchor tile onto the FIFO
 * queues of all segments behind it, and followers pop the oldest entry instead of choosing for
 * themselves. New segments are added at the tail in select while the static pendingSplits count is
 * positive; each is placed 40 units behind the tail and given copies of the tail's queues.
 * Deactivation and unregistering walk the chain from a segment to its tail.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.listener.QuadHitTester;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public final class Segment extends MovingPiece {
    /**
     * Splits still owed, shared by every chain; each tail consumes one per new child in select,
     * and create resets it to 0.
     */
    public static int pendingSplits;
    /**
     * Set by syncBoard and consumed by the root's next setAnchor, which then queues the tile
     * instead of replacing it along the chain.
     */
    private boolean justSplit = false;
    private boolean pendingTurn = false;
    private Segment parent;
    private Segment child;
    /**
     * Direction ids and anchor tiles this follower still has to replay, oldest first; queueId and
     * queueTile never add to the root's lists.
     */
    private ArrayList<Integer> queuedIds = new ArrayList<>();
    private ArrayList<BoardTile> queuedTiles = new ArrayList<>();
    private ScaledSprite sprite = new ScaledSprite();

    private Segment(Segment parent) {
        this(parent.scene);
        this.parent = parent;
    }

    private Segment(GameWorld world) {
        super(world);
        this.sprite.setSpriteSheet(SpriteLoader.getSprite(6));
        this.sprite.setPosition((int) getX(), (int) getY());
    }

    private boolean isRoot() {
        return this.parent == null;
    }

    private boolean isLast() {
        return this.child == null;
    }

    /**
     * Appends the id to this segment, unless it is the root, and to every segment after it.
     */
    private void queueId(Integer id) {
        Segment s = this;
        while (true) {
            if (!s.isRoot()) {
                s.queuedIds.add(id);
            }
            if (!s.isLast()) {
                s = s.child;
            } else {
                return;
            }
        }
    }

    private void queueTile(BoardTile bc) {
        Segment s = this;
        while (true) {
            if (!s.isRoot()) {
                s.queuedTiles.add(bc);
            }
            if (!s.isLast()) {
                s = s.child;
            } else {
                return;
            }
        }
    }

    /**
     * Walks from this segment to the tail: a segment anchored on tOld is re-anchored directly on
     * tNew, otherwise the first tOld in its queue is removed and tNew appended, and tNew is
     * appended even when tOld was not queued.
     */
    private void replaceTile(BoardTile tOld, BoardTile tNew) {
        Segment s = this;
        while (true) {
            if (s.anchorPiece == tOld) {
                s.setAnchorDirect(tNew);
            } else {
                s.queuedTiles.remove(tOld);
                s.queuedTiles.add(tNew);
            }
            if (!s.isLast()) {
                s = s.child;
            } else {
                return;
            }
        }
    }

    /**
     * Builds a new root segment at bcStart facing the given side and activates it; pendingSplits
     * is reset, so a fresh chain starts with no splits owed.
     */
    public static Segment create(BoardTile bcStart, int facing) {
        GameWorld w = CityManager.getInstance().currentCity;
        Segment seg = new Segment(w);
        seg.setup(w, 0);
        seg.rotationSpeed = 90.0f;
        seg.setFacing(facing);
        seg.attachTo(bcStart);
        seg.syncBoard();
        seg.slotLocked = true;
        seg.setOverlay(new QuadHitTester(seg.getCurrentState(), seg.mainLayer.node, 0, 70));
        seg.setActive(true);
        pendingSplits = 0;
        return seg;
    }

    @Override
    public final void select(int dt) {
        super.select(dt);
        if (this.pendingTurn && this.state == 0 && this.parent.state == 0) {
            this.pendingTurn = false;
            float dist = GeomUtil.distance2D(this.parent.getX(), this.parent.getY(), getX(), getY());
            // Nothing moves while the distance is strictly between 30 and 50; otherwise the
            // follower is put 40 units behind the parent, opposite the parent's direction. For
            // example, with the parent at (100, 100) and an angle of 180 degrees, it lands at (60,
            // 100).
            if (!(dist > 30.0f) || !(dist < 50.0f)) {
                // Snap back to a fixed distance behind the parent
                int behindDir = TileMap.opposite(this.parent.direction);
                float behindX = this.parent.getX() + MathUtil.cos((MathUtil.piApprox * directionAngles[behindDir]) / 180.0f) * 40.0f;
                setPositionXY(behindX, MathUtil.sin((directionAngles[behindDir] * MathUtil.piApprox) / 180.0f) * 40.0f + this.parent.getY());
            }
        }
        this.sprite.x = (int) getX();
        this.sprite.y = (int) getY();
        this.sprite.z = (int) getZ();
        this.sprite.update(dt);
        if (isLast() && pendingSplits > 0) {
            boolean splitPerformed = false;
            if (isLast() && this.state == 0) {
                GameWorld w = CityManager.getInstance().currentCity;
                TileMap tm = w.tileMap;
                int splitDirection = this.direction;
                int oppositeDir = TileMap.opposite(splitDirection);
                // The new child's spot is 40 units behind this segment, opposite its facing,
                // snapped to a board tile.
                float newTileTargetX = getX() + (MathUtil.cos((MathUtil.piApprox * directionAngles[oppositeDir]) / 180.0f) * 40.0f);
                float newTileTargetY = MathUtil.sin((directionAngles[oppositeDir] * MathUtil.piApprox) / 180.0f) * 40.0f + getY();
                GameWorld.snapToTile(newTileTargetX, newTileTargetY);
                BoardTile destTile = tm.getTile(GameWorld.tileX, GameWorld.tileY);
                // The child is created only when that tile is enabled and not empty; otherwise the
                // split stays pending and is tried again on a later select.
                if (destTile.isEnabled() && !destTile.isEmpty()) {
                    Segment child = new Segment(this);
                    child.setup(w, 0);
                    child.rotationSpeed = 90.0f;
                    w.jobs.add(0, child);
                    child.setFacing(splitDirection);
                    child.setCurrentPiece(destTile);
                    child.moveToPiece(destTile);
                    child.setPosition(newTileTargetX, newTileTargetY, getZ());
                    child.syncBoard();
                    // The anchor is set while the child's tile queue is still empty, so its
                    // setAnchor takes this tile rather than popping a queued one.
                    child.setAnchor(this.anchorPiece);
                    child.setHost(getHost());
                    // The child gets copies of this segment's pending ids and tiles, so it replays
                    // the same moves after this one.
                    int i = 0;
                    ArrayList<Integer> ids = this.queuedIds;
                    int size = ids.size();
                    while (i < size) {
                        Integer item = ids.get(i);
                        child.queuedIds.add(item);
                        i++;
                    }
                    i = 0;
                    ArrayList<BoardTile> tiles = this.queuedTiles;
                    size = tiles.size();
                    while (i < size) {
                        BoardTile tile = tiles.get(i);
                        child.queuedTiles.add(tile);
                        i++;
                    }
                    this.child = child;
                    splitPerformed = true;
                    pendingSplits--;
                    // this.child is set and pendingSplits is decremented first. So during this
                    // call the new child is already the tail and splits again only if splits
                    // remain pending.
                    child.select(dt);
                    child.slotLocked = true;
                }
            }
        }
    }

    @Override
    public final void setActive(boolean active) {
        // Deactivation cascades to every segment behind this one, tail first; activation affects
        // only this segment.
        if (!active && !isLast()) {
            this.child.setActive(active);
        }
        super.setActive(active);
    }

    @Override
    protected final void setState(int i) {
        // A follower that finishes a move (state 1 to 0) sets pendingTurn, so select checks its
        // spacing from the parent once both are idle.
        if (this.state == 1 && i == 0 && !isRoot()) {
            this.pendingTurn = true;
        }
        super.setState(i);
    }

    @Override
    public final void setFacing(int iF) {
        super.setFacing(iF);
        // Facings 0 to 3 map to frames 107 to 110; any other value plays frame 64.
        int frame = 64;
        switch (iF) {
            case 0:
                frame = 107;
                break;
            case 1:
                frame = 108;
                break;
            case 2:
                frame = 109;
                break;
            case 3:
                frame = 110;
                break;
        }
        this.sprite.play(frame, -1);
    }

    @Override
    public final void updateEntity() {
        // The sprite is queued on render layer 107 only while the segment is off track.
        if (!this.onTrack) {
            RenderLayers.addDrawable(this.sprite, 107);
            applyRenderState();
        }
    }

    @Override
    protected final void chooseInitialDirection() {
        // The root picks its own direction and queues it to all followers; a follower pops its
        // oldest queued id, which must exist or remove(0) throws.
        if (isRoot()) {
            super.chooseInitialDirection();
            queueId(new Integer(this.destDir));
            return;
        }
        chooseTargetDirection(this.queuedIds.remove(0).intValue());
    }

    @Override
    public final void requestFlip() {
    }

    @Override
    public final void syncBoard() {
        this.justSplit = true;
        super.syncBoard();
    }

    public final void unregisterChain() {
        Segment s = this;
        while (true) {
            CityManager.getInstance().currentCity.removeEntity(s);
            if (!s.isLast()) {
                s = s.child;
            } else {
                return;
            }
        }
    }

    /**
     * Counts this segment plus all after it; a root with two followers returns 3.
     */
    public final int chainLength() {
        return isLast() ? 1 : this.child.chainLength() + 1;
    }

    @Override
    public final void setAnchor(BoardTile tile) {
        // Right after syncBoard the root queues its new anchor for the followers; otherwise it
        // swaps the old anchor for the new one along the chain through replaceTile.
        if (isRoot()) {
            if (this.justSplit) {
                this.justSplit = false;
                super.setAnchor(tile);
                queueTile(tile);
                return;
            }
            BoardTile old = this.anchorPiece;
            super.setAnchor(tile);
            if (!isLast()) {
                this.child.replaceTile(old, tile);
            }
        } else if (this.queuedTiles.isEmpty()) {
            super.setAnchor(tile);
        } else {
            // Followers ignore this tile and take their oldest queued tile whenever one exists.
            super.setAnchor(this.queuedTiles.remove(0));
        }
    }

    // Bypasses this class's override so the tile is not taken from the queue
    private void setAnchorDirect(BoardTile tile) {
        super.setAnchor(tile);
    }
}
