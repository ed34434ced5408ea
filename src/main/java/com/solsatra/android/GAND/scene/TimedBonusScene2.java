/*
 * Builds the timed phase always in paid mode and replaces two of its endings: a finished tween
 * sets level 1 and switches the unit to ResultState, and leaving re-enables the battle scene
 * without the base exit work.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.core.Tween;

public final class TimedBonusScene2 extends TimedScene
{
    public TimedBonusScene2(final Unit unit, final boolean paid) {
        super(unit, true);
    }
    
    @Override
    public final void onComplete(final Tween tween) {
        this.game.setLevel(1);
        this.game.changeState(new ResultState(this.game));
    }
    
    @Override
    public final void onExit() {
        this.game.setLayersFlag(false);
        ((BattleScene)this.game).setEnabled(true);
    }
}
