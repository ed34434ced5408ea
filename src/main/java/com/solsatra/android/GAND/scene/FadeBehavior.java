/*
 * Keeps a scaled frame sprite over its owner for a fixed wait, then fades the sprite out and
 * removes the owner from the current city. onEnter must run before update or draw, because it
 * creates the sprite both of them use and fixes the moment the wait ends. On the shared game
 * clock, update first waits until fadeEndTime, then arms the fade once, then lowers alpha until it
 * reaches zero. Messages are ignored, and every input query answers false.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.actor.IndexHolder;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.FrameSprite;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.screen.GroupNode;

public final class FadeBehavior extends BaseActionState
{
    /**
     * Clock time at which alpha reaches zero; it is set once, holdTime after the wait ends.
     */
    private long fadeStartTime;
    private long holdTime;
    private long totalFadeTime;
    private long fadeEndTime;
    private FrameSprite fadeSprite;
    private boolean fadeStarted;
    
    public FadeBehavior(final GameEntity owner) {
        super(owner);
        this.fadeStarted = false;
        // With these values the sprite stays opaque for 15000 ms after onEnter and then fades over
        // the next 5000 ms.
        this.holdTime = 5000L;
        this.totalFadeTime = 15000L;
    }
    
    @Override
    public final void onEnter() {
        this.fadeEndTime = TimerManager.getCurrentTime() + this.totalFadeTime;
        (this.fadeSprite = new FrameSprite(8, 196)).setPosition(((IndexHolder)super.owner).getX(), ((IndexHolder)super.owner).getY());
        this.fadeSprite.setScale(2.0f, 2.0f);
    }
    
    @Override
    public final void onExit() {
    }
    
    @Override
    public final void onUpdate() {
    }
    
    @Override
    public final void update(final int delta) {
        // Nothing happens until the wait set in onEnter has run out; the long difference is
        // compared as a float.
        if (this.fadeEndTime - TimerManager.getCurrentTime() <= 0.0f) {
            if (this.fadeStarted) {
                // Fade alpha from 255 to 0 over five seconds, then remove the owner
                if (this.fadeSprite.alpha > 0.0f) {
                    // Alpha is the time left before fadeStartTime scaled to 0..255, so 2500 ms
                    // left gives (int)(2500 * 255 / 5000) = 127. Once fadeStartTime has passed,
                    // the value turns negative and the next update takes the removal branch.
                    this.fadeSprite.alpha = (int)((this.fadeStartTime - TimerManager.getCurrentTime()) * 255.0f / 5000.0f);
                }
                else {
                    CityManager.getInstance().currentCity.removeEntity(super.owner);
                }
            }
            else {
                this.fadeStartTime = TimerManager.getCurrentTime() + this.holdTime;
                this.holdTime = 5000L;
                this.fadeStarted = true;
            }
        }
    }
    
    @Override
    public final void onMessage(final GroupNode groupNode) {
    }
    
    @Override
    public final void draw() {
        RenderLayers.addDrawable(this.fadeSprite, 108);
    }
    
    @Override
    public final boolean isPressed() {
        return false;
    }
    
    @Override
    public final boolean isReleased() {
        return false;
    }
    
    @Override
    public final boolean isHeld() {
        return false;
    }
}
