/*
 * Places an arrow sprite next to a target and moves it there again on every update. Mode 1 (show,
 * showFor, showAnchored) points at a GUI element's on-screen rectangle plus anchor offsets. Mode 2
 * (showAtPoint, showAtPosition) projects a world point through the city view. When that point
 * leaves the screen, mode 2 hands it to the radar marker on layer 5 and skips drawing the arrow.
 * onBack makes the overlay run and receive input, resume hides it and layer 5, and a touch hides
 * it unless visible is set or tutorial mode is on.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;

public final class HintOverlay extends GroupNode implements TimerCallback {

    public static int mode = 0;
    public float targetX;
    public float targetY;
    public float targetZ;
    private float offsetX;
    private float offsetY;
    /**
     * When false, a touch hides the overlay outside tutorial mode. show sets it to true, while
     * showAtPoint and showAtPosition leave it unchanged.
     */
    public boolean visible;
    private Timer animator;
    private GroupNode anchor = null;
    private GuiElement placement = null;
    private LinearLayout anchorOffset = null;
    private LayoutContainer extraOffset = null;
    /**
     * -1 means unset; otherwise it selects the arrow frame and the edge of the rectangle the arrow
     * sits beside.
     */
    private int arrowSide = -1;

    public HintOverlay(int id, short[][] data) {
        super(id, data);
    }

    public static HintOverlay getInstance() {
        return (HintOverlay) ScreenManager.getScreen(80);
    }

    private void resetTarget() {
        this.anchor = null;
        this.placement = null;
        this.anchorOffset = null;
        this.extraOffset = null;
        this.arrowSide = -1;
    }

    private void updateTargetPosition() {
        AnimatedSprite sprite = this.getAnimatedSprite(0);
        if (HintOverlay.mode == 1) {
            // tmpInts is a shared scratch array. Indices 0 and 2 hold the x edges of the element's
            // rectangle, and 1 and 3 its y edges.
            this.placement.getRectOnScreen(GeomUtil.tmpInts, 0, 0);
            // Each side puts the point 10 units outside one edge, centred on the other axis.
            // Example: rectangle 100,50,200,90 with side 0 gives x 210 and y 70, and side 3 gives
            // x 150 and y 40, before the offsets below are added.
            switch (this.arrowSide) {
                case 0:
                    this.offsetX = GeomUtil.tmpInts[2] + 10;
                    this.offsetY = GeomUtil.tmpInts[1]
                            + (GeomUtil.tmpInts[3] - GeomUtil.tmpInts[1])
                            / 2;
                    break;
                case 1:
                    this.offsetX = GeomUtil.tmpInts[0] - 10;
                    this.offsetY = GeomUtil.tmpInts[1]
                            + (GeomUtil.tmpInts[3] - GeomUtil.tmpInts[1])
                            / 2;
                    break;
                case 2:
                    this.offsetX = GeomUtil.tmpInts[0]
                            + (GeomUtil.tmpInts[2] - GeomUtil.tmpInts[0])
                            / 2;
                    this.offsetY = GeomUtil.tmpInts[3] + 10;
                    break;
                case 3:
                    this.offsetX = GeomUtil.tmpInts[0]
                            + (GeomUtil.tmpInts[2] - GeomUtil.tmpInts[0])
                            / 2;
                    this.offsetY = GeomUtil.tmpInts[1] - 10;
                    break;
            }
            // The rectangle point gets the optional offsets and then the anchor's position, so
            // mode 1 needs a non-null anchor and placement.
            if (this.anchorOffset != null) {
                this.offsetX += this.anchorOffset.position.x;
                this.offsetY += this.anchorOffset.position.y;
            }
            if (this.extraOffset != null) {
                this.offsetX += this.extraOffset.getX();
                this.offsetY += this.extraOffset.getY();
            }
            this.offsetX += this.anchor.getX();
            this.offsetY += this.anchor.getY();
        } else if (HintOverlay.mode == 2) {
            float[] positionHint = CityManager.getInstance().cityView.projectToScreen(this.targetX, this.targetY, this.targetZ);
            this.offsetX = positionHint[0];
            this.offsetY = positionHint[1];
        }
        sprite.setOffsetX((int) this.offsetX);
        sprite.setOffsetY((int) this.offsetY);
    }

    public final void showAnchored(LayoutContainer extra, GroupNode anchor, GuiElement placement) {
        this.show(anchor, placement, null, -1);
        // Set after show, because show's resetTarget would clear it; the position computed inside
        // show therefore leaves it out until the next update.
        this.extraOffset = extra;
    }

    public final void showFor(GroupNode anchor, GuiElement placement, LinearLayout anchorOffset) {
        this.show(anchor, placement, anchorOffset, -1);
    }

    public final void show(GroupNode anchor, GuiElement placement, LinearLayout anchorOffset, int side) {
        this.visible = true;
        // mode is set before onBack, so onBack sees 1 and does not replace the main menu scene.
        HintOverlay.mode = 1;
        this.onBack();
        this.resetTarget();
        this.anchor = anchor;
        this.placement = placement;
        this.anchorOffset = anchorOffset;
        if (side == -1) {
            AnimatedSprite sprite = this.getAnimatedSprite(0);
            // The element's left edge is kept in a local, because the sprite's rectangle call
            // below overwrites the shared tmpInts.
            this.placement.getRectOnScreen(GeomUtil.tmpInts, 0, 0);
            int leftScreen = GeomUtil.tmpInts[0];
            this.offsetX = this.anchor.position.x;
            if (this.anchorOffset != null) {
                offsetX += this.anchorOffset.position.x;
            }
            sprite.getRectOnScreen(GeomUtil.tmpInts, 0, 0);
            int hintW = GeomUtil.tmpInts[2];
            // The arrow goes on side 1, left of the element, when there is room for the hint's
            // width; otherwise it goes on side 0. Example: left 40, anchor x 20 and hint width 80
            // give -20, so side 0.
            if (leftScreen + offsetX - hintW >= 0.0f) {
                this.arrowSide = 1;
            } else {
                this.arrowSide = 0;
            }
        } else {
            this.arrowSide = side;
        }
        this.getAnimatedSprite(0).setFrameIndex(this.arrowSide);
        updateTargetPosition();
    }

    public final void setArrowVisible(boolean active) {
        visible = active;
    }

    public final void showAtPoint(float x, float y, float z, int side) {
        // Mode 2 is set before onBack, so onBack replaces the main menu scene with this overlay.
        HintOverlay.mode = 2;
        this.onBack();
        this.resetTarget();
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.arrowSide = side;
        this.getAnimatedSprite(0).setFrameIndex(this.arrowSide);
        updateTargetPosition();
    }

    @Override
    public final void onTick(Timer timer) {
    }

    @Override
    public final void onExpired(Timer timer) {
        this.resume();
        this.animator.reset();
    }

    @Override
    public final void resume() {
        // Undoes what onBack set up: it stops running, removes the input listener and hides the
        // radar layer.
        this.setRunningState(false);
        InputManager.scheduleRemoval(this);
        LayerManager.getInstance().hideLayer(5, false);
    }

    public final void setArrowSide(int side) {
        AnimatedSprite sprite = this.getAnimatedSprite(0);
        this.arrowSide = side;
        sprite.setFrameIndex(side);
        sprite.setImageId(7);
    }

    @Override
    public final boolean onTouchDown(float x, float y) {
        // Returns false in every case, so the touch is not reported as handled here.
        if (!this.visible && !QuestManager.getTutorialMode()) {
            this.resume();
        }
        return false;
    }

    @Override
    public final void onBack() {
        this.setRunningState(true);
        InputManager.addListener(this);
        if (HintOverlay.mode == 2) {
            ScreenManager.replaceScene(MainMenu.getInstance(), this);
        }
    }

    public final void showAtPosition(float x, float y, float z) {
        HintOverlay.mode = 2;
        this.onBack();
        this.resetTarget();
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.arrowSide = 3;
        this.getAnimatedSprite(0).setFrameIndex(this.arrowSide);
        updateTargetPosition();
    }

    @Override
    public final void update(int elapsed, int parentX, int parentY) {
        if (this.running) {
            super.update(elapsed, parentX, parentY);
            updateTargetPosition();
            // This runs only when the point is off screen and layer 5 is hidden. The marker from
            // layer 5 is aimed at the target and the layer is shown, so the setup is not repeated
            // until resume hides the layer again.
            if (HintOverlay.mode == 2 && !CityManager.getInstance().cityView.isOnScreen(this.targetX, this.targetY, this.targetZ) && !LayerManager.getInstance().layerVisible[5]) {
                LayerManager layers = LayerManager.getInstance();
                RadarHud[] markers = new RadarHud[1];
                RadarHud marker = LayerManager.getInstance().getSprite(5);
                marker.targetType = 1;
                marker.target = null;
                marker.setTarget(this.targetX, this.targetY, this.targetZ);
                markers[0] = marker;
                layers.setFrame(5, markers);
                LayerManager.getInstance().showLayer(5, false);
            }
        }
    }

    @Override
    public final boolean draw(final float x, final float y) {
        // Off-screen mode 2 targets are not drawn; the radar marker on layer 5 shows them instead.
        if (HintOverlay.mode == 2 && !CityManager.getInstance().cityView.isOnScreen(this.targetX, this.targetY, this.targetZ)) {
            return false;
        }
        return super.draw(x, y);
    }

}
