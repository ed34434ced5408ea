package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.actor.SkipPriceActor;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.listener.SaveListener;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.screen.AdsPopup;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.RewardScene;

import org.json.JSONObject;

/**
 * State after the timer ends or a skip is paid. The popup offers completion, and onSaveStart
 * returns the actor to IdleState.
 */
public final class EndState extends BaseActionState implements SaveListener {

    private SkipPriceActor owner9;

    public EndState() {
    }

    public EndState(SkipPriceActor scenemodel) {
        super(scenemodel);

        this.owner9 = scenemodel;
    }

    @Override
    public final void onStart() {
        if (!QuestManager.getTutorialMode()) {

            final AdsPopup dialog = AdsPopup.getInstance();

            if (dialog.running && dialog.selectedAd == this.owner9) {

                dialog.resume();
                this.owner9.behaviour.remove(dialog);
                dialog.popupListener = null;

                return;
            }

            dialog.onBack();
            dialog.selectAd(this.owner9);

            dialog.onFrame(this.owner9.getX(), this.owner9.getY(), this.owner9.getBoundsHeight() / 2.0F);
            this.owner9.behaviour.add(dialog);
           
            this.populateMenu(dialog);

            dialog.popupListener = this;
        }
    }

    /**
     * Hides the timer and discount elements that FightState showed, and shows the completion
     * element instead.
     */
    private void populateMenu(final GroupNode panel) {
        panel.getLabel(1).setIndexText(this.owner9.computeMask(27));

        panel.getElement(3).setActive(false);
        panel.getBar(4).setActive(false);
        
        panel.getElement(2).setActive(true);

        panel.getChildAsJ(16).setActive(false);
        panel.getElement(17).setActive(false);
        panel.getChildAsJ(5).setTextIndex(10250);
    }

    @Override
    public final void onMessage(GroupNode sender) {
    }

    @Override
    public final void update(int delta) {
        this.owner9.behaviour.updateAll();
        this.owner9.tickStyle(delta);
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void onEnter() {
        
        // FightState.onExit removes the popup from behaviour, so a popup still open on this actor
        // is rebuilt and re-added here.
        if (AdsPopup.getInstance().running && AdsPopup.getInstance().selectedAd == this.owner9 && !QuestManager.getTutorialMode()) {
            this.populateMenu(AdsPopup.getInstance());
            this.owner9.behaviour.add(AdsPopup.getInstance());
            
            AdsPopup.getInstance().popupListener = this;
        }
        
        {
            ItemGroup g = this.owner9.overlayStyle;

            // Cleared first so entering again does not stack a second shine sprite.
            g.clear();

            Sprite shine = new Sprite(7, 522);
            float[] coords = this.owner9.toScreenCoords(this.owner9.getRenderMode());
            shine.translate((int) coords[0], (int)coords[1], (int)coords[2]);
            

            g.addItem(shine, false, false);
        }
        
        // A zero delta applies the new overlay at once without advancing time.
        this.owner9.tickStyle(0);
        
    }

    @Override
    public final void draw() {
        this.owner9.applyRenderState();
        this.owner9.overlayStyle.renderItems();
    }

    @Override
    public final boolean isReleased() {
        return this.owner9.isReleased();
    }

    @Override
    public final boolean isHeld() {

        if (this.owner9.isPaused()) {
            return false;
        }
        
        // This event is sent on every unpaused isHeld call, not only on taps.
        QuestManager.getInstance().dispatchEvent(104, this.owner9.entityId, 0, 0, 0);

        if (InputManager.isTapped()) {
            onStart();
        }

        return true;
    }

    @Override
    public final void onExit() {
        this.owner9.behaviour.remove(AdsPopup.getInstance());
        
        // Removes the shine added in onEnter.
        this.owner9.overlayStyle.clear();
    }

  
    @Override
    public final void onSaveEnd() {
    }

    @Override
    public final void onSaveStart() {
        AdsPopup.getInstance().resume();
    
        
        QuestManager.getInstance().dispatchEvent(106, 0, 0, 0, 0);
        QuestManager.getInstance().dispatchEvent(113, 6, 0, 0, 0);

        // Ending the skip model before switching to idle means IdleState never sees a running
        // skip.
        this.owner9.skipModel.end();
        this.owner9.changeState(new IdleState(this.owner9));
        
        RewardScene.getInstance().resume();
    }

    @Override
    public final boolean isPressed() {
        return true;
    }

    @Override
    public final void setOwner(GameEntity owner) {
        this.owner9 = (SkipPriceActor) owner;
        super.setOwner(owner);
    }

    @Override
    public final void readState(JSONObject info) {
    }
}
