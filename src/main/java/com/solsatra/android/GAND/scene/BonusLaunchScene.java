/*
 * Drives the owning TimerActor through a launch. Each update spins it about Z at 80 degrees per
 * second, swings its main layer's X rotation, raises its Z at a speed that grows with height, and
 * moves a ball sprite between startY and floorY. onEnter must run first: it creates ballSprite,
 * records the mover's timeout and adds leftChild to the home city, and onExit removes leftChild
 * again. Presses arrive through isPressed, which kicks the swing and, once launchCount reaches
 * launchLimit, launches the owner. When Z would reach 1200 the owner is pinned there and switched
 * to its hud state, while the static idleTimer, shared by all instances, limits how often the
 * entry sound plays.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.actor.TimerActor;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.stage.BonusScene;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;

public final class BonusLaunchScene extends BaseActionState
{
    /**
     * Vertical speed factor. Each floor contact multiplies it by -5, or by -2 once launched, so
     * -140 becomes 700, then -3500, flipping direction each time.
     */
    private float bounceSpeed = -140f;
    private boolean finished = false;
    private boolean launched = false;
    private float velocityX;
    private float velocityY;
    /**
     * Base height for the ball sprite and leftChild, and the reference point for leftChild's Z
     * stretch.
     */
    float startY = 0.0f;
    /**
     * Number of presses at which isPressed stops swinging and starts launching.
     */
    private int launchLimit = 5;
    private int launchCount = 0;
    private boolean swingEnabled = true;
    /**
     * Mover timeout captured in onEnter and used as the span of the bounce interpolation in
     * update.
     */
    private long baseDistance;
    /**
     * Wall-clock milliseconds when the ball last sat at startY; the ball's fall is timed from this
     * value.
     */
    private long lastUpdateTime;
    private boolean bouncing;
    private ScaledSprite ballSprite;
    private static final int floorY;
    /**
     * Shared by all instances: it counts update time up to 1000 ms and gates the entry sound in
     * onEnter.
     */
    private static int idleTimer;

    public BonusLaunchScene(final GameEntity owner) {
        super(owner);
    }
    
    @Override
    public final void onUpdate() {
    }
    
    /**
     * Remaining time on the mover's limit timer, or 0 when there is no mover, which update also
     * treats as power exhausted.
     */
    private float getCurrentPower() {
        float specialValue = 0.0f;
        if (((TimerActor)this.owner).getMover() != null) {
            specialValue = ((TimerActor)this.owner).getMover().limitTimer.getRemainingTime();
        }
        return specialValue;
    }
    
    @Override
    public final void update(final int dt) {
        // Counting stops once 1000 is reached, so the value passes 1000 by at most one dt.
        if (BonusLaunchScene.idleTimer < 1000) {
            BonusLaunchScene.idleTimer += dt;
        }
        final boolean isBoss = ((TimerActor)this.owner).isBoss;
        final BonusScene mover = ((TimerActor)this.owner).getMover();
        final NodeRenderer mainLayer = ((TimerActor)this.owner).mainLayer;
        // This runs on every frame while power stays at or below 0; only a boss or non-remote
        // owner switches the phase here.
        if (this.getCurrentPower() <= 0.0f && (isBoss || !((TimerActor)this.owner).isRemote)) {
            this.triggerAction(232459, false);
        }
        ((TimerActor)this.owner).setRotationZ((80.0f * dt / 1000.0f + ((TimerActor)this.owner).getRotationZ()) % 360.0f);
        final float rotationX = mainLayer.getRotation().values[0];
        // Swing rule: at 24 degrees or more the velocity flips and grows by half, so 20 becomes
        // -30, and at 0 or below it stops. A press that sets X to 20 therefore rises to 24, falls
        // back and rests at 0.
        if (Float.compare(rotationX, 24.0f) >= 0) {
            this.velocityX *= -1.5f;
        }
        if (Float.compare(rotationX, 0.0f) <= 0) {
            this.velocityX = 0.0f;
        }
        mainLayer.setRotationX(rotationX + this.velocityX * dt / 1000.0f);
        final float updatedRotationX = ((TimerActor)this.owner).mainLayer.getRotation().values[0];
        // leftChild becomes ready only when the swing is within 2 degrees of level; draw needs
        // ready to show the ball, and isPressed clears it.
        if (!((TimerActor)this.owner).leftChild.ready && -2.0f < updatedRotationX && updatedRotationX < 2.0f) {
            ((TimerActor)this.owner).leftChild.ready = true;
        }
        // After launch the swing rule is applied a second time in the same frame and also flips
        // velocityY, which moves Z, and leftChild is taken out of the home city on every such
        // frame.
        if (this.launched) {
            final float launchedRotationX = mainLayer.getRotation().values[0];
            if (Float.compare(launchedRotationX, 24.0f) >= 0) {
                this.velocityX *= -1.5f;
                this.velocityY *= -1.5f;
            }
            if (Float.compare(launchedRotationX, 0.0f) <= 0) {
                this.velocityX = 0.0f;
                this.velocityY = 0.0f;
            }
            mainLayer.setRotationX(launchedRotationX + this.velocityX * dt / 1000.0f);
            ((TimerActor)this.owner).setZ(((TimerActor)this.owner).getZ() + this.velocityY * dt / 1000.0f);
            CityManager.getInstance().homeCity.removeEntity(((TimerActor)this.owner).leftChild);
        }
        // If the ball lies more than 20 below the owner, it falls from startY toward floorY over
        // 1000 ms counted from lastUpdateTime; otherwise it snaps back to startY and restarts that
        // clock.
        if (this.ballSprite.z < ((TimerActor)this.owner).getZ() - 20.0f) {
            if (((TimerActor)this.owner).getMover() != null) {
                this.ballSprite.z = (int)GLLib.interpolate(this.startY, (float)BonusLaunchScene.floorY, 1000.0f, (float)(System.currentTimeMillis() - this.lastUpdateTime));
            }
        }
        else {
            // Once power is 1000 or less, the next ball reset hides the ball for the rest of this
            // state, because draw checks swingEnabled.
            if (this.getCurrentPower() <= 1000.0f) {
                this.swingEnabled = false;
            }
            this.ballSprite.z = (int)this.startY;
            this.lastUpdateTime = System.currentTimeMillis();
        }
        // Floor contact, or the first frame after launch while bouncing is still set, scales
        // bounceSpeed and ends the bouncing phase.
        if (((TimerActor)this.owner).getZ() <= BonusLaunchScene.floorY || (this.launched && this.bouncing)) {
            if (this.launched) {
                this.bounceSpeed *= -2.0f;
            }
            else {
                this.bounceSpeed *= -5.0f;
            }
            this.bouncing = false;
        }
        // The climb speeds up exponentially with the current height
        final float climbSpeed = this.bounceSpeed * ((float)Math.exp((((TimerActor)this.owner).getZ() - 700.0f) / 500.0f) / 2.0f);
        // Climbing continues while the next frame's Z stays under 1200. Speed is bounceSpeed times
        // e to the power (Z minus 700) over 500, halved: with bounceSpeed 700 that gives 350 per
        // second at Z 700 and about 951 at Z 1200.
        if ((int)(((TimerActor)this.owner).getZ() + GLLib.getFrameDuration() * climbSpeed / 1000.0f) < 1200 || this.bouncing) {
            ((TimerActor)this.owner).leftChild.scale(1.0f, 1.0f, (((TimerActor)this.owner).getZ() - this.startY) / ((TimerActor)this.owner).scale);
            // While bouncing with a mover, Z is interpolated between 1200 and floorY by how much
            // of the captured timeout has elapsed, instead of moving by climbSpeed.
            if (this.bouncing && mover != null) {
                final TimerActor timerActor = (TimerActor)this.owner;
                final float z = (float)BonusLaunchScene.floorY;
                final float baseDistance = (float)this.baseDistance;
                final float elapsed = (float)this.baseDistance - this.getCurrentPower();
                timerActor.setZ(GLLib.interpolate(1200.0f, z, baseDistance, elapsed));
            }
            else {
                ((TimerActor)this.owner).setZ(((TimerActor)this.owner).getZ() + GLLib.getFrameDuration() * climbSpeed / 1000.0f);
            }
            return;
        }
        ((TimerActor)this.owner).setZ(1200.0f);
        this.bounceSpeed = 0.0f;
        final Wanderer hud = ((TimerActor)this.owner).getHud();
        if (this.launched) {
            hud.markFinished(3);
        }
        ((TimerActor)this.owner).changeState(hud);
    }
    
    /**
     * Acts only when the mover is the current accident. A boss or non-remote owner either enters
     * the phase with intro or switches to it, then resets the mover with the owner's scene; a
     * remote non-boss owner is removed from the mover only when useIntro is set.
     */
    private void triggerAction(final int stageId, final boolean useIntro) {
        final GameStage mover = ((TimerActor)this.owner).getMover();
        if (mover != null && AccidentManager.getInstance().currentAccident == mover) {
            SoundManager.playSound(83, GLLib.getScreenWidth() >> 1);
            if (((TimerActor)this.owner).isBoss || !((TimerActor)this.owner).isRemote) {
                if (useIntro) {
                    mover.enterPhase(stageId, useIntro);
                }
                else {
                    mover.switchPhase(stageId);
                }
                mover.reset(((TimerActor)this.owner).scene);
            }
            else if (((TimerActor)this.owner).isRemote && useIntro) {
                ((TimerActor)this.owner).getMover().removeElement(((TimerActor)this.owner));
            }
        }
    }
    
    @Override
    public final void onMessage(final GroupNode groupNode) {
    }
    
    @Override
    public final void draw() {
        // The main layer is always queued, but the ball only when swingEnabled is set and
        // leftChild is ready.
        RenderLayers.addDrawable(((TimerActor)this.owner).mainLayer, 117);
        if (this.swingEnabled && ((TimerActor)this.owner).leftChild.ready) {
            RenderLayers.addDrawable(this.ballSprite, 107);
        }
    }
    
    /**
     * Every press resets X to 0 and velocityX to 20. Below launchLimit, X jumps by a full 20. From
     * the limit on, X and Z advance one frame of velocity, and EVENT_WON fires only on the first
     * launch.
     */
    @Override
    public final boolean isPressed() {
        ((TimerActor)this.owner).startPulse();
        ((TimerActor)this.owner).leftChild.ready = false;
        // A mover that is not interactive is first resumed through the main menu and put into
        // gameplay.
        final GameStage mover = ((TimerActor)this.owner).getMover();
        if (mover != null && !mover.interactive) {
            MainMenu.getInstance().resume();
            mover.enterGameplay();
        }
        ((TimerActor)this.owner).mainLayer.setRotationX(0.0f);
        this.velocityX = 20.0f;
        // launchCount is not reset in onEnter, so presses add up over the state's life: with a
        // limit of 5, presses 1 to 4 swing and the 5th onward launch.
        ++this.launchCount;
        if (this.launchCount < this.launchLimit) {
            ((TimerActor)this.owner).mainLayer.setRotationX(((TimerActor)this.owner).mainLayer.getRotation().values[0] + this.velocityX);
        }
        else {
            // A velocity of -60 lowers Z by one frame's worth here, and update keeps applying
            // velocityY afterwards.
            this.velocityX = 20.0f;
            this.velocityY = -60.0f;
            ((TimerActor)this.owner).mainLayer.setRotationX(((TimerActor)this.owner).mainLayer.getRotation().values[0] + this.velocityX * GLLib.getFrameDuration() / 1000.0f);
            ((TimerActor)this.owner).setZ(((TimerActor)this.owner).getZ() + this.velocityY * GLLib.getFrameDuration() / 1000.0f);
            if (!this.launched) {
                this.triggerAction(GameStage.EVENT_WON, true);
            }
            this.launched = true;
        }
        // Every press is consumed.
        return true;
    }
    
    @Override
    public final boolean isReleased() {
        return false;
    }
    
    @Override
    public final boolean isHeld() {
        return true;
    }
    
    @Override
    public final void onEnter() {
        // The state starts in the bouncing phase, so update first interpolates Z from the mover's
        // timeout.
        this.bouncing = true;
        ((TimerActor)this.owner).mainLayer.setRotationX(0.0f);
        (this.ballSprite = new ScaledSprite()).setData(SpriteLoader.getSprite(6));
        SpriteLoader.getSprite(6).setCullable(false);
        this.ballSprite.x = (int)((TimerActor)this.owner).getX();
        this.ballSprite.y = (int)((TimerActor)this.owner).getY();
        this.ballSprite.z = (int)this.startY;
        final int animId = MathUtil.randomIntInRange(0, 5);
        this.ballSprite.play(animId, -1);
        ((TimerActor)this.owner).leftChild.setPosition(((TimerActor)this.owner).getX(), ((TimerActor)this.owner).getY(), this.startY);
        ((TimerActor)this.owner).overlay.handler = this;
        final BonusScene mover = ((TimerActor)this.owner).getMover();
        if (mover != null) {
            // baseDistance has to be set before the first update, because the bounce interpolation
            // uses it as its span.
            this.baseDistance = mover.timeout;
            if (((TimerActor)this.owner).isBoss || !((TimerActor)this.owner).isRemote) {
                mover.setState(mover.createDefaultState());
            }
        }
        if (((TimerActor)this.owner).isBoss) {
            this.launchLimit = 5;
        }
        this.lastUpdateTime = System.currentTimeMillis();
        this.swingEnabled = true;
        // The sound plays only if 1000 ms of update time have passed since the last one, or after
        // onExit or class load, both of which set the timer to 1000.
        if (BonusLaunchScene.idleTimer >= 1000) {
            SoundManager.playSound(66, GLLib.getScreenWidth() >> 1);
            BonusLaunchScene.idleTimer = 0;
        }
        CityManager.getInstance().homeCity.addEntity(((TimerActor)this.owner).leftChild);
    }
    
    @Override
    public final void onExit() {
        // Makes sure the next onEnter plays its sound.
        BonusLaunchScene.idleTimer = 1000;
        CityManager.getInstance().homeCity.removeEntity(((TimerActor)this.owner).leftChild);
    }
    
    static {
        // floorY is fixed at class load from the city map height.
        floorY = GameConfig.cityMapHeight;
        BonusLaunchScene.idleTimer = 1000;
    }
}
