/*
 * Drives a Unit that holds contracts: it ticks the unit's style, draws it, and shows a looping
 * pooled sprite above it while the unit is idle with no queued contracts. The sprite belongs to
 * this state from showOverlay until hideOverlay returns it to SpritePool, and both calls may be
 * repeated because each checks overlaySprite first. Leaving the state, pausing, the offline store
 * running or the host becoming hidden all hide the sprite. On a tap, input handling either
 * collects queued contracts or opens the production screen.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.OfflineStoreScreen;
import com.solsatra.android.GAND.screen.ProductionScreen;
import com.solsatra.gllib.anim.AnimationPlayer;

public final class OverlayBehavior extends BaseActionState
{
    private Unit host;
    /**
     * Non-null exactly while a pooled sprite is checked out and shown.
     */
    private ScaledSprite overlaySprite;
    
    public OverlayBehavior() {
    }
    
    public OverlayBehavior(final Unit host) {
        super(host);
        this.host = host;
    }
    
    @Override
    public final void onEnter() {
        // onEnter shows the overlay only when the contracts array is non-empty; update later shows
        // it without this check.
        if (this.host.contractManager.contracts.length != 0) {
            this.showOverlay();
        }
    }
    
    @Override
    public final void onExit() {
        this.hideOverlay();
    }
    
    @Override
    public final void onPause() {
        this.hideOverlay();
    }
    
    private void showOverlay() {
        if (this.overlaySprite == null) {
            this.overlaySprite = SpritePool.obtainG();
            this.overlaySprite.setData(SpriteLoader.getSprite(8));
            // Place the overlay above the host
            final AnimationPlayer player = this.overlaySprite;
            final int x = (int)this.host.getCenterX();
            final int y = (int)this.host.getY();
            // z is the top of the host: its base z plus its bounds height.
            final int z = (int)(this.host.getBoundsHeight() + this.host.getZ());
            player.x = x;
            player.y = y;
            player.z = z;
            // The position is taken only when the sprite is obtained, so a host that moves keeps
            // the old overlay position until the sprite is hidden and shown again.
            this.overlaySprite.play(14, -1);
        }
    }
    
    private void hideOverlay() {
        if (this.overlaySprite != null) {
            // The sprite is returned to the pool and then reset. Clearing the field makes a later
            // showOverlay obtain a fresh sprite.
            SpritePool.releaseG(this.overlaySprite);
            this.overlaySprite.reset();
            this.overlaySprite = null;
        }
    }
    
    @Override
    public final void onUpdate() {
        if (this.host.contractManager.contracts.length != 0) {
            this.showOverlay();
        }
    }
    
    @Override
    public final void update(final int delta) {
        // While the offline store runs or the host is hidden, the style is not ticked and the
        // overlay is hidden.
        if (!OfflineStoreScreen.getInstance().running && this.host.visible) {
            // The overlay shows only when the host is neither busy nor holding queued contracts.
            if (this.host.isBusy()) {
                this.hideOverlay();
            }
            else if (this.host.contractManager.hasQueuedContracts()) {
                this.hideOverlay();
            }
            else {
                this.showOverlay();
            }
            this.host.tickStyle(delta);
            return;
        }
        this.hideOverlay();
    }
    
    @Override
    public final void onMessage(final GroupNode groupNode) {
    }
    
    @Override
    public final void draw() {
        this.host.applyRenderState();
        this.host.overlayStyle.renderItems();
        this.host.drawOverlay();
    }
    
    @Override
    public final boolean isPressed() {
        return this.host.isPressed();
    }
    
    @Override
    public final boolean isReleased() {
        return this.host.isReleased();
    }
    
    @Override
    public final boolean isHeld() {
        if (this.host.isPaused()) {
            return false;
        }
        if (InputManager.isTapped()) {
            // A tap collects queued contracts first. Only when none are queued, the host is not
            // held and tutorial mode is off does it open the production screen, and any tap
            // reports true.
            if (this.host.contractManager.hasQueuedContracts()) {
                this.host.collect();
            }
            else if (!this.host.isHeld() && !QuestManager.getTutorialMode()) {
                ProductionScreen.getInstance().openItem(this.host);
            }
        }
        else if (!((BattleScene)this.host).isHeld()) {
            return false;
        }
        return true;
    }
    
    @Override
    public final void setOwner(final GameEntity gameEntity) {
        super.setOwner(gameEntity);
        // host is replaced so that every later call works on the new owner.
        this.host = (Unit)gameEntity;
    }
}
