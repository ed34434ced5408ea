/*
 * Fades the gradient overlay over 2000 ms, then installs the next state. It runs forward on the
 * way from waiting to attract mode, or reversed on the way back. select derives the three band
 * colors and a shared alpha from elapsed time and passes the alpha to TransitionScreen. draw only
 * paints the last colors computed.
 */
package com.solsatra.android.GAND.board.transition;

import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.gllib.GLLib;

public final class FadeOutState extends TransitionState
{
    /**
     * Top and bottom alpha bytes at the start. stepX and stepY are their per-millisecond rates: 0
     * and 0.08 with the default fadeHeight of 160.
     */
    private int startX;
    private int startY;
    private float stepX;
    private float stepY;
    private boolean reverse;
    private TransitionScreen owner;
    private int elapsed;
    private int colorA;
    private int colorB;
    private int colorC;
    /**
     * Shared by every instance; onEnter resets it to 1.
     */
    private static float alpha;
    private int fadeColorBase;
    private int pulseCount;
    private int pulseInterval;
    
    public FadeOutState(final TransitionScreen owner, final boolean reverse) {
        this.reverse = false;
        this.colorA = 0;
        this.colorB = 0;
        this.colorC = 0;
        this.pulseCount = 0;
        this.owner = owner;
        this.reverse = reverse;
        this.startX = 0;
        this.startY = owner.fadeHeight;
        this.fadeColorBase = owner.fadeColorBase;
        this.stepX = this.startX / 2000.0f;
        this.stepY = this.startY / 2000.0f;
        this.pulseInterval = 100;
    }
    
    @Override
    public final void select(final int n) {
        this.elapsed += n;
        if (this.elapsed >= 2000) {
            if (this.reverse) {
                this.owner.setState(new WaitState(this.owner));
            }
            else {
                this.owner.setState(new AttractState(this.owner));
            }
        }
        else {
            // Worked example, forward at elapsed 500: 1500 ms remain, so the bottom byte is 160 -
            // 0.08*1500 = 40 and the top byte is 0. Reversed, the bottom byte becomes 160 - 40 =
            // 120.
            final long n2 = 2000 - this.elapsed;
            int n3 = (int)(this.startX - this.stepX * n2);
            int n4 = (int)(this.startY - this.stepY * n2);
            if (this.reverse) {
                n3 = this.startX - n3;
                n4 = this.startY - n4;
            }
            // Each color keeps the low 24 bits of fadeColorBase under a top byte masked to 8 bits.
            this.colorA = ((n3 & 0xFF) << 24 | this.fadeColorBase);
            this.colorC = ((n4 & 0xFF) << 24 | this.fadeColorBase);
            this.colorB = (((n4 + n3) / 2 & 0xFF) << 24 | this.fadeColorBase);
            if (Float.compare(FadeOutState.alpha, 0.0f) >= 0) {
                // Alpha falls with the remaining time. At elapsed 500 it is 0.75 forward and 0.25
                // reversed.
                FadeOutState.alpha = (2000 - this.elapsed) / 2000.0f;
                if (FadeOutState.alpha < 0.0f) {
                    FadeOutState.alpha = 0.0f;
                }
                if (this.reverse) {
                    FadeOutState.alpha = 1.0f - FadeOutState.alpha;
                }
                TransitionScreen.setAlpha(FadeOutState.alpha);
            }
            // Forward only: pulses at 1500, 1600, 1700 and 1800 ms zero all three colors for that
            // tick, and the first pulse plays sound 3.
            if (!this.reverse && this.pulseCount <= 3 && this.elapsed >= this.pulseInterval * this.pulseCount + 1500) {
                if (this.pulseCount == 0) {
                    SoundManager.playSound(3, GLLib.getScreenWidth() >> 1);
                }
                this.colorA = 0;
                this.colorB = 0;
                this.colorC = 0;
                ++this.pulseCount;
            }
        }
    }
    
    @Override
    final void onEnter() {
        FadeOutState.alpha = 1.0f;
        this.elapsed = 0;
        this.pulseCount = 0;
    }
    
    @Override
    final void onExit() {
    }
    
    @Override
    public final void draw() {
        this.owner.drawFade(this.colorC, this.colorB, this.colorA);
    }
    
    static {
        FadeOutState.alpha = 1.0f;
    }
}
