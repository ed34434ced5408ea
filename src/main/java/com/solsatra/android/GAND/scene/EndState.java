/*
 * Runs a SkipPriceActor's finished phase, which FightState switches to when the skip timer reaches
 * zero or after a paid skip. A tap toggles the shared AdsPopup singleton for this actor and lays
 * it out for the finished state. While the popup is open it is in the actor's behaviour list and
 * has this state as its popupListener. onSaveStart ends the skip model and returns the actor to
 * IdleState. onEnter adds one overlay sprite and onExit clears it.
 */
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

public final class EndState extends BaseActionState implements SaveListener {

    /**
     * Owner seen as a SkipPriceActor; the constructor and setOwner keep it in step with the base
     * owner.
     */
    private SkipPriceActor skipPriceActor;

    public EndState() {
    }

    public EndState(SkipPriceActor scenemodel) {
        super(scenemodel);

        this.skipPriceActor = scenemodel;
    }

    @Override
    public final void onStart() {
        // In tutorial mode a tap leaves the popup untouched.
        if (!QuestManager.getTutorialMode()) {

            final AdsPopup dialog = AdsPopup.getInstance();

            // A second tap on the same actor closes the popup: it is resumed, detached from the
            // behaviour list and its listener dropped, so taps toggle it.
            if (dialog.running && dialog.selectedAd == this.skipPriceActor) {

                dialog.resume();
                this.skipPriceActor.behaviour.remove(dialog);
                dialog.popupListener = null;

                return;
            }

            // Otherwise the popup is reset and aimed at this actor, placed at its x and y at half
            // its bounds height.
            dialog.onBack();
            dialog.selectAd(this.skipPriceActor);

            dialog.onFrame(this.skipPriceActor.getX(), this.skipPriceActor.getY(), this.skipPriceActor.getBoundsHeight() / 2.0F);
            this.skipPriceActor.behaviour.add(dialog);
           
            this.populateMenu(dialog);

            dialog.popupListener = this;
        }
    }

    /**
     * Sets the finished layout, the reverse of FightState's layout: element 2 shown, element 3 and
     * bar 4 hidden, children 16 and 17 hidden, and child 5 given text index 10250.
     */
    private void populateMenu(final GroupNode panel) {
        panel.getLabel(1).setIndexText(this.skipPriceActor.computeMask(27));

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
        // Unlike FightState, this checks no remaining time and never changes state here.
        this.skipPriceActor.behaviour.updateAll();
        this.skipPriceActor.tickStyle(delta);
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void onEnter() {
        
        // FightState.onExit detaches the popup, so if it was open on this actor during the switch
        // it is laid out again, reattached and re-pointed at this state.
        if (AdsPopup.getInstance().running && AdsPopup.getInstance().selectedAd == this.skipPriceActor && !QuestManager.getTutorialMode()) {
            this.populateMenu(AdsPopup.getInstance());
            this.skipPriceActor.behaviour.add(AdsPopup.getInstance());
            
            AdsPopup.getInstance().popupListener = this;
        }
        
        {
            ItemGroup g = this.skipPriceActor.overlayStyle;

            // Clearing first stops repeated entries from stacking sprites.
            g.clear();

            Sprite shine = new Sprite(7, 522);
            float[] coords = this.skipPriceActor.toScreenCoords(this.skipPriceActor.getRenderMode());
            shine.translate((int) coords[0], (int)coords[1], (int)coords[2]);
            

            g.addItem(shine, false, false);
        }
        
        // A zero delta applies the new overlay without advancing time.
        this.skipPriceActor.tickStyle(0);
        
    }

    @Override
    public final void draw() {
        this.skipPriceActor.applyRenderState();
        this.skipPriceActor.overlayStyle.renderItems();
    }

    @Override
    public final boolean isReleased() {
        return this.skipPriceActor.isReleased();
    }

    @Override
    public final boolean isHeld() {

        if (this.skipPriceActor.isPaused()) {
            return false;
        }
        
        // Event 104 with the entity id is sent on every unpaused call, before the tap check.
        QuestManager.getInstance().dispatchEvent(104, this.skipPriceActor.entityId, 0, 0, 0);

        if (InputManager.isTapped()) {
            onStart();
        }

        return true;
    }

    @Override
    public final void onExit() {
        // Detaches the popup without closing it and removes the sprite added in onEnter.
        this.skipPriceActor.behaviour.remove(AdsPopup.getInstance());
        
        this.skipPriceActor.overlayStyle.clear();
    }

  
    @Override
    public final void onSaveEnd() {
    }

    @Override
    public final void onSaveStart() {
        // FightState also calls this straight after a paid skip, so both routes end the same way:
        // popup closed, events 106 and 113 sent, model ended, actor idle, reward scene resumed.
        AdsPopup.getInstance().resume();
    
        
        QuestManager.getInstance().dispatchEvent(106, 0, 0, 0, 0);
        QuestManager.getInstance().dispatchEvent(113, 6, 0, 0, 0);

        this.skipPriceActor.skipModel.end();
        this.skipPriceActor.changeState(new IdleState(this.skipPriceActor));
        
        RewardScene.getInstance().resume();
    }

    @Override
    public final boolean isPressed() {
        return true;
    }

    @Override
    public final void setOwner(GameEntity owner) {
        // The field is set before super, and an owner that is not a SkipPriceActor throws
        // ClassCastException.
        this.skipPriceActor = (SkipPriceActor) owner;
        super.setOwner(owner);
    }

    @Override
    public final void readState(JSONObject info) {
    }
}
