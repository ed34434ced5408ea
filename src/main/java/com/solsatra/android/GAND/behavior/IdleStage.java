/*
 * A stage that does nothing: update, draw, onEnter and onExit are empty, and every query returns
 * false.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.board.BoardTile;

/**
 * No constructor is declared, so it is built with the implicit no-argument one, unlike the stages
 * that take a GameStage.
 */
public final class IdleStage extends BaseBehavior
{
    @Override
    public final void update(int ticks)
    {
    }

    @Override
    public final boolean isApplicable(BoardTile activeTile)
    {
        return false;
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
    }

    @Override
    public final void onExit()
    {
    }
}
