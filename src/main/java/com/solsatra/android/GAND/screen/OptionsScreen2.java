/*
 * Options panel: onBack ducks sound and pauses the game, and play and resume undo both. onSuspend
 * embeds the MenuScreen instance as page 1 of scroll child 3, and isPointerOutside tests the
 * previous tap against hitArea.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.state.GameState;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.GLLib;

public final class OptionsScreen2 extends SoundControlPanel {
    /**
     * Initialized from sized view 1 when the field initializers run, after the parent constructor
     * has returned.
     */
    private SizedView hitArea = getSizedView(1);

    public OptionsScreen2(int id, short[][] data) {
        super(id, data);
        markLoading();
        setFrozen();
    }

    public static OptionsScreen2 getInstance() {
        return (OptionsScreen2) ScreenManager.getScreen(48);
    }

    @Override
    public void play(boolean instant) {
        super.play(instant);
        SoundManager.setDucked(false);
        StateManager.getInstance();
        GameState.setPaused(false);
    }

    @Override
    public void resume() {
        SoundManager.playSound(75, GLLib.getScreenWidth() >> 1);
        super.resume();
        StateManager.getInstance();
        GameState.setPaused(false);
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        if ("1".equals(GLLib.application.getProperty("Enable-Cheat"))) {
        }
        return super.onTouchDown(x, y);
    }

    @Override
    public void onBack() {
        super.onBack();
        SoundManager.setDucked(true);
        StateManager.getInstance();
        GameState.setPaused(true);
    }

    @Override
    public void onSuspend() {
        // Rebuilds the scroll page each time. MenuScreen loses focus and is wrapped in a one-child
        // layout, and the spacing is taken from that layout's size only after the child is added,
        // followed by computeBounds.
        lockInput();
        super.onSuspend();
        ScrollContainer container = getScrollChild(3);
        LinearLayout layout = new LinearLayout(1);
        MenuScreen.getInstance().onFocusLost();
        layout.addChild(MenuScreen.getInstance());
        container.setPageContent(1, layout);
        container.setSpacing(layout.getWidth(), layout.getHeight());
        container.computeBounds();
    }

    @Override
    protected String getHelpText() {
        return "options";
    }

    @Override
    public boolean isPointerOutside() {
        // The rectangle spans getX to getX + data[6] and getY to getY + data[7]. With x 100, y 50,
        // data[6] 300 and data[7] 200, a tap at (420, 60) lies right of 400, so the method returns
        // true.
        return !GeomUtil.isInRect(InputManager.getPrevTapX(), InputManager.getPrevTapY(), this.hitArea.getX(), this.hitArea.getY(), this.hitArea.data[6] + this.hitArea.getX(), this.hitArea.data[7] + this.hitArea.getY());
    }
}
