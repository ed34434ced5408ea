/*
 * Spawns puzzle candidates on a timer and counts hits on them. update calls pickCandidate whenever
 * the wait runs out and the element list holds fewer than cellCount items. isTarget removes a hit
 * element, queues it back, and lengthens the spawn delay after each full round of cellCount hits.
 * Clearing every element wins the stage, while a hit when the puzzle is not interactive applies
 * accident effects instead.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.PuzzleScreen;

public final class CounterSpawnStage extends BaseBehavior
{
    /**
     * Hits since onEnter that left elements on the board; only the remainder modulo cellCount is
     * used.
     */
    private int counter;
    private int elapsed;
    /**
     * Delay after a successful spawn: 1500 at the start, plus 500 per completed round.
     */
    private int spawnStep;
    /**
     * Wait before the next spawn check: spawnStep after a spawn, or 1000 when the board is full.
     */
    private int nextSpawn;

    public CounterSpawnStage(GameStage scene)
    {
        super(scene);
    }

    @Override
    public final void update(int ticks)
    {
        PuzzleScreen puzzle = (PuzzleScreen) this.owner;
        if (!puzzle.paused)
        {
            this.elapsed += ticks;
            // elapsed restarts on every check, whether or not a spawn happens, so a full board is
            // checked again 1000 later.
            if (this.elapsed >= this.nextSpawn)
            {
                this.elapsed = 0;
                if (puzzle.getElements().size() < puzzle.cellCount)
                {
                    puzzle.pickCandidate();
                    this.nextSpawn = this.spawnStep;
                } else
                {
                    this.nextSpawn = 1000;
                }
            }
        }
    }

    @Override
    public final boolean isApplicable(BoardTile activeTile)
    {
        return false;
    }

    @Override
    public final boolean isTarget(GameEntity target)
    {
        PuzzleScreen puzzle = (PuzzleScreen) this.owner;
        boolean isSuccess = false;
        if (puzzle.interactive)
        {
            puzzle.removeElement(target);
            puzzle.enqueue(target);

            if (puzzle.getElements().isEmpty())
            {
                puzzle.enterPhase(GameStage.EVENT_WON, true);
                puzzle.reset(target.scene);
                isSuccess = true;
            } else
            {
                // For example, with cellCount 4 the 4th and 8th hits raise spawnStep to 2000 and
                // then 2500. A cellCount of 0 would make the modulus below throw
                // ArithmeticException.
                ++this.counter;
                // Every full round of cells lengthens the spawn delay
                if (this.counter % ((PuzzleScreen) this.owner).cellCount == 0)
                {
                    this.spawnStep += 500;
                }
                isSuccess = true;
            }
        } else
        {
            // Non-interactive hits leave the element in place, apply accident effects and return
            // false.
            AccidentManager accidentManager = AccidentManager.getInstance();
            accidentManager.applyAccidentEffects((PuzzleScreen) this.owner, false);
        }
        return isSuccess;
    }

    @Override
    public final boolean isPressed()
    {
        return false;
    }

    @Override
    public final boolean isReleased()
    {
        return false;
    }

    @Override
    public final boolean isHeld()
    {
        return false;
    }

    @Override
    public final void draw()
    {
    }

    @Override
    public final void onEnter()
    {
        // The first spawn check comes 1000 after entry, and later spawns come every 1500 until
        // rounds add more.
        this.counter = 0;
        this.elapsed = 0;
        ((PuzzleScreen) this.owner).onSetup();
        this.spawnStep = 1500;
        this.nextSpawn = 1000;
        ((PuzzleScreen) this.owner).showHint();
    }

    @Override
    public final void onExit()
    {
    }
}
