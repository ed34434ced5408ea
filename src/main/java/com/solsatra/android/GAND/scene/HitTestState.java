/*
 * Routes touch events to the current city's hit regions. Each handler finds the tile under the
 * screen point, takes the four widget lists from flushWidgets, and offers pointer 0's position
 * together with that tile to each region in list order. It stops at the first region that accepts.
 * Touch down maps to onTap, touch move to onLongPress, and touch up, only when a tap is
 * recognised, to onHover.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.listener.HitRegion;
import com.solsatra.gllib.PointerInput;

import java.util.ArrayList;

public final class HitTestState extends BaseScene {
    @Override
    public final boolean onTouchDown(float x, float y) {
        GameWorld gameWorld = CityManager.getInstance().currentCity;
        // Called for its effect on the static tileX and tileY read next, which every region
        // receives.
        GameWorld.findEntityAtScreen();
        int tileX = GameWorld.tileX;
        int tileY = GameWorld.tileY;
        ArrayList<HitRegion>[] flushedWidgets = gameWorld.flushWidgets();

        // Lists are visited from index 0 to 3, so regions in earlier lists take precedence; the
        // array must hold at least four lists.
        for (int iter = 0; iter < 4; iter++) {
            ArrayList<HitRegion> widgetList = flushedWidgets[iter];
            int widgetCount = widgetList.size();
            
            for (int i = 0; i < widgetCount; i++) {
                HitRegion tester = widgetList.get(i);
                if (tester.onTap(PointerInput.getPointerX(0), PointerInput.getPointerY(0), tileX, tileY)) {
                    return true;
                }
            }
        }
        
        // Returns false only when no region in any of the four lists accepts.
        return false;
    }

    @Override
    public final boolean onTouchMove(float x, float y) {
        GameWorld gameWorld = CityManager.getInstance().currentCity;
        GameWorld.findEntityAtScreen();
        int tileX = GameWorld.tileX;
        int tileY = GameWorld.tileY;
        ArrayList<HitRegion>[] flushedWidgets = gameWorld.flushWidgets();

        for (int iter = 0; iter < 4; iter++) {
            ArrayList<HitRegion> widgetList = flushedWidgets[iter];
            int widgetCount = widgetList.size();
            
            for (int i = 0; i < widgetCount; i++) {
                HitRegion tester = widgetList.get(i);
                // The given x and y are ignored here as in the other handlers; pointer 0 supplies
                // the position.
                if (tester.onLongPress(PointerInput.getPointerX(0), PointerInput.getPointerY(0), tileX, tileY)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
        GameWorld gameWorld = CityManager.getInstance().currentCity;
        
        // Without a recognised tap, no lookup or region call happens and the handler returns
        // false.
        if (InputManager.isTapped()) {
            GameWorld.findEntityAtScreen();
            int tileX = GameWorld.tileX;
            int tileY = GameWorld.tileY;
            ArrayList<HitRegion>[] flushedWidgets = gameWorld.flushWidgets();

            for (int iter = 0; iter < 4; iter++) {
                ArrayList<HitRegion> widgetList = flushedWidgets[iter];
                int widgetCount = widgetList.size();
                
                for (int i = 0; i < widgetCount; i++) {
                    HitRegion tester = widgetList.get(i);
                    if (tester.onHover(PointerInput.getPointerX(0), PointerInput.getPointerY(0), tileX, tileY)) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
}
