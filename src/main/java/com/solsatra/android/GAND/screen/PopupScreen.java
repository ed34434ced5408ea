/*
 * A popup screen whose ways out all go through resume: a hit on any button, or a touch released
 * outside both of its frame elements. Its resume clears the current city's rendered flag when the
 * tutorial and god-ray options are both on. It then unlocks the camera and finishes in the base
 * group's resume. Button 6 also puts the quest screen into its expired state and queues it for
 * launch before resume runs.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.PointerInput;

public class PopupScreen extends GroupNode {

    public PopupScreen(int id, short[][] layout) {
        super(id, layout);
    }

    @Override
    public void resume() {
        // The rendered flag is cleared only when both the tutorial option and the god-ray option
        // are on; otherwise the city is left untouched.
        if (GameConfig.tutorialEnabled && DeviceProfile.godRaysEnabled) {
            CityManager.getInstance().currentCity.rendered = false;
        }
        GameWorld.getCamera();
        CameraController.setLocked(false);
        super.resume();
    }

    @Override
    public void onHit(int btn) {
        // -1 means no button was hit, so nothing happens; every other id, including 6, ends in
        // resume.
        if(btn != -1){
            if (btn == 6) {
                Quest premiumQuest = null;
                premiumQuest.startStage.skipToEnd();
                QuestScreen.getInstance().onExpired(null);
                ScreenManager.getInstance().queueLaunch(QuestScreen.getInstance());
                StatsReporter.trackSectionEvent(0, 111827);
            }
            resume();
        }
    }

    @Override
    public final boolean onTouchUp(float offsetX, float offsetY) {
        // A release that the base group did not handle and that lies outside both frame rectangles
        // triggers resume and reports false; every other release reports true.
        if (!super.onTouchUp(offsetX, offsetY) && isPointerOutside()) {
            resume();
            return false;
        }
        return true;
    }

    @Override
    public boolean isPointerOutside() {
        // GeomUtil.tmpInts is a shared scratch array filled as left, top, right, bottom and
        // overwritten for the second element, so each test must read it before the next
        // getRectOnScreen call; edges count as inside.
        getElement(2).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
        if (PointerInput.getPointerX(PointerInput.activePointer) >= GeomUtil.tmpInts[0] && PointerInput.getPointerX(PointerInput.activePointer) <= GeomUtil.tmpInts[2] && PointerInput.getPointerY(PointerInput.activePointer) >= GeomUtil.tmpInts[1] && PointerInput.getPointerY(PointerInput.activePointer) <= GeomUtil.tmpInts[3]) {
            return false;
        }
        getElement(1).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
        if (PointerInput.getPointerX(PointerInput.activePointer) >= GeomUtil.tmpInts[0] && PointerInput.getPointerX(PointerInput.activePointer) <= GeomUtil.tmpInts[2] && PointerInput.getPointerY(PointerInput.activePointer) >= GeomUtil.tmpInts[1] && PointerInput.getPointerY(PointerInput.activePointer) <= GeomUtil.tmpInts[3]) {
            return false;
        }
        return true;
    }
}
