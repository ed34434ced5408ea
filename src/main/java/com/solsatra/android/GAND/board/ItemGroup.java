/*
 * Keeps an ordered list of sprites attached to a scene entity, moves each one to the entity's bone
 * position every tick, and queues them for drawing on layer 119; an optional highlight sprite
 * follows the same point. Items enter through addItem and leave first-in first-out through
 * pollItem, or all at once through clear. Showing them needs both the per-group visible flag and
 * the static active flag shared by every group. setVisible is the only method that checks scene
 * for null, and the shared instance is built with a null scene.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.android.GAND.listener.ModelHitTester;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.gllib.math.Vector3;

import java.util.ArrayList;

public final class ItemGroup implements Selector {

    public static ItemGroup instance;
    public ArrayList<Sprite> items;
    private boolean visible;
    private GameEntity scene;
    /**
     * Shared by all groups; select and renderItems consult it together with visible.
     */
    private static boolean active;
    private ScaledSprite highlight;
    /**
     * Copied to each item on every select; the highlight tint uses alpha - 50, clamped to 0 to
     * 255.
     */
    public int alpha;

    static {
        instance = new ItemGroup(null);
        active = true;
    }

    public ItemGroup(GameEntity scene) {
        visible = true;
        items = new ArrayList();
        alpha = 255;
        this.scene = scene;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean flag) {
        active = flag;
    }

    public final void renderItems() {
        if (visible && active) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                RenderLayers.addDrawable(items.get(i), 119);
                // The highlight is queued right after the first item, so it is drawn only while at
                // least one item exists.
                if (i == 0 && highlight != null) {
                    RenderLayers.addDrawable(highlight, 119);
                }
            }
        }
    }

    public final void clear() {
        items.clear();
        highlight = null;
        ArrayList<ModelHitTester> atthments = scene.attachments;
        GameWorld sceneRef = scene.scene;
        // Removes every attachment of the entity from the scene, not only those tied to items.
        while (atthments.size() > 0) {
            sceneRef.removeWidgetEverywhere(atthments.remove(0));
        }
    }

    /**
     * Takes the oldest item, detaches from layer 1 the first attachment whose sprite is that item,
     * and drops the highlight once the list is empty; returns null when there are no items.
     */
    public final Sprite pollItem() {
        if (!items.isEmpty()) {
            Sprite returnedItem = items.remove(0);
            GameEntity owner = scene;
            int attachCount = owner.attachments.size();
            for (int i = 0; i < attachCount; ++i) {
                if (owner.attachments.get(i).sprite == returnedItem) {
                    owner.scene.removeWidgetFromLayer(owner.attachments.remove(i), 1);
                    break;
                }
            }
            if (items.isEmpty()) {
                highlight = null;
            }
            return returnedItem;
        }
        return null;
    }

    public final void setAllItemsFlag(boolean flag) {
        // Does nothing while a highlight exists.
        if (highlight == null) {
            int count = items.size();
            for (int i = 0; i < count; ++i) {
                items.get(i).setHighlighted(flag);
            }
        }
    }

    @Override
    public final void select(int timeStep) {
        ArrayList<ModelHitTester> children = scene.attachments;
        // Each tick, attachments get enabled set from visible && active, whereas setVisible sets
        // their separate active field.
        for (int i = 0; i < children.size(); i++) {
            children.get(i).enabled = visible && active;
        }

        if (visible && active) {
            int itemCount = items.size();
            Vector3 screenPos = scene.mainLayer.node.getBoneOffset(scene.getRenderMode());

            for (int j = 0; j < itemCount; j++) {
                Sprite currentItem = items.get(j);
                currentItem.translate(screenPos.values[0], screenPos.values[1], screenPos.values[2]);
                currentItem.alpha = alpha;
                currentItem.select(timeStep);
            }

            if (highlight != null) {
                highlight.x = (int) screenPos.values[0];
                highlight.y = (int) screenPos.values[1];
                highlight.z = (int) screenPos.values[2];
                highlight.tint = GeomUtil.clampInt(alpha - 50, 0, 255);
                float zoomFactor = CityManager.getInstance().cityView.getScale();
                // The scale works out to 3 / (zoom + 1): zoom 2 gives 1, and zoom 0 gives 3.
                highlight.setScale(1f / ((zoomFactor + 1f) / 3f));
                highlight.update(timeStep);
            }
        }
    }

    public final void addItem(Sprite item, boolean isHighlightItem, boolean isImportant) {
        // Only the first highlight request creates the sprite, placed at that item's position;
        // later requests are ignored until pollItem empties the list or clear runs.
        if (isHighlightItem && highlight == null) {
            highlight = new ScaledSprite();
            highlight.setSprite(SpriteLoader.getSprite(8));
            highlight.setAnimation(4, -1);
            highlight.x = (int) item.getPosition().x;
            highlight.y = (int) item.getPosition().y;
            highlight.z = (int) item.getPosition().z;
        }
        scene.addDrawable(item, isImportant);
        items.add(item);
    }

    public final void setVisible(boolean flag) {
        // Attachments are updated only on an actual change, and only when the entity belongs to a
        // scene.
        if (visible != flag) {
            visible = flag;
            if (scene != null && scene.scene != null) {
                ArrayList<ModelHitTester> children = scene.attachments;
                for (int i = 0; i < children.size(); i++) {
                    children.get(i).active = flag;
                }
            }
        }
    }
}
