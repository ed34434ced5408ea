/*
 * Keeps numbered layers of radar HUD sprites. Each sprite gets onBack() when its layer is shown or
 * resumed, and resume() when its layer is hidden or paused. One lazily created manager holds the
 * layers map, the layerVisible flags indexed by the same layer numbers, and a per-type cache of
 * prebuilt sprites that getSprite fills on first request. setFrame replaces a layer's contents,
 * and update, run once a frame, retries onBack on sprites of visible layers that are not running.
 * pauseVisible and resumeVisible act on every visible layer without changing layerVisible, so the
 * set of visible layers survives a pause.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.screen.RadarHud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class LayerManager {
    private static LayerManager instance = null;
    /**
     * Indexed by layer number. Every index that is true must have a list in layers, since the
     * loops below fetch that list and iterate over it without a null check.
     */
    public boolean[] layerVisible;
    public Map<Integer, ArrayList<RadarHud>> layers = new HashMap<>();
    /**
     * Holds one sprite per type number. getSprite creates the entry the first time a known type is
     * asked for and returns that same object afterwards.
     */
    private Map<Integer, RadarHud> spriteCache = new HashMap<>();
    /** Set by pauseVisible and cleared by resumeVisible; update shows nothing while it is set. */
    private boolean paused;

    /**
     * Copies the arguments onto the object that RadarHud.instance().setHighlighted(true) returns;
     * getSprite passes a null entity and fixed settings for each type.
     */
    public static RadarHud createSprite(GameEntity entity, int mode, boolean animated, boolean arrow, int dist, int alpha) {
        RadarHud sprite = (RadarHud) RadarHud.instance().setHighlighted(true);
        sprite.target = entity;
        sprite.mode = mode;
        sprite.animating = animated;
        sprite.showArrow = arrow;
        sprite.maxDistance = dist;
        sprite.minAlpha = alpha;
        return sprite;
    }

    public static void releaseSprites() {
        RadarHud.buildPoints();
    }

    public static LayerManager getInstance() {
        if (instance == null) {
            instance = new LayerManager();
        }
        return instance;
    }

    /**
     * index is not used: the cached type-0 sprite is retargeted and its target position set to
     * zero, so every caller gets, and alters, that same object.
     */
    public final RadarHud createSpriteAt(int index, GameEntity target) {
        RadarHud sprite = getSprite(0);
        sprite.targetType = 0;
        sprite.target = target;
        sprite.setTarget(0.0f, 0.0f, 0.0f);
        return sprite;
    }

    /**
     * The layer is hidden first (resume() on its old sprites) and stays hidden, so a later
     * showLayer call is needed. Only sprites[0] is added, and an empty argument list throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void setFrame(int index, RadarHud... sprites) {
        hideLayer(index, false);
        ArrayList<RadarHud> list = this.layers.get(Integer.valueOf(index));
        list.clear();

        for (int i = 0; i <= 0; i++) {
            list.add(sprites[i]);
        }
    }

    public RadarHud getSprite(int type) {
        RadarHud sprite = null;

        // Type 1 and types above 5 build nothing, so the method returns null for them. Example:
        // the first getSprite(5) builds a mode-5 sprite with no arrow and reversed set, and later
        // calls return that cached sprite.
        if (!spriteCache.containsKey(type) || spriteCache.get(type) == null) {
            switch (type) {
                case 0:
                    sprite = createSprite(null, 0, true, true, 5000, 0);
                    break;
                case 2:
                    sprite = createSprite(null, 2, true, true, 0, 0);
                    break;
                case 3:
                    sprite = createSprite(null, 3, true, true, 0, 0);
                    break;
                case 4:
                    sprite = createSprite(null, 4, true, true, 0, 0);
                    break;
                case 5:
                    sprite = createSprite(null, 5, true, false, 0, 0);
                    sprite.reversed = true;
                    break;
                default:
                    break;
            }

            if (sprite != null) {
                spriteCache.put(type, sprite);
            }
        }

        return spriteCache.get(type);
    }

    /**
     * With hideOthers, the sprites of the other visible layers get resume(), but those layers keep
     * layerVisible true, so resumeVisible and update still treat them as visible.
     */
    public final void showLayer(int layerIndex, boolean hideOthers) {
        this.layerVisible[layerIndex] = true;
        ArrayList<RadarHud> activeSprites = this.layers.get(layerIndex);

        for (int i = 0; i < activeSprites.size(); i++) {
            activeSprites.get(i).onBack();
        }

        if (hideOthers) {
            for (int i = 0; i < this.layerVisible.length; i++) {
                if (i != layerIndex && this.layerVisible[i]) {
                    ArrayList<RadarHud> sprites = this.layers.get(i);

                    for (int j = 0; j < sprites.size(); j++) {
                        sprites.get(j).resume();
                    }
                }
            }
        }
    }

    /**
     * Mirror of showLayer: this layer's sprites get resume(), and with showOthers the sprites of
     * every other visible layer get onBack().
     */
    public final void hideLayer(int layerIndex, boolean showOthers) {
        this.layerVisible[layerIndex] = false;
        ArrayList<RadarHud> activeSprites = this.layers.get(layerIndex);

        for (int i = 0; i < activeSprites.size(); i++) {
            activeSprites.get(i).resume();
        }

        if (showOthers) {
            for (int i = 0; i < this.layerVisible.length; i++) {
                if (i != layerIndex && this.layerVisible[i]) {
                    ArrayList<RadarHud> sprites = this.layers.get(i);

                    for (int j = 0; j < sprites.size(); j++) {
                        sprites.get(j).onBack();
                    }
                }
            }
        }
    }

    /**
     * layerVisible is left as it is, so only the layers that were visible before pauseVisible get
     * onBack() again.
     */
    public final void resumeVisible() {
        this.paused = false;
        for (int i = 0; i < this.layerVisible.length; i++) {
            if (this.layerVisible[i]) {
                ArrayList<RadarHud> sprites = this.layers.get(i);

                for (int j = 0; j < sprites.size(); j++) {
                    sprites.get(j).onBack();
                }
            }
        }
    }

    public final void pauseVisible() {
        this.paused = true;
        for (int i = 0; i < this.layerVisible.length; i++) {
            if (this.layerVisible[i]) {
                ArrayList<RadarHud> sprites = this.layers.get(i);

                for (int j = 0; j < sprites.size(); j++) {
                    sprites.get(j).resume();
                }
            }
        }
    }

    /**
     * Once a frame, and when the city leaves edit mode: unless the layers are paused, a sprite of a
     * visible layer that is not running (onBack declined to show it while the HUD was hidden, the
     * store ran or the main menu was closed) gets onBack() again, so it shows once those
     * conditions have passed.
     */
    public static void update() {
        LayerManager manager = getInstance();
        if (manager.paused) {
            return;
        }
        for (int i = 0; i < manager.layerVisible.length; i++) {
            if (manager.layerVisible[i]) {
                ArrayList<RadarHud> sprites = manager.layers.get(i);

                for (int j = 0; j < sprites.size(); j++) {
                    if (!sprites.get(j).running) {
                        sprites.get(j).onBack();
                    }
                }
            }
        }
    }
}
