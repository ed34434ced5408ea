/*
 * Runs the in-game HUD for a GameStage: onBack builds its labels, buttons, progress bar and
 * countdown from the stage, and playSlideIn rebuilds it and tweens it in from the left. When the
 * slide-in tween finishes, onComplete enables the stage pointer and the name label. When the
 * pending timer expires, the scene tweens back out by the same offset, and that tween's completion
 * calls resume. Each frame, update() sends the pointer hit to onHit, which dispatches the HUD
 * buttons. setTimer rewrites the countdown label and plays a tick sound when the whole second
 * changes, using lastSecond as state that resume() resets.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.scene.GameViewState;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.TargetScreen;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;

public final class GameHudScene extends GroupNode implements TimerCallback {
    /**
     * Stage whose phase, timers, texts and flags drive every HUD method, so it has to be set
     * before onBack, setTimer or showWarning run.
     */
    public GameStage model;
    /**
     * onExpired reacts only to this timer and then clears it.
     */
    public Timer pending;
    /**
     * Kept so onComplete can tell which tween finished; each one is cleared once it is handled.
     */
    private Tween slideIn;
    private Tween slideOut;
    /**
     * Whole second last shown by setTimer; -1 means none is recorded yet, so the next call records
     * it without a tick.
     */
    private int lastSecond = -1;
    /**
     * Set by showWarning so that onBack applies the warning again after rebuilding the HUD.
     */
    public boolean warned = false;

    public GameHudScene(int id, short[][] data) {
        super(id, data);
    }

    public static GameHudScene getInstance() {
        return (GameHudScene) ScreenManager.getScreen(0);
    }

    public final void setProgress(float progress) {
        // Child 12 is the progress bar that onBack shows only for scrollable stages.
        getChildAsBar(12).setFillRatio(progress);
    }

    @Override
    public final void onComplete(Tween tween) {
        if (tween == slideOut) {
            resume();
            slideOut = null;
            return;
        }

        if (tween == slideIn) {
            // In phase 0 the stage pointer is left inactive.
            if (model.phase != 0) {
                model.activatePointer();
            }
            slideIn = null;

            getChildAsLabel(6).setActive(true);
        }
    }

    @Override
    public final void onExpired(Timer timer) {
        if (timer == pending) {
            // data[6] of element 1 is the same offset playSlideIn uses, so the HUD leaves to the
            // left by the distance it came in, with a duration value of 400 against 200 for the
            // slide-in.
            short hiddenOffset = getElement(1).data[6];

            slideOut = GeomUtil.startTweenPoints(position, new Vec2(position.x - hiddenOffset, position.y), 0, 400.0f, 0.0f, this);

            pending = null;
        }
    }

    public final void updateButtons(boolean enabled) {
        // Once exit is requested, item 7 keeps its state and only item 8 follows the flag;
        // otherwise item 7 shows when enabled and item 8 when not.
        if (model.exitRequested) {
            getChildAsTextItem(8).setActive(!enabled);
        } else {
            getChildAsTextItem(7).setActive(enabled);
            getChildAsTextItem(8).setActive(!enabled);
        }
    }

    @Override
    public final void onTick(Timer timer) {

    }

    @Override
    public final void resume() {
        // Clearing lastSecond makes the next setTimer record the second silently.
        if (lastSecond != -1) {
            lastSecond = -1;
        }

        if (running) {
            super.resume();

            if (model instanceof TargetScreen) {
                TargetScreen target = (TargetScreen) model;

                target.updateLabels();
            }
        }

        // Item 3 is highlighted again even when the scene was not running, which undoes
        // showWarning and the exit-requested case in onBack.
        getChildAsTextItem(3).setHighlighted(true);
    }

    @Override
    public final void onHit(int id) {
        // update() calls this every frame with getPointerId(0), so -1 is the common case and
        // returns without sound.
        if (id == -1) {
            return;
        }

        CameraController camera = CityManager.getInstance().cityView;

        // Hits are dropped while the city camera transitions in or out, and no click sound plays.
        if (camera.transitionOut || camera.transitionIn) {
            return;
        }

        // Sound 86 plays at the horizontal screen centre for every accepted hit, including ids
        // with no action.
        SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);

        switch (id) {
            case 3:
            case 8:
                // With the overlay enabled, the home view starts a drag and this scene becomes the
                // controller before selectPage(0, 3); otherwise the current accident is resolved.
                if (RenderLayers.isOverlayEnabled()) {
                    GameViewState view = (GameViewState) CityManager.getInstance().homeCity.currentScreen;
                    view.startDragAt(true);

                    ScreenManager.getInstance().controller = this;
                    selectPage(0, 3);
                } else {
                    AccidentManager.getInstance().resolveCurrent();
                }
                break;

            case 7:
                ConfirmExitPanel.obtain().onBack();
                break;

            default:
                break;
        }
    }

    public final void setTimer(int timeMs) {
        // Integer division groups times by whole second: 12500 and 12001 both give 12, so a call
        // at 11900 after one at 12500 plays sound 38 once.
        int currentSecond = timeMs / 1000;

        if (lastSecond == -1) {
            lastSecond = currentSecond;
        }

        if (lastSecond != currentSecond) {
            lastSecond = currentSecond;
            SoundManager.playSound(38, GLLib.getScreenWidth() >> 1);
        }

        getChildAsLabel(2).setText(TextManager.formatTimeString(timeMs));
    }

    @Override
    public final boolean onTouchDown(float x, float y) {
        return super.onTouchDown(x, y);
    }

    /**
     * Builds the HUD from the model. Controls that depend on the timer and progress stay hidden in
     * phase 0. A warning that was already shown is applied again at the end.
     */
    @Override
    public final void onBack() {
        clearState();

        if (!running) {
            setRunningState(true);
            InputManager.replaceListener(UpgradeMenu2.getInstance(), this);
            ScreenManager.replaceScene(MainMenu.getInstance(), this);
        }

        updateButtons(model.interactive);

        TextItemSprite starButton = getChildAsTextItem(3);

        starButton.setPrimaryIndex(model.getHudIcon());
        starButton.setHighlightImageId(model.getHudIcon());

        if (model.phase == 0) {
            getChildAsLabel(4).setActive(false);
            getChildAsLabel(2).setActive(false);
            getChildAsBar(12).setActive(false);
        } else {
            model.showHint();
            // The countdown and the bar are filled only outside phase 0, because phase 0 hides
            // them above.
            setTimer(model.limitTimer.getRemaining());
            if (model.isScrollable()) {
                getChildAsBar(12).setActive(true);
                setProgress(model.getBarProgress());
            } else {
                getChildAsBar(12).setActive(false);
            }
            // The countdown label stays hidden once exit is requested.
            getChildAsLabel(2).setActive(!model.exitRequested);
        }

        getChildAsLabel(6).setIndexText(model.getNameText());
        getChildAsLabel(5).setIndexText(model.getDescriptionText());

        // Labels 10 and 11 stay as they are only for TargetScreen stages, whose labels resume()
        // refreshes.
        if (!(model instanceof TargetScreen)) {
            getChildAsLabel(10).setActive(false);
            getChildAsLabel(11).setActive(false);
        }

        if (model.exitRequested) {
            getChildAsTextItem(3).setHighlighted(false);
        }

        // Runs last so the warning prefixes and hidden buttons are not overwritten by the rebuild
        // above.
        if (warned) {
            showWarning();
        }
    }

    @Override
    public final boolean onTouchUp(float x, float y) {

        boolean b = super.onTouchUp(x, y);

        return b;
    }

    @Override
    public final void update(int dx, int dy, int dz) {
        super.update(dx, dy, dz);
    }

    @Override
    public final void update() {
        onHit(getPointerId(0));
        super.update();
    }

    public final void playSlideIn() {

        // The HUD is built at its resting position, which is saved as the tween target before the
        // scene moves left by the element offset.
        onBack();
        clearState();

        Vec2 target = new Vec2(getX(), getY());
        short offset = getElement(1).data[6];

        setOffsetX(getX() - offset);
        slideIn = GeomUtil.startTweenPoints(position, target, 0, 200.0f, 0.0f, this);
    }

    public final void showWarning() {

        warned = true;

        getChildAsTextItem(3).setHighlighted(false);

        // Label 2 is refreshed first so that the prefix wraps the current remaining time.
        setTimer(model.limitTimer.getRemaining());

        TextLabel timerLabel = getChildAsLabel(2);

        MessageBuilder timerMsg = TextManager.getTextHolder(16729).appendString(timerLabel.getText());
        timerLabel.setItemsAndText(16729, timerMsg.parts, timerMsg.build());


        TextLabel hintLabel = getChildAsLabel(4);

        MessageBuilder hintMsg = TextManager.getTextHolder(16729).appendString(hintLabel.getText());
        hintLabel.setItemsAndText(16729, hintMsg.parts, hintMsg.build());

        // Both buttons are hidden whatever updateButtons last set.
        getChildAsTextItem(7).setActive(false);
        getChildAsTextItem(8).setActive(false);
    }
}
