/*
 * An animation player that picks a random point from one frame of sprite 7 and plays animation 26
 * there. loadPoints collects the origins of modules in frame layerIndex that have flag 0x10 clear
 * and module type 253, picks one and restarts the animation. It also registers itself as the
 * listener, so each animation end picks a new point. tickTimer waits out an initial countdown,
 * then each call moves the animation to the chosen point plus the given offset and advances it.
 * When no module qualifies, the zone goes inactive and neither updates nor draws.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.gllib.anim.AnimationListener;
import com.solsatra.gllib.anim.AnimationPlayer;
import com.solsatra.gllib.anim.Sprite;

public final class TriggerZone extends AnimationPlayer implements AnimationListener {
    private Point2 cursor;
    /**
     * Countdown, in delta units, before the first update.
     */
    private int timer;
    private boolean active;
    private int layerIndex;

    public TriggerZone(final int timer, final int layerIndex) {
        this.cursor = new Point2();
        this.timer = 0;
        this.active = false;
        this.timer = timer;
        this.layerIndex = layerIndex;
    }

    @Override
    public final void onAnimationEnd(final AnimationPlayer animationPlayer, final int event) {
        this.loadPoints();
    }

    public final void tickTimer(final int delta, final int x, final int y) {
        // The subtraction runs only while timer is positive. For example, timer 50 with two deltas
        // of 30 leaves 20 and skips the first call, then reaches -10 and updates on the second and
        // every later call.
        if (this.active && (this.timer <= 0 || (this.timer -= delta) <= 0)) {
            this.setPosition(this.cursor.x + x, this.cursor.y + y);
            this.update(delta);
        }
    }

    @Override
    public final void draw2() {
        if (this.active) {
            super.draw2();
        }
    }

    public final void loadPoints() {
        final Sprite sprite = SpriteLoader.getSprite(7);
        final int layerIndex = this.layerIndex;
        int[] array = null;
        final int moduleCount = sprite.getModuleCount(layerIndex);
        int count = 0;
        // The first pass only counts matching modules so the array can be sized at two ints per
        // point.
        for (int i = 0; i < moduleCount; ++i) {
            final int moduleIdAt = sprite.getModuleIdAt(layerIndex, i);
            if ((sprite.getModuleFlagsAt(layerIndex, i) & 0x10) == 0x0 && sprite.getModuleType(moduleIdAt) == 253) {
                ++count;
            }
        }
        if (count > 0) {
            array = new int[count << 1];
            final int moduleCount2 = sprite.getModuleCount(layerIndex);
            int offset = 0;
            for (int j = 0; j < moduleCount2; ++j) {
                final int moduleIdAt2 = sprite.getModuleIdAt(layerIndex, j);
                if ((sprite.getModuleFlagsAt(layerIndex, j) & 0x10) == 0x0 && sprite.getModuleType(moduleIdAt2) == 253) {
                    // Origins are read at the module's absolute position,
                    // frameModuleStart[layerIndex] + j.
                    array[offset] = sprite.getOriginX(sprite.frameModuleStart[layerIndex] + j);
                    array[offset + 1] = sprite.getOriginY(sprite.frameModuleStart[layerIndex] + j);
                    offset += 2;
                }
            }
        }
        if (array == null) {
            this.active = false;
        } else {
            this.active = true;
            // (length - 1) / 2 equals count - 1; for example, 3 points give length 6 and an upper
            // bound of 2.
            final int randomInt = GeomUtil.randomInt(0, (array.length - 1) / 2);
            this.reset();
            this.setData(sprite);
            this.play(26, 1);
            // Registering itself means the end of this animation calls loadPoints again.
            this.setListener(this);
            this.cursor.set(array[randomInt << 1], array[(randomInt << 1) + 1]);
        }
    }
}
