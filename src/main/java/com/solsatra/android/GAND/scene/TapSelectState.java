/*
 * Handles touches while a building is pending placement. A touch down on the pending building's
 * overlay, main component or body sprite stores the touch as the world's camera point, locks the
 * camera and switches to a BuildScreen; any other touch down unlocks the camera. A touch up moves
 * the selection to the last input point when a tap is recognised, and always unlocks the camera.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.PointerInput;

public final class TapSelectState extends BaseScene {
    @Override
    public final boolean onTouchDown(float x, float y) {
        int lastX = InputManager.getLastX();
        int lastY = InputManager.getLastY();
        CityManager.getInstance();
        GameWorld.findEntityAtScreen();
        GameWorld gameWorld = CityManager.getInstance().currentCity;
        GameWorld.getCamera();
        Unit selectedEntity = gameWorld.pendingBuilding;
        
        // The three parts are tried in order and || stops at the first hit; the overlay and main
        // component receive the input manager's last point, while the body sprite receives pointer
        // 0's position.
        if (selectedEntity != null && (selectedEntity.overlay != null && 
                selectedEntity.overlay.onTap(lastX, lastY, GameWorld.tileX, GameWorld.tileY) || 
                (selectedEntity.getMainComponent() != null && 
                 selectedEntity.getMainComponent().onTap(lastX, lastY, GameWorld.tileX, GameWorld.tileY)) || 
                (selectedEntity.bodySprite != null && 
                 selectedEntity.bodySprite.onTap(PointerInput.getPointerX(0), PointerInput.getPointerY(0), GameWorld.tileX, GameWorld.tileY)))) {
            gameWorld.cameraX = lastX;
            gameWorld.cameraY = lastY;
            CameraController.setLocked(true);
            gameWorld.setScreen(new BuildScreen());
        } else {
            CameraController.setLocked(false);
        }
        
        return true;
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
        if (InputManager.isTapped()) {
            CityManager.getInstance().currentCity.moveSelectedTo(InputManager.getLastX(), InputManager.getLastY());
        }
        
        CityManager.getInstance();
        // Unlocking on every touch up ends the lock set by a successful touch down.
        CameraController.setLocked(false);
        return true;
    }
}
