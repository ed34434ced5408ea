/*
 * Runs a selectable actor's selected state. On enter and on each onUpdate(), it rebuilds a marker
 * sprite at one bone of the actor's skeleton. It ticks and redraws the actor only while the actor
 * isn't hidden. On a tap, it closes the shop along one of two paths, chosen by connectivity and
 * sign-in. The actor is set by the one-argument constructor or by setOwner(), so an instance made
 * with the empty constructor needs setOwner() before any other call.
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.actor.SwitchableActor;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.HintOverlay;
import com.solsatra.android.GAND.screen.ShopHud;
import com.solsatra.android.GAND.screen.ShopMenu;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.Vector3;

public final class GameplayState extends BaseActionState {
    private SwitchableActor actor;

    public GameplayState() {
    }

    public GameplayState(SwitchableActor actor) {
        super(actor);
        this.actor = actor;
    }

    /**
     * Clears the overlay before adding one sprite, so repeated calls keep a single marker. The
     * bone index is the actor's render mode, and the sprite sits at the actor's position plus that
     * bone's position. For example, an actor at (10, 20, 0) with a bone at (2, 5, 1) puts the
     * sprite at (12, 25, 1).
     */
    private void drawSelection() {
        actor.overlayStyle.clear();
        com.solsatra.gllib.camera.Skeleton skeleton = actor.mainLayer.node;
        int renderMode = actor.getRenderMode();
        Vector3 position = skeleton.bones[renderMode].getPosition();
        Sprite sprite = new Sprite(7, 507);
        float x = actor.getX() + position.values[0];
        float y = actor.getY() + position.values[1];
        float z = actor.getZ() + position.values[2];
        sprite.translate(x, y, z);
        actor.overlayStyle.addItem(sprite, false, false);
    }

    @Override
    public final void onUpdate() {
        drawSelection();
    }

    @Override
    public final void update(int deltaTime) {
        // Ticking and redrawing happen only while hidden is false.
        if (!actor.hidden) {
            actor.tickStyle(deltaTime);
        }
    }

    @Override
    public final void onMessage(GroupNode group) {
    }

    @Override
    public final void draw() {
        if (!actor.hidden) {
            actor.refreshVisual();
        }
    }

    @Override
    public final boolean isPressed() {
        return false;
    }

    @Override
    public final boolean isReleased() {
        // A release sets the flag on every overlay item but still returns false.
        actor.overlayStyle.setAllItemsFlag(true);
        return false;
    }

    @Override
    public final boolean isHeld() {
        // Any tap counts as handled, even when hidden is true and nothing else happens.
        boolean handled = true;

        if (InputManager.isTapped()) {
            if (!actor.hidden) {

                // When online, the sign-in check picks the path. When offline, the code closes the
                // shop directly.
                if (GLLib.isOnline()) {

                    // The actor counts as signed in if Facebook is connected or logged in. When
                    // isGooglePlayShop() is true, a Google connection or login also counts.
                    if (OnlineManager.isFacebookConnected()
                            || Progression.isFacebookLoggedIn()
                            || (GeomUtil.isGooglePlayShop() &&
                            (OnlineManager.isGoogleConnected() || Progression.isGoogleLoggedIn()))) {
                        // Hides layer 5, resumes the hint overlay only if it is running, then
                        // backs out of the shop HUD.
                        LayerManager.getInstance().hideLayer(5, true);

                        if (HintOverlay.getInstance().running) {
                            HintOverlay.getInstance().resume();
                        }

                        ShopHud.getInstance().onBack();
                    } else {
                        // When not signed in, the shop menu backs out instead, and its overlay is
                        // pointed at the shop HUD.
                        ShopMenu shopMenu = ShopMenu.getInstance();

                        shopMenu.onBack();

                        shopMenu.overlay = ShopHud.getInstance();
                    }
                } else {
                    // Offline runs the same three steps as the signed-in branch.
                    LayerManager.getInstance().hideLayer(5, true);

                    if (HintOverlay.getInstance().running) {
                        HintOverlay.getInstance().resume();
                    }

                    ShopHud.getInstance().onBack();
                }
            }
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public final void onEnter() {
        drawSelection();
    }

    @Override
    public final void onExit() {
        // Removes the marker sprite that onEnter() and onUpdate() added.
        actor.overlayStyle.clear();
    }

    @Override
    public final void setOwner(GameEntity owner) {
        super.setOwner(owner);
        // The cast throws ClassCastException if owner isn't a SwitchableActor.
        this.actor = (SwitchableActor) owner;
    }
}
