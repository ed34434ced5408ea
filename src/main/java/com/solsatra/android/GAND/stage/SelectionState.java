/*
 * Holds a sprite and three position vectors, and as a tween listener sets finished to true once a
 * tween it listens to completes.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;
import com.solsatra.android.GAND.core.Vec3;

public final class SelectionState implements TweenListener {
    public ScaledSprite mesh;
    public Vec3 slotA = new Vec3();
    public Vec3 slotB = new Vec3();
    public Vec3 slotC = new Vec3();
    public boolean finished = false;

    @Override
    public final void onComplete(Tween tween) {
        this.finished = true;
    }
}
