/*
 * Adapts MoveAction for quest use by passing the given particle emitter straight to the parent
 * constructor.
 */
package com.solsatra.android.GAND.quest;

import com.solsatra.android.GAND.actor.ParticleEmitter;
import com.solsatra.android.GAND.ui.state.MoveAction;

final class QuestMoveAction extends MoveAction {

    public QuestMoveAction(QuestOperation switchOperation, ParticleEmitter npc) {
        super(npc);
    }

    @Override
    public final void onEnter() {

    }

}
