/*
 * Runs the per-frame update, drawing and tap dispatch for the current city's main view, which
 * onEnter binds. update advances the player's skipModel, the pending events, character 1 and the
 * sprite pools, then refreshes tile visibility. Buildings are advanced only while the city view is
 * dirty. draw queues the pending events at layer 116 and the animated sprite pool at layer 1, and
 * draws weather, characters and tiles itself. A touch down is offered to the current city's active
 * widgets in list order, and the first one that accepts it ends the dispatch.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.render.AnimatedSpritePool;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.listener.HitRegion;
import com.solsatra.gllib.PointerInput;

import java.util.ArrayList;

public final class GameWorldScreen extends BaseScene {
    private GameWorld world;

    @Override
    public final void update(int dt) {
        this.world.playerCharacter.skipModel.select(dt);
        ArrayList<Collectable> effects = this.world.pendingEvents;

        // Walks the list from the end, so if an entry removes itself during select, the entries
        // not yet visited keep their indices.
        for (int i = effects.size() - 1; i >= 0; i--) {
            Collectable e = effects.get(i);

            e.select(dt);
        }

        this.world.findCharacterById(1).select(dt);
        SpritePool.updateAll(dt);
        // Buildings are stepped only while the city view is flagged dirty. Otherwise they are not
        // advanced this frame.
        if (CityManager.getInstance().cityView.viewDirty) {
            GameWorld gw = this.world;

            for (int i = gw.buildings.size() - 1; i >= 0; i--) {
                gw.buildings.get(i).select(dt);
            }
        }

        TileManager.updateVisibility();
    }

    @Override
    public final boolean onTouchDown(float screenX, float screenY) {
        ArrayList<HitRegion> widgets = CityManager.getInstance().currentCity.activeWidgets;
        // Refreshes the static tileX/tileY, which are passed to each widget together with pointer
        // 0's screen position.
        GameWorld.findEntityAtScreen();
        int sz = widgets.size();

        for (int i = 0; i < sz; i++) {
            HitRegion w = widgets.get(i);

            if (w.onTap(PointerInput.getPointerX(0), PointerInput.getPointerY(0), GameWorld.tileX, GameWorld.tileY)) {
                // The first widget whose onTap returns true consumes the touch. If none accepts
                // it, the method returns false.
                return true;
            }
        }

        return false;
    }

    @Override
    public final void draw() {
        this.world.weatherFx.draw();
        ArrayList<Collectable> effects = this.world.pendingEvents;
        int sz = effects.size();

        for (int i = 0; i < sz; i++) {
            // Each pending event is queued at render layer 116 instead of being drawn here.
            RenderLayers.addDrawable(effects.get(i), 116);
        }

        GameWorld world = this.world;

        world.findCharacterById(1).updateEntity();
        world.secondaryCharacter.updateEntity();
        world.playerCharacter.skipModel.draw();
        RenderLayers.addDrawable(AnimatedSpritePool.getInstance(), 1);
        TileManager.drawTiles();
    }

    @Override
    public final boolean onTouchMove(float gx, float gy) {
        // camera is the base scene's input state. A move only polls isReleased on it and never
        // consumes the touch.
        if (camera != null) {
            camera.isReleased();
        }

        return false;
    }

    @Override
    public final boolean onTouchUp(float px, float py) {
        // Release clears the state so a later move does not poll a stale one.
        camera = null;
        return false;
    }

    @Override
    public final void onEnter() {
        this.world = CityManager.getInstance().currentCity;
        LayerManager.getInstance().pauseVisible();
        super.onEnter();
    }
}
