/*
 * Modal overlay that hosts one Finishable panel and pauses it while open if it is a BattleScene.
 * onBack opens it: the panel is paused, the overlay subscribes to Resources2 so every resource
 * change refreshes the child-4 button, and quest event 149 is sent. resume undoes each of these
 * and sends event 146. A touch released outside child 0 closes the overlay, and hit 4 finishes the
 * panel before closing.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.ResourceListener;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.callbacks.Finishable;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.gllib.PointerInput;

public final class OverlayScreen extends GroupNode implements ResourceListener {

    private Finishable currentPanel;

    public OverlayScreen(int i, short[][] corners) {
        super(i, corners);
        setEffects(-1, 75);
        markDone();
        markLoading();
    }

    public static OverlayScreen getInstance() {
        return (OverlayScreen) ScreenManager.getScreen(19);
    }

    /**
     * The old BattleScene is unpaused first; the new one is paused only if the overlay is already
     * running, otherwise onBack pauses it later.
     */
    public final void setPanel(Finishable panel) {
        if (currentPanel != null && currentPanel instanceof BattleScene) {
            ((BattleScene) currentPanel).setPaused(false);
        }
        currentPanel = panel;
        if (currentPanel != null && currentPanel instanceof BattleScene && running == true) {
            ((BattleScene) currentPanel).setPaused(true);
        }
    }

    @Override
    public final void onResourceChanged(int resId) {
        updateButtonState();
    }

    @Override
    public final void resume() {
        if (currentPanel != null && currentPanel instanceof BattleScene) {
            ((BattleScene) currentPanel).setPaused(false);
        }
        Resources2.removeListener(this);
        QuestManager.getInstance().dispatchEvent(146, 0, 0, 0, 0);
        super.resume();
    }

    /**
     * Only hit 4 acts, and currentPanel must be non-null because finish() is called on it
     * directly.
     */
    @Override
    public final void onHit(int arg) {
        if (arg != 4) return;
        currentPanel.finish();
        resume();
    }

    @Override
    public final boolean onTouchDown(float x, float y) {
        super.onTouchDown(x, y);
        return true;
    }

    @Override
    public final void onBack() {
        if (currentPanel != null && currentPanel instanceof BattleScene) {
            ((BattleScene) currentPanel).setPaused(true);
        }
        Resources2.addListener(this);
        QuestManager.getInstance().dispatchEvent(149, 0, 0, 0, 0);
        {
            if (QuestManager.getTutorialMode()) {
                // In tutorial mode the hint is anchored to child 4 with arrow side 0, but it
                // starts hidden.
                HintOverlay.getInstance().showFor(this, getChildAsJ(4), null);
                HintOverlay.getInstance().setArrowSide(0);
                HintOverlay.getInstance().visible = false;
            }
        }
        super.onBack();
        lockInput();
    }

    @Override
    public final boolean onTouchMove(float x, float y) {
        super.onTouchMove(x, y);
        return true;
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
        super.onTouchUp(x, y);
        if (this.isPointerOutside()) {
            this.resume();
        }
        return true;
    }

    /**
     * Child 0's screen rectangle is written into the shared GeomUtil.tmpInts buffer as min x, min
     * y, max x, max y, and a pointer past any edge counts as outside. Tutorial mode always reports
     * inside, so taps there never close the overlay.
     */
    @Override
    public final boolean isPointerOutside() {
        getChildAsM(0).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
        if (QuestManager.getTutorialMode()) {
            return false;
        }
        return PointerInput.getPointerX(PointerInput.activePointer) < GeomUtil.tmpInts[0]
                || PointerInput.getPointerX(PointerInput.activePointer) > GeomUtil.tmpInts[2]
                || PointerInput.getPointerY(PointerInput.activePointer) < GeomUtil.tmpInts[1]
                || PointerInput.getPointerY(PointerInput.activePointer) > GeomUtil.tmpInts[3];
    }

    /**
     * Child 4 shows as selected while the panel is unfinished and switches to its alternate image
     * once it is finished; currentPanel must be non-null.
     */
    public final void updateButtonState() {
        boolean done = this.currentPanel.isFinished();
        TextItemSprite item = this.getChildAsJ(4);
        item.setSelected(!done);
        item.setUseAltImage(done);
    }
}
