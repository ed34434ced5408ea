/*
 * Draws an overlay on the tile map: it marks the board tiles under one range of skeleton bones as
 * captured and draws a batch of highlight quads at another range of bones. bindState does the
 * one-time setup. It captures the tiles, builds the highlight batch when the flags allow it, and
 * then defers to BoardView. updateEntity queues the drawables each frame, and updateVisibility
 * makes the overlay active only while its node overlaps the city view.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.SplashRenderer;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.anim.Texture;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.gllib.math.Vector3;

import java.util.ArrayList;

public final class TileMapOverlay extends BoardView {
    private SplashRenderer highlightSprite;

    public TileMapOverlay(int id, TileMap tileMap) {
        super(id, tileMap);
    }

    /**
     * Records the quads once into a batch that highlightSprite keeps. Filtering is turned off when
     * animations are enabled. The texture rectangle and its size come from the module at (200, 0)
     * of sprite 8.
     */
    private void buildHighlight() {
        Sprite sprite = SpriteLoader.getSprite(8);
        if (GameConfig.animationsEnabled) {
            sprite.setFiltering(false);
        }
        else {
            sprite.setFiltering(true);
        }

        Texture texture = sprite.getTexture(0, 0);
        int module = sprite.getModuleIdAt(200, 0);
        int minX = sprite.getModuleMinX(module);
        int minY = sprite.getModuleMinY(module);
        int moduleWidth = sprite.getModuleWidth(module);
        int moduleHeight = sprite.getModuleHeight(module);
        Skeleton skeleton = this.mainLayer.node;
        BatchRenderer.beginRecording();
        // one diamond-shaped quad per bone 38..54
        for (int bone = 38; bone <= 54; ++bone) {
            Vector3 offset = skeleton.getBoneOffset(bone);
            int x = ((int) offset.values[0]);
            int y = ((int) offset.values[1]);
            // Each quad's depth is its bone's depth plus 3; the offset is reset to 0 after the
            // loop so later batched draws are not shifted.
            BatchRenderer.setDepthOffset(offset.values[2] + 3f);
            // The texture corners map to points half the module height above and below the bone
            // position and half the module width to its left and right.
            BatchRenderer.drawTexturedQuad(texture, minX, minY, minX + moduleWidth, minY, minX + moduleWidth, minY + moduleHeight, minX, minY + moduleHeight, x, moduleHeight / 2 + y, x - moduleWidth / 2, y, x, y - moduleHeight / 2, x + moduleWidth / 2, y);
        }

        BatchRenderer.setDepthOffset(0f);
        this.highlightSprite = new SplashRenderer();
        this.highlightSprite.logoTexture = BatchRenderer.endRecording();
    }

    @Override
    public final void bindState(TileMap tileMap) {
        ArrayList<BoardTile> capturedTiles = new ArrayList<BoardTile>();
        Skeleton skeleton = this.mainLayer.node;
        // Each of bones 6 to 37 is snapped to a tile by GameWorld.snapToTile, and the result is
        // read from the static tileX and tileY.
        for (int bone = 6; bone <= 37; ++bone) {
            Vector3 offset = skeleton.getBoneOffset(bone);
            GameWorld.snapToTile(offset.values[0], offset.values[1]);
            capturedTiles.add(tileMap.getTile(GameWorld.tileX, GameWorld.tileY));
        }

        for (int i = 0; i < capturedTiles.size(); ++i) {
            capturedTiles.get(i).setCaptured();
        }

        // Equivalent to tutorial disabled or wet surfaces disabled; updateEntity tests the same
        // condition before queuing highlightSprite.
        if (GameConfig.tutorialEnabled && !DeviceProfile.wetSurfacesEnabled || !GameConfig.tutorialEnabled) {
            this.buildHighlight();
        }

        this.bodyNode.forceVisible = true;
        super.bindState(tileMap);
    }

    @Override
    public final void updateEntity() {
        // Drawables are queued while the overlay is visible, and also in offscreen mode even when
        // it is not.
        if ((this.visible) || (RenderLayers.isOffscreenMode())) {
            RenderLayers.addDrawable(this.mainLayer, 3);
            RenderLayers.addDrawable(this.bodyNode, 109);
            if (GameConfig.tutorialEnabled && !DeviceProfile.wetSurfacesEnabled || !GameConfig.tutorialEnabled) {
                RenderLayers.addDrawable(this.highlightSprite, 110);
            }
        }
    }

    @Override
    public final void updateVisibility() {
        this.setActive(GeomUtil.checkCollision(this.mainLayer.node, CityManager.getInstance().cityView));
    }
}
