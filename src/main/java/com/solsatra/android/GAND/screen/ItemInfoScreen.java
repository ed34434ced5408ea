/*
 * A detail popup for a quest Panel. setUnit chooses what is shown: a model in sprite view 9 when
 * height or alignment is set, or an icon in animated sprite 4 taken from flags, posX/posY or a
 * type-159 element. It also sets a progress text, a title, and either an action button or a done
 * marker. onHit reapplies setUnit. For buttons 7 and 2 it either starts a drag in the home city
 * view when the overlay is enabled, saving the panel and making this screen ScreenManager's
 * controller, or dispatches quest events and reopens the quest screen. update replays that saved
 * hit on a highlighted copy and then clears the saved panel.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.quest.Panel;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.scene.GameViewState;
import com.solsatra.gllib.PointerInput;

public final class ItemInfoScreen extends GroupNode
{
    /**
     * The panel shown. setUnit must have run before onHit, because onHit passes this field
     * straight back to setUnit.
     */
    Panel unitData;
    /**
     * Holds the panel between a deferred drag start in onHit and its replay in update; update sets
     * it to null afterwards.
     */
    private Panel savedUnitData;
    
    public ItemInfoScreen(final int n, final short[][] array) {
        super(n, array);
    }
    
    private ItemInfoScreen(final ItemInfoScreen itemInfoScreen, final boolean b) {
        super(itemInfoScreen, b);
    }
    
    public static ItemInfoScreen getInstance() {
        return (ItemInfoScreen)ScreenManager.getScreen(68);
    }
    
    public final void setUnit(final Panel unitData) {
        this.unitData = unitData;
        // When height and alignment are not -1, each is used as a unit id for a model lookup. If
        // both are set, the alignment block runs later and overrides the first. The two blocks
        // differ only in their keys: config targetFps here versus a fixed 60.
        if (this.unitData.height != -1) {
            this.getAnimatedSprite(4).setActive(false);
            final SpriteView spriteView = this.getSpriteView(9);
            spriteView.setActive(true);
            final int height = this.unitData.height;
            spriteView.setModel(OdsTables.getLowShort(0, 33, height), -1);
            spriteView.flagA = (OdsTables.getIntValue(0, 16, height) == 1);
            spriteView.setKeys(new float[] { 0.0f, 0.0f, 0.0f, GameConfig.targetFps, GameConfig.targetFps, GameConfig.targetFps });
            spriteView.clearDepth = true;
            // This method only sets flagB and never clears it, so a view reused after an unlocked
            // unit keeps the flag.
            if (Unit.isUnlocked(height)) {
                spriteView.flagB = true;
            }
        }
        // When flags is set, it picks the icon's image and animation through DropTable. The
        // posX/posY block below overrides that with raw ids whenever posX is not -1.
        if (this.unitData.flags != -1) {
            this.getAnimatedSprite(4).setImageId(DropTable.getSlotCount(this.unitData.flags));
            this.getAnimatedSprite(4).setAnimId(DropTable.getBaseAmount(this.unitData.flags));
        }
        if (this.unitData.alignment != -1) {
            this.getAnimatedSprite(4).setActive(false);
            final SpriteView spriteView2 = this.getSpriteView(9);
            spriteView2.setActive(true);
            final int alignment = this.unitData.alignment;
            spriteView2.setModel(OdsTables.getLowShort(0, 33, alignment), -1);
            spriteView2.flagA = (OdsTables.getIntValue(0, 16, alignment) == 1);
            spriteView2.setKeys(new float[] { 0.0f, 0.0f, 0.0f, 60.0f, 60.0f, 60.0f });
            spriteView2.clearDepth = true;
            if (Unit.isUnlocked(alignment)) {
                spriteView2.flagB = true;
            }
        }
        if (this.unitData.posX != -1) {
            this.getAnimatedSprite(4).setImageId(this.unitData.posX);
            this.getAnimatedSprite(4).setAnimId(this.unitData.posY);
        }
        final TextLabel label = this.getTextLabel(6);
        // For element type 118, the progress shows the held amount of the resource named by param
        // 0 against param 1. Other types show the element's own progress and target.
        if (this.unitData.findActiveElement().getTemplateId() == 118) {
            TextManager.formatAndSend(Resources2.getResourceAmount(this.unitData.findActiveElement().getParam(0)), this.unitData.findActiveElement().getParam(1), label);
        }
        else {
            TextManager.formatAndSend(this.unitData.findActiveElement().getProgress(), this.unitData.findActiveElement().getTarget(), label);
        }
        // Type 159 overrides the icon with DropTable data for param 0, after any earlier icon
        // choice.
        if (this.unitData.findActiveElement().getTemplateId() == 159) {
            this.getAnimatedSprite(4).setImageId(DropTable.getSlotCount(this.unitData.findActiveElement().getParam(0)));
            this.getAnimatedSprite(4).setAnimId(DropTable.getBaseAmount(this.unitData.findActiveElement().getParam(0)));
        }
        // Type 125 replaces the formatted progress with the bare target number.
        if (this.unitData.findActiveElement().getTemplateId() == 125) {
            label.setText(this.unitData.findActiveElement().getTarget() + "");
        }
        // A finished panel hides button 7 and the progress label and shows sprite 8. Otherwise
        // button 7 is shown only when the panel has a cityLoader.
        if (this.unitData.isFinished()) {
            this.getButton(7).setActive(false);
            this.getAnimatedSprite(8).setActive(true);
            label.setActive(false);
        }
        else {
            final Widget button = this.getButton(7);
            boolean active = true;
            if (this.unitData.cityLoader == null) {
                active = false;
            }
            button.setActive(active);
            this.getAnimatedSprite(8).setActive(false);
        }
        final TextLabel titleLabel = this.getTextLabel(5);
        // A negative width means there is no title text index, so a placeholder string is shown
        // instead.
        if (this.unitData.width >= 0) {
            titleLabel.setIndexText(this.unitData.width);
            return;
        }
        titleLabel.setText("NO TEXT ID");
    }
    
    @Override
    public final Widget setHighlighted(final boolean b) {
        return new ItemInfoScreen(this, b);
    }
    
    @Override
    public final void onHit(final int n) {
        // setUnit runs first on every hit, so the view is refreshed even for ids other than 7 and
        // 2.
        this.setUnit(this.unitData);
        if (n == 7 || n == 2) {
            // With the overlay enabled, the action is deferred. The home city view starts a drag,
            // the panel is saved, this screen becomes the controller, and pointer id 0 is set to
            // 2, which update passes back to onHit.
            if (RenderLayers.isOverlayEnabled()) {
                ((GameViewState)CityManager.getInstance().homeCity.currentScreen).startDragAt(true);
                this.savedUnitData = this.unitData;
                ScreenManager.getInstance().controller = this;
                this.setPointerId(0, 2);
            }
            else if (this.unitData != null) {
                // Quests 27, 28 and 29 decide which building the camera pans to, but only for
                // quest 26 with title 14354.
                QuestManager.getInstance().dispatchEvent(113, 10, 0, 0, 0);
                final Quest questById = QuestManager.getInstance().getQuestById(27);
                final Quest questById2 = QuestManager.getInstance().getQuestById(28);
                final Quest questById3 = QuestManager.getInstance().getQuestById(29);
                if (this.unitData.getQuest().questId == 26 && (questById.completed || questById2.completed || questById3.completed) && this.unitData.width == 14354) {
                    final Unit building = CityManager.getInstance().currentCity.findBuildingById(42);
                    final Unit building2 = CityManager.getInstance().currentCity.findBuildingById(43);
                    final Unit building3 = CityManager.getInstance().currentCity.findBuildingById(44);
                    // The building starts as 43 if quest 27 is done, otherwise none. It becomes 42
                    // if quest 28 is done and 44 if quest 29 is done. Later checks win, so with 27
                    // and 29 both done the camera goes to 44.
                    Unit unit = building2;
                    if (!questById.completed) {
                        unit = null;
                    }
                    if (questById2.completed) {
                        unit = building;
                    }
                    if (questById3.completed) {
                        unit = building3;
                    }
                    if (unit != null) {
                        CityManager.getInstance().cityView.panTo(unit.getX(), unit.getY(), 500, -1, 0);
                        unit.getCurrentState().isPressed();
                    }
                }
                // Quest 11 sends event 113 with 0 and closes the hint overlay. It reopens the
                // quest screen and then resets the panel only while the quest has objectives left.
                // Any other quest resets first and then reopens, and only when the panel is not
                // finished.
                if (this.unitData.getQuest().questId == 11) {
                    QuestManager.getInstance().dispatchEvent(113, 0, 0, 0, 0);
                    HintOverlay.getInstance().resume();
                    if (!QuestManager.getInstance().getQuestById(this.unitData.getQuest().questId).allObjectivesDone()) {
                        QuestScreen.getInstance().play(true);
                        this.unitData.reset();
                    }
                }
                else if (!this.unitData.isFinished()) {
                    this.unitData.reset();
                    QuestScreen.getInstance().play(true);
                }
            }
        }
    }
    
    @Override
    public final boolean onTouchUp(final float n, final float n2) {
        boolean b = true;
        if (!super.onTouchUp(n, n2)) {
            final int n3 = this.getX() + (int)n;
            final int n4 = this.getY() + (int)n2;
            // GeomUtil.tmpInts is a shared scratch array, filled as left, top, right, bottom
            // around this screen's position offset by the touch values. The tests below treat the
            // edges as inside.
            this.getAnimatedSprite(3).getRectOnScreen(GeomUtil.tmpInts, n3, n4);
            // a release outside the sprite's area is not consumed
            if (PointerInput.getPointerX(PointerInput.activePointer) < GeomUtil.tmpInts[0] || PointerInput.getPointerX(PointerInput.activePointer) > GeomUtil.tmpInts[2] || PointerInput.getPointerY(PointerInput.activePointer) < GeomUtil.tmpInts[1] || PointerInput.getPointerY(PointerInput.activePointer) > GeomUtil.tmpInts[3]) {
                b = false;
            }
        }
        return b;
    }
    
    @Override
    public final void update() {
        // A deferred hit is replayed on a highlighted copy of the shared instance. The copy
        // receives the saved panel and the pointer id stored in onHit, and the saved panel is
        // dropped afterwards.
        final ItemInfoScreen highlighted = (ItemInfoScreen)getInstance().setHighlighted(true);
        highlighted.unitData = this.savedUnitData;
        highlighted.onHit(this.getPointerId(0));
        this.savedUnitData = null;
        super.update();
    }
}
