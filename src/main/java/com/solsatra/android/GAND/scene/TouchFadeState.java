/*
 * onEnter stamps the start time that update and draw measure against, and onExit sets it back to
 * -1. The owner must be set through the constructor or setOwner before any of these run.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.board.BoardScreen;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.core.GameConfig;

/**
 * Fade state for BoardScreen: over 2 seconds the preview sprite fades from
 * alpha 255 and the select sprite from alpha 40 towards 0, then the screen
 * switches to {@link FadeOutState}.
 */
public final class TouchFadeState extends BaseActionState {
    private BoardScreen boardScreen;
    /**
     * -1 means not entered, so update never switches state before onEnter.
     */
    private long touchTime = -1;

    public TouchFadeState() {
    }

    public TouchFadeState(BoardScreen actor) {
        super(actor);
        this.boardScreen = actor;
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void update(int idleBubbleState) {
        // Example: entered at t, the switch happens on the first update after t + 2000 ms.
        // closeAfter is true, so FadeOutState's onEnter calls drawHighlights.
        if ((this.touchTime != -1) && (TimerManager.getCurrentTime() > this.touchTime + 2000)) {
            this.boardScreen.changeState(new FadeOutState(this.boardScreen, true));
        }
        else
        {
            return;
        }
    }

    @Override
    public final void onMessage(GroupNode b) {
    }

    @Override
    public final void draw() {
        if (this.boardScreen.visible || RenderLayers.isOffscreenMode()) {
            this.boardScreen.previewSprite.overlayTarget = null;
            // The preview tint is applied unless the tutorial is enabled and detail textures are
            // also enabled.
            if ((GameConfig.tutorialEnabled && !DeviceProfile.detailTexturesEnabled) || !GameConfig.tutorialEnabled) {
                // Example: 1000 ms after entry the alpha is 255 - 0.5 * 255 = 127.5, cut to 127.
                this.boardScreen.previewSprite.setTint(255, 255, 255, ((int)(255f - ((((float)(TimerManager.getCurrentTime() - this.touchTime))) / 2000f) * 255)));
            }

            RenderLayers.addDrawable(this.boardScreen.previewSprite, 107);
            this.boardScreen.selectSprite.setVerticalOffset(0f, RenderLayers.isOffscreenMode() ? 0f : 500f, 0f);
            // At 1000 ms this gives 40 - 0.5 * 40 = 20.
            this.boardScreen.selectSprite.setTint(255, 255, 255, ((int)(40f - ((((float)(TimerManager.getCurrentTime() - this.touchTime))) / 2000f) * 40f)));
            RenderLayers.addDrawable(this.boardScreen.selectSprite, 113);
        }
    }

    @Override
    public final boolean isPressed() {
        return false;
    }

    @Override
    public final boolean isReleased() {
        return false;
    }

    @Override
    public final boolean isHeld() {
        return false;
    }

    @Override
    public final void onEnter() {
        this.touchTime = TimerManager.getCurrentTime();
    }

    @Override
    public final void onExit() {
        this.touchTime = -1;
    }

    @Override
    public final void setOwner(GameEntity screen) {
        super.setOwner(screen);
        this.boardScreen = (BoardScreen)screen;
    }
}
