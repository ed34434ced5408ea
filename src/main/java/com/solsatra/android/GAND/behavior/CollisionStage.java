/*
 * Runs a phase in which extra pieces roam the board until each one collides with a regular
 * element. Each update tests every extra piece against every element. A distance below 128 queues
 * states on both pieces, flags or rewards the element and removes the extra piece; removing the
 * last one ends the round and puts the stage into waiting. Otherwise a walk over the tiles ahead
 * finds an element heading straight at the piece, which boosts the piece's rotation for a timed
 * spell and queues a turn that the piece later collects through nextDirection.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.scene.ActionBehavior;
import com.solsatra.android.GAND.scene.CountdownBehavior;
import com.solsatra.android.GAND.screen.GameHudScene;
import com.solsatra.android.GAND.stage.DirectionChooser;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.SpawnStage2;
import com.solsatra.android.GAND.core.GeomUtil;

import java.util.HashMap;
import java.util.Map;

public final class CollisionStage extends HandlerBehavior implements DirectionChooser
{
    /**
     * Time gathered from update's elapsed values while timerActive is set; once it passes 3000,
     * the boost on boostedPiece is undone and this returns to 0.
     */
    private float accumulatedTime;
    /**
     * Per extra piece, true while it faces an element. Entries are created in onEnter and must
     * exist before update reads them, since unboxing a missing entry throws NullPointerException.
     */
    private Map<MovingPiece, Boolean> matchedFlags = new HashMap<>();
    /**
     * Per extra piece, the direction the next nextDirection call hands out, or -1 when none is
     * waiting.
     */
    private Map<MovingPiece, Integer> pendingIds = new HashMap<>();
    /**
     * Reused scratch array for the tiles ahead of the piece being checked, refilled for each pair.
     */
    private BoardTile[] pathBuffer = new BoardTile[6];
    private boolean timerActive = false;
    /**
     * The piece whose rotationSpeed was last raised by a pairing; it is set back to 90 when the
     * timer runs out.
     */
    private MovingPiece boostedPiece;

    public CollisionStage(GameStage gameState)
    {
        super(gameState);
    }

    @Override
    public final void update(int elapsed)
    {
        if (this.timerActive)
        {
            this.accumulatedTime += (float) elapsed;
        }

        // The element count is read once per update. The only branch that changes a list returns
        // right away, so the count stays valid for the loops.
        int elemCount = ((SpawnStage2) super.getStage()).getElements().size();
        for (int i = 0; i < ((SpawnStage2) super.getStage()).getExtraElements().size(); ++i)
        {
            MovingPiece movingA = (MovingPiece) ((SpawnStage2) super.getStage()).getExtraElements().get(i);

            // The boost expiry sits inside the piece loop. It runs only while at least one extra
            // piece remains, and at most once per update because timerActive is cleared.
            if (this.accumulatedTime > 3000.0F && this.timerActive)
            {
                this.boostedPiece.rotationSpeed = 90.0F;
                this.timerActive = false;
                this.accumulatedTime = 0.0F;
            }

            boolean facing = false;
            for (int j = 0; j < elemCount; ++j)
            {
                MovingPiece movingB = (MovingPiece) ((SpawnStage2) super.getStage()).getElements().get(j);

                // Being closer than 128 counts as a collision and is handled before any facing
                // check for this pair.
                if (GeomUtil.distance2D(movingB.getX(), movingB.getY(), movingA.getX(), movingA.getY()) < 128.0F)
                {
                    // The first collision gives the element a 3000 countdown, a 1500 rotation at
                    // 30 and an action state, and sets frozen. Later collisions with an element
                    // that is already frozen add a bonus of 4500 instead.
                    if (!movingB.frozen)
                    {
                        CountdownBehavior countB = new CountdownBehavior(movingB);
                        countB.remainingTime = 3000;
                        movingB.addPendingState(countB);
                        movingB.startRotation(30.0F, 1500);
                        ActionBehavior actB = new ActionBehavior(movingB);
                        movingB.addPendingState(actB);
                        movingB.frozen = true;
                    } else
                    {
                        movingB.addBonus(4500);
                    }

                    // The extra piece gets the same states with stopOnEnd set and is then taken
                    // out of the extra list, so the loops must not carry on after this.
                    CountdownBehavior countA = new CountdownBehavior(movingA);
                    countA.remainingTime = 3000;
                    countA.stopOnEnd = true;
                    movingA.addPendingState(countA);
                    movingA.startRotation(30.0F, 1500);
                    ActionBehavior actA = new ActionBehavior(movingA);
                    movingA.addPendingState(actA);
                    ((SpawnStage2) super.getStage()).removeExtraElement(movingA);

                    // Removing the last extra piece ends the round. The stage waits, the HUD shows
                    // its warning, and each element drops its overlay widget and slot chooser and
                    // gets the marker sprite back.
                    if (((SpawnStage2) super.getStage()).getExtraElements().isEmpty())
                    {
                        ((SpawnStage2) super.getStage()).setWaiting(true);
                        GameHudScene.getInstance().showWarning();

                        for (int k = 0; k < ((SpawnStage2) super.getStage()).getElements().size(); ++k)
                        {
                            // Elements are cast to MovingPiece above and to SelectionMarker here,
                            // so each element must be an instance of both.
                            SelectionMarker cursor = (SelectionMarker) ((SpawnStage2) super.getStage()).getElements().get(k);
                            CityManager.getInstance().currentCity.removeActiveWidget(cursor.overlay);
                            cursor.slotChooser = null;
                            cursor.refreshMarker(((SpawnStage2) super.getStage()).getElementMarkerSprite(), 33, 1, 1);
                        }
                        ((SpawnStage2) super.getStage()).markEnded();
                        CityManager.getInstance().currentCity.addEntity(MovingPiece.getSprite());
                    }
                    // Returning ends the update early. Any frame with a collision skips
                    // super.update, and at most one collision is handled per frame.
                    return;
                }

                TileMap tilemap = CityManager.getInstance().currentCity.tileMap;
                int dirB = movingB.getFacing();
                int dirA = movingA.getFacing();
                BoardTile anchorB = tilemap.findOpenTile(movingB.currentPiece);
                BoardTile anchorA = tilemap.findOpenTile(movingA.currentPiece);
                // checkA, the tile directly ahead of movingA, is also where movingA is re-anchored
                // when a pairing is found.
                BoardTile checkA = tilemap.getNeighbour(anchorA, dirA);
                // Tiles ahead of movingA along its heading; movingB's tile among them means they face each other
                this.pathBuffer[0] = tilemap.findOpenTile(checkA);
                this.pathBuffer[1] = tilemap.getNeighbour(this.pathBuffer[0], dirA);
                this.pathBuffer[2] = tilemap.getNeighbour(this.pathBuffer[1], dirA);
                this.pathBuffer[3] = tilemap.getNeighbour(this.pathBuffer[2], dirA);
                this.pathBuffer[4] = tilemap.getNeighbour(this.pathBuffer[3], dirA);
                this.pathBuffer[5] = tilemap.getNeighbour(this.pathBuffer[4], dirA);

                // Only slots 1 to 5 are compared with movingB's tile, and each must be non-null
                // and enabled; slot 0 serves only as the start of the walk.
                boolean paired = (this.pathBuffer[5] != null && this.pathBuffer[5].isEnabled() && this.pathBuffer[5] == anchorB)
                        || (this.pathBuffer[4] != null && this.pathBuffer[4].isEnabled() && this.pathBuffer[4] == anchorB)
                        || (this.pathBuffer[3] != null && this.pathBuffer[3].isEnabled() && this.pathBuffer[3] == anchorB)
                        || (this.pathBuffer[2] != null && this.pathBuffer[2].isEnabled() && this.pathBuffer[2] == anchorB)
                        || (this.pathBuffer[1] != null && this.pathBuffer[1].isEnabled() && this.pathBuffer[1] == anchorB);

                // A match also needs opposite headings. An element ahead that heads the same way
                // as movingA does not count.
                if (paired && TileMap.opposite(dirB) == dirA)
                {
                    facing = true;
                    // Acts only on the first frame of a pairing. A frame in which no movingB faces
                    // movingA clears the flag, so a later pairing triggers again.
                    if (!(this.matchedFlags.get(movingA)).booleanValue())
                    {
                        // On the first frame of a pairing, movingA is re-anchored ahead and dirB
                        // is queued for nextDirection. rotationSpeed becomes the stage speed times
                        // 90, e.g. speed 2 gives 180, until the timer passes 3000 and sets it back
                        // to 90.
                        movingA.setAnchor(MovingPiece.pieceAt(dirA, checkA));
                        this.pendingIds.put(movingA, dirB);
                        this.matchedFlags.put(movingA, Boolean.valueOf(true));
                        movingA.rotationSpeed = ((SpawnStage2) super.getStage()).speed * 90.0F;
                        this.boostedPiece = movingA;
                        this.timerActive = true;
                    }
                }
            }
            if (!facing)
            {
                this.matchedFlags.put(movingA, Boolean.valueOf(false));
            }
        }
        super.update(elapsed);
    }

    /**
     * Hands out a queued direction once and then resets the entry to -1; with nothing queued it
     * returns -1. A piece missing from pendingIds makes the unboxing throw NullPointerException.
     */
    @Override
    public final int nextDirection(MovingPiece pieceInfo)
    {
        int dirToUse = this.pendingIds.get(pieceInfo).intValue();
        if (dirToUse != -1)
        {
            this.pendingIds.put(pieceInfo, Integer.valueOf(-1));
        } else
        {
            dirToUse = -1;
        }
        return dirToUse;
    }

    /**
     * Registers every extra piece present at entry. This stage becomes the piece's slot chooser,
     * with no pairing flagged and no direction queued. Pieces added later get no map entries.
     */
    @Override
    public final void onEnter()
    {
        super.onEnter();

        for (int idx = 0; idx < ((SpawnStage2) super.getStage()).getExtraElements().size(); ++idx)
        {
            MovingPiece actor = (MovingPiece) ((SpawnStage2) super.getStage()).getExtraElements().get(idx);
            actor.slotChooser = this;
            this.matchedFlags.put(actor, Boolean.valueOf(false));
            this.pendingIds.put(actor, -1);
        }
    }

    /**
     * If the extra list is already empty when a path starts, the round is marked ended.
     */
    @Override
    public final void onPathStart()
    {
        if (((SpawnStage2) super.getStage()).getExtraElements().isEmpty())
        {
            ((SpawnStage2) super.getStage()).markEnded();
        }
    }

    /**
     * When a path ends with no extra pieces left, the stage enters the won phase, resets on the
     * current city and clears the waiting state set by update.
     */
    @Override
    public final void onPathEnd()
    {
        if (((SpawnStage2) super.getStage()).getExtraElements().isEmpty())
        {
            ((SpawnStage2) super.getStage()).enterPhase(GameStage.EVENT_WON, true);
            ((SpawnStage2) super.getStage()).reset(CityManager.getInstance().currentCity);
            ((SpawnStage2) super.getStage()).setWaiting(false);
        }
    }
}
