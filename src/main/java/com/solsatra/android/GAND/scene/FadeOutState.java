package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.board.BoardScreen;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.screen.GroupNode;

/**
 * Dismissal state for BoardScreen. On enter it releases the preview and
 * select sprites and, if closeAfter is set, calls drawHighlights on the
 * screen's scene. While active it only draws the selected slot sprite.
 */
public final class FadeOutState extends BaseActionState {
    private BoardScreen boardScreen;
    private boolean closeAfter;

    /**
     * Leaves boardScreen null and closeAfter false; it needs an owner before use.
     */
    public FadeOutState() {}

    public FadeOutState(GameEntity screen, boolean closeAfter) {
        super(screen);
        this.boardScreen = (BoardScreen)screen;
        this.closeAfter = closeAfter;
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void update(int idleBubbleState) {

    }

    @Override
    public final void onMessage(GroupNode b) {
    }

    @Override
    public final void draw() {
        BoardScreen screen = this.boardScreen;
        // A negative selectedSlot draws nothing.
        if (screen.selectedSlot >= 0) {
            RenderLayers.addDrawable(screen.slotSprites[screen.selectedSlot], 1);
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
        BoardScreen screen = this.boardScreen;
        // Both sprites are released on enter. While this state is active only the slot sprite is
        // drawn.
        screen.previewSprite.release();
        screen.selectSprite.release();
        if (this.closeAfter) {
            // Runs only when closeAfter is true. TouchFadeState always passes true.
            this.boardScreen.scene.drawHighlights();
        }
    }

    @Override
    public final void onExit() {
    }
}
