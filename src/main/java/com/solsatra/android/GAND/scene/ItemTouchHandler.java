/*
 * Routes touch gestures to the current city's active widgets, which are sorted by depth. Each
 * widget gets the first pointer's screen position and the tile found by
 * GameWorld.findEntityAtScreen, and routing stops at the first widget that accepts. Touch down
 * maps to onTap and touch move to onLongPress, while touch up maps to onHover only when
 * InputManager reports a tap.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.callbacks.InputState;
import com.solsatra.android.GAND.listener.HitRegion;
import com.solsatra.gllib.PointerInput;

import java.util.ArrayList;

public final class ItemTouchHandler extends BaseScene
{
    private ArrayList<HitRegion> items;
    
    @Override
    public final boolean onTouchDown(final float n, final float n2) {
        // The widget list is refreshed and re-sorted on each touch down, and move and up reuse it.
        this.items = CityManager.getInstance().currentCity.activeWidgets;
        GameWorld.sortByDepth(this.items);
        GameWorld.findEntityAtScreen();
        final int tileX = GameWorld.tileX;
        final int tileY = GameWorld.tileY;
        final int pointerX = PointerInput.getPointerX(0);
        final int pointerY = PointerInput.getPointerY(0);
        // Depth order decides priority, since the first widget that returns true takes the
        // gesture.
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.items.get(i).onTap(pointerX, pointerY, tileX, tileY)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public final boolean onTouchMove(final float n, final float n2) {
        // Moving calls isReleased on the active camera input; lifting calls isHeld on it and then
        // clears it.
        if (this.camera != null) {
            this.camera.isReleased();
        }
        GameWorld.findEntityAtScreen();
        final int tileX = GameWorld.tileX;
        final int tileY = GameWorld.tileY;
        final int pointerX = PointerInput.getPointerX(0);
        final int pointerY = PointerInput.getPointerY(0);
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.items.get(i).onLongPress(pointerX, pointerY, tileX, tileY)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public final boolean onTouchUp(final float n, final float n2) {
        if (this.camera != null) {
            this.camera.isHeld();
        }
        this.setCamera((InputState)null);
        final GameWorld currentCity = CityManager.getInstance().currentCity;
        if (InputManager.isTapped()) {
            GameWorld.findEntityAtScreen();
            final int tileX = GameWorld.tileX;
            final int tileY = GameWorld.tileY;
            final int pointerX = PointerInput.getPointerX(0);
            final int pointerY = PointerInput.getPointerY(0);
            for (int i = 0; i < this.items.size(); ++i) {
                if (this.items.get(i).onHover(pointerX, pointerY, tileX, tileY)) {
                    // An accepted hover while the camera is tracking sets the terrain dirty.
                    if (GameWorld.getCamera().tracking) {
                        currentCity.getTerrain().dirty = true;
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    public ItemTouchHandler() {
        // The list is loaded at construction, so a move or up before any down still has widgets to
        // scan.
        this.items = CityManager.getInstance().currentCity.activeWidgets;
        GameWorld.sortByDepth(this.items);
    }
}
