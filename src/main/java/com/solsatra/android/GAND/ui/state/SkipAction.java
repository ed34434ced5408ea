/*
 * State for a PathFollower whose update ticks items and then calls receiveDamage with the elapsed
 * time.
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.actor.PathFollower;

public final class SkipAction extends BaseAction {
    private PathFollower map;

    public SkipAction(PathFollower map) {
        super(map);
        this.map = map;
    }

    @Override
    public final void update(int dt) {
        this.map.tickItems(dt);
        this.map.receiveDamage(dt);
    }
}
