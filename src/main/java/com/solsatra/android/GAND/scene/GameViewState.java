/*
 * Drives the city view scene. On entry it renders the city offscreen into the tile map's texture,
 * gathers the tap testers attached to the home city's moving entities, and enables music and
 * input. Each frame, update ticks the home city's moving entities, and draw either runs the
 * inherited draw during a close outward camera transition or queues the cached tile map and
 * updates the current city's entity lists. A tap on a tester, or any recognised tap, calls
 * startDragAt, which starts the camera's outward transition toward the tapped world point. Exiting
 * unregisters input and shows the building overlays again.
 */
package com.solsatra.android.GAND.scene;

import android.opengl.GLES20;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestStep;
import com.solsatra.android.GAND.render.ImageRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.listener.ModelHitTester;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.anim.FrameBuffer;
import com.solsatra.gllib.anim.Texture;
import com.solsatra.gllib.camera.BatchRenderer;

import java.util.ArrayList;

public final class GameViewState extends BaseScene {
    private boolean centered = false;
    /**
     * Cleared and refilled on every onEnter from the attachments of the home city's moving
     * entities, then checked in list order by onTouchUp.
     */
    private ArrayList<ModelHitTester> hitAreas = new ArrayList<>();
    /**
     * Size of the offscreen tile map pass: used for the viewport, the clip rectangle and as
     * divisors of the tile map scale in onEnter.
     */
    public static final int screenWidth = GameConfig.textureWidth;
    public static final int screenHeight = GameConfig.textureHeight;

    /**
     * Sets overlay visibility on every battle scene and special building of the home city to the
     * flag, so true shows the overlays and false hides them; onEnter passes false and onExit
     * passes true.
     */
    private static void setPaused(boolean paused) {
        GameWorld gameWorld = CityManager.getInstance().homeCity;
        ArrayList<BattleScene> factories = gameWorld.getBattleScenes();
        int factoriesSize = factories.size();
        
        for (int i = 0; i < factoriesSize; i++) {
            factories.get(i).overlayStyle.setVisible(paused);
        }
        
        ArrayList<GameEntity> specialBuildings = gameWorld.specialBuildings;
        int specialBuildingsSize = specialBuildings.size();
        
        for (int i = 0; i < specialBuildingsSize; i++) {
            specialBuildings.get(i).overlayStyle.setVisible(paused);
        }
    }

    @Override
    public final void update(int dt) {
        super.update(dt);
        
        CameraController cameraController = CityManager.getInstance().cityView;
        ArrayList<GameEntity> movingEntities = CityManager.getInstance().homeCity.movingEntities;
        int movingEntitiesSize = movingEntities.size();
        
        for (int i = 0; i < movingEntitiesSize; i++) {
            movingEntities.get(i).select(dt);
        }
        
        // While the camera is transitioning out and is still closer than 4000, tile visibility is
        // refreshed and the inherited update runs a second time with a fixed step of 2, in
        // addition to the dt update above.
        if (cameraController.transitionOut && cameraController.distance < 4000.0F) {
            TileManager.updateVisibility();
            super.update(2);
        }
    }

