/*
 * Popup that describes a contract beside a chosen PanelScreen entry. showFor places it left of the
 * anchor using the width of ReadyPanel's view 1, clamps it to the screen bottom, then fills in the
 * reward name, duration and current resource amount. When the kind's required-level flag is 0, it
 * lists one CostPanel per drop entry. Otherwise it may show a level requirement on label 7, and it
 * selects itself.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.board.Contract;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public final class CraftPanel extends GroupNode {
    private Contract contract;

    public CraftPanel(int id, short[][] data) {
        super(id, data);
        setEffects(76, -1);
    }

    public static CraftPanel getInstance() {
        return (CraftPanel) ScreenManager.getScreen(16);
    }

    /**
     * hideLocked hides the item list without clearing it; the flag-0 branch still adds entries to
     * it.
     */
    public final void showFor(PanelScreen slot, boolean hideLocked, int anchorX) {
        super.onBack();
        this.contract = slot.data;
        // Subtracts the width entry data[6] of ReadyPanel's view 1, so the offset lies that width
        // to the left of anchorX.
        setOffsetX(anchorX - ReadyPanel.getInstance().getSizedView(1).data[6]);
        int contentHeight = CraftPanel.getInstance().getSizedView(8).data[7];
        int slotY = ProductionScreen.getInstance().getLayout(2).getY() + slot.getY();
        // keep the panel inside the screen's bottom edge
        if (slotY + contentHeight <= GLLib.getScreenHeight()) {
            setOffsetY(slotY);
        } else {
            // Moves up by the overflow. Example: screen height 720, slotY 600 and contentHeight
            // 200 overflow by 80, giving 520.
            setOffsetY(slotY - ((contentHeight + slotY) - GLLib.getScreenHeight()));
        }
        getTextLabel(1).setIndexText(this.contract.getRewardId());
        getTextLabel(4).setText(TextManager.formatDuration(this.contract.durationMs));
        // The amount is the player's current amount of the contract's kind; both the parts and the
        // built string go to label 5.
        MessageBuilder amountText = TextManager.getTextHolder(16800).appendNumber(Resources2.getResourceAmount(this.contract.slot.kind.getValue()), 1);
        ArrayList<TextArg> amountArgs = amountText.parts;
        String amountString = amountText.build();
        getTextLabel(5).setItemsAndText(16800, amountArgs, amountString);
        LayoutContainer itemList = getLayout(6);
        if (hideLocked) {
            itemList.setActive(false);
        } else {
            itemList.setActive(true);
            itemList.clearChildren();
            itemList.alignMode = 2;
        }
        int kind = this.contract.slot.kind.getValue();
        int flag = DropTable.getRequiredLevelFlag(kind);
        if (flag == 0) {
            getTextLabel(7).setActive(false);
            ArrayList<DropTable> drops = this.contract.slots;
            int count = drops.size();
            for (int i = 0; i < count; i++) {
                DropTable drop = drops.get(i);
                // Each entry is the result of setHighlighted(true) on the shared CostPanel
                // instance, filled with the drop's kind and count.
                CostPanel item = (CostPanel) CostPanel.getInstance().setHighlighted(true);
                item.showCostComparison(drop.kind.getValue(), drop.count.getValue());
                itemList.addChild(item, 0, 0);
            }
        } else {
            switch (flag) {
                case 1:
                    // The value from table 44, column 8 for this kind is formatted into text 16726
                    // and shown on label 7; other non-zero flags leave label 7 as it was.
                    int upgradeIndex = OdsTables.getIntValue(44, 8, kind);
                    MessageBuilder upgradeText = TextManager.getTextHolder(16726).appendNumber(upgradeIndex, 1);
                    ArrayList<TextArg> upgradeArgs = upgradeText.parts;
                    String upgradeString = upgradeText.build();
                    getTextLabel(7).setItemsAndText(16726, upgradeArgs, upgradeString);
                    getTextLabel(7).setActive(true);
                    break;
                default:
                    break;
            }
            // Reached for every non-zero flag.
            setSelected(true);
        }
    }

    @Override
    public final void onSuspend() {
    }

    @Override
    public final void onHit(int which) {
    }
}
