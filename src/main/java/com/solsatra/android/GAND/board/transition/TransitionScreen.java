/*
 * Holds the current TransitionState and forwards ticks and draw calls to it while enabled. The
 * states chain from WaitState to a forward FadeOutState, then AttractState, then a reversed
 * FadeOutState, and back to WaitState. IdleState stands in when the screen is disabled.
 * FadeOutState writes a static alpha that getAlpha exposes. drawFade paints the gradient bands the
 * states request.
 */
package com.solsatra.android.GAND.board.transition;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.android.GAND.listener.IndexListener;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.Camera;

public final class TransitionScreen implements Drawable, Selector, IndexListener
{
    private static float alpha;
    public TransitionState currentState;
    private final int topHeight;
    private final int bottomHeight;
    private int elapsedTicks;
    int fadeHeight;
    int fadeColorBase;
    int colorTop;
    int colorMid;
    int colorBottom;
    public boolean enabled;
    
    public static float getAlpha() {
        return TransitionScreen.alpha;
    }
    
    static void setAlpha(final float alpha) {
        TransitionScreen.alpha = alpha;
    }
    
    public TransitionScreen() {
        this.elapsedTicks = 0;
        this.fadeHeight = 160;
        this.fadeColorBase = 2631720;
        this.colorTop = (this.fadeColorBase | 0x0);
        // With fadeHeight 160, colorTop has alpha byte 0, colorMid 80 and colorBottom 160, all
        // over the same low 24 bits.
        this.colorMid = ((this.fadeHeight / 2 & 0xFF) << 24 | this.fadeColorBase);
        this.colorBottom = ((this.fadeHeight & 0xFF) << 24 | this.fadeColorBase);
        this.enabled = true;
        this.topHeight = GLLib.getScreenHeight() / 3;
        this.bottomHeight = 2 * GLLib.getScreenHeight() / 3;
        // Enabling here installs a WaitState, so currentState is never null after construction.
        this.setEnabled(this.enabled);
    }
    
    @Override
    public final void select(final int n) {
        if (this.enabled) {
            // Ticks are capped at 1000 ms, so a 2500 ms gap advances the state by only 1000.
            this.currentState.select((n > 1000) ? 1000 : n);
        }
    }
    
    public final void setEnabled(final boolean b) {
        if (b) {
            this.setState(new WaitState(this));
        }
        else {
            this.setState(new IdleState());
        }
        this.enabled = b;
    }
    
    /**
     * The old state's onExit runs before the new state's onEnter. States call this from inside
     * their own select.
     */
    public final void setState(final TransitionState currentState) {
        if (this.currentState != null) {
            this.currentState.onExit();
        }
        this.currentState = currentState;
        this.currentState.onEnter();
    }
    
    @Override
    public final void setIndex(final int n) {
        if (n == 0) {
            this.setEnabled(true);
        }
        // Removes itself from TimerManager after the first call, whatever the index, so only an
        // index of 0 on that call enables the screen.
        TimerManager.getInstance().removeListener(this);
    }
    
    public final void drawFade(final int n, final int n2, final int n3) {
        // Swaps to the city renderer's camera and turns depth off for the overlay. Afterwards it
        // sets depth to (true, true) and puts back the saved camera.
        final Camera camera = BatchRenderer.getCamera();
        BatchRenderer.setCamera(CityManager.getInstance().renderer);
        BatchRenderer.setDepthState(false, false);
        BatchRenderer.fillGradientRect(0.0f, 0.0f, GLLib.getScreenWidth(), this.topHeight, n2, n, 16, true);
        // The second band starts a third of the way down and is two thirds tall, so with height
        // 900 the bands cover 0-300 and 300-900.
        BatchRenderer.fillGradientRect(0.0f, this.topHeight, GLLib.getScreenWidth(), this.bottomHeight, n3, n2, 16, true);
        BatchRenderer.setDepthState(true, true);
        BatchRenderer.setCamera(camera);
    }
    
    @Override
    public final void draw() {
        if (this.enabled) {
            this.currentState.draw();
        }
    }
    
    static {
        TransitionScreen.alpha = 1.0f;
    }
}