    /**
     * Apart from clearing the pending tap and storing the flag, nothing happens while a camera
     * transition in either direction is running, so a repeated tap can't restart a transition
     * midway.
     */
    public final void startDragAt(final boolean centered) {
        CameraController.tapPending = false;
        this.centered = centered;
        
        final CameraController cameraController = CityManager.getInstance().cityView;
        if (!cameraController.transitionIn && !cameraController.transitionOut) {
            
            int x, y;
            // The centered case takes the screen midpoint, for example 640, 360 on a 1280 by 720
            // screen; otherwise it takes the active pointer position.
            if (this.centered) {
                x = GLLib.getScreenWidth() / 2;
                y = GLLib.getScreenHeight() / 2;
            } else {
                x = PointerInput.getPointerX(PointerInput.activePointer);
                y = PointerInput.getPointerY(PointerInput.activePointer);
            }
            
            // Element 0 and element 1 of the projected point become the end x and y, and
            // they are also the coordinates sampled for the return height.
            final float[] projectPoint = cameraController.screenToWorld(x, y);
            final float returnEndX = projectPoint[0];
            final float returnEndY = projectPoint[1];
            
            final float returnHeight = CityManager.getInstance().cityView.getHeightAt(projectPoint[0], projectPoint[1]);
            cameraController.returnEndX = returnEndX;
            cameraController.returnEndY = returnEndY;
            cameraController.returnHeight = returnHeight;
            
            // Setting transitionOut makes update and draw switch to their transition branches for
            // as long as the camera distance stays under 4000.
            cameraController.transitionOut = true;
            cameraController.transitionIn = false;
            // The start of the return is the camera's current target, so the transition runs from
            // where the camera looks now to the tapped point.
            cameraController.returnStartX = cameraController.getTargetX();
            cameraController.returnStartY = cameraController.getTargetY();
            cameraController.setTargetZ(cameraController.returnHeight);
            
            // The duration is inversely proportional to the current scale and truncated. A scale
            // of 2.0 gives 100, and a scale of 0.5 gives 400. The same value seeds the timer and
            // the scale tween.
            CameraController.returnDuration = (int)(200.0F / cameraController.getScale());
            cameraController.animTimer = CameraController.returnDuration;
            // The scale tweens from its current value to zoomMin.
            cameraController.tweenScale(cameraController.getScale(), CameraController.zoomMin, CameraController.returnDuration, 0);
            
            LayerManager.getInstance().resumeVisible();
            
            // With an accident active, the main menu also receives a back action.
            if (AccidentManager.getInstance().hasAccident()) {
                MainMenu.getInstance().onBack();
            }
        }
    }

    @Override
    public final void draw() {
        final CameraController cameraController = CityManager.getInstance().cityView;
        final GameWorld gameWorld = CityManager.getInstance().currentCity;
        
        // In the non-transition branch, the prerendered tile map is queued on layer 1 and the
        // scaled, highlighted, special and moving entities of the current city are updated in that
        // order.
        if (cameraController.transitionOut && cameraController.distance < 4000.0F) {
            super.draw();
        } else {
            RenderLayers.addDrawable(CityManager.getInstance().tileMapView, 1);
            
            ArrayList<GameEntity> scaledBuildings = gameWorld.scaledBuildings;
            int scaledBuildingsSize = scaledBuildings.size();
            
            for (int i = 0; i < scaledBuildingsSize; i++) {
                scaledBuildings.get(i).updateEntity();
            }
            
            ArrayList<GameEntity> highlightList = gameWorld.getHighlightList(false);
            int highlightListSize = highlightList.size();
            
            for (int i = 0; i < highlightListSize; i++) {
                highlightList.get(i).updateEntity();
            }
            
            ArrayList<GameEntity> specialBuildings = gameWorld.specialBuildings;
            int specialBuildingsSize = specialBuildings.size();
            
            for (int i = 0; i < specialBuildingsSize; i++) {
                specialBuildings.get(i).updateEntity();
            }
            
            ArrayList<GameEntity> movingEntities = gameWorld.movingEntities;
            int movingEntitiesSize = movingEntities.size();
            
            for (int i = 0; i < movingEntitiesSize; i++) {
                movingEntities.get(i).updateEntity();
            }
        }
        
        // Both branches end by queuing all drawables and the weather overlays, so weather appears
        // in either mode.
        queueAll();
        gameWorld.weatherFx.queueOverlays();
    }

