package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.actor.IndexHolder;
import com.solsatra.android.GAND.actor.TimerActor;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.gllib.GLLib;

/**
 * Entry state of a TimerActor. On enter the actor is placed at height 1200
 * and its rightChild sprite is added to the home city. The actor keeps
 * turning, and the rightChild alternates between alpha 150 (400 ms) and
 * alpha 0 (80 ms) for a few cycles. Afterwards an IndexHolder with a
 * FadeBehavior is added to the current city and, once the timer has run
 * out, the actor switches to a TeleportBehavior (mode 3 if it was tapped).
 * A tap starts moving the main layer X angle and the height.
 */
public final class WobbleState extends BaseActionState {
    private boolean touched = false;
    private float zVelocity;
    private float layerVelocity;
    /**
     * Package-visible; read when the IndexHolder is created at the end of the blink cycles.
     * Defaults to 0.
     */
    int itemId;
    private long endTime;
    private int phase = 0;
    private long phaseDuration;
    private TimerActor timerActor;
    private int cycleCount = 0;

    public WobbleState(GameEntity abstractEntity) {
        super(abstractEntity);
        this.timerActor = (TimerActor)this.owner;
        this.phase = 0;
        this.phaseDuration = 400;
        // cycleCount starts at 1, so the loop below runs two on/off cycles (2 × (400 + 80) = 960
        // ms) before the final branch.
        ++this.cycleCount;
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void update(int idleBubbleState) {
        // The turn advances 80 degrees per second and wraps at 360. For example, a 16 ms frame
        // adds 1.28 degrees.
        this.timerActor.setRotationZ((this.timerActor.getRotationZ() + ((((float)idleBubbleState)) * 80f / 1000f)) % 360f);
        if (this.moving) {
            float rotationX = ((TimerActor)this.owner).mainLayer.getRotation().values[0];
            // At X angle 24 both velocities reverse and grow by 1.5: layer 20 becomes -30 and z -60
            // becomes 90.
            if (Float.compare(rotationX, 24f) >= 0) {
                this.layerVelocity *= -1.5f;
                this.zVelocity *= -1.5f;
            }

            // At X angle 0 or below the motion stops, while moving stays true.
            if (Float.compare(rotationX, 0f) <= 0) {
                this.layerVelocity = 0f;
                this.zVelocity = 0f;
            }

            ((TimerActor)this.owner).mainLayer.setRotationX(rotationX + this.layerVelocity * (((float)idleBubbleState)) / 1000f);
            ((TimerActor)this.owner).setZ(((TimerActor)this.owner).getZ() + this.zVelocity * (((float)idleBubbleState)) / 1000f);
        }

        if (this.cycleCount < 3) {
            if (this.phase == 0) {
                if (this.remainingTime() <= 0f) {
                    this.phase = 1;
                    this.phaseDuration = 80;
                    this.resetTimer();
                }
                else {
                    ((TimerActor)this.owner).rightChild.setAlphaValue(150);
                }
            }

            if (this.phase != 1) {
                return;
            }

            if (this.remainingTime() <= 0f) {
                this.phase = 0;
                this.phaseDuration = 400;
                ++this.cycleCount;
                this.resetTimer();
            }
            else {
                ((TimerActor)this.owner).rightChild.setAlphaValue(0);
            }
        }
        else {
            ((TimerActor)this.owner).rightChild.setAlphaValue(150);
            if (this.phase == 0) {
                this.phase = 2;
                IndexHolder holder = new IndexHolder(this.itemId);
                holder.setPositionXY(TimerActor.getUnitTemplate(holder.index).x, TimerActor.getUnitTemplate(holder.index).y);
                holder.changeState(new FadeBehavior(holder));
                CityManager.getInstance().currentCity.addEntity(holder);
            }
            if (this.remainingTime() <= 0f) {
                TeleportBehavior teleport = new TeleportBehavior(this.timerActor);
                // A tap at any point before the switch selects mode 3.
                if (this.touched) {
                    teleport.markFinished(3);
                }

                this.timerActor.changeState(teleport);
            }
        }
    }

    @Override
    public final void onMessage(GroupNode event) {
    }

    @Override
    public final void draw() {
        RenderLayers.addDrawable(this.timerActor.mainLayer, 0x75);
    }

    @Override
    public final boolean isPressed() {
        // One step is applied right away so the X angle is above 0 before the next update, which
        // would otherwise zero the velocities.
        this.layerVelocity = 20f;
        this.zVelocity = -60f;
        ((TimerActor)this.owner).mainLayer.setRotationX(((TimerActor)this.owner).mainLayer.getRotation().values[0] + this.layerVelocity * (((float)GLLib.getFrameTime())) / 1000f);
        ((TimerActor)this.owner).setZ(((TimerActor)this.owner).getZ() + this.zVelocity * (((float)GLLib.getFrameTime())) / 1000f);
        this.touched = true;
        this.moving = true;
        return true;
    }

    @Override
    public final boolean isReleased() {
        return false;
    }

    @Override
    public final boolean isHeld() {
        return false;
    }

    @Override
    public final void onEnter() {
        // endTime is 0 until here, so the first 400 ms phase starts on enter, not at construction.
        this.resetTimer();
        ((TimerActor)this.owner).mainLayer.setRotationX(0f);
        ((TimerActor)this.owner).setZ(1200f);
        this.timerActor.overlay.handler = this;
        ((TimerActor)this.owner).rightChild.setPosition(((TimerActor)this.owner).getX(), ((TimerActor)this.owner).getY(), 0f);
        ((TimerActor)this.owner).rightChild.scale(1f, 1f, ((TimerActor)this.owner).getZ() / (((TimerActor)this.owner).scale));
        CityManager.getInstance().homeCity.addEntity(((TimerActor)this.owner).rightChild);
    }

    @Override
    public final void onExit() {
        // Removes the sprite that onEnter added to the home city.
        CityManager.getInstance().homeCity.removeEntity(((TimerActor)this.owner).rightChild);
    }

    private void resetTimer() {
        this.endTime = TimerManager.getCurrentTime() + this.phaseDuration;
    }

    private float remainingTime() {
        return ((float)(this.endTime - TimerManager.getCurrentTime()));
    }

    private boolean moving = false;
}
