/*
 * A base hit stage that runs the handler update and then looks for the first element the stage
 * lets place on its open tile, to start that element's hit sequence. The element's pending states
 * are replaced by a countdown of the stage's delay, a 2000 rotation at 30 and an action state. The
 * action's savedSpeed is set to 153 when the element's handler reports an obstacle on its path.
 * Subclasses change only the planner that createHandler builds.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.scene.ActionBehavior;
import com.solsatra.android.GAND.scene.CountdownBehavior;
import com.solsatra.android.GAND.stage.ConditionalMoveAction;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.PathPlanner;

public class TimedHitStage extends HandlerBehavior
{
    public TimedHitStage(GameStage scene)
    {
        super(scene);
    }

    @Override
    protected PathPlanner createHandler(SelectionMarker entity)
    {
        return new ConditionalMoveAction(entity);
    }

    @Override
    public final void update(int delta)
    {
        // The inherited update runs first, so handlers act before placement is tested.
        super.update(delta);
        for (int idx = 0; idx < getStage().getElements().size(); ++idx)
        {
            MovingPiece actor = (MovingPiece) getStage().getElements().get(idx);
            TileMap tilemap = CityManager.getInstance().currentCity.tileMap;
            BoardTile anchor = tilemap.findOpenTile(actor.currentPiece);

            if (!getStage().tryPlace(actor, anchor))
            {
                continue;
            }
            // Clearing first drops any states still queued, so the new sequence runs alone.
            actor.clearPendingStates();
            CountdownBehavior countTimer = new CountdownBehavior(actor);
            countTimer.remainingTime = getStage().getDelay();
            actor.addPendingState(countTimer);
            actor.startRotation(30.0F, 2000);

            ActionBehavior actTime = new ActionBehavior(actor);
            boolean hasPath = (handlers.get(actor) != null) && handlers.get(actor).pathHasObstacle();

            if (hasPath)
            {
                actTime.savedSpeed = 153.0F;
            }

            actor.addPendingState(actTime);
            // The loop stops after pruning, so at most one element is placed per update.
            pruneHandlers();
            break;
        }
    }
}