    /**
     * Ignores the given x and y and reads pointer 0 and the last found tile instead. The first
     * tester that accepts the tap starts the transition and ends the search; otherwise only a tap
     * recognised by the input manager starts it. The method always returns true.
     */
    @Override
    public final boolean onTouchUp(float x, float y) {
        int tappedX = GameWorld.tileX;
        int tappedY = GameWorld.tileY;
        int pointerX = PointerInput.getPointerX(0);
        int pointerY = PointerInput.getPointerY(0);
        
        for (int i = 0; i < hitAreas.size(); i++) {
            if (hitAreas.get(i).onTap(pointerX, pointerY, tappedX, tappedY)) {
                startDragAt(false);
                return true;
            }
        }
        
        if (InputManager.isTapped()) {
            startDragAt(false);
        }
        
        return true;
    }

    @Override
    public final void onEnter() {
        // Index 0 and 1 of tileBounds are used as the tile map offset, and index 2 and 3 as the
        // rendered size that is divided by the screen size.
        final int[] tileBounds = CityManager.getInstance().currentCity.tileBounds;
        
        RenderLayers.setOffscreenMode(true);
        
        // Unless showFps is set, generateMipmaps on the sprite texture is called with false before
        // the offscreen pass and with true after it.
        if (!GameConfig.showFps) {
            SpriteLoader.getTexture(56).generateMipmaps(false);
        }
        
        ItemGroup.setActive(false);
        // The inherited draw runs before the frame buffer is bound; drawAll later renders the
        // layers into the tile map's frame buffer.
        super.draw();
        
        // Float division keeps the fraction: if tileBounds[2] is 1500 and screenWidth is 1000,
        // scaleX is 1.5 rather than 1.
        final float scaleX = tileBounds[2] / (float)screenWidth;
        final float scaleY = tileBounds[3] / (float)screenHeight;
        final ImageRenderer tileMapView = CityManager.getInstance().tileMapView;
        
        tileMapView.scaled = true;
        tileMapView.scaleX = scaleX;
        tileMapView.scaleY = scaleY;
        
        final Texture image = tileMapView.image;
        final int x = tileBounds[0];
        final int y = tileBounds[1];
        tileMapView.offsetX = x;
        tileMapView.offsetY = y;
        
        // Render the city into the tile map texture
        GLES20.glViewport(0, 0, screenWidth, screenHeight);
        BatchRenderer.setClip(0, 0, screenWidth, screenHeight);
        BatchRenderer.setRenderTarget(image.getFrameBuffer());
        
        RenderLayers.drawAll();
        
        // Clearing first keeps testers from an earlier entry from piling up; each home city moving
        // entity is cast to QuestStep to read its attachments.
        hitAreas.clear();
        ArrayList<ModelHitTester> hitAreas = this.hitAreas;
        GameWorld homeCity = CityManager.getInstance().homeCity;
        ArrayList attachedTesters = new ArrayList<>();
        int movingEntitiesSize = homeCity.movingEntities.size();
        
        for (int i = 0; i < movingEntitiesSize; i++) {
            attachedTesters.addAll(((QuestStep) homeCity.movingEntities.get(i)).attachments);
        }
        
        hitAreas.addAll(attachedTesters);
        
        // Unbinds the tile map's frame buffer and refreshes the viewport once the offscreen pass
        // and tester gathering are done.
        BatchRenderer.setRenderTarget((FrameBuffer)null);
        BatchRenderer.updateViewport();
        
        if (!GameConfig.showFps) {
            SpriteLoader.getTexture(56).generateMipmaps(true);
        }
        
        RenderLayers.setOffscreenMode(false);
        RenderLayers.setOverlayEnabled(true);
        
        SoundManager.setMusicEnabled(true);
        // Input is registered at the front of the listeners only after rendering finishes.
        // centered is then reset, item groups are reactivated, and setPaused(false) hides the
        // building overlays.
        InputManager.addListenerAtFront(this);
        centered = false;
        ItemGroup.setActive(true);
        setPaused(false);
    }

    @Override
    public final void onExit() {
        // Removal from input is scheduled rather than immediate, and the building overlays are
        // shown again.
        InputManager.scheduleRemoval(this);
        setPaused(true);
    }
}
