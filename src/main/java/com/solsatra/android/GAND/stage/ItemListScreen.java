/*
 * Runs a stage in which a set of chosen units must each be removed. startPlay puts a marker sprite
 * with a randomly timed progress ring above each unit. onElementRemoved plays a sound and drops
 * the unit, and the stage is won once none remain. The WallFollower widgets in the shared back
 * queue of RenderQueues are stepped in update, drawn in draw, and detached and cleared in reset.
 * prepareElements picks up to maxCount selectable buildings and then shrinks maxCount to the
 * number actually found, so the hint count always matches the real total.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.ChildSprite;
import com.solsatra.android.GAND.render.ProgressRing;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.RenderQueues;
import com.solsatra.android.GAND.render.WallFollower;
import com.solsatra.android.GAND.scene.ParticleScene;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

final public class ItemListScreen extends GameStage {

    public ItemListScreen(int i) {
        super(i);
    }

    @Override
    public final void update(int diff) {
        // Each back-queue widget is stepped with the elapsed time before the base stage updates.
        RenderQueues queues = RenderQueues.getInstance();
        int sSize = queues.backQueue.size();
        for (int i = 0; i < sSize; i++) {
            queues.backQueue.get(i).select(diff);
        }
        super.update(diff);
    }

    @Override
    public final void reset(GameWorld city) {
        // Every extra unit has its overlay cleared and its switch finished. Busy units also run
        // one logic tick and, in interactive mode, have their overlay hidden, the same as in
        // removeExtraElement.
        int count = getExtraElements().size();
        for (int i = 0; i < count; i++) {
            GameEntity unit = getExtraElements().get(i);
            unit.overlayStyle.clear();
            unit.finishSwitch(true, true);
            // This cast requires every extra element to be a Unit.
            final Unit world = (Unit) unit;
            if (world.isBusy()) {
                world.tickLogic();
                if (super.interactive) {
                    world.overlayStyle.setVisible(false);
                }
            }
        }
        RenderQueues queues = RenderQueues.getInstance();
        queues.frontQueue.clear();
        final int sSize = queues.backQueue.size();
        // Attached objects are stopped and unlinked before the queue is cleared, so no widget
        // keeps driving an object after the reset.
        for (int i = 0; i < sSize; i++) {
            WallFollower widget = queues.backQueue.get(i);
            if (widget.attached != null) {
                widget.attached.running = false;
                widget.attached = null;
            }
        }
        queues.backQueue.clear();
        super.reset(city);
    }

    @Override
    protected final boolean isSelectable(Unit city) {
        // A unit is selectable only if its mask 26 equals groupType, it is unlocked and active, it
        // has no controller, and it is not already an extra. The BattleScene cast requires the
        // unit to be one.
        if (city.computeMask(26) == groupType && !city.isLocked() && city.isActive() && !((BattleScene) city).hasController() && !getExtraElements().contains(city)) {
            return true;
        }
        return false;
    }

    @Override
    protected final void initLayout() {
        super.initLayout();
        // The X scale is truncated, so a scale of 3.7 gives a maxCount of 3.
        maxCount = (int) getScaleX();
    }

    @Override
    public final boolean hasElements() {
        return !getExtraElements().isEmpty();
    }

    @Override
    public final void draw() {
        RenderQueues queues = RenderQueues.getInstance();
        int sSize = queues.backQueue.size();
        for (int i = 0; i < sSize; i++) {
            final WallFollower widget = queues.backQueue.get(i);
            if (widget.visible) {
                RenderLayers.addDrawable(widget, 116);
            }
        }
        super.draw();
    }

    @Override
    public final boolean isEnded() {
        return getExtraElements().isEmpty();
    }

    @Override
    public final boolean isPressed() {
        // When the stage is not interactive, a press resolves the current accident. A press is
        // never reported as handled.
        if (!super.interactive) {
            AccidentManager.getInstance().resolveCurrent();
        }
        return false;
    }

    @Override
    public final boolean isReleased() {
        return true;
    }

    @Override
    public final boolean isHeld() {
        return true;
    }

    @Override
    public final boolean startPlay() {
        if (!super.startPlay()) {
            return false;
        }
        // Elements are linked before the markers are built.
        linkElements();
        int itemCount = getExtraElements().size();
        for (int i = 0; i < itemCount; i++) {
            final Unit unit = (Unit) getExtraElements().get(i);
            // The ring counts down over a random length of 2000 to 4000, running counterclockwise
            // from 270.
            int frame = SpriteLoader.getSprite(super.markerSprite).getAnimFrameIndex(super.markerFrame);
            ProgressRing animation = new ProgressRing(frame, unit);
            animation.progressMax = MathUtil.randomIntInRange(2000, 4000);
            animation.clockwise = false;
            animation.startAngle = 270;
            ChildSprite widget = new ChildSprite(super.markerSprite, super.markerFrame, 705);
            widget.scale = 2.0f;
            // The marker sits above the unit. For example, a unit at y 500 and z 0 with a bounds
            // height of 100 gives the marker y 300 and z 250.
            widget.translate(unit.getCenterX(), unit.getY() - 200.0f, unit.getZ() + unit.getBoundsHeight() + 150.0f);
            widget.setAnimation(animation);
            unit.overlayStyle.clear();
            unit.switchState((new ParticleScene(unit, widget)), true);
        }
        // Extras are registered and the hint is shown only after every unit has its marker.
        registerExtras();
        showHint();
        return true;
    }

    @Override
    protected final void prepareElements() {
        final ArrayList<GameEntity> buildings = CityManager.getInstance().currentCity.buildings;
        // The loop stops early when nothing is selectable. If maxCount is 5 but only 3 units
        // qualify, maxCount becomes 3.
        for (int i = 0; i < maxCount; i++) {
            final Unit pickSelectable = pickSelectable(buildings);
            if (pickSelectable == null) {
                break;
            }
            addExtraElement(pickSelectable);
        }
        maxCount = getExtraElements().size();
    }

    @Override
    public final void showHint() {
        // The hint shows removed units out of the total. With maxCount 3 and one unit left, it
        // reads 2 of 3.
        setHintCount(maxCount - getExtraElements().size(), maxCount);
        super.showHint();
    }

    @Override
    public final void removeExtraElement(GameEntity entity) {
        super.removeExtraElement(entity);
        final Unit world = (Unit) entity;
        if (world.isBusy()) {
            world.tickLogic();
            if (super.interactive) {
                world.overlayStyle.setVisible(false);
            }
        }
    }

    @Override
    public final void onElementRemoved(GameEntity entity) {
        // The sound is placed at the horizontal centre of the screen, half the width via the
        // shift.
        int y = GLLib.getScreenWidth() >> 1;
        SoundManager.playSound(83, y);
        InputManager.reset();
        ((Unit) entity).setCooldown(500);
        removeExtraElement(entity);
        unregisterElement(entity);
        entity.finishSwitch(true, true);
        // Once the last unit is removed, the win phase is entered and the stage resets. The early
        // return skips the hint.
        if (getExtraElements().isEmpty()) {
            enterPhase(EVENT_WON, true);
            reset(CityManager.getInstance().currentCity);
            return;
        }
        showHint();
    }
}
