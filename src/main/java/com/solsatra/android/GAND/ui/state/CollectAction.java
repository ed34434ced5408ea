/*
 * On a hold, points the shared DragPopup at this unit, calls its onBack, fills label 2 with text
 * 16800 carrying the unit's stage, and plays a sound; onExit resumes the popup only while it is
 * running and still aimed at this unit, so a popup taken over by another unit is left alone.
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.actor.BoosterGem;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.screen.DragPopup;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public final class CollectAction extends BaseAction {
    private BoosterGem unit;

    public CollectAction() {
    }

    public CollectAction(BoosterGem unit) {
        super(unit);
        this.unit = unit;
    }

    @Override
    public final int getPriority() {
        return 0;
    }

    @Override
    public final boolean isHeld() {
        // Records this unit as the popup target; onExit checks it before resuming the popup.
        DragPopup.getInstance().target = this.unit;
        DragPopup.getInstance().onBack();
        // The builder is built once, and both its parts and the built template go to the label.
        MessageBuilder message_builder = TextManager.getTextHolder(16800).appendNumber(this.unit.stage, 1);
        ArrayList<TextArg> message_args = message_builder.parts;
        String message_template = message_builder.build();
        DragPopup.getInstance().getLabel(2).setItemsAndText(16800, message_args, message_template);
        // Shifting the width right by one halves it, e.g. 1280 gives 640.
        SoundManager.playSound(24, GLLib.getScreenWidth() >> 1);
        // Always returns true, unlike AttackAction, which can refuse.
        return true;
    }

    @Override
    public final void onExit() {
        // equals is called on this unit, so a null popup target just fails the check.
        if (DragPopup.getInstance().running && this.unit.equals(DragPopup.getInstance().target)) {
            DragPopup.getInstance().resume();
        }
    }

    @Override
    public final void setOwner(GameEntity owner) {
        super.setOwner(owner);
        this.unit = (BoosterGem) owner;
    }
}
