/*
 * Slides a panel vertically with tweens and tracks the slide in state. onBack places the panel at
 * the screen height and tweens it to the origin. It sets state 1 and adds the panel to
 * InputManager, and the tween's completion changes 1 to 0, which isOpened reports. startTransition
 * tweens back toward the screen height from state 0 or 1, unlocks input and schedules removal from
 * InputManager. It sets state 3, which returns to 2 on completion, or 4, which returns to 2 and
 * then runs the base resume. resume() uses state 4 to delay the base resume until that tween ends,
 * unless state is already 2.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.gllib.GLLib;

public class TransitionScreen extends SoundControlPanel {
    private GroupNode overlay;
    protected ScrollContainer infoPanel;
    protected int state;
    protected LinearLayout dataHandle;

    public TransitionScreen(int i, short aS[][]) {
        super(i, aS);
        this.overlay = null;
        // Starts in state 2, where startTransition is ignored and resume() calls the base resume
        // directly.
        this.state = 2;
        markPaused();
    }

    @Override
    public final void onComplete(Tween tween) {
        // Tween completion moves 1 to 0, 3 to 2 with input unlocked, and 4 to 2 before running the
        // base resume.
        if (this.state == 1) {
            this.state = 0;
        } else if (this.state == 3) {
            unlockInput();
            this.state = 2;
        } else if (this.state == 4) {
            this.state = 2;
            super.resume();
        }
    }

    public void startTransition(boolean flag) {
        // Only states 0 and 1 start a tween, so a panel still sliding in from state 1 can be
        // turned back mid-slide.
        if (this.state == 3 || this.state == 4 || this.state == 2) {
            return;
        }
        // Tweens the current position toward (0, screen height); 400 is passed as the tween's
        // length argument.
        GeomUtil.startTweenPoints(this.position, new Vec2(0.0f, GLLib.getScreenHeight()), 2, 400.0f, 0.0f, this);
        if (flag) {
            this.state = 4;
        } else {
            this.state = 3;
        }
        unlockInput();
        InputManager.scheduleRemoval(this);
    }

    @Override
    public void resume() {
        // In state 3 or 4, startTransition returns without effect and the base resume is not
        // called here. In state 4 it still runs later from onComplete.
        if (this.state != 2) {
            startTransition(true);
        } else {
            super.resume();
        }
        // This check runs right away, not after the tween, whenever resume() is called.
        if (!CityManager.getInstance().currentCity.paused) {
            MainMenu.getInstance().onBack();
        }
    }

    @Override
    public void onBack() {
        this.overlay = null;
        // The panel first jumps to y = screen height so the tween toward (0, 0) slides it up from
        // there.
        setOffsetY(GLLib.getScreenHeight());
        this.state = 2;
        if (this.state != 1 && this.state != 0) {
            GeomUtil.startTweenPoints(this.position, new Vec2(), 0, 400.0f, 0.0f, this);
            this.state = 1;
            InputManager.addListener(this);
        }
        super.onBack();
    }

    @Override
    public final void onStart2() {
        // onStart2 drops both references; code that reads dataHandle or infoPanel must allow for
        // null afterwards.
        this.dataHandle = null;
        this.infoPanel = null;
    }

    @Override
    public final boolean isOverlay() {
        // Reported as an overlay only while paused and in state 0 or 1.
        return isPaused() && (this.state == 0 || this.state == 1);
    }

    public final boolean isOpened() {
        return this.state == 0;
    }
}
