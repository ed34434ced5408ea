/*
 * Clears pairs of markers with the same colour that come close together. Each update scans every
 * ordered pair of elements. The first pair with equal colorIndex and a distance under 128 plays a
 * sound, notifies the stage, gives both pieces countdown, rotation and action states, and removes
 * them. When the last pair goes, the stage waits and shows a warning, and onPathEnd declares the
 * win once the stage reports that it has ended.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.scene.ActionBehavior;
import com.solsatra.android.GAND.scene.CountdownBehavior;
import com.solsatra.android.GAND.screen.GameHudScene;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.SwapMode;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.GLLib;

public final class PairMatchStage extends HandlerBehavior
{
    public PairMatchStage(GameStage scene)
    {
        super(scene);
    }

    /**
     * Queues a 3000 countdown that stops on end, a 1000 rotation at 30 and an action state, swaps
     * in the marker sprite, then removes the piece from the stage's elements.
     */
    private void markMatched(SelectionMarker entity)
    {
        CountdownBehavior countdownEffect = new CountdownBehavior(entity);
        countdownEffect.remainingTime = 3000;
        countdownEffect.stopOnEnd = true;
        entity.addPendingState(countdownEffect);
        entity.startRotation(30.0F, 1000);
        ActionBehavior actionBehavior = new ActionBehavior(entity);
        entity.addPendingState(actionBehavior);
        entity.refreshMarker(((SwapMode) super.getStage()).getElementMarkerSprite(), 33, 1, 1);
        ((SwapMode) super.getStage()).removeElement(entity);
    }

    @Override
    public final void update(int delta)
    {
        int elemCount = ((SwapMode) super.getStage()).getElements().size();

        // Each unordered pair is seen twice, as (i, j) and (j, i), but the first match returns, so
        // a pair is handled only once.
        for (int outerIdx = 0; outerIdx < elemCount; ++outerIdx)
        {
            SelectionMarker piece = (SelectionMarker) ((SwapMode) super.getStage()).getElements().get(outerIdx);

            for (int innerIdx = 0; innerIdx < elemCount; ++innerIdx)
            {
                if (outerIdx != innerIdx)
                {
                    SelectionMarker other = (SelectionMarker) ((SwapMode) super.getStage()).getElements().get(innerIdx);

                    if (piece.colorIndex == other.colorIndex && GeomUtil.distance2D(piece.getX(), piece.getY(), other.getX(), other.getY()) < 128.0F)
                    {
                        // Sound 83 is played with half the screen width as its second argument.
                        SoundManager.playSound(83, GLLib.getScreenWidth() >> 1);
                        ((SwapMode) super.getStage()).onPieceCleared();
                        // markMatched removes elements, which leaves elemCount and the indexes
                        // stale. The return below keeps the loops off the shrunk list, so one pair
                        // is cleared per frame and super.update is skipped on that frame.
                        markMatched(piece);
                        markMatched(other);
                        super.pruneHandlers();

                        if (((SwapMode) super.getStage()).getElements().isEmpty())
                        {
                            SoundManager.muteChannel(52);
                            ((SwapMode) super.getStage()).setWaiting(true);
                            GameHudScene.getInstance().showWarning();
                        }
                        return;
                    }
                }
            }
        }
        super.update(delta);
    }

    @Override
    public final void onPathEnd()
    {
        // This finishes only once the stage reports that it has ended: it enters the won phase,
        // resets on the current city and clears the waiting state set in update.
        if (((SwapMode) super.getStage()).isEnded())
        {
            ((SwapMode) super.getStage()).enterPhase(GameStage.EVENT_WON, true);
            ((SwapMode) super.getStage()).reset(CityManager.getInstance().currentCity);
            ((SwapMode) super.getStage()).setWaiting(false);
        }
    }
}
