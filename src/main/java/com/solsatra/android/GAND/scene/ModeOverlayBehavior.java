/*
 * Idle scene for a StatusPanel, at priority 6, that calls UpgradeScreen's onBack when it starts
 * and on every held check; otherwise it draws as its parent does.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.StatusPanel;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.screen.UpgradeScreen;
import com.solsatra.gllib.camera.Skeleton;

public final class ModeOverlayBehavior extends IdleScene
{
    public ModeOverlayBehavior() {
    }
    
    public ModeOverlayBehavior(final StatusPanel statusPanel) {
        super(statusPanel);
        // game is set here and again in setOwner, so it follows the current owner.
        this.game = statusPanel;
    }
    
    @Override
    public final int getPriority() {
        return 6;
    }
    
    @Override
    public final void onStart() {
        UpgradeScreen.getInstance().onBack();
    }
    
    @Override
    public final void draw() {
        super.draw();
        final Skeleton skeleton = this.game.mainLayer.node;
    }
    
    @Override
    public final boolean isHeld() {
        UpgradeScreen.getInstance().onBack();
        // Every held check reports true once onBack has run.
        return true;
    }
    
    @Override
    public final void setOwner(final GameEntity gameEntity) {
        super.setOwner(gameEntity);
        this.game = (StatusPanel)gameEntity;
    }
}
