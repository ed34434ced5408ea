/*
 * Releases queued grid pieces onto the board on a repeating timer. Each onTick picks a random
 * extra element and a random tile of it. If no element already holds that tile, the next queued
 * piece gets the home city's tile group for that tile and joins the elements, and an empty queue
 * then switches to the default state. The timer is made in onEnter, paused and resumed with
 * deactivation, and reset on exit, when every element is also set active.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.PuzzleScreen;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.actions.GridPiece;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;
import com.solsatra.gllib.timer.TimerManager;

import java.util.ArrayList;
import java.util.Arrays;

public final class TimedPickStage extends DefaultTask implements TimerCallback
{
    private Timer timer;

    /**
     * The end of the timer span has no effect; only ticks place pieces.
     */
    @Override
    public final void onExpired(Timer timerInst)
    {
    }

    @Override
    public final void onTick(Timer timerInstance)
    {
        PuzzleScreen puzzleInstance = (PuzzleScreen) super.getHost();
        int randIdx = MathUtil.randomIntInRange(0, puzzleInstance.getExtraElements().size());
        ArrayList<BoardTile> tileGroups = new ArrayList<BoardTile>(Arrays.asList(((Unit) puzzleInstance.getExtraElements().get(randIdx)).getTiles()));

        // A tick that finds a unit with no tiles, or a tile that is already occupied, does nothing
        // and waits for the next tick.
        if (!tileGroups.isEmpty())
        {
            BoardTile selectedTile = tileGroups.get(MathUtil.randomIntInRange(0, tileGroups.size()));

            if (!puzzleInstance.containsItem(selectedTile))
            {
                GridPiece polledItem = (GridPiece) puzzleInstance.pollQueue();
                // A null from the queue skips the add, but the empty-queue check still runs.
                if (polledItem != null)
                {
                    polledItem.setTargets(CityManager.getInstance().homeCity.tileMap.getTileGroup(selectedTile));
                    puzzleInstance.addElement(polledItem);
                }

                if (puzzleInstance.getQueueSize() == 0)
                {
                    puzzleInstance.setState(puzzleInstance.createDefaultState());
                }
            }
        }
    }

    public TimedPickStage(GameStage owner)
    {
        super(owner);
    }

    @Override
    public final void onEnter()
    {
        super.onEnter();
        // The span is the queue size times 20000; for example, 3 queued pieces give 60000. 2000 is
        // passed as the second argument and this stage as the callback.
        int timerSpan = ((PuzzleScreen) super.getHost()).getQueueSize() * 10 * 2000;
        // onActivate, onDeactivate and onExit all use this field, so onEnter must run before them
        // or they hit a null timer.
        timer = TimerManager.createTimer(timerSpan, 2000, false, this);
    }

    @Override
    public final void onExit()
    {
        super.onExit();
        // Every element, including those added by ticks, is set active on the way out.
        this.timer.reset();
        ArrayList<GameEntity> elemList = ((PuzzleScreen) super.getHost()).getElements();
        int totalCount = elemList.size();

        for (int i = 0; i < totalCount; ++i)
        {
            ((BaseSkill) elemList.get(i)).setActive(true);
        }
    }

    @Override
    public final void onActivate()
    {
        super.onActivate();
        this.timer.unpause();
    }

    @Override
    public final void onDeactivate()
    {
        super.onDeactivate();
        this.timer.pause();
    }
}
