/*
 * Holds one market slot: a mode, a drop, a displayed value and a deadline. buildPanel fills the
 * shared ShopScreen for the current mode and points its item back at this slot. select moves a
 * waiting slot from mode 3 to mode 4 once the deadline has passed, updating the current board
 * level. Mode changes through setMode and expiry in select both call SaveManager.markDirty(60).
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.actor.BoardLevel;
import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.screen.AnimatedSprite;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.ResultScreen;
import com.solsatra.android.GAND.screen.ShopScreen;
import com.solsatra.android.GAND.screen.TextLabel;
import com.solsatra.gllib.secure.SecureInt;

import java.util.ArrayList;

public final class MarketState implements Selector {

    public DropTable dropTable;
    public int mode;
    public SecureInt currentValue = new SecureInt();
    /**
     * Compared with TimerManager.getCurrentTime, so it is in the same units.
     */
    public long deadline;

    /**
     * Negative once the deadline has passed.
     */
    public final long getRemainingTime() {
        return deadline - TimerManager.getCurrentTime();
    }

    public final GroupNode buildPanel() {
        ShopScreen shop = (ShopScreen) ShopScreen.getInstance().setHighlighted(true);
        shop.item = this;

        // Modes outside 0 to 4 leave the screen as setHighlighted returned it.
        switch (mode) {
            case 0:
                shop.getSpriteChild(0).setActive(true);
                shop.getSpriteChild(9).setActive(false);
                shop.getSpriteChild(2).setActive(false);
                break;
            case 1:
                shop.getTextChild(1).setActive(true);
                shop.getTextChild(1).setSelected(true);
                shop.getTextChild(4).setActive(true);
                shop.getLabelChild(5).setActive(true);
                // Message 16515 with the current level's slot value appended; its parts and built
                // text are both passed to text child 4.
                MessageBuilder mb = TextManager.getTextHolder(16515).appendNumber(BoardLevel.current().getSlotValue(), 1);
                ArrayList<TextArg> args = mb.parts;
                String str = mb.build();
                shop.getTextChild(4).setItems(16515, args, str);
                shop.getSpriteChild(9).setActive(false);
                shop.getSpriteChild(2).setSelected(true);
                shop.getSpriteChild(3).setActive(true);
                // A nonzero spareSlotC raises panel 3 by that many units.
                if (GameConfig.spareSlotC != 0) {
                    AnimatedSprite panel = shop.getSpriteChild(3);
                    shop.getSpriteChild(3).setPosition(panel.getX(), panel.getY() - GameConfig.spareSlotC);
                }
                shop.getSpriteChild(3).setAnimId(189);
                break;
            case 2:
                shop.getTextChild(1).setActive(true);
                shop.getSpriteChild(3).setActive(true);
                shop.getLabelChild(6).setActive(true);
                shop.getSpriteChild(9).setActive(false);
                break;
            // Mode 4 shows children 13 and 14 and then falls into mode 3's steps, where label 15
            // is shown only for mode 3; both modes need dropTable to be set.
            case 4:
                shop.getSpriteChild(13).setActive(true);
                shop.getLabelChild(14).setActive(true);
            case 3:
                int dropType = dropTable.kind.getValue();
                shop.getTextChild(1).setActive(true);
                shop.getLabelChild(11).setActive(true);
                shop.getLabelChild(15).setActive(mode == 3);
                AnimatedSprite quantityBg = shop.getSpriteChild(8);
                quantityBg.setActive(true);
                // The drop's column 5 low short sets the image, and column 6 sets the animation.
                quantityBg.setImageId(DropTable.getSlotCount(dropType));
                quantityBg.setAnimId(DropTable.getBaseAmount(dropType));
                TextLabel quantityText = shop.getLabelChild(10);
                quantityText.setActive(true);
                quantityText.setLocalizedText(dropTable.count.getValue());
                // Message 16681 has one character and then currentValue appended before being set
                // on label 11.
                MessageBuilder busyStatus = TextManager.getTextHolder(16681).appendChar('\u2800').appendNumber(currentValue.getValue(), 1);
                ArrayList<TextArg> statusArgs = busyStatus.parts;
                String statusStr = busyStatus.build();
                shop.getLabelChild(11).setItemsAndText(16681, statusArgs, statusStr);
                DropTable.applyTypeLayout(shop.getSpriteChild(7), dropType);
                break;
        }
        return shop;
    }

    @Override
    public final void select(int timeStep) {
        // The comparison is strict, so the slot expires only once the deadline is behind the
        // clock; switching to mode 4 keeps this block from running again.
        if (mode == 3 && getRemainingTime() < 0) {
            mode = 4;
            BoardLevel level = BoardLevel.current();
            // drawHighlight runs only on a level's first expiry, since it is checked before
            // extraTurns is raised.
            if (level.extraTurns == 0) {
                level.drawHighlight();
            }
            level.extraTurns++;
            ResultScreen resultScreen = ResultScreen.getInstance();
            // The reward panel is shown only while the result screen is running.
            if (resultScreen.running) {
                level.showRewardPanel();
            }
            SaveManager.markDirty(60);
        }
    }

    public final void setMode(int mMode) {
        this.mode = mMode;
        SaveManager.markDirty(60);
    }

    public void setCurrentValue(int value) {
        currentValue.setValue(value);
    }
}
