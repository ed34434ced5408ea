/*
 * Popup that describes a contract to the right of a PanelScreen entry, offset by the entry's width
 * past anchorX and clamped vertically to the screen bottom. It fills in the reward name, duration
 * and current resource amount. When the kind's required-level flag is 0 it lists one CostPanel per
 * drop entry; otherwise it writes a level requirement to label 2 and selects itself. CraftPanel
 * reads this panel's view 1 width to place itself.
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

public final class ReadyPanel extends GroupNode {
    private Contract contract;

    public ReadyPanel(int id, short[][] data) {
        super(id, data);
        setEffects(76, -1);
    }

    public static ReadyPanel getInstance() {
        return (ReadyPanel) ScreenManager.getScreen(17);
    }

    /**
     * hideLocked hides the cost list without clearing or realigning it; the flag-0 branch still
     * appends entries to it.
     */
    public final void showFor(PanelScreen slot, boolean hideLocked, int anchorX) {
        super.onBack();
        this.contract = slot.data;
        setOffsetX(slot.getWidth() + anchorX);
        int contentHeight = ReadyPanel.getInstance().getSizedView(1).data[7];
        int slotY = ProductionScreen.getInstance().getLayout(2).getY() + slot.getY();
        // keep the panel inside the screen's bottom edge
        if (slotY + contentHeight <= GLLib.getScreenHeight()) {
            setOffsetY(slotY);
        } else {
            // Moves up by the overflow. Example: screen height 720, slotY 650 and contentHeight
            // 100 overflow by 30, giving 620.
            setOffsetY(slotY - ((contentHeight + slotY) - GLLib.getScreenHeight()));
        }
        getTextLabel(6).setIndexText(this.contract.getRewardId());
        getTextLabel(4).setText(TextManager.formatDuration(this.contract.durationMs));
        // The amount is the player's current amount of the contract's kind; both the parts and the
        // built string go to label 8.
        MessageBuilder amountText = TextManager.getTextHolder(16800).appendNumber(Resources2.getResourceAmount(this.contract.slot.kind.getValue()), 1);
        ArrayList<TextArg> amountArgs = amountText.parts;
        String amountString = amountText.build();
        getTextLabel(8).setItemsAndText(16800, amountArgs, amountString);
        LayoutContainer costList = getLayout(3);
        if (hideLocked) {
            costList.setActive(false);
        } else {
            costList.setActive(true);
            costList.clearChildren();
            costList.alignMode = 2;
        }
        int kind = this.contract.slot.kind.getValue();
        int flag = DropTable.getRequiredLevelFlag(kind);
        if (flag == 0) {
            getTextLabel(2).setActive(false);
            ArrayList<DropTable> drops = this.contract.slots;
            int count = drops.size();
            for (int i = 0; i < count; i++) {
                DropTable drop = drops.get(i);
                // Each entry is the result of setHighlighted(true) on the shared CostPanel
                // instance, showing the drop's kind and count.
                CostPanel item = (CostPanel) CostPanel.getInstance().setHighlighted(true);
                item.showCostComparison(drop.kind.getValue(), drop.count.getValue());
                costList.addChild(item, 0, 0);
            }
        } else {
            switch (flag) {
                case 1:
                    // Unlike CraftPanel, label 2 is not made active here, so it keeps whatever
                    // visibility it had before.
                    int upgradeIndex = OdsTables.getIntValue(44, 8, kind);
                    MessageBuilder upgradeText = TextManager.getTextHolder(16726).appendNumber(upgradeIndex, 1);
                    ArrayList<TextArg> upgradeArgs = upgradeText.parts;
                    String upgradeString = upgradeText.build();
                    getTextLabel(2).setItemsAndText(16726, upgradeArgs, upgradeString);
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
