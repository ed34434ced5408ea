/*
 * Does nothing on tick, draw, entry or exit; TransitionScreen switches to it when disabled.
 */
package com.solsatra.android.GAND.board.transition;

public final class IdleState extends TransitionState
{
    @Override
    public final void select(final int n) {
    }
    
    @Override
    final void onEnter() {
    }
    
    @Override
    final void onExit() {
    }
    
    @Override
    public final void draw() {
    }
}
