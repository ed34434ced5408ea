/*
 * Binds to a PathMoveScene through the constructor or setOwner, and every callback reads it, so
 * the owner must be set first. update ticks the scene's behaviour, and onMessage removes widgets
 * from it until none are left. isPressed and isReleased always report handled. isHeld reports
 * unhandled only for a paused scene.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.PathMoveScene;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.screen.ContainerWidget;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

/**
 * State of a PathMoveScene. Ticks the scene's behaviour every frame and
 * dismisses itself from the ScreenManager once the behaviour has no
 * entities left.
 *
 * <p>A tap (while the city is not paused) scrolls the city view to the
 * entity and fills the shared ContainerWidget with the entity's entries.
 */
public final class ListMenuState extends BaseActionState {
    private PathMoveScene moveScene;

    /**
     * Leaves moveScene null; setOwner must run before any callback.
     */
    public ListMenuState() {
    }

    public ListMenuState(PathMoveScene actor) {
        super(actor);
        this.moveScene = actor;
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void update(int idleBubbleState) {
        // The elapsed-time argument is not used.
        this.moveScene.behaviour.updateAll();
    }

    @Override
    public final void onMessage(GroupNode event) {
        this.moveScene.behaviour.remove(event);
        // The size is checked after the removal, so the message that removes the last widget is
        // the one that unregisters this state.
        if (this.moveScene.behaviour.widgets.size() == 0) {
            ScreenManager.getInstance().removeListener(this);
        }
    }

    @Override
    public final void draw() {
        this.moveScene.applyRenderState();
    }

    @Override
    public final boolean isPressed() {
        return true;
    }

    @Override
    public final boolean isReleased() {
        // The scene's own result is dropped, and the event always counts as handled.
        this.moveScene.isReleased();
        return true;
    }

    @Override
    public final boolean isHeld() {
        // Stays true when the scene is not paused, even with no tap, so only a paused scene lets
        // the input fall through.
        boolean handled = true;
        if (this.moveScene.isPaused()) {
            handled = false;
        }
        else if (!CityManager.getInstance().currentCity.paused && InputManager.isTapped()) {
            PathMoveScene scene = this.moveScene;
            CityManager.getInstance().cityView.panTo(scene.getCenterX(), scene.getY(), 500, 0, 1);
            ContainerWidget container = ContainerWidget.getInstance();
            // The container's previous focus is dropped before this scene takes it.
            container.onFocusLost();
            container.setFocus(scene);
            container.getLabel(1).setIndexText(scene.computeMask(27));
            // Elements 2, 3, 5 and 7 are hidden. Only labels 1, 4 and 6 get data.
            container.getElement(2).setActive(false);
            container.getElement(3).setActive(false);
            container.getElement(7).setActive(false);
            // Entry 4 reads the mask at 30 plus the scene's level.
            container.getLabel(4).setIndexText(scene.computeMask(GLLib.decodeInt(scene.mode) + 30));
            container.getElement(5).setActive(false);
            // If the value from table 0, column 0x2C, row entityId is 0 or less, element 6 is
            // hidden. Otherwise it shows text 0x40B0 with the value appended.
            float value = OdsTables.getFloatValue(0, 0x2C, scene.entityId);
            if (value > 0f) {
                MessageBuilder message = TextManager.getTextHolder(0x40B0).appendFloat(value);
                // The argument list is read before build(), and both are passed to label 6
                // together with the text id.
                ArrayList<TextArg> parts = message.parts;
                String text = message.build();
                container.getLabel(6).setItemsAndText(0x40B0, parts, text);
            } else {
                container.getElement(6).setActive(false);
            }
        }

        return handled;
    }

    @Override
    public final void onEnter() {
    }

    @Override
    public final void onExit() {
    }

    @Override
    public final void setOwner(GameEntity entity) {
        this.moveScene = ((PathMoveScene)entity);
        super.setOwner(entity);
    }
}
