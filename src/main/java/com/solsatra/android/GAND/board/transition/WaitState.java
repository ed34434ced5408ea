/*
 * Waits invisibly for a random 600000 to 720000 ms, then starts a forward FadeOutState.
 */
package com.solsatra.android.GAND.board.transition;

import com.solsatra.gllib.math.MathUtil;

public final class WaitState extends TransitionState
{
    private long elapsed;
    private TransitionScreen owner;
    private int delay;
    private static int minDelay;
    private static int maxDelay;
    
    public WaitState(final TransitionScreen owner) {
        this.owner = owner;
    }
    
    @Override
    public final void select(final int n) {
        this.elapsed += n;
        // elapsed sums the capped ticks from TransitionScreen, so it grows by at most 1000 per
        // call.
        if (this.elapsed >= this.delay) {
            this.owner.setState(new FadeOutState(this.owner, false));
        }
    }
    
    @Override
    final void onEnter() {
        this.elapsed = 0L;
        // A fresh delay is drawn on each entry, so every wait has its own length.
        this.delay = MathUtil.randomIntInRange(WaitState.minDelay, WaitState.maxDelay);
    }
    
    @Override
    final void onExit() {
    }
    
    @Override
    public final void draw() {
    }
    
    static {
        WaitState.minDelay = 600000;
        WaitState.maxDelay = 720000;
    }
}
