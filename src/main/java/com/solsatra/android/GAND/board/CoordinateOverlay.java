/*
 * Shows the board pixel coordinates under a picked screen point as a white label on a black box
 * drawn near that point. selectTarget records the screen point in target and the resolved pixel
 * position in cursor, and draw reads both. These are static Vec2 fields shared by all instances,
 * so before any selectTarget they hold their default values.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.anim.BitmapFont;
import com.solsatra.gllib.camera.BatchRenderer;

import java.util.ArrayList;

public final class CoordinateOverlay implements Drawable {

    private static Vec2 cursor = new Vec2();
    private static Vec2 target = new Vec2();

    public static void selectTarget(int screenX, int screenY) {

        target.x = screenX;
        target.y = screenY;

        // Try the depth layers from the top down until the picked tile lies on that layer.
        ArrayList<Integer> depthOffsets = TileMap.getTileIndices();
        // If no layer matches, the loop ends after index 0, so cursor takes the position computed
        // with the bottom layer's offset.
        for (int i = depthOffsets.size() - 1; i >= 0; i--) {
            int offset = depthOffsets.get(i).intValue();
            BatchRenderer.setDepthOffset(offset);
            GameWorld.setPixelFromScreen(screenX, screenY);
            GameWorld.snapToTile(GameWorld.pixelX, GameWorld.pixelY);
            BoardTile tile = CityManager.getInstance().currentCity.tileMap.getTile(GameWorld.tileX, GameWorld.tileY);
            if (tile != null && tile.coords[5] == offset) {
                break;
            }
        }

        // Reset so later screen-to-pixel conversions are not shifted by the last offset tried.
        BatchRenderer.setDepthOffset(0f);
        cursor.x = GameWorld.pixelX;
        cursor.y = GameWorld.pixelY;
    }

    @Override
    public final void draw() {
        CameraController cam = CityManager.getInstance().cityView;
        BatchRenderer.setCamera(CityManager.getInstance().renderer);
        BatchRenderer.setColor(0, 0, 0, 255);
        // The box width is read from BitmapFont.textWidth right after this call, so the call has
        // to come before the width is taken.
        FontManager.getSecondaryFontSprite().drawChars(cursor.x + "," + cursor.y, null);
        int boxWidth = BitmapFont.textWidth;
        int boxHeight = FontManager.getSecondaryFontSprite().ascent;
        // The box is centred on target.x, and its top sits boxHeight + 15 above target.y.
        BatchRenderer.fillRect(target.x - boxWidth / 2, target.y - boxHeight - 15f, boxWidth, boxHeight);
        BatchRenderer.setColor(255, 255, 255, 255);
        BatchRenderer.drawText(cursor.x + "," + cursor.y, (int) target.x, (int) target.y - 30, 3, 1f, 1f);
        FontManager.getSecondaryFontSprite().setPalette(0);
        // Switches back to the city view camera saved at the start, after drawing with the city
        // renderer.
        BatchRenderer.setCamera(cam);
    }
}
