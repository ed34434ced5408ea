/*
 * State for a PathFollower that vibrates once on entry and each update ticks its items, then
 * applies a hit by the elapsed time.
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.actor.PathFollower;

public final class HomeAction extends BaseAction {
    private PathFollower map;

    public HomeAction(PathFollower map) {
        super(map);
        this.map = map;
    }

    @Override
    public final void update(int delta) {
        this.map.tickItems(delta);
        this.map.applyHit(delta);
    }

    @Override
    public final void onEnter() {
        SoundManager.vibrate();
    }
}
