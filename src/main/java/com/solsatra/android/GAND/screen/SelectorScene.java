/*
 * Lets the player pick one of three city buildings, found by ids 42, 43 and 44, using three
 * sprites that swap between fixed slots. Next, previous and taps on hit areas change selectedIndex
 * and call animateFade, which tweens a black overlay to opaque. The tween's onComplete starts the
 * fade back and calls refreshSelection, which rearranges the sprites, title, building highlight
 * and camera pan while the screen is dark. Touches are ignored while fadeValue[0] is not -1.
 * onBack locks the camera and applies the selection, resume unlocks it, and confirm finishes the
 * chosen building's ResultScreen state before resuming.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.scene.ResultScreen;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.camera.BatchRenderer;

/**
 * SelectorScene — chooses one of three buildings (ids 42, 43, 44).
 *
 * <p>The three sprites rotate between the left, right and center slots as the
 * selection changes, the camera pans to the selected building, and a confirm
 * tap finishes the building's current state.
 */
public final class SelectorScene extends GroupNode {

    // =========================================================================
    // Fields
    // =========================================================================

    /** Index of currently selected building (0..2). */
    private int selectedIndex;

    /** The currently selected building. */
    private Unit selectedItem;

    /**
     * Alpha of the full-screen black overlay (0..255); -1 when no transition runs.
     */
    private float[] fadeValue = { -1f };

    /** Initial positions of child sprites 0, 1 and 2. */
    private Point2 leftPosition;
    /**
     * The three slot positions are set only in the constructor; refreshSelection moves sprites
     * between these slots but never changes the slots themselves.
     */
    private Point2 rightPosition;
    private Point2 centerPosition;

    // =========================================================================
    // Constructor
    // =========================================================================

    public SelectorScene(int id, short[][] data) {
        super(id, data);

        // record the editor-placed positions of the 3 sprites
        AnimatedSprite s0 = getChildAsM(0);
        // Sprite 0 starts in the left slot, sprite 1 in the right slot and sprite 2 in the center,
        // so their starting spots become the slots.
        leftPosition = new Point2(s0.getX(), s0.getY());

        AnimatedSprite s1 = getChildAsM(1);
        rightPosition = new Point2(s1.getX(), s1.getY());

        AnimatedSprite s2 = getChildAsM(2);
        centerPosition = new Point2(s2.getX(), s2.getY());
    }

    // =========================================================================
    // Static helpers
    // =========================================================================

    public static SelectorScene getInstance() {
        return (SelectorScene) ScreenManager.getScreen(47);
    }

    // =========================================================================
    // Private helpers
    // =========================================================================

    /**
     * Moves the three sprites to their slots for the current selection,
     * updates the title text and selects the matching building.
     */
    private void refreshSelection() {
        // Reset the previously selected building
        if (selectedItem != null) {
            // Undoes both the setLayersFlag(true) below and the pulsing tint that update writes,
            // so the outgoing building is left unflagged and full white.
            selectedItem.setLayersFlag(false);
            selectedItem.setTint(255, 255, 255);
        }

        // Each case puts sprite selectedIndex in the right slot with animation 127, sprite
        // (selectedIndex+1)%3 in the left slot with 126, and sprite (selectedIndex+2)%3 in the
        // center with 124. For example, index 1 puts sprite 1 right, sprite 2 left and sprite 0
        // center.
        switch (selectedIndex) {

            case 0: {
                AnimatedSprite s0 = getChildAsM(0);
                s0.setAnimId(127);
                s0.setPosition(rightPosition.x, rightPosition.y);

                AnimatedSprite s1 = getChildAsM(1);
                s1.setAnimId(126);
                s1.setPosition(leftPosition.x, leftPosition.y);

                AnimatedSprite s2 = getChildAsM(2);
                s2.setAnimId(124);
                s2.setPosition(centerPosition.x, centerPosition.y);

                getTextLabel(4).setIndexText(12326);
                selectedItem = CityManager.getInstance().currentCity.findBuildingById(42);
                break;
            }

            case 1: {
                AnimatedSprite s1 = getChildAsM(1);
                s1.setAnimId(127);
                s1.setPosition(rightPosition.x, rightPosition.y);

                AnimatedSprite s2 = getChildAsM(2);
                s2.setAnimId(126);
                s2.setPosition(leftPosition.x, leftPosition.y);

                AnimatedSprite s0 = getChildAsM(0);
                s0.setAnimId(124);
                s0.setPosition(centerPosition.x, centerPosition.y);

                getTextLabel(4).setIndexText(12325);
                selectedItem = CityManager.getInstance().currentCity.findBuildingById(43);
                break;
            }

            case 2: {
                AnimatedSprite s2 = getChildAsM(2);
                s2.setAnimId(127);
                s2.setPosition(rightPosition.x, rightPosition.y);

                AnimatedSprite s1 = getChildAsM(1);
                s1.setAnimId(124);
                s1.setPosition(centerPosition.x, centerPosition.y);

                AnimatedSprite s0 = getChildAsM(0);
                s0.setAnimId(126);
                s0.setPosition(leftPosition.x, leftPosition.y);

                getTextLabel(4).setIndexText(12327);
                selectedItem = CityManager.getInstance().currentCity.findBuildingById(44);
                break;
            }

            // An index outside 0..2 leaves the sprites, title and selectedItem as they were.
            default:
                break;
        }

        // selectedItem is null until a case has run, so the first refresh needs selectedIndex in
        // 0..2. The field starts at 0, and onHit keeps it in range with % 3.
        selectedItem.setLayersFlag(true);

       	CameraController gw = GameWorld.getCamera();

        // The camera target is the building's position moved 450 to the left in x.
        gw.setPan(selectedItem.getX() + -450.0f, selectedItem.getY());
    }

    /**
     * Starts the fade to black; onComplete fades back and refreshes the selection.
     */
    private void animateFade() {
        SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);

        // Tweens fadeValue[0] toward 255 with this scene as the listener, so onComplete runs once
        // the overlay reaches full alpha.
        GeomUtil.startTweenArrays(fadeValue, new float[]{255.0f}, 0, 250.0f, 0.0f, this);
    }

    // =========================================================================
    // Tween completion
    // =========================================================================

    @Override
    public final void onComplete(Tween state) {
        // The fade back to -1 has no listener, so no second onComplete follows. refreshSelection
        // runs just after this tween starts, so the swap happens under the dark overlay, and input
        // stays blocked until fadeValue[0] is back at -1.
        GeomUtil.startTweenArrays(fadeValue, new float[]{-1.0f}, 0, 250.0f, 0.0f, null);
        // Now that the screen is black, refresh positions and buildings
        refreshSelection();
    }

    // =========================================================================
    // GroupNode overrides
    // =========================================================================

    @Override
    public final void resume() {
        // The getCamera result is not used; the static setLocked(false) clears the lock that
        // onBack sets.
        GameWorld.getCamera();
        CameraController.setLocked(false);

        QuestManager.getInstance().dispatchEvent(105, 0, 0, 0, 0);
        super.resume();
    }

    // =========================================================================
    // hit — button onClick dispatch
    // =========================================================================

    @Override
    public final void onHit(int id) {
        // Ids 6 and 7 only change the index and start the fade. The sprites and the building
        // change later, in onComplete.
        if (id == 6) {
            // -- next building -----------------------------------------------
            selectedIndex = (selectedIndex + 1) % 3;
            animateFade();
        } else if (id == 7) {
            // -- previous building -------------------------------------------
            selectedIndex = (selectedIndex + 2) % 3;  // +2 mod 3 = -1 mod 3
            animateFade();
        } else if (id == 5) {
            // -- confirm ----------------------------------------------------
            Unit selectedBuilding = null;
            // The confirmed building is looked up again from the index with the same mapping as
            // refreshSelection (0 to 42, 1 to 43, 2 to 44), rather than taken from selectedItem.
            switch (selectedIndex) {
                case 0: selectedBuilding = CityManager.getInstance().currentCity.findBuildingById(42); break;
                case 1: selectedBuilding = CityManager.getInstance().currentCity.findBuildingById(43); break;
                case 2: selectedBuilding = CityManager.getInstance().currentCity.findBuildingById(44); break;
                default: break;
            }

            // A site already paid for from its own menu has left its ResultScreen state: the choice
            // then only counts.
            if (selectedBuilding.getCurrentState() instanceof ResultScreen) {
                ((ResultScreen) selectedBuilding.getCurrentState()).onFinish();
            }

            // Event 114 is sent on every confirm, whether or not a ResultScreen was finished, and
            // resume then unlocks the camera.
            QuestManager.getInstance().dispatchEvent(114, 0, 0, 0, 0);
            resume();
        }
    }

    // =========================================================================
    // Touch events
    // =========================================================================

    @Override
    public final boolean onTouchDown(float x, float y) {
        // Block input during transition
        if (fadeValue[0] == -1f) {
            // Forwarded only when no fade is running. True is returned either way, so the touch is
            // consumed even while blocked.
            super.onTouchDown(x, y);
        }
        return true;
    }

    /**
     * PlayScreen is resumed first if it is running. Then the camera is locked, and
     * refreshSelection re-applies the current index, which also sets selectedItem before update
     * reads it.
     */
    @Override
    public final void onBack() {
        if (PlayScreen.getInstance().running) {
            PlayScreen.getInstance().resume();
        }

        GameWorld.getCamera();
        CameraController.setLocked(true);

        super.onBack();
        refreshSelection();
    }

    @Override
    public final boolean onTouchMove(float x, float y) {
        // Block input during transition
        if (fadeValue[0] == -1f) {
            super.onTouchMove(x, y);
        }
        return true;
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
        if (fadeValue[0] != -1f) {
            return true; // ignore input during transition
        }
        // Forward to GroupNode hit testing first
        if (!super.onTouchUp(x, y)) {
            // Hit area 8 selects building 2
            SizedView rightDoor = getSizedView(8);
            // The pointer comes from PointerInput's active pointer, not from the x and y
            // arguments.
            int px = PointerInput.getPointerX(PointerInput.activePointer);
            int py = PointerInput.getPointerY(PointerInput.activePointer);

            // Each box spans data[6] across and data[7] down from the view's position. For
            // example, x 100 with data[6] 80 covers x 100 to 180.
            int boxX0 = rightDoor.getX();
            int boxY0 = rightDoor.getY();
            int boxX1 = rightDoor.getX() + (rightDoor.data[6]);
            int boxY1 = rightDoor.getY();
            if (GeomUtil.isInRect(px, py, boxX0, boxY0, boxX1, boxY1 + (rightDoor.data[7]))) {
                // A tap on the area of the building already selected starts no fade and plays no
                // sound.
                if (selectedIndex != 2) {
                    selectedIndex = 2;
                    animateFade();
                }
            } else {
                // Hit area 10 selects building 1
                SizedView centerDoor = getSizedView(10);
                // Area 10 is tested only if area 8 missed, and area 9 only if both missed, so
                // where boxes overlap the earlier area wins.
                int px2 = PointerInput.getPointerX(PointerInput.activePointer);
                int py2 = PointerInput.getPointerY(PointerInput.activePointer);

                int cBoxX0 = centerDoor.getX();
                int cBoxY0 = centerDoor.getY();
                int cBoxX1 = centerDoor.getX() + (centerDoor.data[6]);
                int cBoxY1 = centerDoor.getY();

                if (GeomUtil.isInRect(px2, py2, cBoxX0, cBoxY0, cBoxX1, cBoxY1 + (centerDoor.data[7]))) {
                    if (selectedIndex != 1) {
                        selectedIndex = 1;
                        animateFade();
                    }
                } else {
                    // Hit area 9 selects building 0
                    SizedView leftDoor = getSizedView(9);
                    int px3 = PointerInput.getPointerX(PointerInput.activePointer);
                    int py3 = PointerInput.getPointerY(PointerInput.activePointer);

                    int lBoxX0 = leftDoor.getX();
                    int lBoxY0 = leftDoor.getY();
                    int lBoxX1 = leftDoor.getX() + (leftDoor.data[6]);
                    int lBoxY1 = leftDoor.getY();

                    if (GeomUtil.isInRect(px3, py3, lBoxX0, lBoxY0, lBoxX1, lBoxY1 + (leftDoor.data[7]))) {
                        if (selectedIndex != 0) {
                            selectedIndex = 0;
                            animateFade();
                        }
                    }
                }
            }
        }
        // Returns true even when no area matched, so the touch is always consumed.
        return true;
    }

    // =========================================================================
    // update
    // =========================================================================

    @Override
    public final void update(int dt, int ox, int oy) {
        // Pulse the tint of the selected building between 150 and 255.
        int tint = GeomUtil.oscillateInt(1000, 150, 255);

        // selectedItem is used without a null check, so refreshSelection must have set it, as
        // onBack does, before the first update. The tint is rewritten every frame.
        selectedItem.setTint(tint, tint, tint);
    }

    // =========================================================================
    // draw — black overlay on top of everything
    // =========================================================================

    @Override
    public final boolean draw(float dt, float pgt) {
        // The parent's result is returned unchanged; the overlay does not affect it.
        boolean drawn = super.draw(dt, pgt);
        // Draw full-screen quad with alpha = fadeValue[0] (0..255).
        if (fadeValue[0] != -1f) {
            // Drawn after super.draw, so the overlay covers this scene's own children.
            BatchRenderer.setColor(0, 0, 0, (int)fadeValue[0]);
            BatchRenderer.fillRect(0, 0, GLLib.getScreenWidth(), GLLib.getScreenHeight());
        }

        return drawn;
    }
}
